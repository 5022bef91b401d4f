/*
 * Owns the 7×7 jewel board as an array indexed row × 7 + column, with row 0 at the top. It
 * animates the board per frame. update applies gravity and bounce through each tile's
 * vbias/speedV, advances any two-tile swap animation, and calls back into GameLogic to mark
 * matches or count hints. A settled board with no hints and no special tiles is reshuffled.
 * Results reach the caller through the return value and a one-shot pendingEvent code: 1 after
 * matches, 2 after a reshuffle. setLogic and setTiles must be called before the other methods.
 */
package game.jewelxmas;

import java.io.Serializable;

public class KrHolder {
	public static class Kr implements Serializable {
		private static final long serialVersionUID = 1L;

		public int id;
		/**
		 * Pixel offsets from the tile's resting slot, one tile being 44 px. Negative vbias means
		 * above the slot.
		 */
		public float vbias = 0;
		public float hbias = 0;
		public int mode = 0;
		public int dyingFlags = 0;
		public float dyingTime = 0;
		public int afterDeathBkr = 0;
		public boolean marked = false;
		public int bonusOverlay = 0;
		public boolean locked = false;
		public float lockInvisible = 0;
		public float frameIndex = 0;
		public float animSpeed = 0;
		public float animTime = 0;
		public float direction = 1;
		/**
		 * Vertical speed in px/s, positive downward. It is private, yet KrHolder reads and writes
		 * it directly.
		 */
		private float speedV = 0;
	}

	/**
	 * (dx, dy) pairs matching neighborDeltas in order. Diagonals use 1.4 per axis and straight
	 * directions use 2.
	 */
	private static final float[] dirVectors = new float[] { -1.4f, -1.4f, 0f, -2f, 1.4f, -1.4f, -2f, 0f, 2f, 0f, -1.4f,
			1.4f, 0f, 2f, 1.4f, 1.4f };

	/**
	 * Index offsets of the eight neighbours on a 7-wide board: up-left, up, up-right, left, right,
	 * down-left, down, down-right.
	 */
	private static final int[] neighborDeltas = new int[] { -8, -7, -6, -1, 1, 6, 7, 8 };

	public Kr[] tiles = null;
	/**
	 * Four floats per tile (196 = 49 × 4). Only slots 2 and 3, an x/y nudge, are written here.
	 */
	public float[] nudgeOffsets = new float[14 * 14];
	
	private GameLogic logic;
	/**
	 * Board indices of the tiles being swapped, or -1 when no swap animation is running.
	 */
	public int selectedFirst = -1;
	public int selectedSecond = -1;
	/**
	 * Swap phase in [0, 1]. It grows by 2 × elapsed seconds, so a full out-and-back takes 0.5 s.
	 */
	private double swapProgress = 0;
	private boolean swapAllowed = false;
	private boolean needsMatchCheck = false;
	private int pendingEvent = 0;

	KrHolder() {
	}

	/**
	 * Keeps ids above 100 and ids 8–11 and 14–16, refills the rest through fillBoard, then writes
	 * the kept ids back.
	 */
	private void reshuffleBoard() {
		int[] tempBoard = new int[49];
		for (int i = 0; i < tiles.length; i++) {
			if ((tiles[i].id > 100) || ((tiles[i].id >= 8) && (tiles[i].id <= 11))
					|| ((tiles[i].id >= 14) && (tiles[i].id <= 16)))
				tempBoard[i] = tiles[i].id;
			else
				tempBoard[i] = 0;
		}
		fillBoard();
		for (int i = 0; i < tiles.length; i++) {
			if ((tempBoard[i] != 0) && (tiles[i].id < 100)) {
				tiles[i].id = tempBoard[i];
			} else if ((tiles[i].id > 100) && (tempBoard[i] > 100)) {
				// If the new tile's id is also above 100, the saved id goes 13 slots further on,
				// wrapping: slot 40 maps to 4.
				tiles[(i + 13) % tiles.length].id = tempBoard[i];
			}
		}
		pendingEvent = 2;
	}

