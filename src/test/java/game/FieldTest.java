package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The field (page 10) from game.Main: a new game on stage 0, walking, meeting the actors and the
 * script commands their scripts run (data: make_stages.py), the menu keys, the switch to stage 1
 * and back. The tests share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
	@Test
	public void a_newGameRunsTheIntroAndGivesControl() throws Exception {
		start();
		enterFromTitle(0); // 开始游戏
		Set<String> seen = play();
		assertTrue(seen.toString(), seen.contains("letterbox"));
		assertTrue(seen.toString(), seen.contains("fade"));
		assertTrue(seen.toString(), seen.contains("notice"));
		assertTrue(seen.toString(), seen.contains("camera panned"));
		assertTrue(seen.toString(), seen.contains("dialog 吕洋 1"));
		assertEquals(0, get("stageIndex"));
		// Var 10 marks the intro as played; coming back later checks that it is still 1.
		assertEquals(1, scriptVar(10));
		assertEquals(1, get("musicTrack")); // its music
		assertEquals(56, leaderX());
		assertEquals(96, get(leader(), "baseY"));
		waitUntil(() -> (Integer) get("letterboxHeight") == 0, 3000);
		// Once the letterbox is gone, the camera is still at the left edge.
		assertEquals(0, get("cameraX"));
	}

	@Test
	public void b_leaderStopsAtWallsAndActorsAndTheCameraFollows() throws Exception {
		// 56 is already the left wall, so holding LEFT only turns the leader.
		holdFor(LEFT, 400);
		assertEquals(56, leaderX());
		assertEquals(1, call(leader(), "getMode")); // faced left: the key arrived
		walkToX(144);
		holdFor(UP, 600);
		assertEquals(72, get(leader(), "baseY")); // against the 村长's box
		walkToX(288); // back onto the corridor first
		// The camera keeps the leader at screen x 160, so it settles at 288 - 160 = 128.
		waitUntil(() -> Math.abs((Integer) get("cameraX") - (288 - 160)) <= 1, 3000); // within a pixel
		walkToX(144);
		waitUntil(() -> (Integer) get("cameraX") <= 1, 3000);
	}

	@Test
	public void c_chiefGivesTasksAndRewardsThenOp8SendsToTheNextScript() throws Exception {
		int coins = (Integer) get("coins");
		int points = (Integer) get("points");
		Object hero = hero(0);
		// Level and exp are compared as one string, so a change in either one counts.
		String exp = get(hero, "level") + "/" + get(hero, "exp");
		meet(144, true);
		Set<String> seen = play();
		assertTrue(seen.toString(), seen.contains("dialog 村长 3"));
		assertTrue(seen.toString(), seen.contains("msg 获得金钱500"));
		assertEquals(coins + 500, get("coins"));
		assertEquals(points + 100, get("points"));
		assertNotEquals(exp, get(hero, "level") + "/" + get(hero, "exp"));
		assertEquals(3, goodsCount(0));
		assertEquals((short) 4, get(((Vector<?>) get("ownedEquipment")).lastElement(), "defIndex"));
		assertEquals(true, get(task(0), "accepted"));
		assertEquals(true, get(task(1), "accepted"));
		assertEquals(203, get(actor(3), "scriptId"));
		// 203: completes the first task once, then only a reminder
		meet(144, true);
		play();
		assertEquals(true, get(task(0), "completed"));
		assertEquals(coins + 700, get("coins"));
		meet(144, true);
		play();
		// A third meeting adds no coins.
		assertEquals(coins + 700, get("coins"));
	}

	@Test
	public void d_tellerCountsComparesAndJumps() throws Exception {
		meet(360, false);
		Set<String> seen = play();
		assertEquals(1, scriptVar(15));
		assertEquals(1, scriptVar(16));
		assertTrue(seen.toString(), seen.contains("notice"));
		assertFalse(seen.toString(), seen.contains("sub 这段你已经听过了。"));
		meet(360, false);
		// Stops at op 10, which holds the script until FIRE is pressed.
		Set<String> again = play(() -> scriptOp() == 10);
		Thread.sleep(500);
		assertEquals(10, scriptOp()); // waits for FIRE
		press(FIRE);
		waitUntil(() -> !scriptRunning(), 2000);
		assertEquals(2, scriptVar(15));
		assertEquals(2, scriptVar(16));
		assertTrue(again.toString(), again.contains("sub 这段你已经听过了。"));
		assertFalse(again.toString(), again.contains("notice"));
	}

	@Test
	public void e_hiddenTriggerTakesTheCompanionInAndOut() throws Exception {
		// Slot 1 of the static team array holds the companion while he is in the party.
		Object[] team = (Object[]) type("unnamed.Sprite").getField("team").get(null);
		meet(96, true);
		Set<String> seen = play();
		assertTrue(seen.toString(), seen.contains("dialog 杜浒 2"));
		assertEquals(2, size("entries"));
		assertSame(actor(1), team[1]);
		assertEquals(1, scriptVar(11));
		walkToX(160);
		int x = (Integer) get(team[1], "x");
		// The follower stays behind the leader, between where he joined at 96 and the leader at
		// 160.
		assertTrue("follows at " + x, x < 160 && x > 96);
		meet(96, true);
		play();
		assertEquals(1, size("entries"));
		assertNull(team[1]);
		assertEquals(0, scriptVar(11));
	}

	@Test
	public void f_collectTaskCompletesItselfWhenTheHerbsArrive() throws Exception {
		assertEquals(false, get(task(1), "completed"));
		meet(288, true);
		Set<String> seen = play();
		assertTrue(seen.toString(), seen.contains("page 27"));
		assertEquals(3, goodsCount(7));
		assertEquals(true, get(task(1), "completed"));
	}

	@Test
	public void g_innSavesAndTheStoneShowsItsHintEveryTime() throws Exception {
		meet(336, true);
		Set<String> seen = play();
		assertTrue(seen.toString(), seen.contains("save"));
		assertTrue(seen.toString(), seen.contains("sub 保存成功"));
		assertEquals(true, call("hasSaveRecords"));
		// the hint's timer starts again for each hint: the second one also stays up
		for (int i = 0; i < 2; i++) {
			meet(384, true);
			Thread.sleep(500);
			assertTrue("hint " + i, on("hintOn"));
			// Only the first hint is left to close by itself; the last play() closes the second
			// one.
			if (i == 0)
				waitUntil(() -> !scriptRunning(), 8000); // closes by itself after 60 frames
		}
		play();
	}

	@Test
	public void h_taoistFlashesHidesTheBoxAndShowsItAgain() throws Exception {
		meet(216, false);
		Set<String> seen = play();
		assertTrue(seen.toString(), seen.contains("flash"));
		assertTrue(seen.toString(), seen.contains("box hidden"));
		assertTrue(seen.toString(), seen.contains("wave"));
		assertTrue(seen.toString(), seen.contains("sprite wave"));
		assertTrue(seen.toString(), seen.contains("one-shot"));
		assertEquals(false, call(actor(14), "hasFlag", 16));
	}

	@Test
	public void i_softKeyOpensTheMenuAndPoundTheTaskList() throws Exception {
		int x = leaderX();
		key(LEFT_SOFT, () -> page() == 15);
		key(RIGHT_SOFT, () -> page() == 10);
		key('#', () -> page() == 22);
		assertEquals(2, size("taskList")); // both tasks
		key(RIGHT_SOFT, () -> page() == 15);
		key(RIGHT_SOFT, () -> page() == 10);
		assertEquals(x, leaderX());
		assertFalse(scriptRunning());
	}

	@Test
	public void j_gateLeadsToStageOneAndTheDoorBack() throws Exception {
		Set<String> seen = switchAt(432, 1);
		assertTrue(seen.toString(), seen.contains("sub 山道。"));
		assertEquals(3, get("musicTrack"));
		assertEquals(56, leaderX());
		assertEquals(96, get(leader(), "baseY"));
		assertEquals(false, get("mapFadeOn")); // the fade ended with the old stage
		assertEquals(true, call(actor(1), "hasFlag", 16)); // 杜浒 is not in the party
		// rewards off stage 0 are announced
		meet(144, true);
		seen = play();
		assertTrue(seen.toString(), seen.contains("sub 获得回神丹X2"));
		assertEquals(2, goodsCount(1));
		assertEquals((short) 11, get(((Vector<?>) get("ownedEquipment")).lastElement(), "defIndex"));
		switchAt(96, 0);
		assertEquals(432, leaderX());
		assertEquals(96, get(leader(), "baseY"));
		assertEquals(3, call(leader(), "getMode")); // facing up
		assertEquals(1, scriptVar(10)); // no second intro
	}

	@Test
	public void k_oldManShowsTheLastHintThenTheTitle() throws Exception {
		switchAt(432, 1);
		meet(120, false);
		play();
		waitForPage(14);
		assertTrue(on("hintOn"));
		waitUntil(() -> num("hintTicks") > 20, 5000); // FIRE counts from the 21st frame
		key(FIRE, () -> page() != 14);
		waitForPage(4);
		// Returning to the title clears the entries.
		assertTrue(size("entries") == 0);
	}

	// ---- helpers

	private static Object actor(int i) throws Exception {
		return ((Object[]) get("actorList"))[i];
	}

	/** Holds a key for a time, whatever it does. */
	private static void holdFor(int key, long millis) throws Exception {
		// Calls the canvas handlers directly, so the key stays down for the whole time.
		call(canvas(), "keyPressed", key);
		Thread.sleep(millis);
		call(canvas(), "keyReleased", key);
		Thread.sleep(100);
	}

	/** Notes what is on show. */
	private static void see(Set<String> seen) throws Exception {
		if (on("titledPanelOn"))
			seen.add("dialog " + get("titledPanelTitle") + " " + get("portraitIndex"));
		if (on("subtitleOn"))
			seen.add("sub " + get("subtitleLine"));
		if (on("captionShown"))
			seen.add("msg " + get("captionLine"));
		if (on("scrollOn"))
			seen.add("notice");
		if (on("savePromptOn"))
			seen.add("save");
		if (on("flashOn"))
			seen.add("flash");
		// A fade with a negative type is not counted.
		if (on("fadeOn") && num("fadeType") >= 0)
			seen.add("fade");
		if (on("scrolling"))
			seen.add("wave");
		Object[] actors = (Object[]) get("actorList"); // a stage's rebuild fills a new list one by one
		// Only stage 0 has the box at slot 14 and the wave sprite at slot 12. Both are read only
		// once slot 14 is filled.
		boolean built = num("stageIndex") == 0 && actors[14] != null;
		if (built && (Boolean) get(actors[12], "scrolling"))
			seen.add("sprite wave");
		if (on("splashOn"))
			seen.add("one-shot");
		if (num("letterboxHeight") == 30)
			seen.add("letterbox");
		if (num("cameraX") >= 150)
			seen.add("camera panned");
		if (built && (Boolean) call(actors[14], "hasFlag", 16))
			seen.add("box hidden");
		seen.add("page " + page());
	}

	/** Meets the north actor at x that switches to stage; plays the new stage's own script. */
	private static Set<String> switchAt(int x, int stage) throws Exception {
		Object old = leader();
		meet(x, true);
		// Stops at the load or at the stage change, so play does not run into the new stage's
		// script.
		play(() -> on("loadRunning") || num("stageIndex") == stage); // not on into the new stage's script
		// rebuild makes new actors and starts the stage script
		waitUntil(() -> leader() != old && num("stageIndex") == stage && !on("loadRunning") && page() == 10, 10000);
		return play();
	}

	/** Plays the script to its end and its messages away (FIRE; right soft key in shops); what showed. */
	private static Set<String> play() throws Exception {
		return play(() -> false);
	}

	/** play() that stops once stop holds. */
	private static Set<String> play(Condition stop) throws Exception {
		Set<String> seen = new HashSet<>();
		// The screen is sampled on every check, so states that show only briefly are still
		// recorded.
		finishScript(() -> {
			see(seen);
			return stop.holds();
		});
		return seen;
	}
}
