/*
 * Plays the info menu (LEFT_SOFT, screen 101) and the game menu (RIGHT_SOFT, screen 108) with
 * keys, then checks Hero, Item and MenuScreen state. The later tests call Hero, Item and
 * GameCanvas methods and MenuScreen's private paging methods directly, without keys. Each test
 * starts from Phone.setUp's new game, so the three heroes and the starting bag are the baseline.
 * info, pick and pickEquipment turn a target into key presses. describe flattens the saved state
 * into strings, so save and load can be compared whole.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The party, items and skills through the info menu and the game menu; save and load. */
public class MenuTest extends Phone {

	private static Hero hero(int i) {
		return GameCanvas.parties[i];
	}

	private static String message() throws Exception {
		return (String) get("message");
	}

	/** Opens entry n of the info menu. */
	private static void info(int n) throws Exception {
		key(LEFT_SOFT);
		// The info menu cursor starts at entry 0 because Phone.title resets infoMenuCursor before
		// each test.
		for (int i = 0; i < n; i++)
			key(RIGHT);
		key(FIRE);
	}

	/** Moves the inventory grid's cursor from the first cell onto the stack with that key. */
	private static void pick(String key) throws Exception {
		// Resetting to (0, 0) makes the moves below count from the first cell; rows are 6 wide, so
		// index 13 takes 1 RIGHT and 2 DOWNs.
		MenuScreen.inventoryCursor[0] = 0;
		MenuScreen.inventoryCursor[1] = 0;
		int i = ((Vector) get("inventoryList")).indexOf(key);
		for (int k = 0; k < i % 6; k++)
			key(RIGHT);
		for (int k = 0; k < i / 6; k++)
			key(DOWN);
	}

	/** Moves the equipment screen's item cursor onto the stack with that key. */
	private static void pickEquipment(String key) throws Exception {
		Vector[][] lists = (Vector[][]) get("categoryLists");
		byte[] cursor = (byte[]) get("currentSub");
		Vector list = lists[MenuScreen.currentTab][MenuScreen.subTab];
		// Presses RIGHT until the entry under cursor[0] has the key, stopping after list.size()
		// presses so a key that is absent cannot loop forever.
		for (int k = 0; k < list.size() && !key.equals(list.elementAt(cursor[0])); k++)
			key(RIGHT);
	}

	@Test
	public void theInfoMenuOpensItsFiveScreensAndBackReturns() throws Exception {
		key(LEFT_SOFT);
		assertEquals(7, GameCanvas.state);
		int[] screens = { 102, 104, 103, 105, 106 };
		// Entry i opens screens[i]; RIGHT_SOFT goes back to 101 and RIGHT moves on to the next
		// entry.
		for (int i = 0; i < screens.length; i++) {
			assertEquals(101, topScreen());
			key(FIRE);
			assertEquals(screens[i], topScreen());
			key(RIGHT_SOFT);
			key(RIGHT);
		}
		key(RIGHT_SOFT);
		assertEquals(4, GameCanvas.state);
	}

	@Test
	public void statusShowsTheMemberTheCursorIsOn() throws Exception {
		info(0);
		assertSame(hero(0), get("player"));
		// Two LEFTs from member 1 land on member 2, so the cursor wraps over the three members.
		key(RIGHT);
		assertSame(hero(1), get("player"));
		keys(LEFT, LEFT);
		assertSame(hero(2), get("player"));
	}

	@Test
	public void equipmentWearsTheChosenItemInItsCategory() throws Exception {
		Hero.addEquipment(Item.create(0, 5));
		info(1);
		keys(DOWN, DOWN, DOWN);
		assertEquals(3, MenuScreen.subTab);
		key(FIRE);
		assertEquals(5, hero(0).equipSlots[3]);
		assertEquals("成功穿上装备！", message());
		// FIVE dismisses the message, so the second FIRE tries the same item again and is refused.
		keys(FIVE, FIRE);
		assertEquals("此装备已经穿上了！", message());
		keys(FIVE, STAR);
		assertSame("* switches member", hero(1), get("player"));
	}

