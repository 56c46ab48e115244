/**
 * A stack of one thing of GameData.itemTables: type 0 equipment, 1 item, 2 skill (its count is
 * the skill level). values: [0] type, [1] template id, [2] count.
 */
public class Item {
	public short[] values = new short[3];

	public static Item create(int type, int templateId) {
		Item item = new Item();
		item.values[0] = (short) type;
		item.values[1] = (short) templateId;
		item.values[2] = 1;
		return item;
	}

	/** The goods of a shop, one of each; shop 0 is the battle shop. */
	public static Item[] getShopItems(int shopId) {
		short[] goods = GameData.shopGoods[shopId];
		Item[] items = new Item[goods.length / 2];
		for (int i = 0; i < items.length; i++)
			items[i] = create(goods[i * 2], goods[i * 2 + 1]);
		return items;
	}

	/** The same for every stack of one template, and different across the types. */
	public int getId() {
		return values[0] * 1000 + values[1];
	}

	public short getTemplateId() {
		return values[1];
	}

	public short getType() {
		return values[0];
	}

	/** Column i of the template's row: see GameData.equipInfo, itemInfo and skillInfo. */
	public short getAttribute(int i) {
		return GameData.itemTables[values[0]][values[1]][i];
	}

	/** Equipment 0 to 4; items 0 usable, 1 not. */
	public short getCategory() {
		return getAttribute(0);
	}

	public short getCount() {
		return values[2];
	}

	/** A skill's highest level. */
	public short getMaxLevel() {
		return getAttribute(0);
	}

	public short getPrice() {
		return getAttribute(1);
	}

	public short getIconId() {
		return getAttribute(values[0] == 2 ? 6 : 3);
	}

	public String getName() {
		return GameData.itemNames[values[0]][values[1]];
	}

	public String getDescription() {
		return GameData.itemTexts[values[0]][values[1]];
	}

	public String getSummary() {
		return getDescription();
	}

	/** Equipment names the jobs that may wear it as bits of column 4; anything else fits all. */
	public boolean fitsJob(int job) {
		return values[0] != 0 || (getAttribute(4) & (1 << job)) != 0;
	}
}
