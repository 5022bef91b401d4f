/*
 * Keeps one shared instance that passes Activity lifecycle and key calls to an array of
 * ActivityListener modules and stores a small byte record in a file. init creates the instance
 * with an empty module array, so each forwarding loop runs zero times, and findModule and
 * hasReadyModule return -1 and false. loadData decodes the record with a key from
 * GameState.lastMessage and pads it to 35 bytes. saveBytes encodes a 35-byte copy, and getByte and
 * setByte each load the whole record. checkFlag, checkState, isBlocked and isActive always return
 * false.
 */
package game.engine;

import android.app.Activity;

import game.jewelxmas.GameState;
import game.jewelxmas.ObfuscatedStrings;

public class TrialManager {

	public static boolean ready = true;
	public static boolean checkFlag(boolean force) {
		return false;
	}
	
	private ActivityListener[] modules = null;
	private long startTime;
	
	private static TrialManager instance;
	
	/**
	 * -1 means no index is selected; reset restores it.
	 */
	private int index = -1;
	
	public void reset() { index = -1; }
	public int getIndex() { return index; }
	public void setIndex(int index) { this.index = index; }
	/**
	 * Reads the file on every call, and an index at or past the record's length returns 0.
	 */
	public byte getByte(int no) { // 0 ~ 35 
		byte data[] = loadData();
		if (no < data.length)
			return data[no];
		else 
			return 0;
	}

	/**
	 * Reads, changes and writes back the whole record for one byte.
	 */
	public void setByte(int no, byte val) { // 0 ~ 35
		if (no < 0 || no > 35)
			return;
		byte data[] = loadData();
		data[no] = val;
		saveBytes(data);
	}
	
	public void onUpdate() {
		onTick();
	}
    
	public static TrialManager getInstance() {
		return instance;
	}

	public static void init(Activity activity) {
		// ready stays false after init, and while it is false findModule returns -1 because
		// checkFlag always returns false.
		ready = false;
		instance = new TrialManager();
		instance.modules = new ActivityListener[] {};
		// startTime is placed 30000 ms in the past.
		getInstance().startTime = ByteCodec.currentTimeMillis() - 30000L;
		// Each module is created and then stopped at once.
		for (ActivityListener o : getInstance().modules) {
			o.onCreate(activity);
			o.onStop(activity);
		}
	}
	
	public void onCreateModules(Activity activity) {
		for (ActivityListener o : modules)
			o.onStart(activity);
	}
	
	/**
	 * Calls onPause on each module, then onUpdate, which calls onTick.
	 */
	public void onDestroyModules(Activity activity) {
		for (ActivityListener o : modules)
			o.onPause(activity);
		onUpdate();
	}
	
	public void onStopModules(Activity activity) {
		for (ActivityListener o : modules)
			o.onRestart(activity);
	}
	
	public void onPauseModules(Activity activity) {
		for (ActivityListener o : modules)
			o.onResume(activity);
	}
	
	public void onResumeModules(Activity activity) {
		for (ActivityListener o : modules)
			o.onDestroy(activity);
	}
	
	public int findModule(int keyCode) {
		if (!TrialManager.checkFlag(false) && !ready)
			return -1;
		for (int i=0; i<modules.length; i++) {
			 ActivityListener o = modules[i];
			 if (o.onKeyDown(keyCode)) {
				 return i;
			 }
		}
		return -1;
	}
	
	public boolean hasReadyModule() {
		for (ActivityListener o : modules) {
			 if (o.isBackHandled())
				 return true;
		}
		return false;
	}
	
	public boolean checkState(boolean force) {
		return false;
	}
	
	public boolean isBlocked(int mask) {
		return false;
	}

	public void onIdle() {
	}

	public boolean isActive(int time) {
		return false;
	}
	
	public void onTick() {
	}
				
	public byte[] loadData() {
		byte data[] = ByteCodec.readFile(ObfuscatedStrings.decodeString(14));
		// A missing file is replaced with 35 zero bytes, which are saved and returned.
		if (data == null) {
			byte part[] = new byte[35];
			saveBytes(part);
			return part;
		}
		byte key[] = ByteCodec.getBytes(GameState.lastMessage);
		ByteCodec.decode(data, key);
		
		// A short record is padded with zeros to 35 bytes and written back.
		if (data.length < 35) {
			byte part[] = new byte[35];
			for (int i=0; i<data.length; i++)
				part[i] = data[i];
			saveBytes(part);
			return part;
		}
		return data;
	}
	
	private void saveBytes(byte[] data) {
		if (data == null)
			data = new byte[35];
		byte key[] = ByteCodec.getBytes(GameState.lastMessage);
		// Always writes exactly 35 bytes: longer input is cut and shorter input is padded with
		// zeros.
		byte fileData[] = new byte[35];
		for (int i=0; i<35; i++) {
			if (i < data.length)
				fileData[i] = data[i];
			else
				fileData[i] = 0;
		}
		ByteCodec.encode(fileData, key);
		GameState.gameData.writeFile(ObfuscatedStrings.decodeString(14), fileData);
	}
}
