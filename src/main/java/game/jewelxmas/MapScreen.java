/*
 * Shows the campaign map between levels. Up to seven candle markers mark the bonus puzzles passed,
 * and a bell moves from the newest marker's spot to the next one. On the last level the map
 * instead shows the campaign score. onLoaded builds the score panel and label; each onStart
 * rebuilds the layout and queues timed scheduler tasks. A release then calls finishLevel once the
 * touch prompt has appeared.
 */
package game.jewelxmas;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import game.engine.BaseLayer;
import game.engine.FrameSprite;
import game.engine.GameView;
import game.engine.Scene;
import game.engine.TextLabel2;
import game.engine.TimedSprite;
import smpxg.jewelxmas_lite.R;

public class MapScreen extends Scene {
	/**
	 * Positions of markers c1 to c7, indexed from 0, so marker c(i) uses entry i - 1.
	 */
	private static Point markerPositions[] = 
	{ 
		new Point(36,394),
		new Point(204,361),
		new Point(82,283),
		new Point(205,203),
		new Point(27,168),
		new Point(190,72),
		new Point(61,14)
		
	};
	
	/**
	 * Bell positions, one per marker. The bell starts at entry puzDone - 1 and moves to entry
	 * puzDone.
	 */
	private static Point bellPositions[] = 
	{ 
		new Point(41,417),
		new Point(218,385),
		new Point(90,307),
		new Point(218,232),
		new Point(47,203),
		new Point(218,104),
		new Point(69,45)
		
	};
	
	private int puzDone = 0;
	private boolean touchEnabled = false;
	
