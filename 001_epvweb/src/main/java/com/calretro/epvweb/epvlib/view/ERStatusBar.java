/*
 * Keeps one live status message plus a history of at most 20 older ones, newest at index 0, and
 * draws either the live message or a selected history entry in a bar with four buttons. addMsg
 * moves any live message into the history and shows the new one. Scrolling, buttons, the mouse
 * wheel and dragging change displayIndex, where -1 means the live view. AnimateParameters times
 * out the live message or the history view after m_fHideTime, and both render passes read
 * currentMsg and displayIndex to choose what to draw.
 */
package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.erbase.ERArray;
import com.calretro.epvweb.epvlib.erbase.ERDoc;
import com.calretro.epvweb.epvlib.erbase.ERLocalized;
import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

import java.util.Date;

/**
 * Keeps track of the last 20 status messages and allows
 * displaying and scrolling through them.
 */

public class ERStatusBar extends ERWidget
{
	
    //--------- History -----------------------------------------
	/* the currently displayed message (if any) */
	private String currentMsg = null;
	/**
	 * Set at the same time as currentMsg, so a stored history entry records when its message
	 * arrived.
	 */
	private Date currentDate;
	/* scroll index in displayed messages, -1 -> last received status message */
	private int displayIndex = -1;
	/* scroll messages by d */
	public void scrollMsgs(int d){
		// Pushes any live message into the history first, so it becomes entry 0 and can be
		// scrolled to.
		storeMsg();
		animateButton(false);
		displayIndex+=d;
		// Clamps to [-1, size-1]; with 5 entries, index 3 plus 100 gives 103, which becomes 4, the
		// oldest. With an empty history size-1 is -1, so the index stays at -1.
		if(displayIndex < -1)
			displayIndex = -1;
		else if(displayIndex > msgs.size()-1)
			displayIndex = msgs.size()-1;
		// Restarting the timestamp and counter gives the new view a fresh 5-second timeout.
		m_AnimTimeStamp.Update();
		m_fHideCounter = 0;
	}
	/* add msg to storage */
	public void addMsg(String msg){
		// A message that is still live when the next one arrives is archived, not lost.
		if(currentMsg != null)
			storeMsg();
		currentMsg = msg;
		displayIndex = -1;
		currentDate = new Date();
		m_AnimTimeStamp.Update();
		m_fHideCounter = 0;
		animateButton(true);
	}
	private ERArray<StatusMsg> msgs = new ERArray<StatusMsg>();
	/* return true if new message matches last entry and entry was updated */
	private boolean haveMsg(){
		// Compares only with the newest entry, so only consecutive repeats are merged into one
		// counted entry.
		if(!msgs.isEmpty() && (msgs.get(0).Msg().equals(currentMsg))){
			msgs.get(0).inc();
			// Clearing the live message makes storeMsg return without adding a duplicate entry.
			currentMsg = null;
			return true;
		}
		return false;
	}
    //--------- History -----------------------------------------

    //--------- Children  ---------------------------------------
    private ERAnimButton workButton;
    //--------- Children  ---------------------------------------

    //--------- Actions   ---------------------------------------
	private void animateButton(boolean b){
		workButton.SetAnimate(b);
	}
	private void storeMsg(){
		if(currentMsg == null)
			return;
		if(haveMsg())
			return;
		// Index 0 holds the newest entry, and anything beyond 20 is dropped from the old end.
		StatusMsg n_msg = new StatusMsg(currentMsg, currentDate);
		msgs.add(0, n_msg);
		while(msgs.size() > 20)
			msgs.remove(msgs.size()-1);
		currentMsg = null;
	}
    //--------- Actions   ---------------------------------------

    //-------------- CTOR  --------------------------------------
    public ERStatusBar(ERMobileView host, ERViewApp app, boolean active, boolean visible)
	{
		super(host, host, active, visible);
	}
    //-------------- CTOR  --------------------------------------
    //-----  parent update overrides ( BVES ) -------------------
    private float m_fHideTime = 5000; // 5 seconds
    public float m_fHideCounter = 0;
    /**
     * Horizontal offset of the history text, in the same units as the -0.95 text x position;
     * dragging changes it.
     */
    public float m_fMsgScroll = 0; // scrolling for text
	protected void AnimateParameters(){
		// When nothing is shown, the timestamp is left alone; addMsg and scrollMsgs restart it
		// before timing starts again.
		if(currentMsg == null && displayIndex == -1)
			return;
		float passed_ms = m_AnimTimeStamp.Elapsed(); // ms
		m_fHideCounter += passed_ms;
		// After 5000 ms the live message moves into the history and the button stops animating; if
		// a history entry was shown instead, the bar returns to the live view.
		if(m_fHideCounter >= m_fHideTime){
			if(currentMsg != null){
				storeMsg();
				animateButton(false);
			}else if(displayIndex != -1)
				displayIndex = -1;
		}
		m_AnimTimeStamp.Update();
	}

