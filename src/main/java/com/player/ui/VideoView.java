/*
 * Builds a video player view entirely in code. A black panel lies beneath a transparent touch
 * overlay, and the overlay holds a centred column and a bottom control bar. The column holds a
 * loading spinner with text, an error text and a large play button; the bar holds play/pause,
 * elapsed time, a seek bar, the duration and a full-screen toggle. Button images are
 * pressed/normal state drawables from the resource loader, and four of them are cached by key for
 * swapping. setPlayer must come before any control is used, since the click and seek listeners,
 * showControlBar and updatePlayer all call the player. The player reports back through
 * updatePlayer and setPlayedDuration.
 */
package com.player.ui;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvevex.player.HnPlayer;

import java.util.Locale;

public final class VideoView extends FrameLayout {

	public interface OnFullScreen {
		void onFullScreen();
	}

	public interface OnClickEvent {
		void onSingleClick(View v);

		void onDoubleClick(View v);
	}

	private final Context context;
	private final LocalizedLabels stringLoader;
	private final ResourceUtil drawableLoader;
	/**
	 * Keys are fixed: 0 pause, 1 play, 2 enter full screen and 3 exit full screen; the click
	 * handlers swap button images from here.
	 */
	private final SparseArray<Drawable> drawableCache;
	/**
	 * Null until setPlayer is called.
	 */
	private HnPlayer player;

	/**
	 * Added first, so it is drawn beneath the touch overlay; getVideoPanel returns it.
	 */
	private RelativeLayout videoPanel;
	private ClickDetectLayout touchOverlay;
	private LinearLayout loadingLayout;
	private LinearLayout controlBar;
	private TextView positionText;
	private TextView durationText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton fullScreenButton;
	private ImageButton playOverlayButton;

	/**
	 * Flipped only by toggleFullScreen. It picks the full-screen icon and is reported by
	 * isFullScreen; this view does not resize itself.
	 */
	private boolean fullScreen;

	private OnFullScreen fullScreenListener;

	public final void setOnFullScreen(OnFullScreen onFullScreen) {
		this.fullScreenListener = onFullScreen;
	}
	
