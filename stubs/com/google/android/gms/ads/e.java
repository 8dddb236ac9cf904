package com.google.android.gms.ads;

/**
 * Stand-in for the ad request builder.
 */
public final class e {
    public d a() {
        return new d();
    }
}
