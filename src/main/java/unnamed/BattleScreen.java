/*
 * Runs a turn-based battle between the party and one to three enemies, with a single integer state
 * deciding which key handler and which overlay are active. startBattle loads images and
 * animations, builds one Sprite per combatant (heroes first, then enemies, each sprite's slot
 * equal to its index) and calls advanceTurn to open the command menu. After that, handleInput
 * reacts to keys and paint runs each frame: it updates every sprite, then updateTurn, updateHero
 * and updateEnemy read sprite modes and the finished flag to apply damage and pass the turn on.
 * Shared flags such as criticalHit, missed, pendingSkill, effectSprite and awaitingTurn carry one
 * action from key press through animation to damage, and releaseResources frees the battle images
 * afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 回合制战斗界面 - 指令选择、动画播放、伤害计算、结算
 */
public final class BattleScreen {

    // ==================== 战斗状态字段 ====================

    /** 战斗界面状态 */
    public int state;
    /** 弹窗前的状态（关闭弹窗后恢复） */
    public int prevState;
    /** 法术特效播放阶段 */
    public int skillPhase;
    /** 当前选中指令 */
    public int menuIndex = 3;
    /** 游戏主类引用 */
    public GameCanvas game;
    /** 战场上全部精灵（先己方后敌方） */
    public Sprite[] spriteList;
    /** 界面图标精灵 */
    public Sprite[] iconSprites;
    /** 技能特效精灵 */
    public Sprite effectSprite;
    /** 受击特效精灵 */
    public Sprite hitSprite;
    /** 指令菜单光圈精灵 */
    public Sprite menuCursor;
    /** 技能选择器中选中的技能 */
    public Skill selectedSkill;
    /** 正在释放的技能 */
    public Skill pendingSkill;
    /** 己方攻击加成 */
    public int[] attackBonus;
    /** 己方防御加成 */
    public int[] defenseBonus;
    /** 本回合是否防御 */
    public boolean[] guarded;
    /** 当前回合数 */
    public byte turnCount;
    /** 是否单体目标 */
    public boolean singleTarget;
    /**
     * Frames counted by updateHero's mode-0 branch while awaitingTurn is set. Once it passes 20,
     * on the 21st frame, the next living hero or the enemy side takes over and the counter returns
     * to 0.
     */
    public int turnPauseTimer;
    /**
     * The enemy-side twin of turnPauseTimer. It is counted in updateEnemy's mode-0 branch while
     * awaitingEnemyTurn is set, and reset to 0 when that 21-frame pause ends.
     */
    public int enemyPauseTimer;
    /** 己方动作结束后等待切换 */
    public boolean awaitingTurn;
    /** 敌方动作结束后等待切换 */
    public boolean awaitingEnemyTurn;
    /** 界面图标资源 ID */
    public static short[] iconIds = {68, 69, 70, 71, 72, 73, 74, 76};
    /** 特效资源 ID */
    public static short[] effectIds = {78, 96};
    /** 战斗所需全部动画资源 ID */
    public static short[] resourceIds;
    /** 地图背景图片 ID */
    public int[] mapIds = {10, 11, 12, 13};
    /** 己方精灵 X 坐标（按人数分组） */
    public int[][] heroXs = {{256}, {256, 232}, {256, 232, 223}};
    /** 己方精灵 Y 坐标 */
    public int[][] heroYs = {{130}, {130, 78}, {130, 78, 183}};
    /** 敌方精灵 X 坐标 */
    public int[][] enemyXs = {{83}, {92, 33}, {82, 93, 92}};
    /** 敌方精灵 Y 坐标 */
    public int[][] enemyYs = {{130}, {78, 130}, {78, 130, 183}};
    /** 武器类型 → 武器图标图片 ID */
    public int[] weaponIconIds = {0, 50, 51, 46, 47, 52, 53, 48, 49};
    /** 战斗场景背景索引 */
    public int mapIndex;
    /** 是否处于敌方回合 */
    public boolean enemyTurn;
    /** 己方选中的敌人编号 */
    public int targetIndex;
    /** 敌方攻击的己方角色编号 */
    public int victimIndex;
    /** 技能/物品选中的己方角色编号 */
    public int allyIndex;
    /** 是否绘制受击特效 */
    public boolean showHitEffect;
    /** 当前行动的己方角色 */
    public int activeIndex;
    /** 当前行动的敌人 */
    public int enemyIndex;
    /**
     * Indexed by hero sprite slot. startBattle stores the GameCanvas.units objects themselves
     * rather than copies, so hp, mp, exp and level changes made during the battle stay on the
     * party's unit records afterwards.
     */
    public Hero[] heroes;
    /**
     * Built fresh in startBattle. enemies[i] belongs to sprite slot heroCount + i, which is why
     * enemy code converts between the two with + heroCount and - heroCount.
     */
    public Hero[] enemies;
    /** 本场战斗中升级的角色 */
    public boolean[] leveledUp;
    /**
     * Hero sprite slots run from 0 to heroCount - 1 and enemy slots follow them, so every loop
     * over one side takes its bounds from these two counts.
     */
    public int heroCount;
    public int enemyCount;
    /**
     * enemyIds and enemyLevels hold the first two fields of each startBattle enemy row.
     * calcExpGain, calcPointGain and result phase 4 read them after the fight; releaseResources
     * drops enemyIds.
     */
    public int[] enemyIds;
    public int[] enemyLevels;
    /**
     * One entry per sprite. resetTints sets every entry to -1 at the start of each advanceTurn.
     */
    public int[] spriteTints;
    /** 提示文字滚动位置 */
    public int textScrollX = 0;
    /**
     * Y position of the scrolling top message drawn by drawScene; textScrollX supplies its x.
     */
    public int textY = 8;
    /** 顶部提示文字 */
    public String messageText;
    /** 战斗结果: 0=进行中 2=胜利 3=失败 */
    public int battleResult;
    /**
     * Set together with battleResult once a side is wiped out. While it is true, updateTurn starts
     * no enemy actions and advanceTurn no longer reopens the command menu.
     */
    public boolean battleOver;
    /** 战斗类型: 2=失败后恢复满血 */
    public int battleType;
    /**
     * Shared frame counter. In state 0 paint counts it past 30 and then runs checkBattleEnd again;
     * in state 11 (guard) it counts past 15 before setting awaitingTurn. executeCommand resets it
     * when guard is chosen.
     */
    public int frameCounter;
    /** 全屏闪光透明度 */
    public static int flashAlpha;
    /** 全屏闪光方向: 0=渐强 1=渐弱 */
    public static int flashDir;
    /** 群体技能的目标坐标 */
    public int[] targetXs;
    /**
     * targetXs and targetYs are sized to the living targets when an area skill is confirmed and
     * filled in slot order. paint draws the effect once at each pair and skips a pair in which
     * either coordinate is 0.
     */
    public int[] targetYs;
    /** 黑白闪屏剩余帧数 */
    public int shakeFrames;

    /** 指令菜单文字 */
    public static final String[] menuLabels = {"\u706d:\u9700\u6c42\u91d1\u94b12000", "\u9632\u5fa1", "\u6cd5\u672f",
            "\u653b\u51fb", "\u7269\u54c1", "\u5546\u57ce"};

    // -------------------- 战斗商店 --------------------

    public int shopIndex;
    /**
     * Prices indexed by shopIndex, which handleShop keeps at 0 or 1. A purchase goes through only
     * when GameCanvas.coins is at or above the price.
     */
    public static final int[] shopPrices = {500, 500};
    /** 商店项目描述 */
    public static final String[] shopDescriptions = {"\u5168\u5458\u6ee1\u8840\u6ee1\u9b54\uff0c\u4f7f\u7528\u4e0d\u8017\u56de\u5408\u6570,\u9700\u8981\u82b1\u8d39\u91d1\u94b1500,\u8d2d\u4e70\u540e\u81ea\u52a8\u4f7f\u7528",
            "\u5168\u5458\u6ee1\u9b54\uff0c\u4f7f\u7528\u4e0d\u8017\u56de\u5408\u6570"};

    // -------------------- 战斗对话框 --------------------

    public static String dialogText;
    /**
     * dialogX centres the text on the 320-pixel width. Shift binds looser than minus, so the
     * expression is (320 - width) >> 1: a 200-pixel message starts at x 60.
     */
    public static int dialogX;
    /**
     * dialogY puts the box midway down the 240-pixel height; a box 30 pixels tall gets y 120 - 15
     * = 105.
     */
    public static int dialogY;
    /**
     * showDialog sets dialogW to 320 and drawDialog draws the box from x 0, so the dialog spans
     * the whole width.
     */
    public static int dialogW;
    public static int dialogH;

    /** 指令图标位置 */
    public static final int[][] menuPositions = {{158, 40}, {157, 80}, {119, 119}, {154, 121}, {195, 118}, {159, 154}};

    /** 是否暴击 */
    public boolean criticalHit;
    /** 是否未命中 */
    public boolean missed;
    /** 技能是否被抵挡 */
    public boolean blocked;
    /** 特效是否再播放一次 */
    public boolean replayEffect;
    /**
     * Set by openSkillPicker and cleared on confirm or cancel. paint draws the skill panel only
     * while this is set and state is 6.
     */
    public boolean skillPickerOpen;
    /**
     * Index into the active hero's skillList. It is reset to 0 each time the picker opens and
     * wrapped at both ends by handleSkillPicker.
     */
    public int skillCursor;
    /**
     * The item picker's counterpart of skillPickerOpen, checked by paint in state 7 before drawing
     * the item panel.
     */
    public boolean itemPickerOpen;
    /** 浮动文字列表 */
    public Vector floatTexts;
    /**
     * Indexed by hero id in the result screens, so the ids shown there are expected to lie in 0 to
     * 3.
     */
    public static String[] heroNames = {"\u5415\u6d0b", "\u675c\u6d52", "\u8d75\u707f", "\u6bb5\u6708\u513f"};

    // -------------------- 结算 --------------------

    /** 结算阶段: 1=失败 2=奖励展示 3=升级展示 4=经验展示 */
    public int resultPhase;
    /**
     * expGains and pointGains hold one entry per hero slot. They are computed at victory and shown
     * in result phase 4; a fallen hero's entry is computed but neither added to the hero nor
     * displayed.
     */
    public int[] expGains;
    public int[] pointGains;
    /** 获得的金钱 */
    public int coinReward;
    /**
     * One entry per enemy, filled in result phase 4. Phase 2 lists only the non-null entries
     * before the coin line.
     */
    public Goods[] rewardItems;
    /**
     * Set in checkBattleEnd when any hero gains a level. Result phase 2 reads it to decide whether
     * to show phase 3, and clears it on the way.
     */
    public boolean levelUpHappened;

    public BattleScreen() {
        int[] levels = {10, 30, 50};
        this.shakeFrames = 0;
        // floatTexts must exist before startBattle finishes, because advanceTurn, called at its
        // end, clears it and spawnFloatText appends to it.
        this.floatTexts = new Vector();
    }

    // ==================== 公开 API ====================

    /**
     * 启动一场新战斗 — 初始化所有数据和图片，进入第一个回合
     *
     * @param game       游戏主类引用
     * @param mapIndex   战斗背景索引
     * @param enemyData  每个敌人为 [编号, 等级, 精灵ID]
     * @param battleType 2=失败后恢复满血
     */
    public final void startBattle(GameCanvas game, int mapIndex, int[][] enemyData, int battleType) {
        // Everything below is rebuilt for each battle. advanceTurn at the very end reads enemies,
        // spriteList and spriteTints, so it has to run after all of them are filled.
        this.game = game;
        this.mapIndex = mapIndex;
        this.battleType = battleType;
        this.turnCount = 0;
        this.enemyTurn = false;
        GameCanvas.battleCounter = 0;
        // These nine image ids are the ones releaseResources clears afterwards; an image added to
        // this list should be added to that one as well so the two stay in step.
        GameCanvas.loadImage(this.mapIds[this.mapIndex]);
        GameCanvas.loadImage(111);
        GameCanvas.loadImage(112);
        GameCanvas.loadImage(71);
        GameCanvas.loadImage(110);
        GameCanvas.loadImage(113);
        GameCanvas.loadImage(0);
        GameCanvas.loadImage(69);
        GameCanvas.loadImage(72);
        // The party is whatever GameCanvas.entries holds at battle start. Each element is a Hero
        // whose id picks both its unit record and its animation, 31 + id.
        this.heroCount = GameCanvas.entries.size();
        this.enemyCount = enemyData.length;
        // One guard flag per hero slot: the defend command sets it, startNewRound clears it, and
        // calcDamage halves enemy damage while it is set.
        this.guarded = new boolean[this.heroCount];

        // 组装资源ID列表(角色+敌人+图标+特效)
        resourceIds = new short[iconIds.length + this.heroCount + this.enemyCount + effectIds.length];
        for (int slot = 0; slot < GameCanvas.entries.size(); slot++) {
            Hero unit = (Hero) GameCanvas.entries.elementAt(slot);
            // Hero animation ids are 31 + id. The sprite init below uses the same formula, so
            // the loaded resources match the sprites.
            resourceIds[slot] = (short) (31 + unit.id);
        }
        // Enemy animation ids are the third field of each enemyData row; the same value also
        // becomes the enemy sprite's animId.
        for (int slot = this.heroCount; slot < this.heroCount + this.enemyCount; slot++) {
            resourceIds[slot] = (short) enemyData[slot - this.heroCount][2];
        }
        // resourceIds is laid out as heroes, enemies, icons, effects. With 2 heroes and 3 enemies,
        // slots 0-1 are heroes, 2-4 enemies, 5-12 the eight icons and 13-14 the two effects, 15
        // entries in all.
        for (int slot = this.heroCount + this.enemyCount; slot < this.heroCount + this.enemyCount + iconIds.length; slot++) {
            resourceIds[slot] = iconIds[slot - (this.heroCount + this.enemyCount)];
        }
        for (int slot = this.heroCount + this.enemyCount + iconIds.length;
                slot < this.heroCount + this.enemyCount + iconIds.length + effectIds.length;
                slot++) {
            resourceIds[slot] = effectIds[slot - (this.heroCount + this.enemyCount + iconIds.length)];
        }
        // Every animation id in the list is loaded before any Sprite below is initialised with one
        // of these ids.
        for (int ai = 0; ai < resourceIds.length; ai++) {
            GameCanvas.loadAnimation(resourceIds[ai]);
        }
        GameCanvas.loadAnimImages(GameCanvas.flattenFrames(resourceIds));

        // menuCursor uses the second effect id and hitSprite the first. updateTurn steps the
        // cursor each frame in state 0 and drawMenu draws it; paint draws hitSprite over targets
        // while an action plays.
        this.menuCursor = new Sprite();
        this.menuCursor.init(0, effectIds[1], 0);
        this.hitSprite = new Sprite();
        this.hitSprite.init(0, effectIds[0], 0);

        // 初始化己方精灵和角色对象
        this.heroes = new Hero[this.heroCount];
        // Result arrays are allocated anew per battle with one entry per hero slot, so gains and
        // level-up marks from an earlier battle are not carried into this one.
        this.expGains = new int[this.heroCount];
        this.pointGains = new int[this.heroCount];
        this.leveledUp = new boolean[this.heroCount];
        for (int ii = 0; ii < this.leveledUp.length; ii++) {
            this.leveledUp[ii] = false;
        }
        this.attackBonus = new int[this.heroCount];
        this.defenseBonus = new int[this.heroCount];
        // spriteList holds heroes first, then enemies. Each sprite's slot is set equal to its
        // index, and findSprite looks sprites up by that slot.
        this.spriteList = new Sprite[this.heroCount + this.enemyCount];
        int spriteIdx = 0;
        for (int b = 0; b < GameCanvas.entries.size(); b++) {
            Hero unit = (Hero) GameCanvas.entries.elementAt(b);
            this.heroes[spriteIdx] = GameCanvas.units[unit.id];
            this.spriteList[spriteIdx] = new Sprite();
            this.spriteList[spriteIdx].init(spriteIdx, 31 + unit.id, 0);
            this.spriteList[spriteIdx].slot = spriteIdx;
            this.spriteList[spriteIdx].x = this.heroXs[spriteIdx][spriteIdx];
            this.spriteList[spriteIdx].y = this.heroYs[spriteIdx][spriteIdx];
            // width is the right bound minus the left bound. updateHero's wind-up step uses it to
            // place the hero just right of an enemy, at the enemy's x plus this width.
            this.spriteList[spriteIdx].width = this.spriteList[spriteIdx].getBounds(false)[2]
                    - this.spriteList[spriteIdx].getBounds(false)[0];

            // 武器图标（equipment[0]=武器槽）
            if (this.heroes[spriteIdx].equipSlots[0] != null
                    && GameCanvas.itemDefs[this.heroes[spriteIdx].equipSlots[0].defIndex].icon != 0) {
                this.spriteList[spriteIdx].icons[4] = GameCanvas.loadImage(
                        this.weaponIconIds[GameCanvas.itemDefs[this.heroes[spriteIdx].equipSlots[0].defIndex].icon]);
            }
            spriteIdx++;
        }

        // 初始化敌人精灵和角色对象
        this.enemies = new Hero[this.enemyCount];
        this.enemyIds = new int[this.enemyCount];
        this.enemyLevels = new int[this.enemyCount];
        // In this loop b is the sprite slot and b - heroCount the enemy index into enemies,
        // enemyIds and enemyLevels.
        for (int b = this.heroCount; b < this.spriteList.length; b++) {
            this.enemyIds[b - this.heroCount] = enemyData[b - this.heroCount][0];
            this.enemyLevels[b - this.heroCount] = enemyData[b - this.heroCount][1];
            this.spriteList[b] = new Sprite();
            this.spriteList[b].init(b, enemyData[b - this.heroCount][2], 0);
            this.spriteList[b].animId = enemyData[b - this.heroCount][2];
            // height is the lower frame bound minus the upper one. paint uses it to place the
            // target arrow at mid-height and the status icons above the enemy's head.
            this.spriteList[b].height = this.spriteList[b].getFrameBounds(false)[3]
                    - this.spriteList[b].getFrameBounds(false)[1];
            this.enemies[b - this.heroCount] = new Hero();
            this.enemies[b - this.heroCount].id = enemyData[b - this.heroCount][0];
            this.enemies[b - this.heroCount].level = this.enemyLevels[b - this.heroCount];
            // learnEnemySkills only fills the enemy's skillList; its stats come from setStatsByTier.
            GameCanvas.learnEnemySkills(this.enemies[b - this.heroCount]);
            this.enemies[b - this.heroCount] = setStatsByTier(this.enemies[b - this.heroCount],
                    this.enemies[b - this.heroCount].level, enemyData[b - this.heroCount][2]);
            this.spriteList[b].slot = b;
            // The position row is chosen by how many enemies there are. With two enemies, enemy 0
            // stands at (92, 78) and enemy 1 at (33, 130); with one, it stands at (83, 130).
            this.spriteList[b].x = this.enemyXs[this.enemyCount - 1][b - this.heroCount];
            this.spriteList[b].y = this.enemyYs[this.enemyCount - 1][b - this.heroCount];
        }

        // One sprite per interface icon id, each with a slot equal to its index.
        this.iconSprites = new Sprite[iconIds.length];
        for (int ii = 0; ii < this.iconSprites.length; ii++) {
            this.iconSprites[ii] = new Sprite();
            this.iconSprites[ii].init(ii, iconIds[ii], 0);
        }
        this.spriteTints = new int[this.spriteList.length];
        // Both are reset before advanceTurn, whose checkBattleEnd only looks for a new outcome
        // while battleResult is 0 and battleOver is false.
        this.battleResult = 0;
        this.battleOver = false;

        // 开始第一个回合
        advanceTurn();
    }

