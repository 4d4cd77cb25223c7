package com.calretro.epvweb.server;

import com.calretro.epvweb.client.EPVWebService;
import com.calretro.epvweb.shared.EPVUserData;
import com.calretro.epvweb.shared.ima.ERIma;

import mellevex.util.Helper;

import java.util.ArrayList;

/**
 * The one servlet of the web app: it serves every RPC interface of the viewer at /epvweb/epv.
 */
public class EPVWebServiceImpl extends EPVHangingServiceImpl implements EPVWebService {

	private static final long serialVersionUID = 1L;

	static final String KEY_IMAGE = "keyImage";

	@Override
	public EPVUserData getUserData(String browser) {
		EPVUserData data = new EPVUserData();
		data.settings = loadSettings("USER_DEFAULT");
		data.list = getLayoutsList();
		data.monitors = getSetup(browser);
		data.hanging = getLayout("COMPUTER_DEFAULT");
		return data;
	}

	@Override
	public ArrayList<ERIma> getIma(String imageId) {
		throw new UnsupportedOperationException("getIma"); // ERImaParser joins the build with the engine core
	}

	@Override
	public float[] getImageLightData(String frameRequest, String studyUID, float[] pts) {
		throw new UnsupportedOperationException("getImageLightData");
	}

	// the key image the caller's study loads are limited to; null leaves key-image mode
	@Override
	public void setImageLimit(String keyImage) {
		getThreadLocalRequest().getSession().setAttribute(KEY_IMAGE, keyImage);
	}

	@Override
	public String getStudyDescriptor(String studyUID, String userName) {
		throw new UnsupportedOperationException("getStudyDescriptor");
	}

	@Override
	public void test(String sImage, String sSeries, String sTest) {
		Helper.DEBUG("test: " + sImage + " " + sSeries + " " + sTest);
	}

}
