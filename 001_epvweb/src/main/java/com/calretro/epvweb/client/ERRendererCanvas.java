/*
 * Draws image volumes, lines, filled quads, sprites, text and prerendered header panels onto an
 * HTML canvas through GWT's Context2d. Init2d must run first because it sets the on-screen context
 * ctx and creates the offscreen canvas tCan. setView then sizes tCan, every draw call paints into
 * tCan through tCon, and Flip copies the result onto ctx at the view's position. For image blocks,
 * each block's voxels are first mapped to grey or colour through window/level into a per-view
 * 128×128 cache canvas. An affine transform then stretches that cache onto the block's projected
 * corners. Base64 block payloads are turned into images asynchronously and become drawable only
 * once a load handler swaps them in.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERSeries;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.erbase.ERStudy;
import com.calretro.epvweb.epvlib.jvol.JTextureBlock;
import com.calretro.epvweb.epvlib.jvol.JTextureImplementation;
import com.calretro.epvweb.epvlib.jvol.JTextureManager;
import com.calretro.epvweb.epvlib.jvol.JVolume;
import com.calretro.epvweb.epvlib.math.ColorMath;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;
import com.calretro.epvweb.epvlib.view.ERCamera;
import com.calretro.epvweb.epvlib.view.ERHeader;
import com.calretro.epvweb.epvlib.view.ERRenderer;
import com.calretro.epvweb.epvlib.view.ERRendererGlobals;
import com.calretro.epvweb.epvlib.view.ERSeriesHeader;
import com.calretro.epvweb.epvlib.view.ERStudyHeader;
import com.calretro.epvweb.epvlib.view.ERThumbnailHeader;
import com.calretro.epvweb.epvlib.view.ERTileView;
import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.CanvasPixelArray;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.CssColor;
import com.google.gwt.canvas.dom.client.ImageData;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.CanvasElement;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.RootPanel;
import com.googlecode.gwtgl.array.ArrayBuffer;
import com.googlecode.gwtgl.array.Uint16Array;
import com.googlecode.gwtgl.array.Uint8Array;

/**
 * Canvas 2D implementation of ERRenderer; the constructor hands 1024*1024*256 = 268435456 to the
 * JTextureManager constructor and keeps the viewer.
 */
public class ERRendererCanvas extends JTextureManager implements ERRenderer
{
    /**
     * Slots filled by CreateTexture at the caller's index and read by the int-indexed sprite
     * methods; an index of 40 or more throws, and an empty slot is null, so CreateTexture must
     * have filled a slot before it is drawn.
     */
    private JTextureImplementation[] textures = new JTextureImplementation[40];
    Canvas canvas;
    
    double tranX = 0;
    double tranY = 0;
    double scaX = 0;
    double scaY = 0;
    
    /**
     * Offscreen drawing target for every Render* call; setView resizes it and fetches the context
     * again, and Flip copies it to ctx.
     */
    Context2d tCon;
    Canvas tCan;
    
    EPVWebViewer parentApp;
    
    /**
     * Rectangle of ctx that Flip and ClearScreen cover; ScaleWidth and ScaleHeight divide by the
     * size, so before setView they return Infinity or NaN.
     */
    int m_nPosX;
    int m_nPosY;
    int m_nFBWidth;
    int m_nFBHeight;
    
    public ERRendererCanvas(EPVWebViewer viewer)
    {
        super(1024*1024*256);
        parentApp = viewer;
    }
    
    @Override
	public int type() {
		return 1;
	}
    
    @Override
    public void Flip() 
    {
    	// Copies the top-left m_nFBWidth×m_nFBHeight pixels of tCan to the same size at (m_nPosX,
    	// m_nPosY) in ctx, so no scaling happens; Init2d and setView must have run.
    	ctx.drawImage(tCan.getCanvasElement(), 0, 0, m_nFBWidth, m_nFBHeight, m_nPosX, m_nPosY, m_nFBWidth, m_nFBHeight);
    }
    
	@Override
	public void setView(int x, int y, int w, int h) 
	{
		// Assigning the canvas coordinate-space size clears its bitmap and resets context state,
		// so a view change also wipes the offscreen frame.
		m_nPosX = x;
		m_nPosY = y;
		m_nFBWidth = w;
		m_nFBHeight = h;
		// w and h drive the projected-to-pixel mapping used by every draw: x_px = x*w/2 + w/2 and
		// y_px = -y*h/2 + h/2.
		this.w = w;
		this.h = h;
		tCan.setWidth(w + "px");
		tCan.setCoordinateSpaceWidth(w);
		tCan.setHeight(h + "px");
		tCan.setCoordinateSpaceHeight(h);
		tCon = tCan.getContext2d();
	}
	
	/**
	 * Multiplied into every global alpha set while drawing, so 0.5 halves the opacity of
	 * everything drawn afterwards.
	 */
	float m_fGlobalDim = 1.0f;
	/**
	 * Extra transform applied after projection: RenderImage multiplies it into the camera matrix,
	 * sprites and text pass their points through it, and lines and rectangles load its 2D part
	 * into the canvas transform.
	 */
	Matrix4x4f m_mPostProj = new Matrix4x4f();
    int w;
    int h;
	Context2d ctx = null;
	Canvas scratchCanvas = null;
	Context2d scratchContext = null;
	/**
	 * Scratch canvas is 384×128, that is 3×128 columns, wide enough for getImageData to read
	 * BPP*128 columns of a decoded 128-row block at up to 3 bytes per voxel; tCan keeps its
	 * default size until setView.
	 */
	void Init2d(Context2d _ctx)
	{
		ctx = _ctx;
		
		scratchCanvas = Canvas.createIfSupported();
        scratchCanvas.setWidth("384px");
        scratchCanvas.setCoordinateSpaceWidth(384);
        scratchCanvas.setHeight("128px");
        scratchCanvas.setCoordinateSpaceHeight(128);
        scratchContext = scratchCanvas.getContext2d();
        
        tCan = Canvas.createIfSupported();
        tCon = tCan.getContext2d();
	}
	@Override
	public Matrix4x4f PostProj() {
		// Returns the field itself, so a caller that changes the returned matrix changes what
		// later draws use.
		return m_mPostProj;
	}
	@Override
	public void SetPostProj(Matrix4x4f m) {
		// Stores a new Matrix4x4f built from m rather than the caller's object.
		m_mPostProj = new Matrix4x4f(m);
	}
	@Override
	public float GetGlobalDim() {
		return m_fGlobalDim;
	}
	@Override
	public void SetGlobalDim(float dimAlpha) {
		m_fGlobalDim = dimAlpha;
	}
	
	int fullWidth;
	int fullHeight;
	@Override
	public void SetDim(int width, int height) {
		fullWidth = width;
		fullHeight = height;
	}

	@Override
	public void ClearScreen(Vector3f color, float alpha) {
		// Reassigning the coordinate-space width clears tCan; the colour is then filled into the
		// view rectangle of ctx, with components scaled by 256, so 0.5 becomes 128.
		tCan.setWidth(w + "px");
		tCan.setCoordinateSpaceWidth(w);
		ctx.setFillStyle(CssColor.make((int)(color.x * 256), (int)(color.y * 256), (int)(color.z * 256)));
		ctx.fillRect(m_nPosX, m_nPosY, m_nFBWidth, m_nFBHeight);
	}
	
	/**
	 * Maps black to 0 and white to 255 linearly: a = 255/(white-black), b = -a*black; with black
	 * 100 and white 300, a = 1.275, b = -127.5, so voxel 200 gives 127.5. raw holds one value per
	 * pixel, and out-of-range results are clamped by the ImageData byte array.
	 */
	public native void WL8(JavaScriptObject imgdata_tex, JavaScriptObject raw, int width, int height, float black, float white) /*-{ 
		var max_pixels = width*height;

		var data = raw; // original pixel data
	    var res = imgdata_tex.data; // window/level pixel data
	    
	    var a = 255.0/(white-black);
		var b = -255.0*black/(white-black);
		
		for(var pixel = 0; pixel < max_pixels; pixel++)
		{
		    //Get RGB and alpha values
		    var	inval =  data[pixel];

		    var c = a*inval + b;

		    res[pixel*4+0] = c;//RED
		    res[pixel*4+1] = c;//GREEN
		    res[pixel*4+2] = c;//BLUE
		    res[pixel*4+3] = 255;//ALPHA
		}
	}-*/;
	
