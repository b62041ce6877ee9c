/*
 * Robolectric tests of SwitchButton's touch handling. A drag toggles only when the thumb crosses
 * the middle of its travel, a tap toggles once the slide animation has played, and a checked
 * attribute from a layout sets the starting state. Each test runs the main looper by hand to play
 * the animation frames, and heard records, in order, every change the listener reports.
 */
package com.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwitchButtonTest {
	private Activity activity;
	private SwitchButton button;
	private final List<Boolean> heard = new ArrayList<>();

	@Before
	public void setUp() {
		// A real activity gives the button a window and the density that drag's pixel numbers rely
		// on.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		button = new SwitchButton(activity);
		button.setOnCheckedChangeListener((view, checked) -> heard.add(checked));
		activity.setContentView(button);
	}

	// Mask 80 px and thumb 32 px at this density: the thumb's centre runs from 64 (off) to 16 (on).
	private void drag(float from, float to) {
		button.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
		button.onTouchEvent(MotionEvent.obtain(0, 400, MotionEvent.ACTION_MOVE, to, 10, 0));
		button.onTouchEvent(MotionEvent.obtain(0, 800, MotionEvent.ACTION_UP, to, 10, 0));
		// Lets the slide animation finish before the next check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void dragPastTheMiddleTogglesAndAShortOneDoesNot() {
		// The middle of the 64 to 16 travel is 40: a drag from 64 to 50 stays on the off side, and
		// a drag from 64 to 20 crosses it.
		drag(64, 50);
		assertFalse(button.isChecked());
		drag(64, 20);
		assertTrue(button.isChecked());
		// From on, a drag from 16 to 30 stays short of 40, while a drag from 16 to 70 crosses it.
		drag(16, 30);
		assertTrue(button.isChecked());
		drag(16, 70);
		assertFalse(button.isChecked());
		// Only the two real changes reach the listener; the short drags report nothing.
		assertEquals(List.of(true, false), heard);
	}

	@Test
	public void tapTogglesThroughTheSlideFrames() {
		button.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 10, 0));
		button.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 60, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// At 50 ms the state has not flipped yet; it changes only when the slide frames end.
		assertFalse(button.isChecked());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(button.isChecked());
		assertEquals(List.of(true), heard);
	}

	@Test
	public void checkedFromTheLayoutStaysCheckedAndTapsOff() {
		button = new SwitchButton(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.checked, "true").build());
		activity.setContentView(button);
		assertTrue(button.isChecked());
		// performClick toggles the button just as a tap does, here from on to off.
		button.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(button.isChecked());
	}
}
