/*
 * Keeps the game's settings and up to seven player profiles on disk, and drives the online sync of
 * the active profile. Settings go to main.dat as a serialized object. A profile goes to its slot
 * file as a checksummed byte layout, with two internal backups and, when external storage is
 * mounted, a copy in an external save folder; the current scene's state goes to one shared
 * game.dat. Loading falls back from the internal file to the external copy and then to the
 * backups, and a profile whose checksum or score range fails has its progress reset. update()
 * polls the loader thread each frame and, by its status, sends the sync, asks for a new profile
 * name on a clash, waits to retry or imports server profiles.
 */
package game.jewelxmas;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import game.engine.ByteCodec;
import game.engine.Scene;

/**
 * The methods share the scratch fileNames list, so each one rebuilds it before use. They also
 * share the sync flags, which update, scheduleOnlineSync and onNameEntered hand between them.
 */
public class DataHolder
{
	/**
	 * Global settings, written whole to main.dat by saveGlobalData and restored field by field by
	 * loadGlobalData through copySaveData.
	 */
	public static class SaveData implements Serializable
	{
		/**
		 * serial UID
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * -1 means no slot is active; saveCurrentSlot skips saving for any value outside
		 * 0..SLOT_COUNT-1, and scheduleOnlineSync does nothing while it is -1.
		 */
		public int currentSlot    = -1;//slot currently used
        public int gameMode       = 0;
        public boolean userExit   = true;//when set, scene state isn't saved with the profile

        public float AudioVolume  = 0;//total audio volume
        public boolean AudioOn    = true;//audio on/off
	}
	
	/**
	 * Slot files hold a profile in the byte layout of writeProfileBytes plus a checksum. It stays
	 * Serializable so readProfileFile also accepts a profile stored as a plain object.
	 */
	public static class SaveDataProfile implements Serializable
	{
		/**
		 * serial UID
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * saveSlot sets this to the active scene name, or to "" when userExit is set. loadSlot
		 * restores scene data only for a non-empty view other than "menu".
		 */
		public String view          = "";//current scene
        public String name          = "";//Profile name
        
        public int timestamp        = 0;//seconds since 1970
        /**
         * Stored in one signed byte, so values above 127 read back negative.
         */
        public int level            = 0;//overal level
        public int puzzles_passed   = 0;
        
        /**
         * isProfileValid accepts camp_score 0..220000 and surv_score 0..70000; outside that,
         * resetProfile zeroes the progress.
         */
        public int camp_score       = 0;
        public int surv_score       = 0;
        