	/**
	 * Same mapping as WL8, but the source is the RGBA ImageData read back from the decoded image,
	 * taking one voxel per image pixel from its red byte at pixel*4; the result is truncated to
	 * int before it is stored.
	 */
	public void WL8raw(ImageData imgdata_tex, ImageData raw, int width, int height, float black, float white) {
		int max_pixels = width*height;
		float a = 255.f/(white-black);
		float b = -255.f*black/(white-black);
		CanvasPixelArray pix_data = raw.getData();
		CanvasPixelArray res = imgdata_tex.getData();
		for(int pixel = 0; pixel < max_pixels; pixel++)
		{
		    //Get RGB and alpha values
		    int	inval =  pix_data.get(pixel*4);
		    float c = a*inval + b;

		    res.set(pixel*4+0, (int)c);//RED
		    res.set(pixel*4+1, (int)c);//GREEN
		    res.set(pixel*4+2, (int)c);//BLUE
		    res.set(pixel*4+3, 255);//ALPHA
		}
	}
	
	/**
	 * raw is a Uint16Array view with one 16-bit value per pixel, so black and white lie in the
	 * 0..65535 range; the same a and b mapping as WL8 then applies.
	 */
	public native void WL16(JavaScriptObject imgdata_tex, JavaScriptObject raw, int width, int height, float black, float white) /*-{ 
		var max_pixels = width*height;

		// original pixel data
		var data = raw; 
		// window/level pixel data
	    var res = imgdata_tex.data;
	    
	    var a = 255.0/(white-black);
		var b = -255.0*black/(white-black);
		
		for(var pixel = 0; pixel < max_pixels; pixel++)
		{
		    //Get RGB and alpha values
		    var	inval = data[pixel];
		    var c = a*inval + b;
		    res[pixel*4+0] = c;//RED
		    res[pixel*4+1] = c;//GREEN
		    res[pixel*4+2] = c;//BLUE
		    res[pixel*4+3] = 255;//ALPHA
		}
	}-*/;
	
	/**
	 * The decoded image is twice as wide as the block, so voxel p comes from the red bytes of
	 * image pixels 2p (low) and 2p+1 (high); low 52 and high 18 give 52 + 256*18 = 4660.
	 */
	public void WL16raw(ImageData imgdata_tex, ImageData raw, int width, int height, float black, float white) {
		int max_pixels = width*height;
		float a = 255.f/(white-black);
		float b = -255.f*black/(white-black);
		CanvasPixelArray pix_data = raw.getData();
		CanvasPixelArray res = imgdata_tex.getData();
		
		for(int pixel = 0; pixel < max_pixels; pixel++)
		{
		    //Get RGB and alpha values
		    int	inval =  pix_data.get(pixel*2*4);
		    inval += 256*pix_data.get((pixel*2+1)*4);
		    float c = a*inval + b;
		    res.set(pixel*4+0, (int)c);//RED
		    res.set(pixel*4+1, (int)c);//GREEN
		    res.set(pixel*4+2, (int)c);//BLUE
		    res.set(pixel*4+3, 255);//ALPHA
		}
	}
	
	/**
	 * Three source bytes per pixel, each colour channel mapped with the same a and b, so
	 * window/level changes contrast on colour data too.
	 */
	public native void WL24(JavaScriptObject imgdata_tex, JavaScriptObject raw, int width, int height, float black, float white) /*-{ 
		var max_pixels = width*height;

		// original pixel data
		var data = raw; 
		// window/level pixel data
	    var res = imgdata_tex.data;
	    
	    var a = 255.0/(white-black);
		var b = -255.0*black/(white-black);
		
		for(var pixel = 0; pixel < max_pixels; pixel++)
		{
		    res[pixel*4+0] = a*data[pixel*3+0] + b;//RED
		    res[pixel*4+1] = a*data[pixel*3+1] + b;//GREEN
		    res[pixel*4+2] = a*data[pixel*3+2] + b;//BLUE
		    res[pixel*4+3] = 255;//ALPHA
		}
	}-*/;
	
	/**
	 * Colour variant of WL24 for decoded images: channels come from the red bytes of image pixels
	 * 3p, 3p+1 and 3p+2, matching the 384-column read-back.
	 */
	public void WL24raw(ImageData imgdata_tex, ImageData raw, int width, int height, float black, float white) {
		int max_pixels = width*height;
		float a = 255.f/(white-black);
		float b = -255.f*black/(white-black);
		CanvasPixelArray pix_data = raw.getData();
		CanvasPixelArray res = imgdata_tex.getData();
		
		for(int pixel = 0; pixel < max_pixels; pixel++)
		{
		    res.set(pixel*4+0, (int)(a*pix_data.get((pixel*3+0)*4) + b));//RED
		    res.set(pixel*4+1, (int)(a*pix_data.get((pixel*3+1)*4) + b));//GREEN
		    res.set(pixel*4+2, (int)(a*pix_data.get((pixel*3+2)*4) + b));//BLUE
		    res.set(pixel*4+3, 255);//ALPHA
		}
	}
	
