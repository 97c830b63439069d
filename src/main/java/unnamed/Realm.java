package unnamed;

/**
 * A hero's growth record from /RoleList.bin (GameCanvas.loadRoles; realms[hero id]): the skills
 * the hero can learn and the highest 宿 level.
 */
public final class Realm {
	/**
	 * 16 x 2: [r][0] = index into GameCanvas.skills, [r][1] = level needed (hero level for
	 * a branch-0 skill, else Hero.levels[branch - 1]). Unused rows are {0, 0}.
	 */
	public byte[][] skillEntries;
	/** Read from the file, used by no code; none are allocated. */
	public String[] labels;
	/** Read from the file, used by no code; same length as labels. */
	public short[] values;
	/** Highest level of each 宿 attribute. */
	public int maxLevel;

	public Realm() {
		// Sixteen fixed rows, laid out like NpcInfo.skillEntries.
		skillEntries = new byte[16][2];
		// Empty arrays rather than null, so code looping over them needs no null check.
		labels = new String[0];
		values = new short[0];
	}
}
