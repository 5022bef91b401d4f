/*
 * Runs the rules of a 7x7 match-three board held in a KrHolder, where cell = row * 7 + column,
 * colours are ids 1..7 and 11 acts as a joker. Run detection goes through cellOrder, whose two
 * halves let findGroups scan rows and columns with the same loop. hasMatchAt and trySwap use it to
 * test a move, and markGroups uses it to mark runs for removal and place bonuses. pickPiece picks
 * each new tile from per-level tables, tuned by a spawn bias and by the hint count from
 * computeHints. Callers set board, save, challenge mode and level, call init before any scan, then
 * call startLevel.
 */
package game.jewelxmas;

import java.io.Serializable;

public class GameLogic {
	/**
	 * Colour ids in spawn order; pickPiece draws from the first pieceTypeCount entries, so with 4
	 * colours only 1, 3, 4 and 5 appear.
	 */
	private static int[] pieceOrder = { 1, 3, 4, 5, 6, 2, 7 };

	/**
	 * Inverse of pieceOrder: pieceOrder[pieceRemap[c - 1]] == c for each colour c from 1 to 7,
	 * e.g. c = 2 gives index 5 and pieceOrder[5] = 2.
	 */
	private static int[] pieceRemap = { 0, 5, 1, 2, 3, 4, 6 };

	/**
	 * Bonus ids; pickNextBonus draws from the first levelBonusRange entries, or the first
	 * bonusPieceCount entries in challenge mode.
	 */
	public static final int[] bonusTable = { 10, 15, 8, 9, 11, 12, 16, 13, 14 };

	/**
	 * Inverse of bonusTable, indexed by bonus id minus 8: bonusTable[bonusOrder[b - 8]] == b, e.g.
	 * b = 8 gives position 2.
	 */
	public static final int[] bonusOrder = { 2, 3, 0, 4, 5, 7, 8, 1, 6 };

	/**
	 * Mosaic pieces per level, indexed by level - 1 like every per-level table here, so levels run
	 * from 1 to 35.
	 */
	private static int[] levelMosaicTotal = { 4, 7, 9, 7, 9, 10,
											11, 7, 9, 10, 13, 9,
											9, 10, 9, 11, 7, 9,
											10, 13, 14, 11, 13, 4,
											7, 13, 9, 14, 7, 9,
											10, 13, 11, 13, 14
											};

	/**
	 * Most mosaic pieces allowed on the board at once; trySpawnMosaic refuses once mosaicOnGf
	 * reaches it.
	 */
	private static int[] levelMosaicRate = { 1, 2, 2, 2, 2, 2,
											2, 1, 2, 2, 2, 2,
											2, 2, 2, 2, 1, 2,
											2, 2, 2, 2, 2, 1, 
											1, 2, 2, 2, 2, 2,
											2, 2, 2, 2, 2							
											};

	/**
	 * Returned by getSpawnBias; in pickPiece positive values steer away from ready-made runs and
	 * negative values steer toward matching colours.
	 */
	private static int[] levelSpawnBias = { 4, 4, 3, 2, -1, 1,
											2, 1, 0, -1, -1,
											0, -1, 0, -2, -1, 0, -1,
											-2, -1, -2, -2, -2, -2, -2, -1,
											-2, -2, -2, -1, -2, -1, -2, -1,
											-2 };

	/**
	 * How many bonusTable entries a level may draw; 0 disables bonuses on level 1.
	 */
	private static int[] levelBonusRange = { 0, 1, 1, 2, 2, 3,
											3, 4, 4, 4, 5, 5,
											6, 6, 6, 6, 7, 7, 
											7, 7, 7, 7, 7, 8, 
											8, 8, 8, 8, 9, 9, 
											9, 9, 9, 9, 9};

	private static int[] levelPieceTypeCount = { 4, 4, 4, 4, 5, 5,
											5, 5, 5, 5, 5,
											5, 6, 6, 6, 6, 5, 5,
											6, 6, 6, 5, 6, 5, 6, 6, 
											7, 7, 6, 6, 7, 6, 7, 6, 
											7 };

	private static int[] levelLockCount = { 0, 0, 1, 0, 1, 2,
											3, 2, 2, 3, 4,
											4, 2, 4, 3, 5, 1, 3,
											4, 6, 8, 5, 7, 4, 7, 8,
											5, 9, 5, 6, 7, 8, 9, 10,
											14 };

	/**
	 * Static and all zero until init runs; any range of 7 indices starting at a multiple of 7 then
	 * covers exactly one board line.
	 */
	private static int[] cellOrder = new int[49 * 2];

	/**
	 * Indexed by pieceTypeCount - 4, so challenge mode needs 4 to 7 colours.
	 */
	private static final int[] challengeSpawnBias = { 2, 1, -1, -2 };

