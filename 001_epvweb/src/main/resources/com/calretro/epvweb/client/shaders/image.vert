// image blocks: unit square -> world -> projected; matrices are row-major uploaded untransposed, so vectors multiply on the left
attribute vec3 a_position;
attribute vec3 a_texcoord;
uniform mat4 mUnitsToWorld;
uniform mat4 mUnitsToTex;
uniform mat4 mWorldToProjected;
varying vec2 v_texcoord;
void main()
{
	v_texcoord = (vec4(a_texcoord, 1.0) * mUnitsToTex).xy;
	gl_Position = vec4(a_position, 1.0) * mUnitsToWorld * mWorldToProjected;
}
