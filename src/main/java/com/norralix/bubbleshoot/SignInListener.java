/*
 * Completion listener for the silent sign-in started in onResume; when task.b() is true it calls
 * task.c() and then loads the top score.
 */
package com.norralix.bubbleshoot;

final class SignInListener implements com.google.android.gms.b.a {
    final BubbleShooter shooter;
    
    SignInListener(BubbleShooter game) {
        shooter = game;
    }

    @Override
    public final void a(com.google.android.gms.b.e task) {
        
        if (task.b()) {
            task.c();

            shooter.loadTopScore();
            
        } 
    }
}
