/*
 * Runs a bubble-shooter game on a SurfaceView and keeps every screen, the 12-by-8 hexagonal ball
 * grid, the shot and the menus in the fields of one class. All drawing and hit-testing use a
 * virtual board 240 units wide. drawSprite and drawNumber scale it by scale and shift it by
 * offsetX, and onTouchEvent divides touches back into the same units. The integer screen selects
 * what tick advances, what drawScreen paints and how a tap is handled, and setScreen changes it
 * after lazily loading the bitmap sets that screen draws. In play, a tap fires the front queued
 * ball and tick moves it in straight segments that bounce off the walls; attachShot or
 * snapToCeiling then fix it into a cell, and a flood fill over matchedCells plus a reachability
 * pass from the top row over looseCells decide what pops and what falls. surfaceCreated starts
 * gameThread, surfaceChanged recomputes scale and reloads the loaded sprites, and surfaceDestroyed
 * stops the thread and waits for it to end.
 */
package com.norralix.bubbleshoot;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

final class GameView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Grid returned by levelData.selectFrame for the current level; loadLevel copies it into
     * cells, where -1 marks an empty slot.
     */
    byte currentMap[][];
    /**
     * Scratch array for one image's bytes inside loadBitmaps; it is reallocated for each image and
     * set back to null when loading ends.
     */
    byte[] buffer;
    /**
     * The ball in flight. refillQueue sets it to the front of bubbleQueue when a shot is fired,
     * tick moves it, and attachShot sets it to null when it lands against a ball.
     */
    Bubble shot;
    public boolean ready = false;
    /**
     * Holds the loaded ball at the launcher as element 0 and the next ball below it as element 1.
     * refillQueue(true) creates both, and each refillQueue(false) removes element 0 as the shot,
     * moves element 1 up and appends a fresh ball.
     */
    Vector bubbleQueue = new Vector();
    /**
     * One Bubble per distinct color, used only for its color field; pickRandomColor draws from it,
     * so new balls only take colors this list still holds.
     */
    Vector pendingColors = new Vector();
    /**
     * Copies of the cells in the current shot's same-color group, starting with the cell the shot
     * landed in. The copies carry row and column, which is how tick finds the real cells to mark
     * as popping and later to empty.
     */
    Vector matchedCells = new Vector();
    /**
     * Copies of the cells reached from the top row during the fall check; after the search, an
     * occupied cell whose id is missing here drops.
     */
    Vector looseCells = new Vector();
    /**
     * Drives the switches in tick, drawScreen and onTouchEvent. It is -1 until the first tick
     * calls setScreen(1), and setScreen changes it, except when resuming from pause, which assigns
     * 4 directly.
     */
    public int screen = -1;
    /**
     * Screen to go back to when a back or No button is pressed, -1 when none is pending. The quit
     * dialog also checks it for 11 to tell a quit from the pause menu, which abandons the game,
     * from a quit from the main menu, which finishes the activity.
     */
    public int nextScreen = -1;
    /**
     * Level picked on the level-select screen: page * 15 plus the tapped icon's position counted
     * from 1, and 0 when the last tap hit no icon.
     */
    public int selectedLevel = 0;
    Bubble currentBubble = new Bubble();
    Bubble nextBubble = new Bubble();
    boolean paused = false;

    /**
     * Each sprite set stays null until setScreen or the constructor loads it; uiBitmaps is loaded
     * in the constructor and is the one set releaseBitmaps leaves in place. The index of each
     * image is its position in the raw resource it was read from.
     */
    Bitmap titleBitmaps[] = null;
    Bitmap uiBitmaps[] = null;
    Bitmap optionBitmaps[] = null;
    Bitmap quitBitmaps[] = null;
    Bitmap aboutBitmaps[] = null;
    Bitmap helpBitmaps[] = null;
    Bitmap ballBitmaps[] = null;
    Bitmap pauseBitmaps[] = null;
    Bitmap resultBitmaps[] = null;
    Bitmap overlayBitmaps[] = null;
    Bitmap levelSelectBitmaps[] = null;

    /**
     * Unscaled width and height of each sprite in virtual units, filled by loadBitmaps next to the
     * bitmaps. All layout and hit-testing use these, so geometry does not depend on scale.
     */
    int titleSizes[][] = null;
    int uiSizes[][] = null;
    int optionSizes[][] = null;
    int quitSizes[][] = null;
    int aboutSizes[][] = null;
    int helpSizes[][] = null;
    int ballSizes[][] = null;
    int pauseSizes[][] = null;
    int resultSizes[][] = null;
    int overlaySizes[][] = null;
    int levelSelectSizes[][] = null;

    /**
     * Incremented once per tick and reset to 0 after it passes 10000; the title screen moves on
     * once it exceeds 60.
     */
    int frameCounter = 0;
    /**
     * 12 rows by 8 columns. Odd rows are offset half a ball and use only columns 1 to 7, which is
     * why the grid loops start at col = row % 2; column 0 of odd rows is allocated but not
     * positioned by loadLevel.
     */
    Cell cells[][];
    /**
     * Set to 20 during play and to 1 while the result screen counts up.
     */
    int frameDelay;
    Random random;
    int startLevel;
    int currentLevel;
    int score;
    int maxLevel;
    int maxScore;
    int lastTimeSeconds;
    /**
     * Playfield bounds in virtual units. drawGame recomputes them from the ball sprite sizes on
     * every frame, so bounceShot and snapToCeiling see zeros until the game screen has been drawn
     * once.
     */
    int leftWall;
    int topLine;
    int rightWall;
    int bottomLine;
    int ceilingY;
    /**
     * Sign applied to the horizontal term of the shot's path; a shot is fired with -1 and
     * bounceShot flips it at each wall.
     */
    int bounceDirection;
    int ballRadius;
    /**
     * Music, sound and vibration switches in that order, where 0 means enabled and 1 disabled;
     * they are stored under option0 to option2 in the shared preferences.
     */
    int[] options;
    /**
     * Seven players filled in order by the constructor; index 6 is the one playMusic and stopMusic
     * use, and playSound uses the others.
     */
    SoundPlayer sounds[];
    boolean shooting;
    /**
     * Five points for each ball that falls after a pop. It is collected during a round and added
     * to score only when the next round starts from the result screen.
     */
    int bonus;
    /**
     * 0 while playing, 1 after a round ends through levelLost and 2 after the board is cleared;
     * drawScreen picks the result label from it and tick picks the next step.
     */
    int outcome;
    /**
     * Rounds ended through levelLost since the last reset; reaching 3 sends the run back to level
     * select.
     */
    int lossCount;
    /**
     * Score shown on the result screen, counted up by one per tick from score to score + bonus.
     */
    int displayScore;
    /**
     * Digit scratch for drawNumber, least significant first; 20 slots exceed the 10 digits of any
     * positive int.
     */
    int digits[];
    boolean inGame;
    boolean levelLost;
    /**
     * Aim in degrees measured counter-clockwise from the right, with 90 pointing straight up; each
     * tap in play sets it, and drawGame rotates the launcher sprite by it.
     */
    int aimAngle;
    /**
     * Set to 1 by tick when a group pops. drawBubbles copies it into popPending on the next drawn
     * frame, and tick removes the popped balls only once popPending is 1 and 500 ms have passed,
     * then resets both.
     */
    int popState;
    int popPending;
    /**
     * 0 until the first tick has shown the title screen.
     */
    int initialized;
    /**
     * Distance travelled along the current straight segment from launchX, launchY; it grows by 7
     * per sub-step and restarts at 0 at every wall bounce.
     */
    int travelDistance;
    /**
     * Set by attachShot when the shot lands beside a ball in the first ten rows; it stops the
     * remaining sub-steps and starts match handling in tick.
     */
    boolean shotHit;
    /**
     * Set by snapToCeiling when the shot is placed in the top row; tick treats it the same way as
     * shotHit.
     */
    boolean touchingBall;
    /**
     * Start point of the current straight segment: the launcher at fire time, then the ball's
     * position at each bounce.
     */
    int launchX;
    int launchY;
    /**
     * Ticks spent on the result screen after the count-up finished; past 120 the next round or
     * level select starts.
     */
    int resultTimer;
    /**
     * aimAngle frozen at the moment of firing, so later taps change the launcher drawing but not
     * the ball's path.
     */
    int launchAngle;
    /**
     * Launcher centre in virtual units, set when a round starts; taps below launcherY are not used
     * for aiming.
     */
    int launcherX;
    int launcherY;
    /**
     * Level-select page; each page shows 15 levels, so level n sits on page (n - 1) / 15.
     */
    int page;
    boolean pauseEntered;
    /**
     * Incremented up to 3 while the menu, options, pause or quit screen is shown.
     */
    int screenTimer;
    /**
     * Wall the shot bounces off next, 1 for left and 2 for right. bounceShot reacts only to that
     * wall and then switches to the other one, so a ball still overlapping the wall it just left
     * is not flipped again.
     */
    int shotWall;
    /**
     * Milliseconds truncated to int: popStartTime marks when a group started popping, popTime
     * holds the latest reading.
     */
    int popTime;
    int popStartTime;
    /**
     * false while surfaceChanged reloads bitmaps, true otherwise.
     */
    boolean drawReady;
    /**
     * Pixels per virtual unit: the smaller of width / 240 and height / 320, so the whole 240 by
     * 320 board fits.
     */
    float scale;
    /**
     * Landing row that ends the round. surfaceChanged sets it to min(10, screenHeight / 32 + 1),
     * so a height of 320 gives 10 and 240 gives 8.
     */
    int rowLimit;
    BubbleShooter activity;
    DisplayMetrics metrics;
    int screenWidth;
    /**
     * Virtual board height: 320, unless the pixel height is smaller, in which case that pixel
     * count is used.
     */
    int screenHeight;
    /**
     * Pixels added to every x so the scaled 240-unit board is centred horizontally.
     */
    int offsetX;
    Paint paint;
    final SurfaceHolder holder;
    /**
     * Parsed level file: getFrameCount gives the number of levels and selectFrame returns one
     * level's grid of color indices.
     */
    private SpriteSheet levelData;
    /**
     * Created in the constructor and started in surfaceCreated. Setting its running field to 2
     * stops it, and surfaceCreated then builds a new one.
     */
    RenderThread gameThread;

    /**
     * Sets defaults, reads the saved options and records, loads the level file, allocates the grid
     * and the UI sprites, creates up to seven sound players and the render thread, and registers
     * for surface callbacks; the thread is only started later by surfaceCreated.
     */
    public GameView(Context context)
    {
        super(context);
        cells = new Cell[12][8];
        frameDelay = 0;
        random = new Random();
        startLevel = 1;
        currentLevel = 0;
        score = 0;
        maxLevel = 0;
        maxScore = 0;
        lastTimeSeconds = 0;
        leftWall = 0;
        topLine = 0;
        rightWall = 0;
        bottomLine = 0;
        ceilingY = 0;
        bounceDirection = 1;
        ballRadius = 0;
        options = new int[] {
            0, 0, 0
        };
        sounds = new SoundPlayer[7];
        shooting = false;
        bonus = 0;
        outcome = 0;
        lossCount = 0;
        displayScore = 0;
        digits = new int[20];
        inGame = false;
        levelLost = false;
        aimAngle = 90;
        popState = 0;
        popPending = 0;
        initialized = 0;
        travelDistance = 0;
        shotHit = false;
        touchingBall = false;
        launchX = 0;
        launchY = 0;
        resultTimer = 0;
        launchAngle = 0;
        launcherX = 0;
        launcherY = 0;
        page = 0;
        pauseEntered = false;
        screenTimer = 0;
        shotWall = 0;
        popTime = 0;
        popStartTime = 0;
        drawReady = false;
        scale = 1.0F;
        rowLimit = 10;
        // The view must be created by a BubbleShooter activity; the cast fails for any other
        // context.
        activity = (BubbleShooter)context;
        metrics = context.getResources().getDisplayMetrics();
        // Fit scale from the display size. 480x800 gives min(2.0, 2.5) = 2.0, and a landscape
        // 800x480 gives min(3.33, 1.5) = 1.5 with offsetX = (800 - 360) / 2 = 220. surfaceChanged
        // repeats this with the real surface size.
        scale = metrics.widthPixels / 240f;
        float heightScale = metrics.heightPixels / 320f;
        if(heightScale < scale)
            scale = heightScale;

        screenWidth = 240;
        // Compares virtual units with raw pixels, so only displays under 320 pixels tall get a
        // shorter board.
        screenHeight = Math.min(320, metrics.heightPixels);
        offsetX = (metrics.widthPixels - (int)(scale * 240f)) / 2;
        paint = new Paint();
        paint.setColor(Color.BLACK);
        holder = getHolder();
        holder.addCallback(this);
        // Missing keys default to 0, which enables every option and starts with no saved progress.
        SharedPreferences sharedpreferences = getContext().getSharedPreferences("com.norralix.bubbleshooter", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            options = new int[3];
            options[0] = sharedpreferences.getInt("option0", 0);
            options[1] = sharedpreferences.getInt("option1", 0);
            options[2] = sharedpreferences.getInt("option2", 0);
            maxLevel = sharedpreferences.getInt("maxLevel", 0);
            maxScore = sharedpreferences.getInt("maxScore", 0);
        }

        try {
            // The whole resource is read into one array sized by available(); on IOException
            // levelData is not assigned.
            InputStream is = getContext().getResources().openRawResource(R.raw.levels);
            byte[] data = new byte[is.available()];
            is.read(data);
            is.close();
            levelData = new SpriteSheet(data);
        } catch (IOException e) {
        }

        // All 96 cells are created once here and reused; loadLevel only resets their fields.
        for(int i = 0; i < 12; i++)
        {
            for(int j = 0; j < 8; j++)
                cells[i][j] = new Cell();
        }

        // The UI set is loaded eagerly because the title, menu, dialogs and game all draw from
        // uiBitmaps, and releaseBitmaps does not clear it.
        uiBitmaps = new Bitmap[12];
        uiSizes = new int[12][2];
        loadBitmaps(R.raw.b2, uiBitmaps, uiSizes, 12);
        // stops at the first sound that fails to load
        for(int k = 0; k < 7; k++)
        {
            try
            {
                sounds[k] = new SoundPlayer(k);
            }
            catch(Exception exception)
            {
                break;
            }
        }
        frameDelay = 20;
        // Created but not started; surfaceCreated starts it once the surface exists.
        gameThread = new RenderThread(this);
        setFocusable(true);
        drawReady = true;
        ready = true;
    }

    // -1: no matched cell of this color, -2: color matched but not this cell
    private int matchColorAt(int color, int id)
    {
        // The flood fill only asks about neighbours whose color equals a cell already in
        // matchedCells, so there -2 means not yet visited; once the exact id is found, the cell's
        // own color is returned. Example: with matchedCells holding id 5 of color 3, asking (3,
        // 13) gives -2 and the neighbour is added, while asking (3, 5) gives 3 and it is skipped.
        int result = -1;
        if(matchedCells.size() == 0)
            return -1;
        for(Enumeration enumeration = matchedCells.elements(); enumeration.hasMoreElements();)
        {
            Cell cell = (Cell)enumeration.nextElement();
            if(cell.color != color)
                continue;
            if(cell.id == id)
                return cell.color;
            result = -2;
        }

        return result;
    }

    /**
     * Combines four bytes, most significant first. Each byte is masked because Java bytes are
     * signed: a low byte of 0xFF is -1, and without the mask it would set every higher bit.
     * Example: 00 00 01 2C gives 300. If the read throws, the zero-filled array yields 0.
     */
    private static int readBigEndianInt(InputStream is) {
        int result = 0;
        byte[] b = new byte[4];
        try {
            is.read(b, 0, b.length);
        } catch (Exception ex) {
        }

        result |= b[0] << 24 & 0xFF000000;
        result |= b[1] << 16 & 0x00FF0000;
        result |= b[2] << 8 & 0x0000FF00;
        result |= b[3] & 0x000000FF;

        return result;
    }

    /**
     * Loads the sprite sets a screen needs, and only the ones that are still null, so revisits
     * reuse them; then it records the new screen. If any loading throws, the exception is
     * swallowed and screen keeps its old value.
     */
    private void setScreen(int newScreen)
    {
        try
        {
            // Drops the cached sets when heading toward the game (nextScreen 4) from a screen
            // other than pause, play or result.
            if(screen != 11 && nextScreen != 11 && screen != 4 && screen != 13 && nextScreen == 4)
                releaseBitmaps();
            switch(newScreen)
            {
            case 1:
                if(titleBitmaps == null)
                {
                    titleSizes = new int[1][2];
                    titleBitmaps = new Bitmap[1];
                    loadBitmaps(R.raw.b11, titleBitmaps, titleSizes, 1);
                }
                break;
            case 4:
                if(ballBitmaps == null)
                {
                    ballBitmaps = new Bitmap[22];
                    ballSizes = new int[22][2];
                    loadBitmaps(R.raw.b8, ballBitmaps, ballSizes, 22);
                }
                break;
            case 6:
                if(overlayBitmaps == null)
                {
                    overlayBitmaps = new Bitmap[5];
                    overlaySizes = new int[5][2];
                    loadBitmaps(R.raw.b10, overlayBitmaps, overlaySizes, 5);
                }
                if(ballBitmaps == null)
                {
                    ballBitmaps = new Bitmap[22];
                    ballSizes = new int[22][2];
                    loadBitmaps(R.raw.b8, ballBitmaps, ballSizes, 22);
                }
                break;
            case 8:
                if(helpBitmaps == null)
                {
                    helpBitmaps = new Bitmap[1];
                    helpSizes = new int[1][2];
                    loadBitmaps(R.raw.b1, helpBitmaps, helpSizes, 1);
                }
                break;
            case 9:
                if(optionBitmaps == null)
                {
                    optionBitmaps = new Bitmap[8];
                    optionSizes = new int[8][2];
                    loadBitmaps(R.raw.b6, optionBitmaps, optionSizes, 8);
                }
                break;
            case 10:
                if(aboutBitmaps == null)
                {
                    aboutBitmaps = new Bitmap[2];
                    aboutSizes = new int[2][2];
                    loadBitmaps(R.raw.b4, aboutBitmaps, aboutSizes, 2);
                }
                break;
            case 11:
                if(pauseBitmaps == null)
                {
                    pauseBitmaps = new Bitmap[3];
                    pauseSizes = new int[3][2];
                    loadBitmaps(R.raw.b7, pauseBitmaps, pauseSizes, 3);
                }
                break;
            case 12:
                if(quitBitmaps == null)
                {
                    quitBitmaps = new Bitmap[4];
                    quitSizes = new int[4][2];
                    loadBitmaps(R.raw.b3, quitBitmaps, quitSizes, 4);
                }
                break;
            case 13:
                if(resultBitmaps == null)
                {
                    resultBitmaps = new Bitmap[5];
                    resultSizes = new int[5][2];
                    loadBitmaps(R.raw.b9, resultBitmaps, resultSizes, 5);
                }
                break;
            case 14:
                if(levelSelectBitmaps == null)
                {
                    levelSelectBitmaps = new Bitmap[6];
                    levelSelectSizes = new int[6][2];
                    loadBitmaps(R.raw.b5, levelSelectBitmaps, levelSelectSizes, 6);
                }
                // Level select draws its level numbers with ballBitmaps[10], so it needs the ball
                // set too.
                if(ballBitmaps == null)
                {
                    ballBitmaps = new Bitmap[22];
                    ballSizes = new int[22][2];
                    loadBitmaps(R.raw.b8, ballBitmaps, ballSizes, 22);
                }
                break;
            default:
                break;
            }
            // Reached only after the loading above succeeded.
            screen = newScreen;
        }
        catch(Exception exception)
        {
        }
    }

    // Resource layout: entry count, then the byte length of each image, then the image data
    private void loadBitmaps(int resId, Bitmap bitmaps[], int sizes[][], int count)
    {
        // Reads the header first: the entry count, then count length fields.
        InputStream is = getContext().getResources().openRawResource(resId);
        int entries = readBigEndianInt(is);
        int lengths[] = new int[count];
        for(int i = 0; i < count; i++)
            lengths[i] = readBigEndianInt(is);

        // Skips any remaining length fields so the stream sits at the first image: 12 entries read
        // with count 12 skip 0 bytes, and 12 entries read with count 10 skip 8.
        long skip = (entries - count) * 4;
        try {
            is.skip(skip);
        } catch (Exception e) {
        }
        for(int i = 0; i < count; i++)
        {
            // A fresh array for each image; a single read call fills it, and only the bytes
            // actually read are decoded.
            buffer = new byte[lengths[i]];
            int read = 0;
            try {
                read = is.read(buffer);
            } catch (Exception e) {
            }

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = true;
                Bitmap sprite = BitmapFactory.decodeByteArray(buffer, 0, read, options);
                // The unscaled size is stored for layout, while the bitmap is scaled to pixels: a
                // 24 by 24 sprite at scale 2.0 becomes 48 by 48. The decoded original is then
                // recycled. A failed decode leaves that slot's bitmap and size unchanged.
                sizes[i][0] = sprite.getWidth();
                sizes[i][1] = sprite.getHeight();
                bitmaps[i] = Bitmap.createScaledBitmap(sprite, Math.round(sprite.getWidth() * scale), Math.round(sprite.getHeight() * scale), true);
                sprite.recycle();
            } catch (Exception e) {
            }
        }
        try {
            is.close();
        } catch (Exception e) {
        }
        buffer = null;
    }

    /**
     * Maps virtual coordinates to pixels: with scale 1.5 and offsetX 220, (10, 20) lands at (235,
     * 30). A null bitmap is skipped, so drawing from an unloaded set does nothing instead of
     * failing.
     */
    private void drawSprite(Canvas canvas, Bitmap bitmap, int x, int y)
    {
        if(bitmap != null)
            canvas.drawBitmap(bitmap, Math.round(x * scale + offsetX), Math.round(y * scale), paint);
    }

    // align: 0 = right aligned at x, 1 = centered at x, 2 = left aligned at x
    private void drawNumber(Canvas canvas, Bitmap bitmap, int value, int x, int y, int digitWidth, int digitHeight, int align)
    {
        // The bitmap is a strip of ten digit images for 0 to 9, side by side. digitWidth is one
        // tenth of the strip, so digit d is cut from d * w to (d + 1) * w in scaled pixels.
        int count = 0;
        int px = Math.round(x * scale);
        int py = Math.round(y * scale);
        int w = Math.round(digitWidth * scale);
        int h = Math.round(digitHeight * scale);
        // Splits value into digits, least significant first; count ends as the number of digits
        // minus one, so 305 gives 5, 0, 3 with count 2. Zero yields a single digit.
        while(value / 10 != 0)
        {
            digits[count] = value % 10;
            value /= 10;
            count++;
        }
        digits[count] = value;
        if(align == 0)
        {
            // Right aligned: the number ends at px and starts (count + 1) digit widths to the
            // left, so 305 with w = 10 starts at px - 30. Walking from index count down to 0 puts
            // the most significant digit leftmost.
            int start = px - (count + 1) * w;
            for(int i = count; i >= 0; i--)
                canvas.drawBitmap(bitmap, new Rect(digits[i] * w, 0, (digits[i] + 1) * w, h), new Rect((count - i) * w + start + offsetX, py, (count - i + 1) * w + start + offsetX, py + h), paint);
        }
        else
        if(align == 1)
        {
            // Centered: starts half the total width left of px, e.g. px - 15 for three digits of
            // width 10.
            int start = px - (count + 1) * w / 2;
            for(int i = count; i >= 0; i--)
                canvas.drawBitmap(bitmap, new Rect(digits[i] * w, 0, (digits[i] + 1) * w, h), new Rect((count - i) * w + start + offsetX, py, (count - i + 1) * w + start + offsetX, py + h), paint);
        } else
        if(align == 2)
        {
            // Left aligned: the first digit starts at px.
            for(int i = count; i >= 0; i--)
                canvas.drawBitmap(bitmap, new Rect(digits[i] * w, 0, (digits[i] + 1) * w, h), new Rect((count - i) * w + px + offsetX, py, (count - i + 1) * w + px + offsetX, py + h), paint);
        }
    }

    /**
     * Both branches fall through to the common tail, which appends a new ball below the launcher.
     * So initial = true leaves two balls queued, and each shot brings the queue back to two. With
     * initial false and exactly one ball queued, only the append happens.
     */
    private void refillQueue(boolean initial)
    {
        if(initial)
        {
            // The first ball goes straight into the launcher slot above the bottom bar.
            int color = pickRandomColor();
            Bubble bubble = new Bubble();
            bubble.type = color;
            bubble.color = color;
            bubble.x = screenWidth / 2 - ballSizes[0][0] / 2;
            bubble.y = screenHeight - ballSizes[11][1] - ballSizes[0][1];
            bubble.centerX = screenWidth / 2;
            bubble.centerY = screenHeight - ballSizes[11][1] - ballSizes[0][1] / 2;
            bubble.velocityX = 0;
            bubble.velocityY = 0;
            bubble.speed = 0;
            bubble.radius = 12;
            bubbleQueue.addElement(bubble);
        } else
        if(bubbleQueue.size() != 1)
        {
            // Drops colors that no occupied cell still has. The loop walks a clone because
            // removing from a Vector while enumerating it would skip the next entry.
            if(pendingColors.size() != 0)
            {
                Enumeration enumeration = ((Vector)pendingColors.clone()).elements();
                while(enumeration.hasMoreElements())
                {
                    Bubble pending = (Bubble)enumeration.nextElement();
                    int color = pending.color;
                    boolean found = false;
                    for(int row = 0; row < 12; row++)
                    {
                        for(int col = row % 2; col < 8; col++)
                        {
                            if(cells[row][col].occupied && cells[row][col].color == color)
                            {
                                found = true;
                                break;
                            }
                        }
                        if(found)
                            break;
                    }
                    if(!found)
                        pendingColors.removeElement(pending);
                }
            }
            // Re-adds the colors of anchored, non-popping cells. A color whose remaining balls are
            // all popping or falling is still occupied, so the step above keeps it, but this step
            // does not add it if it is missing.
            for(int row = 0; row < 12; row++)
            {
                for(int col = row % 2; col < 8; col++)
                {
                    if(cells[row][col].occupied && cells[row][col].anchored && cells[row][col].popping == 0)
                        addPendingColor(cells[row][col].color);
                }
            }
            // The ball at the launcher becomes the shot; the waiting ball moves up into its slot
            // and the front entry is removed.
            shot = (Bubble)bubbleQueue.elementAt(0);
            Bubble waiting = (Bubble)bubbleQueue.elementAt(1);
            waiting.y = screenHeight - ballSizes[11][1] - ballSizes[0][1];
            waiting.centerY = screenHeight - ballSizes[11][1] - ballSizes[0][1] / 2;
            bubbleQueue.removeElementAt(0);
        }
        // The new ball sits 2 units below the top of the bottom bar and takes a random color from
        // pendingColors.
        int color = pickRandomColor();
        Bubble bubble = new Bubble();
        bubble.type = color;
        bubble.color = color;
        bubble.x = screenWidth / 2 - ballSizes[0][0] / 2;
        bubble.y = screenHeight - ballSizes[11][1] + 2;
        bubble.centerX = screenWidth / 2;
        bubble.centerY = screenHeight - ballSizes[11][1] - ballSizes[0][1] / 2;
        bubble.velocityX = 0;
        bubble.velocityY = 0;
        bubble.speed = 0;
        bubble.radius = 12;
        bubbleQueue.addElement(bubble);
    }

    private void playSound(int index)
    {
        // Both branches check the same switch, so any effect plays only while options[1] is 0. The
        // last argument is 0 here, where playMusic passes 1.
        if(index == 0)
        {
            if(options[1] == 0)
                sounds[index].play(getContext(), index, 0);
        } else
        if(options[1] == 0)
            sounds[index].play(getContext(), index, 0);
    }

    // Adds the occupied, non-popping neighbours of a cell to the cells still hanging from the ceiling
    private void collectNeighbors(int row, int col)
    {
        // Visits the six hex neighbours. In an odd row, which is shifted left, they are (r, c-1),
        // (r-1, c-1), (r-1, c), (r, c+1), (r+1, c) and (r+1, c-1); c-1 needs no lower bound
        // because odd rows start at column 1.
        if(cells[row][col].oddRow == 1)
        {
            // A neighbour is taken only if it is occupied, not popping and not already in
            // looseCells, which keeps the search from revisiting cells. The grid cell is marked
            // anchored and a copy is appended, and because tick enumerates looseCells while this
            // appends, the search spreads through every connected cell.
            if(cells[row][col - 1].occupied && cells[row][col - 1].popping != 1 && findLooseCell(cells[row][col - 1].id) == -1)
            {
                cells[row][col - 1].anchored = true;
                Cell cell = new Cell();
                cell.id = cells[row][col - 1].id;
                cell.color = cells[row][col - 1].color;
                cell.centerX = cells[row][col - 1].centerX;
                cell.centerY = cells[row][col - 1].centerY;
                cell.x = cells[row][col - 1].x;
                cell.y = cells[row][col - 1].y;
                cell.oddRow = cells[row][col - 1].oddRow;
                cell.row = cells[row][col - 1].row;
                cell.column = cells[row][col - 1].column;
                cell.anchored = cells[row][col - 1].anchored;
                cell.occupied = true;
                looseCells.addElement(cell);
            }
            if(row > 0)
            {
                if(cells[row - 1][col - 1].occupied && cells[row - 1][col - 1].popping != 1 && findLooseCell(cells[row - 1][col - 1].id) == -1)
                {
                    cells[row - 1][col - 1].anchored = true;
                    Cell cell1 = new Cell();
                    cell1.id = cells[row - 1][col - 1].id;
                    cell1.color = cells[row - 1][col - 1].color;
                    cell1.centerX = cells[row - 1][col - 1].centerX;
                    cell1.centerY = cells[row - 1][col - 1].centerY;
                    cell1.x = cells[row - 1][col - 1].x;
                    cell1.y = cells[row - 1][col - 1].y;
                    cell1.oddRow = cells[row - 1][col - 1].oddRow;
                    cell1.row = cells[row - 1][col - 1].row;
                    cell1.column = cells[row - 1][col - 1].column;
                    cell1.occupied = true;
                    cell1.anchored = cells[row - 1][col - 1].anchored;
                    looseCells.addElement(cell1);
                }
                if(cells[row - 1][col].occupied && cells[row - 1][col].popping != 1 && findLooseCell(cells[row - 1][col].id) == -1)
                {
                    cells[row - 1][col].anchored = true;
                    Cell cell2 = new Cell();
                    cell2.id = cells[row - 1][col].id;
                    cell2.color = cells[row - 1][col].color;
                    cell2.centerX = cells[row - 1][col].centerX;
                    cell2.centerY = cells[row - 1][col].centerY;
                    cell2.x = cells[row - 1][col].x;
                    cell2.y = cells[row - 1][col].y;
                    cell2.oddRow = cells[row - 1][col].oddRow;
                    cell2.row = cells[row - 1][col].row;
                    cell2.column = cells[row - 1][col].column;
                    cell2.occupied = true;
                    cell2.anchored = cells[row - 1][col].anchored;
                    looseCells.addElement(cell2);
                }
            }
            if(col < 7 && cells[row][col + 1].occupied && cells[row][col + 1].popping != 1 && findLooseCell(cells[row][col + 1].id) == -1)
            {
                cells[row][col + 1].anchored = true;
                Cell cell3 = new Cell();
                cell3.id = cells[row][col + 1].id;
                cell3.color = cells[row][col + 1].color;
                cell3.centerX = cells[row][col + 1].centerX;
                cell3.centerY = cells[row][col + 1].centerY;
                cell3.x = cells[row][col + 1].x;
                cell3.y = cells[row][col + 1].y;
                cell3.oddRow = cells[row][col + 1].oddRow;
                cell3.row = cells[row][col + 1].row;
                cell3.column = cells[row][col + 1].column;
                cell3.occupied = true;
                cell3.anchored = cells[row][col + 1].anchored;
                looseCells.addElement(cell3);
            }
            if(cells[row + 1][col].occupied && cells[row + 1][col].popping != 1 && findLooseCell(cells[row + 1][col].id) == -1)
            {
                cells[row + 1][col].anchored = true;
                Cell cell4 = new Cell();
                cell4.id = cells[row + 1][col].id;
                cell4.color = cells[row + 1][col].color;
                cell4.centerX = cells[row + 1][col].centerX;
                cell4.centerY = cells[row + 1][col].centerY;
                cell4.x = cells[row + 1][col].x;
                cell4.y = cells[row + 1][col].y;
                cell4.oddRow = cells[row + 1][col].oddRow;
                cell4.row = cells[row + 1][col].row;
                cell4.column = cells[row + 1][col].column;
                cell4.occupied = true;
                cell4.anchored = cells[row + 1][col].anchored;
                looseCells.addElement(cell4);
            }
            if(cells[row + 1][col - 1].occupied && cells[row + 1][col - 1].popping != 1 && findLooseCell(cells[row + 1][col - 1].id) == -1)
            {
                cells[row + 1][col - 1].anchored = true;
                Cell cell5 = new Cell();
                cell5.id = cells[row + 1][col - 1].id;
                cell5.color = cells[row + 1][col - 1].color;
                cell5.centerX = cells[row + 1][col - 1].centerX;
                cell5.centerY = cells[row + 1][col - 1].centerY;
                cell5.x = cells[row + 1][col - 1].x;
                cell5.y = cells[row + 1][col - 1].y;
                cell5.oddRow = cells[row + 1][col - 1].oddRow;
                cell5.row = cells[row + 1][col - 1].row;
                cell5.column = cells[row + 1][col - 1].column;
                cell5.occupied = true;
                cell5.anchored = cells[row + 1][col - 1].anchored;
                looseCells.addElement(cell5);
            }
        } else
        if(cells[row][col].oddRow == 0)
        {
            if(col > 0 && cells[row][col - 1].occupied && cells[row][col - 1].popping != 1 && findLooseCell(cells[row][col - 1].id) == -1)
            {
                cells[row][col - 1].anchored = true;
                Cell cell6 = new Cell();
                cell6.id = cells[row][col - 1].id;
                cell6.color = cells[row][col - 1].color;
                cell6.centerX = cells[row][col - 1].centerX;
                cell6.centerY = cells[row][col - 1].centerY;
                cell6.x = cells[row][col - 1].x;
                cell6.y = cells[row][col - 1].y;
                cell6.oddRow = cells[row][col - 1].oddRow;
                cell6.row = cells[row][col - 1].row;
                cell6.column = cells[row][col - 1].column;
                cell6.occupied = true;
                cell6.anchored = cells[row][col - 1].anchored;
                looseCells.addElement(cell6);
            }
            if(row > 0 && cells[row - 1][col].occupied && cells[row - 1][col].popping != 1 && findLooseCell(cells[row - 1][col].id) == -1)
            {
                cells[row - 1][col].anchored = true;
                Cell cell7 = new Cell();
                cell7.id = cells[row - 1][col].id;
                cell7.color = cells[row - 1][col].color;
                cell7.centerX = cells[row - 1][col].centerX;
                cell7.centerY = cells[row - 1][col].centerY;
                cell7.x = cells[row - 1][col].x;
                cell7.y = cells[row - 1][col].y;
                cell7.oddRow = cells[row - 1][col].oddRow;
                cell7.row = cells[row - 1][col].row;
                cell7.column = cells[row - 1][col].column;
                cell7.occupied = true;
                cell7.anchored = cells[row - 1][col].anchored;
                looseCells.addElement(cell7);
            }
            if(col < 7)
            {
                if(row > 0 && cells[row - 1][col + 1].occupied && cells[row - 1][col + 1].popping != 1 && findLooseCell(cells[row - 1][col + 1].id) == -1)
                {
                    cells[row - 1][col + 1].anchored = true;
                    Cell cell8 = new Cell();
                    cell8.id = cells[row - 1][col + 1].id;
                    cell8.color = cells[row - 1][col + 1].color;
                    cell8.centerX = cells[row - 1][col + 1].centerX;
                    cell8.centerY = cells[row - 1][col + 1].centerY;
                    cell8.x = cells[row - 1][col + 1].x;
                    cell8.y = cells[row - 1][col + 1].y;
                    cell8.oddRow = cells[row - 1][col + 1].oddRow;
                    cell8.row = cells[row - 1][col + 1].row;
                    cell8.column = cells[row - 1][col + 1].column;
                    cell8.occupied = true;
                    cell8.anchored = cells[row - 1][col + 1].anchored;
                    looseCells.addElement(cell8);
                }
                if(cells[row][col + 1].occupied && cells[row][col + 1].popping != 1 && findLooseCell(cells[row][col + 1].id) == -1)
                {
                    cells[row][col + 1].anchored = true;
                    Cell cell9 = new Cell();
                    cell9.id = cells[row][col + 1].id;
                    cell9.color = cells[row][col + 1].color;
                    cell9.centerX = cells[row][col + 1].centerX;
                    cell9.centerY = cells[row][col + 1].centerY;
                    cell9.x = cells[row][col + 1].x;
                    cell9.y = cells[row][col + 1].y;
                    cell9.oddRow = cells[row][col + 1].oddRow;
                    cell9.row = cells[row][col + 1].row;
                    cell9.column = cells[row][col + 1].column;
                    cell9.occupied = true;
                    cell9.anchored = cells[row][col + 1].anchored;
                    looseCells.addElement(cell9);
                }
                if(cells[row + 1][col + 1].occupied && cells[row + 1][col + 1].popping != 1 && findLooseCell(cells[row + 1][col + 1].id) == -1)
                {
                    cells[row + 1][col + 1].anchored = true;
                    Cell cell10 = new Cell();
                    cell10.id = cells[row + 1][col + 1].id;
                    cell10.color = cells[row + 1][col + 1].color;
                    cell10.centerX = cells[row + 1][col + 1].centerX;
                    cell10.centerY = cells[row + 1][col + 1].centerY;
                    cell10.x = cells[row + 1][col + 1].x;
                    cell10.y = cells[row + 1][col + 1].y;
                    cell10.oddRow = cells[row + 1][col + 1].oddRow;
                    cell10.row = cells[row + 1][col + 1].row;
                    cell10.column = cells[row + 1][col + 1].column;
                    cell10.occupied = true;
                    cell10.anchored = true;
                    looseCells.addElement(cell10);
                }
            }
            if(cells[row + 1][col].occupied && cells[row + 1][col].popping != 1 && findLooseCell(cells[row + 1][col].id) == -1)
            {
                cells[row + 1][col].anchored = true;
                Cell cell11 = new Cell();
                cell11.id = cells[row + 1][col].id;
                cell11.color = cells[row + 1][col].color;
                cell11.centerX = cells[row + 1][col].centerX;
                cell11.centerY = cells[row + 1][col].centerY;
                cell11.x = cells[row + 1][col].x;
                cell11.y = cells[row + 1][col].y;
                cell11.oddRow = cells[row + 1][col].oddRow;
                cell11.row = cells[row + 1][col].row;
                cell11.column = cells[row + 1][col].column;
                cell11.occupied = true;
                cell11.anchored = cells[row + 1][col].anchored;
                looseCells.addElement(cell11);
            }
        }
    }

    private void drawGame(Canvas canvas)
    {
        // Nothing is drawn until a level has been started from level select, which sets inGame.
        if(inGame)
        {
            drawSprite(canvas, uiBitmaps[0], 0, 0);
            // The wall and ceiling lines are rebuilt from the ball sprite sizes on every frame, so
            // the physics follows the current sprite set.
            leftWall = ballSizes[13][0];
            rightWall = screenWidth - ballSizes[13][0];
            topLine = ballSizes[12][1];
            bottomLine = ballSizes[12][1] + ballSizes[0][1] * 12;
            ceilingY = ballSizes[12][1];
            drawSprite(canvas, ballBitmaps[12], 0, 0);
            // Score is right-aligned at x 110 and the level number at x 222, both vertically
            // centred in the top bar.
            int numberY = (ballSizes[12][1] - ballSizes[10][1]) / 2;
            drawNumber(canvas, ballBitmaps[10], score, 110, numberY, ballSizes[10][0] / 10, ballSizes[10][1], 0);
            drawNumber(canvas, ballBitmaps[10], currentLevel, 222, numberY, ballSizes[10][0] / 10, ballSizes[10][1], 0);
            // The side strips are drawn once per virtual unit of height, stacking the wall sprite
            // down both edges.
            for(int y = ballSizes[12][1]; y < screenHeight; y++)
                drawSprite(canvas, ballBitmaps[13], 0, y);
            int rightX = screenWidth - ballSizes[13][0];
            for(int y = ballSizes[12][1]; y < screenHeight; y++)
                drawSprite(canvas, ballBitmaps[13], rightX, y);

            int bottomY = screenHeight - ballSizes[11][1];
            drawSprite(canvas, ballBitmaps[11], 0, bottomY);
            Bitmap launcher = ballBitmaps[8];
            int launcherLeft = launcherX - ballSizes[8][0] / 2;
            int launcherTop = launcherY - ballSizes[8][1] / 2;

            // Rotates by -aimAngle degrees. Positive angles turn clockwise on screen, so the
            // sprite turns counter-clockwise as aimAngle grows.
            Matrix matrix = new Matrix();
            matrix.postRotate(-aimAngle);
            Bitmap rotated = Bitmap.createBitmap(launcher, 0, 0, launcher.getWidth(), launcher.getHeight(), matrix, true);
            // Rotating enlarges the bitmap to its bounding box; a 40-pixel square turned 45
            // degrees becomes about 57 pixels wide. The image is shifted back by half the growth
            // so it stays centred on the unrotated sprite. These sizes are already in pixels,
            // unlike launcherLeft and launcherTop.
            int bw = rotated.getWidth();
            int bh = rotated.getHeight();

            canvas.drawBitmap(rotated, Math.round(launcherLeft * scale) + offsetX + launcher.getWidth() / 2 - bw / 2, Math.round(launcherTop * scale) + launcher.getHeight() / 2 - bh / 2, paint);
            drawBubbles(canvas);
            int pauseX = screenWidth - uiSizes[3][0] - 3;
            int pauseY = screenHeight - uiSizes[3][1] - 3;
            drawSprite(canvas, uiBitmaps[3], pauseX, pauseY);

            drawQueue(canvas);
            // The shot is drawn from its centre minus its 12-unit radius.
            if(shooting)
                drawSprite(canvas, ballBitmaps[shot.color], shot.centerX - 12, shot.centerY - 12);
        }
    }

    /**
     * Buzzes only while options[2] is 0.
     */
    private void vibrate(int duration) {
        if(options[2] == 0) {
            ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(duration);
        }
    }

    /**
     * When the tap falls in the back button at the bottom-left corner, returns to the screen
     * stored in nextScreen and clears it.
     */
    private void hitBackButton(int x, int y) {
        int backY = screenHeight - uiSizes[1][1] - 5;
        if(x > 5 && y > backY && x < uiSizes[1][0] + 5 && y < backY + uiSizes[1][1]) {
            setScreen(nextScreen);
            nextScreen = -1;
            playSound(0);
        }
    }

    /**
     * Uses each occupied cell's color as the sprite index, so popping and falling cells show the
     * sprite 14 places further on.
     */
    private void drawBubbles(Canvas canvas)
    {
        for(int row = 0; row < 12; row++)
        {
            for(int col = row % 2; col < 8; col++)
                if(cells[row][col].occupied)
                    drawSprite(canvas, ballBitmaps[cells[row][col].color], cells[row][col].x, cells[row][col].y);
        }

        // Hands the pop over to tick only after a frame with the popping sprites has been drawn.
        if(popState == 1)
        {
            popPending = 1;
        }
    }

    /**
     * Linear search by id that returns the id itself when present. Ids start at 1, so -1 cannot be
     * mistaken for a real one.
     */
    private int findLooseCell(int id)
    {
        if(looseCells.size() != 0)
        {
            Enumeration enumeration = looseCells.elements();
            Cell cell;
            do
            {
                if(!enumeration.hasMoreElements())
                    return -1;
                cell = (Cell)enumeration.nextElement();
            } while(cell.id != id);
            return cell.id;
        }
        return -1;
    }

    /**
     * Starts player 6 only while options[0] is 0.
     */
    private void playMusic()
    {
        if(options[0] == 0)
            sounds[6].play(getContext(), 6, 1);
    }

    private void drawQueue(Canvas canvas)
    {
        Enumeration enumeration = bubbleQueue.elements();
        while(enumeration.hasMoreElements())
        {
            Bubble bubble = (Bubble)enumeration.nextElement();
            drawSprite(canvas, ballBitmaps[bubble.color], bubble.x, bubble.y);
        }
    }

    /**
     * Player 6 may be null if sound loading stopped early, hence the check.
     */
    private void stopMusic()
    {
        if(sounds[6] != null)
            sounds[6].stop();
    }

    /**
     * Resets all 96 cells, lays out the hex geometry and copies the level grid in. An out-of-range
     * level returns early and leaves the board as it was.
     */
    private void loadLevel(int level)
    {
        if(level < 0 || level >= levelData.getFrameCount())
            return;
        int id = 0;
        // Ids run row by row from 1: row 2, column 3 gets 2 * 8 + 3 + 1 = 20.
        for(int row = 0; row < 12; row++)
        {
            for(int col = 0; col < 8; col++)
            {
                id++;
                cells[row][col].id = id;
                cells[row][col].oddRow = 0;
                cells[row][col].x = 0;
                cells[row][col].y = 0;
                cells[row][col].centerX = 0;
                cells[row][col].centerY = 0;
                cells[row][col].occupied = false;
                cells[row][col].row = row;
                cells[row][col].column = col;
                cells[row][col].anchored = false;
                cells[row][col].popping = 0;
                cells[row][col].color = -1;
                cells[row][col].fadeFrames = 0;
            }
        }

        // odd rows are shifted half a ball to the left
        for(int row = 0; row < 12; row++)
        {
            for(int col = row % 2; col < 8; col++)
            {
                // Row 0 column 0 sits at (22, 26) and row 1 column 1 at (34, 48). Rows are 22
                // units apart, less than the 24-unit ball size, so neighbouring rows nest into
                // each other.
                cells[row][col].x = col * 24 + 22 - row % 2 * 12;
                cells[row][col].y = row * 22 + 26;
                cells[row][col].centerX = cells[row][col].x + 12;
                cells[row][col].centerY = cells[row][col].y + 12;
            }
        }

        currentMap = levelData.selectFrame(level);
        for(int row = 0; row < 12; row++)
        {
            for(int col = row % 2; col < 8; col++)
            {
                // A color of -1 is empty; any other value marks the cell occupied and anchored and
                // registers the color for new balls.
                cells[row][col].color = currentMap[row][col];
                if(row % 2 != 0)
                    cells[row][col].oddRow = 1;
                if(currentMap[row][col] != -1)
                {
                    cells[row][col].occupied = true;
                    cells[row][col].anchored = true;
                }
                if(cells[row][col].color != -1)
                    addPendingColor(cells[row][col].color);
            }
        }
    }

    /**
     * Reflects the shot horizontally by flipping bounceDirection and restarting the segment from
     * the current point with distance 0, so the same formula in tick continues along the mirrored
     * path. The 3 extra units trigger the bounce just before the ball reaches the wall.
     */
    private void bounceShot()
    {
        int x = shot.centerX;
        int y = shot.centerY;
        int radius = shot.radius;
        // Example: a shot fired at 60 degrees has bounceDirection -1 and moves right toward
        // shotWall 2. At the right wall the direction flips to 1 and shotWall becomes 1, so the
        // ball heads left until the left wall flips it back.
        if(x < leftWall + radius + 3 && shotWall == 1)
        {
            if(bounceDirection == 1)
                bounceDirection = -1;
            else
            if(bounceDirection == -1)
                bounceDirection = 1;
            launchX = x;
            launchY = y;
            travelDistance = 0;
            shotWall = 2;
        } else
        if(x >= rightWall - radius - 3 && shotWall == 2)
        {
            if(bounceDirection == 1)
                bounceDirection = -1;
            else
            if(bounceDirection == -1)
                bounceDirection = 1;
            launchX = x;
            launchY = y;
            travelDistance = 0;
            shotWall = 1;
        }
    }

    /**
     * Appends a holder for the color only if no entry already carries it. This keeps one entry per
     * color, so pickRandomColor picks each color with equal chance.
     */
    private void addPendingColor(int color) {
        int size = pendingColors.size();
        boolean found = false;
        if(size != 0)
        {
            for(int i = 0; i < size; i++)
            {
                if(((Bubble)pendingColors.elementAt(i)).color == color)
                {
                    found = true;
                    break;
                }
            }
        }
        if(!found)
        {
            Bubble bubble = new Bubble();
            bubble.type = color;
            bubble.color = color;
            bubble.x = 0;
            bubble.y = 0;
            bubble.launched = false;
            bubble.velocityX = 0;
            bubble.velocityY = 0;
            bubble.speed = 0;
            bubble.radius = 0;
            pendingColors.addElement(bubble);
        }
    }

    /**
     * Once the shot's centre is within radius + 3 of the ceiling, it is placed in the top-row cell
     * whose horizontal span contains its centre x. Spans run from each cell's left edge to the
     * next cell's left edge, and the last one is 24 wide; x 80 falls in column 2, which spans 70
     * to 94. The placed cell seeds matchedCells for the flood fill.
     */
    private void snapToCeiling()
    {
        int x = shot.centerX;
        if(shot.centerY <= shot.radius + ceilingY + 3)
        {
            for(int col = 0; col < 8; col++)
            {
                int right = col >= 7 ? cells[0][7].x + 24 : cells[0][col + 1].x;
                if(cells[0][col].x <= x && right > x)
                {
                    cells[0][col].color = shot.color;
                    cells[0][col].occupied = true;
                    Cell cell = new Cell();
                    cell.id = cells[0][col].id;
                    cell.color = cells[0][col].color;
                    cell.centerX = cells[0][col].centerX;
                    cell.centerY = cells[0][col].centerY;
                    cell.x = cells[0][col].x;
                    cell.y = cells[0][col].y;
                    cell.oddRow = cells[0][col].oddRow;
                    cell.row = cells[0][col].row;
                    cell.column = cells[0][col].column;
                    cell.occupied = true;
                    matchedCells.addElement(cell);
                    touchingBall = true;
                }
            }

            // The shot stops here whether or not a cell was filled.
            shooting = false;
        }
    }

    /**
     * Checks the shot against the occupied cells; the first one whose centre is within 22 units, a
     * little under the 24-unit ball size, counts as hit. Clearing shooting is what stops both
     * loops, since the break only leaves the inner one.
     */
    private void attachShot()
    {
        int attachedRow = 0;
        for(int row = 0; row < 12 && shooting; row++)
        {
            for(int col = row % 2; col < 8 && shooting; col++)
            {
                if(cells[row][col].occupied)
                {
                    int dx = cells[row][col].centerX - shot.centerX;
                    int dy = cells[row][col].centerY - shot.centerY;
                    if((int)Math.sqrt(dx * dx + dy * dy) <= 22)
                    {
                        // A hit on a ball in row 10 or 11 ends the shot without placing it.
                        if(row < 10)
                        {
                            shotHit = true;
                            playSound(4);
                            int shotX = shot.centerX;
                            int cellX = cells[row][col].centerX;
                            // 22 / sqrt(2) truncates to 15. The shot's x relative to the hit
                            // cell's centre then picks one of four zones: left of centre - 15,
                            // between that and the centre, from the centre to centre + 15, and
                            // right of centre + 15. A hit cell in row 2, column 3 has centre 106,
                            // which gives limits 91 and 121.
                            int leftLimit = cells[row][col].centerX - (int)(22.0 / Math.sqrt(2.0));
                            int rightLimit = cells[row][col].centerX + (int)(22.0 / Math.sqrt(2.0));
                            // Far left: takes the free cell to the left in the same row, otherwise
                            // falls back to the lower-left cell.
                            if(shotX <= leftLimit)
                            {
                                if(col > row % 2 && !cells[row][col - 1].occupied)
                                {
                                    cells[row][col - 1].color = shot.color;
                                    cells[row][col - 1].occupied = true;
                                    Cell cell = new Cell();
                                    cell.id = cells[row][col - 1].id;
                                    cell.color = cells[row][col - 1].color;
                                    cell.centerX = cells[row][col - 1].centerX;
                                    cell.centerY = cells[row][col - 1].centerY;
                                    cell.x = cells[row][col - 1].x;
                                    cell.y = cells[row][col - 1].y;
                                    cell.oddRow = cells[row][col - 1].oddRow;
                                    cell.row = cells[row][col - 1].row;
                                    // col moves to the target column so the copy's column matches
                                    // the cell that was filled.
                                    col--;
                                    cell.column = cells[row][col].column;
                                    cell.occupied = true;
                                    matchedCells.addElement(cell);
                                    attachedRow = row;
                                } else
                                if(col == row % 2 || cells[row][col - 1].occupied)
                                {
                                    // (row + 1) % 2 == 0 means the hit row is odd. The even row
                                    // below sits half a ball to the right, so lower-left is col -
                                    // 1 and lower-right is col. Below an even row, the odd row is
                                    // shifted left, so lower-left is col and lower-right is col +
                                    // 1.
                                    if((row + 1) % 2 == 0)
                                    {
                                        cells[row + 1][col - 1].color = shot.color;
                                        cells[row + 1][col - 1].occupied = true;
                                        Cell cell1 = new Cell();
                                        cell1.id = cells[row + 1][col - 1].id;
                                        cell1.color = cells[row + 1][col - 1].color;
                                        cell1.centerX = cells[row + 1][col - 1].centerX;
                                        cell1.centerY = cells[row + 1][col - 1].centerY;
                                        cell1.x = cells[row + 1][col - 1].x;
                                        cell1.y = cells[row + 1][col - 1].y;
                                        cell1.oddRow = cells[row + 1][col - 1].oddRow;
                                        cell1.row = cells[row + 1][col - 1].row;
                                        col--;
                                        cell1.column = cells[row + 1][col].column;
                                        cell1.occupied = true;
                                        matchedCells.addElement(cell1);
                                        attachedRow = row + 1;
                                    } else
                                    {
                                        // Below column 0 of an even row, the lower-left slot would
                                        // be column 0 of an odd row, which is unused, so column 1
                                        // is taken instead.
                                        if(col == 0)
                                            col = 1;
                                        cells[row + 1][col].color = shot.color;
                                        cells[row + 1][col].occupied = true;
                                        Cell cell2 = new Cell();
                                        cell2.id = cells[row + 1][col].id;
                                        cell2.color = cells[row + 1][col].color;
                                        cell2.centerX = cells[row + 1][col].centerX;
                                        cell2.centerY = cells[row + 1][col].centerY;
                                        cell2.x = cells[row + 1][col].x;
                                        cell2.y = cells[row + 1][col].y;
                                        cell2.oddRow = cells[row + 1][col].oddRow;
                                        cell2.row = cells[row + 1][col].row;
                                        cell2.column = cells[row + 1][col].column;
                                        cell2.occupied = true;
                                        matchedCells.addElement(cell2);
                                        attachedRow = row + 1;
                                    }
                                }
                            } else
                            if(shotX > leftLimit && shotX < cellX)
                            {
                                if((row + 1) % 2 == 0)
                                {
                                    if(!cells[row + 1][col - 1].occupied)
                                    {
                                        cells[row + 1][col - 1].color = shot.color;
                                        cells[row + 1][col - 1].occupied = true;
                                        Cell cell3 = new Cell();
                                        cell3.id = cells[row + 1][col - 1].id;
                                        cell3.color = cells[row + 1][col - 1].color;
                                        cell3.centerX = cells[row + 1][col - 1].centerX;
                                        cell3.centerY = cells[row + 1][col - 1].centerY;
                                        cell3.x = cells[row + 1][col - 1].x;
                                        cell3.y = cells[row + 1][col - 1].y;
                                        cell3.oddRow = cells[row + 1][col - 1].oddRow;
                                        cell3.row = cells[row + 1][col - 1].row;
                                        col--;
                                        cell3.column = cells[row + 1][col].column;
                                        cell3.occupied = true;
                                        matchedCells.addElement(cell3);
                                        attachedRow = row + 1;
                                    }
                                } else
                                {
                                    if(col == 0)
                                        col = 1;
                                    if(!cells[row + 1][col].occupied)
                                    {
                                        cells[row + 1][col].color = shot.color;
                                        cells[row + 1][col].occupied = true;
                                        Cell cell4 = new Cell();
                                        cell4.id = cells[row + 1][col].id;
                                        cell4.color = cells[row + 1][col].color;
                                        cell4.centerX = cells[row + 1][col].centerX;
                                        cell4.centerY = cells[row + 1][col].centerY;
                                        cell4.x = cells[row + 1][col].x;
                                        cell4.y = cells[row + 1][col].y;
                                        cell4.oddRow = cells[row + 1][col].oddRow;
                                        cell4.row = cells[row + 1][col].row;
                                        cell4.column = cells[row + 1][col].column;
                                        cell4.occupied = true;
                                        matchedCells.addElement(cell4);
                                    }
                                    attachedRow = row + 1;
                                }
                            } else
                            if(shotX >= cellX && shotX <= rightLimit)
                            {
                                if((row + 1) % 2 == 0)
                                {
                                    cells[row + 1][col].color = shot.color;
                                    cells[row + 1][col].occupied = true;
                                    Cell cell5 = new Cell();
                                    cell5.id = cells[row + 1][col].id;
                                    cell5.color = cells[row + 1][col].color;
                                    cell5.centerX = cells[row + 1][col].centerX;
                                    cell5.centerY = cells[row + 1][col].centerY;
                                    cell5.x = cells[row + 1][col].x;
                                    cell5.y = cells[row + 1][col].y;
                                    cell5.oddRow = cells[row + 1][col].oddRow;
                                    cell5.row = cells[row + 1][col].row;
                                    cell5.column = cells[row + 1][col].column;
                                    cell5.occupied = true;
                                    matchedCells.addElement(cell5);
                                    attachedRow = row + 1;
                                } else
                                {
                                    // Column 7 of an even row has no lower-right slot in range, so
                                    // col becomes 6 and row + 1, column 7 is filled.
                                    if(col == 7)
                                        col = 6;
                                    cells[row + 1][col + 1].color = shot.color;
                                    cells[row + 1][col + 1].occupied = true;
                                    Cell cell6 = new Cell();
                                    cell6.id = cells[row + 1][col + 1].id;
                                    cell6.color = cells[row + 1][col + 1].color;
                                    cell6.centerX = cells[row + 1][col + 1].centerX;
                                    cell6.centerY = cells[row + 1][col + 1].centerY;
                                    cell6.x = cells[row + 1][col + 1].x;
                                    cell6.y = cells[row + 1][col + 1].y;
                                    cell6.oddRow = cells[row + 1][col + 1].oddRow;
                                    cell6.row = cells[row + 1][col + 1].row;
                                    col++;
                                    cell6.column = cells[row + 1][col].column;
                                    cell6.occupied = true;
                                    matchedCells.addElement(cell6);
                                    attachedRow = row + 1;
                                }
                            } else
                            if(shotX > rightLimit)
                            {
                                if(col < 7 && !cells[row][col + 1].occupied)
                                {
                                    cells[row][col + 1].color = shot.color;
                                    cells[row][col + 1].occupied = true;
                                    Cell cell7 = new Cell();
                                    cell7.id = cells[row][col + 1].id;
                                    cell7.color = cells[row][col + 1].color;
                                    cell7.centerX = cells[row][col + 1].centerX;
                                    cell7.centerY = cells[row][col + 1].centerY;
                                    cell7.x = cells[row][col + 1].x;
                                    cell7.y = cells[row][col + 1].y;
                                    cell7.oddRow = cells[row][col + 1].oddRow;
                                    cell7.row = cells[row][col + 1].row;
                                    col++;
                                    cell7.column = cells[row][col].column;
                                    cell7.occupied = true;
                                    matchedCells.addElement(cell7);
                                    attachedRow = row;
                                } else
                                if(col == 7 || cells[row][col + 1].occupied)
                                {
                                    if((row + 1) % 2 == 0)
                                    {
                                        cells[row + 1][col].color = shot.color;
                                        cells[row + 1][col].occupied = true;
                                        Cell cell8 = new Cell();
                                        cell8.id = cells[row + 1][col].id;
                                        cell8.color = cells[row + 1][col].color;
                                        cell8.centerX = cells[row + 1][col].centerX;
                                        cell8.centerY = cells[row + 1][col].centerY;
                                        cell8.x = cells[row + 1][col].x;
                                        cell8.y = cells[row + 1][col].y;
                                        cell8.oddRow = cells[row + 1][col].oddRow;
                                        cell8.row = cells[row + 1][col].row;
                                        cell8.column = cells[row + 1][col].column;
                                        cell8.occupied = true;
                                        matchedCells.addElement(cell8);
                                        attachedRow = row + 1;
                                    } else
                                    {
                                        if(col == 7)
                                            col = 6;
                                        cells[row + 1][col + 1].color = shot.color;
                                        cells[row + 1][col + 1].occupied = true;
                                        Cell cell9 = new Cell();
                                        cell9.id = cells[row + 1][col + 1].id;
                                        cell9.color = cells[row + 1][col + 1].color;
                                        cell9.centerX = cells[row + 1][col + 1].centerX;
                                        cell9.centerY = cells[row + 1][col + 1].centerY;
                                        cell9.x = cells[row + 1][col + 1].x;
                                        cell9.y = cells[row + 1][col + 1].y;
                                        cell9.oddRow = cells[row + 1][col + 1].oddRow;
                                        cell9.row = cells[row + 1][col + 1].row;
                                        col++;
                                        cell9.column = cells[row + 1][col].column;
                                        cell9.occupied = true;
                                        matchedCells.addElement(cell9);
                                        attachedRow = row + 1;
                                    }
                                }
                            }
                            // Landing in row rowLimit sets levelLost, and tick then ends the round
                            // with outcome 1. A pop in the same tick clears the flag again.
                            if(attachedRow == rowLimit)
                                levelLost = true;
                        }
                        shot = null;
                        shooting = false;
                        break;
                    }
                }
            }
        }
    }

    private int pickRandomColor()
    {
        // Uniform pick among the distinct colors in pendingColors; an empty list gives color 0.
        int size = pendingColors.size();
        int color;
        if(size == 0)
        {
            color = 0;
        } else
        {
            int index = random.nextInt(size);
            color = ((Bubble)pendingColors.elementAt(index)).color;
        }
        return color;
    }

    /**
     * A score is submitted only when it beats the stored best. tick raises maxScore when a round
     * ends, so the check compares against the best saved last time, not against maxScore.
     */
    final void saveProgress()
    {
        SharedPreferences sharedpreferences = getContext().getSharedPreferences("com.norralix.bubbleshooter", Context.MODE_PRIVATE);
        if(score > sharedpreferences.getInt("maxScore", 0))
            activity.submitScore(score);
        // Options and records are written under the same keys the constructor reads; apply commits
        // them asynchronously.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        if(editor != null)
        {
            editor.putInt("option0", options[0]);
            editor.putInt("option1", options[1]);
            editor.putInt("option2", options[2]);
            editor.putInt("maxLevel", maxLevel);
            editor.putInt("maxScore", maxScore);
            editor.apply();
        }
    }

    /**
     * Paints the current screen in virtual units. The positions here must match the hit boxes in
     * onTouchEvent, which repeat the same formulas.
     */
    protected final void drawScreen(Canvas canvas)
    {
        switch(screen) {

        case 1:
            drawSprite(canvas, uiBitmaps[0], 0, 0);
            drawSprite(canvas, titleBitmaps[0], 0, 0);
            break;

        case 3:
        {
            drawSprite(canvas, uiBitmaps[0], 0, 0);
            int buttonX = (screenWidth - uiSizes[6][0]) / 2;
            // The four menu buttons are centred at 2/7 to 5/7 of the height. With screenHeight
            // 320, 320 / 7 = 45 puts their centres at 90, 135, 180 and 225.
            int y1 = (screenHeight / 7) * 2 - uiSizes[6][1] / 2;
            int y2 = (screenHeight / 7) * 3 - uiSizes[6][1] / 2;
            int y3 = (screenHeight / 7) * 4 - uiSizes[6][1] / 2;
            int y4 = (screenHeight / 7) * 5 - uiSizes[6][1] / 2;
            drawSprite(canvas, uiBitmaps[6], buttonX, y1);
            // Each label is centred inside its button.
            drawSprite(canvas, uiBitmaps[7], (screenWidth - uiSizes[7][0]) / 2, y1 + (uiSizes[6][1] - uiSizes[7][1]) / 2);
            drawSprite(canvas, uiBitmaps[6], buttonX, y2);
            drawSprite(canvas, uiBitmaps[8], (screenWidth - uiSizes[8][0]) / 2, y2 + (uiSizes[6][1] - uiSizes[8][1]) / 2);
            drawSprite(canvas, uiBitmaps[6], buttonX, y3);
            drawSprite(canvas, uiBitmaps[9], (screenWidth - uiSizes[9][0]) / 2, y3 + (uiSizes[6][1] - uiSizes[9][1]) / 2);
            drawSprite(canvas, uiBitmaps[6], buttonX, y4);
            drawSprite(canvas, uiBitmaps[10], (screenWidth - uiSizes[10][0]) / 2, (uiSizes[6][1] - uiSizes[10][1]) / 2 + y4);
            // The bottom corners take bitmap 2 on the left and bitmap 11 on the right, 5 units
            // from the edges.
            int bottomY = screenHeight - uiSizes[2][1] - 5;
            drawSprite(canvas, uiBitmaps[2], 5, bottomY);
            drawSprite(canvas, uiBitmaps[11], screenWidth - uiSizes[11][0] - 5, bottomY);
            break;
        }

        case 4:
            drawGame(canvas);
            break;

        case 8:
        {
            drawSprite(canvas, uiBitmaps[0], 0, 0);
            int panelX = (screenWidth - uiSizes[4][0]) / 2;
            int panelY = (screenHeight - uiSizes[4][1]) / 2;
            drawSprite(canvas, uiBitmaps[4], panelX, panelY);
            drawSprite(canvas, uiBitmaps[10], (screenWidth - uiSizes[10][0]) / 2, (uiSizes[6][1] - uiSizes[10][1]) / 2 + panelY);
            int textX = (screenWidth - helpSizes[0][0]) / 2;
            int textY = panelY + (uiSizes[4][1] - helpSizes[0][1]) / 2 + 10;
            drawSprite(canvas, helpBitmaps[0], textX, textY);
            int backY = screenHeight - uiSizes[1][1] - 5;
            drawSprite(canvas, uiBitmaps[1], 5, backY);
            break;
        }

        case 9:
        {
            drawSprite(canvas, uiBitmaps[0], 0, 0);
            int panelX = (screenWidth - uiSizes[4][0]) / 2;
            int panelY = (screenHeight - uiSizes[4][1]) / 2;
            drawSprite(canvas, uiBitmaps[4], panelX, panelY);
            drawSprite(canvas, uiBitmaps[8], (screenWidth - uiSizes[8][0]) / 2, (uiSizes[6][1] - uiSizes[8][1]) / 2 + panelY);
            // The three option rows sit at a quarter, a half and three quarters of the panel
            // height below its title band. Each toggle is drawn 8 units above its label, with
            // bitmap 4 for enabled (0) and bitmap 3 for disabled (1).
            int top = uiSizes[6][1] / 2 + panelY;
            int labelX = (screenWidth - uiSizes[4][0]) / 2 + 35;
            int musicY = (uiSizes[4][1] - uiSizes[6][1] / 2) / 4 + top - optionSizes[0][1] / 2;
            int soundY = (uiSizes[4][1] - uiSizes[6][1] / 2) / 2 + top - optionSizes[1][1] / 2;
            int vibrateY = top + (uiSizes[4][1] - uiSizes[6][1] / 2) / 4 * 3 - optionSizes[2][1] / 2;
            int toggleX = (screenWidth - uiSizes[4][0]) / 2 + uiSizes[4][0] - optionSizes[4][0] - 35;
            drawSprite(canvas, optionBitmaps[0], labelX, musicY);
            drawSprite(canvas, optionBitmaps[1], labelX, soundY);
            drawSprite(canvas, optionBitmaps[2], labelX, vibrateY);
            if(options[0] == 0)
                drawSprite(canvas, optionBitmaps[4], toggleX, musicY - 8);
            else
            if(options[0] == 1)
                drawSprite(canvas, optionBitmaps[3], toggleX, musicY - 8);
            if(options[1] == 0)
                drawSprite(canvas, optionBitmaps[4], toggleX, soundY - 8);
            else
            if(options[1] == 1)
                drawSprite(canvas, optionBitmaps[3], toggleX, soundY - 8);
            if(options[2] == 0)
                drawSprite(canvas, optionBitmaps[4], toggleX, vibrateY - 8);
            else
            if(options[2] == 1)
                drawSprite(canvas, optionBitmaps[3], toggleX, vibrateY - 8);
            int backY = screenHeight - uiSizes[1][1] - 5;
            drawSprite(canvas, uiBitmaps[1], 5, backY);
            break;
        }

        case 10:
        {
            drawSprite(canvas, uiBitmaps[0], 0, 0);
            int panelX = (screenWidth - uiSizes[4][0]) / 2;
            int panelY = (screenHeight - uiSizes[4][1]) / 2;
            drawSprite(canvas, uiBitmaps[4], panelX, panelY);
            drawSprite(canvas, aboutBitmaps[0], (screenWidth - aboutSizes[0][0]) / 2, (uiSizes[6][1] - aboutSizes[0][1]) / 2 + panelY);
            int textX = (screenWidth - aboutSizes[1][0]) / 2;
            int textY = panelY + (uiSizes[4][1] - aboutSizes[1][1]) / 2 + 10;
            drawSprite(canvas, aboutBitmaps[1], textX, textY);
            int backY = screenHeight - uiSizes[1][1] - 5;
            drawSprite(canvas, uiBitmaps[1], 5, backY);
            break;
        }

        case 11:
        {
            // Clears the flag set when the pause button was tapped.
            if(pauseEntered)
                pauseEntered = false;
            int panelX = (screenWidth - uiSizes[4][0]) / 2;
            int panelY = (screenHeight - uiSizes[4][1]) / 2;
            drawSprite(canvas, uiBitmaps[4], panelX, panelY);
            drawSprite(canvas, pauseBitmaps[0], (screenWidth - pauseSizes[0][0]) / 2, (uiSizes[6][1] - pauseSizes[0][1]) / 2 + panelY);
            int buttonX = (screenWidth - uiSizes[6][0]) / 2;
            // Three buttons 50 units apart, starting 80 below the panel top; onTouchEvent tests
            // the same offsets.
            int buttonY = panelY + 80;
            drawSprite(canvas, uiBitmaps[6], buttonX, buttonY);
            drawSprite(canvas, pauseBitmaps[1], (screenWidth - pauseSizes[1][0]) / 2, (uiSizes[6][1] - pauseSizes[1][1]) / 2 + buttonY);
            drawSprite(canvas, uiBitmaps[6], buttonX, buttonY + 50);
            drawSprite(canvas, uiBitmaps[8], (screenWidth - uiSizes[8][0]) / 2, buttonY + 50 + (uiSizes[6][1] - uiSizes[8][1]) / 2);
            drawSprite(canvas, uiBitmaps[6], buttonX, buttonY + 100);
            drawSprite(canvas, pauseBitmaps[2], (screenWidth - pauseSizes[2][0]) / 2, buttonY + 100 + (uiSizes[6][1] - pauseSizes[2][1]) / 2);
            break;
        }

        case 12:
            if(ready)
            {
                drawSprite(canvas, uiBitmaps[0], 0, 0);
                int panelX = (screenWidth - uiSizes[4][0]) / 2;
                int panelY = (screenHeight - uiSizes[4][1]) / 2;
                drawSprite(canvas, uiBitmaps[4], panelX, panelY);
                drawSprite(canvas, quitBitmaps[0], (screenWidth - quitSizes[0][0]) / 2, (uiSizes[6][1] - quitSizes[0][1]) / 2 + panelY);
                int questionX = (screenWidth - quitSizes[3][0]) / 2;
                int questionY = panelY + 80;
                drawSprite(canvas, quitBitmaps[3], questionX, questionY);
                int buttonX = (screenWidth - uiSizes[6][0]) / 2;
                // Yes sits 22 units below the question, and No sits one button height plus 22
                // below Yes.
                int yesY = questionY + quitSizes[3][1] + 22;
                int noY = uiSizes[6][1] + yesY + 22;
                int yesTextX = (screenWidth - quitSizes[1][0]) / 2;
                int yesTextY = (uiSizes[6][1] - quitSizes[1][1]) / 2 + yesY;
                int noTextX = (screenWidth - quitSizes[2][0]) / 2;
                int noTextY = (uiSizes[6][1] - quitSizes[2][1]) / 2 + noY;
                drawSprite(canvas, uiBitmaps[6], buttonX, yesY);
                drawSprite(canvas, quitBitmaps[1], yesTextX, yesTextY);
                drawSprite(canvas, uiBitmaps[6], buttonX, noY);
                drawSprite(canvas, quitBitmaps[2], noTextX, noTextY);
            }
            break;

        case 13:
            if(ready)
            {
                // The result panel is drawn over the game board. The label is bitmap 4 after the
                // third lost round, bitmap 0 for other losses and bitmap 1 for a cleared board.
                drawGame(canvas);
                int panelX = (screenWidth - resultSizes[2][0]) / 2;
                int panelY = (screenHeight - resultSizes[2][1]) / 2;
                if(outcome == 1)
                {
                    if(lossCount == 3)
                    {
                        int labelX = (screenWidth - resultSizes[4][0]) / 2;
                        int labelY = panelY - resultSizes[4][1] / 2;
                        drawSprite(canvas, resultBitmaps[2], panelX, panelY);
                        drawSprite(canvas, resultBitmaps[4], labelX, labelY);
                    } else
                    {
                        int labelX = (screenWidth - resultSizes[0][0]) / 2;
                        int labelY = panelY - resultSizes[0][1] / 2;
                        drawSprite(canvas, resultBitmaps[2], panelX, panelY);
                        drawSprite(canvas, resultBitmaps[0], labelX, labelY);
                    }
                } else
                if(outcome == 2)
                {
                    int labelX = (screenWidth - resultSizes[1][0]) / 2;
                    int labelY = panelY - resultSizes[1][1] / 2;
                    drawSprite(canvas, resultBitmaps[2], panelX, panelY);
                    drawSprite(canvas, resultBitmaps[1], labelX, labelY);
                }
                // The score is centred a quarter of the panel width right of the screen centre, so
                // it rises as displayScore counts up.
                drawNumber(canvas, resultBitmaps[3], displayScore, resultSizes[2][0] / 4 + screenWidth / 2, panelY + 46, resultSizes[3][0] / 10, resultSizes[3][1], 1);
            }
            break;

        case 14:
        {
            drawSprite(canvas, uiBitmaps[0], 0, 0);
            // Five rows of 3 icons make 15 levels per page, numbered from page * 15 + 1, so page 1
            // shows levels 16 to 30. Icons up to currentLevel use bitmap 1 and can be started;
            // later ones use bitmap 0.
            int level = page * 15;
            for(int row = 1; row < 6; row++)
            {
                for(int col = 1; col < 4; col++)
                {
                    int iconX = screenWidth / 4 * col - levelSelectSizes[0][0] / 2;
                    int iconY = screenHeight / 6 * row - levelSelectSizes[0][1] / 2;
                    level++;
                    // Past the last level the inner loop stops; each later row increments level
                    // and stops at once too, so nothing more is drawn.
                    if(level > levelData.getFrameCount())
                        break;
                    if(level <= currentLevel)
                    {
                        drawSprite(canvas, levelSelectBitmaps[1], iconX, iconY);
                    } else
                    {
                        drawSprite(canvas, levelSelectBitmaps[0], iconX, iconY);
                    }
                    paint.setColor(Color.rgb(255, 255, 255));
                    paint.setTextSize(16f * scale);
                    drawNumber(canvas, ballBitmaps[10], level, screenWidth / 4 * col, screenHeight / 6 * row - ballSizes[10][1] / 2, ballSizes[10][0] / 10, ballSizes[10][1], 1);
                }
            }
            int arrowY = (screenHeight - levelSelectSizes[2][1]) / 2;
            int arrowX = screenWidth - levelSelectSizes[2][0] - 5;
            if(page > 0)
                drawSprite(canvas, levelSelectBitmaps[2], 5, arrowY);
            // With 40 levels the last page is (40 - 1) / 15 = 2, so the right arrow shows on pages
            // 0 and 1.
            if(page < (levelData.getFrameCount() - 1) / 15)
                drawSprite(canvas, levelSelectBitmaps[3], arrowX, arrowY);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Drops every lazily loaded set except uiBitmaps; the next setScreen reloads whichever set it
     * finds null. The bitmaps are not recycled here.
     */
    public final void releaseBitmaps()
    {
        titleBitmaps = null;
        optionBitmaps = null;
        aboutBitmaps = null;
        quitBitmaps = null;
        pauseBitmaps = null;
        ballBitmaps = null;
        resultBitmaps = null;
        overlayBitmaps = null;
        levelSelectBitmaps = null;
        helpBitmaps = null;
    }

    /**
     * Advances one frame of logic for the current screen. In play it moves the shot, resolves
     * landing, popping and falling, and ends the round on a cleared board or on levelLost. On the
     * result screen it counts the score up and then starts the next round.
     */
    public final void tick()
    {
        ballRadius = 12;
        if(initialized == 0)
        {
            setScreen(1);
            initialized = 1;
        }

        frameCounter++;
        if(frameCounter > 10000)
            frameCounter = 0;

        switch(screen) {

        case 1:
            // The title stays for 60 ticks unless tapped away; then its only bitmap is recycled
            // and released.
            if(frameCounter > 60)
            {
                setScreen(3);
                titleBitmaps[0].recycle();
                titleBitmaps = null;
                playMusic();
            }
            break;

        case 3:
            if(screenTimer < 3)
                screenTimer++;
            break;

        case 4:
        {
            if(shooting)
            {
                // The shot moves in up to three sub-steps of 7 units per tick, stopping early
                // after a landing, and each step is far shorter than the 22-unit contact distance.
                // x is the launch point minus the distance times the cosine of the frozen angle,
                // signed by bounceDirection, and y decreases upward. At launchAngle 90 the cosine
                // is 0, so x stays at launchX while y drops 7 per sub-step.
                travelDistance += 7;
                shot.centerX = (int)(launchX - travelDistance * Math.cos(Math.toRadians(launchAngle)) * bounceDirection);
                shot.centerY = (int)(launchY - travelDistance * Math.sin(Math.toRadians(launchAngle)));
                shot.x = shot.centerX - ballRadius;
                shot.y = shot.centerY - ballRadius;
                bounceShot();
                snapToCeiling();
                attachShot();
                if(!shotHit && !touchingBall)
                {
                    travelDistance += 7;
                    shot.centerX = (int)(launchX - travelDistance * Math.cos(Math.toRadians(launchAngle)) * bounceDirection);
                    shot.centerY = (int)(launchY - travelDistance * Math.sin(Math.toRadians(launchAngle)));
                    shot.x = shot.centerX - ballRadius;
                    shot.y = shot.centerY - ballRadius;
                    bounceShot();
                    snapToCeiling();
                    attachShot();
                }
                if(!shotHit && !touchingBall)
                {
                    travelDistance += 7;
                    shot.centerX = (int)(launchX - travelDistance * Math.cos(Math.toRadians(launchAngle)) * bounceDirection);
                    shot.centerY = (int)(launchY - travelDistance * Math.sin(Math.toRadians(launchAngle)));
                    shot.x = shot.centerX - ballRadius;
                    shot.y = shot.centerY - ballRadius;
                    bounceShot();
                    snapToCeiling();
                    attachShot();
                }
            }
            // Match handling runs once, on the tick the shot lands, and both flags are cleared
            // first.
            if(shotHit || touchingBall)
            {
                shotHit = false;
                touchingBall = false;
                // flood fill of same-colored neighbours; the enumeration also visits cells added while iterating
                if(matchedCells.size() != 0)
                {
                    Enumeration enumeration = matchedCells.elements();
                    while(enumeration.hasMoreElements())
                    {
                        Cell cell = (Cell)enumeration.nextElement();
                        int row = cell.row;
                        int col = cell.column;
                        // Uses the same six neighbour offsets as collectNeighbors. A neighbour
                        // joins when it is occupied, has this cell's color and is not yet in the
                        // list (matchColorAt returns -2).
                        if(cells[row][col].oddRow == 1)
                        {
                            if(cells[row][col - 1].occupied && cells[row][col].color == cells[row][col - 1].color && matchColorAt(cells[row][col - 1].color, cells[row][col - 1].id) == -2)
                            {
                                Cell cell1 = new Cell();
                                cell1.id = cells[row][col - 1].id;
                                cell1.color = cells[row][col - 1].color;
                                cell1.centerX = cells[row][col - 1].centerX;
                                cell1.centerY = cells[row][col - 1].centerY;
                                cell1.x = cells[row][col - 1].x;
                                cell1.y = cells[row][col - 1].y;
                                cell1.oddRow = cells[row][col - 1].oddRow;
                                cell1.row = cells[row][col - 1].row;
                                cell1.column = cells[row][col - 1].column;
                                cell1.occupied = true;
                                matchedCells.addElement(cell1);
                            }
                            if(row > 0)
                            {
                                if(cells[row - 1][col - 1].occupied && cells[row][col].color == cells[row - 1][col - 1].color && matchColorAt(cells[row - 1][col - 1].color, cells[row - 1][col - 1].id) == -2)
                                {
                                    Cell cell2 = new Cell();
                                    cell2.id = cells[row - 1][col - 1].id;
                                    cell2.color = cells[row - 1][col - 1].color;
                                    cell2.centerX = cells[row - 1][col - 1].centerX;
                                    cell2.centerY = cells[row - 1][col - 1].centerY;
                                    cell2.x = cells[row - 1][col - 1].x;
                                    cell2.y = cells[row - 1][col - 1].y;
                                    cell2.oddRow = cells[row - 1][col - 1].oddRow;
                                    cell2.row = cells[row - 1][col - 1].row;
                                    cell2.column = cells[row - 1][col - 1].column;
                                    cell2.occupied = true;
                                    matchedCells.addElement(cell2);
                                }
                                if(cells[row - 1][col].occupied && cells[row][col].color == cells[row - 1][col].color && matchColorAt(cells[row - 1][col].color, cells[row - 1][col].id) == -2)
                                {
                                    Cell cell3 = new Cell();
                                    cell3.id = cells[row - 1][col].id;
                                    cell3.color = cells[row - 1][col].color;
                                    cell3.centerX = cells[row - 1][col].centerX;
                                    cell3.centerY = cells[row - 1][col].centerY;
                                    cell3.x = cells[row - 1][col].x;
                                    cell3.y = cells[row - 1][col].y;
                                    cell3.oddRow = cells[row - 1][col].oddRow;
                                    cell3.row = cells[row - 1][col].row;
                                    cell3.column = cells[row - 1][col].column;
                                    cell3.occupied = true;
                                    matchedCells.addElement(cell3);
                                }
                            }
                            if(col < 7 && cells[row][col + 1].occupied && cells[row][col].color == cells[row][col + 1].color && matchColorAt(cells[row][col + 1].color, cells[row][col + 1].id) == -2)
                            {
                                Cell cell4 = new Cell();
                                cell4.id = cells[row][col + 1].id;
                                cell4.color = cells[row][col + 1].color;
                                cell4.centerX = cells[row][col + 1].centerX;
                                cell4.centerY = cells[row][col + 1].centerY;
                                cell4.x = cells[row][col + 1].x;
                                cell4.y = cells[row][col + 1].y;
                                cell4.oddRow = cells[row][col + 1].oddRow;
                                cell4.row = cells[row][col + 1].row;
                                cell4.column = cells[row][col + 1].column;
                                cell4.occupied = true;
                                matchedCells.addElement(cell4);
                            }
                            if(cells[row + 1][col].occupied && cells[row][col].color == cells[row + 1][col].color && matchColorAt(cells[row + 1][col].color, cells[row + 1][col].id) == -2)
                            {
                                Cell cell5 = new Cell();
                                cell5.id = cells[row + 1][col].id;
                                cell5.color = cells[row + 1][col].color;
                                cell5.centerX = cells[row + 1][col].centerX;
                                cell5.centerY = cells[row + 1][col].centerY;
                                cell5.x = cells[row + 1][col].x;
                                cell5.y = cells[row + 1][col].y;
                                cell5.oddRow = cells[row + 1][col].oddRow;
                                cell5.row = cells[row + 1][col].row;
                                cell5.column = cells[row + 1][col].column;
                                cell5.occupied = true;
                                matchedCells.addElement(cell5);
                            }
                            if(cells[row + 1][col - 1].occupied && cells[row][col].color == cells[row + 1][col - 1].color && matchColorAt(cells[row + 1][col - 1].color, cells[row + 1][col - 1].id) == -2)
                            {
                                Cell cell6 = new Cell();
                                cell6.id = cells[row + 1][col - 1].id;
                                cell6.color = cells[row + 1][col - 1].color;
                                cell6.centerX = cells[row + 1][col - 1].centerX;
                                cell6.centerY = cells[row + 1][col - 1].centerY;
                                cell6.x = cells[row + 1][col - 1].x;
                                cell6.y = cells[row + 1][col - 1].y;
                                cell6.oddRow = cells[row + 1][col - 1].oddRow;
                                cell6.row = cells[row + 1][col - 1].row;
                                row++;
                                col--;
                                cell6.column = cells[row][col].column;
                                cell6.occupied = true;
                                matchedCells.addElement(cell6);
                            }
                            continue;
                        }
                        if(cells[row][col].oddRow == 0)
                        {
                            if(col > 0 && cells[row][col - 1].occupied && cells[row][col].color == cells[row][col - 1].color && matchColorAt(cells[row][col - 1].color, cells[row][col - 1].id) == -2)
                            {
                                Cell cell7 = new Cell();
                                cell7.id = cells[row][col - 1].id;
                                cell7.color = cells[row][col - 1].color;
                                cell7.centerX = cells[row][col - 1].centerX;
                                cell7.centerY = cells[row][col - 1].centerY;
                                cell7.x = cells[row][col - 1].x;
                                cell7.y = cells[row][col - 1].y;
                                cell7.oddRow = cells[row][col - 1].oddRow;
                                cell7.row = cells[row][col - 1].row;
                                cell7.column = cells[row][col - 1].column;
                                cell7.occupied = true;
                                matchedCells.addElement(cell7);
                            }
                            if(row > 0 && cells[row - 1][col].occupied && cells[row][col].color == cells[row - 1][col].color && matchColorAt(cells[row - 1][col].color, cells[row - 1][col].id) == -2)
                            {
                                Cell cell8 = new Cell();
                                cell8.id = cells[row - 1][col].id;
                                cell8.color = cells[row - 1][col].color;
                                cell8.centerX = cells[row - 1][col].centerX;
                                cell8.centerY = cells[row - 1][col].centerY;
                                cell8.x = cells[row - 1][col].x;
                                cell8.y = cells[row - 1][col].y;
                                cell8.oddRow = cells[row - 1][col].oddRow;
                                cell8.row = cells[row - 1][col].row;
                                cell8.column = cells[row - 1][col].column;
                                cell8.occupied = true;
                                matchedCells.addElement(cell8);
                            }
                            if(col < 7)
                            {
                                if(row > 0 && cells[row - 1][col + 1].occupied && cells[row][col].color == cells[row - 1][col + 1].color && matchColorAt(cells[row - 1][col + 1].color, cells[row - 1][col + 1].id) == -2)
                                {
                                    Cell cell9 = new Cell();
                                    cell9.id = cells[row - 1][col + 1].id;
                                    cell9.color = cells[row - 1][col + 1].color;
                                    cell9.centerX = cells[row - 1][col + 1].centerX;
                                    cell9.centerY = cells[row - 1][col + 1].centerY;
                                    cell9.x = cells[row - 1][col + 1].x;
                                    cell9.y = cells[row - 1][col + 1].y;
                                    cell9.oddRow = cells[row - 1][col + 1].oddRow;
                                    cell9.row = cells[row - 1][col + 1].row;
                                    cell9.column = cells[row - 1][col + 1].column;
                                    cell9.occupied = true;
                                    matchedCells.addElement(cell9);
                                }
                                if(cells[row][col + 1].occupied && cells[row][col].color == cells[row][col + 1].color && matchColorAt(cells[row][col + 1].color, cells[row][col + 1].id) == -2)
                                {
                                    Cell cell10 = new Cell();
                                    cell10.id = cells[row][col + 1].id;
                                    cell10.color = cells[row][col + 1].color;
                                    cell10.centerX = cells[row][col + 1].centerX;
                                    cell10.centerY = cells[row][col + 1].centerY;
                                    cell10.x = cells[row][col + 1].x;
                                    cell10.y = cells[row][col + 1].y;
                                    cell10.oddRow = cells[row][col + 1].oddRow;
                                    cell10.row = cells[row][col + 1].row;
                                    cell10.column = cells[row][col + 1].column;
                                    cell10.occupied = true;
                                    matchedCells.addElement(cell10);
                                }
                                if(cells[row + 1][col + 1].occupied && cells[row][col].color == cells[row + 1][col + 1].color && matchColorAt(cells[row + 1][col + 1].color, cells[row + 1][col + 1].id) == -2)
                                {
                                    Cell cell11 = new Cell();
                                    cell11.id = cells[row + 1][col + 1].id;
                                    cell11.color = cells[row + 1][col + 1].color;
                                    cell11.centerX = cells[row + 1][col + 1].centerX;
                                    cell11.centerY = cells[row + 1][col + 1].centerY;
                                    cell11.x = cells[row + 1][col + 1].x;
                                    cell11.y = cells[row + 1][col + 1].y;
                                    cell11.oddRow = cells[row + 1][col + 1].oddRow;
                                    cell11.row = cells[row + 1][col + 1].row;
                                    cell11.column = cells[row + 1][col + 1].column;
                                    cell11.occupied = true;
                                    matchedCells.addElement(cell11);
                                }
                            }
                            if(cells[row + 1][col].occupied && cells[row][col].color == cells[row + 1][col].color && matchColorAt(cells[row + 1][col].color, cells[row + 1][col].id) == -2)
                            {
                                Cell cell12 = new Cell();
                                cell12.id = cells[row + 1][col].id;
                                cell12.color = cells[row + 1][col].color;
                                cell12.centerX = cells[row + 1][col].centerX;
                                cell12.centerY = cells[row + 1][col].centerY;
                                cell12.x = cells[row + 1][col].x;
                                cell12.y = cells[row + 1][col].y;
                                cell12.oddRow = cells[row + 1][col].oddRow;
                                cell12.row = cells[row + 1][col].row;
                                row++;
                                cell12.column = cells[row][col].column;
                                cell12.occupied = true;
                                matchedCells.addElement(cell12);
                            }
                        }
                    }
                }
                // Three or more connected balls of the shot's color pop. Each switches to the
                // sprite 14 places on, gets fadeFrames 6 and scores 5, so a group of 4 adds 20. A
                // smaller group is forgotten, and the shot stays on the board.
                if(matchedCells.size() >= 3)
                {
                    int matchCount = matchedCells.size();
                    Enumeration enumeration = matchedCells.elements();
                    while(enumeration.hasMoreElements())
                    {
                        Cell cell = (Cell)enumeration.nextElement();
                        int row = cell.row;
                        int col = cell.column;
                        cells[row][col].color = cell.color + 14;
                        cells[row][col].popping = 1;
                        cells[row][col].fadeFrames = 6;
                    }
                    score += matchCount * 5;
                    popStartTime = (int)System.currentTimeMillis();
                    popTime = popStartTime;
                    popState = 1;
                    // A successful pop cancels a levelLost set by the same shot.
                    levelLost = false;
                    playSound(5);
                    vibrate(50);
                } else
                {
                    matchedCells.removeAllElements();
                }
                // Reachability is recomputed only after a pop.
                if(popState == 1)
                {
                    // everything not reachable from the top row falls down
                    looseCells.removeAllElements();
                    // Seeds the search with every occupied, non-popping top-row cell;
                    // collectNeighbors then extends looseCells while it is being enumerated.
                    for(int col = 0; col < 8; col++)
                    {
                        if(cells[0][col].occupied && cells[0][col].popping == 0)
                        {
                            cells[0][col].anchored = true;
                            Cell cell13 = new Cell();
                            cell13.id = cells[0][col].id;
                            cell13.color = cells[0][col].color;
                            cell13.centerX = cells[0][col].centerX;
                            cell13.centerY = cells[0][col].centerY;
                            cell13.anchored = cells[0][col].anchored;
                            cell13.x = cells[0][col].x;
                            cell13.y = cells[0][col].y;
                            cell13.oddRow = cells[0][col].oddRow;
                            cell13.occupied = cells[0][col].occupied;
                            cell13.row = cells[0][col].row;
                            cell13.column = cells[0][col].column;
                            cell13.popping = cells[0][col].popping;
                            looseCells.addElement(cell13);
                        }
                    }
                    if(looseCells.size() != 0)
                    {
                        Enumeration enumeration = looseCells.elements();
                        while(enumeration.hasMoreElements())
                        {
                            Cell cell14 = (Cell)enumeration.nextElement();
                            collectNeighbors(cell14.row, cell14.column);
                        }
                    }
                    // Every occupied, non-popping cell the search did not reach is unanchored,
                    // switched to its falling sprite and earns 5 bonus. The cell stays occupied
                    // until the pop finishes.
                    for(int row = 0; row < 12; row++)
                    {
                        for(int col = row % 2; col < 8; col++)
                        {
                            if(cells[row][col].occupied && findLooseCell(cells[row][col].id) == -1 && cells[row][col].popping == 0)
                            {
                                cells[row][col].anchored = false;
                                cells[row][col].color += 14;
                                cells[row][col].fadeFrames = 6;
                                bonus += 5;
                            }
                        }
                    }
                }
            }
            if(popPending == 1)
            {
                // Both times are truncated to int, but their difference stays correct while they
                // are less than about 24 days apart.
                popTime = (int)System.currentTimeMillis();
                boolean popFinished;
                // After 500 ms the matched cells are emptied, and then every unanchored cell. Only
                // after that are the lists and flags reset, and onTouchEvent will not fire a new
                // shot while popPending is 1.
                if(popTime - popStartTime >= 500)
                {
                    Enumeration enumeration = matchedCells.elements();
                    while(enumeration.hasMoreElements())
                    {
                        Cell cell15 = (Cell)enumeration.nextElement();
                        int row = cell15.row;
                        int col = cell15.column;
                        cells[row][col].color = -1;
                        cells[row][col].occupied = false;
                        cells[row][col].popping = 0;
                    }
                    popFinished = true;
                } else
                {
                    popFinished = false;
                }
                if(popFinished)
                {
                    for(int row = 0; row < 12; row++)
                    {
                        for(int col = row % 2; col < 8; col++)
                        {
                            if(cells[row][col].occupied && !cells[row][col].anchored)
                            {
                                cells[row][col].color = -1;
                                cells[row][col].occupied = false;
                                cells[row][col].popping = 0;
                            }
                        }
                    }
                }
                if(popFinished)
                {
                    matchedCells.removeAllElements();
                    popPending = 0;
                    popState = 0;
                }
            }
            // The board counts as cleared when no cell is occupied; this check runs on every play
            // tick, including the ticks spent waiting for a pop.
            boolean cleared = true;
            for(int row = 0; row < 12; row++)
            {
                for(int col = row % 2; col < 8; col++)
                    if(cells[row][col].occupied)
                        cleared = false;
            }

            if(cleared)
            {
                // Records are updated before the bonus is added, so maxScore compares score
                // without this round's bonus.
                if(currentLevel > maxLevel)
                    maxLevel = currentLevel;
                if(score > maxScore)
                    maxScore = score;
                lastTimeSeconds = (int)(System.currentTimeMillis() / 1000L);
                outcome = 2;
                nextScreen = 4;
                displayScore = score;
                // frameDelay drops to 1 for the result screen and is set back to 20 when play
                // resumes.
                frameDelay = 1;
                setScreen(13);
                playSound(1);
            }
            // levelLost takes the same path with outcome 1 and counts the loss.
            if(levelLost)
            {
                touchingBall = false;
                shotHit = false;
                levelLost = false;
                if(score > maxScore)
                    maxScore = score;
                lastTimeSeconds = (int)(System.currentTimeMillis() / 1000L);
                outcome = 1;
                nextScreen = 4;
                displayScore = score;
                lossCount++;
                frameDelay = 1;
                setScreen(13);
                playSound(2);
            }
            break;
        }

        case 9:
            if(screenTimer < 3)
                screenTimer++;
            break;

        case 11:
            if(screenTimer < 3)
                screenTimer++;
            break;

        case 12:
            if(screenTimer < 3)
                screenTimer++;
            break;

        case 13:
            // Counts up one point per tick: a score of 40 with a bonus of 10 reaches 50 after 10
            // ticks, and then resultTimer has to pass 120.
            displayScore++;
            if(displayScore >= score + bonus)
            {
                displayScore = score + bonus;
                resultTimer++;
            }

            if(resultTimer > 120)
            {
                resultTimer = 0;
                bubbleQueue.removeAllElements();
                pendingColors.removeAllElements();
                matchedCells.removeAllElements();
                looseCells.removeAllElements();
                // After three rounds ending through levelLost, the run goes back to level select
                // with score, bonus and the loss count reset.
                if(outcome == 1 && lossCount == 3)
                {
                    page = (currentLevel - 1) / 15;
                    selectedLevel = page * 15;
                    score = 0;
                    bonus = 0;
                    lossCount = 0;
                    nextScreen = 3;
                    inGame = false;
                    setScreen(14);
                    playSound(0);
                } else
                {
                    // A cleared board moves to the next level, wrapping to 1 after the last. A
                    // lost round reloads the same level because currentLevel is unchanged.
                    if(outcome == 2)
                    {
                        if(currentLevel < levelData.getFrameCount())
                            currentLevel++;
                        else
                            currentLevel = 1;
                    }
                    // loadLevel takes a 0-based index. The bonus earned last round is folded into
                    // score further down, before play resumes.
                    loadLevel(currentLevel - 1);
                    refillQueue(true);
                    if(bubbleQueue.size() != 0)
                    {
                        currentBubble = (Bubble)bubbleQueue.elementAt(0);
                        nextBubble = (Bubble)bubbleQueue.elementAt(1);
                    }
                    outcome = 0;
                    // The launcher is centred horizontally just above the bottom bar, matching the
                    // launcher slot used by refillQueue.
                    launcherX = screenWidth / 2;
                    launcherY = screenHeight - ballSizes[11][1] - ballSizes[0][1] / 2;
                    frameDelay = 20;
                    score += bonus;
                    bonus = 0;
                    setScreen(4);
                    playSound(0);
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * On views at least 320 by 370 pixels, the measured height is reduced by the display density
     * times the value of an external call; smaller views keep their full height.
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if(width >= 320 && height >= 370)
            setMeasuredDimension(width, height - (int)(metrics.density * com.google.android.gms.ads.f.a.a()));
        else
            setMeasuredDimension(width, height);
    }

    /**
     * Handles taps per screen in virtual units; most branches change screen through setScreen and
     * play sound 0. It returns true for every event, so the view consumes them all.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent motionevent) {

        // Only ACTION_DOWN is handled. Moves and releases are consumed without effect.
        switch(motionevent.getAction()) {

        case MotionEvent.ACTION_DOWN:
        {
            // Converts pixels to virtual units: with scale 1.5 and offsetX 220, a touch at (400,
            // 150) becomes (120, 100).
            int rx = (int)((motionevent.getX() - offsetX) / scale);
            int ry = (int)(motionevent.getY() / scale);
            switch(screen) {

            case 1:
                setScreen(3);
                playMusic();
                break;

            // These screens offer only the back button.
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
                hitBackButton(rx, ry);
                break;

            case 3:
            {
                int buttonX = (screenWidth - uiSizes[6][0]) / 2;
                int y1 = (screenHeight / 7) * 2 - uiSizes[6][1] / 2;
                int y2 = (screenHeight / 7) * 3 - uiSizes[6][1] / 2;
                int y3 = (screenHeight / 7) * 4 - uiSizes[6][1] / 2;
                int y4 = (screenHeight / 7) * 5 - uiSizes[6][1] / 2;
                // Play picks a start level: startLevel on a fresh profile, otherwise one past the
                // best cleared level. This also caps which levels level select will open, since
                // only levels up to currentLevel can be started.
                if(rx > buttonX && ry > y1 && rx < uiSizes[6][0] + buttonX && ry < y1 + uiSizes[6][1])
                {
                    if(maxLevel == 0)
                        currentLevel = startLevel;
                    else
                        currentLevel = maxLevel + 1;
                    page = (currentLevel - 1) / 15;
                    selectedLevel = page * 15;
                    score = 0;
                    bonus = 0;
                    bubbleQueue.removeAllElements();
                    pendingColors.removeAllElements();
                    matchedCells.removeAllElements();
                    looseCells.removeAllElements();
                    nextScreen = screen;
                    setScreen(14);
                    playSound(0);
                } else
                if(rx > buttonX && ry > y2 && rx < uiSizes[6][0] + buttonX && ry < uiSizes[6][1] + y2)
                {
                    nextScreen = screen;
                    setScreen(9);
                    playSound(0);
                } else
                if(rx > buttonX && ry > y3 && rx < uiSizes[6][0] + buttonX && ry < uiSizes[6][1] + y3)
                {
                    // The third button calls activity.loadScore and stays on the menu.
                    activity.loadScore();
                    playSound(0);
                } else
                if(rx > buttonX && ry > y4 && rx < buttonX + uiSizes[6][0] && ry < uiSizes[6][1] + y4)
                {
                    nextScreen = screen;
                    setScreen(8);
                    playSound(0);
                }
                // The bottom-left button opens the quit dialog and the bottom-right one the about
                // screen; both record the menu as nextScreen.
                int bottomY = screenHeight - uiSizes[2][1] - 5;
                if(rx > 5 && ry > bottomY && rx < uiSizes[11][0] + 5 && ry < uiSizes[11][1] + bottomY)
                {
                    nextScreen = 3;
                    setScreen(12);
                    playSound(0);
                    break;
                }
                if(rx > screenWidth - uiSizes[11][0] - 5 && ry > bottomY && rx < screenWidth - 5 && ry < bottomY + uiSizes[11][1])
                {
                    nextScreen = 3;
                    setScreen(10);
                    playSound(0);
                }
                break;
            }

            case 4:
            {
                int pauseX = screenWidth - uiSizes[3][0] - 3;
                int pauseY = screenHeight - uiSizes[3][1] - 3;
                // The pause button is in the lower-right corner; nextScreen 4 lets the pause menu
                // return to play.
                if(rx > pauseX && ry > pauseY && rx < pauseX + uiSizes[3][0] && ry < uiSizes[3][1] + pauseY)
                {
                    nextScreen = 4;
                    pauseEntered = true;
                    setScreen(11);
                    playSound(0);
                    break;
                }
                // A tap at or above the launcher re-aims. Swapping the y difference turns screen
                // coordinates, where y grows downward, into a counter-clockwise angle: a tap
                // straight above gives 90, and one up and to the right at 45 degrees gives 45.
                if(ry <= launcherY)
                {
                    aimAngle = (int)Math.toDegrees(Math.atan2(launcherY - ry, rx - launcherX));
                    // A new shot starts only when none is flying and no pop is waiting to finish.
                    if(!shooting && popPending == 0)
                    {
                        bounceDirection = -1;
                        launchAngle = aimAngle;
                        // Angles up to 90 head right, so the right wall is the first one to bounce
                        // off.
                        if(launchAngle <= 90)
                            shotWall = 2;
                        else
                        if(launchAngle > 90)
                            shotWall = 1;
                        shooting = true;
                        // The placeholder is replaced at once by refillQueue, which takes the ball
                        // at the launcher as the shot.
                        shot = new Bubble();
                        refillQueue(false);
                        launchX = screenWidth / 2;
                        launchY = screenHeight - ballSizes[11][1] - ballSizes[0][1] / 2;
                        travelDistance = 0;
                        playSound(3);
                    }
                }
                break;
            }

            case 9:
            {
                int top = (screenHeight - uiSizes[4][1]) / 2 + uiSizes[6][1] / 2;
                int labelX = (screenWidth - uiSizes[4][0]) / 2 + 35;
                int musicY = (uiSizes[4][1] - uiSizes[6][1] / 2) / 4 + top - optionSizes[0][1] / 2;
                int soundY = (uiSizes[4][1] - uiSizes[6][1] / 2) / 2 + top - optionSizes[1][1] / 2;
                int vibrateY = top + (uiSizes[4][1] - uiSizes[6][1] / 2) / 4 * 3 - optionSizes[2][1] / 2;
                // Each label toggles its option between 0 and 1. The music toggle also starts or
                // stops player 6, and enabling vibration buzzes for 150 ms as feedback. A tap
                // outside the three labels is tested against the back button.
                if(rx > labelX && ry > musicY && rx < optionSizes[0][0] + labelX && ry < musicY + optionSizes[0][1])
                {
                    if(options[0] == 1)
                    {
                        options[0] = 0;
                        playSound(0);
                        playMusic();
                        break;
                    }
                    options[0] = 1;
                    playSound(0);
                    stopMusic();
                    break;
                }
                if(rx > labelX && ry > soundY && rx < optionSizes[1][0] + labelX && ry < optionSizes[1][1] + soundY)
                {
                    if(options[1] == 1)
                    {
                        options[1] = 0;
                        playSound(0);
                        break;
                    }
                    options[1] = 1;
                    playSound(0);
                    break;
                }
                if(rx > labelX && ry > vibrateY && rx < labelX + optionSizes[2][0] && ry < vibrateY + optionSizes[2][1])
                {
                    if(options[2] == 1)
                    {
                        options[2] = 0;
                        playSound(0);
                        vibrate(150);
                        break;
                    }
                    options[2] = 1;
                    playSound(0);
                    break;
                }
                hitBackButton(rx, ry);
                break;
            }

            case 10:
            {
                // About returns straight to the menu, whatever nextScreen holds.
                int backY = screenHeight - uiSizes[1][1] - 5;
                if(rx > 5 && ry > backY && rx < uiSizes[1][0] + 5 && ry < backY + uiSizes[1][1])
                {
                    setScreen(3);
                    playSound(0);
                }
                break;
            }

            case 11:
            {
                int panelY = (screenHeight - uiSizes[4][1]) / 2;
                int buttonX = (screenWidth - uiSizes[6][0]) / 2;
                int buttonY = panelY + 80;
                // Resume assigns screen directly and skips setScreen, since the game sprites are
                // still loaded.
                if(rx > buttonX && ry > buttonY && rx < uiSizes[6][0] + buttonX && ry < uiSizes[6][1] + buttonY)
                {
                    screen = 4;
                    nextScreen = -1;
                    ready = true;
                    playSound(0);
                    break;
                }
                // Options and quit both record 11, so their back and No buttons return here and
                // the quit dialog knows it was opened during a game.
                if(rx > buttonX && ry > buttonY + 50 && rx < uiSizes[6][0] + buttonX && ry < buttonY + 50 + uiSizes[6][1])
                {
                    nextScreen = 11;
                    setScreen(9);
                    playSound(0);
                    break;
                }
                if(rx > buttonX && ry > buttonY + 100 && rx < buttonX + uiSizes[6][0])
                {
                    buttonY += 100;
                    if(ry < buttonY + uiSizes[6][1])
                    {
                        nextScreen = 11;
                        setScreen(12);
                        playSound(0);
                    }
                }
                break;
            }

            case 12:
            {
                int questionY = (screenHeight - uiSizes[4][1]) / 2 + 80;
                int buttonX = (screenWidth - uiSizes[6][0]) / 2;
                int yesY = questionY + quitSizes[3][1] + 22;
                int noY = uiSizes[6][1] + yesY + 22;
                // Yes from the pause menu abandons the game and returns to the menu, restarting
                // the music if it is enabled. Yes from the main menu stops the music and finishes
                // the activity.
                if(rx > buttonX && ry > yesY && rx < uiSizes[6][0] + buttonX && ry < yesY + uiSizes[6][1])
                {
                    if(nextScreen == 11)
                    {
                        nextScreen = -1;
                        inGame = false;
                        setScreen(3);
                        if(options[0] == 0)
                        {
                            stopMusic();
                            playMusic();
                        }
                        shot = null;
                        shooting = false;
                        aimAngle = 90;
                        playSound(0);
                        break;
                    }
                    stopMusic();
                    ((BubbleShooter)getContext()).finish();
                    break;
                }
                // No returns to the screen that opened the dialog.
                if(rx > buttonX && ry > noY && rx < uiSizes[6][0] + buttonX && ry < uiSizes[6][1] + noY)
                {
                    setScreen(nextScreen);
                    nextScreen = -1;
                    playSound(0);
                }
                break;
            }

            case 14:
            {
                int arrowY = (screenHeight - levelSelectSizes[2][1]) / 2;
                int arrowX = screenWidth - levelSelectSizes[2][0] - 5;
                // Reset first, so a tap that hits neither an arrow nor an icon starts nothing.
                selectedLevel = 0;
                if(rx > 5 && ry > arrowY && rx < levelSelectSizes[2][0] + 5 && ry < levelSelectSizes[2][1] + arrowY)
                {
                    if(page > 0)
                        page--;
                } else
                if(rx > arrowX && ry > arrowY && rx < arrowX + levelSelectSizes[2][0] && ry < arrowY + levelSelectSizes[2][1])
                {
                    if(page < (levelData.getFrameCount() - 1) / 15)
                        page++;
                } else
                {
                    for(int row = 1; row < 6; row++)
                    {
                        for(int col = 1; col < 4; col++)
                        {
                            int iconX = screenWidth / 4 * col - levelSelectSizes[0][0] / 2;
                            int iconY = screenHeight / 6 * row - levelSelectSizes[0][1] / 2;
                            if(rx > iconX && ry > iconY && rx < iconX + levelSelectSizes[0][0] && ry < levelSelectSizes[0][1] + iconY)
                            {
                                // Level under a tapped icon: page 1, row 2, column 3 gives 3 + 15
                                // + 3 = 21.
                                selectedLevel = col + (page * 15 + (row - 1) * 3);
                                break;
                            }
                        }
                    }
                }
                // A level starts only if it is unlocked, non-zero and present in the file.
                // setScreen(4) runs before refillQueue, which positions the queued balls from
                // ballSizes.
                if(selectedLevel <= currentLevel && selectedLevel != 0 && selectedLevel <= levelData.getFrameCount())
                {
                    currentLevel = selectedLevel;
                    loadLevel(currentLevel - 1);
                    setScreen(4);
                    shot = new Bubble();
                    refillQueue(true);
                    if(bubbleQueue.size() != 0)
                    {
                        currentBubble = (Bubble)bubbleQueue.elementAt(0);
                        nextBubble = (Bubble)bubbleQueue.elementAt(1);
                    }
                    // Same launcher position as when a round restarts from the result screen.
                    launcherX = screenWidth / 2;
                    launcherY = screenHeight - ballSizes[11][1] - ballSizes[0][1] / 2;
                    inGame = true;
                    playSound(0);
                }
                break;
            }

            default:
                break;
            }
            break;
        }

        default:
            break;
        }

        return true;
    }

    /**
     * Recomputes scale, offsetX, screenHeight and rowLimit from the real surface size, and reloads
     * every set already loaded so the sprites match the new scale; ready and drawReady are false
     * while this runs. A height of 240 gives screenHeight 240 and rowLimit min(10, 240 / 32 + 1) =
     * 8.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
    {
        ready = false;
        drawReady = false;
        scale = width / 240f;
        float heightScale = height / 320f;
        if(heightScale < scale)
            scale = heightScale;
        screenWidth = 240;
        screenHeight = Math.min(320, height);
        offsetX = (width - (int)(scale * 240f)) / 2;
        rowLimit = Math.min(10, screenHeight / 32 + 1);
        if(titleBitmaps != null)
            loadBitmaps(R.raw.b11, titleBitmaps, titleSizes, 1);
        if(uiBitmaps != null)
            loadBitmaps(R.raw.b2, uiBitmaps, uiSizes, 12);
        if(optionBitmaps != null)
            loadBitmaps(R.raw.b6, optionBitmaps, optionSizes, 8);
        if(quitBitmaps != null)
            loadBitmaps(R.raw.b3, quitBitmaps, quitSizes, 4);
        if(aboutBitmaps != null)
            loadBitmaps(R.raw.b4, aboutBitmaps, aboutSizes, 2);
        if(ballBitmaps != null)
            loadBitmaps(R.raw.b8, ballBitmaps, ballSizes, 22);
        if(pauseBitmaps != null)
            loadBitmaps(R.raw.b7, pauseBitmaps, pauseSizes, 3);
        if(resultBitmaps != null)
            loadBitmaps(R.raw.b9, resultBitmaps, resultSizes, 5);
        if(helpBitmaps != null)
            loadBitmaps(R.raw.b1, helpBitmaps, helpSizes, 1);
        if(levelSelectBitmaps != null)
            loadBitmaps(R.raw.b5, levelSelectBitmaps, levelSelectSizes, 6);
        if(overlayBitmaps != null)
            loadBitmaps(R.raw.b10, overlayBitmaps, overlaySizes, 5);

        drawReady = true;
        ready = true;
    }

    /**
     * A Thread object can be started only once, so a thread that was stopped (running 2) is
     * replaced with a fresh one before starting.
     */
    @Override
    public final void surfaceCreated(SurfaceHolder surfaceholder)
    {
        if(gameThread.running == 2)
            gameThread = new RenderThread(this);
        gameThread.start();
    }

    /**
     * Signals the thread to stop and blocks until it has ended, retrying the join after each
     * interruption, so the thread has finished before this method returns.
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceholder)
    {
        boolean retry = true;
        gameThread.running = 2;
        while(retry)
        {
            try
            {
                gameThread.join();
                retry = false;
            }
            catch(InterruptedException e) { }
        }
    }
}
