package com.calretro.epvweb.server;

import mellevex.imsession.IMEnvBase;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/** The web app as web.xml joins it, in a Jetty 8 started once for the tests of this JVM, on empty data. */
class EPVWebTestServer {

	static final int PORT = 18080;

	private static Server server;

	static synchronized void start() throws Exception {
		if (server != null)
			return;
		// The folder under ROOT is emptied next, so ROOT must be set explicitly.
		if (System.getenv("ROOT") == null) // the data under ROOT is emptied: never the default one
			throw new IllegalStateException("the tests run with ROOT set to a folder of their own (mvn sets target/data)");
		try (Stream<Path> old = Files.walk(Paths.get(IMEnvBase.getEnv("ROOT")))) {
			// Reverse order deletes files before their folders, since a folder that is not empty
			// is not deleted.
			old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (NoSuchFileException e) {
			// a first run
		}
		server = new Server(PORT);
		WebAppContext app = new WebAppContext("src/main/webapp", "/EPVWeb");
		// Classes come from the test JVM first, so EPVWebServiceImpl.docs read by the tests is the
		// servlet's own.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
	}
}
