import org.junit.Test;

/** Runs last: the menu's Exit ends the run loop and the MIDlet destroys itself. */
public class ExitTest extends Game {
    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        launch();
        toMainMenu();
        press(UP);
        press(FIRE);
        waitUntil("the run loop ends", () -> !b("running"));
        waitUntil("destroyApp", () -> {
            try {
                return field(midlet.getClass(), "m_Canvas").get(null) == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
