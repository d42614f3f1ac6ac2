import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Screen
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
	public GameMidlet midlet = null;
	public Actor[] units = null;
	private boolean paused = false;
	private Display display = null;
	private boolean running = true;
	private Graphics graphics = null;
	private Image background = null;
	private Image helpImage = null;
	private Image backgroundImage = null;
	private Image buttonDownImage = null;
	private Image bannerImage = null;
	private Image cursorFrameImage = null;
	private Image bannerImage2 = null;
	private Image flagImage = null;
	private Image bannerImage3 = null;
	private Image cursorImage = null;
	private Image headerImage = null;
	private Image[] arrowImages = new Image[4];
	private byte blinkSteps = 10;
	private short delayCounter = 0;
	private int keyFlags = 0;
	private boolean pauseRequested = false;
	private short[] bonus = new short[2];
	private byte cursorStep = 0;
	private int countdown = 0;
	private boolean[] unlocked = null;
	private boolean[] visited = null;
	private byte level;
	private byte currentPiece = 0;
	private byte choice = 0;
	private boolean busy;
	private int itemCount = 0;
	private byte[] itemTypes = null;
	private byte[][] itemLevels = null;
	private int score = 0;
	private boolean[] flags = new boolean[8];
	private boolean[] achieved = new boolean[4];
	private int[][] bestScores = null;
	private String[][] bestNames = null;
	private byte[] availableTypes = null;
	private byte gridSize2 = 4;
	private byte levelIndex = -1;
	private byte[] levelCounts = null;
	private RecordStore recordStore;

	protected final void keyPressed(int keyCode) {
		if(keyCode == -6) {
			keyFlags |= (1 << 7);
		} else if(keyCode == -7) {
			keyFlags |= (1 << 8);
		} else if(keyCode == -1 || keyCode == 50) {
			keyFlags |= 1;
		} else if(keyCode == -2 || keyCode == 56) {
			keyFlags |= (1 << 1);
		} else if(keyCode == -3 || keyCode == 52) {
			keyFlags |= (1 << 2);
		} else if(keyCode == -4 || keyCode == 54) {
			keyFlags |= (1 << 3);
		} else if(keyCode == 49) {
			keyFlags |= (1 << 5);
		} else if(keyCode == 51) {
			keyFlags |= (1 << 6);
		} else if(keyCode == -5 || keyCode == 53) {
			keyFlags |= (1 << 4);
		} else {
			// Any other key replaces the whole mask with bits 12 to 15, dropping any keys still
			// held; keyReleased never clears those bits.
			keyFlags = (1 << 15)|(1 << 14)|(1 << 13)|(1 << 12);
		}
	}

	protected final void pointerPressed(int x, int y) {
		pauseRequested = true;
		bonus[0] = (short) x;
		bonus[1] = (short) y;
	}

	protected final void pointerReleased(int x, int y) {
		pauseRequested = false;
	}

	protected final void keyReleased(int keyCode) {
		if(keyFlags == 0) {
			return;
		}
		// Each bit is checked before the XOR, so a release only clears a set bit and never sets
		// one that was already clear.
		if(keyCode == -6 && (keyFlags & (1 << 7)) == (1 << 7)) {
			keyFlags ^= (1 << 7);
		} else if(keyCode == -7 && (keyFlags & (1 << 8)) == (1 << 8)) {
			keyFlags ^= (1 << 8);
		} else if((keyCode == -1 || keyCode == 50) && (keyFlags & 1) == 1) {
			keyFlags ^= 1;
		} else if((keyCode == -2 || keyCode == 56) && (keyFlags & (1 << 1)) == (1 << 1)) {
			keyFlags ^= (1 << 1);
		} else if((keyCode == -3 || keyCode == 52) && (keyFlags & (1 << 2)) == (1 << 2)) {
			keyFlags ^= (1 << 2);
		} else if((keyCode == -4 || keyCode == 54) && (keyFlags & (1 << 3)) == (1 << 3)) {
			keyFlags ^= (1 << 3);
		} else if(keyCode == 49 && (keyFlags & (1 << 5)) == (1 << 5)) {
			keyFlags ^= (1 << 5);
		} else if(keyCode == 51 && (keyFlags & (1 << 6)) == (1 << 6)) {
			keyFlags ^= (1 << 6);
		} else if((keyCode == -5 || keyCode == 53) && (keyFlags & (1 << 4)) == (1 << 4)) {
			keyFlags ^= (1 << 4);
		}
	}

	/**
	 * Scores are written row by row as an int followed by a UTF name. Any failure, including a
	 * null name, is swallowed and nothing is stored.
	 */
	private void saveScores() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			for(int i = 0; i < bestScores.length; i++) {
				for(int j = 0; j < bestScores[i].length; j++) {
					out.writeInt(bestScores[i][j]);
					out.writeUTF(bestNames[i][j]);
				}
			}
			out.close();
			byte[] data = bout.toByteArray();
			recordStore = RecordStore.openRecordStore(GameData.scoresStoreName, true);
			if(recordStore.getNumRecords() > 0) {
				// Only one record is ever kept, and the first record added to a new store gets ID
				// 1, so later saves overwrite it in place.
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch(Exception e) {
		}
	}

	/**
	 * Fields are read in exactly the order saveGame writes them; the lengths of unlocked and
	 * visited are not stored, so both arrays must already have the lengths they had when saved.
	 * Returns true only when a saved record was read.
	 */
	private boolean loadGame() {
		try {
			recordStore = RecordStore.openRecordStore(GameData.gameStoreName, true);
			if(recordStore.getNumRecords() > 0) {
				byte[] data = recordStore.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				paused = in.readBoolean();
				for(int i = 0; i < unlocked.length; i++) {
					unlocked[i] = in.readBoolean();
				}
				for(int i = 0; i < visited.length; i++) {
					visited[i] = in.readBoolean();
				}
				busy = in.readBoolean();
				level = in.readByte();
				currentPiece = in.readByte();
				choice = in.readByte();
				itemCount = in.readInt();
				itemLevels = new byte[itemCount][4];
				itemTypes = new byte[itemCount];
				for(int i = 0; i < itemCount; i++) {
					for(int j = 0; j < 4; j++) {
						itemLevels[i][j] = in.readByte();
					}
				}
				for(int i = 0; i < itemCount; i++) {
					itemTypes[i] = in.readByte();
				}
				score = in.readInt();
				for(int i = 0; i < 8; i++) {
					flags[i] = in.readBoolean();
				}
				for(int i = 0; i < achieved.length; i++) {
					achieved[i] = in.readBoolean();
				}
				recordStore.closeRecordStore();
				return true;
			} else {
				// With no save, only item type 0 is owned, with all four levels at 0, and only the
				// first entry is unlocked. currentPiece and choice are left as they were.
				paused = false;
				for(int i = 1; i < unlocked.length; i++) {
					unlocked[i] = false;
				}
				unlocked[0] = true;
				for(int i = 0; i < visited.length; i++) {
					visited[i] = false;
				}
				itemCount = 1;
				itemTypes = new byte[itemCount];
				itemTypes[0] = 0;
				itemLevels = new byte[itemCount][4];
				for(int i = 0; i < 4; i++) {
					for(int j = 0; j < itemCount; j++) {
						itemLevels[j][i] = 0;
					}
				}
				level = 0;
				busy = false;
				score = 0;
				for(int i = 0; i < 8; i++) {
					flags[i] = false;
				}
				for(int i = 0; i < achieved.length; i++) {
					achieved[i] = false;
				}
				recordStore.closeRecordStore();
				return false;
			}
		} catch(RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch(InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * This write order is the save format; changing it without changing loadGame in step makes
	 * older saves read into the wrong fields.
	 */
	private void saveGame() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			out.writeBoolean(paused);
			for(int i = 0; i < unlocked.length; i++) {
				out.writeBoolean(unlocked[i]);
			}
			for(int i = 0; i < visited.length; i++) {
				out.writeBoolean(visited[i]);
			}
			out.writeBoolean(busy);
			out.writeByte(level);
			out.writeByte(currentPiece);
			out.writeByte(choice);
			// itemCount is written ahead of the item data so loadGame can size itemLevels and
			// itemTypes before reading them; each item always takes four level bytes.
			out.writeInt(itemCount);
			for(int i = 0; i < itemCount; i++) {
				for(int j = 0; j < 4; j++) {
					out.writeByte(itemLevels[i][j]);
				}
			}
			for(int i = 0; i < itemCount; i++) {
				out.writeByte(itemTypes[i]);
			}
			out.writeInt(score);
			for(int i = 0; i < 8; i++) {
				out.writeBoolean(flags[i]);
			}
			for(int i = 0; i < achieved.length; i++) {
				out.writeBoolean(achieved[i]);
			}
			out.close();
			byte[] data = bout.toByteArray();
			recordStore = RecordStore.openRecordStore(GameData.gameStoreName, true);
			if(recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch(IOException e) {
			e.printStackTrace();
		} catch(RecordStoreFullException e) {
			e.printStackTrace();
		} catch(RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch(RecordStoreException e) {
			e.printStackTrace();
		}
	}

	private static void drawWrappedText(String text, Graphics graphics, int color, int x, int y, int width) {
		int orig = x;
		graphics.setColor(color);
		for(int i = 0; i < text.length(); i++) {
			// A newline at the start of a line is skipped, so it never produces an empty line.
			if(text.charAt(i) == '\n' && orig != x) {
				x = orig;
				y += lineHeight + 1;
			} else if(text.charAt(i) == '@') {
				// '@' switches the rest of the text to red
				graphics.setColor(0xff0000);
			} else {
				drawChars(text, graphics, i, 1, x, y);
				x += charWidth;
				// Wraps as soon as the next character would not fit in width.
				if(x + charWidth > orig + width) {
					x = orig;
					y += lineHeight + 1;
				}
			}
		}
	}

	/**
	 * Estimates height from the character count alone, ignoring newlines and wrap points: with 20
	 * columns, 45 characters give 45/20+1 = 3 lines. width must be at least charWidth, or the
	 * division by zero columns throws.
	 */
	private static short wrappedHeight(String text, int width) {
		int y;
		int columns = width/charWidth;
		y = text.length()/columns+1;
		return (short) (y*(lineHeight + 1));
	}

	/**
	 * Digits are drawn right to left, 11 pixels apart, so x is the position of the last digit.
	 * number must not be negative, since '-' gives a negative sprite index.
	 */
	private void drawNumber(Graphics graphics, int x, int y, int number) {
		String s = "" + number;
		char[] digits = s.toCharArray();
		for(int i = digits.length - 1; i >= 0; i--) {
			drawRegion(graphics, cursorFrameImage, GameData.spriteFrames[digits[i] - '0'][0], GameData.spriteFrames[digits[i] - '0'][1], GameData.spriteFrames[digits[i] - '0'][2], GameData.spriteFrames[digits[i] - '0'][3], x, y);
			x -= 11;
		}
	}

	private void drawScore(Graphics graphics, int x, int y, int number) {
		String s = "" + number;
		char[] digits = s.toCharArray();
		for(int i = digits.length - 1; i >= 0; i--) {
			drawRegion(graphics, cursorImage, GameData.itemSpriteRects[digits[i] - '0'][0], GameData.itemSpriteRects[digits[i] - '0'][1], GameData.itemSpriteRects[digits[i] - '0'][2], GameData.itemSpriteRects[digits[i] - '0'][3], x, y);
			x -= 7;
		}
		// Sprite 10 is drawn just left of the leading digit.
		drawRegion(graphics, cursorImage, GameData.itemSpriteRects[10][0], GameData.itemSpriteRects[10][1], GameData.itemSpriteRects[10][2], GameData.itemSpriteRects[10][3], x, y);
	}

	// time is in hundredths of a second, drawn as MM:SS:CC
	private void drawTime(Graphics graphics, int x, int y, int time, int w) {
		if(cursorFrameImage == null) {
			System.err.println("time number is null");
			return;
		}
		// For 12543 hundredths the slots get 0, 2, 0, 5, 4, 3, shown as 02:05:43. From 100 minutes
		// on, the first slot gets more than one digit.
		drawNumber(graphics, x, y, time/60000); x += w;
		drawNumber(graphics, x, y, time/6000%10); x += w;
		drawRegion(graphics, cursorFrameImage, GameData.spriteFrames[10][0], GameData.spriteFrames[10][1], GameData.spriteFrames[10][2], GameData.spriteFrames[10][3], x, y); x += w;
		drawNumber(graphics, x, y, time%6000/100/10); x += w;
		drawNumber(graphics, x, y, time%6000/100%10); x += w;
		drawRegion(graphics, cursorFrameImage, GameData.spriteFrames[10][0], GameData.spriteFrames[10][1], GameData.spriteFrames[10][2], GameData.spriteFrames[10][3], x, y); x += w;
		drawNumber(graphics, x, y, time%100/10); x += w;
		drawNumber(graphics, x, y, time%100%10);
	}

	/**
	 * Ranks run 1 to units.length, with rank 1 for the highest lap and, within a lap, the highest
	 * position. The indices are bytes, so there can be at most 127 units.
	 */
	private void sortPieces() {
		byte[] t = new byte[units.length];
		for(int i = 0; i < units.length; i++) {
			t[i] = (byte) i;
		}
		for(int i = 0; i < units.length; i++) {
			for(int j = i + 1; j < units.length; j++) {
				if(units[t[j]].lap > units[t[i]].lap || (units[t[j]].lap == units[t[i]].lap && units[t[j]].position > units[t[i]].position)) {
					byte b = t[i];
					t[i] = t[j];
					t[j] = b;
				}
			}
		}
		for(int i = 0; i < units.length; i++) {
			units[t[i]].rank = (byte) (i + 1);
		}
	}

	public final boolean addScore(int delta) {
		// A negative delta larger than the score is refused and the score is left as it was: 50
		// with -60 returns false.
		if(score < -delta) {
			return false;
		}
		score += delta;
		// Capped at eight digits.
		if(score > 99999999) {
			score = 99999999;
		}
		return true;
	}

	private void collectAvailableTypes() {
		int n = 0;
		// Two passes: the first counts the types with a positive price so the array is sized
		// exactly, and the second fills it with their indices.
		for(int i = 0; i < GameData.carPrices.length; i++) {
			if(GameData.carPrices[i] > 0) {
				n++;
			}
		}
		availableTypes = new byte[n];
		n = 0;
		for(int i = 0; i < GameData.carPrices.length; i++) {
			if(GameData.carPrices[i] > 0) {
				availableTypes[n] = (byte) i;
				n++;
			}
		}
	}

	/**
	 * levels must be at least 1, since it selects row levels - 1, and n must be in 0 to 7.
	 */
	private void setupLevel(int levels, int type, int n) {
		units = null;
		units = new Actor[levels + 1];
		// the player takes slot n, the one that had it takes slot 0
		byte[] slots = {0, 1, 2, 3, 4, 5, 6, 7};
		slots[0] = (byte) n;
		slots[n] = 0;
		byte[] upgradeLevels = new byte[4];
		for(int i = 0; i < itemCount; i++) {
			if(itemTypes[i] == type) {
				// If the player owns no item of this type, units[0] stays null.
				units[0] = new Actor((byte) type, true, itemLevels[i], (byte) n, this);
				loadTowerImage(type);
				loadEnemyImage(n);
				break;
			}
		}
		for(int i = 1; i < units.length; i++) {
			for(int j = 0; j < upgradeLevels.length; j++) {
				// Each opponent's upgrade level is the lower of the event's level and that car
				// type's cap for the slot.
				if(GameData.eventTable[levelIndex][11] <= GameData.carUpgradeCaps[GameData.upgradeLevelTable[levels - 1][i - 1]][j]) {
					upgradeLevels[j] = GameData.eventTable[levelIndex][11];
				} else {
					upgradeLevels[j] = GameData.carUpgradeCaps[GameData.upgradeLevelTable[levels - 1][i - 1]][j];
				}
			}
			units[i] = new Actor(GameData.upgradeLevelTable[levels - 1][i - 1], false, upgradeLevels, slots[i], this);
			loadTowerImage(GameData.upgradeLevelTable[levels - 1][i - 1]);
			loadEnemyImage(slots[i]);
		}
	}

	private void setupRandomLevel(int levels, byte type, byte n) {
		byte[] slots = {0, 1, 2, 3, 4, 5, 6, 7};
		slots[0] = n;
		slots[n] = 0;
		units = null;
		units = new Actor[levels + 1];
		byte[] types = new byte[levels];
		for(int i = 0; i < types.length; i++) {
			types[i] = (byte) randomInt(0, GameData.levelRewards[levels - 1][0]);
		}
		byte[][] upgradeLevels = new byte[levels][4];
		levelCounts = new byte[levels];
		for(int i = 0; i < upgradeLevels.length; i++) {
			for(int j = 0; j < upgradeLevels[i].length; j++) {
				if(GameData.levelRewards[levels - 1][1] <= GameData.carUpgradeCaps[types[i]][j]) {
					upgradeLevels[i][j] = GameData.levelRewards[levels - 1][1];
				} else {
					upgradeLevels[i][j] = GameData.carUpgradeCaps[types[i]][j];
				}
			}
			levelCounts[i] = GameData.levelRewards[levels - 1][2];
		}
		// All images are loaded before any Actor is built.
		loadTowerImage(type);
		loadEnemyImage(n);
		for(int i = 1; i < units.length; i++) {
			loadTowerImage(types[i - 1]);
			loadEnemyImage(slots[i]);
		}
		byte[] typeLevels = null;
		for(int i = 0; i < itemCount; i++) {
			if(itemTypes[i] == type) {
				typeLevels = itemLevels[i];
				break;
			}
		}
		units[0] = new Actor(type, true, typeLevels, n, this);
		for(int i = 1; i < units.length; i++) {
			units[i] = new Actor(types[i - 1], false, upgradeLevels[i - 1], slots[i], this);
		}
	}

	private void setupPieces(byte t) {
		units = null;
		units = new Actor[8];
		byte[] n = {0, 1, 2, 3, 4, 5, 6, 7};
		n[0] = choice;
		n[choice] = 0;
		headerImage = loadImage(22 + choice);
		for(int i = 0; i < n.length; i++) {
			loadEnemyImage(i);
		}
		byte[] types = new byte[8];
		types[0] = currentPiece;
		for(int i = 0; i < 7; i++) {
			// Columns 0 to 6 of the layout give the seven opponent types; column 7 is their
			// upgrade level.
			types[i + 1] = GameData.trackSegmentLayouts[t][i];
		}
		byte[] typeLevels = null;
		for(int i = 0; i < itemCount; i++) {
			if(itemTypes[i] == currentPiece) {
				typeLevels = itemLevels[i];
				break;
			}
		}
		units[0] = new Actor(currentPiece, true, typeLevels, choice, this);
		loadTowerImage(currentPiece);
		byte[][] upgradeLevels = new byte[7][4];
		for(int i = 1; i < types.length; i++) {
			for(int j = 0; j < upgradeLevels[i - 1].length; j++) {
				if(GameData.trackSegmentLayouts[t][7] <= GameData.carUpgradeCaps[types[i]][j]) {
					upgradeLevels[i - 1][j] = GameData.trackSegmentLayouts[t][7];
				} else {
					upgradeLevels[i - 1][j] = GameData.carUpgradeCaps[types[i]][j];
				}
			}
		}
		for(int i = 1; i < units.length; i++) {
			units[i] = new Actor(types[i], false, upgradeLevels[i - 1], n[i], this);
			loadTowerImage(types[i]);
		}
	}

	public final void drawCell(int x, int y, int i, int j) {
		// Icons are indexed i*6+j, so j must stay within 0 to 5; each icon is drawn bottom-centred
		// on (x, y).
		drawRegion(graphics, bannerImage2, GameData.bigIconRects[i*6+j][0], GameData.bigIconRects[i*6+j][1], GameData.bigIconRects[i*6+j][2], GameData.bigIconRects[i*6+j][3], x - (GameData.bigIconRects[i*6+j][2]>>1), y - GameData.bigIconRects[i*6+j][3]);
	}

	public final void drawMarker(int x, int y, int i) {
		// Only indices 0 to 3 are drawn; any other value draws nothing.
		if(i < 4) {
			drawRegion(graphics, flagImage, GameData.sceneRects[i][0], GameData.sceneRects[i][1], GameData.sceneRects[i][2], GameData.sceneRects[i][3], x - (GameData.sceneRects[i][2]>>1), y - (GameData.sceneRects[i][3]>>1));
		}
	}

	public final void drawOverlay(int i) {
		// Centred on a 240 by 360 area.
		drawRegion(graphics, bannerImage3, GameData.trackMapRects[i][0], GameData.trackMapRects[i][1], GameData.trackMapRects[i][2], GameData.trackMapRects[i][3], (240 - GameData.trackMapRects[i][2])>>1, (360 - GameData.trackMapRects[i][3])>>1);
	}

	public final void drawArrow(int x, int y, int type) {
		drawImage(graphics, arrowImages[type], x - (arrowImages[type].getWidth()>>1), y - arrowImages[type].getHeight());
	}

	public final void deselectOthers(Actor cur) {
		for(int i = 0; i < units.length; i++) {
			// Compared by reference, so only the same Actor object is spared.
			if(units[i] != cur) {
				units[i].stateFlags |= (1 << 2);
				units[i].setAction(1);
			}
		}
	}

	public final void moveNeighbors(int n, boolean right, boolean addTrackWaypoint, int oldPos, short neighborWaypoint) {
		boolean addNeighborWaypoints = false;
		// rank of the unit just ahead, wrapping around to the last rank
		int prevRank = n - 1;
		if(prevRank == 0) {
			prevRank = units.length;
		}
		for(int i = 0; i < units.length; i++) {
			if(units[i].rank == prevRank && units[i].rank != n) {
				// Once one neighbour's gap is over 40 while addTrackWaypoint is set, the flag
				// stays on for every later neighbour in this call.
				if((units[i].position > oldPos?units[i].position - oldPos:oldPos + Actor.trackLength() - units[i].position) > 40 && addTrackWaypoint) addNeighborWaypoints = true;
				units[i].moveState[4] = 0;
				units[i].stateFlags |= 8;
				units[i].beginMove(addTrackWaypoint, (short) (units[i].position > oldPos?units[i].position - oldPos:oldPos + Actor.trackLength() - units[i].position), neighborWaypoint, addNeighborWaypoints);
			}
		}
		if(right) {
			int prevRank2 = prevRank - 1;
			if(prevRank2 == 0) {
				prevRank2 = units.length;
			}
			for(int i = 0; i < units.length; i++) {
				// prevRank2 != prevRank skips the second neighbour when both wraps land on the
				// same rank.
				if(units[i].rank == prevRank2 && units[i].rank != n && prevRank2 != prevRank) {
					if((units[i].position > oldPos?units[i].position - oldPos:oldPos + Actor.trackLength() - units[i].position) > 40 && addTrackWaypoint) addNeighborWaypoints = true;
					units[i].moveState[4] = 0;
					units[i].stateFlags |= 8;
					units[i].beginMove(addTrackWaypoint, (short) (units[i].position > oldPos?units[i].position - oldPos:oldPos + Actor.trackLength() - units[i].position), neighborWaypoint, addNeighborWaypoints);
				}
			}
		}
	}
}
