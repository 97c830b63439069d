package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font textFont;
	public static final int screenWidth;
	public static final int lineHeight;
	public boolean paused;
	public boolean running;
	public static boolean loaded2;
	public boolean dirty;
	public boolean keyLocked;
	public static Stage state;
	public static Menu menu;
	
	public static Building [] units;
	public static Vector entries;
	public static int itemCount;
	public static boolean scrolling;
	public static int scrollLimit;
	public static int scrollMax;
	public static short frameTimer;
	public static int currentIndex;

	public static byte screenState;
	public static String [] lines;
	public static int linesHeight;
	public static int scrollY;
	public static int idleTicks;
	public static boolean showBackground;
	public static Image backgroundImage;
	public static boolean autoClose;
	public static boolean captionOn;
	public static String captionText;
	public static int hintImageId;
	public static boolean textDone;
	public static String [] infoLines;
	public static char [] [] textChars;
	public static int textRow;
	public static int textCol;
	public static boolean textFinished;
	public static int selectionRow;
	
	public static int slideMode;
	public static boolean busy2;
	public static final int buttonX;
	public static int titleX;
	public static Image hintIcon;
	public static int[] iconIds2;
	public static int animTick3;
	public static int frameHeight;
	public static int frameCount2;
	public static int frameIndex;

	public static byte difficulty;
	public static byte displayMode;
	public static Item3 [] itemDefs;
	public static Inventory editor;
	public static Cursor [] skills;
	public static ForgeInfo [] creatures;

	/**
	 * Text is wrapped to the 320-pixel screen width, with '^' used as the break marker. The panel
	 * starts at scrollY 240, just below the visible area, so the text scrolls in from the bottom.
	 */
	private static void openPanel ( String text , boolean showBg , boolean closeAuto , Image bg )
	{
		lines = wrapText(text, textFont, 320, '^');
		linesHeight = lines.length * lineHeight;
		scrollY = 240;
		idleTicks = 0;
		showBackground = showBg;
		backgroundImage = bg;
		autoClose = closeAuto;
	}
	
	/**
	 * Called once per tick and moves the text up 2 pixels. States 5 and 6 loop forever. Every
	 * other state stops once the last line reaches the bottom edge and may then auto-close.
	 */
	private static void updateScroll ()
	{
		scrollY -= 2;
		if (screenState == 6 || screenState == 5)
		{
			// Looping scroll: restart from the bottom once all lines have left the screen
			if (scrollY + linesHeight < 0)
			{
				scrollY = 240;
			}
		}
		else if (scrollY + linesHeight < 240)
		{
			// Undoes this tick's decrement, so the text rests with its last line at the bottom of
			// the 240-pixel screen.
			scrollY += 2;
			if (autoClose)
			{
				// Post-increment means the panel closes on the 42nd tick spent at rest, when the
				// old value is 41.
				if (idleTicks++ > 40)
				{
					closePanel();
				}
			}
		}
	}
	
	/**
	 * The background image is released before the reference is dropped. paintPanel must not run
	 * after this, because lines is null.
	 */
	private static void closePanel ()
	{
		lines = null;
		releaseImage(backgroundImage);
		backgroundImage = null;
	}
	
	/**
	 * Requires lines to be non-null, so call it only between openPanel and closePanel. The
	 * optional black fill is drawn first so that the image and the text land on top of it.
	 */
	private static void paintPanel (final Graphics graphics)
	{
		if (showBackground)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 240);
		}
		if (backgroundImage != null)
		{
			graphics.drawImage(backgroundImage, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
		}
		for (int i = 0; i < lines.length; i ++)
		{
			graphics.setColor(0);
			graphics.drawString(lines[i], 160, i * lineHeight + scrollY, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * portraitIndex3 is 1-based into iconIds2, and 0 means no portrait. closeTitledPanel uses the
	 * same index to clear the slot.
	 */
	private static void openTitledPanel(final String title , final String body , final int portraitIndex3)
	{
		if (portraitIndex3 != 0)
		{
			hintIcon = loadImage(iconIds2[portraitIndex3 - 1]);
		}
		for (int i = 0; i < Actor.sprites.length; i ++)
		{
			if (Actor.sprites[i] == null)
			{
				continue;
			}
			// Sprites showing frame 4 or higher are moved back by 4 frames while the panel opens.
			if (Actor.sprites[i].getFrame() >= 4)
			{
				Actor.sprites[i].setFrame(Actor.sprites[i].getFrame() - 4, true);
			}
		}
		selectionRow = 0;
		slideMode = randomInRange(0, 1, 2);
		busy2 = false;
		if (hintIcon != null)
		{
			frameCount2 = 6;
			// The portrait image is treated as a vertical strip of 6 frames. A 288-pixel-tall
			// image gives frames 48 pixels high.
			frameHeight = hintIcon.getHeight() / 6;
			frameIndex = 0;
		}
		captionOn = true;
		textDone = false;
		captionText = title;
		hintImageId = portraitIndex3;
		// Centers the title within buttonX, shifted right by 5. With buttonX 100 and a title 40
		// pixels wide, titleX is 5 + 30 = 35.
		titleX = 5 + (buttonX - textFont.stringWidth(title)) / 2;
		infoLines = new String[3];
		textChars = new char[2] [];
		textRow = 0;
		textCol = 0;
		textFinished = false;
		// parseDialogText must fill the text buffers before nextTextChunk reads from them.
		// infoLines[2] is read afterwards, so it must be non-null by then.
		parseDialogText(body);
		nextTextChunk();
		if (!infoLines[2].equals(""))
		{
			Integer.parseInt(infoLines[2].substring(2, infoLines[2].length()), 16);
		}
		endKeyFrame();
	}
	
	/**
	 * Mirrors openTitledPanel: it clears the caption, releases the portrait slot chosen by the
	 * same 1-based index, and drops the text buffers.
	 */
	private static void closeTitledPanel()
	{
		captionOn = false;
		textDone = true;
		captionText = null;
		hintIcon = null;
		if (hintImageId != 0)
		{
			clearImageSlot(iconIds2[hintImageId - 1]);
		}
		infoLines = null;
		textChars = null;
	}

	/**
	 * Fully opaque colors take the direct fillRect path. Colors whose alpha byte is zero draw
	 * nothing. Only translucent colors build a width*height ARGB buffer, so that path costs one
	 * int per pixel.
	 */
	public static final void fillTiled (final Graphics graphics , final int x , final int y , final int width , final int height , final int color)
	{
		if (width <= 0 || height <= 0)
		{
			return;
		}
		if ((color & 0xff000000) == 0xff000000)
		{
			graphics.setColor(color);
			graphics.fillRect(x, y, width, height);
			return;
		}
		if ((color & 0xff000000) != 0)
		{
			final int [] buffer = new int [width * height];
			buffer[0] = color;
			// Fill the buffer by repeatedly doubling the already filled part
			int count;
			// Each pass copies everything filled so far, so the filled length doubles. For 10
			// pixels the copies are 1, 2, 4, then 2 (clamped to what remains): four arraycopy
			// calls instead of nine assignments.
			for (int i = 1; i < buffer.length; i += count)
			{
				count = i;
				if (i + count > buffer.length)
				{
					count = buffer.length - i;
				}
				System.arraycopy(buffer, 0, buffer, i, count);
			}
			// processAlpha is true so the alpha byte of the color is blended, not ignored.
			graphics.drawRGB(buffer, 0, width, x, y, width, height, true);
		}
	}

	/**
	 * Resets the clip to the full 320x240 screen before drawing, so any clip set earlier by the
	 * caller is lost.
	 */
	public static void drawFramedBox (final Graphics graphics, final Image frameImage , final int x , final int y , final int width , final int height , final int backColor , final int borderColor)
	{
		graphics.setColor(backColor);
		graphics.setClip(0, 0, 320, 240);
		graphics.fillRect(x, y, width, height);
		// A borderColor of -1 means no border. Otherwise a black outer rectangle is drawn with a
		// colored one just inside it.
		if (borderColor != -1)
		{
			graphics.setColor(0);
			graphics.drawRect(x, y, width - 1, height - 1);
			graphics.setColor(borderColor);
			graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
		}
		// drawFrame pieces 0 to 3 go into the top-left, top-right, bottom-left and bottom-right
		// corners. Each covers half the frame image's width and height, so the box should be at
		// least the image's size for the corners not to overlap.
		drawFrame(graphics, 0, frameImage, x, y, 0, 0, frameImage.getWidth() / 2, frameImage.getHeight() / 2);
		drawFrame(graphics, 1, frameImage, x + width - frameImage.getWidth() / 2, y, 0, 0, frameImage.getWidth() / 2, frameImage.getHeight() / 2);
		drawFrame(graphics, 2, frameImage, x, y + height - frameImage.getHeight() / 2, 0, 0, frameImage.getWidth() / 2, frameImage.getHeight() / 2);
		drawFrame(graphics, 3, frameImage, x + width - frameImage.getWidth() / 2, y + height - frameImage.getHeight() / 2, 0, 0, frameImage.getWidth() / 2, frameImage.getHeight() / 2);
	}
	
	/**
	 * itemCount is the selected index, not a count. The row loop reads elements 0 to maxVisible-1,
	 * so data must hold at least maxVisible elements, though entries may be null. The description
	 * drawn below the list comes from the element at itemCount. A type of -1 fills only the
	 * background.
	 */
	public static void drawVectorList (final Graphics graphics, final int left, final int top, final int width, final int height, final int background, final int highlight, final int itemCount, final Vector data, final int maxVisible, final int type)
	{
		final int sx = left;
		final int sy = top;
		int scrollOffset = itemCount;
		int scrollY = top;
		// Shift the rows up so that the selected row stays inside the visible area
		if (type == 2)
		{
			if (itemCount > 2)
			{
				scrollOffset = 2;
				scrollY = top - (itemCount - 2) * lineHeight;
			}
		}
		else if (type == 5 || type == 4 || type == 0)
		{
			if (itemCount > 4)
			{
				scrollOffset = 4;
				scrollY = top - (itemCount - 4) * lineHeight;
			}
		}
		else if (itemCount > 5)
		{
			scrollOffset = 5;
			scrollY = top - (itemCount - 5) * lineHeight;
		}
		graphics.setColor(background);
		graphics.fillRect(sx, sy, width, height);
		if (type != -1)
		{
			graphics.setColor(highlight);
			graphics.fillRect(sx, sy + scrollOffset * lineHeight, width, lineHeight);
			graphics.setColor(background);
			graphics.fillRect(sx + width + 3, sy, 3, height);
			graphics.setColor(highlight);
			// The scroll thumb is height/maxVisible tall and moves with the selection. With height
			// 100, maxVisible 5 and itemCount 2, it starts 40 pixels down and is 20 pixels tall.
			graphics.fillRect(sx + width + 3, sy + itemCount * height / maxVisible, 3, height / maxVisible);
			animTick3 += 5;
			for (int row = 0; row < maxVisible; row ++)
			{
				// Each row is clipped to the list box so rows shifted above top are hidden. The
				// clip is widened again after the row is drawn.
				graphics.setClip(sx, sy, width, height);
				switch (type)
				{
					case 0:
					{
						if (((Cursor)data.elementAt(row)) != null)
						{
							drawShadowText(graphics, ((Cursor)data.elementAt(row)).name, sx, scrollY + row * lineHeight);
							drawShadowText(graphics, String.valueOf(((Cursor)data.elementAt(row)).value), sx + width - textFont.stringWidth(String.valueOf(((Cursor)data.elementAt(row)).value)), scrollY + row * lineHeight);
							break;
						}
						continue;
					}
					case 1:
					{
						if (((Item)data.elementAt(row)) != null)
						{
							drawShadowText(graphics, ((Item)data.elementAt(row)).name, sx, scrollY + row * lineHeight);
							drawShadowText(graphics, String.valueOf(((Item)data.elementAt(row)).count), sx + width - textFont.stringWidth(String.valueOf(((Item)data.elementAt(row)).count)), scrollY + row * lineHeight);
						}
						graphics.setClip(sx, 0, width, 240);
						continue;
					}
					case 2:
					{
						if (((Item3)data.elementAt(row)) != null)
						{
							// The inner loop runs once per id in the definition, so a matching row
							// is redrawn that many times in the same place.
							for (int i = 0; i < itemDefs[((Item3)data.elementAt(row)).defIndex].ids.length; i ++)
							{
								if (indexOfId(itemDefs[((Item3)data.elementAt(row)).defIndex].ids, ((Building)entries.elementAt(currentIndex)).id) != -1)
								{
									switch (itemDefs[((Item3)data.elementAt(row)).defIndex].kind)
									{
										case 0:
										{
											drawShadowText(graphics, itemDefs[((Item3)data.elementAt(row)).defIndex].name, sx, scrollY + row * lineHeight);
											break;
										}
										case 1:
										{
											drawShadowText(graphics, itemDefs[((Item3)data.elementAt(row)).defIndex].name, sx, scrollY + row * lineHeight);
											break;
										}
										case 2:
										{
											drawShadowText(graphics, itemDefs[((Item3)data.elementAt(row)).defIndex].name, sx, scrollY + row * lineHeight);
											break;
										}
										case 3:
										{
											drawShadowText(graphics, itemDefs[((Item3)data.elementAt(row)).defIndex].name, sx, scrollY + row * lineHeight);
											break;
										}
									}
									// The amount icon and digits are right-aligned beside the
									// name. The digit strip is indexed by the given character set,
									// with glyphs 6x9.
									graphics.drawImage(loadImage(69), sx + width - 13 - textFont.stringWidth(String.valueOf(itemDefs[((Item3)data.elementAt(row)).defIndex].amount)) - 5, scrollY + 5 + row * lineHeight, 20);
									drawNumber(graphics, loadImage(76), String.valueOf(String.valueOf(itemDefs[((Item3)data.elementAt(row)).defIndex].amount)), "0123456789/[", sx + width - textFont.stringWidth(String.valueOf(((Item3)data.elementAt(row)).amount)), scrollY + 5 + row * lineHeight, 6, 9, 0, 1, String.valueOf(String.valueOf(itemDefs[((Item3)data.elementAt(row)).defIndex].amount)).length());
								}
								else
								{
									drawShadowText(graphics, itemDefs[((Item3)data.elementAt(row)).defIndex].name, sx, scrollY + row * lineHeight);
									graphics.drawImage(loadImage(69), sx + width - 13 - textFont.stringWidth(String.valueOf(itemDefs[((Item3)data.elementAt(row)).defIndex].amount)) - 5, scrollY + 5 + row * lineHeight, 20);
									drawNumber(graphics, loadImage(76), String.valueOf(String.valueOf(itemDefs[((Item3)data.elementAt(row)).defIndex].amount)), "0123456789/[", sx + width - textFont.stringWidth(String.valueOf(((Item3)data.elementAt(row)).amount)), scrollY + 5 + row * lineHeight, 6, 9, 0, 1, String.valueOf(String.valueOf(itemDefs[((Item3)data.elementAt(row)).defIndex].amount)).length());
								}
							}
						}
						graphics.setClip(sx, 0, width, 240);
						continue;
					}
					case 3:
					{
						if (((Npc)data.elementAt(row)) != null)
						{
							drawShadowText(graphics, ((Npc)data.elementAt(row)).title, sx, scrollY + row * lineHeight);
							drawShadowText(graphics, (((Npc)data.elementAt(row)).done)?("已完成"):("未完成"), sx + width - textFont.stringWidth("未完成"), scrollY + row * lineHeight);
						}
						continue;
					}
					case 4:
					{
						if (((Item)data.elementAt(row)) != null)
						{
							drawShadowText(graphics, ((Item)data.elementAt(row)).name, sx, scrollY + row * lineHeight);
							if (screenState == 27)
							{
								if (difficulty == 1)
								{
									drawShadowText(graphics, String.valueOf(((Item)data.elementAt(row)).count), sx + width / 2 - textFont.stringWidth(String.valueOf(((Item)data.elementAt(row)).count)), scrollY + row * lineHeight);
									// At difficulty 1 in state 27, the count is shown mid-row and
									// a quarter of the value is shown on the right. Integer
									// division rounds down, so a value of 7 shows 1.
									drawShadowText(graphics, String.valueOf(((Item)data.elementAt(row)).value / 4), sx + width - textFont.stringWidth(String.valueOf(((Item)data.elementAt(row)).value / 4)), scrollY + row * lineHeight);
								}
								else if (difficulty == 0)
								{
									drawShadowText(graphics, String.valueOf(((Item)data.elementAt(row)).value), sx + width - textFont.stringWidth(String.valueOf(((Item)data.elementAt(row)).value)), scrollY + row * lineHeight);
								}
							}
							else
							{
								drawShadowText(graphics, String.valueOf(((Item)data.elementAt(row)).count), sx + width - textFont.stringWidth(String.valueOf(((Item)data.elementAt(row)).count)), scrollY + row * lineHeight);
							}
						}
						graphics.setClip(sx, 0, width, 240);
						continue;
					}
					case 5:
					{
						if (((Item3)data.elementAt(row)) != null)
						{
							drawShadowText(graphics, itemDefs[((Item3)data.elementAt(row)).defIndex].name, sx, scrollY + row * lineHeight);
							if (displayMode == 0)
							{
								drawShadowText(graphics, String.valueOf(itemDefs[((Item3)data.elementAt(row)).defIndex].price), sx + width - textFont.stringWidth(String.valueOf(itemDefs[((Item3)data.elementAt(row)).defIndex].price)), scrollY + row * lineHeight);
							}
							else if (displayMode == 1)
							{
								// Display mode 1 shows a quarter of the price, rounded down.
								drawShadowText(graphics, String.valueOf(itemDefs[((Item3)data.elementAt(row)).defIndex].price / 4), sx + width - textFont.stringWidth(String.valueOf(itemDefs[((Item3)data.elementAt(row)).defIndex].price / 4)), scrollY + row * lineHeight);
							}
						}
						// Unlike the other types, the icon and amount are drawn even for a null
						// row, and they are positioned after a fixed four-character label width.
						graphics.drawImage(loadImage(69), sx + textFont.stringWidth(String.valueOf("四个文字")) + 5, scrollY + 5 + row * lineHeight, 20);
						drawNumber(graphics, loadImage(76), String.valueOf(String.valueOf(itemDefs[((Item3)data.elementAt(row)).defIndex].amount)), "0123456789/[", sx + textFont.stringWidth(String.valueOf("四个文字")) + 5 + 13, scrollY + 5 + row * lineHeight, 6, 9, 0, 1, String.valueOf(String.valueOf(itemDefs[((Item3)data.elementAt(row)).defIndex].amount)).length());
						break;
					}
					case 6:
					{
						if (((ForgeInfo)data.elementAt(row)) != null)
						{
							drawShadowText(graphics, creatures[((ForgeInfo)data.elementAt(row)).creatureIndex].name, sx, scrollY + row * lineHeight);
						}
						break;
					}
					default:
					{
						continue;
					}
				}
				graphics.setClip(sx, 0, width, 240);
			}
			graphics.setClip(sx, 0, width, 240);
			switch (type)
			{
				case 0:
				{
					// The description block is placed a fixed number of lines below the list top:
					// 6 for types 0, 1 and 6, 5 for types 4 and 5, and 3 for type 2.
					drawScrollingText(graphics, skills[((Cursor)data.elementAt(itemCount)).skillIndex].description, sx + 10, sy + 6 * lineHeight, frameTimer, width);
					break;
				}
				case 1:
				{
					drawScrollingText(graphics, editor.getCurrent().description, sx + 10, sy + 6 * lineHeight, frameTimer, width);
					break;
				}
				case 2:
				{
					drawScrollingText(graphics, itemDefs[((Item3)data.elementAt(itemCount)).defIndex].description, sx + 10, sy + 3 * lineHeight, frameTimer, width);
					break;
				}
				case 4:
				{
					drawScrollingText(graphics, editor.getCurrent().description, sx + 10, sy + 5 * lineHeight, frameTimer, width);
					break;
				}
				case 5:
				{
					drawScrollingText(graphics, itemDefs[((Item3)data.elementAt(itemCount)).defIndex].description, sx + 10, sy + 5 * lineHeight, frameTimer, width);
					break;
				}
				case 6:
				{
					drawScrollingText(graphics, creatures[((ForgeInfo)data.elementAt(itemCount)).creatureIndex].description, sx + 10, sy + 6 * lineHeight, frameTimer, width);
					break;
				}
			}
		}
		// Restores the full-screen clip so that later drawing is not confined to the list.
		graphics.setClip(0, 0, 320, 240);
	}
	
	/**
	 * Same layout and selection rules as drawVectorList, but reading from an array. data must have
	 * at least maxVisible slots, and the slot at itemCount must be non-null for types 0, 2, 5 and
	 * 6.
	 */
	public static void drawObjectList (final Graphics graphics, final int left, final int top, final int width, final int height, final int background, final int highlight, final int itemCount, final Object [] data, final int maxVisible, final int type)
	{
		final int sx = left;
		final int sy = top;
		int scrollOffset = itemCount;
		int scrollY = top;
		// Shift the rows up so that the selected row stays inside the visible area
		if (type == 2)
		{
			if (itemCount > 2)
			{
				scrollOffset = 2;
				scrollY = top - (itemCount - 2) * lineHeight;
			}
		}
		else if (type == 5 || type == 4 || type == 0)
		{
			if (itemCount > 4)
			{
				scrollOffset = 4;
				scrollY = top - (itemCount - 4) * lineHeight;
			}
		}
		else if (itemCount > 5)
		{
			scrollOffset = 5;
			scrollY = top - (itemCount - 5) * lineHeight;
		}
		graphics.setColor(background);
		graphics.fillRect(sx, sy, width, height);
		if (type != -1)
		{
			graphics.setColor(highlight);
			graphics.fillRect(sx, sy + scrollOffset * lineHeight, width, lineHeight);
			graphics.setColor(background);
			graphics.fillRect(sx + width + 3, sy, 3, height);
			graphics.setColor(highlight);
			graphics.fillRect(sx + width + 3, sy + itemCount * height / maxVisible, 3, height / maxVisible);
			animTick3 += 5;
			for (int row = 0; row < maxVisible; row ++)
			{
				graphics.setClip(sx, sy, width, height);
				switch (type)
				{
					case 0:
					{
						if (((Cursor)data[row]) != null)
						{
							drawShadowText(graphics, ((Cursor)data[row]).name, sx, scrollY + row * lineHeight);
							drawShadowText(graphics, String.valueOf(((Cursor)data[row]).value), sx + width - textFont.stringWidth(String.valueOf(((Cursor)data[row]).value)), scrollY + row * lineHeight);
							break;
						}
						continue;
					}
					case 1:
					{
						if (((Item)data[row]) != null)
						{
							drawShadowText(graphics, ((Item)data[row]).name, sx, scrollY + row * lineHeight);
							drawShadowText(graphics, String.valueOf(((Item)data[row]).count), sx + width - textFont.stringWidth(String.valueOf(((Item)data[row]).count)), scrollY + row * lineHeight);
						}
						graphics.setClip(sx, 0, width, 240);
						continue;
					}
					case 2:
					{
						if (((Item3)data[row]) != null)
						{
							drawShadowText(graphics, ((Item3)data[row]).name, sx, scrollY + row * lineHeight);
							// Type 2 here shows the item's own name and an equipped flag, instead
							// of the definition name and amount used in the Vector version.
							drawShadowText(graphics, (((Item3)data[row]).equipped)?("已装备"):("未装备"), sx + width - textFont.stringWidth("未装备"), scrollY + row * lineHeight);
						}
						graphics.setClip(sx, 0, width, 240);
						continue;
					}
					case 3:
					{
						if (((Npc)data[row]) != null)
						{
							drawShadowText(graphics, ((Npc)data[row]).title, sx, scrollY + row * lineHeight);
							drawShadowText(graphics, (((Npc)data[row]).done)?("已完成"):("未完成"), sx + width - textFont.stringWidth("未完成"), scrollY + row * lineHeight);
						}
						continue;
					}
					case 4:
					{
						if (((Item)data[row]) != null)
						{
							drawShadowText(graphics, ((Item)data[row]).name, sx, scrollY + row * lineHeight);
							if (screenState == 27)
							{
								if (difficulty == 1)
								{
									drawShadowText(graphics, String.valueOf(((Item)data[row]).count), sx + width / 2 - textFont.stringWidth(String.valueOf(((Item)data[row]).count)), scrollY + row * lineHeight);
									drawShadowText(graphics, String.valueOf(((Item)data[row]).value / 4), sx + width - textFont.stringWidth(String.valueOf(((Item)data[row]).value / 4)), scrollY + row * lineHeight);
								}
								else if (difficulty == 0)
								{
									drawShadowText(graphics, String.valueOf(((Item)data[row]).value), sx + width - textFont.stringWidth(String.valueOf(((Item)data[row]).value)), scrollY + row * lineHeight);
								}
							}
							else
							{
								drawShadowText(graphics, String.valueOf(((Item)data[row]).count), sx + width - textFont.stringWidth(String.valueOf(((Item)data[row]).count)), scrollY + row * lineHeight);
							}
						}
						graphics.setClip(sx, 0, width, 240);
						continue;
					}
					case 5:
					{
						if (((Item3)data[row]) != null)
						{
							drawShadowText(graphics, itemDefs[((Item3)data[row]).defIndex].name, sx, scrollY + row * lineHeight);
							if (displayMode == 0)
							{
								drawShadowText(graphics, String.valueOf(itemDefs[((Item3)data[row]).defIndex].price), sx + width - textFont.stringWidth(String.valueOf(itemDefs[((Item3)data[row]).defIndex].price)), scrollY + row * lineHeight);
							}
							else if (displayMode == 1)
							{
								drawShadowText(graphics, String.valueOf(itemDefs[((Item3)data[row]).defIndex].price / 4), sx + width - textFont.stringWidth(String.valueOf(itemDefs[((Item3)data[row]).defIndex].price / 4)), scrollY + row * lineHeight);
							}
						}
						graphics.setClip(sx, 0, width, 240);
						continue;
					}
					case 6:
					{
						if (((ForgeInfo)data[row]) != null)
						{
							drawShadowText(graphics, creatures[((ForgeInfo)data[row]).creatureIndex].name, sx, scrollY + row * lineHeight);
						}
						break;
					}
					default:
					{
						continue;
					}
				}
				graphics.setClip(sx, 0, width, 240);
			}
			graphics.setClip(sx, 0, width, 240);
			switch (type)
			{
				case 0:
				{
					drawScrollingText(graphics, skills[((Cursor)data[itemCount]).skillIndex].description, sx + 10, sy + 6 * lineHeight, frameTimer, width);
					break;
				}
				case 1:
				{
					drawScrollingText(graphics, editor.getCurrent().description, sx + 10, sy + 6 * lineHeight, frameTimer, width);
					break;
				}
				case 2:
				{
					// The type 2 description sits 6 lines down here, versus 3 lines in
					// drawVectorList.
					drawScrollingText(graphics, itemDefs[((Item3)data[itemCount]).defIndex].description, sx + 10, sy + 6 * lineHeight, frameTimer, width);
					break;
				}
				case 4:
				{
					drawScrollingText(graphics, editor.getCurrent().description, sx + 10, sy + 5 * lineHeight, frameTimer, width);
					break;
				}
				case 5:
				{
					drawScrollingText(graphics, itemDefs[((Item3)data[itemCount]).defIndex].description, sx + 10, sy + 5 * lineHeight, frameTimer, width);
					break;
				}
				case 6:
				{
					drawScrollingText(graphics, creatures[((ForgeInfo)data[itemCount]).creatureIndex].description, sx + 10, sy + 6 * lineHeight, frameTimer, width);
					break;
				}
			}
		}
		graphics.setClip(0, 0, 320, 240);
	}
}
