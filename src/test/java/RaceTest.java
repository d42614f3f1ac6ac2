/*
 * Starts free races through the menus, then tests race rules. It pauses the game thread, resets
 * the cars with paused(), sets car fields directly, and calls private GameScreen methods by
 * reflection or steps cars with Actor.update. paused() reuses a race that is already running, so
 * tests share one race and rely only on what paused() resets.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The free race (raceScene): started from the menu, then its rules checked on the race the game set
 * up, with the game thread paused (running false) while the cars are poked.
 */
public class RaceTest {
    /**
     * Parameter types for the private two-int methods recordLap and chooseDialog.
     */
    static final Class<?>[] INTS = {int.class, int.class};

    /** Main menu → 自由模式 → character, car, track (4 cars, 3 laps) → race. */
    static void startRace() throws Exception {
        Game.boot();
        // A race left running by an earlier test is taken back to the menu first.
        if (Game.field("screenState") == GameData.raceScene) leaveRace();
        Game.toMenu();
        Game.openMenuEntry(0);
        Game.waitForScene(GameData.characterSelectScene);
        Game.press(-5);
        Game.waitForScene(GameData.carSelectScene);
        Game.press(-5);
        Game.waitForScene(GameData.trackSelectScene);
        // Focus moves down to row 1, the opponent count, in at most three presses.
        for (int i = 0; i < 3 && Game.field("focusedRow") != 1; i++) Game.press(-2);
        // Opponent counts cycle through seven values, so seven presses of -4 are enough to reach
        // 3, a field of four cars.
        for (int i = 0; i < 7 && Game.field("opponentCount") != 3; i++) Game.press(-4);
        Game.press(-2);
        // After -2 moves focus to the lap row, laps cycle through three values.
        for (int i = 0; i < 3 && RoadScene.lapCount != 3; i++) Game.press(-4);
        Game.press(-5);
        Game.waitForScene(GameData.raceScene);
    }

    /** Pauses the game thread and brings the race back to the main menu. */
    @AfterClass
    public static void leaveRace() throws Exception {
        if (Game.screen == null || Game.field("screenState") != GameData.raceScene) return;
        Display display = Display.getDisplay(Game.midlet);
        // Another displayable may be current, so the game screen is brought back before the scene
        // is changed.
        if (display.getCurrent() != Game.screen) display.setCurrent(Game.screen);
        Thread.sleep(300);
        Game.screen.running = false;
        Thread.sleep(250);
        // Clearing every flag drops any open dialog. gameMode 0, the mode 自由模式 sets, is restored
        // before changeScene runs on this thread.
        Game.set("dirtyFlags", 0);
        Game.screen.gameMode = 0;
        Game.call("changeScene", new Class<?>[] {int.class}, (int) GameData.mainMenuScene);
        // Resuming the loop lets it draw the menu that waitForScene then checks.
        Game.screen.running = true;
        Game.waitForScene(GameData.mainMenuScene);
        Thread.sleep(1000);
    }

    /** The race, paused with no dialog, every car reset into lap 1 of a free race. */
    static Actor[] paused() throws Exception {
        Game.boot();
        // A race is started only when none is running or it has no cars.
        if (Game.field("screenState") != GameData.raceScene || Game.screen.units == null) startRace();
        Display display = Display.getDisplay(Game.midlet);
        if (display.getCurrent() != Game.screen) display.setCurrent(Game.screen);
        Thread.sleep(300);
        Game.screen.running = false;
        Thread.sleep(250);
        // Only bit 4, the open dialog, is cleared; the other flags stay.
        Game.set("dirtyFlags", Game.field("dirtyFlags") & ~4);
        // No mines, no mission and zeroed counters, so the item and coin tests start from nothing.
        Game.set("mines", null);
        Game.screen.gameMode = 0;
        Game.set("levelIndex", (byte) -1);
        Arrays.fill(Game.screen.missionCounts, (byte) 0);
        // Each car is reset into lap 1, so lap, progress and effects set by one test do not carry
        // into the next.
        for (Actor u : Game.screen.units) {
            u.resetState();
            u.resetMotion();
            u.lap = 1;
        }
        return Game.screen.units;
    }

