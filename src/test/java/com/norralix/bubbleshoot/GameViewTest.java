/*
 * Checks the game's screens and rules through GameDriver, which ticks and draws GameView on the
 * test thread and taps in 240x320 virtual coordinates. A typical test opens the menu or a level,
 * rebuilds the board with clearBoard and put, loads the front queue bubble and shoots. It then
 * reads cells, score, screen, outcome and the vibrator shadow's total. Screens seen here are 3 for
 * the menu, 4 for play, 9 for options, 11 for the pause popup, 13 after a round ends and 14 for
 * level select.
 */
package com.norralix.bubbleshoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's screens and rules, driven through BubbleShooter's GameView.
 */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
    private GameDriver game;
    private GameView view;

    @Before
    public void launch() {
        game = new GameDriver();
        view = game.view;
    }

    /**
     * The total milliseconds the Robolectric vibrator has recorded, summed over every vibrate
     * call.
     */
    private long vibrated() {
        return shadowOf((Vibrator) game.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void mainMenuOpensEachScreenAndBackReturns() {
        game.toMenu();
        // (120,135) on the menu opens options; (25,305) is back on each of these screens.
        game.tap(120, 135);
        assertEquals(9, view.screen);
        game.tap(25, 305);
        assertEquals(3, view.screen);
        // (120,225) opens screen 8 and (215,305) opens screen 10; a step is taken on each before
        // its back button is tapped.
        game.tap(120, 225);
        assertEquals(8, view.screen);
        game.step();
        game.tap(25, 305);
        assertEquals(3, view.screen);
        game.tap(215, 305);
        assertEquals(10, view.screen);
        game.step();
        game.tap(25, 305);
        assertEquals(3, view.screen);
        // Back on the menu itself opens screen 12.
        game.tap(25, 305);
        assertEquals(12, view.screen);
        game.step();
        // On screen 12, (120,229) returns to the menu.
        game.tap(120, 229);
        assertEquals(3, view.screen);
        game.tap(25, 305);
        // (120,177) on screen 12, reached from the menu, finishes the activity.
        game.tap(120, 177);
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void levelSelectStartsOnlyUnlockedLevels() {
        game.toMenu();
        game.tap(120, 90);
        assertEquals(14, view.screen);
        game.step();
        // Slots run three to a row, 60 px apart from x 60 and 53 px apart from y 53; (120,53) is
        // level 2, locked while nothing is cleared, and (30,30) hits no slot.
        game.tap(120, 53);
        game.tap(30, 30);
        assertEquals(14, view.screen);
        // (225,160) turns to the next page of 15 levels; level 16 in its first slot is locked too.
        game.tap(225, 160);
        assertEquals(1, view.page);
        game.tap(60, 53);
        assertEquals(14, view.screen);
        game.tap(15, 160);
        assertEquals(0, view.page);
        // (15,160) goes back to page 0, where level 1 starts play.
        game.tap(60, 53);
        assertEquals(4, view.screen);
        assertEquals(1, view.currentLevel);
        // Level 1's layout fills the first slot and puts two bubbles in the queue.
        assertTrue(view.cells[0][0].occupied);
        assertEquals(2, view.bubbleQueue.size());
    }

    @Test
    public void withEveryLevelClearedTheSlotPastTheLastIsAMiss() {
        // The best is written before a second driver reads it, so level select opens on page 1
        // with level 20 current.
        game.activity.getSharedPreferences("com.norralix.bubbleshooter", 0).edit().putInt("maxLevel", 20).commit();
        game = new GameDriver();
        view = game.view;
        game.toMenu();
        game.tap(120, 90);
        assertEquals(1, view.page);
        game.step();
        // Slot (180,106) is row 2, column 3, which is index 5 on page 1: level 15 + 5 + 1 = 21,
        // which does not exist, so nothing starts. (120,106) is index 4, level 20.
        game.tap(180, 106);
        assertEquals(14, view.screen);
        game.tap(120, 106);
        assertEquals(4, view.screen);
        assertEquals(20, view.currentLevel);
    }

    @Test
    public void aShotOfThreePopsAndDropsWhatNoLongerHangs() {
        game.startPlay();
        game.clearBoard();
        game.put(0, 0, 2);
        game.put(0, 3, 0);
        game.put(0, 4, 0);
        game.put(1, 5, 1);
        // The shot settles at (1,4), next to (0,3) and (0,4), which makes three of colour 0; that
        // scores 15 and sets a bonus of 5.
        game.shoot(0, 120, 100);
        assertTrue(view.cells[1][4].occupied);
        assertEquals(15, view.score);
        assertEquals(5, view.bonus);
        // While the pop plays, the matched cells show colour 14 and the loose (1,5) shows colour
        // 15, and the pop vibrates for 50 ms.
        assertEquals(14, view.cells[0][3].color);
        assertEquals(15, view.cells[1][5].color);
        assertEquals(50, vibrated());
        game.finishPop();
        // Once the 500 ms pop timer has run, all four are gone, including (1,5), which hung only
        // from the popped bubbles; (0,0) keeps the round going.
        assertFalse(view.cells[0][3].occupied || view.cells[0][4].occupied || view.cells[1][4].occupied || view.cells[1][5].occupied);
        assertTrue(view.cells[0][0].occupied);
        assertEquals(4, view.screen);
    }

    @Test
    public void twoOfAColourStayOnTheBoard() {
        game.startPlay();
        game.clearBoard();
        game.put(0, 0, 2);
        game.put(0, 3, 0);
        // Two of colour 0 are not enough, so the shot just stays in its slot, no points are scored
        // and popState stays 0.
        game.shoot(0, 120, 100);
        assertTrue(view.cells[1][4].occupied);
        assertEquals(0, view.cells[1][4].color);
        assertEquals(0, view.score);
        assertEquals(0, view.popState);
    }

    @Test
    public void aShotBouncesOffTheSideWall() {
        game.startPlay();
        game.clearBoard();
        game.put(0, 0, 2);
        ((Bubble) view.bubbleQueue.elementAt(0)).color = 1;
        // Aimed far to the right, so the shot reaches the right wall; the loop stops when
        // bounceDirection leaves -1.
        game.tap(230, 200);
        while (view.shooting && view.bounceDirection == -1) {
            game.step();
        }
        assertTrue(view.shooting);
        // The bounce is recorded against wall 1, the shot stays inside rightWall, and the next
        // step moves it left.
        assertEquals(1, view.shotWall);
        assertTrue(view.shot.centerX + view.shot.radius < view.rightWall);
        int x = view.shot.centerX;
        game.step();
        assertTrue(view.shot.centerX < x);
    }

    @Test
    public void aShotSticksToTheCeiling() {
        game.startPlay();
        game.clearBoard();
        game.put(0, 0, 2);
        // With only (0,0) on the board, the shot meets the ceiling first and sticks at row 0,
        // column 4.
        game.shoot(1, 120, 100);
        assertTrue(view.cells[0][4].occupied);
        assertEquals(1, view.cells[0][4].color);
    }

    /**
     * Four bands around the met bubble's centre: same row left, below-left, below-right, same row
     * right; a taken slot on the left sends the shot below-left.
     */
    @Test
    public void attachShotPlacesTheShotByBand() {
        game.startPlay();
        // Each case is {launch x, expected row, expected column} for a shot rising into the bubble
        // at (2,3).
        int[][] cases = {{90, 2, 2}, {100, 3, 3}, {110, 3, 4}, {125, 2, 4}};
        for (int[] band : cases) {
            game.clearBoard();
            game.put(0, 0, 2);
            game.put(2, 3, 1);
            fly(band[0]);
            assertTrue("shot at x " + band[0], view.cells[band[1]][band[2]].occupied);
        }
        game.clearBoard();
        game.put(0, 0, 2);
        game.put(2, 3, 1);
        // With (2,2) taken, the x-90 shot cannot stay in row 2 on the left.
        game.put(2, 2, 2);
        fly(90);
        assertTrue(view.cells[3][3].occupied);
        // Beside the last bubble of a row on the right, or the first of an odd row on the left,
        // there is no slot in that row: the shot goes below.
        game.clearBoard();
        game.put(0, 0, 2);
        game.put(1, 7, 1);
        fly(206);
        assertTrue(view.cells[2][7].occupied);
        game.clearBoard();
        game.put(0, 0, 2);
        game.put(1, 1, 1);
        fly(30);
        assertTrue(view.cells[2][0].occupied);
    }

    /** A colour-0 shot flying straight up from (x, 200). */
    private void fly(int x) {
        // The shot is set up directly instead of by a tap, so its launch x is exact; angle 90 is
        // straight up, and travelDistance 0 starts its path at (x,200).
        view.shot = new Bubble();
        view.shot.radius = 12;
        view.shooting = true;
        view.launchX = x;
        view.launchY = 200;
        // The loop ends as soon as shooting clears, and after at most 20 steps.
        view.launchAngle = 90;
        view.travelDistance = 0;
        for (int i = 0; i < 20 && view.shooting; i++) {
            game.step();
        }
    }

    @Test
    public void newQueueBubblesTakeOnlyColoursStillOnTheBoard() {
        game.startPlay();
        game.clearBoard();
        game.put(0, 0, 2);
        game.put(0, 7, 2);
        // Three colours are left from the level's start, since clearBoard does not touch
        // pendingColors.
        assertEquals(3, view.pendingColors.size());
        game.shoot(2, 120, 100);
        // After the shot, the list is rebuilt from the board, where only colour 2 remains, so the
        // refilled queue bubble is colour 2.
        assertEquals(1, view.pendingColors.size());
        assertEquals(2, ((Bubble) view.bubbleQueue.lastElement()).color);
    }

    @Test
    public void aClearedBoardCountsUpAndGoesToTheNextLevel() {
        game.startPlay();
        game.clearBoard();
        game.put(0, 3, 0);
        game.put(0, 4, 0);
        game.put(1, 5, 1);
        // Nothing is left after the pop, so the round ends as cleared (outcome 2), records level 1
        // and makes 15 the best.
        game.shoot(0, 120, 100);
        game.finishPop();
        assertEquals(13, view.screen);
        assertEquals(2, view.outcome);
        assertEquals(1, view.maxLevel);
        assertEquals(15, view.maxScore);
        // The round-end screen counts displayScore up while it shows.
        game.steps(3);
        assertEquals(18, view.displayScore);
        // About 130 steps later, level 2 starts, with a score 5 above the 15 earned at the pop.
        game.steps(130);
        assertEquals(4, view.screen);
        assertEquals(2, view.currentLevel);
        assertEquals(20, view.score);
    }

    @Test
    public void theLastLevelIsFollowedByTheFirst() {
        game.startPlay();
        // After level 20, the next level wraps round to 1.
        view.currentLevel = 20;
        game.clearBoard();
        game.put(0, 3, 0);
        game.put(0, 4, 0);
        game.shoot(0, 120, 100);
        game.finishPop();
        game.steps(140);
        assertEquals(1, view.currentLevel);
    }

    @Test
    public void aBubbleInTheRowLimitReplaysAndTheThirdEndsTheRun() {
        game.startPlay();
        view.score = 40;
        for (int round = 1; round <= 3; round++) {
            // The bonus is set only before the third loss, to show that ending the run clears it.
            view.bonus = round == 3 ? 5 : 0;
            game.clearBoard();
            // The shot settles at (10,4), below the bubble at (9,4); the next tick ends the round
            // as lost (outcome 1).
            game.put(9, 4, 1);
            game.shoot(0, 120, 100);
            assertTrue(view.cells[10][4].occupied);
            game.step();
            assertEquals(13, view.screen);
            assertEquals(1, view.outcome);
            assertEquals(round, view.lossCount);
            // After the first two losses, level 1 replays from its layout.
            game.steps(130);
            if (round < 3) {
                assertEquals(4, view.screen);
                assertEquals(1, view.currentLevel);
                assertTrue(view.cells[0][0].occupied);
            }
        }
        // The third loss ends the run on level select, with score and bonus zeroed and the run's
        // 40 kept as the best.
        assertEquals(14, view.screen);
        assertEquals(0, view.score);
        assertEquals(0, view.bonus);
        assertEquals(40, view.maxScore);
    }

    @Test
    public void pausePopupResumesOpensOptionsAndQuits() {
        game.startPlay();
        view.bonus = 5;
        // (227,307) during play is the pause button.
        game.tap(227, 307);
        assertEquals(11, view.screen);
        game.step();
        // (120,135) on the pause popup resumes play.
        game.tap(120, 135);
        assertEquals(4, view.screen);
        game.tap(227, 307);
        // (120,185) opens options, whose back button returns to the popup, not to the menu.
        game.tap(120, 185);
        assertEquals(9, view.screen);
        game.step();
        game.tap(25, 305);
        assertEquals(11, view.screen);
        // (120,235) opens screen 12, whose (120,229) returns to the popup.
        game.tap(120, 235);
        assertEquals(12, view.screen);
        game.step();
        game.tap(120, 229);
        assertEquals(11, view.screen);
        game.tap(120, 235);
        // Reached from a round, screen 12's (120,177) leaves for the menu instead of finishing the
        // activity.
        game.tap(120, 177);
        assertEquals(3, view.screen);
        assertFalse(view.inGame);
        assertFalse(game.activity.isFinishing());
        // A new visit to level select starts with the bonus cleared.
        game.tap(120, 90);
        assertEquals(0, view.bonus);
    }

    @Test
    public void optionsToggleMusicSoundAndVibration() {
        game.toMenu();
        MediaPlayer music = view.sounds[6].player;
        game.tap(120, 135);
        game.step();
        // Setting options[0] to 1 turns the music off and releases its player.
        game.tap(100, 111);
        assertEquals(1, view.options[0]);
        assertNull(view.sounds[6].player);
        // Turning the music back on starts a new player, not the old one.
        game.tap(100, 111);
        assertEquals(0, view.options[0]);
        assertTrue(view.sounds[6].player != music && view.sounds[6].player.isPlaying());
        game.tap(100, 167);
        assertEquals(1, view.options[1]);
        // Turning vibration off records nothing; turning it back on vibrates for 150 ms.
        game.tap(100, 223);
        assertEquals(1, view.options[2]);
        assertEquals(0, vibrated());
        game.tap(100, 223);
        assertEquals(0, view.options[2]);
        assertEquals(150, vibrated());
        game.step();
        game.tap(25, 305);
        assertEquals(3, view.screen);
    }

    @Test
    public void soundsPlayTheirRawResourceOnlyWhileTheirOptionIsOn() {
        game.toMenu();
        MediaPlayer music = view.sounds[6].player;
        // Raw ids count up from the click sound's id: the music in slot 6 is that id + 6 and
        // loops, while the click in slot 0 does not.
        assertEquals(2131099660 + 6, shadowOf(music).getSourceResId());
        assertTrue(music.isLooping());
        game.tap(120, 135);
        MediaPlayer click = view.sounds[0].player;
        assertEquals(2131099660, shadowOf(click).getSourceResId());
        assertFalse(click.isLooping());
        // With options[1] at 1, sounds are off, so the tap plays nothing new and slot 0 keeps its
        // old player.
        view.options[1] = 1;
        game.tap(100, 223);
        assertTrue(view.sounds[0].player == click);
    }

    @Test
    public void musicStaysOffWhileItsOptionIsOff() {
        game.step();
        view.options[0] = 1;
        // With the music off before the title ends, reaching the menu 61 ticks later starts no
        // music.
        game.steps(61);
        assertEquals(3, view.screen);
        assertNull(view.sounds[6].player);
    }

    @Test
    public void popsVibrateOnlyWhileVibrationIsOn() {
        game.startPlay();
        // With vibration off, the pop still scores 15 but the vibrator records 0 ms.
        view.options[2] = 1;
        game.clearBoard();
        game.put(0, 0, 2);
        game.put(0, 3, 0);
        game.put(0, 4, 0);
        game.shoot(0, 120, 100);
        assertEquals(15, view.score);
        assertEquals(0, vibrated());
    }

    @Test
    public void soundPlayerLoopsOnlyForFlagOne() {
        // Slot 3 opens the raw id three above the click sound's id.
        SoundPlayer player = new SoundPlayer(3);
        player.play(game.activity, 3, 1);
        assertTrue(player.player.isLooping());
        // Only a flag of 1 loops; 0 and 2 both play once.
        player.play(game.activity, 3, 0);
        assertFalse(player.player.isLooping());
        player.play(game.activity, 3, 2);
        assertFalse(player.player.isLooping());
        assertEquals(2131099663, shadowOf(player.player).getSourceResId());
    }

    @Test
    public void spriteSheetSplitsFramesOf96Bytes() {
        byte[] bytes = new byte[192];
        // The byte at 96 + 8 * 11 + 7 falls in the second 96-byte frame, at row 11, column 7 of
        // rows 8 bytes wide.
        bytes[96 + 8 * 11 + 7] = 5;
        SpriteSheet sheet = new SpriteSheet(bytes);
        assertEquals(2, sheet.getFrameCount());
        assertEquals(5, sheet.selectFrame(1)[11][7]);
        // An index past the last frame gives null.
        assertNull(sheet.selectFrame(2));
    }

    @Test
    public void sheetsLoadWithTheirSizes() {
        game.startPlay();
        // Each size entry is {width, height} in virtual pixels; the first UI sheet entry fills the
        // whole 240x320 screen.
        assertEquals(240, view.uiSizes[0][0]);
        assertEquals(320, view.uiSizes[0][1]);
        assertEquals(120, view.uiSizes[6][0]);
        assertEquals(22, view.ballSizes[13][0]);
        assertEquals(26, view.ballSizes[12][1]);
        assertEquals(80, view.ballSizes[10][0]);
        assertNotNull(view.ballBitmaps[21]);
        // Ball bitmaps are scaled to the surface: a 24 px ball is 24 × scale pixels, rounded.
        assertEquals(Math.round(24 * view.scale), view.ballBitmaps[0].getWidth());
    }
}
