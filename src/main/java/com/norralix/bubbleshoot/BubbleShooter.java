/*
 * Hosts the game. onCreate adds a GameView to the layout and, on large enough screens, an ad view
 * after it. Each leaderboard action first starts the sign-in intent with request code 9001 when
 * isSignedIn is false, then acts only if isSignedIn is true. A successful result in
 * onActivityResult, and the sign-in listener set in onResume, both lead to loadTopScore. onPause
 * saves progress; onDestroy stops updates and drawing, saves, frees bitmaps and stops eight sound
 * slots.
 */
package com.norralix.bubbleshoot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.m;

public class BubbleShooter extends Activity {

	GameView bubbleView;
	private com.google.android.gms.ads.g adView = null;
	
	
	private boolean isSignedIn() {
        return m.a(this).b() != null;
    }

    private void startSignIn() {
        Intent signInIntent = com.google.android.gms.auth.api.signin.a.a(this,GoogleSignInOptions.e).a();
        startActivityForResult(signInIntent, 9001);
    }
    public final void loadScore() {
        
        
        if (!isSignedIn()) {
        	startSignIn();
        }
        
        // Sign-in completes asynchronously through onActivityResult, so this check sees only a
        // session that already existed.
        if (isSignedIn()) {
        	// IntentCallback receives the leaderboard intent and launches it with request code
        	// 9004; LeaderboardFailureCallback is also attached and has an empty body.
        	com.google.android.gms.games.c.a(this, m.a(this).b()).a(getString(R.string.leaderboard_scores)).a(new IntentCallback(this)).a(new LeaderboardFailureCallback(this));
        }
    }
    
    public final void submitScore(int score) {
        
        
    
    	if (!isSignedIn()) {
        	startSignIn();
        }
        
    	if (isSignedIn()) {
        	// The score is sent with the leaderboard ID read from R.string.leaderboard_scores.
        	com.google.android.gms.games.c.a(this, m.a(this).b()).a(getString(R.string.leaderboard_scores), score);
        }
        
    }
    
    public final void loadTopScore() {
    	if (!isSignedIn()) {
        	startSignIn();
        }
        
    	if (isSignedIn()) {
        	// ScoreCallback receives the result and either raises maxScore or submits the local
        	// best.
        	com.google.android.gms.games.c.a(this, m.a(this).b()).b(getString(R.string.leaderboard_scores)).a(this, new ScoreCallback(this)).a(new LeaderboardDoneCallback(this));
        }
    	
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sign-in request code 9001 is handled; results for 9004 from the leaderboard
        // screen are ignored.
        if (requestCode == 9001) {
            if (com.google.android.gms.auth.api.a.h.a(data).c()) {
            	loadTopScore();
            }
        } 
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);
        bubbleView = new GameView(this);
        layout.addView(bubbleView);
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // The ad is added only when the display is at least 320 px wide and 370 px tall.
        if (width >= 320 && height >= 370) {
            adView = new com.google.android.gms.ads.g(this);
            adView.a(com.google.android.gms.ads.f.a);
            adView.a("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            layout.addView(adView);
            com.google.android.gms.ads.e adRequest = new com.google.android.gms.ads.e();
            adView.a(adRequest.a());
        } 
        
        
        
    }
    
   @Override
    protected void onDestroy() {
    	// Errors from ad teardown are swallowed so the GameView cleanup below still runs.
    	try {
			if (adView != null) {
	            adView.e();
	        }
		} catch (Exception e) {
		}
    	
    	// Clearing both flags makes RenderThread skip tick and drawScreen before the bitmaps are
    	// released.
    	bubbleView.ready = false;
    	bubbleView.drawReady = false;
	      bubbleView.saveProgress();
	      bubbleView.releaseBitmaps();
	      try {
	   
	      // Each of the eight sound slots is stopped and cleared; any exception is swallowed so
	      // super.onDestroy still runs.
	      for(int x = 0; x < 8; x++){
	       if(bubbleView.sounds[x]!= null){
	    	    bubbleView.sounds[x].stop();
	            bubbleView.sounds[x] = null;
	        }
	      }
	      } catch (Exception e) {
	    	  
	      }
	    super.onDestroy(); 
        
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
	      // Progress is saved on every pause because Android may end the process without calling
	      // onDestroy.
	      bubbleView.saveProgress();
	      
        
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        // A silent sign-in runs on each resume; SignInListener loads the top score when task.b()
        // is true.
        com.google.android.gms.b.e pendingResult = com.google.android.gms.auth.api.signin.a.a(this,GoogleSignInOptions.e).b();
        pendingResult.a(this, new SignInListener(this));
        
    }
    
    
    
}
