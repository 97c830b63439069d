package unnamed;

/**
 * A forge recipe from /Forge.bin (GameCanvas.forgeInfos, filled by loadForgeRecipes): turns an
 * owned piece of equipment equipmentId and two goods materials into equipment resultId. Field
 * order follows the file; the loader's own names are noted.
 */
public class ForgeInfo {
	/** Index in forgeInfos. */
	public byte id;
	public String name;
	public String description;
	/** itemDefs index of the equipment consumed (loader: category). */
	public byte equipmentId;
	/** itemDefs index of the equipment made (loader: level). */
	public byte resultId;
	/** goodsTable index of the first material (loader: materialId). */
	public short material1;
	/** Units of it (loader: materialCount). */
	public byte material1Count;
	/** goodsTable index of the second material (loader: price). */
	public short material2;
	/** Units of it (loader: successRate). */
	public byte material2Count;
}
