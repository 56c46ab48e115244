/*
 * Checks the battle rules by calling Actor, Enemy, Hero and BattleScene directly, without playing
 * through menus. Each test gets a fresh setup from Phone, then takes the first party hero and an
 * enemy built from GameData.enemyInfo row 0. Private static methods of BattleScene are reached
 * through battleCall, and private fields through BattleTest.battle and assign. Several tests set
 * BattleScene.playerUnits and enemyUnits by hand, so the battle methods see exactly the units
 * under test.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The rules battles rest on: damage, dodge and critical, statuses, outcomes, rewards. */
public class BattleRulesTest extends Phone {
	private Hero hero;
	private Enemy enemy;

	@Before
	public void setUp() throws Exception {
		super.setUp();
		hero = GameCanvas.parties[0];
		enemy = new Enemy(GameData.enemyInfo[0]);
	}

	/**
	 * Invokes a private, argument-less static method of BattleScene by name and returns its
	 * result, boxed for a boolean.
	 */
	private static Object battleCall(String name) throws Exception {
		Method m = BattleScene.class.getDeclaredMethod(name, new Class[0]);
		m.setAccessible(true);
		return m.invoke(null, new Object[0]);
	}

	@Test
	public void damageIsAttackLessHalfTheDefenceAndKillsAtZero() {
		// Damage is attack less half the defence: 40 - 10 / 2 = 35, leaving 25 of the enemy's 60
		// HP.
		assertEquals(35, enemy.takeDamage(40, 10));
		assertEquals(25, enemy.stats[1]);
		// 5 - 20 / 2 would be negative, so no damage is dealt and HP stays at 25.
		assertEquals(0, enemy.takeDamage(5, 20));
		// An overkill floors HP at 0 rather than going negative, and that marks the enemy dead.
		enemy.takeDamage(100, 0);
		assertEquals(0, enemy.stats[1]);
		assertTrue(enemy.isDead());
	}

	@Test
	public void anAttackMayBeDodgedOrCritical() {
		// Dodge (stat 10) at 100 makes every roll miss: applyEffect returns false and HP is
		// untouched.
		enemy.stats[10] = 100;
		assertFalse(BattleScene.applyEffect(hero, enemy, BattleScene.slotTemplateA));
		assertEquals(enemy.stats[2], enemy.stats[1]);
		enemy.stats[10] = 0;
		// Critical (stat 9) at 100 always doubles the attack: 20 * 2 = 40, less half of defence 6,
		// is 37.
		hero.stats[9] = 100;
		hero.stats[5] = 20;
		enemy.stats[6] = 6;
		assertTrue(BattleScene.applyEffect(hero, enemy, BattleScene.slotTemplateA));
		assertEquals("the critical doubles the attack", enemy.stats[2] - (40 - 3), enemy.stats[1]);
		// Flag 2048 makes the target immune, so the hit is refused before any roll.
		enemy.setFlag(2048);
		assertFalse("immune", BattleScene.applyEffect(hero, enemy, BattleScene.slotTemplateA));
	}

	@Test
	public void skillsDealTheirKindOfDamage() {
		// No critical and no defence, so each expected loss follows from the skill alone.
		hero.stats[9] = 0;
		hero.stats[5] = 40;
		enemy.stats[6] = 0;
		// With attack 40, 150 % gives 60.
		BattleScene.applyEffect(hero, enemy, new int[] { 1, 0, 2, 0, 1, 0 });
		assertEquals("150 % of the attack", enemy.stats[2] - 60, enemy.stats[1]);
		enemy.restore(true);
		// The percent kind ignores attack: 20 % of the 60 max HP is 12, written as stats[2] / 5.
		BattleScene.applyEffect(hero, enemy, new int[] { 1, 4, 2, 0, 3, 0 });
		assertEquals("20 % of max HP", enemy.stats[2] - enemy.stats[2] / 5, enemy.stats[1]);
		hero.changeHp(-100);
		// The heal restores 60 of the 100 lost, so the hero ends 40 below max.
		BattleScene.applyEffect(hero, hero, new int[] { 1, 1, 0, 2, 2, 0 });
		assertEquals("a heal", hero.stats[2] - 40, hero.stats[1]);
	}

