/*
 * Play request body: direction and speed ints, a flag byte that is 1 only when a time is set, then
 * the TimeVal area.
 */
package com.caldarel.library.network.win4net;

import com.caldarel.library.network.TimeVal;

import java.nio.ByteBuffer;

/** Play mode request; mTimeVal null = live (layout in HeaderPacket). */
public class ReqPlayPacket extends HeaderPacket {
	public int mDirection;
	public int mSpeed;
	public TimeVal mTimeVal;

	public ReqPlayPacket(int _magic) {
		super(_magic, PLAY);
	}

	@Override
	protected int GetBodyLength() {
		// 9 is two ints and the flag byte; with an 18-byte TimeVal the body is 27 bytes.
		return 9 + TimeVal.SIZE;
	}

	@Override
	protected void MakeBody(ByteBuffer _b) {
		_b.putInt(mDirection).putInt(mSpeed).put((byte) (mTimeVal == null ? 0 : 1));
		// Without a time the area is zero bytes, so the body length does not change.
		_b.put(mTimeVal == null ? new byte[TimeVal.SIZE] : mTimeVal.getByteArray());
	}
}
