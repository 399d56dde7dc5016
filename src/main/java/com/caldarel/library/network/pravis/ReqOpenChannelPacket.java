/*
 * Builds the 44-byte open-channel request; the caller fills videoChannel with the mask in both
 * 16-bit halves.
 */
package com.caldarel.library.network.pravis;

/** Open channel request; layout in HeaderPacket. */
public class ReqOpenChannelPacket {
	public int videoChannel;

	public int GetLength() {
		return HeaderPacket.SIZE + 4;
	}

	public void MakePacketData(byte[] buf, int len) {
		HeaderPacket.Request(buf, len, 0xA0000002).putInt(videoChannel);
	}
}
