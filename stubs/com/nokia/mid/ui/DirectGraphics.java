// Stand-in for Nokia's DirectGraphics (com.nokia.mid.ui), which no package registry serves. It holds
// only drawImage(Image, x, y, anchor, manipulation), turning a Nokia flip or counter-clockwise
// rotation into the MIDP transform that Graphics.drawRegion applies.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform;
		switch (manipulation) {
		case 0:
			transform = Sprite.TRANS_NONE;
			break;
		case 8192: // FLIP_HORIZONTAL
			transform = Sprite.TRANS_MIRROR;
			break;
		case 16384: // FLIP_VERTICAL
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 90: // Nokia turns counter-clockwise, MIDP clockwise
			transform = Sprite.TRANS_ROT270;
			break;
		case 180:
			transform = Sprite.TRANS_ROT180;
			break;
		case 270:
			transform = Sprite.TRANS_ROT90;
			break;
		// Only single manipulations are mapped; a combined value such as a flip plus a rotation
		// throws here, while Nokia's DirectGraphics accepts such combinations.
		default:
			throw new IllegalArgumentException("manipulation " + manipulation);
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
