/*
 * Android activity that owns the game's lifetime. onCreate sets full-screen, checks the device id,
 * installs a logging crash handler, registers the engine services in GameState, starts the loader
 * thread, loads global data and creates the GameView. setupGame and layoutGameView then place that
 * view between two filler views so it keeps its aspect ratio. Lifecycle callbacks hand off to
 * TrialManager and pause, resume or stop sound and the game. onSaveInstanceState writes the
 * current save slot, and storage-permission results either reload data or allow one more request.
 */
package game.jewelxmas;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.Thread.UncaughtExceptionHandler;

import game.engine.ByteCodec;
import game.engine.GameView;
import game.engine.ImageCache;
import game.engine.PooledSoundPlayer;
import game.engine.SceneManager;
import game.engine.Scheduler;
import game.engine.TrialManager;
import smpxg.jewelxmas_lite.R;

/**
 * Hosts the game. onCreate registers every shared engine object in GameState before any view is
 * laid out.
 */
public class main extends Activity 
{	
	/**
	 * The Handler binds to the Looper of the thread that constructs the activity. Codes above 64
	 * go to GameState.checkLoading. Code 11 flushes the log and opens a progress dialog that is
	 * neither indeterminate nor cancelable, with decoded entry 23 as its text.
	 */
	public main(){
		
		new Handler(){
			public void handleMessage(Message m)
			{
				if (m.what>64)
				{					
					GameState.checkLoading(m.what);
				}
				if (m.what==11)
				{
					GameState.flushLog();
					GameState.progressDialog = ProgressDialog.show(GameState.mainActivity ,    
								    "",  
								    ObfuscatedStrings.decodeString(23), false , false);
					
				}
			}
		};
					
	};
	
	/**
	 * Request code 200 is the one onRequestPermissionsResult acts on. Passing showRequest as true
	 * asks again even when both permissions are already granted.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestStoragePermission( boolean showRequest )
	{
		final String[] perms=new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
		if ( (!hasStoragePermission()) || showRequest )
		{
			requestPermissions(perms,200);			
		}				
	}
	
	/**
	 * Returns false here, so requestPermissionsIfNeeded never calls requestStoragePermission,
	 * including the re-ask after a first denial.
	 */
	protected boolean requiresPermissionRequest()
	{
		return false;
	}
	
	
    /**
     * Requires both permissions; having only one counts as missing. checkSelfPermission exists
     * only from API 23, which is why canUseStorage checks the SDK level first.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasStoragePermission()
    {
    	return ( checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED 
    			&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED
    			);
    }    
    
   

	public void requestPermissionsIfNeeded() {
		if ( requiresPermissionRequest() )
			requestStoragePermission(false);
	}
	
	/**
	 * Layers and the image cache are set before layoutGameView. That method returns without a layout
	 * while GameState.gameEngine is null.
	 */
	public void setupGame()
	{
		
			GameState.setImageCache(ByteCodec.loadBitmap("img/common/pattern.png", true));			
			GameState.setSceneLayers(
					new BlackView(GameState.mainActivity,1), new BlackView(GameState.mainActivity,2), new BlackView(GameState.mainActivity,3), 
						new BlackView(GameState.mainActivity,4),new LinearLayout(GameState.mainActivity), 
							new LinearLayout(GameState.mainActivity));
			layoutGameView();						
	}
	
	
	public boolean canUseStorage() {
		// Below API 23, permissions are granted at install time, so storage is reported usable
		// without a check.
		if (android.os.Build.VERSION.SDK_INT > 22 )
			return hasStoragePermission();
		else
			return true;
	}
	
	// Fits the game view to the screen keeping its aspect ratio, with filler views on both sides
	public void layoutGameView() 
	{
		if (GameState.gameEngine==null)
			return;
		
        DisplayMetrics dpm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dpm);       
        GameState.densityDpi=dpm.densityDpi;
        // These two are first set to the game view's logical size and then overwritten with the
        // display's pixel size a few lines down. Code after that point sees display pixels.
        GameState.screenWidth=GameView.screenWidth;
        GameState.screenHeight=GameView.screenHeight;
        GameState.displayWidth=dpm.widthPixels;
        GameState.displayHeight=dpm.heightPixels;
        
		
        GameState.useBackBuffer=true;
        
        final int aw=(dpm.widthPixels);
        final int ah=(dpm.heightPixels);        
                
        GameState.screenWidth=aw;
		GameState.screenHeight=ah;
        
        int w=aw;
        
        int h=ah;
        
