/*
 * Runs runnables 33 ms later through one shared static handler, which runs a message's runnable
 * only when its what is 1000 and its obj is non-null.
 */
package com.player.ui;

import android.os.Handler;
import android.os.Message;

final class MainThreadPoster {

	/**
	 * A Handler built with no looper binds to the looper of the thread that first loads this
	 * class.
	 */
	private static final Handler handler = new PosterHandler();

	private static final class PosterHandler extends Handler {

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				if (msg.obj != null)
					((Runnable) msg.obj).run();
				break;
			default:
				break;
			}
		}
	}

	// Runs the runnable on the handler's thread after a 33 ms delay.
	public static void postToMain(Runnable runnable) {
		Message localMessage = new Message();
		localMessage.what = 1000;
		localMessage.obj = runnable;
		handler.sendMessageDelayed(localMessage, 33L);
	}
}
