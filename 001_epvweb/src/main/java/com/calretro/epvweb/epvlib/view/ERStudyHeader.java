/*
 * Draws the header tile of a study inside an ERTileView: patient and study details in two columns,
 * plus a right-aligned strip of buttons. UpdateViewSelf draws a prerendered texture when there is
 * one, and otherwise renders directly through DoRender. The remove-study button exists only when
 * the document holds more than one study. Button presses find the study, either through the
 * parent's thumbtiles or through the field set by SetStudy, and pass its ordinal to the host app.
 */
package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERLocalized;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.erbase.ERStudy;
import com.calretro.epvweb.epvlib.math.JMathUtils;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

public class ERStudyHeader extends ERHeader
{
    void windowOpenChange(boolean b) { }
    public ERStudyHeader(ERMobileView host, ERWidget parent, boolean active, boolean visible)
    {
        super(host, parent, active, visible);
        
        nEventID = -4;
        
        // The parent must be an ERTileView, or this cast fails; its orientation transform and
        // thumbtiles are used later.
        this.parent = (ERTileView)parent;
    }

    public void DoRender(Object src)
    {
        float x = .4f, y = 0;
        Matrix4x4f mOrient = new Matrix4x4f();
        mOrient.r1(1,0,0); mOrient.r2(0,1,0); mOrient.r3(0,0,1);
        Vector3f pos = new Vector3f(0f, 0f, -100.0f);
        ERCamera vph = new ERCamera(0,0,m_nWidth,m_nHeight,pos,mOrient,false,m_nHeight / (float)m_nWidth, 512f);
        
        // The background is drawn before the null check, so a null source still gives an empty
        // dark header.
        renderer.RenderSolidRect(ERSettings.MENU_COLOR_DARKER(), 0.99f);
        if (src == null)
            return;
        
        ERStudy pStdy =(ERStudy)src;

        String patient      = pStdy.GetPatientName();
        String studytime    = pStdy.GetStudyDateTime();
        String studydesc    = pStdy.GetStudyDesc();
        String patientdob   = pStdy.GetPatientDOB();
        String patientage   = pStdy.GetPatientAge();
        String patientsex   = pStdy.GetPatientSex();
        String accn         = pStdy.GetStudyAccn();
        String numseries_s  = String.valueOf(pStdy.NumSeries());
        // Date of birth and age are joined with no separator, followed by a space and the sex.
        String fcsr         = patientdob.concat(patientage).concat(" ").concat(patientsex);

        float fCharSize = vph.GetGLCharSizeInches(ERMobileView.CHARSIZE_SMALL, true, 0.0f);
        float fLineSpacing = fCharSize*1.5f; // Line spacing

        y += fCharSize*0.25f;              // Top padding
        
        // l is the width of one character in view units, the char size scaled by height over
        // width.
        float l = fCharSize*m_nHeight/m_nWidth;
        float ml = JMathUtils.JMax(patient.length()*l, 
        		JMathUtils.JMax(accn.length()*l*0.7f,fcsr.length()*l*0.7f ));
        // Column two starts one character past the widest left-column text. With l = 0.01, a
        // 20-char name (0.2), a 10-char accession (0.07) and a 15-char fcsr (0.105), x = 0.21.
        x = ml + l;
        
        // render first line and second col first line
        
        float alpha = 1.0f; 
        renderer.RenderText(patient, Anchor.TL, fCharSize, -2,
                new Vector3f(-0.95f,1.0f-y,0), vph,
                parent.m_OrientationTransform, ERSettings.TEXT_COLOR, alpha);
        renderer.RenderText(studydesc, Anchor.TL, fCharSize, -2,
                new Vector3f(-0.95f+x,1.0f-y,0), vph,
                parent.m_OrientationTransform, ERSettings.TEXT_COLOR, alpha);
        y += fLineSpacing;
        // The lines after the first use 70% size, which matches the 0.7 factor used for the
        // column-width estimate.
        fCharSize *= 0.7f;  // Reduce char size
        fLineSpacing = fCharSize*1.5f; // Line spacing

        // render second line & and second col second line
        renderer.RenderText(fcsr, Anchor.TL, fCharSize, -2,
                new Vector3f(-0.95f,1.0f-y,0), vph,
                parent.m_OrientationTransform, ERSettings.TEXT_COLOR_DARKER(), alpha);
        renderer.RenderText(studytime, Anchor.TL, fCharSize, -2,
                new Vector3f(-0.95f+x,1.0f-y,0), vph,
                parent.m_OrientationTransform, ERSettings.TEXT_COLOR_DARKER(), alpha);
        y += fLineSpacing;

        // render third line and second col third line
        renderer.RenderText(accn, Anchor.TL, fCharSize, -2,
                new Vector3f(-0.95f,1.0f-y,0), vph,
                parent.m_OrientationTransform, ERSettings.TEXT_COLOR_DARKER(), alpha);
        renderer.RenderText(numseries_s, Anchor.TL, fCharSize, -2,
                new Vector3f(-0.95f+x,1.0f-y,0), vph,
                parent.m_OrientationTransform, ERSettings.TEXT_COLOR_DARKER(), alpha);
    }

    protected void AnimateParameters()
    {
    }

