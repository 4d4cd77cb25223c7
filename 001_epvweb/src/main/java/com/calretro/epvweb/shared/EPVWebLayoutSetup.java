/*
 * Stores screen layouts as lists of int arrays, each paired by index with a list of description
 * strings. GWT RPC can send it, and it can be built from plain lists or from ERArray collections.
 */
package com.calretro.epvweb.shared;

import com.calretro.epvweb.epvlib.erbase.ERArray;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class EPVWebLayoutSetup implements IsSerializable {
	public ArrayList<List<int[]>> layouts;
	public ArrayList< List<String> > layoutsDescs;
	
	public EPVWebLayoutSetup(ArrayList<List<int[]>> layouts, ArrayList< List<String> > layoutsDescs) {
		this.layouts = layouts;
		this.layoutsDescs = layoutsDescs;
	}
	
	/**
	 * GWT RPC needs this constructor; it starts with empty, non-null lists.
	 */
	public EPVWebLayoutSetup() {
		layouts = new ArrayList<List<int[]>>();
		layoutsDescs = new ArrayList< List<String> >();
	}
	
	/**
	 * Converts each inner ERArray with Array(). The two loops run separately, so the counts of
	 * layouts and descriptions are not checked against each other.
	 */
	public EPVWebLayoutSetup(ERArray<ERArray<int[]>> layouts, ERArray<ERArray<String>> layoutsDescs)
	{
		this.layouts =new ArrayList<List<int[]>>(); 
		this.layoutsDescs = new ArrayList< List<String> >();
		for(int i=0; i<layouts.size(); i++)
			this.layouts.add(layouts.get(i).Array());

		for(int i=0; i<layoutsDescs.size(); i++)
			this.layoutsDescs.add(layoutsDescs.get(i).Array());
	}

	/**
	 * Counts layouts only; getLayoutDescs assumes a description list exists at the same index.
	 */
	public int l_size() { return layouts.size(); }
	public List<int[]> getLayout(int i) { return layouts.get(i); }
	public List<String> getLayoutDescs(int i) { return layoutsDescs.get(i); }

}
