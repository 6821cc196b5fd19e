/*
 * Plays the shared game through in one sequence, each test starting from the screen the previous
 * one left, so the methods are named j01 to j13 and the class fixes name order. Most checks poll
 * GameCanvas' static fields with waitUntil while the loop runs. Where a value must be read or
 * faked between frames, the test freezes the loop, works on the fields and thaws it. Drawing is
 * checked by rendering a draw method into a 240x320 image and sampling its pixels with argb and
 * anyPixelBut.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job, played in order through one run of the game, as a player goes: intro, title,
 * menus, a level played and cleared, a time-out, pause and quit, the host's pause, the chooser.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Game {
    /**
     * launch returns at once when an earlier class has already started the game, so this only
     * starts it when JobsTest runs first or alone.
     */
    @BeforeClass
    public static void start() throws Exception {
        launch();
    }

    /**
     * Pixels are row-major, 240 per row, so (x, y) sits at y * 240 + x, e.g. (0, 0) at index 0;
     * the mask drops the alpha byte so results compare with plain RGB values such as 0xffffff.
     */
    static int argb(int[] pixels, int x, int y) {
        return pixels[y * 240 + x] & 0xffffff;
    }

    /**
     * True as soon as one pixel's RGB differs from color, showing something was drawn over a plain
     * fill; an empty array gives false.
     */
    static boolean anyPixelBut(int[] pixels, int color) {
        for (int p : pixels)
            if ((p & 0xffffff) != color)
                return true;
        return false;
    }

    /**
     * The wait ends on either condition so it cannot hang, but the intro assertion then fails if
     * the title came first. With the loop frozen, stateStartTime is moved to fake 1 s and then 4 s
     * into the intro, and is restored before thawing so the real timing still decides when the
     * title comes.
     */
    @Test
    public void j01_launchLoadsEveryPackThenShowsIntroLogoAndTitle() {
        assertNotNull("startApp made the canvas", canvas);
        waitUntil("the eleven loading steps", () -> i("frameCounter") >= 11 || i("screen") == 2);
        freeze();
        assertEquals("still the intro", 1, i("screen"));
        long started = (Long) get("stateStartTime");
        assertTrue(((Image) get("backgroundImage")).getWidth() >= 240);
        assertTrue(((String[]) get("texts")).length >= 25);
        for (Object sheet : (Object[]) get("sprites"))
            assertNotNull(sheet);
        // Both tables are indexed by whole degrees and scaled by 1024: sin 90 is 1024 and cos 180
        // is -1024.
        assertEquals(1024, ints("sinTable")[90]);
        assertEquals(-1024, ints("cosTable")[180]);
        for (Object track : (Object[]) get("musicStreams"))
            assertNotNull(track);

        set("stateStartTime", System.currentTimeMillis() - 1000);
        int[] intro = render("drawIntro");
        assertEquals("white for the first 3 s", 0xffffff, argb(intro, 0, 0));
        assertTrue("the intro image", anyPixelBut(intro, 0xffffff));
        set("stateStartTime", System.currentTimeMillis() - 4000);
        int[] logo = render("drawIntro");
        assertEquals("black from 3 s", 0, argb(logo, 0, 0));
        assertTrue("the logo", anyPixelBut(logo, 0));
        set("stateStartTime", started);
        thaw();

        waitUntil("the title", () -> i("screen") == 2);
        // started is the intro's own start time, so this checks the title took at least 6 s from
        // it.
        assertTrue("not before 6 s", System.currentTimeMillis() - started >= 6000);
    }

    @Test
    public void j02_titleRaisesTheBannerFadesTheEmblemInAndSlidesTheMenuIn() {
        // Sprite sheet 1 is the emblem; its fade works on palette 3, so once the fade ends palette
        // 3 must equal palette 0 again.
        Object emblem = ((Object[]) get("sprites"))[1];
        int[][] palettes = (int[][]) member(emblem, "m_aColors");
        waitUntil("the fade set up on the working palette", () -> (Integer) member(emblem, "m_nColorPalette") == 3);
        // Read before the banner settles so a later reading can show the background moved.
        int scroll = i("scrollOffsetA");
        waitUntil("the banner in place", () -> i("introDelay") == 0);
        assertEquals("the gradient backdrop", 96, pixelOfBackdrop());
        assertNotEquals("the background scrolls", scroll, i("scrollOffsetA"));
        assertTrue("music track 0", musicPlaying(0));
        waitUntil("the menu", () -> i("subState") == 1);
        assertArrayEquals("the emblem ends in its own colours", palettes[0], palettes[3]);
        waitUntil("the menu slid in", () -> i("menuX") == 152);
        assertEquals("select", 15, i("leftSoftKeyText"));
        assertTrue("track 0 loops", musicPlaying(0));
    }

    static int pixelOfBackdrop() {
        int[] rgb = new int[1];
        ((Image) get("offscreenImage")).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * With four menu items, UP from 0 wraps to 3 and DOWN returns to 0; key '8' moves down like
     * DOWN, and the left soft key activates item 1, which opens help.
     */
    @Test
    public void j03_mainMenuCursorWrapsAndTheSelectKeyActivates() {
        toMainMenu();
        assertEquals(0, i("menuCursor"));
        press(UP);
        assertEquals("wraps to the last item", 3, i("menuCursor"));
        assertEquals("the cursor animation follows", 3, member(((Object[]) get("spritePlayers"))[0], "m_nAnimIndex"));
        press(DOWN);
        assertEquals(0, i("menuCursor"));
        press('8');
        assertEquals(1, i("menuCursor"));
        press(LEFT_SOFT);
        waitUntil("help", () -> i("subState") == 3);
    }

    @Test
    public void j04_helpRevealsItsTextAndGoesBack() {
        assertEquals(3, i("subState"));
        assertEquals("back", 16, i("leftSoftKeyText"));
        // textReveal counts revealed characters up to the length of text 17.
        int length = ((String[]) get("texts"))[17].length();
        waitUntil("the whole help text", () -> i("textReveal") == length);
        press(LEFT_SOFT);
        waitUntil("the main menu", () -> i("subState") == 1);
    }

    /**
     * Two DOWNs from item 0 reach options, whose three entries toggle music, toggle vibration and
     * go back. After Back, vibrateEnabled is set wrongly in memory, so loadSettings bringing back
     * false proves the record was written, not just the field kept.
     */
    @Test
    public void j05_optionsToggleMusicAndVibrationAndBackSavesThem() {
        toMainMenu();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitUntil("options", () -> i("subState") == 2);
        assertArrayEquals(new int[] { 10, 11, 14 }, ints("menuItems"));
        press(FIRE);
        assertFalse(b("musicEnabled"));
        assertFalse("music stopped", musicPlaying(-1));
        press(FIRE);
        assertTrue(b("musicEnabled"));
        waitUntil("track 0 again", () -> musicPlaying(0));
        press(DOWN);
        press(FIRE);
        assertFalse(b("vibrateEnabled"));
        press(DOWN);
        press(FIRE);
        waitUntil("back to the main menu", () -> i("subState") == 1);

        freeze();
        set("vibrateEnabled", true);
        assertTrue("GBCFG saved", (Boolean) call("loadSettings"));
        assertFalse("vibration off as saved", b("vibrateEnabled"));
        assertTrue(b("musicEnabled"));
        thaw();
    }

    @Test
    public void j06_newGameStartsLevelOneAndLeavingTheTitlePlaysTrack2() {
        toMainMenu();
        // menuItems[0] is 1 while no progress is saved; j12 expects 2 once a second level has been
        // reached.
        assertEquals("no saved progress: new game", 1, ints("menuItems")[0]);
        press(FIRE);
        // setupLevel's last step is state 0; until then the title's state is still there
        waitUntil("a level set up", () -> i("screen") == 0 && i("subState") == 0);
        assertEquals(2, i("currentMusic"));
        assertEquals(0, i("level"));
        waitUntil("the panel open", () -> i("subState") == 1);
        assertEquals(0, i("panelY"));
        assertTrue(musicPlaying(0));
    }

    /**
     * Each colour key and FIRE waits for pauseTimer to reach 0 first, since presses during a
     * reload are ignored. STAR steps the shot frame down within 18 to 23, wrapping 18 to 23, and
     * POUND steps it back.
     */
    @Test
    public void j07_levelPlayTurnsChangesColourShootsAndFillsASlot() {
        int angle = i("playerAngle");
        hold(RIGHT, "the shooter turns", () -> Math.abs(i("playerAngle") - angle) >= 20);
        waitUntil("turning stops", () -> i("angularVelocity") == 0);

        waitUntil("reloaded", () -> i("pauseTimer") == 0);
        int frame = i("shotFrame");
        press(STAR);
        assertEquals(frame == 18 ? 23 : frame - 1, i("shotFrame"));
        waitUntil("reloaded", () -> i("pauseTimer") == 0);
        press(POUND);
        assertEquals(frame, i("shotFrame"));

        int time = i("timeLeft");
        waitUntil("reloaded", () -> i("pauseTimer") == 0);
        press(FIRE);
        assertEquals(1, i("shotCount"));
        waitUntil("trail fragments", () -> i("fragmentCount") > 0);
        waitUntil("the shot ends", () -> i("subState") == 1);
        assertTrue("the clock runs", i("timeLeft") < time);

        // Frozen so shootInto can step frame by frame; a fill is worth 5 points and its flash is
        // gone 13 frames later.
        freeze();
        int score = i("score");
        shootInto(0);
        assertTrue("filled", ints("targetType")[0] >= 18);
        assertEquals(score + 5, i("score"));
        assertTrue("flash", i("flashSize") > 0);
        step(13);
        assertEquals("the flash ends once faded to black", 0, i("flashSize"));
        thaw();
    }

    @Test
    public void j08_levelClearCountsTheBonusSavesAndStartsTheNextLevel() {
        freeze();
        for (int t = 0; t < i("targetCount"); t++)
            if (ints("targetType")[t] < 18)
                shootInto(t);
        assertEquals("cleared", 3, i("subState"));
        assertEquals(1, i("currentMusic"));
        thaw();
        waitUntil("the stats", () -> i("subState") == 4);
        // Score and bonus are read in one frozen frame so they belong together; FIRE during the
        // count adds the rest at once, so the final score is their sum.
        freeze();
        int score = i("score"), bonus = i("bonus");
        thaw();
        assertTrue(bonus > 0);
        waitUntil("the bonus counting", () -> i("bonus") < bonus);
        press(FIRE);
        waitUntil("the rest added", () -> i("bonus") == 0);
        assertEquals(score + bonus, i("score"));
        waitUntil("level 2", () -> i("level") == 1 && i("subState") == 0);
        assertEquals(1, i("maxLevel"));
        assertTrue(b("saveLoaded"));

        // The fields are overwritten in memory, so only the saved record can bring back the score
        // and level 1 on loading.
        freeze();
        set("score", 0);
        set("level", 9);
        set("maxLevel", 9);
        assertTrue("GBDATA saved", (Boolean) call("loadProgress"));
        assertEquals(score + bonus, i("score"));
        assertEquals(1, i("level"));
        assertEquals(1, i("maxLevel"));
        thaw();
    }

    /**
     * timeLeft 66 is one frame's tick, so the clock hits zero on the next frame. Slot 0 goes on
     * the shooter's angle one 96-unit drift step short of 94208, so drifting out after the
     * time-out brings it to the shooter and fails the attempt.
     */
    @Test
    public void j09_timeOutLetsASlotReachTheShooterAndRestartsTheLevel() {
        waitUntil("aiming", () -> i("subState") == 1);
        int slots = i("targetCount");
        freeze();
        set("timeLeft", 66);
        ints("targetDistance")[0] = 94208 - 96;
        ints("targetAngle")[0] = i("playerAngle");
        thaw();
        waitUntil("the attempt fails", () -> i("subState") == 6);
        waitUntil("track 3", () -> i("currentMusic") == 3);
        assertEquals("burst", 8, i("fragmentCount"));
        waitUntil("the same level again", () -> i("subState") == 0);
        assertEquals(1, i("level"));
        assertEquals(slots, i("targetCount"));
        assertEquals(45000, i("timeLeft"));
    }

    /**
     * The left soft key toggles pause; while paused the clock must stand still over 300 ms, and
     * the right soft key, labelled quit, leaves for the title.
     */
    @Test
    public void j10_pauseBlacksOutAndQuitReturnsToTheTitle() {
        waitUntil("aiming", () -> i("subState") == 1);
        press(LEFT_SOFT);
        assertTrue(b("blackoutActive"));
        assertEquals("resume", 8, i("leftSoftKeyText"));
        assertEquals("quit", 9, i("rightSoftKeyText"));
        int time = i("timeLeft");
        sleep(300);
        assertEquals("the clock stops", time, i("timeLeft"));
        press(LEFT_SOFT);
        assertFalse(b("blackoutActive"));
        assertEquals("pause", 7, i("leftSoftKeyText"));
        press(RIGHT_SOFT);
        waitUntil("the title", () -> i("screen") == 2);
        assertEquals("no intro delay on return", 0, i("introDelay"));
    }

    @Test
    public void j11_hostPauseStopsTheLoopAndTheMusic() {
        waitUntil("track 0", () -> musicPlaying(0));
        call("hideNotify");
        // settle waits out a frame already running when hideNotify came, so frameCounter is steady
        // before it is sampled.
        settle();
        int frame = i("frameCounter");
        try {
            sleep(300);
            assertEquals("no frames while hidden", frame, i("frameCounter"));
            assertFalse(musicPlaying(-1));
        } finally {
            // In finally so a failed assertion does not leave the shared game stopped for the
            // tests that follow.
            call("showNotify");
        }
        waitUntil("frames again", () -> i("frameCounter") != frame);
        assertTrue(musicPlaying(0));
    }

    /**
     * maxLevel is 1 after j08, so the chooser cycles over levels 0 and 1: RIGHT from 1 wraps to 0
     * and LEFT from 0 wraps back to 1.
     */
    @Test
    public void j12_savedProgressOffersTheLevelChooser() {
        toMainMenu();
        assertEquals("the chooser replaces new game", 2, ints("menuItems")[0]);
        assertEquals(1, i("level"));
        press(RIGHT);
        assertEquals("past maxLevel wraps to 0", 0, i("level"));
        press(LEFT);
        assertEquals("below 0 wraps to maxLevel", 1, i("level"));
        press(FIRE);
        waitUntil("a level set up", () -> i("screen") == 0 && i("subState") == 0);
        assertEquals("level 2's layout", 4, i("targetCount"));
    }

    @Test
    public void j13_eachOfTheFourTracksPlaysThroughMmapi() {
        freeze();
        for (int track = 0; track < 4; track++) {
            call("playMusic", track, 1);
            assertTrue("track " + track, musicPlaying(track));
        }
        call("stopMusic");
        assertFalse(musicPlaying(-1));
        thaw();
    }
}
