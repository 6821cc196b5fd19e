/*
 * Builds sprite sheets byte by byte in the packed layout SpriteSheet.load reads and loads them
 * through reflection into the launched game's classes. It then checks the decoded pixels of each
 * palette format and pixel encoding, frame timing in Animation, and the slot colours in the game's
 * own frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Packed sheets as SpriteSheet.load reads them: palettes, the three pixel encodings, animation. */
public class SpriteSheetTest extends Game {
    static Class<?> sheetClass, animationClass;

    @BeforeClass
    public static void classes() throws Exception {
        launch();
        sheetClass = Class.forName("SpriteSheet", true, canvasClass.getClassLoader());
        animationClass = Class.forName("Animation", true, canvasClass.getClassLoader());
    }

    /**
     * Writes little-endian: short16 writes v then v >> 8, and int32 writes its two halves low
     * first, so int32(0x11223344) gives 44 33 22 11.
     */
    static final class Bytes extends ByteArrayOutputStream {
        Bytes put(int... values) {
            for (int v : values)
                write(v);
            return this;
        }

        Bytes short16(int... values) {
            for (int v : values)
                put(v, v >> 8);
            return this;
        }

        Bytes int32(int... values) {
            for (int v : values)
                short16(v, v >> 16);
            return this;
        }
    }

    /** A sheet of one w x h frame, no groups or layers, one palette; the palette follows. */
    static Bytes head(int w, int h, int mode, int colors) {
        // The counts are frames 1, groups 0 and layers 0, then width and height, then zero part
        // and step counts. The colour mode sits in the top two bits beside palette count 1,
        // followed by the colour count.
        return new Bytes().put(1, 0, 0, w, h).short16(0, 0).put(mode << 6 | 1, colors);
    }

    static Object load(Bytes sheet) throws Exception {
        Object s = sheetClass.getConstructor().newInstance();
        invoke(sheetClass, s, "load", sheet.toByteArray(), 0);
        return s;
    }

    static int[] decode(Bytes sheet, int pixels) throws Exception {
        Object s = load(sheet);
        // copyOf keeps only the frame's first pixels entries of the decoded buffer for comparison.
        return Arrays.copyOf((int[]) invoke(sheetClass, s, "getDecompressedSprite", 0, 0), pixels);
    }

    @Test
    public void runsOfFewColoursWith5551Palette() throws Exception {
        // Bit 15 of a 5551 colour is opacity and bits 10 to 14 are red, so colour 1 is opaque full
        // red. Colour 2 is blue 16 of 31, expected as 0x83, and colour 0 is clear.
        Bytes sheet = head(2, 2, 0, 3).short16(0x0000, 0x8000 | 31 << 10, 0x8000 | 16);
        // Two pixels of colour 1, one of colour 2, one of colour 0
        sheet.short16(3).put(1 << 2 | 1, 2, 0);
        // The leading short is the frame's data length. With three colours the index takes the low
        // two bits and the bits above hold the run less one, so 1 << 2 | 1 is two pixels of colour
        // 1.
        assertArrayEquals(new int[] { 0xffff0000, 0xffff0000, 0xff000083, 0 }, decode(sheet, 4));
        assertTrue("a clear colour makes the sheet transparent", (Boolean) member(load(sheet), "m_bIsTransparent"));
    }

    @Test
    public void negativeBytesRepeatWith128ColoursAnd4444Palette() throws Exception {
        Bytes sheet = head(2, 2, 1, 128);
        for (int c = 0; c < 128; c++)
            sheet.short16(c == 5 ? 0x8f00 : 0);
        // With 128 colours the byte 5 draws one pixel of colour 5, and the signed byte -3 repeats
        // it three more times to fill all four.
        sheet.short16(2).put(5, -3 & 0xff);
        // In 4444, 0x8f00 has alpha 8 and red 15; each nibble times 17 gives 136 and 255.
        int color = 136 << 24 | 0xff0000;
        assertArrayEquals(new int[] { color, color, color, color }, decode(sheet, 4));
    }

    @Test
    public void plainBytesWith255ColoursAnd8888Palette() throws Exception {
        Bytes sheet = head(2, 2, 2, 255);
        for (int c = 0; c < 255; c++)
            sheet.int32(0xff000000 | c * 0x010101);
        // With 255 colours each byte is one index, so 254 stays a colour. Index c is grey c, and
        // index 0 is opaque black.
        sheet.short16(4).put(7, 254, 0, 7);
        assertArrayEquals(new int[] { 0xff070707, 0xfffefefe, 0xff000000, 0xff070707 }, decode(sheet, 4));
    }

    @Test
    public void oneShotAnimationHoldsItsLastFrameAndLoopingWraps() throws Exception {
        // One 1x1 frame, one group of one part, one layer of two frames lasting 1 each: the start's
        // extra tick holds frame 0 for two advances, later frames change every second advance
        Bytes sheet = new Bytes().put(1, 1, 1, 1, 1).short16(1).put(1, 0).short16(0, 0).put(0);
        // The layer holds two steps of group 0 at 0, 0 with durations 1 and 1. Then come mode 2
        // with one palette of one white colour, and a one-byte frame.
        sheet.short16(2).put(2, 0, 0).short16(0, 0, 0, 0).put(1, 1, 0, 0).put(2 << 6 | 1, 1).int32(-1).short16(1).put(0);
        Object animation = animationClass.getConstructor(sheetClass).newInstance(load(sheet));
        int[] oneShot = { 0, 1, 1, 1 }, looping = { 0, 1, 0, 1 };
        for (boolean loop : new boolean[] { false, true }) {
            invoke(animationClass, animation, "start", 0, loop);
            for (int expected : loop ? looping : oneShot) {
                invoke(animationClass, animation, "advance");
                assertEquals(expected, member(animation, "m_nFrameIndex"));
            }
            assertEquals(!loop, member(animation, "m_IsStopped"));
        }
    }

    @Test
    public void packedFilledSlotsAreInTheLevelColours() {
        Image[] frames = (Image[]) get("frameImages");
        int[] rgb = new int[1];
        for (int k = 0; k < 6; k++) {
            // Frames 18 to 23 are the filled slots, and (9, 9) is the centre of each 18x18 frame;
            // alpha is masked off before comparing.
            frames[18 + k].getRGB(rgb, 0, 1, 9, 9, 1, 1);
            assertEquals("slot colour " + k, ints("levelColors")[k], rgb[0] & 0xffffff);
        }
    }
}
