/**
 * Holds the racing game's fixed data as public static fields and has no methods: scene ids drawn
 * from a running counter, Chinese menu, help and story text, car, track and mission balance
 * numbers, and source rectangles and screen points for sprites. Many tables are parallel by index,
 * such as eight cars across carNames, carBaseStats, carPrices, carUpgradeCaps, upgradePrices and
 * carBodyRects, and thirty missions across missionDescriptions and the three tables after it. All
 * fields are shared static state; most are not final, and even the final arrays keep writable
 * elements. Only the scene ids depend on declaration order, since the static initializer runs top
 * to bottom.
 */
public final class GameData {

    /**
     * Must stay declared above the scene ids so its initializer runs before theirs; as a byte it
     * can count only up to 127 before wrapping negative.
     */
    private static byte nextConstant = 1; // 动态生成器
    /**
     * Ids are handed out in textual order: titleScene is 1 and moreGamesScene is 16, leaving nextConstant at
     * 17. Inserting or moving a line renumbers every id after it. The initializer is not a
     * constant expression, so these ids cannot be used as switch case labels.
     */
    public static final byte titleScene = nextConstant++;
    public static final byte mainMenuScene = nextConstant++;
    public static final byte loadingScene = nextConstant++;
    public static final byte carBuyScene = nextConstant++;
    public static final byte carUpgradeScene = nextConstant++;
    public static final byte raceScene = nextConstant++;
    public static final byte characterSelectScene = nextConstant++;
    public static final byte trackSelectScene = nextConstant++;
    public static final byte storyMapScene = nextConstant++;
    public static final byte missionSelectScene = nextConstant++;
    public static final byte carSelectScene = nextConstant++;
    public static final byte musicPromptScene = nextConstant++;
    public static final byte prologueScene = nextConstant++;
    public static final byte storyEndingScene = nextConstant++;
    public static final byte newCarScene = nextConstant++;
    public static final byte moreGamesScene = nextConstant++;

    /**
     * Eight names, one per car; carBaseStats, carPrices, carUpgradeCaps, upgradePrices,
     * carBodyRects and wheelPositions also have eight entries, so adding a car means extending
     * each of them at the same index.
     */
    public static String[] carNames = new String[]{
            "明日之星",
            "银色战鹰",
            "烈焰威风",
            "幻影游侠",
            "黑暗王子",
            "梦幻雷霆",
            "概念车王",
            "远古猪王"
    };

    /**
     * Nine entries. featureDescriptions also describes menu entries but in its own order: its
     * entry 1 is about the eight-stage story run, while entry 1 here is the more-games item.
     */
    public static String[] mainMenuItems = new String[]{
            "自由模式",
            "更多游戏",
            "故事模式",
            "赏金大会",
            "排行榜",
            "猪猪商城",
            "游戏帮助",
            "游戏关于",
            "游戏退出"
    };

    public static String[] trackNames = new String[]{
            "猪猪镇",
            "欢乐森林",
            "疯狂峡谷",
            "冰封雪原",
            "幽灵墓地",
            "黄金文明"
    };

    /**
     * Nine entries: entries 1 to 6 are the six items described in itemHelpTexts, while entry 0 and
     * the last two are verb phrases (obtain, place mine, nitro up) rather than item names.
     */
    public static String[] itemNames = new String[]{
            "获得",
            "防护罩",
            "氮气瓶",
            "猪猪炸弹",
            "时间沙漏",
            "达达龟壳",
            "地雷",
            "放置地雷",
            "氮气增加"
    };

    /**
     * Entries 0 to 3 are the countdown words 1, 2, 3 and GO; entries 4 and 5 are the Chinese
     * prefix and suffix that go around a lap number, so lap 2 reads 第2圈.
     */
    public static String[] lapTexts = new String[]{
            "1", "2", "3", "GO", "第", "圈"
    };

    /**
     * Four labels, the same count as the columns of carBaseStats and carUpgradeCaps.
     */
    public static String[] carStatNames = new String[]{
            "马  力", "加速度", "操控", "耐久"
    };

    public static String[] perkNames = new String[]{
            "完美防护", "击中目标", "全体减速"
    };

    public static String[] carInfoLabels = new String[]{
            "赛车名", "价格", "已购买"
    };

    public static String pressAnyKeyText = "按任意键开始";
    public static String characterSelectTitle = "人物选择";
    public static String raceSelectTitle = "赛车选择";
    public static String bonusTitle = "赏金大会";
    public static String carBuyTitle = "赛车购买";
    public static String sceneSelectTitle = "场景选择";
    public static String carUpgradeTitle = "赛车强化";
    public static String exitText = "退出";

    /**
     * Entry 0 opens story mode, entries 1 to 8 introduce the eight stages and each ends, after a
     * newline, with that stage's victory rule, and entries 9 and 10 are one closing sentence split
     * in two, so they must be shown in that order with whatever text goes between them.
     */
    public static String[] raceIntroTexts = new String[]{
            "又到了春暖花开的时节，猪猪镇的大伙们也随之沸腾了起来，因为一年一度的卡丁车大赛开幕在即。本届的卡丁车大赛将进行八个大站的角逐，谁能最终获得胜利，赢取猪猪镇神秘的礼物和车王的称号，让我们拭目以待吧！",
            "卡丁车大赛的第一站，也是赛道难度最简易的一站。随着观众们的欢呼声四起，各位赛车手们已蓄势待发，那么让我们一起迎接这第一场揭幕战吧！\n胜利条件：前5名的成绩跑完全程",
            "卡丁车大赛的第二站，惬意的欢乐森林赛道。本赛道中赛车手们将在茂密的丛林中来回穿梭，如何巧妙的通过一个个发卡弯道将成为赛车手们需要克服的最大难题。\n胜利条件：前3名的成绩跑完全程",
            "卡丁车大赛的第三站，险要的疯狂峡谷赛道。本站中高抖的山峰，崎岖的赛道将成为阻止赛车手们前进的最大阻碍。\n胜利条件：前3名的成绩跑完全程",
            "卡丁车大赛的第四站，华丽的冰封雪原赛道。引入眼帘的是遍地白色美景，漫天飘散着的雪花。这些美景无时无刻不诱惑着赛车手们，也许本站的最大难点就是如何克服这些美景吧！\n胜利条件：前2名的成绩跑完全程",
            "卡丁车大赛的第五站，未知的迷幻丛林赛道。本届大赛中采用的最新赛道，也正因为如此从来没人在这个赛道上行驶过，不过却传言其中就像迷宫一样。究竟是否和传言一样，让我们一起揭晓吧。\n胜利条件：前2名的成绩跑完全程",
            "卡丁车大赛的第六站，诡异的幽灵墓地赛道。遍地的十字架与墓碑，空中漂浮着的幽灵……这一切挑战的并不是各位选手的赛车技巧，而将是他们勇敢的胆识。\n胜利条件：第1名的成绩跑完全程",
            "卡丁车大赛的第七站，恐怖的死亡山谷赛道。本是常年被封闭的地方，因为这次比赛才被临时开启，只有真正的勇敢者才能踏上这里。一起努力吧！穿过这里就可到达最终站了。\n胜利条件：第1名的成绩跑完全程",
            "卡丁车大赛的最终站，神秘的黄金文明金字塔赛道。神秘的埃及金字塔和狮身猪面像……随处可见，到底谁将成为本届大赛的卡丁车王让我们拭目以待吧！\n胜利条件：第1名的成绩跑完全程",
            "场面到达了最高潮，猪猪镇的大伙们再次沸腾起来！最终",
            "选手在黄金文明赛道获得了本届大赛的最终胜利，同时也获得了猪猪镇车王的称号。至此本届卡丁车大赛圆满结束。让我们一同期待来年春暖花开之时新一轮的\u201c激动\u201d吧！"
    };

