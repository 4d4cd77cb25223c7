package com.calretro.epvweb.client;

// set by an embedding host: the viewer was closed (EPVWebViewer.onClose)
public interface CloseHandler
{
	void onClose();
}