	private boolean advanceSwap() {
		boolean needsRegularCheck = false;

		if (this.selectedFirst == -1) {
			return (needsRegularCheck);
		}
		if ((tiles[selectedFirst] != null) && (tiles[selectedSecond] != null)) {
			// Raised cosine: 0 at progress 0, 1 at 0.5, 0 again at 1. Each tile moves out to 44
			// px, one full tile, and back.
			double animationValue = 0.5 * (1 - Math.cos(2 * Math.PI * swapProgress));

			// Difference ±1 is a horizontal neighbour and ±7 a vertical one. Diagonal differences
			// are accepted but not animated.
			switch (selectedFirst - selectedSecond) {
			case -8:
				break;

			case -7:
				tiles[selectedFirst].vbias = (float) (animationValue * 44);
				tiles[selectedSecond].vbias = -tiles[selectedFirst].vbias;
				break;

			case -6:
				break;

			case -1:
				tiles[selectedFirst].hbias = (float) (animationValue * 44);
				tiles[selectedSecond].hbias = -tiles[selectedFirst].hbias;
				break;

			case 1:
				tiles[selectedFirst].hbias = (float) (-animationValue * 44);
				tiles[selectedSecond].hbias = -tiles[selectedFirst].hbias;
				break;

			case 6:
				break;

			case 7:
				tiles[selectedFirst].vbias = (float) (-animationValue * 44);
				tiles[selectedSecond].vbias = -tiles[selectedFirst].vbias;
				break;

			case 8:
				break;
			}
			swapProgress += 2 * GameState.elapsedTime;
			// An allowed swap exchanges the array slots at the halfway point, where each tile has
			// reached the other's position. Resetting biases there keeps them visually in place.
			if ((swapProgress >= 0.5) && (swapAllowed)) {
				swapProgress = 0;
				Kr temp = tiles[selectedFirst];
				tiles[selectedFirst] = tiles[selectedSecond];
				tiles[selectedSecond] = temp;
				tiles[selectedFirst].hbias = tiles[selectedFirst].vbias = tiles[selectedFirst].speedV = 0;
				tiles[selectedSecond].hbias = tiles[selectedSecond].vbias = tiles[selectedSecond].speedV = 0;
				tiles[selectedFirst].mode = 0;
				tiles[selectedSecond].mode = 0;
				selectedFirst = selectedSecond = -1;
				return (true);
			} else if (swapProgress >= 1) {
				tiles[selectedFirst].hbias = tiles[selectedFirst].vbias = tiles[selectedFirst].speedV = 0;
				tiles[selectedSecond].hbias = tiles[selectedSecond].vbias = tiles[selectedSecond].speedV = 0;
				tiles[selectedFirst].mode = 0;
				tiles[selectedSecond].mode = 0;
				selectedFirst = selectedSecond = -1;
				swapProgress = 0;
				return (false);
			}
		}
		return (needsRegularCheck);
	}

	/**
	 * Counts the empty slots j at the top of the column and fills the lowest of them. A full
	 * column (j == 0) is left untouched after the id has already been picked.
	 */
	public void spawnTile(int col, Kr tile) {
		int tileId = logic.pickPiece(col, logic.getSpawnBias());

		int j = 0;

		while ((j < 7) && (tiles[col + j * 7] == null)) {
			j++;
		}

		if (j == 0) {
			return;
		}

		float entryOffset = 0;

		if (j < 7) {
			// The first occupied tile's offset relative to the new slot. A negative value means
			// that tile is still above the new slot, so the new tile is pushed further up to stay
			// behind it.
			entryOffset = tiles[col + j * 7].vbias + j * 44;
		} else {
			entryOffset = 0;
		}

		int index = col + (j - 1) * 7;
		tile.id = tileId;
		tile.afterDeathBkr = 0;
		tile.animSpeed = 25f;
		tile.animTime = 0.6f;
		tile.dyingFlags = 0;
		tile.dyingTime = 0f;
		tile.frameIndex = 0f;
		tile.hbias = 0f;
		tile.marked = false;
		tile.mode = 0;
		tile.bonusOverlay = 0;
		tile.locked = false;
		tile.lockInvisible = 0f;
		tiles[index] = tile;
		// Starts (j + 1) tiles above its slot, which is two rows above the board. For j = 2, the
		// slot is row 1 and vbias is -132.
		tiles[index].vbias = (j + 1) * (-44);

		if (entryOffset < 0) {
			tiles[index].vbias += entryOffset;
		}
	}

