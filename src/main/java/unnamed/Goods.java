package unnamed;

/**
 * A goods record from /goods.bin (GameCanvas.goodsTable, filled by loadGoodsTable) and, with
 * count, an owned stack of it in an Inventory. Field order follows the file.
 */
public class Goods {
	/** Index in goodsTable. */
	public short id;
	public String name;
	public String description;
	/** Shop price; selling pays price / 4. */
	public short price;
	/** Goods kind: 0 = usable on a hero; the item menu's second tab lists kinds 2 and 1. */
	public byte type;
	public byte target;
	/** Battle effect: 0 heal the living, 1 also revive, 2-4 cure status 1-3, 5 cure any. */
	public byte effect;
	/** Battle scope: 0 one hero, 1 the whole party. */
	public byte rangeType;
	/** Shop level, filtered by the goods shop. */
	public byte level;
	/** HP restored; applied only if > 0. */
	public short hpRestore;
	/** MP restored; applied only if > 0. */
	public short mpRestore;
	public byte icon;
	public byte sellable;
	public byte stackable;
	/** Units held in an owned stack. */
	public int count;

	/**
	 * Used by createEntry; every field stays at its default until copy fills it.
	 */
	public Goods() {
	}

	/** A new entry (count 0) of record id of goodsTable. */
	public Goods(int id) {
		// Copies the record's fields rather than keeping it, so changing this entry's count never
		// touches goodsTable.
		copy(GameCanvas.goodsTable[id]);
	}

	/** A new entry (count 0) of this record. */
	public Goods createEntry() {
		Goods entry = new Goods();
		entry.copy(this);
		return entry;
	}

	private void copy(Goods r) {
		id = r.id;
		name = r.name;
		description = r.description;
		price = r.price;
		type = r.type;
		target = r.target;
		effect = r.effect;
		rangeType = r.rangeType;
		level = r.level;
		hpRestore = r.hpRestore;
		mpRestore = r.mpRestore;
		icon = r.icon;
		sellable = r.sellable;
		stackable = r.stackable;
		// Every new entry starts empty; the caller adds the units.
		count = 0;
	}
}
