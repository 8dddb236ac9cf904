package com.google.android.gms.ads;

/**
 * Stand-in for an ad size; a is the 320x50 banner.
 */
public final class f {
    public static final f a = new f(50);

    private final int heightDp;

    private f(int heightDp) {
        this.heightDp = heightDp;
    }

    /** The height in dp. */
    public int a() {
        return heightDp;
    }
}
