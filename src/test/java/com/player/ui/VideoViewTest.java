/*
 * Robolectric tests of VideoView. They check the labels it builds from the device language, the
 * control bar shown on a tap and hidden after a timeout, and full screen toggled by a double tap
 * or by its button. build clears LocalizedLabels' cached instance so each language change takes
 * effect. The tests reach children by index and private fields by name, so they depend on that
 * layout order. The tap tests run inside ExampleActivity, whose events list records what the view
 * reported.
 */
package com.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvevex.player.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

	private static VideoView build(String language) {
		RuntimeEnvironment.setQualifiers(language);
		// Clears the static instance so the labels are read again for the new qualifiers; without
		// it, the first language built would stay in use.
		ReflectionHelpers.setStaticField(LocalizedLabels.class, "instance", null);
		Context context = RuntimeEnvironment.getApplication();
		return new VideoView(context, null, 0);
	}

	@Test
	public void buildsWithTheLabelsOfTheDevicesLanguage() {
		VideoView chinese = build("zh");
		// Child 1 is the overlay; its child 0 is a column holding the loading layout and then the
		// error text.
		ViewGroup column = (ViewGroup) ((ViewGroup) chinese.getChildAt(1)).getChildAt(0);
		ViewGroup loading = (ViewGroup) column.getChildAt(0);
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertEquals("正在连接…", ((TextView) loading.getChildAt(1)).getText().toString());
		ErrorTextView error = (ErrorTextView) column.getChildAt(1);
		assertEquals("视频播放出错", error.getText().toString());
		// The error text exists from the start but stays hidden, and it carries a top drawable
		// (index 1 of the compound drawables is top).
		assertEquals(View.GONE, error.getVisibility());
		assertNotNull(error.getCompoundDrawables()[1]);

		VideoView english = build("en");
		ViewGroup overlay = (ViewGroup) english.getChildAt(1);
		ViewGroup loadingEn = (ViewGroup) ((ViewGroup) overlay.getChildAt(0)).getChildAt(0);
		assertEquals("Connecting…", ((TextView) loadingEn.getChildAt(1)).getText().toString());
		// Overlay child 1 is the control bar, which stays hidden until a tap.
		View controlBar = overlay.getChildAt(1);
		assertEquals(View.GONE, controlBar.getVisibility());
		SeekBar seekBar = ReflectionHelpers.getField(english, "seekBar");
		// The bar counts in thousandths of the item, so second 1 of a 2-second item shows as 500.
		assertEquals(1000, seekBar.getMax());
		assertTrue(seekBar.getProgressDrawable() instanceof LayerDrawable);
		assertNotNull(((LayerDrawable) seekBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress));
		assertNotNull(seekBar.getThumb());
		assertNotNull(controlBar.getBackground());
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		// A 20 ms press that moves 2 px, short and still enough to count as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 52, 50, 0));
	}

	@Test
	public void showsTheControlBarOnATapAndHidesIt5sLater() {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		View overlay = activity.videoView.getChildAt(1);
		View controlBar = ((ViewGroup) overlay).getChildAt(1);
		tap(overlay);
		// The single click is reported only after the looper has run on; a second tap within 100
		// ms, as in the next test, makes a double click instead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.VISIBLE, controlBar.getVisibility());
		assertEquals(Arrays.asList("single click"), activity.events);
		// At 4.8 s the bar is still up and at 5.4 s it is gone, so it hides about 5 s after
		// showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals(View.VISIBLE, controlBar.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.GONE, controlBar.getVisibility());
	}

	@Test
	public void togglesFullScreenByDoubleTapAndByItsButton() {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		View overlay = activity.videoView.getChildAt(1);
		tap(overlay);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A second tap 100 ms after the first gives one double click and no single click.
		tap(overlay);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(activity.videoView.isFullScreen());
		View fullScreenButton = ReflectionHelpers.getField(activity.videoView, "fullScreenButton");
		// The button leaves full screen, so the events show the double tap going in and the button
		// coming out.
		fullScreenButton.performClick();
		assertEquals(Arrays.asList("double click", "fullscreen true", "fullscreen false"), activity.events);
		// After leaving full screen, the control bar is still hidden.
		assertEquals(View.GONE, ((ViewGroup) overlay).getChildAt(1).getVisibility());
	}
}
