/*
 * Starts the runner level from the loop-mode menu, steers it and waits for its segments to wrap.
 * It then checks that a new game from the main menu turns loop mode off.
 */
package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Screen 20's first row: the runner level in loop mode, whose segments wrap round. */
public class RunnerTest extends GameTest {
    @BeforeClass public static void start() {
        bootToMenu(false);
    }

    @Test public void runnerLevelScrollsSteersAndWrapsItsSegmentsInLoopMode() {
        // Menu item 8 leads to screen 20; FIRE takes its first row, level 11, MakeData's runner
        // level with the kind-19 racer.
        chooseMenu(8);
        assertEquals(20, screen());
        tap(FIRE, 1);
        waitScreen(10);
        assertEquals(11, emu.getInt("GameCanvas", "levelIndex"));
        assertTrue((Boolean) emu.get("GameCanvas", "tiledMode"));
        assertTrue((Boolean) emu.get("GameCanvas", "loopMode"));
        assertEquals(19, intField(player(), "kind"));
        int y = playerY();
        hold(DOWN, 4);
        assertTrue("steers down", playerY() > y);
        int count = emu.getInt("GameCanvas", "segmentCount");
        // A one-element array so the lambda can keep the highest leftSegment seen. The wait ends
        // once that has reached the last segment (13 of MakeData's 14) and leftSegment has since
        // dropped, meaning the segments wrapped.
        int seen[] = new int[1];
        waitUntil(() -> {
            int left = emu.getInt("GameCanvas", "leftSegment");
            seen[0] = Math.max(seen[0], left);
            return seen[0] == count - 1 && left < count - 1;
        }, 90000);
        // After the wrap, the level must still be running on screen 10.
        assertEquals(10, screen());

        // The main menu's new game leaves loop mode, so the campaign's runner level ends.
        tap(SOFT_LEFT, 1);
        select(1);
        tap(FIRE, 1);
        waitScreen(7);
        newGame();
        assertFalse((Boolean) emu.get("GameCanvas", "loopMode"));
    }
}
