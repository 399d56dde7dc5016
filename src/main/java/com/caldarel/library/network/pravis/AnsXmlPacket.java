package com.caldarel.library.network.pravis;

import com.caldarel.library.util.ByteArrayUtil;

/** XML answer; layout in HeaderPacket. */
public class AnsXmlPacket {
	public String mXmlData;

	/** Reads the XML up to the first zero byte or the end of body. */
	public void ParseData(byte[] body) {
		mXmlData = ByteArrayUtil.ByteToString(body, 0, body.length);
	}
}
