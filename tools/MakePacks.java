import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data packs (o, t00, a, m00, s00) into the folder given as the first argument,
 * in the layouts that GameCanvas.loadResource, loadTexts, readArrayData, loadMusic and
 * SpriteSheet.load read. The art is a plain placeholder of flat shapes.
 *
 *     java tools/MakePacks.java src/main/resources
 */
public final class MakePacks {
    static final int[] LEVEL_COLORS = { 16000550, 645171, 517091, 16047398, 15033267, 14079702 };

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        write(dir, "o", pack(png(logo()), png(intro()), png(band())));
        write(dir, "t00", pack(texts()));
        write(dir, "a", pack(table(false), table(true)));
        write(dir, "m00", pack(
            midi(new int[] { 60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65 }, 96),
            midi(new int[] { 60, 64, 67, 72 }, 96),
            midi(new int[] { 72, 67 }, 96),
            midi(new int[] { 67, 63, 60, 55 }, 192)));
        write(dir, "s00", pack(titleSheet(), emblemSheet(), gameSheet(), cursorSheet()));
    }

    // ---- pack framing: size of what follows, entry count, end offsets, data (little-endian)

    static byte[] pack(byte[]... entries) {
        Out data = new Out();
        Out head = new Out();
        head.u8(entries.length);
        for (byte[] e : entries) {
            data.bytes(e);
            head.i32(data.size());
        }
        head.bytes(data.toByteArray());
        Out all = new Out();
        all.i32(head.size());
        all.bytes(head.toByteArray());
        return all.toByteArray();
    }

    static void write(File dir, String name, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    static final class Out extends ByteArrayOutputStream {
        void u8(int v) { write(v); }
        void i16(int v) { write(v); write(v >> 8); }
        void i32(int v) { i16(v); i16(v >> 16); }
        void bytes(byte[] b) { write(b, 0, b.length); }
    }

    // ---- texts: 2-byte count, 4-byte lengths, then the UTF-8 strings

    static byte[] texts() throws Exception {
        String[] s = {
            "",
            "New game",
            "Level",
            "Help",
            "Options",
            "Exit",
            "",
            "Pause",
            "Resume",
            "Quit",
            "Music",
            "Vibra",
            "On",
            "Off",
            "Back",
            "Select",
            "Back",
            "Turn round the ring with\n"
                + "the arrows or 2 4 6 8;\n"
                + "* and # change colour.\n"
                + "Fire or 5 shoots inward.\n"
                + "A shot fills the empty\n"
                + "slot of its own colour:\n"
                + "+5 points. A shot that\n"
                + "hits a full slot empties\n"
                + "it: -10 if the colours\n"
                + "differ. Fill every slot\n"
                + "to clear the level. When\n"
                + "time runs out, slots\n"
                + "drift outward: one that\n"
                + "reaches you ends the try.",
            "Time ",
            "Score ",
            "LEVEL",
            "Time",
            "Accuracy",
            "Bonus",
            "Level clear!",
        };
        Out out = new Out();
        out.i16(s.length);
        for (String t : s)
            out.i32(t.getBytes("UTF-8").length);
        for (String t : s)
            out.bytes(t.getBytes("UTF-8"));
        return out.toByteArray();
    }

    // ---- sine and cosine: 2-byte count, then 360 little-endian ints, round(1024 * value)

    static byte[] table(boolean cosine) {
        Out out = new Out();
        out.i16(360);
        for (int deg = 0; deg < 360; deg++) {
            double rad = Math.toRadians(deg);
            out.i32((int) Math.round(1024 * (cosine ? Math.cos(rad) : Math.sin(rad))));
        }
        return out.toByteArray();
    }

    // ---- music: a Standard MIDI File of one track, one note after another

    static byte[] midi(int[] notes, int ticks) {
        Out track = new Out();
        track.bytes(new byte[] { 0, (byte) 0xC0, 80 });
        for (int note : notes) {
            track.bytes(new byte[] { 0, (byte) 0x90, (byte) note, 100 });
            track.u8(0x80 | ticks >> 7);
            track.u8(ticks & 0x7f);
            track.bytes(new byte[] { (byte) 0x80, (byte) note, 0 });
        }
        track.bytes(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
        Out out = new Out();
        out.bytes("MThd".getBytes());
        out.bytes(new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0, (byte) 192 });
        out.bytes("MTrk".getBytes());
        int n = track.size();
        out.bytes(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
        out.bytes(track.toByteArray());
        return out.toByteArray();
    }

    // ---- PNG images

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static BufferedImage logo() {
        BufferedImage im = image(120, 80);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(0x3060c0));
        g.fillRoundRect(0, 0, 120, 80, 24, 24);
        g.setColor(new Color(0xffd040));
        g.fillOval(40, 20, 40, 40);
        return im;
    }

    static BufferedImage intro() {
        BufferedImage im = image(100, 100);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(0xf42526));
        g.fillOval(0, 0, 100, 100);
        g.setColor(Color.WHITE);
        g.fillOval(25, 25, 50, 50);
        return im;
    }

    static BufferedImage band() {
        BufferedImage im = image(240, 64);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(0x40, 0x60, 0xc0, 0x40));
        for (int x = 0; x < 240; x += 40) {
            g.fillPolygon(new int[] { x, x + 20, x + 40, x + 20 }, new int[] { 32, 8, 32, 56 }, 4);
        }
        g.setColor(new Color(0x80, 0xa0, 0xff, 0x40));
        g.fillRect(0, 0, 240, 4);
        return im;
    }

    // ---- sprite sheets, in SpriteSheet.load's field order

    /** One sheet: frames of palette indices, groups of parts, layers of animation frames. */
    static final class Sheet {
        final int[][] palettes;
        final List<BufferedImage> frames = new ArrayList<>();
        final List<int[]> groups = new ArrayList<>();
        final List<int[]> layers = new ArrayList<>();

        Sheet(int[]... palettes) { this.palettes = palettes; }

        /** Adds a frame drawn with palette 0's colours; returns a graphics to draw it with. */
        Graphics2D frame(int w, int h) {
            BufferedImage im = image(w, h);
            frames.add(im);
            return im.createGraphics();
        }

        /** Parts as (frame, x, y) triples. */
        void group(int... parts) { groups.add(parts); }

        /** Animation frames as (group, x, y, duration) quadruples. */
        void layer(int... frames) { layers.add(frames); }

        byte[] bytes() {
            Out out = new Out();
            out.u8(frames.size());
            out.u8(groups.size());
            out.u8(layers.size());
            for (BufferedImage f : frames) out.u8(f.getWidth());
            for (BufferedImage f : frames) out.u8(f.getHeight());
            int parts = 0;
            for (int[] g : groups) parts += g.length / 3;
            out.i16(parts);
            for (int[] g : groups) out.u8(g.length / 3);
            for (int[] g : groups) for (int i = 0; i < g.length; i += 3) out.u8(g[i]);
            for (int[] g : groups) for (int i = 0; i < g.length; i += 3) { out.i16(g[i + 1]); out.i16(g[i + 2]); }
            for (int[] g : groups) for (int i = 0; i < g.length; i += 3) out.u8(0);
            int steps = 0;
            for (int[] l : layers) steps += l.length / 4;
            out.i16(steps);
            for (int[] l : layers) out.u8(l.length / 4);
            for (int[] l : layers) for (int i = 0; i < l.length; i += 4) out.u8(l[i]);
            for (int[] l : layers) for (int i = 0; i < l.length; i += 4) { out.i16(l[i + 1]); out.i16(l[i + 2]); }
            for (int[] l : layers) for (int i = 0; i < l.length; i += 4) out.u8(l[i + 3]);
            for (int[] l : layers) for (int i = 0; i < l.length; i += 4) out.u8(0);
            // Colour mode 2 (8888), then the palettes
            int colors = palettes[0].length;
            out.u8(2 << 6 | palettes.length);
            out.u8(colors);
            for (int[] p : palettes) for (int c : p) out.i32(c);
            // Generic run-length pixels: low bits the colour, high bits the repeat count less one
            int bits = 0;
            while ((colors - 1) >> bits > 0) bits++;
            Out pixels = new Out();
            for (BufferedImage f : frames) {
                int[] argb = f.getRGB(0, 0, f.getWidth(), f.getHeight(), null, 0, f.getWidth());
                for (int i = 0; i < argb.length; ) {
                    int index = indexOf(argb[i]);
                    int run = 1;
                    while (i + run < argb.length && run < 1 << (8 - bits) && indexOf(argb[i + run]) == index) run++;
                    pixels.u8((run - 1) << bits | index);
                    i += run;
                }
                out.i16(pixels.size());
            }
            out.bytes(pixels.toByteArray());
            return out.toByteArray();
        }

        int indexOf(int argb) {
            if ((argb >>> 24) == 0) return 0;
            for (int i = 1; i < palettes[0].length; i++)
                if (palettes[0][i] == argb) return i;
            throw new IllegalStateException("colour not in palette: " + Integer.toHexString(argb));
        }
    }

    static final int CLEAR = 0;

    static byte[] titleSheet() {
        int dark = 0xff203080, light = 0xff60a0ff, gold = 0xffffd040, cloud = 0xffe8e8f0, shade = 0xffb0b8d0;
        Sheet s = new Sheet(new int[] { CLEAR, dark, light, gold, cloud, shade });
        // The banner, 240x64, in four 60 px slices (a frame decodes to at most 64*64 pixels)
        BufferedImage banner = image(240, 64);
        Graphics2D g = banner.createGraphics();
        g.setColor(new Color(light));
        g.fillRect(4, 8, 232, 48);
        g.setColor(new Color(dark));
        g.fillRect(8, 12, 224, 40);
        g.setColor(new Color(gold));
        for (int x = 20; x < 230; x += 30)
            g.fillOval(x, 22, 20, 20);
        for (int i = 0; i < 4; i++)
            s.frame(60, 64).drawImage(banner.getSubimage(60 * i, 0, 60, 64), 0, 0, null);
        s.group(0, 0, 0, 1, 60, 0, 2, 120, 0, 3, 180, 0);
        // Clouds: groups 1 to 5
        ovalFrame(s, 48, 24, cloud);
        ovalFrame(s, 32, 16, cloud);
        ovalFrame(s, 24, 12, shade);
        s.group(4, 0, 0);
        s.group(5, 0, 0);
        s.group(4, 0, 0, 5, 30, 8);
        s.group(6, 20, 6, 5, 0, 0);
        s.group(6, 20, 12, 4, 0, 4, 4, 36, 0);
        return s.bytes();
    }

    /** Adds a frame filled by an oval of one colour. */
    static void ovalFrame(Sheet s, int w, int h, int color) {
        Graphics2D g = s.frame(w, h);
        g.setColor(new Color(color, true));
        g.fillOval(0, 0, w, h);
    }

    static byte[] emblemSheet() {
        // Palette 0 the final colours, 1 cleared at load, 2 the white the fade passes through, 3
        // the working copy.
        int[] fin = { CLEAR, 0xff3060c0, 0xffffd040, 0xfff42526 };
        int[] white = { CLEAR, 0xffffffff, 0xffffffff, 0xffffffff };
        Sheet s = new Sheet(fin, fin.clone(), white, fin.clone());
        // A full square: the host's drawRGB copies pixels without blending, so no pixel is clear
        Graphics2D g = s.frame(64, 64);
        g.setColor(new Color(fin[1]));
        g.fillRect(0, 0, 64, 64);
        g.setColor(new Color(fin[2]));
        g.fillOval(10, 10, 44, 44);
        g.setColor(new Color(fin[3]));
        g.fillPolygon(new int[] { 32, 46, 32, 18 }, new int[] { 16, 32, 48, 32 }, 4);
        s.group(0, -32, -32);
        return s.bytes();
    }

    static byte[] gameSheet() {
        int white = 0xffffffff, body = 0xffc0c8ff, tip = 0xffff8040, spark = 0xffffffa0, edge = 0xff303040;
        int[] p = { CLEAR, 0, 0, 0, 0, 0, 0, white, body, tip, spark, edge };
        for (int k = 0; k < 6; k++)
            p[1 + k] = 0xff000000 | LEVEL_COLORS[k];
        Sheet s = new Sheet(p);
        // Frames 0 to 11: the shooter at 0, 30 ... 330 degrees, pointing at the centre
        for (int k = 0; k < 12; k++) {
            Graphics2D g = s.frame(24, 24);
            double a = Math.toRadians(30 * k);
            double cx = -Math.cos(a), cy = -Math.sin(a);
            g.setColor(new Color(body));
            g.fillOval(4, 4, 16, 16);
            g.setColor(new Color(tip));
            g.fillPolygon(new Polygon(
                new int[] { (int) Math.round(12 + 11 * cx), (int) Math.round(12 - 6 * cy), (int) Math.round(12 + 6 * cy) },
                new int[] { (int) Math.round(12 + 11 * cy), (int) Math.round(12 + 6 * cx), (int) Math.round(12 - 6 * cx) }, 3));
        }
        // Frames 12 to 17 the empty slots, 18 to 23 the filled ones, 24 the blink frame
        for (int k = 0; k < 6; k++) {
            Graphics2D g = s.frame(18, 18);
            g.setColor(new Color(p[1 + k]));
            g.setStroke(new BasicStroke(2));
            g.drawOval(1, 1, 15, 15);
        }
        for (int k = 0; k < 6; k++) {
            Graphics2D g = s.frame(18, 18);
            g.setColor(new Color(edge));
            g.fillOval(0, 0, 18, 18);
            g.setColor(new Color(p[1 + k]));
            g.fillOval(2, 2, 14, 14);
        }
        ovalFrame(s, 18, 18, white);
        // Frames 25 to 27: fragments
        for (int size = 6; size >= 2; size -= 2) {
            Graphics2D g = s.frame(size, size);
            g.setColor(new Color(spark));
            g.fillRect(0, 0, size, size);
        }
        // Groups 0 to 11 the shooter, 12 to 14 the fragments, 15 and 16 empty
        for (int k = 0; k < 12; k++)
            s.group(k, -12, -12);
        s.group(25, -3, -3);
        s.group(26, -2, -2);
        s.group(27, -1, -1);
        s.group();
        s.group();
        // Groups 17 to 29: the layouts of levels 1 to 13
        for (int level = 1; level <= 13; level++)
            s.group(layout(level));
        // Layer 0 a still fragment, layer 1 the one-shot fragment animation
        s.layer(12, 0, 0, 2);
        s.layer(12, 0, 0, 2, 13, 0, 0, 2, 14, 0, 0, 2);
        return s.bytes();
    }

    /**
     * Level n has n + 2 slots: up to six on an inner ring of 45 px, the rest on an outer ring of
     * 80 px, 30 degrees apart. Colours take turns; from level 4 every fourth slot starts filled.
     */
    static int[] layout(int level) {
        int count = level + 2;
        int[] parts = new int[count * 3];
        for (int i = 0; i < count; i++) {
            boolean inner = i < 6;
            int radius = inner ? 45 : 80;
            double a = Math.toRadians(inner ? 60 * i + 30 : 30 * (i - 6) + 15);
            int color = i % 6;
            boolean startsFilled = level >= 4 && i % 4 == 3;
            parts[3 * i] = (startsFilled ? 12 : 18) + color;
            parts[3 * i + 1] = (int) Math.round(radius * Math.cos(a)) - 9;
            parts[3 * i + 2] = (int) Math.round(radius * Math.sin(a)) - 9;
        }
        return parts;
    }

    static byte[] cursorSheet() {
        int gold = 0xffffd040, edge = 0xff806000;
        Sheet s = new Sheet(new int[] { CLEAR, gold, edge });
        Graphics2D g = s.frame(12, 12);
        g.setColor(new Color(edge));
        g.fillPolygon(new int[] { 0, 12, 0 }, new int[] { 0, 6, 12 }, 3);
        g.setColor(new Color(gold));
        g.fillPolygon(new int[] { 1, 9, 1 }, new int[] { 2, 6, 10 }, 3);
        s.group(0, 0, 0);
        // Layer i: the cursor bobbing just left of menu item i (GameCanvas.menuItemOffsets)
        int[] offsets = { -40, -53, -31, -23, -22, 7, -12, 38 };
        for (int i = 0; i < 4; i++) {
            int x = offsets[2 * i] - 18, y = offsets[2 * i + 1] + 3;
            s.layer(0, x, y, 3, 0, x + 2, y, 3, 0, x + 4, y, 3, 0, x + 2, y, 3);
        }
        return s.bytes();
    }
}
