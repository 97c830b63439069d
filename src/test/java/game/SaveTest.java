package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save and continue: the 客栈老板's save prompt (op 29, saveGame), 读取 in the system menu and
 * 继续游戏 on the title (loadGame), and 开始游戏's overwrite prompt (confirmOverwrite, deleteSave).
 * The tests run in order on one game; the record store lives as long as the JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	/**
	 * Corridor x of each actor; IMMORTAL is in the south row.
	 */
	private static final int INN = 336, DU_HU = 96, ELDER = 144, SMITH = 240, HERBALIST = 288, IMMORTAL = 264;
	/**
	 * Carried from c to d by name order.
	 */
	private static String saved;

	@Test
	public void a_continueWithoutSaveStartsNewGame() throws Exception {
		start();
		// Needs a record store with no save, as at JVM start.
		assertFalse(hasSave());
		enterFromTitle(1);
		finishScript();
		assertEquals(0, get("stageIndex"));
		assertEquals(50000, get("coins"));
		assertEquals("[0]", party());
		assertEquals(56, leaderX());
		assertEquals(1, scriptVar(10)); // the intro ran
	}

	@Test
	public void b_savePromptCancelKeepsNoSave() throws Exception {
		openSavePrompt();
		key(RIGHT_SOFT, () -> !on("savePromptOn"));
		finishScript();
		assertFalse(hasSave());
	}

	@Test
	public void c_loadFromSystemMenuRestoresSavedState() throws Exception {
		visit(DU_HU, true); // 杜浒 joins
		visit(ELDER, true); // tasks, 金创药, 布衣, money, 修为, var18
		visit(IMMORTAL, false); // 宿 levels and their skills
		visitUntil(SMITH, true, () -> page() == 31);
		// The 村长's 布衣 plus the bought 青铜剑.
		key(FIRE, () -> size("ownedEquipment") == 2); // buys 青铜剑 (list row 0)
		key(RIGHT_SOFT, () -> page() == 10);
		assertEquals("[0, 1]", party());
		openTab(1, 18); // 装备道具: 青铜剑 on 吕洋 (slot 0), 布衣 on 杜浒 (slot 1)
		equip();
		key(RIGHT, () -> num("equipHeroIndex") == 1);
		key(DOWN, () -> num("selectedSlot") == 1);
		equip();
		key(RIGHT_SOFT, () -> page() == 15);
		key(RIGHT_SOFT, () -> page() == 10);
		Object hero0 = hero(0);
		// 4 × strength + 10 from the worn 青铜剑.
		assertEquals(4 * (Integer) get(hero0, "strength") + 10, get(hero0, "attack"));
		save();
		saved = state();

		visitUntil(HERBALIST, true, () -> page() == 27); // 灵草 x3, task 1 done, var13, then his shop
		key(RIGHT_SOFT, () -> page() == 10);
		visit(DU_HU, true); // 杜浒 leaves
		// The state must differ before the load for the equality check after it to mean anything.
		assertNotEquals(saved, state());

		systemMenu(0);
		key(FIRE, () -> page() == 10); // 游戏读档
		finishScript();
		assertEquals(saved, state());
	}

	@Test
	public void d_continueFromTitleRestoresSavedState() throws Exception {
		toTitle();
		enterFromTitle(1);
		finishScript();
		assertEquals(saved, state());
	}

	@Test
	public void e_newGameAsksBeforeOverwriting() throws Exception {
		toTitle();
		selectTitleEntry(0);
		key(FIRE, () -> on("confirmOverwrite"));
		key(RIGHT_SOFT, () -> !on("confirmOverwrite")); // no: the save stays, the title stays
		assertEquals(4, page());
		assertTrue(hasSave());
		key(FIRE, () -> on("confirmOverwrite"));
		key(LEFT_SOFT, () -> page() == 10); // yes: the save goes and a new game starts
		finishScript();
		assertFalse(hasSave());
		assertEquals("[0]", party());
		assertEquals(56, leaderX());
		assertEquals(0, scriptVar(18));
		assertFalse((Boolean) get(task(0), "accepted"));
	}

	@Test
	public void f_saveAfterDeleteLoadsBack() throws Exception {
		// The store is empty now: saveGame adds a new record and loadGame must find that one.
		save();
		walkToX(DU_HU);
		systemMenu(0);
		key(FIRE, () -> page() == 10);
		finishScript();
		// The save was made at the inn, so the load puts the leader back at x 336.
		assertEquals(INN, leaderX());
	}

	private static boolean hasSave() throws Exception {
		return (Boolean) call("hasSaveRecords");
	}

	private static String party() throws Exception {
		Vector<?> v = (Vector<?>) get("entries");
		int[] ids = new int[v.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = (Integer) get(v.elementAt(i), "id");
		}
		return Arrays.toString(ids);
	}

	/** Everything the save holds that the tests can see, as text. */
	private static String state() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(get("stageIndex")).append(" at ").append(leaderX()).append(',').append(get(leader(), "y"))
				.append(" coins ").append(get("coins")).append(" 修为 ").append(get("points")).append(" party ").append(party())
				.append(" owned");
		for (Object e : (Vector<?>) get("ownedEquipment")) {
			// uid tells apart pieces with the same defIndex.
			sb.append(' ').append(get(e, "defIndex")).append('#').append(get(e, "uid")).append(get(e, "equipped"));
		}
		sb.append(" bag");
		for (Object g : (Vector<?>) get(get("inventory"), "itemList")) {
			sb.append(' ').append(get(g, "id")).append('x').append(get(g, "count"));
		}
		// Variables 10 to 18: the end index of copyOfRange is exclusive.
		sb.append(" vars ").append(Arrays.toString(Arrays.copyOfRange((short[]) get("itemTable"), 10, 19)));
		for (Object t : (Object[]) get("tasks")) {
			sb.append(" task ").append(get(t, "accepted")).append('/').append(get(t, "completed")).append('/')
					.append(get(t, "progress"));
		}
		for (Object u : (Object[]) get("units")) {
			if (u == null) {
				continue;
			}
			sb.append("\nhero");
			for (String f : new String[] { "id", "level", "exp", "nextExp", "hp", "maxHp", "mp", "maxMp", "strength",
					"agility", "dexterity", "intellect", "spirit", "luck", "attack", "magicAttack", "magicDefense" }) {
				sb.append(' ').append(f).append(' ').append(get(u, f));
			}
			sb.append(" skills ").append(((Vector<?>) get(u, "skillList")).size()).append(" 宿 ")
					.append(Arrays.toString((int[]) get(u, "levels"))).append(" worn");
			for (Object e : (Object[]) get(u, "equipSlots")) {
				sb.append(' ').append(e == null ? "-" : get(e, "defIndex") + "#" + get(e, "uid"));
			}
		}
		return sb.toString();
	}

	/** Through the system menu's 回主菜单 and its confirm page 9 back to the title. */
	private static void toTitle() throws Exception {
		systemMenu(3);
		key(FIRE, () -> page() == 9);
		key(LEFT_SOFT, () -> page() == 4);
	}

	/** On page 18: the first piece for the chosen hero and slot. */
	private static void equip() throws Exception {
		key(FIRE, () -> page() == 20);
		key(FIRE, () -> page() == 18);
		// The "装备成功." subtitle may close by itself, so this only waits for it to go.
		waitUntil(() -> !on("subtitleOn"), 8000);
	}

	/** Meets the 客栈老板 and runs his script up to the save prompt. */
	private static void openSavePrompt() throws Exception {
		visitUntil(INN, true, () -> on("savePromptOn"));
	}

	/** Saves at the 客栈老板 (FIRE on his prompt). */
	private static void save() throws Exception {
		openSavePrompt();
		key(FIRE, () -> !on("savePromptOn"));
		finishScript();
		assertTrue(hasSave());
	}
}
