/*
 * Holds the ad and purchase state for the in-game currency AGS and shows the purchase dialogs. The
 * constructor loads from SharedPreferences an ads-removed flag kept per user, a stage counter and
 * the day's rewarded-ad count. Callers then report finished stages and watched rewarded ads, and
 * each change is written back through saveState. Numbers such as ad interval, daily cap and prices
 * come from GameConfig. The dialogs report results through PurchaseCallback with a signed AGS
 * amount: positive to credit, negative to deduct.
 */
package com.zentavel.starfallbastion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Starfall Bastion - AGS IAP & Monetization Layer
 * ---------------------------------------------------------
 * A clear catalogue of coin packs, interstitial ads at a regular interval, and rewarded ads
 * that pay AGS for watching.
 */
public class MonetizationManager {
    public static final String SKU_NO_ADS = "com.zentavel.starfallbastion.no_ads_forever";
    
    private final SharedPreferences prefs;
    private final GameConfig config;
    
    /**
     * Cached copy of the flag stored under scopedAdsKey(activeUserScope); setActiveUserScope
     * reloads it when the scope changes.
     */
    private boolean adsRemoved;
    /**
     * Stages finished since the last interstitial, reset to 0 when one is due or ads are removed.
     */
    private int stagesSinceAd;
    private int rewardedToday;
    /**
     * Day key that rewardedToday belongs to; a different current key means the count is stale.
     */
    private String lastRewardDay;
    /**
     * Empty means no user scope, so the shared unscoped preference key is used.
     */
    private String activeUserScope = "";
    
    /**
     * Immutable pack description; priceLabel is display text and is kept separately from the
     * numeric priceCents.
     */
    public static class CoinPack {
        public final String sku;
        public final String title;
        public final String subtitle;
        public final int agsAmount;
        public final String priceLabel;
        public final String badge;
        public final int priceCents;
        
        public CoinPack(String sku, String title, String subtitle, int agsAmount, String priceLabel, String badge, int priceCents) {
            this.sku = sku;
            this.title = title;
            this.subtitle = subtitle;
            this.agsAmount = agsAmount;
            this.priceLabel = priceLabel;
            this.badge = badge;
            this.priceCents = priceCents;
        }
    }
    
    /**
     * Kept apart from COIN_PACKS, so code that iterates COIN_PACKS does not include it.
     */
    public static final CoinPack STARTER_BUNDLE = new CoinPack(
        "com.zentavel.starfallbastion.starter_199", "STARTER BASTION KIT", "450 AGS + Orbital Cannon Boost (75% OFF)", 450, "$1.99", "LIMITED 75% OFF", 199
    );

    public static final CoinPack[] COIN_PACKS = {
        new CoinPack("com.zentavel.starfallbastion.agc_100", "ORBITAL POUCH", "100 AGS - Revives & Upgrades", 100, "$0.99", "", 99),
        new CoinPack("com.zentavel.starfallbastion.agc_520", "TURRET CRATE", "520 AGS (+20% Bonus)", 520, "$4.99", "POPULAR", 499),
        new CoinPack("com.zentavel.starfallbastion.agc_1150", "CITADEL VAULT", "1,150 AGS (+35% Bonus)", 1150, "$9.99", "BEST VALUE", 999),
        new CoinPack("com.zentavel.starfallbastion.agc_2600", "STARFALL BUNDLE", "2,600 AGS (+50% Bonus)", 2600, "$19.99", "PRO PASS", 1999)
    };
    
    /**
     * Rotated by getRotatingBannerHeadline, one entry per six units of scroll time.
     */
    private static final String[] BANNER_HEADLINES = {
        "SPONSORED · Hold & Drag to aim the 3D Bastion Cannon at falling meteors!",
        "GOOGLE ADMOB · Draft Aeroblast, Sky Laser & Missile Pods mid-wave!",
        "SPONSORED · Go Ad-Free Forever ($8.99 or 1,200 AGS)",
        "GOOGLE ADMOB · 30 Orbital Sectors + Infinite Procedural Meteor Storms!"
    };
    
    public interface PurchaseCallback {
        /**
         * agsAmount is signed: packs and the cash no-ads purchase pass a bonus to add, and the AGS
         * no-ads purchase passes minus the cost.
         */
        void onCoinsGranted(int agsAmount, boolean removedAds);
    }
    