	private KrHolder board;

	/**
	 * Each entry is two (row offset, column offset) pairs; resolveColor looks for a colour both
	 * cells share, e.g. {1, 1, 2, 0} checks the cell one row down and one column right, and the
	 * cell two rows down.
	 */
	private static final int[][] matchPatterns = {
			{ 1, 1, 2, 0 },
			{ 1, -1, 2, 0 },
			{ -1, 1, 1, 1 },
			{ -1, -1, 1, -1 },
			{ -2, 0, -1, 1 },
			{ -2, 0, -1, -1 },
			{ -2, 1, -1, 1 }, 
			{ 2, 1, 1, 1 },
			{ -2, -1, -1, -1 },
			{ 2, -1, 1, -1 },
			{ 1, -1, 1, 1 },
			{ -1, -1, -1, 1 },
			{ 1, -1, 0, 1 },
			{ -1, -1, 0, 1 },
			{ 0, -1, -1, 1 },
			{ 0, -1, 1, 1 },
			{ 2, 0, 3, 0 },
			{ 1, 0, 3, 0 },
			{ 0, 2, 0, 3,}, 
			{ 0, -3, 0, -2 },
			{ 0, 1, 0, 3 },
			{ 0, -3, 0, -1 },
			{ 0, -2, 0, 1 },
			{ 0, -1, 0, 2 } };

	/**
	 * Offset pairs in the same format; a freely chosen colour is dropped if both cells of one
	 * entry already hold it.
	 */
	private static final int[][] altPatterns = { { 0, -1, 0, 1 },
											{ 0, 1, 0, 2 },
											{ 0, -1, 0, -2 },
											{ 1, 0, 2, 0 }
											};

	private int pieceTypeCount = 4;

	/**
	 * Set by startLevel: 3 in challenge mode, otherwise computeBonusTier.
	 */
	private int bonusTier = 0;

	/**
	 * Zero below level 10 outside challenge mode; when positive it also cuts the computed time
	 * limit by 18 percent.
	 */
	private int hammerCost = 0;

	/**
	 * Cell (row * 7 + column) preferred for a bonus when it lies inside a qualifying group.
	 */
	private int bonusCell = 0;

	/**
	 * Seconds; startLevel sets 600 in challenge mode.
	 */
	private float timeLimit = 0.0F;

	private int bonusPieceCount = 0;

	private boolean challengeMode = false;

	private int level = 0;

	SaveData save = new SaveData();

	/**
	 * Filled by markGroups through findGroups; its 32 slots hold the runs of one call.
	 */
	KrGrp[] groups = new KrGrp[32];

	/**
	 * After markGroups: 0 for empty cells, negated ids for cleared colours, and a bonus encoded by
	 * subtracting nextBonus * 100, e.g. colour 1 with bonus 10 becomes -1001.
	 */
	public int[] pieceIds = new int[49];

	/**
	 * Bit 1 links a cleared cell to the next cell of its row run, bit 2 to the next cell of its
	 * column run; the last cell of a run gets neither.
	 */
	public int[] groupFlags = new int[49];

	/**
	 * Filled by computeHints: bit 1 marks a swap within a row that makes a run, bit 2 a swap
	 * within a column.
	 */
	private int[] hintFlags = new int[49];

	/**
	 * -1 means computeHints has not run; pickPiece treats a count of 0 or 1 as a shortage only
	 * after it has.
	 */
	public int hintCount = -1;

	GameLogic() {
	}

	/**
	 * Finds a run of three through cell pos by scanning at most two cells on each side, first in
	 * its row, then in its column. For example, pos 10 (row 1, column 3) scans cells 8..12.
	 */
	private boolean hasMatchAt(int pos) {
		int x = pos / 7;
		int y = pos % 7;

		int pi = Math.max(y - 2, 0) + x * 7;
		int pj = Math.min(y + 2, 6) + x * 7;
		if (findGroups(pi, pj, null, 0) == 0) {
			// column check runs over the column-major half of cellOrder
			pi = Math.max(x - 2, 0) + (y + 7) * 7;
			pj = Math.min(x + 2, 6) + (y + 7) * 7;
			if (findGroups(pi, pj, null, 0) > 0)
				return true;

		} else {
			return true;
		}

		return false;
	}

