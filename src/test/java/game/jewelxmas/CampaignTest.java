/*
 * Two styles of check: flows that start the game thread through GameHost, reach the menu with a
 * set profile, ask CampaignController for a screen while the thread is paused, then wait and tap
 * through it; and direct checks with no thread, where routing is followed by one scheduler step,
 * or rule pages and the solved test are read straight off their screens.
 */
package game.jewelxmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import game.engine.GameView;
import game.engine.Scene;

/** The screens between levels, reached through CampaignController as the game reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CampaignTest {
    private GameHost host;

    @After
    public void stop() {
        if (host != null)
            host.stop();
    }

    private static Object get(Object owner, String name) {
        return GameHost.field(owner, name);
    }

    private Scene scene(String name) {
        return GameState.screenManager.getScene(name);
    }

    /**
     * The named scene is current and no switch is still under way, so its elements are ready to
     * read.
     */
    private boolean on(String name) {
        return name.equals(host.scene()) && !GameState.sceneSwitching;
    }

    /** The game at the menu, with a current profile at that level and puzzle count. */
    private void profile(int level, int puzzles) {
        host = new GameHost().start();
        assertTrue(host.waitFor(() -> on("menu"), 10));
        // The level and count are written after loading, so the load cannot overwrite them.
        GameState.gameData.tryCreateProfile(0, "Pat");
        GameState.gameData.getSaveData().currentSlot = 0;
        GameState.gameData.loadSlotInCurrent(0, false);
        GameState.gameData.getCurrentProfile().level = level;
        GameState.gameData.getCurrentProfile().puzzles_passed = puzzles;
    }

    @Test
    public void aNewProfileReadsTheRulesAndATapStartsLevelOne() {
        profile(0, 0);
        // Level 0 routes to the rules, headed "Main Rules"; after half a second a tap at the
        // centre opens the level screen and raises the level to 1.
        host.paused(() -> GameState.campaign.routeToScreen(false));
        assertTrue(host.waitFor(() -> on("help"), 5));
        assertEquals("Main Rules", ((String[]) get(scene("help").getElementByName("text0"), "lines"))[0]);
        host.run(0.5);
        host.tap(160, 240);
        assertTrue(host.waitFor(() -> on("cardinal"), 5));
        assertEquals(1, GameState.gameData.getCurrentProfile().level);
    }

    @Test
    public void thePathMapShowsTheGroupsFlagsWithSnowThenMovesOn() {
        profile(3, 0);
        // At level 3 flags f1 and f2 are on and f3 off; the snow clock must advance over one
        // second, and the map moves on to the level screen by itself within 8 s.
        host.paused(() -> GameState.campaign.showLowMap());
        assertTrue(host.waitFor(() -> on("map_low"), 5));
        Scene map = scene("map_low");
        assertTrue(map.getElementByName("f1").isEnabled() && map.getElementByName("f2").isEnabled());
        assertFalse(map.getElementByName("f3").isEnabled());
        float snow = (Float) get(GameState.campaign.effects, "time");
        host.run(1);
        assertTrue((Float) get(GameState.campaign.effects, "time") > snow);
        assertTrue(host.waitFor(() -> on("cardinal"), 8));
    }

    @Test
    public void theBonusPuzzleIsSolvedBySwappingNeighboursAndThenCounted() {
        profile(4, 0);
        host.paused(() -> GameState.campaign.showLevelBonus());
        assertTrue(host.waitFor(() -> on("bonus"), 5));
        Scene bonus = scene("bonus");
        @SuppressWarnings("unchecked")
        List<Integer> order = (List<Integer>) get(bonus, "order");
        assertTrue(host.waitFor(() -> (Boolean) get(bonus, "inputEnabled"), 5));
        // Puts pieces 0 to 8 home in turn: below its home row a piece first moves sideways toward
        // the home column, then up; on the home row it moves left. Home 0 at cell 5 goes 5, 4, 3,
        // 0. Swaps only touch cells at or after home, so placed pieces stay. Cell c is tapped at
        // c%3*80+80, c/3*80+97, e.g. cell 4 at 160, 177.
        for (int home = 0; home < 9; home++) {
            int at = order.indexOf(home);
            while (at != home) {
                int next = at % 3 != home % 3 && at / 3 > home / 3 ? at + (home % 3 > at % 3 ? 1 : -1)
                        : at / 3 > home / 3 ? at - 3 : at - 1;
                host.tap(at % 3 * 80 + 80, at / 3 * 80 + 97);
                host.tap(next % 3 * 80 + 80, next / 3 * 80 + 97);
                // finishReady is accepted too, as after the completing swap input need not come
                // back on.
                assertTrue(host.waitFor(() -> (Boolean) get(bonus, "inputEnabled") || (Boolean) get(bonus, "finishReady"), 3));
                at = next;
            }
        }
        assertTrue(host.waitFor(() -> (Boolean) get(bonus, "finishReady"), 3));
        host.tap(160, 240);
        assertTrue(host.waitFor(() -> on("map_high"), 5));
        assertEquals(1, GameState.gameData.getCurrentProfile().puzzles_passed);
    }

    @Test
    public void theBellMapMarksThePassedPuzzlesAndATapLeadsToTheNextRules() {
        // With one puzzle passed at level 4, c2 and the touch prompt come on within 7 s and c3
        // stays off; the tap then opens the rules headed "Firework".
        profile(4, 1);
        host.paused(() -> GameState.campaign.completePuzzle());
        assertTrue(host.waitFor(() -> on("map_high"), 5));
        Scene map = scene("map_high");
        assertTrue(host.waitFor(() -> map.getElementByName("c2").isEnabled() && map.getElementByName("touch").isEnabled(), 7));
        assertFalse(map.getElementByName("c3").isEnabled());
        host.tap(160, 240);
        assertTrue(host.waitFor(() -> on("help"), 5));
        assertEquals("Firework", ((String[]) get(scene("help").getElementByName("text0"), "lines"))[0]);
    }

    /** Names of the screens that CampaignController asks for, after the switch has run. */
    private String routed(Runnable route) {
        route.run();
        // A 0.6 s scheduler step lets the queued switch run, so the current name is the routed
        // screen.
        GameState.scheduler.updateTasks(0.6f);
        return GameState.screenManager.getCurrentSceneName();
    }

    @Test
    public void eachLevelAndPuzzleCountRoutesToItsScreen() {
        host = new GameHost();
        // Empty scenes under each name let switches finish without any real screen's loading or
        // drawing.
        for (String name : new String[] {"menu", "cardinal", "map_low", "bonus", "map_high", "help"})
            GameState.screenManager.registerScene(name, new Scene() {
                public void onStart() {}
                public void onLoaded() {}
                public void onTick(float dt) {}
                public void draw(Canvas canvas) {}
                public boolean onEvent(GameView.InputEvent event) { return false; }
            });
        DataHolder.SaveDataProfile p = GameState.gameData.getCurrentProfile();
        CampaignController campaign = GameState.campaign;
        // Each pair is a bonus level and the puzzles passed before it: with that count the puzzle
        // is open and routing picks it; one more, e.g. 2 at level 8, picks the bell map.
        int[][] bonusLevels = {{4, 0}, {8, 1}, {13, 2}, {17, 3}, {24, 4}, {29, 5}, {36, 6}};
        for (int[] lp : bonusLevels) {
            p.level = lp[0];
            p.puzzles_passed = lp[1];
            assertEquals("bonus", routed(() -> campaign.routeToScreen(false)));
            p.puzzles_passed = lp[1] + 1;
            assertEquals("map_high", routed(() -> campaign.routeToScreen(false)));
        }
        p.level = 0;
        assertEquals("help", routed(() -> campaign.routeToScreen(false)));
        p.level = 5;
        assertEquals("cardinal", routed(() -> campaign.routeToScreen(false)));
        p.view = "map_low";
        assertEquals("map_low", routed(() -> campaign.routeToScreen(true)));
        // Bonus levels go to the puzzle, levels 2, 6 and 11 to the rules, every other level up to
        // 36 to the level screen.
        List<Integer> toBonus = Arrays.asList(4, 8, 13, 17, 24, 29, 36), toHelp = Arrays.asList(2, 6, 11);
        for (int level = 2; level <= 36; level++) {
            p.level = level;
            String expected = toBonus.contains(level) ? "bonus" : toHelp.contains(level) ? "help" : "cardinal";
            assertEquals("level " + level, expected, routed(campaign::showLevelBonus));
        }
        // At level 36, left by the loop, finishing returns to the menu; at level 12 it opens the
        // rules.
        assertEquals("menu", routed(campaign::finishLevel));
        p.level = 12;
        assertEquals("help", routed(campaign::finishLevel));
        p.level = 35;
        // From level 35, 700 points move the profile to 36; 300 more leave it there while the
        // score totals 1000.
        campaign.addCampScore(700);
        assertEquals(36, p.level);
        campaign.addCampScore(300);
        assertEquals(36, p.level);
        assertEquals(1000, p.camp_score);
    }

    @Test
    public void theRulePageFollowsTheLevel() {
        host = new GameHost();
        LevelRulesScreen rules = new LevelRulesScreen();
        // Pairs of level and expected rule page; level 3 has none, shown as -1.
        int[][] pages = {{0, 0}, {2, 3}, {4, 8}, {6, 1}, {8, 2}, {11, 4}, {13, 5}, {17, 9}, {24, 6}, {29, 7}, {3, -1}};
        for (int[] lp : pages) {
            GameState.gameData.getCurrentProfile().level = lp[0];
            assertEquals("level " + lp[0], lp[1], rules.getRuleIndex());
        }
    }

    @Test
    public void aPuzzleIsSolvedOnlyWhenEveryPieceIsHome() throws Exception {
        BonusPuzzleScreen puzzle = new BonusPuzzleScreen();
        @SuppressWarnings("unchecked")
        List<Integer> order = (List<Integer>) get(puzzle, "order");
        Method solved = BonusPuzzleScreen.class.getDeclaredMethod("isSolved");
        solved.setAccessible(true);
        order.addAll(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8));
        assertTrue((Boolean) solved.invoke(puzzle));
        order.set(7, 8);
        order.set(8, 7);
        assertFalse((Boolean) solved.invoke(puzzle));
    }
}
