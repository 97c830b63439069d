package unnamed;

import java.util.Vector;

/**
 * A party member (GameCanvas.units[id], listed in GameCanvas.entries) or a battle enemy
 * (BattleScreen.enemies). The six primary stats are the 宿 attributes 力量, 技巧, 速度, 心法,
 * 精神, 运气 (GameCanvas.applyStatBoost); attack, magicAttack and magicDefense are derived from
 * them by applyLevelGrowth / recalcStats.
 */
public final class Hero {
	/** Party member: hero index 0..3 (= index into units, names, portraits). Enemy: index into npcs. */
	public int id;
	public int level;
	public int exp;
	/** Experience needed for the next level. */
	public int nextExp;
	public int hp;
	public int maxHp;
	public int mp;
	public int maxMp;

	/** 力量; attack = 4 * strength. */
	public int strength;
	/** 技巧; critical chance (agility + spirit) / 25 %. */
	public int agility;
	/** 速度; chance to dodge a normal attack dexterity / 12 %. */
	public int dexterity;
	/** 心法; magicAttack = 4 * intellect. */
	public int intellect;
	/** 精神. */
	public int spirit;
	/** 运气; chance to resist a skill luck / 15 %, magicDefense = luck / 15. */
	public int luck;

	/**
	 * Example: strength 10 gives attack 40, intellect 10 gives magicAttack 40, luck 45 gives
	 * magicDefense 3 and a 3% resist chance, agility 30 with spirit 20 gives (30 + 20) / 25 = 2%
	 * critical.
	 */
	public int attack;
	/** Physical defense, subtracted from normal attacks. */
	public int defense;
	public int magicAttack;
	public int magicDefense;

	/** Levels of the eight 宿 attributes (applyStatBoost stat 0..7; skill branch b uses levels[b - 1]). */
	public int[] levels;
	/** Learned skills (Skill). */
	public Vector skillList;
	/** Worn equipment by slot 0..4 (Equipment.slot of its definition; [0] = weapon); null = empty. */
	public Equipment[] equipSlots;
	/** Owned equipment this hero may wear in the slot being chosen (Equipment). */
	public Vector equipCandidates;

	public Hero() {
		// Eight 宿 levels and five equipment slots, matching applyStatBoost stats 0..7 and
		// Equipment.slot 0..4.
		levels = new int[8];
		skillList = new Vector();
		equipSlots = new Equipment[5];
		equipCandidates = new Vector();
	}

	/** Adds delta to hp, kept within 0..maxHp; works on a fallen hero too (revive). */
	public void changeHp(int delta) {
		// Clamped after adding: with hp 10 and maxHp 50, delta -30 gives 0 and delta +100 gives
		// 50.
		hp += delta;
		if (hp > maxHp) {
			hp = maxHp;
		}
		if (hp < 0) {
			hp = 0;
		}
	}

	/** Adds delta to mp, kept within 0..maxMp. */
	public void changeMp(int delta) {
		// Same clamping as changeHp, so spending more MP than is held leaves 0.
		mp += delta;
		if (mp > maxMp) {
			mp = maxMp;
		}
		if (mp < 0) {
			mp = 0;
		}
	}

	/** Raises (or, with a negative amount, lowers) maxHp; hp never stays above it. */
	public void addMaxHp(int amount) {
		maxHp += amount;
		if (hp > maxHp) {
			hp = maxHp;
		}
	}

	/** Raises (or, with a negative amount, lowers) maxMp; mp never stays above it. */
	public void addMaxMp(int amount) {
		maxMp += amount;
		if (mp > maxMp) {
			mp = maxMp;
		}
	}
}
