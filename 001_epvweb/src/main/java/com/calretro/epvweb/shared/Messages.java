/*
 * Exposes one method, f, which returns an empty string.
 */
package com.calretro.epvweb.shared;

public class Messages {
	public String f(){
		return "";
	}
}
