/*
 * Plain JUnit checks of the match-three rules: each test gets a fresh 7x7 board at level 5 from
 * the @Before method, paints chosen cells one colour, then runs marking, swaps, refills or level
 * setup and reads back marked ids, tile ids, offsets, pending events and timers.
 */
package game.jewelxmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The match-three rules in GameLogic and KrHolder that the level screen rests on. */
public class LevelRulesTest {
    private GameLogic logic;
    private KrHolder board;

    /** A level's logic over a board in diagonal stripes of three colours, which holds no move. */
    @Before
    public void board() {
        logic = new GameLogic();
        logic.init();
        board = new KrHolder();
        board.setTiles(new KrHolder.Kr[49]);
        logic.setBoard(board);
        board.setLogic(logic);
        logic.setLevel(5);
        logic.startLevel();
        for (int i = 0; i < 49; i++) {
            board.tiles[i] = new KrHolder.Kr();
            // Cell i has row i/7 and column i%7; its id (row+column)%3+1 differs from each
            // neighbour along a row or column, e.g. row 0 reads 1, 2, 3, 1.
            board.tiles[i].id = (i / 7 + i % 7) % 3 + 1;
        }
        GameState.elapsedTime = 0.02f;
    }

    private void paint(int id, int... cells) {
        for (int c : cells)
            board.tiles[c].id = id;
    }

    private int bonusesMarked() {
        int n = 0;
        for (int v : logic.pieceIds)
            if (v <= -100)
                n++;
        return n;
    }

    @Test
    public void runsOfThreeAreMarkedAndLinkedAlongTheirLine() {
        // Six cells become 2 with no matching neighbour, so exactly they are marked -2; in the
        // asserted cells groupFlags is 1 along a row, 2 down a column, 0 on a run's last cell.
        paint(2, 0, 1, 2);
        paint(2, 21, 28, 35);
        assertEquals(6, logic.markGroups());
        assertEquals(-2, logic.pieceIds[0]);
        assertEquals(-2, logic.pieceIds[35]);
        assertEquals(1, logic.groupFlags[0]);
        assertEquals(1, logic.groupFlags[1]);
        assertEquals(0, logic.groupFlags[2]);
        assertEquals(2, logic.groupFlags[21]);
        assertEquals(0, logic.groupFlags[35]);
        assertTrue(logic.pieceIds[3] > 0);
    }

    @Test
    public void fourOrFiveInALineCarryTheQueuedBonusButThreeDoesNot() {
        int bonus = logic.getNextBonus();
        assertTrue(bonus >= 8 && bonus <= 16);
        paint(2, 0, 1, 2);
        logic.markGroups();
        assertEquals(0, bonusesMarked());
        paint(3, 42, 43, 44, 45);
        // The bonus lands on the named cell as -(bonus*100+id): bonus 8 on colour 3 gives -803. A
        // fresh board with five 1s in row 2 marks one bonus without a named cell.
        logic.setBonusCell(44);
        logic.markGroups();
        assertEquals(1, bonusesMarked());
        assertEquals(-(bonus * 100 + 3), logic.pieceIds[44]);
        board();
        paint(1, 14, 15, 16, 17, 18);
        logic.markGroups();
        assertEquals(1, bonusesMarked());
    }

    @Test
    public void aSwapThatMatchesNothingIsRefusedAndPlaysBack() {
        // Swapping 37 with 44 makes 1, 1, 1 in the bottom row, while 0 with 1 matches nothing:
        // refused, yet animated back, leaving ids 1 and 2 and no offset.
        paint(1, 43, 37);
        assertTrue(logic.computeHints() > 0);
        assertFalse(board.trySwap(0, 1, false));
        assertTrue(board.isSwapping());
        for (int i = 0; i < 40 && board.isSwapping(); i++)
            board.update(true);
        assertFalse(board.isSwapping());
        assertEquals(1, board.tiles[0].id);
        assertEquals(2, board.tiles[1].id);
        assertEquals(0, board.tiles[1].hbias, 0);
        assertTrue(board.trySwap(37, 44, false));
        for (int i = 0; i < 40 && board.isSwapping(); i++)
            board.update(false);
        assertEquals(1, board.tiles[44].id);
        assertEquals(3, board.tiles[37].id);
    }

    @Test
    public void aSwapCompletedAtOnceStillHasItsGroupMarked() {
        paint(1, 43, 37);
        assertTrue(board.trySwap(37, 44, false));
        board.completeSwap();
        assertEquals(1, board.tiles[44].id);
        board.update(true);
        assertEquals(1, board.takePendingEvent());
    }

    @Test
    public void aWhollyEmptiedColumnIsRefilledTileAboveTile() {
        for (int r = 0; r < 7; r++)
            board.tiles[r * 7 + 3] = null;
        KrHolder.Kr low = new KrHolder.Kr(), high = new KrHolder.Kr();
        board.spawnTile(3, low);
        board.spawnTile(3, high);
        assertTrue(board.tiles[45] == low && board.tiles[38] == high);
        assertTrue(5 * 44 + high.vbias <= 6 * 44 + low.vbias - 44);
    }

    @Test
    public void anEmptiedColumnIsRefilledFromAboveAndTheTileFallsIn() {
        board.tiles[3] = null;
        KrHolder.Kr reused = new KrHolder.Kr();
        board.spawnTile(3, reused);
        assertTrue(board.tiles[3] == reused);
        // A negative vbias starts the tile above its cell; updates bring it to 0.
        assertTrue(reused.vbias < 0);
        assertTrue(reused.id >= 1 && reused.id <= 7);
        for (int i = 0; i < 200 && reused.vbias != 0; i++)
            board.update(false);
        assertEquals(0, reused.vbias, 0);
    }

    @Test
    public void mosaicPiecesSpawnWhenTheirCountdownRunsOut() {
        // A zero countdown makes the pick a mosaic piece, 100 plus the level's total; while one is
        // on the board picks stay below 100.
        logic.getSave().krUntilNextPiece = 0;
        int piece = logic.pickPiece(2, 0);
        assertEquals(100 + logic.getLevelMosaicTotal(), piece);
        assertEquals(1, logic.getSave().mosaicOnGf);
        assertTrue(logic.pickPiece(2, 0) < 100);
        logic.releaseMosaic();
        assertEquals(0, logic.getSave().mosaicOnGf);
    }

    @Test
    public void aBoardWithoutMovesIsReshuffled() {
        // The striped board has no move; one update reshuffles it as event 2, after which a move
        // exists or tiles are still falling in.
        assertEquals(0, logic.computeHints());
        board.update(true);
        assertEquals(2, board.takePendingEvent());
        assertTrue(logic.computeHints() > 0 || board.tiles[0].vbias < 0);
    }

    @Test
    public void theClockFollowsTheLevelAndChallengeModeGetsTenMinutes() {
        logic.setLevel(1);
        logic.startLevel();
        assertEquals(208, logic.getTimeLimit(), 1);
        assertEquals(0, logic.getBonusTier());
        logic.setLevel(24);
        logic.startLevel();
        assertTrue(logic.getTimeLimit() > 208);
        assertEquals(3, logic.getBonusTier());
        logic.setChallengeMode(true);
        logic.startLevel();
        assertEquals(600, logic.getTimeLimit(), 0);
    }
}
