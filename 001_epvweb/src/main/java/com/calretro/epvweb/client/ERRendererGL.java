/*
 * Implements the viewer's renderer on a WebGL context and also acts as the texture manager for
 * image blocks. InitGL must run before any draw: it creates two dynamic vertex buffers and six
 * shader programs that all drawing methods share. Each draw copies its vertices into those
 * buffers, picks a program, turns on alpha blending, multiplies its alpha by the global dim and
 * applies the post-projection matrix. Textures come from three sources: image blocks uploaded
 * according to bytes per voxel, header text drawn on an off-screen canvas, and images kept in an
 * index table that the sprite and string-text methods read. setView turns a top-left pixel
 * rectangle into the GL viewport, using the height from SetDim and the offsets gathered by
 * addPos/removePos.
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
import com.calretro.epvweb.epvlib.view.ERMobileView;
import com.calretro.epvweb.epvlib.view.ERRenderer;
import com.calretro.epvweb.epvlib.view.ERRendererGlobals;
import com.calretro.epvweb.epvlib.view.ERSeriesHeader;
import com.calretro.epvweb.epvlib.view.ERStudyHeader;
import com.calretro.epvweb.epvlib.view.ERThumbnailHeader;
import com.calretro.epvweb.epvlib.view.ERTileView;
import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.RootPanel;
import com.googlecode.gwtgl.array.ArrayBuffer;
import com.googlecode.gwtgl.array.Float32Array;
import com.googlecode.gwtgl.array.Uint16Array;
import com.googlecode.gwtgl.array.Uint8Array;
import com.googlecode.gwtgl.binding.WebGLBuffer;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLShader;
import com.googlecode.gwtgl.binding.WebGLTexture;

/**
 * Extends the texture manager so blocks can ask this renderer to build, and later delete, their GL
 * textures, and implements the viewer's renderer interface for all 2D and image drawing.
 */
public class ERRendererGL extends JTextureManager implements ERRenderer
{
    
    /**
     * Slots are filled only by CreateTexture(index) and read by the index-based sprite methods.
     * Slot 0 also serves as the font atlas for the string RenderText, so an index of 40 or more
     * throws ArrayIndexOutOfBoundsException.
     */
    private JTextureImplementation textures[] = new JTextureImplementation[40];
    
    /**
     * The body is empty, so this call leaves GL state unchanged.
     */
    @Override
    public void DeleteFrameBuffer(
        JTextureImplementation jtimp)
    {
    }
    
    /**
     * Frees the GL texture held in handle.texture through DeleteTexture. The
     * JTextureImplementation wrapper itself is left as it is.
     */
    @Override
    public void DeleteTextureImpl(
        JTextureImplementation handle)
    {
        DeleteTexture(handle.texture);
    }
    
