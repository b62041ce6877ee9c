/*
 * Handler that turns player event codes into IHnPlayEvent callbacks and VideoView actions.
 * PlayUtil.build creates it, and its notify and sendMessage methods queue codes for handleMessage
 * on the Looper of the creating thread.
 */
package com.zenvevex.player;

import android.os.Handler;
import android.os.Message;

public class PlayEvent extends Handler {
	private final IHnPlayEvent listener;
	private final IHnPlayer player;
	
	public PlayEvent(IHnPlayEvent listener, IHnPlayer player) {
		this.listener = listener;
		this.player = player;
	}

	public IHnPlayEvent getEvent(){ return listener; }
	public HnPlayer getPlayer(){ return player.getPlayer();}
    @Override
	public void handleMessage(Message msg) {
		// An interrupted thread skips all dispatch, though the base handler still sees the
		// message.
		if(!Thread.currentThread().isInterrupted()) {
			System.out.println("RECEIVE MSG:" + msg.what);
	        HnPlayer player = getPlayer();
			switch (msg.what) {
				case HnPlayer.PLAY_EVENT_INIT:
					break;
				case HnPlayer.PLAY_EVENT_STOP:
					break;
				case HnPlayer.PLAY_EVENT_STOPPED:
					listener.onPlayStop();
					break;
				case HnPlayer.PLAY_EVENT_NOTFOUND:
				case HnPlayer.PLAY_EVENT_ERROR:
					listener.onPlayError(msg.what);
					break;
				case HnPlayer.PLAY_EVENT_PLAY:
					listener.onPlaying();
					player.getView().updatePlayer();// 开始播放
					break;
				case HnPlayer.PLAY_EVENT_EOF:
					break;
				case HnPlayer.PLAY_EVENT_EXIT:
					listener.onPlayExit();
					break;
				case HnPlayer.PLAY_EVENT_PHOTOGRAPH_FINISH:
				case HnPlayer.PLAY_EVENT_PHOTOGRAPH_FAIL:
					// One callback covers both outcomes: success is true only for
					// PHOTOGRAPH_FINISH.
					listener.onPhotograph(msg.what==HnPlayer.PLAY_EVENT_PHOTOGRAPH_FINISH);
					break;
				case HnPlayer.PLAY_EVENT_FULLSCREEN:
					player.getView().toggleFullScreen();
					break;
				case HnPlayer.PLAY_EVENT_HIDECONTROLBAR:
					player.getView().hideControlBar();
					break;
				case HnPlayer.PLAY_EVENT_SHOWCONTROLBAR:
					player.getView().showControlBar();
					break;
			}
			// Codes above 1000 fall through the switch unmatched and reach the listener as user
			// events, together with the whole message.
			if(msg.what>1000){
				listener.onUserEvent(msg.what, msg);
			}
		}
		super.handleMessage(msg);
	}
	
	public void notify(int what, int arg0) {
        Message msg = obtainMessage();
        msg.what=what;
        msg.obj=null;
        // The value travels in arg1, and obj stays null.
        msg.arg1=arg0;
        sendMessage(msg);
    }
	
	public void notify(int what, int arg0, long delay) {
        Message msg = obtainMessage();
        msg.what=what;
        msg.obj=null;
        msg.arg1=arg0;
        sendMessageDelayed(msg, delay);
    }
	
	public void sendMessage(int what) {
		sendEmptyMessage(what);
	}
    
    public void sendMessage(int what, long delay) {
    	// Dropping pending messages with the same code first means repeated calls within the delay
    	// leave only the last one to fire.
    	removeMessages(what);
		sendEmptyMessageDelayed(what, delay);
	}
}
