package unnamed;

import game.Main;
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

	public Main game;
	public boolean paused;
	public boolean running;

	public static boolean loaded2;
	public static boolean musicOn2;
	public boolean keyPressed;
	public static boolean battleMode;
	public static boolean battleWon;
	public static Stage state;
	public static Menu menu;
	public static Sprite[] sprites;
	public static Hero[] units;
	public static Vector entries;
	public static int gold;
	public static Image backBuffer;
	public Graphics graphics;
	public static Image backBufferImage;
	public static boolean busy;
	public static boolean scrolling;
	public static java.lang.String[] itemNames;
	public static short frameTimer;
	public static java.lang.String[] lines2;
	public static java.lang.String messageTitle;
	public int selectedIndex2;
	public int attrIndex;
	public boolean confirming;
	public int scrollX;
	public int blinkPhase;
	public int animTick2;
	public static java.lang.String[] menuItems;
	public static int menuIndex2;
	public int menuCount;
	public static boolean confirmExit;
	public static long frameStart;
	public static byte screenState;

	public boolean loadRunning;
	public static int loadState;
	public static int frameHeight;
	public static int frameCount2;
	public static int frameIndex;
	public static Realm[] groupTemplates;
	public static int currentIndex2;

	private void handleBackKey() {
		// Back hides the message before the phase change starts.
		if(isKeyPressed(64)) {
			hideMessage();
			startPhase((byte) 22, 4);
		}
	}

	private static void drawMessageBox(Graphics g, int x) {
		int x0 = (320 - x) / 2;
		drawFramedBox(g, loadImage(62), x0, 0, 175, 205, 7160099, 16711552);
		drawFramedBox(g, loadImage(63), x0 + 5, 5, 165, 26, 16768926, -1);
		drawFramedBox(g, loadImage(63), x0 + 5, 35, 165, 165, 16768926, -1);
		drawShadowText(g, messageTitle, (320 - textFont.stringWidth(messageTitle)) / 2, 10);
		// Each line steps down by one textFont height and nothing clips them, so lines2 must fit
		// inside the 165-pixel panel.
		for(int i = 0; i < lines2.length; i++) {
			drawShadowText(g, lines2[i], x0 + 7, 35 + i * textFont.getHeight());
		}
	}

	private void drawSkillPanel(Graphics g, int x, int w, Vector items) {
		int x0 = (320 - x) / 2;
		int y0 = (240 - w) / 2;
		java.lang.String help = null;
		java.lang.String tip;
		drawFramedBox(g, loadImage(62), x0 + 3, y0 - 16, 175, 205, 7160099, 16711552);
		drawFramedBox(g, loadImage(63), x0 + 8, y0 - 11, 165, 26, 16768926, -1);
		drawFramedBox(g, loadImage(63), x0 + 8, y0 + 19, 165, 165, 16768926, -1);
		// The highlight moves 50 pixels per selected hero, to line up with the tabs drawn at the
		// same 50-pixel step.
		drawFramedBox(g, loadImage(64), x0 + 15 + selectedIndex2 * 50, y0 - 8, 50, 20, 7160099, 16768926);
		int i = 0;
		while(i < items.size()) {
			drawFrame(g, ((Hero) items.elementAt(i)).id, loadImage(71), x0 + 22 + i * 50, y0 - 5, 0, 0, 33, 13);
			i++;
		}
		if(items.size() > 1) {
			// animTick2 % 4 / 3 is 1 only on every fourth tick, so the arrows nudge outward by one
			// pixel.
			drawFrame(g, 0, loadImage(74), x0 + 5 - animTick2 % 4 / 3, y0 - 3, 0, 0, 10, 9);
			drawFrame(g, 0, loadImage(74), x0 + x - 10 + animTick2 % 4 / 3, y0 - 3, 2, 0, 10, 9);
		}
		// The sprite is found through two lookups, entry to unit and then unit id to sprite, and
		// both ids must be valid indexes.
		sprites[units[((Hero) entries.elementAt(selectedIndex2)).id].id].draw(g, x0 + 93, y0 + 71, false,
				false, false);
		g.setColor(12752762);
		// The clip is left on the tip strip until the tip is drawn, then reset to the full 320x240
		// screen.
		g.setClip(x0 + 8, y0 + 145, x - 11, screenHeight + 1);
		g.fillRect(x0 + 8, y0 + 145, x - 11, screenHeight + 1);
		g.setColor(255, 255, 255);
		// findSlotCount returns -1 when this attribute has no skill, and then only the upgrade
		// cost or max-level line is shown.
		if(findSlotCount(units[((Hero) entries.elementAt(selectedIndex2)).id].id, attrIndex) != -1) {
			tip = new StringBuffer().append(findSlotCount(
					units[((Hero) entries.elementAt(selectedIndex2)).id].id, attrIndex)).append("段时领悟技能")
					.append(findSlotItem(units[((Hero) entries.elementAt(selectedIndex2)).id].id, attrIndex).name)
					.append("。").toString();
			if(units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex] < groupTemplates[units[((
					Hero) entries.elementAt(selectedIndex2)).id].id].maxLevel) {
				// The cost shown here uses the same formula as the purchase: level 0 shows 100 and
				// level 1 shows 400.
				help = new StringBuffer().append("升到")
						.append(units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex] + 1)
						.append("段时需要消耗修为点").append(
						100 + units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex] * 300)
						.append("。").toString();
			} else {
				help = "此宿已到达最大段位。";
			}
			tip = new StringBuffer().append(help).append(tip).toString();
		} else if(units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex] < groupTemplates[units[((
				Hero) entries.elementAt(selectedIndex2)).id].id].maxLevel) {
			tip = new StringBuffer().append("升到")
					.append(units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex] + 1)
					.append("段时需要消耗修为点").append(
					100 + units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex] * 300).toString();
		} else {
			tip = "此宿已到达最大段位。";
		}
		// When the text's right edge has scrolled past the left of the screen, the offset restarts
		// at 106; otherwise it moves 4 pixels per frame.
		if(x0 + x + textFont.stringWidth(tip) - scrollX < 0) {
			scrollX = 106;
		} else {
			scrollX += 4;
		}
		// frameTimer is passed as the offset, not scrollX.
		drawScrollingText(g, tip, x0 + 10, y0 + 148, frameTimer, 176);
		g.setClip(0, 0, 320, 240);
		g.drawImage(loadImage(122), x0 + 14, y0 + 52, 0);
		animTick2++;
		if(animTick2 % 4 == 0) {
			blinkPhase++;
		}
		drawFrame(g, 0, loadImage(116), x0 + 28, y0 + 118 - blinkPhase % 2, 0, 0, 7, 6);
		drawFrame(g, 1, loadImage(116), x0 + 28, y0 + 139 + blinkPhase % 2, 0, 0, 7, 6);
		g.drawImage(loadImage(115), x0 + 76, y0 + 124, 0);
		drawFrame(g, attrIndex, loadImage(117), x0 + 110, y0 + 125, 0, 0, 27, 13);
		g.drawImage(loadImage(121), x0 + 93, y0 + 125, 0);
		switch(units[((Hero) entries.elementAt(selectedIndex2)).id].id) {
			case 0:
				drawFrame(g, 0, loadImage(118), x0 + 12, y0 + 24, 0, 0, 29, 15);
				drawFrame(g, attrIndex, loadImage(114), x0 + 18, y0 + 125, 0, 0, 13, 13);
				g.drawImage(loadImage(120), x0 + 18 + 13, y0 + 125, 0);
				drawNumber(g, loadImage(76),
						java.lang.String
								.valueOf(units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex]),
						"0123456789/[", x0 + 83, y0 + 127, 6, 9, 0, 1,
						java.lang.String
								.valueOf(units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex])
								.length());
				// The bonus shown is a per-hero, per-attribute factor times the level; for
				// example, hero 0 with attribute 3 at level 2 shows 960. An attribute outside 0 to
				// 7 shows 0.
				int v0 = 0;
				switch(attrIndex) {
					case 0:
						v0 = 16 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 1:
						v0 = 24 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 2:
						v0 = 16 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 3:
						v0 = 480 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 4:
						v0 = 8 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 5:
						v0 = 8 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 6:
						v0 = 16 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 7:
						v0 = 120 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
				}
				drawNumber(g, loadImage(76), java.lang.String.valueOf(v0), "0123456789/[", x0 + 138, y0 + 127,
						6, 9, 0, 1, java.lang.String.valueOf(v0).length());
				break;
			case 1:
				drawFrame(g, 2, loadImage(118), x0 + 12, y0 + 24, 0, 0, 29, 15);
				// Each hero's attribute icons are a block of 8 frames in the same strip: hero 0
				// starts at 0, hero 2 at 8, hero 1 at 16, and hero 3 at 24.
				drawFrame(g, attrIndex + 16, loadImage(114), x0 + 18, y0 + 125, 0, 0, 13, 13);
				g.drawImage(loadImage(120), x0 + 18 + 13, y0 + 125, 0);
				drawNumber(g, loadImage(76),
						java.lang.String
								.valueOf(units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex]),
						"0123456789/[", x0 + 83, y0 + 127, 6, 9, 0, 1,
						java.lang.String
								.valueOf(units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex])
								.length());
				v0 = 0;
				switch(attrIndex) {
					case 0:
						v0 = 32 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 1:
						v0 = 24 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 2:
						v0 = 8 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 3:
						v0 = 560 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 4:
						v0 = 8 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 5:
						v0 = 8 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 6:
						v0 = 8 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 7:
						v0 = 80 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
				}
				drawNumber(g, loadImage(76), java.lang.String.valueOf(v0), "0123456789/[", x0 + 138, y0 + 127,
						6, 9, 0, 1, java.lang.String.valueOf(v0).length());
				break;
			case 2:
				drawFrame(g, 1, loadImage(118), x0 + 12, y0 + 24, 0, 0, 29, 15);
				drawFrame(g, attrIndex + 8, loadImage(114), x0 + 18, y0 + 125, 0, 0, 13, 13);
				g.drawImage(loadImage(120), x0 + 18 + 13, y0 + 125, 0);
				drawNumber(g, loadImage(76),
						java.lang.String
								.valueOf(units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex]),
						"0123456789/[", x0 + 83, y0 + 127, 6, 9, 0, 1,
						java.lang.String
								.valueOf(units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex])
								.length());
				v0 = 0;
				switch(attrIndex) {
					case 0:
						v0 = 8 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 1:
						v0 = 16 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 2:
						v0 = 24 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 3:
						v0 = 400 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 4:
						v0 = 16 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 5:
						v0 = 16 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 6:
						v0 = 8 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 7:
						v0 = 160 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
				}
				drawNumber(g, loadImage(76), java.lang.String.valueOf(v0), "0123456789/[", x0 + 138, y0 + 127,
						6, 9, 0, 1, java.lang.String.valueOf(v0).length());
				break;
			case 3:
				drawFrame(g, 3, loadImage(118), x0 + 12, y0 + 24, 0, 0, 29, 15);
				drawFrame(g, attrIndex + 24, loadImage(114), x0 + 18, y0 + 125, 0, 0, 13, 13);
				g.drawImage(loadImage(120), x0 + 18 + 13, y0 + 125, 0);
				drawNumber(g, loadImage(76),
						java.lang.String
								.valueOf(units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex]),
						"0123456789/[", x0 + 83, y0 + 127, 6, 9, 0, 1,
						java.lang.String
								.valueOf(units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex])
								.length());
				v0 = 0;
				switch(attrIndex) {
					case 0:
						v0 = 8 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 1:
						v0 = 8 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 2:
						v0 = 8 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 3:
						v0 = 360 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 4:
						v0 = 24 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 5:
						v0 = 24 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 6:
						v0 = 16 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
					case 7:
						v0 = 240 * units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex];
						break;
				}
				drawNumber(g, loadImage(76), java.lang.String.valueOf(v0), "0123456789/[", x0 + 138, y0 + 127,
						6, 9, 0, 1, java.lang.String.valueOf(v0).length());
				break;
		}
		g.drawImage(loadImage(82), x0 + x - 55 - 49, y0 + 23, 0);
		drawNumber(g, loadImage(76), java.lang.String.valueOf(gold), "0123456789/[", x0 + x - 50, y0 + 25,
				6, 9, 0, 1, java.lang.String.valueOf(gold).length());
		g.drawImage(loadImage(101), x0 + 17, y0 + w - 39, 0);
		g.drawImage(loadImage(102), x0 + 82, y0 + w - 39, 0);
		g.drawImage(loadImage(104), x0 + 108, y0 + w - 39, 0);
		g.drawImage(loadImage(105), x0 + 132, y0 + w - 39, 0);
	}

	private void handleSkillInput() {
		// While confirming, only back (cancel) and select (buy) are handled; the hero and
		// attribute cannot change.
		if(!confirming) {
			if(isKeyPressed(64)) {
				startPhase((byte) 15, 2);
				endKeyFrame();
			} else if(isKeyPressed(176)) {
				// The cap comes from groupTemplates at the hero's id, so the id must be a valid
				// index into that array.
				if(units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex] < groupTemplates[units[((
							Hero) entries.elementAt(selectedIndex2)).id].id].maxLevel) {
					// Same cost formula as the purchase below; gold must be at least the cost, so
					// the spend can never go below zero.
					if(gold >= 100 + units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex] * 300) {
						confirming = true;
						endKeyFrame();
						return;
					} else {
						showSubtitle("修为点数不够.");
					}
				} else {
					showSubtitle("此宿已到达最大段位..");
				}
			} else {
				if(isKeyPressed(513)) {
					// Wraps from the first hero to the last; the right key wraps from the last
					// back to 0 with a modulo.
					if(--selectedIndex2 < 0) {
						selectedIndex2 = entries.size() - 1;
					}
					// Changing hero always resets the attribute to 0 and restarts its animation.
					attrIndex = 0;
					sprites[units[((Hero) entries.elementAt(selectedIndex2)).id].id].setAnimation(attrIndex, true);
				} else if(isKeyPressed(1026)) {
					selectedIndex2 = (byte) ((selectedIndex2 + 1) % entries.size());
					attrIndex = 0;
					sprites[units[((Hero) entries.elementAt(selectedIndex2)).id].id].setAnimation(attrIndex, true);
				} else if(isKeyPressed(260)) {
					if(--attrIndex < 0) {
						// Attributes run 0 to 7 and wrap both ways; the formula switches below
						// only cover these eight.
						attrIndex = 7;
					}
					sprites[units[((Hero) entries.elementAt(selectedIndex2)).id].id].setAnimation(attrIndex, true);
				} else if(isKeyPressed(2056)) {
					attrIndex = (byte) ((attrIndex + 1) % 8);
					sprites[units[((Hero) entries.elementAt(selectedIndex2)).id].id].setAnimation(attrIndex, true);
				}
			}
		} else if(isKeyPressed(64)) {
			confirming = false;
			endKeyFrame();
		} else if(isKeyPressed(176)) {
			// The cost is read before the level is raised: going from level 2 to 3 costs 100 +
			// 2*300 = 700.
			gold -= 100 + units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex] * 300;
			// The level must be raised before applyStatBoost, which is passed the new level.
			units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex]++;
			applyStatBoost((Hero) entries.elementAt(selectedIndex2), attrIndex,
					units[((Hero) entries.elementAt(selectedIndex2)).id].levels[attrIndex], true,
					true);
			applyLevelGrowth(units[((Hero) entries.elementAt(selectedIndex2)).id].id, 0, true);
			confirming = false;
			endKeyFrame();
		}
	}

	private static void drawPauseMenu(Graphics g, int width, int height) {
		int x0 = (320 - width) / 2;
		int y0 = (240 - height) / 2;
		drawFramedBox(g, loadImage(62), x0 + 3, y0 - 16, 175, 205, 7160099, 16711552);
		drawFramedBox(g, loadImage(63), x0 + 8, y0 - 11, 165, 26, 16768926, -1);
		drawFramedBox(g, loadImage(63), x0 + 8, y0 + 19, 165, 165, 16768926, -1);
		drawFrame(g, 4, loadImage(65), x0 + 55, y0 - 5, 0, 0, 63, 15);
		g.setColor(7160099);
		g.fillRect(x0 + 16, y0 + 47, 150, 90);
		g.setColor(16513520);
		// The highlight bar follows menuIndex2 in 20-pixel rows, matching the label spacing.
		g.fillRect(x0 + 16, y0 + 54 + menuIndex2 * 20, 150, 20);
		for(int i = 0; i < menuItems.length; i++) {
			// Each label is a 15-pixel row of one tall image; row i sits at 15 + 15*i because 75/5
			// is 15, and row 0 is skipped.
			drawImageClipped(g, loadImage(81), x0 + 60, y0 + 55 + i * 20, 0, 15 + i * 75 / 5, 63, 15);
		}
		if(confirmExit) {
			java.lang.String t = "确认返回主菜单？";
			// The exit prompt covers the whole screen on top of the menu.
			drawFramedBox(g, null, 0, 0, 320, 240, 7160099, 16711552);
			g.setColor(16777215);
			g.drawString(t, (320 - g.getFont().stringWidth(t)) >> 1, 120, 20);
			drawIconTopRight(g, 0, 240);
			drawIconBottomRight(g, 320, 240);
		}
	}

	private static void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width,
			int height) {
		g.setClip(x, y, width, height);
		// Moving the image by the source offset inside a clip shows only the chosen region, and
		// the clip is then reset to the full screen.
		g.drawImage(image, x - srcX, y - srcY, 0);
		g.setClip(0, 0, 320, 240);
	}

	// Bubble-sorts the list in place by ascending rank and returns it.
	private static Vector sortByRank(Vector list) {
		if(list.isEmpty()) {
			return list;
		}
		Cursor[] array = new Cursor[list.size()];
		for(int i = 0; i < array.length; i++) {
			array[i] = (Cursor) list.elementAt(i);
		}
		// The list is emptied and refilled, so the caller's own Vector is reordered in place.
		list.removeAllElements();
		int last = array.length - 1;
		for(int i = 0; i < array.length - 1; i++) {
			for(int j = 0; j < last - i; j++) {
				if(array[j].rank > array[j + 1].rank) {
					Cursor tmp = array[j];
					array[j] = array[j + 1];
					array[j + 1] = tmp;
				}
			}
		}
		for(int i = 0; i < array.length; i++) {
			list.addElement(array[i]);
		}
		return list;
	}

	private void handleMenuInput() {
		if(confirmExit) {
			if(isKeyPressed(176)) {
				// Going back to the main menu clears every unit slot and the entry list before the
				// game is reset.
				for(int i = 0; i < units.length; i++) {
					units[i] = null;
				}
				entries.removeAllElements();
				startPhase((byte) 4, 7);
				resetGame();
				confirmExit = false;
				return;
			}
			if(isKeyPressed(64)) {
				confirmExit = false;
				return;
			}
		} else if(isKeyPressed(260)) {
			if(--menuIndex2 < 0) {
				// menuCount must be greater than zero, or the modulo in the next branch divides by
				// zero.
				menuIndex2 = menuCount - 1;
			}
		} else if(isKeyPressed(2056)) {
			menuIndex2 = (byte) ((menuIndex2 + 1) % menuCount);
		} else if(isKeyPressed(176)) {
			switch(menuIndex2) {
				case 0:
					for(int i = 0; i < units.length; i++) {
						units[i] = null;
					}
					battleMode = false;
					battleWon = false;
					scrolling = false;
					entries.removeAllElements();
					// With no save data the music flag is set, and with a save the loaded flag is
					// set instead, before the phase starts.
					if(!hasSaveData()) {
						musicOn2 = true;
					} else {
						loaded2 = true;
					}
					startPhase((byte) 10, 7);
					return;
				case 1:
					startPhase((byte) 7, 4);
					return;
				case 2:
					startPhase((byte) 6, 4);
					return;
				case 3:
					startPhase((byte) 9, 4);
					return;
			}
			return;
		} else if(isKeyPressed(64)) {
			startPhase((byte) 15, 4);
			return;
		}
	}

	public final void run() {
		// The loop runs while running is false; setting running to true is what ends the thread,
		// stops the current track and exits the game.
		while(!running) {
			try {
				// Keys are read only when no reveal is in progress, so presses made during a
				// reveal never reach handleInput.
				if(loadState == -1) {
					updateKeyEdges();
					handleInput();
				}
				frameStart = System.currentTimeMillis();
				if(loadRunning) {
					updateLoading();
					// While loading, the loop skips repaint and the frame wait and calls
					// updateLoading again at once.
					continue;
				}
				repaint();
				serviceRepaints();
				// frameStart ends up holding how long the repaint took, not a timestamp.
				frameStart = System.currentTimeMillis() - frameStart;
				// State 10 waits 40 ms per frame instead of 50, on top of the repaint time.
				if(screenState == 10) {
					waitMillis(40);
				} else {
					waitMillis(50);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		stopTrack(currentIndex2, true);
		game.exit();
	}

	/**
	 * Busy-waits by yielding instead of sleeping, so the thread keeps the CPU for the whole wait
	 * but cannot be interrupted.
	 */
	private static void waitMillis(int millis) {
		long start = System.currentTimeMillis();
		do {
			Thread.yield();
		} while(System.currentTimeMillis() - start < millis);
	}

	// Reveals the image in horizontal strips, growing each strip by one line per call;
	// once fully shown, the loading state is cleared and the whole image is drawn.
	private static void drawRevealedImage(Graphics g, Image image, int x, int y) {
		if(frameIndex < frameCount2) {
			frameIndex++;
			int i = frameHeight - 1;
			while(--i >= 0) {
				// Strips are spaced frameCount2 lines apart and each is frameIndex lines tall, so
				// after frameCount2 calls the strips meet and cover the image. The pre-decrement
				// loop draws strips frameHeight-2 down to 0, so the last strip (index
				// frameHeight-1) is never drawn until the full image is drawn.
				drawImageClipped(g, image, x, y + i * frameCount2, 0, i * frameCount2, image.getWidth(), frameIndex);
			}
		} else {
			// Setting -1 is what lets run() start polling keys again, so input stays blocked for
			// the whole reveal.
			loadState = -1;
			g.drawImage(image, x, y, 0);
		}
	}
}
