package com.caldarel.library.network.scorp;

import java.nio.ByteBuffer;

/*
 * SCorp wire layout (all ints big-endian, strings ASCII zero-padded).
 * Header, 12 bytes: int _Protocol_ID, int _Result (1 = ok in answers, 1 in requests), int _AppendedDataLen.
 * Requests: 0xAB010001 login: _UserID[32], _Password[32], byte _oemInfo, 3 zero
 *           0xAB000001 HW info: none
 *           0xAB010003 open channel: byte _AccessMode, byte _ChannelNo, byte _VideoType, 1 zero
 *           0xAB010004 close channel: byte _ChannelNo, 3 zero
 *           0xAB0000FF heartbeat: none
 * Answers:  0xAB010001 login: _Result 1 ok, or 0xF0010003 wrong password (no body)
 *           0xAB000001 HW info: int _CameraCount
 *           0xAB010004 channel closed: 4 bytes, byte[0] = channel
 *           0xAB020001 video: int _AccessChanelNo, int _VideoDataLen, JPEG data[_VideoDataLen]
 */

/**
 * The header of every SCorp packet.
 */
public class HeaderPacket {
	public static final int SIZE = 12;

	public int _Protocol_ID;
	public int _Result;
	public int _AppendedDataLen;

	public int GetLength() {
		return SIZE;
	}

	public void ParseData(byte[] data) {
		ByteBuffer b = ByteBuffer.wrap(data);
		_Protocol_ID = b.getInt();
		_Result = b.getInt();
		_AppendedDataLen = b.getInt();
	}

	/** Writes a request header (body length len - SIZE) into buf; returns buf positioned at the body. */
	static ByteBuffer Request(byte[] buf, int len, int id) {
		return ByteBuffer.wrap(buf, 0, len).putInt(id).putInt(1).putInt(len - SIZE);
	}
}
