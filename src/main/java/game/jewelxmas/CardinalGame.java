/*
 * Runs a 7x7 match board as a scene. onStart wires GameLogic and KrHolder to the saved field.
 * onTick then advances timers, tile animations, removals and refills, while draw paints the board,
 * mosaic, bars and overlays in fixed layers. onEvent sends board taps to selectKr (swaps, hammer,
 * special ids), other taps to handleTap (bonus buttons), and drags to moveSelection. removeKr
 * shifts a column down, queues a refill for the end of the tick, scores through addScore and can
 * chain into activateKr. SaveData holds the state that survives a restore, and setUserData must
 * come before onStart for a resume to happen.
 */
package game.jewelxmas;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParserException;

import game.engine.BaseLayer;
import game.engine.ByteCodec;
import game.engine.GameView.InputEvent;
import game.engine.FrameSprite;
import game.engine.Scene;
import game.engine.TextLabel2;
import game.engine.TimedSprite;
import game.engine.TrialManager;
import smpxg.jewelxmas_lite.R;

public class CardinalGame extends Scene {

	/**
	 * Each table lists x,y pairs, one per mosaic slot, read as coords[p * 2] and coords[p * 2 +
	 * 1]; loadMosaic picks the table whose pair count equals the level's piece total, so
	 * mosaicSlots4 holds 4 pairs.
	 */
	private static final int[] mosaicSlots4 = { 137, 366, 108, 383, 166, 383, 137, 400 };
	private static final int[] mosaicSlots7 = { 137, 332, 108, 349, 166, 349, 137, 366, 108, 383, 166, 383, 137, 400 };
	private static final int[] mosaicSlots9 = { 137, 332, 108, 349, 166, 349, 79, 366, 137, 366, 195, 366, 108, 383, 166, 383, 137,
			400 };
	private static final int[] mosaicSlots10 = { 137, 332, 108, 349, 166, 349, 137, 366, 108, 383, 166, 383, 137, 400, 108, 417,
			166, 417, 137, 434 };
	private static final int[] mosaicSlots11 = { 137, 332, 108, 349, 166, 349, 79, 366, 137, 366, 195, 366, 108, 383, 166, 383, 79,
			400, 137, 400, 195, 400 };
	private static final int[] mosaicSlots13 = { 137, 332, 108, 349, 166, 349, 79, 366, 137, 366, 195, 366, 108, 383, 166, 383, 79,
			400, 137, 400, 195, 400, 108, 417, 166, 417 };
	private static final int[] mosaicSlots14 = { 137, 332, 108, 349, 166, 349, 79, 366, 137, 366, 195, 366, 108, 383, 166, 383, 79,
			400, 137, 400, 195, 400, 108, 417, 166, 417, 137, 434 };
	/**
	 * activateKr case 14 cycles through these ids when it turns three cells into other ids.
	 */
	private static final int[] randomKrIds = { 10, 15, 8, 9, 11, 16 };

	/**
	 * Debug key 1 switches this between 1 and 0.1. onTick multiplies both gt and
	 * GameState.elapsedTime by it, so the whole game slows down, timers included.
	 */
	private static float timeScale = 1;

	public GameLogic logic;
	public KrHolder krHolder;

	/**
	 * Serializable state handed out by getUserData and taken back by setUserData; isSaveValid
	 * checks it before a resume. gamefield is the 7x7 board in row-major order (cell = row * 7 +
	 * column). The two 21-entry flag arrays are indexed by mosaic piece index below
	 * getLevelMosaicTotal().
	 */
	private static class SaveData implements Serializable {
		private static final long serialVersionUID = 1L;
		public GameLogic.SaveData logicData = null;

		public KrHolder.Kr[] gamefield = new KrHolder.Kr[49];
		public int mosaicCollected = 0;

		public float gameTime = 0;
		private float freezeTimer = 0;
		public float localScore = 0;
		private int hammerPoints = 0;

		public boolean bbangActive = false;

		public boolean[] lockedMosaics = new boolean[21];
		public boolean[] placedMosaics = new boolean[21];

		/**
		 * Local gameMode: 0 is play, 1 is ended (banner shown, exit after exitDelay), 2 shows a
		 * help tab, 3 shows the rule screen that onTick and draw hand to helpScreen. It is
		 * separate from GameState's gameMode, where 1 selects the survival rules.
		 */
		public int gameMode = 0, helpMode = 0;

		/**
		 * srvBbangPoints is a charge that fills up to 300. srvBbangType (0..3) picks the blast
		 * size in useBbang and the gauge sprite in drawBbangEffects.
		 */
		public int srvBbangPoints = 0;
		public int srvBbangType = 0;

		/**
		 * Multiplies time rewards in addScore and endGame; updateSurvival recomputes it from the
		 * score.
		 */
		public float srvCompensFactor = 1.0f;

		/**
		 * Rule page shown in mode 3, or -1 before any page; advanceHelp reads it to choose the
		 * next step.
		 */
		public int srvHelpPageIdx = -1;

		public int srvLastBonusAccess = 0;
		public int srvLastMosIdx = 0;
		/**
		 * Number of plain piece types handed to logic.setPieceTypeCount; updateSurvival raises it
		 * from 4 up to 7 as the score grows.
		 */
		public int srvMaxKrIndex = 4;
	}

	private LevelRulesScreen helpScreen = null;
	private SaveData saveData = new SaveData();
	private boolean skipBackground = false, showBackground = true;

	/**
	 * Cell of the first tile picked for a swap, or -1 when nothing is selected.
	 */
	private int selectedIndex = -1;
	/**
	 * idleTime drives the hint after 15 s, helpDelay counts down the help tab, helpPageTimer
	 * blocks advanceHelp, and overlayTimer fades the level banner.
	 */
	private float bonusFlashTime = 0, idleTime = 0, helpDelay = 0, helpPageTimer = 0, overlayTimer = 0;
	/**
	 * scoreSubmitted makes sure the campaign score is added only once per level, even when both
	 * endGame and finishLevel run.
	 */
	private boolean hammerArmed = false, levelEnded = false, hidden = false, scoreSubmitted = false;

	// sprites

	private int spriteOffset = 0;

	/**
	 * initSprites fills this from elements[3..40]. Per-id tile sheets are read separately as
	 * elements[spriteOffset + id].
	 */
	FrameSprite sprites[] = new FrameSprite[38];

	FrameSprite mosaicImage = null, mosaicPieces = null;
	FrameSprite helpTab = null, helpArrow = null;

	private FrameSprite mosaicPieceSprites[] = null;
	private FrameSprite lockSprites[] = null;

	/**
	 * Six floats per cell, of which the first three are used: x, y and the current frame of the
	 * death flash, with -1 meaning idle.
	 */
	private float deathAnimState[] = new float[49 * 6]; // per cell: x, y, frame
	/**
	 * The soul starts at the removed cell, flies toward the score text and is drawn at start * (1
	 * - progress) + target * progress; -1 in slot 2 means idle.
	 */
	private float soulAnimState[] = new float[49 * 6]; // per cell: start x, y, state, target x, y, progress

	private FrameSprite krDeathSprite = null;
	private FrameSprite soulSprite = null;

	// texts

	private TextLabel2 scoreText = null, levelText = null, survivalScoreText = null;
	private boolean scoreDirty = false;

	// positions

	private int mosaicSlotCoords[] = null;

	private TimedSprite bbangSprite = null;

	/**
	 * Capped at 5 s in onTick and reset by input; draw turns it into a frame rate from 35 up to
	 * 50.
	 */
	private float inactivityTimer = 0;
	private float flashTimer = 0;
	private FrameSprite milestoneSprite = null;
	private Rect rect = new Rect();
	private float hammerShineTime = 0;
	private float sparkleTimer = 0;
	private float globalTime = 0;
	private float spawnTimer = 0;
	/**
	 * Slots 0, 1 and 2 time the row, column and area flash effects of activateKr; onTick counts
	 * down all seven.
	 */
	private float[] effectTimers = { 0, 0, 0, 0, 0, 0, 0 };
	private boolean debugVisible = false;
	private float touchDownX = 0, touchDownY = 0;
	private boolean soundPending = false;
	private float exitDelay = 0;
	private boolean lowTimeWarned = false;
	private boolean inputLocked = false;
	private boolean hasBonusTargets = false;
	/**
	 * Up to 8 cells chased by the flying effect of activateKr case 15, with -1 marking a free
	 * slot. The positions are relative to the board, and drawBonusTargets adds the 6,23 board
	 * origin.
	 */
	private int[] bonusTargets = new int[8];
	private float[] bonusTargetPos = new float[8 * 3]; // x, y, angle per
														// target
	private float hammerProgress = 0;
	/**
	 * Cell the hammer effect of activateKr case 16 is aimed at, or -1 while no hammer is in
	 * flight; updateHammer and drawHammer use it.
	 */
	private int hammerTarget = -1;
	private float[] hammerPos = new float[] { 0, 0 };
	private float[] hammerStart = new float[] { 0, 0 };
	private Point bbangTarget = new Point(0, 0);
	private float bbangTimer = 0;
	private float bbangRadius = 0;

	/**
	 * Removed columns and objects, queued by removeKr and handed to krHolder.spawnTile at the end
	 * of onTick, after every removal of that tick has shifted its column.
	 */
	private int[] pendingRemovedCols = new int[100];
	private KrHolder.Kr[] pendingRemovedKrs = new KrHolder.Kr[100];
	private int pendingRemoveCount = 0;

	/**
	 * milestoneTier is set by updateCombo and consumed by drawMilestone. comboMeter fills from
	 * scoreGlow and decays faster the longer comboDecay grows without new points.
	 */
	private int milestoneTier = 0;
	private float scoreGlow = 0, comboMeter = 0, comboDecay = 0;
	float freezeFade = 0;
	private int comboTier = 0, lastSoundVariant = 0;
	private float comboTimer = 0;
	private boolean timerLoopActive = false;
	private boolean resumeFromSave = false;

	/**
	 * Sprites that release() keeps alive; the next onStart releases them once the new sprites are
	 * set up.
	 */
	BaseLayer pendingSprites[] = null;

	/**
	 * Starts with no mosaic slot locked or filled.
	 */
	CardinalGame() {
		for (int i = 0; i < saveData.lockedMosaics.length; i++) {
			saveData.lockedMosaics[i] = false;
			saveData.placedMosaics[i] = false;
		}
	}

