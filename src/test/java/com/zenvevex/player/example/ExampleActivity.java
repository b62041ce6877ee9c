/*
 * Host for the player in tests. It builds a vertical layout with the VideoView on top and a row
 * holding the photo button and the loop switch, then creates the HnPlayer on it. The player pulls
 * work from the host: getNextFile advances through the intent's paths, and current and parameters
 * describe that item. The player's callbacks append to events, and the photo button is enabled
 * only between playing and stop. Full screen hides the button row.
 */
package com.zenvevex.player.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.player.ui.CircularButton;
import com.player.ui.SwitchButton;
import com.player.ui.VideoView;
import com.zenvevex.player.HnPlayer;
import com.zenvevex.player.IHnPlayEvent;
import com.zenvevex.player.IHnPlayer;
import com.zenvevex.player.PlayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The example host: plays the paths given in its intent one after another in a VideoView, with a
 * button that takes a photograph while an item plays and a switch that loops the item.
 */
public class ExampleActivity extends Activity implements IHnPlayer, IHnPlayEvent {
	public static final String EXTRA_PATHS = "paths";

	/** What the player's events told the host, in order. */
	public final List<String> events = new ArrayList<>();
	public VideoView videoView;
	public CircularButton photoButton;
	public SwitchButton loopSwitch;
	private HnPlayer player;
	private String[] paths;
	private int next;
	private String current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded before the player is created below.
		PlayUtil.LoadNativeLibraries();
		paths = getIntent().getStringArrayExtra(EXTRA_PATHS);
		// No extra means an empty queue, so getNextFile returns false at once.
		if (paths == null) paths = new String[0];

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		videoView = new VideoView(this, null, 0);
		// Height 0 with weight 1 gives the video all the height the button row leaves.
		root.addView(videoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		final LinearLayout buttons = new LinearLayout(this);
		photoButton = new CircularButton(this);
		photoButton.setText("PHOTO");
		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				player.photograph();
			}
		});
		buttons.addView(photoButton);
		loopSwitch = new SwitchButton(this);
		// 1 turns looping on and 0 turns it off.
		loopSwitch.setOnCheckedChangeListener((button, checked) -> player.setPlayLoop(checked ? 1 : 0));
		buttons.addView(loopSwitch);
		root.addView(buttons);
		setContentView(root);

		videoView.setOnFullScreen(() -> {
			buttons.setVisibility(videoView.isFullScreen() ? View.GONE : View.VISIBLE);
			events.add("fullscreen " + videoView.isFullScreen());
		});
		videoView.setOnClickEvent(new VideoView.OnClickEvent() {
			public void onSingleClick(View v) {
				events.add("single click");
			}

			public void onDoubleClick(View v) {
				events.add("double click");
			}
		});
		// Created last; the button and switch listeners use player only when clicked, and by then
		// it is set.
		player = HnPlayer.createNew(this, videoView);
	}

	@Override
	public HnPlayer getPlayer() {
		return player;
	}

	@Override
	public boolean getNextFile() {
		// Once the activity is finishing no further item is handed out, which ends the queue on
		// exit.
		if (isFinishing() || next >= paths.length) return false;
		// Moves the index past the item, so each path is given out once.
		current = paths[next++];
		return true;
	}

	@Override
	public String current() {
		return current;
	}

	@Override
	public String parameters() {
		// Every item is played as a file.
		return "flag=" + HnPlayer.PLAY_FLAG_FILE;
	}

	@Override
	public void onPlaying() {
		events.add("playing " + current);
		// Photographs are possible only while an item plays.
		photoButton.setEnabled(true);
	}

	@Override
	public void onPlayStop() {
		events.add("stopped");
		photoButton.setEnabled(false);
	}

	@Override
	public void onPlayExit() {
		events.add("exit");
	}

	@Override
	public void onPlayError(int err) {
		events.add("error " + err);
	}

	@Override
	public void onPhotograph(boolean success) {
		events.add("photograph " + success);
	}

	@Override
	public void onUserEvent(int type, Message msg) {
		events.add("user " + type);
	}
}
