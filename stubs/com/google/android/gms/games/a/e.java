package com.google.android.gms.games.a;

/**
 * Stand-in for one leaderboard score.
 */
public final class e {
    private final long rawScore;

    public e(long rawScore) {
        this.rawScore = rawScore;
    }

    public long e() {
        return rawScore;
    }
}
