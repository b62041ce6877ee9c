/*
 * Draws a slide switch from five classpath bitmaps and keeps its own checked flag rather than
 * CheckBox's. A quick tap goes through performClick; a drag moves the thumb and, on release,
 * slides it toward the nearer end. Both paths call startSlide, whose SlideFrame steps move the
 * thumb until an end is reached and then set the checked state 10 ms later. setChecked jumps the
 * thumb to an end, redraws and tells the listener, guarded against re-entry. onDraw composites
 * mask, background, frame and thumb in one layer whose opacity drops when disabled.
 */
package com.player.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.io.IOException;
import java.io.InputStream;

/**
 * 滑动开关按钮<br>
 * 该控件采用CheckBox实现，未使用CompoundButton
 */
public class SwitchButton extends CheckBox
{
	public SwitchButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.checkboxStyle);
	}

	public SwitchButton(Context context)
	{
		this(context, null);
	}

	private Paint paint;
	private Bitmap backgroundBitmap;
	private Bitmap frameBitmap;
	private Bitmap maskBitmap;
	private Bitmap normalThumb;
	private Bitmap pressedThumb;
	private Bitmap currentThumb;
	private RectF clipRect;
	private PorterDuffXfermode xfermode;

	private int alpha = 255;

	private float maskWidth;
	private float maskHeight;

	private float thumbWidth;
	private float minPosition;
	private float maxPosition;
	private float position;

	private float thumbX;
	private float topOffset;

	// No initializer: the super constructor may already have set it from the checked attribute.
	private boolean checked;

	private boolean notifying;

	private CompoundButton.OnCheckedChangeListener checkedChangeListener;

	private ClickRunnable clickRunnable;

	private int tapTimeout;

	private int touchSlop;

	private float downX;
	private float downY;

	private boolean passedMiddle;

	private float startPosition;

	private ViewParent parent;

	public SwitchButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		paint = new Paint();
		paint.setColor(Color.WHITE);

		Resources res = context.getResources();
		// A release sooner than this many milliseconds after the down, with little movement,
		// counts as a tap in onTouchEvent.
		tapTimeout = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Declares the images as 320 dpi so the decoder scales them to the screen; on a 480 dpi
		// screen each comes out 1.5 times larger.
		opts.inDensity = 320;
		opts.inTargetDensity = res.getDisplayMetrics().densityDpi;

		backgroundBitmap = getDrawableForJar("/res/drawable/common_slider_background.png", getClass(), opts);
		pressedThumb = getDrawableForJar("/res/drawable/common_slider_controler_selected.png", getClass(), opts);
		normalThumb = getDrawableForJar("/res/drawable/common_slider_controler.png", getClass(), opts);
		frameBitmap = getDrawableForJar("/res/drawable/common_slider_frame.png", getClass(), opts);
		maskBitmap = getDrawableForJar("/res/drawable/common_slider_mask.png", getClass(), opts);

		currentThumb = normalThumb;

		thumbWidth = pressedThumb.getWidth();
		maskWidth = maskBitmap.getWidth();
		maskHeight = maskBitmap.getHeight();

		// Positions are thumb centres, so this range keeps the whole thumb inside the mask;
		// positionToX turns a centre into the left edge. minPosition is the right end (unchecked)
		// and maxPosition the left one (checked), as the clamps, passedMiddle and SlideFrame take them.
		minPosition = maskWidth - thumbWidth / 2;
		maxPosition = thumbWidth / 2;

		position = checked ? maxPosition : minPosition;
		thumbX = positionToX(position);

		float density = getResources().getDisplayMetrics().density;
		// Slide speed in pixels per second; at density 2.0 it is 700, and SlideFrame moves 700 *
		// 33 / 1000 = 23.1 px per frame.
		slideDistance = (int) (SLIDE_DISTANCE * density + 0.5f);
		topOffset = (int) (SWITCH_TOP_OFFSET * density + 0.5f);

		// Bounds the drawing layer to the mask's area, shifted down by topOffset like every bitmap
		// in onDraw.
		clipRect = new RectF(0, topOffset, maskBitmap.getWidth(), maskBitmap.getHeight() + topOffset);
		xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

		setPadding(0, 0, 0, 0);
	}

	/**
	 * Decodes an image bundled beside the given class, scaled by opts; an IOException is printed
	 * and null is returned.
	 */
	public static Bitmap getDrawableForJar(String path, Class<?> cc, BitmapFactory.Options opts)
	{
		Bitmap bitmap = null;
		try (InputStream in = cc.getResourceAsStream(path))
		{
			bitmap = BitmapFactory.decodeStream(in, null, opts);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// 127 halves the layer opacity used in onDraw, so a disabled switch looks faded.
		alpha = enabled ? 255 : 127;
		super.setEnabled(enabled);
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void toggle()
	{
		setChecked(!checked);
	}

	/**
	 * Delays the state change 10 ms so it lands after the final animation frame has been drawn.
	 */
	private void setCheckedDelayed(final boolean value)
	{
		postDelayed(new Runnable()
		{
			public void run()
			{
				setChecked(value);
			}
		}, 10);
	}

	public void setChecked(boolean checked)
	{
		// An unchanged value neither redraws nor notifies, so the listener only hears real
		// changes.
		if (this.checked == checked)
		{
			return;
		}
		this.checked = checked;
		position = this.checked ? maxPosition : minPosition;
		thumbX = positionToX(position);
		invalidate();
		// 防止监听回调中再次触发通知
		if (notifying)
		{
			return;
		}
		notifying = true;
		if (null != checkedChangeListener)
		{
			checkedChangeListener.onCheckedChanged(this, this.checked);
		}
		notifying = false;
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
	{
		checkedChangeListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		// Distances from the last down point; they are only meaningful for UP and MOVE.
		final float deltaX = Math.abs(x - downX);
		final float deltaY = Math.abs(y - downY);
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
		{
			// Stops a scrolling parent from taking over the gesture while the thumb is being
			// dragged.
			parent = getParent();
			if (null != parent)
			{
				parent.requestDisallowInterceptTouchEvent(true);
			}
			downX = x;
			downY = y;
			currentThumb = pressedThumb;
			// Dragging starts from the end matching the checked state, not from wherever the thumb
			// currently is.
			startPosition = checked ? maxPosition : minPosition;
			break;
		}

		case MotionEvent.ACTION_UP:
		{
			currentThumb = normalThumb;
			final float deltaTime = (event.getEventTime() - event.getDownTime());
			// 移动距离和时间都很小时视为点击
			if (deltaY < touchSlop && deltaX < touchSlop && deltaTime < tapTimeout)
			{
				if (null == clickRunnable)
				{
					clickRunnable = new ClickRunnable();
				}
				// post returns false when the runnable cannot be queued; the click then runs
				// directly.
				if (!post(clickRunnable))
				{
					performClick();
				}
				break;
			}
			// passedMiddle means the thumb is nearer the unchecked end. Example: mask 100, thumb
			// 40 gives min 80, max 20, middle 50; released at 60, startSlide(false) slides to 80
			// and unchecks.
			startSlide(!passedMiddle);
			break;
		}

		case MotionEvent.ACTION_MOVE:
		{
			// Adds the raw finger offset to the starting end, then clamps it to the thumb's range.
			position = startPosition + event.getX() - downX;
			if (position >= minPosition)
			{
				position = minPosition;
			}
			if (position <= maxPosition)
			{
				position = maxPosition;
			}
			passedMiddle = position > maxPosition + (minPosition - maxPosition) / 2;
			thumbX = positionToX(position);
			break;
		}
		}
		invalidate();
		// A disabled switch still redraws but reports the event as not handled.
		return isEnabled();
	}

	public boolean performClick()
	{
		// When unchecked, startSlide(true) slides toward maxPosition, which ends checked; when
		// checked it slides back.
		startSlide(!checked);
		return true;
	}

	private float positionToX(float x)
	{
		return x - thumbWidth / 2;
	}

	protected void onDraw(Canvas canvas)
	{
		canvas.saveLayerAlpha(clipRect, alpha, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		canvas.drawBitmap(maskBitmap, 0, topOffset, paint);
		// SRC_IN keeps background pixels only where the mask is opaque, so the strip under the
		// thumb shows through the mask shape as it slides.
		paint.setXfermode(xfermode);
		canvas.drawBitmap(backgroundBitmap, thumbX, topOffset, paint);
		paint.setXfermode(null);
		canvas.drawBitmap(frameBitmap, 0, topOffset, paint);
		canvas.drawBitmap(currentThumb, thumbX, topOffset, paint);
		canvas.restore();
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The specs are ignored; the view is always exactly the mask's size.
		setMeasuredDimension((int) maskWidth, (int) maskHeight);
	}

	private boolean animating;

	private float slideDistance;

	private float animPosition;

	private float animVelocity;

	private void startSlide(boolean action)
	{
		animating = true;
		// Negative velocity moves toward maxPosition (checked), positive toward minPosition
		// (unchecked).
		animVelocity = action ? -slideDistance : slideDistance;
		animPosition = position;
		// The first frame runs at once, on the calling thread.
		new SlideFrame().run();
	}

	private static final float SLIDE_DISTANCE = 350f;
	private static final float SWITCH_TOP_OFFSET = .0f;

	private final class ClickRunnable implements Runnable
	{
		public final void run()
		{
			performClick();
		}
	}

	private final class SlideFrame implements Runnable
	{
		public final void run()
		{
			if (!animating)
			{
				return;
			}
			// 按约33毫秒一帧推进滑块
			animPosition = animPosition + (animVelocity * 33 / 1000);
			// Overshooting an end clamps to it, ends the animation and schedules the matching
			// checked state.
			if (animPosition <= maxPosition)
			{
				animating = false;
				animPosition = maxPosition;
				setCheckedDelayed(true);
			}
			else if (animPosition >= minPosition)
			{
				animating = false;
				animPosition = minPosition;
				setCheckedDelayed(false);
			}
			position = animPosition;
			thumbX = positionToX(position);
			invalidate();
			// Queues itself again after every frame; after an end is reached the next run returns
			// at the top.
			MainThreadPoster.postToMain(this);
		}
	}
}
