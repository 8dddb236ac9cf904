package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.b.e;

/**
 * Stand-in for the Play Games leaderboards client and its server: each player's best submitted
 * score per leaderboard, kept in this stand-in's own SharedPreferences file.
 */
public final class c {
    private final SharedPreferences scores;
    private final String account;

    private c(Activity activity, String account) {
        scores = activity.getSharedPreferences("gms.games.leaderboards", Context.MODE_PRIVATE);
        this.account = account;
    }

    public static c a(Activity activity, String account) {
        return new c(activity, account);
    }

    /** A task whose result is the Intent that shows the leaderboard. */
    public e a(String id) {
        return new e(true, new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboard", id));
    }

    /** Submits a score; it is kept when it beats the stored one. */
    public void a(String id, int score) {
        String key = key(id);
        if (!scores.contains(key) || score > scores.getLong(key, 0L)) {
            scores.edit().putLong(key, score).apply();
        }
    }

    /** A task whose result holds the player's stored score, or null when there is none. */
    public e b(String id) {
        String key = key(id);
        return new e(true, new a_2(scores.contains(key) ? new com.google.android.gms.games.a.e(scores.getLong(key, 0L)) : null));
    }

    /** Each player's scores are kept apart. */
    private String key(String id) {
        return account + "/" + id;
    }
}
