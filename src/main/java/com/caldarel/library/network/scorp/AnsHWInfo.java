package com.caldarel.library.network.scorp;

import java.nio.ByteBuffer;

/** HW info answer; layout in HeaderPacket. */
public class AnsHWInfo {
	public int _CameraCount;

	public void ParseData(byte[] body) {
		_CameraCount = ByteBuffer.wrap(body).getInt();
	}
}
