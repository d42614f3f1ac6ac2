import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The start: boot screen, music prompt, title, main menu.
 */
public class GameStartTest {
    @Test
    public void startReachesTheMainMenu() throws Exception {
        Game.restart();
        Game.waitForScene(GameData.musicPromptScene);
        Game.press(-6);
        Game.waitForScene(GameData.titleScene);
        // The left soft key on the music prompt turns the volume on.
        assertEquals(3, Game.field("volume"));
        Game.press(53);
        Game.waitForScene(GameData.mainMenuScene);
        Thread.sleep(1000);
        Game.press(-2);
        assertEquals(1, Game.field("selectedEntry"));
        // The banner describes the highlighted entry: 更多游戏 has no description of its own.
        Game.press(-2);
        assertEquals(1, Game.field("bannerTextIndex"));
    }
}
