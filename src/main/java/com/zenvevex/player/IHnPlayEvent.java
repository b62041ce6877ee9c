/*
 * Callbacks that PlayEvent's handleMessage invokes for the player event codes it dispatches.
 */
package com.zenvevex.player;

import android.os.Message;

/**
 * 播放事件回调接口
 */
public interface IHnPlayEvent{
	void onPlayStop();

	void onPlayExit();

	void onPlayError(int err);

	void onPlaying();

	void onPhotograph(boolean success);

	void onUserEvent(int type, Message msg);
}
