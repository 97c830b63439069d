package unnamed;

import javax.microedition.lcdui.Graphics;

// A number shown over a battle sprite for a moment: colour 1 plain, 2 critical, 3 mana. A rising
// text rises one text line as it shows; the others stay where they appear.
public class FloatText {
	/**
	 * Indexed by color 0..3; 0 and 1 are both white.
	 */
	private static final int[] COLORS = { 0xffffff, 0xffffff, 0xff4020, 0x40a0ff };
	public String text;
	public int x;
	public int y;
	public boolean rising;
	public int color;
	public int age;

	public FloatText(BattleScreen owner, String text, int x, int y, boolean rising, int color) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.rising = rising;
		this.color = color;
	}

	public void render(Graphics g) {
		// A text shows for 25 renders (age 0..24), then draws nothing; age only grows while it
		// draws.
		if (age > 24) {
			return;
		}
		// Rises one pixel a render until it has risen lineHeight, then holds.
		int dy = rising ? Math.min(age, GameCanvas.lineHeight) : 0;
		g.setColor(0);
		// Black shadow one pixel down and right; anchor 20 is TOP | LEFT.
		g.drawString(text, x + 1, y - dy + 1, 20);
		g.setColor(COLORS[color]);
		g.drawString(text, x, y - dy, 20);
		age++;
	}
}
