#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
// 8-bit grey from an ALPHA texture, windowed by cWL = (scale, offset)
uniform sampler2D myTexture;
uniform vec2 cWL;
uniform float globalAlpha;
varying vec2 v_texcoord;
void main()
{
	float v = clamp(texture2D(myTexture, v_texcoord).a * cWL.x + cWL.y, 0.0, 1.0);
	gl_FragColor = vec4(v, v, v, globalAlpha);
}
