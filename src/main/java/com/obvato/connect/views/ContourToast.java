/*
 * Shows a plain Android toast with the given text and duration.
 */
package com.obvato.connect.views;

import android.content.Context;
import android.widget.Toast;

public class ContourToast {

	/**
	 * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
	 */
	public static void showText(Context context, CharSequence text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