    /** 按敌人精灵类型和等级配置属性 */
    private static Hero setStatsByTier(Hero enemy, int level, int animId) {
        // Fills stats from the animation id and level and returns the same object it was given.
        // For the first tier at level 3, each base stat is 15 + 15 = 30, hp and maxHp 2000 + 900 =
        // 2900, mp and maxMp 500 + 180 = 680, attack and magicAttack 4 * 30 = 120, and
        // magicDefense 30 / 15 = 2. Ids outside both lists leave the stats as they were, and
        // neither tier assigns defense, which calcDamage reads.
        switch (animId) {
            case 35: case 36: case 37: case 38: case 39:
            case 40: case 41: case 42: case 43: case 44:
                enemy.strength  = 15 + level * 5;
                enemy.agility   = 15 + level * 5;
                enemy.dexterity = 15 + level * 5;
                enemy.intellect   = 15 + level * 5;
                enemy.spirit    = 15 + level * 5;
                enemy.luck      = 15 + level * 5;
                enemy.hp = 2000 + level * 300;
                enemy.maxHp = 2000 + level * 300;
                enemy.mp = 500 + level * 60;
                enemy.maxMp = 500 + level * 60;
                enemy.attack = 4 * enemy.strength;
                enemy.magicAttack = 4 * enemy.intellect;
                enemy.magicDefense = enemy.luck / 15;
                break;
            case 45: case 46: case 47:
            case 55: case 56: case 57: case 58: case 59:
            case 60: case 61: case 62: case 63: case 64:
                // At level 2 strength is 6 + 8 = 14 and intellect is 6 + 4 = 10. This gives attack
                // 56, magicAttack 40, hp 380 and mp 80. luck is 10, so magicDefense is 0.
                enemy.strength  = 6 + level * 4;
                enemy.agility   = 6 + level * 4;
                enemy.dexterity = 6 + level * 4;
                enemy.intellect   = 6 + level * 2;
                enemy.spirit    = 6 + level * 2;
                enemy.luck      = 6 + level * 2;
                enemy.hp = 300 + level * 40;
                enemy.maxHp = 300 + level * 40;
                enemy.mp = 60 + level * 10;
                enemy.maxMp = 60 + level * 10;
                enemy.attack = 4 * enemy.strength;
                enemy.magicAttack = 4 * enemy.intellect;
                enemy.magicDefense = enemy.luck / 15;
                break;
            default:
                break;
        }
        return enemy;
    }

    private void resetTints() {
        // Sets every sprite's tint entry to -1; advanceTurn calls this at the start of each turn
        // change.
        for (int ii = 0; ii < this.spriteTints.length; ii++)
            this.spriteTints[ii] = -1;
    }

    /** 释放战斗所有资源 - 返回地图后调用 */
    public final void releaseResources() {
        // After this spriteList is null, so paint, findSprite and the update methods must not run
        // until startBattle is called again. mapIndex must still hold this battle's value, since
        // it picks which background image to clear.
        this.enemyIds = null;
        this.spriteList = null;
        this.iconSprites = null;
        this.effectSprite = null;
        GameCanvas.clearAnimations();
        GameCanvas.clearImageSlot(this.mapIds[this.mapIndex]);
        GameCanvas.clearImageSlot(111);
        GameCanvas.clearImageSlot(112);
        GameCanvas.clearImageSlot(71);
        GameCanvas.clearImageSlot(110);
        GameCanvas.clearImageSlot(113);
        GameCanvas.clearImageSlot(0);
        GameCanvas.clearImageSlot(69);
        GameCanvas.clearImageSlot(72);
        System.gc();
    }

    // ==================== 战斗逻辑 ====================

    /** 战斗结束判定 → 胜利结算经验 / 失败进入结算 */
    private void checkBattleEnd() {
        // Only a battle with no result yet is judged on this path. An enemy counts as dead only
        // once advanceTurn has flagged its sprite with 64, while heroes are judged by hp, so
        // victory is detected in the advanceTurn after the killing blow rather than at the blow
        // itself.
        if (this.battleResult == 0) {
            if (countLivingEnemies() == 0) {
                this.battleOver = true;
                this.battleResult = 2;
                if (this.battleOver) {
                    if (this.battleResult == 2) {
                        // Gains are computed for every hero slot, but only heroes still above 0 hp
                        // receive the experience and add their points.
                        for (int b = 0; b < this.heroCount; b++) {
                            this.expGains[b] = calcExpGain(this.heroes[b]);
                            this.pointGains[b] = calcPointGain(this.heroes[b]);
                            if (this.heroes[b].hp > 0) {
                                this.heroes[b].exp += this.expGains[b];
                                // The point gain goes to GameCanvas.points, not to coins. Coins are
                                // rewarded separately in result phase 4.
                                GameCanvas.points += this.pointGains[b];
                                // Only one level is gained per battle. Leftover experience beyond
                                // nextExp is carried over, but it is not checked again against
                                // the next threshold.
                                if (this.heroes[b].exp >= this.heroes[b].nextExp) {
                                    // Example: exp 80 plus a gain of 50 is 130 against nextExp
                                    // 100, so the level rises by one and exp is stored as 30.
                                    // applyLevelGrowth is then given the hero id, 1 and true.
                                    GameCanvas.units[this.heroes[b].id].level++;
                                    GameCanvas.units[this.heroes[b].id].exp = this.heroes[b].exp - this.heroes[b].nextExp;
                                    GameCanvas.applyLevelGrowth(this.heroes[b].id, 1, true);
                                    this.levelUpHappened = true;
                                    this.leveledUp[b] = true;
                                }
                            }
                        }
                        // A victory opens the result screen at phase 4, the experience list.
                        // Confirming there in handleResult pays coins and items and moves on to
                        // phase 2.
                        this.resultPhase = 4;
                    }
                    // State 8 is the result screen. Returning here keeps the defeat check below
                    // from also running on the same call.
                    this.state = 8;
                    return;
                }
            }
            // All heroes at 0 hp is a defeat. The battleType 2 branch sets the same fields as
            // enterDefeatState; both lead to result phase 1, where handleResult refills a
            // battleType-2 party before leaving.
            if (countLivingHeroes() == 0) {
                if (this.battleType == 2) {
                    this.state = 0;
                    this.battleOver = true;
                    this.resultPhase = 1;
                    this.battleResult = 3;
                    this.state = 8;
                    return;
                }
                enterDefeatState();
                return;
            }
        } else if (!this.battleOver) {
            // Reached when battleResult was already non-zero but battleOver was still false. A
            // victory is rewarded as in the branch above, except that leveledUp is not marked per
            // hero here.
            this.battleOver = true;
            if (this.battleOver) {
                if (this.battleResult == 2) {
                    for (int b = 0; b < this.heroCount; b++) {
                        this.expGains[b] = calcExpGain(this.heroes[b]);
                        this.pointGains[b] = calcPointGain(this.heroes[b]);
                        if (this.heroes[b].hp > 0) {
                            this.heroes[b].exp += this.expGains[b];
                            GameCanvas.points += this.pointGains[b];
                            if (this.heroes[b].exp >= this.heroes[b].nextExp) {
                                GameCanvas.units[this.heroes[b].id].level++;
                                GameCanvas.units[this.heroes[b].id].exp = this.heroes[b].exp - this.heroes[b].nextExp;
                                GameCanvas.applyLevelGrowth(this.heroes[b].id, 1, true);
                                this.levelUpHappened = true;
                            }
                        }
                    }
                    this.resultPhase = 4;
                }
                this.state = 8;
                return;
            }
        }
    }

    /** 新回合开始: 清除防御标记、状态倒计时 */
    private void startNewRound() {
        // Runs when the enemy side has finished. Setting enemyTurn to false hands control back to
        // the party when advanceTurn runs next, and enemyIndex 0 makes the first enemy act first
        // next round.
        this.enemyTurn = false;
        this.enemyIndex = 0;
        for (int i = 0; i < this.heroCount; i++)
            this.guarded[i] = false;
        // turnCount is a byte, so after 127 rounds it wraps to -128.
        this.turnCount++;
        // Each sprite's status timer counts down by one and stops at 0. Whenever a sprite's timer
        // is 0, its status is cleared and all heroes' attack and defense bonuses are zeroed at the
        // same time.
        for (int b = 0; b < this.spriteList.length; b++) {
            if (this.spriteList[b].timer > 0)
                this.spriteList[b].timer--;
            if (this.spriteList[b].timer == 0) {
                for (int im = 0; im < this.attackBonus.length; im++) {
                    this.attackBonus[im] = 0;
                    this.defenseBonus[im] = 0;
                }
                this.spriteList[b].status = 0;
            }
        }
    }

    /** 切换到下一个行动阶段 */
    private void advanceTurn() {
        // Central hand-off between actions. It clears the previous action's floating numbers,
        // flags dead enemies so later code skips them, judges the battle end, and then opens state
        // 10 (the enemy side acts) or state 0 (the command menu).
        resetTints();
        this.floatTexts.removeAllElements();
        // 死亡敌人标记
        for (int b = 0; b < this.enemies.length; b++) {
            // Flag 64 marks a dead combatant. countLivingEnemies, target cycling, area targeting,
            // rendering and status icons all skip sprites that carry it.
            if (this.enemies[b].hp <= 0)
                findSprite(b + this.heroCount).setFlag(64, true);
        }
        checkBattleEnd();
        // State 8 is the result screen; returning keeps the turn states below from overwriting it.
        if (this.state == 8)
            return;
        if (this.enemyTurn) {
            this.state = 10;
            return;
        }
        if (!this.battleOver && !this.enemyTurn) {
            this.state = 0;
        }
    }

    /** 设置顶部提示文字 */
    private void showMessage(String text) {
        // textScrollX restarts at 20. drawScene then scrolls text wider than 312 pixels leftward
        // and pins shorter text at x 4.
        this.messageText = text;
        this.textScrollX = 20;
    }

