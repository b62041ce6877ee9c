/*
 * Shows an error message with an icon above it, built entirely in code and hidden at start. The
 * only public constructor chains through the two private ones to the three-argument constructor,
 * which calls applyStyle once. applyStyle loads the icon bitmap scaled for the screen density and
 * puts it in the top compound-drawable slot. It then sets the text style, padding and visibility,
 * and stores a 70 dp size in width and height.
 */
package com.player.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public final class ErrorTextView extends TextView {

	private int width = -1;
	private int height = -1;

	private ErrorTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, android.R.attr.textViewStyle);
		applyStyle(context);
	}

	private void applyStyle(Context context) {
		// The array holds the left, top, right and bottom drawables in that order, so index 1
		// places the icon above the text.
		Drawable[] arrayOfDrawable = getCompoundDrawables();
		BitmapFactory.Options localOptions = new BitmapFactory.Options();
		Resources res = context.getResources();
		// The error icon is an xxhdpi (480 dpi) image scaled to the screen density.
		localOptions.inDensity = 480;
		// The bitmap is scaled by target over source density: on a 320 dpi screen an icon 96 px
		// wide at 480 dpi decodes 64 px wide.
		localOptions.inTargetDensity = res.getDisplayMetrics().densityDpi;
		Drawable drawable = new BitmapDrawable(res,
				SwitchButton.getDrawableForJar("/res/drawable/video_error_n.png", getClass(), localOptions));
		arrayOfDrawable[1] = drawable;
		// setCompoundDrawables draws with each drawable's existing bounds, so the icon needs
		// explicit bounds to be visible.
		arrayOfDrawable[1].setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		int i = arrayOfDrawable.length;
		for (int j = 0; j < i; j++){
			Drawable localDrawable = arrayOfDrawable[j];
			if ((localDrawable != null) && (this.width != -1)
					&& (this.height != -1))
				localDrawable.setBounds(0, 0, this.width, this.height);
		}
		if ((width < 0) || (height < 0)) {
			int size = dpToPx(70);
			width = size;
			height = size;
		}
		Log.e("TextViewPlus", "init");
		setCompoundDrawablePadding(dpToPx(5));
		setTextColor(-394759);
		setTextSize(16.0F);
		setVisibility(View.GONE);
		setCompoundDrawables(arrayOfDrawable[0], arrayOfDrawable[1],
				arrayOfDrawable[2], arrayOfDrawable[3]);
	}

	private ErrorTextView(Context context, AttributeSet attrs) {
		this(context, null, android.R.attr.textViewStyle);
	}

	public ErrorTextView(Context context) {
		this(context, null);
	}

	private int dpToPx(int dpValue) {
		float scale = getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 70 dp at density 2.0 gives 140.5, which
		// truncates to 140.
		return (int) (dpValue * scale + 0.5f);
	}
}
