/*
 * Plays one game's battles, reading and setting the game's fields by name through the GameDriver
 * helpers and pressing keys into it. The tests share that game and run in name order: a_ starts
 * it, installs a fixed-roll Random and wins the first 山贼 fight; the b tests reuse one battle that
 * inBattle enters or continues, each ending back at the command menu; c_ waits for the field and
 * loses to the stronger enemy. Expected numbers come from live fields such as attack minus
 * defense, with roundDamage predicting the enemies' answer to each hero action.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles (page 28): 山贼 (stage 0, x=120: NpcList 0 lv 2 and 1 lv 1) won and its rules, 黑风寨主
 * (x=168) lost. One game, tests in name order, each battle test from the command menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	/** randomInRange(0, lo, hi) gives roll % (hi - lo) + lo; 99: no miss, critical or resist. */
	static final class Dice extends Random {
		/**
		 * Set by the test thread while the game reads it, hence volatile. Only the no-argument
		 * nextInt is fixed, and a negative roll hands it back to the real generator.
		 */
		volatile int roll = 99;
		public int nextInt() {
			return roll < 0 ? super.nextInt() : roll << 1;
		}
	}

	/**
	 * One instance, installed into the game's random field in a_; later tests only change its
	 * roll.
	 */
	private static final Dice dice = new Dice();
	/**
	 * The leader's field position just before the battle, which a_ expects to be restored
	 * afterwards.
	 */
	private static int fieldX, fieldY;

	/**
	 * The live battle screen; it is null off page 28.
	 */
	private static Object bs() throws Exception {
		return get("battleScreen");
	}

	private static int bi(String field) throws Exception {
		return num(bs(), field);
	}

	private static Object enemy(int i) throws Exception {
		return ((Object[]) get(bs(), "enemies"))[i];
	}

	/**
	 * Keys are taken as commands only when all of these hold: state 0, not the enemy turn, no
	 * pending turn and no caption on show.
	 */
	private static boolean commandMenu() throws Exception {
		return page() == 28 && bs() != null && bi("state") == 0 && !(Boolean) get(bs(), "enemyTurn")
				&& !(Boolean) get(bs(), "awaitingTurn") && !(Boolean) get("captionShown");
	}

	/** Waits until the hero's next command or the result screen (state 8). */
	private static void waitCommand() throws Exception {
		// Bounded at 30 s; a timeout is rethrown with the page and state reached so a stuck battle
		// shows where it stopped.
		try {
			waitUntil(() -> commandMenu() || page() == 28 && bs() != null && bi("state") == 8, 30000);
		} catch (AssertionError e) {
			throw new AssertionError("no command: page " + page() + (bs() == null ? "" : " state " + bi("state")), e);
		}
		Thread.sleep(100);
	}

	/** Meets the south-row actor at x and goes through its dialog into the battle. */
	private static void enterBattle(int x) throws Exception {
		meet(x, false);
		fieldX = leaderX();
		fieldY = num(leader(), "y");
		finishScript(() -> page() == 28 || on("loadRunning")); // the dialog, then op 23
		waitForPage(28);
		waitCommand();
	}

	/** Into a 山贼 battle at the command menu (the rule tests share one). */
	private static void inBattle() throws Exception {
		// A battle already under way is reused, so the rule tests meet enemies already hurt by
		// earlier ones.
		if (page() != 28) {
			enterBattle(120);
		}
		waitCommand();
	}

	/** Moves the command cursor to cmd over the cross layout. */
	private static void choose(int cmd) throws Exception {
		// Indices 0, 1, 3, 5 form the column and 2, 3, 4 the row; e.g. choose(0) presses Up twice
		// from 3, passing 1.
		int[][] path = { { UP, UP }, { UP }, { LEFT }, {}, { RIGHT }, { DOWN } }; // from the centre (3)
		// Down walks 0 to 1 to 3 and Up brings 5 back to 3, as b1 shows, so the loop ends on the
		// centre.
		while (bi("menuIndex") != 3) {
			press(bi("menuIndex") == 5 ? UP : DOWN);
		}
		for (int k : path[cmd]) {
			press(k);
		}
		assertEquals(cmd, bi("menuIndex"));
	}

	/**
	 * Must run after the hero's action and before waitCommand, so an enemy the hero just killed is
	 * left out. Example: attack 60 against defense 40 adds 20, or 10 when guarded, by integer
	 * halving. It assumes roll 99, with no misses or criticals.
	 */
	private static int roundDamage(boolean guarded) throws Exception {
		int sum = 0;
		for (Object e : (Object[]) get(bs(), "enemies")) {
			if (num(e, "hp") > 0) {
				int d = num(e, "attack") - num(hero(0), "defense");
				sum += guarded ? d / 2 : d;
			}
		}
		return sum;
	}

	@Test
	public void a_battleWonGivesExpMoneyAndLevelThenField() throws Exception {
		start();
		set("random", dice);
		newGame();
		visit(144, true); // 村长: 金创药 x3 for the item test; his rewards' notices
		enterBattle(120);
		assertEquals(380, num(enemy(0), "hp")); // anim 55 at level 2 (NpcList 0)
		assertEquals(340, num(enemy(1), "hp")); // anim 56 at level 1 (NpcList 1)
		Object h = hero(0);
		// Baselines read before any command, so each later check is a difference.
		int hp = num(h, "hp"), exp = num(h, "exp"), coins = (Integer) get("coins"), points = (Integer) get("points");
		assertEquals(275, num(h, "nextExp"));

		press(FIRE); // 攻击
		assertEquals(4, bi("state"));
		press(DOWN); // the second enemy
		assertEquals(1, bi("targetIndex"));
		press(FIRE);
		// With roll 99 there is no critical, so the blow is plain attack minus defense.
		int blow = num(h, "attack") - num(enemy(1), "defense");
		// Taken now, while both enemies are still alive, so both are counted.
		int dealt = roundDamage(false);
		waitCommand();
		assertEquals(380, num(enemy(0), "hp"));
		assertEquals(340 - blow, num(enemy(1), "hp"));
		assertEquals("both enemies hit back", hp - dealt, num(h, "hp"));

		for (int i = 0; i < 2; i++) { // 灭 twice ends it
			choose(0);
			press(FIRE);
			press(FIRE);
			waitCommand();
		}
		assertEquals(8, bi("state"));
		// Each 灭 costs 2000, as b8 shows, so two cost 4000.
		assertEquals(coins - 4000, get("coins"));
		// exp gained: ((45 + 5*2) * 10/10 + (45 + 5*2) * 9/10) * 4 = 416; 275 of it buys level 3
		assertEquals(3, num(h, "level"));
		assertEquals(exp + 416 - 275, num(h, "exp"));
		assertEquals(num(h, "maxHp"), num(h, "hp"));
		assertEquals(points + 16 + 14, get("points"));
		press(FIRE); // exp page → rewards: coins 5 * (2 + 1) + 0
		assertEquals(coins - 4000 + 15, get("coins"));
		press(FIRE); // level-up page
		// Two FIRE presses pass the exp and rewards pages and reach the level-up page.
		assertEquals(3, bi("resultPhase"));
		press(FIRE);
		waitForPage(10);
		assertNull("released on leaving page 28", bs());
		waitUntil(() -> !scriptRunning(), 5000);
		// The battle leaves the leader exactly where the fight was entered.
		assertEquals(fieldX, leaderX());
		assertEquals(fieldY, num(leader(), "y"));
	}

	@Test
	public void b1_commandMenuMovesOverTheCross() throws Exception {
		inBattle();
		int[] keys = { LEFT, LEFT, RIGHT, RIGHT, UP, UP, UP, DOWN, DOWN, DOWN, DOWN, UP, RIGHT, RIGHT };
		// The row and column wrap: Left from 2 lands on 4, Up from 0 on 5, Down from 5 on 0; the
		// walk ends on 2.
		int[] want = { 2, 4, 2, 3, 1, 0, 5, 0, 1, 3, 5, 3, 4, 2 };
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
			assertEquals("key " + i, want[i], bi("menuIndex"));
		}
		Thread.sleep(200);
		// The last cursor index is 2, the skill entry that b2 and b3 open with choose(2).
		assertEquals("法术", get(bs(), "messageText"));
		assertEquals(0, bi("state"));
	}

	@Test
	public void b2_skillRefusedWithoutEnoughMana() throws Exception {
		inBattle();
		int mp = num(hero(0), "mp");
		choose(2);
		press(FIRE);
		// State 6 is the skill picker; two Downs reach its third skill.
		assertEquals(6, bi("state"));
		press(DOWN);
		press(DOWN);
		Object skill = ((Vector<?>) get(hero(0), "skillList")).elementAt(bi("skillCursor"));
		assertEquals("天罡剑阵", get(skill, "name"));
		assertTrue(num(skill, "manaCost") > mp);
		press(FIRE);
		// State 12 is the refusal dialog; FIRE returns to the picker and no mana is spent.
		assertEquals(12, bi("state"));
		assertEquals("没有足够的法力", get(bs(), "dialogText"));
		press(FIRE);
		assertEquals(6, bi("state"));
		press(RIGHT_SOFT);
		assertEquals(0, bi("state"));
		assertEquals(mp, num(hero(0), "mp"));

		Object skills = get(hero(0), "skillList"); // a hero with no skills: the picker takes no move
		set(hero(0), "skillList", new Vector<>());
		try {
			press(FIRE);
			press(DOWN);
			press(FIRE);
			assertEquals(6, bi("state"));
			assertEquals(0, bi("skillCursor"));
			assertFalse(caught(ArithmeticException.class));
		} finally {
			set(hero(0), "skillList", skills);
			// The skills come back in the finally before the picker closes, so the later tests
			// still have 剑气.
			press(RIGHT_SOFT);
		}
		assertEquals(0, bi("state"));
	}

	@Test
	public void b3_skillSpendsManaAndHits() throws Exception {
		inBattle();
		Object h = hero(0);
		int mp = num(h, "mp"), hp = num(h, "hp");
		choose(2);
		press(FIRE);
		Object skill = ((Vector<?>) get(h, "skillList")).elementAt(0);
		assertEquals("剑气", get(skill, "name"));
		press(FIRE);
		assertEquals(4, bi("state"));
		Object target = enemy(bi("targetIndex"));
		int ehp = num(target, "hp");
		// Example: magicAttack 80, power 40, magicDefense 20 give (80 + 40 - 20) / 2 = 50.
		int dmg = (num(h, "magicAttack") + num(skill, "power") - num(target, "magicDefense")) / 2;
		press(FIRE);
		int dealt = roundDamage(false);
		waitCommand();
		assertEquals(mp - num(skill, "manaCost"), num(h, "mp"));
		assertEquals("damage dealt once", ehp - dmg, num(target, "hp"));
		assertEquals(hp - dealt, num(h, "hp"));
	}

	@Test
	public void b4_missedAttackDealsNothingAndTheNextHitDoes() throws Exception {
		inBattle();
		Object h = hero(0);
		int hp = num(h, "hp");
		// Index 3, the centre, is the plain attack.
		choose(3);
		dice.roll = 0; // every roll misses, the enemies' too
		try {
			press(FIRE);
			int t = bi("targetIndex");
			int ehp = num(enemy(t), "hp");
			press(FIRE);
			// Checked once the enemy turn begins, before the enemies can act.
			waitUntil(() -> (Boolean) get(bs(), "enemyTurn"), 20000);
			assertEquals("a miss deals nothing", ehp, num(enemy(t), "hp"));
			waitCommand();
			assertEquals("the enemies missed", hp, num(h, "hp"));
		} finally {
			dice.roll = 99;
		}
		press(FIRE);
		int t = bi("targetIndex");
		int ehp = num(enemy(t), "hp");
		press(FIRE);
		int dealt = roundDamage(false);
		waitCommand();
		assertEquals(ehp - (num(h, "attack") - num(enemy(t), "defense")), num(enemy(t), "hp"));
		assertEquals(hp - dealt, num(h, "hp"));
	}

	@Test
	public void b5_itemHealsAndLeavesTheBag() throws Exception {
		inBattle();
		Object h = hero(0);
		int hp = num(h, "hp");
		assertTrue("hurt enough to see the whole heal", hp + 150 <= num(h, "maxHp"));
		Object bag = get("inventory");
		// Goods 0 is the 金创药 stack the 村长 gave in a_.
		Object stack = call(bag, "find", 0);
		int count = num(stack, "count");
		choose(4);
		press(FIRE);
		assertEquals(7, bi("state"));
		assertEquals("金创药", get(call(get("shownList"), "current"), "name"));
		press(FIRE);
		assertEquals(5, bi("state"));
		press(FIRE);
		// The heal lands at once, before the enemies answer.
		assertEquals(hp + 150, num(h, "hp"));
		assertEquals(count - 1, num(stack, "count"));
		int dealt = roundDamage(false);
		waitCommand();
		assertEquals("the item used the turn", hp + 150 - dealt, num(h, "hp"));
	}

	@Test
	public void b6_defendHalvesTheEnemiesDamage() throws Exception {
		inBattle();
		Object h = hero(0);
		int hp = num(h, "hp");
		choose(1);
		press(FIRE);
		// The hero's guard flag is set as soon as defend is chosen.
		assertTrue(((boolean[]) get(bs(), "guarded"))[0]);
		int dealt = roundDamage(true);
		waitCommand();
		// Halving must lower the damage yet leave some, so each enemy has to do at least 2 damage.
		assertTrue(dealt > 0 && dealt < roundDamage(false));
		assertEquals(hp - dealt, num(h, "hp"));
		assertFalse("guard lasts one round", ((boolean[]) get(bs(), "guarded"))[0]);
	}

	@Test
	public void b7_shopChargesMoneyWithoutUsingTheTurn() throws Exception {
		inBattle();
		Object h = hero(0);
		int hp = num(h, "hp"), mp = num(h, "mp"), coins = (Integer) get("coins");
		// Both meters must be below full for the shop refills to show.
		assertTrue(hp < num(h, "maxHp") && mp < num(h, "maxMp"));
		choose(5);
		press(FIRE);
		assertEquals(9, bi("state"));
		press(DOWN); // the second offer: mp only
		assertEquals("全员满魔，使用不耗回合数", get(bs(), "messageText"));
		press(FIRE);
		closeCaption("购买成功");
		assertEquals(coins - 500, get("coins"));
		assertEquals(hp, num(h, "hp"));
		assertEquals(num(h, "maxMp"), num(h, "mp"));
		assertTrue("still the hero's turn", commandMenu());
		choose(5);
		press(FIRE); // back at the first offer
		set("coins", 499);
		press(FIRE);
		assertEquals("refused", 9, bi("state"));
		assertEquals("金钱不足", get(bs(), "messageText"));
		assertEquals(499, get("coins"));
		assertEquals(hp, num(h, "hp"));
		set("coins", coins);
		press(FIRE);
		closeCaption("购买成功");
		assertEquals(coins - 500, get("coins"));
		assertEquals(num(h, "maxHp"), num(h, "hp"));
		assertEquals(num(h, "maxMp"), num(h, "mp"));
		assertTrue("still the hero's turn", commandMenu());
	}

	@Test
	public void b8_mieChargesTwoThousand() throws Exception {
		inBattle();
		choose(0);
		set("coins", 1999);
		press(FIRE);
		closeCaption("金钱不足.5键继续");
		assertEquals(1999, get("coins"));
		assertEquals(0, bi("state"));
		set("coins", 5000);
		int e0 = num(enemy(0), "hp"), e1 = num(enemy(1), "hp");
		press(FIRE);
		assertEquals(3000, get("coins"));
		assertEquals(4, bi("state"));
		int hp = num(hero(0), "hp");
		press(FIRE);
		int dealt = roundDamage(false);
		waitCommand();
		assertEquals("each enemy struck once", hp - dealt, num(hero(0), "hp"));
		int ma = num(hero(0), "magicAttack") + 500; // 灭 is skill 34, power 500
		// The damage is halved after magic defense, and the game keeps hp at zero or above.
		assertEquals("every enemy hit", Math.max(0, e0 - (ma - num(enemy(0), "magicDefense")) / 2), num(enemy(0), "hp"));
		assertEquals(Math.max(0, e1 - (ma - num(enemy(1), "magicDefense")) / 2), num(enemy(1), "hp"));
	}

	@Test
	public void b9_noLevelUpOneExpShort() throws Exception {
		inBattle();
		Object h = hero(0);
		int level = num(h, "level");
		// The exp this win will give; exp is set one short of nextExp, so after the win it sits at
		// nextExp - 1.
		int gain = (Integer) call(bs(), "calcExpGain", h);
		set(h, "exp", num(h, "nextExp") - gain - 1);
		choose(0);
		press(FIRE);
		press(FIRE);
		waitCommand();
		assertEquals("won", 8, bi("state"));
		assertEquals(level, num(h, "level"));
		assertEquals(num(h, "nextExp") - 1, num(h, "exp"));
		int hp = num(h, "hp");
		assertTrue(hp < num(h, "maxHp"));
		press(FIRE);
		press(FIRE); // no level-up page
		waitForPage(10);
		assertEquals("the hurt carries back to the field", hp, num(hero(0), "hp"));
	}

	@Test
	public void c_battleLostLeadsToGameOverThenTitle() throws Exception {
		// The earlier battle has already returned the game to the field.
		waitUntil(() -> page() == 10 && !scriptRunning(), 8000);
		enterBattle(168);
		assertEquals(4400, num(enemy(0), "hp")); // 黑风寨主: anim 35 at level 8
		// Attacking every round until the result screen, in state 8; the hero falls first.
		while (bi("state") != 8) {
			press(FIRE);
			press(FIRE);
			waitCommand();
		}
		assertEquals(0, num(hero(0), "hp"));
		// Result 3 marks the loss; page 13 follows, then the title on page 4, where no hero
		// remains.
		assertEquals(3, bi("battleResult"));
		press(FIRE);
		waitForPage(13);
		press(FIRE);
		waitForPage(4);
		assertNull(hero(0));
	}
}
