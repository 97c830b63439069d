package unnamed;

/**
 * A forge recipe from /Forge.bin (GameCanvas.forgeInfos, filled by loadForgeRecipes): turns an
 * owned piece of equipment equipmentId and two goods materials into equipment resultId. Field
 * order follows the file.
 */
public class ForgeInfo {
	/** Index in forgeInfos. */
	public byte id;
	/**
	 * The counts are signed bytes, so a recipe asks for at most 127 units of each material.
	 */
	public String name;
	public String description;
	/** itemDefs index of the equipment consumed. */
	public byte equipmentId;
	/** itemDefs index of the equipment made. */
	public byte resultId;
	/** goodsTable index of the first material. */
	public short material1;
	/** Units of it. */
	public byte material1Count;
	/** goodsTable index of the second material. */
	public short material2;
	/** Units of it. */
	public byte material2Count;
}
