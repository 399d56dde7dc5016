package com.caldarel.library.network.pravis;

/** A channel's video properties (ChunkDataUnit dataType 0); layout in HeaderPacket. */
public class VideoProp {
	public int curVideoCh;
	public int codecType;
	public int videoWidth;
	public int videoHeight;
	/** 32 bytes on the wire; ChunkDataUnit keeps only the title's own bytes. */
	public byte[] title = new byte[32];
}
