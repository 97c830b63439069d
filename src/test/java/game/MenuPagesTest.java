/*
 * Drives the running game's menu pages from the field through GameDriver's key presses and
 * reflected fields, checking cursors, page changes and the hero stats that 修为 purchases change.
 * Each test begins with toField, which starts the emulator once and begins a new game only when
 * the title shows; otherwise it returns to the field. Points, realm levels, party and tasks
 * therefore carry from one test to the next in name order. Some tests write GameCanvas fields
 * directly (points, a hero's skillList) to reach a case, and z_backToTitle leaves the game on the
 * title.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game menu (page 15) from the field: 武工技能 (21, FIRE on the status page 16), 任务简介 (22,
 * 23), 修为境界 (24) and 系统菜单 (25: load, settings 7, help 6, back to the title through 9).
 * One game for the class; the tests run in name order, each from the field.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPagesTest {

	/**
	 * key presses again if the page has not changed within 2 s, so a lost press does not fail the
	 * step.
	 */
	private static void toPage(int k, int p) throws Exception {
		key(k, () -> page() == p);
	}

	/**
	 * levels is indexed by attribute and holds the 宿 level bought for it.
	 */
	private static int realm(Object hero, int attr) throws Exception {
		return ((int[]) get(hero, "levels"))[attr];
	}

	private static Vector<?> vec(Object o, String field) throws Exception {
		return (Vector<?>) get(o, field);
	}

	/** Brings the game to the field with the leader under control; from the title, a new game. */
	private static void toField() throws Exception {
		start();
		// Page 4 is the title, which shows only before the first test of the JVM's game; later
		// tests return from whichever page the previous one left.
		if (page() == 4) {
			newGame();
		} else {
			backToField();
		}
		assertEquals(10, page());
	}

	/** The right soft key through the given pages in turn. */
	private static void back(int... pages) throws Exception {
		for (int p : pages) {
			toPage(RIGHT_SOFT, p);
		}
	}

	/** On page 24: FIRE twice buys the selected 宿 level of the selected hero. */
	private static void buyRealm() throws Exception {
		// The first FIRE opens the confirm prompt and the second accepts it; each press is retried
		// until the flag flips.
		key(FIRE, () -> on("confirming"));
		key(FIRE, () -> !on("confirming"));
	}

	@Test
	public void a_skillsPageFromStatus() throws Exception {
		toField();
		openTab(0, 16);
		toPage(FIRE, 21);
		assertEquals(0, num("skillHeroIndex"));
		Vector<?> skills = vec(hero(0), "skillList");
		assertTrue(skills.size() > 1);
		key(DOWN, () -> num("skillCursor") == 1);
		// One UP returns the cursor to 0, and the next UP must wrap it to the last skill.
		press(UP);
		key(UP, () -> num("skillCursor") == skills.size() - 1);
		frame();
		set(hero(0), "skillList", new Vector<>()); // a hero with no skills: DOWN moves nothing
		// The empty list stays only inside try; finally puts the real list back for later tests.
		// caught looks at every System.err trace since start.
		try {
			press(DOWN);
			assertEquals(skills.size() - 1, num("skillCursor"));
			assertFalse(caught(ArithmeticException.class));
		} finally {
			set(hero(0), "skillList", skills);
		}
		back(16, 15, 10);
	}

	@Test
	public void b_emptyTaskListKeys() throws Exception {
		toField();
		openTab(3, 22);
		// No task is held yet, so UP, DOWN and FIRE must leave the index at 0 and the page on 22.
		assertEquals(0, size("taskList"));
		press(UP);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(0, num("taskIndex"));
		assertEquals(22, page());
		back(15, 10);
	}

	@Test
	public void c_realmRefusedOrCancelledSpendsNothing() throws Exception {
		toField();
		int points = num("points");
		Object h = hero(0);
		int str = num(h, "strength");
		openTab(4, 24);
		set("points", 99);
		// The first level costs 100, so 99 points gives the refusal subtitle and no prompt.
		key(FIRE, () -> on("subtitleOn"));
		assertEquals("修为点数不够.", get("subtitleLine"));
		assertFalse(on("confirming"));
		finishScript();
		set("points", 100);
		key(FIRE, () -> on("confirming"));
		// RIGHT_SOFT cancels the prompt: points stay at 100 and the level at 0.
		key(RIGHT_SOFT, () -> !on("confirming"));
		assertEquals(24, page());
		assertEquals(100, num("points"));
		assertEquals(0, realm(h, 0));
		assertEquals(str, num(h, "strength"));
		set("points", points);
		back(15, 10);
	}

	@Test
	public void d_tasksFromTheHeadman() throws Exception {
		toField();
		visit(144, true);
		openTab(3, 22);
		assertEquals(2, size("taskList"));
		key(DOWN, () -> num("taskIndex") == 1);
		toPage(FIRE, 23);
		assertEquals(get(task(1), "title"), get("taskTitle"));
		assertTrue(((String[]) get("taskLines")).length > 0);
		frame();
		back(22, 15, 10);
	}

	@Test
	public void e_realmRaise() throws Exception {
		toField();
		Object h = hero(0);
		int points = num("points");
		assertTrue(points >= 100);
		int str = num(h, "strength");
		openTab(4, 24);
		buyRealm();
		assertEquals(points - 100, num("points"));
		assertEquals(1, realm(h, 0));
		// Attribute 0 adds 16 strength, and attack is asserted as 4 × strength.
		assertEquals(str + 16, num(h, "strength"));
		assertEquals(4 * (str + 16), num(h, "attack"));
		frame();
		finishScript();
		back(15, 10);
	}

	/** Cost 100 + 300 per level held; 宿 level 3 of attribute 0 teaches branch-1 skill 11. */
	@Test
	public void f_realmLevelThreeTeachesSkill() throws Exception {
		toField();
		Object h = hero(0);
		openTab(4, 24);
		// Level 1 comes from e_realmRaise. At 100 + 300 per level held, the next level costs 400
		// (1100 → 700) and the one after costs 700 (700 → 0).
		assertEquals(1, realm(h, 0));
		set("points", 1100);
		buyRealm();
		assertEquals(700, num("points"));
		finishScript();
		buyRealm();
		assertEquals(0, num("points"));
		assertEquals(3, realm(h, 0));
		boolean learned = false;
		for (Object s : vec(h, "skillList")) {
			learned |= num(s, "id") == 11;
		}
		assertTrue(learned);
		finishScript();
		back(15, 10);
	}

	/** The purchase goes to the hero and attribute selected: 杜浒's 技巧 grows by his step, 24. */
	@Test
	public void g_realmOfSecondHero() throws Exception {
		toField();
		visit(96, true);
		assertEquals(2, size("entries"));
		Object h = hero(1);
		int agility = num(h, "agility");
		openTab(4, 24);
		// Hero 1 and attribute 1 are selected, so hero 0's attribute 1 must stay at 0.
		key(RIGHT, () -> num("realmHeroIndex") == 1);
		key(DOWN, () -> num("attrIndex") == 1);
		set("points", 100);
		buyRealm();
		assertEquals(1, realm(h, 1));
		assertEquals(agility + 24, num(h, "agility"));
		assertEquals(0, realm(hero(0), 1));
		finishScript();
		back(15, 10);
	}

	@Test
	public void h_realmAtMaxLevelRefused() throws Exception {
		toField();
		visit(264, false);
		Object h = hero(0);
		int level = realm(h, 0);
		openTab(4, 24);
		set("points", 100000);
		key(FIRE, () -> on("subtitleOn"));
		assertEquals("此宿已到达最大段位..", get("subtitleLine"));
		assertFalse(on("confirming"));
		assertEquals(100000, num("points"));
		assertEquals(level, realm(h, 0));
		finishScript();
		back(15, 10);
	}

	@Test
	public void i_settingsPage() throws Exception {
		toField();
		systemMenu(1);
		toPage(FIRE, 7);
		int volume = num("volumeLevel");
		// At volume 0 only RIGHT can change it, giving 1; otherwise LEFT gives volume − 1. The
		// opposite key then restores the old level.
		int k = volume > 0 ? LEFT : RIGHT;
		key(k, () -> num("volumeLevel") != volume);
		assertEquals(volume > 0 ? volume - 1 : 1, num("volumeLevel"));
		key(k == LEFT ? RIGHT : LEFT, () -> num("volumeLevel") == volume);
		back(25, 15, 10);
	}

	@Test
	public void j_helpPage() throws Exception {
		toField();
		systemMenu(2);
		toPage(FIRE, 6);
		assertTrue(((String[]) get("lines")).length > 1);
		frame();
		back(25);
		// Leaving the help page sets lines back to null.
		assertNull(get("lines"));
		back(15, 10);
	}

	@Test
	public void k_loadEntryReachesField() throws Exception {
		toField();
		visit(336, true);
		int coins = num("coins");
		systemMenu(0);
		// The load must bring back the field with loadFromSave cleared and coins and stage as
		// before.
		key(FIRE, () -> page() != 25);
		waitForPage(10);
		finishScript();
		assertFalse(on("loadFromSave"));
		assertEquals(coins, num("coins"));
		assertEquals(0, num("stageIndex"));
		assertTrue(size("entries") > 0);
		int x = leaderX();
		// A walk of 16 to the right checks that the leader is under control after the load.
		walkToX(x + 16);
	}

	/** Ends on the title: keep last. */
	@Test
	public void z_backToTitle() throws Exception {
		toField();
		systemMenu(3);
		toPage(FIRE, 9);
		// Backing out of page 9 must keep the cursor on 回主菜单; LEFT_SOFT on page 9 then reaches the
		// title, which empties the party.
		back(25);
		assertEquals(3, num("systemMenuIndex"));
		toPage(FIRE, 9);
		toPage(LEFT_SOFT, 4);
		assertEquals(0, size("entries"));
		assertNull(hero(0));
	}
}
