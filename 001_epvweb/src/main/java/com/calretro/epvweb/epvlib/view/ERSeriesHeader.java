/*
 * Draws the header strip of a tile view, with patient, study and series text on the left and a
 * right-aligned row of icon buttons (ids 25 and 27 to 30). Button 30 opens an annotation popup
 * that hides the other buttons and grows out from the click point. Per-frame AnimateParameters
 * drives both that growth and a delayed close. The flags menuopen and menuclosing, the close
 * countdown and a one-shot skip flag together decide when the popup collapses and the buttons come
 * back.
 */
package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERImage;
import com.calretro.epvweb.epvlib.erbase.ERLocalized;
import com.calretro.epvweb.epvlib.erbase.ERSeries;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.erbase.ERStudy;
import com.calretro.epvweb.epvlib.math.JMathUtils;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

public class ERSeriesHeader extends ERHeader {
    /**
     * Decides whether the link button is shown. ResizeButtons also reads it, shifting buttons 29
     * and 25 one slot to the right when it is false.
     */
    private boolean showLink = true;
    protected ERWidget ann_menu;

    void toggleShowLink(boolean on) {
        showLink = on;
        linkButton.setActive(showLink);
        linkButton.setVisible(showLink);
    }

    void windowOpenChange(boolean isOpen) {
        // The old open button, which may be null, is removed each time. A new one is made only
        // when opening is enabled and the host is not handheld.
        children.remove(openButton);
        openButton = null;
        if (isOpen && !m_Host.handheld) {
            openButton = new ERButton(m_Host, this, 25, 25,
                    ERLocalized.getResource(ERLocalized.open_series), icon_base_alpha, 0.99f, 2);
            children.Add(openButton);
        }
    }

    public ERSeriesHeader(ERMobileView host, ERWidget parent, boolean active, boolean visible) {
        super(host, parent, active, visible);
        nEventID = -5;
        // The parent must be an ERTileView; otherwise the cast throws.
        this.parent = (ERTileView) parent;
    }

    protected void annotationSelected(int a) {
        m_Host.myApp.clientLog("annotation call:" + a);
        closeAnnotationMenu();
        parent.annotationMode(a);
    }

    /**
     * Set by openMenu so that the first close request after opening is swallowed, because the
     * mouse move that follows a click would otherwise close the menu at once.
     */
    private boolean stupidMouseMoveCounter = false;

    protected void openMenu(int x, int y) {
        stupidMouseMoveCounter = true;// the next close request right after opening is ignored
        // Every child, including ann_menu, is hidden first; only the menu is then shown again.
        for (int i = 0; i < children.size(); i++) {
            children.get(i).setVisible(false);
            children.get(i).setActive(false);
        }
        ann_menu.setVisible(true);
        ann_menu.setActive(true);
        ann_menu.Resize(x, y, 0, 0);
        // Starting the coefficient at 0 with a zero-size menu at the click point lets
        // AnimateParameters grow it toward its resting place.
        m_fStartupAnimationCoef = 0;
        ann_menu.setIconSize((int) (iconwidth * m_fStartupAnimationCoef), (int) (iconheight * m_fStartupAnimationCoef));
        SetStartup(x, y);
        menuopen = true;
        menuclosing = false;
        m_AnimTimeStamp.Update();
    }

    public void forceCloseAnnotationMenu() {
        for (int i = 0; i < children.size(); i++) {
            children.get(i).setVisible(true);
            children.get(i).setActive(true);
        }
        // The loop above made the link button visible, so its state is restored from showLink.
        linkButton.setActive(showLink);
        linkButton.setVisible(showLink);
        ann_menu.setVisible(false);
        ann_menu.setActive(false);
        menuclosing = false;
        menuopen = false;
        m_fAnnMenuRemoveCount = 0;
    }

    public void closeAnnotationMenu() {
        if (stupidMouseMoveCounter) {
            stupidMouseMoveCounter = false;
            return;
        }
        // A second request while closing does not restart the countdown. The popup stays open for
        // m_fAnnMenuRemoveTime, and annotationMenuActive can still cancel the close.
        if (menuclosing) {
            return;
        }
        menuclosing = true;
        m_fAnnMenuRemoveCount = 0;
        m_AnimTimeStamp.Update();
    }

