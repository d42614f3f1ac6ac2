import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Racing screen. units[0] is always the player's car, and every distance and offset is measured
 * against it. Each entries row holds id, y and a value that starts at 0.
 */
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {

    /** 地形系统 */
    public RoadScene hero = null;
    /** 车辆数据 */
    public Actor[] units = null;

    // 引用主程序类
    private GameMIDlet midlet = null;
    /** 是否游戏暂停状态 */
    private boolean paused = false;
    /** 是否已经加载了游戏 */
    private boolean loaded = false;

    /** 屏幕显示 */
    private Display display = null;
    /** 游戏运行标记 */
    private boolean running = true;
    /** 绘图的字体 */
    private Font font = null;
    /** 常用的绘图对象 */
    private Graphics graphics = null;

    /** 背景图片 */
    private Image background = null;
    /** 背景图片 */
    private Image backgroundImage = null;
    /** 图标 */
    private Image icon = null;
    /** 光标 */
    private Image cursor = null;
    /** 箭头的图片 */
    private Image arrowImage = null;
    /** 炸弹的图片 */
    private Image bombImage = null;

    /** 游戏素材 */
    private Image spriteSheet = null;
    /** 按需加载的贴图 */
    private Image dirFrames[] = new Image[8];
    /** 按需加载的第二组贴图 */
    private Image dirFramesAlt[] = new Image[8];
    /** 效果显示计数，前半为计数，后半为对应的索引 */
    private byte flashTimers[] = new byte[6];

    /** 游戏道具 */
    private short entries[][] = null;
    /** 各个成绩 */
    private int colors[] = null;
    /** 最好成绩的下标 */
    private byte fadeStep = 0;
    /** 成绩是否进入排行榜的标志 */
    private boolean flagged = false;

    /** 游戏状态 */
    private int screenState = 0;
    /** 画面周期标志 */
    private int dirtyFlags = 0;

    /** 游戏界面箭头闪动 */
    private byte cursorStep = 0;
    /** 地形的偏移量 */
    private short shakeOffset = 0;

    /** 优惠的项目 */
    private byte bonusKind = 0;
    /** 随机排列的顺序 */
    private byte colorTable[] = new byte[12];
    /** 随机排列的顺序 */
    private byte colorBytes[] = new byte[4];
    /** 各个控制提示是否已经显示过 */
    private boolean achieved[] = new boolean[4];

    /** 要记录成绩的排行榜索引 */
    private byte dialogIndex = 0;
    /** 新记录在排行榜中的位置 */
    private byte cursorIndex = -1;

    /** 分数记录 */
    private int bestScores[][] = null;
    /** 玩家姓名 */
    private String bestNames[][] = null;
    /** 文本输入界面 */
    private Form form = null;
    /** 姓名过长的提示框 */
    private Alert alert;
    /** 文本输入处理按钮 */
    private Command okCommand = null;
    /** 姓名输入框 */
    private TextField nameField = null;

    /** 当前运行的关卡索引 */
    private byte levelIndex = -1;
    /** 得到的战斗奖励 */
    public byte ammoCounts[] = new byte[3];
    /** 得到的最高奖励关卡 */
    public static byte bestLevel = -1;
    /** 按下游戏面板开始计时 */
    private long lastTapEnd = 0L;
    /** 游戏模式 */
    public byte gameMode = 0;
    /** 当前指向的角色索引 */
    private byte focusActor = -1;
    /** 删除道具时的判定范围 */
    private int hitRange = 40;

    /**
     * 在一个空闲的槽位中登记指定的索引
     *
     * @param index 要登记的索引
     */
    public final void fillSlot(int index) {
        // 遍历前半部分的槽位
        for (int i = 0; i < flashTimers.length / 2; i++) {
            // 寻找一个空闲的槽位
            if (flashTimers[i] == -1) {
                // 计数从0开始
                flashTimers[i] = 0;
                // 在后半部分记录对应的索引
                flashTimers[i + 3] = (byte) index;
                // 直接返回
                return;
            }
        }
    }

    /**
     * 在轨道上指定帧的位置绘制素材中的一个区域
     *
     * @param indexF 轨道上的帧
     * @param indexE 素材区域的索引
     * @param frameE 横向偏移的系数
     */
    public final void drawTower(int indexF, int indexE, int frameE) {
        // 遍历轨道段
        for (int i = 19; i >= 0; i--) {
            // 只绘制与指定帧对应的轨道段
            if (indexF == hero.wrapIndex(i + hero.trackOffset)) {
                // 按轨道段的缩放计算横向偏移
                int offset = hero.getScaleAt(i) * frameE / RoadScene.scale;
                // 屏幕中点 + 轨道段的X坐标 - 玩家车辆的横向偏移 + 偏移
                int cross = 120 + hero.segments[i][0] - units[0].getOffsetX() + offset;
                // Y坐标为屏幕底部减去轨道段的高度
                int cY = 320 - hero.segments[i][1];
                int index = indexE;
                int sx = GameData.roadRects[index][0];
                int sy = GameData.roadRects[index][1];
                int sw = GameData.roadRects[index][2];
                int sh = GameData.roadRects[index][3];
                drawImageRegion(graphics, spriteSheet, sx, sy, sw, sh, cross - (sw >> 1), cY);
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
        if (units[index].getOffsetX() < -20) {
            // 设置车辆状态为左转
            units[index].setSteering((byte) 4);
        } else if (units[index].getOffsetX() > 20) {
            // 设置车辆状态为右转
            units[index].setSteering((byte) 2);
        } else { // 否则
            // 设置车辆状态为直行
            units[index].setSteering((byte) 1);
        }

        int fd;
        // 把与玩家的纵向距离告诉其他车辆
        for (int i = 1; i < units.length; i++) {
            // 求出第i辆车到玩家车辆的纵向距离
            fd = (units[i].getLap() - units[0].getLap()) * hero.getTrackLength() + units[i].trackPos - units[0].trackPos;
            // 只有排序与玩家相差不到3的车辆才记录距离
            if (abs(units[i].order - units[0].order) < 3) {
                units[i].setDistance(fd);
            } else {
                // Cars three or more places from the player in race order get 0.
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
        if (units[index].getStatus() == 100 && screenState == GameData.raceStartState) {
            // 切换车辆模式
            units[index].setMode((byte) 4);

            // 停止车辆
            units[index].stop();
            return;
        }

        // 如果槽中有道具，并且冷却已经结束
        if (units[index].slots[1][0] != -1 && units[index].cooldown == 0) {
            // 重置冷却计数
            units[index].cooldown = 10;

            // 按道具类型处理
            switch (units[index].slots[1][0]) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 5:
                    // 设置车辆没有目标
                    units[index].setTarget(null);
                    return;
                case 2:
                    // 检查前方的轨道段
                    for (int s = 19; s > 2; s--) {
                        // 检查其他车辆
                        for (int o = 0; o < units.length; o++) {
                            // 如果第o辆车在该轨道段上，设为目标
                            if (units[o].trackPos == hero.wrapIndex(s + units[index].trackPos)) {
                                units[index].setTarget(units[o]);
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
    private void loadTowerImage(int tower) {
        // 还没有载入时才载入
        if (dirFrames[tower] == null) {
            // Each image is loaded once and then reused. tower must be 0..7.
            dirFrames[tower] = loadImage(tower + 7);
        }
    }

    /**
     * 按需载入第二组贴图
     */
    private void loadEnemyImage(int directionF) {
        // 还没有载入时才载入
        if (dirFramesAlt[directionF] == null) {
            // Each image is loaded once and then reused. directionF must be 0..7.
            dirFramesAlt[directionF] = loadImage(directionF + 36);
        }
    }

    /**
     * 初始化游戏数据
     */
    private void reset() {
        // 设置所有车辆的参数
        for (int i = units.length - 1; i >= 0; --i) {
            units[i].resetState();
            units[i].resetMotion();
        }

        // 清空所有槽位
        for (int i = 0; i < flashTimers.length; i++) {
            // Every slot must be -1 before the race, or fillSlot would see busy slots.
            flashTimers[i] = -1;
        }

        // 排列车辆的起始位置
        layoutUnits();

        // 进入比赛开始状态
        screenState = GameData.raceStartState;

        dirtyFlags = 0;

        // 默认光标为1
        cursorStep = 1;

        // 初始化最高奖励关卡
        bestLevel = -1;

        // 初始化按键时间点
        lastTapEnd = 0L;

        // 重置场景
        hero.resetParticles();

        // 如果当前为关卡模式并且关卡带有初始道具
        if (gameMode == 2 && GameData.eventTable[levelIndex][3] != 0) {
            // 给玩家预置道具
            units[0].slots[1][0] = 4;
            units[0].slots[1][1] = 3;
        } else if (gameMode == 2) {
            // 清空所有奖励
            for (int i = 0; i < ammoCounts.length; i++) {
                // Rewards are cleared only when the level has no preset item. Otherwise earlier
                // rewards carry over.
                ammoCounts[i] = 0;
            }
        }

        focusActor = -1;
        shakeOffset = 0;
        bonusKind = 0;
        entries = null;
    }

    /**
     * 初始化车辆数据
     */
    private void layoutUnits() {
        int width 		= RoadScene.scale >> 2;
        int trackOffset = width - (RoadScene.scale >> 1);
        int lateral 	= units.length - 1;

        // 设置最后一辆车的纵向位置、排序和横向位置
        units[units.length - 1].trackPos 	= hero.getTrackLength() - 3;
        units[units.length - 1].order	= 1;
        units[units.length - 1].laneOffset	= width;

        for (int i = units.length - 2; i >= 0; --i) {
            // 按场景主题设置第n辆车
            switch (hero.themeId) {
                case 0:
                    units[i].themeParam = 307;
                    break;
                case 1:
                    units[i].themeParam = 339;
                    break;
                case 2:
                    units[i].themeParam = 90;
                    break;
                case 3:
                    units[i].themeParam = 90;
                    break;
                case 4:
                    units[i].themeParam = 90;
                    break;
                case 5:
                    units[i].themeParam = 307;
                    break;
            }

            // 设置第n辆车的纵向位置为后一辆车的位置 - lateral
            units[i].trackPos 	= units[i + 1].trackPos - lateral;

            // 横向位置
            units[i].laneOffset	= trackOffset;

            // 排序
            units[i].order= (byte) (units.length - i);

            // 第一辆车对齐到中间
            if (i == 0) {
                units[i].laneOffset	= 0;
                units[i].trackPos 	= units[i + 1].trackPos - lateral;
                // For two or more cars this return ends the method. The code after the loop then
                // runs only when there is a single car.
                hero.update();
                return;
            }

            trackOffset -= RoadScene.scale >> 1;

            // 一排的位置用尽，换到下一排
            if (trackOffset < -RoadScene.scale >> 2) {
                trackOffset = RoadScene.scale >> 2;

                // The gap between rows shrinks by half the car count and never falls below 1. For
                // example, with 6 cars the gaps are 5, then 2, then 1.
                if ((lateral -= units.length / 2) < 1) {
                    lateral = 1;
                }
            }
        }

        // 更新场景
        hero.update();

        // 同步起始朝向
        hero.smoothHeading = hero.getHeading();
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
            String data = nameField.getString();

            // 输入的名字太长
            if (data.getBytes().length > 4) {
                if (alert == null) {
                    alert = new Alert("\u63d0\u793a", "\u4e0d\u80fd\u8d85\u8fc74\u4e2a\u5b57\u7b26", null,
                            AlertType.WARNING);
                }
                alert.setTimeout(1000);
                // Passing form as the next screen brings the user back to name entry once the 1000
                // ms alert times out. Nothing is saved.
                display.setCurrent(alert, form);
                return;
            }

            int i = 0;
            int j = 0;

            // 记录当前玩家的分数名字
            for (i = 0; i < bestScores[dialogIndex].length; i++) {
                // The new time goes into the first empty slot (-1), or else overwrites the last
                // slot. After sorting, the last slot holds the slowest time, so a full table drops
                // its worst entry.
                if (bestScores[dialogIndex][i] == -1 || i == bestScores[dialogIndex].length - 1) {
                    bestScores[dialogIndex][i] = colors[fadeStep];
                    bestNames[dialogIndex][i] = data;
                    cursorIndex = (byte) i;
                    break;
                }
            }

            // 选择排序
            for (i = 0; i < bestScores[dialogIndex].length - 1; i++) {
                int m = i;

                for (j = i + 1; j < bestScores[dialogIndex].length; j++)
                    if (bestScores[dialogIndex][j] != -1 && bestScores[dialogIndex][m] > bestScores[dialogIndex][j]) {
                        m = j;
                    }

                // The sort is ascending, since a smaller time is better. cursorIndex follows the
                // new entry when it is moved to position i, so the display can highlight it.
                if (m != i) {
                    if (cursorIndex == m) {
                        cursorIndex = (byte) i;
                    }

                    // 交换数据
                    j = bestScores[dialogIndex][m];
                    bestScores[dialogIndex][m] = bestScores[dialogIndex][i];
                    bestScores[dialogIndex][i] = j;

                    // 交换数据
                    data = bestNames[dialogIndex][m];
                    bestNames[dialogIndex][m] = bestNames[dialogIndex][i];
                    bestNames[dialogIndex][i] = data;
                }
            }

            // 保存分数
            saveScores();

            // 显示当前分数
            showScreen(5, null);
            // Returning to the canvas after saving restarts the run flag cleared in hideNotify.
            display.setCurrent(this);
            running = true;
        }
    }

    /**
     * 生成和重排一个随机顺序
     */
    private byte pickOrder() {
        // 初始化为顺序排列
        for (int i = 0; i < colorTable.length; ++i) {
            colorTable[i] = (byte) i;
        }

        // 随机排列
        int next = 0;
        int seed = 0;

        for (int i = 0; i < colorTable.length; i++) {
            seed = randomRange(i, GameData.offsetTable.length);
            next = colorTable[i];
            colorTable[i] = colorTable[seed];
            colorTable[seed] = (byte) next;
        }

        // 返回一个随机值
        return (byte) randomRange(3, GameData.offsetTable.length);
    }

    /**
     * 生成一个随机的序列
     */
    private byte pickIndex() {
        // 初始化为顺序排列
        for (int i = 0; i < colorBytes.length; ++i) {
            colorBytes[i] = (byte) i;
        }

        // 随机排列
        int next = 0;
        int seed = 0;

        for (int i = 0; i < colorBytes.length; i++) {
            seed = randomRange(i, colorBytes.length);
            next = colorBytes[i];
            colorBytes[i] = colorBytes[seed];
            colorBytes[seed] = (byte) next;
        }

        // 返回一个随机值
        return (byte) randomRange(0, colorBytes.length);
    }

    // Util

    /**
     * 绘制当前游戏模式的倍数
     */
    public final void drawMultiplier(int x, int y) {
        // Level mode shows 1 and every other mode shows 10.
        int addon = (gameMode == 2 ? 1 : 10);
        String text = "" + addon;

        drawText("" + text, graphics, 0xFFE400, x - (font.stringWidth(text) >> 1), y);
    }

    /**
     * 绘制一个指定的加成类型
     */
    public final void drawItemLabel(int x, int y, int item) {
        int width = 0;

        // 100 is a special value with its own red label instead of an item name.
        if (item == 100) {
            drawText(GameData.bonusTimeLabel, graphics, 0xFF0000, x - (font.stringWidth(GameData.bonusTimeLabel) >> 1), y);
            return;
        }

        // 奖励的物品
        if (item < 6) {
            // Reward items below 6 get the shared prefix itemNames[0]. Names are offset by one
            // because slot 0 is that prefix.
            width = font.stringWidth(GameData.itemNames[0] + GameData.itemNames[item + 1]);
            drawOutlinedText(GameData.itemNames[0] + GameData.itemNames[item + 1], x - (width >> 1), y);
            return;
        }

        drawOutlinedText(GameData.itemNames[item + 1], x - (font.stringWidth(GameData.itemNames[item + 1]) >> 1), y);
    }

    /**
     * 绘制描边文字
     */
    private void drawOutlinedText(String text, int x, int y) {
        // Four diagonal copies, each one pixel off, form the outline. The fill is drawn last so it
        // sits on top.
        drawText(text, graphics, GameData.outlineColor, x - 1, y - 1);
        drawText(text, graphics, GameData.outlineColor, x + 1, y - 1);
        drawText(text, graphics, GameData.outlineColor, x - 1, y + 1);
        drawText(text, graphics, GameData.outlineColor, x + 1, y + 1);
        drawText(text, graphics, GameData.fillColor, x, y);
    }

    /**
     * 显示指定索引的控制提示界面，每个提示只显示一次
     *
     * @param n 控制提示的索引
     */
    private void markDone(byte n) {
        if (!achieved[n]) {
            showScreen(26, GameData.controlHintTexts[n]);
            // Marking and saving right after showing means each hint appears only once, even after
            // a restart.
            achieved[n] = true;

            // 保存游戏数据
            saveGame();
        }
    }

    // Override
    protected final void hideNotify() {
        // 标记为不在运行
        running = false;

        if (screenState == GameData.playState) {
            midlet.pauseGame();
        }
    }

    // Override
    protected final void showNotify() {
        // A return to the screen during play also goes through pauseGame, so play resumes paused.
        if (screenState == GameData.playState) {
            midlet.pauseGame();
        }
    }

    /**
     * 删除一个道具
     * @param item      物体类型
     * @param x         X坐标
     * @param y         Y坐标
     * @return true 删除成功，false 删除失败
     */
    public final boolean removeEntry(short item, int x, int y) {
        if (entries == null) {
            return false;
        }

        // 查找
        for (int i = 0; i < entries.length; i++) {
            // 找到道具索引
            if (entries[i][0] == item) {
                // 在范围内才有效
                if (BaseCanvas.abs(x) <= (y + hitRange) >> 1) {
                    // 删
                    int idx = i;

                    if (entries.length == 1) {
                        entries = null;
                    } else {
                        // entries is replaced by a new, shorter array rather than changed in
                        // place. An empty list is always null, never length 0.
                        short temp[][] 	= new short[entries.length - 1][3];

                        for (int j = 0; j < idx; j++) {
                            temp[j][0] = entries[j][0];
                            temp[j][1] = entries[j][1];
                            temp[j][2] = entries[j][2];
                        }

                        for (int j = idx + 1; j < entries.length; j++) {
                            temp[j - 1][0] = entries[j][0];
                            temp[j - 1][1] = entries[j][1];
                            temp[j - 1][2] = entries[j][2];
                        }

                        entries = temp;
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
    public final void addEntry(short id, short y, short data) {
        // 没有任何道具
        if (entries == null) {
            entries 	= new short[1][3];
            entries[0][0]	= id;
            entries[0][1]	= y;
            entries[0][2]	= 0;
        } else {
            // 添加数据
            short temp[][] 	= new short[entries.length + 1][3];

            // 复制历史数据
            for (int i = 0; i < entries.length; i++) {
                temp[i][0] = entries[i][0];
                temp[i][1] = entries[i][1];
                temp[i][2] = entries[i][2];
            }

            // 添加数据
            temp[entries.length][0] = id;
            temp[entries.length][1] = y;
            // New entries always start with 0 in column 2.
            temp[entries.length][2] = 0;
            entries = temp;
        }
    }

    /**
     * 到达终点时，记录用时情况
     * @param duration  用时
     * @param idx       到达的顺序
     */
    public final void setScore(int duration, int idx) {
        // duration is the total time at arrival. Earlier entries already hold single splits, so
        // subtracting them all leaves this split. For example, totals of 30 then 65 give 30 and
        // 35.
        colors[idx] = duration;

        // 减去之前各段的用时
        if (idx != 0) {
            for (int s = 0; s < idx; s++) {
                colors[idx] -= colors[s];
            }
        }

        // 关卡模式不记录排行榜
        if (gameMode == 2) {
            flagged = false;
            return;
        }

        // 所有成绩都已记录
        if (idx == colors.length - 1) {
            // fadeStep ends as the index of the fastest split.
            fadeStep = 0;

            // 求出最好的成绩
            for (int i = 1; i < colors.length; i++) {
                if (colors[i] < colors[fadeStep]) {
                    fadeStep = (byte) i;
                }
            }

            // 判断该成绩是否在排行榜内，如果在设置记录姓名标志
            for (int i = 0; i < bestScores[hero.themeId].length; i++) {
                // A time qualifies if a slot is empty or holds a slower time. A tie with every
                // filled slot does not qualify.
                if (bestScores[hero.themeId][i] != -1 && bestScores[hero.themeId][i] <= colors[fadeStep]) {
                    continue;
                }

                // 记录要写入的排行榜
                dialogIndex = hero.themeId;
                flagged = true;
                return;
            }

            // 没有打入排行榜
            flagged = false;
        }
    }

    /**
     * 取得玩家车辆前方指定距离处的轨道索引
     * @param item 距离，按两个轨道段计
     */
    public final short readValue(int item) {
        // item counts pairs of segments. For example, 3 gives the segment 6 ahead of the player,
        // wrapped around the track.
        return (short) (hero.wrapIndex(units[0].trackPos + (item << 1)));
    }
}//:~ end of GameScreen-class
