/*
 * Builds a 16-byte open request: a header with appended length 4, then access mode, channel
 * number, video type and one zero byte.
 */
package com.caldarel.library.network.scorp;

/** Open channel request; layout in HeaderPacket. */
public class ReqOpenChannelPacket {
	public byte _AccessMode;
	public byte _ChannelNo;
	public byte _VideoType;

	public int GetLength() {
		return HeaderPacket.SIZE + 4;
	}

	public void MakePacketData(byte[] buf, int len) {
		HeaderPacket.Request(buf, len, 0xAB010003).put(_AccessMode).put(_ChannelNo).put(_VideoType).put((byte) 0);
	}
}
