/*
 * Draws a saturation and lightness field for one hue on an HTML canvas and turns clicks and drags
 * on it into hex colors, which it reports to the owning EPVColorPicker through colorChanged. The
 * picked color is read back from the rendered pixels: every pick redraws without the handle,
 * samples the pixel under the handle, then redraws with the handle. setHue keeps the handle in
 * place and reports the new color, while setColor moves the handle to match a color and reports
 * nothing.
 */
package com.calretro.epvweb.client.colorpicker;

import com.calretro.epvweb.epvlib.math.ColorMath;
import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.CanvasGradient;
import com.google.gwt.canvas.dom.client.CanvasPixelArray;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.ImageData;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.user.client.ui.Composite;

public class EPVSatLightPicker extends Composite {

	private Canvas canvas;
	private int hue;
	private int handleX;
	private int handleY;
	/**
	 * True only between a press on the canvas and the next mouse-up or mouse-out, so moves made
	 * without a pressed button are ignored.
	 */
	private boolean mouseDown = false;
	private EPVColorPicker parent;
	private int width;
	private int height;
	
	private void colorChanged(String color) {
		parent.colorChanged(color);
	}
	
	public EPVSatLightPicker(EPVColorPicker colorPicker, int _width,int _height) {
		width = _width;
		height = _height;
		hue = 180;
		handleX = width/2;
		handleY = height/2;
		parent = colorPicker;

		canvas = Canvas.createIfSupported();
		canvas.setCoordinateSpaceHeight(height);
		canvas.setCoordinateSpaceWidth(width);
		initWidget(canvas);

		canvas.addMouseDownHandler(new MouseDownHandler() {
			public void onMouseDown(MouseDownEvent event) {
				handleX = event.getRelativeX(canvas.getElement());
				handleY = event.getRelativeY(canvas.getElement());
				// The handle is left out first so that the sampled pixel comes from the gradient,
				// not from the white and black dot.
				drawGradient(false);
				String color = getColorAtPixel(handleX,handleY);
				drawGradient(true);
				colorChanged(color);
				mouseDown  = true;
			}
		});
		canvas.addMouseMoveHandler(new MouseMoveHandler() {
			public void onMouseMove(MouseMoveEvent event) {
				if(mouseDown) {
					handleX = event.getRelativeX(canvas.getElement());
					handleY = event.getRelativeY(canvas.getElement());
					drawGradient(false);
					String color = getColorAtPixel(handleX,handleY);
					drawGradient(true);
					colorChanged(color);
				}
			}
		});
		canvas.addMouseUpHandler(new MouseUpHandler() {
			public void onMouseUp(MouseUpEvent event) {
				mouseDown  = false;
			}
		});
		canvas.addMouseOutHandler(new MouseOutHandler() {
			public void onMouseOut(MouseOutEvent event) {
				mouseDown  = false;
			}
		});
	}

	@Override
	protected void onAttach() {
		super.onAttach();
		drawGradient(true);
	}
	
	/**
	 * Returns the color under the handle
	 */
	public String getColor() {
		drawGradient(false);
		String color = getColorAtPixel(handleX,handleY);
		drawGradient(true);
		return color;
	}
		
	private String getColorAtPixel(int x, int y) {
		// Clamps to the canvas so a drag reported just outside it still samples an edge pixel; a
		// handle at x=200 on a canvas 180 wide reads column 179.
		x = Math.max(Math.min(x, width-1), 0);
		y = Math.max(Math.min(y, height-1), 0);
		Context2d ctx = canvas.getContext2d();
		ImageData imageData = ctx.getImageData(x, y, 1, 1);
		CanvasPixelArray data = imageData.getData();
		return ColorMath.rgb2hex(data.get(0), data.get(1), data.get(2));
	}
	
	private void drawGradient(boolean drawHandle) {
		Context2d ctx = canvas.getContext2d();
		for(int x = 0; x <= width-1; x++) {
			CanvasGradient grad  = ctx.createLinearGradient(x,0,x,height-1);
			// Saturation scales the column across 0 to 100 with integer division: on a canvas 180
			// wide, x=179 gives 17900/179=100 and x=90 gives 9000/179=50. Width must be at least
			// 2, because width-1 is the divisor.
			int s = Math.round(x*100/(width-1));
			// Each column runs from lightness 0 at the top to 100 at the bottom, matching
			// setColor's mapping of lightness to row; hsl2hex returns no leading #, so one is
			// prepended.
			String hex = ColorMath.hsl2hex(hue, s, 0);
			grad.addColorStop(0, "#"+hex);
			hex = ColorMath.hsl2hex(hue, s, 100);
			grad.addColorStop(1, "#"+hex);
			ctx.setFillStyle(grad);
			ctx.fillRect(x, 0, 1, height);
		}
		if(drawHandle) {			
			ctx.beginPath();
			ctx.arc(handleX, handleY, 3, 0, 2*Math.PI, false);
			ctx.closePath();
			ctx.setFillStyle("#ffffff");
			ctx.fill();
			
			ctx.beginPath();
			ctx.arc(handleX, handleY, 2, 0, 2*Math.PI, false);
			ctx.closePath();
			ctx.setFillStyle("#000000");
			ctx.fill();
		}
	}
	
	public void setHue(int hue) {
		this.hue = hue;
		drawGradient(false);
		String color = getColorAtPixel(handleX,handleY);
		drawGradient(true);
		colorChanged(color);
	}

	public void setColor(String color) {
		int[] rgb = ColorMath.getRGB(color);
		int[] hsl = ColorMath.rgb2hsl(rgb);
		hue = hsl[0];
		// Maps saturation and lightness back to the handle position: for a width of 180,
		// saturation 50 gives round(90.0)=90, and lightness 100 with a height of 180 gives 180,
		// which is clamped to 179.
		handleX = (int) Math.min(Math.max(Math.round(hsl[1]*width/100.0),0), width-1);
		handleY = (int) Math.min(Math.max(Math.round(hsl[2]*height/100.0),0), height-1);
		drawGradient(true);
	}
}