    public MonetizationManager(SharedPreferences prefs, GameConfig config) {
        this.prefs = prefs;
        // A null config falls back to a default GameConfig, so later reads of config never need a
        // null check.
        this.config = config != null ? config : new GameConfig();
        String scopedUser = prefs.getString("ags_user_id", "");
        String token = prefs.getString("ags_access_token", "");
        // Uses the stored user id as scope only when both id and token are non-empty and the token
        // lacks the "offline_google_" prefix; otherwise ads state goes under the unscoped key.
        activeUserScope = (scopedUser != null && !scopedUser.isEmpty() && token != null && !token.isEmpty() && !token.startsWith("offline_google_")) ? scopedUser : "";
        adsRemoved = readScopedAdsRemoved(activeUserScope);
        stagesSinceAd = prefs.getInt("ads_stages_counter", 0);
        String today = dayKey();
        // With no stored day this defaults to today, so a first run reads a count of 0.
        lastRewardDay = prefs.getString("ads_reward_day", today);
        // On a new day the count is reset only in memory; it is persisted at the next saveState.
        if (!today.equals(lastRewardDay)) {
            rewardedToday = 0;
            lastRewardDay = today;
        } else {
            rewardedToday = prefs.getInt("ads_rewarded_today", 0);
        }
    }
    
    private String scopedAdsKey(String scopedUser) {
        // For example, user "abc" maps to "iap_ads_removed_starfall_abc", while null or empty maps
        // to "iap_ads_removed".
        return (scopedUser != null && !scopedUser.isEmpty()) ? "iap_ads_removed_starfall_" + scopedUser : "iap_ads_removed";
    }

    private boolean readScopedAdsRemoved(String scopedUser) {
        return prefs.getBoolean(scopedAdsKey(scopedUser), false);
    }
    
    /**
     * Trims the id and reloads the flag but saves nothing; the next saveState writes under the new
     * user's key.
     */
    public void setActiveUserScope(String userId) {
        activeUserScope = userId == null ? "" : userId.trim();
        adsRemoved = readScopedAdsRemoved(activeUserScope);
    }
    
    private String dayKey() {
        return RetentionEngine.localDayKey(0);
    }
    
    private void saveState() {
        // Writes all four values on every call; apply() stores them asynchronously without
        // reporting failure.
        prefs.edit()
            .putBoolean(scopedAdsKey(activeUserScope), adsRemoved)
            .putInt("ads_stages_counter", stagesSinceAd)
            .putInt("ads_rewarded_today", rewardedToday)
            .putString("ads_reward_day", lastRewardDay)
            .apply();
    }
    
    public boolean areAdsRemoved() { return adsRemoved; }
    
    public void unlockRemoveAds() {
        adsRemoved = true;
        stagesSinceAd = 0;
        saveState();
    }
    
    public int getInterstitialEveryLevels() { return config.interstitialEveryLevels; }
    public int getRewardedAdCoins() { return config.rewardedAdCoins; }
    public int getRewardedDailyCap() { return config.rewardedAdDailyCap; }
    public float getInterstitialDuration() { return config.interstitialDurationSeconds; }
    public String getNoAdsPriceLabel() { return config.removeAdsPriceLabel; }
    public int getRemoveAdsCoinsCost() { return config.removeAdsCoinsCost; }
    public int getNoAdsBonusAgs() { return config.removeAdsBonusCoins; }
    
    public int getStagesUntilNextInterstitial() {
        // 999 is a fixed "never" value for callers, not a real count.
        if (adsRemoved) return 999;
        // Math.max keeps a zero or negative config value from causing division by zero in the
        // modulo.
        int every = Math.max(1, config.interstitialEveryLevels);
        // With every = 3 and stagesSinceAd = 1 this gives 3 - 1 = 2 stages left.
        int rem = every - (stagesSinceAd % every);
        return rem == 0 ? every : rem;
    }
    
    /**
     * Call once per finished stage: with every = 3 the counter runs 1, 2, 3, returns true on the
     * third call and resets to 0. The count is saved even when the result is false.
     */
    public boolean recordStageAndCheckInterstitial() {
        if (adsRemoved) return false;
        int every = Math.max(1, config.interstitialEveryLevels);
        stagesSinceAd++;
        boolean show = stagesSinceAd >= every;
        if (show) stagesSinceAd = 0;
        saveState();
        return show;
    }
    
    public int getRemainingRewardedToday() {
        String today = dayKey();
        // The same day rollover as markRewardedAdWatched, but here the reset is saved at once.
        if (!today.equals(lastRewardDay)) {
            rewardedToday = 0;
            lastRewardDay = today;
            saveState();
        }
        // Clamped to 0 in case the count is already above the cap, for example after the cap in
        // config is lowered.
        return Math.max(0, config.rewardedAdDailyCap - rewardedToday);
    }
    
