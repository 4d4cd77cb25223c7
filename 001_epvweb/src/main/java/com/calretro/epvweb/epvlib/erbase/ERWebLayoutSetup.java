/*
 * Holds a list of layouts, each a list of int arrays, beside a list of description lists that
 * getLayoutDescs reads with the same index. The setters replace either list by wrapping each inner
 * Java list in a new ERArray.
 */
package com.calretro.epvweb.epvlib.erbase;

import java.util.List;

// engine-side copy of a hanging layout: element 0 of a layout is {type}, then {x,y} or {x,y,w,h}; descs may be null
public class ERWebLayoutSetup {
	public ERArray<ERArray<int[]>> layouts = new ERArray<ERArray<int[]>>();
	public ERArray<ERArray<String>> layoutsDescs = new ERArray<ERArray<String>>();

	public ERWebLayoutSetup() {}

	public ERWebLayoutSetup(ERArray<ERArray<int[]>> layouts, ERArray<ERArray<String>> layoutsDescs) {
		this.layouts = layouts;
		this.layoutsDescs = layoutsDescs;
	}

	/**
	 * Replaces the whole list; an empty input leaves no layouts, so l_size returns 0.
	 */
	public void setLayouts(List<List<int[]>> l) {
		layouts = new ERArray<ERArray<int[]>>();
		for(int i=0; i<l.size(); i++)
			layouts.add(new ERArray<int[]>(l.get(i)));
	}

	public void setLayoutsDescs(List<List<String>> l) {
		layoutsDescs = new ERArray<ERArray<String>>();
		for(int i=0; i<l.size(); i++)
			layoutsDescs.add(new ERArray<String>(l.get(i)));
	}

	public int l_size() { return layouts.size(); }
	public ERArray<int[]> getLayout(int i) { return layouts.get(i); }
	public ERArray<String> getLayoutDescs(int i) { return layoutsDescs.get(i); }
}
