package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends
Canvas implements Runnable
{
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font textFont;
    public static final int screenWidth;
    public static final int screenHeight;
    public boolean paused;
    public boolean running;
    public static boolean loaded2;
    public static boolean musicOn2;
    public static Stage state;
    public static Vector entries;
    public static Vector entryList;
    public static Vector actionList;
    public static Vector eventQueue;
    public static int cameraX;
    public static int maxSelection;
    public int cameraX2;
    public int cameraY2;
    public int bgColor;
    public static int[] iconIds;
    public static short[][][] mapLayers;
    public static int mapRows;
    public static int mapCols;
    public static int cellWidth;
    public static int cellHeight;
    public static int isoOffsetX;
    public static int isoOffsetY;
    public static int effectRows;
    public static int effectCols;
    public static int effectTileW;
    public static int effectTileH;
    public static Random random;
    public static String[] stringTable;
    public static byte[] sceneData;
    public static int tileCount;
    public static byte[] tileData;
    public static int spriteCount;
    public static int frameCount3;
    public static short[] frameIds;
    public static int[] animOffsets;
    public static short[] animRects;
    public static short[] animRects2;
    public static int groupCount;
    public static short[]     groupIds;
    public static short[]     groupSizes;
    public static short[][]   groupFrames;
    public static byte[][][] groupData;
    public static Image[] animImages;
    public static Animation[] animations;
    public static int animTotal;
    public static int[] animFlags;
    public static short[] flatFrames;
    public static final Object[] imageCache;
    public static Sprite[]  actorList;
    public static Sprite[]  drawList;
    public static int drawCount;
    public static int activeSprites;
    public static int poolSize;
    public static int freeIndex;
    public static int pendingSprites;
    public static byte[] dataBuffer;
    public static int entryCount;

    // Finds the diamond cell of a staggered isometric grid that holds the point
    private static int isoCellKey(int x, int y) {
        int row = 0;
        int col = 0;
        int x2 = (x / effectTileW) * effectTileW + (effectTileW / 2);
        int y2 = (y / effectTileH) * effectTileH + (effectTileH / 2);
        // Each axis is scaled by the other tile dimension so both offsets share the unit
        // effectTileW*effectTileH/2, which makes the diamond test exact for any tile aspect.
        x2 = (x - x2) * effectTileH / 2;
        y2 = (y - y2) * effectTileW / 2;
        int half_cell = (effectTileW * effectTileH) / 4;
        // Distance is measured in a scaled space so the diamond inside the tile becomes a square
        // rotated 45 degrees; points on or inside it belong to the even row of this tile.
        if(Math.abs(x2) + Math.abs(y2) <= half_cell)
        {
            col = x / effectTileW;
            row = (y / effectTileH) * 2;
        } else
        {
            // Points outside the diamond fall into the odd row, whose cells are shifted by half a
            // tile in both directions.
            x2 = x - effectTileW / 2;
            y2 = y - effectTileH / 2;
            col = x2 / effectTileW;
            row = (y2 / effectTileH) * 2 + 1;
        }
        // Packs the column into the high 16 bits and the row into the low 16; callers split it
        // again with a mask and a shift of 16.
        return col << 16 | row;
    }

    private static int isoScreenKey(int x, int y) {
        x += isoOffsetX;
        y += isoOffsetY + (effectTileH >> 1);
        int half_cell = effectTileW >> 1;
        // Rotates the screen point by 45 degrees with a 2:1 ratio; a point at x=0, y=0 after
        // offsets lands in cell (0,0), and moving one half tile down adds one to both row and
        // column.
        int row = (y + (x >> 1)) / half_cell;
        int col = (y - (x >> 1)) / half_cell;
        // Unlike the other key helpers this puts the row in the high half and the column in the
        // low half.
        return (row << 16) + col;
    }

    private static int gridKey(int x, int y) {
        // Column in the high 16 bits, row in the low 16; negative coordinates give a negative
        // column, which the bound check in tileAt then rejects.
        return x / cellWidth << 16 | y / cellHeight;
    }

    // Returns the tile index at the given position, or -1 outside the map
    public static int tileAt(int x, int y, int layer, boolean use_iso, boolean raw_coords) {
        int row, col;
        if(raw_coords)
        {
            if(x < 0 || y < 0 || x >= mapCols || y >= mapRows)
                return -1;
            // Map cells store index + 1, so an empty cell (0) comes back as -1, the same as
            // outside the map.
            return mapLayers[layer][y][x] - 1;
        }
        // Layer 3 uses its own effect grid with its own size and may be laid out isometrically.
        if(layer == 3)
        {
            int screenKey;
            int i = gridKey(x, y);
            if(use_iso)
                i = isoCellKey(x, y);
            // Arithmetic shift keeps the sign, so a negative column from gridKey stays negative
            // and fails the bound check.
            col = (i & 0xffff0000) >> 16;
            row = i & 0xffff;
            if(col < 0 || row < 0 || col >= effectCols || row >= effectRows)
                return -1;
            screenKey = mapLayers[layer][row][col] - 1;
            return  screenKey;
        }
        int i = gridKey(x, y);
        col = (i & 0xffff0000) >> 16;
        row = i & 0xffff;
        if(col < 0 || row < 0 || col >= mapCols || row >= mapRows)
        {
            return -1;
        } else
        {
            int screenKey = mapLayers[layer][row][col] - 1;
            return screenKey;
        }
    }

    public static void drawDigits(Graphics g, Image img, String str, int x, int y, int w, int gap)
    {
        int i = 0;
        while(i < str.length())
        {
            String charStr = str.substring(i, i + 1);
            // For a one-character string the hash code equals the character code, so this is just
            // the character value.
            int code = charStr.hashCode();
            int x2 = i * (w + gap) + x;
            int y2 = y;
            // '/', '+', '-' and '%' follow the digits in the strip
            if(code == 47)
                code = 58;
            else
            if(code == 43)
                code = 59;
            else
            if(code == 45)
                code = 60;
            else
            if(code == 37)
                code = 61;
            // The strip holds '0' to '9' followed by the four symbols mapped above, each w pixels
            // wide; for example '3' shifts the strip left by 3*w so only its glyph shows through
            // the clip.
            int dstRowOffs = code - 48;
            g.setClip(x2, y2, w, img.getHeight());
            g.drawImage(img, x2 - dstRowOffs * w, y2, 20);
            i++;
        }
        // Restores a full-screen clip of 320 by 240, whatever the real screen size.
        g.setClip(0, 0, 320, 240);
    }

    public static int randomInRange(int param, int lo, int hi)
    {
        int result = 0;
        // Returns 0 when both bounds are zero or below; hi must still exceed lo for the modulo to
        // be defined.
        if(lo <= 0 & hi <= 0) {
            return 0;
        }
        // Shifting right unsigned clears the sign bit, so the value is never negative.
        int shifted = random.nextInt() >>> 1;
        switch(param) {
        default:
            break;
        case 0:
            // Gives a value from lo up to hi - 1; for lo=2, hi=5 the results are 2, 3 or 4.
            result = shifted % (hi - lo) + lo;
            break;
        case 1:
            // The mirror of case 0: from -lo down to -(hi - 1).
            result = -shifted % (hi - lo) - lo;
            break;
        case 2:
            int r;
            if((r = random.nextInt()) < 0) {
                // A negative draw keeps its sign through the modulo, so this side yields values
                // from about -(hi-1) to -lo.
                result = r % (hi - lo) - lo;
            } else {
                result = r % (hi - lo) + lo;
            }
            break;
        case 3:
            if(random.nextInt() < 0) {
                result = random.nextInt() % (hi - lo) - lo;
            } else {
                result = random.nextInt() % (hi - lo) + lo;
            }
            break;
        }
        return result;
    }

    public static String readString(int id)
    {
        if(stringTable != null) {
            // Once the table is loaded, the resource file is not read again.
            return stringTable[id];
        }
        String strBuffer = "";
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
        try {
            // Skips the string count stored at the start of the file.
            in.readUnsignedShort();
            // Strings are stored back to back in UTF form, so reaching the id-th one means reading
            // every earlier one.
            for(int i = 0; i < id; i++)
                in.readUTF();

            strBuffer = in.readUTF();
        } catch(Exception e) {
            logError("s");
        } finally {
            try {
                if(in != null) {
                    in.close();
                    in = null;
                    // Frees the shared table buffer that any earlier index read may have left
                    // behind.
                    dataBuffer = null;
                    System.gc();
                }
            } catch(IOException ioexception) { }
        }
        return strBuffer;
    }

    private static void loadSceneData(int sceneId)
    {
        DataInputStream in = null;
        try {
            in = openAnimStream("/c.bin", sceneId);
            int dataSize = sceneDataLength(sceneId);
            // The length comes from the index table that openAnimStream just loaded into
            // dataBuffer, so it must run first.
            sceneData = new byte[dataSize];
            in.readFully(sceneData, 0, dataSize);
        } catch(Exception e) {
            logError("scene");
        } finally {
            try {
                if(in != null)
                {
                    in.close();
                    in = null;
                    dataBuffer = null;
                    System.gc();
                }
            } catch(IOException ex) { }
        }
    }

    /**
     * Parses the start of sceneData and returns the offset just past the sprite records, where
     * parseAnimGroups begins.
     */
    private static int parseTileTable() {
        int offset = 0;
        tileCount = readByte(sceneData, offset++);
        int sz = tileCount;
        tileData = new byte[sz];
        for(int i = 0; i < sz; i++) {
            tileData[i] = readByte(sceneData, offset++);
        }

        sz = frameCount3 = readUnsigned(sceneData, offset, 2);
        offset += 2;
        frameIds = new short[sz];
        for(int i = 0; i < sz; i++) {
            frameIds[i] = (short)readUnsigned(sceneData, offset, 2);
            offset += 2;
        }

        spriteCount = readUnsigned(sceneData, offset, 2);
        offset += 2;
        sz = spriteCount;
        animOffsets = new int[sz];
        animRects = new short[sz * 4];
        animRects2 = new short[sz * 4];
        for(int i = 0; i < sz; i++) {
            animOffsets[i] = offset;
            // Rectangle fields start 14 bytes into each sprite record; the record is 14 bytes plus
            // the length stored in its first two bytes.
            animRects[i * 4] = (short)readUnsigned(sceneData, offset + 10 + 3 + 1, 2);
            animRects[i * 4 + 1] = (short)readUnsigned(sceneData, offset + 12 + 3 + 1, 2);
            animRects[i * 4 + 2] = (short)readUnsigned(sceneData, offset + 14 + 3 + 1, 2);
            animRects[i * 4 + 3] = (short)readUnsigned(sceneData, offset + 16 + 3 + 1, 2);
            animRects2[i * 4] = (short)readUnsigned(sceneData, offset + 18 + 3 + 1, 2);
            animRects2[i * 4 + 1] = (short)readUnsigned(sceneData, offset + 20 + 3 + 1, 2);
            animRects2[i * 4 + 2] = (short)readUnsigned(sceneData, offset + 22 + 3 + 1, 2);
            animRects2[i * 4 + 3] = (short)readUnsigned(sceneData, offset + 24 + 3 + 1, 2);
            // Advances past this record using its own length prefix, so records may differ in
            // size.
            offset += 14 + readUnsigned(sceneData, offset, 2);
        }

        // The first spriteCount pool entries are taken by scene sprites; removeSprite treats
        // indices below this as fixed.
        activeSprites = spriteCount;
        return offset;
    }

    private static void clearTileTable() {
        tileCount = 0;
        tileData = null;
        spriteCount = 0;
        frameCount3 = 0;
        frameIds = null;
        animOffsets = null;
        animRects = null;
    }

    private static void clearAnimGroups() {
        groupCount = 0;
        groupIds = null;
        groupSizes = null;
        groupFrames = (short[][])null;
        groupData = (byte[][][])null;
    }

    private static int parseAnimGroups(int offset) {
        groupCount = readByte(sceneData, offset);
        // An empty group table takes only its count byte.
        if(groupCount == 0) {
            return offset + 1;
        }
        offset++;
        int sz = groupCount;
        groupIds = new short[sz];
        groupSizes = new short[sz];
        groupFrames = new short[sz][];
        groupData = new byte[sz][][];
        for(int i = 0; i < sz; i++) {
            groupIds[i] = readShort2(sceneData, offset);
            offset += 2;
            byte byte0 = readByte(sceneData, offset);
            offset++;
            groupSizes[i] = byte0;
            groupFrames[i] = new short[byte0];
            groupData[i] = new byte[byte0][];
            for(int j = 0; j < groupSizes[i]; j++) {
                groupFrames[i][j] = readShort2(sceneData, offset);
                offset += 2;
                byte0 = readByte(sceneData, offset);
                offset++;
                // Each group frame entry holds count times 10 bytes.
                groupData[i][j] = new byte[byte0 * 10];
                copyBytes(sceneData, offset, groupData[i][j]);
                offset += groupData[i][j].length;
            }
        }

        return offset;
    }

    public static void clearAnimations() {
        animImages = null;
        animations = null;
        animTotal = 0;
        animFlags = null;
    }

    public static Animation loadAnimation(int id)
    {
        DataInputStream in = null;
        try {
            // The table and flags array are built once with the total count from the file head;
            // later calls reuse them.
            if(animations == null) {
                in = openResource("/a.bin");
                animTotal = in.readShort();
                animations = new Animation[animTotal];
                animFlags = new int[animTotal];
            }
        } catch(Exception ex) {
        } finally {
            try {
                if(in != null) {
                    in.close();
                    in = null;
                    dataBuffer = null;
                    System.gc();
                }
            } catch(IOException ioexception) { }
        }
        try {
            // Each animation is read at most once and then kept in the table.
            if(animations[id] == null) {
                in = openAnimStream("/a.bin", id);
                // Skips the record's length prefix before the record body.
                in.readUnsignedShort();
                Animation animation_tmp;
                (animation_tmp = new Animation()).load(in);
                animations[id] = animation_tmp;
                animFlags[id] = animation_tmp.flags;
            }
        } catch(Exception e) {
            logError("anim");
        } finally {
            try {
                if(in != null) {
                    in.close();
                    dataBuffer = null;
                    System.gc();
                }
            } catch(IOException ioexception1) { }
        }
        return animations[id];
    }

    private static Animation[] loadAnimations(short[] ids)
    {
        DataInputStream in = null;

        // Sort IDs
        for(int i = 0; i < ids.length - 1; i++)
        {
            for(int j = 0; j < ids.length - 1 - i; j++)
                if(ids[j] > ids[j + 1])
                {
                    int cr = ids[j];
                    ids[j] = ids[j + 1];
                    ids[j + 1] = (short)cr;
                }
        }

        // Number of records to skip before each ID
        int[] difference;
        (difference = new int[ids.length])[0] = ids[0];
        for(int i = 0; i < difference.length - 1; i++)
        {
            difference[i + 1] = (ids[i + 1] - ids[i]) - 1;
        }

        try {
            in = openResource("/a.bin");
            if(animations == null) {
                animTotal = in.readShort();
                animations = new Animation[animTotal];
                animFlags = new int[animTotal];
                entryCount = animTotal;
                // Reads past the 6-byte index entries so the stream sits at the first record.
                dataBuffer = new byte[entryCount * 6];
                in.readFully(dataBuffer, 0, entryCount * 6);
            }

            // Read the records one after another in ID order
            for(int i = 0; i < difference.length; i++) {

                // Load animation if relative difference is 0
                if(difference[i] == 0) {
                    // Because a gap of 0 needs no skipping, this branch only loads if the slot is
                    // still empty; a duplicate id gives a gap of -1 and is passed over.
                    if(animations[ids[i]] == null)
                    {
                        in.readUnsignedShort();
                        Animation animation_tmp;
                        (animation_tmp = new Animation()).load(in);
                        animations[ids[i]] = animation_tmp;
                        animFlags[ids[i]] = animation_tmp.flags;
                    }

                // Skip the records in between, then load
                } else if(difference[i] > 0) {

                    for(int j = 0; j < difference[i]; j++)
                    {
                        // Each record starts with its length, so a skip jumps exactly one record.
                        in.skip(in.readUnsignedShort());
                    }

                    in.readUnsignedShort();
                    Animation animation_tmp;
                    (animation_tmp = new Animation()).load(in);
                    // Unlike the gap-0 branch this reloads even if the slot is already filled,
                    // because the stream has to move past the record either way.
                    animations[ids[i]] = animation_tmp;
                    animFlags[ids[i]] = animation_tmp.flags;
                }

            }
        } catch(Exception e) {
            logError(new StringBuffer().append(e.toString()).append("anim").toString());
        } finally {
            try {
                if(in != null) {
                    in.close();
                    dataBuffer = null;
                    System.gc();
                }
            } catch(IOException ioexception1) { }
        }

        // Return Animation table
        return animations;
    }

    private static void buildFrameList(short ids[])
    {
        int total = 0;
        // Animations with flag bit 1 have no frames to draw and are left out of the flat list.
        for(int i = 0; i < ids.length; i++)
            if((animations[ids[i]].flags & 1) == 0)
                total += animations[ids[i]].frames.length;

        flatFrames = new short[total];
        int k = -1;
        for(int l = 0; l < ids.length; l++)
            if((animations[ids[l]].flags & 1) == 0)
            {
                for(int i1 = 0; i1 < animations[ids[l]].frames.length; i1++)
                {
                    k++;
                    flatFrames[k] = (short)animations[ids[l]].frames[i1];
                }

            }
    }

    public static void loadAnimImages(short ids[])
    {
        if(animImages == null)
            animImages = new Image[ImageNames.names.length];
        for(int i = 0; i < ids.length - 1; i++)
        {
            for(int j = 0; j < ids.length - 1 - i; j++)
                if(ids[j] > ids[j + 1])
                {
                    int tmp = ids[j];
                    ids[j] = ids[j + 1];
                    ids[j + 1] = (short)tmp;
                }
        }

        int diff[];
        (diff = new int[ids.length])[0] = ids[0];
        for(int k = 0; k < diff.length - 1; k++)
            diff[k + 1] = (ids[k + 1] - ids[k]) - 1;

        try
        {
            DataInputStream in = openResource("/ai.bin");
            entryCount = in.readUnsignedShort();
            dataBuffer = new byte[entryCount * 6];
            // Moves the stream past the index table to the first image record.
            in.readFully(dataBuffer, 0, entryCount * 6);
            for(int i2 = 0; i2 < diff.length; i2++)
                if(diff[i2] == 0)
                {
                    if(animImages[ids[i2]] == null)
                    {
                        int i3 = in.readUnsignedShort();
                        byte data[] = new byte[i3];
                        // A single read may return fewer bytes than asked; the image data is then
                        // incomplete.
                        in.read(data);
                        animImages[ids[i2]] = Image.createImage(data, 0, data.length);
                    }
                } else
                if(diff[i2] > 0)
                {
                    for(int j3 = 0; j3 < diff[i2]; j3++)
                        in.skip(in.readUnsignedShort());

                    int l3 = in.readUnsignedShort();
                    byte data[] = new byte[l3];
                    in.read(data);
                    animImages[ids[i2]] = Image.createImage(data, 0, data.length);
                }

        }
        catch(Exception e)
        {
            logError("   error animation image");
        }
    }

    private static void loadAnimImage(int index, boolean isMidpFile)
    {
        if(animImages == null)
            animImages = new Image[ImageNames.names.length];
        Animation anim = animations[index];
        // Flag bit 1 marks an animation with no images, so nothing is loaded or assigned.
        if((anim.flags & 1) == 0)
        {
            for(int i = 0; i < anim.frames.length; i++)
            {
                int i2 = anim.frames[i];
                if(animImages[i2] == null)
                    if(isMidpFile)
                    {
                        DataInputStream in = null;
                        try
                        {
                            in = openAnimStream("/ai.bin", i2);
                            int len;
                            byte data[] = new byte[len = in.readUnsignedShort()];
                            in.read(data);
                            animImages[i2] = Image.createImage(data, 0, len);
                        }
                        catch(Exception exception1) { }
                        finally
                        {
                            try
                            {
                                if(in != null)
                                {
                                    in.close();
                                    dataBuffer = null;
                                    System.gc();
                                }
                            }
                            catch(IOException ioexception) { }
                        }
                    } else
                    {
                        try
                        {
                            // The non-packed path loads each frame as its own resource named in
                            // ImageNames.
                            animImages[i2] = Image.createImage(new StringBuffer().append("/").append(ImageNames.names[i2]).toString());
                        }
                        catch(Exception e)
                        {
                            logError("   error animation image");
                        }
                    }
            }

            // Sprites already using this animation get their image arrays rebuilt so they see the
            // newly loaded frames.
            for(int j = 0; j < activeSprites; j++)
                if(actorList[j] != null && actorList[j].animation != null && actorList[j].animId == index)
                {
                    actorList[j].images = new Image[anim.frames.length];
                    for(int j2 = 0; j2 < anim.frames.length; j2++)
                        actorList[j].images[j2] = animImages[anim.frames[j2]];

                }
        }
    }

    public static Image loadImage(int id)
    {
        if(imageCache[id] == null) {
            try {
                // A failed load leaves the slot null, so the next call tries again.
                imageCache[id] = Image.createImage(ResourcePaths.paths[id]);
            } catch(IOException e) {
                logError(new StringBuffer().append("!!! ").append(ResourcePaths.paths[id]).toString());
            }
        }
        return (Image)imageCache[id];
    }

    private static void releaseImage(Image img) {
        if(img != null) {
            for(int i = 0; i < imageCache.length; i++)
                if(img.equals(imageCache[i])) {
                    imageCache[i] = null;
                    break;
                }
        }
    }

    public static void clearImageSlot(int id)
    {
        imageCache[id] = null;
    }

    private static void resetSprites()
    {
        drawCount = 0;
        activeSprites = 0;
        for(int i = 0; i < poolSize; i++)
        {
            actorList[i].reset();
            actorList[i].images = null;
            actorList[i].slot = -1;
        }

    }

    private static void initSprites()
    {
        drawCount = 0;
        activeSprites = 0;
        actorList = new Sprite[poolSize];
        drawList = new Sprite[poolSize];
        for(int i = 0; i < poolSize; i++)
        {
            actorList[i] = new Sprite();
            actorList[i].slot = -1;
        }

        // Pooled sprites are handed out from the end of the pool downward.
        freeIndex = poolSize;
        pendingSprites = 0;
    }

    private static Sprite createSprite(int animIndex, int pos, boolean isPooled) {
        loadAnimation(animIndex);
        loadAnimImage(animIndex, true);
        Sprite sprite;
        if(isPooled) {
            // No lower bound check: more than poolSize pooled creations run the index below zero.
            freeIndex--;
            sprite = actorList[freeIndex].init(freeIndex, animIndex, pos);
            actorList[freeIndex].activate();
            pendingSprites++;
        } else {
            (sprite = new Sprite()).init(freeIndex, animIndex, pos);
            sprite.activate();
        }
        return sprite;
    }

    private static void swapSprites(Sprite swap[], int i1, int i2)
    {
        Sprite tmp = swap[i2];
        swap[i2] = swap[i1];
        swap[i1] = tmp;
    }

    public static Sprite getSprite(int i)
    {
        return actorList[i];
    }

    private static void removeSprite(int i)
    {
        // Scene sprites keep their slot and are only marked with flag 28, so their indices stay
        // stable.
        if(i < spriteCount)
        {
            int ap = i;
            actorList[i].reset();
            actorList[i].slot = ap;
            actorList[i].setFlag(28, true);
        } else
        {
            // Later sprites move down by one so the active ones stay packed at the front.
            for(int iid = i; iid < activeSprites && i < activeSprites; iid++)
                if(actorList[iid].slot > -1)
                {
                    actorList[iid + 1].slot--;
                    actorList[iid].slot = -1;
                    actorList[iid].reset();
                    swapSprites(actorList, iid, iid + 1);
                }

            activeSprites--;
        }
        // Rebuilds the draw list because slots and the active count have just changed.
        collectVisibleSprites();
    }

    private static void collectVisibleSprite(int i)
    {
        Sprite actor;
        // Only sprites with a slot, without flag 80 and with drawable frames are drawn.
        if((actor = actorList[i]).slot > -1 && !actor.hasFlag(80) && actor.animation != null && (actor.animation.flags & 1) == 0)
        {
            drawList[drawCount] = actor;
            drawCount++;
        }
    }

    public static void collectVisibleSprites()
    {
        drawCount = 0;
        for(int i = 0; i < activeSprites; i++)
            collectVisibleSprite(i);

    }

    private static void logError(String msg)
    {
        System.out.println(msg);
    }

    private static DataInputStream openResource(String path)
    {
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    // Each 6-byte table entry holds a 4-byte end offset and, at +4, the index of
    // another entry whose data is used instead (-1 for none)
    private static DataInputStream openAnimStream(String fname, int index)
        throws Exception
    {
        DataInputStream in;
        entryCount = (in = new DataInputStream(fname.getClass().getResourceAsStream(fname))).readUnsignedShort();
        dataBuffer = new byte[entryCount * 6];
        in.readFully(dataBuffer, 0, entryCount * 6);
        int addr = 0;
        short intOff;
        // An entry of -1 at +4 means the entry uses its own data; any other value names the entry
        // whose data is read instead.
        if((intOff = (short)readUnsigned(dataBuffer, index * 6 + 4, 2)) == -1)
        {
            // Each entry stores the end offset of its data, so a start offset is the previous
            // entry's end; entry 0 starts at 0.
            int oldIntOff = index > 0 ? readUnsigned(dataBuffer, (index - 1) * 6, 4) : 0;
            int smallerOld = index - 1;
            // Entries whose end is -1 are passed over by walking back to an earlier entry.
            while(oldIntOff == -1)
            {
                oldIntOff = readUnsigned(dataBuffer, smallerOld * 6, 4);
                smallerOld--;
            }

            addr = oldIntOff;
        } else
        {
            int oldIntOff = intOff > 0 ? readUnsigned(dataBuffer, (intOff - 1) * 6, 4) : 0;
            int smallerOld = intOff - 1;
            while(oldIntOff == -1)
            {
                oldIntOff = readUnsigned(dataBuffer, smallerOld * 6, 4);
                smallerOld--;
            }

            addr = oldIntOff;
        }
        // The offset counts from the end of the index table, where the stream now sits.
        in.skip(addr);
        return in;
    }

    private static int sceneDataLength(int sceneId)
    {
        int oldIntOff = 0;
        if(sceneId > 0)
            oldIntOff = readUnsigned(dataBuffer, (sceneId - 1) * 6, 4);
        // For scene 3 with ends 100 and 160 at entries 2 and 3, the length is 60 bytes.
        return readUnsigned(dataBuffer, sceneId * 6, 4) - oldIntOff;
    }

    public static final int readUnsigned(byte data[], int offset, int len)
    {
        int result = 0;
        for(int i = 0; i < len; i++)
            result = result << 8 | data[offset + i] & 0xff;

        return result;
    }

    public static short readShort2(byte data[], int offset)
    {
        // Big-endian signed 16-bit value; the high byte keeps its sign.
        return (short)((data[offset] << 8) + (data[offset + 1] & 0xff));
    }

    public static byte readByte(byte data[], int offset)
    {
        return data[offset];
    }

    private static byte[] copyBytes(byte src[], int offset, byte dest[])
    {
        // Copies exactly dest.length bytes from the given offset.
        System.arraycopy(src, offset, dest, 0, dest.length);

        return dest;
    }
}
