package com.norralix.bubbleshoot;

/**
 * A queue or shot bubble, and the colour entries kept in pendingColors.
 */
final class Bubble {
    int type;
    int color;
    int x;
    int y;
    int centerX;
    int centerY;
    int velocityX;
    int velocityY;
    int speed;
    int radius;
    boolean launched;
}
