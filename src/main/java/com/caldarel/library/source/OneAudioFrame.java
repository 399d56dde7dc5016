package com.caldarel.library.source;

/**
 * One received audio frame. mAudioChannel is a channel bit mask.
 */
public class OneAudioFrame {
	public int mAudioChannel;
	public int mBitrate;
	public int mChannels;
	public int mSamplingrate;
	public int mCodecType;
	public int mLen;
	public byte[] mData;
}