	// draw the background and the current or selected message
	protected void UpdateViewSelf(ERDoc doc)
	{
		renderer.setView(m_nPosX, m_nPosY, m_nWidth, m_nHeight);
		if(!expanded)
			return;
		renderer.RenderSolidRect(ERSettings.MENU_COLOR, 0.99f);
		if(currentMsg != null || displayIndex != -1){
			// draw the text
			Matrix4x4f m_OrientationTransform = Matrix4x4f.createRotationMatrix(0, 0, 0);
			Matrix4x4f mOrient = new Matrix4x4f();
			mOrient.r1(1,0,0); mOrient.r2(0,1,0); mOrient.r3(0,0,1);
			Vector3f pos = new Vector3f(0f, 0f, -100.0f);
			// Fixed camera whose aspect is height over width; the text is placed in this camera's
			// coordinates.
			ERCamera vph = new ERCamera(0, 0, m_nWidth, m_nHeight, pos, mOrient, false, m_nHeight / (float)m_nWidth, 512.0f);
			float fCharSize = GetGLCharSizeInches(ERMobileView.CHARSIZE_SMALL, m_Parent, m_Host.m_fOrientationAngle);
			if(displayIndex != -1)
				pos = new Vector3f(-0.95f-m_fMsgScroll, 0.0f, 0.0f); // some padding from the sides
			else
				pos = new Vector3f(-0.95f, 0.0f, 0.0f); // some padding from the sides
			if(currentMsg != null)
				renderer.RenderText(currentMsg, ERWidget.Anchor.ML, fCharSize, -2, pos, vph, m_OrientationTransform, ERSettings.TEXT_COLOR, 0.99f);
			else{
				StatusMsg msg = msgs.get(displayIndex);
				// Gives "[first] msg" for a single entry, or "[first - last] (Repeated n times)
				// msg" once repeats were merged.
				String text = "[" + msg.Date();
				if(msg.LastDate() != null)
					text += " - " + msg.LastDate() + "] (Repeated " + msg.Cnt() + " times) ";
				else
					text += "] ";
				text += msg.Msg();
				renderer.RenderText(text, ERWidget.Anchor.ML, fCharSize, -2, pos, vph, m_OrientationTransform, ERSettings.TEXT_COLOR, 0.99f);
			}
		}
	}
	// draw the buttons, with a background behind them when expanded
	protected void UpdateViewChildren(ERDoc doc)
	{
		if(!expanded)
			workButton.UpdateView();
		else{
			// Draws a background strip five icon widths wide at the right edge, then restores the
			// full bar view before the children draw.
			renderer.setView(m_nPosX+m_nWidth - 5*iconwidth,
					m_nPosY, 5*iconwidth, m_nHeight);
			renderer.RenderSolidRect(ERSettings.MENU_COLOR, 0.99f);
			renderer.setView(m_nPosX,
					m_nPosY, m_nWidth, m_nHeight);
			for (int i = 0; i < children.Size(); i++)
				children.Get(i).UpdateView(null);
		}
	}
    //-----  parent update overrides ( PVES ) -------------------
	public boolean isHistoryShowing(){
		return displayIndex != -1;
	}

    //-------------- Child Methods --------------------------------
	protected void makeChildren()
	{
		
		children.Clear();
		// The ids passed here are the same ones that onButtonEvent and ResizeChildren switch on.
		workButton = new ERAnimButton(m_Host, this,
				39, 39,
				ERLocalized.getResource(ERLocalized.toggle_status_bar),
				ERHeader.icon_base_alpha,
				0.99f, 1);
        workButton.SetRenderer(renderer);
		children.Add(workButton);
		
		ERButton b = new ERButton(m_Host, this,
				37, 37,
				ERLocalized.getResource(ERLocalized.previous_message),
				ERHeader.icon_base_alpha,
				0.99f, 2);
        b.SetRenderer(renderer);
		children.Add(b);
		
		b = new ERButton(m_Host, this,
				38, 38,
				ERLocalized.getResource(ERLocalized.next_message),
				ERHeader.icon_base_alpha,
				0.99f, 2);
        b.SetRenderer(renderer);
		children.Add(b);
		
		b = new ERButton(m_Host, this,
				26, 26,
				ERLocalized.getResource(ERLocalized.remove_message),
				ERHeader.icon_base_alpha,
				0.99f, 1);
        b.SetRenderer(renderer);
		children.Add(b);
	}

