/*
 * Prints debug traces and caught failures to standard output. log prints only while verbose is on,
 * and the no-argument report names its caller from a fresh stack trace. Two further flags switch
 * debug views of the map renderer.
 */
package app;

/** Reports errors that the game catches. */
public final class ErrorReporter {

	/** Prints the debug traces of log and the sprite loaders. */
	public static boolean verbose;

	/** A debug trace, printed only when verbose is set. */
	public static void log(String message) {
		if (verbose) {
			System.out.println(message);
		}
	}

	/** Reports a failure the game caught, with its message. */
	public static void report(String message) {
		System.out.println("error: " + message);
	}

	/** Reports a failure the game caught, with the place it came from. */
	public static void report() {
		// Index 0 is this method itself, so trace[1] is the method that called report. A trace
		// with one frame or none prints unknown.
		StackTraceElement[] trace = new Throwable().getStackTrace();
		report(trace.length > 1 ? trace[1].toString() : "unknown");
	}

	/** Debug view: the map renderer outlines the blocked tiles. */
	public static boolean drawCollision;

	/** Debug view: the map renderer draws the collision layer instead of the tiles. */
	public static boolean collisionMapMode;
}
