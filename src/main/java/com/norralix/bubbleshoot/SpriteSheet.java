package com.norralix.bubbleshoot;

import java.util.Vector;

public final class SpriteSheet {

    
    private int frameIndex = 0;
    private final int CELL_WIDTH = 8;
    private final int CELL_HEIGHT = 12;
    private final Vector frames = new Vector();

    /**
     * This constructs a SpriteSheet by splitting the byte[] representation of the
     * sprites into frames of CELL_HEIGHT rows and CELL_WIDTH columns.
     *
     * @param bytes
     */
    public SpriteSheet(byte[] bytes) {
        // Each frame uses 96 bytes, 12 rows of 8. An input of 192 bytes gives 2 frames and an
        // empty array gives none. A length that is not a multiple of 96 throws
        // ArrayIndexOutOfBoundsException.
        int bytePointer = 0;
        for (; bytePointer < bytes.length;) {

            byte[][] frame = new byte[CELL_HEIGHT][CELL_WIDTH];
            for (int y = 0; y < CELL_HEIGHT; y++) {
                for (int x = 0; x < CELL_WIDTH; x++) {
                    frame[y][x] = bytes[bytePointer++];
                }
            }
            frames.addElement(frame);
        }
        if (frameIndex >= frames.size()) {
            frameIndex = 0;
        }
    }

    /**
     *  gets the number of frames
     */
    public final int getFrameCount() {
        return frames.size();
    }

    /**
     * This selects the given frame that should be used.
     *
     * @param frameIndex
     */
    public final byte[][] selectFrame(int frameIndex) {
        // The index is stored even when it is out of range. A negative index makes elementAt
        // throw.
        this.frameIndex = frameIndex;
        //returns null when there is no frame at this index
        if(this.frameIndex < frames.size()){
        return (byte[][]) frames.elementAt(this.frameIndex);
        }else{
          return null;   
        }
    }

   
}
