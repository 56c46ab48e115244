/*
 * Plays battles the way a player would, starting from the field's encounter points and driving
 * them with keys and frame ticks through the Phone harness. encounter calls GameCanvas.act on a
 * scene point and ticks once, and until ticks until BattleScene.currentState reaches a value. As
 * these tests use them, state 1 follows the fade-in, 2 is the gauges filling, 5 a hero's command
 * menu (top screen 120), 6 an action playing and 7 the result pages. calmEncounter freezes the
 * enemies, so only the party acts, and useItem and toTheField wrap common key sequences.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** Battles started from the field's encounter points, and the rules they rest on. */
public class BattleTest extends Phone {
	/** Encounter points of the scene: mode 0, 1, 2, 3, and the one with the scene's enemies. */
	static final int MODE0 = 2, MODE1 = 3, MODE2 = 4, MODE3 = 5, SCENE_ENEMIES = 6;

	/** A static field of BattleScene. */
	static Object battle(String field) throws Exception {
		// Reads a static BattleScene field through Phone.value, which reaches private fields too.
		return value(BattleScene.class, field);
	}

	static int battleState() throws Exception {
		// currentState is a byte field, so it comes back boxed as a Byte.
		return ((Byte) battle("currentState")).intValue();
	}

	/** What 5 in front of encounter point p does. */
	static void encounter(int p) throws Exception {
		// GameCanvas.act is private and takes the index of a point in GameData.scenePoints[0].
		Method act = GameCanvas.class.getDeclaredMethod("act", new Class[] { int.class });
		act.setAccessible(true);
		act.invoke(null, new Object[] { Integer.valueOf(p) });
		tick();
	}

	static void until(int state) throws Exception {
		// The 3000-tick cap keeps a state that never comes from hanging the run; the assertion
		// then reports it.
		for (int i = 0; i < 3000 && battleState() != state; i++)
			tick();
		assertEquals(state, battleState());
	}

	/** Encounter p with its units loaded; the enemies wait and never dodge. */
	static void calmEncounter(int p) throws Exception {
		encounter(p);
		until(1);
		for (int i = 0; i < BattleScene.enemyUnits.length; i++) {
			// The gauge grows by the speed (stat 0) each tick, so speed 0 means the enemies never
			// get a turn, and dodge 0 means every hit lands.
			BattleScene.enemyUnits[i].stats[0] = 0;
			BattleScene.enemyUnits[i].stats[10] = 0;
		}
	}

	static Hero active() throws Exception {
		return (Hero) get("player");
	}

	/** Plays until the battle is over and the field is back, pressing 5 for the reward pages. */
	static void toTheField() throws Exception {
		// FIVE both advances the reward pages and counts as a tick, so the same loop works for
		// wins and defeats.
		for (int i = 0; i < 3000 && GameCanvas.state != 4; i++)
			key(FIVE);
		assertEquals(4, GameCanvas.state);
	}

	@Test
	public void anEncounterFadesInSettlesAndFillsTheGaugesBySpeed() throws Exception {
		// From the start tile (3, 2), four steps down face the mode-0 point at (3, 7).
		keys(DOWN, DOWN, DOWN, DOWN, FIVE);
		assertEquals(GameCanvas.BATTLE, GameCanvas.state);
		assertEquals(0, battleState());
		assertFalse(GameCanvas.fadeInDone());
		until(1);
		assertTrue(GameCanvas.fadeInDone());
		until(2);
		Actor hero = BattleScene.playerUnits[0];
		int gauge = hero.stats[20];
		tick();
		// A tick may end state 2 when a gauge fills, so the gauge step is checked only if the
		// state is still 2.
		assertTrue(battleState() != 2 || hero.stats[20] == gauge + hero.stats[0]);
	}

	@Test
	public void enemiesActOnTheirOwnUntilThePartyFalls() throws Exception {
		encounter(MODE3);
		until(1);
		// The party's gauges are frozen instead, so only the enemies act until the whole party is
		// dead in state 7.
		for (int i = 0; i < 3; i++)
			BattleScene.playerUnits[i].stats[0] = 0;
		until(7);
		for (int i = 0; i < 3; i++)
			assertTrue(BattleScene.playerUnits[i].isDead());
		toTheField();
		for (int i = 0; i < 3; i++)
			assertEquals("mode 3 restores the party", GameCanvas.parties[i].stats[2], GameCanvas.parties[i].stats[1]);
		assertEquals(-1, GameCanvas.battleResults[MODE3]);
	}