	/**
	 * Scans cellOrder[fromIdx..toIdx] for runs of three or more same-coloured tiles, with jokers
	 * joining a neighbour's colour. With result null it returns 1 at the first run and 0
	 * otherwise. With an array it writes runs from slot index on and returns the next free slot,
	 * so calls can be chained. Every caller keeps the range inside one line.
	 */
	private int findGroups(int fromIdx, int toIdx, KrGrp[] result, int index) {
		int prevId = 0;			
		int cnt = 0;
		int lastId = 0;

		for (int fi = fromIdx; fi <= toIdx; fi++) {
			KrHolder.Kr tile = board.tiles[cellOrder[fi]];
			// Empty cells, tiles with vbias beyond ±5 and tiles with a nonzero mode break the run.
			if ((tile == null) || (tile.vbias > 5.0F) || (tile.vbias < -5F) || (tile.mode != 0)) {

				cnt = 0;
				continue;
			}

			boolean f2 = false;
			// prevId of -1 means a joker (id 11) is pending; the next real tile decides the run colour
			if ((prevId == -1) && (tile.id != 11)) {
			
				// A joker after fewer than three tiles of another colour counts only toward the
				// new colour: 3, 11, 4 leaves cnt at 2 for the joker and the 4.
				if ((cnt < 3) && (lastId <= 7) && (lastId != tile.id)) {
				
					cnt = 1;
				}

				// With three or more already counted, the run keeps the earlier colour and is
				// closed below, e.g. 3, 3, 11, 4 yields a colour-3 run of three.
				if ((lastId == tile.id) || (cnt < 3)) {
				
					prevId = tile.id;
				} else {
				
					prevId = lastId;
					f2 = true;
				}

				int curtid = tile.id;
				if ((curtid >= 100) || ((curtid >= 8) && (curtid <= 16))) {
				
					if (lastId <= 7) {
						prevId = lastId;							
						} 
					else {
					
						prevId = 1;
						}
					f2 = true;
					lastId = 0;
				}
			}

			int curtid = tile.id;
			// A run ends on a colour change, a forced close or the last index. At the last index a
			// matching tile is counted first, and fi++ keeps startIndex = fi - cnt on the run's
			// first cell.
			if ((curtid != prevId && curtid != 11) || f2 || fi == toIdx) {
			
				if ((fi == toIdx) && ((curtid == prevId) || (curtid == 11))) {
				
					fi++;
					cnt++;
				}

				if (cnt >= 3) {
					if (result == null)
						return 1;
					// Runs whose colour comes out outside 1..7 are stored as colour 1.
					if (prevId>7 || prevId<1 )
						prevId = 1;
					result[index].id = prevId;
					result[index].startIndex = (fi - cnt);
					result[index].cnt = cnt;

					index++;
				}

				prevId = tile.id;
				cnt = 0;
			}

			if (curtid == 11) {
			
				prevId = -1;
			} else {
				// Ids 8..16 other than the joker restart the count; ids of 100 or more skip the
				// increment below and clear lastId.
				if (((curtid >= 8) && (curtid <= 16)) || (curtid > 100)) {
				
					cnt = 0;
				}
			
				lastId = curtid;
			}

			if (curtid >= 100) {
			
				lastId = 0;
				continue;
			}

			cnt++;
		}

		if (result != null) {
		
			return index;
		}

		return 0;
	}

	/**
	 * Needs save.mosaicPiecesLeft set to the level total first. level / 35 is integer division, so
	 * levelFactor is 1 up to level 34. Level 1: mosaicMinutes = 1.2 * 0.11 * 4 = 0.528, v5 = 7,
	 * timeLimit = (2.2 + 0.528 * 2.4) * 60 ≈ 208.
	 */
	private void computeTimeLimit() {
		float mosaicRate = levelMosaicRate[level - 1];
		// Minutes per mosaic piece rise with the colour count: 4 colours give 1.2, 7 give 1.2 +
		// 2.5 = 3.7.
		float mosaicMinutes = (float) Math.pow((levelPieceTypeCount[level - 1] - 4) / 3.0, 1.1) * 2.5F + 1.2F;
		float levelFactor = 1.0F - (float) Math.pow(level / 35, 1.4) * 0.37F;
		mosaicMinutes = (mosaicMinutes * levelFactor * 0.11F * save.mosaicPiecesLeft
				/ (float) Math.pow(mosaicRate, 0.9));
		if (hammerCost > 0)
			mosaicMinutes *= 0.82F;

		// v5 is the bonus range plus 7; from range 5 on, mosaic minutes are scaled by 0.75 (range
		// 5) rising to 0.75 * 1.2 = 0.9 (range 9).
		int v5 = levelBonusRange[level - 1] - 1 + 8;
		float scaledMosaicMinutes = mosaicMinutes;
		if (v5 >= 12) {
			scaledMosaicMinutes = mosaicMinutes * (0.75F * (0.2F * ((v5 - 12) / 4.0F) + 1.0F));
		}

		timeLimit = levelFactor * 2.2F + scaledMosaicMinutes * 2.4F;
		timeLimit *= 60.0F;
	}

