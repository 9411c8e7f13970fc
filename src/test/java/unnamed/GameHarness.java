package unnamed;

import java.io.*;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;
import java.util.function.Predicate;

import javax.microedition.lcdui.*;

import org.junit.Assert;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * GameMidlet inside MicroEmulator without a window (as org.microemu.app.Headless runs it): device
 * src/main/device/unnamed/device.xml, the properties of target/game.jad plus extra ones, record stores in
 * memory that outlive a restart, keys pressed by code, the canvas drawn into an Image.
 */
public class GameHarness {
    /**
     * Values of every static, non-final field of the game's classes, taken once after their static
     * initializers ran and before the game first starts. Each launch writes them back, so a
     * restart starts as a new VM would. Final fields are left out because reflection cannot set
     * them.
     */
    private static Map<Field, Object> statics;
    /**
     * Only one harness runs at a time: start() stops the previous one, since the emulator keeps
     * its current MIDlet statically in MIDletBridge.
     */
    private static GameHarness current;
    /**
     * Set by the default uncaught handler on any thread and read by waitFor on the test thread.
     */
    private static volatile Throwable crash;
    private final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
    private final String[] properties;
    private Common emulator;
    private GameMidlet midlet;
    private Thread thread;
    private GameScreen screen;
    /** The last URL the game asked the phone to open (platformRequest). */
    public volatile String requestedUrl;

    /** Extra JAD properties: name, value, name, value... */
    public GameHarness(String... properties) {
        this.properties = properties;
    }

