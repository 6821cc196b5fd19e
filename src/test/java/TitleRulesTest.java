/*
 * Tests the title menu's key rules and the screen transitions by calling the canvas's per-frame
 * methods directly while its loop is frozen. After each test the transition is cleared and
 * sub-state 1 is restored. The loop is then thawed until the main menu is back in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu's rules and the screen transitions, with the loop frozen on the title's main menu. */
public class TitleRulesTest extends Game {
    @BeforeClass
    public static void toMenu() throws Exception {
        launch();
        toMainMenu();
    }

    @Before
    public void stop() {
        freeze();
    }

    @After
    public void restoreMenu() {
        set("transitionActive", false);
        call("setSubState", 1);
        thaw();
        waitUntil("the main menu in place", () -> i("menuX") == 152);
    }

    /** A key as the menu takes it on one frame. */
    static void menuKey(int key) {
        tap(key);
        // The order matches one frame: the key is taken, handled, then cleared, so it acts once.
        call("takePressedKey");
        call("handleMenuInput");
        call("clearLastKey");
    }

    @Test
    public void cursorWrapsBothWaysAndSkipsDisabledItems() {
        set("menuItems", new int[] { 1, 3, 4, 5 });
        // Disabling negates the item, and the cursor then skips the negative entry.
        call("disableMenuItem", 3);
        assertEquals(-3, ints("menuItems")[1]);
        set("menuCursor", 0);
        menuKey(DOWN);
        assertEquals("item 3 skipped", 2, i("menuCursor"));
        menuKey(UP);
        assertEquals(0, i("menuCursor"));
        // '2' moves up like UP, so from index 0 the cursor wraps to index 3.
        menuKey('2');
        assertEquals("wraps to the last", 3, i("menuCursor"));
        menuKey(DOWN);
        assertEquals("wraps to the first", 0, i("menuCursor"));
    }

    @Test
    public void disabledItemIsNotActivated() {
        set("menuItems", new int[] { -3, 4, 5 });
        set("menuCursor", 0);
        // A negative item under the cursor is not activated, so the sub-state stays at the main
        // menu.
        menuKey(FIRE);
        assertEquals(1, i("subState"));
    }

    @Test
    public void levelChooserWrapsBetweenZeroAndMaxLevelOnlyOnItsItem() {
        set("menuItems", new int[] { 2, 3, 4, 5 });
        set("maxLevel", 2);
        set("level", 2);
        set("menuCursor", 0);
        // On item 2, RIGHT from maxLevel wraps to 0. Then '4', acting as LEFT, wraps from 0 back
        // to maxLevel.
        menuKey(RIGHT);
        assertEquals(0, i("level"));
        menuKey('4');
        assertEquals(2, i("level"));
        menuKey(LEFT);
        assertEquals(1, i("level"));
        set("menuCursor", 1);
        menuKey(LEFT);
        assertEquals("not on other items", 1, i("level"));
    }

    @Test
    public void leftSoftKeyActivatesOnlyUnderSelect() {
        set("menuCursor", 1);
        set("leftSoftKeyText", 16);
        // With text 16 on the left soft key nothing happens. With 15, the key activates the item
        // under the cursor, reaching sub-state 3.
        menuKey(LEFT_SOFT);
        assertEquals(1, i("subState"));
        set("leftSoftKeyText", 15);
        menuKey(LEFT_SOFT);
        assertEquals("help", 3, i("subState"));
    }

    @Test
    public void openingTransitionCountsDownAndClosingHoldsTheFrames() {
        // Opening starts at 22 and each update takes one off; the update that reaches 0 ends the
        // transition.
        call("startTransition", true);
        assertEquals(22, i("transitionProgress"));
        for (int n = 0; n < 21; n++)
            call("updateTransition");
        assertEquals(1, i("transitionProgress"));
        call("updateTransition");
        assertFalse(b("transitionActive"));
        assertEquals(0, i("transitionProgress"));

        call("startTransition", false);
        int frame = i("frameCounter");
        // Closing counts up once per stepped frame without advancing frameCounter, and ends at 22.
        step(21);
        assertEquals("no updates while closing", frame, i("frameCounter"));
        assertEquals(21, i("transitionProgress"));
        step(1);
        assertFalse(b("transitionActive"));
        assertEquals(22, i("transitionProgress"));
    }

    @Test
    public void transitionBandsGrowFivePixelsAFrameOneFrameApart() {
        call("startTransition", false);
        set("transitionProgress", 3);
        // Each band grows five pixels a frame, one frame behind the band above. At progress 3,
        // band b has 5 * (3 - b) black rows: 15, 10, 5 and none, sampled at x 0 of 240-wide rows.
        int[] pixels = render("drawTransition");
        int[] blackRows = new int[4];
        for (int band = 0; band < 4; band++)
            for (int y = band * 20; y < band * 20 + 20; y++)
                if ((pixels[y * 240] & 0xffffff) == 0)
                    blackRows[band]++;
        assertEquals(15, blackRows[0]);
        assertEquals(10, blackRows[1]);
        assertEquals(5, blackRows[2]);
        assertEquals(0, blackRows[3]);
    }
}
