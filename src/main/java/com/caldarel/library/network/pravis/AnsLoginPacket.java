package com.caldarel.library.network.pravis;

import java.nio.ByteBuffer;

/** Login answer; layout in HeaderPacket. */
public class AnsLoginPacket {
	public int result;

	public void ParseData(byte[] body) {
		result = ByteBuffer.wrap(body).getInt();
	}
}
