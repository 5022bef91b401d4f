/*
 * Shows one help page, with its title, wrapped description and score label, chosen from the
 * current profile's level, and animates a demonstration for it. loadFromXml and showRule both take
 * the page from getRuleIndex, so the profile in GameState.gameData must be set before loading and
 * starting. loadFromXml keeps only the sprites that page uses. For the main and survival-rules
 * pages, playIntroAnimation loops a match demo through GameState.scheduler; bonus pages play one
 * animated sprite instead. onEvent forwards name entry and starts the campaign.
 */
package game.jewelxmas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import org.xmlpull.v1.XmlPullParserException;

import game.engine.FrameSprite;
import game.engine.GameView;
import game.engine.Scene;
import game.engine.TextLabel2;
import game.engine.TimedSprite;

public class LevelRulesScreen extends Scene {
	/**
	 * Indexed in parallel with ruleDescriptions by rule index, so both arrays must keep the same
	 * order and length (12 entries, 0..11).
	 */
	private static final String ruleTitles[] = {
		"Main Rules",
		"Horizontal Icicle",
		"Vertical Icicle",
		"Firecracker",
		"Iridescent Box",
		"Snowflake",
		"Lightning",
		"Christmas Stocking",
		"Firework",
		"Snowman",
		"Survival Mode",
		"Survival Rules"
	};
	
	/**
	 * Entry i is the body text for ruleTitles[i]. The explicit "\n" breaks are the line wrapping
	 * on screen.
	 */
	private static final String ruleDescriptions[] = {
		"Exchange signs with each\n" +
		"other in order to destroy\n" +
		"a combination of 3 or\n" +
		"more signs of one kind.\n" +
		"You must collect all\n" +	
		"mosaic tiles before time\n" +
		"runs out.",
		
		"When it is activated,\n" +
		"the whole line of signs\n" +
		"will be destroyed.\n\n" +
		"(Destroy group of 4 or\n" +
		"more signs to get\n" +
		"a bonus)",
		
		"When it is activated,\n" +
		"the whole column of\n" +
		"signs will be destroyed.\n\n" +
		"(Destroy group of 4 or\n" +
		"more signs to get\n" +
		"a bonus)",
		
		"Destroys 3x3 signs\n" +
		"around it.\n\n" +
		"(Destroy group of 4 or\n" +
		"more signs to get\n" +
		"a bonus)",
		
		"If it is surrounded by 2\n" +
		"or more signs of one\n" +
		"kind, it turns into\n" +
		"a sign of that kind.\n" +
		"After its destruction, \n" +
		"time will be increased.\n" +
		"(Destroy group of 4 or\n" +
		"more signs to get\n" +
		"a bonus)",
		
		"Turns sign into freezer.\n" +
		"When it is destroyed,\n" +
		"screen will be frozen. \n" +
		"During several seconds\n" +
		"you can freely exchange\n" +
		"signs of any kind.\n" +
		"(Destroy group of 4 or\n" +
		"more signs to get\n" +
		"a bonus)",
		
		"Causes chain reaction:\n" +
		"when this sign is\n" +
		"destroyed, all signs of\n" +
		"this kind will be\n" +
		"destroyed as well.\n\n" +
		"(Destroy group of 4 or\n" +
		"more signs to get\n" +
		"a bonus)",
		
		"If it is activated,\n" +
		"three random bonuses\n" +
		"appear.\n\n" +
		"(Destroy group of 4 or\n" +
		"more signs to get\n" +
		"a bonus)",
		
		"Bursts 8 random signs\n" +
		"on the playing field.\n\n" +
		"(Destroy group of 4 or\n" +
		"more signs to get\n" +
		"a bonus)",
		
		"Finds a mosaic tile on\n" +
		"the playing field and\n" +
		"bursts two signs just\n" +
		"below it.\n\n" +
		"(Destroy group of 4 or\n" +
		"more signs to get\n" +
		"a bonus)",
		
		"Each destroyed sign\n" +
		"increases remained game\n" +
		"time by 1/2 sec.\n" +
		"If all mosaic tiles are\n" +
		"gathered, time increases\n" +
		"by 3 minutes.\n" +
		"Time reward decreases\n" +
		"gradually and the game\n" +
		"becomes harder. After\n" +
		"each 500 points a new\n" +
		"bonus is available. Each\n" +
		"300 points gives a new\n" +
		"level of the Snowball.\n\n" +
		"Good luck!",
		
		"Exchange signs with \n" +
		"each other to destroy\n" +
		"a combination of 3 or\n" +
		"more signs of one kind.\n" +
		"You must burst signs\n" +
		" as quickly as possible. \n" +	
		"Collect all mosaic tiles\n" +
		" to get more time!"
	};
	