    private void updateTurn() {
        // The part of the turn flow that does not wait on a sprite: state 0 animates the menu
        // cursor and state 10 keeps trying to start the current enemy's action. Once the battle is
        // over or has a result, nothing here runs.
        if (!this.battleOver && this.battleResult == 0) {
            switch (this.state) {
                case 0:
                    this.menuCursor.nextFrame();
                    return;
                case 10:
                    // This is called every frame while state is 10. startEnemyAction switches
                    // state to 1 once an enemy begins acting.
                    startEnemyAction(this.enemyIndex);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /** 敌人开始行动: 随机选择己方目标 */
    private void startEnemyAction(int index) {
        // A dead enemy, or one whose sprite status is 2 or 3, loses its action: enemyIndex moves
        // on, and after the last enemy startNewRound and advanceTurn hand the turn back to the
        // party.
        Sprite sprite = findSprite(index + this.heroCount);
        if (this.enemies[index].hp <= 0) {
            this.enemyIndex++;
            if (this.enemyIndex > this.enemyCount - 1) {
                startNewRound();
                advanceTurn();
            }
            return;
        }
        // A living, able enemy picks a random living victim. The melee id group jumps straight
        // next to the victim and plays mode 1; the other listed ids play mode 7 first, and
        // updateEnemy's mode-7 branch then moves them in. Example with 2 heroes and victim 1: x =
        // 232 - 40 = 192, y = 78.
        if (sprite.status != 2 && sprite.status != 3) {
            if (this.enemyTurn) {
                this.victimIndex = pickLivingIndex();
                switch (sprite.animId) {
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 64:
                        sprite.setMode(7, true);
                        break;
                    case 40:
                    case 41:
                        sprite.setMode(7, true);
                        break;
                    case 42:
                    case 43:
                    case 44:
                        sprite.setMode(7, true);
                        break;
                    case 45:
                    case 46:
                    case 47:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                        // 近战: 直接移动到目标身前
                        sprite.x = this.heroXs[this.heroCount - 1][this.victimIndex] - 40;
                        sprite.y = this.heroYs[this.heroCount - 1][this.victimIndex];
                        sprite.setMode(1, true);
                        break;
                    default:
                        break;
                }
                // State 1 stops updateTurn from calling this method again, so the victim is picked
                // only once per action.
                this.state = 1;
            }
            return;
        }
        this.enemyIndex++;
        if (this.enemyIndex > this.enemyCount - 1) {
            startNewRound();
            advanceTurn();
        }
    }

    /** 随机选出一个存活的己方角色编号 */
    private int pickLivingIndex() {
        // Draws random hero indexes until one with hp above 0 comes up. The loop ends only when
        // such a hero exists, which checkBattleEnd ensures by ending the battle as soon as every
        // hero is at 0.
        boolean flag = false;
        int result = 0;
        while (!flag) {
            result = GameCanvas.randomInRange(0, 0, this.heroCount);
            if (this.heroes[result].hp > 0)
                flag = true;
        }
        return result;
    }

    /** 己方角色动作更新 — 伤害结算 + 动画切换 */
    private void updateHero(int index, int targetId) {
        // Runs every frame from paint for the acting hero (activeIndex on the party's turn,
        // victimIndex on the enemy's) and the chosen enemy slot. The hero's sprite mode is the
        // current step: 8 wind-up, 1 or 2 strike, 3 or 10-21 skill, 9 return, 0 pause and
        // hand-over; modes 4-7 cover being hit, missed, reacting and fallen.
        Sprite sprite = findSprite(index);
        Sprite target = findSprite(targetId);
        // A dead hero, or one whose status is 2 or 3, skips the mode switch and falls through to
        // the end of the method, which shows the fallen pose and moves activeIndex on.
        if (this.heroes[index].hp > 0
                && sprite.status != 2
                && sprite.status != 3) {
            switch (sprite.getMode()) {
                case 0:
                    // After 21 paused frames control passes to the next living hero in slot order,
                    // and after the last one enemyTurn is set. With three heroes: active 0, hero 1
                    // dead and hero 2 alive gives activeIndex 2; active 2 sets enemyTurn and
                    // resets activeIndex to 0 if hero 0 lives, else to 1 if hero 1 lives.
                    if (this.awaitingTurn) {
                        this.pendingSkill = null;
                        this.turnPauseTimer++;
                        if (this.turnPauseTimer > 20) {
                            this.awaitingTurn = false;
                            this.turnPauseTimer = 0;
                            // 轮到下一个存活的角色，全部行动完则进入敌方回合
                            switch (this.heroCount) {
                                case 1:
                                    this.enemyTurn = true;
                                    break;
                                case 2:
                                    if (this.activeIndex == 0) {
                                        if (this.heroes[1].hp > 0)
                                            this.activeIndex++;
                                        else {
                                            this.activeIndex = 0;
                                            this.enemyTurn = true;
                                        }
                                    } else if (this.activeIndex == 1) {
                                        this.activeIndex = 0;
                                        this.enemyTurn = true;
                                    }
                                    break;
                                case 3:
                                    if (this.activeIndex == 0) {
                                        if (this.heroes[1].hp > 0)
                                            this.activeIndex++;
                                        else if (this.heroes[2].hp > 0)
                                            this.activeIndex = 2;
                                        else {
                                            this.activeIndex = 0;
                                            this.enemyTurn = true;
                                        }
                                    } else if (this.activeIndex == 1) {
                                        if (this.heroes[2].hp > 0)
                                            this.activeIndex++;
                                        else {
                                            this.activeIndex = 0;
                                            this.enemyTurn = true;
                                        }
                                    } else if (this.activeIndex == 2) {
                                        if (this.heroes[0].hp > 0) {
                                            this.activeIndex = 0;
                                            this.enemyTurn = true;
                                            break;
                                        }
                                        if (this.heroes[1].hp > 0)
                                            this.activeIndex = 1;
                                        this.enemyTurn = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // advanceTurn then opens the next hero's command menu or, with
                            // enemyTurn set, moves to state 10 so the enemies act.
                            advanceTurn();
                            return;
                        }
                    }
                    break;
                case 1:
                case 2:
                    // 普通攻击动画结束 → 扣血 (a miss deals no damage, as on the enemy side)
                    if (sprite.finished) {
                        if (!this.missed) {
                            this.enemies[this.targetIndex].hp -= calcDamage(this.heroes[this.activeIndex], this.enemies[this.targetIndex], false);
                            if (this.enemies[this.targetIndex].hp <= 0) {
                                this.enemies[this.targetIndex].hp = 0;
                            }
                            // hp has just been clamped at 0. The shown number calls calcDamage
                            // again; the formula does not read hp, so it matches the amount taken.
                            // Style 2 marks a critical, style 1 a normal hit.
                            if (this.criticalHit) {
                                spawnFloatText(String.valueOf(calcDamage(this.heroes[this.activeIndex], this.enemies[this.targetIndex], false)), target.x, target.y, false, 2);
                            } else {
                                spawnFloatText(String.valueOf(calcDamage(this.heroes[this.activeIndex], this.enemies[this.targetIndex], false)), target.x, target.y, false, 1);
                            }
                        }
                        if (this.enemies[this.targetIndex].hp <= 0) {
                            this.showHitEffect = false;
                        }
                        // Mode 9 walks the hero back home, and its end sets awaitingTurn for the
                        // mode-0 pause.
                        sprite.setMode(9, true);
                        return;
                    }
                    break;
                case 3:
                    // Mode 3 is the spell cast pose. The effect sprite is created when the
                    // sprite's kind matches the skill kind and no effect of this cast is playing.
                    if (this.pendingSkill != null) {
                        if (sprite.getKind() == this.pendingSkill.kind && this.effectSprite == null)
                            applySkill(this.pendingSkill, this.activeIndex);
                        // This branch never leaves mode 3 itself. paint ends the cast when the
                        // effect sprite finishes, moving the hero to mode 9 or straight back to 0
                        // according to the skill's finishMode.
                        if (sprite.finished) {
                            // targetType 0 hits enemies: the single target, or every enemy not
                            // flagged 64. Each target plays mode 4 and takes the skill's status
                            // and duration; effect 1 stores power as poison and effect 3 stores
                            // amount as regen, both applied once per round in updateEnemy.
                            if (this.pendingSkill.targetType == 0) {
                                if (this.singleTarget) {
                                    this.enemies[this.targetIndex].hp -= calcDamage(this.heroes[this.activeIndex], this.enemies[this.targetIndex], true);
                                    if (this.pendingSkill.power != 0) {
                                        if (this.criticalHit)
                                            spawnFloatText(String.valueOf(calcDamage(this.heroes[this.activeIndex], this.enemies[this.targetIndex], true)), target.x, target.y, false, 2);
                                        else
                                            spawnFloatText(String.valueOf(calcDamage(this.heroes[this.activeIndex], this.enemies[this.targetIndex], true)), target.x, target.y, false, 1);
                                    }
                                    this.showHitEffect = true;
                                    target.setMode(4, true);
                                    target.timer = this.pendingSkill.duration;
                                    target.status = this.pendingSkill.effectType;
                                    switch (this.pendingSkill.effectType) {
                                        case 1:
                                            if (this.pendingSkill.power != 0)
                                                target.poison = this.pendingSkill.power;
                                            break;
                                        case 3:
                                            if (this.pendingSkill.amount != 0)
                                                target.regen = this.pendingSkill.amount;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    for (int i2 = this.heroCount; i2 < this.heroCount + this.enemyCount; i2++) {
                                        Sprite s = findSprite(i2);
                                        if (s.hasFlag(64))
                                            continue;
                                        this.enemies[i2 - this.heroCount].hp -= calcDamage(this.heroes[this.activeIndex], this.enemies[i2 - this.heroCount], true);
                                        if (this.pendingSkill.power != 0) {
                                            if (this.criticalHit)
                                                spawnFloatText(String.valueOf(calcDamage(this.heroes[this.activeIndex], this.enemies[i2 - this.heroCount], true)), s.x, s.y, false, 2);
                                            else
                                                spawnFloatText(String.valueOf(calcDamage(this.heroes[this.activeIndex], this.enemies[i2 - this.heroCount], true)), s.x, s.y, false, 1);
                                        }
                                        if (this.enemies[i2 - this.heroCount].hp <= 0) {
                                            this.enemies[i2 - this.heroCount].hp = 0;
                                        }
                                        this.showHitEffect = true;
                                        s.setMode(4, true);
                                        s.timer = this.pendingSkill.duration;
                                        s.status = this.pendingSkill.effectType;
                                        switch (this.pendingSkill.effectType) {
                                            case 1:
                                                if (this.pendingSkill.power != 0)
                                                    s.poison = this.pendingSkill.power;
                                                break;
                                            case 3:
                                                if (this.pendingSkill.amount != 0)
                                                    s.regen = this.pendingSkill.amount;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            } else if (this.pendingSkill.targetType == 1) {
                                if (this.singleTarget) {
                                    this.heroes[this.allyIndex].changeHp(this.pendingSkill.amount);
                                    spawnFloatText(String.valueOf(this.pendingSkill.amount), findSprite(this.allyIndex).x, findSprite(this.allyIndex).y, true, 1);
                                    this.attackBonus[this.allyIndex] = this.pendingSkill.atkBonus;
                                    this.defenseBonus[this.allyIndex] = this.pendingSkill.defBonus;
                                    sprite.timer = this.pendingSkill.duration;
                                } else if (this.pendingSkill.livingOnly == 0) {
                                    for (int i2 = 0; i2 < this.heroCount; i2++) {
                                        this.heroes[i2].changeHp(this.pendingSkill.amount);
                                        if (findSprite(i2).getMode() == 7)
                                            findSprite(i2).setMode(0, true);
                                    }
                                } else {
                                    for (int i2 = 0; i2 < this.heroCount; i2++) {
                                        if (this.heroes[i2].hp > 0) {
                                            this.heroes[i2].changeHp(this.pendingSkill.amount);
                                            spawnFloatText(String.valueOf(this.pendingSkill.amount), findSprite(i2).x, findSprite(i2).y, true, 1);
                                            this.attackBonus[i2] = this.pendingSkill.atkBonus;
                                            this.defenseBonus[i2] = this.pendingSkill.defBonus;
                                        }
                                    }
                                    sprite.timer = this.pendingSkill.duration;
                                }
                            }
                            // A caster whose own status equals the skill's clearMode has that
                            // status removed by the cast.
                            if (this.pendingSkill.clearMode == sprite.status) {
                                sprite.status = 0;
                            }
                        }
                    }
                    break;
                case 4:
                case 5:
                    // 受击/未命中结束 → 存活角色回到待机
                    if (sprite.finished) {
                        for (int i2 = 0; i2 < this.heroCount; i2++) {
                            if (this.heroes[i2].hp > 0)
                                findSprite(i2).setMode(0, true);
                        }
                    }
                    break;
                case 6:
                    // Mode 6 is the no-damage reaction. When it ends, a hero whose hp reached 0
                    // falls into mode 7; any other hero goes back to idle.
                    if (sprite.finished) {
                        if (this.heroes[index].hp <= 0) {
                            sprite.setMode(7, true);
                            return;
                        }
                        sprite.setMode(0, true);
                        return;
                    }
                    break;
                case 7:
                    // A hero in the fallen pose who has hp again, for example after a revive item
                    // or skill, stands back up once the pose animation finishes.
                    if (this.heroes[index].hp > 0 && sprite.finished) {
                        sprite.setMode(0, true);
                        return;
                    }
                    break;
                case 8:
                    // 起手动画结束: 移动到目标前并出招
                    if (sprite.finished) {
                        // menuIndex records the command that started this action. For an attack
                        // the hero stands just right of the target: with 3 enemies, target 1 and
                        // width 40 that is x 93 + 40 = 133, y 130. A critical plays mode 2 instead
                        // of 1, and the target starts its hit reaction at the same moment.
                        if (this.menuIndex == 3) {
                            sprite.x = this.enemyXs[this.enemyCount - 1][this.targetIndex] + sprite.width;
                            sprite.y = this.enemyYs[this.enemyCount - 1][this.targetIndex];
                            if (this.criticalHit) {
                                sprite.setMode(2, true);
                            } else {
                                sprite.setMode(1, true);
                            }
                            this.showHitEffect = true;
                            target.setMode(4, true);
                            return;
                        }
                        // A skill with finishMode 0 steps up to the enemies first. An area skill
                        // against several living enemies keeps the target's x but uses
                        // heroYs[0][0], y 130. animMode 0 casts in place with mode 3 and starts
                        // the effect now; any other animMode plays that action, whose branch below
                        // starts the effect.
                        if (this.menuIndex == 2) {
                            if (this.pendingSkill.finishMode == 0) {
                                if (this.singleTarget) {
                                    sprite.x = this.enemyXs[this.enemyCount - 1][this.targetIndex] + sprite.width;
                                    sprite.y = this.enemyYs[this.enemyCount - 1][this.targetIndex];
                                } else if (countLivingEnemies() == 1) {
                                    sprite.x = this.enemyXs[this.enemyCount - 1][this.targetIndex] + sprite.width;
                                    sprite.y = this.enemyYs[this.enemyCount - 1][this.targetIndex];
                                } else {
                                    sprite.x = this.enemyXs[this.enemyCount - 1][this.targetIndex] + sprite.width;
                                    sprite.y = this.heroYs[0][0];
                                }
                            }
                            if (this.pendingSkill.animMode == 0) {
                                applySkill(this.pendingSkill, this.activeIndex);
                                sprite.startAction(3, true, false);
                                return;
                            }
                            sprite.startAction(this.pendingSkill.animMode, true, false);
                            return;
                        }
                        // menuIndex 0 is the coin-paid skill. With finishMode 0 it moves only
                        // along x, then casts exactly like a menu skill.
                        if (this.menuIndex == 0) {
                            if (this.pendingSkill.finishMode == 0) {
                                sprite.x = this.enemyXs[this.enemyCount - 1][this.targetIndex] + sprite.width;
                            }
                            if (this.pendingSkill.animMode == 0) {
                                applySkill(this.pendingSkill, this.activeIndex);
                                sprite.startAction(3, true, false);
                                return;
                            }
                            sprite.startAction(this.pendingSkill.animMode, true, false);
                            return;
                        }
                    }
                    break;
                case 9:
                    // 收招: 回到原位
                    this.showHitEffect = false;
                    if (sprite.finished) {
                        this.criticalHit = false;
                        this.missed = false;
                        this.blocked = false;
                        sprite.x = this.heroXs[this.activeIndex][this.activeIndex];
                        sprite.y = this.heroYs[this.activeIndex][this.activeIndex];
                        sprite.setMode(0, true);
                        this.awaitingTurn = true;
                        return;
                    }
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                    // 技能动作
                    if (sprite.getKind() == this.pendingSkill.kind && this.effectSprite == null) {
                        applySkill(this.pendingSkill, this.activeIndex);
                    }
                    // Resolves the skill like the mode-3 branch, except that targets of a skill
                    // with power 0 play mode 6 instead of the hit reaction, and the cast ends here
                    // rather than in paint.
                    if (sprite.finished) {
                        if (this.pendingSkill.targetType == 0) {
                            if (this.singleTarget) {
                                this.enemies[this.targetIndex].hp -= calcDamage(this.heroes[this.activeIndex], this.enemies[this.targetIndex], true);
                                if (this.pendingSkill.power != 0) {
                                    if (this.criticalHit)
                                        spawnFloatText(String.valueOf(calcDamage(this.heroes[this.activeIndex], this.enemies[this.targetIndex], true)), target.x, target.y, false, 2);
                                    else
                                        spawnFloatText(String.valueOf(calcDamage(this.heroes[this.activeIndex], this.enemies[this.targetIndex], true)), target.x, target.y, false, 1);
                                }
                                if (this.enemies[this.targetIndex].hp <= 0) {
                                    this.enemies[this.targetIndex].hp = 0;
                                }
                                this.showHitEffect = true;
                                target.timer = this.pendingSkill.duration;
                                target.status = this.pendingSkill.effectType;
                                // 有伤害→受击动作(4), 无伤害→动作6
                                if (this.pendingSkill.power != 0) {
                                    target.setMode(4, true);
                                } else {
                                    target.setMode(6, true);
                                }
                                switch (this.pendingSkill.effectType) {
                                    case 1:
                                        if (this.pendingSkill.power != 0)
                                            target.poison = this.pendingSkill.power;
                                        break;
                                    case 3:
                                        if (this.pendingSkill.amount != 0)
                                            target.regen = this.pendingSkill.amount;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                for (int i2 = this.heroCount; i2 < this.heroCount + this.enemyCount; i2++) {
                                    Sprite s = findSprite(i2);
                                    if (s.hasFlag(64))
                                        continue;
                                    this.enemies[i2 - this.heroCount].hp -= calcDamage(this.heroes[this.activeIndex], this.enemies[i2 - this.heroCount], true);
                                    if (this.pendingSkill.power != 0) {
                                        if (this.criticalHit)
                                            spawnFloatText(String.valueOf(calcDamage(this.heroes[this.activeIndex], this.enemies[i2 - this.heroCount], true)), s.x, s.y, false, 2);
                                        else
                                            spawnFloatText(String.valueOf(calcDamage(this.heroes[this.activeIndex], this.enemies[i2 - this.heroCount], true)), s.x, s.y, false, 1);
                                    }
                                    if (this.enemies[i2 - this.heroCount].hp <= 0) {
                                        this.enemies[i2 - this.heroCount].hp = 0;
                                    }
                                    this.showHitEffect = true;
                                    s.timer = this.pendingSkill.duration;
                                    s.status = this.pendingSkill.effectType;
                                    if (this.pendingSkill.power != 0) {
                                        s.setMode(4, true);
                                    } else {
                                        s.setMode(6, true);
                                    }
                                    switch (this.pendingSkill.effectType) {
                                        case 1:
                                            if (this.pendingSkill.power != 0)
                                                s.poison = this.pendingSkill.power;
                                            break;
                                        case 3:
                                            if (this.pendingSkill.amount != 0)
                                                s.regen = this.pendingSkill.amount;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else if (this.pendingSkill.targetType == 1) {
                            // 对己方(增益/补血)
                            if (this.singleTarget) {
                                if (this.pendingSkill.amount != 0) {
                                    this.heroes[this.allyIndex].changeHp(this.pendingSkill.amount);
                                    spawnFloatText(String.valueOf(this.pendingSkill.amount), findSprite(this.allyIndex).x, findSprite(this.allyIndex).y, true, 1);
                                }
                                this.attackBonus[this.allyIndex] = this.pendingSkill.atkBonus;
                                this.defenseBonus[this.allyIndex] = this.pendingSkill.defBonus;
                                sprite.timer = this.pendingSkill.duration;
                            } else if (this.pendingSkill.livingOnly == 0) {
                                for (int i2 = 0; i2 < this.heroCount; i2++) {
                                    this.heroes[i2].changeHp(this.pendingSkill.amount);
                                    if (findSprite(i2).getMode() == 7)
                                        findSprite(i2).setMode(0, true);
                                }
                            } else {
                                for (int i2 = 0; i2 < this.heroCount; i2++) {
                                    if (this.heroes[i2].hp > 0) {
                                        if (this.pendingSkill.amount != 0) {
                                            this.heroes[i2].changeHp(this.pendingSkill.amount);
                                            spawnFloatText(String.valueOf(this.pendingSkill.amount), findSprite(i2).x, findSprite(i2).y, true, 1);
                                        }
                                        this.attackBonus[i2] = this.pendingSkill.atkBonus;
                                        this.defenseBonus[i2] = this.pendingSkill.defBonus;
                                    }
                                }
                                sprite.timer = this.pendingSkill.duration;
                            }
                        }
                        // 技能完成: 全屏闪光开始渐弱
                        flashDir = 1;
                        flashAlpha = 255;
                        // finishMode 0 walks the hero back through mode 9; finishMode 1 ends on
                        // the spot by clearing the roll flags and starting the mode-0 pause at
                        // once.
                        if (this.pendingSkill.finishMode == 0) {
                            sprite.setMode(9, true);
                        } else if (this.pendingSkill.finishMode == 1) {
                            this.showHitEffect = false;
                            this.criticalHit = false;
                            this.missed = false;
                            this.blocked = false;
                            this.awaitingTurn = true;
                            sprite.setMode(0, true);
                        }
                        if (this.pendingSkill.clearMode == sprite.status) {
                            sprite.status = 0;
                        }
                        // A skill with livingOnly 0 also stands up living heroes that were still in
                        // the fallen pose.
                        if (this.pendingSkill.livingOnly == 0) {
                            for (int i2 = 0; i2 < this.heroCount; i2++) {
                                if (this.heroes[i2].hp > 0 && findSprite(i2).getMode() == 7) {
                                    findSprite(i2).setMode(0, true);
                                }
                            }
                        }
                        // Clearing pendingSkill and effectSprite lets the next cast create its own
                        // effect and stops paint drawing this one.
                        this.pendingSkill = null;
                        this.effectSprite = null;
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Reached only when the hero is dead or held by status 2 or 3: the battle end is checked,
        // the hero shows the fallen pose, and activeIndex moves to the next slot, wrapping to 0
        // after the last.
        checkBattleEnd();
        sprite.setMode(7, true);
        this.activeIndex++;
        if (this.activeIndex > this.heroCount - 1)
            this.activeIndex = 0;
        checkBattleEnd();
    }

    /** 敌方动作更新 — 伤害结算 + 动画切换 */
    private void updateEnemy(int index, int current) {
        // Runs every frame from paint, once for the targeted enemy or, for area actions, once per
        // enemy. On the party's turn it watches the enemy at index; on the enemy's turn, the
        // acting enemy at current. Its modes mirror updateHero: 7 approach, 1 arrival, 8 or 3
        // attack, 0 pause and hand-over, 4 to 6 reactions.
        Object previous = null;
        Sprite sprite;
        if (!this.enemyTurn)
            sprite = findSprite(index + this.heroCount);
        else
            sprite = findSprite(current + this.heroCount);
        // The watched enemy is dead, so the party's target moves to the next living enemy in slot
        // order and nothing else runs this frame. With three enemies, target 1 dead and enemy 2
        // alive gives target 2.
        if (sprite.hasFlag(64)) {
            // 选中的敌人已死亡 → 换到下一个存活敌人
            switch (this.enemyCount) {
                case 1:
                    return;
                case 2:
                    if (this.targetIndex == 0) {
                        if (this.enemies[1].hp > 0) {
                            this.targetIndex = 1;
                            return;
                        }
                        break;
                    }
                    if (this.targetIndex == 1 && this.enemies[0].hp > 0) {
                        this.targetIndex = 0;
                        return;
                    }
                    break;
                case 3:
                    if (this.targetIndex == 0) {
                        if (this.enemies[1].hp > 0)
                            this.targetIndex = 1;
                        else if (this.enemies[2].hp > 0)
                            this.targetIndex = 2;
                    } else if (this.targetIndex == 1) {
                        if (this.enemies[2].hp > 0)
                            this.targetIndex = 2;
                        else if (this.enemies[0].hp > 0)
                            this.targetIndex = 0;
                    } else {
                        if (this.enemies[0].hp > 0)
                            this.targetIndex = 0;
                        else if (this.enemies[1].hp > 0)
                            this.targetIndex = 1;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (sprite.getMode()) {
            case 0:
                // After 21 paused frames the next living enemy gets enemyIndex, or startNewRound
                // ends the round; advanceTurn then either starts that enemy through state 10 or
                // reopens the party's menu.
                if (this.awaitingEnemyTurn) {
                    this.enemyPauseTimer++;
                    if (this.enemyPauseTimer > 20) {
                        this.awaitingEnemyTurn = false;
                        this.enemyPauseTimer = 0;
                        // 轮到下一个存活的敌人，全部行动完则开始新回合
                        switch (this.enemyCount) {
                            case 1:
                                this.enemyIndex = 0;
                                startNewRound();
                                break;
                            case 2:
                                if (this.enemyIndex == 0) {
                                    if (this.enemies[1].hp > 0)
                                        this.enemyIndex++;
                                    else {
                                        this.enemyIndex = 0;
                                        startNewRound();
                                    }
                                } else if (this.enemyIndex == 1) {
                                    this.enemyIndex = 0;
                                    startNewRound();
                                }
                                break;
                            case 3:
                                if (this.enemyIndex == 0) {
                                    if (this.enemies[1].hp > 0)
                                        this.enemyIndex++;
                                    else if (this.enemies[2].hp > 0)
                                        this.enemyIndex = 2;
                                    else {
                                        this.enemyIndex = 0;
                                        startNewRound();
                                    }
                                } else if (this.enemyIndex == 1) {
                                    if (this.enemies[2].hp > 0)
                                        this.enemyIndex++;
                                    else {
                                        this.enemyIndex = 0;
                                        startNewRound();
                                    }
                                } else if (this.enemyIndex == 2) {
                                    if (this.enemies[0].hp > 0) {
                                        this.enemyIndex = 0;
                                        startNewRound();
                                        break;
                                    }
                                    if (this.enemies[1].hp > 0)
                                        this.enemyIndex = 1;
                                    startNewRound();
                                }
                                break;
                            default:
                                break;
                        }
                        advanceTurn();
                        // 持续状态: 每回合回血/中毒
                        for (int i2 = 0; i2 < this.heroCount; i2++) {
                            if (!this.spriteList[i2].hasFlag(64) && this.spriteList[i2].timer != 0) {
                                if (this.spriteList[i2].regen != 0) {
                                    this.heroes[i2].changeHp(this.spriteList[i2].regen);
                                    spawnFloatText(String.valueOf(Math.abs(this.spriteList[i2].regen)), this.spriteList[i2].x, this.spriteList[i2].y - 6, true, 1);
                                }
                                if (this.spriteList[i2].poison != 0) {
                                    this.heroes[i2].changeHp(-this.spriteList[i2].poison);
                                    spawnFloatText(String.valueOf(Math.abs(this.spriteList[i2].poison)), this.spriteList[i2].x, this.spriteList[i2].y - 6, true, 1);
                                    this.spriteList[i2].setMode(6, true);
                                }
                            }
                        }
                        // The same per-round tick for enemies, where sprite slot i2 maps to enemy
                        // index i2 - heroCount.
                        for (int i2 = this.heroCount; i2 < this.spriteList.length; i2++) {
                            if (!this.spriteList[i2].hasFlag(64) && this.spriteList[i2].timer != 0) {
                                if (this.spriteList[i2].regen != 0) {
                                    this.enemies[i2 - this.heroCount].changeHp(this.spriteList[i2].regen);
                                    spawnFloatText(String.valueOf(Math.abs(this.spriteList[i2].regen)), this.spriteList[i2].x, this.spriteList[i2].y - 6, true, 1);
                                }
                                if (this.spriteList[i2].poison != 0) {
                                    this.enemies[i2 - this.heroCount].changeHp(-this.spriteList[i2].poison);
                                    spawnFloatText(String.valueOf(Math.abs(this.spriteList[i2].poison)), this.spriteList[i2].x, this.spriteList[i2].y - 6, true, 1);
                                    this.spriteList[i2].setMode(6, true);
                                }
                            }
                        }
                    }
                }
                break;
            case 1:
                // 已移动到位 → 攻击
                if (sprite.finished) {
                    // The first three id groups go on to mode 8 to strike. The melee group
                    // resolves its hit here: it snaps back home, rolls a miss against the victim's
                    // dexterity and, on a hit, subtracts calcDamage and shows the number, then
                    // starts the pause.
                    switch (sprite.animId) {
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 48:
                        case 49:
                        case 50:
                        case 51:
                        case 64:
                            sprite.setMode(8, true);
                            return;
                        case 40:
                        case 41:
                            sprite.setMode(8, true);
                            return;
                        case 42:
                        case 43:
                        case 44:
                            sprite.setMode(8, true);
                            break;
                        case 45:
                        case 46:
                        case 47:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                        case 58:
                        case 59:
                        case 60:
                        case 61:
                        case 62:
                        case 63:
                            sprite.x = this.enemyXs[this.enemyCount - 1][this.enemyIndex];
                            sprite.y = this.enemyYs[this.enemyCount - 1][this.enemyIndex];
                            // A miss is rolled against the victim's dexterity. On a miss no damage
                            // is applied and the victim plays mode 5.
                            if (rollMiss(this.heroes[this.victimIndex])) {
                                this.missed = true;
                                spawnFloatText("\u672a\u51fb\u4e2d", findSprite(this.victimIndex).x, findSprite(this.victimIndex).y, true, 1);
                                findSprite(this.victimIndex).setMode(5, true);
                            } else {
                                this.heroes[this.victimIndex].hp -= calcDamage(this.enemies[this.enemyIndex], this.heroes[this.victimIndex], false);
                                if (this.heroes[this.victimIndex].hp <= 0) {
                                    this.heroes[this.victimIndex].hp = 0;
                                    findSprite(this.victimIndex).setMode(7, true);
                                }
                                spawnFloatText(String.valueOf(calcDamage(this.enemies[this.enemyIndex], this.heroes[this.victimIndex], false)), findSprite(this.victimIndex).x, findSprite(this.victimIndex).y, true, 1);
                                findSprite(this.victimIndex).setMode(4, true);
                            }
                            this.awaitingEnemyTurn = true;
                            sprite.setMode(0, true);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 2:
                return;
            case 3:
                // 技能动作结束 → 结算伤害
                if (sprite.finished) {
                    // Damage is shown divided by pendingSkill.hits, so hits must not be 0. With 90
                    // damage and 3 hits the area branch shows 30 three times, while the
                    // single-target branch shows 30 once.
                    if (this.pendingSkill.targetType == 0) {
                        if (this.singleTarget) {
                            this.heroes[this.targetIndex].hp -= calcDamage(this.enemies[this.activeIndex], this.heroes[this.targetIndex], true);
                            if (this.criticalHit) {
                                spawnFloatText(String.valueOf(calcDamage(this.enemies[this.activeIndex], this.heroes[this.targetIndex], true) / this.pendingSkill.hits), findSprite(this.victimIndex).x, findSprite(this.victimIndex).y, false, 2);
                            } else {
                                spawnFloatText(String.valueOf(calcDamage(this.enemies[this.activeIndex], this.heroes[this.targetIndex], true) / this.pendingSkill.hits), findSprite(this.victimIndex).x, findSprite(this.victimIndex).y, false, 1);
                            }
                            if (this.heroes[this.targetIndex].hp <= 0) {
                                this.heroes[this.targetIndex].hp = 0;
                                findSprite(this.victimIndex).setFlag(64, true);
                            }
                            this.showHitEffect = true;
                            findSprite(this.victimIndex).setMode(4, true);
                            findSprite(this.victimIndex).timer = this.pendingSkill.duration;
                            findSprite(this.victimIndex).status = this.pendingSkill.effectType;
                            switch (this.pendingSkill.effectType) {
                                case 1:
                                    if (this.pendingSkill.power != 0)
                                        findSprite(this.victimIndex).poison = this.pendingSkill.power;
                                    break;
                                case 3:
                                    if (this.pendingSkill.amount != 0)
                                        findSprite(this.victimIndex).regen = this.pendingSkill.amount;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            for (int i2 = this.heroCount; i2 < this.heroCount + this.enemyCount; i2++) {
                                Sprite s = findSprite(i2);
                                if (s.hasFlag(64))
                                    continue;
                                this.heroes[i2 - this.heroCount].hp -= calcDamage(this.enemies[this.activeIndex], this.heroes[i2 - this.heroCount], true);
                                if (this.criticalHit) {
                                    for (int t = 0; t < this.pendingSkill.hits; t++)
                                        spawnFloatText(String.valueOf(calcDamage(this.enemies[this.activeIndex], this.heroes[i2 - this.heroCount], true) / this.pendingSkill.hits), s.x, s.y, false, 2);
                                } else {
                                    for (int t = 0; t < this.pendingSkill.hits; t++)
                                        spawnFloatText(String.valueOf(calcDamage(this.enemies[this.activeIndex], this.heroes[i2 - this.heroCount], true) / this.pendingSkill.hits), s.x, s.y, false, 1);
                                }
                                if (this.heroes[i2 - this.heroCount].hp <= 0) {
                                    this.heroes[i2 - this.heroCount].hp = 0;
                                    s.setFlag(64, true);
                                }
                                this.showHitEffect = true;
                                findSprite(i2 - this.heroCount).setMode(4, true);
                                findSprite(i2 - this.heroCount).timer = this.pendingSkill.duration;
                                findSprite(i2 - this.heroCount).status = this.pendingSkill.effectType;
                                switch (this.pendingSkill.effectType) {
                                    case 1:
                                        if (this.pendingSkill.power != 0)
                                            findSprite(i2 - this.heroCount).poison = this.pendingSkill.power;
                                        break;
                                    case 3:
                                        if (this.pendingSkill.amount != 0)
                                            findSprite(i2 - this.heroCount).regen = this.pendingSkill.amount;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    switch (sprite.animId) {
                        case 35: case 36: case 37: case 38: case 39: case 48: case 49: case 50: case 51: case 64:
                            sprite.setMode(8, true);
                            return;
                        case 40: case 41:
                            sprite.setMode(8, true);
                            return;
                        case 42: case 43: case 44:
                            sprite.setMode(8, true);
                            break;
                        case 45: case 46: case 47: case 52: case 53: case 54: case 55: case 56: case 57: case 58: case 59: case 60: case 61: case 62: case 63:
                            sprite.x = this.enemyXs[this.enemyCount - 1][this.enemyIndex];
                            sprite.y = this.enemyYs[this.enemyCount - 1][this.enemyIndex];
                            if (rollMiss(this.heroes[this.victimIndex])) {
                                this.missed = true;
                                spawnFloatText("\u672a\u51fb\u4e2d", findSprite(this.victimIndex).x, findSprite(this.victimIndex).y, true, 1);
                            } else {
                                this.heroes[this.victimIndex].hp -= calcDamage(this.enemies[this.enemyIndex], this.heroes[this.victimIndex], false);
                                if (this.heroes[this.victimIndex].hp <= 0) {
                                    this.heroes[this.victimIndex].hp = 0;
                                    findSprite(this.victimIndex).setMode(7, true);
                                }
                                spawnFloatText(String.valueOf(calcDamage(this.enemies[this.enemyIndex], this.heroes[this.victimIndex], false)), findSprite(this.victimIndex).x, findSprite(this.victimIndex).y, true, 1);
                            }
                            this.awaitingEnemyTurn = true;
                            sprite.setMode(0, true);
                            return;
                        default:
                            break;
                    }
                }
                break;
            case 4:
                if (sprite.finished) {
                    sprite.setMode(0, true);
                    return;
                }
                break;
            case 5:
                if (sprite.finished) {
                    sprite.setMode(0, true);
                    return;
                }
                break;
            case 6:
                // An enemy in mode 6 stays there as long as its sprite still has a status.
                if (sprite.finished && sprite.status == 0) {
                    sprite.setMode(0, true);
                    return;
                }
                break;
            case 7:
                // 移动到目标身前
                if (sprite.finished) {
                    // Both branches place the enemy 40 pixels left of the victim at the victim's
                    // height and play mode 1, the arrival step.
                    if (this.enemies[this.enemyIndex].skillList.size() != 0) {
                        sprite.x = this.heroXs[this.heroCount - 1][this.victimIndex] - 40;
                        sprite.y = this.heroYs[this.heroCount - 1][this.victimIndex];
                        sprite.setMode(1, true);
                        return;
                    }
                    sprite.x = this.heroXs[this.heroCount - 1][this.victimIndex] - 40;
                    sprite.y = this.heroYs[this.heroCount - 1][this.victimIndex];
                    sprite.setMode(1, true);
                    return;
                }
                break;
            case 8:
                // 攻击动作结束 → 结算伤害并回位
                if (sprite.finished) {
                    // criticalHit is cleared first, so an enemy strike never doubles and
                    // calcDamage uses the plain or guarded formula. A victim brought to 0 falls
                    // into mode 7; any other victim plays the hit reaction.
                    this.criticalHit = false;
                    sprite.x = this.enemyXs[this.enemyCount - 1][this.enemyIndex];
                    sprite.y = this.enemyYs[this.enemyCount - 1][this.enemyIndex];
                    if (rollMiss(this.heroes[this.victimIndex])) {
                        this.missed = true;
                        spawnFloatText("\u672a\u51fb\u4e2d", findSprite(this.victimIndex).x, findSprite(this.victimIndex).y, true, 1);
                        findSprite(this.victimIndex).setMode(5, true);
                    } else {
                        this.heroes[this.victimIndex].hp -= calcDamage(this.enemies[this.enemyIndex], this.heroes[this.victimIndex], false);
                        if (this.heroes[this.victimIndex].hp <= 0) {
                            this.heroes[this.victimIndex].hp = 0;
                            findSprite(this.victimIndex).setMode(7, true);
                        } else {
                            findSprite(this.victimIndex).setMode(4, true);
                        }
                        spawnFloatText(String.valueOf(calcDamage(this.enemies[this.enemyIndex], this.heroes[this.victimIndex], false)), findSprite(this.victimIndex).x, findSprite(this.victimIndex).y, true, 1);
                    }
                    this.awaitingEnemyTurn = true;
                    sprite.setMode(0, true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /* ===== 伤害公式 ===== */

    private int calcDamage(Hero attacker, Hero defender, boolean isSkill) {
        // isSkill picks the magic formula. A skill with power deals (magicAttack + power -
        // magicDefense) / 2, or the undivided value on a critical, never below 0: 120 + 40 - 2 =
        // 158 gives 79, or 158 on a critical. A skill with power 0 deals 0.
        if (isSkill) {
            if (this.pendingSkill.power != 0) {
                if (this.criticalHit)
                    return (attacker.magicAttack + this.pendingSkill.power - defender.magicDefense) * 2 / 2 > 0
                            ? (attacker.magicAttack + this.pendingSkill.power - defender.magicDefense) * 2 / 2 : 0;
                else
                    return (attacker.magicAttack + this.pendingSkill.power - defender.magicDefense) / 2 > 0
                            ? (attacker.magicAttack + this.pendingSkill.power - defender.magicDefense) / 2 : 0;
            } else
                return this.pendingSkill.power;
        } else {
            // enemyTurn decides which side is striking, so it must match the side passed first. A
            // party strike adds attackBonus of activeIndex; an enemy strike meets the victim's
            // defense plus defenseBonus of victimIndex.
            if (!this.enemyTurn) {
                // Example: attack 56, bonus 10 and defense 20 give 46, or 92 on a critical; a
                // negative result becomes 0.
                if (this.criticalHit)
                    return (attacker.attack + this.attackBonus[this.activeIndex] - defender.defense) * 2 > 0
                            ? (attacker.attack + this.attackBonus[this.activeIndex] - defender.defense) * 2 : 0;
                else
                    return attacker.attack + this.attackBonus[this.activeIndex] - defender.defense > 0
                            ? attacker.attack + this.attackBonus[this.activeIndex] - defender.defense : 0;
            } else {
                // A guarding victim takes half: attack 80 against defense 30 plus bonus 10 gives
                // 40, or 20 while guarded.
                if (this.guarded[this.victimIndex]) {
                    if (this.criticalHit)
                        return (attacker.attack - (defender.defense + this.defenseBonus[this.victimIndex])) * 2 / 2 > 0
                                ? (attacker.attack - (defender.defense + this.defenseBonus[this.victimIndex])) * 2 / 2 : 0;
                    else
                        return (attacker.attack - (defender.defense + this.defenseBonus[this.victimIndex])) / 2 > 0
                                ? (attacker.attack - (defender.defense + this.defenseBonus[this.victimIndex])) / 2 : 0;
                } else {
                    if (this.criticalHit)
                        return (attacker.attack - (defender.defense + this.defenseBonus[this.victimIndex])) * 2 > 0
                                ? (attacker.attack - (defender.defense + this.defenseBonus[this.victimIndex])) * 2 : 0;
                    else
                        return attacker.attack - (defender.defense + this.defenseBonus[this.victimIndex]) > 0
                                ? attacker.attack - (defender.defense + this.defenseBonus[this.victimIndex]) : 0;
                }
            }
        }
    }

    /** 施放技能 → 创建特效精灵、扣除法力 */
    private void applySkill(Skill skill, int caster) {
        // A new effect sprite is made on every call: once per cast, since the callers in
        // updateHero skip it while this cast's effect is playing.
        this.effectSprite = new Sprite();
        this.effectSprite.init(0, skill.effectAnimId, 0);
        this.effectSprite.setMode(skill.effectMode, true);
        // Only a hero pays mana here; for skills picked from the list, handleSkillPicker has
        // already checked mp against manaCost. An enemy cast sets flag 1 on the effect sprite
        // instead.
        if (!this.enemyTurn) {
            this.heroes[caster].changeMp(-skill.manaCost);
        } else {
            this.effectSprite.setFlag(1, true);
        }
        // A skill whose shake is 0 sets 10 shake frames, which paint spends on alternating white
        // and black full-screen fills; a skill whose flash is 0 starts the white flash rising from
        // alpha 0.
        if (skill.shake == 0)
            this.shakeFrames = 10;
        if (skill.flash == 0) {
            flashAlpha = 0;
            flashDir = 0;
        }
        // Only single-target casts are positioned here, on the enemy or the ally sprite; area
        // casts are drawn by paint at targetXs and targetYs instead.
        if (this.singleTarget) {
            if (skill.targetType == 0) {
                this.effectSprite.x = findSprite(this.targetIndex + this.heroCount).x;
                this.effectSprite.y = findSprite(this.targetIndex + this.heroCount).y;
                return;
            }
            if (skill.targetType == 1) {
                this.effectSprite.x = findSprite(this.allyIndex).x;
                this.effectSprite.y = findSprite(this.allyIndex).y;
            }
        }
    }

    /** 使用物品: 回复 HP/MP 或解除状态 */
    private void applyItem(Goods item) {
        // rangeType 0 acts on allyIndex only. rangeType 1 applies the same rule to each hero.
        switch (item.rangeType) {
            case 0: {   // 单体物品
                Hero target = this.heroes[this.allyIndex];
                switch (item.effect) {
                    case 0:
                        // Effect 0 restores only living heroes. A dead target still shows "0" so the
                        // player sees that the item had no effect.
                        if (target.hp > 0) {
                            // The hp number is drawn 6 pixels above the sprite's point and the mp
                            // number 6 below in style 3, so both can show at once without
                            // overlapping.
                            if (item.hpRestore > 0) {
                                target.changeHp(item.hpRestore);
                                spawnFloatText(String.valueOf(Math.abs(item.hpRestore)), findSprite(this.allyIndex).x, findSprite(this.allyIndex).y - 6, true, 1);
                            }
                            if (item.mpRestore > 0) {
                                target.changeMp(item.mpRestore);
                                spawnFloatText(String.valueOf(Math.abs(item.mpRestore)), findSprite(this.allyIndex).x, findSprite(this.allyIndex).y + 6, true, 3);
                                return;
                            }
                            return;
                        }
                        if (item.hpRestore > 0)
                            spawnFloatText(String.valueOf(0), findSprite(this.allyIndex).x, findSprite(this.allyIndex).y - 6, true, 1);
                        if (item.mpRestore > 0) {
                            spawnFloatText(String.valueOf(0), findSprite(this.allyIndex).x, findSprite(this.allyIndex).y + 6, true, 3);
                            return;
                        }
                        return;
                    // Effect 1 heals regardless of hp, then returns every living hero to idle so a
                    // revived one stands up.
                    case 1: // 复活类: 死亡角色也能回复
                        if (item.hpRestore > 0) {
                            target.changeHp(item.hpRestore);
                            spawnFloatText(String.valueOf(Math.abs(item.hpRestore)), findSprite(this.allyIndex).x, findSprite(this.allyIndex).y - 6, true, 1);
                        }
                        if (item.mpRestore > 0) {
                            target.changeMp(item.mpRestore);
                            spawnFloatText(String.valueOf(Math.abs(item.mpRestore)), findSprite(this.allyIndex).x, findSprite(this.allyIndex).y + 6, true, 3);
                        }
                        for (int b = 0; b < this.heroes.length; b++) {
                            if (this.heroes[b].hp > 0)
                                findSprite(b).setMode(0, true);
                        }
                        return;
                    // Effects 2, 3 and 4 each clear one matching status, 1, 2 or 3. Effect 5 clears
                    // any status. A mismatch changes nothing.
                    case 2:
                        if (findSprite(this.allyIndex).status == 1) {
                            break;
                        }
                        return;
                    case 3:
                        if (findSprite(this.allyIndex).status == 2) {
                            break;
                        }
                        return;
                    case 4:
                        if (findSprite(this.allyIndex).status == 3) {
                            break;
                        }
                        return;
                    case 5: // 解除任意状态
                        break;
                    default:
                        return;
                }
                // Reached by break from a matching effect 2 to 5; status and its timer are cleared
                // together. Example: effect 3 on a sprite with status 2 clears it, while on a
                // sprite with status 1 nothing changes.
                findSprite(this.allyIndex).status = 0;
                findSprite(this.allyIndex).timer = 0;
                return;
            }
            case 1: {   // 群体物品
                // Each hero is handled by the single-target rules: continue moves on to the next
                // hero, break falls to the status clear below. The group form of effect 1 does not
                // reset poses as the single form does.
                for (int b = 0; b < this.heroCount; b++) {
                    Hero target = this.heroes[b];
                    switch (item.effect) {
                        case 0:
                            if (target.hp > 0) {
                                if (item.hpRestore > 0) {
                                    target.changeHp(item.hpRestore);
                                    spawnFloatText(String.valueOf(Math.abs(item.hpRestore)), findSprite(b).x, findSprite(b).y - 6, true, 1);
                                }
                                if (item.mpRestore > 0) {
                                    target.changeMp(item.mpRestore);
                                    spawnFloatText(String.valueOf(Math.abs(item.mpRestore)), findSprite(b).x, findSprite(b).y + 6, true, 3);
                                }
                                continue;
                            }
                            if (item.hpRestore > 0)
                                spawnFloatText(String.valueOf(0), findSprite(b).x, findSprite(b).y - 6, true, 1);
                            if (item.mpRestore > 0)
                                spawnFloatText(String.valueOf(0), findSprite(b).x, findSprite(b).y + 6, true, 3);
                            continue;
                        case 1:
                            if (item.hpRestore > 0) {
                                target.changeHp(item.hpRestore);
                                spawnFloatText(String.valueOf(Math.abs(item.hpRestore)), findSprite(b).x, findSprite(b).y - 6, true, 1);
                            }
                            if (item.mpRestore > 0) {
                                target.changeMp(item.mpRestore);
                                spawnFloatText(String.valueOf(Math.abs(item.mpRestore)), findSprite(b).x, findSprite(b).y + 6, true, 3);
                            }
                            continue;
                        case 2:
                            if (findSprite(b).status == 1) {
                                break;
                            }
                            continue;
                        case 3:
                            if (findSprite(b).status == 2) {
                                break;
                            }
                            continue;
                        case 4:
                            if (findSprite(b).status == 3) {
                                break;
                            }
                            continue;
                        case 5:
                            break;
                        default:
                            continue;
                    }
                    findSprite(b).status = 0;
                    findSprite(b).timer = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /* ===== 按键处理 ===== */

    /** 战斗键盘事件处理 */
    public final void handleInput() {
        // Dispatches keys by state. States 1, 10 and 11 have no branch, so keys are ignored while
        // an action plays or the enemies act.
        switch (this.state) {
            case 0:   // 指令菜单
                // Key 176 runs the highlighted command.
                if (GameCanvas.isKeyPressed(176)) {
                    executeCommand(this.menuIndex);
                    return;
                } else if (GameCanvas.isKeyPressed(0x0402)) {
                    if (this.menuIndex == 0 || this.menuIndex == 1 || this.menuIndex == 5) {
                        this.menuIndex = 4;
                        return;
                    } else if (this.menuIndex == 2) {
                        this.menuIndex++;
                        return;
                    } else if (this.menuIndex == 3) {
                        this.menuIndex++;
                        return;
                    } else if (this.menuIndex == 4) {
                        this.menuIndex = 2;
                        return;
                    }
                } else if (GameCanvas.isKeyPressed(0x0201)) {
                    if (this.menuIndex == 0 || this.menuIndex == 1 || this.menuIndex == 5) {
                        this.menuIndex = 2;
                        return;
                    } else if (this.menuIndex == 2) {
                        this.menuIndex = 4;
                        return;
                    } else if (this.menuIndex == 3) {
                        this.menuIndex--;
                        return;
                    } else if (this.menuIndex == 4) {
                        this.menuIndex--;
                        return;
                    }
                } else if (GameCanvas.isKeyPressed(0x0104)) {
                    if (this.menuIndex == 0) {
                        this.menuIndex = menuLabels.length - 1;
                        return;
                    } else if (this.menuIndex == 1) {
                        this.menuIndex--;
                        return;
                    } else if (this.menuIndex == 2) {
                        this.menuIndex = 1;
                        return;
                    } else if (this.menuIndex == 3) {
                        this.menuIndex = 1;
                        return;
                    } else if (this.menuIndex == 4) {
                        this.menuIndex = 1;
                        return;
                    } else if (this.menuIndex == menuLabels.length - 1) {
                        this.menuIndex = 3;
                        return;
                    }
                } else if (GameCanvas.isKeyPressed(0x0808)) {
                    if (this.menuIndex == 0) {
                        this.menuIndex = 1;
                        return;
                    } else if (this.menuIndex == 1) {
                        this.menuIndex = 3;
                        return;
                    } else if (this.menuIndex == 2) {
                        this.menuIndex = menuLabels.length - 1;
                        return;
                    } else if (this.menuIndex == 4) {
                        this.menuIndex = menuLabels.length - 1;
                        return;
                    } else if (this.menuIndex == 3) {
                        this.menuIndex = menuLabels.length - 1;
                        return;
                    } else if (this.menuIndex == menuLabels.length - 1) {
                        this.menuIndex = 0;
                        return;
                    }
                }
                break;
            case 4:   // 选择敌方目标
                handleTargetSelect();
                return;
            case 5:   // 选择己方目标
                handleAllySelect();
                return;
            case 6:
                handleSkillPicker();
                return;
            case 7:
                handleItemPicker();
                return;
            case 8:   // 结算
                handleResult();
                return;
            case 9:   // 商店
                handleShop();
                return;
            case 12:   // 弹窗
                closeDialog();
                return;
            case 13:
                handleRevivePrompt();
                break;
            default:
                break;
        }
    }

    /** 回到指令菜单 */
    private void resumeCommand() {
        // advanceTurn re-judges the battle after the party has been refilled, and leaves state 0
        // in place unless the battle is over or it is the enemy's turn.
        this.state = 0;
        advanceTurn();
    }

    /** 战斗失败 → 结算界面 */
    private void enterDefeatState() {
        // Result phase 1 is the defeat page; confirming it in handleResult calls game.startPhase.
        this.state = 0;
        this.battleOver = true;
        this.resultPhase = 1;
        this.battleResult = 3;
        this.state = 8;
    }

    /** 打开战斗商店 */
    private void openShop() {
        // The shop opens on its first item and shows that item's description in the scrolling top
        // message.
        this.shopIndex = 0;
        showMessage(shopDescriptions[this.shopIndex]);
        this.state = 9;
    }

    /** 战斗商店按键处理 */
    private void handleShop() {
        // A purchase refills living heroes (shopIndex 0 gives hp and mp, 1 mp only), deducts the
        // price and returns to the menu. It starts no action, so the same hero still picks a
        // command afterwards.
        if (GameCanvas.isKeyPressed(176)) {
            if (GameCanvas.coins >= shopPrices[this.shopIndex]) {
                GameCanvas.addMessage("\u8d2d\u4e70\u6210\u529f");
                for (int i = 0; i < this.heroCount; i++) {
                    if (this.heroes[i].hp > 0) {
                        // shopIndex=0 满血满魔, shopIndex=1 只满魔
                        if (this.shopIndex == 0) {
                            this.heroes[i].changeHp(this.heroes[i].maxHp);
                        }
                        this.heroes[i].changeMp(this.heroes[i].maxMp);
                    }
                }
                GameCanvas.addCoins(-shopPrices[this.shopIndex], false);
                this.state = 0;
                return;
            }
            showMessage("\u91d1\u94b1\u4e0d\u8db3");
            return;
        }
        if (GameCanvas.isKeyPressed(0x0040)) {
            // 取消
            this.state = 0;
            return;
        }
        if (GameCanvas.isKeyPressed(0x090c)) {
            // 1 - shopIndex toggles between the two items, 0 to 1 and 1 to 0.
            this.shopIndex = 1 - this.shopIndex;
            showMessage(shopDescriptions[this.shopIndex]);
        }
    }

    /* ===== 弹窗 ===== */

    /** 弹出提示对话框 */
    private void showDialog(String msg) {
        // prevState records the state shown before the dialog so closeDialog can restore it.
        dialogText = msg;
        dialogH = GameCanvas.lineHeight + 10;
        dialogW = 320;
        dialogX = 320 - GameCanvas.textFont.stringWidth(msg) >> 1;
        dialogY = 120 - dialogH / 2;
        this.prevState = this.state;
        this.state = 12;
    }

    /** 渲染弹窗对话框 */
    private static void drawDialog(Graphics g) {
        // The box spans the full width at dialogY, and the text sits 5 pixels below its top edge
        // at the centred dialogX.
        GameCanvas.drawFramedBox(g, GameCanvas.loadImage(62),
                0, dialogY, dialogW, dialogH,
                7160099, 16711552);
        GameCanvas.drawShadowText(g, dialogText, dialogX, dialogY + 5);
    }

    /** 关闭对话框 */
    private void closeDialog() {
        // Only key 176 closes the dialog; every other key leaves it open.
        if (GameCanvas.isKeyPressed(176)) {
            this.state = this.prevState;
        }
    }

    // ================================================================
    // 指令选择
    // ================================================================

    /** 根据指令编号分发处理 */
    private void executeCommand(int cmd) {
        switch (cmd) {
            case 0:   // 花费金钱的全体技能
                // The coin command pays 2000 at once, before a target is picked, and uses skill 34
                // against every enemy.
                if (GameCanvas.coins >= 2000) {
                    GameCanvas.coins -= 2000;
                    this.singleTarget = false;
                    this.selectedSkill = GameCanvas.skills[34];
                    openTargetSelect();
                    return;
                }
                GameCanvas.addMessage("\u91d1\u94b1\u4e0d\u8db3.5\u952e\u7ee7\u7eed");
                return;
            case 1:   // 防御
                // Guard marks the active hero and enters state 11. paint counts 16 frames there
                // and then sets awaitingTurn, so updateHero's mode-0 pause hands the turn on; the
                // flag halves enemy damage until startNewRound clears it.
                this.frameCounter = 0;
                this.state = 11;
                this.guarded[this.activeIndex] = true;
                break;
            case 2:   // 法术
                // skillPhase 0 makes paint wait one frame before it starts drawing the spell
                // effect.
                this.skillPhase = 0;
                openSkillPicker();
                return;
            case 3:   // 攻击
                this.singleTarget = true;
                openTargetSelect();
                return;
            case 4:   // 物品
                openItemPicker();
                return;
            case 5:   // 商城
                openShop();
                return;
            default:
                break;
        }
    }

    /** 打开敌方目标选择 */
    private void openTargetSelect() {
        this.state = 4;
    }

    private void cancelTargetSelect() {
        this.state = 0;
    }

    /** 敌方目标选择按键处理 */
    private void handleTargetSelect() {
        // Key 64 backs out of target selection to the command menu.
        if (GameCanvas.isKeyPressed(64)) {
            cancelTargetSelect();
            return;
        }
        if (GameCanvas.isKeyPressed(176)) {
            // An attack first rolls a miss against the enemy's dexterity. A hit rolls a critical
            // from the hero's agility and spirit and restarts the hit sprite. Either way the hero
            // winds up in mode 8, and state 1 leaves the rest to updateHero.
            if (this.menuIndex == 3) {
                // 攻击
                if (rollMiss(this.enemies[this.targetIndex])) {
                    this.missed = true;
                } else {
                    // An enemy's miss leaves missed set; a hit roll clears it.
                    this.missed = false;
                    if (rollCritical(this.heroes[this.activeIndex])) {
                        this.criticalHit = true;
                    }
                    this.hitSprite.setMode(0, true);
                }
                findSprite(this.activeIndex).setMode(8, true);
                this.state = 1;
                return;
            }
            if (this.menuIndex == 2) {
                this.pendingSkill = this.selectedSkill;
                // A skill rolls resistance from the enemy's luck. blocked only hides the hit
                // sprite in paint; calcDamage does not read it.
                if (rollResist(this.enemies[this.targetIndex])) {
                    this.blocked = true;
                } else {
                    if (rollCritical(this.heroes[this.activeIndex])) {
                        this.criticalHit = true;
                    }
                    if (this.singleTarget) {
                        this.hitSprite.setMode(0, true);
                    } else {
                        this.hitSprite.setMode(1, true);
                    }
                }
                findSprite(this.activeIndex).setMode(8, true);
                // For an area skill, the living enemies' positions are recorded in slot order.
                // With three enemies and enemy 1 dead: targetXs {82, 92}, targetYs {78, 183}.
                if (!this.singleTarget) {
                    this.targetXs = new int[countLivingEnemies()];
                    this.targetYs = new int[countLivingEnemies()];
                    int cnt = 0;
                    for (int im = this.heroCount; im < this.spriteList.length; im++) {
                        Sprite s = findSprite(im);
                        if (!s.hasFlag(64)) {
                            cnt++;
                            this.targetXs[cnt - 1] = s.x;
                            this.targetYs[cnt - 1] = s.y;
                        }
                    }
                }
                this.state = 1;
                return;
            }
            // The coin-paid skill skips both the resistance roll and the critical roll.
            if (this.menuIndex == 0) {
                this.pendingSkill = this.selectedSkill;
                if (this.singleTarget) {
                    this.hitSprite.setMode(0, true);
                } else {
                    this.hitSprite.setMode(1, true);
                }
                findSprite(this.activeIndex).setMode(8, true);
                if (!this.singleTarget) {
                    this.targetXs = new int[countLivingEnemies()];
                    this.targetYs = new int[countLivingEnemies()];
                    int cnt = 0;
                    for (int im = this.heroCount; im < this.spriteList.length; im++) {
                        Sprite s = findSprite(im);
                        if (!s.hasFlag(64)) {
                            cnt++;
                            this.targetXs[cnt - 1] = s.x;
                            this.targetYs[cnt - 1] = s.y;
                        }
                    }
                }
                this.state = 1;
                return;
            }
        } else if (GameCanvas.isKeyPressed(0x0104)) {
            if (this.singleTarget) {
                switch (this.enemyCount) {
                    case 1:
                        return;
                    case 2:
                        if (this.targetIndex == 0) {
                            if (this.enemies[1].hp > 0) {
                                this.targetIndex = 1;
                                return;
                            }
                            break;
                        }
                        if (this.targetIndex == 1 && this.enemies[0].hp > 0) {
                            this.targetIndex = 0;
                            return;
                        }
                        break;
                    case 3:
                        if (this.targetIndex == 0) {
                            if (this.enemies[2].hp > 0)
                                this.targetIndex = 2;
                            else if (this.enemies[1].hp > 0)
                                this.targetIndex = 1;
                        } else if (this.targetIndex == 1) {
                            if (this.enemies[0].hp > 0)
                                this.targetIndex = 0;
                            else if (this.enemies[2].hp > 0)
                                this.targetIndex = 2;
                        } else {
                            if (this.enemies[1].hp > 0)
                                this.targetIndex = 1;
                            else if (this.enemies[0].hp > 0)
                                this.targetIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (GameCanvas.isKeyPressed(0x0808) && this.singleTarget) {
            switch (this.enemyCount) {
                case 1:
                    return;
                case 2:
                    if (this.targetIndex == 0) {
                        if (this.enemies[1].hp > 0) {
                            this.targetIndex = 1;
                            return;
                        }
                        break;
                    }
                    if (this.targetIndex == 1 && this.enemies[0].hp > 0) {
                        this.targetIndex = 0;
                        return;
                    }
                    break;
                case 3:
                    if (this.targetIndex == 0) {
                        if (this.enemies[1].hp > 0)
                            this.targetIndex = 1;
                        else if (this.enemies[2].hp > 0)
                            this.targetIndex = 2;
                    } else if (this.targetIndex == 1) {
                        if (this.enemies[2].hp > 0)
                            this.targetIndex = 2;
                        else if (this.enemies[0].hp > 0)
                            this.targetIndex = 0;
                    } else {
                        if (this.enemies[0].hp > 0)
                            this.targetIndex = 0;
                        else if (this.enemies[1].hp > 0)
                            this.targetIndex = 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** 是否暴击 */
    private static boolean rollCritical(Hero attacker) {
        // randomInRange(0, 0, 100) is compared with "<=", so even a stat sum of 0 can still roll a
        // critical whenever the roll comes out as 0. For example, agility 30 plus spirit 45 gives
        // 75 / 25 = 3, a threshold of 3.
        return GameCanvas.randomInRange(0, 0, 100)
                <= (attacker.agility + attacker.spirit) / 25;
    }

    /** 是否闪避普通攻击 */
    private static boolean rollMiss(Hero defender) {
        // The miss threshold is dexterity / 12 with integer division. For example, dexterity 60
        // gives a threshold of 5.
        return GameCanvas.randomInRange(0, 0, 100)
                <= defender.dexterity / 12;
    }

    /** 是否抵挡技能 */
    private static boolean rollResist(Hero defender) {
        // Resistance works like rollMiss with a threshold of luck / 15: luck 45 gives 3.
        return GameCanvas.randomInRange(0, 0, 100)
                <= defender.luck / 15;
    }

    private void cancelAllySelect() {
        this.state = 0;
    }

    /** 己方目标选择按键处理（法术/物品） */
    private void handleAllySelect() {
        // Key 64 backs out of ally selection to the command menu.
        if (GameCanvas.isKeyPressed(64)) {
            cancelAllySelect();
            return;
        }
        if (GameCanvas.isKeyPressed(176)) {
            // Confirm starts an ally-side skill. Both single-target paths, and the area path
            // below, start the cast with the same two choices: animMode 0 casts at once with pose
            // 3, any other animMode plays that action first.
            if (this.menuIndex == 2) {
                this.pendingSkill = this.selectedSkill;
                if (this.singleTarget) {
                    // Casting a single-target party skill on a fallen hero is allowed only when
                    // livingOnly is 0. Otherwise it is cancelled with a dialog.
                    if (this.heroes[this.allyIndex].hp <= 0) {
                        if (this.pendingSkill.livingOnly == 0) {
                            Renderable actor = findSprite(this.activeIndex);
                            if (this.pendingSkill.animMode == 0) {
                                applySkill(this.pendingSkill, this.activeIndex);
                                actor.startAction(3, true, false);
                            } else {
                                actor.startAction(this.pendingSkill.animMode, true, false);
                            }
                            this.state = 1;
                            return;
                        }
                        this.pendingSkill = null;
                        cancelAllySelect();
                        showDialog("\u65e0\u6548\u64cd\u4f5c");
                        return;
                    }
                    Renderable actor = findSprite(this.activeIndex);
                    if (this.pendingSkill.animMode == 0) {
                        applySkill(this.pendingSkill, this.activeIndex);
                        actor.startAction(3, true, false);
                    } else {
                        actor.startAction(this.pendingSkill.animMode, true, false);
                    }
                    this.state = 1;
                    return;
                }
                // An area skill records the positions of heroes not flagged 64, in slot order, for
                // paint to draw the effect at.
                Renderable actor = findSprite(this.activeIndex);
                if (this.pendingSkill.animMode == 0) {
                    applySkill(this.pendingSkill, this.activeIndex);
                    actor.startAction(3, true, false);
                } else {
                    actor.startAction(this.pendingSkill.animMode, true, false);
                }
                // 记录所有存活己方坐标
                this.targetXs = new int[countLivingHeroes()];
                this.targetYs = new int[countLivingHeroes()];
                int cnt = 0;
                for (int i = 0; i < this.heroCount; i++) {
                    Sprite s = findSprite(i);
                    if (!s.hasFlag(64)) {
                        cnt++;
                        this.targetXs[cnt - 1] = s.x;
                        this.targetYs[cnt - 1] = s.y;
                    }
                }
                this.state = 1;
                return;
            }
            // The hp check runs after applyItem. A single-target item is used up only when its
            // target is alive afterwards, so a revive that lifted the target above 0 is consumed
            // while an effect-0 item on a fallen hero is kept. A rangeType-1 item is always
            // removed.
            if (this.menuIndex == 4) {
                applyItem(GameCanvas.shownList.current());
                if (GameCanvas.shownList.current().rangeType == 0) {
                    if (this.heroes[this.allyIndex].hp > 0) {
                        GameCanvas.inventory.removeItem(GameCanvas.shownList.current());
                        // The item list is rebuilt after a removal so that the shownList cursor
                        // points at a valid entry.
                        GameCanvas.showList(GameCanvas.inventory.itemsOfTypes(new int[]{0}), 3, 25);
                    }
                } else if (GameCanvas.shownList.current().rangeType == 1) {
                    GameCanvas.inventory.removeItem(GameCanvas.shownList.current());
                    GameCanvas.showList(GameCanvas.inventory.itemsOfTypes(new int[]{0}), 3, 25);
                }
                // With awaitingTurn set, updateHero's mode-0 branch hands the turn on after its
                // 21-frame pause, so using an item costs the hero's action.
                this.awaitingTurn = true;
                this.state = 1;
                return;
            }
        } else if (GameCanvas.isKeyPressed(0x0808)) {
            if (this.selectedSkill != null) {
                if (this.menuIndex == 4) {
                    if (GameCanvas.shownList.current().effect == 1) {
                        // Effect 1 items and livingOnly 0 skills cycle through every hero, including
                        // dead ones. Other targets skip heroes with hp 0.
                        this.allyIndex = (this.allyIndex + 1) % this.heroCount;
                        return;
                    }
                    if (this.singleTarget) {
                        switch (this.heroCount) {
                            case 1:
                                return;
                            case 2:
                                if (this.allyIndex == 0) {
                                    if (this.heroes[1].hp > 0) this.allyIndex++;
                                    else this.allyIndex = 0;
                                } else if (this.allyIndex == 1 && this.heroes[0].hp > 0) this.allyIndex = 0;
                                break;
                            case 3:
                                if (this.allyIndex == 0) {
                                    if (this.heroes[2].hp > 0) this.allyIndex = 2;
                                    else if (this.heroes[1].hp > 0) this.allyIndex = 1;
                                    else this.allyIndex = 0;
                                } else if (this.allyIndex == 1) {
                                    if (this.heroes[0].hp > 0) this.allyIndex = 0;
                                    else if (this.heroes[2].hp > 0) this.allyIndex = 2;
                                    else this.allyIndex = 1;
                                } else if (this.allyIndex == 2) {
                                    if (this.heroes[1].hp > 0) this.allyIndex = 1;
                                    else if (this.heroes[0].hp > 0) this.allyIndex = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                } else if (this.menuIndex == 2) {
                    if (this.selectedSkill.livingOnly == 0) {
                        this.allyIndex = (this.allyIndex + 1) % this.heroCount;
                        return;
                    }
                    if (this.singleTarget) {
                        switch (this.heroCount) {
                            case 1:
                                return;
                            case 2:
                                if (this.allyIndex == 0) {
                                    if (this.heroes[1].hp > 0) this.allyIndex++;
                                    else this.allyIndex = 0;
                                } else if (this.allyIndex == 1 && this.heroes[0].hp > 0) this.allyIndex = 0;
                                break;
                            case 3:
                                if (this.allyIndex == 0) {
                                    if (this.heroes[2].hp > 0) this.allyIndex = 2;
                                    else if (this.heroes[1].hp > 0) this.allyIndex = 1;
                                    else this.allyIndex = 0;
                                } else if (this.allyIndex == 1) {
                                    if (this.heroes[0].hp > 0) this.allyIndex = 0;
                                    else if (this.heroes[2].hp > 0) this.allyIndex = 2;
                                    else this.allyIndex = 1;
                                } else if (this.allyIndex == 2) {
                                    if (this.heroes[1].hp > 0) this.allyIndex = 1;
                                    else if (this.heroes[0].hp > 0) this.allyIndex = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                }
            } else if (this.menuIndex == 4) {
                if (GameCanvas.shownList.current().effect == 1) {
                    this.allyIndex = (this.allyIndex + 1) % this.heroCount;
                    return;
                }
                if (this.singleTarget) {
                    switch (this.heroCount) {
                        case 1:
                            return;
                        case 2:
                            if (this.allyIndex == 0) {
                                if (this.heroes[1].hp > 0) this.allyIndex++;
                                else this.allyIndex = 0;
                            } else if (this.allyIndex == 1 && this.heroes[0].hp > 0) this.allyIndex = 0;
                            break;
                        case 3:
                            if (this.allyIndex == 0) {
                                if (this.heroes[2].hp > 0) this.allyIndex = 2;
                                else if (this.heroes[1].hp > 0) this.allyIndex = 1;
                                else this.allyIndex = 0;
                            } else if (this.allyIndex == 1) {
                                if (this.heroes[0].hp > 0) this.allyIndex = 0;
                                else if (this.heroes[2].hp > 0) this.allyIndex = 2;
                                else this.allyIndex = 1;
                            } else if (this.allyIndex == 2) {
                                if (this.heroes[1].hp > 0) this.allyIndex = 1;
                                else if (this.heroes[0].hp > 0) this.allyIndex = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            } else if (this.singleTarget) {
                switch (this.heroCount) {
                    case 1:
                        return;
                    case 2:
                        if (this.allyIndex == 0) {
                            if (this.heroes[1].hp > 0)
                                this.allyIndex++;
                            else
                                this.allyIndex = 0;
                        } else if (this.allyIndex == 1) {
                            if (this.heroes[0].hp > 0)
                                this.allyIndex = 0;
                        }
                        break;
                    case 3:
                        if (this.allyIndex == 0) {
                            if (this.heroes[2].hp > 0)
                                this.allyIndex = 2;
                            else if (this.heroes[1].hp > 0)
                                this.allyIndex = 1;
                            else
                                this.allyIndex = 0;
                        } else if (this.allyIndex == 1) {
                            if (this.heroes[0].hp > 0)
                                this.allyIndex = 0;
                            else if (this.heroes[2].hp > 0)
                                this.allyIndex = 2;
                            else
                                this.allyIndex = 1;
                        } else if (this.allyIndex == 2) {
                            if (this.heroes[1].hp > 0)
                                this.allyIndex = 1;
                            else if (this.heroes[0].hp > 0)
                                this.allyIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (GameCanvas.isKeyPressed(0x0104)) {
            if (this.selectedSkill != null) {
                if (this.menuIndex == 4) {
                    if (GameCanvas.shownList.current().effect == 1) {
                        if (--this.allyIndex < 0) {
                            this.allyIndex = this.heroCount - 1;
                            return;
                        }
                    } else if (this.singleTarget) {
                        switch (this.heroCount) {
                            case 1:
                                return;
                            case 2:
                                if (this.allyIndex == 0) {
                                    if (this.heroes[1].hp > 0)
                                        this.allyIndex++;
                                    else
                                        this.allyIndex = 0;
                                } else if (this.allyIndex == 1)
                                    this.allyIndex = 0;
                                break;
                            case 3:
                                if (this.allyIndex == 0) {
                                    if (this.heroes[1].hp > 0)
                                        this.allyIndex++;
                                    else if (this.heroes[2].hp > 0)
                                        this.allyIndex = 2;
                                    else
                                        this.allyIndex = 0;
                                } else if (this.allyIndex == 1) {
                                    if (this.heroes[2].hp > 0)
                                        this.allyIndex++;
                                    else
                                        this.allyIndex = 0;
                                } else if (this.allyIndex == 2) {
                                    if (this.heroes[0].hp > 0)
                                        this.allyIndex = 0;
                                    else if (this.heroes[1].hp > 0)
                                        this.allyIndex = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                } else if (this.menuIndex == 2) {
                    if (this.selectedSkill.livingOnly == 0) {
                        if (--this.allyIndex < 0) {
                            this.allyIndex = this.heroCount - 1;
                            return;
                        }
                    } else if (this.singleTarget) {
                        switch (this.heroCount) {
                            case 1:
                                return;
                            case 2:
                                if (this.allyIndex == 0) {
                                    if (this.heroes[1].hp > 0)
                                        this.allyIndex++;
                                    else
                                        this.allyIndex = 0;
                                } else if (this.allyIndex == 1)
                                    this.allyIndex = 0;
                                break;
                            case 3:
                                if (this.allyIndex == 0) {
                                    if (this.heroes[1].hp > 0)
                                        this.allyIndex++;
                                    else if (this.heroes[2].hp > 0)
                                        this.allyIndex = 2;
                                    else
                                        this.allyIndex = 0;
                                } else if (this.allyIndex == 1) {
                                    if (this.heroes[2].hp > 0)
                                        this.allyIndex++;
                                    else
                                        this.allyIndex = 0;
                                } else if (this.allyIndex == 2) {
                                    if (this.heroes[0].hp > 0)
                                        this.allyIndex = 0;
                                    else if (this.heroes[1].hp > 0)
                                        this.allyIndex = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                }
            } else if (this.menuIndex == 4) {
                if (GameCanvas.shownList.current().effect == 1) {
                    if (--this.allyIndex < 0) {
                        this.allyIndex = this.heroCount - 1;
                        return;
                    }
                } else if (this.singleTarget) {
                    switch (this.heroCount) {
                        case 1:
                            return;
                        case 2:
                            if (this.allyIndex == 0) {
                                if (this.heroes[1].hp > 0)
                                    this.allyIndex++;
                                else
                                    this.allyIndex = 0;
                            } else if (this.allyIndex == 1)
                                this.allyIndex = 0;
                            break;
                        case 3:
                            if (this.allyIndex == 0) {
                                if (this.heroes[1].hp > 0)
                                    this.allyIndex++;
                                else if (this.heroes[2].hp > 0)
                                    this.allyIndex = 2;
                                else
                                    this.allyIndex = 0;
                            } else if (this.allyIndex == 1) {
                                if (this.heroes[2].hp > 0)
                                    this.allyIndex++;
                                else
                                    this.allyIndex = 0;
                            } else if (this.allyIndex == 2) {
                                if (this.heroes[0].hp > 0)
                                    this.allyIndex = 0;
                                else if (this.heroes[1].hp > 0)
                                    this.allyIndex = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            } else if (this.singleTarget) {
                switch (this.heroCount) {
                    case 1:
                        return;
                    case 2:
                        if (this.allyIndex == 0) {
                            if (this.heroes[1].hp > 0)
                                this.allyIndex++;
                            else
                                this.allyIndex = 0;
                        } else if (this.allyIndex == 1)
                            this.allyIndex = 0;
                        break;
                    case 3:
                        if (this.allyIndex == 0) {
                            if (this.heroes[1].hp > 0)
                                this.allyIndex++;
                            else if (this.heroes[2].hp > 0)
                                this.allyIndex = 2;
                            else
                                this.allyIndex = 0;
                        } else if (this.allyIndex == 1) {
                            if (this.heroes[2].hp > 0)
                                this.allyIndex++;
                            else
                                this.allyIndex = 0;
                        } else if (this.allyIndex == 2) {
                            if (this.heroes[0].hp > 0)
                                this.allyIndex = 0;
                            else if (this.heroes[1].hp > 0)
                                this.allyIndex = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // ================================================================
    // 法术选择
    // ================================================================

    private void openSkillPicker() {
        // State 6 routes keys to handleSkillPicker and makes paint draw the panel; the cursor
        // always starts on the first skill.
        this.skillPickerOpen = true;
        this.skillCursor = 0;
        this.state = 6;
    }

    private void closeSkillPicker() {
        this.skillPickerOpen = false;
        this.state = 0;
    }

    /** 渲染技能选择弹窗 */
    private void drawSkillPanel(Graphics g, Image panelBg, Image itemBg) {
        // Panel frames are drawn only for images that loaded. The title graphic uses frame 2 here
        // and frame 1 in the item panel, and the list below shows five lines of the active hero's
        // skills, with -1 as the last argument when the list is empty.
        if (panelBg != null)
            GameCanvas.drawFramedBox(g, panelBg, 75, 16, 175, 205, 7160099, 16711552);
        if (itemBg != null) {
            GameCanvas.drawFramedBox(g, itemBg, 80, 21, 165, 26, 16768926, -1);
            GameCanvas.drawFramedBox(g, itemBg, 80, 51, 165, 165, 16768926, -1);
        }
        GameCanvas.drawFrame(g, 0, GameCanvas.loadImage(80), 90, 29, 0, 0, 39, 11);
        GameCanvas.drawFrame(g, 2, GameCanvas.loadImage(80), 187, 29, 0, 0, 39, 11);

        // 技能列表
        GameCanvas.drawVectorList(g, 85, 66, 150, 5 * GameCanvas.lineHeight,
                7160099, 16513520, this.skillCursor, this.heroes[this.activeIndex].skillList, this.heroes[this.activeIndex].skillList.size(),
                this.heroes[this.activeIndex].skillList.isEmpty() ? -1 : 0);
    }

    /** 技能选择按键处理 */
    private void handleSkillPicker() {
        if (GameCanvas.isKeyPressed(64)) {
            closeSkillPicker();
            GameCanvas.endKeyFrame();
            return;
        }
        if (GameCanvas.isKeyPressed(176)) {
            // An empty skill list ignores confirm, and the down key below.
            if (!this.heroes[this.activeIndex].skillList.isEmpty()) {
                Skill skill = (Skill) this.heroes[this.activeIndex].skillList.elementAt(this.skillCursor);
                // mp is checked against manaCost here but only deducted when applySkill runs.
                // rangeType 0 selects one target and 1 all of them; enemy-side skills then go to
                // state 4.
                if (skill.targetType == 0) {   // 对敌方
                    if (this.heroes[this.activeIndex].mp >= skill.manaCost) {
                        if (skill.rangeType == 0) {
                            this.singleTarget = true;
                        } else if (skill.rangeType == 1) {
                            this.singleTarget = false;
                        }
                        this.selectedSkill = skill;
                        this.skillPickerOpen = false;
                        this.state = 4;
                    } else {
                        showDialog("\u6ca1\u6709\u8db3\u591f\u7684\u6cd5\u529b");
                    }
                } else if (skill.targetType == 1) {   // 对己方
                    if (this.heroes[this.activeIndex].mp >= skill.manaCost) {
                        if (skill.rangeType == 0) {
                            this.singleTarget = true;
                        } else if (skill.rangeType == 1) {
                            this.singleTarget = false;
                        }
                        this.selectedSkill = skill;
                        this.skillPickerOpen = false;
                        // Before ally selection opens, allyIndex is moved one step by the down-key
                        // rule, which lands on a living hero whenever there is one.
                        switch (this.heroCount) {
                            case 2:
                                if (this.allyIndex == 0) {
                                    if (this.heroes[1].hp > 0) this.allyIndex++;
                                    else this.allyIndex = 0;
                                } else if (this.allyIndex == 1 && this.heroes[0].hp > 0) this.allyIndex = 0;
                                break;
                            case 3:
                                if (this.allyIndex == 0) {
                                    if (this.heroes[2].hp > 0) this.allyIndex = 2;
                                    else if (this.heroes[1].hp > 0) this.allyIndex = 1;
                                    else this.allyIndex = 0;
                                } else if (this.allyIndex == 1) {
                                    if (this.heroes[0].hp > 0) this.allyIndex = 0;
                                    else if (this.heroes[2].hp > 0) this.allyIndex = 2;
                                    else this.allyIndex = 1;
                                } else if (this.allyIndex == 2) {
                                    if (this.heroes[1].hp > 0) this.allyIndex = 1;
                                    else if (this.heroes[0].hp > 0) this.allyIndex = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        this.state = 5;
                    } else {
                        showDialog("\u6ca1\u6709\u8db3\u591f\u7684\u6cd5\u529b");
                    }
                }
                // The flash is reset to alpha 0, rising, ready for the coming cast.
                flashAlpha = 0;
                flashDir = 0;
                return;
            }
        } else if (GameCanvas.isKeyPressed(0x0104)) {
            // The up key wraps from the first skill to the last.
            if (--this.skillCursor < 0) {
                this.skillCursor = this.heroes[this.activeIndex].skillList.size() - 1;
                return;
            }
        } else if (GameCanvas.isKeyPressed(0x0808) && !this.heroes[this.activeIndex].skillList.isEmpty()) {
            // The down key wraps via modulo, and an empty list leaves the cursor alone.
            this.skillCursor = (byte) ((this.skillCursor + 1) % this.heroes[this.activeIndex].skillList.size());
        }
    }

    // ================================================================
    // 物品选择
    // ================================================================

    /** 打开物品选择弹窗 */
    private void openItemPicker() {
        this.itemPickerOpen = true;
        // Lists inventory items of type 0 into GameCanvas.shownList, which the item panel, the
        // confirm handlers and applyItem all read from.
        GameCanvas.showList(GameCanvas.inventory.itemsOfTypes(new int[]{0}), 3, 25);
        if (!GameCanvas.shownList.isEmpty())
            showMessage("\u9009\u62e9\u7269\u54c1");
        else
            showMessage("\u65e0\u7269\u54c1");
        this.state = 7;
    }

    private void closeItemPicker() {
        this.itemPickerOpen = false;
        this.state = 0;
    }

    /** 渲染物品选择弹窗 */
    private static void drawItemPanel(Graphics g, Image panelBg, Image itemBg) {
        if (panelBg != null)
            GameCanvas.drawFramedBox(g, panelBg, 75, 16, 175, 205, 7160099, 16711552);
        if (itemBg != null) {
            GameCanvas.drawFramedBox(g, itemBg, 80, 21, 165, 26, 16768926, -1);
            GameCanvas.drawFramedBox(g, itemBg, 80, 51, 165, 165, 16768926, -1);
        }
        GameCanvas.drawFrame(g, 0, GameCanvas.loadImage(80), 90, 29, 0, 0, 39, 11);
        GameCanvas.drawFrame(g, 1, GameCanvas.loadImage(80), 187, 29, 0, 0, 39, 11);

        // 物品列表
        if (GameCanvas.shownList.isEmpty()) {
            GameCanvas.drawVectorList(g, 85, 66, 150, 6 * GameCanvas.lineHeight,
                    7160099, 16513520, GameCanvas.shownList.cursor, GameCanvas.shownList.itemList, GameCanvas.shownList.count, -1);
            return;
        }
        GameCanvas.drawVectorList(g, 85, 66, 150, 6 * GameCanvas.lineHeight,
                7160099, 16513520, GameCanvas.shownList.cursor, GameCanvas.shownList.itemList, GameCanvas.shownList.count, 1);
    }

    /** 物品选择按键处理 */
    private void handleItemPicker() {
        if (GameCanvas.isKeyPressed(64)) {
            closeItemPicker();
            return;
        }
        // Confirm on a non-empty list moves to ally selection in state 5; rangeType 0 targets one
        // hero, any other value all of them.
        if (GameCanvas.isKeyPressed(176)) {
            if (!GameCanvas.shownList.isEmpty()) {
                if (GameCanvas.shownList.current().rangeType == 0) {   // 单体物品
                    this.itemPickerOpen = false;
                    this.singleTarget = true;
                    this.state = 5;
                    return;
                }
                this.itemPickerOpen = false;
                this.singleTarget = false;
                this.state = 5;
                return;
            }
        } else {
            // Any key other than cancel and confirm is passed to shownList.update.
            GameCanvas.shownList.update();
        }
    }

    /* ===== 查找/计数 ===== */

    private Sprite findSprite(int id) {
        // Linear search by slot rather than by index; returns null when no sprite has that slot.
        for (int ii = 0; ii < this.spriteList.length; ii++)
            if (this.spriteList[ii].slot == id) return this.spriteList[ii];
        return null;
    }

    /**
     * Counts enemies by flag 64, not by hp, so an enemy at 0 hp still counts as living until
     * advanceTurn flags it.
     */
    private int countLivingEnemies() {
        int count = 0;
        for (int b = this.heroCount; b < this.heroCount + this.enemyCount; b++) {
            if (!findSprite(b).hasFlag(64))
                count++;
        }
        return count;
    }

    /**
     * Heroes are counted by hp, so a revived hero counts again at once.
     */
    private int countLivingHeroes() {
        int count = 0;
        for (int b = 0; b < this.heroCount; b++) {
            if (this.heroes[b].hp > 0)
                count++;
        }
        return count;
    }

    // ================================================================
    // 渲染
    // ================================================================

    /** 渲染背景、提示文字和己方状态栏 */
    private void drawScene(Graphics g) {
        GameCanvas.fillScreen(g, 0);
        // The background is drawn at y 20; anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(GameCanvas.loadImage(this.mapIds[this.mapIndex]), 0, 20, 20);
        drawBars(g);
        if (this.messageText != null) {
            // Text wider than the 312-pixel clip scrolls 3 pixels a frame and restarts at x 320
            // once wholly past the left edge; a 400-pixel message restarts when its x drops below
            // -396.
            if (GameCanvas.textFont.stringWidth(this.messageText) > 312) {
                if (this.textScrollX + GameCanvas.textFont.stringWidth(this.messageText) < 4)
                    this.textScrollX = 320;
                this.textScrollX -= 3;
            } else this.textScrollX = 4;
            g.setClip(4, 0, 312, 240);
            GameCanvas.drawShadowText(g, this.messageText, this.textScrollX, this.textY);
            g.setClip(0, 0, 320, 240);
        }
        // Party status bars appear only while an action plays or a picker is open. Bar width is
        // value * 42 / max, so 150 of 300 hp fills 21 of 42 pixels; maxHp and maxMp must be
        // non-zero.
        if (this.state == 1 || this.state == 7 || this.state == 6) {
            for (int b = 0; b < this.heroCount; b++) {
                GameCanvas.drawFrame(g, this.heroes[b].id, GameCanvas.loadImage(71),
                        8 + b * 80, 273, 0, 20, 33, 13);
                g.drawImage(GameCanvas.loadImage(69), 8 + b * 80 + 33, 279, 20);
                GameCanvas.drawNumber(g, GameCanvas.loadImage(76),
                        String.valueOf(this.heroes[b].level),
                        "0123456789/[", 8 + b * 80 + 33 + 13, 279, 6, 9, 0, 1,
                        String.valueOf(this.heroes[b].level).length());
                g.drawImage(GameCanvas.loadImage(92), 8 + b * 80, 293, 20);
                g.setColor(10380860);
                g.fillRect(26 + b * 80, 294, 42, 8);
                g.fillRect(26 + b * 80, 308, 42, 8);
                g.setColor(16267305);
                g.fillRect(26 + b * 80, 294, this.heroes[b].hp * 42 / this.heroes[b].maxHp, 8);
                g.setColor(2596602);
                g.fillRect(26 + b * 80, 308, this.heroes[b].mp * 42 / this.heroes[b].maxMp, 8);
                GameCanvas.drawNumber(g, GameCanvas.loadImage(76),
                        this.heroes[b].hp + "/" + this.heroes[b].maxHp,
                        "0123456789/[", 23 + b * 80, 290, 6, 9, 0, -1,
                        (this.heroes[b].hp + "/" + this.heroes[b].maxHp).length());
                GameCanvas.drawNumber(g, GameCanvas.loadImage(76),
                        this.heroes[b].mp + "/" + this.heroes[b].maxMp,
                        "0123456789/[", 23 + b * 80, 304, 6, 9, 0, -1,
                        (this.heroes[b].mp + "/" + this.heroes[b].maxMp).length());
            }
        }
    }

    /** 每帧主渲染: 更新精灵、推进战斗逻辑并绘制 */
    public final void paint(Graphics g) {
        // Per-frame order: update sprites, run the turn logic, draw the background, the shake
        // overlay, enemies then heroes, status icons, the state's overlay, the active hero's panel
        // and finally the state-1 effects. State 13 skips everything up to the state overlay.
        g.setFont(GameCanvas.textFont);
        if (this.state != 13) {
            for (int ii = 0; ii < this.spriteList.length; ii++) {
                if (this.spriteList[ii] != null)
                    try {
                        this.spriteList[ii].update();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
            updateTurn();
            // updateHero gets the acting hero on the party's turn and the victim on the enemy's,
            // so a struck hero's reaction modes keep advancing.
            if (!this.enemyTurn)
                updateHero(this.activeIndex, this.targetIndex + this.heroCount);
            else
                updateHero(this.victimIndex, this.targetIndex + this.heroCount);
            // A single target updates one enemy; otherwise every enemy is updated, so each can
            // react to an area skill.
            if (this.singleTarget)
                updateEnemy(this.targetIndex, this.enemyIndex);
            else {
                for (int b = 0; b < this.enemyCount; b++) {
                    updateEnemy(b, this.enemyIndex);
                }
            }

            // A critical blacks out the background for the frame. While an effect is playing it
            // also shakes the view and, once GameCanvas.loaded is set, vibrates the device for 200
            // ms.
            if (this.criticalHit) {
                if (this.effectSprite != null) {
                    GameCanvas.getInstance().startShake(2, 2, true);
                    if (GameCanvas.loaded) Display.getDisplay(this.game.game).vibrate(200);
                }
                GameCanvas.fillScreen(g, 0);
            } else if (this.pendingSkill != null && !this.pendingSkill.tint.equals("0")) {
                // 技能全屏闪光
                if (this.effectSprite != null) {
                    // The skill's tint string is parsed as hexadecimal, so it must hold hex digits
                    // only. flashAlpha is shifted into the alpha byte and moves 50 per frame:
                    // rising from 0 while flashDir is 0, falling from 255 while it is 1.
                    if (this.pendingSkill.flash == 0) {
                        GameCanvas.fillAlphaRect(g, 0, 0, 320, 240, 0xffffff | flashAlpha << 24);
                        if (flashDir == 0) flashAlpha += 50;
                        else if (flashDir == 1) flashAlpha -= 50;
                    } else {
                        GameCanvas.fillAlphaRect(g, 0, 0, 320, 240, 0 & Integer.parseInt(this.pendingSkill.tint, 16) | flashAlpha << 24);
                        if (flashDir == 0) flashAlpha += 50;
                        else if (flashDir == 1) flashAlpha -= 50;
                    }
                } else {
                    GameCanvas.fillAlphaRect(g, 0, 0, 320, 240,
                            Integer.parseInt(this.pendingSkill.tint, 16) & Integer.parseInt(this.pendingSkill.tint, 16) | flashAlpha << 24);
                    if (flashDir == 0) flashAlpha += 50;
                    else if (flashDir == 1) flashAlpha -= 50;
                }
            } else {
                drawScene(g);
            }
            // 黑白交替闪屏
            if (this.shakeFrames > 0) {
                // Pre-decrement then parity: from 10 the frames go 9 white, 8 black and so on,
                // ending black at 0.
                if (--this.shakeFrames % 2 == 0) g.setColor(0);
                else g.setColor(16777215);
                g.fillRect(0, 0, 320, 240);
            }
            // Enemies are drawn first so heroes appear over them; sprites flagged 64 are not
            // drawn.
            for (int i = this.heroCount; i < this.spriteList.length; i++) {
                if (this.spriteList[i] != null && !this.spriteList[i].hasFlag(64))
                    this.spriteList[i].render(g);
            }
            for (int i = 0; i < this.heroCount; i++) {
                if (this.spriteList[i] != null && !this.spriteList[i].hasFlag(64))
                    this.spriteList[i].render(g);
            }
            // 状态图标
            for (int sp = this.spriteList.length - 1; sp > -1; sp--) {
                // Status icons float 17 pixels above each living sprite's top, skipping the fallen
                // pose; status 1, 2 or 3 picks frame 0, 1 or 2 of image 109.
                if (this.spriteList[sp] != null && !this.spriteList[sp].hasFlag(64) && this.spriteList[sp].getMode() != 7) {
                    switch (this.spriteList[sp].status) {
                        case 1:
                            GameCanvas.drawFrame(g, 0, GameCanvas.loadImage(109),
                                    this.spriteList[sp].x,
                                    this.spriteList[sp].y - this.spriteList[sp].height - 17,
                                    0, 0, 33, 17);
                            break;
                        case 2:
                            GameCanvas.drawFrame(g, 1, GameCanvas.loadImage(109),
                                    this.spriteList[sp].x,
                                    this.spriteList[sp].y - this.spriteList[sp].height - 17,
                                    0, 0, 33, 17);
                            break;
                        case 3:
                            GameCanvas.drawFrame(g, 2, GameCanvas.loadImage(109),
                                    this.spriteList[sp].x,
                                    this.spriteList[sp].y - this.spriteList[sp].height - 17,
                                    0, 0, 33, 17);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        switch (this.state) {
            case 0:   // 指令菜单
                // The menu is drawn only while both sides have someone alive, and its label
                // replaces the top message on every frame.
                if (countLivingEnemies() != 0 && countLivingHeroes() != 0) {
                    drawMenu(g);
                    showMessage(menuLabels[this.menuIndex]);
                }
                this.frameCounter++;
                // Every 31 frames the battle end is re-checked while the menu waits, so a side
                // emptied by the regen and poison ticks, which run after advanceTurn's own check,
                // still ends the battle.
                if (this.frameCounter > 30) {
                    checkBattleEnd();
                    this.frameCounter = 0;
                }
                for (int b = 0; b < this.floatTexts.size(); b++) {
                    ((FloatText) this.floatTexts.elementAt(b)).render(g);
                }
                break;
            case 4:   // 敌方目标选择
                // The arrow sits 20 pixels right of the single target at half its height, and the
                // top message shows that target's current hp.
                if (this.singleTarget) {
                    g.drawImage(GameCanvas.loadImage(0),
                            findSprite(this.targetIndex + this.heroCount).x + 20,
                            findSprite(this.targetIndex + this.heroCount).y -
                            findSprite(this.targetIndex + this.heroCount).height / 2, 20);
                    showMessage("\u5f53\u524dHP\uff1a" + this.enemies[this.targetIndex].hp);
                    break;
                }
                for (int e = 0; e < this.enemyCount; e++) {
                    if (this.enemies[e].hp > 0)
                        g.drawImage(GameCanvas.loadImage(0),
                                findSprite(e + this.heroCount).x + 20,
                                findSprite(e + this.heroCount).y -
                                findSprite(e + this.heroCount).height / 2, 20);
                }
                break;
            case 5:   // 己方目标选择
                if (this.singleTarget) {
                    // The ally arrow is drawn with transform 2, 45 pixels left of the hero's x and
                    // 43 above its y.
                    GameCanvas.drawImageTransformed(g, GameCanvas.loadImage(0),
                            findSprite(this.allyIndex).x - 30 - 15,
                            findSprite(this.allyIndex).y - 43, 2);
                    break;
                }
                for (int b = 0; b < this.heroCount; b++) {
                    GameCanvas.drawImageTransformed(g, GameCanvas.loadImage(0),
                            findSprite(b).x - 30 - 15,
                            findSprite(b).y - 43, 2);
                }
                break;
            case 6:   // 技能选择弹窗
                if (this.skillPickerOpen) {
                    drawSkillPanel(g, GameCanvas.loadImage(62), GameCanvas.loadImage(63));
                }
                break;
            case 7:   // 物品选择弹窗
                if (this.itemPickerOpen) {
                    drawItemPanel(g, GameCanvas.loadImage(62), GameCanvas.loadImage(63));
                }
                break;
            case 8:   // 结算
                showMessage(" ");
                // Result pages draw inside a 320 by 205 box, with drawResults choosing the page
                // from resultPhase.
                GameCanvas.drawFramedBox(g, GameCanvas.loadImage(62),
                        0, 0, 320, 205, 7160099, 16711552);
                if (this.battleResult == 3) {
                    GameCanvas.drawShadowText(g, "\u6218\u6597\u5931\u8d25", 90, 50);
                    drawResults(g, 0, 50);
                    break;
                }
                if (this.battleResult == 2) {
                    GameCanvas.drawShadowText(g, "\u6218\u6597\u80dc\u5229", 90, 50);
                    drawResults(g, 0, 50);
                }
                break;
            case 9:   // 商店
                g.setColor(16711680);
                g.drawString("\u5341\u5168\u5927\u8865\u4e39",
                        160 - (GameCanvas.textFont.stringWidth("\u5341\u5168\u5927\u8865\u4e39") >> 1), 120, 0);
                GameCanvas.drawIconTopLeft(g, 0, 240);
                GameCanvas.drawIconBottomRight(g, 320, 240);
                break;
            case 11:   // 防御
                showMessage("\u9632\u5fa1\u52a0\u6210!!!");
                this.frameCounter++;
                // After 16 frames of the guard message, awaitingTurn lets updateHero's pause hand
                // the turn on.
                if (this.frameCounter > 15) {
                    this.awaitingTurn = true;
                    this.frameCounter = 0;
                }
                break;
            case 12:    // 弹窗
                drawDialog(g);
                break;
            case 13:    // 复活询问
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                g.setColor(16777215);
                // Both branches show the same two prompt lines; when progress2[5] is not 1 a third
                // line is added. handleRevivePrompt likewise acts on confirm only when
                // progress2[5] is not 1.
                if (GameCanvas.progress2[5] == 1) {
                    g.drawString("\u662f\u5426\u60f3\u8981\u590d\u6d3b",
                            160 - g.getFont().stringWidth("\u662f\u5426\u60f3\u8981\u590d\u6d3b") / 2, 50, 20);
                    g.drawString("\u91cd\u65b0\u6295\u5165\u6218\u6597",
                            160 - g.getFont().stringWidth("\u91cd\u65b0\u6295\u5165\u6218\u6597") / 2, 80, 20);
                } else {
                    g.drawString("\u662f\u5426\u60f3\u8981\u590d\u6d3b",
                            160 - g.getFont().stringWidth("\u662f\u5426\u60f3\u8981\u590d\u6d3b") / 2, 50, 20);
                    g.drawString("\u91cd\u65b0\u6295\u5165\u6218\u6597",
                            160 - g.getFont().stringWidth("\u91cd\u65b0\u6295\u5165\u6218\u6597") / 2, 80, 20);
                    g.drawString("(\u8bd5\u73a9\u514d\u8d39\u590d\u6d3b)",
                            160 - g.getFont().stringWidth("(\u8bd5\u73a9\u514d\u8d39\u590d\u6d3b)") / 2, 110, 20);
                }
                g.drawString("\u786e\u5b9a", 0, 240 - g.getFont().getHeight(), 20);
                g.drawString("\u53d6\u6d88", 320 - g.getFont().stringWidth("\u53d6\u6d88"),
                        240 - g.getFont().getHeight(), 20);
                break;
            default:
                break;
        }
        // 当前角色状态: 头像/等级/HP条/MP条
        if (!this.criticalHit && countLivingEnemies() != 0 && countLivingHeroes() != 0) {
            drawUnitInfo(g, this.activeIndex);
        }
        switch (this.state) {
            case 1:   // 执行动作中
                // Floating numbers show only during the pauses that follow an action.
                if (this.awaitingTurn || this.awaitingEnemyTurn) {
                    for (int b = 0; b < this.floatTexts.size(); b++)
                        ((FloatText) this.floatTexts.elementAt(b)).render(g);
                }
                switch (this.menuIndex) {
                    case 0:
                        // The coin skill's effect is drawn on the single target, or at each
                        // recorded area position with 0 coordinates skipped; the hit sprite plays
                        // with it unless the roll missed or was blocked. When the effect ends, a
                        // hero still in cast mode 3 finishes by finishMode, and a flash-0 skill
                        // starts its fade.
                        if (this.effectSprite != null && this.pendingSkill != null) {
                            if (this.singleTarget) {
                                this.effectSprite.render(g);
                                if (this.showHitEffect && !this.missed && !this.blocked) {
                                    this.hitSprite.renderAt(g, this.effectSprite.x, this.effectSprite.y, false, false, false);
                                    this.hitSprite.nextFrame();
                                }
                            } else {
                                for (int i = 0; i < this.targetXs.length; i++) {
                                    if (this.targetXs[i] != 0 && this.targetYs[i] != 0) {
                                        this.effectSprite.renderAt(g, this.targetXs[i], this.targetYs[i], false, false, false);
                                        if (this.showHitEffect && !this.missed && !this.blocked) {
                                            this.hitSprite.renderAt(g, this.targetXs[i], this.targetYs[i], false, false, false);
                                            this.hitSprite.nextFrame();
                                        }
                                    }
                                }
                            }
                            this.effectSprite.update();
                            if (this.effectSprite.finished) {
                                this.effectSprite = null;
                                if (this.pendingSkill.flash == 0) {
                                    flashAlpha = 255;
                                    flashDir = 1;
                                }
                                if (findSprite(this.activeIndex).getMode() == 3) {
                                    if (this.pendingSkill.finishMode == 0) {
                                        findSprite(this.activeIndex).setMode(9, true);
                                        return;
                                    }
                                    if (this.pendingSkill.finishMode == 1) {
                                        this.showHitEffect = false;
                                        this.criticalHit = false;
                                        this.missed = false;
                                        this.blocked = false;
                                        this.awaitingTurn = true;
                                        findSprite(this.activeIndex).setMode(0, true);
                                        return;
                                    }
                                }
                            }
                        }
                        return;
                    case 2:   // 法术特效
                        // skillPhase 0 only waits a frame. Phase 1 plays the effect and ends the
                        // cast like the coin skill; with replayEffect set it moves to phase 2
                        // instead, which plays the effect again and clears replayEffect when that
                        // effect ends.
                        switch (this.skillPhase) {
                            case 0:
                                this.skillPhase = 1;
                                return;
                            case 1:
                                if (this.effectSprite != null && this.pendingSkill != null) {
                                    if (this.singleTarget) {
                                        this.effectSprite.render(g);
                                        if (this.showHitEffect && !this.missed && !this.blocked) {
                                            this.hitSprite.renderAt(g, this.effectSprite.x, this.effectSprite.y, false, false, false);
                                            this.hitSprite.nextFrame();
                                        }
                                    } else {
                                        for (int i = 0; i < this.targetXs.length; i++) {
                                            if (this.targetXs[i] != 0 && this.targetYs[i] != 0) {
                                                this.effectSprite.renderAt(g, this.targetXs[i], this.targetYs[i], false, false, false);
                                                if (this.showHitEffect && !this.missed && !this.blocked) {
                                                    this.hitSprite.renderAt(g, this.targetXs[i], this.targetYs[i], false, false, false);
                                                    this.hitSprite.nextFrame();
                                                }
                                            }
                                        }
                                    }
                                    this.effectSprite.update();
                                    if (this.effectSprite.finished) {
                                        this.effectSprite = null;
                                        if (this.replayEffect) {
                                            this.skillPhase = 2;
                                            return;
                                        }
                                        if (findSprite(this.activeIndex).getMode() == 3) {
                                            if (this.pendingSkill.finishMode == 0) {
                                                findSprite(this.activeIndex).setMode(9, true);
                                            } else if (this.pendingSkill.finishMode == 1) {
                                                this.showHitEffect = false;
                                                this.criticalHit = false;
                                                this.missed = false;
                                                this.blocked = false;
                                                this.awaitingTurn = true;
                                                findSprite(this.activeIndex).setMode(0, true);
                                            }
                                        }
                                        if (this.pendingSkill.flash == 0) {
                                            flashAlpha = 255;
                                            flashDir = 1;
                                            return;
                                        }
                                    }
                                }
                                break;
                            case 2:
                                if (this.effectSprite != null && this.pendingSkill != null) {
                                    if (this.singleTarget) {
                                        this.effectSprite.render(g);
                                        if (this.showHitEffect && !this.missed && !this.blocked) {
                                            this.hitSprite.renderAt(g, this.effectSprite.x, this.effectSprite.y, false, false, false);
                                            this.hitSprite.nextFrame();
                                        }
                                    } else {
                                        for (int i = 0; i < this.targetXs.length; i++) {
                                            if (this.targetXs[i] != 0 && this.targetYs[i] != 0) {
                                                this.effectSprite.renderAt(g, this.targetXs[i], this.targetYs[i], false, false, false);
                                                if (this.showHitEffect && !this.missed && !this.blocked) {
                                                    this.hitSprite.renderAt(g, this.targetXs[i], this.targetYs[i], false, false, false);
                                                    this.hitSprite.nextFrame();
                                                }
                                            }
                                        }
                                    }
                                    this.effectSprite.update();
                                    if (this.effectSprite.finished) {
                                        this.effectSprite = null;
                                        if (this.pendingSkill.flash == 0) {
                                            flashAlpha = 255;
                                            flashDir = 1;
                                        }
                                        if (findSprite(this.activeIndex).getMode() == 3) {
                                            if (this.pendingSkill.finishMode == 0) {
                                                findSprite(this.activeIndex).setMode(9, true);
                                            } else if (this.pendingSkill.finishMode == 1) {
                                                this.showHitEffect = false;
                                                this.criticalHit = false;
                                                this.missed = false;
                                                this.blocked = false;
                                                this.awaitingTurn = true;
                                                findSprite(this.activeIndex).setMode(0, true);
                                            }
                                        }
                                        this.replayEffect = false;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 3:   // 普通攻击受击特效
                        // A plain attack shows the hit sprite on the target at half its height.
                        if (this.showHitEffect && !this.missed && !this.blocked) {
                            this.hitSprite.renderAt(g, findSprite(this.targetIndex + this.heroCount).x, findSprite(this.targetIndex + this.heroCount).y - findSprite(this.targetIndex + this.heroCount).height / 2, false, false, false);
                            this.hitSprite.nextFrame();
                        }
                        return;
                    default:
                        return;
                }
            case 4:
                return;
            case 5:
                return;
            default:
                break;
        }
    }

    // ================================================================
    // 渲染辅助
    // ================================================================

    /** 渲染指令菜单图标 */
    private void drawMenu(Graphics g) {
        // The cursor ring is drawn 19 pixels into the 36-pixel icon. The selected command uses
        // frame i of image 112 and the others frame i of image 111.
        this.menuCursor.renderAt(g, menuPositions[this.menuIndex][0] + 19, menuPositions[this.menuIndex][1] + 19, false, false, false);
        for (int i = 0; i < menuLabels.length; i++) {
            if (this.menuIndex == i) {
                GameCanvas.drawFrame(g, i, GameCanvas.loadImage(112),
                        menuPositions[this.menuIndex][0], menuPositions[this.menuIndex][1],
                        0, 20, 36, 36);
            } else {
                GameCanvas.drawFrame(g, i, GameCanvas.loadImage(111),
                        menuPositions[i][0], menuPositions[i][1],
                        0, 20, 36, 36);
            }
        }
    }

    /** 渲染战斗界面底栏和顶栏 */
    private static void drawBars(Graphics g) {
        // Image 110 is the bottom bar from y 171 and image 113 the top bar at the origin.
        g.drawImage(GameCanvas.loadImage(110), 0, 171, 20);
        g.drawImage(GameCanvas.loadImage(113), 0, 0, 20);
    }

    /** 渲染当前角色状态: 头像、等级、HP条、MP条 */
    private void drawUnitInfo(Graphics g, int idx) {
        if (this.state == 0) {
            // The portrait is drawn 20 pixels off the left edge with its bottom 5 pixels below the
            // screen, y = 240 - height + 5. The bars are 60 pixels wide, so 150 of 200 hp fills
            // 45.
            GameCanvas.drawFrame(g, 0, GameCanvas.loadImage(GameCanvas.portraitIds[this.heroes[idx].id]), -20, 240 - GameCanvas.loadImage(GameCanvas.portraitIds[this.heroes[idx].id]).getHeight() + 5,
                    2, 0, GameCanvas.loadImage(GameCanvas.portraitIds[this.heroes[idx].id]).getWidth(),
                    GameCanvas.loadImage(GameCanvas.portraitIds[this.heroes[idx].id]).getHeight());
            GameCanvas.drawFrame(g, this.heroes[idx].id, GameCanvas.loadImage(72),
                    63, 193, 0, 20, 17, 51);
            g.drawImage(GameCanvas.loadImage(69), 80, 233, 20);
            GameCanvas.drawNumber(g, GameCanvas.loadImage(76),
                    String.valueOf(this.heroes[idx].level),
                    "0123456789/[", 95, 230, 6, 9, 0, 1,
                    String.valueOf(this.heroes[idx].level).length());
            GameCanvas.drawFrame(g, 0, GameCanvas.loadImage(97), 124, 203, 0, 20,
                    28, 14);
            GameCanvas.drawFrame(g, 1, GameCanvas.loadImage(97), 124, 220, 0, 20,
                    28, 14);
            g.setColor(10380860);
            g.fillRect(160, 207, 60, 8);
            g.fillRect(160, 222, 60, 8);
            g.setColor(16267305);
            g.fillRect(160, 207, this.heroes[idx].hp * 60 / this.heroes[idx].maxHp, 8);
            g.setColor(2596602);
            g.fillRect(160, 222, this.heroes[idx].mp * 60 / this.heroes[idx].maxMp, 8);
            GameCanvas.drawNumber(g, GameCanvas.loadImage(76),
                    this.heroes[idx].hp + "/" + this.heroes[idx].maxHp,
                    "0123456789/[", 158, 202, 6, 9, 0, 1,
                    (this.heroes[idx].hp + "/" + this.heroes[idx].maxHp).length());
            GameCanvas.drawNumber(g, GameCanvas.loadImage(76),
                    this.heroes[idx].mp + "/" + this.heroes[idx].maxMp,
                    "0123456789/[", 158, 218, 6, 9, 0, 1,
                    (this.heroes[idx].mp + "/" + this.heroes[idx].maxMp).length());
        }
    }

    // ================================================================
    // 浮动伤害显示
    // ================================================================

    /** 创建浮动文字 */
    private void spawnFloatText(String text, int x, int y, boolean rising, int color) {
        // Shifts the text 5 pixels left and 45 up from the given point; the entry lasts until
        // advanceTurn clears floatTexts.
        this.floatTexts.addElement(new FloatText(this, text, x - 5, y - 45, rising, color));
    }

    // ================================================================
    // 结算界面
    // ================================================================

    /** 渲染结算内容（奖励、升级、经验） */
    private void drawResults(Graphics g, int fx, int fy) {
        g.setColor(3355443);
        switch (this.resultPhase) {
            case 2: {   // 奖励物品和金钱
                // Each reward line sits one line height plus 4 below the last. The coin line
                // follows the listed items, so with no items it takes the first row at fy + 25.
                int col = fx + 40;
                int row = fy + 25;
                int gap = GameCanvas.lineHeight + 4;
                int idx = 0;
                for (int i = 0; i < this.rewardItems.length; i++) {
                    if (this.rewardItems[i] != null) {
                        GameCanvas.drawShadowText(g, "\u83b7\u5f97", col, row + idx * gap);
                        GameCanvas.drawShadowText(g, this.rewardItems[i].name, col + 40, row + idx * gap);
                        idx++;
                    }
                }
                GameCanvas.drawShadowText(g, "\u91d1\u94b1", col, row + idx * gap);
                GameCanvas.drawShadowText(g, "" + this.coinReward, col + 40, row + idx * gap);
                return;
            }
            case 3: {   // 升级展示
                int col = fx + 20;
                int row = fy + 25;
                int gap = GameCanvas.lineHeight + 4;
                for (int slot = 0; slot < this.heroes.length; slot++) {
                    if (this.heroes[slot].hp > 0 && this.leveledUp[slot]) {
                        if (slot == 1) {
                            if (this.heroes[slot - 1].hp <= 0) slot--;
                        } else if (slot == 2) {
                            if (this.heroes[slot - 1].hp <= 0) slot--;
                            else if (this.heroes[slot - 2].hp <= 0) slot--;
                        }
                        GameCanvas.drawShadowText(g, heroNames[this.heroes[slot].id] + "\u5347\u7ea7\u5230" + GameCanvas.units[this.heroes[slot].id].level, col, row + gap * slot);
                    }
                }
                break;
            }
            case 4: {   // 经验与修为点数
                // Experience rows are 30 pixels apart and a fallen hero's row shows 0; the points
                // line goes under the last hero.
                int col = fx + 15;
                int row = fy + 20;
                int pointSum = 0;
                for (int slot = 0; slot < this.heroes.length; slot++) {
                    if (this.heroes[slot].hp > 0) {
                        GameCanvas.drawShadowText(g, heroNames[this.heroes[slot].id] + "\u83b7\u5f97\uff1a" +
                                this.expGains[slot] + "\u7ecf\u9a8c", col, row + 30 * slot);
                        pointSum += this.pointGains[slot];
                    } else {
                        GameCanvas.drawShadowText(g, heroNames[this.heroes[slot].id] + "\u83b7\u5f97\uff1a" +
                                0 + "\u7ecf\u9a8c", col, row + 30 * slot);
                    }
                }
                // The sum covers only living heroes, the same ones whose gains were added to
                // GameCanvas.points.
                GameCanvas.drawShadowText(g, "\u83b7\u5f97\uff1a" + pointSum + "\u4fee\u4e3a\u70b9\u6570", col, row + 30 * this.heroes.length);
                return;
            }
            default:
                break;
        }
    }

    /** 计算经验奖励: 按敌人类型和等级差累加 */
    private int calcExpGain(Hero hero) {
        // Adds one share per enemy and multiplies the sum by 4. The base comes from the enemy's
        // npc kind (45, 245 or 1000) and scales with how far the enemy's level + 10 exceeds the
        // hero's. Example: one kind-0 enemy at level 5, hero level 8: diff 7, (45 + 40) * 7 / 10 =
        // 59, times 4 = 236. A hero more than 10 levels above an enemy gets nothing from it.
        int baseExp = 0, expRange = 0, totalGain = 0;
        for (int ii = 0; ii < this.enemyIds.length; ii++) {
            // A kind outside 0 to 2 keeps the base left by the previous enemy, or 0 for the first
            // one.
            if (GameCanvas.npcInfos[this.enemyIds[ii]].kind == 0) {
                baseExp = 45;
            } else if (GameCanvas.npcInfos[this.enemyIds[ii]].kind == 1) {
                baseExp = 245;
            } else if (GameCanvas.npcInfos[this.enemyIds[ii]].kind == 2) {
                baseExp = 1000;
            }
            int diff = this.enemyLevels[ii] + 10 - hero.level;
            if (diff < 0) diff = 0;
            totalGain += (baseExp + 5 * hero.level) * diff / 10;
        }
        return totalGain * 4;
    }

    /** 计算修为点数: 按敌人类型和等级差累加 */
    private int calcPointGain(Hero hero) {
        // Works like calcExpGain with bases 20, 100 and 1000, two fewer levels of margin and no
        // final multiplier. Same example: diff 5, (20 + 2 * 6) * 5 / 10 = 16. At hero level 1 the
        // level term adds -2.
        int basePoints = 0, expRange = 0, totalGain = 0;
        for (int ii = 0; ii < this.enemyIds.length; ii++) {
            if (GameCanvas.npcInfos[this.enemyIds[ii]].kind == 0) {
                basePoints = 20;
            } else if (GameCanvas.npcInfos[this.enemyIds[ii]].kind == 1) {
                basePoints = 100;
            } else if (GameCanvas.npcInfos[this.enemyIds[ii]].kind == 2) {
                basePoints = 1000;
            }
            int diff = this.enemyLevels[ii] + 10 - hero.level - 2;
            if (diff < 0) diff = 0;
            totalGain += (basePoints + 2 * (hero.level - 2)) * diff / 10;
        }
        return totalGain;
    }

    /** 奖励物品（目前不掉落） */
    private static Goods createRewardItem() {
        // Every call yields null; phase 2 skips null entries, so the reward list shows only the
        // coin line.
        return null;
    }

    /** 结算界面按键处理 */
    private void handleResult() {
        // Each confirm advances the result pages: after a victory, phase 4 pays out and moves to
        // 2, then to 3 if someone levelled, then leaves through game.startPhase. Phase 1 is the
        // defeat page.
        if (GameCanvas.isKeyPressed(176)) {
            switch (this.resultPhase) {
                case 0:
                    // Phase 0 awards experience and points to living heroes as checkBattleEnd
                    // does, but without level checks, then shows phase 4.
                    for (int b = 0; b < this.heroCount; b++) {
                        this.expGains[b] = calcExpGain(this.heroes[b]);
                        this.pointGains[b] = calcPointGain(this.heroes[b]);
                        if (this.heroes[b].hp > 0) {
                            this.heroes[b].exp += this.expGains[b];
                            GameCanvas.points += this.pointGains[b];
                        }
                    }
                    this.resultPhase = 4;
                    break;
                case 1: // 失败
                    // battleType 2 refills every hero before calling startPhase with 10; any other
                    // defeat calls it with 13.
                    if (this.battleType == 2) {
                        for (int i = 0; i < this.heroes.length; i++) {
                            this.heroes[i].changeHp(this.heroes[i].maxHp);
                            this.heroes[i].changeMp(this.heroes[i].maxMp);
                        }
                        this.game.startPhase((byte) 10, 7);
                        break;
                    }
                    this.game.startPhase((byte) 13, 7);
                    break;
                case 2: // 奖励展示 → 升级展示或返回
                    if (this.levelUpHappened) {
                        this.resultPhase = 3;
                        this.levelUpHappened = false;
                        break;
                    }
                    this.game.startPhase((byte) 10, 7);
                    break;
                case 3:
                    this.game.startPhase((byte) 10, 7);
                    break;
                case 4: // 发放奖励物品和金钱
                    // One reward per enemy is created and passed to the inventory.
                    this.rewardItems = new Goods[this.enemyCount];
                    for (int i = 0; i < this.enemyCount; i++) {
                        this.rewardItems[i] = createRewardItem();
                        GameCanvas.inventory.add(this.rewardItems[i]);
                    }
                    // Coins are five times the sum of the enemy levels plus a random roll: levels
                    // 3 and 4 give 35 plus the roll. Each enemy id is also passed to
                    // addQuestProgress.
                    for (int i = 0; i < this.enemyCount; i++) {
                        this.coinReward += this.enemyLevels[i];
                        GameCanvas.addQuestProgress(this.enemyIds[i]);
                    }
                    this.coinReward *= 5;
                    this.coinReward += GameCanvas.randomInRange(0, 0, 11);
                    GameCanvas.addCoins(this.coinReward, false);
                    // 阵亡角色保留 1 点 HP
                    for (int i = 0; i < this.heroes.length; i++) {
                        if (this.heroes[i].hp <= 0) this.heroes[i].hp = 1;
                    }
                    this.resultPhase = 2;
                    break;
                default:
                    break;
            }
            // endKeyFrame follows every confirm handled here, whatever the phase.
            GameCanvas.endKeyFrame();
        }
    }

    // ================================================================
    // 复活
    // ================================================================

    /** 复活询问按键处理 */
    private void handleRevivePrompt() {
        if (GameCanvas.isKeyPressed(32)) {   // 确定
            // When progress2[5] is 1, confirm does nothing. Otherwise every hero is refilled to
            // max hp and mp, living ones return to idle, and resumeCommand re-judges the battle
            // and reopens the menu.
            if (GameCanvas.progress2[5] == 1) return;
            for (int i = 0; i < this.heroCount; i++) {
                this.heroes[i].changeHp(this.heroes[i].maxHp);
                this.heroes[i].changeMp(this.heroes[i].maxMp);
                if (this.heroes[i].hp > 0) findSprite(i).setMode(0, true);
            }
            resumeCommand();
            return;
        }
        // Cancel ends the battle as a defeat on result phase 1.
        if (GameCanvas.isKeyPressed(64)) {   // 取消
            enterDefeatState();
        }
    }
}
