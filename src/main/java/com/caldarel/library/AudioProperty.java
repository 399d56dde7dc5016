package com.caldarel.library;

/**
 * Format of the audio a source delivers: bits per sample, channels, rate and codec type.
 */
public class AudioProperty {
	public int mBitRate;
	public int mChannel;
	public int mSamplingRate;
	public int mCodecType;
}
