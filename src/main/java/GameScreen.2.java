import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable, CommandListener
{
  private boolean ready = false;
  private boolean loaded = false;
  public RoadScene hero = null;
  public Actor[] units = null;
  private Display display = null;
  private boolean running= true;
  private Font font = null;
  private Graphics graphics = null;
  private Image backBuffer = null;
  private Image arrowImage4 = null;
  private Image cursorFrameImage = null;
  private Image lockImage = null;
  private Image bannerImage2 = null;
  private Image panelImage = null;
  private Image[] digitImages = new Image[6];
  private Image arrowImage3 = null;
  private Image headerImage = null;
  private Image confirmImage = null;
  private Image creditsImage = null;
  private String[] lines = null;
  private byte scrollOffset = (byte)0;
  private byte itemSpacing = (byte)0;
  private byte lives = (byte)0;
  private byte ammo = (byte)0;
  private short[] gradientStops = new short[4];
  private byte fadeStep2 = (byte)0;
  private byte blinkStep = (byte)0;
  private byte blinkFrame = (byte)0;
  private byte animFrame = (byte)0;
  private int keyFlags = 0;
  private int[] colors = null;
  private byte fadeStep = (byte)0;
  private int currentScene = -1;
  private int dirtyFlags = 0;
  private int screenId = 0;
  private int coinCount = 0;
  private byte comboLevel = (byte)0;
  private boolean[] unlocked = null;
  private boolean busy;
  private int itemCount = 0;
  private byte[] itemTypes = null;
  private byte[][] itemLevels = null;
  private int score = 0;
  private byte cursorRow = -1;
  private byte effectCount = 9;
  private short[] bonusValues = null;
  private String message = null;
  private String[] choiceTexts = null;
  private int choiceIndex = 0;
  private short boxX = 0;
  private short boxY = 0;
  private short boxWidth = 0;
  private short boxHeight = 0;
  private byte columnsLimit = 0;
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
  private byte[] availableTypes = null;
  private byte cardIndex = 0;
  private byte hiscoreRows = 3;
  private byte lastPick = 0;
  private String titleText = null;
  private String subtitleText = null;
  private byte effectStep = -1;
  private int[] currentStats = new int[4];
  private int[] targetStats = new int[4];
  private byte animStep = 0;
   
  /**
   * Draws a box framed by the eight frameTiles pieces, centred on the 240x320 screen. Rows 0, 2, 4
   * and 6 are corners, rows 1 and 5 repeat across the top and bottom, and rows 3 and 7 repeat down
   * the sides. Each row gives source x, y, width and height.
   */
  private void drawScreen()
  {
   int alpha;
   // Shift binds looser than subtraction, so this is (240 - 2 * w0 - progressValue * w1) / 2. With
   // a corner width of 8, an edge width of 16 and progressValue 10 this gives (240 - 16 - 160) / 2
   // = 32.
   int offX = 240 - (GameData.frameTiles[0][2]<< 1)- (progressValue * GameData.frameTiles[1][2]) >> 1;
   int offY = 320 - (GameData.frameTiles[0][3] << 1)- (progressBar * GameData.frameTiles[2][3]) >> 1;

   // The fill is offset 8 px down and right and drawn before the tiles, so the frame paints over
   // it.
   graphics.setColor(1514012);
   graphics.fillRect(offX + 8, offY + 8, GameData.frameTiles[0][2] + (progressValue * GameData.frameTiles[1][2]), GameData.frameTiles[0][3] + (progressBar * GameData.frameTiles[3][3]));
    
   drawSprite(this.graphics, creditsImage, GameData.frameTiles[0][0], GameData.frameTiles[0][1], GameData.frameTiles[0][2], GameData.frameTiles[0][3], offX, offY);
   drawSprite(this.graphics, this.creditsImage, GameData.frameTiles[2][0], GameData.frameTiles[2][1], GameData.frameTiles[2][2], GameData.frameTiles[2][3], offX + GameData.frameTiles[0][2] + (progressValue * GameData.frameTiles[1][2]), offY);
     
   // progressValue top and bottom edge tiles are laid side by side between the corners.
   for (int i = 0; i < progressValue; ++i)
   {
    drawSprite(this.graphics, this.creditsImage, GameData.frameTiles[1][0], GameData.frameTiles[1][1], GameData.frameTiles[1][2], GameData.frameTiles[1][3], offX + GameData.frameTiles[0][2] + i * GameData.frameTiles[1][2], offY);
    drawSprite(this.graphics, this.creditsImage, GameData.frameTiles[5][0], GameData.frameTiles[5][1], GameData.frameTiles[5][2], GameData.frameTiles[5][3], offX + GameData.frameTiles[0][2] + i * GameData.frameTiles[1][2], offY + GameData.frameTiles[0][3] + (progressBar * GameData.frameTiles[3][3]));
   }
    
   // progressBar side tiles are stacked between the top and bottom corners.
   for (int i = 0; i < progressBar; ++i)
   {
    drawSprite(this.graphics, this.creditsImage, GameData.frameTiles[3][0], GameData.frameTiles[3][1], GameData.frameTiles[3][2], GameData.frameTiles[3][3], offX, offY + GameData.frameTiles[0][3] + i * GameData.frameTiles[3][3]);
    drawSprite(this.graphics, this.creditsImage, GameData.frameTiles[7][0], GameData.frameTiles[7][1], GameData.frameTiles[7][2], GameData.frameTiles[7][3], offX + GameData.frameTiles[0][2] + (progressValue * GameData.frameTiles[1][2]), offY + GameData.frameTiles[0][3] + i * GameData.frameTiles[3][3]);
   }
    
   drawSprite(this.graphics, this.creditsImage, GameData.frameTiles[4][0], GameData.frameTiles[4][1], GameData.frameTiles[4][2], GameData.frameTiles[4][3], offX, offY + GameData.frameTiles[0][3] + (progressBar * GameData.frameTiles[3][3]));
   drawSprite(this.graphics, this.creditsImage, GameData.frameTiles[6][0], GameData.frameTiles[6][1], GameData.frameTiles[6][2], GameData.frameTiles[6][3], offX + GameData.frameTiles[0][2] + (progressValue * GameData.frameTiles[1][2]), offY + GameData.frameTiles[0][3] + (progressBar * GameData.frameTiles[3][3]));
    
   // the contents are drawn only once the frame has fully opened
   if (this.columnsLimit != this.progressValue)
   {
    return;
   }
    
   // This screen clears the whole display to black, covering the frame just drawn.
   if (screenId == 6)
   {
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, 240, 320);
    offY = 20;
    this.graphics.setColor(GameData.textColor);
    
    // At most itemSpacing lines are shown from scrollOffset, and never past the end of lines.
    for (int i = scrollOffset; i < scrollOffset + this.itemSpacing && i < this.lines.length; ++i)
    {
     this.drawText(this.lines[i], this.graphics, GameData.textColor, 10, offY);
     offY += this.lineHeight + 1;
    }
     
    if (scrollOffset != 0)
    {
     this.drawSprite(this.graphics, this.arrowImage4, GameData.arrowRects[0][0], GameData.arrowRects[0][1], GameData.arrowRects[0][2], GameData.arrowRects[0][3], 240 - GameData.arrowRects[0][2] >> 1, 10);
    }
     
    if (scrollOffset + this.itemSpacing < this.lives)
    {
     this.drawSpriteFlag(this.graphics, this.arrowImage4, GameData.arrowRects[0][0], GameData.arrowRects[0][1], GameData.arrowRects[0][2], GameData.arrowRects[0][3], 240 - GameData.arrowRects[0][2] >> 1, 300, 1);
    }
   }
    
   else if (screenId == 2)
   {
    offY = 320 - this.lineHeight >> 1;
    offX = 120 - this.font.stringWidth(GameData.selectorLabel);
    this.drawText(GameData.selectorLabel, this.graphics, GameData.textColor, offX, offY);
     
    // The arrows hide at the ends of the 0 to 9 range: the left one at 0, the right one at 9.
    if (this.ammo != 0)
    {
     this.drawSpriteFlag(this.graphics, this.arrowImage4, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 120, offY, 2);
    }
     
    // The number starts 5 px past the left arrow, and 17 px are left for it before the right
    // arrow.
    alpha = 120 + GameData.arrowRects[1][2] + 5;
    this.drawNumber(this.graphics, alpha, offY, this.ammo);
    alpha += 17;
     
    if (this.ammo != 9)
    {
     this.drawSprite(this.graphics, this.arrowImage4, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], alpha, offY);
    }
   }
   else if (screenId == 5)
   {
    // Text is drawn twice, shadow first and then the text colour 1 px lower right, so the text
    // sits on top.
    this.drawText(GameData.recordsTitle, this.graphics, GameData.shadowColor, 240 - this.font.stringWidth(GameData.recordsTitle) >> 1, 20);
    this.drawText(GameData.recordsTitle, this.graphics, GameData.textColor, (240 - this.font.stringWidth(GameData.recordsTitle) >> 1) + 1, 21);
    
    alpha = 20 + (this.lineHeight + 12);
    this.graphics.setColor(GameData.textColor);
    this.graphics.drawRect(70, alpha, 100, 34);
    this.graphics.drawRect(72, alpha + 2, 96, 30);
    this.graphics.drawLine(10, alpha - 5, 230, alpha - 5);
     
    // Both arrows are the same sprite; the left one is drawn with flag 2. Half of barOffset pushes
    // them away from the 70 to 170 selector box.
    this.drawSpriteFlag(this.graphics, this.arrowImage4, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 60 - GameData.arrowRects[1][2] - this.barOffset / 2, alpha + 10, 2);
    this.drawSprite(this.graphics, this.arrowImage4, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 180 + this.barOffset / 2, alpha + 10);
    alpha += 10;
    this.drawText(GameData.themeNames[this.dialogIndex], this.graphics, 41710, 240 - this.font.stringWidth(GameData.themeNames[this.dialogIndex]) >> 1, alpha);
    alpha += GameData.titleRects[0][3] + 21;
    this.graphics.drawLine(10, alpha - 5, 230, alpha - 5);
    this.drawText(GameData.recordColumns[0], this.graphics, GameData.shadowColor, 30 - (this.font.stringWidth(GameData.recordColumns[0]) >> 1), alpha);
    this.drawText(GameData.recordColumns[0], this.graphics, GameData.textColor, 31 - (this.font.stringWidth(GameData.recordColumns[0]) >> 1), alpha + 1);
    this.drawText(GameData.recordColumns[1], this.graphics, GameData.shadowColor, 100 - (this.font.stringWidth(GameData.recordColumns[1]) >> 1), alpha);
    this.drawText(GameData.recordColumns[1], this.graphics, GameData.textColor, 101 - (this.font.stringWidth(GameData.recordColumns[1]) >> 1), alpha + 1);
    this.drawText(GameData.recordColumns[2], this.graphics, GameData.shadowColor, 180 - (this.font.stringWidth(GameData.recordColumns[2]) >> 1), alpha);
    this.drawText(GameData.recordColumns[2], this.graphics, GameData.textColor, 181 - (this.font.stringWidth(GameData.recordColumns[2]) >> 1), alpha + 1);
    alpha += this.lineHeight + 8;
    // The space left down to y 300 is split into five equal row steps.
    offY = (300 - alpha) / 5;
    
    for (int i = 0; i < this.bestScores[this.dialogIndex].length; ++i)
    {
     // The highlight bar only appears when the shown theme is the hero's own theme.
     if (this.cursorIndex == i && this.hero.themeId == this.dialogIndex)
     {
      this.graphics.setColor(5723991);
      this.graphics.fillRect(12, alpha + (i * offY) - 4, 216, this.lineHeight + 8);
     }
      
     this.drawNumber(this.graphics, 30, alpha + (i * offY), i + 1);
      
     // -1 marks an empty record slot, shown as time 0 with the placeholder name.
     if (this.bestScores[this.dialogIndex][i] == -1)
     {
      this.drawTime(this.graphics, 80, alpha + (i * offY), 0, 7);
      this.drawText(GameData.emptyRecordName, this.graphics, GameData.shadowColor, 180, alpha + (i * offY));
      this.drawText(GameData.emptyRecordName, this.graphics, GameData.textColor, 181, alpha + (i * offY) + 1);
     }
     else
     {
      this.drawTime(this.graphics, 80, alpha + (i * offY), this.bestScores[this.dialogIndex][i], 7);
      this.drawText(this.bestNames[this.dialogIndex][i], this.graphics, GameData.shadowColor, 180 - (this.font.stringWidth(this.bestNames[this.dialogIndex][i]) >> 1), alpha + (i * offY));
      this.drawText(this.bestNames[this.dialogIndex][i], this.graphics, GameData.textColor, 181 - (this.font.stringWidth(this.bestNames[this.dialogIndex][i]) >> 1) + 1, alpha + (i * offY) + 1);    
     }
    }
   }
    
   else if (screenId == 3)
   {
    this.drawText(GameData.helpTitle, this.graphics, GameData.shadowColor, 240 - this.font.stringWidth(GameData.helpTitle) >> 1, 20);
    this.drawText(GameData.helpTitle, this.graphics, GameData.textColor, (240 - this.font.stringWidth(GameData.helpTitle) >> 1) + 1, 21);
    alpha = 20 + (this.lineHeight + 12);
    this.graphics.setColor(GameData.textColor);
    this.graphics.drawRect(70, alpha, 100, 34);
    this.graphics.drawRect(72, alpha + 2, 96, 30);
    this.graphics.drawLine(10, alpha - 5, 230, alpha - 5);
    this.drawSpriteFlag(this.graphics, this.arrowImage4, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 60 - GameData.arrowRects[1][2] - this.barOffset / 2, alpha + 10, 2);
    this.drawSprite(this.graphics, this.arrowImage4, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 180 + this.barOffset / 2, alpha + 10);
    alpha += 10;
    this.drawText(GameData.helpTopics[this.categoryIndex], this.graphics, GameData.textColor, 240 - this.font.stringWidth(GameData.helpTopics[this.categoryIndex]) >> 1, alpha);
    alpha += this.lineHeight + 21;
    this.graphics.drawLine(10, alpha - 5, 230, alpha - 5);

    int l2 = 114;
    int textY;

    // textY is how many lines fit in 186 px; with a lineHeight of 14 that is 186 / 15 = 12. It is
    // capped at length - 1 for short topics.
    if ((textY = 186 / (this.lineHeight + 1)) >= this.dialogTexts[this.categoryIndex].length)
    {
     textY = this.dialogTexts[this.categoryIndex].length - 1;
    }
     
    if (this.pageIndex != 0)
    {
     this.drawSprite(this.graphics, this.arrowImage4, GameData.arrowRects[0][0], GameData.arrowRects[0][1], GameData.arrowRects[0][2], GameData.arrowRects[0][3], 240 - GameData.arrowRects[0][2] >> 1, 104);
    }
     
    if (this.pageIndex + textY < this.dialogTexts[this.categoryIndex].length)
    {
     this.drawSpriteFlag(this.graphics, this.arrowImage4, GameData.arrowRects[0][0], GameData.arrowRects[0][1], GameData.arrowRects[0][2], GameData.arrowRects[0][3], 240 - GameData.arrowRects[0][2] >> 1, 300, 1);
    }
     
    for (int l4 = this.pageIndex; l4 < this.pageIndex + textY; ++l4)
    {
     // A null line draws nothing but still takes up a row, since l2 advances below.
     if (this.dialogTexts[this.categoryIndex][l4] != null)
     {
      // '@' followed by a digit stands for a picture
      if (this.dialogTexts[this.categoryIndex][l4].charAt(0) == 64)
      {
       // charAt(1) - 48 turns the digit into an index into digitImages, which has six slots, so
       // only digits 0 to 5 are valid.
       this.drawImageAt(this.graphics, this.digitImages[this.dialogTexts[this.categoryIndex][l4].charAt(1) - 48], 240 - this.digitImages[this.dialogTexts[this.categoryIndex][l4].charAt(1) - 48].getWidth() >> 1, l2 + 10);
      }
      else
      {
       this.drawText(this.dialogTexts[this.categoryIndex][l4], this.graphics, GameData.shadowColor, 20, l2);
       this.drawText(this.dialogTexts[this.categoryIndex][l4], this.graphics, GameData.textColor, 21, l2 + 1);
      }
     }
      
     l2 += this.lineHeight + 1;
    }
   }
    
   else if (screenId == 26)
   {
    int l1, l3;
    int j1;

    // message must be non-null and non-empty here because charAt(0) is read unguarded.
    if (this.message.charAt(0) != 64)
    {
     l1 = this.lineHeight;
     j1 = this.boxY + (l1 << 1) + 5;
     l3 = this.boxX + 15;
     this.drawText(this.message, this.graphics, GameData.shadowColor, l3, j1);
     this.drawText(this.message, this.graphics, GameData.textColor, l3 + 1, j1 + 1);
    }
    else
    {
     // picture first, then the text starting after the "@N" prefix
     l1 = this.boxY + 5;
     this.drawImageAt(this.graphics, this.digitImages[this.message.charAt(1) - 48], 240 - this.digitImages[this.message.charAt(1) - 48].getWidth() >> 1, l1);
     j1 = l1 + (this.digitImages[this.message.charAt(1) - 48].getHeight() + 3);
     l3 = this.boxX + 15;

     // Index 3 skips the '@', the digit and the character after them.
     for (int i3 = 3; i3 < this.message.length(); ++i3)
     {
      if (this.message.charAt(i3) == 0xA)// newline
      {
       l3 = this.boxX + 15;
       // A newline moves down two line heights, leaving an empty line between paragraphs.
       j1 += this.lineHeight + 1;
       j1 += this.lineHeight + 1;
      }
      else
      {
       this.graphics.setColor(GameData.shadowColor);
       this.drawChar(this.message, this.graphics, i3, 1, l3, j1);
       this.graphics.setColor(GameData.textColor);
       this.drawChar(this.message, this.graphics, i3, 1, l3 + 1, j1 + 1);
       l3 += this.charAdvance;
       int j3;

       // The text wraps once x passes 25 px short of the box's right edge.
       if (l3 > (j3 = this.boxX + this.boxWidth) - 25)
       {
        l3 = this.boxX + 15;
        j1 += this.lineHeight + 1;
       }
      }
     }
    }
   }
    
   else if (screenId == 16)
   {
    this.drawImageAt(this.graphics, this.headerImage, 120 - this.headerImage.getWidth() - 10, 100);
    this.drawSprite(this.graphics, this.panelImage, GameData.panelRects[0][0], GameData.panelRects[0][1], GameData.panelRects[0][2], GameData.panelRects[0][3], 120, 100);
    // The label is built from three pieces: rect 0, the rect for units[0].typeIndex + 3, then rect
    // 2, each placed after the previous one's width.
    this.drawSprite(this.graphics, this.panelImage, GameData.panelRects[this.units[0].typeIndex + 3][0], GameData.panelRects[this.units[0].typeIndex + 3][1], GameData.panelRects[this.units[0].typeIndex + 3][2], GameData.panelRects[this.units[0].typeIndex + 3][3], 120 + GameData.panelRects[0][2], 100);
    this.drawSprite(this.graphics, this.panelImage, GameData.panelRects[2][0], GameData.panelRects[2][1], GameData.panelRects[2][2], GameData.panelRects[2][3], 120 + GameData.panelRects[0][2] + GameData.panelRects[this.units[0].typeIndex + 3][2], 100);
    
    alpha = 100 + this.headerImage.getHeight();
    this.drawTime(this.graphics, 120, alpha - 20, units[0].getTime(), 8);
    alpha += 10; 

    // Rows appear one per blinkFrame step, never more than colors has entries.
    for (int l = 0; l < this.blinkFrame && l < this.colors.length; ++l)
    {
     int k1 = 20 + this.arrowImage3.getWidth();
     this.drawSprite(this.graphics, this.panelImage, GameData.panelRects[0][0], GameData.panelRects[0][1], GameData.panelRects[0][2], GameData.panelRects[0][3], k1, alpha);
     k1 += GameData.panelRects[0][2];
     this.drawSprite(this.graphics, this.panelImage, GameData.panelRects[l + 4][0], GameData.panelRects[l + 4][1], GameData.panelRects[l + 4][2], GameData.panelRects[l + 4][3], k1, alpha);
     k1 += GameData.panelRects[l + 4][2];
     this.drawSprite(this.graphics, this.panelImage, GameData.panelRects[1][0], GameData.panelRects[1][1], GameData.panelRects[1][2], GameData.panelRects[1][3], k1, alpha);
     this.drawTime(this.graphics, 120, alpha, this.colors[l], 8);

     // The marker only shows on row fadeStep once blinkFrame reaches 4 and there is more than one
     // row.
     if (l == this.fadeStep && this.colors.length > 1 && this.blinkFrame == 4)
     {
      this.drawImageAt(this.graphics, this.arrowImage3, 20, alpha);
     }

     alpha += 30;
    }
   }
   else if (screenId == 15)
   {
    this.drawText(this.message, this.graphics, GameData.shadowColor, 240 - this.font.stringWidth(this.message) >> 1, 320 - this.lineHeight >> 1);
    this.drawText(this.message, this.graphics, GameData.textColor, (240 - this.font.stringWidth(this.message) >> 1) + 1, (320 - this.lineHeight >> 1) + 1); 
   }
   else if (screenId == 8)
   {
    offX = this.boxX + 15;
    offY = this.boxY + 6;
    // The wrap width leaves 15 px of margin on each side of the box.
    int iconX = this.boxWidth - 30;
    
    this.graphics.setColor(GameData.textColor);

    int cx = offX;
    int cy = offY;

    for (int i = 0; i < this.message.length(); ++i)
    {
     char charAt = message.charAt(i);

     if (charAt == 0xA)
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
      this.drawChar(this.message, this.graphics, i, 1, cx, cy);
      cx += this.charAdvance;

      if (cx >= offX + iconX)
      {
       cx = offX;
       cy += this.lineHeight + 1;
      }
      
     }
    }  
   }
   else
   {
    // offX is reused here as a y position. Choices are stacked upward from the box bottom, last
    // choice lowest, each lineHeight + 3 above the one below.
    offX = this.boxY + this.boxHeight - 2 - this.lineHeight;

    if (this.choiceTexts != null)
    {
     for (int l3 = this.choiceTexts.length - 1; l3 >= 0; --l3)
     {
      alpha = 240 - this.font.stringWidth(this.choiceTexts[l3]) >> 1;
      offY = offX;
      this.drawText(this.choiceTexts[l3], this.graphics, GameData.shadowColor, alpha - 1, offY - 1);
      this.drawText(this.choiceTexts[l3], this.graphics, GameData.textColor, alpha, offY);
       
      if (l3 == this.choiceIndex)
      {
       this.drawSpriteFlag(this.graphics, this.arrowImage4,GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], alpha - 10 - GameData.arrowRects[1][2], offY, 2);
       this.drawSprite(this.graphics, this.arrowImage4, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], alpha + this.font.stringWidth(this.choiceTexts[l3]) + 10, offY);
      }
       
      offX -= this.lineHeight + 3;
     }
    }
     
    alpha = this.boxX + 15;
    offX = this.boxY + 6;
    int iconY = this.boxWidth - 30;
    
    if (this.message != null)
    {
     // In this branch the shadow sits 1 px up and left of the text, not below it.
     this.drawWrappedText(this.message, this.graphics, GameData.shadowColor, alpha - 1, offX - 1, iconY);
     this.drawWrappedText(this.message, this.graphics, GameData.textColor, alpha, offX, iconY);
    }
   
    // Screen 20 adds the score 80 px below the message top.
    if (screenId == 20)
    {
     offX += 80;
     this.drawText(GameData.scoreLabel + this.score, this.graphics, GameData.textColor, alpha, offX - this.lineHeight - 5);
    }
   }
  }
   
  /**
   * Bits of flags already all set in coinCount are XORed off here and ORed back on at the end, so
   * coinCount always ends with every bit of flags set. Only the single-bit values 1, 2, 4, 8 and
   * 16 reset any state; combined values fall through the switch.
   */
  private void applyFlags(short flags)
  {
   short s2 = flags;
   GameScreen screen = this;

   if ((screen.coinCount & s2) == s2)
   {
    screen.coinCount ^= s2;
   }
    
   switch(s2)
   {
    case 1:
     screen.effectStep = 0;
     screen.gradientStops[0] = 240;
     screen.gradientStops[1] = 240;
     screen.gradientStops[2] = 240;
     screen.gradientStops[3] = 100;
     break;
    case 4:
     screen.cursorRow = 0;
     break;
    case 8:
     screen.progressValue = 0;
     break;
    case 16:
     screen.blinkStep = 0;
     screen.blinkFrame = 0;
     break;
    case 2:
     screen.fadeStep2 = -1;
     screen.gradientStops[0] = 240;
     screen.gradientStops[1] = 240;
     screen.gradientStops[2] = 240;
     screen.gradientStops[3] = 100;
   }
    
   // Bit 0 of dirtyFlags is set on every call, whatever flags holds.
   screen.dirtyFlags |= 1;
   screen.coinCount |= flags;
  }
   
   private void drawBackground()
   {
    graphics.setColor(1514012);
    graphics.fillRect(3, 238, 234, 80);
    // The +1 covers a partial tile at the end; with a tile width of 16, 234 / 16 + 1 = 15 tiles
    // span 240 px. The byte cast keeps the count positive only for tile widths of 2 or more; above
    // 127 it wraps negative and the loop draws nothing.
    byte cols = (byte) (234 / GameData.frameTiles[1][2] + 1);
    byte righ = (byte) (90 / GameData.frameTiles[3][3] + 1);
    
    for (int i = 0; i < cols; ++i)
    {
    drawSprite(this.graphics, creditsImage, GameData.frameTiles[1][0], GameData.frameTiles[1][1], GameData.frameTiles[1][2], GameData.frameTiles[1][3], GameData.frameTiles[0][0] + i * GameData.frameTiles[1][2], 230);
    drawSprite(this.graphics, creditsImage, GameData.frameTiles[5][0], GameData.frameTiles[5][1], GameData.frameTiles[5][2], GameData.frameTiles[5][3], GameData.frameTiles[0][0] + i * GameData.frameTiles[1][2], 320 - GameData.frameTiles[5][3]);
    }
    
    for (int i = 0; i < righ; i++) 
    {
    drawSprite(this.graphics, creditsImage, GameData.frameTiles[3][0], GameData.frameTiles[3][1], GameData.frameTiles[3][2], GameData.frameTiles[3][3], 0, 230 + GameData.frameTiles[0][3] + i * GameData.frameTiles[3][3]);
    drawSprite(this.graphics, creditsImage, GameData.frameTiles[7][0], GameData.frameTiles[7][1], GameData.frameTiles[7][2], GameData.frameTiles[7][3], 240 - GameData.frameTiles[7][2], 230 + GameData.frameTiles[0][3] + i * GameData.frameTiles[3][3]);
    }
    
    drawSprite(this.graphics, creditsImage, GameData.frameTiles[0][0], GameData.frameTiles[0][1], GameData.frameTiles[0][2], GameData.frameTiles[0][3], 0, 230);
    drawSprite(this.graphics, creditsImage, GameData.frameTiles[4][0], GameData.frameTiles[4][1], GameData.frameTiles[4][2], GameData.frameTiles[4][3], 0, 320 - GameData.frameTiles[4][3]);
    // The top corners sit at y 230, and the bottom ones flush with the screen bottom.
    drawSprite(this.graphics, creditsImage, GameData.frameTiles[2][0], GameData.frameTiles[2][1], GameData.frameTiles[2][2], GameData.frameTiles[0][3], 240 - GameData.frameTiles[2][2], 230);
    drawSprite(this.graphics, creditsImage, GameData.frameTiles[6][0], GameData.frameTiles[6][1], GameData.frameTiles[6][2], GameData.frameTiles[6][3], 240 - GameData.frameTiles[6][2], 320 - GameData.frameTiles[6][3]);
   }
   
   private void updateFrame()
   {
    int l3 = 0; 
    int j2 = 0;
     
    // This compares references, not contents, so the field is only reassigned when it holds a
    // different String object.
    if (this.titleText != GameData.shopTitle)
    {
     this.titleText = GameData.shopTitle;
    }
    if (this.subtitleText != GameData.shopCaption)
    {
     this.subtitleText = GameData.shopSubtitle;
    }
    updateInput();
     
    // Bits 128 and 16 both confirm the selected card.
    if ((keyFlags & 128) == 128 || (keyFlags & 16) == 16)
    {
     if (this.unlocked[this.availableTypes[this.cardIndex]])
     {
      showScreen(15, GameData.alreadyOwnedMessage);
     }
     else
     {
      // addScore with the negative price decides whether the card is affordable. When it accepts,
      // the same price is added straight back, so this step leaves the score as it was and screen
      // 22 takes over.
      if (addScore(-GameData.typePrices[availableTypes[cardIndex]]))
      {
       addScore(GameData.typePrices[availableTypes[cardIndex]]);
       showScreen(22, GameData.purchaseMessage);
      }
      else
      {
       showScreen(15, GameData.noMoneyMessage);
      }
     }
    }
    else
    {
     if ((keyFlags & 256) == 256)
     {
      changeScene(GameData.typeIdB);
     }
     else if ((keyFlags & 1) == 1)
     {
      l3 = this.cardIndex;
      --this.cardIndex;
      
      // Moving left stops at the first card, and lastPick follows the cursor so it stays inside
      // the visible window.
      if (this.cardIndex < 0)
      {
       this.cardIndex = 0;
      }
      if (cardIndex < lastPick)
      {
       lastPick = cardIndex;
      } 
      
      // Target stats reload, and the animation restarts, only when the index actually changed.
      if (l3 != this.cardIndex)
      {
       for (j2 = 0; j2 < targetStats.length; ++j2)
       {
        targetStats[j2] = GameData.typeStats[this.availableTypes[this.cardIndex]][j2];
       }
        
       this.animStep = 0;
      }
     }
     else if ((keyFlags & 2) == 2)
     {
      l3 = this.cardIndex;
      ++this.cardIndex;
      
      if (this.cardIndex >= this.availableTypes.length)
      {
       this.cardIndex = (byte) (this.availableTypes.length - 1);
      }
      
      // The window of hiscoreRows cards scrolls one step when the cursor moves past its last slot.
      if (this.cardIndex >= this.lastPick + hiscoreRows)
      {
       ++lastPick;
      }
      
      if (l3 != this.cardIndex)
      {
       for (j2 = 0; j2 < targetStats.length; ++j2)
       { 
        targetStats[j2] = GameData.typeStats[this.availableTypes[this.cardIndex]][j2];
       }
        
       this.animStep = 0;
      }
     }
    }
    // move the shown stats step by step towards the selected ones
    for (j2 = 0; j2 < targetStats.length; ++j2)
    {
     if (currentStats[j2] != targetStats[j2])
     {
      // animStep grows once for every stat still moving, so with four stats in motion it rises by
      // 4 per frame.
      ++animStep;
      
      this.currentStats[j2] = this.approach(this.currentStats[j2], this.targetStats[j2],20,animStep);
     }
    }
    tickBanner();
    ++this.animFrame;
    // animFrame cycles through 0, 1 and 2.
    this.animFrame = (byte) (this.animFrame % 3);
    // Clearing keyFlags makes each press act for one frame only.
    this.keyFlags = 0;
   }
   
   /**
    * Assumes itemCount equals itemTypes.length and itemLevels.length and that both arrays are
    * non-null. A type already listed is ignored. Otherwise both arrays grow by one, and the new
    * type gets a row of four zero levels at the end.
    */
   private void addKey(byte type)
   {
    for (int idx = 0; idx < itemTypes.length; idx++) {
     if (itemTypes[idx] == type) {
      return;
     }
    }
    ++itemCount;
    byte[][] tempLevels = new byte[itemCount][4];
    System.arraycopy(itemLevels, 0, tempLevels, 0, itemLevels.length);
    for (int idx = 0; idx < itemLevels.length; idx++) {
     System.arraycopy(itemLevels[idx], 0, tempLevels[idx], 0, itemLevels[idx].length);
    }
    for (int idx = 0; idx < 4; idx++) {
      tempLevels[itemLevels.length][idx] = 0;
    }
    itemLevels = tempLevels;
    byte[] tempTypes = new byte[itemCount];
    System.arraycopy(itemTypes, 0, tempTypes, 0, itemTypes.length);
    tempTypes[itemCount - 1] = type;
    itemTypes = tempTypes;
 }
}
