/*
 * Tests of HnPlayer, driven through ExampleActivity and Host. They cover queued items played in
 * order, errors for missing or bad files, pause and resume, seeking, looping, photographs, stop
 * and exit, rendering on the view's thread, and user events. Each test writes WAV files to a
 * temporary folder, starts play, and waits on the host's events with Host.await. The After method
 * ends the surface, so the render thread is joined before the next test. Audio output is checked
 * by listening to what reaches Robolectric's AudioTrack shadow.
 */
package com.zenvevex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvevex.player.example.ExampleActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The player's jobs, run through the example host as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private Host host;

	/**
	 * Runs after a failing test too, so the render thread is joined either way.
	 */
	@After
	public void endTheSurface() throws InterruptedException {
		if (host != null) host.end();
	}

	@Test
	public void playsTheHostsItemsOneAfterAnother() throws Exception {
		// Two formats at 8000 Hz: 16-bit stereo for 2.2 s and 8-bit mono for 1.2 s.
		String first = Host.wav(dir.getRoot(), "first.wav", 16, 2, 8000, 2.2);
		String second = Host.wav(dir.getRoot(), "second.wav", 8, 1, 8000, 1.2);
		// By encoding: the bytes that reached the AudioTrack, and the start of the first write.
		Map<Integer, Integer> written = new ConcurrentHashMap<>();
		Map<Integer, byte[]> starts = new ConcurrentHashMap<>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
			written.merge(format.getEncoding(), bytes.length, Integer::sum);
			// putIfAbsent keeps only the opening four bytes of the first write for each encoding.
			starts.putIfAbsent(format.getEncoding(), Arrays.copyOf(bytes, 4));
		};
		// Listeners are static on the shadow, so this one is removed in the finally block whatever
		// the outcome.
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			host = new Host(first, second).play();
			ExampleActivity activity = host.activity;
			Host.await(() -> activity.events.contains("playing " + first));
			assertEquals(View.GONE, ((View) ReflectionHelpers.getField(activity.videoView, "loadingLayout")).getVisibility());
			// The 2.2 s item shows as 00:02, since only whole seconds are shown.
			assertEquals("00:02", ((TextView) ReflectionHelpers.getField(activity.videoView, "durationText")).getText().toString());
			Host.await(() -> ((TextView) ReflectionHelpers.getField(activity.videoView, "positionText")).getText().toString().equals("00:01"));
			// At second 1 of 2, the 0 to 1000 bar reads 500.
			assertEquals(500, ((SeekBar) ReflectionHelpers.getField(activity.videoView, "seekBar")).getProgress());
			Host.await(() -> activity.events.size() == 4);
			// The second item starts only after the first has stopped, with no error in between.
			assertEquals(Arrays.asList("playing " + first, "stopped", "playing " + second, "stopped"), activity.events);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
		// Every sample, the last chunk padded, and the samples as the files hold them.
		assertTrue(written.get(AudioFormat.ENCODING_PCM_16BIT) >= 8000 * 4 * 2.2);
		assertTrue(written.get(AudioFormat.ENCODING_PCM_8BIT) >= 8000 * 1.2);
		// The first bytes match the file's 0, 1, 2, 3, so 16-bit samples arrive in the file's byte
		// order.
		assertArrayEquals(new byte[] { 0, 1, 2, 3 }, starts.get(AudioFormat.ENCODING_PCM_16BIT));
		assertArrayEquals(new byte[] { 0, 1, 2, 3 }, starts.get(AudioFormat.ENCODING_PCM_8BIT));
	}

	@Test
	public void reportsMissingAndUnreadableItems() throws Exception {
		File text = dir.newFile("notes.wav");
		Files.write(text.toPath(), "not a wave file".getBytes());
		// One path that does not exist, and one text file under a .wav name.
		host = new Host(new File(dir.getRoot(), "missing.wav").getPath(), text.getPath()).play();
		Host.await(() -> host.activity.events.size() == 2);
		// Each bad item gives one error, in queue order, and play goes on to the next item.
		assertEquals(Arrays.asList("error " + HnPlayer.PLAY_EVENT_NOTFOUND, "error " + HnPlayer.PLAY_EVENT_ERROR),
				host.activity.events);
	}

	@Test
	public void pausesAndResumesFromBothButtons() throws Exception {
		host = new Host(Host.wav(dir.getRoot(), "a.wav", 16, 1, 8000, 3)).play();
		HnPlayer player = host.activity.getPlayer();
		Host.await(() -> player.isPlaying());
		ImageButton playButton = ReflectionHelpers.getField(host.activity.videoView, "playButton");
		ImageButton bigButton = ReflectionHelpers.getField(host.activity.videoView, "playOverlayButton");

		playButton.performClick();
		// The small button pauses playback, and the big overlay button appears.
		assertEquals(HnPlayer.PLAY_STATUS_PAUSEING, player.getPlayStatus());
		assertEquals(View.VISIBLE, bigButton.getVisibility());
		int position = player.getPosition();
		// Position counts whole seconds, so 1.2 s of waiting would move it if playback went on.
		Thread.sleep(1200);
		assertEquals(position, player.getPosition());

		bigButton.performClick();
		assertTrue(player.isPlaying());
		assertEquals(View.GONE, bigButton.getVisibility());
		// Two clicks pause and then resume, leaving the player playing.
		playButton.performClick();
		playButton.performClick();
		assertTrue(player.isPlaying());

		// A second nativePause while paused keeps the player paused, and one nativeResume resumes
		// it.
		PlayUtil.nativePause();
		PlayUtil.nativePause();
		assertEquals(HnPlayer.PLAY_STATUS_PAUSEING, player.getPlayStatus());
		PlayUtil.nativeResume();
		assertTrue(player.isPlaying());
	}

	@Test
	public void seeksWhereTheSeekBarIsReleased() throws Exception {
		// An 8-second item, so 75% of the bar is second 6.
		host = new Host(Host.wav(dir.getRoot(), "a.wav", 8, 2, 8000, 8)).play();
		HnPlayer player = host.activity.getPlayer();
		SeekBar seekBar = ReflectionHelpers.getField(host.activity.videoView, "seekBar");
		Host.await(() -> seekBar.isEnabled());
		// While the control bar is GONE the seek bar has no width, so the bar is shown and laid
		// out first.
		host.activity.videoView.showControlBar();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// x lies at 75% of the track between the left and right paddings.
		float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.75f;
		long now = SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		// Pressing alone does not seek; the position is still near the start.
		assertTrue(player.getPosition() < 3);
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
		// Releasing seeks to 0.75 × 8 s = 6.
		assertEquals(6, player.getPosition());
	}

	@Test
	public void loopsTheItemWhileTheSwitchIsOn() throws Exception {
		host = new Host(Host.wav(dir.getRoot(), "a.wav", 16, 1, 8000, 1.1)).play();
		HnPlayer player = host.activity.getPlayer();
		// Looping is turned on before the 1.1 s item ends.
		host.activity.loopSwitch.setChecked(true);
		Host.await(() -> player.getPosition() == 1);
		// The position goes to 1 and then back to 0: the item restarted with no stop and no second
		// playing event.
		Host.await(() -> player.getPosition() == 0);
		assertEquals(Arrays.asList("playing " + dir.getRoot() + "/a.wav"), host.activity.events);
		host.activity.loopSwitch.setChecked(false);
		// With looping off, the item stops at its next end.
		Host.await(() -> host.activity.events.contains("stopped"));
	}

	@Test
	public void photographsOnlyWhileAFrameIsShown() throws Exception {
		host = new Host(Host.wav(dir.getRoot(), "a.wav", 16, 1, 8000, 1)).play();
		ExampleActivity activity = host.activity;
		// Disabled until onPlaying enables it.
		assertFalse(activity.photoButton.isEnabled());
		Host.await(() -> activity.photoButton.isEnabled());
		activity.photoButton.performClick();
		Host.await(() -> activity.events.contains("stopped"));
		assertFalse(activity.photoButton.isEnabled());
		// A photograph asked for after the stop is answered with failure.
		activity.getPlayer().photograph();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("playing " + dir.getRoot() + "/a.wav", "photograph true", "stopped", "photograph false"),
				activity.events);
	}

	@Test
	public void stopEndsTheItemAndExitEndsThePlayer() throws Exception {
		String first = Host.wav(dir.getRoot(), "a.wav", 16, 1, 8000, 5);
		String second = Host.wav(dir.getRoot(), "b.wav", 16, 1, 8000, 5);
		host = new Host(first, second).play();
		HnPlayer player = host.activity.getPlayer();
		Host.await(() -> player.isPlaying());
		// stop ends the current item, and play moves on to the next one.
		player.stop();
		Host.await(() -> host.activity.events.contains("playing " + second));
		// exit is reported before the playing item's stop, and it finishes the activity, so
		// getNextFile returns false from then on.
		player.exit(true);
		Host.await(() -> host.activity.events.size() == 5);
		assertEquals(Arrays.asList("playing " + first, "stopped", "playing " + second, "exit", "stopped"),
				host.activity.events);
		assertTrue(host.activity.isFinishing());
		// A second exit adds no events.
		player.exit(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, host.activity.events.size());
	}

	@Test
	public void rendersOnTheViewsOwnThreadWhileTheSurfaceLives() throws Exception {
		host = new Host(Host.wav(dir.getRoot(), "a.wav", 8, 1, 8000, 3)).play();
		Host.await(() -> host.activity.getPlayer().isPlaying());
		// The renderer logged the 640 × 360 size from Host.play, which reaches it through
		// onSurfaceChanged on the render thread.
		assertTrue(ShadowLog.getLogsForTag("HnRenderer").stream().anyMatch(log -> log.msg.equals("Surface size-->w:640, h:360")));
		assertEquals(1, HnRenderer.getInstance().getRenderStatus());
		host.end();
		host = null;
		// After end no thread named GLThread remains, and the render status is back to 0.
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("GLThread")));
		assertEquals(0, HnRenderer.getInstance().getRenderStatus());
	}

	@Test
	public void feedsAudioToTheOpenOutputOnly() throws Exception {
		List<byte[]> fed = new ArrayList<>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
			// Keeps only 3-byte writes, the size that the test's own audioTrack calls pass.
			if (bytes.length == 3) fed.add(bytes);
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			host = new Host(Host.wav(dir.getRoot(), "a.wav", 16, 1, 8000, 2));
			// The second argument is the byte count, so 3 of the 4 bytes are passed; this write
			// comes before play and never reaches the track.
			PlayUtil.audioTrack(new byte[] { 7, 7, 7, 7 }, 3);
			host.play();
			Host.await(() -> host.activity.getPlayer().isPlaying());
			PlayUtil.videoTrack(new byte[16], 16);
			PlayUtil.audioTrack(new byte[] { 9, 8, 7, 6 }, 3);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
		assertEquals(1, fed.size());
		// Only the write made while playing arrives, cut to its count of 3.
		assertArrayEquals(new byte[] { 9, 8, 7 }, fed.get(0));
	}

	@Test
	public void passesUserEventsAbove1000ToTheHost() {
		host = new Host();
		// 1000 itself is not passed on; only types above it reach the host, here 1001 with an
		// extra argument of 7.
		PlayUtil.notify(1000);
		PlayUtil.notify(1001, 7);
		// Events can also be sent through the player's event object, and they reach the host the
		// same way.
		host.activity.getPlayer().getEvent().sendMessage(2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("user 1001", "user 2000"), host.activity.events);
	}
}
