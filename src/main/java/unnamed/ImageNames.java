/*
 * Holds only static tables and no behaviour: each stage names its tile-set images through indexes
 * into files, and names gives a label to each /ai.bin entry in entry order.
 */
package unnamed;

// Tile-set images per stage and layer, the tile-set files, and the animation frame files.
// Written by src/main/resources/make_stages.py: run it again instead of editing.
public class ImageNames {
	/**
	 * Row s is stage s and column k is the files index of layer k's tile set, so stage 1 draws all
	 * three of its layers from files[1], map/t1.png; every value must stay below files.length.
	 */
	public static int[][] stageImages = {{0, 0, 0}, {1, 1, 1}};
	/**
	 * Indexed by the values in stageImages, so a reordered or shortened list moves or breaks the
	 * tile set each stage draws.
	 */
	public static String[] files = {"map/t0.png", "map/t1.png"};
	// One name per /ai.bin entry; frames are read from /ai.bin, these files do not exist.
	public static String[] names = {
		"ai/lvyang_0.png", "ai/lvyang_1.png", "ai/duhu_0.png", "ai/duhu_1.png", "ai/zhaocan_0.png", "ai/zhaocan_1.png",
		"ai/duanyue_0.png", "ai/duanyue_1.png", "ai/npc8_0.png", "ai/npc8_1.png", "ai/npc9_0.png", "ai/npc9_1.png",
		"ai/npc10_0.png", "ai/npc10_1.png", "ai/npc11_0.png", "ai/npc11_1.png", "ai/npc12_0.png", "ai/npc12_1.png",
		"ai/npc13_0.png", "ai/npc13_1.png", "ai/npc14_0.png", "ai/npc14_1.png", "ai/npc15_0.png", "ai/npc15_1.png",
		"ai/stone_0.png", "ai/door_0.png", "ai/oneshot_0.png", "ai/oneshot_1.png", "ai/hero0_0.png", "ai/hero0_1.png",
		"ai/hero0_2.png", "ai/hero1_0.png", "ai/hero1_1.png", "ai/hero1_2.png", "ai/hero2_0.png", "ai/hero2_1.png",
		"ai/hero2_2.png", "ai/hero3_0.png", "ai/hero3_1.png", "ai/hero3_2.png", "ai/enemy35_0.png", "ai/enemy35_1.png",
		"ai/enemy36_0.png", "ai/enemy36_1.png", "ai/enemy37_0.png", "ai/enemy37_1.png", "ai/enemy38_0.png", "ai/enemy38_1.png",
		"ai/enemy39_0.png", "ai/enemy39_1.png", "ai/enemy40_0.png", "ai/enemy40_1.png", "ai/enemy41_0.png", "ai/enemy41_1.png",
		"ai/enemy42_0.png", "ai/enemy42_1.png", "ai/enemy43_0.png", "ai/enemy43_1.png", "ai/enemy44_0.png", "ai/enemy44_1.png",
		"ai/enemy45_0.png", "ai/enemy45_1.png", "ai/enemy46_0.png", "ai/enemy46_1.png", "ai/enemy47_0.png", "ai/enemy47_1.png",
		"ai/enemy48_0.png", "ai/enemy48_1.png", "ai/enemy49_0.png", "ai/enemy49_1.png", "ai/enemy50_0.png", "ai/enemy50_1.png",
		"ai/enemy51_0.png", "ai/enemy51_1.png", "ai/enemy52_0.png", "ai/enemy52_1.png", "ai/enemy53_0.png", "ai/enemy53_1.png",
		"ai/enemy54_0.png", "ai/enemy54_1.png", "ai/enemy55_0.png", "ai/enemy55_1.png", "ai/enemy56_0.png", "ai/enemy56_1.png",
		"ai/enemy57_0.png", "ai/enemy57_1.png", "ai/enemy58_0.png", "ai/enemy58_1.png", "ai/enemy59_0.png", "ai/enemy59_1.png",
		"ai/enemy60_0.png", "ai/enemy60_1.png", "ai/enemy61_0.png", "ai/enemy61_1.png", "ai/enemy62_0.png", "ai/enemy62_1.png",
		"ai/enemy63_0.png", "ai/enemy63_1.png", "ai/enemy64_0.png", "ai/enemy64_1.png", "ai/icon68_0.png", "ai/icon69_0.png",
		"ai/icon70_0.png", "ai/icon71_0.png", "ai/icon72_0.png", "ai/icon73_0.png", "ai/icon74_0.png", "ai/icon75_0.png",
		"ai/icon76_0.png", "ai/spark_0.png", "ai/spark_1.png", "ai/effect80_0.png", "ai/effect80_1.png", "ai/effect81_0.png",
		"ai/effect81_1.png", "ai/effect82_0.png", "ai/effect82_1.png", "ai/menucursor_0.png", "ai/menucursor_1.png", "ai/forge_0.png",
		"ai/forge_1.png", "ai/boss_0.png", "ai/boss_1.png", "ai/ring_0.png", "ai/ring_1.png", "ai/realm132_0.png",
		"ai/realm132_1.png", "ai/realm133_0.png", "ai/realm133_1.png", "ai/realm134_0.png", "ai/realm134_1.png", "ai/realm135_0.png",
		"ai/realm135_1.png",
	};
}
