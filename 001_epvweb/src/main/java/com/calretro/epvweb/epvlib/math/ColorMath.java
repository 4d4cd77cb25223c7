/*
 * Converts colours between 0..1 vectors, 0..255 RGB triples, hex strings and a hue, saturation and
 * brightness triple. Every channel is clamped to 0..255 before hex formatting.
 */
package com.calretro.epvweb.epvlib.math;

public class ColorMath {

	private static String hex2(int v) {
		String s = Integer.toHexString(Math.max(0, Math.min(255, v)));
		return s.length() < 2 ? "0" + s : s;
	}

	private static int c255(float f) { return Math.round(Math.max(0f, Math.min(1f, f)) * 255f); }

	// "#rrggbb" of a 0..1 colour
	public static String HEX_COLOR(Vector3f c) {
		return "#" + rgb2hex(c255(c.x), c255(c.y), c255(c.z));
	}

	// "rrggbb" or "#rrggbb" -> {r,g,b} 0..255
	public static int[] getRGB(String hex) {
		if(hex.startsWith("#"))
			hex = hex.substring(1);
		// Expects at least six hex digits after an optional "#"; further characters are ignored.
		return new int[] { Integer.parseInt(hex.substring(0, 2), 16), Integer.parseInt(hex.substring(2, 4), 16),
				Integer.parseInt(hex.substring(4, 6), 16) };
	}

	public static String rgb2hex(int r, int g, int b) {
		return hex2(r) + hex2(g) + hex2(b);
	}

	// h 0..360, s and l 0..100; l is the brightness of the picker: l=0 black, s=0,l=100 white
	public static String hsl2hex(int h, int s, int l) {
		// HSV arithmetic: v is brightness, c chroma; h=120, s=100, l=100 gives c=1, hp=2, x=0, so
		// "00ff00".
		float v = l / 100f, c = v * s / 100f;
		// Wraps negative hues: -60 becomes 300.
		float hp = ((h % 360) + 360) % 360 / 60f;
		float x = c * (1 - Math.abs(hp % 2 - 1));
		float r = 0, g = 0, b = 0;
		switch((int)hp) {
		case 0: r = c; g = x; break;
		case 1: r = x; g = c; break;
		case 2: g = c; b = x; break;
		case 3: g = x; b = c; break;
		case 4: r = x; b = c; break;
		default: r = c; b = x; break;
		}
		float m = v - c;
		return rgb2hex(c255(r + m), c255(g + m), c255(b + m));
	}

	// {r,g,b} 0..255 -> {h 0..359, s 0..100, l 0..100}, the inverse of hsl2hex
	public static int[] rgb2hsl(int[] rgb) {
		float r = rgb[0] / 255f, g = rgb[1] / 255f, b = rgb[2] / 255f;
		float max = Math.max(r, Math.max(g, b)), d = max - Math.min(r, Math.min(g, b));
		float h = 0;
		if(d > 0) {
			// A negative red-dominant hue is wrapped later: (255,0,51) gives h=-0.2, hd=-12, then
			// 348.
			if(max == r) h = ((g - b) / d) % 6;
			else if(max == g) h = (b - r) / d + 2;
			else h = (r - g) / d + 4;
		}
		int hd = Math.round(h * 60);
		// Saturation is chroma over the maximum, so any grey gives 0.
		return new int[] { (hd % 360 + 360) % 360, max > 0 ? Math.round(d / max * 100) : 0, Math.round(max * 100) };
	}
}