	/**
	 * One-pixel sprite filled with translucent black in onLoaded, layered just above the "help"
	 * sprite.
	 */
	private FrameSprite blackOverlay = null;
	
	/**
	 * Used by onStart to show the page that matches the profile's level.
	 */
	private void showRuleForLevel() {
		showRule(getRuleIndex());
	}
		
	/**
	 * Maps the profile level to a rule page. Level 0 (a new profile, before its first level) gives
	 * 0 (main rules) and level 2 gives 3 (Firecracker). Any level not listed returns -1, and
	 * loadFromXml then loads no sprites.
	 */
	public int getRuleIndex() {			
		// Shifted down by one, so a new profile's level 0 becomes -1.
		int level = GameState.gameData.getCurrentProfile().level - 1;
		switch (level) {			
		case -1: return 0;	// main rules
		// Each case is the shifted level, so profile level 4 lands on case 3 and shows rule 8,
		// Firework.
		case 1:	return 3;
		case 3:	return 8;
		case 5:	return 1;
		case 7:	return 2;
		case 10:return 4;
		case 12:return 5;
		case 16:return 9;
		case 23:return 6;
		case 28:return 7;
		default:
			break;
		}		
		return -1;
	}
		
	/**
	 * Uses the same page-to-sprite lists as loadFromXml, but for a rule given by the caller
	 * instead of the profile's level. Rules 0, 10 and 11 keep the full demo set. Rules 1 to 9 keep
	 * the bonus set, where "bkr_" + rule names that bonus's animation, so rule 3 keeps "bkr_3".
	 * Any other rule leaves sprites null and nothing is loaded.
	 */
	public void loadRuleSprites(String xml, int rule) throws XmlPullParserException {
		String[] sprites = null;
		switch (rule) {			
		case 0:						
			sprites = new String[] {
					"help1",
					"help",
					"label",
					"text0",
					"text1",
					"k11",
					"k12",
					"k13",
					"k21",
					"k22",
					"k23",
					"mosaic",
					"mosaic_surv",
					"fire1",
					"fire2",
					"fire3",
					"fire4",
					"fire5",
					"fire6",
					"tree"
			};	
			break;
		case 10:
		case 11:
			sprites = new String[] {
					"help1",
					"help",
					"label",
					"text0",
					"text1",
					"k11",
					"k12",
					"k13",
					"k21",
					"k22",
					"k23",
					"mosaic",
					"mosaic_surv",
					"fire1",
					"fire2",
					"fire3",
					"fire4",
					"fire5",
					"fire6",
					"tree"					
			};	
			break;			
			
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:	
		case 8:
		case 9:
			sprites = new String[] {
					"help1",
					"help",
					"label",
					"bonus_place",
					"text0",
					"text1",
					"bkr_" + rule,
					"k12",
					"k22",					
					"tree"
			};
			break;
		
		}
		if (sprites != null) {
			loadFiltered(xml, sprites);			
		}
	}
	
