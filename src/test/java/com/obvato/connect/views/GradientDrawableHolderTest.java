/*
 * Checks that GradientDrawableHolder resizes a shape's bounds symmetrically about their centre.
 */
package com.obvato.connect.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GradientDrawableHolderTest {

	@Test
	public void widthAndHeightGrowTheBoundsAroundTheirCentre() {
		GradientDrawable shape = new GradientDrawable();
		shape.setBounds(100, 100, 140, 120);
		GradientDrawableHolder holder = new GradientDrawableHolder(shape);
		holder.setWidth(20);
		holder.setHeight(10);
		// The 40 by 20 bounds centred at (120, 110) grow by 10 on each side for width 20 and by 5
		// for height 10, giving 90..150 by 95..125.
		assertEquals(new Rect(90, 95, 150, 125), shape.getBounds());
	}
}
