/*
 * Writes and reads the two record stores through the game's save and load methods with the loop
 * frozen. @Before snapshots the fields these tests overwrite, and @After writes them back and
 * saves both records, so the shared game and later tests see the values it had before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The progress record GBDATA and the settings record GBCFG, read as the next start reads them. */
public class RecordsTest extends Game {
    int score, level, maxLevel;
    boolean music, vibration;

    @Before
    public void stop() throws Exception {
        launch();
        freeze();
        score = i("score");
        level = i("level");
        maxLevel = i("maxLevel");
        music = b("musicEnabled");
        vibration = b("vibrateEnabled");
    }

    @After
    public void restore() {
        set("score", score);
        set("level", level);
        set("maxLevel", maxLevel);
        set("musicEnabled", music);
        set("vibrateEnabled", vibration);
        call("saveProgress");
        call("saveSettings");
        thaw();
    }

    /**
     * 70000 does not fit in two bytes, so reading it back shows the record keeps more.
     */
    @Test
    public void progressKeepsAFourByteScoreAndBothLevels() {
        set("score", 70000);
        set("level", 3);
        set("maxLevel", 5);
        call("saveProgress");
        set("score", 1);
        set("level", 1);
        set("maxLevel", 1);
        assertTrue((Boolean) call("loadProgress"));
        assertEquals(70000, i("score"));
        assertEquals(3, i("level"));
        assertEquals(5, i("maxLevel"));
    }

    /**
     * With GBDATA deleted, loadProgress reports false and zeroes the score; a second load succeeds
     * because the zeroed record was saved.
     */
    @Test
    public void missingProgressIsZeroedAndWritten() throws Exception {
        set("score", 70);
        RecordStore.deleteRecordStore("GBDATA");
        assertFalse((Boolean) call("loadProgress"));
        assertEquals(0, i("score"));
        assertTrue("the zeroed record was written", (Boolean) call("loadProgress"));
    }

    /**
     * Both flags round-trip; without GBCFG, loading reports false and turns both flags on.
     */
    @Test
    public void settingsKeepBothFlagsAndDefaultToOn() throws Exception {
        set("musicEnabled", false);
        set("vibrateEnabled", true);
        call("saveSettings");
        set("musicEnabled", true);
        set("vibrateEnabled", false);
        assertTrue((Boolean) call("loadSettings"));
        assertFalse(b("musicEnabled"));
        assertTrue(b("vibrateEnabled"));

        RecordStore.deleteRecordStore("GBCFG");
        assertFalse((Boolean) call("loadSettings"));
        assertTrue(b("musicEnabled"));
        assertTrue(b("vibrateEnabled"));
    }
}