    public void onButtonEvent(int id, ERClickEvent event, Vector3f pos)
    {
    	switch(id){
    	case 26:
			delete();
    		break;
    	case 37:
    		// Index 0 is the newest, so +1 steps to an older entry; any other event type moves by
    		// 100, which the clamp turns into a jump to the oldest entry.
    		if(event.Type() == ERClickEvent.SINGLE)
	    		scrollMsgs(1);
    		else
    			scrollMsgs(100);
    		break;
    	case 38:
    		if(event.Type() == ERClickEvent.SINGLE)
	    		scrollMsgs(-1);
    		else
    			scrollMsgs(-100);
    		break;
    	case 39:
    		expanded = !expanded;
    		break;
    	default:
    	}
    }

    private boolean expanded = false;
    public boolean isExpanded(){
    	return expanded;
    }

	private void delete(){
		if(currentMsg != null)
			currentMsg = null;
		else if(displayIndex != -1)
			msgs.remove(displayIndex--);
	}

    protected void ResizeSelf()
    {
    }
    
    protected void ResizeChildren()
    {
        int px, py;
        for (int i=0; i<children.Size(); i++)
        {
            px = 0;
            py = 0;

            ERWidget w = children.Get(i);
        	if(w.Id() == 39){
            	// Icons sit right to left in steps of 1.125 icon widths. With a width of 400 and
            	// an icon width of 32, id 39 is at 364, 37 at 328, 38 at 292 and 26 at 256.
            	px = (int) (m_nWidth-iconwidth*1.125f);
            }else if(w.Id() == 37){
            	px = (int) (m_nWidth-iconwidth*1.125f*2);
            }else if(w.Id() == 38){
            	px = (int) (m_nWidth-iconwidth*1.125f*3);
            }else if(w.Id() == 26){
            	px = (int) (m_nWidth-iconwidth*1.125f*4);
            }else
            	continue;
            
            w.Resize(m_nPosX + px, m_nPosY + py, iconwidth, iconheight);
            SetTranslate(w);
            SetScale(w);
        }
    }
    //-------------- Child Methods --------------------------------
    // override Mousedown
    private boolean mDown = false;
    private int lastPos = 0;
    protected boolean MouseDown(int x, int y, int button){
    	if(!expanded)
    		return false;
    	mDown = true;
    	lastPos = x;
    	return true;
    }
    // override MouseUp
    protected boolean MouseUp(int x, int y, int button){
    	if(!expanded)
    		return false;
    	mDown = false;
    	return true;
    }
    // override MouseMove
    protected boolean MouseMove(int x, int y, int button){
    	if(!expanded)
    		return false;
    	m_fHideCounter = 0;
    	if(mDown && isHistoryShowing()){
    		float dif = lastPos-x;
    		// The drag is converted into text units per half width: a 50 px drag to the left on a
    		// 400 px bar adds 0.25, which moves the text left.
    		m_fMsgScroll += dif/(Width()/2);
    		lastPos = x;
    	}
    	return true;
    }
    // Override mousewheel
    protected boolean MouseWheel(int nWheelNumber, int nDirection, int x, int y){
    	if(!expanded)
    		return false;
    	// Integer division, so 3 becomes one step and any magnitude below 3 becomes none.
    	nDirection /= 3;
    	scrollMsgs(nDirection);
    	return true;
	}
    protected boolean TouchBegin(ERTouchEvent te){
    	// Touch events use only the first touch point and become mouse events.
    	return MouseDown(te.x[0], te.y[0], 0);
    }
    protected boolean TouchEnd(ERTouchEvent te){
    	return MouseUp(te.x[0], te.y[0], 0);
    }
    protected boolean TouchMove(ERTouchEvent te, ERTouchEvent pte){
    	return MouseMove(te.x[0], te.y[0], 0);
    }
    /**
     * Called when point was not on view and mouse
     * button was pressed.
     */
    protected void pointNotOn()
    {
        // Ends any drag that is in progress, so a later move does not scroll the text.
        mDown = false;
    }
}
