import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: boots GameMIDlet in MicroEmulator's headless host, presses keys on its screen and
 * reads its private state.
 */
public final class Game {
    static GameScreen screen;
    static MIDlet midlet;

    /** Boots the MIDlet, again if an earlier test left the game. */
    static void boot() throws Exception {
        if (screen != null && MIDletBridge.getCurrentMIDlet() == midlet) return;
        screen = null;
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        for (int i = 0; i < 100 && screen == null; i++) {
            Thread.sleep(100);
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof GameMIDlet) {
                screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
            }
        }
    }

    /** Leaves the running game, as its exit does, and boots a new one. */
    static void restart() throws Exception {
        if (screen != null) {
            set("exitRequested", true);
            for (int i = 0; i < 30 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
                Thread.sleep(100);
            }
        }
        boot();
    }

    static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    static int field(String name) throws Exception {
        Object v = get(name);
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(screen, value);
    }

    /** Calls a private method of the screen on the game thread's behalf. */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(screen, args);
    }

    /** Waits up to 20 s for the screen to show the given scene. */
    static void waitForScene(int scene) throws Exception {
        for (int i = 0; i < 200 && field("screenState") != scene; i++) {
            Thread.sleep(100);
        }
        assertEquals(scene, field("screenState"));
    }

    /** Waits until the open dialog has its frame fully open. */
    static void waitForDialog(int id) throws Exception {
        for (int i = 0; i < 50 && (field("dialogId") != id || (field("dirtyFlags") & 4) == 0
                || field("columnsOpen") != field("columnsLimit")); i++) {
            Thread.sleep(100);
        }
        assertEquals(id, field("dialogId"));
        assertEquals(4, field("dirtyFlags") & 4);
        Thread.sleep(200);
    }

    /** Presses a key long enough for a frame to see it. */
    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        Thread.sleep(250);
        screen.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Boots if needed and brings the game to the main menu, as the start does. */
    static void toMenu() throws Exception {
        boot();
        if (field("screenState") == GameData.mainMenuScene && (field("dirtyFlags") & 4) == 0) return;
        for (int i = 0; i < 200 && (field("screenState") == 0 || field("screenState") == GameData.loadingScene); i++) {
            Thread.sleep(100);
        }
        if (field("screenState") == GameData.musicPromptScene) {
            press(-6);
            waitForScene(GameData.titleScene);
        }
        if (field("screenState") == GameData.titleScene) {
            press(53);
        } else {
            set("dirtyFlags", 0);
            set("running", true);
            call("changeScene", new Class<?>[] {int.class}, (int) GameData.mainMenuScene);
        }
        waitForScene(GameData.mainMenuScene);
        // The menu rows slide in before the keys act.
        Thread.sleep(1000);
    }

    /** Confirms on each screen in turn, waiting for the scene it leads to. */
    static void confirmTo(int... scenes) throws Exception {
        for (int scene : scenes) {
            press(-5);
            waitForScene(scene);
        }
    }

    /** Holds the game loop on its pause screen, so nothing moves while a test sets up state. */
    static void hold() throws Exception {
        set("running", false);
        Thread.sleep(200);
    }

    static Actor player() throws Exception {
        return ((Actor[]) get("units"))[0];
    }

    /** Sets a private field of a car. */
    static void setActor(Actor actor, String name, Object value) throws Exception {
        Field f = Actor.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(actor, value);
    }

    /** From the main menu, moves the highlight to an entry and opens it. */
    static void openMenuEntry(int entry) throws Exception {
        while (field("selectedEntry") != entry) {
            press(field("selectedEntry") < entry ? -2 : -1);
        }
        press(-5);
    }
}
