/*
 * Builds a 44-byte request whose body is one byte, 1 to continue or 0 to pause, followed by three
 * zero bytes.
 */
package com.caldarel.library.network.pravis;

/** Pause/continue request; layout in HeaderPacket. */
public class ReqPauseContinuePacket {
	public boolean mContinue;

	public int GetLength() {
		return HeaderPacket.SIZE + 4;
	}

	public void MakePacketData(byte[] buf, int len) {
		HeaderPacket.Request(buf, len, 0xA0000201).put((byte) (mContinue ? 1 : 0)).put(new byte[3]);
	}
}
