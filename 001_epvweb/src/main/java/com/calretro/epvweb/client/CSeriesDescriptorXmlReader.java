/*
 * Holds the keyword-list XML for series-description matching. Load asks the server for the site's
 * text and stores the reply in the shared static local. GetDefault hands out that text once it has
 * arrived and the built-in DEFAULT until then. GetKeywordLists turns either text into
 * CKeywordListData entries keyed by lowercase name, and takes the word separators onto globals. A
 * matcher that calls GetDefault before the reply arrives gets the built-in lists.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.epvlib.hanging.CKeywordGlobals;
import com.calretro.epvweb.epvlib.hanging.CKeywordListData;
import com.calretro.epvweb.shared.EPVHangingService;
import com.calretro.epvweb.shared.EPVHangingServiceAsync;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Map;

// keyword lists of the series-description matcher of the hanging protocols. The site's own are USERS_DATA/Hanging.xml
// (EPVHangingService.getXml), else the built-in ones:
// <Hanging separators="word separators"><Keyword name="keyword" synonyms="word,word,..."/>...</Hanging>
public class CSeriesDescriptorXmlReader
{
	static final String DEFAULT = "<Hanging separators=\" \t_-/\\,.;:()[]+\">"
			+ "<Keyword name=\"ax\" synonyms=\"axial,tra,transverse\"/><Keyword name=\"cor\" synonyms=\"coronal\"/>"
			+ "<Keyword name=\"sag\" synonyms=\"sagittal\"/><Keyword name=\"l\" synonyms=\"left,lt\"/>"
			+ "<Keyword name=\"r\" synonyms=\"right,rt\"/><Keyword name=\"cc\" synonyms=\"craniocaudal\"/>"
			+ "<Keyword name=\"mlo\" synonyms=\"mediolateral\"/></Hanging>";
	/**
	 * Null until onSuccess runs; after a failure it stays null, so GetDefault keeps returning
	 * DEFAULT.
	 */
	static String local = null;

	// asks the server for the site's XML (at start, before any matching)
	static void Load()
	{
		((EPVHangingServiceAsync) GWT.create(EPVHangingService.class)).getXml(new AsyncCallback<String>()
		{
			public void onFailure(Throwable caught)
			{
				EPVWebViewer.jsConsoleLog("Hanging.xml not loaded: " + caught);
			}

			public void onSuccess(String xml)
			{
				local = xml;
			}
		});
	}

	public static boolean HasLocalXml()
	{
		return local != null;
	}

	public static String GetDefault()
	{
		return HasLocalXml() ? local : DEFAULT;
	}

	// false if xml is not a keyword list document
	public static boolean GetKeywordLists(String xml, CKeywordGlobals globals, Map<String, CKeywordListData> kwdata)
	{
		if (xml == null)
			return false;
		// Keyword tags before the Hanging tag are skipped; a text without Hanging returns false
		// and leaves globals and kwdata unchanged.
		boolean root = false;
		for (String[] t : ERStudyXMLParserGWT.Tags(xml)) {
			if (t[0].equals("Hanging")) {
				root = true;
				// An empty or absent separators attribute keeps the separators already on globals.
				if (!ERStudyXMLParserGWT.Attr(t, "separators").isEmpty())
					globals.separators = ERStudyXMLParserGWT.Attr(t, "separators");
			} else if (t[0].equals("Keyword") && root) {
				CKeywordListData d = new CKeywordListData();
				d.keyword = ERStudyXMLParserGWT.Attr(t, "name").toLowerCase();
				// Synonyms are trimmed and lowercased and empty items dropped, so " Axial, ,TRA"
				// gives axial and tra.
				for (String s : ERStudyXMLParserGWT.Attr(t, "synonyms").split(","))
					if (!s.trim().isEmpty())
						d.synonyms.add(s.trim().toLowerCase());
				// A repeated name replaces the earlier entry, so the last Keyword with that name
				// wins.
				kwdata.put(d.keyword, d);
			}
		}
		return root;
	}
}