	/**
	 * Puts all seven markers in place and hides them, then shows c1 up to c(puzDone). A count
	 * above 7 is capped at 7.
	 */
	private void layoutScreen() {
		// While touchEnabled is false the finishing touch is ignored; the touch prompt sets it.
		touchEnabled = false;
		
		GameState.soundPlayer.play(R.raw.otb_menu);
		getElementByName("touch").setEnabled(false);
		
		puzDone = GameState.gameData.getCurrentProfile().puzzles_passed;
		int markerCount = 7;
		for (int i=1;i<=markerCount;i++)
		{
			getElementByName("c"+i).setPosition(markerPositions[i-1].x,markerPositions[i-1].y);
			getElementByName("c"+i).setEnabled(false);
		}
		
		if (puzDone>markerCount)
			puzDone = markerCount;
		if (puzDone>0)
		{
			for (int i=1;i<=puzDone;i++)
			{
				getElementByName("c"+i).setEnabled(true);
			}
			// The newest marker starts fully transparent and tweens in after 1.7. The task reads
			// the field puzDone when it runs, not the value it had here.
			getElementByName("c"+puzDone).setColor(0,0,0,0);
			GameState.scheduler.addTask(this,new Runnable() {
				public void run() {
					getElementByName("c"+puzDone).tweenColor(1f,0f,0f,0f,0.5f);
				} 
			},1.7f);
			
			GameState.resetTimer();
		}
		// level - 1 == 35 means the final level was just completed. The bell is hidden, the score
		// is centered at (160, 220), the panel and score fade in at 5, and touch is enabled at 7.
		if (GameState.gameData.getCurrentProfile().level-1==35)
		{
			getElementByName("bells").setEnabled(false);
			getElementByName("shade").setEnabled(false);
			
			getElementByName("main_score").setColor(0,1,1,1);
			getElementByName("main_score").getPaint().setTextAlign(Paint.Align.CENTER);
			
			getElementByName("main_score").setPosition(160,220);
			
			getElementByName("main_score").setColorGenerator(null);
			((TextLabel2)getElementByName("main_score")).setText(""+GameState.gameData.getCurrentProfile().camp_score); 
			
			
			GameState.scheduler.addTask(this,new Runnable() {
				public void run() {
					getElementByName("shade").setEnabled(true);
					getElementByName("shade").setColor(0,0,0,0);
					getElementByName("shade").tweenColor(1f,1f,1f,1f,0.5f);
					getElementByName("main_score").tweenColor(1f,1f,1f,1f,0.5f);
				} 
			},5f);
			
			GameState.scheduler.addTask(this,new Runnable() {
				public void run() {
					getElementByName("touch").setEnabled(true);
					getElementByName("touch").setColor(0,1f,1f,1f);
					
					getElementByName("touch").tweenColor(1f,1f,1f,1f,0.2f);
					touchEnabled = true;
				} 
			},5f+2f);
			
		} else
		{
			//DEAL WITH  BELL
			getElementByName("bells").setEnabled(false);
		
			// For example, puzDone = 3 places the bell at (90, 307), fades it in at 0.5 and eases
			// it to (218, 232) from 1. It rings and animates at 3.5 and fades out at 5.5. With
			// puzDone = 7 there is no next entry, so the bell stays where it is.
			if (puzDone>0)
			{
				
				getElementByName("bells").setEnabled(true);
				getElementByName("bells").setColor(0,0,0,0);
				getElementByName("bells").setPosition(bellPositions[puzDone-1].x,bellPositions[puzDone-1].y);
				
				((FrameSprite)getElementByName("bells")).setFrame(6);
				
				GameState.scheduler.addTask(this,new Runnable() {
					public void run() {
						getElementByName("bells").tweenColor(1f,1f,1f,1f,0.6f);
					} 
				},0.5f);
				
				GameState.scheduler.addTask(this,new Runnable() {
					public void run() {
						if (puzDone < 7)
							getElementByName("bells").tweenPositionWithEasing(bellPositions[puzDone].x,bellPositions[puzDone].y,2.5f,1);
					} 
				},1f);
				
				GameState.scheduler.addTask(this,new Runnable() {
					public void run() {
						((TimedSprite)getElementByName("bells")).setAnimation(30,3,0);
						GameState.soundPlayer.play(R.raw.mapext_bell);
					} 
				},3.5f);
				GameState.scheduler.addTask(this,new Runnable() {
					public void run() {
						getElementByName("bells").tweenColor(0f,0f,0f,0f,0.2f);
					} 
				},3.5f+2f);
			}
			// The touch prompt and input are enabled at 4.7, before the bell has faded out at 5.5.
			GameState.scheduler.addTask(this,new Runnable() {
				public void run() {
					getElementByName("touch").setEnabled(true);
					getElementByName("touch").setColor(0,1f,1f,1f);
					getElementByName("touch").tweenColor(1f,1f,1f,1f,0.2f);
					touchEnabled = true;
				} 
			},2f+2.7f);
		}
	}
	
	
	@Override
	public void onLoaded() {
		// Score panel and label are created hidden or transparent; layoutScreen reveals them only
		// on the final level.
		BaseLayer scorePanel = new FrameSprite("shade","img/cardinal/panel_score.jpg",1,1,false,false);
		scorePanel.setPosition(73,140);
		scorePanel.setColor(0,0,0,0);
		scorePanel.setEnabled(false);
		
		addElement(scorePanel);
		
		TextLabel2 lbl1 = new TextLabel2("main_score","0");
		lbl1.loadTypeface("fonts/BKANT.TTF");
		lbl1.setTextSize(40);
		lbl1.getPaint().setFakeBoldText(true);
		
		addElement(lbl1);
		getElementByName("main_score").getPaint().setSubpixelText(true);
		getElementByName("main_score").getPaint().setAntiAlias(true);
		getElementByName("main_score").getPaint().setDither(true);
		getElementByName("main_score").getPaint().setTextAlign(Paint.Align.CENTER);
		
		getElementByName("main_score").setColor(255,255,255,255);
	}
	
	
	/**
	 * Keeps the game data updating and the shared snow effect moving while the map is shown.
	 */
	@Override
	public void onTick(float dt) {
        GameState.gameData.update();
        GameState.campaign.effects.update(dt);
	}
	
	@Override
	public void draw(Canvas canvas)
    {
		// Snow is drawn after the scene elements, so it appears above them.
		drawAll(canvas);
        GameState.campaign.effects.draw(canvas);
    }
    
	@Override
	public void onStart() {
		layoutScreen();
	}
	
	@Override
	public boolean onEvent(GameView.InputEvent evt) {
		// name entry finished
		if (evt.type==7) {
			GameState.gameData.onNameEntered(evt.param1);
		}
		// While name entry is pending, every event is consumed here and the touch check below is
		// skipped.
		if (GameState.gameData.isNameEntryPending())
        {
                return true;
        }
		// touch released
		if (evt.type==3) {
			// A release before touchEnabled is set is ignored.
			if (touchEnabled)
				GameState.campaign.finishLevel();
		}
		return false;
	}
}