	/**
	 * Runs one cycle of the match demo and schedules the next. The tiles fade in with k12 and k22
	 * in each other's places, then the two swap, the fires flash and the tiles blank while the
	 * mosaic drops, and finally the mosaic fades and the method calls itself. It needs the main or
	 * survival page's sprites. The fire sprites must be TimedSprites, and showRule must already
	 * have chosen mosaicSprite.
	 */
	public void playIntroAnimation() 
	{
		for ( int i =1; i<=6 ; ++i)
		{			
			getElementByName( "fire" + i ).setEnabled(false);			
		}
		// Put the swapped pair back on their start spots, since the previous cycle left them
		// moved.
		getElementByName("k12").setPosition(138, 335); 
		getElementByName("k22").setPosition(138, 291); 
				
		for (int i = 1; i<=3 ; ++i)
		{
			// Blank all six tiles, then tween the first color component back to 1 over 0.2 s as
			// the cycle's fade-in.
			getElementByName( "k1" + i ).setColor(0.0f, 0.0f, 0.0f, 0.0f);
			getElementByName( "k2" + i ).setColor(0.0f, 0.0f, 0.0f, 0.0f);
			getElementByName( "k1" + i ).tweenColor(1.0f, 0.0f, 0.0f, 0.0f, 0.2f);
			getElementByName( "k2" + i ).tweenColor(1.0f, 0.0f, 0.0f, 0.0f, 0.2f);			
		}
		getElementByName( mosaicSprite ).setPosition(138, 245);
		getElementByName( mosaicSprite ).setColor(0.0f, 0.0f, 0.0f, 0.0f);
		getElementByName( mosaicSprite ).tweenColor(1.0f, 0.0f, 0.0f, 0.0f, 0.2f);
		// The delays of 1.7, 2.2, 2.52, 3.6 and 6.7 set the order of the steps, and each task is
		// registered under this scene.
		GameState.scheduler.addTask(this,  new Runnable() {
			@Override
			public void run() {				
				// Moving k12 up to y 291 completes the row k11, k12, k13 laid out by showRule, and
				// k22 drops to complete k21, k22, k23.
				getElementByName("k12").tweenPosition(138,291, 0.5f);
				getElementByName("k22").tweenPosition(138,335, 0.5f);
			}
		}, 1.7f);
		
		GameState.scheduler.addTask(this,  new Runnable() {
			@Override
			public void run() {				
				for ( int i =1; i<=6 ; ++i)
				{			
					getElementByName( "fire" + i ).setEnabled(true);
					((TimedSprite)getElementByName( "fire" + i )).setAnimation(25, 1, 1);
				}
				for (int i = 1; i<=3 ; ++i)
				{
					getElementByName( "k1" + i ).setColor(0.0f, 0.0f, 0.0f, 0.0f);
					getElementByName( "k2" + i ).setColor(0.0f, 0.0f, 0.0f, 0.0f);						
				}			
				// The mosaic moves from y 245 down to y 369 over 1.5 s.
				getElementByName( mosaicSprite ).tweenPosition(138, 369, 1.5f);
			}
		}, 2.2f);
		
		GameState.scheduler.addTask(this,  new Runnable() {
			@Override
			public void run() {
				for ( int i =1; i<=6 ; ++i)
				{			
					// The fires show only from 2.2 s to 2.52 s, about a third of a second.
					getElementByName( "fire" + i ).setEnabled(false);									
				}				
			}
		}, 2.52f);
		GameState.scheduler.addTask(this,  new Runnable() {
			@Override
			public void run() {
				getElementByName( mosaicSprite ).tweenColor(0.0f, 0.0f, 0.0f, 0.0f, 0.3f);				
			}
		}, 3.6f);
		GameState.scheduler.addTask(this,  new Runnable() {
			@Override
			public void run() {
				// Calling itself makes the demo repeat every 6.7 s; showRule's page 10 calls
				// clearTasks on the scheduler.
				playIntroAnimation();				
			}
		}, 6.7f);		
	}
	
	/**
	 * Which mosaic sprite the demo moves and fades; showRule sets "mosaic" for page 0 and
	 * "mosaic_surv" for page 11.
	 */
	private String mosaicSprite = "mosaic";
		
