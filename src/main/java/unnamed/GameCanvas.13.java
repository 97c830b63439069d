package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The core of the game.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static Font smallFont = Font.getFont(0, 0, 8);
    /** The font used for all in-game text. */
    public static Font textFont;

    public static final int screenWidth;
    public static final int screenHeight;

    public boolean dirty;
    public boolean paused;
    public static boolean loaded;
    public boolean running;
    public boolean keyPressed;
    public static MenuState state;
    public static Sprite[] sprites;
    public static Sprite effectSprite;
    public static Sprite[] sprites2;
    public static Building[] gates;

    /** Equipment owned by the player. */
    public static Vector entryList;

    public static int coins;
    public int viewportWidth;
    public int viewportHeight;
    public static String[] labels;
    public int offsetX;
    public int offsetY;
    public static boolean[][] explored;
    public static boolean[][] blocked;
    public static int gridWidth;
    public static int gridHeight;
    public static int[] counts;
    public static int[] levels;
    public int scrollOffset;
    public static int frameCount;
    public static boolean blinkOn;

    /** The menu page currently on screen. */
    public byte pageKind;
    public static int panelX;
    public static int panelY;
    public static final short[] itemTable;
    public static final int messageY;

    /** Goods offered on the buy tab of the goods shop. */
    public Avatar buyStock;
    /** Goods shop tab: 0 = buy, 1 = sell. */
    public static byte shopTab;
    public static boolean needRebuild;
    /** Level range of the equipment offered in the equipment shop. */
    public static int minLevel;
    public static int maxLevel;
    public Vector shopList;
    public Vector bagList;
    /** Equipment shop tab: 0 = buy, 1 = sell. */
    public static byte displayMode;
    public static int cursorIndex;
    public Goods pendingGoods;
    public static int quantity;
    public static int unitPrice;
    public static boolean dialogShown;
    public int optionCount;
    public String dialogTitle;
    public String[] dialogOptions;
    public int optionSpacing;
    public int selectedOption;
    public byte screenState;
    public static Equipment[] itemDefs;
    public static Avatar inventory;
    /** Goods listed on the sell tab of the goods shop. */
    public static Avatar sellStock;
    public static Goods[] goodsTable;
    public static EffectInfo[] tasks;
    public static int[] menuValues;

    /**
     * Draws the goods shop with its buy / sell tabs.
     */
    private void drawSellPanel(Graphics g, int panelWidth, int panelHeight) {
        // ---------- layout ----------
        int panelLeft = (320 - panelWidth) / 2;              // left edge of panels
        int panelTop = (240 - panelHeight) / 2;             // top edge of tabs

        // ---------- shift to panel-relative coordinates ----------
        g.translate(35, -40);

        // ---------- background ----------
        drawFramedBox(g, getImage(62), 35, 40, 175, 205, 7160099, 16711552);

        // ---------- table header box ----------
        drawFramedBox(g, getImage(63), 40, 45, 165, 26, 16768926, -1);

        // ---------- table body box ----------
        drawFramedBox(g, getImage(63), 40, 75, 165, 165, 16768926, -1);

        // ---------- selected tab highlight ----------
        drawFramedBox(g, getImage(64), panelLeft + 20 + shopTab * 70, panelTop - 9, 70, 23, 7160099, 16768926);

        // ---------- shift back ----------
        g.translate(-35, 40);
        // ---------- re-draw selected tab on top ----------
        drawFramedBox(g, getImage(64), panelLeft + 20 + shopTab * 70, panelTop - 9, 70, 23, 7160099, 16768926);

        // ---------- tab labels: 买 (buy) / 卖 (sell) ----------
        drawShadowText(g, "买", panelLeft + 60 - textFont.stringWidth("买"), panelTop - 7);
        drawShadowText(g, "卖", panelLeft + 60 + 70 - textFont.stringWidth("卖"), panelTop - 7);

        // ---------- shift to panel-relative coordinates ----------
        g.translate(35, -40);

        if (shopTab == 1) {
            // column headers
            drawShadowText(g, "名称", 45, 74);                    // "name"
            drawShadowText(g, "数量", 80 + textFont.stringWidth("名称") + 10, 74);                   // "quantity"
            drawShadowText(g, "价格", 195 - textFont.stringWidth("价格"), 74);    // "price"

            if (!sellStock.isEmpty())
                drawObjectList(g, 45, 90, 150, 5 * screenHeight,
                        7160099, 16513520, sellStock.cursor, sellStock.items, sellStock.count, 4);
            else
                drawObjectList(g, 45, 90, 150, 5 * screenHeight,
                        7160099, 16513520, sellStock.cursor, sellStock.items, sellStock.count, -1);
        } else if (shopTab == 0) {
            // column headers
            drawShadowText(g, "名称", 45, 74);                    // "name"
            drawShadowText(g, "价格", 195 - textFont.stringWidth("价格"), 74);    // "price"
            if (!buyStock.isEmpty())
                drawObjectList(g, 45, 90, 150, 5 * screenHeight,
                        7160099, 16513520, buyStock.cursor, buyStock.items, buyStock.count, 4);
            else
                drawObjectList(g, 45, 90, 150, 5 * screenHeight,
                        7160099, 16513520, buyStock.cursor, buyStock.items, buyStock.count, -1);
        }

        // ---------- shift back ----------
        g.translate(-35, 40);

        // ---------- money ----------
        g.drawImage(getImage(68), panelLeft + panelWidth - 55 - 25, panelTop + panelHeight - 13 - 27, 0);
        drawNumber(g, getImage(76), String.valueOf(coins), "0123456789/[", panelLeft + panelWidth - 50, panelTop + panelHeight - 13 - 25, 6, 9, 0, 1, String.valueOf(coins).length());


    }

    private void handleSellInput() {
        // exit the shop entirely
        if (gameKeyPressed(64)) {
            closeShop();
            endKeyFrame();
        }
        // switch tabs
        else if (gameKeyPressed(513)) {
            if (shopTab != 0) setShopTab((byte) 0);
        }
        else if (gameKeyPressed(1026) && shopTab != 1) {
            setShopTab((byte) 1);
        }
        // sell one unit of the selected item
        if (shopTab == 1) {
            sellStock.update();
            // A sale only happens when the selected stack still holds at least one unit.
            if (gameKeyPressed(176) && sellStock.items[sellStock.cursor].count > 0) {
                sellStock.items[sellStock.cursor].count--;
                // When the stack reaches zero, the goods entry is removed from the player's
                // holdings.
                if (sellStock.items[sellStock.cursor].count == 0) {
                    removeGoods(sellStock.items[sellStock.cursor].id);
                }
                // The sale is credited at a quarter of the listed price, using integer division: a
                // price of 30 pays 7 coins. The credit is taken after removeGoods, so it still
                // reads the same slot in the items array.
                coins += sellStock.items[sellStock.cursor].price / 4;
                return;
            }
        }
        // buy the selected catalogue item
        else if (shopTab == 0) {
            buyStock.update();
            if (gameKeyPressed(176)) {
                // Coins are only spent when the full price is covered. Otherwise a message is
                // shown and nothing changes.
                if (coins >= buyStock.items[buyStock.cursor].price) {
                    coins -= buyStock.items[buyStock.cursor].price;
                    addGoods(buyStock.items[buyStock.cursor].id, false, 1);
                    // After addGoods runs, an existing inventory stack gets one more unit added to
                    // its count here.
                    if (inventory.find(buyStock.items[buyStock.cursor].id) != null) {
                        inventory.find(buyStock.items[buyStock.cursor].id).count++;
                        return;
                    }
                } else {
                    addMessage("金钱不足.5键继续");
                }

            }
        }
    }

    /**
     * Rebuilds both equipment lists for the shop. shopList holds the definitions that are on sale
     * and fall within minLevel..maxLevel, filtered by mode2: 0 means type 0, 1 means types 1–2, 2
     * means types 3–4, and 3 means all types. bagList holds the owned pieces that are not
     * equipped. Any other mode2 leaves both lists empty.
     */
    private void filterItems(int mode2) {
        // clear the caches
        needRebuild = false;
        shopList = new Vector();
        bagList = new Vector();
        Equipment e;
        int i;
        if (mode2 == 3) {
            // all types
            for (i = 0; i < itemDefs.length; i++) {
                e = itemDefs[i];
                if (e.level >= minLevel && e.level <= maxLevel
                        && e.onSale == 1)
                    shopList.addElement(e);
            }
            for (i = 0; i < entryList.size(); i++) {
                e = (Equipment) entryList.elementAt(i);
                if (e.equipped == 0)
                    bagList.addElement(e);
            }
        } else if (mode2 == 0) {
            // type 0
            for (i = 0; i < itemDefs.length; i++) {
                e = itemDefs[i];
                if (e.type == (byte) mode2 && e.level >= minLevel && e.level <= maxLevel
                        && e.onSale == 1)
                    shopList.addElement(e);
            }
            for (i = 0; i < entryList.size(); i++) {
                e = (Equipment) entryList.elementAt(i);
                if (e.equipped == 0)
                    bagList.addElement(e);
            }
        } else if (mode2 == 1) {
            // type 1 or 2
            for (i = 0; i < itemDefs.length; i++) {
                e = itemDefs[i];
                if ((e.type == 1 || e.type == 2)
                        && e.level >= minLevel && e.level <= maxLevel
                        && e.onSale == 1)
                    shopList.addElement(e);
            }
            for (i = 0; i < entryList.size(); i++) {
                e = (Equipment) entryList.elementAt(i);
                if (e.equipped == 0)
                    bagList.addElement(e);
            }
        } else if (mode2 == 2) {
            // type 3 or 4
            for (i = 0; i < itemDefs.length; i++) {
                e = itemDefs[i];
                if ((e.type == 3 || e.type == 4)
                        && e.level >= minLevel && e.level <= maxLevel
                        && e.onSale == 1)
                    shopList.addElement(e);
            }
            for (i = 0; i < entryList.size(); i++) {
                e = (Equipment) entryList.elementAt(i);
                if (e.equipped == 0)
                    bagList.addElement(e);
            }
        }
        // The equipment shop always reopens on the buy tab.
        displayMode = 0;  // always reset to the buy tab
    }
    private static void markDirty() {
        needRebuild = true;
    }

    /**
     * Sets the level range before filtering, because filterItems reads minLevel and maxLevel.
     */
    private void openShop2(int mode2, int levelFrom, int levelTo) {
        minLevel = levelFrom;
        maxLevel = levelTo;
        filterItems(mode2);
        setSubTab((byte) 0);
        startPhase((byte) 31, 4);
        endKeyFrame();
    }
    private void closeShop2() {
        markDirty();
        refreshTaskCounts();
        // The level range is cleared to -1 when the shop closes, and the next openShop2 call sets
        // it again.
        minLevel = -1;
        maxLevel = -1;
        startPhase((byte) 10, 2);
    }
    private static void setSubTab(byte tab) {
        displayMode = tab;
        switch (displayMode) {
            case 0: // buy: reset cursor to head of list
                cursorIndex = 0;
                return;
            case 1: // sell: reset cursor to head of list
                cursorIndex = 0;
                break;
            default:
                break;
        }
    }


    private void drawBuyPanel(Graphics g, int panelWidth, int panelHeight) {
        // ---------- layout ----------
        int panelLeft = (320 - panelWidth) / 2;              // left edge of panels
        int panelTop = (240 - panelHeight) / 2;             // top edge of tabs

        // ---------- shift to panel-relative coordinates ----------
        g.translate(35, -40);

        // ---------- background ----------
        drawFramedBox(g, getImage(62), 35, 40, 175, 205, 7160099, 16711552);

        // ---------- table header box ----------
        drawFramedBox(g, getImage(63), 40, 45, 165, 26, 16768926, -1);

        // ---------- table body box ----------
        drawFramedBox(g, getImage(63), 40, 75, 165, 165, 16768926, -1);

        // ---------- selected tab highlight ----------
        drawFramedBox(g, getImage(64), panelLeft + 20 + displayMode * 70, panelTop - 9, 70, 23, 7160099, 16768926);

        // ---------- shift back ----------
        g.translate(-35, 40);
        // ---------- re-draw selected tab on top ----------
        drawFramedBox(g, getImage(64), panelLeft + 20 + displayMode * 70, panelTop - 9, 70, 23, 7160099, 16768926);

        // ---------- tab labels: 买 (buy) / 卖 (sell) ----------
        drawShadowText(g, "买", panelLeft + 60 - textFont.stringWidth("买"), panelTop - 7);
        drawShadowText(g, "卖", panelLeft + 60 + 70 - textFont.stringWidth("卖"), panelTop - 7);

        // ---------- shift to panel-relative coordinates ----------
        g.translate(35, -40);

        if (displayMode == 0) {

            // column headers
            drawShadowText(g, "名称", 45, 74);                    // "name"
            drawShadowText(g, "等级", 120, 74);                  // "level"
            drawShadowText(g, "价格", 195 - textFont.stringWidth("价格"), 74);    // "price"

            if (!shopList.isEmpty())
                drawVectorList(g, 45, 92, 150, 5 * screenHeight,
                        7160099, 16513520, cursorIndex, shopList, shopList.size(), 5);
            else
                drawVectorList(g, 45, 92, 150, 5 * screenHeight,
                        7160099, 16513520, cursorIndex, shopList, shopList.size(), -1);
        } else if (displayMode == 1) {
            // column headers
            drawShadowText(g, "名称", 45, 74);                    // "name"
            drawShadowText(g, "等级", 120, 74);                  // "level"
            drawShadowText(g, "价格", 195 - textFont.stringWidth("价格"), 74);    // "price"
            if (!bagList.isEmpty())
                drawVectorList(g, 45, 92, 150, 5 * screenHeight,
                        7160099, 16513520, cursorIndex, bagList, bagList.size(), 5);
            else
                drawVectorList(g, 45, 92, 150, 5 * screenHeight,
                        7160099, 16513520, cursorIndex, bagList, bagList.size(), -1);
        }

        // ---------- shift back ----------
        g.translate(-35, 40);

        // ---------- money ----------
        g.drawImage(getImage(68), panelLeft + panelWidth - 55 - 25, panelTop + panelHeight - 13 - 27, 0);
        drawNumber(g, getImage(76), String.valueOf(coins),
                "0123456789/[", panelLeft + panelWidth - 50, panelTop + panelHeight - 13 - 25, 6, 9, 0, 1, String.valueOf(coins).length());


    }

    private void handleBuyInput() {
        // exit the shop
        if (gameKeyPressed(64)) {
            closeShop2();    // closes shop and returns to game
            endKeyFrame();
            return;
        }

        // switch tabs
        if (gameKeyPressed(513)) {
            if (displayMode != 0) {
                setSubTab((byte) 0);
                return;
            }
        } else if (gameKeyPressed(1026)) {
            if (displayMode != 1) {
                setSubTab((byte) 1);
                return;
            }
        }
        // ---- sell ----
        else if (displayMode == 1) {
            if (!bagList.isEmpty()) {
                if (gameKeyPressed(176)) {
                    // A sold piece of equipment pays a quarter of its definition price from
                    // itemDefs, so 250 coins pays 62 coins.
                    coins += itemDefs[((Equipment) bagList.elementAt(cursorIndex)).defIndex].price / 4;
                    // This scan removes every owned entry whose instanceId matches the selected
                    // bag entry. Removing while moving forward skips the element that slides into
                    // the freed index.
                    for (int i = 0; i < entryList.size(); i++)
                        if (((Equipment) entryList.elementAt(i)).instanceId == ((Equipment) bagList.elementAt(cursorIndex)).instanceId)
                            entryList.removeElementAt(i);
                    // The bag entry is removed only after the lookup above is done, because that
                    // lookup still reads it at cursorIndex.
                    bagList.removeElementAt(cursorIndex);
                    // keep the cursor inside the list after removal
                    if (cursorIndex > 0 && cursorIndex == bagList.size()) cursorIndex--;
                    return;
                }
                if (gameKeyPressed(260)) {
                    if (--cursorIndex < 0) {
                        cursorIndex = bagList.size() - 1;
                        return;
                    }
                } else if (gameKeyPressed(2056)) {
                    // Moving down wraps to the top of the list. For example, with 5 rows, (4 + 1)
                    // % 5 gives 0. The cast to byte limits this to lists of at most 127 rows.
                    cursorIndex = (byte) ((cursorIndex + 1) % bagList.size());
                    return;
                }
            }
        }
        // ---- buy ----
        else if (displayMode == 0 && !shopList.isEmpty()) {
            if (gameKeyPressed(176)) {
                // The affordability check reads the price on the listed entry, but the deduction
                // on the next line uses the matching itemDefs entry's price.
                if (coins >= ((Equipment) shopList.elementAt(cursorIndex)).price) {
                    coins -= itemDefs[((Equipment) shopList.elementAt(cursorIndex)).defIndex].price;
                    addRewardItem(((Equipment) shopList.elementAt(cursorIndex)).defIndex, true);
                    bagList.addElement((Equipment) shopList.elementAt(cursorIndex));
                    return;
                }
                showSubtitle("金钱不足");
                return;
            }
            if (gameKeyPressed(260)) {
                if (--cursorIndex < 0) {
                    cursorIndex = shopList.size() - 1;
                    return;
                }
            } else if (gameKeyPressed(2056)) {
                // This wraps to the top just like the bag list, with the same 127-row limit from
                // the cast to byte.
                cursorIndex = (byte) ((cursorIndex + 1) % shopList.size());
            }
        }
    }
    private void resetQuantity() {
        // The quantity dialog resets to 0 and drops the pending goods whenever it closes, whether
        // after a purchase, a sale or a cancel.
        quantity = 0;
        pendingGoods = null;
        startPhase((byte) 27, 4);

    }
    private void handleQuantityInput() {
        if (gameKeyPressed(2056)) {
            // Pressing down lowers the quantity but never below 1.
            quantity--;
            if (quantity < 1) {
                quantity = 1;
                return;
            }
        } else {
            if (gameKeyPressed(260)) {
                switch (shopTab) {
                    case 0:
                        if (inventory.find(pendingGoods.id) == null) {
                            if (quantity < 99) {
                                quantity++;
                                return;
                            }
                            break;
                        }
                        // Buying is capped so that the amount owned plus the amount being bought
                        // stays below 99. For example, owning 95 lets the quantity rise to 3 at
                        // most.
                        if (quantity + inventory.find(pendingGoods.id).count < 99) {
                            quantity++;
                            return;
                        }
                        break;
                    case 1:
                        // When selling, the quantity can never go above the number of that item
                        // currently held.
                        if (quantity < inventory.find(pendingGoods.id).count) {
                            quantity++;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (gameKeyPressed(176)) {
                // The total price is quantity times unitPrice, so 3 units at 20 coins each costs
                // 60 coins.
                int tmpPrice = quantity * unitPrice;
                switch (shopTab) {
                    case 0:
                        // If 99 or more are already owned, the purchase is refused before any
                        // coins are taken.
                        if (inventory.find(pendingGoods.id) != null && inventory.find(pendingGoods.id).count >= 99) {
                            showSubtitle("已经持有最大数量");
                            return;
                        }
                        if (coins >= tmpPrice) {
                            for (int i = 0; i < quantity; i++) {
                                // The item is added one unit at a time, so inventory.add runs once
                                // for each unit bought.
                                inventory.add(pendingGoods);
                            }
                            showSubtitle(new StringBuffer().append("获得 ").append(pendingGoods.name)
                                    .append("×").append(quantity).toString());
                            addCoins(-tmpPrice, false);
                            resetQuantity();
                            return;
                        }
                        addMessage("金钱不足.5键继续");
                        return;
                    case 1:
                        for (int i = 0; i < quantity; i++) {
                            removeGoods(pendingGoods.id);
                        }
                        showSubtitle(new StringBuffer().append("金钱增加").append(tmpPrice).toString());
                        addCoins(tmpPrice, false);
                        resetQuantity();
                        break;
                    default:
                        break;
                }
                return;
            }
            if (gameKeyPressed(64)) {
                resetQuantity();
            }
        }
    }


    public final void showDialog(int optionCount, String dialogTitle, String opt0,
                                  String opt1, String opt2, String opt3) {
        this.dialogTitle = dialogTitle;
        this.optionCount = optionCount;
        dialogOptions = new String[optionCount];
        // An option is stored only if its index is below optionCount. Because opt.equals is called
        // first, a null option argument throws before the null test is reached.
        if ((!opt0.equals("") || opt0 != null) && optionCount >= 1) dialogOptions[0] = opt0;
        if ((!opt1.equals("") || opt1 != null) && optionCount >= 2) dialogOptions[1] = opt1;
        if ((!opt2.equals("") || opt2 != null) && optionCount >= 3) dialogOptions[2] = opt2;
        if ((!opt3.equals("") || opt3 != null) && optionCount >= 4) dialogOptions[3] = opt3;
        selectedOption = 0;
        dialogShown = true;
        startPhase((byte) 26, 4);
    }

    private void closeDialog() {
        dialogOptions = null;
        dialogTitle = null;
        dialogShown = false;
        // Closing the dialog goes to phase 4 only when slot 111 of itemTable equals slot 1 and
        // menuValues[5] is 0. In every other case it goes to phase 10.
        if (itemTable[111] == itemTable[1] && menuValues[5] == 0) {
            startPhase((byte) 4, 7);
            return;
        }
        startPhase((byte) 10, 2);
    }

    private void drawDialog(Graphics g) {
        // Draw the game behind the dialog.
        drawWorld(g);
        g.setColor(7826019);
        g.fillRect(panelX, panelY, 176, 208);
        g.setColor(16304498);
        g.fillRect(panelX + 5, panelY + 5, 168, 200);
        g.setColor(7826019);
        g.fillRect(panelX + 10, panelY + 10, 156, 188);
        g.setStrokeStyle(1);
        g.setColor(16304498);
        g.drawLine(panelX + 8, panelY + 30, 166, panelY + 30);

        drawTiledFrame(g, getImage(62), panelX + 13, panelY + 35, 150,
                26, 0);
        // Title centered within the 150-wide box.
        drawShadowText(g, dialogTitle,
                panelX + ((150 - textFont.stringWidth(dialogTitle)) >> 1)
                        + 13, panelY + 39);
        // Body box below the title box.
        drawTiledFrame(g, getImage(62), panelX + 13, panelY + 68, 150,
                113, 0);


        // Selected-option highlight band.
        g.setColor(1159654);
        // The highlight band moves down by optionSpacing for each option, so the selected row's
        // top is at panelY + 76 + selectedOption * optionSpacing.
        g.fillRect(panelX + 16, panelY + 76 + selectedOption * optionSpacing,
                144, screenHeight + 4);
        // The option lines.
        for (int i = 0; i < optionCount; i++) {
            drawShadowText(g, dialogOptions[i],
                    panelX + ((150 - textFont.stringWidth(dialogOptions[i]))
                            >> 1), panelY + 78 + i * optionSpacing);
        }
        drawIconTopLeft(g, panelX,
                panelY + 208);
    }


    private void handleDialogInput() {

        if (gameKeyPressed(176)) {
            // Confirming option 0 closes the dialog only when menuValues[5] is 1. Option 1 always
            // closes it.
            if (this.selectedOption == 0) {
                if (menuValues[5] == 1) {
                    closeDialog();
                    return;
                }
            } else if (this.selectedOption == 1) {
                closeDialog();
                return;
            }
        } else if (gameKeyPressed(260)) {
            selectedOption--;
            if (selectedOption < 0) {
                // Moving up from the first option wraps to the last one.
                selectedOption = optionCount - 1;
                return;
            }
        } else if (gameKeyPressed(2056)) {
            selectedOption++;
            if (selectedOption > optionCount - 1) selectedOption = 0;
        }
    }


    public static void setScreenState(byte s) {
        getInstance().screenState = s;
    }
    public static byte getScreenState() {
        return getInstance().screenState;
    }
    private static void drawConfirmBox2(Graphics g) {
        drawShadowText(g, "宝箱有锁，是否开启",
                (320 - (textFont.stringWidth("宝箱有锁，是否开启"))) >> 1,
                messageY);
        drawIconTopRight(g, 2, 238);

        drawIconBottomLeft(g, 318, 238);
    }

    /** handle input while the confirm prompt covers the screen */
    private void handleStateInput() {
        // Key 64 sets screenState to 2 and key 176 sets it to 1. Key 64 is checked first, so it
        // wins if both are pressed.
        if (gameKeyPressed(64)) {
            screenState = 2;
            return;
        }
        if (gameKeyPressed(176)) {
            screenState = 1;
        }
    }

    public static void setSellStock(Avatar avatar, int selectedIndex2, int shopIndex) {
        sellStock = avatar;
        // The cursor is only placed when the stock is not empty.
        if (!sellStock.isEmpty())
            sellStock.setCursor(0, selectedIndex2);
    }
    /** Parse the equipment data file into {@link #itemDefs}. */
    private static void loadEquipTable() {
        DataInputStream in = openResource("/Equip.bin");
        try {
            // The file begins with a count byte followed by that many bytes, which are skipped.
            // Next comes an unsigned short giving the number of records. Each field is read in the
            // file's order, so changing the order breaks the parse.
            int header = in.readUnsignedByte();
            for (int i = 0; i < header; i++)
                in.readByte();
            itemDefs = new Equipment[in.readUnsignedShort()];

            for (int i = 0; i < itemDefs.length; i++) {
                Equipment e = new Equipment();
                e.defIndex = (short) i;
                e.name = in.readUTF();
                e.description = in.readUTF();
                e.price = in.readInt();
                e.type = in.readByte();
                e.socketCount = in.readByte();
                e.sockets = new byte[e.socketCount];
                for (int j = 0; j < e.sockets.length; j++) {
                    e.sockets[j] = in.readByte();
                }
                e.onSale = in.readByte();
                e.equipped = in.readByte();
                // This byte is read only to keep the stream aligned and is not stored.
                in.readByte();
                e.level = in.readByte();
                e.attack = in.readShort();
                e.magicAttack = in.readShort();
                e.defense = in.readShort();
                e.magicDefense = in.readShort();
                e.hitRate = in.readShort();
                e.dodgeRate = in.readShort();
                e.critRate = in.readShort();
                e.speed = in.readShort();
                e.luck = in.readShort();
                e.element = in.readByte();
                e.icon = in.readByte();
                itemDefs[i] = e;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
    /** Parse the goods data file into {@link #goodsTable}. */
    private static void loadGoodsTable() {
        DataInputStream in = openResource("/goods.bin");
        try {
            int header = in.readUnsignedByte();
            for (int i = 0; i < header; i++)
                in.readByte();
            goodsTable = new Goods[in.readUnsignedShort()];

            for (int i = 0; i < goodsTable.length; i++) {
                Goods e = new Goods();
                e.id = (short) i;
                e.name = in.readUTF();
                e.description = in.readUTF();
                // Goods prices are stored as shorts, while equipment prices are stored as ints.
                e.price = in.readShort();
                e.type = in.readByte();
                e.target = in.readByte();
                e.effect = in.readByte();
                e.range = in.readByte();
                e.duration = in.readByte();
                e.minValue = in.readShort();
                e.maxValue = in.readShort();
                e.icon = in.readByte();
                e.sellable = in.readByte();
                e.stackable = in.readByte();
                goodsTable[i] = e;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
    /** Parse the task data file into {@link #tasks}. */
    private static void loadTaskTable() {
        DataInputStream in = openResource("/task.bin");
        try {
            int header = in.readUnsignedByte();
            for (int i = 0; i < header; i++)  in.readByte();

            tasks = new EffectInfo[in.readUnsignedShort()];

            for (int i = 0; i < tasks.length; i++) {
                EffectInfo e = new EffectInfo();
                e.title = in.readUTF();
                e.description = in.readUTF();
                // This UTF string is skipped and not stored.
                in.readUTF();
                e.goal = in.readByte();
                e.index = (short) i;
                tasks[i] = e;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
    private static void checkTasks() {
        // If the first slot is still empty, the task table is treated as not loaded.
        if (tasks[0] == null)
            return;
        int i = tasks.length;
        for (int j = 0; j < i; j++) {
            EffectInfo e;
            // Only tasks that are accepted, not yet completed and not of the manual type complete
            // here automatically, once their progress reaches the goal. Each one also sets its
            // itemTable slot to the value in slot 1.
            if ((e = tasks[j]).accepted && !e.completed
                    && e.type != EffectInfo.TYPE_MANUAL && e.progress >= e.goal) {
                itemTable[j] = itemTable[1];
                tryCompleteTask(e.index);
            }
        }
    }


    private static void refreshTaskCounts() {
        // Collect tasks copy the current inventory count of their item into progress. This is
        // skipped when the inventory is empty, so progress is never lowered to 0.
        if (inventory.count <= 0)
            return;
        int i = tasks.length;
        for (int j = 0; j < i; j++) {
            EffectInfo e;
            if ((e = tasks[j]).type == EffectInfo.TYPE_COLLECT
                    && inventory.find(e.itemId) != null)
                e.progress = inventory.find(e.itemId).count;
        }
    }
}
