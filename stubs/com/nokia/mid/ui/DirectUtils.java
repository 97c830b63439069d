// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves. It holds only
// the call the game makes, DirectUtils.getDirectGraphics(Graphics), and draws through MIDP's own
// Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
