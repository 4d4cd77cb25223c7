/*
 * Holds a mammography laterality and view, both empty by default; HasExpectedValues needs both
 * set.
 */
package com.calretro.epvweb.epvlib.hanging;

public class CMammoProperties {
	public String laterality = "", view = "";

	public CMammoProperties(CSeriesDescriptorMatcher matcher) {}

	public boolean HasExpectedValues() {
		return !laterality.isEmpty() && !view.isEmpty();
	}

	// for example "L CC"
	public String MakeUnconditionalString() {
		return laterality + " " + view;
	}
}
