/*
 * Static helpers that build the engine pieces (data holder, game view, controller, scheduler,
 * sound player) and hand them to GameState's setters. The remaining methods forward to GameState's
 * activity, view, loader thread and data. The setters must run before any of the forwarding
 * methods that read those GameState fields.
 */
package game.jewelxmas;

import android.content.Context;

import game.engine.GameCallbacks;
import game.engine.GameView;
import game.engine.PooledSoundPlayer;
import game.engine.Scheduler;

public class GameFactory {

	public static DataHolder createDataHolder() {
		return new DataHolder();
	}
	
	public static GameView createGameView(Context ctx) {
		return new GameView(ctx);
	}
	
	public static CampaignController createController() {
		return new CampaignController();
	}
	
	public static Scheduler createScheduler() {
		return new Scheduler();
	}
	
	/**
	 * The sound player comes from PooledSoundPlayer's own factory rather than a constructor.
	 */
	public static GameCallbacks createSoundPlayer() {
		return PooledSoundPlayer.create();
	}
	
	public static Context getAppContext() {
		return GameState.mainActivity;
	}
	
	public static void setGameView(GameView view) {
		GameState.setGameEngine(view);
	}
	
	public static void setController(CampaignController controller) {
		GameState.setCampaign(controller);
	}
	
	public static void setScheduler(Scheduler scheduler) {
		GameState.setScheduler(scheduler);
	}
	
	public static void setDataHolder(DataHolder holder) {
		GameState.setGameData(holder);
	}
	
	public static void resumeRendering() {
		GameState.gameEngine.resume();
	}
	
	public static void startLoaderThread() {
		GameState.loaderThread.start();
	}
	
	public static void setupGame() {
		GameState.mainActivity.setupGame();
	}
	
	/**
	 * Reads the global data back into the holder already set in GameState.
	 */
	public static void reloadGlobalData() {
		GameState.gameData.loadGlobalData();
	}
	
	public static void setSoundPlayer(GameCallbacks player) {
		GameState.setSoundPlayer(player);
	}
}
