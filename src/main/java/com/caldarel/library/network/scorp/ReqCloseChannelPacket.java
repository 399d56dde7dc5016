/*
 * Builds a 16-byte close request: a header with appended length 4, the channel byte and three zero
 * bytes.
 */
package com.caldarel.library.network.scorp;

/** Close channel request; layout in HeaderPacket. */
public class ReqCloseChannelPacket {
	public byte _ChannelNo;

	public int GetLength() {
		return HeaderPacket.SIZE + 4;
	}

	public void MakePacketData(byte[] buf, int len) {
		HeaderPacket.Request(buf, len, 0xAB010004).put(_ChannelNo).put(new byte[3]);
	}
}
