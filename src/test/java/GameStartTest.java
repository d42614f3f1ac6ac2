import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots GameMIDlet in MicroEmulator without a window, as the start command does with one.
 */
public class GameStartTest {
    static GameScreen screen;

    @BeforeClass
    public static void boot() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        for (int i = 0; i < 100 && screen == null; i++) {
            Thread.sleep(100);
            if (MIDletBridge.getCurrentMIDlet() != null) {
                screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
    }

    /** Reads a private field of the screen. */
    static int field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(screen)).intValue();
    }

    /** Waits up to 15 s for the screen to show the given scene. */
    static void waitForScene(int scene) throws Exception {
        for (int i = 0; i < 150 && field("screenState") != scene; i++) {
            Thread.sleep(100);
        }
        assertEquals(scene, field("screenState"));
    }

    /** Presses a key long enough for a frame to see it. */
    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        Thread.sleep(250);
        screen.keyReleased(keyCode);
        Thread.sleep(150);
    }

    @Test
    public void startReachesTheMainMenu() throws Exception {
        waitForScene(GameData.typeIdL);
        press(-6);
        waitForScene(GameData.typeIdA);
        press(53);
        waitForScene(GameData.typeIdB);
        // Once the rows are in, down moves the highlight to the second entry.
        Thread.sleep(1000);
        press(-2);
        assertEquals(1, field("cursorCol"));
    }
}
