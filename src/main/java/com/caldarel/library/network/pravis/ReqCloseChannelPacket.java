/*
 * Builds the 44-byte close-channel request: a header with body length 4, then the video channel
 * mask as one int.
 */
package com.caldarel.library.network.pravis;

/** Close channel request; layout in HeaderPacket. */
public class ReqCloseChannelPacket {
	public int videoChannel;

	public int GetLength() {
		return HeaderPacket.SIZE + 4;
	}

	public void MakePacketData(byte[] buf, int len) {
		HeaderPacket.Request(buf, len, 0xA0000004).putInt(videoChannel);
	}
}
