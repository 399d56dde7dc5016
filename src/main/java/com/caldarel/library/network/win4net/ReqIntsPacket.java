package com.caldarel.library.network.win4net;

import java.nio.ByteBuffer;

/** A request whose body is ints: open, close, PTZ, pause/continue (layout in HeaderPacket). */
public class ReqIntsPacket extends HeaderPacket {
	public int[] mValues;

	public ReqIntsPacket(int _magic, int _cmd, int... _values) {
		super(_magic, _cmd);
		mValues = _values;
	}

	@Override
	protected int GetBodyLength() {
		return 4 * mValues.length;
	}

	@Override
	protected void MakeBody(ByteBuffer _b) {
		for (int v : mValues)
			_b.putInt(v);
	}
}
