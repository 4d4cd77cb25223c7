package com.calretro.epvweb.client;

import com.calretro.epvweb.epvlib.erbase.ERArray;
import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERSeries;
import com.calretro.epvweb.epvlib.erbase.ERStudy;
import com.calretro.epvweb.epvlib.jvol.JTextureBlock;
import com.calretro.epvweb.epvlib.view.ERTileView;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.Window;
import com.googlecode.gwtgl.array.ArrayBuffer;

/**
 * Client-side study: splits its source URL into protocol, server, port and query, and streams
 * image blocks over a WebSocket, falling back to HTTP.
 */
public class ERStudyClient extends ERStudy
{
	//DICOM attributes
	String 		 m_strPatientDOB;
	/**
	 * Display text built by SetStudyParams, not the raw DICOM values.
	 */
	String 		 m_strPatientSex;
	String 		 m_strPatientAge; 
	String 		 m_strAccn;
	String 		 m_strDescription;
	
	public String m_strProtocol;
	public String m_strServer;
	public String m_strPort;
	public String m_strParams;
	public String m_strWSPort;
	public String m_strWSSPort;
	
	
	public ERStudyClient(ERDoc pDoc, String strURL)
	{
		super(pDoc, strURL);
		
		m_strProtocol = "http";
		m_strPort = "80";

		// strURL must start with "http"; these four characters are skipped without a check.
		int nFind = "http".length(); 
		if(strURL.equals("dud")) strURL = Window.Location.getHref(); // "dud": this server
		String strAddr = strURL.substring(nFind, strURL.length());
		
		//http:// or https://
		int nHTTPS = strAddr.indexOf("://");
		if(nHTTPS > 0) {
			m_strProtocol += "s";
		}
		strAddr = strAddr.substring(nHTTPS + 3);	//find server name:

		nFind = strAddr.indexOf(":");	//find port
		int nFindSlash = strAddr.indexOf("/");	//find directory
		// A colon is a port separator only before the first slash, so colons in the path or query
		// are ignored. The example gives server "host", port "8443" and params "/app?x=1".
		if(nFind > 0 && nFind < nFindSlash)
		{
			m_strServer = strAddr.substring(0, nFind);
			m_strPort = strAddr.substring(nFind+1, nFindSlash);
			m_strParams = strAddr.substring(nFindSlash, strAddr.length());
		}
		else if(nFindSlash > 0)
		{
			m_strServer = strAddr.substring(0, nFindSlash);
			m_strParams = strAddr.substring(nFindSlash, strAddr.length());
		}
		else
		{
			// With no slash, the remainder is the server and the path defaults to "/".
			m_strServer = strAddr;
			m_strParams = "/";
		}
		
		// keep only the query part of the parameters, if there is one
		nFind = m_strParams.indexOf("?");
		// "/app?x=1" becomes "?x=1"; without a "?", the whole path is kept.
		if(nFind > 0){
			m_strParams = m_strParams.substring(nFind);
		}
	}

	@Override
	public boolean InitFromXML(String pstr)
	{
		ERStudyXMLParserGWT sxml = new ERStudyXMLParserGWT(this);

		if(sxml.parse(pstr) == true)
		{
			String sPriorityList = null;
			// Streaming starts only after the images are set up, because BlockReceived drops
			// blocks whose series or image cannot be found.
			InitAllImages(sPriorityList);

			// Initiate the first phase of streaming service.
			StartImageStreaming();

			// Execute the thumbnail readjustment to ensure that the preloading of
			// thumbnails is configured correctly by the priority manager for
			// streaming.
			ReadjustImgPriorities(-1, -1);
			status = 2;

			return true;
		}
		else
		{
			// Without any parsed series the file is either completely corrupt or
			// empty and is therefore marked as initiated.
			if (NumSeries() == 0)
			{
				status = 2;
			}
		}
		
		// A failed parse returns false even when status was set to 2 for an empty study.
		return false;
	}

