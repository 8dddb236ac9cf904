package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.m;
import com.google.android.gms.b.e;

/**
 * Stand-in for the Google sign-in client.
 */
public final class a {
    private final Activity activity;

    private a(Activity activity) {
        this.activity = activity;
    }

    public static a a(Activity activity, GoogleSignInOptions options) {
        return new a(activity);
    }

    /** The sign-in screen; its result carries the chosen account in m.EXTRA_ACCOUNT. */
    public Intent a() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /** Silent sign-in: succeeds with the signed-in account, fails when signed out. */
    public e b() {
        String account = m.a(activity).b();
        return new e(account != null, account);
    }
}
