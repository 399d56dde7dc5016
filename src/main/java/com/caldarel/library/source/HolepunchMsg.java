package com.caldarel.library.source;

import com.caldarel.library.util.ByteArrayUtil;

import java.nio.ByteBuffer;

/**
 * The pathfinder (hole punch) message, SIZE bytes, big-endian: int msgPrefix @0 (0xFB20),
 * int role @4, int cmd @8, int result @12, int error_code @16, byte ownIDInfo[128] @20,
 * byte peerIDInfo[128] @148, byte holeIP[64] @276 (ASCII, zero-padded), int holePort @340,
 * zero @344..363, int msgPostfix @364 (0xFD40).
 */
public class HolepunchMsg {
	public static final int SIZE = 368;

	public int msgPrefix;
	public int msgPostfix;
	public int role;
	public int cmd;
	public int result;
	public int error_code;
	public byte[] ownIDInfo = new byte[128];
	public byte[] peerIDInfo = new byte[128];

	/** Writes the message (holeIP and holePort zero) into buf. */
	public void MakePacketData(byte[] buf, int len) {
		ByteBuffer b = ByteBuffer.wrap(buf, 0, SIZE);
		b.putInt(msgPrefix).putInt(role).putInt(cmd).putInt(result).putInt(error_code);
		b.put(ownIDInfo).put(peerIDInfo).put(new byte[SIZE - 4 - 276]);
		b.putInt(msgPostfix);
	}

	/** Reads cmd, result and error_code; returns the hole's address and port. */
	public OpenParam ParseData(byte[] data) {
		ByteBuffer b = ByteBuffer.wrap(data);
		cmd = b.getInt(8);
		result = b.getInt(12);
		error_code = b.getInt(16);

		OpenParam hole = new OpenParam();
		hole._URL = ByteArrayUtil.ByteToString(data, 276, 64);
		hole._port = b.getInt(340);
		return hole;
	}
}
