/*
 * Runs a 3×3 sliding-swap picture puzzle. setupBoard, called from onStart, builds nine sprites cut
 * from one puzzle image and lays them out solved. It then shuffles the cell-to-piece mapping in
 * order and animates each piece to its shuffled cell before enabling input. onEvent turns touches
 * into a select-then-swap of orthogonally adjacent cells. After each swap animation, a scheduled
 * check calls onSolved once order is back to identity. onSolved shows the overlay sequence and
 * sets finishReady, so the next touch hands control to the campaign. draw relies on fixed element
 * indices, so elements must keep the order in which setupBoard adds them.
 */
package game.jewelxmas;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;

import game.engine.FrameSprite;
import game.engine.Scene;
import game.engine.TextLabel2;
import game.engine.GameView.InputEvent;
import smpxg.jewelxmas_lite.R;

public class BonusPuzzleScreen extends Scene {
	/**
	 * Top-left pixel of each cell, row-major. Cells are 80 px square starting at (40, 57), so cell
	 * 5 (row 1, column 2) is at (200, 137).
	 */
	private Point cellOrigins[] = null;
	/**
	 * order.get(cell) is the id of the piece currently in that cell. It is shuffled independently
	 * of the sprites, which are later moved to match it.
	 */
	private ArrayList<Integer> order = new ArrayList<Integer>();
	private boolean inputEnabled = false;
	/**
	 * Becomes true 1.5 s after onSolved. From then on, every touch calls completePuzzle, whether
	 * or not it hits a cell.
	 */
	private boolean finishReady = false;
	/**
	 * Cell index of the first touch of a pending swap, or -1 when nothing is selected.
	 */
	private int selectedCell = -1;
	Paint paint = new Paint();

