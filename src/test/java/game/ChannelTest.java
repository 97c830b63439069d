package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出游戏 → 是 → the more-games page (97): 确定 asks the device to open the game channel and ends the MIDlet. */
public class ChannelTest {

	@Test
	public void confirmOnTheMoreGamesPageOpensTheChannel() throws Exception {
		start();
		// Entry 6 is 退出游戏.
		selectTitleEntry(6);
		key(FIRE, () -> page() == 98);
		key(LEFT_SOFT, () -> page() == 97);
		// Holds the key until the game's MIDlet is no longer the current one.
		hold(LEFT_SOFT, () -> MIDletBridge.getCurrentMIDlet() != midlet());
		waitUntil(() -> !requests.isEmpty(), 5000);
		// Gives time for any second request to arrive before the list is compared.
		Thread.sleep(500);
		assertEquals(Arrays.asList("http://wap.gamechannel.example"), requests);
	}
}