    static Object fieldOf(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int effect(Actor car, String name) throws Exception {
        return ((Number) fieldOf(car, name)).intValue();
    }

    /** The player presses the item key: one frame without it, one with it. */
    static void useItem(Actor car, int item) {
        // The item goes into the active slot, items[1], with a count of one, so a single use
        // empties it.
        car.items[1][0] = (byte) item;
        car.items[1][1] = 1;
        car.setKeys(0);
        car.update();
        // Bit 0x10 is the item key; clearing it afterwards leaves no key held for later updates.
        car.setKeys(0x10);
        car.update();
        car.setKeys(0);
    }

    @Test
    public void raceStartedFromTheMenuDrivesAfterTheCountdown() throws Exception {
        startRace();
        Actor car = Game.screen.units[0];
        int len = Game.screen.road.getTrackLength();
        // Distance is lap times track length plus progress, so crossing the line still counts as
        // going forward.
        int start = car.lap * len + car.progress;
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            if ((Game.field("dirtyFlags") & 4) != 0) {
                // A control hint pauses the race; a key closes it after a second.
                Thread.sleep(1100);
                Game.press(-5);
            } else if ((Game.field("keyFlags") & 1) == 0) {
                Game.screen.keyPressed(-1);
            }
            Thread.sleep(200);
        }
        Game.screen.keyReleased(-1);
        // More than ten points of travel and a race time of at least 100 show that the countdown
        // ended and the clock ran.
        assertTrue("moved along the track", car.lap * len + car.progress > start + 10);
        assertTrue("race time " + car.getRaceTime(), car.getRaceTime() >= 100);
    }

    @Test
    public void ranksGoByLapThenProgress() throws Exception {
        Actor[] u = paused();
        int len = Game.screen.road.getTrackLength();
        // Laps count first. Cars 0 and 2 are in lap 2, and car 2 is further on (50 against 10), so
        // car 2 ranks 1 and car 0 ranks 2. In lap 1, car 1 at len-5 beats car 3 at 5.
        u[0].lap = 2; u[0].progress = 10;
        u[1].lap = 1; u[1].progress = len - 5;
        u[2].lap = 2; u[2].progress = 50;
        u[3].lap = 1; u[3].progress = 5;
        Game.call("sortRanks", new Class<?>[0]);
        assertEquals("[2, 3, 1, 4]", Arrays.toString(new int[] {u[0].rank, u[1].rank, u[2].rank, u[3].rank}));
    }

    @Test
    public void lapTotalsBecomeSplitsAndTheBestLapIsCheckedAgainstTheRankings() throws Exception {
        paused();
        int track = Game.screen.road.themeId;
        int[] best = ((int[][]) Game.get("bestScores"))[track];
        // Every ranked time is 2600, and rankingTrack points at another track so that the switch
        // to the race track shows.
        Arrays.fill(best, 2600);
        Game.set("rankingTrack", (byte) ((track + 1) % 6));
        // Lap totals of 3000, 5500 and 9000 give splits of 3000, 2500 and 3500. The best split,
        // 2500 at index 1, beats 2600.
        Game.call("recordLap", INTS, 3000, 0);
        Game.call("recordLap", INTS, 5500, 1);
        Game.call("recordLap", INTS, 9000, 2);
        assertArrayEquals(new int[] {3000, 2500, 3500}, (int[]) Game.get("lapTimes"));
        assertEquals(1, Game.field("bestLap"));
        assertEquals(1, Game.field("madeRankings"));
        assertEquals(track, Game.field("rankingTrack"));
        // A best lap that only ties every ranked time does not make the rankings.
        Arrays.fill(best, 2500);
        Game.call("recordLap", INTS, 9000, 2);
        assertEquals(0, Game.field("madeRankings"));
    }