	/**
	 * Fires the effect of a special id at cell idx; a nonzero overrideId replaces the cell's id,
	 * and removeKr then passes a tile id as idx. A tile that is already marked returns at once, so
	 * each special fires only once even when removeKr reaches it again. Tiles hit by an effect get
	 * mode 3 and a dyingTime; onTick counts that down and then removes them. Tiles with id 100 or
	 * more get timers but keep their mode, so mosaic pieces survive the blasts.
	 */
	private void activateKr(int idx, int overrideId) {
		if (krHolder.tiles[idx] != null && krHolder.tiles[idx].marked)
			return;
		idleTime = 0;
		// Row and column of the cell; for example idx 17 gives r = 2, c = 3.
		int r = idx / 7, c = idx % 7;
		int kid = overrideId != 0 ? overrideId : krHolder.tiles[idx].id;
		int i;
		switch (kid) {
		// Clears the whole row: idx 17 marks cells 14..20, and the flash sprite is placed at y = 2
		// * 44 + 23 + 12 = 123.
		case 8:
			for (i = 0; i < 7; i++) {
				int row8 = r * 7 + i;
				if (krHolder.tiles[row8] != null) {
					if (krHolder.tiles[row8].id < 100)
						krHolder.tiles[row8].mode = 3;
					krHolder.tiles[row8].dyingTime = 0.3f;
					krHolder.tiles[row8].dyingFlags = 0;
					krHolder.tiles[row8].afterDeathBkr = 0;
				}
			}
			// Marking the source stops removeKr from firing it a second time when its own dying
			// time runs out.
			krHolder.tiles[idx].marked = true;
			sprites[14].setPosition(0, r * 44 + 23 + 12);
			sprites[14].setEnabled(true);
			effectTimers[0] = 1f;
			playSound(2);
			break;
		// Clears the whole column: idx 17 marks cells 3, 10, 17, 24, 31, 38 and 45, and the flash
		// sprite sits at x = 3 * 44 + 18 = 150.
		case 9:
			for (i = 0; i < 7; i++) {
				int col9 = i * 7 + c;
				if (krHolder.tiles[col9] != null) {
					if (krHolder.tiles[col9].id < 100)
						krHolder.tiles[col9].mode = 3;
					krHolder.tiles[col9].dyingTime = 0.3f;
					krHolder.tiles[col9].dyingFlags = 0;
					krHolder.tiles[col9].afterDeathBkr = 0;
				}
			}
			krHolder.tiles[idx].marked = true;
			sprites[15].setPosition(c * 44 + 6 + 12, 23);
			sprites[15].setEnabled(true);
			effectTimers[1] = 1f;
			playSound(3);
			break;
		// Clears the 3x3 block around the cell, clamped to the board, so idx 0 only reaches cells
		// 0, 1, 7 and 8; these tiles die after 0.1 s instead of 0.3 s.
		case 10:
			int r1 = Math.max(0, r - 1), r2 = Math.min(6, r + 1);
			int c1 = Math.max(0, c - 1), c2 = Math.min(6, c + 1);
			for (i = r1; i <= r2; i++)
				for (int j = c1; j <= c2; j++) {
					int bo = i * 7 + j;
					if (krHolder.tiles[bo] != null) {
						if (krHolder.tiles[bo].id < 100)
							krHolder.tiles[bo].mode = 3;
						krHolder.tiles[bo].dyingTime = 0.1f;
						krHolder.tiles[bo].dyingFlags = 0;
						krHolder.tiles[bo].afterDeathBkr = 0;
					}
				}
			krHolder.tiles[idx].marked = true;

			sprites[16].setPosition(c * 44 + 6 - 36, r * 44 + 23 - 36);
			sprites[16].setEnabled(true);
			effectTimers[2] = 0.3f;
			playSound(4);
			break;
		// Adds 13 s only while some time is left, so it cannot undo a loss that has already
		// happened. A label rises 120 px, turns 180 degrees and fades, and the scheduler hides it
		// after 1 s.
		case 11:
			if (saveData.gameTime <= 0)
				break;
			saveData.gameTime += 13;
			sprites[20].setEnabled(true);
			sprites[20].setPosition(c * 44 + 6 + 8, r * 44 + 23 + 12);
			sprites[20].setColor(1, 1, 1, 1);
			sprites[20].tweenPosition(c * 44 + 6 + 8, r * 44 + 23 - 120, 1f);
			sprites[20].tweenRotation(180, 1f);
			sprites[20].tweenColor(0.3f, 1, 1, 1, 1.2f);
			bonusFlashTime = 3;
			GameState.scheduler.addTask(this, new Runnable() {
				@Override
				public void run() {
					sprites[20].setEnabled(false);
				}
			}, 1);
			break;
		case 12:
			setFreeze(true);
			break;
		// Removes every tile whose id equals idx and that is not already dying.
		case 13:
			// The overlay's callers pass the crystal colour as idx. Tiles already dying, such as one
			// turning into a bonus, are left to their own end.
			for (i = 0; i < 49; i++)
				if (krHolder.tiles[i] != null && krHolder.tiles[i].id == idx && krHolder.tiles[i].mode != 3)
					removeKr(i);
			break;
		// r3 lies in 12..61. The three cells are (r3 * i + idx) % 49, so i = 0 is the activated
		// cell itself. The others walk forward to the next plain, unlocked cell without an
		// overlay. With r3 = 20 and idx 5 they are 25 and 45, and the new ids are randomKrIds[2],
		// [3] and [4] = 8, 9, 11.
		case 14:
			int r3 = (int) (Math.random() * 50) + 12;
			for (i = 0; i < 3; i++) {
				int dt = (r3 * i + idx) % 49;
				if (dt != idx) {
					while (krHolder.tiles[dt] == null || krHolder.tiles[dt].locked || krHolder.tiles[dt].id > 7
							|| krHolder.tiles[dt].bonusOverlay != 0) {
						dt++;
						dt %= 49;
					}
				}
				krHolder.tiles[dt].id = randomKrIds[(i + r3) % randomKrIds.length];
				// Restarting the death flash at frame 0 marks each changed cell on screen.
				deathAnimState[dt * 6 + 2] = 0;
				krHolder.setNeedsMatchCheck();
				playSound(5);
			}
			// Clears the selection, since the selected tile may have just changed id.
			selectedIndex = -1;
			break;
		// Works only while no earlier volley is in flight; drawBonusTargets clears hasBonusTargets
		// once every slot is back to -1.
		case 15:
			if (hasBonusTargets)
				;
			else {
				hasBonusTargets = true;
				krHolder.tiles[idx].marked = true;
				krHolder.tiles[idx].dyingTime = 0.01f;
				krHolder.tiles[idx].mode = 3;
				krHolder.tiles[idx].afterDeathBkr = 0;
				// Because 23 and 49 share no factor, (i * 23 + start) % 49 visits each of the 49
				// cells once; start 0 gives 0, 23, 46, 20, 43 and so on. The first 8 cells holding
				// an id of 7 or less are chosen. Every target starts at the centre of the source
				// cell.
				int start = (int) (Math.random() * 47);
				int k = 0;
				for (i = 0; i < 49; i++) {
					int tt = (i * 23 + start) % 49;
					if (krHolder.tiles[tt] != null && krHolder.tiles[tt].id <= 7) {
						bonusTargets[k] = tt;
						bonusTargetPos[k * 3] = c * 44 + 22;
						bonusTargetPos[k * 3 + 1] = r * 44 + 22;
						k++;
						if (k == bonusTargets.length)
							break;
					}
				}
				// A tiny first step sets each target's angle before the first frame is drawn.
				moveBonusTargets(0.01f);
				GameState.soundPlayer.play(R.raw.cg_bkr8);
			}
			break;
		// Aims at the first cell holding an id of 100 or more, scanning from a random offset.
		// Without one it aims at itself and starts at progress 0.3, so it skips the flight and
		// only drops.
		case 16:
			hammerProgress = 0;
			int start = (int) (47 * Math.random());
			hammerTarget = -1;
			krHolder.tiles[idx].marked = true;
			krHolder.tiles[idx].dyingTime = 0.01f;
			krHolder.tiles[idx].mode = 3;
			krHolder.tiles[idx].afterDeathBkr = 0;
			for (i = 0; i < 49; i++) {
				int tt = (i + start) % 49;
				if (krHolder.tiles[tt] != null && krHolder.tiles[tt].id >= 100) {
					hammerTarget = tt;
					break;
				}
			}
			if (hammerTarget != -1) {
				hammerProgress = 0;
			} else {
				hammerTarget = idx;
				hammerProgress = 0.3f;
			}
			hammerStart[0] = c * 44 + 22;
			hammerStart[1] = r * 44 + 22;
			hammerPos[0] = hammerStart[0];
			hammerPos[1] = hammerStart[1];
			// Up to two tiles below the target die, after 0.3 s and about 0.53 s, when their id is
			// below 16, so the column shifts down through them. For target 10 these are cells 17
			// and 24.
			for (i = 0; i < 2; i++) {
				int hr8 = hammerTarget + (i + 1) * 7;
				if (hr8 < 49 && krHolder.tiles[hr8] != null && krHolder.tiles[(hr8)].id < 16) {
					krHolder.tiles[hr8].mode = 3;
					krHolder.tiles[hr8].dyingFlags = 0;
					krHolder.tiles[hr8].afterDeathBkr = 0;
					krHolder.tiles[hr8].dyingTime = 0.3f + i * 0.7f / 3;
				}
			}
			GameState.soundPlayer.play(R.raw.cg_bkr9);
			updateHammer(0.01f);
			break;
		}
	}

	/**
	 * Runs when krHolder reports event 1. Each negative entry in logic.pieceIds marks a cell to
	 * change: the cell dies after 0.15 s, and onTick then turns it into afterDeathBkr, or removes
	 * it when that is 0. groupFlags are added to dyingFlags for the overlays that drawKrs paints.
	 */
	private void applyKrOverrides() {
		for (int i = 0; i < logic.pieceIds.length; i++) {
			if (logic.pieceIds[i] < 0) {
				// Magnitudes above 100 carry a second id in the hundreds: -1205 gives bo = 12 and
				// cc = 5.
				int cc = logic.pieceIds[i] * -1, bo = 0;
				if (cc > 100) {
					bo = cc / 100;
					cc = cc % 100;
				}
				// An id-11 tile in the group pays out its time bonus first, because its id is
				// overwritten just below.
				if (krHolder.tiles[i].id == 11) {
					activateKr(i, 0);
				}

				// Ids out of range fall back to 1, and out-of-range bo values fall back to 10.
				if (cc > 16)
					cc = 1;
				if (bo > 16)
					bo = 10;

				krHolder.tiles[i].id = cc;
				krHolder.tiles[i].mode = 3;
				krHolder.tiles[i].dyingTime = 0.15f;
				krHolder.tiles[i].dyingFlags = 0;
				krHolder.tiles[i].afterDeathBkr = bo;
				krHolder.tiles[i].locked = false;

				krHolder.tiles[i].dyingFlags |= logic.groupFlags[i];
			}
		}
	}

	/**
	 * Scans the bottom row (cells 42..48) for settled tiles with an id above 100. Each one is
	 * removed and counted, and its slot sprite flies from the cell to the slot over t = 0.5..0.6
	 * s. releaseMosaicPiece runs when the flight ends. Cell 45 starts at (138, 287), and id 103 is
	 * piece 2, whose slot is mosaicSlotCoords[4], [5].
	 */
	private void collectBottomMosaics() {
		for (int i = 42; i < 49; i++) {
			KrHolder.Kr kr = krHolder.tiles[i];
			if (kr != null && kr.id > 100 && kr.vbias == 0) {
				int x = (i % 7) * 44 + 6;
				int y = (i / 7) * 44 + 23;
				int p = kr.id - 100 - 1;
				mosaicPieceSprites[p].setPosition(x, y);
				mosaicPieceSprites[p].setEnabled(true);
				float t = (float) Math.random() * 0.1f + 0.5f;
				// When less time is left than the flight takes, 2t is added, so the clock cannot
				// run out before the piece lands and the win is checked.
				if (saveData.gameTime < t)
					saveData.gameTime += t * 2;

				mosaicPieceSprites[p].tweenPositionWithEasing(mosaicSlotCoords[p * 2], mosaicSlotCoords[p * 2 + 1], t, 3);

				saveData.placedMosaics[p] = true;
				removeKr(i);
				saveData.mosaicCollected++;
				logic.releaseMosaic();
				final int fp = p;
				GameState.scheduler.addTask(this, new Runnable() {
					@Override
					public void run() {
						releaseMosaicPiece(fp);
					}
				}, t);
			}
		}
	}

	/**
	 * Moves the points gained since the last tick (scoreGlow) into comboMeter. Crossing 5, 11 or
	 * 17 sets tier 1, 2 or 3, and tier 3 empties the meter. The 17 check comes first, so its reset
	 * stops the lower checks from also firing. Going from 4 to 6 gives tier 1 and comboTimer = (3
	 * - 1) * 2.4 = 4.8 s.
	 */
	private void updateCombo(float gt) {
		float pc = comboMeter;
		comboMeter += scoreGlow;
		if (scoreGlow > 0)
			comboDecay = 0;
		scoreGlow = 0;
		int ns = 0;
		if (comboMeter >= 17 && pc < 17) {
			comboMeter = 0;
			ns = 3;
		}
		if (comboMeter >= 11 && pc < 11)
			ns = 2;
		if (comboMeter >= 5 && pc < 5)
			ns = 1;
		// A new tier is announced only when it differs from the current one or the previous one
		// has expired.
		if (ns > 0 && (comboTier != ns || !(comboTimer > 0))) {
			milestoneTier = ns;
			comboTier = ns;
			comboTimer = (3 - ns) * 2.4f;
		} else {
			comboTimer -= gt;
			// Decay grows by 2 * gt per tick without points, and addScore resets it through
			// scoreGlow, so idle play drains the meter faster and faster. With 7 piece types the
			// factor 11.2 / 7 = 1.6 applies.
			comboMeter -= gt * (comboDecay += 2 * gt) * (11.2f / logic.getPieceTypeCount());
		}
		if (comboMeter < 0)
			comboMeter = 0;
	}

	/**
	 * Called each survival tick. It upgrades the blast when the charge is full, retunes the time
	 * factor, unlocks help pages and bonuses every 500 points, and raises the number of piece
	 * types.
	 */
	private void updateSurvival(boolean canShowHelp) {
		// After an upgrade the charge restarts at 15. At type 3 a full charge just resets to 0.
		if (saveData.srvBbangPoints >= 300 && saveData.srvBbangType < 3) {
			saveData.srvBbangType++;
			saveData.srvBbangPoints = 15;
			saveData.bbangActive = true;
			refreshBbangSprite();
		} else if (saveData.srvBbangPoints >= 300) {
			saveData.srvBbangPoints = 0;
		}

		// Score 5000 gives 0.5, score 10000 gives 0.25. Values above 0.9 snap to 1, so early play
		// is not reduced.
		saveData.srvCompensFactor = (float) Math.pow(0.5, saveData.localScore / 5000.0f);
		if (saveData.srvCompensFactor > 0.9f)
			saveData.srvCompensFactor = 1;

		// Score 1200 gives bi = 2. That shows the help page for bonusTable[1], allows 2 bonus
		// pieces and enables bonus changing, which needs bi above 1. A step only happens when
		// canShowHelp allows it; otherwise it waits for a later tick.
		int bi = (int) saveData.localScore / 500;
		if (bi > 9)
			bi = 9;
		if (bi != 0 && saveData.srvLastBonusAccess < bi && canShowHelp) {
			saveData.srvLastBonusAccess = bi;
			showHelpPage(GameLogic.bonusTable[bi - 1] - 8 + 1);
			logic.setBonusPieceCount(saveData.srvLastBonusAccess);
			if (bi > 1) {
				logic.enableBonusChange();
			}
		}

		// Score 0 gives 4 types, 460 gives 5, 1840 gives 6, and from 4140 on the cap of 7 holds.
		int si = (int) Math.sqrt(saveData.localScore / 460.0f) + 4;
		if (si > 7)
			si = 7;
		if (saveData.srvMaxKrIndex != si) {
			saveData.srvMaxKrIndex = si;
			logic.setPieceTypeCount(saveData.srvMaxKrIndex);
		}
	}

