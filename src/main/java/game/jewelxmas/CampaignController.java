/*
 * Routes the player between the campaign's scenes (help, cardinal, bonus, map_high, map_low, menu)
 * from the current profile's level and puzzles_passed, and updates that profile as levels, puzzles
 * and survival runs end. All state is read and written through GameState.gameData, so each method
 * acts on whichever profile and slot is current when it is called. start() must run first: it
 * registers the scenes that every later showScreen call switches to. Slot entry goes through
 * tryEnterSlot, which loads the slot and then hands off to routeToScreen.
 */
package game.jewelxmas;

import android.graphics.Canvas;

import game.engine.ByteCodec;
import game.engine.TrialManager;

public class CampaignController
{
	/**
	 * Shared snow effect; MapScreen updates and draws it through GameState.campaign.
	 */
	public SnowEffect effects = new SnowEffect();
	
	/**
	 * Adds value to the campaign score and moves to the next level. The level only rises while it
	 * is at most 35, so it stops at 36. The profile is then stored and an online sync is queued.
	 */
	public void addCampScore(int value) {
		GameState.gameData.getCurrentProfile().camp_score += value;
		if (GameState.gameData.getCurrentProfile().level <= 35) {
			GameState.gameData.getCurrentProfile().level++;
		}
		GameState.gameData.update();
		GameState.gameData.scheduleOnlineSync();
	}
	
	/**
	 * Set by start() on both of its branches; nothing in this class clears it.
	 */
	private boolean started = false;
	public boolean isStarted() {
		return started;
	}
	
	/**
	 * Saves the current slot only when view is one of the four named scenes; any other name does
	 * nothing. view must be non-null, because equals is called on it.
	 */
	public void refreshSlot(String view) {
		if (view.equals("map_low") || view.equals("cardinal") || view.equals("map_high") ||
				view.equals("menu"))
		GameState.gameData.saveSlot(GameState.gameData.getSaveData().currentSlot);
	}
	
	/**
	 * Picks the scene for the current profile. Under isLoading, fixed profile values are written
	 * before map_high is shown. With userExit and a saved view other than "" or "menu", that view
	 * is restored. Level 0 goes to help. Otherwise a milestone level shows bonus only if
	 * puzzles_passed equals that milestone's index, and map_high if not. Every other level goes to
	 * cardinal.
	 */
	public void routeToScreen(boolean userExit) {
		if (GameState.isLoading)
        {
                GameState.gameData.getCurrentProfile().level = 0;
                GameState.gameData.getCurrentProfile().camp_score = 6500;
                GameState.gameData.getCurrentProfile().surv_score = 6500;
                GameState.gameData.getCurrentProfile().puzzles_passed = 3;
                GameState.gameData.getSaveData().currentSlot = 0;
                showScreen("map_high");
        }
        else
        if (userExit && GameState.gameData.getCurrentProfile().view.length() > 0 && !GameState.gameData.getCurrentProfile().view.equals("menu"))
        {
        	// Passes whether the trial byte for the current level is zero.
        	TrialManager.getInstance().checkState(TrialManager.getInstance().getByte(GameState.gameData.getCurrentProfile().level)==0);
            showScreen(GameState.gameData.getCurrentProfile().view);
        }
        else
        if (GameState.gameData.getCurrentProfile().level==0) 
        {
                showScreen("help");
        }
        else {
        	TrialManager.getInstance().checkState(TrialManager.getInstance().getByte(GameState.gameData.getCurrentProfile().level)==0);
        	
        	// Levels 4, 8, 13, 17, 24, 29 and 36 pair with puzzles_passed 0 to 6 in order. For
        	// example, level 13 with 2 puzzles passed shows bonus. Once completePuzzle raises the
        	// count to 3, level 13 shows map_high.
        	if (GameState.gameData.getCurrentProfile().level==4) {
                if (GameState.gameData.getCurrentProfile().puzzles_passed==0) {
                	showScreen("bonus");
                }
                else {
                		showScreen("map_high");
                }
        	} else
        	if (GameState.gameData.getCurrentProfile().level==8) {
                if (GameState.gameData.getCurrentProfile().puzzles_passed==1) {
                	showScreen("bonus");
                }
                else {
                		showScreen("map_high");
                }
        	} else
        	if (GameState.gameData.getCurrentProfile().level==13) {
                if (GameState.gameData.getCurrentProfile().puzzles_passed==2) {
                	showScreen("bonus");
                }
                else {
                		showScreen("map_high");
                }
        	} else
        	if (GameState.gameData.getCurrentProfile().level==17) {
                if (GameState.gameData.getCurrentProfile().puzzles_passed==3) {
                	showScreen("bonus");
                }
                else {
                		showScreen("map_high");
                }
        	} else
        	if (GameState.gameData.getCurrentProfile().level==24) {
                if (GameState.gameData.getCurrentProfile().puzzles_passed==4) {
                	showScreen("bonus");
                }
                else {
                		showScreen("map_high");
                }
        	} else
        	if (GameState.gameData.getCurrentProfile().level==29) {
                if (GameState.gameData.getCurrentProfile().puzzles_passed==5) {
                	showScreen("bonus");
                }
                else {
                		showScreen("map_high");
                }
        	} else
            if (GameState.gameData.getCurrentProfile().level==36) {
                if (GameState.gameData.getCurrentProfile().puzzles_passed==6) {
                	showScreen("bonus");
                }
                else {
                		showScreen("map_high");
                }
            } else
                showScreen("cardinal");
        }
	}
	
