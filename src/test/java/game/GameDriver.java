package game;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts game.Main once per test JVM in MicroEmulator's window-less host and reaches the running
 * game's classes (the MIDlet class loader's copies) by reflection. Keys go to the canvas as the
 * device would send them.
 */
public final class GameDriver {
	/**
	 * Device key codes, passed as they are to the canvas's keyPressed and keyReleased. press turns
	 * each into the game's key bit with mapKeyCode.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static Object midlet;
	private static Object canvas;
	private static Class<?> gameCanvas;
	/** The addresses the game asked the device to open: MicroEmulator reports each through Message. */
	public static final List<String> requests = new Vector<>();
	private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
	/** What was printed to System.err since start: the traces of the exceptions the game caught. */
	private static final StringBuffer errors = new StringBuffer();

	private GameDriver() {
	}

	/** Starts the MIDlet (once) and waits for the title page. */
	public static synchronized void start() throws Exception {
		// Only the first call starts the emulator. Later calls see midlet set and return at once,
		// so every test class in the JVM shares one running game.
		if (midlet == null) {
			// The listener is registered before the MIDlet starts, so a request made at any time
			// is recorded.
			Message.addListener((level, title, text, e) -> {
				if (text != null && text.startsWith(REQUEST)) {
					requests.add(text.substring(REQUEST.length()));
				}
			});
			// Every byte still reaches the real stderr. The copy in errors turns each byte into
			// one char, which keeps ASCII exception class names intact for caught.
			PrintStream err = System.err;
			System.setErr(new PrintStream(new OutputStream() {
				public void write(int b) {
					err.write(b);
					errors.append((char) b);
				}
			}, true));
			// The emulator runs in a daemon thread so this thread can poll the game, and so the
			// JVM can exit while the emulator still runs. The 320x240 device size matches the
			// images made by frame and shows.
			Thread t = new Thread(() -> Headless.main(new String[] { "--resizableDevice", "320", "240", "game.Main" }));
			t.setDaemon(true);
			t.start();
			// Waits for game.Main itself: until then the bridge may report no MIDlet or a
			// different one.
			waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null
					&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.Main"), 30000);
			midlet = MIDletBridge.getCurrentMIDlet();
			// The game's classes must come through the MIDlet's class loader. Copies on the test
			// class path are different classes with their own static fields.
			ClassLoader loader = midlet.getClass().getClassLoader();
			gameCanvas = Class.forName("unnamed.GameCanvas", true, loader);
			// Main.canvas is a static field that is only set once the MIDlet has built its canvas.
			waitUntil(() -> midlet.getClass().getField("canvas").get(null) != null, 30000);
			canvas = midlet.getClass().getField("canvas").get(null);
			waitUntil(() -> page() == 4, 30000);
		}
	}

	public static Object midlet() {
		return midlet;
	}

	public static Object canvas() {
		return canvas;
	}

