/*
 * Drives 赏金大会 (menu entry 3, gameMode 2) to a chosen mission's race, then holds the game and calls
 * checkRaceResult directly. It expects dialog 20 with the mission's reward when every condition of
 * its eventTable row holds, and dialog 25 when any single one fails.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 赏金大会: the chosen mission's race is set up from its eventTable row, and checkRaceResult judges
 * every condition of the row.
 */
public class MissionTest {
    static void missionRace(int mission) throws Exception {
        Game.toMenu();
        Game.openMenuEntry(3);
        Game.waitForScene(GameData.characterSelectScene);
        assertEquals(2, Game.field("gameMode"));
        Game.confirmTo(GameData.carSelectScene, GameData.missionSelectScene);
        // Each -2 on the mission list advances levelIndex by one from mission 0.
        for (int i = 0; i < mission; i++) {
            Game.press(-2);
        }
        assertEquals(mission, Game.field("levelIndex"));
        Game.confirmTo(GameData.raceScene);
    }

    @Test
    public void chosenMissionSetsUpItsRace() throws Exception {
        // Mission 4 starts with three turtle shells in the active slot.
        missionRace(3);
        byte[] row = GameData.eventTable[3];
        // The field is row[0] opponents plus the player.
        assertEquals(row[0] + 1, ((Actor[]) Game.get("units")).length);
        assertEquals(row[2], ((RoadScene) Game.get("road")).themeId);
        assertEquals(4, Game.player().items[1][0]);
        assertEquals(3, Game.player().items[1][1]);
    }

    /** Sets the race outcome that passes every condition of a row, or fails only column broken. */
    static void outcome(byte[] row, int broken) throws Exception {
        // Each condition passes by default and fails just past its limit. A time of row[1]*100
        // fails, counts[0] above row[4] fails, counts[2] or counts[1] one short of row[5] or
        // row[8] fails, and a rank below row[6] fails.
        Actor player = Game.player();
        Game.setActor(player, "raceTime", broken == 1 ? row[1] * 100 : 100);
        byte[] counts = (byte[]) Game.get("missionCounts");
        counts[0] = (byte) (broken == 4 ? row[4] + 1 : 0);
        counts[2] = (byte) (broken == 5 ? row[5] - 1 : row[5]);
        player.rank = (byte) (broken == 6 ? row[6] + 1 : 1);
        counts[1] = (byte) (broken == 8 ? row[8] - 1 : row[8]);
    }

    @Test
    public void everyConditionFailsAloneAndAllPass() throws Exception {
        missionRace(0);
        Game.hold();
        boolean[] visited = (boolean[]) Game.get("visited");
        int[] columns = {1, 4, 5, 6, 8};
        for (int i = 0; i < GameData.eventTable.length; i++) {
            byte[] row = GameData.eventTable[i];
            Game.set("levelIndex", (byte) i);
            // Clearing visited lets a pass pay the mission's reward.
            visited[i] = false;
            outcome(row, 0);
            Game.call("checkRaceResult", new Class<?>[0]);
            assertEquals("mission " + i, 20, Game.field("dialogId"));
            assertEquals(GameData.missionRewardRanges[i][1], Game.field("reward"));
            for (int c : columns) {
                // Column 4 is off at -1 and the others at 0; inactive conditions are not tested.
                boolean active = c == 4 ? row[4] != -1 : row[c] != 0;
                if (!active) continue;
                outcome(row, c);
                Game.call("checkRaceResult", new Class<?>[0]);
                assertEquals("mission " + i + " column " + c, 25, Game.field("dialogId"));
            }
        }
    }

    @Test
    public void passedMissionIsMarkedAndPaysOnce() throws Exception {
        missionRace(0);
        Game.hold();
        boolean[] visited = (boolean[]) Game.get("visited");
        visited[0] = false;
        outcome(GameData.eventTable[0], 0);
        Game.call("checkRaceResult", new Class<?>[0]);
        // Coins are read before the loop resumes, so the later comparison shows the reward added
        // exactly once.
        int coins = Game.field("coins");
        Game.set("running", true);
        // The reward counts into the coins, then a key goes back to the mission list.
        Thread.sleep(1500);
        Game.press(-5);
        Game.waitForScene(GameData.missionSelectScene);
        assertEquals(coins + GameData.missionRewardRanges[0][1], Game.field("coins"));
        // A passed mission stays marked in visited.
        assertEquals(true, visited[0]);
    }
}
