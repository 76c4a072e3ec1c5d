/*
 * Drives each frame on the GL thread and draws the world state as flat-coloured shapes.
 * onSurfaceCreated must run first to build the shader program and the meshes, and onSurfaceChanged
 * stores the viewport size and projection in the world. Each frame steps the world, then, while
 * holding the world's lock, rebuilds its view, combined and inverse matrices and draws. Every draw
 * writes the shared model and mvp scratch matrices. Opaque shapes are drawn first with depth
 * writes, then the blended effects without them.
 */
package com.zentavel.starfallbastion;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.zentavel.starfallbastion.StageWaveEngine.Biome;
import com.zentavel.starfallbastion.StageWaveEngine.MeteorUnit;
import com.zentavel.starfallbastion.StarfallWorld.DroneUnit;
import com.zentavel.starfallbastion.StarfallWorld.LaserBeam;
import com.zentavel.starfallbastion.StarfallWorld.LightningArc;
import com.zentavel.starfallbastion.StarfallWorld.Particle;
import com.zentavel.starfallbastion.StarfallWorld.Projectile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs the frame loop on the GL thread: steps the world, sets its camera matrices and draws every
 * entity as a flat-coloured cube or quad. The camera looks down -z at the z = 0 play plane and
 * frames x -4.5..4.5, y 0..16.
 */
public class StarfallRenderer implements GLSurfaceView.Renderer {

    /**
     * A single combined matrix places each vertex, and there is no lighting, so every surface is
     * one flat uColor.
     */
    private static final String VS = "uniform mat4 uMvp; attribute vec3 aPos; void main() { gl_Position = uMvp * vec4(aPos, 1.0); }";
    private static final String FS = "precision mediump float; uniform vec4 uColor; void main() { gl_FragColor = uColor; }";
    // Skin tints mixed half and half into the biome's fortress colour: titanium, solar gold,
    // obsidian, nova.
    private static final float[][] SKIN_TINT = {{0.55f,0.7f,0.85f},{0.95f,0.72f,0.28f},{0.2f,0.17f,0.3f},{0.8f,0.4f,0.95f}};
    /**
     * Vertical field of view in degrees, used by both the projection and the camera distance, so
     * changing it keeps the two consistent.
     */
    private static final float FOV_Y = 50f;

    private final StarfallWorld world;
    private StarfallHudView hud;
    private final Random shake = new Random();
    /**
     * Scratch matrices shared by every draw: place, or direct Matrix calls, write model, then draw
     * multiplies it into mvp.
     */
    private final float[] model = new float[16], mvp = new float[16];
    /**
     * The line buffer holds up to 32 points of 3 floats and is refilled for each lightning arc.
     */
    private FloatBuffer cube, quad, line;
    private int program, uMvp, uColor, aPos;
    /**
     * Zero means no previous frame, so the next frame steps with dt 0.
     */
    private long lastNanos = 0L;

    public StarfallRenderer(StarfallWorld world) { this.world = world; }

    public void attachHudOverlay(StarfallHudView hud) { this.hud = hud; }

