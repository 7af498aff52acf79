package harness;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the game's decoders rest on, values worked out by hand; one onUi block each, on screen 5. */
public class CodecRulesTest extends GameTest {
    static final String GLYPHS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,!?'-:()/+*#|abcdefghijklmnopqrstuvwxyz"; // MakeData's
    static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, W = 0xFFFFFFFF;
    static final List<Runnable> undo = new ArrayList<>();

    @BeforeClass public static void boot() {
        bootToMenu(true);
        emu.set("GameCanvas", "screenState", 5);
        emu.frames(2);
    }

    @After public void restore() {
        ui(() -> {
            for (int i = undo.size() - 1; i >= 0; i--) undo.get(i).run();
            undo.clear();
            gc("openStream", (Object) null);
            gc("resetInput");
        });
    }

    /** Saves GameCanvas statics for @After. */
    static void keep(String... names) {
        for (String n : names) {
            Object v = sf(n);
            undo.add(() -> sf(n, v));
        }
    }

    /** Records each glyph drawText draws: x, line y, glyph (the font strip is drawn at y - 12 * glyph). */
    static final class Recorder extends Graphics {
        int cx, cy;
        final List<int[]> glyphs = new ArrayList<>();
        @Override public void setClip(int x, int y, int w, int h) { cx = x; cy = y; }
        @Override public void drawImage(Image img, int x, int y, int anchor) {
            assertTrue(cx == x && img == sf("fontImage"));
            glyphs.add(new int[] { x, cy, (cy - y) / 12 });
        }
        int[] xAndGlyph() { return glyphs.stream().flatMapToInt(g -> Arrays.stream(new int[] { g[0], g[2] })).toArray(); }
        long on(int y) { return glyphs.stream().filter(g -> g[1] == y).count(); }
        int x(int i) { return glyphs.get(i)[0]; }
    }

    static Recorder draw(Runnable r) {
        Recorder rec = new Recorder();
        sf("graphicsContext", rec);
        r.run();
        return rec;
    }

    static boolean wrap(byte[] t, int pos, int y, int align, int lines, boolean marker) {
        return (Boolean) gc("drawWrapped", t, pos, align == 1 ? 88 : 4, y, align, lines, 25, marker);
    }

    @Test public void textWrapsPagesAndAligns() {
        ui(() -> {
            keep("graphicsContext", "fontWidths", "pendingOffset");
            byte w[] = new byte[80];
            for (int b = 0; b < 80; b++) w[b] = (byte) (b + 4); // widths: 0 -> 4, 1 -> 5, 2 -> 6, 3 -> 7
            sf("fontWidths", w);
            // drawText: widths of bytes >= 0 sum to 27; 0 only advances, -1 is skipped.
            byte t[] = { 1, 0, 2, -1, 3, 1 };
            assertArrayEquals(new int[] { 73, 1, 82, 2, 88, 3, 95, 1 }, draw(() -> gc("drawText", t, 0, 6, 100, 40, 8)).xAndGlyph());

            // Step 25 over 10 A, 0, 10 A, -1, 10 A: byte 25 is inside a word, so line 1 backs up to
            // the -1 at 21 and keeps it, [0,22); line 2 is [22,32), 14 px lower.
            byte words[] = new byte[32];
            for (int i = 0; i < 32; i++) words[i] = (byte) (i == 10 ? 0 : i == 21 ? -1 : 1);
            Recorder r = draw(() -> assertFalse(wrap(words, 0, 20, 4, 5, false)));
            assertEquals(-1, sf("pendingOffset"));
            assertEquals(Arrays.asList(30, 20L, 10L), Arrays.asList(r.glyphs.size(), r.on(20), r.on(34)));
            assertEquals(20, draw(() -> assertFalse(wrap(words, 0, 20, 4, 1, false))).glyphs.size());
            assertEquals(22, sf("pendingOffset")); // next unread byte
            // Credits end: true only when the final line lies above the screen.
            assertEquals(0, draw(() -> assertTrue(wrap(words, 0, -30, 4, 5, false))).glyphs.size());
            assertEquals(-1, sf("pendingOffset"));
            assertEquals(10, draw(() -> assertFalse(wrap(words, 0, -10, 4, 5, false))).on(4));

            // Marker mode: byte 50 ends a line and is not drawn; no step limit (a 30-byte line).
            byte marked[] = new byte[36];
            Arrays.fill(marked, (byte) 1);
            marked[1] = 2; marked[2] = 50; marked[33] = 50; marked[34] = 3;
            r = draw(() -> assertFalse(wrap(marked, 0, 10, 1, 5, true)));
            assertEquals(-1, sf("pendingOffset"));
            assertEquals(Arrays.asList(2L, 30L, 2L), Arrays.asList(r.on(10), r.on(24), r.on(38)));
            assertEquals(Arrays.asList(88 - 11 / 2, 88 - 150 / 2, 88 - 12 / 2), Arrays.asList(r.x(0), r.x(2), r.x(32)));
            draw(() -> wrap(marked, 0, 10, 1, 2, true));
            assertEquals(34, sf("pendingOffset"));
        });
    }

