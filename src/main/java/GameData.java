/**
 * The game's tables. Rows of stats hold stats 0 to 11 by their index (see Actor).
 */
public class GameData {
	public static final String[] heroNames = { "云风", "青萝", "石岩" };
	/** {job, portrait frame, battle animation, field animation, max level, skill templates x3} */
	public static final short[][] heroInfo = { { 0, 0, 0, 0, 20, 0, 6, 2 }, { 1, 1, 1, 1, 20, 1, 5, 4 }, { 2, 2, 2, 2, 20, 2, 3, 6 } };
	public static final short[][] heroBase = { { 22, 0, 120, 0, 30, 24, 10, 0, 0, 10, 5, 30 }, { 26, 0, 90, 0, 60, 18, 8, 0, 0, 5, 10, 30 }, { 18, 0, 150, 0, 24, 28, 14, 0, 0, 8, 3, 30 } };
	public static final short[][] heroGrowth = { { 1, 0, 15, 0, 5, 4, 2, 0, 0, 0, 0, 20 }, { 1, 0, 10, 0, 8, 3, 2, 0, 0, 0, 0, 20 }, { 1, 0, 18, 0, 3, 5, 3, 0, 0, 0, 0, 20 } };

	public static final String[] enemyNames = { "山贼", "野狼", "妖狐", "石魔" };
	/** {own row, animation, skill (-1 none), money, 0, 0, 0, drop %, item (-1 none), equipment (-1 none)} */
	public static final short[][] enemyInfo = { { 0, 3, -1, 40, 0, 0, 0, 50, 0, 0 }, { 1, 4, 3, 30, 0, 0, 0, 40, 4, -1 }, { 2, 5, 4, 60, 0, 0, 0, 60, -1, 5 }, { 3, 5, 2, 200, 0, 0, 0, 100, 2, 2 } };
	public static final short[][] enemyBase = { { 16, 0, 60, 0, 0, 18, 6, 0, 0, 5, 5, 12 }, { 24, 0, 45, 0, 20, 15, 4, 0, 0, 10, 15, 10 }, { 20, 0, 70, 0, 40, 20, 8, 0, 0, 5, 10, 18 }, { 14, 0, 300, 0, 100, 30, 15, 0, 0, 5, 0, 60 } };
	public static final short[][] enemyGrowth = { { 1, 0, 12, 0, 0, 3, 1, 0, 0, 0, 0, 4 }, { 1, 0, 8, 0, 4, 3, 1, 0, 0, 0, 0, 3 }, { 1, 0, 10, 0, 6, 3, 1, 0, 0, 0, 0, 5 }, { 1, 0, 40, 0, 10, 4, 2, 0, 0, 0, 0, 10 } };