	/**
	 * Re-enters the current slot in mode 0, with a full load and routing.
	 */
	public boolean continueGame() {
		
		return tryEnterSlot(GameState.gameData.getSaveData().currentSlot,0);
	}
	
	/**
	 * Returns false when the slot has no save files. In mode 1 only the mode is stored and
	 * cardinal is shown; the slot index is not changed and nothing is loaded. In mode 0 the slot
	 * becomes current, userExit is cleared and the global data is saved before loading. The method
	 * routes and returns true only if the load succeeds.
	 */
	private boolean tryEnterSlot(int index,int gameMode) {
		if (GameState.gameData.hasSaveFiles(index)) {
			if (gameMode==1) {
				GameState.gameData.getSaveData().gameMode = gameMode;
				showScreen("cardinal");
				return true;
			} else
			{
				GameState.gameData.getSaveData().currentSlot = index;
				GameState.gameData.getSaveData().gameMode = gameMode;
				GameState.gameData.getSaveData().userExit = false;
				GameState.gameData.saveGlobalData();
				if (GameState.gameData.loadSlotInCurrent(GameState.gameData.getSaveData().currentSlot,false)) {
					routeToScreen(false);
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean startSlot(int index) {
		return tryEnterSlot(index,0);
	}
	
	public boolean startCardinal() {
		return tryEnterSlot(GameState.gameData.getSaveData().currentSlot,1);
	}
	
	/**
	 * Counting the puzzle moves routeToScreen past this milestone's bonus, so the same level then
	 * leads to map_high.
	 */
	public void completePuzzle() {
		GameState.gameData.getCurrentProfile().puzzles_passed++;
		showScreen("map_high");
	}
	
	/**
	 * A profile at level 0 is moved to level 1 before play, so routeToScreen stops sending it to
	 * help.
	 */
	public void beginCampaign() {
		if (GameState.gameData.getCurrentProfile().level==0) 
			GameState.gameData.getCurrentProfile().level = 1;
		showScreen("cardinal");
	}
	
	public void showLowMap() {
		showScreen("map_low");
	}
	
	/**
	 * Level 36 is the last level addCampScore can reach. Finishing it syncs and returns to the
	 * menu; any other level shows help.
	 */
	public void finishLevel() {
		if (GameState.gameData.getCurrentProfile().level==36) {
            GameState.gameData.scheduleOnlineSync();
            showScreen("menu");
			
		} else
		showScreen("help");
	}
	
	/**
	 * level was already raised by addCampScore, so level - 1 is the level just finished. Finishing
	 * 3, 7, 12, 16, 23, 28 or 35 shows bonus, which matches the milestones in routeToScreen less
	 * one. Finishing 1, 5 or 10 shows help, and any other level returns to cardinal.
	 */
	public void showLevelBonus() {
		//show level bonus screen
		int completedLevel = GameState.gameData.getCurrentProfile().level - 1;
		
        if (completedLevel==3 || completedLevel==7)
        {
            showScreen("bonus");
        } else
        if (completedLevel==12 || completedLevel==16 || completedLevel==23)
        {
            showScreen("bonus");
        } else
        if (completedLevel==28 || completedLevel==35)
        {
            showScreen("bonus");
        } else
        if (completedLevel!=1 && completedLevel!=5 && completedLevel!=10)
        {
        	showScreen("cardinal");
            //back to game
        } else 
        {
                showScreen("help");
        }
	}
	
	/**
	 * Sets up effects and the news request, then takes one of three branches. isFinishing
	 * registers only cardinal and drops into level 34. isLoading registers only help. Otherwise a
	 * loading scene is shown, every scene is registered, the saved slot is restored and the next
	 * scene is chosen after a delay.
	 */
	public void start() {
		effects.init();
		GameState.currentScreen = new TrialPrompt();
		//news
		
		int newsId = ByteCodec.readInt("news_code.dat");
		GameState.loaderThread.requestNews(newsId,(byte)0,(byte)6);
		
		// Only the cardinal scene is registered here, so other scene names cannot be shown on this
		// branch.
		if (GameState.isFinishing)
		{
			started = true;
			GameState.gameData.getCurrentProfile().camp_score = 1000;
			GameState.gameData.getCurrentProfile().level = 34;
			GameState.gameData.getSaveData().gameMode = 0;
			GameState.screenManager.registerScene("cardinal",new CardinalGame());
			showScreen("cardinal");
		} else {
			started = true;
			
			if (GameState.isLoading) {
				//present help
				GameState.gameData.getCurrentProfile().camp_score = 10000;
				GameState.gameData.getCurrentProfile().level = 29;
				GameState.gameData.getCurrentProfile().puzzles_passed = 0;
				GameState.screenManager.registerScene("help",new LevelRulesScreen());
				showScreen("help");
				
			}
			else 
			{
				// userExit is also forced on when the screen manager has not started yet; it is
				// never cleared here.
				GameState.gameData.getSaveData().userExit |= !GameState.screenManager.isStarted();
				GameState.screenManager.registerScene("loading",new BlinkMenuScreen());
				
				GameState.screenManager.jumpToScene("loading");
				// draw the loading screen once right away

				Canvas canvas = null;
				// Draws the loading scene into the engine's buffer and copies it to the surface at
				// once, so it is visible while the scenes below are built. A failed lock leaves
				// canvas null, which skips both the draw and the unlock.
				if (GameState.useBackBuffer)
				{
	
					try {
						canvas = GameState.gameEngine.getHolder().lockCanvas(null);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				
					if (GameState.gameEngine != null && GameState.gameEngine.getThread()!=null && canvas!=null) {
						GameState.screenManager.getScene("loading").draw(GameState.gameEngine.getThread().bufferCanvas);
						canvas.drawBitmap(GameState.gameEngine.getThread().buffer,GameState.gameEngine.getThread().bufferRect.left,GameState.gameEngine.getThread().bufferRect.top,null);
					}
					
					if (canvas != null) {
						GameState.gameEngine.getHolder().unlockCanvasAndPost(canvas);
					}
					
				}
				
				GameState.screenManager.registerScene("menu",new MenuLevel());
				GameState.screenManager.registerScene("cardinal",new CardinalGame());
				GameState.screenManager.registerScene("map_low",new LevelScene());
				GameState.screenManager.registerScene("bonus",new BonusPuzzleScreen());
                GameState.screenManager.registerScene("map_high",new MapScreen());
                GameState.screenManager.registerScene("help",new LevelRulesScreen());
                
				//Restore game, if it exists
                if (GameState.gameData.getSaveData().currentSlot>=0 && GameState.gameData.getSaveData().currentSlot<DataHolder.SLOT_COUNT)
                {
                        if (GameState.gameData.getSaveData().userExit)
                        	GameState.gameData.loadSlotInCurrent(GameState.gameData.getSaveData().currentSlot,false);
                        else
                        if (GameState.centerKeyHeld) 
                        {
                                GameState.gameData.getSaveData().userExit = true;
                                GameState.gameData.loadSlotInCurrent(GameState.gameData.getSaveData().currentSlot,false);
                        }
                        else
                        	GameState.gameData.loadSlotInCurrent(GameState.gameData.getSaveData().currentSlot, true);
                }
                final CampaignController controller = this;
                
                // After a delay of 1.5 the task picks the next scene. The menu is chosen when
                // userExit is set, the slot is out of range, or the saved view is empty or "menu".
                // In that case userExit is cleared, the menu is prepared while the loading scene
                // animates, and the menu is entered after a further 2.
                GameState.scheduler.addTask(this,new Runnable() {
                        @Override
                        public void run() {
                        	
                                if (GameState.gameData.getSaveData().userExit ||
                                	GameState.gameData.getSaveData().currentSlot<0 || 
                                	GameState.gameData.getSaveData().currentSlot>=DataHolder.SLOT_COUNT ||
                                	GameState.gameData.getCurrentProfile().view.length()<=0 ||
                                	GameState.gameData.getCurrentProfile().view.equals("menu")
                                ) {
	                                GameState.gameData.getSaveData().userExit = false;
	                                
	                                ((MenuLevel)GameState.screenManager.getScene("menu")).goToMainPage();
	                                
	                                GameState.screenManager.loadLevel("menu");
	                                ((BlinkMenuScreen)GameState.screenManager.getScene("loading")).setAnimating(true);
	                                
	                                GameState.scheduler.addTask(controller,new Runnable() {
	                                        @Override
	                                        public void run() 
	                                        {
                                        		GameState.screenManager.jumpToScene("menu");
	                                        }
	                                },2f);
                                        
                                } else {
                                	// The checks above mean a non-empty view other than "menu"
                                	// reaches routeToScreen with userExit true. Unless isLoading
                                	// is set, that branch restores the saved view.
                                	routeToScreen(true);
                                }                                        
                        }
                },1.5f);
			}
		}
	}
	
	public void showScreen(String name) {
		GameState.screenManager.switchScene(name);
	}
	
	/**
	 * Replaces the profile's survival score with score, stores and syncs it, then returns to the
	 * menu.
	 */
	public void endSurvival(int score) {
		//add survival score
        GameState.gameData.getCurrentProfile().surv_score = score;
        GameState.gameData.update();
        GameState.gameData.scheduleOnlineSync();
        showScreen("menu");
	}
}
