package unnamed;

import com.nokia.mid.ui.DirectUtils;
import game.Main;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public static Font smallFont;
	public static Font textFont;
	public static final int glyphWidth;
	public static final int lineHeight;
	static {
		// Constants 0, 0 and 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL, so every measurement
		// below comes from the device's small system font.
		smallFont = Font.getFont(0, 0, 8);
		textFont = smallFont;
		Font.getDefaultFont();
		// The width of one full-width CJK glyph; all layout constants below scale from it.
		glyphWidth = textFont.charWidth('中');
		textFont.charWidth('A');
		// If the glyph is square, 2 px are added so stacked lines do not touch. For example, a
		// 12×12 font gives 14, while a 12-wide font 15 high gives 15.
		lineHeight = (glyphWidth == textFont.getHeight() ? (glyphWidth + 2) : textFont.getHeight());
	}

	public Main game;
	public boolean paused;
	public boolean quitting;
	public static boolean loadFromSave;
	public static boolean newGame;
	public boolean dirty;
	public boolean loadTables;
	public boolean keyLocked;
	public static boolean riding;
	public static boolean rideChanged;
	public static int stageIndex;
	public static Stage mapEffect;
	public static Stage spriteEffect;
	public static BattleScreen battleScreen;
	public static Sprite realmSprites[];
	public static Sprite bossSprite;
	public static Sprite effectSprite;
	public static Sprite[] portraitSprites;

	public static Hero[] units;
	public static Vector entries;
	public static Vector forgeList;
	public static Vector captionQueue;
	public static Vector ownedEquipment;
	public static int leaderX;
	public static int leaderY;
	public static int leaderMode;
	public static int[] savedX;
	public static int[] savedBaseY;
	public Vector particles = new Vector();
	public static int coins;
	public static int points;
	public static Image backBuffer;
	public Graphics graphics;
	public static Image backBufferImage;
	public static Graphics backBufferGraphics;
	public Scene titleScene;
	public boolean confirmOverwrite;
	public static int fadeAlpha;
	public static boolean mapFadeOn;
	public static int fadeDirection;
	public static boolean scrolling;
	public static int scrollLimit;
	public static int scrollTick;
	public static int scrollMax;
	public static int nextStage;
	public static Sprite splashSprite;
	public static boolean splashOn;
	public static int splashMinFrames;
	public static int splashFrames;
	public static int scriptCameraX;
	public static int scriptCameraY;
	public static boolean ringOn;
	public static int ringWidth;
	public static int ringHeight;
	public int cursorX;
	public int animTick;
	public int downArrowBob;
	public int upArrowBob;
	public int titleTransition;
	public static String[] titleLabels;
	public int titleIndex;
	public int titleItemCount;
	public static boolean[][] explored;
	public static boolean[][] blocked;
	public static int battleType;
	public static int battleMapIndex;
	public static int[] enemyIds;
	public static int[] enemyLevels;
	public int menuMode;
	public static int volumeLevel;
	public static boolean loaded;
	public byte shakeFrame;
	public byte shakeType;
	public byte shakeCount;
	public static boolean controlEnabled;
	public static boolean savePromptOn;
	public static int fadeLevel;
	public static int panelY;
	public static int menuIndex;
	public static boolean hideOverlays;
	public static String[] menuTabs;
	public static int maxSelection;
	public int statusHeroIndex;
	public int portraitWidth;
	public int portraitHeight;
	public static int[] iconIds;
	public static int[][] portraitOffsets;
	public static int tickerTick;
	public static int tickerOffset;
	public static String[] tickerLines;
	public static String tickerText;
	public static short tickerRate;
	public int bagTab;
	public static int equipHeroIndex;
	public static byte selectedSlot;
	public Sprite forgeSprite;
	public int forgeIndex;
	public boolean crafting;
	public int candidateIndex;
	public int itemTargetIndex;
	public static String[] characterNames;
	public int skillHeroIndex;
	public int skillCursor;
	public int taskIndex;
	public static String[] taskLines;
	public static boolean taskActive;
	public static boolean taskShown;
	public static String taskTitle;
	public int realmHeroIndex;
	public int attrIndex;
	public boolean confirming;
	public int scrollX;
	public int arrowBob;
	public int arrowTick;
	public static String[] systemMenuItems;
	public static int systemMenuIndex;
	public int systemMenuCount;
	public static boolean confirmExit;
	public static long frameStart;
	public static final short[] itemTable;
	public static int scriptCount;
	public static int currentScript;
	public static int programCounter;
	public static short scripts[][][];
	public static short[] scriptIds;
	public static boolean scriptRunning;
	public static boolean firstStep;
	public static int waitLimit;
	public static int waitCount;
	public static boolean inBackground;
	public static byte screenState;
	private byte previousState;
	private byte pendingPage;
	public int flags;
	public Sprite[] loadingSprites;
	public boolean loadStarted;
	public boolean loadRunning;
	public boolean animated;
	public int progress;
	public int progressStep;
	public static String[] lines;
	public static int linesHeight;
	public static int scrollY;
	public static int idleTicks;
	public static boolean showBackground;
	public static Image backgroundImage;
	public static boolean autoClose;
	public static boolean titledPanelOn;
	public static String titledPanelTitle;
	public static int portraitIndex;
	public static boolean textDone;
	public static String[] parsedText;
	public static char[][] textChunk;
	public static final int charsPerLine;
	public static int chunkStart;
	public static int chunkEnd;
	public static int visibleChars;
	public static int charDelay;
	public static int charTimer;
	public static boolean lastChunk;
	public static int boxSize;
	public static int slideMode;
	public static boolean boxOpened;
	public static final int dialogHeight;
	public static final int dialogTop;
	public static final int nameBoxWidth;
	public static final int nameBoxHeight;
	public static final int nameBoxY;
	public static final int nameTextY;
	public static final int textY;
	public static int nameTextX;
	public static Image portraitImage;
	public static int[] portraitIds = { 19, 16, 22, 17, 21, 15, 20, 18 };
	public static int animTick3 = 106;
	public static int loadState;
	public static int revealStripCount;
	public static int revealStripHeight;
	public static int revealStep;
	public static boolean titleVisible;
	public static String titleText;
	public static int titleTextX;
	public static final int barH;
	public static final int barY;
	public static final int titleTextY;
	public static boolean captionShown;
	public static String captionLine;
	public static int captionX;
	public static final int captionBarH;
	public static final int captionBarY;
	public static final int captionTextY;
	public static boolean subtitleOn;
	public static String subtitleLine;
	public static int subtitleTicks;
	public static boolean subtitleDone;
	public static int subtitleLineX;
	public static final int boxHeight;
	public static final int boxY;
	public static final int messageY;
	public static boolean scrollOn;
	public static boolean scrollDone;
	public static int scrollReveal;
	public static String[] scrollLines;
	public static int scrollCount;
	public static int scrollHeight;
	public static int scrollTopY;
	public static boolean hintOn;
	public static String[] hintLines;
	public static int hintTicks;
	public static boolean hintDone;
	public static boolean hintHasText;
	public static Image hintImage;
	public static int hintTextY;
	public static int hintImageX;
	public static int hintImageY;
	public static boolean fadeOn;
	public static boolean fadeDone;
	public static int fadeType;
	public static int fadeStep;
	public static boolean flashOn;
	public static boolean flashDone;
	public static int flashTicks;
	public static int flashLimit;
	public static boolean wipeOn;
	public static boolean wipeDone;
	public static int wipeStep;
	public static int wipeLimit;
	/**
	 * Each index pairs with wipeDy to give a 2 px diagonal step: up-left, up-right, down-right,
	 * down-left.
	 */
	public static final int[] wipeDx = { -2, 2, 2, -2 };
	public static final int[] wipeDy = { -2, -2, 2, 2 };
	public static int activeTask;
	public static boolean shopClosed;
	public static int shopMinLevel;
	public static int shopMaxLevel;
	public Inventory shopStock;
	public static byte shopTab;
	public static boolean equipShopClosed;
	public static int equipShopMinLevel;
	public static int equipShopMaxLevel;
	public Vector shopList;
	public Vector bagList;
	public static byte equipShopTab;
	public static int equipShopCursor;
	public Goods pendingGoods;
	public static int quantity;
	public static int unitPrice;
	public static boolean showDialog;
	public int optionCount;
	public String dialogTitle;
	public String[] dialogOptions;
	public int optionSpacing;
	public int optionIndex;
	public static boolean showingConfig;
	public byte screenState2;
	public static Equipment[] itemDefs;
	public static Inventory inventory;
	public static Inventory shownList;
	public static Goods[] goodsTable;
	public static Quest[] tasks;
	public static Vector taskList;
	public static Skill[] skills;
	public static NpcInfo[] npcInfos;
	public static Realm[] realms;
	public static ForgeInfo[] forgeInfos;
	public static boolean useCameraBounds;
	public static short[] cameraBounds;
	public static int cameraX;
	public static int cameraY;
	public static int focusX;
	public static int focusY;
	public static int shakeTicks;
	public static Sprite focusTarget;
	public static boolean cameraArrived;
	public static boolean dialogOpen;
	public static int tileShiftX;
	public static int tileShiftY;
	public static boolean useBuffer;
	public static short[][][] mapLayers;
	public static Image[] tileImages;
	public static byte[] tilesetColumns;
	public static boolean mapDirty;
	public static boolean isIndoor;
	public static int layerCount;
	public static short[] layerRows;
	public static short[] layerCols;
	public static byte[] tileWidths;
	public static byte[] tileHeights;
	public static byte[] layerTypes;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static int bufferWidth;
	public static int bufferHeight;
	public static int mapRows;
	public static int mapCols;
	public static int cellWidth;
	public static int cellHeight;
	public static int mapWidth;
	public static int mapHeight;
	public static int bufferTileRows;
	public static int bufferTileCols;
	public static int drawX1;
	public static int drawX2;
	public static int drawY1;
	public static int drawY2;
	public static int collisionRows;
	public static int collisionCols;
	public static int collisionTileW;
	public static int collisionTileH;
	public static Random random;
	public static String[] stringTable;
	public static byte[] sceneData;
	public static int tileCount;
	public static byte[] tileData;
	public static int spriteCount;
	public static int animIdCount;
	public static short[] animIds;
	public static int[] savedScriptIds;
	public static int[] savedFlags;
	public static int[] spriteOffsets;
	public static short[] spriteBoxes;
	public static short[] spriteZones;
	public static int groupCount;
	public static short[] groupIds;
	public static short[] groupSizes;
	public static short[][] groupFrames;
	public static byte[][][] groupData;
	public static int loadProgress;
	public static int loadTotal;
	public static int letterboxHeight;
	public static boolean fullscreen;
	public static boolean busy3;
	public static boolean soundOn;
	public static boolean hasMusic;
	public static Image[] animImages;
	public static Animation[] animations;
	public static int animTotal;
	public static int[] animFlags;
	public static short[] flatFrames;
	/**
	 * One cache slot per entry in ResourcePaths.paths, so a resource index can address its slot
	 * directly.
	 */
	public static final Object[] imageCache = new Object[ResourcePaths.paths.length];
	public static Sprite actorList[];
	public static Sprite drawList[];
	public static int drawCount;
	public static int activeSprites;
	public static int poolSize;
	public static int freeIndex;
	public static int pendingSprites;
	public static byte indexTable[];
	public static int entryCount;
	public static Player[] players;
	public static boolean soundEnabled;
	public static int musicTrack;
	public static int musicLoop;
	public static long lastPlayTime;
	public static int keysHeld;
	public static int keysPressed;
	public static int keysReleased;
	public static int keysRepeated;
	public static int pendingKeys;
	public static int keyFrameCount;
	public static int keyState;
	public static int[] keyHoldFrames;
	public Image background;
	public static final String settingsLabels[] = {
			"双倍经验", "连升十级", "1万金", "1万修为", "特殊道具"
	};
	public static int rewardIndex;
	public static int[] progress2 = new int[7];
	public static int baseIndex;
	public static int battleCounter;

	static {
		realmSprites = new Sprite[4];
		units = new Hero[4];
		entries = new Vector();
		forgeList = new Vector();
		captionQueue = new Vector();
		ownedEquipment = new Vector();
		// -1 marks "no camera position yet" and "no selection", as distinct from a real 0.
		leaderX = -1;
		leaderY = -1;
		leaderMode = -1;
		coins = 0;
		points = 0;
		titleLabels = new String[] { "开始游戏", "继续游戏", "更多游戏", "声音", "帮助", "关于", "退出游戏" };
		// These are 100 × 10 flag grids indexed [first][second], and both start all false.
		explored = new boolean[100][10];
		blocked = new boolean[100][10];
		controlEnabled = true;
		fadeLevel = 72;
		panelY = 16;
		menuIndex = 0;
		hideOverlays = false;
		menuTabs = new String[] { "人物状态", "装备道具", "武工技能", "任务简介", "修为境界", "系统菜单" };
		// This is the last valid index into menuTabs (5), not the count, so a cursor can be
		// clamped to 0..maxSelection.
		maxSelection = menuTabs.length - 1;
		iconIds = new int[] { 19, 16, 22, 17 };
		portraitOffsets = new int[][] { { 14, 3 }, { 26, 2 }, { 6, 0 }, { 7, 3 } };
		tickerLines = null;
		tickerText = null;
		tickerRate = 20;
		characterNames = new String[] { "吕洋", "杜浒", "赵灿", "段月儿" };
		systemMenuItems = new String[] { "游戏读档", "游戏设置", "游戏帮助", "回主菜单" };
		confirmExit = false;
		// The item table is sized to 400 entries before the constructor's initItemTable() can fill
		// it.
		itemTable = new short[400];
		currentScript = -1;
		programCounter = -1;
		scriptRunning = false;
		// The slot order lists slots 4 to 7, the four entries after 0 to 3.
		short[] slotOrder = { 4, 5, 6, 7 };
		textDone = true;
		parsedText = new String[3];
		textChunk = new char[2][];
		// Integer division by the glyph width, so a 12 px glyph gives 305 / 12 = 25 and any
		// remainder is dropped.
		charsPerLine = 305 / glyphWidth;
		charDelay = 0;
		// Two text rows plus 12 px of padding. With lineHeight 14 this is 40, so the panel
		// starts at 240 - 40 = 200 on a 240-pixel-high layout.
		dialogHeight = lineHeight * 2 + 12;
		dialogTop = 240 - dialogHeight;
		// The name box is four glyphs plus 20 px wide, so 12 px glyphs make it 68.
		nameBoxWidth = glyphWidth * 4 + 20;
		nameBoxHeight = lineHeight + 10;
		// The name box sits 3 px above the panel. With lineHeight 14: nameBoxHeight = 24 and
		// nameBoxY = 200 - 3 - 24 = 173.
		nameBoxY = dialogTop - 3 - nameBoxHeight;
		// This vertically centres one text row in the name box, so (24 - 14) / 2 = 5 gives nameTextY =
		// 178.
		nameTextY = nameBoxY + (nameBoxHeight - lineHeight) / 2;
		textY = dialogTop + 5;
		new Random();
		loadState = -1;
		barH = lineHeight + 10;
		// Bars are centred on y = 120, half of 240. A 24 px bar gives barY = 108 with text at 113.
		// The caption and message boxes below use the same arithmetic.
		barY = 120 - barH / 2;
		titleTextY = barY + 5;
		captionBarH = lineHeight + 10;
		captionBarY = 120 - captionBarH / 2;
		captionTextY = captionBarY + 5;
		boxHeight = lineHeight + 10;
		boxY = 120 - boxHeight / 2;
		messageY = boxY + 5;
		fadeDone = true;
		// -1 means no fade type is selected. fadeDone starts true so nothing is pending at
		// startup.
		fadeType = -1;
		showDialog = false;
		inventory = new Inventory();
		shownList = new Inventory();
		taskList = new Vector();
		useCameraBounds = false;
		cameraBounds = new short[4];
		useBuffer = true;
		// Seeding with the current time gives a different sequence on each launch.
		random = new Random(System.currentTimeMillis());
		// This is the fixed capacity used for the sprite pool.
		poolSize = 240;
		musicTrack = 0;
		musicLoop = -1;
		// There is one hold-frame counter per bit of the 32-bit key masks (keysHeld, keysPressed
		// and so on).
		keyHoldFrames = new int[32];
		// quarter sine wave, scaled to 4096
		int[] sineTable = { 0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128,
				1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230,
				2290, 2349, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137,
				3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770,
				3797, 3823, 3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073,
				4080, 4086, 4090, 4093, 4095, 4096 };
		String[] rewardNames = {
				"双倍经验",
				"1万金",
				"特殊道具",
		};
		String[] helpTexts = {
				"游戏名称：征途-天子传奇\r\n服务提供商：示例科技\r\n资费说明：2元\r\n道具名称：购买双倍经验\r\n学习武林秘籍，战斗胜利后全员获得双倍经验，双倍修为点数。\r\n点击“确认”按钮发送短信确认购买。",
				"游戏名称：征途-天子传奇\r\n服务提供商：示例科技\r\n资费说明：2元\r\n道具名称：购买等级\r\n与守护神共鸣，全员等级提升10级，另赠送2000金。吕洋等级未达到90级时可用。\r\n点击“确认”按钮发送短信确认购买。",
				"游戏名称：征途-天子传奇\r\n服务提供商：示例科技\r\n资费说明：1元\r\n道具名称：购买金钱\r\n立即兑换10000金。\r\n点击“确认”按钮发送短信确认购买",
				"游戏名称：征途-天子传奇\r\n服务提供商：示例科技\r\n资费说明：2元\r\n道具名称：购买经验\r\n立即兑换10000修为，可以迅速提升队员的战斗能力。\r\n点击“确认”按钮发送短信确认购买。",
				"游戏名称：征途-天子传奇\r\n服务提供商：示例科技\r\n资费说明：2元\r\n道具名称：特殊道具\r\n新型飞天葫芦，高速飞越障碍，不会遇敌！另赠送天眼技能。\r\n点击“确认”按钮发送短信确认购买。",
				"游戏名称：征途-天子传奇\r\n服务提供商：示例科技\r\n资费说明：2元\r\n道具名称：购买原地复活\r\n守护神赐予你神圣之光！全员连升3级，并满血复活。\r\n点击“确认”按钮发送短信确认购买。",
				"游戏名称：征途-天子传奇\r\n服务提供商：示例科技\r\n资费说明：2元\r\n道具名称：正版激活\r\n在此危机时刻，不知大宋最后的希望能否安然逃脱，大宋的命运又将如何呢。\r\n点击“确认”按钮发送短信确认购买。"
		};
	}

	/**
	 * This returns the canvas stored in Main.canvas, not a field of this class, so the result
	 * depends on when Main assigns it.
	 */
	public static GameCanvas getInstance() {
		return Main.canvas;
	}

	/**
	 * 构造函数
	 * @param game 游戏类
	 */
	public GameCanvas(Main game) {
		int[] widths = { 156, 0, 69, 165, 82, 81 };
		int[] heights = new int[] { 199, 101, 295, 295, 0, 0 };
		// titleItemCount starts at the number of title-menu labels (7).
		titleItemCount = titleLabels.length;
		byte[] xOffsets = { -4, 4, -2, 2, -1, 1 };
		// No shake type is set and no shake is pending.
		shakeType = -1;
		shakeCount = 0;
		portraitWidth = 75;
		portraitHeight = 86;
		scrollX = 106;
		textFont.stringWidth(systemMenuItems[0]);
		systemMenuCount = systemMenuItems.length;
		loadingSprites = new Sprite[4];
		progress = 0;
		progressStep = 1;
		optionSpacing = 25;
		this.game = game;
		// The start phase is set before the worker thread exists, so the first loop iteration
		// already sees it.
		startPhase((byte) 4, 6);
		// Full-screen mode is requested before anything is painted, so size-dependent drawing uses
		// the full display.
		setFullScreenMode(true);
		initItemTable();
		initPlayers();
		// The thread is started last, so run() sees the item table and players already
		// initialised. Starting it earlier would let the loop touch half-built state.
		new Thread(this).start();
	}

	/**
	 * 判断是否有存储记录
	 * @return 有true 无false
	 */
	private static boolean hasSaveRecords() {
		try {
			// Passing false means a missing store is not created. Opening it then throws, and that
			// is reported below as having no save.
			RecordStore rs = RecordStore.openRecordStore("DSFXL", false);
			// A store that exists but holds zero records also counts as no save. The store is
			// closed before either answer.
			int count = rs.getNumRecords();
			rs.closeRecordStore();
			if (count <= 0) {
				return false;
			} else {
				return true;
			}
		} catch(Exception e) {
			return false;
		}

	}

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
            out.writeInt(Sprite.team[0].x);
            out.writeInt(Sprite.team[0].y);
            out.writeInt(coins);
            out.writeInt(points);
            // Party size is written before the ownedEquipment count, but the per-slot party values
            // follow the ownedEquipment items further down. loadGame relies on exactly this
            // interleaving.
            out.writeInt(entries.size());
            out.writeInt(ownedEquipment.size());

            int i;
            int j;
            for (i = 0; i < ownedEquipment.size(); ++i)
            {
                Equipment item = (Equipment)ownedEquipment.elementAt(i);
                out.writeShort(item.defIndex);
                out.writeBoolean(item.equipped);
                out.writeInt(item.uid);
            }

            for (i = 0; i < entries.size(); ++i)
            {
                out.writeInt(((Hero)entries.elementAt(i)).id);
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
                    out.writeInt(units[i].id);
                    out.writeInt(units[i].level);
                    out.writeInt(units[i].exp);
                    out.writeInt(units[i].hp);
                    out.writeInt(units[i].maxHp);
                    out.writeInt(units[i].mp);
                    out.writeInt(units[i].maxMp);
                    out.writeInt(units[i].strength);
                    out.writeInt(units[i].agility);
                    out.writeInt(units[i].dexterity);
                    out.writeInt(units[i].intellect);
                    out.writeInt(units[i].spirit);
                    out.writeInt(units[i].luck);
                    out.writeInt(units[i].nextExp);

                    int k;
                    // Skill levels carry no count prefix. The reader uses its own
                    // levels.length, so both sides must agree on the array size.
                    for (k = 0; k < units[i].levels.length; ++k)
                    {
                        out.writeInt(units[i].levels[k]);
                    }

                    out.writeInt(units[i].equipCandidates.size());

                    Equipment item;
                    for (k = 0; k < units[i].equipCandidates.size(); ++k)
                    {
                        item = (Equipment)units[i].equipCandidates.elementAt(k);
                        out.writeShort(item.defIndex);
                        out.writeBoolean(item.equipped);
                        out.writeInt(item.uid);
                    }

                    // number of occupied equipment slots
                    k = 0;

                    // The first pass counts the non-null slots so the count can be written before
                    // the entries. Each entry then carries its slot index j, which keeps the gaps
                    // between occupied slots.
                    for (j = 0; j < units[i].equipSlots.length; ++j)
                    {
                        if (units[i].equipSlots[j] != null)
                        {
                            ++k;
                        }
                    }

                    out.writeInt(k);

                    for (j = 0; j < units[i].equipSlots.length; ++j)
                    {
                        if (units[i].equipSlots[j] != null)
                        {
                            item = units[i].equipSlots[j];
                            out.writeInt(j);
                            out.writeShort(item.defIndex);
                            out.writeBoolean(item.equipped);
                            out.writeInt(item.uid);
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
                Goods goods = inventory.items[i];
                out.writeShort(goods.id);
                out.writeByte(goods.count);
            }

            out.writeShort(tasks.length);

            for (i = 0; i < tasks.length; ++i)
            {
                Quest effect = tasks[i];
                out.writeBoolean(effect.accepted);
                out.writeBoolean(effect.completed);
                out.writeByte(effect.type);
                out.writeInt(effect.progress);
                out.writeShort(effect.targetId);
            }

            out.writeInt(activeTask);
            out.writeBoolean(taskActive);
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

            in = new DataInputStream(new ByteArrayInputStream(record));
            stageIndex = in.readInt();
            // saveGame stores the leader's position in these two slots.
            leaderX = in.readInt();
            leaderY = in.readInt();
            coins = in.readInt();
            points = in.readInt();
            // This is the party count, written before the ownedEquipment count. The party's slot values
            // themselves come after the ownedEquipment items.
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
            ownedEquipment.removeAllElements();
            i = in.readInt();

            int j;

            for (j = 0; j < i; ++j)
            {
                item = new Equipment();
                item.defIndex = in.readShort();
                item.equipped = in.readBoolean();
                item.uid = in.readInt();
                ownedEquipment.addElement(item);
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
                        units[unit].id = in.readInt();
                        units[unit].level = in.readInt();
                        units[unit].exp = in.readInt();
                        units[unit].hp = in.readInt();
                        units[unit].maxHp = in.readInt();
                        units[unit].mp = in.readInt();
                        units[unit].maxMp = in.readInt();
                        units[unit].strength = in.readInt();
                        units[unit].agility = in.readInt();
                        units[unit].dexterity = in.readInt();
                        units[unit].intellect = in.readInt();
                        units[unit].spirit = in.readInt();
                        units[unit].luck = in.readInt();
                        units[unit].nextExp = in.readInt();

                        for (count = 0; count < units[unit].levels.length; ++count)
                        {
                            units[unit].levels[count] = in.readInt();
                        }

                        count = in.readInt();

                        for (k = 0; k < count; ++k)
                        {
                            gear = new Equipment();
                            gear.defIndex = in.readShort();
                            gear.equipped = in.readBoolean();
                            gear.uid = in.readInt();
                            units[unit].equipCandidates.addElement(gear);
                        }

                        count = in.readInt();

                        for (k = 0; k < count; ++k)
                        {
                            int slot = in.readInt();
                            gear = new Equipment();
                            gear.defIndex = in.readShort();
                            gear.equipped = in.readBoolean();
                            gear.uid = in.readInt();
                            // The slot index comes from the record and is used without a range
                            // check. A value outside equipSlots.length throws, and the load falls
                            // into the catch.
                            units[unit].equipSlots[slot] = gear;
                        }

                        // Stats are recalculated after the saved values and equipment are applied.
                        // Some of the fields read above may therefore be replaced by derived
                        // values.
                        recalcStats(unit, false);
                    }
                    else
                    {
                        units[unit] = new Hero();
                        units[unit].id = in.readInt();
                        units[unit].level = in.readInt();
                        units[unit].exp = in.readInt();
                        units[unit].hp = in.readInt();
                        units[unit].maxHp = in.readInt();
                        units[unit].mp = in.readInt();
                        units[unit].maxMp = in.readInt();
                        units[unit].strength = in.readInt();
                        units[unit].agility = in.readInt();
                        units[unit].dexterity = in.readInt();
                        units[unit].intellect = in.readInt();
                        units[unit].spirit = in.readInt();
                        units[unit].luck = in.readInt();
                        units[unit].nextExp = in.readInt();

                        for (count = 0; count < units[unit].levels.length; ++count)
                        {
                            units[unit].levels[count] = in.readInt();
                        }

                        count = in.readInt();

                        for (k = 0; k < count; ++k)
                        {
                            gear = new Equipment();
                            gear.defIndex = in.readShort();
                            gear.equipped = in.readBoolean();
                            gear.uid = in.readInt();
                            units[unit].equipCandidates.addElement(gear);
                        }

                        count = in.readInt();

                        for (k = 0; k < count; ++k)
                        {
                            int slot = in.readInt();
                            gear = new Equipment();
                            gear.defIndex = in.readShort();
                            gear.equipped = in.readBoolean();
                            gear.uid = in.readInt();
                            units[unit].equipSlots[slot] = gear;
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
                n = ((Hero)entries.elementAt(j)).id;

                // Each equipped item is passed to swapEquipment for its party member by party
                // index j. This runs after all units are loaded so that every equipped entry
                // exists.
                for (int slot = 0; slot < units[n].equipSlots.length; ++slot)
                {
                    if (units[n].equipSlots[slot] != null)
                    {
                        swapEquipment(j, units[n].equipSlots[slot], null);
                    }
                }
            }

            // The old inventory is cleared before it is replaced, because a fresh Inventory is
            // created right after.
            inventory.clear();
            inventory = new Inventory();
            j = in.readShort();

            for (n = 0; n < j; ++n)
            {
                short goodsId = in.readShort();
                byte amount = in.readByte();

                // Goods are re-added one at a time, quantity times. The quantity is then set back
                // to the saved total, so a saved quantity of 3 leaves quantity 3 rather than
                // depending on add().
                for (int q = 0; q < amount; ++q)
                {
                    inventory.addItem(goodsId);
                    inventory.find(goodsId).count = amount;
                }
            }

            n = in.readShort();

            // The saved count is used as the number of tasks to fill. If it exceeds the current
            // tasks array, the read throws.
            for (int e = 0; e < n; ++e)
            {
                Quest effect = tasks[e];
                effect.accepted = in.readBoolean();
                effect.completed = in.readBoolean();
                effect.type = in.readByte();
                effect.progress = in.readInt();
                effect.targetId = in.readShort();
            }

            activeTask = in.readInt();
            taskActive = in.readBoolean();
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
            // empty nothing is deleted.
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
            }
            store.closeRecordStore();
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
     * Sets up the screen belonging to page. leavePage tears down that same page's
     * resources.
     */
    private void enterPage(byte page)
    {
        switch (page)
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
                rebuild();
                break;
            case 13:
                stopTrack(musicTrack, false);
                loadImage(54);
                particles.removeAllElements();
                // Builds a random count of Message objects. Judging by the ranges, they start
                // below the 240-pixel-high screen (y 320..350) with speeds 4..7.
                int count = randomInRange(0, 6, 10);

                for (int i = 0; i < count; ++i)
                {
                    Message particle = new Message();
                    particle.x = randomInRange(0, 0, 235);
                    particle.y = randomInRange(0, 320, 350);
                    particle.speed = randomInRange(0, 4, 7);
                    particle.kind = randomInRange(0, 0, 3);
                    particles.addElement(particle);
                }

                break;
            case 14:
            case 23:
                break;
            case 25:
                systemMenuIndex = 0;
                break;
            case 28:
                startBattle();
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
     * Releases what enterPage loaded for the same state id, then requests garbage collection
     * after every change.
     */
    private void leavePage(int stateId)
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
                clearImageSlot(54);
                clearImageSlot(23);
                clearImageSlot(24);
                clearImageSlot(25);
                break;
            case 25:
                leaveGame();
                break;
            case 28:
                if (battleScreen != null)
                {
                    battleScreen.releaseResources();
                    battleScreen = null;
                }

                if (Sprite.team[0] != null)
                {
                    setFocusTarget(Sprite.team[0], true);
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
        fillScreen(graphics, 0);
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
        titleTransition = 0;
        downArrowBob = 0;
        upArrowBob = 0;
        animTick = 0;
        titleScene = new Scene();
        titleScene.setBackground(loadImage(2));
        loadImage(6);
        loadImage(7);
        loadImage(8);
        loadImage(9);
        loadImage(1);
        playTrack(0, -1);
    }

    private void exitTitle()
    {
        clearImageSlot(6);
        clearImageSlot(7);
        clearImageSlot(8);
        clearImageSlot(9);
        clearImageSlot(1);
        clearImageSlot(2);
        clearImageSlot(3);
        clearImageSlot(4);
        titleScene = null;
        background = null;
        freeResources();
    }

    // Leaving the title: its music stops and what exitTitle let go is collected.
    private void freeResources() {
        stopCurrentTrack();
        System.gc();
    }

    private void paintTitle(Graphics graphics)
    {
        fillScreen(graphics, 0);
        animTick++;
        // Both frames cycle through 0..2. animTick is reset above 100, so the values stay small.
        upArrowBob = animTick % 3;
        downArrowBob = animTick % 3;

        if (animTick > 100)
        {
            animTick = 0;
        }

        graphics.drawImage(loadImage(1), 0, 0, 0);
        titleScene.paint(graphics);
        titleScene.advance();
        graphics.drawImage(loadImage(3), 0, 240 - loadImage(3).getHeight(), 0);

        // The transition begins once titleTransition is set to 1. While it stays under 154, it moves 25
        // per frame, sliding image 6 left.
        if (titleTransition >= 1 && titleTransition < 154)
        {
            titleTransition += 25;
        }

        graphics.drawImage(loadImage(6), 70 - titleTransition, 195, 0);
        graphics.drawImage(loadImage(7), 103, 180, 0);
        graphics.drawImage(loadImage(4), (320 - loadImage(4).getWidth()) / 2, 5, 0);
        drawFrame(graphics, titleIndex, loadImage(9), 123, 204, 0, 0, 74, 15);
        drawFrame(graphics, 0, loadImage(8), 148, 187 - upArrowBob, 0, 0, 23, 7);
        drawFrame(graphics, 0, loadImage(8), 148, 230 + downArrowBob, 1, 0, 23, 7);

        // horizontal white line growing across the screen
        if (titleTransition >= 154 && titleTransition - 154 < 240)
        {
            if (titleTransition - 154 < 30)
            {
                titleTransition += 10;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 119, 40, 2);
            }
            else if (titleTransition - 154 < 170)
            {
                titleTransition += 130;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 119, 170, 2);
            }
            else
            {
                titleTransition += 70;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 119, 320, 2);
            }
        }

        // black bars closing in from the middle
        if (titleTransition - 154 >= 240 && titleTransition - 154 - 240 <= 160)
        {
            if (titleTransition - 154 - 240 < 30)
            {
                titleTransition += 30;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 90, 320, 30);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 120, 320, 30);
                return;
            }

            if (titleTransition - 154 - 240 < 120)
            {
                titleTransition += 90;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 320, 120);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 120, 320, 120);
                return;
            }

            titleTransition += 40;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 320, 120);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 120, 320, 120);
        }
    }

    private void updateTitle()
    {
        // Input is read only while the transition is idle, that is, while titleTransition is 0.
        if (titleTransition == 0)
        {
            if (isKeyPressed(260))
            {
                // Moving left wraps titleIndex from 0 around to titleItemCount - 1. Moving right wraps
                // through the modulo, so titleIndex stays in 0..titleItemCount-1.
                if (--titleIndex < 0)
                {
                    titleIndex = titleItemCount - 1;
                }
            }
            else if (isKeyPressed(2056))
            {
                titleIndex = (titleIndex + 1) % titleItemCount;
            }
            else if (isKeyPressed(176))
            {
                titleTransition = 1;
            }
        }
        else if (titleTransition - 154 - 240 > 160)
        {
            // transition finished, act on the selected menu entry
            switch (titleIndex)
            {
                case 0:
                    newGame = true;
                    loadTables = true;
                    dirty = true;

                    // An existing save does not start a new game straight away. It sets
                    // confirmOverwrite and waits for confirmation instead.
                    if (hasSaveRecords())
                    {
                        confirmOverwrite = true;
                        break;
                    }

                    startPhase((byte)10, 7);
                    break;
                case 1:
                    if (hasSaveRecords())
                    {
                        loadFromSave = true;
                        newGame = false;
                    }
                    else
                    {
                        newGame = true;
                    }

                    dirty = true;
                    loadTables = true;
                    startPhase((byte)10, 7);
                    break;
                case 2:
                    Main.exiting = true;
                    quitting = true;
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

            titleTransition = 0;
            downArrowBob = 0;
            upArrowBob = 0;
            animTick = 0;
        }
    }

    /**
     * Rebuilds the current stage. Tables, the save and settings are loaded first if their flags
     * are set, and a newGame reset happens before any scene data is read. Then buffers,
     * animations and map layers are prepared, actors are restored, and the party is reassigned.
     */
    private void rebuild() {
        if (loadTables) {
            loadEquipTable();
            loadGoodsTable();
            loadTaskTable();
            loadSkills();
            loadNpcs();
            loadRoles();
            loadForgeRecipes();
        }
        if (loadFromSave) {
            loadGame();
        }
        if (dirty) {
            loadSettings();
        }
        if (newGame) {
            // The inner bounds come from row 0, so the code assumes every row has the same length.
            for (int i = 0; i < explored.length; i++) {
                for (int j = 0; j < explored[0].length; j++) {
                    explored[i][j] = false;
                }
            }
            for (int i = 0; i < blocked.length; i++) {
                for (int j = 0; j < blocked[0].length; j++) {
                    blocked[i][j] = false;
                }
            }
            // The reset values are: no active task, stage 0, no stored position, and 50000 coins
            // added.
            activeTask = -1;
            taskActive = false;
            stageIndex = 0;
            leaderX = -1;
            leaderY = -1;
            initItemTable();
            addCoins(50000, false);
        }
        // The back buffer is always 320 by 240 here, whatever the screen size.
        backBuffer = Image.createImage(320, 240);
        graphics = backBuffer.getGraphics();
        initSprites();
        loadSceneData(stageIndex);
        // The order matters. Scripts, animations, the frame list and images all depend on the tile
        // table parsed just before.
        int offset = parseTileTable();
        int count = 0;
        loadScriptData(parseAnimGroups(offset));
        loadAnimations(animIds);
        buildFrameList(animIds);
        loadAnimImages(flatFrames);
        loadLayers(0, stageIndex);
        initMap();
        drawCount = 0;
        activeSprites = 0;
        // Saved sprite state is reset unless command 28 is pending
        if (previousState != 28) {
            savedScriptIds = new int[spriteCount];
            savedFlags = new int[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                savedScriptIds[i] = -1;
                savedFlags[i] = 0;
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            actorList[i].setIndex(i);
            actorList[i].reset();
            // A saved target of -1 means nothing was saved for this actor, and type 2 actors never
            // get their saved state back. Only in that case are the position and baseY taken from
            // savedX/savedBaseY at the same index, so those arrays must hold at least spriteCount
            // entries.
            if (savedScriptIds[i] != -1 && actorList[i].type != 2) {
                actorList[i].scriptId = savedScriptIds[i];
                actorList[i].x = savedX[i];
                actorList[i].y = savedBaseY[i];
                actorList[i].baseY = actorList[i].y;
            }
            if (actorList[i].type == 121) {
                // The column into explored is the last decimal digit of the actor's index. For
                // example, actors 3, 13 and 213 all read column 3, so different actors can share
                // one flag.
                if (explored[stageIndex][unitDigit(String.valueOf(i))]) {
                    actorList[i].setFlag(8, true);
                    actorList[i].setMode(2, true);
                }
            } else if (actorList[i].type == 122) {
                if (explored[stageIndex][unitDigit(String.valueOf(i))]) {
                    actorList[i].setFlag(8, true);
                    actorList[i].setMode(2, true);
                }
            } else if (actorList[i].type == 123) {
                if (explored[stageIndex][unitDigit(String.valueOf(i))]) {
                    actorList[i].setFlag(8, true);
                    actorList[i].setFlag(16, true);
                }
            } else if (actorList[i].type == 124) {
                // Type 124 checks blocked rather than explored, using the same last-digit column.
                if (blocked[stageIndex][unitDigit(String.valueOf(i))]) {
                    actorList[i].setFlag(8, true);
                    actorList[i].setFlag(16, true);
                }
            }
            collectVisibleSprite(i);
            activeSprites++;
        }
        for (int i = 0; i < spriteCount; i++) {
            // Types 4 to 7 map to hero id 0 to 3. The actor follows the party leader once for each
            // matching entry that lacks flag 8, so duplicate entries cause repeated follow calls.
            if (actorList[i].type == 4 || actorList[i].type == 5 || actorList[i].type == 6 || actorList[i].type == 7) {
                if (actorList[i].type == 4) {
                    for (int j = 0; j < entries.size(); j++) {
                        if (((Hero) entries.elementAt(j)).id == 0 && !actorList[i].hasFlag(8)) {
                            actorList[i].follow(Sprite.team[0]);
                        }
                    }
                }
                if (actorList[i].type == 5) {
                    for (int j = 0; j < entries.size(); j++) {
                        if (((Hero) entries.elementAt(j)).id == 1 && !actorList[i].hasFlag(8)) {
                            actorList[i].follow(Sprite.team[0]);
                        }
                    }
                }
                if (actorList[i].type == 6) {
                    for (int j = 0; j < entries.size(); j++) {
                        if (((Hero) entries.elementAt(j)).id == 2 && !actorList[i].hasFlag(8)) {
                            actorList[i].follow(Sprite.team[0]);
                        }
                    }
                }
                if (actorList[i].type == 7) {
                    for (int j = 0; j < entries.size(); j++) {
                        if (((Hero) entries.elementAt(j)).id == 3 && !actorList[i].hasFlag(8)) {
                            actorList[i].follow(Sprite.team[0]);
                        }
                    }
                }
            }
            // A leaderMode of -1 leaves the status of party actors unchanged. Any other value
            // is set as a status on each matching actor that lacks flag 8.
            if (leaderMode != -1) {
                if (actorList[i].type == 4 || actorList[i].type == 5 || actorList[i].type == 6 || actorList[i].type == 7) {
                    if (actorList[i].type == 4) {
                        for (int j = 0; j < entries.size(); j++) {
                            if (((Hero) entries.elementAt(j)).id == 0 && !actorList[i].hasFlag(8)) {
                                actorList[i].setMode(leaderMode, true);
                            }
                        }
                    }
                    if (actorList[i].type == 5) {
                        for (int j = 0; j < entries.size(); j++) {
                            if (((Hero) entries.elementAt(j)).id == 1 && !actorList[i].hasFlag(8)) {
                                actorList[i].setMode(leaderMode, true);
                            }
                        }
                    }
                    if (actorList[i].type == 6) {
                        for (int j = 0; j < entries.size(); j++) {
                            if (((Hero) entries.elementAt(j)).id == 2 && !actorList[i].hasFlag(8)) {
                                actorList[i].setMode(leaderMode, true);
                            }
                        }
                    }
                    if (actorList[i].type == 7) {
                        for (int j = 0; j < entries.size(); j++) {
                            if (((Hero) entries.elementAt(j)).id == 3 && !actorList[i].hasFlag(8)) {
                                actorList[i].setMode(leaderMode, true);
                            }
                        }
                    }
                }
            }
            // Type 4 always becomes the party leader. Types 5 to 7 replace slots 1 to 3 only when
            // an entry with that role exists and the slot is already in use. After a load,
            // units[n] is checked for this; otherwise Sprite.team[n] is checked.
            switch (actorList[i].type) {
                case 4:
                    Sprite.team[0] = actorList[i];
                    break;
                case 5:
                    for (int j = 0; j < entries.size(); j++) {
                        if (((Hero) entries.elementAt(j)).id == 1) {
                            if (loadFromSave) {
                                if (units[1] != null) {
                                    Sprite.team[1] = actorList[i];
                                }
                            } else {
                                if (Sprite.team[1] != null) {
                                    Sprite.team[1] = actorList[i];
                                }
                            }
                        }
                    }
                    break;
                case 6:
                    for (int j = 0; j < entries.size(); j++) {
                        if (((Hero) entries.elementAt(j)).id == 2) {
                            if (loadFromSave) {
                                if (units[2] != null) {
                                    Sprite.team[2] = actorList[i];
                                }
                            } else {
                                if (Sprite.team[2] != null) {
                                    Sprite.team[2] = actorList[i];
                                }
                            }
                        }
                    }
                    break;
                case 7:
                    for (int j = 0; j < entries.size(); j++) {
                        if (((Hero) entries.elementAt(j)).id == 3) {
                            if (loadFromSave) {
                                if (units[3] != null) {
                                    Sprite.team[3] = actorList[i];
                                }
                            } else {
                                if (Sprite.team[3] != null) {
                                    Sprite.team[3] = actorList[i];
                                }
                            }
                        }
                    }
                    break;
            }
        }
        // A stored position of (-1, -1) means none was kept. The party leader is only moved when
        // both coordinates are set. Otherwise it takes its position from a type 4 actor. This runs
        // once the loop above has made this stage's type 4 actor the leader.
        if (leaderX != -1 && leaderY != -1) {
            Sprite.team[0].x = leaderX;
            Sprite.team[0].y = leaderY;
            Sprite.team[0].baseY = Sprite.team[0].y;
        }
        for (int i = 0; i < spriteCount; i++) {
            if (leaderX == -1 && leaderY == -1) {
                if (actorList[i].type == 4) {
                    Sprite.team[0].x = actorList[i].x;
                    Sprite.team[0].y = actorList[i].baseY;
                    // x comes from the actor, but y is taken from the actor's baseY and baseY from
                    // its y, so the two values are swapped here.
                    Sprite.team[0].baseY = actorList[i].y;
                }
            }
        }
        // Entries are rebuilt from the party only after a reset. This must run after the slot
        // assignment above so the new actors are the ones spawned.
        if (newGame) {
            entries.removeAllElements();
            for (int i = 0; i < Sprite.team.length; i++) {
                if (Sprite.team[i] != null) {
                    joinParty(Sprite.team[i]);
                }
            }
        }
        // Any party slot without a matching unit type is cleared. This can null Sprite.team[0], which is
        // then passed to setFocusTarget.
        for (int i = 0; i < Sprite.team.length; i++) {
            if (!inParty(i)) {
                Sprite.team[i] = null;
            }
        }
        bossSprite = createSprite(120, 0, false);
        effectSprite = createSprite(131, 0, false);
        scriptCameraX = 0;
        scriptCameraY = 0;
        setFocusTarget(Sprite.team[0], true);
        // The stage's own script starts on entry, but not again on the return from a battle.
        if (previousState != 28) {
            Sprite.runScript(-1);
        }
        // The one-shot request flags are cleared only at the end, because the steps above read
        // loadFromSave and newGame several times.
        newGame = false;
        loadFromSave = false;
        dirty = false;
        loadTables = false;
        controlEnabled = true;
        confirmOverwrite = false;
    }

    // Returns the last digit of a number with up to three digits, 0 for longer strings
    public static int unitDigit(String s) {
        int digit = 0;
        int value = 0;
        switch (s.length()) {
            case 1:
                digit = Integer.parseInt(s);
                break;
            case 2:
                value = Integer.parseInt(s);
                digit = value - (value / 10) * 10;
                break;
            case 3:
                value = Integer.parseInt(s);
                digit = value - (value / 100) * 100;
                if (digit > 9) {
                    digit -= (digit / 10) * 10;
                }
                break;
        }
        return digit;
    }

    /**
     * Collects the frames of every listed animation whose flag bit 1 is clear, in list order. The
     * first pass sizes the array exactly and the second fills it, so both passes must use the same
     * test.
     */
    public static short[] flattenFrames(short[] array) {
        int total = 0;
        for (int i = 0; i < array.length; i++) {
            Animation animation;
            if (((animation = animations[array[i]]).flags & 1) == 0) {
                total += animation.frames.length;
            }
        }
        short[] result = new short[total];
        // pos starts at -1 because it is pre-incremented before each write.
        int pos = -1;
        for (int i = 0; i < array.length; i++) {
            Animation animation;
            if (((animation = animations[array[i]]).flags & 1) == 0) {
                for (int j = 0; j < animation.frames.length; j++) {
                    result[++pos] = (short) animation.frames[j];
                }
            }
        }
        return result;
    }

    /**
     * Applies one step of a stat boost for the hero's id, with a fixed amount per role and
     * stat. Decrease uses the same amount so the two cancel out. A stat or hero id outside 0 to 7
     * and 0 to 3 does nothing.
     */
    private static void applyStatBoost(Hero hero, int stat, int count, boolean notify, boolean increase) {
        switch (stat) {
            case 0:
                switch (hero.id) {
                    case 0:
                        if (increase) {
                            hero.strength += 16;
                        } else {
                            hero.strength -= 16;
                        }

                        // Only one step is applied, but the message shows the step times count.
                        // For example, role 0 strength with a count of 3 adds 16 and reports 48.
                        // The caller is expected to call once per step and notify only on the last
                        // one.
                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u529B\u91CF" + String.valueOf(16 * count));
                        return;
                    case 1:
                        if (increase) {
                            hero.strength += 32;
                        } else {
                            hero.strength -= 32;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u529B\u91CF" + String.valueOf(32 * count));
                        return;
                    case 2:
                        if (increase) {
                            hero.strength += 8;
                        } else {
                            hero.strength -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u529B\u91CF" + String.valueOf(8 * count));
                        return;
                    case 3:
                        if (increase) {
                            hero.strength += 8;
                        } else {
                            hero.strength -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u529B\u91CF" + String.valueOf(8 * count));
                        return;
                    default:
                        return;
                }
            case 1:
                switch (hero.id) {
                    case 0:
                        if (increase) {
                            hero.agility += 24;
                        } else {
                            hero.agility -= 24;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u6280\u5DE7" + String.valueOf(24 * count));
                        return;
                    case 1:
                        if (increase) {
                            hero.agility += 24;
                        } else {
                            hero.agility -= 24;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u6280\u5DE7" + String.valueOf(24 * count));
                        return;
                    case 2:
                        if (increase) {
                            hero.agility += 16;
                        } else {
                            hero.agility -= 16;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u6280\u5DE7" + String.valueOf(16 * count));
                        return;
                    case 3:
                        if (increase) {
                            hero.agility += 8;
                        } else {
                            hero.agility -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u6280\u5DE7" + String.valueOf(8 * count));
                        return;
                    default:
                        return;
                }
            case 2:
                switch (hero.id) {
                    case 0:
                        if (increase) {
                            hero.dexterity += 16;
                        } else {
                            hero.dexterity -= 16;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u901F\u5EA6" + String.valueOf(16 * count));
                        return;
                    case 1:
                        if (increase) {
                            hero.dexterity += 8;
                        } else {
                            hero.dexterity -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u901F\u5EA6" + String.valueOf(8 * count));
                        return;
                    case 2:
                        if (increase) {
                            hero.dexterity += 24;
                        } else {
                            hero.dexterity -= 24;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u901F\u5EA6" + String.valueOf(24 * count));
                        return;
                    case 3:
                        if (increase) {
                            hero.dexterity += 8;
                        } else {
                            hero.dexterity -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u901F\u5EA6" + String.valueOf(8 * count));
                        return;
                    default:
                        return;
                }
            case 3:
                switch (hero.id) {
                    case 0:
                        if (increase) {
                            // Hit-point and mana limits go through addMaxHp and addMaxMp instead
                            // of a direct field change, with negative amounts used to undo.
                            hero.addMaxHp(480);
                        } else {
                            hero.addMaxHp(-480);
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u751F\u547D\u4E0A\u9650" + String.valueOf(480 * count));
                        return;
                    case 1:
                        if (increase) {
                            hero.addMaxHp(560);
                        } else {
                            hero.addMaxHp(-560);
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u751F\u547D\u4E0A\u9650" + String.valueOf(560 * count));
                        return;
                    case 2:
                        if (increase) {
                            hero.addMaxHp(400);
                        } else {
                            hero.addMaxHp(-400);
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u751F\u547D\u4E0A\u9650" + String.valueOf(400 * count));
                        return;
                    case 3:
                        if (increase) {
                            hero.addMaxHp(360);
                        } else {
                            hero.addMaxHp(-360);
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u751F\u547D\u4E0A\u9650" + String.valueOf(360 * count));
                        return;
                    default:
                        return;
                }
            case 4:
                switch (hero.id) {
                    case 0:
                        if (increase) {
                            hero.intellect += 8;
                        } else {
                            hero.intellect -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u5FC3\u6CD5" + String.valueOf(8 * count));
                        return;
                    case 1:
                        if (increase) {
                            hero.intellect += 8;
                        } else {
                            hero.intellect -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u5FC3\u6CD5" + String.valueOf(8 * count));
                        return;
                    case 2:
                        if (increase) {
                            hero.intellect += 16;
                        } else {
                            hero.intellect -= 16;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u5FC3\u6CD5" + String.valueOf(16 * count));
                        return;
                    case 3:
                        if (increase) {
                            hero.intellect += 24;
                        } else {
                            hero.intellect -= 24;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u5FC3\u6CD5" + String.valueOf(24 * count));
                        return;
                    default:
                        return;
                }
            case 5:
                switch (hero.id) {
                    case 0:
                        if (increase) {
                            hero.spirit += 8;
                        } else {
                            hero.spirit -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u7CBE\u795E" + String.valueOf(8 * count));
                        return;
                    case 1:
                        if (increase) {
                            hero.spirit += 8;
                        } else {
                            hero.spirit -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u7CBE\u795E" + String.valueOf(8 * count));
                        return;
                    case 2:
                        if (increase) {
                            hero.spirit += 16;
                        } else {
                            hero.spirit -= 16;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u7CBE\u795E" + String.valueOf(16 * count));
                        return;
                    case 3:
                        if (increase) {
                            hero.spirit += 24;
                        } else {
                            hero.spirit -= 24;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u7CBE\u795E" + String.valueOf(24 * count));
                        return;
                    default:
                        return;
                }
            case 6:
                switch (hero.id) {
                    case 0:
                        if (increase) {
                            hero.luck += 16;
                        } else {
                            hero.luck -= 16;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u8FD0\u6C14" + String.valueOf(16 * count));
                        return;
                    case 1:
                        if (increase) {
                            hero.luck += 8;
                        } else {
                            hero.luck -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u8FD0\u6C14" + String.valueOf(8 * count));
                        return;
                    case 2:
                        if (increase) {
                            hero.luck += 8;
                        } else {
                            hero.luck -= 8;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u8FD0\u6C14" + String.valueOf(8 * count));
                        return;
                    case 3:
                        if (increase) {
                            hero.luck += 16;
                        } else {
                            hero.luck -= 16;
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u8FD0\u6C14" + String.valueOf(16 * count));
                        return;
                    default:
                        return;
                }
            case 7:
                switch (hero.id) {
                    case 0:
                        if (increase) {
                            hero.addMaxMp(120);
                        } else {
                            hero.addMaxMp(-120);
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u6CD5\u529B\u4E0A\u9650" + String.valueOf(120 * count));
                        return;
                    case 1:
                        if (increase) {
                            hero.addMaxMp(80);
                        } else {
                            hero.addMaxMp(-80);
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u6CD5\u529B\u4E0A\u9650" + String.valueOf(80 * count));
                        return;
                    case 2:
                        if (increase) {
                            hero.addMaxMp(160);
                        } else {
                            hero.addMaxMp(-160);
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u6CD5\u529B\u4E0A\u9650" + String.valueOf(160 * count));
                        return;
                    case 3:
                        if (increase) {
                            hero.addMaxMp(240);
                        } else {
                            hero.addMaxMp(-240);
                        }

                        if (!notify) {
                            return;
                        }

                        addMessage(characterNames[hero.id] + "\u5171\u63D0\u5347\u6CD5\u529B\u4E0A\u9650" + String.valueOf(240 * count));
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Wraps the text in a new Message and appends it to the shared event queue. The text must not
     * be null, since equals is called on it.
     */
    public static void addMessage(String text) {
        Message message = new Message();
        if (text.equals("\u91D1\u94B1\u4E0D\u8DB3.5\u952E\u7EE7\u7EED")) {
            text = "\u91D1\u94B1\u4E0D\u8DB3.5\u952E\u7EE7\u7EED";
        }

        message.text = text;
        captionQueue.addElement(message);
    }

    private static Skill findSlotSkill(int heroIndex, int slot) {
        // returns the last skill with a non-zero id that belongs to the given branch slot
        Skill bestItem = null;
        // Scans every entry rather than stopping at the first match, so when several skills share
        // a branch the one listed last wins. Branch values are 1-based, so slot 0 matches branch
        // 1; a skill with id 0 is never returned, and null comes back when nothing matches.
        for (int i = 0; i < realms[units[heroIndex].id].skillEntries.length; i++) {
            if (skills[realms[units[heroIndex].id].skillEntries[i][0]].branch - 1 == slot
                    && skills[realms[units[heroIndex].id].skillEntries[i][0]].id != 0) {
                bestItem = skills[realms[units[heroIndex].id].skillEntries[i][0]];
            }
        }
        return bestItem;
    }

    /**
     * Also scans every entry, so the required level returned is that of the last entry in the
     * slot. Unlike findSlotSkill, entries with id 0 still count here, so the two can disagree about
     * whether a slot is filled.
     */
    private static int findSlotLevel(int heroIndex, int slot) {
        // returns the required level of the last skill in the given branch slot,
        // else -1 if the slot has none
        int requiredLevel = -1;
        for (int i = 0; i < realms[units[heroIndex].id].skillEntries.length; i++) {
            if (skills[realms[units[heroIndex].id].skillEntries[i][0]].branch - 1 == slot) {
                // Column 1 of a skill entry is the level threshold, and column 0 is the index into
                // the skills table.
                requiredLevel = realms[units[heroIndex].id].skillEntries[i][1];
            }
        }
        return requiredLevel;
    }

    /**
     * Skills are only ever appended, never removed, so calling this repeatedly is harmless.
     * Entries with id 0 are always skipped. The list is re-sorted by rank once at the end, not
     * after each add.
     */
    private static void learnSkills(int heroIndex, boolean notify) {
        // adds every skill the hero now qualifies for to its skill list;
        // branch 0 skills depend on the hero level, others on the branch level
        for (int i = 0; i < realms[units[heroIndex].id].skillEntries.length; i++) {
            if (skills[realms[units[heroIndex].id].skillEntries[i][0]].branch == 0) {
                if (realms[units[heroIndex].id].skillEntries[i][1] <= units[heroIndex].level) {
                    // With an empty list the duplicate check is skipped. The id check still
                    // applies, so a zero-id skill is not learned even as the first one.
                    if (units[heroIndex].skillList.size() == 0) {
                        if (skills[realms[units[heroIndex].id].skillEntries[i][0]].id != 0)
                        {
                            units[heroIndex].skillList.addElement(skills[realms[units[heroIndex].id].skillEntries[i][0]]);
                            if (notify) {
                                addMessage(characterNames[units[heroIndex].id]
                                        + "领悟" + skills[realms[units[heroIndex].id].skillEntries[i][0]].name);
                            }
                        }
                    } else if (findSkillId(units[heroIndex].skillList,
                            skills[realms[units[heroIndex].id].skillEntries[i][0]].id) == -1 && skills[realms[units[heroIndex].id].skillEntries[i][0]].id != 0) {
                        units[heroIndex].skillList.addElement(skills[realms[units[heroIndex].id].skillEntries[i][0]]);
                        if (notify) {
                            addMessage(characterNames[units[heroIndex].id]
                                    + "领悟" + skills[realms[units[heroIndex].id].skillEntries[i][0]].name);
                        }
                    }
                }
            } else
            {
                // For non-zero branches the threshold is compared against branchLevels at index
                // branch - 1. A branch value larger than the branchLevels array would throw an
                // out-of-bounds exception.
                if (realms[units[heroIndex].id].skillEntries[i][1]
                        <= units[heroIndex].levels[skills[realms[units[heroIndex].id].skillEntries[i][0]].branch - 1]) {
                    if (units[heroIndex].skillList.size() == 0) {
                        if (skills[realms[units[heroIndex].id].skillEntries[i][0]].id != 0)
                        {
                            units[heroIndex].skillList.addElement(skills[realms[units[heroIndex].id].skillEntries[i][0]]);
                            if (notify) {
                                addMessage(characterNames[units[heroIndex].id]
                                        + "领悟" + skills[realms[units[heroIndex].id].skillEntries[i][0]].name);
                            }
                        }
                    } else
                    {
                        if (findSkillId(units[heroIndex].skillList,
                                skills[realms[units[heroIndex].id].skillEntries[i][0]].id) == -1 && skills[realms[units[heroIndex].id].skillEntries[i][0]].id != 0) {
                            units[heroIndex].skillList.addElement(skills[realms[units[heroIndex].id].skillEntries[i][0]]);
                            if (notify) {
                                addMessage(characterNames[units[heroIndex].id]
                                        + "领悟" + skills[realms[units[heroIndex].id].skillEntries[i][0]].name);
                            }
                        }
                    }
                }
            }
        }
        // Sorting happens after every pass, so callers always see the list ordered by rank,
        // including any skills added earlier.
        sortByRank(units[heroIndex].skillList);
    }

    /**
     * Unlike learnSkills, this reads skill entries from the npcInfos table and ignores every skill
     * with a non-zero branch. It sends no messages and does not sort the list.
     */
    public static void learnEnemySkills(Hero hero) {
        // adds the branch 0 skills the unit's level allows to its skill list
        for (int i = 0; i < npcInfos[hero.id].skillEntries.length; i++) {
            if (skills[npcInfos[hero.id].skillEntries[i][0]].branch == 0) {
                if (npcInfos[hero.id].skillEntries[i][1] <= hero.level) {
                    if (hero.skillList.size() == 0) {
                        if (skills[npcInfos[hero.id].skillEntries[i][0]].id != 0) {
                            hero.skillList.addElement(skills[npcInfos[hero.id].skillEntries[i][0]]);
                        }
                    } else if (findSkillId(hero.skillList, skills[npcInfos[hero.id].skillEntries[i][0]].id) == -1 && skills[npcInfos[hero.id].skillEntries[i][0]].id != 0) {
                        hero.skillList.addElement(skills[npcInfos[hero.id].skillEntries[i][0]]);
                    }
                }
            }
        }
    }

    /**
     * This returns the matching id itself, not its position. Callers only compare the result with
     * -1, which works for every id except -1 itself. An empty list skips the loop and yields -1.
     */
    private static int findSkillId(Vector items, int id) {
        // returns the id when a skill with it is already in the list,
        // else -1
        int size;

        if ((size = items.size()) > 0) {
            for (int i = 0; i < size; i++) {
                if (((Skill) items.elementAt(i)).id == id) {
                    return id;
                }
            }
        }
        return -1;
    }

    /**
     * Creates the hero if the slot is empty, but leaves level, hp, mp and id untouched. Any
     * index outside 0 to 3 does nothing.
     */
    private static void setBaseStats(int index) {
        // resets the base stats of the given hero
        switch (index) {
            case 0:
                if (units[0] == null) {
                    units[0] = new Hero();
                }
                units[0].strength = 12;
                units[0].agility = 8;
                units[0].dexterity = 6;
                units[0].intellect = 2;
                units[0].spirit = 2;
                units[0].luck = 4;
                break;
            case 1:
                if (units[1] == null) {
                    units[1] = new Hero();
                }
                units[1].strength = 15;
                units[1].agility = 11;
                units[1].dexterity = 4;
                units[1].intellect = 1;
                units[1].spirit = 1;
                units[1].luck = 2;
                break;
            case 2:
                if (units[2] == null) {
                    units[2] = new Hero();
                }
                units[2].strength = 9;
                units[2].agility = 8;
                units[2].dexterity = 8;
                units[2].intellect = 2;
                units[2].spirit = 2;
                units[2].luck = 5;
                break;
            case 3:
                if (units[3] == null) {
                    units[3] = new Hero();
                }
                units[3].strength = 4;
                units[3].agility = 2;
                units[3].dexterity = 2;
                units[3].intellect = 12;
                units[3].spirit = 8;
                units[3].luck = 6;
                break;
        }
    }

    /**
     * The loop does not stop at the first hit; the result is the same, but the scan always covers
     * the whole list.
     */
    public static boolean inParty(int type) {
        // checks whether a unit of the given type is in the list
        boolean found = false;
        for (int i = 0; i < entries.size(); i++) {
            if (((Hero) entries.elementAt(i)).id == type) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Sprite types 4 to 7 map to hero slots 0 to 3. Starting level and exp are set only when the
     * hero is first created, so a returning hero keeps its level while its stats are reset to base
     * and regrown. Other sprite types add nothing.
     */
    private static void joinParty(Sprite sprite) {
        // sets up the hero that belongs to the sprite's type
        // and adds it to the unit list
        switch (sprite.type) {
            case 4:
                if (units[0] == null) {
                    units[0] = new Hero();
                    units[0].exp = 0;
                    units[0].level = 2;
                }
                units[0].id = 0;
                units[0].strength = 12;
                units[0].agility = 8;
                units[0].dexterity = 6;
                units[0].intellect = 2;
                units[0].spirit = 2;
                units[0].luck = 4;
                units[0].hp = 280;
                units[0].maxHp = 280;
                units[0].mp = 30;
                units[0].maxMp = 30;
                // Growth is applied with the full current level as the amount. For example, hero 0
                // at level 2 gets strength 12 + 2*2 = 16 and maxHp 280 + 2*60 = 400, but only
                // while loadFromSave is false.
                applyLevelGrowth(0, units[0].level, false);
                entries.addElement(units[0]);
                break;
            case 5:
                if (units[1] == null) {
                    units[1] = new Hero();
                    units[1].exp = 0;
                    units[1].level = 15;
                }
                units[1].id = 1;
                units[1].strength = 15;
                units[1].agility = 11;
                units[1].dexterity = 4;
                units[1].intellect = 1;
                units[1].spirit = 1;
                units[1].luck = 2;
                units[1].hp = 300;
                units[1].maxHp = 300;
                units[1].mp = 30;
                units[1].maxMp = 30;
                applyLevelGrowth(1, units[1].level, false);
                // Hero 1 is inserted at index 2 once the list has at least two units. This keeps a
                // fixed party order: hero 0 first, then the others inserted at index 1.
                if (entries.size() <= 1) {
                    entries.addElement(units[1]);
                } else {
                    // insertElementAt(…, 2) needs size >= 2, and the else branch only runs when
                    // size is greater than 1, so it cannot throw here.
                    entries.insertElementAt(units[1], 2);
                }
                break;
            case 6:
                if (units[2] == null) {
                    units[2] = new Hero();
                    units[2].exp = 0;
                    units[2].level = 2;
                }
                units[2].id = 2;
                units[2].strength = 9;
                units[2].agility = 8;
                units[2].dexterity = 8;
                units[2].intellect = 2;
                units[2].spirit = 2;
                units[2].luck = 5;
                units[2].hp = 260;
                units[2].maxHp = 260;
                units[2].mp = 30;
                units[2].maxMp = 30;
                applyLevelGrowth(2, units[2].level, false);
                if (entries.size() <= 1) {
                    entries.addElement(units[2]);
                } else {
                    entries.insertElementAt(units[2], 1);
                }
                break;
            case 7:
                if (units[3] == null) {
                    units[3] = new Hero();
                    units[3].exp = 0;
                    units[3].level = 5;
                }
                units[3].id = 3;
                units[3].strength = 4;
                units[3].agility = 2;
                units[3].dexterity = 2;
                units[3].intellect = 12;
                units[3].spirit = 8;
                units[3].luck = 6;
                units[3].hp = 260;
                units[3].maxHp = 260;
                units[3].mp = 30;
                units[3].maxMp = 30;
                applyLevelGrowth(3, units[3].level, false);
                if (entries.size() <= 1) {
                    entries.addElement(units[3]);
                } else {
                    entries.insertElementAt(units[3], 1);
                }
                break;
        }
    }

    /**
     * The amount multiplies every per-level gain, so passing the whole level regrows stats from
     * base values in one call. Passing 1 gives a single level-up. The tier is chosen from the
     * current level and only affects nextExp. Levels below 1 or above 99 keep tier 1.
     */
    public static void applyLevelGrowth(int heroIndex, int amount, boolean notify) {
        // raises the base stats by the hero's growth table, refills HP/MP,
        // recomputes derived stats and learns newly available skills
        int tier = 1;

        if (units[heroIndex].level >= 1 && units[heroIndex].level <= 5) {
            tier = 1;
        } else if (units[heroIndex].level >= 6 && units[heroIndex].level <= 12) {
            tier = 2;
        } else if (units[heroIndex].level >= 13 && units[heroIndex].level <= 20) {
            tier = 4;
        } else if (units[heroIndex].level >= 21 && units[heroIndex].level <= 30) {
            tier = 7;
        } else if (units[heroIndex].level >= 31 && units[heroIndex].level <= 40) {
            tier = 11;
        } else if (units[heroIndex].level >= 41 && units[heroIndex].level <= 50) {
            tier = 16;
        } else if (units[heroIndex].level >= 51 && units[heroIndex].level <= 60) {
            tier = 22;
        } else if (units[heroIndex].level >= 61 && units[heroIndex].level <= 70) {
            tier = 30;
        } else if (units[heroIndex].level >= 71 && units[heroIndex].level <= 80) {
            tier = 40;
        } else if (units[heroIndex].level >= 81 && units[heroIndex].level <= 99) {
            tier = 55;
        }
        switch (heroIndex) {
            case 0:
                units[heroIndex].strength += (amount * 2);
                units[heroIndex].agility += (amount * 3);
                units[heroIndex].dexterity += (amount * 2);
                units[heroIndex].intellect += (amount * 1);
                units[heroIndex].spirit += (amount * 1);
                units[heroIndex].luck += (amount * 2);

                // While loadFromSave is true, HP and MP are neither grown nor refilled, and nextExp is
                // left alone. Only the primary stats and derived values change, so values restored
                // from a save stay as they were.
                if (!loadFromSave) {
                    units[heroIndex].hp += (amount * 60);
                    units[heroIndex].maxHp += (amount * 60);
                    units[heroIndex].mp += (amount * 15);
                    units[heroIndex].maxMp += (amount * 15);
                }
                break;
            case 1:
                units[heroIndex].strength += (amount * 4);
                units[heroIndex].agility += (amount * 3);
                units[heroIndex].dexterity += (amount * 1);
                units[heroIndex].intellect += (amount * 1);
                units[heroIndex].spirit += (amount * 1);
                units[heroIndex].luck += (amount * 1);

                if (!loadFromSave) {
                    units[heroIndex].hp += (amount * 70);
                    units[heroIndex].maxHp += (amount * 70);
                    units[heroIndex].mp += (amount * 15);
                    units[heroIndex].maxMp += (amount * 15);
                }
                break;
            case 2:
                units[heroIndex].strength += (amount * 1);
                units[heroIndex].agility += (amount * 2);
                units[heroIndex].dexterity += (amount * 3);
                units[heroIndex].intellect += (amount * 2);
                units[heroIndex].spirit += (amount * 2);
                units[heroIndex].luck += (amount * 1);

                if (!loadFromSave) {
                    units[heroIndex].hp += (amount * 50);
                    units[heroIndex].maxHp += (amount * 50);
                    units[heroIndex].mp += (amount * 15);
                    units[heroIndex].maxMp += (amount * 15);
                }
                break;
            case 3:
                units[heroIndex].strength += (amount * 1);
                units[heroIndex].agility += (amount * 1);
                units[heroIndex].dexterity += (amount * 1);
                units[heroIndex].intellect += (amount * 3);
                units[heroIndex].spirit += (amount * 3);
                units[heroIndex].luck += (amount * 2);

                if (!loadFromSave) {
                    units[heroIndex].hp += (amount * 45);
                    units[heroIndex].maxHp += (amount * 45);
                    units[heroIndex].mp += (amount * 15);
                    units[heroIndex].maxMp += (amount * 15);
                }
                break;
        }

        // The refill comes after the growth step, so a level-up always restores the hero to the
        // new maximum HP and MP.
        if (!loadFromSave) {
            // current hp = max hp
            units[heroIndex].hp = units[heroIndex].maxHp;
            // current mp = max mp
            units[heroIndex].mp = units[heroIndex].maxMp;
            // experience needed for the next level
            units[heroIndex].nextExp = (2 * units[heroIndex].level + tier) * (45 + 5 * units[heroIndex].level);
        }
        units[heroIndex].attack = units[heroIndex].strength * 4;
        units[heroIndex].magicAttack = units[heroIndex].intellect * 4;
        // Integer division means luck below 15 gives magicDefense 0. For example, luck 44 gives
        // magicDefense 2.
        units[heroIndex].magicDefense = units[heroIndex].luck / 15;
        learnSkills(heroIndex, notify);
    }

    /**
     * This matches the tail of applyLevelGrowth with no growth and no HP/MP refill, so calling it
     * repeatedly does not inflate stats.
     */
    private static void recalcStats(int heroIndex, boolean notify) {
        // recomputes the derived stats without any growth and learns newly available skills
        units[heroIndex].attack = units[heroIndex].strength * 4;
        units[heroIndex].magicAttack = units[heroIndex].intellect * 4;
        units[heroIndex].magicDefense = units[heroIndex].luck / 15;
        learnSkills(heroIndex, notify);
    }

    /**
     * The busy flags are cleared before teardown starts. The garbage collector is requested last,
     * after every reference held by the scene has been dropped.
     */
    private static void resetGame() {
        // releases the loaded scene state so a new game can start cleanly
        busy3 = false;
        mapFadeOn = false;
        closeTitledPanel();
        resetCamera();
        clearTileTable();
        clearAnimGroups();
        clearAnimations();
        resetSprites();
        releaseMapData();
        releaseImageResources();
        stopScript();
        System.gc();
    }

    // Leaving the field: each actor's script target is kept for the rebuild that follows a
    // battle, then the scene is released.
    private void leaveGame() {
        for (int i = 0; i < spriteCount; i++) {
            savedScriptIds[i] = actorList[i].scriptId;
        }
        resetGame();
    }

    private void startBattle() {
    	Object placeholder = null;
        int[][] groups;
        int i;
        NpcInfo npc;

        // one row per enemy: id, level and its two placement values
        if (battleType == 0) {
            groups = new int[enemyIds.length][4];

            for (i = 0; i < groups.length; i++) {
                npc = npcInfos[enemyIds[i]];
                npc.level = enemyLevels[i];
                groups[i][0] = npc.id;
                groups[i][1] = npc.level;
                groups[i][2] = npc.animId;
                groups[i][3] = npc.posY;
            }
        } else
        {
            groups = new int[enemyIds.length][4];

            for (i = 0; i < groups.length; i++) {
                npc = npcInfos[enemyIds[i]];
                npc.level = enemyLevels[i];
                groups[i][0] = npc.id;
                groups[i][1] = npc.level;
                groups[i][2] = npc.animId;
                groups[i][3] = npc.posY;
            }
        }
        // The battle camera offset is reset before the engine starts, so a previous battle's
        // scroll does not carry over.
        cameraX = 0;
        cameraY = 0;

        // create battle engine
        battleScreen = new BattleScreen();
        battleScreen.startBattle(this, battleMapIndex, groups, battleType);
    }

    /**
     * Modal flags are checked in a fixed order before screenState, so while a flag is set its
     * overlay takes every key. Reordering these checks would change which overlay wins when
     * several flags are set at once.
     */
    private void handleInput() {
        // dispatches key input to the handler of the current screen state
        if (paused) {
            // Only key code 64 unpauses, and music restarts with the index and sub-level that were
            // saved before the pause.
            if (isKeyPressed(64) == true) {
                paused = false;
                // resume music
                playTrack(musicTrack, musicLoop);
            }
        } else if (quitting) {
            // ignore input
        } else if (confirmOverwrite) {
            // Key 32 confirms and 64 cancels, the same pairing used by the screen states below.
            if (isKeyPressed(32) == true) {
                deleteSave();
                startPhase((byte) 10, 7);
            } else if (isKeyPressed(64) == true) {
                confirmOverwrite = false;
            }
        } else if (subtitleOn) {
            updateSubtitle();
        } else if (captionShown) {
            updateCaption();
        } else if (savePromptOn) {
            handleSaveConfirm();
        } else if (hintOn) {
            updateHint();
        } else if (showingConfig) {
            handleStateInput();
        } else if (loadRunning) {
            // script is running
        } else {
            switch (screenState) {
                case 1:
                    break;
                case 2:
                    if (isKeyPressed(32) == true) {
                        // Both keys move to phase 4; they differ only in soundEnabled and the starting
                        // volumeLevel value.
                        startPhase((byte) 4, 7);
                        soundEnabled = true;
                        volumeLevel = 3;
                    } else if (isKeyPressed(64) == true) {
                        startPhase((byte) 4, 7);
                        soundEnabled = false;
                        volumeLevel = 0;
                    }
                    break;
                case 3:
                    break;
                case 4:
                    updateTitle();
                    break;
                case 5:
                case 6:
                    if (isKeyPressed(64) == true) {
                        // back to the previous screen
                        startPhase(previousState, 2);
                    }
                    break;
                case 7:
                    handleVolumeKeys();
                    break;
                case 9:
                    if (isKeyPressed(32) == true) {
                        // clear party roster
                        for (int i = 0; i < units.length; i++) {
                            units[i] = null;
                        }
                        riding = false;
                        rideChanged = false;
                        scrolling = false;
                        entries.removeAllElements();
                        // stop music
                        stopTrack(musicTrack, false);
                        startPhase((byte) 4, 7);
                        // release scene data
                        resetGame();
                    } else if (isKeyPressed(64) == true) {
                        // back to the previous screen
                        startPhase(previousState, 2);
                    }
                    break;
                case 10:
                    handleFieldInput();
                    break;
                case 13:
                case 14:
                    // States 13 and 14 clear the party but do not stop music or release scene
                    // data, unlike state 9.
                    if (isKeyPressed(176) == true) {
                        // clear party roster
                        for (int i = 0; i < units.length; i++) {
                            units[i] = null;
                        }
                        riding = false;
                        rideChanged = false;
                        scrolling = false;
                        entries.removeAllElements();
                        startPhase((byte) 4, 6);
                    }
                    break;
                case 15:
                    handleMenuNav();
                    break;
                case 16:
                    handleStatusInput();
                    break;
                case 17:
                    handleBagInput();
                    break;
                case 18:
                    handleEquipInput();
                    break;
                case 19:
                    handleItemTargetInput();
                    break;
                case 20:
                    handleCompareInput();
                    break;
                case 21:
                    handleSkillListInput();
                    break;
                case 22:
                    handleTaskListInput();
                    break;
                case 23:
                    handleTaskDetailInput();
                    break;
                case 24:
                    handleRealmInput();
                    break;
                case 25:
                    handleSystemMenuInput();
                    break;
                case 26:
                    handleDialogInput();
                    break;
                case 27:
                    handleGoodsShopInput();
                    break;
                case 28:
                    // State 28 hands keys to the battle engine, so battleScreen must already
                    // exist, as created by startBattle.
                    battleScreen.handleInput();
                    break;
                case 29:
                    handleQuantityInput();
                    break;
                case 31:
                    handleEquipShopInput();
                    break;
                case 32:
                    // forgeIndex must be a valid index into forgeList, and the element there must
                    // be a ForgeInfo; otherwise the cast or the lookup throws.
                    tryCraft((ForgeInfo) forgeList.elementAt(forgeIndex));
                    break;
                case 33:
                    updateMenu();
                    break;
                case 97:
                    handleExitPageInput(97);
                    break;
                case 98:
                    handleExitPageInput(98);
                    break;
                case 99:
                    handleExitPageInput(99);
                    break;
            }
        }
    }


    //根据当前游戏状态绘制画面
    private void drawGame(Graphics graphics) {
        graphics.setFont(textFont);
        // Checked in a fixed order: an overlay screen beats waiting, waiting beats pause, pause
        // beats the overwrite prompt, and the overwrite prompt beats the map menu. Each of these
        // returns early, so no game state, event start or overlay runs behind it.
        if (loadRunning) {
            paintLoading(graphics);
            return;
        }
        if (quitting) {
            fillScreen(graphics, 0);
            graphics.setColor(16777215);
            graphics.drawString("请稍等...",
                    320 - graphics.getFont().stringWidth("请稍等...") >> 1, 120, 0);
            return;
        }
        if (paused) {
            fillScreen(graphics, 0);
            drawFramedBox(graphics, loadImage(62), 0, 0, 320, 240, 7160099, 16711552);
            graphics.setColor(16777215);
            graphics.drawString("暂停", 320 - graphics.getFont().stringWidth("暂停") >> 1, 120, 20);
            drawIconBottomRight(graphics, 320, 240);
            return;
        }
        if (confirmOverwrite) {
            fillScreen(graphics, 0);
            graphics.setColor(-1);
            graphics.drawString("旧存档将会被覆盖!",
                    160 - (textFont.stringWidth("旧存档将会被覆盖!") >> 1), 120, 0);
            graphics.drawString("是", 0, 215, 0);
            graphics.drawString("否", 320 - graphics.getFont().stringWidth("否"), 215, 0);
            return;
        }
        if (savePromptOn) {
            drawScene(graphics);
            drawOverwriteDialog(graphics);
            return;
        }
        //没有正在进行的事件时，启动队列中的第一个事件
        if (!captionQueue.isEmpty() && loadState == -1 && !captionShown) {
            showCaption(((Message) captionQueue.elementAt(0)).text);
        }
        switch (screenState) {
            case 2:
                fillScreen(graphics, 0);
                drawSoundPrompt(graphics);
                drawIconTopRight(graphics, 0, 240);
                drawIconBottomRight(graphics, 320, 240);
                break;
            case 3:
                paintSplash(graphics);
                break;
            case 4:
                paintTitle(graphics);
                break;
            case 5:
            case 6:
                fillScreen(graphics, 0);
                graphics.setColor(0);
                updateScroll();
                drawFramedBox(graphics, loadImage(62), 0, 0, 320, 240, 7160099, 16711552);
                drawFramedBox(graphics, loadImage(63), 5, 5, 310, 26, 16768926, -1);
                drawFramedBox(graphics, loadImage(63), 5, 35, 310, 200, 16768926, -1);
                if (screenState == 6) {
                    // The row height is 105 split over the menu entries. For example, 5 entries
                    // gives 21 each. An empty titleLabels array throws ArithmeticException here.
                    drawFrame(graphics, 4, loadImage(9), 123, 10, 0, 0, 74, 105 / titleLabels.length);
                } else if (screenState == 5) {
                    drawFrame(graphics, 5, loadImage(9), 123, 10, 0, 0, 74, 105 / titleLabels.length);
                }
                // The clip keeps menu rows from drawing over the title strip above y = 40. It is
                // restored to the full screen straight after.
                graphics.setClip(0, 40, 320, 240);
                paintPanel(graphics);
                graphics.setClip(0, 0, 320, 240);
                drawIconBottomRight(graphics, 320, 240);
                break;
            case 7:
                drawVolumeScreen(graphics);
                drawIconBottomRight(graphics, 320, 240);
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
                if (mapFadeOn) {
                    int index = 0;
                    // fadeAlpha goes in the top byte, making black with that alpha. For example,
                    // 100 gives 0x64000000. It moves by 10 per frame, up when fadeDirection is 0
                    // and down when it is 1.
                    fillAlphaRect(graphics, 0, 0, 320, 240, fadeAlpha << 24);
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
                        (newParticle = new Message()).x = randomInRange(0, 0, 235);
                        newParticle.y = randomInRange(0, 320, 350);
                        newParticle.speed = randomInRange(0, 4, 8);
                        newParticle.kind = randomInRange(0, 0, 3);
                        particles.addElement(newParticle);
                    }
                }
                fillScreen(graphics, 0);
                graphics.drawImage(loadImage(54), 160, 120, 3);
                // Only kinds 0 to 2 have an image. Any other kind is kept but not drawn.
                for (int i = 0; i < particles.size(); i++) {
                    Message particle;
                    if ((particle = (Message) particles.elementAt(i)).kind == 0) {
                        graphics.drawImage(loadImage(23), particle.x, particle.y, 0);
                    } else if (particle.kind == 1) {
                        graphics.drawImage(loadImage(24), particle.x, particle.y, 0);
                    } else if (particle.kind == 2) {
                        graphics.drawImage(loadImage(25), particle.x, particle.y, 0);
                    }
                }
                drawIconTopRight(graphics, 0, 240);
                break;
            case 15:
                drawScene(graphics);
                drawTabBar(graphics);
                break;
            case 16:
                drawScene(graphics);
                drawTabBar(graphics);
                // statusHeroIndex must be a valid index into entries while in this state.
                drawStatusPanel(graphics, 176, 208, (Hero) entries.elementAt(statusHeroIndex));
                break;
            case 17:
                drawScene(graphics);
                drawTabBar(graphics);
                drawBagPanel(graphics, 176, 208, bagTab);
                break;
            case 18:
                drawScene(graphics);
                drawTabBar(graphics);
                // equipHeroIndex must index entries. For state 20, candidateIndex must also
                // index that hero's equipCandidates.
                drawEquipPanel(graphics, 176, 208, (Hero) entries.elementAt(equipHeroIndex));
                break;
            case 19:
                drawScene(graphics);
                drawTabBar(graphics);
                drawBagPanel(graphics, 176, 208, bagTab);
                drawHeroList(graphics);
                break;
            case 20:
                drawScene(graphics);
                drawTabBar(graphics);
                drawCompare(graphics, 176, 208, (Hero) entries.elementAt(equipHeroIndex),
                        (Equipment) ((Hero) entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(candidateIndex));
                break;
            case 21:
                drawScene(graphics);
                drawTabBar(graphics);
                drawSkillListPanel(graphics, 176, 208, entries);
                break;
            case 22:
                drawScene(graphics);
                drawTabBar(graphics);
                drawTaskPanel(graphics, 176, 208);
                break;
            case 23:
                drawScene(graphics);
                drawTabBar(graphics);
                drawTaskDetail(graphics, 176);
                break;
            case 24:
                drawScene(graphics);
                drawTabBar(graphics);
                drawRealmPanel(graphics, 176, 208, entries);
                if (confirming) {
                    drawFramedBox(graphics, loadImage(62), 0, boxY, 320, boxHeight, 7160099, 16711552);
                    // This shows the slot's current level plus one, which is the level the upgrade
                    // would reach.
                    drawShadowText(graphics,
                            new StringBuffer().append("是否提升此星宿到")
                            .append(units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex] + 1).append("段？").toString(),
                            320 - textFont.stringWidth(new StringBuffer()
                            .append("是否提升此星宿到")
                            .append(units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex] + 1).append("段？").toString()) >> 1, messageY);
                    drawIconTopRight(graphics, 0, 240);
                    drawIconBottomRight(graphics, 320, 240);
                }
                break;
            case 25:
                drawScene(graphics);
                drawTabBar(graphics);
                drawSystemMenu(graphics, 176, 208);
                break;
            case 26:
                drawDialog(graphics);
                break;
            case 27:
                drawScene(graphics);
                drawTabBar(graphics);
                drawGoodsShop(graphics, 176, 208);
                break;
            case 28:
                if (battleScreen != null) {
                    battleScreen.paint(graphics);
                }
                break;
            case 31:
                drawScene(graphics);
                drawTabBar(graphics);
                drawEquipShop(graphics, 176, 208);
                break;
            case 32:
                drawScene(graphics);
                drawTabBar(graphics);
                // With no forge entries the panel gets null, so forgeIndex is never read on an
                // empty list.
                if (forgeList.isEmpty()) {
                    drawRecipePanel(graphics, 176, 208, null);
                    break;
                }
                drawRecipePanel(graphics, 176, 208, (ForgeInfo) forgeList.elementAt(forgeIndex));
                break;
            case 33:
                drawMenu(graphics);
                break;
            case 97:
                drawScreenState(graphics);
                break;
            case 98:
                drawScreenState(graphics);
                break;
            case 99:
                drawScreenState(graphics);
                break;
            default:
                break;
        }
        // hideOverlays hides only the popup, dialog, notice, info, panel and banner. Prompt, talk
        // and toast boxes below are drawn anyway.
        if (!hideOverlays) {
            if (fadeOn) {
                updateFade();
                drawFade(graphics);
            }
            if (titledPanelOn) {
                advanceText();
                drawTitledPanel(graphics, false);
            }
            if (scrollOn) {
                updateScrollText();
                drawScrollText(graphics);
            }
            if (hintOn) {
                drawHint(graphics);
            }
            if (flashOn) {
                drawFlash(graphics);
            }
            if (showingConfig) {
                drawConfirmBox2(graphics);
            }
        }
        if (subtitleOn) {
            drawSubtitle(graphics);
        }
        if (captionShown) {
            drawCaption(graphics);
        }
        if (titleVisible) {
            drawTitleBar(graphics);
        }
        // The splash is drawn last, over everything else. It ends only when its animation is
        // finished and more than splashMinFrames frames have passed.
        if (splashOn) {
            fillScreen(graphics, 0);
            splashSprite.renderAt(graphics, splashSprite.x, splashSprite.y, false, false, false);
            splashSprite.nextFrame();
            splashFrames++;
            if (splashSprite.finished && splashFrames > splashMinFrames) {
                splashOn = false;
            }
        }
    }

    //此方法用于渲染游戏界面
    public final void paint(Graphics g) {
        // The wipe is applied before the shake offset. The shake translation then shifts
        // the whole game frame drawn by drawGame.
        if (wipeOn) {
            drawWipe(g);
        }
        applyShake(g);
        drawGame(g);
    }

    //绘制音量设置界面
    private void drawVolumeScreen(Graphics graphics) {
        drawFramedBox(graphics, loadImage(62), 0, 0, 320, 240, 7160099, 16711552);
        drawFramedBox(graphics, loadImage(63), 5, 5, 310, 26, 16768926, -1);
        drawFramedBox(graphics, loadImage(63), 5, 35, 310, 200, 16768926, -1);
        drawFrame(graphics, 1, loadImage(65), 128, 10, 0, 0, 63, 15);
        // Everything in the volume screen is shifted 40 pixels right. The matching translate at
        // the end undoes it.
        graphics.translate(40, 0);
        if (menuMode == 0) {
            graphics.setColor(16513520);
            graphics.fillRect(45, 75, 140, 70);
        }
        if (volumeLevel == 0) {
            graphics.drawImage(loadImage(66), 50, 120, 0);
        } else {
            graphics.drawImage(loadImage(67), 50, 120, 0);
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
                graphics.drawImage(loadImage(86), 70, 132, 0);
                break;
            case 2:
                graphics.drawImage(loadImage(86), 70, 132, 0);
                for (int i = 0; i < 2; i++) {
                    graphics.drawImage(loadImage(86), 92, 132 - i * 12, 0);
                }
                break;
            case 3:
                graphics.drawImage(loadImage(86), 70, 132, 0);
                for (int i = 0; i < 2; i++) {
                    graphics.drawImage(loadImage(86), 92, 132 - i * 12, 0);
                }
                for (int i = 0; i < 3; i++) {
                    graphics.drawImage(loadImage(86), 114, 132 - i * 12, 0);
                }
                break;
            case 4:
                graphics.drawImage(loadImage(86), 70, 132, 0);
                for (int i = 0; i < 2; i++) {
                    graphics.drawImage(loadImage(86), 92, 132 - i * 12, 0);
                }
                for (int i = 0; i < 3; i++) {
                    graphics.drawImage(loadImage(86), 114, 132 - i * 12, 0);
                }
                for (int i = 0; i < 4; i++) {
                    graphics.drawImage(loadImage(86), 139, 132 - i * 12, 0);
                }
                break;
            case 5:
                graphics.drawImage(loadImage(86), 70, 132, 0);
                for (int i = 0; i < 2; i++) {
                    graphics.drawImage(loadImage(86), 92, 132 - i * 12, 0);
                }
                for (int i = 0; i < 3; i++) {
                    graphics.drawImage(loadImage(86), 114, 132 - i * 12, 0);
                }
                for (int i = 0; i < 4; i++) {
                    graphics.drawImage(loadImage(86), 139, 132 - i * 12, 0);
                }
                for (int i = 0; i < 5; i++) {
                    graphics.drawImage(loadImage(86), 164, 132 - i * 12, 0);
                }
                break;
            default:
                break;
        }
        graphics.translate(-40, 0);
    }

    //处理音量设置界面的按键
    private void handleVolumeKeys() {
        // Lowering stops at 0. Level 0 turns music off, and any other level turns it on, starting
        // playback if no player exists yet.
        if (isKeyPressed(513)) {
            if (menuMode == 0) {
                if (volumeLevel > 0) {
                    volumeLevel--;
                }
                if (volumeLevel == 0) {
                    soundEnabled = false;
                } else {
                    soundEnabled = true;
                    if (players == null) {
                        playTrack(musicTrack, musicLoop);
                    }
                }
                if (players != null && players[musicTrack] != null) {
                    ((VolumeControl) players[musicTrack].getControl("VolumeControl")).setLevel(volumeLevel * 20);
                    return;
                }
            }
        } else if (isKeyPressed(1026)) {
            if (menuMode == 0) {
                // Raising stops at 5.
                if (volumeLevel < 5) {
                    volumeLevel++;
                }
                if (volumeLevel == 0) {
                    soundEnabled = false;
                } else {
                    soundEnabled = true;
                    if (players == null) {
                        playTrack(musicTrack, musicLoop);
                    }
                }
                if (players != null && players[musicTrack] != null) {
                    ((VolumeControl) players[musicTrack].getControl("VolumeControl")).setLevel(volumeLevel * 20);
                }
            }
            // This check runs whatever the cursor is on. Reaching level 1 restarts the current
            // track.
            if (volumeLevel == 1) {
                playTrack(musicTrack, musicLoop);
                return;
            }
        } else if (isKeyPressed(64)) {
            // Backing out returns to the state saved in previousState.
            startPhase(previousState, 2);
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
                    offsetY = offsets[shakeFrame];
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
        drawFramedBox(graphics, loadImage(62), 0, 0, 320, 240, 7160099, 16711552);
        graphics.setColor(16777215);
        graphics.drawString("确认退出？",
                320 - graphics.getFont().stringWidth("确认退出？") >> 1, 120, 20);
        drawIconTopRight(graphics, 0, 240);
        drawIconBottomRight(graphics, 320, 240);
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
        // The result is also kept in backBufferImage, replacing the one from the previous call.
        // Alpha is processed.
        backBufferImage = Image.createRGBImage(pixels, width, height, true);
        return backBufferImage;
    }

    //绘制地图场景及其上的精灵
    private void drawScene(Graphics graphics) {
        fillScreen(graphics, 16777215);
        // Sprites flagged 64 are released before sorting and drawing, so they do not show this
        // frame.
        for (int i = 0; i < activeSprites; i++) {
            Sprite sprite;
            if ((sprite = actorList[i]).hasFlag(64)) {
                removeSprite(sprite.slot);
            }
        }
        // The sort fixes draw order before any sprite is rendered.
        sortSprites(drawList, drawCount);
        updateCamera(false);
        paintMap();
        if (screenState == 10) {
            if (!scrolling) {
                graphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0, 0, 0);
            } else {
                scrollTick++;
                // The stage effect shows for the part of each period at or above the threshold.
                // For example, period 10 and threshold 7 show it on 3 frames of every 10. A period
                // of 0 throws.
                if (scrollTick % scrollLimit >= scrollMax) {
                    mapEffect.draw(graphics, backBuffer, 320 - mapEffect.width >> 1, 0);
                    mapEffect.update();
                } else {
                    graphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0, 0, 0);
                }
            }
        } else {
            graphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0, 0, 0);
        }
        // Types 116 and 103 are held back from the main pass while riding. They are drawn after
        // the map layer, so they appear above it.
        if (!riding) {
            for (int i = 0; i < drawCount; i++) {
                drawList[i].render(graphics);
            }
        } else {
            for (int i = 0; i < drawCount; i++) {
                if (drawList[i].type != 116 && drawList[i].type != 103) {
                    drawList[i].render(graphics);
                }
            }
        }
        paintOverMap(graphics);
        if (riding) {
            for (int i = 0; i < drawCount; i++) {
                if (drawList[i].type == 116) {
                    drawList[i].render(graphics);
                }
            }
        }
        // Type 103 is always drawn above the map layer, whether riding or not.
        for (int i = 0; i < drawCount; i++) {
            if (drawList[i].type == 103) {
                drawList[i].render(graphics);
            }
        }
        if (ringOn) {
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
                effectSprite.renderAt(graphics, 160, 120, false, false, false);
                effectSprite.nextFrame();
            } else {
                bossSprite.renderAt(graphics, bossSprite.x + 15, bossSprite.y - 55, false, false, false);
                bossSprite.nextFrame();
            }
        }
        graphics.setColor(0);
        // The letterbox bars are drawn last, so they cover the scene and all sprites.
        graphics.fillRect(0, 0, 320, letterboxHeight);
        graphics.fillRect(0, 240 - letterboxHeight, 320, letterboxHeight);
    }

    //生成新精灵，处理乘坐状态的切换并更新所有精灵
    private static void updateSprites() {
        // Each new sprite is copied from freeIndex into the slot after the live ones. The source
        // is then reset and freeIndex advances. For example, with activeSprites 10 and
        // pendingSprites 2, sources s and s+1 fill slots 10 and 11.
        if (pendingSprites > 0) {
            for (int i = 0; i < pendingSprites; i++) {
                int slot = i + activeSprites;
                swapSprites(actorList, slot, freeIndex);
                actorList[slot].slot = slot;
                actorList[freeIndex].reset();
                collectVisibleSprite(slot);
                freeIndex++;
            }
            activeSprites += pendingSprites;
            pendingSprites = 0;
        }
        for (int i = 0; i < activeSprites; i++) {
            // Type 2 sprites in action 2 get this extra update first. The main loop below updates
            // them again, so they update twice per frame.
            if (actorList[i].type == 2 && actorList[i].getMode() == 2 && actorList[i] != null) {
                try {
                    // Slot -1 marks a released sprite, which is skipped. Exceptions thrown by
                    // update are swallowed, so one failing sprite does not stop the others.
                    if (actorList[i].slot != -1) {
                        actorList[i].update();
                    }
                } catch (Exception e) {}
            }
        }
        for (int i = 0; i < activeSprites; i++) {
            //上载具：隐藏队员，载具成为领队
            if (riding && rideChanged) {
                for (int j = 0; j < activeSprites; j++) {
                    if (actorList[j].type == 4 || actorList[j].type == 5 || actorList[j].type == 6 || actorList[j].type == 7) {
                        // Only active members are hidden by flags 8 and 16. Inactive ones keep
                        // their flags.
                        if (inParty(0) && actorList[j].type == 4) {
                            actorList[j].setFlag(8, true);
                            actorList[j].setFlag(16, true);
                        }
                        if (inParty(1) && actorList[j].type == 5) {
                            actorList[j].setFlag(8, true);
                            actorList[j].setFlag(16, true);
                        }
                        if (inParty(2) && actorList[j].type == 6) {
                            actorList[j].setFlag(8, true);
                            actorList[j].setFlag(16, true);
                        }
                        if (inParty(3) && actorList[j].type == 7) {
                            actorList[j].setFlag(8, true);
                            actorList[j].setFlag(16, true);
                        }
                    }
                    if (actorList[j].type == 116) {
                        // The vehicle takes the current leader's position and facing before
                        // replacing Sprite.team[0]. Reading Sprite.team[0] after the swap would give the
                        // vehicle itself.
                        actorList[j].moveTo(Sprite.team[0]);
                        actorList[j].setFlag(8, false);
                        actorList[j].setFlag(16, false);
                        actorList[j].setMode(Sprite.team[0].getMode(), true);
                        setFocusTarget(actorList[j], true);
                        Sprite.team[0] = actorList[j];
                    }
                }
                rideChanged = false;
            }
            //下载具：队员出现在载具处，隐藏载具
            if (rideChanged && !riding) {
                for (int j = 0; j < activeSprites; j++) {
                    if (actorList[j].type == 4 || actorList[j].type == 5 || actorList[j].type == 6 || actorList[j].type == 7) {
                        if (inParty(0) && actorList[j].type == 4) {
                            actorList[j].setFlag(8, false);
                            actorList[j].setFlag(16, false);
                            // Active members appear at the vehicle's position with its action.
                            actorList[j].moveTo(findByType(116));
                            actorList[j].setMode(findByType(116).getMode(), true);
                        }
                        if (inParty(1) && actorList[j].type == 5) {
                            actorList[j].setFlag(8, false);
                            actorList[j].setFlag(16, false);
                            actorList[j].moveTo(findByType(116));
                            actorList[j].setMode(findByType(116).getMode(), true);
                        }
                        if (inParty(2) && actorList[j].type == 6) {
                            actorList[j].setFlag(8, false);
                            actorList[j].setFlag(16, false);
                            actorList[j].moveTo(findByType(116));
                            actorList[j].setMode(findByType(116).getMode(), true);
                        }
                        if (inParty(3) && actorList[j].type == 7) {
                            actorList[j].setFlag(8, false);
                            actorList[j].setFlag(16, false);
                            actorList[j].moveTo(findByType(116));
                            actorList[j].setMode(findByType(116).getMode(), true);
                        }
                        // The type 4 sprite always becomes leader again, even if member 0 is
                        // inactive.
                        if (actorList[j].type == 4) {
                            Sprite.team[0] = actorList[j];
                        }
                    }
                    if (actorList[j].type == 116) {
                        actorList[j].setFlag(8, true);
                        actorList[j].setFlag(16, true);
                    }
                }
                setFocusTarget(Sprite.team[0], true);
                rideChanged = false;
            }
            // While the ring is active, type 123 sprites switch to action 1. Otherwise they go
            // back to action 0. setAction is only called when the action actually changes.
            if (ringOn) {
                if (actorList[i].type == 123 && actorList[i].getMode() != 1) {
                    actorList[i].setMode(1, true);
                }
            } else if (actorList[i].type == 123 && actorList[i].getMode() != 0) {
                actorList[i].setMode(0, true);
            }
            if (actorList[i] != null) {
                try {
                    if (actorList[i].slot != -1) {
                        actorList[i].update();
                    }
                } catch (Exception e) {}
            }
        }
    }

	// returns the last sprite with the given id, or null
	public static Sprite findByType(int id) {
		Sprite sprite = null;
		// Keeps scanning after a match, so if ids repeat the later entry wins; actorList must hold
		// no null entries.
		for(int i = 0; i < actorList.length; ++i) {
			if (actorList[i].type == id) {
				sprite = actorList[i];
			}
		}
		return sprite;

	}

	private void handleFieldInput() {
		// Input is ignored entirely while either flag is set.
		if (busy3 || scriptRunning) {
			return;
		}

		if (isKeyPressed(64)) {
			paused = true;
			endKeyFrame();
		} else {
			if(scriptRunning){
				return;
			}else{
				if (isKeyPressed(32)) {
					startPhase((byte) 15, 4);
					menuIndex = 0;
				} else {
					if (isKeyPressed(1048576)) {
						stopTrack(musicTrack, false);
						menuIndex = 3;
						taskList.removeAllElements();
						// Only tasks that are obtained or visible go into taskList; it is
						// rebuilt from scratch each time so repeated opens do not duplicate
						// entries.
						for (int i = 0; i < tasks.length; ++i) {
							if (!tasks[i].accepted && !tasks[i].completed) {
								continue;
							}
							taskList.addElement(tasks[i]);
						}
						startPhase((byte) 22, 4);
					} else if (Sprite.team[0] != null) {
						Sprite.team[0].control(keysHeld, keysPressed);
					}
				}
			}
		}
	}
	private static void openSavePrompt() {
		savePromptOn = true;
	}

	private static void closeSavePrompt() {
		savePromptOn = false;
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
			closeSavePrompt();
			showSubtitle("保存成功");
		} else {
			if (isKeyPressed(64)) {
				closeSavePrompt();
			}
		}
	}
	private void selectMenuItem(int index) {
		switch(index){
		case 0:
			statusHeroIndex = 0;
			startPhase((byte) 16, 4);
			break;
		case 1:
			equipHeroIndex = 0;
			// A fresh array the size of Sprite.team keeps indices aligned; slots whose
			// instance is null stay null.
			portraitSprites = new Sprite[Sprite.team.length];
			for (int i = 0; i < Sprite.team.length; ++i) {
				if (Sprite.team[i] != null) {
					portraitSprites[i] = createSprite(Sprite.team[i].animId, 0,
							false);
					portraitSprites[i].setMode(4, true);
				}
			}

			startPhase((byte) 18, 4);
			break;
		case 2:
			bagTab = 0;
			forgeList.removeAllElements();
			for (int i = 0; i < forgeInfos.length; ++i) {
				ForgeInfo forge = forgeInfos[i];
				// A forge is added once per matching equipment entry, so two entries with the same
				// itemId list the same forge twice.
				for (int j = 0; j < ownedEquipment.size(); ++j) {
					if (((Equipment) ownedEquipment.elementAt(j)).defIndex == forge.equipmentId) {
						forgeList.addElement(forge);
					}
				}
			}

			showList(inventory.itemsOfTypes(new int[] { 0 }), 3, 25);
			startPhase((byte) 17, 4);
			break;
		case 3:
			taskList.removeAllElements();
			for (int i = 0; i < tasks.length; ++i) {
				if (!tasks[i].accepted && !tasks[i].completed) {
					continue;
				}
				taskList.addElement(tasks[i]);
			}
			startPhase((byte) 22, 4);
			break;
		case 4:
			realmHeroIndex = 0;
			attrIndex = 0;
			confirming = false;
			for (int i = 0; i < realmSprites.length; ++i) {
				// Overwrites every slot of realmSprites with ids 132 upward, one per slot.
				realmSprites[i] = createSprite(132 + i, 0, false);
			}

			startPhase((byte) 24, 4);
			break;
		case 5:
			systemMenuIndex = 0;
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
		if (tickerText != null) {
			if (!tickerText.equals(text)) {
				tickerOffset = 0;
				tickerTick = 0;
				tickerText = text;
				// Wrapping leaves a 10-pixel margin inside maxWidth and breaks at '^' as well as
				// at width.
				tickerLines = wrapText(tickerText, textFont, maxWidth - 10,'^');
			}
		} else {
			tickerOffset = 0;
			tickerTick = 0;
			tickerText = text;
			tickerLines = wrapText(tickerText, textFont, maxWidth - 10,'^');
		}

		g.setColor(0);
		// The clip is one line tall and 176 wide, so only the line scrolled into that band shows;
		// it is reset to the full 320x240 screen on exit.
		g.setClip(x, y, 176, textFont.getHeight());
		if (tickerLines.length > 1) {
			tickerTick++;
			// Scrolling advances 2 pixels only on the last few ticks of each scrollRate cycle, so
			// each line pauses before moving; with scrollRate 30 and a 16-pixel font it moves on
			// ticks where tickerTick % 30 is above 21.
			if (tickerTick % scrollRate > scrollRate
					- (1 + (textFont.getHeight() / 2))) {
				tickerOffset += 2;
			}

			// Once the offset passes the full height of all wrapped lines the scroll restarts from
			// the first line.
			if (tickerOffset >= tickerLines.length * textFont.getHeight()) {
				tickerOffset = 0;
				tickerTick = 0;
			}

			for (int i = 0; i < tickerLines.length; i++) {
				g.drawString(tickerLines[i], x,
						y + (i * textFont.getHeight()) - tickerOffset, 0);
			}
		}

		else {
			for (int i = 0; i < tickerLines.length; i++) {
				g.drawString(tickerLines[i], x, y + (i * textFont.getHeight()), 0);
			}

		}
		g.setClip(0, 0, 320, 240);
	}
  private void drawStatusPanel(Graphics g, int panelW, int panelH, Hero hero)
  {
    int x = (320 - panelW) / 2;
    // Centres the panel, then lifts it 17 pixels above centre.
    int y = (240 - panelH) / 2 - 17;
    drawFramedBox(g, loadImage(62), x, y, panelW, panelH, 7160099, 16711552);
    drawFramedBox(g, loadImage(63), x + 5, y + 5, panelW - 10, 183, 16768926, -1);

    drawFrame(g, hero.id, loadImage(71), x + 70 + 15, y + 8, 0, 20, 33, 13);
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
    g.fillRect(x + 25 + 7 + 28, y + 95 + 3, hero.exp * 80 / hero.nextExp, 8);

    drawNumber(g, loadImage(76), hero.hp + "/" + hero.maxHp, "0123456789/[", x + 65 + 6 + 28, y + 40 + 3, 6, 9, 0, 1, (hero.hp + "/" + hero.maxHp).length());

    drawNumber(g, loadImage(76), hero.mp + "/" + hero.maxMp, "0123456789/[", x + 65 + 6 + 28, y + 70 + 3, 6, 9, 0, 1, (hero.mp + "/" + hero.maxMp).length());

    drawNumber(g, loadImage(76), hero.exp + "/" + hero.nextExp, "0123456789/[", x + 25 + 6 + 28, y + 90 + 3, 6, 9, 0, 1, (hero.exp + "/" + hero.nextExp).length());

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
    drawNumber(g, loadImage(76), String.valueOf(hero.dexterity), "0123456789/[", x + 115 + 14, y + 78 + 56, 6, 9, 0, 1, String.valueOf(hero.dexterity).length());
    drawNumber(g, loadImage(76), String.valueOf(hero.luck), "0123456789/[", x + 115 + 14, y + 78 + 76, 6, 9, 0, 1, String.valueOf(hero.luck).length());

    g.drawImage(loadImage(68), x + panelW - 55 - 25, y + panelH - 13 - 5, 0);
    drawNumber(g, loadImage(76), String.valueOf(coins), "0123456789/[", x + panelW - 50, y + panelH - 13 - 3, 6, 9, 0, 1, String.valueOf(coins).length());

    g.drawImage(loadImage(104), x + 50, y + 78 + 90, 0);
    g.drawImage(loadImage(106), x + 75, y + 78 + 90, 0);
    drawImageAt(g, loadImage(iconIds[hero.id]), x+8, y+1, portraitOffsets[hero.id][0], portraitOffsets[hero.id][1],  portraitWidth, portraitHeight,2,0);

    // blinking arrows when there is more than one party member to page through
    if (entries.size() > 1){
      arrowTick++;
      // arrowTick % 4 / 3 is 1 on every fourth tick only, nudging the arrows one pixel outward so
      // they blink.
      drawFrame(g, 0, loadImage(74), x + 5 - arrowTick % 4 / 3, y + 45, 0, 0, 10, 9);
      drawFrame(g, 0, loadImage(74), x + 73 + arrowTick % 4 / 3, y + 45, 2, 0, 10, 9);
    }
  }

  private static void drawImageAt(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int transform, int anchor) {
		drawAlignedRegion(g, image, srcX, srcY, width, height, transform, x, y, anchor, false, x, y);
	}

	private void handleStatusInput() {
		if (isKeyPressed(64)) {
			startPhase((byte) 15, 2);
		} else if (isKeyPressed(773)) {
			statusHeroIndex--;
			if (statusHeroIndex < 0) {
				// Moving left from the first entry wraps to the last. entries must not be empty
				// here, or the right-hand wrap divides by zero.
				statusHeroIndex = entries.size() - 1;
			}
		} else if (isKeyPressed(3082)) {
			// The byte cast is harmless only while the entry count stays under 128.
			statusHeroIndex = (byte) ((statusHeroIndex + 1) % entries.size());
		} else if (isKeyPressed(176)) {
			skillHeroIndex = 0;
			skillCursor = 0;
			startPhase((byte) 21, 4);
		}
	}

	private void handleBagInput() {
		if (isKeyPressed(64)) {
			startPhase((byte) 15, 2);
			endKeyFrame();
		} else if (isKeyPressed(513)) {
			bagTab--;
			if (bagTab < 0) {
				// Three tabs, 0 to 2, wrap in both directions; tab 2 keeps the current list
				// because it draws forgeList instead.
				bagTab = 2;
			}

			if (bagTab == 1) {
				showList(inventory.itemsOfTypes(new int[] { 2, 1 }), 3, 25);
			} else if (bagTab == 0) {
				showList(inventory.itemsOfTypes(new int[] { 0 }), 3, 25);
			}
		} else if (isKeyPressed(1026)) {
			bagTab = (byte) ((bagTab + 1) % 3);
			if (bagTab == 1) {
				showList(inventory.itemsOfTypes(new int[] { 2, 1 }), 3, 25);
			} else if (bagTab == 0) {
				showList(inventory.itemsOfTypes(new int[] { 0 }), 3, 25);
			}
		}

		if (bagTab == 0) {
			shownList.update();
			if (isKeyPressed(176)) {
				itemTargetIndex = 0;
				if (!shownList.isEmpty()) {
					startPhase((byte) 19, 2);
				}
				endKeyFrame();
			}
		} else if (bagTab == 1) {
			shownList.update();
		} else if (bagTab == 2) {
			if (isKeyPressed(176)) {
				if (!forgeList.isEmpty()) {
					forgeSprite = createSprite(118, 0, false);
					startPhase((byte) 32, 4);
				}
			} else if (isKeyPressed(260)) {
				forgeIndex--;
				if (forgeIndex < 0) {
					// On an empty forgeList this leaves forgeIndex at -1.
					forgeIndex = forgeList.size() - 1;
				}
			} else if (isKeyPressed(2056)) {
				if (!forgeList.isEmpty()) {
					// Guarded because modulo by an empty size would throw.
					forgeIndex = (byte) ((forgeIndex + 1) % forgeList.size());
				}
			}
		}
	}

	private void drawBagPanel(Graphics gc, int panelW, int panelH,int selected) {
		int x = (320 - panelW) / 2;
		int y = (240 - panelH) / 2;
		drawFramedBox(gc, loadImage(62), x + 3, y - 16, 175, 205, 7160099,16711552);
		drawFramedBox(gc, loadImage(63), x + 8, y - 11, 165, 26, 16768926, -1);
		drawFramedBox(gc, loadImage(64), x + 25 + selected * 42, y - 9,40, 23, 7160099, 16768926);
		arrowTick++;
		drawFrame(gc, 0, loadImage(74), x + 5 - arrowTick % 4 / 3, y - 3, 0, 0, 10, 9);
		drawFrame(gc, 0, loadImage(74), x + panelW - 10 + arrowTick % 4 / 3, y - 3, 2, 0, 10, 9);
		drawFrame(gc, 0, loadImage(94), x + 31, y - 4, 0, 0, 28, 14);
		drawFrame(gc, 2, loadImage(94), x + 75, y - 4, 0, 0, 28, 14);
		drawFrame(gc, 3, loadImage(94), x + 115, y - 4, 0, 0, 28, 14);
		if (bagTab == 0) {
			drawFramedBox(gc, loadImage(63), x + 8, y + 19, 165, 165,16768926, -1);
			drawFrame(gc, 0, loadImage(80), x + 18, y + 20, 0, 0, 39, 11);
			drawFrame(gc, 1, loadImage(80), x + 115, y + 20, 0, 0, 39, 11);
			if (!shownList.isEmpty()) {
				// The last argument is 1 when there is a selectable item and -1 otherwise, which
				// presumably hides the cursor on an empty list.
				drawObjectList(gc, x + 13, y + 34, 150, 6 * lineHeight, 7160099, 16513520, shownList.cursor, shownList.items,shownList.count, 1);
			} else {
				drawObjectList(gc, x + 13, y + 34, 150,    6 * lineHeight, 7160099, 16513520, shownList.cursor, shownList.items,shownList.count, -1);
			}
		}

		if (bagTab == 1) {
			drawFramedBox(gc, loadImage(63), x + 8, y + 19, 165, 165,16768926, -1);
			drawFrame(gc, 0, loadImage(80), x + 18, y + 20, 0, 0, 39, 11);
			drawFrame(gc, 1, loadImage(80), x + 115, y + 20, 0, 0, 39, 11);
			if (!shownList.isEmpty()) {
				drawObjectList(gc, x + 13, y + 34, 150,6 * lineHeight, 7160099, 16513520,shownList.cursor, shownList.items, shownList.count, 1);
			} else {
				drawObjectList(gc, x + 13, y + 34, 150,
						6 * lineHeight, 7160099, 16513520,
						shownList.cursor, shownList.items, shownList.count, -1);
			}

		}

		if (bagTab == 2) {
			drawFramedBox(gc, loadImage(63), x + 8, y + 19, 165, 165,16768926, -1);
			drawFrame(gc, 0, loadImage(80), x + 18, y + 20, 0, 0, 39, 11);
			drawFrame(gc, 1, loadImage(80), x + 115, y + 20, 0, 0, 39, 11);
			if (!forgeList.isEmpty()) {
				// For the forge list the same argument is 6 when entries exist, and -1 when the
				// list is empty.
				drawVectorList(gc, x + 13, y + 34, 150, 6* lineHeight, 7160099,16513520, forgeIndex, forgeList,forgeList.size(),6);
			}
			else{
				drawVectorList(gc, x + 13, y + 34, 150, 6* lineHeight, 7160099,16513520, forgeIndex, forgeList,forgeList.size(),-1);
			}
		}
	}


	// 绘制角色装备详情
	private void drawEquipPanel(Graphics g, int width, int height, Hero hero) {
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
		portraitSprites[hero.id].renderAt(g, x + 10 + 28, y - 5 + 50, false, false, false);
		portraitSprites[hero.id].nextFrame();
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
		g.fillRect(x + 8, y - 10 + 66 + selectedSlot * 24, width - 10, textFont.getHeight() - 1);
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
				hero.hp + "/" + hero.maxHp,
				"0123456789/[", x + 10 + 60 + 6 + 28, y - 5 + 15 + 3, 6, 9, 0, 1,
				(hero.hp + "/" + hero.maxHp).length());
		drawNumber(g, loadImage(76),
				hero.mp + "/" + hero.maxMp,
				"0123456789/[", x + 10 + 60 + 6 + 28, y - 5 + 35 + 3, 6, 9, 0, 1,
				(hero.mp + "/" + hero.maxMp).length());
		drawFrame(g, 0, loadImage(87), x + 10 + 10, y - 5 + 63, 0, 0, 27, 13);
		g.setColor(0);
		// An empty slot shows its label with no name.
		if (hero.equipSlots[0] != null) {
			g.drawString(itemDefs[hero.equipSlots[0].defIndex].name, x + 10 + 10 + 27 + 18, y - 5 + 63 + 0, 0);
		}
		drawFrame(g, 1, loadImage(87), x + 10 + 10, y - 5 + 63 + 24, 0, 0, 27, 13);
		if (hero.equipSlots[1] != null) {
			g.drawString(itemDefs[hero.equipSlots[1].defIndex].name, x + 10 + 10 + 27 + 18, y - 5 + 63 + 24, 0);
		}
		drawFrame(g, 2, loadImage(87), x + 10 + 10, y - 5 + 63 + 48, 0, 0, 27, 13);
		if (hero.equipSlots[2] != null) {
			g.drawString(itemDefs[hero.equipSlots[2].defIndex].name, x + 10 + 10 + 27 + 18, y - 5 + 63 + 48 + 0, 0);
		}
		drawFrame(g, 3, loadImage(87), x + 10 + 10, y - 5 + 63 + 72, 0, 0, 27, 13);
		if (hero.equipSlots[3] != null) {
			g.drawString(itemDefs[hero.equipSlots[3].defIndex].name, x + 10 + 10 + 27 + 18, y - 5 + 63 + 72, 0);
		}
		drawFrame(g, 4, loadImage(87), x + 10 + 10, y - 5 + 63 + 96, 0, 0, 27, 13);
		if (hero.equipSlots[4] != null) {
			g.drawString(itemDefs[hero.equipSlots[4].defIndex].name, x + 10 + 10 + 27 + 18, y - 5 + 63 + 96, 0);
		}
		g.drawImage(loadImage(101), x + 10 + 5, y + height - 36, 0);
		g.drawImage(loadImage(103), x + 10 + 5 + 60 + 5, y + height - 36, 0);
		g.drawImage(loadImage(104), x + 10 + 5 + 60 + 5 + 25 + 5, y + height - 36, 0);
		g.drawImage(loadImage(107), x + 10 + 5 + 60 + 15 + 25 + 5 + 13, y + height - 36, 0);
	}

	// 处理装备栏按键
	private void handleEquipInput() {
		// Key 64 leaves the equipment screen for phase 15 without changing the selected hero or
		// slot.
		if (isKeyPressed(64)) {
			startPhase((byte) 15, 2);
			endKeyFrame();
		}
		// Confirm rebuilds every listed hero's candidate list from scratch, so stale options from
		// an earlier slot never linger.
		if (isKeyPressed(176)) {
			candidateIndex = 0;
			for (int i = 0; i < entries.size(); i++) {
				units[((Hero) entries.elementAt(i)).id].equipCandidates.removeAllElements();
			}
			for (int i = 0; i < ownedEquipment.size(); i++) {
				collectCandidates((Equipment) ownedEquipment.elementAt(i), selectedSlot);
			}
			// Only the hero under the cursor is checked; with no candidates for the current slot
			// the phase stays and a subtitle is shown.
			if (((Hero) entries.elementAt(equipHeroIndex)).equipCandidates.size() != 0) {
				startPhase((byte) 20, 4);
			} else {
				showSubtitle("无该类型装备.");
				return;
			}
		} else {
			if (isKeyPressed(513)) {
				equipHeroIndex--;
				if (equipHeroIndex < 0) {
					equipHeroIndex = entries.size() - 1;
					return;
				}
			} else if (isKeyPressed(1026)) {
				// The cast to byte is harmless while the hero count stays below 128.
				equipHeroIndex = (byte) ((equipHeroIndex + 1) % entries.size());
				return;
			} else if (isKeyPressed(260)) {
				// The slot index wraps over the five equipment slots 0..4, matching the five rows
				// drawn in drawEquipPanel.
				selectedSlot--;
				if (selectedSlot < 0) {
					selectedSlot = 4;
					return;
				}
			} else if (isKeyPressed(2056)) {
				selectedSlot = (byte) ((selectedSlot + 1) % 5);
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
			drawShadowText(g, itemDefs[formula.equipmentId].name,
					(320 - textFont.stringWidth(itemDefs[formula.equipmentId].name)) / 2, 35 + 5);
			drawShadowText(g, new StringBuffer().append(goodsTable[formula.material1].name).append("X")
					.append(formula.material1Count).toString(),
					(320
							- textFont.stringWidth(new StringBuffer().append(goodsTable[formula.material1].name)
									.append("X").append(formula.material1Count).toString())) / 2,
					70);
			drawShadowText(g, new StringBuffer().append(goodsTable[formula.material2].name).append("X")
					.append(formula.material2Count).toString(),
					(320
							- textFont.stringWidth(new StringBuffer().append(goodsTable[formula.material2].name)
									.append("X").append(formula.material2Count).toString())) / 2,
					100);
			drawShadowText(g, "确定", (320 - textFont.stringWidth("确定")) / 2, 130);
		}
		// crafting set by tryCraft means materials are already spent; the reward is given only
		// once the progress animation finishes.
		if (crafting) {
			forgeSprite.renderAt(g, 110, 220, false, false, false);
			forgeSprite.nextFrame();
			if (forgeSprite.finished) {
				addEquipment(formula.resultId, true);
				for (int i = 0; i < ownedEquipment.size(); i++) {
					Equipment t;
					// The first owned copy of the source equipment is removed (the recipe is listed
					// once per copy, and one listing goes below); an equipped copy is first swapped
					// on its first listed hero for the last item in the list.
					if ((t = (Equipment) ownedEquipment.elementAt(i)).defIndex == formula.equipmentId) {
						if (t.equipped) {
							swapEquipment(itemDefs[t.defIndex].allowedRoles[0], (Equipment) ownedEquipment.elementAt(
									ownedEquipment.size() - 1), t);
						}
						ownedEquipment.removeElementAt(i);
						units[itemDefs[t.defIndex].allowedRoles[0]].equipCandidates.removeElement(t);
						break;
					}
				}
				// The cursor steps back when the last recipe is about to be removed, unless it is
				// the only one left.
				if (!(forgeList.size() == 1) && forgeIndex == forgeList.size() - 1) {
					forgeIndex--;
				}
				forgeList.removeElement(formula);
				crafting = false;
				startPhase((byte) 17, 2);
			}
		}
		// Scrolling text is clipped to a 150-pixel-wide strip so it never spills past the panel.
		if (formula != null) {
			animTick3 += 5;
			g.setClip(45, 0, 150, 240);
			drawScrollingText(g, forgeInfos[formula.id].description, 95, 175 - 15, tickerRate, 150);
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
			if (!isKeyPressed(176) || crafting) {
				return;
			}
			// Both material types must exist before their counts are compared, since the find
			// results are dereferenced below.
			if (inventory.find(formula.material1) == null || inventory.find(formula.material2) == null) {
				showSubtitle("材料不足.");
			} else if (inventory.find(formula.material1).count < formula.material1Count
					|| inventory.find(formula.material2).count < formula.material2Count) {
				showSubtitle("材料不足.");
			} else {
				forgeSprite.setMode(1, true);
				crafting = true;
				// Materials are deducted at the start of the animation, before the reward is added
				// in drawRecipePanel.
				inventory.find(formula.material1).count -= formula.material1Count;
				inventory.find(formula.material2).count -= formula.material2Count;
			}
		}
		endKeyFrame();
	}

	// 处理选择界面按键
	private void handleItemTargetInput() {
		if (isKeyPressed(260)) {
			itemTargetIndex--;
			if (itemTargetIndex < 0) {
				itemTargetIndex = entries.size() - 1;
				return;
			}
		} else if (isKeyPressed(2056)) {
			itemTargetIndex = (byte) ((itemTargetIndex + 1) % entries.size());
			return;
		} else if (isKeyPressed(176)) {
			// The selected item's HP and MP restore both go to the chosen hero before the item is
			// removed from the inventory.
			units[((Hero) entries.elementAt(itemTargetIndex)).id].changeHp(shownList.current()
					.hpRestore);
			units[((Hero) entries.elementAt(itemTargetIndex)).id].changeMp(shownList.current()
					.mpRestore);
			inventory.removeItem(shownList.current());
			// The consumable list is rebuilt from type 0 items so the spent item drops out of the
			// listing.
			showList(inventory.itemsOfTypes(new int[] { 0 }), 3, 25);
			startPhase((byte) 17, 2);
			// The full-health notice is shown after the item is already used.
			if (units[((Hero) entries.elementAt(itemTargetIndex)).id].hp >= units[((Hero) entries
					.elementAt(itemTargetIndex)).id].maxHp) {
				showSubtitle(new StringBuffer().append(characterNames[((Hero) entries
						.elementAt(itemTargetIndex)).id]).append("的生命已满").toString());
			}
			endKeyFrame();
			return;
		} else if (isKeyPressed(64)) {
			startPhase((byte) 17, 2);
			endKeyFrame();
		}
	}

	// 绘制角色列表
	private void drawHeroList(Graphics g) {
		// The list box is centred vertically: with 3 heroes the rows start at (240 - 54) / 2 = 93.
		drawFramedBox(g, loadImage(62), 75 + 8 + 44, (240 - 18 * entries.size()) / 2 - 5, 65,
				18 * entries.size() + 10, 7160099, 16711552);
		g.setColor(16768926);
		g.fillRect(75 + 8 + 49, (240 - 18 * entries.size()) / 2 + 18 * itemTargetIndex, 55, 18);
		for (int i = 0; i < entries.size(); i++) {
			drawFrame(g, units[((Hero) entries.elementAt(i)).id].id, loadImage(83), 132,
					(240 - 18 * entries.size()) / 2 + 18 * i, 0, 0, 55, 18);
		}
	}

   /**
    * Draws the compare panel for the candidate at candidateIndex of the current entry against what
    * sits in its slot now. Each stat shows the value it would have after the swap, with frame 0 of
    * image 28 when it would rise, frame 1 when it would fall, and no marker when it stays equal.
    */
   private void drawCompare(Graphics graphics, int width, int height, Hero hero, Equipment equip) {
      // The panel is centred on a fixed 320x240 screen: for a width of 170, left = (320 - 170) / 2
      // = 75.
      int left = (320 - width) / 2;
      int top = (240 - height) / 2;
      drawFramedBox(graphics, loadImage(62), left + 4, 0, 175, 205, 7160099, 16711552);
      drawFramedBox(graphics, loadImage(63), left + 8, top - 10, width - 10, 68, 16768926, -1);
      drawFramedBox(graphics, loadImage(63), left + 8, top + 64, width - 10, 100, 16768926, -1);
      // The sprite is looked up by hero id, so portraitSprites needs an entry for every hero id that can
      // occur. nextFrame advances the animation once per paint.
      portraitSprites[hero.id].renderAt(graphics, left + 28, top + 45, false, false, false);
      portraitSprites[hero.id].nextFrame();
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
               (Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex),
               ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot],
               hero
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
            (Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex),
            ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot],
            hero
         )[0]
         > hero.hp) {
         drawFrame(graphics, 0, loadImage(28), left + 60 + 2, top - 5, 0, 20, 10, 10);
      } else if (computeStats(
            (Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex),
            ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot],
            hero
         )[0]
         < hero.hp) {
         drawFrame(graphics, 1, loadImage(28), left + 60 + 2, top - 5, 0, 20, 10, 10);
      }

      drawNumber(graphics, loadImage(76),
         String.valueOf(computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[1]),
         "0123456789/[",  left + 65 + 10, top + 13, 6, 9, 0, 1, String.valueOf(itemDefs[equip.defIndex].strengthBonus).length());
      if (computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[1] > hero.strength) {
         drawFrame(graphics, 0, loadImage(28), left + 60 + 2, top + 10, 0, 20, 10, 10);
      } else if (computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[1] < hero.strength) {
         drawFrame(graphics, 1, loadImage(28), left + 60 + 2, top + 10, 0, 20, 10, 10);
      }

      drawNumber(graphics, loadImage(76),
         String.valueOf(computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[2]),
         "0123456789/[",  left + 65 + 10, top + 28, 6, 9, 0, 1, String.valueOf(itemDefs[equip.defIndex].agilityBonus).length());
      if (computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[2] > hero.agility) {
         drawFrame(graphics, 0, loadImage(28), left + 60 + 2, top + 25, 0, 20, 10, 10);
      } else if (computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[2] < hero.agility) {
         drawFrame(graphics, 1, loadImage(28), left + 60 + 2, top + 25, 0, 20, 10, 10);
      }

      drawNumber(graphics, loadImage(76),
         String.valueOf(computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[3]),
         "0123456789/[",  left + 63 + 10, top + 43, 6, 9, 0, 1, String.valueOf(itemDefs[equip.defIndex].dexterityBonus).length());
      if (computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[3] > hero.dexterity) {
         drawFrame(graphics, 0, loadImage(28), left + 60 + 2, top + 40, 0, 20, 10, 10);
      } else if (computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[3] < hero.dexterity) {
         drawFrame(graphics, 1, loadImage(28), left + 60 + 2, top + 40, 0, 20, 10, 10);
      }

      drawNumber(graphics, loadImage(76),
         String.valueOf(computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[4]),
         "0123456789/[",  left + 125 + 10, top - 2, 6, 9, 0, 1, String.valueOf(itemDefs[equip.defIndex].mpBonus).length());
      if (computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[4] > hero.mp) {
         drawFrame(graphics, 0, loadImage(28), left + 120 + 2, top - 5, 0, 20, 10, 10);
      } else if (computeStats(
            (Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex),
            ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot],
            hero
         )[4]
         < hero.mp) {
         drawFrame(graphics, 1, loadImage(28), left + 120 + 2, top - 5, 0, 20, 10, 10);
      }

      drawNumber(graphics, loadImage(76),
         String.valueOf(computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[5]),
         "0123456789/[",  left + 125 + 10, top + 13, 6, 9, 0, 1, String.valueOf(itemDefs[equip.defIndex].intellectBonus).length());
      if (computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[5] > hero.intellect) {
         drawFrame(graphics, 0, loadImage(28), left + 120 + 2, top + 10, 0, 20, 10, 10);
      } else if (computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[5] < hero.intellect) {
         drawFrame(graphics, 1, loadImage(28), left + 120 + 2, top + 10, 0, 20, 10, 10);
      }

      drawNumber(graphics, loadImage(76),
         String.valueOf(computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[6]),
         "0123456789/[",  left + 125 + 10, top + 28, 6, 9, 0, 1, String.valueOf(itemDefs[equip.defIndex].spiritBonus).length());
      if (computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[6] > hero.spirit) {
         drawFrame(graphics, 0, loadImage(28), left + 120 + 2, top + 25, 0, 20, 10, 10);
      } else if (computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[6] < hero.spirit) {
         drawFrame(graphics, 1, loadImage(28), left + 120 + 2, top + 25, 0, 20, 10, 10);
      }

      drawNumber(graphics, loadImage(76),
         String.valueOf(computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[7]),
         "0123456789/[",  left + 125 + 10, top + 43, 6, 9, 0, 1, String.valueOf(itemDefs[equip.defIndex].luckBonus).length());
      if (computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[7] > hero.luck) {
         drawFrame(graphics, 0, loadImage(28), left + 120 + 2, top + 40, 0, 20, 10, 10);
      } else if (computeStats((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex), ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot], hero)[7] < hero.luck) {
         drawFrame(graphics, 1, loadImage(28), left + 120 + 2, top + 40, 0, 20, 10, 10);
      }

      // The button images sit 39 pixels above the panel's bottom edge, so height must be large
      // enough to keep them inside the box.
      graphics.drawImage(loadImage(101), left + 15, top + height - 39, 0);
      graphics.drawImage(loadImage(103), left + 80, top + height - 39, 0);
      graphics.drawImage(loadImage(104), left + 110, top + height - 39, 0);
      graphics.drawImage(loadImage(103), left + 133, top + height - 39, 0);
      // The branches differ only in the last argument: 2 when there are candidates, -1 when the
      // list is empty. The list shown is units[hero id].equipCandidates, while the compare values
      // above read equipCandidates from the entry itself.
      if (!units[((Hero)entries.elementAt(equipHeroIndex)).id].equipCandidates.isEmpty()) {
         drawVectorList(
            graphics,
            85,
            95,
            150,
            3 * lineHeight,
            7160099,
            16513520,
            this.candidateIndex,
            units[((Hero)entries.elementAt(equipHeroIndex)).id].equipCandidates,
            units[((Hero)entries.elementAt(equipHeroIndex)).id].equipCandidates.size(),
            2
         );
      } else {
         drawVectorList(
            graphics,
            85,
            95,
            150,
            3 * lineHeight,
            7160099,
            16513520,
            this.candidateIndex,
            units[((Hero)entries.elementAt(equipHeroIndex)).id].equipCandidates,
            units[((Hero)entries.elementAt(equipHeroIndex)).id].equipCandidates.size(),
            -1
         );
      }
   }

   /**
    * Returns the eight stats the hero would have after equipping equip. The order is hp,
    * strength, agility, dexterity, mp, intellect, spirit, luck. When oldEquip is non-null its bonus
    * is taken out first: hp 100, new +12, old +5 gives 100 + (12 - 5) = 107. equip must be
    * non-null, and each defIndex must be a valid index into itemDefs.
    */
   private static int[] computeStats(Equipment equip, Equipment oldEquip, Hero hero) {
      int[] stats = new int[8];
      if (oldEquip != null) {
         stats[0] = hero.hp + (itemDefs[equip.defIndex].hpBonus - itemDefs[oldEquip.defIndex].hpBonus);
         stats[1] = hero.strength + (itemDefs[equip.defIndex].strengthBonus - itemDefs[oldEquip.defIndex].strengthBonus);
         stats[2] = hero.agility + (itemDefs[equip.defIndex].agilityBonus - itemDefs[oldEquip.defIndex].agilityBonus);
         stats[3] = hero.dexterity + (itemDefs[equip.defIndex].dexterityBonus - itemDefs[oldEquip.defIndex].dexterityBonus);
         stats[4] = hero.mp + (itemDefs[equip.defIndex].mpBonus - itemDefs[oldEquip.defIndex].mpBonus);
         stats[5] = hero.intellect + (itemDefs[equip.defIndex].intellectBonus - itemDefs[oldEquip.defIndex].intellectBonus);
         stats[6] = hero.spirit + (itemDefs[equip.defIndex].spiritBonus - itemDefs[oldEquip.defIndex].spiritBonus);
         stats[7] = hero.luck + (itemDefs[equip.defIndex].luckBonus - itemDefs[oldEquip.defIndex].luckBonus);
      } else {
         stats[0] = hero.hp + itemDefs[equip.defIndex].hpBonus;
         stats[1] = hero.strength + itemDefs[equip.defIndex].strengthBonus;
         stats[2] = hero.agility + itemDefs[equip.defIndex].agilityBonus;
         stats[3] = hero.dexterity + itemDefs[equip.defIndex].dexterityBonus;
         stats[4] = hero.mp + itemDefs[equip.defIndex].mpBonus;
         stats[5] = hero.intellect + itemDefs[equip.defIndex].intellectBonus;
         stats[6] = hero.spirit + itemDefs[equip.defIndex].spiritBonus;
         stats[7] = hero.luck + itemDefs[equip.defIndex].luckBonus;
      }

      return stats;
   }

   /**
    * Handles input on the equip screen. Key 64 leaves to phase 18. Key 176 tries to equip the
    * highlighted candidate. Keys 260 and 2056 move the highlight up and down with wrap-around.
    */
   private void handleCompareInput() {
      if (isKeyPressed(64)) {
         startPhase((byte)18, 2);
         endKeyFrame();
      } else {
         if (isKeyPressed(176)) {
            // Three checks must pass before the swap, in this order: the role is allowed to use
            // the item, the level is high enough, and the item is not already equipped. Each
            // failure shows its own subtitle and stays on the screen.
            if (findValue(itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].allowedRoles, ((Hero)entries.elementAt(equipHeroIndex)).id) != -1) {
               if (((Hero)entries.elementAt(equipHeroIndex)).level >= itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].level) {
                  if (!((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).equipped) {
                     // swapEquipment is passed the item now in the target slot, which may be null.
                     // Only after the swap does the new candidate get equipped = true, which is
                     // what stops it from being equipped twice.
                     swapEquipment(
                        equipHeroIndex,
                        (Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex),
                        ((Hero)entries.elementAt(equipHeroIndex)).equipSlots[itemDefs[((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).defIndex].slot]
                     );
                     ((Equipment)((Hero)entries.elementAt(equipHeroIndex)).equipCandidates.elementAt(this.candidateIndex)).equipped = true;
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
            this.candidateIndex--;
            if (this.candidateIndex < 0) {
               this.candidateIndex = units[((Hero)entries.elementAt(equipHeroIndex)).id].equipCandidates.size() - 1;
            }
         } else if (isKeyPressed(2056)) {
            this.candidateIndex++;
            // The cast to byte truncates the index, so values above 127 would become negative. An
            // empty candidate list makes the modulo divide by zero and throw ArithmeticException.
            this.candidateIndex = (byte)(this.candidateIndex % units[((Hero)entries.elementAt(equipHeroIndex)).id].equipCandidates.size());
         }
      }
   }

   /**
    * Updates the stats on units[hero id] for the entry at index. First it takes out oldEquip's
    * bonuses and clears its equipped flags. Then it adds newEquip's bonuses, puts newEquip in its
    * slot, and sets its flags in ownedEquipment. Either item may be null.
    */
   private static void swapEquipment(int index, Equipment newEquip, Equipment oldEquip) {
      Hero hero = (Hero)entries.elementAt(index);
      if (oldEquip != null) {
         units[hero.id].strength -= itemDefs[oldEquip.defIndex].strengthBonus;
         units[hero.id].agility -= itemDefs[oldEquip.defIndex].agilityBonus;
         units[hero.id].dexterity -= itemDefs[oldEquip.defIndex].dexterityBonus;
         units[hero.id].intellect -= itemDefs[oldEquip.defIndex].intellectBonus;
         units[hero.id].spirit -= itemDefs[oldEquip.defIndex].spiritBonus;
         units[hero.id].luck -= itemDefs[oldEquip.defIndex].luckBonus;
         units[hero.id].maxHp -= itemDefs[oldEquip.defIndex].hpBonus;
         units[hero.id].maxMp -= itemDefs[oldEquip.defIndex].mpBonus;
         // Attack is worked out from strength after the bonus is removed, not decremented by a set
         // amount. With strength 10 and an old attackBonus of 3 this gives 4 * 10 - 3 = 37.
         units[hero.id].attack = 4 * units[hero.id].strength - itemDefs[oldEquip.defIndex].attackBonus;

         // Items are matched by uid, not by reference, so every copy of the old item in ownedEquipment
         // and in the candidate list is marked unequipped.
         for(int j = 0; j < ownedEquipment.size(); ++j) {
            Equipment other = (Equipment)ownedEquipment.elementAt(j);
            if (oldEquip.uid == other.uid) {
               other.equipped = false;
            }
         }

         for(int j = 0; j < units[hero.id].equipCandidates.size(); ++j) {
            Equipment other = (Equipment)units[hero.id].equipCandidates.elementAt(j);
            if (oldEquip.uid == other.uid) {
               other.equipped = false;
            }
         }
      }

      if (newEquip != null) {
         // While loadFromSave is set the saved stats already hold the item's bonuses, so it is not
         // applied again, even though the old item's bonuses have already been removed above.
         // Only attack, which recalcStats has just rebuilt from strength alone, gets the item's
         // attackBonus back.
         if (loadFromSave) {
            units[hero.id].attack += itemDefs[newEquip.defIndex].attackBonus;
            return;
         }

         units[hero.id].strength = units[hero.id].strength + itemDefs[newEquip.defIndex].strengthBonus;
         units[hero.id].agility = units[hero.id].agility + itemDefs[newEquip.defIndex].agilityBonus;
         units[hero.id].dexterity = units[hero.id].dexterity + itemDefs[newEquip.defIndex].dexterityBonus;
         units[hero.id].intellect = units[hero.id].intellect + itemDefs[newEquip.defIndex].intellectBonus;
         units[hero.id].spirit = units[hero.id].spirit + itemDefs[newEquip.defIndex].spiritBonus;
         units[hero.id].luck = units[hero.id].luck + itemDefs[newEquip.defIndex].luckBonus;
         // addMaxHp/addMaxMp keep hp and mp within the new maximum once the old piece's bonus is
         // gone: 480/480 with a +80 piece swapped for a +30 one gives 430/430.
         units[hero.id].addMaxHp(itemDefs[newEquip.defIndex].hpBonus);
         units[hero.id].addMaxMp(itemDefs[newEquip.defIndex].mpBonus);
         // Only the new item is written into the slot. When newEquip is null the slot keeps its
         // old reference.
         units[hero.id].equipSlots[itemDefs[newEquip.defIndex].slot] = newEquip;
         // Attack is again rebuilt from the new strength, plus the attackBonus of every piece now
         // worn: strength 12 with a +5 weapon and +0 armour gives 4 * 12 + 5 = 53.
         units[hero.id].attack = 4 * units[hero.id].strength;
         for(int slot = 0; slot < units[hero.id].equipSlots.length; ++slot) {
            if (units[hero.id].equipSlots[slot] != null) {
               units[hero.id].attack += itemDefs[units[hero.id].equipSlots[slot].defIndex].attackBonus;
            }
         }

         // Only ownedEquipment gets equipped = true here. Candidate copies stay unchanged; the caller
         // sets the flag on the chosen candidate itself.
         for(int j = 0; j < ownedEquipment.size(); ++j) {
            Equipment other = (Equipment)ownedEquipment.elementAt(j);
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
    * entries share a hero id, the same item is added more than once.
    */
   private static void collectCandidates(Equipment equip, int slot) {
      int heroIndex = 0;

      while (heroIndex < entries.size()) {
         Hero hero = (Hero)entries.elementAt(heroIndex);

         for(int reqIndex = 0; reqIndex < itemDefs[equip.defIndex].allowedRoles.length; ++reqIndex) {
            if (hero.id == itemDefs[equip.defIndex].allowedRoles[reqIndex]
               && itemDefs[equip.defIndex].slot == slot
               && !equip.equipped) {
               units[hero.id].equipCandidates.addElement(equip);
            }
         }

         ++heroIndex;
      }
   }

   /**
    * Draws the unit panel: a tab for each entry in list, with the tab at skillHeroIndex highlighted, and
    * the detail list for that unit below.
    */
   private void drawSkillListPanel(Graphics graphics, int width, int height, Vector list) {
      int left = (320 - width) / 2;
      int top = (240 - height) / 2;
      drawFramedBox(graphics, loadImage(62), left + 3, top - 16, 175, 205, 7160099, 16711552);
      drawFramedBox(graphics, loadImage(63), left + 8, top - 11, 165, 26, 16768926, -1);
      drawFramedBox(graphics, loadImage(63), left + 8, top + 19, 165, 165, 16768926, -1);
      drawFramedBox(graphics, loadImage(64), left + 15 + this.skillHeroIndex * 50, top - 8, 50, 20, 7160099, 16768926);
      // The side arrows are shown only when there is more than one unit. arrowTick % 4 / 3 is 1
      // only on every fourth tick, which gives the arrows a one-pixel nudge.
      if (list.size() > 1) {
         ++this.arrowTick;
         drawFrame(graphics, 0, loadImage(74), left + 5 - this.arrowTick % 4 / 3, top - 3, 0, 0, 10, 9);
         drawFrame(graphics, 0, loadImage(74), left + width - 10 + this.arrowTick % 4 / 3, top - 3, 2, 0, 10, 9);
      }

      for(int i = 0; i < list.size(); ++i) {
         drawFrame(graphics, ((Hero)list.elementAt(i)).id, loadImage(71), left + 22 + i * 50, top - 5, 0, 0, 33, 13);
      }

      drawFrame(graphics, 0, loadImage(80), left + 18, top + 20, 0, 0, 39, 11);
      drawFrame(graphics, 2, loadImage(80), left + 115, top + 20, 0, 0, 39, 11);
      // The emptiness check reads entries at skillHeroIndex, while the list itself is drawn from the list
      // parameter. This only matches when the caller passes entries.
      if (!units[((Hero)entries.elementAt(this.skillHeroIndex)).id].skillList.isEmpty()) {
         drawVectorList(
            graphics,
            left + 13,
            top + 34,
            150,
            6 * lineHeight,
            7160099,
            16513520,
            this.skillCursor,
            units[((Hero)list.elementAt(this.skillHeroIndex)).id].skillList,
            units[((Hero)list.elementAt(this.skillHeroIndex)).id].skillList.size(),
            0
         );
      } else {
         drawVectorList(
            graphics,
            left + 13,
            top + 34,
            150,
            6 * lineHeight,
            7160099,
            16513520,
            this.skillCursor,
            units[((Hero)list.elementAt(this.skillHeroIndex)).id].skillList,
            units[((Hero)list.elementAt(this.skillHeroIndex)).id].skillList.size(),
            -1
         );
      }
   }

   /**
    * Handles input on the unit panel. Keys 513 and 1026 switch units with wrap-around. Keys 260
    * and 2056 move through that unit's detail list. Every move sets animTick3 to 106.
    */
   private void handleSkillListInput() {
      Hero hero;
      if (isKeyPressed(64)) {
         startPhase((byte)16, 2);
      } else if (isKeyPressed(513)) {
         --this.skillHeroIndex;
         if (this.skillHeroIndex < 0) {
            this.skillHeroIndex = entries.size() - 1;
         }

         // Switching units resets the detail cursor to the top, but only when there is more than
         // one unit. With a single unit the cursor stays where it is.
         if (entries.size() != 1) {
            this.skillCursor = 0;
            animTick3 = 106;
         }
      } else if (isKeyPressed(1026)) {
         this.skillHeroIndex = (byte)((this.skillHeroIndex + 1) % entries.size());
         if (entries.size() != 1) {
            this.skillCursor = 0;
            animTick3 = 106;
         }
      } else if (isKeyPressed(260)) {
         hero = (Hero)entries.elementAt(this.skillHeroIndex);
         --this.skillCursor;
         if (this.skillCursor < 0) {
            this.skillCursor = units[hero.id].skillList.size() - 1;
         }

         animTick3 = 106;
      } else if (isKeyPressed(2056) && !units[((Hero)entries.elementAt(this.skillHeroIndex)).id].skillList.isEmpty()) {
         hero = (Hero)entries.elementAt(this.skillHeroIndex);
         this.skillCursor = (byte)((this.skillCursor + 1) % units[hero.id].skillList.size());
         animTick3 = 106;
      }
   }

   /**
    * Key 176 opens the selected task, and 260/2056 move through the list, only when taskList
    * is not empty.
    */
   private void handleTaskListInput() {
      if (isKeyPressed(64)) {
         startPhase((byte)15, 2);
      } else if (isKeyPressed(260) && !taskList.isEmpty()) {
         --this.taskIndex;
         if (this.taskIndex < 0) {
            this.taskIndex = taskList.size() - 1;
         }
      } else if (isKeyPressed(2056) && !taskList.isEmpty()) {
         this.taskIndex++;
         this.taskIndex = (byte)(this.taskIndex % taskList.size());
      } else if (isKeyPressed(176) && !taskList.isEmpty()) {
         showTask((Quest)taskList.elementAt(this.taskIndex));
      }
   }

   private void drawTaskPanel(Graphics graphics, int width, int height) {
      int left = (320 - width) / 2;
      int top = (240 - height) / 2;
      drawFramedBox(graphics, loadImage(62), left + 3, top - 16, 175, 205, 7160099, 16711552);
      drawFramedBox(graphics, loadImage(63), left + 8, top - 11, 165, 26, 16768926, -1);
      drawFramedBox(graphics, loadImage(63), left + 8, top + 19, 165, 165, 16768926, -1);
      drawFrame(graphics, 2, loadImage(65), left + 50, top - 5, 0, 0, 63, 15);
      drawFrame(graphics, 0, loadImage(80), left + 13, top + 20, 0, 0, 39, 11);
      // An empty list is drawn with -1 as the last argument; a non-empty list uses 3.
      if (taskList.isEmpty()) {
         drawVectorList(
            graphics, left + 13, top + 34, 150, 6 * lineHeight, 7160099, 16513520, this.taskIndex, taskList, taskList.size(), -1
         );
      } else {
         drawVectorList(graphics, left + 13, top + 34, 150, 6 * lineHeight, 7160099, 16513520, this.taskIndex, taskList, taskList.size(), 3);
      }
   }

   /**
    * Wraps the message text to 166 pixels in textFont. '^' is passed to wrapText as the break
    * character. The method then moves to phase 23.
    */
   private void showTask(Quest npc) {
      taskShown = true;
      taskLines = wrapText(npc.description, textFont, 166, '^');
      taskTitle = npc.title;
      startPhase((byte)23, 4);
   }

   private static void hideTask() {
      taskShown = false;
   }

	private void handleTaskDetailInput() {
		// Back hides the message before the phase change starts.
		if(isKeyPressed(64)) {
			hideTask();
			startPhase((byte) 22, 4);
		}
	}

	private static void drawTaskDetail(Graphics g, int x) {
		int x0 = (320 - x) / 2;
		drawFramedBox(g, loadImage(62), x0, 0, 175, 205, 7160099, 16711552);
		drawFramedBox(g, loadImage(63), x0 + 5, 5, 165, 26, 16768926, -1);
		drawFramedBox(g, loadImage(63), x0 + 5, 35, 165, 165, 16768926, -1);
		drawShadowText(g, taskTitle, (320 - textFont.stringWidth(taskTitle)) / 2, 10);
		// Each line steps down by one textFont height and nothing clips them, so taskLines must fit
		// inside the 165-pixel panel.
		for(int i = 0; i < taskLines.length; i++) {
			drawShadowText(g, taskLines[i], x0 + 7, 35 + i * textFont.getHeight());
		}
	}

	private void drawRealmPanel(Graphics g, int x, int w, Vector items) {
		int x0 = (320 - x) / 2;
		int y0 = (240 - w) / 2;
		java.lang.String help = null;
		java.lang.String tip;
		drawFramedBox(g, loadImage(62), x0 + 3, y0 - 16, 175, 205, 7160099, 16711552);
		drawFramedBox(g, loadImage(63), x0 + 8, y0 - 11, 165, 26, 16768926, -1);
		drawFramedBox(g, loadImage(63), x0 + 8, y0 + 19, 165, 165, 16768926, -1);
		// The highlight moves 50 pixels per selected hero, to line up with the tabs drawn at the
		// same 50-pixel step.
		drawFramedBox(g, loadImage(64), x0 + 15 + realmHeroIndex * 50, y0 - 8, 50, 20, 7160099, 16768926);
		int i = 0;
		while(i < items.size()) {
			drawFrame(g, ((Hero) items.elementAt(i)).id, loadImage(71), x0 + 22 + i * 50, y0 - 5, 0, 0, 33, 13);
			i++;
		}
		if(items.size() > 1) {
			// arrowTick % 4 / 3 is 1 only on every fourth tick, so the arrows nudge outward by one
			// pixel.
			drawFrame(g, 0, loadImage(74), x0 + 5 - arrowTick % 4 / 3, y0 - 3, 0, 0, 10, 9);
			drawFrame(g, 0, loadImage(74), x0 + x - 10 + arrowTick % 4 / 3, y0 - 3, 2, 0, 10, 9);
		}
		// The sprite is found through two lookups, entry to unit and then unit id to sprite, and
		// both ids must be valid indexes.
		realmSprites[units[((Hero) entries.elementAt(realmHeroIndex)).id].id].renderAt(g, x0 + 93, y0 + 71, false,
				false, false);
		g.setColor(12752762);
		// The clip is left on the tip strip until the tip is drawn, then reset to the full 320x240
		// screen.
		g.setClip(x0 + 8, y0 + 145, x - 11, lineHeight + 1);
		g.fillRect(x0 + 8, y0 + 145, x - 11, lineHeight + 1);
		g.setColor(255, 255, 255);
		// findSlotLevel returns -1 when this attribute has no skill, and then only the upgrade
		// cost or max-level line is shown.
		if(findSlotLevel(units[((Hero) entries.elementAt(realmHeroIndex)).id].id, attrIndex) != -1) {
			tip = new StringBuffer().append(findSlotLevel(
					units[((Hero) entries.elementAt(realmHeroIndex)).id].id, attrIndex)).append("段时领悟技能")
					.append(findSlotSkill(units[((Hero) entries.elementAt(realmHeroIndex)).id].id, attrIndex).name)
					.append("。").toString();
			if(units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex] < realms[units[((
					Hero) entries.elementAt(realmHeroIndex)).id].id].maxLevel) {
				// The cost shown here uses the same formula as the purchase: level 0 shows 100 and
				// level 1 shows 400.
				help = new StringBuffer().append("升到")
						.append(units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex] + 1)
						.append("段时需要消耗修为点").append(
						100 + units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex] * 300)
						.append("。").toString();
			} else {
				help = "此宿已到达最大段位。";
			}
			tip = new StringBuffer().append(help).append(tip).toString();
		} else if(units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex] < realms[units[((
				Hero) entries.elementAt(realmHeroIndex)).id].id].maxLevel) {
			tip = new StringBuffer().append("升到")
					.append(units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex] + 1)
					.append("段时需要消耗修为点").append(
					100 + units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex] * 300).toString();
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
		drawScrollingText(g, tip, x0 + 10, y0 + 148, tickerRate, 176);
		g.setClip(0, 0, 320, 240);
		g.drawImage(loadImage(122), x0 + 14, y0 + 52, 0);
		arrowTick++;
		if(arrowTick % 4 == 0) {
			arrowBob++;
		}
		drawFrame(g, 0, loadImage(116), x0 + 28, y0 + 118 - arrowBob % 2, 0, 0, 7, 6);
		drawFrame(g, 1, loadImage(116), x0 + 28, y0 + 139 + arrowBob % 2, 0, 0, 7, 6);
		g.drawImage(loadImage(115), x0 + 76, y0 + 124, 0);
		drawFrame(g, attrIndex, loadImage(117), x0 + 110, y0 + 125, 0, 0, 27, 13);
		g.drawImage(loadImage(121), x0 + 93, y0 + 125, 0);
		switch(units[((Hero) entries.elementAt(realmHeroIndex)).id].id) {
			case 0:
				drawFrame(g, 0, loadImage(118), x0 + 12, y0 + 24, 0, 0, 29, 15);
				drawFrame(g, attrIndex, loadImage(114), x0 + 18, y0 + 125, 0, 0, 13, 13);
				g.drawImage(loadImage(120), x0 + 18 + 13, y0 + 125, 0);
				drawNumber(g, loadImage(76),
						java.lang.String
								.valueOf(units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex]),
						"0123456789/[", x0 + 83, y0 + 127, 6, 9, 0, 1,
						java.lang.String
								.valueOf(units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex])
								.length());
				// The bonus shown is a per-hero, per-attribute factor times the level; for
				// example, hero 0 with attribute 3 at level 2 shows 960. An attribute outside 0 to
				// 7 shows 0.
				int v0 = 0;
				switch(attrIndex) {
					case 0:
						v0 = 16 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 1:
						v0 = 24 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 2:
						v0 = 16 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 3:
						v0 = 480 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 4:
						v0 = 8 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 5:
						v0 = 8 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 6:
						v0 = 16 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 7:
						v0 = 120 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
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
								.valueOf(units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex]),
						"0123456789/[", x0 + 83, y0 + 127, 6, 9, 0, 1,
						java.lang.String
								.valueOf(units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex])
								.length());
				v0 = 0;
				switch(attrIndex) {
					case 0:
						v0 = 32 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 1:
						v0 = 24 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 2:
						v0 = 8 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 3:
						v0 = 560 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 4:
						v0 = 8 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 5:
						v0 = 8 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 6:
						v0 = 8 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 7:
						v0 = 80 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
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
								.valueOf(units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex]),
						"0123456789/[", x0 + 83, y0 + 127, 6, 9, 0, 1,
						java.lang.String
								.valueOf(units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex])
								.length());
				v0 = 0;
				switch(attrIndex) {
					case 0:
						v0 = 8 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 1:
						v0 = 16 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 2:
						v0 = 24 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 3:
						v0 = 400 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 4:
						v0 = 16 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 5:
						v0 = 16 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 6:
						v0 = 8 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 7:
						v0 = 160 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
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
								.valueOf(units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex]),
						"0123456789/[", x0 + 83, y0 + 127, 6, 9, 0, 1,
						java.lang.String
								.valueOf(units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex])
								.length());
				v0 = 0;
				switch(attrIndex) {
					case 0:
						v0 = 8 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 1:
						v0 = 8 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 2:
						v0 = 8 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 3:
						v0 = 360 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 4:
						v0 = 24 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 5:
						v0 = 24 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 6:
						v0 = 16 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
					case 7:
						v0 = 240 * units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex];
						break;
				}
				drawNumber(g, loadImage(76), java.lang.String.valueOf(v0), "0123456789/[", x0 + 138, y0 + 127,
						6, 9, 0, 1, java.lang.String.valueOf(v0).length());
				break;
		}
		g.drawImage(loadImage(82), x0 + x - 55 - 49, y0 + 23, 0);
		drawNumber(g, loadImage(76), java.lang.String.valueOf(points), "0123456789/[", x0 + x - 50, y0 + 25,
				6, 9, 0, 1, java.lang.String.valueOf(points).length());
		g.drawImage(loadImage(101), x0 + 17, y0 + w - 39, 0);
		g.drawImage(loadImage(102), x0 + 82, y0 + w - 39, 0);
		g.drawImage(loadImage(104), x0 + 108, y0 + w - 39, 0);
		g.drawImage(loadImage(105), x0 + 132, y0 + w - 39, 0);
	}

	private void handleRealmInput() {
		// While confirming, only back (cancel) and select (buy) are handled; the hero and
		// attribute cannot change.
		if(!confirming) {
			if(isKeyPressed(64)) {
				startPhase((byte) 15, 2);
				endKeyFrame();
			} else if(isKeyPressed(176)) {
				// The cap comes from realms at the hero's id, so the id must be a valid
				// index into that array.
				if(units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex] < realms[units[((
							Hero) entries.elementAt(realmHeroIndex)).id].id].maxLevel) {
					// Same cost formula as the purchase below; points must be at least the cost, so
					// the spend can never go below zero.
					if(points >= 100 + units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex] * 300) {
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
					if(--realmHeroIndex < 0) {
						realmHeroIndex = entries.size() - 1;
					}
					// Changing hero always resets the attribute to 0 and restarts its animation.
					attrIndex = 0;
					realmSprites[units[((Hero) entries.elementAt(realmHeroIndex)).id].id].setMode(attrIndex, true);
				} else if(isKeyPressed(1026)) {
					realmHeroIndex = (byte) ((realmHeroIndex + 1) % entries.size());
					attrIndex = 0;
					realmSprites[units[((Hero) entries.elementAt(realmHeroIndex)).id].id].setMode(attrIndex, true);
				} else if(isKeyPressed(260)) {
					if(--attrIndex < 0) {
						// Attributes run 0 to 7 and wrap both ways; the formula switches below
						// only cover these eight.
						attrIndex = 7;
					}
					realmSprites[units[((Hero) entries.elementAt(realmHeroIndex)).id].id].setMode(attrIndex, true);
				} else if(isKeyPressed(2056)) {
					attrIndex = (byte) ((attrIndex + 1) % 8);
					realmSprites[units[((Hero) entries.elementAt(realmHeroIndex)).id].id].setMode(attrIndex, true);
				}
			}
		} else if(isKeyPressed(64)) {
			confirming = false;
			endKeyFrame();
		} else if(isKeyPressed(176)) {
			// The cost is read before the level is raised: going from level 2 to 3 costs 100 +
			// 2*300 = 700.
			points -= 100 + units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex] * 300;
			// The level must be raised before applyStatBoost, which is passed the new level.
			units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex]++;
			applyStatBoost((Hero) entries.elementAt(realmHeroIndex), attrIndex,
					units[((Hero) entries.elementAt(realmHeroIndex)).id].levels[attrIndex], true,
					true);
			applyLevelGrowth(units[((Hero) entries.elementAt(realmHeroIndex)).id].id, 0, true);
			confirming = false;
			endKeyFrame();
		}
	}

	private static void drawSystemMenu(Graphics g, int width, int height) {
		int x0 = (320 - width) / 2;
		int y0 = (240 - height) / 2;
		drawFramedBox(g, loadImage(62), x0 + 3, y0 - 16, 175, 205, 7160099, 16711552);
		drawFramedBox(g, loadImage(63), x0 + 8, y0 - 11, 165, 26, 16768926, -1);
		drawFramedBox(g, loadImage(63), x0 + 8, y0 + 19, 165, 165, 16768926, -1);
		drawFrame(g, 4, loadImage(65), x0 + 55, y0 - 5, 0, 0, 63, 15);
		g.setColor(7160099);
		g.fillRect(x0 + 16, y0 + 47, 150, 90);
		g.setColor(16513520);
		// The highlight bar follows systemMenuIndex in 20-pixel rows, matching the label spacing.
		g.fillRect(x0 + 16, y0 + 54 + systemMenuIndex * 20, 150, 20);
		for(int i = 0; i < systemMenuItems.length; i++) {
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
		Skill[] array = new Skill[list.size()];
		for(int i = 0; i < array.length; i++) {
			array[i] = (Skill) list.elementAt(i);
		}
		// The list is emptied and refilled, so the caller's own Vector is reordered in place.
		list.removeAllElements();
		int last = array.length - 1;
		for(int i = 0; i < array.length - 1; i++) {
			for(int j = 0; j < last - i; j++) {
				if(array[j].rank > array[j + 1].rank) {
					Skill tmp = array[j];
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

	private void handleSystemMenuInput() {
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
			if(--systemMenuIndex < 0) {
				// systemMenuCount must be greater than zero, or the modulo in the next branch divides by
				// zero.
				systemMenuIndex = systemMenuCount - 1;
			}
		} else if(isKeyPressed(2056)) {
			systemMenuIndex = (byte) ((systemMenuIndex + 1) % systemMenuCount);
		} else if(isKeyPressed(176)) {
			switch(systemMenuIndex) {
				case 0:
					for(int i = 0; i < units.length; i++) {
						units[i] = null;
					}
					riding = false;
					rideChanged = false;
					scrolling = false;
					entries.removeAllElements();
					// With no save data the music flag is set, and with a save the loaded flag is
					// set instead, before the phase starts.
					if(!hasSaveRecords()) {
						newGame = true;
					} else {
						loadFromSave = true;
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
		// The loop runs while quitting is false; setting quitting to true is what ends the thread,
		// stops the current track and exits the game.
		while(!quitting) {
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
		stopTrack(musicTrack, true);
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
		if(revealStep < revealStripHeight) {
			revealStep++;
			int i = revealStripCount - 1;
			while(--i >= 0) {
				// Strips are spaced revealStripHeight lines apart and each is revealStep lines tall, so
				// after revealStripHeight calls the strips meet and cover the image. The pre-decrement
				// loop draws strips revealStripCount-2 down to 0, so the last strip (index
				// revealStripCount-1) is never drawn until the full image is drawn.
				drawImageClipped(g, image, x, y + i * revealStripHeight, 0, i * revealStripHeight, image.getWidth(), revealStep);
			}
		} else {
			// Setting -1 is what lets run() start polling keys again, so input stays blocked for
			// the whole reveal.
			loadState = -1;
			g.drawImage(image, x, y, 0);
		}
	}

	/**
	 * Executes one non-control script command. Commands with a "firstStep" branch start their
	 * effect once and then poll a completion flag on later frames, advancing only when it is set.
	 * Nothing runs while help is shown or events are still queued, so the same command is retried
	 * next frame.
	 */
	private static void runCommand(short[] script) {
		if (subtitleOn || !captionQueue.isEmpty()) {
			return;
		}

		switch (script[0]) {

		case 9: // 显示对话/字幕/提示
			short mode = script[4];
			if (firstStep) {
				switch (mode) {
				case 0:
					openTitledPanel(readString(script[1]), readString(script[2]), script[3]);
					break;
				case 1:
					showSubtitle(readString(script[2]));
					break;
				case 2:
					showScrollText(readString(script[2]));
					break;
				}
				firstStep = false;
			} else {
				switch (mode) {
				case 0:
					if (textDone) {
						closeTitledPanel();
						advance();
					}
					break;
				case 1:
					if (subtitleDone) {
						hideSubtitle();
						advance();
					}
					break;
				case 2:
					if (scrollDone) {
						hideScrollText();
						advance();
					}
					break;
				}
			}
			break;

		case 10: // 等待按键
			if (isKeyPressed(1 << script[1])) {
				advance();
			}
			break;

		case 11: // 渐变淡入淡出
			if (firstStep) {
				startFade(script[1]);
				firstStep = false;
			} else if (fadeDone) {
				advance();
			}
			break;

		case 12: // 对话模式
			if (firstStep) {
				setFocusTarget(getSprite(script[1]), script[2] == 1);
				firstStep = false;
				dialogOpen = true;
				mapDirty = true;
			} else if (cameraArrived) {
				dialogOpen = false;
				advance();
			}
			break;

		case 13: // 场景闪烁效果
			if (firstStep) {
				switch (script[1]) {
				case 0:
					startFlash(script[2]);
					break;
				case 1:
					startWipe(script[2]);
					break;
				}
				firstStep = false;
			} else {
				switch (script[1]) {
				case 0:
					if (flashDone) {
						stopFlash();
						advance();
					}
					break;
				case 1:
					if (wipeDone) {
						stopWipe();
						advance();
					}
					break;
				}
			}
			break;

		case 14: // 接受任务
			if (tryAcceptTask(script[1], script[2], script[3])) {
				advance();
			}
			break;

		case 15: // 点数满足任务类目
			if (tryCompleteTask(script[1])) {
				advance();
			}
			break;

		case 16: // 增加指定点数
			if (firstStep) {
				if (addGoods(script[1], true, script[2])) {
					refreshTaskCounts();
					if (inventory.find(script[1]) != null) {
						inventory.find(script[1]).count += script[2];
					}
				}
				firstStep = false;
			} else if (subtitleDone) {
				hideSubtitle();
				advance();
			}
			break;

		case 17: // 增加剧情奖励
			if (firstStep) {
				addEquipment(script[1], true);
				firstStep = false;
			} else if (subtitleDone) {
				hideSubtitle();
				advance();
			}
			break;

		case 18: // 商店(购买)
			if (firstStep) {
				getInstance().openShop(script[1], script[2], script[3]);
				firstStep = false;
			} else if (shopClosed) {
				advance();
			}
			break;

		case 19: // 界面(关卡/升级)
			if (firstStep) {
				getInstance().openEquipShop(script[1], script[2], script[3]);
				firstStep = false;
			} else if (equipShopClosed) {
				advance();
			}
			break;

		case 21: // 战斗结果
			riding = false;
			rideChanged = false;
			ringOn = false;
			scrolling = false;
			advance();
			// advance runs before the battle result is started, so any instant commands that
			// follow execute with the battle flags already cleared.
			startBattleResult(script[1], script[2], script[3], script[4]);
			break;

		case 22: // 播放音乐
			if (script[2] == 0) {
				stopCurrentTrack();
				playTrack(script[1], -1);
			} else {
				stopCurrentTrack();
			}
			advance();
			break;

		case 23: // 播放动画
			advance();
			leaderX = -1;
			leaderY = -1;
			// Snapshots every actor's x and ground y before the animation phase; spriteCount must
			// not exceed actorList.length.
			savedX = new int[spriteCount];
			savedBaseY = new int[spriteCount];

			for (int i = 0; i < spriteCount; i++) {
				savedX[i] = actorList[i].x;
				savedBaseY[i] = actorList[i].baseY;
			}

			leaderMode = Sprite.team[0].getMode();
			battleMapIndex = script[1];
			battleType = script[2];
			enemyIds = new int[script[3]];
			enemyLevels = new int[script[3]];

			// The command layout assumes at most three enemyIds at indices 4 to 6 and enemyLevels from
			// index 7, so script[3] above 3 makes enemyIds overlap the level slots.
			for (int i = 0; i < enemyIds.length; i++) {
				enemyIds[i] = script[4 + i];
			}
			for (int i = 0; i < enemyLevels.length; i++) {
				enemyLevels[i] = script[7 + i];
			}

			if (battleType == 0) {
				Sprite.team[0].lastMet.setFlag(16, true);
			}

			Main.canvas.startPhase((byte) 28, 7);
			break;

		case 25: // 设置精灵标志
			Sprite spr = getSprite(script[1]);
			spr.setFlag(8, script[2] != 0);
			spr.setFlag(128, script[2] != 0);
			spr.setFlag(16, script[3] == 0);
			advance();
			break;

		case 26: // 设置主角位置
			// The hero is moved only when no stored leader position is pending: leaderX and leaderY
			// hold one after a load or a scene change (op 21), and -1 once none is kept.
			if (Sprite.team[0] != null && leaderX == -1 && leaderY == -1) {
				Sprite.team[0].x = script[1];
				Sprite.team[0].baseY = script[2];
				Sprite.team[0].y = Sprite.team[0].baseY;
				setFocusTarget(Sprite.team[0], true);
			}
			advance();
			break;

		case 27: // 队员离队/入队
			switch (script[2]) {
			case 1:
				switch (script[1]) {
				case 1:
					for (int i = 0; i < actorList.length; i++) {
						if (actorList[i].type == 5) {
							Sprite.team[1] = null;
						}
					}
					// Removing by index while counting up skips the element that slides into the
					// freed slot, so two adjacent entries with the same id are not both removed.
					for (int i = 0; i < entries.size(); i++) {
						if (((Hero) entries.elementAt(i)).id == 1) {
							entries.removeElementAt(i);
						}
					}
					break;

				case 2:
					for (int i = 0; i < actorList.length; i++) {
						if (actorList[i].type == 6) {
							Sprite.team[2] = null;
						}
					}
					for (int i = 0; i < entries.size(); i++) {
						if (((Hero) entries.elementAt(i)).id == 2) {
							entries.removeElementAt(i);
						}
					}
					break;

				case 3:
					for (int i = 0; i < actorList.length; i++) {
						if (actorList[i].type == 7) {
							Sprite.team[3] = null;
						}
					}
					for (int i = 0; i < entries.size(); i++) {
						if (((Hero) entries.elementAt(i)).id == 3) {
							entries.removeElementAt(i);
						}
					}
					break;
				}
				break;

			case 2:
				switch (script[1]) {
				case 1:
					for (int i = 0; i < actorList.length; i++) {
						if (actorList[i].type == 5) {
							Sprite.team[1] = actorList[i];
						}
					}
					// Assumes the scan found an actor of the matching kind; otherwise the team
					// slot keeps its previous value, which may be null.
					if (riding) {
						Sprite.team[1].setFlag(8, true);
						Sprite.team[1].setFlag(16, true);
					}
					Sprite.team[1].follow(Sprite.team[0]);
					Sprite.team[1].setMode(Sprite.team[0].getMode(), true);
					if (!inParty(1)) {
						joinParty(Sprite.team[1]);
					}
					break;

				case 2:
					for (int i = 0; i < actorList.length; i++) {
						if (actorList[i].type == 6) {
							Sprite.team[2] = actorList[i];
						}
					}
					if (riding) {
						Sprite.team[2].setFlag(8, true);
						Sprite.team[2].setFlag(16, true);
					}
					Sprite.team[2].follow(Sprite.team[0]);
					Sprite.team[2].setMode(Sprite.team[0].getMode(), true);
					if (!inParty(2)) {
						joinParty(Sprite.team[2]);
					}
					break;

				case 3:
					for (int i = 0; i < actorList.length; i++) {
						if (actorList[i].type == 7) {
							Sprite.team[3] = actorList[i];
						}
					}
					if (riding) {
						Sprite.team[3].setFlag(8, true);
						Sprite.team[3].setFlag(16, true);
					}
					Sprite.team[3].follow(Sprite.team[0]);
					Sprite.team[3].setMode(Sprite.team[0].getMode(), true);
					if (!inParty(3)) {
						joinParty(Sprite.team[3]);
					}
					break;
				}
				break;

			}
			advance();
			break;

		case 29: // 等待阻塞结束
			if (firstStep) {
				openSavePrompt();
				firstStep = false;
			} else if (!savePromptOn) {
				advance();
			}
			break;

		case 30:

			if (firstStep) {
				showHint(script[1], script[2] == 0, readString(script[3]));
				firstStep = false;
			} else if (hintDone) {
				advance();
			}
			break;

		case 31: // 播放精灵动作并计数
			Sprite sprite = getSprite(script[1]);
			if (firstStep && sprite != null) {
				waitLimit = script[3];
				waitCount = 0;
				sprite.setMode(script[2], true);
				firstStep = false;
			} else if (sprite != null) {
				// Waits until the action has ended more than waitLimit times; if the sprite is
				// missing the command is skipped at once.
				if (waitCount > waitLimit) {
					advance();
				} else if (sprite.finished) {
					waitCount++;
				}
			} else {
				advance();
			}
			break;

		case 32: // 设置标志
			controlEnabled = (script[2] != 0);
			advance();
			break;

		case 33: // 增加奖励
			addCoins(script[1], script[2] == 0);
			addTeamExperience(script[3], script[4] == 0);
			addPoints(script[5], script[6] == 0);
			advance();
			break;

		case 36: // 设置镜头坐标
			advance();
			scriptCameraX = script[1];
			scriptCameraY = script[2];
			break;

		case 37: // 播放开场短动画与说明
			advance();
			splashSprite = createSprite(script[1], 0, false);
			splashSprite.setMode(script[2], true);
			splashMinFrames = script[3];
			splashSprite.x = 160;
			splashSprite.y = 120;
			splashFrames = 0;
			splashOn = true;
			break;

		case 38: // 切换场景
			advance();
			nextStage = script[1];
			getInstance().switchScene(nextStage, 2, true);
			break;

		case 39: // 设置全屏
			advance();
			if (script[1] == 0)
				fullscreen = true;
			else
				fullscreen = false;
			break;

		case 40: // 卷轴滚动
			advance();
			if (script[1] == 0) {
				scrolling = true;
			} else {
				scrolling = false;
			}
			scrollLimit = script[2] + script[3];
			scrollMax = script[3];
			mapEffect.speed = script[4];
			Stage.setMode(script[5]);
			break;

		case 41: // 精灵卷轴滚动
			advance();
			if (script[1] == 0) {
				getSprite(script[2]).scrolling = true;
				getSprite(script[2]).scrollLimit = script[3] + script[4];
				// If image creation fails, spriteEffect stays as before and may be null when
				// its speed is set below.
				try {
					backBufferImage = Image.createImage(getSprite(script[2]).width, getSprite(script[2]).height);
					backBufferGraphics = backBufferImage.getGraphics();
					spriteEffect = new Stage(backBufferImage);
				} catch (Exception e) {
					e.printStackTrace();
				}
				getSprite(script[2]).scrollMax = script[4];
				spriteEffect.speed = script[5];
				Stage.setMode(script[6]);
			} else {
				if (backBufferImage != null) {
					backBufferImage = null;
				}
				if (spriteEffect != null) {
					spriteEffect = null;
				}
				if (backBufferGraphics != null) {
					backBufferGraphics = null;
				}
				getSprite(script[2]).scrolling = false;
			}
			break;

		case 42: // 画面渐变淡入淡出
			if (firstStep) {
				if (script[1] == 0) {
					mapFadeOn = true;
				} else {
					mapFadeOn = false;
				}
				fadeDirection = script[2];
				if (fadeDirection == 0) {
					fadeAlpha = 0;
				} else if (fadeDirection == 1) {
					fadeAlpha = 255;
				}
				firstStep = false;
			} else {
				if (fadeDirection == 0) {
					// Thresholds of 250 and 10 let the fade finish without needing fadeAlpha to
					// hit 255 or 0 exactly.
					if (fadeAlpha >= 250) {
						advance();
					}
				} else if (fadeDirection == 1) {
					if (fadeAlpha <= 10) {
						advance();
					}
				}
			}
			break;

		case 43: // 重置上阵单位属性
			advance();
			if (script[1] == 0) {
				for (int i = 0; i < entries.size(); i++) {
					// Sets every stat level of each deployed unit to its template maximum and
					// replays each boost step from 0 up to that maximum.
					for (int j = 0; j < units[((Hero) entries.elementAt(i)).id].levels.length; j++) {
						units[((Hero) entries.elementAt(i)).id].levels[j] = realms[units[((Hero) entries.elementAt(i)).id].id].maxLevel;
						for (int k = 0; k < realms[units[((Hero) entries.elementAt(i)).id].id].maxLevel; k++) {
							applyStatBoost(units[((Hero) entries.elementAt(i)).id], j, k, false, true);
						}
						applyLevelGrowth(units[((Hero) entries.elementAt(i)).id].id, 0, false);
					}
				}
			} else if (script[1] == 1) {
				// Effects are cleared for all units first, then every stat level is reset to 0 and
				// the boost steps are replayed in reset mode.
				for (int i = 0; i < entries.size(); i++) {
					units[((Hero) entries.elementAt(i)).id].skillList.removeAllElements();
				}
				for (int i = 0; i < entries.size(); i++) {
					for (int j = 0; j < units[((Hero) entries.elementAt(i)).id].levels.length; j++) {
						units[((Hero) entries.elementAt(i)).id].levels[j] = 0;
						for (int k = 0; k < realms[units[((Hero) entries.elementAt(i)).id].id].maxLevel; k++) {
							applyStatBoost(units[((Hero) entries.elementAt(i)).id], j, k, false, false);
						}
					}
					applyLevelGrowth(units[((Hero) entries.elementAt(i)).id].id, 0, false);
				}
			}
			break;

		case 45:

			if (firstStep) {
				showHint(script[1], script[2] == 0, readString(script[3]));
				Main.canvas.startPhase((byte) 14, 6);
				firstStep = false;
			} else if (hintDone) {
				advance();
			}
			break;
		}
	}

	/**
	 * Reads the script block of sceneData starting at offset and returns the offset just past it.
	 * Layout: one byte script count, then per script a short id, a short command count, and per
	 * command a type byte, a byte argument count n, and n shorts. Each command array is n + 1 long
	 * with the type at index 0, e.g. type 9 with 4 arguments gives a 5-element array. An offset of
	 * 0 means no block and only skips one byte.
	 */
	private static int loadScriptData(int offset) {
		if (offset == 0) {
			return offset + 1;
		}

		scriptCount = readByte(sceneData, offset);
		offset++;
		scripts = new short[scriptCount][][];
		scriptIds = new short[scriptCount];

		for (int i = 0; i < scripts.length; i++) {
			scriptIds[i] = readSignedShort(sceneData, offset);
			offset += 2;

			short commandCount = readSignedShort(sceneData, offset);
			offset += 2;

			scripts[i] = new short[commandCount][];
			for (int cmd = 0; cmd < commandCount; cmd++) {
				byte commandType = readByte(sceneData, offset);
				offset++;

				int dataLength = readByte(sceneData, offset);
				dataLength += 1;
				offset++;

				scripts[i][cmd] = new short[dataLength];
				scripts[i][cmd][0] = commandType;

				for (int j = 1; j < dataLength; j++) {
					scripts[i][cmd][j] = readSignedShort(sceneData, offset);
					offset += 2;
				}
			}
		}

		return offset;
	}

	public static void startScript(int scriptIndex) {
		scriptRunning = true;
		currentScript = scriptIndex;
		programCounter = 0;
		firstStep = true;
	}

	private static void stopScript() {
		scriptRunning = false;
		programCounter = -1;
		currentScript = -1;
		firstStep = false;
	}

	/**
	 * Called once per frame; runs the current command of the active script only while one is
	 * locked in.
	 */
	public static void step() {
		if (!scriptRunning) {
			return;
		}
		// currentScript and programCounter must be valid here; startScript sets them and
		// stopScript unlocks before they are set to -1.
		dispatch(scripts[currentScript][programCounter]);
	}

	// Runs once a frame on the field page: the current script command, the task checks, and the
	// letterbox bars, which slide in while fullscreen is set and out when it is cleared.
	private void updateGame() {
		step();
		checkTasks();
		if (fullscreen && letterboxHeight < 30) {
			letterboxHeight += 3;
		} else if (!fullscreen && letterboxHeight > 0) {
			letterboxHeight -= 3;
		}
	}

	// Script op 38: the field is rebuilt on another stage. The leader's position is left unset, so
	// the stage's own script places it (op 26).
	private void switchScene(int stage, int flags, boolean animated) {
		stageIndex = stage;
		leaderX = -1;
		leaderY = -1;
		startPhase((byte) 10, flags | 4 | (animated ? 1 : 0));
	}

	private static void dispatch(short[] script) {
		switch (script[0]) {

            case 7: // stop script
                stopScript();
                return;

            case 8: // sprite command
                // currentScript is used as the sprite id here.
                getSprite(currentScript).setScriptId(script[1]);
                advance();
                return;

            case 0: { // arithmetic on the variable table
                short index = script[1];
                short value = script[2];
                switch (script[3]) {
                    case 0:
                        itemTable[index] = computeValue(itemTable[index], value, script[4]);
                        break;
                    case 1:
                        itemTable[index] = computeValue(itemTable[index], value, itemTable[script[5]]);
                        break;
                }
                advance();
                return;
            }

            case 1: { // conditional jump
                boolean result = false;
                short index = script[1];
                short value = script[2];
                switch (script[3]) {
                    case 0:
                        // Variable 0x63 is refilled with a fresh random value before each literal
                        // comparison, so scripts read it as a roll in the range 0 to 99.
                        if (index == 0x63) {
                            itemTable[index] = (short) randomInRange(0, 0, 99);
                        }
                        result = compare(itemTable[index], value, script[4]);
                        break;
                    case 1:
                        result = compare(itemTable[index], value, itemTable[script[5]]);
                        break;
                }
                if (result) {
                    advance();
                } else {
                    // On a false condition the jump target is the last element of the command;
                    // advance then adds one, so execution resumes at the entry after the stored
                    // index, e.g. a stored 5 continues at command 6.
                    programCounter = script[script.length - 1];
                    advance();
                }
                return;
            }

            case 2: // jump (unconditional)
                // Jump commands store the index before the target, because advance increments
                // before dispatching.
                programCounter = script[1];
                advance();
                return;

            case 3: // no-op
                advance();
                return;

            case 4: // no-op
                advance();
                return;

            case 5: // jump (unconditional)
                programCounter = script[1];
                advance();
                return;

            case 6: // jump (unconditional)
                programCounter = script[1];
                advance();
                return;

            default:
                runCommand(script);
                return;
        }
	}

	/**
	 * Advancing re-enters dispatch directly, so a chain of instant commands (jumps, flag sets,
	 * arithmetic) runs in the same frame until a command that waits returns without advancing; the
	 * last entry of each script is never dispatched, since reaching length - 1 stops the script.
	 */
	private static void advance() {
		firstStep = true;
		programCounter++;
		if (programCounter < scripts[currentScript].length - 1) {
			dispatch(scripts[currentScript][programCounter]);
		} else {
			stopScript();
		}
	}

	// ---- 二元比较 (条件跳转) ----

	private static boolean compare(int left, int op, int right) {
		switch (op) {
		case 0:
			return left < right;
		case 1:
			return left <= right;
		case 2:
			return left > right;
		case 3:
			return left >= right;
		case 4:
			return left == right;
		case 5:
			return left != right;
		default:
			return false;
		}
	}

	// ---- 二元运算 (算术指令) ----

	private static short computeValue(int a, int op, int b) {
		int result = a;
		switch (op) {
		case 0:
			result = b;
			break;
		case 1:
			result = a + b;
			break;
		case 2:
			result = a - b;
			break;
		case 3:
			result = a * b;
			break;
		case 4:
			result = a / b;
			break;
		case 5:
			result = a % b;
			break;
		case 6:
			result = a + b;
			break;
		case 7:
			result = Math.abs(b);
			break;
		case 8:
			result = a & b;
			break;
		case 9:
			result = a | b;
			break;
		case 10:
			result = a ^ b;
			break;
		case 11:
			result = ~b;
			break;
		case 12:
			result = a << b;
			break;
		case 13:
			result = a >> b;
			break;
		}
		// Only the upper bound is checked; results below -32768 are truncated by the short cast
		// instead of raising. Division or modulo by zero throws ArithmeticException from the
		// arithmetic itself.
		if (result > 32767) {
			throw new NumberFormatException("数据溢出");
		}
		return (short) result;
	}

	/**
	 * 标记游戏已切换至后台，并停止当前音乐
	 */
	public final void hideNotify() {
		// Pausing on hide means the player returns to a paused game; showNotify does not unpause.
		inBackground = true;
		if (!paused) {
			paused = true;
		}
		stopTrack(musicTrack, false);
	}

	/**
	 * 标记游戏已切换至前台
	 */
	public final void showNotify() {
		inBackground = false;
	}

	/**
	 * 开始切换帧画面
	 * 
	 * @param page
	 *            切换的目标状态
	 * @param flags
	 *            切换效果标志，组合使用（0x01 显示加载动画、0x02 处理原状态、0x04 处理目标状态、0x08 停止音乐、0x10 结束后播放音乐）
	 */
	public final void startPhase(byte page, int flags) {
		// flags: bit 1 shows the loading animation, bit 2 runs the old state's handler, bit 4 runs
		// the new page's handler, bit 8 stops music now, bit 16 resumes music when done.
		endKeyFrame();

		this.flags = flags;

		if ((flags & 8) != 0) {
			stopCurrentTrack();
		}

		this.pendingPage = page;
		// The current screen state is kept so its exit handling can run in updateLoading before
		// the switch.
		this.previousState = screenState;
		this.animated = (flags & 1) != 0;

		startLoading();
	}

	/**
	 * 开启加载显示
	 */
	private void startLoading() {
		loadStarted = false;
		loadRunning = true;
		progress = 0;
		progressStep = 1;

		// Without animation there is no progress thread; updateLoading finishes the switch on its
		// first call.
		if (!animated) {
			return;
		}

		loadImage(29);

		for (int i = 0; i < loadingSprites.length; i++) {
			if (loadingSprites[i] == null) {
				loadingSprites[i] = createSprite(4 + i, 0, false);
				loadingSprites[i].setMode(6, true);
			}
		}

		// 启动进度条动画更新线程
		new Thread() {
			private final GameCanvas canvas;

			{
				canvas = GameCanvas.this;
			}

			public final void run() {
				// Runs until progress is exactly 256; the clamp below keeps it from stepping past.
				// After loading starts the step jumps to its cap of 10 per 30 ms tick, e.g. from
				// 50 it takes about 21 ticks to reach 256.
				while (canvas.progress != 256) {
					canvas.progress += canvas.progressStep;

					if (canvas.loadStarted) {
						if (canvas.animated) {
							canvas.progressStep += 10;

							if (canvas.progressStep > 10) {
								canvas.progressStep = 10;
							}
						} else {
							// If animation is switched off after loading started, the bar finishes
							// at once so the thread ends.
							canvas.progress = 256;
						}
					}

					if (canvas.progress > 256) {
						canvas.progress = 256;
					}

					try {
						canvas.repaint();
						canvas.serviceRepaints();
						Thread.sleep(30L);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.start();
	}

	/**
	 * 结束加载，释放加载图片
	 */
	private static void endLoading() {
		clearImageSlot(29);
	}

	/**
	 * 推进切换画面
	 */
	private void updateLoading() {
		// The state handlers run exactly once per switch, on the first update after startPhase.
		if (!loadStarted) {
			if ((flags & 2) != 0) {
				leavePage(previousState);
			}

			if ((flags & 4) != 0) {
				enterPage(pendingPage);
			}

			if (!animated) {
				// Set just below 256 so that only the completion branch below sets the final
				// value.
				progress = 254; // 非动画模式快速通过
			}

			loadStarted = true;
		}

		// Parsed as (loadStarted && progress >= 256) || !animated, so a non-animated switch
		// completes on the same update that started it.
		if (loadStarted && progress >= 256 || !animated) {
			loadRunning = false;
			endKeyFrame();

			screenState = pendingPage;
			progress = 256;

			resetFade();
			endLoading();

			if ((flags & 16) != 0) {
				playTrack(musicTrack, musicLoop);
			}
		}
	}

	/**
	 * 绘制加载动画界面
	 */
	private void paintLoading(Graphics g) {
		if (!animated) {
			return;
		}

		fillScreen(g, 0);

		g.drawImage(loadImage(29), 70, 93, 0);

		// Four sprites run left to right 40 pixels apart, all driven by progress, so they cross
		// the screen as loading advances.
		loadingSprites[0].renderAt(g, 0 + progress, 200, false, false, false);
		loadingSprites[2].renderAt(g, -40 + progress, 200, false, false, false);
		loadingSprites[3].renderAt(g, -80 + progress, 200, false, false, false);
		loadingSprites[1].renderAt(g, -120 + progress, 200, false, false, false);

		for (int i = 0; i < loadingSprites.length; i++) {
			loadingSprites[i].update();
		}
	}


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
			graphics.setColor(showBackground ? 0xffffff : 0);
			graphics.drawString(lines[i], 160, i * lineHeight + scrollY, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * portrait is 1-based into portraitIds, and 0 means no portrait. closeTitledPanel uses the
	 * same index to clear the slot.
	 */
	private static void openTitledPanel(final String title , final String body , final int portrait)
	{
		if (portrait != 0)
		{
			portraitImage = loadImage(portraitIds[portrait - 1]);
		}
		for (int i = 0; i < Sprite.team.length; i ++)
		{
			if (Sprite.team[i] == null)
			{
				continue;
			}
			// Sprites showing frame 4 or higher are moved back by 4 frames while the panel opens.
			if (Sprite.team[i].getMode() >= 4)
			{
				Sprite.team[i].setMode(Sprite.team[i].getMode() - 4, true);
			}
		}
		boxSize = 0;
		slideMode = randomInRange(0, 1, 2);
		boxOpened = false;
		if (portraitImage != null)
		{
			revealStripHeight = 6;
			// The portrait image is treated as a vertical strip of 6 frames. A 288-pixel-tall
			// image gives frames 48 pixels high.
			revealStripCount = portraitImage.getHeight() / revealStripHeight;
			revealStep = 0;
		}
		titledPanelOn = true;
		textDone = false;
		titledPanelTitle = title;
		portraitIndex = portrait;
		// Centers the title within nameBoxWidth, shifted right by 5. With nameBoxWidth 100 and a title 40
		// pixels wide, nameTextX is 5 + 30 = 35.
		nameTextX = 5 + (nameBoxWidth - textFont.stringWidth(title)) / 2;
		parsedText = new String[3];
		textChunk = new char[2] [];
		chunkStart = 0;
		chunkEnd = 0;
		lastChunk = false;
		// parseDialogText must fill the text buffers before nextTextChunk reads from them.
		// parsedText[2] is read afterwards, so it must be non-null by then.
		parseDialogText(body);
		nextTextChunk();
		if (!parsedText[2].equals(""))
		{
			Integer.parseInt(parsedText[2].substring(2, parsedText[2].length()), 16);
		}
		endKeyFrame();
	}
	
	/**
	 * Mirrors openTitledPanel: it clears the caption, releases the portrait slot chosen by the
	 * same 1-based index, and drops the text buffers.
	 */
	private static void closeTitledPanel()
	{
		titledPanelOn = false;
		textDone = true;
		titledPanelTitle = null;
		portraitImage = null;
		if (portraitIndex != 0)
		{
			clearImageSlot(portraitIds[portraitIndex - 1]);
		}
		parsedText = null;
		textChunk = null;
	}

	/**
	 * Fully opaque colors take the direct fillRect path. Colors whose alpha byte is zero draw
	 * nothing. Only translucent colors build a width*height ARGB buffer, so that path costs one
	 * int per pixel.
	 */
	public static final void fillAlphaRect (final Graphics graphics , final int x , final int y , final int width , final int height , final int color)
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
	 * cursor is the selected index. The row loop reads elements 0 to count-1,
	 * so data must hold at least count elements, though entries may be null. The description
	 * drawn below the list comes from the element at cursor. A type of -1 fills only the
	 * background.
	 */
	public static void drawVectorList (final Graphics graphics, final int left, final int top, final int width, final int height, final int background, final int highlight, final int cursor, final Vector data, final int count, final int type)
	{
		final int sx = left;
		final int sy = top;
		int scrollOffset = cursor;
		int scrollY = top;
		// Shift the rows up so that the selected row stays inside the visible area
		if (type == 2)
		{
			if (cursor > 2)
			{
				scrollOffset = 2;
				scrollY = top - (cursor - 2) * lineHeight;
			}
		}
		else if (type == 5 || type == 4 || type == 0)
		{
			if (cursor > 4)
			{
				scrollOffset = 4;
				scrollY = top - (cursor - 4) * lineHeight;
			}
		}
		else if (cursor > 5)
		{
			scrollOffset = 5;
			scrollY = top - (cursor - 5) * lineHeight;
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
			// The scroll thumb is height/count tall and moves with the selection. With height
			// 100, count 5 and cursor 2, it starts 40 pixels down and is 20 pixels tall.
			graphics.fillRect(sx + width + 3, sy + cursor * height / count, 3, height / count);
			animTick3 += 5;
			for (int row = 0; row < count; row ++)
			{
				// Each row is clipped to the list box so rows shifted above top are hidden. The
				// clip is widened again after the row is drawn.
				graphics.setClip(sx, sy, width, height);
				switch (type)
				{
					case 0:
					{
						if (((Skill)data.elementAt(row)) != null)
						{
							drawShadowText(graphics, ((Skill)data.elementAt(row)).name, sx, scrollY + row * lineHeight);
							drawShadowText(graphics, String.valueOf(((Skill)data.elementAt(row)).manaCost), sx + width - textFont.stringWidth(String.valueOf(((Skill)data.elementAt(row)).manaCost)), scrollY + row * lineHeight);
							break;
						}
						continue;
					}
					case 1:
					{
						if (((Goods)data.elementAt(row)) != null)
						{
							drawShadowText(graphics, ((Goods)data.elementAt(row)).name, sx, scrollY + row * lineHeight);
							drawShadowText(graphics, String.valueOf(((Goods)data.elementAt(row)).count), sx + width - textFont.stringWidth(String.valueOf(((Goods)data.elementAt(row)).count)), scrollY + row * lineHeight);
						}
						graphics.setClip(sx, 0, width, 240);
						continue;
					}
					case 2:
					{
						if (((Equipment)data.elementAt(row)) != null)
						{
							// The inner loop runs once per id in the definition, so a matching row
							// is redrawn that many times in the same place.
							for (int i = 0; i < itemDefs[((Equipment)data.elementAt(row)).defIndex].allowedRoles.length; i ++)
							{
								if (findValue(itemDefs[((Equipment)data.elementAt(row)).defIndex].allowedRoles, ((Hero)entries.elementAt(equipHeroIndex)).id) != -1)
								{
									switch (itemDefs[((Equipment)data.elementAt(row)).defIndex].slot)
									{
										case 0:
										{
											drawShadowText(graphics, itemDefs[((Equipment)data.elementAt(row)).defIndex].name, sx, scrollY + row * lineHeight);
											break;
										}
										case 1:
										{
											drawShadowText(graphics, itemDefs[((Equipment)data.elementAt(row)).defIndex].name, sx, scrollY + row * lineHeight);
											break;
										}
										case 2:
										{
											drawShadowText(graphics, itemDefs[((Equipment)data.elementAt(row)).defIndex].name, sx, scrollY + row * lineHeight);
											break;
										}
										case 3:
										{
											drawShadowText(graphics, itemDefs[((Equipment)data.elementAt(row)).defIndex].name, sx, scrollY + row * lineHeight);
											break;
										}
									}
									// The amount icon and digits are right-aligned beside the
									// name. The digit strip is indexed by the given character set,
									// with glyphs 6x9.
									graphics.drawImage(loadImage(69), sx + width - 13 - textFont.stringWidth(String.valueOf(itemDefs[((Equipment)data.elementAt(row)).defIndex].level)) - 5, scrollY + 5 + row * lineHeight, 20);
									drawNumber(graphics, loadImage(76), String.valueOf(itemDefs[((Equipment)data.elementAt(row)).defIndex].level), "0123456789/[", sx + width - textFont.stringWidth(String.valueOf(((Equipment)data.elementAt(row)).level)), scrollY + 5 + row * lineHeight, 6, 9, 0, 1, String.valueOf(itemDefs[((Equipment)data.elementAt(row)).defIndex].level).length());
								}
								else
								{
									drawShadowText(graphics, itemDefs[((Equipment)data.elementAt(row)).defIndex].name, sx, scrollY + row * lineHeight);
									graphics.drawImage(loadImage(69), sx + width - 13 - textFont.stringWidth(String.valueOf(itemDefs[((Equipment)data.elementAt(row)).defIndex].level)) - 5, scrollY + 5 + row * lineHeight, 20);
									drawNumber(graphics, loadImage(76), String.valueOf(itemDefs[((Equipment)data.elementAt(row)).defIndex].level), "0123456789/[", sx + width - textFont.stringWidth(String.valueOf(((Equipment)data.elementAt(row)).level)), scrollY + 5 + row * lineHeight, 6, 9, 0, 1, String.valueOf(itemDefs[((Equipment)data.elementAt(row)).defIndex].level).length());
								}
							}
						}
						graphics.setClip(sx, 0, width, 240);
						continue;
					}
					case 3:
					{
						if (((Quest)data.elementAt(row)) != null)
						{
							drawShadowText(graphics, ((Quest)data.elementAt(row)).title, sx, scrollY + row * lineHeight);
							drawShadowText(graphics, (((Quest)data.elementAt(row)).completed)?("已完成"):("未完成"), sx + width - textFont.stringWidth("未完成"), scrollY + row * lineHeight);
						}
						continue;
					}
					case 4:
					{
						if (((Goods)data.elementAt(row)) != null)
						{
							drawShadowText(graphics, ((Goods)data.elementAt(row)).name, sx, scrollY + row * lineHeight);
							if (screenState == 27)
							{
								if (shopTab == 1)
								{
									drawShadowText(graphics, String.valueOf(((Goods)data.elementAt(row)).count), sx + width / 2 - textFont.stringWidth(String.valueOf(((Goods)data.elementAt(row)).count)), scrollY + row * lineHeight);
									// At shopTab 1 in state 27, the count is shown mid-row and
									// a quarter of the value is shown on the right. Integer
									// division rounds down, so a value of 7 shows 1.
									drawShadowText(graphics, String.valueOf(((Goods)data.elementAt(row)).price / 4), sx + width - textFont.stringWidth(String.valueOf(((Goods)data.elementAt(row)).price / 4)), scrollY + row * lineHeight);
								}
								else if (shopTab == 0)
								{
									drawShadowText(graphics, String.valueOf(((Goods)data.elementAt(row)).price), sx + width - textFont.stringWidth(String.valueOf(((Goods)data.elementAt(row)).price)), scrollY + row * lineHeight);
								}
							}
							else
							{
								drawShadowText(graphics, String.valueOf(((Goods)data.elementAt(row)).count), sx + width - textFont.stringWidth(String.valueOf(((Goods)data.elementAt(row)).count)), scrollY + row * lineHeight);
							}
						}
						graphics.setClip(sx, 0, width, 240);
						continue;
					}
					case 5:
					{
						if (((Equipment)data.elementAt(row)) != null)
						{
							drawShadowText(graphics, itemDefs[((Equipment)data.elementAt(row)).defIndex].name, sx, scrollY + row * lineHeight);
							if (equipShopTab == 0)
							{
								drawShadowText(graphics, String.valueOf(itemDefs[((Equipment)data.elementAt(row)).defIndex].price), sx + width - textFont.stringWidth(String.valueOf(itemDefs[((Equipment)data.elementAt(row)).defIndex].price)), scrollY + row * lineHeight);
							}
							else if (equipShopTab == 1)
							{
								// Display mode 1 shows a quarter of the price, rounded down.
								drawShadowText(graphics, String.valueOf(itemDefs[((Equipment)data.elementAt(row)).defIndex].price / 4), sx + width - textFont.stringWidth(String.valueOf(itemDefs[((Equipment)data.elementAt(row)).defIndex].price / 4)), scrollY + row * lineHeight);
							}
							// The icon and amount are positioned after a fixed four-character label
							// width.
							graphics.drawImage(loadImage(69), sx + textFont.stringWidth("四个文字") + 5, scrollY + 5 + row * lineHeight, 20);
							drawNumber(graphics, loadImage(76), String.valueOf(itemDefs[((Equipment)data.elementAt(row)).defIndex].level), "0123456789/[", sx + textFont.stringWidth("四个文字") + 5 + 13, scrollY + 5 + row * lineHeight, 6, 9, 0, 1, String.valueOf(itemDefs[((Equipment)data.elementAt(row)).defIndex].level).length());
						}
						break;
					}
					case 6:
					{
						if (((ForgeInfo)data.elementAt(row)) != null)
						{
							drawShadowText(graphics, forgeInfos[((ForgeInfo)data.elementAt(row)).id].name, sx, scrollY + row * lineHeight);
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
					drawScrollingText(graphics, skills[((Skill)data.elementAt(cursor)).id].description, sx + 10, sy + 6 * lineHeight, tickerRate, width);
					break;
				}
				case 1:
				{
					drawScrollingText(graphics, shownList.current().description, sx + 10, sy + 6 * lineHeight, tickerRate, width);
					break;
				}
				case 2:
				{
					drawScrollingText(graphics, itemDefs[((Equipment)data.elementAt(cursor)).defIndex].description, sx + 10, sy + 3 * lineHeight, tickerRate, width);
					break;
				}
				case 4:
				{
					drawScrollingText(graphics, shownList.current().description, sx + 10, sy + 5 * lineHeight, tickerRate, width);
					break;
				}
				case 5:
				{
					drawScrollingText(graphics, itemDefs[((Equipment)data.elementAt(cursor)).defIndex].description, sx + 10, sy + 5 * lineHeight, tickerRate, width);
					break;
				}
				case 6:
				{
					drawScrollingText(graphics, forgeInfos[((ForgeInfo)data.elementAt(cursor)).id].description, sx + 10, sy + 6 * lineHeight, tickerRate, width);
					break;
				}
			}
		}
		// Restores the full-screen clip so that later drawing is not confined to the list.
		graphics.setClip(0, 0, 320, 240);
	}
	
	/**
	 * Same layout and selection rules as drawVectorList, but reading from an array. data must have
	 * at least count slots, and the slot at cursor must be non-null for types 0, 2, 5 and
	 * 6.
	 */
	public static void drawObjectList (final Graphics graphics, final int left, final int top, final int width, final int height, final int background, final int highlight, final int cursor, final Object [] data, final int count, final int type)
	{
		final int sx = left;
		final int sy = top;
		int scrollOffset = cursor;
		int scrollY = top;
		// Shift the rows up so that the selected row stays inside the visible area
		if (type == 2)
		{
			if (cursor > 2)
			{
				scrollOffset = 2;
				scrollY = top - (cursor - 2) * lineHeight;
			}
		}
		else if (type == 5 || type == 4 || type == 0)
		{
			if (cursor > 4)
			{
				scrollOffset = 4;
				scrollY = top - (cursor - 4) * lineHeight;
			}
		}
		else if (cursor > 5)
		{
			scrollOffset = 5;
			scrollY = top - (cursor - 5) * lineHeight;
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
			graphics.fillRect(sx + width + 3, sy + cursor * height / count, 3, height / count);
			animTick3 += 5;
			for (int row = 0; row < count; row ++)
			{
				graphics.setClip(sx, sy, width, height);
				switch (type)
				{
					case 0:
					{
						if (((Skill)data[row]) != null)
						{
							drawShadowText(graphics, ((Skill)data[row]).name, sx, scrollY + row * lineHeight);
							drawShadowText(graphics, String.valueOf(((Skill)data[row]).manaCost), sx + width - textFont.stringWidth(String.valueOf(((Skill)data[row]).manaCost)), scrollY + row * lineHeight);
							break;
						}
						continue;
					}
					case 1:
					{
						if (((Goods)data[row]) != null)
						{
							drawShadowText(graphics, ((Goods)data[row]).name, sx, scrollY + row * lineHeight);
							drawShadowText(graphics, String.valueOf(((Goods)data[row]).count), sx + width - textFont.stringWidth(String.valueOf(((Goods)data[row]).count)), scrollY + row * lineHeight);
						}
						graphics.setClip(sx, 0, width, 240);
						continue;
					}
					case 2:
					{
						if (((Equipment)data[row]) != null)
						{
							drawShadowText(graphics, ((Equipment)data[row]).name, sx, scrollY + row * lineHeight);
							// Type 2 here shows the item's own name and an equipped flag, instead
							// of the definition name and amount used in the Vector version.
							drawShadowText(graphics, (((Equipment)data[row]).equipped)?("已装备"):("未装备"), sx + width - textFont.stringWidth("未装备"), scrollY + row * lineHeight);
						}
						graphics.setClip(sx, 0, width, 240);
						continue;
					}
					case 3:
					{
						if (((Quest)data[row]) != null)
						{
							drawShadowText(graphics, ((Quest)data[row]).title, sx, scrollY + row * lineHeight);
							drawShadowText(graphics, (((Quest)data[row]).completed)?("已完成"):("未完成"), sx + width - textFont.stringWidth("未完成"), scrollY + row * lineHeight);
						}
						continue;
					}
					case 4:
					{
						if (((Goods)data[row]) != null)
						{
							drawShadowText(graphics, ((Goods)data[row]).name, sx, scrollY + row * lineHeight);
							if (screenState == 27)
							{
								if (shopTab == 1)
								{
									drawShadowText(graphics, String.valueOf(((Goods)data[row]).count), sx + width / 2 - textFont.stringWidth(String.valueOf(((Goods)data[row]).count)), scrollY + row * lineHeight);
									drawShadowText(graphics, String.valueOf(((Goods)data[row]).price / 4), sx + width - textFont.stringWidth(String.valueOf(((Goods)data[row]).price / 4)), scrollY + row * lineHeight);
								}
								else if (shopTab == 0)
								{
									drawShadowText(graphics, String.valueOf(((Goods)data[row]).price), sx + width - textFont.stringWidth(String.valueOf(((Goods)data[row]).price)), scrollY + row * lineHeight);
								}
							}
							else
							{
								drawShadowText(graphics, String.valueOf(((Goods)data[row]).count), sx + width - textFont.stringWidth(String.valueOf(((Goods)data[row]).count)), scrollY + row * lineHeight);
							}
						}
						graphics.setClip(sx, 0, width, 240);
						continue;
					}
					case 5:
					{
						if (((Equipment)data[row]) != null)
						{
							drawShadowText(graphics, itemDefs[((Equipment)data[row]).defIndex].name, sx, scrollY + row * lineHeight);
							if (equipShopTab == 0)
							{
								drawShadowText(graphics, String.valueOf(itemDefs[((Equipment)data[row]).defIndex].price), sx + width - textFont.stringWidth(String.valueOf(itemDefs[((Equipment)data[row]).defIndex].price)), scrollY + row * lineHeight);
							}
							else if (equipShopTab == 1)
							{
								drawShadowText(graphics, String.valueOf(itemDefs[((Equipment)data[row]).defIndex].price / 4), sx + width - textFont.stringWidth(String.valueOf(itemDefs[((Equipment)data[row]).defIndex].price / 4)), scrollY + row * lineHeight);
							}
						}
						graphics.setClip(sx, 0, width, 240);
						continue;
					}
					case 6:
					{
						if (((ForgeInfo)data[row]) != null)
						{
							drawShadowText(graphics, forgeInfos[((ForgeInfo)data[row]).id].name, sx, scrollY + row * lineHeight);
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
					drawScrollingText(graphics, skills[((Skill)data[cursor]).id].description, sx + 10, sy + 6 * lineHeight, tickerRate, width);
					break;
				}
				case 1:
				{
					drawScrollingText(graphics, shownList.current().description, sx + 10, sy + 6 * lineHeight, tickerRate, width);
					break;
				}
				case 2:
				{
					// The type 2 description sits 6 lines down here, versus 3 lines in
					// drawVectorList.
					drawScrollingText(graphics, itemDefs[((Equipment)data[cursor]).defIndex].description, sx + 10, sy + 6 * lineHeight, tickerRate, width);
					break;
				}
				case 4:
				{
					drawScrollingText(graphics, shownList.current().description, sx + 10, sy + 5 * lineHeight, tickerRate, width);
					break;
				}
				case 5:
				{
					drawScrollingText(graphics, itemDefs[((Equipment)data[cursor]).defIndex].description, sx + 10, sy + 5 * lineHeight, tickerRate, width);
					break;
				}
				case 6:
				{
					drawScrollingText(graphics, forgeInfos[((ForgeInfo)data[cursor]).id].description, sx + 10, sy + 6 * lineHeight, tickerRate, width);
					break;
				}
			}
		}
		graphics.setClip(0, 0, 320, 240);
	}

    // Draws the dialog box; when animated, the box first grows before the text appears
    private static void drawTitledPanel(Graphics graphics, boolean animated) {
        if (titledPanelOn) {
            if (animated) {
                if (slideMode == 0) {
                    // Animation type 0 widens the box from the left by 40 pixels a frame, so it
                    // reaches the full 320-pixel width after 8 frames before the text starts.
                    fillAlphaRect(graphics, 0, dialogTop, boxSize, dialogHeight, 1342987002);
                    if (boxSize < 320) {
                        boxSize += 40;
                    } else if (boxSize >= 320) {
                        boxOpened = true;
                    }
                } else if (slideMode == 1) {
                    // Animation type 1 raises the box from the bottom edge by 10 pixels a frame
                    // until it is dialogHeight tall.
                    fillAlphaRect(graphics, 0, 240 - boxSize, 320, boxSize, 1342987002);
                    if (boxSize < dialogHeight) {
                        boxSize += 10;
                    } else if (boxSize >= dialogHeight) {
                        boxOpened = true;
                    }
                }
                // Nothing but the growing box is drawn until boxOpened is set, so the portrait,
                // name and text all appear together.
                if (boxOpened) {
                    if (portraitIndex != 0) {
                        drawRevealedImage(graphics, portraitImage, 320 - portraitImage.getWidth(), dialogTop - portraitImage.getHeight() + 5);
                    }
                    drawWhiteText(graphics, titledPanelTitle, nameTextX, nameTextY + 2);
                    // Characters lay out in a grid of charsPerLine columns, so index i goes to
                    // column i % charsPerLine and row i / charsPerLine.
                    for (int i = 0; i < visibleChars; i++) {
                        // An '&' in the plain row marks a coloured character; the real glyph sits
                        // at the same index in textChunk[1].
                        if (textChunk[0][i] == '&') {
                            drawChar(graphics, textChunk[1][i], 10 + i % charsPerLine * glyphWidth, textY + i / charsPerLine * lineHeight + 2);
                        } else {
                            drawChar(graphics, textChunk[0][i], 10 + i % charsPerLine * glyphWidth, textY + i / charsPerLine * lineHeight + 2);
                        }
                    }
                    // One more character is revealed each time charTimer passes charDelay, and the
                    // count stops at the chunk length.
                    if (charTimer++ > charDelay && visibleChars < textChunk[0].length) {
                        visibleChars++;
                        charTimer = 0;
                        // Returning here only skips the rest of the method, since nothing follows
                        // this block.
                        return;
                    }
                }
            } else {
                if (portraitIndex != 0) {
                    drawRevealedImage(graphics, portraitImage, 320 - portraitImage.getWidth(), dialogTop - portraitImage.getHeight() + 5);
                }
                drawFramedBox(graphics, loadImage(62), 0, dialogTop, 320, dialogHeight, 7160099, 16711552);
                drawFramedBox(graphics, loadImage(62), 5, nameBoxY, nameBoxWidth, nameBoxHeight, 7160099, 16711552);
                drawWhiteText(graphics, titledPanelTitle, nameTextX, nameTextY + 2);
                for (int i = 0; i < visibleChars; i++) {
                    if (textChunk[0][i] == '&') {
                        drawChar(graphics, textChunk[1][i], 10 + i % charsPerLine * glyphWidth, textY + i / charsPerLine * lineHeight + 2);
                    } else {
                        drawChar(graphics, textChunk[0][i], 10 + i % charsPerLine * glyphWidth, textY + i / charsPerLine * lineHeight + 2);
                    }
                }
                if (charTimer++ > charDelay && visibleChars < textChunk[0].length) {
                    visibleChars++;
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
            if (visibleChars < textChunk[0].length) {
                visibleChars = textChunk[0].length;
                return;
            }
            if (lastChunk) {
                textDone = true;
                return;
            }
            // Only reached once the chunk is fully shown and more text remains.
            nextTextChunk();
        }
    }

    // Splits marked-up text into its characters, the coloured characters and the colour code
    private static void parseDialogText(String text) {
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
        parsedText[0] = chars.toString();
        parsedText[1] = colouredChars.toString();
        parsedText[2] = colour.toString();
    }

    private static void nextTextChunk() {
        visibleChars = 0;
        // This array is only used for its length: two lines of charsPerLine characters. For
        // example, 18 characters per line gives 36-character chunks.
        textChunk[0] = new char[charsPerLine * 2];
        chunkStart = chunkEnd;
        chunkEnd += textChunk[0].length;
        // The last chunk is cut to the end of the text and sets lastChunk, so the next confirm
        // ends the dialog instead of reading past the string.
        if (chunkEnd >= parsedText[0].length()) {
            chunkEnd = parsedText[0].length();
            lastChunk = true;
        }
        textChunk[0] = parsedText[0].substring(chunkStart, chunkEnd).toCharArray();
        // The coloured row is cut with the same bounds, so '&' markers still line up with their
        // glyphs.
        textChunk[1] = parsedText[1].substring(chunkStart, chunkEnd).toCharArray();
    }

    private static void drawChar(Graphics graphics, char ch, int x, int y) {
        graphics.setColor(16777215);
        // Anchor 20 is TOP|LEFT, so (x, y) is the glyph's top-left corner.
        graphics.drawChar(ch, x, y, 20);
    }

    public static void drawBlackText(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y, 20);
    }

    public static void drawWhiteText(Graphics graphics, String text, int x, int y) {
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    // Text in white over a black shadow one pixel down and to the right.
    public static void drawShadowText(Graphics graphics, String text, int x, int y) {
        drawBlackText(graphics, text, x + 1, y + 1);
        drawWhiteText(graphics, text, x, y);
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
        drawFramedBox(graphics, loadImage(62), 0, barY, 320, barH, 7160099, 16711552);
        drawBlackText(graphics, titleText, titleTextX, titleTextY);
    }

    private static void showCaption(String text) {
        captionShown = true;
        captionLine = text;
        // Centred horizontally; text wider than 320 gives a negative x and is cut at both sides.
        captionX = (320 - textFont.stringWidth(text)) / 2;
        endKeyFrame();
    }

    private static void hideCaption() {
        captionShown = false;
        captionLine = null;
        // Removes the head of captionQueue, so the queue must hold the caption that was shown.
        captionQueue.removeElementAt(0);
    }

    private static void drawCaption(Graphics graphics) {
        drawFramedBox(graphics, loadImage(62), 0, captionBarY, 320, captionBarH, 7160099, 16711552);
        drawBlackText(graphics, captionLine, captionX, captionTextY);
    }

    private static void updateCaption() {
        if (isKeyPressed(176)) {
            hideCaption();
            endKeyFrame();
        }
    }

    public static void showSubtitle(String text) {
        subtitleOn = true;
        subtitleLine = text;
        subtitleDone = false;
        subtitleTicks = 0;
        subtitleLineX = (320 - textFont.stringWidth(text)) / 2;
        endKeyFrame();
    }

    private static void hideSubtitle() {
        subtitleOn = false;
        subtitleLine = null;
        subtitleDone = true;
        subtitleTicks = 0;
    }

    private static void drawSubtitle(Graphics graphics) {
        drawFramedBox(graphics, loadImage(62), 0, boxY, 320, boxHeight, 7160099, 16711552);
        drawBlackText(graphics, subtitleLine, subtitleLineX, messageY);
    }

    private static void updateSubtitle() {
        if (isKeyPressed(176)) {
            endKeyFrame();
            hideSubtitle();
            return;
        }
        // Closes on its own after about 32 frames if no key is pressed.
        if (subtitleTicks++ > 30) {
            hideSubtitle();
        }
    }

    private static void showScrollText(String text) {
        scrollLines = wrapText(text, textFont, 294, '^');
        // The shift binds looser than the subtraction, so this is (240 - block height) / 2. For
        // example, 5 lines at lineHeight 16 give a block of 90 and a top of 75.
        scrollTopY = 240 - scrollLines.length * (lineHeight + 2) >> 1;
        scrollHeight = scrollLines.length * (lineHeight + 2);
        scrollCount = scrollLines.length;
        scrollReveal = 0;
        scrollOn = true;
        scrollDone = false;
        endKeyFrame();
    }

    private static void hideScrollText() {
        scrollOn = false;
        scrollDone = true;
        scrollReveal = 0;
        scrollLines = null;
        scrollTopY = 0;
    }

    private static void drawScrollText(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setColor(16777215);
        // The clip grows one pixel a frame through scrollReveal, so the text is uncovered from the
        // top down.
        graphics.setClip(0, scrollTopY, 320, scrollReveal);
        for (int i = 0; i < scrollCount; i++) {
            graphics.drawString(scrollLines[i], 12, scrollTopY + (lineHeight + 2) * i, 0);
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
        hintOn = true;
        hintDone = false;
        hintTicks = 0;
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
            hintLines = wrapText(text, textFont, 294, '^');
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
        hintOn = false;
        // Game state 14 makes closing the hint also clear all roles, stop the event and script,
        // and restart phase 4.
        if (screenState == 14) {
            for (int i = 0; i < units.length; i++) {
                units[i] = null;
            }
            riding = false;
            rideChanged = false;
            scrolling = false;
            entries.removeAllElements();
            getInstance().startPhase((byte) 4, 6);
        }
    }

    private static void drawHint(Graphics graphics) {
        fillScreen(graphics, 0);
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
        hintTicks++;
        if (hintTicks > 60) {
            hideHint();
        }
    }

    private static void updateHint() {
        if (hintTicks > 20 && isKeyPressed(176)) {
            hideHint();
        }
    }

    private static void resetFade() {
        // Type -1 marks a fade that drawFade draws nothing for.
        fadeType = -1;
        fadeStep = 0;
        fadeOn = true;
        fadeDone = false;
    }

    // Odd fade types fade out to black, even ones fade in
    private static void startFade(int type) {
        fadeType = type;
        fadeStep = 10;
        if (type % 2 == 1) {
            fadeStep = 0;
        }
        fadeOn = true;
        fadeDone = false;
    }

    private static void updateFade() {
        if (fadeOn) {
            if (fadeType % 2 == 1) {
                fadeStep++;
                // fadeStep is clamped back to 10 or 0 at the end, so drawFade sees either fully
                // black or fully clear.
                if (fadeStep >= 10) {
                    fadeDone = true;
                    fadeOn = false;
                    fadeStep = 10;
                    return;
                }
            } else {
                fadeStep--;
                if (fadeStep < 0) {
                    fadeDone = true;
                    fadeOn = false;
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
        flashOn = true;
        flashDone = false;
        flashTicks = 0;
        flashLimit = length;
    }

    private static void stopFlash() {
        flashOn = false;
        flashDone = true;
        flashTicks = -1;
        flashLimit = -1;
    }

    private static void drawFlash(Graphics graphics) {
        // The screen alternates black and white each frame; flashDone is set after flashLength + 2
        // frames.
        if (flashTicks % 2 == 0) {
            graphics.setColor(0);
        } else {
            graphics.setColor(16777215);
        }
        graphics.fillRect(0, 0, 320, 240);
        if (flashTicks++ > flashLimit) {
            flashDone = true;
        }
    }

    private static void startWipe(int length) {
        wipeOn = true;
        wipeDone = false;
        wipeStep = 0;
        wipeLimit = length;
    }

    private static void stopWipe() {
        wipeOn = false;
        wipeDone = true;
        wipeStep = -1;
        wipeLimit = -1;
    }

    private static void drawWipe(Graphics graphics) {
        // The whole frame is shaken by cycling through 4 offsets. graphics.translate is relative,
        // so each call adds to the existing translation.
        graphics.translate(wipeDx[wipeStep % 4], wipeDy[wipeStep % 4]);
        if (wipeStep++ > wipeLimit) {
            wipeDone = true;
            graphics.translate(0, 0);
        }
    }

    private static boolean tryAcceptTask(int task, int goalType, int targetId) {
        // Accepts only a task that is neither accepted nor completed; the method returns true
        // either way.
        if (!tasks[task].accepted && !tasks[task].completed) {
            tasks[task].accepted = true;
            tasks[task].type = (byte) goalType;
            tasks[task].targetId = (short) targetId;
            activeTask = task;
            taskActive = true;
            showSubtitle("接受" + tasks[task].title + "任务");
            if (goalType == Quest.TYPE_COLLECT) {
                // A collect goal counts items already held, so they count toward the goal at once.
                refreshTaskCounts();
            }
        }
        return true;
    }

    private static boolean tryCompleteTask(int task) {
        // Completes only an accepted, unfinished task; the method returns true either way.
        if (tasks[task].accepted && !tasks[task].completed) {
            taskActive = false;
            activeTask = -1;
            tasks[task].completed = true;
            showSubtitle("完成" + tasks[task].title + "任务");
        }
        return true;
    }

    private static void startBattleResult(int stage, int x, int y, int mode) {
        stageIndex = stage;
        leaderX = x;
        leaderY = y;
        leaderMode = mode;
        Main.canvas.startPhase((byte) 10, 7);
    }

    private static boolean addEquipment(int itemId, boolean announce) {
        // Rewards are announced only when stageIndex is non-zero and announce is set.
        if (stageIndex != 0 && announce) {
            showSubtitle("获得" + itemDefs[itemId].name);
        }
        Equipment item = new Equipment();
        item.defIndex = (short) itemId;
        // uid is one above the newest owned piece's (pieces are appended in order), so it stays
        // unique after pieces are sold or forged away.
        item.uid = ownedEquipment.isEmpty() ? 0 : ((Equipment) ownedEquipment.lastElement()).uid + 1;
        ownedEquipment.addElement(item);
        return true;
    }

    private static boolean addGoods(int id, boolean announce, int count) {
        if (stageIndex != 0 && announce) {
            showSubtitle("获得" + new Goods(id).name + "X" + String.valueOf(count));
        }
        return inventory.addItem(id);
    }

    // Takes the goods with this id out of the bag.
    private static void removeGoods(int id) {
        inventory.removeItem(inventory.find(id));
    }

    private static boolean tryGiveItem(int index) {
        if (inventory.add(shownList.take(index))) {
            showList(inventory.itemsOfTypes(new int[]{0}), 3, 25);
            return true;
        }
        return false;
    }

    private static void addTeamExperience(int amount, boolean announce) {
        if (announce) {
            addMessage("队伍每人获得经验" + amount);
        }
        boolean leveledUp = false;
        for (int i = 0; i < entries.size(); i++) {
            leveledUp = false;
            units[((Hero) entries.elementAt(i)).id].exp += amount;
            // A large gain can cross several levels. The surplus experience carries over each
            // time, and applyLevelGrowth runs once per level.
            while (units[((Hero) entries.elementAt(i)).id].exp >= units[((Hero) entries.elementAt(i)).id].nextExp) {
                units[((Hero) entries.elementAt(i)).id].level++;
                units[((Hero) entries.elementAt(i)).id].exp = units[((Hero) entries.elementAt(i)).id].exp - units[((Hero) entries.elementAt(i)).id].nextExp;
                applyLevelGrowth(units[((Hero) entries.elementAt(i)).id].id, 1, true);
                leveledUp = true;
            }
            // At most one level-up message per role, showing the final level.
            if (units[((Hero) entries.elementAt(i)).id].exp < units[((Hero) entries.elementAt(i)).id].nextExp && leveledUp) {
                addMessage(characterNames[units[((Hero) entries.elementAt(i)).id].id] + "等级提升到"
                        + units[((Hero) entries.elementAt(i)).id].level);
            }
        }
    }

    private static void addPoints(int amount, boolean announce) {
        points += amount;
        // Kept within 0..9999999, so a negative amount spends points but never goes below zero.
        if (points > 9999999) {
            points = 9999999;
        }
        if (points < 0) {
            points = 0;
        }
        if (announce) {
            addMessage("获得修为" + amount);
        }
    }

    public static void addCoins(int amount, boolean announce) {
        coins += amount;
        // Money is kept within 0..9999999 the same way as cultivation.
        if (coins > 9999999) {
            coins = 9999999;
        }
        if (coins < 0) {
            coins = 0;
        }
        if (announce) {
            addMessage("获得金钱" + amount);
        }
    }

    private void loadShopItems(int mode) {
        shopClosed = false;
        shopStock = new Inventory();
        if (mode == 0) {
            for (int i = 0; i < goodsTable.length; i++) {
                // Mode 0 stocks type-0 entries whose level falls in the inclusive range
                // shopMinLevel..shopMaxLevel.
                if (goodsTable[i].type == 0 && goodsTable[i].level >= shopMinLevel && goodsTable[i].level <= shopMaxLevel) {
                    shopStock.add(goodsTable[i].createEntry());
                }
            }
        } else if (mode == 1) {
            for (int i = 0; i < goodsTable.length; i++) {
                // Mode 1 stocks every level-0 entry; any other mode leaves the shop empty.
                if (goodsTable[i].level == 0) {
                    shopStock.add(goodsTable[i].createEntry());
                }
            }
        }
        shopTab = 0;
    }

    private static void markShopClosed() {
        shopClosed = true;
    }

    private void openShop(int mode, int minLevel, int maxLevel) {
        shopMinLevel = minLevel;
        shopMaxLevel = maxLevel;
        loadShopItems(mode);
        setShopTab((byte) 0);
        // The range must be set before loadShopItems, which filters with it.
        startPhase((byte) 27, 4);
        endKeyFrame();
    }

    private void closeShop() {
        markShopClosed();
        refreshTaskCounts();
        // -1 clears the range until the next openShop.
        shopMinLevel = -1;
        shopMaxLevel = -1;
        startPhase((byte) 10, 2);
        endKeyFrame();
    }

    private void setShopTab(byte state) {
        shopTab = state;
        switch (shopTab) {
            // State 0 lists the shop stock and state 1 lists the bag; each resets its cursor to
            // the top.
            case 0:
                showList(shopStock, 3, 25);
                shopStock.cursor = 0;
                return;
            case 1:
                showList(inventory, 3, 25);
                inventory.cursor = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the goods shop with its buy / sell tabs.
     */
    private void drawGoodsShop(Graphics g, int panelWidth, int panelHeight) {
        // ---------- layout ----------
        int panelLeft = (320 - panelWidth) / 2;              // left edge of panels
        int panelTop = (240 - panelHeight) / 2;             // top edge of tabs

        // ---------- shift to panel-relative coordinates ----------
        g.translate(35, -40);

        // ---------- background ----------
        drawFramedBox(g, loadImage(62), 35, 40, 175, 205, 7160099, 16711552);

        // ---------- table header box ----------
        drawFramedBox(g, loadImage(63), 40, 45, 165, 26, 16768926, -1);

        // ---------- table body box ----------
        drawFramedBox(g, loadImage(63), 40, 75, 165, 165, 16768926, -1);

        // ---------- selected tab highlight ----------
        drawFramedBox(g, loadImage(64), panelLeft + 20 + shopTab * 70, panelTop - 9, 70, 23, 7160099, 16768926);

        // ---------- shift back ----------
        g.translate(-35, 40);
        // ---------- re-draw selected tab on top ----------
        drawFramedBox(g, loadImage(64), panelLeft + 20 + shopTab * 70, panelTop - 9, 70, 23, 7160099, 16768926);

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

            if (!shownList.isEmpty())
                drawObjectList(g, 45, 90, 150, 5 * lineHeight,
                        7160099, 16513520, shownList.cursor, shownList.items, shownList.count, 4);
            else
                drawObjectList(g, 45, 90, 150, 5 * lineHeight,
                        7160099, 16513520, shownList.cursor, shownList.items, shownList.count, -1);
        } else if (shopTab == 0) {
            // column headers
            drawShadowText(g, "名称", 45, 74);                    // "name"
            drawShadowText(g, "价格", 195 - textFont.stringWidth("价格"), 74);    // "price"
            if (!shopStock.isEmpty())
                drawObjectList(g, 45, 90, 150, 5 * lineHeight,
                        7160099, 16513520, shopStock.cursor, shopStock.items, shopStock.count, 4);
            else
                drawObjectList(g, 45, 90, 150, 5 * lineHeight,
                        7160099, 16513520, shopStock.cursor, shopStock.items, shopStock.count, -1);
        }

        // ---------- shift back ----------
        g.translate(-35, 40);

        // ---------- money ----------
        g.drawImage(loadImage(68), panelLeft + panelWidth - 55 - 25, panelTop + panelHeight - 13 - 27, 0);
        drawNumber(g, loadImage(76), String.valueOf(coins), "0123456789/[", panelLeft + panelWidth - 50, panelTop + panelHeight - 13 - 25, 6, 9, 0, 1, String.valueOf(coins).length());


    }

    private void handleGoodsShopInput() {
        // exit the shop entirely
        if (isKeyPressed(64)) {
            closeShop();
            endKeyFrame();
        }
        // switch tabs
        else if (isKeyPressed(513)) {
            if (shopTab != 0) setShopTab((byte) 0);
        }
        else if (isKeyPressed(1026) && shopTab != 1) {
            setShopTab((byte) 1);
        }
        // sell one unit of the selected item
        if (shopTab == 1) {
            shownList.update();
            // A sale only happens when the selected stack still holds at least one unit.
            if (isKeyPressed(176) && shownList.items[shownList.cursor].count > 0) {
                // The sale is credited at a quarter of the listed price, using integer division: a
                // price of 30 pays 7 coins. The credit is taken before removeGoods, which drops an
                // empty stack and shifts the next one into this slot.
                coins += shownList.items[shownList.cursor].price / 4;
                shownList.items[shownList.cursor].count--;
                // When the stack reaches zero, the goods entry is removed from the player's
                // holdings.
                if (shownList.items[shownList.cursor].count == 0) {
                    removeGoods(shownList.items[shownList.cursor].id);
                }
                return;
            }
        }
        // buy the selected catalogue item
        else if (shopTab == 0) {
            shopStock.update();
            if (isKeyPressed(176)) {
                // Coins are only spent when the full price is covered. Otherwise a message is
                // shown and nothing changes.
                if (coins >= shopStock.items[shopStock.cursor].price) {
                    coins -= shopStock.items[shopStock.cursor].price;
                    addGoods(shopStock.items[shopStock.cursor].id, false, 1);
                    // After addGoods runs, an existing inventory stack gets one more unit added to
                    // its count here.
                    if (inventory.find(shopStock.items[shopStock.cursor].id) != null) {
                        inventory.find(shopStock.items[shopStock.cursor].id).count++;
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
     * and fall within equipShopMinLevel..equipShopMaxLevel, filtered by mode: 0 means type 0, 1 means types 1–2, 2
     * means types 3–4, and 3 means all types. bagList holds the owned pieces that are not
     * equipped. Any other mode leaves both lists empty.
     */
    private void filterItems(int mode) {
        // clear the caches
        equipShopClosed = false;
        shopList = new Vector();
        bagList = new Vector();
        Equipment e;
        int i;
        if (mode == 3) {
            // all types
            for (i = 0; i < itemDefs.length; i++) {
                e = itemDefs[i];
                if (e.level >= equipShopMinLevel && e.level <= equipShopMaxLevel
                        && e.onSale == 1)
                    shopList.addElement(e);
            }
            for (i = 0; i < ownedEquipment.size(); i++) {
                e = (Equipment) ownedEquipment.elementAt(i);
                if (!e.equipped)
                    bagList.addElement(e);
            }
        } else if (mode == 0) {
            // type 0
            for (i = 0; i < itemDefs.length; i++) {
                e = itemDefs[i];
                if (e.slot == (byte) mode && e.level >= equipShopMinLevel && e.level <= equipShopMaxLevel
                        && e.onSale == 1)
                    shopList.addElement(e);
            }
            for (i = 0; i < ownedEquipment.size(); i++) {
                e = (Equipment) ownedEquipment.elementAt(i);
                if (!e.equipped)
                    bagList.addElement(e);
            }
        } else if (mode == 1) {
            // type 1 or 2
            for (i = 0; i < itemDefs.length; i++) {
                e = itemDefs[i];
                if ((e.slot == 1 || e.slot == 2)
                        && e.level >= equipShopMinLevel && e.level <= equipShopMaxLevel
                        && e.onSale == 1)
                    shopList.addElement(e);
            }
            for (i = 0; i < ownedEquipment.size(); i++) {
                e = (Equipment) ownedEquipment.elementAt(i);
                if (!e.equipped)
                    bagList.addElement(e);
            }
        } else if (mode == 2) {
            // type 3 or 4
            for (i = 0; i < itemDefs.length; i++) {
                e = itemDefs[i];
                if ((e.slot == 3 || e.slot == 4)
                        && e.level >= equipShopMinLevel && e.level <= equipShopMaxLevel
                        && e.onSale == 1)
                    shopList.addElement(e);
            }
            for (i = 0; i < ownedEquipment.size(); i++) {
                e = (Equipment) ownedEquipment.elementAt(i);
                if (!e.equipped)
                    bagList.addElement(e);
            }
        }
        // The equipment shop always reopens on the buy tab.
        equipShopTab = 0;  // always reset to the buy tab
    }
    private static void markEquipShopClosed() {
        equipShopClosed = true;
    }

    /**
     * Sets the level range before filtering, because filterItems reads equipShopMinLevel and equipShopMaxLevel.
     */
    private void openEquipShop(int mode, int levelFrom, int levelTo) {
        equipShopMinLevel = levelFrom;
        equipShopMaxLevel = levelTo;
        filterItems(mode);
        setEquipShopTab((byte) 0);
        startPhase((byte) 31, 4);
        endKeyFrame();
    }
    private void closeEquipShop() {
        markEquipShopClosed();
        refreshTaskCounts();
        // The level range is cleared to -1 when the shop closes, and the next openEquipShop call sets
        // it again.
        equipShopMinLevel = -1;
        equipShopMaxLevel = -1;
        startPhase((byte) 10, 2);
    }
    private static void setEquipShopTab(byte tab) {
        equipShopTab = tab;
        switch (equipShopTab) {
            case 0: // buy: reset cursor to head of list
                equipShopCursor = 0;
                return;
            case 1: // sell: reset cursor to head of list
                equipShopCursor = 0;
                break;
            default:
                break;
        }
    }


    private void drawEquipShop(Graphics g, int panelWidth, int panelHeight) {
        // ---------- layout ----------
        int panelLeft = (320 - panelWidth) / 2;              // left edge of panels
        int panelTop = (240 - panelHeight) / 2;             // top edge of tabs

        // ---------- shift to panel-relative coordinates ----------
        g.translate(35, -40);

        // ---------- background ----------
        drawFramedBox(g, loadImage(62), 35, 40, 175, 205, 7160099, 16711552);

        // ---------- table header box ----------
        drawFramedBox(g, loadImage(63), 40, 45, 165, 26, 16768926, -1);

        // ---------- table body box ----------
        drawFramedBox(g, loadImage(63), 40, 75, 165, 165, 16768926, -1);

        // ---------- selected tab highlight ----------
        drawFramedBox(g, loadImage(64), panelLeft + 20 + equipShopTab * 70, panelTop - 9, 70, 23, 7160099, 16768926);

        // ---------- shift back ----------
        g.translate(-35, 40);
        // ---------- re-draw selected tab on top ----------
        drawFramedBox(g, loadImage(64), panelLeft + 20 + equipShopTab * 70, panelTop - 9, 70, 23, 7160099, 16768926);

        // ---------- tab labels: 买 (buy) / 卖 (sell) ----------
        drawShadowText(g, "买", panelLeft + 60 - textFont.stringWidth("买"), panelTop - 7);
        drawShadowText(g, "卖", panelLeft + 60 + 70 - textFont.stringWidth("卖"), panelTop - 7);

        // ---------- shift to panel-relative coordinates ----------
        g.translate(35, -40);

        if (equipShopTab == 0) {

            // column headers
            drawShadowText(g, "名称", 45, 74);                    // "name"
            drawShadowText(g, "等级", 120, 74);                  // "level"
            drawShadowText(g, "价格", 195 - textFont.stringWidth("价格"), 74);    // "price"

            if (!shopList.isEmpty())
                drawVectorList(g, 45, 92, 150, 5 * lineHeight,
                        7160099, 16513520, equipShopCursor, shopList, shopList.size(), 5);
            else
                drawVectorList(g, 45, 92, 150, 5 * lineHeight,
                        7160099, 16513520, equipShopCursor, shopList, shopList.size(), -1);
        } else if (equipShopTab == 1) {
            // column headers
            drawShadowText(g, "名称", 45, 74);                    // "name"
            drawShadowText(g, "等级", 120, 74);                  // "level"
            drawShadowText(g, "价格", 195 - textFont.stringWidth("价格"), 74);    // "price"
            if (!bagList.isEmpty())
                drawVectorList(g, 45, 92, 150, 5 * lineHeight,
                        7160099, 16513520, equipShopCursor, bagList, bagList.size(), 5);
            else
                drawVectorList(g, 45, 92, 150, 5 * lineHeight,
                        7160099, 16513520, equipShopCursor, bagList, bagList.size(), -1);
        }

        // ---------- shift back ----------
        g.translate(-35, 40);

        // ---------- money ----------
        g.drawImage(loadImage(68), panelLeft + panelWidth - 55 - 25, panelTop + panelHeight - 13 - 27, 0);
        drawNumber(g, loadImage(76), String.valueOf(coins),
                "0123456789/[", panelLeft + panelWidth - 50, panelTop + panelHeight - 13 - 25, 6, 9, 0, 1, String.valueOf(coins).length());


    }

    private void handleEquipShopInput() {
        // exit the shop
        if (isKeyPressed(64)) {
            closeEquipShop();    // closes shop and returns to game
            endKeyFrame();
            return;
        }

        // switch tabs
        if (isKeyPressed(513)) {
            if (equipShopTab != 0) {
                setEquipShopTab((byte) 0);
                return;
            }
        } else if (isKeyPressed(1026)) {
            if (equipShopTab != 1) {
                setEquipShopTab((byte) 1);
                return;
            }
        }
        // ---- sell ----
        else if (equipShopTab == 1) {
            if (!bagList.isEmpty()) {
                if (isKeyPressed(176)) {
                    // A sold piece of equipment pays a quarter of its definition price from
                    // itemDefs, so 250 coins pays 62 coins.
                    coins += itemDefs[((Equipment) bagList.elementAt(equipShopCursor)).defIndex].price / 4;
                    // This scan removes every owned entry whose uid matches the selected bag
                    // entry. uids are unique (addEquipment), so the element that slides into the
                    // freed index, which the forward scan skips, never matches.
                    for (int i = 0; i < ownedEquipment.size(); i++)
                        if (((Equipment) ownedEquipment.elementAt(i)).uid == ((Equipment) bagList.elementAt(equipShopCursor)).uid)
                            ownedEquipment.removeElementAt(i);
                    // The bag entry is removed only after the lookup above is done, because that
                    // lookup still reads it at equipShopCursor.
                    bagList.removeElementAt(equipShopCursor);
                    // keep the cursor inside the list after removal
                    if (equipShopCursor > 0 && equipShopCursor == bagList.size()) equipShopCursor--;
                    return;
                }
                if (isKeyPressed(260)) {
                    if (--equipShopCursor < 0) {
                        equipShopCursor = bagList.size() - 1;
                        return;
                    }
                } else if (isKeyPressed(2056)) {
                    // Moving down wraps to the top of the list. For example, with 5 rows, (4 + 1)
                    // % 5 gives 0. The cast to byte limits this to lists of at most 127 rows.
                    equipShopCursor = (byte) ((equipShopCursor + 1) % bagList.size());
                    return;
                }
            }
        }
        // ---- buy ----
        else if (equipShopTab == 0 && !shopList.isEmpty()) {
            if (isKeyPressed(176)) {
                // The affordability check reads the price on the listed entry, but the deduction
                // on the next line uses the matching itemDefs entry's price.
                if (coins >= ((Equipment) shopList.elementAt(equipShopCursor)).price) {
                    coins -= itemDefs[((Equipment) shopList.elementAt(equipShopCursor)).defIndex].price;
                    addEquipment(((Equipment) shopList.elementAt(equipShopCursor)).defIndex, true);
                    // The bag lists the owned piece addEquipment appended, not the shop's record.
                    bagList.addElement(ownedEquipment.lastElement());
                    return;
                }
                showSubtitle("金钱不足");
                return;
            }
            if (isKeyPressed(260)) {
                if (--equipShopCursor < 0) {
                    equipShopCursor = shopList.size() - 1;
                    return;
                }
            } else if (isKeyPressed(2056)) {
                // This wraps to the top just like the bag list, with the same 127-row limit from
                // the cast to byte.
                equipShopCursor = (byte) ((equipShopCursor + 1) % shopList.size());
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
        if (isKeyPressed(2056)) {
            // Pressing down lowers the quantity but never below 1.
            quantity--;
            if (quantity < 1) {
                quantity = 1;
                return;
            }
        } else {
            if (isKeyPressed(260)) {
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
            if (isKeyPressed(176)) {
                // The total price is quantity times unitPrice, so 3 units at 20 coins each costs
                // 60 coins.
                int totalPrice = quantity * unitPrice;
                switch (shopTab) {
                    case 0:
                        // If 99 or more are already owned, the purchase is refused before any
                        // coins are taken.
                        if (inventory.find(pendingGoods.id) != null && inventory.find(pendingGoods.id).count >= 99) {
                            showSubtitle("已经持有最大数量");
                            return;
                        }
                        if (coins >= totalPrice) {
                            for (int i = 0; i < quantity; i++) {
                                // The item is added one unit at a time, so inventory.add runs once
                                // for each unit bought.
                                inventory.add(pendingGoods);
                            }
                            showSubtitle(new StringBuffer().append("获得 ").append(pendingGoods.name)
                                    .append("×").append(quantity).toString());
                            addCoins(-totalPrice, false);
                            resetQuantity();
                            return;
                        }
                        addMessage("金钱不足.5键继续");
                        return;
                    case 1:
                        for (int i = 0; i < quantity; i++) {
                            removeGoods(pendingGoods.id);
                        }
                        showSubtitle(new StringBuffer().append("金钱增加").append(totalPrice).toString());
                        addCoins(totalPrice, false);
                        resetQuantity();
                        break;
                    default:
                        break;
                }
                return;
            }
            if (isKeyPressed(64)) {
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
        optionIndex = 0;
        showDialog = true;
        startPhase((byte) 26, 4);
    }

    private void closeDialog() {
        dialogOptions = null;
        dialogTitle = null;
        showDialog = false;
        // Closing the dialog goes to phase 4 only when slot 111 of itemTable equals slot 1 and
        // menuValues[5] is 0. In every other case it goes to phase 10.
        if (itemTable[111] == itemTable[1] && progress2[5] == 0) {
            startPhase((byte) 4, 7);
            return;
        }
        startPhase((byte) 10, 2);
    }

    private void drawDialog(Graphics g) {
        // Draw the game behind the dialog.
        drawScene(g);
        g.setColor(7826019);
        g.fillRect(fadeLevel, panelY, 176, 208);
        g.setColor(16304498);
        g.fillRect(fadeLevel + 5, panelY + 5, 168, 200);
        g.setColor(7826019);
        g.fillRect(fadeLevel + 10, panelY + 10, 156, 188);
        g.setStrokeStyle(1);
        g.setColor(16304498);
        g.drawLine(fadeLevel + 8, panelY + 30, fadeLevel + 166, panelY + 30);

        drawFramedBox(g, loadImage(62), fadeLevel + 13, panelY + 35, 150,
                26, 0);
        // Title centered within the 150-wide box.
        drawShadowText(g, dialogTitle,
                fadeLevel + ((150 - textFont.stringWidth(dialogTitle)) >> 1)
                        + 13, panelY + 39);
        // Body box below the title box.
        drawFramedBox(g, loadImage(62), fadeLevel + 13, panelY + 68, 150,
                113, 0);


        // Selected-option highlight band.
        g.setColor(1159654);
        // The highlight band moves down by optionSpacing for each option, so the selected row's
        // top is at panelY + 76 + selectedOption * optionSpacing.
        g.fillRect(fadeLevel + 16, panelY + 76 + optionIndex * optionSpacing,
                144, lineHeight + 4);
        // The option lines.
        for (int i = 0; i < optionCount; i++) {
            drawShadowText(g, dialogOptions[i],
                    fadeLevel + ((150 - textFont.stringWidth(dialogOptions[i]))
                            >> 1), panelY + 78 + i * optionSpacing);
        }
        drawIconTopLeft(g, fadeLevel,
                panelY + 208);
    }


    private void handleDialogInput() {

        if (isKeyPressed(176)) {
            // Confirming option 0 closes the dialog only when menuValues[5] is 1. Option 1 always
            // closes it.
            if (this.optionIndex == 0) {
                if (progress2[5] == 1) {
                    closeDialog();
                    return;
                }
            } else if (this.optionIndex == 1) {
                closeDialog();
                return;
            }
        } else if (isKeyPressed(260)) {
            optionIndex--;
            if (optionIndex < 0) {
                // Moving up from the first option wraps to the last one.
                optionIndex = optionCount - 1;
                return;
            }
        } else if (isKeyPressed(2056)) {
            optionIndex++;
            if (optionIndex > optionCount - 1) optionIndex = 0;
        }
    }


    public static void setScreenState(byte s) {
        getInstance().screenState2 = s;
    }
    public static byte getScreenState() {
        return getInstance().screenState2;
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
        // Key 64 sets screenState2 to 2 and key 176 sets it to 1. Key 64 is checked first, so it
        // wins if both are pressed.
        if (isKeyPressed(64)) {
            screenState2 = 2;
            return;
        }
        if (isKeyPressed(176)) {
            screenState2 = 1;
        }
    }

    public static void showList(Inventory list, int rows, int shopIndex) {
        shownList = list;
        // The cursor is only placed when the stock is not empty.
        if (!shownList.isEmpty())
            shownList.setCursor(0, rows);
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
                e.slot = in.readByte();
                e.roleCount = in.readByte();
                e.allowedRoles = new byte[e.roleCount];
                for (int j = 0; j < e.allowedRoles.length; j++) {
                    e.allowedRoles[j] = in.readByte();
                }
                e.onSale = in.readByte();
                e.equipFlag = in.readByte();
                // This byte is read only to keep the stream aligned and is not stored.
                in.readByte();
                e.level = in.readByte();
                e.attackBonus = in.readShort();
                e.intellectBonus = in.readShort();
                e.agilityBonus = in.readShort();
                e.spiritBonus = in.readShort();
                e.hpBonus = in.readShort();
                e.mpBonus = in.readShort();
                e.strengthBonus = in.readShort();
                e.dexterityBonus = in.readShort();
                e.luckBonus = in.readShort();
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
                e.rangeType = in.readByte();
                e.level = in.readByte();
                e.hpRestore = in.readShort();
                e.mpRestore = in.readShort();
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

            tasks = new Quest[in.readUnsignedShort()];

            for (int i = 0; i < tasks.length; i++) {
                Quest e = new Quest();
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
        for (int j = 0; j < tasks.length; j++) {
            Quest e;
            // Only tasks that are accepted, not yet completed and not of the manual type complete
            // here automatically, once their progress reaches the goal. Each one also sets its
            // itemTable slot to the value in slot 1.
            if ((e = tasks[j]).accepted && !e.completed
                    && e.type != Quest.TYPE_MANUAL && e.progress >= e.goal) {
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
        for (int j = 0; j < tasks.length; j++) {
            Quest e;
            if ((e = tasks[j]).type == Quest.TYPE_COLLECT
                    && inventory.find(e.targetId) != null)
                e.progress = inventory.find(e.targetId).count;
        }
    }

    public static void addQuestProgress(int targetId) {
        for (int i = 0; i < tasks.length; i++) {
            Quest quest = tasks[i];
            // Only active, unfinished count-type quests with a matching target advance; each call
            // adds exactly one.
            if (quest.type == Quest.TYPE_COUNT && quest.accepted && !quest.completed && quest.targetId == targetId) {
                quest.progress++;
            }
        }
    }

    private static void loadSkills() {
        DataInputStream is = openResource("/Skill.bin");
        try {
            // skip the header bytes
            int headerLen = is.readUnsignedByte();
            for (int i = 0; i < headerLen; i++) {
                is.readByte();
            }
            // The record count is an unsigned short, so it is 0 to 65535; ids are cast to a byte
            // and repeat after 256.
            int count = is.readUnsignedShort();
            skills = new Skill[count];
            for (int i = 0; i < count; i++) {
                Skill skill = new Skill();
                skill.id = (byte) i;
                skill.name = is.readUTF();
                skill.description = is.readUTF();
                // Unread fields are still consumed so the stream stays aligned with the fixed
                // record layout.
                is.readByte();
                skill.kind = is.readByte();
                skill.power = is.readShort();
                skill.manaCost = is.readShort();
                skill.targetType = is.readByte();
                skill.rangeType = is.readByte();
                skill.amount = is.readShort();
                skill.duration = is.readShort();
                skill.livingOnly = is.readShort();
                is.readShort();
                is.readShort();
                is.readShort();
                is.readShort();
                skill.effectType = is.readByte();
                skill.rank = is.readByte();
                skill.finishMode = is.readShort();
                skill.hits = is.readByte();
                skill.animMode = is.readByte();
                skill.clearMode = is.readByte();
                skill.atkBonus = is.readShort();
                skill.defBonus = is.readShort();
                skill.effectAnimId = is.readByte();
                skill.shake = is.readShort();
                skill.flash = is.readShort();
                skill.tint = is.readUTF();
                skill.branch = is.readByte();
                skills[i] = skill;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void loadNpcs() {
        DataInputStream is = openResource("/NpcList.bin");
        try {
            // skip the header bytes
            int headerLen = is.readUnsignedByte();
            for (int i = 0; i < headerLen; i++) {
                is.readByte();
            }
            int count = is.readUnsignedShort();
            npcInfos = new NpcInfo[count];
            for (int i = 0; i < count; i++) {
                NpcInfo npc = new NpcInfo();
                npc.id = (byte) i;
                is.readUTF();
                is.readUTF();
                npc.kind = is.readByte();
                npc.animId = is.readShort();
                npc.posY = is.readShort();
                // The attribute grid is filled row by row using the size already set in NpcInfo,
                // so the file must match that size.
                for (int r = 0; r < npc.skillEntries.length; r++) {
                    for (int c = 0; c < npc.skillEntries[0].length; c++) {
                        npc.skillEntries[r][c] = is.readByte();
                    }
                }
                npcInfos[i] = npc;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void loadRoles() {
        DataInputStream is = openResource("/RoleList.bin");
        try {
            // skip the header bytes
            int headerLen = is.readUnsignedByte();
            for (int i = 0; i < headerLen; i++) {
                is.readByte();
            }
            int count = is.readUnsignedShort();
            realms = new Realm[count];
            for (int i = 0; i < count; i++) {
                Realm role = new Realm();
                is.readUTF();
                is.readUTF();
                is.readByte();
                is.readByte();
                is.readByte();
                is.readShort();
                for (int r = 0; r < role.skillEntries.length; r++) {
                    for (int c = 0; c < role.skillEntries[0].length; c++) {
                        role.skillEntries[r][c] = is.readByte();
                    }
                }
                // labels and values are read in pairs and must be the same length.
                for (int j = 0; j < role.labels.length; j++) {
                    role.labels[j] = is.readUTF();
                    role.values[j] = is.readShort();
                }
                role.maxLevel = is.readByte();
                realms[i] = role;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void loadForgeRecipes() {
        DataInputStream is = openResource("/Forge.bin");
        try {
            // skip the header bytes
            int headerLen = is.readUnsignedByte();
            for (int i = 0; i < headerLen; i++) {
                is.readByte();
            }
            int count = is.readUnsignedShort();
            forgeInfos = new ForgeInfo[count];
            for (int i = 0; i < count; i++) {
                ForgeInfo recipe = new ForgeInfo();
                recipe.id = (byte) i;
                recipe.name = is.readUTF();
                recipe.description = is.readUTF();
                recipe.equipmentId = is.readByte();
                recipe.resultId = is.readByte();
                recipe.material1 = is.readShort();
                recipe.material1Count = is.readByte();
                recipe.material2 = is.readShort();
                recipe.material2Count = is.readByte();
                forgeInfos[i] = recipe;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        focusTarget = null;
    }

    /**
     * immediate makes the camera jump to the target and marks the map buffer for a full repaint.
     */
    public static void setFocusTarget(Sprite target, boolean immediate) {
        focusTarget = target;
        mapDirty = immediate;
        cameraArrived = immediate;
        updateCamera(immediate);
    }

    private static void updateCamera(boolean immediate) {
        if (focusTarget != null) {
            focusX = focusTarget.x;
            focusY = focusTarget.y;
        }
        // clamp the wanted camera position to the bounds or the map size
        int targetX = focusX - 160;
        short minX = useCameraBounds ? cameraBounds[0] : 0;
        int maxX = useCameraBounds ? cameraBounds[2] : mapWidth - 320;
        if (targetX < minX) {
            targetX = minX;
        } else if (targetX >= maxX) {
            targetX = maxX - 1;
        }
        int targetY = focusY - 120;
        short minY = useCameraBounds ? cameraBounds[1] : 0;
        int maxY = useCameraBounds ? cameraBounds[3] : mapHeight - 240;
        if (targetY < minY) {
            targetY = minY;
        } else if (targetY >= maxY) {
            targetY = maxY - 1;
        }
        // Screen shake moves the camera up or down 4 pixels on alternate frames until shakeTicks
        // reaches 0.
        if (shakeTicks > 0) {
            cameraY += shakeTicks % 2 == 1 ? 4 : -4;
            shakeTicks--;
        }
        if (immediate) {
            cameraX = targetX;
            cameraY = targetY;
            focusX = targetX + 160;
            focusY = targetY + 120;
        } else {
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;
            int adx = Math.abs(dx);
            int ady = Math.abs(dy);
            // limit the step along the main axis and keep the direction
            if (adx > ady) {
                if (adx > 10) {
                    // adx > ady here, so dx is nonzero and the division is safe.
                    int k = (dy << 8) / dx;
                    dx = dx > 0 ? 16 : -16;
                    dy = dx * k >> 8;
                }
            } else if (adx < ady && ady > 10) {
                int k = (dx << 8) / dy;
                dy = dy > 0 ? 16 : -16;
                dx = dy * k >> 8;
            }
            cameraX += dx / 2;
            cameraY += dy / 2;
        }
        // Arrival is checked only on the x axis, at 4-pixel granularity, allowing the camera to be
        // one 4-pixel step to the left of the target.
        if (targetX >> 2 == cameraX >> 2 || (targetX >> 2) - 1 == cameraX >> 2) {
            cameraArrived = true;
        }
    }

    private static void releaseMapData() {
        tilesetColumns = null;
        layerRows = null;
        layerCols = null;
        tileWidths = null;
        tileHeights = null;
        mapLayers = null;
    }

    private static void loadLayers(int mapId, int bgIndex) {
        DataInputStream is = null;
        try {
            is = openPackedEntry("/p" + mapId + ".bin", bgIndex);
            layerCount = is.readUnsignedByte();
            layerTypes = new byte[layerCount];
            layerRows = new short[layerCount];
            layerCols = new short[layerCount];
            tileWidths = new byte[layerCount];
            tileHeights = new byte[layerCount];
            mapLayers = new short[layerCount][][];
            for (int i = 0; i < layerCount; i++) {
                layerTypes[i] = is.readByte();
                layerCols[i] = is.readShort();
                layerRows[i] = is.readShort();
                tileWidths[i] = is.readByte();
                tileHeights[i] = is.readByte();
                // Arrays are sized rows by columns although the file stores columns before rows.
                mapLayers[i] = new short[layerRows[i]][layerCols[i]];
                // the last layer is stored as bytes, the others as shorts
                if (i + 1 == layerCount) {
                    for (int r = 0; r < layerRows[i]; r++) {
                        for (int c = 0; c < layerCols[i]; c++) {
                            mapLayers[i][r][c] = is.readByte();
                        }
                    }
                } else {
                    for (int r = 0; r < layerRows[i]; r++) {
                        for (int c = 0; c < layerCols[i]; c++) {
                            mapLayers[i][r][c] = is.readShort();
                        }
                    }
                }
            }
        } catch (Exception e) {
            logError("plfd");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void loadTileSets(boolean fromPack) {
        if (tileImages != null) {
            return;
        }
        // Tilesets are loaded only once; tileImages must be set to null before a new stage can load
        // its own images.
        tileImages = new Image[ImageNames.stageImages[stageIndex].length];
        tilesetColumns = new byte[tileImages.length];
        for (int i = 0; i < tileImages.length; i++) {
            try {
                int id = ImageNames.stageImages[stageIndex][i];
                // Consecutive entries with the same image id share one Image instead of decoding
                // it again.
                if (i <= 0 || ImageNames.stageImages[stageIndex][i - 1] != id) {
                    if (fromPack) {
                        DataInputStream is = null;
                        try {
                            is = openPackedEntry("/bi.bin", id);
                            int size = is.readUnsignedShort();
                            byte[] data = new byte[size];
                            is.read(data);
                            tileImages[i] = Image.createImage(data, 0, size);
                        } catch (Exception e) {
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    } else if ((stageIndex >= 43 && stageIndex <= 47)
                            || stageIndex == 50 || stageIndex == 51
                            || stageIndex == 53 || stageIndex == 59
                            || stageIndex == 62 || stageIndex == 68) {
                        tileImages[i] = invertImageColors(
                                Image.createImage("/" + ImageNames.files[id]));
                    } else {
                        tileImages[i] = Image.createImage("/" + ImageNames.files[id]);
                    }
                } else {
                    tileImages[i] = tileImages[i - 1];
                }
            } catch (IOException e) {
                logError("!!! /" + ImageNames.files[ImageNames.stageImages[stageIndex][i]]);
            }
            // If an image failed to load, tileImages[i] is null here and getWidth throws;
            // tileWidths must also already be loaded by loadLayers.
            tilesetColumns[i] = (byte) (tileImages[i].getWidth() / tileWidths[i]);
        }
    }

    private static void initMap() {
        // The last layer's direction byte decides indoor mode, which halves the vertical tile
        // shift to 3 bits, meaning 8-pixel-high row steps.
        isIndoor = layerTypes[layerCount - 1] == 1;
        mapRows = layerRows[0];
        mapCols = layerCols[0];
        cellWidth = tileWidths[0];
        cellHeight = tileHeights[0];
        mapWidth = mapCols * cellWidth;
        mapHeight = mapRows * cellHeight;
        // Layer 3 is read unconditionally, so maps must hold at least four layers or this throws
        // ArrayIndexOutOfBoundsException.
        collisionRows = layerRows[3];
        collisionCols = layerCols[3];
        collisionTileW = tileWidths[3];
        collisionTileH = tileHeights[3];
        // Buffer size is the screen size rounded to whole tiles plus one extra tile, so a partly
        // scrolled tile still fits; with 16-pixel tiles bufferWidth is 336 and bufferHeight 256.
        bufferWidth = (320 + 320 % cellWidth) / cellWidth * cellWidth + cellWidth;
        bufferHeight = (240 + 240 % cellHeight) / cellHeight * cellHeight + cellHeight;
        bufferTileRows = bufferHeight / cellHeight;
        bufferTileCols = bufferWidth / cellWidth;
        if (useBuffer) {
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
        loadTileSets(false);
        // tileShiftX and tileShiftY are log2 of the tile width and height used by the shift-based
        // drawing; they must match cellWidth and cellHeight.
        if (isIndoor) {
            tileShiftX = 4;
            tileShiftY = 3;
        } else {
            tileShiftX = 4;
            tileShiftY = 4;
        }
        try {
            mapEffect = new Stage(backBuffer);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        mapDirty = true;
    }

    private static void releaseImageResources() {
        mapLayers = null;
        tileImages = null;
        layerRows = null;
        layerCols = null;
        tileWidths = null;
        tileHeights = null;
        bufferImage = null;
        bufferGraphics = null;
        backBuffer = null;
        System.gc();
    }

    private void paintMap() {
        if (tileImages == null) {
            return;
        }
        // The clip size is saved and reset at the end because drawing may change the clip.
        int nRawClipX = graphics.getClipWidth();
        int nRawClipY = graphics.getClipHeight();
        int cameraXTmp = cameraX;
        int cameraYTmp = cameraY;
        if (cameraYTmp == -1) {
            cameraYTmp = 0;
        }
        if (cameraXTmp == -1) {
            cameraXTmp = 0;
        }
        // Visible tile range, clamped to the map so the cell lookups stay in bounds.
        int map_col1 = cameraXTmp >> tileShiftX;
        int map_col2 = cameraXTmp + 320 >> tileShiftX;
        int map_row1 = cameraYTmp / cellHeight;
        int map_row2 = cameraYTmp + 240 >> tileShiftY;
        if (map_row1 < 0) {
            map_row1 = 0;
        }
        if (map_row2 >= mapRows) {
            map_row2 = mapRows - 1;
        }
        if (map_col1 < 0) {
            map_col1 = 0;
        }
        if (map_col2 >= mapCols) {
            map_col2 = mapCols - 1;
        }
        if (useBuffer) {
            // redraw only the tiles that scrolled into the wrap-around buffer
            if (mapDirty) {
                drawX1 = map_col1;
                drawX2 = map_col2;
                drawY1 = map_row1;
                drawY2 = map_row2;
                paintPart(bufferGraphics, drawX1, drawY1, drawX2, drawY2, true, 0, 0);
                mapDirty = false;
            } else {
                if (map_col1 != drawX1 || map_col2 != drawX2) {
                    // Scrolling right paints columns past the old right edge, scrolling left
                    // paints those before the old left edge; rows follow the same rule below.
                    if (map_col2 > drawX2) {
                        paintPart(bufferGraphics, drawX2 + 1, map_row1, map_col2, map_row2, true, 0, 0);
                    } else {
                        paintPart(bufferGraphics, map_col1, map_row1, drawX1 - 1, map_row2, true, 0, 0);
                    }
                    drawX1 = map_col1;
                    drawX2 = map_col2;
                }
                if (map_row1 != drawY1 || map_row2 != drawY2) {
                    if (map_row2 > drawY2) {
                        paintPart(bufferGraphics, map_col1, drawY2 + 1, map_col2, map_row2, true, 0, 0);
                    } else {
                        paintPart(bufferGraphics, map_col1, map_row1, map_col2, drawY1 - 1, true, 0, 0);
                    }
                    drawY1 = map_row1;
                    drawY2 = map_row2;
                }
            }
            // Map the camera into buffer coordinates; when the right or bottom edge wraps past the
            // buffer end, the view is drawn from up to four pieces of the buffer.
            map_col1 = cameraXTmp % bufferWidth;
            int nWorldClipY = cameraYTmp % bufferHeight;
            map_col2 = (cameraXTmp + 320) % bufferWidth;
            map_row2 = (cameraYTmp + 240) % bufferHeight;
            // If the right edge index is greater than the left, no horizontal wrap happens and the
            // full 320-pixel width comes from one strip.
            if (map_col2 > map_col1) {
                if (map_row2 > nWorldClipY) {
                    graphics.drawRegion(bufferImage, map_col1, nWorldClipY, 320, 240, 0, 0, 0, 0);
                } else {
                    graphics.drawRegion(bufferImage, map_col1, nWorldClipY, 320, 240 - map_row2, 0, 0, 0, 0);
                    graphics.drawRegion(bufferImage, map_col1, 0, 320, map_row2, 0, 0, 240 - map_row2, 0);
                }
            } else if (map_row2 > nWorldClipY) {
                graphics.drawRegion(bufferImage, map_col1, nWorldClipY, 320 - map_col2, 240, 0, 0, 0, 0);
                graphics.drawRegion(bufferImage, 0, nWorldClipY, map_col2, 240, 0, 320 - map_col2, 0, 0);
            } else {
                graphics.drawRegion(bufferImage, map_col1, nWorldClipY, 320 - map_col2, 240 - map_row2, 0, 0, 0, 0);
                graphics.drawRegion(bufferImage, map_col1, 0, 320 - map_col2, map_row2, 0, 0, 240 - map_row2, 0);
                graphics.drawRegion(bufferImage, 0, nWorldClipY, map_col2, 240 - map_row2, 0, 320 - map_col2, 0, 0);
                graphics.drawRegion(bufferImage, 0, 0, map_col2, map_row2, 0, 320 - map_col2,
                        240 - map_row2, 0);
            }
        } else {
            paintPart(graphics, map_col1, map_row1, map_col2, map_row2, false, cameraXTmp, cameraYTmp);
        }
        graphics.setClip(0, 0, nRawClipX, nRawClipY);
    }

    // each map cell holds the tile index plus one in the low 12 bits and the transform in the high 4 bits
    private static void paintPart(Graphics g, int col1, int row1, int col2, int row2,
                           boolean isBufferMode, int viewLeft, int viewTop) {
        g.setColor(0);
        int index;
        int extInfo;
        int px;
        int py;
        if (isBufferMode) {
            for (int row = row1; row <= row2; row++) {
                for (int col = col1; col <= col2; col++) {
                    // Map cells store the tile index plus one, so a low 12-bit value of 0 gives
                    // index -1 and the cell is skipped by the index >= 0 check below.
                    index = (mapLayers[0][row][col] & 0x0FFF) - 1;
                    extInfo = mapLayers[0][row][col] & 0xF000;
                    extInfo >>= 12;
                    // In buffer mode a cell goes to its column modulo bufferTileCols and row modulo
                    // bufferTileRows, so the buffer wraps around; with 16-pixel tiles, column 25 and
                    // bufferTileCols 21 land at x 64.
                    px = col % bufferTileCols << tileShiftX;
                    py = row % bufferTileRows << tileShiftY;
                    // Tile source position: tilesetColumns is how many tiles fit across the tileset
                    // image, so index 7 with tilesetColumns 5 reads the tile at column 2, row 1.
                    int wx = index % tilesetColumns[0] << tileShiftX;
                    int wy = index / tilesetColumns[0] << tileShiftY;
                    if (index >= 0) {
                        g.drawRegion(tileImages[0], wx, wy, cellWidth, cellHeight, extInfo, px, py, 0);
                    }
                    index = (mapLayers[1][row][col] & 0x0FFF) - 1;
                    extInfo = mapLayers[1][row][col] & 0xF000;
                    extInfo >>= 12;
                    px = col % bufferTileCols << tileShiftX;
                    py = row % bufferTileRows << tileShiftY;
                    wx = index % tilesetColumns[1] << tileShiftX;
                    wy = index / tilesetColumns[1] << tileShiftY;
                    if (index >= 0) {
                        g.drawRegion(tileImages[1], wx, wy, cellWidth, cellHeight, extInfo, px, py, 0);
                    }
                }
            }
        } else {
            for (int row = row1; row <= row2; row++) {
                for (int col = col1; col <= col2; col++) {
                    index = (mapLayers[0][row][col] & 0x0FFF) - 1;
                    extInfo = (mapLayers[0][row][col] & 0xF000) >> 12;
                    // This path multiplies by cellWidth and cellHeight while layer 1 below shifts by
                    // tileShiftX and tileShiftY; both give the same pixel only while the tiles are 16
                    // wide and as tall as 1 << tileShiftY.
                    px = col * cellWidth - viewLeft;
                    py = row * cellHeight - viewTop;
                    int wx = index % tilesetColumns[0] << tileShiftX;
                    int wy = index / tilesetColumns[0] << tileShiftY;
                    if (index >= 0) {
                        g.drawRegion(tileImages[0], wx, wy, cellWidth, cellHeight, extInfo, px, py, 0);
                    }
                    index = (mapLayers[1][row][col] & 0x0FFF) - 1;
                    extInfo = (mapLayers[1][row][col] & 0xF000) >> 12;
                    px = (col << tileShiftX) - viewLeft;
                    py = (row << tileShiftY) - viewTop;
                    wx = index % tilesetColumns[1] << tileShiftX;
                    wy = index / tilesetColumns[1] << tileShiftY;
                    if (index >= 0) {
                        g.drawRegion(tileImages[1], wx, wy, cellWidth, cellHeight, extInfo, px, py, 0);
                    }
                }
            }
        }
    }

    private static void paintOverMap(Graphics g) {
        if (tileImages == null) {
            return;
        }
        int nRawClipX = g.getClipWidth();
        int nRawClipY = g.getClipHeight();
        int startX = cameraX;
        int startY = cameraY;
        // A camera offset of plus or minus 1 is treated as 0, so a one-pixel jitter does not shift
        // the overlay.
        if (Math.abs(startY) == 1) {
            startY = 0;
        }
        if (Math.abs(startX) == 1) {
            startX = 0;
        }
        int endX = startX >> tileShiftX;
        int endX2 = startX + 320 >> tileShiftX;
        int endY = startY / cellHeight;
        int endY2 = startY + 240 >> tileShiftY;
        int actionTarNo;
        try {
            for (int j = endY; j <= endY2; j++) {
                for (int i = endX; i <= endX2; i++) {
                    // Drawing stops at the first row or column past the end of layer 2; the loop
                    // returns instead of clamping, so the clip is not restored on that path.
                    if (j == mapLayers[2].length || i == mapLayers[2][0].length || mapLayers == null || tileImages[2] == null) {
                        return;
                    }
                    // Layer 2 uses the same cell encoding as the lower layers and is drawn over
                    // the actors.
                    actionTarNo = (mapLayers[2][j][i] & 0x0FFF) - 1;
                    int tmpNo = (mapLayers[2][j][i] & 0xF000) >> 12;
                    int x = (i << tileShiftX) - startX;
                    int y = (j << tileShiftY) - startY;
                    int wx = actionTarNo % tilesetColumns[2] << tileShiftX;
                    int wy = actionTarNo / tilesetColumns[2] << tileShiftY;
                    if (actionTarNo >= 0) {
                        drawAlignedRegion(g, tileImages[2], wx, wy, cellWidth, cellHeight,
                                tmpNo, x, y, 0, false, 0, 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.setClip(0, 0, nRawClipX, nRawClipY);
    }


    // Finds the diamond cell of a staggered isometric grid that holds the point
    private static int isoCellKey(int x, int y) {
        int row = 0;
        int col = 0;
        int x2 = (x / collisionTileW) * collisionTileW + (collisionTileW / 2);
        int y2 = (y / collisionTileH) * collisionTileH + (collisionTileH / 2);
        // Each axis is scaled by the other tile dimension so both offsets share the unit
        // collisionTileW*collisionTileH/2, which makes the diamond test exact for any tile aspect.
        x2 = (x - x2) * collisionTileH / 2;
        y2 = (y - y2) * collisionTileW / 2;
        int half_cell = (collisionTileW * collisionTileH) / 4;
        // Distance is measured in a scaled space so the diamond inside the tile becomes a square
        // rotated 45 degrees; points on or inside it belong to the even row of this tile.
        if(Math.abs(x2) + Math.abs(y2) <= half_cell)
        {
            col = x / collisionTileW;
            row = (y / collisionTileH) * 2;
        } else
        {
            // Points outside the diamond fall into the odd row, whose cells are shifted by half a
            // tile in both directions.
            x2 = x - collisionTileW / 2;
            y2 = y - collisionTileH / 2;
            col = x2 / collisionTileW;
            row = (y2 / collisionTileH) * 2 + 1;
        }
        // Packs the column into the high 16 bits and the row into the low 16; callers split it
        // again with a mask and a shift of 16.
        return col << 16 | row;
    }

    private static int isoScreenKey(int x, int y) {
        x += mapWidth;
        y += mapHeight + (collisionTileH >> 1);
        int half_cell = collisionTileW >> 1;
        // Rotates the screen point by 45 degrees with a 2:1 ratio; a point at x=0, y=0 after
        // offsets lands in cell (0,0), and moving one half tile down adds one to both row and
        // column.
        int row = (y + (x >> 1)) / half_cell;
        int col = (y - (x >> 1)) / half_cell;
        // Unlike the other key helpers this puts the row in the high half and the column in the
        // low half.
        return (row << 16) + col;
    }

    private static int gridKey(int x, int y) {
        // Column in the high 16 bits, row in the low 16; negative coordinates give a negative
        // column, which the bound check in tileAt then rejects.
        return (x < 0 ? -1 : x / cellWidth) << 16 | (y < 0 ? -1 : y / cellHeight);
    }

    // Returns the tile index at the given position, or -1 outside the map
    public static int tileAt(int x, int y, int layer, boolean use_iso, boolean raw_coords) {
        int row, col;
        if(raw_coords)
        {
            if(x < 0 || y < 0 || x >= mapCols || y >= mapRows)
                return -1;
            // Map cells store index + 1, so an empty cell (0) comes back as -1, the same as
            // outside the map.
            return mapLayers[layer][y][x] - 1;
        }
        // Layer 3 uses its own collision grid with its own size and may be laid out isometrically.
        if(layer == 3)
        {
            int i = gridKey(x, y);
            if(use_iso)
                i = isoCellKey(x, y);
            // Arithmetic shift keeps the sign, so a negative column from gridKey stays negative
            // and fails the bound check.
            col = (i & 0xffff0000) >> 16;
            row = i & 0xffff;
            if(col < 0 || row < 0 || col >= collisionCols || row >= collisionRows)
                return -1;
            return mapLayers[layer][row][col] - 1;
        }
        int i = gridKey(x, y);
        col = (i & 0xffff0000) >> 16;
        row = i & 0xffff;
        if(col < 0 || row < 0 || col >= mapCols || row >= mapRows)
        {
            return -1;
        } else
        {
            return mapLayers[layer][row][col] - 1;
        }
    }

    public static void drawDigits(Graphics g, Image img, String str, int x, int y, int w, int gap)
    {
        int i = 0;
        while(i < str.length())
        {
            String charStr = str.substring(i, i + 1);
            // For a one-character string the hash code equals the character code, so this is just
            // the character value.
            int code = charStr.hashCode();
            int x2 = i * (w + gap) + x;
            int y2 = y;
            // '/', '+', '-' and '%' follow the digits in the strip
            if(code == 47)
                code = 58;
            else
            if(code == 43)
                code = 59;
            else
            if(code == 45)
                code = 60;
            else
            if(code == 37)
                code = 61;
            // The strip holds '0' to '9' followed by the four symbols mapped above, each w pixels
            // wide; for example '3' shifts the strip left by 3*w so only its glyph shows through
            // the clip.
            int dstRowOffs = code - 48;
            g.setClip(x2, y2, w, img.getHeight());
            g.drawImage(img, x2 - dstRowOffs * w, y2, 20);
            i++;
        }
        // Restores a full-screen clip of 320 by 240, whatever the real screen size.
        g.setClip(0, 0, 320, 240);
    }

    public static int randomInRange(int mode, int lo, int hi)
    {
        int result = 0;
        // Returns 0 when both bounds are zero or below; hi must still exceed lo for the modulo to
        // be defined.
        if(lo <= 0 & hi <= 0) {
            return 0;
        }
        // Shifting right unsigned clears the sign bit, so the value is never negative.
        int shifted = random.nextInt() >>> 1;
        switch(mode) {
        default:
            break;
        case 0:
            // Gives a value from lo up to hi - 1; for lo=2, hi=5 the results are 2, 3 or 4.
            result = shifted % (hi - lo) + lo;
            break;
        case 1:
            // The mirror of case 0: from -lo down to -(hi - 1).
            result = -shifted % (hi - lo) - lo;
            break;
        case 2:
            int r;
            if((r = random.nextInt()) < 0) {
                // A negative draw keeps its sign through the modulo, so this side yields values
                // from about -(hi-1) to -lo.
                result = r % (hi - lo) - lo;
            } else {
                result = r % (hi - lo) + lo;
            }
            break;
        case 3:
            if(random.nextInt() < 0) {
                result = random.nextInt() % (hi - lo) - lo;
            } else {
                result = random.nextInt() % (hi - lo) + lo;
            }
            break;
        }
        return result;
    }

    public static String readString(int id)
    {
        if(stringTable != null) {
            // Once the table is loaded, the resource file is not read again.
            return stringTable[id];
        }
        String strBuffer = "";
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
        try {
            // Skips the string count stored at the start of the file.
            in.readUnsignedShort();
            // Strings are stored back to back in UTF form, so reaching the id-th one means reading
            // every earlier one.
            for(int i = 0; i < id; i++)
                in.readUTF();

            strBuffer = in.readUTF();
        } catch(Exception e) {
            logError("s");
        } finally {
            try {
                if(in != null) {
                    in.close();
                    in = null;
                    // Frees the shared table buffer that any earlier index read may have left
                    // behind.
                    indexTable = null;
                    System.gc();
                }
            } catch(IOException ioexception) { }
        }
        return strBuffer;
    }

    private static void loadSceneData(int sceneId)
    {
        DataInputStream in = null;
        try {
            in = openPackedEntry("/c.bin", sceneId);
            int dataSize = entryLength(sceneId);
            // The length comes from the index table that openPackedEntry just loaded into
            // indexTable, so it must run first.
            sceneData = new byte[dataSize];
            in.readFully(sceneData, 0, dataSize);
        } catch(Exception e) {
            logError("scene");
        } finally {
            try {
                if(in != null)
                {
                    in.close();
                    in = null;
                    indexTable = null;
                    System.gc();
                }
            } catch(IOException ex) { }
        }
    }

    /**
     * Parses the start of sceneData and returns the offset just past the sprite records, where
     * parseAnimGroups begins.
     */
    private static int parseTileTable() {
        int offset = 0;
        tileCount = readByte(sceneData, offset++);
        int sz = tileCount;
        tileData = new byte[sz];
        for(int i = 0; i < sz; i++) {
            tileData[i] = readByte(sceneData, offset++);
        }

        sz = animIdCount = readUnsigned(sceneData, offset, 2);
        offset += 2;
        animIds = new short[sz];
        for(int i = 0; i < sz; i++) {
            animIds[i] = (short)readUnsigned(sceneData, offset, 2);
            offset += 2;
        }

        spriteCount = readUnsigned(sceneData, offset, 2);
        offset += 2;
        sz = spriteCount;
        spriteOffsets = new int[sz];
        spriteBoxes = new short[sz * 4];
        spriteZones = new short[sz * 4];
        for(int i = 0; i < sz; i++) {
            spriteOffsets[i] = offset;
            // Rectangle fields start 14 bytes into each sprite record; the record is 14 bytes plus
            // the length stored in its first two bytes.
            spriteBoxes[i * 4] = (short)readUnsigned(sceneData, offset + 10 + 3 + 1, 2);
            spriteBoxes[i * 4 + 1] = (short)readUnsigned(sceneData, offset + 12 + 3 + 1, 2);
            spriteBoxes[i * 4 + 2] = (short)readUnsigned(sceneData, offset + 14 + 3 + 1, 2);
            spriteBoxes[i * 4 + 3] = (short)readUnsigned(sceneData, offset + 16 + 3 + 1, 2);
            spriteZones[i * 4] = (short)readUnsigned(sceneData, offset + 18 + 3 + 1, 2);
            spriteZones[i * 4 + 1] = (short)readUnsigned(sceneData, offset + 20 + 3 + 1, 2);
            spriteZones[i * 4 + 2] = (short)readUnsigned(sceneData, offset + 22 + 3 + 1, 2);
            spriteZones[i * 4 + 3] = (short)readUnsigned(sceneData, offset + 24 + 3 + 1, 2);
            // Advances past this record using its own length prefix, so records may differ in
            // size.
            offset += 14 + readUnsigned(sceneData, offset, 2);
        }

        // The first spriteCount pool entries are taken by scene sprites; removeSprite treats
        // indices below this as fixed.
        activeSprites = spriteCount;
        return offset;
    }

    private static void clearTileTable() {
        tileCount = 0;
        tileData = null;
        spriteCount = 0;
        animIdCount = 0;
        animIds = null;
        spriteOffsets = null;
        spriteBoxes = null;
    }

    private static void clearAnimGroups() {
        groupCount = 0;
        groupIds = null;
        groupSizes = null;
        groupFrames = null;
        groupData = null;
    }

    private static int parseAnimGroups(int offset) {
        groupCount = readByte(sceneData, offset);
        // An empty group table takes only its count byte.
        if(groupCount == 0) {
            return offset + 1;
        }
        offset++;
        int sz = groupCount;
        groupIds = new short[sz];
        groupSizes = new short[sz];
        groupFrames = new short[sz][];
        groupData = new byte[sz][][];
        for(int i = 0; i < sz; i++) {
            groupIds[i] = readSignedShort(sceneData, offset);
            offset += 2;
            byte count = readByte(sceneData, offset);
            offset++;
            groupSizes[i] = count;
            groupFrames[i] = new short[count];
            groupData[i] = new byte[count][];
            for(int j = 0; j < groupSizes[i]; j++) {
                groupFrames[i][j] = readSignedShort(sceneData, offset);
                offset += 2;
                count = readByte(sceneData, offset);
                offset++;
                // Each group frame entry holds count times 10 bytes.
                groupData[i][j] = new byte[count * 10];
                copyBytes(sceneData, offset, groupData[i][j]);
                offset += groupData[i][j].length;
            }
        }

        return offset;
    }

    public static void clearAnimations() {
        animImages = null;
        animations = null;
        animTotal = 0;
        animFlags = null;
    }

    public static Animation loadAnimation(int id)
    {
        DataInputStream in = null;
        try {
            // The table and flags array are built once with the total count from the file head;
            // later calls reuse them.
            if(animations == null) {
                in = openResource("/a.bin");
                animTotal = in.readShort();
                animations = new Animation[animTotal];
                animFlags = new int[animTotal];
            }
        } catch(Exception ex) {
        } finally {
            try {
                if(in != null) {
                    in.close();
                    in = null;
                    indexTable = null;
                    System.gc();
                }
            } catch(IOException ioexception) { }
        }
        try {
            // Each animation is read at most once and then kept in the table.
            if(animations[id] == null) {
                in = openPackedEntry("/a.bin", id);
                // Skips the record's length prefix before the record body.
                in.readUnsignedShort();
                Animation animation_tmp;
                (animation_tmp = new Animation()).load(in);
                animations[id] = animation_tmp;
                animFlags[id] = animation_tmp.flags;
            }
        } catch(Exception e) {
            logError("anim");
        } finally {
            try {
                if(in != null) {
                    in.close();
                    indexTable = null;
                    System.gc();
                }
            } catch(IOException e) { }
        }
        return animations[id];
    }

    private static Animation[] loadAnimations(short[] ids)
    {
        DataInputStream in = null;

        // Sort IDs
        for(int i = 0; i < ids.length - 1; i++)
        {
            for(int j = 0; j < ids.length - 1 - i; j++)
                if(ids[j] > ids[j + 1])
                {
                    int cr = ids[j];
                    ids[j] = ids[j + 1];
                    ids[j + 1] = (short)cr;
                }
        }

        // Number of records to skip before each ID
        int[] difference;
        (difference = new int[ids.length])[0] = ids[0];
        for(int i = 0; i < difference.length - 1; i++)
        {
            difference[i + 1] = (ids[i + 1] - ids[i]) - 1;
        }

        try {
            in = openResource("/a.bin");
            entryCount = in.readShort();
            if(animations == null) {
                animTotal = entryCount;
                animations = new Animation[animTotal];
                animFlags = new int[animTotal];
            }
            // Reads past the 6-byte index entries so the stream sits at the first record, also
            // when loadAnimation has already made the table.
            indexTable = new byte[entryCount * 6];
            in.readFully(indexTable, 0, entryCount * 6);

            // Read the records one after another in ID order
            for(int i = 0; i < difference.length; i++) {

                // Load animation if relative difference is 0
                if(difference[i] == 0) {
                    // Because a gap of 0 needs no skipping, this branch only loads if the slot is
                    // still empty, and otherwise steps over the record; a duplicate id gives a gap
                    // of -1 and is passed over.
                    if(animations[ids[i]] == null)
                    {
                        in.readUnsignedShort();
                        Animation animation_tmp;
                        (animation_tmp = new Animation()).load(in);
                        animations[ids[i]] = animation_tmp;
                        animFlags[ids[i]] = animation_tmp.flags;
                    } else {
                        in.skipBytes(in.readUnsignedShort());
                    }

                // Skip the records in between, then load
                } else if(difference[i] > 0) {

                    for(int j = 0; j < difference[i]; j++)
                    {
                        // Each record starts with its length, so a skip jumps exactly one record.
                        in.skipBytes(in.readUnsignedShort());
                    }

                    in.readUnsignedShort();
                    Animation animation_tmp;
                    (animation_tmp = new Animation()).load(in);
                    // Unlike the gap-0 branch this reloads even if the slot is already filled,
                    // because the stream has to move past the record either way.
                    animations[ids[i]] = animation_tmp;
                    animFlags[ids[i]] = animation_tmp.flags;
                }

            }
        } catch(Exception e) {
            logError(new StringBuffer().append(e.toString()).append("anim").toString());
        } finally {
            try {
                if(in != null) {
                    in.close();
                    indexTable = null;
                    System.gc();
                }
            } catch(IOException e) { }
        }

        // Return Animation table
        return animations;
    }

    private static void buildFrameList(short ids[])
    {
        int total = 0;
        // Animations with flag bit 1 have no frames to draw and are left out of the flat list.
        for(int i = 0; i < ids.length; i++)
            if((animations[ids[i]].flags & 1) == 0)
                total += animations[ids[i]].frames.length;

        flatFrames = new short[total];
        int k = -1;
        for(int l = 0; l < ids.length; l++)
            if((animations[ids[l]].flags & 1) == 0)
            {
                for(int i1 = 0; i1 < animations[ids[l]].frames.length; i1++)
                {
                    k++;
                    flatFrames[k] = (short)animations[ids[l]].frames[i1];
                }

            }
    }

    public static void loadAnimImages(short ids[])
    {
        if(animImages == null)
            animImages = new Image[ImageNames.names.length];
        for(int i = 0; i < ids.length - 1; i++)
        {
            for(int j = 0; j < ids.length - 1 - i; j++)
                if(ids[j] > ids[j + 1])
                {
                    int tmp = ids[j];
                    ids[j] = ids[j + 1];
                    ids[j + 1] = (short)tmp;
                }
        }

        int diff[];
        (diff = new int[ids.length])[0] = ids[0];
        for(int k = 0; k < diff.length - 1; k++)
            diff[k + 1] = (ids[k + 1] - ids[k]) - 1;

        try
        {
            DataInputStream in = openResource("/ai.bin");
            entryCount = in.readUnsignedShort();
            indexTable = new byte[entryCount * 6];
            // Moves the stream past the index table to the first image record.
            in.readFully(indexTable, 0, entryCount * 6);
            for(int i2 = 0; i2 < diff.length; i2++)
                if(diff[i2] == 0)
                {
                    if(animImages[ids[i2]] == null)
                    {
                        byte data[] = new byte[in.readUnsignedShort()];
                        in.readFully(data);
                        animImages[ids[i2]] = Image.createImage(data, 0, data.length);
                    } else {
                        in.skipBytes(in.readUnsignedShort());
                    }
                } else
                if(diff[i2] > 0)
                {
                    for(int j3 = 0; j3 < diff[i2]; j3++)
                        in.skipBytes(in.readUnsignedShort());

                    byte data[] = new byte[in.readUnsignedShort()];
                    in.readFully(data);
                    animImages[ids[i2]] = Image.createImage(data, 0, data.length);
                }
            in.close();

        }
        catch(Exception e)
        {
            logError("   error animation image");
        }
    }

    private static void loadAnimImage(int index, boolean fromPack)
    {
        if(animImages == null)
            animImages = new Image[ImageNames.names.length];
        Animation anim = animations[index];
        // Flag bit 1 marks an animation with no images, so nothing is loaded or assigned.
        if((anim.flags & 1) == 0)
        {
            for(int i = 0; i < anim.frames.length; i++)
            {
                int i2 = anim.frames[i];
                if(animImages[i2] == null)
                    if(fromPack)
                    {
                        DataInputStream in = null;
                        try
                        {
                            in = openPackedEntry("/ai.bin", i2);
                            int len;
                            byte data[] = new byte[len = in.readUnsignedShort()];
                            in.readFully(data);
                            animImages[i2] = Image.createImage(data, 0, len);
                        }
                        catch(Exception e) { }
                        finally
                        {
                            try
                            {
                                if(in != null)
                                {
                                    in.close();
                                    indexTable = null;
                                    System.gc();
                                }
                            }
                            catch(IOException ioexception) { }
                        }
                    } else
                    {
                        try
                        {
                            // The non-packed path loads each frame as its own resource named in
                            // ImageNames.
                            animImages[i2] = Image.createImage(new StringBuffer().append("/").append(ImageNames.names[i2]).toString());
                        }
                        catch(Exception e)
                        {
                            logError("   error animation image");
                        }
                    }
            }

            // Sprites already using this animation get their image arrays rebuilt so they see the
            // newly loaded frames.
            for(int j = 0; j < activeSprites; j++)
                if(actorList[j] != null && actorList[j].animation != null && actorList[j].animId == index)
                {
                    actorList[j].images = new Image[anim.frames.length];
                    for(int j2 = 0; j2 < anim.frames.length; j2++)
                        actorList[j].images[j2] = animImages[anim.frames[j2]];

                }
        }
    }

    public static Image loadImage(int id)
    {
        if(imageCache[id] == null) {
            try {
                // A failed load leaves the slot null, so the next call tries again.
                imageCache[id] = Image.createImage(ResourcePaths.paths[id]);
            } catch(IOException e) {
                logError(new StringBuffer().append("!!! ").append(ResourcePaths.paths[id]).toString());
            }
        }
        return (Image)imageCache[id];
    }

    private static void releaseImage(Image img) {
        if(img != null) {
            for(int i = 0; i < imageCache.length; i++)
                if(img.equals(imageCache[i])) {
                    imageCache[i] = null;
                    break;
                }
        }
    }

    public static void clearImageSlot(int id)
    {
        imageCache[id] = null;
    }

    private static void resetSprites()
    {
        drawCount = 0;
        activeSprites = 0;
        for(int i = 0; i < poolSize; i++)
        {
            actorList[i].reset();
            actorList[i].images = null;
            actorList[i].slot = -1;
        }

    }

    private static void initSprites()
    {
        drawCount = 0;
        activeSprites = 0;
        actorList = new Sprite[poolSize];
        drawList = new Sprite[poolSize];
        for(int i = 0; i < poolSize; i++)
        {
            actorList[i] = new Sprite();
            actorList[i].slot = -1;
        }

        // Pooled sprites are handed out from the end of the pool downward.
        freeIndex = poolSize;
        pendingSprites = 0;
    }

    private static Sprite createSprite(int animIndex, int pos, boolean isPooled) {
        loadAnimation(animIndex);
        loadAnimImage(animIndex, true);
        Sprite sprite;
        if(isPooled) {
            // No lower bound check: more than poolSize pooled creations run the index below zero.
            freeIndex--;
            sprite = actorList[freeIndex].init(freeIndex, animIndex, pos);
            actorList[freeIndex].activate();
            pendingSprites++;
        } else {
            (sprite = new Sprite()).init(freeIndex, animIndex, pos);
            sprite.activate();
        }
        return sprite;
    }

    private static void swapSprites(Sprite swap[], int i1, int i2)
    {
        Sprite tmp = swap[i2];
        swap[i2] = swap[i1];
        swap[i1] = tmp;
    }

    public static Sprite getSprite(int i)
    {
        return actorList[i];
    }

    private static void removeSprite(int i)
    {
        // Scene sprites keep their slot and are only marked with flag 28, so their indices stay
        // stable.
        if(i < spriteCount)
        {
            actorList[i].reset();
            actorList[i].slot = i;
            actorList[i].setFlag(28, true);
        } else
        {
            // The sprite is cleared, then later sprites move down by one so the active ones stay
            // packed at the front and the cleared one ends up just past them.
            actorList[i].slot = -1;
            actorList[i].reset();
            for(int iid = i; iid + 1 < activeSprites; iid++)
            {
                actorList[iid + 1].slot--;
                swapSprites(actorList, iid, iid + 1);
            }

            activeSprites--;
        }
        // Rebuilds the draw list because slots and the active count have just changed.
        collectVisibleSprites();
    }

    private static void collectVisibleSprite(int i)
    {
        Sprite actor;
        // Only sprites with a slot, without flag 80 and with drawable frames are drawn.
        if((actor = actorList[i]).slot > -1 && !actor.hasFlag(80) && actor.animation != null && (actor.animation.flags & 1) == 0)
        {
            drawList[drawCount] = actor;
            drawCount++;
        }
    }

    public static void collectVisibleSprites()
    {
        drawCount = 0;
        for(int i = 0; i < activeSprites; i++)
            collectVisibleSprite(i);

    }

    private static void logError(String msg)
    {
        System.out.println(msg);
    }

    private static DataInputStream openResource(String path)
    {
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    // Each 6-byte table entry holds a 4-byte end offset and, at +4, the index of
    // another entry whose data is used instead (-1 for none)
    private static DataInputStream openPackedEntry(String fname, int index)
        throws Exception
    {
        DataInputStream in;
        entryCount = (in = new DataInputStream(fname.getClass().getResourceAsStream(fname))).readUnsignedShort();
        indexTable = new byte[entryCount * 6];
        in.readFully(indexTable, 0, entryCount * 6);
        int addr = 0;
        short alias;
        // An entry of -1 at +4 means the entry uses its own data; any other value names the entry
        // whose data is read instead.
        if((alias = (short)readUnsigned(indexTable, index * 6 + 4, 2)) == -1)
        {
            // Each entry stores the end offset of its data, so a start offset is the previous
            // entry's end; entry 0 starts at 0.
            int startOffset = index > 0 ? readUnsigned(indexTable, (index - 1) * 6, 4) : 0;
            int prevEntry = index - 1;
            // Entries whose end is -1 are passed over by walking back to an earlier entry.
            while(startOffset == -1)
            {
                startOffset = readUnsigned(indexTable, prevEntry * 6, 4);
                prevEntry--;
            }

            addr = startOffset;
        } else
        {
            int startOffset = alias > 0 ? readUnsigned(indexTable, (alias - 1) * 6, 4) : 0;
            int prevEntry = alias - 1;
            while(startOffset == -1)
            {
                startOffset = readUnsigned(indexTable, prevEntry * 6, 4);
                prevEntry--;
            }

            addr = startOffset;
        }
        // The offset counts from the end of the index table, where the stream now sits.
        in.skipBytes(addr);
        return in;
    }

    private static int entryLength(int index)
    {
        int startOffset = 0;
        if(index > 0)
            startOffset = readUnsigned(indexTable, (index - 1) * 6, 4);
        // For scene 3 with ends 100 and 160 at entries 2 and 3, the length is 60 bytes.
        return readUnsigned(indexTable, index * 6, 4) - startOffset;
    }

    public static final int readUnsigned(byte data[], int offset, int len)
    {
        int result = 0;
        for(int i = 0; i < len; i++)
            result = result << 8 | data[offset + i] & 0xff;

        return result;
    }

    public static short readSignedShort(byte data[], int offset)
    {
        // Big-endian signed 16-bit value; the high byte keeps its sign.
        return (short)((data[offset] << 8) + (data[offset + 1] & 0xff));
    }

    public static byte readByte(byte data[], int offset)
    {
        return data[offset];
    }

    private static byte[] copyBytes(byte src[], int offset, byte dest[])
    {
        // Copies exactly dest.length bytes from the given offset.
        System.arraycopy(src, offset, dest, 0, dest.length);

        return dest;
    }

	private static void initPlayers() {
				DataInputStream stream = null;
				// The player array is created only once, sized by entryCount after the sound file
				// has been opened. The loop below still loads any slot that is still null.
				if (players == null) {
					try {
						stream = openPackedEntry("/sd.bin", 0);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (stream != null) {
							try {
								stream.close();
								indexTable = null;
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
				stream = openPackedEntry("/sd.bin", index);
				byte[] data = new byte[entryLength(index)];
				stream.readFully(data);
				InputStream input = new ByteArrayInputStream(data);
				players[index] = Manager.createPlayer(input, "audio/midi");
				players[index].realize();
				((VolumeControl) players[index]
						.getControl("VolumeControl")).setLevel(volumeLevel * 20);
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
						indexTable = null;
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
		// Another track playing so far stops. The new track and loop count are remembered even
		// when sound is off or in the background, so restartTrack can replay them later.
		if (musicTrack != trackIndex) {
			stopCurrentTrack();
		}
		musicLoop = loopCount;
		musicTrack = trackIndex;
		if (soundEnabled) {
			if (inBackground) {
                return;
            }
			if (players == null) {
                try {
                    DataInputStream stream = openPackedEntry("/sd.bin", 0);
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
                musicLoop = loopCount;
                musicTrack = trackIndex;
                players[trackIndex].setLoopCount(loopCount);
                ((VolumeControl) players[trackIndex].
                		getControl("VolumeControl")).setLevel(volumeLevel * 20);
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
						musicTrack = -1;
						musicLoop = -1;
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
		stopTrack(musicTrack, false);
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
        for (int i = 0; i < keyHoldFrames.length; i++) {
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
								sprites[k].x, sprites[k].baseY
										* sprites[k].depthFactor);
						int keyB = isoScreenKey(
								sprites[j].x, sprites[j].baseY
										* sprites[j].depthFactor);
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
			if (first.baseY * first.depthFactor == second.baseY
					* second.depthFactor) {
				before = true;
			} else if (first.baseY * first.depthFactor < second.baseY
					* second.depthFactor) {
				before = true;
			} else {
				before = false;
			}
		} else if (second.type == 5 && (first.type == 6 || first.type == 7)) {
			if (first.baseY * first.depthFactor == second.baseY
					* second.depthFactor) {
				before = true;
			} else if (first.baseY * first.depthFactor < second.baseY
					* second.depthFactor) {
				before = true;
			} else {
				before = false;
			}
		} else if (second.type == 6 && first.type == 7) {
			if (first.baseY * first.depthFactor == second.baseY
					* second.depthFactor) {
				before = true;
			} else if (first.baseY * first.depthFactor < second.baseY
					* second.depthFactor) {
				before = true;
			} else {
				before = false;
			}
		} else if (second.type == 116) {
			before = true;
		} else if (first.baseY * first.depthFactor < second.baseY
				* second.depthFactor) {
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
				drawChannelConfirm (g);
				break;
		}
	}
	
	private void drawChannelConfirm (Graphics g)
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

	private void handleExitPageInput(int menuId) {
		// Bit 32 confirms and bit 64 goes back. Case 99 with bit 64 falls into default, which
		// returns anyway.
		if (isKeyPressed(32)) {
			switch (menuId) {
			case 97:
				Main.visitChannel = true;
				this.quitting = true;
				this.game.quit();
				break;
			case 98:
				startPhase((byte) 97, 2);
                break;
			case 99:
				Main.visitChannel = true;
				this.quitting = true;
				this.game.quit();
                break;
			}
		} else if (isKeyPressed(64)) {
			switch (menuId) {
			case 97:
				Main.visitChannel = false;
				this.quitting = true;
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
		playTrack(musicTrack, musicLoop);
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
				+ rewardIndex * 30 + 2, 0, 20, 21, 21);
		drawIconTopRight(graphics, 0, 240);
		drawIconBottomRight(graphics, 320, 240);
	}

	private void updateMenu() {
		// Moving up from the first entry wraps to the last, and moving down from the last wraps to
		// the first.
		if (isKeyPressed(260)) {
			--rewardIndex;
			if (rewardIndex < 0) {
				rewardIndex = settingsLabels.length - 1;
			}
		} else if (isKeyPressed(2056)) {
			++rewardIndex;
			if (rewardIndex > settingsLabels.length - 1) {
				rewardIndex = 0;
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
