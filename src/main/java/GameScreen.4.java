import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas that runs its own frame loop and switches between scenes through
 * changeScene. Only one scene's images are held at a time. Images that changeScene never clears
 * (logoImage, arrowImage4, helpPanelImage, frameImages[1], badgeImages[0]) stay loaded across
 * scene changes.
 */
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {

    private GameMIDlet midlet = null;
    public RoadScene hero = null;
    public Actor[] units = null;
    private boolean active = false;
    private boolean paused = false;
    private boolean exitRequested = false; // 退出状态

    private Font font = null; // 默认字体

    private Thread gameThread = null;
    private Graphics graphics = null;

    private Image titleImage = null; // 绘图资源
    private Image imgBack = null; // 绘图资源
    private Image helpPanelImage = null; // 绘图资源
    private Image arrowImage4 = null; // 绘图资源
    private Image[] frameImages = new Image[2]; // 绘图资源
    private Image bannerImage4 = null; // 绘图资源
    private Image[] buttonImages = new Image[3]; // 绘图资源
    private Image borderImage = null; // 绘图资源
    private Image[] digitImages2 = new Image[8]; // 绘图资源
    private Image background = null; // 绘图资源
    private Image bottomBar = null; // 绘图资源
    private Image backgroundImage = null; // 绘图资源
    private Image dialogImage = null; // 绘图资源
    private Image creditsImage = null; // 绘图资源
    private Image cursorFrameImage = null; // 绘图资源
    private Image sideImage = null; // 绘图资源
    private Image missionPanelImage = null; // 绘图资源
    private Image missionIconImage = null; // 绘图资源
    private Image hudImage = null; // 绘图资源
    private Image helpImage = null; // 绘图资源
    private Image lockImage = null; // 绘图资源
    private Image cornerImage = null; // 绘图资源
    private Image barrelImage = null; // 绘图资源
    private Image bannerImage2 = null; // 绘图资源
    private Image flagImage = null; // 绘图资源
    private Image plateImage = null; // 绘图资源
    private Image bannerImage3 = null; // 绘图资源
    private Image crownImage = null; // 绘图资源
    private Image[] dirFrames = new Image[8]; // 绘图资源
    private Image[] dirFramesAlt = new Image[8]; // 绘图资源
    private Image cursorImage = null; // 绘图资源
    private Image panelImage = null; // 绘图资源
    private Image cursorImage2 = null; // 绘图资源
    private Image iconImage = null; // 绘图资源
    private Image[] digitImages = new Image[6]; // 绘图资源
    private Image captionImage = null; // 绘图资源
    private Image icon = null; // 绘图资源
    private Image arrowImage2 = null; // 绘图资源
    private Image arrowImage3 = null; // 绘图资源
    private Image headerImage = null; // 绘图资源
    private Image backImage = null; // 绘图资源
    private Image bubbleImage = null; // 绘图资源
    private Image[] badgeImages = new Image[2]; // 绘图资源
    private Image confirmImage = null; // 绘图资源
    private Image tipImage = null; // 绘图资源
    private Image bigIconImage = null; // 绘图资源
    private Image[] arrowImages = new Image[4]; // 绘图资源
    private Image selectorImage = null; // 绘图资源
    private Image helmetImage = null; // 绘图资源
    private Image logoImage = null; // 绘图资源

    private String[] lines = null; // 游戏说明文字
    private byte firstLine = 0; // 游戏说明开始行
    private byte itemSpacing = 0; // 游戏说明每页显示的行数
    private byte lives = 0; // 游戏说明的总行数
    private byte menuReturn = 0;
    private byte bannerY = -26;
    private int bannerX = 240;
    private byte nextScene = 0; // 下一个场景
    private byte bannerTimer = 0; // 显示时间
    private byte blinkSteps = 10;
    private byte[] flashTimers = new byte[6];
    private short delayCounter = 0;
    private byte scrollDir = 0;
    private byte animFrame = 0; // 动画帧数
    private short[][] entries = null;
    private int keyFlags = 0; // 按键标志位
    private boolean touchPending = false;
    private boolean touchEnabled = true;
    private short[] touchPos = new short[2]; // 触屏坐标
    private int[] colors = null;
    private boolean blinkFlag = false;
    private int screenState = 0;
    private int currentScene = -1; // 当前场景标志位
    private int dirtyFlags = 0;
    private int coinCount = 0;
    private byte cursorStep = 0;
    private boolean pauseFlag = false;
    private short shakeOffset = 0;
    private byte bonusKind = 0;
    private byte[] colorTable = new byte[12];
    private long startTime = 0L;
    private boolean[] unlocked = null; // 是否解锁
    private boolean[] visited = null; // 是否通关
    private byte selectedLevel;
    private byte chosenCar = 0;
    private boolean busy;
    private int itemCount = 0;
    private byte[] itemTypes = null;
    private byte[][] itemLevels = null;
    private byte cursorCol = 0;
    private byte cursorLimit = 0; // 光标最大序号
    private byte gridSize = 4;
    private byte comboCount = 0;
    private short[] bonusValues = null;
    private byte[] keyMap = null;
    private byte fadeDir = 0;
    private long elapsedMillis = 0L;
    private short messageX = 0; // 消息字体横坐标
    private byte blinkPhase = 0; // 闪烁帧数
    private String[][] dialogTexts = null; // 帮助文本
    private byte dialogIndex = 0;
    private int[][] bestScores = null; // 本地记录
    private String[][] bestNames = null; // 本地记录
    private byte confirmCount = 0;
    private byte colIndex = 0;
    private byte[] availableTypes = null;
    private byte cardIndex = 0;
    private byte lastPick = 0;
    private byte levelIndex = -1; // 当前选中的关卡索引
    private byte levelCursor = 0; // 已开启的关卡选中索引
    private short timeLimit = 0;
    public byte[] ammoCounts = new byte[3];
    private String titleText = null;
    private String subtitleText = null;
    private byte introPhase = 0;
    private byte endingPhase = 0;
    private byte endingStep = 1;
    private byte playerClass = 0;
    private short creditsY = 0;
    private short creditsSpeed = 0;
    private byte cursorSlot = 0;
    public static byte bestLevel = -1;
    private long holdStart = 0L;
    private long lastTapEnd = 0L;
    public byte gameMode = 0; // 游戏模式
    private int[] currentStats = new int[4]; // 当前各项能力参数
    private int[] targetStats = new int[4]; // 目标各项能力参数
    private byte animStep = 0;
    private byte focusActor = -1;
    private RecordStore recordStore;


    /**
     * Car selection on an 8-slot grid of two rows: slots 0–3 and slots 4–7. Bits 0x80 and 0x10
     * confirm, and bit 0x100 goes back. Bits 1 and 2 both jump between the rows. Bits 4 and 8 step
     * backward and forward through unlocked slots.
     */
    private void updateCursorInput() {
        byte[] levels = null;
        // This is a reference comparison. The field is reassigned only when it points to a
        // different string object.
        if (this.titleText != GameData.carSelectTitle) {
            this.titleText = GameData.carSelectTitle;
        }
        if (this.subtitleText != GameData.carSelectHint) {
            this.subtitleText = GameData.carSelectHint;
        }
        if ((this.keyFlags & 0x80) == 128 || (this.keyFlags & 0x10) == 16) {
            if (this.gameMode == 0) {
                changeScene(GameData.sceneQuickRace);
            } else if(this.gameMode == 1){
                this.chosenCar = this.cursorSlot;
                changeScene(GameData.sceneMap);
            } else {
                changeScene(GameData.sceneMissions);
            }
        } else if ((this.keyFlags & 0x100) == 256) {
            changeScene(GameData.sceneCharacter);
        } else if ((this.keyFlags & 1) == 1) {
            byte prevSlot = this.cursorSlot;
            // A row jump moves by exactly 4 and only lands on an unlocked slot. Otherwise the
            // cursor stays put.
            if (this.cursorSlot > 3) {
                if (this.unlocked[this.cursorSlot - 4]) {
                    this.cursorSlot -= 4;
                }
            } else if (this.unlocked[this.cursorSlot + 4]) {
                this.cursorSlot += 4;
            }
            if (prevSlot != this.cursorSlot) {
                // levels comes from the last itemTypes entry that matches the new slot.
                for (int i = 0; i < this.itemCount; i++) {
                    if (this.itemTypes[i] == this.cursorSlot) {
                        levels = this.itemLevels[i];
                    }
                }
                for (int i = 0; i < 4; i++) {
                    // Each upgrade level adds 5 to the base stat. For example, base 40 at level 3
                    // gives a target of 55.
                    this.targetStats[i] = GameData.carBaseStats[this.cursorSlot][i] + levels[i] * 5;
                }
                // Resetting animStep restarts the stat bar animation from the new slot's values.
                this.animStep = 0;
            }
        } else if ((this.keyFlags & 4) == 4) {
            byte prevSlot = this.cursorSlot;
            // The do-while stops only on an unlocked slot, wrapping 7→0 and 0→7. When itemCount is
            // 1 or less, the cursor does not move.
            if (this.itemCount > 1) {
                do {
                    this.cursorSlot -= 1;
                    if (this.cursorSlot < 0) {
                        this.cursorSlot = 7;
                    }
                } while (!this.unlocked[this.cursorSlot]);
            }
            if (prevSlot != this.cursorSlot) {
                for (int i = 0; i < this.itemCount; i++) {
                    if (this.itemTypes[i] == this.cursorSlot) {
                        levels = this.itemLevels[i];
                    }
                }
                for (int i = 0; i < 4; i++) {
                    this.targetStats[i] = GameData.carBaseStats[this.cursorSlot][i] + levels[i] * 5;
                }
                this.animStep = 0;
            }
        } else if ((this.keyFlags & 8) == 8) {
            byte prevSlot = this.cursorSlot;
            if (this.itemCount > 1) {
                do {
                    this.cursorSlot += 1;
                    if (this.cursorSlot > 7) {
                        this.cursorSlot = 0;
                    }
                } while (!this.unlocked[this.cursorSlot]);
            }
            if (prevSlot != this.cursorSlot) {
                for (int i = 0; i < this.itemCount; i++) {
                    if (this.itemTypes[i] == this.cursorSlot) {
                        levels = this.itemLevels[i];
                    }
                }
                for (int i = 0; i < 4; i++) {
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
                for (int i = 0; i < this.itemCount; i++) {
                    if (this.itemTypes[i] == this.cursorSlot) {
                        levels = this.itemLevels[i];
                    }
                }
                for (int i = 0; i < 4; i++) {
                    this.targetStats[i] = GameData.carBaseStats[this.cursorSlot][i] + levels[i] * 5;
                }
                this.animStep = 0;
            }
        }
        // animStep grows once for each stat that has not yet reached its target. It can rise by up
        // to 4 per frame.
        for (int i = 0; i < 4; i++) {
            if (this.currentStats[i] != this.targetStats[i]) {
                this.animStep += 1;
                this.currentStats[i] = approach(this.currentStats[i], this.targetStats[i], 20, this.animStep);
            }
        }
        tickBanner();
        // animFrame cycles 0, 1, 2.
        this.animFrame += 1;
        this.animFrame %= 3;
        // Cleared every frame so a single press is handled once.
        this.keyFlags = 0;
    }

    /**
     * Touch handling for a 240x320 screen with two bottom-corner buttons. The left button sets
     * 0x80 and the right button sets 0x100. Each hit box is one pixel wider and taller than the
     * button.
     */
    private void handleTouchInput() {
        if (this.titleText != null) {
            this.titleText = null;
        }
        if (this.subtitleText != null) {
            this.subtitleText = null;
        }
        if (this.touchEnabled && this.touchPending) {
            if (inRect(this.touchPos[0], this.touchPos[1], 1, 318 - this.buttonHeight, this.buttonWidth + 1, this.buttonHeight + 1)) {
                this.keyFlags |= 0x80;
            } else if (inRect(this.touchPos[0], this.touchPos[1], 238 - this.buttonWidth, 318 - this.buttonHeight, this.buttonWidth + 1, this.buttonHeight + 1)) {
                this.keyFlags |= 0x100;
            }
            // A touch is consumed whether or not it hit a button.
            this.touchPending = false;
        }
        // Both buttons return to the title scene. They differ only in the menuReturn value: 3 for
        // left, 0 for right.
        if ((this.keyFlags & 0x80) == 128) {
            this.menuReturn = 3;
            changeScene(GameData.sceneTitle);
        } else if ((this.keyFlags & 0x100) == 256) {
            this.menuReturn = 0;
            changeScene(GameData.sceneTitle);
        }
        // blinkPhase cycles 0 to 3.
        this.blinkPhase += 1;
        this.blinkPhase %= 4;
        this.keyFlags = 0;
    }

    /**
     * Exit prompt. Confirming sets exitRequested and asks the platform to open a page before
     * exiting. Backing out exits straight away.
     */
    private void handleExitInput() {
        if (this.titleText != null) {
            this.titleText = null;
        }
        if (this.subtitleText != null) {
            this.subtitleText = null;
        }
        pollKeys();
        if ((this.keyFlags & 0x80) == 128) {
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
     * Swaps scenes. It shows the loading state, drops every scene image, then loads only what the
     * target scene needs. The order matters: screenState is set and a frame is yielded before
     * anything is freed, so the loading view is drawn while references go away. The repeated
     * System.gc calls give the small device heap a chance to reclaim the old images before the new
     * ones are allocated.
     */
    private void changeScene(int scene) {
        this.coinCount = 0;
        this.dirtyFlags = 0;
        this.fadeDir = 0;
        this.screenState = GameData.stateLoading;
        yieldFrame();
        resetState();
        this.shakeOffset = 0;
        this.bonusKind = 0;
        if (this.titleText != null) {
            this.titleText = null;
        }
        if (this.subtitleText != null) {
            this.subtitleText = null;
        }
        // Set to -1 while loading so no per-scene logic keyed on currentScene runs against
        // half-built state. The real value is stored only at the end.
        this.currentScene = -1;
        System.gc();
        this.units = null;
        this.hero = null;
        System.gc();
        this.hudImage = null;
        this.helpImage = null;
        this.lockImage = null;
        this.cornerImage = null;
        this.barrelImage = null;
        this.backImage = null;
        this.bannerImage2 = null;
        this.flagImage = null;
        this.plateImage = null;
        this.bannerImage3 = null;
        this.crownImage = null;
        this.titleImage = null;
        this.imgBack = null;
        this.missionPanelImage = null;
        this.missionIconImage = null;
        this.bottomBar = null;
        this.backgroundImage = null;
        this.frameImages[0] = null;
        this.selectorImage = null;
        this.helmetImage = null;
        for (int i = 0; i < this.arrowImages.length; i++) {
            this.arrowImages[i] = null;
        }
        for (int i = 0; i < this.buttonImages.length; i++) {
            this.buttonImages[i] = null;
        }
        this.borderImage = null;
        this.bannerImage4 = null;
        this.bubbleImage = null;
        this.cursorImage = null;
        this.panelImage = null;
        this.badgeImages[1] = null;
        this.confirmImage = null;
        this.bigIconImage = null;
        this.tipImage = null;
        System.gc();
        for (int i = 0; i < this.digitImages2.length; i++) {
            this.digitImages2[i] = null;
        }
        System.gc();
        this.background = null;
        System.gc();
        this.headerImage = null;
        System.gc();
        this.cursorImage2 = null;
        System.gc();
        System.gc();
        this.dialogImage = null;
        this.cursorFrameImage = null;
        this.sideImage = null;
        this.creditsImage = null;
        this.iconImage = null;
        for (int i = 0; i < this.digitImages.length; i++) {
            this.digitImages[i] = null;
        }
        this.captionImage = null;
        this.icon = null;
        for (int i = 0; i < this.dirFrames.length; i++) {
            this.dirFrames[i] = null;
        }
        for (int i = 0; i < this.dirFramesAlt.length; i++) {
            this.dirFramesAlt[i] = null;
        }
        this.arrowImage2 = null;
        this.arrowImage3 = null;
        System.gc();
        yieldFrame();
        if (scene == GameData.sceneMenu) {
            this.dialogIndex = 0;
            yieldFrame();
            this.graphics.setColor(742588);
            this.graphics.fillRect(0, 0, 240, 320);
            yieldFrame();
            this.pauseFlag = false;
            this.frameImages[0] = loadImage(33);
            yieldFrame();
            this.imgBack = loadImage("/last.png");
            yieldFrame();
            this.bannerImage4 = loadImage(34);
            yieldFrame();
            for (int i = 0; i < this.digitImages.length; i++) {
                this.digitImages[i] = loadImage(i + 79);
            }
            yieldFrame();
            this.cursorImage = loadImage(35);
            yieldFrame();
            this.helpImage = loadImage(71);
            yieldFrame();
            this.keyMap = new byte[11];
            GameScreen screenA = this;
            // Best scores are read only once per run: 6 tables of 5 entries, defaulting to -1 and
            // an empty name. Record 1 holds 30 int/UTF pairs in row order. Reading stops at the
            // first failure, so entries already read keep their stored values and the rest keep
            // their defaults.
            if (this.bestScores == null) {
                screenA.bestScores = new int[6][5];
                screenA.bestNames = new String[6][5];
                for (int i = 0; i < screenA.bestScores.length; i++) {
                    for (int j = 0; j < screenA.bestScores[i].length; j++) {
                        screenA.bestScores[i][j] = -1;
                        screenA.bestNames[i][j] = "";
                    }
                }
                try {
                    screenA.recordStore = RecordStore.openRecordStore(GameData.recordStoreName, true);
                    if (screenA.recordStore.getNumRecords() > 0) {
                        byte[] data = screenA.recordStore.getRecord(1);
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                        for (int i = 0; i < screenA.bestScores.length; i++) {
                            for (int j = 0; j < screenA.bestScores[i].length; j++) {
                                screenA.bestScores[i][j] = dis.readInt();
                                screenA.bestNames[i][j] = dis.readUTF();
                            }
                        }
                        screenA.recordStore.closeRecordStore();
                    }
                } catch (Exception e) {
                }
            }
            // The about text is split only once. itemSpacing is the number of lines per 200-pixel
            // page; for example, a buttonHeight of 20 gives 10 lines. buttonHeight must be
            // non-zero. lives counts only the non-null lines.
            if (this.lines == null) {
                this.lines = splitLines(GameData.aboutText);
                this.itemSpacing = (byte) (200 / this.buttonHeight);
                this.lives = (byte) this.lines.length;
                for (int i = 0; i < this.lines.length; i++) {
                    if (this.lines[i] == null) {
                        this.lives -= 1;
                    }
                }
            }
            this.firstLine = 0;
            GameScreen screenB = this;
            // keyMap maps a menu cursor position to a screen mode. Entries 9 and 10 stay 0.
            this.cursorLimit = 9;
            screenB.keyMap[2] = 1;
            screenB.keyMap[0] = 0;
            screenB.keyMap[3] = 10;
            screenB.keyMap[4] = 2;
            screenB.keyMap[5] = 3;
            screenB.keyMap[6] = 5;
            screenB.keyMap[7] = 6;
            screenB.keyMap[1] = 8;
            screenB.keyMap[8] = 7;
            // One bonus value per grid cell, so the length follows gridSize (4 by default).
            this.bonusValues = new short[this.gridSize];
            this.bannerX = 240;
            this.bannerY = -26;
            this.bannerTimer = 30;
            this.delayCounter = 320;
            this.scrollDir = 0;
            setScreenMode(this.keyMap[this.cursorCol]);
            yieldFrame();
        } else if (scene == GameData.sceneCarPick) {
            this.graphics.setColor(742588);
            this.graphics.fillRect(0, 0, 240, 320);
            this.buttonImages[0] = loadImage(3);
            yieldFrame();
            this.buttonImages[1] = loadImage(4);
            yieldFrame();
            this.buttonImages[2] = loadImage(6);
            yieldFrame();
            this.borderImage = loadImage(30);
            yieldFrame();
            collectAvailableTypes();
            this.backgroundImage = loadImage(2);
            yieldFrame();
            this.cursorImage = loadImage(35);
            yieldFrame();
            this.cardIndex = 0;
            // Bars start at 0 and animate toward the first available car's base stats, so
            // availableTypes must not be empty.
            for (int i = 0; i < this.currentStats.length; i++) {
                this.currentStats[i] = 0;
                this.targetStats[i] = GameData.carBaseStats[this.availableTypes[0]][i];
            }
            this.animStep = 0;
            yieldFrame();
            this.lastPick = 0;
            this.bannerX = 240;
            this.bannerY = -26;
            this.bannerTimer = 0;
            this.nextScene =  9;
            yieldFrame();
        } else if (scene == GameData.sceneUpgrade) {
            this.graphics.setColor(742588);
            this.graphics.fillRect(0, 0, 240, 320);
            this.buttonImages[0] = loadImage(3);
            yieldFrame();
            this.buttonImages[1] = loadImage(4);
            yieldFrame();
            this.buttonImages[2] = loadImage(6);
            yieldFrame();
            this.borderImage = loadImage(30);
            yieldFrame();
            this.backgroundImage = loadImage(2);
            yieldFrame();
            this.cursorImage = loadImage(35);
            yieldFrame();
            this.selectorImage = loadImage(61);
            yieldFrame();
            this.helmetImage = loadImage(45);
            this.bannerX = 240;
            this.bannerY = -26;
            this.bannerTimer = 0;
            this.nextScene = 10;
            this.colIndex = 0;
            this.confirmCount = 0;
            // 统计已升到上限的连续能力项
            for (int k = 0; k < 4; k++) {
                if (GameData.carUpgradeCaps[this.colIndex][k] != this.itemLevels[this.colIndex][k]) {
                    break;
                }
                this.confirmCount += 1;
            }
        } else if (scene == GameData.sceneRace) {
            this.entries = null;
            this.headerImage = null;
            this.elapsedMillis = 0L;
            this.hero = null;
            this.cursorCol = 0;
            this.comboCount = 0;
            this.focusActor = -1;
            yieldFrame();
            this.hudImage = loadImage(72);
            yieldFrame();
            this.helpImage = loadImage(71);
            yieldFrame();
            this.lockImage = loadImage(70);
            yieldFrame();
            this.cornerImage = loadImage(73);
            yieldFrame();
            this.barrelImage = loadImage(69);
            this.bannerImage2 = loadImage(64);
            this.flagImage = loadImage(65);
            this.plateImage = loadImage(66);
            this.bannerImage3 = loadImage(67);
            this.crownImage = loadImage(68);
            this.backImage = loadImage(47);
            this.iconImage = loadImage(1);
            this.icon = loadImage(0);
            if (this.gameMode == 1) {
                RoadScene.level = 3;
                // itemIds % 6 picks one of six images, from 88 to 93. The same remainder is passed
                // to RoadScene, so the image and the scene index always agree.
                this.cursorImage2 = loadImage(88 + GameData.itemIds[this.selectedLevel] % 6);
                setupPieces(this.selectedLevel);
                this.hero = new RoadScene((byte) (GameData.itemIds[this.selectedLevel] % 6), this.selectedLevel, this.units[0], this.cursorImage2);
                this.hero.loadMap();
                this.hero.initBonuses(true);
                this.hero.initParticles(true);
                yieldFrame();
                yieldFrame();
                yieldFrame();
                yieldFrame();
                yieldFrame();
                this.tipImage = loadImage(18);
                yieldFrame();
                this.confirmImage = loadImage(16);
                yieldFrame();
                this.bigIconImage = loadImage(17);
                this.introPhase = 0;
                this.cursorStep = 1;
            } else if (this.gameMode == 2) {
                RoadScene.level = 1;
                this.cursorImage2 = loadImage(88 + GameData.eventTable[this.levelIndex][2]);
                setupLevel(GameData.eventTable[this.levelIndex][0], this.cursorSlot, this.introPhase);
                yieldFrame();
                this.hero = new RoadScene(GameData.eventTable[this.levelIndex][2], GameData.eventTable[this.levelIndex][2], this.units[0], this.cursorImage2);
                this.hero.loadMap();
                yieldFrame();
                // In an eventTable row, column 0 goes to setupLevel and column 2 picks the image
                // and scene. Non-zero values in columns 3, 8 and 9 switch on the extra unit state,
                // particles and markers. Column 7 switches on bonuses only when it equals exactly
                // 1.
                if (GameData.eventTable[this.levelIndex][3] != 0) {
                    this.units[0].states[1][0] = 4;
                    this.units[0].states[1][1] = 3;
                }
                yieldFrame();
                if (GameData.eventTable[this.levelIndex][7] == 1) {
                    this.hero.initBonuses(true);
                } else {
                    this.hero.initBonuses(false);
                }
                yieldFrame();
                yieldFrame();
                if (GameData.eventTable[this.levelIndex][8] != 0) {
                    this.hero.initParticles(true);
                } else {
                    this.hero.initParticles(false);
                }
                if (GameData.eventTable[this.levelIndex][9] != 0) {
                    this.hero.initMarkers();
                }
                for (int i = 0; i < this.ammoCounts.length; i++) {
                    this.ammoCounts[i] = 0;
                }
                this.tipImage = loadImage(18);
                this.confirmImage = loadImage(16);
                yieldFrame();
                this.bigIconImage = loadImage(17);
                // headerImage is chosen from introPhase before introPhase is reset to 0. Swapping
                // these two lines would always load image 22.
                this.headerImage = loadImage(22 + this.introPhase);
                this.introPhase = 0;
                yieldFrame();
                this.cursorStep = 1;
            } else {
                this.cursorImage2 = loadImage(88 + this.playerClass);
                setupRandomLevel(this.endingStep, this.cursorSlot, this.introPhase);
                this.hero = new RoadScene(this.playerClass, this.playerClass, this.units[0], this.cursorImage2);
                this.hero.loadMap();
                this.hero.initBonuses(true);
                this.hero.initParticles(true);
                yieldFrame();
                yieldFrame();
                this.tipImage = loadImage(18);
                yieldFrame();
                this.confirmImage = loadImage(16);
                yieldFrame();
                this.bigIconImage = loadImage(17);
                this.headerImage = loadImage(22 + this.introPhase);
                this.introPhase = 0;
                this.cursorStep = 1;
            }
            this.holdStart = 0L;
            this.lastTapEnd = 0L;
            bestLevel = -1;
            for (int i = 0; i < this.arrowImages.length; i++) {
                this.arrowImages[i] = loadImage(i + 75);
            }
            this.arrowImage2 = loadImage(87);
            this.captionImage = loadImage(85);
            this.badgeImages[1] = loadImage(15);
            this.panelImage = loadImage(32);
            this.arrowImage3 = loadImage(46);
            this.cursorImage = loadImage(35);
            yieldFrame();
            this.bubbleImage = loadImage(63);
            for (int i = 0; i < this.flashTimers.length; i++) {
                // Every flash timer starts at -1.
                this.flashTimers[i] = -1;
            }
            yieldFrame();
            for (int i = 0; i < this.digitImages.length; i++) {
                this.digitImages[i] = loadImage(i + 79);
            }
            yieldFrame();
            // Units are released from last to first, then laid out again. This is skipped when
            // setup left units null.
            if (this.units != null) {
                for (int i = this.units.length - 1; i >= 0; i--) {
                    this.units[i].release();
                }
                layoutUnits();
            }
            yieldFrame();
            // One color slot per level, so the length follows the RoadScene.level chosen above.
            this.colors = new int[RoadScene.level];
        } else if (scene == GameData.sceneCharacter) {
            yieldFrame();
            for (int i = 0; i < 8; i++) {
                this.digitImages2[i] = loadImage(i + 22);
                yieldFrame();
            }
            yieldFrame();
            this.background = loadImage(57);
            yieldFrame();
            this.buttonImages[0] = loadImage(3);
            yieldFrame();
            this.buttonImages[1] = loadImage(4);
            yieldFrame();
            this.buttonImages[2] = loadImage(5);
            yieldFrame();
            yieldFrame();
            this.bannerX = 240;
            this.bannerY = -26;
            this.bannerTimer = 0;
            this.nextScene = 11;
            this.elapsedMillis = 0L;
            this.creditsY = 30;
            this.creditsSpeed = wrappedHeight(GameData.characterDescriptions[0], GameData.hudPositions[2][2]);
            this.introPhase = 0;
            this.blinkFlag = false;
            yieldFrame();
        } else if (scene == GameData.sceneQuickRace) {
            yieldFrame();
            this.graphics.setColor(742588);
            this.graphics.fillRect(0, 0, 240, 320);
            yieldFrame();
            this.dialogImage = loadImage(60);
            yieldFrame();
            this.creditsImage = loadImage(56);
            yieldFrame();
            this.cursorFrameImage = loadImage(58);
            yieldFrame();
            this.sideImage = loadImage(59);
            yieldFrame();
            this.endingPhase = 0;
            this.helpImage = loadImage(71);
            this.buttonImages[0] = loadImage(3);
            yieldFrame();
            this.buttonImages[1] = loadImage(4);
            yieldFrame();
            this.buttonImages[2] = loadImage(5);
            yieldFrame();
            RoadScene.level = 3;
            this.playerClass = 0;
            this.endingStep = 5;
            this.blinkFlag = false;
        } else if (scene == GameData.sceneMap) {
            this.units = null;
            this.hero = null;
            System.gc();
            yieldFrame();
            this.pauseFlag = true;
            yieldFrame();
            // Map scroll offset. A level placed within the first 240 pixels needs no scroll.
            // Otherwise the offset is taken from the previous level's x minus 20 and clamped to
            // between -240 and 0. For example, a previous x of 300 gives -320, which becomes -240.
            if (GameData.mapPositions[this.selectedLevel][0] < 240) {
                this.messageX = 0;
            } else {
                this.messageX = (short) (-GameData.mapPositions[this.selectedLevel - 1][0] - 20);
            }
            if (this.messageX > 0) {
                this.messageX =  0;
            } else if (this.messageX < -240) {
                this.messageX = -240;
            }
        } else if (scene == GameData.sceneMissions) {
            this.graphics.setColor(742588);
            this.graphics.fillRect(0, 0, 240, 320);
            yieldFrame();
            this.buttonImages[0] = loadImage(3);
            yieldFrame();
            this.buttonImages[1] = loadImage(4);
            yieldFrame();
            this.buttonImages[2] = loadImage(5);
            yieldFrame();
            this.missionPanelImage = loadImage(74);
            this.missionIconImage = loadImage(21);
            this.timeLimit = 0;
            yieldFrame();
            this.helpImage = loadImage(71);
            yieldFrame();
            this.cursorImage = loadImage(35);
            yieldFrame();
            this.bannerX = 240;
            this.bannerY = -26;
            this.bannerTimer = 0;
            this.nextScene = 12;
            this.levelIndex = 0;
            this.levelCursor = 0;
            // 选中第一个未通关的关卡
            int m = 0;
            while (m < 29) {
                if (this.visited[m]) {
                    m++;
                    continue;
                }
                this.levelCursor = (byte) m;
                if (this.levelCursor > 26) {
                    this.levelCursor = 26;
                }
                break;
            }
            this.levelIndex = this.levelCursor;
            yieldFrame();
        } else if (scene == GameData.sceneTitle) {
            this.units = null;
            this.hero = null;
            System.gc();
            yieldFrame();
            String credits = "";
            this.logoImage = loadImage(44);
            yieldFrame();
            this.arrowImage4 = loadImage(86);
            yieldFrame();
            for (int i = 0; i < GameData.itemHelpTexts.length; i++) {
                credits = new StringBuffer().append(credits).append(GameData.itemHelpTexts[i]).toString();
            }
            // There are three help pages. The control help texts fill the first pages, and page 2
            // is then set to the concatenated item help. controlHelpTexts must have no more than 3
            // entries.
            this.dialogTexts = new String[3][];
            for (int i = 0; i < GameData.controlHelpTexts.length; i++) {
                this.dialogTexts[i] = splitLines(GameData.controlHelpTexts[i]);
            }
            yieldFrame();
            this.dialogTexts[2] = splitLines(credits);
            this.helpPanelImage = loadImage(31);
            // Both arrays are sized before loadGame so that it can fill them.
            this.unlocked = new boolean[GameData.carBaseStats.length];
            this.visited = new boolean[GameData.missionDescriptions.length];
            loadGame();
            yieldFrame();
            this.titleImage = loadImage("/title.png");
        } else if (scene == GameData.sceneGarage) {
            this.buttonImages[0] = loadImage(3);
            yieldFrame();
            this.buttonImages[1] = loadImage(4);
            yieldFrame();
            this.buttonImages[2] = loadImage(5);
            yieldFrame();
            this.bottomBar = loadImage(19);
            yieldFrame();
            this.backgroundImage = loadImage(2);
            yieldFrame();
            yieldFrame();
            this.bannerX = 240;
            this.bannerY = -26;
            this.bannerTimer = 0;
            this.nextScene = 12;
            this.cursorSlot = 0;
            yieldFrame();
            this.animStep = 0;
            yieldFrame();
            // The garage always opens on slot 0, with bars animating up to its base stats plus 5
            // per upgrade level.
            for (int i = 0; i < this.currentStats.length; i++) {
                this.currentStats[i] = 0;
                this.targetStats[i] = GameData.carBaseStats[0][i] + itemLevels[0][i] * 5;
            }
            yieldFrame();
        } else if (scene == GameData.sceneWait) {
            yieldFrame();
            yieldFrame();
        } else if (scene == GameData.sceneDelay) {
            this.delayCounter = 320;
            this.scrollDir = 0;
        }
        // currentScene is assigned only after everything is loaded. keyFlags is cleared so a key
        // pressed during loading does not act in the new scene.
        updateViewFrame();
        this.currentScene = scene;
        this.keyFlags = 0;
    }

    /**
     * Frame loop aiming at one frame per 100 ms. Only the time left after the frame's work is
     * slept: a 35 ms frame sleeps 65 ms, and frames of 100 ms or more do not sleep. exitRequested
     * is checked at the top of every frame, and an interrupted sleep just starts the next frame.
     */
    public final void run() {
        long last = 0L;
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
}
