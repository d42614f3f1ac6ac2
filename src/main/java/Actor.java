/*
 * Simulates one race car on a looped track, one 100 ms frame per update() call, using integer
 * arithmetic only. update() runs in a fixed order. It ticks the timers, then reads edge-detected
 * keys for the player or computes a wanted lane for an AI car, then sets speed. It then advances
 * progress point by point, checking pickups and lap crossings on each point, and finally applies
 * curve drift, the homing shell and bumps with units[0]. draw() records the car's screen position,
 * and afterDraw() uses that position for the shell and popups before clearing the visible flag.
 * The mine list is static, so every car shares it, and resetState() on any car empties it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 一辆赛车。玩家的车辆由按键控制，其他车辆自动驾驶。每次 update() 推进一帧（100毫秒）。
 * 所有计算都是整数运算。横向位置以道路单位计，路面宽 RoadScene.scale，中心为0，向右为正。
 */
public final class Actor {

    /** 拾取、地雷和碰撞判定用的车宽 */
    private static final int CAR_WIDTH = 30;
    /** 速度累计到 1 << 6 时前进一个轨道点 */
    private static final int DIST_SHIFT = 6;
    /** 氮气槽满值 */
    private static final int NITRO_FULL = 1000;
    /** 氮气加速5秒，角色3为7秒 */
    private static final int BOOST_FRAMES = 50;
    /**
     * Picked when character == 3, both in startBoost and when draw chooses the flame frame.
     */
    private static final int BOOST_FRAMES_LONG = 70;
    /** 防护罩5秒 */
    private static final int SHIELD_FRAMES = 50;
    /** 时间沙漏减速3秒 */
    private static final int SLOW_FRAMES = 30;
    /** 被炸飞的时间 */
    private static final int BLOWN_FRAMES = 15;
    /** 被龟壳击中后打滑的时间 */
    private static final int SPIN_FRAMES = 10;
    /** 提示文字显示的时间 */
    private static final int POPUP_FRAMES = 12;
    /** 可以冲出路面的距离 */
    private static final int EDGE_MARGIN = 25;
    /** 龟壳每帧追近的轨道点数 */
    private static final int SHELL_STEP = 8;
    /** 龟壳最远的飞行距离 */
    private static final int SHELL_MAX_GAP = 300;

    /** 模式：比赛中 / 已结束 */
    private static final byte MODE_RACE = 1;
    /**
     * mode is only ever compared with MODE_DONE, so any other value behaves as racing.
     */
    private static final byte MODE_DONE = 4;

    /** 金币提示，其余提示值与 drawItemLabel 的参数相同 */
    private static final int POPUP_COIN = 200;

    /** 场上的地雷（与 GameScreen 的道具列表同步）：轨道索引和横向位置 */
    private static int mineTrack[] = new int[24];
    /**
     * Parallel to mineTrack, and only entries below mineCount are live. Removal copies the last
     * entry into the freed index, so order is not kept.
     */
    private static int mineLane[] = new int[24];
    /**
     * Capacity is 24, checked in useItem before a mine is added.
     */
    private static int mineCount = 0;

    /** 轨道上的索引 */
    public int progress = 0;
    /** 横向位置 */
    public int laneOffset = 0;
    /** 背景的横向滚动 */
    public int sideOffset = 0;
    /** 名次，从1开始 */
    public byte rank = 0;
    /** 圈数：0为起跑线前，1..RoadScene.level为比赛中，之后为已完成 */
    public byte lap = 0;
    /** 当前速度 */
    public int speed = 0;
    /** 剩余的氮气加速帧数 */
    public int boostTime = 0;
    /** 道具与瞄准的冷却计数 */
    public int cooldown = 0;
    /** 两个道具槽：[槽][0]为道具(-1为空)，[槽][1]为数量；槽1为当前道具 */
    public byte items[][] = new byte[2][2];
    /** 效果标志：4 被沙漏减速，8 被龟壳攻击 */
    public int stateFlags = 0;
    /** 龟壳飞行状态：[0]飞行中 [1]快速 [2]发射者索引 [3]可见 [4]飞行帧数 */
    public byte shellState[] = new byte[5];
    /** 场景参数，用作电脑车辆摆动的相位（角度） */
    public int swayPhase = 0;
    /** 赛车贴图的索引 */
    public byte carImageIndex = 0;
    /** 车手贴图的索引 */
    public byte driverImageIndex = 0;
    /** 上次绘制时车辆在屏幕上的位置（车底中点） */
    public short screenX = 0;
    public short screenY = 0;

    /**
     * Dereferenced without a null check by update, trackLength and most callbacks, so it must be
     * set before those run.
     */
    private GameScreen screen = null;
    private boolean player = false;
    private byte type = 0;
    private byte character = 0;
    /** 马力、加速度、操控、耐久 */
    private int stats[] = new int[4];

    private byte mode = MODE_RACE;
    /**
     * Set by stop() and cleared only by resetState(). It removes control and forces top speed to 0
     * in updateSpeed.
     */
    private boolean stopping = false;
    /**
     * Grows by 10 per racing frame, so 10 hundredths of a second per 100 ms frame.
     */
    private int raceTime = 0;
    /**
     * Ranges over 0..NITRO_FULL, and startBoost needs it completely full.
     */
    private int nitro = 0;
    /**
     * Holds the leftover of speed below 64, carried between frames so slow speeds still advance
     * eventually.
     */
    private int distAcc = 0;
    /**
     * Lateral units per frame, clamped each frame to ±steerMax.
     */
    private int laneVel = 0;
    /**
     * Ranges over -3..3. draw uses its absolute value as the near turning frame and its sign for
     * mirroring.
     */
    private int lean = 0;
    private int steerHint = 0;
    private int keys = 0;
    /**
     * Compared with keys to find bits newly pressed this frame.
     */
    private int prevKeys = 0;
    /** 猪猪炸弹的目标；GameScreen 在它身上画瞄准框 */
    public Actor target = null;
    /**
     * Read only by updateSpeed, to set the AI pace.
     */
    private int distance = 0;

    private int shieldTime = 0;
    private int slowTime = 0;
    private int blownTime = 0;
    private int spinTime = 0;
    private int bumpTime = 0;
    /**
     * Decays to two thirds each frame in tickEffects.
     */
    private int startDrop = 0;
    /**
     * Track point of the last gate counted. It is reset on each lap crossing so the same gate pays
     * again next lap.
     */
    private int lastGate = -1;

