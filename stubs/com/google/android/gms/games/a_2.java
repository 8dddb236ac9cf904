package com.google.android.gms.games;

/**
 * Stand-in for a loaded leaderboard score: the player's score, or null when there is none.
 */
public final class a_2 {
    private final com.google.android.gms.games.a.e score;

    a_2(com.google.android.gms.games.a.e score) {
        this.score = score;
    }

    public com.google.android.gms.games.a.e a() {
        return score;
    }
}