	/**
	 * Prefixes, one per bytes-per-voxel value, that MakeImageSrcFromBase64 puts in front of a
	 * block's base64 payload to form a bmp data URI.
	 */
	static String b64header8 = "Qk04RAAAAAAAADgEAAAoAAAAgAAAAIAAAAABAAgAAAAAAABAAAASCwAAEgsAAAABAAAAAQAAAAAAAAEBAQACAgIAAwMDAAQEBAAFBQUABgYGAAcHBwAICAgACQkJAAoKCgALCwsADAwMAA0NDQAODg4ADw8PABAQEAAREREAEhISABMTEwAUFBQAFRUVABYWFgAXFxcAGBgYABkZGQAaGhoAGxsbABwcHAAdHR0AHh4eAB8fHwAgICAAISEhACIiIgAjIyMAJCQkACUlJQAmJiYAJycnACgoKAApKSkAKioqACsrKwAsLCwALS0tAC4uLgAvLy8AMDAwADExMQAyMjIAMzMzADQ0NAA1NTUANjY2ADc3NwA4ODgAOTk5ADo6OgA7OzsAPDw8AD09PQA+Pj4APz8/AEBAQABBQUEAQkJCAENDQwBEREQARUVFAEZGRgBHR0cASEhIAElJSQBKSkoAS0tLAExMTABNTU0ATk5OAE9PTwBQUFAAUVFRAFJSUgBTU1MAVFRUAFVVVQBWVlYAV1dXAFhYWABZWVkAWlpaAFtbWwBcXFwAXV1dAF5eXgBfX18AYGBgAGFhYQBiYmIAY2NjAGRkZABlZWUAZmZmAGdnZwBoaGgAaWlpAGpqagBra2sAbGxsAG1tbQBubm4Ab29vAHBwcABxcXEAcnJyAHNzcwB0dHQAdXV1AHZ2dgB3d3cAeHh4AHl5eQB6enoAe3t7AHx8fAB9fX0Afn5+AH9/fwCAgIAAgYGBAIKCggCDg4MAhISEAIWFhQCGhoYAh4eHAIiIiACJiYkAioqKAIuLiwCMjIwAjY2NAI6OjgCPj48AkJCQAJGRkQCSkpIAk5OTAJSUlACVlZUAlpaWAJeXlwCYmJgAmZmZAJqamgCbm5sAnJycAJ2dnQCenp4An5+fAKCgoAChoaEAoqKiAKOjowCkpKQApaWlAKampgCnp6cAqKioAKmpqQCqqqoAq6urAKysrACtra0Arq6uAK+vrwCwsLAAsbGxALKysgCzs7MAtLS0ALW1tQC2trYAt7e3ALi4uAC5ubkAurq6ALu7uwC8vLwAvb29AL6+vgC/v78AwMDAAMHBwQDCwsIAw8PDAMTExADFxcUAxsbGAMfHxwDIyMgAycnJAMrKygDLy8sAzMzMAM3NzQDOzs4Az8/PANDQ0ADR0dEA0tLSANPT0wDU1NQA1dXVANbW1gDX19cA2NjYANnZ2QDa2toA29vbANzc3ADd3d0A3t7eAN/f3wDg4OAA4eHhAOLi4gDj4+MA5OTkAOXl5QDm5uYA5+fnAOjo6ADp6ekA6urqAOvr6wDs7OwA7e3tAO7u7gDv7+8A8PDwAPHx8QDy8vIA8/PzAPT09AD19fUA9vb2APf39wD4+PgA+fn5APr6+gD7+/sA/Pz8AP39/QD+/v4A////AAAA";
	static String b64header16 = "Qk04hAAAAAAAADgEAAAoAAAAAAEAAIAAAAABAAgAAAAAAACAAAASCwAAEgsAAAABAAAAAQAAAAAAAAEBAQACAgIAAwMDAAQEBAAFBQUABgYGAAcHBwAICAgACQkJAAoKCgALCwsADAwMAA0NDQAODg4ADw8PABAQEAAREREAEhISABMTEwAUFBQAFRUVABYWFgAXFxcAGBgYABkZGQAaGhoAGxsbABwcHAAdHR0AHh4eAB8fHwAgICAAISEhACIiIgAjIyMAJCQkACUlJQAmJiYAJycnACgoKAApKSkAKioqACsrKwAsLCwALS0tAC4uLgAvLy8AMDAwADExMQAyMjIAMzMzADQ0NAA1NTUANjY2ADc3NwA4ODgAOTk5ADo6OgA7OzsAPDw8AD09PQA+Pj4APz8/AEBAQABBQUEAQkJCAENDQwBEREQARUVFAEZGRgBHR0cASEhIAElJSQBKSkoAS0tLAExMTABNTU0ATk5OAE9PTwBQUFAAUVFRAFJSUgBTU1MAVFRUAFVVVQBWVlYAV1dXAFhYWABZWVkAWlpaAFtbWwBcXFwAXV1dAF5eXgBfX18AYGBgAGFhYQBiYmIAY2NjAGRkZABlZWUAZmZmAGdnZwBoaGgAaWlpAGpqagBra2sAbGxsAG1tbQBubm4Ab29vAHBwcABxcXEAcnJyAHNzcwB0dHQAdXV1AHZ2dgB3d3cAeHh4AHl5eQB6enoAe3t7AHx8fAB9fX0Afn5+AH9/fwCAgIAAgYGBAIKCggCDg4MAhISEAIWFhQCGhoYAh4eHAIiIiACJiYkAioqKAIuLiwCMjIwAjY2NAI6OjgCPj48AkJCQAJGRkQCSkpIAk5OTAJSUlACVlZUAlpaWAJeXlwCYmJgAmZmZAJqamgCbm5sAnJycAJ2dnQCenp4An5+fAKCgoAChoaEAoqKiAKOjowCkpKQApaWlAKampgCnp6cAqKioAKmpqQCqqqoAq6urAKysrACtra0Arq6uAK+vrwCwsLAAsbGxALKysgCzs7MAtLS0ALW1tQC2trYAt7e3ALi4uAC5ubkAurq6ALu7uwC8vLwAvb29AL6+vgC/v78AwMDAAMHBwQDCwsIAw8PDAMTExADFxcUAxsbGAMfHxwDIyMgAycnJAMrKygDLy8sAzMzMAM3NzQDOzs4Az8/PANDQ0ADR0dEA0tLSANPT0wDU1NQA1dXVANbW1gDX19cA2NjYANnZ2QDa2toA29vbANzc3ADd3d0A3t7eAN/f3wDg4OAA4eHhAOLi4gDj4+MA5OTkAOXl5QDm5uYA5+fnAOjo6ADp6ekA6urqAOvr6wDs7OwA7e3tAO7u7gDv7+8A8PDwAPHx8QDy8vIA8/PzAPT09AD19fUA9vb2APf39wD4+PgA+fn5APr6+gD7+/sA/Pz8AP39/QD+/v4A////AAAA";
	static String b64header24 = "Qk04xAAAAAAAADgEAAAoAAAAgAEAAIAAAAABAAgAAAAAAADAAAASCwAAEgsAAAABAAAAAQAAAAAAAAEBAQACAgIAAwMDAAQEBAAFBQUABgYGAAcHBwAICAgACQkJAAoKCgALCwsADAwMAA0NDQAODg4ADw8PABAQEAAREREAEhISABMTEwAUFBQAFRUVABYWFgAXFxcAGBgYABkZGQAaGhoAGxsbABwcHAAdHR0AHh4eAB8fHwAgICAAISEhACIiIgAjIyMAJCQkACUlJQAmJiYAJycnACgoKAApKSkAKioqACsrKwAsLCwALS0tAC4uLgAvLy8AMDAwADExMQAyMjIAMzMzADQ0NAA1NTUANjY2ADc3NwA4ODgAOTk5ADo6OgA7OzsAPDw8AD09PQA+Pj4APz8/AEBAQABBQUEAQkJCAENDQwBEREQARUVFAEZGRgBHR0cASEhIAElJSQBKSkoAS0tLAExMTABNTU0ATk5OAE9PTwBQUFAAUVFRAFJSUgBTU1MAVFRUAFVVVQBWVlYAV1dXAFhYWABZWVkAWlpaAFtbWwBcXFwAXV1dAF5eXgBfX18AYGBgAGFhYQBiYmIAY2NjAGRkZABlZWUAZmZmAGdnZwBoaGgAaWlpAGpqagBra2sAbGxsAG1tbQBubm4Ab29vAHBwcABxcXEAcnJyAHNzcwB0dHQAdXV1AHZ2dgB3d3cAeHh4AHl5eQB6enoAe3t7AHx8fAB9fX0Afn5+AH9/fwCAgIAAgYGBAIKCggCDg4MAhISEAIWFhQCGhoYAh4eHAIiIiACJiYkAioqKAIuLiwCMjIwAjY2NAI6OjgCPj48AkJCQAJGRkQCSkpIAk5OTAJSUlACVlZUAlpaWAJeXlwCYmJgAmZmZAJqamgCbm5sAnJycAJ2dnQCenp4An5+fAKCgoAChoaEAoqKiAKOjowCkpKQApaWlAKampgCnp6cAqKioAKmpqQCqqqoAq6urAKysrACtra0Arq6uAK+vrwCwsLAAsbGxALKysgCzs7MAtLS0ALW1tQC2trYAt7e3ALi4uAC5ubkAurq6ALu7uwC8vLwAvb29AL6+vgC/v78AwMDAAMHBwQDCwsIAw8PDAMTExADFxcUAxsbGAMfHxwDIyMgAycnJAMrKygDLy8sAzMzMAM3NzQDOzs4Az8/PANDQ0ADR0dEA0tLSANPT0wDU1NQA1dXVANbW1gDX19cA2NjYANnZ2QDa2toA29vbANzc3ADd3d0A3t7eAN/f3wDg4OAA4eHhAOLi4gDj4+MA5OTkAOXl5QDm5uYA5+fnAOjo6ADp6ekA6urqAOvr6wDs7OwA7e3tAO7u7gDv7+8A8PDwAPHx8QDy8vIA8/PzAPT09AD19fUA9vb2APf39wD4+PgA+fn5APr6+gD7+/sA/Pz8AP39/QD+/v4A////AAAA";

	/**
	 * Returns null for any BPP other than 1, 2 or 3; the caller passes the result straight to
	 * Image.setUrl.
	 */
	public static String MakeImageSrcFromBase64(int BPP, String data64) {
		String src;
		switch(BPP) {
		case 1:
			src = "data:image/bmp;base64," + b64header8 + data64;
			break;
		case 2:
			src = "data:image/bmp;base64," + b64header16 + data64;
			break;
		case 3:
			src = "data:image/bmp;base64," + b64header24 + data64;
			break;
		default:
			return null;
		}
		return src;
	}
	
	/**
	 * Runs when the hidden Image finishes loading: it detaches the widget, replaces tb.pData (the
	 * base64 string until now) with the Image, and sets pData2 to 3. In RenderImage_old, pData2 of
	 * 0 or less means an ArrayBuffer payload, 1 a string not yet loaded, 2 a load in progress and
	 * 3 an image ready to window.
	 */
	class MyDataURILoadHandler implements LoadHandler {
		JTextureBlock tb;
		Image img;
		
		public MyDataURILoadHandler(JTextureBlock _tb, Image _img) {
			tb = _tb;
			img = _img;
		}
		
		@Override
		public void onLoad(LoadEvent event) {
			RootPanel.get().remove(img);
			tb.pData = img;
			tb.pData2 = 3;
		}
	}

