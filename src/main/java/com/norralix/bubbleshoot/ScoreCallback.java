/*
 * Handles the top-score result requested by loadTopScore, comparing the fetched player score with
 * the game's maxScore.
 */
package com.norralix.bubbleshoot;

import com.google.android.gms.games.a_2;

final class ScoreCallback implements com.google.android.gms.b.c {
    final BubbleShooter shooter;
    
    ScoreCallback(BubbleShooter game) {
        shooter = game;
    }

    @Override
    public final void a(Object t) {
        
        a_2 largeLeaderboard = (a_2) t;
        // A null result or a missing player score leaves maxScore unchanged.
        if (largeLeaderboard != null && largeLeaderboard.a() != null) {
            com.google.android.gms.games.a.e playerScore = largeLeaderboard.a();
            long score = playerScore.e();
            
            // A higher remote score replaces maxScore and triggers a redraw; otherwise the local
            // best is submitted, even when the two are equal, e.g. remote 500 against local 800
            // submits 800.
            if (score > shooter.bubbleView.maxScore) {
                shooter.bubbleView.maxScore = (int) score;
                shooter.bubbleView.invalidate();
            } else {
                shooter.submitScore(shooter.bubbleView.maxScore);
            }
        }
    }
}