    public GameScreen start() throws Exception {
        if (current != null) {
            current.stop();
        }
        current = this;
        // Trimmed so the first extra property starts on a line of its own. An odd number of extra
        // arguments throws ArrayIndexOutOfBoundsException.
        StringBuilder jad = new StringBuilder(new String(Files.readAllBytes(new File("target/game.jad").toPath()), "UTF-8").trim());
        for (int i = 0; i < properties.length; i += 2) {
            jad.append('\n').append(properties[i]).append(": ").append(properties[i + 1]);
        }
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.append('\n').toString().getBytes("UTF-8"));
        emulator = new Common(new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Records the URL and returns false, which in MIDP tells the game it need not exit
            // before the request is served.
            public boolean platformRequest(String url) {
                requestedUrl = url;
                return false;
            }
        });
        // With the system class loader the game runs on the classes the test sees. The statics
        // reset and GameMidlet.instance read below therefore belong to the running game.
        emulator.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--device", "unnamed/device.xml",
                "--propertiesjad", file.getPath(), "unnamed.GameMidlet")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // Set once here and never replaced, so saved records survive restart().
        emulator.setRecordStoreManager(stores);
        return launch();
    }

    /** Destroys the MIDlet as the phone does and starts it anew, statics reset as in a new VM; record stores stay. */
    public GameScreen restart() throws Exception {
        stop();
        return launch();
    }

    public void stop() throws Exception {
        if (midlet != null) {
            // A game that already called notifyDestroyed is not destroyed twice.
            if (!closed()) {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            }
            // Cleared first, so a second stop() does nothing.
            midlet = null;
            thread.join(1000);
            thread.interrupt(); // as MicroEmulator ends a MIDlet thread that outlives destroyApp (MIDletThread)
            thread.join(5000);
            Assert.assertFalse("game thread still runs after destroyApp", thread.isAlive());
        }
    }

    private GameScreen launch() throws Exception {
        if (statics == null) {
            statics = new HashMap<>();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                crash = e;
                e.printStackTrace();
            });
            // Lists the class files in the unnamed folder beside GameMidlet.class, so the classes
            // must come from a directory, not a jar. Class.forName also runs their static
            // initializers.
            File dir = new File(new File(GameMidlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "unnamed");
            for (String name : dir.list()) {
                for (Field field : Class.forName("unnamed." + name.replace(".class", "")).getDeclaredFields()) {
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == Modifier.STATIC) {
                        field.setAccessible(true);
                        statics.put(field, copy(field.get(null)));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> entry : statics.entrySet()) {
            // Each launch gets fresh array copies, so the game never writes into the snapshot.
            entry.getKey().set(null, copy(entry.getValue()));
        }
        // A crash of the previous run must not fail this one.
        crash = null;
        emulator.initMIDlet(true);
        midlet = GameMidlet.instance;
        Assert.assertNotNull("GameMidlet did not start", midlet);
        Field field = MenuCanvas.class.getDeclaredField("gameThread");
        field.setAccessible(true);
        // Polls every 20 ms for up to 15 s.
        for (long end = System.currentTimeMillis() + 15000; !(Display.getDisplay(midlet).getCurrent() instanceof GameScreen);
                Thread.sleep(20)) {
            Assert.assertTrue("GameScreen not shown", System.currentTimeMillis() < end);
        }
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        // stop() joins this thread, and waitFor fails as soon as it ends.
        thread = (Thread) field.get(screen);
        return screen;
    }

    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        // Only the outer array is copied; the inner arrays of an int[][] stay shared with the
        // snapshot.
        Object array = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
        System.arraycopy(value, 0, array, 0, Array.getLength(value));
        return array;
    }

    /** True once the MIDlet closed itself (notifyDestroyed) and the emulator went back to its launcher. */
    public boolean closed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Waits until menu screen id is shown (state 5 or 6). */
    public void waitScreen(int id) throws Exception {
        waitFor("screen " + id, s -> s.currentIndex == id && (s.currentState() == 5 || s.currentState() == 6));
    }

    /** First lines of the items of the screen shown. */
    public java.util.List<String> items() {
        java.util.List<String> list = new ArrayList<>();
        for (char[][] item : (char[][][]) screen.currentScreen.slots[1]) {
            list.add(new String(item[0]));
        }
        return list;
    }

    /** All the text of the screen's items, one line each. */
    public String shown() {
        StringBuilder all = new StringBuilder();
        for (char[][] item : (char[][][]) screen.currentScreen.slots[1]) {
            for (char[] line : item) {
                all.append(line).append('\n');
            }
        }
        return all.toString();
    }

    /** Moves down to the item and fires. */
    public void choose(String item) throws Exception {
        int index = items().indexOf(item);
        Assert.assertTrue(item + " in " + items(), index >= 0);
        // Key -60 moves the cursor down and -26 fires; the cursor is only ever moved downward.
        while (screen.currentScreen.getCursor() != index) {
            press(-60);
        }
        press(-26);
    }

    /** Presses and releases a key, each held until the game loop has seen it. */
    public void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        ticks(2);
        screen.keyReleased(keyCode);
        ticks(2);
    }

    /** Presses keypad characters ('0'-'9', '*', '#') one by one. */
    public void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            // Each char is passed as its key code: '5' is 53, '*' is 42 and '#' is 35, the MIDP
            // keypad codes.
            press(c);
        }
    }

    /** Waits until the game loop has run n more ticks. */
    public void ticks(int n) throws Exception {
        Field count = MenuCanvas.class.getDeclaredField("frameCount");
        count.setAccessible(true);
        // Counted from the frame count at call time: with frameCount 100 and n 2, it returns once
        // the count reaches 102.
        int end = count.getInt(screen) + n;
        waitFor(n + " ticks", s -> {
            try {
                return count.getInt(s) >= end;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public void waitFor(String what, Predicate<GameScreen> condition) throws Exception {
        waitFor(what, condition, 15000);
    }

    public void waitFor(String what, Predicate<GameScreen> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested before the failure checks, so a condition met just as the thread
        // ends still passes. A crash is attached as the cause.
        while (!condition.test(screen)) {
            boolean ended = !thread.isAlive();
            if (crash != null || ended || System.currentTimeMillis() > end) {
                throw new AssertionError("waiting for " + what + ": state " + screen.currentState() + ", screen "
                        + screen.currentIndex + (ended ? ", game thread ended" : ""), crash);
            }
            Thread.sleep(20);
        }
    }

    /** The canvas as the phone would show it now. */
    public Image render() {
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        return image;
    }

    /** Record 1 of a record store, as the game saved it. */
    public byte[] record(String name) throws Exception {
        // With false the store is not created, and MIDP throws RecordStoreNotFoundException if the
        // game never saved it. Record IDs start at 1, so this is the first record added.
        javax.microedition.rms.RecordStore store = stores.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped, so results compare with 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }
}
