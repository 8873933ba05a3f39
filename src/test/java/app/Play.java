/*
 * Drives the game activity under Robolectric from one-line text steps. start builds and resumes
 * the activity, and step parses each step into looper time, touches, key events, dialog clicks,
 * restarts or PNG captures. touch and idle are the shared primitives under all of these. Every
 * step acts on controller, which start sets, and on the view in GameCanvas.instance, so start must
 * run first. Touch points are given on a 640 by 360 grid and scaled to the view's real size.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.mr.anhei.MMSMS.small.Diablo3_MMSMS_Small;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric: starts the activity, lets frames pass, sends touches and
 * keys, answers dialogs and saves what the view draws. Run by the README's start command with
 * -Dplay=steps.txt; tests use the same steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	/**
	 * The running activity's controller; restart and the save tests tear it down through pause,
	 * stop and destroy.
	 */
	ActivityController<Diablo3_MMSMS_Small> controller;

	public Diablo3_MMSMS_Small start() {
		// The phone's media player takes every sound file as a ten-minute clip.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// setup takes the activity through create, start and resume and makes it visible; the idle
		// after it runs what those steps posted to the main looper.
		controller = Robolectric.buildActivity(Diablo3_MMSMS_Small.class).setup();
		idle(0);
		return controller.get();
	}

	@Test
	public void play() throws Exception {
		start();
		// Blank lines are skipped and each line is trimmed; the screen id printed after each step
		// traces the run.
		for (String line : Files.readAllLines(new File(System.getProperty("play")).toPath())) {
			if (!line.isBlank()) {
				step(line.trim());
				System.out.println(line.trim() + " -> screen " + GameCanvas.currentScreen);
			}
		}
	}

	/**
	 * Runs one step: wait N, tap X Y, press X Y N, drag X1 Y1 X2 Y2, key NAME, hold NAME N, dialog N,
	 * restart, shot NAME.
	 */
	public void step(String line) throws Exception {
		String[] w = line.split("\\s+");
		switch (w[0]) {
		case "wait":
			// Each frame lets 20 ms of real time pass and then advances the main looper by
			// FRAME_MS, so "wait 150" is 150 frames.
			for (int i = Integer.parseInt(w[1]); i > 0; i--) {
				Thread.sleep(20);
				idle(Diablo3_MMSMS_Small.FRAME_MS);
			}
			break;
		case "tap":
		case "press":
			touch(MotionEvent.ACTION_DOWN, num(w[1]), num(w[2]));
			if (w[0].equals("press")) {
				// press keeps the finger down through a wait of w[3] frames; tap sends down and up
				// back to back.
				step("wait " + w[3]);
			}
			touch(MotionEvent.ACTION_UP, num(w[1]), num(w[2]));
			break;
		case "drag":
			touch(MotionEvent.ACTION_DOWN, num(w[1]), num(w[2]));
			for (int i = 1; i <= 8; i++) {
				// Eight moves split the way evenly with integer division: drag 100 100 300 100
				// moves to x 125, 150 and so on up to 300, then lifts there.
				touch(MotionEvent.ACTION_MOVE, num(w[1]) + (num(w[3]) - num(w[1])) * i / 8,
						num(w[2]) + (num(w[4]) - num(w[2])) * i / 8);
			}
			touch(MotionEvent.ACTION_UP, num(w[3]), num(w[4]));
			break;
		case "key":
		case "hold":
			// A name such as dpad_center becomes KEYCODE_DPAD_CENTER.
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + w[1].toUpperCase());
			controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			if (w[0].equals("hold")) {
				step("wait " + w[2]);
			}
			controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			break;
		case "dialog":
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Button n is found as -1 - n: 0 gives BUTTON_POSITIVE (-1), 1 gives BUTTON_NEGATIVE
			// (-2) and 2 gives BUTTON_NEUTRAL (-3).
			dialog.getButton(-1 - num(w[1])).performClick();
			idle(0);
			break;
		case "restart":
			controller.pause().stop().destroy();
			start();
			break;
		case "shot":
			// Captures go to target/play/NAME.png, and mkdirs makes the folder on first use.
			File file = new File("target/play/" + w[1] + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				shot().compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			break;
		default:
			throw new IllegalArgumentException(line);
		}
	}

	/** What the view draws now. */
	public Bitmap shot() {
		View view = GameCanvas.instance;
		// The bitmap takes the view's current size, so the view must already be laid out;
		// createBitmap fails on a zero size.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	void touch(int action, int x, int y) {
		View view = GameCanvas.instance;
		long now = SystemClock.uptimeMillis();
		// On a 1280 by 720 view, the grid point 320 180 lands at 640 360; down time and event time
		// are both now.
		MotionEvent event = MotionEvent.obtain(now, now, action, x * view.getWidth() / 640f,
				y * view.getHeight() / 360f, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to the pool once it is dispatched, and idle(0) then runs the work
		// the touch posted.
		event.recycle();
		idle(0);
	}

	void idle(int ms) {
		// Runs the main looper's tasks that fall due within ms of looper time; 0 runs only those
		// already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static int num(String s) {
		return Integer.parseInt(s);
	}
}
