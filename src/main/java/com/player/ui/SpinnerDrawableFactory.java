/*
 * Builds the spinner drawable handed to a progress bar; nothing here animates on its own, so the
 * turn comes only from the level the bar sets.
 */
package com.player.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;

/**
 * Makes the loading spinner: the image turns a full circle round its centre as the progress bar's
 * indeterminate animation moves the level from 0 to 10000.
 */
final class SpinnerDrawableFactory {

	public static Drawable create(Context context, Drawable drawable) {
		RotateDrawable spinner = new RotateDrawable();
		spinner.setDrawable(drawable);
		// The angle is from + (to − from) × level / 10000, so level 2500 gives 90 degrees.
		spinner.setFromDegrees(0f);
		spinner.setToDegrees(360f);
		return spinner;
	}
}
