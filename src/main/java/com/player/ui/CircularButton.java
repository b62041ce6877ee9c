/*
 * Builds a fixed-size round text button; every constructor funnels into the three-argument one,
 * which sizes it, sets its text style and two-image state background, and leaves it disabled.
 */
package com.player.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

/**
 * 带文字的圆形按钮
 */
public class CircularButton extends Button
{
	public CircularButton(Context context)
	{
		this(context, null);
	}

	public CircularButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.buttonStyle);
	}

	private static final int APP_RESIZE = 120;

	private final ResourceUtil helper;
	private final int size;

	public CircularButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		helper = ResourceUtil.getInstance(context);
		// Converts 120 dp to pixels with rounding; at density 2.0 this is (int)(240 + 0.5) = 240
		// px, used for both height and width.
		size = (int) (APP_RESIZE * getContext().getResources().getDisplayMetrics().density + 0.5f);

		setGravity(Gravity.CENTER);
		setTextColor(ResourceUtil.createColorStateList(Color.WHITE, 0x80ffffff, 0x80ffffff, 0x80cccccc));
		setTextSize(20);
		setHeight(size);
		setWidth(size);
		setBackgroundDrawable(helper.createStateDrawable(getContext(), new String[] {
				"/res/drawable/photograph_bg.png",
				"/res/drawable/photograph_bg_highlighted.png" }));
		setEnabled(false);
	}
}
