/*
 * Builds a pseudo-3D road from a looped list of 2D track points and draws it with its scenery and
 * pickups. update() rotates the points ahead of the player into the player's heading and fills the
 * shared `segments` rows, the cached row widths and, when the finish is near, the finish-arch
 * shape. drawScene() and the other draw methods read only that state, so update() must run before
 * them in each frame. loadMap() has to come before everything else, because it reads the track,
 * calls update() and places the gates. The init, hit and update methods for coins, markers and
 * bonuses all key on track point indices and test a sideways position against lanes at -scale/4, 0
 * and +scale/4.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pseudo-3D road view built from a looped list of track points. Gates, markers, coins and
 * bonuses are stored by track point index and drawn on the row that shows that point.
 */
public final class RoadScene {

	/**
	 * Number of screen rows in segments, curWidths and prevWidths. Row 0 is the nearest and row 19
	 * the farthest. Drawing loops stop at row 1 because each row is drawn as the band between
	 * itself and the row below it.
	 */
	private static final int SEGMENTS_COUNT = 20;
	/**
	 * Number of coin slots that initCoins allocates. Its grouping loop adds random group sizes
	 * until the total reaches 96, then tops the last group up toward this count.
	 */
	private static final int COINS_COUNT = 100;
	/**
	 * Number of animation frames a live coin cycles through (0..4). It is also the stride of each
	 * variant's block in GameData.coinRects.
	 */
	private static final int COIN_FRAMES = 5;
	/**
	 * State written into coinState on a hit. It is above every drawable frame, so the coin stops
	 * drawing, and the next updateCoins call turns it into -1.
	 */
	private static final int COIN_TICKS = 6;

	/**
	 * Horizontal screen position that all row offsets are added to, the middle of the
	 * 240-pixel-wide screen.
	 */
	private static final int SCREEN_CENTER_X = 120;
	/**
	 * Rows are drawn at SCREEN_DRAW_Y minus their height, so a height of 0 lands on the bottom
	 * edge of the 320-pixel screen and larger heights move up toward the horizon.
	 */
	private static final int SCREEN_DRAW_Y = 320;
	/**
	 * Screen y where the top row's tunnel ceiling edge is placed. Nearer rows place their ceiling
	 * edge higher, by the height difference to the top row.
	 */
	private static final int TRACK_START_Y = 135;
	/**
	 * Upper bound on how many rows the start drop in update() lowers.
	 */
	private static final int MAX_START_DROP = 10;
	/**
	 * update() measures the heading from the row-0 point to the point this many steps ahead.
	 */
	private static final int HEADING_LOOKAHEAD = 8;

	/**
	 * Height added per row once the damped step has reached zero, so heights keep rising.
	 * drawScene draws only rows no higher than horizonY plus this. The start-drop loop stops once
	 * its delta is no longer above it.
	 */
	private static final int MIN_SEGMENT_HEIGHT = 1;
	/**
	 * Each row's height step is 95/120 of the one before, in integer arithmetic. From baseStep 40
	 * the steps are 40, 31, 24, 19, 15, 11, 8, 6, 4, 3, 2, 1 and then 0. Heights before the start
	 * drop are therefore 40, 71, 95, 114, 129, 140, 148, 154, 158, 161, 163 and 164, and then rise
	 * by 1 per row to 171 at row 19.
	 */
	private static final int CAMERA_DAMPING_NUM = 95;
	private static final int CAMERA_DAMPING_DEN = 120;
	/**
	 * Row offsets smaller than this in magnitude are replaced by the previous row's offset. A
	 * nearly straight road then keeps a steady line instead of flickering between -1, 0 and 1.
	 */
	private static final int CAMERA_DELTA_MIN = 2;

	/**
	 * initMarkers divides the track into this many equal parts. It places markers at parts
	 * MARKER_START_INDEX up to MARKER_END_INDEX minus one, which gives 10 markers, matching
	 * markers.length.
	 */
	private static final int MARKERS_COUNT = 12;
	private static final int MARKER_START_INDEX = 1;
	private static final int MARKER_END_INDEX = 11;
	/**
	 * Fixed-point factor for spacing values: spacings are kept times 100 so the fractional part
	 * survives until the final division.
	 */
	private static final int PERCENT_FULL = 100;

	/**
	 * getScaleAt gives the road width in pixels for a row. It is scale at height 0 and shrinks
	 * linearly to this value at horizonY.
	 */
	private static final int SIDE_OFFSET = 44;
	/**
	 * drawTree and drawRock multiply their shape points by depth / SCALE_HEIGHT. At depth 19, the
	 * nearest drawn row, that is 19/20 of the base shape.
	 */
	private static final int SCALE_HEIGHT = 20;
	/**
	 * getWidthAt gives the shoulder width as WIDTH_MIN + WIDTH_SCALE * (horizonY - height) /
	 * WIDTH_HEIGHT. That is 3 + 7 * 170 / 20 = 62 pixels at height 0 and 3 pixels at horizonY.
	 */
	private static final int WIDTH_MIN = 3;
	private static final int WIDTH_SCALE = 7;
	private static final int WIDTH_HEIGHT = 20;

	/**
	 * In theme 0 the second cloud value starts half a turn away from the first, for example 200
	 * gives 20 and 100 gives 280.
	 */
	private static final int CLOUD_ORBIT_HALF_DEG = 180;
	/**
	 * Starting values of cloudPos[2] and cloudPos[3] in theme 0. update() lowers them by
	 * CLOUD_DRIFT each call and resets them to CLOUD_BASE_SMALL once they fall below 40.
	 */
	private static final int CLOUD_BASE_BIG = 60;
	private static final int CLOUD_BASE_SMALL = 70;
	private static final int CLOUD_DRIFT = 3;
	/**
	 * Range passed to randomInt when theme 0 picks a new cloudPos[0] or cloudPos[1] after a reset.
	 */
	private static final int CLOUD_EDGE_MIN = 20;
	private static final int CLOUD_EDGE_MAX = 340;
	/**
	 * Theme 4 starts cloudPos[2] and cloudPos[3] here. update() then moves them by CLOUD_FLOAT_UP
	 * per call. cloudPos[2] turns around below CLOUD_FLOAT_LO and above CLOUD_FLOAT_HI, while
	 * cloudPos[3] turns at CLOUD_FLOAT_DOWN_ADJ and CLOUD_FLOAT_HI.
	 */
	private static final int CLOUD_ALT_BASE = 400;
	private static final int CLOUD_FLOAT_UP = 10;
	private static final int CLOUD_FLOAT_LO = 0;
	private static final int CLOUD_FLOAT_HI = 500;
	private static final int CLOUD_FLOAT_DOWN_ADJ = 300;

	/**
	 * A full turn in degrees, used both to wrap angles and in the background-offset formula.
	 */
	private static final int HEADING_TURN_MAX = 360;
	/**
	 * update() moves smoothHeading by a whole turn when it is more than this away from heading, so
	 * the easing takes the shorter way round.
	 */
	private static final int HEADING_HALF_TURN = 180;
	/**
	 * sinDegrees and cosDegrees add this before taking % 360, so any angle down to -3600 still
	 * gives an index of 0 or more.
	 */
	private static final int HEADING_WRAP_ADD = 3600;

	/**
	 * Quadrant bounds that sinDegrees uses to fold any angle onto the 0..90 table.
	 */
	private static final int QUARTER_TURN = 90;
	private static final int HALF_TURN = 180;
	private static final int THREE_QUARTER_TURN = 270;

	/**
	 * Largest degree findSineIndex can return, the last index of sineTable.
	 */
	private static final int MAX_ANGLE = 90;

	/**
	 * Roll thresholds for loadMap's gate lanes. The lane mapping for each band is given in the
	 * comment inside loadMap.
	 */
	private static final int GATE_THRESHOLD_1 = 70;
	private static final int GATE_THRESHOLD_2 = 50;
	private static final int GATE_THRESHOLD_3 = 30;
	private static final int GATE_RANDOM_MAX = 100;
	private static final int GATE_BRANCH_SHIFT = 80;
	private static final int GATE_BRANCH_FULL = 90;
	/**
	 * initCoins takes each group's random roll modulo this to pick lane 0, 1 or 2.
	 */
	private static final int COIN_KIND_COUNT = 3;

	/**
	 * Sideways distance limit for turnDirection, in track units.
	 */
	private static final int TURN_SHARP_DELTA = 15;

	/**
	 * Background offset multipliers in update(). An offset is base * (360 - smoothHeading) / 360
	 * minus player.sideOffset. BG_BASE_STRIP applies to every theme except 1, which uses
	 * BG_BASE_FULL.
	 */
	private static final int BG_BASE_STRIP = 300;
	private static final int BG_BASE_FULL = 402;
	private static final int BG_BASE_SKY = 720;

	/**
	 * The two colours the checker squares in drawFinishGate alternate between.
	 */
	private static final int FINISH_COLOR_CHECKER_LIGHT = 0xFFFFFF;
	private static final int FINISH_COLOR_CHECKER_DARK = 0x000000;

	/**
	 * Track direction at row 0 in degrees, recomputed on every update() by angleOf. It ranges from
	 * 0 to 360 inclusive.
	 */
	private int heading;
	/**
	 * Eased copy of heading that moves at most 3 degrees per update(). It can leave 0..360 while
	 * wrapping toward heading. It drives the background offsets.
	 */
	public int smoothHeading;
	/**
	 * Picks the palette in the constructor, the scenery branch in drawScene and the
	 * GameData.tunnelRanges row used for road and tunnel drawing.
	 */
	public byte themeId = 0;

	/**
	 * Picks the map resource and minimap image in loadMap, and the GameData.tunnelRanges row
	 * drawScene uses to suppress scenery.
	 */
	private byte mapId = 0;
	/**
	 * Track as [count][2] shorts of x and y, read by loadMap. It is treated as a loop through
	 * wrapIndex, so it must be non-empty before any method that indexes it.
	 */
	private short[][] trackPoints = null;
	/**
	 * Per screen row: [0] is the horizontal pixel offset from SCREEN_CENTER_X before the camera
	 * shift, and [1] is the height above the bottom edge. Rebuilt by update().
	 */
	public short[][] segments = null;
	/**
	 * Fixed at 240 by 320 in the constructor, matching SCREEN_CENTER_X and SCREEN_DRAW_Y.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	/**
	 * Road width in pixels at height 0. A quarter of it is the lane spacing used by the gate, coin
	 * and bonus lanes and their hit tests. It is static, so it is shared by every instance.
	 */
	public static short scale = 350;
	/**
	 * Height at which getScaleAt reaches SIDE_OFFSET and getWidthAt reaches WIDTH_MIN. Rows more
	 * than one pixel above it are not drawn.
	 */
	private static short horizonY = 170;
	/**
	 * Height step of row 1. Later rows shrink it by CAMERA_DAMPING_NUM / CAMERA_DAMPING_DEN.
	 */
	private static short baseStep = 40;

	/**
	 * Twelve gates with three lanes each. A lane holds the gate's track point index or -1 when it
	 * has no gate.
	 */
	private short[][] gates = new short[12][3];

	/**
	 * Track point index of each coin, set by initCoins. It is null when coins are disabled.
	 */
	private short[] coinPositions = null;
	/**
	 * A frame 0..4, COIN_TICKS right after a hit, or -1 once removed.
	 */
	private byte[] coinState = null;
	/**
	 * Lane of each coin: 0 is left at -scale/4, 1 is the centre and 2 is right at +scale/4.
	 */
	private byte[] coinKind = null;

	/**
	 * Track point index of each marker, or -1 before initMarkers and after hitMarker has taken it.
	 */
	private short[] markers = new short[10];
	/**
	 * Life value at which a bonus counts as present and is drawn and collectable. updateBonuses
	 * regrows a collected bonus toward it.
	 */
	private static short maxLife = 5000;

	/**
	 * Coins draw and count only on laps 1 through this value.
	 */
	public static byte lapCount = 1;

	/**
	 * Track point shown by row 0, set by update() to one point behind player.progress.
	 */
	public int trackOffset = 0;
	/**
	 * Row index of the visible finish row divided by 3. It moves the inner x of some arch points
	 * and widens the finish gate by twice its value.
	 */
	private byte thickness = 0;
	/**
	 * Supplies progress, camera x, sideOffset and the start drop that update() and the draw
	 * methods read.
	 */
	private Actor player;

	/**
	 * Tiled across the screen by drawScene, with each tile's bottom on the top road row.
	 */
	private Image groundImage = null;
	private Image minimapImage = null;
	/**
	 * Set by update() from smoothHeading, in the same way as skyOffset.
	 */
	private short bgOffset = 0;
	/**
	 * Theme 0: [0] and [1] are positions picked in 0..360 and [2] and [3] are countdowns. Theme 4:
	 * [0] and [1] are direction flags (0 rising) for the values in [2] and [3].
	 */
	private int[] cloudPos = new int[4];
	/**
	 * Flipped on every update(). drawMinimap shows the start point only while it is true, so the
	 * start point flashes.
	 */
	private boolean blink = false;

	/**
	 * Per bonus: [0] track point, [1] sideways position, [2] life. It is null when bonuses are
	 * disabled.
	 */
	private short[][] bonuses = null;
	/**
	 * 0 while idle. collectBonus sets it to 1, and updateBonuses advances it through the collect
	 * frames 1..5.
	 */
	private short[] bonusState = null;

	/**
	 * Base wall and ceiling colours for tunnel rows. drawScene subtracts a per-row amount from
	 * each.
	 */
	private int[] tunnelColors = { 5460305, 2565670 };
	/**
	 * Eight colours chosen by theme in the constructor. drawScene uses [0] and [1] for alternating
	 * ground stripes and [4] for the road surface, and subtracts [7] from it inside a tunnel.
	 */
	private int[] palette = new int[8];
	/**
	 * Sixteen (x, y) points of the finish arch and gate, with y measured upward from the road row.
	 * update() copies them into scaledShape and adjusts them for the visible finish row.
	 */
	private byte[][] baseShape = {
			{ 12, 76 }, { 19, 76 }, { 0, 62 }, { 9, 62 }, { 0, 46 }, { 9, 46 }, { 0, 40 }, { 6, 40 }, { 19, 17 }, { 0, 0 }, { 6, 0 }, { 9, 0 }, { 19, 66 }, { 9, 55 }, { 9, 37 }, { 14, 62 } };

