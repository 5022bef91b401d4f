/*
 * Shows the campaign map between levels: it works out which group of map steps the current level
 * belongs to, loads only that group's background, step and flag elements, and animates progress
 * along them. draw and setupLevel depend on the element order built in loadFromXml. setupLevel
 * positions steps and flags, fades in the newest flag, and schedules a dotted guide line to grow
 * toward the next step. onTick advances the cursor that marks the guide line's end. Delayed steps
 * go through GameState.scheduler, keyed by this scene, so a reload can drop them together.
 */
package game.jewelxmas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Point;

import org.xmlpull.v1.XmlPullParserException;

import game.engine.EasedValue;
import game.engine.FrameSprite;
import game.engine.GameView.InputEvent;
import game.engine.Scene;
import game.engine.TrialManager;
import smpxg.jewelxmas_lite.R;

public class LevelScene extends Scene {
	
	// first and last level (0-based) of each map group
	private static final int[] levelStarts = {1, 4, 8, 13, 17, 24, 29};
	/**
	 * Each group's range ends one before the next begins, so 0-based levels 1 to 35 fall into
	 * exactly one group and 0-based level 0 falls into none.
	 */
	private static final int[] levelEnds = {3, 7, 12, 16, 23, 28, 35};

	/**
	 * Screen positions of each group's step elements, one row per group, with as many points as
	 * that group's entry in stepCounts.
	 */
	static final Point[][] startPoints = {{new Point(14, 353), new Point(160 , 197),
		new Point(87, 26)},
		{new Point(174, 374), new Point(2, 293), new Point(49, 165), new Point(122, 26)},
		{new Point(28, 341), new Point(160, 240), new Point(14, 166), new Point(14, 27),
		new Point(172, 17)},
		{new Point(28, 331), new Point(160, 246), new Point(14, 175), new Point(101, 26)},
		{new Point(160, 364), new Point(14, 362), new Point(4, 265), new Point(172, 202),
			new Point(43, 111), new Point(15, 12), new Point(174, 3)},
		{new Point(160, 362), new Point(2, 311), new Point(73, 175), new Point(14, 39),
			new Point(174, 3)},
		{new Point(171, 365), new Point(0, 364), new Point(14, 271), new Point(160, 204),
			new Point(19, 157), new Point(168, 51), new Point(14, 4)}};
	
	// pairs of line end points between the steps of each group
	static final Point[][] pathPoints = {{new Point(129, 387), new Point(228, 291), new Point(191, 214),
		new Point(173, 103)},
		{new Point(198, 428), new Point(109, 376), new Point(73, 306), new Point(134, 245), new Point(163, 202),
			new Point(224, 113)},
		{new Point(143, 384), new Point(229, 331), new Point(184, 292), new Point(102, 244), new Point(129, 205),
			new Point(109, 118), new Point(114, 113), new Point(201, 76)},
		{new Point(144, 373), new Point(235, 338), new Point(183, 295), new Point(118, 260), new Point(115, 200),
			new Point(177, 143)},
		{new Point(205, 444), new Point(119, 444), new Point(115, 388), new Point(87, 345),
			new Point(92, 351), new Point(205, 340), new Point(201, 258), new Point(143, 219),
			new Point(147, 117), new Point(119, 97), new Point(121, 97), new Point(199, 61)},
		{new Point(181, 426), new Point(84, 396), new Point(119, 349), new Point(172, 266), new Point(141, 185),
			new Point(95, 121), new Point(92, 130), new Point(186, 130)},
		{new Point(218, 450), new Point(103, 449), new Point(115, 395), new Point(98, 355),
			new Point(119, 365), new Point(172, 333), new Point(189, 262), new Point(122, 244),
			new Point(138, 220), new Point(236, 180), new Point(196, 110), new Point(112, 112)}};

	/**
	 * Number of steps per group; each range in levelStarts and levelEnds spans exactly this many
	 * levels, and pathPoints holds 2 * (count - 1) points for the group.
	 */
	private static final int[] stepCounts = {3, 4, 5, 4, 7, 5, 7};
	private static float[] tmpFloats = {0.0f, 0.0f, 0.0f, 0.0f};
	private static float tmpFloat = 0.0f;
	/**
	 * End point of the growing guide line; value[0] is x and value[1] is y.
	 */
	private EasedValue pathCursor = new EasedValue();
	/**
	 * Supplies the paint for finished dotted segments; loadFromXml finds it again by the name
	 * "aux1".
	 */
	private FrameSprite dashSprite = new FrameSprite("aux1", 1, 1, Bitmap.Config.RGB_565);
	/**
	 * Supplies the paint for the segment still growing; found by the name "aux2".
	 */
	private FrameSprite guideSprite = new FrameSprite("aux2", 1, 1, Bitmap.Config.RGB_565);
	private int completedSteps = 0;
	private int groupNumber = 0;
	/**
	 * Element index of flag f1, set by loadFromXml; it is static, so it holds the value from the
	 * most recent load by any instance.
	 */
	static int firstFlagIndex;
	
