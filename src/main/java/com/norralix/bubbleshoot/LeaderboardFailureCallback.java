/*
 * Listener attached after IntentCallback in loadScore; its callback has an empty body.
 */
package com.norralix.bubbleshoot;

final class LeaderboardFailureCallback implements com.google.android.gms.b.b {
    final BubbleShooter shooter;
    
    LeaderboardFailureCallback(BubbleShooter game) {
        shooter = game;
    }

    @Override
    public final void a() {
        
    }
}
