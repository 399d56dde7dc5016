/*
 * Builds a 44-byte relay request with m_relay_cmd as its body; turning relay 2 on gives 516 + 4 =
 * 520.
 */
package com.caldarel.library.network.pravis;

/** Relay request; layout in HeaderPacket. */
public class ReqRelay {
	public int m_relay_cmd;

	public int GetLength() {
		return HeaderPacket.SIZE + 4;
	}

	public void MakePacketData(byte[] buf, int len) {
		HeaderPacket.Request(buf, len, 0xA0000100).putInt(m_relay_cmd);
	}
}