	/**
	 * Thirteen tree outline points with y negative upward from the base. drawTree scales them by
	 * depth / SCALE_HEIGHT.
	 */
	private byte[][] treeShape = {
			{ 0, -73 }, { -15, -48 }, { 4, -47 }, { 17, -54 },
			{ -17, -25 }, { 7, -23 },
			{ 21, -30 }, { -5, -14 }, { 2, -14 },

			{ 7, -14 }, { -5, 0 }, { 2, 0 },
			{ 7, -3 } };

	/**
	 * Scratch buffer drawTree overwrites on every call. Each scaled value fits a byte because 73 *
	 * 19 / 20 is 69.
	 */
	private byte[][] treePoints = new byte[13][2];
	/**
	 * Working copy of baseShape that update() refreshes only while the finish row is on screen.
	 * drawFinishLine and drawFinishGate read it after that.
	 */
	private short[][] scaledShape = new short[16][2];

	/**
	 * Eight rock points, the first four for one face and the last four for another. drawRock
	 * scales them by depth / SCALE_HEIGHT.
	 */
	private byte[][] rockShape = { { -13, -59 }, { 6, -57 }, { -1, 0 }, { 8, 0 }, { -24, -36 }, { 18, -40 }, { -21, -26 }, { 19, -29 } };

	private byte[][] rockPoints = new byte[8][2];

	/**
	 * Sine of 0..90 degrees in one-degree steps, scaled so 65536 stands for 1. sinDegrees,
	 * cosDegrees and findSineIndex all index it, and products with it are shifted right by 16.
	 */
	private static final int sineTable[] = {
		0, 1143, 2287, 3429, 4571, 5711, 6850, 7986,
		9120, 10252, 11380, 12504, 13625, 14742, 15854, 16961,
		18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606,
		26655, 27696, 28729, 29752, 30767, 31772, 32767, 33753,
		34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243,
		42125, 42995, 43852, 44695, 45525, 46340, 47142, 47929,
		48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683,
		54331, 54963, 55577, 56175, 56755, 57319, 57864, 58393,
		58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965,
		62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331,
		64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446,
		65496, 65526, 65536 };

	/**
	 * For each row i, curWidths[i] is the road width at row i and prevWidths[i] the width at row i
	 * - 1. update() caches both after applying the start drop, and index 0 is never filled.
	 */
	private int[] curWidths = new int[SEGMENTS_COUNT];
	private int[] prevWidths = new int[SEGMENTS_COUNT];

	/**
	 * X of the first ground tile, set by update() from smoothHeading and player.sideOffset.
	 */
	private int skyOffset = 0;

	/**
	 * Widths added to carWidth in the coin, marker and bonus hit windows, and halved with it.
	 */
	private int coinHitWidth = 40;
	private int markerHitWidth = 40;
	private int bonusHitWidth = 35;

	/**
	 * Sets a fixed 240x320 screen, clears all markers to -1 and loads the theme's palette. Only
	 * themes 0 and 4 seed cloudPos, and any other theme number leaves the palette all zero. The
	 * track is not loaded here, so loadMap must be called before update or any draw.
	 */
	public RoadScene(byte themeId, byte mapId, Actor player, Image groundImage) {
		screenWidth = 240;
		screenHeight = 320;
		segments = new short[SEGMENTS_COUNT][2];
		this.player = player;

		for (int i = 0; i < markers.length; i++)
			markers[i] = -1;
		this.themeId = themeId;
		this.mapId = mapId;
		bgOffset = 0;

		switch (this.themeId) {
		case 0:
			palette[0] = 16448654;
			palette[1] = 11916429;
			palette[2] = 16711680;
			palette[3] = 16777215;
			palette[4] = 12763842;
			palette[5] = 11534336;
			palette[6] = 11579568;
			palette[7] = 8816262;

			cloudPos[0] = BaseCanvas.randomInt(0, HEADING_TURN_MAX);
			// Example: cloudPos[0] = 250 gives 70 for the second cloud, while 180 gives exactly
			// 360 because the test is strictly greater.
			cloudPos[1] = (cloudPos[0] + CLOUD_ORBIT_HALF_DEG > HEADING_TURN_MAX)
					? (cloudPos[0] - CLOUD_ORBIT_HALF_DEG)
					: (cloudPos[0] + CLOUD_ORBIT_HALF_DEG);
			cloudPos[2] = CLOUD_BASE_BIG;
			cloudPos[3] = CLOUD_BASE_SMALL;
			break;
		case 1:
			palette[0] = 13035094;
			palette[1] = 7332019;
			palette[2] = 16711680;
			palette[3] = 65535;
			palette[4] = 14797949;
			palette[5] = 11534336;
			palette[6] = 51658;
			palette[7] = 11706979;
			break;
		case 2:
			palette[0] = 13035094;
			palette[1] = 15985097;
			palette[2] = 3716425;
			palette[3] = 8571548;
			palette[4] = 14797949;
			palette[5] = 2920250;
			palette[6] = 6791292;
			palette[7] = 11706979;
			break;
		case 3:
			palette[0] = 12908539;
			palette[1] = 16777215;
			palette[2] = 16777215;
			palette[3] = 5753081;
			palette[4] = 13627647;
			palette[5] = 11579568;
			palette[6] = 3638694;
			palette[7] = 9414320;
			break;
		case 4:
			palette[0] = 2633568;
			palette[1] = 3487582;
			palette[2] = 8126464;
			palette[3] = 8158332;
			palette[4] = 6513792;
			palette[5] = 5373952;
			palette[6] = 5395026;
			palette[7] = 4342357;

			// Theme 4 starts both values at 400. cloudPos[2] heads down first (flag 1) and
			// cloudPos[3] heads up (flag 0).
			cloudPos[0] = 1;
			cloudPos[1] = 0;
			cloudPos[2] = CLOUD_ALT_BASE;
			cloudPos[3] = CLOUD_ALT_BASE;
			break;
		case 5:
			palette[0] = 16316576;
			palette[1] = 16304216;
			palette[2] = 16777215;
			palette[3] = 13987596;
			palette[4] = 14605973;
			palette[5] = 12434877;
			palette[6] = 10375689;
			palette[7] = 10855790;
			break;
		default:
			break;
		}
		this.groundImage = groundImage;
	}

