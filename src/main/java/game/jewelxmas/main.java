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
 * Hosts the game. onCreate registers every shared engine object in GameContext before any view is
 * laid out.
 */
public class main extends Activity 
{	
	public main(){
		
		// The handler is built here and not kept in a field. Codes above 64 go to checkLoading,
		// and code 11 flushes the log and shows a progress dialog on mainActivity.
		new Handler(){
			public void handleMessage(Message m)
			{
				// Both tests run on every message, but no code can be both above 64 and equal to
				// 11.
				if (m.what>64)
				{					
					GameContext.checkLoading(m.what);
				}
				if (m.what==11)
				{
					GameContext.flushLog();
					GameContext.progressDialog = ProgressDialog.show(GameContext.mainActivity ,    
								    "",  
								    ObfuscatedStrings.decodeString(23), false , false);
					
				}
			}
		};
					
	};
	
	/**
	 * Needs API 23 or higher for requestPermissions. Request code 200 must match the check in
	 * onRequestPermissionsResult.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestStoragePermission( boolean showRequest )
	{
		final String[] perms=new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
		// When showRequest is true, the dialog is requested even if both permissions are already
		// granted.
		if ( (!hasStoragePermission()) || showRequest )
		{
			requestPermissions(perms,200);			
		}				
	}
	
	/**
	 * Returns false, so requestPermissionsIfNeeded requests nothing unless a subclass overrides
	 * this.
	 */
	protected boolean requiresPermissionRequest()
	{
		return false;
	}
	
	
    /**
     * Both permissions must be granted; one alone counts as missing. checkSelfPermission needs API
     * 23, so callers such as canUseStorage check the SDK level first.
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
	 * Layers and overlay are set before layoutGameView. That method returns without a layout while
	 * GameContext.gameView is null.
	 */
	public void setupGame()
	{
		
			GameContext.setOverlay(ByteCodec.loadBitmap("img/common/pattern.png", true));			
			GameContext.setSceneLayers(
					new BlackView(GameContext.mainActivity,1), new BlackView(GameContext.mainActivity,2), new BlackView(GameContext.mainActivity,3), 
						new BlackView(GameContext.mainActivity,4),new LinearLayout(GameContext.mainActivity), 
							new LinearLayout(GameContext.mainActivity));
			layoutGameView();						
	}
	
	
	public boolean canUseStorage() {
		// Below API 23, storage permissions are granted at install, so no runtime check is made.
		if (android.os.Build.VERSION.SDK_INT > 22 )
			return hasStoragePermission();
		else
			return true;
	}
	
	// Fits the game view to the screen keeping its aspect ratio, with filler views on both sides
	public void layoutGameView() 
	{
		// Stays silent until a game view exists, so an early call leaves the current content view
		// as it is.
		if (GameContext.gameView==null)
			return;
		
        DisplayMetrics dpm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dpm);       
        GameContext.bonusCount=dpm.densityDpi;
        GameContext.screenWidth=GameView.screenWidth;
        GameContext.screenHeight=GameView.screenHeight;
        GameContext.cachedWidth=dpm.widthPixels;
        GameContext.cachedHeight=dpm.heightPixels;
        
		
        GameContext.enabled=true;
        
        final int aw=(dpm.widthPixels);
        final int ah=(dpm.heightPixels);        
                
        // Overwrites the GameView sizes stored just above. From here on, screenWidth and
        // screenHeight hold the physical pixel size.
        GameContext.screenWidth=aw;
		GameContext.screenHeight=ah;
        
        int w=aw;
        
        int h=(int)(ah);
        
        float r=((float)aw/ah);        
        float r2=((float)GameView.screenWidth/GameView.screenHeight);
        
