/*
 * Reports a finished scripted walk by setting ScriptManager.flags[2]; it only ever writes 1, so
 * repeated arrivals leave the flag at 1.
 */
package app.event;

import com.engine.script.ScriptManager;

/** Events that scripted actors report back to the script system. */
public final class ScriptEvents {

	/** A scripted walk (state 122) reached its target: flag 2 of the script flags is raised. */
	public static void onArrived() {
		ScriptManager.flags[2] = 1;
	}
}
