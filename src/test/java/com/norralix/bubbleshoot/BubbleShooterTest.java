/*
 * Drives BubbleShooter and its GameView under Robolectric through the activity lifecycle. Covered
 * are the layout with or without a second child, progress kept in the com.norralix.bubbleshooter
 * preferences across pause and a new instance, and sign-in results that gate the leaderboard and
 * merge the remote best score. Also covered are the scaling of the 240x320 virtual screen in
 * surfaceChanged and the release of bitmaps, sounds and the render thread. Most tests step the
 * game by hand through GameDriver. The two surface tests instead start the real RenderThread and
 * poll for the screen it sets.
 */
package com.norralix.bubbleshoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.LinearLayout;

import com.google.android.gms.auth.api.signin.internal.m;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The activity's part: launch, progress, sign-in and leaderboard, screen fit and shutdown.
 */
@RunWith(RobolectricTestRunner.class)
public class BubbleShooterTest {

    /**
     * Polls up to 300 times, about 6 s, idling the main looper between checks so that posted work
     * runs; if the screen never arrives, the assertion below fails.
     */
    private static void waitFor(GameView view, int screen) throws InterruptedException {
        for (int i = 0; i < 300 && view.screen != screen; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // RenderThread ticks holding the holder: this waits for the tick that set the screen to end.
        synchronized (view.holder) {
            assertEquals(screen, view.screen);
        }
    }

    @Test
    public void launchShowsTheTitleThenTheMenuWithMusic() throws Exception {
        GameDriver game = new GameDriver();
        LinearLayout layout = game.activity.findViewById(R.id.linearLayout);
        assertSame(game.view, layout.getChildAt(0));
        // The second child must be of type g; aSmallScreenHasNoBanner expects it to be absent on a
        // short screen.
        assertTrue(layout.getChildAt(1) instanceof com.google.android.gms.ads.g);
        game.view.surfaceCreated(game.view.holder);
        waitFor(game.view, 1);
        waitFor(game.view, 3);
        // The menu shows only after more than 60 counted frames, so the title stays up at least
        // that long.
        assertTrue(game.view.frameCounter > 60);
        // Slot 6 is the music player, which the options test shows turning off with options[0]; it
        // must loop once the menu shows.
        assertTrue(game.view.sounds[6].player.isLooping());
        game.view.surfaceDestroyed(game.view.holder);
        // surfaceDestroyed must not return before the render thread has ended.
        assertFalse(game.view.gameThread.isAlive());
    }

    @Test
    @Config(qualifiers = "w300dp-h360dp")
    public void aSmallScreenHasNoBanner() {
        BubbleShooter activity = Robolectric.buildActivity(BubbleShooter.class).setup().get();
        LinearLayout layout = activity.findViewById(R.id.linearLayout);
        assertEquals(1, layout.getChildCount());
        assertEquals(layout.getHeight(), activity.bubbleView.getMeasuredHeight());
    }

    @Test
    public void progressIsSavedOnPauseAndReadBack() {
        GameDriver game = new GameDriver();
        // options[1] and maxLevel are changed in memory only; pause must write them so that a new
        // activity reads them back.
        game.view.options[1] = 1;
        game.view.maxLevel = 4;
        game.view.maxScore = 300;
        game.controller.pause();
        SharedPreferences saved = game.activity.getSharedPreferences("com.norralix.bubbleshooter", 0);
        assertEquals(4, saved.getInt("maxLevel", 0));
        GameDriver next = new GameDriver();
        assertEquals(1, next.view.options[1]);
        assertEquals(300, next.view.maxScore);
        next.toMenu();
        next.tap(120, 90);
        // Opening level select makes the level after the saved best current: 4 + 1 = 5.
        assertEquals(5, next.view.currentLevel);
    }

    private static void signIn(BubbleShooter activity, String account) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // The next activity started for a result must carry request code 9001; answering it with
        // an account extra makes the sign-in succeed.
        assertEquals(9001, request.requestCode);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(m.EXTRA_ACCOUNT, account));
    }

    @Test
    public void leaderboardSignsInFirstThenShowsTheBoard() {
        GameDriver game = new GameDriver();
        game.toMenu();
        // While signed out, the menu's (120,180) button only starts sign-in.
        game.tap(120, 180);
        signIn(game.activity, "player");
        // After a successful result, the same tap opens the board, started with code 9004 and the
        // leaderboard id as its extra.
        game.tap(120, 180);
        ShadowActivity.IntentForResult shown = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals(9004, shown.requestCode);
        assertEquals(game.activity.getString(R.string.leaderboard_scores), shown.intent.getStringExtra("leaderboard"));
    }

    @Test
    public void aSignInResultWithoutAnAccountStaysSignedOut() {
        GameDriver game = new GameDriver();
        game.activity.loadScore();
        ShadowActivity shadow = shadowOf(game.activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // A cancelled result with no data starts nothing further.
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivityForResult());
        // The next loadScore asks for sign-in again, which shows that no account was kept.
        game.activity.loadScore();
        assertEquals(9001, shadow.getNextStartedActivityForResult().requestCode);
    }

    /**
     * No remote score changes nothing; a higher remote best replaces the local one; a lower one
     * gets the local best submitted.
     */
    @Test
    public void signInLoadsTheTopScoreAndKeepsTheHigher() {
        GameDriver game = new GameDriver();
        game.view.score = 500;
        game.activity.loadScore();
        signIn(game.activity, "player");
        // The current score of 500 is not taken as the best at sign-in when the remote board has
        // none.
        assertEquals(0, game.view.maxScore);
        game.controller.pause();
        GameDriver second = new GameDriver();
        // After the first activity's pause, a new activity starts with 500 as its best.
        assertEquals(500, second.view.maxScore);
        // At 800, the local best beats the remote one, so pause submits it.
        second.view.maxScore = 800;
        second.controller.pause().resume();
        // Zeroed locally, the best must come back as 800 from the remote score on resume.
        second.view.maxScore = 0;
        second.controller.pause().resume();
        assertEquals(800, second.view.maxScore);
    }

    @Test
    public void aNewBestFromARoundIsSubmittedAtPause() {
        GameDriver game = new GameDriver();
        game.activity.loadScore();
        signIn(game.activity, "player");
        game.startPlay();
        // A shot into two colour-0 bubbles pops three, scoring 15; with nothing left, the round
        // ends and 15 becomes the best.
        game.clearBoard();
        game.put(0, 3, 0);
        game.put(0, 4, 0);
        game.shoot(0, 120, 100);
        game.finishPop();
        assertEquals(15, game.view.maxScore);
        game.controller.pause();
        // Zeroed locally, so the 15 seen after resume can only come from the score submitted at
        // pause.
        game.view.maxScore = 0;
        game.controller.resume();
        assertEquals(15, game.view.maxScore);
    }

    @Test
    public void surfaceChangedScalesTheVirtualScreen() {
        GameDriver game = new GameDriver();
        GameView view = game.view;
        LinearLayout layout = game.activity.findViewById(R.id.linearLayout);
        // The game view leaves 50 px of the layout's height for the second child.
        assertEquals(layout.getHeight() - 50, view.getMeasuredHeight());
        game.toMenu();
        // A 480x480 surface gives scale 480 / 320 = 1.5; the 240-wide screen then takes 360 px and
        // is centred with (480 - 360) / 2 = 60 px on each side.
        view.surfaceChanged(view.holder, 0, 480, 480);
        assertEquals(1.5f, view.scale, 0f);
        assertEquals(60, view.offsetX);
        assertEquals(10, view.rowLimit);
        assertEquals(360, view.uiBitmaps[0].getWidth());
        // Taps go through the new scale and offset, so the menu's options button at (120,135)
        // still hits.
        game.tap(120, 135);
        assertEquals(9, view.screen);
        // rowLimit follows the surface's shape: 10 at 480x480, 8 at 240x240.
        view.surfaceChanged(view.holder, 0, 240, 240);
        assertEquals(240, view.screenHeight);
        assertEquals(8, view.rowLimit);
    }

    @Test
    public void destroySavesProgressReleasesAndStopsTheSounds() {
        GameDriver game = new GameDriver();
        game.startPlay();
        game.view.maxLevel = 3;
        // A full shutdown must clear both ready flags, drop the ball bitmaps and the music slot,
        // and still write maxLevel on this path.
        game.controller.pause().stop().destroy();
        assertFalse(game.view.drawReady || game.view.ready);
        assertNull(game.view.ballBitmaps);
        assertNull(game.view.sounds[6]);
        assertEquals(3, game.activity.getSharedPreferences("com.norralix.bubbleshooter", 0).getInt("maxLevel", 0));
    }

    @Test
    public void aNewSurfaceStartsANewRenderThread() throws Exception {
        // The thread the view holds before any surface exists ends when the surface is destroyed.
        GameDriver game = new GameDriver();
        RenderThread first = game.view.gameThread;
        game.view.surfaceCreated(game.view.holder);
        game.view.surfaceDestroyed(game.view.holder);
        assertFalse(first.isAlive());
        // A second surfaceCreated must start a new RenderThread, because a Java Thread that has
        // ended cannot be started again.
        game.view.surfaceCreated(game.view.holder);
        assertNotSame(first, game.view.gameThread);
        assertTrue(game.view.gameThread.isAlive());
        game.view.surfaceDestroyed(game.view.holder);
    }
}