	/**
	 * Returns a mosaic id, 100 plus the pieces still left (e.g. 104 with four left), or 0. It
	 * refuses when no pieces remain or the board already holds rate pieces. Otherwise it counts
	 * krUntilNextPiece down one per call, and it also needs row 1 of column idx filled. A spawn
	 * restarts the countdown at 0..9 plus 30 / (level + 4), e.g. 6..15 on level 1.
	 */
	private int trySpawnMosaic(int idx) {
		int rate = levelMosaicRate[level - 1];
		if (challengeMode)
			rate = 2;

		if (this.save.mosaicPiecesLeft == 0 || rate <= this.save.mosaicOnGf)
			return 0;

		if (this.save.krUntilNextPiece > 0) {
			this.save.krUntilNextPiece--;
			return 0;
		}

		if (this.board.tiles[idx + 7] == null)
			return 0;

		int piece = this.save.mosaicPiecesLeft + 100;
		this.save.mosaicPiecesLeft -= 1;
		this.save.mosaicOnGf += 1;
		this.save.krUntilNextPiece = (int) (Math.random() * 10.0) + 30 / (level + 4);
		return piece;
	}

	/**
	 * Only this lowers mosaicOnGf, so each mosaic piece leaving the board needs one call to make
	 * room for new spawns.
	 */
	public void releaseMosaic() {
		this.save.mosaicOnGf -= 1;
	}

	public void setBonusTier(int val) {
		bonusTier = val;
	}

	public void enableBonusChange() {
		save.bonusChangeable = true;
	}

	public void setSave(SaveData save) {
		this.save = save;
	}

	public void setBoard(KrHolder krHolder) {
		board = krHolder;
	}

	/**
	 * Valid levels are 1..35, the table length. setChallengeMode must come first for hammerCost to
	 * see it; level 12 gives 76.
	 */
	public void setLevel(int val) {
		level = val;
		if (level < 1)
			level = 1;

		pieceTypeCount = levelPieceTypeCount[level - 1];
		if ((level < 10) && !challengeMode)
			hammerCost = 0;
		else {
			hammerCost = 80 - level / 3;
		}
	}

	public void setPieceTypeCount(int val) {
		pieceTypeCount = val;
	}

	/**
	 * pickNextBonus reads levelBonusRange[level - 1] even in challenge mode, so the level must be
	 * set before this call.
	 */
	public void setBonusPieceCount(int val) {
		bonusPieceCount = val;

		pickNextBonus();
	}

	public void setChallengeMode(boolean val) {
		challengeMode = val;
	}

	public void setBonusCell(int val) {
		bonusCell = val;
	}

	/**
	 * mosaicPiecesLeft is set before computeTimeLimit, which reads it. The countdown starts at
	 * 42..48, or 8 in challenge mode, and outside challenge mode computeBonusTier overrides
	 * setBonusTier.
	 */
	public void startLevel() {

		save.mosaicPiecesLeft = getLevelMosaicTotal();
		save.krUntilNextPiece = (int) (Math.random() * 7.0) + 42;
		pickNextBonus();
		save.mosaicOnGf = 0;
		if (challengeMode) {

			timeLimit = 600.0F;
			save.krUntilNextPiece = 8;
			bonusTier = 3;
		} else {

			computeTimeLimit();
			bonusTier = computeBonusTier();
		}
	}

	/**
	 * markGroups writes into every groups slot, so init must run first; hintCount goes back to not
	 * computed.
	 */
	public void init() {

		// first half walks the board row by row, second half column by column
		for (int i = 0; i < 49; i++) {
			cellOrder[i] = i;
			cellOrder[(i + 49)] = ((i % 7) * 7 + i / 7);
		}

		for (int i = 0; i < groups.length; i++) {
			groups[i] = new KrGrp();
		}
		this.hintCount = -1;
		
	}
	
