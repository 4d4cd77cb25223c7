#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
// solid colour; the renderer already puts the dim into penCol.a
uniform vec4 penCol;
varying vec2 v_texcoord;
void main()
{
	gl_FragColor = penCol;
}
