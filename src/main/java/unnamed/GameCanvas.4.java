package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font textFont;
    public static final int screenWidth;
    public static final int screenHeight;
    public boolean paused;
    public boolean running;
    public static boolean loaded2;
    public boolean dirty;
    public boolean keyPressed;
    public static boolean resetPending;
    public static boolean partyReady;
    public static Script script;
    public static BattleScreen battleScreen;
    public static Sprite[] sprites;
    public static Sprite currentSprite;
    public static Hero[] heroes;
    public static Vector entries;
    public static Vector actionList;
    public static Vector eventQueue;
    public static int mapColumns;
    public static int mapRows;
    public static int tileSize;
    public static int[] pointsX;
    public static int[] pointsY;
    public Vector commands = new Vector<>();
    public static int battleType;
    public static Image backBuffer;
    public Graphics graphics;
    public static Image backBufferImage;
    public static Graphics backBufferGraphics;
    public boolean confirmOverwrite;
    public static boolean busy;
    public static boolean scrolling;
    public static int scrollLimit;
    public static Sprite targetFlag;
    public static int sceneIndex;
    public static boolean sceneLocked;
    public int actionIndex;
    public int animStep;
    public static boolean[][] blocked;
    public static int loopCount;
    public static int frameCount;
    public static int[] counts;
    public static int[] levels;
    public static int frameCounter;
    public static boolean blocking;
    public static int fadeLevel;
    public static int panelY;
    public static boolean musicOn;
    public int cameraX2;
    public int cameraY2;
    public int bgColor;
    public static short frameTimer;
    public int itemIndex;
    public static String[] heroNames;
    public static byte screenState;
    private byte pendingCommand;
    public boolean loadRunning;
    public static boolean captionShown;
    public static boolean showingHelp;
    public static boolean hintOn;
    public static boolean showingConfig;
    public static Block[] skills;
    public static NpcInfo[] npcs;
    public static Realm[] groupTemplates;
    public static int cameraX4;
    public static int cameraY4;
    public static boolean busy3;
    public static boolean autoMove;
    public static int currentIndex;
    public static int currentSubLevel;

    private static Block findSlotItem(int heroIndex, int slot) {
        // returns the last skill with a non-zero id that belongs to the given branch slot
        Block bestItem = null;
        // Scans every entry rather than stopping at the first match, so when several skills share
        // a branch the one listed last wins. Branch values are 1-based, so slot 0 matches branch
        // 1; a skill with id 0 is never returned, and null comes back when nothing matches.
        for (int i = 0; i < groupTemplates[heroes[heroIndex].typeId].skillEntries.length; i++) {
            if (skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]].branch - 1 == slot
                    && skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]].id != 0) {
                bestItem = skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]];
            }
        }
        return bestItem;
    }

    /**
     * Also scans every entry, so the required level returned is that of the last entry in the
     * slot. Unlike findSlotItem, entries with id 0 still count here, so the two can disagree about
     * whether a slot is filled.
     */
    private static int findSlotCount(int heroIndex, int slot) {
        // returns the required level of the last skill in the given branch slot,
        // else -1 if the slot has none
        int requiredLevel = -1;
        for (int i = 0; i < groupTemplates[heroes[heroIndex].typeId].skillEntries.length; i++) {
            if (skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]].branch - 1 == slot) {
                // Column 1 of a skill entry is the level threshold, and column 0 is the index into
                // the skills table.
                requiredLevel = groupTemplates[heroes[heroIndex].typeId].skillEntries[i][1];
            }
        }
        return requiredLevel;
    }

    /**
     * Skills are only ever appended, never removed, so calling this repeatedly is harmless.
     * Entries with id 0 are always skipped. The list is re-sorted by rank once at the end, not
     * after each add.
     */
    private static void fillInventory(int heroIndex, boolean notify) {
        // adds every skill the hero now qualifies for to its skill list;
        // branch 0 skills depend on the hero level, others on the branch level
        for (int i = 0; i < groupTemplates[heroes[heroIndex].typeId].skillEntries.length; i++) {
            if (skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]].branch == 0) {
                if (groupTemplates[heroes[heroIndex].typeId].skillEntries[i][1] <= heroes[heroIndex].level) {
                    // With an empty list the duplicate check is skipped. The id check still
                    // applies, so a zero-id skill is not learned even as the first one.
                    if (heroes[heroIndex].skillList.size() == 0) {
                        if (skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]].id != 0)
                        {
                            heroes[heroIndex].skillList.addElement(skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]]);
                            if (notify) {
                                addMessage(heroNames[heroes[heroIndex].typeId]
                                        + "领悟" + skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]].name);
                            }
                        }
                    } else if (findItemIndex(heroes[heroIndex].skillList,
                            skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]].id) == -1 && skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]].id != 0) {
                        heroes[heroIndex].skillList.addElement(skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]]);
                        if (notify) {
                            addMessage(heroNames[heroes[heroIndex].typeId]
                                    + "领悟" + skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]].name);
                        }
                    }
                }
            } else
            {
                // For non-zero branches the threshold is compared against branchLevels at index
                // branch - 1. A branch value larger than the branchLevels array would throw an
                // out-of-bounds exception.
                if (groupTemplates[heroes[heroIndex].typeId].skillEntries[i][1]
                        <= heroes[heroIndex].branchLevels[skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]].branch - 1]) {
                    if (heroes[heroIndex].skillList.size() == 0) {
                        if (skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]].id != 0)
                        {
                            heroes[heroIndex].skillList.addElement(skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]]);
                            if (notify) {
                                addMessage(heroNames[heroes[heroIndex].typeId]
                                        + "领悟" + skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]].name);
                            }
                        }
                    } else
                    {
                        if (findItemIndex(heroes[heroIndex].skillList,
                                skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]].id) == -1 && skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]].id != 0) {
                            heroes[heroIndex].skillList.addElement(skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]]);
                            if (notify) {
                                addMessage(heroNames[heroes[heroIndex].typeId]
                                        + "领悟" + skills[groupTemplates[heroes[heroIndex].typeId].skillEntries[i][0]].name);
                            }
                        }
                    }
                }
            }
        }
        // Sorting happens after every pass, so callers always see the list ordered by rank,
        // including any skills added earlier.
        sortByRank(heroes[heroIndex].skillList);
    }

    /**
     * Unlike fillInventory, this reads skill entries from the npcs table and ignores every skill
     * with a non-zero branch. It sends no messages and does not sort the list.
     */
    public static void collectItems(Hero hero) {
        // adds the branch 0 skills the unit's level allows to its skill list
        for (int i = 0; i < npcs[hero.typeId].skillEntries.length; i++) {
            if (skills[npcs[hero.typeId].skillEntries[i][0]].branch == 0) {
                if (npcs[hero.typeId].skillEntries[i][1] <= hero.level) {
                    if (hero.skillList.size() == 0) {
                        if (skills[npcs[hero.typeId].skillEntries[i][0]].id != 0) {
                            hero.skillList.addElement(skills[npcs[hero.typeId].skillEntries[i][0]]);
                        }
                    } else if (findItemIndex(hero.skillList, skills[npcs[hero.typeId].skillEntries[i][0]].id) == -1 && skills[npcs[hero.typeId].skillEntries[i][0]].id != 0) {
                        hero.skillList.addElement(skills[npcs[hero.typeId].skillEntries[i][0]]);
                    }
                }
            }
        }
    }

    /**
     * This returns the matching id itself, not its position. Callers only compare the result with
     * -1, which works for every id except -1 itself. An empty list skips the loop and yields -1.
     */
    private static int findItemIndex(Vector items, int id) {
        // returns the id when a skill with it is already in the list,
        // else -1
        int size;

        if ((size = items.size()) > 0) {
            for (int i = 0; i < size; i++) {
                if (((Block) items.elementAt(i)).id == id) {
                    return id;
                }
            }
        }
        return -1;
    }

    /**
     * Creates the hero if the slot is empty, but leaves level, hp, mp and typeId untouched. Any
     * index outside 0 to 3 does nothing.
     */
    private static void setBaseStats(int index) {
        // resets the base stats of the given hero
        switch (index) {
            case 0:
                if (heroes[0] == null) {
                    heroes[0] = new Hero();
                }
                heroes[0].strength = 12;
                heroes[0].defense = 8;
                heroes[0].dexterity = 6;
                heroes[0].intellect = 2;
                heroes[0].spirit = 2;
                heroes[0].agility = 4;
                break;
            case 1:
                if (heroes[1] == null) {
                    heroes[1] = new Hero();
                }
                heroes[1].strength = 15;
                heroes[1].defense = 11;
                heroes[1].dexterity = 4;
                heroes[1].intellect = 1;
                heroes[1].spirit = 1;
                heroes[1].agility = 2;
                break;
            case 2:
                if (heroes[2] == null) {
                    heroes[2] = new Hero();
                }
                heroes[2].strength = 9;
                heroes[2].defense = 8;
                heroes[2].dexterity = 8;
                heroes[2].intellect = 2;
                heroes[2].spirit = 2;
                heroes[2].agility = 5;
                break;
            case 3:
                if (heroes[3] == null) {
                    heroes[3] = new Hero();
                }
                heroes[3].strength = 4;
                heroes[3].defense = 2;
                heroes[3].dexterity = 2;
                heroes[3].intellect = 12;
                heroes[3].spirit = 8;
                heroes[3].agility = 6;
                break;
        }
    }

    /**
     * The loop does not stop at the first hit; the result is the same, but the scan always covers
     * the whole list.
     */
    public static boolean hasUnitType(int type) {
        // checks whether a unit of the given type is in the list
        boolean found = false;
        for (int i = 0; i < entries.size(); i++) {
            if (((Hero) entries.elementAt(i)).typeId == type) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Sprite types 4 to 7 map to hero slots 0 to 3. Starting level and exp are set only when the
     * hero is first created, so a returning hero keeps its level while its stats are reset to base
     * and regrown. Other sprite types add nothing.
     */
    private static void spawnUnit(Sprite sprite) {
        // sets up the hero that belongs to the sprite's type
        // and adds it to the unit list
        switch (sprite.type) {
            case 4:
                if (heroes[0] == null) {
                    heroes[0] = new Hero();
                    heroes[0].exp = 0;
                    heroes[0].level = 2;
                }
                heroes[0].typeId = 0;
                heroes[0].strength = 12;
                heroes[0].defense = 8;
                heroes[0].dexterity = 6;
                heroes[0].intellect = 2;
                heroes[0].spirit = 2;
                heroes[0].agility = 4;
                heroes[0].hp = 280;
                heroes[0].maxHp = 280;
                heroes[0].mp = 30;
                heroes[0].maxMp = 30;
                // Growth is applied with the full current level as the amount. For example, hero 0
                // at level 2 gets strength 12 + 2*2 = 16 and maxHp 280 + 2*60 = 400, but only
                // while loaded2 is false.
                applyLevelGrowth(0, heroes[0].level, false);
                entries.addElement(heroes[0]);
                break;
            case 5:
                if (heroes[1] == null) {
                    heroes[1] = new Hero();
                    heroes[1].exp = 0;
                    heroes[1].level = 15;
                }
                heroes[1].typeId = 1;
                heroes[1].strength = 15;
                heroes[1].defense = 11;
                heroes[1].dexterity = 4;
                heroes[1].intellect = 1;
                heroes[1].spirit = 1;
                heroes[1].agility = 2;
                heroes[1].hp = 300;
                heroes[1].maxHp = 300;
                heroes[1].mp = 30;
                heroes[1].maxMp = 30;
                applyLevelGrowth(1, heroes[1].level, false);
                // Hero 1 is inserted at index 2 once the list has at least two units. This keeps a
                // fixed party order: hero 0 first, then the others inserted at index 1.
                if (entries.size() <= 1) {
                    entries.addElement(heroes[1]);
                } else {
                    // insertElementAt(…, 2) needs size >= 2, and the else branch only runs when
                    // size is greater than 1, so it cannot throw here.
                    entries.insertElementAt(heroes[1], 2);
                }
                break;
            case 6:
                if (heroes[2] == null) {
                    heroes[2] = new Hero();
                    heroes[2].exp = 0;
                    heroes[2].level = 2;
                }
                heroes[2].typeId = 2;
                heroes[2].strength = 9;
                heroes[2].defense = 8;
                heroes[2].dexterity = 8;
                heroes[2].intellect = 2;
                heroes[2].spirit = 2;
                heroes[2].agility = 5;
                heroes[2].hp = 260;
                heroes[2].maxHp = 260;
                heroes[2].mp = 30;
                heroes[2].maxMp = 30;
                applyLevelGrowth(2, heroes[2].level, false);
                if (entries.size() <= 1) {
                    entries.addElement(heroes[2]);
                } else {
                    entries.insertElementAt(heroes[2], 1);
                }
                break;
            case 7:
                if (heroes[3] == null) {
                    heroes[3] = new Hero();
                    heroes[3].exp = 0;
                    heroes[3].level = 5;
                }
                heroes[3].typeId = 3;
                heroes[3].strength = 4;
                heroes[3].defense = 2;
                heroes[3].dexterity = 2;
                heroes[3].intellect = 12;
                heroes[3].spirit = 8;
                heroes[3].agility = 6;
                heroes[3].hp = 260;
                heroes[3].maxHp = 260;
                heroes[3].mp = 30;
                heroes[3].maxMp = 30;
                applyLevelGrowth(3, heroes[3].level, false);
                if (entries.size() <= 1) {
                    entries.addElement(heroes[3]);
                } else {
                    entries.insertElementAt(heroes[3], 1);
                }
                break;
        }
    }

    /**
     * The amount multiplies every per-level gain, so passing the whole level regrows stats from
     * base values in one call. Passing 1 gives a single level-up. The tier is chosen from the
     * current level and only affects nextExp. Levels below 1 or above 99 keep tier 1.
     */
    public static void applyLevelGrowth(int heroIndex, int amount, boolean notify) {
        // raises the base stats by the hero's growth table, refills HP/MP,
        // recomputes derived stats and learns newly available skills
        int tier = 1;

        if (heroes[heroIndex].level >= 1 && heroes[heroIndex].level <= 5) {
            tier = 1;
        } else if (heroes[heroIndex].level >= 6 && heroes[heroIndex].level <= 12) {
            tier = 2;
        } else if (heroes[heroIndex].level >= 13 && heroes[heroIndex].level <= 20) {
            tier = 4;
        } else if (heroes[heroIndex].level >= 21 && heroes[heroIndex].level <= 30) {
            tier = 7;
        } else if (heroes[heroIndex].level >= 31 && heroes[heroIndex].level <= 40) {
            tier = 11;
        } else if (heroes[heroIndex].level >= 41 && heroes[heroIndex].level <= 50) {
            tier = 16;
        } else if (heroes[heroIndex].level >= 51 && heroes[heroIndex].level <= 60) {
            tier = 22;
        } else if (heroes[heroIndex].level >= 61 && heroes[heroIndex].level <= 70) {
            tier = 30;
        } else if (heroes[heroIndex].level >= 71 && heroes[heroIndex].level <= 80) {
            tier = 40;
        } else if (heroes[heroIndex].level >= 81 && heroes[heroIndex].level <= 99) {
            tier = 55;
        }
        switch (heroIndex) {
            case 0:
                heroes[heroIndex].strength += (amount * 2);
                heroes[heroIndex].defense += (amount * 3);
                heroes[heroIndex].dexterity += (amount * 2);
                heroes[heroIndex].intellect += (amount * 1);
                heroes[heroIndex].spirit += (amount * 1);
                heroes[heroIndex].agility += (amount * 2);

                // While loaded2 is true, HP and MP are neither grown nor refilled, and nextExp is
                // left alone. Only the primary stats and derived values change, so values restored
                // from a save stay as they were.
                if (!loaded2) {
                    heroes[heroIndex].hp += (amount * 60);
                    heroes[heroIndex].maxHp += (amount * 60);
                    heroes[heroIndex].mp += (amount * 15);
                    heroes[heroIndex].maxMp += (amount * 15);
                }
                break;
            case 1:
                heroes[heroIndex].strength += (amount * 4);
                heroes[heroIndex].defense += (amount * 3);
                heroes[heroIndex].dexterity += (amount * 1);
                heroes[heroIndex].intellect += (amount * 1);
                heroes[heroIndex].spirit += (amount * 1);
                heroes[heroIndex].agility += (amount * 1);

                if (!loaded2) {
                    heroes[heroIndex].hp += (amount * 70);
                    heroes[heroIndex].maxHp += (amount * 70);
                    heroes[heroIndex].mp += (amount * 15);
                    heroes[heroIndex].maxMp += (amount * 15);
                }
                break;
            case 2:
                heroes[heroIndex].strength += (amount * 1);
                heroes[heroIndex].defense += (amount * 2);
                heroes[heroIndex].dexterity += (amount * 3);
                heroes[heroIndex].intellect += (amount * 2);
                heroes[heroIndex].spirit += (amount * 2);
                heroes[heroIndex].agility += (amount * 1);

                if (!loaded2) {
                    heroes[heroIndex].hp += (amount * 50);
                    heroes[heroIndex].maxHp += (amount * 50);
                    heroes[heroIndex].mp += (amount * 15);
                    heroes[heroIndex].maxMp += (amount * 15);
                }
                break;
            case 3:
                heroes[heroIndex].strength += (amount * 1);
                heroes[heroIndex].defense += (amount * 1);
                heroes[heroIndex].dexterity += (amount * 1);
                heroes[heroIndex].intellect += (amount * 3);
                heroes[heroIndex].spirit += (amount * 3);
                heroes[heroIndex].agility += (amount * 2);

                if (!loaded2) {
                    heroes[heroIndex].hp += (amount * 45);
                    heroes[heroIndex].maxHp += (amount * 45);
                    heroes[heroIndex].mp += (amount * 15);
                    heroes[heroIndex].maxMp += (amount * 15);
                }
                break;
        }

        // The refill comes after the growth step, so a level-up always restores the hero to the
        // new maximum HP and MP.
        if (!loaded2) {
            // current hp = max hp
            heroes[heroIndex].hp = heroes[heroIndex].maxHp;
            // current mp = max mp
            heroes[heroIndex].mp = heroes[heroIndex].maxMp;
            // experience needed for the next level
            heroes[heroIndex].nextExp = (2 * heroes[heroIndex].level + tier) * (45 + 5 * heroes[heroIndex].level);
        }
        heroes[heroIndex].attack = heroes[heroIndex].strength * 4;
        heroes[heroIndex].magicAttack = heroes[heroIndex].intellect * 4;
        // Integer division means agility below 15 gives speed 0. For example, agility 44 gives
        // speed 2.
        heroes[heroIndex].speed = heroes[heroIndex].agility / 15;
        fillInventory(heroIndex, notify);
    }

    /**
     * This matches the tail of applyLevelGrowth with no growth and no HP/MP refill, so calling it
     * repeatedly does not inflate stats.
     */
    private static void recalcStats(int heroIndex, boolean notify) {
        // recomputes the derived stats without any growth and learns newly available skills
        heroes[heroIndex].attack = heroes[heroIndex].strength * 4;
        heroes[heroIndex].magicAttack = heroes[heroIndex].intellect * 4;
        heroes[heroIndex].speed = heroes[heroIndex].agility / 15;
        fillInventory(heroIndex, notify);
    }

    /**
     * The busy flags are cleared before teardown starts. The garbage collector is requested last,
     * after every reference held by the scene has been dropped.
     */
    private static void resetGame() {
        // releases the loaded scene state so a new game can start cleanly
        busy3 = false;
        busy = false;
        closeTitledPanel();
        resetCamera();
        clearTileTable();
        clearAnimGroups();
        clearAnimations();
        resetSprites();
        unloadMap();
        unloadMapImages();
        stopScript();
        System.gc();
    }

    private void startBattle() {
    	Object placeholder = null;
        int[][] groups;
        int i;
        NpcInfo npc;

        // one row per enemy: id, level and its two placement values
        if (loopCount == 0) {
            groups = new int[counts.length][4];

            for (i = 0; i < groups.length; i++) {
                npc = npcs[counts[i]];
                npc.level = levels[i];
                groups[i][0] = npc.id;
                groups[i][1] = npc.level;
                groups[i][2] = npc.posX;
                groups[i][3] = npc.posY;
            }
        } else
        {
            groups = new int[counts.length][4];

            for (i = 0; i < groups.length; i++) {
                npc = npcs[counts[i]];
                npc.level = levels[i];
                groups[i][0] = npc.id;
                groups[i][1] = npc.level;
                groups[i][2] = npc.posX;
                groups[i][3] = npc.posY;
            }
        }
        // The battle camera offset is reset before the engine starts, so a previous battle's
        // scroll does not carry over.
        cameraX4 = 0;
        cameraY4 = 0;

        // create battle engine
        battleScreen = new BattleScreen();
        battleScreen.startBattle(this, frameCount, groups, loopCount);
    }

    /**
     * Modal flags are checked in a fixed order before screenState, so while a flag is set its
     * overlay takes every key. Reordering these checks would change which overlay wins when
     * several flags are set at once.
     */
    private void handleInput() {
        // dispatches key input to the handler of the current screen state
        if (paused) {
            // Only key code 64 unpauses, and music restarts with the index and sub-level that were
            // saved before the pause.
            if (isKeyPressed(64) == true) {
                paused = false;
                // resume music
                playTrack(currentIndex, currentSubLevel);
            }
        } else if (running) {
            // ignore input
        } else if (confirmOverwrite) {
            // Key 32 confirms and 64 cancels, the same pairing used by the screen states below.
            if (isKeyPressed(32) == true) {
                deleteSave();
                startPhase((byte) 10, 7);
            } else if (isKeyPressed(64) == true) {
                confirmOverwrite = false;
            }
        } else if (showingHelp) {
            handleHelpInput();
        } else if (captionShown) {
            updateCaption();
        } else if (blocking) {
            handleSaveConfirm();
        } else if (hintOn) {
            updateHint();
        } else if (showingConfig) {
            handleStateInput();
        } else if (loadRunning) {
            // script is running
        } else {
            switch (screenState) {
                case 1:
                    break;
                case 2:
                    if (isKeyPressed(32) == true) {
                        // Both keys move to phase 4; they differ only in autoMove and the starting
                        // frameCounter value.
                        startPhase((byte) 4, 7);
                        autoMove = true;
                        frameCounter = 3;
                    } else if (isKeyPressed(64) == true) {
                        startPhase((byte) 4, 7);
                        autoMove = false;
                        frameCounter = 0;
                    }
                    break;
                case 3:
                    break;
                case 4:
                    handleMenuKeys();
                    break;
                case 5:
                case 6:
                    if (isKeyPressed(64) == true) {
                        // back to the previous screen
                        startPhase(pendingCommand, 2);
                    }
                    break;
                case 7:
                    handleVolumeKeys();
                    break;
                case 9:
                    if (isKeyPressed(32) == true) {
                        // clear party roster
                        for (int i = 0; i < heroes.length; i++) {
                            heroes[i] = null;
                        }
                        resetPending = false;
                        partyReady = false;
                        scrolling = false;
                        entries.removeAllElements();
                        // stop music
                        stopTrack(currentIndex, false);
                        startPhase((byte) 4, 7);
                        // release scene data
                        resetGame();
                    } else if (isKeyPressed(64) == true) {
                        // back to the previous screen
                        startPhase(pendingCommand, 2);
                    }
                    break;
                case 10:
                    handleCommands();
                    break;
                case 13:
                case 14:
                    // States 13 and 14 clear the party but do not stop music or release scene
                    // data, unlike state 9.
                    if (isKeyPressed(176) == true) {
                        // clear party roster
                        for (int i = 0; i < heroes.length; i++) {
                            heroes[i] = null;
                        }
                        resetPending = false;
                        partyReady = false;
                        scrolling = false;
                        entries.removeAllElements();
                        startPhase((byte) 4, 6);
                    }
                    break;
                case 15:
                    handleMenuNav();
                    break;
                case 16:
                    handleListNav();
                    break;
                case 17:
                    handleTabNav();
                    break;
                case 18:
                    handleInventoryKeys();
                    break;
                case 19:
                    handleSelectKeys();
                    break;
                case 20:
                    handleItemInput();
                    break;
                case 21:
                    handleUnitInput();
                    break;
                case 22:
                    handleMessageInput();
                    break;
                case 23:
                    handleBackKey();
                    break;
                case 24:
                    handleSkillInput();
                    break;
                case 25:
                    handleMenuInput();
                    break;
                case 26:
                    handleDialogInput();
                    break;
                case 27:
                    handleSellInput();
                    break;
                case 28:
                    // State 28 hands keys to the battle engine, so battleScreen must already
                    // exist, as created by startBattle.
                    battleScreen.handleKeys();
                    break;
                case 29:
                    handleQuantityInput();
                    break;
                case 31:
                    handleBuyInput();
                    break;
                case 32:
                    // itemIndex must be a valid index into actionList, and the element there must
                    // be a ForgeInfo; otherwise the cast or the lookup throws.
                    tryCraft((ForgeInfo) actionList.elementAt(itemIndex));
                    break;
                case 33:
                    updateMenu();
                    break;
                case 97:
                    handleMenuAction(97);
                    break;
                case 98:
                    handleMenuAction(98);
                    break;
                case 99:
                    handleMenuAction(99);
                    break;
            }
        }
    }

}
