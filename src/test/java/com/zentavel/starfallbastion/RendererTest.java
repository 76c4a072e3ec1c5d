/*
 * Checks the camera on a 1080 x 2400 portrait surface. After onSurfaceChanged and one frame the
 * world holds an inverse view-projection, and the field's corners project on screen. A point
 * projected from world (2.2, 10.5) and fed back as aim unprojects to within 0.01.
 */
package com.zentavel.starfallbastion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    @Test public void cameraFramesTheFieldAndATouchOnAProjectedPointAimsAtThatPoint() throws Exception {
        GameHarness g = GameHarness.launch();
        StarfallWorld w = g.world;
        g.renderer.onSurfaceChanged(null, 1080, 2400);
        g.frame();
        assertTrue(w.hasInvVp);
        assertEquals(2400, w.viewportH);
        // The field corners x ±4.5 at y 0 and 16 stay on a narrow portrait screen.
        float[] s = new float[2];
        for (float[] p : new float[][]{{-4.5f, 0f}, {4.5f, 16f}}) {
            assertTrue(w.project(p[0], p[1], 0f, s));
            assertTrue(s[0] > -1f && s[0] < 1081f && s[1] > -1f && s[1] < 2401f);
        }
        assertTrue(w.project(2.2f, 10.5f, 0f, s));
        // Dividing by the viewport size turns pixels into the 0..1 fractions setAimTargetNorm
        // takes.
        w.setAimTargetNorm(s[0] / w.viewportW, s[1] / w.viewportH);
        assertEquals(2.2f, w.aimWorldX, 0.01f);
        assertEquals(10.5f, w.aimWorldY, 0.01f);
    }
}
