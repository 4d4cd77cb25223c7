/*
 * Stores one string per descriptor slot and joins them with "|" in slot order; unset slots become
 * empty fields, so the result always has seven fields.
 */
package com.calretro.epvweb.epvlib.hanging;

import com.calretro.epvweb.epvlib.erbase.ERArray;

// the parts of an augmented series description, slots indexed by HGlobals.DESCRIPTOR_TYPES
public class SRawSerieDescriptor {
	static final String[] ORI = { "AX", "COR", "SAG" };
	String[] m_slots = new String[HGlobals.DESCRIPTOR_TYPES.values().length];

	public void SetDescriptor(int type, String value) {
		m_slots[type] = value;
	}

	public void SetDescriptorOnCondition(int type, boolean cond) {
		m_slots[type] = cond ? "1" : "";
	}

	// -1 unknown, 0 axial, 1 coronal, 2 sagittal (ERImage.GetHeuristicOrientation)
	public void SetOriDescriptor(int type, int orientation) {
		// Out-of-range orientations, -1 included, give an empty field.
		m_slots[type] = orientation >= 0 && orientation < ORI.length ? ORI[orientation] : "";
	}

	public String GetAugmentedSeriesDescription() {
		ERArray<String> parts = new ERArray<>();
		for (String s : m_slots)
			parts.add(s == null ? "" : s);
		return pb_string.join("|", parts);
	}
}
