/*
 * Builds the playback bar from the playcontrol layout and turns taps on it into
 * PlayControlListener calls. One shared click listener tells the six buttons apart, and a seek bar
 * listener reports the start, the user's moves and the end of a drag. No action is reported while
 * mListener is null.
 */
package com.caldarel.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Playback bar: play, pause, fast back, fast forward, time goto and close buttons over a seek bar
 * of the minute (0-59). Each action goes to mListener.
 */
public class PlayControl extends LinearLayout {

	/**
	 * Public and read again at every event, so it can be set or swapped at any time after
	 * construction.
	 */
	public PlayControlListener mListener;

	protected ImageButton mPlay;
	protected ImageButton mPause;
	protected ImageButton mFastBack;
	protected ImageButton mFastForward;
	protected ImageButton mTimeGoto;
	protected ImageButton mClose;
	protected SeekBar mSeekBar;

	public PlayControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Attaching the inflated layout to this bar makes its views children, which the
		// findViewById calls below depend on.
		LayoutInflater.from(context).inflate(R.layout.playcontrol, this, true);

		mPlay = (ImageButton) findViewById(R.id.pc_play);
		mPause = (ImageButton) findViewById(R.id.pc_pause);
		mFastBack = (ImageButton) findViewById(R.id.pc_fastback);
		mFastForward = (ImageButton) findViewById(R.id.pc_fastforward);
		mTimeGoto = (ImageButton) findViewById(R.id.pc_timegoto);
		mClose = (ImageButton) findViewById(R.id.pc_close);
		mSeekBar = (SeekBar) findViewById(R.id.pc_seekbar);

		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener == null)
					return;
				// Matches by reference against the six fields, so any other view sends nothing.
				if (v == mPlay)
					mListener.onClickNormalPlay();
				else if (v == mPause)
					mListener.onClickPause();
				else if (v == mFastBack)
					mListener.onClickFastBackeard();
				else if (v == mFastForward)
					mListener.onClickFastForward();
				else if (v == mTimeGoto)
					mListener.onClickTimeGoto();
				else if (v == mClose)
					mListener.onClickPbClose();
			}
		};
		mPlay.setOnClickListener(click);
		mPause.setOnClickListener(click);
		mFastBack.setOnClickListener(click);
		mFastForward.setOnClickListener(click);
		mTimeGoto.setOnClickListener(click);
		mClose.setOnClickListener(click);

		// Only the user's own moves are reported; setPos moves the bar silently.
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && mListener != null)
					mListener.onClickChangedRandomSeek(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Start and end of a drag are reported whether or not the progress then changes.
				if (mListener != null)
					mListener.onClickStartRandomSeek();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mListener != null)
					mListener.onClickEndRandomSeek();
			}
		});
	}

	/**
	 * Initial state: every button enabled and none shown pressed.
	 */
	public void setButtonState() {
		// Resets only the enabled and pressed states; the seek bar's position is left as it was.
		ImageButton[] buttons = { mPlay, mPause, mFastBack, mFastForward, mTimeGoto, mClose };
		for (ImageButton b : buttons) {
			b.setEnabled(true);
			b.setPressed(false);
		}
		mSeekBar.setEnabled(true);
	}

	public void enableTimeGotoBtn(boolean _enable) {
		mTimeGoto.setEnabled(_enable);
	}

	/** The minute the seek bar shows, 0-59. */
	public int getPos() {
		return mSeekBar.getProgress();
	}

	public void setPos(int _pos) {
		// SeekBar clamps a value outside its range, and fromUser is false here, so the listener is
		// not called.
		mSeekBar.setProgress(_pos);
	}
}
