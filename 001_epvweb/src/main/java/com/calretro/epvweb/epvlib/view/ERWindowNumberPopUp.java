/*
 * Draws a pop-up that shows one integer, sliding it into place as a startup coefficient grows from
 * 0 to 1. SetNumber stores the value and restarts the animation. Each UpdateView call does the
 * rest in order: it advances the coefficient by the time since the previous frame, sets the
 * renderer viewport at the shifted position, paints a translucent background and renders the
 * number centred through a fixed camera.
 */
package com.calretro.epvweb.epvlib.view;

import com.calretro.epvweb.epvlib.erbase.ERSettings;
import com.calretro.epvweb.epvlib.math.Matrix4x4f;
import com.calretro.epvweb.epvlib.math.Vector3f;

public class ERWindowNumberPopUp extends ERPopUpWindow {

	/**
	 * Stays -1 until SetNumber is called; it is drawn as text through String.valueOf.
	 */
	private int number = -1;
	private ERMobileView parent;
	/**
	 * Animation progress in [0, 1]: at 0 the view is shifted a full width and height toward lower
	 * coordinates, and at 1 it sits at posX/posY.
	 */
	private float m_fStartupAnimatonCoef = 0;

	public void SetNumber(int newNumber) {
		this.number = newNumber;
		m_fStartupAnimatonCoef = 0;
		// Resetting the timestamp makes the first frame's elapsed time count from the new number,
		// not from an earlier frame.
		m_AnimTimeStamp.Update();
	}

	public ERWindowNumberPopUp(ERMobileView mobileView_) {
		super();
		this.parent = mobileView_;
	}

	@Override
	public void UpdateView() {
		// Check if we have any sensible sizes here
		if (renderer == null || width == 0 || height == 0) {
			return;
		}
		AnimateParameters();
		// With width 200 and a coefficient of 0.25, the view starts 150 pixels before posX.
		int mPosX = (int) (posX - (1.f - m_fStartupAnimatonCoef) * width);
		int mPosY = (int) (posY - (1.f - m_fStartupAnimatonCoef) * height);
		renderer.setView(mPosX, mPosY, (int) width, (int) height);
		drawBackground();

		Matrix4x4f mOrient = new Matrix4x4f();
		mOrient.r1(1.0f, 0.0f, 0.0f);
		mOrient.r2(0.0f, 1.0f, 0.0f);
		mOrient.r3(0.0f, 0.0f, 1.0f);
		Vector3f pos = new Vector3f(0.0f, 0.0f, -100.0f);
		ERCamera full = new ERCamera((int) posX, (int) posY, (int) width,
				(int) height, pos, mOrient, false, (height / width),
				512.0f);
		renderer.RenderText(String.valueOf(number), Anchor.MC, 0.4f, -2.0f,
				new Vector3f(0.0f, 0.0f, 0.0f), full, new Matrix4x4f(),
				ERSettings.TEXT_COLOR, 0.9f);
		renderer.Flip();
	}

	@Override
	public boolean isThisYours(int x, int y) {
		// Returns false for every point.
		return false;
	}

	void drawBackground() {
		renderer.PostProj().SetLinScaler(1.0f, 1.0f, 1.0f);
		renderer.PostProj().SetLinTranslate(0.0f, 0.0f, 0.0f);
		renderer.RenderSolidRect(rectangleCoords, ERSettings.BACKGROUND_COLOR,
				0.8f);
	}

	@Override
	protected void AnimateParameters() {
		// Once the coefficient is clamped to exactly 1.0, the animation stops and the timestamp is
		// no longer refreshed.
		if (m_fStartupAnimatonCoef == 1.0) {
			return;
		}
		float passed_ms = m_AnimTimeStamp.Elapsed();
		// A non-positive speed setting finishes the animation in one step; otherwise, 50 ms
		// elapsed with a speed of 200 adds 0.25.
		m_fStartupAnimatonCoef += ERSettings.POPUP_ANIMATION_SPEED > 0 ? passed_ms / ERSettings.POPUP_ANIMATION_SPEED : 1;
		if (m_fStartupAnimatonCoef > 1.0f) {
			m_fStartupAnimatonCoef = 1.0f;
		}
		m_AnimTimeStamp.Update();
	}
}
