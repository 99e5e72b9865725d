package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;

import app.GameController;

/**
 * Runs the game in MicroEmulator's headless host: the MIDlet starts once, and each test joins a fresh GameCanvas to it,
 * as GameMidlet does, on empty storage, unpaid.
 */
public abstract class GameTest {
    /**
     * One emulator per JVM: every test shares this MIDlet.
     */
    private static GameMidlet midlet;
    protected GameCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized GameMidlet midlet() throws Exception {
        if (midlet == null) {
            // The emulator gets a 240 by 320 screen. The MIDlet may not be current yet when main
            // returns.
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "unnamed.GameMidlet", "--propertiesjad", "unnamed.jad"});
            // Polls up to 100 times 50 ms, which is 5 s; midlet can still be null afterwards.
            for (int i = 0; i < 100 && midlet == null; i++) {
                Thread.sleep(50);
                midlet = (GameMidlet) org.microemu.MIDletBridge.getCurrentMIDlet();
            }
        }
        return midlet;
    }

    @Before
    public void startCanvas() throws Exception {
        midlet();
        // Each test starts unpaid on empty storage. levelIndex is static, so it is reset here; a
        // store that does not exist cannot be deleted, and that is ignored.
        GameController.setReady(false);
        GameCanvas.levelIndex = 0;
        try {
            RecordStore.deleteRecordStore("unnamed");
        } catch (Exception none) {
        }
        canvas = restart();
    }

    @After
    public void stopCanvas() {
        canvas.stop();
    }

    /** a new canvas on what is stored, as when the game starts again */
    GameCanvas restart() throws Exception {
        // The old canvas is stopped so that only one game thread runs.
        if (canvas != null) {
            canvas.stop();
        }
        canvas = new GameCanvas(midlet());
        // Returns only once the first screen has loaded.
        waitFor(() -> screen() != null);
        return canvas;
    }

    /** the field of that name, in the class of the target or above it */
    static Field field(Object target, String name) throws Exception {
        // Walks up the class chain; the NoSuchFieldException from the top class is rethrown.
        for (Class<?> type = target.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException inSuper) {
                if (type.getSuperclass() == null) {
                    throw inSuper;
                }
            }
        }
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    /** the screen the canvas runs, once loaded */
    GameHost screen() throws Exception {
        return (GameHost) get(canvas, "screen");
    }

    /** the state of the menu on screen, or null when a level runs */
    String menuState() throws Exception {
        GameHost screen = screen();
        return screen instanceof MenuScreen ? (String) get(screen, "currentState") : null;
    }

    void press(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        // 120 ms is more than two 50 ms frames, so the press and release are handled before the
        // next call.
        Thread.sleep(120);
    }

    void waitFor(Condition condition) throws Exception {
        // Polls every 20 ms and fails after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    void waitForMenu(String state) throws Exception {
        waitFor(() -> state.equals(menuState()));
    }

    /** LevelScreen's own state (a game may have a field of the same name) */
    static int levelState(GameHost level) throws Exception {
        // The field is taken from LevelScreen, not from the level's class, so a same-named field
        // in a game is not read. The field is a byte.
        Field state = LevelScreen.class.getDeclaredField("state");
        state.setAccessible(true);
        return (Byte) state.get(level);
    }

    /** the canvas starts a level as a screen sends it: game, round, practice flag, score */
    <T extends LevelScreen> T start(Class<T> type, String level) throws Exception {
        GameHost before = screen();
        canvas.send(new NetworkEvent(2, GameCanvas.CMD_START, level.getBytes(), null));
        return next(type, before);
    }

    /** the screen the game goes on to after this one */
    <T extends GameHost> T next(Class<T> type, GameHost before) throws Exception {
        waitFor(() -> screen() != before && type.isInstance(screen()));
        return type.cast(screen());
    }

    /** intro, keys, ready and go: on to play */
    <T extends LevelScreen> T play(T level) throws Exception {
        // State 1 is reached first; three -5 presses pass the intro, keys, ready and go.
        waitFor(() -> levelState(level) == 1);
        press(-5);
        press(-5);
        press(-5);
        waitFor(level::isPlaying);
        return level;
    }

    void mainMenu() throws Exception {
        // "sp" is the first menu; -5 leads to the main menu.
        waitForMenu("sp");
        press(-5);
        waitForMenu(MenuScreen.mainState);
    }

    /** the action of the main-menu item on show */
    int action() throws Exception {
        byte[][] actions = (byte[][]) get(screen(), "mainMenuActions");
        return actions[(Byte) get(screen(), "menuVariant")][(Integer) get(screen(), "menuIndex")];
    }

    /** moves the carousel to the action and fires */
    void select(int action) throws Exception {
        // At most nine -4 moves around the carousel; the assertion fails if the action is not on
        // it.
        for (int i = 0; i < 9 && action() != action; i++) {
            press(-4);
        }
        org.junit.Assert.assertEquals(action, action());
        press(-5);
    }
}
