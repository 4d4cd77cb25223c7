#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
// 16-bit grey uploaded as RGBA 4-4-4-4 (one texel per 16-bit value): rebuild value/65535, then window it
uniform sampler2D myTexture;
uniform vec2 cWL;
uniform float globalAlpha;
varying vec2 v_texcoord;
void main()
{
	vec4 t = texture2D(myTexture, v_texcoord);
	float s = dot(t, vec4(61440.0, 3840.0, 240.0, 15.0)) / 65535.0;
	float v = clamp(s * cWL.x + cWL.y, 0.0, 1.0);
	gl_FragColor = vec4(v, v, v, globalAlpha);
}