	@Test
	public void attackPicksATargetAndHitsIt() throws Exception {
		calmEncounter(MODE1);
		until(5);
		assertEquals(120, topScreen());
		// FIRE on the first menu entry picks a target: the message shows the highlighted enemy's
		// name.
		key(FIRE);
		assertEquals("the target's name", ((Enemy) BattleScene.enemyUnits[0]).getName(), battle("message"));
		assertTrue(BattleScene.enemyUnits[0].highlighted);
		key(DOWN);
		assertTrue(BattleScene.enemyUnits[1].highlighted);
		// UP returns the highlight, and the right soft key backs out of target picking to the
		// menu.
		keys(UP, RIGHT_SOFT);
		assertEquals("back to the menu", 120, topScreen());
		int hp = BattleScene.enemyUnits[0].stats[1];
		// Attack and confirm the first enemy: the action plays in state 6, then the gauges run
		// again.
		keys(FIRE, FIRE);
		assertEquals(6, battleState());
		until(2);
		assertTrue(BattleScene.enemyUnits[0].stats[1] < hp);
	}

	@Test
	public void aSkillNeedsMpWhichTheActionTakes() throws Exception {
		calmEncounter(MODE1);
		until(5);
		Hero hero = active();
		keys(RIGHT, FIRE);
		assertEquals(121, topScreen());
		// With 0 MP, picking the skill sets canCast false and keeps the skill list open.
		hero.stats[3] = 0;
		key(FIRE);
		assertEquals("not enough MP", Boolean.FALSE, get("canCast"));
		assertEquals(121, topScreen());
		hero.stats[3] = hero.stats[4];
		key(FIRE);
		// Top screen -1 means no menu is shown while a target is being picked.
		assertEquals(-1, topScreen());
		key(FIRE);
		assertEquals("MP is kept until the action", hero.stats[4], hero.stats[3]);
		until(2);
		// The skill's MP cost, column 9 of its template, is taken only when the action plays.
		assertEquals(hero.stats[4] - hero.skills[0].getAttribute(9), hero.stats[3]);
	}

	/** Opens the battle's item list and picks the stack with that key. */
	static void useItem(String key) throws Exception {
		keys(RIGHT, RIGHT, FIRE);
		assertEquals(122, topScreen());
		String[][] rows = (String[][]) get("consumableList");
		byte[] cursor = (byte[]) get("consumeCursor");
		// The list is two columns wide: row i is i % 2 steps right and i / 2 steps down, so row 3
		// takes one RIGHT and one DOWN.
		cursor[0] = 0;
		cursor[1] = 0;
		int i = 0;
		// Each row starts with the stack key and a space, so "1000" can't match "10000".
		while (!rows[i][0].startsWith(key + " "))
			i++;
		for (int k = 0; k < i % 2; k++)
			key(RIGHT);
		for (int k = 0; k < i / 2; k++)
			key(DOWN);
		keys(FIRE, FIRE);
	}

	@Test
	public void anItemHealsOneTargetAndAGroupItemIsUsedOnce() throws Exception {
		// Template 3 heals every ally by 50; the two added stacks become one of count 2.
		Hero.addItem(Item.create(1, 3));
		Hero.addItem(Item.create(1, 3));
		calmEncounter(MODE1);
		until(5);
		Actor first = BattleScene.playerUnits[0];
		first.changeHp(-50);
		int hp = first.stats[1];
		useItem("1000");
		until(2);
		// The single heal of 80 is capped at max HP.
		assertEquals(Math.min(first.stats[2], hp + 80), first.stats[1]);
		assertEquals(2, Hero.findItem("1000").getCount());
		// 60 lost and 50 healed leave every hero 10 below max.
		for (int i = 0; i < 3; i++)
			BattleScene.playerUnits[i].changeHp(-60);
		until(5);
		useItem("1003");
		until(2);
		for (int i = 0; i < 3; i++)
			assertEquals(BattleScene.playerUnits[i].stats[2] - 10, BattleScene.playerUnits[i].stats[1]);
		// One use of a group item heals all three heroes and takes one from the stack.
		assertEquals(1, Hero.findItem("1003").getCount());
	}

	@Test
	public void defendAddsHalfTheSpeedAndEndsTheTurn() throws Exception {
		calmEncounter(MODE1);
		until(5);
		Hero hero = active();
		int speed = hero.stats[0];
		keys(RIGHT, RIGHT, RIGHT, FIRE);
		assertEquals(2, battleState());
		// Defending adds half the speed, rounded down: a speed of 30 becomes 45.
		assertEquals(speed + speed / 2, hero.stats[0]);
	}

