package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An off-screen effect drawn over the map (script ops 40 and 41): the picture is drawn in strips,
// each shifted by a wave that moves on by `speed` every update. Mode 0 shifts rows sideways, any
// other mode shifts columns up and down.
public class Stage {
	/**
	 * Static, so one setMode call changes how every Stage draws.
	 */
	private static int mode;
	public int width;
	public int height;
	public int speed;
	public int phase;

	public Stage(Image image) {
		width = image.getWidth();
		height = image.getHeight();
	}

	public static void setMode(int m) {
		mode = m;
	}

	public void draw(Graphics g, Image image, int x, int y) {
		int w = image.getWidth();
		int h = image.getHeight();
		if (mode == 0) {
			for (int row = 0; row < h; row += 2) {
				// Math.min keeps the last strip inside the picture when the height is odd: for h =
				// 5, the strip at row 4 is one row tall.
				g.drawRegion(image, 0, row, w, Math.min(2, h - row), 0, x + wave(row), y + row, 0);
			}
		} else {
			for (int col = 0; col < w; col += 2) {
				g.drawRegion(image, col, 0, Math.min(2, w - col), h, 0, x + col, y + wave(col), 0);
			}
		}
	}

	// A triangle wave from -4 to 4 with a period of 16 pixels.
	private int wave(int at) {
		// The mask keeps t in 0..15 even when phase + at is negative: -3 & 15 is 13, so the wave
		// is -1.
		int t = (phase + at) & 15;
		// t 0..7 gives -4..3 and t 8..15 gives 4..-3, so neighbouring strips differ by one pixel.
		return t < 8 ? t - 4 : 12 - t;
	}

	public void update() {
		phase += speed;
	}
}