	public static Class<?> type(String name) throws Exception {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	/** Whether the game has caught and printed an exception of type c so far. */
	public static boolean caught(Class<?> c) {
		// This is a plain text search over everything printed since the JVM started. It is never
		// reset, so a trace left by an earlier test also counts.
		return errors.indexOf(c.getName()) >= 0;
	}

	/** The page (GameCanvas.screenState) on show. */
	public static int page() throws Exception {
		return ((Number) get("screenState")).intValue();
	}

	/** A GameCanvas field (static or of the canvas). */
	public static Object get(String name) throws Exception {
		// For a static field the target is ignored, so the same call reads both static fields and
		// fields of the canvas.
		return field(gameCanvas, name).get(canvas);
	}

	public static void set(String name, Object value) throws Exception {
		field(gameCanvas, name).set(canvas, value);
	}

	/** A field of any object of the game. */
	public static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	/** Calls a GameCanvas method by name and argument count. */
	public static Object call(String name, Object... args) throws Exception {
		return call(canvas, name, args);
	}

	public static Object call(Object target, String name, Object... args) throws Exception {
		// The first method matching the name and argument count wins, searching subclass before
		// superclass. Overloads with the same count are not told apart.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		// Walks up the superclasses so that inherited private fields are found too.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Presses a key until the game loop has read it, then releases it until the loop has seen the
	 * release: the game reads keys once a frame, so a shorter press could be lost.
	 */
	public static void press(int keyCode) throws Exception {
		// The bit this key sets in keyState and keysHeld.
		int bit = ((Number) call("mapKeyCode", keyCode)).intValue();
		call(canvas, "keyPressed", keyCode);
		try {
			// The press has been read once the loop has moved the bit into keysHeld, or once
			// keyState has dropped it again.
			waitUntil(() -> (((Number) get("keysHeld")).intValue() & bit) != 0
					|| (((Number) get("keyState")).intValue() & bit) == 0, 5000);
		} finally {
			call(canvas, "keyReleased", keyCode);
		}
		waitUntil(() -> (((Number) get("keysHeld")).intValue() & bit) == 0, 5000);
		Thread.sleep(60);
	}

	public static void press(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	/** What the canvas draws now. */
	public static Image frame() throws Exception {
		// Same size as the emulated device.
		Image img = Image.createImage(320, 240);
		call(canvas, "paint", img.getGraphics());
		return img;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 20 ms and fails once the limit has passed while c still does not hold.
	 * Exceptions thrown by c pass through.
	 */
	public static void waitUntil(Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Waits for a page (a page that loads can take long on a busy machine). */
	public static void waitForPage(int page) throws Exception {
		waitUntil(() -> page() == page, 30000);
	}

	/** A boolean GameCanvas field: true if it is set. */
	public static boolean on(String flag) throws Exception {
		return Boolean.TRUE.equals(get(flag));
	}

	/** A numeric GameCanvas field. */
	public static int num(String field) throws Exception {
		return ((Number) get(field)).intValue();
	}

	/** A numeric field of any object of the game. */
	public static int num(Object target, String field) throws Exception {
		return ((Number) get(target, field)).intValue();
	}

	/** Presses a key until c holds: again if c has not come in 2 s (a lost press); loadRunning counts as taken. */
	public static void key(int code, Condition c) throws Exception {
		// At most 8 presses. If a press starts a load, it counts as taken: pressing again would
		// feed keys into the load. The wait for c then allows 30 s.
		for (int i = 0; i < 8 && !c.holds(); i++) {
			press(code);
			long end = System.currentTimeMillis() + 2000;
			while (!c.holds() && !on("loadRunning") && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			if (on("loadRunning")) {
				break;
			}
		}
		waitUntil(c, 30000);
	}

	/** Holds a key (renewed: endKeyFrame forgets held keys) until c holds; for walking and where the MIDlet ends. */
	public static void hold(int code, Condition c) throws Exception {
		// keyPressed is sent again every 20 ms because held keys are forgotten at the end of each
		// frame. The failure message gives the leader's position when there is a leader.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!c.holds()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("key " + code + " held 15 s in vain" + (leader() == null ? ""
							: "; leader at " + leaderX() + "," + leaderY()));
				}
				call(canvas, "keyPressed", code);
				Thread.sleep(20);
			}
		} finally {
			call(canvas, "keyReleased", code);
		}
	}

	/** True if img holds s, drawn in white at (x, y) top-left in the game's font, on a plain ground. */
	public static boolean shows(Image img, String s, int x, int y) throws Exception {
		Font font = (Font) get("textFont");
		int w = font.stringWidth(s), h = font.getHeight();
		int[] ground = new int[1], seen = new int[w * h], want = new int[w * h];
		// Samples the ground one pixel left of the text, or just right of the text when x is 0.
		img.getRGB(ground, 0, 1, x > 0 ? x - 1 : x + w, y, 1, 1);
		Image ref = Image.createImage(320, 240);
		Graphics g = ref.getGraphics();
		// Masks off alpha, since setColor takes a plain RGB value.
		g.setColor(ground[0] & 0xFFFFFF);
		g.fillRect(0, 0, 320, 240);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		img.getRGB(seen, 0, w, x, y, w, h);
		ref.getRGB(want, 0, w, x, y, w, h);
		// Pixel-exact over the whole text box. Anything else drawn inside the box fails the match.
		return Arrays.equals(seen, want);
	}

	/** The title menu's cursor: 0 开始游戏, 1 继续游戏, 2 更多游戏, 3 声音, 4 帮助, 5 关于, 6 退出游戏. */
	public static int titleCursor() throws Exception {
		return num("titleIndex");
	}

	/** On the title, moves the cursor down to entry n, one entry a press. */
	public static void selectTitleEntry(int n) throws Exception {
		waitForPage(4);
		waitUntil(() -> !on("loadRunning") && num("loadState") == -1, 30000); // the title takes keys
		// Seven entries and the cursor wraps, so at most 7 steps reach any entry.
		for (int i = 0; i < 7 && titleCursor() != n; i++) {
			// Computed outside the lambda because the lambda needs an effectively final value.
			int next = (titleCursor() + 1) % 7;
			key(DOWN, () -> titleCursor() == next);
		}
		assertEquals(n, titleCursor());
	}

	/** From the title: entry n (0 开始游戏, 1 继续游戏) and FIRE, until the field shows. */
	public static void enterFromTitle(int n) throws Exception {
		selectTitleEntry(n);
		key(FIRE, () -> num("titleTransition") != 0); // the menu slides out: the press was taken
		waitForPage(10);
	}

	/** From the title: 开始游戏, then through the stage's opening script to the leader's control. */
	public static void newGame() throws Exception {
		enterFromTitle(0);
		finishScript();
	}

	/** True while a script runs or the player has no control of the leader. */
	public static boolean scriptRunning() throws Exception {
		return on("scriptRunning") || !on("controlEnabled");
	}

	/** The script command the interpreter is at, -1 when none runs. */
	public static int scriptOp() throws Exception {
		short[][][] scripts = (short[][][]) get("scripts");
		// Scripts are indexed [script][instruction], and element 0 of an instruction is its
		// command.
		return on("scriptRunning") ? scripts[num("currentScript")][num("programCounter")][0] : -1;
	}

	/** True while a script runs, a subtitle or caption shows, or notices wait in the queue. */
	public static boolean busy() throws Exception {
		return scriptRunning() || on("subtitleOn") || on("captionShown") || size("captionQueue") > 0;
	}

	/** Whether something waits for FIRE (in the game's order) and is not about to close by itself and pass it on. */
	public static boolean waitsForFire() throws Exception {
		if (on("subtitleOn")) {
			return num("subtitleTicks") < 20; // closes by itself after 32 frames
		}
		if (on("captionShown")) {
			return true;
		}
		if (page() != 10) {
			return false;
		}
		if (on("savePromptOn")) {
			return true; // the save prompt: yes
		}
		if (on("hintOn")) {
			return num("hintTicks") > 20 && num("hintTicks") < 50; // FIRE counts from frame 21; closes itself at 60
		}
		return on("titledPanelOn") || on("scrollOn") || scriptOp() == 10;
	}

	/** Plays the running script to its end and its subtitles, captions and queued notices away. */
	public static void finishScript() throws Exception {
		finishScript(() -> false);
	}

	/** Until nothing is busy at two looks 300 ms apart or stop (seen every 20 ms) holds: FIRE, RIGHT_SOFT in shops. */
	public static void finishScript(Condition stop) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Ends after two non-busy looks in a row; a busy look resets the count. For example, the
		// sequence busy, quiet, quiet ends the loop.
		for (int quiet = 0; quiet < 2;) {
			quiet = busy() ? 0 : quiet + 1;
			if (quiet == 2) {
				break;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("script still running: page " + page() + ", op " + scriptOp());
			}
			// stop is checked every 20 ms through the 300 ms look, and once more after it.
			for (long look = System.currentTimeMillis() + 300; System.currentTimeMillis() < look;) {
				if (stop.holds()) {
					return;
				}
				Thread.sleep(20);
			}
			if (stop.holds()) {
				return;
			}
			// A quiet look presses nothing, so the second look can confirm the quiet.
			if (!busy()) {
				continue;
			}
			int p = page();
			// Pages 27 and 31 are shops. The right soft key leaves them so the script can go on,
			// while FIRE would buy.
			if ((p == 27 || p == 31) && scriptRunning()) {
				press(RIGHT_SOFT);
			} else if (waitsForFire()) {
				press(FIRE);
			}
		}
	}