    @Override
    public void DoRender(Object Img) {
        float tab = 0.4f;
        Matrix4x4f mOrient = new Matrix4x4f();
        mOrient.r1(1, 0, 0);
        mOrient.r2(0, 1, 0);
        mOrient.r3(0, 0, 1);
        Vector3f pos = new Vector3f(0, 0, -100);
        // Uses a camera with an identity orientation, placed at z = -100, whose aspect is
        // height/width. The text is positioned in its normalized coordinates, running from -1 to
        // 1.
        ERCamera vph = new ERCamera(
                0, 0, m_nWidth, m_nHeight,
                pos, mOrient, false, ((float) m_nHeight) / m_nWidth, 512.0f);
        renderer.PostProj().SetLinTranslate(0, 0, 0);
        renderer.PostProj().SetLinScaler(1.0f, 1.0f, 1.0f);

        renderer.RenderSolidRect(ERSettings.MENU_COLOR_DARKER(), 0.99f);

        ERSeries pSer = ((ERImage) Img).GetParentSeries();
        ERStudy pStdy = pSer.GetParentStudy();

        String patient = pStdy.GetPatientName();
        String studytime = pStdy.GetStudyDateTime();
        pStdy.GetStudyDesc();
        String patientdob = pStdy.GetPatientDOB();
        String patientage = pStdy.GetPatientAge();
        String patientsex = pStdy.GetPatientSex();
        String accn = pStdy.GetStudyAccn();
        int serIndex = 0;
        // Finds the 1-based position of this series in its study. For example, the third series
        // breaks at index 2, so the label reads "Series 3/N". If no match is found, the value ends
        // at NumSeries().
        for (serIndex = 0; serIndex < pStdy.NumSeries(); serIndex++) {
            if (pStdy.GetSeries(serIndex) == pSer) {
                serIndex += 1;
                break;
            }
        }

        String scsr = "Series " + serIndex + "/" + pStdy.NumSeries()
                + " (" + pSer.NumImages() + " Images)";
        String sctr = pSer.GetSeriesModality() + " " + pSer.GetSeriesDescription();
        // DOB and age are joined with no separator between them.
        String fcsr = patientdob.concat(patientage).concat(" ").concat(patientsex);

        float fCharSize = vph.GetGLCharSizeInches(ERMobileView.CHARSIZE_SMALL, true, 0);
        float fLineSpacing = fCharSize * 1.5f;
        float line = 0.25f * fCharSize;
        float l = fCharSize * m_nHeight / m_nWidth;
        // Estimates the widest left-column text so that the right column starts past it. The
        // patient name counts at full size; the accession number and the DOB line count at 0.7,
        // since they are drawn smaller.
        float ml = JMathUtils.JMax(patient.length() * l,
                JMathUtils.JMax(accn.length() * l * 0.7f,
                        fcsr.length() * l * 0.7f));

        tab = ml + l;

        float alpha = 1.0f;

        renderer.RenderText(patient, ERRenderer.Anchor.TL,
                fCharSize, -2, new Vector3f(-.95f, 1.0f - line, 0), vph,
                parent.m_OrientationTransform, ERSettings.TEXT_COLOR, alpha);
        renderer.RenderText(studytime, ERRenderer.Anchor.TL,
                fCharSize, -2, new Vector3f(-0.95f + tab, 1.0f - line, 0), vph,
                parent.m_OrientationTransform, ERSettings.TEXT_COLOR, alpha);

        // The first row is drawn at full size; later rows shrink to 0.7 of it, with line spacing
        // of 1.5 character heights.
        line += fLineSpacing;
        fCharSize *= 0.7f;
        fLineSpacing = fCharSize * 1.5f;

        renderer.RenderText(fcsr, ERRenderer.Anchor.TL,
                fCharSize, -2, new Vector3f(-0.95f, 1.0f - line, 0), vph,
                parent.m_OrientationTransform, ERSettings.TEXT_COLOR_DARKER(), alpha);
        renderer.RenderText(scsr, ERRenderer.Anchor.TL,
                fCharSize, -2, new Vector3f(-0.95f + tab, 1.0f - line, 0), vph,
                parent.m_OrientationTransform, ERSettings.TEXT_COLOR_DARKER(), alpha);
        line += fLineSpacing;
        renderer.RenderText(accn, ERRenderer.Anchor.TL,
                fCharSize, -2, new Vector3f(-0.95f, 1.0f - line, 0), vph,
                parent.m_OrientationTransform, ERSettings.TEXT_COLOR_DARKER(), alpha);
        renderer.RenderText(sctr, ERRenderer.Anchor.TL,
                fCharSize, -2, new Vector3f(-0.95f + tab, 1.0f - line, 0), vph,
                parent.m_OrientationTransform, ERSettings.TEXT_COLOR, alpha);


    }

