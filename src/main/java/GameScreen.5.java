import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas: every state is drawn into a 240×320 back buffer that paint copies to the display.
 */
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
    private GameMIDlet midlet = null;
    public RoadScene hero = null;
    public Actor[] units = null;
    private boolean changeScene = false;
    private boolean paused = false;
    private boolean loaded = false;
    private Display display = null;
    private boolean running = true;
    private Font font = null;
    private Thread gameThread = null;
    private Graphics bufferGraphics = null;
    private Image imgBack = null;
    private Image creditsImage2 = null;
    private Image backBuffer = null;
    private Image dialogImage = null;
    private Image arrowImage4 = null;
    private Image[] frameImages = new Image[2];
    private Image bannerImage4 = null;
    private Image[] titleBarImages = new Image[3];
    private Image borderImage = null;
    private Image backgroundImage = null;
    private Image bannerImage = null;
    private Image icon = null;
    private Image arrowImage = null;
    private Image bombImage = null;
    private Image bottomBar = null;
    private Image lockImage = null;
    private Image cornerImage = null;
    private Image barrelImage = null;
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
    private byte ammo = 0;
    private byte health = 0;
    private short[] gradientStops = new short[4];
    private byte fadeAlpha = 15;
    private byte bannerTimer = 0;
    private byte blinkStep = 0;
    private byte blinkSteps = 10;
    private byte blinkFrame = 0;
    /**
     * Slot i holds a timer and slot i + 3 the perkNames index it shows, so the length must stay
     * twice the slot count.
     */
    private byte[] flashTimers = new byte[6];
    private byte lastOption = 0;
    private short[][] entries = null;
    private boolean pauseRequested = false;
    private boolean soundOn = true;
    private byte fadeStep = 0;
    private boolean blinkFlag = false;
    private int screenState = 0;
    private int dirtyFlags = 0;
    private int screenId = 0;
    private int coinCount = 0;
    private byte cursorStep = 0;
    private byte animFrame3 = 0;
    private int frameCount = 0;
    private byte comboLevel = 0;
    private short shakeOffset = 0;
    private byte bonusKind = 0;
    private byte[] colorTable = new byte[12];
    private byte[] colorBytes = new byte[4];
    private short[] cursorPos = new short[2];
    private byte barStep = 0;
    private boolean[] unlocked = null;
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
    private byte fadeDir = 0;
    private byte blinkPhase = 0;
    private byte confirmCount = 0;
    private byte colIndex = 0;
    private byte[] availableTypes = null;
    private byte cardIndex = 0;
    private byte hiscoreRows = 3;
    private byte lastPick = 0;
    private byte levelIndex = -1;
    public byte[] ammoCounts = new byte[3];
    private String titleText = null;
    private String subtitleText = null;
    public static byte bestLevel = -1;
    private byte balance = 0;
    /**
     * Alternates 5 px down and up for each effectType.
     */
    private byte[] shakeOffsets = {5, -5, 5, -5};
    private byte effectType = -1;
    private byte bobPhase = 0;
    private long holdStart = 0;
    public byte gameMode = 0;
    private int[] currentStats = new int[4];
    private byte focusActor = -1;

    // Renders the current screen into the back buffer, then copies it to the display
    protected final void paint(Graphics graphics) {
        byte shakeY = 0;
        // Clearing and resetting the clip first means no clip left from earlier drawing can cut
        // this frame.
        bufferGraphics.setColor(16777215);
        bufferGraphics.fillRect(0, 0, 240, 320);
        bufferGraphics.setClip(0, 0, 240, 320);
        // While not running, only a prompt on black is drawn, and the final copy skips the shake
        // offset.
        if (!running) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            bufferGraphics.setColor(16777215);
            // `240 - w >> 1` is (240 - w) / 2, because shift binds looser than minus; this
            // centring form is used throughout. Anchor 20 is TOP | LEFT.
            bufferGraphics.drawString("按左软键继续", 240 - font.stringWidth("按左软键继续") >> 1, 160, 20);
        } else if (screenState == 0) {
            // The loading screen's return value is kept in dirty.
            dirty = Assets.drawLoading(bufferGraphics);
        } else {
            if (screenState == GameData.typeIdC) {
                GameScreen lb = this;
                // The progress fill treats fadeDir as a percentage of the 226 px that fit inside
                // the inner frame, which runs from x 7 to 232. For example, 50 gives 113 px.
                // Values above 100 overrun the frame, so fadeDir must stay within 0 to 100.
                int i = fadeDir * 226 / 100;
                lb.bufferGraphics.setColor(0);
                lb.bufferGraphics.fillRect(0, 0, 240, 320);
                lb.bufferGraphics.setColor(16711680);
                lb.bufferGraphics.drawRect(5, 270, 230, 10);
                lb.bufferGraphics.setColor(16776960);
                lb.bufferGraphics.drawRect(6, 271, 228, 8);
                lb.bufferGraphics.setColor(16777215);
                lb.bufferGraphics.fillRect(7, 272, i, 6);
            } else if (screenState == GameData.typeIdB) {
                GameScreen lb = this;
                // The top margin i2 is the banner height plus 10 and is mirrored at the bottom.
                // The rest is split into gridSize rows, and i4 centres the frame in the first row.
                // A 20 px banner with gridSize 4 gives rows 65 px apart starting at y 30.
                bufferGraphics.setColor(742588);
                lb.bufferGraphics.fillRect(0, 0, 240, 320);
                int i2 = 10 + lb.bannerImage4.getHeight();
                int i3 = (320 - (i2 << 1)) / lb.gridSize;
                int i4 = i2 + (i3 >> 1) - (lb.frameImages[0].getHeight() >> 1);
                // comboCount is the index of the first visible entry. The top banner shows only
                // when entries are scrolled above it, and health × 2 moves it.
                if (lb.comboCount > 0) {
                    drawImageTransformed(lb.bufferGraphics, lb.bannerImage4, 240 - lb.bannerImage4.getWidth() >> 1, 10 - (lb.health << 1), 1);
                }
                // cursorLimit is the entry count. The bottom banner shows only while entries
                // remain below: with 6 entries, 4 rows and comboCount 2 it is hidden.
                if (lb.comboCount + lb.gridSize < lb.cursorLimit) {
                    drawImage(lb.bufferGraphics, lb.bannerImage4, 240 - lb.bannerImage4.getWidth() >> 1, 310 - lb.bannerImage4.getHeight() + (lb.health << 1));
                }
                for (int i6 = 0; i6 < lb.gridSize; i6++) {
                    // bonusValues holds an x centre per row and needs at least gridSize entries.
                    drawImage(lb.bufferGraphics, lb.frameImages[0], lb.bonusValues[i6] - 1 - (lb.frameImages[0].getWidth() >> 1), i4 + i6 * i3);
                    // Labels and the highlight frame are drawn only while cursorRow is -1.
                    if (lb.cursorRow == -1) {
                        // cursorCol is an absolute entry index; subtracting comboCount gives its
                        // row on screen.
                        if (i6 == lb.cursorCol - lb.comboCount) {
                            drawImage(lb.bufferGraphics, lb.frameImages[0], 240 - lb.frameImages[0].getWidth() >> 1, i4 + i6 * i3);
                        }
                        if (i6 == lb.cursorCol - lb.comboCount) {
                            drawText(GameData.menuLabels[i6 + lb.comboCount], lb.bufferGraphics, 16711680, 240 - lb.font.stringWidth(GameData.menuLabels[i6 + lb.comboCount]) >> 1, i4 + i6 * i3 + 5);
                        } else {
                            drawText(GameData.menuLabels[i6 + lb.comboCount], lb.bufferGraphics, 0, 240 - lb.font.stringWidth(GameData.menuLabels[i6 + lb.comboCount]) >> 1, i4 + i6 * i3 + 5);
                        }
                    }
                }
                lb.drawFrame(lb.bufferGraphics);
            } else if (screenState == GameData.typeIdD) {
                GameScreen lb = this;
                bufferGraphics.setColor(742588);
                lb.bufferGraphics.fillRect(0, 0, 240, 320);
                lb.drawTitleBar(240 - lb.titleBarImages[0].getWidth() >> 1, 0, 180, GameData.carBuyTitle, lb.titleBarImages[1], lb.titleBarImages[2], 130);
                drawImage(lb.bufferGraphics, lb.borderImage, 0, 320 - lb.borderImage.getHeight());
                int i7 = lb.titleBarImages[0].getHeight() + 5;
                // Headings are centred on x 60 and 180, using bodyRects widths rather than the
                // font.
                drawText(GameData.carInfoLabels[0], lb.bufferGraphics, 5894655, 60 - (GameData.bodyRects[0][2] >> 1), i7);
                drawText(GameData.carInfoLabels[1], lb.bufferGraphics, 5894655, 180 - (GameData.bodyRects[1][2] >> 1), i7);
                i7 += 35;
                // lastPick is the first visible list row; the up arrow shows whenever it is not 0.
                if (lb.lastPick != 0) {
                    drawRegion(lb.bufferGraphics, lb.arrowImage4, GameData.wheelRects[0][0], GameData.wheelRects[0][1], GameData.wheelRects[0][2], GameData.wheelRects[0][3], 120, i7 - 10);
                }
                // Shows hiscoreRows entries from lastPick, so lastPick + hiscoreRows must not
                // exceed availableTypes.length.
                for (int i8 = lb.lastPick; i8 < lb.lastPick + lb.hiscoreRows; i8++) {
                    drawText(GameData.racerNames[lb.availableTypes[i8]], lb.bufferGraphics, 16715289, 60 - (lb.font.stringWidth(GameData.racerNames[lb.availableTypes[i8]]) >> 1), i7);
                    // unlocked, racerNames and carPrices are indexed by car type, not by list
                    // position.
                    if (lb.unlocked[lb.availableTypes[i8]]) {
                        drawText(GameData.carInfoLabels[2], lb.bufferGraphics, 5894655, 180 - (GameData.bodyRects[2][2] >> 1), i7);
                    } else {
                        lb.drawPrice(lb.bufferGraphics, 210, i7, GameData.carPrices[lb.availableTypes[i8]]);
                    }
                    // cardIndex is the absolute list index of the selection; the box adds 2 px
                    // around the name.
                    if (lb.cardIndex == i8) {
                        lb.bufferGraphics.setColor(16776960);
                        lb.bufferGraphics.drawRect(60 - (lb.font.stringWidth(GameData.racerNames[lb.availableTypes[i8]]) >> 1) - 2, i7 - 2, lb.font.stringWidth(GameData.racerNames[lb.availableTypes[i8]]) + 4, 4 + fontHeight);
                    }
                    i7 += 23;
                }
                // The down arrow shows unless the window already ends at the last entry.
                if (lb.lastPick + lb.hiscoreRows != lb.availableTypes.length) {
                    drawRegionTransformed(lb.bufferGraphics, lb.arrowImage4, GameData.wheelRects[0][0], GameData.wheelRects[0][1], GameData.wheelRects[0][2], GameData.wheelRects[0][3], 120, i7, 1);
                }
                int i9 = 185;
                for (int i10 = 0; i10 < 4; i10++) {
                    drawText(GameData.statIcons[i10], lb.bufferGraphics, 15655782, 20, i9);
                    drawRegion(lb.bufferGraphics, lb.backgroundImage, GameData.panelRects[0][0], GameData.panelRects[0][1], GameData.panelRects[0][2], GameData.panelRects[0][3], 90, i9);
                    // Bar length is the stat measured against 350: a stat of 175 fills half of
                    // panelRects[1][2]. The clip cuts the full bar image to that length and is
                    // reset right after, so later drawing is not cut.
                    lb.bufferGraphics.setClip(98, i9 + 2, lb.currentStats[i10] * GameData.panelRects[1][2] / 350, GameData.panelRects[1][3]);
                    drawRegion(lb.bufferGraphics, lb.backgroundImage, GameData.panelRects[1][0], GameData.panelRects[1][1], GameData.panelRects[1][2], GameData.panelRects[1][3], 98, i9 + 2);
                    lb.bufferGraphics.setClip(0, 0, 240, 320);
                    i9 += 24;
                }
                lb.drawPrice(lb.bufferGraphics, 120, 290, lb.score);
                lb.drawFrame(lb.bufferGraphics);
            } else if (screenState == GameData.typeIdE) {
                GameScreen lb = this;
                bufferGraphics.setColor(742588);
                lb.bufferGraphics.fillRect(0, 0, 240, 320);
                lb.drawTitleBar(240 - lb.titleBarImages[0].getWidth() >> 1, 0, 120, GameData.carUpgradeTitle, lb.titleBarImages[1], lb.titleBarImages[2], 160);
                drawImage(lb.bufferGraphics, lb.borderImage, 0, 320 - lb.borderImage.getHeight());
                int i11 = lb.titleBarImages[0].getHeight() + 10;
                // colIndex indexes itemTypes and itemLevels alike.
                drawText(GameData.racerNames[lb.itemTypes[lb.colIndex]], lb.bufferGraphics, 16715289, 240 - lb.font.stringWidth(GameData.racerNames[lb.itemTypes[lb.colIndex]]) >> 1, i11 + 30);
                // Switch arrows only with more than one item; health pushes them outward.
                if (lb.itemCount > 1) {
                    drawRegionTransformed(lb.bufferGraphics, lb.arrowImage4, GameData.wheelRects[1][0], GameData.wheelRects[1][1], GameData.wheelRects[1][2], GameData.wheelRects[1][3], 50 - GameData.wheelRects[1][2] - lb.health, i11 + 30, 2);
                    drawRegion(lb.bufferGraphics, lb.arrowImage4, GameData.wheelRects[1][0], GameData.wheelRects[1][1], GameData.wheelRects[1][2], GameData.wheelRects[1][3], 190 + lb.health, i11 + 30);
                }
                int i12 = 135;
                for (int i13 = 0; i13 < 4; i13++) {
                    drawRegion(lb.bufferGraphics, lb.backgroundImage, GameData.panelRects[0][0], GameData.panelRects[0][1], GameData.panelRects[0][2], GameData.panelRects[0][3], 13, i12 + 13);
                    drawText(GameData.statIcons[i13], lb.bufferGraphics, 15655782, 13, i12 - 5);
                    // Only while the stat is below its cap, a preview bar one level ahead is drawn
                    // first at base + 5 × (level + 1). The current bar at base + 5 × level then
                    // covers all but the gain. With base 120 at level 2 and a 100 px bar, the
                    // current bar is 37 px and the preview 38 px.
                    if (lb.itemLevels[lb.colIndex][i13] != GameData.carUpgradeCaps[lb.itemTypes[lb.colIndex]][i13]) {
                        lb.bufferGraphics.setClip(21, i12 + 13 + 2, (GameData.carBaseStats[lb.itemTypes[lb.colIndex]][i13] + 5 * (lb.itemLevels[lb.colIndex][i13] + 1)) * GameData.panelRects[1][2] / 350, GameData.panelRects[1][3]);
                        drawRegion(lb.bufferGraphics, lb.backgroundImage, GameData.panelRects[2][0], GameData.panelRects[2][1], GameData.panelRects[2][2], GameData.panelRects[2][3], 21, i12 + 13 + 2);
                    }
                    lb.bufferGraphics.setClip(21, i12 + 13 + 2, (GameData.carBaseStats[lb.itemTypes[lb.colIndex]][i13] + 5 * lb.itemLevels[lb.colIndex][i13]) * GameData.panelRects[1][2] / 350, GameData.panelRects[1][3]);
                    drawRegion(lb.bufferGraphics, lb.backgroundImage, GameData.panelRects[1][0], GameData.panelRects[1][1], GameData.panelRects[1][2], GameData.panelRects[1][3], 21, i12 + 13 + 2);
                    lb.bufferGraphics.setClip(0, 0, 240, 320);
                    // One pip per upgrade step up to the cap. Bought levels are filled
                    // (dialogRects[1]) and the rest are empty (dialogRects[2]); both are spaced by
                    // the width of dialogRects[1].
                    for (int i14 = 0; i14 < GameData.carUpgradeCaps[lb.itemTypes[lb.colIndex]][i13]; i14++) {
                        if (i14 < lb.itemLevels[lb.colIndex][i13]) {
                            drawRegion(lb.bufferGraphics, lb.helmetImage, GameData.dialogRects[1][0], GameData.dialogRects[1][1], GameData.dialogRects[1][2], GameData.dialogRects[1][3], 13 + GameData.panelRects[0][2] + 2 + i14 * GameData.dialogRects[1][2], i12 + 13);
                        } else {
                            drawRegion(lb.bufferGraphics, lb.helmetImage, GameData.dialogRects[2][0], GameData.dialogRects[2][1], GameData.dialogRects[2][2], GameData.dialogRects[2][3], 13 + GameData.panelRects[0][2] + 2 + i14 * GameData.dialogRects[1][2], i12 + 13);
                        }
                        // Price and marker sit on the first unbought pip, and only in the selected
                        // stat row (confirmCount). A stat at its cap has no such pip, so it gets
                        // selectorImage instead.
                        if (i14 == lb.itemLevels[lb.colIndex][i13] && lb.confirmCount == i13) {
                            lb.drawPrice(lb.bufferGraphics, 13 + GameData.panelRects[0][2] + 15 + i14 * 13, i12, GameData.upgradePrices[lb.itemTypes[lb.colIndex]]);
                            drawRegion(lb.bufferGraphics, lb.helmetImage, GameData.dialogRects[0][0], GameData.dialogRects[0][1], GameData.dialogRects[0][2], GameData.dialogRects[0][3], 13 + GameData.panelRects[0][2] + i14 * GameData.dialogRects[1][2], i12 + 11);
                        }
                    }
                    if (i13 == lb.confirmCount && lb.itemLevels[lb.colIndex][lb.confirmCount] == GameData.carUpgradeCaps[lb.itemTypes[lb.colIndex]][lb.confirmCount]) {
                        drawImage(lb.bufferGraphics, lb.selectorImage, 33, i12 + 2);
                    }
                    i12 += 35;
                }
                lb.drawPrice(lb.bufferGraphics, 120, 290, lb.score);
                lb.drawFrame(lb.bufferGraphics);
            } else if (screenState == GameData.typeIdF) {
                GameScreen lb = this;
                if (hero != null) {
                    lb.hero.drawRoad(lb.bufferGraphics, 120, 320, (lb.dirtyFlags & 2) != 2);
                    // The race layer is skipped while bit 2 of dirtyFlags is set; drawRoad is also
                    // told so, and drawBackground() runs at the end. It is also skipped while bit
                    // 4 is set, except with screenId 21.
                    if ((lb.dirtyFlags & 2) != 2 && ((lb.dirtyFlags & 4) != 4 || lb.screenId == 21)) {
                        int i13;
                        // road segments are drawn from the farthest to the nearest
                        for (int i15 = 19; i15 >= 0; i15--) {
                            // Row i15 runs from 0, nearest, to 19, farthest, and maps to a track
                            // segment counted from hero.trackOffset.
                            int iA = lb.hero.segmentAt(i15 + lb.hero.trackOffset);
                            int i16 = i15;
                            int i17 = iA;
                            GameScreen lb72 = lb;
                            // entries may be null, which means no entries are drawn. Each entry
                            // holds a segment and a lateral offset.
                            if (lb.entries != null) {
                                int c72 = signIndexAt(i16);
                                lb72.bufferGraphics.setColor(4473924);
                                for (int i18 = 0; i18 < lb72.entries.length; i18++) {
                                    if (lb72.entries[i18][0] == i17) {
                                        int iE = lb72.hero.scaleAt(i18) * lb72.entries[i18][1] / RoadScene.scale;
                                        lb72.bufferGraphics.fillRoundRect(120 + lb72.hero.points[i16][0] + iE - lb72.units[0].laneOffset() - (GameData.signRects[c72][2] >> 1), 320 - lb72.hero.points[i16][1] - GameData.signRects[c72][3] + (GameData.signRects[i18][3] << 1) / 3, GameData.signRects[c72][2], GameData.signRects[c72][3] / 2, GameData.signRects[c72][2], GameData.signRects[c72][3] / 2);
                                        drawRegion(lb72.bufferGraphics, lb72.crownImage, GameData.signRects[c72][0], GameData.signRects[c72][1], GameData.signRects[c72][2], GameData.signRects[c72][3], 120 + lb72.hero.points[i16][0] + iE - lb72.units[0].laneOffset() - (GameData.signRects[c72][2] >> 1), 320 - lb72.hero.points[i16][1] - GameData.signRects[c72][3]);
                                    }
                                }
                            }
                            for (int i19 = 0; i19 < lb.units.length; i19++) {
                                if (lb.units[i19].segment == iA) {
                                    // Lane offset scaled for this row's depth by scaleAt(i15) over
                                    // RoadScene.scale. If scaleAt gives half of RoadScene.scale,
                                    // an offset of 40 lands 20 px from the road centre.
                                    int iE2 = lb.hero.scaleAt(i15) * lb.units[i19].laneOffset() / RoadScene.scale;
                                    // units[0] is the actor the HUD follows. It is drawn at the
                                    // horizontal centre, raised by balance and bobPhase. Every
                                    // other actor and entry is shifted by -units[0].laneOffset(),
                                    // so the view tracks its lane.
                                    if (i19 == 0) {
                                        lb.units[i19].draw(lb.bufferGraphics, 120, 320 - lb.hero.points[i15][1] - lb.balance - lb.bobPhase, 0, lb.dirFrames[lb.units[i19].frameIndex], lb.dirFramesAlt[lb.units[i19].altFrameIndex], lb.arrowImage2, null, null, lb.badgeImages[1], lb.confirmImage, lb.bubbleImage, lb.emblemImage, null);
                                    } else {
                                        lb.units[i19].draw(lb.bufferGraphics, 120 + lb.hero.points[i15][0] + iE2 - lb.units[0].laneOffset(), 320 - lb.hero.points[i15][1], i15, lb.dirFrames[lb.units[i19].frameIndex], lb.dirFramesAlt[lb.units[i19].altFrameIndex], lb.arrowImage2, null, null, null, null, null, null, lb.bigIconImage);
                                    }
                                }
                                if (i19 == lb.focusActor) {
                                    // The marker snaps to the focused actor only when it is more
                                    // than 7 px off on either axis, so small moves leave it still.
                                    // focusActor -1 matches no index, so no marker is drawn.
                                    if (absValue(lb.cursorPos[0] - lb.units[i19].screenX) > 7 || absValue(lb.cursorPos[1] - lb.units[i19].screenY) > 7) {
                                        lb.cursorPos[0] = lb.units[i19].screenX;
                                        lb.cursorPos[1] = lb.units[i19].screenY;
                                    }
                                    drawRegion(lb.bufferGraphics, lb.emblemImage, GameData.checkpointRects[lb.animFrame3][0], GameData.checkpointRects[lb.animFrame3][1], GameData.checkpointRects[lb.animFrame3][2], GameData.checkpointRects[lb.animFrame3][3], lb.cursorPos[0] - GameData.checkpointRects[lb.animFrame3][2] / 2, lb.cursorPos[1] - GameData.checkpointRects[lb.animFrame3][3] / 2);
                                }
                            }
                            // This row's objects, lap marker and pickups go on after its actors.
                            // Nearer rows are drawn after farther ones, so nearer things cover
                            // farther ones.
                            lb.hero.drawObjects(lb.bufferGraphics, 120, 320, iA, i15, lb.iconImage);
                            lb.hero.drawLapMarker(lb.bufferGraphics, 120, 320, lb.units[0].lap(), iA, i15, lb.backImage);
                            lb.hero.drawPickups(lb.bufferGraphics, 120, 320, iA, i15, lb.arrowImages);
                        }
                        // afterDraw runs once per actor, only after all 20 rows are drawn.
                        for (int i20 = 0; i20 < lb.units.length; i20++) {
                            lb.units[i20].afterDraw();
                        }
                        lb.hero.drawForeground(lb.bufferGraphics, 120, 320);
                        int i21 = 0;
                        int i22 = 0;
                        drawRegion(lb.bufferGraphics, lb.panelImage, GameData.smallIconRects[0][0], GameData.smallIconRects[0][1], GameData.smallIconRects[0][2], GameData.smallIconRects[0][3], 10, 10);
                        int i23 = 10 + GameData.smallIconRects[0][2];
                        // The lap shown is clamped to 1..RoadScene.level: lap 0 shows as 1, and
                        // laps past RoadScene.level show as RoadScene.level. In smallIconRects the
                        // entry for a value n sits at index n + 3, as for the total and the rank.
                        byte i6 = lb.units[0].lap();
                        if (lb.units[0].lap() == 0) {
                            i6 = 1;
                        }
                        if (lb.units[0].lap() > RoadScene.level) {
                            i6 = RoadScene.level;
                        }
                        drawRegion(lb.bufferGraphics, lb.panelImage, GameData.smallIconRects[i6 + 3][0], GameData.smallIconRects[i6 + 3][1], GameData.smallIconRects[i6 + 3][2], GameData.smallIconRects[i6 + 3][3], i23, 10);
                        int i24 = i23 + GameData.smallIconRects[i6 + 3][2];
                        drawRegion(lb.bufferGraphics, lb.panelImage, GameData.smallIconRects[3][0], GameData.smallIconRects[3][1], GameData.smallIconRects[3][2], GameData.smallIconRects[3][3], i24, 10);
                        int i25 = i24 + GameData.smallIconRects[3][2];
                        drawRegion(lb.bufferGraphics, lb.panelImage, GameData.smallIconRects[RoadScene.level + 3][0], GameData.smallIconRects[RoadScene.level + 3][1], GameData.smallIconRects[RoadScene.level + 3][2], GameData.smallIconRects[RoadScene.level + 3][3], i25, 10);
                        int i26 = i25 + GameData.smallIconRects[RoadScene.level + 3][2];
                        drawRegion(lb.bufferGraphics, lb.panelImage, GameData.smallIconRects[1][0], GameData.smallIconRects[1][1], GameData.smallIconRects[1][2], GameData.smallIconRects[1][3], i26, 10);
                        lb.hero.drawMap(lb.bufferGraphics, 10, 35);
                        // Other actors' markers go first and units[0]'s last, so its marker ends
                        // up on top.
                        for (int i27 = 1; i27 < lb.units.length; i27++) {
                            lb.hero.drawMapMarker(lb.bufferGraphics, 10, 35, lb.units[i27].segment, false);
                        }
                        lb.hero.drawMapMarker(lb.bufferGraphics, 10, 35, lb.units[0].segment, true);
                        // The right HUD panel sits 5 px from the screen edge.
                        int i28 = 240 - lb.barrelImage.getWidth() - 5;
                        drawImage(lb.bufferGraphics, lb.barrelImage, i28, 0);
                        drawImage(lb.bufferGraphics, lb.headerImage, i28 + GameData.labelRects[3][0], 0 + GameData.labelRects[3][1]);
                        drawRegion(lb.bufferGraphics, lb.panelImage, GameData.smallIconRects[0][0], GameData.smallIconRects[0][1], GameData.smallIconRects[0][2], GameData.smallIconRects[0][3], i28 + 10, 15);
                        drawRegion(lb.bufferGraphics, lb.panelImage, GameData.smallIconRects[lb.units[0].rank + 3][0], GameData.smallIconRects[lb.units[0].rank + 3][1], GameData.smallIconRects[lb.units[0].rank + 3][2], GameData.smallIconRects[lb.units[0].rank + 3][3], i28 + 10 + GameData.smallIconRects[0][2], 15);
                        drawRegion(lb.bufferGraphics, lb.panelImage, GameData.smallIconRects[2][0], GameData.smallIconRects[2][1], GameData.smallIconRects[2][2], GameData.smallIconRects[2][3], i28 + 10 + GameData.smallIconRects[0][2] + GameData.smallIconRects[lb.units[0].rank + 3][2], 15);
                        lb.drawDigits(lb.bufferGraphics, i28 + 10, 30, lb.units[0].raceTime(), 8);
                        int i29 = 0 + (lb.barrelImage.getHeight() + 5);
                        // Coin text is right-aligned to the screen edge.
                        drawText(new StringBuffer().append(GameData.coinText).append(lb.score).toString(), lb.bufferGraphics, 16711680, 240 - lb.font.stringWidth(new StringBuffer().append(GameData.coinText).append(lb.score).toString()), i29);
                        int i30 = 320 - lb.bottomBar.getHeight();
                        drawImage(lb.bufferGraphics, lb.bottomBar, 0, i30);
                        lb.bufferGraphics.setColor(16711680);
                        int i31 = 0;
                        if (!lb.units[0].isBoosting() && lb.units[0].boostTime <= 0) {
                            // Needle angle in degrees: speed as a fraction of maxSpeed, spread
                            // over 160° normally and over 210° while boosting or while boostTime
                            // is still positive. Speed 100 of 200 gives 80°, or 105° when
                            // boosting. maxSpeed() must not return 0.
                            i31 = lb.units[0].speed * 160 / lb.units[0].maxSpeed();
                        } else {
                            i31 = lb.units[0].speed * 210 / lb.units[0].maxSpeed();
                        }
                        // speedometer needle, sin/cos in 16.16 fixed point
                        int iSinDegrees = RoadScene.sinDegrees(i31);
                        int iCosDegrees = RoadScene.cosDegrees(i31);
                        // Needle tip relative to its pivot. The length is labelRects[6][2] -
                        // labelRects[6][0], and the 16.16 sin/cos products are shifted right by 16
                        // to get pixels. A 30 px needle at 60° (cos 32768) reaches 15 px across.
                        int i32 = (GameData.labelRects[6][2] - GameData.labelRects[6][0]) * iCosDegrees >> 16;
                        int i33 = (GameData.labelRects[6][2] - GameData.labelRects[6][0]) * iSinDegrees >> 16;
                        lb.bufferGraphics.drawLine(0 + GameData.labelRects[6][0], i30 + GameData.labelRects[6][1], i32 + GameData.labelRects[6][0], i33 + i30 + GameData.labelRects[6][1]);
                        lb.drawSpeed(lb.bufferGraphics, GameData.labelRects[2][0] + 20, i30 + GameData.labelRects[2][1], lb.units[0].speed);
                        // The clip reveals nitroPercent() percent of lockImage's width: 23 of 46
                        // px at 50 %. barStep picks a 12 px high row of lockImage, with rows 13 px
                        // apart.
                        int width = lb.lockImage.getWidth() * lb.units[0].nitroPercent() / 100;
                        lb.bufferGraphics.setClip(0 + GameData.labelRects[1][0], i30 + GameData.labelRects[1][1], width, 12);
                        drawRegion(lb.bufferGraphics, lb.lockImage, 0, lb.barStep * 13, 46, 12, 0 + GameData.labelRects[1][0], i30 + GameData.labelRects[1][1]);
                        lb.bufferGraphics.setClip(0, 0, 240, 320);
                        int width2 = 240 - lb.cornerImage.getWidth();
                        int height = 320 - lb.cornerImage.getHeight();
                        drawImage(lb.bufferGraphics, lb.cornerImage, width2, height);
                        // items[slot][0] == -1 marks an empty slot. Otherwise it indexes
                        // digitImages (6 entries), and items[slot][1] picks a 7×10 cell of
                        // captionImage at x = value × 7.
                        if (lb.units[0].items[1][0] != -1) {
                            drawImage(lb.bufferGraphics, lb.digitImages[lb.units[0].items[1][0]], width2 + GameData.labelRects[4][0], height + GameData.labelRects[4][1]);
                            drawRegion(lb.bufferGraphics, lb.captionImage, lb.units[0].items[1][1] * 7, 0, 7, 10, width2 + GameData.labelRects[4][0] + 18, height + GameData.labelRects[4][1] + 18);
                        }
                        if (lb.units[0].items[0][0] != -1) {
                            drawImage(lb.bufferGraphics, lb.digitImages[lb.units[0].items[0][0]], width2 + GameData.labelRects[5][0], height + GameData.labelRects[5][1]);
                            drawRegion(lb.bufferGraphics, lb.captionImage, lb.units[0].items[0][1] * 7, 0, 7, 10, width2 + GameData.labelRects[5][0] + 15, height + GameData.labelRects[5][1] + 15);
                        }
                        // imgPause holds two stacked halves: comboLevel 0 or 1 picks the half, and
                        // 2 hides it. It shows only while shakeOffset is non-zero; bonusKind 1
                        // draws it plain and 2 with transform 2.
                        if (lb.shakeOffset != 0 && lb.comboLevel != 2 && lb.bonusKind == 1) {
                            drawRegion(lb.bufferGraphics, lb.imgPause, 0, lb.comboLevel * (lb.imgPause.getHeight() >> 1), lb.imgPause.getWidth(), lb.imgPause.getHeight() >> 1, 240 - lb.imgPause.getWidth() >> 1, 320 - lb.imgPause.getHeight() >> 1);
                        } else if (lb.shakeOffset != 0 && lb.comboLevel != 2 && lb.bonusKind == 2) {
                            drawRegionTransformed(lb.bufferGraphics, lb.imgPause, 0, lb.comboLevel * (lb.imgPause.getHeight() >> 1), lb.imgPause.getWidth(), lb.imgPause.getHeight() >> 1, 240 - lb.imgPause.getWidth() >> 1, 320 - lb.imgPause.getHeight() >> 1, 2);
                        }
                        // first half of flashTimers holds timers, second half the text indexes
                        for (int i34 = 0; i34 < lb.flashTimers.length / 2; i34++) {
                            // -1 marks an empty slot. Above 61 the text sits at x = 0 and is drawn
                            // on even values only, so it blinks. From 61 down it is drawn at x =
                            // timer - 61: at 61 it sits at 0, and at 0 it is 61 px past the left
                            // edge.
                            if (lb.flashTimers[i34] != -1) {
                                if (lb.flashTimers[i34] > 61 && lb.flashTimers[i34] % 2 == 0) {
                                    drawText(GameData.perkNames[lb.flashTimers[i34 + 3]], lb.bufferGraphics, 34030, 0, 200);
                                } else if (lb.flashTimers[i34] <= 61) {
                                    drawText(GameData.perkNames[lb.flashTimers[i34 + 3]], lb.bufferGraphics, 34030, lb.flashTimers[i34] - 61, 200);
                                }
                            }
                        }
                        if (lb.units[0].nitroPercent() == 100 && lb.blinkFlag) {
                            lb.drawHint(GameData.controlHintTexts[1], 240 - lb.font.stringWidth(GameData.controlHintTexts[1]) >> 1, 300 - fontHeight);
                        }
                        // Task lines are right-aligned from y = 80, and each line shown pushes the
                        // next down by fontHeight + 2. levelIndex must already be a valid
                        // eventTable row here, since its initial -1 would throw.
                        if (lb.gameMode == 2) {
                            int i35 = 80;
                            if (GameData.eventTable[lb.levelIndex][1] != 0) {
                                int stringWidth = 240 - lb.font.stringWidth(new StringBuffer().append(GameData.taskRequirementTexts[0]).append(GameData.eventTable[lb.levelIndex][1]).append(GameData.taskRequirementTexts[1]).toString());
                                // Red while animFrame3 is above 1, white otherwise.
                                drawText(new StringBuffer().append(GameData.taskRequirementTexts[0]).append(GameData.eventTable[lb.levelIndex][1]).append(GameData.taskRequirementTexts[1]).toString(), lb.bufferGraphics, lb.animFrame3 > 1 ? 16711680 : 16777215, stringWidth, 80);
                                i35 = 80 + (fontHeight + 2);
                            }
                            // Column 4 uses -1, not 0, to mean it has no line.
                            if (GameData.eventTable[lb.levelIndex][4] != -1) {
                                int stringWidth2 = 240 - lb.font.stringWidth(new StringBuffer().append(GameData.taskRequirementTexts[2]).append(GameData.eventTable[lb.levelIndex][4]).append(GameData.taskRequirementTexts[3]).toString());
                                drawText(new StringBuffer().append(GameData.taskRequirementTexts[2]).append(GameData.eventTable[lb.levelIndex][4]).append(GameData.taskRequirementTexts[3]).toString(), lb.bufferGraphics, lb.animFrame3 > 1 ? 16711680 : 16777215, stringWidth2, i35);
                                i35 += fontHeight + 2;
                            }
                            if (GameData.eventTable[lb.levelIndex][5] != 0) {
                                int stringWidth3 = 240 - lb.font.stringWidth(new StringBuffer().append(GameData.taskRequirementTexts[4]).append(lb.ammoCounts[2]).append(GameData.taskRequirementTexts[7]).append(GameData.eventTable[lb.levelIndex][5]).append(GameData.taskRequirementTexts[3]).toString());
                                drawText(new StringBuffer().append(GameData.taskRequirementTexts[4]).append(lb.ammoCounts[2]).append(GameData.taskRequirementTexts[7]).append(GameData.eventTable[lb.levelIndex][5]).append(GameData.taskRequirementTexts[3]).toString(), lb.bufferGraphics, lb.animFrame3 > 1 ? 16711680 : 16777215, stringWidth3, i35);
                                i35 += fontHeight + 2;
                            }
                            if (GameData.eventTable[lb.levelIndex][6] != 0) {
                                // A value of 1 shows the fixed taskRequirementTexts[5]; any other
                                // value is shown as a number.
                                if (GameData.eventTable[lb.levelIndex][6] == 1) {
                                    int stringWidth4 = 240 - lb.font.stringWidth(GameData.taskRequirementTexts[5]);
                                    drawText(GameData.taskRequirementTexts[5], lb.bufferGraphics, lb.animFrame3 > 1 ? 16711680 : 16777215, stringWidth4, i35);
                                } else {
                                    int stringWidth5 = 240 - lb.font.stringWidth(new StringBuffer().append(GameData.taskRequirementTexts[8]).append(GameData.eventTable[lb.levelIndex][6]).append(GameData.taskRequirementTexts[9]).toString());
                                    drawText(new StringBuffer().append(GameData.taskRequirementTexts[8]).append(GameData.eventTable[lb.levelIndex][6]).append(GameData.taskRequirementTexts[9]).toString(), lb.bufferGraphics, lb.animFrame3 > 1 ? 16711680 : 16777215, stringWidth5, i35);
                                }
                                i35 += fontHeight + 2;
                            }
                            if (GameData.eventTable[lb.levelIndex][8] != 0) {
                                int stringWidth6 = 240 - lb.font.stringWidth(new StringBuffer().append(GameData.taskRequirementTexts[6]).append(lb.ammoCounts[1]).append(GameData.taskRequirementTexts[7]).append(GameData.eventTable[lb.levelIndex][8]).toString());
                                drawText(new StringBuffer().append(GameData.taskRequirementTexts[6]).append(lb.ammoCounts[1]).append(GameData.taskRequirementTexts[7]).append(GameData.eventTable[lb.levelIndex][8]).toString(), lb.bufferGraphics, lb.animFrame3 > 1 ? 16711680 : 16777215, stringWidth6, i35);
                            }
                        }
                        // start countdown: seconds left since holdStart
                        if (lb.cursorStep == 1 && lb.holdStart != 0) {
                            // Seconds left, counting down from 2 since holdStart. 0–999 ms shows
                            // lapTexts[2], 1000–1999 ms shows lapTexts[1], and 2000–2999 ms shows
                            // lapTexts[0]. A holdStart of 0 shows nothing.
                            if ((i13 = 2 - ((int) ((System.currentTimeMillis() - lb.holdStart) / 1000))) < -1) {
                                // From 3000 ms on, the value is pinned at -1, so lapTexts[3] stays
                                // up for as long as cursorStep is 1.
                                i13 = -1;
                            }
                            if (i13 == -1) {
                                drawText(GameData.lapTexts[3], lb.bufferGraphics, 16768600, 240 - lb.font.stringWidth(GameData.lapTexts[3]) >> 1, 320 - fontHeight >> 1);
                            } else {
                                drawText(GameData.lapTexts[i13], lb.bufferGraphics, 16768600, 240 - lb.font.stringWidth(GameData.lapTexts[i13]) >> 1, 320 - fontHeight >> 1);
                            }
                        }
                        if (bestLevel != -1) {
                            // The three pieces are centred on x 120: the prefix ends 5 px left of
                            // the middle text, and the suffix starts 5 px right of it. bestLevel
                            // -1 means none; any other value must be at least 1, since lapTexts is
                            // read at bestLevel - 1.
                            drawText(GameData.lapTexts[4], lb.bufferGraphics, 16774656, 120 - lb.font.stringWidth(GameData.lapTexts[4]) - 5 - (lb.font.stringWidth(GameData.lapTexts[bestLevel - 1]) >> 1), 320 - fontHeight >> 1);
                            drawText(GameData.lapTexts[bestLevel - 1], lb.bufferGraphics, 16722967, 240 - lb.font.stringWidth(GameData.lapTexts[bestLevel - 1]) >> 1, 320 - fontHeight >> 1);
                            drawText(GameData.lapTexts[5], lb.bufferGraphics, 16774656, 125 + (lb.font.stringWidth(GameData.lapTexts[bestLevel - 1]) >> 1), 320 - fontHeight >> 1);
                        }
                        // Drawn only while units[0].isActive() and cursorStep is 3. First come
                        // pickOrder() lines from offsetTable via colorTable (12 slots), 50 px
                        // above the actor, then pickIndex() lines from shadowRects via colorBytes
                        // (4 slots). Neither count may exceed its slot count.
                        if (lb.units[0].isActive() && lb.cursorStep == 3) {
                            lb.bufferGraphics.setColor(16777215);
                            for (i13 = 0; i13 < lb.pickOrder(); i13++) {
                                lb.bufferGraphics.drawLine(lb.units[0].screenX + GameData.offsetTable[lb.colorTable[i13]][0], lb.units[0].screenY + GameData.offsetTable[lb.colorTable[i13]][1] - 50, lb.units[0].screenX + GameData.offsetTable[lb.colorTable[i13]][2], lb.units[0].screenY + GameData.offsetTable[lb.colorTable[i13]][3] - 50);
                            }
                            lb.bufferGraphics.setColor(10526880);
                            for (i13 = 0; i13 < lb.pickIndex(); i13++) {
                                lb.bufferGraphics.drawLine(lb.units[0].screenX + GameData.shadowRects[lb.colorBytes[i13]][0], lb.units[0].screenY + GameData.shadowRects[lb.colorBytes[i13]][1], lb.units[0].screenX + GameData.shadowRects[lb.colorBytes[i13]][2], lb.units[0].screenY + GameData.shadowRects[lb.colorBytes[i13]][3]);
                            }
                        }
                    }
                }
            } else if (screenState == GameData.typeIdI) {
                GameScreen lb = this;
                bufferGraphics.setColor(742588);
                lb.bufferGraphics.fillRect(0, 0, 240, 320);
            } else if (screenState == GameData.typeIdG) {
                drawHelpScreen();
            } else if (screenState == GameData.typeIdH) {
                drawTitleScreen();
            } else if (screenState == GameData.typeIdJ) {
                drawStatsScreen();
            } else if (screenState == GameData.typeIdA) {
                GameScreen lb = this;
                if (imgBack != null) {
                    drawImage(lb.bufferGraphics, lb.imgBack, 240 - lb.imgBack.getWidth() >> 1, 320 - lb.imgBack.getHeight() >> 1);
                }
                drawText(GameData.pressAnyKeyText, lb.bufferGraphics, 16777215, 240 - lb.font.stringWidth(GameData.pressAnyKeyText) >> 1, 300 - fontHeight);
            } else if (screenState == GameData.typeIdK) {
                drawSettingsScreen();
            } else if (screenState == GameData.typeIdL) {
                GameScreen lb = this;
                bufferGraphics.setColor(0);
                lb.bufferGraphics.fillRect(0, 0, 240, 320);
                // Drawn twice 1 px apart, in seedA colour then seedB on top.
                drawText(GameData.settingsItems[0], lb.bufferGraphics, GameData.seedA, 240 - lb.font.stringWidth(GameData.settingsItems[0]) >> 1, 160);
                drawText(GameData.settingsItems[0], lb.bufferGraphics, GameData.seedB, (240 - lb.font.stringWidth(GameData.settingsItems[0]) >> 1) + 1, 161);
                // blinkPhase 0 or 1 gives red, and higher values white.
                if (lb.blinkPhase / 2 == 0) {
                    drawText(GameData.settingsItems[1], lb.bufferGraphics, 16711680, 240 - lb.font.stringWidth(GameData.settingsItems[1]) >> 1, 190);
                } else {
                    drawText(GameData.settingsItems[1], lb.bufferGraphics, 16777215, 240 - lb.font.stringWidth(GameData.settingsItems[1]) >> 1, 190);
                }
                // Soft-key texts use the same doubled drawing.
                drawText(GameData.yesText, lb.bufferGraphics, GameData.seedA, 2, 318 - fontHeight);
                drawText(GameData.yesText, lb.bufferGraphics, GameData.seedB, 3, 319 - fontHeight);
                drawText(GameData.noText, lb.bufferGraphics, GameData.seedA, 238 - softLabelWidth, 318 - fontHeight);
                drawText(GameData.noText, lb.bufferGraphics, GameData.seedB, 239 - softLabelWidth, 319 - fontHeight);
            } else if (screenState == GameData.typeIdM) {
                drawIntroText();
            } else if (screenState == GameData.typeIdN) {
                drawChoiceText();
            } else if (screenState == GameData.typeIdO) {
                GameScreen lb = this;
                bufferGraphics.setColor(0);
                lb.bufferGraphics.fillRect(0, 0, 240, 320);
                // On black, blinkPhase above 1 shows red and otherwise black, so the text blinks.
                drawText(GameData.newCarText, lb.bufferGraphics, lb.blinkPhase > 1 ? 16711680 : 0, 240 - lb.font.stringWidth(GameData.newCarText) >> 1, 40);
                drawText(GameData.racerNames[lb.lastOption], lb.bufferGraphics, 16715289, 240 - lb.font.stringWidth(GameData.racerNames[lb.lastOption]) >> 1, 80);
            } else if (screenState == GameData.typeIdP) {
                GameScreen lb = this;
                bufferGraphics.setColor(0);
                lb.bufferGraphics.fillRect(0, 0, 240, 320);
                drawImage(lb.bufferGraphics, lb.creditsImage2, 240 - lb.creditsImage2.getWidth() >> 1, 320 - lb.creditsImage2.getHeight() >> 1);
                lb.bufferGraphics.setColor(16777215);
                lb.bufferGraphics.drawString(GameData.confirmText, 5, 320 - fontHeight - 5, 20);
                lb.bufferGraphics.drawString(GameData.exitText, 240 - lb.font.stringWidth(GameData.exitText) - 5, 320 - fontHeight - 5, 20);
            }
            // Bit 4 of dirtyFlags adds drawScreen() over the frame. With screenId 7 the frame is
            // replaced by the exit prompt, and both soft-key labels are cleared so their images
            // below are skipped.
            if ((dirtyFlags & 4) == 4) {
                drawScreen();
                if (screenId == 7) {
                    titleText = null;
                    subtitleText = null;
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 240, 320);
                    bufferGraphics.setColor(16777215);
                    bufferGraphics.drawString("确定退出", 240 - font.stringWidth("确定退出") >> 1, 320 - softLabelWidth >> 1, 20);
                    bufferGraphics.drawString(GameData.yesText, 2, 320 - fontHeight, 20);
                    bufferGraphics.drawString(GameData.noText, 238 - softLabelWidth, 320 - fontHeight, 20);
                }
            }
            // The background goes last, over everything drawn above.
            if ((dirtyFlags & 2) == 2) {
                drawBackground();
            }
        }
        if (running) {
            GameScreen lb = this;
            // soft-key labels
            if (titleText != null || lb.subtitleText != null) {
                int i3 = 316 - GameData.finishRects[0][3];
                int i4 = 232 - GameData.finishRects[0][2];
                // Soft-key labels are matched with ==, not equals(), so titleText and subtitleText
                // must hold the GameData string objects themselves. An equal string built
                // elsewhere gets no label image.
                if (lb.titleText == GameData.confirmText) {
                    drawRegion(lb.bufferGraphics, lb.dialogImage, GameData.finishRects[0][0], GameData.finishRects[0][1], GameData.finishRects[0][2], GameData.finishRects[0][3], 8, i3);
                } else if (lb.titleText == GameData.leftKeyAltText) {
                    drawRegion(lb.bufferGraphics, lb.dialogImage, GameData.finishRects[2][0], GameData.finishRects[2][1], GameData.finishRects[2][2], GameData.finishRects[2][3], 0, i3 + 4);
                }
                if (lb.subtitleText == GameData.backText) {
                    drawRegion(lb.bufferGraphics, lb.dialogImage, GameData.finishRects[1][0], GameData.finishRects[1][1], GameData.finishRects[1][2], GameData.finishRects[1][3], i4, i3);
                } else if (lb.subtitleText != GameData.rightKeyPlainText && lb.subtitleText == GameData.rightKeyAltText) {
                    drawRegion(lb.bufferGraphics, lb.dialogImage, GameData.finishRects[3][0], GameData.finishRects[3][1], GameData.finishRects[3][2], GameData.finishRects[3][3], i4 + 8, i3 + 4);
                }
            }
            // vertical screen shake while an effect is active
            if (effectType != -1) {
                // effectType indexes the 4-entry shakeOffsets, so it must be -1 or 0 to 3.
                shakeY = shakeOffsets[effectType];
            }
            // The offset is applied only when copying, so the back buffer stays unshifted and the
            // whole frame moves.
            drawImage(graphics, backBuffer, 0, shakeY + 0);
            return;
        }
        drawImage(graphics, backBuffer, 0, 0);
    }
}
