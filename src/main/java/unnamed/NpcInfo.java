package unnamed;

/**
 * An enemy record from /NpcList.bin (GameCanvas.loadNpcs; npcInfos[i]), used to start a battle
 * (GameCanvas.startBattle) and by BattleScreen.
 */
public final class NpcInfo {
	/** Record index (= enemy Hero.id in battle). */
	public int id;
	/** 0 normal, 1 elite, 2 boss: picks the battle reward formula. */
	public int kind;
	/** Battle animation id of the enemy (35..64 also pick its stat tier in BattleScreen). */
	public int animId;
	/** Passed to the battle as enemy row [3], which BattleScreen ignores. */
	public int posY;
	/**
	 * 4 x 2: [r][0] = index into GameCanvas.skills, [r][1] = enemy level needed; only branch-0
	 * skills are taken. Unused rows are {0, 0}.
	 */
	public byte[][] skillEntries;
	/** Level of the next battle's enemy, set by startBattle (not in the file). */
	public int level;

	public NpcInfo() {
		// Four fixed rows, so an enemy lists at most four skills; byte entries keep skill index
		// and level at 127 or below.
		skillEntries = new byte[4][2];
	}
}
