/*
 * Plays sound effects through a pair of MediaPlayer objects per raw resource and keeps two music
 * player slots, a current one and a previous one. The constructor reads raw resource ids by
 * reflection over R.raw, sizes the arrays in one pass and creates the players in a second. play
 * maps a resource id to its pair and starts whichever player is idle. The muted flag gates play
 * and resumeAll, while stopAll, pauseAll and resumeAll reach only the music slots.
 */
package game.engine;

import android.media.MediaPlayer;

import java.lang.reflect.Field;

import game.jewelxmas.GameState;
import game.jewelxmas.R;

public class MediaSoundPlayer implements GameCallbacks {
	private MediaPlayer soundPlayers[];
	private int soundIds[] = null;
	private float volume = 1.0f;
	private boolean muted = false;
	/**
	 * musicIndex marks the current slot; the other slot holds the previous track until pauseMusic
	 * or switchMusic stops it.
	 */
	private MediaPlayer musicPlayers[] = {null,null};
	private int musicIndex = 1;
	/**
	 * Resource ids to skip when enumerating R.raw. It is empty, so nothing is skipped.
	 */
	private int excludedIds[] = {};
	
	public MediaSoundPlayer()	
	{
		volume = 1.0f;
		muted = false;
		
		// Sound
		// Create two players for every raw resource
		
		Field[] fields = R.raw.class.getDeclaredFields();
				
		// Enumerate, excluding unwanted
		int c = 0; 
		// The first pass only counts, so the arrays are sized before any player is created.
		for (int i=0; i<fields.length; i++) {
			int resourceID = -1;
			try {
				// R.raw fields are static int constants, so getInt(null) reads each resource id,
				// and a failure leaves -1.
				resourceID = fields[i].getInt(null);
			}
			catch (Throwable e){
				
			}
			
			boolean excluded = false;
			for ( int k = 0; k < excludedIds.length; ++k ) 
			{		
				if (resourceID == excludedIds[k])
					excluded = true;
			}					
			
			if (!excluded) {
		    	c++;
			
			}
		}
		soundIds = new int[c];
		soundPlayers = new MediaPlayer[c*2];
		
		// Load data
		c = 0;
		for (int i=0; i<fields.length; i++) {
			int resourceID = -1;
			try {
				resourceID = fields[i].getInt(null);
			}
			catch (Throwable e){
				
			}
			
			boolean excluded = false;
			for ( int k = 0; k < excludedIds.length; ++k ) 
			{		
				if (resourceID == excludedIds[k])
					excluded = true;
			}					
			
			if ((resourceID != -1)&&(!excluded)) {
	    	soundIds[c] = resourceID;
	    	// The players for sound c sit at c*2 and c*2+1, and play relies on this pairing.
	    	soundPlayers[c*2] = MediaPlayer.create(GameState.mainActivity,soundIds[c]);
	    	soundPlayers[c*2 + 1] = MediaPlayer.create(GameState.mainActivity,soundIds[c]);
	    	c++;
			}
		}
		
		
	}
	
	
	@Override
	public void stopAll() {
		switchMusic(true);
	}
	
	@Override
	public void pauseAll() {
		pauseMusic();
	}
	
	@Override
	public boolean isMuted() {		
		return muted;
	}
	
