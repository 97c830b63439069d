package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

//游戏画布，负责绘制游戏画面
public final class GameCanvas extends Canvas implements Runnable {
    //字体实例
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int screenWidth;
    public static final int screenHeight;

    //布尔型值，游戏是否处于暂停状态
    public boolean paused;
    //布尔型值，是否显示“请稍等”画面
    public boolean waiting;
    public static boolean firstRun;
    public static boolean gameStarted;
    public boolean active;
    public boolean keyLocked;
    public boolean inputEnabled;
    //布尔型值，队伍是否乘坐载具（类型116的精灵）
    public static boolean onVehicle;
    //布尔型值，乘坐状态是否刚发生变化
    public static boolean vehicleChanged;
    public static Stage State;
    public static Menu menu;
    public static Sprite[] sprites;
    public static Sprite alertSprite;
    public static Sprite ringSprite;
    public static Sprite[] effectSprites;
    public static Building[] buildingTable;
    public static Vector buildingList;
    public static Vector itemList;
    public static Vector forgeList;
    public static Vector eventQueue;
    public static int stepCount;
    public Vector particles = new Vector<>();
    public static Image mapImage;
    public static Image filteredImage;
    //布尔值，用于设定玩家是否处于确认覆盖存档的状态
    public boolean confirmOverwrite;
    public static int fadeAlpha;
    public static boolean fading;
    public static int fadeDirection;
    public static boolean stageEffectOn;
    public static int effectPeriod;
    public static int effectTick;
    public static int effectThreshold;
    public static Sprite splashSprite;
    public static boolean splashActive;
    public static int splashMinFrames;
    public static int splashFrames;
    public static int selectedSlot;
    public static boolean ringActive;
    public static int ringWidth;
    public static int ringHeight;
    public static String[] menuItems;
    public int optionCursor;
    public static int volumeLevel;
    public static boolean optionFlag;
    public byte shakeFrame;
    public byte shakeType;
    public byte shakeCount;
    public static boolean mapMenuOpen;
    public static boolean hideOverlays;
    public static String[] textLines;
    public int buildingIndex;
    public int selectionIndex;
    public static int currentBuilding;
    public int forgeIndex;
    public int equipmentIndex;
    public int upgradeBuilding;
    public int upgradeSlot;
    public boolean upgradeConfirm;
    public static byte gameState;
    private byte previousState;
    public boolean overlayScreen;
    public static boolean dialogVisible;
    public static int currentEvent;
    public static boolean toastVisible;
    public static boolean talkVisible;
    public static boolean promptVisible;
    public static final int confirmHeight;
    public static final int confirmY;
    public static final int confirmTextY;
    public static boolean noticeVisible;
    public static boolean infoVisible;
    public static boolean popupVisible;
    public static boolean panelVisible;
    public static boolean flashScreen;
    public static boolean bannerVisible;
    //屏幕上下黑边的高度
    public static int letterboxHeight;
    public static Sprite[] mapSprites;
    public static Sprite[] drawSprites;
    public static int drawCount;
    public static int spriteCount;
    public static int spawnSource;
    public static int spawnCount;
    //背景音乐播放器
    public static Player[] players;
    public static boolean musicOn;
    public static int musicIndex;
    public static int musicLoop;

