/*
 * Shared hanging constants: SOP class UIDs counted as attachments, the slot numbers of a series
 * descriptor, and one lazily created CSeriesDescriptorMatcher.
 */
package com.calretro.epvweb.epvlib.hanging;

import com.calretro.epvweb.epvlib.view.ERViewApp;

public class HGlobals {
	// SOP classes counted as attachments: secondary capture and encapsulated PDF
	public static String[] strSecondaryCapture = {
		"1.2.840.10008.5.1.4.1.1.7", "1.2.840.10008.5.1.4.1.1.7.1", "1.2.840.10008.5.1.4.1.1.7.2",
		"1.2.840.10008.5.1.4.1.1.7.3", "1.2.840.10008.5.1.4.1.1.7.4", "1.2.840.10008.5.1.4.1.1.104.1" };

	// slots of SRawSerieDescriptor
	public enum DESCRIPTOR_TYPES {
		DESC_REGURAL(0), DESC_MAMMO(1), DESC_LOCALIZER(2), DESC_ORIENTATION(3), DESC_ATTACHEMENT(4), DESC_FORPROCESSING(5), DESC_FORPRESENTATION(6);
		public final int value;
		DESCRIPTOR_TYPES(int v) { value = v; }
	}

	static CSeriesDescriptorMatcher matcher;

	/**
	 * The first caller's app builds the matcher; later calls return it whatever app they pass.
	 */
	public static CSeriesDescriptorMatcher GetSDMatcher(ERViewApp app) {
		if (matcher == null)
			matcher = new CSeriesDescriptorMatcher(app);
		return matcher;
	}
}