    /**
     * Track points still between the shell and this car. The shell hits when this reaches 0.
     */
    private int shellGap = 0;
    /**
     * Never below 1, because afterDraw divides by it.
     */
    private int shellStartGap = 1;
    private int shellStartLane = 0;

    private int homeLane = 0;
    private boolean homeSet = false;
    /**
     * Percentage applied to an AI car's top speed in updateSpeed. It is also set for the player
     * but not used there.
     */
    private int aiPace = 100;
    private int aiItemDelay = 0;

    /**
     * Ranges over 0..4. With the default of 2, stat() scales by (94 + 6) / 100 and so stays
     * neutral for character 7.
     */
    private int mood = 2;
    private int moodTime = 0;
    private int moodShow = 0;

    /**
     * -1 means none. POPUP_COIN means coin, 100 means time bonus, 7 means nitro, 6 means mine, and
     * any other value is an item id from giveItem.
     */
    private int popupKind = -1;
    private int popupTime = 0;
    private int lapBannerTime = 0;
    /**
     * -1 means idle. Otherwise it counts 0..5, one frame per tick.
     */
    private int explodeFrame = -1;
    private int impactFrame = -1;
    /**
     * Frame counter; its low bits drive blinking and flame cycling.
     */
    private int anim = 0;
    private boolean visible = false;

    /**
     * @param type      车型 0..7
     * @param isPlayer  是否玩家的车辆
     * @param levels    四项改装等级，可以为 null；只在这里读取，不保留引用
     * @param character 车手 0..7
     * @param screen    回调用的游戏画面
     */
    public Actor(byte type, boolean isPlayer, byte[] levels, byte character, GameScreen screen) {
        this.type = type;
        this.player = isPlayer;
        this.character = character;
        this.screen = screen;
        carImageIndex = type;
        driverImageIndex = character;

        // 能力值 = 基础值 + 每级5点
        for (int i = 0; i < stats.length; i++) {
            // Each stat is base plus 5 per level, so base 100 with level 3 gives 115. A short
            // levels array leaves the later stats at their base.
            stats[i] = GameData.carBaseStats[type][i];
            if (levels != null && i < levels.length) {
                stats[i] += levels[i] * 5;
            }
        }

        // 电脑车辆的节奏略有差别
        aiPace = 92 + BaseCanvas.randomInt(0, 9);
        swayPhase = BaseCanvas.randomInt(0, 360);
        // resetState also empties the shared static mine list, which affects every car.
        resetState();
        resetMotion();
    }

    /**
     * 重设比赛状态：圈数、时间、道具、效果。也清空场上的地雷。
     */
    public void resetState() {
        lap = 0;
        raceTime = 0;
        nitro = 0;
        boostTime = 0;
        cooldown = 0;
        for (int i = 0; i < items.length; i++) {
            items[i][0] = -1;
            items[i][1] = 0;
        }
        stateFlags = 0;
        target = null;
        distance = 0;
        mode = MODE_RACE;
        stopping = false;
        shieldTime = 0;
        slowTime = 0;
        blownTime = 0;
        spinTime = 0;
        bumpTime = 0;
        lastGate = -1;
        aiItemDelay = 0;
        mood = 2;
        moodTime = 0;
        moodShow = 0;
        popupKind = -1;
        popupTime = 0;
        lapBannerTime = 0;
        explodeFrame = -1;
        impactFrame = -1;
        keys = 0;
        prevKeys = 0;
        // Static, so this discards the mines dropped by all cars, not just this one.
        mineCount = 0;
    }

    /**
     * 重设运动状态。位置由 GameScreen.layoutUnits 之后设置。
     */
    public void resetMotion() {
        // progress and laneOffset are left untouched; only motion, shell and AI lane state are
        // cleared.
        speed = 0;
        distAcc = 0;
        laneVel = 0;
        lean = 0;
        steerHint = 0;
        startDrop = 0;
        sideOffset = 0;
        for (int i = 0; i < shellState.length; i++) {
            shellState[i] = 0;
        }
        shellGap = 0;
        // Makes aiLane take the current laneOffset as the new home lane on its next call.
        homeSet = false;
        anim = 0;
        visible = false;
    }

    /** 镜头的横向位置，必须与绘制车辆时用的 laneOffset 一致 */
    public int getCameraX() {
        return laneOffset;
    }

    /** 近处路面的下沉量（颠簸），最大10 */
    public int getStartDrop() {
        return startDrop;
    }

    /**
     * 车身的倾斜方向：1 直行，2 右，4 左
     */
    public void setSteering(byte state) {
        // Maps 4 to -1, 2 to 1 and anything else to 0. update uses this hint as lean only while
        // |laneVel| is 1 or less.
        steerHint = state == 4 ? -1 : (state == 2 ? 1 : 0);
    }

    /** 与玩家的纵向距离（轨道点，正数为在玩家前面），0 表示不需要 */
    public void setDistance(int d) {
        distance = d;
    }

    /** 比赛用时，单位1/100秒 */
    public int getRaceTime() {
        return raceTime;
    }

    /** 氮气加速时的最高速度（马力） */
    public int maxSpeed() {
        return stat(0);
    }

    /** 速度是否超过平时的最高速度 */
    public boolean isBoosting() {
        // Cruise is four fifths of horsepower; with horsepower 200, any speed above 160 counts as
        // boosting.
        return speed > cruiseSpeed();
    }

    /** 氮气槽 0..100 */
    public int nitroPercent() {
        // For example, nitro 750 gives 750 * 100 / 1000 = 75.
        return nitro * 100 / NITRO_FULL;
    }

    /** 氮气加速是否正在进行 */
    public boolean isNitroActive() {
        return boostTime > 0;
    }

    /** 猪猪炸弹的目标 */
    public void setTarget(Actor a) {
        target = (a == this) ? null : a;
    }

    /** 比赛完成的百分比，100 表示已跑完全部圈数 */
    public int completionPercent() {
        // A lap count below 1 is treated as 1. Example: 3 laps, length 1000, lap 2, progress 500
        // gives (1000 + 500) * 100 / 3000 = 50. The result stays at 99 or below until lap passes
        // the count.
        int laps = RoadScene.lapCount < 1 ? 1 : RoadScene.lapCount;
        if (lap > laps) {
            return 100;
        }
        int len = trackLength();
        if (lap == 0 || len <= 0) {
            return 0;
        }
        int p = ((lap - 1) * len + progress) * 100 / (len * laps);
        return p > 99 ? 99 : p;
    }

