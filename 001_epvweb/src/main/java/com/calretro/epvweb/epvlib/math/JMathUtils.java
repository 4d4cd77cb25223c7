/*
 * Float maximum; returns b when a is not greater, NaN included.
 */
package com.calretro.epvweb.epvlib.math;

public class JMathUtils {
	public static float JMax(float a, float b) { return a > b ? a : b; }
}
