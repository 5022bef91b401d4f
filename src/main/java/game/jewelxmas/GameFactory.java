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
	
	public static Scheduler createCoreState() {
		return new Scheduler();
	}
	
	public static GameCallbacks getEngineScreen() {
		return PooledSoundPlayer.create();
	}
	
	public static Context getAppContext() {
		return GameState.mainActivity;
	}
	
	/**
	 * Forwards to GameState.setGameEngine; each setter here stores through a differently named
	 * GameState setter, so match by argument type, not by name.
	 */
	public static void setGameView(GameView ctl) {
		GameState.setGameEngine(ctl);
	}
	
	public static void setController(CampaignController engine) {
		GameState.setGameView(engine);
	}
	
	public static void setCoreState(Scheduler ticket) {
		GameState.setScheduler(ticket);
	}
	
	public static void setDataHolder(DataHolder holder) {
		GameState.setGameData(holder);
	}
	
	/**
	 * Only calls resume on GameState.gameEngine; nothing in this method writes save data.
	 */
	public static void saveProgress() {
		GameState.gameEngine.resume();
	}
	
	public static void startMusic() {
		GameState.loaderThread.start();
	}
	
	public static void clearScreens() {
		GameState.mainActivity.setupGame();
	}
	
	/**
	 * Reloads global data into the existing GameState.gameData; no profile fields are cleared
	 * here.
	 */
	public static void resetProgress() {
		GameState.gameData.loadGlobalData();
	}
	
	public static void startEngine(GameCallbacks thmr) {
		GameState.setGameTimer(thmr);
	}
}
