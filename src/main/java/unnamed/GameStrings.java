/*
 * Fixed display-text tables for a martial-arts game, held in public static arrays that are not
 * final, so any caller can change an entry: errors, skills, trades, titles, sects and their rooms,
 * tasks, town places, gear slots, crafts and guild halls.
 */
package unnamed;

public final class GameStrings {

	/**
	 * Eight error texts for login, account, version, connection and network failures.
	 */
	public static String[] messages = new String[] {
		"用户名,密码不符合要求",
		"用户名已存在",
		"用户名不存在或者密码不对",
		"版本已升级，请至www.game.example下载最新版本",
		"用户已在线，请稍后再试",
		"角色已存在",
		"无法连接服务器，请稍后再试",
		"网络错误"
	};

	/**
	 * Twelve one-character labels: five weapon styles, then movement, inner power, medicine,
	 * poison, special, ultimate and defence.
	 */
	public static String[] shortNames = new String[] {
		"拳",
		"刀",
		"剑",
		"棍",
		"枪",
		"轻",
		"内",
		"医",
		"毒",
		"特",
		"绝",
		"防"
	};

	/**
	 * Skill names, starting with eleven basic skills, from blade through reading, before the named
	 * and sect styles.
	 */
	public static String[] skillNames = new String[] {
		"基本刀法",
		"基本枪法",
		"基本剑法",
		"搏击格斗",
		"基本棍法",
		"基本内功",
		"身形步法",
		"拆招卸力",
		"基本医术",
		"基本毒术",
		"读书识字",
		"八卦掌",
		"莲花掌",
		"霹雳掌",
		"游龙掌",
		"松风剑法",
		"落花无情剑",
		"八卦刀",
		"无影刀法",
		"迅雷棍法",
		"一字枪法",
		"移行换影",
		"幻影迷踪步",
		"大鹏展翅",
		"日月心法",
		"凝神静气决",
		"武门心法",
		"罗汉拳法",
		"武当长拳",
		"劈石破玉拳",
		"峨嵋千叶掌",
		"白虹掌法",
		"铜锤手",
		"毒砂掌",
		"罗汉剑法",
		"武当剑法",
		"华山剑法",
		"峨嵋剑法",
		"潮音七剑",
		"修罗刀法",
		"玄虚刀法",
		"如意刀法",
		"罗汉棍法",
		"疯魔棍法",
		"少林心法",
		"武当心法",
		"华山心法",
		"峨嵋心法",
		"逍遥心法",
		"丐帮心法",
		"五毒心法",
		"少林轻身术",
		"武当身法",
		"华山身法",
		"飘雪穿云",
		"碧波轻影",
		"丐帮身法",
		"五毒步法",
		"无名刀法",
		"无名剑法",
		"无名格斗",
		"无名棍法",
		"无名枪法",
		"鹰爪手",
		"龙爪手",
		"般若禅掌",
		"普渡棍法",
		"达摩剑法",
		"菩提刀法",
		"太乙逍遥拳",
		"两仪剑法",
		"绝影刀法",
		"狂风快剑",
		"混元掌",
		"梅花枪法",
		"疾风行军步",
		"飘雪穿云掌",
		"峨嵋瞬剑",
		"天山折梅手",
		"七弦回音剑",
		"缠丝擒拿手",
		"大力金刚杖",
		"灵蛇刁手",
		"腐骨刀法",
		"五火循风枪"
	};

	/**
	 * Twelve trade names; forgeNames holds nine of them in a different order.
	 */
	public static String[] tradeNames = new String[] {
		"伐木",
		"采矿",
		"捕鱼",
		"种植",
		"打铁",
		"铸剑",
		"裁缝",
		"工匠",
		"猎人",
		"厨师",
		"制药",
		"炼毒"
	};

