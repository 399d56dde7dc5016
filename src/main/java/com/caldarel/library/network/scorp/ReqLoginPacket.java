/*
 * Writes the 12-byte header, then user ID and password, each put into 32 bytes by PutString, then
 * the OEM byte and three zero bytes.
 */
package com.caldarel.library.network.scorp;

import com.caldarel.library.util.ByteArrayUtil;

import java.nio.ByteBuffer;

/** Login request; layout in HeaderPacket. */
public class ReqLoginPacket {
	public String _UserID;
	public String _Password;
	public byte _oemInfo;

	public int GetLength() {
		// The 68 body bytes are 32 + 32 + 1 + 3.
		return HeaderPacket.SIZE + 68;
	}

	public void MakePacketData(byte[] buf, int len) {
		ByteBuffer b = HeaderPacket.Request(buf, len, 0xAB010001);
		ByteArrayUtil.PutString(b, _UserID, 32);
		ByteArrayUtil.PutString(b, _Password, 32);
		b.put(_oemInfo).put(new byte[3]);
	}
}
