/*
 * press and release come from the input side and are synchronized with endFrame, clear and
 * clearKeys; the readers take no lock. keyState marks keys that went down this frame and is
 * emptied by endFrame, while heldState follows the key level until release or clearKeys.
 */
package app.input;

/**
 * Key state as bit masks: 1 up, 2 down, 4 left, 8 right, 0x1000 left soft key, 0x2000 back,
 * 0x4000 fire/OK. "Pressed" bits are set by a key going down and live until the end of the frame
 * (or clear()); "held" bits stay while the key is down.
 */
public final class Input {

	/** The keys pressed during the current frame. */
	public static int keyState;

	static int heldState;

	public static synchronized void press(int mask) {
		keyState |= mask;
		heldState |= mask;
	}

	public static synchronized void release(int mask) {
		heldState &= ~mask;
	}

	/** Called by the frame loop once the frame's update has run. */
	public static synchronized void endFrame() {
		keyState = 0;
	}

	public static boolean isPressed(int mask) {
		return (keyState & mask) != 0;
	}

	public static boolean isAnyKeyPressed() {
		return keyState != 0;
	}

	public static boolean isKeyDown(int mask) {
		return (heldState & mask) != 0;
	}

	/** Whether a key is held that was pressed before this frame. */
	public static boolean isHeld() {
		// Example: on the frame a key goes down both bits are set and this is false. After
		// endFrame it turns true while the key stays down.
		return (heldState & ~keyState) != 0;
	}

	public static synchronized void clear() {
		keyState = 0;
	}

	public static synchronized void clearKeys() {
		keyState = 0;
		heldState = 0;
	}
}