    public boolean menuopen = false;
    public boolean menuclosing = false;

    /**
     * Delay in milliseconds between a close request and the popup collapsing.
     */
    private float m_fAnnMenuRemoveTime = 1000; //msec
    private float m_fAnnMenuRemoveCount = 0.0f;

    private ERButton linkButton;
    private ERButton openButton;
    private ERButton annTogButton;

    @Override
    protected void AnimateParameters() {
        //update position of animation, if an animation is going on
        float passed_ms = m_AnimTimeStamp.Elapsed();

        // The countdown adds the elapsed frame time until it reaches 1000 ms, and the popup is
        // restored on a later frame. At 16 ms per frame the count reaches 1008 after 63 frames,
        // and the 64th frame does the restore.
        if (menuclosing && m_fAnnMenuRemoveCount < m_fAnnMenuRemoveTime) {
            m_fAnnMenuRemoveCount += passed_ms;
        } else if (menuclosing && menuopen && m_fAnnMenuRemoveCount >= m_fAnnMenuRemoveTime) {
            for (int i = 0; i < children.size(); i++) {
                children.get(i).setVisible(true);
                children.get(i).setActive(true);
            }
            linkButton.setActive(showLink);
            linkButton.setVisible(showLink);
            ann_menu.setVisible(false);
            ann_menu.setActive(false);
            menuclosing = false;
            menuopen = false;
            m_fAnnMenuRemoveCount = 0;
        }

        if (m_fStartupAnimationCoef != 1) {
            // When POPUP_ANIMATION_SPEED is not positive, the coefficient jumps straight to 1 with
            // no animation.
            m_fStartupAnimationCoef += ERSettings.POPUP_ANIMATION_SPEED > 0 ? passed_ms / ERSettings.POPUP_ANIMATION_SPEED : 1;
            if (m_fStartupAnimationCoef > 1) m_fStartupAnimationCoef = 1;
            // Must match the menu width in ResizeChildren, so that the animation ends where the
            // resting layout puts the menu. For example, iconwidth 32 gives 216.125, which is
            // truncated to 216.
            int w = (int) (0.125 + 6.75 * iconwidth);
            float px = m_nPosX + m_nWidth - w;
            float py = m_nPosY;
            // Linear blend from the startup point, set by SetStartup in openMenu, to the top-right
            // resting position; a coefficient of 0.5 lands halfway between them.
            px = m_fStartupAnimationCoef * (px) + (1 - m_fStartupAnimationCoef) * m_nStartupAnimationX;
            py = m_fStartupAnimationCoef * (py) + (1 - m_fStartupAnimationCoef) * m_nStartupAnimationY;
            if (ann_menu.isVisible()) {
                ann_menu.setIconSize((int) (m_fStartupAnimationCoef * iconwidth), (int) (m_fStartupAnimationCoef * iconheight));
                ann_menu.Resize((int) px, (int) py, (int) (m_fStartupAnimationCoef * w), (int) (m_fStartupAnimationCoef * m_nHeight));
            }
        }

        m_AnimTimeStamp.Update();
    }

    @Override
    protected void UpdateViewSelf(final ERDoc doc) {
        // Nothing is drawn when the tile gives the header no height.
        if (parent.seriesHeaderHeight <= 0) return;
        ERImage Img = parent.getImage();
        Prerender(Img, 0);
        // A prerendered texture is drawn when Prerender produced one; otherwise the text is drawn
        // directly.
        if (prerenderedTexture != null) {
            renderer.RenderSprite(prerenderedTexture, 0.99f);
        } else DoRender(Img);
    }


