package com.calretro.epvweb.client;

// set by an embedding host: help was asked for (EPVWebViewer.onHelpCall)
public interface HelpHandler
{
	void onHelpCall();
}