    /**
     * Eight names; characterDescriptions, driverRects and characterPortraitPositions also have
     * eight entries each.
     */
    public static String[] characterNames = new String[]{
            "黑黑猪", "白白猪", "达达龟", "小克", "咕噜", "呱仔", "奥呜", "黑达"
    };

    /**
     * Two pages: entry 0 starts with the first helpMenuItems title and lists the keys, entry 1
     * covers the terms of the second title; the third title's content is in itemHelpTexts.
     */
    public static String[] controlHelpTexts = new String[]{
            "操作介绍\n" +
                    "数字键4或导航键左：赛车向左移动\n" +
                    "数字键6或导航键右：赛车向右移动\n" +
                    "数字键1/3：道具切换\n" +
                    "数字键5或导航键中键：道具释放\n" +
                    "数字键8或导航键下：刹车\n" +
                    "数字键2或导航键上：氮气加速\n" +
                    "左软键：菜单\n" +
                    "右软键：暂停\n",
            "圈数：\n当前关卡需要跑的圈数，通常为3圈（自由模式中可选择圈数）\n时间：\n当前跑本关用的时间，随时记录中，单圈最快成绩将会记录在排行榜中。\n" +
                    "道具：\n通过道具箱获得的道具，有攻击和辅助作用等。\n角色技：\n每个人物的特殊技能，本作中的角色技都为被动效果。\n" +
                    "氮气加速：\n可使赛车速度达到上限，持续5秒钟，氮气值随着时间的流逝会慢慢增加，或使用氮气瓶增加。\n" +
                    "赛车-马力：\n车子在正常情况下的最大时速与氮气发动后的最大速度。\n赛车-操控：\n车子的拐弯性能。（此项属性越高在相同时间内车子拐弯角度越大）\n" +
                    "赛车-耐久：\n关系到车子的冲撞能力。\n赛车-加速度：\n车速提升到最大速度所需要的时间。"
    };

    public static String[] itemHelpTexts = new String[]{
            "@0\n防护罩:使用后可使赛车在5秒内处于无敌状态。\n",
            "@1\n氮气瓶:使用后可增加车辆50%的氮气值。\n",
            "@2\n猪猪炸弹:可将瞄准中的前方一名对手炸飞。\n",
            "@3\n时间沙漏:可使所有人物速度将为一半，持续时间3秒（防护罩无法防御）。\n",
            "@4\n达达龟壳:可攻击到前方任意角色（无需瞄准）。\n",
            "@5\n地雷:使用后将会扔在地上，其他车辆靠近后则会被炸飞。\n"
    };

    public static String[] helpMenuItems = new String[]{
            "操作介绍", "名词解释", "道具介绍"
    };

    public static String helpTitle = "帮助说明";

    public static String aboutText = "代理发行商：晨光互动发行社\n" +
            "开发商：青木工作室\n" +
            "版本：1.0\n" +
            "客服电话：000-00000000\n" +
            "客服邮箱：service@mail.example\n" +
            "青木工作室为黑黑猪卡丁车的软件著作权人\n" +
            "青木工作室授权晨光互动在中国大陆从事本游戏的商业运营。晨光互动同时负责处理本游戏运营的相关客户服务及技术支持";

    public static String[] settingsItems = new String[]{
            "是否开启音乐？", "关闭音乐会提升游戏效果"
    };

    public static String volumeLabel = "音量：";
    public static String quitPrompt = "确定要退出游戏？";
    public static String quitRaceConfirm = "确定退出比赛,返回主菜单?";
    public static String backToMenuPrompt = "确定返回主菜单?";
    public static String newGameText = "新游戏";
    public static String confirmText = "确定";
    public static String backText = "返回";
    public static String yesText = "是";
    public static String noText = "否";
    public static String menuText = "菜单";

    public static String[] carShopItems = new String[]{
            "赛车购买", "赛车强化"
    };

    public static String continueText = "继续游戏";
    public static String skipText = "跳过";
    public static String pauseText = "暂停";
    public static String quitGameText = "退出游戏";
    public static String restartText = "重新开始";
    public static String rankingText = "排行榜";
    public static String notEnoughCoinsText = "金币不足";
    public static String buySuccessText = "购买成功";
    public static String alreadyBoughtText = "已购买";
    public static String dashText = "－";
    public static String raceRewardLabel = "过关奖励:";
    public static String coinText = "金";
    public static String buyConfirmQuestion = "是否确定购买？";

    public static String[] retryMenuItems = new String[]{
            "再战一次", "返回角色界面", "返回主菜单"
    };

    public static String[] gameMenuItems = new String[]{
            "游戏帮助", "游戏设置", "回主菜单", "退出比赛"
    };

    public static String[] settingMenuItems = new String[]{
            "音量设置", "按键设置"
    };

    public static String[] retryPrompts = new String[]{
            "是否重新挑战? ", "返回大地图"
    };

    public static String[] taskResultTexts = new String[]{
            " 任务通过 ", " 任务失败 "
    };

    public static String[] rankingHeaders = new String[]{
            "名次", "时间", "玩家名"
    };

    public static String gameId = "zhuzhugame";
    public static String randomKey = "zhuzhurand";

    public static String warningNewGame = "警告:新游戏将清除故事模式记录，是否继续?";

    /**
     * Entries mostly pair a label with the text that follows the number: entries 0 and 1 give the
     * time label and "s" for seconds, 2 and 3 a collision count with 次, and 8 and 9 wrap a place,
     * as in 需获得前3名 for top three.
     */
    public static String[] taskRequirementTexts = new String[]{
            "规定时间：", "s",
            "发生碰撞：", "次",
            "攻击对手：", "需获得第一名",
            "金币需求：", "/",
            "需获得前", "名"
    };

    public static String[] controlHintTexts = new String[]{
            "按5键使用道具", "按2键氮气加速", "按0键使用技能", "按1,3键切换道具"};
    public static String totalCoinLabel = "总金额：";
    public static String bonusTimeLabel = "奖励3秒时间";
    public static String newCarText = "获得新车辆";

    /**
     * Fifteen entries: the first nine describe main-menu choices such as free mode, story mode and
     * exit, the next five describe car buying, upgrading, characters, new cars and missions, and
     * the last is only the heading 温馨提示 (friendly tip) with no text of its own.
     */
    public static String[] featureDescriptions = new String[]{
            "可自由选择对战双方的角色和游戏场景。",
            "选择喜欢的角色进行8大关卡的依次挑战。",
            "通过完成不同的任务来获得丰厚的金币奖励。",
            "猪猪商城中包括赛车购买，赛车改装两大选项。",
            "记录玩家每个场景排名前5的最好成绩。",
            "控制音乐的开关。",
            "游戏的操作介绍，道具说明以及部分名词解释。",
            "开发商和运营商的相关信息。",
            "退出游戏。",
            "利用得到的金币可购买各种车辆。",
            "利用得到的金币可对已购买车辆的各项属性进行强化。",
            "各角色不但形象不同，且都有自己独有的特技。",
            "可在猪猪商城中购买各式各样的新品赛车。",
            "任务的难度越高可获得的奖励金币也将越多。",
            "温馨提示:"
    };