    //根据当前游戏状态绘制画面
    private void drawGame(Graphics graphics) {
        graphics.setFont(font);
        // Checked in a fixed order: an overlay screen beats waiting, waiting beats pause, pause
        // beats the overwrite prompt, and the overwrite prompt beats the map menu. Each of these
        // returns early, so no game state, event start or overlay runs behind it.
        if (overlayScreen) {
            drawOverlayScreen(graphics);
            return;
        }
        if (waiting) {
            fillScreen(graphics, 0);
            graphics.setColor(16777215);
            graphics.drawString("请稍等...",
                    320 - graphics.getFont().stringWidth("请稍等...") >> 1, 120, 0);
            return;
        }
        if (paused) {
            fillScreen(graphics, 0);
            drawPanel(graphics, getImage(62), 0, 0, 320, 240, 7160099, 16711552);
            graphics.setColor(16777215);
            graphics.drawString("暂停", 320 - graphics.getFont().stringWidth("暂停") >> 1, 120, 20);
            drawRightSoftKey(graphics, 320, 240);
            return;
        }
        if (confirmOverwrite) {
            fillScreen(graphics, 0);
            graphics.setColor(-1);
            graphics.drawString("旧存档将会被覆盖!",
                    160 - (font.stringWidth("旧存档将会被覆盖!") >> 1), 120, 0);
            graphics.drawString("是", 0, 215, 0);
            graphics.drawString("否", 320 - graphics.getFont().stringWidth("否"), 215, 0);
            return;
        }
        if (mapMenuOpen) {
            drawScene(graphics);
            drawMapMenu(graphics);
            return;
        }
        //没有正在进行的事件时，启动队列中的第一个事件
        if (!eventQueue.isEmpty() && currentEvent == -1 && !talkVisible) {
            startEvent(((Message) eventQueue.elementAt(0)).script);
        }
        switch (gameState) {
            case 2:
                fillScreen(graphics, 0);
                drawMainMenu(graphics);
                drawLeftSoftKey(graphics, 0, 240);
                drawRightSoftKey(graphics, 320, 240);
                break;
            case 3:
                drawStoryScreen(graphics);
                break;
            case 4:
                drawHelpScreen(graphics);
                break;
            case 5:
            case 6:
                fillScreen(graphics, 0);
                graphics.setColor(0);
                layoutMenu();
                drawPanel(graphics, getImage(62), 0, 0, 320, 240, 7160099, 16711552);
                drawPanel(graphics, getImage(63), 5, 5, 310, 26, 16768926, -1);
                drawPanel(graphics, getImage(63), 5, 35, 310, 200, 16768926, -1);
                if (gameState == 6) {
                    // The row height is 105 split over the menu entries. For example, 5 entries
                    // gives 21 each. An empty menuItems array throws ArithmeticException here.
                    drawTitleImage(graphics, 4, getImage(9), 123, 10, 0, 0, 74, 105 / menuItems.length);
                } else if (gameState == 5) {
                    drawTitleImage(graphics, 5, getImage(9), 123, 10, 0, 0, 74, 105 / menuItems.length);
                }
                // The clip keeps menu rows from drawing over the title strip above y = 40. It is
                // restored to the full screen straight after.
                graphics.setClip(0, 40, 320, 240);
                drawMenuItems(graphics);
                graphics.setClip(0, 0, 320, 240);
                drawRightSoftKey(graphics, 320, 240);
                break;
            case 7:
                drawOptions(graphics);
                drawRightSoftKey(graphics, 320, 240);
                break;
            case 9:
                drawExitConfirm(graphics);
                break;
            case 10:
                // Game logic and sprite updates run inside paint, so the game only advances as
                // fast as frames are painted.
                updateGame();
                updateSprites();
                drawScene(graphics);
                if (fading) {
                    int index = 0;
                    // fadeAlpha goes in the top byte, making black with that alpha. For example,
                    // 100 gives 0x64000000. It moves by 10 per frame, up when fadeDirection is 0
                    // and down when it is 1.
                    fillAlphaRect(graphics, 0, 0, 320, 240, 0 | fadeAlpha << 24);
                    if (fadeDirection == 0) {
                        fadeAlpha += 10;
                        break;
                    }
                    if (fadeDirection == 1) {
                        fadeAlpha -= 10;
                    }
                }
                break;
            case 13:
                // Removing at i and then appending keeps the list size constant. The element that
                // slides into slot i is not moved this frame. New particles start below the
                // screen, at y from 320 to 350.
                for (int i = 0; i < particles.size(); i++) {
                    Message particle = (Message) particles.elementAt(i);
                    particle.y -= particle.speed;
                    if (particle.y < -10) {
                        particles.removeElementAt(i);
                        Message newParticle;
                        (newParticle = new Message()).x = randomInt(0, 0, 235);
                        newParticle.y = randomInt(0, 320, 350);
                        newParticle.speed = randomInt(0, 4, 8);
                        newParticle.kind = randomInt(0, 0, 3);
                        particles.addElement(newParticle);
                    }
                }
                fillScreen(graphics, 0);
                graphics.drawImage(getImage(54), 160, 120, 3);
                // Only kinds 0 to 2 have an image. Any other kind is kept but not drawn.
                for (int i = 0; i < particles.size(); i++) {
                    Message particle;
                    if ((particle = (Message) particles.elementAt(i)).kind == 0) {
                        graphics.drawImage(getImage(23), particle.x, particle.y, 0);
                    } else if (particle.kind == 1) {
                        graphics.drawImage(getImage(24), particle.x, particle.y, 0);
                    } else if (particle.kind == 2) {
                        graphics.drawImage(getImage(25), particle.x, particle.y, 0);
                    }
                }
                drawLeftSoftKey(graphics, 0, 240);
                break;
            case 15:
                drawScene(graphics);
                drawGameMenu(graphics);
                break;
            case 16:
                drawScene(graphics);
                drawGameMenu(graphics);
                // buildingIndex must be a valid index into buildingList while in this state.
                drawBuildingInfo(graphics, 176, 208, (Building) buildingList.elementAt(buildingIndex));
                break;
            case 17:
                drawScene(graphics);
                drawGameMenu(graphics);
                drawItemPanel(graphics, 176, 208, selectionIndex);
                break;
            case 18:
                drawScene(graphics);
                drawGameMenu(graphics);
                // currentBuilding must index buildingList. For state 20, equipmentIndex must also
                // index that building's equipment.
                drawBuildingDetail(graphics, 176, 208, (Building) buildingList.elementAt(currentBuilding));
                break;
            case 19:
                drawScene(graphics);
                drawGameMenu(graphics);
                drawItemPanel(graphics, 176, 208, selectionIndex);
                drawItemPopup(graphics);
                break;
            case 20:
                drawScene(graphics);
                drawGameMenu(graphics);
                drawEquipmentInfo(graphics, 176, 208, (Building) buildingList.elementAt(currentBuilding),
                        (Equipment) ((Building) buildingList.elementAt(currentBuilding)).equipment.elementAt(equipmentIndex));
                break;
            case 21:
                drawScene(graphics);
                drawGameMenu(graphics);
                drawBuildingList(graphics, 176, 208, buildingList);
                break;
            case 22:
                drawScene(graphics);
                drawGameMenu(graphics);
                drawSystemPanel(graphics, 176, 208);
                break;
            case 23:
                drawScene(graphics);
                drawGameMenu(graphics);
                drawStatusPanel(graphics, 176);
                break;
            case 24:
                drawScene(graphics);
                drawGameMenu(graphics);
                drawStarPanel(graphics, 176, 208, buildingList);
                if (upgradeConfirm) {
                    drawPanel(graphics, getImage(62), 0, confirmY, 320, confirmHeight, 7160099, 16711552);
                    // This shows the slot's current level plus one, which is the level the upgrade
                    // would reach.
                    drawText(graphics,
                            new StringBuffer().append("是否提升此星宿到")
                            .append(buildingTable[((Building) buildingList.elementAt(upgradeBuilding)).id].levels[upgradeSlot] + 1).append("段？").toString(),
                            320 - font.stringWidth(new StringBuffer()
                            .append("是否提升此星宿到")
                            .append(buildingTable[((Building) buildingList.elementAt(upgradeBuilding)).id].levels[upgradeSlot] + 1).append("段？").toString()) >> 1, confirmTextY);
                    drawLeftSoftKey(graphics, 0, 240);
                    drawRightSoftKey(graphics, 320, 240);
                }
                break;
            case 25:
                drawScene(graphics);
                drawGameMenu(graphics);
                drawTaskPanel(graphics, 176, 208);
                break;
            case 26:
                drawWorldMap(graphics);
                break;
            case 27:
                drawScene(graphics);
                drawGameMenu(graphics);
                drawSkillPanel(graphics, 176, 208);
                break;
            case 28:
                if (menu != null) {
                    menu.draw(graphics);
                }
                break;
            case 31:
                drawScene(graphics);
                drawGameMenu(graphics);
                drawShopPanel(graphics, 176, 208);
                break;
            case 32:
                drawScene(graphics);
                drawGameMenu(graphics);
                // With no forge entries the panel gets null, so forgeIndex is never read on an
                // empty list.
                if (forgeList.isEmpty()) {
                    drawForgePanel(graphics, 176, 208, (ForgeInfo) null);
                    break;
                }
                drawForgePanel(graphics, 176, 208, (ForgeInfo) forgeList.elementAt(forgeIndex));
                break;
            case 33:
                drawEnding(graphics);
                break;
            case 97:
                drawLoading(graphics);
                break;
            case 98:
                drawLoading(graphics);
                break;
            case 99:
                drawLoading(graphics);
                break;
            default:
                break;
        }
        // hideOverlays hides only the popup, dialog, notice, info, panel and banner. Prompt, talk
        // and toast boxes below are drawn anyway.
        if (!hideOverlays) {
            if (popupVisible) {
                updatePopup();
                drawPopup(graphics);
            }
            if (dialogVisible) {
                updateDialog();
                drawDialog(graphics, false);
            }
            if (noticeVisible) {
                updateNotice();
                drawNotice(graphics);
            }
            if (infoVisible) {
                drawInfo(graphics);
            }
            if (panelVisible) {
                drawPanelBox(graphics);
            }
            if (bannerVisible) {
                drawBanner(graphics);
            }
        }
        if (promptVisible) {
            drawPrompt(graphics);
        }
        if (talkVisible) {
            drawTalk(graphics);
        }
        if (toastVisible) {
            drawToast(graphics);
        }
        // The splash is drawn last, over everything else. It ends only when its animation is
        // finished and more than splashMinFrames frames have passed.
        if (splashActive) {
            fillScreen(graphics, 0);
            splashSprite.drawAt(graphics, splashSprite.posX, splashSprite.posY, false, false, false);
            splashSprite.nextFrame();
            splashFrames++;
            if (splashSprite.finished && splashFrames > splashMinFrames) {
                splashActive = false;
            }
        }
    }

