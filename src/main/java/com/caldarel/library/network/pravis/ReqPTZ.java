/*
 * Builds a 52-byte PTZ request: the header, then the command, channel and preset number as three
 * ints.
 */
package com.caldarel.library.network.pravis;

/** PTZ request; layout in HeaderPacket. */
public class ReqPTZ {
	public int cmd;
	public int videoChannel;
	public int presetNo;

	public int GetLength() {
		return HeaderPacket.SIZE + 12;
	}

	public void MakePacketData(byte[] buf, int len) {
		HeaderPacket.Request(buf, len, 0xA0000031).putInt(cmd).putInt(videoChannel).putInt(presetNo);
	}
}
