package unnamed;

/** What BattleScreen needs of an actor it only starts actions on (Sprite implements it). */
public interface Renderable {
	/** Plays the action from its first step; loop false plays it once and holds the last step. */
	void startAction(int action, boolean restart, boolean loop);
}
