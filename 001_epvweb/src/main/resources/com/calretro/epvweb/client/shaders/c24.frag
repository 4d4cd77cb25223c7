#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
// 24-bit colour, the window applied to each channel
uniform sampler2D myTexture;
uniform vec2 cWL;
uniform float globalAlpha;
varying vec2 v_texcoord;
void main()
{
	vec3 c = clamp(texture2D(myTexture, v_texcoord).rgb * cWL.x + cWL.y, 0.0, 1.0);
	gl_FragColor = vec4(c, globalAlpha);
}
