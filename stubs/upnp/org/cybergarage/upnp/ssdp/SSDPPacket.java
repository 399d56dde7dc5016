// Stand-in for the UPnP library's SSDPPacket (the library is not served by any registry).
package org.cybergarage.upnp.ssdp;

/**
 * One SSDP search answer: the header lines of its text, looked up by name (case ignored).
 */
public class SSDPPacket {

	private final String[] mLines;

	public SSDPPacket(String text) {
		mLines = text.split("\r?\n");
	}

	public String getUSN() {
		return getHeader("USN");
	}

	public String getST() {
		return getHeader("ST");
	}

	public String getLocation() {
		return getHeader("LOCATION");
	}

	/** Value of the first header line with this name, trimmed, or "" when there is none. */
	private String getHeader(String name) {
		for (String line : mLines) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
				return line.substring(colon + 1).trim();
		}
		return "";
	}
}
