package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.rules.Timeout;

/**
 * Base of the tests that play the game: CMidlet runs in MicroEmulator (one per test class, in its
 * own JVM), keys go in as a user presses them and the game's own state is read back.
 */
public abstract class GameTest {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int STAR = 42, POUND = 35;

    protected static Emulator emu;

    /** A class that hangs fails within this time (surefire 3.2.5 does not kill a hung fork). */
    @ClassRule public static final Timeout LIMIT = Timeout.seconds(300);

    /** Starts the game and answers the boot's sound question: yes with fire, no with the left soft key. */
    protected static void bootToMenu(boolean sound) {
        emu = Emulator.start();
        emu.waitFor(() -> screen() == 0 && emu.getInt("GameCanvas", "stateTicks") > 100, 20000);
        emu.press(sound ? FIRE : SOFT_LEFT);
        waitScreen(7);
    }

    @AfterClass public static void stopGame() {
        if (emu != null)
            emu.stop();
        emu = null;
    }

    protected static int screen() { return emu.getInt("GameCanvas", "screenState"); }

    protected static void waitScreen(int screen) { waitUntil(() -> screen() == screen, 20000); }

    protected static void waitUntil(BooleanSupplier condition, long ms) {
        try {
            emu.waitFor(condition, ms);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; screen " + screen() + ", player at " + playerX() + "," + playerY()
                + " in state " + intField(player(), "state") + ", action " + intField(player(), "animId"));
        }
    }

    /** Presses a key, then lets the given number of frames run after the one that reads it. */
    protected static void tap(int key, int frames) {
        emu.press(key);
        emu.frames(frames + 1);
    }

    /** Holds a key for the given number of frames. */
    protected static void hold(int key, int frames) {
        emu.keyDown(key);
        emu.frames(frames);
        emu.keyUp(key);
    }

    /** Holds a key until the condition holds. */
    protected static void holdUntil(int key, BooleanSupplier condition) {
        emu.keyDown(key);
        try {
            waitUntil(condition, 20000);
        } finally {
            emu.keyUp(key);
        }
    }

    /** From the main menu: moves the selector to the item with this text index and selects it. */
    protected static void chooseMenu(int textIndex) {
        int items[] = (int[]) emu.get("GameCanvas", "mainMenuItems");
        int wanted = 0;
        while (items[wanted] != textIndex)
            wanted++;
        select(wanted);
        tap(FIRE, 1);
    }

    /** Moves a menu's selector down to this row; fails if a round of the menu doesn't reach it. */
    protected static void select(int row) {
        for (int taps = 0; emu.getInt("GameCanvas", "selectedIndex") != row; taps++) {
            assertTrue("the selector reaches row " + row, taps < 8);
            tap(DOWN, 2);
        }
    }

    /** New game from the main menu, until level 0 plays. */
    protected static void newGame() {
        chooseMenu(6);
        waitScreen(10);
        assertEquals(0, emu.getInt("GameCanvas", "levelIndex"));
    }

    protected static Object player() { return emu.get("GameCanvas", "playerSprite"); }

    protected static int playerX() { return ((Integer) field(player(), "x")) >> 8; }

    protected static int playerY() { return ((Integer) field(player(), "y")) >> 8; }

    protected static int intField(Object target, String name) { return ((Number) field(target, name)).intValue(); }

    /** Reads a field of a game object, or a GameCanvas static when target is null, between two frames. */
    protected static Object field(Object target, String name) {
        return emu.onUi(() -> {
            try {
                return Emulator.find(owner(target), name).get(target);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Writes a field like field() reads it, on this thread: between frames only (inside emu.onUi). */
    protected static void put(Object target, String name, Object value) {
        try {
            Emulator.find(owner(target), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a field of a game object between two frames. */
    protected static void setField(Object target, String name, Object value) {
        emu.onUi(() -> {
            put(target, name, value);
            return null;
        });
    }

    /** Calls a method of a game object, or a GameCanvas static when target is null, between frames only. */
    protected static Object invoke(Object target, String name, Object... args) {
        return Emulator.invokeNow(owner(target), target, name, args);
    }

    private static Class<?> owner(Object target) { return target == null ? emu.cls("GameCanvas") : target.getClass(); }

    /** The live actor bound to level object i, or null. */
    protected static Object actorOf(int object) {
        short slot = ((short[]) emu.get("GameCanvas", "objectActor"))[object];
        return slot < 0 ? null : ((Object[]) emu.get("GameCanvas", "actors"))[slot];
    }
}
