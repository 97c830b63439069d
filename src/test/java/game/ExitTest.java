package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** 退出游戏: the exit prompt (98), back to the title, the more-games page (97), 退出 ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {

	@Test
	public void a_noGoesBackToTheTitle() throws Exception {
		start();
		key(UP, () -> titleCursor() == 6); // 退出游戏
		key(FIRE, () -> page() == 98);
		Font font = (Font) get("textFont");
		Image shown = frame();
		// The prompt is centred on x 160, half of the 320-pixel width used to right-align 否.
		assertTrue(shows(shown, "确认退出", 160 - font.stringWidth("确认退出") / 2, 120));
		assertTrue(shows(shown, "是", 0, 215));
		assertTrue(shows(shown, "否", 320 - font.stringWidth("否"), 215));
		// FIRE is ignored on this page.
		press(FIRE); // only the soft keys answer
		assertEquals(98, page());
		key(RIGHT_SOFT, () -> page() == 4);
		key(DOWN, () -> titleCursor() == 0); // the title reads keys again
		key(UP, () -> titleCursor() == 6);
	}

	@Test
	public void b_yesThenExitEndsTheMidletWithoutTheChannel() throws Exception {
		// Relies on the first test leaving the title cursor on 退出游戏.
		key(FIRE, () -> page() == 98);
		key(LEFT_SOFT, () -> page() == 97);
		hold(RIGHT_SOFT, () -> MIDletBridge.getCurrentMIDlet() != midlet());
		assertEquals(Boolean.TRUE, get("quitting"));
		// Waits so that a late channel request would still show up in the list.
		Thread.sleep(500);
		assertTrue(requests.isEmpty());
	}
}