	/** The size of a Vector field of GameCanvas. */
	public static int size(String vector) throws Exception {
		return ((Vector<?>) get(vector)).size();
	}

	/** Script variable i (GameCanvas.itemTable). */
	public static int scriptVar(int i) throws Exception {
		return ((short[]) get("itemTable"))[i];
	}

	/** Task i (GameCanvas.tasks). */
	public static Object task(int i) throws Exception {
		return ((Object[]) get("tasks"))[i];
	}

	/** The party leader on the field. */
	public static Object leader() throws Exception {
		// team[0] of the Sprite class as loaded by the MIDlet's loader.
		return ((Object[]) type("unnamed.Sprite").getField("team").get(null))[0];
	}

	/** The leader's x on the field. */
	public static int leaderX() throws Exception {
		return num(leader(), "x");
	}

	/** The leader's foot line on the field (the corridor is y = 96). */
	public static int leaderY() throws Exception {
		return num(leader(), "baseY");
	}

	/** Hero id of the party (GameCanvas.units), null when not in it. */
	public static Object hero(int id) throws Exception {
		return ((Object[]) get("units"))[id];
	}

	/** How many of goods id the bag holds. */
	public static int goodsCount(int id) throws Exception {
		// find returns null when the bag has none of that goods.
		Object g = call(get("inventory"), "find", id);
		return g == null ? 0 : num(g, "count");
	}

