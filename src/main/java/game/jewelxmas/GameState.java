package game.jewelxmas;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import java.util.function.Supplier;

import app.rating.EmptyServiceConnection;
import game.engine.ByteCodec;
import game.engine.GameCallbacks;
import game.engine.GameView;
import game.engine.ImageCache;
import game.engine.SceneManager;
import game.engine.Scheduler;
import game.engine.TrialManager;

/**
 * Process-wide static state shared by all scenes. initialize resets it at the start of a session.
 */
public class GameState 
{
	public static float scaleX = 0;
	public static float scaleY = 0;
	
	public static float elapsedTime = 0;
	public static float frameTimeSmoothing = 0.3f;
	public static long lastFrameTime = 0;		
	public static long frameTime = 0;  
	public static boolean useBackBuffer = true;
	public static int targetFps = 0; 
	public static boolean dialogShowing = false;
	public static boolean gameThreadRunning = false;	
	public static boolean showStatistics = false;
	public static boolean loaderActive = false;	
	public static boolean isLoading = false;
	public static boolean isFinishing = false;
	public static ImageCache imageCache;
	public static boolean isShowingHelp = false;
	public static boolean restartRequested = false;

	public static CampaignController campaign;	
	public static SceneManager screenManager;
	public static GameView gameEngine;
	public static GameCallbacks soundPlayer;
	public static Scheduler scheduler;
	/** Reset after every scene change: clears a pending reward. */
	public static Supplier<TrialManager> service = TrialManager::getInstance;

	public static TrialPrompt currentScreen;
	public static DataSyncThread loaderThread;
	public static DataHolder gameData;
	public static main mainActivity;
	public static int screenWidth;
	public static int screenHeight;
	public static BlackView startScene;
	public static BlackView optionsScene;
	public static BlackView helpScene;
	public static BlackView creditsScene;
	public static LinearLayout mainLayout;
	public static int touchSleepMillis = 40;
	public static int bufferScale = 1;	
	public static int densityDpi;
	public static int frameCount;
	public static int displayWidth;
	public static int displayHeight;
	
	public static String lastMessage = "";
	public static String deviceId = "";
	
	private static EmptyServiceConnection adManager;
	public static Thread.UncaughtExceptionHandler defaultExceptionHandler;
	
	/**
	 * With no adManager, this restores the saved default exception handler, clears all state and
	 * halts with status 0. Runtime.halt skips shutdown hooks.
	 */
	public static void forceExit() {
		if (adManager != null) {
			adManager.release();
			// release() never returns normally
			throw null;
		} else { 
			if (defaultExceptionHandler != null) {
					try {    
						// Any failure here is ignored so that the halt below still runs.
						Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
					} catch (Exception e) {}
			 }
			progressDialog = null;
			defaultExceptionHandler = null;
			isShowingHelp = false;			
			gameThreadRunning = false;		
			loaderActive = false;
			campaign = null;
			soundPlayer = null;
			screenManager = null;
			scheduler = null;
			mainActivity = null;
			gameEngine = null;
			gameData = null;			
			elapsedTime = 0.0f;
			frameTimeSmoothing = 0.9f;
			lastFrameTime = 0;
			frameTime = 0; 
			targetFps = 0;
			showStatistics = false;
			imageCache = null;			
			isLoading = false;
			isFinishing = false;
			debugKeys = false;
			isAdShowing = false;
			dialogShowing = false;
			sceneSwitching = false;
			isGameOver = false;
			currentScreen = null;
			paused = false;
			centerKeyHeld = false;
			scaleX = 0;
			scaleY = 0;
			useBackBuffer = true;
			Runtime.getRuntime().halt(0); 
		}
	}
	
	/**
	 * Order matters here: flag the exit in the save data, stop the engine thread, join the loader,
	 * and only then finish the activity.
	 */
	public static void exitGame() {
		if (campaign != null) {
			gameData.getSaveData().userExit = true;			
		}
		if (gameEngine != null) {			
			gameEngine.stopThread();			
		}
		waitForLoader();
		if (mainActivity != null) {
			mainActivity.finish();
		}
	}
		
	/**
	 * loaderActive and gameThreadRunning start true. Every other field goes back to its start
	 * value, with frameTimeSmoothing 0.2 and touchSleepMillis 40.
	 */
	public static void initialize(main activity) {
		mainActivity = activity;	
		defaultExceptionHandler = null;
		isShowingHelp = false;
		gameThreadRunning = true;
		loaderActive = true;
		campaign = null;
		soundPlayer = null;
		screenManager = null;
		scheduler = null;
		gameEngine = null;
		elapsedTime = 0.0f;
		frameTimeSmoothing = 0.2f;
		lastFrameTime = 0;
		frameTime = 0;
		targetFps = 0;
		imageCache = null;
		gameData = null;
		isAdShowing = false;
		dialogShowing = false;
		sceneSwitching = false;
		isGameOver = false;
		touchSleepMillis = 40;
		centerKeyHeld = false;
		scaleX = 0;
		scaleY = 0;
		useBackBuffer = true;
		progressDialog = null;		
		currentScreen = null;
		showStatistics = false;
		isLoading = false;
		isFinishing = false;
		debugKeys = false;
		paused = false;
		restartRequested = false;
	}
	
	/**
	 * This and the log methods below are empty hooks. Calling them has no effect.
	 */
	public static void recycleBitmap(Bitmap bitmap) {
	}
	
