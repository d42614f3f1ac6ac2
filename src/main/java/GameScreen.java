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

/**
 * Full-screen canvas that runs the game loop on its own thread and draws into a 240x320 back
 * buffer.
 */
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
    private GameMIDlet midlet = null;
    public RoadScene hero = null;
    public Actor[] units = null;
    private boolean ready = false;
    private boolean paused = false;
    private boolean loaded = false;
    private Display display = null;
    private boolean running = true;
    private javax.microedition.lcdui.Font font = null;
    private Thread gameThread = null;
    private Graphics graphics = null;
    private Image imgBack = null;
    private Image creditsImage2 = null;
    private Image backBuffer = null;
    private Image dialogImage = null;
    private Image arrowImage4 = null;
    private Image[] frameImages = new Image[2];
    private Image bannerImage4 = null;
    private Image[] handleTouchInput = new Image[3];
    private Image borderImage = null;
    private Image[] digitImages2 = new Image[8];
    private Image background = null;
    private Image helpImage = null;
    private Image backgroundImage = null;
    private Image buttonDownImage = null;
    private Image bannerImage = null;
    private Image icon = null;
    private Image cursor = null;
    private Image arrowImage = null;
    private Image bombImage = null;
    private Image bottomBar = null;
    private Image cursorFrameImage = null;
    private Image lockImage = null;
    private Image cornerImage = null;
    private Image barrelImage = null;
    private Image bannerImage2 = null;
    private Image flagImage = null;
    private Image bannerImage3 = null;
    private Image spriteImage = null;
    private Image crownImage = null;
    private Image[] dirFrames = new Image[8];
    private Image[] dirFramesAlt = new Image[8];
    private Image cursorImage = null;
    private Image panelImage = null;
    private Image cursorImage2 = null;
    private Image iconImage = null;
    private Image[] digitImages = new Image[6];
    private Image captionImage = null;
    private Image emblemImage = null;
    private Image arrowImage2 = null;
    private Image arrowImage3 = null;
    private Image headerImage = null;
    private Image backImage = null;
    private Image imgPause = null;
    private Image[] badgeImages = new Image[2];
    private Image confirmImage = null;
    private Image bubbleImage = null;
    private Image bigIconImage = null;
    private Image[] arrowImages = new Image[4];
    private Image selectorImage = null;
    private Image helmetImage = null;
    private Image creditsImage = null;
    private String[] lines = null;
    private byte scrollOffset = 0;
    private byte itemSpacing = 0;
    private byte lives = 0;
    private byte ammo = 0;
    private byte health = 0;
    private short[] gradientStops = new short[4];
    private byte fadeStep2 = 0;
    private byte fadeAlpha = 15;
    /**
     * Starts above the screen, just past the 24 px banner plus its border, and slides down to 0.
     */
    private byte bannerY = -26;
    /**
     * Starts at the right screen edge, and the banner text scrolls left from here.
     */
    private int bannerX = 240;
    private byte nextScene = 0;
    private byte bannerTimer = 0;
    private byte blinkStep = 0;
    private byte blinkSteps = 10;
    private byte blinkFrame = 0;
    private byte[] flashTimers = new byte[6];
    private short delayCounter = 0;
    private byte scrollDir = 0;
    private byte animFrame = 0;
    private byte lastOption = 0;
    private short[][] entries = null;
    private int keyFlags = 0;
    private boolean pauseRequested = false;
    private boolean soundOn = true;
    private short[] bonus = new short[2];
    private int[] colors = null;
    private byte fadeStep = 0;
    private boolean flagged = false;
    private boolean blinkFlag = false;
    private int screenState = 0;
    private int currentScene = -1;
    private int dirtyFlags = 0;
    private int screenId = 0;
    private int coinCount = 0;
    private byte cursorStep = 0;
    private boolean pauseFlag = false;
    private byte animFrame3 = 0;
    private int frameStart = 0;
    private int frameCount = 0;
    private int countdown = 0;
    private byte comboLevel = 0;
    private short shakeOffset = 0;
    private byte bonusKind = 0;
    private byte[] colorTable = new byte[12];
    private byte[] colorBytes = new byte[4];
    private short[] cursorPos = new short[2];
    private long startTime = 0;
    private int ticks = 0;
    private byte barStep = 0;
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
    private boolean dirty = false;
    private byte cursorCol = 0;
    private byte cursorLimit = 0;
    private byte gridSize = 4;
    private byte comboCount = 0;
    private byte cursorRow = -1;
    private byte effectCount = 9;
    private short[] bonusValues = null;
    private byte[] keyMap = null;
    private byte fadeDir = 0;
    private byte animFrame2 = 0;
    private long elapsedMillis = 0;
    private int elapsedMs = 0;
    private short messageX = 0;
    private byte messageDelay = 0;
    private String message = null;
    private String[] choiceTexts = null;
    private int choiceIndex = 0;
    private short boxX = 0;
    private short boxY = 0;
    private short boxWidth = 0;
    private short boxHeight = 0;
    private byte columnsLimit = 0;
    private byte progressMax = 0;
    private byte progressValue = 0;
    private byte progressBar = 0;
    private byte barOffset = 0;
    private byte blinkPhase = 0;
    private byte pageIndex = 0;
    private byte categoryIndex = 0;
    private String[][] dialogTexts = null;
    private byte dialogIndex = 0;
    private byte cursorIndex = -1;
    private int[][] bestScores = null;
    private String[][] bestNames = null;
    private Form form = null;
    private Alert alert;
    private Command okCommand = null;
    private TextField nameField = null;
    private byte confirmCount = 0;
    private byte colIndex = 0;
    private byte[] availableTypes = null;
    private byte cardIndex = 0;
    private byte hiscoreRows = 3;
    private byte lastPick = 0;
    private byte gridSize2 = 4;
    private byte levelIndex = -1;
    private byte levelCursor = 0;
    private short timeLimit = 0;
    private boolean timeout = false;
    private short bonusTimer = 0;
    public byte[] ammoCounts = new byte[3];
    private String titleText = null;
    private String subtitleText = null;
    private byte introPhase = 0;
    private byte introLength = 8;
    private byte endingPhase = 0;
    private byte endingStep = 1;
    private byte playerClass = 0;
    private short creditsY = 0;
    private short creditsSpeed = 0;
    private byte cursorSlot = 0;
    private byte[] levelCounts = null;
    public static byte bestLevel = -1;
    private byte balance = 0;
    private byte[] shakeOffsets = {5,-5,5,-5};
    private byte effectType = -1;
    private byte bobPhase = 0;
    private long holdStart = 0;
    private long lastTapEnd = 0;
    public byte gameMode = 0;
    private byte effectStep = -1;
    private byte effectLimit = 15;
    private int[] currentStats = new int[4];
    private int[] targetStats = new int[4];
    private byte animStep = 0;
    private byte focusActor = -1;
    private RecordStore recordStore;

    private int hitRange = 40;

    public GameScreen(GameMIDlet app) {
        this.midlet = app;
        this.display = Display.getDisplay(midlet);
        this.setFullScreenMode(true);
        this.screenState = 0;
        // All drawing goes through this off-screen image and its Graphics, so the layout assumes a
        // fixed 240x320 area.
        backBuffer = Image.createImage(240, 320);
        this.graphics = this.backBuffer.getGraphics();
        this.elapsedMillis = System.currentTimeMillis();
        this.font = javax.microedition.lcdui.Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // width of one wide (CJK) character; fall back to two narrow ones
        cellWidth = font.stringWidth("藏");
        if (cellWidth == 0)
            cellWidth = 2 * font.stringWidth("w");
        lineHeight = font.getHeight();
        this.graphics.setFont(font);
        // Assets and records are loaded before the thread starts, so the loop never runs against
        // unloaded data.
        initAssets();
        initRecords();
        Loader.loadAll();
        screenState = 0;
        // Started last, once every field the loop reads has been set.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Maps a mode value to the index used with GameData.featureDescriptions in the banner. Values
     * with no case, such as 8 and 9, leave nextScene unchanged.
     */
    private void setScreenMode(int value) {
        switch (value) {
            case 0 -> nextScene = 0;
            case 1 -> nextScene = 1;
            case 2 -> nextScene = 4;
            case 3 -> nextScene = 3;
            case 4 -> nextScene = 5;
            case 5 -> nextScene = 6;
            case 6 -> nextScene = 7;
            case 7 -> nextScene = 8;
            case 10 -> nextScene = 2;
        }
    }

    /**
     * Waits 30 ticks, then slides the banner down 2 px per tick from -26 to 0, which takes 13
     * ticks. Only after that does the text start scrolling left 6 px per tick.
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
                // Measures the same string that drawBanner draws, so the text wraps back to the
                // right edge only once it has fully left the screen.
                if (bannerX < -font.stringWidth(GameData.featureDescriptions[14] + GameData.featureDescriptions[nextScene]))
                    bannerX = 240;
            }
        }
    }

    private void drawBanner(Graphics graphics) {
        // Hidden during the 30-tick delay in tickBanner.
        if (bannerTimer < 30) return;
        graphics.setColor(0xAFB9CA);
        graphics.fillRect(0, bannerY, 240, 24);
        graphics.setColor(0);
        graphics.drawRect(0, bannerY, 239, 25);
        graphics.drawLine(0, bannerY + 24, 240, bannerY + 24);
        if (bannerY == 0) {
            // The clip keeps the scrolling text inside the border, and the full-screen clip is
            // restored right after so later drawing is not cut off.
            graphics.setClip(5, 0, 230, 26);
            drawText(GameData.featureDescriptions[14] + GameData.featureDescriptions[nextScene], graphics, 0, bannerX, 3);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    private void showScreen(int screenId, String message) {
        this.screenId = screenId;
        this.dirtyFlags |= 4;
        this.choiceIndex = 0;
        this.elapsedMillis = 0;
        // Screen ids with no case here keep the previous message, choices and box size. Screen 16
        // also keeps the previous choiceTexts.
        switch (screenId) {
            case 2 -> {
                this.message = null;
                choiceTexts = null;
                boxWidth = 150;
                boxHeight = (short) (3 * lineHeight);
            }
            case 3 -> {
                this.message = null;
                choiceTexts = null;
                titleText = null;
                subtitleText = GameData.backText;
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
                // The box width comes from the text, so message must be non-null for screen 15.
                boxWidth = (short) (font.stringWidth(message) + 30);
                boxHeight = (short) (2 * lineHeight);
            }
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
                startTime = System.currentTimeMillis();
            }
            case 27 -> {
                this.message = GameData.quitRaceText;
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

        progressValue = 0;
        progressBar = 0;
        // One more cell than fits evenly, so a partial tile still covers the right and bottom
        // edges of the box.
        columnsLimit = (byte) (boxWidth / GameData.tileRects[1][2] + 1);
        progressMax = (byte) (boxHeight / GameData.tileRects[3][3] + 1);
        // Subtraction binds tighter than the shift, so this centres the box: a 200x270 box gets
        // boxX = (240 - 200) / 2 = 20 and boxY = (320 - 270) / 2 = 25.
        boxX = (short) (240 - boxWidth >> 1);
        boxY = (short) (320 - boxHeight >> 1);
        applyFlags((short) 8);
    }

    private void drawIntroText() {
        // delayCounter is the top of the text. The text is never drawn above y = 20.
        int scrollTop = this.delayCounter;
        int x = 20;
        String epic = GameData.raceIntroTexts[0];
        if (this.delayCounter < 20) scrollTop = 20;
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 240, 320);
        this.graphics.setColor(GameData.seedB);
        graphics.setClip(10, 20, 220, 280);
        // Drawn one character per fixed-width cell so wide glyphs line up. A line wraps when the
        // next cell would pass x = 220.
        for (int i = 0; i < epic.length(); i++) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawSubstring(epic, i, 1, x, scrollTop, 20);
            x += cellWidth;
            if (x > 220 - cellWidth) {
                scrollTop += lineHeight + 1;
                x = 20;
            }

        }
        graphics.setClip(0, 0, 240, 320);
        // The skip hint sits two cells in from the right edge and one line above the bottom.
        graphics.drawString(GameData.skipText, 240 - (cellWidth << 1), 320 - lineHeight, 20);
    }

    private void drawChoiceText() {
        int scrollTop = this.delayCounter;
        int x = 20;
        String choice="";
        if (this.delayCounter < 20) scrollTop = 20;
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 240, 320);
        this.graphics.setColor(GameData.seedB);
        graphics.setClip(10, 20, 220, 280);

        // this.choice must be a valid index into racerNameAlternates.
        choice = GameData.raceIntroTexts[9]+ GameData.racerNameAlternates[this.choice] +GameData.raceIntroTexts[10];
        for (int i = 0; i < choice.length(); i++) {
            graphics.drawSubstring(choice, i, 1, x, scrollTop, 20);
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
     * Clears both soft-key labels while the ending text scrolls.
     */
    private void updateEndingInput() {
        if (titleText != null) {
            titleText = null;
        }
        if (subtitleText != null) {
            subtitleText = null;
        }
        // Bit 0x100 skips the rest of the ending and takes the same exit as the timed path below.
        if ((keyFlags & 0x100) == 256) {
            // With unlocked[3] set, progress is reset before saving and the game goes to typeIdB.
            // Otherwise it saves as is and goes to typeIdO.
            if (unlocked[3]) {
                level = 0;
                choice = 0;
                currentPiece = 0;
                saveGame();

                changeScene(GameData.typeIdB);
            }else{
                saveGame();
                changeScene(GameData.typeIdO);
                // Assigned after changeScene, so changeScene still sees the previous lastOption.
                lastOption = 3;
            }
            return;
        }
        // Scrolls the text up 3 px per tick until its top reaches 20.
        delayCounter -= 3;

        if (delayCounter < 20) {
            delayCounter = 20;
            // After the text settles, it holds for about 30 more ticks before leaving. scrollDir
            // has to start low for that hold to happen.
            scrollDir++;
            if (scrollDir > 30) {
                if (unlocked[3]) {
                    level = 0;
                    choice = 0;
                    currentPiece = 0;
                    saveGame();
                    changeScene(GameData.typeIdB);
                }else {
                    saveGame();
                    changeScene(GameData.typeIdO);
                    lastOption = 3;
                }
            }
        }

    }
    /**
     * Confirm screen for the option in lastOption, with the confirm label on one soft key and none
     * on the other.
     */
    private void updateMenuInput() {

        // A reference compare is enough here, because it only avoids reassigning the same
        // constant.
        if (titleText != GameData.confirmText) {
            titleText = GameData.confirmText;
        }
        if (subtitleText != null) {
            subtitleText = null;
        }
        if ((keyFlags & 0x80) == 128) {
            // keyFlags is cleared first so this confirm press is not handled again on the next
            // tick.
            keyFlags = 0;
            addKey(lastOption);
            // lastOption must index into unlocked.
            unlocked[lastOption] = true;
            // Mode 1 restarts progress from zero before the save.
            if (gameMode == 1) {
                this.level = 0;
                this.choice = 0;
                this.currentPiece = 0;
            }
            // Saving happens before the scene change, so the unlock is stored even if the next
            // scene fails to appear.
            saveGame();
            changeScene(GameData.typeIdB);
        }
        blinkPhase++;
        // Cycles 0 to 3 to drive blinking.
        blinkPhase %= 4;
    }
}
