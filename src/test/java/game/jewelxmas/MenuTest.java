/*
 * Exercises the start menu through screen taps, key presses and Android dialogs: profile creation
 * and naming rules, selection, deletion, muting, outside links, exit and back handling, pause with
 * the options menu, and the rating prompt. Menu elements are looked up by name as TextLabel
 * objects. Waits check their position and whether they take input, so taps land only after the
 * elements stop moving. Profiles are stored as files named by slot index, such as 0.dat for row 1,
 * and several tests check for them on disk.
 */
package game.jewelxmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import app.rating.RateAppPrompt;
import game.engine.TextLabel;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
    private GameHost host;

    @After
    public void stop() {
        host.stop();
    }

    private MenuLevel menu() {
        // Fetched again on each call, so after a restart it refers to the new host's menu.
        return (MenuLevel) GameState.screenManager.getScene("menu");
    }

    private TextLabel label(String name) {
        return (TextLabel) menu().getElementByName(name);
    }

    /** Starts the game and waits for the menu's buttons to settle. */
    private void startMenu() {
        host = new GameHost().start();
        // The exit button standing at y 400 and taking input is the sign that the menu is in
        // place; 15 gives room for a first start.
        assertTrue(host.waitFor(() -> "menu".equals(host.scene()) && !GameState.sceneSwitching && label("but_exit").isInteractive()
                && label("but_exit").getY() == 400, 15));
    }

    /** Waits for the profile rows to settle and take input. */
    private void profilesReady() {
        // Row 7 is the last row, and it has settled when its empty field is at x 76 or, for a slot
        // that holds a profile, when its text field is at x 32.
        assertTrue(host.waitFor(() -> label("but_main_menu").isInteractive() && label("but_main_menu").isEnabled()
                && (label("empty_field7").isEnabled() ? label("empty_field7").getX() == 76 : label("text_field7").getX() == 32), 8));
    }

    private void openProfiles() {
        // (160, 184) opens the profile list.
        host.tap(160, 184);
        profilesReady();
    }

    private int rowY(int row) {
        // Vertical centre of a profile row: rows start at 119 and are 41 apart, plus 18, so row 1
        // is at 137 and row 2 at 178.
        return 119 + 41 * (row - 1) + 18;
    }

    private void answer(String button) {
        // Dialogs open asynchronously, so the helper waits for one before clicking a button by its
        // label and asserts the click's result.
        assertTrue(host.waitFor(() -> host.dialog() != null, 5));
        assertTrue(host.click(button));
    }

    private File file(String name) {
        // Profile slot files are stored in the activity's own files directory.
        return new File(host.activity.getFilesDir(), name);
    }

    @Test
    public void aNamedProfileIsCreatedFromAnEmptyRow() {
        startMenu();
        openProfiles();
        // Row 2 maps to slot 1, so the new profile is saved as 1.dat and slot 1 becomes current.
        host.tap(150, rowY(2));
        assertTrue(host.waitFor(() -> host.dialog() != null, 5));
        host.type("Alice");
        assertTrue(host.click("OK"));
        assertTrue(host.waitFor(() -> file("1.dat").exists() && label("text_field2").isEnabled(), 5));
        DataHolder.SaveDataProfile saved = new DataHolder.SaveDataProfile();
        assertTrue(GameState.gameData.loadProfile(1, saved));
        assertEquals("Alice", saved.name);
        assertEquals(1, GameState.gameData.getSaveData().currentSlot);
        // Once the row is named, its empty field is disabled and its text field enabled.
        assertFalse(label("empty_field2").isEnabled());
    }

    @Test
    public void nameEntryRefusesEmptyAndTakenNamesAndCancels() {
        startMenu();
        // Slot 0 receives the name Bob directly, which makes Bob a taken name for the second
        // attempt.
        GameState.gameData.tryCreateProfile(0, "Bob");
        openProfiles();
        host.tap(150, rowY(2));
        // OK is pressed with nothing typed; the dialog that follows has its positive button
        // (DialogInterface.BUTTON_POSITIVE, -1) not VISIBLE (0), so it differs from the entry
        // dialog.
        answer("OK");
        assertTrue(host.waitFor(() -> host.dialog() != null && host.dialog().getButton(-1).getVisibility() != 0, 5));
        assertTrue(host.click("OK"));
        host.tap(150, rowY(2));
        assertTrue(host.waitFor(() -> host.dialog() != null, 5));
        host.type("Bob");
        assertTrue(host.click("OK"));
        // The taken name brings a dialog with both its positive button and its negative button
        // (-2) hidden, and its OK is clicked.
        assertTrue(host.waitFor(() -> host.dialog() != null && host.dialog().getButton(-2).getVisibility() != 0
                && host.dialog().getButton(-1).getVisibility() != 0, 5));
        assertTrue(host.click("OK"));
        host.tap(150, rowY(2));
        assertTrue(host.waitFor(() -> host.dialog() != null, 5));
        host.type("Carol");
        // Cancelling after typing writes nothing: 1.dat does not exist and row 2 still takes
        // input.
        assertTrue(host.click("CANCEL"));
        host.run(1);
        assertFalse(file("1.dat").exists());
        assertTrue(label("empty_field2").isInteractive());
    }

    @Test
    public void aNamedRowPlaysItsProfile() {
        startMenu();
        // Slot 3 appears on row 4, so row 4 is tapped; YES plays that profile, the help scene
        // follows and slot 3 is current.
        GameState.gameData.tryCreateProfile(3, "Dora");
        openProfiles();
        host.tap(150, rowY(4));
        answer("YES");
        assertTrue(host.waitFor(() -> "help".equals(host.scene()), 5));
        assertEquals(3, GameState.gameData.getSaveData().currentSlot);
        assertEquals("Dora", GameState.gameData.getCurrentProfile().name);
    }

    @Test
    public void playContinuesTheCurrentProfileOrOpensTheProfiles() {
        startMenu();
        // With no current profile, Play at (160, 124) opens the profile list instead of a game.
        host.tap(160, 124);
        profilesReady();
        // Eve is created and made current after the list has opened; (160, 450) leaves the list,
        // Play back at y 100 means the menu has settled, and Play then goes to the help scene.
        GameState.gameData.tryCreateProfile(0, "Eve");
        GameState.gameData.getSaveData().currentSlot = 0;
        host.tap(160, 450);
        assertTrue(host.waitFor(() -> label("but_play").isInteractive() && label("but_play").getY() == 100, 8));
        host.tap(160, 124);
        assertTrue(host.waitFor(() -> "help".equals(host.scene()), 5));
    }

    @Test
    public void deleteAsksAndOnlyYesDeletes() {
        startMenu();
        GameState.gameData.tryCreateProfile(0, "Fay");
        openProfiles();
        // (18, 135) is at the left end of row 1 and acts on slot 0; NO keeps 0.dat on disk, and
        // YES removes it so that the row shows its empty field.
        host.tap(18, 135);
        answer("NO");
        host.run(0.5);
        assertTrue(file("0.dat").exists());
        host.tap(18, 135);
        answer("YES");
        assertTrue(host.waitFor(() -> !file("0.dat").exists(), 5));
        assertTrue(host.waitFor(() -> label("empty_field1").isEnabled(), 5));
    }

    @Test
    public void soundButtonsMuteAndTheChoiceSurvivesARestart() {
        startMenu();
        assertTrue(label("snd_button_on").isEnabled());
        // (30, 120) toggles sound: the on and off buttons swap, and the muted state is checked
        // again after a full stop and start of the host.
        host.tap(30, 120);
        assertTrue(host.waitFor(() -> label("snd_button_off").isEnabled(), 3));
        assertFalse(label("snd_button_on").isEnabled());
        assertTrue(GameState.soundPlayer.isMuted());
        host.stop();
        startMenu();
        assertTrue(GameState.soundPlayer.isMuted());
        assertTrue(label("snd_button_off").isEnabled());
        host.tap(30, 120);
        assertTrue(host.waitFor(() -> label("snd_button_on").isEnabled(), 3));
        assertFalse(GameState.soundPlayer.isMuted());
    }

    @Test
    public void scoresCreditsAndFullVersionOpenTheirPages() {
        startMenu();
        // Each of the three buttons starts an ACTION_VIEW intent. getNextStartedActivity removes
        // the intent it returns, so each later peek sees only the next button's intent. The
        // activity stays open after all three taps.
        host.tap(160, 304);
        assertTrue(host.waitFor(() -> shadowOf(host.activity).peekNextStartedActivity() != null, 3));
        Intent scores = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, scores.getAction());
        assertTrue(scores.getDataString().startsWith("http://games.example/"));
        host.run(0.5);
        host.tap(160, 364);
        assertTrue(host.waitFor(() -> shadowOf(host.activity).peekNextStartedActivity() != null, 3));
        assertEquals("http://games.example/index_ad.php", shadowOf(host.activity).getNextStartedActivity().getDataString());
        host.run(0.5);
        host.tap(160, 244);
        assertTrue(host.waitFor(() -> shadowOf(host.activity).peekNextStartedActivity() != null, 3));
        assertTrue(shadowOf(host.activity).getNextStartedActivity().getDataString()
                .startsWith("https://play.google.com/store/apps/details?id="));
        assertFalse(host.activity.isFinishing());
    }

    @Test
    public void exitAsksAndYesSavesAndFinishes() {
        startMenu();
        // (160, 424) is the exit button; NO returns to the menu with the activity still open, and
        // YES finishes the activity and sets userExit in the save data.
        host.tap(160, 424);
        answer("NO");
        assertTrue(host.waitFor(() -> label("but_exit").isInteractive(), 3));
        assertFalse(host.activity.isFinishing());
        host.tap(160, 424);
        answer("YES");
        assertTrue(host.waitFor(() -> host.activity.isFinishing(), 5));
        assertTrue(GameState.gameData.getSaveData().userExit);
    }

    @Test
    public void backOnTheMenuAsksToQuit() {
        startMenu();
        // Back on the menu opens its dialog at once and pauses the engine thread, so no wait is
        // needed; NO resumes the thread, and YES finishes the activity immediately.
        host.key(KeyEvent.KEYCODE_BACK);
        assertNotNull(host.dialog());
        assertTrue(GameState.gameEngine.getThread().isPaused());
        assertTrue(host.click("NO"));
        assertFalse(GameState.gameEngine.getThread().isPaused());
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.click("YES"));
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void backInAGameScreenReturnsToTheMenuOrSavesAndExits() {
        startMenu();
        GameState.gameData.tryCreateProfile(0, "Gus");
        // As in the level tests, startSlot runs inside host.paused; the new profile leads into the
        // help scene.
        host.paused(() -> GameState.campaign.startSlot(0));
        assertTrue(host.waitFor(() -> "help".equals(host.scene()), 5));
        host.run(1);
        host.key(KeyEvent.KEYCODE_BACK);
        // CANCEL closes the back dialog and lets the engine thread run again.
        assertTrue(host.click("CANCEL"));
        assertFalse(GameState.gameEngine.getThread().isPaused());
        host.key(KeyEvent.KEYCODE_BACK);
        // RETURN TO MENU leaves the profile in place, so the next startSlot(0) goes back into the
        // help scene.
        assertTrue(host.click("RETURN TO MENU"));
        assertTrue(host.waitFor(() -> "menu".equals(host.scene()) && !GameState.sceneSwitching && label("but_play").isInteractive(), 5));
        host.paused(() -> GameState.campaign.startSlot(0));
        assertTrue(host.waitFor(() -> "help".equals(host.scene()), 5));
        host.run(1);
        host.key(KeyEvent.KEYCODE_BACK);
        // SAVE AND EXIT finishes the activity and stores the current view name, help, in slot 0's
        // profile.
        assertTrue(host.click("SAVE AND EXIT"));
        assertTrue(host.activity.isFinishing());
        DataHolder.SaveDataProfile saved = new DataHolder.SaveDataProfile();
        assertTrue(GameState.gameData.loadProfile(0, saved));
        assertEquals("help", saved.view);
    }

    @Test
    public void pauseDimsTheGameAndResumeGoesOn() {
        startMenu();
        // onPause, called directly, pauses the engine thread, and after a run the centre pixel
        // shows the given colour; onResume unpauses it.
        host.activity.onPause();
        assertTrue(GameState.gameEngine.getThread().isPaused());
        host.run(0.5);
        assertTrue(host.shows(160, 240, 0xE0E0E0));
        host.activity.onResume();
        assertFalse(GameState.gameEngine.getThread().isPaused());
        // RoboMenu gives the activity a menu to fill outside a device; items 1 to 4 in turn pause,
        // resume, mute and unmute.
        RoboMenu menu = new RoboMenu(host.activity);
        host.activity.onCreateOptionsMenu(menu);
        assertEquals(4, menu.size());
        host.activity.onOptionsItemSelected(menu.findItem(1));
        assertTrue(GameState.gameEngine.getThread().isPaused());
        host.activity.onOptionsItemSelected(menu.findItem(2));
        assertFalse(GameState.gameEngine.getThread().isPaused());
        host.activity.onOptionsItemSelected(menu.findItem(3));
        assertTrue(GameState.soundPlayer.isMuted());
        host.activity.onOptionsItemSelected(menu.findItem(4));
        assertFalse(GameState.soundPlayer.isMuted());
    }

    @Test
    public void theRatingPromptComesAtItsThresholdsAndItsButtonsGoOn() throws Exception {
        // These RateAppPrompt flags are static, so they can keep values from an earlier test in
        // the same process; setting them to false lets the prompt be decided from the stored state
        // alone.
        for (String flag : new String[] {"launchRecorded", "eligible", "promptShown"}) {
            Field f = RateAppPrompt.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.set(null, false);
        }
        // A host that has not been started still gives access to the activity and its files, so
        // the profile and preferences can be prepared before the real start.
        host = new GameHost();
        GameState.gameData.tryCreateProfile(0, "Ivy");
        GameState.gameData.loadSlotInCurrent(0, false);
        GameState.gameData.getCurrentProfile().level = 4;
        GameState.gameData.getSaveData().currentSlot = 0;
        GameState.gameData.saveCurrentSlot();
        SharedPreferences prefs = host.activity.getSharedPreferences("rateappplease", Context.MODE_PRIVATE);
        // A launch count of 4, a first launch two days back (2 * 86400000 ms) and a level 4
        // profile are the state under which the prompt must appear on the next start.
        prefs.edit().putLong("launch_count", 4).putLong("date_firstlaunch", System.currentTimeMillis() - 2 * 86400000L).commit();
        host.stop();
        startMenu();
        assertTrue(host.waitFor(() -> host.dialog() != null, 5));
        assertTrue(host.click("Rate"));
        assertFalse(GameState.gameEngine.getThread().isPaused());
        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertTrue(shadowOf(host.activity).getNextStartedActivity().getDataString().startsWith("market://details?id="));
        // Without a store to open the link, Rate leaves the game running.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        // showDialog opens the prompt directly, this time with activity checks switched on.
        RateAppPrompt.showDialog(host.activity);
        assertTrue(host.waitFor(() -> host.dialog() != null, 5));
        assertTrue(host.click("Rate"));
        assertFalse(GameState.gameEngine.getThread().isPaused());
    }
}