	/**
	 * Jumps the animation to its end: a permitted swap commits and asks for a match check, and a
	 * refused one snaps back.
	 */
	public void completeSwap() {
		if (selectedFirst == -1) {
			return;
		}
		swapProgress = 1;
		needsMatchCheck |= advanceSwap();
	}

	/**
	 * Spawn bias is raised to at least 2 for a full refill. hintCount -1 marks hints as needing
	 * recount.
	 */
	public void fillBoard() {
		int bias = logic.getSpawnBias();

		if (bias < 2)
			bias = 2;

		logic.hintCount = -1;

		for (int i = 0; i < 49; i++) {
			tiles[i] = null;
		}
		for (int i = 0; i < 49; i++) {
			int tileId = logic.pickPiece(i % 7, bias);
			// Walks from the bottom row upward, so bottom tiles are picked first.
			int index = (7 - i / 7 - 1) * 7 + i % 7;
			tiles[index] = new Kr();
			tiles[index].id = tileId;
			// Row r starts 7 − r tiles up: row 6 at -44 px, row 0 at -308 px. The random initial
			// speed in [0, 4) desynchronises the fall.
			tiles[index].vbias = (7 - index / 7) * (-44);
			tiles[index].speedV = (float) (Math.random() * 4);
		}
	}

	public void clearBoard() {
		for (int i = 0; i < 49; i++) {
			tiles[i] = null;
		}
	}

	public boolean isSwapping() {
		return (selectedFirst != -1);
	}

	public void pushNeighbors(int centerTile) {
		for (int i = 0; i < 8; i++) {
			int neighbor = neighborDeltas[i] + centerTile;

			// Skips indices off the board, and any index whose column is more than one away. This
			// stops -1 from wrapping, for example from 7 (row 1, column 0) to 6 (row 0, column 6).
			if ((neighbor < 0) || (neighbor >= 49) || (Math.abs((neighbor % 7) - (centerTile % 7)) > 1)) {
				continue;
			}
			nudgeOffsets[neighbor * 4 + 2] += dirVectors[i * 2] * 3;
			nudgeOffsets[neighbor * 4 + 3] += dirVectors[i * 2 + 1] * 3;
		}
	}

	public boolean trySwap(int i, int j, boolean dontCancel) {
		// A tile still falling or bouncing cannot be swapped.
		if ((tiles[i].vbias != 0) || (tiles[j].vbias != 0)) {
			return (false);
		}
		swapAllowed = true;

		// GameLogic refusal only blocks the commit when dontCancel is false. The animation starts
		// either way, and a refused swap snaps back.
		if (!logic.trySwap(i, j))
			if (!dontCancel)
				swapAllowed = false;

		selectedFirst = i;
		selectedSecond = j;
		tiles[i].mode = 1;
		tiles[j].mode = 1;
		tiles[i].hbias = tiles[j].hbias = 0;
		swapProgress = 0;
		return (swapAllowed);
	}
	
	/**
	 * Returns the event code once and clears it, so each match or reshuffle is reported a single
	 * time.
	 */
	public int takePendingEvent() {
		int event = pendingEvent;
		pendingEvent = 0;
		return event;
	}

