package com.zentavel.starfallbastion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: launches the game under Robolectric, plays the GL thread's part for a
 * few seconds and saves the screen to target/screen.png. NATIVE graphics come from the
 * android-all jar, for Linux x86_64 and Arm64 alike; being the start, not a test, this runs only
 * by name: mvn -B test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {
    @Test public void start() throws Exception {
        GameHarness g = GameHarness.launch();
        g.frames(Float.parseFloat(System.getProperty("start.seconds", "2.5")));
        View decor = g.activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File out = new File("target/screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) { shot.compress(Bitmap.CompressFormat.PNG, 100, os); }
        System.out.println("Screen saved to " + out.getAbsolutePath() + " (screen " + g.world.screen + ")");
    }
}