	@Override
	public void RenderImage(ERImage pImg,ERCamera pView,Matrix4x4f mInView, float alpha)
	{
		RenderImage_old(pImg,pView,mInView, alpha);
	}
	
	private static native Uint8Array createIE10Array16Impl(ArrayBuffer buffer) /*-{
	  if (Object.prototype.toString.call(buffer) !== "[object ArrayBuffer]" &&
	      Object.prototype.toString.call(buffer) !== "[object CanvasPixelArray]")
	    throw "Must provide an array buffer.";

	  return new Uint16Array(buffer);
	}-*/;
	
	private static native Uint8Array createIE10Array8Impl(ArrayBuffer buffer) /*-{
	  if (Object.prototype.toString.call(buffer) !== "[object ArrayBuffer]" &&
	      Object.prototype.toString.call(buffer) !== "[object CanvasPixelArray]")
	    throw "Must provide an array buffer.";

	  return new Uint8Array(buffer);
	}-*/;

	/**
	 * Views the block's ArrayBuffer as 16-bit elements; a buffer whose byte length is odd makes
	 * the JavaScript constructor throw a RangeError.
	 */
	private static native Uint16Array createUint16ArrayImpl(ArrayBuffer buffer) /*-{
		return new Uint16Array(buffer);
	}-*/;

	/**
	 * Views the block's ArrayBuffer with one byte per element, for the 1- and 3-byte-per-voxel
	 * paths.
	 */
	private static native Uint16Array createUint8ArrayImpl(ArrayBuffer buffer) /*-{
		return new Uint8Array(buffer);
	}-*/;

	/**
	 * Draws every downloaded block of an image volume: corners go through unit→world→projected
	 * space, the block's cache canvas is re-windowed when needed, and the cache is then stretched
	 * onto the projected quad. Null image or camera draws nothing.
	 */
	public void RenderImage_old(ERImage pImg,ERCamera pView,Matrix4x4f mInView, float alpha)
	{
		if (pImg == null)
        	return;
        if (pView == null)
        	return;
    
    	JVolume pGLImg = pImg;
    	
        //if image is not downloaded, maybe draw instead the thumbnail
    	if (!pImg.IsDownloaded() && !pImg.IsThumb()) {
    		// While the full image is not downloaded, its thumbnail is drawn first and the camera
    		// position is recorded on the image; the code then goes on to draw any already
    		// downloaded blocks of the full image over it.
    		RenderImage(pImg.GetThumbnail(), pView, mInView, alpha);
    		pImg.CameraLookingFrom(pView.GetPosition());
    	}

        float fWindow = pView.GetWLWindow();
    	float fLevel = pView.GetWLLevel();

    	// Window and level are turned into voxel values for the 0 and 255 ends of the WL mapping.
    	float black = pGLImg.GetBlackVoxelValue(fWindow, fLevel);
    	float white = pGLImg.GetWhiteVoxelValue(fWindow, fLevel);
    	
    	//bullet points of square in units of total image volume
    	Vector3f[] unit_corners = 
    		{ new Vector3f(0,0,0),
    		  new Vector3f(1,0,0),
    		  new Vector3f(1,1,0),
    		  new Vector3f(0,1,0) };
    	// Unit corners go in cycle order: 0 is the origin, 1 the u neighbour, 2 the opposite
    	// corner and 3 the v neighbour. Texture and projected corners are filled by the same
    	// index.
    	Vector3f[] geometry_corners = new Vector3f[4];
    	Vector3f[] texture_corners = new Vector3f[4];
    	
    	// One combined matrix takes world points to post-projected points for every block of this
    	// image.
    	Matrix4x4f mW2P = m_mPostProj.multiply(pView.GetWorldToProjected(mInView));

    	// Set once for all blocks, since each block's draw only changes the transform.
    	tCon.setGlobalAlpha(alpha * m_fGlobalDim);
    	    	
    	// make a rendering over each texture image
		for (int cBlock = 0; cBlock < pGLImg.GetNumBlocks(); cBlock++)
		{
			JTextureBlock tb = pGLImg.GetBlockDescriptor(cBlock);
	    	//can't render it if it hasn't been downloaded
	    	if (!tb.IsDownloaded())
	    		continue;

	    	Matrix4x4f mU2W = tb.UnitsToWorldCoords;
	    	Matrix4x4f mU2T = tb.UnitsToTextureCoords;
	    	
	    	for (int i = 0; i < 4; i++)
	    	{
	    		// Texture corners give the part of the block's texture that is in use; corner 2
	    		// later sets the source rectangle size.
	    		texture_corners[i] = mU2T.tra_h(unit_corners[i]);
	    		Vector3f c_w = mU2W.tra_h(unit_corners[i]);
	    		geometry_corners[i] = mW2P.tra_h(c_w);
	    	}

	    	boolean bNewCanvas = false;
			// Each block keeps one cache canvas per slot user.getParent().child, so setUser must
			// have run and different views keep separately windowed copies; a missing slot gets a
			// fresh 128×128 canvas.
			if (tb.pCache_a[user.getParent().child] == null)
			{
				bNewCanvas = true;
				Canvas canvas_tex = Canvas.createIfSupported();
				canvas_tex.setWidth("128px");
				canvas_tex.setCoordinateSpaceWidth(128);
				canvas_tex.setHeight("128px");
				canvas_tex.setCoordinateSpaceHeight(128);
				tb.pCache_a[user.getParent().child] = canvas_tex;
			}
	    	// Re-windowing happens when the block's recorded window/level differs from this
	    	// camera's or when the canvas is new and still empty.
	    	boolean bNeedWL = !tb.IsCachedWL(fWindow, fLevel);
	    	boolean bBase64Source = tb.pData2 > 0;
	    	if (bNeedWL || bNewCanvas) {
	    		// The first time a base64 payload is met, its decode starts: pData2 becomes 2 so
	    		// later frames do not start it again, and the hidden Image is attached so the
	    		// browser loads the data URI. This frame then reaches the pData2 < 3 check below
	    		// and skips the block.
	    		if (tb.pData2 == 1) {
	    			String base64 = (String)tb.pData;
	    			
	    			String src = MakeImageSrcFromBase64(pImg.BytesPerVoxel(), base64);
	    			
	    			tb.pData2 = 2;
	    			
	    			Image img = new Image();
	    			img.setVisible(false);
	    			img.addLoadHandler(new MyDataURILoadHandler(tb, img));
	    			RootPanel.get().add(img);
	    			img.setUrl(src);
	    		}
	    		
	    		// A fresh 128×128 ImageData is filled by one of the WL functions and then written
	    		// into the cache canvas.
	    		Context2d ctx_tex = ((Canvas)tb.pCache_a[user.getParent().child]).getContext2d();
	    		ImageData imgdat_tex = ctx_tex.createImageData(128, 128);
	    		// process image
	    		if (!bBase64Source) {
	    			// For ArrayBuffer payloads the bytes per voxel choose the typed view and WL
	    			// routine; any other value leaves the ImageData blank.
	    			switch (pImg.BytesPerVoxel()) {
		    		case 1:
		    			if (EPVWebViewer.isIE10()) {
		    			}
		    			WL8(imgdat_tex, createUint8ArrayImpl((ArrayBuffer)tb.pData), 128, 128, black, white);
		    			break;
		    		case 2:
		    			if (EPVWebViewer.isIE10()) {
		    			}
		    			WL16(imgdat_tex, createUint16ArrayImpl((ArrayBuffer)tb.pData), 128, 128, black, white);
		    			break;
		    		case 3:
		    			if (EPVWebViewer.isIE10()) {
		    			}
		    			WL24(imgdat_tex, createUint8ArrayImpl((ArrayBuffer)tb.pData), 128, 128, black, white);
		    			break;
					default:
						break;
		    		}
	    		} else {
				// skip this block until its image has finished loading; its canvas is made again then (the cached W/L is
				// the block's, shared by the windows: another window may have set it meanwhile)
					if (tb.pData2 < 3) {
						tb.pCache_a[user.getParent().child] = null;
						continue;
					}
					
	    			int BPP = pImg.BytesPerVoxel();
	    			Image bmp = (Image)tb.pData;
	    			
	    			// The decoded image is drawn at the scratch canvas origin and read back
	    			// BPP*128 columns wide (128, 256 or 384) so the raw WL routines can rebuild
	    			// voxels from its bytes.
	    			scratchContext.drawImage(ImageElement.as(bmp.getElement()), 0, 0);
	    			ImageData rawData = scratchContext.getImageData(0, 0, BPP * 128, 128);
	    			
	    			switch(BPP) {
	    			case 1:
	    				WL8raw(imgdat_tex, rawData, 128, 128, black, white);
	    				break;
	    			case 2:
	    				WL16raw(imgdat_tex, rawData, 128, 128, black, white);
	    				break;
	    			case 3:
	    				WL24raw(imgdat_tex, rawData, 128, 128, black, white);
	    				break;
	    			default: break;
	    			}
	    		}	
	    		
	    		// putImageData ignores the transform and alpha, so the cache holds exact windowed
	    		// pixels; recording the window/level lets later frames skip this work.
	    		ctx_tex.putImageData(imgdat_tex, 0, 0);
	    		tb.CachedWL(fWindow, fLevel);
	    	}
	    	
	    	//compute the projected screen coordinates of the vertices
	    	
	    	int idxo = bBase64Source ? 3 : 0;
	    	// Base64 blocks use corners 3, 2 and 0 instead of 0, 1 and 3 as origin, u and v, so
	    	// their texture's vertical axis runs the other way; sy is adjusted to match below.
	    	int idxu = bBase64Source ? 2 : 1;
	    	int idxv = bBase64Source ? 0 : 3;
	    	
	    	// Projected [-1,1] coordinates become pixels with y flipped: with w = h = 512, x = -1
	    	// gives 0, x = 1 gives 512 and y = 1 gives row 0.
	    	float p0x = geometry_corners[idxo].x*w/2 + w/2,
	    		  p0y = geometry_corners[idxo].y*-h/2 + h/2,
	    		  p1x = geometry_corners[idxu].x*w/2 + w/2,
	    		  p1y = geometry_corners[idxu].y*-h/2 + h/2,
	    		  p3x = geometry_corners[idxv].x*w/2 + w/2,
	    		  p3y = geometry_corners[idxv].y*-h/2 + h/2;
	    	
	    	// these parameters define a mapping between the host and the displayed image (including zoom)
	    	// they map a pixel in the displayed image to a pixel in the host
	    	float dux = (p1x-p0x) / 127;
	    	float duy = (p1y-p0y) / 127;
	    	float dvx = (p3x-p0x) / 127;
	    	float dvy = (p3y-p0y) / 127;
	    	
	    	Vector3f color = new Vector3f(1.0f,1.0f,0.0f);
	    	tCon.setStrokeStyle(CssColor.make((int)(255*color.x),(int)(255*color.y),(int)(255*color.z)));
	    	tCon.setFillStyle(CssColor.make((int)(255*color.x),(int)(255*color.y),(int)(255*color.z)));
	 
	    	// Zoom is the screen length of one texel step along u and v. The tweak is its inverse:
	    	// fTweakY is always set, fTweakX only when fZoomX < 1. With fZoomY = 0.5 the tweak is
	    	// 2 texels, so the destination runs from -2 to 130 vertically.
	    	float fZoomX = (float)Math.sqrt(dux * dux + duy * duy);
	    	float fZoomY = (float)Math.sqrt(dvx * dvx + dvy * dvy);
	    	float fTweakX = 0, fTweakY = 0;
	    	if (fZoomX < 1)
	    		fTweakX = 1/fZoomX;
	    	fTweakY = 1/fZoomY;
	    		
	    	// Canvas maps a texel point (u, v) to (dux*u + dvx*v + p0x, duy*u + dvy*v + p0y), so
	    	// drawing the cache into the 128-texel square plus tweaks lands on the projected quad.
	    	tCon.setTransform(dux,duy, dvx,dvy, p0x,p0y);
	    	
	    	Vector3f tex_dim = tb.texture_size;
	    	// Source rectangle starts at texel (1,1) and spans the used extent minus one: corner 2
	    	// at (0.5, 1) with texture size 128 gives sw = 63 and sh = 127.
	    	float sx = 1, sy = 1, sw = texture_corners[2].x*tex_dim.x -1, sh = texture_corners[2].y*tex_dim.y -1;
	    	// For base64 blocks the source rectangle is placed at the bottom of the cache: sh = 63
	    	// gives sy = 65.
	    	if (bBase64Source) {
	    		sy = 128.f - sh;
	 	    }
	    	
	    	// render the whole image from cache
	    	tCon.drawImage(((Canvas)tb.pCache_a[user.getParent().child]).getCanvasElement(), sx, sy, sw, sh, -fTweakX, -fTweakY, 128.f+fTweakX, 128.f+fTweakY);
		}
	}
	