	/**
	 * Compares unboxed values. It is solved only when every cell holds the piece whose id equals
	 * the cell index.
	 */
	private boolean isSolved() {
		for (int i = 0; i < order.size(); i++) {
			if (order.get(i) != i) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Draws the sprite once normally, then a second pass under blend mode 15 at a random offset in
	 * [-4, 4) px on each axis. The second pass has a first colour channel in [0.4, 1.0). Position
	 * and blend mode 16 are restored so the next frame starts from the true position.
	 */
	private void drawJitter(FrameSprite sprite, Canvas canvas) {
		float x = sprite.getDrawX();
		float y = sprite.getDrawY();
		sprite.setBlendMode(16);
		sprite.setColor(1, 1, 1, 1);
		sprite.draw(canvas);
		sprite.setBlendMode(15);
		sprite.setPosition((float)(Math.random() * 8 - 4) + x, (float)(Math.random() * 8 - 4) + y);
		sprite.setColor((float)(0.6f * Math.random()) + 0.4f, 1, 1, 1);
		sprite.draw(canvas);
		sprite.setPosition(x, y);
		sprite.setBlendMode(16);

	}

	private void setupBoard() {
		finishReady = false;
		paint.setARGB(255, 0, 0, 0);
		paint.setStyle(Paint.Style.FILL);
		((TextLabel2) getElementByName("label")).setText("" + GameState.gameData.getCurrentProfile().camp_score);
		cellOrigins = new Point[9];

		for (int i = 0; i < 9; i++) {
			cellOrigins[i] = new Point(0, 0);
		}
		// Only these level values pick images 1 to 7; every other level uses image 0. Image 7 is
		// the only case that hides the village element.
		int level = GameState.gameData.getCurrentProfile().level - 1;
		int imageIndex = 0;
		switch (level) {
		case 3:
			imageIndex = 1;
			break;
		case 7:
			imageIndex = 2;
			break;
		case 12:
			imageIndex = 3;
			break;
		case 16:
			imageIndex = 4;
			break;
		case 23:
			imageIndex = 5;
			break;
		case 28:
			imageIndex = 6;
			break;
		case 35:
			imageIndex = 7;
			break;
		}	
		if (imageIndex < 7)
			getElementByName("village").setEnabled(true);
		else 
			getElementByName("village").setEnabled(false);
	
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				
					cellOrigins[i * 3 + j].x = j * 80 + 40;
					cellOrigins[i * 3 + j].y = i * 80 + 57;
					// Every piece loads the same sheet of 9 frames. Frame i*3+j is the piece whose
					// home is that cell, so the sprite named "but"+k shows piece k.
					FrameSprite piece = new FrameSprite("but" + (i * 3 + j), "img/bonus/puzzle" + imageIndex + ".jpg", 3, 9, false, true);
					piece.setFrame(i * 3 + j);
					addElement(piece);
			}
		}
		addElement(new FrameSprite("sel", "img/bonus/sel.png"));
		getElementByName("sel").setEnabled(false);
		addElement(new FrameSprite("ovl", "img/bonus/text_ovl.jpg"));
		getElementByName("ovl").setEnabled(false);
		getElementByName("ovl").setPosition(35, 342);
		addElement(new FrameSprite("welldone", "img/bonus/well_done.png"));
		getElementByName("welldone").setEnabled(false);
		getElementByName("welldone").setPosition(51, 347);
		addElement(new FrameSprite("touch", "img/map/touch.png"));
		getElementByName("touch").setEnabled(false);
		getElementByName("touch").setPosition(68, 389);
		selectedCell = -1;
		order.clear();

		for (int i = 0; i < 9; i++) {
			order.add(i);
		}
		// Sprites start in solved positions. Only order is shuffled here, and the scheduled task
		// below moves the sprites to agree with it.
		for (int i = 0; i < order.size(); i++) {
			FrameSprite piece = (FrameSprite) getElementByName("but" + i);
			piece.setPosition(cellOrigins[i].x, cellOrigins[i].y);
		}
		Collections.shuffle(order);
		inputEnabled = false;
		// After 0.8 s, piece order.get(j) (element 6 + id) is sent to cell j. Tweens are staggered
		// 0.23 s apart, so the ninth starts at 0.8 + 8 × 0.23 = 2.64 s and ends near 2.87 s.
		GameState.scheduler.addTask(this, new Runnable() {
			@Override
			public void run() {
				for (int j = 0; j < 9; j++) {
					FrameSprite piece = (FrameSprite) getElement(6 + order.get(j));
					final int cell = j;
					GameState.scheduler.addTask(this, new Runnable() {
						@Override
						public void run() {
							piece.tweenPositionWithEasing(cellOrigins[cell].x, cellOrigins[cell].y, 0.23f, 1);
						}
					}, j * 0.23f);
				}
			}
		}, 0.8f);
		// Enables touches at 3 s, after the last shuffle tween has finished.
		GameState.scheduler.addTask(this, new Runnable() {
			@Override
			public void run() {
				inputEnabled = true;
			}
		}, 3);
	}
	public void onSolved() {
		inputEnabled = false;
		GameState.soundPlayer.play(R.raw.b1_win);
		this.getElementByName("ovl").setEnabled(true);
		this.getElementByName("ovl").setColor(0, 1, 1, 1);
		this.getElementByName("ovl").tweenColor(1, 1, 1, 1, 0.3f);
		GameState.scheduler.addTask(this, new Runnable() {
			@Override
			public void run() {
				getElementByName("welldone").setEnabled(true);
			}
		}, 0.3f); 
		GameState.scheduler.addTask(this, new Runnable() {
			@Override
			public void run() {
				getElementByName("touch").setEnabled(true);
				getElementByName("touch").setColor(0, 1, 1, 1);
				getElementByName("touch").tweenColor(1, 1, 1, 1, 0.5f);
				finishReady = true;
			}
		}, 1.5f); 
	}

	@Override
	public void onLoaded() {
		((TextLabel2) getElementByName("label")).getPaint().setSubpixelText(true);
		((TextLabel2) getElementByName("label")).getPaint().setAntiAlias(true);	
		((TextLabel2) getElementByName("label")).getPaint().setDither(true);	
	}
	@Override
	public void draw(Canvas g) {
		// Assumes six scene elements precede the ones setupBoard adds. Indices 6 to 14 are the
		// pieces, 15 is "sel", and then come ovl, welldone and touch.
		for (int i = 0; i < 6; i++) {
			getElement(i).draw(g);
		}
		// Black square behind the 240 × 240 px grid, so gaps left during tweens show black.
		g.drawRect(40, 57, 40 + 240, 57 + 240, paint);
		for (int i = 0; i < 10; i++) {
			getElement(i + 6).draw(g);
		}
		getElement(16).draw(g); // #ovl
		if (getElement(17).isEnabled())
			drawJitter((FrameSprite) getElement(17), g); // #welldone
		getElement(18).draw(g); // #touch
	}

