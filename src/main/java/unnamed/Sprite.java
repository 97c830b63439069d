package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated actor: a field actor (scene record of /c.bin or a pooled sprite), a battle sprite
 * or a sprite drawn on a menu. It plays one action of its Animation at a time. x, y is its foot
 * point (map pixels on the field, screen pixels elsewhere); baseY is the ground line it stands on.
 */
public final class Sprite implements Renderable {
	/** The party on the field, by role: [0] the leader, [1]..[3] roles 1-3 (null when absent). */
	public static Sprite[] team = new Sprite[4];

	/** Index in its list (scene record / pool slot, battle slot); -1 = free pool entry. */
	public int slot = -1;
	public int x;
	public int y;
	/**
	 * Walking moves y and baseY by the same amount, so the gap between them is kept for the
	 * leader; a follower gets y equal to baseY.
	 */
	public int baseY;
	/** Field actor type: 2, 4-7 party roles 0-3, 103, 116 vehicle, 121-124 chests/gates. */
	public int type;
	/** Id of the script this actor starts when the leader meets it; -1 = none. */
	public int scriptId = -1;
	public int animId;
	public Animation animation;
	/** Frame images, one per animation.frames entry. */
	public Image[] images;
	/** Images steps may draw over the frame (slot 4 = the hero's weapon in battle). */
	public Image[] icons = new Image[5];
	/** Collision box: left, top (from the foot point), width, height. */
	public int[] offsets = new int[4];
	public int width;
	public int height;
	/** GameCanvas.sortSprites multiplies baseY by it; the same (1) for every sprite. */
	public int depthFactor = 1;
	/** Battle: status rounds left, status (0 none, 1 poison, 2/3 lose turn), hp per tick. */
	public int timer;
	public int status;
	public int poison;
	public int regen;
	/** True for the one update in which the action played its last step. */
	public boolean finished;
	/** The actor the leader last met (whose script it started). */
	public Sprite lastMet;
	/** Script op 41: draw through GameCanvas.spriteEffect for part of each period. */
	public boolean scrolling;
	/**
	 * Period and direct-draw share of the scrolling draw; see renderAt.
	 */
	public int scrollLimit;
	public int scrollMax;

	/**
	 * Pixels moved per walking frame.
	 */
	private static final int SPEED = 4;
	/**
	 * How far in front of the foot point the leader reaches when meeting an actor.
	 */
	private static final int REACH = 16;
	/**
	 * Trail entries between followers; three followers need 3 * 5 entries behind the head, so
	 * TRAIL is 16.
	 */
	private static final int GAP = 5;
	private static final int TRAIL = 3 * GAP + 1;
	// Directions 0 down, 1 left, 2 right, 3 up; action d stands, action 4 + d walks.
	private static final int[] DX = {0, -1, 1, 0};
	private static final int[] DY = {1, 0, 0, -1};
	// The leader's last positions; follower n stands n * GAP steps behind.
	private static final int[] trailX = new int[TRAIL];
	private static final int[] trailY = new int[TRAIL];
	private static final int[] trailA = new int[TRAIL];
	private static int trailHead;
	/**
	 * The trail serves one leader at a time; a different leader starts it over.
	 */
	private static Sprite trailOwner;

	/**
	 * Bits used here: 1 mirrors the sprite; 8 is skipped by followers, meeting and collision; 16
	 * hides it; 64 removes it. 72 = 8 | 64 and 80 = 16 | 64.
	 */
	private int flags;
	private int action;
	private int step;
	private int tick;
	private boolean loop = true;
	/**
	 * Set when a non-looping action ends; nextFrame then stands still until startAction.
	 */
	private boolean held;
	private boolean following;
	/**
	 * control and pullFollowers set it to 2 on each step, so the walk action stops after two
	 * updates with no step.
	 */
	private int walkTicks;
	private int scrollTick;
	/** Trigger box (left, top, width, height) from the scene record. */
	private final int[] zone = new int[4];

	/** Binds the sprite to a slot and an animation (loaded here if nobody has) and starts the action. */
	public Sprite init(int slot, int animId, int action) {
		this.slot = slot;
		this.animId = animId;
		bindAnimation();
		startAction(action, true, true);
		return this;
	}