	/**
	 * Seventy titles: ten fighting ranks, ten wealth ranks, five general life-skill tiers, then
	 * apprentice-to-grandmaster groups of five for nine trades; tailoring, medicine and poison
	 * have no group.
	 */
	public static String[] rankNames = new String[] {
		"江湖第一高手",
		"江湖第二高手",
		"江湖第三高手",
		"江湖第四高手",
		"江湖第五高手",
		"江湖第六高手",
		"江湖第七高手",
		"江湖第八高手",
		"江湖第九高手",
		"江湖第十高手",
		"十大首富之首",
		"十大首富之二",
		"十大首富之三",
		"江湖第四富豪",
		"江湖第五富豪",
		"江湖第六富豪",
		"江湖第七富豪",
		"江湖第八富豪",
		"江湖第九富豪",
		"江湖第十富豪",
		"生活之道学徒",
		"生活之道高手",
		"生活之道专家",
		"生活之道大师",
		"生活之道宗师",
		"伐木学徒",
		"伐木高手",
		"伐木专家",
		"伐木大师",
		"伐木宗师",
		"采矿学徒",
		"采矿高手",
		"采矿专家",
		"采矿大师",
		"采矿宗师",
		"捕鱼学徒",
		"捕鱼高手",
		"捕鱼专家",
		"捕鱼大师",
		"捕鱼宗师",
		"种植学徒",
		"种植高手",
		"种植专家",
		"种植大师",
		"种植宗师",
		"打铁学徒",
		"打铁高手",
		"打铁专家",
		"打铁大师",
		"打铁宗师",
		"铸剑学徒",
		"铸剑高手",
		"铸剑专家",
		"铸剑大师",
		"铸剑宗师",
		"工匠学徒",
		"工匠高手",
		"工匠专家",
		"工匠大师",
		"工匠宗师",
		"猎人学徒",
		"猎人高手",
		"猎人专家",
		"猎人大师",
		"猎人宗师",
		"厨师学徒",
		"厨师高手",
		"厨师专家",
		"厨师大师",
		"厨师宗师"
	};

	/**
	 * Eight factions; only the first seven have a row in mapNames.
	 */
	public static String[] sectNames = new String[] {
		"少林",
		"武当",
		"华山",
		"峨嵋",
		"逍遥",
		"丐帮",
		"五毒教",
		"官府"
	};

	/**
	 * Seven rows of five room names in sectNames order; the fifth entry of each row is the gate or
	 * exit.
	 */
	public static String[][] mapNames = new String[][] {
		{
			"罗汉堂",
			"达摩院",
			"藏经阁",
			"木人巷",
			"山门"
		},
		{
			"玉虚宫",
			"太和宫",
			"紫宵宫",
			"五龙宫",
			"山门"
		},
		{
			"玉泉院",
			"清虚洞",
			"御书楼",
			"苍龙岭",
			"山门"
		},
		{
			"万年寺",
			"中峰寺",
			"清音阁",
			"萝峰庵",
			"山门"
		},
		{
			"灵鹫宫",
			"静逸轩",
			"琅环洞",
			"回音院",
			"山门"
		},
		{
			"侠义堂",
			"云侠堂",
			"省身堂",
			"汇武场",
			"大门"
		},
		{
			"玄冥洞",
			"离魂窟",
			"秘道房",
			"炼蛊间",
			"洞口"
		}
	};

	/**
	 * Fifteen task type labels; the first entry is blank and the talk label appears five times.
	 */
	public static String[] taskTypes = new String[] {
		"",
		"对话",
		"离开",
		"武学任务",
		"技能任务",
		"学习武功",
		"学习技能",
		"门派建设",
		"出门派",
		"购买药品",
		"切磋武功",
		"对话",
		"对话",
		"对话",
		"对话"
	};

	/**
	 * Twenty-five town places, ending with the leave option.
	 */
	public static String[] locationNames = new String[] {
		"皇宫",
		"衙门",
		"布告栏",
		"比武场",
		"帮派总部",
		"总镖局",
		"商会",
		"镖局",
		"钱庄",
		"客栈",
		"武馆",
		"民家",
		"广场",
		"装备店",
		"药店",
		"道具店",
		"食品店",
		"裁缝店",
		"铁匠铺",
		"农田",
		"河边",
		"猎场",
		"矿场",
		"林区",
		"离开"
	};

	/**
	 * Five weapon kinds followed by four worn slots: clothes, hat, shoes and gloves.
	 */
	public static String[] weaponTypes = new String[] {
		"剑",
		"刀",
		"拳套",
		"棍棒",
		"枪",
		"衣服",
		"帽子",
		"鞋子",
		"护手"
	};

	public static String[] forgeNames = new String[] {
		"铸剑",
		"裁缝",
		"工匠",
		"制药",
		"厨师",
		"伐木",
		"打铁",
		"猎人",
		"炼毒"
	};

	/**
	 * Five guild halls, in the same order as their groups in guildActions.
	 */
	public static String[] guildNames = new String[] {
		"聚义堂",
		"青龙堂",
		"白虎堂",
		"朱雀堂",
		"玄武堂"
	};

	/**
	 * Guild menu labels: leave first, then each hall's manager followed by that hall's actions,
	 * ending with leaving the guild.
	 */
	public static String[] guildActions = new String[] {
		"离开",
		"聚义主管",
		"学习武功",
		"学习技能",
		"帮派内政",
		"青龙主管",
		"青龙任务",
		"练功房",
		"白虎主管",
		"白虎任务",
		"工作房",
		"仓库",
		"朱雀主管",
		"商业任务",
		"建设任务",
		"金库",
		"玄武主管",
		"玄武任务",
		"出帮派"
	};

}
