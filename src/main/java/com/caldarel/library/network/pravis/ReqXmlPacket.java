/*
 * Builds a request of 40 bytes plus the XML bytes; mXmlData must be set before GetLength is
 * called.
 */
package com.caldarel.library.network.pravis;

/** XML request; layout in HeaderPacket. */
public class ReqXmlPacket {
	public byte[] mXmlData;

	public int GetLength() {
		return HeaderPacket.SIZE + mXmlData.length;
	}

	public void MakePacketData(byte[] buf, int len) {
		HeaderPacket.Request(buf, len, 0xA0000510).put(mXmlData);
	}
}
