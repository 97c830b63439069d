package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font textFont;
	public static final int screenWidth;
	public static final int screenHeight;
	public boolean paused;
	public boolean running;
	public boolean dirty;
	public boolean cancelKeyPressed;
	public static Stage state;
	public static Menu menu;
	public static AnimatedSprite[] sprites2;
	public static Hero[] units;
	public static Vector entries;
	public static Vector entryList;
	public static Vector actionList;
	public static int selectedIndex;
	public static int[] baseX;
	public static short animTick;
	public static int targetUnit;
	public static byte tag;
	public AnimatedSprite progressSprite;
	public int itemIndex;
	public boolean flashTick;
	public int listPaging;
	public int selected;
	public static String[] heroNames;
	public int arrowTick;
	public static int scrollTick;
	public static Equipment[] equips;
	public static Inventory inventory;
	public static Inventory inventory2;
	public static Goods[] materials;
	public static ForgeInfo[] formulas;

	// 绘制角色装备详情
	private void drawItemDetail(Graphics g, int width, int height, Hero hero) {
		// Centres the panel on a 320x240 screen; for width 170 and height 200, x is 75 and y is
		// 20.
		int x = (320 - width) / 2;
		int y = (240 - height) / 2;
		drawFramedBox(g, loadImage(62), x + 3, y - 16, 175, 208, 7160099, 16711552);
		drawFramedBox(g, loadImage(63), x + 8, y - 10, width - 10, 64, 16768926, -1);
		drawFramedBox(g, loadImage(63), x + 8, y - 10 + 66, width - 10, 130, 16768926, -1);
		drawFramedBox(g, loadImage(64), x + 10, y - 5, 55, 55, 7160099, 16768926);
		// The portrait advances one frame per paint, so its animation speed follows the repaint
		// rate.
		sprites2[hero.id].paint(g, x + 10 + 28, y - 5 + 50, false, false, false);
		sprites2[hero.id].nextFrame();
		if (entries.size() > 1) {
			arrowTick++;
			// arrowTick % 4 / 3 is 1 only on every fourth tick, which nudges both arrows one pixel
			// outward as a blink.
			drawFrame(g, 0, loadImage(74), x + 10 - arrowTick % 4 / 3, y - 5 + 28, 0, 0, 10, 9);
			drawFrame(g, 0, loadImage(74), x + 10 + 43 + arrowTick % 4 / 3, y - 5 + 28, 2, 0, 10, 9);
		}
		g.setColor(16513520);
		// The highlight bar sits on the row for the selected slot; each slot row is 24 pixels
		// below the previous.
		g.fillRect(x + 8, y - 10 + 66 + tag * 24, width - 10, textFont.getHeight() - 1);
		drawFrame(g, hero.id, loadImage(71), x + 10 + 60 + 5, y - 5, 0, 20, 33, 13);
		g.drawImage(loadImage(69), x + 10 + 60 + 25 + 33, y - 4, 20);
		drawNumber(g, loadImage(76), String.valueOf(hero.level), "0123456789/[", x + 10 + 60 + 27 + 33 + 13, y - 4,
				6, 9, 0, 1, String.valueOf(hero.level).length());
		drawFrame(g, 0, loadImage(97), x + 10 + 45 + 15, y - 5 + 15, 0, 20, 28, 14);
		drawFrame(g, 1, loadImage(97), x + 10 + 45 + 15, y - 5 + 42, 0, 20, 28, 14);
		g.setColor(0);
		g.fillRect(x + 10 + 60 + 6 + 28, y - 5 + 20 + 2, 62, 10);
		g.fillRect(x + 10 + 60 + 6 + 28, y - 5 + 20 + 20 + 2, 62, 10);
		g.setColor(10380860);
		g.fillRect(x + 10 + 60 + 7 + 28, y - 5 + 20 + 3, 60, 8);
		g.fillRect(x + 10 + 60 + 7 + 28, y - 5 + 20 + 20 + 3, 60, 8);
		g.setColor(16267305);
		// The bar width scales to 60 pixels, so 30 of 120 HP fills 15 pixels; maxHp must be
		// nonzero.
		g.fillRect(x + 10 + 60 + 7 + 28, y - 5 + 20 + 3, hero.hp * 60 / hero.maxHp, 8);
		g.setColor(2596602);
		// The same 60-pixel scaling applies to MP, so maxMp must be nonzero.
		g.fillRect(x + 10 + 60 + 7 + 28, y - 5 + 20 + 20 + 3, hero.mp * 60 / hero.maxMp, 8);

		drawNumber(g, loadImage(76),
				String.valueOf(new StringBuffer().append(hero.hp).append("/").append(hero.maxHp).toString()),
				"0123456789/[", x + 10 + 60 + 6 + 28, y - 5 + 15 + 3, 6, 9, 0, 1,
				String.valueOf(new StringBuffer().append(hero.hp).append("/").append(hero.maxHp).toString())
						.length());
		drawNumber(g, loadImage(76),
				String.valueOf(new StringBuffer().append(hero.mp).append("/").append(hero.maxMp).toString()),
				"0123456789/[", x + 10 + 60 + 6 + 28, y - 5 + 35 + 3, 6, 9, 0, 1,
				String.valueOf(new StringBuffer().append(hero.mp).append("/").append(hero.maxMp).toString())
						.length());
		drawFrame(g, 0, loadImage(87), x + 10 + 10, y - 5 + 63, 0, 0, 27, 13);
		g.setColor(0);
		// An empty slot shows its label with no name.
		if (hero.equipment[0] != null) {
			g.drawString(equips[hero.equipment[0].id].name, x + 10 + 10 + 27 + 18, y - 5 + 63 + 0, 0);
		}
		drawFrame(g, 1, loadImage(87), x + 10 + 10, y - 5 + 63 + 24, 0, 0, 27, 13);
		if (hero.equipment[1] != null) {
			g.drawString(equips[hero.equipment[1].id].name, x + 10 + 10 + 27 + 18, y - 5 + 63 + 24, 0);
		}
		drawFrame(g, 2, loadImage(87), x + 10 + 10, y - 5 + 63 + 48, 0, 0, 27, 13);
		if (hero.equipment[2] != null) {
			g.drawString(equips[hero.equipment[2].id].name, x + 10 + 10 + 27 + 18, y - 5 + 63 + 48 + 0, 0);
		}
		drawFrame(g, 3, loadImage(87), x + 10 + 10, y - 5 + 63 + 72, 0, 0, 27, 13);
		if (hero.equipment[3] != null) {
			g.drawString(equips[hero.equipment[3].id].name, x + 10 + 10 + 27 + 18, y - 5 + 63 + 72, 0);
		}
		drawFrame(g, 4, loadImage(87), x + 10 + 10, y - 5 + 63 + 96, 0, 0, 27, 13);
		if (hero.equipment[4] != null) {
			g.drawString(equips[hero.equipment[4].id].name, x + 10 + 10 + 27 + 18, y - 5 + 63 + 96, 0);
		}
		g.drawImage(loadImage(101), x + 10 + 5, y + height - 36, 0);
		g.drawImage(loadImage(103), x + 10 + 5 + 60 + 5, y + height - 36, 0);
		g.drawImage(loadImage(104), x + 10 + 5 + 60 + 5 + 25 + 5, y + height - 36, 0);
		g.drawImage(loadImage(107), x + 10 + 5 + 60 + 15 + 25 + 5 + 13, y + height - 36, 0);
	}

	// 处理装备栏按键
	private void handleInventoryKeys() {
		// Key 64 leaves the equipment screen for phase 15 without changing the selected hero or
		// slot.
		if (isKeyPressed(64)) {
			startPhase((byte) 15, 2);
			endKeyFrame();
		}
		// Confirm rebuilds every listed hero's candidate list from scratch, so stale options from
		// an earlier slot never linger.
		if (isKeyPressed(176)) {
			listPaging = 0;
			for (int i = 0; i < entries.size(); i++) {
				Hero u = (Hero) entries.elementAt(i);
				units[u.id].equipOptions.removeAllElements();
			}
			for (int i = 0; i < entryList.size(); i++) {
				Equipment t = (Equipment) entryList.elementAt(i);
				collectCandidates(t, tag);
			}
			// Only the hero under the cursor is checked; with no candidates for the current slot
			// the phase stays and a subtitle is shown.
			if (((Hero) entries.elementAt(targetUnit)).equipOptions.size() != 0) {
				startPhase((byte) 20, 4);
			} else {
				showSubtitle("无该类型装备.");
				return;
			}
		} else {
			if (isKeyPressed(513)) {
				targetUnit--;
				if (targetUnit < 0) {
					targetUnit = entries.size() - 1;
					return;
				}
			} else if (isKeyPressed(1026)) {
				// The cast to byte is harmless while the hero count stays below 128.
				targetUnit = (byte) ((targetUnit + 1) % entries.size());
				return;
			} else if (isKeyPressed(260)) {
				// The slot index wraps over the five equipment slots 0..4, matching the five rows
				// drawn in drawItemDetail.
				tag--;
				if (tag < 0) {
					tag = 4;
					return;
				}
			} else if (isKeyPressed(2056)) {
				tag = (byte) ((tag + 1) % 5);
			}
		}
	}

	// 绘制配方
	private void drawRecipePanel(Graphics g, int width, int height, ForgeInfo formula) {
		int x = (320 - width) / 2;
		int y = (240 - height) / 2;
		// This panel is drawn at fixed coordinates, while the title uses the centred x and y.
		drawFramedBox(g, loadImage(62), 75, 0, 175, 205, 7160099, 16711552);
		drawFramedBox(g, loadImage(63), 80, 5, 165, 26, 16768926, -1);
		drawFramedBox(g, loadImage(63), 80, 35, 165, 165, 16768926, -1);
		drawFrame(g, 0, loadImage(65), x - 5 + 55, y - 5, 0, 0, 63, 15);
		g.setColor(7160099);
		g.fillRect(105, 40, 110, 25);
		g.setColor(7160099);
		g.fillRect(105, 70, 110, 25);
		g.setColor(7160099);
		g.fillRect(105, 100, 110, 25);
		g.setColor(7160099);
		g.fillRect(105, 130, 110, 25);
		// The fourth row, holding the confirm label, is always repainted in the highlight colour
		// over the plain fill.
		g.setColor(16513520);
		g.fillRect(105, 130, 110, 25);
		if (formula != null) {
			drawShadowText(g, equips[formula.equipmentId].name,
					(320 - textFont.stringWidth(equips[formula.equipmentId].name)) / 2, 35 + 5);
			drawShadowText(g, new StringBuffer().append(materials[formula.material1].name).append("X")
					.append(formula.material1Count).toString(),
					(320
							- textFont.stringWidth(new StringBuffer().append(materials[formula.material1].name)
									.append("X").append(formula.material1Count).toString())) / 2,
					70);
			drawShadowText(g, new StringBuffer().append(materials[formula.material2].name).append("X")
					.append(formula.material2Count).toString(),
					(320
							- textFont.stringWidth(new StringBuffer().append(materials[formula.material2].name)
									.append("X").append(formula.material2Count).toString())) / 2,
					100);
			drawShadowText(g, "确定", (320 - textFont.stringWidth("确定")) / 2, 130);
		}
		// flashTick set by tryCraft means materials are already spent; the reward is given only
		// once the progress animation finishes.
		if (flashTick) {
			progressSprite.paint(g, 110, 220, false, false, false);
			progressSprite.nextFrame();
			if (progressSprite.finished) {
				addRewardItem(formula.resultId, true);
				for (int i = 0; i < entryList.size(); i++) {
					Equipment t;
					// Every owned copy of the source equipment is removed; an equipped copy is
					// first swapped on its first listed hero for the last item in the list.
					if ((t = (Equipment) entryList.elementAt(i)).id == formula.equipmentId) {
						if (t.equipped) {
							swapEquipment(equips[t.id].heroIds[0], (Equipment) entryList.elementAt(
									entryList.size() - 1), t);
						}
						// Removing at i shifts later elements down, so the element right after a
						// removed match is not checked in this pass.
						entryList.removeElementAt(i);
						units[equips[t.id].heroIds[0]].equipOptions.removeElement(t);
					}
				}
				// The cursor steps back when the last recipe is about to be removed, unless it is
				// the only one left.
				if (!(actionList.size() == 1) && itemIndex == actionList.size() - 1) {
					itemIndex--;
				}
				actionList.removeElement(formula);
				flashTick = false;
				startPhase((byte) 17, 2);
			}
		}
		// Scrolling text is clipped to a 150-pixel-wide strip so it never spills past the panel.
		if (formula != null) {
			scrollTick += 5;
			g.setClip(45, 0, 150, 240);
			drawScrollingText(g, formulas[formula.id].description, 95, 175 - 15, animTick, 150);
		}
		g.setClip(0, 0, 320, 240);
	}

	// 尝试合成
	private void tryCraft(ForgeInfo formula) {
		if (isKeyPressed(64)) {
			startPhase((byte) 17, 2);
		} else {
			// While the animation is running a second confirm is ignored, so materials cannot be
			// spent twice.
			if (!isKeyPressed(176) || flashTick) {
				return;
			}
			// Both material types must exist before their counts are compared, since findItem
			// results are dereferenced below.
			if (inventory.findItem(formula.material1) == null || inventory.findItem(formula.material2) == null) {
				showSubtitle("材料不足.");
			} else if (inventory.findItem(formula.material1).count < formula.material1Count
					|| inventory.findItem(formula.material2).count < formula.material2Count) {
				showSubtitle("材料不足.");
			} else {
				progressSprite.setAction(1, true);
				flashTick = true;
				// Materials are deducted at the start of the animation, before the reward is added
				// in drawRecipePanel.
				inventory.findItem(formula.material1).count -= formula.material1Count;
				inventory.findItem(formula.material2).count -= formula.material2Count;
			}
		}
		endKeyFrame();
	}

	// 处理选择界面按键
	private void handleSelectKeys() {
		if (isKeyPressed(260)) {
			selected--;
			if (selected < 0) {
				selected = entries.size() - 1;
				return;
			}
		} else if (isKeyPressed(2056)) {
			selected = (byte) ((selected + 1) % entries.size());
			return;
		} else if (isKeyPressed(176)) {
			// The selected item's HP and MP restore both go to the chosen hero before the item is
			// removed from the inventory.
			units[((Hero) entries.elementAt(selected)).id].addHp(inventory2.selectedItem()
					.hpRestore);
			units[((Hero) entries.elementAt(selected)).id].addMp(inventory2.selectedItem()
					.mpRestore);
			inventory.removeItem(inventory2.selectedItem());
			// The consumable list is rebuilt from type 0 items so the spent item drops out of the
			// listing.
			setBuyStock(inventory.itemsOfTypes(new int[] { 0 }), 3, 25);
			startPhase((byte) 17, 2);
			// The full-health notice is shown after the item is already used.
			if (units[((Hero) entries.elementAt(selected)).id].hp >= units[((Hero) entries
					.elementAt(selected)).id].maxHp) {
				showSubtitle(new StringBuffer().append(heroNames[((Hero) entries
						.elementAt(selected)).id]).append("的生命已满").toString());
			}
			endKeyFrame();
			return;
		} else if (isKeyPressed(64)) {
			startPhase((byte) 17, 2);
			endKeyFrame();
		}
	}

	// 绘制角色列表
	private void drawItemList(Graphics g) {
		// The list box is centred vertically: with 3 heroes the rows start at (240 - 54) / 2 = 93.
		drawFramedBox(g, loadImage(62), 75 + 8 + 44, (240 - 18 * entries.size()) / 2 - 5, 65,
				18 * entries.size() + 10, 7160099, 16711552);
		g.setColor(16768926);
		g.fillRect(75 + 8 + 49, (240 - 18 * entries.size()) / 2 + 18 * selected, 55, 18);
		for (int i = 0; i < entries.size(); i++) {
			drawFrame(g, units[((Hero) entries.elementAt(i)).id].id, loadImage(83), 132,
					(240 - 18 * entries.size()) / 2 + 18 * i, 0, 0, 55, 18);
		}
	}
}
