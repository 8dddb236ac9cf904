package com.norralix.bubbleshoot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game the way Android does, with Robolectric as the host, and shows it as PNGs:
 * mvn -q test -Dtest=Play -Dtaps="160,120 160,165" (taps in view pixels).
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    private GameView view;
    private Bitmap frame;
    private int shots;

    @Test
    public void play() throws Exception {
        ActivityController<BubbleShooter> controller = Robolectric.buildActivity(BubbleShooter.class).create().start().resume().visible();
        view = controller.get().bubbleView;
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        System.out.println("view " + width + "x" + height + " px");
        // What Android does when the window shows; the game's own RenderThread then runs.
        view.surfaceCreated(view.holder);
        view.surfaceChanged(view.holder, PixelFormat.RGBA_8888, width, height);
        // The title, then the menu about 2 s in.
        showFor(500);
        showFor(1500);
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (tap.isEmpty()) {
                continue;
            }
            String[] xy = tap.split(",");
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            showFor(1000);
        }
        view.surfaceDestroyed(view.holder);
        controller.pause().stop().destroy();
    }

    /**
     * Paints what the display would show about every 20 ms, then saves the last frame.
     */
    private void showFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Canvas canvas = new Canvas(frame);
        while (System.currentTimeMillis() < end) {
            synchronized (view.holder) {
                if (view.drawReady) {
                    canvas.drawColor(Color.BLACK);
                    view.drawScreen(canvas);
                }
            }
            // The main thread's looper runs on, as Android's does.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        String name = "target/play-" + shots++ + ".png";
        try (FileOutputStream out = new FileOutputStream(name)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + ": screen " + view.screen + ", level " + view.currentLevel + ", score " + view.score);
    }
}