        public byte []imei  = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,};//18-byte device identifier
	};
	
	//game data holders
	
	private SaveData          saveData       = new SaveData();
	private SaveDataProfile   currentProfile = new SaveDataProfile();
	/**
	 * Scratch list of a slot's file names: index 0 is N.dat, 1 is N.bk0, 2 is N.bk1, and the other
	 * entries stay empty.
	 */
	private String []fileNames               = { "", "", "", "", "", "", "", "", "", "" };
	
    private boolean             loaderBusy = false;
    private boolean             nameEntryPending = false;//true, when user need to enter name to save his progress
    
    /**
     * Slot captured when a sync is scheduled; a name clash is acted on only if the player is still
     * on that slot.
     */
    private int                 lastSlot = -1;//slot to save
    private boolean             onlineCheckPending = false;//slot save check is pending
    private boolean             onlineSyncPending = false;//slot for online save is pending
    private String          	pendingName = "";
    private boolean             saveBlocked = false;
    /**
     * Counted down by GameState.elapsedTime in update; the sync is sent or rescheduled only once
     * it reaches 0 or below.
     */
    private float				timer = 0f;//delay before the next online check
	
	/**
	 * Called once per frame. It returns before touching the timer while a name prompt is open, so
	 * the countdown pauses until onNameEntered clears the flag.
	 */
	public void update()
	{
		//do not check online while entering name
		if(nameEntryPending)
			return;

		timer -= GameState.elapsedTime;
		
		//update loader thread
		GameState.loaderThread.pollState();
		
		int loaderStatus = GameState.loaderThread.getStatus();
		// Status 1 means the loader is working; no status is handled until it leaves that state.
		loaderBusy = (loaderStatus == 1);				

		//if something extern started checks.
		if(!loaderBusy && (onlineSyncPending || GameState.loaderThread.getPendingType() == 3))
		{
			
			//check for end of profile check
			loaderStatus = GameState.loaderThread.getStatus();
			// The statuses are read only when a sync is pending here or the loader reports pending
			// type 3.
			switch(loaderStatus)
			{
			case 0://idle: send the pending sync, unless a failure's retry delay still runs
				if(onlineSyncPending && timer <= 0.0f)
					GameState.loaderThread.requestSync(currentProfile);
				break;
			case 10://synced
				onlineSyncPending = false;
				break;
			// The loader's result text becomes the default name in the prompt, and the scene stops
			// taking input until onNameEntered re-enables it. Clearing onlineSyncPending stops
			// case 0 from resending while the prompt is open.
			case 13:
				if(saveData.currentSlot == lastSlot)
				{
					pendingName = GameState.loaderThread.getResultText();
					Scene pausedScene = GameState.screenManager.getScene(GameState.screenManager.getCurrentSceneName());
					if(pausedScene != null)
						pausedScene.setInteractive(false);
					ByteCodec.showNameInput("Profile named "+currentProfile.name+" is already exists in online profiles, please type different unique name.", pendingName, 100);					
					nameEntryPending = true;
					onlineSyncPending = false;
				}
				break;
			// Marks a retry and starts a 10-unit delay; the check below fires once the timer runs
			// out and saving is not blocked.
			case 2:
				onlineCheckPending = true;
				timer = 10f;
				break;					
			
			// Server profiles not found locally are written into free slots, and the pending sync
			// is cleared.
			case 12:
				importServerProfiles();
				onlineSyncPending = false;
				break;
			}
			
			// Reschedules a retry from case 2, or a request that scheduleOnlineSync deferred while
			// the loader was busy.
			if(onlineCheckPending && !saveBlocked && timer <= 0.0f)
			{
				scheduleOnlineSync();
			}
		}
	}
	
	/**
	 * While true, update does not reschedule a pending online check.
	 */
	public void setSaveBlocked(boolean saveBlocked)
	{
		this.saveBlocked = saveBlocked;
	}
	
	/**
	 * Fills dest from the first readable copy of a slot whose profile has a non-empty name, and
	 * returns whether one was found; dest stays untouched on false. With readSceneData, it also
	 * feeds game.dat to the profile's scene.
	 */
	private boolean loadSlot(int slot, boolean readSceneData, SaveDataProfile dest)
	{
		Object fileData = null;
		boolean result=true;
		SaveDataProfile profile;
		boolean requestExternal = false;
		int endAttempt = 3;
		
		for(int i=0;i<fileNames.length;i++)
			fileNames[i]="";
		
		fileNames[0]=slot+".dat";
		for(int i=1;i<=2;i++)
		{
			fileNames[i]=slot+".bk"+(i-1);
		}		
		result = false;
		int startReadAttempt = 0;
		int currentAttempt = startReadAttempt;		
		
		// Order of reads: internal N.dat; the same name on external storage, since requestExternal
		// holds currentAttempt at 0 for one more pass; internal N.bk0; N.bk1; then fileNames entry
		// 3. An empty profile name counts as a failed read, so the search moves on.
		do
		{
			if(currentAttempt>startReadAttempt)
				GameState.logDebug("Trying to load "+fileNames[currentAttempt]+" after read error");
			
			if(requestExternal)
			{
				fileData=readProfileFile(fileNames[currentAttempt], true);
				requestExternal = false;
			}
			else
			{
				fileData=readProfileFile(fileNames[currentAttempt], false);
				
				if(currentAttempt==startReadAttempt)
					requestExternal = true;
				else
					requestExternal = false;
			}
			
			// readProfileFile has already reset the progress of a profile that failed its checksum
			// or range test, so such a profile still loads here, with its name kept.
			if(fileData!=null && fileData instanceof SaveDataProfile)
			{
				profile = (SaveDataProfile)fileData;
				
				if(profile.name.length()>0) //valid profile
				{						
					//copy loaded profile to current
					copyProfile(dest, profile);
					
					//do read followed scene
					if(readSceneData)
					{
						//try to read game first
						fileData = readProfileFile("game.dat", false);

						//if null, try to read from backup
						if(fileData==null)
							fileData = readProfileFile("game.dat", true);

						//set readed scene data
						try
						{
							// Scene data is applied only when the global settings say the game was
							// not left by the user, and never for the menu scene. Any exception
							// from setSceneData is swallowed, so a bad game.dat leaves the profile
							// loaded.
							if(fileData!=null && !getSaveData().userExit && profile.view.length()>0 && !profile.view.equals("menu"))
								GameState.screenManager.setSceneData(profile.view, fileData);
						}
						catch (Exception ex)
						{
						}
					}
					result=true;
				}
				else					
				{
					GameState.logDebug("ERROR load: Slot "+slot+" has profile with empty name");
				}
			}
			
			if(result && currentAttempt>startReadAttempt)
				GameState.logDebug("Load from "+fileNames[currentAttempt]+" succeed!");

			// A failed internal read of the main file leaves requestExternal set, so the index
			// stays put and the next pass reads the external copy.
			if(!result && !requestExternal)
			{
				currentAttempt++;
			}
		} while(!result && currentAttempt <= endAttempt);		
		
		//if I need to update backup files
		if(currentAttempt > startReadAttempt + 2 && currentAttempt <= endAttempt)
		{
			// Only a loop that stopped at attempt 3 gets here: a full failure ends at 4, and a
			// success on the main file or a backup stops at 0 to 2. It then passes index 2.
			rotateBackups(""+slot, currentAttempt - 1);
		}
		
		return result;
	}	
	
	/**
	 * Copies each file from fileNames[failedIndex] onward into the slots starting at N.bk0, one
	 * step earlier each time. With index 2, N.bk1 is copied over N.bk0 once and the loop ends.
	 */
	private void rotateBackups(String name, int failedIndex)
	{
		byte []data;
		FileInputStream fin=null;
		int available;
		boolean readOK;
		
		// With index 1 there is nothing later to move up, so the files are left as they are.
		if(failedIndex == 1)
			return;
		
		for(int i=0;i<fileNames.length;i++)
			fileNames[i]="";
		
		fileNames[0]=name+".dat";
		for(int i=1;i<=2;i++)
		{
			fileNames[i]=name+".bk"+(i-1);
		}		
		
		int i = 1;
		do
		{	
			readOK = false;
			try {
				fin = GameState.mainActivity.openFileInput(fileNames[failedIndex]);
				available = fin.available();
				readOK = true;
			} catch (Exception e) {
				available = 0;
				readOK = false;
			}
			
			if(readOK)
			{
				data = new byte[available];
				
				try {
					fin.read(data);
					fin.close();
					readOK = true;
				} catch (Exception e) {
					readOK = false;
				}
				
				if (readOK)
				{
					writeFile(fileNames[i], data);
				}
			}
			failedIndex++; i++;
		} while(failedIndex <= 2);
	}	
	
	//schedule an online save check of the current slot
	public void scheduleOnlineSync()
	{
		// Arms a sync of the active slot for update to send. The timer is set to 0 so case 0 fires
		// on the next poll, and lastSlot records which slot the request belongs to.
		boolean validProfile = false;
		
		// The loader is busy, so only the retry flag is set; update calls this again once the
		// loader is free and the timer has run out.
		if(GameState.loaderThread.getStatus() == 1)
		{
			onlineCheckPending = true;
			return;
		}
		
		// No slot, or a name prompt is open: nothing is scheduled, and onlineCheckPending keeps
		// its value.
		if(saveData.currentSlot == -1 || nameEntryPending)
		{
			timer = 0f;
			return; 
		}
		
	
		//reset current profile, if its scores are out of range
		validProfile = isProfileValid(currentProfile);
		if(!validProfile)
		{
			resetProfile(currentProfile);
		}
		
		lastSlot = saveData.currentSlot;
		onlineSyncPending = true;
		nameEntryPending = false;
		onlineCheckPending = false;
		// With the timer at 0, the next update call in which the loader is idle sends requestSync
		// right away.
		timer = 0f;
	}

	/**
	 * Clears progress and the stored scene, but keeps name, timestamp and imei, so a reset profile
	 * still counts as valid in loadSlot.
	 */
	public void resetProfile(DataHolder.SaveDataProfile profile)
	{
		profile.view = "";
		profile.level = 0;
		profile.puzzles_passed = 0;
		
		profile.camp_score = 0;
		profile.surv_score = 0;
	}

	/**
	 * The path must contain '/'. The part before the last '/' is added to the external storage
	 * root, for example "/a/b/3.dat" opens "<root>/a/b/3.dat". Returns null if the media is not
	 * mounted, the path has no '/', or the open fails.
	 */
	public FileInputStream openExternalInput(String filePath)
	{
		FileInputStream finp=null;
		
		//check for media
		boolean MediaAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if(!MediaAvailable)
			return null;
		
		//separate dir from name
		int off = filePath.lastIndexOf('/');
		if(off == -1)
			return null;
		
		String fileName = filePath.substring(off+1);
		String dirPath = filePath.substring(0, off);		
		
		String rootDir = Environment.getExternalStorageDirectory().getPath();
		File extDir = new File(rootDir+dirPath);
		File extFile = new File(extDir, fileName);
		try
		{
			finp = new FileInputStream(extFile);
		}
		catch (Exception e)
		{
				
		}
		
		return finp;
	}

	/**
	 * Same path rule as openExternalInput; the folder is created first, and any failure returns
	 * null.
	 */
	public FileOutputStream openExternalOutput(String filePath)
	{
		FileOutputStream fout=null;
		
		//check for media
		boolean MediaAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if(!MediaAvailable)
			return null;
		
		//separate dir from name
		int off = filePath.lastIndexOf('/');
		if(off == -1)
			return null;
		
		String fileName = filePath.substring(off+1);
		String dirPath = filePath.substring(0, off);		
		
		String rootDir = Environment.getExternalStorageDirectory().getPath();
		File extDir = new File(rootDir+dirPath);
		File extFile = new File(extDir, fileName);
		try
		{
			extDir.mkdirs();
			fout = new FileOutputStream(extFile);
		}
		catch (Exception e)
		{
				
		}
		
		return fout;
	}	
	
	public SaveData getSaveData() 
	{
		return saveData;
	}

	public SaveDataProfile getCurrentProfile()
	{
		return currentProfile;
	}

	/**
	 * Byte count of the layout in writeProfileBytes: two length bytes, two bytes per char, a
	 * 4-byte timestamp, two single bytes, two 4-byte scores and 18 imei bytes. For name "Ann" and
	 * view "menu": 2+6+8+4+1+1+4+4+18 = 48.
	 */
	public int profileByteSize(SaveDataProfile profile)
	{
		if(profile==null)
			return 0;
		
		return 1+1 + profile.name.length()*2 + 
				        profile.view.length()*2 +
				            4 + //time
				                    1 +
				                        1 +
				                            4 +
				                                4 +
				                                    18 //ime[count]
				                                    ;		
	}

	/**
	 * Same result as computeChecksum on serializeProfile's bytes, keyed by the profile's own
	 * timestamp. A changed field or a changed timestamp gives a different value.
	 */
	public int computeProfileChecksum(SaveDataProfile profile)
	{
		byte []data = serializeProfile(profile);
		
		byte []checksum = new byte[4];
		byte []key = new byte[4];

		ByteCodec.writeInt(profile.timestamp, key, 0);
		ByteCodec.writeInt(ByteCodec.hash(data, 0, data.length), checksum, 0);
		// Swaps the first and last bytes of the hash before scrambling.
		byte b = checksum[0];
		checksum[0] = checksum[3]; checksum[3] = b;

		// The 4 timestamp bytes are the scramble key, so equal data saved at different times gets
		// different checksums.
		ByteCodec.scramble(checksum, key);
		
		return ByteCodec.readInt(checksum, 0);
	}

	/**
	 * Used when writing a profile; it must match computeProfileChecksum step for step, or
	 * readProfileFile would reset every profile it loads.
	 */
	public int computeChecksum(byte []data, int timestamp)
	{
		byte []checksum = new byte[4];
		byte []key = new byte[4];

		ByteCodec.writeInt(timestamp, key, 0);
		ByteCodec.writeInt(ByteCodec.hash(data, 0, data.length), checksum, 0);
		byte b = checksum[0];
		checksum[0] = checksum[3]; checksum[3] = b;

		ByteCodec.scramble(checksum, key);
		
		return ByteCodec.readInt(checksum, 0);
	}
	
	/**
	 * Writes the global settings and then, if a valid slot is active, that slot. Timing restarts
	 * through GameState.resetTimer.
	 */
	public void saveCurrentSlot()
	{
		// Nothing is saved while the loading scene is shown, or before the screen manager exists.
		if(GameState.screenManager == null || GameState.screenManager.getCurrentSceneName().equals("loading"))
			return;
		
		//store global data into slot
		saveGlobalData();
		
		int curSlot = saveData.currentSlot;
		
		if(curSlot>=0 && curSlot<SLOT_COUNT)
		{					
			saveSlot(curSlot);
		}
		
		GameState.resetTimer();
	}	
	
	//data usage
	final static int SLOT_COUNT = 7;
    
    /**
     * Reads a slot's profile through the full fallback order, without touching the current profile
     * or any scene data.
     */
    public boolean loadProfile(int slot, SaveDataProfile profile)
    {
        return loadSlot(slot, false, profile);
    }

	public boolean loadSlotInCurrent(int slot, boolean readSceneData)
	{
        return loadSlot(slot, readSceneData, currentProfile);
	}

	//special function, just copy current to one of save slots
	public int saveSlot(int slotid)
	{
		// Returns 0 on success, 1 for a slot outside 0..6 or an unnamed current profile, and 2
		// when the profile file could not be written.
		if(slotid<0 || slotid>=SLOT_COUNT)
			return 1;
	
		String fileName=null;
		
		if(currentProfile.name.length()==0)
			return 1;
		
		// The saved view decides what loadSlot restores later; with userExit set, it is cleared so
		// no scene state is tied to the profile.
		if(!saveData.userExit)
			currentProfile.view = GameState.screenManager.getCurrentSceneName();
		else
			currentProfile.view = "";
		
		//shift current files into backups before writing
		shiftBackups(""+slotid);

		//in any case write profile data
		fileName=slotid+".dat";
		// shiftBackups has already copied N.bk0 to N.bk1 and N.dat to N.bk0, so this overwrite
		// keeps the two previous saves.
		if(writeSaveFileWithChecksum(fileName, currentProfile))
		{
			if(!saveData.userExit) //store scene state too
			{
				// game.dat is one file for all slots, written only after the profile write
				// succeeds; its own result is ignored.
				Object gameData = GameState.screenManager.getSceneData(currentProfile.view);
				if(gameData!=null)
				{
					fileName="game.dat";
					writeSaveFileWithChecksum(fileName, gameData);
				}
			}
		}
		else
			return 2;
		
		return 0;	
	}
	
	/**
	 * Writes a new profile straight to N.dat and returns 0, 1 or 2 like saveSlot. It neither
	 * rotates backups nor makes this profile current.
	 */
	public int createProfile(int slot, String name)
	{
		if(slot<0 || slot>=SLOT_COUNT || name.length()==0)
			return 1;
		
		SaveDataProfile profile = new SaveDataProfile();
		
		profile.view = "help";
        profile.name = name;

        // Seconds since 1970, cast to int; this value also keys the profile's checksum.
        profile.timestamp = (int) (System.currentTimeMillis() / 1000L);
        
        //fill imei
        for(int i=0;i<GameState.deviceId.length();i++)
        	profile.imei[i] = ByteCodec.charToByte(GameState.deviceId.charAt(i));
        
        if(writeSaveFileWithChecksum(""+slot+".dat", profile))
        	return 0;
        else
        	return 2;
	}

	/**
	 * Returns false for an empty name, a name already used by any slot's readable profile, or a
	 * failed write. On success the global settings are saved too.
	 */
	public boolean tryCreateProfile(int slot, String name)
	{
		if(name.length()>0)
        {
			try 
			{
				GameState.mainActivity.fileList();
			} catch (Exception e) {
				
			}
			
			//find current name in lists
			boolean found = false;
	    	//check for profiles existence
			SaveDataProfile adata = new SaveDataProfile(); 
	        // loadProfile uses backups and the external copy, so a name that survives only in a
	        // backup still counts as taken.
	        for(int i=0;i<DataHolder.SLOT_COUNT;i++)
	        {
	        	if(GameState.gameData.loadProfile(i, adata) && adata.name.equals(name))
	        	{
	        		found = true;
	        	}
	        }
	        
	        if(found)
	        	return false;
	        
			if(createProfile(slot, name) != 0)
				return false;
			saveGlobalData();
	        return true;
        }
		return false;
	}
	
	/**
	 * Removes the slot's internal main file and both backups, and the external main file when
	 * storage is mounted. If the slot was active, it is cleared first so that saveGlobalData
	 * stores -1.
	 */
	public void deleteSlot(int slotid)
	{
		//if this slot currently used - set -1
		if(getSaveData().currentSlot == slotid)
			getSaveData().currentSlot = -1;		
		
		String fileName = ""+slotid+".dat";
		
		try
		{
			GameState.mainActivity.deleteFile(fileName);
		}
		catch (Exception e)
		{
		}
		
		for(int i=0;i<2;i++)
		{
			fileName = ""+slotid+".bk"+i;
			try
			{
				GameState.mainActivity.deleteFile(fileName);
			}
			catch (Exception e)
			{
			}
		}
		
		
		boolean MediaAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		//delete on external storage
		if(MediaAvailable)
		{
			String rootDir = Environment.getExternalStorageDirectory().getPath();
			String fileDir = "/NorthwindSoft/saves/JewellustXmasFree/";
			File extDir = new File(rootDir+fileDir.substring(0, 38));//save folder without trailing slash
			File extFile = new File(extDir, slotid+".dat");
			try
			{
				extFile.delete();
			}
			catch (Exception e)
			{
			}					
		}
		saveGlobalData();
	}
	
	/**
	 * The array is sized by profileByteSize, so writeProfileBytes fills it exactly.
	 */
	public byte[] serializeProfile(SaveDataProfile profile)
	{
		byte[] res = new byte[profileByteSize(profile)];
		if(writeProfileBytes(profile, res, 0))
			return res;
		else
			return null;
	}
	
	/**
	 * Returns false for a null array or one too short from off; otherwise writes the layout
	 * counted by profileByteSize. The size check assumes two bytes per char, as profileByteSize
	 * does.
	 */
	public boolean writeProfileBytes(SaveDataProfile profile, byte []data, int off)
	{
		int psz;
		if(data == null)
			return false;
		psz = profileByteSize(profile);
		if(data.length < psz + off)
			return false;
		
        // Each string length is stored in one signed byte, so deserializeProfile accepts only
        // lengths 0..127.
        data[off++] = (byte) profile.view.length();
        for(int i=0; i<profile.view.length(); i++)
        {
            off += ByteCodec.writeChar(profile.view.charAt(i), data, off);
        }
        data[off++] = (byte) profile.name.length();
        for(int i=0; i<profile.name.length(); i++)
        {
            off += ByteCodec.writeChar(profile.name.charAt(i), data, off);
        }
        off += ByteCodec.writeInt(profile.timestamp, data, off);        
        data[off++] = (byte) profile.level;
        data[off++] = (byte) profile.puzzles_passed;
        
        off += ByteCodec.writeInt(profile.camp_score, data, off);
        off += ByteCodec.writeInt(profile.surv_score, data, off);
        
        // Copies the whole imei array, 18 bytes for profiles created by this class, matching the
        // 18 in profileByteSize.
        for(int i=0;i<profile.imei.length;i++)
        	data[off++] = profile.imei[i];
        
        return true;
	}	
	
	/**
	 * Reverses writeProfileBytes. Before reading, both length bytes are checked to lie inside the
	 * array and to be non-negative, and the full size they imply must fit.
	 */
	public boolean deserializeProfile(SaveDataProfile profile, byte []data, int off)
	{
		int i;
		int psz;
		//both length bytes must be in the data and not negative
		if(data==null || profile == null || data.length <= off || data[off] < 0 || data.length <= off + 1 + 2*data[off])
			return false;
		
		// Example: view length 4 at data[0] puts the name length byte at index 1+8 = 9. With a
		// name of 3 chars, psz = 2+8+6+32 = 48.
		psz = 1 + 1+2*data[off];
		psz += 2*data[off + 1 + 2*data[off]];
		psz += 4 + 1 + 1 + 4 + 4 + 18;
		
		if(data[off + 1 + 2*data[off]] < 0 || data.length < psz + off)
			return false; 
		
		//read all data to profile
		int len = data[off++];
		char []cbuf=new char[len];
		for(i=0;i<len;i++)
		{
			cbuf[i] = ByteCodec.readChar(data, off);
			off += 2;
		}
		profile.view = new String(cbuf);

		len = data[off++];
		cbuf=new char[len];
		for(i=0;i<len;i++)
		{
			cbuf[i] = ByteCodec.readChar(data, off);
			off += 2;
		}
		profile.name = new String(cbuf);

		profile.timestamp = ByteCodec.readInt(data, off); off += 4;
		// Read as signed bytes, which matches the byte casts used when writing.
		profile.level = data[off++];
		profile.puzzles_passed = data[off++];
		
		profile.camp_score = ByteCodec.readInt(data, off); off += 4;
		profile.surv_score = ByteCodec.readInt(data, off); off += 4;
		
		for(i=0;i<profile.imei.length;i++)
			profile.imei[i] = data[off++];
		
		return true;			
	}
	
	/**
	 * Writes the whole array to an internal private file, replacing any file of that name.
	 */
	public boolean writeFile(String fileName, byte []data)
	{
		return writeFileLength(fileName, data, -1);
	}
	public boolean writeFileLength(String fileName, byte []data, int length)
	{
		FileOutputStream fout=null;
		
		boolean result = false;
		
		// The empty else belongs to the inner if, so an explicit length is kept as given, and only
		// a null array sets the length to 0.
		if(data!=null)
			if(length==-1)
				length = data.length;
			else;
		else
			length = 0;
		try
		{
			fout = GameState.mainActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
		}
		catch (Exception e)
		{
			fout=null;
		}
		if(fout!=null)
		{
			try
			{
				fout.write(data, 0, length);
				result = true;				
			}
			catch (Exception e)
			{
				result = false;
			}
			try{ fout.flush();fout.close(); } catch(Exception e) {}			
		}
		return result;		
	}
	
	/**
	 * Copies backups upward before a new save: N.bk0 to N.bk1 first, then N.dat to N.bk0, so
	 * nothing is overwritten before it is copied. Returns true only when both copies were written.
	 */
	private boolean shiftBackups(String name)
	{
		int i;
		byte []data;
		FileInputStream fin=null;
		int available;
        int restored = 0;
        boolean readOK;
        
        for(i=0;i<fileNames.length;i++)
        	fileNames[i]="";
        
        fileNames[0]=name+".dat";
        for(i=1;i<=2;i++)
        {
            fileNames[i]=name+".bk"+(i-1);
        }
        
        {
        	restored = 0;
        	i = 1;
	        do
	        {	
	        	readOK = false;
			try {
				fin = GameState.mainActivity.openFileInput(fileNames[i]);
		        	available = fin.available();
		        	readOK = true;
	            } catch (Exception e) {
		        	available = 0;
	        		readOK = false;
	            }
	            
	            if(readOK)
	            {
	            	data = new byte[available];
	            	
	            	try{ fin.read(data); fin.close(); readOK = true; } catch(Exception e) { readOK = false; }
	            	
		            if (readOK)
		            {
	            		if ( writeFile(fileNames[i+1], data))
	            			restored++;
		            }            
	            }	            
	        	// Counting down from 1 to 0 keeps this order; going upward would copy N.dat into
	        	// N.bk0 before N.bk0 had been saved to N.bk1.
	        	i--;
	        } while (i>=0);
        }
		
		//return result flag
		return (restored==2);
	}
	
	public void copySaveData(SaveData target, SaveData source)
	{
		target.currentSlot = source.currentSlot;
		target.gameMode = source.gameMode;
		target.userExit = source.userExit;
		target.AudioVolume  = source.AudioVolume;
		target.AudioOn = source.AudioOn;
	}
	/**
	 * imei is copied element by element into the target's own array, so the two profiles never
	 * share it. The source array must be at least as long as the target's.
	 */
	public void copyProfile(SaveDataProfile target, SaveDataProfile source)
	{
		target.view = source.view;
		target.name = source.name;
		target.timestamp = source.timestamp;
		target.level = source.level;
		target.puzzles_passed = source.puzzles_passed;
		target.camp_score = source.camp_score;
		target.surv_score = source.surv_score;
		
		for(int i=0;i<target.imei.length;i++)
			target.imei[i] = source.imei[i];			
	}
	
	/**
	 * Writes the object followed by the GameState.useBackBuffer flag, once to internal storage and
	 * once to the external folder, in the form readObjectFile reads back.
	 */
	private boolean writeSaveFile(String fileName, Object do_object)
	{
		boolean result = false;
		FileOutputStream fout=null, ext_fout=null;
		ObjectOutputStream oout=null;
		
		//write to internal storage
		try
		{
			fout = GameState.mainActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
		}
		catch (Exception e)
		{
			fout=null;
		}
		 if(fout!=null)
		 {
			oout = null;
			try
			{
				oout = new ObjectOutputStream(fout);
			}
			catch (Exception e)
			{
		
			}
			
			if(oout!=null)
			{
				try
				{
					oout.writeObject(do_object);
					result = true;
				}
				catch (Exception e)
				{
		
				}
				try
				{
					// readObjectFile reads this trailing boolean back into
					// GameState.useBackBuffer.
					oout.writeBoolean(GameState.useBackBuffer);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				//finish write operation.
				try{ oout.flush();oout.close(); } catch(Exception e) {}
			}
			
			try{ fout.flush();fout.close(); } catch(Exception e) {}
		}
		 
		//copy to external storage
		ext_fout = openExternalOutput("/NorthwindSoft/saves/JewellustXmasFree/"+fileName);
		oout = null;
		// The external copy is written even if the internal one failed, and its success alone is
		// enough to return true.
		if(ext_fout!=null)
		{
			try
			{
				oout = new ObjectOutputStream(ext_fout);
			}
			catch (Exception e)
			{
		
			}
			if(oout!=null)
			{
				try
				{
					oout.writeObject(do_object);
					result = true;
				}
				catch (Exception e)
				{
				}
				try{ oout.writeBoolean(GameState.useBackBuffer);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			try{ oout.flush();oout.close(); } catch(Exception e) {}
			try{ ext_fout.flush();ext_fout.close(); } catch(Exception e) {}
		}
		
		return result;
	}
	
	/**
	 * Profiles are written as a length int, the layout bytes and a checksum int, and any other
	 * object is written as a plain serialized object. The same data goes to internal storage and,
	 * when mounted, to the external folder. Returns true if either copy was written.
	 */
	private boolean writeSaveFileWithChecksum(String fileName, Object do_object)
	{
		boolean result = false;
		FileOutputStream fout=null, ext_fout=null;
		ObjectOutputStream oout=null;
		byte []profileBytes=null;
		int timestamp=0;
		
		//write to internal storage
		try
		{
			fout = GameState.mainActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
		}
		catch (Exception e)
		{
			fout=null;
		}
		
		// The profile is serialized once here, so both copies get the same bytes and checksum.
		if(do_object instanceof SaveDataProfile)
		{
			SaveDataProfile profile = (SaveDataProfile)do_object;
			timestamp = profile.timestamp;
			profileBytes = serializeProfile(profile);
		}
		
		 if(fout!=null)
		 {
			oout = null;
			try
			{
				oout = new ObjectOutputStream(fout);
			}
			catch (Exception e)
			{
		
			}
			
			if(oout!=null)
			{
				try
				{
					if(do_object instanceof SaveDataProfile)
					{
						oout.writeInt(profileBytes.length);
						oout.write(profileBytes);
						oout.writeInt(computeChecksum(profileBytes, timestamp));
					}
					else
					{
						oout.writeObject(do_object);
					}
					result = true;
				}
				catch (Exception e)
				{
		
				}

				//finish write operation.
				try{ oout.flush();oout.close(); } catch(Exception e) {}
			}
			
			try{ fout.flush();fout.close(); } catch(Exception e) {}
		}
		 
		//copy to external storage
		ext_fout = openExternalOutput("/NorthwindSoft/saves/JewellustXmasFree/"+fileName);
		oout = null;
		if(ext_fout!=null)
		{
			try
			{
				oout = new ObjectOutputStream(ext_fout);
			}
			catch (Exception e)
			{
		
			}
			if(oout!=null)
			{
				try
				{
					if(do_object instanceof SaveDataProfile)
					{
						oout.writeInt(profileBytes.length);
						oout.write(profileBytes);
						oout.writeInt(computeChecksum(profileBytes, timestamp));
					}
					else
						oout.writeObject(do_object);
					result = true;
				}
				catch (Exception e)
				{
				}
			}
			try{ oout.flush();oout.close(); } catch(Exception e) {}
			try{ ext_fout.flush();ext_fout.close(); } catch(Exception e) {}
		}
		
		return result;
	}
	
	/**
	 * Restores the global settings through the same fallback order as loadSlot, but reading plain
	 * objects. If no copy loads, the current defaults are written out so later loads find a file.
	 */
	public boolean loadGlobalData()
	{
		int i;
		boolean result;
		int startReadAttempt;
		Object fileData = null;
		boolean requestExternal;
		int maxAttempt = 3;
		
		SaveData loadedData=null;
		
		for(i=0;i<fileNames.length;i++)
			fileNames[i]="";

		String name = "main";
		fileNames[0]=name+".dat";
		for(i=1;i<=2;i++)
		{
			fileNames[i]=name+".bk"+(i-1);
		}		
		result = false;
		startReadAttempt = 0;
		int currentAttempt = startReadAttempt;
		requestExternal = false;
		
		do
		{
			if(currentAttempt>startReadAttempt)
				GameState.logDebug("Trying to load "+fileNames[currentAttempt]+" after read error");
			
			if(requestExternal)
			{
				fileData=readObjectFile(fileNames[currentAttempt], true);
				requestExternal = false;
			}
			else
			{
				fileData=readObjectFile(fileNames[currentAttempt], false);
				
				if(currentAttempt==startReadAttempt)
					requestExternal = true;
				else
					requestExternal = false;
			}
			
			if(fileData!=null && fileData instanceof SaveData)
			{
				loadedData = (SaveData)fileData;
				
				//copy game data
				copySaveData(saveData, loadedData);

                // Clamps the loaded volume to 0.05..1.0: a stored 0.0 becomes 0.05, and 1.5
                // becomes 1.0.
                if(saveData.AudioVolume < 0.05f)
                    saveData.AudioVolume = 0.05f;
                if(saveData.AudioVolume > 1.0f)
                    saveData.AudioVolume = 1.0f;
                if(GameState.soundPlayer != null)
                {
                    GameState.soundPlayer.setMuted(!saveData.AudioOn);
                }
				
				result=true;
			}
			
			if(result && currentAttempt>startReadAttempt)
				GameState.logDebug("Load from "+fileNames[currentAttempt]+" succeed!");

			if(!result && !requestExternal)
			{
				currentAttempt++;
			}
		} while(!result && currentAttempt <= maxAttempt);		
		
		//if I need to update backup files
		if(currentAttempt > startReadAttempt + 2 && currentAttempt <= maxAttempt)
		{
			rotateBackups(name, currentAttempt - 1);
		}
		
		// Nothing readable was found, so the defaults in saveData are saved as a fresh main.dat.
		if(!result)//create profile, if not exists
			saveGlobalData();
		
		GameState.resetTimer();
		
		return result;		
	}
	
	//save files, kept also in shared storage, are read back only as the game's own classes and arrays
	private static ObjectInputStream openSaveStream(FileInputStream in) throws IOException
	{
		// Every class descriptor in the stream goes through this check before any object is built.
		return new ObjectInputStream(in)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				// Passes the game's own classes, arrays of them, and primitive arrays: "[B"
				// passes, while "java.util.ArrayList" throws, so readObject fails and the caller
				// gets null.
				if(!desc.getName().matches("(\\[+L)?game\\.jewelxmas\\..+|\\[+[ZBCSIJFD]"))
					throw new InvalidClassException(desc.getName(), "not a save class");
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * Returns the first object in the file, or null if it cannot be opened or read. When the
	 * trailing boolean can be read, it also sets GameState.useBackBuffer.
	 */
	public Object readObjectFile(String fileName, boolean external)
	{
		FileInputStream pfin=null;
		ObjectInputStream oin=null;
		Object result=null;
		
		pfin = null;
		if(external)
			pfin = openExternalInput("/NorthwindSoft/saves/JewellustXmasFree/"+fileName);
		else
		try
		{
			pfin = GameState.mainActivity.openFileInput(fileName);
		}
		catch (Exception e)
		{

		}
		
		oin = null;
		if(pfin!=null)
		{
			try
			{
				oin = openSaveStream(pfin);
			}
			catch (Exception e)
			{
		
			}
			if(oin!=null)
			{
				try
				{
					result = oin.readObject();
				}
				catch (Exception e)
				{
					
				}
					
				//read game parameters
				boolean data = false;
				boolean readOK=false;
				try
				{
					data = oin.readBoolean();
					readOK = true;
				}
				catch (Exception e)
				{
					readOK = false;
					e.printStackTrace();
				}
				if(readOK)
				{
					if(data)
						GameState.useBackBuffer = true;
					else
						GameState.useBackBuffer = false;					
				}
																			
				try{ oin.close(); } catch(Exception e) {}
			}
		
			
			try{ pfin.close(); } catch(Exception e) {}
		}
		
		return result;
	}

	//reads a profile stored as bytes with a checksum or as a serialized object; invalid profile data is reset
	public Object readProfileFile(String fileName, boolean external)
	{
		// Returns a profile, another serialized object such as scene data, or null. Only profiles
		// get the checksum and range tests.
		FileInputStream pfin=null;
		ObjectInputStream oin=null;
		Object result=null;		
		
		pfin = null;
		if(external)
			pfin = openExternalInput("/NorthwindSoft/saves/JewellustXmasFree/"+fileName);
		else
		try
		{
			pfin = GameState.mainActivity.openFileInput(fileName);
		}
		catch (Exception e)
		{
			
		}
		
		oin = null;
		if(pfin!=null)
		{
			try
			{
				oin = openSaveStream(pfin);
			}
			catch (Exception e)
			{
		
			}
			if(oin!=null)
			{
				try
				{
					result = oin.readObject();
				}
				catch (Exception e)
				{
				}
				
				boolean profileOK = true;
				boolean fromBytes = false;
				int checksum=0;
				// No object could be read, so the file is taken to be the length, bytes and
				// checksum form written by writeSaveFileWithChecksum.
				if(result == null)
				{
					int sz;
					byte []bytes=null;
					try{ sz = oin.readInt(); } catch(Exception e) {sz=0;}
					// Sizes outside 1..999 are ignored and leave result null.
					if(sz <= 0 || sz >= 1000) //limit
						;
					else
					{
						bytes = new byte[sz];
						try{ oin.read(bytes, 0, sz); } catch(Exception e) {bytes=null;}
						if(bytes != null)
						{
							SaveDataProfile profile = new SaveDataProfile();
							if(deserializeProfile(profile, bytes, 0))
							{
								result = profile;							
								fromBytes = true;
							}
						}
					}
				}
				// The checksum is read as the int after the profile data; a read failure clears
				// profileOK.
				if(result instanceof SaveDataProfile)
				{
					try{ checksum = oin.readInt(); } catch(Exception e) {checksum=0;profileOK = false;}
					
					// A byte-form profile without a readable checksum loses its progress. An
					// object-form profile in that state skips the checksum test and gets only the
					// range test.
					if(fromBytes && !profileOK)
						resetProfile((SaveDataProfile)result);
					if(profileOK)
					{
						SaveDataProfile profile = (SaveDataProfile)result;
						// A mismatch resets progress but keeps the name, so the profile still
						// loads.
						if(computeProfileChecksum(profile) != checksum)
							resetProfile(profile);
					}
					if(!isProfileValid((SaveDataProfile)result))
						resetProfile((SaveDataProfile)result);
				}
				
				try{ oin.close(); } catch(Exception e) {}
			}
			
			try{ pfin.close(); } catch(Exception e) {}
		}
		
		return result;
	}
	
	/**
	 * Bounds are inclusive: camp_score 220000 passes, 220001 fails.
	 */
	public boolean isProfileValid(SaveDataProfile profile)
    {
		boolean result = true;
		//profile is invalid if one of following is true
        if (profile.camp_score > 220000 || profile.camp_score < 0)
        {
        	result = false;
        }
        if (profile.surv_score > 70000 || profile.surv_score < 0)
        {
        	result = false;
        }
        
        return result;
    }

	//checks the file in internal and external save folders
	public boolean fileExists(String path)
	{
        // The internal check uses only the name after the last '/', since internal files have no
        // folders. The external check uses the full path under the storage root. A path with no
        // '/' returns false.
        int off = path.lastIndexOf('/');
		if(off == -1)
			return false;
		
		String fileName = path.substring(off+1);
		String dirPath = path.substring(0, off);
		
        
        //first of all check, in internal save folder
		int i;
		
		String fileList[] = {};
		
		try
		{
			fileList = GameState.mainActivity.fileList();
		} catch(Exception e)
		{
			
		}
		
		for(i=0;i<fileList.length;i++)
		{
			if(fileList[i].equals(fileName))
				return true;
		}
		
		//second, look, in external save folder
		//check for media
		boolean MediaAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if(!MediaAvailable)
			return false;
				
		String rootDir = Environment.getExternalStorageDirectory().getPath();
		File extDir = new File(rootDir+dirPath);
		File extFile = new File(extDir, fileName);
		
		return extFile.exists();
	}        
	
	/**
	 * check slot existanse, by checking main file and its backups.
	 * @param slot - slot number
	 * @return true, if the slot exists int memory, false otherwise
	 */
	public boolean hasSaveFiles(int slot)
	{
		//first check main file in internal or external save folder
		if(fileExists("/NorthwindSoft/saves/JewellustXmasFree/"+slot+".dat"))
			return true;
		 
		// The main file is already ruled out in both places, so the list check below adds the
		// internal backups N.bk0 and N.bk1.
		int i;
		
        for(i=0;i<fileNames.length;i++)
        	fileNames[i]="";
        
        fileNames[0]=slot+".dat";
        for(i=1;i<=2;i++)
        {
            fileNames[i]=slot+".bk"+(i-1);
        }		
		
        String fileList[] = {};
        
        try {
			fileList = GameState.mainActivity.fileList();
		} catch (Exception e) {
			
		}
        
        boolean result = false;
        
        for(i=0;!result && i<fileList.length;i++)
        {
        	for(int j=0;j<3;j++)
	        	if(fileList[i].equals(fileNames[j]))
	        	{
	        		result = true;
	        		break;
	        	}
        	if(result)
        		break;
        }
		
		return result;
	}
	
    /**
     * Takes the server's profile list from the loader. Each profile whose name no local slot holds
     * is saved into the first slot that loadProfile cannot read, and the menu then shows the
     * profile list.
     */
    private void importServerProfiles()
    {
        DataHolder.SaveDataProfile localProfile = new DataHolder.SaveDataProfile();
        DataHolder.SaveDataProfile slotProfile = new DataHolder.SaveDataProfile();
        String []names = {"", "", "", "", "", "", ""};

        DataHolder.SaveDataProfile []serverProfiles=new DataHolder.SaveDataProfile[7];
        
        for(int i=0;i<serverProfiles.length;i++)
        	serverProfiles[i]=new DataHolder.SaveDataProfile();
        
        // serverProfiles has room for 7, the same as the slot count; only the first
        // serverProfilesCount entries are used.
        int serverProfilesCount = GameState.loaderThread.copyProfiles(serverProfiles);        
        
        int nameCount = 0;
        boolean loaded;

        //make copy of all names, which currently available
        for (int i = 1; i <= SLOT_COUNT; i++)
        {
            //load current profile from file
            if (GameState.gameData.hasSaveFiles(i-1))
            {
            	//try to load existed profile
                loaded = GameState.gameData.loadProfile(i - 1, localProfile);

                //if name not empty - add
                if (loaded && localProfile.name.length() > 0)
                {
                    // names holds 7 entries, one per slot, so nameCount cannot pass the array
                    // size.
                    names[nameCount] = localProfile.name;
                    nameCount++;
                }
            }
        }
        boolean nameIsLocal;
        //make user specific lists.
        for (int serverIndex = 0; serverIndex < serverProfilesCount; serverIndex++)
        {
            nameIsLocal = false;
            int j = 0;
            // Exact, case-sensitive comparison with the local names.
            while (!nameIsLocal && j < nameCount)
            {
                //if found name in list - break cycle
                if (names[j].equals(serverProfiles[serverIndex].name))
                {
                    nameIsLocal = true;
                    break;
                }
                j++;
            }

            //if profile name isn't exists in list - save
            if (!nameIsLocal)
            {
                // Finding a slot by a failed loadProfile means a slot holding only a broken or
                // unnamed profile is treated as free and overwritten.
                boolean emptySlotFound = false;
                int n = 0;

                //find empty slot
                while(!emptySlotFound && n < SLOT_COUNT)
                {
                	//if not loaded any profile in this slot
                	if(!loadProfile(n, slotProfile))
                	{
                		emptySlotFound = true;
                		break;                    		
                	}
                    n++;
                }
                
                // All slots are in use, so the rest of the server list is dropped.
                if(!emptySlotFound)
                	break;

                //use server profile as current
                currentProfile = serverProfiles[serverIndex];

                // saveSlot writes currentProfile, so each imported profile becomes current just
                // before its save; the last one imported stays current.
                getSaveData().currentSlot = n;
                
                //perform save to destignated empty slot
                saveSlot(n);
            }
        }
        
        // The menu scene must exist and be a MenuLevel, or the cast fails.
        MenuLevel menu = (MenuLevel)(GameState.screenManager.getScene("menu"));
    	menu.openProfiles();            
    }    
	
	public boolean isNameEntryPending()
    {
        return nameEntryPending;
    }
	
	/**
	 * Handles the answer to the ID 100 prompt opened by update. An empty or taken name reopens the
	 * prompt, and an accepted one is saved to the current slot and synced.
	 */
	public void onNameEntered(int ID)
    {
		if(!nameEntryPending)
			return;
		
    	if(ID == 100) //profile name
        {
            boolean askAgain = false;
            //if name is empty 
            Scene curScene = GameState.screenManager.getScene(GameState.screenManager.getCurrentSceneName()); 
            // The typed text is read from the engine thread's pending text, not passed in.
            if (GameState.gameEngine.getThread().getPendingText().length() == 0)//not valid
            {
                //phrase "Profile name cannot be empty."
                askAgain = true;
                if(curScene != null)
                	curScene.setInteractive(false);
                ByteCodec.showNameInput("Profile name cannot be empty, please type different unique name.", pendingName, ID);
            }

            if (!askAgain)
            {
                boolean nameTaken = false;
                //check for profiles existence
                DataHolder.SaveDataProfile existing = new DataHolder.SaveDataProfile();
                
                // The current slot's own stored name is checked too, so typing the name the prompt
                // reported as taken is refused again.
                for(int i=0;i<DataHolder.SLOT_COUNT;i++)
                {
                	if(GameState.gameData.loadProfile(i, existing))
                	{
	                    if (existing.name.equals(GameState.gameEngine.getThread().getPendingText()))
	                        nameTaken = true;
                	}
                }

                //if found file with this name - recursive input
                if (nameTaken)
                {
                    askAgain = true;
                    if(curScene != null)
                    	curScene.setInteractive(false);
                    ByteCodec.showNameInput("Profile named " + GameState.gameEngine.getThread().getPendingText() + " is already exists, please type different unique name.", pendingName, ID);
                }
                else
                {
                    askAgain = false;
                }
            }

            //if name is ok
            if (!askAgain)
            {
                currentProfile.name = GameState.gameEngine.getThread().getPendingText();
                
                //save current slot
                GameState.gameData.saveCurrentSlot();                 
                // This must be cleared before scheduleOnlineSync, which returns without scheduling
                // while a name prompt is pending.
                nameEntryPending = false;
				
                Scene toScene = curScene;
                if(toScene != null)
                	toScene.setInteractive(true);
                
                //make online check after name.
                scheduleOnlineSync();

                //if accepted in menu
                if (toScene == GameState.screenManager.getScene("menu"))
                {
                    // Only when the prompt was answered in the menu is the profile list reopened
                    // to show the new name.
                    MenuLevel menu = (MenuLevel)toScene; 
                	menu.openProfiles();            
                }
            }
        }
    }
	
	/**
	 * Saves the global settings to main.dat after copying the older copies into main.bk0 and
	 * main.bk1. Returns whether the write succeeded.
	 */
	public boolean saveGlobalData()
	{		
		shiftBackups("main");
	
		//store audio settings
		boolean result = true;
		if(GameState.soundPlayer != null)
		{
			// Whenever a sound player exists, the stored volume is set to 1, and only the mute
			// state is taken from the player.
			saveData.AudioVolume = 1;
			saveData.AudioOn = !GameState.soundPlayer.isMuted();
		}
		
		result = writeSaveFile("main.dat", saveData);

		return result;
	}
}