	/** Makes a (re)used sprite visible and enabled and plays its action from the start. */
	public void activate() {
		// Clears every flag, mirror included, and keeps the current action and its loop setting.
		flags = 0;
		startAction(action, true, loop);
	}

	/** Binds the sprite to scene record i; reset() then reads the record. */
	public void setIndex(int i) {
		// Only sets slot; call reset() afterwards to read the record.
		slot = i;
	}

	/** Clears the sprite; a scene actor (slot below spriteCount) then re-reads its record. */
	public void reset() {
		flags = 0;
		x = y = baseY = 0;
		type = 0;
		scriptId = -1;
		animId = 0;
		animation = null;
		images = null;
		width = height = 0;
		timer = status = poison = regen = 0;
		lastMet = null;
		following = false;
		walkTicks = 0;
		scrolling = false;
		scrollLimit = scrollMax = scrollTick = 0;
		for (int k = 0; k < 4; k++)
			offsets[k] = zone[k] = 0;
		for (int k = 0; k < icons.length; k++)
			icons[k] = null;
		action = step = tick = 0;
		loop = true;
		held = finished = false;
		// Only scene actors with a record read it again; pool sprites with higher slots stay
		// blank. The checks let a reset run before any scene is loaded.
		if (slot >= 0 && slot < GameCanvas.spriteCount && GameCanvas.spriteOffsets != null
				&& slot < GameCanvas.spriteOffsets.length && GameCanvas.sceneData != null)
			load(slot);
	}

	// Scene record at spriteOffsets[i]: u16 len, s16 x, s16 y, s16 anim, u8 type, u8 action,
	// u16 flags, s16 script id, then the two boxes GameCanvas parsed into spriteBoxes/spriteZones.
	private void load(int i) {
		byte[] d = GameCanvas.sceneData;
		int o = GameCanvas.spriteOffsets[i];
		// Offsets skip the record's u16 length at o.
		x = GameCanvas.readSignedShort(d, o + 2);
		y = baseY = GameCanvas.readSignedShort(d, o + 4);
		animId = GameCanvas.readSignedShort(d, o + 6);
		// & 0xff reads the bytes unsigned, so type and action are 0..255.
		type = d[o + 8] & 0xff;
		int act = d[o + 9] & 0xff;
		flags = GameCanvas.readUnsigned(d, o + 10, 2);
		scriptId = GameCanvas.readSignedShort(d, o + 12);
		for (int k = 0; k < 4; k++) {
			if (GameCanvas.spriteBoxes != null)
				offsets[k] = GameCanvas.spriteBoxes[i * 4 + k];
			if (GameCanvas.spriteZones != null)
				zone[k] = GameCanvas.spriteZones[i * 4 + k];
		}
		bindAnimation();
		startAction(act, true, true);
	}

	private void bindAnimation() {
		Animation[] all = GameCanvas.animations;
		// An animation nobody loaded yet (e.g. a skill's effect in battle) is loaded here.
		if (all != null && animId >= 0 && animId < all.length && all[animId] == null)
			GameCanvas.loadAnimation(animId);
		// Read again after loadAnimation in case it replaced the array.
		all = GameCanvas.animations;
		animation = all != null && animId >= 0 && animId < all.length ? all[animId] : null;
		images = null;
		width = height = 0;
		if (animation == null)
			return;
		if (animation.bounds != null) {
			// Example: bounds {-8, -32, 8, 0} give a width of 16 and a height of 32.
			width = animation.bounds[2] - animation.bounds[0];
			height = animation.bounds[3] - animation.bounds[1];
		}
		// An animation with flag bit 0 set loads no images and leaves images null.
		if ((animation.flags & 1) == 0) {
			int[] frames = animation.frames;
			int missing = 0;
			// First pass only counts, to size ids exactly.
			for (int k = 0; k < frames.length; k++)
				if (animImage(frames[k]) == null)
					missing++;
			if (missing > 0) {
				// Only frames not loaded yet, so loadAnimImages never meets an already loaded id.
				short[] ids = new short[missing];
				missing = 0;
				for (int k = 0; k < frames.length; k++)
					if (animImage(frames[k]) == null)
						ids[missing++] = (short) frames[k];
				GameCanvas.loadAnimImages(ids);
			}
			// Slots whose image is still not loaded stay null; frameImage looks them up again when
			// drawing.
			images = new Image[frames.length];
			for (int k = 0; k < images.length; k++)
				images[k] = animImage(frames[k]);
		}
	}

