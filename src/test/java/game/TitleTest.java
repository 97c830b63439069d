/*
 * Drives the running game through GameDriver key presses and reflective field reads to check the
 * title menu, its volume, help and about pages, the title music player and the pause. The tests
 * run in name order on one started game, so each test starts from the page, cursor and sound state
 * the previous one left; e needs the music that b leaves playing.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu (page 4): volume (7), help (6), about (5), the title music, and the pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

	@Test
	public void a_menuMovesWithUpAndDownAndWraps() throws Exception {
		start();
		assertEquals(0, get("titleIndex"));
		key(DOWN, () -> titleCursor() == 1);
		key(UP, () -> titleCursor() == 0);
		// Wrapping: UP from entry 0 lands on entry 6, and DOWN from 6 returns to 0.
		key(UP, () -> titleCursor() == 6); // 开始游戏 -> 退出游戏
		key(DOWN, () -> titleCursor() == 0);
		assertEquals(4, page());
	}

	@Test
	public void b_volumeSetsTheLevelAndStartsTheTitleMusic() throws Exception {
		// Sound starts off: the title only remembers its track.
		assertEquals(Boolean.FALSE, get("soundEnabled"));
		assertEquals(0, get("musicTrack"));
		assertNotEquals(Player.STARTED, titlePlayer().getState());
		selectTitleEntry(3); // 声音
		key(FIRE, () -> num("titleTransition") > 0);
		press(DOWN); // the menu reads no keys during its slide-out
		assertEquals(4, page());
		waitForPage(7);
		// The menu index survives the trip to page 7, so the cursor still rests on entry 3.
		assertEquals(3, titleCursor());

		// Raising the level from 0 to 1 turns sound on and starts the remembered track.
		key(RIGHT, () -> level() == 1);
		assertEquals(Boolean.TRUE, get("soundEnabled"));
		assertEquals(Player.STARTED, titlePlayer().getState());
		for (int i = 2; i <= 5; i++) {
			int l = i;
			key(RIGHT, () -> level() == l);
		}
		// The level is capped at 5, so one more RIGHT changes nothing; LEFT at 0 below behaves the
		// same way.
		press(RIGHT);
		assertEquals(5, level());
		for (int i = 4; i >= 0; i--) {
			int l = i;
			key(LEFT, () -> level() == l);
		}
		assertEquals(Boolean.FALSE, get("soundEnabled"));
		press(LEFT);
		assertEquals(0, level());
		// Leaves sound on at level 1, so the later tests find the title music playing.
		key(RIGHT, () -> level() == 1);
		key(RIGHT_SOFT, () -> page() == 4);
		assertEquals(Player.STARTED, titlePlayer().getState());
	}

	@Test
	public void c_helpShowsTheHelpText() throws Exception {
		selectTitleEntry(4); // 帮助
		key(FIRE, () -> page() == 6);
		assertEquals("游戏帮助", ((String[]) get("lines"))[0]);
		key(RIGHT_SOFT, () -> page() == 4);
		assertNull(get("lines"));
	}

	@Test
	public void d_aboutShowsTheAboutText() throws Exception {
		selectTitleEntry(5); // 关于
		key(FIRE, () -> page() == 5);
		assertEquals("关于", ((String[]) get("lines"))[0]);
		key(RIGHT_SOFT, () -> page() == 4);
	}

	@Test
	public void e_hidingPausesUntilTheRightSoftKey() throws Exception {
		assertEquals(Player.STARTED, titlePlayer().getState());
		Display display = Display.getDisplay((MIDlet) midlet());
		// Making another Displayable current hides the canvas, which should pause the game.
		display.setCurrent(new Form("other"));
		waitUntil(() -> on("paused"), 5000);
		assertNotEquals(Player.STARTED, titlePlayer().getState());
		display.setCurrent((Displayable) canvas());
		waitUntil(() -> Boolean.FALSE.equals(get("inBackground")), 5000);

		Font font = (Font) get("textFont");
		// Minus binds tighter than shift, so the x is (320 - width) >> 1, centring the word on a
		// 320-wide frame.
		assertTrue(shows(frame(), "暂停", 320 - font.stringWidth("暂停") >> 1, 120));
		int at = titleCursor();
		press(DOWN);
		press(FIRE);
		// While paused, DOWN, FIRE and LEFT_SOFT must leave the cursor, the transition and the
		// player untouched.
		press(LEFT_SOFT);
		assertEquals(Boolean.TRUE, get("paused"));
		assertEquals(at, titleCursor());
		assertEquals(0, get("titleTransition"));
		assertNotEquals(Player.STARTED, titlePlayer().getState());

		key(RIGHT_SOFT, () -> !on("paused"));
		assertEquals(Player.STARTED, titlePlayer().getState());
		assertEquals(4, page());
	}

	private static int level() throws Exception {
		return num("volumeLevel");
	}

	private static Player titlePlayer() throws Exception {
		return ((Player[]) get("players"))[0];
	}
}