    //此方法用于渲染游戏界面
    public final void paint(Graphics g) {
        // The flash is drawn before the shake offset is applied. The shake translation then shifts
        // the whole game frame drawn by drawGame.
        if (flashScreen) {
            drawFlash(g);
        }
        applyShake(g);
        drawGame(g);
    }

    //绘制音量设置界面
    private void drawOptions(Graphics graphics) {
        drawPanel(graphics, getImage(62), 0, 0, 320, 240, 7160099, 16711552);
        drawPanel(graphics, getImage(63), 5, 5, 310, 26, 16768926, -1);
        drawPanel(graphics, getImage(63), 5, 35, 310, 200, 16768926, -1);
        drawTitleImage(graphics, 1, getImage(65), 128, 10, 0, 0, 63, 15);
        // Everything in the volume screen is shifted 40 pixels right. The matching translate at
        // the end undoes it.
        graphics.translate(40, 0);
        if (optionCursor == 0) {
            graphics.setColor(16513520);
            graphics.fillRect(45, 75, 140, 70);
        }
        if (volumeLevel == 0) {
            graphics.drawImage(getImage(66), 50, 120, 0);
        } else {
            graphics.drawImage(getImage(67), 50, 120, 0);
        }
        //音量格的灰色底
        graphics.setColor(192, 192, 192);
        graphics.fillRect(70, 132, 16, 7);
        for (int i = 0; i < 2; i++) {
            graphics.fillRect(92, 132 - i * 12, 16, 7);
        }
        for (int i = 0; i < 3; i++) {
            graphics.fillRect(114, 132 - i * 12, 16, 7);
        }
        for (int i = 0; i < 4; i++) {
            graphics.fillRect(139, 132 - i * 12, 16, 7);
        }
        for (int i = 0; i < 5; i++) {
            graphics.fillRect(164, 132 - i * 12, 16, 7);
        }
        switch (volumeLevel) {
            case 1:
                graphics.drawImage(getImage(86), 70, 132, 0);
                break;
            case 2:
                graphics.drawImage(getImage(86), 70, 132, 0);
                for (int i = 0; i < 2; i++) {
                    graphics.drawImage(getImage(86), 92, 132 - i * 12, 0);
                }
                break;
            case 3:
                graphics.drawImage(getImage(86), 70, 132, 0);
                for (int i = 0; i < 2; i++) {
                    graphics.drawImage(getImage(86), 92, 132 - i * 12, 0);
                }
                for (int i = 0; i < 3; i++) {
                    graphics.drawImage(getImage(86), 114, 132 - i * 12, 0);
                }
                break;
            case 4:
                graphics.drawImage(getImage(86), 70, 132, 0);
                for (int i = 0; i < 2; i++) {
                    graphics.drawImage(getImage(86), 92, 132 - i * 12, 0);
                }
                for (int i = 0; i < 3; i++) {
                    graphics.drawImage(getImage(86), 114, 132 - i * 12, 0);
                }
                for (int i = 0; i < 4; i++) {
                    graphics.drawImage(getImage(86), 139, 132 - i * 12, 0);
                }
                break;
            case 5:
                graphics.drawImage(getImage(86), 70, 132, 0);
                for (int i = 0; i < 2; i++) {
                    graphics.drawImage(getImage(86), 92, 132 - i * 12, 0);
                }
                for (int i = 0; i < 3; i++) {
                    graphics.drawImage(getImage(86), 114, 132 - i * 12, 0);
                }
                for (int i = 0; i < 4; i++) {
                    graphics.drawImage(getImage(86), 139, 132 - i * 12, 0);
                }
                for (int i = 0; i < 5; i++) {
                    graphics.drawImage(getImage(86), 164, 132 - i * 12, 0);
                }
                break;
            default:
                break;
        }
        graphics.translate(-40, 0);
    }

