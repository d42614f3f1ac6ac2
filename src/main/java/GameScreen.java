/*
 * Runs the whole game on one full-screen canvas. The thread started by the constructor calls
 * yieldFrame about ten times a second, and each call runs the update method for the current
 * screenState and then repaints; paint draws that state into a 240x320 back buffer and copies it
 * out. Key and pointer callbacks only record input in keyFlags and the touch fields, and each
 * update method reads and clears them. changeScene drops the old scene's images, shows a loading
 * bar while it loads the new scene, and only then lets screenState move on. Dialogs sit over any
 * scene while bit 4 of dirtyFlags is set, with updateDialog taking the keys and drawDialog drawing
 * the box. Progress, cars and coins go to one record store through saveGame and loadGame, and the
 * ranking tables go to another through saveScores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * Full-screen canvas that runs the game loop on its own thread and draws into a 240x320 back
 * buffer.
 *
 * Full-screen game canvas that runs its own frame loop and switches between scenes through
 * changeScene. Only one scene's images are held at a time. Images that changeScene never clears
 * (dialogFrameImage, arrowImage4, softKeyImage, frameImages[1], badgeImages[0]) stay loaded across
 * scene changes.
 *
 * Game canvas: every state is drawn into a 240×320 back buffer that paint copies to the display.
 *
 * Racing screen. units[0] is always the player's car, and every distance and offset is measured
 * against it. Each mines row holds a track index, a lane and a value that starts at 0.
 */
