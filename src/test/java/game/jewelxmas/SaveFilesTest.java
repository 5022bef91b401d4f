/*
 * Exercises profile and settings persistence in the shared game data against the files in a fresh
 * host activity's files directory. A fixed sample profile is written to numbered slots, then read
 * back, altered on disk or compared by checksum, and settings are saved three times to check which
 * backup each load falls back to.
 */
package game.jewelxmas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile and settings files that the menu jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SaveFilesTest {
    private GameHost host;
    private DataHolder data;

    @Before
    public void create() {
        // The host is never started here and serves only for its activity's files directory.
        host = new GameHost();
        data = GameState.gameData;
    }

    private DataHolder.SaveDataProfile profile(String name, int level, int camp) {
        DataHolder.SaveDataProfile p = new DataHolder.SaveDataProfile();
        p.name = name;
        p.view = "cardinal";
        p.timestamp = 1234567;
        p.level = level;
        p.puzzles_passed = 3;
        p.camp_score = camp;
        p.surv_score = 70;
        p.imei[0] = 7;
        return p;
    }

    /**
     * Writes p to <slot>.dat by copying it into the current profile, whose name is blanked first,
     * and marking the slot current before saveSlot runs.
     */
    private void saveAsCurrent(int slot, DataHolder.SaveDataProfile p) {
        data.getCurrentProfile().name = "";
        data.copyProfile(data.getCurrentProfile(), p);
        data.getSaveData().currentSlot = slot;
        data.saveSlot(slot);
    }

    @Test
    public void profileBytesRoundTripAndTheChecksumFollowsEveryField() {
        DataHolder.SaveDataProfile p = profile("Zoë", 12, 4500);
        byte[] bytes = data.serializeProfile(p);
        assertEquals(data.profileByteSize(p), bytes.length);
        DataHolder.SaveDataProfile back = new DataHolder.SaveDataProfile();
        assertTrue(data.deserializeProfile(back, bytes, 0));
        assertEquals("Zoë", back.name);
        assertEquals("cardinal", back.view);
        assertEquals(1234567, back.timestamp);
        assertEquals(12, back.level);
        assertEquals(3, back.puzzles_passed);
        assertEquals(4500, back.camp_score);
        assertEquals(70, back.surv_score);
        assertArrayEquals(p.imei, back.imei);
        int sum = data.computeProfileChecksum(p);
        assertEquals(sum, data.computeProfileChecksum(back));
        // A change of one unit in one field must change the checksum.
        back.camp_score++;
        assertNotEquals(sum, data.computeProfileChecksum(back));
    }

    @Test
    public void aTamperedOrOutOfRangeProfileIsResetButKeepsItsName() throws Exception {
        saveAsCurrent(2, profile("Ann", 9, 5000));
        DataHolder.SaveDataProfile read = new DataHolder.SaveDataProfile();
        assertTrue(data.loadProfile(2, read));
        assertEquals(9, read.level);
        assertEquals(5000, read.camp_score);
        try (RandomAccessFile f = new RandomAccessFile(new File(host.activity.getFilesDir(), "2.dat"), "rw")) {
            // Flipping the low bit of the byte twelve from the end spoils the stored data: loading
            // still returns true but zeroes the level and score and keeps the name.
            f.seek(f.length() - 12);
            int b = f.read();
            f.seek(f.length() - 12);
            f.write(b ^ 1);
        }
        assertTrue(data.loadProfile(2, read));
        assertEquals("Ann", read.name);
        assertEquals(0, read.level);
        assertEquals(0, read.camp_score);
        // A campaign score of 220001 is out of range, so this profile also loads with score and
        // level zeroed.
        saveAsCurrent(3, profile("Ben", 9, 220001));
        assertTrue(data.loadProfile(3, read));
        assertEquals("Ben", read.name);
        assertEquals(0, read.camp_score);
        assertEquals(0, read.level);
        try (RandomAccessFile f = new RandomAccessFile(new File(host.activity.getFilesDir(), "3.dat"), "rw")) {
            // Writing 100 at offset 10 makes the load itself report failure.
            f.seek(10);
            f.write(100);
        }
        assertFalse(data.loadProfile(3, read));
    }

    @Test
    public void settingsFallBackFromMainDatToItsBackupsInOrder() {
        // Saving slots 4, 5 and 6 leaves main.dat with 6, main.bk0 with 5 and main.bk1 with 4, as
        // the loads below expect.
        for (int slot = 4; slot <= 6; slot++) {
            data.getSaveData().currentSlot = slot;
            data.saveGlobalData();
        }
        File dir = host.activity.getFilesDir();
        assertTrue(new File(dir, "main.bk0").exists() && new File(dir, "main.bk1").exists());
        new File(dir, "main.dat").delete();
        data.loadGlobalData();
        assertEquals(5, data.getSaveData().currentSlot);
        new File(dir, "main.dat").delete();
        new File(dir, "main.bk0").delete();
        data.loadGlobalData();
        assertEquals(4, data.getSaveData().currentSlot);
    }

    @Test
    public void aNameAlreadyUsedIsRefused() {
        assertTrue(data.tryCreateProfile(0, "Bob"));
        // A name held by another slot is refused before anything is written, so slot 1 gets no
        // file, and an empty name is refused too.
        assertFalse(data.tryCreateProfile(1, "Bob"));
        assertFalse(new File(host.activity.getFilesDir(), "1.dat").exists());
        assertFalse(data.tryCreateProfile(1, ""));
    }
}
