/*
 * Parses a media body by its leading type byte and replaces only the matching part object; an
 * unknown type leaves all parts as they were. It also builds the outgoing audio-data packet from
 * audioData.
 */
package com.caldarel.library.network.pravis;

import com.caldarel.library.network.TimeVal;
import com.caldarel.library.util.ByteArrayUtil;

import java.nio.ByteBuffer;

/**
 * A media packet (id 0x0010); layout in HeaderPacket. ParseData makes new part objects, so a
 * part kept by the caller is not changed by the next packet.
 */
public class ChunkDataUnit {
	public static class VideoData {
		public int curVideoCh;
		public int frameType;
		public TimeVal mTimeVal = new TimeVal();
		public int streamSize;
		public byte[] data;
	}

	public static class AudioData {
		public int curAudioCh;
		public int videoMask;
		public int totalSize;
		public int customHdrSize;
		public int paddingSize;
		public int streamSize;
		public byte[] data;
	}

	public byte dataType;
	public int mNextLength;
	public VideoProp videoProp = new VideoProp();
	public AudioProp audioProp = new AudioProp();
	public VideoData videoData = new VideoData();
	public AudioData audioData = new AudioData();

	public void ParseData(byte[] body) {
		ByteBuffer b = ByteBuffer.wrap(body);
		dataType = b.get();
		// mNextLength is read at absolute offset 4, which skips the three padding bytes; the
		// position is then moved to 8 by hand.
		mNextLength = b.getInt(4);
		b.position(8);
		switch (dataType) {
		case 0:
			videoProp = new VideoProp();
			videoProp.curVideoCh = b.getInt();
			videoProp.codecType = b.getInt();
			videoProp.videoWidth = b.getInt();
			videoProp.videoHeight = b.getInt();
			b.get(videoProp.title);
			videoProp.title = ByteArrayUtil.ByteToString(videoProp.title, 0, videoProp.title.length).getBytes();
			break;
		case 1:
			audioProp = new AudioProp();
			audioProp.codecType = b.getInt();
			audioProp.samplingRate = b.getInt();
			audioProp.samplingBits = b.getInt();
			audioProp.audioChannels = b.getInt();
			break;
		case 2:
			videoData = new VideoData();
			videoData.curVideoCh = b.getInt();
			videoData.frameType = b.getInt();
			// TimeVal parses straight from the array at the buffer's position, which does not move
			// the buffer, so the position is advanced by TimeVal.SIZE afterwards.
			videoData.mTimeVal.ParseData(body, b.position());
			b.position(b.position() + TimeVal.SIZE);
			videoData.streamSize = b.getInt();
			// streamSize from the wire sizes the array; if it is larger than the remaining bytes,
			// get throws BufferUnderflowException.
			videoData.data = new byte[videoData.streamSize];
			b.get(videoData.data);
			break;
		case 3:
			audioData = new AudioData();
			audioData.curAudioCh = b.getInt();
			audioData.videoMask = b.getInt();
			audioData.totalSize = b.getInt();
			audioData.customHdrSize = b.getInt();
			audioData.paddingSize = b.getInt();
			audioData.streamSize = b.getInt();
			audioData.data = new byte[audioData.streamSize];
			b.get(audioData.data);
			break;
		}
	}

	/** Length of the audio packet (dataType 3) MakePacketData writes. */
	public int GetLength() {
		// The header is 40 bytes, type plus padding plus mNextLength is 8, and six ints are 24, so
		// a streamSize of 320 gives 392.
		return HeaderPacket.SIZE + 8 + 24 + audioData.streamSize;
	}

	/** Writes header and audio data (dataType 3). */
	public void MakePacketData(byte[] buf, int len) {
		// Writes the audio-data layout whatever dataType holds; audioData.data needs at least
		// streamSize bytes.
		HeaderPacket.Request(buf, len, 0x0010).put(dataType).put(new byte[3]).putInt(mNextLength)
				.putInt(audioData.curAudioCh).putInt(audioData.videoMask).putInt(audioData.totalSize)
				.putInt(audioData.customHdrSize).putInt(audioData.paddingSize).putInt(audioData.streamSize)
				.put(audioData.data, 0, audioData.streamSize);
	}
}
