/*
 * Singleton GL renderer whose callbacks drive the native player. Surface size changes go to
 * PlayerResize, and onDrawFrame runs init, opens the host's current item with its parameters when
 * getNextFile is true, and then calls PlayerDone.
 */
package com.zenvevex.player;

import android.util.Log;

import com.player.ui.SurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 播放器中封装一个OPENGLES的Wrapper
 */
public final class HnRenderer extends SurfaceView.BaseRenderer {
	private final IHnPlayer hostPlayer;
	private static HnRenderer instance;
	
	public static HnRenderer create(IHnPlayer hostPlayer){
		// Each create replaces the shared instance; getInstance returns null until create has run.
		instance= new HnRenderer(hostPlayer);
		return instance;
	}
	public static HnRenderer getInstance(){
		return instance;
	}
    private HnRenderer(IHnPlayer hostPlayer) {
    	Log.v("HnRenderer", "DemoRenderer instance created:");
        this.hostPlayer = hostPlayer;
    }
    
    @Override
    public final void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.v("HnRenderer", "Surface Created");
    }
    
    @Override
	public final void onSurfaceChanged(GL10 gl, int w, int h) {
    	Log.v("HnRenderer", "OnSurfaceChanged");
        Log.v("HnRenderer", "Surface size-->w:" + w + ", h:" + h);
        PlayUtil.PlayerResize(w, h);
    }
    
    // 播放入口
    @Override
    public final void onDrawFrame(GL10 gl) {
    	Log.v("HnRenderer", "Inside on DrawFrame");
    	// init runs on every frame call, before the next item is checked.
    	PlayUtil.init();
    	if(hostPlayer.getNextFile()) PlayUtil.PlayerOK(hostPlayer.current(),hostPlayer.parameters());
    	// finished ok and exit player
    	Log.v("HnRenderer", "MainThread Exit..");
    	PlayUtil.PlayerDone();
    	Log.e("HnRenderer", "Player Close.");
    }
    public final int getRenderStatus(){
    	// Returns 1 when the buffer swap succeeds and 0 otherwise; PlayUtil.flipBuffers reaches it
    	// through getInstance.
    	return super.swapBuffers()?1:0;
    }
}
