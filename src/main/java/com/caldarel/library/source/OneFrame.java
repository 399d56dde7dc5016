package com.caldarel.library.source;

import com.caldarel.library.network.TimeVal;

/**
 * One received video frame. mCodecType 1 goes through the native decoder; any other is a whole
 * image (JPEG).
 */
public class OneFrame {
	public int mCh;
	public int mCodecType;
	public int mFrameType;
	public int mWidth;
	public int mHeight;
	public int mLen;
	public byte[] mData;
	public String mVideoTitle;
	public TimeVal mTimeVal = new TimeVal();
}
