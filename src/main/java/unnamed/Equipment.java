package unnamed;

/**
 * An equipment record from /Equip.bin (GameCanvas.itemDefs, filled by loadEquipTable) or an owned
 * piece (ownedEquipment, a hero's slots and candidates), which uses only defIndex, uid and equipped and
 * reads the rest from itemDefs[defIndex]. Record fields follow the file order.
 */
public class Equipment {
	/** Index in itemDefs: the record's own index, or the record an owned piece is. */
	public short defIndex;
	/** Owned piece: serial given when acquired; copies with the same uid are one piece. */
	public int uid;
	/** Owned piece: worn by a hero. */
	public boolean equipped;

	/**
	 * The fields from here down are left empty on an owned piece; read them through
	 * itemDefs[defIndex].
	 */
	public String name;
	public String description;
	public int price;
	/** Equip slot 0..4; index into a hero's equipment. */
	public byte slot;
	/** Length of allowedRoles. */
	public byte roleCount;
	/** Role ids that may wear it. */
	public byte[] allowedRoles;
	/** 1 = sold in the equipment shop. */
	public byte onSale;
	/** The record byte after onSale; nothing reads it. */
	public byte equipFlag;
	/** Required hero level, also the shop's level filter. */
	public byte level;
	/** The nine bonuses, in file order. */
	public short attackBonus;
	/**
	 * Bonuses are signed shorts, so a piece can also lower a stat.
	 */
	public short intellectBonus;
	public short agilityBonus;
	public short spiritBonus;
	public short hpBonus;
	public short mpBonus;
	public short strengthBonus;
	public short dexterityBonus;
	public short luckBonus;
	public byte element;
	/** Weapon icon kind 0..8 for the battle sprite; 0 = none. */
	public byte icon;
}