	/**
	 * Copies tile ids into pieceIds and collects runs from all 14 lines into groups. It then marks
	 * their cells and places at most one bonus per run of four or more. Returns the number of
	 * cells marked; a cell in both a row run and a column run counts twice.
	 */
	public int markGroups()
	{
		for (int i = 0; i < 49; i++) {
			KrHolder.Kr tile = this.board.tiles[i];
			if (tile != null) {
				this.pieceIds[i] = tile.id;
			} else {

				this.pieceIds[i] = 0;
			}
			this.groupFlags[i] = 0;
		}

		int groupCnt = 0;
		// i 0..6 scans rows and 7..13 columns; groupCnt chains the slots through the calls.
		for (int i = 0; i < 14; i++) {
			int fromIdx = i * 7;
			int toIdx = fromIdx + 7 - 1;
			groupCnt = findGroups(fromIdx, toIdx, this.groups, groupCnt);
		}

		int marked = 0;	
		for (int i = 0; i < groupCnt; i++) {
			KrGrp group = this.groups[i];

			int gLen = group.cnt;
			for (int j = 0; j < gLen; j++) {
				int idx = cellOrder[(group.startIndex + j)];
				if ((j < gLen - 1) && (group.startIndex < 49)) {
					this.groupFlags[idx] |= 0x1;
				}

				else if ((j < gLen - 1) && (group.startIndex >= 49)) {
					this.groupFlags[idx] |= 0x2;
				}

				// Jokers take the group's colour before negation, so a joker in a colour-3 run
				// ends as -3.
				if (this.pieceIds[idx] == 11)
				{
					this.pieceIds[idx] = group.id;
				}
				if ((this.pieceIds[idx] >= 1) && (this.pieceIds[idx] <= 7) ) {
					this.pieceIds[idx] = (-this.pieceIds[idx]);
				}

				marked++;
			}

			if ((gLen < 4) || (save.nextBonus == 0)) continue;

			int lastBCand = this.bonusCell;
			// bonusCell is a board cell; a column group's range lies in the column-major half of
			// cellOrder, so the cell is moved there.
			if (group.startIndex >= 49) {
				int col = lastBCand % 7;
				int row = lastBCand / 7;
				lastBCand = 49 + col * 7 + row;
			}
			
			int fromIdx = group.startIndex;
			int tt = group.cnt;
			
			// Outside the group, the bonus goes to the run's second or third cell, e.g. a row run
			// starting at index 14 gets cell 15 or 16.
			if ( (lastBCand < fromIdx) || (lastBCand >= fromIdx + tt)) {
				lastBCand = fromIdx;
				lastBCand += 1; 
				lastBCand = lastBCand + (int) (Math.random() * 2.0) % 2;
			} 

			// Values of -100 or less already carry a bonus, so a cell never gets two.
			if (pieceIds[cellOrder[lastBCand]] > -100)
				pieceIds[cellOrder[lastBCand]] -= save.nextBonus * 100;

			pickNextBonus();			
		}
		return marked;
	}

	/**
	 * Moves the pending bonus to the next bonusTable entry within the drawable range, wrapping to
	 * the start; e.g. with range 3, bonus 8 (position 2) becomes 10 (position 0).
	 */
	public void rollNextBonus() {
		if ((save.bonusChangeable) && (this.save.nextBonus != 0)) {

			if (challengeMode)
			this.save.nextBonus = bonusTable[((bonusOrder[(this.save.nextBonus - 8)] + 1) % this.bonusPieceCount % 8)];
			else 
			this.save.nextBonus = bonusTable[((bonusOrder[(this.save.nextBonus - 8)] + 1) % this.levelBonusRange[(this.level - 1)] % 8)];
			
		}
	}

	/**
	 * Levels 1..7 give 0, 8..12 give 1, 13..23 give 2 and 24 on give 3.
	 */
	public int computeBonusTier() {
		if (this.level >= 24)
			return 3;
		if (this.level >= 13)
			return 2;
		if (this.level >= 8) {
			return 1;
		}

		return 0;
	}

	/**
	 * Draws from the first bpcnt bonusTable entries and steps on when the draw equals the current
	 * bonus, so a repeat happens only when bpcnt is 1. Outside challenge mode it also sets
	 * changeability: never below level 17, otherwise with chance (level + 15) / 60, about 0.53 on
	 * level 17.
	 */
	public void pickNextBonus() {

		int bpcnt = levelBonusRange[(this.level - 1)];
		if (this.challengeMode) {

			bpcnt = this.bonusPieceCount;
		}

		if (bpcnt == 0) {

			this.save.nextBonus = 0;
			this.save.bonusChangeable = false;
			return;
		}

		double v2 = Math.random();
		double v3 = bpcnt;
		int idx = ((int) (v2 * v3) % bpcnt);
		if (bonusTable[idx] == save.nextBonus)
			idx = (idx + 1) % bpcnt;

		this.save.nextBonus = bonusTable[idx];

		if (challengeMode) return;

		if (level < 17) {

			save.bonusChangeable = false;
		} else {

			if (Math.random() < (level + 15.0F) / 60.0F)
				save.bonusChangeable = true;
			else
				save.bonusChangeable = false;
		}
	}

