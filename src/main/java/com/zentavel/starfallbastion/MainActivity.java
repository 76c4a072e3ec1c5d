/*
 * Builds the game screen: a GL surface rendering the shared StarfallWorld with the HUD view
 * layered above it, wrapped by the ad helper. It receives world feedback through the UiFeedback
 * callbacks for vibration and stage results, and routes OAuth redirect intents to the HUD.
 * Lifecycle events drive world saving, cloud flushing, music, ads and retention session tracking.
 */
package com.zentavel.starfallbastion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * Hosts the GL game view with the HUD overlay on top.
 */
public class MainActivity extends Activity implements StarfallWorld.UiFeedback {

    private GLSurfaceView glView;
    private StarfallRenderer renderer;
    private StarfallWorld world;
    private StarfallHudView hudView;
    private Vibrator vibrator;
    /**
     * Set on each onPause and cleared on the next onResume, so a retention session starts on
     * resume only after a real pause; the first resume after onCreate skips it because onCreate
     * records its own start.
     */
    private boolean pausedOnce = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature and flags are set before setContentView, which requestWindowFeature
        // requires.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().setFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.view.WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);
        }

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // The world is created first because the HUD, the renderer and the ad setup all read it.
        world = new StarfallWorld(this, this);

        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        root.setBackgroundColor(Color.rgb(6, 10, 24));

        hudView = new StarfallHudView(this, world);

        glView = new GLSurfaceView(this);
        glView.setEGLContextClientVersion(2);
        renderer = new StarfallRenderer(world);
        renderer.attachHudOverlay(hudView);
        glView.setRenderer(renderer);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // Add order sets z-order: the GL view goes first and the HUD is drawn over it.
        root.addView(glView, new android.widget.FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(hudView, new android.widget.FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        AgsAdMobHelper.init(this, world.monetization.areAdsRemoved());
        View appRoot = AgsAdMobHelper.wrapWithBanner(this, root, world.monetization.areAdsRemoved());
        setContentView(appRoot);
        enableImmersiveMode();
        requestNotifPermissionIfNeeded();
        // Runs after hudView exists, since handleIntent returns early while it is null; this
        // covers a cold start from the redirect.
        handleIntent(getIntent());

        CloudSyncJobService.schedulePeriodic(this);
        if (world != null) {
            boolean fromNotif = getIntent() != null && getIntent().getBooleanExtra("ags_from_notif", false);
            world.retention.onSessionStarted(world.unlockedStage, fromNotif);
        }
    }

    private void requestNotifPermissionIfNeeded() {
        // Only API 33 and above need a runtime grant to post notifications; any failure is ignored
        // so startup continues.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        try {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, 906);
            }
        } catch (Throwable ignored) {}
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current. A notification launch into an already running
        // activity starts a new retention session.
        setIntent(intent);
        handleIntent(intent);
        if (world != null && intent != null && intent.getBooleanExtra("ags_from_notif", false)) {
            world.retention.onSessionStarted(world.unlockedStage, true);
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null || hudView == null) return;
        Uri data = intent.getData();
        if (GoogleOAuthHelper.isGoogleRedirect(data)) {
            hudView.handleOAuthRedirect(data);
            // Clearing the data keeps the same redirect from being handled twice if this intent is
            // processed again.
            intent.setData(null);
        }
    }

    /**
     * API 26 and above use a one-shot VibrationEffect at default amplitude, older versions the
     * plain duration call; any exception is ignored so feedback never interrupts play.
     */
    @Override public void onVibrate(int durationMs) {
        try {
            if (vibrator == null || !vibrator.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(durationMs,
                    VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(durationMs);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Reports the clear only for an online session. The toast appears only when the server returns
     * a non-negative cloudCoins, and errors are ignored.
     */
    @Override public void onStageVictory(int stage, int stars, int coins,
                                         int score, long timeMs) {
        if (world == null || !world.api.isOnlineSession()) return;
        world.api.reportStageClear(score, timeMs, stage, stars,
            new AgsApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject user) {
                    int cloud = user.optInt("cloudCoins", -1);
                    if (cloud >= 0) world.showToast("Cloud Synced (" + cloud + " AGS)");
                }
                @Override public void onError(String msg) {}
            });
    }

    @Override public void onStageDefeat(int stage, int score) {
        // A defeat vibrates for 120 ms only when the world's vibration setting is on.
        if (world != null && world.vibOn) onVibrate(120);
    }

    private void enableImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are reapplied whenever focus returns, since system bars or dialogs can
        // clear them.
        if (hasFocus) enableImmersiveMode();
    }

    @Override protected void onResume() {
        super.onResume();
        AgsAdMobHelper.onResume();
        if (glView != null) glView.onResume();
        if (world != null) {
            world.sound.startMusic();
            world.sound.setMusicPaused(false);
        }
        if (world != null && pausedOnce) {
            pausedOnce = false;
            world.retention.onSessionStarted(world.unlockedStage, false);
        }
    }

    @Override protected void onPause() {
        // Progress is saved, flushed and the session ended before super.onPause, while the world
        // is still fully usable.
        AgsAdMobHelper.onPause();
        if (glView != null) glView.onPause();
        if (world != null) {
            world.sound.setMusicPaused(true);
            world.saveProgress();
            world.flushCloudOnBackground();
            world.retention.onSessionEnded(world.unlockedStage);
            pausedOnce = true;
        }
        super.onPause();
    }

    /**
     * Saves and flushes again on stop, covering a stop that follows without an earlier save.
     */
    @Override protected void onStop() {
        if (world != null) {
            world.saveProgress();
            world.flushCloudOnBackground();
        }
        super.onStop();
    }

    /**
     * Saves once more, then releases sound and shuts down the API client before the ad helper is
     * torn down.
     */
    @Override protected void onDestroy() {
        if (world != null) {
            world.saveProgress();
            world.sound.release();
            world.api.shutdown();
        }
        AgsAdMobHelper.onDestroy();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // The HUD gets the back key first; the default behaviour runs only when it does not
        // consume it.
        if (world != null && hudView != null && hudView.handleBackKey()) return;
        super.onBackPressed();
    }
}