    /**
     * GL objects belong to the context, so all of them are rebuilt here whenever the surface is
     * created again, and lastNanos is reset so the gap does not become one large step.
     */
    @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VS));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FS));
        GLES20.glLinkProgram(program);
        uMvp = GLES20.glGetUniformLocation(program, "uMvp"); uColor = GLES20.glGetUniformLocation(program, "uColor");
        aPos = GLES20.glGetAttribLocation(program, "aPos");
        // Unit cube (-0.5..0.5) as 12 triangles, and a unit quad facing +z as 2 triangles.
        float[] c = new float[108]; int[][] faces = {{0,1,3,2},{4,6,7,5},{0,4,5,1},{2,3,7,6},{0,2,6,4},{1,5,7,3}}; int k = 0;
        // Each face's four corners split into triangles (0,1,2) and (0,2,3); a corner index's bits
        // 4, 2, 1 pick +0.5 on x, y, z, so corner 5 (binary 101) is (0.5, -0.5, 0.5). Six faces
        // times six vertices times three floats fills the 108 slots.
        for (int[] f : faces) for (int v : new int[]{f[0], f[1], f[2], f[0], f[2], f[3]}) {
            c[k++] = (v & 4) != 0 ? 0.5f : -0.5f; c[k++] = (v & 2) != 0 ? 0.5f : -0.5f; c[k++] = (v & 1) != 0 ? 0.5f : -0.5f; }
        cube = buffer(c);
        quad = buffer(new float[]{-0.5f,-0.5f,0f, 0.5f,-0.5f,0f, 0.5f,0.5f,0f, -0.5f,-0.5f,0f, 0.5f,0.5f,0f, -0.5f,0.5f,0f});
        line = buffer(new float[3*32]);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // Only the blend function is set here; blending itself is switched on just for the effects
        // pass.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        lastNanos = 0L;
    }

    @Override public void onSurfaceChanged(GL10 gl, int w, int h) {
        GLES20.glViewport(0, 0, w, h);
        synchronized (world) {
            world.viewportW = w; world.viewportH = h;
            // Math.max(1, h) avoids dividing by zero on a zero-height surface; the near and far
            // planes are at 1 and 80 units.
            Matrix.perspectiveM(world.projMatrix, 0, FOV_Y, w / (float)Math.max(1, h), 1f, 80f);
        }
    }

    @Override public void onDrawFrame(GL10 gl) {
        long now = System.nanoTime();
        // A pause of 2 s is stepped as 0.05 s, so the world never jumps more than one capped step
        // per frame.
        float dt = lastNanos == 0L ? 0f : Math.min(0.05f, (now - lastNanos) / 1e9f); lastNanos = now;
        world.stepSimulation(dt);
        synchronized (world) {
            // The camera distance keeps 16 units of height and 9 of width in view, whichever needs more.
            float aspect = world.viewportW / (float)Math.max(1, world.viewportH);
            // half is the visible half-height at z = 0. For 1080x1920, aspect 0.5625 gives
            // 4.5/0.5625 = 8, so half is 8; for 720x1600, aspect 0.45 gives 10. dist is half /
            // tan(25°), about 17.2 for half 8.
            float half = Math.max(8f, 4.5f / aspect), dist = half / (float)Math.tan(Math.toRadians(FOV_Y / 2f));
            float sx = 0f, sy = 0f;
            // The jitter shrinks with the timer: a timer of 0.5 gives amplitude 0.3, so offsets
            // fall within ±0.15. Eye and target move together, so the view slides without tilting.
            if (world.cameraShakeTimer > 0f) { float a = world.cameraShakeTimer * 0.6f;
                sx = (shake.nextFloat() - 0.5f) * a; sy = (shake.nextFloat() - 0.5f) * a; }
            Matrix.setLookAtM(world.viewMatrix, 0, sx, 8f + sy, dist, sx, 8f + sy, 0f, 0f, 1f, 0f);
            Matrix.multiplyMM(world.vpMatrix, 0, world.projMatrix, 0, world.viewMatrix, 0);
            // The inverse is computed from the same vpMatrix as this frame's drawing; hasInvVp
            // records whether inversion succeeded.
            world.hasInvVp = Matrix.invertM(world.invVpMatrix, 0, world.vpMatrix, 0);
            drawScene();
        }
        // postInvalidate queues the overlay redraw on the view's own thread, since this code runs
        // on the GL thread.
        if (hud != null) hud.postInvalidate();
    }

    private void drawScene() {
        GLES20.glClearColor(0.02f, 0.03f, 0.08f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glEnableVertexAttribArray(aPos);
        StarfallWorld w = world; Biome bio = w.stage.biome;
        // Sky: nine bands far behind the field, from the horizon colour at y 0 to the top colour at y 16.
        for (int i = 0; i < 9; i++) { float y = -10f + i*4.5f + 2.25f, t = Math.max(0f, Math.min(1f, y / 16f));
            quad(0f, y, -14f, 70f, 4.6f, 0f, lerp(bio.skyHorizon[0], bio.skyTop[0], t), lerp(bio.skyHorizon[1], bio.skyTop[1], t), lerp(bio.skyHorizon[2], bio.skyTop[2], t), 1f); }
        // The second square, turned 45°, overlaps the first to give the moon an eight-pointed
        // outline.
        float[] mo = bio.moonRgb; quad(3.2f, 15.5f, -13f, 2.6f, 2.6f, 0f, mo[0], mo[1], mo[2], 1f); quad(3.2f, 15.5f, -13f, 2.6f, 2.6f, 45f, mo[0], mo[1], mo[2], 1f);
        // Ground and bastion, tinted by the skin and brightened by the shield and hit flashes.
        float[] fr = bio.fortressRgb, sk = SKIN_TINT[w.selectedSkin];
        box(0f, -1.2f, -1f, 40f, 4f, 3f, 0f, fr[0]*0.6f, fr[1]*0.6f, fr[2]*0.6f, 1f);
        // The shield flash is weighted 1.8 and the hit flash 2.4, and the sum is capped at 1 and
        // then scaled by 0.6, so the body moves at most 60% toward white. A hit timer of 0.2 alone
        // gives 0.48, then 0.288.
        float fl = Math.min(1f, w.shieldFlashTimer*1.8f + w.hitFlashTimer*2.4f) * 0.6f;
        float br = lerp((fr[0]+sk[0])*0.5f, 1f, fl), bg = lerp((fr[1]+sk[1])*0.5f, 1f, fl), bb = lerp((fr[2]+sk[2])*0.5f, 1f, fl);
        box(0f, 0.95f, 0f, 3.4f, 1.3f, 1.4f, 0f, br, bg, bb, 1f);
        box(-1.55f, 1.3f, 0f, 0.7f, 2f, 1.2f, 0f, br*0.8f, bg*0.8f, bb*0.8f, 1f);
        box(1.55f, 1.3f, 0f, 0.7f, 2f, 1.2f, 0f, br*0.8f, bg*0.8f, bb*0.8f, 1f);
        // Cannon on the pivot at y 1.55, turned by aimAngleRad (0 points straight up, positive to +x).
        float sa = (float)Math.sin(w.aimAngleRad), ca = (float)Math.cos(w.aimAngleRad), deg = (float)-Math.toDegrees(w.aimAngleRad);
        box(0f, 1.65f, 0.1f, 0.8f, 0.6f, 0.8f, 0f, sk[0], sk[1], sk[2], 1f);
        // The barrel centre sits 0.5 along the aim from the pivot. The angle is negated because
        // rotateM turns counterclockwise while positive aim turns toward +x; at 90° the barrel
        // sits at (0.5, 1.55) and lies along x.
        box(sa*0.5f, 1.55f + ca*0.5f, 0.1f, 0.24f, 0.95f, 0.24f, deg, 0.82f, 0.86f, 0.92f, 1f);
        // The flash sits at 0.98, about the barrel tip (0.5 + 0.95/2).
        if (w.muzzleTimer > 0f) box(sa*0.98f, 1.55f + ca*0.98f, 0.1f, 0.34f, 0.34f, 0.34f, 45f, 1f, 0.92f, 0.55f, 1f);
        // Meteors that are not yet spawned or are dead are skipped. The colour takes the first
        // matching case in this order: hit flash, boss, crystal, fragment, plain. Unlike box,
        // meteors rotate on all three axes.
        for (int i = 0; i < w.stage.meteors.size(); i++) { MeteorUnit m = w.stage.meteors.get(i);
            if (!m.spawned || m.dead) continue;
            float r, g, b;
            if (m.hitFlash > 0f) { r = g = b = 1f; }
            else if (m.isBoss) { r = 0.42f; g = 0.26f; b = 0.34f; }
            else if (m.isCrystal) { r = bio.accentRgb[0]; g = bio.accentRgb[1]; b = bio.accentRgb[2]; }
            else if (m.isFragment) { r = 0.6f; g = 0.44f; b = 0.32f; }
            else { r = 0.48f; g = 0.36f; b = 0.27f; }
            float s = m.scale * 1.25f;
            Matrix.setIdentityM(model, 0); Matrix.translateM(model, 0, m.x, m.y, m.z);
            Matrix.rotateM(model, 0, m.rotX, 1f, 0f, 0f); Matrix.rotateM(model, 0, m.rotY, 0f, 1f, 0f); Matrix.rotateM(model, 0, m.rotZ, 0f, 0f, 1f);
            Matrix.scaleM(model, 0, s, s, s); draw(cube, 36, GLES20.GL_TRIANGLES, r, g, b, 1f); }
        for (int i = 0; i < w.drones.size(); i++) { DroneUnit d = w.drones.get(i);
            box(d.x, d.y, d.z, 0.34f, 0.22f, 0.34f, (float)Math.toDegrees(d.phase), 1f, 0.55f, 0.2f, 1f); }
        for (int i = 0; i < w.projectiles.size(); i++) { Projectile p = w.projectiles.get(i);
            // atan2(vx, vy) measures from +y toward +x and is negated for rotateM, so the long y
            // side follows the velocity; vx = vy gives -45°.
            float pd = (float)-Math.toDegrees(Math.atan2(p.vx, p.vy));
            if (p.style == 2) box(p.x, p.y, p.z, 0.16f, 0.42f, 0.16f, pd, 1f, 0.32f, 0.38f, 1f);
            else if (p.style == 1) box(p.x, p.y, p.z, 0.14f, 0.14f, 0.14f, pd, 1f, 0.5f, 0.15f, 1f);
            else box(p.x, p.y, p.z, 0.14f, 0.36f, 0.14f, pd, 1f, 0.9f, 0.45f, 1f); }
        // Effects fade through alpha and do not write depth.
        GLES20.glEnable(GLES20.GL_BLEND); GLES20.glDepthMask(false);
        for (int i = 0; i < w.laserBeams.size(); i++) { LaserBeam lb = w.laserBeams.get(i);
            float dx = lb.x1 - lb.x0, dy = lb.y1 - lb.y0;
            // The quad's length is the x-y distance between the ends, turned with the same angle
            // rule as projectiles. Alpha is life / maxLife clamped at 0.
            quad((lb.x0+lb.x1)*0.5f, (lb.y0+lb.y1)*0.5f, (lb.z0+lb.z1)*0.5f, lb.width, (float)Math.hypot(dx, dy), (float)-Math.toDegrees(Math.atan2(dx, dy)),
                lb.r, lb.g, lb.b, Math.max(0f, lb.life / lb.maxLife)); }
        GLES20.glLineWidth(3f);
        for (int i = 0; i < w.lightningArcs.size(); i++) { LightningArc arc = w.lightningArcs.get(i);
            // Arcs longer than 32 points are cut to fit the buffer. Points are already in world
            // coordinates, so the model is identity and flip limits reading to n vertices.
            int n = Math.min(32, arc.points.size()); line.clear();
            for (int j = 0; j < n; j++) line.put(arc.points.get(j), 0, 3);
            line.flip(); Matrix.setIdentityM(model, 0);
            draw(line, n, GLES20.GL_LINE_STRIP, 0.78f, 0.5f, 1f, Math.max(0f, arc.life / arc.maxLife)); }
        for (int i = 0; i < w.particles.size(); i++) { Particle p = w.particles.get(i);
            quad(p.x, p.y, p.z, p.size, p.size, 0f, p.r, p.g, p.b, Math.max(0f, p.life / p.maxLife)); }
        // Depth writes are restored and blending is switched off so the next frame's opaque pass
        // writes depth again.
        GLES20.glDepthMask(true); GLES20.glDisable(GLES20.GL_BLEND);
    }

    private void box(float x, float y, float z, float sx, float sy, float sz, float rotZ, float r, float g, float b, float a) {
        place(x, y, z, sx, sy, sz, rotZ); draw(cube, 36, GLES20.GL_TRIANGLES, r, g, b, a);
    }

    private void quad(float x, float y, float z, float sx, float sy, float rotZ, float r, float g, float b, float a) {
        place(x, y, z, sx, sy, 1f, rotZ); draw(quad, 6, GLES20.GL_TRIANGLES, r, g, b, a);
    }

    /**
     * The order of calls means a vertex is scaled first, then turned about z, then moved, so sizes
     * apply along the shape's own axes.
     */
    private void place(float x, float y, float z, float sx, float sy, float sz, float rotZ) {
        Matrix.setIdentityM(model, 0); Matrix.translateM(model, 0, x, y, z);
        if (rotZ != 0f) Matrix.rotateM(model, 0, rotZ, 0f, 0f, 1f);
        Matrix.scaleM(model, 0, sx, sy, sz);
    }

    /**
     * The caller must set model first. Rewinding the mesh makes GL read from its first vertex;
     * count is in vertices.
     */
    private void draw(FloatBuffer mesh, int count, int mode, float r, float g, float b, float a) {
        Matrix.multiplyMM(mvp, 0, world.vpMatrix, 0, model, 0);
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0);
        GLES20.glUniform4f(uColor, r, g, b, a);
        mesh.position(0); GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, 0, mesh);
        GLES20.glDrawArrays(mode, 0, count);
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    private static int compile(int type, String src) {
        int s = GLES20.glCreateShader(type); GLES20.glShaderSource(s, src); GLES20.glCompileShader(s); return s;
    }

    private static FloatBuffer buffer(float[] v) {
        // The buffer is direct and in native byte order so GL can read it, with 4 bytes per float.
        FloatBuffer fb = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(v).position(0); return fb;
    }
}
