/*
 * Parses a frame body: the channel, the frame type, the TimeVal read by TimeVal itself at offset
 * 8, then the length and a copy of that many data bytes.
 */
package com.caldarel.library.network.win4net;

import com.caldarel.library.network.TimeVal;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Body of a frame packet (layout in HeaderPacket). */
public class FramePacket {
	public int mChannel;
	public int mFrameType;
	public TimeVal mTimeVal = new TimeVal();
	public int mLength;
	public byte[] mData;

	public void ParseData(byte[] _data) {
		ByteBuffer b = ByteBuffer.wrap(_data);
		mChannel = b.getInt();
		mFrameType = b.getInt();
		mTimeVal.ParseData(_data, 8);
		b.position(8 + TimeVal.SIZE);
		mLength = b.getInt();
		// copyOfRange pads with zeros when mLength runs past the end of the body.
		mData = Arrays.copyOfRange(_data, b.position(), b.position() + mLength);
	}
}
