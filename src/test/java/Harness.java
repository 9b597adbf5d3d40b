import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real program once in MicroEmulator's headless mode, stops its loop, and drives it by
 * keys and 50 ms ticks the way its own loop does.
 */
final class Harness {
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static ScreenManager screens;

    private Harness() {
    }

    /**
     * Synchronized, and only while screens is null, so the program starts once unless a test
     * clears screens.
     */
    static synchronized ScreenManager start() throws Exception {
        if (screens == null) {
            // The system class loader lets the program's static fields be the ones the tests read
            // and set.
            Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "GameHost"});
            // This waits at most 100 × 50 ms = 5 s for the first screen.
            for (int i = 0; i < 100 && (GameHost.screens == null || get(GameHost.screens, "current") == null); i++) {
                Thread.sleep(50);
            }
            screens = GameHost.screens;
            // The program's own loop is stopped so that only the ticks below advance it; the pause
            // lets the loop wind down.
            screens.stop();
            Thread.sleep(100);
        }
        return screens;
    }

    static void press(int key) {
        screens.keyPressed(key);
        screens.keyReleased(key);
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            // Each tick is 50 ms, as in the program's loop.
            screens.tick(50);
        }
    }

    /**
     * Closes the help pages and leaves the game for the main menu.
     */
    static void menu() throws Exception {
        start();
        set(screens, "helpOpen", Boolean.FALSE);
        if (game() != null) {
            // showMenu is private, so it is reached by reflection when a game is open.
            Method showMenu = ScreenManager.class.getDeclaredMethod("showMenu", new Class[0]);
            showMenu.setAccessible(true);
            showMenu.invoke(screens, new Object[0]);
        } else {
            screens.show((ScreenBase) get(screens, "menu"));
        }
        // -1 matches no real state, so a later ticksUntil waits for a state actually entered.
        ScreenBase.screenState = -1;
    }

    /**
     * Paints the canvas into a 240x320 image.
     */
    static Image paint() {
        Image image = Image.createImage(240, 320);
        screens.paint(image.getGraphics());
        return image;
    }

    /**
     * Runs ticks until the game enters a screen state, at most 100.
     */
    static void ticksUntil(int state) {
        // After 100 ticks it gives up silently; callers assert the state themselves.
        for (int i = 0; i < 100 && ScreenBase.screenState != state; i++) {
            ticks(1);
        }
    }

    static Object current() throws Exception {
        return get(screens, "current");
    }

    static PuzzleScreen game() throws Exception {
        return (PuzzleScreen) get(screens, "game");
    }

    /**
     * Returns to the main menu, then plays from there the given level, skipping its intro.
     */
    static PuzzleScreen play(int world, int level) throws Exception {
        start();
        menu();
        Display.currentWorld = world;
        Display.currentLevel = level;
        ticks(1);
        press(FIRE);
        ticksUntil(1);
        press(FIRE);
        ticksUntil(2);
        return game();
    }

    /**
     * Loads a level stream of 5 values per object (x, y, type, shape, flags) and a target into
     * the game, skips its intro and lets it settle.
     */
    static PuzzleScreen load(int target, int[] objects) throws Exception {
        if (game() == null) {
            play(1, 1);
        }
        // Layout: one count byte, 5 bytes per object, then the target. Each value is cast to byte,
        // so it must lie within -128..127. For example, the 35 values of ON_GOAL give 7 objects
        // and 37 bytes.
        byte[] data = new byte[objects.length + 2];
        data[0] = (byte) (objects.length / 5);
        for (int i = 0; i < objects.length; i++) {
            data[i + 1] = (byte) objects[i];
        }
        data[data.length - 1] = (byte) target;
        set(game(), "levelData", data);
        // State 0 makes the game reload from levelData.
        game().setPendingState(0);
        ticks(1);
        ticksUntil(1);
        press(FIRE);
        ticksUntil(2);
        settle();
        return game();
    }

    static int[][] objects() throws Exception {
        return (int[][]) get(PuzzleScreen.class, "objects");
    }

    static int objectCount() throws Exception {
        return ((Integer) get(PuzzleScreen.class, "objectCount")).intValue();
    }

    /**
     * Puts the cursor on an object's centre and presses fire, then runs ticks until the physics
     * settle or the level ends.
     */
    static void click(int index) throws Exception {
        int[] o = objects()[index];
        set(game(), "cursorX", new Integer(o[0] + o[6] / 2));
        set(game(), "cursorY", new Integer(o[1] + o[7] / 2));
        press(FIRE);
        settle();
    }

    static void settle() throws Exception {
        // Capped at 2000 ticks. It stops early when the level leaves play, or when stepMode is 1
        // and freezeTimer has run out.
        for (int i = 0; i < 2000 && ScreenBase.screenState == 2; i++) {
            ticks(1);
            if (((Integer) get(PuzzleScreen.class, "stepMode")).intValue() == 1 && ((Integer) get(PuzzleScreen.class, "freezeTimer")).intValue() <= 0) {
                return;
            }
        }
    }

    static Object get(Object owner, String name) throws Exception {
        // A Class owner means a static field, read with a null receiver.
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    /**
     * The search walks up the superclasses, so inherited fields are found; when no class declares
     * the name, NoSuchFieldException is thrown.
     */
    private static Field field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }
}
