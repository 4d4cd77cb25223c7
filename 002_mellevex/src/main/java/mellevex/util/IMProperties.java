package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** Key/value records in ".rec" files (the Properties text format). */
public class IMProperties extends Properties {

	private static final long serialVersionUID = 1L;

	/** Replaces the content by the file's; a missing or unreadable file leaves it empty. */
	public void recRead(String file) {
		clear();
		try (InputStream in = new FileInputStream(file)) {
			load(in);
		} catch (IOException e) {
			Helper.DEBUG("recRead " + file + ": " + e.getMessage());
		}
	}

	/** recRead(file); flags are the reader's options (the callers pass 2), the format is the same for all of them. */
	public void recRead(String file, int flags) {
		recRead(file);
	}

	/** Replaces the content by the stream's; flags as for recRead. */
	public void recLoad(InputStream in, int flags) throws IOException {
		clear();
		load(in);
	}

	/** Writes the file, with the folders it needs. */
	public void recWrite(String file) {
		new File(file).getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			store(out, null);
		} catch (IOException e) {
			Helper.ERRORLOG("recWrite " + file + ": " + e.getMessage());
		}
	}

}
