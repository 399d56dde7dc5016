package com.caldarel.library.network.pravis;

/** Two-way audio start/stop request; layout in HeaderPacket. */
public class ReqTwowayAudio {
	public byte mStart;

	public int GetLength() {
		return HeaderPacket.SIZE + 4;
	}

	public void MakePacketData(byte[] buf, int len) {
		HeaderPacket.Request(buf, len, 0xA0000051).put(mStart).put(new byte[3]);
	}
}
