/*
 * Plays sound effects through one SoundPool loaded with the raw resources, and handles music with
 * the same two-slot MediaPlayer scheme as MediaSoundPlayer. The static create returns
 * MediaSoundPlayer when SystemInfo reports platform version 1 or 2, and this class otherwise. The
 * constructor enumerates R.raw by reflection into the parallel arrays resIds and soundIds. play
 * maps a resource id to its pool sound id, and looping plays are kept in streamIds so that
 * stopAll, pauseAll and resumeAll can reach them.
 */
package game.engine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.lang.reflect.Field;

import game.jewelxmas.GameState;
import game.jewelxmas.R;

public class PooledSoundPlayer implements GameCallbacks {
	private SoundPool soundPool = null;
	private int soundIds[] = null;
	private int resIds[] = null;
	/**
	 * Ids of recorded looping streams, oldest first. The first playingCount entries are in use,
	 * and untouched slots hold -1.
	 */
	private int streamIds[] = null;
	private int playingCount;
	private float volume = 1.0f;
	private boolean muted = false;
	private MediaPlayer musicPlayers[] = {null,null};
	private int musicIndex = 1;
	private int excludedIds[] = {};
	
	public static GameCallbacks create()
	{
		int a_platform_ver = SystemInfo.getPlatformVersion();
		
		if (a_platform_ver == 1 || a_platform_ver == 2)
			return new MediaSoundPlayer();
		else
			return new PooledSoundPlayer();
	}	
	
	public PooledSoundPlayer()	
	{
		volume = 1.0f;
		muted = false;
		
		// Sound
		int max = 8;
		int a_platform_ver = SystemInfo.getPlatformVersion();
		
		if (a_platform_ver == 1 || a_platform_ver == 2)
			max = 4;
			
		// The last argument is the sample-rate conversion quality, given as 0.
		soundPool = new SoundPool(max, AudioManager.STREAM_MUSIC, 0);
		streamIds = new int[100];
		for (int i = 0; i < streamIds.length; i++)
			streamIds[i] = -1;	
		
		
		// Load all raw resources into the sound pool

			Field[] fields = R.raw.class.getDeclaredFields();
					
			// Enumerate, excluding unwanted
			int c = 0; 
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
				
				if (!excluded) {
			    	c++;
				
				}
			}
			// resIds holds the resource id and soundIds the pool's id at the same index. play
			// searches the first array and plays the id from the second.
			resIds = new int[c];
			soundIds = new int[c];
			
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
				
				if ((resourceID != -1) && (!excluded)) {
						
					// SoundPool.load returns at once and decodes in the background, so a play
					// issued before decoding ends may be silent.
					int soundId = soundPool.load(GameState.mainActivity, resourceID, 1);
	    	
	    	
					resIds[c] = resourceID;
					soundIds[c++] = soundId;
				}
			}
		
	}
	
	
	@Override
	public void stopAll() {
		// Stops each recorded loop, empties the list, then flips the music slot.
		for (int i = 0; i < playingCount; ++i) {
			if (streamIds[i] != -1) {
				soundPool.stop(streamIds[i]);
				streamIds[i] = -1;
			}
		}
		playingCount = 0;
		switchMusic(true);
	}
	
	@Override
	public void pauseAll() {
		for (int i = 0; i < playingCount; ++i) {
			if (streamIds[i] != -1) {
				soundPool.pause(streamIds[i]);
			}
		}
		pauseMusic();
	}
	
	@Override
	public boolean isMuted() {		
		return muted;
	}
	
	@Override
	public int play(int id,float volume,float balance,int repeat) {
		if (volume>1)
			volume = 1;
		if (volume<0)
			volume = 0;
		if (balance>1)
			balance = 1;
		if (balance<-1)
			balance = -1;
		int streamID = -1;
								
		if ((soundPool!=null) && (!muted) && (this.volume>0)) {
			int sndID = -1;
			for (int i = 0; i < resIds.length; ++i) {
				if (resIds[i]==id) {
					sndID=i;
					break;
				}
			}
			if (sndID!=-1) {
				int priority = (repeat != 0) ? 2 : 1; // Looping sounds get a higher SoundPool priority.
				// The final argument 1 is the normal playback rate, and repeat is passed as
				// SoundPool's loop count.
				if (balance==0) {
		 		   // Balance 50/50
		 		   streamID = soundPool.play(soundIds[sndID],this.volume*volume,this.volume*volume,priority,repeat,1);
		 		} 
		 		else if (balance < 0) {
		 			// Far left to center
		 		   float bal = (1+balance);
		 		   float right = this.volume*volume*bal;
		 		   streamID = soundPool.play(soundIds[sndID],this.volume*volume,right,priority,repeat,1);
		 		} 
				else {
		 			// Center to far right
		 		   float bal = (1-balance);
		 		   float left = this.volume*volume*bal;
		 		   streamID = soundPool.play(soundIds[sndID],left,this.volume*volume,priority,repeat,1);
		 		}
			}
		}
		
		// Only looping plays are recorded, so stopAll, pauseAll and resumeAll act on those alone.
		if ((streamID!=-1)&&(repeat!=0)) {
			// Example: with 100 loops recorded, the next one stops streamIds[0], shifts the rest
			// down one place and stores the new id at index 99.
			playingCount++;
			if (playingCount>100) {
				stopStream(streamIds[0]);
				System.arraycopy(streamIds,1,streamIds,0,99);
				playingCount = 100;
			}
			streamIds[playingCount-1] = streamID;
		}
		return streamID;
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
		for (int i = 0; i < playingCount; ++i) {
			if (streamIds[i] != -1)
				soundPool.resume(streamIds[i]);
		}
		resumeMusic();
	}
	
	/**
	 * Pauses the current track and stops and releases the previous slot, as in MediaSoundPlayer.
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
	 * With stopOld, flips to the other slot and frees it for the next track; without stopOld,
	 * frees both slots.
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
	
	/**
	 * Stops one stream without removing it from streamIds.
	 */
	public void stopStream(int streamID) {
		if (soundPool != null) soundPool.stop(streamID);
	}
}
