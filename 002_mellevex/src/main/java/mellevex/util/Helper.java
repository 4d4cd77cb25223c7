package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;


public class Helper {

	private static final Logger LOG = Logger.getLogger("mellevex");

	public static void ERRORLOG(String msg) {
		LOG.severe(msg);
	}

	public static void ERRORLOG(String where, String msg) {
		LOG.severe(where + ": " + msg);
	}

	public static void DEBUG(String msg) {
		LOG.fine(msg);
	}

	public static String URLDecode(String s, String charset) {
		try {
			// URLDecoder also turns '+' into a space.
			return URLDecoder.decode(s, charset);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			// An unknown charset or a bad escape such as "%zz" is logged, and s comes back
			// undecoded.
			ERRORLOG("URLDecode", e.getMessage());
			return s;
		}
	}

	public static void DEBUG(String where, String msg) {
		LOG.fine(where + ": " + msg);
	}

	public static void INFOLOG(String msg) {
		LOG.info(msg);
	}

	public static String throwable2String(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static void defaultCatch(Throwable t) {
		ERRORLOG(throwable2String(t));
	}

	/** arrays and collections joined with spaces, a Throwable as its stack trace */
	public static String toString(Object o) {
		if (o instanceof Throwable)
			return throwable2String((Throwable) o);
		// Only object arrays are joined; a primitive array falls through to String.valueOf. An
		// Integer[] {1, 2} gives "1 2".
		if (o instanceof Object[])
			o = Arrays.asList((Object[]) o);
		if (o instanceof Collection) {
			StringBuilder sb = new StringBuilder();
			for (Object e : (Collection<?>) o)
				sb.append(sb.length() > 0 ? " " : "").append(e);
			return sb.toString();
		}
		// null gives "null".
		return String.valueOf(o);
	}

	public static String URLDecode(String s) {
		return URLDecode(s, "ISO-8859-1");
	}

	private static final AtomicLong COUNTER = new AtomicLong();

	public static long getCounter() {
		// Starts at 1 and never repeats within one process, across threads too.
		return COUNTER.incrementAndGet();
	}

	/** writes the text to the file; null text deletes the file */
	public static void writeTextFile(String file, String text) {
		try {
			// The parent folder must exist; failures are only logged.
			if (text == null)
				Files.deleteIfExists(Paths.get(file));
			else
				Files.write(Paths.get(file), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			ERRORLOG("writeTextFile " + file, e.getMessage());
		}
	}

	/** runs the command with envAdd (NAME=value) added to this process's environment; returns its exit code */
	public static int runCommand(String[] cmd, String[] envAdd) {
		return run(cmd, envAdd, null).getExitCode();
	}

	public static RunCommandResult runCommandEx(String[] cmd) {
		return run(cmd, null, null);
	}

	/** runs the command with input on its standard input; never null: a command that cannot start gives exit code -1 */
	public static RunCommandResult runCommandEx(String[] cmd, String input) {
		return run(cmd, null, input);
	}

	private static RunCommandResult run(String[] cmd, String[] envAdd, String input) {
		File err = null;
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd);
			// Set before envAdd, so an envAdd entry may replace it.
			pb.environment().put("CLASSPATH", classPath());
			for (int i = 0; envAdd != null && i < envAdd.length; i++)
				pb.environment().put(envAdd[i].substring(0, envAdd[i].indexOf('=')), envAdd[i].substring(envAdd[i].indexOf('=') + 1));
			// Standard error goes to a file, not a pipe, so a command filling it cannot block
			// while standard output is read.
			err = File.createTempFile("cmd", ".err");
			pb.redirectError(err);
			Process p = pb.start();
			// Standard input is closed even when there is no input, so a command reading it sees
			// the end.
			try (OutputStream in = p.getOutputStream()) {
				if (input != null)
					in.write(input.getBytes(StandardCharsets.UTF_8));
			}
			// Output is read to the end before waitFor, so a full pipe cannot stall the command.
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			int code = p.waitFor();
			String error = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
			err.delete();
			// Trailing whitespace, the final newline included, is cut from the output only.
			return new RunCommandResult(code, out.replaceAll("\\s+$", ""), error);
		} catch (IOException | InterruptedException e) {
			if (err != null)
				err.delete();
			return new RunCommandResult(-1, "", e.toString());
		}
	}

	/** the class path of this program, given to the commands it runs (the PACS tools that are java programs use it) */
	private static String classPath() {
		// Keeps the first order and drops duplicates.
		LinkedHashSet<String> cp = new LinkedHashSet<String>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
		for (ClassLoader l = Helper.class.getClassLoader(); l != null; l = l.getParent())
			if (l instanceof URLClassLoader)
				for (URL u : ((URLClassLoader) l).getURLs())
					if ("file".equals(u.getProtocol()))
						cp.add(new File(URLDecode(u.getPath().replace("+", "%2B"), "UTF-8")).getPath());
		return String.join(File.pathSeparator, cp);
	}

	public static String readTextFile(String file) throws IOException {
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}

	/** s with every occurrence of from replaced by to */
	public static String replace(String s, String from, String to) {
		// Plain text, not a regular expression.
		return s.replace(from, to);
	}

	/** the package of the tasks in a folder: its last name ("/srv/pacs/cases" -> "cases") */
	public static String convertPathForJavaTask(String path) {
		return new File(path).getName();
	}

}