	private static Image animImage(int id) {
		Image[] all = GameCanvas.animImages;
		return all != null && id >= 0 && id < all.length ? all[id] : null;
	}

	public void setFlag(int mask, boolean on) {
		int old = flags;
		if (on)
			flags |= mask;
		else
			flags &= ~mask;
		// Hidden (16) and removed (64) decide the field draw list, so it is rebuilt when they change.
		if (((old ^ flags) & 80) != 0 && onMap())
			GameCanvas.collectVisibleSprites();
	}

	/** True if any bit of mask is set. */
	public boolean hasFlag(int mask) {
		return (flags & mask) != 0;
	}

	/** Plays action mode, looping; restart false leaves the same action running on. */
	public void setMode(int mode, boolean restart) {
		startAction(mode, restart, true);
	}

	public int getMode() {
		return action;
	}

	public void startAction(int mode, boolean restart, boolean loop) {
		// Asking for the action already playing, with restart false, keeps its step, tick and loop
		// setting.
		if (!restart && mode == action)
			return;
		action = mode;
		this.loop = loop;
		// Every start shows the first step for its full duration.
		step = tick = 0;
		held = finished = false;
	}

	/** Kind tag of the step being shown (compared with a skill's kind); -1 = none. */
	public int getKind() {
		short[] st = steps();
		// kind was read as a signed byte, so -1 still means none here.
		return st == null ? -1 : st[step * Animation.STEP + 4];
	}

	/** Steps of the current action; an action the animation lacks plays action 0. */
	private short[] steps() {
		if (animation == null || animation.actions == null || animation.actions.length == 0)
			return null;
		short[] st = animation.actions[action >= 0 && action < animation.actions.length ? action : 0];
		// An action with no steps counts as none: nothing is drawn and nextFrame does nothing.
		return st.length == 0 ? null : st;
	}

	/** One frame of logic: a walker that was not moved again stands still, then nextFrame(). */
	public void update() {
		// Walk actions are 4..7; stopping switches to the standing action facing the same way, for
		// example 6 to 2.
		if (walkTicks > 0 && --walkTicks == 0 && action >= 4 && action < 8)
			setMode(action - 4, true);
		nextFrame();
	}

	/** Advances the action by one update; finished is set on the update that ends it. */
	public void nextFrame() {
		// Cleared first so finished is true for exactly one update.
		finished = false;
		short[] st = steps();
		if (st == null || held)
			return;
		// Example: two steps lasting 3 and 2 play 3 + 2 = 5 updates per loop.
		int duration = st[step * Animation.STEP + 3];
		if (++tick < duration)
			return;
		tick = 0;
		if ((step + 1) * Animation.STEP < st.length) {
			step++;
			return;
		}
		finished = true;
		if (loop)
			step = 0;
		else
			held = true;
	}

	/** Draws the sprite where it stands: field actors relative to the camera, others as they are. */
	public void render(Graphics g) {
		// Either hidden (16) or removed (64) skips drawing.
		if ((flags & 80) == 0)
			renderAt(g, x, y, false, false, onMap());
	}