    @Test
    public void nameOver4BytesIsRefusedAndAValidOneIsInsertedInTimeOrder() throws Exception {
        paused();
        int track = Game.screen.road.themeId;
        int[] best = ((int[][]) Game.get("bestScores"))[track];
        String[] names = ((String[][]) Game.get("bestNames"))[track];
        // -1 marks an empty row; names are kept row for row beside the times.
        System.arraycopy(new int[] {2000, 3000, -1, -1, -1}, 0, best, 0, 5);
        System.arraycopy(new String[] {"A", "B", "", "", ""}, 0, names, 0, 5);
        Game.set("rankingTrack", (byte) track);
        Game.set("bestLap", (byte) 1);
        ((int[]) Game.get("lapTimes"))[1] = 2500;
        TextField name = (TextField) Game.get("nameField");
        Command ok = (Command) Game.get("okCommand");

        // Three Chinese characters take more than four bytes, so the name is refused and both the
        // table and the dialog flag stay unchanged.
        name.setString("王小明");
        Game.screen.commandAction(ok, null);
        assertArrayEquals(new int[] {2000, 3000, -1, -1, -1}, best);
        assertEquals(0, Game.field("dirtyFlags") & 4);

        // ABCD is exactly four bytes. The best lap, 2500, goes between 2000 and 3000 at row 1, B
        // and the empty rows move down, and rankings dialog 5 opens.
        name.setString("ABCD");
        Game.screen.commandAction(ok, null);
        assertArrayEquals(new int[] {2000, 2500, 3000, -1, -1}, best);
        assertEquals("[A, ABCD, B, , ]", Arrays.toString(names));
        assertEquals(1, Game.field("newRecordRow"));
        assertEquals(5, Game.field("dialogId"));
        assertEquals(4, Game.field("dirtyFlags") & 4);

        // A full table drops its slowest time.
        System.arraycopy(new int[] {1000, 2000, 3000, 4000, 5000}, 0, best, 0, 5);
        // 2500 now ranks third, at row 2, and 5000 falls off the end.
        Game.screen.commandAction(ok, null);
        assertArrayEquals(new int[] {1000, 2000, 2500, 3000, 4000}, best);
        assertEquals(2, Game.field("newRecordRow"));
    }

    @Test
    public void hourglassSlowsEveryOtherCar() throws Exception {
        Actor[] u = paused();
        // Item 3 sets bit 4 and slowTime 30 on every other car but not on its user, and leaves -1
        // in the emptied slot.
        useItem(u[0], 3);
        assertEquals(0, u[0].stateFlags & 4);
        for (int i = 1; i < u.length; i++) {
            assertEquals("car " + i, 4, u[i].stateFlags & 4);
            assertEquals("car " + i, 30, effect(u[i], "slowTime"));
        }
        assertEquals(-1, u[0].items[1][0]);
    }

    @Test
    public void shellHitsTheCarRankedAheadAndCountsAsAMissionHit() throws Exception {
        Actor[] u = paused();
        // gameMode 2 makes a shell hit count in missionCounts[2].
        Game.screen.gameMode = 2;
        for (int i = 0; i < u.length; i++) u[i].progress = 10 + 5 * i;
        // The car ahead has just crossed the line, 20 points ahead.
        u[0].progress = Game.screen.road.getTrackLength() - 10;
        u[1].progress = 10;
        u[1].lap = 2;
        Game.call("sortRanks", new Class<?>[0]);
        assertEquals(2, u[0].rank);
        useItem(u[0], 4);
        // Item 4 sends a shell at car 1 only; shellState[0] goes back to 0 once it lands, within
        // five updates.
        assertEquals(1, u[1].shellState[0]);
        assertEquals(0, u[2].shellState[0] + u[3].shellState[0]);
        for (int i = 0; i < 5 && u[1].shellState[0] != 0; i++) u[1].update();
        assertEquals(0, u[1].shellState[0]);
        assertTrue("spinning", effect(u[1], "spinTime") > 0);
        assertEquals(1, Game.screen.missionCounts[2]);
        assertEquals("a 20-point gap is not far: no fast shell", 0, u[1].shellState[1]);
    }

    @Test
    public void retryStartsTheMissionCountersAgain() throws Exception {
        paused();
        Game.screen.gameMode = 2;
        // Mission 3 gives the player three turtle shells at the start, mission 0 nothing.
        for (int mission : new int[] {0, 3}) {
            Game.set("levelIndex", (byte) mission);
            Arrays.fill(Game.screen.missionCounts, (byte) 2);
            // Dialog 25 with choice 0 retries the mission. Counters preset to 2 must all return to
            // 0, whether or not the mission starts with shells.
            Game.call("chooseDialog", INTS, 25, 0);
            assertEquals("mission " + mission, "[0, 0, 0]", Arrays.toString(Game.screen.missionCounts));
        }
    }

