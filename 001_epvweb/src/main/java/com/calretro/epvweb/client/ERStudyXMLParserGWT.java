/*
 * Walks the start tags from Tags in document order, keeping the current series, the current image
 * object and its width and height as loop state. A study tag sets the study's values, a serie tag
 * starts a new series, an object tag decides whether its frames are used, and each frame becomes
 * an image through Frame and the series' ImageFactory. A series is handed to the study only when
 * another study or serie tag starts or the text ends, and only if it got an image. Attr, Float,
 * Floats and Decode read and convert the attribute text.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERSeries;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

// fills a study of the browser from the study XML of the server (mellevex StudyToolbox), as server/ERParserServer does:
// <study><serie><object objectType="image"><frame/>...; text values are URL-encoded
public class ERStudyXMLParserGWT
{
	ERStudyClient study;

	public ERStudyXMLParserGWT(ERStudyClient study)
	{
		this.study = study;
	}

	// true if the study got a series with images
	public boolean parse(String xml)
	{
		ERSeries series = null;
		String[] obj = null;
		int w = -1, h = -1;
		for (String[] t : Tags(xml)) {
			// Closing tags are not in the list, so the previous series is flushed here, at the
			// next study or serie tag, or after the loop.
			if (t[0].equals("study") || t[0].equals("serie")) {
				AddSeries(series);
				series = null;
				obj = null;
			}
			if (t[0].equals("study") && !Attr(t, "studyUID").isEmpty()) {
				// The study's own server is passed back as it is, so only the values read from the
				// tag change.
				study.SetStudyParams(Attr(t, "studyUID"), study.m_strServer, Decode(Attr(t, "patientName")), Decode(Attr(t, "studyDate")),
						Attr(t, "isLocal").equals("true"), Decode(Attr(t, "patientDOB")), Decode(Attr(t, "patientAge")),
						Decode(Attr(t, "patientSex")), Decode(Attr(t, "studyAccn")), Decode(Attr(t, "studyDesc")));
			} else if (t[0].equals("serie") && !Attr(t, "serieUID").isEmpty()) {
				series = study.SeriesFactory(Attr(t, "serieUID"), Decode(Attr(t, "serieDesc")), Attr(t, "serieModality"));
			} else if (t[0].equals("object")) {
				// A non-image object sets obj to null, so its frames are skipped.
				obj = Attr(t, "objectType").equals("image") ? t : null;
				try {
					// w and h stay in effect for the frames that follow; a missing or non-numeric
					// size also drops the object's frames.
					w = Integer.parseInt(Attr(t, "imageWidth"));
					h = Integer.parseInt(Attr(t, "imageHeight"));
				} catch (NumberFormatException e) {
					obj = null;
				}
			} else if (t[0].equals("frame") && obj != null && series != null) {
				ERImage img = Frame(series, obj, t, w, h);
				if (img != null) {
					img.SetParentSeries(series);
					series.AddImage(img);
				}
			}
		}
		AddSeries(series);
		// Counts every series of the study, including any it held before this call.
		return study.NumSeries() > 0;
	}

	void AddSeries(ERSeries series)
	{
		if (series != null && series.NumImages() > 0)
			study.AddSeries(series);
	}

	// the image of one frame; null for a frame without the essentials
	ERImage Frame(ERSeries series, String[] obj, String[] t, int w, int h)
	{
		int bits, num, ref;
		try {
			bits = Integer.parseInt(Attr(t, "bitDepth"));
			num = Integer.parseInt(Attr(t, "frameNum"));
		} catch (NumberFormatException e) {
			return null;
		}
		// Position needs exactly 3 numbers and orientation exactly 6, else the array is null.
		float[] pos = Floats(Attr(t, "position"), 3), ori = Floats(Attr(t, "orientation"), 6);
		try {
			ref = Integer.parseInt(Attr(t, "reference"));
		} catch (NumberFormatException e) {
			ref = -1;
		}
		// Without a valid position and orientation, or without a reference, the frame gets
		// reference -1 and is placed at the origin with the identity axes.
		if (pos == null || ori == null)
			ref = -1;
		Vector3f p = ref < 0 ? new Vector3f(0, 0, 0) : new Vector3f(pos[0], pos[1], pos[2]);
		Vector3f ox = ref < 0 ? new Vector3f(1, 0, 0) : new Vector3f(ori[0], ori[1], ori[2]);
		Vector3f oy = ref < 0 ? new Vector3f(0, 1, 0) : new Vector3f(ori[3], ori[4], ori[5]);
		// a missing spacing is 1 and the image has no metrics
		float sx = Float(Attr(obj, "spacingX"), -1), sy = Float(Attr(obj, "spacingY"), -1);
		// noMetrics follows spacingX only, and a missing spacingY falls back to spacingX: spacingX
		// 0.5 with no spacingY gives 0.5 by 0.5.
		boolean noMetrics = sx <= 0;
		if (sx <= 0)
			sx = 1;
		if (sy <= 0)
			sy = sx;
		String type = Attr(t, "imageType");
		// w below 0 here means no object size was ever read.
		if (w < 0 || type.isEmpty())
			return null;
		// Colour frames carry bits per channel, so 8 becomes 24 (3 bytes per pixel), while mono 16
		// stays 16 (2 bytes).
		if (!type.equals("mono"))
			bits *= 3;
		if (bits != 8 && bits != 16 && bits != 24)
			return null;
		Matrix4x4f o = new Matrix4x4f();
		o.r1(ox);
		o.r2(oy);
		// The third row is the cross product of the row and column directions, normal to the image
		// plane.
		o.r3(ox.crs(oy));
		String[] po = Attr(t, "patientOrientation").split(";");
		// With fewer than two values, both entries become "?".
		if (po.length < 2)
			po = new String[] { "?", "?" };
		return series.ImageFactory(num, Attr(obj, "objectUID"), Attr(obj, "fileName"), w, h, Float(Attr(obj, "rescaleIntercept"), 0),
				Float(Attr(obj, "rescaleSlope"), 1), new Vector3f(sx, sy, 1), bits / 8, ref, p, o, Float(Attr(obj, "windowWidth"), 256),
				Float(Attr(obj, "windowCenter"), 128), noMetrics, po, Attr(obj, "SOPClassUID"), Attr(obj, "DOCTYPE"));
	}

	static float Float(String s, float def)
	{
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	// n ';'-separated numbers, or null
	static float[] Floats(String s, int n)
	{
		String[] v = s.split(";");
		float[] f = new float[n];
		try {
			for (int i = 0; i < n; i++)
				f[i] = Float.parseFloat(v[i]);
		} catch (RuntimeException e) {
			return null;
		}
		// Extra values also give null: "1;2;3;4" with n 3 fails; too few values throw an index
		// exception, which is caught above.
		return v.length == n ? f : null;
	}

	// the start tags of an XML text in document order, each {name, attribute, value, attribute, value, ...}
	static ArrayList<String[]> Tags(String xml)
	{
		ArrayList<String[]> tags = new ArrayList<String[]>();
		int i = 0, n = xml.length();
		// ++i steps past the '<'; a '<' as the last character ends the scan.
		while ((i = xml.indexOf('<', i)) >= 0 && ++i < n) {
			if (xml.startsWith("!--", i)) {
				i = xml.indexOf("-->", i);
				if (i < 0)
					break;
				continue;
			}
			// Closing tags, processing instructions and declarations are skipped; the scan goes on
			// from just after their '<'.
			if ("/?!".indexOf(xml.charAt(i)) >= 0)
				continue;
			ArrayList<String> t = new ArrayList<String>();
			int s = i;
			while (i < n && " \t\r\n/>".indexOf(xml.charAt(i)) < 0)
				i++;
			t.add(xml.substring(s, i));
			while (true) {
				while (i < n && xml.charAt(i) <= ' ')
					i++;
				// eq below 0 means no '=' anywhere further on, which ends the attributes.
				int eq = xml.indexOf('=', i), q = eq + 1;
				if (i >= n || xml.charAt(i) == '>' || xml.charAt(i) == '/' || eq < 0)
					break;
				while (q < n && xml.charAt(q) != '"' && xml.charAt(q) != '\'')
					q++;
				// The value runs to the next quote of the same kind, so a " inside a '...' value
				// is kept.
				int e = q < n ? xml.indexOf(xml.charAt(q), q + 1) : -1;
				if (e < 0)
					break;
				t.add(xml.substring(i, eq).trim());
				// &amp; is replaced last so that "&amp;lt;" becomes "&lt;" and not "<".
				t.add(xml.substring(q + 1, e).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
						.replace("&amp;", "&"));
				i = e + 1;
			}
			tags.add(t.toArray(new String[t.size()]));
		}
		return tags;
	}

	// an attribute of a tag of Tags, "" when it is not there
	static String Attr(String[] tag, String name)
	{
		// Pairs start at index 1 because index 0 is the tag name; the first matching name wins.
		for (int i = 1; i + 1 < tag.length; i += 2)
			if (tag[i].equals(name))
				return tag[i + 1];
		return "";
	}

	// undoes the server's URLEncoder (UTF-8, '+' for a space)
	static String Decode(String s)
	{
		byte[] b = new byte[s.length()];
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A '%' needs two characters after it; otherwise it is copied as is. All bytes are
			// decoded together as UTF-8, so "%C3%A9" gives one character.
			if (c == '%' && i + 2 < s.length()) {
				b[n++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
				i += 2;
			} else
				b[n++] = (byte) (c == '+' ? ' ' : c);
		}
		return new String(b, 0, n, StandardCharsets.UTF_8);
	}
}
