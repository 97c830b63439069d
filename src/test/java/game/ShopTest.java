package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Goods shop (page 27, script op 18) and equipment shop (page 31, op 19) on stage 0: 药铺掌柜 (x 192),
 * 药农 (x 288) and 铁匠 (x 240), north row. One game for the class; the 村长 (x 144) is met first,
 * so the bag holds 金创药 x3 and the first owned piece is 布衣 (uid 0).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	/**
	 * Set once per class run, so every test shares one game; later tests rely on the bag, coins
	 * and gear left by earlier ones, in name order.
	 */
	private static boolean ready;

	private static void ready() throws Exception {
		start();
		if (!ready) {
			newGame();
			visit(144, true);
			ready = true;
		}
	}

	private static int coins() throws Exception {
		return num("coins");
	}

	/** Meets the keeper at x and plays his script until his shop shows. */
	private static void openShop(int x, int page) throws Exception {
		if (page() != 10) { // a failed test left a shop open
			leave();
		}
		visitUntil(x, true, () -> page() == page);
		// Keys go to the shop only after its loading flag clears.
		waitUntil(() -> !on("loadRunning"), 5000);
	}

	private static void leave() throws Exception {
		press(RIGHT_SOFT);
		waitUntil(() -> page() == 10, 20000);
		// The keeper's script goes on after the shop closes; it must end before the next visit.
		finishScript();
		assertFalse(on("scriptRunning"));
	}

	/** The owned pieces, as defIndex list. */
	private static String gear() throws Exception {
		StringBuilder s = new StringBuilder();
		for (Object e : (Vector<?>) get("ownedEquipment")) {
			s.append(get(e, "defIndex")).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void a_goodsShopBuysRefusesSellsAndLeaves() throws Exception {
		ready();
		openShop(192, 27);
		assertEquals(0, num("shopTab"));
		assertEquals(5, num(get("shopStock"), "count"));
		press(DOWN); // 回神丹, 80
		set("coins", 80);
		press(FIRE);
		waitUntil(() -> coins() == 0, 5000);
		assertEquals(1, goodsCount(1));
		press(FIRE); // 0 < 80
		closeCaption("金钱不足.5键继续");
		assertEquals(0, coins());
		assertEquals(1, goodsCount(1));
		press(RIGHT);
		assertEquals(1, num("shopTab"));
		assertSame(get("inventory"), get("shownList"));
		press(FIRE); // one of 金创药 x3: 50 / 4
		// Selling pays a quarter of the price, rounded down: 50 / 4 = 12.
		waitUntil(() -> coins() == 12, 5000);
		assertEquals(2, goodsCount(0));
		press(DOWN);
		press(FIRE); // the last 回神丹, last row: its own 80 / 4, read before the stack goes
		waitUntil(() -> goodsCount(1) == 0, 5000);
		// 12 + 80 / 4 = 32.
		assertEquals(32, coins());
		assertEquals(2, goodsCount(0));
		leave();
	}

	@Test
	public void b_levelZeroGoodsShopAddsToAnOwnedStack() throws Exception {
		ready();
		openShop(288, 27); // 药农 gives 灵草 x3 first, then op 18(1, 0, 0)
		Object[] stock = (Object[]) get(get("shopStock"), "items");
		assertEquals(3, stock.length);
		assertEquals("5 6 7", get(stock[0], "id") + " " + get(stock[1], "id") + " " + get(stock[2], "id"));
		int before = goodsCount(7);
		// UP from row 0 wraps to the last row, item 7.
		press(UP); // wraps to 灵草, 10
		int money = coins();
		press(FIRE);
		waitUntil(() -> coins() == money - 10, 5000);
		assertEquals(before + 1, goodsCount(7));
		leave();
	}

	@Test
	public void c_equipmentShopBuysRefusesSellsAndLeaves() throws Exception {
		ready();
		openShop(240, 31);
		assertEquals(0, num("equipShopTab"));
		assertEquals(9, size("shopList"));
		assertEquals("4", gear());
		set("coins", 200); // 青铜剑, row 0
		press(FIRE);
		waitUntil(() -> coins() == 0, 5000);
		assertEquals("4 0", gear());
		press(FIRE);
		closeSubtitle("金钱不足");
		assertEquals("4 0", gear());
		press(RIGHT);
		assertEquals(1, num("equipShopTab"));
		assertEquals(2, size("bagList"));
		press(DOWN);
		press(FIRE); // the 青铜剑 just bought: 200 / 4, and the 布衣 stays
		// 0 + 200 / 4 = 50.
		waitUntil(() -> coins() == 50, 5000);
		assertEquals("4", gear());
		assertEquals(1, size("bagList"));
		leave();
	}

	@Test
	public void d_equipmentShopSellsThePieceChosenAfterEarlierSales() throws Exception {
		ready();
		openShop(240, 31);
		set("coins", 1000);
		press(UP, 2); // 草鞋
		press(FIRE);
		press(UP); // 头巾
		press(FIRE);
		waitUntil(() -> "4 7 6".equals(gear()), 5000);
		press(RIGHT);
		press(DOWN);
		press(FIRE); // 草鞋
		waitUntil(() -> "4 6".equals(gear()), 5000);
		press(LEFT);
		press(UP, 2);
		press(FIRE); // a new 草鞋: its uid must not repeat the 头巾's
		waitUntil(() -> "4 6 7".equals(gear()), 5000);
		press(RIGHT);
		press(DOWN, 2);
		press(FIRE);
		// Two buys, one sale, a buy, then a sale: 1000 - 60 - 80 + 15 - 60 + 15 = 830.
		waitUntil(() -> coins() == 1000 - 60 - 80 + 15 - 60 + 15, 5000);
		assertEquals("4 6", gear());
		leave();
	}
}
