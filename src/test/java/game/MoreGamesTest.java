package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 更多游戏 on the title asks the device to open the game channel and ends the MIDlet. */
public class MoreGamesTest {

	@Test
	public void moreGamesOpensTheChannelAndEndsTheMidlet() throws Exception {
		start();
		selectTitleEntry(2);
		// Held rather than pressed: the MIDlet ends during the press, and press would wait for a
		// release it never gets.
		hold(FIRE, () -> MIDletBridge.getCurrentMIDlet() != midlet());
		assertEquals(4, page());
		waitUntil(() -> !requests.isEmpty(), 5000);
		Thread.sleep(500);
		// Waits 500 ms first so that a second request would also be seen.
		assertEquals(Arrays.asList("http://wap.gamechannel.example"), requests);
	}
}