    /**
     * One row per car with four values, one per carStatNames label; the last car is the only row
     * whose four values are equal, 350 each, while car 0 sits lowest at 190 to 200.
     */
    public static final short[][] carBaseStats = new short[][]{
            {200, 190, 200, 200},
            {235, 225, 210, 220},
            {220, 220, 240, 195},
            {225, 225, 230, 220},
            {265, 245, 230, 240},
            {240, 245, 265, 215},
            {270, 270, 275, 265},
            {350, 350, 350, 350}
    };

    /**
     * Indexed like carNames; cars 0, 3 and 6 cost 0 and the rest cost 20000, 20000, 50000, 50000
     * and 300000, values that need an int, unlike the short upgradePrices.
     */
    public static final int[] carPrices = new int[]{
            0, 20000, 20000, 0, 50000, 50000, 0, 300000
    };

    /**
     * Per car, four caps in the column order of carBaseStats, ranging 5 to 9; car 6 has 9 in every
     * column and car 7's row is all zero.
     */
    public static final byte[][] carUpgradeCaps = new byte[][]{
            {5, 5, 5, 5}, {8, 6, 6, 6}, {6, 7, 7, 6}, {7, 7, 7, 7},
            {9, 7, 7, 7}, {7, 8, 8, 7}, {9, 9, 9, 9}, {0, 0, 0, 0}
    };

    /**
     * One price per car, rising from 300 for car 0 to 2000 for car 6; car 7 has 0, matching its
     * all-zero row in carUpgradeCaps.
     */
    public static final short[] upgradePrices = new short[]{
            300, 500, 500, 500, 1000, 1000, 2000, 0
    };

    /**
     * Story stage order as track ids. Where a stage text in raceIntroTexts names a track found in
     * trackNames, the id here is that track's index: stage 2's forest is 1, stage 3's canyon 2,
     * stage 6's graveyard 4 and stage 8's golden track 5. Stages 5 and 7 name tracks absent from
     * trackNames and get ids 7 and 8.
     */
    public static final byte[] storyTracks = new byte[]{
            0, 1, 2, 3, 7, 4, 8, 5
    };