    @Test public void keyQueuePressesAndDoubleTaps() {
        ui(() -> {
            gc("resetInput");
            for (int k = 1; k <= 5; k++) assertEquals(true, gc("queueKey", k));
            assertEquals(false, gc("queueKey", 6)); // a ring of 6 holds 5: dropped
            sf("heldKeys", 0x40);
            for (int k = 1; k <= 5; k++) assertEquals(k, gc("nextKey"));
            assertEquals(0x40, gc("nextKey")); // empty: the held mask
            gc("resetInput");
            poll(1);
            assertTrue(is("isPressed", 1) && is("isHeld", 1) && is("anyKeyPressed") && !is("isDoubleTapped", 1));
            poll(5); // 4 joins while 1 stays down: only the new bit is pressed
            assertEquals(Arrays.asList(4, 5), Arrays.asList(sf("keysPressed"), sf("keysDown")));
            assertTrue(!is("isPressed", 1) && is("isPressed", 4) && is("isHeld", 1));
            poll(5); // still down: held, not pressed
            assertTrue(is("isHeld", 4) && !is("anyKeyPressed"));

            gc("resetInput");
            poll(1, 0, 0, 1); // second press 3 frames later: a double tap, for one frame
            assertTrue(is("isDoubleTapped", 1) && is("isPressed", 1));
            poll(0);
            assertEquals(0, sf("doubleTapKeys"));
            gc("resetInput");
            poll(1, 0, 0, 0, 1); // 4 frames later: no double tap, but it re-arms
            assertFalse(is("isDoubleTapped", 1));
            poll(0, 1);
            assertTrue(is("isDoubleTapped", 1));
            gc("resetInput");
            poll(1, 0, 4); // another key
            assertEquals(0, sf("doubleTapKeys"));

            int codes[] = { UP, DOWN, LEFT, RIGHT, FIRE, SOFT_LEFT, SOFT_RIGHT, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', STAR, POUND, 'A' };
            int masks[] = { 1, 2, 4, 8, 16384, 4096, 8192, 16, 32, 1, 64, 4, 16384, 8, 256, 2, 512, 1024, 2048, 0 };
            for (int i = 0; i < codes.length; i++) assertEquals("key " + codes[i], masks[i], gc("keyToMask", codes[i]));
        });
    }

    /** One frame per snapshot: queue it, then pollKeys. */
    static void poll(int... snapshots) {
        for (int s : snapshots) {
            gc("queueKey", s);
            gc("pollKeys");
        }
    }

    static boolean is(String method, Object... args) { return (Boolean) gc(method, args); }

    @Test public void anglesAndTrigTables() {
        ui(() -> {
            short tan[] = (short[]) sf("tanTable"), sin[] = (short[]) sf("sinTable"), cos[] = (short[]) sf("cosTable");
            for (int k = 0; k <= 64; k++) { // /c holds round(4096 * f(k * pi / 128))
                double a = k * Math.PI / 128;
                if (k <= 32) assertEquals(Math.round(4096 * Math.tan(a)), tan[k]);
                assertEquals(Arrays.asList(Math.round(4096 * Math.sin(a)), Math.round(4096 * Math.cos(a))), Arrays.asList((long) sin[k], (long) cos[k]));
            }
            for (int k = 0; k < 32; k++) { // atanIndex: the nearest entry
                int q = (tan[k + 1] - tan[k]) / 4;
                assertEquals(Arrays.asList(k, k, k + 1),
                        Arrays.asList(gc("atanIndex", (int) tan[k]), gc("atanIndex", tan[k] + q), gc("atanIndex", tan[k + 1] - q)));
            }
            assertEquals(32, gc("atanIndex", 100000));
            // angleOf: 256 per turn from +x toward +y. 41/100 -> 1679, nearest tan[16] = 1697; the steep half is 64 - k.
            int cases[][] = { { 0, 0, 0 }, { 7, 0, 0 }, { 0, 7, 64 }, { -7, 0, 128 }, { 0, -7, 192 }, { 5, 5, 32 }, { -5, 5, 96 },
                    { -5, -5, 160 }, { 5, -5, 224 }, { 100, 41, 16 }, { 41, 100, 48 }, { -100, 41, 112 }, { -41, -100, 176 }, { 100, -41, 240 } };
            for (int c[] : cases) assertEquals(Arrays.toString(c), c[2], gc("angleOf", c[0], c[1]));
            // cos < 0 strictly between 64 and 192, sin < 0 above 128; cos[32] = 2896, 1000 * 2896 >> 12 = 707.
            int trig[][] = { { 4096, 0, 4096, 0 }, { 4096, 64, 0, 4096 }, { 4096, 128, -4096, 0 }, { 4096, 192, 0, -4096 },
                    { 1000, 32, 707, 707 }, { 1000, 96, -707, 707 }, { 1000, 160, -707, -707 }, { 1000, 224, 707, -707 } };
            for (int c[] : trig)
                assertEquals(Arrays.toString(c), Arrays.asList(c[2], c[3]), Arrays.asList(gc("cosScaled", c[0], c[1]), gc("sinScaled", c[0], c[1])));
            boolean seen[] = new boolean[5];
            for (int i = 0; i < 500; i++) {
                int v = (Integer) gc("randomRange", 3, 7);
                assertTrue("randomRange " + v, v >= 3 && v <= 7);
                seen[v - 3] = true;
            }
            assertArrayEquals("both ends included", new boolean[] { true, true, true, true, true }, seen);
        });
    }

    @Test public void resourceIndexSkipsAndTexts() {
        ui(() -> {
            keep("resourceIndex", "resourceCount", "resourceSkip");
            // Entries: 0 = 4 bytes, 1 = s16, 2 = 3 bytes, 3 = s16 + s32; end offsets 4, 6, 9, 15.
            feed(new Bytes().s(4).i(4, 6, 9, 15).b(9, 9, 9, 9).s(0x0101).b(8, 8, 8).s(0x2222).i(0x01020304).get());
            sf("resourceSkip", 99);
            sf("resourceIndex", 99);
            gc("readIndex");
            assertEquals(Arrays.asList(4, 0, 0), Arrays.asList(sf("resourceCount"), sf("resourceSkip"), sf("resourceIndex")));
            int offsets[] = (int[]) sf("resourceOffsets");
            assertArrayEquals(new int[] { 0, 4, 6, 9, 15 }, offsets);
            // As loadLevelStep with only entries 1 and 3 wanted: skip from the end of the last one read.
            gc("skipBytes", (long) (offsets[1] - (Integer) sf("resourceSkip")));
            assertEquals((short) 0x0101, gc("readShort"));
            sf("resourceSkip", offsets[2]);
            gc("skipBytes", (long) (offsets[3] - (Integer) sf("resourceSkip")));
            assertEquals(Arrays.asList((short) 0x2222, 0x01020304), Arrays.asList(gc("readShort"), gc("readInt")));
            assertEquals(-1, oc(sf("dataStream"), "read")); // entry 3 ended the stream
            gc("openStream", (Object) null);
            assertNull(sf("resourceOffsets"));
            // A stream that reads and skips one byte at a time, as an inflating resource may.
            gc("openStream", new DataInputStream(new ByteArrayInputStream(new Bytes().s(2).i(3, 6).b(1, 2, 3, 4, 5, 6).get()) {
                @Override public synchronized int read(byte b[], int off, int len) { return super.read(b, off, Math.min(len, 1)); }
                @Override public synchronized long skip(long n) { return super.skip(Math.min(n, 1)); }
            }));
            gc("readIndex");
            gc("skipBytes", 3L);
            byte entry1[] = new byte[3];
            gc("readBytes", (Object) entry1);
            assertArrayEquals(new byte[] { 4, 5, 6 }, entry1);
            gc("openStream", (Object) null);

            byte block0[][] = (byte[][]) gc("loadTexts", 0);
            assertEquals(40, block0.length);
            assertArrayEquals(glyphs("Exit the game?"), block0[22]);
            for (byte s[] : block0)
                for (byte b : s) assertTrue("glyph " + b + " has a width", b < ((byte[]) sf("fontWidths")).length);
            byte block2[][] = (byte[][]) gc("loadTexts", 2); // skips blocks 0 and 1
            assertEquals(6, block2.length);
            assertArrayEquals(glyphs("Story one: the runner leaves the city at dawn."), block2[0]);
            assertNull("loadTexts closes /t", sf("dataStream"));
        });
    }

    static byte[] glyphs(String s) {
        byte b[] = new byte[s.length()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) GLYPHS.indexOf(s.charAt(i));
        return b;
    }

    @Test public void spriteSheetRecordsDecode() {
        ui(() -> {
            // RAW 2x2 cells, 2 frames, 2 palettes of 3 ARGB colours; frame i starts at i * 4.
            Object raw = sheet(new Bytes().i(0x400 | 0x400000).b(2, 2).s(2).i(8).b(2, 3).i(0, R, G).i(0, B, W).b(1, 2, 0, 1, 2, 2, 1, 0));
            assertArrayEquals(new int[] { 0, 4 }, (int[]) field(raw, "frameStarts"));
            Object img[] = (Object[]) oc(raw, "createFrames", 0, 0);
            assertArrayEquals(new int[] { R, G, 0, R, G, G, R, 0 }, rgb(img, 2, 2, 2));
            img = (Object[]) oc(raw, "createFrames", 1, 0); // palette 1
            assertArrayEquals(new int[] { B, W, 0, B, W, W, B, 0 }, rgb(img, 2, 2, 2));
            assertEquals(2, field(raw, "frameOffset")); // frameCount * palette
            assertEquals(Arrays.asList(false, false, true), // already selected, no palette 2, switched
                    Arrays.asList(oc(raw, "selectPalette", 1), oc(raw, "selectPalette", 2), oc(raw, "selectPalette", 0)));
            assertEquals(0, field(raw, "frameOffset"));

            // Runs with indexShift 4: 0x21 = 3 pixels of index 1. Frames 3x2, 4x1, 2x2; u8 lengths 3, 2, 1.
            Object rle = sheet(new Bytes().i(0x80000 | 0x400000).b(4).i(6).b(1, 3).i(0, R, G)
                    .b(0x21, 0x12, 0x01, 0x02, 0x21, 0x30).s(3).b(3, 2, 4, 1, 2, 2).b(3, 2, 1));
            assertEquals(15, field(rle, "indexMask"));
            assertArrayEquals(new int[] { 0, 3, 5 }, (int[]) field(rle, "frameStarts"));
            img = (Object[]) oc(rle, "createFrames", 0, 0);
            assertArrayEquals(new int[] { R, R, R, G, G, R }, rgb(img, 1, 3, 2));
            assertArrayEquals(new int[] { G, R, R, R }, rgb(Arrays.copyOfRange(img, 1, 2), 1, 4, 1));
            assertArrayEquals(new int[4], rgb(Arrays.copyOfRange(img, 2, 3), 1, 2, 2));

            // ARGB4444 colours (no 0x400000): each nibble times 0x11. s16 frame lengths (0x200000).
            Object c16 = sheet(new Bytes().i(0x80000 | 0x200000).b(4).i(2).b(1, 2).s(0x8F08, 0xF80F).b(0x11, 0x00).s(1).b(3, 1).s(2));
            assertArrayEquals(new int[] { 0x88FF0088, 0xFF8800FF }, ((int[][]) field(c16, "palettes"))[0]);
            assertArrayEquals(new int[] { 0xFF8800FF, 0xFF8800FF }, rgb((Object[]) oc(c16, "createFrames", 0, 0), 1, 2, 1));
        });
    }

    /** openStream + loadData; the record must end right before a sentinel. */
    static Object sheet(Bytes record) {
        feed(record.b(0x5A).get());
        Object s = create("SpriteSheet");
        oc(s, "loadData");
        assertEquals("record fully read", (byte) 0x5A, gc("readByte"));
        return s;
    }

    /** The w x h pixels of the first n images. */
    static int[] rgb(Object[] images, int n, int w, int h) {
        int px[] = new int[n * w * h];
        for (int i = 0; i < n; i++) ((Image) images[i]).getRGB(px, i * w * h, w, 0, 0, w, h);
        return px;
    }

    @Test public void spriteFramesLoadAndActorBoxes() {
        ui(() -> {
            int s = (Integer) sf("sheetCount") - 1;
            Object anims[] = (Object[]) sf("animations"), sheets[] = (Object[]) sf("sheets"), images[] = (Object[]) sf("sheetImages");
            Object saved[] = { anims[s], sheets[s], images[s] };
            undo.add(() -> { anims[s] = saved[0]; sheets[s] = saved[1]; images[s] = saved[2]; });
            Object image = images[s] = Image.createImage(4, 4), mask = sheets[s] = create("SpriteSheet");
            feed(new Bytes().s(s).s(2).b(0, 0, 8, 8, 8, 0, 4, 6) // imageId; rects
                    .s(3).b(0, 1, 1, 0, 0, 1) // frames: box-1, box-2 index
                    .s(4).b(0, 0, -4, -8, 1, 2, 0, 0, 0, 0, 1, 1, 1, 0, 2, 2).b(2, 1, 1) // parts; parts per frame
                    .s(2).b(-3, -10, 4, 0, -6, -12, 7, -1).s(2).b(0, -5, 9, -2, -2, -20, 12, 3) // box tables 1, 2
                    .s(2).b(2).s(1 << 6 | 5, 2 << 6 | 3).b(1).b(1).s(0 << 6 | 4).b(0) // animations
                    .b(2).s(256, -128, 16, 32, -300, 0, -40, 0).b(0x5A).get()); // velocities; sentinel
            Object set = anims[s] = create("SpriteFrames");
            oc(set, "load");
            assertEquals("record fully read", (byte) 0x5A, gc("readByte"));
            assertEquals(Arrays.asList(s, image, mask), Arrays.asList(field(set, "imageId"), field(set, "image"), field(set, "sheet")));
            assertArrayEquals(new short[] { 0, 2, 3 }, (short[]) field(set, "frameStarts")); // running sums of 2, 1, 1
            assertArrayEquals(new byte[] { 2, 1 }, (byte[]) field(set, "partCounts"));
            assertArrayEquals(new short[][] { { 69, 131 }, { 4 } }, (short[][]) field(set, "partIndices"));
            assertArrayEquals(new byte[] { 1, 0 }, (byte[]) field(set, "partOffsets"));
            assertArrayEquals(new short[] { 256, -128, 16, 32, -300, 0, -40, 0 }, (short[]) field(set, "clipData"));

            Object a = create("Actor");
            short v[] = (short[]) field(a, "vars");
            put(a, "spriteId", s);
            actor(a, 0, 0, 0, "loadFrame"); // entry 69 -> frame 1: box 1 #1, box 2 #0
            assertBoxes(v, -6, -12, 7, -1, 0, -5, 9, -2, 7, -6);
            actor(a, 1, 0, 0, "loadFrame"); // facing left: mirrored about x
            assertBoxes(v, -7, -12, 6, -1, -9, -5, 0, -2, -7, 6);
            actor(a, 0, 0, 1, "loadFrame"); // entry 131 -> frame 2: box 1 #0, box 2 #1
            assertBoxes(v, -3, -10, 4, 0, -2, -20, 12, 3, 4, -3);
            actor(a, 0, 1, 0, "loadVelocity"); // animation 1 -> velocity 0
            assertVelocity(a, 256, -128, 16, 32);
            actor(a, 1, 1, 0, "loadVelocity");
            assertVelocity(a, -256, -128, -16, 32); // x pair negated
        });
    }

    static void actor(Object a, int flags, int anim, int frame, String method) {
        put(a, "flags", flags);
        put(a, "animId", anim);
        put(a, "frame", frame);
        oc(a, method);
    }

    /** Box 1 = vars 28..31, box 2 = vars 24..27, then vars 22, 23 (front, back edge). */
    static void assertBoxes(short[] v, int... expected) {
        assertArrayEquals(expected, new int[] { v[28], v[29], v[30], v[31], v[24], v[25], v[26], v[27], v[22], v[23] });
    }

    static void assertVelocity(Object a, int... expected) {
        assertArrayEquals(expected, new int[] { intField(a, "vx"), intField(a, "vy"), intField(a, "ax"), intField(a, "ay") });
    }

    @Test public void adpcmConvertsToPcmWav() {
        // Block 0: predictor 0, index 0; nibbles 7 x7 at steps 7, 16, 34, 73, 157, 337, 724 (index +8 each)
        // give 11, 41, 104, 240, 533, 1164, 2521; F at 1552 gives -389; 0 at 3327 gives 26. Block 1: 0xABCD
        // (-21555), index 88; 4, C (index held at 88, step 32767) give 15307, -21555; 8 -25650; 0 (29794) -21926.
        byte b0[] = { 0, 0, 0, 0, 0x77, 0x77, 0x77, 0x7F, 0 }, b1[] = { (byte) 0xCD, (byte) 0xAB, 88, 0, 0x4C, (byte) 0x80 };
        byte wav[] = adpcm(Arrays.copyOf(b0, 256), Arrays.copyOf(b1, 256), new byte[100]);
        assertEquals(44 + 2 * 505, wav.length); // the partial block is ignored
        Bytes h = new Bytes().a("RIFF").le(wav.length - 8, 4).a("WAVEfmt ").le(16, 4).le(1, 2).le(1, 2)
                .le(8000, 4).le(8000, 4).le(1, 2).le(8, 2).a("data").le(1010, 4);
        assertArrayEquals(h.get(), Arrays.copyOf(wav, 44));
        // Samples: the predictor's top byte with the sign bit flipped.
        assertArrayEquals(new int[] { 0x80, 0x80, 0x80, 0x80, 0x80, 0x82, 0x84, 0x89, 0x7E, 0x80 }, unsigned(wav, 44, 10));
        assertArrayEquals(new int[] { 0x2B, 0xBB, 0x2B, 0x1B, 0x2A }, unsigned(wav, 44 + 505, 5));
    }

    /** decodeAdpcmToWav over RIFF, a 20-byte IMA "fmt " chunk, one "fact" chunk, then "data" with these bytes. */
    static byte[] adpcm(byte[]... blocks) {
        Bytes d = new Bytes();
        for (byte b[] : blocks) d.a(b);
        byte data[] = d.get();
        byte in[] = new Bytes().a("RIFF").le(52 + data.length, 4).a("WAVEfmt ").le(20, 4).le(0x11, 2).le(1, 2).le(8000, 4)
                .le(4055, 4).le(256, 2).le(4, 2).le(2, 2).le(505, 2).a("fact").le(4, 4).le(1010, 4).a("data").le(data.length, 4).a(data).get();
        return (byte[]) emu.call("GameCanvas", "decodeAdpcmToWav", (Object) in);
    }

    static int[] unsigned(byte[] b, int from, int n) {
        int r[] = new int[n];
        for (int i = 0; i < n; i++) r[i] = b[from + i] & 0xFF;
        return r;
    }

    // ---------------------------------------------------------------- helpers (usable inside onUi)

    /** Big-endian byte builder; le() writes little-endian fields. */
    static final class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bytes b(int... v) { for (int x : v) out.write(x); return this; }
        Bytes s(int... v) { for (int x : v) b(x >> 8, x); return this; }
        Bytes i(int... v) { for (int x : v) s(x >> 16, x); return this; }
        Bytes le(int v, int n) { for (int k = 0; k < n; k++) out.write(v >> 8 * k); return this; }
        Bytes a(String s) { return a(s.getBytes()); }
        Bytes a(byte[] d) { out.write(d, 0, d.length); return this; }
        byte[] get() { return out.toByteArray(); }
    }

    static void ui(Runnable b) {
        emu.onUi(() -> { b.run(); return null; });
    }

    static void feed(byte[] data) { gc("openStream", new DataInputStream(new ByteArrayInputStream(data))); }

    static Object create(String cls) {
        try { return emu.cls(cls).getDeclaredConstructor().newInstance(); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static Object sf(String name) { return emu.get("GameCanvas", name); }

    static void sf(String name, Object value) { put(null, name, value); }

    static Object gc(String name, Object... args) { return invoke(null, name, args); }

    static Object oc(Object target, String name, Object... args) { return invoke(target, name, args); }
}
