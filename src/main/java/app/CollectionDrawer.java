/*
 * Loads the four speech-bubble corner images once, the first time the class is used, into a shared
 * static array indexed by corner.
 */
package app;

import platform.ui.graphics.Image;

/** The four corner pieces of the speech-bubble frame: top-left, bottom-left, top-right, bottom-right. */
public final class CollectionDrawer {

	/** Corner images bubble0..bubble3 (an element is null when its image is missing). */
	public static Image[] images = new Image[4];

	static {
		for (int i = 0; i < images.length; i++) {
			images[i] = GameUtil.loadImage("bubble" + i);
		}
	}
}