	/**
	 * Fills the label, title and description for the page at index, then lays out its sprites.
	 * index must be 0..11, and the page's sprites must have been kept by loadFromXml or
	 * loadRuleSprites, since each getElementByName result is used directly. Before the scene is
	 * loaded it does nothing.
	 */
	public void showRule(int index) 
	{
		if (!isLoaded()) return;
		
		// In game mode 1 the label shows the local score of the "cardinal" scene; otherwise it
		// shows the profile's campaign score.
		if (GameState.gameData.getSaveData().gameMode == 1) {
			((TextLabel2)getElementByName("label")).setText("" + ((CardinalGame)GameState.screenManager.getScene("cardinal")).getLocalScore());
		} else {
			((TextLabel2)getElementByName("label")).setText("" + GameState.gameData.getCurrentProfile().camp_score);
		}
		
		((TextLabel2)getElementByName("text0")).setText(ruleTitles[index]);
		((TextLabel2)getElementByName("text1")).setText(ruleDescriptions[index]);		
		// The text starts low at y 386, and each case then tweens it up to its own height, which
		// makes it slide in.
		getElementByName("text1").setPosition(160, 386);				
		((TextLabel2)getElementByName("text1")).setTextSize(18.0f);
		
		// Default tree spot; pages 4 to 6 move it 10 pixels lower.
		getElementByName("tree").setPosition(6, 307);
		
		switch (index) 
		{
		// getRuleIndex never yields 11, so page 11 appears only when a caller passes it here.
		case 0: // common rules
		case 11: // survival rules
			{
				getElementByName("tree").setEnabled(false);
				
				getElementByName("text1").getPaint().setTextAlign(Paint.Align.CENTER);
				if (11 == index)
				{
					((TextLabel2)getElementByName("text1")).setTextSize(18.0f);
				}
				for (int i = 1; i < 7; ++i){
					getElementByName("fire" + i).setEnabled(true);
				}
				for (int j = 1; j < 3; ++j){
					for (int i = 1; i < 4; ++i){
						getElementByName("k" + j + i).setEnabled(true);
					}
				}
				// Page 0 demos with the plain mosaic and page 11 with the survival one.
				// mosaicSprite must be set here before playIntroAnimation uses it.
				if (11 != index)
				{
					mosaicSprite = "mosaic"; 
					getElementByName("mosaic").setEnabled(true);
					getElementByName("mosaic_surv").setEnabled(false);	
				}
				else
				{					
					getElementByName("mosaic").setEnabled(false);
					getElementByName("mosaic_surv").setEnabled(true);	
					mosaicSprite = "mosaic_surv";
				}	
				
				if (11 == index)
				{
					getElementByName("text1").tweenPosition(160, 88, 1.0f);
				}
				else
				{
					getElementByName("text1").tweenPosition(160, 98, 1.0f);					
				}
				
				// The rows at y 291 and y 335 start as k11, k22, k13 over k21, k12, k23, so the
				// demo's swap of k12 and k22 lines up k11, k12, k13 and k21, k22, k23.
				getElementByName("k11").setPosition(94, 291); 
				getElementByName("k12").setPosition(138, 335); 
				getElementByName("k13").setPosition(182, 291); 
				getElementByName("k21").setPosition(94, 335); 
				getElementByName("k22").setPosition(138, 291); 
				getElementByName("k23").setPosition(182, 335); 
				
				getElementByName( mosaicSprite ).setPosition(138, 245); 
				
				// Each fire sits at its tile's drawn position plus firePosOffset, so a tile drawn
				// at (x, y) puts its fire at (x - 24, y - 10).
				getElementByName( "fire1" ).setPosition(getElementByName("k11").getDrawX() + firePosOffset.x,
						getElementByName( "k11" ).getDrawY() + firePosOffset.y);
				getElementByName( "fire2" ).setPosition(getElementByName("k12").getDrawX() + firePosOffset.x,
						getElementByName( "k12" ).getDrawY() + firePosOffset.y);
				getElementByName( "fire3" ).setPosition(getElementByName("k13").getDrawX() + firePosOffset.x,
						getElementByName( "k13" ).getDrawY() + firePosOffset.y);								
				getElementByName( "fire4" ).setPosition(getElementByName("k21").getDrawX() + firePosOffset.x,
						getElementByName( "k21" ).getDrawY() + firePosOffset.y);
				getElementByName( "fire5" ).setPosition(getElementByName("k22").getDrawX() + firePosOffset.x,
						getElementByName( "k22" ).getDrawY() + firePosOffset.y);
				getElementByName( "fire6" ).setPosition(getElementByName("k23").getDrawX() + firePosOffset.x,
						getElementByName( "k23" ).getDrawY() + firePosOffset.y);													
				playIntroAnimation();				
			}
			break;
		
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			// bonus help
			getElementByName("text1").getPaint().setTextAlign(Paint.Align.CENTER);
			
			getElementByName("k12").setEnabled(false);
			getElementByName("k22").setEnabled(false);
			
			// Only pages 6 and 5 show a tile, k12 or k22 respectively, at (140, 91) above the
			// text.
			if (index == 6)
			{
				getElementByName("k12").setEnabled(true);
				getElementByName("k12").setPosition(140, 91);
			}
			
			if (index == 5)
			{
				getElementByName("k22").setEnabled(true);
				getElementByName("k22").setPosition(140, 91);
			}
						
			getElementByName("text1").tweenPosition(160, 180, 1.0f);
			// The default speed of 10 holds for pages 1, 2, 3, 7 and 9; page 4 uses 12, pages 5
			// and 6 use 15, and page 8 uses 7.
			float anim_speed = 10.0f;
			switch (index)
			{
			case 2: anim_speed = 10.0f; break;
			case 3: anim_speed = 10.0f; break;
			case 4: 
				getElementByName("tree").setPosition(6, 317);
				anim_speed = 12.0f; break;
			case 5: 
				getElementByName("tree").setPosition(6, 317);
				anim_speed = 15.0f; break;
			case 6: 
				getElementByName("tree").setPosition(6, 317);
				anim_speed = 15.0f; break;
			case 7: break;
			case 8: anim_speed = 7.0f;break;
			case 9: break;
			}
		
			// Page 4 passes 1 as the second argument of setAnimation, and every other bonus page
			// passes 3.
			if (index == 4)
			{
				((TimedSprite)getElementByName( "bkr_" + index )).setAnimation(anim_speed, 1, 0);
			}
			else
			{
				((TimedSprite)getElementByName( "bkr_" + index )).setAnimation(anim_speed, 3, 0);
			}
			
			break;
		case 10: // survival mode
			{
			// Clears the scheduler's tasks, where playIntroAnimation queues its steps, before
			// hiding every demo sprite and the tree; this page shows only text.
			GameState.scheduler.clearTasks();
			for (int i = 1; i < 7; ++i)
			{
				getElementByName("fire" + i).setEnabled(false);
			}
			for (int j = 1; j < 3; ++j)
			{
				for (int i = 1; i < 4; ++i)
				{
					getElementByName("k" + j + i).setEnabled(false);
				}
			}
			getElementByName("tree").setEnabled(false);
			getElementByName("mosaic").setEnabled(false);
			getElementByName("mosaic_surv").setEnabled(false);
			
			getElementByName("text1").getPaint().setTextAlign(Paint.Align.CENTER);
			getElementByName("text1").tweenPosition(160, 88, 2.0f);
			}
		break;
		}
	}
	
