package unnamed;

import java.util.Vector;

/**
 * A list of owned goods stacks with a cursor: the bag (inventory), the list on show (shownList) and
 * the shop stock. Stacks are Goods objects; a list made by itemsOfTypes shares its stacks with
 * the list it came from.
 */
public class Inventory {
	/** Most units one stack takes through add. */
	private static final int MAX_COUNT = 99;

	/** The stacks, in list order (drawObjectList reads it as Object[]). */
	public Goods[] items = new Goods[0];
	/** The same stacks as a Vector (BattleScreen's drawVectorList). */
	public Vector itemList = new Vector();
	/** Number of stacks. */
	public int count;
	/** Selected row, 0..count-1 (0 when empty). */
	public int cursor;

	public boolean isEmpty() {
		return count == 0;
	}

	/** The selected stack, or null when empty. */
	public Goods current() {
		return count == 0 ? null : items[cursor];
	}

	/** Moves the cursor with up (260) and down (2056), wrapping. */
	public void update() {
		if (count == 0)
			return;
		if (GameCanvas.isKeyPressed(260)) {
			// Up from row 0 wraps to the last row; down wraps through the modulo.
			if (--cursor < 0)
				cursor = count - 1;
		} else if (GameCanvas.isKeyPressed(2056)) {
			cursor = (cursor + 1) % count;
		}
	}

	/**
	 * Selects row index. rows (3 at every call) has no effect: the list views work out their
	 * scrolling from the cursor alone.
	 */
	public void setCursor(int index, int rows) {
		cursor = index;
		// fit clamps the index: 5 with three stacks selects row 2, and a negative index selects 0.
		fit();
	}

	/** The stack of goods id, or null. */
	public Goods find(int id) {
		// add and addItem call find first, so each goods id has at most one stack and the first
		// match is the only one.
		for (int i = 0; i < itemList.size(); i++) {
			Goods g = (Goods) itemList.elementAt(i);
			if (g.id == id)
				return g;
		}
		return null;
	}

	/**
	 * Makes sure a stack of goods id exists (a new one holds 0 units); the callers add the units
	 * to its count themselves. False when the stack is already full.
	 */
	public boolean addItem(int id) {
		Goods g = find(id);
		if (g == null) {
			g = new Goods(id);
			itemList.addElement(g);
			fit();
		}
		// A new stack returns true while holding 0 units; the caller must check the result, as its
		// own count update is not capped here.
		return g.count < MAX_COUNT;
	}

	/** Adds one unit of goods g (null is ignored). False when nothing was added. */
	public boolean add(Goods g) {
		if (g == null)
			return false;
		Goods stack = find(g.id);
		if (stack == null) {
			stack = g.createEntry();
			itemList.addElement(stack);
			fit();
		}
		// A full stack refuses the unit; no second stack of the same id is started.
		if (stack.count >= MAX_COUNT)
			return false;
		stack.count++;
		return true;
	}

	/** Removes one unit of goods g; a stack left empty is dropped. */
	public void removeItem(Goods g) {
		if (g == null)
			return;
		Goods stack = find(g.id);
		if (stack == null)
			return;
		// A dropped stack is still held by any list itemsOfTypes built from this one, with count
		// 0.
		if (--stack.count <= 0) {
			itemList.removeElement(stack);
			fit();
		}
	}

	/** Removes one unit of the stack at index and returns that stack, or null. */
	public Goods take(int index) {
		if (index < 0 || index >= count)
			return null;
		// The stack is returned even when removeItem just dropped it; its count is then 0.
		Goods g = items[index];
		removeItem(g);
		return g;
	}

	/** A new list of the non-empty stacks whose type is in types, in the order of types. */
	public Inventory itemsOfTypes(int[] types) {
		// Stacks are shared, so using a unit through the new list changes the bag's count;
		// dropping a stack from the new list leaves it in the bag.
		Inventory list = new Inventory();
		for (int t = 0; t < types.length; t++) {
			for (int i = 0; i < itemList.size(); i++) {
				Goods g = (Goods) itemList.elementAt(i);
				// Sorted by types first, then by bag order: types {2, 1} lists every kind-2 stack
				// before any kind-1 stack; stacks with count 0 are left out.
				if (g.type == types[t] && g.count > 0)
					list.itemList.addElement(g);
			}
		}
		list.fit();
		return list;
	}

	public void clear() {
		itemList.removeAllElements();
		cursor = 0;
		fit();
	}

	/** Rebuilds items and count from itemList and keeps the cursor on a row. */
	private void fit() {
		count = itemList.size();
		// A new array each time, so a caller still holding the old items sees a stale copy.
		items = new Goods[count];
		itemList.copyInto(items);
		// With count 0 this gives -1, which the next check lifts to 0.
		if (cursor >= count)
			cursor = count - 1;
		if (cursor < 0)
			cursor = 0;
	}
}
