/*
 * Plain holder of menu state shared between screens; triggerEvent overwrites the last event and
 * bumps the counter for its kind.
 */
package app.ui;

/**
 * The menus' shared view state: the highlighted entry, and the last event a screen raised
 * (kind, argument, value), counted per kind.
 */
public final class GameView {

	/** The highlighted entry of the current menu; the title resets it to 0. */
	public int selection;

	/**
	 * -1 until the first event is recorded.
	 */
	public int eventType = -1;

	public int eventArg;

	public int eventValue;

	/** How often each event kind was raised. */
	public final int[] eventCounts = new int[16];

	/** Records an event, e.g. (6, 0, 8) while the info panel is shown. */
	public void triggerEvent(int type, int arg, int value) {
		eventType = type;
		eventArg = arg;
		eventValue = value;
		// Kinds outside 0 to 15 still become the last event but are not counted.
		if (type >= 0 && type < eventCounts.length) {
			eventCounts[type]++;
		}
	}
}
