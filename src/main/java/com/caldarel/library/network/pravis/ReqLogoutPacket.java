/*
 * Builds the 40-byte logout request, id 0xA0000008 with body length 0; it gets no answer.
 */
package com.caldarel.library.network.pravis;

/** Logout request; layout in HeaderPacket. */
public class ReqLogoutPacket {
	public int GetLength() {
		return HeaderPacket.SIZE;
	}

	public void MakePacketData(byte[] buf, int len) {
		HeaderPacket.Request(buf, len, 0xA0000008);
	}
}