	public boolean update(boolean performMatches) {
		float dt = (float) GameState.elapsedTime;
		boolean gravityFinished = true;
		boolean hasSpecialTiles = false;

		for (int i = 0; i < 49; i++) {
			if (tiles[i] != null) {
				if ((tiles[i].vbias != 0) || (tiles[i].speedV != 0)) {
					// Gravity of 800 px/s² with terminal speed 600 px/s.
					tiles[i].speedV += 800f * dt;

					if (tiles[i].speedV > 600) {
						tiles[i].speedV = 600;
					}
					// On reaching the slot while moving down, the tile rebounds at 8 % of its
					// speed.
					if ((tiles[i].vbias >= 0f) && (tiles[i].speedV > 0f)) {
						tiles[i].vbias = 0f;
						tiles[i].speedV = -0.08f * tiles[i].speedV;
					}
					tiles[i].vbias += tiles[i].speedV * dt;
					int index = i - 7;
					// The tile directly above, with the same id and still at least 3 px from rest.
					// While it falls, this tile's landing does not request a match check, except
					// in row 0.
					boolean locked = (index >= 0) && (tiles[index] != null)
							&& (tiles[index].id == tiles[i].id) && (Math.abs(tiles[index].vbias) >= 3f);

					// Settles once slower than 4 px/s and within 3 px of rest, unless it is in a
					// swap (mode != 0).
					if ((tiles[i].speedV < 4f) && (Math.abs(tiles[i].vbias) < 3f) && (tiles[i].mode == 0)) {
						tiles[i].speedV = 0f;
						tiles[i].vbias = 0f;

						if ((!locked) || (i < 7))
							needsMatchCheck = true;
					}
					gravityFinished = false;
				}
				// If the tile below is further above its slot, proportionally, this tile copies 90
				// % of its speed so a column falls together.
				if ((i + 7 < 49) && (tiles[i + 7] != null) && (tiles[i + 7].vbias * 0.8f < tiles[i].vbias)) {
					tiles[i].speedV = tiles[i + 7].speedV * 0.9f;
				}
				if ((tiles[i].animTime >= 0f) || ((tiles[i].id >= 8) && (tiles[i].id <= 16))) {
					float animSpeed = 25.0F;

					switch (tiles[i].id) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						animSpeed = 20.0F;
						break;

					case 8:
					case 9:
					case 10:
					case 14:
					case 16:
						animSpeed = 10.0F;
						break;

					case 11:
						animSpeed = 12.0F;
						break;

					case 12:
					case 13:
						animSpeed = 15.0F;
						break;

					case 15:
						animSpeed = 7.0F;
						break;

					default:
						break;
					}
					tiles[i].animSpeed = animSpeed;
					tiles[i].animTime -= dt;

					// Plain jewels (ids ≤ 7) stop animating when their timer runs out. Ids 8–16
					// keep animating.
					if ((tiles[i].animTime <= 0f) && (tiles[i].id <= 7)) {
						tiles[i].animTime = 0f;
						tiles[i].animSpeed = 0f;
					}
				}
				if ((tiles[i].id >= 8) && (tiles[i].id <= 16) && (tiles[i].id != 11)) {
					hasSpecialTiles = true;
				}

				// Only settled, unswapped tiles skip the line below. Empty slots and swapping
				// tiles keep gravityFinished false.
				if (tiles[i].mode == 0) {
					continue;
				}
			}
			gravityFinished = false;
		}
		needsMatchCheck |= advanceSwap();

		// Any marked group makes this frame unsettled and raises event 1.
		if ((needsMatchCheck) && (performMatches)) {
			int hints = this.logic.markGroups();
			needsMatchCheck = false;
			if (hints > 0) {
				pendingEvent = 1;
			}
			gravityFinished &= hints == 0;
		}
		// Reshuffles only when settled, with no available move and no special tile (8–16 except
		// 11) on the board.
		if (gravityFinished) {
			if (logic.computeHints() == 0) {
				if (!hasSpecialTiles) {
					reshuffleBoard();
				}
			}
		}
		return (gravityFinished);
	}

	/**
	 * Divides each nudge by 1 + 16·eTime. At 60 fps that is about 1.27 per frame, and values under
	 * 1 px snap to 0.
	 */
	public void dampNudgeOffsets(float eTime) {
		for (int i = 0; i < 49; i++) {
			nudgeOffsets[i * 4 + 2] /= (1 + 16f * eTime);
			nudgeOffsets[i * 4 + 3] /= (1 + 16f * eTime);

			if ((nudgeOffsets[i * 4 + 2] < 1) && (nudgeOffsets[i * 4 + 2] > -1)) {
				nudgeOffsets[i * 4 + 2] = 0f;
			}

			if ((nudgeOffsets[i * 4 + 3] < 1) && (nudgeOffsets[i * 4 + 3] > -1)) {
				nudgeOffsets[i * 4 + 3] = 0f;
			}
		}
	}

	public void setNeedsMatchCheck() {
		needsMatchCheck = true;
	}

	public void setTiles(Kr[] newTiles) {
		this.tiles = newTiles;
	}

	public void setLogic(GameLogic logic) {
		this.logic = logic;
	}
}
