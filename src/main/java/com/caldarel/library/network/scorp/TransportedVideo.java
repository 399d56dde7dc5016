package com.caldarel.library.network.scorp;

import java.nio.ByteBuffer;

/** A video frame (JPEG); layout in HeaderPacket. */
public class TransportedVideo {
	public int _AccessChanelNo;
	public int _VideoDataLen;
	public byte[] _VideoData;

	public void ParseData(byte[] body) {
		ByteBuffer b = ByteBuffer.wrap(body);
		_AccessChanelNo = b.getInt();
		_VideoDataLen = b.getInt();
		_VideoData = new byte[_VideoDataLen];
		b.get(_VideoData);
	}

	/** Drops the frame's data. */
	public void Clear() {
		_VideoData = null;
		_VideoDataLen = 0;
	}
}
