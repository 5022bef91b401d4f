/*
 * Builds the main activity under Robolectric and checks that onCreate has filled the six shared
 * GameState references, from engine to sound player, and left main.dat in the app's files
 * directory.
 */
package game.jewelxmas;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void onCreateRegistersTheEngineAndWritesMainDat() {
        main activity = Robolectric.buildActivity(main.class).setup().get();
        assertNotNull(GameState.gameEngine);
        assertNotNull(GameState.campaign);
        assertNotNull(GameState.scheduler);
        assertNotNull(GameState.screenManager);
        assertNotNull(GameState.gameData);
        assertNotNull(GameState.soundPlayer);
        assertTrue(new File(activity.getFilesDir(), "main.dat").exists());
    }
}
