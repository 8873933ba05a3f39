/*
 * Starts the game on Android. It creates the GameCanvas view, keeps itself in instance, and drives
 * the game with a main-thread runnable that ticks GameCanvas and then reposts itself. onResume
 * starts the loop and the music; onPause stops both. Key events become game key bits for Input.
 */
package com.mr.anhei.MMSMS.small;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import app.GameCanvas;
import app.input.Input;

/**
 * The start of the program: holds the game view and runs the frame loop on the main thread,
 * one frame about every 70 ms.
 */
public class Diablo3_MMSMS_Small extends Activity {

	public static Diablo3_MMSMS_Small instance;

	public static final int FRAME_MS = 70;

	final Handler handler = new Handler(Looper.getMainLooper());

	boolean running;

	final Runnable frame = new Runnable() {
		public void run() {
			// A post already queued when onPause ran ends here without ticking.
			if (!running) {
				return;
			}
			GameCanvas.instance.tick();
			// The repost comes after the tick, so frames are 70 ms plus the tick's own time apart.
			handler.postDelayed(this, FRAME_MS);
		}
	};

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		instance = this;
		setContentView(new GameCanvas(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		running = true;
		// Clearing any pending post first means a second resume cannot start two loops.
		handler.removeCallbacks(frame);
		handler.postDelayed(frame, FRAME_MS);
		if (GameCanvas.soundManager != null) {
			GameCanvas.soundManager.resumeMusic();
		}
	}

	@Override
	protected void onPause() {
		// running is cleared and the queued post is removed, so no frame runs while paused.
		running = false;
		handler.removeCallbacks(frame);
		if (GameCanvas.soundManager != null) {
			GameCanvas.soundManager.pauseMusic();
		}
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int mask = keyMask(keyCode);
		if (mask == 0) {
			// Keys the game doesn't map get Android's default handling.
			return super.onKeyDown(keyCode, event);
		}
		Input.press(mask);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int mask = keyMask(keyCode);
		if (mask == 0) {
			return super.onKeyUp(keyCode, event);
		}
		Input.release(mask);
		return true;
	}

	/** Maps an Android key code onto the game's key bits (0 for keys the game doesn't read). */
	static int keyMask(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return 1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 4;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 8;
		case KeyEvent.KEYCODE_MENU:
			return 0x1000;
		case KeyEvent.KEYCODE_BACK:
			return 0x2000;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return 0x4000;
		default:
			// The number keys: 0 the whirlwind, 1/3/7/9 the quick keys, 5 fire as on a keypad.
			if (keyCode == KeyEvent.KEYCODE_5) {
				// KEYCODE_5 is caught before the number-key shift below, so 5 acts as fire instead
				// of a number bit.
				return 0x4000;
			}
			// Other digits shift NUM_KEY by their value: KEYCODE_3 gives NUM_KEY << 3, and
			// anything outside 0-9 gives 0.
			return keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 ? GameCanvas.NUM_KEY << (keyCode - KeyEvent.KEYCODE_0) : 0;
		}
	}
}
