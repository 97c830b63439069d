package unnamed;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font textFont;
    public static final int CANVAS_WIDTH;
    public static final int CANVAS_HEIGHT;
    public boolean ready;
    public static boolean loading;
    public static int nowStage;
    public static MenuState menuState;
    public static GameData gameData;
    public static Actor[] actors;
    public static Entity[] entities;
    public static Image backBuffer;
    public Graphics graphics;
    public byte inputCode;
    public byte prevInputCode;
    public static boolean soundEnabled;
    public static boolean vibrateEnabled;
    public static int frameCount;
    public static int menuIndex;
    public static int menuOffset;
    public static boolean dialogOpen;
    public static String[] messages;
    public static Quest[] quests;
    public static Skill[] skills;
    public static NpcData[] npcs;
    public static RoleData[] roles;
    public static ForgeRecipe[] forgeRecipes;
    public static boolean useCameraBounds;
    public static short[] cameraBounds;
    public static int cameraX4;
    public static int cameraY4;
    public static int focusX;
    public static int focusY;
    public static int shakeTime;
    public static Actor focusTarget;
    public static boolean cameraArrived;
    public static int map_bits;
    public static int map_bits2;
    public static boolean isBuffer;
    public static short[][][] map;
    public static Image[] tileImage;
    public static byte[] tile_div;
    public static boolean isChanged;
    public static boolean isIndoor;
    public static int layerCount;
    public static short[] mapRows;
    public static short[] mapCols;
    public static byte[] tileWidths;
    public static byte[] tileHeights;
    public static byte[] mapDirection;
    public static Image buf;
    public static Graphics bufG;
    public static int buffW;
    public static int buffH;
    public static int mapRowCount;
    public static int mapColCount;
    public static int tileW;
    public static int tileH;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int bufferRows;
    public static int bufferCols;
    public static int cam_x1;
    public static int cam_x2;
    public static int cam_y1;
    public static int cam_y2;
    public static int layer3Rows;
    public static int layer3Cols;
    public static int layer3TileW;
    public static int layer3TileH;

    public static void addQuestProgress(int targetId) {
        int length = quests.length;
        for (int i = 0; i < length; i++) {
            Quest quest = quests[i];
            // Only active, unfinished count-type quests with a matching target advance; each call
            // adds exactly one.
            if (quest.type == Quest.TYPE_COUNT && quest.active && !quest.completed && quest.targetId == targetId) {
                quest.progress++;
            }
        }
    }

    private static void loadSkills() {
        DataInputStream is = openResource("/Skill.bin");
        try {
            // skip the header bytes
            int headerLen = is.readUnsignedByte();
            for (int i = 0; i < headerLen; i++) {
                is.readByte();
            }
            // The record count is an unsigned short, so it is 0 to 65535; ids are cast to a byte
            // and repeat after 256.
            int count = is.readUnsignedShort();
            skills = new Skill[count];
            for (int i = 0; i < count; i++) {
                Skill skill = new Skill();
                skill.id = (byte) i;
                skill.name = is.readUTF();
                skill.description = is.readUTF();
                // Unread fields are still consumed so the stream stays aligned with the fixed
                // record layout.
                is.readByte();
                skill.kind = is.readByte();
                skill.power = is.readShort();
                skill.mpCost = is.readShort();
                skill.targetType = is.readByte();
                skill.range = is.readByte();
                skill.effectValue = is.readShort();
                skill.effectDuration = is.readShort();
                skill.cooldown = is.readShort();
                is.readShort();
                is.readShort();
                is.readShort();
                is.readShort();
                skill.element = is.readByte();
                skill.level = is.readByte();
                skill.requiredExp = is.readShort();
                skill.hitCount = is.readByte();
                skill.animationId = is.readByte();
                skill.soundId = is.readByte();
                skill.offsetX = is.readShort();
                skill.offsetY = is.readShort();
                skill.iconId = is.readByte();
                skill.price = is.readShort();
                skill.sellPrice = is.readShort();
                skill.note = is.readUTF();
                skill.unlockLevel = is.readByte();
                skills[i] = skill;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void loadNpcs() {
        DataInputStream is = openResource("/NpcList.bin");
        try {
            // skip the header bytes
            int headerLen = is.readUnsignedByte();
            for (int i = 0; i < headerLen; i++) {
                is.readByte();
            }
            int count = is.readUnsignedShort();
            npcs = new NpcData[count];
            for (int i = 0; i < count; i++) {
                NpcData npc = new NpcData();
                npc.id = (byte) i;
                is.readUTF();
                is.readUTF();
                npc.kind = is.readByte();
                npc.dialogId = is.readShort();
                npc.imageId = is.readShort();
                // The attribute grid is filled row by row using the size already set in NpcData,
                // so the file must match that size.
                for (int r = 0; r < npc.attributes.length; r++) {
                    for (int c = 0; c < npc.attributes[0].length; c++) {
                        npc.attributes[r][c] = is.readByte();
                    }
                }
                npcs[i] = npc;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void loadRoles() {
        DataInputStream is = openResource("/RoleList.bin");
        try {
            // skip the header bytes
            int headerLen = is.readUnsignedByte();
            for (int i = 0; i < headerLen; i++) {
                is.readByte();
            }
            int count = is.readUnsignedShort();
            roles = new RoleData[count];
            for (int i = 0; i < count; i++) {
                RoleData role = new RoleData();
                is.readUTF();
                is.readUTF();
                is.readByte();
                is.readByte();
                is.readByte();
                is.readShort();
                for (int r = 0; r < role.attributes.length; r++) {
                    for (int c = 0; c < role.attributes[0].length; c++) {
                        role.attributes[r][c] = is.readByte();
                    }
                }
                // labels and values are read in pairs and must be the same length.
                for (int j = 0; j < role.labels.length; j++) {
                    role.labels[j] = is.readUTF();
                    role.values[j] = is.readShort();
                }
                role.kind = is.readByte();
                roles[i] = role;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void loadForgeRecipes() {
        DataInputStream is = openResource("/Forge.bin");
        try {
            // skip the header bytes
            int headerLen = is.readUnsignedByte();
            for (int i = 0; i < headerLen; i++) {
                is.readByte();
            }
            int count = is.readUnsignedShort();
            forgeRecipes = new ForgeRecipe[count];
            for (int i = 0; i < count; i++) {
                ForgeRecipe recipe = new ForgeRecipe();
                recipe.id = (byte) i;
                recipe.name = is.readUTF();
                recipe.description = is.readUTF();
                recipe.category = is.readByte();
                recipe.level = is.readByte();
                recipe.materialId = is.readShort();
                recipe.materialCount = is.readByte();
                recipe.price = is.readShort();
                recipe.successRate = is.readByte();
                forgeRecipes[i] = recipe;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void resetCamera() {
        cameraX4 = 0;
        cameraY4 = 0;
        focusTarget = null;
    }

    /**
     * immediate makes the camera jump to the target and marks the map buffer for a full repaint.
     */
    public static void setFocusTarget(Actor target, boolean immediate) {
        focusTarget = target;
        isChanged = immediate;
        cameraArrived = immediate;
        updateCamera(immediate);
    }

    private static void updateCamera(boolean immediate) {
        if (focusTarget != null) {
            focusX = focusTarget.x;
            focusY = focusTarget.y;
        }
        // clamp the wanted camera position to the bounds or the map size
        int targetX = focusX - 160;
        short minX = useCameraBounds ? cameraBounds[0] : (short) 0;
        int maxX = useCameraBounds ? (int) cameraBounds[2] : mapPixelWidth - 320;
        if (targetX < minX) {
            targetX = minX;
        } else if (targetX >= maxX) {
            targetX = maxX - 1;
        }
        int targetY = focusY - 120;
        short minY = useCameraBounds ? cameraBounds[1] : (short) 0;
        int maxY = useCameraBounds ? (int) cameraBounds[3] : mapPixelHeight - 240;
        if (targetY < minY) {
            targetY = minY;
        } else if (targetY >= maxY) {
            targetY = maxY - 1;
        }
        // Screen shake moves the camera up or down 4 pixels on alternate frames until shakeTime
        // reaches 0.
        if (shakeTime > 0) {
            cameraY4 += shakeTime % 2 == 1 ? 4 : -4;
            shakeTime--;
        }
        if (immediate) {
            cameraX4 = targetX;
            cameraY4 = targetY;
            focusX = targetX + 160;
            focusY = targetY + 120;
        } else {
            int dx = targetX - cameraX4;
            int dy = targetY - cameraY4;
            int adx = Math.abs(dx);
            int ady = Math.abs(dy);
            // limit the step along the main axis and keep the direction
            if (adx > ady) {
                if (adx > 10) {
                    // adx > ady here, so dx is nonzero and the division is safe.
                    int k = (dy << 8) / dx;
                    dx = dx > 0 ? 16 : -16;
                    dy = dx * k >> 8;
                }
            } else if (adx < ady && ady > 10) {
                int k = (dx << 8) / dy;
                dy = dy > 0 ? 16 : -16;
                dx = dy * k >> 8;
            }
            cameraX4 += dx / 2;
            cameraY4 += dy / 2;
        }
        // Arrival is checked only on the x axis, at 4-pixel granularity, allowing the camera to be
        // one 4-pixel step to the left of the target.
        if (targetX >> 2 == cameraX4 >> 2 || (targetX >> 2) - 1 == cameraX4 >> 2) {
            cameraArrived = true;
        }
    }

    private static void releaseMapData() {
        tile_div = null;
        mapRows = null;
        mapCols = null;
        tileWidths = null;
        tileHeights = null;
        map = (short[][][]) null;
    }

    private static void loadLayers(int mapId, int bgIndex) {
        DataInputStream is = null;
        try {
            is = openMapDataStream("/p" + mapId + ".bin", bgIndex);
            layerCount = is.readUnsignedByte();
            mapDirection = new byte[layerCount];
            mapRows = new short[layerCount];
            mapCols = new short[layerCount];
            tileWidths = new byte[layerCount];
            tileHeights = new byte[layerCount];
            map = new short[layerCount][][];
            for (int i = 0; i < layerCount; i++) {
                mapDirection[i] = is.readByte();
                mapCols[i] = is.readShort();
                mapRows[i] = is.readShort();
                tileWidths[i] = is.readByte();
                tileHeights[i] = is.readByte();
                // Arrays are sized rows by columns although the file stores columns before rows.
                map[i] = new short[mapRows[i]][mapCols[i]];
                // the last layer is stored as bytes, the others as shorts
                if (i + 1 == layerCount) {
                    for (int r = 0; r < mapRows[i]; r++) {
                        for (int c = 0; c < mapCols[i]; c++) {
                            map[i][r][c] = (short) is.readByte();
                        }
                    }
                } else {
                    for (int r = 0; r < mapRows[i]; r++) {
                        for (int c = 0; c < mapCols[i]; c++) {
                            map[i][r][c] = is.readShort();
                        }
                    }
                }
            }
        } catch (Exception e) {
            logError("plfd");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void loadTileSets(boolean includeBg) {
        if (tileImage != null) {
            return;
        }
        // Tilesets are loaded only once; tileImage must be set to null before a new stage can load
        // its own images.
        tileImage = new Image[ImageNames.stageImages[nowStage].length];
        tile_div = new byte[tileImage.length];
        for (int i = 0; i < tileImage.length; i++) {
            try {
                int id = ImageNames.stageImages[nowStage][i];
                // Consecutive entries with the same image id share one Image instead of decoding
                // it again.
                if (i <= 0 || ImageNames.stageImages[nowStage][i - 1] != id) {
                    if (includeBg) {
                        DataInputStream is = null;
                        try {
                            is = openMapDataStream("/bi.bin", id);
                            int size = is.readUnsignedShort();
                            byte[] data = new byte[size];
                            is.read(data);
                            tileImage[i] = Image.createImage(data, 0, size);
                        } catch (Exception e) {
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    } else if ((nowStage >= 43 && nowStage <= 47)
                            || nowStage == 50 || nowStage == 51
                            || nowStage == 53 || nowStage == 59
                            || nowStage == 62 || nowStage == 68) {
                        tileImage[i] = invertImageColors(
                                Image.createImage("/" + ImageNames.files[id]));
                    } else {
                        tileImage[i] = Image.createImage("/" + ImageNames.files[id]);
                    }
                } else {
                    tileImage[i] = tileImage[i - 1];
                }
            } catch (IOException e) {
                logError("!!! /" + ImageNames.files[ImageNames.stageImages[nowStage][i]]);
            }
            // If an image failed to load, tileImage[i] is null here and getWidth throws;
            // tileWidths must also already be loaded by loadLayers.
            tile_div[i] = (byte) (tileImage[i].getWidth() / tileWidths[i]);
        }
    }

    private static void initMap() {
        // The last layer's direction byte decides indoor mode, which halves the vertical tile
        // shift to 3 bits, meaning 8-pixel-high row steps.
        isIndoor = mapDirection[layerCount - 1] == 1;
        mapRowCount = mapRows[0];
        mapColCount = mapCols[0];
        tileW = tileWidths[0];
        tileH = tileHeights[0];
        mapPixelWidth = mapColCount * tileW;
        mapPixelHeight = mapRowCount * tileH;
        // Layer 3 is read unconditionally, so maps must hold at least four layers or this throws
        // ArrayIndexOutOfBoundsException.
        layer3Rows = mapRows[3];
        layer3Cols = mapCols[3];
        layer3TileW = tileWidths[3];
        layer3TileH = tileHeights[3];
        // Buffer size is the screen size rounded to whole tiles plus one extra tile, so a partly
        // scrolled tile still fits; with 16-pixel tiles buffW is 336 and buffH 256.
        buffW = (320 + 320 % tileW) / tileW * tileW + tileW;
        buffH = (240 + 240 % tileH) / tileH * tileH + tileH;
        bufferRows = buffH / tileH;
        bufferCols = buffW / tileW;
        if (isBuffer) {
            buf = Image.createImage(buffW, buffH);
            bufG = buf.getGraphics();
        }
        loadTileSets(false);
        // map_bits and map_bits2 are log2 of the tile width and height used by the shift-based
        // drawing; they must match tileW and tileH.
        if (isIndoor) {
            map_bits = 4;
            map_bits2 = 3;
        } else {
            map_bits = 4;
            map_bits2 = 4;
        }
        try {
            menuState = new MenuState(backBuffer);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        isChanged = true;
    }

    private static void releaseImageResources() {
        map = (short[][][]) null;
        tileImage = null;
        mapRows = null;
        mapCols = null;
        tileWidths = null;
        tileHeights = null;
        buf = null;
        bufG = null;
        backBuffer = null;
        System.gc();
    }

    private void paintMap() {
        if (tileImage == null) {
            return;
        }
        // The clip size is saved and reset at the end because drawing may change the clip.
        int nRawClipX = graphics.getClipWidth();
        int nRawClipY = graphics.getClipHeight();
        int cameraXTmp = cameraX4;
        int cameraYTmp = cameraY4;
        if (cameraYTmp == -1) {
            cameraYTmp = 0;
        }
        if (cameraXTmp == -1) {
            cameraXTmp = 0;
        }
        // Visible tile range, clamped to the map so the cell lookups stay in bounds.
        int map_col1 = cameraXTmp >> map_bits;
        int map_col2 = cameraXTmp + 320 >> map_bits;
        int map_row1 = cameraYTmp / tileH;
        int map_row2 = cameraYTmp + 240 >> map_bits2;
        if (map_row1 < 0) {
            map_row1 = 0;
        }
        if (map_row2 >= mapRowCount) {
            map_row2 = mapRowCount - 1;
        }
        if (map_col1 < 0) {
            map_col1 = 0;
        }
        if (map_col2 >= mapColCount) {
            map_col2 = mapColCount - 1;
        }
        if (isBuffer) {
            // redraw only the tiles that scrolled into the wrap-around buffer
            if (isChanged) {
                cam_x1 = map_col1;
                cam_x2 = map_col2;
                cam_y1 = map_row1;
                cam_y2 = map_row2;
                paintPart(bufG, cam_x1, cam_y1, cam_x2, cam_y2, true, 0, 0);
                isChanged = false;
            } else {
                if (map_col1 != cam_x1 || map_col2 != cam_x2) {
                    // Scrolling right paints columns past the old right edge, scrolling left
                    // paints those before the old left edge; rows follow the same rule below.
                    if (map_col2 > cam_x2) {
                        paintPart(bufG, cam_x2 + 1, map_row1, map_col2, map_row2, true, 0, 0);
                    } else {
                        paintPart(bufG, map_col1, map_row1, cam_x1 - 1, map_row2, true, 0, 0);
                    }
                    cam_x1 = map_col1;
                    cam_x2 = map_col2;
                }
                if (map_row1 != cam_y1 || map_row2 != cam_y2) {
                    if (map_row2 > cam_y2) {
                        paintPart(bufG, map_col1, cam_y2 + 1, map_col2, map_row2, true, 0, 0);
                    } else {
                        paintPart(bufG, map_col1, map_row1, map_col2, cam_y1 - 1, true, 0, 0);
                    }
                    cam_y1 = map_row1;
                    cam_y2 = map_row2;
                }
            }
            // Map the camera into buffer coordinates; when the right or bottom edge wraps past the
            // buffer end, the view is drawn from up to four pieces of the buffer.
            map_col1 = cameraXTmp % buffW;
            int nWorldClipY = cameraYTmp % buffH;
            map_col2 = (cameraXTmp + 320) % buffW;
            map_row2 = (cameraYTmp + 240) % buffH;
            // If the right edge index is greater than the left, no horizontal wrap happens and the
            // full 320-pixel width comes from one strip.
            if (map_col2 > map_col1) {
                if (map_row2 > nWorldClipY) {
                    graphics.drawRegion(buf, map_col1, nWorldClipY, 320, 240, 0, 0, 0, 0);
                } else {
                    graphics.drawRegion(buf, map_col1, nWorldClipY, 320, 240 - map_row2, 0, 0, 0, 0);
                    graphics.drawRegion(buf, map_col1, 0, 320, map_row2, 0, 0, 240 - map_row2, 0);
                }
            } else if (map_row2 > nWorldClipY) {
                graphics.drawRegion(buf, map_col1, nWorldClipY, 320 - map_col2, 240, 0, 0, 0, 0);
                graphics.drawRegion(buf, 0, nWorldClipY, map_col2, 240, 0, 320 - map_col2, 0, 0);
            } else {
                graphics.drawRegion(buf, map_col1, nWorldClipY, 320 - map_col2, 240 - map_row2, 0, 0, 0, 0);
                graphics.drawRegion(buf, map_col1, 0, 320 - map_col2, map_row2, 0, 0, 240 - map_row2, 0);
                graphics.drawRegion(buf, 0, nWorldClipY, map_col2, 240 - map_row2, 0, 320 - map_col2, 0, 0);
                graphics.drawRegion(buf, 0, 0, map_col2, map_row2, 0, 320 - map_col2,
                        240 - map_row2, 0);
            }
        } else {
            paintPart(graphics, map_col1, map_row1, map_col2, map_row2, false, cameraXTmp, cameraYTmp);
        }
        graphics.setClip(0, 0, nRawClipX, nRawClipY);
    }

    // each map cell holds the tile index plus one in the low 12 bits and the transform in the high 4 bits
    private static void paintPart(Graphics g, int cam_x1, int cam_y1, int cam_x2, int cam_y2,
                           boolean isBufferMode, int cameraX, int cameraY) {
        g.setColor(0);
        int index;
        int extInfo;
        int px;
        int py;
        if (isBufferMode) {
            for (int row = cam_y1; row <= cam_y2; row++) {
                for (int col = cam_x1; col <= cam_x2; col++) {
                    // Map cells store the tile index plus one, so a low 12-bit value of 0 gives
                    // index -1 and the cell is skipped by the index >= 0 check below.
                    index = (map[0][row][col] & 0x0FFF) - 1;
                    extInfo = map[0][row][col] & 0xF000;
                    extInfo >>= 12;
                    // In buffer mode a cell goes to its column modulo bufferCols and row modulo
                    // bufferRows, so the buffer wraps around; with 16-pixel tiles, column 25 and
                    // bufferCols 21 land at x 64.
                    px = col % bufferCols << map_bits;
                    py = row % bufferRows << map_bits2;
                    // Tile source position: tile_div is how many tiles fit across the tileset
                    // image, so index 7 with tile_div 5 reads the tile at column 2, row 1.
                    int wx = index % tile_div[0] << map_bits;
                    int wy = index / tile_div[0] << map_bits2;
                    if (index >= 0) {
                        g.drawRegion(tileImage[0], wx, wy, tileW, tileH, extInfo, px, py, 0);
                    }
                    index = (map[1][row][col] & 0x0FFF) - 1;
                    extInfo = map[1][row][col] & 0xF000;
                    extInfo >>= 12;
                    px = col % bufferCols << map_bits;
                    py = row % bufferRows << map_bits2;
                    wx = index % tile_div[1] << map_bits;
                    wy = index / tile_div[1] << map_bits2;
                    if (index >= 0) {
                        g.drawRegion(tileImage[1], wx, wy, tileW, tileH, extInfo, px, py, 0);
                    }
                }
            }
        } else {
            for (int row = cam_y1; row <= cam_y2; row++) {
                for (int col = cam_x1; col <= cam_x2; col++) {
                    index = (map[0][row][col] & 0x0FFF) - 1;
                    extInfo = (map[0][row][col] & 0xF000) >> 12;
                    // This path multiplies by tileW and tileH while layer 1 below shifts by
                    // map_bits and map_bits2; both give the same pixel only while the tiles are 16
                    // wide and as tall as 1 << map_bits2.
                    px = col * tileW - cameraX;
                    py = row * tileH - cameraY;
                    int wx = index % tile_div[0] << map_bits;
                    int wy = index / tile_div[0] << map_bits2;
                    if (index >= 0) {
                        g.drawRegion(tileImage[0], wx, wy, tileW, tileH, extInfo, px, py, 0);
                    }
                    index = (map[1][row][col] & 0x0FFF) - 1;
                    extInfo = (map[1][row][col] & 0xF000) >> 12;
                    px = (col << map_bits) - cameraX;
                    py = (row << map_bits2) - cameraY;
                    wx = index % tile_div[1] << map_bits;
                    wy = index / tile_div[1] << map_bits2;
                    if (index >= 0) {
                        g.drawRegion(tileImage[1], wx, wy, tileW, tileH, extInfo, px, py, 0);
                    }
                }
            }
        }
    }

    private static void paintOverMap(Graphics g) {
        if (tileImage == null) {
            return;
        }
        int nRawClipX = g.getClipWidth();
        int nRawClipY = g.getClipHeight();
        int startX = cameraX4;
        int startY = cameraY4;
        // A camera offset of plus or minus 1 is treated as 0, so a one-pixel jitter does not shift
        // the overlay.
        if (Math.abs(startY) == 1) {
            startY = 0;
        }
        if (Math.abs(startX) == 1) {
            startX = 0;
        }
        int endX = startX >> map_bits;
        int endX2 = startX + 320 >> map_bits;
        int endY = startY / tileH;
        int endY2 = startY + 240 >> map_bits2;
        int actionTarNo;
        try {
            for (int j = endY; j <= endY2; j++) {
                for (int i = endX; i <= endX2; i++) {
                    // Drawing stops at the first row or column past the end of layer 2; the loop
                    // returns instead of clamping, so the clip is not restored on that path.
                    if (j == map[2].length || i == map[2][0].length || map == null || tileImage[2] == null) {
                        return;
                    }
                    // Layer 2 uses the same cell encoding as the lower layers and is drawn over
                    // the actors.
                    actionTarNo = (map[2][j][i] & 0x0FFF) - 1;
                    int tmpNo = (map[2][j][i] & 0xF000) >> 12;
                    int x = (i << map_bits) - startX;
                    int y = (j << map_bits2) - startY;
                    int wx = actionTarNo % tile_div[2] << map_bits;
                    int wy = actionTarNo / tile_div[2] << map_bits2;
                    if (actionTarNo >= 0) {
                        drawAlignedRegion(g, tileImage[2], wx, wy, tileW, tileH,
                                tmpNo, x, y, 0, false, 0, 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.setClip(0, 0, nRawClipX, nRawClipY);
    }

}