	/** Back onto the corridor (y = 96) from a step north or south of it (meet leaves the leader there). */
	public static void toCorridor() throws Exception {
		if (leaderY() != 96) {
			int key = leaderY() < 96 ? DOWN : UP;
			// The >= and <= tests still stop if a step overshoots 96.
			hold(key, () -> key == DOWN ? leaderY() >= 96 : leaderY() <= 96);
			Thread.sleep(150);
		}
	}

	/** Walks the leader back to the corridor (y = 96) and along it until its foot is at x. */
	public static void walkToX(int x) throws Exception {
		toCorridor();
		int key = leaderX() < x ? RIGHT : LEFT;
		hold(key, () -> key == RIGHT ? leaderX() >= x : leaderX() <= x);
		Thread.sleep(150);
	}

	/** Walks to the north (up) or south row actor at x, faces it (UP/DOWN until so) and FIRE until its script runs. */
	public static void meet(int x, boolean north) throws Exception {
		walkToX(x);
		// The leader's getMode value modulo 4 is 3 when facing north and 0 when facing south.
		int face = north ? 3 : 0;
		key(north ? UP : DOWN, () -> ((Number) call(leader(), "getMode")).intValue() % 4 == face);
		key(FIRE, GameDriver::scriptRunning);
	}

	/** Meets the actor at x and plays its script to the end. */
	public static void visit(int x, boolean north) throws Exception {
		meet(x, north);
		finishScript();
	}

	/** Meets the actor at x and plays its script until reached holds (a shop, a battle, a prompt). */
	public static void visitUntil(int x, boolean north, Condition reached) throws Exception {
		meet(x, north);
		finishScript(reached);
		// finishScript can also return because nothing is busy, so reached is required here within
		// 15 s.
		waitUntil(reached, 15000);
	}

	/** Waits for the caption (a notice waiting for FIRE), checks its text and closes it. */
	public static void closeCaption(String text) throws Exception {
		waitUntil(() -> on("captionShown"), 5000);
		assertEquals(text, get("captionLine"));
		press(FIRE);
		waitUntil(() -> !on("captionShown"), 5000);
	}

	/** Waits for the subtitle, checks its text and closes it (FIRE unless it is about to close by itself). */
	public static void closeSubtitle(String text) throws Exception {
		waitUntil(() -> on("subtitleOn"), 5000);
		assertEquals(text, get("subtitleLine"));
		// At 20 ticks or more FIRE is not pressed, because the subtitle closes by itself (see
		// waitsForFire).
		if (num("subtitleTicks") < 20) {
			press(FIRE);
		}
		waitUntil(() -> !on("subtitleOn"), 5000);
	}

	/** From the field: the menu bar (page 15), RIGHT to tab n (one a press), FIRE and the page it opens. */
	public static void openTab(int tab, int opened) throws Exception {
		finishScript();
		key(LEFT_SOFT, () -> page() == 15);
		// Assumes the bar opens on tab 0; each RIGHT must move it by exactly one tab.
		for (int i = 1; i <= tab; i++) {
			int t = i;
			key(RIGHT, () -> num("menuIndex") == t);
		}
		key(FIRE, () -> page() == opened);
	}

	/** 系统菜单 (page 25), cursor moved down to entry i (0 读取, 1 设置, 2 帮助, 3 回主菜单). */
	public static void systemMenu(int i) throws Exception {
		openTab(5, 25);
		assertEquals(0, num("systemMenuIndex"));
		for (int j = 1; j <= i; j++) {
			int t = j;
			key(DOWN, () -> num("systemMenuIndex") == t);
		}
	}

	/** Back to the field from the menu pages: closes what shows, then the right soft key page by page. */
	public static void backToField() throws Exception {
		// At most 8 pages, and each right soft key press must change the page.
		for (int i = 0; i < 8 && page() != 10; i++) {
			finishScript();
			int p = page();
			key(RIGHT_SOFT, () -> page() != p);
		}
		finishScript();
		assertEquals(10, page());
	}
}
