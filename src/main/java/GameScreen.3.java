import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
    public Racer[] units = null;
    private boolean running = false;
    private int keyFlags = 0;
    private boolean pauseRequested = false;
    private int frameStart = 0;
    private int frameCount = 0;
    private byte introPhase = 0;
    private byte blinkPhase = 0;
    private byte animFrame = 0;
    private boolean blinkFlag = false;

    private short[] gradientStops = new short[4];
    private byte characterCount = 8;
    private byte level;
    private byte gridSize2 = 4;
    /**
     * -1 means no mission is selected yet. Moves set it to a value from 0 to 29.
     */
    private byte levelIndex = -1;
    /**
     * First mission shown in the list window, kept between 0 and 26.
     */
    private byte levelCursor = 0;
    private short timeLimit = 0;
    private boolean soundOn = true;
    private byte playerClass = 0;

    private short creditsY = 0;
    private short creditsSpeed = 0;
    // Last touch position: x, y.
    private short[] bonus = new short[2];
    private byte dialogType = 0;
    private byte dialogSelection = 0;
    private byte menuOffset = 0;
    private short[][] tileMap = null;
    private boolean keyRepeat = false;
    private short tickCount = 0;
    private byte subState = 0;
    private byte[] digits = new byte[4];
    private long lastTick = 0L;
    private boolean[] unlocked = null;
    private boolean[] visited = null;
    private byte choice = 0;
    private short[] shortBuffer = null;
    public byte[] ammoCounts = new byte[3];
    private String titleText = null;
    private String subtitleText = null;
    private byte cursorSlot = 0;
    public byte gameMode = 0;

    public final void showPauseDialog() {
        dialogType = 2;
        dialogSelection = -1;
        showScreen(16, null);
    }

    // Works out the reward for the finished race or mission and shows the result screen.
    private void checkEntry() {
        if (gameMode == 1) {
            // The qualifying rank for this track is stored in column 9 of its layout row. Any rank
            // at or below it passes.
            if (units[0].rank <= GameData.trackSegmentLayouts[level][9]) {
                frameStart = GameData.trackRewards[level][1];
                // frameCount is one fifth of the reward, for example 150 coins gives 30. It is set
                // before showScreen(20) so the result screen can use it.
                frameCount = frameStart / 5;
                // level only advances on a qualifying rank. A failed race keeps the same track for
                // a retry.
                level++;
                showScreen(20, new StringBuffer().append(GameData.raceRewardLabel).append(frameStart).append(GameData.coinText).toString());
                return;
            }
            showScreen(25, new StringBuffer().append(GameData.taskResultTexts[1]).append(GameData.retryPrompts[0]).toString());
            return;
        } else if (gameMode == 2) {
            // 20 is only a pass marker. Each check below that fails sets it to 0. A check is
            // switched off by 0 in its eventTable column, or by -1 in column 4. The real reward is
            // read later.
            frameStart = 20;
            // Column 1 is a time limit compared against getRaceTime() / 100. The race fails once
            // that value reaches the limit.
            if (GameData.eventTable[levelIndex][1] != 0 && units[0].getRaceTime() / 100 >= GameData.eventTable[levelIndex][1]) {
                frameStart = 0;
            }
            if (GameData.eventTable[levelIndex][4] != -1 && ammoCounts[0] > GameData.eventTable[levelIndex][4]) {
                frameStart = 0;
            }
            if (GameData.eventTable[levelIndex][5] != 0 && ammoCounts[2] < GameData.eventTable[levelIndex][5]) {
                frameStart = 0;
            }
            if (GameData.eventTable[levelIndex][6] != 0 && units[0].rank > GameData.eventTable[levelIndex][6]) {
                frameStart = 0;
            }
            if (GameData.eventTable[levelIndex][8] != 0 && ammoCounts[1] < GameData.eventTable[levelIndex][8]) {
                frameStart = 0;
            }
            if (frameStart == 0) {
                showScreen(25, new StringBuffer().append(GameData.taskResultTexts[1]).append(GameData.retryPrompts[0]).toString());
            } else if (visited[levelIndex]) {
                changeScene(GameData.typeIdJ);
            } else {
                frameStart = GameData.missionRewardRanges[levelIndex][1];
                frameCount = frameStart / 5;
                showScreen(20, new StringBuffer().append(GameData.raceRewardLabel).append(frameStart).append(GameData.coinText).toString());
            }
        } else {
            frameStart = 0;
            if (units[0].rank < 4) {
                // Only ranks 1 to 3 earn a prize. The row is picked by field size (units.length -
                // 2) and the column by (rank - 1) * 2 + 1, because shift binds looser than minus.
                // For example, rank 2 in a four-car field reads buttonRects[2][3]. A zero entry
                // still leads to the no-prize screen.
                frameStart = GameData.buttonRects[units.length - 2][(units[0].rank - 1 << 1) + 1];
            }
            if (frameStart == 0) {
                showScreen(24, null);
                return;
            }
            frameCount = frameStart / 5;
            showScreen(20, new StringBuffer().append(GameData.raceRewardLabel).append(frameStart).append(GameData.coinText).toString());
        }
    }

    private void updateIntroInput() {
        if (titleText != GameData.confirmText) {
            titleText = GameData.confirmText;
        }
        if (subtitleText != GameData.backText) {
            subtitleText = GameData.backText;
        }
        if ((keyFlags & 0x80) == 0x80 || (keyFlags & 0x10) == 0x10) {
            if (gameMode == 1) {
                // The chosen character is only kept in choice for mode 1.
                choice = introPhase;
            }
            changeScene(GameData.typeIdK);
        } else if ((keyFlags & 0x100) == 0x100) {
            changeScene(GameData.typeIdB);
        } else if ((keyFlags & 4) == 4) {
            introPhase--;
            if (introPhase < 0) {
                introPhase = (byte) (characterCount - 1);
            }
            // Each new selection restarts the description at y offset 30. creditsSpeed is set to
            // the wrapped text height, so the scroll knows when the text has fully left.
            creditsY = 30;
            creditsSpeed = wrappedHeight(GameData.characterDescriptions[introPhase], GameData.hudPositions[2][2]);
        } else if ((keyFlags & 1) == 1) {
            // The characters form two rows of 4, so this up/down move toggles between rows by
            // adding or subtracting 4. This relies on characterCount being 8.
            if (introPhase > 3) {
                introPhase -= 4;
            } else {
                introPhase += 4;
            }
            creditsY = 30;
            creditsSpeed = wrappedHeight(GameData.characterDescriptions[introPhase], GameData.hudPositions[2][2]);
        } else if ((keyFlags & 8) == 8) {
            introPhase++;
            if (introPhase >= characterCount) {
                introPhase = 0;
            }
            creditsY = 30;
            creditsSpeed = wrappedHeight(GameData.characterDescriptions[introPhase], GameData.hudPositions[2][2]);
        } else if ((keyFlags & 2) == 2) {
            if (introPhase > 3) {
                introPhase -= 4;
            } else {
                introPhase += 4;
            }
            creditsY = 30;
            creditsSpeed = wrappedHeight(GameData.characterDescriptions[introPhase], GameData.hudPositions[2][2]);
        }
        creditsY--;
        // After the whole text has scrolled out, it starts again at 0 rather than 30.
        if (creditsY < -creditsSpeed) {
            creditsY = 0;
        }
        tickBanner();
        animFrame++;
        animFrame %= 3;
        blinkFlag = true;
        blinkPhase++;
        blinkPhase %= 4;
        // Flags are cleared every tick so each key press is handled only once.
        keyFlags = 0;
    }

    private byte endingPhase = 0;
    private byte endingStep = 1;

    private void updateEndingMenu() {
        if (titleText != GameData.confirmText) {
            titleText = GameData.confirmText;
        }
        if (subtitleText != GameData.backText) {
            subtitleText = GameData.backText;
        }
        if ((keyFlags & 0x80) == 0x80 || (keyFlags & 0x10) == 0x10) {
            changeScene(GameData.typeIdF);
        } else if ((keyFlags & 0x100) == 0x100) {
            changeScene(GameData.typeIdK);
        } else if ((keyFlags & 4) == 4) {
            // Left and right change the value in the focused row. Class wraps within 0 to 5, step
            // within 1 to 7 and RoadScene.level within 1 to 3.
            if (endingPhase == 0) {
                playerClass--;
                if (playerClass < 0) {
                    playerClass = 5;
                }
            } else if (endingPhase == 1) {
                endingStep--;
                if (endingStep < 1) {
                    endingStep = 7;
                }
            } else {
                RoadScene.level--;
                if (RoadScene.level < 1) {
                    RoadScene.level = 3;
                }
            }
        } else if ((keyFlags & 1) == 1) {
            // These two keys move focus between the three rows, wrapping at both ends.
            endingPhase--;
            if (endingPhase < 0) {
                endingPhase = 2;
            }
        } else if ((keyFlags & 8) == 8) {
            if (endingPhase == 0) {
                playerClass++;
                if (playerClass > 5) {
                    playerClass = 0;
                }
            } else if (endingPhase == 1) {
                endingStep++;
                if (endingStep > 7) {
                    endingStep = 1;
                }
            } else {
                RoadScene.level++;
                if (RoadScene.level > 3) {
                    RoadScene.level = 1;
                }
            }
        } else if ((keyFlags & 2) == 2) {
            endingPhase++;
            if (endingPhase > 2) {
                endingPhase = 0;
            }
        }
        blinkPhase++;
        blinkPhase %= 4;
        animFrame++;
        animFrame %= 3;
        tickBanner();
        keyFlags = 0;
    }

    private void updateLevelSelectInput() {
        if (titleText != GameData.confirmText) {
            titleText = GameData.confirmText;
        }
        if (subtitleText != GameData.backText) {
            subtitleText = GameData.backText;
        }
        if ((keyFlags & 0x80) == 0x80 || (keyFlags & 0x10) == 0x10) {
            // levelIndex stays -1 until a move picks a mission, so confirm does nothing before
            // that.
            if (levelIndex != -1) {
                changeScene(GameData.typeIdF);
            }
        } else if ((keyFlags & 0x100) == 0x100) {
            // Back returns to a different scene depending on pauseFlag.
            changeScene(pauseFlag ? (int) GameData.typeIdI : (int) GameData.typeIdB);
        } else if ((keyFlags & 4) == 4) {
            // Page moves shift both the selection and the window by 4 and clamp each at its end.
            // The selection can then sit outside the four visible rows until a single step
            // corrects the window.
            levelIndex -= 4;
            if (levelIndex < 0) {
                levelIndex = 0;
            }
            levelCursor -= 4;
            if (levelCursor < 0) {
                levelCursor = 0;
            }
            timeLimit = 0;
        } else if ((keyFlags & 1) == 1) {
            levelIndex--;
            if (levelIndex < levelCursor) {
                // Scrolls the window up by 4, or by whatever is left when that would go below 0.
                levelCursor -= levelCursor - 4 < 0 ? levelCursor : (byte) 4;
            }
            if (levelIndex < 0) {
                levelIndex = 0;
            }
            timeLimit = 0;
        } else if ((keyFlags & 8) == 8) {
            levelIndex += 4;
            if (levelIndex > 29) {
                levelIndex = 29;
            }
            levelCursor += 4;
            if (levelCursor > 26) {
                levelCursor = 26;
            }
            timeLimit = 0;
        } else if ((keyFlags & 2) == 2) {
            levelIndex++;
            if (levelIndex > levelCursor + 3) {
                // Scrolls the window down by 4, but never past 26. With 30 missions, the last
                // window shows missions 26 to 29.
                levelCursor += levelCursor + 4 >= 28 ? 26 - levelCursor : 4;
            }
            if (levelIndex > 29) {
                levelIndex = 29;
            }
            timeLimit = 0;
            if (levelCursor > 26) {
                levelCursor = 26;
            }
        }
        // Scroll the description of the selected mission.
        if (levelIndex != -1) {
            // Any selection change resets timeLimit so the description restarts. It wraps once the
            // text has moved fully past: its width plus the 180-pixel clip.
            timeLimit += 5;
            if (timeLimit > font.stringWidth(GameData.missionDescriptions[levelIndex]) + 180) {
                timeLimit = 0;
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
        // stored in finishRects[0]. The left box starts at x 0 and the right box ends at the right
        // edge.
        int yy = 319 - GameData.finishRects[0][3];
        int xx = 240 - GameData.finishRects[0][2];
        // A touch is only read while soundOn and pauseRequested are both set. It is consumed once,
        // hit or miss.
        if (soundOn && pauseRequested) {
            // A soft key only reacts while its label is shown, that is, while the label is not
            // null.
            if (titleText != null && pointInRect(bonus[0], bonus[1], 0, yy, GameData.finishRects[0][2], GameData.finishRects[0][3])) {
                keyFlags |= 0x80;
            } else if (subtitleText != null && pointInRect(bonus[0], bonus[1], xx, yy, GameData.finishRects[0][2], GameData.finishRects[0][3])) {
                keyFlags |= 0x100;
            }
            pauseRequested = false;
        }
    }

    private Font font = null;
    private Thread gameThread = null;
    private int dirtyFlags = 0;
    private int[] currentStats = new int[4];
    private byte fadeStep2 = 0;
    private boolean pauseFlag = false;
    private Graphics graphics = null;
    private Image imgBack = null;
    private Image creditsImage2 = null;
    private Image backBuffer = null;
    private Image imgKeypad = null;
    private Image dialogImage = null;
    private Image[] frameImages = new Image[2];
    private Image[] handleTouchInput = new Image[3];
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

    private void drawIntro() {
        graphics.setColor(0xB54BC);
        graphics.fillRect(0, 0, 240, 320);
        drawScrollPanel((240 - handleTouchInput[0].getWidth()) >> 1, 0 - gradientStops[3], 180, GameData.characterSelectTitle, handleTouchInput[1], handleTouchInput[2], 0);
        for (int i = 0; i < GameData.raceStartPositions.length; i++) {
            // Columns 0 and 3 move by gradientStops[0], and columns 1 and 2 by gradientStops[1].
            // The left pair is shifted left and the right pair right, so the grid closes in from
            // both sides.
            if ((i % 4) == 0) {
                drawImage(graphics, digitImages2[i], GameData.raceStartPositions[i][0] - gradientStops[0], GameData.raceStartPositions[i][1]);
            } else if ((i % 4) == 1) {
                drawImage(graphics, digitImages2[i], GameData.raceStartPositions[i][0] - gradientStops[1], GameData.raceStartPositions[i][1]);
            } else if ((i % 4) == 2) {
                drawImage(graphics, digitImages2[i], GameData.raceStartPositions[i][0] + gradientStops[1], GameData.raceStartPositions[i][1]);
            } else {
                drawImage(graphics, digitImages2[i], GameData.raceStartPositions[i][0] + gradientStops[0], GameData.raceStartPositions[i][1]);
            }
            if (i == introPhase && blinkFlag) {
                // The highlight frame is drawn 3 pixels up and left of the portrait so it
                // surrounds it.
                drawImage(graphics, background, 0, 0, background.getWidth(), background.getHeight(), GameData.raceStartPositions[i][0] - 3, GameData.raceStartPositions[i][1] - 3);
            }
        }
        drawText(GameData.racerNameAlternates[introPhase], graphics, 0xFFE400, GameData.hudPositions[1][0] + 10, GameData.hudPositions[1][1]);
        // The description is only drawn while dirtyFlags is 0. It is clipped to the
        // hudPositions[2] box so the scrolling text stays inside it.
        if (dirtyFlags == 0) {
            graphics.setClip(GameData.hudPositions[2][0], GameData.hudPositions[2][1], GameData.hudPositions[2][2], GameData.hudPositions[2][3]);
            drawWrappedText(GameData.characterDescriptions[introPhase], graphics, GameData.descriptionColor, GameData.hudPositions[2][0], creditsY + GameData.hudPositions[2][1], GameData.hudPositions[2][2]);
            graphics.setClip(0, 0, 240, 320);
        }
        drawBanner(graphics);
    }

    private void drawEnding() {
        graphics.setColor(0xB54BC);
        graphics.fillRect(0, 0, 240, 320);
        drawScrollPanel((240 - handleTouchInput[0].getWidth()) >> 1, 0, 300, GameData.sceneSelectTitle, handleTouchInput[1], handleTouchInput[2], 0);
        for (int i = 0; i < 3; i++) {
            // Each option button is a 20-pixel-high row of a vertical strip, starting 1 pixel
            // down.
            drawImage(graphics, buttonDownImage, 0, 1 + i * 20, buttonDownImage.getWidth(), 20, GameData.optionRects[i + 1][0], GameData.optionRects[i + 1][1]);
            drawImage(graphics, bannerImage, GameData.optionRects[i + 4][0], GameData.optionRects[i + 4][1]);
            if (i == endingPhase) {
                drawImage(graphics, icon, 0, 0, icon.getWidth(), icon.getHeight(), (240 - icon.getWidth()) >> 1, GameData.optionRects[i + 4][1] - 8);
                // The arrows are hidden on the fourth of every four ticks, which makes them blink.
                if (blinkPhase < 3) {
                    drawImage(graphics, cursor, GameData.iconRects[blinkPhase][0], GameData.iconRects[blinkPhase][1], GameData.iconRects[blinkPhase][2], GameData.iconRects[blinkPhase][3], GameData.optionRects[i + 4][0] + 6, GameData.optionRects[i + 4][1] + 10);
                    drawImage(graphics, cursor, GameData.iconRects[blinkPhase][0], GameData.iconRects[blinkPhase][1], GameData.iconRects[blinkPhase][2], GameData.iconRects[blinkPhase][3], GameData.optionRects[i + 4][0] + 103, GameData.optionRects[i + 4][1] + 10, 2);
                }
            }
        }
        drawText(GameData.trackNames[playerClass], graphics, 0xA2EE, (GameData.optionRects[4][0] + 58) - (font.stringWidth(GameData.trackNames[playerClass]) >> 1), GameData.optionRects[4][1] + 6);
        drawNumber(graphics, (GameData.optionRects[5][0] + 58), GameData.optionRects[5][1] + 8, endingStep);
        drawNumber(graphics, (GameData.optionRects[6][0] + 58), GameData.optionRects[6][1] + 8, RoadScene.level);
    }

    private void drawLevelSelect() {
        graphics.setColor(0xB54BC);
        graphics.fillRect(0, 0, 240, 320);
        drawScrollPanel((240 - handleTouchInput[0].getWidth()) >> 1, 0, 260, GameData.bonusTitle, handleTouchInput[1], handleTouchInput[2], 0);
        int y = handleTouchInput[0].getHeight() + 10;
        int xx = (240 - handleTouchInput[0].getWidth()) >> 1;
        int x = xx + handleTouchInput[1].getWidth() + 10;
        // The space between header and footer is split evenly into gridSize2 rows.
        int step = (260 - handleTouchInput[2].getHeight() - handleTouchInput[0].getHeight() - 10) / gridSize2;
        // Only the window from levelCursor to levelCursor + gridSize2 - 1 is drawn. levelCursor
        // must stay small enough to keep i inside the mission tables.
        for (int i = levelCursor; i < gridSize2 + levelCursor; i++) {
            drawImage(graphics, arrowImage, GameData.effectFrames[0][0], GameData.effectFrames[0][1], GameData.effectFrames[0][2], GameData.effectFrames[0][3], x, y);
            drawNumber(graphics, x + GameData.effectFrames[0][2] + GameData.spriteFrames[8][2], y, i + 1);
            drawImage(graphics, arrowImage, GameData.effectFrames[1][0], GameData.effectFrames[1][1], GameData.effectFrames[1][2], GameData.effectFrames[1][3], 100, y);
            drawScore(graphics, 200, y, GameData.missionRewardRanges[i][1]);
            // One icon per difficulty point of the mission.
            int iconY = y + GameData.effectFrames[0][3];
            byte iconCount = GameData.missionIndexes[i];
            int iconX = x;
            for (int j = 0; j < iconCount; j++) {
                drawImage(graphics, bombImage, iconX, iconY);
                iconX += bombImage.getWidth() + 3;
            }
            if (visited[i]) {
                drawImage(graphics, arrowImage, GameData.effectFrames[2][0], GameData.effectFrames[2][1], GameData.effectFrames[2][2], GameData.effectFrames[2][3], 210 - GameData.effectFrames[2][2], y + GameData.effectFrames[0][3] - 4);
            }
            if (i == levelIndex) {
                // The selected row's frame cycles red, yellow, then both over the three animFrame
                // values.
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
        if (levelIndex != -1) {
            graphics.setClip(30, 264, 180, 30);
            // The text starts at x = 180 and moves 5 pixels left per tick. Drawing is clipped to
            // the strip from x 30 to 210.
            drawText(GameData.missionDescriptions[levelIndex], graphics, GameData.descriptionColor, 180 - timeLimit, 265);
            graphics.setClip(0, 0, 240, 320);
        }
        drawBanner(graphics);
    }

    private void drawScrollPanel(int x, int y, int height, String title, Image headTile, Image bodyTile, int footerHeight) {
        // Counts the side tiles that fill the gap between header and footer. For example, height
        // 300 with a 60 header, a 40 footer and 20-pixel tiles gives (300 - 40 - 60) / 20 + 1 =
        // 11. Height 0 draws none.
        int count = height == 0 ? 0 : (height - bodyTile.getHeight() - handleTouchInput[0].getHeight()) / headTile.getHeight() + 1;
        for (int i = 0; i < count; i++) {
            // The last tile sits directly above the footer, so a gap the tiles do not divide
            // evenly leaves no hole.
            if (i == count - 1) {
                drawImage(graphics, headTile, x, y + height - bodyTile.getHeight() - headTile.getHeight());
                drawImage(graphics, headTile, (x + 228), y + height - bodyTile.getHeight() - headTile.getHeight());
            } else {
                drawImage(graphics, headTile, x, y + handleTouchInput[0].getHeight() + headTile.getHeight() * i);
                drawImage(graphics, headTile, (x + 228), y + handleTouchInput[0].getHeight() + headTile.getHeight() * i);
            }
        }
        // The header is drawn after the side tiles so it covers their top ends.
        drawImage(graphics, handleTouchInput[0], x, y);
        drawText(title, graphics, 0x59F1FF, x + GameData.hudPositions[0][0], y + GameData.hudPositions[0][1]);
        if (footerHeight != 0) {
            int yy = y + height;
            int extra = footerHeight / headTile.getHeight() + 1;
            for (int i = 0; i < extra; i++) {
                drawImage(graphics, headTile, x, yy + headTile.getHeight() * i);
                drawImage(graphics, headTile, (x + 228), yy + headTile.getHeight() * i);
            }
        }
        // The footer is drawn last so it covers any side tile that overlaps it.
        drawImage(graphics, bodyTile, x, y + height - bodyTile.getHeight());
    }

    private void drawCarSelect() {
        graphics.setColor(0xB54BC);
        graphics.fillRect(0, 0, 240, 320);
        drawScrollPanel((240 - handleTouchInput[0].getWidth()) >> 1, 0, 300, GameData.raceSelectTitle, handleTouchInput[1], handleTouchInput[2], 0);
        drawText(GameData.racerNames[cursorSlot], graphics, 0xFF0E19, (240 - font.stringWidth(GameData.racerNames[cursorSlot])) >> 1, 93 - verticalOffset - gradientStops[2]);
        // Once fadeStep2 is -1 the slide-in is over. Each slot then shows one of three 24x24 cells
        // spaced 25 pixels apart: selected, locked or unlocked. During the slide every slot uses
        // the middle cell.
        if (fadeStep2 == -1) {
            for (int i = 0; i < 8; i++) {
                if (cursorSlot == i) {
                    drawImage(graphics, helpImage, 0, 0, 24, 24, GameData.menuButtonRects[i + 1][0], GameData.menuButtonRects[i + 1][1]);
                } else if (!unlocked[i]) {
                    drawImage(graphics, helpImage, 25, 0, 24, 24, GameData.menuButtonRects[i + 1][0], GameData.menuButtonRects[i + 1][1]);
                } else {
                    drawImage(graphics, helpImage, 50, 0, 24, 24, GameData.menuButtonRects[i + 1][0], GameData.menuButtonRects[i + 1][1]);
                }
            }
        } else {
            for (int i = 0; i < 8; i++) {
                if ((i % 4) == 0) {
                    drawImage(graphics, helpImage, 25, 0, 24, 24, GameData.menuButtonRects[i + 1][0] - gradientStops[0], GameData.menuButtonRects[i + 1][1]);
                } else if ((i % 4) == 1) {
                    drawImage(graphics, helpImage, 25, 0, 24, 24, GameData.menuButtonRects[i + 1][0] - gradientStops[1], GameData.menuButtonRects[i + 1][1]);
                } else if ((i % 4) == 2) {
                    drawImage(graphics, helpImage, 25, 0, 24, 24, GameData.menuButtonRects[i + 1][0] + gradientStops[1], GameData.menuButtonRects[i + 1][1]);
                } else {
                    drawImage(graphics, helpImage, 25, 0, 24, 24, GameData.menuButtonRects[i + 1][0] + gradientStops[0], GameData.menuButtonRects[i + 1][1]);
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            if ((i % 2) == 0) {
                drawText(GameData.carStatNames[i], graphics, 0xEEE366, GameData.menuButtonRects[i + 9][0] - gradientStops[3], GameData.menuButtonRects[i + 9][1]);
                drawImage(graphics, backgroundImage, GameData.panelRects[0][0], GameData.panelRects[0][1], GameData.panelRects[0][2], GameData.panelRects[0][3], GameData.menuButtonRects[i + 13][0] - gradientStops[3], GameData.menuButtonRects[i + 13][1]);
            } else {
                drawText(GameData.carStatNames[i], graphics, 0xEEE366, GameData.menuButtonRects[i + 9][0] + gradientStops[3], GameData.menuButtonRects[i + 9][1]);
                drawImage(graphics, backgroundImage, GameData.panelRects[0][0], GameData.panelRects[0][1], GameData.panelRects[0][2], GameData.panelRects[0][3], GameData.menuButtonRects[i + 13][0] + gradientStops[3], GameData.menuButtonRects[i + 13][1]);
            }
        }
        // Stat bars are clipped to the stat value out of 350.
        for (int i = 0; i < 4; i++) {
            // Each bar is clipped to its stat out of 350 of the bar width. For example, a stat of
            // 175 on a 100-pixel bar shows 50 pixels.
            graphics.setClip(GameData.menuButtonRects[i + 13][0] + 8, GameData.menuButtonRects[i + 13][1] + 2, currentStats[i] * GameData.panelRects[1][2] / 350, GameData.panelRects[1][3]);
            drawImage(graphics, backgroundImage, GameData.panelRects[1][0], GameData.panelRects[1][1], GameData.panelRects[1][2], GameData.panelRects[1][3], GameData.menuButtonRects[i + 13][0] + 8, GameData.menuButtonRects[i + 13][1]);
        }
        // The full-screen clip is restored so the banner and later frames are not cut off.
        graphics.setClip(0, 0, 240, 320);
        drawBanner(graphics);
    }
}