	public final void setOnClickEvent(OnClickEvent onClickEvent){
		// The overlay is created in the constructor, so this can be called before setPlayer.
		this.touchOverlay.setClickListener(onClickEvent);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.drawableLoader = ResourceUtil.getInstance(this.context);
		// The initial capacity matches the four keys filled below.
		this.drawableCache = new SparseArray<>(4);
		this.stringLoader = LocalizedLabels.getInstance(this.context);
		this.drawableCache
				.put(0,
						this.drawableLoader
								.createStateDrawable(
										this.context,
										new String[] {
												"/res/drawable/video_pause_n.png",
												"/res/drawable/video_pause_p.png" }));
		this.drawableCache
				.put(1,
						this.drawableLoader
								.createStateDrawable(
										this.context,
										new String[] {
												"/res/drawable/video_play_n.png",
												"/res/drawable/video_play_p.png" }));
		this.drawableCache
				.put(2,
						this.drawableLoader
								.createStateDrawable(
										this.context,
										new String[] {
												"/res/drawable/video_enter_fullscreen_n.png",
												"/res/drawable/video_enter_fullscreen_p.png" }));
		this.drawableCache
				.put(3,
						this.drawableLoader
								.createStateDrawable(
										this.context,
										new String[] {
												"/res/drawable/video_exit_fullscreen_n.png",
												"/res/drawable/video_exit_fullscreen_p.png" }));
		this.fullScreen = false;
		setBackgroundColor(0x80333333);
		this.videoPanel = new RelativeLayout(this.context);

		{
			this.videoPanel.setLayoutParams(new LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			this.videoPanel.setPadding(0, 0, 0, 0);
			this.videoPanel.setBackgroundColor(Color.BLACK);
		}

		// Add order sets the stacking, so the overlay added next is drawn above the panel.
		addView(this.videoPanel);

		this.touchOverlay = new ClickDetectLayout(this.context);

		{
			this.touchOverlay.setLayoutParams(new LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			this.touchOverlay.setPadding(0, 0, 0, 0);
			this.touchOverlay.setBackgroundColor(Color.TRANSPARENT);
		}

		addView(this.touchOverlay);

		LinearLayout overlayRoot = addOverlayRootLayout();
		// The column shows, top to bottom, the loading layout, the error text and the play overlay
		// button.
		overlayRoot.addView(addLoadingLayout());
		overlayRoot.addView(addErrorTextView());
		addPlayOverlayButton(overlayRoot);
		this.touchOverlay.addView(overlayRoot);

		LinearLayout controlBar = addControlBar();
		// The bar starts hidden, and showControlBar reveals it.
		controlBar.setVisibility(View.GONE);
		Log.d("VideoView", "addControlBar");
		this.touchOverlay.addView(controlBar);
		Log.d("VideoView", "VideoView INIT!");
	}

	private int dpToPx(float dpValue) {
		float scale = getContext().getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 60 dp at density 1.5 gives 90.5, which truncates to 90.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Builds the centred column but does not attach it; the constructor fills it and adds it to
	 * the overlay.
	 */
	private LinearLayout addOverlayRootLayout() {
		RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		LinearLayout localLinearLayout = new LinearLayout(this.context);
		localLinearLayout.setLayoutParams(localLayoutParams);
		localLinearLayout
				.setOrientation(LinearLayout.VERTICAL);
		localLinearLayout.setGravity(Gravity.CENTER);
		localLinearLayout.setVisibility(View.VISIBLE);
		return localLinearLayout;
	}

	/**
	 * The loading layout starts visible, and updatePlayer hides it once the player reports the
	 * playing status.
	 */
	private LinearLayout addLoadingLayout() {
		LinearLayout.LayoutParams localLayoutParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		localLayoutParams1.gravity = Gravity.CENTER;

		this.loadingLayout = new LinearLayout(this.context);

		{
			this.loadingLayout.setLayoutParams(localLayoutParams1);
			this.loadingLayout.setOrientation(LinearLayout.VERTICAL);
			this.loadingLayout.setGravity(Gravity.CENTER);
			this.loadingLayout.setVisibility(View.VISIBLE);
		}

		int spinnerWidth = dpToPx(60.0F);
		LinearLayout.LayoutParams localLayoutParams2 = new LinearLayout.LayoutParams(spinnerWidth,
				spinnerWidth);
		localLayoutParams2.gravity = Gravity.CENTER;
		ProgressBar spinnerView = new ProgressBar(this.context, null,
				android.R.attr.progressBarStyleLarge);
		spinnerView.setLayoutParams(localLayoutParams2);
		spinnerView.setBackgroundColor(Color.TRANSPARENT);
		Drawable localDrawable = this.drawableLoader.getDrawable(
				"/res/drawable/spinner_48_inner_holo.png");
		// The loaded image replaces the platform spinner, wrapped by SpinnerDrawableFactory.
		spinnerView.setIndeterminateDrawable(SpinnerDrawableFactory
				.create(this.context, localDrawable));
		this.loadingLayout.addView(spinnerView);
		int padding = dpToPx(1.0F);
		LinearLayout.LayoutParams localLayoutParams4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TextView connectionText = new TextView(this.context);
		connectionText.setLayoutParams(localLayoutParams4);
		connectionText.setPadding(padding, padding, padding, padding);
		connectionText.setTextColor(-922746881);
		connectionText.setTextSize(15.0F);
		connectionText.setText(this.stringLoader.getLabel("video_connection"));
		this.loadingLayout.addView(connectionText);

		return this.loadingLayout;
	}

	private TextView addErrorTextView() {
		LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		localLayoutParams.gravity = Gravity.CENTER;
		ErrorTextView localErrorTextView = new ErrorTextView(this.context);
		localErrorTextView.setLayoutParams(localLayoutParams);
		localErrorTextView.setText(this.stringLoader.getLabel("video_error"));
		localErrorTextView.setVisibility(View.GONE);
		return localErrorTextView;
	}

	/**
	 * The large button starts hidden and appears when the bar's play button pauses playback.
	 */
	private void addPlayOverlayButton(LinearLayout parent) {
		LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int margin = dpToPx(2.0F);
		localLayoutParams.setMargins(margin, margin, margin,
				margin);
		this.playOverlayButton = new ImageButton(this.context, null,
				android.R.attr.imageButtonStyle);
		this.playOverlayButton.setContentDescription("PLAY");
		this.playOverlayButton.setPadding(0, 0, 0, 0);
		this.playOverlayButton
				.setImageDrawable(this.drawableLoader.createStateDrawable(
						this.context,
						new String[] {
								"/res/drawable/video_fullscreen_pause_n.png",
								"/res/drawable/video_fullscreen_pause_p.png" },
						320));
		this.playOverlayButton.setScaleType(ImageView.ScaleType.CENTER);
		this.playOverlayButton.setBackgroundColor(Color.TRANSPARENT);
		this.playOverlayButton.setVisibility(View.GONE);
		parent.addView(this.playOverlayButton,localLayoutParams);
		this.playOverlayButton.setOnClickListener(new View.OnClickListener() {
			// Resumes playback, hides this button and sets the bar's button to the pause icon,
			// matching the bar button's own playing branch.
			public void onClick(View v) {
				VideoView.this.playButton
						.setImageDrawable(VideoView.this.drawableCache
								.get(0));
				VideoView.this.player.play();
				VideoView.this.playOverlayButton.setVisibility(GONE);
			}
		});
	}

	private LinearLayout addControlBar() {
		int height = dpToPx(60F);
		RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		// The bar spans the full width at a fixed 60 dp height.
		localLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		int padding = dpToPx(8.0F);
		this.controlBar = new LinearLayout(this.context);
		this.controlBar.setPadding(padding, padding, padding, padding);
		this.controlBar.setLayoutParams(localLayoutParams1);
		this.controlBar.setBackgroundDrawable(drawableLoader
				.loadXmlDrawable(context, "assets/control_bar_bg.xml"));

		// The children sit left to right in add order: play button, time and seek
		// area, then the full-screen button.
		this.controlBar.setOrientation(LinearLayout.HORIZONTAL);
		this.controlBar.setGravity(Gravity.CENTER);
		this.controlBar.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams localLayoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int margin = dpToPx(2.0F);
		localLayoutParams2.setMargins(margin, margin, margin,
				margin);
		// The button starts with freshly built pause images, so playback is taken as running until
		// a click changes it.
		this.playButton = new ImageButton(this.context, null,
				android.R.attr.imageButtonStyle);
		this.playButton.setPadding(0, 0, 0, 0);
		this.playButton.setScaleType(ImageView.ScaleType.CENTER);
		this.playButton.setContentDescription("PLAY");
		this.playButton
				.setImageDrawable(this.drawableLoader.createStateDrawable(
						this.context,
						new String[] { "/res/drawable/video_pause_n.png",
								"/res/drawable/video_pause_p.png" }));
		this.playButton.setBackgroundColor(Color.TRANSPARENT);
		this.controlBar.addView(this.playButton, localLayoutParams2);
		this.playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Drawable localDrawable;
				// A click toggles playback. When playing, it pauses, shows the play icon and
				// reveals the large overlay button; otherwise it plays, shows the pause icon and
				// hides that button.
				if (VideoView.this.player.isPlaying()) {
					localDrawable = VideoView.this.drawableCache
							.get(1);
					VideoView.this.player.pause();
					VideoView.this.playOverlayButton.setVisibility(VISIBLE);
				} else {
					localDrawable = VideoView.this.drawableCache
							.get(0);
					VideoView.this.player.play();
					VideoView.this.playOverlayButton.setVisibility(GONE);
				}
				VideoView.this.playButton.setImageDrawable(localDrawable);
				// Each click asks the player's event channel to hide the bar after 1000 ms.
				VideoView.this.player.getEvent().sendMessage(
						HnPlayer.PLAY_EVENT_HIDECONTROLBAR, 1000L);
			}
		});

		// Zero width with weight 1 lets this area take all the width left between the two buttons.
		LinearLayout.LayoutParams localLayoutParams3 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F);
		RelativeLayout localRelativeLayout = new RelativeLayout(this.context);
		localRelativeLayout.setLayoutParams(localLayoutParams3);
		localRelativeLayout.setPadding(dpToPx(12.0F), 0,
				dpToPx(8.0F), 0);
		localRelativeLayout.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams localLayoutParams4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Elapsed time sits at the left, the seek bar is centred across the full width, and the
		// duration sits at the right.
		localLayoutParams4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		this.positionText = new TextView(this.context);
		this.positionText.setLayoutParams(localLayoutParams4);
		this.positionText.setText("00:00");
		this.positionText.setTextSize(12.0F);
		this.positionText.setTextColor(Color.LTGRAY);
		localRelativeLayout.addView(this.positionText, localLayoutParams4);
		RelativeLayout.LayoutParams localLayoutParams5 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		localLayoutParams5.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The seek bar is inflated from an asset layout; its drawables then come from asset XML.
		SeekBar seekBar = (SeekBar) loadLayout(this.context,
				"assets/seekbar_view.xml", null);

