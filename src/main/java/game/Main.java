package game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Main extends MIDlet {
	public static GameCanvas canvas;
	// Set by the title's 更多游戏 and by the more-games page before the game ends.
	public static boolean exiting;
	public static boolean visitChannel;
	private boolean ended;

	protected void startApp() {
		// A resume after pauseApp reuses the existing canvas, so the game carries on as it was.
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	// Ends the MIDlet, first opening the game channel if the player chose it; the main loop calls it
	// again when it stops, so only the first call counts.
	public void exit() {
		if (!ended) {
			ended = true;
			// Either flag opens the channel page before the MIDlet ends.
			if (exiting || visitChannel) {
				try {
					platformRequest("http://wap.gamechannel.example");
				} catch (ConnectionNotFoundException e) {
					// A failed request is only printed; the MIDlet still ends below.
					e.printStackTrace();
				}
			}
			destroyApp(true);
			notifyDestroyed();
		}
	}

	public void quit() {
		exit();
	}
}