	/**
	 * Reloads the blast sprite for types 1..3 and places it by size. Type 0 only turns the blast
	 * off.
	 */
	private void refreshBbangSprite() {
		if (saveData.srvBbangType > 0) {
			String path = "img/cardinal/bbang_" + saveData.srvBbangType + ".png";
			if (bbangSprite != null)
				bbangSprite.release();
			bbangSprite = new TimedSprite("bbang", path, 5, 5, false, true);
			switch (saveData.srvBbangType) {
			case 1:
				bbangSprite.setPosition(25, 431);
				break;
			case 2:
				bbangSprite.setPosition(20, 426);
				break;
			case 3:
				bbangSprite.setPosition(11, 416);
				break;
			}
			if (bbangSprite != null)
				bbangSprite.setAnimation(10, 1, 0);
		} else {
			saveData.bbangActive = false;
		}
	}

	/**
	 * Stops the timer loop and sounds, loads the page and switches to mode 3, where onTick and
	 * draw only serve helpScreen. helpPageTimer lets advanceHelp ignore taps for 0.8 s. If the XML
	 * fails to parse, the mode stays unchanged.
	 */
	private void showHelpPage(int pageIdx) {
		timerLoopActive = false;
		GameState.soundPlayer.stopAll();
		try {
			helpScreen.loadRuleSprites("xml/levels/help.xml", pageIdx);
			helpScreen.showRule(pageIdx);
			saveData.srvHelpPageIdx = pageIdx;
			saveData.gameMode = 3;
			helpPageTimer = 0.8f;
		} catch (XmlPullParserException e) {
			System.out.println("Problem while loading HELP level from CardinalGame ");
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Under the survival rules a win does not end play: it adds 180 s times the time factor (90 s
	 * at factor 0.5, capped at 600 and at the time limit), adds 500 points, and loads a fresh
	 * mosaic with new locks. A survival loss and every campaign result switch to mode 1 and lock
	 * input, and onEvent waits for exitDelay before calling finishLevel.
	 */
	private void endGame(boolean won) {
		if (GameState.gameData.getSaveData().gameMode == 1) {
			GameState.soundPlayer.stopAll();
			if (won) {
				bonusFlashTime = 3;

				saveData.gameTime += 180 * saveData.srvCompensFactor;
				if (saveData.gameTime > 600)
					saveData.gameTime = 600;
				saveData.localScore += 500;
				scoreDirty = true;
				if (saveData.gameTime > logic.getTimeLimit())
					saveData.gameTime = logic.getTimeLimit();

				saveData.mosaicCollected = 0;

				// Puts the full piece count back into the logic's pool, so the next picture starts
				// complete.
				logic.save.mosaicPiecesLeft = logic.getLevelMosaicTotal();
				for (int i = 0; i < saveData.placedMosaics.length; i++) {
					saveData.placedMosaics[i] = false;
				}
				playSound(10);
				loadMosaic();
				initLocks();
				inputLocked = false;
			} else {
				playSound(13);
				exitDelay = 1;
				saveData.gameMode = 1;
				survivalScoreText.setNumber((int) saveData.localScore);
				inputLocked = true;
			}
			return;
		}
		// Banners 29 and 30 are drawn by drawGameOver while the mode is 1.
		inputLocked = true;
		sprites[29].setEnabled(won);
		sprites[30].setEnabled(!won);
		saveData.gameMode = 1;
		exitDelay = 1;
		hammerArmed = false;
		idleTime = 0;
		if (won) {
			// Guards against adding the score twice, since finishLevel also submits it.
			if (!scoreSubmitted) {
				scoreSubmitted = true;
				GameState.campaign.addCampScore((int) saveData.localScore);
			}
			playSound(10);
		} else {
			playSound(11);
		}
		GameState.soundPlayer.stopAll();
	}

	/**
	 * Places the centred cursor at the middle of the cell and fades its first colour channel from
	 * 1 to 0 over 0.5 s.
	 */
	private void showSelectionCursor() {
		sprites[3]
				.setPosition((selectedIndex % 7) * 44 + 6 + 22, (selectedIndex / 7) * 44 + 23 + 22);
		sprites[3].setColor(1, 1, 1, 1);
		sprites[3].tweenColor(0, 1, 1, 1, 0.5f);
	}

	/**
	 * Does nothing on levels where the hammer costs 0. A tap arms the hammer only when enough
	 * points are saved; a tap on an armed hammer disarms it.
	 */
	private void toggleHammer() {
		if (logic.getHammerCost() == 0)
			return;
		if (saveData.hammerPoints >= logic.getHammerCost()) {
			playSound(14);
		}
		hammerArmed = !hammerArmed && saveData.hammerPoints >= logic.getHammerCost();
	}

	/**
	 * Plays the strike animation, then removes the cell after 0.5 s unless the level has ended in
	 * the meantime. It clears the flag removeKr just set and plays the hammer sound instead.
	 */
	private void hammerHit(final int cell) {
		((TimedSprite) sprites[31]).setAnimation(13, 1, 1);
		GameState.scheduler.addTask(this, new Runnable() {
			@Override
			public void run() {
				sprites[31].setEnabled(false);
				if (saveData.gameMode == 1)
					return;
				removeKr(cell);

				soundPending = false;
				playSound(7);
			}
		}, 0.5f);

	}

	/**
	 * Adds to the score, to scoreGlow for the combo, and to hammer points on levels with a hammer.
	 * Under the survival rules it also adds 0.7 * pts * factor seconds while below the time limit,
	 * so one point at factor 1 buys 0.7 s, capped at 600. The blast charge grows only below 300
	 * and while the type is under the level's tier.
	 */
	private void addScore(float pts) {
		saveData.localScore += pts;
		scoreGlow += pts;
		if (logic.getHammerCost() != 0) {
			saveData.hammerPoints += pts;
		}
		if (GameState.gameData.getSaveData().gameMode == 1 && saveData.gameTime < logic.getTimeLimit()) {
			saveData.gameTime += 0.7f * pts * saveData.srvCompensFactor;
			if (saveData.gameTime > 600)
				saveData.gameTime = 600;
		}
		if (saveData.srvBbangPoints < 300 && saveData.srvBbangType < logic.getBonusTier()) {
			saveData.srvBbangPoints += pts;
		}
		scoreDirty = true;
	}

	/**
	 * Distance from the cell's centre in screen coordinates to the blast target; cell 24 has its
	 * centre at (160, 177).
	 */
	private float distanceToTarget(int idx) {
		float dx = (idx % 7 + 0.5f) * 44 + 6.0f - bbangTarget.x, dy = (idx / 7 + 0.5f) * 44 + 23.0f - bbangTarget.y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	private void centerSprite(FrameSprite s) {
		s.setPivot(s.getWidth() / 2, s.getHeight() / 2);
	}

	/**
	 * Accepts only game modes 0..3 and ids 1..16 or 101 and above. Only a save that passes is
	 * resumed.
	 */
	private boolean isSaveValid() {
		if (saveData.gameMode < 0 || saveData.gameMode > 3)
			return false;
		for (int i = 0; i < 49; i++) {
			if (saveData.gamefield[i].id >= 100) {
				if (saveData.gamefield[i].id - 100 < 1)
					return false;
			} else if (saveData.gamefield[i].id <= 0 || saveData.gamefield[i].id > 16)
				return false;
		}
		return true;
	}

	/**
	 * Recounts the pieces on the field and adjusts the logic's remaining count so that left +
	 * collected + on field equals the level total. With a total of 9, 3 collected, 2 on the field
	 * and 5 left, left becomes 4.
	 */
	private void syncMosaicCounts() {
		int onField = 0;
		for (int i = 0; i < krHolder.tiles.length; i++) {
			if (krHolder.tiles[i] != null && krHolder.tiles[i].id >= 100)
				onField++;
		}
		if (logic.getSave().mosaicOnGf != onField) {
			logic.getSave().mosaicOnGf = onField;
		}
		int mp = logic.getSave().mosaicPiecesLeft + saveData.mosaicCollected + onField;
		if (mp != logic.getLevelMosaicTotal()) {
			logic.getSave().mosaicPiecesLeft += logic.getLevelMosaicTotal() - mp;
		}
	}

	/**
	 * Clears the slot flags and locks getLevelLockCount() slots at random. Slot 0 is never locked.
	 * Passes wrap around the slots, and each slot is locked with chance locks / (total - 2) until
	 * every lock is placed; 2 locks with 9 pieces gives a chance of 2/7.
	 */
	private void initLocks() {
		int locks = logic.getLevelLockCount();
		int total = logic.getLevelMosaicTotal();
		float chance = ((float) locks) / (total - 2);
		for (int i = 0; i < total; i++) {
			saveData.lockedMosaics[i] = false;
			saveData.placedMosaics[i] = false;
		}

		for (int l = 1; locks > 0; l = (l + 1) % total) {
			if (Math.random() < chance && l != 0) {
				saveData.lockedMosaics[l] = true;
				lockSprites[l].setPosition(mosaicSlotCoords[l * 2] + 11 + 1, mosaicSlotCoords[l * 2 + 1] + 11);
				lockSprites[l].setEnabled(true);
				locks--;
			}
		}
	}

	/**
	 * Freezing shows the two frost sprites, switches background element 0 to frame 1, starts a 20
	 * s timer and stops the timer loop. Unfreezing finishes any swap left pending and asks for a
	 * match check, because onTick stops board updates while frozen.
	 */
	private void setFreeze(boolean toggle) {
		for (int i = 9; i <= 10; i++) {
			sprites[i].setEnabled(toggle);
		}
		if (toggle) {
			((FrameSprite) elements[0]).setFrame(1);
			saveData.freezeTimer = 20;
			GameState.soundPlayer.play(R.raw.cg_freeze);
		} else {
			((FrameSprite) elements[0]).setFrame(0);
			saveData.freezeTimer = 0;
			krHolder.completeSwap();
			krHolder.setNeedsMatchCheck();
		}

		if (toggle) {
			timerLoopActive = false;
			GameState.soundPlayer.stopAll();
		}
	}

	/**
	 * Draws the two hint arrows that updateIdleHint enables.
	 */
	private void drawHints(Canvas c) {
		for (int i = 23; i <= 24; i++) {
			if (sprites[i].isEnabled()) {
				sprites[i].draw(c);
			}
		}
	}

	/**
	 * Rebuilds hasBonusTargets while drawing, so the flag drops once every target slot is free;
	 * onTick then stops moving targets, and case 15 can fire again.
	 */
	private void drawBonusTargets(Canvas c) {
		hasBonusTargets = false;
		for (int i = 0; i < bonusTargets.length; i++) {
			if (bonusTargets[i] != -1) {
				sprites[36].setPosition(bonusTargetPos[i * 3] - 34 + 6, bonusTargetPos[i * 3 + 1] - 5 + 23);
				sprites[36].setRotation(bonusTargetPos[i * 3 + 2]);
				sprites[36].draw(c);
				hasBonusTargets = true;
			}
		}
	}

	/**
	 * The hammer uses the id-16 tile sheet. Its first colour channel starts at 5 * (1 - progress)
	 * and is divided down once it falls below y 308. At progress 0.5 and y 330, n = 8.8 and the
	 * value is 2.5 / 9.8, about 0.26.
	 */
	private void drawHammer(Canvas c) {
		FrameSprite hm = (FrameSprite) elements[spriteOffset + 16];
		float scale = 5 * (1.0f - hammerProgress);
		if (hammerPos[1] > 308) {
			float n = (hammerPos[1] - 308) * 0.4f;
			scale *= 1.0f / (n + 1.0f);
		}
		hm.setPosition(hammerPos[0] - hm.getWidth() / 2 + 6, hammerPos[1] - hm.getHeight() / 2 + 23);
		hm.setColor(scale, 1, 1, 1);
		// Blend mode 16 is used during the 0.3 s flight and mode 15 while falling. It is set back
		// to 16 afterwards, because the sheet is also used for id-16 tiles.
		if (hammerProgress < 0.3f)
			hm.setBlendMode(16);
		else
			hm.setBlendMode(15);
		hm.draw(c);
		hm.setBlendMode(16);
		hm.setColor(1, 1, 1, 1);
	}

	/**
	 * Every 1.2 s the sparkle moves to a random cell, scanning forward up to 49 cells for a
	 * settled tile. Its brightness follows sin over the 1.2 s, so it peaks halfway.
	 */
	private void drawRandomSparkle(Canvas c) {
		spawnTimer -= GameState.elapsedTime;
		if (spawnTimer <= 0) {
			int sCell = ((int) (Math.random() * 49)) % 49;
			for (int i = 0; i < 49; i++) {
				if (krHolder.tiles[sCell] == null || krHolder.tiles[sCell].vbias != 0) {
					sCell++;
					sCell %= 49;
				} else
					break;
			}
			int x = sCell % 7 * 44 + 6 + 11, y = sCell / 7 * 44 + 23 + 8;
			sprites[13].setPosition(x, y);
			spawnTimer = 1.2f;
		}
		float lp = spawnTimer / 1.2f;
		float s = (float) Math.sin(lp * Math.PI);
		sprites[13].setRotation(lp * 30);
		sprites[13].setColor(s, 1, 1, 1);
		sprites[13].draw(c);
	}

	/**
	 * Draws the sprite normally, then a copy in blend mode 15, shifted up to 4 px at random with a
	 * random strength of 0.4..1. Position and blend mode are restored so the sprite can be reused.
	 */
	private void drawGlowSprite(FrameSprite fs, Canvas c) {
		float x = fs.getX(), y = fs.getY();
		fs.setBlendMode(16);
		fs.setColor(1, 1, 1, 1);
		fs.draw(c);
		fs.setBlendMode(15);
		fs.setPosition(x + (float) (Math.random() * 8 - 4), y + (float) (Math.random() * 8 - 4));
		fs.setColor(0.4f + (float) (Math.random() * 0.6), 1, 1, 1);
		fs.draw(c);
		fs.setPosition(x, y);
		fs.setBlendMode(16);
	}

	/**
	 * Sprites 14 and 15 mix their two frames with s between -0.1 and 0.5, and their timers also
	 * drop here each frame. Sprite 16 fades with timer^0.3 and flickers, and only onTick lowers
	 * its timer.
	 */
	private void drawEffects(Canvas c) {
		for (int i = 14; i <= 16; i++) {
			if (effectTimers[i - 14] <= 0)
				continue;
			switch (i) {
			case 14:
			case 15:
				float s = (float) Math.sin(effectTimers[i - 14] * 15) * 0.3f + 0.2f;
				sprites[i].setFrame(0);
				sprites[i].setColor(0.5f + s, 1, 1, 1);
				sprites[i].draw(c);
				sprites[i].setFrame(1);
				sprites[i].setColor(1 - s, 1, 1, 1);
				sprites[i].draw(c);
				effectTimers[i - 14] -= GameState.elapsedTime;
				if (effectTimers[i - 14] <= 0)
					sprites[i].setEnabled(false);
				break;
			case 16:
				float ss = (float) Math.pow(effectTimers[i - 14], 0.3);
				ss *= 0.8f + (float) Math.sin(effectTimers[i - 14] * 40) * 0.2f;
				sprites[16].setColor(ss * 1.1f, 1, 1, 1);
				sprites[16].draw(c);
				if (effectTimers[i - 14] <= 0)
					sprites[16].setEnabled(false);
				break;
			}
		}
		if (hasBonusTargets)
			drawBonusTargets(c);
		if (hammerTarget != -1)
			drawHammer(c);
	}

	/**
	 * Survival shows the score panel; otherwise the banner glows, and the loss banner is chosen
	 * when time has run out.
	 */
	private void drawGameOver(Canvas c) {
		FrameSprite banner = sprites[29];
		if (saveData.gameTime <= 0)
			banner = sprites[30];
		if (GameState.gameData.getSaveData().gameMode == 1) {
			sprites[35].draw(c);
			survivalScoreText.draw(c);
		} else {
			drawGlowSprite(banner, c);
		}
	}

	/**
	 * The bar is clipped to the saved share of the cost, so 30 of 60 points shows half its width.
	 * It pulses and the hammer icon lights up once the hammer is affordable. When the hammer is
	 * armed, the icon glows.
	 */
	private void drawHammerBar(Canvas c) {
		if (logic.getHammerCost() == 0)
			return;
		sprites[1].draw(c);
		float k = (float) saveData.hammerPoints / logic.getHammerCost();
		rect.left = 0;
		rect.top = 0;
		rect.right = (int) (sprites[2].getWidth() * k);
		rect.bottom = sprites[2].getHeight();
		sprites[2].setClip(rect.left, rect.top, rect.right, rect.bottom);
		if (saveData.hammerPoints >= logic.getHammerCost()) {
			hammerShineTime += GameState.elapsedTime;
			float shn = (float) (0.75 + Math.sin(hammerShineTime * 20) * 0.25);
			sprites[2].setColor(shn, 1, 1, 1);
			sprites[2].draw(c);
			sprites[2].setColor(1, 1, 1, 1);

			if (hammerArmed)
				drawGlowSprite(sprites[0], c);
			else {
				sprites[0].setColor(1, 1, 1, 1);
				sprites[0].draw(c);
			}
		} else {
			hammerShineTime = 0;
			sprites[2].draw(c);
			sprites[0].setColor(0.7f, 1, 1, 1);
			sprites[0].draw(c);
		}
	}

	/**
	 * Pieces with an id of 100 or more are drawn on a backing with frame id - 101. Plain tiles
	 * that are fully at rest share the single-frame sheet sprites[21]; all others use their id
	 * sheet at frameIndex. While frozen, plain tiles get the frost frame at freezeFade and
	 * specials are drawn dimmed.
	 */
	private void drawKrs(Canvas c) {
		// moving crystals are drawn in the second pass, on top of the resting ones
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < 49; i++) {
				KrHolder.Kr kr = krHolder.tiles[i];
				if (kr == null)
					continue;
				// nudgeOffsets holds 4 floats per cell. Entries 2 and 3 are the x and y shift.
				boolean isMoving = krHolder.nudgeOffsets[i * 4 + 2] != 0 || krHolder.nudgeOffsets[i * 4 + 3] != 0;

				if (isMoving && pass == 0 || !isMoving && pass != 0)
					continue;

				int x = i % 7 * 44 + 6 + (int) kr.hbias + (int) krHolder.nudgeOffsets[i * 4 + 2], y = i / 7 * 44 + 23
						+ (int) kr.vbias + (int) krHolder.nudgeOffsets[i * 4 + 3];

				if (kr.id >= 100) {
					sprites[22].setPosition(x, y);
					sprites[22].draw(c);
					mosaicPieces.setFrame(kr.id - 100 - 1);
					mosaicPieces.setPosition(x, y);
					mosaicPieces.draw(c);

					// sparkleTimer goes up once per drawn piece. A piece flashes while (int)
					// sparkleTimer + cell is a multiple of 7.
					sparkleTimer += GameState.elapsedTime;
					if ((((int) sparkleTimer) + i) % 7 < 1) {
						mosaicPieces.setBlendMode(15);
						float b = (float) (Math.random() * 0.7);
						mosaicPieces.setColor(b, 1, 1, 1);
						mosaicPieces.draw(c);
						mosaicPieces.setColor(1, 1, 1, 1);
						mosaicPieces.setBlendMode(16);
					}
				} else {
					FrameSprite krs = (FrameSprite) elements[spriteOffset + kr.id];
					if (saveData.freezeTimer > 0 && kr.id <= 7) {
						krs.setPosition(x, y);
						krs.setFrame(0);
						sprites[8].setPosition(x, y);
						sprites[8].setFrame(kr.id - 1);
						sprites[8].setColor(freezeFade, 1, 1, 1);
						if (freezeFade < 1)
							krs.draw(c);
						sprites[8].draw(c);
					} else if (saveData.freezeTimer > 0) {
						krs.setPosition(x, y);
						krs.setFrame((int) kr.frameIndex);
						if (kr.id >= 8 && kr.id <= 16) {
							krs.setColor(0.6f, 1, 1, 1);
							krs.draw(c);
							krs.setColor(1, 1, 1, 1);
						} else {
							krs.draw(c);
						}
					} else if (kr.id <= 7 && kr.animSpeed <= 0 && kr.frameIndex <= 0 && kr.hbias == 0 && kr.vbias == 0
							&& !isMoving) {
						sprites[21].setPosition(x, y);
						sprites[21].setFrame(kr.id - 1);
						sprites[21].draw(c);
					} else {
						krs.setPosition(x, y);
						krs.setFrame((int) kr.frameIndex);
						krs.draw(c);
					}

					if (kr.bonusOverlay != 0) {
						FrameSprite bo = (FrameSprite) elements[spriteOffset + kr.bonusOverlay];
						bo.setPosition(x, y);
						bo.draw(c);
					}
					// lockInvisible hides the lock icon for 0.3 s while the lock sprite flies in
					// from releaseMosaicPiece.
					if (kr.locked && kr.lockInvisible <= 0) {
						sprites[18].setPosition(x + 11 - 1, y + 11 - 2);
						sprites[18].draw(c);
					}

				}
			}
		}
		// Second pass: dying tiles with group flag bit 1 or 2 get the burst overlay 4 or 5,
		// stepping at 25 frames per second of dyingTime.
		for (int i = 0; i < 49; i++) {
			KrHolder.Kr kr = krHolder.tiles[i];
			if (kr == null)
				continue;
			int x = i % 7 * 44 + 6 + (int) kr.hbias, y = i / 7 * 44 + 23 + (int) kr.vbias;
			if (kr.mode == 3) {
				if ((kr.dyingFlags & 1) != 0) {
					int frame = ((int) (kr.dyingTime * 25)) % sprites[4].getFrameCount();
					sprites[4].setPosition(x + 12, y + 10);
					sprites[4].setFrame(frame);
					sprites[4].draw(c);
				}
				if ((kr.dyingFlags & 2) != 0) {
					int frame = ((int) (kr.dyingTime * 25)) % sprites[4].getFrameCount();
					sprites[5].setPosition(x + 12, y + 10);
					sprites[5].setFrame(frame);
					sprites[5].draw(c);
				}
			}
		}

		if (freezeFade > 0) {
			for (int i = 9; i <= 10; i++) {
				sprites[i].setColor(freezeFade, 1, 1, 1);
				sprites[i].draw(c);
			}
		}
	}

	/**
	 * Draws every slot sprite and lock (hidden ones are disabled) and the landing flash.
	 */
	private void drawMosaicPieces(Canvas c) {
		for (int i = 0; i < mosaicPieceSprites.length; i++) {
			mosaicPieceSprites[i].draw(c);
			if (lockSprites[i].isEnabled())
				lockSprites[i].draw(c);
		}
		if (sprites[6].isEnabled())
			sprites[6].draw(c);
	}

	/**
	 * Draws the next-bonus button pulsing while bonus changing is allowed, then the blast charge
	 * gauge, then the blast itself once it is ready.
	 */
	private void drawBbangEffects(Canvas c) {
		if (logic.isBonusChangeable()) {
			float s = (float) Math.sin(globalTime * 10) * 0.2f + 0.8f;
			sprites[7].setFrame(logic.getNextBonus() - 8);
			sprites[7].setBlendMode(16);
			sprites[7].setColor(s, 1, 1, 1);
			sprites[7].draw(c);
		}

		if (GameState.gameData.getSaveData().gameMode == 1 || logic.getBonusTier() > 0) {
			if (saveData.srvBbangType < 3) {
				FrameSprite fs = sprites[saveData.srvBbangType + 32];
				fs.setEnabled(true);
				int sw = fs.getWidth(), sh = fs.getHeight();
				float fill = saveData.srvBbangPoints / 300.0f;
				// The gauge fills from the bottom on an arcsine curve: fill 0 clips at py = sh
				// (empty), 0.5 at sh / 2, 1 at 0, and 0.25 shows the bottom third. It moves
				// fastest near empty and near full.
				float st = (float) (Math.asin(fill * 2 - 1) / Math.PI);
				float py = sh * (1 - (st + 0.5f));
				rect.left = 0;
				rect.top = (int) py;
				rect.right = sw;
				rect.bottom = sh;
				fs.setClip(0, (int) py, sw, sh);
				fs.draw(c);
			}
		}
		if (saveData.bbangActive)
			bbangSprite.draw(c);
	}

	/**
	 * A pending milestoneTier starts banner 25, 26 or 27, centred on x 160, sliding from y 153 to
	 * -47 in 0.8 s. The tier is consumed at once. Brightness falls from about 1.6 to 0.1 as
	 * flashTimer runs out.
	 */
	private void drawMilestone(Canvas c) {
		if (sprites[28].isEnabled())
			sprites[28].draw(c);

		switch (milestoneTier) {
		case 1:
			flashTimer = 0.8f;
			milestoneSprite = sprites[25];
			float x = 160 - milestoneSprite.getWidth() / 2;
			milestoneSprite.setPosition(x, 153);
			milestoneSprite.tweenPositionWithEasing(x, -47, 0.8f, 2);
			break;
		case 2:
			flashTimer = 0.8f;
			milestoneSprite = sprites[26];
			float x2 = 160 - milestoneSprite.getWidth() / 2;
			milestoneSprite.setPosition(x2, 153);
			milestoneSprite.tweenPositionWithEasing(x2, -47, 0.8f, 2);
			break;
		case 3:
			flashTimer = 0.8f;
			milestoneSprite = sprites[27];
			float x3 = 160 - milestoneSprite.getWidth() / 2;
			milestoneSprite.setPosition(x3, 153);
			milestoneSprite.tweenPositionWithEasing(x3, -47, 0.8f, 2);
			break;
		}
		milestoneTier = 0;
		if (flashTimer > 0 && milestoneSprite != null) {
			float v = (float) (0.9 + Math.sin(flashTimer * 40) * 0.1);
			v = 0.1f + v * 1.6f * flashTimer / 0.8f;
			milestoneSprite.setColor(v, 1, 1, 1);
			milestoneSprite.draw(c);
			flashTimer -= GameState.elapsedTime;

			if (flashTimer <= 0) {
				scoreGlow = 0;
				flashTimer = 0;
				milestoneTier = 0;
			}
		}
	}

	/**
	 * Draws the cursor at the selected cell's corner.
	 */
	private void drawSelection(Canvas c) {
		if (selectedIndex < 0)
			return;
		sprites[3].setPosition((selectedIndex % 7) * 44 + 6, (selectedIndex / 7) * 44 + 23);
		sprites[3].draw(c);
	}

	/**
	 * Returns the board cell under a point, or -1 outside the 308 px square at (6, 23). For
	 * example (100, 200) gives column 94 / 44 = 2 and row 177 / 44 = 4, so cell 30.
	 */
	private int cellAt(int touchX, int touchY) {
		if (touchX < 6 || touchX >= 6 + 44 * 7 || touchY < 23 || touchY >= 23 + 44 * 7)
			return -1;
		int res = (touchX - 6) / 44 + 7 * ((touchY - 23) / 44);
		if (res < 0 || res >= 49)
			return -1;
		return res;
	}

	/**
	 * Campaign levels 10 and 17 show a help tab in mode 2 for 10 s; level 10 also fills the hammer
	 * bar so the tab can be tried at once. Other levels go on to updateHelpState.
	 */
	private void showHelp() {
		if (GameState.gameData.getSaveData().gameMode == 1)
			return;
		saveData.helpMode = 0;
		switch (logic.getLevel()) {
		case 10:
			helpTab = new FrameSprite("help_tab", "img/cardinal/help_t2.jpg");
			helpTab.setPosition(81, 215);
			helpArrow = new FrameSprite("help_arrow", "img/cardinal/help_arrow1.png");
			helpArrow.setPosition(212, 326);
			saveData.helpMode = 1;
			saveData.hammerPoints = logic.getHammerCost();
			break;
		case 17:
			helpTab = new FrameSprite("help_tab", "img/cardinal/help_t1.jpg");
			helpTab.setPosition(60, 235);
			helpArrow = new FrameSprite("help_arrow", "img/cardinal/help_arrow.png");
			helpArrow.setPosition(58, 302);
			saveData.helpMode = 1;
			logic.enableBonusChange();
			break;
		}
		if (saveData.helpMode == 0) {
			updateHelpState();
		} else {
			helpDelay = 10;
			saveData.gameMode = 2;
		}
	}

	/**
	 * Loads the background picture by piece count and the piece sheet by level, or the survival
	 * sheet, then rebuilds one slot sprite and one lock sprite per piece, releasing the old ones.
	 * Counts without a table use the 4-slot table.
	 */
	private void loadMosaic() {
		String file = String.format("img/cardinal/%02d.jpg", logic.getLevelMosaicTotal());
		if (mosaicImage != null)
			mosaicImage.release();
		mosaicImage = new FrameSprite("mosaic", file);
		mosaicImage.setPosition(76, 331);
		if (GameState.gameData.getSaveData().gameMode == 1) {
			saveData.srvLastMosIdx = (saveData.srvLastMosIdx + 1) % 3;
			file = "img/cardinal/mosaic/surv1.png";
		} else {
			file = String.format("img/cardinal/mosaic/lev%02d.png", logic.getLevel());
		}
		if (mosaicPieces != null)
			mosaicPieces.release();
		mosaicPieces = new FrameSprite("mosaic_pieces", file, logic.getLevelMosaicTotal(), logic.getLevelMosaicTotal(), false, false);
		for (int i = 0; mosaicPieceSprites != null && i < mosaicPieceSprites.length; i++) {
			mosaicPieceSprites[i].release();
			lockSprites[i].release();
		}
		mosaicPieceSprites = new FrameSprite[logic.getLevelMosaicTotal()];
		lockSprites = new FrameSprite[logic.getLevelMosaicTotal()];

		for (int i = 0; i < mosaicPieceSprites.length; i++) {
			mosaicPieceSprites[i] = new FrameSprite("mosaic_pieces", file, logic.getLevelMosaicTotal(),
					logic.getLevelMosaicTotal(), false, false);
			mosaicPieceSprites[i].setFrame(i);
			mosaicPieceSprites[i].setEnabled(false);

			if (lockSprites[i] != null)
				lockSprites[i].release();
			lockSprites[i] = new FrameSprite("zamok" + i, "img/cardinal/zamok.png");
			lockSprites[i].setEnabled(false);
		}
		switch (logic.getLevelMosaicTotal()) {
		case 4:
			mosaicSlotCoords = mosaicSlots4;
			break;
		case 7:
			mosaicSlotCoords = mosaicSlots7;
			break;
		case 9:
			mosaicSlotCoords = mosaicSlots9;
			break;
		case 10:
			mosaicSlotCoords = mosaicSlots10;
			break;
		case 11:
			mosaicSlotCoords = mosaicSlots11;
			break;
		case 13:
			mosaicSlotCoords = mosaicSlots13;
			break;
		case 14:
			mosaicSlotCoords = mosaicSlots14;
			break;
		default:
			mosaicSlotCoords = mosaicSlots4;
			break;
		}
	}

	/**
	 * Maps sprites[i] to elements[i + 3] and sets the sheet base to 40. It also sets the idle (-1)
	 * state and default positions of the per-cell death and soul animations. onStart runs it after
	 * initLevel and before startLevel.
	 */
	private void initSprites() {
		spriteOffset = 40;
		int i = 0;
		for (i = 0; i < sprites.length; i++) {
			sprites[i] = (FrameSprite) elements[i + 3];
			sprites[i].setEnabled(true);
		}
		centerSprite(sprites[3]);
		sprites[20].setEnabled(false);
		sprites[28].setEnabled(false);
		sprites[31].setEnabled(false);
		sprites[6].setBlendMode(15);
		sprites[6].setEnabled(false);
		sprites[36].setPivot(34, 5);

		krDeathSprite = new FrameSprite("krdeath", "img/cardinal/krdeath.jpg", 8, 8, false, true);
		soulSprite = new FrameSprite("soul", "img/cardinal/soul.jpg", 4, 4, false, true);
		krDeathSprite.setBlendMode(15);
		soulSprite.setBlendMode(15);

		for (i = 0; i < 49; i++) {
			deathAnimState[i * 6 + 2] = -1;
			int tx = i % 7 * 44 + 6, ty = i / 7 * 44 + 23;
			deathAnimState[i * 6 + 0] = tx - 16;
			deathAnimState[i * 6 + 1] = ty - 4;
			soulAnimState[i * 6 + 2] = -1;
			soulAnimState[i * 6 + 0] = tx + 10;
			soulAnimState[i * 6 + 1] = ty + 10;
			soulAnimState[i * 6 + 3] = 0;
			soulAnimState[i * 6 + 4] = 0;
			soulAnimState[i * 6 + 5] = 0;
		}
	}

	/**
	 * Looks up the three number labels by name and turns on smooth text rendering.
	 */
	private void initTexts() {
		scoreText = (TextLabel2) getElementByName("scoretext");
		scoreText.getPaint().setSubpixelText(true);
		scoreText.getPaint().setAntiAlias(true);
		scoreText.getPaint().setDither(true);

		levelText = (TextLabel2) getElementByName("lev_text");
		levelText.getPaint().setSubpixelText(true);
		levelText.getPaint().setAntiAlias(true);
		levelText.getPaint().setDither(true);

		survivalScoreText = (TextLabel2) getElementByName("surv_score");
		survivalScoreText.getPaint().setSubpixelText(true);
		survivalScoreText.getPaint().setAntiAlias(true);
		survivalScoreText.getPaint().setDither(true);
	}

	/**
	 * Fires a special id before anything moves, so its effect is centred on this cell. Then every
	 * tile above moves down one row with vbias reduced by 44, so it starts where it was and falls
	 * into place; removing 30 moves 23 to 30, 16 to 23, 9 to 16 and 2 to 9, and clears 2. The
	 * refill is queued for onTick. Plain ids score 1 and start the death and soul effects.
	 */
	private void removeKr(int cell) {
		if (selectedIndex == cell)
			selectedIndex = -1;
		soundPending = true;
		idleTime = 0;

		int row = cell / 7, ix = cell % 7;
		KrHolder.Kr kt = krHolder.tiles[cell];
		int kid = krHolder.tiles[cell].id, bo = krHolder.tiles[cell].bonusOverlay;

		if (krHolder.tiles[cell].id >= 8 && krHolder.tiles[cell].id <= 16 && !krHolder.tiles[cell].marked) {
			activateKr(cell, 0);
		}

		// A swap whose cell lies above this one in the same column is finished first, because the
		// shift moves that cell.
		if (krHolder.isSwapping()) {
			if (krHolder.selectedFirst % 7 == ix && krHolder.selectedFirst / 7 < row)
				krHolder.completeSwap();
			else if (krHolder.selectedSecond % 7 == ix && krHolder.selectedSecond / 7 < row)
				krHolder.completeSwap();
		}
		if (row > 0) {
			for (int i = 1; i <= row; i++) {
				if (krHolder.tiles[cell - 7 * i] != null)
					krHolder.tiles[cell - 7 * i].vbias -= 44;
				krHolder.tiles[cell - 7 * (i - 1)] = krHolder.tiles[cell - 7 * i];
			}
		}

		krHolder.tiles[ix] = null;
		krHolder.pushNeighbors(cell);
		pendingRemovedCols[pendingRemoveCount] = ix;
		pendingRemovedKrs[pendingRemoveCount] = kt;
		pendingRemoveCount++;
		if (kid >= 1 && kid <= 7) {
			addScore(1);

			deathAnimState[cell * 6 + 2] = 0;
			soulAnimState[cell * 6 + 2] = 0;
			soulAnimState[cell * 6 + 0] = ix * 44 + 6;
			soulAnimState[cell * 6 + 1] = row * 44 + 23;
			soulAnimState[cell * 6 + 3] = (int) scoreText.getX();
			soulAnimState[cell * 6 + 4] = (int) scoreText.getY();
			soulAnimState[cell * 6 + 5] = 0;
		}
		scoreDirty = true;

		// An overlay fires with the tile's id as idx; case 13 reads that as the id to clear.
		if (bo != 0)
			activateKr(kid, bo);
	}

	/**
	 * One drag makes one move: selectKr takes the swap branch with the neighbour, and then the
	 * selection and touch start are cleared.
	 */
	private final void moveSelection(int newIdx) {
		selectKr(newIdx);
		selectedIndex = -1;
		touchDownX = -1;
	}

	/**
	 * Levels 8, 13 and 24 show the blast help tab for 10 s. In mode 2 the level is treated as -1,
	 * so the same call closes the tab, frees its sprites and returns to play.
	 */
	private void updateHelpState() {
		if (GameState.gameData.getSaveData().gameMode == 1)
			return;
		int lvl = GameState.gameData.getCurrentProfile().level;
		if (saveData.gameMode == 2)
			lvl = -1;
		switch (lvl) {
		case 8:
		case 13:
		case 24:
			saveData.helpMode = 2;
			helpTab = new FrameSprite("help_tab_bb", "img/cardinal/help_t3.jpg");
			helpTab.setPosition(88, 305);
			helpArrow = new FrameSprite("help_arrow", "img/cardinal/help_arrow.png");
			helpArrow.setPosition(65, 392);
			helpDelay = 10;
			saveData.gameMode = 2;
			break;
		default:
			saveData.gameMode = 0;
			saveData.helpMode = 0;
			helpDelay = 0;
			if (helpTab != null)
				helpTab.release();
			helpTab = null;
			if (helpArrow != null)
				helpArrow.release();
			helpArrow = null;
			break;
		}
	}

	/**
	 * Page 11 leads to page 10. Page 10 and any other page close the rule screen and resume the
	 * scheduler; page 10 also plays the start sound.
	 */
	private void advanceHelp() {
		if (helpPageTimer > 0)
			return;
		switch (saveData.srvHelpPageIdx) {
		case 11:
			saveData.srvHelpPageIdx = 10;
			helpScreen.showRule(saveData.srvHelpPageIdx);
			break;
		case 10:
			GameState.scheduler.resumeAll();
			helpScreen.release();
			playSound(13);
			saveData.gameMode = 0;
			break;
		default:
			helpScreen.release();
			GameState.scheduler.resumeAll();
			saveData.gameMode = 0;
			break;
		}
	}

	/**
	 * Handles taps outside the board, in order: the next-bonus button, the blast sprite (ignored
	 * while frozen) and the hammer area at 250..300 x 342..412.
	 */
	private void handleTap(int touchX, int touchY) {
		int bx = (int) sprites[7].getX(), by = (int) sprites[7].getY(), bw = sprites[7].getWidth(), bh = sprites[7]
				.getHeight();

		if (touchX >= bx && touchX < bx + bw && touchY >= by && touchY < by + bh) {
			logic.rollNextBonus();
			globalTime = 0;
			if (logic.isBonusChangeable())
				GameState.soundPlayer.play(R.raw.menu_btn);
			return;
		}

		if (saveData.bbangActive) {
			int bbangX = (int) bbangSprite.getX(), bbangY = (int) bbangSprite.getY(), bbangW = bbangSprite.getWidth(), bbangH = bbangSprite
					.getHeight();
			if (touchX >= bbangX && touchX < bbangX + bbangW && touchY >= bbangY && touchY < bbangY + bbangH) {
				if (saveData.freezeTimer <= 0)
					useBbang(0);
				return;
			}
		}

		if (touchX >= 250 && touchX < 300 && touchY >= 342 && touchY < 342 + 70) {
			toggleHammer();
			return;
		}
	}

	/**
	 * Tiles moving more than 3 px cannot be picked. An armed hammer spends all its points, flies
	 * from (268, 340) to the cell in 0.35 s, and hammerHit removes the cell 0.5 s later. Locked
	 * tiles are ignored. Specials 8..16 other than 11 fire on tap, but not while frozen.
	 */
	private void selectKr(final int b) {
		if (b >= 0 && krHolder.tiles[b] != null
				&& (Math.abs(krHolder.tiles[b].vbias) > 3 || Math.abs(krHolder.tiles[b].hbias) > 3)) {
			selectedIndex = -1;
			return;
		}
		if (krHolder.tiles[b] != null) {
			KrHolder.Kr kt = krHolder.tiles[b];
			if (hammerArmed && (kt.id <= 7 || (kt.id <= 16 && kt.id >= 11)) && saveData.freezeTimer <= 0) {

				saveData.hammerPoints = 0;
				sprites[31].setEnabled(true);

				int hx = (b % 7) * 44 + 6 + 6;
				int hy = (b / 7) * 44 + 23 + 5;
				sprites[31].setPosition(268, 340);
				sprites[31].tweenPosition(hx, hy, 0.35f);
				GameState.scheduler.addTask(this, new Runnable() {
					@Override
					public void run() {
						hammerHit(b);
					}
				}, 0.35f);
				hammerArmed = false;
				return;
			}
			hammerArmed = false;
			if (krHolder.tiles[b].locked)
				return;
			if (selectedIndex >= 0) {
				krHolder.tiles[selectedIndex].animTime = 0;
			}
			if (kt.id >= 8 && kt.id <= 16 && kt.id != 11) {
				if (saveData.freezeTimer == 0)
					activateKr(b, 0);
				return;
			}
			if (krHolder.tiles[b].id > 100 && saveData.freezeTimer > 0)
				return;
		}
		boolean matched = false;
		// The % 7 checks stop left and right moves from wrapping rows: from 6, cell 7 is rejected
		// because 7 % 7 is 0.
		if (selectedIndex >= 0
				&& (b == selectedIndex + 1 && b % 7 > 0 || b == selectedIndex - 1 && b % 7 < 6 || b == selectedIndex - 7 || b == selectedIndex
						+ 7)) {

			// The swap is tried only when no swap is pending and neither tile is busy; during a
			// freeze trySwap gets true.
			if (!krHolder.isSwapping() && krHolder.tiles[selectedIndex].mode == 0 && krHolder.tiles[b].mode == 0)
				matched = krHolder.trySwap(selectedIndex, b, saveData.freezeTimer > 0);
			selectedIndex = -1;
			logic.setBonusCell(b);
			if (matched)
				idleTime = 0;
		} else if (krHolder.tiles[b] != null && krHolder.tiles[b].vbias < 5 && krHolder.tiles[b].vbias > -5) {
			// Only a nearly settled tile (|vbias| < 5) becomes the first pick; animTime 3000 keeps
			// it animating while selected.
			selectedIndex = b;
			showSelectionCursor();
			if (selectedIndex >= 0) {
				krHolder.tiles[selectedIndex].animTime = 3000;
				playSound(6);
			}
		}
	}

	/**
	 * Plays a numbered sound. Id 1 picks one of three pops, and id 6 offsets from cg_gem1 by the
	 * selected row (0..6). It returns false only when the looping timer sound fails, so onTick
	 * tries again next tick.
	 */
	private boolean playSound(int id) {
		switch (id) {
		case 1:
			// With the last variant 2 and a random 4, (2 + 4) % 3 + 1 gives 1.
			lastSoundVariant = (lastSoundVariant + (int) (Math.random() * 7)) % 3 + 1;
			GameState.soundPlayer.play(R.raw.cg_pop1 + (lastSoundVariant - 1));
			break;
		case 2:
			GameState.soundPlayer.play(R.raw.cg_bkr1);
			break;
		case 3:
			GameState.soundPlayer.play(R.raw.cg_bkr2);
			break;
		case 4:
			GameState.soundPlayer.play(R.raw.cg_bkr3);
			break;
		case 5:
			GameState.soundPlayer.play(R.raw.cg_bkr7);
			break;
		case 6:
			int rowNumber = (selectedIndex / 7) % 7 + 1;
			GameState.soundPlayer.play(R.raw.cg_gem1 + rowNumber - 1);
			break;
		case 7:
			GameState.soundPlayer.play(R.raw.cg_hammer);
			break;
		case 8:
			GameState.soundPlayer.play(R.raw.cg_mos_collect);
			break;
		case 9:
			GameState.soundPlayer.play(R.raw.cg_bb);
			break;
		case 10:
			GameState.soundPlayer.play(R.raw.s_win);
			break;
		case 11:
			GameState.soundPlayer.play(R.raw.s_loose);
			break;
		case 12:
			try {
				GameState.soundPlayer.play(R.raw.cg_timer, 1.0f, 0, -1);
			} catch (Exception e) {
				if (GameState.debugKeys)
					e.printStackTrace();
				return false;
			}
			break;
		case 13:
			GameState.soundPlayer.play(R.raw.otb_gamestart);
			break;
		case 14:
			GameState.soundPlayer.play(R.raw.cg_hammer_take);
			break;
		}
		return true;
	}

	/**
	 * After 15 s without a removal or swap, outside a freeze, it scans from a random cell for
	 * nonzero hint flags. Bit 1 shows arrow 23 at (23, 10) in the cell, bit 2 shows arrow 24 at
	 * (10, 23). The arrows hide again once idleTime drops back.
	 */
	private void updateIdleHint(float gt) {
		if (saveData.freezeTimer <= 0)
			idleTime += gt;
		else
			idleTime = 0;
		if (idleTime > 15 && !sprites[23].isEnabled() && !sprites[24].isEnabled()) {
			int st = ((int) (Math.random() * 49)) % 49;
			int vi = 0;
			int pi = 0;
			for (int i = 0; i < 49 && vi == 0; i++) {
				pi = (st + i) % 49;
				vi = logic.getHintFlags()[pi];
			}
			if (vi == 0)
				return;

			int px = pi % 7 * 44 + 6, py = pi / 7 * 44 + 23;

			if ((vi & 1) != 0) {
				sprites[23].setPosition(px + 23, py + 10);
				sprites[23].setEnabled(true);
				((TimedSprite) sprites[23]).setAnimation(8, 3, 0);
			}
			if ((vi & 2) != 0) {
				sprites[24].setPosition(px + 10, py + 23);
				sprites[24].setEnabled(true);
				((TimedSprite) sprites[24]).setAnimation(8, 3, 0);
			}
		} else if (idleTime <= 15) {
			sprites[23].setEnabled(false);
			sprites[24].setEnabled(false);
		}
	}

	/**
	 * Moves each target 500 px/s toward the centre of its cell, following the cell's fall through
	 * vbias. Within 40 px the speed drops to dist / 100 + 0.6, so 0.8 at 20 px. When a step would
	 * overshoot, the target removes the cell if it is plain or id 12 or 13, and frees its slot.
	 */
	private void moveBonusTargets(float gt) {
		float speed = gt * 500;
		for (int i = 0; i < bonusTargets.length; i++) {
			if (bonusTargets[i] == -1 || krHolder.tiles[bonusTargets[i]] == null)
				continue;
			float tx = bonusTargets[i] % 7 * 44 + 22;
			float ty = bonusTargets[i] / 7 * 44 + 22 + krHolder.tiles[bonusTargets[i]].vbias;
			float dx = tx - bonusTargetPos[i * 3], dy = ty - bonusTargetPos[i * 3 + 1];
			float dist = (float) Math.sqrt(dx * dx + dy * dy);
			if (speed > dist) {
				int id = krHolder.tiles[bonusTargets[i]].id;
				if (id <= 7 && id > 0 || id == 12 || id == 13) {
					removeKr(bonusTargets[i]);
				}
				bonusTargets[i] = -1;
			} else {
				dx /= dist;
				dy /= dist;
				float dm = dist / 100 + 0.6f;
				if (dm > 1)
					dm = 1;
				bonusTargetPos[i * 3] += dx * speed * dm;
				bonusTargetPos[i * 3 + 1] += dy * speed * dm;
				// acos gives 0..180 degrees, and the branch mirrors it for upward moves to cover
				// the full circle.
				bonusTargetPos[i * 3 + 2] = (float) (Math.acos(dx) * 180 / Math.PI);
				if (dy < 0)
					bonusTargetPos[i * 3 + 2] = 360 - bonusTargetPos[i * 3 + 2];
			}
		}
	}

	/**
	 * During the first 0.3 s the hammer flies in a straight line from its start to the first cell
	 * at or below the target that is empty or holds a piece of 100 or more; halfway is reached at
	 * 0.15 s. After that it stays in that column and drops 150 px/s. It ends at progress 1 or once
	 * below the board.
	 */
	private void updateHammer(float gt) {
		hammerProgress += gt;
		int t = hammerTarget;

		while (hammerProgress < 0.3f && t < 49 && krHolder.tiles[t] != null && krHolder.tiles[t].id < 100) {
			t += 7;
		}
		if (hammerProgress >= 1 || t >= 49) {
			hammerTarget = -1;
			return;
		}
		if (krHolder.tiles[t] == null)
			return;
		float tx = t % 7 * 44 + 22;
		if (hammerProgress < 0.3f) {
			float ty = t / 7 * 44 + 22 + krHolder.tiles[t].vbias;
			float lp = hammerProgress / 0.3f;
			hammerPos[0] = tx * lp + hammerStart[0] * (1 - lp);
			hammerPos[1] = ty * lp + hammerStart[1] * (1 - lp);
		} else {
			hammerPos[0] = tx;
			hammerPos[1] += gt * 150;
		}
	}

	/**
	 * freezeFade rises during the first second (timer 20 to 19) and falls during the last; at 19.5
	 * it is 0.5. The countdown uses elapsedTime. When it passes 0, setFreeze(false) thaws the
	 * board.
	 */
	public void updateFreeze() {
		if (saveData.freezeTimer == 0)
			return;

		freezeFade = 1;

		if (saveData.freezeTimer < 1)
			freezeFade = saveData.freezeTimer;
		else if (saveData.freezeTimer > 19)
			freezeFade = 20 - saveData.freezeTimer;

		saveData.freezeTimer -= GameState.elapsedTime;
		if (saveData.freezeTimer < 0) {
			saveData.freezeTimer = 0;
			setFreeze(false);
			freezeFade = 0;
		}
	}

	/**
	 * Resets per-level flags and starts the logic. A new level also sets its time (the full limit
	 * in the campaign, half under the survival rules), clears counters, fills the board and shows
	 * help. A resume only restores the lock icons of slots not yet filled. It ends the level right
	 * away when every piece is already collected in play mode.
	 */
	public void startLevel(boolean newLevel) {
		levelEnded = false;
		scoreSubmitted = false;
		inputLocked = false;
		hidden = false;
		scoreDirty = true;
		logic.setChallengeMode(GameState.gameData.getSaveData().gameMode == 1);
		logic.startLevel();

		for (int i = 0; i < bonusTargets.length; i++)
			bonusTargets[i] = -1;

		hasBonusTargets = false;
		selectedIndex = -1;
		bonusFlashTime = 0;
		idleTime = 0;
		helpDelay = 0;
		hammerArmed = false;
		timerLoopActive = false;
		sparkleTimer = 0;

		if (newLevel) {
			if (GameState.gameData.getSaveData().gameMode != 1) {
				saveData.bbangActive = logic.getBonusTier() > 0;
				saveData.srvBbangType = logic.getBonusTier();
				saveData.gameMode = 0;

				// The level banner shows for 4 s and fades out during its last second.
				overlayTimer = 4;
				sprites[37].setColor(1, 1, 1, 1);
				levelText.setColor(1, 1, 1, 1);
				levelText.setNumber(GameState.gameData.getCurrentProfile().level);
				saveData.gameTime = logic.getTimeLimit();
			} else {
				saveData.gameTime = logic.getTimeLimit() * 0.5f;
			}
			saveData.freezeTimer = 0;

			saveData.srvBbangPoints = 0;
			saveData.hammerPoints = 0;
			saveData.localScore = 0;
			saveData.mosaicCollected = 0;
			krHolder.fillBoard();

			showHelp();
		}
		if (saveData.freezeTimer > 0) {
			((FrameSprite) elements[0]).setFrame(1);
		}
		GameState.soundPlayer.stopAll();

		loadMosaic();
		refreshBbangSprite();
		if (newLevel) {
			initLocks();
			playSound(13);
		} else {
			int total = logic.getLevelMosaicTotal();

			for (int i = 0; i < total; i++) {
				if (saveData.lockedMosaics[i]) {
					lockSprites[i].setPosition(mosaicSlotCoords[i * 2] + 11 - 2, mosaicSlotCoords[i * 2 + 1] + 11 - 2);
					lockSprites[i].setEnabled(!saveData.placedMosaics[i]);
				}
			}

			if (saveData.gameMode == 0 && saveData.mosaicCollected == logic.getLevelMosaicTotal()) {
				endGame(true);
			}
		}
	}

	/**
	 * Stage 0 picks a target and flies the blast there in 1.8 s; onTick counts bbangTimer down
	 * from 2 s and calls stage 1. Stage 1 removes every tile below id 100 within the radius. The
	 * radius is (type + 3) * 22, so 88 for type 1 and 132 for type 3. It is fixed at stage 0,
	 * before both stages reset the type to 0.
	 */
	public void useBbang(int stage) {
		switch (stage) {
		case 0:
			bbangTimer = 2;
			bbangRadius = (saveData.srvBbangType + 3) * 44 * 0.5f;
			float spread = 198 - bbangRadius;
			// Type 1 gives spread 110, so x lies in 50..270 and y within 66 px of 243.
			bbangTarget.x = (int) ((Math.random() * 2 - 1) * spread) + 160;
			bbangTarget.y = (int) ((Math.random() * 2 - 1) * spread * 0.6f) + 243;
			bbangSprite.tweenPositionWithEasing(bbangTarget.x - bbangSprite.getWidth() / 2,
					bbangTarget.y - bbangSprite.getHeight() / 2, bbangTimer * 0.9f, 3);
			break;
		case 1:
			bbangTimer = 0;
			for (int i = 0; i < 49; i++) {
				if (distanceToTarget(i) <= bbangRadius && krHolder.tiles[i] != null && krHolder.tiles[i].id < 100)
					removeKr(i);
			}
			bbangSprite.setEnabled(false);
			saveData.bbangActive = false;
			playSound(9);
			break;
		}
		saveData.srvBbangPoints = 0;
		saveData.srvBbangType = 0;
	}

	/**
	 * Keeps 18 sprites in pendingSprites: the sheets for ids 1..14 and sprites[4..7], which are
	 * elements 7..10. Every other element below the sheets is released. Then the mosaic, effect
	 * and help sprites are freed, the element list is emptied and this scene's tasks are dropped.
	 * The next onStart releases the kept sprites.
	 */
	@Override
	public void release() {
		int offset = spriteOffset + 1;
		pendingSprites = new FrameSprite[18];
		int i = 0, j = 0;
		for (i = 0; i < 14; i++)
			pendingSprites[i + j] = (FrameSprite) elements[i + offset];
		i += j;
		pendingSprites[i + 0] = sprites[4];
		pendingSprites[i + 1] = sprites[5];
		pendingSprites[i + 2] = sprites[6];
		pendingSprites[i + 3] = sprites[7];

		j = offset;
		// elements 7..10 are sprites[4..7], kept above
		for (i = 0; i < j; i++)
			if (i < 7 || i > 10)
				elements[i].release();

		for (int k = 0; k < mosaicPieceSprites.length; k++) {
			mosaicPieceSprites[k].release();
			lockSprites[k].release();
		}
		mosaicImage.release();
		mosaicPieces.release();
		krDeathSprite.release();
		soulSprite.release();
		if (helpScreen != null)
			helpScreen.release();
		if (bbangSprite != null)
			bbangSprite.release();
		elementMap.clear();
		elements = new BaseLayer[0];
		GameState.scheduler.removeTasks(this);
		loaded = false;
	}

	/**
	 * Runs once per level. Survival ends with its score. A campaign timeout restarts the same
	 * level. A campaign win adds the score once and shows the map.
	 */
	public void finishLevel() {
		if (levelEnded)
			return;
		levelEnded = true;
		if (GameState.gameData.getSaveData().gameMode == 1) {
			GameState.campaign.endSurvival((int) saveData.localScore);
		} else if (saveData.gameTime <= 0) {
			TrialManager.getInstance().isActive(3);
			startLevel(true);
		} else {
			if (!scoreSubmitted) {
				scoreSubmitted = true;
				GameState.campaign.addCampScore((int) saveData.localScore);
			}
			GameState.campaign.showLowMap();
		}
	}

	/**
	 * Sets the frame rate to 35 + 3 * inactivityTimer, so up to 50. Mode 3 draws only the rule
	 * screen. Otherwise it draws in layers: background, time bar, board, mosaic, effects, blast,
	 * help tab, milestone banner, souls and level banner.
	 */
	@Override
	public void draw(Canvas c) {
		if (hidden)
			return;
		int nfps = (int) (inactivityTimer * 3) + 35;
		ByteCodec.setFps(nfps);
		if (saveData.gameMode == 3) {// help screen
			helpScreen.draw(c);
			return;
		}

		if (showBackground || !skipBackground)
			for (int i = 0; i <= 2; i++)
				elements[i].draw(c);
		// The time bar is clipped to the share of time left: 30 s of a 60 s limit shows half.
		int tw = (int) (sprites[17].getWidth() * saveData.gameTime / logic.getTimeLimit());
		sprites[17].setClip(0, 0, tw, -1);
		sprites[17].draw(c);

		drawSelection(c);
		mosaicImage.draw(c);
		drawKrs(c);
		drawHammerBar(c);
		scoreText.draw(c);
		drawRandomSparkle(c);

		if (bonusFlashTime > 0) {
			bonusFlashTime -= GameState.elapsedTime;
			float s = (float) Math.sin(bonusFlashTime * 20) * 0.3f + 0.7f;
			sprites[19].setClip(0, 0, tw, -1);
			sprites[19].setColor(s, 1, 1, 1);
			sprites[19].draw(c);
			sprites[20].draw(c);
		}
		if (!levelEnded)
			drawHints(c);
		if (sprites[31].isEnabled())
			sprites[31].draw(c);
		if (saveData.gameMode == 1)
			drawGameOver(c);
		drawMosaicPieces(c);
		drawEffects(c);

		for (int i = 0; i < 49; i++) {
			if (deathAnimState[i * 6 + 2] >= 0) {
				krDeathSprite.setFrame((int) deathAnimState[i * 6 + 2]);
				krDeathSprite.setPosition(deathAnimState[i * 6 + 0], deathAnimState[i * 6 + 1]);
				krDeathSprite.draw(c);
			}
		}

		drawBbangEffects(c);

		if (saveData.helpMode != 0 && helpTab != null) {
			helpTab.draw(c);
			float s = (float) (Math.sin(helpDelay * 20) * 0.3 + 0.7);
			helpArrow.setColor(s, 1, 1, 1);
			helpArrow.draw(c);
		}
		drawMilestone(c);
		// At most 8 souls are drawn per frame, each placed between its start and the score text by
		// its progress.
		int soulCount = 0;
		for (int i = 0; i < 49 && soulCount <= 7; i++) {
			if (soulAnimState[i * 6 + 2] >= 0) {
				soulSprite.setFrame((int) soulAnimState[i * 6 + 2]);
				float sx = soulAnimState[i * 6 + 0] * (1 - soulAnimState[i * 6 + 5]) + soulAnimState[i * 6 + 3]
						* soulAnimState[i * 6 + 5], sy = soulAnimState[i * 6 + 1] * (1 - soulAnimState[i * 6 + 5])
						+ soulAnimState[i * 6 + 4] * soulAnimState[i * 6 + 5];
				soulSprite.setPosition(sx, sy);
				soulSprite.draw(c);
				soulCount++;
			}
		}
		if (overlayTimer > 0) {
			float s = overlayTimer;
			if (s >= 1)
				s = 1;
			sprites[37].setColor(s, 1, 1, 1);
			sprites[37].draw(c);
			levelText.setColor(s, 1, 1, 1);
			levelText.draw(c);
		}

		if (debugVisible) {
			GameState.campaign.effects.draw(c);
		}
	}

	/**
	 * Whole-number score of the current level or survival run.
	 */
	public int getLocalScore() {
		return (int) saveData.localScore;
	}

	/**
	 * Under the survival rules it creates the rule screen, fixes level 1 and blast tier 3, and
	 * resets the blast. A resume restores the piece-type and bonus counts; a new run starts at
	 * page 11. In the campaign it takes the level from the profile.
	 */
	public void initLevel() {
		if (GameState.gameData.getSaveData().gameMode == 1) {
			helpScreen = new LevelRulesScreen();
			logic.setLevel(1);
			logic.setBonusTier(3);
			saveData.srvBbangType = 0;
			saveData.bbangActive = false;
			if (resumeFromSave) {
				logic.setPieceTypeCount(saveData.srvMaxKrIndex);
				logic.setBonusPieceCount(saveData.srvLastBonusAccess);
			} else {
				saveData.srvLastBonusAccess = 0;
				showHelpPage(11);
			}
		} else {
			helpScreen = null;
			logic.setLevel(GameState.gameData.getCurrentProfile().level);
		}
	}

	/**
	 * Returns the live SaveData object itself.
	 */
	@Override
	public Object getUserData() {
		return saveData;
	}

	/**
	 * Routes event types: 7 and 14 lead to the menu or trial prompts, 13 records a trial result, 4
	 * starts a touch, 5 moves, 3 ends the drag, and 2 runs debug keys. Always returns false except
	 * when input is locked in play.
	 */
	@Override
	public boolean onEvent(InputEvent event) {
		if (event.type == 7) {
			if (event.param1 == 202) {
				GameState.gameData.getSaveData().userExit = true;
				GameState.screenManager.switchScene("menu");
			}
			if (event.param1 == 201) {
				TrialManager.getInstance().setIndex(GameState.gameData.getCurrentProfile().level);
				if (TrialManager.getInstance().findModule(2) != -1) {
					TrialManager.getInstance().isBlocked(2);
				} else {
					if (GameState.gameData.getCurrentProfile().level > 3) {
						TrialManager.getInstance().checkState(true);
					}
					ByteCodec.showQuestion(LocaleStrings.getString("video.is.not.loaded.please.try.later"), 201, 202);
				}
			}
		}
		if (event.type == 14) {
			GameState.gameData.getSaveData().userExit = true;
			GameState.screenManager.switchScene("menu");
		}
		if (event.type == 13) {
			int rid = TrialManager.getInstance().getIndex();
			if (rid != -1) {
				TrialManager.getInstance().setByte(rid, (byte) 1);
				TrialManager.getInstance().reset();
			}
		}
		// A touch advances the rule screen, closes the help tab, or after the end delay finishes
		// the level. Otherwise a board cell goes to selectKr and any other point to handleTap.
		if (event.type == 4) {
			touchDownX = event.param1;
			touchDownY = event.param2;
			if (saveData.gameMode == 3) {// help screen
				advanceHelp();
				return false;
			}
			if (saveData.gameMode == 2) {
				updateHelpState();
				return false;
			} else if (saveData.gameMode == 1) {
				if (exitDelay <= 0)
					finishLevel();
				return false;
			} else if (inputLocked) {
				return true;
			} else {
				int cell = cellAt(event.param1, event.param2);
				if (cell >= 0) {
					selectKr(cell);
				} else {
					handleTap(event.param1, event.param2);
				}
			}
			inactivityTimer = 0;
		}
		if (event.type == 5 && saveData.gameMode == 0) {
			int cell = cellAt(event.param1, event.param2);
			if (cell != -1 && krHolder.tiles[cell] != null && selectedIndex != cell) {
				krHolder.tiles[cell].animTime = 1;
			}
			inactivityTimer = 0;
		}
		if (event.type == 3) {
			touchDownX = -1;
		}
		// A drag of 22 px, half a cell, along its main axis moves the selected tile. From (100,
		// 200) to (70, 205), dx = -30 wins and the left neighbour is chosen if the column is above
		// 0.
		if (event.type == 5 && touchDownX >= 0 && selectedIndex >= 0 && saveData.gameMode == 0) {
			float dx = event.param1 - touchDownX, dy = event.param2 - touchDownY;
			float adx = Math.abs(dx), ady = Math.abs(dy);
			if (adx >= 22 || ady >= 22) {
				int nidx = selectedIndex;
				int cx = nidx % 7, cy = nidx / 7;
				if (adx > ady) {
					if (dx < 0) {
						if (cx > 0)
							moveSelection(nidx - 1);
					} else {
						if (cx < 6)
							moveSelection(nidx + 1);
					}
				} else {
					if (dy < 0) {
						if (cy > 0)
							moveSelection(nidx - 7);
					} else {
						if (cy < 6)
							moveSelection(nidx + 7);
					}
				}
				inactivityTimer = 0;
			}
		}

		// Debug keys assign ids to the selected tile, change time, score or help, or force a win.
		if (GameState.debugKeys && event.type == 2) {
			int key = 0;
			switch (event.param1) {
			case KeyEvent.KEYCODE_1:
				if (timeScale > 0.5f)
					timeScale = 0.1f;
				else
					timeScale = 1;
				break;
			case KeyEvent.KEYCODE_W:
				key = 2;
				break;
			case KeyEvent.KEYCODE_A:
				key = 8;
				break;
			case KeyEvent.KEYCODE_B:
				debugVisible = !debugVisible;
				break;
			case KeyEvent.KEYCODE_Y:
				key = 6;
				break;
			case KeyEvent.KEYCODE_Z:
				saveData.gameTime -= 10;
				if (saveData.gameTime < 0)
					saveData.gameTime = 1;
				break;
			case KeyEvent.KEYCODE_3:
				if (selectedIndex >= 0)
					krHolder.tiles[selectedIndex].id = 11;
				break;
			case KeyEvent.KEYCODE_4:
				krHolder.tiles[46].id = 10;
				krHolder.tiles[47].id = 11;
				krHolder.tiles[48].id = 8;
				break;
			case KeyEvent.KEYCODE_5:
				addScore(100);
				break;
			case KeyEvent.KEYCODE_6:
				int prev = GameState.gameData.getCurrentProfile().level;
				GameState.gameData.getCurrentProfile().level = 8;
				updateHelpState();
				GameState.gameData.getCurrentProfile().level = prev;
				break;
			case KeyEvent.KEYCODE_7:
				milestoneTier = 1;
				scoreGlow = 6;
				drawMilestone(null);
				break;
			case KeyEvent.KEYCODE_D:
				key = 10;
				break;
			case KeyEvent.KEYCODE_E:
				key = 3;
				break;
			case KeyEvent.KEYCODE_F:
				key = 11;
				break;
			case KeyEvent.KEYCODE_G:
				key = 12;
				break;
			case KeyEvent.KEYCODE_H:
				key = 13;
				break;
			case KeyEvent.KEYCODE_J:
				key = 14;
				break;
			case KeyEvent.KEYCODE_K:
				key = 15;
				break;
			case KeyEvent.KEYCODE_L:
				key = 16;
				break;
			case KeyEvent.KEYCODE_M:
				saveData.mosaicCollected = logic.getLevelMosaicTotal();
				saveData.localScore = 1000;
				endGame(true);
				break;
			case KeyEvent.KEYCODE_P:
				GameState.debugKeys = true;
				break;
			case KeyEvent.KEYCODE_Q:
				key = 1;
				break;
			case KeyEvent.KEYCODE_R:
				key = 4;
				break;
			case KeyEvent.KEYCODE_S:
				key = 9;
				break;
			case KeyEvent.KEYCODE_T:
				key = 5;
				break;
			case KeyEvent.KEYCODE_U:
				key = 7;
				break;
			}
			if (selectedIndex >= 0 && key > 0) {
				krHolder.tiles[selectedIndex].id = key;
			}
		}
		return false;
	}

	/**
	 * Clamps the level to 1..35 and sends blocked trial levels above 3 to startTrial; both cancel
	 * a resume. It builds the logic and the holder, links them both ways, and runs initLevel,
	 * initSprites and initTexts. It then either resumes or starts fresh, and last frees the
	 * sprites kept by release().
	 */
	@Override
	public void onStart() {
		if (GameState.gameData.getCurrentProfile().level <= 0) {
			GameState.gameData.getCurrentProfile().level = 1;
			resumeFromSave = false;
		}
		if (GameState.gameData.getCurrentProfile().level > 35) {
			GameState.gameData.getCurrentProfile().level = 35;
			resumeFromSave = false;
		}
		if (saveData.gameMode == 3) {
			saveData.gameMode = 0;
			saveData.helpMode = 0;
		}
		if (GameState.gameData.getCurrentProfile().level > 3
				&& TrialManager.getInstance().getByte(GameState.gameData.getCurrentProfile().level) == 0) {
			resumeFromSave = false;
			GameState.currentScreen.startTrial(GameState.gameData.getCurrentProfile().level);
		}

		logic = new GameLogic();
		logic.init();
		logic.setChallengeMode(GameState.gameData.getSaveData().gameMode == 1);

		krHolder = new KrHolder();
		krHolder.setTiles(saveData.gamefield);
		logic.setBoard(krHolder);
		krHolder.setLogic(logic);
		initLevel();

		initSprites();
		initTexts();

		// startLevel(false) runs first because it rebuilds the slot sprites and tables that the
		// loop below fills. The saved logic state is applied after it, and the counts are
		// reconciled.
		if (resumeFromSave) {
			startLevel(false);
			if (saveData.logicData != null)
				logic.setSave(saveData.logicData);

			syncMosaicCounts();

			for (int i = 0; i < logic.getLevelMosaicTotal(); i++) {
				mosaicPieceSprites[i].setEnabled(saveData.placedMosaics[i]);
				mosaicPieceSprites[i].setPosition(mosaicSlotCoords[i * 2], mosaicSlotCoords[i * 2 + 1]);
			}

			// A save made after the end goes straight to finishLevel while hidden; a save made
			// during help shows the tab again.
			switch (saveData.gameMode) {
			case 1:
				hidden = true;
				levelEnded = false;
				finishLevel();
				break;
			case 2:
				showHelp();
				break;
			case 0:
				break;
			}
			resumeFromSave = false;
		} else {
			// The logic's save object is stored in SaveData, so a later getUserData carries it.
			saveData.logicData = logic.getSave();
			krHolder.fillBoard();
			startLevel(true);
		}

		if (pendingSprites != null) {
			for (int i = 0; i < pendingSprites.length; i++) {
				pendingSprites[i].release();
				pendingSprites[i] = null;
			}
			pendingSprites = null;
		}
	}

	/**
	 * Runs when a piece lands in its slot. It plays the landing flash. A locked slot sends its
	 * lock to a random resting, unlocked plain tile without an overlay; the lock flies there in
	 * 0.4 s and locks that tile, and the slot is then freed. Collecting every piece wins.
	 */
	protected void releaseMosaicPiece(final int index) {
		sprites[6].setEnabled(true);
		sprites[6].setPosition(mosaicPieceSprites[index].getX() - 10, mosaicPieceSprites[index].getY());
		sprites[6].setFrame(0);
		((TimedSprite) sprites[6]).setAnimation(20, 1, 1);

		if (saveData.lockedMosaics[index]) {
			for (int i = (int) (Math.random() * 49);; i = (i + 1) % 49) {
				int st = i % 49;
				if (krHolder.tiles[st] != null && krHolder.tiles[st].vbias <= 0 && krHolder.tiles[st].id <= 7
						&& !krHolder.tiles[st].locked && krHolder.tiles[st].bonusOverlay == 0) {
					int tx = st % 7 * 44 + 6, ty = st / 7 * 44 + 23;
					lockSprites[index].tweenPositionWithEasing(tx, ty, 0.4f, 1);
					krHolder.tiles[st].locked = true;
					krHolder.tiles[st].lockInvisible = 0.3f;
					GameState.scheduler.addTask(this, new Runnable() {
						@Override
						public void run() {
							lockSprites[index].setEnabled(false);
							saveData.lockedMosaics[index] = false;
						}
					}, 0.4f);
					break;
				}
			}
		}
		playSound(8);
		if (saveData.mosaicCollected == logic.getLevelMosaicTotal()) {
			endGame(true);
		}
	}

	/**
	 * Keeps a non-null value as the new state and resumes only if isSaveValid agrees. A failed
	 * cast leaves the old state unchanged.
	 */
	@Override
	public void setUserData(Object dt) {
		if (dt != null) {
			try {
				saveData = (SaveData) dt;
				resumeFromSave = isSaveValid();
			} catch (Exception ex) {

				ex.printStackTrace();
			}
		}
	}

	/**
	 * Logic steps are capped at 0.03 s, but the game clock uses the scaled elapsedTime, so slow
	 * frames slow the animations but not the clock. In mode 3 only the rule screen advances.
	 * Otherwise it updates the board, then per-cell effects and deaths, mosaic collection, timers,
	 * the blast and hints. It ends with refills, combo and nudge damping.
	 */
	@Override
	public void onTick(float rawGt) {
		GameState.elapsedTime *= timeScale;
		float gt = rawGt < 0.03f ? rawGt : 0.03f;
		gt *= timeScale;
		inactivityTimer += gt;
		if (inactivityTimer > 5)
			inactivityTimer = 5;

		GameState.campaign.effects.update(gt);
		if (saveData.gameMode == 3) {// help screen
			helpScreen.update(gt);
			if (helpPageTimer > 0) {
				helpPageTimer -= GameState.elapsedTime;
			}
			return;
		}
		soundPending = false;

		// While frozen the holder is told not to advance. The return value tells whether the board
		// has settled, which decides if a survival help page may appear.
		boolean settled = krHolder.update(saveData.freezeTimer <= 0);
		int ev = krHolder.takePendingEvent();
		if (ev == 1) {
			applyKrOverrides();
		}
		if (ev == 2) {
			sprites[28].setEnabled(true);
			GameState.scheduler.addTask(this, new Runnable() {
				@Override
				public void run() {
					sprites[28].setEnabled(false);
				}
			}, 1.5f);
		}
		if (hasBonusTargets)
			moveBonusTargets(gt);
		if (hammerTarget != -1)
			updateHammer(gt);

		for (int i = 0; i < 49; i++) {
			KrHolder.Kr kr = krHolder.tiles[i];
			if (kr == null)
				continue;

			// Death flashes advance one frame per tick. Souls take about 0.83 s at 1.2 per second,
			// and cells with i % 3 of 1 or 2 fly up to 40% faster.
			if (deathAnimState[i * 6 + 2] != -1) {
				deathAnimState[i * 6 + 2] += 1;
				if (deathAnimState[i * 6 + 2] >= krDeathSprite.getFrameCount())
					deathAnimState[i * 6 + 2] = -1;
			}
			if (soulAnimState[i * 6 + 2] != -1) {
				soulAnimState[i * 6 + 5] += 1.2f * gt * (i % 3 * 0.2f + 1);
				soulAnimState[i * 6 + 2] += 1;
				if (soulAnimState[i * 6 + 5] >= 1) {
					soulAnimState[i * 6 + 2] = -1;
					soulAnimState[i * 6 + 5] = 0;
				}
			}
			if (kr.id >= 100)
				continue;
			FrameSprite krs = (FrameSprite) elements[spriteOffset + kr.id];
			int krSheetFrames = krs.getFrameCount();

			// Plain ids and id 11 loop their sheet; at animSpeed 0 they finish the current loop at
			// 20 frames per second and stop at 0.
			if (kr.id >= 1 && kr.id <= 7 || kr.id == 11) {
				if (kr.animSpeed > 0) {
					kr.frameIndex += kr.animSpeed * gt;
					if (kr.frameIndex >= krSheetFrames)
						kr.frameIndex -= krSheetFrames;
				} else if (kr.frameIndex != 0) {
					kr.frameIndex += 20 * gt;
					if (kr.frameIndex >= krSheetFrames)
						kr.frameIndex = 0;
				}
			} else {
				// bonus crystals play their animation back and forth
				if (kr.animSpeed > 0) {
					kr.frameIndex += kr.animSpeed * kr.direction * gt;
					if (kr.direction > 0) {
						if (kr.frameIndex >= krSheetFrames) {
							kr.frameIndex = krSheetFrames - 1;
							kr.direction = -kr.direction;
						}
					} else if (kr.frameIndex <= 0) {
						kr.frameIndex = 0;
						kr.direction = -kr.direction;
					}
				} else if (kr.frameIndex != 0) {
					kr.frameIndex += 15 * kr.direction * gt;
					if (kr.direction > 0) {
						if (kr.frameIndex >= krSheetFrames) {
							kr.frameIndex = krSheetFrames - 1;
							kr.direction = -kr.direction;
						}
					} else if (kr.frameIndex <= 0) {
						kr.frameIndex = 0;
						kr.direction = -kr.direction;
					}
				}
			}
			// When dyingTime runs out, afterDeathBkr 0 removes the tile. Otherwise its overlay
			// fires, ids 12 and 13 become the new overlay, any other value becomes the new id, and
			// the tile goes back to mode 0.
			if (kr.mode == 3) {
				if (kr.dyingTime <= 0) {
					if (kr.afterDeathBkr == 0) {
						removeKr(i);
					} else {
						if (kr.bonusOverlay != 0 || kr.id == 11) {
							activateKr(kr.bonusOverlay == 13 ? kr.id : i, kr.bonusOverlay);
						}
						if (kr.afterDeathBkr == 12 || kr.afterDeathBkr == 13) {
							kr.bonusOverlay = kr.afterDeathBkr;
						} else {
							kr.id = kr.afterDeathBkr;
							kr.bonusOverlay = 0;
						}
						kr.mode = 0;
						kr.dyingTime = 0;
						kr.frameIndex = 0;
					}
				} else
					kr.dyingTime -= gt;
			}
			if (kr.lockInvisible > 0)
				kr.lockInvisible -= gt;
		}
		collectBottomMosaics();
		if (scoreDirty)
			scoreText.setNumber((int) saveData.localScore);
		scoreDirty = false;
		updateFreeze();
		globalTime += gt;

		for (int i = 0; i < 7; i++) {
			if (effectTimers[i] > 0) {
				effectTimers[i] -= gt;
			}
		}
		if (saveData.bbangActive) {
			bbangSprite.update(gt);
			if (bbangTimer > 0) {
				bbangTimer -= gt;
				float s = (float) Math.sin(bbangTimer * 15) * 0.3f + 0.7f;
				bbangSprite.setColor(s, 1, 1, 1);
				if (bbangTimer <= 0)
					useBbang(1);
			}
		}
		for (int i = 0; i < mosaicPieceSprites.length; i++) {
			mosaicPieceSprites[i].update(gt);
			if (lockSprites[i].isEnabled())
				lockSprites[i].update(gt);
		}
		if (sprites[6].isEnabled()) {
			sprites[6].setEnabled(sprites[6].getFrameIndex() != sprites[6].getFrameCount() - 1);
			sprites[6].update(gt);
		}
		updateIdleHint(gt);

		// soundPending is cleared at the start of each tick, so one pop plays per tick however
		// many tiles went.
		if (soundPending)
			playSound(1);
		if (helpDelay > 0) {
			helpDelay -= gt;
			if (helpDelay <= 0)
				updateHelpState();
		}
		if (exitDelay > 0)
			exitDelay -= gt;
		if (scoreGlow > 0)
			scoreGlow -= gt * 1.5f;
		// The clock runs only in play mode, not frozen and not locked. The timer loop starts below
		// 20 s and stops above 30 s, so small gains do not toggle it. Reaching 0 loses.
		if (saveData.gameMode == 0) {
			if (saveData.freezeTimer <= 0 && !inputLocked)
				saveData.gameTime -= GameState.elapsedTime;
			if (saveData.gameTime < 20 && !timerLoopActive && saveData.freezeTimer <= 0) {
				timerLoopActive = playSound(12);
			}
			if (saveData.gameTime > 30 && timerLoopActive) {
				timerLoopActive = false;
				GameState.soundPlayer.stopAll();
			}
			if (saveData.gameTime <= 0) {
				endGame(false);
			}
		}
		if (GameState.gameData.getSaveData().gameMode == 1) {
			// Survival help pages only appear on ticks when the board has settled and nothing was
			// removed.
			updateSurvival(settled && !soundPending);
		} else {
			// In the campaign a full charge raises the blast type up to the level's tier and
			// restarts the charge at 0.
			if (saveData.srvBbangPoints >= 300) {
				if (saveData.srvBbangType < logic.getBonusTier()) {
					saveData.srvBbangType++;
					saveData.srvBbangPoints = 0;
					saveData.bbangActive = true;
					refreshBbangSprite();
				} else {
					saveData.srvBbangPoints = 0;
				}
			}
		}
		// Refills come after every removal of this tick has shifted its column.
		if (pendingRemoveCount > 0) {

			for (int i2 = 0; i2 < pendingRemoveCount; i2++) {
				krHolder.spawnTile(pendingRemovedCols[i2], pendingRemovedKrs[i2]);
			}
			pendingRemoveCount = 0;
		}
		updateCombo(gt);
		krHolder.dampNudgeOffsets(gt);

		overlayTimer -= gt;
	}

	/**
	 * Nothing to do when loading finishes; onStart does all the setup.
	 */
	@Override
	public void onLoaded() {
	}
}
