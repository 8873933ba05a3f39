/*
 * Keeps the achievement list as a static Vector of Achievement objects, indexed by the id
 * constants. play marks an entry reached and plays its sound once, and getDetails finds an entry
 * by the text of its list row. An instance also forwards screen shakes to GameCanvas.shaker and
 * counts the level's fade. Constructing an Effects object is what fills the list, so play and
 * getDetails find nothing before that.
 */
package app;

import java.util.Vector;

import app.sound.SoundManager;

/** Effect state shared by the level and the panels. */
public final class Effects {

	/** Achievement ids: an item enhanced to +9, an item at three stars, a fourth socket filled, a curse purified, every skill at its top level. */
	public static final int ENHANCE_EFFECT = 0;
	public static final int UPGRADE_EFFECT = 1;
	public static final int SOCKET_EFFECT = 2;
	public static final int PURIFY = 3;
	public static final int ALL_SKILLS_MAXED = 4;

	/** The achievements (Achievement), by id. */
	public static Vector items = new Vector();

	/** Builds the achievement list, none reached. */
	public Effects() {
		// The list is static, so it is emptied first; a second construction would otherwise double
		// every entry and put the ids out of step.
		items.removeAllElements();
		String[] names = {"强化大师", "星辉闪耀", "镶嵌大师", "净化诅咒", "技能全满"};
		// The names' order must match the id constants 0-4, because play takes an entry by its
		// position.
		for (int i = 0; i < names.length; i++) {
			items.addElement(new Achievement(names[i], false, 0xFFFFFF));
		}
	}

	/** Reaches achievement id: marks it and plays the achievement sound, once. */
	public static void play(int id) {
		// Unknown ids, and any id before the list is built, are ignored.
		if (id < 0 || id >= items.size()) {
			return;
		}
		Achievement achievement = (Achievement) items.elementAt(id);
		// Only the first call changes the colour and plays the sound; later calls for the same id
		// do nothing.
		if (!achievement.achieved) {
			achievement.achieved = true;
			achievement.color = 0xFFFF00;
			if (GameCanvas.soundManager != null) {
				GameCanvas.soundManager.play(SoundManager.SFX_ACHIEVEMENT_FINISH);
			}
		}
	}

	/** The achievement panel shows its close button while this is set. */
	public static boolean enabled;

	/** The details of the achievement whose list row reads text: its name and whether it is reached. */
	public static String getDetails(String text) {
		for (int i = 0; i < items.size(); i++) {
			Achievement achievement = (Achievement) items.elementAt(i);
			// A row matches when it begins with an achievement's name, and the first match in id
			// order wins. When nothing matches, including a null text, the text comes back
			// unchanged.
			if (text != null && text.startsWith(achievement.progress)) {
				return achievement.progress + "|" + (achievement.achieved ? "已达成" : "未达成");
			}
		}
		return text;
	}

	/** Feedback on the player's actions: shakes the view by amountX, amountY px for frames frames. */
	public void show(int amountX, int amountY, int frames) {
		GameCanvas.shaker.shake(amountX, amountY, frames);
	}

	/** The fade into the level: its kind (the loader's fadeKind), frames run, -1 when none. */
	public int fadeKind = -1;

	public int fadeFrames;

	/** Starts the fade of the given kind; asking again for the running one lets it go on. */
	public void startFade(byte kind) {
		// Asking again for the running kind only counts a frame. Asking for kind 2 three times
		// leaves fadeKind 2 and fadeFrames 2.
		if (fadeKind == kind) {
			fadeFrames++;
			return;
		}
		fadeKind = kind;
		fadeFrames = 0;
	}
}
