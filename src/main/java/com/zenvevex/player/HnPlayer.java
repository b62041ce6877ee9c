/*
 * Builds a video player on an Activity that must implement both IHnPlayer and IHnPlayEvent. The
 * constructor registers the activity with PlayUtil, takes the renderer and event handler that
 * PlayUtil then holds, and inserts a GL SurfaceView behind the VideoView's other content. Playback
 * control goes partly through native methods on this class and partly through PlayUtil's static
 * native calls. play and pause both call the same PlayerPause, and each is guarded by isPlaying so
 * that it acts only in the opposite state. Progress reports that arrive through
 * PlayUtil.playedDuration are moved onto the UI thread before they reach the VideoView.
 */
package com.zenvevex.player;

import android.app.Activity;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.player.ui.SurfaceView;
import com.player.ui.VideoView;

public class HnPlayer {
	public static final int PLAY_FLAG_FILE = 0;// 本地文件
	public static final int PLAY_FLAG_STREAMING = 1;// 在线流
	public static final int PLAY_FLAG_MICRO = 2;// USB摄像头流
	public static final int PLAY_FLAG_BUFFER = 3 ; // 本地音视频流数据
	// PLAYER STATUS
	public static final int PLAY_STATUS_INIT = 0;
	/**
	 * Status codes as returned by getPlayStatus.
	 */
	public static final int PLAY_STATUS_PREPARE = 100;
	public static final int PLAY_STATUS_PAUSEING = 101;
	public static final int PLAY_STATUS_OPENING = 102;
	public static final int PLAY_STATUS_PLAYING = 103;
	public static final int PLAY_STATUS_STOP = 104;
	public static final int PLAY_STATUS_STOPPED = 105;
	public static final int PLAY_STATUS_EXIT = 106;
	/**
	 * Event codes are the msg.what values that PlayEvent dispatches; codes above 1000 are passed
	 * to onUserEvent instead.
	 */
	public static final int PLAY_EVENT_INIT = 200;
	public static final int PLAY_EVENT_NOTFOUND = 201;
	public static final int PLAY_EVENT_ERROR = 202;
	public static final int PLAY_EVENT_OPEN = 203;
	public static final int PLAY_EVENT_PLAY = 204;
	public static final int PLAY_EVENT_EOF = 205;
	public static final int PLAY_EVENT_STOP = 206;
	public static final int PLAY_EVENT_STOPPED = 207;
	public static final int PLAY_EVENT_EXIT = 208;
	public static final int PLAY_EVENT_PHOTOGRAPH_FINISH = 209;
	public static final int PLAY_EVENT_PHOTOGRAPH_FAIL = 210;
	public static final int PLAY_EVENT_FULLSCREEN = 211;
	public static final int PLAY_EVENT_HIDECONTROLBAR = 212;
	public static final int PLAY_EVENT_SHOWCONTROLBAR = 213;

	private final HnRenderer renderer;
	private final PlayEvent event;
	private final IHnPlayer hostPlayer;
	private final IHnPlayEvent eventListener;
	private final VideoView view;
	private SurfaceView surfaceView;
	private final Activity activity;
	private SurfaceHolder surfaceHolder;

	// 构造函数
	public HnPlayer(Activity activity, int resID){
		// The found view is taken as a VideoView, so an id that names another view type fails with
		// ClassCastException.
		this(activity,activity.findViewById(resID));
	}

	public HnPlayer(Activity activity, VideoView view){
		// Both casts throw ClassCastException unless the activity implements IHnPlayer and
		// IHnPlayEvent.
		hostPlayer = (IHnPlayer) activity;
		eventListener = (IHnPlayEvent) activity;
		// build must run before the getters below, since it creates the renderer and handler they
		// return; setPlayer replaces any earlier HnPlayer that PlayUtil held.
		PlayUtil.build(hostPlayer,eventListener);
		PlayUtil.setPlayer(this);
		this.activity = activity;
		this.renderer = PlayUtil.getRenderer();
		this.event = (PlayEvent) PlayUtil.getHandler();
		this.view = view;
		this.view.setPlayer(this);
		//显示视频播放画面
		ViewGroup videoPanel = this.view.getVideoPanel();
		surfaceView = new SurfaceView(activity);
		surfaceView.setRenderer(renderer);
		// Direct OpenGL ES to use supplied
		// renderer
		surfaceHolder = surfaceView.getHolder();
		// Register our interest in hearing about
		// changes to our surface
		surfaceHolder.addCallback(surfaceView);
		surfaceHolder.setType(
				SurfaceHolder.SURFACE_TYPE_GPU);
		// Set the focusable mode so the the
		// surface view will respond to button and
		// key presses
		surfaceView.setFocusable(true);
		surfaceView.requestFocus();
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // 将SurfaceView的拉伸模式设置为自适应
        layoutParams.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(layoutParams);
        // Index 0 makes the surface the first child, so it is drawn behind the panel's later
        // children.
        videoPanel.addView(surfaceView, 0);
	}
	/**
	 * 针对调用Native函数的Statemach/Event类的封装实现
	 */

	public native boolean isPlaying();

	/**
	 * Native methods resolve against the libraries loaded by PlayUtil.LoadNativeLibraries; calling
	 * them before that throws UnsatisfiedLinkError.
	 */
	public native void stop();

	public native void setPlayLoop(int playLoop);

	public native void setPosition(int position);

	public native int getPosition();

	public native int getDuration();
	// 播放状态
	public native int getPlayStatus();
	public native void clearScreen();
	public native void photograph();
	public native void resize(int width, int height);

    // 用于更新直播控件的播放进度
    public void playedDuration(final long now, final long duration) {
    	// Posted with runOnUiThread so any thread may report progress while the VideoView is only
    	// touched on the UI thread.
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setPlayedDuration(now, duration);
			}
		});
    }
	// get player view
	public VideoView getView(){ return view;}
	// get event view
	public PlayEvent getEvent(){ return event;}

	// play start/resume;
	public void play(){ if(!isPlaying()){PlayUtil.PlayerPause();}}
	// pause and play startup
	public void pause(){ if(isPlaying()){PlayUtil.PlayerPause();}}
    // exit player and finish the player
	public void exit(final boolean isFinish){
		// Returns at once if the activity is already finishing; otherwise native exit runs before
		// nativeQuit, and the activity finishes only when isFinish is true.
		if (activity.isFinishing()) return;
		PlayUtil.PlayerExit();
		PlayUtil.nativeQuit();
		if(isFinish) activity.finish();
	}
	public void redraw(){clearScreen();}
	/**
	 * Exits without finishing the activity.
	 */
	public void exit(){exit(false);}
	
	// Create our player instance.
    public static HnPlayer createNew(Activity mainActivity, VideoView v) {
      return new HnPlayer(mainActivity, v);
    }
}
