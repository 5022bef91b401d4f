/*
 * Declares hooks for an Android activity's lifecycle stages, key-down events, and a query on
 * whether back is handled.
 */
package game.engine;

import android.app.Activity;

interface ActivityListener {

	public void onCreate(Activity gameActivity);
	
	public void onStart(Activity gameActivity);
	
	public void onResume(Activity owner);
	
	public void onPause(Activity owner);
	
	public void onStop(Activity owner);
	
	public void onDestroy(Activity owner);
	
	public void onRestart(Activity owner);
	
	public boolean onKeyDown(int keyCode);
	
	public boolean isBackHandled();
	
}