	/**
	 * Equipment: {category, price, level needed, icon, job bits, attack, defence, speed, critical,
	 * dodge, max HP, max MP}.
	 */
	public static final short[][] equipInfo = { { 0, 100, 1, 0, 5, 8, 0, 0, 2, 0, 0, 0 }, { 0, 120, 1, 1, 2, 5, 0, 0, 0, 0, 0, 20 }, { 0, 400, 5, 2, 5, 18, 0, 0, 5, 0, 0, 0 }, { 1, 80, 1, 3, 7, 0, 5, 0, 0, 0, 20, 0 }, { 2, 150, 2, 4, 7, 0, 3, 0, 0, 0, 0, 10 }, { 3, 60, 1, 5, 7, 0, 1, 3, 0, 2, 0, 0 }, { 4, 300, 3, 6, 7, 0, 2, 0, 3, 3, 0, 0 } };
	/** The stats that equipment columns 5 to 11 add to. */
	public static final short[] equipStats = { 5, 6, 0, 9, 10, 2, 4 };
	/**
	 * Items: {category (0 usable, 1 not), price, target type, icon, caster effect, target effect,
	 * HP, MP, revives}.
	 */
	public static final short[][] itemInfo = { { 0, 20, 0, 20, -1, 2, 80, 0, 0 }, { 0, 40, 0, 21, -1, 2, 0, 40, 0 }, { 0, 150, 5, 22, -1, 2, 60, 0, 1 }, { 0, 120, 1, 23, -1, 2, 50, 0, 0 }, { 1, 30, 0, 24, -1, -1, 0, 0, 0 } };
	/**
	 * Skills: {max level, price, 0, target type, caster effect, target effect, icon, MP the target
	 * loses, 0, MP cost}. Target types count from the caster's side: 0 one ally, 1 all allies, 2
	 * one foe, 3 all foes, 4 the caster, 5 one downed ally, 6 all downed allies.
	 */
	public static final short[][] skillInfo = { { 1, 0, 0, 2, 0, 1, 10, 0, 0, 8 }, { 3, 0, 0, 0, 2, 2, 11, 0, 0, 10 }, { 1, 0, 0, 3, 0, 3, 12, 0, 0, 15 }, { 1, 0, 0, 2, -1, 1, 13, 0, 0, 5 }, { 1, 0, 0, 2, 0, 3, 14, 5, 0, 10 },
			{ 1, 0, 0, 5, 2, 2, 15, 0, 0, 20 }, { 1, 0, 0, 4, 2, -1, 16, 0, 0, 8 } };
	/**
	 * {ticks, HP (in a damage skill: >0 full attack, <0 percent of max HP), MP, attack, defence,
	 * speed, dodge, percent of attack}.
	 */
	public static final short[][] skillEffects = { { 0, 0, 0, 0, 0, 0, 0, 150 }, { 0, 60, 0, 0, 0, 0, 0, 0 }, { 0, 1, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 100 }, { 0, -20, 0, 0, 0, 0, 0, 0 }, { 0, 50, 0, 0, 0, 0, 0, 0 },
			{ 100, 0, 0, 10, 10, 0, 0, 0 } };
	/** The stats that skill effect columns 3 to 6 change. */
	public static final short[] modifiedStats = { 5, 6, 0, 10 };
	/** (status, mode) pairs: mode 1 adds the status on a 30 % roll, else removes it. */
	public static final short[][] skillStatus = { {}, { 0, 0 }, {}, { 0, 1 }, {}, {}, {} };
	public static final String[] statusNames = { "中毒" };
	/** {ticks, percent of max HP lost every 20 ticks} */
	public static final short[][] statusInfo = { { 150, 5 } };

	public static final String[][] itemNames = { { "铁剑", "桃木杖", "青钢剑", "布衣", "玉冠", "草鞋", "护身符" }, { "金创药", "回气丹", "还魂丹", "群疗散", "狼牙" },
			{ "烈焰斩", "回春术", "风卷残云", "毒牙", "摄魂", "还魂术", "金刚护体" } };
	public static final String[][] itemTexts = { { "攻击+8", "攻击+5 法力+20", "攻击+18", "防御+5 生命+20", "防御+3 法力+10", "速度+3 闪避+2", "暴击+3 闪避+3" },
			{ "恢复80生命", "恢复40法力", "复活并恢复60生命", "全体恢复50生命", "野狼的牙，可卖钱" },
			{ "一倍半攻击斩向一敌", "恢复我方一人60生命", "全力攻击所有敌人", "咬伤一敌，可能中毒", "吸取一敌两成生命", "复活我方一人", "提升自身攻防" } };
	/** {type, template} pairs; shop 0 is the battle shop, 2 the gambling table. */
	public static final short[][] shopGoods = { { 1, 0, 1, 1, 1, 2, 1, 3 }, { 0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 1, 0, 1, 1, 1, 2, 1, 3 }, { 1, 4, 1, 2 } };
	public static final short[][][] itemTables = { equipInfo, itemInfo, skillInfo };

