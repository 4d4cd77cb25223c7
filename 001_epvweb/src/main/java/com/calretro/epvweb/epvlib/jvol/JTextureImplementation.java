/*
 * Wraps a texture object for its JTextureManager; Release deletes it through the manager and
 * clears it.
 */
package com.calretro.epvweb.epvlib.jvol;

public class JTextureImplementation {
	public Object texture;
	JTextureManager owner;

	public JTextureImplementation(JTextureManager owner) {
		this.owner = owner;
	}

	public void Release() {
		owner.DeleteTextureImpl(this);
		texture = null;
	}
}