    /**
     * Does not check the daily cap itself; callers compare against getRemainingRewardedToday
     * before granting a reward.
     */
    public void markRewardedAdWatched() {
        String today = dayKey();
        if (!today.equals(lastRewardDay)) {
            rewardedToday = 0;
            lastRewardDay = today;
        }
        rewardedToday++;
        saveState();
    }
    
    public String getRotatingBannerHeadline(float scrollTime) {
        // For example, scrollTime 13 gives 13 / 6 = 2.16, cast to 2, index 2. A negative time such
        // as -7 gives -1 % 4 = -1, and Math.abs turns that into index 1.
        return BANNER_HEADLINES[Math.abs((int) (scrollTime / 6.0f) % BANNER_HEADLINES.length)];
    }
    
    /**
     * currentWalletCoins is the balance when the dialog opens; the coin button checks against that
     * value, not a live wallet.
     */
    public void showNoAdsPurchaseDialog(final Context ctx, final int currentWalletCoins, final PurchaseCallback cb) {
        if (adsRemoved) {
            Toast.makeText(ctx, "No-Ads Forever Pass is already active!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Read once into finals so the message text and both button handlers use the same values.
        final int coinCost = config.removeAdsCoinsCost;
        final String priceUsd = config.removeAdsPriceLabel;
        final int bonusAgs = config.removeAdsBonusCoins;
        
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setTitle("REMOVE ADS FOREVER");
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 12);
        TextView msg = new TextView(ctx);
        msg.setText("Unlock Ad-Free 3D Bastion Defense Permanently:\n\n"
            + "• Removes Home Banners & " + config.interstitialEveryLevels + "-Stage Interstitials\n"
            + "• Option 1: Pay " + priceUsd + " (+" + bonusAgs + " Bonus AGS)\n"
            + "• Option 2: Spend " + coinCost + " AGS (Wallet: " + currentWalletCoins + " AGS)\n\n"
            + "SKU: com.zentavel.starfallbastion.no_ads_forever");
        msg.setTextColor(0xFF444444);
        layout.addView(msg);
        b.setView(layout);
        
        b.setPositiveButton("Unlock " + priceUsd, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Sets the flag, resets the interstitial counter and saves before the callback, so
                // the callback sees areAdsRemoved() as true.
                adsRemoved = true; stagesSinceAd = 0; saveState();
                Toast.makeText(ctx, "NO ADS Activated! +" + bonusAgs + " AGS credited!", Toast.LENGTH_LONG).show();
                if (cb != null) cb.onCoinsGranted(bonusAgs, true);
            }
        });
        b.setNeutralButton("Use " + coinCost + " AGS", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // For example, cost 1200 with wallet 900 shows "Need 300 more AGS!" and changes
                // nothing.
                if (currentWalletCoins < coinCost) {
                    Toast.makeText(ctx, "Need " + (coinCost - currentWalletCoins) + " more AGS!", Toast.LENGTH_SHORT).show();
                    return;
                }
                adsRemoved = true; stagesSinceAd = 0; saveState();
                Toast.makeText(ctx, "NO ADS unlocked with " + coinCost + " AGS!", Toast.LENGTH_LONG).show();
                // This class never changes the wallet; the callback must subtract coinCost, which
                // is passed as a negative number.
                if (cb != null) cb.onCoinsGranted(-coinCost, true);
            }
        });
        // A null listener just closes the dialog and changes no state.
        b.setNegativeButton("Cancel", null);
        b.show();
    }
    
    /**
     * Changes no stored state; crediting pack.agsAmount is left entirely to the callback, which
     * receives removedAds = false.
     */
    public void showCoinPackDialog(final Context ctx, final CoinPack pack, final PurchaseCallback cb) {
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setTitle(pack.title + " (" + pack.priceLabel + ")");
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 12);
        TextView msg = new TextView(ctx);
        msg.setText("Credits +" + pack.agsAmount + " AGS to your Starfall Bastion Wallet.\n\nSKU: " + pack.sku);
        msg.setTextColor(0xFF444444);
        layout.addView(msg);
        b.setView(layout);
        
        b.setPositiveButton("Buy " + pack.priceLabel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(ctx, "+" + pack.agsAmount + " AGS credited!", Toast.LENGTH_LONG).show();
                if (cb != null) cb.onCoinsGranted(pack.agsAmount, false);
            }
        });
        b.setNegativeButton("Cancel", null);
        b.show();
    }
}
