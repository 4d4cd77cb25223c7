/*
 * Minimal widget with no children, buttons or layout: each view update logs a line, fills its area
 * with a fixed colour and draws sprite 14.
 */
package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.math.Vector3f;

public class ERTestWidget extends ERWidget
{
    
    public ERTestWidget(ERMobileView host, ERWidget parent, boolean active, boolean visible)
    {
        super(host, parent, active, visible);
    }

     /**
      * Left empty because the widget has no children to pass a renderer to.
      */
     protected void SetRendererChildren() {}

    protected void AnimateParameters()
    {
    }

    protected void UpdateViewSelf(ERDoc doc)
    {
        // Logs on every view update.
        m_Host.myApp.clientLog("test update view");
        renderer.RenderSolidRect(new Vector3f(0f, .6f, .3f), 1.0f);
        renderer.RenderSprite(14, 1.0f);
    }

    protected void UpdateViewChildren(ERDoc doc)
    {
        
    }

    protected void makeChildren()
    {
        
    }

    public void onButtonEvent(int id, ERClickEvent event, Vector3f pos)
    {
    }

    protected void ResizeSelf()
    {
    }

    protected void ResizeChildren()
    {
    }
}
