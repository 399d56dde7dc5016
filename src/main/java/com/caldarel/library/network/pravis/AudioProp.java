package com.caldarel.library.network.pravis;

/** Audio properties (ChunkDataUnit dataType 1); layout in HeaderPacket. */
public class AudioProp {
	public int codecType;
	public int samplingRate;
	public int samplingBits;
	public int audioChannels;
}
