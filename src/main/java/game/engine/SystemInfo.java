package game.engine;

import android.os.Build;

/**
 * Facts about the device that the engine adapts to.
 */
public class SystemInfo {

	/** The major Android release, e.g. 2 for 2.3 or 15. */
	public static int getPlatformVersion() {
		String release = Build.VERSION.RELEASE.replaceAll("[^0-9.].*", "");
		try {
			return Integer.parseInt(release.split("\\.")[0]);
		} catch (NumberFormatException e) {
			return Build.VERSION.SDK_INT;
		}
	}
}