	/** Scene 0: tiles 0 grass, 1 road (both walkable), 2 water, 3 trees. */
	public static final String[][] sceneMaps = { { "3333333333333333333333333", "3000000000000000000000003", "3011111111111111111111003", "3010000000000000000001003",
			"3010002222000000000001003", "3010002222000000000001003", "3010000000000000000001003", "3011111111111111111111003", "3000000000000000000001003", "3000003300000000000001003",
			"3000003300000000000001003", "3011111111111111111111003", "3010000000000000000000003", "3010000000222200000000003", "3010000000222200000000003", "3011111111111111111111003",
			"3000000000000000000000003", "3000000000000000000000003", "3000000000000000000000003", "3333333333333333333333333" } };
	public static final short[][] sceneStarts = { { 3, 2 } };
	/**
	 * Points: {kind, tile x, tile y, ...}. Kind 0 an encounter, then its setup (background, mode,
	 * subset flag, four enemy id and level pairs, 1 for new enemies); kind 1 a shop and 2 a
	 * gambling table, then the shop id; kind 3 a scene enemy, then its enemy row and level.
	 */
	public static final short[][][] scenePoints = { { { 1, 6, 2, 1 }, { 2, 9, 2, 2 }, { 0, 3, 7, 0, 0, 0, 0, 1, 1, 1, 0, 2, -1, 0, 1 }, { 0, 8, 7, -1, 1, 1, 1, 2, 1, 2, -1, 0, -1, 0, 1 },
			{ 0, 13, 7, -2, 2, 1, 2, 3, -1, 0, -1, 0, -1, 0, 1 }, { 0, 18, 7, 1, 3, 1, 3, 5, -1, 0, -1, 0, -1, 0, 1 }, { 0, 6, 11, 2, 0, 1, 3, 2, 4, 3, -1, 0, -1, 0, 0 }, { 3, 4, 12, 0, 2 },
			{ 3, 8, 12, 1, 3 } } };
	public static final String[] pointNames = { "战", "店", "赌", "" };
	public static final int[] pointColors = { 0xc03030, 0x3070d0, 0xd0a020 };
	public static final int[] tileColors = { 0x4c8a3c, 0xc8b078, 0x3060c0, 0x1f4f1f };

	/**
	 * Frames {ticks, dx, dy, event, hit} by action of the three kinds of animation. Units: actions
	 * 0 field idle, 5 battle idle, 6 turn ready, 10 hurt, 11 defend, 12 die, 13 attack and 14 to 17
	 * the casts of skill slots 0 to 2 (14 also an enemy's); 1 to 4, 7 to 9 idle. Effects: by effect
	 * id. Bullets: 0 spark, 1 flying.
	 */
	private static final short[][] idle = { { 8, 0, 0, 0, 0 }, { 8, 0, -2, 0, 0 } };
	private static final short[][] battleIdle = { { 6, 0, 0, 0, 0 }, { 6, 0, 1, 0, 0 } };
	public static final short[][][][] animFrames = {
			{ idle, idle, idle, idle, idle, battleIdle, { { 3, -3, 0, 0, 0 }, { 3, 0, 0, 0, 0 } }, idle, idle, idle, { { 2, 4, 0, 0, 0 }, { 2, -4, 0, 0, 0 }, { 2, 2, 0, 0, 0 } },
					{ { 4, 3, 0, 0, 0 }, { 8, 3, 2, 0, 0 } }, { { 4, 0, 4, 0, 0 }, { 6, 0, 8, 0, 0 } }, { { 3, 6, 0, 0, 0 }, { 3, -8, 0, 0, 0 }, { 4, -12, 0, 0, 1 }, { 4, -4, 0, 0, 0 } },
					{ { 4, 0, -4, 11, 0 }, { 4, 0, -8, 0, 0 }, { 6, 0, 0, 0, 1 } }, { { 4, 0, -4, 0, 0 }, { 4, 0, -8, 2, 0 }, { 6, 0, 0, 0, 1 } },
					{ { 4, 0, -4, 1, 0 }, { 4, 0, -8, 0, 0 }, { 6, 0, 0, 10, 1 } }, { { 3, 0, -2, 0, 0 }, { 3, 0, -4, 11, 0 }, { 3, 0, -2, 10, 1 }, { 3, 0, 0, 0, 0 } } },
			{ { { 2, 0, 0, 0, 0 }, { 2, 0, -6, 0, 0 }, { 2, 0, -12, 0, 0 } }, { { 3, -6, 0, 0, 0 }, { 3, 0, 0, 10, 0 }, { 3, 6, 0, 0, 0 } }, { { 3, 0, 0, 0, 0 }, { 3, 0, -4, 0, 0 }, { 3, 0, -8, 0, 0 } },
					{ { 2, 0, 0, 11, 0 }, { 3, 0, 0, 0, 0 }, { 3, 0, 0, 1, 0 } } },
			{ { { 2, 0, 0, 0, 0 }, { 2, 0, -3, 0, 0 }, { 2, 0, -6, 0, 0 } }, { { 2, 0, 0, 0, 0 }, { 2, 0, 2, 0, 0 } } } };
	/** Which kind of animation each animation id plays: heroes 0 to 2, enemies 3 to 5, 6 the battle effects, 7 the bullets. */
	public static final short[] animKinds = { 0, 0, 0, 0, 0, 0, 1, 2 };
}
