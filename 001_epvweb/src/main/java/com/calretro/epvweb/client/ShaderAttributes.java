/*
 * Plain holder pairing a WebGL program with its two vertex attribute indices and eight uniform
 * locations; it has no behaviour of its own.
 */
package com.calretro.epvweb.client;

import com.googlecode.gwtgl.binding.WebGLProgram;
import com.googlecode.gwtgl.binding.WebGLUniformLocation;

// handles of one linked shader program (see ERRendererGL.initShaders)
public class ShaderAttributes
{
	WebGLProgram m_shaderProgram;
	int m_a_positionHandle, m_a_texcoordHandle;
	WebGLUniformLocation m_u_alphaHandle, m_u_samplerHandle, m_u_wlHandle, m_u_mU2W, m_u_mU2T, m_u_mW2P,
		m_u_penColorHandle, m_u_mTransformHandle;
}