        // r is the display's width-to-height ratio and r2 the game view's. When the game is
        // relatively wider (r2>r), it fills the width with bars above and below; otherwise it
        // fills the height with bars left and right.
        float r=((float)aw/ah);        
        float r2=((float)GameView.screenWidth/GameView.screenHeight);
        
        // Take a 1600x2000 display and a 320x480 game view: r is 0.8 and r2 is about 0.667, so the
        // else branch runs. There h=2000 and w=(int)(2000*0.667)=1333, each side filler is
        // (1600-1333)/2=133 wide, and the right one gets one extra pixel, giving
        // 133+1333+134=1600.
        if (r2>r)
		{
			// New filler views and a new root layout are built on every call, so a repeated layout
			// never re-adds views that already have a parent.
			GameState.startScene=new BlackView(GameState.mainActivity,1);
			GameState.optionsScene=new BlackView(GameState.mainActivity,2);
		    GameState.mainLayout=new LinearLayout(GameState.mainActivity);  
		    
			w=aw;
			h=(int)(w/r2);
			GameState.gameEngine.setMinimumHeight(h);
			GameState.gameEngine.setMinimumWidth(w);
			// The bars above and below each take half the leftover height. Integer division drops
			// an odd pixel, and the bottom bar's +1 adds one back.
			GameState.startScene.setMinimumSize(GameState.displayWidth, (GameState.screenHeight-h)/2);
			GameState.optionsScene.setMinimumSize(GameState.displayWidth, (GameState.screenHeight-h)/2);
			
			GameState.mainLayout.setOrientation(LinearLayout.VERTICAL);				    
			
			
			GameState.mainLayout.removeAllViews();
			GameState.mainLayout.addView(GameState.startScene, GameState.displayWidth, (GameState.screenHeight-h)/2);
			GameState.mainLayout.addView(GameState.gameEngine, w, h);
			GameState.mainLayout.addView(GameState.optionsScene, GameState.displayWidth, (GameState.screenHeight-h)/2+1);
		}
		else
		{
			GameState.startScene=new BlackView(GameState.mainActivity,1);
			GameState.optionsScene=new BlackView(GameState.mainActivity,2);
		    GameState.mainLayout=new LinearLayout(GameState.mainActivity);  
		    
			h=ah;
			w=(int)(h*r2);
			GameState.gameEngine.setMinimumHeight(h);
			GameState.gameEngine.setMinimumWidth(w);
			
			GameState.startScene.setMinimumSize((GameState.screenWidth-w)/2, GameState.displayHeight);
			GameState.optionsScene.setMinimumSize((GameState.screenWidth-w)/2, GameState.displayHeight);
			
			GameState.mainLayout.setOrientation(LinearLayout.HORIZONTAL);				    
			
			GameState.mainLayout.removeAllViews();
			GameState.mainLayout.addView(GameState.startScene, (GameState.screenWidth-w)/2, GameState.displayHeight);			
			GameState.mainLayout.addView(GameState.gameEngine, w, h);
			GameState.mainLayout.addView(GameState.optionsScene, (GameState.screenWidth-w)/2+1, GameState.displayHeight);
		}
		
		// Scale from the logical game size to the laid-out pixels. In the example above both come
		// to about 4.17 (1333/320 and 2000/480).
		GameState.scaleX=(float)w/GameView.screenWidth;
		GameState.scaleY=(float)h/GameView.screenHeight;
		
		// The buffers match the on-screen view, w by h pixels, not the logical size.
		GameState.gameEngine.getThread().initBuffers(w, h);
		