	/**
	 * Looks for a colour that completes one of patterns at cell cIdx. The first pass needs both
	 * cells of a pattern to hold startId. If none does, the second pass starts from 0 and adopts
	 * the first cell's colour (ids below 7 only), needs the second cell to match, and checks the
	 * alternative patterns. Returns the colour found, otherwise 0.
	 */
	public int resolveColor(int[][] patterns, int cIdx, int startId, int bias) {
		int x = cIdx / 7;
		int y = cIdx % 7;

		int id = startId;
		boolean flag = true;
		for (int i = 0; i < 2 && flag; i++) {
		
			for (int pi = 0; pi < patterns.length && flag; pi++) {
				int[] pattern = patterns[pi];
				id = startId;
				flag = false;
				for (int pj = 0; pj < pattern.length / 2 && !flag; pj++) {
					int nx = x + pattern[(pj * 2)];
					int ny = y + pattern[(pj * 2 + 1)];

					if ((nx < 0) || (nx >= 7) || (ny < 0) || (ny >= 7)) {
					
						flag = true;
						continue;
					}

					int ni = nx * 7 + ny;
					KrHolder.Kr ntile = this.board.tiles[ni];
					if ((ntile==null) ) {
						
						flag = true;
						continue;
					}

					if (id == 0) {
					
						if (ntile.id < 7) {
							id = ntile.id;
						}
						else{
							flag = true;
						} 
					}
					else if (id != ntile.id) {
						
						flag = true;
					}
					else flag = false;
				}

				if ((!flag) || (patterns == altPatterns) || (startId != 0))
					continue;

				// reject the colour if it would already complete one of the alternative patterns
				for (int pj = 0; (pj < altPatterns.length) && (!flag); pj++) {
					int[] parr = altPatterns[pj];
					flag = true;
					for (int pk = 0; (pk < parr.length / 2) && (flag); pk++) {
						int ni_x = x + parr[(pk * 2)];
						int ni_y = y + parr[(pk * 2 + 1)];

						if ((ni_x < 0) || (ni_x >= 7) || (ni_y < 0) || (ni_y >= 7)) {
						
							flag = false;
							continue;
						}

						int ni_i = ni_x * 7 + ni_y;
						KrHolder.Kr ni_tile = this.board.tiles[ni_i];
						if ((ni_tile == null) || (ni_tile.id != id)) {

							flag = false;
							continue;
						}
					}
				}

			}

			if (!flag)
				continue;
			startId = 0;
		}

		if (flag)
			return startId;
		return id;
	}

	/**
	 * Counts and flags swaps that would make a run of three, for each position of both cellOrder
	 * halves. Every cell must hold a tile, since ids are read without null checks. Specials other
	 * than jokers and locked cells are never the cell at i.
	 */
	public int computeHints() {
		hintCount = 0;
		KrHolder.Kr[] tiles = board.tiles;
		for (int i = 0; i < hintFlags.length; i++) {
			hintFlags[i] = 0;
		}

		// y is the position within the line and x the line number; i ± 7 is the neighbouring line
		// at the same position, and the x checks keep it inside the same half.
		for ( int i = 0; i < cellOrder.length; i++)	{
			int y = i % 7;
			int x = i % 49 / 7;

			if (
					(tiles[cellOrder[i]].id >= 8 && tiles[cellOrder[i]].id <= 16 && tiles[cellOrder[i]].id != 11)  ||
					tiles[cellOrder[i]].locked
				)				continue;


			// acc_tmp marks a swap within the line, xl a swap across lines; the bits trade places
			// between halves, so bit 1 always means a swap within a row.
			int acc_tmp = 0;
			int xl = 0;
			if (i >= 49) {
				acc_tmp = 2;
				xl = 1;
			} else {
				acc_tmp = 1;
				xl = 2;
			}
			int hintAccuT = 0;

			// Pattern A A i A: swapping cell i with the next cell completes the run, so cell i is
			// flagged.
			if (y >= 2
			&& isCompatible(tiles[cellOrder[(i - 2)]].id, tiles[cellOrder[(i - 1)]].id)
			) 
			{
							
				hintAccuT = tiles[cellOrder[(i - 1)]].id;
				if (hintAccuT == 11) {
									
					hintAccuT = tiles[cellOrder[(i - 2)]].id;
				}

				if ((y < 6)
				&& isCompatible(tiles[cellOrder[(i + 1)]].id, hintAccuT)
				&& !tiles[cellOrder[(i + 1)]].locked) 
				{				
					hintFlags[cellOrder[i]] |= acc_tmp;
					hintCount += 1;								
				}
			}
								
			// Pattern A i A A: the cell before i is flagged, since swapping it with i completes
			// the run.
			if ( y < 5
				&& isCompatible(tiles[cellOrder[(i + 1)]].id, tiles[cellOrder[(i + 2)]].id))
			{			
				hintAccuT = tiles[cellOrder[(i + 1)]].id;
				if (hintAccuT == 11) {
										
					hintAccuT = tiles[cellOrder[(i + 2)]].id;
				}
								
				if ((y > 0)
				&& isCompatible(tiles[cellOrder[(i - 1)]].id, hintAccuT)
				&& !tiles[cellOrder[(i - 1)]].locked) 
				{
					hintFlags[cellOrder[(i - 1)]] |= acc_tmp;
					hintCount += 1;
				}
			}
								
			// With neither pair, the gap pattern A i A sets the colour that a tile moved into i
			// would need.
			if (hintAccuT == 0) {
				if ((y < 1)
					|| (y >= 6)
					|| !isCompatible(tiles[cellOrder[(i - 1)]].id, tiles[cellOrder[(i + 1)]].id))
				{
					continue;
				}

				hintAccuT = tiles[cellOrder[(i + 1)]].id;
				if (hintAccuT == 11) {
									
					hintAccuT = tiles[cellOrder[(i - 1)]].id;
				}
			}
								
			// A matching tile at the same position in a neighbouring line can be swapped into i:
			// the line before flags that cell, the line after flags cell i.
			if ( (x > 0)
				&& isCompatible(tiles[cellOrder[(i - 7)]].id, hintAccuT)
				&& !tiles[cellOrder[(i - 7)]].locked) 
			{
				hintFlags[cellOrder[(i - 7)]] |= xl;
				hintCount += 1;								
			}
								
			if ((x < 6)
			&& isCompatible(tiles[cellOrder[(i + 7)]].id, hintAccuT)
			&& !tiles[cellOrder[(i + 7)]].locked) 
			{
				hintFlags[cellOrder[(i)]] |= xl;
				hintCount += 1;								
			}
							
		}		

		return hintCount;
	}