    /** 驾驶模式：1 比赛中，4 已结束（不再操控） */
    public void setMode(byte m) {
        mode = m;
        // Speed is not zeroed here; updateSpeed drops top to 0 in this mode and brakes the car
        // down over the following frames.
        if (m == MODE_DONE) {
            boostTime = 0;
            laneVel = 0;
        }
    }

    /** 刹车直到停下，不再接受操控 */
    public void stop() {
        stopping = true;
        boostTime = 0;
        // Clearing keys drops any held input. update also ignores keys while stopping.
        keys = 0;
    }

    /**
     * 施加一个效果：1 被沙漏减速3秒，2 被炸飞，3 被击中打滑
     */
    public void applyEffect(int action) {
        // Unlike attacked(), these cases ignore the shield and the finished check. Flag 4 is
        // cleared by tickEffects once slowTime reaches 0.
        switch (action) {
            case 1:
                slowTime = SLOW_FRAMES;
                stateFlags |= 4;
                break;
            case 2:
                blowUp();
                break;
            case 3:
                spinOut();
                break;
            default:
                break;
        }
    }

    /**
     * 开始一次龟壳攻击（由 GameScreen.fireShell 调用）
     *
     * @param visible 是否绘制飞行中的龟壳
     * @param gap     龟壳与本车的距离
     * @param shooter 发射者在 units 中的索引
     * @param fast    目标较远时加快飞行
     */
    public void beginShellAttack(boolean visible, short gap, short shooter, boolean fast) {
        Actor[] units = screen.units;
        int g = gap;
        shellStartLane = laneOffset;
        if (units != null && shooter >= 0 && shooter < units.length) {
            // 用发射者的实际位置重新求前向距离
            g = wrapTrack(progress - units[shooter].progress);
            shellStartLane = units[shooter].laneOffset;
        }
        // Clamping to 1..300 keeps the afterDraw divisor positive. It also bounds the flight to at
        // most 38 frames at 8 points per frame, or 19 frames when fast.
        if (g < 1) {
            g = 1;
        }
        if (g > SHELL_MAX_GAP) {
            g = SHELL_MAX_GAP;
        }
        shellGap = g;
        shellStartGap = g;
        shellState[0] = 1;
        shellState[1] = (byte) (fast ? 1 : 0);
        shellState[2] = (byte) shooter;
        shellState[3] = (byte) (visible ? 1 : 0);
        shellState[4] = 0;
        // Flag 8 is cleared by updateShell when the shell arrives.
        stateFlags |= 8;
    }

    /**
     * 玩家的按键：0x1 氮气，0x2 刹车，0x4 左，0x8 右，0x10 使用道具，0x20/0x40 切换道具
     */
    public void setKeys(int keyFlags) {
        // Stored raw; update derives press edges from it, so holding a key fires boost, item or
        // switch only once.
        keys = keyFlags;
    }

    /**
     * 推进一帧
     */
    public void update() {
        RoadScene road = screen.road;
        int len = trackLength();
        // With no road the whole frame is skipped, including timers and cooldown.
        if (road == null || len <= 0) {
            return;
        }
        // Lap 0, before the first crossing, also counts as racing, so time and nitro already run
        // then.
        boolean racing = lap <= RoadScene.lapCount && mode != MODE_DONE;
        anim++;
        if (racing) {
            raceTime += 10;
            // 氮气槽随时间增长，角色0更快
            if (boostTime == 0 && nitro < NITRO_FULL) {
                // The tank refills only while not boosting. At 4 per frame it takes 250 frames (25
                // s); at 6 per frame it takes 167 frames.
                nitro += character == 0 ? 6 : 4;
                if (nitro > NITRO_FULL) {
                    nitro = NITRO_FULL;
                }
            }
        }
        if (cooldown > 0) {
            cooldown--;
        }
        tickEffects();

        // Bits set now but not set last frame.
        int pressed = keys & ~prevKeys;
        prevKeys = keys;
        int steer = 0;
        boolean brake = false;
        // Blown, spinning, stopping or finished cars get no steering, keys or AI input.
        boolean control = racing && !stopping && blownTime == 0 && spinTime == 0;
        // Handling scaled by speed capped at 120. With handling 60 at speed 100 this gives 6000 /
        // 1200 = 5; a stopped car gets 0 and cannot move sideways.
        int steerMax = stat(2) * (speed < 120 ? speed : 120) / 1200;

        if (control && player) {
            if ((keys & 0x4) != 0) {
                steer = -1;
            } else if ((keys & 0x8) != 0) {
                steer = 1;
            }
            brake = (keys & 0x2) != 0;
            if ((pressed & 0x1) != 0) {
                startBoost();
            }
            if ((pressed & 0x10) != 0) {
                useItem();
            }
            // Either switch key (0x20 or 0x40) swaps the two slots.
            if ((pressed & 0x60) != 0) {
                switchItems();
            }
        }

        // 横向速度
        if (!control) {
            // Halving with truncation toward zero brings ±1 to 0, so the velocity dies out.
            laneVel = laneVel / 2;
        } else if (player) {
            if (steer != 0) {
                // With steerMax 5 this adds 2 per frame until the clamp below holds it at 5.
                laneVel += steer * (steerMax / 3 + 1);
            } else {
                laneVel = laneVel / 2;
            }
        } else {
            // Moves half the remaining distance to the AI's wanted lane, still subject to the
            // steerMax clamp.
            laneVel = (aiLane(road) - laneOffset) / 2;
            aiActions(road);
        }
        if (laneVel > steerMax) {
            laneVel = steerMax;
        } else if (laneVel < -steerMax) {
            laneVel = -steerMax;
        }

        updateSpeed(brake);

        // 沿轨道前进，逐点检查拾取物
        int from = progress;
        distAcc += speed;
        // Each 64 accumulated speed units is one track point. At speed 100 from 0: 1 step with 36
        // left over, then 136 gives 2 steps with 8 left.
        int steps = distAcc >> DIST_SHIFT;
        distAcc -= steps << DIST_SHIFT;
        for (int i = 0; i < steps; i++) {
            progress++;
            // Wrapping past the end calls crossLine, which takes lap from 0 to 1 at the first
            // crossing.
            if (progress >= len) {
                progress -= len;
                crossLine();
            }
            if (lap >= 1 && lap <= RoadScene.lapCount) {
                // Every point passed is checked, so a fast car cannot jump over a pickup.
                touchPoint(road, progress);
            }
        }

        // 弯道的离心漂移：航向左转时向右甩
        int drift = 0;
        if (steps > 0 && blownTime == 0) {
            int d = road.headingAt(progress) - road.headingAt(from);
            // Normalises the heading change into -180..180 so a wrap from 359 to 1 reads as +2.
            while (d > 180) {
                d -= 360;
            }
            while (d < -180) {
                d += 360;
            }
            // With d = 10, speed 120 and handling 60, drift is 10 * 120 * 5 / 360 = 16 lane units
            // this frame.
            drift = d * speed * 5 / (stat(2) * 6);
        }
        laneOffset += laneVel + drift;
        clampLane();

        // 车身倾斜
        int full = stat(2) / 10 + 1;
        if (laneVel > 1 || laneVel < -1) {
            int m = BaseCanvas.abs(laneVel) * 3 / full + 1;
            if (m > 3) {
                m = 3;
            }
            lean = laneVel < 0 ? -m : m;
        } else {
            lean = steerHint;
        }

        // Runs every frame, even outside control; attacked() itself ignores hits once the car has
        // finished.
        updateShell();
        if (!player) {
            // Only AI cars run the bump test, against units[0], so each pair is tested from the AI
            // side.
            bumpPlayer(len);
        }
        // 冲出路面时颠簸
        if (player && offRoad() && speed > 40) {
            // Alternates 0 and 3 by frame parity while the player is off road above speed 40.
            startDrop = (anim & 1) * 3;
        }
        // An arithmetic shift by 3, so it rounds toward negative infinity for lanes left of
        // centre.
        sideOffset = laneOffset >> 3;
    }