	/**
	 * Maps the profile's 1-based level to a 1-based group by shifting the level down by one and
	 * scanning the ranges. Level 5 becomes 4, which lies in 4..7, so the result is 2. Returns 0
	 * when no range matches, as for level 1; callers index stepCounts[group - 1] and so need a
	 * result from 1 to 7.
	 */
	private int levelGroup() {
		int level = GameState.gameData.getCurrentProfile().level;
		level--;
		
		for (int stage = 0; stage < 7; ++stage)
			if (level >= levelStarts[stage] && level <= levelEnds[stage])
				return stage + 1;
		return 0;
	}
	
	/**
	 * Gives the 1-based position of the current level within its group by subtracting the step
	 * counts of all earlier groups. Level 5 is in group 2, so 5 - 1 - 3 = 1. Across a group the
	 * result runs from 1 up to that group's step count.
	 */
	private int levelOffset() {
		int group = levelGroup();
		int offset = 0;
		
		for (int g = 1; g < group; ++g)
			offset += stepCounts[g-1];
		
		offset = GameState.gameData.getCurrentProfile().level - 1 - offset;
		return offset;
	}

	@Override
	public void onLoaded() {
	}
	
	/**
	 * Reads group and offset from the profile, places steps and flags, then schedules the reveal.
	 * The newest flag starts its 0.7 s fade after 1 s. If steps remain, the guide line grows from
	 * 1 s for 4.2 s, a sound plays at 1.5 s, and the level bonus appears at 5.2 s, when the line
	 * is done. Otherwise the bonus appears at 2.2 s.
	 */
	private void setupLevel() {
		int levelGroup = levelGroup();
		int levelOffset = levelOffset();
		completedSteps = levelOffset;
		groupNumber = levelGroup;
		
		// Step elements are named by the group followed by the step number, so step 3 of group 2
		// is "23".
		for (int i = 0; i < stepCounts[groupNumber - 1]; ++i)
			getElementByName(levelGroup + "" + (i+1)).setPosition(startPoints[levelGroup-1][i].x, startPoints[levelGroup-1][i].y);

		for (int i = 0; i < stepCounts[groupNumber - 1]; ++i) {
			getElementByName("f" + (i+1)).setEnabled(false);
			// Each flag's x is shifted by half the difference between its step's getWidth() and
			// that of f1, and the flag sits 20 px above the step.
			getElementByName("f" + (i+1)).setPosition(startPoints[levelGroup-1][i].x + (getElementByName(levelGroup + "" + (i+1)).getWidth() - getElementByName("f" + 1).getWidth()) / 2,
					startPoints[levelGroup-1][i].y - 20);
		}
		
		// Flags for every step reached so far, up to and including the current one, start fully
		// opaque.
		for (int i = 0; i < levelOffset; ++i) {
			getElementByName("f" + (i+1)).setEnabled(true);
			getElementByName("f" + (i+1)).setColor(1.0f, 0.0f, 0.0f, 0.0f);
		}
		
		// the newest flag fades in
		getElementByName("f" + (levelOffset)).setColor(0.0f, 0.0f, 0.0f, 0.0f);
		
		GameState.scheduler.addTask(this, new Runnable() {
			@Override
			public void run() {
				getElementByName("f" + (levelOffset)).tweenColor(1.0f, 0.0f, 0.0f, 0.0f, 0.7f);
			}
		}, 1.0f);

		if (completedSteps < stepCounts[groupNumber - 1]) {
			// A duration of 0 puts the cursor straight onto the start of the segment leaving the
			// current step. With completedSteps 2 that is pathPoints index 2, and the delayed call
			// then moves it to index 3.
			pathCursor.animateTo(0.0f, pathPoints[levelGroup-1][(completedSteps-1)*2].x, pathPoints[levelGroup-1][(completedSteps-1)*2].y);
		
			GameState.scheduler.addTask(this, new Runnable() {
				@Override
				public void run() {
					pathCursor.animateTo(4.2f, pathPoints[groupNumber-1][(completedSteps-1)*2+1].x, pathPoints[groupNumber-1][(completedSteps-1)*2+1].y);
				}
			}, 1.0f);
			
			GameState.scheduler.addTask(this, new Runnable() {
				@Override
				public void run() {
				GameState.soundPlayer.play(R.raw.otb_pyr);
				}
			}, 1.5f);
		
			GameState.scheduler.addTask(this, new Runnable() {
				@Override
				public void run() {
					GameState.campaign.showLevelBonus();
				}
			}, 5.2f);
		} else {
			GameState.scheduler.addTask(this, new Runnable() {
				@Override
				public void run() {
					GameState.campaign.showLevelBonus();
				}
			}, 2.2f);
		}
	}
	