		Drawable progressDrawable = drawableLoader.loadXmlDrawable(context,
				"assets/seekbar_style.xml");
		Log.d("VideoView", "###progressDrawable:"+progressDrawable.toString());
		seekBar.setProgressDrawable(progressDrawable);

		Drawable thumb = drawableLoader.loadXmlDrawable(context,
				"assets/seekbar_thumb.xml");
		Log.d("VideoView", "###thumb:"+thumb.toString());
		seekBar.setThumb(thumb);
		seekBar.setThumbOffset(dpToPx(1.0F));

		seekBar.setProgress(0);
		// The 0 to 1000 range matches the scale used by seekListener and setPlayedDuration.
		seekBar.setMax(1000);
		seekBar.setLayoutParams(localLayoutParams5);
		localRelativeLayout.addView(seekBar, localLayoutParams5);
		RelativeLayout.LayoutParams localLayoutParams6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		localLayoutParams6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		this.durationText = new TextView(this.context);
		this.durationText.setLayoutParams(localLayoutParams6);
		this.durationText.setText("00:00");
		this.durationText.setTextSize(12.0F);
		this.durationText.setTextColor(Color.LTGRAY);
		localRelativeLayout.addView(this.durationText, localLayoutParams6);
		this.seekBar = seekBar;
		this.seekBar.setOnSeekBarChangeListener(this.seekListener);
		this.controlBar.addView(localRelativeLayout);
		LinearLayout.LayoutParams localLayoutParams7 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		localLayoutParams7.setMargins(margin, margin, margin,
				margin);
		int padding2 = dpToPx(6.0F);
		this.fullScreenButton = new ImageButton(this.context, null,
				android.R.attr.imageButtonStyle);
		this.fullScreenButton.setPadding(padding2, padding2,
				padding2, padding2);
		this.fullScreenButton.setScaleType(ImageView.ScaleType.CENTER);
		this.fullScreenButton.setContentDescription("FullScreen");
		this.fullScreenButton.setImageDrawable(this.drawableCache
				.get(2));
		this.fullScreenButton.setBackgroundColor(Color.TRANSPARENT);
		this.controlBar.addView(this.fullScreenButton, localLayoutParams7);
		this.fullScreenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// All icon and flag changes happen in toggleFullScreen, which callers may also
				// call directly.
				VideoView.this.toggleFullScreen();
			}
		});
		return controlBar;
	}

	/**
	 * Opens a compiled XML asset and inflates it with no parent, so the returned view has no
	 * layout params from a parent. On any exception it prints the trace and returns null;
	 * try-with-resources closes the parser either way.
	 */
	private static View loadLayout(Context localContext, String layoutFile,
			ViewGroup paramViewGroup) {
		View localObject = null;
		try (XmlResourceParser localXmlResourceParser = localContext.getAssets()
					.openXmlResourceParser(layoutFile)) {
			LayoutInflater localLayoutInflater = (LayoutInflater) localContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			localObject = localLayoutInflater.inflate(localXmlResourceParser,
					null);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return localObject;
	}

	private static String formatTime(long seconds) {
		// The value is split as seconds: 3725 gives hour 1, minute 2 and second 5, formatted as
		// 1:02:05.
		int hour = (int) seconds / 3600;
		int minute = (int) (seconds % 3600L) / 60;
		int second = (int) seconds % 60;
		if (hour == 0)
			return String.format(Locale.ENGLISH, "%02d:%02d", minute, second);
		return String.format(Locale.ENGLISH, "%d:%02d:%02d", hour, minute,
				second);
	}

	// The seek bar runs from 0 to 1000; map the released position onto the duration.
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		// Nothing happens while dragging; only the release seeks.
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}

		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress = seekBar.getProgress();
			int duration = VideoView.this.player.getDuration();
			// Scales back from the 0 to 1000 range: progress 250 with duration 200000 gives
			// position 50000.
			int position = progress * duration / 1000;
			VideoView.this.player.setPosition(position);
		}
	};

	public final void toggleFullScreen() {
		// The flag flips before the listener runs, so isFullScreen already returns the new state
		// inside onFullScreen.
		this.fullScreen = (!this.fullScreen);
		if (this.fullScreenListener != null) {
			this.fullScreenListener.onFullScreen();
		}
		Drawable drawable;
		if (this.fullScreen)
			drawable = this.drawableCache.get(3);
		else
			drawable = this.drawableCache.get(2);
		// The icon reflects the new state: exit (key 3) in full screen, enter (key 2) otherwise.
		this.fullScreenButton.setImageDrawable(drawable);
	}

	public final void showControlBar() {
		// The hide event is sent only on a hidden-to-visible change, so repeated calls while the bar is
		// visible queue no more messages.
		boolean isShowing = this.controlBar.getVisibility() == View.VISIBLE;
		if (!isShowing) {
			this.controlBar.setVisibility(View.VISIBLE);
			// The player's event channel is asked to hide the bar after 5000 ms.
			player.getEvent().sendMessage(HnPlayer.PLAY_EVENT_HIDECONTROLBAR, 5000L);
		}
	}

	public final void hideControlBar() {
		// Hides the bar at once, whatever its current state.
		this.controlBar.setVisibility(View.GONE);
	}

	public final ViewGroup getVideoPanel() {
		return this.videoPanel;
	}

	public final boolean isFullScreen() {
		return this.fullScreen;
	}

	public final void setPlayer(HnPlayer player) {
		this.player = player;
		// The overlay gets the same event channel, so touches can reach the player.
		this.touchOverlay.setPlayEvent(player.getEvent());
	}
	
	public final void updatePlayer(){
		Log.e("VideoView", "###PlayStatus ->"+player.getPlayStatus());
		// Only the playing status is handled: it hides the loading layout and fills in the duration text.
		// Every other status leaves the view unchanged.
		switch(player.getPlayStatus())
		{
		case HnPlayer.PLAY_STATUS_PLAYING:{
			this.loadingLayout.setVisibility(View.GONE);
			// The duration goes through formatTime, which treats the value as seconds.
			this.durationText.setText(formatTime(player.getDuration()));
			break;
		}
		default:
			break;
		}
	}

	public final void setPlayedDuration(long played, long duration) {
		// The elapsed text updates on every call, even when played or duration is zero or
		// negative.
		this.positionText.setText(formatTime(played));
		if (played > 0 && duration > 0) {
			// Maps onto the 0 to 1000 bar range with rounding: played 30 of 120 gives 250.0, plus
			// 0.5, so 250.
			float progressF = 1000f * played / duration;
			int progress = (int) (progressF + 0.5f);
			if (!this.seekBar.isEnabled()) {
				// The bar is re-enabled, if it was disabled, as soon as a positive position and
				// duration arrive.
				this.seekBar.setEnabled(true);
			}
			this.seekBar.setProgress(progress);
		}
	}
}