    @Override
    protected void UpdateViewChildren(final ERDoc doc) {
        if (m_bInfoExpanded) {
            return;
        }

        // While the popup is visible it is the only child drawn, which covers the buttons.
        if (ann_menu.isVisible()) {
            //menu animation part:
            ann_menu.UpdateView(null);
        } else {
            if (!m_Host.handheld && ERSettings.ENABLE_WINDOW_OPEN) {
                // Draws a dark strip behind the buttons at the right edge. With width 400 and
                // iconwidth 32, the translate is 1 - 0.46 = 0.54 and the scale is 0.46, so it
                // spans NDC 0.08 to 1.0, the rightmost 184 px or 5.75 icons. That fits five
                // buttons; 4.625 icons fits four.
                renderer.PostProj().AddLinTranslate(1.0f - iconwidth * 2.875f / m_nWidth * 2f, 0, 0);
                renderer.PostProj().AddLinScaler(5.75f * iconwidth / m_nWidth, 1.0f, 1.0f);
            } else {
                renderer.PostProj().AddLinTranslate(1.0f - iconwidth * 2.3125f / m_nWidth * 2f, 0, 0);
                renderer.PostProj().AddLinScaler(4.625f * iconwidth / m_nWidth, 1.0f, 1.0f);
            }

            renderer.RenderSolidRect(ERSettings.MENU_COLOR_DARKER(), 0.99f);
            renderer.PostProj().Redo();

            // Texture 1 marks linking as on and -1 as off; the same convention holds for the
            // annotation toggle.
            if (parent.Linking()) {
                linkButton.SetFixTexture(1);
            } else {
                linkButton.SetFixTexture(-1);
            }

            for (int i = 0; i < children.Size(); i++) {
                children.Get(i).UpdateView(null);
            }
        }
    }

    @Override
    protected void makeChildren() {
        // ann_menu is created hidden and inactive and added first. It is followed by the buttons
        // 27 (report panel), 30 (annotation menu), 28 (linking) and 29 (annotation toggle), and
        // then the optional open button 25.
        children.Clear();
        ann_menu = new ERAnnotationMenuPopUp(m_Host, this, false, false);
        children.add(ann_menu);

        ERButton b = new ERButton(m_Host, this,
                27, 27,
                ERLocalized.getResource(ERLocalized.toggle_report_panel), icon_base_alpha,
                0.99f, 1);
        b.SetRenderer(renderer);
        children.Add(b);
        b = new ERButton(m_Host, this,
                30, 30,
                ERLocalized.getResource(ERLocalized.create_annotations), icon_base_alpha,
                0.99f, 1);
        b.SetRenderer(renderer);
        children.Add(b);

        linkButton = new ERButton(m_Host, this,
                28, 28,
                ERLocalized.getResource(ERLocalized.toggle_series_linking), icon_base_alpha,
                0.99f, 1);
        linkButton.SetRenderer(renderer);
        children.Add(linkButton);

        annTogButton = new ERButton(m_Host, this,
                29, 29,
                ERLocalized.getResource(ERLocalized.toggle_annotations), icon_base_alpha,
                0.99f, 1);
        annTogButton.SetRenderer(renderer);
        children.Add(annTogButton);
        updateOpenButton();
    }

    public void updateOpenButton() {
        windowOpenChange(ERSettings.ENABLE_WINDOW_OPEN);
    }

    @Override
    public void onButtonEvent(int id, final ERClickEvent event, final Vector3f pos) {
        switch (id) {
            case 27: {
                // Button 27 passes the study index to AppControl with code 1.
                m_Host.myApp.AppControl(1, parent.getStudyIndex(), null);
                break;
            }
            case 25: {
                // A long press always goes through ProcessMessage. A short press uses AppControl
                // code 8 only when code 9 returns 0, and falls back to ProcessMessage otherwise.
                // All three paths pass the same series UID and image index query.
                if (event.Type() == ERClickEvent.LONG) {
                    ProcessMessage(2, pos, "cSeriesID=" +
                            parent.m_pImage.GetParentSeries().GetSeriesUID()
                            + "&cImageID=" + parent.m_pImage.getImageIndex());
                } else {
                    if (m_Host.myApp.AppControl(9, 0, "") == 0) {
                        m_Host.myApp.AppControl(8, -1, "cSeriesID=" +
                                parent.m_pImage.GetParentSeries().GetSeriesUID()
                                + "&cImageID=" + parent.m_pImage.getImageIndex());
                    } else {
                        ProcessMessage(2, pos, "cSeriesID=" +
                                parent.m_pImage.GetParentSeries().GetSeriesUID()
                                + "&cImageID=" + parent.m_pImage.getImageIndex());
                    }
                }
                break;
            }
            case 28:
                parent.SetLinking();
                break;
            case 29://show/hide the annotations
                m_Host.myApp.clientLog("ERSeriesHeader onButtonEvent case ERButton.ANN_TOG");
                parent.annButtonClick();
                break;
            case 30://open a menu to choose
                openMenu((int) pos.x, (int) pos.y);
                break;
            default:
                break;
        }
    }

