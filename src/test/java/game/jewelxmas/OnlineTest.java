/*
 * Runs profile sync, restore and news against a GameServer that each test starts on a free local
 * port, with news items supplied as numbered properties files in a temporary folder. Each host
 * start sets the device id first, so a test can restore a profile onto the same device or make two
 * devices ask for one name. Sync completion is read from the data holder's private
 * onlineSyncPending flag. The packet test builds and decodes messages directly to check the
 * encoding both ends share.
 */
package game.jewelxmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import game.engine.ByteCodec;
import game.engine.TextLabel;

/** Profile sync, restore and news against the stand-in server, started here on a free port. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineTest {
    /**
     * The server reads news from this folder's root; each file is named by its news code, as
     * 7.properties is below.
     */
    @Rule
    public TemporaryFolder news = new TemporaryFolder();
    private GameServer server;
    private GameHost host;

    @Before
    public void startServer() throws Exception {
        server = new GameServer(news.getRoot());
        // start(0) lets the server pick a free port and returns it; the client's address is set
        // before any host is created.
        ByteCodec.serverAddress = "http://localhost:" + server.start(0);
    }

    @After
    public void stop() {
        // The host, when one was created, is stopped before the server.
        if (host != null)
            host.stop();
        server.stop();
    }

    private MenuLevel menu() {
        return (MenuLevel) GameState.screenManager.getScene("menu");
    }

    private TextLabel label(String name) {
        return (TextLabel) menu().getElementByName(name);
    }

    private void startMenu(String imei) {
        // Set before the host starts, so the game starts up with this device id.
        GameHost.device(imei);
        host = new GameHost().start();
        assertTrue(host.waitFor(() -> "menu".equals(host.scene()) && !GameState.sceneSwitching && label("but_exit").isInteractive(), 15));
    }

    private void openProfiles() {
        host.tap(160, 184);
        // Waits for row 7's empty field to stand at x 76, so these tests expect slot 7 to be
        // empty.
        assertTrue(host.waitFor(() -> label("but_main_menu").isInteractive() && label("but_main_menu").isEnabled()
                && label("empty_field7").getX() == 76, 8));
    }

    /** Creates a named profile through the menu and waits for the server's answer to its sync. */
    private void createProfile(String name) {
        openProfiles();
        // (150, 137) is the centre of row 1, which is slot 0.
        host.tap(150, 137);
        assertTrue(host.waitFor(() -> host.dialog() != null, 5));
        host.type(name);
        assertTrue(host.click("OK"));
        // The wait ends once row 1 shows the name; tests that need the server's answer then wait
        // on synced().
        assertTrue(host.waitFor(() -> label("text_field1").isEnabled(), 5));
    }

    private boolean synced() {
        // True once the data holder has no sync waiting.
        return !(Boolean) GameHost.field(GameState.gameData, "onlineSyncPending");
    }

    private void clearInstall() {
        // Stops the host and then deletes each entry of the files directory, so the next start
        // finds no local profiles.
        host.stop();
        for (File f : host.activity.getFilesDir().listFiles())
            f.delete();
    }

    @Test
    public void aSyncedProfileIsRestoredIntoAnEmptyInstall() {
        startMenu("356938035643809");
        createProfile("Kim");
        assertTrue(host.waitFor(this::synced, 10));
        // After the sync succeeds, local files are wiped and the same device id starts again.
        clearInstall();
        startMenu("356938035643809");
        openProfiles();
        assertTrue(label("empty_field1").isEnabled());
        // DPAD_CENTER is held down until the dialog appears and is released only afterwards; YES
        // brings the profile back into slot 0.
        host.keyDown(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.waitFor(() -> host.dialog() != null, 6));
        host.keyUp(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.click("YES"));
        // The limit of 12 allows for the download and for the row moving to x 32.
        assertTrue(host.waitFor(() -> label("text_field1").isEnabled() && label("text_field1").getX() == 32, 12));
        DataHolder.SaveDataProfile restored = new DataHolder.SaveDataProfile();
        assertTrue(GameState.gameData.loadProfile(0, restored));
        assertEquals("Kim", restored.name);
    }

    @Test
    public void withoutADeviceIdTheRestoreIsRefused() {
        startMenu(null);
        // With a null device id the game uses this fixed id, and the restore dialog then offers OK
        // but no YES.
        assertEquals("666666666666666", GameState.deviceId);
        openProfiles();
        host.keyDown(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.waitFor(() -> host.dialog() != null, 6));
        host.keyUp(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(host.click("YES"));
        assertTrue(host.click("OK"));
    }

    @Test
    public void aNameHeldByAnotherDeviceAsksForAnother() {
        startMenu("111111111111111");
        createProfile("Lou");
        assertTrue(host.waitFor(this::synced, 10));
        clearInstall();
        // A second device id asking for the same name gets a dialog; after OK the profile becomes
        // Lou2, is saved in slot 0 and no name entry remains pending.
        startMenu("222222222222222");
        createProfile("Lou");
        assertTrue(host.waitFor(() -> host.dialog() != null, 10));
        assertTrue(host.click("OK"));
        assertTrue(host.waitFor(() -> "Lou2".equals(GameState.gameData.getCurrentProfile().name)
                && !GameState.gameData.isNameEntryPending(), 5));
        DataHolder.SaveDataProfile saved = new DataHolder.SaveDataProfile();
        assertTrue(GameState.gameData.loadProfile(0, saved));
        assertEquals("Lou2", saved.name);
    }

    @Test
    public void aNewsItemIsFetchedAndShownOnTheMenuAndItsButtonOpensTheLink() throws Exception {
        // The keys type, text, url and title make up the item, and the file name gives its code 7,
        // which the game stores in news_code.dat.
        Files.write(news.newFile("7.properties").toPath(),
                "type=0\ntext=Snow tonight\nurl=http://games.example/news\ntitle=News\n".getBytes("UTF-8"));
        startMenu("356938035643809");
        File stored = new File(host.activity.getFilesDir(), "news.dat");
        assertTrue(host.waitFor(stored::exists, 5));
        assertEquals(7, ByteCodec.readInt("news_code.dat"));
        NewsPanel panel = (NewsPanel) GameHost.field(GameState.screenManager, "uiLayer");
        assertFalse(panel.isActive());
        // The panel stays hidden straight after the fetch; backdating news.dat by two days and
        // switching to the menu again makes it show.
        stored.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        host.paused(() -> GameState.screenManager.switchScene("menu"));
        assertTrue(host.waitFor(panel::isActive, 5));
        host.run(3.5);
        // Tapped at (265, 445), the offsets summed; this opens the item's url, deletes news.dat
        // and hides the panel.
        host.tap(2 + 243 + 20, 480 - 120 - 3 + 68 + 20);
        assertTrue(host.waitFor(() -> shadowOf(host.activity).peekNextStartedActivity() != null, 3));
        assertEquals("http://games.example/news", shadowOf(host.activity).getNextStartedActivity().getDataString());
        assertFalse(stored.exists());
        assertFalse(panel.isActive());
    }

    @Test
    public void theNewsCloseBoxDeletesTheItem() throws Exception {
        // An item of type 1 with only a text; tapping (296, 374) closes it, deletes news.dat and
        // starts no activity.
        Files.write(news.newFile("3.properties").toPath(), "type=1\ntext=Closed\n".getBytes("UTF-8"));
        startMenu("356938035643809");
        File stored = new File(host.activity.getFilesDir(), "news.dat");
        assertTrue(host.waitFor(stored::exists, 5));
        stored.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        NewsPanel panel = (NewsPanel) GameHost.field(GameState.screenManager, "uiLayer");
        host.paused(() -> GameState.screenManager.switchScene("menu"));
        assertTrue(host.waitFor(panel::isActive, 5));
        host.run(3.5);
        host.tap(296, 374);
        assertTrue(host.waitFor(() -> !panel.isActive(), 2));
        assertFalse(stored.exists());
        assertEquals(null, shadowOf(host.activity).peekNextStartedActivity());
    }

    @Test
    public void aFailedSyncIsRetriedTenSecondsLater() throws Exception {
        // The regex drops everything up to the last colon and leaves the port, so the server can
        // come back at the same address.
        int port = Integer.parseInt(ByteCodec.serverAddress.replaceAll(".*:", ""));
        // Stopped before the host starts, so the sync after the profile is made fails.
        server.stop();
        startMenu("356938035643809");
        createProfile("Max");
        // The data holder's timer passing 5 shows that the countdown to a retry is running while
        // the server is down; the server restarted on the old port must then receive the retry
        // within 15.
        assertTrue(host.waitFor(() -> (Float) GameHost.field(GameState.gameData, "timer") > 5, 5));
        server = new GameServer(news.getRoot());
        server.start(port);
        assertTrue(host.waitFor(this::synced, 15));
    }

    @Test
    public void packetsRoundTripBetweenTheClientAndTheStandIn() throws Exception {
        host = new GameHost();
        DataSyncThread client = new DataSyncThread();
        // buildRequest writes hex text into charBuffer and returns its length. Decoded to bytes,
        // the request passes GameServer.open and holds the code 3 as an int at offset 0, followed
        // by the 15-character device id at offset 4.
        int length = client.buildRequest(3, null, "356938035643809");
        char[] chars = (char[]) GameHost.field(client, "charBuffer");
        byte[] request = GameServer.fromHex(new String(chars, 0, length));
        assertTrue(GameServer.open(request));
        assertEquals(3, GameServer.readInt(request, 0));
        assertEquals("356938035643809", new String(request, 4, 15, "ISO-8859-1"));

        // The reply is a 5-byte payload that the server seals and hex-encodes; decodeChars returns
        // the payload length 5 and puts the code in out[0].
        byte[] reply = GameServer.toHex(GameServer.seal(new byte[] {3, 0, 0, 0, 0}));
        char[] replyChars = new String(reply, "US-ASCII").toCharArray();
        Method decode = DataSyncThread.class.getDeclaredMethod("decodeChars", char[].class, int.class, byte[].class, byte[].class);
        decode.setAccessible(true);
        byte[] out = new byte[100];
        assertEquals(5, decode.invoke(client, replyChars, replyChars.length, out, new byte[4]));
        assertEquals(3, out[0]);
        // Changing one hex character (to 1 when it was 0, otherwise to 0) must make decodeChars
        // return -1.
        replyChars[3] = replyChars[3] == '0' ? '1' : '0';
        assertEquals(-1, decode.invoke(client, replyChars, replyChars.length, out, new byte[4]));

        // The middle string is 300 x characters; the int 5 is read back at offset 24 plus the
        // length byte at index 23, which & 255 reads as 0 to 255.
        length = DataSyncThread.buildPacket(1, "", new String(new char[300]).replace('\0', 'x'), 5, "");
        byte[] packet = GameServer.fromHex(new String((char[]) GameHost.field(client, "outputChars"), 0, length));
        assertTrue(GameServer.open(packet));
        assertEquals(5, GameServer.readInt(packet, 4 + 18 + 1 + 1 + (packet[23] & 255)));
    }

    @Test
    public void aCodeIsSentAgainOnceTheFirstHasItsAnswer() {
        startMenu("356938035643809");
        // The wait treats fileState leaving both 3 and 1 as the first code having its answer;
        // SECOND must then be taken as inputText.
        GameState.loaderThread.setInputText("FIRST");
        AtomicInteger fileState = (AtomicInteger) GameHost.field(GameState.loaderThread, "fileState");
        assertTrue(host.waitFor(() -> fileState.get() != 3 && fileState.get() != 1, 15));
        GameState.loaderThread.setInputText("SECOND");
        assertEquals("SECOND", GameState.loaderThread.inputText);
    }
}