	/** Draws the current step with its foot point at (px, py); world subtracts the camera. */
	public void renderAt(Graphics g, int px, int py, boolean mirror, boolean flip, boolean world) {
		short[] st = steps();
		// A frameless animation draws nothing even when it has steps.
		if (st == null || (animation.flags & 1) != 0)
			return;
		if (world) {
			px -= GameCanvas.cameraX;
			py -= GameCanvas.cameraY;
		}
		int s = step * Animation.STEP;
		// Flag bit 1 toggles the mirror the caller asked for, so the two together cancel out.
		mirror ^= (flags & 1) != 0;
		Image buffer = GameCanvas.backBufferImage;
		Stage effect = GameCanvas.spriteEffect;
		// Within each scrollLimit draws, the first scrollMax go straight to the screen and the
		// rest go through the effect: with limit 10 and max 6, ticks 6..9 use the effect. The tick
		// only counts while the checks before it pass.
		if (scrolling && buffer != null && effect != null && scrollLimit > 0
				&& ++scrollTick % scrollLimit >= scrollMax && animation.bounds != null) {
			// The step is drawn into the sprite-sized buffer, which the stage effect then draws.
			Graphics bg = buffer.getGraphics();
			// The white fill wipes what the buffer held from the last draw.
			bg.setColor(0xffffff);
			bg.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
			// Negated bounds put the animation's top-left corner at buffer 0,0.
			drawStep(bg, st, s, -animation.bounds[0], -animation.bounds[1], mirror, flip);
			effect.draw(g, buffer, px + animation.bounds[0], py + animation.bounds[1]);
			effect.update();
			return;
		}
		drawStep(g, st, s, px, py, mirror, flip);
	}

	private void drawStep(Graphics g, short[] st, int s, int px, int py, boolean mirror, boolean flip) {
		Image img = frameImage(st[s]);
		if (img != null)
			drawImage(g, img, px, py, st[s + 1], st[s + 2], mirror, flip);
		// Icon slot -1 draws no icon.
		int icon = st[s + 5];
		if (icon >= 0 && icon < icons.length && icons[icon] != null)
			drawImage(g, icons[icon], px, py, st[s + 6], st[s + 7], mirror, flip);
	}

	private static void drawImage(Graphics g, Image img, int px, int py, int dx, int dy,
			boolean mirror, boolean flip) {
		// Mirroring flips the offset about the foot point: dx 4 on a 20-pixel-wide image draws at
		// px - 24 instead of px + 4.
		int w = img.getWidth();
		int h = img.getHeight();
		// MIDP transforms: 2 = TRANS_MIRROR, 1 = TRANS_MIRROR_ROT180 (vertical), 3 = both.
		g.drawRegion(img, 0, 0, w, h, (mirror ? 2 : 0) | (flip ? 1 : 0),
				mirror ? px - dx - w : px + dx, flip ? py - dy - h : py + dy,
				Graphics.TOP | Graphics.LEFT);
	}

	private Image frameImage(int f) {
		// f indexes animation.frames; an index out of range draws no frame.
		if (f < 0 || f >= animation.frames.length)
			return null;
		Image img = images != null && f < images.length ? images[f] : null;
		if (img == null) {
			// Frames loaded after the sprite was bound are picked up here.
			img = animImage(animation.frames[f]);
			// Caches a frame that loaded after binding, so the lookup happens once.
			if (img != null && images != null && f < images.length)
				images[f] = img;
		}
		return img;
	}

	/** Animation bounds {left, top, right, bottom}; absolute adds the foot point. */
	public int[] getBounds(boolean absolute) {
		// A sprite without an animation reports a zero box, placed at its foot point when
		// absolute.
		int[] r = new int[4];
		if (animation != null && animation.bounds != null)
			for (int k = 0; k < 4; k++)
				r[k] = animation.bounds[k];
		return absolute ? shift(r) : r;
	}

	/** Bounds {left, top, right, bottom} of the frame being shown; absolute adds the foot point. */
	public int[] getFrameBounds(boolean absolute) {
		int[] r = new int[4];
		short[] st = steps();
		if (st != null) {
			int s = step * Animation.STEP;
			// Box from the step's offset plus the image size; an image not loaded gives a
			// zero-size box at the offset.
			r[0] = r[2] = st[s + 1];
			r[1] = r[3] = st[s + 2];
			Image img = frameImage(st[s]);
			if (img != null) {
				r[2] += img.getWidth();
				r[3] += img.getHeight();
			}
		}
		return absolute ? shift(r) : r;
	}

	private int[] shift(int[] r) {
		// Changes r in place and returns the same array.
		r[0] += x;
		r[1] += y;
		r[2] += x;
		r[3] += y;
		return r;
	}

	/** Makes this actor follow the leader's trail (a null or itself stops following). */
	public void follow(Sprite leader) {
		// Only sets the flag; a follower's place in line comes from its order in team.
		following = leader != null && leader != this;
	}

