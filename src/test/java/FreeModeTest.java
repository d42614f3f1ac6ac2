import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 自由模式: character, car and scene select lead to a race set up as chosen; the prize follows
 * rank and field size.
 */
public class FreeModeTest {
    @Test
    public void selectScreensSetUpTheChosenRace() throws Exception {
        Game.toMenu();
        Game.openMenuEntry(0);
        Game.waitForScene(GameData.characterSelectScene);
        assertEquals(0, Game.field("gameMode"));
        Game.confirmTo(GameData.carSelectScene, GameData.trackSelectScene);
        // Next track, then one more opponent, then one more lap, as the scene select reads them.
        int track = (Game.field("trackIndex") + 1) % 6;
        Game.press(-4);
        Game.press(-2);
        int opponents = Game.field("opponentCount") % 7 + 1;
        Game.press(-4);
        Game.press(-2);
        int laps = RoadScene.lapCount % 3 + 1;
        Game.press(-4);
        Game.confirmTo(GameData.raceScene);
        assertEquals(track, ((RoadScene) Game.get("road")).themeId);
        assertEquals(opponents + 1, ((Actor[]) Game.get("units")).length);
        assertEquals(laps, RoadScene.lapCount);
    }

    @Test
    public void prizeFollowsRankAndFieldSize() throws Exception {
        Game.toMenu();
        Game.openMenuEntry(0);
        Game.waitForScene(GameData.characterSelectScene);
        Game.confirmTo(GameData.carSelectScene, GameData.trackSelectScene, GameData.raceScene);
        Game.hold();
        Actor[] units = (Actor[]) Game.get("units");
        for (int rank = 1; rank <= units.length; rank++) {
            units[0].rank = (byte) rank;
            Game.call("checkRaceResult", new Class<?>[0]);
            int prize = rank < 4 ? GameData.freeRacePrizes[units.length - 2][(rank - 1) * 2 + 1] : 0;
            assertEquals(prize == 0 ? 24 : 20, Game.field("dialogId"));
            assertEquals(prize, Game.field("reward"));
        }
    }
}