    /**
     * 绘制车辆。(x, y) 为车底中点，row 为所在的道路行（0最近）。
     */
    public void draw(Graphics g, int x, int y, int row, Image car, Image driver, Image wheelImage, Image b, Image c,
                     Image d, Image flameImage, Image moodImage, Image g2, Image badgeImage) {
        visible = true;
        // Kept for afterDraw, which positions the popup from these values.
        screenX = (short) x;
        screenY = (short) y;

        // 按 trackThresholds 分为4个尺寸段，近处用4个转向帧，远处各用一帧
        int band = 0;
        // band counts the thresholds that row has reached, so near rows get band 0.
        while (band < GameData.trackThresholds.length && row >= GameData.trackThresholds[band]) {
            band++;
        }
        // Band 0 uses frames 0..3 by lean; band b above 0 uses frame 3 + b, so each body table
        // needs 4 frames plus one per extra band.
        int frame = band == 0 ? BaseCanvas.abs(lean) : 3 + band;
        boolean mirror = lean < 0;
        if (spinTime > 0) {
            mirror = (anim & 1) != 0;
        }
        // The jump is halved per band, so farther cars rise less on screen.
        int baseY = y - (jumpHeight() >> band);

        short body[] = GameData.carBodyRects[type][frame];
        int bw = body[2];
        int bh = body[3];
        int bx = x - (bw >> 1);
        int by = baseY - bh;

        // 氮气火焰在车后
        if (player && boostTime > 0) {
            // Frame 0 shows only in the first two boost frames; after that the flame cycles
            // through 1..4 with anim.
            int k = boostTime > (character == 3 ? BOOST_FRAMES_LONG : BOOST_FRAMES) - 2 ? 0 : 1 + (anim & 3);
            short fr[] = GameData.boostFlameRects[k];
            blit(g, flameImage, fr[0], fr[1], fr[2], fr[3], x - (fr[2] >> 1), baseY - fr[3], false);
        }

        // 车手坐在车身的挂点上，先画，被车身挡住下半部分
        byte dr[] = GameData.driverRects[character][frame];
        int dw = dr[2];
        int dh = dr[3];
        // body[4..5] is the driver anchor inside the body. It is mirrored across the body width
        // when flipped.
        int ax = mirror ? bw - body[4] : body[4];
        int driverTop = by + body[5] - dh;
        // Masking with 0xFF reads the byte source x as unsigned, so values above 127 work.
        blit(g, driver, dr[0] & 0xFF, dr[1], dw, dh, bx + ax - (dw >> 1), driverTop, mirror);
        blit(g, car, body[0], body[1], bw, bh, bx, by, mirror);

        // 车轮：每三个值为 (wheelSpriteRects 索引, x, y)
        byte wheels[] = GameData.wheelPositions[type][frame];
        for (int i = 0; i + 2 < wheels.length; i += 3) {
            byte wr[] = GameData.wheelSpriteRects[wheels[i]];
            // Mirrored wheels move to bw - x - width so they stay inside the flipped body.
            int wx = mirror ? bw - wheels[i + 1] - wr[2] : wheels[i + 1];
            blit(g, wheelImage, wr[0], wr[1], wr[2], wr[3], bx + wx, by + wheels[i + 2], mirror);
        }
        // The higher of driver top and body top; badges and the mood stack above it.
        int top = driverTop < by ? driverTop : by;

        // 对手头上的名次徽章
        if (!player && band <= 1 && rank >= 1 && rank < GameData.rankBadgeRects.length) {
            // Entry 0 is the badge background and entry rank is the digit drawn centred inside it.
            byte badgeRect[] = GameData.rankBadgeRects[0];
            byte digitRect[] = GameData.rankBadgeRects[rank];
            int nx = x - (badgeRect[2] >> 1);
            int ny = top - 2 - badgeRect[3];
            blit(g, badgeImage, badgeRect[0], badgeRect[1], badgeRect[2], badgeRect[3], nx, ny, false);
            blit(g, badgeImage, digitRect[0], digitRect[1], digitRect[2], digitRect[3], x - (digitRect[2] >> 1), ny + ((badgeRect[3] - digitRect[3]) >> 1), false);
        }

        // 角色7的心情
        if (player && character == 7 && moodShow > 0) {
            byte labelRect[] = GameData.moodRects[0];
            // Entry 0 is the label and 1 + mood is the face, so mood 0..4 needs six entries.
            byte moodRect[] = GameData.moodRects[1 + mood];
            int my = top - 4 - labelRect[3] - moodRect[3];
            blit(g, moodImage, labelRect[0], labelRect[1], labelRect[2], labelRect[3], x - (labelRect[2] >> 1), my, false);
            blit(g, moodImage, moodRect[0], moodRect[1], moodRect[2], moodRect[3], x - (moodRect[2] >> 1), my + labelRect[3], false);
        }

        // 防护罩
        if (shieldTime > 0 && band <= 1 && (shieldTime > 10 || (anim & 1) == 0)) {
            byte seq[] = GameData.frameSequences[0];
            screen.drawEffect(x, baseY - (bh >> 1), seq[anim % seq.length]);
        }
        // 被击中的冲击
        if (impactFrame >= 0 && band <= 2) {
            // tickEffects resets impactFrame to -1 at the sequence length, which keeps this index
            // in bounds.
            screen.drawEffect(x, baseY - (bh >> 1), GameData.frameSequences[2][impactFrame]);
        }
        // 爆炸：近处用大图，远处用小图
        if (explodeFrame >= 0) {
            screen.drawExplosion(x, y, band <= 1 ? 0 : 1, explodeFrame);
        }
    }

