package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 更多游戏 on the title ends the MIDlet. */
public class MoreGamesTest {

	@Test
	public void moreGamesEndsTheMidlet() throws Exception {
		start();
		selectTitleEntry(2);
		hold(FIRE, () -> MIDletBridge.getCurrentMIDlet() != midlet());
		assertEquals(Boolean.TRUE, midlet().getClass().getField("exiting").get(null));
		assertEquals(4, page());
	}
}
