/*
 * Plays one raw sound at a time through a MediaPlayer. play releases any previous player, creates
 * a new one from the raw resource soundEffect places after R.raw.sound0, sets looping from
 * loopFlag and starts it. stop clears playing and releases the player, and exceptions in either
 * method are swallowed.
 */
package com.norralix.bubbleshoot;

import android.content.Context;
import android.media.MediaPlayer;

public final class SoundPlayer implements MediaPlayer.OnPreparedListener {
   
    boolean playing;
    MediaPlayer player = null; 
    int delay = 1000;
    int soundSet;
    
    public SoundPlayer(int set){
        
        soundSet = set;
        
    }
    
   
    
   
    public final void stop() {
        try {
            playing = false;
        if (player!= null) {
        		player.release();
            
              player = null;
            
            
        }
        } catch (Exception ex) {
        }
    }
     
    
     /**
      * Calling stop first releases the old player, so each instance holds at most one player.
      */
     public final synchronized void play(final Context context,final int soundEffect,final int loopFlag) {
        stop();
        playing = true;
        
        try {
             
              
              
              // The resource ID is R.raw.sound0 plus soundEffect, e.g. 3 gives R.raw.sound0+3, so
              // the effects depend on consecutive raw IDs.
              player = MediaPlayer.create(context, R.raw.sound0+soundEffect);
              // Any loopFlag other than 0 or 1 leaves the player's default looping setting.
              switch(loopFlag){
                  case 0:
                      player.setLooping(false);
                      break;
                  case 1:
                      player.setLooping(true);
                      break;
              }
              // MediaPlayer.create returns an already prepared player, which is why start is
              // called directly here.
              player.setOnPreparedListener(this);
              player.start();
              
                                            
        } catch (Exception ex) {
        }
        
        
        
    }
        
    
    @Override
    public void onPrepared(MediaPlayer player) {
    player.start();
    }
}
