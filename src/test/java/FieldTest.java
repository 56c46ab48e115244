/*
 * Drives the field scene of a new game with keys and checks the leader's tile, the camera, the
 * shop and the gambling table by reading GameCanvas and MenuScreen static state. Each test starts
 * from Phone.setUp's new game with the leader on tile (3, 2), so every key sequence is a route
 * from that tile. Money is set to exact values with addMoney of a difference, so each purchase or
 * bet can be checked against a known sum.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Walking the field, the shop and the gambling table. */
public class FieldTest extends Phone {

	private static Hero leader() {
		return GameCanvas.parties[0];
	}

	/**
	 * props[8] and props[9] hold the leader's position, and integer division by 16 turns it into a
	 * tile index, so 50 gives tile 3.
	 */
	private static int tileX() {
		return leader().props[8] / 16;
	}

	private static int tileY() {
		return leader().props[9] / 16;
	}

	private static int money() {
		return leader().getMoney();
	}

	@Test
	public void arrowsAndNumberKeysWalkAndTheViewFollows() {
		assertEquals(3, tileX());
		assertEquals(2, tileY());
		// These eight presses add up to no movement, so the leader is back on (3, 2).
		keys(DOWN, EIGHT, RIGHT, SIX, UP, TWO, LEFT, FOUR);
		assertEquals(3, tileX());
		assertEquals(2, tileY());
		key(UP);
		// After the UP the leader is on row 1, and 3 + 17 steps gives column 20.
		for (int i = 0; i < 17; i++)
			key(RIGHT);
		assertEquals(20, tileX());
		assertEquals("the view keeps the leader in the middle, within the map", 160, GameCanvas.cameraX);
	}

	@Test
	public void treesWaterTheMapEdgeAndPointsStopTheLeader() {
		// The second UP is refused, so the leader stays on row 1.
		keys(UP, UP);
		assertEquals("trees", 1, tileY());
		// Three RIGHTs reach (6, 1), and the DOWN onto the shop tile at (6, 2) is refused.
		keys(RIGHT, RIGHT, RIGHT, DOWN);
		assertEquals(6, tileX());
		assertEquals("the shop", 1, tileY());
		// LEFT to (5, 1), two DOWNs to (5, 3), RIGHT to (6, 3), then the last DOWN is refused.
		keys(LEFT, DOWN, DOWN, RIGHT, DOWN);
		assertEquals(6, tileX());
		assertEquals("water", 3, tileY());
		assertEquals(0, TileMap.viewY);
		assertFalse(TileMap.isWalkable(-1, 3));
	}

	@Test
	public void theShopSellsEquipmentAndItemsForMoney() throws Exception {
		// The third RIGHT runs into the shop tile, and FIVE beside it opens the shop as state 7,
		// screen 107.
		keys(RIGHT, RIGHT, RIGHT);
		assertEquals(4, GameCanvas.state);
		key(FIVE);
		assertEquals(7, GameCanvas.state);
		assertEquals(107, topScreen());
		assertEquals(1, GameCanvas.shopId);
		String[][] list = (String[][]) get("shopList");
		assertEquals("0 铁剑", list[0][0]);
		assertEquals(" 100", list[0][1]);
		int money = money();
		// Buys two of item 0 at 100 each, so money falls by 200 and the stack reaches 3.
		keys(FIRE, DOWN, UP, RIGHT, FIRE);
		assertEquals(money - 200, money());
		assertEquals(3, Hero.findItem("0").getCount());
		// Seven DOWNs reach item 1000, and one bought at 20 brings the total to 220.
		for (int i = 0; i < 7; i++)
			key(DOWN);
		keys(FIRE, FIRE);
		assertEquals(money - 220, money());
		assertEquals(4, Hero.findItem("1000").getCount());
		// addMoney of the difference leaves exactly 10, which is below either price, so the
		// purchase is refused and money is unchanged.
		leader().addMoney(10 - money());
		keys(FIRE, FIRE);
		assertEquals("很抱歉，您金钱不足!", get("message"));
		assertEquals(10, money());
		// Leaving passes through state 8, and one more tick returns to the field's state 4.
		keys(FIVE, RIGHT_SOFT);
		assertEquals(8, GameCanvas.state);
		tick();
		assertEquals(4, GameCanvas.state);
	}

	@Test
	public void theQuantityStaysWithinZeroAndNinetyNine() throws Exception {
		keys(RIGHT, RIGHT, RIGHT, FIVE, FIRE, UP, UP);
		assertEquals(0, ((Integer) get("buyCount")).intValue());
		key(FIRE);
		assertEquals("nothing bought at 0", Boolean.TRUE, get("buyConfirm"));
		for (int i = 0; i < 120; i++)
			key(DOWN);
		assertEquals(99, ((Integer) get("buyCount")).intValue());
	}

	@Test
	public void theGamblingTableWinsOrLosesAThousand() throws Exception {
		keys(UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, FIVE);
		assertEquals(124, topScreen());
		// Each of the twenty bets starts from exactly 5000, and each outcome is either +2000 with
		// the win message or -1000 with the loss message.
		for (int i = 0; i < 20; i++) {
			leader().addMoney(5000 - money());
			int money = money();
			key(FIRE);
			if (money() > money) {
				assertEquals(money + 2000, money());
				assertEquals("恭喜您，您押中了!", get("message"));
			} else {
				assertEquals(money - 1000, money());
				assertEquals("很抱歉，您押错了!", get("message"));
			}
			key(FIVE);
		}
		// 999 is one short of the 1000 a bet costs, so the bet is refused.
		leader().addMoney(999 - money());
		key(FIRE);
		assertEquals("很抱歉，您金钱不足!", get("message"));
		assertEquals(999, money());
		keys(FIVE, RIGHT_SOFT);
		tick();
		assertEquals(4, GameCanvas.state);
		short[] goods = GameData.shopGoods[2];
		// The finally block puts the original array back, so later tests see the usual goods.
		GameData.shopGoods[2] = new short[] { 1, 4, 1, 2, 1, 0 };
		try {
			keys(FIVE, DOWN, DOWN);
			assertEquals("three goods page by the two rows shown", 1, ((byte[]) get("gambleCursor"))[1]);
		} finally {
			GameData.shopGoods[2] = goods;
		}
	}

	@Test
	public void theSoftKeysOpenTheTwoMenus() throws Exception {
		key(LEFT_SOFT);
		assertEquals(101, topScreen());
		key(RIGHT_SOFT);
		assertEquals(4, GameCanvas.state);
		key(RIGHT_SOFT);
		assertEquals(108, topScreen());
		assertEquals(7, GameCanvas.state);
	}
}
