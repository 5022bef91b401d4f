/*
 * Drives the jewel level through a GameHost harness. Each test starts the menu, stores a profile
 * at a chosen level and enters the level scene, named "cardinal". It then feeds taps, drags and
 * keys, and checks the board, score, save fields and scene changes. Private fields and methods are
 * read, written and invoked by reflection, and board edits run inside host.paused so no game-loop
 * frame moves tiles partway through a change. Waits poll a condition until a limit passes, so the
 * assertions do not depend on exact frame counts.
 */
package game.jewelxmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import game.engine.FrameSprite;

/** The level screen played through taps, as the GameView receives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelTest {
    /**
     * Every test assigns this before anything else, because stop() calls host.stop() after each
     * test without a null check.
     */
    private GameHost host;

    @After
    public void stop() {
        host.stop();
    }

    private CardinalGame game() {
        // Looked up on each call, so after a test restarts the host the helpers reach the scene
        // that the new host registered.
        return (CardinalGame) GameState.screenManager.getScene("cardinal");
    }

    private KrHolder.Kr[] tiles() {
        // 49 entries in row-major order, 7 per row, so index = row * 7 + column; settled() treats
        // a null entry as a board that is not yet at rest.
        return game().krHolder.tiles;
    }

    /**
     * Delegates to the harness's reflective reader; primitive fields come back boxed, hence the
     * casts to Float, Integer and Boolean at the call sites.
     */
    private static Object get(Object owner, String name) {
        return GameHost.field(owner, name);
    }

    private static void set(Object owner, String name, Object value) {
        // Looks the field up only on the object's runtime class, so a field declared in a
        // superclass is not found; any reflective failure becomes an AssertionError that fails the
        // test.
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object call(Object owner, String name, Object... args) {
        // Takes the first declared method whose name and parameter count match; argument types are
        // not compared, so among overloads of equal arity the choice follows the order
        // getDeclaredMethods returns. Int arguments are boxed here and unboxed by invoke.
        for (Method m : owner.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
                try {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
        // Reached only when no declared method has that name and arity; the message carries the
        // name.
        throw new AssertionError(name);
    }

    private Object save() {
        // This user data object carries the save fields the tests read by name, such as gameTime,
        // gameMode, mosaicCollected and lockedMosaics.
        return game().getUserData();
    }

    private float clock() {
        return (Float) get(save(), "gameTime");
    }

    /**
     * True only when no swap is running and every tile exists with vbias and mode both zero; tests
     * wait for this before they tap the board or read it.
     */
    private boolean settled() {
        if (game().krHolder.isSwapping())
            return false;
        for (KrHolder.Kr k : tiles())
            if (k == null || k.vbias != 0 || k.mode != 0)
                return false;
        return true;
    }

    /** The menu, then a profile at that level entered as the menu enters it. */
    private void startLevel(int level) {
        // Writes the profile straight into the data holder and saves slot 0 before startSlot, so
        // the campaign picks up the level from the stored slot.
        host = new GameHost().start();
        assertTrue(host.waitFor(() -> "menu".equals(host.scene()), 10));
        DataHolder data = GameState.gameData;
        data.tryCreateProfile(0, "Pat");
        data.loadSlotInCurrent(0, false);
        data.getCurrentProfile().level = level;
        data.getSaveData().currentSlot = 0;
        data.saveSlot(0);
        // startSlot runs inside host.paused so it does not interleave with a game-loop frame.
        host.paused(() -> GameState.campaign.startSlot(0));
        // sceneSwitching being false means the switch into the level has finished, so later reads
        // reach the level's own state.
        assertTrue(host.waitFor(() -> "cardinal".equals(host.scene()) && !GameState.sceneSwitching, 5));
    }

    private void play(int level) {
        startLevel(level);
        // Lets the first fill finish before any test touches the board.
        assertTrue(host.waitFor(this::settled, 8));
    }

    private void tapCell(int cell) {
        // Aims at cell centres on a 7 by 7 grid of 44-pixel cells whose top-left corner is at (6,
        // 23); for example, cell 24 is column 3, row 3, which gives a tap at (160, 177).
        host.tap(6 + 44 * (cell % 7) + 22, 23 + 44 * (cell / 7) + 22);
    }

    /** Two neighbours of plain jewels whose swap makes a match, or makes none. */
    private int[] findSwap(boolean matching) {
        // An array, so the lambda can write into it; it stays {-1, -1} when no pair qualifies, and
        // the assertion below then fails.
        int[] found = {-1, -1};
        host.paused(() -> {
            // Pairs each cell with its right neighbour (skipped in column 6 so a pair never wraps
            // to the next row) and with the cell below (skipped past index 48). Both cells must be
            // unlocked with id 7 or less, and trySwap must give the wanted answer. The break ends
            // only the inner loop; the outer condition found[0] < 0 ends the scan at the first
            // hit.
            for (int a = 0; a < 49 && found[0] < 0; a++)
                for (int b : new int[] {a + 1, a + 7})
                    if (b < 49 && (b != a + 1 || a % 7 < 6) && tiles()[a].id <= 7 && tiles()[b].id <= 7
                            && !tiles()[a].locked && !tiles()[b].locked && game().logic.trySwap(a, b) == matching) {
                        found[0] = a;
                        found[1] = b;
                        break;
                    }
        });
        assertTrue(found[0] >= 0);
        return found;
    }

    @Test
    public void theLevelStartsWithAFullBoardItsNumberAndARunningClock() {
        startLevel(2);
        // Read straight after the scene switch, before the overlay timer has counted down past 3.
        assertTrue((Float) get(game(), "overlayTimer") > 3);
        assertTrue(host.waitFor(this::settled, 8));
        // Passes if the pixel at (80, 190) has the given colour, or if the overlay has already
        // ended, however quickly the board settled.
        assertTrue(host.shows(80, 190, 0x0D47A1) || (Float) get(game(), "overlayTimer") <= 0);
        float start = clock();
        // The clock starts within 8 of the level's time limit, which allows for the time that ran
        // while the board settled.
        assertEquals(game().logic.getTimeLimit(), start, 8);
        host.run(1);
        // One unit of host run time must lower gameTime, so the clock counts down.
        assertTrue(clock() < start);
        assertTrue(host.waitFor(() -> (Float) get(game(), "overlayTimer") <= 0, 5));
    }

    @Test
    public void aMatchingSwapRemovesScoresAndRefillsAndAnotherSwapsBack() {
        play(1);
        // A match in the first fill may already have scored.
        int score = game().getLocalScore();
        // The rejected swap is tried first; after 0.8 of run time both cells hold their old ids
        // again and the score has not moved.
        int[] miss = findSwap(false);
        int a = tiles()[miss[0]].id, b = tiles()[miss[1]].id;
        tapCell(miss[0]);
        tapCell(miss[1]);
        host.run(0.8);
        assertEquals(a, tiles()[miss[0]].id);
        assertEquals(b, tiles()[miss[1]].id);
        assertEquals(score, game().getLocalScore());
        int[] hit = findSwap(true);
        tapCell(hit[0]);
        tapCell(hit[1]);
        // A match removes at least three jewels, so the score rises by 3 or more over the value
        // read before.
        assertTrue(host.waitFor(() -> game().getLocalScore() >= score + 3, 3));
        assertTrue(host.waitFor(this::settled, 5));
    }

    @Test
    public void aSwipeFromAJewelSwapsButADragFromOffTheBoardMovesNothing() {
        play(1);
        float before = tiles()[0].animTime;
        // The drag starts at y 420, below the last row, which ends at y 331 (23 + 7 * 44); tile
        // 0's animTime must not grow and no cell becomes selected.
        host.drag(160, 420, 200, 420);
        host.run(0.3);
        assertTrue(tiles()[0].animTime <= before);
        assertEquals(-1, get(game(), "selectedIndex"));
        int[] hit = findSwap(true);
        int x = 6 + 44 * (hit[0] % 7) + 22, y = 23 + 44 * (hit[0] / 7) + 22;
        // Swipes 30 pixels from the first cell's centre towards its partner: to the right when the
        // partner is at index + 1, otherwise downwards.
        host.drag(x, y, hit[1] == hit[0] + 1 ? x + 30 : x, hit[1] == hit[0] + 1 ? y : y + 30);
        assertTrue(host.waitFor(() -> game().getLocalScore() >= 3, 3));
    }

    @Test
    public void aTappedIcicleClearsItsRow() {
        play(1);
        // Cell 24 is the centre cell (row 3, column 3); it gets id 8 while the game is paused, and
        // tapping it must bring the score to at least 6.
        host.paused(() -> tiles()[24].id = 8);
        tapCell(24);
        assertTrue(host.waitFor(() -> game().getLocalScore() >= 6, 3));
    }

    @Test
    public void fireworkRocketsAimOnlyAtPlainJewels() {
        play(1);
        host.paused(() -> {
            // Cells whose index is not a multiple of 3 get id 9, which leaves ids of 7 or less
            // only at the 17 multiples of 3. Cell 24, itself a multiple, then becomes id 15, so 16
            // plain jewels remain as targets.
            for (int i = 0; i < 49; i++)
                if (i % 3 != 0)
                    tiles()[i].id = 9;
            tiles()[24].id = 15;
            // Called directly inside the pause, so bonusTargets is read before any frame acts on
            // it.
            call(game(), "activateKr", 24, 0);
            int aimed = 0;
            // An entry of -1 is skipped; every other entry must index a tile with id 7 or less,
            // and more than 4 entries must be set.
            for (int target : (int[]) get(game(), "bonusTargets"))
                if (target != -1) {
                    assertTrue(tiles()[target].id <= 7);
                    aimed++;
                }
            assertTrue(aimed > 4);
        });
    }

    @Test
    public void aLightningJewelTurningIntoABonusClearsItsColourAndKeepsTheBonus() {
        play(1);
        int cell = 24;
        // Walks forward from the centre cell to the first tile with id 7 or less; that tile's
        // fields are changed below.
        while (tiles()[cell].id > 7)
            cell++;
        KrHolder.Kr lightning = tiles()[cell];
        int[] colour = {0};
        // Counts the other tiles of the same id under the same pause that changes the fields, so
        // the count matches the board the game then acts on.
        host.paused(() -> {
            for (KrHolder.Kr k : tiles())
                if (k != lightning && k.id == lightning.id)
                    colour[0]++;
            lightning.bonusOverlay = 13;
            lightning.afterDeathBkr = 8;
            lightning.mode = 3;
        });
        // Needs at least 3 of that id; the score must then reach the count, and the changed tile
        // itself ends with id 8.
        assertTrue(colour[0] >= 3);
        assertTrue(host.waitFor(() -> game().getLocalScore() >= colour[0], 2));
        assertEquals(8, lightning.id);
    }

    @Test
    public void removedJewelsSendAnimatedSoulsToTheScore() {
        play(1);
        FrameSprite soul = (FrameSprite) get(game(), "soulSprite");
        // removeKr runs directly on cell 24; the sprite fetched beforehand must then leave frame
        // 0.
        host.paused(() -> call(game(), "removeKr", 24));
        assertTrue(host.waitFor(() -> soul.getFrameIndex() != 0, 2));
    }

    @Test
    public void collectingTheLastPieceWinsAndATapGoesToThePathMap() {
        play(1);
        host.paused(() -> {
            // Cells 42 to 45, the first four of the bottom row, get ids 101 to 104, and the save
            // is told that no pieces are left and that 4 are on the board.
            for (int p = 0; p < 4; p++)
                tiles()[42 + p].id = 101 + p;
            game().logic.getSave().mosaicPiecesLeft = 0;
            game().logic.getSave().mosaicOnGf = 4;
        });
        // gameMode 1 is the ended state, used both here and when time runs out.
        assertTrue(host.waitFor(() -> (Integer) get(save(), "gameMode") == 1, 4));
        // Read at the win: the refill after the collected pieces may still score a match later.
        int score = game().getLocalScore();
        assertTrue(game().sprites[29].isEnabled());
        assertEquals(4, get(save(), "mosaicCollected"));
        // Winning level 1 moves the profile to level 2 and stores the score read at the win as
        // camp_score.
        assertEquals(2, GameState.gameData.getCurrentProfile().level);
        assertEquals(score, GameState.gameData.getCurrentProfile().camp_score);
        // The tap at the screen centre is sent only once exitDelay has run down to 0.
        assertTrue(host.waitFor(() -> (Float) get(game(), "exitDelay") <= 0, 3));
        host.tap(160, 240);
        assertTrue(host.waitFor(() -> "map_low".equals(host.scene()), 3));
    }

    @Test
    public void aLockedSlotMovesItsLockOntoAJewelThatCannotBeSelected() {
        play(3);
        boolean[] locked = (boolean[]) get(save(), "lockedMosaics");
        int slot = 1;
        // Scans upward from slot 1 for the first locked slot; the loop has no upper bound, so
        // level 3 must have a locked slot at index 1 or higher.
        while (!locked[slot])
            slot++;
        // A copy that is never reassigned, so the lambdas below may use it.
        int piece = slot;
        host.paused(() -> {
            // Puts the piece numbered after the locked slot (id 101 + slot) at cell 42 and counts
            // it as on the board.
            tiles()[42].id = 101 + piece;
            game().logic.getSave().mosaicOnGf++;
        });
        int[] jewel = {-1};
        // Polls until some tile has become locked and the slot's flag has cleared; when several
        // tiles are locked, the highest index is kept.
        assertTrue(host.waitFor(() -> {
            for (int i = 0; i < 49; i++) {
                KrHolder.Kr k = tiles()[i];
                if (k != null && k.locked)
                    jewel[0] = i;
            }
            return jewel[0] >= 0 && !locked[piece];
        }, 3));
        host.run(0.5);
        tapCell(jewel[0]);
        host.run(0.3);
        // Tapping the locked jewel leaves selectedIndex at -1, so it was not selected.
        assertEquals(-1, get(game(), "selectedIndex"));
    }

    @Test
    public void whenTimeRunsOutTheWarningPlaysThenATapRestartsTheLevel() {
        play(1);
        // gameTime set to 20.5 must start timerLoopActive; setting 0.3 afterwards lets the clock
        // run out, which enables sprites[30] and sets gameMode to 1.
        host.paused(() -> set(save(), "gameTime", 20.5f));
        assertTrue(host.waitFor(() -> (Boolean) get(game(), "timerLoopActive"), 3));
        host.paused(() -> set(save(), "gameTime", 0.3f));
        assertTrue(host.waitFor(() -> game().sprites[30].isEnabled() && (Integer) get(save(), "gameMode") == 1, 3));
        assertTrue(host.waitFor(() -> (Float) get(game(), "exitDelay") <= 0, 3));
        host.tap(160, 240);
        // After the tap, gameMode is back to 0 with a clock above 100, which is a fresh timer; the
        // level stays at 1 and the score returns to 0.
        assertTrue(host.waitFor(() -> (Integer) get(save(), "gameMode") == 0 && clock() > 100, 3));
        assertEquals(1, GameState.gameData.getCurrentProfile().level);
        assertEquals(0, game().getLocalScore());
        assertTrue(host.waitFor(this::settled, 8));
    }

    @Test
    public void aBoardWithoutMovesIsReshuffledIdlenessShowsAHintAndScoreShowsABanner() {
        play(1);
        host.paused(() -> {
            // Id (row + column) % 3 + 1 cycles 1, 2, 3 along every row and column, shifted by one
            // per row: row 0 reads 1 2 3 1 2 3 1 and row 1 reads 2 3 1 2 3 1 2, so no two
            // neighbours in a row or column are equal.
            for (int i = 0; i < 49; i++)
                tiles()[i].id = (i / 7 + i % 7) % 3 + 1;
        });
        // The test takes sprites[28] being enabled as the sign of the reshuffle, and then waits
        // for the new board to come to rest.
        assertTrue(host.waitFor(() -> game().sprites[28].isEnabled(), 3));
        assertTrue(host.waitFor(this::settled, 8));
        // idleTime is set just under 15, so one short run crosses it and sprite 23 or 24 must
        // appear; scoreGlow 6 then makes sprite 25 the milestone sprite.
        host.paused(() -> set(game(), "idleTime", 14.9f));
        assertTrue(host.waitFor(() -> game().sprites[23].isEnabled() || game().sprites[24].isEnabled(), 2));
        host.paused(() -> set(game(), "scoreGlow", 6f));
        assertTrue(host.waitFor(() -> get(game(), "milestoneSprite") == game().sprites[25], 2));
    }

    @Test
    public void levelFourIsLockedBehindTheTrialPromptAndBackLeavesIt() {
        // The profile is built by hand here instead of through startLevel: level 4 with one puzzle
        // passed, and finishLevel decides where play goes next.
        host = new GameHost().start();
        assertTrue(host.waitFor(() -> "menu".equals(host.scene()), 10));
        GameState.gameData.tryCreateProfile(0, "Pat");
        GameState.gameData.loadSlotInCurrent(0, false);
        GameState.gameData.getCurrentProfile().level = 4;
        GameState.gameData.getCurrentProfile().puzzles_passed = 1;
        host.paused(() -> GameState.campaign.finishLevel());
        // finishLevel goes to the help scene first; tapping it enters the level scene, where the
        // current screen is active over the level.
        assertTrue(host.waitFor(() -> "help".equals(host.scene()) && !GameState.sceneSwitching, 5));
        host.tap(160, 240);
        assertTrue(host.waitFor(() -> "cardinal".equals(host.scene()) && !GameState.sceneSwitching, 5));
        assertTrue(GameState.currentScreen.isActive());
        host.run(0.5);
        // A tap on the centre, where the colour is checked, leaves that screen active; the back
        // key deactivates it and the menu follows.
        assertTrue(host.shows(160, 240, 0x4A148C));
        host.tap(160, 240);
        assertTrue(GameState.currentScreen.isActive());
        host.key(KeyEvent.KEYCODE_BACK);
        assertFalse(GameState.currentScreen.isActive());
        assertTrue(host.waitFor(() -> "menu".equals(host.scene()), 3));
    }

    @Test
    public void saveAndExitInALevelResumesItOnTheNextStart() {
        play(1);
        int[] hit = findSwap(true);
        tapCell(hit[0]);
        tapCell(hit[1]);
        assertTrue(host.waitFor(() -> game().getLocalScore() >= 3, 3));
        assertTrue(host.waitFor(this::settled, 5));
        // Back is pressed once the board has settled, and the ids, score and clock are recorded
        // after it, so the later comparison uses the values at the moment of saving.
        host.key(KeyEvent.KEYCODE_BACK);
        int[] ids = new int[49];
        for (int i = 0; i < 49; i++)
            ids[i] = tiles()[i].id;
        int score = game().getLocalScore();
        float time = clock();
        assertTrue(host.click("SAVE AND EXIT"));
        // game.dat in the activity's files directory is the file written by SAVE AND EXIT.
        assertTrue(new File(host.activity.getFilesDir(), "game.dat").exists());
        host.stop();
        host = new GameHost().start();
        // The restarted host goes straight into the level scene without passing through the menu.
        assertTrue(host.waitFor(() -> "cardinal".equals(host.scene()) && !GameState.sceneSwitching, 8));
        assertEquals(score, game().getLocalScore());
        // The clock is compared to within 2, which allows for time counted around the save and the
        // restart.
        assertEquals(time, clock(), 2);
        for (int i = 0; i < 49; i++)
            assertEquals(ids[i], tiles()[i].id);
    }
}
