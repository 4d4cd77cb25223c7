package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/** The repositories: a study's folder is <repository>/<study UID>. */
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

}
