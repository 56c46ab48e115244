import java.util.Hashtable;
import java.util.Vector;

/**
 * A party member made from a row of GameData.heroInfo. stats 30 battle animation, 31 exp, 32 job,
 * 34 max level; props 16 field animation. The bags and quests are the party's.
 */
public class Hero extends Actor {
	/** Items and equipment, each stack keyed by String.valueOf(getId()). */
	public static Hashtable itemBag = new Hashtable();
	public static Hashtable equipBag = new Hashtable();
	/** Quest ids as strings. */
	public static Vector questIds = new Vector();
	/** [1] the portrait frame. */
	public short[] portrait = new short[2];
	/** Worn equipment ids by category, -1 empty. */
	public short[] equipSlots = { -1, -1, -1, -1, -1 };
	public Item[] skills;
	private final int heroId;
	private short fieldX;
	private short fieldY;

	public Hero(int heroId) {
		this.heroId = heroId;
		short[] info = GameData.heroInfo[heroId];
		stats[32] = info[0];
		portrait[1] = info[1];
		stats[30] = info[2];
		props[16] = info[3];
		props[6] = info[3];
		stats[34] = info[4];
		skills = new Item[3];
		for (int k = 0; k < skills.length; k++)
			skills[k] = Item.create(2, info[5 + k]);
		base = GameData.heroBase[heroId];
		growth = GameData.heroGrowth[heroId];
		stats[16] = 1;
		setFlag(8);
		resetStats();
		restore(true);
	}

	public String getName() {
		return GameData.heroNames[heroId];
	}

	/** What the worn equipment adds (GameData.equipInfo columns 5 to 11). */
	protected void addBonuses() {
		for (int i = 0; i < equipSlots.length; i++)
			if (equipSlots[i] != -1)
				for (int k = 0; k < GameData.equipStats.length; k++)
					stats[GameData.equipStats[k]] += GameData.equipInfo[equipSlots[i]][5 + k];
	}

	/** Recomputes the stats after equipment, a level or a battle; a dead hero stays dead. */
	public void refreshStats() {
		boolean dead = isDead();
		dropModifiers();
		resetStats();
		if (dead)
			setFlag(256);
	}

	/** Wears the item in its category's slot; false when the hero's level is below column 2. */
	public boolean equip(Item item) {
		if (stats[16] < item.getAttribute(2))
			return false;
		equipSlots[item.getCategory()] = (short) item.getId();
		refreshStats();
		return true;
	}

	/** Enough MP for the skill in that slot. */
	public boolean canCastSkill(short slot) {
		return stats[3] >= skills[slot].getAttribute(9);
	}

	/** Spends exp (31) on levels while it reaches the need (11), up to max level (34). */
	public int checkLevelUp() {
		int newLevel = -1;
		while (stats[16] < stats[34] && stats[31] >= stats[11]) {
			stats[31] -= stats[11];
			stats[16]++;
			refreshStats();
			newLevel = stats[16];
		}
		return newLevel;
	}

	/** Keeps the field place, which the battle formation takes over, and is drawn. */
	public void prepareForBattle() {
		fieldX = props[8];
		fieldY = props[9];
		setFlag(16);
	}

	public void leaveBattle() {
		setPosition(fieldX, fieldY);
		highlighted = false;
	}

	/** Back to the field animation. */
	public void resetAnimation() {
		props[6] = props[16];
		setFacing((short) 0);
		setAction((short) 0);
	}

	/** Uses one of the item n times on this hero. */
	public void useItem(Item item, int n) {
		for (int i = 0; i < n; i++)
			useItem(this, item.getId(), 1);
	}

	/**
	 * Uses a bag item on target (GameData.itemInfo: [6] HP, [7] MP, [8] revives); consume 1 takes
	 * one from the bag. False when there is none, or the target is dead and the item can't revive.
	 */
	public static boolean useItem(Actor target, int itemId, int consume) {
		Item item = (Item) itemBag.get(String.valueOf(itemId));
		if (item == null)
			return false;
		if (target.isDead()) {
			if (item.getAttribute(8) == 0)
				return false;
			target.restore(false);
		}
		target.changeHp(item.getAttribute(6));
		target.changeMp(item.getAttribute(7));
		target.showText(item.getAttribute(6) + item.getAttribute(7), null);
		if (consume == 1)
			removeItem(item, 1);
		return true;
	}

	public static void addItem(Item item) {
		addTo(itemBag, item);
	}

	public static void addEquipment(Item item) {
		addTo(equipBag, item);
	}

	/** One more of the item's stack, or a new stack of one. */
	private static void addTo(Hashtable bag, Item item) {
		String key = String.valueOf(item.getId());
		Item held = (Item) bag.get(key);
		if (held != null)
			held.values[2]++;
		else
			bag.put(key, Item.create(item.getType(), item.getTemplateId()));
	}

	/** Takes n from the item's stack; a stack at 0 leaves its bag. */
	public static void removeItem(Item item, int n) {
		Hashtable bag = item.getType() == 0 ? equipBag : itemBag;
		String key = String.valueOf(item.getId());
		Item held = (Item) bag.get(key);
		held.values[2] -= n;
		if (held.values[2] <= 0)
			bag.remove(key);
	}

	/** The stack with that key in either bag, or null. */
	public static Item findItem(String key) {
		Item item = (Item) itemBag.get(key);
		return item != null ? item : (Item) equipBag.get(key);
	}

	public void handleEvent(int value, boolean flag) {
	}
}
