package com.caldarel.library.network.win4net;

import java.nio.ByteBuffer;

/*
 * Win4Net (site type 5) and HiKVision (site type 8) wire layout: one framing, each with its own
 * magic; one TCP connection, all ints big-endian, strings ASCII zero-padded, TimeVal 18 bytes.
 * Header, 16 bytes: int magic (Win4Net 0x57344E54 "W4NT", HiKVision 0x48494B56 "HIKV"), int cmd,
 *   int result, int length (body bytes that follow).
 * cmd (request -> answer):
 *  1 login: user[32], password[32] -> result 0 ok, or 0xF0010003 wrong password (no body)
 *  2 HW info: no body -> int cameras, int ptzMask
 *  3 open: int channel mask -> result 0, no body (then frames of those channels)
 *  4 close: int channel mask -> one answer per closed channel: int channel
 *  5 PTZ: int cmd, int channel, int preset -> no answer
 *  6 play: int direction, int speed, byte hasTime, TimeVal (hasTime 0 = live) -> result 0, no body;
 *    frames then come from that time, advancing (speed x)
 *  7 pause/continue: int continue (1/0) -> no answer
 *  8 frame (DVR -> client only): int channel, int frameType, TimeVal, int length, JPEG data
 *  9 heartbeat: no body -> no answer
 * 10 logout: no body -> DVR closes
 */

/**
 * The header of every Win4Net/HiKVision packet; as a request it is the whole packet, and the
 * subclasses add their body.
 */
public class HeaderPacket {
	public static final int SIZE = 16;
	public static final int LOGIN = 1, HWINFO = 2, OPEN = 3, CLOSE = 4, PTZ = 5, PLAY = 6, PAUSE = 7,
			FRAME = 8, HEARTBEAT = 9, LOGOUT = 10;

	public int mMagic;
	public int mCmd;
	public int mResult;
	public int mLength;

	public HeaderPacket() {
	}

	public HeaderPacket(int _magic, int _cmd) {
		mMagic = _magic;
		mCmd = _cmd;
	}

	public int GetLength() {
		return SIZE + GetBodyLength();
	}

	protected int GetBodyLength() {
		return 0;
	}

	protected void MakeBody(ByteBuffer _b) {
	}

	public void MakePacketData(byte[] _data, int _len) {
		mLength = GetBodyLength();
		ByteBuffer b = ByteBuffer.wrap(_data, 0, _len);
		b.putInt(mMagic).putInt(mCmd).putInt(mResult).putInt(mLength);
		MakeBody(b);
	}

	public void ParseData(byte[] _data) {
		ByteBuffer b = ByteBuffer.wrap(_data);
		mMagic = b.getInt();
		mCmd = b.getInt();
		mResult = b.getInt();
		mLength = b.getInt();
	}
}