	/**
	 * Reads a count and then that many (x, y) short pairs from "map" + mapId + ".dat". It then
	 * runs update() so heading is valid and places twelve gates evenly round the loop. If reading
	 * fails, the stack trace is printed and the method carries on with whatever trackPoints then
	 * holds.
	 */
	public final void loadMap() {
		trackPoints = null;
		DataInputStream din = new DataInputStream(getClass().getResourceAsStream("map" + mapId + ".dat"));
		minimapImage = BaseCanvas.loadImage(48 + mapId);
		try {
			short count = din.readShort();
			trackPoints = new short[count][2];
			for (int i = 0; i < count; i++) {
				trackPoints[i][0] = din.readShort();
				trackPoints[i][1] = din.readShort();
			}
			din.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// update() needs trackPoints and player.progress. It sets heading, which is copied next.
		update();

		// Starting smoothHeading equal to heading stops the background from sweeping round from 0
		// on the first frames.
		smoothHeading = heading;

		// The track is split into 13 equal parts and the gates sit at the 12 inner boundaries.
		// Example: 1300 points give spacing 100 and gates at points 100, 200, ... 1200.
		int spacing = trackPoints.length / (gates.length + 1);

		for (int i = 1; i <= gates.length; ++i) {
			int roll;

			// Lane 0 sits at -scale/4, lane 1 at the centre and lane 2 at +scale/4, and -1 means
			// no gate in that lane. roll >= 90 gives lanes 0 and 1; 80..89 gives 0 and 2; 70..79
			// gives 1 and 2; 51..69 gives lane 0; 31..50 gives lane 2; anything lower gives lane
			// 1.
			if ((roll = BaseCanvas.randomInt(0, GATE_RANDOM_MAX)) >= GATE_THRESHOLD_1) {
				if (roll >= GATE_BRANCH_FULL) {
					gates[i - 1][0] = (short) (i * (spacing));
					gates[i - 1][1] = (short) (i * spacing);
					gates[i - 1][2] = -1;
				} else if (roll >= GATE_BRANCH_SHIFT) {
					gates[i - 1][0] = (short) (i * (spacing));
					gates[i - 1][2] = (short) (i * (spacing));
					gates[i - 1][1] = -1;
				} else {
					gates[i - 1][2] = (short) (i * (spacing));
					gates[i - 1][1] = (short) (i * (spacing));
					gates[i - 1][0] = -1;
				}

			} else if (roll > GATE_THRESHOLD_2) {
				gates[i - 1][0] = (short) (i * (spacing));
				gates[i - 1][1] = -1;
				gates[i - 1][2] = -1;

			} else if (roll > GATE_THRESHOLD_3) {
				gates[i - 1][0] = -1;
				gates[i - 1][2] = (short) (i * (spacing));
				gates[i - 1][1] = -1;
			} else {
				gates[i - 1][2] = -1;
				gates[i - 1][1] = (short) (i * (spacing));
				gates[i - 1][0] = -1;
			}
		}
	}

	/**
	 * Returns 0 until loadMap has built trackPoints.
	 */
	public final int getTrackLength() {
		if (trackPoints != null)
			return trackPoints.length;
		return 0;
	}

	public final int getHeading() {
		return heading;
	}

	/**
	 * Maps any index onto 0..length-1 so the track loops. Example with 500 points: -3 gives 497
	 * and 503 gives 3. It needs a loaded, non-empty track.
	 */
	public final int wrapIndex(int i) {
		while (i < 0)
			i += trackPoints.length;
		return i % trackPoints.length;
	}

	/**
	 * Angle in degrees of the chord from point i to point i + 10. The y difference goes in as
	 * angleOf's first argument, the same order update() uses for heading.
	 */
	public final int headingAt(int i) {
		return angleOf(trackPoints[wrapIndex(i + 10)][1] - trackPoints[wrapIndex(i)][1], trackPoints[wrapIndex(i + 10)][0] - trackPoints[wrapIndex(i)][0]);
	}

	/**
	 * Classifies the bend ahead of point i: 2 or 1 when point i + 20 lies more than
	 * TURN_SHARP_DELTA to one side or the other of the 10-point heading line, and 0 otherwise.
	 */
	public final int turnDirection(int i, int heading) {
		int start = wrapIndex(i);
		// start is already wrapped, which is why trackPoints[start] below can be indexed directly.
		int angle = angleOf(trackPoints[wrapIndex(start + 10)][1] - trackPoints[wrapIndex(start)][1], trackPoints[wrapIndex(start + 10)][0] - trackPoints[wrapIndex(start)][0]);
		int sine = sinDegrees(angle);
		int cosine = cosDegrees(angle);
		// sideways is the signed sideways distance of point start+20 from the line through start along the
		// 10-point heading angle, in track units after the >> 16. Beyond ±TURN_SHARP_DELTA it counts
		// as a turn: 2 for positive, 1 for negative.
		int sideways = ((((trackPoints[wrapIndex(start + 20)][0] - trackPoints[start][0]) * cosine) - ((trackPoints[wrapIndex(start + 20)][1] - trackPoints[start][1]) * sine)) >> 16);

		if (sideways > TURN_SHARP_DELTA)
			return 2;

		if (sideways < (-TURN_SHARP_DELTA))
			return 1;
		return 0;
	}

	/**
	 * Paints back to front: ground tiles, then road rows from far to near so nearer rows cover
	 * farther ones, with gates and tunnel pieces drawn inside each row, then scenery rows from far
	 * to near, and last the finish arch when finish is true. Every coordinate comes from segments,
	 * curWidths and prevWidths, so update() must have run first for the current progress.
	 */
	public final void drawScene(Graphics g, int left, int top, boolean finish) {
		int cameraX = player.getCameraX();
		int mirrored = 1;


		// The first tile sits at skyOffset with its bottom on the screen y of the top row, 320
		// minus segments[19][1].
		BaseCanvas.drawImage(g, groundImage, skyOffset, screenHeight - segments[segments.length - 1][1] - groundImage.getHeight());
		int leftTileX = skyOffset - groundImage.getWidth();

		// Tiles repeat leftward, one tile width apart, until one lies wholly off-screen. The last
		// argument alternates between 2 and 0, so neighbouring tiles differ in flip.
		while (leftTileX >= -groundImage.getWidth()) {
			BaseCanvas.drawImageFlip(g, groundImage, leftTileX, screenHeight - segments[segments.length - 1][1]
					- groundImage.getHeight(), mirrored != 0 ? 2 : 0);
			leftTileX -= groundImage.getWidth();
			mirrored = mirrored == 0 ? 1 : 0;
		}
		int rightMirrored = 1;
		int rightTileX = skyOffset + groundImage.getWidth();
		// The rightward tiles follow the same alternation, starting at 2 next to the first tile,
		// until a tile starts past the right edge.
		while (rightTileX < screenWidth) {
			BaseCanvas.drawImageFlip(g, groundImage, rightTileX, screenHeight - segments[segments.length - 1][1]
					- groundImage.getHeight(), rightMirrored != 0 ? 2 : 0);
			rightTileX += groundImage.getWidth();
			rightMirrored = rightMirrored == 0 ? 1 : 0;
		}
		// Row i is the band between heights segments[i - 1][1] and segments[i][1], so row 0 is
		// only ever used as a near edge.
		for (int i = segments.length - 1; i > 0; i--) {
			// After the start drop some rows can sit above horizonY + 1. Those are skipped
			// entirely, tunnel pieces included.
			if (segments[i][1] <= (horizonY + MIN_SEGMENT_HEIGHT)) {
				// The parity uses the track point (i + trackOffset), not the row, so stripes stay
				// fixed to the track and scroll as progress advances.
				if (((i + trackOffset) % 2) == 0)
					g.setColor(palette[0]);
				else
					g.setColor(palette[1]);
				// Ground band across the full width from this row's screen y down to the row
				// below.
				g.fillRect(0, SCREEN_DRAW_Y - segments[i][1], screenWidth, segments[i][1] - segments[i - 1][1]);

				// Road surface colour, darkened only when the row falls inside a tunnel range
				// below.
				int surfaceColor = palette[4];
				// Curb colours also alternate by point parity. The tunnel loop can replace them
				// for rows inside a range.
				if (((i + trackOffset) % 2) == 0)
					g.setColor(16711680);
				else
					g.setColor(16777215);

				// tunnelRanges rows hold [start, end] pairs with both ends excluded, so each row
				// must have an even length. Inside a range the surface colour becomes palette[4]
				// minus palette[7] and the curb colours change.
				for (int id = 0; id < GameData.tunnelRanges[themeId].length; id += 2) {
					if ((i + trackOffset) > GameData.tunnelRanges[themeId][id] && (i + trackOffset) < GameData.tunnelRanges[themeId][id + 1]) {
						surfaceColor -= palette[7];
						if (((i + trackOffset) % 2) == 0)
							g.setColor(10814725);
						else
							g.setColor(12171705);
						break;
					}
				}

				// Shoulder widths at the far and near edges, 62 pixels at height 0 down to 3 at
				// horizonY.
				int farShoulder = getWidthAt(i);
				int nearShoulder = getWidthAt(i - 1);

				// The outer trapezoid is the road plus farShoulder or nearShoulder of shoulder on each side. The
				// surface trapezoid drawn next covers its middle, leaving the curb stripes.
				BaseCanvas.fillTrapezoid(g, SCREEN_CENTER_X + segments[i][0] - (curWidths[i] >> 1) - cameraX - farShoulder,
						SCREEN_CENTER_X + segments[i][0] - (curWidths[i] >> 1) - cameraX - farShoulder + (farShoulder << 1) + curWidths[i],
						SCREEN_DRAW_Y - segments[i][1],
						SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 1) - cameraX - nearShoulder,
						SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 1) - cameraX - nearShoulder + (nearShoulder << 1) + prevWidths[i],
						SCREEN_DRAW_Y - segments[i - 1][1]);

				// Surface corners: the far edge uses row i's width and offset, the near edge row i
				// - 1's. All are shifted by the player's camera x.
				int farLeftX = SCREEN_CENTER_X + segments[i][0] - (curWidths[i] >> 1) - cameraX;
				int farY = SCREEN_DRAW_Y - segments[i][1];
				int nearLeftX = SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 1) - cameraX;
				int farRightX = SCREEN_CENTER_X + segments[i][0] + (curWidths[i] >> 1) - cameraX;
				int nearRightX = SCREEN_CENTER_X + segments[i - 1][0] + (prevWidths[i] >> 1) - cameraX;
				int nearY = SCREEN_DRAW_Y - segments[i - 1][1];
				g.setColor(surfaceColor);
				BaseCanvas.fillTrapezoid(g, farLeftX, farRightX, farY, nearLeftX, nearRightX, nearY);

				// Any gate lane whose track point matches the point this row shows gets a chevron
				// drawn inside the row.
				for (int k = 0; k < gates.length; k++) {
					for (int j = 0; j < 3; j++) {
						if (gates[k][j] != -1 && wrapIndex(i + trackOffset) == gates[k][j]) {
							// Lane centres at -width/4, 0 and +width/4 of each edge, the same
							// fractions that hitGate tests against scale.
							int farLaneOffset = (j == 0 ? -(curWidths[i] >> 2) : (j == 1 ? 0 : (curWidths[i] >> 2)));
							int nearLaneOffset = (j == 0 ? -(prevWidths[i] >> 2) : (j == 1 ? 0 : (prevWidths[i] >> 2)));

							g.setColor(5634041);
							// Each chevron is two lines from the lane centre on the far edge down
							// to ±width/8 on the near edge. Each line is doubled with a one-pixel
							// shift to make it thicker.
							g.drawLine(SCREEN_CENTER_X + segments[i][0] - cameraX + farLaneOffset, SCREEN_DRAW_Y - segments[i][1],
									SCREEN_CENTER_X + segments[i - 1][0] + (prevWidths[i] >> 3) - cameraX + nearLaneOffset,
									SCREEN_DRAW_Y - segments[i - 1][1]);
							g.drawLine(SCREEN_CENTER_X + segments[i][0] - cameraX + 1 + farLaneOffset, SCREEN_DRAW_Y - segments[i][1],
									SCREEN_CENTER_X + segments[i - 1][0] + (prevWidths[i] >> 3) - cameraX + 1 + nearLaneOffset,
									SCREEN_DRAW_Y - segments[i - 1][1]);
							g.drawLine(SCREEN_CENTER_X + segments[i][0] - cameraX + farLaneOffset, SCREEN_DRAW_Y - segments[i][1],
									SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 3) - cameraX + nearLaneOffset,
									SCREEN_DRAW_Y - segments[i - 1][1]);
							g.drawLine(SCREEN_CENTER_X + segments[i][0] - cameraX - 1 + farLaneOffset, SCREEN_DRAW_Y - segments[i][1],
									SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 3) - cameraX - 1 + nearLaneOffset,
									SCREEN_DRAW_Y - segments[i - 1][1]);

							int rowHeight;
							// rowHeight is the row's height in pixels. Taller rows get an extra chevron
							// at half height (over 5 pixels) and another at a quarter (over 15
							// pixels).
							if ((rowHeight = segments[i][1] - segments[i - 1][1]) > 5) {
								g.drawLine(SCREEN_CENTER_X + segments[i][0] - cameraX + farLaneOffset,
										SCREEN_DRAW_Y - segments[i][1] + rowHeight / 2,
										SCREEN_CENTER_X + segments[i - 1][0] + (prevWidths[i] >> 3) - cameraX - rowHeight / 2 + nearLaneOffset,
										SCREEN_DRAW_Y - segments[i - 1][1]);
								g.drawLine(SCREEN_CENTER_X + segments[i][0] - cameraX + 1 + farLaneOffset,
										SCREEN_DRAW_Y - segments[i][1] + rowHeight / 2,
										SCREEN_CENTER_X + segments[i - 1][0] + (prevWidths[i] >> 3) - cameraX + 1 - rowHeight / 2 + nearLaneOffset,
										SCREEN_DRAW_Y - segments[i - 1][1]);
								g.drawLine(SCREEN_CENTER_X + segments[i][0] - cameraX + farLaneOffset,
										SCREEN_DRAW_Y - segments[i][1] + rowHeight / 2,
										SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 3) - cameraX + rowHeight / 2 + nearLaneOffset,
										SCREEN_DRAW_Y - segments[i - 1][1]);
								g.drawLine(SCREEN_CENTER_X + segments[i][0] - cameraX - 1 + farLaneOffset,
										SCREEN_DRAW_Y - segments[i][1] + rowHeight / 2,
										SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 3) - cameraX - 1 + rowHeight / 2 + nearLaneOffset,
										SCREEN_DRAW_Y - segments[i - 1][1]);
							}
							if (rowHeight > 15) {
								g.drawLine(SCREEN_CENTER_X + segments[i][0] - cameraX + farLaneOffset,
										SCREEN_DRAW_Y - segments[i][1] + rowHeight / 4,
										SCREEN_CENTER_X + segments[i - 1][0] + (prevWidths[i] >> 3) - cameraX - rowHeight / 4 + nearLaneOffset,
										SCREEN_DRAW_Y - segments[i - 1][1]);
								g.drawLine(SCREEN_CENTER_X + segments[i][0] - cameraX + 1 + farLaneOffset,
										SCREEN_DRAW_Y - segments[i][1] + rowHeight / 4,
										SCREEN_CENTER_X + segments[i - 1][0] + (prevWidths[i] >> 3) - cameraX + 1 - rowHeight / 4 + nearLaneOffset,
										SCREEN_DRAW_Y - segments[i - 1][1]);
								g.drawLine(SCREEN_CENTER_X + segments[i][0] - cameraX + farLaneOffset,
										SCREEN_DRAW_Y - segments[i][1] + rowHeight / 4,
										SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 3) - cameraX + rowHeight / 4 + nearLaneOffset,
										SCREEN_DRAW_Y - segments[i - 1][1]);
								g.drawLine(SCREEN_CENTER_X + segments[i][0] - cameraX - 1 + farLaneOffset,
										SCREEN_DRAW_Y - segments[i][1] + rowHeight / 4,
										SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 3) - cameraX - 1 + rowHeight / 4 + nearLaneOffset,
										SCREEN_DRAW_Y - segments[i - 1][1]);
							}
						}
					}
				}

				farShoulder = getWidthAt(i);
				nearShoulder = getWidthAt(i - 1);

				// Inside a tunnel range, walls, a ceiling and the portal pieces are drawn over the
				// road for this row.
				for (int id = 0; id < GameData.tunnelRanges[themeId].length; id += 2) {
					if ((i + trackOffset) > GameData.tunnelRanges[themeId][id] && (i + trackOffset) < GameData.tunnelRanges[themeId][id + 1]) {
						// A fixed amount times the row index is subtracted from each base colour,
						// so the tint depends on how far away the row is.
						int wallColor = tunnelColors[0] - i * 263172;
						int ceilingColor = tunnelColors[1] - i * 131586;
						// lastY is the top row's height. A row at height h puts its ceiling edge
						// at TRACK_START_Y - (lastY - h). With lastY 171 and h 40 that is 135 -
						// 131 = 4.
						int lastY = segments[segments.length - 1][1];

						g.setColor(wallColor);
						// The farthest row fills a block over the road and shoulders, from y 135
						// down for segments[i][1] - 153 pixels, which is 18 pixels at height 171.
						if (i == (segments.length - 1))
							g.fillRect(SCREEN_CENTER_X + segments[i][0] - (curWidths[i] >> 1) - cameraX - farShoulder, TRACK_START_Y,
									curWidths[i] + (farShoulder << 1), segments[i][1] - TRACK_START_Y - 18);
						else if ((i + trackOffset) < (GameData.tunnelRanges[themeId][id] + 3)) {
							g.setColor(tunnelColors[0]);
							BaseCanvas.fillVerticalTrapezoid(g, TRACK_START_Y - (lastY - segments[i - 1][1]) - farShoulder,
									SCREEN_DRAW_Y - segments[i - 1][1],
									SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 1) - cameraX - (nearShoulder << 1),
									TRACK_START_Y - (lastY - segments[i - 1][1]),
									SCREEN_DRAW_Y - segments[i - 1][1],
									SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 1) - cameraX - nearShoulder);
							BaseCanvas.fillVerticalTrapezoid(g, TRACK_START_Y - (lastY - segments[i - 1][1]),
									SCREEN_DRAW_Y - segments[i - 1][1],
									SCREEN_CENTER_X + segments[i - 1][0] + (prevWidths[i] >> 1) - cameraX + nearShoulder,
									TRACK_START_Y - (lastY - segments[i - 1][1]) - farShoulder,
									SCREEN_DRAW_Y - segments[i - 1][1],
									SCREEN_CENTER_X + segments[i - 1][0] + (prevWidths[i] >> 1) - cameraX + (nearShoulder << 1));
						}
						// A band farShoulder pixels tall above the near edge's ceiling line. It
						// spans double shoulders at its top and single shoulders at its bottom.
						BaseCanvas.fillTrapezoid(g,
								SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 1) - cameraX - (nearShoulder << 1),
								SCREEN_CENTER_X + segments[i - 1][0] + (prevWidths[i] >> 1) - cameraX + (nearShoulder << 1),
								TRACK_START_Y - (lastY - segments[i - 1][1]) - farShoulder,
								SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 1) - cameraX - nearShoulder,
								SCREEN_CENTER_X + segments[i - 1][0] + (prevWidths[i] >> 1) - cameraX + nearShoulder,
								TRACK_START_Y - (lastY - segments[i - 1][1]));

						// Left and right walls join the near and far ceiling lines down to the
						// road edges, one pixel in on the right-hand side.
						g.setColor(wallColor);
						BaseCanvas.fillVerticalTrapezoid(g, TRACK_START_Y - (lastY - segments[i - 1][1]),
								SCREEN_DRAW_Y - segments[i - 1][1],
								SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 1) - cameraX - nearShoulder,
								TRACK_START_Y - (lastY - segments[i][1]),
								SCREEN_DRAW_Y - segments[i][1],
								SCREEN_CENTER_X + segments[i][0] - (curWidths[i] >> 1) - cameraX - farShoulder);
						BaseCanvas.fillVerticalTrapezoid(g, TRACK_START_Y - (lastY - segments[i][1]),
								SCREEN_DRAW_Y - segments[i][1],
								SCREEN_CENTER_X + segments[i][0] + (curWidths[i] >> 1) - cameraX + farShoulder - 1,
								TRACK_START_Y - (lastY - segments[i - 1][1]),
								SCREEN_DRAW_Y - segments[i - 1][1],
								SCREEN_CENTER_X + segments[i - 1][0] + (prevWidths[i] >> 1) - cameraX + nearShoulder - 1);

						// Ceiling between the near and far edges of the row, each widened by its
						// shoulder.
						g.setColor(ceilingColor);
						BaseCanvas.fillTrapezoid(g,
								SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 1) - cameraX - nearShoulder,
								SCREEN_CENTER_X + segments[i - 1][0] + (prevWidths[i] >> 1) - cameraX + nearShoulder,
								TRACK_START_Y - (lastY - segments[i - 1][1]),
								SCREEN_CENTER_X + segments[i][0] - (curWidths[i] >> 1) - cameraX - farShoulder,
								SCREEN_CENTER_X + segments[i][0] + (curWidths[i] >> 1) - cameraX + farShoulder,
								TRACK_START_Y - (lastY - segments[i][1]));

						// For the nearest drawn row, four triangles fill from the road edges out
						// to the screen sides and corners, so the wall closes the view.
						if (i == 1) {
							g.setColor(wallColor);
							BaseCanvas.fillTriangle(g,
									SCREEN_CENTER_X + segments[i][0] - (curWidths[i] >> 1) - cameraX - nearShoulder,
									SCREEN_DRAW_Y - segments[i][1],
									SCREEN_CENTER_X + segments[i][0] - (curWidths[i] >> 1) - cameraX - nearShoulder, 0, 0,
									screenHeight, wallColor);
							BaseCanvas.fillTriangle(g,
									SCREEN_CENTER_X + segments[i][0] - (curWidths[i] >> 1) - cameraX - nearShoulder, 0, 0, screenHeight, 0, 0, wallColor);

							BaseCanvas.fillTriangle(g,
									SCREEN_CENTER_X + segments[i][0] + (curWidths[i] >> 1) - cameraX + nearShoulder,
									SCREEN_DRAW_Y - segments[i][1],
									SCREEN_CENTER_X + segments[i][0] + (curWidths[i] >> 1) - cameraX + nearShoulder, 0, screenWidth,
									screenHeight, wallColor);
							BaseCanvas.fillTriangle(g,
									SCREEN_CENTER_X + segments[i][0] + (curWidths[i] >> 1) - cameraX + nearShoulder, 0, screenWidth,
									screenHeight, screenWidth, 0, wallColor);
						}

						// Every eighth track point adds a light strip along the ceiling (two
						// triangles) and a bar a quarter of the row's height below the near edge.
						if (((i + trackOffset) % 8) == 0) {
							g.setColor(16773971);
							BaseCanvas.fillTriangle(g,
									SCREEN_CENTER_X + segments[i][0] - (curWidths[i] >> 4) - cameraX - (farShoulder >> 2),
									TRACK_START_Y - (lastY - segments[i][1]),
									SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 4) - cameraX - (nearShoulder >> 2),
									TRACK_START_Y - (lastY - segments[i - 1][1]),
									SCREEN_CENTER_X + segments[i][0] + (curWidths[i] >> 4) - cameraX + (farShoulder >> 2),
									TRACK_START_Y - (lastY - segments[i][1]), 16773971);
							BaseCanvas.fillTriangle(g,
									SCREEN_CENTER_X + segments[i][0] + (curWidths[i] >> 4) - cameraX + (farShoulder >> 2),
									TRACK_START_Y - (lastY - segments[i][1]),
									SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 4) - cameraX - (nearShoulder >> 2),
									TRACK_START_Y - (lastY - segments[i - 1][1]),
									SCREEN_CENTER_X + segments[i - 1][0] + (prevWidths[i] >> 4) - cameraX + (nearShoulder >> 2),
									TRACK_START_Y - (lastY - segments[i - 1][1]), 16773971);

							g.setColor(12034057);
							int barHeight = (segments[i][1] - segments[i - 1][1]) / 4;
							g.fillRect(SCREEN_CENTER_X + segments[i - 1][0] - (prevWidths[i] >> 4) - cameraX - (nearShoulder >> 2),
									TRACK_START_Y - (lastY - segments[i - 1][1]), ((nearShoulder >> 2) + (prevWidths[i] >> 4)) << 1, barHeight);
						}
					}
				}
			}
		}

		/* Декоративный фон по теме */
		for (int i = segments.length - 1; i > 0; i--) {
			// Set when the row's point lies near a tunnel range. Such rows get no scenery at all.
			int inTunnel = 0;

			for (int id = 0; id < GameData.tunnelRanges[mapId].length; id += 2) {
				// Rows within 10 points of any range in GameData.tunnelRanges[mapId] get no scenery.
				if (i + trackOffset > GameData.tunnelRanges[mapId][id] - 10 && i + trackOffset < GameData.tunnelRanges[mapId][id + 1] + 10) {
					inTunnel = 1;
					break;
				}
			}
			if (inTunnel != 0) {
				continue;
			}

			switch (themeId) {
			// Theme 0 repeats a 20-point pattern picked by (i + trackOffset) % 20, with objects on
			// either side of the road.
			case 0: {
				int baseY = SCREEN_DRAW_Y - segments[i][1];
				// depth runs from 1 at row 19 to 19 at row 1 and sizes the objects. The offsets
				// scale with the row's road width, so they keep their place relative to the road.
				// Example: width 350 gives outerOffset 250 and innerOffset 100.
				int roadWidth = getScaleAt(i);
				int depth = segments.length - i;
				int outerOffset = getScaleAt(i) * 250 / scale;
				int innerOffset = getScaleAt(i) * 100 / scale;

				if ((i + trackOffset) % 20 == 0) {
					drawBuilding(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + outerOffset, baseY, 4,
							10 + 5 * depth / 3, 5 + depth);
				} else if ((i + trackOffset) % 20 == 1) {
					drawTree(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - innerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 2) {
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 5) {
					drawLamp(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - innerOffset, baseY, 10 + depth / 2,
							40 + 2 * depth);
					drawBuilding(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + outerOffset, baseY, 2,
							10 + 5 * depth / 3, 5 + depth);
				} else if ((i + trackOffset) % 20 == 6) {
					drawBuilding(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + outerOffset, baseY, 3,
							10 + 5 * depth / 3, 5 + 3 * depth / 2);
				} else if ((i + trackOffset) % 20 == 10) {
					drawBuilding(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - outerOffset, baseY, 2,
							10 + 3 * depth / 2, 5 + depth);
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 11) {
					drawBuilding(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - outerOffset, baseY, 1,
							10 + 3 * depth / 2, 5 + depth);
				} else if ((i + trackOffset) % 20 == 15) {
					drawBuilding(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - outerOffset, baseY, 3,
							10 + depth, 5 + depth);
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, depth);
				}
				break;
			}
			// Theme 1 uses the same 20-point pattern with mostly trees. The outer offset here is
			// 400/350 of the road width.
			case 1: {
				int baseY = SCREEN_DRAW_Y - segments[i][1];
				int roadWidth = getScaleAt(i);
				int depth = segments.length - i;
				int innerOffset = getScaleAt(i) * 100 / scale;
				int outerOffset = getScaleAt(i) * 400 / scale;

				if ((i + trackOffset) % 20 == 0) {
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 1) {
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, depth);
					drawTree(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - innerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 2) {
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + outerOffset, baseY, depth);
					drawTree(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - outerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 3) {
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, depth);
					drawTree(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - innerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 5) {
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, depth);
					drawTree(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - innerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 7) {
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + outerOffset, baseY, depth);
					drawTree(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - outerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 10) {
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, depth);
					drawTree(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - innerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 12) {
					drawLamp(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - innerOffset, baseY, 10 + depth / 2,
							40 + 2 * depth);
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 13) {
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + outerOffset, baseY, depth);
					drawTree(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - outerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 15) {
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, depth);
					drawTree(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - innerOffset, baseY, depth);
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + outerOffset, baseY, depth);
					drawTree(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - outerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 16) {
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, depth);
					drawTree(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - innerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 17) {
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + outerOffset, baseY, depth);
					drawTree(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - outerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 18) {
					drawTree(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - innerOffset, baseY, depth);
					drawLamp(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, 10 + depth / 2,
							40 + 2 * depth);
				}
				break;
			}
			// Theme 2 mixes pines, drawn with ny true, and round trees. Pines sit 110/350 of the
			// road width out and trees 100/350.
			case 2: {
				/* Ёлки */
				int baseY = SCREEN_DRAW_Y - segments[i][1];
				int roadWidth = getScaleAt(i);
				int depth = segments.length - i;
				int outerOffset = getScaleAt(i) * 110 / scale;
				int innerOffset = getScaleAt(i) * 100 / scale;

				if ((i + trackOffset) % 20 == 0) {
					drawPine(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - outerOffset, baseY, 25 + (depth << 1),
							22 + (depth << 1), true);
					drawPine(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - outerOffset - 4, baseY, 8 + (depth << 1),
							4 + (depth << 1), true);
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 1) {
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, depth);
					drawTree(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - innerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 5) {
					drawPine(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + outerOffset, baseY, 18 + (depth << 1),
							23 + (depth << 1), true);
					drawPine(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + outerOffset - 8, baseY, 12 + (depth << 1),
							10 + (depth << 1), true);
					drawTree(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - innerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 10) {
					drawPine(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - outerOffset, baseY, 22 + (depth << 1),
							26 + (depth << 1), true);
					drawPine(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - outerOffset + 4, baseY, 12 + (depth << 1),
							15 + (depth << 1), true);
					drawPine(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - outerOffset - 4, baseY, 8 + (depth << 1),
							8 + (depth << 1), true);
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, depth);
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 13) {
					drawTree(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - innerOffset, baseY, depth);
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, depth);
				} else if ((i + trackOffset) % 20 == 17) {
					drawPine(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + outerOffset, baseY, 22 + (depth << 1),
							26 + (depth << 1), true);
					drawPine(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + outerOffset + 4, baseY, 12 + (depth << 1),
							15 + (depth << 1), true);
					drawPine(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + outerOffset - 4, baseY, 8 + (depth << 1),
							8 + (depth << 1), true);
					drawTree(g, SCREEN_CENTER_X - (roadWidth >> 1) - player.getCameraX() - innerOffset, baseY, depth);
					drawTree(g, SCREEN_CENTER_X + (roadWidth >> 1) - player.getCameraX() + innerOffset, baseY, depth);
				}
				break;
			}
			// Themes 3 to 5 delegate to helpers that take the screen centre and the bottom y, and
			// that use the same 20-point pattern.
			case 3:
				drawMountains(SCREEN_CENTER_X, SCREEN_DRAW_Y, i, g);
				break;
			case 4:
				drawBushes(SCREEN_CENTER_X, SCREEN_DRAW_Y, i, g);
				break;
			case 5:
				drawTreesAndLamps(SCREEN_CENTER_X, SCREEN_DRAW_Y, i, g);
				break;
			default:
				break;
			}
		}
		// Drawn last so the arch covers the road and scenery. It only appears when the last track
		// point is on rows 1..19.
		if (finish)
			drawFinishLine(g, SCREEN_CENTER_X, SCREEN_DRAW_Y);
	}

	/**
	 * The x and y arguments are not used. The minimap image is drawn at (10, 35) and track
	 * coordinates are divided by 12 onto it. While blink is set, a 4x4 square marks point 0.
	 */
	public final void drawMinimap(Graphics g, int x, int y) {
		BaseCanvas.drawImage(g, minimapImage, 10, 35);

		if (blink) {
			g.setColor(0xFF0000);
			g.fillRect(10 + trackPoints[0][0] / 12 - 1, 35 + trackPoints[0][1] / 12 - 1, 4, 4);
		}
	}

	/**
	 * Marks the point progress (wrapped) on the minimap with a 4x4 square, in orange for the
	 * player and blue otherwise. It uses the same (10, 35) origin and divide-by-12 mapping as
	 * drawMinimap.
	 */
	public final void drawMinimapMarker(Graphics g, int x, int y, int progress, boolean playerMarker) {
		int i = (wrapIndex(progress));

		int red = 0;
		int green = 0;
		int blue = 0;

		if (playerMarker) {
			red = 0xFF;
			green = 0x8A;
			blue = 0x00;
		} else {
			red = 0x00;
			green = 0x8A;
			blue = 0xFF;
		}
		g.setColor((red << 16) | (green << 8) | (blue));
		g.fillRect(10 + trackPoints[i][0] / 12 - 1, 35 + trackPoints[i][1] / 12 - 1, 4, 4);
	}

	/**
	 * Finds the row where player.progress + i equals the track length. With row i showing point i
	 * + progress - 1, that is the row showing the last point. There it draws six quads and their
	 * mirror images, forming two posts a road width plus 12 apart. It reads scaledShape, which
	 * update() refreshed for the same row.
	 */
	private void drawFinishLine(Graphics g, int centerX, int baseY) {
		for (int i = segments.length - 1; i > 0; i--)
			if (player.progress + i == trackPoints.length) {
				int width = (getScaleAt(i) + 12);
				int fx = centerX + segments[i][0] - player.getCameraX() - (width >> 1);
				int fy = (baseY - segments[i][1]);

				int rgb1 = 13488828;
				drawShapeSegment(g, 0, 1, 2, 3, fx, fy, rgb1);
				drawShapeSegmentMirror(g, 0, 1, 2, 3, (fx + width), fy, rgb1);

				int rgb2 = 7041886;
				drawShapeSegment(g, 2, 3, 9, 10, fx, fy, rgb2);
				drawShapeSegmentMirror(g, 2, 3, 9, 10, (fx + width), fy, rgb2);

				int rgb3 = 6186575;
				drawShapeSegment(g, 1, 3, 8, 10, fx, fy, rgb3);
				drawShapeSegmentMirror(g, 1, 3, 8, 10, (fx + width), fy, rgb3);

				int rgb4 = 13489600;
				drawShapeSegment(g, 4, 5, 6, 7, fx, fy, rgb4);
				drawShapeSegmentMirror(g, 4, 5, 6, 7, (fx + width), fy, rgb4);

				int rgb5 = 8949883;
				drawShapeSegment(g, 6, 7, 9, 10, fx, fy, rgb5);
				drawShapeSegmentMirror(g, 6, 7, 9, 10, (fx + width), fy, rgb5);

				int rgb6 = 4739129;
				drawShapeSegment(g, 5, 7, 10, 11, fx, fy, rgb6);
				drawShapeSegmentMirror(g, 5, 7, 10, 11, (fx + width), fy, rgb6);

				return;
			}
	}

	/**
	 * Draws the finish banner between points 12, 13 and 14 of scaledShape across the posts, with
	 * two rows of four checker squares at each end. The width adds twice thickness to the finish
	 * line's width.
	 */
	public final void drawFinishGate(Graphics g, int centerX, int baseY) {
		// squareSize is the size of a checker square: half the height between shape points 12 and 13.
		int squareSize = (scaledShape[12][1] - (scaledShape[13][1])) / 2;

		for (int i = segments.length - 1; i > 0; i--)
			if (player.progress + i == trackPoints.length) {
				int width = (getScaleAt(i) + 12 + (thickness << 1));
				int rgb = 8291196;
				int fx = SCREEN_CENTER_X + segments[i][0] - player.getCameraX() - (width >> 1);
				int fy = (SCREEN_DRAW_Y - segments[i][1]);

				g.setColor(rgb);
				BaseCanvas.fillTriangle(g, fx + scaledShape[12][0], fy - scaledShape[12][1], fx - scaledShape[12][0]
						+ width, fy - scaledShape[12][1], fx + scaledShape[13][0], fy - scaledShape[13][1], rgb);
				BaseCanvas.fillTriangle(g, fx - scaledShape[12][0] + width, fy - scaledShape[12][1], fx + scaledShape[13][0],
						fy - scaledShape[13][1], fx - scaledShape[13][0] + width, fy - scaledShape[13][1], rgb);

				rgb = 4344900;
				g.setColor(rgb);
				BaseCanvas.fillTriangle(g, fx + scaledShape[13][0], fy - scaledShape[13][1], fx - scaledShape[13][0]
						+ width, fy - scaledShape[13][1], fx + scaledShape[14][0], fy - scaledShape[14][1], rgb);
				BaseCanvas.fillTriangle(g, fx - scaledShape[13][0] + width, fy - scaledShape[13][1], fx + scaledShape[14][0],
						fy - scaledShape[14][1], fx - scaledShape[14][0] + width, fy - scaledShape[14][1], rgb);

				int column = 0;
				int checkerColor = 0;

				// First checker row, from point 12 down by squareSize. Odd columns are light. Each
				// square is drawn on both the left end and the mirrored right end.
				for (column = 0; column < 4; column++) {
					if ((column % 2) != 0) {
						g.setColor(FINISH_COLOR_CHECKER_LIGHT);
						checkerColor = FINISH_COLOR_CHECKER_LIGHT;
					} else {
						g.setColor(FINISH_COLOR_CHECKER_DARK);
						checkerColor = FINISH_COLOR_CHECKER_DARK;
					}

					BaseCanvas.fillTriangle(g, fx + scaledShape[12][0] + column * squareSize, fy - scaledShape[12][1], fx
							+ scaledShape[12][0] + (column + 1) * squareSize, fy - scaledShape[12][1], fx + scaledShape[15][0] + column * squareSize,
							fy - scaledShape[12][1] + squareSize, checkerColor);
					BaseCanvas.fillTriangle(g, fx + scaledShape[12][0] + (column + 1) * squareSize, fy - scaledShape[12][1], fx
							+ scaledShape[15][0] + column * squareSize, fy - scaledShape[12][1] + squareSize, fx + scaledShape[15][0] + (column + 1)
							* squareSize, fy - scaledShape[15][1], checkerColor);
					BaseCanvas.fillTriangle(g, fx - scaledShape[12][0] - column * squareSize + width, fy - scaledShape[12][1], fx
							- scaledShape[12][0] - (column + 1) * squareSize + width, fy - scaledShape[12][1], fx - scaledShape[15][0] - column
							* squareSize + width, fy - scaledShape[12][1] + squareSize, checkerColor);
					BaseCanvas.fillTriangle(g, fx - scaledShape[12][0] - (column + 1) * squareSize + width, fy - scaledShape[12][1], fx
							- scaledShape[15][0] - column * squareSize + width, fy - scaledShape[12][1] + squareSize, fx - scaledShape[15][0] - (column + 1)
							* squareSize + width, fy - scaledShape[15][1], checkerColor);
				}
				// Second checker row, starting at point 15, with the colour parity reversed so the
				// rows alternate.
				for (column = 0; column < 4; column++) {
					if ((column % 2) == 0) {
						g.setColor(FINISH_COLOR_CHECKER_LIGHT);
						checkerColor = FINISH_COLOR_CHECKER_LIGHT;
					} else {
						g.setColor(FINISH_COLOR_CHECKER_DARK);
						checkerColor = FINISH_COLOR_CHECKER_DARK;
					}
					BaseCanvas.fillTriangle(g, fx + scaledShape[15][0] + column * squareSize, fy - scaledShape[15][1], fx
							+ scaledShape[15][0] + (column + 1) * squareSize, fy - scaledShape[15][1], fx + scaledShape[13][0] + column * squareSize,
							fy - scaledShape[15][1] + squareSize, checkerColor);
					BaseCanvas.fillTriangle(g, fx + scaledShape[15][0] + (column + 1) * squareSize, fy - scaledShape[15][1], fx
							+ scaledShape[13][0] + column * squareSize, fy - scaledShape[15][1] + squareSize, fx + scaledShape[13][0] + (column + 1)
							* squareSize, fy - scaledShape[13][1], checkerColor);
					BaseCanvas.fillTriangle(g, fx - scaledShape[15][0] - column * squareSize + width, fy - scaledShape[15][1], fx
							- scaledShape[15][0] - (column + 1) * squareSize + width, fy - scaledShape[15][1], fx - scaledShape[13][0] - column
							* squareSize + width, fy - scaledShape[15][1] + squareSize, checkerColor);
					BaseCanvas.fillTriangle(g, fx - scaledShape[15][0] - (column + 1) * squareSize + width, fy - scaledShape[15][1], fx
							- scaledShape[13][0] - column * squareSize + width, fy - scaledShape[15][1] + squareSize, fx - scaledShape[13][0] - (column + 1)
							* squareSize + width, fy - scaledShape[13][1], checkerColor);
				}

				return;
			}
	}

	/**
	 * Fills the quad (i1, i2, i3, i4) of scaledShape as the triangles (i1, i2, i3) and (i2, i3,
	 * i4). Shape y points upward, so it is subtracted from fy.
	 */
	private void drawShapeSegment(Graphics g, int i1, int i2, int i3, int i4, int fx, int fy, int color) {
		g.setColor(color);
		BaseCanvas.fillTriangle(g, fx + scaledShape[i1][0], fy - scaledShape[i1][1], fx + scaledShape[i2][0], fy
				- scaledShape[i2][1], fx + scaledShape[i3][0], fy - scaledShape[i3][1], color);
		BaseCanvas.fillTriangle(g, fx + scaledShape[i2][0], fy - scaledShape[i2][1], fx + scaledShape[i3][0], fy
				- scaledShape[i3][1], fx + scaledShape[i4][0], fy - scaledShape[i4][1], color);
	}

	/**
	 * Same quad mirrored about rightX: x offsets are subtracted instead of added.
	 */
	private void drawShapeSegmentMirror(Graphics g, int i1, int i2, int i3, int i4, int rightX, int fy, int color) {
		g.setColor(color);
		BaseCanvas.fillTriangle(g, rightX - scaledShape[i1][0], fy - scaledShape[i1][1], rightX - scaledShape[i2][0], fy
				- scaledShape[i2][1], rightX - scaledShape[i3][0], fy - scaledShape[i3][1], color);
		BaseCanvas.fillTriangle(g, rightX - scaledShape[i2][0], fy - scaledShape[i2][1], rightX - scaledShape[i3][0], fy
				- scaledShape[i3][1], rightX - scaledShape[i4][0], fy - scaledShape[i4][1], color);
	}

	/**
	 * Returns sin a times 65536 for any a of -3600 or more, by folding the wrapped angle onto
	 * 0..90. Example: 200 gives -sineTable[20] = -22414, and -30 becomes 330 and gives
	 * -sineTable[30] = -32767.
	 */
	public static int sinDegrees(int a) {
		int angle = a;
		angle += HEADING_WRAP_ADD;
		angle %= HEADING_TURN_MAX;
		if (angle <= QUARTER_TURN)
			return sineTable[angle];
		if (angle <= HALF_TURN)
			return sineTable[HALF_TURN - angle];
		if (angle <= THREE_QUARTER_TURN)
			return -sineTable[angle - HALF_TURN];
		return -sineTable[HEADING_TURN_MAX - angle];
	}

	/**
	 * Example: 0 gives sinDegrees(90) = 65536, and 300 gives sinDegrees(30) = 32767.
	 */
	public static int cosDegrees(int a) {
		int angle = a;
		angle += HEADING_WRAP_ADD;
		angle %= HEADING_TURN_MAX;
		// cos a equals sin(a + 90). Above 270, angle - 270 is the same angle as angle + 90 - 360, which
		// keeps the argument within 0..360.
		if (angle <= THREE_QUARTER_TURN)
			return sinDegrees(angle + QUARTER_TURN);
		else
			return sinDegrees(angle - THREE_QUARTER_TURN);
	}

	/**
	 * Returns the angle in degrees, 0..360, of the vector whose first component is x and second is
	 * y, using an integer square root and a table search instead of floating point. When x is 0 it
	 * returns 90 for positive y and 270 otherwise, including y = 0.
	 */
	private int angleOf(int x, int y) {
		int angle, scaledY, root;

		if (x == 0) {
			if (y > 0)
				return QUARTER_TURN;
			else
				return THREE_QUARTER_TURN;
		} else {
			scaledY = y << 16;
			int remainder = x * x + y * y;

			// integer square root of x*x + y*y
			root = 0;
			// Bit-by-bit integer square root starting at the bit 2^20. It covers sums below 2^22,
			// which is roots up to 2047. Example: x 3 and y 4 give remainder 25 and root 5.
			for (int bit = 0x100000; bit != 0; bit >>= 2) {
				int delta = root + bit;
				root >>= 1;
				if (delta <= remainder) {
					remainder -= delta;
					root += bit;
				}
			}

			// scaledY / root is |y| / r in the table's scale (65536 means 1). The table search
			// turns that sine back into 0..90 degrees. root is at least 1 here because x is
			// non-zero.
			angle = findSineIndex(BaseCanvas.abs(scaledY / root), 0);

			// The 0..90 result is mirrored into the right quadrant from the signs. Example: x 3, y
			// 4 gives 262144 / 5 = 52428, which lies between sineTable[53] and sineTable[54], so
			// the result is 53 degrees.
			if ((x > 0) && (y >= 0))
				return angle;
			else if ((x > 0) && (y < 0))
				return (HEADING_TURN_MAX - angle);
			else if ((x < 0) && (y >= 0))
				return (HALF_TURN - angle);
			else
				return (angle + HALF_TURN);
		}
	}

	private int findSineIndex(int sine, int degree) {
		// Linear search for the degree with sineTable[degree] <= sine < sineTable[degree + 1]. It returns 90
		// once degree reaches 90, for example at sine = 65536, and recurses at most 90 deep.
		if (degree + 1 > MAX_ANGLE)
			return MAX_ANGLE;
		if ((sine >= sineTable[degree]) && (sine < sineTable[degree + 1]))
			return degree;
		return findSineIndex(sine, degree + 1);
	}

	/**
	 * Half the road width at height 0.
	 */
	public static int getHalfScale() {
		return scale >> 1;
	}

	/**
	 * Road width in pixels at row i: SIDE_OFFSET + (scale - SIDE_OFFSET) * (horizonY - height) /
	 * horizonY. With scale 350, height 0 gives 350, 85 gives 197, and 171 gives 43.
	 */
	public final int getScaleAt(int i) {
		return SIDE_OFFSET + (scale - SIDE_OFFSET) * (horizonY - segments[i][1]) / horizonY;
	}

	/**
	 * Shoulder width at row i. Example: height 40 gives 3 + 7 * 130 / 20 = 48.
	 */
	private int getWidthAt(int i) {
		return WIDTH_MIN + WIDTH_SCALE * (horizonY - segments[i][1]) / WIDTH_HEIGHT;
	}

	/**
	 * Rebuilds all per-frame state from player.progress: trackOffset, heading, every row's offset
	 * and height including the start drop, the cached widths, the finish shape when visible, the
	 * background and cloud values, smoothHeading and blink. Heights come from the fixed damped
	 * steps, not from the track, and only the horizontal offsets follow the curves.
	 */
	public final void update() {
		int heightFromTop;

		// Row 0 is one point behind player.progress. Row i therefore shows track point wrapIndex(i +
		// trackOffset), and every per-point lookup in this class relies on that mapping.
		trackOffset = wrapIndex(player.progress - 1);

		// Heading is the direction of the chord from the row-0 point to the point
		// HEADING_LOOKAHEAD ahead, so short wiggles in the track average out.
		int aheadIndex = (trackOffset + HEADING_LOOKAHEAD);
		heading = angleOf(trackPoints[wrapIndex(aheadIndex)][1] - trackPoints[trackOffset][1], trackPoints[wrapIndex(aheadIndex)][0] - trackPoints[trackOffset][0]);
		int sine = sinDegrees(heading);
		int cosine = cosDegrees(heading);

		int[] coords = new int[2];

		// Row 0 is the origin for the rotation and starts at height 0, so row 1's height is
		// measured from 0. Its final height is set after the loop.
		segments[0][0] = 0;
		segments[0][1] = 0;

		int step = baseStep;
		// Start drop from the player, applied below to row 0 and the first few rows.
		int delta = player.getStartDrop();

		for (int i = 1; i < segments.length; i++) {
			int j = wrapIndex(i + trackOffset);
			int x = (trackPoints[j][0] - trackPoints[trackOffset][0]);
			int y = (trackPoints[j][1] - trackPoints[trackOffset][1]);
			// Each point's offset from the row-0 point is rotated by -heading in 16.16 fixed
			// point. The first component, negated, becomes the row's sideways offset, and the
			// second is not used.
			coords[0] = ((x * cosine) - (y * sine)) >> 16;
			coords[1] = ((x * sine) + (y * cosine)) >> 16;
			coords[0] = -coords[0];

			// A step that has decayed to 0 is replaced by MIN_SEGMENT_HEIGHT, so heights keep
			// rising row by row.
			segments[i][1] = (short) (segments[i - 1][1] + (step <= 0 ? MIN_SEGMENT_HEIGHT : step));
			step = (step * CAMERA_DAMPING_NUM) / CAMERA_DAMPING_DEN;
			segments[i][0] = (short) (coords[0]);
			if (BaseCanvas.abs(segments[i][0]) < CAMERA_DELTA_MIN)
				segments[i][0] = segments[i - 1][0];
		}
		// Set only after the loop, since row 1 had to be stacked on height 0.
		segments[0][1] = (short) -delta;

		int row = 0;

		// Lowers rows 1 onward by a delta that shrinks by 95/120 each row. Example: delta 20
		// lowers rows 1 to 8 by 20, 15, 11, 8, 6, 4, 3 and 2, then stops once delta reaches 1.
		while (row < MAX_START_DROP && delta > MIN_SEGMENT_HEIGHT) {
			segments[row + 1][1] -= delta;
			delta = (delta * CAMERA_DAMPING_NUM) / CAMERA_DAMPING_DEN;
			row++;
		}

		// Widths are cached after the drop so drawScene uses the final heights. Each row stores
		// both its own width and the width of the row below.
		for (int i = segments.length - 1; i > 0; i--) {
			curWidths[i] = getScaleAt(i);
			prevWidths[i] = getScaleAt(i - 1);
		}

		// The finish shape is rebuilt only while the last track point is on rows 1..19, so
		// drawFinishLine and drawFinishGate see values for the same row.
		for (int i = segments.length - 1; i > 0; i--) {
			if (player.progress + i == trackPoints.length) {
				heightFromTop = segments[i][1] - segments[segments.length - 1][1];
				// Example: the finish on row 19 gives thickness 6, and on row 2 gives 0.
				thickness = (byte) (i / 3);

				// The fresh copy makes every adjustment below start from baseShape rather than
				// from the previous frame's values.
				for (int a = 0; a < baseShape.length; a++)
					for (int b = 0; b < 2; b++)
						scaledShape[a][b] = baseShape[a][b];

				// heightFromTop is this row's height above the top row. It is subtracted from the upper
				// points so the arch tops stay level as the row approaches.
				scaledShape[0][1] = (short) (baseShape[0][1] - heightFromTop);
				scaledShape[1][1] = (short) (baseShape[1][1] - heightFromTop);
				scaledShape[2][1] = (short) (baseShape[2][1] - heightFromTop);
				scaledShape[3][1] = (short) (baseShape[3][1] - heightFromTop);

				scaledShape[12][1] = (short) (baseShape[12][1] - heightFromTop);
				scaledShape[13][1] = (short) (baseShape[13][1] - heightFromTop);
				// Point 14 also moves up by the row index, so it ends up further from points 12
				// and 13 the nearer the finish row is to the horizon.
				scaledShape[14][1] = (short) (baseShape[14][1] - heightFromTop + (i));
				scaledShape[15][1] = (short) (baseShape[15][1] - heightFromTop);

				// These points lose thickness from their x, which moves them toward the posts'
				// outer x the farther away the finish row is.
				scaledShape[1][0] = (short) (baseShape[1][0] - thickness);
				scaledShape[3][0] = (short) (baseShape[3][0] - thickness);
				scaledShape[5][0] = (short) (baseShape[5][0] - thickness);
				scaledShape[7][0] = (short) (baseShape[7][0] - thickness);
				scaledShape[8][0] = (short) (baseShape[8][0] - thickness);
				scaledShape[10][0] = (short) (baseShape[10][0] - thickness);
				scaledShape[11][0] = (short) (baseShape[11][0] - thickness);

			}
		}

		switch (themeId) {
		case 1:
			// Background offsets turn with smoothHeading. With smoothHeading 90, BG_BASE_FULL
			// gives 301 and BG_BASE_SKY gives 540, each minus player.sideOffset.
			bgOffset = (short) (BG_BASE_FULL * (HEADING_TURN_MAX - smoothHeading) / HEADING_TURN_MAX - player.sideOffset);
			skyOffset = (short) (BG_BASE_SKY * (HEADING_TURN_MAX - smoothHeading) / HEADING_TURN_MAX - player.sideOffset);

			break;
		default:
			// Example: smoothHeading 90 gives 300 * 270 / 360 = 225 for bgOffset, minus
			// player.sideOffset.
			bgOffset = (short) (BG_BASE_STRIP * (HEADING_TURN_MAX - smoothHeading) / HEADING_TURN_MAX - player.sideOffset);
			skyOffset = (short) (BG_BASE_SKY * (HEADING_TURN_MAX - smoothHeading) / HEADING_TURN_MAX - player.sideOffset);
			break;
		}
		// Each theme 0 value counts down by 3 per update. Starting from 70 it reaches 37 on the
		// 11th update, is reset to 70 and gets a fresh position in 20..340.
		if (themeId == 0) {
			cloudPos[2] -= CLOUD_DRIFT;
			if (cloudPos[2] < 40) {
				cloudPos[2] = CLOUD_BASE_SMALL;
				cloudPos[0] = BaseCanvas.randomInt(CLOUD_EDGE_MIN, CLOUD_EDGE_MAX);
			}

			cloudPos[3] -= CLOUD_DRIFT;
			if (cloudPos[3] < 40) {
				cloudPos[3] = CLOUD_BASE_SMALL;
				cloudPos[1] = BaseCanvas.randomInt(CLOUD_EDGE_MIN, CLOUD_EDGE_MAX);
			}
		}

		// Each theme 4 value moves 10 per update and reverses at its bounds. From 400 moving down,
		// cloudPos[2] reaches 0 after 40 updates, flips, and climbs until it passes 500.
		if (themeId == 4) {
			if (cloudPos[0] == 0) {
				cloudPos[2] += CLOUD_FLOAT_UP;
				if (cloudPos[2] > CLOUD_FLOAT_HI)
					cloudPos[0] = 1;
			} else {
				cloudPos[2] -= CLOUD_FLOAT_UP;
				if (cloudPos[2] <= CLOUD_FLOAT_LO)
					cloudPos[0] = 0;
			}

			if (cloudPos[1] == 0) {
				cloudPos[3] += CLOUD_FLOAT_UP;
				if (cloudPos[3] > CLOUD_FLOAT_HI)
					cloudPos[1] = 1;
			} else {
				cloudPos[3] -= CLOUD_FLOAT_UP;
				if (cloudPos[3] < CLOUD_FLOAT_DOWN_ADJ)
					cloudPos[1] = 0;
			}
		}
		// Brings smoothHeading within half a turn of heading so the easing takes the short way.
		// Example: smoothHeading 350 and heading 10 become -10, and the next step gives -7.
		if (smoothHeading - heading > HEADING_HALF_TURN)
			smoothHeading -= HEADING_TURN_MAX;
		if (smoothHeading - heading < -HEADING_HALF_TURN)
			smoothHeading += HEADING_TURN_MAX;

		// Moves at most 3 degrees per update and lands exactly on heading once within 3.
		if (smoothHeading > heading)
			smoothHeading -= ((smoothHeading - heading) > 3 ? 3 : (smoothHeading - heading));
		else if (smoothHeading < heading)
			smoothHeading += ((heading - smoothHeading) > 3 ? 3 : (heading - smoothHeading));

		blink = !blink;
	}

	/**
	 * Places the 10 markers at the 1st to 10th twelfths of the track. Example: 1000 points give t
	 * = 8333, so markers sit at 83, 166, ... 833.
	 */
	public final void initMarkers() {
		int t = (trackPoints.length * (PERCENT_FULL)) / (MARKERS_COUNT);
		for (int i = MARKER_START_INDEX; i < MARKER_END_INDEX; i++) {
			markers[i - 1] = (short) ((i * t) / (PERCENT_FULL));
		}

	}

	/**
	 * Passing false leaves the arrays null, and every coin method then returns at once.
	 */
	public final void initCoins(boolean enabled) {
		coinPositions = null;
		coinState = null;
		coinKind = null;
		if (!enabled)
			return;

		coinPositions = new short[(COINS_COUNT)];
		coinState = new byte[(COINS_COUNT)];
		coinKind = new byte[(COINS_COUNT)];

		for (int i = 0; i < (COINS_COUNT); i++)
			coinState[i] = 0;

		// groupSizes has room for 40 groups. Each group holds randomInt(3, 6) coins, and groups
		// are added until the running sum reaches 96.
		int count = 0;
		byte[] groupSizes = new byte[40];
		int sum = 0;

		// split the coins into groups of random size
		while (sum < 96) {
			int size = BaseCanvas.randomInt(3, 6);
			sum += size;
			groupSizes[count++] = (byte) size;
		}
		// A final group takes whatever is left up to COINS_COUNT when the sum is still short of
		// it.
		if (sum < (COINS_COUNT)) {
			groupSizes[count++] = (byte) ((COINS_COUNT) - sum);
		}

		// t is the group spacing times 100, which keeps two decimals. For length 1000 and 25
		// groups, t is 3846, so group 1 starts at point 38 with coins at 38, 40, 42 and so on.
		int t = ((trackPoints.length * (PERCENT_FULL)) / (count + 1));

		int k = 0;
		// Groups are laid out from the last one down, so the first coins in the arrays belong to
		// the farthest group. Each group uses one random lane roll, so the whole group shares a
		// lane.
		for (int i = count; i > 0; i--) {
			int kind = BaseCanvas.randomInt(0, PERCENT_FULL);
			for (int j = 0; j < (groupSizes[i - 1]); j++) {
				// Coins within a group are two track points apart, and all of them share the
				// group's lane.
				coinPositions[k] = (short) ((i * t / PERCENT_FULL) + (j << 1));
				coinKind[k] = (byte) ((kind % COIN_KIND_COUNT));
				k++;
			}
		}

	}

	/**
	 * Sets every coin back to frame 0, including removed ones, so all coins appear again. It does
	 * nothing when coins are disabled.
	 */
	public final void resetCoins() {
		if (coinState != null) {
			for (int i = 0; i < coinState.length; i++) {
				coinState[i] = 0;
			}
		}
	}

	/**
	 * Draws each marker whose point equals i on row segIndex, centred on the road and standing on
	 * the row's screen y. The image is picked as 3 minus BaseCanvas.variantOf(segIndex). rx and y
	 * are not read.
	 */
	public final void drawMarkerSprites(Graphics g, int rx, int y, int i, int segIndex, Image images[]) {
		int imageIndex = 0;
		for (int k = 0; k < markers.length; k++) {

			if (markers[k] == -1) {
				continue;

			}

			if (markers[k] != i) {
				continue;

			}
			imageIndex = (3 - BaseCanvas.variantOf(segIndex));
			BaseCanvas.drawImage(g, images[imageIndex], SCREEN_CENTER_X + segments[segIndex][0] - player.getCameraX() - (images[imageIndex].getWidth() >> 1),
					SCREEN_DRAW_Y - segments[segIndex][1] - images[imageIndex].getHeight());
		}
	}

	/**
	 * Draws every coin on track point point at row segIndex, in its lane and current frame. The
	 * coin is centred horizontally and its bottom sits on the row's screen y. Coins in any state
	 * other than frames 0..4 draw nothing.
	 */
	public final void drawCoins(Graphics g, int rx, int y, int lap, int point, int segIndex, Image image) {
		if (coinPositions == null)
			return;

		int roadWidth = getScaleAt(segIndex);
		int laneOffset = 0;
		int variant = 0;

		for (int k = 0; k < coinPositions.length; k++) {
			// Removed coins, other points, and a lap of 0 or above lapCount draw nothing.
			if (coinState[k] == -1)
				continue;
			if (coinPositions[k] != point) {
				continue;
			}
			if (lap == 0)
				continue;
			if (lap > lapCount)
				continue;

			// Lane offsets are a quarter of this row's width. -roadWidth >> 2 shifts the negated
			// width, which rounds down, so width 197 gives -50 on the left but 49 on the right.
			laneOffset = 0;

			if (coinKind[k] == 2)
				laneOffset = roadWidth >> 2;
			else if (coinKind[k] == 0)
				laneOffset = -roadWidth >> 2;

			variant = BaseCanvas.variantOf(segIndex);

			// Only frames 0..4 are drawn. coinRects needs COIN_FRAMES entries for each
			// variant.
			if (coinState[k] < COIN_FRAMES)

				BaseCanvas.drawImageRegion(g, image, GameData.coinRects[variant * COIN_FRAMES + coinState[k]][0],
						GameData.coinRects[variant * COIN_FRAMES + coinState[k]][1],
						GameData.coinRects[variant * COIN_FRAMES + coinState[k]][2],
						GameData.coinRects[variant * COIN_FRAMES + coinState[k]][3], (laneOffset + SCREEN_CENTER_X + segments[segIndex][0]
								- player.getCameraX() - (GameData.coinRects[variant * COIN_FRAMES + coinState[k]][2] >> 1)), SCREEN_DRAW_Y
								- segments[segIndex][1] - GameData.coinRects[variant * COIN_FRAMES + coinState[k]][3]);
		}
	}

	/**
	 * Checks the coins on track point progress, on laps 1..lapCount, and hits the first one whose
	 * lane window contains pos. It marks that coin with COIN_TICKS and returns true, so at most
	 * one coin is taken per call.
	 */
	public final boolean hitCoin(int lap, int progress, int pos, int carWidth) {
		if (coinPositions == null)
			return false;

		for (int k = 0; k < coinPositions.length; k++) {
			// Coins already hit (state above COIN_FRAMES) or removed cannot be hit again.
			if (coinState[k] > COIN_FRAMES)
				continue;
			if (coinState[k] == -1)
				continue;
			if (coinPositions[k] != progress)
				continue;
			if (lap == 0)
				continue;
			if (lap > lapCount)
				continue;

			if (coinKind[k] == 0) {
				// Lanes are centred at -scale/4, 0 and +scale/4. Example: scale 350 and carWidth 30 give
				// a window of (30 + 40) / 2 = 35, so kind 0 is hit for pos from -122 to -52.
				if (BaseCanvas.abs(pos + (scale >> 2)) <= ((carWidth + coinHitWidth) >> 1)) {
					coinState[k] = COIN_TICKS;
					return true;
				}
			} else if (coinKind[k] == 1) {
				if (BaseCanvas.abs(pos) <= ((carWidth + coinHitWidth) >> 1)) {
					coinState[k] = COIN_TICKS;
					return true;
				}
			} else if (BaseCanvas.abs(pos - (scale >> 2)) <= ((carWidth + coinHitWidth) >> 1)) {
				coinState[k] = COIN_TICKS;
				return true;
			}
		}
		return false;
	}

	/**
	 * The marker window is centred on the road. Example: carWidth 30 gives (30 + 40) / 2 = 35, so
	 * pos from -35 to 35 hits. A hit marker is set to -1 and cannot be hit again.
	 */
	public final boolean hitMarker(int i, int pos, int carWidth) {
		for (int k = 0; k < markers.length; k++) {

			if (markers[k] == -1)
				continue;
			if (markers[k] != i)
				continue;

			if (BaseCanvas.abs(pos) <= ((carWidth + markerHitWidth) >> 1)) {
				markers[k] = -1;
				return true;
			}
		}
		return false;
	}

	/**
	 * Reports true for the first gate lane on point i whose centre lies within carWidth of pos.
	 * Lane centres use the current scale.
	 */
	public final boolean hitGate(int i, int pos, int carWidth) {
		int offset = scale >> 2;
		for (int k = 0; k < gates.length; k++)
			for (int j = 0; j < gates[k].length; j++) {
				if (gates[k][j] == -1)
					continue;
				if (i != gates[k][j])
					continue;

				if (j == 0) {
					// The gate window is the full carWidth on each side, not half. With scale 350 and carWidth
					// 30, lane 0 is hit for pos from -117 to -57. Gates are never removed, so a
					// gate can report a hit on every call while on that point.
					if (BaseCanvas.abs(pos + offset) <= carWidth)
						return true;
				} else if (j == 1) {
					if (BaseCanvas.abs(pos) <= carWidth)
						return true;
				} else if (BaseCanvas.abs(pos - offset) <= carWidth)
					return true;

			}
		return false;
	}

	/**
	 * Puts ten groups of three bonuses at the 1st to 10th elevenths of the track: centre, -scale/4
	 * and +scale/4, each with full life. Disabling sets bonuses to null, after which every bonus
	 * method returns at once.
	 */
	public final void initBonuses(boolean enabled) {
		if (enabled) {
			int spacing = trackPoints.length / 11;
			bonuses = new short[30][3];
			bonusState = new short[30];
			for (int i = 0; i < 10; i++) {
				bonuses[i * 3][0] = (short) ((i + 1) * spacing);
				bonuses[i * 3 + 1][0] = (short) ((i + 1) * spacing);
				bonuses[i * 3 + 2][0] = (short) ((i + 1) * spacing);
				bonuses[i * 3][1] = 0;
				bonuses[i * 3 + 1][1] = (short) (-scale / 4);
				bonuses[i * 3 + 2][1] = (short) (scale / 4);
				bonuses[i * 3][2] = maxLife;
				bonuses[i * 3 + 1][2] = maxLife;
				bonuses[i * 3 + 2][2] = maxLife;
			}

		} else
			bonuses = null;
	}

	/**
	 * Draws the bonuses with full life that sit on track point i, on row j. The lane is taken from
	 * the sign of the stored sideways position, a quarter of the row's width out, and the image is
	 * centred on the row's screen y.
	 */
	public final void drawBonuses(Graphics g, int rx, int y, int i, int j, Image image) {
		if (bonuses == null)
			return;

		int roadWidth = getScaleAt(j);
		int laneOffset = 0;

		int variant = 0;

		for (int k = 0; k < bonuses.length; k++) {
			if (bonuses[k][2] != maxLife) {
				continue;
			}
			if (bonuses[k][0] != i)
				continue;

			laneOffset = 0;

			if (bonuses[k][1] > 0) {
				laneOffset = roadWidth >> 2;
			} else if (bonuses[k][1] < 0) {
				laneOffset = -roadWidth >> 2;
			}

			if (i == bonuses[k][0]) {
				int bx = SCREEN_CENTER_X + segments[j][0] + laneOffset - player.getCameraX();
				int by = SCREEN_DRAW_Y - segments[j][1];

				variant = BaseCanvas.variantOf(j);
				short bonusFrame = bonusState[k];
				// Frame 0 uses the row variant's rect. Collect frames 1..5 use itemBoxRects
				// entries 4..8, centred on the point.
				if (bonusFrame == 0)
					BaseCanvas.drawImageRegion(g, image, GameData.itemBoxRects[variant][0],
							GameData.itemBoxRects[variant][1], GameData.itemBoxRects[variant][2],
							GameData.itemBoxRects[variant][3], bx - GameData.itemBoxRects[variant][2] / 2, by
									- GameData.itemBoxRects[variant][3] / 2);
				else
					BaseCanvas.drawImageRegion(g, image, GameData.itemBoxRects[bonusFrame + 3][0],
							GameData.itemBoxRects[bonusFrame + 3][1], GameData.itemBoxRects[bonusFrame + 3][2],
							GameData.itemBoxRects[bonusFrame + 3][3], bx
									- GameData.itemBoxRects[bonusFrame + 3][2] / 2, by
									- GameData.itemBoxRects[bonusFrame + 3][3] / 2);
			}
		}

	}

	/**
	 * Collects the first idle, full-life bonus on point j whose position lies within the window
	 * around pos. It returns false at once when bonuses are disabled or the disabled flag is set.
	 */
	public final boolean collectBonus(int j, int pos, int carWidth, boolean disabled) {
		if (bonuses == null || disabled)
			return false;

		for (int k = 0; k < bonuses.length; k++) {
			if (bonuses[k][2] != maxLife) {
				continue;
			}
			if (bonuses[k][0] != j)
				continue;

			if (bonusState[k] != 0)
				continue;

			if (j == bonuses[k][0]) {

				// The window is (bonusHitWidth + carWidth) / 2 around the bonus lane, so carWidth 30 gives 32
				// either side. Setting the state to 1 starts its animation and blocks a second
				// collect.
				if (BaseCanvas.abs((bonuses[k][1]) - pos) <= ((bonusHitWidth + carWidth) >> 1)) {
					bonusState[k] = 1;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each call adds n to the life of any bonus below maxLife and clamps it there, and advances
	 * collect frames. After frame 5 the bonus drops to life 0 and state 0, which hides it until it
	 * regrows. Example: n 50 brings it back after 100 calls.
	 */
	public final void updateBonuses(int n) {
		if (bonuses == null)
			return;

		for (int k = 0; k < bonuses.length; k++) {
			if (bonuses[k][2] != maxLife) {
				bonuses[k][2] += n;

				if (bonuses[k][2] > maxLife)
					bonuses[k][2] = maxLife;
			}
			if (bonusState[k] != 0) {
				bonusState[k]++;
				if (bonusState[k] > 5) {
					bonuses[k][2] = 0;
					bonusState[k] = 0;
				}
			}

		}
	}

	public final void updateCoins() {
		if (coinPositions == null)
			return;

		for (int k = 0; k < coinPositions.length; k++) {
			if (coinState[k] == -1) {
				continue;
			}

			// A live coin cycles frames 0..4 (a frame of 4 becomes 5, and 5 % 5 gives 0). A
			// hit sets it to COIN_TICKS, and the next update turns that into -1, which is
			// skipped everywhere from then on.
			coinState[k]++;
			if (coinState[k] < COIN_TICKS)
				coinState[k] %= COIN_FRAMES;
			else
				coinState[k] = -1;
		}
	}

	/**
	 * Returns how much higher the next row is than the row showing track point j, for example 40
	 * when j is on row 0 and there is no start drop. Only rows 0..17 are checked, and 0 comes back
	 * when j is not among them.
	 */
	public final int getSlopeAt(int j) {

		for (int i = 0; i < segments.length; i++) {
			if (i > segments.length - 3)
				return 0;
			if (wrapIndex(i + trackOffset) != j)
				continue;
			return -(segments[i][1] - segments[i + 1][1]);
		}
		return 0;
	}

	/**
	 * Theme 3 scenery: mountain groups beside the road on points where (i + trackOffset) % 20 is
	 * 0, 1, 5 or 10. Each group stands 100/350 of the road width out from the road edge and grows
	 * with depth.
	 */
	private void drawMountains(int centerX, int baseY, int i, Graphics g) {

		int roadWidth = getScaleAt(i);
		int off = getScaleAt(i) * 100 / scale;
		int depth = segments.length - i;

		if ((i + trackOffset) % 20 == 0) {
			drawMountain(g, centerX + (roadWidth >> 1) - player.getCameraX() + off, baseY - segments[i][1], 10 + depth / 2, 40 + 2 * depth);
			drawMountain(g, centerX + (roadWidth >> 1) - player.getCameraX() + off - 4, baseY - segments[i][1], 25 + depth / 2, 30 + 2 * depth);
			drawMountain(g, centerX + (roadWidth >> 1) - player.getCameraX() + off + 3, baseY - segments[i][1], 15 + depth / 2, 20 + 2 * depth);
		}
		if ((i + trackOffset) % 20 == 1) {
			drawMountain(g, centerX - (roadWidth >> 1) - player.getCameraX() - off, baseY - segments[i][1], 10 + depth / 2, 40 + 2 * depth);
			drawMountain(g, centerX - (roadWidth >> 1) - player.getCameraX() - off - 3, baseY - segments[i][1], 25 + depth / 2, 20 + 2 * depth);
		}
		if ((i + trackOffset) % 20 == 5) {
			drawMountain(g, centerX + (roadWidth >> 1) - player.getCameraX() + off, baseY - segments[i][1], 10 + depth / 2, 30 + 2 * depth);
			drawMountain(g, centerX + (roadWidth >> 1) - player.getCameraX() + off - 3, baseY - segments[i][1], 25 + depth / 2, 20 + 2 * depth);
		}
		if ((i + trackOffset) % 20 == 10) {
			drawMountain(g, centerX + (roadWidth >> 1) - player.getCameraX() + off, baseY - segments[i][1], 10 + depth / 2, 40 + 2 * depth);
			drawMountain(g, centerX + (roadWidth >> 1) - player.getCameraX() + off - 4, baseY - segments[i][1], 25 + depth / 2, 30 + 2 * depth);
			drawMountain(g, centerX + (roadWidth >> 1) - player.getCameraX() + off + 3, baseY - segments[i][1], 15 + depth / 2, 20 + 2 * depth);
		}

	}

	/**
	 * Theme 4 scenery: on points 0, 1, 5 and 10 of each 20, a rock plus two pines drawn with ny
	 * false. Offsets are 300, 100 or 200 parts of scale applied to the row's road width. Only one
	 * branch can match, so the early returns skip nothing.
	 */
	private void drawBushes(int centerX, int baseY, int i, Graphics g) {

		int roadWidth = getScaleAt(i);
		int depth = segments.length - i;

		int[] offs = new int[5];

		offs[0] = getScaleAt(i) * 300 / scale;
		offs[1] = getScaleAt(i) * 100 / scale;
		offs[2] = getScaleAt(i) * 200 / scale;
		offs[3] = getScaleAt(i) * cloudPos[2] / scale;
		offs[4] = getScaleAt(i) * cloudPos[3] / scale;

		if ((i + trackOffset) % 20 == 0) {
			drawRock(g, centerX + (roadWidth >> 1) - player.getCameraX() + offs[0], baseY - segments[i][1], depth);
			drawPine(g, centerX + (roadWidth >> 1) - player.getCameraX() + offs[1], baseY - segments[i][1], 20 + depth,
					23 + (depth << 1), false);
			drawPine(g, centerX + (roadWidth >> 1) - player.getCameraX() + offs[1] - 8, baseY - segments[i][1], 12 + depth,
					10 + (depth << 1), false);
			return;
		}
		if ((i + trackOffset) % 20 == 1) {
			drawRock(g, centerX - (roadWidth >> 1) - player.getCameraX() - offs[2], baseY - segments[i][1], depth);
			drawPine(g, centerX + (roadWidth >> 1) - player.getCameraX() + offs[1], baseY - segments[i][1], 15 + depth,
					18 + (depth << 1), false);
			drawPine(g, centerX + (roadWidth >> 1) - player.getCameraX() + offs[1] - 8, baseY - segments[i][1], 12 + depth,
					10 + (depth << 1), false);
			return;
		}
		if ((i + trackOffset) % 20 == 5) {
			drawRock(g, centerX + (roadWidth >> 1) - player.getCameraX() + offs[0], baseY - segments[i][1], depth);
			drawPine(g, centerX - (roadWidth >> 1) - player.getCameraX() - offs[1], baseY - segments[i][1], 15 + depth,
					18 + (depth << 1), false);
			drawPine(g, centerX - (roadWidth >> 1) - player.getCameraX() - offs[1] - 8, baseY - segments[i][1], 12 + depth,
					10 + (depth << 1), false);
			return;
		}
		if ((i + trackOffset) % 20 == 10) {
			drawRock(g, centerX + (roadWidth >> 1) - player.getCameraX() + offs[0], baseY - segments[i][1], depth);
			drawPine(g, centerX - (roadWidth >> 1) - player.getCameraX() - offs[1], baseY - segments[i][1], 15 + (depth << 1),
					18 + (depth << 1), false);
			drawPine(g, centerX - (roadWidth >> 1) - player.getCameraX() - offs[1] - 8, baseY - segments[i][1], 12 + (depth << 1),
					10 + (depth << 1), false);
		}
	}

	/**
	 * Theme 5 scenery: trees 50/350 of the road width out from the edge, with lamps on the left at
	 * points 5 and 15 of each 20.
	 */
	private void drawTreesAndLamps(int centerX, int baseY, int i, Graphics g) {

		int roadWidth = getScaleAt(i);
		int depth = segments.length - i;
		int[] offs = new int[2];
		offs[0] = getScaleAt(i) * 100 / scale;
		offs[1] = getScaleAt(i) * 50 / scale;

		if ((i + trackOffset) % 20 == 0) {
			drawTree(g, centerX + (roadWidth >> 1) - player.getCameraX() + offs[1], baseY - segments[i][1], depth);
		}
		if ((i + trackOffset) % 20 == 1) {
			drawTree(g, centerX + (roadWidth >> 1) - player.getCameraX() + offs[1], baseY - segments[i][1], depth);
			drawTree(g, centerX - (roadWidth >> 1) - player.getCameraX() - offs[1], baseY - segments[i][1], depth);
		}
		if ((i + trackOffset) % 20 == 5) {
			drawLamp(g, centerX - (roadWidth >> 1) - player.getCameraX() - offs[1], baseY - segments[i][1], 10 + depth / 2,
					40 + 2 * depth);
			drawTree(g, centerX + (roadWidth >> 1) - player.getCameraX() + offs[1], baseY - segments[i][1], depth);
		}
		if ((i + trackOffset) % 20 == 15) {
			drawLamp(g, centerX - (roadWidth >> 1) - player.getCameraX() - offs[1], baseY - segments[i][1], 10 + depth / 2,
					40 + 2 * depth);
		}
		if ((i + trackOffset) % 20 == 10) {
			drawTree(g, centerX + (roadWidth >> 1) - player.getCameraX() + offs[1], baseY - segments[i][1], depth);
		}

	}

	/**
	 * Draws a block whose right front edge is at x, stacking levels storeys upward from y. Each
	 * storey has a thin band h/4 tall and a main block h tall, with two windows and a slanted side
	 * face reaching w/2 right and h/2 up. A final band and a roof finish the top.
	 */
	private static void drawBuilding(Graphics g, int x, int y, int levels, int w, int h) {
		int curX = x - w;
		int curY = y;

		for (int i = 0; i < levels; i++) {
			curY -= h >> 2;

			g.setColor(13271698);
			g.fillRect(curX, curY, w, h >> 2);

			BaseCanvas.fillTriangle(g, curX + w, curY, curX + w * 3 / 2, curY - (h >> 1), curX + w, curY + (h >> 2), 10189684);
			BaseCanvas.fillTriangle(g, curX + w, curY + (h >> 2), curX + w * 3 / 2, curY - (h >> 1), curX + w * 3 / 2,
					curY - (h >> 1) + (h >> 2), 10189684);

			curY -= h;
			g.setColor(10154993);
			g.fillRect(curX, curY, w, h);

			BaseCanvas.fillTriangle(g, curX + w, curY, curX + w * 3 / 2, curY - (h >> 1), curX + w, curY + h, 7913148);
			BaseCanvas.fillTriangle(g, curX + w, curY + h, curX + w * 3 / 2, curY - (h >> 1), curX + w * 3 / 2,
					curY - (h >> 1) + h, 7913148);

			BaseCanvas.fillTriangle(g, curX + w * 7 / 6, curY + (h >> 2), curX + w * 17 / 12, curY, curX + w * 7 / 6,
					curY + h * 3 / 4, 15897637);
			BaseCanvas.fillTriangle(g, curX + w * 17 / 12, curY, curX + w * 7 / 6, curY + h * 3 / 4, curX + w * 17 / 12,
					curY + (h >> 1), 15897637);

			g.setColor(16639854);
			g.fillRect(curX + w / 10, curY + h / 3, w / 3, h / 3);
			g.fillRect(curX + w / 5 + w / 3, curY + h / 3, w / 3, h / 3);

		}
		curY -= (h >> 2);
		g.setColor(13271698);
		g.fillRect(curX, curY, w, h >> 2);

		BaseCanvas.fillTriangle(g, curX + w, curY, curX + w * 3 / 2, curY - (h >> 1), curX + w, curY + (h >> 2), 10189684);
		BaseCanvas.fillTriangle(g, curX + w, curY + (h >> 2), curX + w * 3 / 2, curY - (h >> 1), curX + w * 3 / 2,
				curY - (h >> 1) + (h >> 2), 10189684);

		BaseCanvas.fillTriangle(g, curX + (w << 1) / 3, curY - (h << 1) / 3, curX, curY, curX + w, curY, 4951993);
		BaseCanvas.fillTriangle(g, curX + (w << 1) / 3, curY - (h << 1) / 3, curX + w, curY, curX + w * 5 / 4,
				curY - (h << 1) / 3 - (h >> 2), 3367809);
		BaseCanvas.fillTriangle(g, curX + w, curY, curX + w * 5 / 4, curY - (h << 1) / 3 - (h >> 2), curX + w * 3 / 2,
				curY - (h >> 1), 3367809);
	}

	/**
	 * Draws a lamp standing at (x, y): an oval base, a pole about 4/5 of h tall, a crossbar at 3/4
	 * h and two heads at the top. Thin parts are kept at least one pixel.
	 */
	private static void drawLamp(Graphics g, int x, int y, int w, int h) {

		int poleX = x - w / 5;
		int poleY = y - h * 3 / 4 - h / 15;

		g.setColor(6513245);
		g.fillRoundRect(x - (w >> 1), y - (w >> 2), w, w >> 1, w, w >> 1);

		g.setColor(2983312);
		g.fillRect(poleX, poleY, (w / 5) << 1, h * 3 / 4 + h / 15);
		g.fillRect(x - (w >> 1) + w / 8, y - h * 3 / 4, w * 3 / 4, (h / 40) > 1 ? (h / 40) : 1);

		int leftHeadX = (x - (w >> 1));
		int headY = y - h;

		g.setColor(16777215);

		g.fillRoundRect(leftHeadX, headY, w >> 2, h >> 2, (w >> 3) > 1 ? (w >> 3) : 1, (w >> 3) > 1 ? (w >> 3) : 1);
		g.fillRoundRect(x + (w >> 2), headY, w >> 2, h >> 2, (w >> 3) > 1 ? (w >> 3) : 1, (w >> 3) > 1 ? (w >> 3) : 1);
	}

	/**
	 * treePoints is a shared scratch buffer that is overwritten on every call.
	 */
	private void drawTree(Graphics g, int x, int y, int depth) {
		// Scales every outline point by depth / 20 into treePoints, then draws the foliage
		// triangles, the trunk rectangle and its base from those points.
		for (int i = 0; i < treePoints.length; i++)
			for (int j = 0; j < 2; j++)
				treePoints[i][j] = (byte) (treeShape[i][j] * depth / SCALE_HEIGHT);

		g.setColor(9408139);
		g.fillRoundRect(x + treePoints[4][0], y - ((treePoints[10][1] - treePoints[8][1]) / 2), treePoints[6][0]
				- treePoints[4][0], treePoints[10][1] - treePoints[7][1], treePoints[6][0] - treePoints[4][0],
				treePoints[10][1] - treePoints[7][1]);

		BaseCanvas.fillTriangle(g, x + treePoints[0][0], y + treePoints[0][1], x + treePoints[1][0], y + treePoints[1][1], x
				+ treePoints[2][0], y + treePoints[2][1], 4123282);
		BaseCanvas.fillTriangle(g, x + treePoints[0][0], y + treePoints[0][1], x + treePoints[2][0], y + treePoints[2][1], x
				+ treePoints[3][0], y + treePoints[3][1], 3853441);
		BaseCanvas.fillTriangle(g, x + treePoints[1][0], y + treePoints[1][1], x + treePoints[2][0], y + treePoints[2][1], x
				+ treePoints[4][0], y + treePoints[4][1], 3853441);
		BaseCanvas.fillTriangle(g, x + treePoints[2][0], y + treePoints[2][1], x + treePoints[4][0], y + treePoints[4][1], x
				+ treePoints[5][0], y + treePoints[5][1], 3853441);
		BaseCanvas.fillTriangle(g, x + treePoints[2][0], y + treePoints[2][1], x + treePoints[3][0], y + treePoints[3][1], x
				+ treePoints[5][0], y + treePoints[5][1], 2854228);
		BaseCanvas.fillTriangle(g, x + treePoints[3][0], y + treePoints[3][1], x + treePoints[5][0], y + treePoints[5][1], x
				+ treePoints[6][0], y + treePoints[6][1], 2854228);
		BaseCanvas.fillTriangle(g, x + treePoints[4][0], y + treePoints[4][1], x + treePoints[5][0], y + treePoints[5][1], x
				+ treePoints[7][0], y + treePoints[7][1], 555325);
		BaseCanvas.fillTriangle(g, x + treePoints[5][0], y + treePoints[5][1], x + treePoints[7][0], y + treePoints[7][1], x
				+ treePoints[8][0], y + treePoints[8][1], 555325);
		BaseCanvas.fillTriangle(g, x + treePoints[5][0], y + treePoints[5][1], x + treePoints[6][0], y + treePoints[6][1], x
				+ treePoints[8][0], y + treePoints[8][1], 5004589);
		BaseCanvas.fillTriangle(g, x + treePoints[6][0], y + treePoints[6][1], x + treePoints[8][0], y + treePoints[8][1], x
				+ treePoints[9][0], y + treePoints[9][1], 5004589);

		g.setColor(9200184);
		g.fillRect(x + treePoints[7][0], y + treePoints[7][1], treePoints[8][0] - treePoints[7][0], treePoints[11][1]
				- treePoints[7][1]);
		BaseCanvas.fillTriangle(g, x + treePoints[8][0], y + treePoints[8][1], x + treePoints[9][0], y + treePoints[9][1], x
				+ treePoints[11][0], y + treePoints[11][1], 8081961);
		BaseCanvas.fillTriangle(g, x + treePoints[9][0], y + treePoints[9][1], x + treePoints[11][0], y + treePoints[11][1],
				x + treePoints[12][0], y + treePoints[12][1], 8081961);
	}

	/**
	 * Nine triangles form a peak at (x + w/16, y - h) with shoulders at 7/9 and 6/9 of h and a
	 * base on y, in three shades.
	 */
	private static void drawMountain(Graphics g, int x, int y, int w, int h) {
		BaseCanvas.fillTriangle(g, x + (w >> 4), y - h, x - (w >> 1), y - h * 7 / 9, x - w / 6, y - h * 6 / 9, 15269887);
		BaseCanvas.fillTriangle(g, x + (w >> 4), y - h, x - w / 6, y - h * 6 / 9, x + w / 6, y - h * 6 / 9, 13627647);
		BaseCanvas.fillTriangle(g, x + (w >> 4), y - h, x + w / 6, y - h * 6 / 9, x + (w >> 1), y - h * 7 / 9, 9429247);

		BaseCanvas.fillTriangle(g, x - (w >> 1), y - h * 7 / 9, x - w / 6, y - h * 6 / 9, x - w / 3, y - h / 9, 13627647);
		BaseCanvas.fillTriangle(g, x - w / 6, y - h * 6 / 9, x - w / 3, y - h / 9, x - w / 6, y, 13627647);
		BaseCanvas.fillTriangle(g, x - w / 6, y - h * 6 / 9, x + w / 6, y - h * 6 / 9, x - w / 6, y, 9429247);

		BaseCanvas.fillTriangle(g, x + w / 6, y - h * 6 / 9, x - w / 6, y, x + w / 8, y, 9429247);
		BaseCanvas.fillTriangle(g, x + w / 6, y - h * 6 / 9, x + (w >> 1), y - h * 7 / 9, x + w / 8, y, 5292272);
		BaseCanvas.fillTriangle(g, x + (w >> 1), y - h * 7 / 9, x + w / 8, y, x + w / 3, y - h / 9, 5292272);
	}

	/**
	 * Five triangles with the tip at y - h and the base on y. ny picks between two colour sets and
	 * the geometry is the same for both.
	 */
	private static void drawPine(Graphics g, int x, int y, int w, int h, boolean ny) {
		if (ny) {
			BaseCanvas.fillTriangle(g, x - (w >> 2), y - h, x, y - h * 3 / 4, x + (w >> 2), y - h * 7 / 8, 15909273);
			BaseCanvas.fillTriangle(g, x - (w >> 2), y - h, x, y - h * 3 / 4, x - (w >> 1), y - (h >> 3), 12962425);
			BaseCanvas.fillTriangle(g, x, y - h * 3 / 4, x - (w >> 1), y - (h >> 3), x + (w >> 3), y, 12962425);

			BaseCanvas.fillTriangle(g, x, y - h * 3 / 4, x + (w >> 2), y - h * 7 / 8, x + (w >> 3), y, 11580531);
			BaseCanvas.fillTriangle(g, x + (w >> 2), y - h * 7 / 8, x + (w >> 3), y, x + (w >> 1), y - (h >> 2), 11580531);
			return;
		}
		BaseCanvas.fillTriangle(g, x - (w >> 2), y - h, x, y - h * 3 / 4, x + (w >> 2), y - h * 7 / 8, 5910668);

		BaseCanvas.fillTriangle(g, x - (w >> 2), y - h, x, y - h * 3 / 4, x - (w >> 1), y - (h >> 3), 3481150);
		BaseCanvas.fillTriangle(g, x, y - h * 3 / 4, x - (w >> 1), y - (h >> 3), x + (w >> 3), y, 3481150);

		BaseCanvas.fillTriangle(g, x, y - h * 3 / 4, x + (w >> 2), y - h * 7 / 8, x + (w >> 3), y, 1512774);
		BaseCanvas.fillTriangle(g, x + (w >> 2), y - h * 7 / 8, x + (w >> 3), y, x + (w >> 1), y - (h >> 2), 1512774);
	}

	/**
	 * Scales the rock outline by depth / 20, which is at most 56 in magnitude and fits a byte. It
	 * draws a shadow oval, a back copy of both faces shifted right and up by depth / 5, the side
	 * faces that join the two copies, and then the front faces on top.
	 */
	private void drawRock(Graphics g, int x, int y, int depth) {
		for (int i = 0; i < rockShape.length; i++)
			for (int j = 0; j < 2; j++)
				rockPoints[i][j] = (byte) (rockShape[i][j] * depth / SCALE_HEIGHT);

		g.setColor(1777466);
		g.fillRoundRect(x + rockPoints[4][0], y - ((rockPoints[2][1] - rockPoints[0][1]) >> 2), -rockPoints[4][0] << 1,
				(rockPoints[2][1] - rockPoints[0][1]) >> 2, -rockPoints[4][0] << 1, (rockPoints[2][1] - rockPoints[0][1]) >> 2);
		// The front face is shifted by depth/5 right and up, and the side faces join the two copies.
		int off = depth * 4 / 20;

		g.setColor(3481150);
		BaseCanvas.fillTriangle(g, x + rockPoints[0][0] + off, y + rockPoints[0][1] - off, x + rockPoints[1][0] + off, y
				+ rockPoints[1][1] - off, x + rockPoints[2][0] + off, y + rockPoints[2][1] - off, 3481150);
		BaseCanvas.fillTriangle(g, x + rockPoints[1][0] + off, y + rockPoints[1][1] - off, x + rockPoints[2][0] + off, y
				+ rockPoints[2][1] - off, x + rockPoints[3][0] + off, y + rockPoints[3][1] - off, 3481150);
		BaseCanvas.fillTriangle(g, x + rockPoints[4][0] + off, y + rockPoints[4][1] - off, x + rockPoints[5][0] + off, y
				+ rockPoints[5][1] - off, x + rockPoints[6][0] + off, y + rockPoints[6][1] - off, 3481150);
		BaseCanvas.fillTriangle(g, x + rockPoints[5][0] + off, y + rockPoints[5][1] - off, x + rockPoints[6][0] + off, y
				+ rockPoints[6][1] - off, x + rockPoints[7][0] + off, y + rockPoints[7][1] - off, 3481150);

		g.setColor(5910668);
		BaseCanvas.fillTriangle(g, x + rockPoints[0][0], y + rockPoints[0][1], x + rockPoints[1][0], y + rockPoints[1][1], x
				+ rockPoints[0][0] + off, y + rockPoints[0][1] - off, 5910668);
		BaseCanvas.fillTriangle(g, x + rockPoints[1][0], y + rockPoints[1][1], x + rockPoints[0][0] + off, y
				+ rockPoints[0][1] - off, x + rockPoints[1][0] + off, y + rockPoints[1][1] - off, 5910668);
		BaseCanvas.fillTriangle(g, x + rockPoints[4][0], y + rockPoints[4][1], x + rockPoints[5][0], y + rockPoints[5][1], x
				+ rockPoints[4][0] + off, y + rockPoints[4][1] - off, 5910668);
		BaseCanvas.fillTriangle(g, x + rockPoints[5][0], y + rockPoints[5][1], x + rockPoints[4][0] + off, y
				+ rockPoints[4][1] - off, x + rockPoints[5][0] + off, y + rockPoints[5][1] - off, 5910668);
		BaseCanvas.fillTriangle(g, x + rockPoints[5][0], y + rockPoints[5][1], x + rockPoints[7][0], y + rockPoints[7][1], x
				+ rockPoints[5][0] + off, y + rockPoints[5][1] - off, 5910668);
		BaseCanvas.fillTriangle(g, x + rockPoints[7][0], y + rockPoints[7][1], x + rockPoints[5][0] + off, y
				+ rockPoints[5][1] - off, x + rockPoints[7][0] + off, y + rockPoints[7][1] - off, 5910668);

		g.setColor(985143);
		BaseCanvas.fillTriangle(g, x + rockPoints[0][0], y + rockPoints[0][1], x + rockPoints[1][0], y + rockPoints[1][1], x
				+ rockPoints[2][0], y + rockPoints[2][1], 985143);
		BaseCanvas.fillTriangle(g, x + rockPoints[1][0], y + rockPoints[1][1], x + rockPoints[2][0], y + rockPoints[2][1], x
				+ rockPoints[3][0], y + rockPoints[3][1], 985143);
		BaseCanvas.fillTriangle(g, x + rockPoints[4][0], y + rockPoints[4][1], x + rockPoints[5][0], y + rockPoints[5][1], x
				+ rockPoints[6][0], y + rockPoints[6][1], 985143);
		BaseCanvas.fillTriangle(g, x + rockPoints[5][0], y + rockPoints[5][1], x + rockPoints[6][0], y + rockPoints[6][1], x
				+ rockPoints[7][0], y + rockPoints[7][1], 985143);
	}
}
