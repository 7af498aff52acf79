package harness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules of the map, the object pools and the actors, checked by calling GameCanvas statics and
 * actor methods on level 0 (MAP0 in tools/MakeData.java) and on the runner (level 11). The game
 * sits on screen 5 (no case in paint), and each check runs in one event-thread call, so no game
 * tick runs in between. Expected values are worked out from the game's code; test5 releases
 * level 0, so the methods run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapRulesTest extends GameTest {
    static final int W = 80; // MAP0 columns

    @BeforeClass public static void boot() {
        bootToMenu(false);
        newGame();
    }

    @Before public void quiet() { emu.set("GameCanvas", "screenState", 5); }

    // direct reflection, for use on the event thread only (see ui)

    private static Object g(String name) { return field(null, name); }
    private static int gi(String name) { return ((Number) g(name)).intValue(); }
    private static short sh(String name) { return (Short) g(name); }
    private static void s(String name, Object v) { put(null, name, v); }
    private static Object gc(String m, Object... a) { return invoke(null, m, a); }
    private static void eq(int want, String m, Object... a) { assertEquals(m, want, ((Number) gc(m, a)).intValue()); }
    private static void is(boolean want, String m, Object... a) { assertEquals(m, want, gc(m, a)); }

    /** Snapshots fields of t (GameCanvas statics when null; arrays by content); the result restores them. */
    private static Runnable keep(Object t, String... names) {
        Object[] v = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            Object o = field(t, names[i]);
            if (o != null && o.getClass().isArray()) {
                v[i] = Array.newInstance(o.getClass().getComponentType(), Array.getLength(o));
                System.arraycopy(o, 0, v[i], 0, Array.getLength(o));
            } else v[i] = o;
        }
        return () -> {
            for (int i = 0; i < names.length; i++)
                if (v[i] != null && v[i].getClass().isArray()) System.arraycopy(v[i], 0, field(t, names[i]), 0, Array.getLength(v[i]));
                else put(t, names[i], v[i]);
        };
    }
    /** Runs body on the event thread between two frames, then back, which undoes its changes. */
    private static void ui(Runnable back, Runnable body) {
        emu.onUi(() -> { try { body.run(); } finally { back.run(); } return null; });
    }
    private static short[] r(int l, int t, int rt, int b) { return new short[] { (short) l, (short) t, (short) rt, (short) b }; }
    private static byte[] cells() { return ((byte[][]) g("layerCells"))[2]; }

    /** Places the player with the standing body box (front/back 6 px, top -40, feet 0) and probes. */
    private static int probe(int x, int y, int vx, int vy, boolean left, int flags) {
        Object p = player();
        put(p, "x", x << 8); put(p, "y", y << 8); put(p, "vx", vx); put(p, "vy", vy); put(p, "flags", left ? 1 : 0);
        short[] v = (short[]) field(p, "vars");
        v[22] = (short) (left ? -6 : 6);  // 8214 front edge
        v[23] = (short) (left ? 6 : -6);  // 8215 back edge
        v[29] = -40;                      // 8221 top
        v[31] = 0;                        // 8223 bottom
        gc("setCollider", p);
        return ((Number) gc("moveCollider", flags)).intValue();
    }
    /** Checks moveCollider's bits and collisionResult x, y (8.8 fixed point; -1: not written). */
    private static void hit(int bits, int x, int y, int got) {
        int[] r = (int[]) g("collisionResult");
        assertArrayEquals(new int[] { bits, x, y }, new int[] { got, r[0], r[1] });
    }

    @Test public void test1TileProbesAndCollisionResolution() {
        byte[] c = cells(), c0 = c.clone();
        Runnable player = keep(player(), "x", "y", "vx", "vy", "ax", "ay", "flags", "state", "vars");
        ui(() -> { System.arraycopy(c0, 0, c, 0, c0.length); player.run(); }, () -> {
            // tileAt: 0x40 forces 7, else the low nibble; outside the map 15.
            eq(7, "tileAt", 0, 0);
            eq(2, "tileAt", 50, 3);
            eq(14, "tileAt", 1, 14);
            eq(0, "tileAt", 5, 5);
            for (int[] off : new int[][] { { -1, 5 }, { 80, 5 }, { 5, 16 }, { 5, -1 } })
                eq(15, "tileAt", off[0], off[1]);
            c[5 * W + 5] = 0x41; eq(7, "tileAt", 5, 5);
            c[5 * W + 5] = 0x4e; eq(7, "tileAt", 5, 5);
            c[5 * W + 5] = 0x23; eq(3, "tileAt", 5, 5);
            c[5 * W + 5] = 0;

            // lineClear: only type 7 blocks, the start point is not sampled.
            is(false, "lineClear", 400, 190, 600, 190);  // through step block C (cols 30-35, rows 11-12)
            is(true, "lineClear", 400, 100, 600, 100);   // air row 6
            is(true, "lineClear", 780, 60, 840, 60);     // across the pole (type 2)
            is(true, "lineClear", -100, -50, 300, -50);  // off the map: 15 does not block
            is(true, "lineClear", 100, 210, 100, 100);   // starts in the floor, goes up through air
            is(false, "lineClear", 100, 100, 100, 210);  // ends in floor row 13

            // Walls: right into C, front edge flush on 479 (x 473), probes 1 and 2 hit (5|9).
            hit(13, 473 << 8, 207 << 8, probe(470, 207, 0x400, 0, false, 0));
            // Facing left into the map's left wall: front edge on 16 (x 22), all three probes hit.
            hit(15, 22 << 8, 207 << 8, probe(25, 207, -0x400, 0, true, 0));
            hit(0, 444 << 8, 207 << 8, probe(440, 207, 0x400, 0, false, 0));  // open: advances by vx
            // Falling 16 px/update from y 200 (3 substeps): lands on floor row 13 at 16*13-1.
            hit(0xf0, 88 << 8, 207 << 8, probe(88, 200, 0, 0x1000, false, 0));
            // Rising under platform D (row 8): box top stops at 144, so y = 184.
            hit(0xf000, 700 << 8, 184 << 8, probe(700, 190, 0, -0x800, false, 0));
            // Spikes are solid floor (lands at 223) unless the deadly test 0x8000000 is asked,
            // which reports 0x200000 before any landing snap (y 215 + 2 substeps of 1365).
            hit(0xf0, 24 << 8, 223 << 8, probe(24, 215, 0, 0x1000, false, 0));
            hit(0x2000f0, 24 << 8, (215 << 8) + 2 * 1365, probe(24, 215, 0, 0x1000, false, 0x8000000));

            // checkStep wants a 60-px column ahead: C (32 px) fails, wall E snaps x to 863 - 6.
            hit(0, -1, -1, probe(470, 207, 0, 0, false, 0x10000));
            hit(0x10000, 857 << 8, -1, probe(850, 207, 0, 0, false, 0x10000));

            // Ledge grab at D's left end while rising: x to the wall face 671, y to 8*16-1.
            hit(0x40003, 671 << 8, 127 << 8, probe(665, 183, 0, -0x800, false, 0x2001201));
            // A solid cell above and ahead (probe 12) refuses the grab: x flush 665, y rises 8.
            c[7 * W + 42] = 7;
            hit(3, 665 << 8, 175 << 8, probe(665, 183, 0, -0x800, false, 0x2001201));
            c[7 * W + 42] = 0;

            // checkPlatform: every feet-row cell (row 12) between the box edges must be type 1.
            c[12 * W + 5] = 1;
            c[12 * W + 6] = 1;
            assertEquals(0x20000, probe(92, 207, 0, 0, false, 0x20000));  // cols 5..6
            assertEquals(0x20000, probe(92, 207, 0, 0, true, 0x20000));
            c[12 * W + 6] = 0;
            assertEquals(0, probe(92, 207, 0, 0, false, 0x20000));
            c[12 * W + 5] = 0;
            c[12 * W + 6] = 1;
            assertEquals(0, probe(92, 207, 0, 0, true, 0x20000));         // facing must not skip col 5

            // trySlope: type 4 at the front top cell (6, 10); y = 160 + (probeX - edge 95) / 2.
            c[10 * W + 6] = 4;
            hit(0x100000, 104 << 8, (160 << 8) + (9 << 8) / 2, probe(100, 207, 0x400, 0, false, 0x4000000));
            c[10 * W + 6] = 5;  // type 5 starts 8 px lower
            hit(0x100000, 104 << 8, (160 << 8) + (9 << 8) / 2 + 2048, probe(100, 207, 0x400, 0, false, 0x4000000));
        });
    }

    @Test public void test2RectHelpersAndCellMask() {
        ui(keep(null, "layerWidth", "layerHeight"), () -> {
            short[] box = r(0, 0, 10, 10);
            is(false, "rectsOverlap", r(5, 0, 5, 10), box);        // zero width
            is(false, "rectsOverlap", box, r(5, 0, 5, 10));
            is(false, "rectsOverlap", box, r(10, 0, 20, 10));      // shares the right edge
            is(false, "rectsOverlap", box, r(0, 10, 10, 20));      // shares the bottom edge
            is(true, "rectsOverlap", box, r(9, 9, 20, 20));
            is(true, "rectsOverlap", r(-5, -5, 1, 1), box);
            short[] u = r(0, 5, 10, 20);
            gc("unionRect", u, r(-3, 8, 12, 15));
            assertArrayEquals(r(-3, 5, 12, 20), u);
            gc("offsetRect", u, 5, -2);
            assertArrayEquals(r(2, 3, 17, 18), u);
            is(true, "containsPoint", box, 10, 10);
            is(true, "containsPoint", box, 0, 0);
            is(false, "containsPoint", box, 11, 5);
            is(false, "containsPoint", box, 5, -1);
            eq(137, "approxDistance", 100, 100);
            eq(119, "approxDistance", -100, 50);  // 150 - 25 - 12 + 6
            eq(6, "approxDistance", 3, -4);
            eq(30, "approxDistance", -30, 0);

            // Level 0's layer 1 is 1280x256: 5 columns of 256-px cells in one row.
            int[] w = (int[]) g("layerWidth"), h = (int[]) g("layerHeight");
            assertEquals(1280, w[1]);
            assertEquals(256, h[1]);
            eq(6, "cellMask", r(300, 0, 520, 100));
            eq(0x1f, "cellMask", r(-50, -300, 1300, 300));
            eq(16, "cellMask", r(1100, 200, 1200, 250));
            w[1] = 600; h[1] = 400;  // the javadoc's layer: 3 columns, 2 rows
            eq(6, "cellMask", r(300, 0, 520, 100));
            eq(8 | 16 | 32, "cellMask", r(0, 256, 599, 399));
            eq(32, "cellMask", r(512, 300, 700, 500));
            eq(1, "cellMask", r(-10, -10, 10, 10));
        });
    }

    @Test public void test3ActorPoolLists() {
        short h = sh("freeHead"), first = sh("firstActive");
        short[] next = (short[]) g("nextActor"), prev = (short[]) g("prevActor"), bound = (short[]) g("objectActor");
        assertEquals(-1, bound[7]);  // object 7: kind 4 at x 1232, far from the start
        assertTrue("pool has a free slot", h >= 0);
        Object slot = ((Object[]) g("actors"))[h];
        short hNext = next[h];
        int f7 = ((short[]) g("objectOffsets"))[7] + 1;  // its flags field
        Runnable lists = keep(null, "nextActor", "prevActor", "objectActor", "objectData", "freeHead", "firstActive", "iterNext");
        Runnable actor = keep(slot, "index", "trackIndex", "flags", "x", "y", "kind");
        ui(() -> { lists.run(); actor.run(); }, () -> {
            put(slot, "trackIndex", -1);
            Object a = gc("spawnActor", 7, false);  // free head goes to the front of the active list
            assertSame(slot, a);
            assertEquals(h, bound[7]);
            assertEquals(h, sh("firstActive"));
            assertEquals(first, next[h]);
            if (first >= 0) assertEquals(h, prev[first]);
            assertEquals(hNext, sh("freeHead"));
            assertEquals(1232 << 8, intField(a, "x"));
            assertEquals(0x08, intField(a, "flags"));   // record field 1
            assertSame(a, gc("actorForObject", 7));     // already bound: no second spawn
            assertEquals(hNext, sh("freeHead"));

            put(a, "flags", 0x08 | 0x80);               // busy: release refused, nothing unlinked
            assertNull(gc("releaseActor", (int) h));
            assertEquals(h, sh("firstActive"));
            put(a, "flags", 0x08);
            assertSame(a, gc("releaseActor", (int) h));
            assertEquals(-1, bound[7]);
            assertEquals(first, sh("firstActive"));
            if (first >= 0) assertEquals(-1, prev[first]);
            assertEquals(h, sh("freeHead"));
            assertEquals(hNext, next[h]);
            if (hNext >= 0) assertEquals(h, prev[hNext]);

            // actorForObject spawns an unbound object; remove marks the record removed (0x02).
            Object b = gc("actorForObject", 7);
            assertSame(slot, b);
            int flags = intField(b, "flags");
            invoke(b, "remove", false);
            assertEquals(((flags & ~0x80) | 0x02) & 0x300000ff, ((short[]) g("objectData"))[f7]);
            assertEquals(-1, bound[7]);
            assertNull(gc("spawnActor", 7, false));     // removed record refused, lists unchanged
            assertEquals(h, sh("freeHead"));
            assertEquals(-1, bound[7]);
            assertFalse((Boolean) invoke(slot, "spawn", 7, false));
            assertTrue((Boolean) invoke(slot, "spawn", 7, true));  // flag true ignores the mark
        });
    }

    static final String[] CURSORS = { "leftEdge", "rightEdge", "spawnEdge", "farEdge", "leftSegment", "rightSegment",
        "spawnSegment", "farSegment", "platformStart", "platformEnd", "scrollSpeed", "cameraX", "tiledMode", "loopMode" };

    private static void cursors(int... v) { for (int i = 0; i < v.length; i++) s(CURSORS[i], v[i]); }
    private static void assertCursors(int... want) {
        for (int i = 0; i < want.length; i++) assertEquals(CURSORS[i], want[i], gi(CURSORS[i]));
    }

    @Test public void test4CheckpointSaveAndRestore() {
        short[] data = (short[]) g("objectData"), saved = (short[]) g("savedObjectData"), scroll = (short[]) g("savedScroll");
        short[] next = (short[]) g("nextActor"), prev = (short[]) g("prevActor"), data0 = data.clone();
        Runnable cur = keep(null, CURSORS), rest = keep(null, "objectData", "savedObjectData", "savedScroll", "nextActor",
            "prevActor", "freeHead", "firstActive");
        ui(() -> { cur.run(); rest.run(); }, () -> {
            assertFalse((Boolean) g("tiledMode"));
            gc("saveCheckpoint");
            assertArrayEquals(data, Arrays.copyOf(saved, data.length));
            int x3 = ((short[]) g("objectOffsets"))[3] + 4;  // the enemy's x
            assertEquals(380, data[x3]);
            data[x3] = 999;
            assertEquals(380, saved[x3]);                      // a copy, not the same array
            s("scrollSpeed", 123);
            gc("restoreCheckpoint");
            assertArrayEquals(data0, data);
            assertEquals(0, sh("freeHead"));                   // every slot free, in order
            assertEquals(-1, sh("firstActive"));
            for (int i = 0; i < 30; i++) {
                assertEquals(i == 29 ? -1 : i + 1, next[i]);
                assertEquals(i - 1, prev[i]);
            }
            assertEquals(123, gi("scrollSpeed"));              // not tiled: cursors untouched

            // Tiled: restore puts right on the old left segment, spawn and far on the old right one.
            s("tiledMode", true);
            cursors(100, 300, 11, 12, 2, 5, 13, 14, 7, 9, 0);
            gc("saveCheckpoint");
            assertArrayEquals(new short[] { 100, 100, 300, 2, 2, 5, 5, 300 }, Arrays.copyOf(scroll, 8));
            assertEquals(7, scroll[9]);
            assertEquals(9, scroll[10]);
            cursors(-50, -50, -50, -50, -50, -50, -50, -50, -50, -50, -50);
            gc("restoreCheckpoint");
            assertCursors(100, 100, 300, 300, 2, 2, 5, 5, 7, 9, -3840);
        });
    }

    static final String[] ACTOR = { "x", "y", "vx", "vy", "ax", "ay", "flags", "state", "animId", "nextAnim", "frame",
        "frameTick", "vars", "life", "counter", "pressCount", "depth", "airborne", "cooldown", "waitCounter", "actionFlags", "cameraFraming",
        "retreating", "mount", "leftPeer", "rightPeer" };
    private static Object create(int kind, int x, int y) { return Emulator.invokeNow(emu.cls("Actor"), null, "create", kind, 0, x, y, false); }

    @Test public void test4GuardsHitsAndLandings() {
        Object p = player();
        Runnable lists = keep(null, "nextActor", "prevActor", "objectActor", "freeHead", "firstActive", "iterNext");
        Runnable player = keep(p, ACTOR);
        ui(() -> { lists.run(); player.run(); }, () -> {
            put(p, "x", 88 << 8);
            int y = intField(p, "y");
            assertNull("no enemy within reach", invoke(p, "findNearbyEnemy"));
            Object src = create(2, 108 << 8, y);

            // A kind 2 source breaks the guard: a hit that takes life to 0 or below kills.
            put(p, "state", 12); put(p, "animId", 40); put(p, "cooldown", 15); put(p, "life", 30);
            assertFalse((Boolean) invoke(p, "interact", src, 10));
            assertArrayEquals(new int[] { 20, 42 }, new int[] { intField(p, "life"), intField(p, "animId") });
            put(p, "state", 12); put(p, "animId", 40); put(p, "cooldown", 15);
            assertTrue((Boolean) invoke(p, "interact", src, 25));
            assertArrayEquals(new int[] { -5, 16, 66 }, new int[] { intField(p, "life"), intField(p, "state"), intField(p, "animId") });

            // Kind 10 hitting an airborne player plays animation 66.
            put(src, "kind", 10); put(p, "life", 60); put(p, "airborne", true); put(p, "state", 9);
            assertTrue((Boolean) invoke(p, "interact", src, 5));
            assertEquals(66, intField(p, "animId"));

            // Guarding with no enemy left in reach drops the counter flag (0x400000).
            put(p, "state", 12); put(p, "animId", 40); put(p, "flags", 0x400000);
            invoke(p, "handleGuard");
            assertEquals(0, intField(p, "flags") & 0x400000);

            // A short drop lands still (16) or moving (15) by vx, wherever x is.
            ((short[]) field(p, "vars"))[2] = (short) (y >> 8);
            put(p, "vx", 0);
            invoke(p, "enterState", 21);
            assertEquals(16, intField(p, "nextAnim"));
            put(p, "vx", 0x300);
            invoke(p, "enterState", 21);
            assertEquals(15, intField(p, "nextAnim"));

            // A guard (kind 35) that attacked once chases a far player next time, not attacks.
            Object guard = create(35, 238 << 8, y);
            put(guard, "state", 0); put(guard, "counter", 11); invoke(guard, "setFlag", 0x200);
            invoke(guard, "updateGuard");
            assertEquals(4, intField(guard, "state"));
            invoke(guard, "setMode", 0);
            put(guard, "counter", 11);
            invoke(guard, "updateGuard");
            assertEquals(1, intField(guard, "state"));
        });
    }

    @Test public void test5RunnerSegmentCursors() {
        // Pause menu item 1 (main menu) releases level 0; then the runner from screen 20, row 0.
        emu.set("GameCanvas", "screenState", 10);
        tap(SOFT_LEFT, 2);
        waitScreen(11);
        tap(DOWN, 2);
        assertEquals(1, emu.getInt("GameCanvas", "selectedIndex"));
        tap(FIRE, 2);
        waitScreen(7);
        assertNull(emu.get("GameCanvas", "objectData"));
        chooseMenu(8);
        waitScreen(20);
        tap(FIRE, 1);
        waitScreen(10);
        emu.set("GameCanvas", "screenState", 5);
        assertEquals(11, gi("levelIndex"));
        assertEquals(true, g("tiledMode"));
        assertEquals(true, g("loopMode"));
        assertEquals(14, gi("segmentCount"));
        short[] scroll = (short[]) g("savedScroll");
        int[] off = (int[]) g("layerOffsetX");
        Object p = player();
        Runnable cur = keep(null, CURSORS), rest = keep(null, "savedScroll", "savedObjectData", "layerOffsetX");
        Runnable racer = keep(p, "x", "y", "vx", "vy", "vars");
        ui(() -> { cur.run(); rest.run(); racer.run(); }, () -> {
            s("cameraX", 0);
            gc("initScroll");
            assertCursors(0, 0, 0, 0, -1, -1, -1, -1, 0, -1, -3840);
            // Road layers are 12 tiles = 192 px. Left and right cover x <= 0 and < 176, spawn
            // runs to 326 and far to 376; then everything moves by scrollSpeed >> 8 = -15.
            assertEquals(false, gc("advanceScroll"));
            assertCursors(177, 177, 369, 369, 0, 0, 1, 1, -15, -16);
            gc("advanceScroll");
            assertCursors(162, 162, 354, 546, 0, 0, 1, 2);
            gc("advanceScroll");
            assertCursors(147, 339, 339, 531, 0, 1, 1, 2);

            // Loop mode wraps each cursor after segment 13; the shift follows scrollSpeed.
            s("scrollSpeed", -2560);
            cursors(0, 5000, 5000, 5000, 13, 7, 7, 7);
            gc("advanceScroll");
            assertCursors(182, 4990, 4990, 4990, 0, 7, 7, 7);
            s("scrollSpeed", -3840);
            cursors(5000, 0, 0, 0, 7, 13, 13, 13);
            gc("advanceScroll");
            assertCursors(4985, 177, 369, 369, 7, 0, 1, 1);

            // Entering segment 3 (0x00) saves nothing; entering segment 4 (0x81) saves.
            Arrays.fill(scroll, (short) -7);
            cursors(0, 1000, 5000, 5000, 2, 6, 7, 7, 50, 60);
            gc("advanceScroll");
            assertEquals(3, gi("leftSegment"));
            assertEquals(-7, scroll[0]);
            cursors(0, 1000, 5000, 5000, 3, 6, 7, 7, 50, 60);
            gc("advanceScroll");
            assertEquals(4, gi("leftSegment"));
            assertArrayEquals(new short[] { 192, 192, 1000, 4, 4, 6, 6, 1000, -7, 50, 60 }, Arrays.copyOf(scroll, 11));

            // Tiled updateScroll: scrolling layers 3 (speed -1, 64 px) and 4 (-4, 128 px) move
            // and wrap by one width while the right cursor is before the last segment.
            off[0] = 5; off[3] = -10; off[4] = -126;
            s("rightSegment", 0);
            gc("updateScroll", 0, 0, false);
            assertArrayEquals(new int[] { 5, -11, -2 }, new int[] { off[0], off[3], off[4] });
            s("rightSegment", 13);
            gc("updateScroll", 0, 0, false);
            assertArrayEquals(new int[] { 5, -11, -2 }, new int[] { off[0], off[3], off[4] });

            // checkGround after the right cursor wrapped: segment 0 (100..292, ground 148) is
            // still tested, so a box 140..160 with its top at 130 is over it, 18 px off (1).
            cursors(100, 292, 0, 0, 13, 0, 0, 0, 0, -1);
            put(p, "x", 150 << 8); put(p, "y", 140 << 8); put(p, "vx", 0); put(p, "vy", 0);
            short[] v = (short[]) field(p, "vars");
            v[28] = -10; v[29] = -10; v[30] = 10; v[31] = 0;  // box 1: 8220..8223
            gc("setCollider", p);
            eq(1, "checkGround", p);
        });
    }
}