	public void RenderText(TextRenderParam param, float textAlpha) {
	}
	
	@Override
	public void RenderLine(float[] _coords, int numLines, Vector3f color, float alpha) {
		RenderLine_old(_coords, numLines, color, alpha);
	}
	
	/**
	 * Loads a pixel mapping with y flipped, then multiplies in the 2D part of m_mPostProj:
	 * elements 0, 1, 4 and 5 as the linear part and 3 and 7 as the translation, so line
	 * coordinates are given before post-projection.
	 */
	public void RenderLine_old(float[] _coords, int numLines, Vector3f color, float alpha)
	{
		tCon.setTransform(w/2,0,0,-h/2, w/2,h/2);
		tCon.transform(
				m_mPostProj.data[0], m_mPostProj.data[1], 
				m_mPostProj.data[4],m_mPostProj.data[5],
				m_mPostProj.data[3],m_mPostProj.data[7]
				);
		tCon.setStrokeStyle(CssColor.make((int)(255*color.x),(int)(255*color.y),(int)(255*color.z)));
		
		// Line width is set in transformed units to about one screen pixel: data[0] = data[5] = 1,
		// w = 800 and h = 600 give min(400, 300) = 300, so the width is 1/300.
		float scale = 1.0f / Math.min(m_mPostProj.data[0]*w/2.0f, m_mPostProj.data[5]*h/2.0f);
		tCon.setLineWidth(scale);
		tCon.setGlobalAlpha(alpha * m_fGlobalDim);
		tCon.beginPath();
		// Reads back the width just set and scales it by PPI/96, so a PPI of 192 gives 2-pixel
		// lines.
		tCon.setLineWidth(ERSettings.PPI/96.0f * tCon.getLineWidth());
		
		// _coords holds x1,y1,x2,y2 per line and needs at least 4*numLines entries; all segments
		// share one path and one stroke, so overlapping segments are not blended twice.
		for (int i = 0; i < numLines; i++) {
			tCon.moveTo(_coords[i*4+0], _coords[i*4+1]);
			tCon.lineTo(_coords[i*4+2], _coords[i*4+3]);
		}
		
		tCon.stroke();
	}
	
	@Override
	public void RenderSolidRect(float[] _cornercoords, Vector3f color, float alpha) {
		RenderSolidRect_old(_cornercoords, color, alpha);
	}
	
	/**
	 * Corner pairs are origin (0,1), horizontal neighbour (2,3), vertical neighbour (4,5) and
	 * opposite (6,7); visiting 0, 2, 6, 4 walks the perimeter so the fill is not a bow-tie. The
	 * fill is then outlined with a one-pixel stroke in the same colour.
	 */
	public void RenderSolidRect_old(float[] _cornercoords, Vector3f color, float alpha) {
		tCon.setTransform(w/2,0,0,-h/2, w/2,h/2);
		tCon.transform(
				m_mPostProj.data[0], m_mPostProj.data[1], 
				m_mPostProj.data[4],m_mPostProj.data[5],
				m_mPostProj.data[3],m_mPostProj.data[7]
				);
		tCon.setStrokeStyle(CssColor.make((int)(255*color.x),(int)(255*color.y),(int)(255*color.z)));
		tCon.setFillStyle(CssColor.make((int)(255*color.x),(int)(255*color.y),(int)(255*color.z)));
		
		float scale = 1.0f / Math.min(m_mPostProj.data[0]*w/2.0f, m_mPostProj.data[5]*h/2.0f);
		tCon.setLineWidth(scale);
		tCon.setGlobalAlpha(alpha * m_fGlobalDim);
		tCon.beginPath();
		
		
		tCon.moveTo(_cornercoords[0], _cornercoords[1]);
		tCon.lineTo(_cornercoords[2], _cornercoords[3]);
		tCon.lineTo(_cornercoords[6], _cornercoords[7]);
		tCon.lineTo(_cornercoords[4], _cornercoords[5]);
		tCon.closePath();
		
		tCon.fill();
		tCon.stroke();
	}
	