	@Test
	public void statusesComeGoAndTakeTheirShareOfHp() {
		// addStatus returns false for a status already held, and removeStatus returns false for
		// one not held.
		assertTrue(enemy.addStatus(0));
		assertFalse(enemy.addStatus(0));
		// GameData.statusInfo row 0 takes 5 % of max HP every 20 ticks, so 19 updates cost nothing
		// and the 20th costs 3 of 60.
		for (int i = 0; i < 19; i++)
			enemy.updateStatus();
		assertEquals(enemy.stats[2], enemy.stats[1]);
		enemy.updateStatus();
		assertEquals("5 % every 20 ticks", enemy.stats[2] - 3, enemy.stats[1]);
		assertTrue(enemy.removeStatus(0));
		assertFalse(enemy.removeStatus(0));
		enemy.addStatus(0);
		// The healing skill's GameData.skillStatus row {0, 0} has mode 0, which removes status 0
		// without a roll.
		BattleScene.applyEffect(hero, enemy, new int[] { 1, 1, 0, 2, 2, 0 });
		assertFalse("the healing skill cures it", enemy.removeStatus(0));
	}

	@Test
	public void timedChangesEndAfterTheirTicks() {
		int attack = hero.stats[5];
		// GameData.skillEffects row 6 lasts 100 ticks and adds 10 to column 3, which
		// GameData.modifiedStats maps to stat 5, the attack.
		hero.applyModifiers(GameData.skillEffects[6], false, true);
		assertEquals(attack + 10, hero.stats[5]);
		// The change holds through tick 99 and is undone exactly on the 100th update.
		for (int i = 0; i < 99; i++)
			hero.updateEffects();
		assertEquals(attack + 10, hero.stats[5]);
		hero.updateEffects();
		assertEquals(attack, hero.stats[5]);
	}

	@Test
	public void theBattleEndsWhenOneSideHasNobodyAlive() throws Exception {
		BattleScene.playerUnits = new Actor[] { hero };
		BattleScene.enemyUnits = new Actor[] { enemy };
		BattleScene.battleEnded = false;
		assertEquals(Boolean.FALSE, battleCall("checkBattleEnd"));
		// Flag 512 leaves the enemy alive but out of action: the battle is not over, yet
		// battleEnded already stops the gauges.
		enemy.setFlag(512);
		assertEquals("out of action is not over", Boolean.FALSE, battleCall("checkBattleEnd"));
		assertTrue("but the gauges stop", BattleScene.battleEnded);
		enemy.setFlag(256);
		assertEquals(Boolean.TRUE, battleCall("checkBattleEnd"));
		assertEquals(1, ((Integer) BattleTest.battle("battleOutcome")).intValue());
		// With both sides down the outcome turns to -1, so a wiped party counts as a defeat even
		// if the foes are dead too.
		hero.setFlag(256);
		battleCall("checkBattleEnd");
		assertEquals(-1, ((Integer) BattleTest.battle("battleOutcome")).intValue());
	}

	@Test
	public void aWinPaysMoneyDropsAndExpScaledByTheLevelGap() throws Exception {
		// The boss row pays 200 money and drops at 100 %, item 2 and equipment 2 each time.
		Enemy boss = new Enemy(GameData.enemyInfo[3]);
		boss.stats[16] = 1;
		// Level 3 against the boss's level 1 is a gap of 2; refreshStats applies the new level's
		// stats.
		hero.stats[16] = 3;
		hero.refreshStats();
		hero.stats[31] = 0;
		// GameData.heroGrowth adds 20 to the exp need each level, so 30 is needed for level 2 and
		// 50 for level 3: 80 in all from 29.
		GameCanvas.parties[1].stats[31] = 29;
		BattleScene.playerUnits = new Actor[] { hero, GameCanvas.parties[1] };
		BattleScene.enemyUnits = new Actor[] { boss };
		assign(BattleScene.class, "battleOutcome", Integer.valueOf(1));
		int money = hero.getMoney();
		battleCall("resultEnter");
		assertEquals("(100 + 200) at a gap of 2 is 70 %", money + 210, hero.getMoney());
		// Stack keys are type * 1000 + template: "1002" is item 2 and "2" equipment 2.
		assertEquals(2, Hero.findItem("1002").getCount());
		assertEquals(1, Hero.findItem("2").getCount());
		assertEquals(60, hero.stats[31]);
		assertEquals("30 for level 2, 50 for level 3", 3, GameCanvas.parties[1].stats[16]);
		Vector pages = (Vector) BattleTest.battle("summaries");
		// Page 1 follows page 0 and holds the level-up line of the second hero, whose name is
		// GameData.heroNames[1].
		assertEquals(2, pages.size());
		assertTrue(((String) pages.elementAt(1)).indexOf("[青萝]升至3级") >= 0);
		// A boss level of -6 against hero level 3 is a gap of 9: only the flat 100 money remains.
		boss.stats[16] = -6;
		money = hero.getMoney();
		BattleScene.playerUnits = new Actor[] { hero };
		battleCall("resultEnter");
		assertEquals("nothing from 9 levels below", money + 100, hero.getMoney());
	}

