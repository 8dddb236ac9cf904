package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Google sign-in's account store. The signed-in account is kept in this stand-in's
 * own SharedPreferences file; with none there the player is signed out.
 */
public final class m {
    /** The extra of a sign-in screen's result that names the account. */
    public static final String EXTRA_ACCOUNT = "account";

    private static m current;
    private final SharedPreferences preferences;

    private m(Context context) {
        preferences = context.getSharedPreferences("gms.signin", Context.MODE_PRIVATE);
    }

    public static m a(Context context) {
        current = new m(context.getApplicationContext());
        return current;
    }

    /** The store that the last a(Context) opened. */
    public static m current() {
        return current;
    }

    /** The signed-in account, or null when signed out. */
    public String b() {
        return preferences.getString(EXTRA_ACCOUNT, null);
    }

    public void signIn(String account) {
        preferences.edit().putString(EXTRA_ACCOUNT, account).apply();
    }
}
