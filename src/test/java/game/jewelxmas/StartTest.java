/*
 * Follows the started host from the loading scene to the menu, checking sampled pixels and the
 * play button's settled place, and checks that the statistics line leaves the engine thread alive.
 */
package game.jewelxmas;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import game.engine.TextLabel;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private GameHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theLoadingScreenLeadsToTheMenu() {
        host = new GameHost().start();
        assertTrue(host.waitFor(() -> "loading".equals(host.scene()), 5));
        // Sampled during loading but asserted only after the menu checks, so a wrong splash colour
        // still lets the rest run.
        boolean splash = host.shows(160, 240, 0xC8E6C9);
        assertTrue(host.waitFor(() -> "menu".equals(host.scene()), 10));
        MenuLevel menu = (MenuLevel) GameState.screenManager.getScene("menu");
        TextLabel play = (TextLabel) menu.getElementByName("but_play");
        // Settled means interactive and at y 100, and the extra half second lets that frame be
        // drawn before sampling.
        assertTrue(host.waitFor(() -> play.isInteractive() && play.getY() == 100, 5));
        host.run(0.5);
        assertTrue(splash);
        assertTrue(host.shows(250, 110, 0x1565C0));
    }

    @Test
    public void theStatisticsLineLeavesTheGameThreadRunning() {
        host = new GameHost().start();
        assertTrue(host.waitFor(() -> "menu".equals(host.scene()), 15));
        GameState.showStatistics = true;
        host.run(1.5);
        assertTrue(GameState.gameEngine.getThread().isAlive());
    }
}