        // Fit the side that runs out first. For a 320x480 game on a 1080x2340 screen, r2 is 0.667
        // and r is 0.462. Width decides: w=1080, h=1620, and 720 px are left over for the bars
        // above and below.
        if (r2>r)
		{
			// Bars and layout are made fresh on every call, so views from an earlier layout are
			// not reused.
			GameContext.startScene=new BlackView(GameContext.mainActivity,1);
			GameContext.optionsScene=new BlackView(GameContext.mainActivity,2);
		    GameContext.mainLayout=new LinearLayout(GameContext.mainActivity);  
		    
			w=aw;
			h=(int)(w/r2);
			GameContext.gameView.setMinimumHeight(h);
			GameContext.gameView.setMinimumWidth(w);
			GameContext.startScene.setMinimumSize(GameContext.cachedWidth, (GameContext.screenHeight-h)/2);
			GameContext.optionsScene.setMinimumSize(GameContext.cachedWidth, (GameContext.screenHeight-h)/2);
			
			GameContext.mainLayout.setOrientation(LinearLayout.VERTICAL);				    
			
			
			GameContext.mainLayout.removeAllViews();
			GameContext.mainLayout.addView(GameContext.startScene, GameContext.cachedWidth, (GameContext.screenHeight-h)/2);
			GameContext.mainLayout.addView(GameContext.gameView, w, h);
			// The extra pixel makes up for integer halving when the leftover is odd. For example,
			// 721 splits as 360 above and 361 below.
			GameContext.mainLayout.addView(GameContext.optionsScene, GameContext.cachedWidth, (GameContext.screenHeight-h)/2+1);
		}
		else
		{
			GameContext.startScene=new BlackView(GameContext.mainActivity,1);
			GameContext.optionsScene=new BlackView(GameContext.mainActivity,2);
		    GameContext.mainLayout=new LinearLayout(GameContext.mainActivity);  
		    
			// Height decides here. A 1920x1080 screen gives h=1080 and w=720, with 600 px of side
			// bars at 300 each.
			h=ah;
			w=(int)(h*r2);
			GameContext.gameView.setMinimumHeight(h);
			GameContext.gameView.setMinimumWidth(w);
			
			GameContext.startScene.setMinimumSize((GameContext.screenWidth-w)/2, GameContext.cachedHeight);
			GameContext.optionsScene.setMinimumSize((GameContext.screenWidth-w)/2, GameContext.cachedHeight);
			
			GameContext.mainLayout.setOrientation(LinearLayout.HORIZONTAL);				    
			
			GameContext.mainLayout.removeAllViews();
			GameContext.mainLayout.addView(GameContext.startScene, (GameContext.screenWidth-w)/2, GameContext.cachedHeight);			
			GameContext.mainLayout.addView(GameContext.gameView, w, h);
			GameContext.mainLayout.addView(GameContext.optionsScene, (GameContext.screenWidth-w)/2+1, GameContext.cachedHeight);
		}
		
		// Scale from game units to screen pixels, e.g. 1080/320 = 3.375, for mapping touch input.
		GameContext.dragX=(float)w/GameView.screenWidth;
		GameContext.dragY=(float)h/GameView.screenHeight;
		
		// The render thread draws into the fitted area, not the full screen.
		GameContext.gameView.getThread().setSurfaceSize(w, h);
		