	@Test
	public void anAttackHitsOnItsHitFrameAndThenIdles() {
		// Animation id 0 plays kind 0 of GameData.animFrames, the hero frames.
		hero.props[6] = 0;
		hero.setAction((short) 9);
		int ticks = 0;
		// The 100-tick cap ends the loop if the hit frame never comes, so the assertion fails
		// instead of hanging.
		while (!(hero.hasFrameEvent() && hero.isHitFrame()) && ticks < 100) {
			hero.updateAnimation();
			ticks++;
		}
		assertEquals("the third frame, after 3 and 3 ticks", 7, ticks);
		while (!hero.isActionDone() && ticks < 100) {
			hero.updateAnimation();
			ticks++;
		}
		assertEquals("4 frames of 3, 3, 4 and 4 ticks", 15, ticks);
		// Once the action ends, the hero is back in state 5, battle idle.
		assertEquals("back to battle idle", 5, hero.getState());
	}

	@Test
	public void frameEventsSpawnBulletsThatMoveAndEnd() throws Exception {
		Class[] types = { Actor.class, int.class, int.class, int.class, boolean.class };
		Method play = BattleScene.class.getDeclaredMethod("playFrameEvent", types);
		play.setAccessible(true);
		// The bullet pool must exist before playFrameEvent writes to it; clearBullets at the end
		// empties it again.
		battleCall("ensureBullets");
		play.invoke(null, new Object[] { hero, Integer.valueOf(1), Integer.valueOf(100), Integer.valueOf(100), Boolean.FALSE });
		play.invoke(null, new Object[] { hero, Integer.valueOf(2), Integer.valueOf(100), Integer.valueOf(100), Boolean.FALSE });
		int[][] bullets = (int[][]) BattleTest.battle("bullets");
		assertEquals("three sparks and one flying", 4, live(bullets));
		for (int i = 0; i < 5; i++)
			battleCall("updateBullets");
		// Column 9 of a bullet holds its x: five ticks at 6 a tick take it from 100 to 70.
		assertEquals("6 a tick to the left", 100 - 30, bullets[3][9]);
		for (int i = 0; i < 30; i++)
			battleCall("updateBullets");
		// After 35 ticks every slot is null again.
		assertEquals(0, live(bullets));
		battleCall("clearBullets");
	}

	private static int live(int[][] bullets) {
		int n = 0;
		for (int i = 0; i < bullets.length; i++)
			if (bullets[i] != null)
				n++;
		return n;
	}

	@Test
	public void enemiesAttackCastDefendOrPassAndPayForTheirSkill() {
		Enemy fox = new Enemy(GameData.enemyInfo[2]);
		// MP and max MP of 10000 let every skill pick be paid, so all four kinds of choice can
		// show up.
		fox.stats[3] = 10000;
		fox.stats[4] = 10000;
		int[] kinds = new int[5];
		for (int i = 0; i < 1000; i++) {
			int[] action = fox.chooseAction();
			// A null action is a pass and is counted in slot 4; action[0] is 0 attack, 1 skill, 3
			// defend.
			kinds[action == null ? 4 : action[0]]++;
		}
		assertTrue(kinds[0] > 0 && kinds[1] > 0 && kinds[3] > 0 && kinds[4] > 0);
		// Choosing a skill takes its MP at once: GameData.skillInfo row 4 costs 10 MP for each
		// skill chosen.
		assertEquals(10000 - kinds[1] * GameData.skillInfo[4][9], fox.stats[3]);
		// With 0 MP the skill is never chosen, though the other choices go on.
		fox.stats[3] = 0;
		for (int i = 0; i < 200; i++) {
			int[] action = fox.chooseAction();
			assertTrue("no skill without MP", action == null || action[0] != 1);
		}
	}
}
