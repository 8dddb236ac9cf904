package com.norralix.bubbleshoot;

import android.graphics.Canvas;

/**
 * Game loop: ticks and draws once every view.frameDelay milliseconds while running is 1.
 */
final class RenderThread extends Thread {
    long nextFrameTime;
    GameView view;
    int running = 1;

    public RenderThread(GameView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        while (running == 1) {
            nextFrameTime = System.currentTimeMillis() + view.frameDelay;
            Canvas c = null;
            try {
                c = view.holder.lockCanvas();
                // Holding the holder lock keeps tick and draw from interleaving with other code
                // that locks the holder.
                synchronized (view.holder) {
                    if (view.ready) {
                        view.tick();
                    }
                    if (view.drawReady) {
                        view.drawScreen(c);
                    }
                }
            } catch (Exception e) {
            }
            finally{
            	// lockCanvas can return null; only a canvas that was actually locked is posted.
            	if (c!=null) {
            		view.holder.unlockCanvasAndPost(c);
            	}
            }

            try {
                // Sleeps for the rest of the frame, e.g. frameDelay 40 with 15 ms of work sleeps 25 ms.
                // A frame that overruns sleeps 0.
                Thread.sleep(Math.max(0L, nextFrameTime - System.currentTimeMillis()));
            } catch (InterruptedException e) {
            }
        }
    }
}
