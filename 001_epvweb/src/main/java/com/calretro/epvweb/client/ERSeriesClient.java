/*
 * Series whose image factory always builds ERImageGL, passing every argument through unchanged in
 * the same order, so images added by the study parser for this series are of that type.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERSeries;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

// a series of the browser: its images are ERImageGL
public class ERSeriesClient extends ERSeries
{
	public ERSeriesClient(String uid, String desc, String modality)
	{
		super(uid, desc, modality);
	}

	@Override
	public ERImage ImageFactory(int n, String sUID, String sFN, int w, int h, float ri, float rs, Vector3f res, int nBytes,
			int iFrameRef, Vector3f pos, Matrix4x4f orient, float win, float lev, boolean bNoMetrics, String[] orientTags,
			String strSOPClassUID, String strAttachType)
	{
		return new ERImageGL(n, sUID, sFN, w, h, ri, rs, res, nBytes, iFrameRef, pos, orient, win, lev, bNoMetrics, orientTags,
				strSOPClassUID, strAttachType);
	}
}
