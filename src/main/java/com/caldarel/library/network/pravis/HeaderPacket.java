package com.caldarel.library.network.pravis;

import java.nio.ByteBuffer;

/*
 * Pravis wire layout (all ints big-endian, strings ASCII zero-padded, TimeVal = 18 bytes).
 * Header, 40 bytes: int id @0, int length @4 (body bytes that follow), 8..39 zero.
 * Requests (id: body):
 *  0xA0000001 login: userID[32], userPassword[32], short oemCode, byte encMode, byte mode (0 live, 1 search), int extLen
 *  0xA0000041 DVR info: none
 *  0xA0000002 open channel: int videoChannel (mask in low 16 bits, repeated in high 16 bits)
 *  0xA0000004 close channel: int videoChannel (mask)
 *  0xA0000003 open audio / 0xA0000005 close audio (no answer): int mAudioChannel (mask)
 *  0xA0000020 play mode: byte mPlayMode (1 fwd, 2 back), byte mSpeed, byte mSearchMode, byte 0, int mExtLen, TimeVal
 *  0xA0000201 pause/continue: byte mContinue (1 continue, 0 pause), 3 zero
 *  0xA0000031 PTZ: int cmd, int videoChannel, int presetNo
 *  0xA0000100 relay: int m_relay_cmd (516 + 2*relayNo on, 517 + 2*relayNo off; relayNo 0-based)
 *  0xA0000051 two-way audio: byte mStart (1 start, 0 stop), 3 zero
 *  0xA0000510 XML: the XML bytes (UTF-8)
 *  0xA00000FF heartbeat, 0xA0000008 logout: none (no answer)
 *  0x00000010 media: a ChunkDataUnit (client -> DVR: microphone audio, dataType 3)
 * Answers (same id): 0xA0000001 int result (0 ok, 0xE0000002 wrong user/password, 0xE0000001 other);
 *  0xA0000041 int cameraCount, int PTZConnect (mask), int relayCount; 0xA0000002, 0xA0000003, 0xA0000020,
 *  0xA0000201 none; 0xA0000004 4 bytes, byte[0] = closed channel; 0xA0000051 int mSendAudioCodec,
 *  int mSamplingBits, int mSamplingRate; 0xA0000510 the XML bytes; 0xA0000031, 0xA0000100 none (ignored).
 * ChunkDataUnit: byte dataType, 3 zero, int mNextLength, then by dataType:
 *  0 video prop: int curVideoCh, int codecType (1 native, 0 JPEG), int videoWidth, int videoHeight, byte title[32]
 *  1 audio prop: int codecType (A_CODEC_TYPE ordinal), int samplingRate, int samplingBits, int audioChannels
 *  2 video data: int curVideoCh, int frameType (0 I, 1 P), TimeVal, int streamSize, data[streamSize]
 *  3 audio data: int curAudioCh (0x10 two-way), int videoMask, int totalSize, int customHdrSize, int paddingSize,
 *    int streamSize, data[streamSize]
 */

/**
 * The header of every Pravis packet.
 */
public class HeaderPacket {
	public static final int SIZE = 40;

	public int id;
	public int length;

	public int GetLength() {
		return SIZE;
	}

	public void ParseData(byte[] data) {
		ByteBuffer b = ByteBuffer.wrap(data);
		id = b.getInt();
		length = b.getInt();
	}

	/** Writes a request header (body length len - SIZE) into buf; returns buf positioned at the body. */
	static ByteBuffer Request(byte[] buf, int len, int id) {
		return ByteBuffer.wrap(buf, 0, len).putInt(id).putInt(len - SIZE).put(new byte[SIZE - 8]);
	}
}
