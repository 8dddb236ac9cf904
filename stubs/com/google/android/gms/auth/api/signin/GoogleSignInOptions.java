package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in options; e is the games sign-in. The stand-in signs in one way only.
 */
public final class GoogleSignInOptions {
    public static final GoogleSignInOptions e = new GoogleSignInOptions();
}
