/**
 * Holds the game's fixed Chinese interface text as static string arrays, filled once in the static
 * initializer. Entries have no keys, so each entry is identified by its position in its array.
 */
public class TextResources {

    public static final String[] introLines;
    public static final String[] saveMessages;
    public static final String[] viewCommands;
    public static final String[] battleCommands;
    public static final String[] statusLabels;
    public static final String[] menuItems;

    static {
        // Lines are pre-wrapped to a narrow width, often breaking mid-sentence. Empty strings
        // separate the plot summary, the controls, the support contact and the credits.
        introLines = new String[]{
            "剧情概要：", 
            "        游戏中玩家将扮演",
            "一位立志要在江湖中建", 
            "立一番功业的少年剑客", 
            "李修天，并分别以不同",
            "的方式追求心仪的女子。", 
            "游戏中包含众多的分支",
            "剧情和各种任务，玩家", 
            "将不断成长，最终抱得", 
            "美人归。", "", 
            "操作说明：", 
            "方向键或数字2，4，6", 
            "8 键控制主角移动，地", 
            "图中接近相关的人或物",
            "时，可以按通话键或数", 
            "字5键来呼出指令菜单，", 
            "选择查看、对话等指令", 
            "分别执行相应的功能。", 
            "地图中左软键显示菜单", 
            "，右软键显示状态。界", 
            "面中左软键或确定键选", 
            "择菜单，右软键退出或", 
            "返回上级界面。战斗中，", 
            "左软键或数字5键确认", 
            "选择相关指令。", "", 
            "客服信息：", 
            "示例发行中国大陆地区", 
            "独家代理发行。", 
            "电话：", 
            "    000-00000000", 
            "Email：", 
            "    service@publisher.example", 
            "", 
            "制作：示例工作室", 
            "    game@studio.example", 
            "", 
            "敬请期待更加精彩的", 
            "美人如玉剑如虹续篇"
        };
        // Index 0 is the success message and index 1 the failure message.
        saveMessages = new String[]{
            "游戏已保存成功", 
            "游戏保存失败！"
        };
        // These are look, talk, items and fight; the item entry sits at index 2 here and in
        // battleCommands.
        viewCommands = new String[]{
            "查看", 
            "对话", 
            "物品", 
            "战斗"
        };
        // These are attack, defend, items and flee, in menu order.
        battleCommands = new String[]{
            "攻击", 
            "防御", 
            "物品", 
            "逃跑"
        };
        // Index 0 is the screen title and the last entry labels the experience still needed to
        // level up. The eight entries between them name the stats.
        statusLabels = new String[]{
            "状态", 
            "生命", 
            "体力", 
            "等级", 
            "经验", 
            "正义", 
            "金钱", 
            "攻击", 
            "防御", 
            "升级还需经验"
        };
        // These are save, load, help and quit, in menu order.
        menuItems = new String[]{
            "保存游戏", 
            "载入游戏", 
            "游戏帮助", 
            "退出游戏"
        };
    }
}
