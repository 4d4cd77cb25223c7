package com.calretro.epvweb.client;

import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.RequiresResize;

// the panel holding the viewer's canvas; the canvas is made and sized on resize (at once: onModuleLoad needs it)
public class ERWebGLPanel extends HTMLPanel implements RequiresResize
{
	EPVWebViewer app;

	public ERWebGLPanel(String html, EPVWebViewer app)
	{
		super(html);
		this.app = app;
	}

	@Override
	public void onResize()
	{
		app.resizeCanvas(getOffsetWidth(), getOffsetHeight());
	}
}
