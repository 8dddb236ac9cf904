/*
 * Listener attached to the top-score request in loadTopScore; its callback does nothing.
 */
package com.norralix.bubbleshoot;

final class LeaderboardDoneCallback implements com.google.android.gms.b.b {
    final BubbleShooter shooter;
    
    LeaderboardDoneCallback(BubbleShooter game) {
        shooter = game;
    }

    @Override
    public final void a() {
        
    }
}