		// Replaces the whole content with the new root layout at full display size.
		setContentView(GameState.mainLayout , new ViewGroup.LayoutParams(GameState.screenWidth, GameState.screenHeight));
		GameState.mainLayout.requestFocus();
		GameState.mainLayout.invalidate();
		GameState.startScene.invalidate();
		GameState.optionsScene.invalidate();
	}
	

	@Override
	public void onBackPressed()
	{
		// While TrialManager reports a ready module, Back is consumed and the activity stays open.
		if ( TrialManager.getInstance().hasReadyModule() )
		{
			return;
		}
		
		super.onBackPressed();
	}
	
	public void onCreate(Bundle icicle) 
	{		
		super.onCreate(icicle);		
		
				
		// Must run before any content is set; setContentView only happens later, in
		// layoutGameView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
              WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        GameState.initialize(this);        
					
		// Builds a dialog from the text entry layout, shown and dismissed at once
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View textEntryView = null; 
		try
		{
			textEntryView=factory.inflate(R.layout.alert_dialog_text_entry,null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		TextView userName = (TextView) textEntryView
				.findViewById(R.id.profilename_view);
		EditText userNameEdit = (EditText) textEntryView
				.findViewById(R.id.profilename_edit);
		userName.setText("     ");
		userNameEdit.setText("     ");

		alert.setView(textEntryView);
		alert.setIcon(R.drawable.alert_dialog_icon);
		alert.setTitle("       ");
		alert.setCancelable(false);
		alert.show().dismiss();
		
		GameState.deviceId=ByteCodec.getDeviceId(this);
		GameState.lastMessage=ByteCodec.getLastMessage(this);
		// If the game is paused and the device id equals that exact string, a dialog finishes the
		// activity and onCreate returns before any engine object is created. Otherwise that id is
		// replaced by a fixed substitute, so later code never sees it.
		if ( (GameState.paused) && (GameState.deviceId.equals("000000000000000000")) )
		{
			AlertDialog.Builder b=new AlertDialog.Builder(this);
			b.setIcon(R.drawable.alert_dialog_icon);				
			b.setTitle("Jewellust Xmas");								
					
				
			b.setMessage("The device has returned empty IMEI. Try to restart your phone");								
			b.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			});
			b.show();
			return;
		}				
		else
		if (GameState.deviceId.equals("000000000000000000"))
			GameState.deviceId="666666666666666";
		
		try
		{
			// The previous default handler is kept so the new one can pass the exception on after
			// logging it.
			GameState.defaultExceptionHandler=Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() 
			{
			    public void uncaughtException(Thread thread, Throwable ex) 
			    {
			    	// Logging failures are swallowed so the hand-off to the previous handler, or
			    	// forceExit when there is none, still runs.
			    	try
			    	{	    	
			    		ex.printStackTrace();			    	
						ByteCodec.writeLog("Uncaught exception:\n"+ByteCodec.getStackTrace(ex));
		    		}
		    		catch (Throwable ignored)
		    		{    			
		    		}
		    		if ( GameState.defaultExceptionHandler!=null )
		    			GameState.defaultExceptionHandler.uncaughtException(thread, ex);
		    		else
		    			GameState.forceExit();
			    }
			});
		}
		catch (Exception e)
		{
			ByteCodec.writeLog("Handler was not installed:\n" + ByteCodec.getStackTrace(e));
		}
		
		GameState.setImageCache(ImageCache.getInstance());				
		GameState.setLoaderThread(new DataSyncThread());
		
		GameState.setScreenSize(320, 480);
		
		
		LocaleStrings.loadLocale(1,this);
		GameState.setCampaign(new CampaignController());				
		
		GameState.setGameData(new DataHolder());		
		
		GameState.setScheduler(new Scheduler());
		GameState.setScreenManager(SceneManager.getInstance());
		GameState.setSoundPlayer(PooledSoundPlayer.create());
		
		GameState.loaderThread.start();				
		
		GameState.gameData.loadGlobalData();		
		
		// Created before setupGame, since layoutGameView does nothing while GameState.gameEngine
		// is null.
		GameState.setGameEngine(new GameView(GameState.mainActivity));						
		
		GameState.gameEngine.resume();	
		
		setupGame();
		 
		TrialManager.init(this);
	}

	/** Called on every scene change; nothing is tracked. */
	public void trackScreenSwitch(String name) {
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// The ids are the cases of onOptionsItemSelected.
		menu.add(0, 1, 0, "Pause");
		menu.add(0, 2, 0, "Resume");
		menu.add(0, 3, 0, "Sound off");
		menu.add(0, 4, 0, "Sound on");
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{	
		// Returning false for a null menu keeps the menu from being shown.
		if (menu == null)
			return false;

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		
		TrialManager.getInstance().onResumeModules(this);
		
		// Sound is stopped and the engine thread told to stop, then the loader is waited for;
		// forceExit comes last.
		if (GameState.soundPlayer!=null)
			GameState.soundPlayer.stopAll();
		
		if ( (GameState.gameEngine!=null) )
			GameState.gameEngine.stopThread();
		
		GameState.waitForLoader();
		
		GameState.forceExit();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();	       

		TrialManager.getInstance().onDestroyModules(this);
	    
	}	
	
	@Override
	protected void onStop()
	{
		super.onStop();
		TrialManager.getInstance().onCreateModules(this);
		if (GameState.soundPlayer!=null)
			GameState.soundPlayer.pauseAll();
	}
	
	@Override public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) 
	{
	    GameState.logDebug("onRequestPermissionsResult " +requestCode);
	    // Only request code 200, the storage request, is handled; any other code is just logged.
	    if (requestCode==200)
	    {
	    	if (GameState.screenManager!=null && GameState.mainActivity!=null && GameState.gameData!=null && GameState.gameEngine!=null)
	    	{
	    		// Pending engine work is cancelled whenever the core objects exist, before the
	    		// outcome is looked at.
	    		GameState.gameEngine.getThread().cancelPending();	
	    	}
	    	// Counts as granted when either of the first two results is granted; fewer than two
	    	// results counts as a denial.
	    	if (grantResults.length>=2 && (grantResults[0]==PackageManager.PERMISSION_GRANTED || grantResults[1]==PackageManager.PERMISSION_GRANTED))
	    	{
	    		// Above API 26, the player is asked to restart. On older versions the thread
	    		// sleeps one second, then schedules, 0.1 later, a reload of global data and a
	    		// switch to the menu with menu sound disabled.
	    		if (Build.VERSION.SDK_INT>26)
	    		{
	    			ByteCodec.showMessage(LocaleStrings.getString("please.restart.the.game"), false);
	    		}
	    		else
	    		{
		    		ByteCodec.sleep(1000);
		    		if (GameState.screenManager!=null && GameState.mainActivity!=null && GameState.gameData!=null && GameState.gameEngine!=null)
		    		{
			    		GameState.scheduler.addTask(GameState.screenManager , new Runnable()
			    		{
			    			public void run()
			    			{
			    				GameState.gameData.loadGlobalData();
			    				((MenuLevel)GameState.screenManager.getScene("menu")).disableMenuSound();
			    				GameState.screenManager.switchScene("menu");
			    			}
			    			} ,  0.1f	    		
			    		);
		    		}
	    		}
	    	}
	    	else
	    	{
	    		// A marker file limits the re-ask to the first denial. It is written before
	    		// asking, so every later denial finds it and does nothing.
	    		if (!ByteCodec.fileExists("reaskpermissions.mem"))
	    		{
	    			GameState.gameData.writeFileLength("reaskpermissions.mem", new byte[]{1}, 1);
	    			//allow to reask
	    			if (GameState.gameEngine!=null && GameState.scheduler!=null)
	    			{
	    			    requestPermissionsIfNeeded();	    		
	    			}
	    		}
	    	}
	    }
	}	

	@Override protected void onResume() {
		super.onResume();	
		
		TrialManager.getInstance().onStopModules(this);
		
		GameState.sceneSwitching=false;
		
		if (GameState.soundPlayer!=null)
			GameState.soundPlayer.resumeAll();
		
		GameState.resumeGame();
	}

	@Override protected void onPause()
	{
		super.onPause();
		
		TrialManager.getInstance().onPauseModules(this);
			
		if (GameState.soundPlayer!=null)
			GameState.soundPlayer.pauseAll();
		
		GameState.pauseGame();
	}

	@Override protected void onSaveInstanceState(Bundle outState) 
	{	
		GameState.pauseGame();
		
		// Saving is skipped once the game is over. Otherwise userExit is cleared before the
		// current slot is written, and the time the save took is logged.
		if ( (GameState.gameData!=null) && (!GameState.isGameOver) )
		{
			final long ca=System.currentTimeMillis();
			GameState.gameData.getSaveData().userExit=false;
			GameState.gameData.saveCurrentSlot();
			GameState.logDebug("During save elapsed "+(System.currentTimeMillis()-ca)+"ms");
		}
			
		super.onSaveInstanceState(outState);
		
		if ( GameState.restartRequested && GameState.debugKeys )
			GameState.exitGame();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 1:
			GameState.pauseGame();			
			if (GameState.soundPlayer!=null)
				GameState.soundPlayer.pauseAll();
			return true;

		case 2:
			GameState.resumeGame();
			if (GameState.soundPlayer!=null)
				GameState.soundPlayer.resumeAll();
			return true;
			
		// Sound off and sound on both persist the setting through saveGlobalData and reset
		// GameState's timer; neither changes the pause state.
		case 3:
			if (GameState.soundPlayer!=null)
				GameState.soundPlayer.setMuted(true);

			if (GameState.gameData!=null)
				GameState.gameData.saveGlobalData();
			GameState.resetTimer();
			return true;
			
		case 4:
			if (GameState.soundPlayer!=null)
				GameState.soundPlayer.setMuted(false);

			if (GameState.gameData!=null)
				GameState.gameData.saveGlobalData();
			GameState.resetTimer();
			return true;			
		}
		// Ids other than 1 to 4 fall through to false, leaving the item unhandled.
		return false;
	}
}
