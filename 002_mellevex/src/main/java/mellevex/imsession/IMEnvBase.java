package mellevex.imsession;

import mellevex.util.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings: the process environment, else imenv.properties shipped beside this class.
 * A value may name other settings or system properties as ${KEY}.
 */
public class IMEnvBase {

	private static final Properties DEFAULTS = new Properties();

	static {
		try (InputStream in = IMEnvBase.class.getResourceAsStream("imenv.properties")) {
			DEFAULTS.load(in);
		} catch (IOException e) {
			Helper.ERRORLOG("imenv.properties: " + e.getMessage());
		}
	}

	public static String getEnv(String key) {
		String value = System.getenv(key);
		if (value == null)
			value = DEFAULTS.getProperty(key, System.getProperty(key));
		if (value == null)
			return null;
		int start;
		// Expansion is recursive: "${ROOT}/conf" with ROOT=/srv gives "/srv/conf". An unknown key
		// becomes empty, and an unclosed "${" stays as it is.
		while ((start = value.indexOf("${")) >= 0) {
			int end = value.indexOf('}', start);
			if (end < 0)
				break;
			String inner = getEnv(value.substring(start + 2, end));
			value = value.substring(0, start) + (inner == null ? "" : inner) + value.substring(end + 1);
		}
		return value;
	}

}
