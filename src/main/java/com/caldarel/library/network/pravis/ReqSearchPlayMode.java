package com.caldarel.library.network.pravis;

import com.caldarel.library.network.TimeVal;

/** Play mode request; layout in HeaderPacket. */
public class ReqSearchPlayMode {
	public byte mPlayMode;
	public byte mSpeed;
	public byte mSearchMode;
	public int mExtLen;
	/** TimeVal.getByteArray() of the time to play from. */
	public byte[] mSearcDateTime;

	public int GetLength() {
		return HeaderPacket.SIZE + 8 + TimeVal.SIZE;
	}

	public void MakePacketData(byte[] buf, int len) {
		HeaderPacket.Request(buf, len, 0xA0000020).put(mPlayMode).put(mSpeed).put(mSearchMode).put((byte) 0)
				.putInt(mExtLen).put(mSearcDateTime, 0, TimeVal.SIZE);
	}
}
