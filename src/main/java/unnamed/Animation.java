package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One animation record of /a.bin: the frame images it uses (/ai.bin entry ids), its bounds and
 * its actions. An action is a list of steps; each step shows one frame at an offset from the
 * sprite's foot point for a number of updates. Byte layout (after the record's u16 length): u8
 * flags, u8 frame count, that many u16 frame ids, four s16 bounds, u8 action count, then per
 * action u8 step count and 12 bytes a step (u8 frame, s16 dx, s16 dy, u8 duration, s8 kind,
 * s8 icon, s16 iconDx, s16 iconDy).
 */
public final class Animation {
	/** Shorts per step in actions[a]: frame, dx, dy, duration, kind, icon, iconDx, iconDy. */
	public static final int STEP = 8;

	/** Bit 0: the animation has no frames (nothing to draw, no images to load). */
	public int flags;
	/** /ai.bin entry id of each frame (index into GameCanvas.animImages). */
	public int[] frames;
	/** left, top, right, bottom of the whole animation, relative to the foot point. */
	public short[] bounds;
	/** Per action, its steps one after another, STEP shorts each. */
	public short[][] actions;

	/** Reads one record body (the u16 length before it is read by the caller). */
	public void load(DataInputStream in) throws IOException {
		flags = in.readUnsignedByte();
		frames = new int[in.readUnsignedByte()];
		for (int i = 0; i < frames.length; i++)
			frames[i] = in.readUnsignedShort();
		bounds = new short[4];
		for (int i = 0; i < 4; i++)
			bounds[i] = in.readShort();
		actions = new short[in.readUnsignedByte()][];
		for (int a = 0; a < actions.length; a++) {
			// Each action holds step count * STEP shorts, so step n starts at n * STEP; 3 steps
			// take 24 shorts.
			short[] steps = actions[a] = new short[in.readUnsignedByte() * STEP];
			for (int s = 0; s < steps.length; s += STEP) {
				// This is an index into frames, not an /ai.bin id; frameImage maps it through
				// frames.
				steps[s] = (short) in.readUnsignedByte();     // frame
				steps[s + 1] = in.readShort();                // dx
				steps[s + 2] = in.readShort();                // dy
				// Durations 0 and 1 both show the step for one update, since nextFrame advances
				// once ++tick is no longer below it.
				steps[s + 3] = (short) in.readUnsignedByte(); // duration
				steps[s + 4] = in.readByte();                 // kind, -1 = none
				steps[s + 5] = in.readByte();                 // icon slot, -1 = none
				steps[s + 6] = in.readShort();                // iconDx
				steps[s + 7] = in.readShort();                // iconDy
			}
		}
	}
}