	@Override
	public int play(int id,float xVolume,float balance,int repeat) {
		if (xVolume>1)
			xVolume = 1;
		if (xVolume<0)
			xVolume = 0;
		if (balance>1)
			balance = 1;
		if (balance<-1)
			balance = -1;
		int playerIndex = -1;
		
		// Balance lowers the far channel linearly. With both volumes at 1, balance -0.5 gives left
		// 1 and right 0.5, and balance 0.5 gives left 0.5 and right 1.
		float left, right;
		if(balance == 0) {
			   // Balance 50/50
			   left = this.volume*xVolume;
			   right = this.volume*xVolume;
		} 
		else if (balance < 0) {
			   // Far left to center
			   float bal = (1+balance);
			   left =  this.volume*xVolume;
			   right = this.volume*xVolume*bal;
		} 
		else {
			   // Center to far right
			   float bal = (1-balance);
			   left = this.volume*xVolume*bal;
			   right = this.volume*xVolume;
		}
		
		
		// repeat is not used here and no stream is tracked, so stopAll and pauseAll only affect
		// music.
		if ((!muted)&&(this.volume>0)) {
			int sndID = -1;
			for (int i = 0; i < soundIds.length; ++i) {
				if (soundIds[i]==id) {
					sndID=i;
					break;
				}
			}
			if (sndID!=-1) {
				// Choose a player
				int player = -1;
				// The first idle player of the pair is taken, so at most two copies of one sound
				// overlap.
				if (!soundPlayers[sndID*2].isPlaying())
					player = 0;
				else if (!soundPlayers[sndID*2 + 1].isPlaying())
					player = 1;
				
				// Play it
				if (player!=-1) {
					playerIndex = sndID*2 + player;
					soundPlayers[playerIndex].setVolume(left, right);
					soundPlayers[playerIndex].start();
					
				}
			}
		}
		return playerIndex;
	}
	
	@Override
	public void setMuted(boolean mute) {
		muted = mute;
		if (muted)
			pauseAll();
		else
			resumeAll();
	}

	@Override
	public void play(int soundId) {
		play(soundId,1.0f,0,0);
	}
	
	@Override
	public void resumeAll() {
		if (muted)
			return;
		resumeMusic();
	}
	
	/**
	 * Pauses the current track and also stops and releases the previous slot, so only the current
	 * track can resume. MediaPlayer state errors are caught and ignored here and in the other
	 * music methods.
	 */
	public void pauseMusic() {
		   boolean isPlaying = false;
		   try {
			  isPlaying = musicPlayers[musicIndex] != null && musicPlayers[musicIndex].isPlaying();
		   }
		   catch (Throwable e)
			{
			} 
		   if (musicPlayers[musicIndex]!= null && isPlaying) {
			   try {
				   musicPlayers[musicIndex].pause();
			   }
			   catch (Throwable e)
				{
				} 
		   }
		   
		   // Stop the other music
		   int index = (musicIndex==0) ? 1 : 0;
		   if (musicPlayers[index] != null) {
			   try {
				   musicPlayers[index].stop();
				   musicPlayers[index].release();
			   }
			   catch (Throwable e)
			   {
			   }
			   musicPlayers[index] = null;
		   }
		   
	}
	
	/**
	 * Restarts the current track at full volume, but only if it exists and is not already playing.
	 */
	public void resumeMusic() {
		boolean isPlaying = false;
		try {
			isPlaying = musicPlayers[musicIndex] != null && musicPlayers[musicIndex].isPlaying();
		}
		catch (Throwable e)
		{}
		if (musicPlayers[musicIndex]!=null && !isPlaying) {
			try {
				musicPlayers[musicIndex].setVolume(1, 1);
				musicPlayers[musicIndex].start();
			}
			catch (Throwable e)
			{}			
		}
	}
	
	/**
	 * With stopOld, flips musicIndex and frees the player now in that slot, leaving the current
	 * slot empty while the old track keeps the other one. Without stopOld, both slots are stopped,
	 * released and cleared, and musicIndex stays unchanged.
	 */
	public void switchMusic(boolean stopOld) {
		
		if (stopOld) {		
			musicIndex = (musicIndex == 0) ? 1 : 0;
			if (musicPlayers[musicIndex]!=null) {
				try {
					musicPlayers[musicIndex].stop();
					musicPlayers[musicIndex].release();
				}
				catch (Throwable e)
				{
				}
			}
			musicPlayers[musicIndex] = null;
		} else {
			for (int i = 0; i < 2; ++i) {
				if (musicPlayers[i]!=null) {
					try {
						musicPlayers[i].stop();
						musicPlayers[i].release();
					}
					catch (Throwable e)
					{
					}
					musicPlayers[i] = null;
				}
			}
		}
	}
	
}
