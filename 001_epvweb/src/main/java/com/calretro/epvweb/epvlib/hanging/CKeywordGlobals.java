package com.calretro.epvweb.epvlib.hanging;

public class CKeywordGlobals {
	// characters that split a description into words
	public String separators = " \t_-/\\,.;:()[]+";
}
