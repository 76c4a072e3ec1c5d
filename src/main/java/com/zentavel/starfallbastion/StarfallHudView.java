package com.zentavel.starfallbastion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Canvas HUD drawn over the GL view: every screen of StarfallWorld, its buttons and the toast.
 * Buttons are collected while a screen draws, so a tap acts on exactly what was drawn last.
 */
public class StarfallHudView extends View {

    static final int ACCENT = 0xFF38BDF8, GOOD = 0xFF22C55E, GOLD = 0xFFFACC15, DANGER = 0xFFEF4444,
        MUTED = 0xFF475569, PANEL = 0xE60F172A, TEXT = 0xFFF8FAFC, SUBTLE = 0xFF94A3B8;

    static final class Button {
        final RectF rect; final String label; final Runnable action;
        Button(RectF rect, String label, Runnable action) { this.rect = rect; this.label = label; this.action = action; }
    }

    private final Activity activity;
    private final StarfallWorld world;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The buttons of the last drawn frame and the screen they were drawn for. */
    final List<Button> buttons = new ArrayList<>();
    private int buttonsScreen = -1;
    private Button pressed;
    /** One unit is 1/360 of the view width, so layouts scale with the screen. */
    private float u = 1f;

    public StarfallHudView(Activity activity, StarfallWorld world) {
        super(activity);
        this.activity = activity;
        this.world = world;
    }