		setContentView(GameContext.mainLayout , new ViewGroup.LayoutParams(GameContext.screenWidth, GameContext.screenHeight));
		GameContext.mainLayout.requestFocus();
		GameContext.mainLayout.invalidate();
		GameContext.startScene.invalidate();
		GameContext.optionsScene.invalidate();
	}
	

	@Override
	public void onBackPressed()
	{
		// Back is swallowed while TrialManager reports a ready module, so the activity stays open.
		if ( TrialManager.getInstance().hasReadyModule() )
		{
			return;
		}
		
		super.onBackPressed();
	}
	
	public void onCreate(Bundle icicle) 
	{		
		super.onCreate(icicle);		
		
				
		// Must come before any setContentView, which happens later in layoutGameView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
              WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        GameContext.initialize(this);        
					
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
		
		GameContext.statusText=ByteCodec.getDeviceId(this);
		GameContext.lastMessage=ByteCodec.getLastMessage(this);
		// An all-zero id with paused set stops startup at this dialog. The return skips all engine
		// setup, and OK closes the activity.
		if ( (GameContext.paused) && (GameContext.statusText.equals("000000000000000000")) )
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
		if (GameContext.statusText.equals("000000000000000000"))
			GameContext.statusText="666666666666666";
		
		try
		{
			// The previous handler is kept so crashes still reach it after logging.
			GameContext.defaultExceptionHandler=Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() 
			{
			    public void uncaughtException(Thread thread, Throwable ex) 
			    {
			    	// A failure while logging is ignored, so the crash is always passed on or the
			    	// process exits.
			    	try
			    	{	    	
			    		ex.printStackTrace();			    	
						ByteCodec.writeLog("Uncaught exception:\n"+ByteCodec.getStackTrace(ex));
		    		}
		    		catch (Throwable ex_)
		    		{    			
		    		}
		    		if ( GameContext.defaultExceptionHandler!=null )
		    			GameContext.defaultExceptionHandler.uncaughtException(thread, ex);
		    		else
		    			GameContext.forceExit();
			    }
			});
		}
		catch (Exception e)
		{
			ByteCodec.writeLog("Handler was not installed:\n" + ByteCodec.getStackTrace(e));
		}
		
		GameContext.setImageCache(ImageCache.getInstance());				
		GameContext.setLoaderThread(new DataSyncThread());
		
		// Logical game area in game units; SnowEffect wraps at the same 320 and 480.
		GameContext.setScreenSize(320, 480);
		
		
		LocaleStrings.loadLocale(1,this);
		GameContext.setGameView(new CampaignController());				
		
		GameContext.setGameData(new DataHolder());		
		
		GameContext.setScheduler(new Scheduler());
		GameContext.setScreenManager(SceneManager.getInstance());
		GameContext.setGameTimer(PooledSoundPlayer.create());
		
		// The loader thread starts only after image cache, scheduler, scene manager and sound
		// player are registered.
		GameContext.loaderThread.start();				
		
		GameContext.gameData.loadGlobalData();		
		
		GameContext.setGameEngine(new GameView(GameContext.mainActivity));						
		
		GameContext.gameView.resume();	
		
		// Runs last, after a game view has been registered, so layoutGameView can build the
		// layout.
		setupGame();
		 
		// TrialManager is initialised last. The lifecycle hooks below call getInstance on it.
		TrialManager.init(this);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{	
		// A null menu is not shown.
		if (menu == null)
			return false;

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		
		TrialManager.getInstance().onResumeModules(this);
		
		if (GameContext.gameTimer!=null)
			GameContext.gameTimer.onShow();
		
		if ( (GameContext.gameView!=null) )
			GameContext.gameView.stopThread();
		
		// The game thread is stopped first, then the loader is awaited, so neither is still
		// running at forceExit.
		GameContext.waitForLoader();
		
		GameContext.forceExit();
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
		if (GameContext.gameTimer!=null)
			GameContext.gameTimer.onHide();
	}
	
	@Override public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) 
	{
	    GameContext.logDebug("onRequestPermissionsResult " +requestCode);
	    // 200 matches requestStoragePermission.
	    if (requestCode==200)
	    {
	    	if (GameContext.screenManager!=null && GameContext.mainActivity!=null && GameContext.gameData!=null && GameContext.gameView!=null)
	    	{
	    		GameContext.gameView.getThread().refresh();	
	    	}
	    	// A cancelled request can return empty arrays. The length check avoids indexing them,
	    	// and either permission granted counts as success.
	    	if (grantResults.length>=2 && (grantResults[0]==PackageManager.PERMISSION_GRANTED || grantResults[1]==PackageManager.PERMISSION_GRANTED))
	    	{
	    		// Above API 26, the player is only asked to restart. No reload happens in this
	    		// run.
	    		if (Build.VERSION.SDK_INT>26)
	    		{
	    			ByteCodec.showMessage(LocaleStrings.getString("please.restart.the.game"), false);
	    		}
	    		else
	    		{
		    		// Blocks the calling thread for one second before the reload is scheduled.
		    		ByteCodec.sleep(1000);
		    		if (GameContext.screenManager!=null && GameContext.mainActivity!=null && GameContext.gameData!=null && GameContext.gameView!=null)
		    		{
			    		// The reload runs 0.1 time units later through the scheduler, then reloads
			    		// global data and switches to the menu scene.
			    		GameContext.scheduler.addTask(GameContext.screenManager , new Runnable()
			    		{
			    			public void run()
			    			{
			    				GameContext.gameData.loadGlobalData();
			    				((MenuLevel)GameContext.screenManager.getScene("menu")).disableMenuSound();
			    				GameContext.screenManager.switchScene("menu");
			    			}
			    			} ,  0.1f	    		
			    		);
		    		}
	    		}
	    	}
	    	else
	    	{
	    		// The marker file limits re-asking to once per install. It is written before
	    		// asking, so a second denial cannot loop.
	    		if (!ByteCodec.fileExists("reaskpermissions.mem"))
	    		{
	    			ByteCodec.writeFile("reaskpermissions.mem", new byte[]{1}, 1);
	    			//allow to reask
	    			if (GameContext.gameView!=null && GameContext.scheduler!=null)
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
		
		GameContext.isPlaying=false;
		
		if (GameContext.gameTimer!=null)
			GameContext.gameTimer.reset();
		
		GameContext.resumeGame();
	}

	@Override protected void onPause()
	{
		super.onPause();
		
		TrialManager.getInstance().onPauseModules(this);
			
		if (GameContext.gameTimer!=null)
			GameContext.gameTimer.onHide();
		
		GameContext.pauseGame();
	}

	@Override protected void onSaveInstanceState(Bundle outState) 
	{	
		// Pausing first keeps the game state still while the slot is saved.
		GameContext.pauseGame();
		
		if ( (GameContext.gameData!=null) && (!GameContext.isGameOver) )
		{
			final long ca=System.currentTimeMillis();
			// userExit=false marks this save as made by the system, not by the player leaving. No
			// save is made once the game is over.
			GameContext.gameData.getSaveData().userExit=false;
			GameContext.gameData.saveCurrentSlot();
			GameContext.logDebug("During save elapsed "+(System.currentTimeMillis()-ca)+"ms");
		}
			
		super.onSaveInstanceState(outState);
		
		// Exit runs only after the platform has saved the instance state.
		if ( GameContext.exitRequested && GameContext.isActive )
			GameContext.exitGame();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 1:
			GameContext.pauseGame();			
			if (GameContext.gameTimer!=null)
				GameContext.gameTimer.onHide();
			return true;

		case 2:
			GameContext.resumeGame();
			if (GameContext.gameTimer!=null)
				GameContext.gameTimer.reset();
			return true;
			
		case 3:
			if (GameContext.gameTimer!=null)
				GameContext.gameTimer.setPaused(true);

			if (GameContext.gameData!=null)
				GameContext.gameData.saveGlobalData();
			GameContext.resetTimer();
			return true;
			
		case 4:
			if (GameContext.gameTimer!=null)
				GameContext.gameTimer.setPaused(false);

			if (GameContext.gameData!=null)
				GameContext.gameData.saveGlobalData();
			GameContext.resetTimer();
			return true;			
		}
		// Only item ids 1 to 4 are handled; other ids return false.
		return false;
	}
}
