/*
 * Builds the full MainActivity under Robolectric with native graphics on a fixed 360x780dp xhdpi
 * screen. It waits until the activity's I/O executor has nothing running or queued, waits two
 * seconds more, then prints the visible texts and draws the decor view into a PNG.
 */
package com.lanbelio.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanbelio.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test: launches MainActivity under Robolectric against the
 * stand-in web services, runs the main looper until Home has settled, prints its texts and writes
 * a screenshot to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast holds only if the activity's io executor is a ThreadPoolExecutor. Its active
        // count and queue are what show that loading has ended.
        ThreadPoolExecutor io = (ThreadPoolExecutor) activity.io;
        Screens.waitUntil("Home to settle", () -> io.getActiveCount() == 0 && io.getQueue().isEmpty());
        long end = System.currentTimeMillis() + 2000;
        // An idle pool does not mean the images have been drawn, so this wait goes by the clock
        // alone: end is 2000 ms after Home settled.
        Screens.waitUntil("posters", () -> System.currentTimeMillis() > end);
        View root = activity.getWindow().getDecorView();
        System.out.println("Home shows:");
        // The LinkedHashSet drops repeated texts but keeps the order in which they were first
        // seen.
        for (String text : new LinkedHashSet<>(Screens.texts(root))) if (!text.isEmpty()) System.out.println("  " + text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/home.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
