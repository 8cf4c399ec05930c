/*
 * Holds the game's fixed text and number tables as public static fields: exit and help prompts,
 * per-mode help, an about screen, five story chapters and a set of int arrays. Nothing here
 * computes anything; other classes read the fields directly and can also reassign them, since none
 * is final. The int tables get their values in the static block below, so the row counts and order
 * there decide what any caller indexing them receives.
 */
package game;

public final class GameStrings {
    public static String moreGamesUrl = "http://wap.portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentID=YOUR_CONTENT_ID";    
    /**
     * Asks whether to quit the game and visit a channel of more games.
     */
    public static String exitText = "是否退出游戏，访问更多精彩游戏频道？";   
    /**
     * Three entries, in the same order as the three attack-mode cards in helpText.
     */
    public static String[] redModeItemHelp = new String[] { 
            "时间卡片:计时器暂停计时5秒钟",
            "地雷卡片:让鬼子附带一个地雷5秒钟，速度减半",
            "快速卡片:道具出现几率为原来两倍，持续5秒钟" };      
    /**
     * Three entries, in the same order as the three dodge-mode cards in helpText.
     */
    public static String[] blueModeItemHelp = new String[] {
            "无敌卡片:周身出现防护5秒钟，所有道具攻击免疫",
            "快速卡片:增加移动速度1.5倍持续5秒钟，而且头顶石头也不会摔倒",
            "生命卡片:恢复自身一定生命值，生命值达到最大上限时不再增加" };  
    /**
     * Dodge-mode help: left/right arrows or keys 4 and 6 move the player; the "\n" breaks split it
     * into a heading, the mode name and the instructions.
     */
    public static String blueModeHelp = "游戏操作说明:\n躲避模式:\n方向键左，右或数字键4，6控制左右移动注意利用各种卡片便于自己的躲避。";    
    /**
     * Attack-mode help follows the same layout as blueModeHelp and adds key 5 or the centre key to
     * pick up an item and, while holding one, to throw it.
     */
    public static String redModeHelp = "游戏操作说明:\n进攻模式:\n方向键左，右或数字键4，6控制小移动方向，数字键5或中心键拾起道具，持有道具状态时按5键或中心键投掷道具。";   
    /**
     * The full rules: story mode has two rounds per level, dodge then attack, and both must be won
     * to unlock the next level; there are three difficulties; survival mode picks one of four
     * scenes and then a mode. Controls, items and cards follow. The card texts repeat those in
     * redModeItemHelp and blueModeItemHelp with slightly different wording, so editing one does
     * not update the other.
     */
    public static String helpText = "僵尸抢新娘\n\n游戏介绍:\n\n游戏规则:\n故事模式:每关有2个回合，第一回合为躲避模式，僵尸站在玩家对面，不断投掷出石头，锤子和花瓶，玩家需要通过方向键或数字键控制左右躲避僵尸的投掷攻击，在限定时间内不使生命值消耗为0即获胜。第二回合为进攻模式，玩家需要在不断出现的投掷道具中选择适合的道具攻击敌人，在限定的时间内耗完僵尸的血量，游戏胜利。只有在躲避模式和进攻模式中都取得胜利才能开启下一关卡。\n\n游戏难度分为“简单”，“普通”，“困难”，不同难度的敌人投掷道具和躲避攻击的能力各有不同。\n生存模式:\n开始时玩家需要在 “夜黑风高”，“阴森诡异”，“毛骨悚然”，“胆战心惊”四个场景中选择一个场景，然后选择“躲避模式”或“进攻模式”，之后进入游戏。\n\n游戏操作:\n数字键4或方向键左向左移动\n数字键6或方向键右向右移动\n数字键5或中心键:投掷道具拾起道具(进攻模式中)\n左功能键进入下一步操作开始游戏\n右功能键返回上一步操作\n\n道具说明:\n石头:攻击性道具，击中后敌人血量减少，移动速度降低，且头顶石头越多，敌人越容易滑倒。\n锤子:攻击型道具，击中后直接对敌人造成大量伤害。\n花瓶:攻击型道具，投掷后会往敌人所在方向移动一段距离后爆炸，杀伤力巨大。\n\n卡片效果:\n进攻模式:\n时间卡片:计时器暂停计时5秒钟。\n地雷卡片:让僵尸附带一个地雷5秒钟，速度减半。\n快速卡片:道具出现几率为原来两倍，持续5秒钟。\n\n躲避模式:\n无敌卡片:周身出现防护5秒钟，手榴弹和炸弹道具攻击免疫，被石头砸到不会影响生命值，但依然会被人物顶到头上。\n增速卡片:增加自身移动速度1.5倍持续5秒钟，而且头顶石头时也不会摔倒。\n生命卡片:恢复自身一定生命值，生命值达到最大上限时不再增加。"; //游戏介绍  
    /**
     * Mutable flag that starts false.
     */
    public static boolean helpVisible = false;    
    /**
     * Concatenated only from string literals, so it is a single compile-time constant naming the
     * rights holder, the operator and the support contacts.
     */
    public static String aboutText = "关于\n\n" + 
            "样例工作室为《僵尸抢新娘》游戏的软件著作权人。\n\n" + 
            "样例工作室在中国大陆从事本游戏的商业运营。\n\n" + 
            "样例工作室同时负责处理本游戏运营的相关客户服务及技术支持。\n\n" + 
            "邮箱：\nsupport@studio.example\n\n" + 
            "客服电话：\n12345678";
    /**
     * These tables have no initializers here; the static block assigns every one, and because it
     * runs before any outside access, callers see them non-null unless something reassigns them.
     */
    public static int[] unlockTitle;
    public static int[][] modeItems;
    public static int[][] difficultyItems;
    public static int[][] mapItems;
    public static int[] nextLabel;
    public static int[][] newGamePrompt;
    public static int[][] continueMenuItems;
    public static int[][] mainMenuItems;
    public static int[][] pauseMenuItems;
    public static int[][] softKeyLabels;
    public static int[][] resultTexts;
    public static int[][] unlockText;
    public static int[] confirmLabel;
    public static int[] cancelLabel;
    public static int[][] uploadMenuItems;
    public static int[] enterNameTitle;
    public static int[][] exitPrompt;
    public static int[][] backToMenuPrompt;
    public static int[][] soundPrompt;
    public static int[] okLabel;
    public static int[] scoreValues;
    public static int[] startLabel;
    public static int[] retryLabel;
    public static String[] storyTitles;
    public static String[] storyTexts;
	
