/*
 * Canvas hue strip. Mouse down starts a drag, moves while the button is down keep picking, and
 * release or leaving the canvas ends the drag. Each pick maps the vertical position to a hue,
 * redraws the strip with its handle and pushes the hue to the saturation/lightness picker. setHue
 * called from outside only redraws, so the two pickers can set each other without a loop. The
 * strip is drawn when attached and again on every hue change.
 */
package com.calretro.epvweb.client.colorpicker;

import com.calretro.epvweb.epvlib.math.ColorMath;
import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.user.client.ui.Composite;

// the vertical hue bar (0..360 top to bottom) beside the saturation/lightness field; picking a hue sets the field's hue
public class EPVHuePicker extends Composite {

	private Canvas canvas;
	private EPVSatLightPicker slp;
	private int width;
	private int height;
	/**
	 * The starting hue, drawn halfway down the strip.
	 */
	private int hue = 180;
	private boolean mouseDown = false;

	public EPVHuePicker(EPVSatLightPicker _slp, int _width, int _height) {
		slp = _slp;
		width = _width;
		height = _height;
		canvas = Canvas.createIfSupported();
		canvas.setCoordinateSpaceWidth(width);
		canvas.setCoordinateSpaceHeight(height);
		initWidget(canvas);
		class Handler implements MouseDownHandler, MouseMoveHandler, MouseUpHandler, MouseOutHandler {
			public void onMouseDown(MouseDownEvent event) {
				mouseDown = true;
				pick(event.getRelativeY(canvas.getElement()));
			}
			public void onMouseMove(MouseMoveEvent event) {
				if(mouseDown)
					pick(event.getRelativeY(canvas.getElement()));
			}
			public void onMouseUp(MouseUpEvent event) {
				mouseDown = false;
			}
			public void onMouseOut(MouseOutEvent event) {
				mouseDown = false;
			}
		}
		Handler h = new Handler();
		canvas.addMouseDownHandler(h);
		canvas.addMouseMoveHandler(h);
		canvas.addMouseUpHandler(h);
		canvas.addMouseOutHandler(h);
	}

	@Override
	protected void onAttach() {
		super.onAttach();
		draw();
	}

	private void pick(int y) {
		// With height 200, y 100 gives 100*360/200 = 180; a y below the bottom clamps to 359 and a
		// negative y to 0.
		setHue(Math.max(0, Math.min(359, y*360/height)));
		// Only a pick reports to the field; setHue does not, so the field can set this picker's
		// hue without a call coming back.
		slp.setHue(hue);
	}

	/**
	 * Moves the handle to the hue (0-360)
	 */
	public void setHue(int _hue) {
		hue = _hue;
		draw();
	}

	private void draw() {
		Context2d ctx = canvas.getContext2d();
		for(int y = 0; y < height; y++) {
			// Each one-pixel row gets its own hue, with saturation and lightness both passed as
			// 100 to ColorMath.hsl2hex.
			ctx.setFillStyle("#"+ColorMath.hsl2hex(y*360/height, 100, 100));
			ctx.fillRect(0, y, width, 1);
		}
		// Hue back to a row: hue 180 at height 200 is row 100. A black and then a white rectangle
		// outline a band a few pixels high, and the half-pixel offsets put the strokes on whole
		// pixels.
		int y = hue*height/360;
		ctx.setStrokeStyle("#000000");
		ctx.strokeRect(0.5, y-1.5, width-1, 3);
		ctx.setStrokeStyle("#ffffff");
		ctx.strokeRect(1.5, y-0.5, width-3, 1);
	}
}