	@Override
	public void RenderSprite(int index, float[] _coords, float[] _texcoords, float alpha) {
		// Reads the canvas stored by CreateTexture; a null canvas draws nothing, while an empty
		// slot throws.
		Canvas c = (Canvas)textures[index].texture;
		
		if (c == null) return;
		
		RenderSpriteInternal(null, c.getCanvasElement(), c.getCoordinateSpaceWidth(), c.getCoordinateSpaceHeight(), _coords, _texcoords, alpha, false);
	}
	
	/**
	 * Supplies yellow (1,1,0) as the stroke and fill colour for the full overload.
	 */
	private void RenderSpriteInternal(ImageElement img, CanvasElement cnv, int srcWidth, int srcHeight, float[] _coords, float[] _texcoords, float alpha, boolean swap_texture_v) {
		Vector3f color = new Vector3f(1.0f,1.0f,0.0f);
		RenderSpriteInternal(img, cnv, srcWidth, srcHeight, _coords, _texcoords, alpha, swap_texture_v, color);
	}
	
	private void RenderSpriteInternal(ImageElement img, CanvasElement cnv, int srcWidth, int srcHeight, float[] _coords, float[] _texcoords, float alpha, boolean swap_texture_v, Vector3f color) {
    	Vector3f geometry_corners[] = new Vector3f[4];
    	
    	// _coords pairs follow the order origin, horizontal neighbour, vertical neighbour,
    	// opposite; storing the last two at 3 and 2 gives the same cycle order as RenderImage_old.
    	geometry_corners[0] = new Vector3f(_coords[0], _coords[1], 0);
    	geometry_corners[1] = new Vector3f(_coords[2], _coords[3], 0);
    	geometry_corners[3] = new Vector3f(_coords[4], _coords[5], 0);
    	geometry_corners[2] = new Vector3f(_coords[6], _coords[7], 0);
    	
    	for (int i = 0; i < 4; i++)
    		geometry_corners[i] = m_mPostProj.tra_h(geometry_corners[i]);
    	
    	int idxo = swap_texture_v ? 3 : 0;
    	int idxu = swap_texture_v ? 2 : 1;
    	int idxv = swap_texture_v ? 0 : 3;
    	
    	float p0x = geometry_corners[idxo].x*w/2 + w/2,
    		  p0y = geometry_corners[idxo].y*-h/2 + h/2,
    		  p1x = geometry_corners[idxu].x*w/2 + w/2,
    		  p1y = geometry_corners[idxu].y*-h/2 + h/2,
    		  p3x = geometry_corners[idxv].x*w/2 + w/2,
    		  p3y = geometry_corners[idxv].y*-h/2 + h/2;
	    	
    	// source rectangle within the texture, in pixels
    	float sx = 1, sy = 1, sw = Math.abs(_texcoords[2] - _texcoords[0]) * srcWidth -1, sh = Math.abs(_texcoords[5] - _texcoords[1]) * srcHeight -1;
        // Source size is the texcoord span times the canvas size minus one: texcoords 0..1 on a
        // 256×64 canvas give sw = 255 and sh = 63. Dividing the projected edges by sw and sh makes
        // a destination rectangle of sw×sh fill the quad exactly.
        float dux = (p1x-p0x) / sw;
    	float duy = (p1y-p0y) / sw;
    	float dvx = (p3x-p0x) / sh;
    	float dvy = (p3y-p0y) / sh;
        
    	tCon.setStrokeStyle(CssColor.make((int)(255*color.x),(int)(255*color.y),(int)(255*color.z)));
    	tCon.setFillStyle(CssColor.make((int)(255*color.x),(int)(255*color.y),(int)(255*color.z)));
 

    	tCon.setTransform(dux,duy, dvx,dvy, p0x,p0y);    	
    	
    	float fTweakX = 0, fTweakY = 0;
    	
	  	// With swap_texture_v the source rectangle sits at the bottom: srcHeight 64 and sh 63 give
	  	// sy = 1.
	  	if (swap_texture_v)
	  		sy = srcHeight - sh;
	        
    	tCon.setGlobalAlpha(alpha * m_fGlobalDim);
    	if (img != null) {
    		tCon.drawImage(img, sx, sy, sw, sh, -fTweakX, -fTweakY, sw+fTweakX, sh+fTweakY);
    	}
    	if (cnv != null) {
    		tCon.drawImage(cnv, sx, sy, sw, sh, -fTweakX, -fTweakY, sw+fTweakX, sh+fTweakY);
    	}
	}
	
	//_coords and _texcoords must be length 8, and map to vertices in order:
	// origin, its horizontal neighbour, its vertical neighbour, opposite corner
	//_coords are in OpenGL leveled terms, and texcoords are [0 1] like OpenGL
	public void RenderSprite(Object texture, float[] _coords, float[] _texcoords, float alpha) {
		Canvas in = (Canvas)texture;
		if (in == null) return;
		
		CanvasElement cnv = in.getCanvasElement();
		
		int srcw = in.getCoordinateSpaceWidth();
		int srch = in.getCoordinateSpaceHeight();
		
		RenderSpriteInternal(null, cnv, srcw, srch, _coords, _texcoords, alpha, false);
	}
	
	/**
	 * Draws into the offscreen context using the current post-projection and view size.
	 */
	@Override
	public void RenderText(String text, int anchor, float size, float maxwidth, Vector3f pos, ERCamera vp,
			Matrix4x4f postScale, Vector3f color,float textAlpha) {
		RenderText_old(tCon,text,anchor,size,maxwidth,pos,vp,postScale,m_mPostProj, w, h,color,textAlpha);
	}
	
	public static void RenderText_old(Context2d con, String text, int anchor, float size, float maxwidth,
			Vector3f pos, ERCamera vp, Matrix4x4f postScale, Matrix4x4f postProj, int _w, int _h,
			Vector3f color, float textAlpha) {
		// anchor encodes a 3×3 grid: anchor/3 picks the baseline row and anchor%3 the alignment;
		// anchor 5 gives middle baseline, right aligned. A value of 9 or more leaves the baseline
		// as it was.
		switch(anchor/3) {
		case 0: con.setTextBaseline("top"); break;
		case 1: con.setTextBaseline("middle"); break;
		case 2: con.setTextBaseline("bottom"); break;
		default: break;
		}
		
		switch(anchor%3) {
		case 0: con.setTextAlign("left"); break;
		case 1: con.setTextAlign("center"); break;
		case 2: con.setTextAlign("right"); break;
		default: break;
		}
		
		con.setFillStyle(CssColor.make((int)(255*color.x),(int)(255*color.y),(int)(255*color.z)));

		// Identity transform so the position is in plain pixels and glyphs are not skewed by a
		// transform left behind by sprite or line drawing.
		con.setTransform(1,0,0,1,0,0);
		// size is a fraction of half the camera's pixel rows: 0.1 with 600 rows gives a 30 px
		// font, truncated to int.
		size=size*(vp.GetPixelRows(0) / 2.0f);
		
		int px_size = (int)size;
		
		con.setFont("normal bold " + px_size + "px verdana");
		
		// Position goes through postProj and the usual pixel mapping; a negative maxwidth draws
		// without a width limit, otherwise the canvas narrows the text to fit.
		Vector3f pos_t = postProj.tra_h(pos);
		
		if (maxwidth < 0)
			con.fillText(text, pos_t.x*_w/2 + _w/2, -pos_t.y*_h/2 + _h/2);
		else
			con.fillText(text, pos_t.x*_w/2 + _w/2, -pos_t.y*_h/2 + _h/2, maxwidth);
	}

	public void DeleteTexture(Object handle) {}

	public void CreateTextureBlock(JTextureBlock tb, int BPP, Object[] handle) {
	}

