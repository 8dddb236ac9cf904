/*
 * Receives the leaderboard Intent from loadScore and starts it on the activity with request code
 * 9004, which onActivityResult does not handle.
 */
package com.norralix.bubbleshoot;

import android.content.Intent;

final class IntentCallback implements com.google.android.gms.b.c {
    final BubbleShooter shooter;
    
    IntentCallback(BubbleShooter game) {
        shooter = game;
    }

    @Override
    public final void a(Object t) {
        Intent leaderboardIntent = (Intent) t;
        shooter.startActivityForResult(leaderboardIntent, 9004);
    }
}
