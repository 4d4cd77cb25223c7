package com.calretro.epvweb.epvlib.view;

public class ERMobileView {

	public enum EDeviceType { DT_WEB }

}
