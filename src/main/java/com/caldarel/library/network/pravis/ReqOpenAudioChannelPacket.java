/*
 * Builds the 44-byte open-audio request: a header with body length 4, then the audio channel mask
 * int.
 */
package com.caldarel.library.network.pravis;

/** Open audio request; layout in HeaderPacket. */
public class ReqOpenAudioChannelPacket {
	public int mAudioChannel;

	public int GetLength() {
		return HeaderPacket.SIZE + 4;
	}

	public void MakePacketData(byte[] buf, int len) {
		HeaderPacket.Request(buf, len, 0xA0000003).putInt(mAudioChannel);
	}
}
