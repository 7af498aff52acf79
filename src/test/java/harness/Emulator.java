package harness;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs CMidlet in a headless MicroEmulator 2.0.4, set up as org.microemu.app.Headless.main does
 * (Common.initParams + Common.initMIDlet), but with the game.xml device (176x204 canvas) and
 * target/classes as the MIDlet app classpath. The game classes live in MicroEmulator's
 * MIDletClassLoader, so their statics are reached by reflection through {@link #loader()}.
 * One emulator per JVM: surefire forks a fresh JVM per test class.
 */
public final class Emulator {
    public static final String DEVICE = "org/microemu/device/default/game.xml";
    private static final long FRAME_MS = 80;

    private final Common common;
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private final AtomicInteger frameCount = new AtomicInteger();
    private final MIDlet midlet;
    private final ClassLoader loader;
    private volatile Thread eventThread;

    private Emulator() {
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        // Every repaint of the current Displayable ends in NoUiDisplayComponent.repaintRequest,
        // which paints into its image and then fires this listener: one call per game frame.
        screen.addDisplayRepaintListener(image -> frameCount.incrementAndGet());
        String classes = new File(System.getProperty("game.classes", "target/classes")).getAbsolutePath();
        // No "--quit": notifyDestroyed then starts MicroEmulator's launcher instead of System.exit.
        List<String> args = new ArrayList<>(Arrays.asList(
                "--rms", "memory", "--logCallLocation", "false", "--appclasspath", classes, "CMidlet"));
        DeviceEntry device = new DeviceEntry("Game device", null, DEVICE, true, false);
        common.initParams(args, device, J2SEDevice.class);
        common.initMIDlet(true);
        midlet = common.getLauncher().getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("CMidlet")
                || !(midlet.getClass().getClassLoader() instanceof MIDletClassLoader))
            throw new IllegalStateException("CMidlet did not start in a MIDletClassLoader: " + midlet);
        loader = midlet.getClass().getClassLoader();
    }

    /** Starts the emulator and CMidlet, and waits for the first painted frame. */
    public static Emulator start() {
        Emulator emu = new Emulator();
        emu.frames(1);
        return emu;
    }

    public MIDlet midlet() { return midlet; }
    public ClassLoader loader() { return loader; }
    private DisplayAccess display() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }
    /** The current Displayable, i.e. the game's GameCanvas once startApp ran. */
    public Canvas canvas() { return (Canvas) display().getCurrent(); }

    public Class<?> cls(String className) {
        try { return Class.forName(className, false, loader); }
        catch (ClassNotFoundException e) { throw new IllegalArgumentException(e); }
    }

    /** The field of this name in c or a superclass, made accessible. */
    public static Field find(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) { f.setAccessible(true); return f; }
        throw new IllegalArgumentException("no field " + name);
    }

    private Field field(String className, String name) { return find(cls(className), name); }

    /** Reads a static field between two frames, so never a value that a paint has half set. */
    public Object get(String className, String name) {
        Field f = field(className, name);
        return onUi(() -> { try { return f.get(null); }
                            catch (IllegalAccessException e) { throw new IllegalStateException(e); } });
    }
    public int getInt(String className, String name) { return ((Number) get(className, name)).intValue(); }

    /** Writes a static field on the event thread, between two frames. */
    public void set(String className, String name, Object value) {
        Field f = field(className, name);
        onUi(() -> { try { f.set(null, value); return null; }
                     catch (IllegalAccessException e) { throw new IllegalStateException(e); } });
    }

    /** Calls a static method (matched by name and argument count) on the event thread. */
    public Object call(String className, String method, Object... args) {
        Class<?> c = cls(className);
        return onUi(() -> invokeNow(c, null, method, args));
    }
    /** Calls an instance method of a game object (e.g. canvas()) on the event thread. */
    public Object callOn(Object target, String method, Object... args) {
        return onUi(() -> invokeNow(target.getClass(), target, method, args));
    }

    /**
     * Calls a method of target, or a static of start, matched by name and argument count, on this
     * thread: use it between frames only (inside onUi).
     */
    public static Object invokeNow(Class<?> start, Object target, String name, Object... args) {
        for (Class<?> c = start; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try { return m.invoke(target, args); }
                    catch (ReflectiveOperationException e) { throw new IllegalStateException(name, e); }
                }
        throw new IllegalArgumentException("no method " + start.getName() + "." + name + "/" + args.length);
    }

    /**
     * Runs code on MicroEmulator's event thread (Display.callSerially), so never during a paint;
     * called on that thread, it runs the code at once.
     */
    public <T> T onUi(Supplier<T> code) {
        if (Thread.currentThread() == eventThread)
            return code.get();
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> result = new AtomicReference<>();
        Display.getDisplay(midlet).callSerially(() -> {
            eventThread = Thread.currentThread();
            try { result.set(code.get()); } catch (Throwable t) { result.set(t); } finally { done.countDown(); }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("event thread blocked for 10 s");
        } catch (InterruptedException e) { throw new IllegalStateException(e); }
        Object r = result.get();
        if (r instanceof RuntimeException) throw (RuntimeException) r;
        if (r instanceof Error) throw (Error) r;
        if (r instanceof Throwable) throw new IllegalStateException((Throwable) r);
        @SuppressWarnings("unchecked") T t = (T) r;
        return t;
    }

    /** Key down/up through the emulator's DisplayAccess (queued on the event thread like a real key). */
    public void keyDown(int keyCode) { display().keyPressed(keyCode); onUi(() -> null); }
    public void keyUp(int keyCode) { display().keyReleased(keyCode); onUi(() -> null); }
    /** keyPressed + keyReleased; both have reached GameCanvas when this returns. */
    public void press(int keyCode) { display().keyPressed(keyCode); display().keyReleased(keyCode); onUi(() -> null); }

    /** Number of frames painted so far. */
    public int frameCount() { return frameCount.get(); }

    /** Waits until n more frames (GameCanvas.paint calls) have been painted. */
    public void frames(int n) {
        int target = frameCount.get() + n;
        waitFor(() -> frameCount.get() >= target, 5000 + 10 * FRAME_MS * n);
    }

    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + timeoutMs + " ms (frames painted: " + frameCount() + ")");
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    /** Copy of the emulated screen (device display incl. any soft-key bar) after the last frame. */
    public BufferedImage screenshot() {
        return onUi(() -> {
            java.awt.Image img = ((org.microemu.device.j2se.J2SEMutableImage) screen.getDisplayImage()).getImage();
            BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
            Graphics g = copy.getGraphics();
            g.drawImage(img, 0, 0, null);
            g.dispose();
            return copy;
        });
    }

    /** True while CMidlet is the running MIDlet (after notifyDestroyed the launcher takes over). */
    public boolean running() { return common.getLauncher().getCurrentMIDlet() == midlet; }

    /**
     * Leaves the game the way it leaves itself: raises GameCanvas.exitRequested, so run() ends
     * and calls quit() -> notifyDestroyed(). MicroEmulator then destroys the MIDlet and shows its
     * launcher (no System.exit, as "--quit" is not given).
     */
    public void stop() {
        if (!running()) return;
        try { field("GameCanvas", "exitRequested").set(null, true); }
        catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        waitFor(() -> !running(), 5000);
    }
}
