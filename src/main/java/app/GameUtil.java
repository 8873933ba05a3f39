package app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import platform.ui.core.Platform;
import platform.ui.graphics.Image;

/** Helpers shared by the screens: images from the assets. */
public final class GameUtil {

	/** Reads a whole asset, or returns null when it can't be read. */
	public static byte[] readAsset(String path) {
		Platform.init();
		try (InputStream in = Platform.context.getAssets().open(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			System.out.println("missing asset " + path);
			return null;
		}
	}

	/** Loads assets/&lt;name&gt;.png, or returns null when it is missing. */
	public static Image loadImage(String name) {
		byte[] data = readAsset(name + ".png");
		return data == null ? null : Image.createImage(data, data.length);
	}
}
