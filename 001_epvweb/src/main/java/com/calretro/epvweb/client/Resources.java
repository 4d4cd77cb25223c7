/*
 * GWT ClientBundle exposing two style sheets and eight GLSL sources as text, all built into the
 * module; INSTANCE is the one bundle made with GWT.create and shared by every caller.
 */
package com.calretro.epvweb.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.TextResource;

// style sheets and GLSL sources; the shaders multiply vectors on the left (Matrix4x4f.data is row-major, uploaded untransposed)
public interface Resources extends ClientBundle
{
	Resources INSTANCE = GWT.create(Resources.class);

	/**
	 * A CssResource's rules take effect only once ensureInjected has been called on it.
	 */
	@Source("epvweb.css") CssResource epvwebCss();
	@Source("main.css") CssResource mainCss();

	@Source("shaders/image.vert") TextResource imageVertexShader();
	@Source("shaders/flat.vert") TextResource flatVertexShader();
	@Source("shaders/m8.frag") TextResource fragmentShaderM8();
	@Source("shaders/m16.frag") TextResource fragmentShaderM16();
	@Source("shaders/c24.frag") TextResource fragmentShaderC24();
	@Source("shaders/a8.frag") TextResource fragmentShaderA8();
	@Source("shaders/rgba.frag") TextResource fragmentShaderRGBA();
	@Source("shaders/flat.frag") TextResource fragmentShaderFlat();
}