    /**
     * 所有行绘制完后调用：飞行中的龟壳、玩家的提示文字
     */
    public void afterDraw() {
        RoadScene road = screen.road;
        if (road != null && shellState[0] != 0 && shellState[3] != 0) {
            // Linear from the shooter's lane at launch to this car's lane at arrival. With start
            // gap 100, gap 50, start lane 40 and lane 0: 0 + 40 * 50 / 100 = 20.
            int lane = laneOffset + (shellStartLane - laneOffset) * shellGap / shellStartGap;
            byte seq[] = GameData.frameSequences[4];
            // The shell is drawn shellGap points behind this car, wrapped. Masking keeps the frame
            // index non-negative.
            screen.drawShell(road.wrapIndex(progress - shellGap), seq[(shellState[4] & 0x7F) % seq.length], lane);
        }
        if (player) {
            // 被减速时闪烁沙漏图标
            if (slowTime > 0 && (anim & 2) == 0) {
                // Bit 1 of anim gives two frames on and two frames off.
                screen.drawOverlay(0);
            }
            if (popupKind >= 0 && popupTime > 0) {
                // Rises 2 px per frame: from 70 above the car at popupTime 12 to 92 above it at
                // popupTime 1.
                int py = screenY - 70 - ((POPUP_FRAMES - popupTime) << 1);
                if (popupKind == POPUP_COIN) {
                    screen.drawCoinValue(screenX, py);
                } else {
                    // 100 is the time-bonus popup set by hitMarker in touchPoint.
                    if (popupKind == 100) {
                        screen.drawArrow(screenX, py, 3);
                    }
                    screen.drawItemLabel(screenX, py, popupKind);
                }
            }
        }
        // Cleared so that only a draw in the next frame sets it again.
        visible = false;
    }

    // ---- 内部 ----

    /** 受心情影响的能力值 */
    private int stat(int i) {
        if (character == 7) {
            // For character 7, mood 0 scales 200 to 200 * 94 / 100 = 188, and mood 4 scales it to
            // 212.
            return stats[i] * (94 + mood * 3) / 100;
        }
        return stats[i];
    }

    /** 平时的最高速度 */
    private int cruiseSpeed() {
        return stat(0) * 4 / 5;
    }

    private int trackLength() {
        return screen.road == null ? 0 : screen.road.getTrackLength();
    }

    private int wrapTrack(int p) {
        int len = trackLength();
        if (len <= 0) {
            return p;
        }
        // Java's % keeps the sign of p, so negatives are shifted up; with length 1000, -30 becomes
        // 970.
        p %= len;
        return p < 0 ? p + len : p;
    }

    private boolean offRoad() {
        // Counts as off road from 10 units inside the edge, while clampLane lets the car go
        // EDGE_MARGIN beyond the edge.
        return BaseCanvas.abs(laneOffset) > RoadScene.getHalfScale() - 10;
    }

    private void clampLane() {
        int limit = RoadScene.getHalfScale() + EDGE_MARGIN;
        if (laneOffset > limit) {
            laneOffset = limit;
            // Hitting the limit also kills lateral velocity, so the car does not keep pressing
            // outward.
            laneVel = 0;
        } else if (laneOffset < -limit) {
            laneOffset = -limit;
            laneVel = 0;
        }
    }

    private void tickEffects() {
        if (boostTime > 0) {
            boostTime--;
        }
        if (shieldTime > 0) {
            shieldTime--;
        }
        if (slowTime > 0) {
            slowTime--;
        }
        // Checked even when slowTime was already 0, so flag 4 can never outlive the slow.
        if (slowTime == 0) {
            stateFlags &= ~4;
        }
        if (blownTime > 0) {
            blownTime--;
        }
        if (spinTime > 0) {
            spinTime--;
        }
        if (bumpTime > 0) {
            bumpTime--;
        }
        // Decays 10 to 6, 4, 2, 1, 0 over five frames.
        startDrop = startDrop * 2 / 3;
        // The explosion plays frames 0..5, then resets to -1.
        if (explodeFrame >= 0 && ++explodeFrame > 5) {
            explodeFrame = -1;
        }
        if (impactFrame >= 0 && ++impactFrame >= GameData.frameSequences[2].length) {
            impactFrame = -1;
        }
        if (popupTime > 0 && --popupTime == 0) {
            popupKind = -1;
        }
        // 圈数提示显示2秒
        if (lapBannerTime > 0 && --lapBannerTime == 0 && GameScreen.announcedLap == lap) {
            GameScreen.announcedLap = -1;
        }
        if (moodShow > 0) {
            moodShow--;
        }
        // 角色7：心情每10秒变化一次
        if (character == 7 && ++moodTime >= 100) {
            moodTime = 0;
            mood += BaseCanvas.randomInt(-1, 2);
            mood = mood < 0 ? 0 : (mood > 4 ? 4 : mood);
            moodShow = 20;
        }
    }

