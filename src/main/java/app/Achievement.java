/*
 * Plain holder of one achievement row's display state; Effects creates these objects and changes
 * them in place.
 */
package app;

/** One achievement as the achievement list shows it: its progress text, whether it is reached, and its colour. */
public final class Achievement {

	public String progress;
	public boolean achieved;
	public int color;

	public Achievement(String progress, boolean achieved, int color) {
		this.progress = progress;
		this.achieved = achieved;
		this.color = color;
	}
}