    /**
     * One row of ten per story stage. The last column equals the finishing place the stage's
     * victory rule in raceIntroTexts asks for: 5 for stage 1, 3 for stages 2 and 3, 2 for stages 4
     * and 5, 1 for stages 6 to 8. Column 7 climbs 1, 1, 2, 3, 4, 5, 6, 7 by stage.
     */
    public static final byte[][] storyRaceSetups = new byte[][]{
            {0, 0, 0, 0, 0, 1, 2, 1, 0, 5},
            {0, 0, 0, 0, 1, 2, 2, 1, 0, 3},
            {0, 0, 0, 1, 1, 2, 3, 2, 1, 3},
            {0, 0, 1, 2, 3, 4, 5, 3, 1, 2},
            {0, 1, 2, 3, 3, 4, 5, 4, 1, 2},
            {1, 2, 3, 4, 4, 5, 5, 5, 1, 1},
            {1, 2, 3, 4, 4, 5, 5, 6, 2, 1},
            {1, 2, 3, 3, 4, 5, 6, 7, 3, 1},
    };
    /**
     * Eight pairs where the second value is always five times the first, from 100 and 500 to 1500
     * and 7500; the first values step by 150 until the last, which jumps by 500.
     */
    public static final short[][] trackRewards = new short[][]{
            {100, 500}, {250, 1250}, {400, 2000}, {550, 2750},
            {700, 3500}, {850, 4250}, {1000, 5000}, {1500, 7500}
    };
    /**
     * Seven rows of three; each row's last value plus one equals the number of non-zero pairs in
     * the same row of freeRacePrizes: 0 for rows 0 to 2 with one pair, 1 for rows 3 and 4 with
     * two, 2 for rows 5 and 6 with three.
     */
    public static final byte[][] freeRaceSetups = new byte[][]{
            {4, 1, 0}, {4, 1, 0}, {4, 2, 0}, {4, 3, 1},
            {6, 4, 1}, {6, 5, 2}, {7, 7, 2}
    };
    /**
     * A 4 by 2 grid: x is 0x15, 0x48, 0x7b and 0xae (21, 72, 123, 174, steps of 51), and y is 0x36
     * (54) for entries 0 to 3 and 0x6b (107) for entries 4 to 7.
     */
    public static short[][] characterPortraitPositions = new short[][]{
            {0x15, 0x36}, {0x48, 0x36}, {0x7b, 0x36}, {0xae, 0x36},
            {0x15, 0x6b}, {0x48, 0x6b}, {0x7b, 0x6b}, {0xae, 0x6b}
    };
    /**
     * The first two entries have two values and the third has four, so a reader cannot assume one
     * row length.
     */
    public static short[][] hudPositions = new short[][]{
            {0x87, 0x19}, {0x0a, 0xee}, {0x83, 0xc5, 0x69, 0x5a}
    };
    /**
     * Seventeen points: one at (0x3d, 0x2d); eight in two rows of four at y 0x96 and 0xb2 with x
     * 0x4b, 0x69, 0x87 and 0xa2; then two columns of four at x 0x1e and 0x6c with y 0xcd, 0xdf,
     * 0xf1 and 0x104, the last being 260, past the byte range.
     */
    public static short[][] carSelectPositions = new short[][]{
            {0x3d, 0x2d}, {0x4b, 0x96}, {0x69, 0x96}, {0x87, 0x96}, {0xa2, 0x96}, {0x4b, 0xb2},
            {0x69, 0xb2}, {0x87, 0xb2}, {0xa2, 0xb2}, {0x1e, 0xcd}, {0x1e, 0xdf}, {0x1e, 0xf1},
            {0x1e, 0x104}, {0x6c, 0xcd}, {0x6c, 0xdf}, {0x6c, 0xf1}, {0x6c, 0x104}
    };
    public static byte[][] statBarRects = new byte[][]{
            {0, 0, 96, 12}, {8, 13, 80, 8}, {8, 22, 80, 8}
    };
    public static byte[][] upgradePipRects = new byte[][]{
            {0, 0, 14, 14},
            {15, 1, 12, 12},
            {28, 1, 12, 12}
    };
    /**
     * Seven entries of two values: one at (54, 59), then x 22 with y 100, 146 and 192 (steps of
     * 46), and x 104 with y 92, 139 and 186 (steps of 47).
     */
    public static short[][] optionRects = new short[][]{
            {54, 59},
            {22, 100},
            {22, 146},
            {22, 192},
            {104, 92},
            {104, 139},
            {104, 186}
    };
    public static byte[][] iconRects = new byte[][]{
            {0, 0, 7, 11},
            {8, 0, 7, 11},
            {16, 0, 7, 11}
    };
    /**
     * Six entries of two values and a last one of four, so row length varies here too.
     */
    public static short[][] labelRects = new short[][]{
            {12, 15},
            {67, 44},
            {20, 8},
            {91, 4},
            {7, 22},
            {37, 4},
            {27, 33, 2, 33}
    };
    /**
     * Eleven cells of one 13-pixel-high strip. Entries 1 to 9 run left to right from x 1, entry
     * 0's cell lies after entry 9 (92 plus width 10, then 104), and entry 10 comes last at 116, so
     * the strip order is 1 to 9, then 0, then entry 10.
     */
    public static byte[][] numberDigitRects = new byte[][]{
            {104, 1, 10, 13},
            {1, 1, 5, 13},
            {7, 1, 10, 13},
            {18, 1, 9, 13},
            {29, 1, 11, 13},
            {42, 1, 11, 13},
            {55, 1, 10, 13},
            {67, 1, 10, 13},
            {80, 1, 10, 13},
            {92, 1, 10, 13},
            {116, 1, 7, 13}
    };
    public static final byte[][] missionRowRects = new byte[][]{
            {0x00, 0x00, 0x22, 0x12},
            {0x2B, 0x01, 0x43, 0x11},
            {0x02, 0x17, 0x2B, 0x17}
    };
    /**
     * Eight points, the same count as storyTracks; x reaches 0x1be (446) and y 0x11f (287), beyond
     * what a byte table could hold.
     */
    public static short[][] mapStationPositions = new short[][]{
            {0x6e, 0x39},
            {0x53, 0xbc},
            {0x35, 0x11f},
            {0xd0, 0xf6},
            {0x16e, 0xec},
            {0x1be, 0xcc},
            {0x1ae, 0x5e},
            {0x15c, 0x1a}
    };
    public static short[][] tileRects = new short[][]{
            {0, 0, 17, 17},
            {18, 0, 18, 13},
            {37, 0, 17, 17},
            {0, 18, 13, 17},
            {0, 36, 17, 17},
            {18, 36, 18, 17},
            {37, 36, 17, 17},
            {37, 18, 17, 17}
    };
    /**
     * Two cells with swapped sizes, 17 by 10 and 10 by 17, stacked at y 0 and 10.
     */
    public static byte[][] arrowRects = new byte[][]{
            {0, 0, 17, 10},
            {0, 10, 10, 17}
    };
    public static byte[][] bodyRects = new byte[][]{
            {0x1, 0x0, 0x2a, 0xf},
            {0x0, 0xf, 0x27, 0xe},
            {0x1, 0x1d, 0x29, 0xe}
    };
    /**
     * Twelve cells along one strip 16 or 17 pixels high; entry 3 is out of strip order, at x 144,
     * after entry 11 ends at 142.
     */
    public static final short[][] smallIconRects = new short[][]{
            {0, 0, 16, 17},
            {17, 0, 17, 17},
            {35, 0, 16, 17},
            {144, 0, 8, 17},
            {51, 0, 7, 17},
            {58, 0, 11, 17},
            {70, 0, 10, 16},
            {81, 0, 11, 16},
            {93, 0, 12, 16},
            {106, 0, 11, 16},
            {118, 0, 12, 16},
            {131, 0, 11, 16}
    };
    /**
     * Six cells of about 53 by 53 in a 3 by 2 block from x 0, then six 32 by 32 cells in two
     * columns at x 163 and 195 and rows at y 0, 33 and 66.
     */
    public static final short[][] explosionRects = new short[][]{
            {0, 0, 53, 53},
            {54, 0, 53, 53},
            {108, 0, 54, 53},
            {0, 54, 54, 53},
            {54, 54, 54, 53},
            {108, 53, 54, 54},
            {163, 0, 32, 32},
            {195, 0, 32, 32},
            {163, 33, 32, 32},
            {195, 33, 32, 32},
            {163, 66, 32, 32},
            {195, 66, 32, 32}
    };
    public static final short[][] markerRects = new short[][]{
            {4, 22, 27, 24}, {41, 13, 54, 47}, {106, 10, 56, 52}, {171, 9, 55, 50}
    };
    public static final byte[][] overlayRects = new byte[][]{
            {0, 1, 12, 22},
            {13, 2, 22, 21},
            {37, 7, 22, 12},
            {61, 0, 22, 22}
    };
    public static final byte[][] shellRects = new byte[][]{
            {0, 1, 15, 14},
            {16, 1, 15, 14},
            {32, 0, 15, 15},
            {49, 0, 15, 15}
    };
    /**
     * Four cells shrinking from 32 by 21 to 17 by 13, with their y offsets rising from 5 to 11.
     */
    public static final byte[][] mineRects = new byte[][]{
            {0, 5, 32, 21},
            {34, 7, 27, 19},
            {62, 9, 22, 16},
            {85, 11, 17, 13}
    };
    /**
     * Same layout as numberDigitRects at 9 pixels high: entry 0 sits after entry 9 at x 104, and
     * entry 10, 11 high, comes last at 115; between entries 5 and 6 the cells jump from x 46 to
     * 60.
     */
    public static final byte[][] coinDigitRects = new byte[][]{
            {104, 3, 8, 9},
            {1, 3, 4, 9},
            {7, 3, 7, 9},
            {17, 3, 7, 9},
            {28, 3, 7, 9},
            {38, 3, 8, 9},
            {60, 3, 8, 9},
            {72, 3, 7, 9},
            {83, 3, 7, 9},
            {94, 3, 7, 9},
            {115, 2, 7, 11}
    };
    /**
     * The first cell is 0x36 by 0x11; the other five are 0x49 by 0x10, stacked sixteen pixels
     * apart at y 0x11, 0x21, 0x31, 0x41 and 0x51.
     */
    public static byte[][] moodRects = new byte[][]{
            {0x1, 0x0, 0x36, 0x11},
            {0x1, 0x11, 0x49, 0x10},
            {0x1, 0x21, 0x49, 0x10},
            {0x1, 0x31, 0x49, 0x10},
            {0x1, 0x41, 0x49, 0x10},
            {0x1, 0x51, 0x49, 0x10}
    };
    /**
     * Thirty entries, the same count as missionDifficulties, eventTable and missionRewardRanges.
     */
    public static String[] missionDescriptions = new String[]{
            "请在规定时间90秒内跑完全程",
            "请在规定时间90秒内跑完全程，且获得20枚金币",
            "请在规定时间90秒内跑完全程，且不可发生碰撞超过9次",
            "请在规定时间90秒内跑完全程，且使用攻击型道具攻击对手1次以上",
            "请在比赛中率先到达终点取得第1名",
            "请在规定时间80秒内跑完全程",
            "请在简单难度的8人战的比赛中取得前3名的成绩",
            "请在比赛中率先到达终点取得第1名，且不可发生碰撞超过7次",
            "请在规定时间80秒内跑完全程，且获得30枚金币",
            "请在比赛中率先到达终点取得第1名且在无法使用道具的情况下",
            "请在规定时间65秒内跑完全程",
            "请在规定时间率先到达终点取得第1名，且使用攻击型道具攻击到对手3次以上",
            "请在规定时间90秒内跑完全程且获得第1名，且不可发生碰撞超过5次",
            "请在规定时间90秒内跑完全程且获得45枚金币",
            "请在普通难度的8人战的比赛中取得前3名的成绩",
            "请在规定时间55秒内跑完全程",
            "请在规定时间率先到达终点取得第1名，且使用攻击型道具攻击到对手5次以上",
            "请在规定时间85秒内跑完全程且获得第1名，不可发生碰撞超过3次",
            "请在规定时间85秒内跑完全程且获得60枚金币",
            "请在困难难度的8人战的比赛中率先到达终点取得第1名",
            "请在规定时间45秒内跑完全程",
            "请在规定时间75秒内跑完全程，且使用攻击型道具攻击到对手7次以上",
            "请在规定时间75秒内跑完全程且获得第1名，不可发生碰撞超过2次",
            "请在规定时间85秒内跑完全程且获得75枚金币",
            "请在规定时间40秒内跑完全程",
            "请在规定时间65秒内跑完全程且获得第1名，不可使用道具",
            "请在规定时间65秒内跑完全程且获得第1名，不可发生碰撞超过1次",
            "请在规定时间65秒内跑完全程且获得第1名，获得80枚金币",
            "请在规定时间65秒内跑完全程且获得90枚金币",
            "请在规定时间40秒内跑完全程且获得第一名，不可发生碰撞，不可使用道具"
    };

