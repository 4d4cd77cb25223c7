package com.calretro.epvweb.server;

import com.calretro.epvweb.client.EPVWebService;
import com.calretro.epvweb.server.ima.ERImaParser;
import com.calretro.epvweb.shared.EPVUserData;
import com.calretro.epvweb.shared.ima.ERIma;

import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;

import org.eclipse.jetty.server.Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The one servlet of the web app: it serves every RPC interface of the viewer at /epvweb/epv, the study XML and the
 * HTTP image stream to GETs of the same URL, and starts the image streaming server (WebSocket) on JETTY_PORT.
 */
public class EPVWebServiceImpl extends EPVHangingServiceImpl implements EPVWebService {

	private static final long serialVersionUID = 1L;

	static final String KEY_IMAGE = "keyImage";

	/** the studies loaded for streaming, until their stream is done */
	public static final List<ERDocServer> docs = new CopyOnWriteArrayList<ERDocServer>();

	private Server streaming;

	@Override
	public void init() throws ServletException {
		super.init();
		// A missing or non-numeric JETTY_PORT throws NumberFormatException, and init fails.
		streaming = new Server(Integer.parseInt(IMEnvBase.getEnv("JETTY_PORT")));
		MyWebSocketHandler ws = new MyWebSocketHandler();
		ws.setHandler(new HelloHandler());
		streaming.setHandler(ws);
		try {
			streaming.start();
		} catch (Exception e) {
			// A streaming server that cannot start fails the servlet's init.
			throw new ServletException("streaming server", e);
		}
	}

	@Override
	public void destroy() {
		try {
			streaming.stop();
		} catch (Exception e) {
			Helper.ERRORLOG("streaming server: " + e);
		}
		// Docs still waiting for a stream are dropped along with the servlet.
		docs.clear();
		super.destroy();
	}

	@Override
	public EPVUserData getUserData(String browser) {
		EPVUserData data = new EPVUserData();
		data.settings = loadSettings("USER_DEFAULT");
		data.list = getLayoutsList();
		data.monitors = getSetup(browser);
		data.hanging = getLayout("COMPUTER_DEFAULT");
		return data;
	}

	@Override
	public ArrayList<ERIma> getIma(String imageId) {
		return ERImaParser.getIma(imageId);
	}

	@Override
	public float[] getImageLightData(String frameRequest, String studyUID, float[] pts) {
		return StudyToolbox.getImageLightDataStatic(getCurrentSession(), frameRequest, studyUID, pts);
	}

	// the key image the caller's next study load is limited to; null leaves key-image mode
	@Override
	public void setImageLimit(String keyImage) {
		// Kept per session until the next loadStudy takes it and removes it.
		getThreadLocalRequest().getSession().setAttribute(KEY_IMAGE, keyImage);
	}

	@Override
	public String getStudyDescriptor(String studyUID, String userName) {
		HttpServletRequest request = getThreadLocalRequest();
		try {
			return loadStudy(studyUID, request.getRequestURL().toString(), request.getSession());
		} catch (Exception e) {
			Helper.ERRORLOG("getStudyDescriptor " + studyUID + ": " + e);
			// Only the message is passed on. The full exception is logged above.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	@Override
	public void test(String sImage, String sSeries, String sTest) {
		Helper.DEBUG("test: " + sImage + " " + sSeries + " " + sTest);
	}

	// ?cStudy=<UID>: the study XML; with RefererHost: its image stream; ?cKC=true leaves key-image mode
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/plain;charset=UTF-8");
		// Any value of cKC counts, and it is checked before cStudy. A request with only cKC gets
		// the answer "keyimagemodeoff".
		if (request.getParameter("cKC") != null)
			request.getSession().removeAttribute(KEY_IMAGE);
		String uid = request.getParameter("cStudy");
		if (uid == null) {
			response.getWriter().print("keyimagemodeoff");
			return;
		}
		String user;
		try {
			user = versionAdapter.checkSession(request, response);
		} catch (Exception e) {
			throw new ServletException(e);
		}
		// With no session user, the answer is 401 before any study is loaded or streamed.
		if (user == null) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		if (request.getParameter("RefererHost") != null) {
			stream(uid, response);
			return;
		}
		String url = request.getRequestURL() + "?" + request.getQueryString();
		try {
			String xml = loadStudy(uid, url, request.getSession());
			response.setHeader("ThisUrl", url);
			response.setHeader("ParentSession", user);
			response.getWriter().print(xml);
		} catch (Exception e) {
			Helper.ERRORLOG("study " + uid + ": " + e);
			response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
		}
	}

	// the study's XML; its images (only the key image, when one is set) wait in a doc for the stream to ask for them
	private String loadStudy(String uid, String url, HttpSession session) throws Exception {
		String xml = StudyToolbox.getStudyDescriptionXML(uid, url, IMEnvBase.getEnv("TMP"));
		ERDocServer doc = new ERDocServer();
		new ERParserServer(doc, url).parse(xml);
		if (doc.NumStudies() > 0) {
			doc.GetStudy(0).InitAllImages((String) session.getAttribute(KEY_IMAGE));
			session.removeAttribute(KEY_IMAGE); // used: a later load streams every image
			doc.GetStudy(0).ReadjustImgPriorities(-1, -1);
			// The loop iterates over a snapshot of the copy-on-write list, so removing inside it
			// does not throw.
			for (ERDocServer old : docs)
				if (old.Unconnected() && old.timeStamp.Elapsed() > 60000) // no stream took it for a minute
					docs.remove(old);
			docs.add(0, doc); // the newest first: a stream takes the doc of its own load
		}
		return xml;
	}

	// the blocks of a loaded study over this response; there is no 'r' over HTTP, each slot is freed here
	private void stream(String uid, HttpServletResponse response) throws IOException {
		// This first test is a cheap filter. It is repeated under the doc's lock.
		for (ERDocServer doc : docs)
			if (doc.Unconnected() && doc.GetStudy(0).GetStudyUID().equals(uid)) {
				synchronized (doc) { // the check and the binding in one step: no two streams take one doc
					if (!doc.Unconnected())
						continue;
					doc.SetHttpStream(response.getWriter());
				}
				synchronized (doc.sch) {
					// Every block is written in this request, under the scheduler's lock, until
					// the scheduler is empty. Then the doc leaves the list.
					doc.sch.StartNextTask();
					while (!doc.sch.IsEmpty())
						doc.sch.ScratchOne();
				}
				docs.remove(doc);
				return;
			}
		// No unclaimed doc of this study was found, so the answer is 404.
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

}
