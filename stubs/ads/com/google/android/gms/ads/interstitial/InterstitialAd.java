/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): only what AgsAdMobHelper calls. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/** Loads at once (delivered on the main looper); show() ends with the dismiss callback. */
public class InterstitialAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback cb) {
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { cb.onAdLoaded(new InterstitialAd()); } });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }

    public void show(Activity activity) { if (callback != null) callback.onAdDismissedFullScreenContent(); }
}