	private ERStudy study = null;
	private ERButton openButton;
	public void SetStudy(ERStudy s){study = s;};
    // Render info area
    @Override
    protected void UpdateViewSelf(ERDoc doc)
    {
        // A header height of zero or less means the header is collapsed, so nothing is drawn, not
        // even the view.
        if(parent.studyHeaderHeight <= 0)
            return;
        renderer.setView(m_nPosX, m_nPosY, m_nWidth, m_nHeight);
        if (study != null) Prerender(study, 1);
        if (prerenderedTexture != null)
            renderer.RenderSprite(prerenderedTexture, 0.99f);
        else if(study != null)
            DoRender(study);
    }

    @Override
    protected void UpdateViewChildren(ERDoc doc)
    {
        if (m_bInfoExpanded)
            return;
        
        // scale and translate the background to the icon area on the right
        float s, t;
        {
        	// s is the fraction of the width taken by the icon strip: with an icon width of 40 and
        	// a width of 400, two studies give (90+0.125)/400, about 0.225.
        	if(m_Host.m_pDoc.NumStudies() > 1)
        		s = (2.25f*iconwidth+.125f)/m_nWidth;
        	else
        		s = (1.125f*iconwidth+.125f)/m_nWidth;
            // The scaled rect spans -s..s, and shifting it by 1-s moves it to 1-2s..1, flush with
            // the right edge.
            t = 1.f - s;
        }
        Vector3f v = new Vector3f(s,1.f,1.f);
        renderer.PostProj().AddLinScaler(v);
        v = new Vector3f(t,0.f,0.f);
        renderer.PostProj().AddLinTranslate(v);
        renderer.RenderSolidRect(ERSettings.MENU_COLOR_DARKER(), 0.99f);
        // Redo follows the background rect and comes before the children are drawn.
        renderer.PostProj().Redo();
        for (int i=0; i<children.Size(); i++)
        {
        		children.Get(i).UpdateView(null);
        }
    }

    protected void makeChildren()
    {
        children.Clear();
        ERDoc pDoc = m_Host.m_pDoc;
        if(pDoc.NumStudies() > 1){
        	ERButton b = new ERButton(m_Host, this, 26, 26,
	        		ERLocalized.getResource(ERLocalized.remove_study),
	        		icon_base_alpha,
	        		0.99f, 1);
	        b.SetRenderer(renderer);
	        children.Add(b);
        }
        ERButton b;

        b = new ERButton(m_Host, this, 27, 27,
        		ERLocalized.getResource(ERLocalized.toggle_report_panel),
        		icon_base_alpha,
        		0.99f, 1);
        b.SetRenderer(renderer);
        children.Add(b);
    }

    public void onButtonEvent(int id, ERClickEvent event, Vector3f pos)
    {
        switch (id)
        {
        case 26:
            {
                int i;
                // Finds the index of the tile that holds this header in the parent's thumbtiles.
                for (i = 0; i < ((ERTileView)m_Parent).thumbtiles.length &&
                        ((ERTileView)m_Parent).thumbtiles[i].stdHead != this; i++)
                    ;
                // i is the index of the tile with this header
                m_Host.myApp.clientLog("dropStudy button");
                // get the study index and uid from the tile after the header
                ERImage pImg = ((ERTileView)m_Parent).thumbtiles[i + 1].thumbnail.GetImage();
                // The ordinal and UID are read before dropStudy, so they are taken before the
                // study is dropped and then passed to ChannelControl.
                int index = pImg.GetParentSeries().GetParentStudy().nOrdinal;
                String sid = pImg.GetParentSeries().GetParentStudy().GetStudyUID();
                // delete
                m_Host.dropStudy(pImg);
                m_Host.myApp.ChannelControl(5, index, sid);
            }
            break;
        case 27:
            {
                for (int i = 0; i < ((ERTileView)m_Parent).thumbtiles.length &&
                        (!((ERTileView)m_Parent).thumbtiles[i].header ||
                                ((ERTileView)m_Parent).thumbtiles[i].stdHead != this); i++)
                    ;
                // The ordinal comes from the study given to SetStudy.
                int index = study.nOrdinal;
                m_Host.myApp.AppControl(1, index, null);
            }
            break;
        }
    }

    protected void ResizeSelf()
    {
    }

    //-------------- Child Methods --------------------------------
    protected void ResizeChildren()
    {
        int px, py;
        for (int i=0; i<children.Size(); i++)
        {
            px = 0;
            py = 0;

            ERWidget w = children.Get(i);

            // With a single study there is no remove button, so button 27 moves one slot right
            // into the rightmost position.
            if (m_Host.m_pDoc.NumStudies() == 1)
                px += (int)(iconwidth*1.125);

            switch (w.Id())
            {
            case 26:
                // Assigned outright, so the single-study offset above does not change button 26.
                px = (int)(m_nWidth-iconwidth*1.125);
                py = (m_nHeight-iconheight)/2;
                break;
            case 27:
                // With an icon width of 40 and a width of 400, this gives 310 with two studies, or
                // 45+310 = 355 with one, the same slot as button 26.
                px += (int)(m_nWidth-iconwidth*2.25);
                py += (m_nHeight-iconheight)/2;
                break;
            }
            
            w.Resize(m_nPosX + px, m_nPosY + py, iconwidth, iconheight);
            SetTranslate(w);
            SetScale(w);
        }
    }
    //-------------- Child Methods --------------------------------
}
