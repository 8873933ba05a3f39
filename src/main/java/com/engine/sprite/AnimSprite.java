/*
 * Places an animation at x, y, steps it once per tick and draws it, either at screen coordinates
 * or shifted by the camera's scroll. Most setters forward to the inherited action, step and flag
 * members. ready() guards every call that indexes the current action, so drawing and stepping do
 * nothing until valid data and an in-range action are set. A typical order is to construct, start
 * an action, then call update and draw each frame.
 */
package com.engine.sprite;

import platform.ui.graphics.Graphics;

/** An animation player placed on the screen. */
public class AnimSprite extends SpriteActor {

	/** Where the animation's origin is drawn, in screen pixels. */
	public int x;
	public int y;
	/** The part selection passed to the draw (null: the animation's own). */
	public short[] colors;
	/** The current box: body box l, t, r, b at 0-3 (the same array as partOffsets). */
	public short[] bounds;

	public AnimSprite(AnimData animData) {
		super(animData);
		// bounds gets the array that partOffsets refers to now, so box values written into that
		// array show through bounds; if partOffsets is later given a new array, bounds keeps the
		// old one.
		bounds = partOffsets;
	}

	public AnimSprite(AnimData animData, int x, int y) {
		this(animData);
		setPosition(x, y);
	}

	public AnimSprite(AnimData animData, int x, int y, int action) {
		this(animData, x, y);
		playAction(action);
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	private boolean ready() {
		return animData != null && animData.actionOffsets != null && actionId >= 0 && actionId < animData.actionOffsets.length;
	}

	/** Draws the current step of the current action at x, y on the screen. */
	public void draw(Graphics g) {
		if (ready()) {
			// A playDirection of -1 is passed on as the mirror flag, as in every draw here.
			drawWithOffsets(g, actionId, actionSequenceId, x, y, playDirection == -1, colors);
		}
	}

	/**
	 * Draws the current step with the given part selection (null: the animation's own) at x, y in
	 * the level (the actors and their effects), shifted by the camera's scroll.
	 */
	public void draw(Graphics g, short[] parts) {
		if (ready()) {
			// The screen position is the level position minus the scroll: x 500 with
			// Camera.scrollX 200 draws at 300.
			drawWithOffsets(g, actionId, actionSequenceId, x - app.screen.Camera.scrollX, y - app.screen.Camera.scrollY, playDirection == -1, parts);
		}
	}

	/** Draws frame frame of the animation (not an action step) at x, y. */
	public void drawFrame(Graphics g, int frame) {
		if (animData != null && animData.frameCount != null && frame >= 0 && frame < animData.frameCount.length) {
			drawFrame(g, frame, x, y, playDirection == -1);
		}
	}

	/** Draws the current step of action at x, y. */
	public void drawIndexed(Graphics g, int action) {
		if (animData != null && animData.actionOffsets != null && action >= 0 && action < animData.actionOffsets.length) {
			// The step is capped at this action's last one, because the current step belongs to
			// actionId: at step 5, an action of 3 steps draws step 2.
			drawWithOffsets(g, action, Math.min(actionSequenceId, animData.actionLengths[action] - 1), x, y, playDirection == -1, colors);
		}
	}

	/** The action that drawIndexed should draw. */
	public int getDrawIndex() {
		return actionId;
	}

	/** Starts action (step 0). */
	public void setAnimation(int action) {
		playAction(action);
	}

	/** Starts action (step 0). */
	public void setFrame(int action) {
		playAction(action);
	}

	/** Starts action (step 0). */
	public void setFrameId(int action) {
		playAction(action);
	}

	/** Starts action (step 0); bounds then hold its first step's box. */
	public void setFrameIndex(int action) {
		playAction(action);
	}

	/** Plays the current action again from its start. */
	public void restart() {
		playAction(actionId);
	}

	/** Shows step step of the current action (kept within the action). */
	public void setMode(int step) {
		if (ready()) {
			int length = animData.actionLengths[actionId];
			// Clamps rather than wraps: with 4 steps, 7 shows step 3 and -2 shows step 0.
			actionSequenceId = step < 0 ? 0 : step >= length ? length - 1 : step;
		}
	}

	/** Same as setMode: shows step step of the current action. */
	public void setState(int step) {
		setMode(step);
	}

	/** Sets flag bits (1 holds the step, 8 stops on the last step). */
	public void setSpriteFrame(int flag) {
		setFlag(flag);
	}

	/** Keeps the step within the current action, after the data or the action changed. */
	public void refresh() {
		// Unlike setMode, this goes back to the start rather than to the last step: step 5 of a
		// 3-step action becomes 0.
		if (ready() && actionSequenceId >= animData.actionLengths[actionId]) {
			actionSequenceId = 0;
		}
	}

	/** Same as refresh. */
	public void flush() {
		refresh();
	}

	/** Advances the animation one tick. */
	public void update() {
		if (ready()) {
			advanceFrame();
		}
	}

	/** Same as update: advances one tick before a draw. */
	public void prepare() {
		update();
	}

	public AnimData getData() {
		return getAnimData();
	}

	public void setSheet(AnimData data) {
		setAnimData(data);
		// The new data's action may be shorter than the old one, so the step is checked again.
		refresh();
	}

	public void setColors(short[] colors) {
		this.colors = colors;
	}

	/** Extra ticks each step waits. */
	public void setSpeed(int ticks) {
		setPauseTicks(ticks);
	}

	public boolean hasFlags(int flag) {
		return hasFlag(flag);
	}

	public void clearFlags(int flag) {
		clearFlag(flag);
	}

	/** Sets the draw layer (8: over the world). */
	public void setLayer(int layer) {
		this.layer = layer;
	}

	/** Hit-hold mode of an actor's animation: 2 keeps the current step while hit. */
	public int mode;

	/** Gives this sprite its own part selection, of at least n parts, starting from the animation's. */
	public void setCapacity(int n) {
		// The array is never shorter than the animation's part count: n 3 with 5 parts gives 5
		// entries, and n 8 gives 8. It is a new array, so later changes leave partIndices
		// untouched.
		colors = new short[Math.max(n, animData.partCount)];
		System.arraycopy(animData.partIndices, 0, colors, 0, animData.partCount);
	}

	/** Shows image value in part part, as Sprite.setSuitValue does (999 and above leave it). */
	public void addItem(int part, int value) {
		if (value < 999) {
			// colors must already hold part + 1 entries, as setCapacity makes it. The image number
			// goes into the high byte: 3 becomes 768. The cast keeps 16 bits, so 128 and above
			// come out negative.
			colors[part] = (short) (value << 8);
		}
	}
}
