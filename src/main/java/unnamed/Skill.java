package unnamed;

/**
 * A skill record from /Skill.bin (GameCanvas.loadSkills; skills[id]), learned into
 * Hero.skillList and cast in battle. Fields in file order; the comment names the battle meaning.
 */
public final class Skill {
	/** Record index. */
	public int id;
	/**
	 * Damage example: magicAttack 40, power 20 and a target magicDefense of 10 give (40 + 20 - 10)
	 * / 2 = 25 per hit. Every int field below except effectMode comes from the record, in the
	 * order listed.
	 */
	public String name;
	public String description;
	/** Frame kind of the caster's animation that releases the effect. */
	public int kind;
	/** Damage term (magicAttack + power - magicDefense) / 2; 0 = no damage. Also poison per tick for effectType 1. */
	public int power;
	/** MP spent; shown beside the name in skill lists. */
	public int manaCost;
	/** 0 enemies, 1 party. */
	public int targetType;
	/** 0 one target, 1 all. */
	public int rangeType;
	/** HP given to party targets; regen per tick for effectType 3 on enemies. */
	public int amount;
	/** Rounds the status / bonus lasts. */
	public int duration;
	/** 0 = a party skill may target and raise fallen heroes; other = living only. */
	public int livingOnly;
	/** Status put on hit enemies: 0 none, 1 poison, 2/3 lose turns. */
	public int effectType;
	/** Sort key of skill lists (ascending). */
	public int rank;
	/** 0 = caster walks to the target and back, 1 = casts in place. */
	public int finishMode;
	/** Hits of an enemy skill (damage shown per hit). */
	public int hits;
	/** Caster action played first; 0 = cast at once with action 3. */
	public int animMode;
	/** A status equal to the caster's is cleared after the cast. */
	public int clearMode;
	/** Attack bonus given to party targets. */
	public int atkBonus;
	/** Defense bonus given to party targets. */
	public int defBonus;
	/** Animation id of the effect. */
	public int effectAnimId;
	/** 0 = shake the screen on cast. */
	public int shake;
	/** 0 = white flash on cast. */
	public int flash;
	/** Hex RGB of the screen tint while the skill plays; "0" = none. */
	public String tint;
	/** 0 = learned by hero level; b = learned by the level of 宿 attribute b - 1. */
	public int branch;
	/** Mode of the effect animation; not in Skill.bin, so always 0. */
	public int effectMode;
}
