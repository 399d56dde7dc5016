/*
 * Writes the login body after the header: user ID and password, each put into 32 bytes by
 * PutString, then the OEM code, encryption mode, mode and extension length.
 */
package com.caldarel.library.network.pravis;

import com.caldarel.library.util.ByteArrayUtil;

import java.nio.ByteBuffer;

/** Login request; layout in HeaderPacket. */
public class ReqLoginPacket {
	public String userID;
	public String userPassword;
	public short oemCode;
	public byte encMode;
	public byte mode;
	public int extLen;

	public int GetLength() {
		// The 72 body bytes are 32 + 32 + 2 + 1 + 1 + 4.
		return HeaderPacket.SIZE + 72;
	}

	public void MakePacketData(byte[] buf, int len) {
		ByteBuffer b = HeaderPacket.Request(buf, len, 0xA0000001);
		ByteArrayUtil.PutString(b, userID, 32);
		ByteArrayUtil.PutString(b, userPassword, 32);
		b.putShort(oemCode).put(encMode).put(mode).putInt(extLen);
	}
}
