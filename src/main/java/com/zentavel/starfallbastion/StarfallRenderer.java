package com.zentavel.starfallbastion;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Placeholder until the GL renderer lands: steps the world each frame. */
public class StarfallRenderer implements GLSurfaceView.Renderer {
    private final StarfallWorld world;
    private StarfallHudView hud;
    private long lastNs = 0L;

    public StarfallRenderer(StarfallWorld world) { this.world = world; }

    public void attachHudOverlay(StarfallHudView view) { hud = view; }

    @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {}

    @Override public void onSurfaceChanged(GL10 gl, int width, int height) {}

    @Override public void onDrawFrame(GL10 gl) {
        long now = System.nanoTime();
        float dt = lastNs == 0L ? 0f : Math.min(0.05f, (now - lastNs) / 1e9f);
        lastNs = now;
        world.stepSimulation(dt);
        if (hud != null) hud.postInvalidate();
    }
}
