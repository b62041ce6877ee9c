/*
 * Tells single taps from double taps on a layout, sends a play event for each and notifies an
 * optional listener. onTouchEvent and two delayed tasks, posted to this view's message queue,
 * share the clickPending and awaitingDoubleClick flags. A press counts only if its up arrives
 * within 250 ms and within 100 px of the down on each axis. setPlayEvent must be called before the
 * first accepted tap, because both click paths call playEvent without a null check.
 */
package com.player.ui;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.zenvevex.player.HnPlayer;
import com.zenvevex.player.PlayEvent;

final class ClickDetectLayout extends RelativeLayout {
  private int downX = 0;
  
  private int downY = 0;
  
  private int upX = 0;
  
  private int upY = 0;
  
  /**
   * True from a down until its up, a cancel, a move past the limit, or 250 ms. While it is false,
   * non-down events skip detection.
   */
  boolean clickPending = false;
  
  /**
   * Set by the first accepted up. Cleared after 200 ms by singleClickTask, or earlier by a second
   * accepted up.
   */
  boolean awaitingDoubleClick = false;
  
  private PlayEvent playEvent;
  
  private VideoView.OnClickEvent clickListener;
  
  /**
   * Ends a press held longer than 250 ms, so its later up goes straight to super and is not
   * counted as a tap.
   */
  private Runnable resetPendingTask = new Runnable() {
      @Override
      public final void run() {
        if (clickPending) {
          clickPending = false;
        }
     }   
  };
  
  /**
   * Fires only if no second up cleared the flag during the 200 ms wait, so a lone tap is reported
   * 200 ms late.
   */
  private Runnable singleClickTask = new Runnable() {
    @Override
    public final void run() {
       if (awaitingDoubleClick) {
         awaitingDoubleClick = false;
         Log.e("VideoPlayView", "onSingleClick");
         playEvent.sendEmptyMessage(HnPlayer.PLAY_EVENT_SHOWCONTROLBAR);
         if (clickListener != null)
           clickListener.onSingleClick(ClickDetectLayout.this); 
       }
    }   
 };
  
  public ClickDetectLayout(Context context) {
    super(context);
  }
  
  public final void setClickListener(VideoView.OnClickEvent listener) {
    clickListener = listener;
  }
  
  public final void setPlayEvent(PlayEvent playEvent) {
    this.playEvent = playEvent;
  }
  
  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    // With no click pending, every non-down event
    // goes straight to super.
    if (!clickPending && event.getAction() != MotionEvent.ACTION_DOWN) {
      return super.onTouchEvent(event);
    }
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      downX = (int)event.getX();
      downY = (int)event.getY();
      clickPending = true;
      postDelayed(resetPendingTask, 250L);
      break;
    case MotionEvent.ACTION_UP:
      upX = (int)event.getX();
      upY = (int)event.getY();
      // Either axis past 100 px cancels. For example, down at (10,10) and up at (150,20) gives dx
      // 140, so no click.
      if (Math.abs(upX - downX) > 100 || Math.abs(upY - downY) > 100) {
        clickPending = false;
        removeCallbacks(resetPendingTask);
        Log.d("VideoPlayView", "The touch down and up distance too far:cancel the click");
        break;
      } 
      clickPending = false;
      removeCallbacks(resetPendingTask);
      // A second tap before the single-click task runs counts as a double click
      if (awaitingDoubleClick) {
        Log.e("VideoPlayView", "onDoubleClick");
        playEvent.sendEmptyMessage(HnPlayer.PLAY_EVENT_FULLSCREEN);
        if (clickListener != null)
          clickListener.onDoubleClick(this); 
        awaitingDoubleClick = false;
        removeCallbacks(singleClickTask);
      } else {
        awaitingDoubleClick = true;
        // A second accepted up within 200 ms takes the double-click branch and removes this task.
        postDelayed(singleClickTask, 200L);
      }
      // An accepted up returns super's result. Other handled cases fall through to return true.
      return super.onTouchEvent(event);
    case MotionEvent.ACTION_MOVE:
      upX = (int)event.getX();
      upY = (int)event.getY();
      if (Math.abs(upX - downX) > 100 || Math.abs(upY - downY) > 100) {
        clickPending = false;
        removeCallbacks(resetPendingTask);
        Log.d("VideoPlayView", "The move distance too far:cancel the click");
      } 
      break;
    case MotionEvent.ACTION_CANCEL:
      clickPending = false;
      removeCallbacks(resetPendingTask);
      Log.d("VideoPlayView", "The touch cancel state:cancel the click");
      break;
    default:
      Log.d("VideoPlayView", "irrelevant MotionEvent state:" + event.getAction());
      break;
    } 
    return true;
  }
}
