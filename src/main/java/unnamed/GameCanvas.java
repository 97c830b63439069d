package unnamed;

import game.Main;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public static Font smallFont;
	public static Font textFont;
	public static final int screenWidth;
	public static final int screenHeight;
	static {
		// Constants 0, 0 and 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL, so every measurement
		// below comes from the device's small system font.
		smallFont = Font.getFont(0, 0, 8);
		textFont = smallFont;
		Font.getDefaultFont();
		// screenWidth holds the width of one full-width CJK glyph, not the display width. All
		// layout constants below scale from it.
		screenWidth = textFont.charWidth('中');
		textFont.charWidth('A');
		// If the glyph is square, 2 px are added so stacked lines do not touch. For example, a
		// 12×12 font gives 14, while a 12-wide font 15 high gives 15.
		screenHeight = (screenWidth == textFont.getHeight() ? (screenWidth + 2) : textFont.getHeight());
	}

	public Main game;
	public boolean paused;
	public boolean running;
	public static boolean loaded2;
	public static boolean musicOn2;
	public boolean dirty;
	public boolean keyPressed;
	public boolean keyLocked;
	public static boolean battleMode;
	public static boolean battleWon;
	public static int stageIndex;
	public static Stage state;
	public static Stage offscreenRenderer;
	public static Menu menu;
	public static Sprite sprites[];
	public static Sprite bossSprite;
	public static Sprite effectSprite;
	public static Sprite[] sprites2;

	public static Building[] units;
	public static Vector entries;
	public static Vector actionList;
	public static Vector eventQueue;
	public static Vector waitQueue;
	public static int cameraX;
	public static int cameraY;
	public static int selectedIndex;
	public static int[] baseX;
	public static int[] baseY;
	public Vector hotspots = new Vector();
	public static int coins;
	public static int gold;
	public static Image backBuffer;
	public Graphics graphics;
	public static Image backBufferImage;
	public static Graphics backBufferGraphics;
	public Scene helper;
	public boolean confirmOverwrite;
	public static int fadeAlpha;
	public static boolean scene;
	public static int frameTick;
	public static boolean scrolling;
	public static int scrollLimit;
	public static int textStep;
	public static int fadeIndex;
	public static int captionIndex;
	public static Sprite currentCaption;
	public static boolean flashing;
	public static int sceneIndex;
	public static int subtitleX;
	public static int cameraX3;
	public static int cameraY3;
	public static boolean resetPending;
	public static int fadeStart;
	public static int fadeLevel2;
	public int cursorX;
	public int animTick;
	public int blinkFrame;
	public int bobFrame;
	public int scrollMax2;
	public static String[] labels;
	public int frame;
	public int animStep;
	public static boolean[][] explored;
	public static boolean[][] blocked;
	public static int frameCount;
	public static int loopCount;
	public static int[] counts;
	public static int[] levels;
	public int menuMode;
	public static int frameCounter;
	public static boolean loaded;
	public byte pageKind;
	public byte dirX;
	public byte dirY;
	public static boolean initialized;
	public static boolean blocking;
	public static int fadeLevel;
	public static int panelY;
	public static int menuIndex;
	public static boolean musicOn;
	public static String[] messages;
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
	public static short sctick;
	public int menuCursor;
	public static int currentIndex;
	public static byte selectedSlot;
	public Sprite progressSprite;
	public int itemIndex;
	public boolean crafting;
	public int itemIndex2;
	public int listCursor;
	public static String[] characterNames;
	public int menuX;
	public int menuY;
	public int messageIndex;
	public static String[] lines2;
	public static boolean battleOver;
	public static boolean showMessage;
	public static String messageTitle;
	public int selectedIndex2;
	public int attrIndex;
	public boolean confirming;
	public int scrollX;
	public int blinkPhase;
	public int animTick2;
	public static String[] menuItems;
	public static int menuIndex2;
	public int menuCount;
	public static boolean confirmExit;
	public static long frameStart;
	public static final short[] itemTable;
	public static int scriptCount;
	public static int currentScript;
	public static int programCounter;
	public static short scripts[][][];
	public static short[] scriptIds;
	public static boolean locked;
	public static boolean panelVisible;
	public static int waitLimit;
	public static int waitCount;
	public static boolean inBackground;
	public static byte screenState;
	private byte pendingCommand;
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
	public static boolean captionOn;
	public static String captionText;
	public static int hintImageId;
	public static boolean textDone;
	public static String[] infoLines;
	public static char[][] textChars;
	public static final int linesPerPage;
	public static int textLineCount;
	public static int textLineIndex;
	public static int visibleChars;
	public static int charsPerTick;
	public static int tickCount;
	public static boolean textFinished;
	public static int selectionRow;
	public static int slideMode;
	public static boolean busy2;
	public static final int panelHeight;
	public static final int panelTop;
	public static final int buttonX;
	public static final int buttonW;
	public static final int buttonY;
	public static final int titleY;
	public static final int textY;
	public static int titleX;
	public static Image hintIcon;
	public static int[] iconIds2 = { 19, 16, 22, 17, 21, 15, 20, 18 };
	public static int animTick3 = 106;
	public static int loadState;
	public static int frameHeight;
	public static int frameCount2;
	public static int frameIndex;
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
	public static boolean showingHelp;
	public static String subtitleLine;
	public static int subtitleTicks;
	public static boolean subtitleFading;
	public static int subtitleLineX;
	public static final int boxHeight;
	public static final int boxY;
	public static final int messageY;
	public static boolean scrollOn;
	public static boolean scrollDone2;
	public static int scrollRows;
	public static String[] scrollLines;
	public static int scrollCount;
	public static int scrollMaxY;
	public static int scrollTopY;
	public static boolean hintOn;
	public static String[] dialogLines;
	public static int hintRows;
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
	public static boolean waitingSwapB;
	public static int wipeStep;
	public static int wipeLimit;
	/**
	 * Each index pairs with wipeDy to give a 2 px diagonal step: up-left, up-right, down-right,
	 * down-left.
	 */
	public static final int[] wipeDx = { -2, 2, 2, -2 };
	public static final int[] wipeDy = { -2, -2, 2, 2 };
	public static int activeTask;
	public static boolean shopOpen;
	public static int shopMinLevel;
	public static int shopMaxLevel;
	public Inventory equipStock;
	public static byte difficulty;
	public static boolean needRebuild;
	public static int minLevel;
	public static int maxLevel;
	public Vector shopList;
	public Vector bagList;
	public static byte displayMode;
	public static int cursorIndex;
	public Item pendingGoods;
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
	public static Item3[] itemDefs;
	public static Inventory inventory;
	public static Inventory editor;
	public static Item[] goodsTable;
	public static Npc[] effects;
	public static Vector dirtyList;
	public static Cursor[] cursors;
	public static NpcInfo[] npcInfos;
	public static Realm[] realms;
	public static ForgeInfo[] forgeInfos;
	public static boolean soundOff;
	public static short[] shakeOffsets;
	public static int cameraX4;
	public static int cameraY4;
	public static int focusX;
	public static int focusY;
	public static int shakeTicks;
	public static Sprite focusTarget;
	public static boolean cameraSnap;
	public static boolean dialogOpen;
	public static int tileShiftX;
	public static int tileShiftY;
	public static boolean useBuffer;
	public static short[][][] mapLayers;
	public static Image[] tileImages;
	public static byte[] tileTypes;
	public static boolean dialogDirty;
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
	public static int isoOffsetX;
	public static int isoOffsetY;
	public static int bufferTileRows;
	public static int bufferTileCols;
	public static int drawX1;
	public static int drawX2;
	public static int drawY1;
	public static int drawY2;
	public static int effectRows;
	public static int effectCols;
	public static int effectTileW;
	public static int effectTileH;
	public static Random random;
	public static String[] stringTable;
	public static byte[] sceneData;
	public static int tileCount;
	public static byte[] tileData;
	public static int spriteCount;
	public static int frameCount3;
	public static short[] frameIds;
	public static int[] savedTargets;
	public static int[] savedFlags;
	public static int[] animOffsets;
	public static short[] animRects;
	public static short[] animRects2;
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
	public static Item2[] animations;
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
	public static byte dataBuffer[];
	public static int entryCount;
	public static Player[] players;
	public static boolean autoMove;
	public static int currentIndex2;
	public static int currentSubLevel;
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

	static {
		sprites = new Sprite[4];
		units = new Building[4];
		entries = new Vector();
		actionList = new Vector();
		eventQueue = new Vector();
		waitQueue = new Vector();
		// -1 marks "no camera position yet" and "no selection", as distinct from a real 0.
		cameraX = -1;
		cameraY = -1;
		selectedIndex = -1;
		coins = 0;
		gold = 0;
		labels = new String[] { "开始游戏", "继续游戏", "更多游戏", "声音", "帮助", "关于", "退出游戏" };
		// These are 100 × 10 flag grids indexed [first][second], and both start all false.
		explored = new boolean[100][10];
		blocked = new boolean[100][10];
		initialized = true;
		fadeLevel = 72;
		panelY = 16;
		menuIndex = 0;
		musicOn = false;
		messages = new String[] { "人物状态", "装备道具", "武工技能", "任务简介", "修为境界", "系统菜单" };
		// This is the last valid index into messages (5), not the count, so a cursor can be
		// clamped to 0..maxSelection.
		maxSelection = messages.length - 1;
		iconIds = new int[] { 19, 16, 22, 17 };
		iconSizes = new int[][] { { 14, 3 }, { 26, 2 }, { 6, 0 }, { 7, 3 } };
		itemNames = null;
		currentText = null;
		sctick = 20;
		characterNames = new String[] { "吕洋", "杜浒", "赵灿", "段月儿" };
		menuItems = new String[] { "游戏读档", "游戏设置", "游戏帮助", "回主菜单" };
		confirmExit = false;
		// The item table is sized to 400 entries before the constructor's initItemTable() can fill
		// it.
		itemTable = new short[400];
		currentScript = -1;
		programCounter = -1;
		locked = false;
		// The slot order lists slots 4 to 7, the four entries after 0 to 3.
		short[] slotOrder = { 4, 5, 6, 7 };
		textDone = true;
		infoLines = new String[3];
		textChars = new char[2][];
		// Integer division by the glyph width, so a 12 px glyph gives 305 / 12 = 25 and any
		// remainder is dropped.
		linesPerPage = 305 / screenWidth;
		charsPerTick = 0;
		// Two text rows plus 12 px of padding. With screenHeight 14 this is 40, so the panel
		// starts at 240 - 40 = 200 on a 240-pixel-high layout.
		panelHeight = screenHeight * 2 + 12;
		panelTop = 240 - panelHeight;
		// The button starts after four glyphs plus 20 px, so 12 px glyphs put it at 68.
		buttonX = screenWidth * 4 + 20;
		buttonW = screenHeight + 10;
		// The button is square (buttonW on both sides) and sits 3 px above the panel. With
		// screenHeight 14: buttonW = 24 and buttonY = 200 - 3 - 24 = 173.
		buttonY = 240 - panelHeight - 3 - buttonW;
		// This vertically centres one text row in the button, so (24 - 14) / 2 = 5 gives titleY =
		// 178.
		titleY = buttonY + (buttonW - screenHeight) / 2;
		textY = panelTop + 5;
		new Random();
		loadState = -1;
		barH = screenHeight + 10;
		// Bars are centred on y = 120, half of 240. A 24 px bar gives barY = 108 with text at 113.
		// The caption and message boxes below use the same arithmetic.
		barY = 120 - barH / 2;
		titleTextY = barY + 5;
		captionBarH = screenHeight + 10;
		captionBarY = 120 - captionBarH / 2;
		captionTextY = captionBarY + 5;
		boxHeight = screenHeight + 10;
		boxY = 120 - boxHeight / 2;
		messageY = boxY + 5;
		fadeDone = true;
		// -1 means no fade type is selected. fadeDone starts true so nothing is pending at
		// startup.
		fadeType = -1;
		showDialog = false;
		inventory = new Inventory();
		editor = new Inventory();
		dirtyList = new Vector();
		soundOff = false;
		shakeOffsets = new short[4];
		useBuffer = true;
		// Seeding with the current time gives a different sequence on each launch.
		random = new Random(System.currentTimeMillis());
		// This is the fixed capacity used for the sprite pool.
		poolSize = 240;
		currentIndex2 = 0;
		currentSubLevel = -1;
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
		// animStep starts at the number of title-menu labels (7).
		animStep = labels.length;
		byte[] xOffsets = { -4, 4, -2, 2, -1, 1 };
		// The initial direction is one step left (-1, 0).
		dirX = -1;
		dirY = 0;
		cameraY2 = 75;
		bgColor = 86;
		scrollX = 106;
		textFont.stringWidth(menuItems[0]);
		menuCount = menuItems.length;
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
			// A store that exists but holds zero records also counts as no save.
			if (rs.getNumRecords() <= 0) {
				return false;
			} else {
				return true;
			}
		} catch(Exception e) {
			return false;
		}

	}
}
