package com.calretro.epvweb.epvlib.hanging;

import com.calretro.epvweb.epvlib.erbase.ERArray;

// a canonical keyword and the (lower-case) words that mean it
public class CKeywordListData {
	public String keyword = "";
	public ERArray<String> synonyms = new ERArray<>();
}
