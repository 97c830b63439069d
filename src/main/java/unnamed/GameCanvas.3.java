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
    public static boolean musicOn2;
    public boolean dirty;
    public boolean keyPressed;
    public static int stageIndex;
    public static Stage state;
    public static Sprite[] sprites;
    public static Sprite bossSprite;
    public static Sprite effectSprite;
    public static Building[] units;
    public static Vector entries;
    public static Vector entryList;
    public static Vector eventQueue;
    public static int cameraX;
    public static int cameraY;
    public static int selectedIndex;
    public static int[] baseX;
    public static int[] baseY;
    public static Image backBuffer;
    public Graphics graphics;
    public boolean confirmOverwrite;
    public static int cameraX3;
    public static int cameraY3;
    public static boolean[][] explored;
    public static boolean[][] blocked;
    public static int[] levels;
    public int menuMode;
    public static int frameCounter;
    public byte dirX;
    public byte dirY;
    public static boolean initialized;
    public static boolean blocking;
    public static int menuIndex;
    public static int maxSelection;
    public static int[] iconIds;
    public int menuCursor;
    public static String[] itemNames2;
    public static boolean battleOver;
    private byte pendingCommand;
    public static int activeTask;
    public static int spriteCount;
    public static short[] frameIds;
    public static int[] savedTargets;
    public static int[] savedFlags;
    public static Animation animations[];
    public static short[] flatFrames;
    public static Sprite actorList[];
    public static int drawCount;
    public static int activeSprites;

    /**
     * Rebuilds the current stage. Tables, the save and settings are loaded first if their flags
     * are set, and a musicOn2 reset happens before any scene data is read. Then buffers,
     * animations and map layers are prepared, actors are restored, and the party is reassigned.
     */
    private void rebuild() {
        if (keyPressed) {
            loadEquipTable();
            loadGoodsTable();
            loadTaskTable();
            loadSkills();
            loadNpcs();
            loadRoles();
            loadForges();
        }
        if (loaded2) {
            loadGame();
        }
        if (dirty) {
            loadSettings();
        }
        if (musicOn2) {
            // The inner bounds come from row 0, so the code assumes every row has the same length.
            for (int i = 0; i < explored.length; i++) {
                for (int j = 0; j < explored[0].length; j++) {
                    explored[i][j] = false;
                }
            }
            for (int i = 0; i < blocked.length; i++) {
                for (int j = 0; j < blocked[0].length; j++) {
                    blocked[i][j] = false;
                }
            }
            // The reset values are: no active task, stage 0, no stored position, and 50000 coins
            // added.
            activeTask = -1;
            battleOver = false;
            stageIndex = 0;
            cameraX = -1;
            cameraY = -1;
            initItemTable();
            addCoins(50000, false);
        }
        // The back buffer is always 320 by 240 here, whatever the screen size.
        backBuffer = Image.createImage(320, 240);
        graphics = backBuffer.getGraphics();
        initSprites();
        loadSceneData(stageIndex);
        // The order matters. Scripts, animations, the frame list and images all depend on the tile
        // table parsed just before.
        int tileTable = parseTileTable();
        int count = 0;
        readScripts(parseAnimGroups(tileTable));
        loadAnimations(frameIds);
        buildFrameList(frameIds);
        loadAnimImages(flatFrames);
        loadMapLayers(0, stageIndex);
        initMapBuffers();
        drawCount = 0;
        activeSprites = 0;
        // Saved sprite state is reset unless command 28 is pending
        if (pendingCommand != 28) {
            savedTargets = new int[spriteCount];
            savedFlags = new int[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                savedTargets[i] = -1;
                savedFlags[i] = 0;
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            actorList[i].setIndex(i);
            actorList[i].reset();
            // A saved target of -1 means nothing was saved for this actor, and type 2 actors never
            // get their saved state back. Only in that case are the position and baseY taken from
            // baseX/baseY at the same index, so those arrays must hold at least spriteCount
            // entries.
            if (savedTargets[i] != -1 && actorList[i].type != 2) {
                actorList[i].target = savedTargets[i];
                actorList[i].x = baseX[i];
                actorList[i].y = baseY[i];
                actorList[i].baseY = actorList[i].y;
            }
            if (actorList[i].type == 121) {
                // The column into explored is the last decimal digit of the actor's index. For
                // example, actors 3, 13 and 213 all read column 3, so different actors can share
                // one flag.
                if (explored[stageIndex][unitDigit(String.valueOf(i))]) {
                    actorList[i].setFlag(8, true);
                    actorList[i].setStatus(2, true);
                }
            } else if (actorList[i].type == 122) {
                if (explored[stageIndex][unitDigit(String.valueOf(i))]) {
                    actorList[i].setFlag(8, true);
                    actorList[i].setStatus(2, true);
                }
            } else if (actorList[i].type == 123) {
                if (explored[stageIndex][unitDigit(String.valueOf(i))]) {
                    actorList[i].setFlag(8, true);
                    actorList[i].setFlag(16, true);
                }
            } else if (actorList[i].type == 124) {
                // Type 124 checks blocked rather than explored, using the same last-digit column.
                if (blocked[stageIndex][unitDigit(String.valueOf(i))]) {
                    actorList[i].setFlag(8, true);
                    actorList[i].setFlag(16, true);
                }
            }
            collectVisibleSprite(i);
            activeSprites++;
        }
        // A stored position of (-1, -1) means none was kept. The party leader is only moved when
        // both coordinates are set. Otherwise the loop below takes its position from a type 4
        // actor.
        if (cameraX != -1 && cameraY != -1) {
            Sprite.party[0].x = cameraX;
            Sprite.party[0].y = cameraY;
            Sprite.party[0].baseY = Sprite.party[0].y;
        }
        for (int i = 0; i < spriteCount; i++) {
            if (cameraX == -1 && cameraY == -1) {
                if (actorList[i].type == 4) {
                    Sprite.party[0].x = actorList[i].x;
                    Sprite.party[0].y = actorList[i].baseY;
                    // x comes from the actor, but y is taken from the actor's baseY and baseY from
                    // its y, so the two values are swapped here.
                    Sprite.party[0].baseY = actorList[i].y;
                }
            }
            // Types 4 to 7 map to roleId 0 to 3. The actor follows the party leader once for each
            // matching entry that lacks flag 8, so duplicate entries cause repeated follow calls.
            if (actorList[i].type == 4 || actorList[i].type == 5 || actorList[i].type == 6 || actorList[i].type == 7) {
                if (actorList[i].type == 4) {
                    for (int j = 0; j < entries.size(); j++) {
                        if (((Building) entries.elementAt(j)).roleId == 0 && !actorList[i].hasFlag(8)) {
                            actorList[i].follow(Sprite.party[0]);
                        }
                    }
                }
                if (actorList[i].type == 5) {
                    for (int j = 0; j < entries.size(); j++) {
                        if (((Building) entries.elementAt(j)).roleId == 1 && !actorList[i].hasFlag(8)) {
                            actorList[i].follow(Sprite.party[0]);
                        }
                    }
                }
                if (actorList[i].type == 6) {
                    for (int j = 0; j < entries.size(); j++) {
                        if (((Building) entries.elementAt(j)).roleId == 2 && !actorList[i].hasFlag(8)) {
                            actorList[i].follow(Sprite.party[0]);
                        }
                    }
                }
                if (actorList[i].type == 7) {
                    for (int j = 0; j < entries.size(); j++) {
                        if (((Building) entries.elementAt(j)).roleId == 3 && !actorList[i].hasFlag(8)) {
                            actorList[i].follow(Sprite.party[0]);
                        }
                    }
                }
            }
            // A selectedIndex of -1 leaves the status of party actors unchanged. Any other value
            // is set as a status on each matching actor that lacks flag 8.
            if (selectedIndex != -1) {
                if (actorList[i].type == 4 || actorList[i].type == 5 || actorList[i].type == 6 || actorList[i].type == 7) {
                    if (actorList[i].type == 4) {
                        for (int j = 0; j < entries.size(); j++) {
                            if (((Building) entries.elementAt(j)).roleId == 0 && !actorList[i].hasFlag(8)) {
                                actorList[i].setStatus(selectedIndex, true);
                            }
                        }
                    }
                    if (actorList[i].type == 5) {
                        for (int j = 0; j < entries.size(); j++) {
                            if (((Building) entries.elementAt(j)).roleId == 1 && !actorList[i].hasFlag(8)) {
                                actorList[i].setStatus(selectedIndex, true);
                            }
                        }
                    }
                    if (actorList[i].type == 6) {
                        for (int j = 0; j < entries.size(); j++) {
                            if (((Building) entries.elementAt(j)).roleId == 2 && !actorList[i].hasFlag(8)) {
                                actorList[i].setStatus(selectedIndex, true);
                            }
                        }
                    }
                    if (actorList[i].type == 7) {
                        for (int j = 0; j < entries.size(); j++) {
                            if (((Building) entries.elementAt(j)).roleId == 3 && !actorList[i].hasFlag(8)) {
                                actorList[i].setStatus(selectedIndex, true);
                            }
                        }
                    }
                }
            }
            // Type 4 always becomes the party leader. Types 5 to 7 replace slots 1 to 3 only when
            // an entry with that role exists and the slot is already in use. After a load,
            // units[n] is checked for this; otherwise party[n] is checked.
            switch (actorList[i].type) {
                case 4:
                    Sprite.party[0] = actorList[i];
                    break;
                case 5:
                    for (int j = 0; j < entries.size(); j++) {
                        if (((Building) entries.elementAt(j)).roleId == 1) {
                            if (loaded2) {
                                if (units[1] != null) {
                                    Sprite.party[1] = actorList[i];
                                }
                            } else {
                                if (Sprite.party[1] != null) {
                                    Sprite.party[1] = actorList[i];
                                }
                            }
                        }
                    }
                    break;
                case 6:
                    for (int j = 0; j < entries.size(); j++) {
                        if (((Building) entries.elementAt(j)).roleId == 2) {
                            if (loaded2) {
                                if (units[2] != null) {
                                    Sprite.party[2] = actorList[i];
                                }
                            } else {
                                if (Sprite.party[2] != null) {
                                    Sprite.party[2] = actorList[i];
                                }
                            }
                        }
                    }
                    break;
                case 7:
                    for (int j = 0; j < entries.size(); j++) {
                        if (((Building) entries.elementAt(j)).roleId == 3) {
                            if (loaded2) {
                                if (units[3] != null) {
                                    Sprite.party[3] = actorList[i];
                                }
                            } else {
                                if (Sprite.party[3] != null) {
                                    Sprite.party[3] = actorList[i];
                                }
                            }
                        }
                    }
                    break;
            }
        }
        // Entries are rebuilt from the party only after a reset. This must run after the slot
        // assignment above so the new actors are the ones spawned.
        if (musicOn2) {
            entries.removeAllElements();
            for (int i = 0; i < Sprite.party.length; i++) {
                if (Sprite.party[i] != null) {
                    spawnUnit(Sprite.party[i]);
                }
            }
        }
        // Any party slot without a matching unit type is cleared. This can null party[0], which is
        // then passed to setFocus.
        for (int i = 0; i < Sprite.party.length; i++) {
            if (!hasUnitType(i)) {
                Sprite.party[i] = null;
            }
        }
        bossSprite = createSprite(120, 0, false);
        effectSprite = createSprite(131, 0, false);
        cameraX3 = 0;
        cameraY3 = 0;
        setFocus(Sprite.party[0], true);
        // The one-shot request flags are cleared only at the end, because the steps above read
        // loaded2 and musicOn2 several times.
        musicOn2 = false;
        loaded2 = false;
        dirty = false;
        keyPressed = false;
        initialized = true;
        confirmOverwrite = false;
    }

    // Returns the last digit of a number with up to three digits, 0 for longer strings
    public static int unitDigit(String s) {
        int digit = 0;
        int value = 0;
        switch (s.length()) {
            case 1:
                digit = Integer.parseInt(s);
                break;
            case 2:
                value = Integer.parseInt(s);
                digit = value - (value / 10) * 10;
                break;
            case 3:
                value = Integer.parseInt(s);
                digit = value - (value / 100) * 100;
                if (digit > 9) {
                    digit -= (digit / 10) * 10;
                }
                break;
        }
        return digit;
    }

    /**
     * Collects the frames of every listed animation whose flag bit 1 is clear, in list order. The
     * first pass sizes the array exactly and the second fills it, so both passes must use the same
     * test.
     */
    public static short[] flattenFrames(short[] array) {
        int total = 0;
        for (int i = 0; i < array.length; i++) {
            Animation animation;
            if (((animation = animations[array[i]]).flags & 1) == 0) {
                total += animation.frames.length;
            }
        }
        short[] result = new short[total];
        // pos starts at -1 because it is pre-incremented before each write.
        int pos = -1;
        for (int i = 0; i < array.length; i++) {
            Animation animation;
            if (((animation = animations[array[i]]).flags & 1) == 0) {
                for (int j = 0; j < animation.frames.length; j++) {
                    result[++pos] = (short) animation.frames[j];
                }
            }
        }
        return result;
    }

    /**
     * Applies one step of a stat boost for the building's roleId, with a fixed amount per role and
     * stat. Decrease uses the same amount so the two cancel out. A stat or roleId outside 0 to 7
     * and 0 to 3 does nothing.
     */
    private static void applyStatBoost(Building building, int stat, int count, boolean notify, boolean increase) {
        switch (stat) {
            case 0:
                switch (building.roleId) {
                    case 0:
                        if (increase) {
                            building.strength += 16;
                        } else {
                            building.strength -= 16;
                        }

                        // Only one step is applied, but the message shows the step times count.
                        // For example, role 0 strength with a count of 3 adds 16 and reports 48.
                        // The caller is expected to call once per step and notify only on the last
                        // one.
                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u529B\u91CF" + String.valueOf(16 * count));
                        return;
                    case 1:
                        if (increase) {
                            building.strength += 32;
                        } else {
                            building.strength -= 32;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u529B\u91CF" + String.valueOf(32 * count));
                        return;
                    case 2:
                        if (increase) {
                            building.strength += 8;
                        } else {
                            building.strength -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u529B\u91CF" + String.valueOf(8 * count));
                        return;
                    case 3:
                        if (increase) {
                            building.strength += 8;
                        } else {
                            building.strength -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u529B\u91CF" + String.valueOf(8 * count));
                        return;
                    default:
                        return;
                }
            case 1:
                switch (building.roleId) {
                    case 0:
                        if (increase) {
                            building.technique += 24;
                        } else {
                            building.technique -= 24;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u6280\u5DE7" + String.valueOf(24 * count));
                        return;
                    case 1:
                        if (increase) {
                            building.technique += 24;
                        } else {
                            building.technique -= 24;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u6280\u5DE7" + String.valueOf(24 * count));
                        return;
                    case 2:
                        if (increase) {
                            building.technique += 16;
                        } else {
                            building.technique -= 16;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u6280\u5DE7" + String.valueOf(16 * count));
                        return;
                    case 3:
                        if (increase) {
                            building.technique += 8;
                        } else {
                            building.technique -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u6280\u5DE7" + String.valueOf(8 * count));
                        return;
                    default:
                        return;
                }
            case 2:
                switch (building.roleId) {
                    case 0:
                        if (increase) {
                            building.speed += 16;
                        } else {
                            building.speed -= 16;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u901F\u5EA6" + String.valueOf(16 * count));
                        return;
                    case 1:
                        if (increase) {
                            building.speed += 8;
                        } else {
                            building.speed -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u901F\u5EA6" + String.valueOf(8 * count));
                        return;
                    case 2:
                        if (increase) {
                            building.speed += 24;
                        } else {
                            building.speed -= 24;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u901F\u5EA6" + String.valueOf(24 * count));
                        return;
                    case 3:
                        if (increase) {
                            building.speed += 8;
                        } else {
                            building.speed -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u901F\u5EA6" + String.valueOf(8 * count));
                        return;
                    default:
                        return;
                }
            case 3:
                switch (building.roleId) {
                    case 0:
                        if (increase) {
                            // Hit-point and mana limits go through addMaxHp and addMaxMp instead
                            // of a direct field change, with negative amounts used to undo.
                            building.addMaxHp(480);
                        } else {
                            building.addMaxHp(-480);
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u751F\u547D\u4E0A\u9650" + String.valueOf(480 * count));
                        return;
                    case 1:
                        if (increase) {
                            building.addMaxHp(560);
                        } else {
                            building.addMaxHp(-560);
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u751F\u547D\u4E0A\u9650" + String.valueOf(560 * count));
                        return;
                    case 2:
                        if (increase) {
                            building.addMaxHp(400);
                        } else {
                            building.addMaxHp(-400);
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u751F\u547D\u4E0A\u9650" + String.valueOf(400 * count));
                        return;
                    case 3:
                        if (increase) {
                            building.addMaxHp(360);
                        } else {
                            building.addMaxHp(-360);
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u751F\u547D\u4E0A\u9650" + String.valueOf(360 * count));
                        return;
                    default:
                        return;
                }
            case 4:
                switch (building.roleId) {
                    case 0:
                        if (increase) {
                            building.innerPower += 8;
                        } else {
                            building.innerPower -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u5FC3\u6CD5" + String.valueOf(8 * count));
                        return;
                    case 1:
                        if (increase) {
                            building.innerPower += 8;
                        } else {
                            building.innerPower -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u5FC3\u6CD5" + String.valueOf(8 * count));
                        return;
                    case 2:
                        if (increase) {
                            building.innerPower += 16;
                        } else {
                            building.innerPower -= 16;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u5FC3\u6CD5" + String.valueOf(16 * count));
                        return;
                    case 3:
                        if (increase) {
                            building.innerPower += 24;
                        } else {
                            building.innerPower -= 24;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u5FC3\u6CD5" + String.valueOf(24 * count));
                        return;
                    default:
                        return;
                }
            case 5:
                switch (building.roleId) {
                    case 0:
                        if (increase) {
                            building.spirit += 8;
                        } else {
                            building.spirit -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u7CBE\u795E" + String.valueOf(8 * count));
                        return;
                    case 1:
                        if (increase) {
                            building.spirit += 8;
                        } else {
                            building.spirit -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u7CBE\u795E" + String.valueOf(8 * count));
                        return;
                    case 2:
                        if (increase) {
                            building.spirit += 16;
                        } else {
                            building.spirit -= 16;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u7CBE\u795E" + String.valueOf(16 * count));
                        return;
                    case 3:
                        if (increase) {
                            building.spirit += 24;
                        } else {
                            building.spirit -= 24;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u7CBE\u795E" + String.valueOf(24 * count));
                        return;
                    default:
                        return;
                }
            case 6:
                switch (building.roleId) {
                    case 0:
                        if (increase) {
                            building.luck += 16;
                        } else {
                            building.luck -= 16;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u8FD0\u6C14" + String.valueOf(16 * count));
                        return;
                    case 1:
                        if (increase) {
                            building.luck += 8;
                        } else {
                            building.luck -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u8FD0\u6C14" + String.valueOf(8 * count));
                        return;
                    case 2:
                        if (increase) {
                            building.luck += 8;
                        } else {
                            building.luck -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u8FD0\u6C14" + String.valueOf(8 * count));
                        return;
                    case 3:
                        if (increase) {
                            building.luck += 16;
                        } else {
                            building.luck -= 16;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u8FD0\u6C14" + String.valueOf(16 * count));
                        return;
                    default:
                        return;
                }
            case 7:
                switch (building.roleId) {
                    case 0:
                        if (increase) {
                            building.addMaxMp(120);
                        } else {
                            building.addMaxMp(-120);
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u6CD5\u529B\u4E0A\u9650" + String.valueOf(120 * count));
                        return;
                    case 1:
                        if (increase) {
                            building.addMaxMp(80);
                        } else {
                            building.addMaxMp(-80);
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u6CD5\u529B\u4E0A\u9650" + String.valueOf(80 * count));
                        return;
                    case 2:
                        if (increase) {
                            building.addMaxMp(160);
                        } else {
                            building.addMaxMp(-160);
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u6CD5\u529B\u4E0A\u9650" + String.valueOf(160 * count));
                        return;
                    case 3:
                        if (increase) {
                            building.addMaxMp(240);
                        } else {
                            building.addMaxMp(-240);
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(itemNames2[building.roleId] + "\u5171\u63D0\u5347\u6CD5\u529B\u4E0A\u9650" + String.valueOf(240 * count));
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Wraps the text in a new Message and appends it to the shared event queue. The text must not
     * be null, since equals is called on it.
     */
    public static void addMessage(String text) {
        Message message = new Message();
        if (text.equals("\u91D1\u94B1\u4E0D\u8DB3.5\u952E\u7EE7\u7EED")) {
            text = "\u91D1\u94B1\u4E0D\u8DB3.5\u952E\u7EE7\u7EED";
        }

        message.text = text;
        eventQueue.addElement(message);
    }
}
