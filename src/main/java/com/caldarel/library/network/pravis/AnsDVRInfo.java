/*
 * Reads three big-endian ints in order: camera count, PTZ mask and relay count. A body shorter
 * than 12 bytes throws BufferUnderflowException.
 */
package com.caldarel.library.network.pravis;

import java.nio.ByteBuffer;

/** DVR info answer; layout in HeaderPacket. */
public class AnsDVRInfo {
	public int cameraCount;
	public int PTZConnect;
	public int relayCount;

	public void ParseData(byte[] body) {
		ByteBuffer b = ByteBuffer.wrap(body);
		cameraCount = b.getInt();
		PTZConnect = b.getInt();
		relayCount = b.getInt();
	}
}