	@Test
	public void equipmentWearsTheItemOnTheMemberItShows() throws Exception {
		info(0);
		// Status moves on to member 1, and then equipment is opened; the item still goes to hero 0
		// and hero 1's slot stays -1.
		keys(RIGHT, RIGHT_SOFT, RIGHT, FIRE);
		key(DOWN);
		pickEquipment("3");
		key(FIRE);
		assertEquals(3, hero(0).equipSlots[1]);
		assertEquals(-1, hero(1).equipSlots[1]);
	}

	@Test
	public void equipmentRefusesALowLevelAndAnItemWornByAnother() throws Exception {
		Hero.addEquipment(Item.create(0, 2));
		// Item 3 is marked as worn by hero 1, so hero 0 is refused it; item 2 needs level 5, so
		// hero 0's slot 0 keeps item 0.
		hero(1).equipSlots[1] = 3;
		info(1);
		pickEquipment("2");
		key(FIRE);
		assertEquals("等级不够，5等级可穿", message());
		assertEquals(0, hero(0).equipSlots[0]);
		keys(FIVE, DOWN);
		pickEquipment("3");
		key(FIRE);
		assertEquals("此装备已被使用！", message());
		assertEquals(-1, hero(0).equipSlots[1]);
	}

	@Test
	public void inventoryGivesEquipmentToAMemberOfTheRightJob() throws Exception {
		Hero.addEquipment(Item.create(0, 5));
		info(2);
		pick("5");
		// One DOWN in the member list picks hero 1 for item 5; item 1 on the member selected by
		// default is refused for the job.
		keys(FIRE, DOWN, FIRE);
		assertEquals(5, hero(1).equipSlots[3]);
		keys(FIVE);
		pick("1");
		keys(FIRE, FIRE);
		assertEquals("职业不匹配", message());
	}

	@Test
	public void inventoryUsesAnItemOnAMember() throws Exception {
		// Hero 2 loses 100 HP first so that the 80 the item heals can show in full; the stack
		// drops from 3 to 2.
		hero(2).changeHp(-100);
		int hp = hero(2).stats[1];
		info(2);
		pick("1000");
		keys(FIRE, DOWN, DOWN, FIRE);
		assertEquals(hp + 80, hero(2).stats[1]);
		assertEquals(2, Hero.findItem("1000").getCount());
	}

	@Test
	public void inventorySellsForHalfThePriceAndNotWhatIsWorn() throws Exception {
		int money = hero(0).getMoney();
		info(2);
		pick("1000");
		keys(FIRE, UP, FIRE, DOWN, FIRE);
		// Two of item 1000, priced 20, sell at half: 20 * 2 / 2 = 20 gained, leaving 1 of 3.
		assertEquals(money + 20 * 2 / 2, hero(0).getMoney());
		assertEquals(1, Hero.findItem("1000").getCount());
		pick("0");
		keys(FIRE, UP, FIRE, FIRE);
		assertEquals("不可卖，已经被使用了！", message());
		assertNotNull(Hero.findItem("0"));
		Hero.addEquipment(Hero.findItem("0"));
		key(FIVE);
		// After addEquipment there are 2 copies of item 0; asking for both is refused because one
		// is worn, and asking for one sells the spare.
		keys(FIRE, UP, FIRE, DOWN, FIRE);
		assertEquals("the worn copy is not sold with the other", 2, Hero.findItem("0").getCount());
		key(FIVE);
		keys(FIRE, UP, FIRE, FIRE);
		assertEquals(1, Hero.findItem("0").getCount());
	}

	@Test
	public void skillsFollowTheMemberAndTheListCursor() throws Exception {
		info(3);
		key(RIGHT);
		byte[][] selections = MenuScreen.skillSelections;
		// skillCursor is member 1's row of skillSelections, so DOWN moves only that member's skill
		// cursor.
		assertSame(selections[1], MenuScreen.skillCursor);
		assertSame(hero(1), get("player"));
		key(DOWN);
		assertEquals(1, MenuScreen.skillCursor[0]);
	}

