package com.caldarel.library.network.scorp;

/** HW info request; layout in HeaderPacket. */
public class ReqHWInfo {
	public int GetLength() {
		return HeaderPacket.SIZE;
	}

	public void MakePacketData(byte[] buf, int len) {
		HeaderPacket.Request(buf, len, 0xAB000001);
	}
}