	/**
	 * image must be a GWT Image; it is shown as a block while its size is read, hidden again, and
	 * then copied into a canvas of that size stored in slot index, replacing any earlier entry.
	 */
	@Override
	public JTextureImplementation CreateTexture(Object image, boolean bMipMap, int index) {
		JTextureImplementation ret = new JTextureImplementation(this);
		Canvas c = Canvas.createIfSupported();
		Image i = (Image)image;
		
		i.getElement().getStyle().setDisplay(Style.Display.BLOCK);
		i.setVisible(true);
		c.setWidth(i.getWidth() + "px");
		c.setCoordinateSpaceWidth(i.getWidth());
		c.setHeight(i.getHeight() + "px");
		c.setCoordinateSpaceHeight(i.getHeight());
		i.setVisible(false);
		c.getContext2d().drawImage(ImageElement.as(i.getElement()), 0, 0);
		ret.texture = c;
		textures[index] = ret;
		return ret;
	}
	
	private void RenderSprite(JTextureImplementation texture, float[] _coords, float[] _texcoords, float alpha) {
		RenderSprite(texture.texture, _coords, _texcoords, alpha);
	}

	/**
	 * Draws the texture over the full quad given by ERRendererGlobals.
	 */
	@Override
	public void RenderSprite(JTextureImplementation texture, float alpha) {
		RenderSprite(texture,ERRendererGlobals.fullCoords,ERRendererGlobals.fullTexCoords,alpha);
	}
	
	@Override
	public void RenderSprite(int index, float alpha) {
		RenderSprite(textures[index], alpha);
	}
	
	/**
	 * Tile view whose parent's child value selects each block's cache slot in RenderImage_old;
	 * PrerenderHeader returns null while it is unset.
	 */
	public ERTileView user = null;
	@Override
	public void setUser(ERTileView u) {
		user = u;
	}

