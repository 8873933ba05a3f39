package app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import app.input.Input;
import app.scene.LogoScreen;
import app.scene.Screen;
import platform.ui.graphics.Graphics;

/**
 * The game's view and its central state: the current screen, the switch between screens, and the
 * 640x360 frame that is drawn and then scaled onto the view.
 */
public class GameCanvas extends View {

	public static final int WIDTH = 640;

	public static final int HEIGHT = 360;

	public static GameCanvas instance;

	public static int currentScreen = -1;

	public static int previousScreen = -1;

	static Screen screen;

	final Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

	final Graphics graphics = new Graphics(new Canvas(frame));

	final Rect source = new Rect(0, 0, WIDTH, HEIGHT);

	final Rect target = new Rect();

	public GameCanvas(Context context) {
		super(context);
		instance = this;
		setFocusable(true);
		gotoScreen(1);
	}

	/** Leaves the current screen for the one with the given id. */
	public static void gotoScreen(int id) {
		if (screen != null) {
			screen.onExit();
		}
		previousScreen = currentScreen;
		currentScreen = id;
		screen = createScreen(id);
		if (screen != null) {
			screen.onEnter();
		}
	}

	/** The id table: a new screen object for every entry. */
	static Screen createScreen(int id) {
		switch (id) {
		case 1:
			return new LogoScreen();
		default:
			return null;
		}
	}

	public static int getScreenId() {
		return currentScreen;
	}

	/** One frame: the current screen's update, then a redraw. */
	public void tick() {
		if (screen != null) {
			screen.onUpdate();
		}
		Input.endFrame();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (screen != null) {
			screen.onDraw(graphics);
		}
		target.set(0, 0, getWidth(), getHeight());
		canvas.drawBitmap(frame, source, target, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		byte action;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			action = 0;
			break;
		case MotionEvent.ACTION_UP:
			action = 1;
			break;
		case MotionEvent.ACTION_MOVE:
			action = 2;
			break;
		default:
			return true;
		}
		int x = (int) (event.getX() * WIDTH / Math.max(1, getWidth()));
		int y = (int) (event.getY() * HEIGHT / Math.max(1, getHeight()));
		if (screen != null) {
			screen.onTouch(x, y, action);
		}
		return true;
	}
}
