import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 故事模式: a new story leads through prologue, character and car to the map; a qualifying rank
 * moves on to the next station; progress survives a save and load.
 */
public class StoryTest {
    /** Starts a new story and goes through its screens to the map of station 1. */
    static void newStoryToMap() throws Exception {
        Game.toMenu();
        Game.openMenuEntry(2);
        Game.waitForDialog(12);
        Game.press(-2);
        Game.press(-5);
        if (Game.field("dialogId") == 29 && (Game.field("dirtyFlags") & 4) == 4) {
            Game.waitForDialog(29);
            Game.press(-5);
        }
        Game.waitForScene(GameData.prologueScene);
        Game.press(-7);
        Game.waitForScene(GameData.characterSelectScene);
        Game.press(-4);
        Game.confirmTo(GameData.carSelectScene, GameData.storyMapScene);
    }

    @Test
    public void newStoryReachesStationOne() throws Exception {
        newStoryToMap();
        assertEquals(1, Game.field("gameMode"));
        assertEquals(0, Game.field("level"));
        // The character chosen on the select screen is kept for the story.
        assertEquals(1, Game.field("storyCharacter"));
        Game.waitForDialog(8);
        assertEquals(GameData.raceIntroTexts[1], Game.get("message"));
    }

    @Test
    public void qualifyingRankAdvancesTheStation() throws Exception {
        newStoryToMap();
        Game.waitForDialog(8);
        Game.confirmTo(GameData.raceScene);
        Game.hold();
        Actor player = Game.player();
        player.rank = (byte) (GameData.storyRaceSetups[0][9] + 1);
        Game.call("checkRaceResult", new Class<?>[0]);
        assertEquals(25, Game.field("dialogId"));
        assertEquals(0, Game.field("level"));
        player.rank = GameData.storyRaceSetups[0][9];
        Game.call("checkRaceResult", new Class<?>[0]);
        assertEquals(20, Game.field("dialogId"));
        assertEquals(1, Game.field("level"));
        assertEquals(GameData.trackRewards[0][1], Game.field("reward"));
    }

    @Test
    public void progressSurvivesSaveAndLoad() throws Exception {
        Game.toMenu();
        Game.set("level", (byte) 5);
        Game.set("storyCharacter", (byte) 2);
        Game.set("storyCar", (byte) 1);
        Game.set("coins", 1234);
        Game.call("saveGame", new Class<?>[0]);
        Game.set("level", (byte) 0);
        Game.set("storyCharacter", (byte) 0);
        Game.set("storyCar", (byte) 0);
        Game.set("coins", 0);
        Game.call("loadGame", new Class<?>[0]);
        assertEquals(5, Game.field("level"));
        assertEquals(2, Game.field("storyCharacter"));
        assertEquals(1, Game.field("storyCar"));
        assertEquals(1234, Game.field("coins"));
        Game.set("level", (byte) 0);
        Game.call("saveGame", new Class<?>[0]);
    }
}
