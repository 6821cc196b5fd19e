import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The built MIDlet running in MicroEmulator's Headless host, started once per test JVM the way the
 * host starts it. The game's classes live in the MIDlet's class loader, so GameCanvas' static
 * state and methods are reached by reflection.
 */
abstract class Game {
    // Key codes the host sends
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, POUND = 35;

    static Class<?> canvasClass;
    static Object midlet;
    static Object canvas;

    static synchronized void launch() throws Exception {
        if (canvasClass != null)
            return;
        Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "target/game.jar" });
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = field(midlet.getClass(), "m_Canvas").get(null);
        canvasClass = canvas.getClass();
    }

    static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) {
        try {
            return field(canvasClass, name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int i(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean b(String name) {
        return (Boolean) get(name);
    }

    static int[] ints(String name) {
        return (int[]) get(name);
    }

    static void set(String name, Object value) {
        try {
            field(canvasClass, name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A field of a game object, such as a SpriteSheet or an Animation. */
    static Object member(Object owner, String name) {
        try {
            return field(owner.getClass(), name).get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a GameCanvas method (static, or on the canvas) by name and argument count. */
    static Object call(String name, Object... args) {
        return invoke(canvasClass, canvas, name, args);
    }

    static Object invoke(Class<?> owner, Object target, String name, Object... args) {
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new AssertionError(e.getCause());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static boolean musicPlaying(int track) {
        return (Boolean) call("isMusicPlaying", track);
    }

    /** A press as the host sends it; waits until a frame has taken it. */
    static void press(int key) {
        tap(key);
        waitUntil("key " + key + " taken", () -> i("pressedKey") == 0 && i("lastKey") == 0);
    }

    /** Holds a key down until the condition holds. */
    static void hold(int key, String what, BooleanSupplier condition) {
        call("keyPressed", key);
        try {
            waitUntil(what, condition);
        } finally {
            call("keyReleased", key);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, condition, 30000);
    }

    static void waitUntil(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for: " + what);
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Stops the run loop between frames, so a test can drive frames itself with step. */
    static void freeze() {
        set("paused", true);
        settle();
    }

    /** Waits out the frame that was running when the loop was paused. */
    static void settle() {
        int frame;
        do {
            frame = i("frameCounter");
            sleep(200);
        } while (frame != i("frameCounter"));
    }

    static void thaw() {
        set("paused", false);
    }

    /** Runs frames as the loop does: a key press is taken by the next one. */
    static void step(int frames) {
        for (int n = 0; n < frames; n++)
            call("updateFrame");
    }

    static void tap(int key) {
        call("keyPressed", key);
        call("keyReleased", key);
    }

    /**
     * With the loop frozen in a level's aiming state: loads the colour of target t's empty slot,
     * waits frame by frame until a shot fired now meets it, fires and runs the shot out.
     */
    static void shootInto(int t) {
        int wanted = ints("targetType")[t] + 6;
        do {
            while (i("pauseTimer") > 0 || i("angularVelocity") != 0)
                step(1);
            if (i("shotFrame") != wanted) {
                tap(POUND);
                step(1);
            }
        } while (i("shotFrame") != wanted || i("pauseTimer") > 0);
        for (int n = 0; !hitsIfFiredNow(t); n++) {
            if (n > 2000)
                fail("slot " + t + " never lines up");
            step(1);
        }
        tap(FIRE);
        step(1);
        for (int n = 0; n < 100 && i("subState") == 2; n++)
            step(1);
    }

    /** Follows a shot fired on the next frame as updateGame moves it: does it fill target t? */
    static boolean hitsIfFiredNow(int t) {
        int[] sin = ints("sinTable"), cos = ints("cosTable"), type = ints("targetType");
        int[] distance = ints("targetDistance"), angle = ints("targetAngle");
        int shotAngle = i("playerAngle"), step = i("angularStep");
        for (int k = 1; i("playerRadius") - 8192 * k > 0; k++) {
            int radius = i("playerRadius") - 8192 * k;
            int sx = radius * cos[shotAngle] >> 20, sy = radius * sin[shotAngle] >> 20;
            for (int j = 0; j < i("targetCount"); j++) {
                int a = ((angle[j] + k * step) % 360 + 360) % 360;
                int dx = Math.abs(sx - (distance[j] * cos[a] >> 20)), dy = Math.abs(sy - (distance[j] * sin[a] >> 20));
                if (dx <= 12 && dy <= 12 && type[j] >= 18)
                    return false;
                if (j == t && dx <= 4 && dy <= 4)
                    return true;
            }
        }
        return false;
    }

    /** Draws with one of the game's draw methods into a 240x320 image and returns its pixels. */
    static int[] render(String method) {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        call(method, g);
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** Waits for the title's main menu, leaving a level, help or options the way a player does. */
    static void toMainMenu() {
        waitUntil("a menu or a level", () -> (i("screen") == 2 && i("subState") > 0) || (i("screen") == 0 && i("rightSoftKeyText") == 9));
        if (i("screen") == 0)
            press(RIGHT_SOFT);
        waitUntil("the title", () -> i("screen") == 2 && i("subState") > 0);
        if (i("subState") == 3)
            press(LEFT_SOFT);
        if (i("subState") == 2) {
            while (ints("menuItems")[i("menuCursor")] != 14)
                press(UP);
            press(FIRE);
        }
        waitUntil("the main menu in place", () -> i("subState") == 1 && i("menuX") == 152);
    }
}
