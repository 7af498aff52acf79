package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Smoke test: CMidlet boots in MicroEmulator and GameCanvas paints frames. */
public class BootTest {
    static Emulator emu;

    @BeforeClass public static void start() { emu = Emulator.start(); }
    @AfterClass public static void stop() { if (emu != null) emu.stop(); }

    @Test public void canvasIsCurrentAndPainting() {
        Object canvas = emu.get("CMidlet", "instance");
        assertSame(emu.midlet(), canvas);
        assertEquals("GameCanvas", emu.canvas().getClass().getName());
        assertSame(fieldCanvas(), emu.canvas());
        assertEquals(176, emu.canvas().getWidth());
        assertEquals(204, emu.canvas().getHeight());

        // Without data, screen 1 fails in loadFonts every frame (paint swallows it) and repeats.
        int ticks = emu.getInt("GameCanvas", "stateTicks");
        emu.frames(5);
        assertEquals(1, emu.getInt("GameCanvas", "screenState"));
        assertTrue("stateTicks " + ticks + " -> " + emu.getInt("GameCanvas", "stateTicks"),
                emu.getInt("GameCanvas", "stateTicks") >= ticks + 5);

        // TODO boot assertion, once src/main/resources holds the game data (/t, /font.png, /fontw,
        // /c, /ia, /aa, ...): screen 1 loads it in one frame and moves on, so replace the check
        // above with
        //   emu.waitFor(() -> emu.getInt("GameCanvas", "screenState") != 1, 5000);
        //   assertEquals(0, emu.getInt("GameCanvas", "screenState"));
        // (and drop the assertEquals(1, screenState) above).
    }

    private static Object fieldCanvas() {
        try {
            java.lang.reflect.Field f = emu.midlet().getClass().getDeclaredField("canvas");
            f.setAccessible(true);
            return f.get(emu.midlet());
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    @Test public void keysReachTheCanvas() {
        emu.keyDown(53); // KEY_NUM5 -> mask 16384
        assertEquals(16384, emu.getInt("GameCanvas", "heldKeys") & 16384);
        emu.keyUp(53);
        assertEquals(0, emu.getInt("GameCanvas", "heldKeys") & 16384);
        emu.press(53);
        emu.frames(1);
        assertTrue(emu.running());
        assertFalse(emu.screenshot().getWidth() == 0);
    }
}