	@Test
	public void questsListTheirStates() throws Exception {
		info(4);
		String[][] rows = MenuScreen.questList;
		assertEquals("0 寻找师父(未完成)", rows[0][0]);
		assertEquals("(未提交)", rows[1][2]);
		assertEquals("(已提交)", rows[2][2]);
		assertEquals(GameCanvas.questTexts[1], rows[0][1]);
	}

	@Test
	public void theGameMenuTurnsMusicContinuesAndShowsHelp() throws Exception {
		key(RIGHT_SOFT);
		assertEquals(108, topScreen());
		// FIRE on the first entry turns music off; FIRE, DOWN, FIRE then ends with music on and
		// the menu closed.
		key(FIRE);
		assertFalse(GameCanvas.musicOn);
		keys(FIRE, DOWN, FIRE);
		assertTrue(GameCanvas.musicOn);
		assertEquals(4, GameCanvas.state);
		// Help opens screen 1, the same screen the title uses, and back from it leaves no screen
		// (-1).
		keys(RIGHT_SOFT, DOWN, DOWN, FIRE);
		assertEquals(1, topScreen());
		key(RIGHT_SOFT);
		assertEquals(4, GameCanvas.state);
		assertEquals(-1, topScreen());
	}

	@Test
	public void theGameMenuSavesAndExitsToTheTitle() throws Exception {
		keys(RIGHT_SOFT, UP, UP, FIRE);
		assertEquals("存储成功", message());
		assertTrue(MenuScreen.saveLoaded);
		// The next entry asks before exiting; confirming reaches the title (state 2, screen 0),
		// where a new game now asks before deleting the save.
		keys(FIVE, DOWN, FIRE);
		assertEquals(Boolean.TRUE, get("saveConfirm"));
		key(FIRE);
		assertEquals(2, GameCanvas.state);
		assertEquals(0, topScreen());
		key(FIRE);
		assertEquals("a new game asks before deleting the save", Boolean.TRUE, get("deleteConfirm"));
	}

	@Test
	public void loadingBringsBackWhatWasSaved() throws Exception {
		// Each line changes state the save must keep: level progress, worn equipment, HP, a skill
		// value, the bag, quest and battle records, and money.
		hero(0).stats[31] = 100;
		hero(0).checkLevelUp();
		hero(1).equip(Item.create(0, 3));
		hero(2).changeHp(-30);
		hero(2).skills[1].values[2] = 0;
		Hero.addItem(Item.create(1, 4));
		GameCanvas.questStates[0] = 100;
		GameCanvas.battleResults[2] = 1;
		hero(0).addMoney(5);
		GameCanvas.saveGame("RMS_GAME_XJ", 1);
		String[] before = describe();
		// startNewGame resets everything in between, so a match can only come from loadGame.
		GameCanvas.startNewGame(0);
		assertTrue(GameCanvas.loadGame("RMS_GAME_XJ", 1));
		assertArrayEquals(before, describe());
	}

	private static String[] describe() {
		StringBuffer heroes = new StringBuffer();
		for (int i = 0; i < 3; i++) {
			Hero h = hero(i);
			heroes.append(h.stats[16]).append(',').append(h.stats[31]).append(',').append(h.stats[1]).append(',').append(h.stats[3]).append(',').append(h.stats[5]).append(',').append(h.stats[6]);
			for (int k = 0; k < 5; k++)
				heroes.append(',').append(h.equipSlots[k]);
			for (int k = 0; k < 3; k++)
				heroes.append(',').append(h.skills[k].getCount());
			heroes.append(';');
		}
		StringBuffer bags = new StringBuffer();
		// Ids 0 to 2999 are probed because findItem looks items up by string id; Item.create(1,
		// 0), for example, is found as "1000".
		for (int id = 0; id < 3000; id++) {
			Item item = Hero.findItem(String.valueOf(id));
			if (item != null)
				bags.append(id).append('x').append(item.getCount()).append(' ');
		}
		StringBuffer rest = new StringBuffer().append(Hero.questIds).append(GameCanvas.questStates[0]).append(GameCanvas.questStates[1]).append(GameCanvas.battleResults[2]).append(',').append(hero(0).getMoney());
		return new String[] { heroes.toString(), bags.toString(), rest.toString() };
	}

