/*
 * Wraps a GradientDrawable with position, alpha, color, paint and gradient values, and passes
 * color, alpha and size changes on to the drawable. The constructor copies the drawable's bounds
 * once. setWidth and setHeight then grow that copy outward on both sides and apply it, while
 * getWidth and getHeight read the drawable's current bounds.
 */
package com.obvato.connect.views;

import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

public class GradientDrawableHolder {
	
	private float x = 0, 
				  y = 0;
	/**
	 * Stored as a fraction; setAlpha converts it to the drawable's 0 to 255 scale.
	 */
	private float alpha = 1.f;
	
	private Rect bounds;
	private RadialGradient gradient;
	private Paint paint;
	private GradientDrawable shape;
	private int color;
	
	public GradientDrawableHolder(GradientDrawable shape) {
		this.bounds = new Rect();
		this.shape  = shape;
		shape.copyBounds(this.bounds);
	}
	
	public void setPaint(Paint paint) {
		this.paint = paint;
	}
	
	public Paint getPaint() {
		return paint;
	}
	
	public void setX(float x) {
		this.x = x;
	}
	
	public float getX() {
		return x;
	}
	
	public void setY(float y) {
		this.y = y;
	}
	
	public float getY() {
		return y;
	}
	
	public void setShape(GradientDrawable shape) {
		this.shape = shape;
	}
	
	public GradientDrawable getShape() {
		return shape;
	}
	
	public int getColor() {
		return color;
	}
	
	public void setColor(int color) {
		this.shape.setColor(color);
		this.color = color;
	}
	
	public void setGradient(RadialGradient g) {
		this.gradient = g;
	}
	
	public RadialGradient getGradient() {
		return gradient;
	}
	
	public void setAlpha(float alpha) {
		this.alpha = alpha;
		// Scales to 0 to 255 and rounds to nearest, so 0.5 gives 127.5 + .5 = 128.
		this.shape.setAlpha( (int)((alpha * 255) + .5f) );
	}
	
	public float getWidth() {
		return this.shape.getBounds().width();
	}
	
	public void setWidth(float width) {
		// Each side moves by half of width, so the total grows by width: bounds 0 to 20 with width
		// 10 become -5 to 25.
		this.bounds.left = (int)(this.bounds.left - (width / 2.f));
		this.bounds.right = (int)(this.bounds.right + (width / 2.f));
		this.shape.setBounds(this.bounds);
	}
	
	public float getHeight() {
		return this.shape.getBounds().height();
	}
	
	public void setHeight(float height) {
		// Same as setWidth: top and bottom each move by half of height.
		this.bounds.top    = (int)(this.bounds.top - (height / 2.f));
		this.bounds.bottom = (int)(this.bounds.bottom + (height / 2.f));
		this.shape.setBounds(this.bounds);
	}
}