	/**
	 * Picks the id of a new tile for column cIdx. A mosaic piece comes first when the column's
	 * bottom row is filled and trySpawnMosaic allows it. Otherwise a random colour is stepped
	 * through pieceOrder to avoid the runs the bias asks to avoid, or it is replaced by a matching
	 * colour from resolveColor.
	 */
	public int pickPiece(int cIdx, int bias) {
		int id = 0;
		if (this.board.tiles[42 + cIdx] != null) {
			id = trySpawnMosaic(cIdx);
		}
		if (id > 0) return id;

		double v3 = Math.random();
		int idx = this.pieceTypeCount;
		double v6 = idx;
		int i = (int)(v6 * v3) % idx;

		id = pieceOrder[i];
		
		
		if (bias != 0) {
			
			int j = 0;
			
			KrHolder.Kr tile = null;
			// j counts the filled cells under dst, and tile ends as the one directly below it.
			int dst = 7 - j - 1;

			// find the lowest free cell of the column
			while (this.board.tiles[(dst * 7 + cIdx)] != null) {				
				tile = this.board.tiles[(dst * 7 + cIdx)];
				j++;
				dst = 7 - j - 1;
			}

			// With chance 0.8 it avoids the colours of its neighbours; the cell below counts with
			// chance (bias - 2) * 0.3, i.e. 0.6 at bias 4. Otherwise the pick falls back to bias
			// 2.
			if (bias >= 3) {
				if (Math.random() < 0.8D) {
					if ((cIdx >= 1) && (cIdx < 6)) {

						boolean avoidBelow = Math.random() < (bias - 2) * 0.3 && (dst < 6);

						// avoid the colour of the left, right and (sometimes) lower neighbour
						while (
								(	(this.board.tiles[(dst * 7 + cIdx - 1)] != null) 
									&& (this.board.tiles[(dst * 7 + cIdx - 1)].id == id) ) 
									||		
								( (this.board.tiles[(dst * 7 + cIdx + 1)] != null)						
								&&  (this.board.tiles[(dst * 7 + cIdx + 1)].id == id)) 
								|| 
								(	avoidBelow && (this.board.tiles[(dst * 7 + cIdx + 7)] != null) 
									&&  (this.board.tiles[(dst * 7 + cIdx + 7)].id == id))
							) 				
						{

							i = (i + 1) % this.pieceTypeCount;
							id = pieceOrder[i];
						} 
					}
				} else {
					bias = 2;
				}
			}

			// Bias 2 steps off a colour that would make three with the two cells to the left, and
			// keeps that colour in leftPairId for the stack check below.
			int leftPairId = 0;
			if (
				(bias == 2)		&& 
				(cIdx >= 2)		&&
				(this.board.tiles[(dst * 7 + cIdx - 1)] != null)						
				&&  (this.board.tiles[(dst * 7 + cIdx - 1)].id == id) &&
				(this.board.tiles[(dst * 7 + cIdx - 2)] != null)						
				&&  (this.board.tiles[(dst * 7 + cIdx - 2)].id == id)
			
			) {

				leftPairId = this.board.tiles[(dst * 7 + cIdx - 1)].id;
				i = (i + 1) % this.pieceTypeCount;
				id = pieceOrder[i];

			}

			// With bias 1 or more and two or more tiles below, it steps on while the colour would
			// stack a third on two equal tiles, or while it equals leftPairId.
			if (
				(bias >= 1)					&&
				(j >= 2)					&&	
				(tile != null)				&&
				(tile.id == id)
			
			
			) {
				int secondBelowId = 0;
				if (this.board.tiles[(dst + 2) * 7 + cIdx] != null) {

					secondBelowId = this.board.tiles[(dst + 2) * 7 + cIdx].id;
				}

				while (((secondBelowId == id) && (id == tile.id)) || (leftPairId == id)) {
					i = (i + 1) % this.pieceTypeCount;
					id = pieceOrder[i];
				}
			}

			// Negative bias calls resolveColor with chance bias * -0.12 of the same draw (0.24 at
			// -2); any nonzero bias calls it when fewer than 2 hints were computed.
			if (
				((bias < 0) && (v3 < bias * -0.12))
				||
				((this.hintCount >= 0) && (this.hintCount < 2))
			
			) 
			{				
				int patternColor = resolveColor(matchPatterns, dst * 7 + cIdx, id, bias);
				if (patternColor != 0) {
					// pieceRemap turns the colour back into its pieceOrder index.
					i = pieceRemap[(patternColor - 1)];
				}
			}
		}
		// The final id is rebuilt from the index i chosen above; ids outside 1..16 fall back to
		// pieceOrder[0].
		id = pieceOrder[i];
		if (id >= 100) {			
			id -= 100;
			if (id < 1) id = pieceOrder[0];			
		} else if ((id <= 0) || (id > 16)) {			
			id = pieceOrder[0];
		}
		
		return  id;
	}

