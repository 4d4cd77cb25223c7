/*
 * Joins a list of strings with a separator via String.join.
 */
package com.calretro.epvweb.epvlib.hanging;

import java.util.List;

public class pb_string {
	public static String join(String sep, List<String> words) {
		return String.join(sep, words);
	}
}
