package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Game menu (page 15) from the field: status (16), items (17) and their use (19), equipment (18)
 * and compare/swap (20), forge (32). Party: 吕洋 and 杜浒 (joined at the hidden trigger); bag:
 * the 村长's 金创药 x3 and 布衣, and from the 铁匠 青铜剑, 布衣, 皮甲, 青铜剑 (in that order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuItemsTest {
	/**
	 * Set once per JVM. Every test still calls ready(), which returns it to the field.
	 */
	private static boolean ready;

	/** Once per JVM: a new game with the party and bag above; then back on the field. */
	private static void ready() throws Exception {
		start();
		if (!ready) {
			newGame();
			// x 96 is 杜浒, 144 the 村长 and 240 the 铁匠, all in the north row (as in SaveTest).
			visit(96, true);
			visit(144, true);
			visitUntil(240, true, () -> page() == 31);
			press(FIRE); // 青铜剑
			// Shop rows: 0 + 4 = 4 is 布衣, 4 + 1 = 5 is 皮甲, 5 - 5 = 0 is 青铜剑 again.
			press(DOWN, 4);
			press(FIRE); // 布衣
			press(DOWN);
			press(FIRE); // 皮甲
			press(UP, 5);
			press(FIRE); // 青铜剑
			press(RIGHT_SOFT);
			finishScript();
			// The 村长's 布衣 plus four bought pieces. In order: 0 布衣, 1 青铜剑, 2 布衣, 3 皮甲, 4 青铜剑.
			assertEquals(5, owned().size());
			assertEquals(2, size("entries"));
			ready = true;
		}
		backToField();
	}

	private static int stat(int id, String name) throws Exception {
		return num(hero(id), name);
	}

	private static Vector owned() throws Exception {
		return (Vector) get("ownedEquipment");
	}

	private static int ownedOf(int def) throws Exception {
		int n = 0;
		for (Object e : owned()) {
			n += ((Short) get(e, "defIndex")).intValue() == def ? 1 : 0;
		}
		return n;
	}

	/** On page 18: moves to slot s and opens its candidates (page 20). */
	private static void slot(int s) throws Exception {
		// No limit: this relies on DOWN reaching slot s.
		while (num("selectedSlot") != s) {
			press(DOWN);
		}
		press(FIRE);
		waitForPage(20);
	}

	@Test
	public void a_statusPageOfEachHero() throws Exception {
		ready();
		openTab(0, 16);
		assertEquals(0, num("statusHeroIndex"));
		// Paints the page; an exception in paint fails the test.
		frame();
		press(RIGHT);
		assertEquals(1, num("statusHeroIndex"));
		frame();
		press(RIGHT);
		// With two heroes, the index wraps from 1 back to 0.
		assertEquals(0, num("statusHeroIndex"));
		press(LEFT);
		assertEquals(1, num("statusHeroIndex"));
		press(RIGHT_SOFT);
		waitForPage(15);
	}

	@Test
	public void b_itemRestoresTheChosenHeroAndLeavesTheBag() throws Exception {
		ready();
		set(hero(0), "hp", 100);
		set(hero(1), "hp", stat(1, "maxHp") - 50);
		openTab(2, 17);
		assertEquals(3, goodsCount(0));
		press(FIRE);
		waitForPage(19);
		press(FIRE);
		waitForPage(17);
		// 100 + 150 from one 金创药 = 250.
		assertEquals(250, stat(0, "hp"));
		assertEquals(2, goodsCount(0));
		// the second hero; 150 heals only up to his maximum
		press(FIRE);
		waitForPage(19);
		press(DOWN);
		press(FIRE);
		closeSubtitle("杜浒的生命已满");
		assertEquals(stat(1, "maxHp"), stat(1, "hp"));
		assertEquals(250, stat(0, "hp"));
		assertEquals(1, goodsCount(0));
	}

	@Test
	public void c_wornEquipmentChangesStats() throws Exception {
		ready();
		int atk = stat(0, "attack"), maxHp = stat(0, "maxHp");
		openTab(1, 18);
		slot(0);
		frame();
		press(FIRE); // the first 青铜剑, attack +10
		closeSubtitle("装备成功.");
		assertEquals(18, page());
		assertEquals(atk + 10, stat(0, "attack"));
		Object[] worn = (Object[]) get(hero(0), "equipSlots");
		// Element 1 of the owned list is the first 青铜剑.
		assertSame(owned().elementAt(1), worn[0]);
		assertTrue((Boolean) get(worn[0], "equipped"));
		slot(1);
		press(FIRE); // the 村长's 布衣, hp +30; the sword's attack stays
		closeSubtitle("装备成功.");
		assertEquals(maxHp + 30, stat(0, "maxHp"));
		assertEquals(atk + 10, stat(0, "attack"));
		assertSame(owned().elementAt(0), worn[1]);
	}

	@Test
	public void d_equipRefusals() throws Exception {
		ready();
		int maxHp = stat(0, "maxHp");
		openTab(1, 18);
		slot(1); // candidates 布衣, 皮甲 (level 3; 吕洋 is level 2)
		press(DOWN);
		press(FIRE);
		closeSubtitle("无法装备,等级不够.");
		assertEquals(20, page());
		assertEquals(maxHp, stat(0, "maxHp"));
		// Element 3 of the owned list is the 皮甲.
		assertFalse((Boolean) get(owned().elementAt(3), "equipped"));
		press(RIGHT_SOFT);
		waitForPage(18);
		while (num("selectedSlot") != 2) {
			press(DOWN);
		}
		press(FIRE); // no head piece owned
		closeSubtitle("无该类型装备.");
		assertEquals(18, page());
	}

	@Test
	public void e_swapToWeakerPieceKeepsHpWithinMaximum() throws Exception {
		ready();
		int base = stat(1, "maxHp");
		openTab(1, 18);
		press(RIGHT); // 杜浒
		assertEquals(1, num("equipHeroIndex"));
		slot(1);
		press(DOWN);
		press(FIRE); // 皮甲, hp +80
		closeSubtitle("装备成功.");
		assertEquals(base + 80, stat(1, "maxHp"));
		set(hero(1), "hp", base + 80);
		slot(1);
		press(FIRE); // the second 布衣, hp +30
		closeSubtitle("装备成功.");
		assertEquals(base + 30, stat(1, "maxHp"));
		assertEquals(base + 30, stat(1, "hp"));
		assertFalse((Boolean) get(owned().elementAt(3), "equipped"));
	}

	@Test
	public void f_forgeRefusedWithoutMaterials() throws Exception {
		ready();
		openTab(2, 17);
		press(RIGHT, 2);
		// one listing per owned source piece: 青铜剑 x2 (玄铁剑), 皮甲 (龙鳞甲)
		assertEquals(3, size("forgeList"));
		press(FIRE);
		waitForPage(32);
		press(FIRE);
		closeSubtitle("材料不足.");
		assertEquals(32, page());
		assertFalse(on("crafting"));
		assertEquals(2, ownedOf(0));
		assertEquals(0, ownedOf(9));
	}

	@Test
	public void g_forgeMakesItsItemFromOneSourceAndTheMaterials() throws Exception {
		ready();
		visitUntil(288, true, () -> page() == 27); // 药农: 灵草, then his shop of 铁矿石, 兽皮, 灵草
		press(FIRE, 2);
		press(DOWN);
		press(FIRE);
		press(RIGHT_SOFT);
		finishScript();
		assertEquals(2, goodsCount(5));
		assertEquals(1, goodsCount(6));
		openTab(2, 17);
		press(RIGHT, 2);
		press(FIRE);
		waitForPage(32);
		Object ore = call(get("inventory"), "find", 5);
		set(ore, "count", 1); // one short
		press(FIRE);
		closeSubtitle("材料不足.");
		assertEquals(1, goodsCount(5));
		assertEquals(1, goodsCount(6));
		set(ore, "count", 2);
		int str = stat(0, "strength");
		press(FIRE);
		waitForPage(17);
		assertEquals(0, goodsCount(5));
		assertEquals(0, goodsCount(6));
		assertEquals(1, ownedOf(9));
		assertEquals(1, ownedOf(0)); // one 青铜剑 used, the other kept
		assertEquals(2, size("forgeList"));
		// the worn 青铜剑 was the one used: 玄铁剑 (attack +30, strength +3) takes its place
		Object weapon = ((Object[]) get(hero(0), "equipSlots"))[0];
		assertEquals(9, ((Short) get(weapon, "defIndex")).intValue());
		// Attack is 4 × strength + weapon bonus: 4 × (str + 3) + 30.
		assertEquals(4 * (str + 3) + 30, stat(0, "attack"));
	}
}
