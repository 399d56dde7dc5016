/*
 * Reads codec, sampling bits and then sampling rate; this order differs from AudioProp, where the
 * rate comes before the bits.
 */
package com.caldarel.library.network.pravis;

import java.nio.ByteBuffer;

/** Two-way audio answer; layout in HeaderPacket. */
public class AnsTwowayAudio {
	public int mSendAudioCodec;
	public int mSamplingBits;
	public int mSamplingRate;

	public void ParseData(byte[] body) {
		ByteBuffer b = ByteBuffer.wrap(body);
		mSendAudioCodec = b.getInt();
		mSamplingBits = b.getInt();
		mSamplingRate = b.getInt();
	}
}
