import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The game on MicroEmulator's headless phone. Each Phone loads the emulator and the game in a
 * class loader of its own, so every start begins with the game's static state new, as on a
 * phone. Keys and touches go in through the emulator's display, as the device sends them.
 */
public class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private final ClassLoader loader;
    public final Object canvas;
    private final Object game;

    public Phone(String... args) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        List<String> all = new ArrayList<>(List.of("--resizableDevice", "240", "320", "--appclassloader", "system"));
        all.addAll(List.of(args));
        all.add("YJHDMIDlet");
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class)
                .invoke(null, (Object) all.toArray(new String[0]));
        Object found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(50);
            Object current = display() == null ? null : current();
            found = current != null && current.getClass().getName().equals("GameCanvas") ? current : null;
        }
        canvas = found;
        game = midletAccess();
    }

    private Object midletAccess() throws Exception {
        return loader.loadClass("org.microemu.MIDletBridge").getMethod("getMIDletAccess").invoke(null);
    }

    private Object display() throws Exception {
        Object access = midletAccess();
        return access == null ? null : call(access, "getDisplayAccess");
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        for (Class<?> i : target.getClass().getInterfaces()) {
            for (Method m : i.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of the game canvas, static or not, read between two frames. */
    public Object get(String name) {
        return get(canvas, name);
    }

    /** A field of any game object, read between two frames. */
    public Object get(Object target, String name) {
        try {
            synchronized (canvas) {
                return field(target.getClass(), name).get(target);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int num(String name) {
        return ((Number) get(name)).intValue();
    }

    public int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    public void set(String name, Object value) throws Exception {
        synchronized (canvas) {
            field(canvas.getClass(), name).set(canvas, value);
        }
    }

    public int screen() {
        return num("screenState");
    }

    public void press(int keyCode) throws Exception {
        call(display(), "keyPressed", keyCode);
    }

    public void release(int keyCode) throws Exception {
        call(display(), "keyReleased", keyCode);
    }

    /** Presses and lets go of a key, then waits for the game to take it. */
    public void key(int keyCode) throws Exception {
        press(keyCode);
        release(keyCode);
        frames(2);
    }

    public void tap(int x, int y) throws Exception {
        call(display(), "pointerPressed", x, y);
        call(display(), "pointerReleased", x, y);
        frames(2);
    }

    public void frames(int n) throws InterruptedException {
        Thread.sleep(100L * n);
    }

    /** Waits up to the given seconds for the condition and tells whether it came true. */
    public boolean waitFor(double seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Presses a key and waits for the screen it opens. */
    public void keyTo(int keyCode, int screen) throws Exception {
        key(keyCode);
        if (!waitFor(10, () -> screen() == screen)) {
            throw new AssertionError("screen " + screen() + " where " + screen + " was due");
        }
    }

    /** From the start, through splash, intro and title to the main menu. */
    public void toMenu() throws Exception {
        if (!waitFor(15, () -> screen() == 3)) {
            throw new AssertionError("no title screen, screen " + screen());
        }
        keyTo(FIRE, 4);
    }

    /** From the main menu through New Game, Bunny and the level list into play of a level. */
    public void startLevel(int level) throws Exception {
        keyTo(FIRE, 6);
        keyTo(FIRE, 21);
        keyTo(FIRE, 5);
        for (int i = 1; i < level; i++) {
            key(DOWN);
        }
        keyTo(FIRE, 18);
    }

    /** Calls a method of the game canvas. */
    public Object invoke(String method, Object... args) throws Exception {
        return call(canvas, method, args);
    }

    /** A text of the game's string table. */
    public String text(int key) throws Exception {
        return (String) call(get("stringTable"), "get", key);
    }

    /** The level count in the saved record, or 0 when nothing is saved. */
    public int savedLevelCount() throws Exception {
        byte[] record = (byte[]) invoke("readRecord", 0);
        return record == null ? 0 : new java.io.DataInputStream(new java.io.ByteArrayInputStream(record)).readInt();
    }

    /** Whether the phone's screen shows a colour the test likes in the rectangle x0, y0 to x1, y1. */
    public boolean shows(int x0, int y0, int x1, int y1, java.util.function.IntPredicate colour) throws Exception {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (colour.test(pixel(x, y))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The colour the phone's screen shows at x, y. */
    public int pixel(int x, int y) throws Exception {
        Object device = loader.loadClass("org.microemu.device.DeviceFactory").getMethod("getDevice").invoke(null);
        Object image = call(call(call(device, "getDeviceDisplay"), "getDisplayImage"), "getImage");
        return ((java.awt.image.BufferedImage) image).getRGB(x, y) & 0xFFFFFF;
    }

    /** What the phone's display shows now. */
    public Object current() throws Exception {
        return call(display(), "getCurrent");
    }

    /** The phone pauses or resumes the game, as its MIDlet lifecycle does. */
    public void lifecycle(String method) throws Exception {
        call(game, method);
    }

    /** The phone ends the game, as it does when it closes the MIDlet. */
    public void destroy() throws Exception {
        call(game, "destroyApp", true);
    }

    /** The lane, 0 top to 2 bottom, of a thing at world y, against the hero path's y. */
    private int lane(int y, int pathY) {
        return Math.max(0, Math.min(2, Math.round((y - pathY) / 20f) + 1));
    }

    /**
     * Plays as a person would until the level leaves play (subState not 0) or until stop comes
     * true: runs right in the middle lane, takes another lane past movers and blockers ahead,
     * keeps to the bridge's lane and shovels when the hint shows. A hunting player runs into the
     * movers' lane instead. Returns the subState play ended in, or 0 on time-out.
     */
    public int play(double seconds, boolean hunt, BooleanSupplier stop) throws Exception {
        int held = 0;
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            int want;
            synchronized (canvas) {
                if (num("subState") != 0 || screen() != 18 || stop.getAsBoolean()) {
                    break;
                }
                Object hero = get("hero");
                Object path = ((java.util.Vector<?>) get("trackers")).elementAt(0);
                int x = num(hero, "screenX"), pathY = num(path, "posY"), velY = num(path, "velY");
                boolean[] busy = new boolean[3];
                int bridge = -1, mover = -1, nearest = 300;
                for (Object o : (java.util.Vector<?>) get("allObjects")) {
                    int dx = num(o, "posX") - x, type = num(o, "type"), l = lane(num(o, "posY"), pathY);
                    if (type == 2 && dx > -10 && dx < nearest) {
                        mover = l;
                        nearest = dx;
                    }
                    if (type == 2 && dx > -40 && dx < 220 || type == 0 && dx > -30 && dx < 80) {
                        busy[l] = true;
                    } else if (type == 4 && dx > -70 && dx < 60) {
                        bridge = l;
                    }
                }
                int target = bridge >= 0 ? bridge : hunt && mover >= 0 ? mover : !busy[1] ? 1 : !busy[0] ? 0 : 2;
                int targetY = new int[] {-22, 0, 24}[target];
                if (((String) get("hintText")).length() > 0) {
                    want = FIRE;
                } else {
                    want = velY < targetY - 4 ? DOWN : velY > targetY + 4 ? UP : RIGHT;
                }
            }
            if (want != held) {
                if (held != 0) {
                    release(held);
                }
                press(want);
                held = want;
                if (want == FIRE) {
                    release(FIRE);
                    held = 0;
                }
            }
            Thread.sleep(40);
        }
        if (held != 0) {
            release(held);
        }
        return num("subState");
    }

    /** Turns the screen to the given size, as a resizable device does. */
    public void resize(int width, int height) throws Exception {
        Object device = loader.loadClass("org.microemu.device.DeviceFactory").getMethod("getDevice").invoke(null);
        Object deviceDisplay = call(device, "getDeviceDisplay");
        Object size = loader.loadClass("org.microemu.device.impl.Rectangle")
                .getConstructor(int.class, int.class, int.class, int.class).newInstance(0, 0, width, height);
        call(deviceDisplay, "setDisplayRectangle", size);
        call(display(), "sizeChanged");
    }
}