	@Override
	public ERSeries SeriesFactory(String strUID, String strDesc, String strMod) { return new ERSeriesClient(strUID, strDesc, strMod); }

	@Override
	public void SetStudyParams(
		String strUID, String strSID, String strName, String strDate, boolean bLocal,
		String strDOB, String strAge, String strSex, String strAccn, String strDescription)
	{
		super.SetStudyParams(strUID, strSID, strName, strDate, bLocal, 
				strDOB, strAge, strSex, strAccn, strDescription);
		
		//for thumbnail list text
		m_strPatientAge = "";
		if(strAge != null){
			int nAge = -1;
			try{
				// DICOM ages are three digits plus a unit, e.g. "045Y" gives "(45 <year_plural>
				// <old>)". A string shorter than three characters, or one that is not numeric, is
				// caught here and leaves nAge at -1.
				nAge = Integer.parseInt(strAge.substring(0, 3));
			} catch(Exception e){}
			if(nAge >= 0 && strAge.length() == 4)
			{
				String strAppend = "";
				// Counts 0 and 1 take the singular. A unit letter other than Y, M, W or D leaves
				// the age empty.
				if(strAge.charAt(3) == 'Y')
					strAppend = " " + (nAge > 1 ? ERStringResource.year_plural() : ERStringResource.year());
				if(strAge.charAt(3) == 'M')
					strAppend = " " + (nAge > 1 ? ERStringResource.month_plural() : ERStringResource.month());
				if(strAge.charAt(3) == 'W')
					strAppend = " " + (nAge > 1 ? ERStringResource.week_plural() : ERStringResource.week());
				if(strAge.charAt(3) == 'D')
					strAppend = " " + (nAge > 1 ? ERStringResource.day_plural() : ERStringResource.day());
				if(!strAppend.isEmpty()){
					strAppend += " " + ERStringResource.old();
					m_strPatientAge = "(" + Integer.toString(nAge) + strAppend + ")";
				}
			}
		}
		// "F" and "M" get localized words, and any other non-empty code follows the SEX label.
		// Null or empty gives "".
		m_strPatientSex = "";
		if(strSex != null && (strSex.compareTo("F") == 0))
			m_strPatientSex = ERStringResource.female();
		if(strSex != null && (strSex.compareTo("M") == 0))
			m_strPatientSex = ERStringResource.male();
		if(m_strPatientSex.isEmpty() && strSex != null && !strSex.isEmpty())
			m_strPatientSex = ERStringResource.sex() + ": " + strSex;
	}
	