	@Override
	public void onLoaded() {
		// A 1x1 ARGB bitmap filled with black at alpha 80, with antialiasing, dithering and bitmap
		// filtering turned off.
		blackOverlay = new FrameSprite("black", 1, 1, Bitmap.Config.ARGB_8888);
		blackOverlay.getPaint().setAntiAlias(false);
		blackOverlay.getPaint().setDither(false);  
		blackOverlay.getPaint().setFilterBitmap(false);
		blackOverlay.getBitmap().eraseColor(Color.argb(80, 0, 0, 0));
		addElement(blackOverlay);
		// Depth is that of "help" plus 0.1, and the pivot is the top-left corner.
		getElementByName("black").setDepth(getElementByName("help").getDepth() + 0.1f);
		getElementByName("black").setPivot(0, 0);
		
		reorder();
		
		// Subpixel text, antialiasing and dithering are turned on for the three text sprites.
		getElementByName("text0").getPaint().setSubpixelText(true);
		getElementByName("text0").getPaint().setAntiAlias(true);
		getElementByName("text0").getPaint().setDither(true);		
		getElementByName("text1").getPaint().setSubpixelText(true);
		getElementByName("text1").getPaint().setAntiAlias(true);
		getElementByName("text1").getPaint().setDither(true);
		getElementByName("label").getPaint().setSubpixelText(true);
		getElementByName("label").getPaint().setAntiAlias(true);
		getElementByName("label").getPaint().setDither(true);
		
	}
	
	@Override
	public void draw(Canvas c) {
		drawAll(c);
	}

	@Override
	public boolean onEvent(GameView.InputEvent e) {
		// Event type 7 hands param1 to gameData as an entered name. While a name entry is pending,
		// every event is consumed here and type 4 has no effect.
		if (e.type == 7) {
			GameState.gameData.onNameEntered(e.param1);
		}
		if (GameState.gameData.isNameEntryPending()) {
			return true;
		}
		// Type 4 starts the campaign, yet the method still returns false, so the event is not
		// marked as consumed.
		if (e.type == 4) {
			GameState.campaign.beginCampaign();
		}
		return false;
	}

	@Override
	public void onStart() {
		showRuleForLevel();		
	}
	
	@Override
	public void loadFromXml(String xml) throws XmlPullParserException {
		String sprites[] = null;
		// getRuleIndex reads the profile's level, so gameData and its current profile must exist
		// when the scene loads. Pages 0, 10 and 11 share the full demo list.
		int index = getRuleIndex();
		switch (index) {					
		case 0: // common rules
		case 11: // survival rules
		case 10:
			sprites = new String[] {
					"help1",
					"help",
					"label",
					"text0",
					"text1",
					"k11",
					"k12",
					"k13",
					"k21",
					"k22",
					"k23",
					"mosaic",
					"mosaic_surv",
					"fire1",
					"fire2",
					"fire3",
					"fire4",
					"fire5",
					"fire6",
					"tree"					
			};
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:	
		case 8:
		case 9:
			// bonus help
			sprites = new String[] {
					"help",
					"help1",
					"label",
					"bonus_place",
					"text0",
					"text1",
					"bkr_" + index,
					"k12",
					"k22",					
					"tree"
			};
			break;
		}
		if (sprites != null) {
			loadFiltered(xml, sprites);			
		}
	}

	@Override
	public void onTick(float dt) {
		// On each tick the scene only updates gameData.
		GameState.gameData.update();
	}
	
	/**
	 * Offset from a tile's drawn position to its fire sprite, used by showRule for pages 0 and 11.
	 */
	private static final Point firePosOffset = new Point(-24, -10);
}
