/*
 * Loads the keyword lists of the app's default setup once, then splits descriptions into
 * lower-case words and maps each word to its canonical keyword.
 */
package com.calretro.epvweb.epvlib.hanging;

import com.calretro.epvweb.epvlib.erbase.ERArray;
import com.calretro.epvweb.epvlib.view.ERViewApp;

import java.util.HashMap;
import java.util.Map;

// normalises series descriptions with the keyword lists of the hanging XML
public class CSeriesDescriptorMatcher {
	CKeywordGlobals m_Globals = new CKeywordGlobals();
	Map<String, CKeywordListData> m_KwData = new HashMap<String, CKeywordListData>();

	public CSeriesDescriptorMatcher(ERViewApp app) {
		app.GetKeywordLists(app.GetDefault(), m_Globals, m_KwData);
	}

	public void BuildWordList(String text, ERArray<String> out) {
		String w = "";
		// The appended space flushes the final word, and runs of separators give no empty words,
		// so "AX__T1" yields ax and t1.
		text = text.toLowerCase() + " ";
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (m_Globals.separators.indexOf(c) < 0 && c != ' ')
				w += c;
			else if (!w.isEmpty()) {
				out.add(w);
				w = "";
			}
		}
	}

	public void ResolveSynonymesRecur(ERArray<String> in, ERArray<String> out) {
		for (int i = 0; i < in.size(); i++)
			out.add(Resolve(in.get(i), 8));
	}

	// a keyword may itself be a synonym of another keyword
	String Resolve(String w, int depth) {
		// Follows synonym chains for up to 8 steps; a list whose keyword is the word itself is
		// skipped, and when several lists hold the word, HashMap iteration order picks one.
		for (CKeywordListData d : m_KwData.values())
			if (depth > 0 && d.synonyms.contains(w) && !d.keyword.equals(w))
				return Resolve(d.keyword, depth - 1);
		return w;
	}
}
