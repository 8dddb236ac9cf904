package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.m;

/**
 * Stand-in for Google sign-in's result reader (h) and the result it reads. A result whose data
 * names an account signs that account in.
 */
public final class a {
    public static final a h = new a(false);

    private final boolean successful;

    private a(boolean successful) {
        this.successful = successful;
    }

    public a a(Intent data) {
        String account = data == null ? null : data.getStringExtra(m.EXTRA_ACCOUNT);
        if (account != null) {
            m.current().signIn(account);
        }
        return new a(account != null);
    }

    public boolean c() {
        return successful;
    }
}
