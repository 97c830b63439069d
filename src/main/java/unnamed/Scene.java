package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The title screen's drifting layer: its image moves one pixel left a frame and repeats across
// the screen.
public class Scene {
	public Image background;
	public int offset;

	/**
	 * Must be called before paint or advance, which both read the image's width.
	 */
	public void setBackground(Image image) {
		background = image;
		offset = 0;
	}

	public void paint(Graphics g) {
		// Starts up to one image width left of the screen so the copies cover x 0..319 with no
		// gap.
		for (int x = -offset; x < 320; x += background.getWidth()) {
			g.drawImage(background, x, 0, 0);
		}
	}

	public void advance() {
		// Wraps at the image width, so offset stays within 0..width - 1.
		offset = (offset + 1) % background.getWidth();
	}
}
