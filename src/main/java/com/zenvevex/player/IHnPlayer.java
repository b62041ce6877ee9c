package com.zenvevex.player;

import android.content.Context;

/**
 * 点播播放器的主要接口
 */
public interface IHnPlayer {

    // get the hnplayer with getView()
	public HnPlayer getPlayer();
	// play next file and playlist
	boolean getNextFile();
	// get current and parameter;
	String current();
	/**
	 * When getNextFile returns true, current and parameters are passed to PlayerOK as the URL and
	 * its parameter string.
	 */
	String parameters();
	// is finishing happened;
	boolean isFinishing();
	// get context from user;
	Context getBaseContext();

}
