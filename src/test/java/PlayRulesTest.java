/*
 * Checks level rules one frame at a time: each test starts frozen in a level with a set clock and
 * no turning, replaces the slot layout through targets and the shot through shot, runs updateFrame
 * with step and reads the fields it changed. shot places the shot one 8192-unit move outside the
 * radius asked for, so the very next frame tests the hit there. After each test newLevel rebuilds
 * the first level with setupLevel and lets the loop reach aiming again, and the class returns to
 * the main menu at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a level rests on, frame by frame with the loop frozen in a level: slot hits and their
 * scores, the clear and its bonus, the level's end, the time-out, the clock, turning and loading.
 */
public class PlayRulesTest extends Game {
    /**
     * Distances are in 1/1024 px, so 60 * PX is 60 px.
     */
    static final int PX = 1024;

    @BeforeClass
    public static void toLevel() throws Exception {
        launch();
        toMainMenu();
        press(FIRE);
        waitUntil("aiming", () -> i("screen") == 0 && i("subState") == 1 && i("rightSoftKeyText") == 9);
    }

    @AfterClass
    public static void toTitle() {
        toMainMenu();
    }

    @Before
    public void stop() {
        freeze();
        set("transitionActive", false);
        set("timeLeft", 30000);
        set("angularVelocity", 0);
        set("angularStep", 1);
    }

    @After
    public void newLevel() {
        set("level", 0);
        call("setupLevel");
        thaw();
        waitUntil("aiming", () -> i("subState") == 1);
    }

    /** Targets on angle 0 at the given distances (1/1024 px), in the given frames. */
    static void targets(int[] distances, int... types) {
        // The backup gets its own copy, so frames the game writes into targetType, such as the
        // blink frame, leave the stored layout alone.
        int n = types.length;
        set("targetCount", n);
        set("targetX", new int[n]);
        set("targetY", new int[n]);
        set("targetAngle", new int[n]);
        set("targetDistance", distances);
        set("targetType", types);
        set("targetTypeBackup", types.clone());
    }

    /** A shot of the given frame on angle 0 that reaches radius on the next frame. */
    static void shot(int frame, int radius) {
        set("subState", 2);
        set("shotAngle", 0);
        set("shotRadius", radius + 8192);
        set("shotFrame", frame);
        set("pendingShotFrame", frame);
        set("scanIndex", 0);
        set("explosionActive", false);
        set("shotCount", 2);
    }

    /**
     * Type 18 is a filled slot and 12 its empty form, six apart as in shootInto. A shot 10 px past
     * a filled slot still empties it and costs 10 when its colour differs; the same colour costs
     * nothing, and a score of 3 drops to 0, not -7.
     */
    @Test
    public void shotEmptiesAFilledSlotAndPaysTenOnlyForAnotherColour() {
        set("score", 50);
        targets(new int[] { 60 * PX }, 18);
        shot(19, 60 * PX + 10 * PX);
        step(1);
        assertEquals("emptied", 12, ints("targetType")[0]);
        assertEquals(40, i("score"));
        assertEquals("burst", 8, i("fragmentCount"));
        assertTrue(b("explosionActive"));

        targets(new int[] { 60 * PX }, 18);
        shot(18, 60 * PX);
        step(1);
        assertEquals(12, ints("targetType")[0]);
        assertEquals("same colour: no penalty", 40, i("score"));

        set("score", 3);
        targets(new int[] { 60 * PX }, 23);
        shot(18, 60 * PX);
        step(1);
        assertEquals("never below 0", 0, i("score"));
    }