	//streaming stuff
	public static void BlockReceived(ERStudyClient pStudy, int nSeries, int nImage, int nChunk, ArrayBuffer arrayBuffer, String base64)
	{
		// A null study, or a missing series, image or block descriptor, drops the block silently.
		// Images must be ERImageGL, or the cast throws.
		if(pStudy != null){
			ERSeries ser = pStudy.GetSeries(nSeries);
			if(ser != null){
				ERImageGL img = (ERImageGL)ser.GetImage(nImage);
				if(img != null)
				{
					// chunk numbers below -99 address the thumbnail
					if(nChunk < -99){
						img = (ERImageGL)img.GetThumbnail();
						// -100 maps to thumbnail chunk 0, and -103 to chunk 3.
						nChunk = -1 * nChunk - 100;
					}
					JTextureBlock tb = img.GetBlockDescriptor(nChunk);
					if(tb != null)
					{
						ERTileView.dbg = "Receiving image data...";
						if(arrayBuffer != null){
							// pData2 records the form of pData: 0 for an ArrayBuffer, 1 for base64
							// text. If both are given, the ArrayBuffer wins.
							tb.pData = arrayBuffer;
							tb.pData2 = 0;
						} else if(base64 != null){
							tb.pData = base64;
							tb.pData2 = 1;
						}
						// pData is checked after assignment, so with neither payload the block is
						// reported only if it already held data. status is set before
						// BlockDownloaded sees the block.
						if(tb.pData != null){
							tb.status = 2;
							img.BlockDownloaded(tb.ordinal);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Same routing as the static overload, without the null-study check.
	 */
	public void BlockReceived(int nSeries, int nImage, int nChunk, ArrayBuffer arrayBuffer, String base64)
	{
		ERSeries ser = GetSeries(nSeries);
		if(ser != null){
			ERImageGL img = (ERImageGL)ser.GetImage(nImage);
			if(img != null)
			{
				if(nChunk < -99){
					img = (ERImageGL)img.GetThumbnail();
					nChunk = -1 * nChunk - 100;
				}
				JTextureBlock tb = img.GetBlockDescriptor(nChunk);
				if(tb != null)
				{
					ERTileView.dbg = "Receiving image data...";
					if(arrayBuffer != null){
						tb.pData = arrayBuffer;
						tb.pData2 = 0;
					} else if(base64 != null){
						tb.pData = base64;
						tb.pData2 = 1;
					}
					if(tb.pData != null){
						tb.status = 2;
						img.BlockDownloaded(tb.ordinal);
					}
				}
			}
		}
	}
	
	// a block streamed to ERStudy.WSProcessImageBlock; the server pumps the next one on 'r'
	@Override
	public void BlockReceived(int nSeries, int nImage, int nChunk, String base64)
	{
		BlockReceived(nSeries, nImage, nChunk, null, base64);
		// The acknowledgement is sent even when the block was dropped. Nothing is sent while no
		// socket is open.
		if(webSocket != null) WebSocketSend(webSocket, "r");
	}
	
	@Override public String GetPatientAge() { return m_strPatientAge; }
	@Override public String GetPatientSex() { return m_strPatientSex; }
	
	/**
	 * Holds only the latest unsent priority message; a newer one replaces it.
	 */
	String pendingMsg = null;
	
	String GetPendingMsg(boolean bForURLParam)
	{
		String ret = pendingMsg;
		// Returns "o" when nothing is pending. In the URL form, commas become underscores:
		// "s3|0,9" gives "s3|0_9". Reading clears the message.
		if(ret == null) return "o";
		if(bForURLParam) ret = ret.replace(',', '_');
		pendingMsg = null;
		return ret;
	}
	
	public static void SocketOpened(ERStudyClient pStudy, JavaScriptObject ws)
	{
		// ConnectToStreamingSocket sends the key before calling this, so a pending message always
		// follows the key.
		EPVWebViewer.jsConsoleLog("Socket opened!");
		pStudy.webSocket = ws;
		if(pStudy.pendingMsg != null)
			pStudy.WebSocketSend(ws, pStudy.pendingMsg);
		pStudy.pendingMsg = null;
	}

	public static void SocketError(ERStudyClient pStudy, int test_count){
		// testCount starts at 0 and rises after each error, so HTTP streaming is started on each
		// of the first five errors.
		if(test_count <= 4){
			EPVWebViewer.jsConsoleLog("Streaming over websockets failed.");
			pStudy.StartStreamingHTTP();
		}
		EPVWebViewer.jsConsoleLog("Testcount 4 exceded");
	}

	public native void WebSocketSend(JavaScriptObject socket, String msg)
	/*-{
		socket.send(msg);
	}-*/;
	
	/**
	 * The key is appended to the URL and also sent as the first message. Without WebSocket
	 * support, the error path runs once with count 0 and starts HTTP streaming.
	 */
	public native void ConnectToStreamingSocket(ERStudy study, String key, String url)
	/*-{
		var testCount = 0;
		var callback = function(data) {
			data.target.send(key);
			@com.calretro.epvweb.client.ERStudyClient::SocketOpened(Lcom/calretro/epvweb/client/ERStudyClient;Lcom/google/gwt/core/client/JavaScriptObject;)(study, data.target);
		};
		var errorCall = function(data) {
			@com.calretro.epvweb.client.ERStudyClient::SocketError(Lcom/calretro/epvweb/client/ERStudyClient;I)(study, testCount);
			testCount++;
		};
		var msgCall = function(data) {
			study.@com.calretro.epvweb.epvlib.erbase.ERStudy::WSProcessImageBlock(Ljava/lang/String;)(data.data);
		};
		url = url + key;
		if ("WebSocket" in $wnd) {
			var ws = new WebSocket(url);
			ws.onerror = errorCall;
			ws.onopen = callback;
			ws.onmessage = msgCall;
		}
		else {
			alert("WebSocket NOT supported by your Browser!");
			errorCall(null);
		}
	}-*/;
	
	/**
	 * Returns the WebSocket port from the client bootstrap data, or 8080 when it is not set.
	 */
	public static native int getJettyPort()
	/*-{
		var boot = $wnd.erClientBoot;
		if (boot && boot.jettyPort) {
			return boot.jettyPort;
		}
		return 8080;
	}-*/;
	
	/**
	 * Returns the secure WebSocket port from the client bootstrap data, or 8080 when it is not set.
	 */
	public static native int getJettyPortSecure()
	/*-{
		var boot = $wnd.erClientBoot;
		if (boot && boot.jettyPortSecure) {
			return boot.jettyPortSecure;
		}
		return 8080;
	}-*/;

	@Deprecated
	public native void DownloadOverHTTP(String url, ERStudy study, int tries)
	/*-{
		if (tries > 9) {
			return;
		}
		if (url == null || url == '')
			return;
		if (!window.XMLHttpRequest) {
			alert("Your browser doesn't support websocket or http download.");
			$wnd.erache = null;
			return;
		}
		var xhr = new XMLHttpRequest();
		xhr.open("GET", url, true);
		xhr.onprogress = function(e) {
			study.@com.calretro.epvweb.epvlib.erbase.ERStudy::WSProcessImageBlock(Ljava/lang/String;)(xhr.responseText);
		};
		xhr.send(null);
	}-*/;

	/**
	 * A testCount above 9 does nothing. The request is aborted after 6000 ms unless a progress
	 * event arrives while loading. responseText grows with each event, so WSProcessImageBlock
	 * receives everything received so far each time.
	 */
	public native void DownloadOverHTTP2(String url, ERStudyClient study, String uid, int testCount)
	/*-{
		var xhrStream;
		if (testCount > 9) {
			return;
		}
		if (url == null || url == '')
			return;
		if (!window.XMLHttpRequest) {
			alert("Your browser doesn't support websocket or http download.");
			$wnd.erache = null;
			return;
		}
		try {
			xhrStream = new XMLHttpRequest();
			if (!$wnd.erache) {
				$wnd.erache = Object();
			}
		} catch (e) {
			alert("Your browser doesn't support websocket or http download.");
			$wnd.erache = null;
			return;
		}
		xhrStream.open("GET", url, true);  // asynchronous
		// abort the request if the stream has not started loading in time
		var timeout = setTimeout(function() { xhrStream.abort(); }, 6000);
		xhrStream.onprogress = function(e) {
			if (xhrStream.readyState == 3) {
				clearTimeout(timeout);
			}
			study.@com.calretro.epvweb.epvlib.erbase.ERStudy::WSProcessImageBlock(Ljava/lang/String;)(xhrStream.responseText);
		};
		xhrStream.onerror = function() {
			clearTimeout(timeout);
			alert("Your browser doesn't support websocket or http download.");
			$wnd.erache = null;
			study.@com.calretro.epvweb.epvlib.erbase.ERStudy::ReadjustImgPriorities(II)(-1, -1);
		};
		xhrStream.send(null);
	}-*/;

	/**
	 * Null until SocketOpened; until then, priority messages wait in pendingMsg.
	 */
	JavaScriptObject webSocket = null;
	
	void StartStreamingWS()
	{
		String wsurl = "";
		EPVWebViewer.jsConsoleLog("StartStreamingWS m_strURL:" + m_strURL);

		if(m_strURL.equals("dud")){ //use default server:port
			if(Window.Location.getProtocol().contains("s")){
				wsurl += "wss://";
				int port = getJettyPortSecure();
				wsurl += Window.Location.getHostName() + ":" + port + "/";
			} else {
				wsurl += "ws://";
				int port = getJettyPort();
				wsurl += Window.Location.getHostName() + ":" + port + "/";				
			}
		}
		else {
			wsurl = "ws";
			String wsport = null;
			// m_strProtocol is only "http" or "https", so a length above 4 means https.
			if(m_strProtocol.length() > 4){
				wsurl += "s";
				wsport = "" + getJettyPortSecure();
			} else {
				wsport = "" + getJettyPort();
			}
			if(wsport == null || wsport.isEmpty()){
				wsport = "" + getJettyPort();
			}
			if(wsport == null || wsport.isEmpty()){
				wsport = "8081";
			}
			EPVWebViewer.jsConsoleLog("StartStreamingWS m_strServer:" + m_strServer);
			wsurl += "://" + m_strServer + ":" + wsport + "/";
		}
		ConnectToStreamingSocket(this, "c" + GetStudyUID(), wsurl);
	}
	
	void StartStreamingHTTP()
	{
		String port = Window.Location.getPort();
		if(port != null && !port.isEmpty())
			port = ":" + port;
		String url = m_strProtocol + "://" + m_strServer;
		if(!m_strPort.equals("80"))
			url += ":" + m_strPort;
		url += "/";
		
		url += "EPVWeb/epvweb/epv";
		String param = "?cStudy=" + GetStudyUID();
		String refer = Window.Location.getProtocol() + "//" + Window.Location.getHostName();
		param += "&RefererHost=" + refer;
		url += param;
		DownloadOverHTTP2(url, this, this.GetStudyUID(), -1);
	}
	
	public void StartImageStreaming()
	{
		if(ERHostCaps.SupportWebsocket()){
			// Only synchronous exceptions fall back here; later connection errors arrive through
			// SocketError.
			try
			{
				StartStreamingWS();
			}
			catch(Exception e)
			{
				EPVWebViewer.jsConsoleLog("Error while trying to stream through websocket, switching to http.");
				StartStreamingHTTP();
			}
		}
		else
		{
			StartStreamingHTTP();
		}
	}
	
	/**
	 * The format is "s<nOrdinal>|start,end", e.g. "s3|0,9".
	 */
	public void SelectorViewPriorities(int nStart, int nEnd)
	{
		if(webSocket != null){
			String msg = "s" + nOrdinal + "|" + nStart + "," + nEnd;
			WebSocketSend(webSocket, msg);
		}
		else
			pendingMsg = "s" + nOrdinal + "|" + nStart + "," + nEnd;
	}
	
	/**
	 * The format is "i<series>,<image>", e.g. "i2,14".
	 */
	public void ImageViewPriorities(int nSeries, int nImage)
	{
		if(webSocket != null){
			String msg = "i" + nSeries + "," + nImage;
			WebSocketSend(webSocket, msg);
		}
		else
			pendingMsg = "i" + nSeries + "," + nImage;
	}
	
	@Override
	public void CombinedViewPriorities(ERArray<int[]> pseries)
	{
		// Each entry needs at least two ints. [[0,5],[2,7]] with nOrdinal 3 gives "g3|0,5,2,7",
		// and an empty list gives "g3|".
		String msg = "g" + nOrdinal + "|";
		for(int i = 0; i < pseries.size(); i++)
		{
			msg += pseries.get(i)[0] + "," + pseries.get(i)[1];
			if(i != pseries.size() - 1)
				msg += ",";
		}
		
		if(webSocket != null){
			WebSocketSend(webSocket, msg);
		}
		else
			pendingMsg = msg;
	}

}
