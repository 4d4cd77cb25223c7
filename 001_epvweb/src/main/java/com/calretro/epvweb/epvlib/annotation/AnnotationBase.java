package com.calretro.epvweb.epvlib.annotation;

// base of the annotations drawn on an image
public class AnnotationBase {
	protected String m_strLabel = "";

	public void setLabel(String label) {
		m_strLabel = label;
	}

	// v with the given decimals, built without String.format
	public static String roundFloat(float v, int decimals) {
		long p = 1;
		for (int i = 0; i < decimals; i++) p *= 10;
		long r = Math.round(Math.abs((double) v) * p);
		String s = (v < 0 && r != 0 ? "-" : "") + (r / p);
		return decimals > 0 ? s + "." + ("" + (r % p + p)).substring(1) : s;
	}
}
