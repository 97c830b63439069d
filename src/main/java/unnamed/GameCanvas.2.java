package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font altFont;
    public static final int SCREEN_WIDTH;
    public static final int SCREEN_HEIGHT;
    public Main game;
    public boolean running;
    public static boolean loaded2;
    public static boolean musicOn2;
    public boolean dirty;
    public boolean keyPressed;
    public boolean keyLocked;
    public static boolean stateFlag;
    public static int stageIndex;
    public static MenuState state;
    public static BattleView battleVector;
    public static Sprite[] sprites;
    public static Hero[] units;
    public static Vector entries;
    public static Vector entryList;
    public static int cameraX;
    public static int cameraY;
    public Vector hotspots = new Vector();
    public static int coins;
    public static int gold;
    public Scene helper;
    public boolean confirmOverwrite;
    public static boolean overlayShown;
    public int cursorX;
    public int animTick;
    public int blinkFrame;
    public int bobFrame;
    public int scrollMax2;
    public int frame;
    public int animStep;
    public static boolean[][] explored;
    public static boolean[][] blocked;
    public static boolean battleOver;
    public static int menuIndex2;
    public static final short[] itemTable;
    public static int activeTask;
    public static Avatar inventory;
    public static EffectInfo[] effects;
    public static int currentIndex2;
    public Image background;

    /**
     * Writes the whole game state as one record in the "DSFXL" store. loadGame reads the same
     * fields in the same order and width, so any field added, dropped or resized here must change
     * there in step.
     */
    private static void saveGame()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("DSFXL", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(stageIndex);
            out.writeInt(Sprite.instances[0].tileX);
            out.writeInt(Sprite.instances[0].tileY);
            out.writeInt(coins);
            out.writeInt(gold);
            // Party size is written before the entryList count, but the per-slot party values
            // follow the entryList items further down. loadGame relies on exactly this
            // interleaving.
            out.writeInt(entries.size());
            out.writeInt(entryList.size());

            int i;
            int j;
            for (i = 0; i < entryList.size(); ++i)
            {
                Equipment item = (Equipment)entryList.elementAt(i);
                out.writeShort(item.id);
                out.writeBoolean(item.equipped);
                out.writeInt(item.count);
            }

            for (i = 0; i < entries.size(); ++i)
            {
                out.writeInt(((Hero)entries.elementAt(i)).slot);
            }

            // Every index of units gets a block, so the reader can loop units.length times. A null
            // unit writes only the marker 10 with no other fields.
            for (i = 0; i < units.length; ++i)
            {
                if (units[i] != null)
                {
                    // The unit's own index is written first. loadGame reads this value and
                    // compares it with 10 to tell an empty slot from a stored one.
                    out.writeInt(i);
                    out.writeInt(units[i].slot);
                    out.writeInt(units[i].level);
                    out.writeInt(units[i].exp);
                    out.writeInt(units[i].hp);
                    out.writeInt(units[i].maxHp);
                    out.writeInt(units[i].mp);
                    out.writeInt(units[i].maxMp);
                    out.writeInt(units[i].attack);
                    out.writeInt(units[i].defense);
                    out.writeInt(units[i].magic);
                    out.writeInt(units[i].speed);
                    out.writeInt(units[i].luck);
                    out.writeInt(units[i].skillPoints);
                    out.writeInt(units[i].tier);

                    int k;
                    // Skill levels carry no count prefix. The reader uses its own
                    // skillLevels.length, so both sides must agree on the array size.
                    for (k = 0; k < units[i].skillLevels.length; ++k)
                    {
                        out.writeInt(units[i].skillLevels[k]);
                    }

                    out.writeInt(units[i].bag.size());

                    Equipment item;
                    for (k = 0; k < units[i].bag.size(); ++k)
                    {
                        item = (Equipment)units[i].bag.elementAt(k);
                        out.writeShort(item.id);
                        out.writeBoolean(item.equipped);
                        out.writeInt(item.count);
                    }

                    // number of occupied equipment slots
                    k = 0;

                    // The first pass counts the non-null slots so the count can be written before
                    // the entries. Each entry then carries its slot index j, which keeps the gaps
                    // between occupied slots.
                    for (j = 0; j < units[i].equipped.length; ++j)
                    {
                        if (units[i].equipped[j] != null)
                        {
                            ++k;
                        }
                    }

                    out.writeInt(k);

                    for (j = 0; j < units[i].equipped.length; ++j)
                    {
                        if (units[i].equipped[j] != null)
                        {
                            item = units[i].equipped[j];
                            out.writeInt(j);
                            out.writeShort(item.id);
                            out.writeBoolean(item.equipped);
                            out.writeInt(item.count);
                        }
                    }
                }
                else
                {
                    out.writeInt(10);
                }
            }

            // The count is written as a short and each quantity as a single byte. Quantities above
            // 127 come back negative on load, and loadGame's add loop then adds nothing.
            out.writeShort(inventory.count);

            for (i = 0; i < inventory.count; ++i)
            {
                Goods goods = inventory.slots[i];
                out.writeShort(goods.id);
                out.writeByte(goods.quantity);
            }

            out.writeShort(effects.length);

            for (i = 0; i < effects.length; ++i)
            {
                EffectInfo effect = effects[i];
                out.writeBoolean(effect.active);
                out.writeBoolean(effect.looping);
                out.writeByte(effect.kind);
                out.writeInt(effect.timer);
                out.writeShort(effect.param);
            }

            out.writeInt(activeTask);
            out.writeBoolean(battleOver);
            out.writeShort(itemTable.length);

            for (i = 0; i < itemTable.length; ++i)
            {
                out.writeShort(itemTable[i]);
            }

            // The grid is written row by row using the width of row 0 for every row. It carries no
            // dimensions, so the reader must have grids of the same shape.
            for (i = 0; i < explored.length; ++i)
            {
                for (j = 0; j < explored[0].length; ++j)
                {
                    out.writeBoolean(explored[i][j]);
                }
            }

            for (i = 0; i < blocked.length; ++i)
            {
                for (j = 0; j < blocked[0].length; ++j)
                {
                    out.writeBoolean(blocked[i][j]);
                }
            }

            byte[] buf = bytes.toByteArray();

            // At most one record is kept. It is overwritten at the highest assigned ID
            // (getNextRecordID() - 1), or added when the store is empty.
            if (store.getNumRecords() > 0)
            {
                if (store.getNextRecordID() == 1)
                {
                    store.setRecord(1, buf, 0, buf.length);
                }
                else
                {
                    store.setRecord(store.getNextRecordID() - 1, buf, 0, buf.length);
                }
            }
            else
            {
                store.addRecord(buf, 0, buf.length);
            }

            // The stream is closed only on success. On any exception the store stays open, the
            // write is dropped and only "save" is logged.
            store.closeRecordStore();
            out.close();
        }
        catch (Exception e)
        {
            logError("save");
        }
    }

    /**
     * Reads the record written by saveGame. Each read must match saveGame's field order and width
     * exactly, or every later field shifts.
     */
    private static void loadGame()
    {
        DataInputStream in = null;

        try
        {
            RecordStore store = RecordStore.openRecordStore("DSFXL", false);
            byte[] record;

            // Picks the same record ID that saveGame writes to. On a store with no records the
            // getRecord call throws and the catch below handles it.
            if (store.getNextRecordID() == 1)
            {
                record = store.getRecord(1);
            }
            else
            {
                record = store.getRecord(store.getNextRecordID() - 1);
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            in = new DataInputStream(bytes);
            stageIndex = in.readInt();
            // saveGame stores the first sprite's tile position in these two slots, and here they
            // are read into cameraX and cameraY.
            cameraX = in.readInt();
            cameraY = in.readInt();
            coins = in.readInt();
            gold = in.readInt();
            // This is the party count, written before the entryList count. The party's slot values
            // themselves come after the entryList items.
            int partySize = in.readInt();
            int[] partySlots = new int[partySize];

            int i;
            Equipment item;

            // All units are cleared first, so only the units present in the record, or ones
            // created by setBaseStats below, exist after loading.
            for (i = 0; i < units.length; ++i)
            {
                units[i] = null;
            }

            entries.removeAllElements();
            entryList.removeAllElements();
            i = in.readInt();

            int j;

            for (j = 0; j < i; ++j)
            {
                item = new Equipment();
                item.id = in.readShort();
                item.equipped = in.readBoolean();
                item.count = in.readInt();
                entryList.addElement(item);
            }

            for (j = 0; j < partySize; ++j)
            {
                partySlots[j] = in.readInt();
                // setBaseStats may create a party member's Hero before its saved block is read.
                // That is why both branches below fill an existing or new Hero from the same
                // fields.
                setBaseStats(partySlots[j]);
            }

            for (j = 0; j < units.length; ++j)
            {
                int unit = in.readInt();

                // The value 10 marks an empty slot, and its block holds no further fields. Any
                // other value is used directly as an index into units.
                if (unit != 10)
                {
                    int count;
                    int k;
                    Equipment gear;

                    // Both branches read the same field sequence and differ only in whether a new
                    // Hero is created first. A change to the layout must be made in both.
                    if (units[unit] != null)
                    {
                        units[unit].slot = in.readInt();
                        units[unit].level = in.readInt();
                        units[unit].exp = in.readInt();
                        units[unit].hp = in.readInt();
                        units[unit].maxHp = in.readInt();
                        units[unit].mp = in.readInt();
                        units[unit].maxMp = in.readInt();
                        units[unit].attack = in.readInt();
                        units[unit].defense = in.readInt();
                        units[unit].magic = in.readInt();
                        units[unit].speed = in.readInt();
                        units[unit].luck = in.readInt();
                        units[unit].skillPoints = in.readInt();
                        units[unit].tier = in.readInt();

                        for (count = 0; count < units[unit].skillLevels.length; ++count)
                        {
                            units[unit].skillLevels[count] = in.readInt();
                        }

                        count = in.readInt();

                        for (k = 0; k < count; ++k)
                        {
                            gear = new Equipment();
                            gear.id = in.readShort();
                            gear.equipped = in.readBoolean();
                            gear.count = in.readInt();
                            units[unit].bag.addElement(gear);
                        }

                        count = in.readInt();

                        for (k = 0; k < count; ++k)
                        {
                            int slot = in.readInt();
                            gear = new Equipment();
                            gear.id = in.readShort();
                            gear.equipped = in.readBoolean();
                            gear.count = in.readInt();
                            // The slot index comes from the record and is used without a range
                            // check. A value outside equipped.length throws, and the load falls
                            // into the catch.
                            units[unit].equipped[slot] = gear;
                        }

                        // Stats are recalculated after the saved values and equipment are applied.
                        // Some of the fields read above may therefore be replaced by derived
                        // values.
                        recalcStats(unit, false);
                    }
                    else
                    {
                        units[unit] = new Hero();
                        units[unit].slot = in.readInt();
                        units[unit].level = in.readInt();
                        units[unit].exp = in.readInt();
                        units[unit].hp = in.readInt();
                        units[unit].maxHp = in.readInt();
                        units[unit].mp = in.readInt();
                        units[unit].maxMp = in.readInt();
                        units[unit].attack = in.readInt();
                        units[unit].defense = in.readInt();
                        units[unit].magic = in.readInt();
                        units[unit].speed = in.readInt();
                        units[unit].luck = in.readInt();
                        units[unit].skillPoints = in.readInt();
                        units[unit].tier = in.readInt();

                        for (count = 0; count < units[unit].skillLevels.length; ++count)
                        {
                            units[unit].skillLevels[count] = in.readInt();
                        }

                        count = in.readInt();

                        for (k = 0; k < count; ++k)
                        {
                            gear = new Equipment();
                            gear.id = in.readShort();
                            gear.equipped = in.readBoolean();
                            gear.count = in.readInt();
                            units[unit].bag.addElement(gear);
                        }

                        count = in.readInt();

                        for (k = 0; k < count; ++k)
                        {
                            int slot = in.readInt();
                            gear = new Equipment();
                            gear.id = in.readShort();
                            gear.equipped = in.readBoolean();
                            gear.count = in.readInt();
                            units[unit].equipped[slot] = gear;
                        }

                        recalcStats(unit, false);
                    }
                }
            }

            // The party list is rebuilt from the saved slots. The matching units must be non-null
            // by now, through either setBaseStats or a saved block.
            for (j = 0; j < partySlots.length; ++j)
            {
                entries.addElement(units[partySlots[j]]);
            }

            int n;

            for (j = 0; j < entries.size(); ++j)
            {
                n = ((Hero)entries.elementAt(j)).slot;

                // Each equipped item is passed to swapEquipment for its party member by party
                // index j. This runs after all units are loaded so that every equipped entry
                // exists.
                for (int slot = 0; slot < units[n].equipped.length; ++slot)
                {
                    if (units[n].equipped[slot] != null)
                    {
                        swapEquipment(j, units[n].equipped[slot], null);
                    }
                }
            }

            // The old inventory is cleared before it is replaced, because a fresh Avatar is
            // created right after.
            inventory.clear();
            inventory = new Avatar();
            j = in.readShort();

            for (n = 0; n < j; ++n)
            {
                short goodsId = in.readShort();
                byte quantity = in.readByte();

                // Goods are re-added one at a time, quantity times. The quantity is then set back
                // to the saved total, so a saved quantity of 3 leaves quantity 3 rather than
                // depending on add().
                for (int q = 0; q < quantity; ++q)
                {
                    inventory.add(goodsId);
                    inventory.find(goodsId).quantity = (short)quantity;
                }
            }

            n = in.readShort();

            // The saved count is used as the number of effects to fill. If it exceeds the current
            // effects array, the read throws.
            for (int e = 0; e < n; ++e)
            {
                EffectInfo effect = effects[e];
                effect.active = in.readBoolean();
                effect.looping = in.readBoolean();
                effect.kind = in.readByte();
                effect.timer = in.readInt();
                effect.param = in.readShort();
            }

            activeTask = in.readInt();
            battleOver = in.readBoolean();
            n = in.readShort();

            int row;

            // Entries of itemTable beyond the saved count keep their current values.
            for (row = 0; row < n; ++row)
            {
                itemTable[row] = in.readShort();
            }

            for (row = 0; row < explored.length; ++row)
            {
                for (int col = 0; col < explored[0].length; ++col)
                {
                    explored[row][col] = in.readBoolean();
                }
            }

            for (row = 0; row < blocked.length; ++row)
            {
                for (int col = 0; col < blocked[0].length; ++col)
                {
                    blocked[row][col] = in.readBoolean();
                }
            }

            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // Any failure leaves whatever fields were already read in place, so the state may be
            // only partly loaded.
            e.printStackTrace();
            logError("load");
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    private static void deleteSave()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("DSFXL", false);

            // Deletes the same single record that saveGame and loadGame address. When the store is
            // empty it is left open without deleting anything.
            if (store.getNumRecords() > 0)
            {
                if (store.getNextRecordID() == 1)
                {
                    store.deleteRecord(1);
                }
                else
                {
                    store.deleteRecord(store.getNextRecordID() - 1);
                }

                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * itemTable needs at least 100 entries, or index 99 throws. After this runs only entries 0 and
     * 1 are 1 and the rest are 0.
     */
    private static void initItemTable()
    {
        itemTable[0] = 1;
        itemTable[1] = 1;
        itemTable[2] = 0;
        itemTable[99] = 0;

        for (int i = 3; i < itemTable.length; ++i)
        {
            itemTable[i] = 0;
        }
    }

    /**
     * Sets up the screen belonging to action code. onStateChange tears down that same code's
     * resources.
     */
    private void handleCommand(byte action)
    {
        switch (action)
        {
            case 1:
                break;
            case 3:
                startSplash();
                break;
            case 4:
                enterTitle();
                break;
            case 5:
                openPanel(readTextLines("/help.txt")[1], false, false, null);
                break;
            case 6:
                openPanel(readTextLines("/help.txt")[0], false, false, null);
                break;
            case 10:
                startGame();
                break;
            case 13:
                stopTrack(currentIndex2, false);
                loadImage(54);
                hotspots.removeAllElements();
                // Builds a random count of Message objects. Judging by the ranges, they start
                // below the 240-pixel-high screen (y 320..350) with speeds 4..7.
                int count = randomInRange(0, 6, 10);

                for (int i = 0; i < count; ++i)
                {
                    Message message = new Message();
                    message.x = randomInRange(0, 0, 235);
                    message.y = randomInRange(0, 320, 350);
                    message.speed = randomInRange(0, 4, 7);
                    message.kind = randomInRange(0, 0, 3);
                    hotspots.addElement(message);
                }

                break;
            case 14:
            case 23:
                break;
            case 25:
                menuIndex2 = 0;
                break;
            case 28:
                enterField();
                break;
            case 97:
            case 98:
            case 99:
                try
                {
                    background = Image.createImage("/logo/last.png");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                break;
            case 100:
                resetCursor();
                break;
            default:
                break;
        }
    }

    /**
     * Releases what handleCommand loaded for the same state id, then requests garbage collection
     * after every change.
     */
    private void onStateChange(int stateId)
    {
        switch (stateId)
        {
            case 4:
                exitTitle();
                break;
            case 5:
            case 6:
                closePanel();
                break;
            case 10:
                leaveGame();
                break;
            case 13:
                unloadImage(54);
                unloadImage(23);
                unloadImage(24);
                unloadImage(25);
                break;
            case 25:
                leaveGame();
                break;
            case 28:
                if (battleVector != null)
                {
                    battleVector.close();
                    battleVector = null;
                }

                if (Sprite.instances[0] != null)
                {
                    setFocus(Sprite.instances[0], true);
                }

                break;
            default:
                break;
        }

        System.gc();
    }

    private void resetCursor()
    {
        cursorX = 0;
    }

    private void startSplash()
    {
        cursorX = 0;
        playTrack(0, -1);
    }

    private void paintSplash(Graphics graphics)
    {
        fillBackground(graphics, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 40);
        cursorX++;
    }

    private void enterTitle()
    {
        if (inventory != null)
        {
            inventory.clear();
        }

        cursorX = 0;
        scrollMax2 = 0;
        blinkFrame = 0;
        bobFrame = 0;
        animTick = 0;
        helper = new Scene();
        helper.setBackground(loadImage(2));
        loadImage(6);
        loadImage(7);
        loadImage(8);
        loadImage(9);
        loadImage(1);
        playTrack(0, -1);
    }

    private void exitTitle()
    {
        unloadImage(6);
        unloadImage(7);
        unloadImage(8);
        unloadImage(9);
        unloadImage(1);
        unloadImage(2);
        unloadImage(3);
        unloadImage(4);
        helper = null;
        background = null;
        freeResources();
    }

    private void paintTitle(Graphics graphics)
    {
        fillBackground(graphics, 0);
        animTick++;
        // Both frames cycle through 0..2. animTick is reset above 100, so the values stay small.
        bobFrame = animTick % 3;
        blinkFrame = animTick % 3;

        if (animTick > 100)
        {
            animTick = 0;
        }

        graphics.drawImage(loadImage(1), 0, 0, 0);
        helper.paint(graphics);
        helper.advance();
        graphics.drawImage(loadImage(3), 0, 240 - loadImage(3).getHeight(), 0);

        // The transition begins once scrollMax2 is set to 1. While it stays under 154, it moves 25
        // per frame, sliding image 6 left.
        if (scrollMax2 >= 1 && scrollMax2 < 154)
        {
            scrollMax2 += 25;
        }

        graphics.drawImage(loadImage(6), 70 - scrollMax2, 195, 0);
        graphics.drawImage(loadImage(7), 103, 180, 0);
        graphics.drawImage(loadImage(4), (320 - loadImage(4).getWidth()) / 2, 5, 0);
        drawImageRegion(graphics, frame, loadImage(9), 123, 204, 0, 0, 74, 15);
        drawImageRegion(graphics, 0, loadImage(8), 148, 187 - bobFrame, 0, 0, 23, 7);
        drawImageRegion(graphics, 0, loadImage(8), 148, 230 + blinkFrame, 1, 0, 23, 7);

        // horizontal white line growing across the screen
        if (scrollMax2 >= 154 && scrollMax2 - 154 < 240)
        {
            if (scrollMax2 - 154 < 30)
            {
                scrollMax2 += 10;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 119, 40, 2);
            }
            else if (scrollMax2 - 154 < 170)
            {
                scrollMax2 += 130;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 119, 170, 2);
            }
            else
            {
                scrollMax2 += 70;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 119, 320, 2);
            }
        }

        // black bars closing in from the middle
        if (scrollMax2 - 154 >= 240 && scrollMax2 - 154 - 240 <= 160)
        {
            if (scrollMax2 - 154 - 240 < 30)
            {
                scrollMax2 += 30;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 90, 320, 30);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 120, 320, 30);
                return;
            }

            if (scrollMax2 - 154 - 240 < 120)
            {
                scrollMax2 += 90;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 320, 120);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 120, 320, 120);
                return;
            }

            scrollMax2 += 40;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 320, 120);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 120, 320, 120);
        }
    }

    private void updateTitle()
    {
        // Input is read only while the transition is idle, that is, while scrollMax2 is 0.
        if (scrollMax2 == 0)
        {
            if (wasKeyPressed(260))
            {
                // Moving left wraps frame from 0 around to animStep - 1. Moving right wraps
                // through the modulo, so frame stays in 0..animStep-1.
                if (--frame < 0)
                {
                    frame = animStep - 1;
                }
            }
            else if (wasKeyPressed(2056))
            {
                frame = (frame + 1) % animStep;
            }
            else if (wasKeyPressed(176))
            {
                scrollMax2 = 1;
            }
        }
        else if (scrollMax2 - 154 - 240 > 160)
        {
            // transition finished, act on the selected menu entry
            switch (frame)
            {
                case 0:
                    musicOn2 = true;
                    keyPressed = true;
                    dirty = true;

                    // An existing save does not start a new game straight away. It sets
                    // confirmOverwrite and waits for confirmation instead.
                    if (hasSaveGame())
                    {
                        confirmOverwrite = true;
                        break;
                    }

                    startPhase((byte)10, 7);
                    break;
                case 1:
                    if (hasSaveGame())
                    {
                        loaded2 = true;
                        musicOn2 = false;
                    }
                    else
                    {
                        musicOn2 = true;
                    }

                    dirty = true;
                    keyPressed = true;
                    startPhase((byte)10, 7);
                    break;
                case 2:
                    Main.exiting = true;
                    running = true;
                    game.exit();
                    break;
                case 3:
                    startPhase((byte)7, 4);
                    break;
                case 4:
                    startPhase((byte)6, 4);
                    break;
                case 5:
                    startPhase((byte)5, 4);
                    break;
                case 6:
                    startPhase((byte)98, 4);
                    break;
                default:
                    break;
            }

            scrollMax2 = 0;
            blinkFrame = 0;
            bobFrame = 0;
            animTick = 0;
        }
    }
}