// Screen
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
    // 引用主程序类
    private GameMIDlet midlet = null;
    /** 地形系统 */
    public RoadScene road = null;
    /** 车辆数据 */
    public Actor[] units = null;
    private boolean ready = false;
    /** 是否游戏暂停状态 */
    private boolean paused = false;
    /** 是否已经加载了游戏 */
    private boolean loaded = false;
    /** 屏幕显示 */
    private Display display = null;
    /** 游戏运行标记 */
    boolean running = true;
    /** 绘图的字体 */
    private javax.microedition.lcdui.Font font = null;
    /** Height of one text line, from font.getHeight(). */
    private static int lineHeight = 0;
    /** Advance of one wide (CJK) character. */
    private static int cellWidth = 0;
    /**
     * Thread that runs run(). The constructor starts it last, after every field the frame loop
     * reads has been set up.
     */
    private Thread gameThread = null;
    /** 常用的绘图对象 */
    private Graphics graphics = null;
    /**
     * Title picture from /title.png. It is loaded for the title scene and drawn centred while it
     * is non-null, and changeScene drops it on the next scene change.
     */
    private Image imgBack = null;
    /**
     * Full-screen picture for the more-games page, loaded from /last.png together with the main
     * menu. openMenuEntry reaches that page by setting screenState directly, with no scene change,
     * so this image is still loaded when the page draws it.
     */
    private Image moreGamesImage = null;
    /**
     * Off-screen 240x320 image that every frame is drawn into through graphics. paint copies it to
     * the display, shifted up or down by the current shake offset.
     */
    private Image backBuffer = null;
    /**
     * Soft-key label sprites cut by GameData.softKeyRects: rows 0 and 2 belong to the left key and
     * rows 1 and 3 to the right key. The image is loaded with the title scene and changeScene
     * never clears it.
     */
    private Image softKeyImage = null;
    /**
     * Arrow sprites cut by GameData.arrowRects. Row 0 is the list arrow, drawn with flag 1 when it
     * points down, and row 1 is the side arrow, drawn with flag 2 when it points left.
     */
    private Image arrowImage4 = null;
    /**
     * Slot 0 holds the main-menu row frame and is cleared on every scene change. Slot 1 is loaded
     * once by initAssets and kept for the whole run.
     */
    private Image[] frameImages = new Image[2];
    /**
     * Main-menu scroll arrow. Its height plus 10 px sets the top and bottom margins of the menu
     * rows in paint.
     */
    private Image menuArrowImage = null;
    /**
     * Pieces for drawScrollPanel: 0 is the title bar at the top, 1 the side tile repeated down
     * both edges and 2 the footer. Depending on the scene, the footer is loaded from image 5 or
     * image 6.
     */
    private Image[] titleBarImages = new Image[3];
    /**
     * Decoration drawn along the bottom edge of the buy and upgrade screens.
     */
    private Image borderImage = null;
    /**
     * The eight character portraits, images 22 to 29, in characterIndex order.
     */
    private Image[] portraitImages = new Image[8];
    /** 背景图片 */
    private Image highlightImage = null;
    /**
     * Car-slot strip with three 24x24 cells at x 0, 25 and 50, used for the selected, locked and
     * unlocked states.
     */
    private Image carSlotImage = null;
    /**
     * Stat bar sprites cut by GameData.statBarRects: 0 is the empty frame, 1 the fill, and 2 the
     * fill that previews the next upgrade level on the upgrade screen.
     */
    private Image statBarImage = null;
    /**
     * Three 20 px high labels stacked at y 1, 21 and 41, one for each track-select option row.
     */
    private Image buttonDownImage = null;
    /**
     * Background box behind each option value on track select.
     */
    private Image bannerImage = null;
    /** 图标 */
    private Image icon = null;
    /** 光标 */
    private Image cursor = null;
    /** 箭头的图片 */
    private Image arrowImage = null;
    /** 炸弹的图片 */
    private Image bombImage = null;
    /**
     * Bottom strip of the race HUD. The speedometer needle and the nitro gauge are placed relative
     * to its top edge.
     */
    private Image bottomBar = null;
    /**
     * Digit sprites cut by numberDigitRects. Entries 0 to 9 are the digits and entry 10 is the
     * separator that drawTime puts between minutes, seconds and hundredths.
     */
    private Image numberImage = null;
    /**
     * Nitro gauge rows, 12 px high and 13 px apart. barStep picks the row, and a clip reveals only
     * the filled share.
     */
    private Image nitroImage = null;
    /**
     * Bottom-right HUD corner that holds both item slot icons.
     */
    private Image cornerImage = null;
    /**
     * Top-right race panel behind the portrait, rank and race time. The coin line is drawn 5 px
     * below it.
     */
    private Image hudPanelImage = null;
    /**
     * Explosion frames, cut by explosionRects in drawExplosion.
     */
    private Image explosionImage = null;
    /**
     * Effect frames, cut by markerRects in drawEffect.
     */
    private Image effectImage = null;
    /**
     * Overlay pictures, cut by overlayRects in drawOverlay.
     */
    private Image overlayImage = null;
    /** 游戏素材 */
    private Image shellImage = null;
    /**
     * Mine sprites cut by mineRects. paint picks one per road row through variantOf.
     */
    private Image mineImage = null;
    /** 按需加载的贴图 */
    private Image[] carImages = new Image[8];
    /** 按需加载的第二组贴图 */
    private Image[] driverImages = new Image[8];
    /**
     * Coin-style digit sprites cut by coinDigitRects. Entry 10 is the coin sign that
     * drawCoinAmount places in front of the number.
     */
    private Image coinNumberImage = null;
    /**
     * Word and numeral pieces cut by smallIconRects. They are joined side by side for the lap
     * counter, the rank and the lap-result rows.
     */
    private Image panelImage = null;
    /**
     * Ground picture of the current track, one of images 88 to 93, handed to RoadScene.
     */
    private Image groundImage = null;
    /**
     * Item box sprite handed to road.drawBonuses.
     */
    private Image itemBoxImage = null;
    /**
     * Six item icons, images 79 to 84. They are indexed by a held item's type and by the digit
     * after '@' in help and hint texts.
     */
    private Image[] itemImages = new Image[6];
    /**
     * Strip of 7x10 count digits. A held item's count picks the cell at x = count * 7.
     */
    private Image captionImage = null;
    /**
     * Handed to the player's draw call, and also cut by reticleRects for the target reticle.
     */
    private Image emblemImage = null;
    /**
     * Sprite handed to every car's draw call.
     */
    private Image arrowImage2 = null;
    /**
     * Best-lap marker on the lap results. Its width also sets how far every lap row is indented.
     */
    private Image arrowImage3 = null;
    /**
     * Portrait of the racing character, shown in the race HUD and on the lap results.
     */
    private Image playerPortraitImage = null;
    /**
     * Coin sprite handed to road.drawCoins.
     */
    private Image coinImage = null;
    /**
     * Two banners stacked in one image. comboLevel picks the upper or lower half, and bonusKind 2
     * draws it mirrored.
     */
    private Image imgPause = null;
    /**
     * Slot 0 is loaded once by initAssets. Slot 1 is loaded for each race and handed to the
     * player's draw call.
     */
    private Image[] badgeImages = new Image[2];
    /**
     * Loaded for each race and handed to the player's draw call.
     */
    private Image confirmImage = null;
    /**
     * Loaded for each race and handed to the player's draw call.
     */
    private Image bubbleImage = null;
    /**
     * Loaded for each race and handed to every opponent's draw call.
     */
    private Image bigIconImage = null;
    /**
     * Four marker sprites, images 75 to 78. drawArrow draws them bottom-centred, and they are also
     * handed to road.drawMarkerSprites.
     */
    private Image[] arrowImages = new Image[4];
    /**
     * Drawn in the selected upgrade row when that stat is already at its cap.
     */
    private Image selectorImage = null;
    /**
     * Upgrade pip sprites cut by upgradePipRects: 0 is the price marker, 1 a bought level and 2 an
     * open level.
     */
    private Image helmetImage = null;
    /**
     * Tiles of every dialog frame and of the bottom panel, cut by tileRects. It is loaded with the
     * title scene and kept.
     */
    private Image dialogFrameImage = null;
    /**
     * About text split by splitLines. A null entry stands for a blank line.
     */
    private String[] lines = null;
    /**
     * Index of the first about line that dialog 6 shows.
     */
    private byte scrollOffset = 0;
    /**
     * Number of about lines that fit on one 200 px page.
     */
    private byte linesPerPage = 0;
    /**
     * Number of non-null about lines; scrolling down stops once the page reaches this count.
     */
    private byte lineCount = 0;
    /**
     * Volume from 0 to 9, shown in dialog 2. The music prompt sets it to 3 for yes and 0 for no.
     */
    private byte volume = 0;
    /**
     * Value from 0 to 3, derived from ticks. It moves the menu arrows by twice this many px and
     * the upgrade arrows by this many px.
     */
    private byte arrowBob = 0;
    /**
     * Distances the sliding parts still have to travel: 0 for the outer grid columns, 1 for the
     * inner ones, 2 for the car name, and 3 for the title panel and the stat rows.
     */
    private short[] slideOffsets = new short[4];
    /**
     * -1 once the car grid shows each slot's real state. Any other value draws every slot as
     * locked and sliding.
     */
    private byte fadeStep2 = 0;
    private byte fadeAlpha = 15;
    /**
     * Top of the banner bar. At -26 the bar is above the screen, and tickBanner slides it down to
     * 0.
     */
    private byte bannerY = -26;
    /**
     * x of the banner text, which scrolls left from 240.
     */
    private int bannerX = 240;
    /**
     * Entry of featureDescriptions appended after entry 14 to form the banner text.
     */
    private byte bannerTextIndex = 0;
    /**
     * Frames before the banner appears. It counts up to 30, so a value of 30 shows the banner at
     * once.
     */
    private byte bannerTimer = 0;
    /**
     * Frames since the last lap row appeared on the lap results.
     */
    private byte lapRowTicks = 0;
    private byte blinkSteps = 10;
    /**
     * Number of lap rows shown so far on the lap results, up to 4.
     */
    private byte lapRowsShown = 0;
    /** 效果显示计数，前半为计数，后半为对应的索引 */
    private byte[] flashTimers = new byte[6];
    /**
     * Top of the scrolling story text. It starts at 320 and rises to 20.
     */
    private short textTop = 0;
    /**
     * Frames the story text has rested at its top position.
     */
    private byte holdTicks = 0;
    /**
     * Cycles 0 to 2. On the mission list it picks the style of the selection frame.
     */
    private byte animFrame = 0;
    /**
     * Car type shown on the new-car screen and added to the owned cars when confirmed.
     */
    private byte newCar = 0;
    /** 游戏道具 */
    private short[][] mines = null;
    /**
     * Held keys: 1 up, 2 down, 4 left, 8 right, 0x10 fire, 0x20 key 1, 0x40 key 3, 0x80 the left
     * soft key and 0x100 the right soft key. Any other key replaces all of these with bits 12 to
     * 15.
     */
    private int keyFlags = 0;
    /** False from a key press until a frame has read the keys; heldRelease waits for that frame. */
    private boolean keySeen = true;
    /**
     * Key code whose release waits until a frame has run, or 0 when none is waiting.
     */
    private int heldRelease = 0;
    /**
     * Set by pointerPressed. It is cleared once a frame reads the touch, or when the pointer is
     * released.
     */
    private boolean touchPending = false;
    /**
     * Touches are read only while this is true; nothing in this class sets it to false.
     */
    private boolean soundOn = true;
    // Last touch position: x, y.
    private short[] touchPosition = new short[2];
    /** 各个成绩 */
    private int[] lapTimes = null;
    /** 最好成绩的下标 */
    private byte bestLap = 0;
    /** 成绩是否进入排行榜的标志 */
    private boolean madeRankings = false;
    /**
     * Toggled every race frame to blink HUD text. On character select it is set so the portrait
     * highlight shows.
     */
    private boolean blinkFlag = false;
    /** 游戏状态 */
    private int screenState = 0;
    /**
     * Scene that changeScene last finished loading, or -1 while one is loading. yieldFrame stays
     * in the loading view until this is set.
     */
    private int currentScene = -1;
    /** 画面周期标志 */
    private int dirtyFlags = 0;
    /**
     * Dialog that showDialog last opened. It decides the dialog's layout, drawing and key
     * handling.
     */
    private int dialogId = 0;
    /**
     * Bits of applyFlags already run in this scene. changeScene clears it, so each scene's
     * one-time setup runs again on its first frame.
     */
    private int appliedFlags = 0;
    /** 游戏界面箭头闪动 */
    private byte racePhase = 0;
    /**
     * True once the story map has been entered. Back on the mission list then returns there
     * instead of to the main menu.
     */
    private boolean fromStoryMap = false;
    /**
     * Cycles 0 to 3 during a race. It picks the reticle frame, and mission task lines turn red in
     * phases 2 and 3.
     */
    private byte animFrame3 = 0;
    /**
     * Coins still to be paid into coins while the reward dialog counts up.
     */
    private int reward = 0;
    /**
     * Coins paid per frame by the reward dialog, one fifth of the reward.
     */
    private int rewardStep = 0;
    private int countdown = 0;
    /**
     * Picks which half of imgPause is shown.
     */
    private byte comboLevel = 0;
    /** 地形的偏移量 */
    private short shakeOffset = 0;
    /** 优惠的项目 */
    private byte bonusKind = 0;
    /** 随机排列的顺序 */
    private byte[] lineOrder = new byte[12];
    /**
     * Shuffled order of the boost trail lines.
     */
    private byte[] shadowLineOrder = new byte[4];
    /**
     * Reticle position. It jumps to the target only when more than 7 px away, so small movements
     * leave it still.
     */
    private short[] cursorPos = new short[2];
    /**
     * Time dialog 26 opened. Keys are ignored for that dialog's first second.
     */
    private long startTime = 0;
    /**
     * Frame counter on the main menu and the upgrade screen; arrowBob is derived from it.
     */
    private int ticks = 0;
    /**
     * Row of nitroImage drawn in the nitro gauge.
     */
    private byte barStep = 0;
    /**
     * Per car type, whether the car is unlocked. The array is sized from carBaseStats on the title
     * scene, before loadGame fills it.
     */
    private boolean[] unlocked = null;
    /**
     * Per mission, whether it has been passed. The array is sized from missionDescriptions on the
     * title scene.
     */
    private boolean[] visited = null;
    /**
     * Story station reached. It rises after each story win and is saved with the game.
     */
    private byte level;
    /**
     * Car chosen for story mode.
     */
    private byte storyCar = 0;
    /**
     * Character chosen for story mode; it indexes characterNames.
     */
    private byte storyCharacter = 0;
    /**
     * Written by saveGame and read by loadGame.
     */
    private boolean busy;
    /**
     * Number of owned cars, equal to the lengths of ownedCarTypes and ownedCarLevels.
     */
    private int ownedCarCount = 0;
    /**
     * Type of each owned car, in the order the cars were added.
     */
    private byte[] ownedCarTypes = null;
    /**
     * Four upgrade levels per owned car, row for row with ownedCarTypes.
     */
    private byte[][] ownedCarLevels = null;
    /**
     * Coin balance; addCoins caps it at 99999999 and refuses to take it below 0.
     */
    private int coins = 0;
    /**
     * Eight flags saved and loaded with the game.
     */
    private boolean[] flags = new boolean[8];
    /** 各个控制提示是否已经显示过 */
    private boolean[] hintsShown = new boolean[4];
    /**
     * Set from the return of Assets.drawLoading. Once true, yieldFrame leaves the boot screen.
     */
    private boolean bootFinished = false;
    /**
     * Main-menu entry under the cursor, from 0 to entryCount - 1.
     */
    private byte selectedEntry = 0;
    /**
     * Number of main-menu entries, set to 9 when the menu loads.
     */
    private byte entryCount = 0;
    /**
     * Number of menu rows on screen at once; rowCenters is sized from it.
     */
    private byte visibleRows = 4;
    /**
     * Entry shown in the top menu row.
     */
    private byte firstVisibleEntry = 0;
    /**
     * 0 while the main-menu rows slide in and -1 once they are in place. Entry names and the
     * highlight are drawn only at -1.
     */
    private byte cursorRow = -1;
    private byte effectCount = 9;
    /**
     * Current x centre of each main-menu row. They slide in from 0 and stop at 120.
     */
    private short[] rowCenters = null;
    /**
     * Maps a main-menu entry to the mode passed to openMenuEntry and setBannerText.
     */
    private byte[] entryModes = null;
    /**
     * Loading bar fill in percent, kept between 0 and 100.
     */
    private byte loadProgress = 0;
    private byte animFrame2 = 0;
    private long elapsedMillis = 0;
    private int elapsedMs = 0;
    /**
     * Horizontal scroll of the story map, kept between -240 and 0.
     */
    private short mapScrollX = 0;
    private byte messageDelay = 0;
    /**
     * Text of the open dialog, or null.
     */
    private String message = null;
    /**
     * Choice lines of the open dialog, or null when it has none.
     */
    private String[] choiceTexts = null;
    /**
     * Highlighted choice, counted from the top line.
     */
    private int choiceIndex = 0;
    /**
     * Left edge of the dialog box, which is centred horizontally.
     */
    private short boxX = 0;
    /**
     * Top edge of the dialog box, which is centred vertically.
     */
    private short boxY = 0;
    /**
     * Box width chosen by showDialog for each dialog.
     */
    private short boxWidth = 0;
    /**
     * Box height, usually a whole number of text lines, so it grows with the font.
     */
    private short boxHeight = 0;
    /**
     * Edge tiles across the frame once it is fully open.
     */
    private byte columnsLimit = 0;
    /**
     * Side tiles down the frame once it is fully open.
     */
    private byte rowsLimit = 0;
    /**
     * Edge tiles drawn so far. It grows by 2 a frame up to columnsLimit, and dialog contents wait
     * until it gets there.
     */
    private byte columnsOpen = 0;
    /**
     * Side tiles drawn so far. It grows by 2 a frame up to rowsLimit.
     */
    private byte rowsOpen = 0;
    /**
     * Cycles 0, 2, 4, 6. Half of it pushes the dialog side arrows outward, so they pulse by up to
     * 3 px.
     */
    private byte arrowOffset = 0;
    /**
     * Cycles 0 to 3 and drives blinking text and cursor frames.
     */
    private byte blinkPhase = 0;
    /**
     * First help line shown in dialog 3.
     */
    private byte pageIndex = 0;
    /**
     * Help topic shown in dialog 3, from 0 to 2.
     */
    private byte categoryIndex = 0;
    /**
     * Help topics split into lines. Topics 0 and 1 come from controlHelpTexts, and topic 2 comes
     * from all of itemHelpTexts joined together.
     */
    private String[][] helpTexts = null;
    /** 要记录成绩的排行榜索引 */
    private byte rankingTrack = 0;
    /** 新记录在排行榜中的位置 */
    private byte newRecordRow = -1;
    /** 分数记录 */
    private int[][] bestScores = null;
    /** 玩家姓名 */
    private String[][] bestNames = null;
    /** 文本输入界面 */
    private Form form = null;
    /** 姓名过长的提示框 */
    private Alert alert;
    /** 文本输入处理按钮 */
    private Command okCommand = null;
    /** 姓名输入框 */
    private TextField nameField = null;
    /**
     * Selected stat row on the upgrade screen, from 0 to 3.
     */
    private byte statIndex = 0;
    /**
     * Owned car shown on the upgrade screen, as an index into ownedCarTypes.
     */
    private byte ownedCarIndex = 0;
    /**
     * Car types with a positive price, in type order; this is the buy list.
     */
    private byte[] availableTypes = null;
    /**
     * Selected position in availableTypes.
     */
    private byte cardIndex = 0;
    /**
     * Number of buy-list rows shown at once.
     */
    private byte visibleCards = 3;
    /**
     * First buy-list position shown.
     */
    private byte firstVisibleCard = 0;
    /**
     * Number of mission rows shown at once.
     */
    private byte visibleMissions = 4;
    /** 当前运行的关卡索引 */
    private byte levelIndex = -1;
    /**
     * First mission row shown, kept between 0 and 26 so that four rows fit within the 30 missions.
     */
    private byte firstVisibleMission = 0;
    /**
     * Pixels the selected mission's description has scrolled left.
     */
    private short missionTextScroll = 0;
    private boolean timeout = false;
    private short bonusTimer = 0;
    /** 得到的战斗奖励 */
    public byte[] missionCounts = new byte[3];
    /**
     * Left soft-key label. It must be one of the GameData string objects for its image to be
     * drawn, and a non-null value also turns on the left touch area.
     */
    private String leftSoftKeyText = null;
    /**
     * Right soft-key label. The GameData.backText object also makes the right soft key close a
     * dialog.
     */
    private String rightSoftKeyText = null;
    /**
     * Selected character, from 0 to 7. changeScene resets it to 0 once a race has used it.
     */
    private byte characterIndex = 0;
    /**
     * Number of characters on the select grid.
     */
    private byte characterCount = 8;
    /**
     * Track-select row with focus: 0 is the track, 1 the opponents and 2 the laps.
     */
    private byte focusedRow = 0;
    /**
     * Free-race opponents, from 1 to 7.
     */
    private byte opponentCount = 1;
    /**
     * Free-race track, from 0 to 5.
     */
    private byte trackIndex = 0;
    /**
     * Vertical scroll of the character description.
     */
    private short descriptionY = 0;
    /**
     * Estimated height of the character description, from wrappedHeight.
     */
    private short descriptionHeight = 0;
    /**
     * Car slot under the cursor, from 0 to 7, in two rows of four.
     */
    private byte cursorSlot = 0;
    /**
     * One entry per free-race opponent, taken from column 2 of freeRaceSetups.
     */
    private byte[] levelCounts = null;
    /** 得到的最高奖励关卡 */
    public static byte announcedLap = -1;
    /**
     * Raises the player's car by this many px.
     */
    private byte balance = 0;
    /**
     * Shake distances, indexed by effectType.
     */
    private byte[] shakeOffsets = {5,-5,5,-5};
    /**
     * -1 means no shake; any other value is an index into shakeOffsets.
     */
    private byte effectType = -1;
    /**
     * Raises the player's car by this many px.
     */
    private byte bobPhase = 0;
    /**
     * Time the race countdown started, or 0 until the first race frame sets it.
     */
    private long countdownStart = 0;
    /** 按下游戏面板开始计时 */
    private long lastTapEnd = 0;
    /** 游戏模式 */
    public byte gameMode = 0;
    /**
     * Frames of the current slide done, or -1 when no slide is running.
     */
    private byte slideStep = -1;
    /**
     * Number of frames a slide takes.
     */
    private byte slideFrames = 15;
    /**
     * Stat values the bars currently show.
     */
    private int[] currentStats = new int[4];
    /**
     * Stat values the bars are moving towards.
     */
    private int[] targetStats = new int[4];
    /**
     * Step count handed to approach. It is reset to 0 whenever the targets change.
     */
    private byte animStep = 0;
    /** 当前指向的角色索引 */
    private byte focusActor = -1;
    /**
     * Store opened by the save and score methods and closed again by closeStore.
     */
    private RecordStore recordStore;

    /** 删除道具时的判定范围 */
    private int hitRange = 40;
    private byte dialogType = 0;
    private byte dialogSelection = 0;
    private byte menuOffset = 0;
    private short[][] tileMap = null;
    private boolean keyRepeat = false;
    private short tickCount = 0;
    private byte subState = 0;
    private byte[] digits = new byte[4];
    private long lastTick = 0L;
    private short[] shortBuffer = null;
    private Image imgKeypad = null;
    private Image[] handleTouchInput = new Image[3];
    private boolean exitRequested = false; // 退出状态

    /**
     * Sets up the canvas, measures the font for layout, loads the images kept for the whole run,
     * builds the name-entry form and starts the frame loop on screenState 0, the boot screen.
     */
    public GameScreen(GameMIDlet app) {
        this.midlet = app;
        this.display = Display.getDisplay(midlet);
        this.setFullScreenMode(true);
        this.screenState = 0;
        // The back buffer and its Graphics are created before anything draws, since every draw
        // goes through graphics.
        backBuffer = Image.createImage(240, 320);
        this.graphics = this.backBuffer.getGraphics();
        this.elapsedMillis = System.currentTimeMillis();
        // lineHeight and cellWidth are measured from this font, and all text layout in the class
        // uses them as units.
        this.font = javax.microedition.lcdui.Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // width of one wide (CJK) character; fall back to two narrow ones
        cellWidth = font.stringWidth("藏");
        if (cellWidth == 0)
            cellWidth = 2 * font.stringWidth("w");
        lineHeight = font.getHeight();
        this.graphics.setFont(font);
        initAssets();
        initNameEntry();
        Loader.loadAll();
        // On the boot screen, paint calls Assets.drawLoading until it reports done, and then
        // yieldFrame moves on to the music prompt.
        screenState = 0;
        // Started last, after every field the loop reads has been set.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Maps a mode value to the index used with GameData.featureDescriptions in the banner. Values
     * with no case, such as 8 and 9, leave bannerTextIndex unchanged.
     */
    private void setBannerText(int mode) {
        // For example, main-menu mode 2 shows banner entry 4, and mode 10, the mission mode, shows
        // entry 2.
        switch (mode) {
            case 0 -> bannerTextIndex = 0;
            case 1 -> bannerTextIndex = 1;
            case 2 -> bannerTextIndex = 4;
            case 3 -> bannerTextIndex = 3;
            case 4 -> bannerTextIndex = 5;
            case 5 -> bannerTextIndex = 6;
            case 6 -> bannerTextIndex = 7;
            case 7 -> bannerTextIndex = 8;
            case 10 -> bannerTextIndex = 2;
        }
    }

    /**
     * Moves the banner one frame on. bannerTimer first counts up to 30; then the bar drops 2 px a
     * frame until bannerY reaches 0, and only after that does the text move 6 px left a frame. The
     * text restarts at 240 once all of it has left the screen.
     */
    private void tickBanner() {
        if (bannerTimer < 30) {
            bannerTimer++;
            if (bannerTimer >= 30) bannerTimer = 30;
        } else {
            bannerY += 2;
            if (bannerY >= 0) bannerY = 0;
            if (bannerY == 0) {
                bannerX -= 6;
                // The wrap test uses the width of the whole banner string, entry 14 plus the
                // chosen entry. For example, a 300 px string restarts once bannerX passes -300.
                if (bannerX < -font.stringWidth(GameData.featureDescriptions[14] + GameData.featureDescriptions[bannerTextIndex]))
                    bannerX = 240;
            }
        }
    }

    /**
     * Draws nothing during tickBanner's 30-frame delay. The bar slides down on its own, and its
     * text appears only once the bar sits at y 0.
     */
    private void drawBanner(Graphics graphics) {
        if (bannerTimer < 30) return;
        graphics.setColor(0xAFB9CA);
        graphics.fillRect(0, bannerY, 240, 24);
        graphics.setColor(0);
        graphics.drawRect(0, bannerY, 239, 25);
        graphics.drawLine(0, bannerY + 24, 240, bannerY + 24);
        if (bannerY == 0) {
            // Clipped to x 5 to 235 so the scrolling text does not run over the bar's edges; the
            // full-screen clip is restored right after.
            graphics.setClip(5, 0, 230, 26);
            drawText(GameData.featureDescriptions[14] + GameData.featureDescriptions[bannerTextIndex], graphics, 0, bannerX, 3);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Opens a dialog over the current scene. Each id sets its text, its choices and the box size,
     * and the frame then starts closed so that updateDialog opens it tile by tile. message is used
     * only by the ids that take it.
     */
    private void showDialog(int dialogId, String message) {
        this.dialogId = dialogId;
        // Bit 4 of dirtyFlags makes yieldFrame send input to updateDialog, and makes paint draw
        // the dialog over the scene.
        this.dirtyFlags |= 4;
        this.choiceIndex = 0;
        this.elapsedMillis = 0;
        switch (dialogId) {
            case 2 -> {
                this.message = null;
                choiceTexts = null;
                boxWidth = 150;
                // Heights are given in text lines, so the box grows with the font; with a
                // lineHeight of 14 this box is 42 px high.
                boxHeight = (short) (3 * lineHeight);
            }
            case 3 -> {
                this.message = null;
                choiceTexts = null;
                leftSoftKeyText = null;
                // The help dialog shows only a back label, which is also what lets the right soft
                // key close it.
                rightSoftKeyText = GameData.backText;
                boxWidth = 200;
                boxHeight = 270;
                pageIndex = 0;
                categoryIndex = 0;
            }
            case 4 -> {
                this.message = null;
                choiceTexts = GameData.carShopItems;
                boxWidth = 200;
                boxHeight = (short) (3 * lineHeight);
            }
            case 5 -> {
                this.message = GameData.rankingText;
                choiceTexts = null;
                boxWidth = 200;
                boxHeight = 270;
            }
            case 6 -> {
                this.message = null;
                choiceTexts = null;
                boxWidth = 200;
                boxHeight = 270;
            }
            case 7 -> {
                this.message = GameData.quitPrompt;
                choiceTexts = new String[2];
                choiceTexts[0] = GameData.yesText;
                choiceTexts[1] = GameData.noText;
                boxWidth = 150;
                boxHeight = (short) (5 * lineHeight);
            }
            case 8 -> {
                this.message = message;
                choiceTexts = null;
                boxWidth = 200;
                boxHeight = 270;
            }
            case 9 -> {
                this.message = null;
                choiceTexts = new String[2];
                choiceTexts[0] = GameData.settingMenuItems[0];
                choiceTexts[1] = GameData.settingMenuItems[1];
                boxWidth = 150;
                boxHeight = (short) (4 * lineHeight);
            }
            case 10 -> {
                this.message = null;
                choiceTexts = new String[2];
                choiceTexts[0] = GameData.restartText;
                choiceTexts[1] = GameData.quitGameText;
                boxWidth = 200;
                boxHeight = (short) (3 * lineHeight);
            }
            case 12 -> {
                this.message = null;
                choiceTexts = new String[2];
                choiceTexts[0] = GameData.continueText;
                choiceTexts[1] = GameData.newGameText;
                boxWidth = 150;
                boxHeight = (short) (3 * lineHeight);
            }
            case 15 -> {
                this.message = message;
                choiceTexts = null;
                // The box fits the message plus 30 px; a 120 px message gives a 150 px box.
                boxWidth = (short) (font.stringWidth(message) + 30);
                boxHeight = (short) (2 * lineHeight);
            }
            // Lap results keep the earlier choiceTexts, but updateDialog ignores choices for id
            // 16.
            case 16 -> {
                this.message = null;
                boxWidth = 200;
                boxHeight = 120;
            }
            case 20 -> {
                this.message = message;
                choiceTexts = null;
                boxWidth = 200;
                boxHeight = (short) (5 * lineHeight + 4);
            }
            case 21 -> {
                this.message = null;
                choiceTexts = new String[3];
                choiceTexts[0] = GameData.continueText;
                choiceTexts[1] = GameData.gameMenuItems[0];
                choiceTexts[2] = GameData.gameMenuItems[3];
                boxHeight = (short) (4 * lineHeight + 4);
                boxWidth = 150;
            }
            case 22 -> {
                this.message = message;
                choiceTexts = new String[2];
                choiceTexts[0] = GameData.yesText;
                choiceTexts[1] = GameData.noText;
                boxWidth = 150;
                boxHeight = (short) (5 * lineHeight + 4);
            }
            case 24 -> {
                this.message = message;
                choiceTexts = new String[3];
                choiceTexts[0] = GameData.retryMenuItems[0];
                choiceTexts[1] = GameData.retryMenuItems[1];
                choiceTexts[2] = GameData.retryMenuItems[2];
                boxWidth = 150;
                boxHeight = (short) (3 * lineHeight + 4);
            }
            case 25 -> {
                this.message = message;
                choiceTexts = new String[2];
                choiceTexts[0] = GameData.yesText;
                choiceTexts[1] = GameData.retryMenuItems[2];
                boxWidth = 150;
                boxHeight = (short) (5 * lineHeight + 4);
            }
            case 26 -> {
                this.message = message;
                choiceTexts = null;
                boxWidth = 160;
                boxHeight = (short) (9 * lineHeight + 4);
                pageIndex = 0;
                categoryIndex = 0;
                // The hint's open time is kept so its first second ignores keys.
                startTime = System.currentTimeMillis();
            }
            case 27 -> {
                this.message = GameData.backToMenuPrompt;
                choiceTexts = new String[2];
                choiceTexts[0] = GameData.yesText;
                choiceTexts[1] = GameData.noText;
                boxWidth = 150;
                boxHeight = (short) (5 * lineHeight);
            }
            case 28 -> {
                this.message = GameData.quitRaceConfirm;
                choiceTexts = new String[2];
                choiceTexts[0] = GameData.yesText;
                choiceTexts[1] = GameData.noText;
                boxWidth = 150;
                boxHeight = (short) (5 * lineHeight);
            }
            case 29 -> {
                this.message = GameData.warningNewGame;
                choiceTexts = new String[2];
                choiceTexts[0] = GameData.yesText;
                choiceTexts[1] = GameData.noText;
                boxWidth = 150;
                boxHeight = (short) (8 * lineHeight + 4);
            }
        }

        columnsOpen = 0;
        rowsOpen = 0;
        // Target frame size in tiles is one more than fits in the box. For example, a 150 px box
        // with 16 px edge tiles needs 150 / 16 + 1 = 10 tiles across.
        columnsLimit = (byte) (boxWidth / GameData.tileRects[1][2] + 1);
        rowsLimit = (byte) (boxHeight / GameData.tileRects[3][3] + 1);
        // Shift binds looser than minus, so this is (240 - boxWidth) / 2; a 150 px box starts at x
        // 45.
        boxX = (short) (240 - boxWidth >> 1);
        boxY = (short) (320 - boxHeight >> 1);
        // Sets bit 8 in appliedFlags, which updateMap reads to tell that a briefing has already
        // been opened in this scene.
        applyFlags((short) 8);
    }

    /**
     * Draws the prologue text one character at a time, a fixed cellWidth apart, and breaks the
     * line when the next cell would pass 220 - cellWidth. The clip keeps text between y 20 and
     * 300, and the skip label is drawn after the clip is reset.
     */
    private void drawIntroText() {
        // textTop is the top of the text. The text is never drawn above y = 20.
        int scrollTop = this.textTop;
        int x = 20;
        String epic = GameData.raceIntroTexts[0];
        if (this.textTop < 20) scrollTop = 20;
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 240, 320);
        this.graphics.setColor(GameData.fillColor);
        graphics.setClip(10, 20, 220, 280);
        for (int i = 0; i < epic.length(); i++) {
            graphics.drawSubstring(epic, i, 1, x, scrollTop, 20);
            x += cellWidth;
            if (x > 220 - cellWidth) {
                scrollTop += lineHeight + 1;
                x = 20;
            }

        }
        graphics.setClip(0, 0, 240, 320);
        // The skip label sits in the bottom-right corner, two cells in from the edge.
        graphics.drawString(GameData.skipText, 240 - (cellWidth << 1), 320 - lineHeight, 20);
    }

    /**
     * Uses the same layout as drawIntroText, for the ending text with the chosen character's name
     * inserted between texts 9 and 10.
     */
    private void drawEndingText() {
        int scrollTop = this.textTop;
        int x = 20;
        String introText="";
        if (this.textTop < 20) scrollTop = 20;
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 240, 320);
        this.graphics.setColor(GameData.fillColor);
        graphics.setClip(10, 20, 220, 280);

        // this.storyCharacter must be a valid index into characterNames.
        introText = GameData.raceIntroTexts[9]+ GameData.characterNames[this.storyCharacter] +GameData.raceIntroTexts[10];
        // Characters are placed one cell at a time rather than by measuring the string, so each
        // wide character takes exactly cellWidth.
        for (int i = 0; i < introText.length(); i++) {
            graphics.drawSubstring(introText, i, 1, x, scrollTop, 20);
            x += cellWidth;
            if (x > 220 - cellWidth) {
                scrollTop += lineHeight + 1;
                x = 20;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString(GameData.skipText, 240 - (cellWidth << 1), 320 - lineHeight, 20);
    }

    /**
     * Ending screen. The text rises 3 px a frame and stops at y 20, and the right soft key leaves
     * at once. Either way, progress is saved before the next scene is loaded.
     */
    private void updateEndingInput() {
        if (leftSoftKeyText != null) {
            leftSoftKeyText = null;
        }
        if (rightSoftKeyText != null) {
            rightSoftKeyText = null;
        }
        if ((keyFlags & 0x100) == 256) {
            // With unlocked[3] set, progress is reset before saving and the game goes to mainMenuScene.
            // Otherwise it saves as is and goes to newCarScene.
            if (unlocked[3]) {
                level = 0;
                storyCharacter = 0;
                storyCar = 0;
                saveGame();

                changeScene(GameData.mainMenuScene);
            }else{
                saveGame();
                changeScene(GameData.newCarScene);
                // Assigned after changeScene, so changeScene still sees the previous newCar.
                newCar = 3;
            }
            return;
        }
        // The text rises 3 px a frame; from textTop 320 it reaches 20 after 100 frames.
        textTop -= 3;

        if (textTop < 20) {
            textTop = 20;
            // After the text settles, it holds for about 30 more ticks before leaving. holdTicks
            // has to start low for that hold to happen.
            holdTicks++;
            if (holdTicks > 30) {
                if (unlocked[3]) {
                    level = 0;
                    storyCharacter = 0;
                    storyCar = 0;
                    saveGame();
                    changeScene(GameData.mainMenuScene);
                }else {
                    saveGame();
                    changeScene(GameData.newCarScene);
                    newCar = 3;
                }
            }
        }

    }
    /**
     * Confirm screen for the option in newCar, with the confirm label on one soft key and none
     * on the other.
     */
    private void updateNewCar() {

        if (leftSoftKeyText != GameData.confirmText) {
            leftSoftKeyText = GameData.confirmText;
        }
        if (rightSoftKeyText != null) {
            rightSoftKeyText = null;
        }
        // Only the left soft key confirms. The car is added to the owned list before the save, so
        // the saved list includes it.
        if ((keyFlags & 0x80) == 128) {
            keyFlags = 0;
            addOwnedCar(newCar);
            // newCar must index into unlocked.
            unlocked[newCar] = true;
            // In story mode, receiving the car also restarts the story at station 0.
            if (gameMode == 1) {
                this.level = 0;
                this.storyCharacter = 0;
                this.storyCar = 0;
            }
            saveGame();
            changeScene(GameData.mainMenuScene);
        }
        // blinkPhase makes paint alternate the title between red and black.
        blinkPhase++;
        blinkPhase %= 4;
    }
   
  /**
   * Draws a box framed by the eight GameData.tileRects pieces, centred on the 240x320 screen. Rows 0, 2, 4
   * and 6 are corners, rows 1 and 5 repeat across the top and bottom, and rows 3 and 7 repeat down
   * the sides. Each row gives source x, y, width and height.
   */
  private void drawDialog()
  {
   int position;
   // Shift binds looser than subtraction, so this is (240 - 2 * w0 - columnsOpen * w1) / 2. With
   // a corner width of 8, an edge width of 16 and columnsOpen 10 this gives (240 - 16 - 160) / 2
   // = 32.
   int offX = 240 - (GameData.tileRects[0][2]<< 1)- (columnsOpen * GameData.tileRects[1][2]) >> 1;
   int offY = 320 - (GameData.tileRects[0][3] << 1)- (rowsOpen * GameData.tileRects[3][3]) >> 1;

   // Dark fill behind the frame, starting 8 px in from its corner.
   graphics.setColor(1514012);
   graphics.fillRect(offX + 8, offY + 8, GameData.tileRects[0][2] + (columnsOpen * GameData.tileRects[1][2]), GameData.tileRects[0][3] + (rowsOpen * GameData.tileRects[3][3]));
    
   // Top-left corner at the frame origin; the top-right corner comes after the run of top edge
   // tiles.
   drawImageRegion(this.graphics, dialogFrameImage, GameData.tileRects[0][0], GameData.tileRects[0][1], GameData.tileRects[0][2], GameData.tileRects[0][3], offX, offY);
   drawImageRegion(this.graphics, this.dialogFrameImage, GameData.tileRects[2][0], GameData.tileRects[2][1], GameData.tileRects[2][2], GameData.tileRects[2][3], offX + GameData.tileRects[0][2] + (columnsOpen * GameData.tileRects[1][2]), offY);
     
   // columnsOpen top and bottom edge tiles are laid side by side between the corners.
   for (int i = 0; i < columnsOpen; ++i)
   {
    drawImageRegion(this.graphics, this.dialogFrameImage, GameData.tileRects[1][0], GameData.tileRects[1][1], GameData.tileRects[1][2], GameData.tileRects[1][3], offX + GameData.tileRects[0][2] + i * GameData.tileRects[1][2], offY);
    drawImageRegion(this.graphics, this.dialogFrameImage, GameData.tileRects[5][0], GameData.tileRects[5][1], GameData.tileRects[5][2], GameData.tileRects[5][3], offX + GameData.tileRects[0][2] + i * GameData.tileRects[1][2], offY + GameData.tileRects[0][3] + (rowsOpen * GameData.tileRects[3][3]));
   }
    
   // rowsOpen side tiles are stacked between the top and bottom corners.
   for (int i = 0; i < rowsOpen; ++i)
   {
    drawImageRegion(this.graphics, this.dialogFrameImage, GameData.tileRects[3][0], GameData.tileRects[3][1], GameData.tileRects[3][2], GameData.tileRects[3][3], offX, offY + GameData.tileRects[0][3] + i * GameData.tileRects[3][3]);
    drawImageRegion(this.graphics, this.dialogFrameImage, GameData.tileRects[7][0], GameData.tileRects[7][1], GameData.tileRects[7][2], GameData.tileRects[7][3], offX + GameData.tileRects[0][2] + (columnsOpen * GameData.tileRects[1][2]), offY + GameData.tileRects[0][3] + i * GameData.tileRects[3][3]);
   }
    
   // The bottom corners go below the column of side tiles.
   drawImageRegion(this.graphics, this.dialogFrameImage, GameData.tileRects[4][0], GameData.tileRects[4][1], GameData.tileRects[4][2], GameData.tileRects[4][3], offX, offY + GameData.tileRects[0][3] + (rowsOpen * GameData.tileRects[3][3]));
   drawImageRegion(this.graphics, this.dialogFrameImage, GameData.tileRects[6][0], GameData.tileRects[6][1], GameData.tileRects[6][2], GameData.tileRects[6][3], offX + GameData.tileRects[0][2] + (columnsOpen * GameData.tileRects[1][2]), offY + GameData.tileRects[0][3] + (rowsOpen * GameData.tileRects[3][3]));
    
   // the contents are drawn only once the frame has fully opened
   if (this.columnsLimit != this.columnsOpen)
   {
    return;
   }
    
   // The about page covers the whole screen in black instead of using the box, with its text
   // starting at y 20.
   if (dialogId == 6)
   {
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, 240, 320);
    offY = 20;
    this.graphics.setColor(GameData.fillColor);
    
    // At most linesPerPage lines are shown from scrollOffset, and never past the end of lines.
    for (int i = scrollOffset; i < scrollOffset + this.linesPerPage && i < this.lines.length; ++i)
    {
     this.drawText(this.lines[i], this.graphics, GameData.fillColor, 10, offY);
     offY += this.lineHeight + 1;
    }
     
    // The up arrow shows whenever earlier lines are hidden.
    if (scrollOffset != 0)
    {
     this.drawImageRegion(this.graphics, this.arrowImage4, GameData.arrowRects[0][0], GameData.arrowRects[0][1], GameData.arrowRects[0][2], GameData.arrowRects[0][3], 240 - GameData.arrowRects[0][2] >> 1, 10);
    }
     
    // The down arrow shows while lines remain below the page, counted against the non-null lines
    // in lineCount.
    if (scrollOffset + this.linesPerPage < this.lineCount)
    {
     this.drawImageRegion(this.graphics, this.arrowImage4, GameData.arrowRects[0][0], GameData.arrowRects[0][1], GameData.arrowRects[0][2], GameData.arrowRects[0][3], 240 - GameData.arrowRects[0][2] >> 1, 300, 1);
    }
   }
    
   else if (dialogId == 2)
   {
    // Volume row: the label ends at x 120, the left arrow starts at 120, and the number and right
    // arrow follow it; the row is centred vertically.
    offY = 320 - this.lineHeight >> 1;
    offX = 120 - this.font.stringWidth(GameData.volumeLabel);
    this.drawText(GameData.volumeLabel, this.graphics, GameData.fillColor, offX, offY);
     
    // The left arrow is hidden at volume 0 and the right one at 9, so the arrows show which way
    // can still change.
    if (this.volume != 0)
    {
     this.drawImageRegion(this.graphics, this.arrowImage4, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 120, offY, 2);
    }
     
    position = 120 + GameData.arrowRects[1][2] + 5;
    // drawNumber puts the last digit at x and steps 11 px left for each earlier digit, so numbers
    // are right-aligned on x.
    this.drawNumber(this.graphics, position, offY, this.volume);
    position += 17;
     
    if (this.volume != 9)
    {
     this.drawImageRegion(this.graphics, this.arrowImage4, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], position, offY);
    }
   }
   else if (dialogId == 5)
   {
    // The title is drawn twice, in outlineColor and then in fillColor 1 px right and down, to give
    // it a shadow.
    this.drawText(GameData.rankingText, this.graphics, GameData.outlineColor, 240 - this.font.stringWidth(GameData.rankingText) >> 1, 20);
    this.drawText(GameData.rankingText, this.graphics, GameData.fillColor, (240 - this.font.stringWidth(GameData.rankingText) >> 1) + 1, 21);
    
    position = 20 + (this.lineHeight + 12);
    this.graphics.setColor(GameData.fillColor);
    this.graphics.drawRect(70, position, 100, 34);
    this.graphics.drawRect(72, position + 2, 96, 30);
    this.graphics.drawLine(10, position - 5, 230, position - 5);
     
    // Both arrows are the same sprite; the left one is drawn with flag 2. Half of arrowOffset pushes
    // them away from the 70 to 170 selector box.
    this.drawImageRegion(this.graphics, this.arrowImage4, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 60 - GameData.arrowRects[1][2] - this.arrowOffset / 2, position + 10, 2);
    this.drawImageRegion(this.graphics, this.arrowImage4, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 180 + this.arrowOffset / 2, position + 10);
    position += 10;
    this.drawText(GameData.trackNames[this.rankingTrack], this.graphics, 41710, 240 - this.font.stringWidth(GameData.trackNames[this.rankingTrack]) >> 1, position);
    position += GameData.moodRects[0][3] + 21;
    this.graphics.drawLine(10, position - 5, 230, position - 5);
    this.drawText(GameData.rankingHeaders[0], this.graphics, GameData.outlineColor, 30 - (this.font.stringWidth(GameData.rankingHeaders[0]) >> 1), position);
    this.drawText(GameData.rankingHeaders[0], this.graphics, GameData.fillColor, 31 - (this.font.stringWidth(GameData.rankingHeaders[0]) >> 1), position + 1);
    this.drawText(GameData.rankingHeaders[1], this.graphics, GameData.outlineColor, 100 - (this.font.stringWidth(GameData.rankingHeaders[1]) >> 1), position);
    this.drawText(GameData.rankingHeaders[1], this.graphics, GameData.fillColor, 101 - (this.font.stringWidth(GameData.rankingHeaders[1]) >> 1), position + 1);
    this.drawText(GameData.rankingHeaders[2], this.graphics, GameData.outlineColor, 180 - (this.font.stringWidth(GameData.rankingHeaders[2]) >> 1), position);
    this.drawText(GameData.rankingHeaders[2], this.graphics, GameData.fillColor, 181 - (this.font.stringWidth(GameData.rankingHeaders[2]) >> 1), position + 1);
    position += this.lineHeight + 8;
    // offY is reused as the row spacing: the height left above y 300 is split into five rows. With
    // position at 120 the rows are 36 px apart.
    offY = (300 - position) / 5;
    
    for (int i = 0; i < this.bestScores[this.rankingTrack].length; ++i)
    {
     // The highlight bar only appears when the shown theme is the road's own theme.
     if (this.newRecordRow == i && this.road.themeId == this.rankingTrack)
     {
      this.graphics.setColor(5723991);
      this.graphics.fillRect(12, position + (i * offY) - 4, 216, this.lineHeight + 8);
     }
      
     // The row number comes from the loop, so rows are numbered 1 to 5 whatever scores they hold.
     this.drawNumber(this.graphics, 30, position + (i * offY), i + 1);
      
     // -1 marks an empty row, which shows a zero time and a dash for the name.
     if (this.bestScores[this.rankingTrack][i] == -1)
     {
      this.drawTime(this.graphics, 80, position + (i * offY), 0, 7);
      this.drawText(GameData.dashText, this.graphics, GameData.outlineColor, 180, position + (i * offY));
      this.drawText(GameData.dashText, this.graphics, GameData.fillColor, 181, position + (i * offY) + 1);
     }
     else
     {
      this.drawTime(this.graphics, 80, position + (i * offY), this.bestScores[this.rankingTrack][i], 7);
      this.drawText(this.bestNames[this.rankingTrack][i], this.graphics, GameData.outlineColor, 180 - (this.font.stringWidth(this.bestNames[this.rankingTrack][i]) >> 1), position + (i * offY));
      this.drawText(this.bestNames[this.rankingTrack][i], this.graphics, GameData.fillColor, 181 - (this.font.stringWidth(this.bestNames[this.rankingTrack][i]) >> 1), position + (i * offY) + 1);    
     }
    }
   }
    
   else if (dialogId == 3)
   {
    // Help dialog: the topic name sits in the selector box between two pulsing arrows, with that
    // topic's lines below and scroll arrows when more lines exist above or below.
    this.drawText(GameData.helpTitle, this.graphics, GameData.outlineColor, 240 - this.font.stringWidth(GameData.helpTitle) >> 1, 20);
    this.drawText(GameData.helpTitle, this.graphics, GameData.fillColor, (240 - this.font.stringWidth(GameData.helpTitle) >> 1) + 1, 21);
    position = 20 + (this.lineHeight + 12);
    this.graphics.setColor(GameData.fillColor);
    this.graphics.drawRect(70, position, 100, 34);
    this.graphics.drawRect(72, position + 2, 96, 30);
    this.graphics.drawLine(10, position - 5, 230, position - 5);
    this.drawImageRegion(this.graphics, this.arrowImage4, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 60 - GameData.arrowRects[1][2] - this.arrowOffset / 2, position + 10, 2);
    this.drawImageRegion(this.graphics, this.arrowImage4, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 180 + this.arrowOffset / 2, position + 10);
    position += 10;
    this.drawText(GameData.helpMenuItems[this.categoryIndex], this.graphics, GameData.fillColor, 240 - this.font.stringWidth(GameData.helpMenuItems[this.categoryIndex]) >> 1, position);
    position += this.lineHeight + 21;
    this.graphics.drawLine(10, position - 5, 230, position - 5);

    int lineY = 114;
    int visibleLines;

    // visibleLines is how many lines fit in 186 px; with a lineHeight of 14 that is 186 / 15 = 12. It is
    // capped at length - 1 for short topics.
    if ((visibleLines = 186 / (this.lineHeight + 1)) >= this.helpTexts[this.categoryIndex].length)
    {
     visibleLines = this.helpTexts[this.categoryIndex].length - 1;
    }
     
    // The up arrow appears once the topic has scrolled.
    if (this.pageIndex != 0)
    {
     this.drawImageRegion(this.graphics, this.arrowImage4, GameData.arrowRects[0][0], GameData.arrowRects[0][1], GameData.arrowRects[0][2], GameData.arrowRects[0][3], 240 - GameData.arrowRects[0][2] >> 1, 104);
    }
     
    if (this.pageIndex + visibleLines < this.helpTexts[this.categoryIndex].length)
    {
     this.drawImageRegion(this.graphics, this.arrowImage4, GameData.arrowRects[0][0], GameData.arrowRects[0][1], GameData.arrowRects[0][2], GameData.arrowRects[0][3], 240 - GameData.arrowRects[0][2] >> 1, 300, 1);
    }
     
    for (int lineIndex = this.pageIndex; lineIndex < this.pageIndex + visibleLines; ++lineIndex)
    {
     // A null line draws nothing but still takes up a row, since lineY advances below.
     if (this.helpTexts[this.categoryIndex][lineIndex] != null)
     {
      // '@' followed by a digit stands for a picture
      if (this.helpTexts[this.categoryIndex][lineIndex].charAt(0) == 64)
      {
       // charAt(1) - 48 turns the digit into an index into itemImages, which has six slots, so
       // only digits 0 to 5 are valid.
       this.drawImage(this.graphics, this.itemImages[this.helpTexts[this.categoryIndex][lineIndex].charAt(1) - 48], 240 - this.itemImages[this.helpTexts[this.categoryIndex][lineIndex].charAt(1) - 48].getWidth() >> 1, lineY + 10);
      }
      else
      {
       this.drawText(this.helpTexts[this.categoryIndex][lineIndex], this.graphics, GameData.outlineColor, 20, lineY);
       this.drawText(this.helpTexts[this.categoryIndex][lineIndex], this.graphics, GameData.fillColor, 21, lineY + 1);
      }
     }
      
     lineY += this.lineHeight + 1;
    }
   }
    
   else if (dialogId == 26)
   {
    int imageY, textX;
    int textY;

    // A hint without the '@' prefix is drawn as a single line two text lines below the box top.
    if (this.message.charAt(0) != 64)
    {
     textY = this.boxY + (this.lineHeight << 1) + 5;
     textX = this.boxX + 15;
     this.drawText(this.message, this.graphics, GameData.outlineColor, textX, textY);
     this.drawText(this.message, this.graphics, GameData.fillColor, textX + 1, textY + 1);
    }
    else
    {
     // picture first, then the text starting after the "@N" prefix
     imageY = this.boxY + 5;
     this.drawImage(this.graphics, this.itemImages[this.message.charAt(1) - 48], 240 - this.itemImages[this.message.charAt(1) - 48].getWidth() >> 1, imageY);
     textY = imageY + (this.itemImages[this.message.charAt(1) - 48].getHeight() + 3);
     textX = this.boxX + 15;

     // The text starts at index 3, after the two-character '@' prefix and the character that
     // follows it.
     for (int i = 3; i < this.message.length(); ++i)
     {
      if (this.message.charAt(i) == 0xA)// newline
      {
       textX = this.boxX + 15;
       textY += this.lineHeight + 1;
       textY += this.lineHeight + 1;
      }
      else
      {
       this.graphics.setColor(GameData.outlineColor);
       this.drawChars(this.message, this.graphics, i, 1, textX, textY);
       this.graphics.setColor(GameData.fillColor);
       this.drawChars(this.message, this.graphics, i, 1, textX + 1, textY + 1);
       textX += this.cellWidth;

       // Wraps when the next character would come within 25 px of the box's right edge.
       if (textX > this.boxX + this.boxWidth - 25)
       {
        textX = this.boxX + 15;
        textY += this.lineHeight + 1;
       }
      }
     }
    }
   }
    
   else if (dialogId == 16)
   {
    // Lap results: the portrait is left of centre and the rank label is right of it, both at y
    // 100.
    this.drawImage(this.graphics, this.playerPortraitImage, 120 - this.playerPortraitImage.getWidth() - 10, 100);
    this.drawImageRegion(this.graphics, this.panelImage, GameData.smallIconRects[0][0], GameData.smallIconRects[0][1], GameData.smallIconRects[0][2], GameData.smallIconRects[0][3], 120, 100);
    // The label is built from three pieces: rect 0, the rect for units[0].rank + 3, then rect
    // 2, each placed after the previous one's width.
    this.drawImageRegion(this.graphics, this.panelImage, GameData.smallIconRects[this.units[0].rank + 3][0], GameData.smallIconRects[this.units[0].rank + 3][1], GameData.smallIconRects[this.units[0].rank + 3][2], GameData.smallIconRects[this.units[0].rank + 3][3], 120 + GameData.smallIconRects[0][2], 100);
    this.drawImageRegion(this.graphics, this.panelImage, GameData.smallIconRects[2][0], GameData.smallIconRects[2][1], GameData.smallIconRects[2][2], GameData.smallIconRects[2][3], 120 + GameData.smallIconRects[0][2] + GameData.smallIconRects[this.units[0].rank + 3][2], 100);
    
    position = 100 + this.playerPortraitImage.getHeight();
    // Total race time, 20 px above the bottom of the portrait.
    this.drawTime(this.graphics, 120, position - 20, units[0].getRaceTime(), 8);
    position += 10; 

    // Rows appear one per lapRowsShown step, never more than lapTimes has entries.
    for (int row = 0; row < this.lapRowsShown && row < this.lapTimes.length; ++row)
    {
     // Each lap row is indented by the marker's width, so the marker has room to its left.
     int labelX = 20 + this.arrowImage3.getWidth();
     this.drawImageRegion(this.graphics, this.panelImage, GameData.smallIconRects[0][0], GameData.smallIconRects[0][1], GameData.smallIconRects[0][2], GameData.smallIconRects[0][3], labelX, position);
     labelX += GameData.smallIconRects[0][2];
     this.drawImageRegion(this.graphics, this.panelImage, GameData.smallIconRects[row + 4][0], GameData.smallIconRects[row + 4][1], GameData.smallIconRects[row + 4][2], GameData.smallIconRects[row + 4][3], labelX, position);
     labelX += GameData.smallIconRects[row + 4][2];
     this.drawImageRegion(this.graphics, this.panelImage, GameData.smallIconRects[1][0], GameData.smallIconRects[1][1], GameData.smallIconRects[1][2], GameData.smallIconRects[1][3], labelX, position);
     this.drawTime(this.graphics, 120, position, this.lapTimes[row], 8);

     // The marker only shows on row bestLap once lapRowsShown reaches 4 and there is more than one
     // row.
     if (row == this.bestLap && this.lapTimes.length > 1 && this.lapRowsShown == 4)
     {
      this.drawImage(this.graphics, this.arrowImage3, 20, position);
     }

     // Lap rows are 30 px apart.
     position += 30;
    }
   }
   else if (dialogId == 15)
   {
    // A single centred line of text, with the shadow copy first.
    this.drawText(this.message, this.graphics, GameData.outlineColor, 240 - this.font.stringWidth(this.message) >> 1, 320 - this.lineHeight >> 1);
    this.drawText(this.message, this.graphics, GameData.fillColor, (240 - this.font.stringWidth(this.message) >> 1) + 1, (320 - this.lineHeight >> 1) + 1); 
   }
   else if (dialogId == 8)
   {
    // Briefing text is placed one cell at a time inside 15 px margins and wraps before the box
    // edge.
    offX = this.boxX + 15;
    offY = this.boxY + 6;
    int wrapWidth = this.boxWidth - 30;
    
    this.graphics.setColor(GameData.fillColor);

    int cx = offX;
    int cy = offY;

    for (int i = 0; i < this.message.length(); ++i)
    {
     char character = message.charAt(i);

     if (character == 0xA)
     {
      // every line break switches the colour by the blink phase
      if (this.blinkPhase / 2 == 0)
      {
       this.graphics.setColor(0xFF0000);
      }
      else
      {
       this.graphics.setColor(0xFFFFFF);
      }

      cx = offX;
      cy += (this.lineHeight + 1);
     }
     else
     {
      this.drawChars(this.message, this.graphics, i, 1, cx, cy);
      cx += this.cellWidth;

      if (cx >= offX + wrapWidth)
      {
       cx = offX;
       cy += this.lineHeight + 1;
      }
      
     }
    }  
   }
   else
   {
    // offX is reused as the y of the bottom choice line, 2 px plus one text line above the box
    // bottom. Choices are drawn from the last one upward, lineHeight + 3 apart.
    offX = this.boxY + this.boxHeight - 2 - this.lineHeight;

    if (this.choiceTexts != null)
    {
     for (int i = this.choiceTexts.length - 1; i >= 0; --i)
     {
      position = 240 - this.font.stringWidth(this.choiceTexts[i]) >> 1;
      offY = offX;
      this.drawText(this.choiceTexts[i], this.graphics, GameData.outlineColor, position - 1, offY - 1);
      this.drawText(this.choiceTexts[i], this.graphics, GameData.fillColor, position, offY);
       
      // The highlighted choice gets an arrow on each side, 10 px from its text, the left one drawn
      // flipped.
      if (i == this.choiceIndex)
      {
       this.drawImageRegion(this.graphics, this.arrowImage4,GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], position - 10 - GameData.arrowRects[1][2], offY, 2);
       this.drawImageRegion(this.graphics, this.arrowImage4, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], position + this.font.stringWidth(this.choiceTexts[i]) + 10, offY);
      }
       
      offX -= this.lineHeight + 3;
     }
    }
     
    position = this.boxX + 15;
    offX = this.boxY + 6;
    int wrapWidth = this.boxWidth - 30;
    
    // The message wraps inside 15 px margins, with its shadow 1 px up and to the left.
    if (this.message != null)
    {
     this.drawWrappedText(this.message, this.graphics, GameData.outlineColor, position - 1, offX - 1, wrapWidth);
     this.drawWrappedText(this.message, this.graphics, GameData.fillColor, position, offX, wrapWidth);
    }
   
    // Screen 20 adds the coins 80 px below the message top.
    if (dialogId == 20)
    {
     offX += 80;
     this.drawText(GameData.totalCoinLabel + this.coins, this.graphics, GameData.fillColor, position, offX - this.lineHeight - 5);
    }
   }
  }
   
  /**
   * Bits of flags already all set in appliedFlags are XORed off here and ORed back on at the end, so
   * appliedFlags always ends with every bit of flags set. Only the single-bit values 1, 2, 4, 8 and
   * 16 reset any state; combined values fall through the switch.
   */
  private void applyFlags(short flags)
  {

   if ((appliedFlags & flags) == flags)
   {
    appliedFlags ^= flags;
   }
    
   // Only single-bit values reset state here. Any call, single or combined, still sets dirtyFlags
   // bit 1 and records its bits in appliedFlags.
   switch(flags)
   {
    // Starts the select-screen slide: both grid column offsets and the name offset start 240 px
    // out, and the title and stat rows start 100 px out.
    case 1:
     slideStep = 0;
     slideOffsets[0] = 240;
     slideOffsets[1] = 240;
     slideOffsets[2] = 240;
     slideOffsets[3] = 100;
     break;
    // Starts the main-menu slide: updateMainMenu moves the rows in while cursorRow is not -1.
    case 4:
     cursorRow = 0;
     break;
    case 8:
     columnsOpen = 0;
     break;
    // Restarts the lap-results rows from none shown.
    case 16:
     lapRowTicks = 0;
     lapRowsShown = 0;
     break;
    // Puts the same start offsets in place as case 1, but marks the car grid as settled and leaves
    // slideStep alone.
    case 2:
     fadeStep2 = -1;
     slideOffsets[0] = 240;
     slideOffsets[1] = 240;
     slideOffsets[2] = 240;
     slideOffsets[3] = 100;
   }
    
   // changeScene clears dirtyFlags and appliedFlags together, so both start clean in each scene.
   dirtyFlags |= 1;
   appliedFlags |= flags;
  }
   
   /**
    * Frames a panel over the bottom of the screen, from y 230 down, with the same tiles as the
    * dialogs. paint draws it while bit 2 of dirtyFlags is set, after everything else.
    */
   private void drawBottomPanel()
   {
    graphics.setColor(1514012);
    graphics.fillRect(3, 238, 234, 80);
    // Enough edge tiles to cover the 234 px width and side tiles for about 90 px, each rounded up
    // by one tile.
    byte cols = (byte) (234 / GameData.tileRects[1][2] + 1);
    byte rows = (byte) (90 / GameData.tileRects[3][3] + 1);
    
    for (int i = 0; i < cols; ++i)
    {
    drawImageRegion(this.graphics, dialogFrameImage, GameData.tileRects[1][0], GameData.tileRects[1][1], GameData.tileRects[1][2], GameData.tileRects[1][3], GameData.tileRects[0][0] + i * GameData.tileRects[1][2], 230);
    drawImageRegion(this.graphics, dialogFrameImage, GameData.tileRects[5][0], GameData.tileRects[5][1], GameData.tileRects[5][2], GameData.tileRects[5][3], GameData.tileRects[0][0] + i * GameData.tileRects[1][2], 320 - GameData.tileRects[5][3]);
    }
    
    for (int i = 0; i < rows; i++) 
    {
    drawImageRegion(this.graphics, dialogFrameImage, GameData.tileRects[3][0], GameData.tileRects[3][1], GameData.tileRects[3][2], GameData.tileRects[3][3], 0, 230 + GameData.tileRects[0][3] + i * GameData.tileRects[3][3]);
    drawImageRegion(this.graphics, dialogFrameImage, GameData.tileRects[7][0], GameData.tileRects[7][1], GameData.tileRects[7][2], GameData.tileRects[7][3], 240 - GameData.tileRects[7][2], 230 + GameData.tileRects[0][3] + i * GameData.tileRects[3][3]);
    }
    
    drawImageRegion(this.graphics, dialogFrameImage, GameData.tileRects[0][0], GameData.tileRects[0][1], GameData.tileRects[0][2], GameData.tileRects[0][3], 0, 230);
    drawImageRegion(this.graphics, dialogFrameImage, GameData.tileRects[4][0], GameData.tileRects[4][1], GameData.tileRects[4][2], GameData.tileRects[4][3], 0, 320 - GameData.tileRects[4][3]);
    drawImageRegion(this.graphics, dialogFrameImage, GameData.tileRects[2][0], GameData.tileRects[2][1], GameData.tileRects[2][2], GameData.tileRects[0][3], 240 - GameData.tileRects[2][2], 230);
    drawImageRegion(this.graphics, dialogFrameImage, GameData.tileRects[6][0], GameData.tileRects[6][1], GameData.tileRects[6][2], GameData.tileRects[6][3], 240 - GameData.tileRects[6][2], 320 - GameData.tileRects[6][3]);
   }
   
   /**
    * Buy screen. Up and down move through the buy list, and the stat bars animate toward the
    * selected car's base stats. Confirm either reports that the car is owned or too costly, or
    * asks through dialog 22, which makes the purchase. Back returns to the main menu.
    */
   private void updateShop()
   {
    int previousCardIndex = 0; 
    int i = 0;
     
    if (this.leftSoftKeyText != GameData.confirmText)
    {
     this.leftSoftKeyText = GameData.confirmText;
    }
    if (this.rightSoftKeyText != GameData.backText)
    {
     this.rightSoftKeyText = GameData.backText;
    }
    processTouch();
     
    if ((keyFlags & 128) == 128 || (keyFlags & 16) == 16)
    {
     // unlocked is indexed by car type, so the list position is mapped through availableTypes
     // first.
     if (this.unlocked[this.availableTypes[this.cardIndex]])
     {
      showDialog(15, GameData.alreadyBoughtText);
     }
     else
     {
      // addCoins with the negative price decides whether the card is affordable. When it accepts,
      // the same price is added straight back, so this step leaves the coins as they were and screen
      // 22 takes over.
      if (addCoins(-GameData.carPrices[availableTypes[cardIndex]]))
      {
       addCoins(GameData.carPrices[availableTypes[cardIndex]]);
       showDialog(22, GameData.buyConfirmQuestion);
      }
      else
      {
       showDialog(15, GameData.notEnoughCoinsText);
      }
     }
    }
    else
    {
     if ((keyFlags & 256) == 256)
     {
      changeScene(GameData.mainMenuScene);
     }
     else if ((keyFlags & 1) == 1)
     {
      // The old position is kept so the stat targets change only when the cursor actually moved.
      previousCardIndex = this.cardIndex;
      --this.cardIndex;
      
      // Moving left stops at the first card, and firstVisibleCard follows the cursor so it stays inside
      // the visible window.
      if (this.cardIndex < 0)
      {
       this.cardIndex = 0;
      }
      if (cardIndex < firstVisibleCard)
      {
       firstVisibleCard = cardIndex;
      } 
      
      if (previousCardIndex != this.cardIndex)
      {
       for (i = 0; i < targetStats.length; ++i)
       {
        targetStats[i] = GameData.carBaseStats[this.availableTypes[this.cardIndex]][i];
       }
        
       this.animStep = 0;
      }
     }
     else if ((keyFlags & 2) == 2)
     {
      previousCardIndex = this.cardIndex;
      ++this.cardIndex;
      
      if (this.cardIndex >= this.availableTypes.length)
      {
       this.cardIndex = (byte) (this.availableTypes.length - 1);
      }
      
      // The window of visibleCards cards scrolls one step when the cursor moves past its last slot.
      if (this.cardIndex >= this.firstVisibleCard + visibleCards)
      {
       ++firstVisibleCard;
      }
      
      if (previousCardIndex != this.cardIndex)
      {
       for (i = 0; i < targetStats.length; ++i)
       { 
        targetStats[i] = GameData.carBaseStats[this.availableTypes[this.cardIndex]][i];
       }
        
       this.animStep = 0;
      }
     }
    }
    // move the shown stats step by step towards the selected ones
    for (i = 0; i < targetStats.length; ++i)
    {
     if (currentStats[i] != targetStats[i])
     {
      ++animStep;
      
      // animStep grows once for every stat still moving, so with four moving stats it reaches 20
      // after five frames, and approach then snaps all of them to their targets.
      this.currentStats[i] = this.approach(this.currentStats[i], this.targetStats[i],20,animStep);
     }
    }
    // The banner, the frame counter and the key reset run every frame, whatever was pressed.
    tickBanner();
    ++this.animFrame;
    this.animFrame = (byte) (this.animFrame % 3);
    this.keyFlags = 0;
   }
   
   /**
    * Assumes ownedCarCount equals ownedCarTypes.length and ownedCarLevels.length and that both arrays are
    * non-null. A type already listed is ignored. Otherwise both arrays grow by one, and the new
    * type gets a row of four zero levels at the end.
    */
   private void addOwnedCar(byte type)
   {
    for (int idx = 0; idx < ownedCarTypes.length; idx++) {
     if (ownedCarTypes[idx] == type) {
      return;
     }
    }
    ++ownedCarCount;
    byte[][] tempLevels = new byte[ownedCarCount][4];
    // The grown array gets every existing row, and its last row stays at the four zero levels.
    System.arraycopy(ownedCarLevels, 0, tempLevels, 0, ownedCarLevels.length);
    for (int idx = 0; idx < ownedCarLevels.length; idx++) {
     System.arraycopy(ownedCarLevels[idx], 0, tempLevels[idx], 0, ownedCarLevels[idx].length);
    }
    for (int idx = 0; idx < 4; idx++) {
      tempLevels[ownedCarLevels.length][idx] = 0;
    }
    ownedCarLevels = tempLevels;
    byte[] tempTypes = new byte[ownedCarCount];
    System.arraycopy(ownedCarTypes, 0, tempTypes, 0, ownedCarTypes.length);
    // The new type goes last, matching the new last row of levels.
    tempTypes[ownedCarCount - 1] = type;
    ownedCarTypes = tempTypes;
 }

    /**
     * Opens the lap-results dialog 16; updateDialog then shows its rows one by one and moves on to
     * the name entry or the reward.
     */
    public final void showLapResults() {
        dialogType = 2;
        dialogSelection = -1;
        showDialog(16, null);
    }

    // Works out the reward for the finished race or mission and shows the result screen.
    private void checkRaceResult() {
        // A story station is passed by finishing at the rank in column 9 of its setup row or
        // better. level is raised before the reward is shown, so afterReward already sees the next
        // station.
        if (gameMode == 1) {
            if (units[0].rank <= GameData.storyRaceSetups[level][9]) {
                reward = GameData.trackRewards[level][1];
                // rewardStep is one fifth of the reward, for example 150 coins gives 30. It is set
                // before showDialog(20) so the result screen can use it.
                rewardStep = reward / 5;
                level++;
                showDialog(20, new StringBuffer().append(GameData.raceRewardLabel).append(reward).append(GameData.coinText).toString());
                return;
            }
            // A story loss offers retry through dialog 25.
            showDialog(25, new StringBuffer().append(GameData.taskResultTexts[1]).append(GameData.retryPrompts[0]).toString());
            return;
        } else if (gameMode == 2) {
            // A mission starts with a reward of 20, and any broken condition sets it to 0. The
            // race time is in hundredths, so it is divided by 100 before the seconds limit in
            // column 1: with a limit of 60, a time of 6150 gives 61 and fails.
            reward = 20;
            if (GameData.eventTable[levelIndex][1] != 0 && units[0].getRaceTime() / 100 >= GameData.eventTable[levelIndex][1]) {
                reward = 0;
            }
            if (GameData.eventTable[levelIndex][4] != -1 && missionCounts[0] > GameData.eventTable[levelIndex][4]) {
                reward = 0;
            }
            if (GameData.eventTable[levelIndex][5] != 0 && missionCounts[2] < GameData.eventTable[levelIndex][5]) {
                reward = 0;
            }
            if (GameData.eventTable[levelIndex][6] != 0 && units[0].rank > GameData.eventTable[levelIndex][6]) {
                reward = 0;
            }
            if (GameData.eventTable[levelIndex][8] != 0 && missionCounts[1] < GameData.eventTable[levelIndex][8]) {
                reward = 0;
            }
            if (reward == 0) {
                showDialog(25, new StringBuffer().append(GameData.taskResultTexts[1]).append(GameData.retryPrompts[0]).toString());
            } else if (visited[levelIndex]) {
                changeScene(GameData.missionSelectScene);
            } else {
                // The first pass pays the mission's listed reward in place of the 20 used for the
                // checks.
                reward = GameData.missionRewardRanges[levelIndex][1];
                rewardStep = reward / 5;
                showDialog(20, new StringBuffer().append(GameData.raceRewardLabel).append(reward).append(GameData.coinText).toString());
            }
        } else {
            reward = 0;
            if (units[0].rank < 4) {
                // Only ranks 1 to 3 earn a prize. The row is picked by field size (units.length -
                // 2) and the column by (rank - 1) * 2 + 1, because shift binds looser than minus.
                // For example, rank 2 in a four-car field reads freeRacePrizes[2][3]. A zero entry
                // still leads to the no-prize screen.
                reward = GameData.freeRacePrizes[units.length - 2][(units[0].rank - 1 << 1) + 1];
            }
            if (reward == 0) {
                showDialog(24, null);
                return;
            }
            rewardStep = reward / 5;
            showDialog(20, new StringBuffer().append(GameData.raceRewardLabel).append(reward).append(GameData.coinText).toString());
        }
    }

    /**
     * Character select. Left and right step through the eight characters, wrapping at the ends,
     * while up and down jump between the two rows of four by moving the index by 4. The
     * description below restarts on each change and scrolls up one pixel a frame.
     */
    private void updateCharacterSelect() {
        if (leftSoftKeyText != GameData.confirmText) {
            leftSoftKeyText = GameData.confirmText;
        }
        if (rightSoftKeyText != GameData.backText) {
            rightSoftKeyText = GameData.backText;
        }
        if ((keyFlags & 0x80) == 0x80 || (keyFlags & 0x10) == 0x10) {
            if (gameMode == 1) {
                // The chosen character is only kept in storyCharacter for mode 1.
                storyCharacter = characterIndex;
            }
            // Either confirm key goes on to car select in every mode.
            changeScene(GameData.carSelectScene);
        } else if ((keyFlags & 0x100) == 0x100) {
            changeScene(GameData.mainMenuScene);
        } else if ((keyFlags & 4) == 4) {
            characterIndex--;
            if (characterIndex < 0) {
                characterIndex = (byte) (characterCount - 1);
            }
            // Each new selection restarts the description at y offset 30. descriptionHeight is set to
            // the wrapped text height, so the scroll knows when the text has fully left.
            descriptionY = 30;
            descriptionHeight = wrappedHeight(GameData.characterDescriptions[characterIndex], GameData.hudPositions[2][2]);
        } else if ((keyFlags & 1) == 1) {
            if (characterIndex > 3) {
                characterIndex -= 4;
            } else {
                characterIndex += 4;
            }
            descriptionY = 30;
            descriptionHeight = wrappedHeight(GameData.characterDescriptions[characterIndex], GameData.hudPositions[2][2]);
        } else if ((keyFlags & 8) == 8) {
            characterIndex++;
            if (characterIndex >= characterCount) {
                characterIndex = 0;
            }
            descriptionY = 30;
            descriptionHeight = wrappedHeight(GameData.characterDescriptions[characterIndex], GameData.hudPositions[2][2]);
        } else if ((keyFlags & 2) == 2) {
            if (characterIndex > 3) {
                characterIndex -= 4;
            } else {
                characterIndex += 4;
            }
            descriptionY = 30;
            descriptionHeight = wrappedHeight(GameData.characterDescriptions[characterIndex], GameData.hudPositions[2][2]);
        }
        // The description rises 1 px a frame; once its whole estimated height has passed above the
        // top it starts again at 0.
        descriptionY--;
        if (descriptionY < -descriptionHeight) {
            descriptionY = 0;
        }
        tickBanner();
        animFrame++;
        animFrame %= 3;
        blinkFlag = true;
        blinkPhase++;
        blinkPhase %= 4;
        keyFlags = 0;
    }

    /**
     * Track select. focusedRow chooses which value left and right change: the track from 0 to 5,
     * the opponents from 1 to 7 or the laps from 1 to 3, each wrapping at its ends. Up and down
     * move the focus, and confirm starts the race.
     */
    private void updateTrackSelect() {
        if (leftSoftKeyText != GameData.confirmText) {
            leftSoftKeyText = GameData.confirmText;
        }
        if (rightSoftKeyText != GameData.backText) {
            rightSoftKeyText = GameData.backText;
        }
        if ((keyFlags & 0x80) == 0x80 || (keyFlags & 0x10) == 0x10) {
            changeScene(GameData.raceScene);
        } else if ((keyFlags & 0x100) == 0x100) {
            changeScene(GameData.carSelectScene);
        } else if ((keyFlags & 4) == 4) {
            if (focusedRow == 0) {
                trackIndex--;
                if (trackIndex < 0) {
                    trackIndex = 5;
                }
            } else if (focusedRow == 1) {
                opponentCount--;
                if (opponentCount < 1) {
                    opponentCount = 7;
                }
            } else {
                // The lap count lives on RoadScene, where the race reads it when the scene loads.
                RoadScene.lapCount--;
                if (RoadScene.lapCount < 1) {
                    RoadScene.lapCount = 3;
                }
            }
        } else if ((keyFlags & 1) == 1) {
            focusedRow--;
            if (focusedRow < 0) {
                focusedRow = 2;
            }
        } else if ((keyFlags & 8) == 8) {
            if (focusedRow == 0) {
                trackIndex++;
                if (trackIndex > 5) {
                    trackIndex = 0;
                }
            } else if (focusedRow == 1) {
                opponentCount++;
                if (opponentCount > 7) {
                    opponentCount = 1;
                }
            } else {
                RoadScene.lapCount++;
                if (RoadScene.lapCount > 3) {
                    RoadScene.lapCount = 1;
                }
            }
        } else if ((keyFlags & 2) == 2) {
            focusedRow++;
            if (focusedRow > 2) {
                focusedRow = 0;
            }
        }
        blinkPhase++;
        blinkPhase %= 4;
        animFrame++;
        animFrame %= 3;
        tickBanner();
        keyFlags = 0;
    }

    /**
     * Mission list of 30 missions with four rows on screen. Left and right jump by four missions
     * and up and down by one, and the visible window follows the selection. Confirm starts the
     * selected mission's race.
     */
    private void updateLevelSelectInput() {
        if (leftSoftKeyText != GameData.confirmText) {
            leftSoftKeyText = GameData.confirmText;
        }
        if (rightSoftKeyText != GameData.backText) {
            rightSoftKeyText = GameData.backText;
        }
        if ((keyFlags & 0x80) == 0x80 || (keyFlags & 0x10) == 0x10) {
            // -1 means no mission is selected, so confirm does nothing.
            if (levelIndex != -1) {
                changeScene(GameData.raceScene);
            }
        } else if ((keyFlags & 0x100) == 0x100) {
            // Back returns to a different scene depending on fromStoryMap.
            changeScene(fromStoryMap ? GameData.storyMapScene : GameData.mainMenuScene);
        } else if ((keyFlags & 4) == 4) {
            levelIndex -= 4;
            if (levelIndex < 0) {
                levelIndex = 0;
            }
            firstVisibleMission -= 4;
            if (firstVisibleMission < 0) {
                firstVisibleMission = 0;
            }
            missionTextScroll = 0;
        } else if ((keyFlags & 1) == 1) {
            levelIndex--;
            if (levelIndex < firstVisibleMission) {
                // The window moves up by four rows, or just to 0 when fewer than four are above; a
                // first row of 2 moves to 0.
                firstVisibleMission -= firstVisibleMission - 4 < 0 ? firstVisibleMission : 4;
            }
            if (levelIndex < 0) {
                levelIndex = 0;
            }
            missionTextScroll = 0;
        } else if ((keyFlags & 8) == 8) {
            levelIndex += 4;
            if (levelIndex > 29) {
                levelIndex = 29;
            }
            firstVisibleMission += 4;
            if (firstVisibleMission > 26) {
                firstVisibleMission = 26;
            }
            missionTextScroll = 0;
        } else if ((keyFlags & 2) == 2) {
            levelIndex++;
            if (levelIndex > firstVisibleMission + 3) {
                // The window moves down by four, but never past 26: a first row of 24 moves by 26
                // - 24 = 2.
                firstVisibleMission += firstVisibleMission + 4 >= 28 ? 26 - firstVisibleMission : 4;
            }
            if (levelIndex > 29) {
                levelIndex = 29;
            }
            missionTextScroll = 0;
            if (firstVisibleMission > 26) {
                firstVisibleMission = 26;
            }
        }
        // Scroll the description of the selected mission.
        if (levelIndex != -1) {
            // Any selection change resets missionTextScroll so the description restarts. It wraps once the
            // text has moved fully past: its width plus the 180-pixel clip.
            missionTextScroll += 5;
            if (missionTextScroll > font.stringWidth(GameData.missionDescriptions[levelIndex]) + 180) {
                missionTextScroll = 0;
            }
        }
        tickBanner();
        animFrame++;
        animFrame %= 3;
        keyFlags = 0;
    }

    // Turns a touch on the left or right soft key area into the matching key flag.
    private void processTouch() {
        // The soft key boxes sit at the bottom corners of the 240x320 screen, using the size
        // stored in softKeyRects[0]. The left box starts at x 0 and the right box ends at the right
        // edge.
        int softKeyY = 319 - GameData.softKeyRects[0][3];
        int rightKeyX = 240 - GameData.softKeyRects[0][2];
        // A touch is only read while soundOn and touchPending are both set. It is consumed once,
        // hit or miss.
        if (soundOn && touchPending) {
            // A touch on the left box acts like the left soft key, but only while a left label is
            // shown; the right box works the same way.
            if (leftSoftKeyText != null && inRect(touchPosition[0], touchPosition[1], 0, softKeyY, GameData.softKeyRects[0][2], GameData.softKeyRects[0][3])) {
                keyFlags |= 0x80;
            } else if (rightSoftKeyText != null && inRect(touchPosition[0], touchPosition[1], rightKeyX, softKeyY, GameData.softKeyRects[0][2], GameData.softKeyRects[0][3])) {
                keyFlags |= 0x100;
            }
            touchPending = false;
        }
    }

    /**
     * Draws character select: the title panel slides down into place, the portrait grid closes in
     * from both sides, and the highlighted portrait, its name, its clipped scrolling description
     * and the banner follow.
     */
    private void drawCharacterSelect() {
        graphics.setColor(0xB54BC);
        graphics.fillRect(0, 0, 240, 320);
        drawScrollPanel((240 - titleBarImages[0].getWidth()) >> 1, 0 - slideOffsets[3], 180, GameData.characterSelectTitle, titleBarImages[1], titleBarImages[2], 0);
        for (int i = 0; i < GameData.characterPortraitPositions.length; i++) {
            // Columns 0 and 3 move by slideOffsets[0], and columns 1 and 2 by slideOffsets[1].
            // The left pair is shifted left and the right pair right, so the grid closes in from
            // both sides.
            if ((i % 4) == 0) {
                drawImage(graphics, portraitImages[i], GameData.characterPortraitPositions[i][0] - slideOffsets[0], GameData.characterPortraitPositions[i][1]);
            } else if ((i % 4) == 1) {
                drawImage(graphics, portraitImages[i], GameData.characterPortraitPositions[i][0] - slideOffsets[1], GameData.characterPortraitPositions[i][1]);
            } else if ((i % 4) == 2) {
                drawImage(graphics, portraitImages[i], GameData.characterPortraitPositions[i][0] + slideOffsets[1], GameData.characterPortraitPositions[i][1]);
            } else {
                drawImage(graphics, portraitImages[i], GameData.characterPortraitPositions[i][0] + slideOffsets[0], GameData.characterPortraitPositions[i][1]);
            }
            if (i == characterIndex && blinkFlag) {
                drawImageRegion(graphics, highlightImage, 0, 0, highlightImage.getWidth(), highlightImage.getHeight(), GameData.characterPortraitPositions[i][0] - 3, GameData.characterPortraitPositions[i][1] - 3);
            }
        }
        drawText(GameData.characterNames[characterIndex], graphics, 0xFFE400, GameData.hudPositions[1][0] + 10, GameData.hudPositions[1][1]);
        // The description is drawn only while dirtyFlags is 0, clipped to the box in hudPositions
        // row 2.
        if (dirtyFlags == 0) {
            graphics.setClip(GameData.hudPositions[2][0], GameData.hudPositions[2][1], GameData.hudPositions[2][2], GameData.hudPositions[2][3]);
            drawWrappedText(GameData.characterDescriptions[characterIndex], graphics, GameData.descriptionColor, GameData.hudPositions[2][0], descriptionY + GameData.hudPositions[2][1], GameData.hudPositions[2][2]);
            graphics.setClip(0, 0, 240, 320);
        }
        drawBanner(graphics);
    }

    /**
     * Draws track select: three rows of label and value box, with the focused row marked and its
     * side markers blinking, and the current track name, opponent count and lap count in their
     * boxes.
     */
    private void drawTrackSelect() {
        graphics.setColor(0xB54BC);
        graphics.fillRect(0, 0, 240, 320);
        drawScrollPanel((240 - titleBarImages[0].getWidth()) >> 1, 0, 300, GameData.sceneSelectTitle, titleBarImages[1], titleBarImages[2], 0);
        for (int i = 0; i < 3; i++) {
            drawImageRegion(graphics, buttonDownImage, 0, 1 + i * 20, buttonDownImage.getWidth(), 20, GameData.optionRects[i + 1][0], GameData.optionRects[i + 1][1]);
            drawImage(graphics, bannerImage, GameData.optionRects[i + 4][0], GameData.optionRects[i + 4][1]);
            if (i == focusedRow) {
                drawImageRegion(graphics, icon, 0, 0, icon.getWidth(), icon.getHeight(), (240 - icon.getWidth()) >> 1, GameData.optionRects[i + 4][1] - 8);
                if (blinkPhase < 3) {
                    drawImageRegion(graphics, cursor, GameData.iconRects[blinkPhase][0], GameData.iconRects[blinkPhase][1], GameData.iconRects[blinkPhase][2], GameData.iconRects[blinkPhase][3], GameData.optionRects[i + 4][0] + 6, GameData.optionRects[i + 4][1] + 10);
                    drawImageRegion(graphics, cursor, GameData.iconRects[blinkPhase][0], GameData.iconRects[blinkPhase][1], GameData.iconRects[blinkPhase][2], GameData.iconRects[blinkPhase][3], GameData.optionRects[i + 4][0] + 103, GameData.optionRects[i + 4][1] + 10, 2);
                }
            }
        }
        // The track name is centred on x + 58, the middle of its value box.
        drawText(GameData.trackNames[trackIndex], graphics, 0xA2EE, (GameData.optionRects[4][0] + 58) - (font.stringWidth(GameData.trackNames[trackIndex]) >> 1), GameData.optionRects[4][1] + 6);
        drawNumber(graphics, (GameData.optionRects[5][0] + 58), GameData.optionRects[5][1] + 8, opponentCount);
        drawNumber(graphics, (GameData.optionRects[6][0] + 58), GameData.optionRects[6][1] + 8, RoadScene.lapCount);
    }

    /**
     * Draws the mission list: for each visible mission, its number, reward and difficulty icons,
     * with the passed mark where it applies and a frame around the selected one, then the selected
     * mission's description scrolling along the bottom.
     */
    private void drawLevelSelect() {
        graphics.setColor(0xB54BC);
        graphics.fillRect(0, 0, 240, 320);
        drawScrollPanel((240 - titleBarImages[0].getWidth()) >> 1, 0, 260, GameData.bonusTitle, titleBarImages[1], titleBarImages[2], 0);
        int y = titleBarImages[0].getHeight() + 10;
        int panelX = (240 - titleBarImages[0].getWidth()) >> 1;
        int x = panelX + titleBarImages[1].getWidth() + 10;
        // The space between header and footer is split evenly into visibleMissions rows.
        int step = (260 - titleBarImages[2].getHeight() - titleBarImages[0].getHeight() - 10) / visibleMissions;
        // Only the window from firstVisibleMission to firstVisibleMission + visibleMissions - 1 is drawn. firstVisibleMission
        // must stay small enough to keep i inside the mission tables.
        for (int i = firstVisibleMission; i < visibleMissions + firstVisibleMission; i++) {
            // Each row starts with the label, then the mission number right-aligned after it, and
            // the reward right-aligned at x 200.
            drawImageRegion(graphics, arrowImage, GameData.missionRowRects[0][0], GameData.missionRowRects[0][1], GameData.missionRowRects[0][2], GameData.missionRowRects[0][3], x, y);
            drawNumber(graphics, x + GameData.missionRowRects[0][2] + GameData.numberDigitRects[8][2], y, i + 1);
            drawImageRegion(graphics, arrowImage, GameData.missionRowRects[1][0], GameData.missionRowRects[1][1], GameData.missionRowRects[1][2], GameData.missionRowRects[1][3], 100, y);
            drawCoinAmount(graphics, 200, y, GameData.missionRewardRanges[i][1]);
            // One icon per difficulty point of the mission.
            int iconY = y + GameData.missionRowRects[0][3];
            byte iconCount = GameData.missionDifficulties[i];
            int iconX = x;
            for (int j = 0; j < iconCount; j++) {
                drawImage(graphics, bombImage, iconX, iconY);
                iconX += bombImage.getWidth() + 3;
            }
            // Missions already passed get the mark near the row's right edge.
            if (visited[i]) {
                drawImageRegion(graphics, arrowImage, GameData.missionRowRects[2][0], GameData.missionRowRects[2][1], GameData.missionRowRects[2][2], GameData.missionRowRects[2][3], 210 - GameData.missionRowRects[2][2], y + GameData.missionRowRects[0][3] - 4);
            }
            // The selection frame steps through red, yellow and both, one per animFrame value.
            if (i == levelIndex) {
                if (animFrame == 0) {
                    graphics.setColor(0xFF0000);
                    graphics.drawRoundRect(x - 2, y - 1, 200, 36, 20, 20);
                } else if (animFrame == 1) {
                    graphics.setColor(0xFFFF00);
                    graphics.drawRoundRect(x - 1, y, 198, 34, 18, 18);
                } else {
                    graphics.setColor(0xFF0000);
                    graphics.drawRoundRect(x - 2, y - 1, 200, 36, 20, 20);
                    graphics.setColor(0xFFFF00);
                    graphics.drawRoundRect(x - 1, y, 198, 34, 18, 18);
                }
            }
            y += step;
        }
        // The description starts at x 180 and moves left, clipped to a 180 px strip at the bottom.
        if (levelIndex != -1) {
            graphics.setClip(30, 264, 180, 30);
            drawText(GameData.missionDescriptions[levelIndex], graphics, GameData.descriptionColor, 180 - missionTextScroll, 265);
            graphics.setClip(0, 0, 240, 320);
        }
        drawBanner(graphics);
    }

    /**
     * Draws a framed panel at x, y: side tiles down the left edge and 228 px to the right, the
     * title bar with its title, optional extra side tiles below the panel and the footer last.
     * count is how many side tiles fit between the title bar and the footer, plus one; the last
     * tile is pinned just above the footer so the sides always meet it. With a 300 px height, a 20
     * px footer, a 40 px title bar and 30 px tiles, count is 9.
     */
    private void drawScrollPanel(int x, int y, int height, String title, Image sideTile, Image footerTile, int footerHeight) {
        int count = height == 0 ? 0 : (height - footerTile.getHeight() - titleBarImages[0].getHeight()) / sideTile.getHeight() + 1;
        for (int i = 0; i < count; i++) {
            if (i == count - 1) {
                drawImage(graphics, sideTile, x, y + height - footerTile.getHeight() - sideTile.getHeight());
                drawImage(graphics, sideTile, (x + 228), y + height - footerTile.getHeight() - sideTile.getHeight());
            } else {
                drawImage(graphics, sideTile, x, y + titleBarImages[0].getHeight() + sideTile.getHeight() * i);
                drawImage(graphics, sideTile, (x + 228), y + titleBarImages[0].getHeight() + sideTile.getHeight() * i);
            }
        }
        drawImage(graphics, titleBarImages[0], x, y);
        drawText(title, graphics, 0x59F1FF, x + GameData.hudPositions[0][0], y + GameData.hudPositions[0][1]);
        // footerHeight extends the sides below the panel by that many px, rounded up to whole
        // tiles.
        if (footerHeight != 0) {
            int bottomY = y + height;
            int extra = footerHeight / sideTile.getHeight() + 1;
            for (int i = 0; i < extra; i++) {
                drawImage(graphics, sideTile, x, bottomY + sideTile.getHeight() * i);
                drawImage(graphics, sideTile, (x + 228), bottomY + sideTile.getHeight() * i);
            }
        }
        // The footer goes last so it covers the pinned side tiles.
        drawImage(graphics, footerTile, x, y + height - footerTile.getHeight());
    }

    /**
     * Draws car select: the panel, the car name sliding in from above, the eight slots, and the
     * stat labels and bars sliding in from both sides, then the banner.
     */
    private void drawCarSelect() {
        graphics.setColor(0xB54BC);
        graphics.fillRect(0, 0, 240, 320);
        drawScrollPanel((240 - titleBarImages[0].getWidth()) >> 1, 0, 300, GameData.raceSelectTitle, titleBarImages[1], titleBarImages[2], 0);
        // The name moves up by slideOffsets[2] while the slide is running.
        drawText(GameData.carNames[cursorSlot], graphics, 0xFF0E19, (240 - font.stringWidth(GameData.carNames[cursorSlot])) >> 1, 93 - lineHeight - slideOffsets[2]);
        // Once the slide ends, each slot shows one of three cells: selected, locked or unlocked.
        if (fadeStep2 == -1) {
            for (int i = 0; i < 8; i++) {
                if (cursorSlot == i) {
                    drawImageRegion(graphics, carSlotImage, 0, 0, 24, 24, GameData.carSelectPositions[i + 1][0], GameData.carSelectPositions[i + 1][1]);
                } else if (!unlocked[i]) {
                    drawImageRegion(graphics, carSlotImage, 25, 0, 24, 24, GameData.carSelectPositions[i + 1][0], GameData.carSelectPositions[i + 1][1]);
                } else {
                    drawImageRegion(graphics, carSlotImage, 50, 0, 24, 24, GameData.carSelectPositions[i + 1][0], GameData.carSelectPositions[i + 1][1]);
                }
            }
        } else {
            for (int i = 0; i < 8; i++) {
                if ((i % 4) == 0) {
                    drawImageRegion(graphics, carSlotImage, 25, 0, 24, 24, GameData.carSelectPositions[i + 1][0] - slideOffsets[0], GameData.carSelectPositions[i + 1][1]);
                } else if ((i % 4) == 1) {
                    drawImageRegion(graphics, carSlotImage, 25, 0, 24, 24, GameData.carSelectPositions[i + 1][0] - slideOffsets[1], GameData.carSelectPositions[i + 1][1]);
                } else if ((i % 4) == 2) {
                    drawImageRegion(graphics, carSlotImage, 25, 0, 24, 24, GameData.carSelectPositions[i + 1][0] + slideOffsets[1], GameData.carSelectPositions[i + 1][1]);
                } else {
                    drawImageRegion(graphics, carSlotImage, 25, 0, 24, 24, GameData.carSelectPositions[i + 1][0] + slideOffsets[0], GameData.carSelectPositions[i + 1][1]);
                }
            }
        }
        // Even stat rows come in from the left and odd rows from the right.
        for (int i = 0; i < 4; i++) {
            if ((i % 2) == 0) {
                drawText(GameData.carStatNames[i], graphics, 0xEEE366, GameData.carSelectPositions[i + 9][0] - slideOffsets[3], GameData.carSelectPositions[i + 9][1]);
                drawImageRegion(graphics, statBarImage, GameData.statBarRects[0][0], GameData.statBarRects[0][1], GameData.statBarRects[0][2], GameData.statBarRects[0][3], GameData.carSelectPositions[i + 13][0] - slideOffsets[3], GameData.carSelectPositions[i + 13][1]);
            } else {
                drawText(GameData.carStatNames[i], graphics, 0xEEE366, GameData.carSelectPositions[i + 9][0] + slideOffsets[3], GameData.carSelectPositions[i + 9][1]);
                drawImageRegion(graphics, statBarImage, GameData.statBarRects[0][0], GameData.statBarRects[0][1], GameData.statBarRects[0][2], GameData.statBarRects[0][3], GameData.carSelectPositions[i + 13][0] + slideOffsets[3], GameData.carSelectPositions[i + 13][1]);
            }
        }
        // Stat bars are clipped to the stat value out of 350.
        for (int i = 0; i < currentStats.length; i++) {
            graphics.setClip(GameData.carSelectPositions[i + 13][0] + 8, GameData.carSelectPositions[i + 13][1] + 2, currentStats[i] * GameData.statBarRects[1][2] / 350, GameData.statBarRects[1][3]);
            drawImageRegion(graphics, statBarImage, GameData.statBarRects[1][0], GameData.statBarRects[1][1], GameData.statBarRects[1][2], GameData.statBarRects[1][3], GameData.carSelectPositions[i + 13][0] + 8, GameData.carSelectPositions[i + 13][1]);
        }
        graphics.setClip(0, 0, 240, 320);
        drawBanner(graphics);
    }


    /**
     * Car select. Left and right step through unlocked slots with wrap, while up and down switch
     * rows of four only when the slot above or below is unlocked. Each move retargets the stat
     * bars to the car's base stats plus 5 per owned upgrade level. Each unlocked slot reached must
     * be listed in ownedCarTypes, or levels stays null.
     */
    private void updateCarSelect() {
        byte[] levels = null;
        if (this.leftSoftKeyText != GameData.confirmText) {
            this.leftSoftKeyText = GameData.confirmText;
        }
        if (this.rightSoftKeyText != GameData.backText) {
            this.rightSoftKeyText = GameData.backText;
        }
        if ((this.keyFlags & 0x80) == 128 || (this.keyFlags & 0x10) == 16) {
            // Free races go on to track select, story mode to the map and missions to the mission
            // list; story mode also records the car.
            if (this.gameMode == 0) {
                changeScene(GameData.trackSelectScene);
            } else if(this.gameMode == 1){
                this.storyCar = this.cursorSlot;
                changeScene(GameData.storyMapScene);
            } else {
                changeScene(GameData.missionSelectScene);
            }
        } else if ((this.keyFlags & 0x100) == 256) {
            changeScene(GameData.characterSelectScene);
        } else if ((this.keyFlags & 1) == 1) {
            byte prevSlot = this.cursorSlot;
            if (this.cursorSlot > 3) {
                if (this.unlocked[this.cursorSlot - 4]) {
                    this.cursorSlot -= 4;
                }
            } else if (this.unlocked[this.cursorSlot + 4]) {
                this.cursorSlot += 4;
            }
            if (prevSlot != this.cursorSlot) {
                // levels comes from the last ownedCarTypes entry that matches the new slot.
                for (int i = 0; i < this.ownedCarCount; i++) {
                    if (this.ownedCarTypes[i] == this.cursorSlot) {
                        levels = this.ownedCarLevels[i];
                    }
                }
                for (int i = 0; i < targetStats.length; i++) {
                    // A bar target is the base stat plus 5 per upgrade level, so base 120 with
                    // level 2 gives 130.
                    this.targetStats[i] = GameData.carBaseStats[this.cursorSlot][i] + levels[i] * 5;
                }
                this.animStep = 0;
            }
        } else if ((this.keyFlags & 4) == 4) {
            byte prevSlot = this.cursorSlot;
            // The do-while stops only on an unlocked slot, wrapping 7→0 and 0→7. When ownedCarCount is
            // 1 or less, the cursor does not move.
            if (this.ownedCarCount > 1) {
                do {
                    this.cursorSlot -= 1;
                    if (this.cursorSlot < 0) {
                        this.cursorSlot = 7;
                    }
                } while (!this.unlocked[this.cursorSlot]);
            }
            if (prevSlot != this.cursorSlot) {
                for (int i = 0; i < this.ownedCarCount; i++) {
                    if (this.ownedCarTypes[i] == this.cursorSlot) {
                        levels = this.ownedCarLevels[i];
                    }
                }
                for (int i = 0; i < targetStats.length; i++) {
                    this.targetStats[i] = GameData.carBaseStats[this.cursorSlot][i] + levels[i] * 5;
                }
                this.animStep = 0;
            }
        } else if ((this.keyFlags & 8) == 8) {
            byte prevSlot = this.cursorSlot;
            if (this.ownedCarCount > 1) {
                do {
                    this.cursorSlot += 1;
                    if (this.cursorSlot > 7) {
                        this.cursorSlot = 0;
                    }
                } while (!this.unlocked[this.cursorSlot]);
            }
            if (prevSlot != this.cursorSlot) {
                for (int i = 0; i < this.ownedCarCount; i++) {
                    if (this.ownedCarTypes[i] == this.cursorSlot) {
                        levels = this.ownedCarLevels[i];
                    }
                }
                for (int i = 0; i < targetStats.length; i++) {
                    this.targetStats[i] = GameData.carBaseStats[this.cursorSlot][i] + levels[i] * 5;
                }
                this.animStep = 0;
            }
        } else if ((this.keyFlags & 2) == 2) {
            byte prevSlot = this.cursorSlot;
            if (this.cursorSlot > 3) {
                if (this.unlocked[this.cursorSlot - 4]) {
                    this.cursorSlot -= 4;
                }
            } else if (this.unlocked[this.cursorSlot + 4]) {
                this.cursorSlot += 4;
            }
            if (prevSlot != this.cursorSlot) {
                for (int i = 0; i < this.ownedCarCount; i++) {
                    if (this.ownedCarTypes[i] == this.cursorSlot) {
                        levels = this.ownedCarLevels[i];
                    }
                }
                for (int i = 0; i < targetStats.length; i++) {
                    this.targetStats[i] = GameData.carBaseStats[this.cursorSlot][i] + levels[i] * 5;
                }
                this.animStep = 0;
            }
        }
        for (int i = 0; i < targetStats.length; i++) {
            if (this.currentStats[i] != this.targetStats[i]) {
                this.animStep += 1;
                this.currentStats[i] = approach(this.currentStats[i], this.targetStats[i], 20, this.animStep);
            }
        }
        tickBanner();
        this.animFrame += 1;
        this.animFrame %= 3;
        this.keyFlags = 0;
    }

    /**
     * Music prompt. Touches on the yes and no labels in the bottom corners act like the soft keys,
     * and either answer leads on to the title scene.
     */
    private void handleTouchInput() {
        if (this.leftSoftKeyText != null) {
            this.leftSoftKeyText = null;
        }
        if (this.rightSoftKeyText != null) {
            this.rightSoftKeyText = null;
        }
        if (this.soundOn && this.touchPending) {
            // The yes box is one text cell wide at the bottom-left corner, matching where paint
            // draws the yes label.
            if (inRect(this.touchPosition[0], this.touchPosition[1], 1, 318 - this.lineHeight, this.cellWidth + 1, this.lineHeight + 1)) {
                this.keyFlags |= 0x80;
            } else if (inRect(this.touchPosition[0], this.touchPosition[1], 238 - this.cellWidth, 318 - this.lineHeight, this.cellWidth + 1, this.lineHeight + 1)) {
                this.keyFlags |= 0x100;
            }
            this.touchPending = false;
        }
        // Both buttons return to the title scene. They differ only in the volume value: 3 for
        // left, 0 for right.
        if ((this.keyFlags & 0x80) == 128) {
            this.volume = 3;
            changeScene(GameData.titleScene);
        } else if ((this.keyFlags & 0x100) == 256) {
            this.volume = 0;
            changeScene(GameData.titleScene);
        }
        // blinkPhase makes paint alternate the second prompt line between red and white.
        this.blinkPhase += 1;
        this.blinkPhase %= 4;
        this.keyFlags = 0;
    }

    /**
     * More-games page. The left soft key asks the platform to open a page and then exits; the
     * right soft key exits straight away.
     */
    private void handleExitInput() {
        if (this.leftSoftKeyText != null) {
            this.leftSoftKeyText = null;
        }
        if (this.rightSoftKeyText != null) {
            this.rightSoftKeyText = null;
        }
        processTouch();
        if ((this.keyFlags & 0x80) == 128) {
            // exitRequested also makes run call exitApp at the start of its next pass.
            this.exitRequested = true;
            try {
                this.midlet.platformRequest("http://wap.gameportal.example/?from=game");
            } catch (ConnectionNotFoundException e) {
            }
            this.midlet.exitApp();
        } else if ((this.keyFlags & 0x100) == 256) {
            this.midlet.exitApp();
        }
    }

    /**
     * Moves to another scene in stages. screenState becomes the loading view first, so each nested
     * yieldFrame only advances the bar and repaints. Shared state, the race objects and every
     * per-scene image are then dropped, with garbage collection between groups, and the branch for
     * scene loads that scene's images and data with yieldFrame between loads. finishLoading sets
     * the bar to 100, and currentScene is set last, so the next frame leaves the loading view for
     * the new scene.
     */
    private void changeScene(int scene) {
        this.appliedFlags = 0;
        this.dirtyFlags = 0;
        this.loadProgress = 0;
        // Switched first, so the old scene's update no longer runs during the nested yieldFrame
        // calls below.
        this.screenState = GameData.loadingScene;
        yieldFrame();
        resetState();
        this.shakeOffset = 0;
        this.bonusKind = 0;
        if (this.leftSoftKeyText != null) {
            this.leftSoftKeyText = null;
        }
        if (this.rightSoftKeyText != null) {
            this.rightSoftKeyText = null;
        }
        // -1 keeps yieldFrame in the loading view until the load below completes.
        this.currentScene = -1;
        System.gc();
        this.units = null;
        this.road = null;
        System.gc();
        this.bottomBar = null;
        this.numberImage = null;
        this.nitroImage = null;
        this.cornerImage = null;
        this.hudPanelImage = null;
        this.coinImage = null;
        this.explosionImage = null;
        this.effectImage = null;
        this.shellImage = null;
        this.overlayImage = null;
        this.mineImage = null;
        this.imgBack = null;
        this.moreGamesImage = null;
        this.arrowImage = null;
        this.bombImage = null;
        this.carSlotImage = null;
        this.statBarImage = null;
        this.frameImages[0] = null;
        this.selectorImage = null;
        this.helmetImage = null;
        for (int i = 0; i < this.arrowImages.length; i++) {
            this.arrowImages[i] = null;
        }
        for (int i = 0; i < this.titleBarImages.length; i++) {
            this.titleBarImages[i] = null;
        }
        this.borderImage = null;
        this.menuArrowImage = null;
        this.imgPause = null;
        this.coinNumberImage = null;
        this.panelImage = null;
        this.badgeImages[1] = null;
        this.confirmImage = null;
        this.bigIconImage = null;
        this.bubbleImage = null;
        System.gc();
        for (int i = 0; i < this.portraitImages.length; i++) {
            this.portraitImages[i] = null;
        }
        System.gc();
        this.highlightImage = null;
        System.gc();
        this.playerPortraitImage = null;
        System.gc();
        this.groundImage = null;
        System.gc();
        System.gc();
        this.buttonDownImage = null;
        this.icon = null;
        this.cursor = null;
        this.bannerImage = null;
        this.itemBoxImage = null;
        for (int i = 0; i < this.itemImages.length; i++) {
            this.itemImages[i] = null;
        }
        this.captionImage = null;
        this.emblemImage = null;
        for (int i = 0; i < this.carImages.length; i++) {
            this.carImages[i] = null;
        }
        for (int i = 0; i < this.driverImages.length; i++) {
            this.driverImages[i] = null;
        }
        this.arrowImage2 = null;
        this.arrowImage3 = null;
        System.gc();
        yieldFrame();
        // Main menu: loads the menu images, reads the ranking tables and splits the about text the
        // first time, and sets up the entry map, the row slide and the banner.
        if (scene == GameData.mainMenuScene) {
            this.rankingTrack = 0;
            yieldFrame();
            this.graphics.setColor(742588);
            this.graphics.fillRect(0, 0, 240, 320);
            yieldFrame();
            this.fromStoryMap = false;
            this.frameImages[0] = loadImage(33);
            yieldFrame();
            this.moreGamesImage = loadImage("/last.png");
            yieldFrame();
            this.menuArrowImage = loadImage(34);
            yieldFrame();
            for (int i = 0; i < this.itemImages.length; i++) {
                this.itemImages[i] = loadImage(i + 79);
            }
            yieldFrame();
            this.coinNumberImage = loadImage(35);
            yieldFrame();
            this.numberImage = loadImage(71);
            yieldFrame();
            this.entryModes = new byte[11];
            // The rankings are read only once per run: all rows start empty at -1, and record 1
            // then overwrites them when the store has it.
            if (this.bestScores == null) {
                this.bestScores = new int[6][5];
                this.bestNames = new String[6][5];
                for (int i = 0; i < this.bestScores.length; i++) {
                    for (int j = 0; j < this.bestScores[i].length; j++) {
                        this.bestScores[i][j] = -1;
                        this.bestNames[i][j] = "";
                    }
                }
                try {
                    this.recordStore = RecordStore.openRecordStore(GameData.scoresStoreName, true);
                    if (this.recordStore.getNumRecords() > 0) {
                        byte[] data = this.recordStore.getRecord(1);
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                        for (int i = 0; i < this.bestScores.length; i++) {
                            for (int j = 0; j < this.bestScores[i].length; j++) {
                                this.bestScores[i][j] = dis.readInt();
                                this.bestNames[i][j] = dis.readUTF();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    this.closeStore();
                }
            }
            // The about text is split only once. linesPerPage is the number of lines per 200-pixel
            // page; for example, a lineHeight of 20 gives 10 lines. lineHeight must be
            // non-zero. lineCount counts only the non-null lines.
            if (this.lines == null) {
                this.lines = splitLines(GameData.aboutText);
                this.linesPerPage = (byte) (200 / this.lineHeight);
                this.lineCount = (byte) this.lines.length;
                for (int i = 0; i < this.lines.length; i++) {
                    if (this.lines[i] == null) {
                        this.lineCount -= 1;
                    }
                }
            }
            this.scrollOffset = 0;
            // entryModes maps a menu cursor position to a screen mode. Entries 9 and 10 stay 0.
            this.entryCount = 9;
            this.entryModes[2] = 1;
            this.entryModes[0] = 0;
            this.entryModes[3] = 10;
            this.entryModes[4] = 2;
            this.entryModes[5] = 3;
            this.entryModes[6] = 5;
            this.entryModes[7] = 6;
            this.entryModes[1] = 8;
            this.entryModes[8] = 7;
            // One row centre per menu row, so the length follows visibleRows (4 by default).
            this.rowCenters = new short[this.visibleRows];
            this.bannerX = 240;
            this.bannerY = -26;
            // bannerTimer at 30 shows the banner at once on the main menu, unlike the other
            // scenes.
            this.bannerTimer = 30;
            this.textTop = 320;
            this.holdTicks = 0;
            // selectedEntry is kept from the last visit, so the menu returns to the same entry.
            setBannerText(this.entryModes[this.selectedEntry]);
            yieldFrame();
        } else if (scene == GameData.carBuyScene) {
            this.graphics.setColor(742588);
            this.graphics.fillRect(0, 0, 240, 320);
            this.titleBarImages[0] = loadImage(3);
            yieldFrame();
            this.titleBarImages[1] = loadImage(4);
            yieldFrame();
            this.titleBarImages[2] = loadImage(6);
            yieldFrame();
            this.borderImage = loadImage(30);
            yieldFrame();
            // The buy list must be built before availableTypes[0] is read for the first stat
            // targets.
            collectAvailableTypes();
            this.statBarImage = loadImage(2);
            yieldFrame();
            this.coinNumberImage = loadImage(35);
            yieldFrame();
            this.cardIndex = 0;
            for (int i = 0; i < this.currentStats.length; i++) {
                this.currentStats[i] = 0;
                this.targetStats[i] = GameData.carBaseStats[this.availableTypes[0]][i];
            }
            this.animStep = 0;
            yieldFrame();
            this.firstVisibleCard = 0;
            this.bannerX = 240;
            this.bannerY = -26;
            this.bannerTimer = 0;
            this.bannerTextIndex =  9;
            yieldFrame();
        } else if (scene == GameData.carUpgradeScene) {
            this.graphics.setColor(742588);
            this.graphics.fillRect(0, 0, 240, 320);
            this.titleBarImages[0] = loadImage(3);
            yieldFrame();
            this.titleBarImages[1] = loadImage(4);
            yieldFrame();
            this.titleBarImages[2] = loadImage(6);
            yieldFrame();
            this.borderImage = loadImage(30);
            yieldFrame();
            this.statBarImage = loadImage(2);
            yieldFrame();
            this.coinNumberImage = loadImage(35);
            yieldFrame();
            this.selectorImage = loadImage(61);
            yieldFrame();
            this.helmetImage = loadImage(45);
            this.bannerX = 240;
            this.bannerY = -26;
            this.bannerTimer = 0;
            this.bannerTextIndex = 10;
            this.ownedCarIndex = 0;
            this.statIndex = 0;
            // 统计已升到上限的连续能力项
            for (int k = 0; k < 4; k++) {
                // statIndex starts at the first stat not yet at its cap; with stats 0 and 1 capped
                // it starts at 2.
                if (GameData.carUpgradeCaps[this.ownedCarTypes[this.ownedCarIndex]][k] != this.ownedCarLevels[this.ownedCarIndex][k]) {
                    break;
                }
                this.statIndex += 1;
            }
        } else if (scene == GameData.raceScene) {
            // Race scene: clears the last race's state, loads the HUD images, then builds the cars
            // and road for the game mode, and finally lines the cars up on the grid.
            this.mines = null;
            this.playerPortraitImage = null;
            this.elapsedMillis = 0L;
            this.road = null;
            this.selectedEntry = 0;
            this.firstVisibleEntry = 0;
            this.focusActor = -1;
            yieldFrame();
            this.bottomBar = loadImage(72);
            yieldFrame();
            this.numberImage = loadImage(71);
            yieldFrame();
            this.nitroImage = loadImage(70);
            yieldFrame();
            this.cornerImage = loadImage(73);
            yieldFrame();
            this.hudPanelImage = loadImage(69);
            this.explosionImage = loadImage(64);
            this.effectImage = loadImage(65);
            this.shellImage = loadImage(66);
            this.overlayImage = loadImage(67);
            this.mineImage = loadImage(68);
            this.coinImage = loadImage(47);
            this.itemBoxImage = loadImage(1);
            this.emblemImage = loadImage(0);
            // Story races always run three laps.
            if (this.gameMode == 1) {
                RoadScene.lapCount = 3;
                // storyTracks % 6 picks one of six images, from 88 to 93. The same remainder is passed
                // to RoadScene, so the image and the scene index always agree.
                this.groundImage = loadImage(88 + GameData.storyTracks[this.level] % 6);
                // setupStoryRace has to run before RoadScene is built, since the road takes
                // units[0].
                setupStoryRace(this.level);
                this.road = new RoadScene((byte) (GameData.storyTracks[this.level] % 6), this.level, this.units[0], this.groundImage);
                this.road.loadMap();
                this.road.initBonuses(true);
                this.road.initCoins(true);
                yieldFrame();
                yieldFrame();
                yieldFrame();
                yieldFrame();
                yieldFrame();
                this.bubbleImage = loadImage(18);
                yieldFrame();
                this.confirmImage = loadImage(16);
                yieldFrame();
                this.bigIconImage = loadImage(17);
                this.characterIndex = 0;
                this.racePhase = 1;
            } else if (this.gameMode == 2) {
                // Missions are a single lap.
                RoadScene.lapCount = 1;
                this.groundImage = loadImage(88 + GameData.eventTable[this.levelIndex][2]);
                setupLevel(GameData.eventTable[this.levelIndex][0], this.cursorSlot, this.characterIndex);
                yieldFrame();
                this.road = new RoadScene(GameData.eventTable[this.levelIndex][2], GameData.eventTable[this.levelIndex][2], this.units[0], this.groundImage);
                this.road.loadMap();
                yieldFrame();
                // In an eventTable row, column 0 goes to setupLevel and column 2 picks the image
                // and scene. Non-zero values in columns 3, 8 and 9 switch on the extra unit state,
                // coins and markers. Column 7 switches on bonuses only when it equals exactly
                // 1.
                if (GameData.eventTable[this.levelIndex][3] != 0) {
                    this.units[0].items[1][0] = 4;
                    this.units[0].items[1][1] = 3;
                }
                yieldFrame();
                if (GameData.eventTable[this.levelIndex][7] == 1) {
                    this.road.initBonuses(true);
                } else {
                    this.road.initBonuses(false);
                }
                yieldFrame();
                yieldFrame();
                if (GameData.eventTable[this.levelIndex][8] != 0) {
                    this.road.initCoins(true);
                } else {
                    this.road.initCoins(false);
                }
                if (GameData.eventTable[this.levelIndex][9] != 0) {
                    this.road.initMarkers();
                }
                for (int i = 0; i < this.missionCounts.length; i++) {
                    this.missionCounts[i] = 0;
                }
                this.bubbleImage = loadImage(18);
                this.confirmImage = loadImage(16);
                yieldFrame();
                this.bigIconImage = loadImage(17);
                // playerPortraitImage is chosen from characterIndex before characterIndex is reset to 0. Swapping
                // these two lines would always load image 22.
                this.playerPortraitImage = loadImage(22 + this.characterIndex);
                this.characterIndex = 0;
                yieldFrame();
                this.racePhase = 1;
            } else {
                // In a free race, trackIndex picks both the ground image and the road scene.
                this.groundImage = loadImage(88 + this.trackIndex);
                setupRandomLevel(this.opponentCount, this.cursorSlot, this.characterIndex);
                this.road = new RoadScene(this.trackIndex, this.trackIndex, this.units[0], this.groundImage);
                this.road.loadMap();
                this.road.initBonuses(true);
                this.road.initCoins(true);
                yieldFrame();
                yieldFrame();
                this.bubbleImage = loadImage(18);
                yieldFrame();
                this.confirmImage = loadImage(16);
                yieldFrame();
                this.bigIconImage = loadImage(17);
                this.playerPortraitImage = loadImage(22 + this.characterIndex);
                this.characterIndex = 0;
                this.racePhase = 1;
            }
            this.countdownStart = 0L;
            this.lastTapEnd = 0L;
            announcedLap = -1;
            for (int i = 0; i < this.arrowImages.length; i++) {
                this.arrowImages[i] = loadImage(i + 75);
            }
            this.arrowImage2 = loadImage(87);
            this.captionImage = loadImage(85);
            this.badgeImages[1] = loadImage(15);
            this.panelImage = loadImage(32);
            this.arrowImage3 = loadImage(46);
            this.coinNumberImage = loadImage(35);
            yieldFrame();
            this.imgPause = loadImage(63);
            for (int i = 0; i < this.flashTimers.length; i++) {
                this.flashTimers[i] = -1;
            }
            yieldFrame();
            for (int i = 0; i < this.itemImages.length; i++) {
                this.itemImages[i] = loadImage(i + 79);
            }
            yieldFrame();
            // Every car's motion is reset and layoutUnits puts the cars on the grid before the
            // first race frame.
            if (this.units != null) {
                for (int i = this.units.length - 1; i >= 0; i--) {
                    this.units[i].resetMotion();
                }
                layoutUnits();
            }
            yieldFrame();
            // lapTimes is sized after lapCount has been set for this mode, with one entry per lap.
            this.lapTimes = new int[RoadScene.lapCount];
        } else if (scene == GameData.characterSelectScene) {
            yieldFrame();
            for (int i = 0; i < this.portraitImages.length; i++) {
                // One portrait per character, with a yieldFrame after each so the bar keeps
                // moving.
                this.portraitImages[i] = loadImage(i + 22);
                yieldFrame();
            }
            yieldFrame();
            this.highlightImage = loadImage(57);
            yieldFrame();
            this.titleBarImages[0] = loadImage(3);
            yieldFrame();
            this.titleBarImages[1] = loadImage(4);
            yieldFrame();
            this.titleBarImages[2] = loadImage(5);
            yieldFrame();
            yieldFrame();
            this.bannerX = 240;
            this.bannerY = -26;
            this.bannerTimer = 0;
            this.bannerTextIndex = 11;
            this.elapsedMillis = 0L;
            this.descriptionY = 30;
            // The description scroll starts at 30 px for character 0, the character selected on
            // entry.
            this.descriptionHeight = wrappedHeight(GameData.characterDescriptions[0], GameData.hudPositions[2][2]);
            this.characterIndex = 0;
            this.blinkFlag = false;
            yieldFrame();
        } else if (scene == GameData.trackSelectScene) {
            yieldFrame();
            this.graphics.setColor(742588);
            this.graphics.fillRect(0, 0, 240, 320);
            yieldFrame();
            this.buttonDownImage = loadImage(60);
            yieldFrame();
            this.bannerImage = loadImage(56);
            yieldFrame();
            this.icon = loadImage(58);
            yieldFrame();
            this.cursor = loadImage(59);
            yieldFrame();
            this.focusedRow = 0;
            this.numberImage = loadImage(71);
            this.titleBarImages[0] = loadImage(3);
            yieldFrame();
            this.titleBarImages[1] = loadImage(4);
            yieldFrame();
            this.titleBarImages[2] = loadImage(5);
            yieldFrame();
            // Track select starts at three laps, the first track and five opponents.
            RoadScene.lapCount = 3;
            this.trackIndex = 0;
            this.opponentCount = 5;
            this.blinkFlag = false;
        } else if (scene == GameData.storyMapScene) {
            this.units = null;
            this.road = null;
            System.gc();
            yieldFrame();
            this.fromStoryMap = true;
            yieldFrame();
            // A station within the first screen keeps the map at 0. Otherwise the map scrolls so
            // the previous station sits 20 px left of the screen edge, clamped between -240 and 0;
            // a previous station at x 300 gives -320, clamped to -240.
            if (GameData.mapStationPositions[this.level][0] < 240) {
                this.mapScrollX = 0;
            } else {
                this.mapScrollX = (short) (-GameData.mapStationPositions[this.level - 1][0] - 20);
            }
            if (this.mapScrollX > 0) {
                this.mapScrollX =  0;
            } else if (this.mapScrollX < -240) {
                this.mapScrollX = -240;
            }
        } else if (scene == GameData.missionSelectScene) {
            this.graphics.setColor(742588);
            this.graphics.fillRect(0, 0, 240, 320);
            yieldFrame();
            this.titleBarImages[0] = loadImage(3);
            yieldFrame();
            this.titleBarImages[1] = loadImage(4);
            yieldFrame();
            this.titleBarImages[2] = loadImage(5);
            yieldFrame();
            this.arrowImage = loadImage(74);
            this.bombImage = loadImage(21);
            this.missionTextScroll = 0;
            yieldFrame();
            this.numberImage = loadImage(71);
            yieldFrame();
            this.coinNumberImage = loadImage(35);
            yieldFrame();
            this.bannerX = 240;
            this.bannerY = -26;
            this.bannerTimer = 0;
            this.bannerTextIndex = 13;
            this.levelIndex = 0;
            this.firstVisibleMission = 0;
            // 选中第一个未通关的关卡
            int mission = 0;
            // Selects the first mission not yet passed. The window start is clamped to 26 so four
            // rows still fit.
            while (mission < 29) {
                if (this.visited[mission]) {
                    mission++;
                    continue;
                }
                this.firstVisibleMission = (byte) mission;
                if (this.firstVisibleMission > 26) {
                    this.firstVisibleMission = 26;
                }
                break;
            }
            this.levelIndex = this.firstVisibleMission;
            yieldFrame();
        } else if (scene == GameData.titleScene) {
            // Title scene: loads the images kept across scenes, builds the three help topics and
            // reads the save.
            this.units = null;
            this.road = null;
            System.gc();
            yieldFrame();
            String itemHelp = "";
            this.dialogFrameImage = loadImage(44);
            yieldFrame();
            this.arrowImage4 = loadImage(86);
            yieldFrame();
            for (int i = 0; i < GameData.itemHelpTexts.length; i++) {
                itemHelp = new StringBuffer().append(itemHelp).append(GameData.itemHelpTexts[i]).toString();
            }
            this.helpTexts = new String[3][];
            for (int i = 0; i < GameData.controlHelpTexts.length; i++) {
                this.helpTexts[i] = splitLines(GameData.controlHelpTexts[i]);
            }
            yieldFrame();
            this.helpTexts[2] = splitLines(itemHelp);
            this.softKeyImage = loadImage(31);
            // unlocked and visited are sized before loadGame, since their lengths decide how many
            // values it reads.
            this.unlocked = new boolean[GameData.carBaseStats.length];
            this.visited = new boolean[GameData.missionDescriptions.length];
            loadGame();
            yieldFrame();
            this.imgBack = loadImage("/title.png");
        } else if (scene == GameData.carSelectScene) {
            this.titleBarImages[0] = loadImage(3);
            yieldFrame();
            this.titleBarImages[1] = loadImage(4);
            yieldFrame();
            this.titleBarImages[2] = loadImage(5);
            yieldFrame();
            this.carSlotImage = loadImage(19);
            yieldFrame();
            this.statBarImage = loadImage(2);
            yieldFrame();
            yieldFrame();
            this.bannerX = 240;
            this.bannerY = -26;
            this.bannerTimer = 0;
            this.bannerTextIndex = 12;
            this.cursorSlot = 0;
            yieldFrame();
            this.animStep = 0;
            yieldFrame();
            for (int i = 0; i < this.currentStats.length; i++) {
                this.currentStats[i] = 0;
                // The first targets use owned row 0, since the cursor starts on slot 0.
                this.targetStats[i] = GameData.carBaseStats[0][i] + ownedCarLevels[0][i] * 5;
            }
            yieldFrame();
        } else if (scene == GameData.musicPromptScene) {
            yieldFrame();
            yieldFrame();
        } else if (scene == GameData.storyEndingScene) {
            this.textTop = 320;
            this.holdTicks = 0;
        }
        // finishLoading comes before currentScene is set, so the bar is drawn full before the
        // scene appears.
        finishLoading();
        this.currentScene = scene;
        // Keys pressed while loading are dropped so they do not act on the new scene.
        this.keyFlags = 0;
    }

    /**
     * Frame loop. Each pass runs one yieldFrame and sleeps for the rest of 100 ms, so frames come
     * at most ten a second; a frame longer than 100 ms gets no sleep. The loop never ends by
     * itself.
     */
    public final void run() {
        while (true) {
            if (this.exitRequested) {
                this.midlet.exitApp();
            }
            long frameStart = System.currentTimeMillis();
            yieldFrame();
            long frameEnd = System.currentTimeMillis();
            int elapsed = (int) (frameEnd - frameStart);
            try {
                if (elapsed < 100) {
                    Thread.sleep(100 - elapsed);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame: the update of the scene on screen, then a repaint. While changeScene loads, the
     * screen shows the loading bar, which each frame fills further; once the scene is loaded the
     * next frame shows it.
     */
    private void yieldFrame() {
        if (screenState == GameData.loadingScene) {
            if (loadProgress == 100 && currentScene != -1) {
                screenState = currentScene;
            } else if (loadProgress < 95) {
                loadProgress += 5;
            }
        } else if (screenState == 0) {
            // The boot screen leaves for the music prompt once Assets says it is done.
            if (bootFinished) changeScene(GameData.musicPromptScene);
        } else if (!running) {
            // Paused: only the left soft key goes on.
            if ((keyFlags & 0x80) == 128) {
                running = true;
                keyFlags = 0;
            }
        } else if ((dirtyFlags & 4) == 4) {
            updateDialog();
        } else if (screenState == GameData.raceScene) {
            updateRace();
        } else if (screenState == GameData.titleScene) {
            // Any key leaves the title, including keys outside the map, which set bits 12 to 15.
            if (keyFlags != 0) changeScene(GameData.mainMenuScene);
        } else if (screenState == GameData.mainMenuScene) {
            updateMainMenu();
        } else if (screenState == GameData.carBuyScene) {
            updateShop();
        } else if (screenState == GameData.carUpgradeScene) {
            updateUpgrade();
        } else if (screenState == GameData.storyMapScene) {
            updateMap();
        } else if (screenState == GameData.prologueScene) {
            updateIntroText();
        } else if (screenState == GameData.characterSelectScene) {
            slideIn();
            updateCharacterSelect();
        } else if (screenState == GameData.trackSelectScene) {
            updateTrackSelect();
        } else if (screenState == GameData.missionSelectScene) {
            updateLevelSelectInput();
        } else if (screenState == GameData.carSelectScene) {
            slideIn();
            updateCarSelect();
        } else if (screenState == GameData.musicPromptScene) {
            handleTouchInput();
        } else if (screenState == GameData.storyEndingScene) {
            updateEndingInput();
        } else if (screenState == GameData.newCarScene) {
            updateNewCar();
        } else if (screenState == GameData.moreGamesScene) {
            handleExitInput();
        }
        // A frame has now read the keys, so a release from here on is handled at once.
        keySeen = true;
        if (heldRelease != 0) {
            // A release that came before this frame read its key is applied now, so a quick tap is
            // still seen for one frame.
            int keyCode = heldRelease;
            heldRelease = 0;
            keyReleased(keyCode);
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Ends the loading view: the bar is drawn full, and the next frame shows the loaded scene.
     */
    private void finishLoading() {
        loadProgress = 100;
        repaint();
        serviceRepaints();
    }

    /**
     * Clears the input and the shared animation state before a new scene is loaded.
     */
    private void resetState() {
        keyFlags = 0;
        touchPending = false;
        blinkPhase = 0;
        animFrame = 0;
        cursorRow = -1;
        bannerTimer = 0;
        bannerX = 240;
        bannerY = -26;
    }

    /**
     * Loads the two images that stay for the whole run and that no scene loads.
     */
    private void initAssets() {
        frameImages[1] = loadImage(62);
        badgeImages[0] = loadImage(20);
    }

    /**
     * Builds the name entry shown when a lap time makes the rankings; commandAction handles its
     * OK.
     */
    private void initNameEntry() {
        form = new Form(GameData.rankingText);
        // The name field takes at most 4 characters.
        nameField = new TextField(null, "", 4, TextField.ANY);
        okCommand = new Command(GameData.confirmText, Command.OK, 1);
        form.append(nameField);
        form.addCommand(okCommand);
        form.setCommandListener(this);
    }

    /**
     * Main menu: the rows slide in from the left, then up and down move the highlight through the
     * entries, scrolling the four visible rows, and the banner describes the highlighted entry.
     */
    private void updateMainMenu() {
        if ((appliedFlags & 4) == 0) {
            applyFlags((short) 4);
        }
        // While the rows slide in, nothing else runs, including the keys.
        if (cursorRow != -1) {
            // Each row starts once the row above is halfway in.
            for (int i = 0; i < rowCenters.length; i++) {
                if (i == 0 || rowCenters[i - 1] >= 60) {
                    // Rows move 30 px a frame and stop at the screen centre, 120.
                    rowCenters[i] += 30;
                    if (rowCenters[i] > 120) rowCenters[i] = 120;
                }
            }
            // Once the last row has arrived the slide ends, and entry names and keys are used from
            // the next frame.
            if (rowCenters[rowCenters.length - 1] == 120) cursorRow = -1;
            return;
        }
        if (leftSoftKeyText != GameData.confirmText) {
            leftSoftKeyText = GameData.confirmText;
        }
        if (rightSoftKeyText != null) {
            rightSoftKeyText = null;
        }
        processTouch();
        if ((keyFlags & 0x80) == 128 || (keyFlags & 0x10) == 16) {
            keyFlags = 0;
            openMenuEntry(entryModes[selectedEntry]);
            return;
        }
        if ((keyFlags & 1) == 1 || (keyFlags & 2) == 2) {
            if ((keyFlags & 1) == 1) {
                // Adding entryCount - 1 steps back with wrap: from entry 0 it goes to 8.
                selectedEntry = (byte) ((selectedEntry + entryCount - 1) % entryCount);
            } else {
                selectedEntry = (byte) ((selectedEntry + 1) % entryCount);
            }
            if (selectedEntry < firstVisibleEntry) firstVisibleEntry = selectedEntry;
            // Keeps the selection inside the window: selecting 5 with four rows makes entry 2 the
            // top row.
            if (selectedEntry >= firstVisibleEntry + visibleRows) firstVisibleEntry = (byte) (selectedEntry - visibleRows + 1);
            setBannerText(entryModes[selectedEntry]);
            // The banner text restarts from the right edge for the new entry.
            bannerX = 240;
            keyFlags = 0;
        }
        ticks++;
        // The top and bottom arrows bob by up to 3 px.
        arrowBob = (byte) ((ticks >> 1) & 3);
        tickBanner();
    }

    /**
     * One frame of a race: 3-2-1 from countdownStart, then GO while the cars start; the player's car
     * follows the keys, the others drive themselves. The left soft key opens the race menu, the
     * right one pauses.
     */
    private void updateRace() {
        if (leftSoftKeyText != GameData.menuText) {
            leftSoftKeyText = GameData.menuText;
        }
        if (rightSoftKeyText != GameData.pauseText) {
            rightSoftKeyText = GameData.pauseText;
        }
        processTouch();
        if ((keyFlags & 0x80) == 128) {
            keyFlags = 0;
            showDialog(21, null);
            return;
        }
        if ((keyFlags & 0x100) == 256) {
            keyFlags = 0;
            running = false;
            return;
        }
        if (countdownStart == 0) {
            countdownStart = System.currentTimeMillis();
        }
        long since = System.currentTimeMillis() - countdownStart;
        // For the first 3 s nothing moves, while paint shows the countdown.
        if (since < 3000) {
            return;
        }
        // One second after the start, racePhase 3 shows the boost lines and a one-time hint.
        if (racePhase == 1 && since >= 4000) {
            racePhase = 3;
            showHint((byte) 2);
        }
        // The player's keys are handed over before all cars move.
        units[0].setKeys(keyFlags);
        for (int i = 0; i < units.length; i++) {
            units[i].update();
        }
        // Ranks are sorted after every car has moved and before updateUnit, which compares each
        // car's rank with the player's.
        sortRanks();
        for (int i = 0; i < units.length; i++) {
            updateUnit(i);
            processUnit(i);
        }
        road.update();
        road.updateBonuses(100);
        road.updateCoins();
        // The reticle sits on the car the player's pig bomb aims at.
        focusActor = -1;
        for (int i = 1; i < units.length; i++) {
            // The reticle follows the target of the player's held item only while that item is
            // type 2.
            if (units[0].items[1][0] == 2 && units[0].target == units[i]) {
                focusActor = (byte) i;
            }
        }
        // Perk banners slide in up to 61, blink a while, then free their slot.
        for (int i = 0; i < flashTimers.length / 2; i++) {
            if (flashTimers[i] != -1) {
                // A banner timer gains 7 a frame: it reaches 63 after nine frames, passing the
                // slide-in limit of 61, and frees its slot after 15 frames at 105.
                flashTimers[i] += 7;
                if (flashTimers[i] > 100) flashTimers[i] = -1;
            }
        }
        animFrame3 = (byte) ((animFrame3 + 1) % 4);
        blinkFlag = !blinkFlag;
        // Each of these hints is shown only once; showHint records and saves that.
        if (units[0].items[1][0] != -1) showHint((byte) 0);
        if (units[0].nitroPercent() == 100) showHint((byte) 1);
        if (units[0].items[0][0] != -1 && units[0].items[1][0] != -1) showHint((byte) 3);
    }

    /**
     * Slides the panels of the character and car screens in: applyFlags(1) starts it on the
     * scene's first frame, and the offsets in slideOffsets shrink to 0 over slideFrames frames.
     * The car slots then show whether each car is chosen, locked or owned.
     */
    private void slideIn() {
        if ((appliedFlags & 1) == 0) {
            applyFlags((short) 1);
        }
        if (slideStep < 0) {
            return;
        }
        slideStep++;
        for (int i = 0; i < slideOffsets.length; i++) {
            // Each step multiplies by (n - k) / (n - k + 1), which shrinks the offset evenly: 240
            // over 15 frames loses 16 px a frame and reaches 0 at the last step.
            slideOffsets[i] = (short) (slideOffsets[i] * (slideFrames - slideStep) / (slideFrames - slideStep + 1));
        }
        // At the end the car grid switches to its settled look through fadeStep2.
        if (slideStep == slideFrames) {
            slideStep = -1;
            fadeStep2 = -1;
        }
    }

    /**
     * Story map: the briefing of the current station opens on arrival and on confirm; back
     * returns to the main menu.
     */
    private void updateMap() {
        if (leftSoftKeyText != GameData.confirmText) {
            leftSoftKeyText = GameData.confirmText;
        }
        if (rightSoftKeyText != GameData.backText) {
            rightSoftKeyText = GameData.backText;
        }
        processTouch();
        if ((keyFlags & 0x100) == 256) {
            changeScene(GameData.mainMenuScene);
        } else if ((keyFlags & 0x90) != 0 || (appliedFlags & 8) == 0) {
            showDialog(8, GameData.raceIntroTexts[level + 1]);
        }
        keyFlags = 0;
    }

    /**
     * Prologue of a new story: the text scrolls up 3 px a frame and holds about 3 s, then the
     * character select follows; the right soft key (跳过) skips it.
     */
    private void updateIntroText() {
        if (leftSoftKeyText != null) {
            leftSoftKeyText = null;
        }
        if (rightSoftKeyText != null) {
            rightSoftKeyText = null;
        }
        // Rises 3 px a frame; the 30 frames of rest then give about 3 s at ten frames a second.
        textTop -= 3;
        if (textTop < 20) {
            textTop = 20;
            holdTicks++;
        }
        if ((keyFlags & 0x100) == 256 || holdTicks > 30) {
            changeScene(GameData.characterSelectScene);
        }
    }

    /**
     * Car upgrade: left and right switch among the owned cars, up and down choose a stat, confirm
     * buys one level of it at the car's upgrade price, up to the car's cap; back returns to the
     * main menu.
     */
    private void updateUpgrade() {
        if (leftSoftKeyText != GameData.confirmText) {
            leftSoftKeyText = GameData.confirmText;
        }
        if (rightSoftKeyText != GameData.backText) {
            rightSoftKeyText = GameData.backText;
        }
        processTouch();
        byte type = ownedCarTypes[ownedCarIndex];
        if ((keyFlags & 0x80) == 128 || (keyFlags & 0x10) == 16) {
            // A stat at its cap ignores confirm.
            if (ownedCarLevels[ownedCarIndex][statIndex] < GameData.carUpgradeCaps[type][statIndex]) {
                // addCoins only takes the price when enough coins are held; on success the new
                // level is saved at once.
                if (addCoins(-GameData.upgradePrices[type])) {
                    ownedCarLevels[ownedCarIndex][statIndex]++;
                    saveGame();
                } else {
                    showDialog(15, GameData.notEnoughCoinsText);
                }
            }
        } else if ((keyFlags & 0x100) == 256) {
            changeScene(GameData.mainMenuScene);
        } else if ((keyFlags & 4) == 4) {
            // Switching cars wraps through the owned list in both directions.
            ownedCarIndex = (byte) ((ownedCarIndex + ownedCarCount - 1) % ownedCarCount);
        } else if ((keyFlags & 8) == 8) {
            ownedCarIndex = (byte) ((ownedCarIndex + 1) % ownedCarCount);
        } else if ((keyFlags & 1) == 1 && statIndex > 0) {
            statIndex--;
        } else if ((keyFlags & 2) == 2 && statIndex < 3) {
            statIndex++;
        }
        keyFlags = 0;
        ticks++;
        arrowBob = (byte) ((ticks >> 1) & 3);
        tickBanner();
    }

    /**
     * Opens the main-menu entry of a menu mode (entryModes): the game modes set gameMode before their
     * first scene, the other entries open their dialog.
     */
    private void openMenuEntry(int mode) {
        if (mode == 0 || mode == 10) {
            // Free race sets gameMode 0 and missions set 2; both start at character select.
            gameMode = (byte) (mode == 0 ? 0 : 2);
            changeScene(GameData.characterSelectScene);
        } else if (mode == 1) {
            gameMode = 1;
            showDialog(12, null);
        } else if (mode == 2) {
            // No race is on, so no row of the rankings is marked.
            newRecordRow = -1;
            showDialog(5, null);
        } else if (mode == 3) {
            showDialog(4, null);
        } else if (mode == 5) {
            showDialog(3, null);
        } else if (mode == 6) {
            showDialog(6, null);
        } else if (mode == 7) {
            showDialog(7, null);
        } else if (mode == 8) {
            // The more-games page shows the image the menu has loaded.
            screenState = GameData.moreGamesScene;
        }
    }

    /**
     * Keys of the open dialog (dirtyFlags bit 4). The frame opens first, two tiles a frame; the
     * keys act once it is fully open, one action a press.
     */
    private void updateDialog() {
        // While the frame is still opening, no keys are read; two tiles are added a frame, so 10
        // by 6 tiles open in five frames.
        if (columnsOpen < columnsLimit || rowsOpen < rowsLimit) {
            columnsOpen = (byte) Math.min(columnsOpen + 2, columnsLimit);
            rowsOpen = (byte) Math.min(rowsOpen + 2, rowsLimit);
            return;
        }
        // These dialogs can be left with back; setting the label is what turns that on.
        if (dialogId == 3 || dialogId == 4 || dialogId == 5 || dialogId == 6 || dialogId == 8) {
            rightSoftKeyText = GameData.backText;
        }
        if (dialogId == 8) {
            leftSoftKeyText = GameData.confirmText;
        }
        processTouch();
        blinkPhase = (byte) ((blinkPhase + 1) % 4);
        arrowOffset = (byte) ((arrowOffset + 2) % 8);
        // keyFlags is taken and cleared at once, so each press acts only once.
        int keys = keyFlags;
        keyFlags = 0;
        boolean confirm = (keys & 0x90) != 0;
        // Back closes only when the back label is on. Closing the rankings during a race goes on
        // to the race result.
        if ((keys & 0x100) == 256 && rightSoftKeyText == GameData.backText) {
            closeDialog();
            if (dialogId == 5 && screenState == GameData.raceScene) checkRaceResult();
            return;
        }
        // Up and down move the choice with wrap; the lap results ignore choices.
        if (choiceTexts != null && dialogId != 16) {
            if ((keys & 1) == 1) {
                choiceIndex = (choiceIndex + choiceTexts.length - 1) % choiceTexts.length;
            } else if ((keys & 2) == 2) {
                choiceIndex = (choiceIndex + 1) % choiceTexts.length;
            }
        }
        if (dialogId == 3) {
            // The same count of visible lines as drawDialog, so scrolling stops where the down
            // arrow disappears.
            int shown = Math.min(186 / (lineHeight + 1), helpTexts[categoryIndex].length - 1);
            if ((keys & 0xC) != 0) {
                // Left adds 2, which is one step back in modulo 3, and right adds 1.
                categoryIndex = (byte) ((categoryIndex + ((keys & 4) == 4 ? 2 : 1)) % 3);
                pageIndex = 0;
            } else if ((keys & 1) == 1 && pageIndex > 0) {
                pageIndex--;
            } else if ((keys & 2) == 2 && pageIndex + shown < helpTexts[categoryIndex].length) {
                pageIndex++;
            }
        } else if (dialogId == 5) {
            if ((keys & 0xC) != 0) {
                // Left adds 5, which is one step back in modulo 6, and right adds 1.
                rankingTrack = (byte) ((rankingTrack + ((keys & 4) == 4 ? 5 : 1)) % 6);
            } else if (confirm) {
                closeDialog();
                if (screenState == GameData.raceScene) checkRaceResult();
            }
        } else if (dialogId == 16) {
            // The lap rows come up one by one, then the best-lap marker; a key goes on to the name
            // entry when the time makes the rankings, else to the reward.
            if ((appliedFlags & 16) == 0) applyFlags((short) 16);
            // A new lap row appears every 5 frames; keys work only once all four are up.
            if (++lapRowTicks >= 5 && lapRowsShown < 4) {
                lapRowTicks = 0;
                lapRowsShown++;
            } else if (keys != 0 && lapRowsShown >= 4) {
                closeDialog();
                if (madeRankings) {
                    madeRankings = false;
                    display.setCurrent(form);
                } else {
                    checkRaceResult();
                }
            }
        } else if (dialogId == 6) {
            if ((keys & 1) == 1 && scrollOffset > 0) {
                scrollOffset--;
            } else if ((keys & 2) == 2 && scrollOffset + linesPerPage < lineCount) {
                scrollOffset++;
            }
        } else if (dialogId == 7) {
            if ((keys & 0x80) == 128 || ((keys & 0x10) == 16 && choiceIndex == 0)) {
                exitRequested = true;
            } else if (keys >= 0x10) {
                closeDialog();
            }
        } else if (dialogId == 8) {
            // The station briefing: confirm starts its race.
            if (confirm) {
                closeDialog();
                changeScene(GameData.raceScene);
            }
        } else if (dialogId == 15 || dialogId == 26) {
            // The hint stays up for a second before a key closes it.
            if (keys != 0 && (dialogId == 15 || System.currentTimeMillis() - startTime > 1000)) {
                closeDialog();
            }
        } else if (dialogId == 20) {
            // The reward counts into the coins a fifth at a time, then a key goes on.
            if (reward > 0) {
                int step = Math.min(rewardStep, reward);
                addCoins(step);
                reward -= step;
            } else if (keys != 0) {
                afterReward();
            }
        } else if (confirm && choiceTexts != null) {
            chooseDialog(dialogId, choiceIndex);
        }
    }

    /**
     * Only the right label is cleared here; the scene's update sets its labels again on the next
     * frame.
     */
    private void closeDialog() {
        dirtyFlags &= ~4;
        rightSoftKeyText = null;
    }

    /**
     * Acts on the chosen line of a dialog with choices.
     */
    private void chooseDialog(int id, int line) {
        closeDialog();
        if (id == 4) {
            changeScene(line == 0 ? GameData.carBuyScene : GameData.carUpgradeScene);
        } else if (id == 12) {
            // Continue goes to the map. New game asks for confirmation first when the story has
            // progress, otherwise it starts at once.
            if (line == 0) {
                changeScene(GameData.storyMapScene);
            } else if (level > 0) {
                showDialog(29, null);
            } else {
                startStory();
            }
        } else if (id == 29) {
            if (line == 0) {
                level = 0;
                storyCharacter = 0;
                storyCar = 0;
                saveGame();
                startStory();
            }
        } else if (id == 22) {
            if (line == 0) {
                // The price is taken now; updateShop only checked that it could be paid.
                addCoins(-GameData.carPrices[availableTypes[cardIndex]]);
                unlocked[availableTypes[cardIndex]] = true;
                addOwnedCar(availableTypes[cardIndex]);
                saveGame();
                showDialog(15, GameData.buySuccessText);
            }
        } else if (id == 21) {
            if (line == 1) {
                showDialog(3, null);
            } else if (line == 2) {
                showDialog(28, null);
            }
        } else if (id == 27 || id == 28) {
            if (line == 0) {
                changeScene(GameData.mainMenuScene);
            }
        } else if (id == 24 || id == 25) {
            if (line == 0) {
                // Retry runs the same race again without reloading the scene.
                reset();
            } else if (line == 1 && id == 24) {
                changeScene(GameData.characterSelectScene);
            } else {
                changeScene(GameData.mainMenuScene);
            }
        }
    }

    /**
     * Where a race goes once its reward is paid, saved with the coins: free races offer the retry
     * choices, a story station moves on to the map (or the ending after the last one), a mission
     * is marked passed.
     */
    private void afterReward() {
        closeDialog();
        if (gameMode == 2) {
            visited[levelIndex] = true;
        }
        saveGame();
        if (gameMode == 1) {
            // level was already raised by checkRaceResult, so once it passes the last setup row
            // the ending follows.
            changeScene(level >= GameData.storyRaceSetups.length ? GameData.storyEndingScene : GameData.storyMapScene);
        } else if (gameMode == 2) {
            changeScene(GameData.missionSelectScene);
        } else {
            showDialog(24, null);
        }
    }

    /**
     * A new story starts with the prologue, which scrolls up from the bottom of the screen.
     */
    private void startStory() {
        textTop = 320;
        holdTicks = 0;
        // Sets screenState directly, without changeScene, so the prologue keeps the images already
        // loaded.
        screenState = GameData.prologueScene;
    }

    /**
     * Splits a text at each newline and wraps lines wider than the 196 px text column. Empty
     * lines come back as null.
     */
    private String[] splitLines(String text) {
        java.util.Vector out = new java.util.Vector();
        int start = 0;
        // Using <= lets a text that ends with a newline add a final null line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            String line = text.substring(start, end);
            if (line.length() == 0) out.addElement(null);
            while (line.length() > 0) {
                int n = line.length();
                while (n > 1 && font.stringWidth(line.substring(0, n)) > 196) n--;
                out.addElement(line.substring(0, n));
                line = line.substring(n);
            }
            start = end + 1;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    /**
     * One step of a stat bar towards its target: the bar covers step / steps of the remaining
     * distance and arrives once step reaches steps.
     */
    private int approach(int current, int target, int steps, int step) {
        // Otherwise the value covers step / steps of the remaining distance; from 0 toward 200
        // with step 5 of 20 it moves to 50.
        if (step >= steps) return target;
        return current + (target - current) * step / steps;
    }

    // Renders the current screen into the back buffer, then copies it to the display
    protected final void paint(Graphics g) {
        byte shakeY = 0;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        // Paused: a black screen with the resume prompt replaces everything, and the buffer is
        // copied without shake.
        if (!running) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("按左软键继续", 240 - font.stringWidth("按左软键继续") >> 1, 160, 20);
        } else if (screenState == 0) {
            // The loading screen's return value is kept in bootFinished.
            bootFinished = Assets.drawLoading(graphics);
        } else {
            if (screenState == GameData.loadingScene) {
                // The progress fill treats loadProgress as a percentage of the 226 px that fit inside
                // the inner frame, which runs from x 7 to 232. For example, 50 gives 113 px.
                // Values above 100 overrun the frame, so loadProgress must stay within 0 to 100.
                int fillWidth = loadProgress * 226 / 100;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16711680);
                graphics.drawRect(5, 270, 230, 10);
                graphics.setColor(16776960);
                graphics.drawRect(6, 271, 228, 8);
                graphics.setColor(16777215);
                graphics.fillRect(7, 272, fillWidth, 6);
            } else if (screenState == GameData.mainMenuScene) {
                // The top margin is the banner height plus 10 and is mirrored at the bottom.
                // The rest is split into visibleRows rows, and firstFrameY centres the frame in the first row.
                // A 20 px banner with visibleRows 4 gives rows 65 px apart starting at y 30.
                graphics.setColor(742588);
                graphics.fillRect(0, 0, 240, 320);
                int margin = 10 + menuArrowImage.getHeight();
                int rowHeight = (320 - (margin << 1)) / visibleRows;
                int firstFrameY = margin + (rowHeight >> 1) - (frameImages[0].getHeight() >> 1);
                // firstVisibleEntry is the index of the first visible entry. The top banner shows only
                // when entries are scrolled above it, and arrowBob × 2 moves it.
                if (firstVisibleEntry > 0) {
                    drawImageFlip(graphics, menuArrowImage, 240 - menuArrowImage.getWidth() >> 1, 10 - (arrowBob << 1), 1);
                }
                // entryCount is the entry count. The bottom banner shows only while entries
                // remain below: with 6 entries, 4 rows and firstVisibleEntry 2 it is hidden.
                if (firstVisibleEntry + visibleRows < entryCount) {
                    drawImage(graphics, menuArrowImage, 240 - menuArrowImage.getWidth() >> 1, 310 - menuArrowImage.getHeight() + (arrowBob << 1));
                }
                for (int row = 0; row < visibleRows; row++) {
                    // rowCenters holds an x centre per row and needs at least visibleRows entries.
                    drawImage(graphics, frameImages[0], rowCenters[row] - 1 - (frameImages[0].getWidth() >> 1), firstFrameY + row * rowHeight);
                    if (cursorRow == -1) {
                        // selectedEntry is an absolute entry index; subtracting firstVisibleEntry gives its
                        // row on screen.
                        if (row == selectedEntry - firstVisibleEntry) {
                            drawImage(graphics, frameImages[0], 240 - frameImages[0].getWidth() >> 1, firstFrameY + row * rowHeight);
                        }
                        if (row == selectedEntry - firstVisibleEntry) {
                            drawText(GameData.mainMenuItems[row + firstVisibleEntry], graphics, 16711680, 240 - font.stringWidth(GameData.mainMenuItems[row + firstVisibleEntry]) >> 1, firstFrameY + row * rowHeight + 5);
                        } else {
                            drawText(GameData.mainMenuItems[row + firstVisibleEntry], graphics, 0, 240 - font.stringWidth(GameData.mainMenuItems[row + firstVisibleEntry]) >> 1, firstFrameY + row * rowHeight + 5);
                        }
                    }
                }
                drawBanner(graphics);
            } else if (screenState == GameData.carBuyScene) {
                graphics.setColor(742588);
                graphics.fillRect(0, 0, 240, 320);
                // Buy screen: a 180 px panel with 130 px of extra side tiles below, the buy list,
                // four stat bars and the coin balance.
                drawScrollPanel(240 - titleBarImages[0].getWidth() >> 1, 0, 180, GameData.carBuyTitle, titleBarImages[1], titleBarImages[2], 130);
                drawImage(graphics, borderImage, 0, 320 - borderImage.getHeight());
                int y = titleBarImages[0].getHeight() + 5;
                drawText(GameData.carInfoLabels[0], graphics, 5894655, 60 - (GameData.bodyRects[0][2] >> 1), y);
                drawText(GameData.carInfoLabels[1], graphics, 5894655, 180 - (GameData.bodyRects[1][2] >> 1), y);
                y += 35;
                // firstVisibleCard is the first visible list row; the up arrow shows whenever it is not 0.
                if (firstVisibleCard != 0) {
                    drawImageRegion(graphics, arrowImage4, GameData.arrowRects[0][0], GameData.arrowRects[0][1], GameData.arrowRects[0][2], GameData.arrowRects[0][3], 120, y - 10);
                }
                // Shows visibleCards entries from firstVisibleCard, so firstVisibleCard + visibleCards must not
                // exceed availableTypes.length.
                for (int entry = firstVisibleCard; entry < firstVisibleCard + visibleCards; entry++) {
                    // Car names are centred on x 60 and the owned label or price on x 180.
                    drawText(GameData.carNames[availableTypes[entry]], graphics, 16715289, 60 - (font.stringWidth(GameData.carNames[availableTypes[entry]]) >> 1), y);
                    // unlocked, carNames and carPrices are indexed by car type, not by list
                    // position.
                    if (unlocked[availableTypes[entry]]) {
                        drawText(GameData.carInfoLabels[2], graphics, 5894655, 180 - (GameData.bodyRects[2][2] >> 1), y);
                    } else {
                        drawCoinAmount(graphics, 210, y, GameData.carPrices[availableTypes[entry]]);
                    }
                    if (cardIndex == entry) {
                        graphics.setColor(16776960);
                        graphics.drawRect(60 - (font.stringWidth(GameData.carNames[availableTypes[entry]]) >> 1) - 2, y - 2, font.stringWidth(GameData.carNames[availableTypes[entry]]) + 4, 4 + lineHeight);
                    }
                    y += 23;
                }
                // The down arrow shows unless the window ends exactly at the last car.
                if (firstVisibleCard + visibleCards != availableTypes.length) {
                    drawImageRegion(graphics, arrowImage4, GameData.arrowRects[0][0], GameData.arrowRects[0][1], GameData.arrowRects[0][2], GameData.arrowRects[0][3], 120, y, 1);
                }
                int rowY = 185;
                for (int stat = 0; stat < 4; stat++) {
                    drawText(GameData.carStatNames[stat], graphics, 15655782, 20, rowY);
                    drawImageRegion(graphics, statBarImage, GameData.statBarRects[0][0], GameData.statBarRects[0][1], GameData.statBarRects[0][2], GameData.statBarRects[0][3], 90, rowY);
                    // Bar length is the stat measured against 350: a stat of 175 fills half of
                    // statBarRects[1][2]. The clip cuts the full bar image to that length and is
                    // reset right after, so later drawing is not cut.
                    graphics.setClip(98, rowY + 2, currentStats[stat] * GameData.statBarRects[1][2] / 350, GameData.statBarRects[1][3]);
                    drawImageRegion(graphics, statBarImage, GameData.statBarRects[1][0], GameData.statBarRects[1][1], GameData.statBarRects[1][2], GameData.statBarRects[1][3], 98, rowY + 2);
                    graphics.setClip(0, 0, 240, 320);
                    rowY += 24;
                }
                // The coin balance is right-aligned at x 120 near the bottom.
                drawCoinAmount(graphics, 120, 290, coins);
                drawBanner(graphics);
            } else if (screenState == GameData.carUpgradeScene) {
                graphics.setColor(742588);
                graphics.fillRect(0, 0, 240, 320);
                // Upgrade screen: the car's name with switch arrows, and for each stat its bar, a
                // preview of the next level, and a row of pips up to the cap.
                drawScrollPanel(240 - titleBarImages[0].getWidth() >> 1, 0, 120, GameData.carUpgradeTitle, titleBarImages[1], titleBarImages[2], 160);
                drawImage(graphics, borderImage, 0, 320 - borderImage.getHeight());
                int contentTop = titleBarImages[0].getHeight() + 10;
                // ownedCarIndex indexes ownedCarTypes and ownedCarLevels alike.
                drawText(GameData.carNames[ownedCarTypes[ownedCarIndex]], graphics, 16715289, 240 - font.stringWidth(GameData.carNames[ownedCarTypes[ownedCarIndex]]) >> 1, contentTop + 30);
                // Switch arrows only with more than one item; arrowBob pushes them outward.
                if (ownedCarCount > 1) {
                    drawImageRegion(graphics, arrowImage4, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 50 - GameData.arrowRects[1][2] - arrowBob, contentTop + 30, 2);
                    drawImageRegion(graphics, arrowImage4, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 190 + arrowBob, contentTop + 30);
                }
                int rowY = 135;
                for (int stat = 0; stat < 4; stat++) {
                    drawImageRegion(graphics, statBarImage, GameData.statBarRects[0][0], GameData.statBarRects[0][1], GameData.statBarRects[0][2], GameData.statBarRects[0][3], 13, rowY + 13);
                    drawText(GameData.carStatNames[stat], graphics, 15655782, 13, rowY - 5);
                    if (ownedCarLevels[ownedCarIndex][stat] != GameData.carUpgradeCaps[ownedCarTypes[ownedCarIndex]][stat]) {
                        // A stat below its cap previews the next level: a bar for base + 5 ×
                        // (level + 1) in the preview sprite, which the current bar then covers up
                        // to base + 5 × level. With base 100, level 2 and a 70 px fill this clips
                        // to 115 × 70 / 350 = 23 px.
                        graphics.setClip(21, rowY + 13 + 2, (GameData.carBaseStats[ownedCarTypes[ownedCarIndex]][stat] + 5 * (ownedCarLevels[ownedCarIndex][stat] + 1)) * GameData.statBarRects[1][2] / 350, GameData.statBarRects[1][3]);
                        drawImageRegion(graphics, statBarImage, GameData.statBarRects[2][0], GameData.statBarRects[2][1], GameData.statBarRects[2][2], GameData.statBarRects[2][3], 21, rowY + 13 + 2);
                    }
                    graphics.setClip(21, rowY + 13 + 2, (GameData.carBaseStats[ownedCarTypes[ownedCarIndex]][stat] + 5 * ownedCarLevels[ownedCarIndex][stat]) * GameData.statBarRects[1][2] / 350, GameData.statBarRects[1][3]);
                    drawImageRegion(graphics, statBarImage, GameData.statBarRects[1][0], GameData.statBarRects[1][1], GameData.statBarRects[1][2], GameData.statBarRects[1][3], 21, rowY + 13 + 2);
                    graphics.setClip(0, 0, 240, 320);
                    // One pip per upgrade step up to the cap. Bought levels are filled
                    // (upgradePipRects[1]) and the rest are empty (upgradePipRects[2]); both are spaced by
                    // the width of upgradePipRects[1].
                    for (int pip = 0; pip < GameData.carUpgradeCaps[ownedCarTypes[ownedCarIndex]][stat]; pip++) {
                        if (pip < ownedCarLevels[ownedCarIndex][stat]) {
                            drawImageRegion(graphics, helmetImage, GameData.upgradePipRects[1][0], GameData.upgradePipRects[1][1], GameData.upgradePipRects[1][2], GameData.upgradePipRects[1][3], 13 + GameData.statBarRects[0][2] + 2 + pip * GameData.upgradePipRects[1][2], rowY + 13);
                        } else {
                            drawImageRegion(graphics, helmetImage, GameData.upgradePipRects[2][0], GameData.upgradePipRects[2][1], GameData.upgradePipRects[2][2], GameData.upgradePipRects[2][3], 13 + GameData.statBarRects[0][2] + 2 + pip * GameData.upgradePipRects[1][2], rowY + 13);
                        }
                        // Price and marker sit on the first unbought pip, and only in the selected
                        // stat row (statIndex). A stat at its cap has no such pip, so it gets
                        // selectorImage instead.
                        if (pip == ownedCarLevels[ownedCarIndex][stat] && statIndex == stat) {
                            drawCoinAmount(graphics, 13 + GameData.statBarRects[0][2] + 15 + pip * 13, rowY, GameData.upgradePrices[ownedCarTypes[ownedCarIndex]]);
                            drawImageRegion(graphics, helmetImage, GameData.upgradePipRects[0][0], GameData.upgradePipRects[0][1], GameData.upgradePipRects[0][2], GameData.upgradePipRects[0][3], 13 + GameData.statBarRects[0][2] + pip * GameData.upgradePipRects[1][2], rowY + 11);
                        }
                    }
                    if (stat == statIndex && ownedCarLevels[ownedCarIndex][statIndex] == GameData.carUpgradeCaps[ownedCarTypes[ownedCarIndex]][statIndex]) {
                        drawImage(graphics, selectorImage, 33, rowY + 2);
                    }
                    rowY += 35;
                }
                drawCoinAmount(graphics, 120, 290, coins);
                drawBanner(graphics);
            } else if (screenState == GameData.raceScene) {
                // The road is drawn first; the cars, pickups, HUD, texts and effects go on top
                // unless the bottom panel or a dialog other than 21 hides them.
                if (road != null) {
                    road.drawScene(graphics, 120, 320, (dirtyFlags & 2) != 2);
                    // The race layer is skipped while bit 2 of dirtyFlags is set; drawScene is also
                    // told so, and drawBottomPanel() runs at the end. It is also skipped while bit
                    // 4 is set, except with dialogId 21.
                    if ((dirtyFlags & 2) != 2 && ((dirtyFlags & 4) != 4 || dialogId == 21)) {
                        int secondsLeft;
                        // road segments are drawn from the farthest to the nearest
                        for (int row = 19; row >= 0; row--) {
                            // The row runs from 0, nearest, to 19, farthest, and maps to a track
                            // segment counted from road.trackOffset.
                            int segment = road.wrapIndex(row + road.trackOffset);
                            // mines may be null, which means no mines are drawn. Each mine
                            // holds a segment and a lateral offset.
                            if (mines != null) {
                                int variant = variantOf(row);
                                graphics.setColor(4473924);
                                for (int entry = 0; entry < mines.length; entry++) {
                                    if (mines[entry][0] == segment) {
                                        // Mines use the same depth scaling as the cars, so a mine
                                        // moves with its road row.
                                        int offset = road.getScaleAt(row) * mines[entry][1] / RoadScene.scale;
                                        // A dark oval half the sprite's height, starting two
                                        // thirds of the way down it, sits under the mine as its
                                        // shadow.
                                        graphics.fillRoundRect(120 + road.segments[row][0] + offset - units[0].laneOffset - (GameData.mineRects[variant][2] >> 1), 320 - road.segments[row][1] - GameData.mineRects[variant][3] + (GameData.mineRects[variant][3] << 1) / 3, GameData.mineRects[variant][2], GameData.mineRects[variant][3] / 2, GameData.mineRects[variant][2], GameData.mineRects[variant][3] / 2);
                                        drawImageRegion(graphics, mineImage, GameData.mineRects[variant][0], GameData.mineRects[variant][1], GameData.mineRects[variant][2], GameData.mineRects[variant][3], 120 + road.segments[row][0] + offset - units[0].laneOffset - (GameData.mineRects[variant][2] >> 1), 320 - road.segments[row][1] - GameData.mineRects[variant][3]);
                                    }
                                }
                            }
                            for (int actor = 0; actor < units.length; actor++) {
                                if (units[actor].progress == segment) {
                                    // Lane offset scaled for this row's depth by scaleAt(row) over
                                    // RoadScene.scale. If scaleAt gives half of RoadScene.scale,
                                    // an offset of 40 lands 20 px from the road centre.
                                    int offset = road.getScaleAt(row) * units[actor].laneOffset / RoadScene.scale;
                                    // units[0] is the actor the HUD follows. It is drawn at the
                                    // horizontal centre, raised by balance and bobPhase. Every
                                    // other actor and entry is shifted by -units[0].laneOffset,
                                    // so the view tracks its lane.
                                    if (actor == 0) {
                                        units[actor].draw(graphics, 120, 320 - road.segments[row][1] - balance - bobPhase, 0, carImages[units[actor].carImageIndex], driverImages[units[actor].driverImageIndex], arrowImage2, null, null, badgeImages[1], confirmImage, bubbleImage, emblemImage, null);
                                    } else {
                                        units[actor].draw(graphics, 120 + road.segments[row][0] + offset - units[0].laneOffset, 320 - road.segments[row][1], row, carImages[units[actor].carImageIndex], driverImages[units[actor].driverImageIndex], arrowImage2, null, null, null, null, null, null, bigIconImage);
                                    }
                                }
                                if (actor == focusActor) {
                                    // The reticle jumps only when more than 7 px from the target,
                                    // so small shifts leave it still.
                                    if (abs(cursorPos[0] - units[actor].screenX) > 7 || abs(cursorPos[1] - units[actor].screenY) > 7) {
                                        cursorPos[0] = units[actor].screenX;
                                        cursorPos[1] = units[actor].screenY;
                                    }
                                    drawImageRegion(graphics, emblemImage, GameData.reticleRects[animFrame3][0], GameData.reticleRects[animFrame3][1], GameData.reticleRects[animFrame3][2], GameData.reticleRects[animFrame3][3], cursorPos[0] - GameData.reticleRects[animFrame3][2] / 2, cursorPos[1] - GameData.reticleRects[animFrame3][3] / 2);
                                }
                            }
                            road.drawBonuses(graphics, 120, 320, segment, row, itemBoxImage);
                            road.drawCoins(graphics, 120, 320, units[0].lap, segment, row, coinImage);
                            road.drawMarkerSprites(graphics, 120, 320, segment, row, arrowImages);
                        }
                        // afterDraw runs once every car has been drawn.
                        for (int actor = 0; actor < units.length; actor++) {
                            units[actor].afterDraw();
                        }
                        road.drawFinishGate(graphics, 120, 320);
                        drawImageRegion(graphics, panelImage, GameData.smallIconRects[0][0], GameData.smallIconRects[0][1], GameData.smallIconRects[0][2], GameData.smallIconRects[0][3], 10, 10);
                        int lapX = 10 + GameData.smallIconRects[0][2];
                        // The lap shown is clamped: lap 0 before the first crossing shows 1, and
                        // laps past the end show the total.
                        byte shownLap = units[0].lap;
                        if (units[0].lap == 0) {
                            shownLap = 1;
                        }
                        if (units[0].lap > RoadScene.lapCount) {
                            shownLap = RoadScene.lapCount;
                        }
                        // The counter reads lap, separator, total: the numeral for shownLap + 3,
                        // then rect 3, then the numeral for lapCount + 3, and rect 1 to close it.
                        drawImageRegion(graphics, panelImage, GameData.smallIconRects[shownLap + 3][0], GameData.smallIconRects[shownLap + 3][1], GameData.smallIconRects[shownLap + 3][2], GameData.smallIconRects[shownLap + 3][3], lapX, 10);
                        int separatorX = lapX + GameData.smallIconRects[shownLap + 3][2];
                        drawImageRegion(graphics, panelImage, GameData.smallIconRects[3][0], GameData.smallIconRects[3][1], GameData.smallIconRects[3][2], GameData.smallIconRects[3][3], separatorX, 10);
                        int totalX = separatorX + GameData.smallIconRects[3][2];
                        drawImageRegion(graphics, panelImage, GameData.smallIconRects[RoadScene.lapCount + 3][0], GameData.smallIconRects[RoadScene.lapCount + 3][1], GameData.smallIconRects[RoadScene.lapCount + 3][2], GameData.smallIconRects[RoadScene.lapCount + 3][3], totalX, 10);
                        int suffixX = totalX + GameData.smallIconRects[RoadScene.lapCount + 3][2];
                        drawImageRegion(graphics, panelImage, GameData.smallIconRects[1][0], GameData.smallIconRects[1][1], GameData.smallIconRects[1][2], GameData.smallIconRects[1][3], suffixX, 10);
                        // Opponents' minimap markers go first, so the player's marker is drawn on
                        // top.
                        road.drawMinimap(graphics, 10, 35);
                        for (int actor = 1; actor < units.length; actor++) {
                            road.drawMinimapMarker(graphics, 10, 35, units[actor].progress, false);
                        }
                        road.drawMinimapMarker(graphics, 10, 35, units[0].progress, true);
                        int panelX = 240 - hudPanelImage.getWidth() - 5;
                        drawImage(graphics, hudPanelImage, panelX, 0);
                        drawImage(graphics, playerPortraitImage, panelX + GameData.labelRects[3][0], 0 + GameData.labelRects[3][1]);
                        drawImageRegion(graphics, panelImage, GameData.smallIconRects[0][0], GameData.smallIconRects[0][1], GameData.smallIconRects[0][2], GameData.smallIconRects[0][3], panelX + 10, 15);
                        drawImageRegion(graphics, panelImage, GameData.smallIconRects[units[0].rank + 3][0], GameData.smallIconRects[units[0].rank + 3][1], GameData.smallIconRects[units[0].rank + 3][2], GameData.smallIconRects[units[0].rank + 3][3], panelX + 10 + GameData.smallIconRects[0][2], 15);
                        drawImageRegion(graphics, panelImage, GameData.smallIconRects[2][0], GameData.smallIconRects[2][1], GameData.smallIconRects[2][2], GameData.smallIconRects[2][3], panelX + 10 + GameData.smallIconRects[0][2] + GameData.smallIconRects[units[0].rank + 3][2], 15);
                        drawTime(graphics, panelX + 10, 30, units[0].getRaceTime(), 8);
                        int coinY = hudPanelImage.getHeight() + 5;
                        // The coin line is right-aligned to the screen edge.
                        drawText(new StringBuffer().append(GameData.coinText).append(coins).toString(), graphics, 16711680, 240 - font.stringWidth(new StringBuffer().append(GameData.coinText).append(coins).toString()), coinY);
                        int bottomBarY = 320 - bottomBar.getHeight();
                        drawImage(graphics, bottomBar, 0, bottomBarY);
                        graphics.setColor(16711680);
                        int needleAngle = 0;
                        // The needle sweeps 160 degrees at top speed normally and 210 while
                        // boosting; half speed without boost points it at 80 degrees.
                        if (!units[0].isBoosting() && units[0].boostTime <= 0) {
                            needleAngle = units[0].speed * 160 / units[0].maxSpeed();
                        } else {
                            needleAngle = units[0].speed * 210 / units[0].maxSpeed();
                        }
                        // speedometer needle, sin/cos in 16.16 fixed point
                        int sin = RoadScene.sinDegrees(needleAngle);
                        int cos = RoadScene.cosDegrees(needleAngle);
                        // The needle's length, labelRects[6][2] - labelRects[6][0], is multiplied
                        // by the 16.16 cosine and sine and shifted back down; at 0 degrees it
                        // points straight right.
                        int needleX = (GameData.labelRects[6][2] - GameData.labelRects[6][0]) * cos >> 16;
                        int needleY = (GameData.labelRects[6][2] - GameData.labelRects[6][0]) * sin >> 16;
                        graphics.drawLine(0 + GameData.labelRects[6][0], bottomBarY + GameData.labelRects[6][1], needleX + GameData.labelRects[6][0], needleY + bottomBarY + GameData.labelRects[6][1]);
                        drawNumber(graphics, GameData.labelRects[2][0] + 20, bottomBarY + GameData.labelRects[2][1], units[0].speed);
                        // The clip reveals nitroPercent() percent of nitroImage's width: 23 of 46
                        // px at 50 %. barStep picks a 12 px high row of nitroImage, with rows 13 px
                        // apart.
                        int width = nitroImage.getWidth() * units[0].nitroPercent() / 100;
                        graphics.setClip(0 + GameData.labelRects[1][0], bottomBarY + GameData.labelRects[1][1], width, 12);
                        drawImageRegion(graphics, nitroImage, 0, barStep * 13, 46, 12, 0 + GameData.labelRects[1][0], bottomBarY + GameData.labelRects[1][1]);
                        graphics.setClip(0, 0, 240, 320);
                        int cornerX = 240 - cornerImage.getWidth();
                        int cornerY = 320 - cornerImage.getHeight();
                        drawImage(graphics, cornerImage, cornerX, cornerY);
                        // items[slot][0] == -1 marks an empty slot. Otherwise it indexes
                        // itemImages (6 entries), and items[slot][1] picks a 7×10 cell of
                        // captionImage at x = value × 7.
                        if (units[0].items[1][0] != -1) {
                            drawImage(graphics, itemImages[units[0].items[1][0]], cornerX + GameData.labelRects[4][0], cornerY + GameData.labelRects[4][1]);
                            drawImageRegion(graphics, captionImage, units[0].items[1][1] * 7, 0, 7, 10, cornerX + GameData.labelRects[4][0] + 18, cornerY + GameData.labelRects[4][1] + 18);
                        }
                        if (units[0].items[0][0] != -1) {
                            drawImage(graphics, itemImages[units[0].items[0][0]], cornerX + GameData.labelRects[5][0], cornerY + GameData.labelRects[5][1]);
                            drawImageRegion(graphics, captionImage, units[0].items[0][1] * 7, 0, 7, 10, cornerX + GameData.labelRects[5][0] + 15, cornerY + GameData.labelRects[5][1] + 15);
                        }
                        // The banner is centred on screen while shakeOffset is set, except at
                        // comboLevel 2.
                        if (shakeOffset != 0 && comboLevel != 2 && bonusKind == 1) {
                            drawImageRegion(graphics, imgPause, 0, comboLevel * (imgPause.getHeight() >> 1), imgPause.getWidth(), imgPause.getHeight() >> 1, 240 - imgPause.getWidth() >> 1, 320 - imgPause.getHeight() >> 1);
                        } else if (shakeOffset != 0 && comboLevel != 2 && bonusKind == 2) {
                            drawImageRegion(graphics, imgPause, 0, comboLevel * (imgPause.getHeight() >> 1), imgPause.getWidth(), imgPause.getHeight() >> 1, 240 - imgPause.getWidth() >> 1, 320 - imgPause.getHeight() >> 1, 2);
                        }
                        // first half of flashTimers holds timers, second half the text indexes
                        for (int slot = 0; slot < flashTimers.length / 2; slot++) {
                            if (flashTimers[slot] != -1) {
                                // Once slid in, the perk name blinks at x 0 on even timer values.
                                if (flashTimers[slot] > 61 && flashTimers[slot] % 2 == 0) {
                                    drawText(GameData.perkNames[flashTimers[slot + 3]], graphics, 34030, 0, 200);
                                } else if (flashTimers[slot] <= 61) {
                                    // While sliding in, the name moves from x -61 toward 0 as the
                                    // timer rises.
                                    drawText(GameData.perkNames[flashTimers[slot + 3]], graphics, 34030, flashTimers[slot] - 61, 200);
                                }
                            }
                        }
                        // The full-nitro hint blinks with blinkFlag near the bottom.
                        if (units[0].nitroPercent() == 100 && blinkFlag) {
                            drawOutlinedText(GameData.controlHintTexts[1], 240 - font.stringWidth(GameData.controlHintTexts[1]) >> 1, 300 - lineHeight);
                        }
                        // Task lines are right-aligned from y = 80, and each line shown pushes the
                        // next down by lineHeight + 2. levelIndex must already be a valid
                        // eventTable row here, since its initial -1 would throw.
                        if (gameMode == 2) {
                            int lineY = 80;
                            if (GameData.eventTable[levelIndex][1] != 0) {
                                int x = 240 - font.stringWidth(new StringBuffer().append(GameData.taskRequirementTexts[0]).append(GameData.eventTable[levelIndex][1]).append(GameData.taskRequirementTexts[1]).toString());
                                drawText(new StringBuffer().append(GameData.taskRequirementTexts[0]).append(GameData.eventTable[levelIndex][1]).append(GameData.taskRequirementTexts[1]).toString(), graphics, animFrame3 > 1 ? 16711680 : 16777215, x, 80);
                                lineY = 80 + (lineHeight + 2);
                            }
                            if (GameData.eventTable[levelIndex][4] != -1) {
                                int x = 240 - font.stringWidth(new StringBuffer().append(GameData.taskRequirementTexts[2]).append(GameData.eventTable[levelIndex][4]).append(GameData.taskRequirementTexts[3]).toString());
                                drawText(new StringBuffer().append(GameData.taskRequirementTexts[2]).append(GameData.eventTable[levelIndex][4]).append(GameData.taskRequirementTexts[3]).toString(), graphics, animFrame3 > 1 ? 16711680 : 16777215, x, lineY);
                                lineY += lineHeight + 2;
                            }
                            if (GameData.eventTable[levelIndex][5] != 0) {
                                int x = 240 - font.stringWidth(new StringBuffer().append(GameData.taskRequirementTexts[4]).append(missionCounts[2]).append(GameData.taskRequirementTexts[7]).append(GameData.eventTable[levelIndex][5]).append(GameData.taskRequirementTexts[3]).toString());
                                drawText(new StringBuffer().append(GameData.taskRequirementTexts[4]).append(missionCounts[2]).append(GameData.taskRequirementTexts[7]).append(GameData.eventTable[levelIndex][5]).append(GameData.taskRequirementTexts[3]).toString(), graphics, animFrame3 > 1 ? 16711680 : 16777215, x, lineY);
                                lineY += lineHeight + 2;
                            }
                            if (GameData.eventTable[levelIndex][6] != 0) {
                                if (GameData.eventTable[levelIndex][6] == 1) {
                                    int x = 240 - font.stringWidth(GameData.taskRequirementTexts[5]);
                                    drawText(GameData.taskRequirementTexts[5], graphics, animFrame3 > 1 ? 16711680 : 16777215, x, lineY);
                                } else {
                                    int x = 240 - font.stringWidth(new StringBuffer().append(GameData.taskRequirementTexts[8]).append(GameData.eventTable[levelIndex][6]).append(GameData.taskRequirementTexts[9]).toString());
                                    drawText(new StringBuffer().append(GameData.taskRequirementTexts[8]).append(GameData.eventTable[levelIndex][6]).append(GameData.taskRequirementTexts[9]).toString(), graphics, animFrame3 > 1 ? 16711680 : 16777215, x, lineY);
                                }
                                lineY += lineHeight + 2;
                            }
                            if (GameData.eventTable[levelIndex][8] != 0) {
                                int x = 240 - font.stringWidth(new StringBuffer().append(GameData.taskRequirementTexts[6]).append(missionCounts[1]).append(GameData.taskRequirementTexts[7]).append(GameData.eventTable[levelIndex][8]).toString());
                                drawText(new StringBuffer().append(GameData.taskRequirementTexts[6]).append(missionCounts[1]).append(GameData.taskRequirementTexts[7]).append(GameData.eventTable[levelIndex][8]).toString(), graphics, animFrame3 > 1 ? 16711680 : 16777215, x, lineY);
                            }
                        }
                        // start countdown: seconds left since countdownStart
                        if (racePhase == 1 && countdownStart != 0) {
                            // Seconds left, counting down from 2 since countdownStart. 0–999 ms shows
                            // lapTexts[2], 1000–1999 ms shows lapTexts[1], and 2000–2999 ms shows
                            // lapTexts[0]. A countdownStart of 0 shows nothing.
                            if ((secondsLeft = 2 - ((int) ((System.currentTimeMillis() - countdownStart) / 1000))) < -1) {
                                // From 3000 ms on, the value is pinned at -1, so lapTexts[3] stays
                                // up for as long as racePhase is 1.
                                secondsLeft = -1;
                            }
                            if (secondsLeft == -1) {
                                drawText(GameData.lapTexts[3], graphics, 16768600, 240 - font.stringWidth(GameData.lapTexts[3]) >> 1, 320 - lineHeight >> 1);
                            } else {
                                drawText(GameData.lapTexts[secondsLeft], graphics, 16768600, 240 - font.stringWidth(GameData.lapTexts[secondsLeft]) >> 1, 320 - lineHeight >> 1);
                            }
                        }
                        if (announcedLap != -1) {
                            // The three pieces are centred on x 120: the prefix ends 5 px left of
                            // the middle text, and the suffix starts 5 px right of it. announcedLap
                            // -1 means none; any other value must be at least 1, since lapTexts is
                            // read at announcedLap - 1.
                            drawText(GameData.lapTexts[4], graphics, 16774656, 120 - font.stringWidth(GameData.lapTexts[4]) - 5 - (font.stringWidth(GameData.lapTexts[announcedLap - 1]) >> 1), 320 - lineHeight >> 1);
                            drawText(GameData.lapTexts[announcedLap - 1], graphics, 16722967, 240 - font.stringWidth(GameData.lapTexts[announcedLap - 1]) >> 1, 320 - lineHeight >> 1);
                            drawText(GameData.lapTexts[5], graphics, 16774656, 125 + (font.stringWidth(GameData.lapTexts[announcedLap - 1]) >> 1), 320 - lineHeight >> 1);
                        }
                        // Drawn only while units[0].isNitroActive() and racePhase is 3. First come
                        // pickOrder() lines from boostLines via lineOrder (12 slots), 50 px
                        // above the actor, then pickIndex() lines from boostTrailLines via shadowLineOrder
                        // (4 slots). Neither count may exceed its slot count.
                        if (units[0].isNitroActive() && racePhase == 3) {
                            graphics.setColor(16777215);
                            for (int line = 0; line < pickOrder(); line++) {
                                graphics.drawLine(units[0].screenX + GameData.boostLines[lineOrder[line]][0], units[0].screenY + GameData.boostLines[lineOrder[line]][1] - 50, units[0].screenX + GameData.boostLines[lineOrder[line]][2], units[0].screenY + GameData.boostLines[lineOrder[line]][3] - 50);
                            }
                            graphics.setColor(10526880);
                            for (int line = 0; line < pickIndex(); line++) {
                                graphics.drawLine(units[0].screenX + GameData.boostTrailLines[shadowLineOrder[line]][0], units[0].screenY + GameData.boostTrailLines[shadowLineOrder[line]][1], units[0].screenX + GameData.boostTrailLines[shadowLineOrder[line]][2], units[0].screenY + GameData.boostTrailLines[shadowLineOrder[line]][3]);
                            }
                        }
                    }
                }
            } else if (screenState == GameData.storyMapScene) {
                graphics.setColor(742588);
                graphics.fillRect(0, 0, 240, 320);
                // The eight stations on the 480 px map, scrolled by mapScrollX: passed ones filled, the
                // current one red with its track's name.
                for (int i = 0; i < GameData.mapStationPositions.length; i++) {
                    int x = GameData.mapStationPositions[i][0] + mapScrollX;
                    int y = GameData.mapStationPositions[i][1];
                    graphics.setColor(i == level ? 0xFF0000 : 0xFFFFFF);
                    // Passed stations and the current one are filled, while later ones are
                    // outlined.
                    if (i <= level) {
                        graphics.fillArc(x - 6, y - 6, 12, 12, 0, 360);
                    } else {
                        graphics.drawArc(x - 6, y - 6, 12, 12, 0, 360);
                    }
                    if (i == level) {
                        drawText(GameData.trackNames[GameData.storyTracks[i] % 6], graphics, 0xFFFFFF, x + 10, y - 6);
                    }
                }
            } else if (screenState == GameData.characterSelectScene) {
                drawCharacterSelect();
            } else if (screenState == GameData.trackSelectScene) {
                drawTrackSelect();
            } else if (screenState == GameData.missionSelectScene) {
                drawLevelSelect();
            } else if (screenState == GameData.titleScene) {
                // The title picture is drawn only once it has loaded, with the prompt near the
                // bottom.
                if (imgBack != null) {
                    drawImage(graphics, imgBack, 240 - imgBack.getWidth() >> 1, 320 - imgBack.getHeight() >> 1);
                }
                drawText(GameData.pressAnyKeyText, graphics, 16777215, 240 - font.stringWidth(GameData.pressAnyKeyText) >> 1, 300 - lineHeight);
            } else if (screenState == GameData.carSelectScene) {
                drawCarSelect();
            } else if (screenState == GameData.musicPromptScene) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Drawn twice 1 px apart, in outlineColor then fillColor on top.
                drawText(GameData.settingsItems[0], graphics, GameData.outlineColor, 240 - font.stringWidth(GameData.settingsItems[0]) >> 1, 160);
                drawText(GameData.settingsItems[0], graphics, GameData.fillColor, (240 - font.stringWidth(GameData.settingsItems[0]) >> 1) + 1, 161);
                // The second prompt line is red in blink phases 0 and 1 and white in 2 and 3.
                if (blinkPhase / 2 == 0) {
                    drawText(GameData.settingsItems[1], graphics, 16711680, 240 - font.stringWidth(GameData.settingsItems[1]) >> 1, 190);
                } else {
                    drawText(GameData.settingsItems[1], graphics, 16777215, 240 - font.stringWidth(GameData.settingsItems[1]) >> 1, 190);
                }
                drawText(GameData.yesText, graphics, GameData.outlineColor, 2, 318 - lineHeight);
                drawText(GameData.yesText, graphics, GameData.fillColor, 3, 319 - lineHeight);
                drawText(GameData.noText, graphics, GameData.outlineColor, 238 - cellWidth, 318 - lineHeight);
                drawText(GameData.noText, graphics, GameData.fillColor, 239 - cellWidth, 319 - lineHeight);
            } else if (screenState == GameData.prologueScene) {
                drawIntroText();
            } else if (screenState == GameData.storyEndingScene) {
                drawEndingText();
            } else if (screenState == GameData.newCarScene) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // The new-car title blinks between red and black, with the car name below.
                drawText(GameData.newCarText, graphics, blinkPhase > 1 ? 16711680 : 0, 240 - font.stringWidth(GameData.newCarText) >> 1, 40);
                drawText(GameData.carNames[newCar], graphics, 16715289, 240 - font.stringWidth(GameData.carNames[newCar]) >> 1, 80);
            } else if (screenState == GameData.moreGamesScene) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // The more-games picture is centred, with the confirm and exit labels in the
                // bottom corners.
                drawImage(graphics, moreGamesImage, 240 - moreGamesImage.getWidth() >> 1, 320 - moreGamesImage.getHeight() >> 1);
                graphics.setColor(16777215);
                graphics.drawString(GameData.confirmText, 5, 320 - lineHeight - 5, 20);
                graphics.drawString(GameData.exitText, 240 - font.stringWidth(GameData.exitText) - 5, 320 - lineHeight - 5, 20);
            }
            // Bit 4 of dirtyFlags adds drawDialog() over the frame. With dialogId 7 the frame is
            // replaced by the exit prompt, and both soft-key labels are cleared so their images
            // below are skipped.
            if ((dirtyFlags & 4) == 4) {
                drawDialog();
                if (dialogId == 7) {
                    leftSoftKeyText = null;
                    rightSoftKeyText = null;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.drawString("确定退出", 240 - font.stringWidth("确定退出") >> 1, 320 - lineHeight >> 1, 20);
                    graphics.drawString(GameData.yesText, 2, 320 - lineHeight, 20);
                    graphics.drawString(GameData.noText, 238 - cellWidth, 320 - lineHeight, 20);
                }
            }
            // The bottom panel goes last, over everything drawn above.
            if ((dirtyFlags & 2) == 2) {
                // The bottom panel is drawn last so it covers everything above.
                drawBottomPanel();
            }
        }
        if (running) {
            // soft-key labels
            if (leftSoftKeyText != null || rightSoftKeyText != null) {
                // Labels sit 4 px above the bottom, and the right one ends 8 px from the right
                // edge.
                int labelY = 316 - GameData.softKeyRects[0][3];
                int rightLabelX = 232 - GameData.softKeyRects[0][2];
                // Soft-key labels are matched with ==, not equals(), so leftSoftKeyText and rightSoftKeyText
                // must hold the GameData string objects themselves. An equal string built
                // elsewhere gets no label image.
                if (leftSoftKeyText == GameData.confirmText) {
                    drawImageRegion(graphics, softKeyImage, GameData.softKeyRects[0][0], GameData.softKeyRects[0][1], GameData.softKeyRects[0][2], GameData.softKeyRects[0][3], 8, labelY);
                } else if (leftSoftKeyText == GameData.menuText) {
                    drawImageRegion(graphics, softKeyImage, GameData.softKeyRects[2][0], GameData.softKeyRects[2][1], GameData.softKeyRects[2][2], GameData.softKeyRects[2][3], 0, labelY + 4);
                }
                if (rightSoftKeyText == GameData.backText) {
                    drawImageRegion(graphics, softKeyImage, GameData.softKeyRects[1][0], GameData.softKeyRects[1][1], GameData.softKeyRects[1][2], GameData.softKeyRects[1][3], rightLabelX, labelY);
                } else if (rightSoftKeyText != GameData.backText && rightSoftKeyText == GameData.pauseText) {
                    drawImageRegion(graphics, softKeyImage, GameData.softKeyRects[3][0], GameData.softKeyRects[3][1], GameData.softKeyRects[3][2], GameData.softKeyRects[3][3], rightLabelX + 8, labelY + 4);
                }
            }
            // vertical screen shake while an effect is active
            if (effectType != -1) {
                shakeY = shakeOffsets[effectType];
            }
            // The shake moves the whole frame vertically by the effect's offset.
            drawImage(g, backBuffer, 0, shakeY);
            return;
        }
        drawImage(g, backBuffer, 0, 0);
    }

	/**
	 * Sets the bit for the pressed key. Bits stay set until keyReleased clears them or an update
	 * method clears keyFlags after acting on them. keySeen becomes false so that a release
	 * arriving before the next frame is held back.
	 */
	protected final void keyPressed(int keyCode) {
		keySeen = false;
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
			// Any unmapped key replaces all flags with bits 12 to 15: nothing matches a mapped
			// bit, but keyFlags is non-zero, which counts as "any key".
			keyFlags = (1 << 15)|(1 << 14)|(1 << 13)|(1 << 12);
		}
	}

	protected final void pointerPressed(int x, int y) {
		// A touch waits in touchPending until a frame reads it, and only a frame that runs before
		// the release sees it.
		touchPending = true;
		touchPosition[0] = (short) x;
		touchPosition[1] = (short) y;
	}

	protected final void pointerReleased(int x, int y) {
		// Releasing drops a touch that no frame has read yet.
		touchPending = false;
	}

	protected final void keyReleased(int keyCode) {
		// A key let go before any frame has read it is released after the next frame.
		if (!keySeen) {
			heldRelease = keyCode;
			return;
		}
		// With nothing held there is nothing to clear.
		if(keyFlags == 0) {
			return;
		}
		// A key's bit is cleared only if it is set; XOR on a clear bit would set it instead.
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
	 * null name, is printed and nothing is stored.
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
			// Record 1 holds all six tables; it is overwritten when present and added otherwise.
			if(recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			closeStore();
		}
	}

	/**
	 * Reads the save record in the same order saveGame writes it and returns true when one was
	 * read. With no record it sets up a fresh game and returns false. unlocked and visited must
	 * already be sized. A read that throws part way leaves whatever was loaded so far and returns
	 * false.
	 */
	private boolean loadGame() {
		try {
			recordStore = RecordStore.openRecordStore(GameData.gameId, true);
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
				storyCar = in.readByte();
				storyCharacter = in.readByte();
				ownedCarCount = in.readInt();
				// The arrays are sized from the saved count before their bytes are read.
				ownedCarLevels = new byte[ownedCarCount][4];
				ownedCarTypes = new byte[ownedCarCount];
				for(int i = 0; i < ownedCarCount; i++) {
					for(int j = 0; j < 4; j++) {
						ownedCarLevels[i][j] = in.readByte();
					}
				}
				for(int i = 0; i < ownedCarCount; i++) {
					ownedCarTypes[i] = in.readByte();
				}
				coins = in.readInt();
				// Eight flags are always read, whatever the array length.
				for(int i = 0; i < 8; i++) {
					flags[i] = in.readBoolean();
				}
				for(int i = 0; i < hintsShown.length; i++) {
					hintsShown[i] = in.readBoolean();
				}
				return true;
			} else {
				// With no save, only item type 0 is owned, with all four levels at 0, and only the
				// first entry is unlocked. storyCar and storyCharacter are left as they were.
				paused = false;
				for(int i = 1; i < unlocked.length; i++) {
					unlocked[i] = false;
				}
				unlocked[0] = true;
				for(int i = 0; i < visited.length; i++) {
					visited[i] = false;
				}
				ownedCarCount = 1;
				ownedCarTypes = new byte[ownedCarCount];
				ownedCarTypes[0] = 0;
				ownedCarLevels = new byte[ownedCarCount][4];
				for(int i = 0; i < 4; i++) {
					for(int j = 0; j < ownedCarCount; j++) {
						ownedCarLevels[j][i] = 0;
					}
				}
				level = 0;
				busy = false;
				coins = 0;
				for(int i = 0; i < 8; i++) {
					flags[i] = false;
				}
				for(int i = 0; i < hintsShown.length; i++) {
					hintsShown[i] = false;
				}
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
		} finally {
			closeStore();
		}
		return false;
	}

	private void saveGame() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			// The field order here must match loadGame exactly, since the record carries no field
			// names.
			out.writeBoolean(paused);
			for(int i = 0; i < unlocked.length; i++) {
				out.writeBoolean(unlocked[i]);
			}
			for(int i = 0; i < visited.length; i++) {
				out.writeBoolean(visited[i]);
			}
			out.writeBoolean(busy);
			out.writeByte(level);
			out.writeByte(storyCar);
			out.writeByte(storyCharacter);
			// ownedCarCount is written ahead of the item data so loadGame can size ownedCarLevels and
			// ownedCarTypes before reading them; each item always takes four level bytes.
			out.writeInt(ownedCarCount);
			for(int i = 0; i < ownedCarCount; i++) {
				for(int j = 0; j < 4; j++) {
					out.writeByte(ownedCarLevels[i][j]);
				}
			}
			for(int i = 0; i < ownedCarCount; i++) {
				out.writeByte(ownedCarTypes[i]);
			}
			out.writeInt(coins);
			for(int i = 0; i < 8; i++) {
				out.writeBoolean(flags[i]);
			}
			for(int i = 0; i < hintsShown.length; i++) {
				out.writeBoolean(hintsShown[i]);
			}
			out.close();
			byte[] data = bout.toByteArray();
			// Record 1 is overwritten once it exists.
			recordStore = RecordStore.openRecordStore(GameData.gameId, true);
			if(recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
		} catch(IOException e) {
			e.printStackTrace();
		} catch(RecordStoreFullException e) {
			e.printStackTrace();
		} catch(RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch(RecordStoreException e) {
			e.printStackTrace();
		} finally {
			closeStore();
		}
	}

	/**
	 * Closes recordStore after a read or write, also when it failed part way. A store that did not
	 * open is left as it is.
	 */
	private void closeStore() {
		try {
			recordStore.closeRecordStore();
		} catch(Exception e) {
		}
	}

	/**
	 * Draws text at fixed cellWidth steps, wrapping before the next cell would pass x + width.
	 */
	private static void drawWrappedText(String text, Graphics graphics, int color, int x, int y, int width) {
		int orig = x;
		graphics.setColor(color);
		for(int i = 0; i < text.length(); i++) {
			// A newline breaks only when the line has text, so one right after an automatic wrap
			// adds no blank line.
			if(text.charAt(i) == '\n' && orig != x) {
				x = orig;
				y += lineHeight + 1;
			} else if(text.charAt(i) == '@') {
				// '@' switches the rest of the text to red
				graphics.setColor(0xff0000);
			} else {
				drawChars(text, graphics, i, 1, x, y);
				x += cellWidth;
				if(x + cellWidth > orig + width) {
					x = orig;
					y += lineHeight + 1;
				}
			}
		}
	}

	/**
	 * Estimates height from the character count alone, ignoring newlines and wrap points: with 20
	 * columns, 45 characters give 45/20+1 = 3 lines. width must be at least cellWidth, or the
	 * division by zero columns throws.
	 */
	private static short wrappedHeight(String text, int width) {
		int y;
		int columns = width/cellWidth;
		y = text.length()/columns+1;
		return (short) (y*(lineHeight + 1));
	}

	/**
	 * Draws number right-aligned at x, one digit sprite every 11 px, from the last digit leftward.
	 * number must be 0 or more, since each character is used as a digit index.
	 */
	private void drawNumber(Graphics graphics, int x, int y, int number) {
		String s = "" + number;
		char[] digits = s.toCharArray();
		for(int i = digits.length - 1; i >= 0; i--) {
			drawImageRegion(graphics, numberImage, GameData.numberDigitRects[digits[i] - '0'][0], GameData.numberDigitRects[digits[i] - '0'][1], GameData.numberDigitRects[digits[i] - '0'][2], GameData.numberDigitRects[digits[i] - '0'][3], x, y);
			x -= 11;
		}
	}

	/**
	 * Draws number right-aligned at x with 7 px digits, then the coin sign 7 px left of the first
	 * digit: 250 at x 200 puts 0 at 200, 5 at 193, 2 at 186 and the sign at 179.
	 */
	private void drawCoinAmount(Graphics graphics, int x, int y, int number) {
		String s = "" + number;
		char[] digits = s.toCharArray();
		for(int i = digits.length - 1; i >= 0; i--) {
			drawImageRegion(graphics, coinNumberImage, GameData.coinDigitRects[digits[i] - '0'][0], GameData.coinDigitRects[digits[i] - '0'][1], GameData.coinDigitRects[digits[i] - '0'][2], GameData.coinDigitRects[digits[i] - '0'][3], x, y);
			x -= 7;
		}
		drawImageRegion(graphics, coinNumberImage, GameData.coinDigitRects[10][0], GameData.coinDigitRects[10][1], GameData.coinDigitRects[10][2], GameData.coinDigitRects[10][3], x, y);
	}

	// time is in hundredths of a second, drawn as MM:SS:CC
	private void drawTime(Graphics graphics, int x, int y, int time, int spacing) {
		if(numberImage == null) {
			System.err.println("time number is null");
			return;
		}
		// Each of the six digits is drawn separately, spacing px apart left to right: 7523
		// hundredths shows 0 1, 1 5, 2 3, that is 01:15:23.
		drawNumber(graphics, x, y, time/60000); x += spacing;
		drawNumber(graphics, x, y, time/6000%10); x += spacing;
		drawImageRegion(graphics, numberImage, GameData.numberDigitRects[10][0], GameData.numberDigitRects[10][1], GameData.numberDigitRects[10][2], GameData.numberDigitRects[10][3], x, y); x += spacing;
		drawNumber(graphics, x, y, time%6000/100/10); x += spacing;
		drawNumber(graphics, x, y, time%6000/100%10); x += spacing;
		drawImageRegion(graphics, numberImage, GameData.numberDigitRects[10][0], GameData.numberDigitRects[10][1], GameData.numberDigitRects[10][2], GameData.numberDigitRects[10][3], x, y); x += spacing;
		drawNumber(graphics, x, y, time%100/10); x += spacing;
		drawNumber(graphics, x, y, time%100%10);
	}

	/**
	 * Ranks the cars by lap, then by progress on the same lap, and writes 1 for the leader.
	 */
	private void sortRanks() {
		byte[] t = new byte[units.length];
		for(int i = 0; i < units.length; i++) {
			t[i] = (byte) i;
		}
		for(int i = 0; i < units.length; i++) {
			for(int j = i + 1; j < units.length; j++) {
				// An exchange sort over indexes: a later car that is on a higher lap, or further
				// along on the same lap, swaps into the earlier place. Ties keep their order.
				if(units[t[j]].lap > units[t[i]].lap || (units[t[j]].lap == units[t[i]].lap && units[t[j]].progress > units[t[i]].progress)) {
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

	public final boolean addCoins(int delta) {
		// A negative delta larger than the coins is refused and the coins are left as they were: 50
		// with -60 returns false.
		if(coins < -delta) {
			return false;
		}
		coins += delta;
		// Gains are capped at 99999999.
		if(coins > 99999999) {
			coins = 99999999;
		}
		return true;
	}

	/**
	 * Two passes: the first counts the cars with a positive price, the second fills an array of
	 * exactly that size with their types.
	 */
	private void collectAvailableTypes() {
		int n = 0;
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
	 * opponents must be at least 1, since it selects row opponents - 1, and character must be in 0 to 7.
	 */
	private void setupLevel(int opponents, int type, int character) {
		units = null;
		units = new Actor[opponents + 1];
		// the player takes slot character, the one that had it takes slot 0
		byte[] slots = {0, 1, 2, 3, 4, 5, 6, 7};
		// The player's character and character 0 swap places, so opponents use the remaining
		// characters.
		slots[0] = (byte) character;
		slots[character] = 0;
		byte[] upgradeLevels = new byte[4];
		// The player's car is built only if that type is owned, with its own upgrade levels.
		for(int i = 0; i < ownedCarCount; i++) {
			if(ownedCarTypes[i] == type) {
				units[0] = new Actor((byte) type, true, ownedCarLevels[i], (byte) character, this);
				loadCarImage(type);
				loadDriverImage(character);
				break;
			}
		}
		for(int i = 1; i < units.length; i++) {
			for(int j = 0; j < upgradeLevels.length; j++) {
				// Each opponent stat takes the mission's upgrade level from column 11, capped at
				// that car's limit: level 3 with a cap of 2 gives 2.
				if(GameData.eventTable[levelIndex][11] <= GameData.carUpgradeCaps[GameData.missionOpponentTypes[opponents - 1][i - 1]][j]) {
					upgradeLevels[j] = GameData.eventTable[levelIndex][11];
				} else {
					upgradeLevels[j] = GameData.carUpgradeCaps[GameData.missionOpponentTypes[opponents - 1][i - 1]][j];
				}
			}
			units[i] = new Actor(GameData.missionOpponentTypes[opponents - 1][i - 1], false, upgradeLevels, slots[i], this);
			loadCarImage(GameData.missionOpponentTypes[opponents - 1][i - 1]);
			loadDriverImage(slots[i]);
		}
	}

	/**
	 * Builds a free race: the player plus opponents random cars, each opponent's stats taking the
	 * field's level from column 1 of freeRaceSetups, capped by the car's limits.
	 */
	private void setupRandomLevel(int opponents, byte type, byte character) {
		byte[] slots = {0, 1, 2, 3, 4, 5, 6, 7};
		slots[0] = character;
		slots[character] = 0;
		units = null;
		units = new Actor[opponents + 1];
		byte[] types = new byte[opponents];
		for(int i = 0; i < types.length; i++) {
			// Opponent car types come from randomInt with the field's column 0 as the upper bound.
			types[i] = (byte) randomInt(0, GameData.freeRaceSetups[opponents - 1][0]);
		}
		byte[][] upgradeLevels = new byte[opponents][4];
		levelCounts = new byte[opponents];
		for(int i = 0; i < upgradeLevels.length; i++) {
			for(int j = 0; j < upgradeLevels[i].length; j++) {
				if(GameData.freeRaceSetups[opponents - 1][1] <= GameData.carUpgradeCaps[types[i]][j]) {
					upgradeLevels[i][j] = GameData.freeRaceSetups[opponents - 1][1];
				} else {
					upgradeLevels[i][j] = GameData.carUpgradeCaps[types[i]][j];
				}
			}
			levelCounts[i] = GameData.freeRaceSetups[opponents - 1][2];
		}
		// Car and driver images are loaded before the cars are built.
		loadCarImage(type);
		loadDriverImage(character);
		for(int i = 1; i < units.length; i++) {
			loadCarImage(types[i - 1]);
			loadDriverImage(slots[i]);
		}
		byte[] typeLevels = null;
		for(int i = 0; i < ownedCarCount; i++) {
			if(ownedCarTypes[i] == type) {
				typeLevels = ownedCarLevels[i];
				break;
			}
		}
		// The player's car uses the levels of its first matching owned row.
		units[0] = new Actor(type, true, typeLevels, character, this);
		for(int i = 1; i < units.length; i++) {
			units[i] = new Actor(types[i - 1], false, upgradeLevels[i - 1], slots[i], this);
		}
	}

	/**
	 * Builds a story race of eight cars: the player's story car and character plus seven opponents
	 * from the station's setup row.
	 */
	private void setupStoryRace(byte station) {
		units = null;
		units = new Actor[8];
		byte[] n = {0, 1, 2, 3, 4, 5, 6, 7};
		n[0] = storyCharacter;
		n[storyCharacter] = 0;
		// The portrait follows the story character, since characterIndex is not used in story
		// mode.
		playerPortraitImage = loadImage(22 + storyCharacter);
		for(int i = 0; i < n.length; i++) {
			loadDriverImage(i);
		}
		byte[] types = new byte[8];
		types[0] = storyCar;
		// Columns 0 to 6 of a setup row are the opponents' car types, and column 7 their upgrade
		// level.
		for(int i = 0; i < 7; i++) {
			types[i + 1] = GameData.storyRaceSetups[station][i];
		}
		byte[] typeLevels = null;
		for(int i = 0; i < ownedCarCount; i++) {
			if(ownedCarTypes[i] == storyCar) {
				typeLevels = ownedCarLevels[i];
				break;
			}
		}
		units[0] = new Actor(storyCar, true, typeLevels, storyCharacter, this);
		loadCarImage(storyCar);
		byte[][] upgradeLevels = new byte[7][4];
		for(int i = 1; i < types.length; i++) {
			for(int j = 0; j < upgradeLevels[i - 1].length; j++) {
				// Each opponent stat takes the station's level, capped at the car's own limit.
				if(GameData.storyRaceSetups[station][7] <= GameData.carUpgradeCaps[types[i]][j]) {
					upgradeLevels[i - 1][j] = GameData.storyRaceSetups[station][7];
				} else {
					upgradeLevels[i - 1][j] = GameData.carUpgradeCaps[types[i]][j];
				}
			}
		}
		for(int i = 1; i < units.length; i++) {
			// Opponents use the characters left after the story character has swapped with
			// character 0.
			units[i] = new Actor(types[i], false, upgradeLevels[i - 1], n[i], this);
			loadCarImage(types[i]);
		}
	}

	public final void drawExplosion(int x, int y, int size, int frame) {
		// Icons are indexed size*6+frame, so frame must stay within 0 to 5; each icon is drawn bottom-centred
		// on (x, y).
		drawImageRegion(graphics, explosionImage, GameData.explosionRects[size*6+frame][0], GameData.explosionRects[size*6+frame][1], GameData.explosionRects[size*6+frame][2], GameData.explosionRects[size*6+frame][3], x - (GameData.explosionRects[size*6+frame][2]>>1), y - GameData.explosionRects[size*6+frame][3]);
	}

	/**
	 * Frames 4 and above draw nothing, so a caller can run past the last frame.
	 */
	public final void drawEffect(int x, int y, int frame) {
		if(frame < 4) {
			drawImageRegion(graphics, effectImage, GameData.markerRects[frame][0], GameData.markerRects[frame][1], GameData.markerRects[frame][2], GameData.markerRects[frame][3], x - (GameData.markerRects[frame][2]>>1), y - (GameData.markerRects[frame][3]>>1));
		}
	}

	/**
	 * Centred horizontally and 20 px below the vertical centre, since (360 - h) / 2 is 20 more
	 * than (320 - h) / 2.
	 */
	public final void drawOverlay(int i) {
		drawImageRegion(graphics, overlayImage, GameData.overlayRects[i][0], GameData.overlayRects[i][1], GameData.overlayRects[i][2], GameData.overlayRects[i][3], (240 - GameData.overlayRects[i][2])>>1, (360 - GameData.overlayRects[i][3])>>1);
	}

	/**
	 * Bottom-centred on x, y.
	 */
	public final void drawArrow(int x, int y, int type) {
		drawImage(graphics, arrowImages[type], x - (arrowImages[type].getWidth()>>1), y - arrowImages[type].getHeight());
	}

	/**
	 * Every car except the user gets state bit 4 and effect 1.
	 */
	public final void slowOthers(Actor user) {
		for(int i = 0; i < units.length; i++) {
			if(units[i] != user) {
				units[i].stateFlags |= (1 << 2);
				units[i].applyEffect(1);
			}
		}
	}

	/**
	 * Sends a shell at the car one rank ahead of the shooter, and with twoTargets also at the car
	 * two ranks ahead; rank 1 aims at the last rank. The shooter itself is never targeted.
	 */
	public final void fireShell(int shooterRank, boolean twoTargets, boolean visible, int shooterProgress, short shooter) {
		boolean addNeighborWaypoints = false;
		// rank of the unit just ahead, wrapping around to the last rank
		int prevRank = shooterRank - 1;
		if(prevRank == 0) {
			prevRank = units.length;
		}
		for(int i = 0; i < units.length; i++) {
			if(units[i].rank == prevRank && units[i].rank != shooterRank) {
				// Once one neighbour's gap is over 40 while visible is set, the flag
				// stays on for every later neighbour in this call.
				if((units[i].progress > shooterProgress?units[i].progress - shooterProgress:units[i].progress + road.getTrackLength() - shooterProgress) > 40 && visible) addNeighborWaypoints = true;
				units[i].shellState[4] = 0;
				units[i].stateFlags |= 8;
				units[i].beginShellAttack(visible, (short) (units[i].progress > shooterProgress?units[i].progress - shooterProgress:units[i].progress + road.getTrackLength() - shooterProgress), shooter, addNeighborWaypoints);
			}
		}
		if(twoTargets) {
			// The second target wraps the same way and is skipped when it would be the first
			// target again.
			int prevRank2 = prevRank - 1;
			if(prevRank2 == 0) {
				prevRank2 = units.length;
			}
			for(int i = 0; i < units.length; i++) {
				if(units[i].rank == prevRank2 && units[i].rank != shooterRank && prevRank2 != prevRank) {
					if((units[i].progress > shooterProgress?units[i].progress - shooterProgress:units[i].progress + road.getTrackLength() - shooterProgress) > 40 && visible) addNeighborWaypoints = true;
					units[i].shellState[4] = 0;
					units[i].stateFlags |= 8;
					units[i].beginShellAttack(visible, (short) (units[i].progress > shooterProgress?units[i].progress - shooterProgress:units[i].progress + road.getTrackLength() - shooterProgress), shooter, addNeighborWaypoints);
				}
			}
		}
	}

    /**
     * 在一个空闲的槽位中登记指定的索引
     *
     * @param perk 要登记的索引
     */
    public final void fillSlot(int perk) {
        // 遍历前半部分的槽位
        for (int i = 0; i < flashTimers.length / 2; i++) {
            // 寻找一个空闲的槽位
            if (flashTimers[i] == -1) {
                // 计数从0开始
                flashTimers[i] = 0;
                // 在后半部分记录对应的索引
                flashTimers[i + 3] = (byte) perk;
                // 直接返回
                return;
            }
        }
    }

    /**
     * 在轨道上指定帧的位置绘制素材中的一个区域
     *
     * @param position 轨道上的帧
     * @param region 素材区域的索引
     * @param lane 横向偏移的系数
     */
    public final void drawShell(int position, int region, int lane) {
        // 遍历轨道段
        for (int i = 19; i >= 0; i--) {
            // 只绘制与指定帧对应的轨道段
            if (position == road.wrapIndex(i + road.trackOffset)) {
                // 按轨道段的缩放计算横向偏移
                int offset = road.getScaleAt(i) * lane / RoadScene.scale;
                // 屏幕中点 + 轨道段的X坐标 - 玩家车辆的横向偏移 + 偏移
                int x = 120 + road.segments[i][0] - units[0].laneOffset + offset;
                // Y坐标为屏幕底部减去轨道段的高度
                int y = 320 - road.segments[i][1];
                // The source rectangle comes from shellRects[region].
                int sx = GameData.shellRects[region][0];
                int sy = GameData.shellRects[region][1];
                int sw = GameData.shellRects[region][2];
                int sh = GameData.shellRects[region][3];
                // The sprite is centred on x with its top edge at the row's y.
                drawImageRegion(graphics, shellImage, sx, sy, sw, sh, x - (sw >> 1), y);
            }
        }
    }

    /**
     * 重设第n辆车的运行状态
     *
     * @param index     车辆的索引
     */
    private void updateUnit(int index) {
        // 根据横向偏移量,设置第n辆车的状态
        if (units[index].laneOffset < -20) {
            // 设置车辆状态为左转
            units[index].setSteering((byte) 4);
        } else if (units[index].laneOffset > 20) {
            // 设置车辆状态为右转
            units[index].setSteering((byte) 2);
        } else { // 否则
            // 设置车辆状态为直行
            units[index].setSteering((byte) 1);
        }

        // The distance counts whole laps as track lengths: one lap ahead on a 500 track, at 10
        // against the player's 490, gives 500 + 10 - 490 = 20.
        int distance;
        // 把与玩家的纵向距离告诉其他车辆
        for (int i = 1; i < units.length; i++) {
            // 求出第i辆车到玩家车辆的纵向距离
            distance = (units[i].lap - units[0].lap) * road.getTrackLength() + units[i].progress - units[0].progress;
            // 只有排序与玩家相差不到3的车辆才记录距离
            if (abs(units[i].rank - units[0].rank) < 3) {
                units[i].setDistance(distance);
            } else {
                units[i].setDistance(0);
            }
        }
    }

    /**
     * 处理车辆持有的道具效果
     *
     * @param index 运行的车辆索引
     */
    private void processUnit(int index) {
        // 车辆状态为100并且处于比赛开始状态
        if (units[index].completionPercent() == 100 && screenState == GameData.raceScene) {
            // 切换车辆模式
            units[index].setMode((byte) 4);

            // 停止车辆
            units[index].stop();
            // A finished car stops and skips the item handling below.
            return;
        }

        // 如果槽中有道具，并且冷却已经结束
        if (units[index].items[1][0] != -1 && units[index].cooldown == 0) {
            // 重置冷却计数
            units[index].cooldown = 10;

            // 按道具类型处理
            switch (units[index].items[1][0]) {
                // Every item type except 2 clears the target; the cooldown of 10 spaces out these
                // checks.
                case 0:
                case 1:
                case 3:
                case 4:
                case 5:
                    // 设置车辆没有目标
                    units[index].setTarget(null);
                    return;
                // Rows are scanned from 19 down to 3, so the last match, the nearest car between 3
                // and 19 segments ahead, ends as the target.
                case 2:
                    // 检查前方的轨道段
                    for (int ahead = 19; ahead > 2; ahead--) {
                        // 检查其他车辆
                        for (int other = 0; other < units.length; other++) {
                            // 如果第o辆车在该轨道段上，设为目标
                            if (units[other].progress == road.wrapIndex(ahead + units[index].progress)) {
                                units[index].setTarget(units[other]);
                            }
                        }
                    }

                    break;
                default:
                    break;
            }//:~ end of switch
        }
    }

    /**
     * 按需载入第一组贴图
     */
    private void loadCarImage(int type) {
        // 还没有载入时才载入
        if (carImages[type] == null) {
            // Each image is loaded once and then reused. type must be 0..7.
            carImages[type] = loadImage(type + 7);
        }
    }

    /**
     * 按需载入第二组贴图
     */
    private void loadDriverImage(int character) {
        // 还没有载入时才载入
        if (driverImages[character] == null) {
            // Each image is loaded once and then reused. character must be 0..7.
            driverImages[character] = loadImage(character + 36);
        }
    }

    /**
     * 初始化游戏数据
     */
    private void reset() {
        // 设置所有车辆的参数
        for (int i = units.length - 1; i >= 0; --i) {
            // Restarts the current race in place: every car is reset and lined up again without
            // reloading the scene.
            units[i].resetState();
            units[i].resetMotion();
        }

        // 清空所有槽位
        for (int i = 0; i < flashTimers.length; i++) {
            // Clears both the timers and the text slots.
            flashTimers[i] = -1;
        }

        // 排列车辆的起始位置
        layoutUnits();

        // 进入比赛开始状态
        screenState = GameData.raceScene;

        // Clearing dirtyFlags closes the retry dialog and hides the bottom panel.
        dirtyFlags = 0;

        // 默认光标为1
        racePhase = 1;

        // 初始化最高奖励关卡
        announcedLap = -1;

        // 初始化按键时间点
        lastTapEnd = 0L;

        // 重置场景
        road.resetCoins();

        // 如果当前为关卡模式并且关卡带有初始道具
        if (gameMode == 2 && GameData.eventTable[levelIndex][3] != 0) {
            // 给玩家预置道具
            units[0].items[1][0] = 4;
            // The mission's starting item is given again, as at the first start.
            units[0].items[1][1] = 3;
        }
        if (gameMode == 2) {
            // 清空所有奖励
            for (int i = 0; i < missionCounts.length; i++) {
                missionCounts[i] = 0;
            }
        }

        // Removes the reticle, the banner and every mine from the last attempt.
        focusActor = -1;
        shakeOffset = 0;
        bonusKind = 0;
        mines = null;
    }

    /**
     * 初始化车辆数据
     */
    private void layoutUnits() {
        // Lines the cars up in pairs, from the last car at the finish line backward. If
        // RoadScene.scale were 256, the last car starts in lane +64 and the one before it in -64.
        // Then the lane wraps back to +64 and the gap shrinks by half the field: with 8 cars the
        // gap goes 7, then 3, then 1.
        int width 		= RoadScene.scale >> 2;
        int laneOffset = width - (RoadScene.scale >> 1);
        int gap 	= units.length - 1;

        // 设置最后一辆车的纵向位置、排序和横向位置
        units[units.length - 1].progress 	= road.getTrackLength() - 3;
        // The last car starts in the lead, so it is ranked 1 before the first sort.
        units[units.length - 1].rank	= 1;
        units[units.length - 1].laneOffset	= width;

        for (int i = units.length - 2; i >= 0; --i) {
            // 按场景主题设置第n辆车
            switch (road.themeId) {
                // Sets each car's swayPhase from the theme.
                case 0:
                    units[i].swayPhase = 307;
                    break;
                case 1:
                    units[i].swayPhase = 339;
                    break;
                case 2:
                    units[i].swayPhase = 90;
                    break;
                case 3:
                    units[i].swayPhase = 90;
                    break;
                case 4:
                    units[i].swayPhase = 90;
                    break;
                case 5:
                    units[i].swayPhase = 307;
                    break;
            }

            // 设置第n辆车的纵向位置为后一辆车的位置 - gap
            units[i].progress 	= units[i + 1].progress - gap;

            // 横向位置
            units[i].laneOffset	= laneOffset;

            // 排序
            units[i].rank= (byte) (units.length - i);

            // 第一辆车对齐到中间
            if (i == 0) {
                units[i].laneOffset	= 0;
                units[i].progress 	= units[i + 1].progress - gap;
                // For two or more cars this return ends the method, so the scene is updated and
                // the heading synced here as after the loop.
                road.update();
                road.smoothHeading = road.getHeading();
                return;
            }

            // The next car moves half the scale to the left.
            laneOffset -= RoadScene.scale >> 1;

            // 一排的位置用尽，换到下一排
            if (laneOffset < -RoadScene.scale >> 2) {
                // Past the left lane it wraps to the right lane of the next row back.
                laneOffset = RoadScene.scale >> 2;

                if ((gap -= units.length / 2) < 1) {
                    gap = 1;
                }
            }
        }

        // 更新场景
        road.update();

        // 同步起始朝向
        road.smoothHeading = road.getHeading();
    }

    // Override

    /**
     * 处理命令事件
     *
     * @param command   需要处理的命令
     * @param d         当前的Displayable对象
     */
    public final void commandAction(Command command, Displayable d) {
        if (command == okCommand) {
            String name = nameField.getString();

            // 输入的名字太长
            if (name.getBytes().length > 4) {
                // Names over 4 bytes are refused with a one-second warning over the form.
                if (alert == null) {
                    alert = new Alert("\u63d0\u793a", "\u4e0d\u80fd\u8d85\u8fc74\u4e2a\u5b57\u7b26", null,
                            AlertType.WARNING);
                }
                alert.setTimeout(1000);
                display.setCurrent(alert, form);
                return;
            }

            int i = 0;
            int j = 0;

            // 记录当前玩家的分数名字
            for (i = 0; i < bestScores[rankingTrack].length; i++) {
                // The new time goes into the first empty row, or replaces the last row when all
                // are full.
                if (bestScores[rankingTrack][i] == -1 || i == bestScores[rankingTrack].length - 1) {
                    bestScores[rankingTrack][i] = lapTimes[bestLap];
                    bestNames[rankingTrack][i] = name;
                    newRecordRow = (byte) i;
                    break;
                }
            }

            // 选择排序
            for (i = 0; i < bestScores[rankingTrack].length - 1; i++) {
                // Selection sort that picks the smallest time at or after i; empty rows are never
                // picked.
                int fastest = i;

                for (j = i + 1; j < bestScores[rankingTrack].length; j++)
                    if (bestScores[rankingTrack][j] != -1 && bestScores[rankingTrack][fastest] > bestScores[rankingTrack][j]) {
                        fastest = j;
                    }

                // The sort is ascending, since a smaller time is better. newRecordRow follows the
                // new entry when it is moved to position i, so the display can highlight it.
                if (fastest != i) {
                    if (newRecordRow == fastest) {
                        newRecordRow = (byte) i;
                    }

                    // 交换数据
                    j = bestScores[rankingTrack][fastest];
                    bestScores[rankingTrack][fastest] = bestScores[rankingTrack][i];
                    bestScores[rankingTrack][i] = j;

                    // 交换数据
                    name = bestNames[rankingTrack][fastest];
                    bestNames[rankingTrack][fastest] = bestNames[rankingTrack][i];
                    bestNames[rankingTrack][i] = name;
                }
            }

            // 保存分数
            saveScores();

            // 显示当前分数
            showDialog(5, null);
            // The canvas comes back and the rankings show, with newRecordRow highlighting the new
            // entry.
            display.setCurrent(this);
            running = true;
        }
    }

    /**
     * 生成和重排一个随机顺序
     */
    private byte pickOrder() {
        // 初始化为顺序排列
        for (int i = 0; i < lineOrder.length; ++i) {
            // lineOrder starts in order and is shuffled in place; paint calls this every frame, so
            // the lines change each frame.
            lineOrder[i] = (byte) i;
        }

        // 随机排列
        int saved = 0;
        int swapIndex = 0;

        for (int i = 0; i < lineOrder.length; i++) {
            // Each slot swaps with a slot chosen by randomInt from i up.
            swapIndex = randomInt(i, GameData.boostLines.length);
            saved = lineOrder[i];
            lineOrder[i] = lineOrder[swapIndex];
            lineOrder[swapIndex] = (byte) saved;
        }

        // 返回一个随机值
        return (byte) randomInt(3, GameData.boostLines.length);
    }

    /**
     * 生成一个随机的序列
     */
    private byte pickIndex() {
        // 初始化为顺序排列
        for (int i = 0; i < shadowLineOrder.length; ++i) {
            // shadowLineOrder is shuffled the same way, within its own four slots.
            shadowLineOrder[i] = (byte) i;
        }

        // 随机排列
        int saved = 0;
        int swapIndex = 0;

        for (int i = 0; i < shadowLineOrder.length; i++) {
            // Each slot swaps with a slot chosen by randomInt from i up.
            swapIndex = randomInt(i, shadowLineOrder.length);
            saved = shadowLineOrder[i];
            shadowLineOrder[i] = shadowLineOrder[swapIndex];
            shadowLineOrder[swapIndex] = (byte) saved;
        }

        // 返回一个随机值
        return (byte) randomInt(0, shadowLineOrder.length);
    }

    // Util

    /**
     * 绘制当前游戏模式的倍数
     */
    public final void drawCoinValue(int x, int y) {
        // Missions show 1 and every other mode 10.
        int multiplier = (gameMode == 2 ? 1 : 10);
        String text = "" + multiplier;

        drawText(text, graphics, 0xFFE400, x - (font.stringWidth(text) >> 1), y);
    }

    /**
     * 绘制一个指定的加成类型
     */
    public final void drawItemLabel(int x, int y, int item) {
        int width = 0;

        // Item 100 shows the bonus time label in red.
        if (item == 100) {
            drawText(GameData.bonusTimeLabel, graphics, 0xFF0000, x - (font.stringWidth(GameData.bonusTimeLabel) >> 1), y);
            return;
        }

        // 奖励的物品
        if (item < 6) {
            // Items below 6 get the prefix itemNames[0] before their own name.
            width = font.stringWidth(GameData.itemNames[0] + GameData.itemNames[item + 1]);
            drawOutlinedText(GameData.itemNames[0] + GameData.itemNames[item + 1], x - (width >> 1), y);
            return;
        }

        // Other items show only their own name.
        drawOutlinedText(GameData.itemNames[item + 1], x - (font.stringWidth(GameData.itemNames[item + 1]) >> 1), y);
    }

    /**
     * 绘制描边文字
     */
    private void drawOutlinedText(String text, int x, int y) {
        // Four copies in outlineColor at the diagonal offsets, then the text itself in fillColor.
        drawText(text, graphics, GameData.outlineColor, x - 1, y - 1);
        drawText(text, graphics, GameData.outlineColor, x + 1, y - 1);
        drawText(text, graphics, GameData.outlineColor, x - 1, y + 1);
        drawText(text, graphics, GameData.outlineColor, x + 1, y + 1);
        drawText(text, graphics, GameData.fillColor, x, y);
    }

    /**
     * 显示指定索引的控制提示界面，每个提示只显示一次
     *
     * @param hint 控制提示的索引
     */
    private void showHint(byte hint) {
        // Each hint is shown once per save: showing it marks it and saves at once.
        if (!hintsShown[hint]) {
            showDialog(26, GameData.controlHintTexts[hint]);
            hintsShown[hint] = true;

            // 保存游戏数据
            saveGame();
        }
    }

    // Override
    protected final void hideNotify() {
        // 标记为不在运行
        running = false;

        // Leaving the screen pauses the frame loop's updates; during a race the MIDlet is told as
        // well.
        if (screenState == GameData.raceScene) {
            midlet.pauseGame();
        }
    }

    // Override
    protected final void showNotify() {
        // Returning during a race also calls pauseGame on the MIDlet.
        if (screenState == GameData.raceScene) {
            midlet.pauseGame();
        }
    }

    /**
     * 删除一个道具
     * @param track      物体类型
     * @param laneDistance         X坐标
     * @param width         Y坐标
     * @return true 删除成功，false 删除失败
     */
    public final boolean removeMine(short track, int laneDistance, int width) {
        // Removes the first mine on track that lies within reach and returns true; returns false
        // when none does.
        if (mines == null) {
            return false;
        }

        // 查找
        for (int i = 0; i < mines.length; i++) {
            // 找到道具索引
            if (mines[i][0] == track) {
                // 在范围内才有效
                if (BaseCanvas.abs(laneDistance) <= (width + hitRange) >> 1) {
                    // 删

                    if (mines.length == 1) {
                        // Removing the last mine sets the list back to null.
                        mines = null;
                    } else {
                        // mines is replaced by a new, shorter array rather than changed in
                        // place. An empty list is always null, never length 0.
                        short shorter[][] 	= new short[mines.length - 1][3];

                        // Rows before the removed one keep their place, and those after move up
                        // one.
                        for (int j = 0; j < i; j++) {
                            shorter[j][0] = mines[j][0];
                            shorter[j][1] = mines[j][1];
                            shorter[j][2] = mines[j][2];
                        }

                        for (int j = i + 1; j < mines.length; j++) {
                            shorter[j - 1][0] = mines[j][0];
                            shorter[j - 1][1] = mines[j][1];
                            shorter[j - 1][2] = mines[j][2];
                        }

                        mines = shorter;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 添加一个指定的游戏道具
     */
    public final void addMine(short track, short lane, short data) {
        // 没有任何道具
        if (mines == null) {
            // The first mine creates a one-row array.
            mines 	= new short[1][3];
            mines[0][0]	= track;
            mines[0][1]	= lane;
            mines[0][2]	= 0;
        } else {
            // 添加数据
            short longer[][] 	= new short[mines.length + 1][3];

            // 复制历史数据
            for (int i = 0; i < mines.length; i++) {
                longer[i][0] = mines[i][0];
                longer[i][1] = mines[i][1];
                longer[i][2] = mines[i][2];
            }

            // 添加数据
            longer[mines.length][0] = track;
            longer[mines.length][1] = lane;
            // New mines always start with 0 in column 2.
            longer[mines.length][2] = 0;
            // The longer copy replaces the old array.
            mines = longer;
        }
    }

    /**
     * 到达终点时，记录用时情况
     * @param totalTime  用时
     * @param lap       到达的顺序
     */
    public final void recordLap(int totalTime, int lap) {
        // totalTime is the total time at arrival. Earlier entries already hold single splits, so
        // subtracting them all leaves this split. For example, totals of 30 then 65 give 30 and
        // 35.
        lapTimes[lap] = totalTime;

        // 减去之前各段的用时
        if (lap != 0) {
            // Subtracting every earlier split leaves only this lap's own time.
            for (int s = 0; s < lap; s++) {
                lapTimes[lap] -= lapTimes[s];
            }
        }

        // 关卡模式不记录排行榜
        if (gameMode == 2) {
            madeRankings = false;
            return;
        }

        // 所有成绩都已记录
        if (lap == lapTimes.length - 1) {
            // bestLap ends as the index of the fastest split.
            bestLap = 0;

            // 求出最好的成绩
            for (int i = 1; i < lapTimes.length; i++) {
                // The first fastest split wins a tie.
                if (lapTimes[i] < lapTimes[bestLap]) {
                    bestLap = (byte) i;
                }
            }

            // 判断该成绩是否在排行榜内，如果在设置记录姓名标志
            for (int i = 0; i < bestScores[road.themeId].length; i++) {
                // A best lap qualifies at the first row that is empty or holds a slower time; an
                // equal stored time is not beaten.
                if (bestScores[road.themeId][i] != -1 && bestScores[road.themeId][i] <= lapTimes[bestLap]) {
                    continue;
                }

                // 记录要写入的排行榜
                rankingTrack = road.themeId;
                // The table is the road's theme; commandAction writes the name into it.
                madeRankings = true;
                return;
            }

            // 没有打入排行榜
            madeRankings = false;
        }
    }

    /**
     * 取得玩家车辆前方指定距离处的轨道索引
     * @param distance 距离，按两个轨道段计
     */
    public final short trackAhead(int distance) {
        // distance counts pairs of segments. For example, 3 gives the segment 6 ahead of the player,
        // wrapped around the track.
        return (short) (road.wrapIndex(units[0].progress + (distance << 1)));
    }
}
