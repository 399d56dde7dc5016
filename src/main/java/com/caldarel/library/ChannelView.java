package com.caldarel.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The view a source that decodes by itself draws one channel into (setImageBitmap). DisplayView
 * places it over the channel's screen.
 */
public class ChannelView extends ImageView {

	protected PLAYMODE mPlayMode = PLAYMODE.LIVEMODE;

	public ChannelView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public ChannelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public void setPlayMode(PLAYMODE mode) {
		mPlayMode = mode;
	}
}
