package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font textFont;
	public static final int charWidth;
	public static final int lineHeight;
	public boolean paused;
	public boolean running;
	public static boolean loaded;
	public static boolean musicOn;
	public boolean dirty;
	public boolean keyPressed;
	public static MenuState state;
	public static BattleScreen menu;
	public static Sprite[] sprites;
	public static Sprite[] sprites2;
	public static Hero[] units;
	public static Vector entries;
	public static Vector entryList;
	public static Vector actionList;
	public static Vector eventQueue;
	public static int baseIndex;
	public static int cameraX;
	public static int coins;
	public static boolean blocking;
	public static int menuIndex;
	public static int maxSelection;
	public int cameraX2;
	public int cameraY2;
	public int bgColor;
	public static int[] iconIds;
	public static int[][] iconSizes;
	public static int currentTrack;
	public static int lastTrack;
	public static String[] itemNames;
	public static String currentText;
	public int menuCursor;
	public static int currentIndex;
	public Sprite progressSprite;
	public int itemIndex;
	public int listCursor;
	public int menuX;
	public int menuY;
	public int selectedIndex2;
	public int attrIndex;
	public boolean confirming;
	public int animTick2;
	public static int menuIndex2;
	public static boolean locked;
	public static final int boxHeight;
	public static final int boxY;
	public static final int messageY;
	public static Avatar inventory;
	public static Avatar editor;
	public static EffectInfo[] effects;
	public static Vector dirtyList;
	public static ForgeInfo[] creatures;
	public static boolean busy3;
	public static Sprite[] actorList;
	public static int currentIndex2;

	// returns the last sprite with the given id, or null
	public static Sprite findById(int id) {
		Sprite sprite = null;
		// Keeps scanning after a match, so if ids repeat the later entry wins; actorList must hold
		// no null entries.
		for(int i = 0; i < actorList.length; ++i) {
			if (actorList[i].id == id) {
				sprite = actorList[i];
			}
		}
		return sprite;

	}

	private void handleCommands() {
		// Input is ignored entirely while either flag is set.
		if (busy3 || locked) {
			return;
		}

		if (isKeyPressed(64)) {
			paused = true;
			endKeyFrame();
		} else {
			if(locked){
				return;
			}else{
				if (isKeyPressed(32)) {
					startPhase((byte) 15, 4);
					menuIndex = 0;
				} else {
					if (isKeyPressed(1048576)) {
						stopTrack(currentIndex2, false);
						menuIndex = 3;
						dirtyList.removeAllElements();
						// Only effects that are obtained or visible go into dirtyList; it is
						// rebuilt from scratch each time so repeated opens do not duplicate
						// entries.
						for (int i = 0; i < effects.length; ++i) {
							if (!effects[i].obtained && !effects[i].visible) {
								continue;
							}
							dirtyList.addElement(effects[i]);
						}
						startPhase((byte) 22, 4);
					}
				}
			}
		}
	}
	private static void lockInput() {
		blocking = true;
	}

	private static void unlockInput() {
		blocking = false;
	}

	private static void drawOverwriteDialog(Graphics g) {
		drawFramedBox(g, loadImage(62), 0, boxY, 320, boxHeight, 7160099,16711552);
		// Centred horizontally on the 320-pixel screen by halving the spare width.
		drawShadowText(g, "覆盖原有的记录.是否保存?", (320 - textFont.stringWidth("覆盖原有的记录.是否保存?"))>>1, messageY);
		drawIconTopLeft(g, 0, 240);
		drawIconBottomRight(g, 320, 240);
	}

	private static void handleSaveConfirm() {
		if (isKeyPressed(176)) {
			// The game is saved before input is unlocked and the subtitle shown; cancelling
			// unlocks without saving.
			saveGame();
			unlockInput();
			showSubtitle("保存成功");
		} else {
			if (isKeyPressed(64)) {
				unlockInput();
			}
		}
	}
	private void selectMenuItem(int index) {
		switch(index){
		case 0:
			cameraX2 = 0;
			startPhase((byte) 16, 4);
			break;
		case 1:
			currentIndex = 0;
			// A fresh array the size of Sprite.instances keeps indices aligned; slots whose
			// instance is null stay null.
			sprites2 = new Sprite[Sprite.instances.length];
			for (int i = 0; i < Sprite.instances.length; ++i) {
				if (Sprite.instances[i] != null) {
					sprites2[i] = createSprite(Sprite.instances[i].id, 0,
							false);
					sprites2[i].setAction(4, true);
				}
			}

			startPhase((byte) 18, 4);
			break;
		case 2:
			menuCursor = 0;
			actionList.removeAllElements();
			for (int i = 0; i < creatures.length; ++i) {
				ForgeInfo forge = creatures[i];
				// A forge is added once per matching equipment entry, so two entries with the same
				// itemId list the same forge twice.
				for (int j = 0; j < entryList.size(); ++j) {
					if (((Equipment) entryList.elementAt(j)).itemId == forge.requiredItemId) {
						actionList.addElement(forge);
					}
				}
			}

			setTabItems(inventory.itemsOfTypes(new int[] { 0 }), 3, 25);
			startPhase((byte) 17, 4);
			break;
		case 3:
			dirtyList.removeAllElements();
			for (int i = 0; i < effects.length; ++i) {
				if (!effects[i].obtained && !effects[i].visible) {
					continue;
				}
				dirtyList.addElement(effects[i]);
			}
			startPhase((byte) 22, 4);
			break;
		case 4:
			selectedIndex2 = 0;
			attrIndex = 0;
			confirming = false;
			for (int i = 0; i < sprites.length; ++i) {
				// Overwrites every slot of sprites with ids 132 upward, one per slot.
				sprites[i] = createSprite(132 + i, 0, false);
			}

			startPhase((byte) 24, 4);
			break;
		case 5:
			menuIndex2 = 0;
			startPhase((byte) 25, 4);
		}
	}   
	private static void drawTabBar(Graphics g) {
		drawFrame(g, 0, loadImage(73), 0, 221, 0, 0, 36, 19);
		drawFrame(g, 0, loadImage(73), 284, 221, 2, 0, 36, 19);
		g.drawImage(loadImage(79), 0, 224, 0);
		if (menuIndex == 0)
			g.drawImage(loadImage(56), 71, 197, 0);
		else
			g.drawImage(loadImage(56), 71, 202, 0);
		if (menuIndex == 1)
			g.drawImage(loadImage(57), 101, 197, 0);
		else
			g.drawImage(loadImage(57), 101, 202, 0);
		if (menuIndex == 2)
			g.drawImage(loadImage(108), 126, 198, 0);
		else
			g.drawImage(loadImage(108), 126, 203, 0);
		if (menuIndex == 3)
			g.drawImage(loadImage(59), 153, 201, 0);
		else
			g.drawImage(loadImage(59), 153, 206, 0);
		if (menuIndex == 4)
			g.drawImage(loadImage(60), 183, 205, 0);
		else
			g.drawImage(loadImage(60), 183, 210, 0);
		if (menuIndex == 5)
			g.drawImage(loadImage(61), 211, 200, 0);
		else
			g.drawImage(loadImage(61), 211, 205, 0);
		// The highlight moves 28 pixels per tab, matching the spacing of the tab icons; the
		// selected icon is drawn 5 pixels higher than the others.
		g.drawImage(loadImage(70), 57 + 28 * menuIndex, 179, 0);
		drawFrame(g, menuIndex, loadImage(95), 71 + 28 * menuIndex + 1, 181, 0, 0, 31,15);
		drawIconTopRight(g, 0, 240);
		drawIconBottomRight(g, 320, 240);
	}

	private void handleMenuNav() {
		if (isKeyPressed(513)) {
			if (menuIndex > 0) {
				menuIndex--;
			}
		} else if (isKeyPressed(1026)) {
			// maxSelection is the highest reachable tab index, inclusive.
			if (menuIndex < maxSelection) {
				menuIndex++;
			}
		} else if (isKeyPressed(176)) {
			selectMenuItem(menuIndex);
		} else if (isKeyPressed(64)) {
			startPhase((byte) 10, 2);
		}

	}
	// re-wraps only when the text changes; multi-line text scrolls upward in a loop
	private static void drawScrollingText(Graphics g, String text, int x, int y, int scrollRate, int maxWidth) {
		if (currentText != null) {
			if (!currentText.equals(text)) {
				lastTrack = 0;
				currentTrack = 0;
				currentText = text;
				// Wrapping leaves a 10-pixel margin inside maxWidth and breaks at '^' as well as
				// at width.
				itemNames = wrapText(currentText, textFont, maxWidth - 10,'^');
			}
		} else {
			lastTrack = 0;
			currentTrack = 0;
			currentText = text;
			itemNames = wrapText(currentText, textFont, maxWidth - 10,'^');
		}

		g.setColor(0);
		// The clip is one line tall and 176 wide, so only the line scrolled into that band shows;
		// it is reset to the full 320x240 screen on exit.
		g.setClip(x, y, 176, textFont.getHeight());
		if (itemNames.length > 1) {
			currentTrack++;
			// Scrolling advances 2 pixels only on the last few ticks of each scrollRate cycle, so
			// each line pauses before moving; with scrollRate 30 and a 16-pixel font it moves on
			// ticks where currentTrack % 30 is above 21.
			if (currentTrack % scrollRate > scrollRate
					- (1 + (textFont.getHeight() / 2))) {
				lastTrack += 2;
			}

			// Once the offset passes the full height of all wrapped lines the scroll restarts from
			// the first line.
			if (lastTrack >= itemNames.length * textFont.getHeight()) {
				lastTrack = 0;
				currentTrack = 0;
			}

			for (int i = 0; i < itemNames.length; i++) {
				g.drawString(itemNames[i], x,
						y + (i * textFont.getHeight()) - lastTrack, 0);
			}
		}

		else {
			for (int i = 0; i < itemNames.length; i++) {
				g.drawString(itemNames[i], x, y + (i * textFont.getHeight()), 0);
			}

		}
		g.setClip(0, 0, 320, 240);
	}
  private void drawDetailPanel(Graphics g, int panelW, int panelH, Hero hero)
  {
    int x = (320 - panelW) / 2;
    // Centres the panel, then lifts it 17 pixels above centre.
    int y = (240 - panelH) / 2 - 17;
    drawFramedBox(g, loadImage(62), x, y, panelW, panelH, 7160099, 16711552);
    drawFramedBox(g, loadImage(63), x + 5, y + 5, panelW - 10, 183, 16768926, -1);

    drawFrame(g, hero.job, loadImage(71), x + 70 + 15, y + 8, 0, 20, 33, 13);
    g.drawImage(loadImage(69), x + 70 + 25 + 33, y + 11, 20);
    // Draws the level digits from a strip image, with each character's glyph found by its position
    // in "0123456789/[" using 6x9 cells; the final argument is the number of characters to draw.
    drawNumber(g, loadImage(76), String.valueOf(hero.level), "0123456789/[", x + 70 + 27 + 33 + 13, y + 10, 6, 9, 0, 1, String.valueOf(hero.level).length());


    drawFrame(g, 0, loadImage(97), x + 70 + 15, y + 27, 0, 20, 28, 14);
    drawFrame(g, 1, loadImage(97), x + 70 + 15, y + 57, 0, 20, 28, 14);
    drawFrame(g, 2, loadImage(97), x + 15 + 2, y + 95, 0, 20, 28, 14);

    g.setColor(0);
    g.fillRect(x + 65 + 6 + 28, y + 45 + 2, 62, 10);
    g.fillRect(x + 65 + 6 + 28, y + 75 + 2, 62, 10);
    g.fillRect(x + 25 + 6 + 28, y + 95 + 2, 82, 10);
    g.setColor(10380860);
    g.fillRect(x + 65 + 7 + 28, y + 45 + 3, 60, 8);
    g.fillRect(x + 65 + 7 + 28, y + 75 + 3, 60, 8);
    g.fillRect(x + 25 + 7 + 28, y + 95 + 3, 80, 8);

    g.setColor(16267305);
    // Bar width is hp scaled to 60 pixels, so hp 30 of maxHp 120 gives 15; the product is taken
    // before the division so integer rounding loses less, and maxHp must not be zero.
    g.fillRect(x + 65 + 7 + 28, y + 45 + 3, hero.hp * 60 / hero.maxHp, 8);
    g.setColor(2596602);
    g.fillRect(x + 65 + 7 + 28, y + 75 + 3, hero.mp * 60 / hero.maxMp, 8);
    g.setColor(2620092);
    // The experience bar is 80 pixels wide: exp 50 of maxExp 200 fills 20 pixels. A zero maxExp
    // throws ArithmeticException.
    g.fillRect(x + 25 + 7 + 28, y + 95 + 3, hero.exp * 80 / hero.maxExp, 8);

    drawNumber(g, loadImage(76), String.valueOf(new StringBuffer().append(hero.hp).append("/").append(hero.maxHp).toString()), "0123456789/[", x + 65 + 6 + 28, y + 40 + 3, 6, 9, 0, 1, String.valueOf(new StringBuffer().append(hero.hp).append("/").append(hero.maxHp).toString()).length());

    drawNumber(g, loadImage(76), String.valueOf(new StringBuffer().append(hero.mp).append("/").append(hero.maxMp).toString()), "0123456789/[", x + 65 + 6 + 28, y + 70 + 3, 6, 9, 0, 1, String.valueOf(new StringBuffer().append(hero.mp).append("/").append(hero.maxMp).toString()).length());

    drawNumber(g, loadImage(76), String.valueOf(new StringBuffer().append(hero.exp).append("/").append(hero.maxExp).toString()), "0123456789/[", x + 25 + 6 + 28, y + 90 + 3, 6, 9, 0, 1, String.valueOf(new StringBuffer().append(hero.exp).append("/").append(hero.maxExp).toString()).length());

    g.setColor(10380860);
    g.fillRect(x + 12 + 2, y + 73 + 36, 150, 75);

    drawFrame(g, 0, loadImage(91), x + 20 + 2, y + 68 + 44, 0, 20, 14, 14);
    drawFrame(g, 3, loadImage(91), x + 20 + 2, y + 68 + 64, 0, 20, 14, 14);
    drawFrame(g, 2, loadImage(91), x + 20 + 2, y + 68 + 84, 0, 20, 14, 14);
    drawFrame(g, 1, loadImage(91), x + 100 + 2, y + 68 + 44, 0, 20, 14, 14);
    drawFrame(g, 4, loadImage(91), x + 100 + 2, y + 68 + 64, 0, 20, 14, 14);
    drawFrame(g, 5, loadImage(91), x + 100 + 2, y + 68 + 84, 0, 20, 14, 14);


    drawNumber(g, loadImage(76), String.valueOf(hero.attack), "0123456789/[", x + 35 + 14, y + 78 + 36, 6, 9, 0, 1, String.valueOf(hero.attack).length());
    drawNumber(g, loadImage(76), String.valueOf(hero.magicDefense), "0123456789/[", x + 35 + 14, y + 78 + 56, 6, 9, 0, 1, String.valueOf(hero.magicDefense).length());
    drawNumber(g, loadImage(76), String.valueOf(hero.magicAttack), "0123456789/[", x + 35 + 14, y + 78 + 76, 6, 9, 0, 1, String.valueOf(hero.magicAttack).length());

    drawNumber(g, loadImage(76), String.valueOf(hero.defense), "0123456789/[", x + 115 + 14, y + 78 + 36, 6, 9, 0, 1, String.valueOf(hero.defense).length());
    drawNumber(g, loadImage(76), String.valueOf(hero.speed), "0123456789/[", x + 115 + 14, y + 78 + 56, 6, 9, 0, 1, String.valueOf(hero.speed).length());
    drawNumber(g, loadImage(76), String.valueOf(hero.luck), "0123456789/[", x + 115 + 14, y + 78 + 76, 6, 9, 0, 1, String.valueOf(hero.luck).length());

    g.drawImage(loadImage(68), x + panelW - 55 - 25, y + panelH - 13 - 5, 0);
    drawNumber(g, loadImage(76), String.valueOf(coins), "0123456789/[", x + panelW - 50, y + panelH - 13 - 3, 6, 9, 0, 1, String.valueOf(coins).length());

    g.drawImage(loadImage(104), x + 50, y + 78 + 90, 0);
    g.drawImage(loadImage(106), x + 75, y + 78 + 90, 0);
    drawImageAt(g, loadImage(iconIds[hero.job]), x+8, y+1, iconSizes[hero.job][0], iconSizes[hero.job][1],  cameraY2, bgColor,2,0);

    // blinking arrows when there is more than one party member to page through
    if (entries.size() > 1){
      animTick2++;
      // animTick2 % 4 / 3 is 1 on every fourth tick only, nudging the arrows one pixel outward so
      // they blink.
      drawFrame(g, 0, loadImage(74), x + 5 - animTick2 % 4 / 3, y + 45, 0, 0, 10, 9);
      drawFrame(g, 0, loadImage(74), x + 73 + animTick2 % 4 / 3, y + 45, 2, 0, 10, 9);
    }
  }

  private static void drawImageAt(Graphics g, Image image, int x, int y, int regionW, int regionH, int srcX, int srcY, int transform, int anchor) {
		drawAlignedRegion(g, image, regionW, regionH, srcX, srcY, transform, x, y, anchor, false, x, y);
	}

	private void handleListNav() {
		if (isKeyPressed(64)) {
			startPhase((byte) 15, 2);
		} else if (isKeyPressed(773)) {
			cameraX2--;
			if (cameraX2 < 0) {
				// Moving left from the first entry wraps to the last. entries must not be empty
				// here, or the right-hand wrap divides by zero.
				cameraX2 = entries.size() - 1;
			}
		} else if (isKeyPressed(3082)) {
			// The byte cast is harmless only while the entry count stays under 128.
			cameraX2 = (byte) ((cameraX2 + 1) % entries.size());
		} else if (isKeyPressed(176)) {
			menuX = 0;
			menuY = 0;
			startPhase((byte) 21, 4);
		}
	}

	private void handleTabNav() {
		if (isKeyPressed(64)) {
			startPhase((byte) 15, 2);
			endKeyFrame();
		} else if (isKeyPressed(513)) {
			menuCursor--;
			if (menuCursor < 0) {
				// Three tabs, 0 to 2, wrap in both directions; tab 2 keeps the current list
				// because it draws actionList instead.
				menuCursor = 2;
			}

			if (menuCursor == 1) {
				setTabItems(inventory.itemsOfTypes(new int[] { 2, 1 }), 3, 25);
			} else if (menuCursor == 0) {
				setTabItems(inventory.itemsOfTypes(new int[] { 0 }), 3, 25);
			}
		} else if (isKeyPressed(1026)) {
			menuCursor = (byte) ((menuCursor + 1) % 3);
			if (menuCursor == 1) {
				setTabItems(inventory.itemsOfTypes(new int[] { 2, 1 }), 3, 25);
			} else if (menuCursor == 0) {
				setTabItems(inventory.itemsOfTypes(new int[] { 0 }), 3, 25);
			}
		}

		if (menuCursor == 0) {
			editor.update();
			if (isKeyPressed(176)) {
				listCursor = 0;
				if (!editor.isEmpty()) {
					startPhase((byte) 19, 2);
				}
				endKeyFrame();
			}
		} else if (menuCursor == 1) {
			editor.update();
		} else if (menuCursor == 2) {
			if (isKeyPressed(176)) {
				if (!actionList.isEmpty()) {
					progressSprite = createSprite(118, 0, false);
					startPhase((byte) 32, 4);
				}
			} else if (isKeyPressed(260)) {
				itemIndex--;
				if (itemIndex < 0) {
					// On an empty actionList this leaves itemIndex at -1.
					itemIndex = actionList.size() - 1;
				}
			} else if (isKeyPressed(2056)) {
				if (!actionList.isEmpty()) {
					// Guarded because modulo by an empty size would throw.
					itemIndex = (byte) ((itemIndex + 1) % actionList.size());
				}
			}
		}
	}

	private void drawSelectionPanel(Graphics gc, int panelW, int panelH,int selected) {
		int x = (320 - panelW) / 2;
		int y = (240 - panelH) / 2;
		drawFramedBox(gc, loadImage(62), x + 3, y - 16, 175, 205, 7160099,16711552);
		drawFramedBox(gc, loadImage(63), x + 8, y - 11, 165, 26, 16768926, -1);
		drawFramedBox(gc, loadImage(64), x + 25 + selected * 42, y - 9,40, 23, 7160099, 16768926);
		animTick2++;
		drawFrame(gc, 0, loadImage(74), x + 5 - animTick2 % 4 / 3, y - 3, 0, 0, 10, 9);
		drawFrame(gc, 0, loadImage(74), x + panelW - 10 + animTick2 % 4 / 3, y - 3, 2, 0, 10, 9);
		drawFrame(gc, 0, loadImage(94), x + 31, y - 4, 0, 0, 28, 14);
		drawFrame(gc, 2, loadImage(94), x + 75, y - 4, 0, 0, 28, 14);
		drawFrame(gc, 3, loadImage(94), x + 115, y - 4, 0, 0, 28, 14);
		if (menuCursor == 0) {
			drawFramedBox(gc, loadImage(63), x + 8, y + 19, 165, 165,16768926, -1);
			drawFrame(gc, 0, loadImage(80), x + 18, y + 20, 0, 0, 39, 11);
			drawFrame(gc, 1, loadImage(80), x + 115, y + 20, 0, 0, 39, 11);
			if (!editor.isEmpty()) {
				// The last argument is 1 when there is a selectable item and -1 otherwise, which
				// presumably hides the cursor on an empty list.
				drawObjectList(gc, x + 13, y + 34, 150, 6 * lineHeight, 7160099, 16513520, editor.cursor, editor.items,editor.count, 1);
			} else {
				drawObjectList(gc, x + 13, y + 34, 150,    6 * lineHeight, 7160099, 16513520, editor.cursor, editor.items,editor.count, -1);
			}
		}

		if (menuCursor == 1) {
			drawFramedBox(gc, loadImage(63), x + 8, y + 19, 165, 165,16768926, -1);
			drawFrame(gc, 0, loadImage(80), x + 18, y + 20, 0, 0, 39, 11);
			drawFrame(gc, 1, loadImage(80), x + 115, y + 20, 0, 0, 39, 11);
			if (!editor.isEmpty()) {
				drawObjectList(gc, x + 13, y + 34, 150,6 * lineHeight, 7160099, 16513520,editor.cursor, editor.items, editor.count, 1);
			} else {
				drawObjectList(gc, x + 13, y + 34, 150,
						6 * lineHeight, 7160099, 16513520,
						editor.cursor, editor.items, editor.count, -1);
			}

		}

		if (menuCursor == 2) {
			drawFramedBox(gc, loadImage(63), x + 8, y + 19, 165, 165,16768926, -1);
			drawFrame(gc, 0, loadImage(80), x + 18, y + 20, 0, 0, 39, 11);
			drawFrame(gc, 1, loadImage(80), x + 115, y + 20, 0, 0, 39, 11);
			if (!actionList.isEmpty()) {
				// For the forge list the same argument is 6 when entries exist, and -1 when the
				// list is empty.
				drawVectorList(gc, x + 13, y + 34, 150, 6* lineHeight, 7160099,16513520, itemIndex, actionList,actionList.size(),6);
			}
			else{
				drawVectorList(gc, x + 13, y + 34, 150, 6* lineHeight, 7160099,16513520, itemIndex, actionList,actionList.size(),-1);
			}
		}
	}

}
