package com.norralix.bubbleshoot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs BubbleShooter under Robolectric and drives its GameView as RenderThread and the display
 * would: tick, a frame drawn on a bitmap, taps given in the 240x320 virtual screen.
 */
final class GameDriver {
    final ActivityController<BubbleShooter> controller;
    final BubbleShooter activity;
    final GameView view;
    private final Canvas canvas;

    GameDriver() {
        // Robolectric's MediaPlayer needs to be told what each sound holds before it opens one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        controller = Robolectric.buildActivity(BubbleShooter.class).setup();
        activity = controller.get();
        view = activity.bubbleView;
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        view.surfaceChanged(view.holder, PixelFormat.RGBA_8888, width, height);
        canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    void tap(int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.offsetX + (x + 0.5f) * view.scale, (y + 0.5f) * view.scale, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /** One frame of the game loop: tick, then draw. */
    void step() {
        view.tick();
        view.drawScreen(canvas);
    }

    void steps(int count) {
        for (int i = 0; i < count; i++) {
            step();
        }
    }

    /** The title's first tick, then a tap on it: the main menu. */
    void toMenu() {
        step();
        tap(120, 160);
        step();
    }

    /** From the menu through level select to the current level. */
    void startPlay() {
        toMenu();
        tap(120, 90);
        int level = view.currentLevel - 1 - view.page * 15;
        tap(60 * (level % 3 + 1), 53 * (level / 3 + 1));
        step();
    }

    void clearBoard() {
        for (Cell[] row : view.cells) {
            for (Cell cell : row) {
                cell.occupied = false;
                cell.anchored = false;
                cell.color = -1;
            }
        }
    }

    void put(int row, int column, int color) {
        Cell cell = view.cells[row][column];
        cell.occupied = true;
        cell.anchored = true;
        cell.color = color;
    }

    /** Loads the front queue bubble with color and aims at (x, y); steps until it settles. */
    void shoot(int color, int x, int y) {
        ((Bubble) view.bubbleQueue.elementAt(0)).color = color;
        tap(x, y);
        for (int i = 0; i < 40 && view.shooting; i++) {
            step();
        }
    }

    /** Lets the 500 ms pop timer run out, then ticks once. */
    void finishPop() {
        view.popStartTime -= 500;
        step();
    }
}
