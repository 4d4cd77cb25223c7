package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The repositories: a study's folder is <repository>/<study UID>. A repository's repository.cfg may spread it over mounts
 * (mountPoints: folders under it separated by '\') and set its fill limits in percent, each mount's repositorypart.cfg its own.
 */
public class RepositoryHandler {

	public static final String DATA = IMEnvBase.getEnv("REPOSITORY_DICOM_DATA");
	public static final String PROCESSED = IMEnvBase.getEnv("REPOSITORY_PROCESSED");

	/** The study's folder in the repository, made when create is set. */
	public static String createDirectory(String repository, String styiuid, boolean create) {
		File dir = new File(repository, styiuid);
		if (create)
			dir.mkdirs();
		return dir.getPath();
	}

	/** The study's folder in the repository, or null when it has none. */
	public static String getLocation(String repository, String styiuid) {
		File dir = new File(repository, styiuid);
		return dir.isDirectory() ? dir.getPath() : null;
	}

	private static final int REMIND = 1;
	private static final int WARN = 2;
	private static final int WARN2 = 4;
	private static final int WARN3 = 8;
	private static final int SWITCH = 16;
	private static final int CANNOTMOVE = 32;
	private static final int FULL = 64;
	private static final int INCOMPLETE = 128;
	private static final int MISSING = 256;

	private final String repository;
	private final IMProperties cfg = new IMProperties();

	public RepositoryHandler(String repositoryPath) {
		repository = repositoryPath;
		try {
			// mountPoints holds backslashes, which the properties format would take for escapes
			cfg.recLoad(new ByteArrayInputStream(Helper.replace(Helper.readTextFile(repository + "/repository.cfg"), "\\", "\\\\")
				.getBytes()), 2);
		} catch (IOException e) {
			Helper.DEBUG("RepositoryHandler " + repository, e.getMessage());
		}
	}

	/** the folders of the repository's mounts, or the repository itself when it has none */
	public List<String> getMounts() {
		List<String> mounts = new ArrayList<String>();
		for (StringTokenizer t = new StringTokenizer(cfg.getProperty("mountPoints", ""), "\\"); t.hasMoreTokens();)
			mounts.add(repository + "/" + t.nextToken().trim());
		if (mounts.isEmpty())
			mounts.add(repository);
		return mounts;
	}

	/** the limit of a mount: its repositorypart.cfg's, else the repository's, else def; a value that is no number is passed over */
	private float limit(IMProperties part, String key, float def) {
		return number(part, key, number(cfg, key, def));
	}

	private static float number(IMProperties p, String key, float def) {
		try {
			return RepositoryValidator.getFloatValue(p, key, def);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * The fill state as bit flags: MISSING (no repository folder), INCOMPLETE (a mount folder is missing), FULL / SWITCH (every
	 * mount is at its fullLimit / switchLimit), CANNOTMOVE (a mount is at its moveLimit and no other is under its switchLimit),
	 * WARN3, WARN2, WARN, REMIND (the emptiest mount is at warn3Limit, warn2Limit, warnLimit, remindLimit).
	 */
	public int getRepositoryStatus() {
		if (!new File(repository).isDirectory())
			return MISSING;
		int status = FULL | SWITCH, moving = 0, switchable = 0;
		float least = 100;
		for (String mount : getMounts()) {
			File m = new File(mount);
			if (!m.isDirectory()) {
				status |= INCOMPLETE;
				continue;
			}
			IMProperties part = new IMProperties();
			part.recRead(mount + "/repositorypart.cfg", 2);
			float used = m.getTotalSpace() == 0 ? 100 : (m.getTotalSpace() - m.getUsableSpace()) * 100f / m.getTotalSpace();
			least = Math.min(least, used);
			if (used < limit(part, "fullLimit", 94))
				status &= ~FULL;
			if (used < limit(part, "switchLimit", 93)) {
				status &= ~SWITCH;
				switchable++;
			}
			if (used >= limit(part, "moveLimit", 99))
				moving++;
		}
		if (moving > 0 && switchable == 0)
			status |= CANNOTMOVE;
		String[] warnings = { "warn3Limit", "warn2Limit", "warnLimit", "remindLimit" };
		float[] defaults = { 92, 91, 90, 80 };
		int[] flags = { WARN3, WARN2, WARN, REMIND };
		for (int i = 0; i < warnings.length; i++)
			if (least >= limit(cfg, warnings[i], defaults[i]))
				status |= flags[i];
		return status;
	}

}