    private void updateSpeed(boolean brake) {
        int cruise = cruiseSpeed();
        int top = boostTime > 0 ? maxSpeed() : cruise;
        if (!player) {
            // 与玩家接近时追赶或放慢
            int pace = aiPace;
            // More than 10 points behind the player raises the pace by 8%; more than 40 ahead
            // lowers it by 6%. With pace 95 behind and top 160, top becomes 160 * 103 / 100 = 164.
            if (distance < -10) {
                pace += 8;
            } else if (distance > 40) {
                pace -= 6;
            }
            top = top * pace / 100;
        }
        // These cuts stack: off road gives 3/5, slowed gives 1/2 and spinning gives 1/3, all
        // applied in sequence.
        if (offRoad()) {
            top = top * 3 / 5;
        }
        if (slowTime > 0) {
            top >>= 1;
        }
        if (spinTime > 0) {
            top /= 3;
        }
        if (blownTime > 0 || stopping || mode == MODE_DONE || lap > RoadScene.lapCount) {
            top = 0;
        }

        // Acceleration is stat 1 / 30, halved plus 1 above three quarters of cruise. A boost
        // replaces it with a sixth of horsepower.
        int accel = stat(1) / 30;
        if (speed > cruise * 3 / 4) {
            accel = (accel >> 1) + 1;
        }
        if (boostTime > 0) {
            accel = maxSpeed() / 6;
        }
        if (brake) {
            // Braking ignores top and removes a fixed amount each frame.
            speed -= stat(1) / 12 + 4;
        } else if (speed < top) {
            speed += accel;
            if (speed > top) {
                speed = top;
            }
        } else if (speed > top) {
            // Sheds a quarter of the excess, at least 4; speed 200 with top 160 drops by 10 to
            // 190.
            int dec = (speed - top) >> 2;
            speed -= dec < 4 ? 4 : dec;
            if (speed < top) {
                speed = top;
            }
        }
        if (speed < 0) {
            speed = 0;
        }
    }

    /** 越过终点线 */
    private void crossLine() {
        // A finished car gains no more laps.
        if (lap > RoadScene.lapCount) {
            return;
        }
        int done = lap;
        lap++;
        lastGate = -1;
        if (player) {
            // 记录刚跑完一圈时的总用时
            if (done >= 1) {
                // Crossing from lap 0 records nothing; otherwise the finished lap's zero-based
                // index is passed with the total time so far.
                screen.recordLap(raceTime, done - 1);
            }
            // lapTexts 只有 "1".."3"
            if (lap <= RoadScene.lapCount && lap <= 3) {
                GameScreen.announcedLap = lap;
                lapBannerTime = 20;
            }
        }
        // Finishing sets the done mode and stops the car; only the player's finish opens the
        // results.
        if (lap > RoadScene.lapCount) {
            mode = MODE_DONE;
            stop();
            if (player) {
                screen.showLapResults();
            }
        }
    }

    /** 检查经过的一个轨道点上的金币、道具箱、奖励时间、加速门和地雷 */
    private void touchPoint(RoadScene road, int p) {
        // Only the player collects coins. In game mode 2 they are counted in missionCounts[1],
        // capped at 127, instead of being added as coins.
        if (player && road.hitCoin(lap, p, laneOffset, CAR_WIDTH)) {
            if (screen.gameMode == 2) {
                if (screen.missionCounts[1] < 127) {
                    screen.missionCounts[1]++;
                }
            } else {
                screen.addCoins(10);
            }
            popup(POPUP_COIN);
        }
        // The last argument tells the road whether both slots are full. An item is granted only
        // when the call returns true.
        if (road.collectBonus(p, laneOffset, CAR_WIDTH, items[0][0] != -1 && items[1][0] != -1)) {
            giveItem();
        }
        if (player && road.hitMarker(p, laneOffset, CAR_WIDTH)) {
            // Takes 300 hundredths (3 s) off the race time, floored at 0.
            raceTime = raceTime > 300 ? raceTime - 300 : 0;
            popup(100);
        }
        // 加速门在该点上每次都会命中，同一个门只算一次
        if (p != lastGate && road.hitGate(p, laneOffset, CAR_WIDTH)) {
            lastGate = p;
            // A gate adds 150, which is 15% of the tank.
            nitro += 150;
            if (nitro > NITRO_FULL) {
                nitro = NITRO_FULL;
            }
            if (player) {
                popup(7);
            }
        }
        for (int i = 0; i < mineCount; i++) {
            if (mineTrack[i] != p) {
                continue;
            }
            int dx = laneOffset - mineLane[i];
            // A mine triggers within (30 + 40) / 2 = 35 lateral units.
            if (BaseCanvas.abs(dx) > (CAR_WIDTH + 40) >> 1) {
                continue;
            }
            boolean hit = screen.removeMine((short) p, dx, CAR_WIDTH);
            // The local entry is dropped whether or not screen reports a hit. The return means at
            // most one mine is handled per point.
            mineCount--;
            mineTrack[i] = mineTrack[mineCount];
            mineLane[i] = mineLane[mineCount];
            if (hit) {
                attacked(null, true);
            }
            return;
        }
    }

    /** 从道具箱得到道具：种类按名次和车辆数，数量按角色 */
    private void giveItem() {
        int n = screen.units == null ? 0 : screen.units.length;
        int row = 0;
        if (n >= 2) {
            // The odds table is picked by car count, using the last table when there are more
            // cars. The row within it is picked by rank, clamped to its length.
            byte odds[] = GameData.itemOddsByRank[n - 2 < GameData.itemOddsByRank.length ? n - 2 : GameData.itemOddsByRank.length - 1];
            int r = rank - 1;
            r = r < 0 ? 0 : (r >= odds.length ? odds.length - 1 : r);
            row = odds[r];
        }
        byte chance[] = GameData.itemOdds[row];
        int roll = BaseCanvas.randomInt(0, 100);
        int id = chance.length - 1;
        // The thresholds are cumulative: the first one above the roll picks the id, and a roll
        // past them all gives the last id.
        for (int i = 0; i < chance.length; i++) {
            if (roll < chance[i]) {
                id = i;
                break;
            }
        }

        // 数量：角色1用第二组几率
        int base = character == 1 ? 3 : 0;
        roll = BaseCanvas.randomInt(0, 100);
        int count = 3;
        for (int k = 0; k < 3; k++) {
            // The same cumulative scheme over three thresholds gives counts 1..3, defaulting to 3.
            if (roll < GameData.itemCountOdds[base + k]) {
                count = k + 1;
                break;
            }
        }
        byte range[] = GameData.itemCountRanges[id];
        // 角色6：攻击型道具数量最大
        if (character == 6 && (id == 2 || id == 4 || id == 5)) {
            count = range[1];
        }
        count = count < range[0] ? range[0] : (count > range[1] ? range[1] : count);

        // A new item fills slot 1 if it is empty; otherwise it overwrites slot 0.
        int slot = items[1][0] == -1 ? 1 : 0;
        items[slot][0] = (byte) id;
        items[slot][1] = (byte) count;
        // Also resets the AI's wait before using items.
        aiItemDelay = 5 + BaseCanvas.randomInt(0, 15);
        if (player) {
            popup(id);
        }
    }

