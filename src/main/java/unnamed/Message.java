package unnamed;

// A queued caption (text) on the field, or a rising particle (x, y, speed, kind) on the
// game-over page.
public class Message {
	public String text;
	public int x;
	public int y;
	public int speed;
	public int kind;
}
