// 2D sprites, text and lines in GL units of the current view, placed by the post-projection matrix (vector on the left)
attribute vec2 a_position;
attribute vec2 a_texcoord;
uniform mat4 mTransform;
varying vec2 v_texcoord;
void main()
{
	v_texcoord = a_texcoord;
	gl_Position = vec4(a_position, 0.0, 1.0) * mTransform;
}