    //处理音量设置界面的按键
    private void handleOptionKeys() {
        // Lowering stops at 0. Level 0 turns music off, and any other level turns it on, starting
        // playback if no player exists yet.
        if (isKeyPressed(513)) {
            if (optionCursor == 0) {
                if (volumeLevel > 0) {
                    volumeLevel--;
                }
                if (volumeLevel == 0) {
                    musicOn = false;
                } else {
                    musicOn = true;
                    if (players == null) {
                        playMusic(musicIndex, musicLoop);
                    }
                }
                if (players != null && players[musicIndex] != null) {
                    ((VolumeControl) players[musicIndex].getControl("VolumeControl")).setLevel(volumeLevel * 20);
                    return;
                }
            }
        } else if (isKeyPressed(1026)) {
            if (optionCursor == 0) {
                // Raising stops at 5.
                if (volumeLevel < 5) {
                    volumeLevel++;
                }
                if (volumeLevel == 0) {
                    musicOn = false;
                } else {
                    musicOn = true;
                    if (players == null) {
                        playMusic(musicIndex, musicLoop);
                    }
                }
                if (players != null && players[musicIndex] != null) {
                    ((VolumeControl) players[musicIndex].getControl("VolumeControl")).setLevel(volumeLevel * 20);
                }
            }
            // This check runs whatever the cursor is on. Reaching level 1 restarts the current
            // track.
            if (volumeLevel == 1) {
                playMusic(musicIndex, musicLoop);
                return;
            }
        } else if (isKeyPressed(64)) {
            // Backing out returns to the state saved in previousState.
            changeState(previousState, 2);
        }
    }

