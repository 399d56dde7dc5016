/*
 * Login request whose 64-byte body is the user ID and then the password, each written by PutString
 * into 32 bytes; the header carries the given magic and LOGIN.
 */
package com.caldarel.library.network.win4net;

import com.caldarel.library.util.ByteArrayUtil;

import java.nio.ByteBuffer;

/** Login request (layout in HeaderPacket). */
public class ReqLoginPacket extends HeaderPacket {
	public String mUserID;
	public String mPassword;

	public ReqLoginPacket(int _magic) {
		super(_magic, LOGIN);
	}

	@Override
	protected int GetBodyLength() {
		return 64;
	}

	@Override
	protected void MakeBody(ByteBuffer _b) {
		ByteArrayUtil.PutString(_b, mUserID, 32);
		ByteArrayUtil.PutString(_b, mPassword, 32);
	}
}
