/*
 * Sends GWT-RPC calls over HTTP the way the generated browser client does and decodes the replies.
 * The request is built with GWT's server-side stream writer, then rearranged by toRequestFormat
 * into the client request layout. It is posted with the user's sessionid cookie plus any HTTP
 * session cookie kept from an earlier answer. An //OK reply is rearranged the same way and read
 * back with the server stream reader. A status other than 200 throws "HTTP <code>"; a 200 reply
 * without //OK throws with the reply text.
 */
package com.calretro.epvweb.server;

import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamReader;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Sends GWT-RPC calls as the browser does (the request format of a GWT client) and decodes the answer. */
class RpcClient {

	static final String URL = "http://127.0.0.1:" + EPVWebTestServer.PORT + "/EPVWeb/epvweb/epv";

	final String user;
	/**
	 * The name=value part of the last Set-Cookie answer, empty until the server first sets one; it
	 * ties one client's calls to one HTTP session.
	 */
	private String httpSession = "";

	RpcClient(String user) {
		this.user = user;
	}

	Object call(Class<?> service, String name, Object... args) throws Exception {
		// The method is matched by name and argument count only; among overloads with the same
		// count, the last one returned by getMethods is used.
		Method m = null;
		for (Method c : service.getMethods())
			if (c.getName().equals(name) && c.getParameterCount() == args.length)
				m = c;
		ServerSerializationStreamWriter w = new ServerSerializationStreamWriter(RPC.getDefaultSerializationPolicy());
		w.prepareToWrite();
		// The module base and strong name come first in a request; "HostedMode" matches the
		// X-GWT-Permutation header below.
		w.writeString("http://127.0.0.1/EPVWeb/epvweb/");
		w.writeString("HostedMode");
		w.writeString(service.getName());
		w.writeString(name);
		w.writeInt(args.length);
		for (Class<?> t : m.getParameterTypes())
			w.writeString(t == float[].class ? "[F" : t.getName());
		for (int i = 0; i < args.length; i++)
			w.serializeValue(args[i], m.getParameterTypes()[i]);
		HttpURLConnection c = open("");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
		c.setRequestProperty("X-GWT-Permutation", "HostedMode");
		try (OutputStream out = c.getOutputStream()) {
			out.write(toRequestFormat(w.toString(), "").getBytes(StandardCharsets.UTF_8));
		}
		String answer = body(c);
		if (!answer.startsWith("//OK"))
			throw new IllegalStateException(answer);
		ServerSerializationStreamReader r = new ServerSerializationStreamReader(getClass().getClassLoader(), null);
		// The text after the "//OK" prefix is the response array.
		r.prepareToRead(toRequestFormat(answer.substring(4), "0|0|")); // no module base, no strong name
		return m.getReturnType() == void.class ? null : r.deserializeValue(m.getReturnType());
	}

	/** a GET of the servlet's URL with this query, with the user's cookies */
	HttpURLConnection open(String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(URL + query).openConnection();
		// With a null user, only the session cookie (possibly empty) is sent, which is how the
		// tests call without signing in.
		c.setRequestProperty("Cookie", (user == null ? "" : "sessionid=" + user + ";") + httpSession);
		return c;
	}

	/** the answer's text; its HTTP session is kept for the next calls */
	String body(HttpURLConnection c) throws Exception {
		if (c.getResponseCode() != 200)
			throw new IllegalStateException("HTTP " + c.getResponseCode());
		String cookie = c.getHeaderField("Set-Cookie");
		if (cookie != null)
			httpSession = cookie.substring(0, cookie.indexOf(';'));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(body);
		}
		return body.toString(StandardCharsets.UTF_8);
	}

	// the server's stream "[tokens reversed, [strings], flags, version]" turned into a client's "version|flags|n|strings|head tokens|"
	static String toRequestFormat(String s, String head) {
		List<String> top = new ArrayList<String>();
		List<String> strings = new ArrayList<String>();
		StringBuilder tok = new StringBuilder();
		int depth = 0;
		for (int i = 1; i < s.length() - 1; i++) {
			char ch = s.charAt(i);
			if (ch == '"') {
				StringBuilder str = new StringBuilder();
				for (ch = s.charAt(++i); ch != '"'; ch = s.charAt(++i)) {
					if (ch == '\\') {
						ch = s.charAt(++i);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else if (ch == 'n')
							ch = '\n';
						else if (ch == 'r')
							ch = '\r';
						else if (ch == 't')
							ch = '\t';
					}
					str.append(ch);
				}
				if (depth > 0)
					strings.add(str.toString());
				else
					tok.append(str);
			} else if (ch == '[')
				depth++;
			else if (ch == ']')
				depth--;
			else if (ch == ',' && depth == 0) {
				top.add(tok.toString());
				tok.setLength(0);
			} else if (depth == 0)
				tok.append(ch);
		}
		top.add(tok.toString());
		StringBuilder out = new StringBuilder();
		out.append(top.get(top.size() - 1)).append('|').append(top.get(top.size() - 2)).append('|').append(strings.size()).append('|');
		for (String str : strings)
			out.append(str.replace("\\", "\\\\").replace("|", "\\!").replace("\0", "\\0")).append('|');
		out.append(head);
		// The last three top tokens are the string table, the flags and the version; the remaining
		// ones are walked backwards to undo the server's reversed order.
		for (int i = top.size() - 4; i >= 0; i--)
			out.append(top.get(i)).append('|');
		return out.toString();
	}
}
