package unnamed;

import com.nokia.mid.ui.DirectUtils;

import game.Main;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font textFont;
    public static final int charWidth;
    public static final int lineHeight;
    public boolean running;
    public boolean paused;
    public boolean shown;
    public boolean keyLocked;
    public static boolean eventActive;
    public static boolean eventPending;
    public static int battleResult;
    public static MenuState menuState;
    public static BattleScreen battleScreen;
    public static Sprite[] rolePortraitsSmall;
    public static Sprite bigFrame;
    public static Sprite[] effectSprites;
    public static Hero[] roles;
    public static Vector participants;
    public static Vector itemSlots;
    public static Vector captionQueue;
    public static int battleEnemyId;
    public static int battleMapId;
    public static int battleMusicId;
    public static int money;
    public static int cultivation;
    public static boolean scriptRunning;
    public static int cameraX;
    public static int cameraY;
    public static int currentMap;
    public static Sprite cursorSprite;
    public static boolean menuOpen;
    public static int menuIndex;
    public static int menuTop;
    public static int menuPage;
    public static int menuCount;
    public static boolean saveExists;
    public static int frameCounter;
    public static int tickCounter;
    public int keyCode;
    public int keyRepeat;
    public int pointerX;
    public int pointerY;
    public byte phase;
    public static String[] roleNames;
    public static boolean taskActive;
    public static byte gameState;
    public static boolean dialogActive;
    public static String speakerName;
    public static int portraitId;
    public static boolean dialogDone;
    public static String[] dialogText;
    public static char[][] textChunk;
    public static final int charsPerLine;
    public static int chunkStart;
    public static int chunkEnd;
    public static int shownChars;
    public static int charDelay;
    public static int charTimer;
    public static boolean lastChunk;
    public static int boxGrow;
    public static int boxAnimType;
    public static boolean boxOpened;
    public static final int dialogHeight;
    public static final int dialogY;
    public static final int nameBoxWidth;
    public static final int nameBoxHeight;
    public static final int nameBoxY;
    public static final int nameY;
    public static final int textY;
    public static int nameX;
    public static Image portrait;
    public static String titleText;
    public static int titleX;
    public static final int titleHeight;
    public static final int titleY;
    public static final int titleTextY;
    public static boolean captionActive;
    public static String captionText;
    public static int captionX;
    public static final int captionY;
    public static final int captionTextY;
    public static boolean subtitleActive;
    public static String subtitleText;
    public static int subtitleTimer;
    public static boolean subtitleDone;
    public static int subtitleX;
    public static final int messageBoxHeight;
    public static final int subtitleY;
    public static final int subtitleTextY;
    public static boolean scrollActive;
    public static boolean scrollDone;
    public static int scrollReveal;
    public static String[] scrollLines;
    public static int scrollLineCount;
    public static int scrollHeight;
    public static int scrollTop;
    public static boolean hintActive;
    public static String[] hintLines;
    public static int hintTimer;
    public static boolean hintDone;
    public static boolean hintHasText;
    public static Image hintImage;
    public static int hintTextY;
    public static int hintImageX;
    public static int hintImageY;
    public static boolean fadeActive;
    public static boolean fadeDone;
    public static int fadeType;
    public static int fadeStep;
    public static boolean flashActive;
    public static boolean flashDone;
    public static int flashCount;
    public static int flashLength;
    public static boolean wipeActive;
    public static boolean wipeDone;
    public static int wipeStep;
    public static int wipeLength;
    public static final int[] wipeOffsetsX;
    public static final int[] wipeOffsetsY;
    public static int currentTask;
    public static boolean shopDirty;
    public static int shopMinLevel;
    public static int shopMaxLevel;
    public Avatar shopStock;
    public static byte shopMenuState;
    public static Equipment[] equipmentInfo;
    public static Avatar bag;
    public static Avatar storage;
    public static Skill[] skillTable;
    public static EffectInfo[] effectInfo;

    // Draws the dialog box; when animated, the box first grows before the text appears
    private static void drawDialog(Graphics graphics, boolean animated) {
        if (dialogActive) {
            if (animated) {
                if (boxAnimType == 0) {
                    // Animation type 0 widens the box from the left by 40 pixels a frame, so it
                    // reaches the full 320-pixel width after 8 frames before the text starts.
                    fillAlphaRect(graphics, 0, dialogY, boxGrow, dialogHeight, 1342987002);
                    if (boxGrow < 320) {
                        boxGrow += 40;
                    } else if (boxGrow >= 320) {
                        boxOpened = true;
                    }
                } else if (boxAnimType == 1) {
                    // Animation type 1 raises the box from the bottom edge by 10 pixels a frame
                    // until it is dialogHeight tall.
                    fillAlphaRect(graphics, 0, 240 - boxGrow, 320, boxGrow, 1342987002);
                    if (boxGrow < dialogHeight) {
                        boxGrow += 10;
                    } else if (boxGrow >= dialogHeight) {
                        boxOpened = true;
                    }
                }
                // Nothing but the growing box is drawn until boxOpened is set, so the portrait,
                // name and text all appear together.
                if (boxOpened) {
                    if (portraitId != 0) {
                        drawImageAt(graphics, portrait, 320 - portrait.getWidth(), dialogY - portrait.getHeight() + 5);
                    }
                    drawFootnote2(graphics, speakerName, nameX, nameY + 2);
                    // Characters lay out in a grid of charsPerLine columns, so index i goes to
                    // column i % charsPerLine and row i / charsPerLine.
                    for (int i = 0; i < shownChars; i++) {
                        // An '&' in the plain row marks a coloured character; the real glyph sits
                        // at the same index in textChunk[1].
                        if (textChunk[0][i] == '&') {
                            drawChar(graphics, textChunk[1][i], 10 + i % charsPerLine * charWidth, textY + i / charsPerLine * lineHeight + 2);
                        } else {
                            drawChar(graphics, textChunk[0][i], 10 + i % charsPerLine * charWidth, textY + i / charsPerLine * lineHeight + 2);
                        }
                    }
                    // One more character is revealed each time charTimer passes charDelay, and the
                    // count stops at the chunk length.
                    if (charTimer++ > charDelay && shownChars < textChunk[0].length) {
                        shownChars++;
                        charTimer = 0;
                        // Returning here only skips the rest of the method, since nothing follows
                        // this block.
                        return;
                    }
                }
            } else {
                if (portraitId != 0) {
                    drawImageAt(graphics, portrait, 320 - portrait.getWidth(), dialogY - portrait.getHeight() + 5);
                }
                drawPanel(graphics, loadImage(62), 0, dialogY, 320, dialogHeight, 7160099, 16711552);
                drawPanel(graphics, loadImage(62), 5, nameBoxY, nameBoxWidth, nameBoxHeight, 7160099, 16711552);
                drawFootnote2(graphics, speakerName, nameX, nameY + 2);
                for (int i = 0; i < shownChars; i++) {
                    if (textChunk[0][i] == '&') {
                        drawChar(graphics, textChunk[1][i], 10 + i % charsPerLine * charWidth, textY + i / charsPerLine * lineHeight + 2);
                    } else {
                        drawChar(graphics, textChunk[0][i], 10 + i % charsPerLine * charWidth, textY + i / charsPerLine * lineHeight + 2);
                    }
                }
                if (charTimer++ > charDelay && shownChars < textChunk[0].length) {
                    shownChars++;
                    charTimer = 0;
                }
            }
        }
    }

    private static void advanceText() {
        // Key 176 is the confirm key throughout this class. The first press shows the whole chunk
        // at once, and a later press moves to the next chunk or ends the dialog.
        if (isKeyPressed(176)) {
            endKeyFrame();
            if (shownChars < textChunk[0].length) {
                shownChars = textChunk[0].length;
                return;
            }
            if (lastChunk) {
                dialogDone = true;
                return;
            }
            // Only reached once the chunk is fully shown and more text remains.
            nextTextChunk();
        }
    }

    // Splits marked-up text into its characters, the coloured characters and the colour code
    private static void wrapText(String text) {
        StringBuffer source = new StringBuffer(text);
        StringBuffer chars = new StringBuffer();
        StringBuffer colouredChars = new StringBuffer();
        StringBuffer colour = new StringBuffer();
        int plain = 1;
        int readingColour = 0;
        for (int i = 0; i < source.length(); i++) {
            char ch;
            if ((ch = source.charAt(i)) == '\u2227') {
                plain = 0;
            } else if (ch == '\u2228') {
                plain = 1;
            } else if (plain != 0) {
                chars.append(ch);
                colouredChars.append(' ');
            } else {
                // Inside a span, a '0' switches to colour reading, and the next characters fill
                // colour up to 8 characters before any are shown as coloured glyphs.
                if (ch == '0') {
                    // readingColour is never cleared within a call, so it stays on for every later
                    // span in the same text.
                    readingColour = 1;
                }
                if (readingColour != 0) {
                    if (colour.length() != 8) {
                        colour.append(ch);
                    } else {
                        chars.append('&');
                        colouredChars.append(ch);
                    }
                } else {
                    colour.append("0xffff00");
                    chars.append('&');
                    colouredChars.append(ch);
                }
            }
        }
        dialogText[0] = chars.toString();
        dialogText[1] = colouredChars.toString();
        dialogText[2] = colour.toString();
    }

    private static void nextTextChunk() {
        shownChars = 0;
        // This array is only used for its length: two lines of charsPerLine characters. For
        // example, 18 characters per line gives 36-character chunks.
        textChunk[0] = new char[charsPerLine * 2];
        chunkStart = chunkEnd;
        chunkEnd += textChunk[0].length;
        // The last chunk is cut to the end of the text and sets lastChunk, so the next confirm
        // ends the dialog instead of reading past the string.
        if (chunkEnd >= dialogText[0].length()) {
            chunkEnd = dialogText[0].length();
            lastChunk = true;
        }
        textChunk[0] = dialogText[0].substring(chunkStart, chunkEnd).toCharArray();
        // The coloured row is cut with the same bounds, so '&' markers still line up with their
        // glyphs.
        textChunk[1] = dialogText[1].substring(chunkStart, chunkEnd).toCharArray();
    }

    private static void drawChar(Graphics graphics, char ch, int x, int y) {
        graphics.setColor(16777215);
        // Anchor 20 is TOP|LEFT, so (x, y) is the glyph's top-left corner.
        graphics.drawChar(ch, x, y, 20);
    }

    public static void drawFootnote(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y, 20);
    }

    public static void drawFootnote2(Graphics graphics, String text, int x, int y) {
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    public static void drawImageTransformed(Graphics graphics, Image image, int x, int y, int transform) {
        // Maps the game's transform codes to Nokia DirectGraphics values: 1 flips vertically, 2
        // flips horizontally, and 3, 5 and 6 rotate by 180, 270 and 90. Any other code is passed
        // through unchanged.
        switch (transform) {
            case 1:
                transform = 16384;
                break;
            case 2:
                transform = 8192;
                break;
            case 3:
                transform = 180;
                break;
            case 5:
                transform = 270;
                break;
            case 6:
                transform = 90;
                break;
            default:
                break;
        }
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, 20, transform);
    }

    // Draws a frame cut from a 3x3 tiled image; fillColor 0 tiles the centre, -1 leaves it empty
    private static void drawFramedBox(Graphics graphics, Image image, int x, int y, int width, int height, int fillColor) {
        int[] tile = {image.getWidth() / 3, image.getHeight() / 3};
        int offsetX = 0;
        int offsetY = 0;
        if (fillColor == 0) {
            for (int rowY = y + tile[1]; rowY < y + height - tile[1]; rowY += tile[1]) {
                int clipHeight = tile[1];
                // The last row or column of the centre may be narrower than a tile, so its clip is
                // cut to stop at the inner edge of the border.
                if (rowY > y + height - 2 * tile[1]) {
                    clipHeight = y + height - tile[1] - rowY;
                }
                for (int colX = x + tile[0]; colX < x + width - tile[0]; colX += tile[0]) {
                    int clipWidth = tile[0];
                    if (colX > x + width - 2 * tile[0]) {
                        clipWidth = x + width - tile[0] - colX;
                    }
                    graphics.setClip(colX, rowY, clipWidth, clipHeight);
                    graphics.drawImage(image, colX - tile[0], rowY - tile[1], 20);
                }
            }
        } else if (fillColor != -1) {
            graphics.setColor(fillColor);
            graphics.setClip(x, y, width, height);
            graphics.fillRect(x, y, width, height);
        }
        int edgeWidth = tile[0];
        for (int colX = x + tile[0]; colX < x + width - tile[0]; colX += tile[0]) {
            if (colX > x + width - 2 * tile[0]) {
                edgeWidth = x + width - tile[0] - colX;
            }
            graphics.setClip(colX, y, edgeWidth, tile[1]);
            graphics.drawImage(image, colX - tile[0], y, 20);
            graphics.setClip(colX, y + height - tile[1], edgeWidth, tile[1]);
            // Drawing the image 2 tile-heights above the bottom cell puts the image's bottom row
            // of tiles into that cell.
            graphics.drawImage(image, colX - tile[0], y + height - tile[1] - 2 * tile[1], 20);
        }
        int edgeHeight = tile[1];
        for (int rowY = y + tile[1]; rowY < y + height - tile[1]; rowY += tile[1]) {
            if (rowY > y + height - 2 * tile[1]) {
                edgeHeight = y + height - tile[1] - rowY;
            }
            graphics.setClip(x, rowY, tile[0], edgeHeight);
            graphics.drawImage(image, x, rowY - tile[1], 20);
            graphics.setClip(x + width - tile[0], rowY, tile[0], edgeHeight);
            // The same offset trick horizontally: the image's right column lands in the right
            // border cell.
            graphics.drawImage(image, x + width - tile[0] - 2 * tile[0], rowY - tile[1], 20);
        }
        graphics.setClip(x, y, tile[0], tile[1]);
        graphics.drawImage(image, x, y, 20);
        graphics.setClip(x + width - tile[0], y, tile[0], tile[1]);
        graphics.drawImage(image, x + width - tile[0] - 2 * tile[0], y, 20);
        graphics.setClip(x, y + height - tile[1], tile[0], tile[1]);
        graphics.drawImage(image, x, y + height - tile[1] - 2 * tile[1], 20);
        graphics.setClip(x + width - tile[0], y + height - tile[1], tile[0], tile[1]);
        graphics.drawImage(image, x + width - tile[0] - 2 * tile[0], y + height - tile[1] - 2 * tile[1], 20);
        // The clip is reset to the full 320x240 screen, since every step above left a small clip
        // behind.
        graphics.setClip(0, 0, 320, 240);
    }

    private static void drawTitleBar(Graphics graphics) {
        drawPanel(graphics, loadImage(62), 0, titleY, 320, titleHeight, 7160099, 16711552);
        drawFootnote(graphics, titleText, titleX, titleTextY);
    }

    private static void showCaption(String text) {
        captionActive = true;
        captionText = text;
        // Centred horizontally; text wider than 320 gives a negative x and is cut at both sides.
        captionX = (320 - textFont.stringWidth(text)) / 2;
        endKeyFrame();
    }

    private static void hideCaption() {
        captionActive = false;
        captionText = null;
        // Removes the head of captionQueue, so the queue must hold the caption that was shown.
        captionQueue.removeElementAt(0);
    }

    private static void drawCaption(Graphics graphics) {
        drawPanel(graphics, loadImage(62), 0, captionY, 320, messageBoxHeight, 7160099, 16711552);
        drawFootnote(graphics, captionText, captionX, captionTextY);
    }

    private static void updateCaption() {
        if (isKeyPressed(176)) {
            hideCaption();
            endKeyFrame();
        }
    }

    public static void showSubtitle(String text) {
        subtitleActive = true;
        subtitleText = text;
        subtitleDone = false;
        subtitleTimer = 0;
        subtitleX = (320 - textFont.stringWidth(text)) / 2;
        endKeyFrame();
    }

    private static void hideSubtitle() {
        subtitleActive = false;
        subtitleText = null;
        subtitleDone = true;
        subtitleTimer = 0;
    }

    private static void drawSubtitle(Graphics graphics) {
        drawPanel(graphics, loadImage(62), 0, subtitleY, 320, messageBoxHeight, 7160099, 16711552);
        drawFootnote(graphics, subtitleText, subtitleX, subtitleTextY);
    }

    private static void updateSubtitle() {
        if (isKeyPressed(176)) {
            endKeyFrame();
            hideSubtitle();
            return;
        }
        // Closes on its own after about 32 frames if no key is pressed.
        if (subtitleTimer++ > 30) {
            hideSubtitle();
        }
    }

    private static void showScrollText(String text) {
        scrollLines = splitLines(text, textFont, 294, '^');
        // The shift binds looser than the subtraction, so this is (240 - block height) / 2. For
        // example, 5 lines at lineHeight 16 give a block of 90 and a top of 75.
        scrollTop = 240 - scrollLines.length * (lineHeight + 2) >> 1;
        scrollHeight = scrollLines.length * (lineHeight + 2);
        scrollLineCount = scrollLines.length;
        scrollReveal = 0;
        scrollActive = true;
        scrollDone = false;
        endKeyFrame();
    }

    private static void hideScrollText() {
        scrollActive = false;
        scrollDone = true;
        scrollReveal = 0;
        scrollLines = null;
        scrollTop = 0;
    }

    private static void drawScrollText(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setColor(16777215);
        // The clip grows one pixel a frame through scrollReveal, so the text is uncovered from the
        // top down.
        graphics.setClip(0, scrollTop, 320, scrollReveal);
        for (int i = 0; i < scrollLineCount; i++) {
            graphics.drawString(scrollLines[i], 12, scrollTop + (lineHeight + 2) * i, 0);
        }
        graphics.setClip(0, 0, 320, 240);
    }

    private static void updateScrollText() {
        if (isKeyPressed(176)) {
            // The first confirm reveals everything; only a confirm on fully shown text sets
            // scrollDone.
            if (scrollReveal < scrollHeight) {
                scrollReveal = scrollHeight;
            } else {
                scrollDone = true;
            }
            endKeyFrame();
            return;
        }
        if (scrollReveal < scrollHeight) {
            scrollReveal++;
        }
    }

    private static void showHint(int imageId, boolean hasText, String text) {
        hintActive = true;
        hintDone = false;
        if (imageId != -1) {
            hintImage = null;
            try {
                // A missing image is ignored and leaves hintImage null, so the hint shows text
                // only.
                hintImage = Image.createImage("/hint" + imageId + ".png");
            } catch (IOException e) {}
            if (hintImage != null) {
                hintImageX = 320 - hintImage.getWidth() >> 1;
                hintImageY = 240 - hintImage.getHeight() >> 1;
            }
        }
        hintHasText = hasText;
        if (hintHasText) {
            hintLines = splitLines(text, textFont, 294, '^');
            // With an image, the text goes 5 pixels below it; otherwise the lines are centred
            // vertically.
            if (hintImage != null) {
                hintTextY = hintImageY + hintImage.getHeight() + 5;
                return;
            }
            hintTextY = 240 - hintLines.length * (lineHeight + 2) >> 1;
        }
    }

    private static void hideHint() {
        if (fadeStep >= 10) {
            fadeStep = 0;
        }
        hintImage = null;
        hintTextY = 0;
        hintImageX = 0;
        hintImageY = 0;
        hintLines = null;
        hintDone = true;
        hintActive = false;
        // Game state 14 makes closing the hint also clear all roles, stop the event and script,
        // and restart phase 4.
        if (gameState == 14) {
            for (int i = 0; i < roles.length; i++) {
                roles[i] = null;
            }
            eventActive = false;
            eventPending = false;
            scriptRunning = false;
            participants.removeAllElements();
            getInstance().startPhase((byte) 4, 6);
        }
    }

    private static void drawHint(Graphics graphics) {
        clearScreen(graphics, 0);
        if (hintImage != null) {
            graphics.drawImage(hintImage, hintImageX, hintImageY, 20);
        }
        if (hintHasText) {
            graphics.setColor(16777215);
            for (int i = 0; i < hintLines.length; i++) {
                graphics.drawString(hintLines[i], 10, hintTextY + (lineHeight + 2) * i, 20);
            }
        }
        // The hint closes by itself after 60 drawn frames. updateHint ignores the confirm key for
        // the first 20 frames, so an earlier press cannot skip it.
        hintTimer++;
        if (hintTimer > 60) {
            hideHint();
        }
    }

    private static void updateHint() {
        if (hintTimer > 20 && isKeyPressed(176)) {
            hideHint();
        }
    }

    private static void resetFade() {
        // Type -1 marks a fade that drawFade draws nothing for.
        fadeType = -1;
        fadeStep = 0;
        fadeActive = true;
        fadeDone = false;
    }

    // Odd fade types fade out to black, even ones fade in
    private static void startFade(int type) {
        fadeType = type;
        fadeStep = 10;
        if (type % 2 == 1) {
            fadeStep = 0;
        }
        fadeActive = true;
        fadeDone = false;
    }

    private static void updateFade() {
        if (fadeActive) {
            if (fadeType % 2 == 1) {
                fadeStep++;
                // fadeStep is clamped back to 10 or 0 at the end, so drawFade sees either fully
                // black or fully clear.
                if (fadeStep >= 10) {
                    fadeDone = true;
                    fadeActive = false;
                    fadeStep = 10;
                    return;
                }
            } else {
                fadeStep--;
                if (fadeStep < 0) {
                    fadeDone = true;
                    fadeActive = false;
                    fadeStep = 0;
                }
            }
        }
    }

    private static void drawFade(Graphics graphics) {
        if (fadeType == -1) {
            return;
        }
        graphics.setColor(0);
        // progress is fadeStep in 16.16 fixed point, where 65536 means a fully covered cell.
        int progress = Math.min(fadeStep * 65536 / 10, 65536);
        if (!fadeDone) {
            // The screen is split into 15 columns by 20 rows. Cells further right and down grow
            // faster, so the black sweeps in from the top-left. For example, row 19, column 14
            // gives about 9x progress and fills almost at once.
            for (int row = 0; row < 20; row++) {
                for (int col = 0; col < 15; col++) {
                    int cellX = col * 320 / 15;
                    int cellY = row * 240 / 20;
                    int cellWidth = (col + 1) * 320 / 15 - cellX;
                    int cellHeight = (row + 1) * 240 / 20 - cellY;
                    int scale = Math.min(progress + 2 * progress * (row * col) / 64, 65536);
                    graphics.fillRect(cellX + 0, cellY + 0, cellWidth * scale / 65536, cellHeight * scale / 65536);
                }
            }
        } else if (fadeType % 2 == 1) {
            graphics.fillRect(0, 0, 320, 240);
        }
    }

    private static void startFlash(int length) {
        flashActive = true;
        flashDone = false;
        flashCount = 0;
        flashLength = length;
    }

    private static void stopFlash() {
        flashActive = false;
        flashDone = true;
        flashCount = -1;
        flashLength = -1;
    }

    private static void drawFlash(Graphics graphics) {
        // The screen alternates black and white each frame; flashDone is set after flashLength + 2
        // frames.
        if (flashCount % 2 == 0) {
            graphics.setColor(0);
        } else {
            graphics.setColor(16777215);
        }
        graphics.fillRect(0, 0, 320, 240);
        if (flashCount++ > flashLength) {
            flashDone = true;
        }
    }

    private static void startWipe(int length) {
        wipeActive = true;
        wipeDone = false;
        wipeStep = 0;
        wipeLength = length;
    }

    private static void stopWipe() {
        wipeActive = false;
        wipeDone = true;
        wipeStep = -1;
        wipeLength = -1;
    }

    private static void drawWipe(Graphics graphics) {
        // The whole frame is shaken by cycling through 4 offsets. graphics.translate is relative,
        // so each call adds to the existing translation.
        graphics.translate(wipeOffsetsX[wipeStep % 4], wipeOffsetsY[wipeStep % 4]);
        if (wipeStep++ > wipeLength) {
            wipeDone = true;
            graphics.translate(0, 0);
        }
    }

    private static boolean tryAcceptTask(int task, int goalType, int goalCount) {
        // Accepts only a task that is neither accepted nor completed; the method returns true
        // either way.
        if (!effectInfo[task].accepted && !effectInfo[task].completed) {
            effectInfo[task].accepted = true;
            effectInfo[task].goalType = (byte) goalType;
            effectInfo[task].goalCount = (short) goalCount;
            currentTask = task;
            taskActive = true;
            showSubtitle("接受" + effectInfo[task].name + "任务");
            if (goalType == EffectInfo.GOAL_COLLECT) {
                // A collect goal counts items already held, so they count toward the goal at once.
                refreshTaskCounts();
            }
        }
        return true;
    }

    private static boolean tryCompleteTask(int task) {
        // Completes only an accepted, unfinished task; the method returns true either way.
        if (effectInfo[task].accepted && !effectInfo[task].completed) {
            taskActive = false;
            currentTask = -1;
            effectInfo[task].completed = true;
            showSubtitle("完成" + effectInfo[task].name + "任务");
        }
        return true;
    }

    private static void startBattleResult(int result, int enemyId, int mapId, int musicId) {
        battleResult = result;
        battleEnemyId = enemyId;
        battleMapId = mapId;
        battleMusicId = musicId;
        Main.canvas.startPhase((byte) 10, 7);
    }

    private static boolean addRewardItem(int itemId, boolean announce) {
        // Rewards are announced only when battleResult is non-zero and announce is set.
        if (battleResult != 0 && announce) {
            showSubtitle("获得" + equipmentInfo[itemId].name);
        }
        Equipment item = new Equipment();
        item.itemId = (short) itemId;
        // slot is the item's index in itemSlots at the time it is added.
        item.slot = itemSlots.size();
        itemSlots.addElement(item);
        return true;
    }

    private static boolean addSkillReward(int id, boolean announce, int count) {
        if (battleResult != 0 && announce) {
            showSubtitle("获得" + new Skill(id).name + "X" + String.valueOf(count));
        }
        return bag.addItem(id);
    }

    private static boolean tryGiveItem(int index) {
        if (bag.tryAdd(storage.take(index))) {
            setBuyStock(bag.filter(new int[]{0}), 3, 25);
            return true;
        }
        return false;
    }

    private static void addTeamExperience(int amount, boolean announce) {
        if (announce) {
            addMessage("队伍每人获得经验" + amount);
        }
        boolean leveledUp = false;
        for (int i = 0; i < participants.size(); i++) {
            leveledUp = false;
            roles[((Hero) participants.elementAt(i)).id].exp += amount;
            // A large gain can cross several levels. The surplus experience carries over each
            // time, and applyLevelUp runs once per level.
            while (roles[((Hero) participants.elementAt(i)).id].exp >= roles[((Hero) participants.elementAt(i)).id].nextExp) {
                roles[((Hero) participants.elementAt(i)).id].level++;
                roles[((Hero) participants.elementAt(i)).id].exp = roles[((Hero) participants.elementAt(i)).id].exp - roles[((Hero) participants.elementAt(i)).id].nextExp;
                applyLevelUp(roles[((Hero) participants.elementAt(i)).id].id, 1, true);
                leveledUp = true;
            }
            // At most one level-up message per role, showing the final level.
            if (roles[((Hero) participants.elementAt(i)).id].exp < roles[((Hero) participants.elementAt(i)).id].nextExp && leveledUp) {
                addMessage(roleNames[roles[((Hero) participants.elementAt(i)).id].id] + "等级提升到"
                        + roles[((Hero) participants.elementAt(i)).id].level);
            }
        }
    }

    private static void addPoints(int amount, boolean announce) {
        cultivation += amount;
        // Kept within 0..9999999, so a negative amount spends points but never goes below zero.
        if (cultivation > 9999999) {
            cultivation = 9999999;
        }
        if (cultivation < 0) {
            cultivation = 0;
        }
        if (announce) {
            addMessage("获得修为" + amount);
        }
    }

    public static void addCoins(int amount, boolean announce) {
        money += amount;
        // Money is kept within 0..9999999 the same way as cultivation.
        if (money > 9999999) {
            money = 9999999;
        }
        if (money < 0) {
            money = 0;
        }
        if (announce) {
            addMessage("获得金钱" + amount);
        }
    }

    private void loadShopItems(int mode) {
        shopDirty = false;
        shopStock = new Avatar();
        if (mode == 0) {
            for (int i = 0; i < skillTable.length; i++) {
                // Mode 0 stocks category-0 entries whose level falls in the inclusive range
                // shopMinLevel..shopMaxLevel.
                if (skillTable[i].category == 0 && skillTable[i].level >= shopMinLevel && skillTable[i].level <= shopMaxLevel) {
                    shopStock.add(skillTable[i].createEntry());
                }
            }
        } else if (mode == 1) {
            for (int i = 0; i < skillTable.length; i++) {
                // Mode 1 stocks every level-0 entry; any other mode leaves the shop empty.
                if (skillTable[i].level == 0) {
                    shopStock.add(skillTable[i].createEntry());
                }
            }
        }
        shopMenuState = 0;
    }

    private static void markShopDirty() {
        shopDirty = true;
    }

    private void openShop(int mode, int minLevel, int maxLevel) {
        shopMinLevel = minLevel;
        shopMaxLevel = maxLevel;
        loadShopItems(mode);
        setMenuState((byte) 0);
        // The range must be set before loadShopItems, which filters with it.
        startPhase((byte) 27, 4);
        endKeyFrame();
    }

    private void closeShop() {
        markShopDirty();
        refreshTaskCounts();
        // -1 clears the range until the next openShop.
        shopMinLevel = -1;
        shopMaxLevel = -1;
        startPhase((byte) 10, 2);
        endKeyFrame();
    }

    private void setMenuState(byte state) {
        shopMenuState = state;
        switch (shopMenuState) {
            // State 0 lists the shop stock and state 1 lists the bag; each resets its cursor to
            // the top.
            case 0:
                setBuyStock(shopStock, 3, 25);
                shopStock.cursor = 0;
                return;
            case 1:
                setBuyStock(bag, 3, 25);
                bag.cursor = 0;
                break;
            default:
                break;
        }
    }
}
