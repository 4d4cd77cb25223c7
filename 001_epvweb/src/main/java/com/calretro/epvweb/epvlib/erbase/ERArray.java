package com.calretro.epvweb.epvlib.erbase;

import java.util.ArrayList;
import java.util.Collection;

public class ERArray<T> extends ArrayList<T> {

	public ERArray() {}

	public ERArray(Collection<? extends T> c) {
		if(c != null)
			addAll(c);
	}

	public int Size() { return size(); }
	public T Get(int i) { return get(i); }
	public void Add(T t) { add(t); }
	public void Clear() { clear(); }

	// a plain ArrayList copy (an ERArray is not in the RPC serialization policy)
	public ArrayList<T> Array() { return new ArrayList<T>(this); }
}
