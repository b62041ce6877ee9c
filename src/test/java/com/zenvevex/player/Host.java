/*
 * Starts ExampleActivity with the given paths and plays, under Robolectric, the part the window
 * system plays for its SurfaceView. play fakes the surface's creation and a size change through
 * the shadow's fake holder, which starts the render thread. end destroys the surface, stops the
 * player and joins the thread by name, so no render thread outlives a test. await pumps the main
 * looper while polling a condition, and wav writes the audio the tests play.
 */
package com.zenvevex.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.player.ui.SurfaceView;
import com.zenvevex.player.example.ExampleActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** The host's part in a run under Robolectric: WAV files, the surface's life and the main looper. */
final class Host {
	final ExampleActivity activity;
	private final ShadowSurfaceView.FakeSurfaceHolder holder;
	/**
	 * True between play and end, so end runs its teardown at most once.
	 */
	private boolean surface;

	Host(String... paths) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
				.putExtra(ExampleActivity.EXTRA_PATHS, paths);
		activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
		// The SurfaceView is child 0 of the video panel.
		SurfaceView view = (SurfaceView) activity.videoView.getVideoPanel().getChildAt(0);
		holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
	}

	/** Creates the surface at 640 x 360, which starts the render thread and so the playing. */
	Host play() {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		// A non-zero size lets the render thread leave its wait in nextFrame and start drawing.
		holder.emitSurfaceChanged(0, 640, 360);
		surface = true;
		return this;
	}

	/** Ends the surface and the item, and waits for the render thread to end. */
	void end() throws InterruptedException {
		if (!surface) return;
		surface = false;
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
		// surfaceDestroyed does not wait for the thread, so the item is stopped here and the
		// thread is joined below.
		activity.getPlayer().stop();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Found by the name RenderThread gives itself; each join waits at most 5 s.
			if (thread.getName().equals("GLThread")) thread.join(5000);
		}
		// Runs the callbacks posted while ending, so they reach the host before the next test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs the posted callbacks that can make the condition true; the 10 ms
			// sleep gives the worker threads time to run.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			// Fails the test once 10 s have passed without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Writes a PCM WAV file whose samples count up, wrapping at the sample size. */
	static String wav(File dir, String name, int bits, int channels, int rate, double seconds) throws IOException {
		File file = new File(dir, name);
		// The data size in bytes: 16 bits, 2 channels, 8000 Hz and 2.2 s give 17600 frames × 2 × 2
		// = 70400.
		int bytes = (int) (rate * seconds) * channels * bits / 8;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			// The RIFF/WAVE header is little-endian while DataOutputStream writes big-endian,
			// hence every reverseBytes.
			out.writeBytes("RIFF");
			// The RIFF size counts all bytes after this field: 4 for WAVE, 24 for the fmt chunk
			// and 8 for the data header, 36 in all, plus the data.
			out.writeInt(Integer.reverseBytes(36 + bytes));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			// Format 1 is PCM; after it come the channels, the rate, the byte rate, the block
			// align and the bits per sample.
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) channels));
			out.writeInt(Integer.reverseBytes(rate));
			out.writeInt(Integer.reverseBytes(rate * channels * bits / 8));
			out.writeShort(Short.reverseBytes((short) (channels * bits / 8)));
			out.writeShort(Short.reverseBytes((short) bits));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(bytes));
			// Each byte is its own index cut to 8 bits, so the data starts 0, 1, 2, 3 and wraps
			// after 255.
			for (int i = 0; i < bytes; i++) out.write(i);
		}
		return file.getPath();
	}
}
