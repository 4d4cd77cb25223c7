/*
 * Answers one user's preference lookups from a saved record, falling back to defaults loaded once
 * per class from a bundled resource; load reads the record, and changes made by setPreference
 * persist only after save.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** A user's preferences, in USERS_DATA/<user>/preferences.rec over the defaults shipped in UserPreferences.properties. */
public class UserPreferences {

	private static final Properties DEFAULTS = new Properties();

	static {
		try (InputStream in = UserPreferences.class.getResourceAsStream("UserPreferences.properties")) {
			DEFAULTS.load(in);
		} catch (IOException e) {
			Helper.ERRORLOG("UserPreferences defaults: " + e.getMessage());
		}
	}

	private final String file;
	private final IMProperties prefs = new IMProperties();

	public UserPreferences(String user) {
		file = IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/preferences.rec";
	}

	public void load() {
		prefs.recRead(file);
	}

	public void save() {
		prefs.recWrite(file);
	}

	public String getPreference(String key) {
		// A key stored in the record wins; otherwise the bundled default is used, and a key found
		// in neither raises an exception instead of returning null.
		String value = prefs.getProperty(key, DEFAULTS.getProperty(key));
		if (value == null)
			throw new IllegalArgumentException("unknown preference: " + key);
		return value;
	}

	public void setPreference(String key, String value) {
		prefs.setProperty(key, value);
	}

}