	@Override
	public boolean onEvent(InputEvent event) {
		// Debug shortcut: event type 2 with param1 9 solves instantly.
		if ((GameState.debugKeys) && (event.type == 2) && (event.param1 == 9)) {
			this.onSolved();
		}
		if ((event.type == 4) && (finishReady)) {
			GameState.campaign.completePuzzle();
		}
		if ((event.type == 4) && (inputEnabled)) {
			int touchedCell = -1;

			// Bounds are strict. A touch at (130, 150) falls in column 1 (120 to 200) and row 1
			// (137 to 217), giving cell 4; a touch exactly on a border hits no cell.
			for (int i = 0; i < 9; i++) {
				if ((event.param1 > cellOrigins[i].x) && (event.param1 < cellOrigins[i].x + 80)
						&& (event.param2 > cellOrigins[i].y) && (event.param2 < cellOrigins[i].y + 80)) {
					touchedCell = i;
				}
			}
			if (touchedCell == -1) {
				return (false);
			}		
			GameState.soundPlayer.play(R.raw.menu_btn);
			boolean cancelSelection = true;
			// Touching the selected cell again, or a non-adjacent one, leaves cancelSelection
			// true. The selection then just moves to the touched cell.
			if ((selectedCell != -1) && (selectedCell != touchedCell)) {
				int touchedColumn = touchedCell % 3;
				int touchedRow = touchedCell / 3;
				int selectedColumn = selectedCell % 3;
				int selectedRow = selectedCell / 3;
				
				if ((Math.abs(touchedColumn - selectedColumn) == 1 && Math.abs(touchedRow - selectedRow) == 0)
						|| (Math.abs(touchedColumn - selectedColumn) == 0 && Math.abs(touchedRow - selectedRow) == 1)) {
					FrameSprite selectedPiece = null;
					FrameSprite touchedPiece = null;

					// Pieces are found by drawn position within 1 px of the cell origin, so this
					// only works while no piece is mid-tween. Input is disabled during swaps to
					// keep that true.
					for (int i = 6; i < 15; i++) {
						if ((Math.abs(getElement(i).getDrawX() - cellOrigins[selectedCell].x) < 1)
								&& (Math.abs(getElement(i).getDrawY() - cellOrigins[selectedCell].y) < 1))
							selectedPiece = (FrameSprite) getElement(i);
						if ((Math.abs(getElement(i).getDrawX() - cellOrigins[touchedCell].x) < 1)
								&& (Math.abs(getElement(i).getDrawY() - cellOrigins[touchedCell].y) < 1))
							touchedPiece = (FrameSprite) getElement(i);
					}
					// Swaps the logical mapping at once. The sprites catch up through the 0.25 s
					// tweens below.
					int selectedPieceId = order.get(selectedCell);
					order.set(selectedCell, order.get(touchedCell));
					order.set(touchedCell, selectedPieceId);
					cancelSelection = false;
					inputEnabled = false;
					float oldX = selectedPiece.getDrawX();
					float oldY = selectedPiece.getDrawY();
					selectedPiece.tweenPositionWithEasing(touchedPiece.getDrawX(), touchedPiece.getDrawY(), 0.25f, 1);
					touchedPiece.tweenPositionWithEasing(oldX, oldY, 0.25f, 1);
					selectedPiece.tweenScaleWithEasing(1.2f, 1.2f, 0.25f, 4);
					touchedPiece.tweenScaleWithEasing(1.2f, 1.2f, 0.25f, 4);
					getElementByName("sel").setEnabled(false);
					selectedCell = -1;
					// Runs when the 0.25 s swap tweens end. It either solves or re-enables input,
					// so input stays off for the whole animation.
					GameState.scheduler.addTask(this, new Runnable() {
						@Override
						public void run() {
							if (isSolved()) {
								onSolved();
							} else {
								inputEnabled = true;
							}
						}
					}, 0.25f);
				}	
			}
			if (cancelSelection) {
				selectedCell = touchedCell;
				getElementByName("sel").setPosition(cellOrigins[selectedCell].x, cellOrigins[selectedCell].y);
				getElementByName("sel").setEnabled(true);
			}			
		}
		return false;
	}

	@Override
	public void onStart() {
		GameState.scheduler.addTask(this, new Runnable() {
			@Override
			public void run() {
				GameState.soundPlayer.play(R.raw.otb_gamestart);
			}
		}, 0.5f);
		// Rebuilds the board and reshuffles on every start.
		setupBoard();
	}

	@Override
	public void onTick(float dt) {}
}