    /**
     * Builds a GL texture from one block's pixel data and stores it on the block. It returns false
     * for a null block, or when any exception is thrown (the message is logged). setUser must have
     * run first, because the storage slot is read from the view.
     */
    @Override
    public boolean CreateTextureImplForBlock(
        JTextureBlock tb)
    {
        
        try {
            
            if (tb == null) {
                return false;
            }
            
            int t_width = (int) tb.texture_size.x;
            int t_height = (int) tb.texture_size.y;
            
            // texParameteri and texImage2D act on whatever texture is bound to TEXTURE_2D on the
            // active unit, so the new texture is bound on unit 0 before it is configured.
            WebGLTexture handle = _GL.createTexture();
            
            _GL.activeTexture(WebGLRenderingContext.TEXTURE0);
            
            _GL.bindTexture(WebGLRenderingContext.TEXTURE_2D, handle);
            
            _GL.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_WRAP_S,
                WebGLRenderingContext.MIRRORED_REPEAT);
            _GL.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_WRAP_T,
                WebGLRenderingContext.MIRRORED_REPEAT);
            _GL.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MIN_FILTER,
                WebGLRenderingContext.LINEAR);
            _GL.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MAG_FILTER,
                WebGLRenderingContext.LINEAR);
            
            // The decode step replaces the string in place and clears the flag. Later calls for
            // the same block therefore upload the stored ArrayBuffer without decoding it again.
            int BPP = tb.owner.BytesPerVoxel();
            if (tb.pData2 == 1) { tb.pData = base64ToArrayBuffer((String) tb.pData); tb.pData2 = 0; }
            
            // The upload format depends on bytes per voxel. A 1-byte voxel becomes a
            // single-channel ALPHA texture, a 2-byte voxel becomes one 16-bit value per texel read
            // through a Uint16Array, and a 3-byte voxel becomes packed RGB. For example, a 256x256
            // block at 2 bytes needs 131072 bytes. Any other value uploads no image, yet the
            // texture is still recorded and true is returned.
            switch (BPP) {
                case 1:
                    _GL.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, WebGLRenderingContext.ALPHA, t_width,
                        t_height, 0, WebGLRenderingContext.ALPHA,
                        WebGLRenderingContext.UNSIGNED_BYTE,
                        createUint8ArrayImpl((ArrayBuffer) tb.pData));
                    break;
                case 2:
                    _GL.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, WebGLRenderingContext.RGBA, t_width,
                        t_height, 0, WebGLRenderingContext.RGBA, 0x8033,
                        createUint16ArrayImpl((ArrayBuffer) tb.pData));
                    break;
                case 3:
                    _GL.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, WebGLRenderingContext.RGB, t_width,
                        t_height, 0, WebGLRenderingContext.RGB,
                        WebGLRenderingContext.UNSIGNED_BYTE,
                        createUint8ArrayImpl((ArrayBuffer) tb.pData));
                    break;
            }
            
            // The texture is stored at the index given by the current view's parent child, so the
            // same block can hold separate textures for different values of that index.
            // RenderImage locks the texture with the same index.
            JTextureImplementation ntex = new JTextureImplementation(this);
            ntex.texture = handle;
            tb.pTex_a[user.getParent().child] = ntex;
            
            return true;
            
        } catch (Exception e) {
            EPVWebViewer.jsConsoleLog("CreateTextureImplForBlock exception:\n" + e.getMessage());
            return false;
        }
        
    }
    
    /**
     * Set through setUser. PrerenderHeader uses it as a guard, and block texture creation and
     * locking use it to find the texture slot.
     */
    public ERTileView user = null;
    
    @Override
    public void setUser(
        ERTileView view)
    {
        user = view;
    }
    
    /**
     * Canvas size in pixels, set by SetDim. setView needs fullHeight to flip y into GL's
     * bottom-left origin.
     */
    int fullWidth, fullHeight;
    
    /**
     * Draws a text header onto a new width x height 2D canvas, uploads the canvas as an RGBA
     * texture and returns it wrapped. It returns null when no view has been set.
     */
    @Override
    public JTextureImplementation PrerenderHeader(
        Object src,
        ERHeader header,
        int width,
        int height,
        JTextureImplementation oldTexture)
    {
        
        if (user == null) {
            return null;
        }
        
        // Each instanceof test overwrites the one before it, so a header matching several types
        // ends up with the last match. A header matching none keeps the value 4, which draws only
        // the background fill.
        int headerType = 4;
        if (header instanceof ERSeriesHeader) {
            headerType = 0;
        }
        if (header instanceof ERStudyHeader) {
            headerType = 1;
        }
        if (header instanceof ERThumbnailHeader) {
            headerType = 2;
        }
        
        // create a scratchpad canvas and print the header
        int textureWidth = (width);
        int textureHeight = (height);
        
        // The coordinate space is set equal to the CSS size, so one canvas unit is one pixel and
        // the texture gets exactly width x height texels.
        Canvas scratchCanvas = Canvas.createIfSupported();
        scratchCanvas.setWidth(textureWidth + "px");
        scratchCanvas.setCoordinateSpaceWidth(textureWidth);
        scratchCanvas.setHeight(textureHeight + "px");
        scratchCanvas.setCoordinateSpaceHeight(textureHeight);
        
        Context2d scratchContext = scratchCanvas.getContext2d();
        // Resets to the identity transform so text positions below are plain pixel offsets from
        // the top-left corner.
        scratchContext.setTransform(1, 0, 0, 1, 0, 0);
        
        int px_size = ERSettings.FONT_SIZE;
        
        // Fills the whole canvas with the darker menu colour first, so the uploaded texture is
        // opaque behind the text.
        scratchContext.beginPath();
        scratchContext.rect(0, 0, width, height);
        scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.MENU_COLOR_DARKER()));
        scratchContext.fill();
        
        String name;
        String fcsr;
        String accn;
        String studytime;
        
        // The series layout has three rows, at y = px_size, height/2 and height - px_size, and two
        // columns: the left one at x = px_size and the right one at px_size + ml.
        if (headerType == 0) {
            
            ERSeries pSer = ((ERImage) src).GetParentSeries();
            ERStudy pStdy = pSer.GetParentStudy();
            
            name = pStdy.GetPatientName();
            // DOB and age are joined with no separator, then a space and the sex follow.
            fcsr = pStdy.GetPatientDOB().concat(pStdy.GetPatientAge()).concat(" ").concat(pStdy.GetPatientSex());
            accn = pStdy.GetStudyAccn();
            
            scratchContext.setFont("normal bold " + px_size + "px verdana");
            // ml is the widest left-column string in the bold font plus the width of four spaces.
            // For example, widths 120, 90 and 100 with 16 for the spaces give ml = 136, so the
            // right column starts at px_size + 136.
            double ml = Math.max(scratchContext.measureText(name).getWidth(),
                Math.max(scratchContext.measureText(fcsr).getWidth(),
                    scratchContext.measureText(accn).getWidth()));
            ml += scratchContext.measureText("    ").getWidth();
            
            scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR));
            scratchContext.setTextAlign("left");
            scratchContext.setTextBaseline("middle");
            scratchContext.setFont("normal bold " + px_size + "px verdana");
            scratchContext.fillText(name, px_size, px_size);
            
            studytime = pStdy.GetStudyDateTime();
            scratchContext.fillText(studytime, px_size + ml, px_size);
            
            scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR_DARKER()));
            scratchContext.setTextAlign("left");
            scratchContext.setTextBaseline("middle");
            scratchContext.setFont("normal " + px_size + "px verdana");
            scratchContext.fillText(fcsr, px_size, height / 2);
            
            // Finds pSer's position in its study and turns it into a 1-based number: a match at
            // index 2 becomes 3 before the break. If no series matches, the loop ends with
            // serIndex equal to NumSeries.
            int serIndex = 0;
            for (serIndex = 0; serIndex < pStdy.NumSeries(); serIndex++) {
                if (pStdy.GetSeries(serIndex) == pSer) {
                    serIndex++;
                    break;
                }
            }
            
            String scsr = "Series " + serIndex + "/" + pStdy.NumSeries() + " (" + pSer.NumImages()
                + " Images)";
            scratchContext.fillText(scsr, px_size + ml, height / 2);
            
            scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR_DARKER()));
            scratchContext.setTextAlign("left");
            scratchContext.setTextBaseline("middle");
            scratchContext.setFont("normal " + px_size + "px verdana");
            scratchContext.fillText(accn, px_size, height - px_size);
            
            scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR));
            scratchContext.setFont("normal bold " + px_size + "px verdana");
            // The modality is drawn in bold at the start of the bottom row of the right column.
            // The description follows it, offset by the modality plus a space as measured in the
            // normal font set just above.
            scratchContext.fillText(pSer.GetSeriesModality(), px_size + ml, height - px_size);
            
            scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR_DARKER()));
            scratchContext.setFont("normal " + px_size + "px verdana");
            scratchContext.fillText(pSer.GetSeriesDescription(),
                px_size + ml + scratchContext.measureText(pSer.GetSeriesModality() + " ").getWidth(),
                height - px_size);
            
        } else if (headerType == 1) {
            
            // The study header reuses the same two-column grid. The right column holds the
            // description, then the date and time, then the series count as a bare number.
            ERStudy pStdy = (ERStudy) src;
            
            String patient = pStdy.GetPatientName();
            
            studytime = pStdy.GetStudyDateTime();
            String studydesc = pStdy.GetStudyDesc();
            String patientdob = pStdy.GetPatientDOB();
            String patientage = pStdy.GetPatientAge();
            String patientsex = pStdy.GetPatientSex();
            String accession = pStdy.GetStudyAccn();
            String numseries_s = String.valueOf(pStdy.NumSeries());
            
            fcsr = patientdob.concat(patientage).concat(" ").concat(patientsex);
            
            scratchContext.setFont("normal bold " + px_size + "px verdana");
            // The gap is measured the same way as for series headers, so study and series headers
            // put their second column in the same place for equal text.
            double ml = Math.max(scratchContext.measureText(patient).getWidth(),
                Math.max(scratchContext.measureText(fcsr).getWidth(),
                    scratchContext.measureText(accession).getWidth()));
            
            ml += scratchContext.measureText("    ").getWidth();
            
            scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR));
            scratchContext.setTextAlign("left");
            scratchContext.setTextBaseline("middle");
            scratchContext.fillText(patient, px_size, px_size);
            scratchContext.fillText(studydesc, px_size + ml, px_size);
            
            scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR_DARKER()));
            scratchContext.setTextAlign("left");
            scratchContext.setTextBaseline("middle");
            scratchContext.setFont("normal " + px_size + "px verdana");
            scratchContext.fillText(fcsr, px_size, height / 2);
            scratchContext.fillText(studytime, px_size + ml, height / 2);
            
            scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR_DARKER()));
            scratchContext.setTextAlign("left");
            scratchContext.setTextBaseline("middle");
            scratchContext.setFont("normal " + px_size + "px verdana");
            scratchContext.fillText(accession, px_size, height - px_size);
            scratchContext.fillText(numseries_s, px_size + ml, height - px_size);
            
        } else if (headerType == 2) {
            
            // The thumbnail layout puts the modality on the left and the image count on the right
            // along the quarter-height line, with the description on the three-quarter line.
            ERSeries pSer = ((ERImage) src).GetParentSeries();
            
            scratchContext.setFillStyle(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR));
            scratchContext.setTextBaseline("middle");
            scratchContext.setTextAlign("left");
            scratchContext.setFont("normal bold " + px_size + "px verdana");
            scratchContext.fillText(pSer.GetSeriesModality(), px_size, height / 4);
            
            scratchContext.setTextAlign("right");
            
            String num = String.valueOf(pSer.NumImages());
            // With right alignment the x given is where the text ends, so the count finishes
            // px_size pixels from the right edge.
            scratchContext.fillText(num, width - px_size, height / 4);
            
            scratchContext.setTextAlign("left");
            scratchContext.fillText(pSer.GetSeriesDescription(), px_size, 3 * height / 4);
            
        }
        
        // The canvas element is uploaded straight into a new texture. Non-mipmapped LINEAR
        // filtering with CLAMP_TO_EDGE lets WebGL 1 sample a texture of any size, so the header
        // does not have to be a power of two.
        WebGLTexture texture = _GL.createTexture();
        _GL.bindTexture(WebGLRenderingContext.TEXTURE_2D, texture);
        _GL.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, WebGLRenderingContext.RGBA, WebGLRenderingContext.RGBA,
            WebGLRenderingContext.UNSIGNED_BYTE,
            scratchCanvas.getElement());
        _GL.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MAG_FILTER,
            WebGLRenderingContext.LINEAR);
        _GL.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MIN_FILTER,
            WebGLRenderingContext.LINEAR);
        _GL.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_WRAP_S,
            WebGLRenderingContext.CLAMP_TO_EDGE);
        _GL.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_WRAP_T,
            WebGLRenderingContext.CLAMP_TO_EDGE);
        // Unbinding stops later texture calls from changing this header texture by accident.
        _GL.bindTexture(WebGLRenderingContext.TEXTURE_2D, null);
        
        RootPanel.get().remove(scratchCanvas);
        
        JTextureImplementation ret = new JTextureImplementation(this);
        ret.texture = texture;
        
        return ret;
    }
    
    /**
     * Draws a texture from the index table over the full view quad. The slot must already have
     * been filled by CreateTexture.
     */
    @Override
    public void RenderSprite(
        int index,
        float alpha)
    {
        RenderSprite(textures[index], alpha);
    }
    
    /**
     * Uses the shared full-view position and texture quads, so the whole texture fills the current
     * view.
     */
    @Override
    public void RenderSprite(
        JTextureImplementation imp,
        float alpha)
    {
        RenderSprite(imp, ERRendererGlobals.fullCoords, ERRendererGlobals.fullTexCoords,
            alpha);
    }
    
    /**
     * When true, RenderLine does not set the line width and CreateTextureBlock uploads 1- and
     * 2-byte blocks as RGB.
     */
    boolean bIE11Mode = false;
    
    /**
     * Reports the fixed type code 0 for this renderer.
     */
    @Override
    public int type()
    {
        return 0;
    }
    
    /**
     * The body is empty, so Flip has no effect with this renderer.
     */
    @Override
    public void Flip()
    {
    }
    
    /**
     * The viewer passed to the constructor.
     */
    EPVWebViewer parentApp;
    
    /**
     * The current viewport in GL pixels, with its origin at the bottom left. ClearScreen uses it
     * for the scissor box, and ScaleWidth/ScaleHeight divide by Width and Height.
     */
    int posX, posY, Width, Height;
    
    /**
     * Flips y from top-left to GL's bottom-left and adds the accumulated offsets. For example,
     * with fullHeight 800, y 100, h 300 and no offsets, posY = 800 - 400 = 400.
     */
    @Override
    public void setView(
        int x,
        int y,
        int w,
        int h)
    {
        posX = x + correctionPosX;
        posY = fullHeight - (y + correctionPosY + h);
        Width = w;
        Height = h;
        
        _GL.viewport(posX, posY, Width, Height);
    }
    
    /**
     * Null until InitGL, so every GL method depends on InitGL having run.
     */
    WebGLRenderingContext _GL;
    
    /**
     * Each draw method overwrites these two shared buffers from offset 0, so the data from one
     * draw is gone once the next draw starts.
     */
    WebGLBuffer coordsBuffer = null;
    WebGLBuffer texturecoordsBuffer = null;
    
    /**
     * Staging arrays of maxBufferSize floats that match the GPU buffers. Coordinates from each
     * caller must fit within them, and each draw re-uploads the whole array even when it uses only
     * the first few vertices.
     */
    Float32Array coordsArray;
    Float32Array texcoordsArray;
    
    /**
     * The programs are indexed by slot. Slots 0-2 are image programs chosen by bytes per voxel
     * minus one. Slot 3 is the alpha-texture program for text and tinted sprites, slot 4 is the
     * RGBA sprite program, and slot 5 is the flat-colour program for lines and rectangles.
     */
    ShaderAttributes m_shaders[] = new ShaderAttributes[6];
    
    /**
     * Every draw multiplies its alpha by this factor, so 1.0 leaves drawing as it is and smaller
     * values fade all output.
     */
    float m_fGlobalDim = 1.0f;
    
    /**
     * Post-projection transform. It is passed as mTransform to the 2D programs and multiplied in
     * front of the camera's projection in RenderImage.
     */
    Matrix4x4f m_mPostProj = new Matrix4x4f();
    
    /**
     * Returns the field itself, not a copy. applyBoundary and removeBoundary depend on this to
     * change the matrix in place for later draws.
     */
    @Override
    public Matrix4x4f PostProj()
    {
        return m_mPostProj;
    }
    
    @Override
    public void SetPostProj(
        Matrix4x4f proj)
    {
        // Replaces the field with a new matrix built from proj, so later draws use the new
        // transform.
        m_mPostProj = new Matrix4x4f(proj);
    }
    
    @Override
    public float GetGlobalDim()
    {
        return m_fGlobalDim;
    }
    
    @Override
    public void SetGlobalDim(
        float dimAlpha)
    {
        m_fGlobalDim = dimAlpha;
    }
    
    /**
     * Creates only the six attribute holders. Their GL programs and locations are filled in by
     * InitGL once a context exists.
     */
    public ERRendererGL(
        EPVWebViewer parent)
    {
        super(0x10000000);
        
        this.parentApp = parent;
        for (int i = 0; i < 6; i++) {
            m_shaders[i] = new ShaderAttributes();
        }
    }
    
    /**
     * Must be called before setView, since the viewport's y flip depends on fullHeight.
     */
    @Override
    public void SetDim(
        int width,
        int height)
    {
        fullWidth = width;
        fullHeight = height;
    }
    
    /**
     * Compiles one shader. On a compile failure it throws a RuntimeException carrying the GL info
     * log, which stops initShaders.
     */
    private WebGLShader getShader(
        int type,
        String source)
    {
        
        WebGLShader shader = _GL.createShader(type);
        _GL.shaderSource(shader, source);
        _GL.compileShader(shader);
        if (!_GL.getShaderParameterb(shader, WebGLRenderingContext.COMPILE_STATUS)) {
            throw new RuntimeException(_GL.getShaderInfoLog(shader));
        }
        return shader;
    }
    
    /**
     * Returns the fragment source for program slot index. Any index outside 0-5 gives null, but
     * initShaders asks only for 0-5.
     */
    private String getShaderSource(
        int index)
    {
        
        switch (index) {
            case 0:
                return Resources.INSTANCE.fragmentShaderM8().getText();
            case 1:
                return Resources.INSTANCE.fragmentShaderM16().getText();
            case 2:
                return Resources.INSTANCE.fragmentShaderC24().getText();
            case 3:
                return Resources.INSTANCE.fragmentShaderA8().getText();
            case 4:
                return Resources.INSTANCE.fragmentShaderRGBA().getText();
            case 5:
                return Resources.INSTANCE.fragmentShaderFlat().getText();
        }
        
        return null;
        
    }
    
    /**
     * Builds the six programs. Slots 0-2 share one compiled image vertex shader and slots 3-5
     * share one flat vertex shader; each program is paired with its own fragment shader. Lookups
     * are by name, so renaming a uniform or attribute in the shader text needs the same change
     * here.
     */
    private void initShaders()
    {
        // Vertex shader compilation
        WebGLShader imageVertexShader = getShader(WebGLRenderingContext.VERTEX_SHADER,
            Resources.INSTANCE.imageVertexShader().getText());
        WebGLShader flatVertexShader = getShader(WebGLRenderingContext.VERTEX_SHADER,
            Resources.INSTANCE.flatVertexShader().getText());
        
        for (int i = 0; i < 6; i++) {
            WebGLShader fragmentShader = getShader(WebGLRenderingContext.FRAGMENT_SHADER, getShaderSource(i));
            m_shaders[i].m_shaderProgram = _GL.createProgram();
            if (i < 3) {
                _GL.attachShader(m_shaders[i].m_shaderProgram, imageVertexShader);
            } else {
                _GL.attachShader(m_shaders[i].m_shaderProgram, flatVertexShader);
            }
            
            _GL.attachShader(m_shaders[i].m_shaderProgram, fragmentShader);
            _GL.linkProgram(m_shaders[i].m_shaderProgram);
            
            // If linking the shader program failed, throw
            if (!_GL.getProgramParameterb(m_shaders[i].m_shaderProgram, WebGLRenderingContext.LINK_STATUS)) {
                // A link failure throws with no info log, unlike a compile failure, which carries
                // one.
                throw new RuntimeException("Could not initialise shaders");
            }
            
            // Every program has a_position and globalAlpha. A name the linker drops gives -1 for
            // an attribute or null for a uniform.
            m_shaders[i].m_a_positionHandle = _GL.getAttribLocation(m_shaders[i].m_shaderProgram,
                "a_position");
            m_shaders[i].m_u_alphaHandle = _GL.getUniformLocation(m_shaders[i].m_shaderProgram,
                "globalAlpha");
            
            // Only the flat program in slot 5 has no texture, so it gets no texcoord attribute or
            // sampler.
            if (i < 5) {
                m_shaders[i].m_a_texcoordHandle = _GL.getAttribLocation(
                    m_shaders[i].m_shaderProgram,
                    "a_texcoord");
                m_shaders[i].m_u_samplerHandle = _GL.getUniformLocation(
                    m_shaders[i].m_shaderProgram,
                    "myTexture");
            }
            
            // Image programs take the window/level pair and three matrices. The 2D programs take a
            // pen colour and one transform instead.
            if (i < 3) {
                m_shaders[i].m_u_wlHandle = _GL.getUniformLocation(m_shaders[i].m_shaderProgram,
                    "cWL");
                m_shaders[i].m_u_mU2W = _GL.getUniformLocation(m_shaders[i].m_shaderProgram,
                    "mUnitsToWorld");
                m_shaders[i].m_u_mU2T = _GL.getUniformLocation(m_shaders[i].m_shaderProgram,
                    "mUnitsToTex");
                m_shaders[i].m_u_mW2P = _GL.getUniformLocation(m_shaders[i].m_shaderProgram,
                    "mWorldToProjected");
            } else {
                m_shaders[i].m_u_penColorHandle = _GL.getUniformLocation(
                    m_shaders[i].m_shaderProgram, "penCol");
                m_shaders[i].m_u_mTransformHandle = _GL.getUniformLocation(
                    m_shaders[i].m_shaderProgram, "mTransform");
            }
            
        }
    }
    
    /**
     * Must be called once with a live context before any draw. Both buffers are sized for
     * maxBufferSize floats and marked DYNAMIC_DRAW because every draw rewrites them; a size of
     * 1024, for example, gives two 4096-byte buffers.
     */
    public void InitGL(
        WebGLRenderingContext gl, int maxBufferSize)
    {
        
        this._GL = gl;
        
        coordsBuffer = _GL.createBuffer();
        _GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, coordsBuffer);
        
        coordsArray = Float32Array.create(maxBufferSize);
        _GL.bufferData(WebGLRenderingContext.ARRAY_BUFFER, coordsArray, WebGLRenderingContext.DYNAMIC_DRAW);
        
        texturecoordsBuffer = _GL.createBuffer();
        _GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, texturecoordsBuffer);
        
        texcoordsArray = Float32Array.create(maxBufferSize);
        _GL.bufferData(WebGLRenderingContext.ARRAY_BUFFER, texcoordsArray, WebGLRenderingContext.DYNAMIC_DRAW);
        
        initShaders();
        
    }
    
    /**
     * The scissor box limits the clear to the rectangle from the last setView, so other views on
     * the same canvas are left alone. Scissor testing is turned off afterwards so later draws are
     * not clipped.
     */
    @Override
    public void ClearScreen(
        Vector3f color,
        float alpha)
    {
        _GL.enable(WebGLRenderingContext.SCISSOR_TEST);
        
        _GL.scissor(posX, posY, Width, Height);
        _GL.clearColor(color.x, color.y, color.z, alpha);
        _GL.clear(WebGLRenderingContext.COLOR_BUFFER_BIT | WebGLRenderingContext.DEPTH_BUFFER_BIT);
        
        _GL.disable(WebGLRenderingContext.SCISSOR_TEST);
    }
    
    /**
     * Looks up the texture by table index, then draws with coordinates supplied by the caller.
     */
    @Override
    public void RenderSprite(
        int index,
        float[] _coords,
        float[] _texcoords,
        float alpha)
    {
        RenderSprite(textures[index], _coords, _texcoords, alpha);
    }
    
    /**
     * Draws one textured quad with the RGBA program. Positions and texcoords have 2 floats per
     * vertex and four vertices form a triangle strip, so each array needs 8 floats in strip order.
     */
    private void RenderSprite(
        JTextureImplementation _texture,
        float[] _coords,
        float[] _texcoords,
        float alpha)
    {
        WebGLTexture texture = (WebGLTexture) _texture.texture;
        
        _GL.useProgram(m_shaders[4].m_shaderProgram);
        
        _GL.enable(WebGLRenderingContext.BLEND);
        _GL.blendFunc(WebGLRenderingContext.SRC_ALPHA, WebGLRenderingContext.ONE_MINUS_SRC_ALPHA);
        
        _GL.enableVertexAttribArray(m_shaders[4].m_a_positionHandle);
        _GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, coordsBuffer);
        coordsArray.set(_coords);
        _GL.bufferSubData(WebGLRenderingContext.ARRAY_BUFFER, 0, coordsArray);
        _GL.vertexAttribPointer(m_shaders[4].m_a_positionHandle, 2, WebGLRenderingContext.FLOAT, false, 0, 0);
        
        _GL.enableVertexAttribArray(m_shaders[4].m_a_texcoordHandle);
        _GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, texturecoordsBuffer);
        texcoordsArray.set(_texcoords);
        _GL.bufferSubData(WebGLRenderingContext.ARRAY_BUFFER, 0, texcoordsArray);
        _GL.vertexAttribPointer(m_shaders[4].m_a_texcoordHandle, 2, WebGLRenderingContext.FLOAT, false, 0, 0);
        
        _GL.uniformMatrix4fv(m_shaders[4].m_u_mTransformHandle, false, m_mPostProj.data);
        // Sampler uniform 0 matches the texture bound to TEXTURE0 just below. Changing one without
        // the other would sample the wrong unit.
        _GL.uniform1i(m_shaders[4].m_u_samplerHandle, 0);
        _GL.uniform1f(m_shaders[4].m_u_alphaHandle, alpha * m_fGlobalDim);
        
        _GL.activeTexture(WebGLRenderingContext.TEXTURE0);
        _GL.bindTexture(WebGLRenderingContext.TEXTURE_2D, texture);
        
        _GL.drawArrays(WebGLRenderingContext.TRIANGLE_STRIP, 0, 4);
    }
    
    static float wl_mod[] = new float[4];
    
    //Render an image
    @Override
    public void RenderImage(
        ERImage pImg,
        ERCamera pView,
        Matrix4x4f mInView,
        float alpha)
    {
        
        // Draws an image's downloaded blocks through the camera with the window/level transfer
        // applied. It returns at once for a null image or camera.
        if (pImg == null) {
            return;
        }
        
        if (pView == null) {
            return;
        }
        
        JVolume pGLImg = pImg;
        
        // While the full image is still loading, the thumbnail is drawn first as a backdrop and
        // the image is told where the camera is. Drawing then goes on, so any blocks already
        // downloaded are drawn over the thumbnail.
        if (!pImg.IsDownloaded() && !pImg.IsThumb()) {
            RenderImage(pImg.GetThumbnail(), pView, mInView, alpha);
            pImg.CameraLookingFrom(pView.GetPosition());
        }
        
        // The program is chosen from bytes per voxel: 1 gives program 0, 2 gives 1 and 3 gives 2.
        int ish = 1;
        
        ish = pGLImg.BytesPerVoxel() - 1;
        
        _GL.useProgram(m_shaders[ish].m_shaderProgram);
        
        _GL.enable(WebGLRenderingContext.BLEND);
        _GL.blendFunc(WebGLRenderingContext.SRC_ALPHA, WebGLRenderingContext.ONE_MINUS_SRC_ALPHA);
        
        // Window and level give black and white voxel values, which are turned into texel values
        // fb and fw. The shader maps a texel t to t*one_over_b - a_over_b, which is (t - fb)/(fw -
        // fb). For example, fb 0.2 and fw 0.6 give 2.5 and 0.5, so t 0.4 maps to 0.5. Equal fw and
        // fb give infinite float factors, not an exception.
        float fWindow = pView.GetWLWindow();
        float fLevel = pView.GetWLLevel();
        
        final float black = pGLImg.GetBlackVoxelValue(fWindow, fLevel);
        final float white = pGLImg.GetWhiteVoxelValue(fWindow, fLevel);
        
        //Determine linear xfer function parameters
        final float fw = pGLImg.VoxelToTexel(white);
        final float fb = pGLImg.VoxelToTexel(black);
        final float one_over_b = 1.0f / (fw - fb);
        final float a_over_b = fb / (fw - fb);
        
        // Corners of the unit square in triangle-strip order, with z = 0. The same array serves as
        // positions and texcoords; each block's matrices map it into world and texture space.
        float units[] = {
            0.0f, 0.0f, 0.0f,
            1.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 0.0f
            };
        
        // The post-projection is put in front of the camera transform, so boundary scaling and
        // translation also apply to images.
        Matrix4x4f mW2P = m_mPostProj.multiply(pView.GetWorldToProjected(mInView));
        
        _GL.enableVertexAttribArray(m_shaders[ish].m_a_positionHandle);
        _GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, coordsBuffer);
        coordsArray.set(units);
        _GL.bufferSubData(WebGLRenderingContext.ARRAY_BUFFER, 0, coordsArray);
        // Image vertices have 3 components, unlike the 2-component vertices in the 2D draws.
        _GL.vertexAttribPointer(m_shaders[ish].m_a_positionHandle, 3, WebGLRenderingContext.FLOAT, false, 0, 0);
        
        _GL.enableVertexAttribArray(m_shaders[ish].m_a_texcoordHandle);
        _GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, texturecoordsBuffer);
        texcoordsArray.set(units);
        _GL.bufferSubData(WebGLRenderingContext.ARRAY_BUFFER, 0, texcoordsArray);
        _GL.vertexAttribPointer(m_shaders[ish].m_a_texcoordHandle, 3, WebGLRenderingContext.FLOAT, false, 0, 0);
        
        _GL.uniformMatrix4fv(m_shaders[ish].m_u_mW2P, false, mW2P.data);
        _GL.uniform2f(m_shaders[ish].m_u_wlHandle, one_over_b, -a_over_b);
        _GL.uniform1i(m_shaders[ish].m_u_samplerHandle, 0);
        _GL.uniform1f(m_shaders[ish].m_u_alphaHandle, alpha * m_fGlobalDim);
        
        // Only blocks that exist and have finished downloading are drawn. Missing blocks leave
        // gaps, or the thumbnail shows through them.
        for (int cBlock = 0; cBlock < pGLImg.GetNumBlocks(); cBlock++) {
            if ((pGLImg.GetBlockDescriptor(cBlock)) != null
                && pGLImg.GetBlockDescriptor(cBlock).IsDownloaded()) {
                
                _GL.uniformMatrix4fv(m_shaders[ish].m_u_mU2W, false,
                    pGLImg.GetBlockDescriptor(cBlock).UnitsToWorldCoords.data);
                
                _GL.uniformMatrix4fv(m_shaders[ish].m_u_mU2T, false,
                    pGLImg.GetBlockDescriptor(cBlock).UnitsToTextureCoords.data);
                
                _GL.activeTexture(WebGLRenderingContext.TEXTURE0);
                
                // The texture is locked for the same index that CreateTextureImplForBlock stored
                // under. The result is cast to a WebGL texture for binding.
                _GL.bindTexture(WebGLRenderingContext.TEXTURE_2D,
                    ((WebGLTexture) ((JTextureImplementation) pGLImg
                        .GetBlockDescriptor(cBlock)
                        .LockTextureBlock(this, user.getParent().child)).texture));
                
                _GL.drawArrays(WebGLRenderingContext.TRIANGLE_STRIP, 0, 4);
                
                // Each lock is released straight after its draw, so no block stays locked between
                // frames.
                pGLImg.GetBlockDescriptor(cBlock).ReleaseTextureBlock();
                
            }
        }
        
    }
    
    //Render text string
    public void RenderText(
        Object font_texture,
        TextRenderParam textParam,
        float textAlpha)
    {
        
        // Draws prebuilt glyph quads from a font texture with the alpha-texture program. The pen
        // colour carries textParam's alpha, while globalAlpha carries textAlpha times the dim.
        WebGLTexture texture = (WebGLTexture) font_texture;
        
        _GL.useProgram(m_shaders[3].m_shaderProgram);
        
        _GL.enable(WebGLRenderingContext.BLEND);
        _GL.blendFunc(WebGLRenderingContext.SRC_ALPHA, WebGLRenderingContext.ONE_MINUS_SRC_ALPHA);
        
        _GL.enableVertexAttribArray(m_shaders[3].m_a_positionHandle);
        _GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, coordsBuffer);
        coordsArray.set(textParam._coords);
        _GL.bufferSubData(WebGLRenderingContext.ARRAY_BUFFER, 0, coordsArray);
        _GL.vertexAttribPointer(m_shaders[3].m_a_positionHandle, 2, WebGLRenderingContext.FLOAT, false, 0, 0);
        
        _GL.enableVertexAttribArray(m_shaders[3].m_a_texcoordHandle);
        _GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, texturecoordsBuffer);
        texcoordsArray.set(textParam._texcoords);
        _GL.bufferSubData(WebGLRenderingContext.ARRAY_BUFFER, 0, texcoordsArray);
        _GL.vertexAttribPointer(m_shaders[3].m_a_texcoordHandle, 2, WebGLRenderingContext.FLOAT, false, 0, 0);
        
        _GL.uniformMatrix4fv(m_shaders[3].m_u_mTransformHandle, false, m_mPostProj.data);
        _GL.uniform1i(m_shaders[3].m_u_samplerHandle, 0);
        _GL.uniform1f(m_shaders[3].m_u_alphaHandle, textAlpha * m_fGlobalDim);
        _GL.uniform4f(m_shaders[3].m_u_penColorHandle, textParam.color.x, textParam.color.y,
            textParam.color.z, textParam.alpha);
        
        _GL.activeTexture(WebGLRenderingContext.TEXTURE0);
        _GL.bindTexture(WebGLRenderingContext.TEXTURE_2D, texture);
        
        // Each glyph is a separate 4-vertex strip starting at i*4. For example, numQuads 3 draws
        // from vertices 0, 4 and 8 and needs 24 position floats.
        for (int i = 0; i < textParam.numQuads; i++) {
            _GL.drawArrays(WebGLRenderingContext.TRIANGLE_STRIP, (i) * 4, 4);
        }
        
    }
    
    /**
     * Draws numLines separate segments with the flat program. Each segment takes 2 vertices (4
     * floats) from _coords, and both the globalAlpha and pen-alpha uniforms receive the dim
     * factor.
     */
    @Override
    public void RenderLine(
        float[] _coords,
        int numLines,
        Vector3f color,
        float alpha)
    {
        _GL.useProgram(m_shaders[5].m_shaderProgram);
        
        _GL.enable(WebGLRenderingContext.BLEND);
        _GL.blendFunc(WebGLRenderingContext.SRC_ALPHA, WebGLRenderingContext.ONE_MINUS_SRC_ALPHA);
        
        _GL.enableVertexAttribArray(m_shaders[5].m_a_positionHandle);
        _GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, coordsBuffer);
        coordsArray.set(_coords);
        _GL.bufferSubData(WebGLRenderingContext.ARRAY_BUFFER, 0, coordsArray);
        _GL.vertexAttribPointer(m_shaders[5].m_a_positionHandle, 2, WebGLRenderingContext.FLOAT, false, 0, 0);
        
        _GL.uniformMatrix4fv(m_shaders[5].m_u_mTransformHandle, false, m_mPostProj.data);
        _GL.uniform1f(m_shaders[5].m_u_alphaHandle, m_fGlobalDim);
        _GL.uniform4f(m_shaders[5].m_u_penColorHandle, color.x, color.y, color.z, alpha
            * m_fGlobalDim);
        
        // The width grows with screen density: a PPI of 96 gives 3.0 and 192 gives 4.0.
        if (!bIE11Mode) {
            _GL.lineWidth((ERSettings.PPI / 96f) + 2.0f);
        }
        
        for (int i = 0; i < numLines; i++) {
            _GL.drawArrays(WebGLRenderingContext.LINES, (i) * 2, 2);
        }
        
    }
    
    /**
     * Fills one quad in a flat colour. _cornercoords holds four 2D corners (8 floats) in
     * triangle-strip order.
     */
    @Override
    public void RenderSolidRect(
        float[] _cornercoords,
        Vector3f color,
        float alpha)
    {
        _GL.useProgram(m_shaders[5].m_shaderProgram);
        
        _GL.enable(WebGLRenderingContext.BLEND);
        _GL.blendFunc(WebGLRenderingContext.SRC_ALPHA, WebGLRenderingContext.ONE_MINUS_SRC_ALPHA);
        
        _GL.enableVertexAttribArray(m_shaders[5].m_a_positionHandle);
        _GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, coordsBuffer);
        coordsArray.set(_cornercoords);
        _GL.bufferSubData(WebGLRenderingContext.ARRAY_BUFFER, 0, coordsArray);
        _GL.vertexAttribPointer(m_shaders[5].m_a_positionHandle, 2, WebGLRenderingContext.FLOAT, false, 0, 0);
        
        _GL.uniformMatrix4fv(m_shaders[5].m_u_mTransformHandle, false, m_mPostProj.data);
        _GL.uniform1f(m_shaders[5].m_u_alphaHandle, m_fGlobalDim);
        _GL.uniform4f(m_shaders[5].m_u_penColorHandle, color.x, color.y, color.z, alpha
            * m_fGlobalDim);
        
        _GL.drawArrays(WebGLRenderingContext.TRIANGLE_STRIP, 0, 4);
        
    }
    
    /**
     * Lays out a string with the font atlas in slot 0 and draws it, so CreateTexture must have
     * filled that slot first.
     */
    @Override
    public void RenderText(
        String text,
        int anchor,
        float size,
        float maxwidth,
        Vector3f pos,
        ERCamera vp,
        Matrix4x4f postScale,
        Vector3f color,
        float textAlpha)
    {
        
        Object tex = textures[0].texture;
        
        // One-element arrays act as out parameters: JGLFont writes the laid-out text's total width
        // and height into them.
        float[] fTotalWidth = new float[1];
        float[] fTotalHeight = new float[1];
        float[] coords = new float[ERMobileView.GEOMETRY_BUFFER_SIZE];
        float[] texcoords = new float[ERMobileView.GEOMETRY_BUFFER_SIZE];
        
        TextRenderParam tp = new TextRenderParam();
        tp._coords = coords;
        tp._texcoords = texcoords;
        tp.color = color;
        tp.alpha = 0.99f;
        
        // JGLFont returns the number of glyph quads it wrote. It is capped by MAXCHARS, and the
        // same count sets how many vertices are repositioned and drawn.
        tp.numQuads = JGLFont.RenderText(0.0f, 0.0f, 1.0f, text, ERMobileView.MAXCHARS,
            JGLFont.font_texture_dimension,
            JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, coords, texcoords,
            fTotalWidth,
            fTotalHeight);
        
        // Moves and scales the glyph vertices in place to the anchor, position and size through
        // the camera, and also applies postScale.
        vp.PositionAndScale(anchor, pos.x, pos.y, -2.0f, size, coords, tp.numQuads * 4, fTotalWidth[0],
            fTotalHeight[0], postScale);
        
        RenderText(tex, tp, textAlpha);
        
    }
    
    /**
     * Deletes the GL texture object. The handle must be a WebGLTexture, or the cast fails.
     */
    public void DeleteTexture(
        Object handle)
    {
        _GL.deleteTexture((WebGLTexture) handle);
    }
    
    // streamed blocks arrive as base64 text (pData2 == 1); WebGL needs the raw bytes
    private static native ArrayBuffer base64ToArrayBuffer(String s) /*-{
        var b = $wnd.atob(s), a = new Uint8Array(b.length);
        for (var i = 0; i < b.length; i++) a[i] = b.charCodeAt(i);
        return a.buffer;
    }-*/;
    
    /**
     * Each call creates a typed view over the same buffer instead of copying the bytes. A 16-bit
     * view needs a byte length divisible by 2.
     */
    private static native Uint16Array createUint16ArrayImpl(
        ArrayBuffer buffer) /*-{
        return new Uint16Array(buffer);
        }-*/;
    
    /**
     * Creates a byte view over the block buffer for the 1- and 3-byte uploads.
     */
    private static native Uint16Array createUint8ArrayImpl(
        ArrayBuffer buffer) /*-{
        return new Uint8Array(buffer);
        }-*/;
    
    /**
     * Helper views used only on the bIE11Mode upload paths below.
     */
    private static native Uint8Array createIE11Array16Impl(
        ArrayBuffer buffer) /*-{
        return new Uint16Array(buffer);
        }-*/;
    
    private static native Uint8Array createIE11Array8Impl(
        ArrayBuffer buffer) /*-{
        return new Uint8Array(buffer);
        }-*/;
    
    /**
     * Does the same upload as CreateTextureImplForBlock, but takes an explicit BPP and returns the
     * texture through handle[0]. It neither decodes base64 nor catches exceptions. In bIE11Mode,
     * 1- and 2-byte data is uploaded as RGB, which needs t_width*t_height*3 bytes.
     */
    public void CreateTextureBlock(
        JTextureBlock tb,
        int BPP,
        Object handle[])
    {
        
        if (tb == null) {
            return;
        }
        
        int t_width = (int) tb.texture_size.x;
        int t_height = (int) tb.texture_size.y;
        
        handle[0] = _GL.createTexture();
        
        _GL.activeTexture(WebGLRenderingContext.TEXTURE0);
        
        _GL.bindTexture(WebGLRenderingContext.TEXTURE_2D, (WebGLTexture) handle[0]);
        
        _GL.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_WRAP_S,
            WebGLRenderingContext.MIRRORED_REPEAT);
        _GL.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_WRAP_T,
            WebGLRenderingContext.MIRRORED_REPEAT);
        _GL.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MIN_FILTER,
            WebGLRenderingContext.LINEAR);
        _GL.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MAG_FILTER,
            WebGLRenderingContext.LINEAR);
        
        switch (BPP) {
            case 1:
                if (!bIE11Mode) {
                    _GL.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, WebGLRenderingContext.ALPHA, t_width,
                        t_height, 0, WebGLRenderingContext.ALPHA,
                        WebGLRenderingContext.UNSIGNED_BYTE, createUint8ArrayImpl((ArrayBuffer) tb.pData));
                } else {
                    _GL.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, WebGLRenderingContext.RGB, t_width,
                        t_height, 0, WebGLRenderingContext.RGB,
                        WebGLRenderingContext.UNSIGNED_BYTE,
                        createIE11Array8Impl((ArrayBuffer) tb.pData));
                }
                break;
            case 2:
                if (!bIE11Mode) {
                    _GL.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, WebGLRenderingContext.RGBA, t_width,
                        t_height, 0, WebGLRenderingContext.RGBA, 0x8033,
                        createUint16ArrayImpl((ArrayBuffer) tb.pData));
                } else {
                    _GL.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, WebGLRenderingContext.RGB, t_width,
                        t_height, 0, WebGLRenderingContext.RGB,
                        WebGLRenderingContext.UNSIGNED_BYTE,
                        createIE11Array16Impl((ArrayBuffer) tb.pData));
                }
                break;
            case 3:
                _GL.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, WebGLRenderingContext.RGB, t_width,
                    t_height, 0, WebGLRenderingContext.RGB,
                    WebGLRenderingContext.UNSIGNED_BYTE,
                    createUint8ArrayImpl((ArrayBuffer) tb.pData));
                break;
        }
        
    }
    
    /**
     * Uploads a loaded image element as an RGBA texture and overwrites table slot index with it.
     * With bMipMap set it builds mipmaps and keeps the default wrapping; otherwise it uses LINEAR
     * with CLAMP_TO_EDGE.
     */
    @Override
    public JTextureImplementation CreateTexture(
        Object image,
        boolean bMipMap,
        int index)
    {
        
        WebGLTexture texture = _GL.createTexture();
        Image img = (Image) image;
        _GL.bindTexture(WebGLRenderingContext.TEXTURE_2D, texture);
        _GL.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, WebGLRenderingContext.RGBA, WebGLRenderingContext.RGBA,
            WebGLRenderingContext.UNSIGNED_BYTE, img.getElement());
        _GL.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MAG_FILTER,
            WebGLRenderingContext.LINEAR);
        
        if (bMipMap) {
            _GL.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MIN_FILTER,
                WebGLRenderingContext.LINEAR_MIPMAP_NEAREST);
            _GL.generateMipmap(WebGLRenderingContext.TEXTURE_2D);
        } else {
            _GL.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MIN_FILTER,
                WebGLRenderingContext.LINEAR);
            _GL.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_WRAP_S,
                WebGLRenderingContext.CLAMP_TO_EDGE);
            _GL.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_WRAP_T,
                WebGLRenderingContext.CLAMP_TO_EDGE);
        }
        
        _GL.bindTexture(WebGLRenderingContext.TEXTURE_2D, null);
        
        JTextureImplementation imp = new JTextureImplementation(this);
        imp.texture = texture;
        
        textures[index] = imp;
        
        return imp;
        
    }
    
    /**
     * A null texture is ignored; anything else must be a JTextureImplementation and is passed to
     * its Release.
     */
    @Override
    public void Release(
        Object texture)
    {
        
        if (texture == null) {
            return;
        }
        
        JTextureImplementation impl = (JTextureImplementation) texture;
        impl.Release();
        
    }
    
    /**
     * Uses a default of 0.01 for both the dash and the gap, in the units of the coordinates.
     */
    @Override
    public void RenderLineDotted(
        float[] coord1,
        float coord2[],
        Vector3f color,
        float alpha)
    {
        RenderLineDotted(coord1, coord2, color, alpha, 0.01f, 0.01f);
    }
    
    /**
     * Splits the segment into dash-and-gap pairs and draws each dash as its own line.
     */
    @Override
    public void RenderLineDotted(
        float[] coord1,
        float coord2[],
        Vector3f color,
        float alpha,
        float l_length,
        float b_length)
    {
        
        float length = (float) Math.sqrt(Math.pow(coord2[1] - coord1[1], 2)
            + Math.pow(coord2[0] - coord1[0], 2));
        
        // A segment shorter than one dash plus one gap is split into thirds, so it still shows
        // dash, gap, dash.
        if (length < l_length + b_length) {
            l_length = b_length = length / 3;
        }
        
        // xmul and ymul form the unit direction, so the position moves by exactly l_length or
        // b_length along the line.
        float xmul = (coord2[0] - coord1[0]) / length;
        float ymul = (coord2[1] - coord1[1]) / length;
        
        float lastlen = 0.0f;
        
        // Worked case: length 0.055 with 0.01 and 0.01 gives remainder 0.015, which is over 0.01,
        // so lastlen = 0.0025. The loop draws two dashes and leaves length 0.015; the branch below
        // then draws one more dash and a 0.0025 stub back from the end.
        float remainder = length % (l_length + b_length);
        
        if (remainder > l_length) {
            lastlen = (remainder - l_length) / 2;
        }
        
        float[] pos = {
            coord1[0], coord1[1]
            };
        float[] temp = new float[2];
        
        while (length > l_length + b_length) {
            
            temp[0] = pos[0] + xmul * l_length;
            temp[1] = pos[1] + ymul * l_length;
            RenderLine(new float[] {
                pos[0], pos[1], temp[0], temp[1]
                }, 1, color, alpha);
            
            pos[0] = temp[0] + xmul * b_length;
            pos[1] = temp[1] + ymul * b_length;
            
            length -= l_length + b_length;
            
        }
        
        // When the leftover is longer than a dash, a full dash is drawn and the end is marked with
        // a short stub. Otherwise the last piece runs straight to coord2.
        if (length > l_length) {
            
            temp[0] = pos[0] + xmul * l_length;
            temp[1] = pos[1] + ymul * l_length;
            RenderLine(new float[] {
                pos[0], pos[1], temp[0], temp[1]
                }, 1, color, alpha);
            
            RenderLine(new float[] {
                coord2[0], coord2[1], coord2[0] - xmul * lastlen, coord2[1] - ymul * lastlen
                }, 1, color, alpha);
            
        } else {
            RenderLine(new float[] {
                pos[0], pos[1], coord2[0], coord2[1]
                }, 1, color, alpha);
        }
        
    }
    
    /**
     * Draws a texture through the alpha-texture program, tinted with color. The pen alpha is fixed
     * at 1.0, so only alpha times the dim controls transparency. A null wrapper or texture draws
     * nothing.
     */
    private void RenderAlphaSprite(
        JTextureImplementation texture,
        float[] _coords,
        float[] _texcoords,
        Vector3f color,
        float alpha)
    {
        
        if (texture == null) {
            return;
        }
        
        WebGLTexture tex = (WebGLTexture) texture.texture;
        
        if (tex == null) {
            return;
        }
        
        ShaderAttributes shader = m_shaders[3];
        
        _GL.useProgram(shader.m_shaderProgram);
        
        _GL.enable(WebGLRenderingContext.BLEND);
        _GL.blendFunc(WebGLRenderingContext.SRC_ALPHA, WebGLRenderingContext.ONE_MINUS_SRC_ALPHA);
        
        _GL.enableVertexAttribArray(shader.m_a_positionHandle);
        _GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, coordsBuffer);
        coordsArray.set(_coords);
        _GL.bufferSubData(WebGLRenderingContext.ARRAY_BUFFER, 0, coordsArray);
        _GL.vertexAttribPointer(shader.m_a_positionHandle, 2, WebGLRenderingContext.FLOAT, false, 0, 0);
        
        _GL.enableVertexAttribArray(shader.m_a_texcoordHandle);
        _GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, texturecoordsBuffer);
        texcoordsArray.set(_texcoords);
        _GL.bufferSubData(WebGLRenderingContext.ARRAY_BUFFER, 0, texcoordsArray);
        _GL.vertexAttribPointer(shader.m_a_texcoordHandle, 2, WebGLRenderingContext.FLOAT, false, 0, 0);
        
        _GL.uniformMatrix4fv(shader.m_u_mTransformHandle, false, m_mPostProj.data);
        _GL.uniform1i(shader.m_u_samplerHandle, 0);
        _GL.uniform1f(shader.m_u_alphaHandle, alpha * m_fGlobalDim);
        
        _GL.uniform4f(shader.m_u_penColorHandle, color.x, color.y, color.z, 1.0f);
        
        _GL.activeTexture(WebGLRenderingContext.TEXTURE0);
        _GL.bindTexture(WebGLRenderingContext.TEXTURE_2D, tex);
        
        _GL.drawArrays(WebGLRenderingContext.TRIANGLE_STRIP, 0, 4);
        
    }
    
    /**
     * Looks up the texture by table index for a tinted draw with coordinates supplied by the
     * caller.
     */
    @Override
    public void RenderAlphaSprite(
        int index,
        float coords[],
        float texcoords[],
        Vector3f color,
        float alpha)
    {
        RenderAlphaSprite(textures[index], coords, texcoords, color, alpha);
    }
    
    /**
     * Offsets added to every setView position. They build up, so each addPos must be matched by a
     * removePos with the same values.
     */
    private int correctionPosX = 0, correctionPosY = 0;
    
    @Override
    public void addPos(
        int x,
        int y)
    {
        correctionPosX += x;
        correctionPosY += y;
    }
    
    @Override
    public void removePos(
        int x,
        int y)
    {
        correctionPosX -= x;
        correctionPosY -= y;
    }
    
    /**
     * Draws a small diamond around d: four lines joining points 0.01 above, right of, below and
     * left of it.
     */
    @Override
    public void markROI(
        Vector3f d,
        Vector3f color,
        float alpha)
    {
        float[] c1 = {
            d.x, d.y + 0.01f
            };
        float[] c2 = {
            d.x + 0.01f, d.y
            };
        float[] c3 = {
            d.x, d.y - 0.01f
            };
        float[] c4 = {
            d.x - 0.01f, d.y
            };
        
        RenderLine(new float[] {
            c1[0], c1[1], c2[0], c2[1]
            }, 1, color, alpha);
        RenderLine(new float[] {
            c2[0], c2[1], c3[0], c3[1]
            }, 1, color, alpha);
        RenderLine(new float[] {
            c3[0], c3[1], c4[0], c4[1]
            }, 1, color, alpha);
        RenderLine(new float[] {
            c4[0], c4[1], c1[0], c1[1]
            }, 1, color, alpha);
    }
    
    /**
     * Both stay null until setBoundary is called, and applyBoundary/removeBoundary use them
     * directly, so setBoundary must come first.
     */
    private Vector3f bTranslate = null;
    private Vector3f bScale = null;
    
    @Override
    public void setBoundary(
        Vector3f translate,
        Vector3f scale)
    {
        this.bTranslate = translate;
        this.bScale = scale;
    }
    
    @Override
    public void clearBoundary()
    {
        this.bTranslate = null;
        this.bScale = null;
    }
    
    /**
     * Changes the live post-projection in place, first scaling and then translating, so every
     * later draw is affected until removeBoundary runs.
     */
    @Override
    public void applyBoundary()
    {
        PostProj().AddLinScaler(bScale);
        PostProj().AddLinTranslate(bTranslate);
    }
    
    /**
     * Applies the reciprocal scale and then the negated translation to the same live matrix. For
     * example, a scale of 2 is followed by 0.5.
     */
    @Override
    public void removeBoundary()
    {
        Vector3f negTranslate = bTranslate.mul(-1);
        Vector3f invScale = new Vector3f(1.0f / bScale.x, 1.0f / bScale.y, 1.0f / bScale.z);
        PostProj().AddLinScaler(invScale);
        PostProj().AddLinTranslate(negTranslate);
    }
    
    /**
     * Turns a pixel width into a fraction of the current view width: 50 with Width 200 gives 0.25.
     */
    @Override
    public float ScaleWidth(
        float w)
    {
        return w / Width;
    }
    
    /**
     * Same conversion as ScaleWidth for height: 75 with Height 300 gives 0.25.
     */
    @Override
    public float ScaleHeight(
        float h)
    {
        return h / Height;
    }
    
    /**
     * Tints a texture over the full view quad.
     */
    private void RenderAlphaSprite(
        JTextureImplementation texture,
        Vector3f color,
        float alpha)
    {
        RenderAlphaSprite(texture, ERRendererGlobals.fullCoords, ERRendererGlobals.fullTexCoords,
            color, alpha);
    }
    
    /**
     * Tints a table texture over the full view quad.
     */
    @Override
    public void RenderAlphaSprite(
        int index,
        Vector3f color,
        float alpha)
    {
        RenderAlphaSprite(index, ERRendererGlobals.fullCoords, ERRendererGlobals.fullTexCoords, color,
            alpha);
    }
    
    /**
     * Fills the whole current view with a flat colour, using the shared full-view quad.
     */
    @Override
    public void RenderSolidRect(
        Vector3f color,
        float alpha)
    {
        RenderSolidRect(ERRendererGlobals.fullCoords, color, alpha);
    }
    
}
