package com.google.android.gms.ads;

/**
 * Stand-in for an ad request. Ads are not served here.
 */
public final class d {
}
