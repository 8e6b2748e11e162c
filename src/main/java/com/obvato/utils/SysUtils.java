package com.obvato.utils;

import android.content.Context;

public class SysUtils {

	/**
	 * @return the dimension resource in whole pixels
	 */
	public static int getDimension(Context context, int dimenId) {
		// The platform rounds to whole pixels, and any nonzero size gives at least 1.
		return context.getResources().getDimensionPixelSize(dimenId);
	}
}