	@Test
	public void equipmentChecksLevelAndJob() {
		Item blade = Item.create(0, 2);
		assertFalse(hero(0).equip(blade));
		hero(0).stats[16] = 5;
		assertTrue(hero(0).equip(blade));
		// 24 base, plus 4 for each of the four levels from 2 to 5, plus 18 from the blade.
		assertEquals("base, level and blade", 24 + 4 * 4 + 18, hero(0).stats[5]);
		assertTrue(blade.fitsJob(0));
		assertFalse(blade.fitsJob(1));
		assertTrue("items fit every job", Item.create(1, 0).fitsJob(1));
	}

	@Test
	public void aRefreshKeepsTheHpThatEquipmentAdds() {
		hero(1).equip(Item.create(0, 3));
		// After restore(true) and refreshStats, HP is still 110, the maximum that includes the
		// equipment's bonus.
		hero(1).restore(true);
		hero(1).refreshStats();
		assertEquals(110, hero(1).stats[1]);
	}

	@Test
	public void aStackLeavesItsBagAtZero() {
		Item drug = Hero.findItem("1000");
		// Removing 2 of 3 leaves 1; removing the last drops the stack, so findItem returns null
		// and the next two adds build a new stack of 2.
		Hero.removeItem(drug, 2);
		assertEquals(1, Hero.findItem("1000").getCount());
		Hero.removeItem(drug, 1);
		assertNull(Hero.findItem("1000"));
		Hero.addItem(Item.create(1, 0));
		Hero.addItem(Item.create(1, 0));
		assertEquals("a new stack", 2, Hero.findItem("1000").getCount());
	}

	@Test
	public void levelsComeAtTheirThresholdsUpToTheMaximum() {
		Hero h = hero(1);
		h.stats[31] = 29;
		assertEquals(-1, h.checkLevelUp());
		// 85 pays 30 for level 2 and 50 for level 3, leaving 5 and setting stats[11] to 70; with
		// stats[34] at 3, even 1000 brings no further level.
		h.stats[31] = 30 + 50 + 5;
		assertEquals("30 for level 2, 50 for level 3", 3, h.checkLevelUp());
		assertEquals(5, h.stats[31]);
		assertEquals(70, h.stats[11]);
		h.stats[34] = 3;
		h.stats[31] = 1000;
		assertEquals(-1, h.checkLevelUp());
		assertEquals(3, h.stats[16]);
	}

	@Test
	public void theInventoryGridWrapsItsRowsAndSpillsToTheNextPage() throws Exception {
		byte[] grid = new byte[8];
		// 30 entries at 24 a page with rows of 6 make two pages; masks 8, 2, 4 and 1 move right,
		// down, left and up here.
		call("setupPagedRange", new Class[] { byte[].class, int.class, int.class, byte.class, byte.class, int.class }, grid, 30, 24, (byte) -1, (byte) 2, 6);
		grid[0] = 5;
		press(8, grid);
		assertEquals("right wraps within the row", 0, grid[0]);
		grid[0] = 20;
		press(2, grid);
		assertEquals("down past the page", 1, grid[1]);
		assertEquals(0, grid[0]);
		press(2, grid);
		assertEquals("down past the last page wraps to the first", 0, grid[1]);
		assertEquals(0, grid[0]);
		grid[1] = 1;
		press(4, grid);
		assertEquals("left from the first slot goes back a page", 0, grid[1]);
		assertEquals(23, grid[0]);
		grid[0] = 2;
		press(1, grid);
		assertEquals("up from the first row of the first page wraps to the last", 1, grid[1]);
		assertEquals(5, grid[0]);
	}

	private static void press(int mask, byte[] grid) throws Exception {
		// poll latches the pressed key for navigatePage to read, and clearKeys keeps it from
		// leaking into the next press.
		Input.press(mask);
		Input.poll();
		call("navigatePage", new Class[] { byte[].class }, grid);
		Input.clearKeys();
	}
}
