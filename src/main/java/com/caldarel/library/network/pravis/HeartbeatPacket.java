/*
 * Builds the 40-byte heartbeat request: id 0xA00000FF with a body length of len minus 40, which is
 * 0.
 */
package com.caldarel.library.network.pravis;

/** Heartbeat request; layout in HeaderPacket. */
public class HeartbeatPacket {
	public int GetLength() {
		return HeaderPacket.SIZE;
	}

	public void MakePacketData(byte[] buf, int len) {
		HeaderPacket.Request(buf, len, 0xA00000FF);
	}
}