    public void showAnnotations(boolean show) {
        m_Host.myApp.clientLog("ERSeriesHeader showAnnotations " + show);
        annTogButton.SetFixTexture(show ? 1 : -1);
    }

    @Override
    protected void ResizeSelf() {
    }

    private void ResizeButtons() {
        for (int i = 0; i < children.Size(); i++) {
            ERWidget w = children.get(i);

            int cnt, px, py;
            switch (w.Id()) {
                case 27:
                    // Buttons sit right to left at a pitch of 1.125 icon widths and are centred
                    // vertically. With width 400 and icon 32, button 27 is at x 364, 30 at 328, 28
                    // at 292, 29 at 256 and 25 at 220. Hiding the link button moves 29 and 25 one
                    // slot right.
                    px = (int) (m_nWidth - iconwidth * (1.125));
                    py = (m_nHeight - iconheight) / 2;
                    w.Resize(m_nPosX + px, m_nPosY + py,
                            iconwidth, iconheight);
                    SetScale(w);
                    SetTranslate(w);
                    break;
                case 28:
                    if (!showLink)
                        break;
                    px = (int) (m_nWidth - iconwidth * (3.375));
                    py = (m_nHeight - iconheight) / 2;
                    w.Resize(m_nPosX + px, m_nPosY + py,
                            iconwidth, iconheight);
                    SetScale(w);
                    SetTranslate(w);
                    break;
                case 29:
                    if (showLink) cnt = 4;
                    else cnt = 3;
                    px = (int) (m_nWidth - iconwidth * (cnt*1.125));
                    // Records the left edge of the annotation toggle button in absolute
                    // coordinates.
                    m_fButtonsLeft = m_nPosX + px;
                    py = (m_nHeight - iconheight) / 2;
                    w.Resize(m_nPosX + px, m_nPosY + py,
                            iconwidth, iconheight);
                    SetScale(w);
                    SetTranslate(w);
                    annTogButton.SetFixTexture(parent.show_annotations ? 1 : -1);
                    break;
                case 25:
                    px = (int) (m_nWidth - iconwidth * ((showLink ? 5 : 4) * 1.125));
                    py = (m_nHeight - iconheight) / 2;
                    w.Resize(m_nPosX + px, m_nPosY + py, iconwidth, iconheight);
                    SetScale(w);
                    SetTranslate(w);
                    break;
                case 30:
                    px = (int) (m_nWidth - iconwidth * (1.125*2));
                    py = (m_nHeight - iconheight) / 2;
                    w.Resize(m_nPosX + px, m_nPosY + py,
                            iconwidth, iconheight);
                    SetScale(w);
                    SetTranslate(w);
                    break;
            }
        }
    }

    @Override
    protected void ResizeChildren() {
        // Fixes the popup to the right edge at its full resting size; AnimateParameters targets
        // the same rectangle.
        int width = (int) (0.125 + 6.75 * iconwidth);
        ann_menu.Resize(m_nPosX + m_nWidth - width, m_nPosY,
                width, m_nHeight);
        ann_menu.setIconSize(iconwidth, iconheight);

        ResizeButtons();
    }

    protected void annotationMenuActive() {
        // Cancels a pending close, so the popup stays open while the menu is in use.
        menuclosing = false;
    }

    @Override
    protected boolean MouseMove(int x, int y, int button) {
        // Any mouse move while the popup is open asks it to close, after its delay, and the event
        // is always reported as handled.
        if (menuopen)
            closeAnnotationMenu();
        return true;
    }

    @Override
    protected boolean TouchMove(ERTouchEvent te, ERTouchEvent pte) {
        // Only the first touch point is used, treated as button 0.
        return MouseMove(te.x[0], te.y[0], 0);
    }

}
