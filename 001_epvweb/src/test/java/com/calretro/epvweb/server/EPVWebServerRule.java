package com.calretro.epvweb.server;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/** The web app as web.xml joins it, in a Jetty 8 started once for the tests of this JVM. */
class EPVWebServerRule {

	static final int PORT = 18080;

	private static Server server;

	static synchronized void start() throws Exception {
		if (server != null)
			return;
		server = new Server(PORT);
		WebAppContext app = new WebAppContext("src/main/webapp", "/EPVWeb");
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
	}
}
