/*
 * All state is static and shared by every test, so each test inherits what the last one left
 * unless it resets fields. Key presses go through the display's event queue; delivered waits for
 * them before frames paints the next frame. Fields and methods are looked up first on the screen's
 * class chain, then as statics of GameUtils.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet once in MicroEmulator's headless mode, stops its frame loop and runs
 * frames and keys itself. The game's classes come from the MIDlet class loader: reached by reflection.
 */
final class Phone {
    /**
     * Key codes as the emulator sends them: negative codes for the navigation and soft keys,
     * character codes for digits.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_0 = 48, KEY_5 = 53;
    static MIDlet midlet;
    static Object screen;
    static DisplayAccess display;
    static Class<?> utils;

    static void start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[]{"GameMIDlet"});
            midlet = MIDletBridge.getCurrentMIDlet();
            MIDletBridge.getMIDletAccess().pauseApp();
            display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            screen = get(midlet, "screen");
            // Loaded through the MIDlet's class loader, so its statics are the same ones the game
            // uses.
            utils = Class.forName("GameUtils", true, midlet.getClass().getClassLoader());
        }
    }

    // Starts the MIDlet again as the phone does, with a screen built anew from the record stores.
    static void restart() throws Exception {
        // Clearing the screen and savedData makes startApp build a screen that reads the settings
        // store afresh.
        field(midlet.getClass(), "screen").set(midlet, null);
        set("savedData", null);
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.startApp();
        // Paused again so frames stay under test control; delivered waits for any events startApp
        // queued.
        access.pauseApp();
        delivered();
        screen = get(midlet, "screen");
    }

    // Starts the test at the main menu, as the title screen leaves it.
    static void menu() throws Exception {
        start();
        // Jumps straight to state 3 and paints once, skipping the splash and title.
        setState(3);
        frames(1);
    }

    // Starts the test on the map with this player record and the cursor on row.
    static void map(byte[] record, int row) throws Exception {
        // The message a previous test may have left is cleared, since on the map it would swallow
        // the first key.
        start();
        set("message", null);
        set("loadedData", record);
        set("selRow", (byte) row);
        setState(5);
    }

    // From the map, through the dialog and the loading screen to the countdown of a race.
    static void toRace(byte[] record, int rival) throws Exception {
        // The rival is marked as not raced so that its own dialog is shown.
        map(record, rival);
        ((boolean[]) get("raced"))[rival] = false;
        // Chooses through the dialog until state 1; seven more frames then reach the race in phase
        // 3.
        pressUntil(1);
        frames(7);
        assertEquals(4, state());
        assertEquals(3, num("phase"));
    }

    // Chooses until the screen is state, twenty times at the most.
    static void pressUntil(int state) throws Exception {
        for (int i = 0; i < 20 && state() != state; i++) {
            press(FIRE);
        }
        // Fails if twenty presses did not reach the state.
        assertEquals(state, state());
    }

    static void setState(int state) throws Exception {
        screen.getClass().getMethod("setState", byte.class).invoke(screen, (byte) state);
    }

    static int state() throws Exception {
        return ((Byte) screen.getClass().getMethod("getState").invoke(screen)).intValue();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each paint onto a throwaway image runs one frame of the game.
            display.paint(Image.createImage(128, 160).getGraphics());
        }
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            // Press and release each get a frame, so for one frame the key is both latched and
            // held.
            display.keyPressed(keyCode);
            delivered();
            frames(1);
            display.keyReleased(keyCode);
            delivered();
            frames(1);
        }
    }

    // Keys reach the screen on the display's event thread: waits until those already sent are in.
    static void delivered() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so its count-down marks them
        // delivered. After five seconds the wait gives up without failing.
        display.getDisplay().callSerially(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        // Walks up the class chain because the screen's class extends the abstract GameScreen;
        // returns null if no class declares the name.
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException notHere) {
            }
        }
        return null;
    }

    // A field of the game screen, or else a static one of GameUtils.
    private static Field field(String name) {
        Field field = field(screen.getClass(), name);
        // A screen field wins over a GameUtils static of the same name.
        return field != null ? field : field(utils, name);
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    static Object get(String name) throws Exception {
        return field(name).get(screen);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(screen, value);
    }

    // GameUtils.getDialogText: the game's own text for rival x, line y.
    static String dialog(int x, int y) throws Exception {
        return (String) call("getDialogText", new Class<?>[]{int.class, int.class}, x, y);
    }

    static byte[] stored(String store) throws Exception {
        // Reads a store back through the game's own accessRecordStore, so tests see exactly what
        // was saved.
        return (byte[]) call("accessRecordStore", new Class<?>[]{boolean.class, byte[].class, String.class}, true, null, store);
    }

    // A method of the game screen, private ones too, or else a static one of GameUtils.
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(screen, args);
            } catch (NoSuchMethodException notHere) {
            }
        }
        // Falls back to a public static method of GameUtils; a missing one throws
        // NoSuchMethodException.
        return utils.getMethod(name, types).invoke(null, args);
    }
}
