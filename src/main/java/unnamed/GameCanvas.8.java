package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   public static Font smallFont = Font.getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL);
   public static Font textFont;
   public static final int smallFontHeight;
   public static final int textFontHeight;
   public boolean paused;
   public boolean running;
   public static boolean loaded2;
   public boolean dirty;
   public boolean keyPressed;
   public static Stage state;
   public static Sprite[] sprites2;
   public static Building[] units;
   public static Vector entries;
   public static Vector entryList;
   public static int[] baseY;
   public Vector hotspots = new Vector();
   public static int coins;
   public static int gold;
   public static int currentIndex;
   public int itemIndex2;
   public int menuX;
   public int menuY;
   public int messageIndex;
   public static String[] lines2;
   public static boolean showMessage;
   public static String messageTitle;
   public int animTick2;
   public static int animTick3;
   public static Equipment[] itemDefs;
   public static Vector dirtyList;

   /**
    * Draws the compare panel for the candidate at itemIndex2 of the current entry against what
    * sits in its slot now. Each stat shows the value it would have after the swap, with frame 0 of
    * image 28 when it would rise, frame 1 when it would fall, and no marker when it stays equal.
    */
   private void drawCompare(Graphics graphics, int width, int height, Building building, Equipment equip) {
      // The panel is centred on a fixed 320x240 screen: for a width of 170, left = (320 - 170) / 2
      // = 75.
      int left = (320 - width) / 2;
      int top = (240 - height) / 2;
      drawFramedBox(graphics, loadImage(62), left + 4, 0, 175, 205, 7160099, 16711552);
      drawFramedBox(graphics, loadImage(63), left + 8, top - 10, width - 10, 68, 16768926, -1);
      drawFramedBox(graphics, loadImage(63), left + 8, top + 64, width - 10, 100, 16768926, -1);
      // The sprite is looked up by roleId, so sprites2 needs an entry for every roleId that can
      // occur. nextFrame advances the animation once per paint.
      sprites2[building.roleId].paint(graphics, left + 28, top + 45, false, false, false);
      sprites2[building.roleId].nextFrame();
      drawFrame(graphics, 0, loadImage(93), left + 45 + 2, top - 5, 0, 20, 15, 15);
      drawFrame(graphics, 2, loadImage(93), left + 45 + 2, top + 10, 0, 20, 15, 15);
      drawFrame(graphics, 4, loadImage(93), left + 45 + 2, top + 25, 0, 20, 15, 15);
      drawFrame(graphics, 6, loadImage(93), left + 45 + 2, top + 40, 0, 20, 15, 15);
      drawFrame(graphics, 1, loadImage(93), left + 105 + 2, top - 5, 0, 20, 15, 15);
      drawFrame(graphics, 3, loadImage(93), left + 105 + 2, top + 10, 0, 20, 15, 15);
      drawFrame(graphics, 5, loadImage(93), left + 105 + 2, top + 25, 0, 20, 15, 15);
      drawFrame(graphics, 7, loadImage(93), left + 105 + 2, top + 40, 0, 20, 15, 15);
      // The digit count of the item's own bonus is passed as the last argument, not the digit
      // count of the number being drawn. The glyph string maps each character to its frame in
      // image 76.
      drawNumber(
         graphics,
         loadImage(76),
         String.valueOf(
            computeStats(
               (Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2),
               ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot],
               building
            )[0]
         ),
         "0123456789/[",
         left + 65 + 10,
         top - 2,
         6,
         9,
         0,
         1,
         String.valueOf(itemDefs[equip.defIndex].hpBonus).length()
      );
      // computeStats is called again for every test instead of being cached. Each call builds a
      // new eight-element array, and the candidate and slot lookups run again every time.
      if (computeStats(
            (Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2),
            ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot],
            building
         )[0]
         > building.hp) {
         drawFrame(graphics, 0, loadImage(28), left + 60 + 2, top - 5, 0, 20, 10, 10);
      } else if (computeStats(
            (Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2),
            ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot],
            building
         )[0]
         < building.hp) {
         drawFrame(graphics, 1, loadImage(28), left + 60 + 2, top - 5, 0, 20, 10, 10);
      }

      drawNumber(graphics, loadImage(76),
         String.valueOf(computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[1]),
         "0123456789/[",  left + 65 + 10, top + 13, 6, 9, 0, 1, String.valueOf(itemDefs[equip.defIndex].strengthBonus).length());
      if (computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[1] > building.strength) {
         drawFrame(graphics, 0, loadImage(28), left + 60 + 2, top + 10, 0, 20, 10, 10);
      } else if (computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[1] < building.strength) {
         drawFrame(graphics, 1, loadImage(28), left + 60 + 2, top + 10, 0, 20, 10, 10);
      }

      drawNumber(graphics, loadImage(76),
         String.valueOf(computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[2]),
         "0123456789/[",  left + 65 + 10, top + 28, 6, 9, 0, 1, String.valueOf(itemDefs[equip.defIndex].agilityBonus).length());
      if (computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[2] > building.agility) {
         drawFrame(graphics, 0, loadImage(28), left + 60 + 2, top + 25, 0, 20, 10, 10);
      } else if (computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[2] < building.agility) {
         drawFrame(graphics, 1, loadImage(28), left + 60 + 2, top + 25, 0, 20, 10, 10);
      }

      drawNumber(graphics, loadImage(76),
         String.valueOf(computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[3]),
         "0123456789/[",  left + 63 + 10, top + 43, 6, 9, 0, 1, String.valueOf(itemDefs[equip.defIndex].staminaBonus).length());
      if (computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[3] > building.stamina) {
         drawFrame(graphics, 0, loadImage(28), left + 60 + 2, top + 40, 0, 20, 10, 10);
      } else if (computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[3] < building.stamina) {
         drawFrame(graphics, 1, loadImage(28), left + 60 + 2, top + 40, 0, 20, 10, 10);
      }

      drawNumber(graphics, loadImage(76),
         String.valueOf(computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[4]),
         "0123456789/[",  left + 125 + 10, top - 2, 6, 9, 0, 1, String.valueOf(itemDefs[equip.defIndex].mpBonus).length());
      if (computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[4] > building.mp) {
         drawFrame(graphics, 0, loadImage(28), left + 120 + 2, top - 5, 0, 20, 10, 10);
      } else if (computeStats(
            (Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2),
            ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot],
            building
         )[4]
         < building.mp) {
         drawFrame(graphics, 1, loadImage(28), left + 120 + 2, top - 5, 0, 20, 10, 10);
      }

      drawNumber(graphics, loadImage(76),
         String.valueOf(computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[5]),
         "0123456789/[",  left + 125 + 10, top + 13, 6, 9, 0, 1, String.valueOf(itemDefs[equip.defIndex].intellectBonus).length());
      if (computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[5] > building.intellect) {
         drawFrame(graphics, 0, loadImage(28), left + 120 + 2, top + 10, 0, 20, 10, 10);
      } else if (computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[5] < building.intellect) {
         drawFrame(graphics, 1, loadImage(28), left + 120 + 2, top + 10, 0, 20, 10, 10);
      }

      drawNumber(graphics, loadImage(76),
         String.valueOf(computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[6]),
         "0123456789/[",  left + 125 + 10, top + 28, 6, 9, 0, 1, String.valueOf(itemDefs[equip.defIndex].spiritBonus).length());
      if (computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[6] > building.spirit) {
         drawFrame(graphics, 0, loadImage(28), left + 120 + 2, top + 25, 0, 20, 10, 10);
      } else if (computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[6] < building.spirit) {
         drawFrame(graphics, 1, loadImage(28), left + 120 + 2, top + 25, 0, 20, 10, 10);
      }

      drawNumber(graphics, loadImage(76),
         String.valueOf(computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[7]),
         "0123456789/[",  left + 125 + 10, top + 43, 6, 9, 0, 1, String.valueOf(itemDefs[equip.defIndex].luckBonus).length());
      if (computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[7] > building.luck) {
         drawFrame(graphics, 0, loadImage(28), left + 120 + 2, top + 40, 0, 20, 10, 10);
      } else if (computeStats((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2), ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot], building)[7] < building.luck) {
         drawFrame(graphics, 1, loadImage(28), left + 120 + 2, top + 40, 0, 20, 10, 10);
      }

      // The button images sit 39 pixels above the panel's bottom edge, so height must be large
      // enough to keep them inside the box.
      graphics.drawImage(loadImage(101), left + 15, top + height - 39, 0);
      graphics.drawImage(loadImage(103), left + 80, top + height - 39, 0);
      graphics.drawImage(loadImage(104), left + 110, top + height - 39, 0);
      graphics.drawImage(loadImage(103), left + 133, top + height - 39, 0);
      // The branches differ only in the last argument: 2 when there are candidates, -1 when the
      // list is empty. The list shown is units[roleId].equipCandidates, while the compare values
      // above read equipCandidates from the entry itself.
      if (!units[((Building)entries.elementAt(currentIndex)).roleId].equipCandidates.isEmpty()) {
         drawVectorList(
            graphics,
            85,
            95,
            150,
            3 * textFontHeight,
            7160099,
            16513520,
            this.itemIndex2,
            units[((Building)entries.elementAt(currentIndex)).roleId].equipCandidates,
            units[((Building)entries.elementAt(currentIndex)).roleId].equipCandidates.size(),
            2
         );
      } else {
         drawVectorList(
            graphics,
            85,
            95,
            150,
            3 * textFontHeight,
            7160099,
            16513520,
            this.itemIndex2,
            units[((Building)entries.elementAt(currentIndex)).roleId].equipCandidates,
            units[((Building)entries.elementAt(currentIndex)).roleId].equipCandidates.size(),
            -1
         );
      }
   }

   /**
    * Returns the eight stats the building would have after equipping equip. The order is hp,
    * strength, agility, stamina, mp, intellect, spirit, luck. When oldEquip is non-null its bonus
    * is taken out first: hp 100, new +12, old +5 gives 100 + (12 - 5) = 107. equip must be
    * non-null, and each defIndex must be a valid index into itemDefs.
    */
   private static int[] computeStats(Equipment equip, Equipment oldEquip, Building building) {
      int[] stats = new int[8];
      if (oldEquip != null) {
         stats[0] = building.hp + (itemDefs[equip.defIndex].hpBonus - itemDefs[oldEquip.defIndex].hpBonus);
         stats[1] = building.strength + (itemDefs[equip.defIndex].strengthBonus - itemDefs[oldEquip.defIndex].strengthBonus);
         stats[2] = building.agility + (itemDefs[equip.defIndex].agilityBonus - itemDefs[oldEquip.defIndex].agilityBonus);
         stats[3] = building.stamina + (itemDefs[equip.defIndex].staminaBonus - itemDefs[oldEquip.defIndex].staminaBonus);
         stats[4] = building.mp + (itemDefs[equip.defIndex].mpBonus - itemDefs[oldEquip.defIndex].mpBonus);
         stats[5] = building.intellect + (itemDefs[equip.defIndex].intellectBonus - itemDefs[oldEquip.defIndex].intellectBonus);
         stats[6] = building.spirit + (itemDefs[equip.defIndex].spiritBonus - itemDefs[oldEquip.defIndex].spiritBonus);
         stats[7] = building.luck + (itemDefs[equip.defIndex].luckBonus - itemDefs[oldEquip.defIndex].luckBonus);
      } else {
         stats[0] = building.hp + itemDefs[equip.defIndex].hpBonus;
         stats[1] = building.strength + itemDefs[equip.defIndex].strengthBonus;
         stats[2] = building.agility + itemDefs[equip.defIndex].agilityBonus;
         stats[3] = building.stamina + itemDefs[equip.defIndex].staminaBonus;
         stats[4] = building.mp + itemDefs[equip.defIndex].mpBonus;
         stats[5] = building.intellect + itemDefs[equip.defIndex].intellectBonus;
         stats[6] = building.spirit + itemDefs[equip.defIndex].spiritBonus;
         stats[7] = building.luck + itemDefs[equip.defIndex].luckBonus;
      }

      return stats;
   }

   /**
    * Handles input on the equip screen. Key 64 leaves to phase 18. Key 176 tries to equip the
    * highlighted candidate. Keys 260 and 2056 move the highlight up and down with wrap-around.
    */
   private void handleItemInput() {
      if (isKeyPressed(64)) {
         startPhase((byte)18, 2);
         endKeyFrame();
      } else {
         if (isKeyPressed(176)) {
            // Three checks must pass before the swap, in this order: the role is allowed to use
            // the item, the level is high enough, and the item is not already equipped. Each
            // failure shows its own subtitle and stays on the screen.
            if (findValue(itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].allowedRoles, ((Building)entries.elementAt(currentIndex)).roleId) != -1) {
               if (((Building)entries.elementAt(currentIndex)).level >= itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].requiredLevel) {
                  if (!((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).equipped) {
                     // swapEquipment is passed the item now in the target slot, which may be null.
                     // Only after the swap does the new candidate get equipped = true, which is
                     // what stops it from being equipped twice.
                     swapEquipment(
                        currentIndex,
                        (Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2),
                        ((Building)entries.elementAt(currentIndex)).equipSlots[itemDefs[((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).defIndex].slot]
                     );
                     ((Equipment)((Building)entries.elementAt(currentIndex)).equipCandidates.elementAt(this.itemIndex2)).equipped = true;
                     showSubtitle("装备成功.");
                     startPhase((byte)18, 2);
                     endKeyFrame();
                  } else {
                     showSubtitle("已被装备.");
                  }
               } else {
                  showSubtitle("无法装备,等级不够.");
               }
            } else {
               showSubtitle("该人物无法使用.");
            }
         } else if (isKeyPressed(260)) {
            // Moving up from 0 wraps to the last candidate. With an empty list this gives -1.
            this.itemIndex2--;
            if (this.itemIndex2 < 0) {
               this.itemIndex2 = units[((Building)entries.elementAt(currentIndex)).roleId].equipCandidates.size() - 1;
            }
         } else if (isKeyPressed(2056)) {
            this.itemIndex2++;
            // The cast to byte truncates the index, so values above 127 would become negative. An
            // empty candidate list makes the modulo divide by zero and throw ArithmeticException.
            this.itemIndex2 = (byte)(this.itemIndex2 % units[((Building)entries.elementAt(currentIndex)).roleId].equipCandidates.size());
         }
      }
   }

   /**
    * Updates the stats on units[roleId] for the entry at index. First it takes out oldEquip's
    * bonuses and clears its equipped flags. Then it adds newEquip's bonuses, puts newEquip in its
    * slot, and sets its flags in entryList. Either item may be null.
    */
   private static void swapEquipment(int index, Equipment newEquip, Equipment oldEquip) {
      Building building = (Building)entries.elementAt(index);
      if (oldEquip != null) {
         units[building.roleId].strength -= itemDefs[oldEquip.defIndex].strengthBonus;
         units[building.roleId].agility -= itemDefs[oldEquip.defIndex].agilityBonus;
         units[building.roleId].stamina -= itemDefs[oldEquip.defIndex].staminaBonus;
         units[building.roleId].intellect -= itemDefs[oldEquip.defIndex].intellectBonus;
         units[building.roleId].spirit -= itemDefs[oldEquip.defIndex].spiritBonus;
         units[building.roleId].luck -= itemDefs[oldEquip.defIndex].luckBonus;
         units[building.roleId].maxHp -= itemDefs[oldEquip.defIndex].hpBonus;
         units[building.roleId].maxMp -= itemDefs[oldEquip.defIndex].mpBonus;
         // Attack is worked out from strength after the bonus is removed, not decremented by a set
         // amount. With strength 10 and an old attackBonus of 3 this gives 4 * 10 - 3 = 37.
         units[building.roleId].attack = 4 * units[building.roleId].strength - itemDefs[oldEquip.defIndex].attackBonus;

         // Items are matched by uid, not by reference, so every copy of the old item in entryList
         // and in the candidate list is marked unequipped.
         for(int index2 = 0; index2 < entryList.size(); ++index2) {
            Equipment other = (Equipment)entryList.elementAt(index2);
            if (oldEquip.uid == other.uid) {
               other.equipped = false;
            }
         }

         for(int index2 = 0; index2 < units[building.roleId].equipCandidates.size(); ++index2) {
            Equipment other = (Equipment)units[building.roleId].equipCandidates.elementAt(index2);
            if (oldEquip.uid == other.uid) {
               other.equipped = false;
            }
         }
      }

      if (newEquip != null) {
         // While loaded2 is set the new item is not applied, even though the old item's bonuses
         // have already been removed above.
         if (loaded2) {
            return;
         }

         units[building.roleId].strength = units[building.roleId].strength + itemDefs[newEquip.defIndex].strengthBonus;
         units[building.roleId].agility = units[building.roleId].agility + itemDefs[newEquip.defIndex].agilityBonus;
         units[building.roleId].stamina = units[building.roleId].stamina + itemDefs[newEquip.defIndex].staminaBonus;
         units[building.roleId].intellect = units[building.roleId].intellect + itemDefs[newEquip.defIndex].intellectBonus;
         units[building.roleId].spirit = units[building.roleId].spirit + itemDefs[newEquip.defIndex].spiritBonus;
         units[building.roleId].luck = units[building.roleId].luck + itemDefs[newEquip.defIndex].luckBonus;
         units[building.roleId].maxHp = units[building.roleId].maxHp + itemDefs[newEquip.defIndex].hpBonus;
         units[building.roleId].maxMp = units[building.roleId].maxMp + itemDefs[newEquip.defIndex].mpBonus;
         // Attack is again rebuilt from the new strength: strength 12 with an attackBonus of 5
         // gives 4 * 12 + 5 = 53.
         units[building.roleId].attack = 4 * units[building.roleId].strength + itemDefs[newEquip.defIndex].attackBonus;
         // Only the new item is written into the slot. When newEquip is null the slot keeps its
         // old reference.
         units[building.roleId].equipSlots[itemDefs[newEquip.defIndex].slot] = newEquip;

         // Only entryList gets equipped = true here. Candidate copies stay unchanged; the caller
         // sets the flag on the chosen candidate itself.
         for(int index2 = 0; index2 < entryList.size(); ++index2) {
            Equipment other = (Equipment)entryList.elementAt(index2);
            if (newEquip.uid == other.uid) {
               other.equipped = true;
            }
         }
      }
   }

   // Returns value if it occurs in bytes, otherwise -1.
   private static int findValue(byte[] bytes, int value) {
      int found = -1;

      // The loop does not stop at the first match, but the result is the same because it always
      // stores the value itself. An empty array returns -1.
      for(int index = 0; index < bytes.length; ++index) {
         if (value == bytes[index]) {
            found = value;
         }
      }

      return found;
   }


   /**
    * Adds equip to the candidate list of every entry's role when the item allows that role, the
    * item's slot matches, and it is not equipped. If allowedRoles lists a role twice, or two
    * entries share a roleId, the same item is added more than once.
    */
   private static void collectCandidates(Equipment equip, int slot) {
      int buildingIndex = 0;

      while (buildingIndex < entries.size()) {
         Building building = (Building)entries.elementAt(buildingIndex);

         for(int reqIndex = 0; reqIndex < itemDefs[equip.defIndex].allowedRoles.length; ++reqIndex) {
            if (building.roleId == itemDefs[equip.defIndex].allowedRoles[reqIndex]
               && itemDefs[equip.defIndex].slot == slot
               && !equip.equipped) {
               units[building.roleId].equipCandidates.addElement(equip);
            }
         }

         ++buildingIndex;
      }
   }

   /**
    * Draws the unit panel: a tab for each entry in list, with the tab at menuX highlighted, and
    * the detail list for that unit below.
    */
   private void drawUnitPanel(Graphics graphics, int width, int height, Vector list) {
      int left = (320 - width) / 2;
      int top = (240 - height) / 2;
      drawFramedBox(graphics, loadImage(62), left + 3, top - 16, 175, 205, 7160099, 16711552);
      drawFramedBox(graphics, loadImage(63), left + 8, top - 11, 165, 26, 16768926, -1);
      drawFramedBox(graphics, loadImage(63), left + 8, top + 19, 165, 165, 16768926, -1);
      drawFramedBox(graphics, loadImage(64), left + 15 + this.menuX * 50, top - 8, 50, 20, 7160099, 16768926);
      // The side arrows are shown only when there is more than one unit. animTick2 % 4 / 3 is 1
      // only on every fourth tick, which gives the arrows a one-pixel nudge.
      if (list.size() > 1) {
         ++this.animTick2;
         drawFrame(graphics, 0, loadImage(74), left + 5 - this.animTick2 % 4 / 3, top - 3, 0, 0, 10, 9);
         drawFrame(graphics, 0, loadImage(74), left + width - 10 + this.animTick2 % 4 / 3, top - 3, 2, 0, 10, 9);
      }

      for(int i = 0; i < list.size(); ++i) {
         drawFrame(graphics, ((Building)list.elementAt(i)).roleId, loadImage(71), left + 22 + i * 50, top - 5, 0, 0, 33, 13);
      }

      drawFrame(graphics, 0, loadImage(80), left + 18, top + 20, 0, 0, 39, 11);
      drawFrame(graphics, 2, loadImage(80), left + 115, top + 20, 0, 0, 39, 11);
      // The emptiness check reads entries at menuX, while the list itself is drawn from the list
      // parameter. This only matches when the caller passes entries.
      if (!units[((Building)entries.elementAt(this.menuX)).roleId].detailList.isEmpty()) {
         drawVectorList(
            graphics,
            left + 13,
            top + 34,
            150,
            6 * textFontHeight,
            7160099,
            16513520,
            this.menuY,
            units[((Building)list.elementAt(this.menuX)).roleId].detailList,
            units[((Building)list.elementAt(this.menuX)).roleId].detailList.size(),
            0
         );
      } else {
         drawVectorList(
            graphics,
            left + 13,
            top + 34,
            150,
            6 * textFontHeight,
            7160099,
            16513520,
            this.menuY,
            units[((Building)list.elementAt(this.menuX)).roleId].detailList,
            units[((Building)list.elementAt(this.menuX)).roleId].detailList.size(),
            -1
         );
      }
   }

   /**
    * Handles input on the unit panel. Keys 513 and 1026 switch units with wrap-around. Keys 260
    * and 2056 move through that unit's detail list. Every move sets animTick3 to 106.
    */
   private void handleUnitInput() {
      Building building;
      if (isKeyPressed(64)) {
         startPhase((byte)16, 2);
      } else if (isKeyPressed(513)) {
         --this.menuX;
         if (this.menuX < 0) {
            this.menuX = entries.size() - 1;
         }

         // Switching units resets the detail cursor to the top, but only when there is more than
         // one unit. With a single unit the cursor stays where it is.
         if (entries.size() != 1) {
            this.menuY = 0;
            animTick3 = 106;
         }
      } else if (isKeyPressed(1026)) {
         this.menuX = (byte)((this.menuX + 1) % entries.size());
         if (entries.size() != 1) {
            this.menuY = 0;
            animTick3 = 106;
         }
      } else if (isKeyPressed(260)) {
         building = (Building)entries.elementAt(this.menuX);
         --this.menuY;
         if (this.menuY < 0) {
            this.menuY = units[building.roleId].detailList.size() - 1;
         }

         animTick3 = 106;
      } else if (isKeyPressed(2056)) {
         building = (Building)entries.elementAt(this.menuX);
         // An empty detailList makes this modulo divide by zero.
         this.menuY = (byte)((this.menuY + 1) % units[building.roleId].detailList.size());
         animTick3 = 106;
      }
   }

   /**
    * Key 176 opens the selected message only when dirtyList is not empty. Moving down through an
    * empty list divides by zero.
    */
   private void handleMessageInput() {
      if (isKeyPressed(64)) {
         startPhase((byte)15, 2);
      } else if (isKeyPressed(260)) {
         --this.messageIndex;
         if (this.messageIndex < 0) {
            this.messageIndex = dirtyList.size() - 1;
         }
      } else if (isKeyPressed(2056)) {
         this.messageIndex++;
         this.messageIndex = (byte)(this.messageIndex % dirtyList.size());
      } else if (isKeyPressed(176) && !dirtyList.isEmpty()) {
         showMessage((Npc)dirtyList.elementAt(this.messageIndex));
      }
   }

   private void drawMessagePanel(Graphics graphics, int width, int height) {
      int left = (320 - width) / 2;
      int top = (240 - height) / 2;
      drawFramedBox(graphics, loadImage(62), left + 3, top - 16, 175, 205, 7160099, 16711552);
      drawFramedBox(graphics, loadImage(63), left + 8, top - 11, 165, 26, 16768926, -1);
      drawFramedBox(graphics, loadImage(63), left + 8, top + 19, 165, 165, 16768926, -1);
      drawFrame(graphics, 2, loadImage(65), left + 50, top - 5, 0, 0, 63, 15);
      drawFrame(graphics, 0, loadImage(80), left + 13, top + 20, 0, 0, 39, 11);
      // An empty list is drawn with -1 as the last argument; a non-empty list uses 3.
      if (dirtyList.isEmpty()) {
         drawVectorList(
            graphics, left + 13, top + 34, 150, 6 * textFontHeight, 7160099, 16513520, this.messageIndex, dirtyList, dirtyList.size(), -1
         );
      } else {
         drawVectorList(graphics, left + 13, top + 34, 150, 6 * textFontHeight, 7160099, 16513520, this.messageIndex, dirtyList, dirtyList.size(), 3);
      }
   }

   /**
    * Wraps the message text to 166 pixels in textFont. '^' is passed to wrapText as the break
    * character. The method then moves to phase 23.
    */
   private void showMessage(Npc npc) {
      showMessage = true;
      lines2 = wrapText(npc.text, textFont, 166, '^');
      messageTitle = npc.title;
      startPhase((byte)23, 4);
   }

   private static void hideMessage() {
      showMessage = false;
   }
}
