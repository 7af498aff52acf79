/*
 * Plays the boot and each main-menu item through one emulator that start() opens once for the
 * whole class, so each test picks up the game where the one before left it. Every test except the
 * last ends back on screen 7, the main menu, and the sound and god-mode settings carry over too.
 * Keys go in through tap and chooseMenu, and each step's result is checked by reading GameCanvas
 * fields such as screenState, selectedIndex and the flags.
 */
package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The boot and the main menu's items, in the order a user might try them; the exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTest {
    /**
     * Starts the emulator without bootToMenu, so that a_ can check the boot screens and answer the
     * sound question itself.
     */
    @BeforeClass public static void start() {
        emu = Emulator.start();
    }

    /**
     * Waits on stateTicks past 100 on screen 0, as bootToMenu does, before fire answers yes; that
     * yes turns on both sound and music.
     */
    @Test public void a_bootShowsItsScreensThenAsksForSound() {
        assertSame(emu.midlet(), emu.get("CMidlet", "instance"));
        assertEquals("GameCanvas", emu.canvas().getClass().getName());
        assertEquals(176, emu.canvas().getWidth());
        assertEquals(204, emu.canvas().getHeight());
        waitUntil(() -> screen() == 0, 5000);
        assertEquals(40, ((byte[][]) emu.get("GameCanvas", "texts")).length);
        waitUntil(() -> emu.getInt("GameCanvas", "stateTicks") > 100, 20000);
        assertEquals("the boot load finished in time", 0, emu.getInt("GameCanvas", "loadProgress"));
        assertTrue(emu.get("GameCanvas", "animations") != null);
        tap(FIRE, 1);
        assertEquals(7, screen());
        assertTrue((Boolean) emu.get("GameCanvas", "soundOn"));
        assertTrue((Boolean) emu.get("GameCanvas", "musicOn"));
    }

    @Test public void b_optionsToggleSoundAndMusic() {
        // Fire on row 0 toggles sound and on row 1 toggles music; music is flipped twice to show
        // it turns back on, while sound stays off for the later tests.
        chooseMenu(11);
        assertEquals(18, screen());
        tap(FIRE, 1);
        assertFalse((Boolean) emu.get("GameCanvas", "soundOn"));
        assertTrue((Boolean) emu.get("GameCanvas", "musicOn"));
        tap(DOWN, 1);
        tap(FIRE, 1);
        assertFalse((Boolean) emu.get("GameCanvas", "musicOn"));
        tap(FIRE, 1);
        assertTrue((Boolean) emu.get("GameCanvas", "musicOn"));
        tap(SOFT_LEFT, 1);
        assertEquals(7, screen());
    }

    @Test public void c_creditsScrollAndEndByThemselves() {
        chooseMenu(12);
        assertEquals(6, screen());
        waitUntil(() -> screen() == 7, 40000);
        // stateTicks under 5 shows the menu screen was entered only a few frames ago.
        assertTrue(emu.getInt("GameCanvas", "stateTicks") < 5);
    }

    @Test public void d_starPoundCheatTogglesGodMode() {
        assertFalse((Boolean) emu.get("GameCanvas", "godMode"));
        tap(STAR, 1);
        tap(POUND, 1);
        tap(STAR, 1);
        tap(POUND, 1);
        assertTrue((Boolean) emu.get("GameCanvas", "godMode"));
        // The DOWN breaks the star-pound run, so god mode stays on until a full fresh run of four
        // keys turns it off.
        tap(STAR, 1);
        tap(DOWN, 1);
        tap(POUND, 1);
        tap(STAR, 1);
        tap(POUND, 1);
        assertTrue("a wrong key restarts the sequence", (Boolean) emu.get("GameCanvas", "godMode"));
        tap(STAR, 1);
        tap(POUND, 1);
        tap(STAR, 1);
        tap(POUND, 1);
        assertFalse((Boolean) emu.get("GameCanvas", "godMode"));
    }

    @Test public void e_storyPlaysItsSequencesInTurn() {
        chooseMenu(13);
        waitScreen(4);
        assertEquals(12, emu.getInt("GameCanvas", "levelIndex"));
        assertEquals(0, emu.getInt("GameCanvas", "sequenceIndex"));
        waitUntil(() -> emu.get("GameCanvas", "subtitleText") != null, 10000);
        // The actor bound to level object 2 must move within 10 frames.
        Object stranger = actorOf(2);
        int x = intField(stranger, "x");
        emu.frames(10);
        assertNotEquals("the stranger walks", x, intField(stranger, "x"));
        tap(FIRE, 1);
        assertEquals(1, emu.getInt("GameCanvas", "sequenceIndex"));
        // Three fires take sequenceIndex from 0 through 1 and 2 and back to 0.
        tap(FIRE, 1);
        tap(FIRE, 1);
        assertEquals("wraps after the last", 0, emu.getInt("GameCanvas", "sequenceIndex"));
        tap(SOFT_LEFT, 1);
        assertEquals(7, screen());
        assertFalse((Boolean) emu.get("GameCanvas", "storyMode"));
    }

    @Test public void f_levelSelectStartsTheChosenLevelAndItsEndLeadsOn() {
        chooseMenu(7);
        assertEquals(8, screen());
        tap(DOWN, 1);
        tap(FIRE, 1);
        waitScreen(10);
        assertEquals(1, emu.getInt("GameCanvas", "levelIndex"));
        // Walking right ends level 1; the later waitScreen(10) waits for level 2 to start playing.
        holdUntil(RIGHT, () -> screen() != 10);
        waitScreen(10);
        assertEquals("level 1 has no cutscene and leads to level 2", 2, emu.getInt("GameCanvas", "levelIndex"));
        tap(SOFT_LEFT, 1);
        // Row 1 of the pause menu leads back to the main menu.
        select(1);
        tap(FIRE, 1);
        assertEquals(7, screen());
    }

    @Test public void g_exitPromptNoReturnsAndYesEndsTheMidlet() {
        chooseMenu(5);
        assertEquals(3, screen());
        tap(SOFT_RIGHT, 1);
        assertEquals(7, screen());
        assertEquals("the selection is kept", 6, emu.getInt("GameCanvas", "selectedIndex"));
        tap(FIRE, 1);
        assertEquals(3, screen());
        // press rather than tap, because tap runs frames after the key; the midlet's end is
        // awaited through running() instead.
        emu.press(SOFT_LEFT);
        waitUntil(() -> !emu.running(), 5000);
    }
}