	/** Puts this sprite where s stands. */
	public void moveTo(Sprite s) {
		x = s.x;
		y = s.y;
		baseY = s.baseY;
	}

	/** Script op 8: the script this actor starts next time the leader meets it. */
	public void setScriptId(int id) {
		scriptId = id;
	}

	/**
	 * The leader's input on the field, once per frame while the player has control: arrows
	 * (held) walk, confirm (pressed 16 or 128) meets the actor in front and starts its script.
	 */
	public void control(int keysHeld, int keysPressed) {
		if (!GameCanvas.controlEnabled)
			return;
		// When several arrows are held, the priority is up, down, left, right. Each mask covers
		// two key bits.
		int dir = (keysHeld & 260) != 0 ? 3 : (keysHeld & 2056) != 0 ? 0 : (keysHeld & 513) != 0 ? 1
				: (keysHeld & 1026) != 0 ? 2 : -1;
		if (dir >= 0) {
			// The walk animation restarts only on a change of direction, so holding a key keeps it
			// playing smoothly.
			if (action != 4 + dir)
				setMode(4 + dir, true);
			walkTicks = 2;
			GameCanvas.focusTarget = this;
			// Collision is tested at the foot line baseY, not at y.
			int nx = x + DX[dir] * SPEED;
			int ny = baseY + DY[dir] * SPEED;
			if (canStand(nx, ny)) {
				// A trail that does not end where the leader stands (new leader, teleport) restarts.
				if (trailOwner != this || Math.abs(trailX[trailHead] - x) + Math.abs(trailY[trailHead] - baseY) > SPEED) {
					trailOwner = this;
					// Filling every entry with the current spot stacks the followers on the leader
					// until it has walked five steps for each of them.
					for (int i = 0; i < TRAIL; i++) {
						trailX[i] = x;
						trailY[i] = baseY;
						trailA[i] = action;
					}
				}
				x = nx;
				y += ny - baseY;
				baseY = ny;
				// The head only moves on a step that succeeds, so followers move only when the
				// leader does.
				trailHead = (trailHead + 1) % TRAIL;
				trailX[trailHead] = x;
				trailY[trailHead] = baseY;
				trailA[trailHead] = action;
				pullFollowers();
			}
		}
		// 144 = 16 | 128; meeting is tried even on a frame in which the leader walked.
		if ((keysPressed & 144) != 0)
			meet();
	}

	private void pullFollowers() {
		// Only followers actually placed are counted, so a gap in team leaves no hole in the line.
		int rank = 0;
		for (int k = 1; k < team.length; k++) {
			Sprite f = team[k];
			if (f == null || f == this || !f.following || (f.flags & 8) != 0)
				continue;
			rank++;
			// Example: head 2 and rank 1 give ((2 - 5) % 16 + 16) % 16 = 13; the double modulo
			// keeps Java's negative remainder within range.
			int i = ((trailHead - rank * GAP) % TRAIL + TRAIL) % TRAIL;
			f.x = trailX[i];
			f.y = f.baseY = trailY[i];
			if (f.action != trailA[i])
				f.setMode(trailA[i], true);
			f.walkTicks = 2;
		}
	}

	/** Starts the script of the actor the leader faces (or stands in); true if one started. */
	private boolean meet() {
		// Direction comes from the standing (0..3) or walking (4..7) action; any other action
		// faces down.
		int dir = action >= 0 && action < 8 ? action & 3 : 0;
		// Probes REACH pixels ahead of the foot point, and the foot point itself.
		int px = x + DX[dir] * REACH;
		int py = baseY + DY[dir] * REACH;
		Sprite[] list = GameCanvas.actorList;
		for (int i = 0; list != null && i < GameCanvas.activeSprites && i < list.length; i++) {
			Sprite a = list[i];
			if (a == null || a == this || a.slot < 0 || a.scriptId < 0 || (a.flags & 72) != 0 || a.isParty())
				continue;
			// The first match in actorList order wins; an id missing from scriptIds lets the
			// search go on.
			if ((a.inZone(px, py) || a.inZone(x, baseY)) && runScript(a.scriptId)) {
				lastMet = a;
				// Meeting stops a walk, leaving the leader standing in the same direction.
				if (action >= 4 && action < 8)
					setMode(action - 4, true);
				return true;
			}
		}
		return false;
	}

