/*
 * Drives a GLSurfaceView.Renderer from a plain SurfaceView. surfaceCreated starts a RenderThread,
 * surfaceChanged passes the size to it, and surfaceDestroyed asks it to finish, so setRenderer
 * must come before the surface exists and surfaceChanged must follow surfaceCreated. The thread
 * owns every EGL object. It sets up the display, an ES 2 context and a window surface, and lends
 * the display and surface to the renderer so swapBuffers can reach them. It then loops frames
 * until told to stop, and tears everything down in reverse order.
 */
package com.player.ui;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

/**
 * A SurfaceView that runs its renderer on a thread of its own, the way GLSurfaceView's continuous
 * mode does: while the surface lives, the thread holds an OpenGL ES 2 context on it and calls
 * onDrawFrame and swaps, again and again. The GL10 and EGLConfig arguments are null.
 */
public class SurfaceView extends android.view.SurfaceView implements SurfaceHolder.Callback {

	public abstract static class BaseRenderer implements GLSurfaceView.Renderer {
		/**
		 * Written only by the render thread and volatile, so a swapBuffers call on any thread sees
		 * the latest values.
		 */
		private volatile EGLDisplay display = EGL14.EGL_NO_DISPLAY;
		private volatile EGLSurface surface = EGL14.EGL_NO_SURFACE;

		// Swaps the view's EGL surface; false when there is none or the swap fails.
		public boolean swapBuffers() {
			return surface != EGL14.EGL_NO_SURFACE && EGL14.eglSwapBuffers(display, surface);
		}
	}

	private BaseRenderer renderer;
	private RenderThread renderThread;

	public SurfaceView(Context context) {
		super(context);
	}

	public void setRenderer(BaseRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new thread for each surface life, so each creation gets fresh EGL objects.
		renderThread = new RenderThread(holder, renderer);
		renderThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		renderThread.setSize(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The loop ends after the current frame; the UI thread does not wait for a playing item.
		renderThread.finish();
		renderThread = null;
	}

	private static final class RenderThread extends Thread {
		private final SurfaceHolder holder;
		private final BaseRenderer renderer;
		private int width;
		private int height;
		private boolean sizeChanged;
		/**
		 * Width, height, sizeChanged and running are guarded by this thread object's monitor.
		 */
		private boolean running = true;

		RenderThread(SurfaceHolder holder, BaseRenderer renderer) {
			super("GLThread");
			this.holder = holder;
			this.renderer = renderer;
		}

		synchronized void setSize(int width, int height) {
			this.width = width;
			this.height = height;
			sizeChanged = true;
			// Wakes nextFrame if it is still waiting for a first non-zero size.
			notifyAll();
		}

		synchronized void finish() {
			running = false;
			// Wakes a waiting nextFrame so it returns false at once instead of waiting for a size.
			notifyAll();
		}

		@Override
		public void run() {
			EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
			int[] version = new int[2];
			// The major version goes into version[0] and the minor into version[1].
			EGL14.eglInitialize(display, version, 0, version, 1);
			int[] configAttribs = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
					EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			// Asks for at most one config with 8-bit red, green and blue that can render ES 2, and
			// the first match is used for both context and surface.
			EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, new int[1], 0);
			int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
			EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
			EGLSurface surface = EGL14.eglCreateWindowSurface(display, configs[0], holder,
					new int[] { EGL14.EGL_NONE }, 0);
			// Binds the context to this thread, so every GL call in the renderer's callbacks has
			// to run on this thread.
			EGL14.eglMakeCurrent(display, surface, surface, context);
			renderer.display = display;
			renderer.surface = surface;
			// Called once per surface life, before any size is known.
			renderer.onSurfaceCreated(null, null);
			// nextFrame blocks until a size is known and calls onSurfaceChanged whenever the size
			// has changed, so each frame is drawn at the latest size.
			while (nextFrame()) {
				renderer.onDrawFrame(null);
				renderer.swapBuffers();
			}
			// Cleared before the EGL objects are destroyed, so a later swapBuffers returns false
			// instead of using a destroyed surface.
			renderer.display = EGL14.EGL_NO_DISPLAY;
			renderer.surface = EGL14.EGL_NO_SURFACE;
			// Unbinds the context before destroying it, then frees the surface and context and
			// ends the display connection.
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(display, surface);
			EGL14.eglDestroyContext(display, context);
			EGL14.eglTerminate(display);
		}

		// Waits for a size, hands a new one to the renderer, and answers whether the surface lives.
		private boolean nextFrame() {
			int w;
			int h;
			synchronized (this) {
				// A zero width or height means no usable size yet; before the first surfaceChanged
				// both are 0, so the thread sleeps here.
				while (running && (width == 0 || height == 0)) {
					try {
						wait();
					} catch (InterruptedException e) {
						return false;
					}
				}
				if (!running) return false;
				// The size is the same as on the last frame, so the frame is drawn without calling
				// onSurfaceChanged.
				if (!sizeChanged) return true;
				sizeChanged = false;
				// Copied under the lock so onSurfaceChanged runs outside it, and setSize or finish
				// never wait on the renderer.
				w = width;
				h = height;
			}
			renderer.onSurfaceChanged(null, w, h);
			return true;
		}
	}
}