	/**
	 * Paints a header panel into a new width×height canvas and returns it as a texture. The
	 * background is always filled, and the text layout depends on the header kind.
	 */
	@Override
	public JTextureImplementation PrerenderHeader(Object src,
			ERHeader header, int width, int height, JTextureImplementation oldTexture) {
		if (user == null) return null;
		
		// Tests run in order, so a header matching more than one type takes the last match; any
		// other type keeps 4 and gets only the background.
		int headerType = 4;    // 0 is series, 1 is study, 2 is thumb header
    	if (header instanceof ERSeriesHeader)
    		headerType = 0;
    	if (header instanceof ERStudyHeader)
    		headerType = 1;
    	if (header instanceof ERThumbnailHeader)
    		headerType = 2;
    	
    	int textureWidth = width;
    	int textureHeight = height;
    	
    	// These locals hide the scratch fields, so the canvas that RenderImage_old reads back is
    	// left untouched.
    	Canvas scratchCanvas = Canvas.createIfSupported();
    	scratchCanvas.setWidth(textureWidth + "px");
    	scratchCanvas.setCoordinateSpaceWidth(textureWidth);
    	scratchCanvas.setHeight(textureHeight + "px");
    	scratchCanvas.setCoordinateSpaceHeight(textureHeight);
    	
    	Context2d scratchContext = scratchCanvas.getContext2d();
		scratchContext.setTransform(1,0,0,1,0,0);
    	
    	// Font size also serves as the margin: text sits at x = px_size, and the rows sit at
    	// px_size, height/2 and height - px_size.
    	int px_size = ERSettings.FONT_SIZE;
    	
    	scratchContext.beginPath();
		scratchContext.rect(0, 0, width, height);
		scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.MENU_COLOR_DARKER()));
		scratchContext.fill();

		if (headerType==0) {
			
    		// Series header: src must be an ERImage, and its series and study supply the text.
    		ERSeries pSer = ((ERImage)src).GetParentSeries();
    		ERStudy pStdy = pSer.GetParentStudy();
    		
    		String name = pStdy.GetPatientName();
    		String fcsr = pStdy.GetPatientDOB().concat(pStdy.GetPatientAge()).concat(" ").concat( pStdy.GetPatientSex());
    		String accn = pStdy.GetStudyAccn();
    		
    		scratchContext.setFont("normal bold " + px_size + "px verdana");
    		// ml is the widest left-column string plus four spaces, so the right column starts at
    		// px_size + ml; a 120 px widest string and 16 px of spaces put it at px_size + 136.
    		double ml = Math.max(scratchContext.measureText(name).getWidth(), Math.max(scratchContext.measureText(fcsr).getWidth(), scratchContext.measureText(accn).getWidth()));
    		ml += scratchContext.measureText("    ").getWidth();
    		
			// Top-left
    		scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR));
			scratchContext.setTextAlign("left");
			scratchContext.setTextBaseline("middle");
    		scratchContext.setFont("normal bold " + px_size + "px verdana");
    		scratchContext.fillText(name,px_size, px_size);
			
    		// Top-right
    		String studytime = pStdy.GetStudyDateTime();
    		scratchContext.fillText(studytime, px_size+ml, px_size);
    		
	        scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR_DARKER()));
    		scratchContext.setTextAlign("left");
			scratchContext.setTextBaseline("middle");
    		scratchContext.setFont("normal " + px_size + "px verdana");
			
			// Middle-left
    		scratchContext.fillText(fcsr, px_size, height/2);
			
    		// Middle-right
    		int serIndex;
    		// Series number is 1-based: a match at index 2 is bumped to 3, giving "Series 3/5 (n
    		// Images)". Without a match the loop ends at NumSeries, so the label reads N/N.
    		for (serIndex = 0; serIndex < pStdy.NumSeries(); serIndex++)
    			if (pStdy.GetSeries(serIndex) == pSer)
    			{
        			serIndex++;
    				break;
    			}
    		String scsr = "Series " + serIndex+"/"+pStdy.NumSeries() + " (" + pSer.NumImages() + " Images)";
    		
    		scratchContext.fillText(scsr, px_size+ml, height/2);
    		
    		// Bottom-left
    		scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR_DARKER()));
    		scratchContext.setTextAlign("left");
			scratchContext.setTextBaseline("middle");
    		scratchContext.setFont("normal " + px_size + "px verdana");
    		
			scratchContext.fillText(accn, px_size, height-px_size);
			
    		// Bottom-right
    		scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR));
    		scratchContext.setFont("normal bold " + px_size + "px verdana");
			scratchContext.fillText(pSer.GetSeriesModality(), px_size + ml, height-px_size);
    		
    		scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR_DARKER()));
    		scratchContext.setFont("normal " + px_size + "px verdana");
			// Description is drawn after the modality text plus a space, measured with the font
			// current at that point.
			scratchContext.fillText(pSer.GetSeriesDescription(), px_size + ml + scratchContext.measureText(pSer.GetSeriesModality() +  " ").getWidth(), height-px_size);
		} else if (headerType==1) {
			// Study header: src must be an ERStudy; it uses the same two columns, with
			// description, date/time and series count on the right.
			ERStudy pStdy = (ERStudy)src;
			
    		String patient = pStdy.GetPatientName();
    		String studytime = pStdy.GetStudyDateTime();
    		String studydesc = pStdy.GetStudyDesc();
    		String patientdob = pStdy.GetPatientDOB();
    		String patientage = pStdy.GetPatientAge();
    		String patientsex = pStdy.GetPatientSex();
    		String accn = pStdy.GetStudyAccn();
    		String numseries_s = String.valueOf(pStdy.NumSeries());
    		String fcsr = patientdob.concat(patientage).concat(" ").concat(patientsex);
    		
    		scratchContext.setFont("normal bold " + px_size + "px verdana");
    		double ml = Math.max(scratchContext.measureText(patient).getWidth(), Math.max(scratchContext.measureText(fcsr).getWidth(), scratchContext.measureText(accn).getWidth()));
    		ml += scratchContext.measureText("    ").getWidth();
    		
			// Top-left
    		scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR));
			scratchContext.setTextAlign("left");
			scratchContext.setTextBaseline("middle");
			scratchContext.fillText(patient, px_size, px_size);
			
    		// Top-right
			scratchContext.fillText(studydesc, px_size+ml, px_size);
			
	        scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR_DARKER()));
    		scratchContext.setTextAlign("left");
			scratchContext.setTextBaseline("middle");
    		scratchContext.setFont("normal " + px_size + "px verdana");
			
			// Middle-left
			scratchContext.fillText(fcsr, px_size, height/2);
			
    		// Middle-right
			scratchContext.fillText(studytime, px_size+ml, height/2);
			
    		// Bottom-left
    		scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR_DARKER()));
    		scratchContext.setTextAlign("left");
			scratchContext.setTextBaseline("middle");
    		scratchContext.setFont("normal " + px_size + "px verdana");
    		
			scratchContext.fillText(accn, px_size, height-px_size);
			
			// Bottom-right
			scratchContext.fillText(numseries_s, px_size+ml, height-px_size);
    	} else if (headerType == 2) {
    		// Thumbnail header: modality on the left and image count on the right share the row at
    		// height/4, and the series description sits at 3*height/4.
    		ERSeries pSer = ((ERImage)src).GetParentSeries();
    		
    		scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR));
    		scratchContext.setTextBaseline("middle");
    		scratchContext.setTextAlign("left");
    		scratchContext.setFont("normal bold " + px_size + "px verdana");
    		scratchContext.fillText(pSer.GetSeriesModality(), px_size, height/4);
    		
    		scratchContext.setTextAlign("right");
			
			String num = String.valueOf(pSer.NumImages());
    		scratchContext.fillText(num, width-px_size, height/4);
    		
    		scratchContext.setTextAlign("left");
			String name = pSer.GetSeriesDescription();
			scratchContext.fillText(name, px_size, 3*height/4);
    	}
		
		RootPanel.get().remove(scratchCanvas);
		
		// The canvas becomes the texture, drawn later through RenderSprite with a
		// JTextureImplementation.
		JTextureImplementation ret = new JTextureImplementation(this);
    	ret.texture = scratchCanvas;
		return ret;
	}

	@Override
	public void DeleteFrameBuffer(JTextureImplementation handle) {}

	@Override
	public void DeleteTextureImpl(JTextureImplementation handle) {}

	@Override
	public boolean CreateTextureImplForBlock(JTextureBlock tb) {
		return false;
	}

	/**
	 * Null is ignored; any other object must be a JTextureImplementation or the cast throws.
	 */
	@Override
	public void Release(Object texture) {
		if (texture == null) return;
		JTextureImplementation t = (JTextureImplementation)texture;
		t.Release();
	}

	/**
	 * Dashes and gaps of 0.01 each in the same coordinates as RenderLine.
	 */
	@Override
	public void RenderLineDotted(float[] coord1, float[] coord2,
			Vector3f color, float alpha) {
		RenderLineDotted(coord1,coord2,color,alpha,0.01f,0.01f);
	}
	/**
	 * Draws dashes along coord1→coord2, each a separate RenderLine call. A line shorter than one
	 * dash plus gap gets all three parts set to length/3, so 0.015 gives 0.005. For length 0.05
	 * with 0.01 parts, the loop draws two dashes, leaving about 0.01, which the final branch draws
	 * straight to coord2. A zero-length line goes to the last branch and draws one degenerate
	 * segment.
	 */
	@Override
	//
	// coord1 and coord2 is in OpenGL leveled dimensions if they are vec2ds
	//
	public void RenderLineDotted(float[] coord1, float[] coord2,
			Vector3f color, float alpha, float l_length, float b_length) {
		float length=(float)Math.sqrt(Math.pow(coord2[1]-coord1[1],2)+Math.pow(coord2[0]-coord1[0],2));
		
		if (length < l_length + b_length) {
			l_length = b_length = length / 3;
		}
		
		float xmul=(coord2[0]-coord1[0])/length,ymul=(coord2[1]-coord1[1])/length;
		float lastlen=0;
		float remainder = length % (l_length + b_length);
		
		// When the leftover past whole periods exceeds a dash, half of the excess becomes a short
		// closing dash drawn back from coord2.
		if (remainder > l_length)
			lastlen = (remainder - l_length) / 2;
		float[] pos=new float[]{coord1[0],coord1[1]};
		float[] temp=new float[2];
		while (length > l_length + b_length) {
			temp[0]=pos[0]+(xmul*(l_length));
			temp[1]=pos[1]+(ymul*(l_length));
			RenderLine(new float[]{pos[0],pos[1],temp[0],temp[1]},1,color,alpha);//x1,y1,x2,y2
			pos[0]=temp[0]+(xmul*(b_length));
			pos[1]=temp[1]+(ymul*(b_length));
			length -= l_length + b_length;
		}
		
		if (length > l_length) {
			temp[0]=pos[0]+(xmul*(l_length));
			temp[1]=pos[1]+(ymul*(l_length));
			RenderLine(new float[]{pos[0],pos[1],temp[0],temp[1]},1,color,alpha);
			RenderLine(new float[]{coord2[0],coord2[1],coord2[0]-(xmul*lastlen),coord2[1]-(ymul*lastlen)},1,color,alpha);
		} else {
			RenderLine(new float[]{pos[0],pos[1],coord2[0],coord2[1]},1,color,alpha);
		}
	}
	
	/**
	 * texture must not be null; a null canvas inside it draws nothing, and the colour goes to the
	 * stroke and fill styles.
	 */
	private void RenderAlphaSprite(JTextureImplementation texture, float[] _coords,
			float[] _texcoords, Vector3f color, float alpha) {
		Canvas in = (Canvas)texture.texture;

		if (in == null) return;
		
		CanvasElement cnv = in.getCanvasElement();
		
		int srcw = in.getCoordinateSpaceWidth();
		int srch = in.getCoordinateSpaceHeight();
		
		RenderSpriteInternal(null, cnv, srcw, srch, _coords, _texcoords, alpha, false, color);
	}
	
	@Override
	public void RenderAlphaSprite(int index, float[] _coords,
			float[] _texcoords, Vector3f color, float alpha) {
		RenderAlphaSprite(textures[index], _coords, _texcoords, color, alpha);
	}

	/**
	 * Offset accumulated by addPos and reduced by removePos by the same amounts, so paired calls
	 * restore it.
	 */
	private int nPosX = 0, nPosY = 0;
	@Override
	public void addPos(int x, int y) {
		nPosX += x;
		nPosY += y;
	}

	@Override
	public void removePos(int x, int y) {
		nPosX -= x;
		nPosY -= y;
	}

	/**
	 * Draws a diamond with half-diagonal 0.01 around d, in RenderLine coordinates, as four
	 * separate lines: top, right, bottom, left.
	 */
	@Override
	public void markROI(Vector3f d, Vector3f color, float alpha) {
		float[] c1 = new float[]{d.x,d.y+.01f};
		float[] c2 = new float[]{d.x+.01f,d.y};
		float[] c3 = new float[]{d.x,d.y-.01f};
		float[] c4 = new float[]{d.x-.01f,d.y};
		RenderLine(new float[]{c1[0],c1[1],c2[0],c2[1]},1,color,alpha);
		RenderLine(new float[]{c2[0],c2[1],c3[0],c3[1]},1,color,alpha);
		RenderLine(new float[]{c3[0],c3[1],c4[0],c4[1]},1,color,alpha);
		RenderLine(new float[]{c4[0],c4[1],c1[0],c1[1]},1,color,alpha);
	}

	/**
	 * Boundary translate and scale are kept from setBoundary until clearBoundary sets them back to
	 * null.
	 */
	private Vector3f bTranslate = null;
	private Vector3f bScale = null;
	@Override
	public void setBoundary(Vector3f translate, Vector3f scale) {
		bTranslate = translate;
		bScale = scale;
	}

	@Override
	public void clearBoundary() {
		bTranslate = null;
		bScale = null;
	}

	@Override
	public void applyBoundary() {
	}

	@Override
	public void removeBoundary() {
	}

	/**
	 * Converts a pixel length to a fraction of the view width: 100 px in an 800 px view gives
	 * 0.125.
	 */
	@Override
	public float ScaleWidth(float w) {
		return w / m_nFBWidth;
	}

	@Override
	public float ScaleHeight(float h) {
		return h / m_nFBHeight;
	}
	
	private void RenderAlphaSprite(JTextureImplementation texture, Vector3f color, float alpha) {
		RenderAlphaSprite(texture,ERRendererGlobals.fullCoords,ERRendererGlobals.fullTexCoords,color,alpha);
	}
	
	@Override
	public void RenderAlphaSprite(int index, Vector3f color, float alpha) {
		// Draws slot index over the full quad with the given colour.
		RenderAlphaSprite(index,ERRendererGlobals.fullCoords,ERRendererGlobals.fullTexCoords,color,alpha);
	}

	@Override
	public void RenderSolidRect(Vector3f color, float alpha) {
		// Fills the full quad from ERRendererGlobals using the post-projected line mapping.
		RenderSolidRect(ERRendererGlobals.fullCoords,color,alpha);
	}
}
