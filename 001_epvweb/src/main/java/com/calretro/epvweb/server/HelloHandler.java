/*
 * Jetty handler that answers each request it receives with HTML chosen by the ending of the
 * request path. It sets status 200 and marks the request handled before writing. A path ending in
 * /wstest.html gets a streaming-socket probe page, /wsdud.html a one-line script, /comeBack.html a
 * script that steps back in history, and any other path a Hello World heading.
 */
package com.calretro.epvweb.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

class HelloHandler extends AbstractHandler {

	/**
	 * The probe page opens a WebSocket to its own host, using wss when the page came over https
	 * and ws otherwise, and sends "t" once the socket is open. On the first reply it alerts
	 * success and goes back two history entries. MyWebSocketHandler answers "t" with a pong.
	 */
	String strWSTest =
		"<html><head><title>streaming socket diagnostics</title></head>"+
		"<body>testing streaming socket..."+
		"<script type=\"text/javascript\">"+
		"\tif (!window.WebSocket)"+
		"\t\talert('WebSocket not supported by this browser');"+
		"\tvar _ws = null;"+
		"\tvar wsUrl;"+
		"\tif(window.location.protocol=='https:')"+
		"\t\twsUrl = 'wss:' + '//' + window.location.host;"+
		"\telse "+
		"\t\twsUrl = 'ws:' + '//' + window.location.host;"+
		"\tfunction _connect(wsurl) {"+
		"\t\t_ws = new WebSocket(wsurl);"+
		"\t\t_ws.binaryType = 'arraybuffer';"+
		"\t\t_ws.onopen = _onopen;"+
		"\t\t_ws.onmessage = _onmessage;"+
		"\t\t_ws.onclose = _onclose;"+
		"\t\t_ws.onerror = _onerror;"+
		"\t}"+
		"\tfunction _onopen () {"+
		"\t\t\t"+
		"\t\t_send('t');"+
		"\t}"+
		"\tfunction _onmessage(m) {"+
		"\t\talert('Streaming socket connection successful.\\nPlease try opening the Webviewer again.');   history.go(-2);"+
		"\t}"+
		"\tfunction _onclose(m) {"+
		"\t\tthis._ws = null;"+
		"\t}"+
		"\tfunction _onerror(e) {"+
		"\t\talert(e.message);"+
		"\t}"+
		"\tfunction _send(message) {"+
		"\t\tif (_ws)"+
		"\t\t\tthis._ws.send(message);"+
		"\t}"+
		"\t_connect(wsUrl);"+
		"</script></body></html>";
	String strScriptDud = 
          "var ws_dud='ws_dud';";
  
  public void handle(String target,
                     Request baseRequest,
                     HttpServletRequest request,
                     HttpServletResponse response) 
                         throws IOException, ServletException
  {
      response.setContentType("text/html;charset=utf-8");
      response.setStatus(HttpServletResponse.SC_OK);
      baseRequest.setHandled(true);
    if (request.getRequestURI().endsWith("/wstest.html"))
      response.getWriter().println(strWSTest);
    else if (request.getRequestURI().endsWith("/wsdud.html"))
        response.getWriter().println(strScriptDud);
    else if (request.getRequestURI().endsWith("/comeBack.html"))
        response.getWriter().println("<script>history.back();</script>");
    else
      response.getWriter().println("<h1>Hello World</h1>");
  }
}