    /** 交换两个道具槽 */
    private void switchItems() {
        byte id = items[0][0];
        byte count = items[0][1];
        items[0][0] = items[1][0];
        items[0][1] = items[1][1];
        items[1][0] = id;
        items[1][1] = count;
    }

    /** 使用槽1的道具 */
    private void useItem() {
        // Ids are 0 shield, 1 half tank of nitro, 2 strike the target, 3 slow others, 4 shell and
        // 5 mine. Each return leaves the item unspent.
        switch (items[1][0]) {
            case 0:
                shieldTime = SHIELD_FRAMES;
                break;
            case 1:
                nitro += NITRO_FULL / 2;
                if (nitro > NITRO_FULL) {
                    nitro = NITRO_FULL;
                }
                if (player) {
                    popup(7);
                }
                break;
            case 2:
                // 没有瞄准目标时保留道具
                if (!targetInRange()) {
                    return;
                }
                // A target strike is a blast, so the target is blown up unless shielded.
                target.attacked(this, true);
                break;
            case 3:
                screen.slowOthers(this);
                screen.fillSlot(2);
                break;
            case 4:
                if (screen.units == null || screen.units.length < 2) {
                    return;
                }
                // 最后一个参数传发射者的索引，beginShellAttack 用它求距离和起点
                screen.fireShell(rank, character == 2, true, progress, (short) indexOf());
                break;
            case 5:
                if (mineCount >= mineTrack.length) {
                    return;
                }
                // The mine goes one point behind the car, so the dropping car has already passed
                // it.
                int p = wrapTrack(progress - 1);
                screen.addMine((short) p, (short) laneOffset, (short) 0);
                mineTrack[mineCount] = p;
                mineLane[mineCount] = laneOffset;
                mineCount++;
                if (player) {
                    popup(6);
                }
                break;
            default:
                return;
        }
        // One use is spent; an emptied slot 1 takes the item from slot 0.
        items[1][1]--;
        if (items[1][1] <= 0) {
            items[1][0] = -1;
            items[1][1] = 0;
            // 槽1用完后换上槽0的道具
            if (items[0][0] != -1) {
                switchItems();
            }
        }
    }

    private void startBoost() {
        // Needs a full tank and no running boost; it empties the tank.
        if (nitro < NITRO_FULL || boostTime > 0) {
            return;
        }
        nitro = 0;
        boostTime = character == 3 ? BOOST_FRAMES_LONG : BOOST_FRAMES;
    }

    /** 目标在前方1..25个轨道点内并且还在比赛 */
    private boolean targetInRange() {
        if (target == null || target == this || target.lap > RoadScene.lapCount || target.blownTime > 0) {
            return false;
        }
        // A target on the same track point gives gap 0 and is out of range.
        int gap = wrapTrack(target.progress - progress);
        return gap >= 1 && gap <= 25;
    }

    /**
     * 受到攻击
     *
     * @param by    攻击者，地雷为 null
     * @param blast true 为炸飞（炸弹、地雷），false 为打滑（龟壳）
     */
    private void attacked(Actor by, boolean blast) {
        // Finished cars cannot be hit.
        if (lap > RoadScene.lapCount) {
            return;
        }
        // 防护罩，角色4有几率自动开启
        if (shieldTime == 0 && character == 4 && BaseCanvas.randomInt(0, 100) < 30) {
            shieldTime = SHIELD_FRAMES;
        }
        if (shieldTime > 0) {
            if (player) {
                screen.fillSlot(0);
            }
            return;
        }
        if (blast) {
            blowUp();
        } else {
            spinOut();
        }
        // Only hits credited to the player fill slot 1 and count toward missionCounts[2].
        if (by != null && by.player) {
            screen.fillSlot(1);
            if (screen.gameMode == 2 && screen.missionCounts[2] < 127) {
                screen.missionCounts[2]++;
            }
        }
    }

    private void blowUp() {
        blownTime = BLOWN_FRAMES;
        explodeFrame = 0;
        // Speed drops to a third, and boost and lateral motion stop.
        speed = speed / 3;
        boostTime = 0;
        laneVel = 0;
        if (player) {
            startDrop = 10;
        }
    }

    private void spinOut() {
        spinTime = SPIN_FRAMES;
        impactFrame = 0;
        // Unlike blowUp, laneVel is kept, but lost control halves it every frame.
        speed = speed / 2;
        boostTime = 0;
        if (player) {
            startDrop = 6;
        }
    }

    /** 龟壳追近，到达时命中 */
    private void updateShell() {
        if (shellState[0] == 0) {
            return;
        }
        // Capped so the byte frame counter stays positive.
        if (shellState[4] < 127) {
            shellState[4]++;
        }
        // Moves 8 points per frame, or 16 when fast.
        shellGap -= shellState[1] != 0 ? SHELL_STEP * 2 : SHELL_STEP;
        if (shellGap > 0) {
            return;
        }
        shellGap = 0;
        shellState[0] = 0;
        stateFlags &= ~8;
        Actor[] units = screen.units;
        int s = shellState[2];
        // An out-of-range shooter index means the hit has no attacker and gives no credit.
        attacked(units != null && s >= 0 && s < units.length ? units[s] : null, false);
    }