    //设置屏幕震动的类型与次数
    public final void startShake(int type, int count, boolean restart) {
        // A count of -1 means shake without end, because applyShake never counts it down. Counts
        // below -1 are ignored. Counts are stored as bytes.
        if (count < -1) {
            return;
        }
        // The same type without restart leaves a running shake alone, so repeated calls do not
        // reset its frame.
        if (shakeType != type || restart) {
            shakeType = (byte) type;
            shakeCount = (byte) count;
            shakeFrame = 0;
        }
    }

    //按当前震动状态平移画布
    private void applyShake(Graphics graphics) {
        if (shakeCount != 0) {
            byte offsetX = 0;
            byte offsetY = 0;
            // shakeFrame indexes this table. Types 4 and 5 only change the table length to 2 and
            // leave both offsets at 0. Any other type keeps the 6-step table.
            byte[] offsets = {-4, 4, -2, 2, -1, 1};
            switch (shakeType) {
                case 1:
                    offsetX = offsets[shakeFrame];
                    break;
                case 2:
                    offsetY = (offsets = new byte[]{-4, 4, -2, 2, -1, 1})[shakeFrame];
                    break;
                case 3:
                    offsetX = (offsets = new byte[]{1, -1, -1, 0, 0, 0})[shakeFrame];
                    offsetY = offsets[shakeFrame];
                    break;
                case 4:
                    offsets = new byte[]{1, -1};
                    break;
                case 5:
                    offsets = new byte[]{1, 0};
                    break;
                default:
                    break;
            }
            graphics.translate(offsetX, offsetY);
            // This is a post-increment check: when the frame just used was the last one (index
            // length - 1), the cycle restarts and one repeat is used up. With 6 entries, frames 0
            // to 5 make one cycle.
            if (shakeFrame++ > offsets.length - 2) {
                shakeFrame = 0;
                if (shakeCount != -1) {
                    shakeCount--;
                    if (shakeCount == 0) {
                        shakeCount = 0;
                    }
                }
                graphics.translate(0, 0);
            }
        }
    }

