/**
 * An enemy made from a row of GameData.enemyInfo; props[14] keeps the row.
 */
public class Enemy extends Actor {

	public Enemy(short[] row) {
		props[14] = row[0];
		props[6] = row[1];
		money = row[3];
		base = GameData.enemyBase[row[0]];
		growth = GameData.enemyGrowth[row[0]];
		stats[16] = 1;
		setFlag(8 | 16);
		resetStats();
		restore(true);
	}

	public String getName() {
		return GameData.enemyNames[props[14]];
	}

	/**
	 * One turn's action like BattleScene's slot templates: 5 in 100 pass (null), 10 defend, 30
	 * cast the enemy's skill while MP lasts (paid here), the rest attack.
	 */
	public int[] chooseAction() {
		short skill = GameData.enemyInfo[props[14]][2];
		int roll = Utils.random(100);
		if (roll < 5)
			return null;
		if (roll < 15)
			return BattleScene.slotTemplateB;
		if (roll < 45 && skill != -1 && stats[3] >= GameData.skillInfo[skill][9]) {
			short[] info = GameData.skillInfo[skill];
			changeMp(-info[9]);
			return new int[] { 1, skill, info[3], info[4], info[5], 0 };
		}
		return BattleScene.slotTemplateA;
	}

	/** Sets the level. */
	public void handleEvent(int level, boolean flag) {
		stats[16] = (short) level;
	}
}