    /** 电脑车辆与玩家车辆相撞 */
    private void bumpPlayer(int len) {
        Actor[] units = screen.units;
        // units[0] is treated as the player car.
        Actor p = units == null ? null : units[0];
        if (p == null || p == this || bumpTime > 0 || p.bumpTime > 0 || blownTime > 0 || p.blownTime > 0
                || lap > RoadScene.lapCount || p.lap > RoadScene.lapCount) {
            return;
        }
        // Longitudinal gap including laps. A bump needs it within ±1 point and the lateral gap
        // under 36.
        int d = (lap - p.lap) * len + progress - p.progress;
        int dx = laneOffset - p.laneOffset;
        if (d < -1 || d > 1 || BaseCanvas.abs(dx) >= CAR_WIDTH + 6) {
            return;
        }
        int ownDurability = durability();
        int playerDurability = p.durability();
        // Each car is pushed away from the other; if they are perfectly aligned the side is
        // random.
        int dir = dx > 0 ? 1 : (dx < 0 ? -1 : (BaseCanvas.randomInt(0, 2) == 0 ? -1 : 1));
        // The push is split by the other car's durability. With dx 10 and equal durability, 36
        // splits into 18 each way. Speed loss is 7500 / durability, so 75 at durability 100.
        int shove = CAR_WIDTH + 16 - BaseCanvas.abs(dx);
        // 有防护罩的一方不受影响
        if (shieldTime == 0) {
            laneOffset += dir * shove * playerDurability / (ownDurability + playerDurability);
            speed -= 30 * 250 / ownDurability;
        }
        if (p.shieldTime == 0) {
            p.laneOffset -= dir * shove * ownDurability / (ownDurability + playerDurability);
            p.speed -= 30 * 250 / playerDurability;
            p.startDrop = 6;
        }
        // 后面的车速度不超过前面的车
        Actor rear = d > 0 ? p : this;
        Actor front = d > 0 ? this : p;
        if (rear.shieldTime == 0 && rear.speed > front.speed) {
            rear.speed = front.speed;
        }
        if (speed < 0) {
            speed = 0;
        }
        if (p.speed < 0) {
            p.speed = 0;
        }
        clampLane();
        p.clampLane();
        // Both cars get 5 frames without further bumps.
        bumpTime = 5;
        p.bumpTime = 5;
        p.impactFrame = 0;
        if (screen.gameMode == 2 && screen.missionCounts[0] < 127) {
            screen.missionCounts[0]++;
        }
    }

    /** 耐久，角色5有几率达到最大 */
    private int durability() {
        // Each call rolls separately, so either car in a bump can get 999.
        if (character == 5 && BaseCanvas.randomInt(0, 100) < 30) {
            return 999;
        }
        return stat(3);
    }

    /** 电脑车辆想要的横向位置 */
    private int aiLane(RoadScene road) {
        if (!homeSet) {
            homeLane = laneOffset;
            homeSet = true;
        }
        // 沿自己的车道轻微摆动
        int wantedLane = homeLane + ((RoadScene.sinDegrees(swayPhase + (progress << 1)) * 30) >> 16);
        // 前方弯道：2 左弯，1 右弯，靠向内侧
        int turn = road.turnDirection(progress + 6, 0);
        if (turn == 2) {
            wantedLane -= 40;
        } else if (turn == 1) {
            wantedLane += 40;
        }
        // 避开前方的地雷
        for (int i = 0; i < mineCount; i++) {
            int ahead = wrapTrack(mineTrack[i] - progress);
            // A mine 1..7 points ahead within 45 units sends the car 50 units past it, on the side
            // it already favours.
            if (ahead > 0 && ahead < 8 && BaseCanvas.abs(wantedLane - mineLane[i]) < 45) {
                wantedLane = mineLane[i] + (wantedLane > mineLane[i] ? 50 : -50);
            }
        }
        // Stays 20 units inside the edge, so AI cars never reach the off-road band.
        int limit = RoadScene.getHalfScale() - 20;
        return wantedLane > limit ? limit : (wantedLane < -limit ? -limit : wantedLane);
    }

    /** 电脑车辆使用氮气和道具 */
    private void aiActions(RoadScene road) {
        // Boosts only with a full tank on a point with no turn, passing a randomInt(0, 10) < 3
        // roll each frame.
        if (nitro >= NITRO_FULL && road.turnDirection(progress, 0) == 0 && BaseCanvas.randomInt(0, 10) < 3) {
            startBoost();
        }
        if (aiItemDelay > 0) {
            aiItemDelay--;
            return;
        }
        int n = screen.units == null ? 1 : screen.units.length;
        int roll = BaseCanvas.randomInt(0, 100);
        boolean use = false;
        switch (items[1][0]) {
            case 0:
                // The shield is used mainly when a shell is already in flight at this car.
                use = shellState[0] != 0 || roll < 2;
                break;
            case 1:
                use = roll < 10;
                break;
            case 2:
                use = targetInRange() && roll < 25;
                break;
            case 3:
                use = rank > 1 && roll < 4;
                break;
            case 4:
                use = rank > 1 && roll < 6;
                break;
            case 5:
                // A mine is used only when this car is not last, so there is someone behind it.
                use = rank < n && roll < 4;
                break;
            default:
                break;
        }
        if (use) {
            useItem();
            // After a use the AI waits 10 plus a random number of frames.
            aiItemDelay = 10 + BaseCanvas.randomInt(0, 20);
        } else if (items[0][0] != -1 && roll >= 97) {
            // 当前道具暂时用不上，换另一个
            switchItems();
        }
    }

    /**
     * Returns -1 if this car is not in units; fireShell then receives -1 as the shooter.
     */
    private int indexOf() {
        Actor[] units = screen.units;
        for (int i = 0; units != null && i < units.length; i++) {
            if (units[i] == this) {
                return i;
            }
        }
        return -1;
    }

    private void popup(int kind) {
        // A new popup replaces the current one and restarts its 12-frame timer.
        popupKind = kind;
        popupTime = POPUP_FRAMES;
    }

    /** 被炸飞时的高度 */
    private int jumpHeight() {
        if (blownTime == 0) {
            return 0;
        }
        int t = BLOWN_FRAMES - blownTime;
        // A parabola over the 15 blown frames: t 0 gives 0, t 7 gives 7 * 8 / 2 = 28, t 14 gives
        // 7.
        return t * (BLOWN_FRAMES - t) / 2;
    }

    /** 画图像的一个区域；图像为空或区域越界时跳过 */
    private static void blit(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy, boolean mirror) {
        // The bounds are checked first because MIDP drawRegion throws IllegalArgumentException
        // when the source region leaves the image.
        if (img == null || sw <= 0 || sh <= 0 || sx < 0 || sy < 0
                || sx + sw > img.getWidth() || sy + sh > img.getHeight()) {
            return;
        }
        // Transform 2 is Sprite.TRANS_MIRROR, a horizontal flip.
        g.drawRegion(img, sx, sy, sw, sh, mirror ? 2 : 0, dx, dy, Graphics.TOP | Graphics.LEFT);
    }
}
