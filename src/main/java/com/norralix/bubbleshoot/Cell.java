package com.norralix.bubbleshoot;

/**
 * One slot of the 12x8 grid, and the copies kept in matchedCells and looseCells.
 */
final class Cell {
    int id;
    int color;
    int x;
    int y;
    int centerX;
    int centerY;
    int oddRow;
    int row;
    int column;
    int popping;
    int fadeFrames;
    boolean occupied;
    boolean anchored;
}
