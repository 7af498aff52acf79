/*
 * Plays level 0 of the data tools/MakeData.java writes, reading game state through emu's field
 * lookups on GameCanvas, GameScene and the player. Positions follow from that map's 16-pixel
 * tiles: column c starts at x 16c and row r's top is y 16r, so the floor at row 13 puts standing
 * feet at y 207. The tests share one emulator, booted once in start, and none of them resets it,
 * so running one test alone finds the player in the wrong place.
 */
package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game played through level 0 from left to right, as a user would: each test is one job and
 * starts where the one before it left the player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTest {
    /** Level 0's objects, in the order tools/MakeData.java writes them. */
    static final int PLAYER = 0, ENEMY = 3;

    @BeforeClass public static void start() {
        bootToMenu(false);
        // Booting with false is expected to leave both sound and music switched off.
        assertFalse((Boolean) emu.get("GameCanvas", "soundOn"));
        assertFalse((Boolean) emu.get("GameCanvas", "musicOn"));
        newGame();
    }

    /**
     * objectOffsets gives where each object's record starts in objectData. In MakeData's record
     * layout, field 1 is the flags and field 4 the x, so record(PLAYER, 4) starts as 88, the
     * player's x in level0.
     */
    static short record(int object, int field) {
        short data[] = (short[]) emu.get("GameCanvas", "objectData");
        return data[((short[]) emu.get("GameCanvas", "objectOffsets"))[object] + field];
    }

    @Test public void a_pickupRaisesHealthOnTheHud() {
        // The pickup (kind 4 at x 150) raises maxHealth from 60 to 70, and life must follow.
        // Because x stays below 160, the player has not yet reached the checkpoint at 230.
        assertEquals(60, emu.getInt("GameScene", "maxHealth"));
        holdUntil(RIGHT, () -> emu.getInt("GameScene", "maxHealth") == 70);
        assertEquals(70, intField(player(), "life"));
        assertTrue(playerX() < 160);
    }

    @Test public void b_checkpointStoresThePlayerInItsRecord() {
        // The checkpoint (kind 6 at x 230) overwrites field 4 with the player's x when it is
        // reached, hence the 200 to 260 window. savedObjectData must hold the same value at the
        // same offset.
        assertEquals(88, record(PLAYER, 4));
        holdUntil(RIGHT, () -> record(PLAYER, 4) != 88);
        int saved = record(PLAYER, 4);
        assertTrue("checkpoint at " + saved, saved > 200 && saved < 260);
        short copy[] = (short[]) emu.get("GameCanvas", "savedObjectData");
        assertEquals(saved, copy[((short[]) emu.get("GameCanvas", "objectOffsets"))[PLAYER] + 4]);
    }

    @Test public void c_fallingOnSpikesKillsAndRestartsAtTheCheckpoint() {
        int checkpoint = record(PLAYER, 4);
        // Walking left from the checkpoint leads into the spike pit at columns 1 and 2 (x 16 to
        // 47). The test takes state 16 as death there.
        holdUntil(LEFT, () -> intField(player(), "state") == 16);
        // Either the death screen (12) shows, or the restart has already put the player back at
        // the checkpoint x. Whichever happens first, play on screen 10 must follow.
        waitUntil(() -> screen() == 12 || playerX() == checkpoint, 10000);
        waitScreen(10);
        assertEquals(checkpoint, playerX());
        assertEquals(60, intField(player(), "life"));
    }

    @Test public void d_fightingKillsTheEnemy() {
        // The enemy is object 3 (kind 1 at x 380), with a trigger rectangle from x 280 to 480.
        // Past x 330 the player is inside it.
        holdUntil(RIGHT, () -> playerX() > 330);
        long end = System.currentTimeMillis() + 30000;
        // Bit 2 of the enemy's flags field is taken as removal. The loop gives up after 30 s, so a
        // stuck fight fails the assert below instead of hanging.
        while ((record(ENEMY, 1) & 2) == 0 && System.currentTimeMillis() < end)
            tap(FIRE, 2);
        assertEquals("enemy record removed", 2, record(ENEMY, 1) & 2);
        assertTrue(intField(player(), "life") > 0);
        waitScreen(10);
    }

    @Test public void e_walkJumpFallHangAndClimbOnTheMap() {
        // Lets the player settle into state 0 or 1 after the fight before walking on.
        waitUntil(() -> intField(player(), "state") <= 1, 5000);
        holdUntil(RIGHT, () -> playerX() >= 473);
        waitUntil(() -> intField(player(), "state") == 0, 5000);
        // The step starts at x 480 (column 30), so the player is stopped short of it at 473.
        assertEquals("stopped by the step", 473, playerX());
        tap(UP, 1);
        // The step's top is row 11, y 176, so feet standing on it are at y 175.
        waitUntil(() -> playerY() == 175 && intField(player(), "state") == 0, 5000);
        holdUntil(RIGHT, () -> playerX() > 580);
        // Past the step's right end at x 576, the player drops back to the floor at y 207.
        waitUntil(() -> playerY() == 207, 5000);
        // Platform D is columns 42 to 47 of row 8. Its left end is at x 672 and its top at y 128.
        holdUntil(RIGHT, () -> playerX() >= 652);
        waitUntil(() -> intField(player(), "state") == 0, 5000);
        tap(UP, 1);
        // Animations 27 and 28 use the hang frame in fighters.
        waitUntil(() -> intField(player(), "animId") == 27 || intField(player(), "animId") == 28, 5000);
        assertEquals("hanging from platform D", 127, playerY());
        tap(UP, 1);
        waitUntil(() -> intField(player(), "state") == 0, 5000);
        assertEquals("climbed onto D", 127, playerY());
        // off D's far end the player hangs, drops, runs up the tall wall E and climbs over it
        holdUntil(RIGHT, () -> intField(player(), "state") == 6);
        waitUntil(() -> intField(player(), "animId") == 27 || intField(player(), "animId") == 28, 5000);
        tap(DOWN, 1);
        waitUntil(() -> playerY() == 207 && intField(player(), "state") == 0, 5000);
        // Wall E is columns 54 to 61 of rows 8 to 12, with its top also at y 128.
        holdUntil(RIGHT, () -> intField(player(), "state") == 6);
        waitUntil(() -> intField(player(), "animId") == 28, 5000);
        assertEquals("hanging at the top of E", 127, playerY());
        tap(UP, 1);
        waitUntil(() -> intField(player(), "state") == 0, 5000);
        holdUntil(RIGHT, () -> intField(player(), "state") == 6);
        waitUntil(() -> intField(player(), "animId") == 27 || intField(player(), "animId") == 28, 5000);
        tap(DOWN, 1);
        waitUntil(() -> playerY() == 207 && intField(player(), "state") == 0, 5000);
        // E's right side is at x 992, so x over 990 means the player is past it.
        assertTrue(playerX() > 990);
    }

    @Test public void f_directorSequenceShowsADialogThatPagesAndIsSkipped() {
        holdUntil(RIGHT, () -> emu.getInt("GameCanvas", "sequenceIndex") == 0);
        waitUntil(() -> (Boolean) emu.get("GameCanvas", "dialogActive"), 10000);
        // Read while the dialog is up, so the check below shows the sequence did not advance
        // between pages.
        int tick = emu.getInt("GameCanvas", "sequenceTick");
        assertTrue(emu.getInt("GameCanvas", "pendingOffset") > 0);
        tap(FIRE, 2);
        assertTrue(emu.getInt("GameCanvas", "textOffset") > 0);
        assertEquals("paused while the dialog is up", tick, emu.getInt("GameCanvas", "sequenceTick"));
        tap(FIRE, 2);
        assertFalse((Boolean) emu.get("GameCanvas", "dialogActive"));
        // SOFT_RIGHT skips the rest of the sequence, which leaves sequenceIndex at -1.
        tap(SOFT_RIGHT, 1);
        assertEquals(-1, emu.getInt("GameCanvas", "sequenceIndex"));
    }

    @Test public void g_quickTimePromptWaitsForItsKey() {
        // Screen 23 comes from the prompt object (kind 42 at x 1128, trigger x 1120 to 1136).
        holdUntil(RIGHT, () -> screen() == 23);
        int x = playerX();
        tap(LEFT, 3);
        assertEquals("the wrong key does nothing", 23, screen());
        tap(FIRE, 1);
        waitScreen(10);
        // After FIRE answers the prompt, the player may end up as much as 8 px from where it
        // stood.
        assertEquals(x, playerX(), 8);
    }

    @Test public void h_pauseMenuSavesTheCheckpoint() {
        // Both arrays are read before saving. The final assert passes only if saving writes into
        // these same arrays.
        short data[] = (short[]) emu.get("GameCanvas", "objectData");
        short saved[] = (short[]) emu.get("GameCanvas", "savedObjectData");
        assertFalse("the prompt's record is removed since the last save", equalPrefix(data, saved));
        tap(SOFT_LEFT, 1);
        // In the menu's text order, 0 is Resume, 1 Main menu, 2 Restart checkpoint, 3 Save
        // checkpoint, 4 Help and 5 Exit.
        pauseItem(3);
        assertEquals(10, screen());
        assertTrue(equalPrefix(data, saved));
    }

    /**
     * Compares only the first data.length entries, so saved must be at least that long; an empty
     * data compares equal.
     */
    static boolean equalPrefix(short data[], short saved[]) {
        for (int i = 0; i < data.length; i++)
            if (data[i] != saved[i])
                return false;
        return true;
    }

    @Test public void i_levelEndPlaysTheCutsceneThenTheNextLevel() {
        // The exit (kind 4, action 8 at x 1232) ends the level. Level 0's script names cutscene 0,
        // which shows on screen 16.
        holdUntil(RIGHT, () -> screen() == 16);
        byte script[] = (byte[]) emu.get("GameCanvas", "cutsceneScript");
        assertEquals(6, script.length);
        assertEquals(0, emu.getInt("GameCanvas", "textMode"));
        assertTrue(emu.get("GameCanvas", "backgroundImage") != null);
        // Allows at most 20 pages, so a stuck cutscene fails on waitScreen rather than looping
        // forever.
        for (int page = 0; screen() == 16 && page < 20; page++)
            tap(FIRE, 2);
        // level 0 is followed by the story's first sequence, then level 1
        waitScreen(4);
        assertEquals(0, emu.getInt("GameCanvas", "sequenceIndex"));
        tap(FIRE, 1);
        waitScreen(10);
        assertEquals(1, emu.getInt("GameCanvas", "levelIndex"));
    }

    @Test public void j_pauseMenuItemsAndHelpPages() {
        tap(SOFT_LEFT, 1);
        // SOFT_LEFT opens the pause menu, screen 11, and FIRE on its first item resumes.
        assertEquals(11, screen());
        tap(FIRE, 1);
        assertEquals("resume", 10, screen());
        holdUntil(RIGHT, () -> playerX() > 100);
        tap(SOFT_LEFT, 1);
        pauseItem(2);
        waitScreen(10);
        // The player walked past x 100 after resuming, yet the restart returns it to the x stored
        // in record field 4.
        assertEquals("restarted where the record puts the player", record(PLAYER, 4), playerX());
        tap(SOFT_LEFT, 1);
        pauseItem(4);
        assertEquals("help", 22, screen());
        tap(RIGHT, 1);
        assertEquals(1, emu.getInt("GameCanvas", "helpPage"));
        tap(LEFT, 1);
        tap(LEFT, 1);
        // Help pages wrap. RIGHT goes from 0 to 1, then LEFT twice goes 1, 0 and round to 2, the
        // last of the three.
        assertEquals(2, emu.getInt("GameCanvas", "helpPage"));
        tap(SOFT_LEFT, 1);
        assertEquals(11, screen());
        pauseItem(5);
        assertEquals("exit prompt", 3, screen());
        // SOFT_RIGHT answers no to the exit prompt and returns to the pause menu.
        tap(SOFT_RIGHT, 1);
        assertEquals(11, screen());
        pauseItem(1);
        assertEquals("main menu", 7, screen());
        assertEquals(null, emu.get("GameCanvas", "objectData"));
    }

    /** Moves the pause menu's selector to item i and selects it. */
    static void pauseItem(int item) {
        select(item);
        tap(FIRE, 1);
        // Every item used here leaves the pause screen, so staying on 11 means the selection did
        // not take.
        assertNotEquals(11, screen());
    }
}
