package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);
	public static Font textFont;
	public final static int screenWidth;
	public Main game;
	public boolean paused, running;
	public static boolean loaded2, musicOn2;
	public boolean dirty, keyPressedFlag;
	public static Stage state;
	public static Vector entries;
	public static Vector entryList;
	public static Vector actionList;
	public static Vector eventQueue;
	public static int cameraX;
	public static int cameraY;
	public static int selectedIndex;
	public  static int[] baseX;
	public static int[] baseY;
	public Vector hotspots = new Vector();
	public static Image backBufferImage;
	public static Graphics backBufferGraphics;
	public static int frameCounter;
	public static int[][] iconSizes;
	public static int currentTrack;
	public static int lastTrack;
	public static String[] itemNames;
	public static String currentText;
	public static short frameTimer;
	public int menuCursor;
	public static boolean inBackground;
	public static byte screenState;
	public static boolean isIndoor;
	public static byte[] dataBuffer;
	public static int entryCount;
	public static Player[] players;
	public static boolean autoMove;
	public static int currentIndex2;
	public static int currentSubLevel;
	public static long lastPlayTime;
	public static int keysHeld, keysPressed, keysReleased, keysRepeated, pendingKeys;
	public static int keyFrameCount;
	public static int keyState;
	public static int[] keyHoldFrames;
	public Image background;
	public static final String[] settingsLabels;
	public static int settingsIndex;
	public static int[] progress2;

	private static void initPlayers() {
				DataInputStream stream = null;
				// The player array is created only once, sized by entryCount after the sound file
				// has been opened. The loop below still loads any slot that is still null.
				if (players == null) {
					try {
						stream = openAnimStream("/sd.bin", 0);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (stream != null) {
							try {
								stream.close();
								dataBuffer = null;
								System.gc();
							} catch (IOException e) {
							}
						}
                    }

					players = new Player[entryCount];
				}

				for (int i = 0; i < entryCount; i++) {
					loadPlayer(i);
				}
	}

	private static void loadPlayer(int index) {
		// A player that already exists is reused. Only empty slots read their data and realize a
		// new player.
		if (players[index] == null) {
			DataInputStream stream = null;

			try {
				stream = openAnimStream("/sd.bin", index);
				byte[] data = new byte[sceneDataLength(index)];
				stream.readFully(data);
				InputStream input = new ByteArrayInputStream(data);
				players[index] = Manager.createPlayer(input, "audio/midi");
				players[index].realize();
				((VolumeControl) ((Controllable) players[index])
						.getControl("VolumeControl")).setLevel(frameCounter * 20);
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
						dataBuffer = null;
						System.gc();
					} catch (IOException e) {
					}
				}
			}

			// Records when a player was last loaded so playTrack can wait between sound
			// operations.
			lastPlayTime = System.currentTimeMillis();
		}
	}

	public static void playTrack(int trackIndex, int loopCount) {
		if (trackIndex < 0) {
			return;
		}
		// The track and loop count are remembered even when sound is off or in the background, so
		// restartTrack can replay them later.
		currentSubLevel = loopCount;
		currentIndex2 = trackIndex;
		if (autoMove) {
			if (inBackground) {
                return;
            }
			if (players == null) {
                try {
                    DataInputStream stream = openAnimStream("/sd.bin", 0);
                    stream.close();
                	players = new Player[entryCount];
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
            loadPlayer(trackIndex);
            if (players[trackIndex] == null ||
            	players[trackIndex].getState() == Player.STARTED) {
            	stopCurrentTrack();
            }
            
            try {
                // If the last load or stop was under 100 ms ago, this waits 100 ms before
                // starting.
                if (System.currentTimeMillis() - lastPlayTime < 100L) {
                    Thread.sleep(100L);
                }
                currentSubLevel = loopCount;
                currentIndex2 = trackIndex;
                players[trackIndex].setLoopCount(loopCount);
                ((VolumeControl) ((Controllable) players[trackIndex]).
                		getControl("VolumeControl")).setLevel(frameCounter * 20);
                players[trackIndex].start();
                return;
            } catch (Exception e) {
            	logError("pSd");
            	return;
            }
        }

	}

	private final static void stopTrack(int trackIndex, boolean closePlayer) {
		if (trackIndex >= 0 && players != null) {
			if (players[trackIndex] != null) {
				try {
					players[trackIndex].stop();
					// Only closing forgets the current track; a plain stop keeps it for
					// restartTrack.
					if (closePlayer) {
						players[trackIndex].close();
						currentIndex2 = -1;
						currentSubLevel = -1;
						System.gc();
					}
					lastPlayTime = System.currentTimeMillis();
				} catch (Exception e) {
					logError("sSd");
				}
			}
		}
	}

	private final static void stopCurrentTrack() {
		stopTrack(currentIndex2, false);
	}

	/**
	 * Clears every key state so a press is not seen again by the next screen. Before that, bits
	 * pressed this frame are added to keysReleased. keyHoldFrames must have at least 32 entries.
	 */
	public static void endKeyFrame() {
		keysReleased |= keysPressed;
		pendingKeys = 0;
		keysRepeated = 0;
		keysPressed = 0;
		keysHeld = 0;
		keyFrameCount = 0;
		keyState = 0;
        for (int i = 0; i < 32; i++) {
            keyHoldFrames[i] = 0;
        }
	}

	private final static int readKeyState() {
		return keyState;
	}

	/**
	 * keysPressed holds only the keys that went down since the last call, and keysReleased only
	 * those that went up. keysHeld becomes the raw state.
	 */
	private static void updateKeyEdges() {
		int current = readKeyState();
		keysPressed = ~keysHeld & current;
		keysReleased = keysHeld & ~current;
		keysHeld = current;
		keyFrameCount++;
		if (keysPressed != 0) {
			// the same keys pressed again within 4 frames count as a repeat
			if (pendingKeys == 0 || keyFrameCount >= 4 || pendingKeys != keysPressed) {
				keyFrameCount = 0;
				keysRepeated = 0;
				pendingKeys = keysPressed;
			} else {
				keysRepeated = keysPressed;
				pendingKeys = 0;
			}
		} else {
			if (keysRepeated != 0) {
				keysRepeated = 0;
			}
		}
	}
	
	public static boolean isKeyHeld(int bit) {
		return (keysHeld & bit) != 0;
	}
	
	public static boolean isKeyPressed(int bit) {
		return (keysPressed & bit) != 0;
	}

	public final void keyPressed(int keyCode) {
		setKeyBits(mapKeyCode(keyCode));
	}

	public final void keyReleased(int keyCode) {
		clearKeyBits(mapKeyCode(keyCode));
	}

	private final static void setKeyBits(int bits) {
		keyState |= bits;
	}

	private final static void clearKeyBits(int bits) {
		keyState &= ~bits;
	}

	// Maps a device key code to the internal key bit mask.
	private final int mapKeyCode(int code) {
			switch (code) {
			case Canvas.KEY_POUND:
			case 'j':
				return 1048576;
			case Canvas.KEY_STAR:
			case 'u':
				return 524288;
			case Canvas.KEY_NUM0:
			case 'm':
				return 65536;
			case Canvas.KEY_NUM1:
            case 'r':
            	return 4096;
			case Canvas.KEY_NUM2:
			case 't':
	            return 256;
			case Canvas.KEY_NUM3:
			case 'y':
				return 8192;
			case Canvas.KEY_NUM4:
			case 'f':
				return 512;
			case Canvas.KEY_NUM5:
			case 'g':
				return 128;
			case Canvas.KEY_NUM6:
			case 'h':	
				return 1024;
			case Canvas.KEY_NUM7:
			case 'v':
				return 16384;
			case Canvas.KEY_NUM8:
            case 'b':
            	return 2048;
			case Canvas.KEY_NUM9:
			case 'n':
				return 32768;
			case 'd':
			case 'l':
				return 0;
			default:
				// Keys not matched above fall back to game actions. getGameAction may throw for
				// some codes, so failures are ignored and the raw-code check runs next.
				try {
					switch (this.getGameAction(code)) {
					case 1:
						return 4;
					case 2:
						return 1;
					case 5:
						return 2;
					case 6:
						return 8;
					default:
						break;
					}
				} catch (Exception e) {
				}

				// The absolute value is used so that both positive and negative raw codes map to
				// the same bits.
				switch (Math.abs(code)) {
				case 5:
				case 20:
					return 16;
				case 6:
				case 21:
					return 32;
				case 7:
				case 22:
					return 64;
				default:
					return 0;
				}
			}
	}

	public static void drawAlignedRegion(Graphics graphics, Image image,
			int srcX, int srcY, int width, int height, int transform,
			int x, int y, int anchor, boolean toBackBuffer,
			int originX, int originY) {
		// The region is then drawn with anchor 20 (top-left), because the offset has already moved
		// the point to the top-left corner.
		int offset = alignOffset(anchor, transform, width, height);
		int drawX = x - ((short) (offset >> 16) & '\uffff');
		int drawY = y - (short) (offset & '\uffff');
		if (toBackBuffer) {
			// Back-buffer drawing is relative to an origin. That origin maps to the horizontal
			// centre and bottom edge of the back buffer.
			backBufferGraphics.drawRegion(image, srcX, srcY, width, height, transform,
					drawX - originX + backBufferImage.getWidth() / 2, drawY
							- originY + backBufferImage.getHeight(), 20);
		} else {
			graphics.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY,
					20);
		}

	}

	public static void drawFrame(Graphics graphics, int frameIndex,
			Image image, int x, int y, int transform, int anchor,
			int width, int height) {
		// A frame index of -1 means "draw nothing".
		if (frameIndex == -1) {
            return;
        }
		// Frames are laid out row by row in a grid whose column count comes from the image width.
		// For example, a 63-pixel-wide sheet with 21-pixel frames has 3 columns, so frame 4 starts
		// at (21, 21).
		int columns;
		int srcX = frameIndex % (columns = image.getWidth() / width)
				* width;
		int srcY = frameIndex / columns * height;
		drawAlignedRegion(graphics, image, srcX, srcY, width, height,
				transform, x, y, anchor, false, x, y);
	}

	public static void drawNumber(Graphics graphics, Image spriteSheet,
			String numberStr, String charsStr,
			int x, int y,
			int charWidth, int charHeight, int anchor, int spacing, int digitCount) {
		StringBuffer buffer = new StringBuffer();
        buffer.append(numberStr);
        // Pads the number with leading zeros up to digitCount. For example, "7" with digitCount 3
        // becomes "007". Longer strings are left as they are.
        for (int i = buffer.length(); i < digitCount; i++) {
            buffer.insert(0, "0");
        }
        numberStr = buffer.toString();
		
        int textLen = numberStr.length();
		// The extra spacing is included in the width used for alignment only; each character still
		// advances by charWidth + spacing.
		int totalWidth = textLen * charWidth + spacing;
		int align = alignOffset(anchor, 0, totalWidth, charHeight);
		int startX = x - ((align & -65536) >> 16);
		int startY = y - (align & '\uffff');
		int currentX = startX;
		int currentY = startY;
		
		for (int j = 0; j < textLen; ++j) {
			int charIndex = charsStr.indexOf(numberStr.charAt(j));
			// A character not found in charsStr draws nothing but still takes up its slot.
			if (charIndex != -1) {
				drawAlignedRegion(graphics, spriteSheet, charIndex
						* charWidth, 0, charWidth, charHeight, 0,
						currentX, currentY, 0, false, 0, 0);
			}
			currentX += charWidth + spacing;
		}

	}

	public static void fillScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 320, 240);
	}

	// Returns the anchor offset with x in the high 16 bits and y in the low 16 bits.
	private static int alignOffset(int anchor, int transform,
			int width, int height) {
		int offsetX = 0;
		int offsetY = 0;
		// Transform bit 4 swaps the axes, so the offset is taken from the drawn size rather than
		// the source size.
		if ((transform & 4) != 0) {
			int temp = width;
			width = height;
			height = temp;
		}
		// Anchor bit 64 is rejected with an exception rather than ignored.
		if ((anchor & 64) != 0) {
			throw new IllegalArgumentException();
		}
		if ((anchor & 1) != 0) {
			offsetX = width >> 1;
		} else if ((anchor & 8) != 0) {
			offsetX = width;
		}
		if ((anchor & 2) != 0) {
			offsetY = height >> 1;
		} else if ((anchor & 32) != 0) {
			offsetY = height;
		}
        return offsetX << 16 | offsetY;
	}

	private static String[] wrapText(String text, Font font,
			int maxWidth, char delimiter) {
		Vector result = new Vector();
		try {
			// A trailing delimiter is appended so the last line is flushed inside the loop.
			text = text + delimiter;
			int lineStart = 0;
			int lastSpace = 0;
			for (int i = 0; i < text.length(); ++i) {
				char currentChar = text.charAt(i);
				boolean isDelimiter = false;
				if (currentChar == delimiter) {
					isDelimiter = true;
				}
				if (currentChar == ' ' || currentChar == ',' || isDelimiter) {
					lastSpace = i;
				}
				// Characters at or above 255 are break points too, so text without spaces can
				// still wrap between any two such characters.
				if (!isAsciiChar(currentChar)) {
					lastSpace = i;
				}
				boolean exceedsWidth = font.stringWidth(text.substring(
						lineStart, i + 1)) > maxWidth;
				// A line that overflows is cut just before the current character, which then
				// starts the next line. At a delimiter, the delimiter itself is skipped.
				if (exceedsWidth || isDelimiter) {
					if (exceedsWidth) {
						lastSpace = i;
					}
					result.addElement(text.substring(lineStart, lastSpace));
					if (isDelimiter) {
						lineStart = lastSpace + 1;
					} else {
						lineStart = lastSpace;
					}
				}
			}
		} catch (Exception e) {
			logError("subS");
		}
		String[] lines = new String[result.size()];
		result.copyInto(lines);
		return lines;
	}

	private static boolean isAsciiChar(char ch) {
		return (short) ch < 255;
	}

	private static String[] readTextLines(String resourcePath) {
		StringBuffer lineBuffer = new StringBuffer();
		Vector lines = new Vector();
		try {
			DataInputStream stream = new DataInputStream(resourcePath.getClass()
							.getResourceAsStream(resourcePath));
			// The first two bytes of the resource are skipped. After that, the text is read as
			// 16-bit big-endian chars.
			stream.skip(2L);
			char character;
			// readChar never returns -1; the loop ends only when the EOFException is caught below.
			while ((character = stream.readChar()) != -1) {
				if (character == '\n') {
					// The character just before each newline is dropped, along with the newline
					// itself.
					lineBuffer.deleteCharAt(lineBuffer.length() - 1);
					lines.addElement(lineBuffer.toString());
					lineBuffer.delete(0, lineBuffer.length());
				} else {
					lineBuffer.append(character);
				}
			}
			stream.close();
		} catch (EOFException e) {
		} catch (IOException ioException) {
			logError(resourcePath);
		}

		// A final line without a newline is still kept.
		if (lineBuffer.length() > 0) {
			lines.addElement(lineBuffer.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static void drawIconTopLeft(Graphics graphics, int x, int y) {
		drawFrame(graphics, 1, loadImage(55), x, y - 21, 0,
				20, 21, 21);
	}

	private static void drawIconBottomLeft(Graphics graphics, int x, int y) {
		drawFrame(graphics, 2, loadImage(55), x - 21, y - 21,
				0, 20, 21, 21);
	}

	private static void drawIconTopRight(Graphics graphics, int x, int y) {
		drawFrame(graphics, 3, loadImage(55), x, y - 21, 0,
				20, 21, 21);
	}

	public static void drawIconBottomRight(Graphics graphics, int x, int y) {
		drawFrame(graphics, 4, loadImage(55), x - 21, y - 21,
				0, 20, 21, 21);
	}

	/**
	 * Centres the prompt text horizontally on x = 160 using half its width in textFont.
	 */
	private static void drawSoundPrompt(Graphics graphics) {
		drawFrame(graphics, 5, loadImage(55), 160, 120, 0, 3,
				21, 21);
		graphics.setColor(16777215);
		graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f",
				160 - (textFont.stringWidth("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f") >> 1), 140, 0);
	}

	private void sortSprites(Sprite[] sprites, int count) {
		if (count > 1) {
			Sprite[] leftArray = new Sprite[count >> 1];
			Sprite[] rightArray = new Sprite[count
				- (count >> 1)];
			int i;
			for (i = 0; i < count >> 1; ++i) {
				leftArray[i] = sprites[i];
			}
			for (i = count >> 1; i < count; ++i) {
				rightArray[i - (count >> 1)] = sprites[i];
			}

			sortSprites(leftArray, count >> 1);
			sortSprites(rightArray, count - (count >> 1));
			int j;
			Sprite tempSprite;
			// Indoors, sprites are ordered by pairwise swaps on their screen boxes instead of
			// merging. The recursive sorts of the halves then only fill the scratch arrays.
			if (isIndoor) {
				for (int k = 0; k < count; ++k) {
					for (j = k + 1; j < count; ++j) {
						int keyA = isoScreenKey(
								sprites[k].posX, sprites[k].scale
										* sprites[k].frameSize);
						int keyB = isoScreenKey(
								sprites[j].posX, sprites[j].scale
										* sprites[j].frameSize);
						short lowA = (short) (keyA & '\uffff');
						short highA = (short) (keyA >> 16 & '\uffff');
						int highEndA = highA + sprites[k].offsets[2];
						int lowEndA = lowA + sprites[k].offsets[3];
						int lowB = (short) (keyB & '\uffff');
						int highB = (short) (keyB >> 16 & '\uffff');
						int highEndB = highB + sprites[j].offsets[2];
						int lowEndB = lowB + sprites[j].offsets[3];
						// B is moved before A when their extents overlap on both axes and A lies
						// fully beyond B on at least one axis.
						if (lowEndA > lowB && highEndA > highB
								&& (lowA >= lowEndB || highA >= highEndB)) {
							tempSprite = sprites[j];
							sprites[j] = sprites[k];
							sprites[k] = tempSprite;
						}
					}
				}
			} else {
				mergeSprites(sprites, leftArray, rightArray, count >> 1,
						count - (count >> 1));
			}
		}
	}

	private static void mergeSprites(Sprite[] target, Sprite[] left,
			Sprite[] right, int leftCount, int rightCount) {
		int leftIndex = 0;
		int rightIndex = 0;

		for (int k = 0; k < leftCount + rightCount; ++k) {
			// When the comparison is true, the left element is taken first. Ties between the
			// listed type pairs also count as true, which keeps their left-half order.
			if (leftIndex < leftCount && rightIndex < rightCount && isSpriteBefore(left[leftIndex], right[rightIndex])) {
				target[k] = left[leftIndex];
				++leftIndex;
			} else if (leftIndex < leftCount && rightIndex < rightCount
					&& !isSpriteBefore(left[leftIndex], right[rightIndex])) {
				target[k] = right[rightIndex];
				++rightIndex;
			} else if (leftIndex >= leftCount) {
				target[k] = right[rightIndex];
				++rightIndex;
			} else if (rightIndex >= rightCount) {
				target[k] = left[leftIndex];
				++leftIndex;
			}
		}

	}

	private static int[] getPixels(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		return pixels;
	}

	private static Image createImage(int[] pixels, int width, int height) {
		return Image.createRGBImage(pixels, width, height, true);
	}

	private static Image invertImageColors(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = getPixels(image);
		int alpha = 0;
		int green = 0;
		int argb = 0;
		int red = 0;
		int blue = 0;

		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				// Opaque white (-1) is first turned into fully transparent white, so it comes out
				// as transparent black rather than opaque black.
				if (pixels[y * width + x] == -1) {
					pixels[y * width + x] = 16777215;
				}

				// The alpha is sign-extended by the shift, but the three later shifts by 8 push
				// those extra bits out, so the original alpha byte is restored.
				alpha = pixels[y * width + x] & -16777216;
				alpha >>= 24;
				red = pixels[y * width + x] & 16711680;
				red >>= 16;
				red = 255 - red;
				green = pixels[y * width + x] & '\uff00';
				green >>= 8;
				green = 255 - green;
				blue = pixels[y * width + x] & 255;
				blue = 255 - blue;
				argb = alpha;
				argb <<= 8;
				argb |= red;
				argb <<= 8;
				argb |= green;
				argb <<= 8;
				argb |= blue;
				pixels[y * width + x] = argb;
			}
		}

		return createImage(pixels, width, height);
	}

	private static boolean isSpriteBefore(Sprite first, Sprite second) {
		boolean before = false;
		if (second.type == 4
				&& (first.type == 5 || first.type == 6 || first.type == 7)) {
			if (first.width * first.frameSize == second.width
					* second.frameSize) {
				before = true;
			} else if (first.width * first.frameSize < second.width
					* second.frameSize) {
				before = true;
			} else {
				before = false;
			}
		} else if (second.type == 5 && (first.type == 6 || first.type == 7)) {
			if (first.width * first.frameSize == second.width
					* second.frameSize) {
				before = true;
			} else if (first.width * first.frameSize < second.width
					* second.frameSize) {
				before = true;
			} else {
				before = false;
			}
		} else if (second.type == 6 && first.type == 7) {
			if (first.width * first.frameSize == second.width
					* second.frameSize) {
				before = true;
			} else if (first.width * first.frameSize < second.width
					* second.frameSize) {
				before = true;
			} else {
				before = false;
			}
		} else if (second.type == 116) {
			before = true;
		} else if (first.width * first.frameSize < second.width
				* second.frameSize) {
			before = true;
		} else {
			before = false;
		}

		return before;
	}
	
	/**
	 * Dispatches on the pop-up screen states 97, 98 and 99; any other value draws nothing here.
	 */
	private void drawScreenState (Graphics g)
	{
		switch (screenState)
		{
			case 97:
				drawMoreGames (g);
				break;
			case 98:
				drawExitPrompt (g);
				break;
			case 99:
				drawExitConfirm2 (g);
				break;
		}
	}
	
	private void drawExitConfirm2 (Graphics g)
    {
    	g.setColor (0x000000);
		g.fillRect (0, 0, 320, 240);
		
		g.drawImage (background, 160, 120, Graphics.HCENTER | Graphics.VCENTER);

		g.setColor (0xffffff);
		g.drawString ("\u4f60\u786e\u5b9a\u8bbf\u95ee\u6e38\u620f\u9891\u9053", 160, 80, Graphics.HCENTER | Graphics.TOP);
		g.drawString ("\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f", 160, 100, Graphics.HCENTER | Graphics.TOP);

		g.drawString ("\u786E\u5B9A", 0, 215, Graphics.LEFT | Graphics.TOP);
		g.drawString ("\u8FD4\u56DE", 320 - g.getFont ().stringWidth ("\u8FD4\u56DE"), 215, Graphics.LEFT |  Graphics.TOP);
    }
	
	private static void drawExitPrompt (Graphics g)
    {
		g.setColor (0x000000);
		g.fillRect (0, 0, 320, 240);
		
		g.setColor (0xffffff);
		g.drawString ("\u786E\u8BA4\u9000\u51FA", 160, 120, Graphics.HCENTER | Graphics.TOP);

		g.drawString ("\u662F", 0, 215, Graphics.LEFT | Graphics.TOP);
		g.drawString ("\u5426", 320 - g.getFont ().stringWidth ("\u5426"), 215, Graphics.LEFT |  Graphics.TOP);
    }

	private void drawMoreGames(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 240);
		graphics.drawImage(this.background, 160, 120, 3);
		graphics.setColor(255, 255, 255);
		graphics.drawString("\u66F4\u591A\u7CBE\u5F69\u6E38\u620F", 160, 80, 17);
		graphics.drawString("\u5C3D\u5728\u6E38\u620F\u9891\u9053", 160, 100, 17);
		graphics.drawString("wap.gamechannel.example", 160, 120, 17);
		graphics.drawString("\u786E\u5B9A", 0, 215, 0);
		graphics.drawString("\u9000\u51FA", 320 - graphics.getFont()
				.stringWidth("\u9000\u51FA"), 215, 0);
	}

	private void handleMenuAction(int menuId) {
		// Bit 32 confirms and bit 64 goes back. Case 99 with bit 64 falls into default, which
		// returns anyway.
		if (isKeyPressed(32)) {
			switch (menuId) {
			case 97:
				Main.visitChannel = true;
				this.running = true;
				this.game.quit();
				break;
			case 98:
				startPhase((byte) 97, 2);
                break;
			case 99:
				Main.visitChannel = true;
				this.running = true;
				this.game.quit();
                break;
			}
		} else if (isKeyPressed(64)) {
			switch (menuId) {
			case 97:
				Main.visitChannel = false;
				this.running = true;
				this.game.quit();
				return;
			case 98:
				startPhase((byte) 4, 2);
				return;
			case 99:
				startPhase((byte) 4, 2);
			default:
				return;
			}
		}

	}
	

	private void restartTrack() {
		startPhase((byte) 10, 2);
		playTrack(currentIndex2, currentSubLevel);
	}

	private static void drawMenu(Graphics graphics) {
		fillScreen(graphics, 0);
		graphics.setColor(16777215);
		int left = (320 - graphics.getFont()
				.stringWidth(settingsLabels[0])) >> 1;

		int i;
		for (i = 0; i < settingsLabels.length; ++i) {
			graphics.drawString(settingsLabels[i], left, 30 + i * 30,
					20);
		}

		drawFrame(graphics, 0, loadImage(55), left - 30, 30
				+ settingsIndex * 30 + 2, 0, 20, 21, 21);
		drawIconTopRight(graphics, 0, 240);
		drawIconBottomRight(graphics, 320, 240);
	}

	private void updateMenu() {
		// Moving up from the first entry wraps to the last, and moving down from the last wraps to
		// the first.
		if (isKeyPressed(260)) {
			--settingsIndex;
			if (settingsIndex < 0) {
				settingsIndex = settingsLabels.length - 1;
			}
		} else if (isKeyPressed(2056)) {
			++settingsIndex;
			if (settingsIndex > settingsLabels.length - 1) {
				settingsIndex = 0;
			}
		} else {
			if (isKeyPressed(176)) {
				endKeyFrame();
				return;
			}

			if (isKeyPressed(64)) {
				restartTrack();
				endKeyFrame();
			}
		}

	}

	private static void loadSettings() {
		DataInputStream stream = null;
		try {
			// Reads record 1 as one int per entry of progress2. If it fails, entries read so far
			// keep their new values and the rest keep their old ones.
			RecordStore store = RecordStore.openRecordStore("DSFXL_SMS",false);
			byte[] data = store.getRecord(1);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			stream = new DataInputStream(byteStream);
			for (int i = 0; i < progress2.length; ++i) {
				progress2[i] = stream.readInt();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}

		}

	}
}
