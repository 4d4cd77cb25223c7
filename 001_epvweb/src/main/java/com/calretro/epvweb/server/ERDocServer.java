package com.calretro.epvweb.server;

import com.calretro.epvweb.epvlib.erbase.ERArray;
import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERTimeStamp;

import mellevex.util.Helper;

import org.eclipse.jetty.websocket.WebSocket;

import java.io.IOException;
import java.io.Writer;
import java.util.Base64;

/**
 * A study loaded for streaming: its images' blocks are pumped to the one WebSocket connection or HTTP response bound
 * to it, each as the text "<series>,<image>,<chunk>:<base64 of the raw tile>\n" (ERStudy.WSProcessImageBlock).
 */
public class ERDocServer extends ERDoc {

	public final ERPumpScheduler sch = new ERPumpScheduler(10, this); // blocks in flight without an 'r'
	public final ERTimeStamp timeStamp = new ERTimeStamp();

	private WebSocket.Connection connection;
	private Writer httpStream;

	public boolean Unconnected() {
		return connection == null && httpStream == null;
	}

	public boolean WSConnected(WebSocket.Connection c) {
		return c != null && c == connection;
	}

	public void SetWSConnection(WebSocket.Connection c) {
		connection = c;
	}

	void SetHttpStream(Writer w) {
		httpStream = w;
	}

	// "i<series>,<image>", "s<study>|<from>,<to>", "g<study>|s0,i0,s1,i1,..."; the study index is the client's, this doc holds one
	public void PrioirtyMod(String msg, char sep) {
		int from = 1;
		if (msg.charAt(0) != 'i')
			from = msg.indexOf('|') + 1;
		String[] v = msg.substring(from).split(String.valueOf(sep));
		synchronized (sch) {
			switch (msg.charAt(0)) {
			case 'i':
				ImageViewPriorities(0, Integer.parseInt(v[0]), Integer.parseInt(v[1]));
				break;
			case 's':
				SelectorViewPriorities(0, Integer.parseInt(v[0]), Integer.parseInt(v[1]));
				break;
			case 'g':
				ERArray<int[]> p = new ERArray<int[]>();
				for (int k = 0; k + 1 < v.length; k += 2)
					p.add(new int[] {0, Integer.parseInt(v[k]), Integer.parseInt(v[k + 1])});
				CombinedViewPriorities(p);
				break;
			}
		}
	}

	public void PushBlock(String header, byte[] data) {
		if (data == null || data.length == 0) { // nothing to send: no 'r' will free the slot
			sch.ScratchOne();
			return;
		}
		String block = header + ":" + Base64.getEncoder().encodeToString(data) + "\n";
		try {
			if (connection != null)
				connection.sendMessage(block);
			else {
				httpStream.write(block);
				httpStream.flush();
			}
		} catch (IOException e) {
			Helper.ERRORLOG("ERDocServer", "PushBlock " + header + ": " + e.getMessage());
		}
	}

}