    // ═══════════ DRAW ═══════════
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        u = getWidth() / 360f;
        synchronized (world) {
            buttons.clear(); buttonsScreen = world.screen;
            switch (world.screen) {
                case StarfallWorld.SCREEN_SPLASH: drawSplash(c); break;
                case StarfallWorld.SCREEN_ONBOARDING: drawOnboarding(c); break;
                case StarfallWorld.SCREEN_HOME: drawHome(c); break;
                case StarfallWorld.SCREEN_PLAYING: drawPlaying(c); break;
                case StarfallWorld.SCREEN_PAUSE: drawPause(c); break;
                case StarfallWorld.SCREEN_REVIVE: drawRevive(c); break;
                case StarfallWorld.SCREEN_VICTORY: drawVictory(c); break;
                case StarfallWorld.SCREEN_GAMEOVER: drawGameOver(c); break;
                case StarfallWorld.SCREEN_INTERSTITIAL: drawAdBreak(c); break;
                case StarfallWorld.SCREEN_LEVELS: drawLevels(c); break;
                case StarfallWorld.SCREEN_ARMORY: drawArmory(c); break;
                case StarfallWorld.SCREEN_SHOP: drawShop(c); break;
                case StarfallWorld.SCREEN_SETTINGS: drawSettings(c); break;
                case StarfallWorld.SCREEN_DAILY: drawDaily(c); break;
                case StarfallWorld.SCREEN_LEADERBOARD: drawLeaderboard(c); break;
                case StarfallWorld.SCREEN_ACCOUNT: drawAccount(c); break;
                default: break;
            }
            if (world.toastTimer > 0f && !world.toastBanner.isEmpty()) drawToast(c);
        }
    }

    private void drawSplash(Canvas c) {
        text(c, "STARFALL BASTION", getWidth() / 2f, getHeight() * 0.45f, 30, TEXT, true);
    }

    private void drawOnboarding(Canvas c) {
        backButton(c);
    }

    private void drawHome(Canvas c) {
        float cx = getWidth() / 2f;
        text(c, "STARFALL BASTION", cx, 40 * u, 24, TEXT, true);
        button(c, cx, getHeight() - 150 * u, 200, 44, "PLAY", GOOD, new Runnable() { public void run() { world.startStage(world.homeStageCursor); } });
        String[] labels = {"LEVELS", "ARMORY", "SHOP", "DAILY", "RANKS", "SETTINGS", "ACCOUNT"};
        final int[] screens = {StarfallWorld.SCREEN_LEVELS, StarfallWorld.SCREEN_ARMORY, StarfallWorld.SCREEN_SHOP,
            StarfallWorld.SCREEN_DAILY, StarfallWorld.SCREEN_LEADERBOARD, StarfallWorld.SCREEN_SETTINGS, StarfallWorld.SCREEN_ACCOUNT};
        for (int i = 0; i < labels.length; i++) {
            final int target = screens[i];
            button(c, 48 * u + (i % 4) * 88 * u, getHeight() - (i < 4 ? 96 : 52) * u, 82, 36, labels[i], ACCENT,
                new Runnable() { public void run() { world.screen = target; } });
        }
    }

    private void drawPlaying(Canvas c) {}

    private void drawPause(Canvas c) {}

    private void drawRevive(Canvas c) {}

    private void drawVictory(Canvas c) {}

    private void drawGameOver(Canvas c) {}

    private void drawAdBreak(Canvas c) {}

    private void drawLevels(Canvas c) {
        backButton(c);
        float cx = getWidth() / 2f;
        text(c, "STAGE SELECT", cx, 36 * u, 20, TEXT, true);
        text(c, "★ " + world.getTotalStars(), getWidth() - 40 * u, 36 * u, 14, GOLD, true);
        // Endless stages fill whole pages up to the one after the highest unlocked stage.
        GameConfig cfg = world.config;
        int last = cfg.infiniteProceduralEnabled ? (Math.max(cfg.handcraftedLevels, world.unlockedStage + 1) + 11) / 12 * 12 : cfg.handcraftedLevels;
        int pages = Math.max(1, (last + 11) / 12);
        final int page = world.stagesScrollPage = Math.max(0, Math.min(pages - 1, world.stagesScrollPage));
        for (int i = 0; i < 12 && page * 12 + i < last; i++) {
            final int n = page * 12 + i + 1;
            boolean open = n <= world.unlockedStage;
            float tx = (66 + (i % 3) * 114) * u, ty = (112 + (i / 3) * 82) * u;
            button(c, tx, ty, 106, 74, String.valueOf(n), ACCENT, open ? new Runnable() { public void run() { world.startStage(n); } } : null);
            int ink = open ? inkOn(ACCENT) : SUBTLE, stars = Math.max(0, Math.min(3, world.getStageStars(n)));
            text(c, open ? "★★★☆☆☆".substring(3 - stars, 6 - stars) : "LOCKED", tx, ty - 17 * u, 11, ink, true);
            text(c, n <= cfg.handcraftedLevels ? stageTitle(n) : "ENDLESS", tx, ty + 24 * u, 8, ink, true);
        }
        button(c, cx - 100 * u, 432 * u, 110, 34, "PREV", ACCENT, page > 0 ? new Runnable() { public void run() { world.stagesScrollPage = page - 1; } } : null);
        text(c, "PAGE " + (page + 1) + "/" + pages, cx, 437 * u, 12, SUBTLE, true);
        button(c, cx + 100 * u, 432 * u, 110, 34, "NEXT", ACCENT, page < pages - 1 ? new Runnable() { public void run() { world.stagesScrollPage = page + 1; } } : null);
    }

    private void drawArmory(Canvas c) {
        backButton(c);
        float cx = getWidth() / 2f;
        text(c, "ARMORY", cx, 36 * u, 20, TEXT, true);
        text(c, world.walletCoins + " AGS", getWidth() - 50 * u, 36 * u, 13, GOLD, true);
        text(c, "UPGRADES", 14 * u, 70 * u, 11, SUBTLE, false);
        String[] names = {"CANNON DAMAGE", "FIRE RATE", "BASTION SHIELD"};
        int[] levels = {world.cannonDmgLv, world.fireRateLv, world.bastionHpLv};
        for (int i = 0; i < 3; i++) {
            final int kind = i;
            int cost = world.getUpgradeCost(levels[i]), color = levels[i] >= 10 ? GOLD : world.walletCoins >= cost ? GOOD : ACCENT;
            float y = (100 + i * 52) * u;
            button(c, cx, y, 336, 46, names[i], color, new Runnable() { public void run() {
                if (kind == 0) world.upgradeCannonDmg(); else if (kind == 1) world.upgradeFireRate(); else world.upgradeBastionHp(); } });
            text(c, "LV " + levels[i] + "/10", 22 * u, y + 5 * u, 11, inkOn(color), false);
            text(c, levels[i] >= 10 ? "MAX" : cost + " AGS", getWidth() - 44 * u, y + 5 * u, 11, inkOn(color), true);
        }
        text(c, "CITADEL SKINS", 14 * u, 250 * u, 11, SUBTLE, false);
        for (int i = 0; i < 4; i++) {
            final int skin = i;
            boolean owned = world.isSkinUnlocked(i);
            int color = world.selectedSkin == i ? GOOD : owned ? ACCENT : GOLD;
            float x = (94 + (i % 2) * 172) * u, y = (298 + (i / 2) * 88) * u;
            button(c, x, y, 168, 80, StarfallWorld.SKIN_NAMES[i], color, new Runnable() { public void run() { world.selectOrBuySkin(skin); } });
            text(c, world.selectedSkin == i ? "EQUIPPED" : owned ? "OWNED" : StarfallWorld.SKIN_COSTS[i] + " AGS", x, y - 20 * u, 10, inkOn(color), true);
            String[] sub = StarfallWorld.SKIN_SUBTITLES[i].split(" · ");
            for (int k = 0; k < sub.length; k++) text(c, sub[k], x, y + (19 + k * 11) * u, 8, inkOn(color), true);
        }
    }

    private void drawShop(Canvas c) {
        backButton(c);
        float cx = getWidth() / 2f;
        text(c, "SHOP", cx, 36 * u, 20, TEXT, true);
        text(c, world.walletCoins + " AGS", getWidth() - 50 * u, 36 * u, 13, GOLD, true);
        packCard(c, MonetizationManager.STARTER_BUNDLE, 1, cx, 100 * u, 340, 76);
        for (int i = 0; i < 4; i++) packCard(c, MonetizationManager.COIN_PACKS[i], i, (94 + (i % 2) * 172) * u, (190 + (i / 2) * 100) * u, 168, 94);
        MonetizationManager m = world.monetization;
        boolean adsOff = m.areAdsRemoved();
        int color = adsOff ? GOOD : GOLD;
        float y = 380 * u;
        button(c, 94 * u, y, 168, 70, "REMOVE ADS", color, new Runnable() { public void run() { removeAds(); } });
        text(c, adsOff ? "ACTIVE" : m.getNoAdsPriceLabel(), 94 * u, y - 18 * u, 10, inkOn(color), true);
        if (!adsOff) text(c, "or " + m.getRemoveAdsCoinsCost() + " AGS", 94 * u, y + 24 * u, 9, inkOn(color), true);
        int left = m.getRemainingRewardedToday();
        color = left > 0 ? GOOD : MUTED;
        button(c, 266 * u, y, 168, 70, "FREE COINS", color, new Runnable() { public void run() {
            world.startRewardedAd(StarfallWorld.AD_MODE_REWARD_SHOP, StarfallWorld.SCREEN_SHOP); } });
        text(c, "+" + m.getRewardedAdCoins() + " AGS · WATCH AD", 266 * u, y - 18 * u, 9, inkOn(color), true);
        text(c, left + " LEFT TODAY", 266 * u, y + 24 * u, 9, inkOn(color), true);
    }

    private void drawSettings(Canvas c) {
        backButton(c);
        float cx = getWidth() / 2f;
        text(c, "SETTINGS", cx, 36 * u, 20, TEXT, true);
        String[] names = {"SOUND", "MUSIC", "VIBRATION"};
        boolean[] on = {world.soundOn, world.musicOn, world.vibOn};
        for (int i = 0; i < 3; i++) {
            final int which = i;
            float y = (96 + i * 58) * u;
            button(c, cx, y, 320, 48, names[i], on[i] ? GOOD : MUTED, new Runnable() { public void run() {
                if (which == 0) { world.soundOn = !world.soundOn; world.sound.setMuted(!world.soundOn); }
                else if (which == 1) { world.musicOn = !world.musicOn; world.sound.setMusicMuted(!world.musicOn); }
                else world.vibOn = !world.vibOn;
                world.saveProgress(); } });
            text(c, on[i] ? "ON" : "OFF", cx + 128 * u, y + 5 * u, 12, TEXT, true);
        }
        button(c, cx, 280 * u, 320, 56, "REMINDERS", world.retention.getActiveNotifHoursCount() > 0 ? GOOD : MUTED,
            new Runnable() { public void run() { world.retention.cycleNotifFrequency(world.unlockedStage); } });
        text(c, world.retention.notifFrequencyLabel(), cx, 301 * u, 9, TEXT, true);
        text(c, "CONFIG v" + world.config.version, cx, 350 * u, 11, SUBTLE, true);
    }

    private static final int CARD = 0xFF1E293B;
    /** Handcrafted stage titles, built once per stage. */
    private final Map<Integer, String> stageTitles = new HashMap<>();

    private String stageTitle(int n) {
        String t = stageTitles.get(n);
        if (t == null) stageTitles.put(n, t = StageWaveEngine.buildStage(n).title);
        return t;
    }

    /** The colour of text drawn on a button of this colour, as button() picks it for the label. */
    private static int inkOn(int color) { return isLight(color) ? 0xFF0F172A : TEXT; }

    /** A pack card with its art; the wide card (the starter bundle) puts the art on the left. */
    private void packCard(Canvas c, final MonetizationManager.CoinPack pack, int tier, float x, float y, float w, float h) {
        button(c, x, y, w, h, pack.title, CARD, new Runnable() { public void run() { buyPack(pack); } });
        boolean wide = w > 200;
        CoinArtRenderer.drawPackArt(c, wide ? x - 128 * u : x, wide ? y : y - 24 * u, (wide ? 24 : 16) * u, tier);
        if (!pack.badge.isEmpty()) text(c, pack.badge, wide ? x : x - (w / 2f - 8) * u, y - (wide ? 22 : 36) * u, 8, GOLD, wide);
        text(c, pack.subtitle, x, y + (wide ? 22 : 20) * u, wide ? 7.5f : 8, SUBTLE, true);
        text(c, pack.priceLabel, wide ? x + 140 * u : x, y + (wide ? 5 : 38) * u, 12, GOLD, true);
    }

    private void buyPack(final MonetizationManager.CoinPack pack) {
        world.monetization.showCoinPackDialog(activity, pack, new MonetizationManager.PurchaseCallback() {
            public void onCoinsGranted(int amount, boolean removedAds) {
                // Dialog buttons answer on the UI thread, so the world is locked for the changes.
                synchronized (world) {
                    world.walletCoins += amount; world.saveProgress(); world.sound.playCoinJingle();
                    world.retention.onIapPurchase(pack.priceCents, pack.sku);
                }
            }
        });
    }

    private void removeAds() {
        world.monetization.showNoAdsPurchaseDialog(activity, world.walletCoins, new MonetizationManager.PurchaseCallback() {
            public void onCoinsGranted(int amount, boolean removedAds) {
                // The amount is the bonus when paid, or minus the coin cost when paid in coins.
                synchronized (world) {
                    world.walletCoins += amount; world.pendingInterstitial = false;
                    world.saveProgress(); world.sound.playCoinJingle();
                    AgsAdMobHelper.setAdsDisabled(true);
                }
            }
        });
    }

    private void drawDaily(Canvas c) {
        backButton(c);
        final RetentionEngine r = world.retention;
        float cx = getWidth() / 2f;
        text(c, "DAILY REWARDS", cx, 36 * u, 20, TEXT, true);
        text(c, "STREAK " + r.getCurrentStreak() + (r.getCurrentStreak() == 1 ? " DAY" : " DAYS") + " · BEST " + r.getBestStreak(), cx, 70 * u, 14, GOLD, true);
        if (r.isComebackBonusAvailable()) text(c, "WELCOME BACK, COMMANDER! A NEW STREAK STARTS TODAY", cx, 90 * u, 10, ACCENT, true);
        boolean available = r.isDailyRewardAvailable();
        int next = r.getNextStreakRewardDayIndex();
        for (int i = 0; i < 7; i++) {
            float left = (8 + i * 50) * u;
            boolean mark = i == next;
            panel(c, new RectF(left, 102 * u, left + 44 * u, 156 * u), mark ? (available ? GOLD : GOOD) : PANEL);
            int ink = mark ? 0xFF0F172A : (i < next ? GOOD : SUBTLE);
            text(c, "DAY " + (i + 1), left + 22 * u, 120 * u, 10, ink, true);
            text(c, String.valueOf(RetentionEngine.STREAK_REWARDS[i]), left + 22 * u, 144 * u, 14, ink, true);
        }
        if (available) {
            text(c, "TODAY'S CRATE: +" + r.getDailyRewardCoins() + " AGS", cx, 178 * u, 13, TEXT, true);
            button(c, cx - 72 * u, 206 * u, 132, 38, "CLAIM", GOOD, new Runnable() { public void run() {
                int coins = r.claimDailyReward(false);
                if (coins <= 0) return;
                world.walletCoins += coins; world.saveProgress(); world.sound.playCoinJingle();
                world.showToast("Crate opened! +" + coins + " AGS");
            } });
            button(c, cx + 72 * u, 206 * u, 132, 38, "CLAIM 2X", GOLD, new Runnable() { public void run() {
                world.startRewardedAd(StarfallWorld.AD_MODE_REWARD_DAILY_2X, StarfallWorld.SCREEN_DAILY);
            } });
        } else {
            text(c, "COME BACK TOMORROW FOR DAY " + ((next + 1) % 7 + 1), cx, 178 * u, 13, SUBTLE, true);
            button(c, cx, 206 * u, 240, 38, "CLAIMED TODAY", MUTED, null);
        }
        text(c, "DAILY QUESTS", cx, 252 * u, 16, TEXT, true);
        for (int i = 0; i < 3; i++) {
            final int q = i;
            float top = (264 + i * 72) * u;
            panel(c, new RectF(10 * u, top, getWidth() - 10 * u, top + 64 * u), PANEL);
            int prog = r.getQuestProgress(i), target = RetentionEngine.QUEST_TARGETS[i];
            text(c, RetentionEngine.QUEST_TITLES[i], 20 * u, top + 20 * u, 12, TEXT, false);
            panel(c, new RectF(20 * u, top + 30 * u, 240 * u, top + 40 * u), MUTED);
            if (prog > 0) panel(c, new RectF(20 * u, top + 30 * u, (20 + 220f * prog / target) * u, top + 40 * u), r.isQuestClaimed(i) ? GOOD : ACCENT);
            text(c, prog + " / " + target, 20 * u, top + 56 * u, 11, SUBTLE, false);
            float bx = getWidth() - 62 * u;
            if (r.isQuestReadyToClaim(i)) {
                button(c, bx, top + 32 * u, 96, 34, "CLAIM +" + RetentionEngine.QUEST_REWARDS[i], GOOD, new Runnable() { public void run() {
                    int coins = r.claimQuest(q);
                    if (coins <= 0) return;
                    world.walletCoins += coins; world.saveProgress(); world.sound.playCoinJingle();
                    world.showToast("Quest complete! +" + coins + " AGS");
                } });
            } else if (r.isQuestClaimed(i)) text(c, "CLAIMED", bx, top + 37 * u, 13, GOOD, true);
            else text(c, "+" + RetentionEngine.QUEST_REWARDS[i] + " AGS", bx, top + 37 * u, 13, GOLD, true);
        }
    }

    private void drawLeaderboard(Canvas c) {
        backButton(c);
        float cx = getWidth() / 2f, right = getWidth() - 10 * u;
        text(c, "RANKS", cx, 36 * u, 20, TEXT, true);
        button(c, getWidth() - 46 * u, 30 * u, 76, 34, "REFRESH", ACCENT, new Runnable() { public void run() {
            long now = System.currentTimeMillis(), wait = LB_REFRESH_COOLDOWN_MS - (now - world.lastManualLbRefreshMs);
            if (wait > 0) { world.showToast("Refresh again in " + ((wait + 999) / 1000) + " s"); return; }
            world.lastManualLbRefreshMs = now;
            world.loadSpotlight(world.lbPeriod, true, true);
        } });
        String[] tabs = {"DAILY", "MONTHLY", "ALL-TIME"};
        final String[] periods = {"DAILY", "MONTHLY", "ALL_TIME"};
        int active = "DAILY".equals(world.lbPeriod) ? 0 : "MONTHLY".equals(world.lbPeriod) ? 1 : 2;
        for (int i = 0; i < 3; i++) {
            final String p = periods[i];
            button(c, cx + (i - 1) * 116 * u, 72 * u, 108, 30, tabs[i], i == active ? GOLD : MUTED,
                new Runnable() { public void run() { world.loadSpotlight(p, false, false); } });
        }
        // Champion card
        float top = 94 * u;
        panel(c, new RectF(10 * u, top, right, top + 74 * u), PANEL);
        text(c, tabs[active] + " CHAMPION", 20 * u, top + 18 * u, 11, GOLD, false);
        text(c, String.format(Locale.US, "%,d PTS", world.lbChampScore), 210 * u, top + 18 * u, 11, GOLD, false);
        text(c, fit(world.lbChampName + (world.lbChampIsBot ? " · BOT" : ""), 200, 16), 20 * u, top + 42 * u, 16, TEXT, false);
        text(c, fit("\"" + world.lbChampMsg + "\"", 320, 11), 20 * u, top + 64 * u, 11, SUBTLE, false);
        if (world.lbChampCanEdit) {
            final String period = world.lbPeriod; final boolean server = world.lbFromServer;
            button(c, right - 50 * u, top + 36 * u, 96, 26, "EDIT QUOTE", GOLD, new Runnable() { public void run() { showQuoteDialog(period, server); } });
        } else if (!world.lbChampIsBot) {
            final String period = world.lbPeriod;
            button(c, right - 50 * u, top + 36 * u, 96, 26, "REPORT", DANGER, new Runnable() { public void run() {
                world.api.reportChampionMessage(period, "inappropriate", new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject data) { world.showToast("Quote reported. Thank you!"); }
                    @Override public void onError(String message) { world.showToast("Report failed: " + message); }
                });
            } });
        }
        // Top 10
        for (int i = 0; i < world.lbTop10.size(); i++) {
            StarfallWorld.RankRow row = world.lbTop10.get(i);
            float y = (176 + i * 23) * u;
            if (row.isCurrentUser) panel(c, new RectF(10 * u, y, right, y + 21 * u), 0x6638BDF8);
            int ink = row.isCurrentUser ? GOLD : (row.isBot ? SUBTLE : TEXT);
            text(c, "#" + row.rank, 20 * u, y + 15 * u, 12, ink, false);
            text(c, fit(row.username + (row.isCurrentUser ? " (YOU)" : row.isBot ? " · BOT" : ""), 190, 12), 60 * u, y + 15 * u, 12, ink, false);
            text(c, String.format(Locale.US, "%,d", row.score), 270 * u, y + 15 * u, 12, ink, false);
        }
        String mine;
        if (!world.api.isOnlineSession()) mine = "SIGN IN ON ACCOUNT TO JOIN THE RANKS";
        else if (world.lbMyInTop10) mine = String.format(Locale.US, "YOU: #%d · %,d PTS · TOP 10 OF %d", world.lbMyRank, world.lbMyScore, world.lbTotalPlayers);
        else mine = String.format(Locale.US, "YOU: #%d OF %d · %,d PTS TO TOP 10", world.lbMyRank, world.lbTotalPlayers, world.lbPointsToTop10);
        text(c, mine, cx, 420 * u, 12, world.api.isOnlineSession() ? ACCENT : SUBTLE, true);
        long ts = world.api.getSpotlightLastUpdatedMs(world.lbPeriod);
        String status = world.lbLoading ? "LOADING..." : (ts == 0L ? "NOT YET UPDATED" : "UPDATED " + Math.max(0L, (System.currentTimeMillis() - ts) / 60000L) + " MIN AGO")
            + (world.lbFromServer ? "" : " · LOCAL PREVIEW");
        text(c, status, cx, 442 * u, 10, SUBTLE, true);
    }

    /** Manual leaderboard refreshes closer together than this are refused. */
    static final long LB_REFRESH_COOLDOWN_MS = 10_000L;

    /** Cuts s so that it fits maxUnits wide at sizeUnits. */
    private String fit(String s, float maxUnits, float sizeUnits) {
        paint.setTextSize(sizeUnits * u);
        int n = paint.breakText(s, true, maxUnits * u, null);
        return n >= s.length() ? s : s.substring(0, Math.max(0, n - 1)) + "…";
    }

    /** The champion's quote: to the server for a server board, else to the local board's pref, which then rebuilds. */
    private void showQuoteDialog(final String period, final boolean server) {
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(world.lbChampMsg);
        new AlertDialog.Builder(activity).setTitle("YOUR CHAMPION QUOTE").setView(input)
            .setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    String msg = input.getText().toString().trim();
                    if (!server) {
                        world.prefs.edit().putString("local_champ_msg_" + period, msg).apply();
                        world.buildLocalSimulatedSpotlight(period);
                        world.showToast("Champion quote saved!");
                        return;
                    }
                    world.api.updateChampionMessage(period, msg, new AgsApiClient.ApiCallback() {
                        @Override public void onSuccess(JSONObject data) { world.showToast("Champion quote updated!"); world.loadSpotlight(world.lbPeriod, true, false); }
                        @Override public void onError(String message) { world.showToast("Quote not saved: " + message); }
                    });
                }
            })
            .setNegativeButton("Cancel", null).show();
    }

    private void drawAccount(Canvas c) { backButton(c); }

    private void drawToast(Canvas c) {
        float alpha = Math.min(1f, world.toastTimer / 0.4f);
        paint.setTextSize(14 * u);
        float w = paint.measureText(world.toastBanner) + 28 * u, cy = getHeight() * 0.2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb((int) (230 * alpha), 15, 23, 42));
        c.drawRoundRect(new RectF(getWidth() / 2f - w / 2f, cy - 18 * u, getWidth() / 2f + w / 2f, cy + 18 * u), 12 * u, 12 * u, paint);
        text(c, world.toastBanner, getWidth() / 2f, cy + 5 * u, 14, (((int) (255 * alpha)) << 24) | (GOLD & 0xFFFFFF), true);
    }

    // ═══════════ DRAW HELPERS ═══════════
    /** Text centred on x (or left-aligned when centred is false), size in units. */
    void text(Canvas c, String s, float x, float y, float size, int color, boolean centred) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(size * u);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(centred ? Paint.Align.CENTER : Paint.Align.LEFT);
        c.drawText(s, x, y, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    void panel(Canvas c, RectF r, int fill) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        c.drawRoundRect(r, 12 * u, 12 * u, paint);
    }

    /**
     * Draws a button centred on (cx, cy), w and h in units, and registers it for taps. A null
     * action draws it greyed out and inert.
     */
    Button button(Canvas c, float cx, float cy, float w, float h, String label, int color, Runnable action) {
        RectF r = new RectF(cx - w * u / 2f, cy - h * u / 2f, cx + w * u / 2f, cy + h * u / 2f);
        panel(c, r, action == null ? MUTED : color);
        int textColor = action == null ? SUBTLE : (isLight(color) ? 0xFF0F172A : TEXT);
        text(c, label, cx, cy + 5 * u, Math.min(15, h * 0.4f), textColor, true);
        Button b = new Button(r, label, action);
        buttons.add(b);
        return b;
    }

    void backButton(Canvas c) {
        button(c, 46 * u, 30 * u, 76, 34, "BACK", MUTED, new Runnable() { public void run() { world.screen = StarfallWorld.SCREEN_HOME; } });
    }

    private static boolean isLight(int color) {
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 150000;
    }

    // ═══════════ INPUT ═══════════
    @Override public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = buttonsScreen == world.screen ? findButton(x, y) : null;
                if (pressed == null) aimAt(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressed == null) aimAt(x, y);
                return true;
            case MotionEvent.ACTION_UP:
                Button b = pressed; pressed = null;
                if (b != null && b.action != null && b.rect.contains(x, y) && buttonsScreen == world.screen) {
                    world.sound.playClick();
                    synchronized (world) { b.action.run(); }
                    invalidate();
                }
                return true;
            default:
                return true;
        }
    }

    private Button findButton(float x, float y) {
        for (int i = buttons.size() - 1; i >= 0; i--) if (buttons.get(i).rect.contains(x, y)) return buttons.get(i);
        return null;
    }

    private void aimAt(float x, float y) {
        if (world.screen != StarfallWorld.SCREEN_PLAYING || world.draftActive || getWidth() <= 0 || getHeight() <= 0) return;
        world.setAimTargetNorm(x / getWidth(), y / getHeight());
    }

    // ═══════════ ACTIVITY HOOKS ═══════════
    /** Returns true when the HUD used the back key; false lets the activity close. */
    public boolean handleBackKey() {
        return false;
    }

    public void handleOAuthRedirect(Uri uri) {}
}
