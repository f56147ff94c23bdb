import javax.microedition.lcdui.Graphics;

/**
 * Frames and animations over one SpriteSheet image. A frame is a rectangle of the image with an
 * anchor point; an animation is a list of steps, each a frame drawn at an offset.
 *
 * The frame/animation entry (loadFrames), little-endian like the image entry: u16 frame count,
 * per frame s16 x, y, width, height, anchor x, anchor y; u16 animation count, per animation u16
 * step count, per step u16 frame, s16 dx, s16 dy.
 */
public final class Animation {
	public SpriteSheet palette; // the image, with its palette variants
	public short[][] frames; // {x, y, width, height, anchorX, anchorY}
	public short[][][] anims; // [anim][step] = {frame, dx, dy}
	public boolean keepLoaded;
	public int animIndex = -1, frameIndex, nextAnim = -1;
	public boolean looping;
	public int paletteIndex = -1; // palette variant for the next draws, -1 = current
	public boolean active;
	public int direction;
	public int flipMode; // 1 = drawn mirrored

	/**
	 * Reads the open Resources entry from its current position; counts are unsigned, every frame
	 * and step field is signed. A frame count of 0 leaves frames empty, and draw then draws
	 * nothing.
	 */
	public final void loadFrames() {
		frames = new short[Resources.readUnsignedShort()][6];
		for (int i = 0; i < frames.length; i++)
			for (int j = 0; j < 6; j++)
				frames[i][j] = Resources.readSignedShort();
		anims = new short[Resources.readUnsignedShort()][][];
		for (int i = 0; i < anims.length; i++) {
			anims[i] = new short[Resources.readUnsignedShort()][3];
			for (int j = 0; j < anims[i].length; j++)
				for (int k = 0; k < 3; k++)
					anims[i][j][k] = Resources.readSignedShort();
		}
	}

	/**
	 * An existing sheet is reused and reloaded in place, so palette edits made before a reload go
	 * to the same object.
	 */
	public final void loadImage(boolean singleImage) {
		if (palette == null)
			palette = new SpriteSheet();
		palette.singleImage = singleImage;
		palette.keepBuffers = false;
		palette.loadFromStream();
	}

	public final int frameWidth(int frame) {
		return frames[frame][2];
	}

	public final int frameHeight(int frame) {
		return frames[frame][3];
	}

	public final int getAnchorX(int frame) {
		return frames[frame][4];
	}

	public final int getFrameCount(int anim) {
		return anims[anim].length;
	}

	public final int getFrameWidth(int anim, int step) {
		// The step wraps, so step 5 of a 3-step animation uses step 2. The animation needs at
		// least one step, or the modulo throws ArithmeticException.
		return frameWidth(anims[anim][step % anims[anim].length][0]);
	}

	public final int getFrameHeight(int anim, int step) {
		return frameHeight(anims[anim][step % anims[anim].length][0]);
	}

	/**
	 * True once step is past the last step; the getters and drawFrame wrap instead.
	 */
	public final boolean isDone(int anim, int step) {
		return step >= anims[anim].length;
	}

	public final void draw(Graphics g, int frame, int x, int y) {
		draw(g, frame, x, y, flipMode, false);
	}

	/** transform bit 1 mirrors horizontally, bit 2 vertically; the flag is not used. */
	public final void draw(Graphics g, int frame, int x, int y, int transform, boolean flag) {
		if (frame < 0 || frame >= frames.length)
			return;
		short[] f = frames[frame];
		if (paletteIndex != -1)
			palette.selectPalette(paletteIndex);
		// drawClipped may change the clip, so the caller's clip is saved here and put back after.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// a mirrored frame is mirrored in place: its box stays where the plain frame is drawn
		palette.drawClipped(g, f[0], f[1], f[2], f[3], transform, x - f[4], y - f[5], Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Aligns the frame's box, not its anchor, to (x, y). Adding the anchor back cancels the
	 * subtraction in draw. For example, width 40 with HCENTER at x = 100 puts the box's left edge
	 * at 80.
	 */
	public final void drawAligned(Graphics g, int frame, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0)
			x -= frameWidth(frame) / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= frameWidth(frame);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= frameHeight(frame) / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= frameHeight(frame);
		draw(g, frame, x + frames[frame][4], y + frames[frame][5]);
	}

	public final void drawAnimFrame(Graphics g, int anim, int step, int x, int y) {
		drawFrame(g, anim, step, x, y, true);
	}

	public final void drawFrame(Graphics g, int anim, int step, int x, int y, boolean flag) {
		// An unknown or empty animation, or a negative step, draws nothing.
		if (anim < 0 || anim >= anims.length || anims[anim].length == 0 || step < 0)
			return;
		short[] s = anims[anim][step % anims[anim].length];
		// When mirrored, dx is negated so the step offsets mirror around the animation's origin as
		// well.
		draw(g, s[0], x + (flipMode == 1 ? -s[1] : s[1]), y + s[2], flipMode, flag);
	}

	public final void tint(int r, int g, int b, int paletteIndex) {
		palette.tint(r, g, b, paletteIndex, false);
	}

	public final void setPaletteColor(int paletteIndex, int colorIndex, int color) {
		palette.setPaletteColor(paletteIndex, colorIndex, color);
	}
}