	public static void logInfo(String info) {
	}
	
	public static void logDebug(String info) {
	}
	
	public static void logError(Throwable error) {
	}
	
	public static void flushLog() {
	}

	/**
	 * Pauses the game and the sound player (if set).
	 */
	public static void pauseGame() {
		// Returns without effect when the engine or its thread does not exist yet.
		if (gameEngine == null || gameEngine.getThread() == null) {
			return;
		}
		gameEngine.getThread().pause();
		if (soundPlayer != null) soundPlayer.pauseAll();		
	}
	
	public static void resetTimer() {
		// Both timestamps take the same millisecond, so the measured time restarts at zero.
		frameTime = lastFrameTime = System.currentTimeMillis();
        elapsedTime = 0;
	}
	
	public static void resumeGame() {
		if (gameEngine == null || gameEngine.getThread() == null) {
			return;
		}
		gameEngine.getThread().unpause();
		if (soundPlayer != null) soundPlayer.resumeAll();
	}
			
	public static void collectGarbage() {
		System.gc();
	}
	
	/**
	 * Wait for the loader thread to finish.
	 */
	public static void waitForLoader() {
		// loaderActive is cleared before joining. An interrupt retries the join, while any other
		// exception is logged and stops the wait. loaderThread is null afterwards in either case.
		if (loaderThread == null) return;
		loaderActive = false;
		boolean repeat = true;
		while (repeat) {
			try {
				loaderThread.join();
				repeat = false;
			} catch (InterruptedException e) {
				// interrupted: wait again
			} catch (Exception e) {
				logError(e);
				break;
			}
		}
		loaderThread = null;
	}
	
	// key bytes passed to ByteCodec
	private static byte[] keyData = {
		0, 0, 0, 0, 0, 0, 0, 0
	};
	
	
	/**
	 * Phase 70 sets ByteCodec's key, and also resets it when no engine exists. Any other phase
	 * verifies against the activity. On failure it dismisses the dialog and applies the key (only
	 * when no engine exists), then calls onIdle(120).
	 */
	public static void checkLoading(int phase) {
		if (phase == 70) {
			if (GameState.gameEngine == null) {
				ByteCodec.setKey(keyData);
				ByteCodec.reset();
			} else {
				if (!ByteCodec.isValid()) {
					ByteCodec.setKey(keyData);
				}
			}
		} else if (!ByteCodec.verify(GameState.mainActivity)) {			
			if (GameState.gameEngine == null) {
				if (GameState.progressDialog != null) {
					GameState.progressDialog.dismiss();
					GameState.progressDialog = null;
				}
				if (GameState.gameEngine == null) {
					ByteCodec.applyKey(keyData);
				}
			}			
			GameState.screenManager.onIdle(120.0f);
		}
	}
	
	/**
	 * Sets the sound player.
	 * @param player Reference to a GameCallbacks instance.
	 */
	public static void setSoundPlayer(GameCallbacks player) {
		soundPlayer = player;
	}
	
	/**
	 * Sets the main Scheduler instance.
	 * @param sched Reference to a Scheduler class instance.
	 */
	public static void setScheduler(Scheduler sched) {
		scheduler = sched;
	}
	
	/**
	 * Sets the DataHolder instance.
	 * @param data Reference to a DataHolder class instance.
	 */
	public static void setGameData(DataHolder data) {
		gameData = data;
	}

	/**
	 * Sets the CampaignController instance.
	 * @param controller Reference to a CampaignController class instance.
	 */
	public static void setCampaign(CampaignController controller) {
		campaign = controller;
	}

	/**
	 * Sets the SceneManager instance.
	 * @param manager Reference to a SceneManager class instance.
	 */
	public static void setScreenManager(SceneManager manager) {
		screenManager = manager;
	}
	
	/**
	 * Sets the loader thread.
	 * @param loader Reference to a DataSyncThread class instance.
	 */
	public static void setLoaderThread(DataSyncThread loader) {
		loaderThread = loader;
	}

	/**
	 * Sets the GameView instance.
	 * @param engine Reference to a GameView class instance.
	 */
	public static void setGameEngine(GameView engine) {
		gameEngine = engine;
	}

	/**
	 * Sets the image cache.
	 * @param image The ImageCache instance.
	 */
	public static void setImageCache(ImageCache image) {
		imageCache = image;
	}
	

	/**
	 * Sets the screen width and height.
	 * @param w Screen width.
	 * @param h Screen height.
	 */
	public static void setScreenSize(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}
	

	public static ProgressDialog progressDialog;
	/**
	 * Sets the screen layers "main", "options", "help" and "credits".
	 * @param main Reference to a BlackView class instance specifying the "main" layer.
	 * @param options Reference to a BlackView class instance specifying the "options" layer.
	 * @param help Reference to a BlackView class instance specifying the "help" layer.
	 * @param credits Reference to a BlackView class instance specifying the "credits" layer.
	 */
	public static void setSceneLayers(BlackView main, BlackView options, BlackView help, BlackView credits, LinearLayout menuLayout, LinearLayout aboutLayout) 
	{
		startScene = main;
		optionsScene = options;
		helpScene = help;
		creditsScene = credits;
		mainLayout = menuLayout;		
	}
	
	public static boolean isAdShowing = false;
	public static boolean sceneSwitching = false;
	public static boolean paused = false;
	public static boolean isGameOver = false;	
	public static boolean centerKeyHeld = false;
	public static boolean debugKeys = true;	
}
