/*
 * Shows AdMob banner, interstitial and rewarded ads for one host activity, keeping all state in
 * static fields. init starts the SDK once and, when it reports ready, preloads one interstitial
 * and one rewarded ad. wrapWithBanner returns a new layout with the game view and a banner along
 * the bottom. Each show method takes the cached full-screen ad, clears its field and starts a
 * fresh load once the ad is dismissed or fails to show. SDK loads, shows and view changes are
 * posted to a main-looper handler. Callers forward lifecycle events through onResume, onPause and
 * onDestroy.
 */
package com.zentavel.starfallbastion;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public final class AgsAdMobHelper {
    public static final String APP_ID = "ca-app-pub-0000000000000000~0000000000";
    public static final String BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";
    public static final String INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000002";
    public static final String REWARDED_UNIT_ID = "ca-app-pub-0000000000000000/0000000003";
    private static final String TAG = "AgsAdMob";

    /**
     * Bound to the main looper, so the SDK work and view changes below run on the UI thread even
     * when callers are on a game or background thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because SDK callbacks and posted runnables write these fields while other threads
     * read them; hostActivity is the fallback when a show method is given a null activity.
     */
    private static volatile boolean adsDisabled;
    private static volatile boolean initialized;
    private static volatile AdView bannerView;
    private static volatile InterstitialAd interstitialAd;
    private static volatile RewardedAd rewardedAd;
    private static volatile Activity hostActivity;

    private AgsAdMobHelper() {}

    /**
     * hostActivity and adsDisabled are refreshed on every call, but only the first call starts the
     * SDK.
     */
    public static void init(final Activity activity, boolean adsDisabledFlag) {
        hostActivity = activity;
        adsDisabled = adsDisabledFlag;
        if (initialized) {                                                   // already up — just (re)load
            if (!adsDisabled) { preloadInterstitial(activity); preloadRewarded(activity); }
            return;
        }
        // Set before the SDK call, so a second call while initialization is pending, or after
        // initialize threw, takes the preload path instead of initializing again.
        initialized = true;
        try {
            MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                public void onInitializationComplete(InitializationStatus status) {
                    Log.i(TAG, "AdMob SDK initialized for Starfall Bastion");
                    mainHandler.post(new Runnable() { public void run() {                         // pre-load one interstitial + one rewarded
                        if (!adsDisabled) { preloadInterstitial(activity); preloadRewarded(activity); }
                    } });
                }
            });
        } catch (Throwable t) { Log.w(TAG, "AdMob init error: " + t.getMessage()); }
    }

    /**
     * Returns a new root that the caller must install as its content view; with ads disabled the
     * root holds only the game view and bannerView is left unchanged.
     */
    public static FrameLayout wrapWithBanner(Activity activity, View gameView, boolean adsDisabledFlag) {
        hostActivity = activity;
        adsDisabled = adsDisabledFlag;
        FrameLayout root = new FrameLayout(activity);
        // The game fills the root, and the banner added after it is drawn over its bottom edge.
        root.addView(gameView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (!adsDisabledFlag) {
            try {
                AdView av = new AdView(activity);
                av.setAdSize(AdSize.BANNER);
                av.setAdUnitId(BANNER_UNIT_ID);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                p.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                root.addView(av, p);
                av.loadAd(new AdRequest.Builder().build());
                // Stored only after the view is added and its load has started, so a throw above
                // leaves the previous bannerView in place.
                bannerView = av;
            } catch (Throwable t) { Log.w(TAG, "Banner load error: " + t.getMessage()); }
        }
        return root;
    }



    /**
     * The flag changes at once, so later preloads and shows see it, while the banner change is
     * posted to the UI thread; ads already cached are kept.
     */
    public static void setAdsDisabled(final boolean disabled) {
        adsDisabled = disabled;
        mainHandler.post(new Runnable() { public void run() {
            if (bannerView != null) {
                bannerView.setVisibility(disabled ? View.GONE : View.VISIBLE);
                try { if (disabled) bannerView.pause(); else bannerView.resume(); } catch (Throwable ignored) {}
            }
        } });
    }

    /**
     * Skipped while ads are disabled, so a banner hidden by setAdsDisabled stays paused.
     */
    public static void onResume() { if (bannerView != null && !adsDisabled) { try { bannerView.resume(); } catch (Throwable ignored) {} } }
    public static void onPause()  { if (bannerView != null) { try { bannerView.pause();  } catch (Throwable ignored) {} } }
    /**
     * Clearing hostActivity means later show calls without an activity return false and post their
     * fallback callback.
     */
    public static void onDestroy() {
        if (bannerView != null) { try { bannerView.destroy(); } catch (Throwable ignored) {} bannerView = null; }
        hostActivity = null;
    }

    // ── Interstitial preloading + show ─────────────────────────────────────────
    public static void preloadInterstitial(final Context ctx) {
        // No load starts while an ad is already cached, while ads are disabled, or without a
        // context.
        if (adsDisabled || interstitialAd != null || ctx == null) return;
        mainHandler.post(new Runnable() { public void run() {
            try {
                // The application context is used, so the load callback does not hold the caller's
                // context.
                InterstitialAd.load(ctx.getApplicationContext(), INTERSTITIAL_UNIT_ID, new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        public void onAdLoaded(InterstitialAd ad) { interstitialAd = ad; Log.i(TAG, "Interstitial ready"); }
                        public void onAdFailedToLoad(LoadAdError err) { interstitialAd = null; Log.w(TAG, "Interstitial failed: " + err.getMessage()); }
                    });
            } catch (Throwable t) { Log.w(TAG, "Interstitial preload err: " + t.getMessage()); }
        } });
    }

    public static void preloadRewarded(final Context ctx) {
        if (rewardedAd != null || ctx == null) return;
        mainHandler.post(new Runnable() { public void run() {
            try {
                RewardedAd.load(ctx.getApplicationContext(), REWARDED_UNIT_ID, new AdRequest.Builder().build(),
                    new RewardedAdLoadCallback() {
                        public void onAdLoaded(RewardedAd ad) { rewardedAd = ad; Log.i(TAG, "Rewarded ad ready"); }
                        public void onAdFailedToLoad(LoadAdError err) { rewardedAd = null; Log.w(TAG, "Rewarded failed: " + err.getMessage()); }
                    });
            } catch (Throwable t) { Log.w(TAG, "Rewarded preload err: " + t.getMessage()); }
        } });
    }

    /**
     * Returns true only when a cached ad was taken and its show was posted; otherwise onDone is
     * still posted, so the caller's flow continues. For example, with no cached ad it starts a
     * load and returns false.
     */
    public static boolean showInterstitial(Activity activity, final Runnable onDone) {
        final Activity a = activity != null ? activity : hostActivity;
        if (adsDisabled || a == null) { if (onDone != null) mainHandler.post(onDone); return false; }
        final InterstitialAd ad = interstitialAd;
        if (ad == null) { preloadInterstitial(a); if (onDone != null) mainHandler.post(onDone); return false; }
        // Cleared before the show is posted, so a second call in the meantime finds no ad and
        // returns false instead of showing the same ad twice.
        interstitialAd = null;
        mainHandler.post(new Runnable() { public void run() {
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                // onDone runs when the ad closes or fails to show, and the next interstitial
                // begins loading in both cases.
                @Override public void onAdDismissedFullScreenContent() { preloadInterstitial(a); if (onDone != null) onDone.run(); }
                @Override public void onAdFailedToShowFullScreenContent(AdError e) { preloadInterstitial(a); if (onDone != null) onDone.run(); }
            });
            ad.show(a);
        } });
        return true;
    }

    // Returns true if a rewarded ad was shown; onEarned.run() fires only if the user got the reward.
    public static boolean showRewarded(Activity activity, final Runnable onEarned, final Runnable onNotReady) {
        final Activity a = activity != null ? activity : hostActivity;
        // With no activity to show on, onNotReady is posted and no load starts.
        if (a == null) { if (onNotReady != null) mainHandler.post(onNotReady); return false; }
        final RewardedAd ad = rewardedAd;
        // On a miss, a load is started for the next attempt, and the user sees a toast before
        // onNotReady runs.
        if (ad == null) {
            preloadRewarded(a);
            mainHandler.post(new Runnable() { public void run() {
                Toast.makeText(a, "Loading video ad, please try again in a moment...", Toast.LENGTH_SHORT).show();
                if (onNotReady != null) onNotReady.run();
            } });
            return false;
        }
        rewardedAd = null;
        // A one-element array, because the anonymous callbacks below must both set and read this
        // flag.
        final boolean[] earned = { false };
        mainHandler.post(new Runnable() { public void run() {
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                // For example, if the user watches to the reward, earned[0] is true and only
                // onEarned runs; if the user closes the ad early, it is still false, so onNotReady
                // runs.
                @Override public void onAdDismissedFullScreenContent() {
                    preloadRewarded(a);
                    if (!earned[0] && onNotReady != null) onNotReady.run();   // closed without reward
                }
                // A show failure reports not-ready whether or not a reward was earned, and starts
                // a new load.
                @Override public void onAdFailedToShowFullScreenContent(AdError e) {
                    preloadRewarded(a);
                    if (onNotReady != null) onNotReady.run();
                }
            });
            ad.show(a, new OnUserEarnedRewardListener() {
                public void onUserEarnedReward(RewardItem item) {
                    earned[0] = true;
                    if (onEarned != null) onEarned.run();
                }
            });
        } });
        return true;
    }
}
