// Stand-in for com.googlecode.gwtgl.binding.WebGLRenderingContext (gwtgl): overlay over the browser's WebGL 1 context,
// only the members the renderers call. Constant values are those of the WebGL 1 specification.
package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.googlecode.gwtgl.array.ArrayBufferView;

public class WebGLRenderingContext extends JavaScriptObject {
	public static final int DEPTH_BUFFER_BIT = 0x0100, COLOR_BUFFER_BIT = 0x4000, LINES = 0x0001, TRIANGLE_STRIP = 0x0005,
		SRC_ALPHA = 0x0302, ONE_MINUS_SRC_ALPHA = 0x0303, BLEND = 0x0BE2, SCISSOR_TEST = 0x0C11, TEXTURE_2D = 0x0DE1,
		UNSIGNED_BYTE = 0x1401, FLOAT = 0x1406, ALPHA = 0x1906, RGB = 0x1907, RGBA = 0x1908, LINEAR = 0x2601,
		LINEAR_MIPMAP_NEAREST = 0x2701, TEXTURE_MAG_FILTER = 0x2800, TEXTURE_MIN_FILTER = 0x2801, TEXTURE_WRAP_S = 0x2802,
		TEXTURE_WRAP_T = 0x2803, CLAMP_TO_EDGE = 0x812F, MIRRORED_REPEAT = 0x8370, TEXTURE0 = 0x84C0, ARRAY_BUFFER = 0x8892,
		DYNAMIC_DRAW = 0x88E8, FRAGMENT_SHADER = 0x8B30, VERTEX_SHADER = 0x8B31, COMPILE_STATUS = 0x8B81, LINK_STATUS = 0x8B82;

	protected WebGLRenderingContext() {}

	public final native void activeTexture(int t) /*-{ this.activeTexture(t); }-*/;
	public final native void attachShader(WebGLProgram p, WebGLShader s) /*-{ this.attachShader(p, s); }-*/;
	public final native void bindBuffer(int target, WebGLBuffer b) /*-{ this.bindBuffer(target, b); }-*/;
	public final native void bindTexture(int target, WebGLTexture t) /*-{ this.bindTexture(target, t); }-*/;
	public final native void blendFunc(int s, int d) /*-{ this.blendFunc(s, d); }-*/;
	public final native void bufferData(int target, ArrayBufferView data, int usage) /*-{ this.bufferData(target, data, usage); }-*/;
	public final native void bufferSubData(int target, int offset, ArrayBufferView data) /*-{ this.bufferSubData(target, offset, data); }-*/;
	public final native void clear(int mask) /*-{ this.clear(mask); }-*/;
	public final native void clearColor(float r, float g, float b, float a) /*-{ this.clearColor(r, g, b, a); }-*/;
	public final native void compileShader(WebGLShader s) /*-{ this.compileShader(s); }-*/;
	public final native WebGLBuffer createBuffer() /*-{ return this.createBuffer(); }-*/;
	public final native WebGLProgram createProgram() /*-{ return this.createProgram(); }-*/;
	public final native WebGLShader createShader(int type) /*-{ return this.createShader(type); }-*/;
	public final native WebGLTexture createTexture() /*-{ return this.createTexture(); }-*/;
	public final native void deleteTexture(WebGLTexture t) /*-{ this.deleteTexture(t); }-*/;
	public final native void disable(int cap) /*-{ this.disable(cap); }-*/;
	public final native void enable(int cap) /*-{ this.enable(cap); }-*/;
	public final native void drawArrays(int mode, int first, int count) /*-{ this.drawArrays(mode, first, count); }-*/;
	public final native void enableVertexAttribArray(int i) /*-{ this.enableVertexAttribArray(i); }-*/;
	public final native void generateMipmap(int target) /*-{ this.generateMipmap(target); }-*/;
	public final native int getAttribLocation(WebGLProgram p, String name) /*-{ return this.getAttribLocation(p, name); }-*/;
	public final native WebGLUniformLocation getUniformLocation(WebGLProgram p, String name) /*-{ return this.getUniformLocation(p, name); }-*/;
	public final native boolean getShaderParameterb(WebGLShader s, int pname) /*-{ return !!this.getShaderParameter(s, pname); }-*/;
	public final native boolean getProgramParameterb(WebGLProgram p, int pname) /*-{ return !!this.getProgramParameter(p, pname); }-*/;
	public final native String getShaderInfoLog(WebGLShader s) /*-{ return this.getShaderInfoLog(s); }-*/;
	public final native void lineWidth(float w) /*-{ this.lineWidth(w); }-*/;
	public final native void linkProgram(WebGLProgram p) /*-{ this.linkProgram(p); }-*/;
	public final native void scissor(int x, int y, int w, int h) /*-{ this.scissor(x, y, w, h); }-*/;
	public final native void shaderSource(WebGLShader s, String src) /*-{ this.shaderSource(s, src); }-*/;
	public final native void texImage2D(int target, int level, int ifmt, int w, int h, int border, int fmt, int type, ArrayBufferView px) /*-{
		this.texImage2D(target, level, ifmt, w, h, border, fmt, type, px);
	}-*/;
	public final native void texImage2D(int target, int level, int ifmt, int fmt, int type, Element src) /*-{
		this.texImage2D(target, level, ifmt, fmt, type, src);
	}-*/;
	public final native void texParameteri(int target, int pname, int v) /*-{ this.texParameteri(target, pname, v); }-*/;
	public final native void uniform1f(WebGLUniformLocation l, float v) /*-{ this.uniform1f(l, v); }-*/;
	public final native void uniform1i(WebGLUniformLocation l, int v) /*-{ this.uniform1i(l, v); }-*/;
	public final native void uniform2f(WebGLUniformLocation l, float a, float b) /*-{ this.uniform2f(l, a, b); }-*/;
	public final native void uniform4f(WebGLUniformLocation l, float a, float b, float c, float d) /*-{ this.uniform4f(l, a, b, c, d); }-*/;
	public final native void uniformMatrix4fv(WebGLUniformLocation l, boolean transpose, float[] m) /*-{ this.uniformMatrix4fv(l, transpose, m); }-*/;
	public final native void useProgram(WebGLProgram p) /*-{ this.useProgram(p); }-*/;
	public final native void vertexAttribPointer(int i, int size, int type, boolean norm, int stride, int offset) /*-{
		this.vertexAttribPointer(i, size, type, norm, stride, offset);
	}-*/;
	public final native void viewport(int x, int y, int w, int h) /*-{ this.viewport(x, y, w, h); }-*/;
}