    /**
     * An empty slot fills only from a shot of its own colour within 4 px: 8 px off, or frame 19,
     * leaves it at 12; 4 px off fills it for 5 points with a flash of size 18 in levelColors[0].
     * The score stops at 999999.
     */
    @Test
    public void emptySlotFillsOnlyWithItsColourWithinFourPixels() {
        set("score", 0);
        targets(new int[] { 60 * PX, 30 * PX }, 12, 13);
        shot(18, 60 * PX + 8 * PX);
        step(1);
        assertEquals("8 px off", 12, ints("targetType")[0]);
        targets(new int[] { 60 * PX, 30 * PX }, 12, 13);
        shot(19, 60 * PX);
        step(1);
        assertEquals("other colour", 12, ints("targetType")[0]);
        targets(new int[] { 60 * PX, 30 * PX }, 12, 13);
        shot(18, 60 * PX + 4 * PX);
        step(1);
        assertEquals("filled", 18, ints("targetType")[0]);
        assertEquals(5, i("score"));
        assertEquals("flash in the slot's colour", ints("levelColors")[0], i("flashColor"));
        assertEquals(18, i("flashSize"));
        assertEquals("reloaded, one slot still empty", 1, i("subState"));

        set("score", 999998);
        targets(new int[] { 60 * PX }, 12);
        shot(18, 60 * PX);
        step(1);
        assertEquals("never above 999999", 999999, i("score"));
    }

    /**
     * Slot 1 starts filled, so filling slot 0 clears at once. Counting frames from the hit, the
     * blink shows frame 24 on the second, the stored 19 on the third, and the ring is still
     * collapsing after 31 frames and done on the 32nd. shot sets shotCount to 2, so the bonus is
     * 30 + 100 = 130.
     */
    @Test
    public void lastSlotClearsThenBlinksCollapsesAndCountsTheBonus() {
        targets(new int[] { 60 * PX, 40 * PX }, 12, 19);
        shot(18, 60 * PX);
        step(1);
        assertEquals("cleared", 3, i("subState"));
        assertEquals(1, i("currentMusic"));
        assertEquals(-1, i("leftSoftKeyText"));
        step(1);
        assertEquals("blink frame", 24, ints("targetType")[1]);
        step(1);
        assertEquals("stored layout", 19, ints("targetType")[1]);
        step(22);
        assertEquals(3, i("subState"));
        step(6);
        assertEquals(3, i("subState"));
        step(1);
        assertEquals("the ring collapsed", 4, i("subState"));
        assertEquals("30 s left, 2 slots, 2 shots", 30 + 200 / 2, i("bonus"));
    }

    /**
     * From level index 3 the end moves to 4 and raises maxLevel from 2 to 4; from index 12, the
     * thirteenth level, it wraps to 0, returns to the title and saves level 0 while maxLevel stays
     * 4.
     */
    @Test
    public void levelEndStartsTheNextLevelAndSavesAndAfterThirteenReturnsToTitle() {
        set("subState", 4);
        set("bonus", 0);
        set("panelY", 160);
        set("stateStartTime", System.currentTimeMillis() - 4000);
        set("level", 3);
        set("maxLevel", 2);
        step(1);
        assertEquals(4, i("level"));
        assertEquals(4, i("maxLevel"));
        assertEquals("level 5's layout", 7, i("targetCount"));
        assertEquals(0, i("subState"));

        set("subState", 4);
        set("stateStartTime", System.currentTimeMillis() - 4000);
        set("level", 12);
        step(1);
        assertEquals(0, i("level"));
        assertEquals("back to the title", 5, i("subState"));
        assertTrue((Boolean) call("loadProgress"));
        assertEquals("saved at the wrap", 0, i("level"));
        assertEquals(4, i("maxLevel"));
    }

    /**
     * Once time is out, slots drift out 96 units a frame, so 50 px becomes 50 px + 96, while the
     * slot at 9 px is expected to stay. A slot one drift short of 94208 keeps the attempt going
     * when placed 5 degrees from the shooter and fails it at 4.
     */
    @Test
    public void afterTimeOutSlotsDriftOutAndOneAtTheShooterFailsTheAttempt() {
        set("subState", 1);
        set("timeLeft", 0);
        int angle = i("playerAngle");
        targets(new int[] { 50 * PX, 9 * PX }, 12, 13);
        ints("targetAngle")[0] = (angle + 10) % 360;
        step(1);
        assertEquals("drifts", 50 * PX + 96, ints("targetDistance")[0]);
        assertEquals("not within 9 px", 9 * PX, ints("targetDistance")[1]);

        targets(new int[] { 94208 - 96 }, 12);
        ints("targetAngle")[0] = (angle + 5) % 360;
        step(1);
        assertEquals("6 degrees away", 1, i("subState"));
        ints("targetAngle")[0] = (angle + 4) % 360;
        step(1);
        assertEquals("failed", 6, i("subState"));
        assertEquals(3, i("currentMusic"));
        assertEquals(8, i("fragmentCount"));
    }

