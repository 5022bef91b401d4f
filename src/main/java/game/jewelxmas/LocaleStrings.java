/*
 * Holds UI strings loaded from an asset properties file and looks them up by id.
 */
package game.jewelxmas;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Properties;

public class LocaleStrings {
	private static Properties strings = new Properties();
	
	public static String getString(String id) {
		if (strings.containsKey(id)) {
			return (String)strings.get(id);
		} else {
			return "_NO_STRING_";
		}
	}
	
	public static boolean loadLocale(int locale, Context context) {
		AssetManager am = context.getAssets();
		// Locale 1 picks engstr.properties, and any other value picks russtr.properties.
		String localeFile = "loc/" + (locale == 1 ? "engstr.properties" : "russtr.properties");
		try (InputStream is = am.open(localeFile);
				InputStreamReader reader = new InputStreamReader(is, Charset.forName("UTF-8"))) {
			// Reads through a UTF-8 reader. load adds to the shared table, so keys absent from the
			// new file keep their earlier values.
			strings.load(reader);
			return true;
		} catch (Exception e) {
			GameState.logError(e);
		}
		return false;
	}
}
