/*
 * Builds the 44-byte close-audio request: a header with body length 4, then the audio channel mask
 * as one int.
 */
package com.caldarel.library.network.pravis;

/** Close audio request; layout in HeaderPacket. */
public class ReqCloseAudioChannelPacket {
	public int mAudioChannel;

	public int GetLength() {
		return HeaderPacket.SIZE + 4;
	}

	public void MakePacketData(byte[] buf, int len) {
		HeaderPacket.Request(buf, len, 0xA0000005).putInt(mAudioChannel);
	}
}