	@Test
	public void fleeingInModeZeroBuysTheWinAboveSixHundredSixtySix() throws Exception {
		calmEncounter(MODE0);
		until(5);
		// The money is set to exactly 666.
		GameCanvas.parties[0].addMoney(666 - GameCanvas.parties[0].getMoney());
		keys(LEFT, LEFT, FIRE);
		assertTrue(BattleScene.killConfirm);
		key(FIRE);
		// At 666, confirming the flight warns about money and leaves it unchanged; FIVE closes the
		// warning.
		assertTrue("666 is not enough", BattleScene.noMoneyWarning);
		assertEquals(666, GameCanvas.parties[0].getMoney());
		key(FIVE);
		GameCanvas.parties[0].addMoney(1);
		keys(LEFT, LEFT, FIRE, FIRE);
		assertEquals(7, battleState());
		// summaryIndex -1 means the flight notice shows before any reward page.
		assertEquals("the notice first", -1, ((Integer) battle("summaryIndex")).intValue());
		toTheField();
		assertEquals(-1, GameCanvas.battleResults[MODE0]);
	}

	@Test
	public void fleeingInOtherModesIsRefused() throws Exception {
		calmEncounter(MODE1);
		until(5);
		keys(LEFT, LEFT, FIRE);
		assertFalse(BattleScene.killConfirm);
		assertEquals(2, battleState());
		// timers[2] runs the refusal notice, and the battle goes straight back to filling gauges.
		assertTrue("the notice", ((int[]) battle("timers"))[2] > 0);
	}

	@Test
	public void theBattleShopSellsForMoney() throws Exception {
		calmEncounter(MODE1);
		until(5);
		int money = GameCanvas.parties[0].getMoney();
		keys(LEFT, FIRE);
		assertEquals(123, topScreen());
		// The numbers fit two of shop 0's first good, item 0 at 20 each: 40 money and two more in
		// the stack.
		keys(FIRE, DOWN, FIRE);
		assertEquals(money - 40, GameCanvas.parties[0].getMoney());
		assertEquals(5, Hero.findItem("1000").getCount());
		key(RIGHT_SOFT);
		assertEquals(120, topScreen());
	}

	@Test
	public void aWinShowsTheRewardPagesAndEachModeReturnsItsWay() throws Exception {
		int[] modes = { MODE0, MODE1, MODE2, SCENE_ENEMIES };
		for (int m = 0; m < modes.length; m++) {
			calmEncounter(modes[m]);
			until(2);
			for (int i = 0; i < BattleScene.enemyUnits.length; i++)
				BattleScene.enemyUnits[i].setFlag(256);
			until(7);
			assertTrue(((java.util.Vector) battle("summaries")).size() >= 2);
			key(FIVE);
			assertEquals("one page a key", 1, ((Integer) battle("summaryIndex")).intValue());
			for (int i = 0; i < 100 && GameCanvas.state == GameCanvas.BATTLE; i++)
				key(FIVE);
			// Mode 0 and the scene enemies return to the field (state 4); modes 1 and 2 go to
			// state 8.
			assertEquals(modes[m] == MODE0 || modes[m] == SCENE_ENEMIES ? 4 : 8, GameCanvas.state);
			tick();
			assertEquals(1, GameCanvas.battleResults[modes[m]]);
			// The win leaves the party leader without flag 2048, the immunity flag.
			assertFalse(GameCanvas.parties[0].hasFlag(2048));
		}
	}

	@Test
	public void aDefeatInModeOneGoesStraightToTheField() throws Exception {
		calmEncounter(MODE1);
		until(2);
		for (int i = 0; i < 3; i++)
			BattleScene.playerUnits[i].changeHp(-9999);
		until(7);
		// Only ticks are sent here: a mode-1 defeat leaves without any key press for result pages.
		for (int i = 0; i < 100 && GameCanvas.state == GameCanvas.BATTLE; i++)
			tick();
		assertEquals(4, GameCanvas.state);
		assertEquals(-1, GameCanvas.battleResults[MODE1]);
		assertTrue("heroes stay down", GameCanvas.parties[0].isDead());
	}

	@Test
	public void fourListedEnemiesAllTakeTheField() throws Exception {
		Actor point = ((Actor[]) value(GameCanvas.class, "pointActors"))[MODE1];
		// Props 23 to 26 of the point actor are set so that its list names four enemies, and the
		// test expects all four to be placed.
		point.props[23] = point.props[25] = 0;
		point.props[24] = point.props[26] = 1;
		calmEncounter(MODE1);
		assertEquals(4, BattleScene.enemyUnits.length);
	}

	@Test
	public void theSceneEnemiesFightByTheirActorIds() throws Exception {
		calmEncounter(SCENE_ENEMIES);
		// The point's enemy entries are actor ids, so the battle fights the scene's own Actor
		// objects, not copies.
		assertSame(GameCanvas.getActor(3), BattleScene.enemyUnits[0]);
		assertSame(GameCanvas.getActor(4), BattleScene.enemyUnits[1]);
		assertEquals(2, BattleScene.enemyUnits[0].stats[16]);
	}
}
