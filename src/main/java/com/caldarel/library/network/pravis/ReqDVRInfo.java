package com.caldarel.library.network.pravis;

/** DVR info request; layout in HeaderPacket. */
public class ReqDVRInfo {
	public int GetLength() {
		return HeaderPacket.SIZE;
	}

	public void MakePacketData(byte[] buf, int len) {
		HeaderPacket.Request(buf, len, 0xA0000041);
	}
}