    /**
     * The clock stays still in state 0, drops 66 a frame while aiming even during a reload, and
     * stops at 0 instead of going from 50 to -16. A fresh first level has three slots and 35000
     * ms.
     */
    @Test
    public void clockRunsOnlyWhileAimingOrShootingAndStopsAtZero() {
        set("subState", 0);
        set("stateStartTime", System.currentTimeMillis());
        step(1);
        assertEquals(30000, i("timeLeft"));
        set("subState", 1);
        set("pauseTimer", 5);
        step(1);
        assertEquals(30000 - 66, i("timeLeft"));
        set("timeLeft", 50);
        step(1);
        assertEquals(0, i("timeLeft"));
        set("level", 0);
        call("setupLevel");
        assertEquals("3 slots: 30 s, rounded up past the multiple of 5 s", 35000, i("timeLeft"));
    }

    /**
     * From 344 the first held frame turns by 1 to 345, which maps to player frame 0; the speed
     * then ramps 2, 3, 4 and holds at 5, so after seven frames the angle is 369 mod 360 = 9.
     * Released, the speed is back to 0 within five frames.
     */
    @Test
    public void heldKeysRampTheTurnToFiveAndItDecaysOnRelease() {
        set("subState", 1);
        set("playerAngle", 344);
        call("keyPressed", RIGHT);
        step(1);
        assertEquals(345, i("playerAngle"));
        assertEquals("345 degrees wraps to frame 0", 0, i("playerFrame"));
        step(6);
        assertEquals(5, i("angularVelocity"));
        assertEquals("past 359 wraps", (345 + 2 + 3 + 4 + 5 + 5 + 5) % 360, i("playerAngle"));
        call("keyReleased", RIGHT);
        step(5);
        assertEquals(0, i("angularVelocity"));
    }

    /**
     * STAR from 18 wraps to 23 and starts a reload, so the next POUND and FIRE are ignored; after
     * three more frames POUND wraps 23 to 18.
     */
    @Test
    public void colourKeysWrapAndWaitForTheReloadLikeFire() {
        set("subState", 1);
        set("pauseTimer", 0);
        set("shotFrame", 18);
        tap(STAR);
        step(1);
        assertEquals(23, i("shotFrame"));
        tap(POUND);
        step(1);
        assertEquals("reloading", 23, i("shotFrame"));
        int shots = i("shotCount");
        tap(FIRE);
        step(1);
        assertEquals("reloading", shots, i("shotCount"));
        step(3);
        tap(POUND);
        step(1);
        assertEquals("wraps", 18, i("shotFrame"));
    }

    /**
     * A flash left in the fields must be gone after setupLevel once the game has drawn a frame.
     */
    @Test
    public void newLevelDropsTheLastLevelsFlash() {
        set("hitTargetIndex", 14);
        set("flashSize", 40);
        set("level", 0);
        call("setupLevel");
        render("drawGame");
        assertEquals(0, i("flashSize"));
    }

    /**
     * distance on a 3-4 triangle gives 5 px in 1/1024 units, and sqrt(0) is 0. findAngle takes dy
     * and dx shifted to 1/1024 px plus their length and must match atan2 in whole degrees from 0
     * to 359, e.g. dy 30, dx 30 gives 45 and dy -50, dx 0 gives 270.
     */
    @Test
    public void layoutAnglesAndDistancesMatchTheSlotPositions() {
        assertEquals(5L * PX, call("distance", 3L, 4L, 0L, 0L));
        assertEquals(0L, call("sqrt", 0L));
        int[][] cases = { { 0, 50 }, { 50, 0 }, { 0, -50 }, { -50, 0 }, { 30, 30 }, { -30, 30 }, { 30, -30 } };
        for (int[] c : cases) {
            int length = (int) (long) (Long) call("distance", (long) c[1], (long) c[0], 0L, 0L);
            int expected = (int) Math.round((Math.toDegrees(Math.atan2(c[0], c[1])) + 360) % 360);
            assertEquals("dy " + c[0] + " dx " + c[1], expected, call("findAngle", c[0] << 10, c[1] << 10, length));
        }
    }
}
