#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
// alpha mask (font, tinted icons) in the pen colour
uniform sampler2D myTexture;
uniform vec4 penCol;
uniform float globalAlpha;
varying vec2 v_texcoord;
void main()
{
	gl_FragColor = vec4(penCol.rgb, texture2D(myTexture, v_texcoord).a * penCol.a * globalAlpha);
}