	static {
        unlockTitle = new int[] { 63, 64, 83, 78, 72 };
        modeItems = new int[][] { { 46, 47, 25, 26 }, { 44, 45, 25, 26 } };
        difficultyItems = new int[][] { { 1, 2 }, { 3, 4 }, { 5, 6 } };
        mapItems = new int[][] { { 7, 8 }, { 9, 10 }, { 11, 12 }, { 14, 15 } };
        nextLabel = new int[] { 37, 38 };
        // A two-dimensional table with a single row, so only index 0 is valid for the outer index.
        newGamePrompt = new int[][] { { 80, 81, 13, 82, 77, 65 } };
        // Row lengths differ between tables, for example four in mainMenuItems, six in exitPrompt
        // and seven in uploadMenuItems, so code walking a row should use that row's length.
        continueMenuItems = new int[][] { {16, 17, 18 }, {37, 0, 38 } };
        // Seven rows of four values; pauseMenuItems has six rows, so indexes used for one table may
        // not be valid for the other.
        mainMenuItems = new int[][] { { 27, 28, 25, 26 }, { 23, 24, 25, 26 }, { 35, 36, 46, 47 }, { 17, 18, 33, 34 }, { 72, 73, 17, 18 }, { 86, 87, 88, 89 }, { 40, 41, 17, 18 } };
        pauseMenuItems = new int[][] { { 37, 38, 17, 18 }, { 19, 20, 21, 22 }, { 36, 36, 0, 0 }, { 17, 18, 33, 34 }, { 32, 79, 42, 43 }, { 40, 41, 17, 18 } };
        softKeyLabels = new int[][] { { 29, 30 }, { 31, 32 } };
        // Five rows of three; row 2 holds only zeros.
        resultTexts = new int[][] { { 53, 54, 83 }, { 55, 56, 83 }, { 0, 0, 0 }, { 36, 71, 72 }, { 54, 0, 73 } };
        unlockText = new int[][] { {17, 18, 53, 54 } };
        confirmLabel = new int[] { 13 };
        cancelLabel = new int[] { 39 };
        uploadMenuItems = new int[][] { { 13, 39, 21, 22, 35, 36, 65 } };
        // Nine entries in which 51 appears twice, so values in these tables are not unique.
        enterNameTitle = new int[] { 49, 84, 85, 51, 90, 50,51, 37, 38 };
        exitPrompt = new int[][] { { 29, 30, 40, 41, 77, 65 } };
        backToMenuPrompt = new int[][] { { 32, 79, 42, 43, 77, 65 } };
        // A jagged table: the first row has six entries, the second four.
        soundPrompt = new int[][] { { 57, 58, 59, 60, 61, 62 }, { 61, 62, 77, 65 } };
        okLabel = new int[] { 29, 30 };
        // Five consecutive values, 96 through 100.
        scoreValues = new int[] { 96, 97, 98, 99, 100 };
        startLabel = new int[] { 79, 42, 43 };
        retryLabel = new int[] { 19, 20, 21, 22 };
        // Paired by index with storyTexts. Titles 0 and 2 are the same string, so a title alone
        // does not identify a chapter.
        storyTitles = new String[] { "僵尸现身", "乔装入华府", "僵尸现身", "捉僵尸", "结局" };
        // Five chapters in order: the zombie appears and flees, sneaks into the household in
        // disguise, reveals itself, a Taoist priest hands over a magic artifact, and the ending.
        storyTexts = new String[] { "无锡望族华学士之夫人率婢仆乘画舫来吴中进香，并在寺中住宿一晚。正巧被吴中一带的僵尸僵小尸看到。僵小尸想要趁天黑将一名婢女香香劫走，不料被众人发现，僵小尸只得落荒而逃。",
                "僵小尸逃跑之后，非常不甘心，他偷偷的跟着香香来到无锡，并且乔装成人类进入华府为仆。僵小尸几次三番的想要接近香香，却被香香等众人厌恶。 ",
                "几次下来，僵小尸的耐性尽失，他一怒之下，现出了原型。众人惊慌失措，四处逃窜。眼看众人要被僵小尸吃掉，香香奋不顾身的拿起手边的东西向僵小尸打去。",
                "僵小尸大闹华府之后，扬言要找来大哥僵大尸，扫平华府。华夫人大急，便请来无锡有名的道士前来捉拿僵大王。道士给了香香一件法宝，并告诉香香，僵尸再来之时，让她用这件法宝对付他。",
                "香香使用法宝将僵大尸收服，僵小尸吓得落荒而逃，再也不敢踏入无锡。华府回到了以往的平静生活。" };
    }

}
