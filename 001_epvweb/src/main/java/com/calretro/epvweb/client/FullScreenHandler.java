package com.calretro.epvweb.client;

// the full-screen button of the main window (AppControl 4)
public interface FullScreenHandler
{
	void onFullScreenStateChange();
}