    /**
     * Each value equals the tier of missionRewardRanges at the same index: 1 for the 300 and 1500
     * rows, up to 7 for the single 9999 and 50000 row.
     */
    public static byte[] missionDifficulties = new byte[]{
            1, 1, 1, 1,  // 4个任务关联索引1
            2, 2, 2, 2, 2,  // 5个任务关联索引2
            3, 3, 3, 3, 3,  // 5个任务关联索引3
            4, 4, 4, 4, 4,  // 5个任务关联索引4
            5, 5, 5, 5, 5,  // 5个任务关联索引5
            6, 6, 6, 6, 6,  // 5个任务关联索引6
            7               // 1个任务关联索引7
    };
    /**
     * Thirty rows of twelve, one per missionDescriptions entry. Column 1 holds that text's second
     * limit (90, 80, 65 down to 40), or 0 where no number is given; column 4 its collision cap, -1
     * when none and 0 for the last mission; column 5 its attack count (1, 3, 5, 7); column 6 is 1
     * for a first-place rule and 3 for the two top-three rules; column 8 its coin target (20 to
     * 90). Column 7 is 0 on the three no-item missions and on the four plain time trials.
     */
    public static byte[][] eventTable = new byte[][]{
            {1, 90, 0, 0, -1, 0, 0, 1, 0, 0, 0, 1},
            {1, 90, 0, 0, -1, 0, 0, 1, 20, 0, 0, 1},
            {1, 90, 0, 0, 9, 0, 0, 1, 0, 0, 0, 1},
            {1, 90, 0, 1, -1, 1, 0, 1, 0, 0, 0, 1},

            {2, 0, 0, 0, -1, 0, 1, 1, 0, 0, 0, 2},
            {2, 80, 1, 0, -1, 0, 0, 1, 0, 0, 0, 2},
            {7, 0, 1, 0, -1, 0, 3, 1, 0, 0, 0, 2},
            {2, 0, 1, 0, 7, 0, 1, 1, 0, 0, 0, 2},
            {2, 80, 1, 0, -1, 0, 0, 1, 30, 0, 0, 3},

            {2, 0, 1, 0, -1, 0, 1, 0, 0, 0, 1, 3},
            {3, 65, 2, 0, -1, 0, 0, 0, 0, 1, 1, 3},
            {3, 0, 2, 0, -1, 3, 1, 1, 0, 0, 1, 3},
            {3, 90, 2, 0, 5, 0, 1, 1, 0, 0, 1, 4},
            {3, 90, 2, 0, -1, 0, 0, 1, 45, 0, 1, 4},

            {7, 0, 2, 0, -1, 0, 3, 1, 0, 0, 1, 4},
            {3, 55, 3, 0, -1, 0, 0, 0, 0, 1, 1, 4},
            {4, 0, 3, 0, -1, 5, 1, 1, 0, 0, 1, 5},
            {4, 85, 3, 0, 3, 0, 1, 1, 0, 0, 1, 5},
            {4, 85, 3, 0, -1, 0, 0, 1, 60, 0, 1, 5},

            {7, 0, 3, 0, -1, 0, 1, 1, 0, 0, 2, 5},
            {5, 45, 4, 0, -1, 0, 0, 0, 0, 1, 2, 6},
            {5, 75, 4, 0, -1, 7, 0, 1, 0, 0, 2, 6},
            {5, 75, 4, 0, 2, 0, 1, 1, 0, 0, 2, 6},
            {5, 85, 4, 0, -1, 0, 0, 1, 75, 0, 2, 6},

            {7, 40, 5, 0, -1, 0, 0, 0, 0, 1, 2, 7},
            {7, 65, 5, 0, -1, 0, 1, 0, 0, 0, 2, 7},
            {7, 65, 5, 0, 1, 0, 1, 1, 0, 0, 2, 7},

            {7, 65, 5, 0, -1, 0, 1, 1, 80, 0, 2, 7},
            {7, 65, 5, 0, -1, 0, 0, 1, 90, 0, 2, 8},
            {7, 40, 5, 0, 0, 0, 1, 0, 0, 1, 2, 8},
    };
    /**
     * Every row but the last keeps a ratio of 1 to 5, e.g. 300 and 1500, 2300 and 11500. The tiers
     * run 4, 5, 5, 5, 5, 5 and 1 rows, the same as missionDifficulties.
     */
    public static int[][] missionRewardRanges = new int[][]{
            {300, 1500}, {300, 1500}, {300, 1500}, {300, 1500},
            {500, 2500}, {500, 2500}, {500, 2500}, {500, 2500}, {500, 2500},
            {900, 4500}, {900, 4500}, {900, 4500}, {900, 4500}, {900, 4500},
            {1500, 7500}, {1500, 7500}, {1500, 7500}, {1500, 7500}, {1500, 7500},
            {2300, 11500}, {2300, 11500}, {2300, 11500}, {2300, 11500}, {2300, 11500},
            {5000, 25000}, {5000, 25000}, {5000, 25000}, {5000, 25000}, {5000, 25000},
            {9999, 50000}
    };
    /**
     * Seven rows; row k lists 0 to k, so each row extends the previous one by one value.
     */
    public static byte[][] missionOpponentTypes = new byte[][]{
            {0},
            {0, 1},
            {0, 1, 2},
            {0, 1, 2, 3},
            {0, 1, 2, 3, 4},
            {0, 1, 2, 3, 4, 5},
            {0, 1, 2, 3, 4, 5, 6}
    };
    /**
     * Each entry ends with a line starting with '@' that states the character's skill; entry 2's
     * skill names the shell item, itemNames[5].
     */
    public static final String[] characterDescriptions = new String[]{
            "一只很情绪化的猪，喜欢扮酷，追赶时尚。有运动天分但却不是那么喜欢运动。\n" +
                    "@角色技:可使氮气槽增长速度增加。",
            "一只爱打扮的猪，望能天天和黑黑在一起，乐天派的纯情小猪，爱美爱靓爱幻想。\n" +
                    "@角色技:可使获得道具量几率性增大。",
            "狂热的电玩、动漫迷，属于典型的御宅族，博学而聪明的天才，虚拟世界的强者，现实世界的自闭者。\n" +
                    "@角色技:当使用“达达龟壳”时可同时丢出2个达达龟壳。",
            "血统高贵的白猫，儿时与父母走失而四处流浪，内向孤僻的他，经常无法用语言表达自己的想法。\n" +
                    "@角色技:可使氮气加速时间从5秒提升到7秒。",
            "红豆博士发明的智能机器小鸡，可以遥控它发动各种快速而威力极强的近距离攻击，有思想的小鸡。\n" +
                    "@角色技:当被攻击时有一定机会自动触发防护罩",
            "憨厚，老实，力大无穷，笨手笨脚的他经常闹出好多笑话，爱好厨艺的他，食量却是相当惊人。\n" +
                    "@角色技:与其他对手进行碰撞时，有一定几率耐久最大化。",
            "和蔼正直、热血、热爱运动、坚定的环保主义者；乐于助人、极富正义感，却是重度恐高症患者。\n" +
                    "@角色技:当获得攻击型道具时，获得的数量为最大。",
            "一只鼻子特灵的小黑猪，觉得自己是最有内涵的猪，同时也最讨厌别人没有内涵，平时的他特爱管闲事。\n" +
                    "@角色技:根据自己的心情影响赛车的整体能力。"
    };
    /**
     * Six sequences of different lengths; row 1 holds seven -1 values, and every other value lies
     * from 0 to 6, with row 5 counting straight through that range.
     */
    public static byte[][] frameSequences = new byte[][]{
            {0, 1, 2, 3},
            {-1, -1, -1, -1, -1, -1, -1},
            {0, 0, 1, 2, 3, 0},
            {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 0, 0},
            {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3},
            {0, 1, 2, 3, 4, 5, 6}
    };
    /**
     * Six low and high pairs, the same count as itemHelpTexts; rows 1 and 3 are fixed at 1 and the
     * rest span 1 to 3.
     */
    public static byte[][] itemCountRanges = new byte[][]{
            {1, 3}, {1, 1}, {1, 3}, {1, 1},
            {1, 3}, {1, 3}
    };
    /**
     * Four rows of six values that never fall and end at 0x64 (100), shaped like running
     * percentage totals; row 0 (30, 40, 50, 50, 50, 100) gives steps of 30, 10, 10, 0, 0 and 50,
     * so two of its six slots add nothing.
     */
    public static byte[][] itemOdds = new byte[][]{
            {0x1e, 0x28, 0x32, 0x32, 0x32, 0x64},
            {0xa, 0x1e, 0x3c, 0x46, 0x5a, 0x64},
            {0xf, 0x23, 0x41, 0x46, 0x5a, 0x64},
            {0x5, 0x23, 0x41, 0x46, 0x64, 0x64}
    };
    /**
     * Row k holds k + 2 values, so lengths run 2 to 8; each row starts with 0 and every value lies
     * from 0 to 3, within the four rows of itemOdds.
     */
    public static byte[][] itemOddsByRank = new byte[][]{
            {0, 1},
            {0, 2, 3},
            {0, 2, 2, 3},
            {0, 2, 2, 3, 3},
            {0, 2, 2, 2, 3, 3},
            {0, 2, 2, 2, 3, 3, 3},
            {0, 2, 2, 2, 2, 3, 3, 3}
    };
    /**
     * Two rising runs that each end at 100: 75, 95, 100 gives steps of 75, 20 and 5, and 50, 85,
     * 100 gives 50, 35 and 15, three steps each, as many as the counts from 1 to 3.
     */
    public static byte[] itemCountOdds = new byte[]{75, 95, 100, 50, 85, 100};
    /**
     * Eight groups of seven x, y, width, height cells; the first four cells of a group are full
     * size and the last three shrink. Values are signed bytes, so an x above 127 is stored
     * negative: -118 & 0xFF is 138, exactly where the previous cell at 106 with width 32 ends.
     */
    public static byte[][][] driverRects = new byte[][][]{
            {
                    {0, 1, 34, 26},
                    {35, 1, 34, 26},
                    {71, 1, 32, 26},
                    {106, 0, 32, 27},
                    {-118, 0, 24, 18},
                    {-93, 0, 21, 16},
                    {-71, 0, 14, 12}
            },
            {
                    {0, 1, 32, 31},
                    {36, 1, 32, 31},
                    {71, 0, 29, 32},
                    {104, 0, 27, 32},
                    {-123, 4, 24, 22},
                    {-98, 4, 20, 19},
                    {-77, 4, 16, 15}
            },
            {
                    {0, 1, 30, 34},
                    {31, 1, 30, 34},
                    {62, 1, 30, 34},
                    {93, 1, 30, 34},
                    {123, 0, 22, 23},
                    {-110, 0, 18, 19},
                    {-108, 19, 14, 16}
            },
            {
                    {0, 3, 23, 30},
                    {25, 3, 24, 30},
                    {50, 1, 23, 32},
                    {74, 0, 22, 33},
                    {97, 3, 15, 20},
                    {113, 4, 13, 15},
                    {115, 20, 9, 12}
            },
            {
                    {0, 1, 34, 29},
                    {35, 1, 32, 29},
                    {68, 1, 30, 29},
                    {100, 0, 29, 30},
                    {-123, 7, 28, 23},
                    {-94, 11, 22, 19},
                    {-69, 13, 18, 17}
            },
            {
                    {0, 1, 29, 29},
                    {30, 1, 30, 29},
                    {61, 0, 30, 30},
                    {92, 0, 29, 30},
                    {121, 0, 19, 19},
                    {-115, 0, 15, 15},
                    {-115, 19, 12, 11}
            },
            {
                    {0, 0, 29, 29},
                    {32, 0, 30, 29},
                    {63, 0, 30, 29},
                    {94, 0, 29, 29},
                    {125, 0, 23, 24},
                    {-106, 0, 19, 20},
                    {-85, 1, 15, 16}
            },
            {
                    {0, 2, 34, 27},
                    {36, 2, 34, 27},
                    {72, 2, 32, 27},
                    {106, 2, 30, 27},
                    {-118, 0, 15, 20},
                    {-102, 0, 13, 16},
                    {-100, 17, 9, 12}
            }
    };
    public static byte[][] wheelSpriteRects = new byte[][]{
            {0, 0, 11, 15},
            {12, 0, 11, 15},
            {24, 0, 12, 15},
            {37, 0, 11, 15},
            {15, 16, 8, 10},
            {27, 16, 7, 10},
            {6, 16, 6, 8},
            {0, 16, 5, 8},
            {37, 17, 5, 6}
    };
    /**
     * Eight groups of seven rows, as many rows as carBodyRects has frames per car. Each row is
     * one, two or three triples whose first value lies from 0 to 8, the indexes of
     * wheelSpriteRects, followed by two more values; groups 2 and 5 mostly hold a single triple
     * per row.
     */
    public static byte[][][] wheelPositions = new byte[][][]{
            {
                    {0, 0, 0x10, 0, 0x27, 0x10},
                    {1, 0x3, 0x10, 0x1, 0x25, 0x10},
                    {4, 0x2D, 0x08, 0x2, 0x04, 0x0E, 0x2, 0x24, 0x10},
                    {4, 0x2F, 0x08, 0x3, 0x05, 0x0D, 0x3, 0x21, 0xF},
                    {4, 0x05, 0x0F, 0x4, 0x1D, 0X0F},
                    {6, 0x02, 0x0B, 0x6, 0x16, 0x0B},
                    {8, 0x03, 0x07, 0x8, 0x0D, 0x07}
            },
            {
                    {0, 0, 0x12, 0, 0x25, 0x12},
                    {1, 0x1, 0x0F, 0x1, 0x23, 0x11},
                    {4, 0x2B, 0x0A, 0x2, 0x00, 0x0E, 0x2, 0x21, 0x12},
                    {5, 0x2D, 0x0A, 0x3, 0x00, 0x0C, 0x3, 0x1E, 0x11},
                    {4, 0x03, 0x13, 0x4, 0x1E, 0X13},
                    {6, 0x04, 0x0D, 0x6, 0x15, 0x0D},
                    {8, 0x02, 0x09, 0x8, 0x0D, 0x09}
            },
            {
                    {0, 0x10, 0x0B},
                    {1, 0xF, 0x0C},
                    {2, 0xF, 0x0C},
                    {5, 0x25, 0x06, 0x3, 0x0E, 0x0D},
                    {5, 0xF, 0x0C},
                    {7, 0xD, 0x0A},
                    {8, 0xB, 0x09}
            },
            {
                    {0, 0x1, 0x0D, 0, 0x24, 0x0D},
                    {1, 0x2, 0x0D, 0x1, 0x24, 0x0D},
                    {4, 0x29, 0x09, 0x2, 0x03, 0x0C, 0x2, 0x23, 0xE},
                    {5, 0x2A, 0x09, 0x3, 0x7, 0x9, 0x3, 0x22, 0xE},
                    {4, 0x07, 0xE, 0x4, 0x1B, 0xE},
                    {6, 0x06, 0xD, 0x6, 0x16, 0x0D},
                    {8, 0x4, 0xA, 0x8, 0x13, 0xA}
            },
            {
                    {0, 5, 0xE, 0, 0x24, 0xE},
                    {1, 5, 0xF, 1, 0x25, 0x12},
                    {2, 8, 0xF, 2, 0x28, 0x13},
                    {5, 0x31, 0xD, 0x3, 0x8, 0xF, 0x3, 0x25, 0x14},
                    {4, 0x6, 0xD, 0x4, 0x1E, 0x0D},
                    {6, 0x2, 0x08, 0x6, 0x17, 0x08},
                    {8, 0x6, 0x07, 0x8, 0x10, 0x07}
            },
            {
                    {0, 0xA, 0x11},
                    {1, 0xB, 0x10},
                    {2, 0xA, 0x12},
                    {3, 0xb, 0x12},
                    {5, 0xB, 0x10},
                    {7, 0xB, 0xE},
                    {8, 0x8, 0xC}
            },
            {
                    {0, 6, 0xF, 0, 0x29, 0xF},
                    {1, 9, 0xC, 1, 0x29, 0xF},
                    {2, 7, 0xD, 2, 0x27, 0x11},
                    {5, 0x2E, 0x06, 0x3, 0xA, 0xC, 0x3, 0x27, 0x11},
                    {4, 7, 0xF, 4, 0x1F, 0xF},
                    {6, 7, 0xE, 6, 0x1A, 0xE},
                    {8, 5, 0xb, 8, 0x16, 0xb}
            },
            {
                    {0, 2, 0x1D, 0, 0x21, 0x1D},
                    {1, 1, 0x1C, 1, 0x23, 0x1D},
                    {2, 2, 0x1C, 2, 0x22, 0x1D},
                    {3, 5, 0x1C, 3, 0x24, 0x1F},
                    {4, 7, 0x1C, 4, 0x19, 0x1C},
                    {6, 4, 0x14, 6, 0x15, 0x14},
                    {8, 2, 0x12, 8, 0x13, 0x12}
            }
    };
    /**
     * Eight groups, one per car, of seven frames with six values; the first four follow the layout
     * of the four-value cells elsewhere and the last two are smaller numbers. The last group's x
     * reaches 0x107 (263), past the byte range.
     */
    public static short[][][] carBodyRects = new short[][][]{
            {
                    {0, 2, 0x32, 0x1E, 0x19, 0xB},
                    {0x32, 0, 0x31, 0x20, 0x1E, 0xB},
                    {0, 0x20, 0x34, 0x20, 0x21, 0xA},
                    {0x34, 0x20, 0x36, 0x20, 0x23, 0xB},
                    {4, 0x40, 0x28, 0x18, 0x14, 5},
                    {0x2D, 0x45, 0x1E, 0x12, 0xF, 5},
                    {0x4E, 0x48, 0x14, 0xC, 0xA, 4}
            },
            {
                    {0, 0, 0x30, 0x20, 0x19, 0xE},
                    {0x31, 0, 0x30, 0x20, 0x1D, 0xD},
                    {1, 0x21, 0x33, 0x20, 0x1D, 0xB},
                    {0x35, 0x21, 0x37, 0x1F, 0x1D, 0xC},
                    {4, 0x44, 0x28, 0x1A, 0x14, 7},
                    {0x2D, 0x48, 0x1E, 0x13, 0xF, 6},
                    {0x4D, 0x4C, 0x14, 0xD, 0xA, 5}
            },
            {
                    {0, 0, 0x2A, 0x16, 0x16, 9},
                    {0x2B, 1, 0x27, 0x16, 0x18, 0xA},
                    {0, 0x18, 0x29, 0x18, 0x1C, 0xA},
                    {0x2A, 0x18, 0x2B, 0x18, 0x1E, 0xA},
                    {0, 0x32, 0x26, 0x14, 0x12, 4},
                    {0x27, 0x31, 0x1F, 0x10, 0xF, 4},
                    {0x2A, 0x42, 0x19, 0xE, 0xC, 3}
            },
            {
                    {1, 1, 0x2F, 0x1B, 0x17, 0xC},
                    {0x31, 0, 0x2E, 0x1C, 0x1B, 0xB},
                    {0, 0x1C, 0x2F, 0x1C, 0x1C, 0xD},
                    {0x31, 0x1C, 0x31, 0x1E, 0x1D, 0xD},
                    {0, 0x3A, 0x29, 0x17, 0x14, 5},
                    {0x2A, 0x3F, 0x21, 0x12, 0x10, 5},
                    {0x4D, 0x42, 0x1B, 0xE, 0xD, 4}
            },
            {
                    {0, 0, 0x36, 0x1C, 0x1B, 0xF},
                    {0x37, 0, 0x35, 0x1F, 0x20, 0x10},
                    {0, 0x1C, 0x3A, 0x1F, 0x28, 0x12},
                    {0x3A, 0x1F, 0x39, 0x20, 0x26, 0x12},
                    {1, 0x3C, 0x2B, 0x16, 0x14, 6},
                    {0x2D, 0x40, 0x20, 0x10, 0x10, 4},
                    {0x4F, 0x42, 0x1A, 0xC, 0xD, 4}
            },
            {
                    {1, 0, 0x21, 0x1D, 0x11, 0xD},
                    {0x23, 0, 0x22, 0x1D, 0x13, 0xE},
                    {1, 0x1D, 0x24, 0x1E, 0x15, 0xD},
                    {0x26, 0x1D, 0x27, 0x1E, 0x14, 0xC},
                    {0, 0x3C, 0x1D, 0x18, 0xF, 5},
                    {0x1F, 0x3B, 0x19, 0x16, 0xC, 5},
                    {0x39, 0x3D, 0x13, 0x11, 9, 4}
            },
            {
                    {0, 0, 0x38, 0x1E, 0x1C, 8},
                    {0x39, 0, 0x38, 0x1F, 0x23, 8},
                    {0, 0x1E, 0x36, 0x21, 0x21, 9},
                    {0x37, 0x20, 0x36, 0x20, 0x21, 0xA},
                    {0, 0x3F, 0x2D, 0x18, 0x16, 3},
                    {0x2E, 0x44, 0x25, 0x14, 0x12, 3},
                    {0x53, 0x44, 0x1F, 0x10, 0xF, 2}
            },
            {
                    {0, 2, 0x2D, 0x28, 0x17, 0x16},
                    {0x2D, 2, 0x30, 0x28, 0x1A, 0x17},
                    {0x5E, 1, 0x30, 0x29, 0x1D, 0x18},
                    {0x8E, 0, 0x35, 0x2A, 0x1D, 0x19},
                    {0xC3, 0, 0x27, 0x23, 0x14, 0x14},
                    {0xEA, 0, 0x1C, 0x19, 0xE, 0xF},
                    {0x107, 0, 0x18, 0x17, 0xC, 0xF}
            }
    };
    public static short[][] itemBoxRects = new short[][]{
            {0, 0x3e, 0x20, 0x21},
            {0x26, 0x42, 0x1c, 0x1d},
            {0, 0, 0x17, 0x17},
            {1, 0x17, 0x12, 0x12},
            {0xa7, 0x4c, 0x1D, 0x12},
            {0x1d, 0, 0x2b, 0x41},
            {0x49, 0, 0x2a, 0x5c},
            {0x73, 0, 0x2d, 0x5F},
            {0xa0, 0x1, 0x2d, 0x4b}
    };
    /**
     * Twenty cells in four bands of five at y 0, 31, 57 and 80 with heights 31, 26, 23 and 15;
     * within each band the widths narrow to a 4- or 5-pixel cell and then widen again.
     */
    public static byte[][] coinRects = new byte[][]{
            {0, 0, 26, 31},
            {26, 0, 19, 31},
            {45, 0, 14, 31},
            {59, 0, 5, 31},
            {64, 0, 19, 31},
            {0, 31, 21, 26},
            {21, 31, 16, 26},
            {37, 31, 12, 26},
            {49, 31, 4, 26},
            {53, 31, 12, 26},
            {0, 57, 17, 23},
            {17, 57, 15, 23},
            {32, 57, 11, 23},
            {43, 57, 4, 23},
            {47, 57, 11, 23},
            {0, 80, 13, 15},
            {13, 80, 9, 15},
            {22, 80, 8, 15},
            {30, 80, 4, 15},
            {33, 80, 8, 15}
    };
    /**
     * Seven rows of three low and high pairs, each high five times its low (50 and 250, 300 and
     * 1500); unused pairs are zero and come last.
     */
    public static short[][] freeRacePrizes = new short[][]{
            {50, 250, 0, 0, 0, 0},
            {70, 350, 0, 0, 0, 0},
            {90, 450, 0, 0, 0, 0},
            {130, 650, 70, 350, 0, 0},
            {150, 750, 90, 450, 0, 0},
            {200, 1000, 100, 500, 70, 350},
            {300, 1500, 150, 750, 100, 500}
    };
    /**
     * Twelve segments as x1, y1, x2, y2 around an origin, covering all four quadrants; in each the
     * second point lies farther out than the first, e.g. (-42, 12) is about 44 from the origin and
     * (-81, 63) about 103.
     */
    public static short[][] boostLines = new short[][]{
            {-42, 12, -81, 63},
            {-64, -8, -135, 52},
            {-53, -39, -96, -25},
            {-65, -65, -235, -102},
            {-49, -79, -98, -125},
            {-28, -104, -39, -157},
            {25, -86, 46, -150},
            {59, -100, 130, -159},
            {57, -53, 108, -88},
            {88, -35, 133, -21},
            {58, -25, 130, 25},
            {50, 8, 75, 51}
    };
    /**
     * Four vertical segments, x1 equal to x2, at x -10, -3, 3 and 10, running from y 0 to 22, 19,
     * 28 and 25.
     */
    public static byte[][] boostTrailLines = new byte[][]{
            {-10, 0, -10, 22},
            {-3, 0, -3, 19},
            {3, 0, 3, 28},
            {10, 0, 10, 25}
    };
    public static byte[][] reticleRects = new byte[][]{
            {0, 0, 34, 34},
            {35, 0, 34, 34},
            {25, 35, 31, 32},
            {0, 35, 24, 24}
    };
    public static short[][] boostFlameRects = new short[][]{
            {208, 59, 22, 29},
            {0, 18, 39, 70},
            {39, 0, 51, 89},
            {91, 15, 55, 73},
            {146, 9, 62, 79}
    };
    /**
     * One 24 by 29 cell, then eight small cells 11 high in two rows at y 0 and 12.
     */
    public static byte[][] rankBadgeRects = new byte[][]{
            {0, 0, 24, 29},
            {25, 0, 5, 11},
            {31, 0, 10, 11},
            {42, 0, 9, 11},
            {52, 0, 9, 11},
            {24, 12, 10, 11},
            {35, 12, 9, 11},
            {45, 12, 9, 11},
            {55, 12, 9, 11}
    };
    /**
     * Two 38 by 21 cells stacked at y 0 and 21, then two 32 by 16 cells at y 43 and 60.
     */
    public static byte[][] softKeyRects = new byte[][]{
            {0, 0, 38, 21},
            {0, 21, 38, 21},
            {0, 43, 32, 16},
            {0, 60, 32, 16}
    };
    /**
     * Eight rows, the same count as storyTracks, of ascending values with even lengths (4, 6, 4,
     * 8, 6, 8, 6, 4), readable as start and end pairs: row 0 gives 150 to 300 and 400 to 520.
     */
    public static short[][] tunnelRanges = new short[][]{
            {150, 300, 400, 520},
            {250, 400, 650, 750, 900, 1000},
            {200, 500, 800, 1100},
            {150, 250, 450, 600, 750, 900, 1050, 1200},
            {300, 450, 700, 950, 1100, 1250},
            {100, 200, 400, 500, 700, 800, 1000, 1100},
            {160, 280, 450, 600, 900, 1000},
            {200, 500, 750, 850}
    };
    public static byte[] trackThresholds = new byte[]{
            4, 8, 12
    };
    /** Character and mission description text. */
    public static int descriptionColor = 0xFFFFFF;
    /** Edge and face of the two-colour texts; fillColor also draws menu frames and lines. */
    public static int outlineColor = 0x482D12;
    public static int fillColor = 0xFFB91B;
    /** Record store of the best lap times; the save game is kept in the store gameId. */
    public static String scoresStoreName = "zhuzhuscore";
}
