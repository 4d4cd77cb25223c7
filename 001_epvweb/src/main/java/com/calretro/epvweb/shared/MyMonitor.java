/*
 * GWT-serializable rectangle (left, top, width, height) with an int content; GWT deserialization
 * uses the empty constructor.
 */
package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class MyMonitor implements IsSerializable {
	public int left, top, width, height, content;

	public MyMonitor() {}

	public MyMonitor(int left, int top, int width, int height, int content) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.content = content;
	}
}
