/*
 * Tests how CSeriesDescriptorXmlReader turns a Hanging document into the keyword settings in
 * CKeywordGlobals and a map from lowercase name to keyword list. It falls back to the built-in
 * document when the site has none, and rejects input that is not a Hanging document, or null.
 */
package com.calretro.epvweb.client;

import static org.junit.Assert.*;

import com.calretro.epvweb.epvlib.hanging.CKeywordGlobals;
import com.calretro.epvweb.epvlib.hanging.CKeywordListData;
import org.junit.Test;

import java.util.HashMap;

// the keyword lists of the hanging protocols, from the site's Hanging.xml or the built-in ones
public class CSeriesDescriptorXmlReaderTest {
	@Test
	public void readsKeywordLists() {
		CKeywordGlobals g = new CKeywordGlobals();
		HashMap<String, CKeywordListData> kw = new HashMap<String, CKeywordListData>();
		// The synonyms "Thorax, lung," are lowercased and trimmed, and the empty entry after the
		// trailing comma is dropped, which gives [thorax, lung].
		assertTrue(CSeriesDescriptorXmlReader.GetKeywordLists("<?xml version=\"1.0\"?>\n<Hanging separators=\" _\">"
				+ "<Keyword name=\"Chest\" synonyms=\"Thorax, lung,\"/></Hanging>", g, kw));
		assertEquals(" _", g.separators);
		assertEquals("chest", kw.get("chest").keyword);
		assertEquals(java.util.Arrays.asList("thorax", "lung"), kw.get("chest").synonyms);
	}

	@Test
	public void builtInListsUntilTheSiteHasSome() {
		// The test expects no site Hanging.xml here, so GetDefault is the source of the lists.
		assertFalse(CSeriesDescriptorXmlReader.HasLocalXml());
		HashMap<String, CKeywordListData> kw = new HashMap<String, CKeywordListData>();
		assertTrue(CSeriesDescriptorXmlReader.GetKeywordLists(CSeriesDescriptorXmlReader.GetDefault(), new CKeywordGlobals(), kw));
		assertTrue(kw.get("ax").synonyms.contains("axial"));
		// not a keyword document, or none at all (no Hanging.xml on the server)
		assertFalse(CSeriesDescriptorXmlReader.GetKeywordLists("<Keyword name=\"x\"/>", new CKeywordGlobals(), kw));
		assertFalse(CSeriesDescriptorXmlReader.GetKeywordLists(null, new CKeywordGlobals(), kw));
	}
}