    @Test
    public void mineBlowsUpTheNextCarOverItUnlessShielded() throws Exception {
        Actor[] u = paused();
        u[0].progress = 100;
        // Item 5 drops a mine one point behind the car, at 99, with its lane in mines[0][1].
        useItem(u[0], 5);
        short[][] mines = (short[][]) Game.get("mines");
        assertEquals(1, mines.length);
        int mine = mines[0][0];
        assertEquals(u[0].progress - 1, mine);
        // Car 0 moves away, so car 1, in the mine's lane one point short at speed 100, is the car
        // that crosses it. With the only mine gone, mines becomes null.
        u[0].progress = 200;
        u[1].progress = mine - 1;
        u[1].laneOffset = mines[0][1];
        u[1].speed = 100;
        u[1].update();
        assertNull(Game.get("mines"));
        assertTrue("blown up", effect(u[1], "blownTime") > 0);

        // The player's shield takes its own mine.
        useItem(u[0], 0);
        useItem(u[0], 5);
        mine = ((short[][]) Game.get("mines"))[0][0];
        u[0].progress = mine - 1;
        u[0].speed = 100;
        u[0].update();
        assertNull(Game.get("mines"));
        assertEquals(0, effect(u[0], "blownTime"));
    }

    @Test
    public void aMineAheadIsDrawnInItsLaneScaledForItsRow() throws Exception {
        Actor[] u = paused();
        // Dropped from 101 in lane 100, the mine lies at 100 in lane 100.
        u[0].progress = 101;
        u[0].laneOffset = 100;
        useItem(u[0], 5);
        int mine = ((short[][]) Game.get("mines"))[0][0];
        // The player drives the middle of the road three rows short of the mine.
        RoadScene road = Game.screen.road;
        u[0].progress = mine - 2;
        u[0].laneOffset = 0;
        // Recomputes the road rows for the new position before the frames are drawn.
        road.update();
        // The race menu holds the race while the frames behind it are drawn.
        Game.call("showDialog", new Class<?>[] {int.class, String.class}, 21, null);
        Game.screen.running = true;
        // 240 means no shadow pixel has been found yet; up to ten tries, 200 ms apart, wait for a
        // drawn frame.
        int left = 240;
        int[] px = new int[240 * 320];
        for (int i = 0; i < 10 && left == 240; i++) {
            Thread.sleep(200);
            ((Image) Game.get("backBuffer")).getRGB(px, 0, 240, 0, 0, 240, 320);
            // The mine's grey shadow, below the menu box.
            for (int p = 200 * 240; p < px.length; p++) {
                // p % 240 is the pixel's column; the leftmost grey column is kept.
                if ((px[p] & 0xFFFFFF) == 0x444444) left = Math.min(left, p % 240);
            }
        }
        // As a car in that lane on row 3: the lane scaled by the row's depth, the 32 px shadow centred.
        assertEquals(120 + road.segments[3][0] + road.getScaleAt(3) * 100 / RoadScene.scale - 16, left);
    }

    @Test
    public void coinsCountForTheMissionInBountyModeElseScore() throws Exception {
        Actor[] u = paused();
        RoadScene road = Game.screen.road;
        short[] pos = (short[]) fieldOf(road, "coinPositions");
        byte[] state = (byte[]) fieldOf(road, "coinState");
        byte[] kind = (byte[]) fieldOf(road, "coinKind");
        // A quarter of the road scale is the lane step used to place the car on a coin.
        int quarter = RoadScene.scale >> 2;
        // The first pass uses bounty mode 2 and the first usable coin, the second uses free mode 0
        // and a later coin. Coins outside states 0 to 4, or at the same position as the one
        // before, are skipped.
        for (int mode = 2, k = 0; mode >= 0; mode -= 2, k++) {
            while (state[k] < 0 || state[k] > 4 || (k > 0 && pos[k] == pos[k - 1])) k++;
            Game.screen.gameMode = (byte) mode;
            int score = Game.field("coins");
            u[0].resetMotion();
            u[0].progress = pos[k] - 1;
            // Kind 1 puts the car in the middle, and each step of kind moves it a quarter of the
            // scale to either side.
            u[0].laneOffset = (kind[k] - 1) * quarter;
            u[0].speed = 100;
            u[0].update();
            // In bounty mode the coin adds to missionCounts[1] and leaves the coins as they were;
            // in free mode it adds 10 coins.
            assertEquals(mode == 2 ? 1 : 0, Game.screen.missionCounts[1]);
            assertEquals(mode == 2 ? score : score + 10, Game.field("coins"));
            Arrays.fill(Game.screen.missionCounts, (byte) 0);
        }
    }
}