	/** Starts the scene script with this id (GameCanvas.scriptIds); false if there is none. */
	public static boolean runScript(int id) {
		short[] ids = GameCanvas.scriptIds;
		// startScript gets the position k, not the id.
		for (int k = 0; ids != null && k < ids.length; k++)
			if (ids[k] == id) {
				GameCanvas.startScript(k);
				return true;
			}
		return false;
	}

	private boolean isParty() {
		return type >= 4 && type <= 7;
	}

	// The trigger box, or the collision box when the record gives no trigger box.
	private boolean inZone(int px, int py) {
		// A box counts only when both width and height are positive; with neither box set, the
		// actor can never be met.
		int[] z = zone[2] > 0 && zone[3] > 0 ? zone : offsets;
		int left = x + z[0];
		int top = baseY + z[1];
		// Half-open: the right and bottom edges are outside the box.
		return z[2] > 0 && z[3] > 0 && px >= left && py >= top && px < left + z[2] && py < top + z[3];
	}

	/** Whether the leader's collision box fits with its foot point at (nx, ny). */
	private boolean canStand(int nx, int ny) {
		int w = offsets[2];
		int h = offsets[3];
		int dx = offsets[0];
		int dy = offsets[1];
		// A sprite without a collision box is tested as the single pixel at its foot point.
		if (w <= 0 || h <= 0) {
			w = h = 1;
			dx = dy = 0;
		}
		int l = nx + dx;
		int t = ny + dy;
		// w - 1 and h - 1 keep the corners inside the box: a 16-wide box tests l and l + 15.
		if (wall(l, t) || wall(l + w - 1, t) || wall(l, t + h - 1) || wall(l + w - 1, t + h - 1))
			return false;
		Sprite[] list = GameCanvas.actorList;
		for (int i = 0; list != null && i < GameCanvas.activeSprites && i < list.length; i++) {
			Sprite a = list[i];
			if (a == null || a == this || a.slot < 0 || (a.flags & 72) != 0 || a.isParty())
				continue;
			int aw = a.offsets[2];
			int ah = a.offsets[3];
			int al = a.x + a.offsets[0];
			int at = a.baseY + a.offsets[1];
			// An actor already overlapped (e.g. placed on the leader) does not hold it in place.
			if (aw > 0 && ah > 0 && overlap(l, t, w, h, al, at, aw, ah)
					&& !overlap(x + dx, baseY + dy, w, h, al, at, aw, ah))
				return false;
		}
		return true;
	}

	private static boolean overlap(int l1, int t1, int w1, int h1, int l2, int t2, int w2, int h2) {
		// Boxes that only touch along an edge do not overlap.
		return l1 < l2 + w2 && l2 < l1 + w1 && t1 < t2 + h2 && t2 < t1 + h1;
	}

	/** Outside the map, or a non-empty cell of map layer 3 (the collision grid). */
	private static boolean wall(int px, int py) {
		// With no map loaded, nothing blocks.
		if (GameCanvas.mapLayers == null)
			return false;
		// Beyond any map edge counts as wall, so the leader cannot walk off the map.
		if (px < 0 || py < 0 || px >= GameCanvas.mapCols * GameCanvas.cellWidth
				|| py >= GameCanvas.mapRows * GameCanvas.cellHeight)
			return true;
		// Any layer-3 tile other than -1 blocks; a map with fewer than four layers has no walls
		// inside it.
		return GameCanvas.mapLayers.length > 3 && GameCanvas.tileAt(px, py, 3, GameCanvas.isIndoor, false) != -1;
	}

	/** Whether this sprite is the field pool's entry at its slot (drawn relative to the camera). */
	private boolean onMap() {
		Sprite[] list = GameCanvas.actorList;
		// A battle or menu sprite is not in actorList at its slot, so it draws in screen pixels
		// and its flag changes do not rebuild the field list.
		return list != null && slot >= 0 && slot < list.length && list[slot] == this;
	}
}