	public int getBonusTier() {
		return this.bonusTier;
	}

	public SaveData getSave() {
		return this.save;
	}

	public int getHammerCost() {
		return this.hammerCost;
	}

	/**
	 * In challenge mode, 4..7 colours map to 2, 1, -1 and -2.
	 */
	public int getSpawnBias() {
		int ret;
		if (challengeMode) {		
			ret = challengeSpawnBias[(pieceTypeCount - 4)];
		}
		else
		{
			ret = levelSpawnBias[(this.level - 1)];
		}
		return ret;
	}

	public int getLevel() {
		return this.level;
	}

	public int getLevelLockCount() {
		int ret = 0;
		if (challengeMode) {		
			ret = 7;
		}
		else
		{
			ret = levelLockCount[(this.level - 1)];
		}
		return ret;		
	}

	public int getPieceTypeCount() {
		return this.pieceTypeCount;
	}

	public int getLevelMosaicTotal() {
		int ret;
		
		if (challengeMode) {
		
			ret = 14;
		} else {
		
			ret = this.levelMosaicTotal[(this.level - 1)];
		}
		return ret;
	}

	public int getNextBonus() {
		return this.save.nextBonus;
	}

	public int[] getHintFlags() {
		return this.hintFlags;
	}

	public float getTimeLimit() {
		return this.timeLimit;
	}

	public boolean isBonusChangeable() {
		return this.save.bonusChangeable;
	}

	/**
	 * Swaps the two cells, tests both with hasMatchAt, then swaps them back, so the board is
	 * unchanged on return.
	 */
	public boolean trySwap(int firstId, int secondId) {
		KrHolder.Kr[] tiles = this.board.tiles;
		KrHolder.Kr tmp = tiles[(firstId)];
		tiles[firstId] = tiles[secondId];
		tiles[secondId] = tmp;

		boolean res = hasMatchAt(firstId);
		if (!res) {
			res = hasMatchAt(secondId);
		}

		tiles[secondId] = tiles[firstId];
		tiles[firstId] = tmp;

		return res;
	}

	/**
	 * The joker 11 matches any id, including 0 and specials.
	 */
	private boolean isCompatible(int firstColorId, int secondColorId) {
		return (firstColorId == secondColorId) || (firstColorId == 11)
				|| (secondColorId == 11);
	}

	/**
	 * One run from findGroups: colour 1..7, start as a cellOrder index (49 or more for a column
	 * run), and length.
	 */
	private class KrGrp implements Serializable
	{
		private static final long serialVersionUID = 1L;
		int id = 0;

		int startIndex = 0;

		int cnt = 0;

		KrGrp() {
		
		}
	}

	/**
	 * State swapped in through setSave: nextBonus (0 for none), whether it may be rolled, mosaic
	 * pieces still to spawn, the spawn countdown, and mosaic pieces now on the board.
	 */
	public static class SaveData implements Serializable {
		private static final long serialVersionUID = 1L;
		int nextBonus = 0;

		boolean bonusChangeable = false;

		int mosaicPiecesLeft = 0;

		int krUntilNextPiece = 0;

		int mosaicOnGf = 0;
	}
}