    //此方法用于绘制确认退出的对话框
    private static void drawExitConfirm(Graphics graphics) {
        fillScreen(graphics, 0);
        drawPanel(graphics, getImage(62), 0, 0, 320, 240, 7160099, 16711552);
        graphics.setColor(16777215);
        graphics.drawString("确认退出？",
                320 - graphics.getFont().stringWidth("确认退出？") >> 1, 120, 20);
        drawLeftSoftKey(graphics, 0, 240);
        drawRightSoftKey(graphics, 320, 240);
    }

    //对图片的每个像素按掩码处理后生成新图片
    public static Image maskImage(Image image, int mask) {
        // Every pixel that has all of the mask bits set is reduced to the mask. Other pixels stay
        // as they were. For example, mask 0xFF000000 turns 0xFF123456 into 0xFF000000.
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        try {
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] & mask) == mask) {
                    pixels[i] &= mask;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is also kept in filteredImage, replacing the one from the previous call.
        // Alpha is processed.
        filteredImage = Image.createRGBImage(pixels, width, height, true);
        return filteredImage;
    }

    //绘制地图场景及其上的精灵
    private void drawScene(Graphics graphics) {
        fillScreen(graphics, 16777215);
        // Sprites flagged 64 are released before sorting and drawing, so they do not show this
        // frame.
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite;
            if ((sprite = mapSprites[i]).hasFlag(64)) {
                releaseSprite(sprite.slot);
            }
        }
        // The sort fixes draw order before any sprite is rendered.
        sortSprites(drawSprites, drawCount);
        updateView(false);
        updateMapScroll();
        if (gameState == 10) {
            if (!stageEffectOn) {
                graphics.drawRegion(mapImage, 0, 0, mapImage.getWidth(), mapImage.getHeight(), 0, 0, 0, 0);
            } else {
                effectTick++;
                // The stage effect shows for the part of each period at or above the threshold.
                // For example, period 10 and threshold 7 show it on 3 frames of every 10. A period
                // of 0 throws.
                if (effectTick % effectPeriod >= effectThreshold) {
                    State.draw(graphics, mapImage, 320 - State.width >> 1, 0);
                    State.update();
                } else {
                    graphics.drawRegion(mapImage, 0, 0, mapImage.getWidth(), mapImage.getHeight(), 0, 0, 0, 0);
                }
            }
        } else {
            graphics.drawRegion(mapImage, 0, 0, mapImage.getWidth(), mapImage.getHeight(), 0, 0, 0, 0);
        }
        // Types 116 and 103 are held back from the main pass while riding. They are drawn after
        // the map layer, so they appear above it.
        if (!onVehicle) {
            for (int i = 0; i < drawCount; i++) {
                drawSprites[i].render(graphics);
            }
        } else {
            for (int i = 0; i < drawCount; i++) {
                if (drawSprites[i].type != 116 && drawSprites[i].type != 103) {
                    drawSprites[i].render(graphics);
                }
            }
        }
        drawMapLayer(graphics);
        if (onVehicle) {
            for (int i = 0; i < drawCount; i++) {
                if (drawSprites[i].type == 116) {
                    drawSprites[i].render(graphics);
                }
            }
        }
        // Type 103 is always drawn above the map layer, whether riding or not.
        for (int i = 0; i < drawCount; i++) {
            if (drawSprites[i].type == 103) {
                drawSprites[i].render(graphics);
            }
        }
        if (ringActive) {
            //向外扩散的圆环
            if (ringHeight < 240) {
                ringWidth += 25;
                ringHeight += 25;
                graphics.setColor(13107405);
                graphics.drawArc(160 - ringWidth / 2, 120 - ringHeight / 2, ringWidth, ringHeight, 0, 360);
                // setColor(int) uses only the low 24 bits, so the high byte of this value has no
                // effect.
                graphics.setColor(218099455);
                graphics.drawArc(160 - (ringWidth + 2) / 2, 120 - (ringHeight + 2) / 2, ringWidth + 2, ringHeight + 2, 0, 360);
                ringSprite.drawAt(graphics, 160, 120, false, false, false);
                ringSprite.nextFrame();
            } else {
                alertSprite.drawAt(graphics, alertSprite.posX + 15, alertSprite.posY - 55, false, false, false);
                alertSprite.nextFrame();
            }
        }
        graphics.setColor(0);
        // The letterbox bars are drawn last, so they cover the scene and all sprites.
        graphics.fillRect(0, 0, 320, letterboxHeight);
        graphics.fillRect(0, 240 - letterboxHeight, 320, letterboxHeight);
    }

    //生成新精灵，处理乘坐状态的切换并更新所有精灵
    private static void updateSprites() {
        // Each new sprite is copied from spawnSource into the slot after the live ones. The source
        // is then reset and spawnSource advances. For example, with spriteCount 10 and spawnCount
        // 2, sources s and s+1 fill slots 10 and 11.
        if (spawnCount > 0) {
            for (int i = 0; i < spawnCount; i++) {
                int slot = i + spriteCount;
                copySprite(mapSprites, slot, spawnSource);
                mapSprites[slot].slot = slot;
                mapSprites[spawnSource].reset();
                initSprite(slot);
                spawnSource++;
            }
            spriteCount += spawnCount;
            spawnCount = 0;
        }
        for (int i = 0; i < spriteCount; i++) {
            // Type 2 sprites in action 2 get this extra update first. The main loop below updates
            // them again, so they update twice per frame.
            if (mapSprites[i].type == 2 && mapSprites[i].getAction() == 2 && mapSprites[i] != null) {
                try {
                    // Slot -1 marks a released sprite, which is skipped. Exceptions thrown by
                    // update are swallowed, so one failing sprite does not stop the others.
                    if (mapSprites[i].slot != -1) {
                        mapSprites[i].update();
                    }
                } catch (Exception e) {}
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            //上载具：隐藏队员，载具成为领队
            if (onVehicle && vehicleChanged) {
                for (int j = 0; j < spriteCount; j++) {
                    if (mapSprites[j].type == 4 || mapSprites[j].type == 5 || mapSprites[j].type == 6 || mapSprites[j].type == 7) {
                        // Only active members are hidden by flags 8 and 16. Inactive ones keep
                        // their flags.
                        if (isMemberActive(0) && mapSprites[j].type == 4) {
                            mapSprites[j].setFlag(8, true);
                            mapSprites[j].setFlag(16, true);
                        }
                        if (isMemberActive(1) && mapSprites[j].type == 5) {
                            mapSprites[j].setFlag(8, true);
                            mapSprites[j].setFlag(16, true);
                        }
                        if (isMemberActive(2) && mapSprites[j].type == 6) {
                            mapSprites[j].setFlag(8, true);
                            mapSprites[j].setFlag(16, true);
                        }
                        if (isMemberActive(3) && mapSprites[j].type == 7) {
                            mapSprites[j].setFlag(8, true);
                            mapSprites[j].setFlag(16, true);
                        }
                    }
                    if (mapSprites[j].type == 116) {
                        // The vehicle takes the current leader's position and facing before
                        // replacing leaders[0]. Reading leaders[0] after the swap would give the
                        // vehicle itself.
                        mapSprites[j].moveTo(Sprite.leaders[0]);
                        mapSprites[j].setFlag(8, false);
                        mapSprites[j].setFlag(16, false);
                        mapSprites[j].setAction(Sprite.leaders[0].getAction(), true);
                        setLeader(mapSprites[j], true);
                        Sprite.leaders[0] = mapSprites[j];
                    }
                }
                vehicleChanged = false;
            }
            //下载具：队员出现在载具处，隐藏载具
            if (vehicleChanged && !onVehicle) {
                for (int j = 0; j < spriteCount; j++) {
                    if (mapSprites[j].type == 4 || mapSprites[j].type == 5 || mapSprites[j].type == 6 || mapSprites[j].type == 7) {
                        if (isMemberActive(0) && mapSprites[j].type == 4) {
                            mapSprites[j].setFlag(8, false);
                            mapSprites[j].setFlag(16, false);
                            // Active members appear at the vehicle's position with its action.
                            mapSprites[j].moveTo(findSprite(116));
                            mapSprites[j].setAction(findSprite(116).getAction(), true);
                        }
                        if (isMemberActive(1) && mapSprites[j].type == 5) {
                            mapSprites[j].setFlag(8, false);
                            mapSprites[j].setFlag(16, false);
                            mapSprites[j].moveTo(findSprite(116));
                            mapSprites[j].setAction(findSprite(116).getAction(), true);
                        }
                        if (isMemberActive(2) && mapSprites[j].type == 6) {
                            mapSprites[j].setFlag(8, false);
                            mapSprites[j].setFlag(16, false);
                            mapSprites[j].moveTo(findSprite(116));
                            mapSprites[j].setAction(findSprite(116).getAction(), true);
                        }
                        if (isMemberActive(3) && mapSprites[j].type == 7) {
                            mapSprites[j].setFlag(8, false);
                            mapSprites[j].setFlag(16, false);
                            mapSprites[j].moveTo(findSprite(116));
                            mapSprites[j].setAction(findSprite(116).getAction(), true);
                        }
                        // The type 4 sprite always becomes leader again, even if member 0 is
                        // inactive.
                        if (mapSprites[j].type == 4) {
                            Sprite.leaders[0] = mapSprites[j];
                        }
                    }
                    if (mapSprites[j].type == 116) {
                        mapSprites[j].setFlag(8, true);
                        mapSprites[j].setFlag(16, true);
                    }
                }
                setLeader(Sprite.leaders[0], true);
                vehicleChanged = false;
            }
            // While the ring is active, type 123 sprites switch to action 1. Otherwise they go
            // back to action 0. setAction is only called when the action actually changes.
            if (ringActive) {
                if (mapSprites[i].type == 123 && mapSprites[i].getAction() != 1) {
                    mapSprites[i].setAction(1, true);
                }
            } else if (mapSprites[i].type == 123 && mapSprites[i].getAction() != 0) {
                mapSprites[i].setAction(0, true);
            }
            if (mapSprites[i] != null) {
                try {
                    if (mapSprites[i].slot != -1) {
                        mapSprites[i].update();
                    }
                } catch (Exception e) {}
            }
        }
    }
}
