package com.caldarel.library.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.caldarel.library.ChannelView;
import com.caldarel.library.DisplayView;
import com.caldarel.library.source.OneFrame;

/**
 * Source of a HiKVision DVR (site type 8): the Win4Net framing with its own magic. It draws each
 * frame itself into the ChannelView of its channel and keeps it in the DisplayView; pause stops
 * that delivery at once.
 */
public class HiKVisionNetworkSource extends Win4NetNetworkSource {

	public static final int MAGIC = 0x48494B56; // "HIKV"

	private DisplayView mDisplayView = null;
	private ChannelView[] mMultipleDisplay = null;
	private volatile boolean mPaused = false;

	public HiKVisionNetworkSource(Long _oem) {
		super(MAGIC);
	}

	public void setDisplayView(DisplayView _view) {
		mDisplayView = _view;
	}

	public void setMultipleDisplayView(ChannelView[] _views) {
		mMultipleDisplay = _views;
	}

	@Override
	public void requestPauseContinue(boolean _continue) {
		mPaused = !_continue;
		super.requestPauseContinue(_continue);
	}

	@Override
	protected void deliverFrame(OneFrame frame) {
		if (mPaused)
			return;
		final Bitmap bitmap = BitmapFactory.decodeByteArray(frame.mData, 0, frame.mLen);
		if (bitmap == null)
			return;
		recvDateTime(frame.mTimeVal);

		if (mDisplayView != null && frame.mCh >= 0 && frame.mCh < mDisplayView.mView.length) {
			mDisplayView.mView[mDisplayView.slotOf(frame.mCh)].mTitle = frame.mVideoTitle;
			mDisplayView.putImageTimestamp(frame.mCh, bitmap, frame.mTimeVal);
			mDisplayView.putImage(frame.mCh, bitmap);
		}
		if (mMultipleDisplay != null && frame.mCh >= 0 && frame.mCh < mMultipleDisplay.length
				&& mMultipleDisplay[frame.mCh] != null) {
			final ChannelView view = mMultipleDisplay[frame.mCh];
			view.post(new Runnable() {
				public void run() {
					view.setImageBitmap(bitmap);
				}
			});
		}
	}
}
