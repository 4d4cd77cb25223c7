#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
// RGBA sprite (icons, prerendered headers)
uniform sampler2D myTexture;
uniform float globalAlpha;
varying vec2 v_texcoord;
void main()
{
	vec4 t = texture2D(myTexture, v_texcoord);
	gl_FragColor = vec4(t.rgb, t.a * globalAlpha);
}