	@Override
	public void draw(Canvas c) {
		// Element indexes follow the tag order built in loadFromXml: 0 is the background, 1..n are
		// the steps, and the flags start at firstFlagIndex.
		getElement(0).draw(c);
		
		for (int i = 0; i < stepCounts[groupNumber-1]; ++i) {
			getElement(i+1).draw(c);
		}

		// Segments between steps already passed are drawn whole with the dotted paint. With
		// completedSteps 3 these are segments 0 and 1, meaning the point pairs 0–1 and 2–3.
		for (int i = 0; i < completedSteps - 1; ++i)
			c.drawLine(pathPoints[groupNumber-1][i*2].x,
					pathPoints[groupNumber-1][i*2].y,
					pathPoints[groupNumber-1][i*2+1].x,
					pathPoints[groupNumber-1][i*2+1].y,
					dashSprite.getPaint());
		// While steps remain, the current segment runs from its start point only to the cursor's
		// present position, so it grows as onTick steps the cursor.
		if (completedSteps < stepCounts[groupNumber - 1])
			c.drawLine(pathPoints[groupNumber-1][(completedSteps-1)*2].x,
					pathPoints[groupNumber-1][(completedSteps-1)*2].y,
					pathCursor.value[0],
					pathCursor.value[1],
					guideSprite.getPaint());
		for (int i = 0; i < stepCounts[groupNumber - 1]; ++i)
			getElement(i + firstFlagIndex).draw(c);
		GameState.campaign.effects.draw(c);
	}

	@Override
	public boolean onEvent(InputEvent e) {
		// Event type 7 carries an entered name in param1; while name entry is still pending, every
		// event is reported as handled.
		if (e.type == 7)
			GameState.gameData.onNameEntered(e.param1);
		if (GameState.gameData.isNameEntryPending())
			return true;
		return false;
	}

	@Override
	public void onStart() {
		setupLevel();
		if ((TrialManager.getInstance().getByte(GameState.gameData.getCurrentProfile().level)) == 0)
			TrialManager.getInstance().checkState(true);
		else
			TrialManager.getInstance().checkState(false);
		
		// Runs 1.2 s after start, just after the newest flag has begun fading in at 1 s.
		GameState.scheduler.addTask(this, new Runnable() {
			@Override
			public void run() {
				TrialManager.getInstance().isActive(1);
			}
		}, 1.2f);

	}

	@Override
	public void loadFromXml(String type) throws XmlPullParserException {
		// Drops tasks still pending from an earlier setupLevel so they cannot fire after the
		// reload.
		GameState.scheduler.removeTasks(this);
		
		int group = levelGroup();
		// Room for the background, n steps and n flags: group 1 with 3 steps needs 7 tags, and its
		// flags start at index 4.
		String[] tags = new String[stepCounts[group - 1] + 1 + stepCounts[group - 1]];
		tags[0] = "bg";
		firstFlagIndex = stepCounts[group-1] + 1;
		
		for (int i = 0; i < stepCounts[group-1]; ++i)
			tags[i + 1] = group + "" + (i + 1);
		for (int i = 0; i < stepCounts[group-1]; ++i)
			tags[i + (stepCounts[group-1] + 1)] = "f" + (i + 1);
		super.loadFiltered(type, tags);
		
		addElement(dashSprite);
		addElement(guideSprite);
		
		// the line sprites are drawn above every loaded element
		float maxLayerOrder = getElement(getElements().length - 1).getDepth();
		// aux2 sits one layer above aux1, so the growing segment is drawn over the finished ones.
		getElementByName("aux1").setDepth(maxLayerOrder + 1);
		getElementByName("aux2").setDepth(maxLayerOrder + 2);
		
		// reorder() makes the new depths take effect after both line sprites are added.
		reorder();
	}

	public LevelScene() {
		super();
		// Both line paints stamp a circle of radius 3 px every 8 px along the line, rotated to
		// follow it, with corners rounded at a 10 px radius. The sprites are disabled, and draw
		// uses only their paints.
		CornerPathEffect cornerEffect = new CornerPathEffect(10f);
		Path dashPath = new Path();
	    dashPath.addCircle(0, 0, 3, Path.Direction.CW);
	    PathDashPathEffect dashPathEffect = new PathDashPathEffect(dashPath, 8, 0, PathDashPathEffect.Style.ROTATE);
	    
	    dashSprite.setEnabled(false);
	    dashSprite.getPaint().setStyle(Paint.Style.STROKE);
	    dashSprite.getPaint().setStrokeWidth(5);
	    dashSprite.getPaint().setPathEffect(new ComposePathEffect(dashPathEffect, cornerEffect));
	    dashSprite.getPaint().setAntiAlias(true);
	    dashSprite.getPaint().setDither(true);

	    guideSprite.setEnabled(false);
	    guideSprite.getPaint().setStyle(Paint.Style.STROKE);
	    guideSprite.getPaint().setStrokeWidth(5);
	    guideSprite.getPaint().setPathEffect(new ComposePathEffect(dashPathEffect, cornerEffect));
	    guideSprite.getPaint().setAntiAlias(true);
	    guideSprite.getPaint().setDither(true);
	    
	    guideSprite.setColor(1.0f, 0.46666667f, 0.9882353f, 0.98039216f);
	    dashSprite.setColor(1.0f, 0.46666667f, 0.9882353f, 0.98039216f);
	}

	@Override
	public void onTick(float delta) {
		// Stepping the cursor here is what moves the end of the guide line drawn in draw.
		pathCursor.step(delta);
		GameState.gameData.update();
		GameState.campaign.effects.update(delta);
	}

}
