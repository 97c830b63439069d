package unnamed;

/**
 * A task from /task.bin (GameCanvas.tasks, filled by loadTaskTable). title, description and
 * goal come from the file; the rest is the player's state, set by the scripts and saved.
 */
public class Quest {
	/** Completed only by a script (command 15); checkTasks skips it. */
	public static final int TYPE_MANUAL = 0;
	/** progress follows the inventory count of goods targetId (refreshTaskCounts). */
	public static final int TYPE_COLLECT = 1;
	/** progress counts addQuestProgress(targetId) calls. */
	public static final int TYPE_COUNT = 2;

	public String title;
	/** Task text; '^' breaks a line. */
	public String description;
	/** progress needed to complete. */
	public byte goal;
	/** Index in tasks. */
	public short index;
	/**
	 * type and targetId mean something only once accepted is set.
	 */
	public boolean accepted;
	public boolean completed;
	/** TYPE_*, set on acceptance. */
	public byte type;
	/**
	 * goal is a signed byte, so a task can need at most 127 progress.
	 */
	public int progress;
	/** Goods id (TYPE_COLLECT) or counted id (TYPE_COUNT), set on acceptance. */
	public short targetId;
}
