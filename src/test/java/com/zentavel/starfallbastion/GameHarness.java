package com.zentavel.starfallbastion;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;


import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs MainActivity as the host would: the test plays the GL thread's part by calling the
 * activity's own renderer, draws the HUD and taps the buttons it drew.
 */
final class GameHarness {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final StarfallWorld world;
    final StarfallRenderer renderer;
    final StarfallHudView hud;

    private GameHarness(ActivityController<MainActivity> controller) throws Exception {
        this.controller = controller;
        activity = controller.get();
        world = field("world");
        renderer = field("renderer");
        hud = field("hudView");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, hud.getWidth(), hud.getHeight());
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(activity);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ags_starfall_bastion_v1", Context.MODE_PRIVATE);
    }

    static GameHarness launch(Intent intent) throws Exception {
        // Unless a test points the app at the server stand-in, its calls fail fast on a closed
        // local port.
        if (!prefs().contains("ags_server_url")) prefs().edit().putString("ags_server_url", "http://127.0.0.1:9").commit();
        return new GameHarness(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    static GameHarness launch() throws Exception { return launch(null); }

    /** Launches with onboarding already seen and ends the splash, so the game shows HOME. */
    static GameHarness launchHome() throws Exception {
        prefs().edit().putBoolean("onboarding_done", true).commit();
        GameHarness g = launch();
        g.world.splashTimer = 0f;
        g.frame();
        return g;
    }

    /** Stops this activity and launches a new one on the same saved state. */
    GameHarness restart() throws Exception {
        controller.pause().stop().destroy();
        idle();
        return launch();
    }

    /** One GL frame through the activity's renderer, then the main looper's posted work. */
    void frame() {
        renderer.onDrawFrame(null);
        idle();
    }

    /** Frames in real time (the renderer measures time with System.nanoTime). */
    void frames(float seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) { Thread.sleep(16); frame(); }
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** A living meteor of the current wave reaches the bastion, which has 1 HP left. */
    void fall() {
        synchronized (world) {
            world.bastionHp = 1;
            for (StageWaveEngine.MeteorUnit m : world.stage.meteors) if (!m.dead && m.waveIndex == world.currentWave) { m.spawned = true; m.y = 0f; break; }
        }
        world.stepSimulation(0.05f);
        frame();
    }

    /** Idles the main looper until cond holds (network replies arrive from other threads). */
    void await(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) fail("condition not reached");
            Thread.sleep(10);
            idle();
        }
    }

    void draw() {
        hud.draw(new Canvas(Bitmap.createBitmap(hud.getWidth(), hud.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    List<String> labels() {
        draw();
        List<String> out = new ArrayList<>();
        for (StarfallHudView.Button b : hud.buttons) out.add(b.label);
        return out;
    }

    StarfallHudView.Button button(String label) {
        draw();
        for (StarfallHudView.Button b : hud.buttons) if (b.label.equals(label)) return b;
        fail("no button " + label + " on screen " + world.screen + ": " + labels());
        return null;
    }

    /** Draws the HUD, then taps the centre of the button with this label. */
    void tap(String label) {
        StarfallHudView.Button b = button(label);
        assertNotNull(b);
        touch(MotionEvent.ACTION_DOWN, b.rect.centerX(), b.rect.centerY());
        touch(MotionEvent.ACTION_UP, b.rect.centerX(), b.rect.centerY());
        idle();
    }

    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        hud.dispatchTouchEvent(e);
        e.recycle();
    }
}
