// Stand-in for the UPnP library's Device (the library is not served by any registry).
package org.cybergarage.upnp;

/**
 * One device found by ControlPoint: where its description is and what it says.
 */
public class Device {

	private final String mLocation;
	private final String mDeviceType;
	private final String mFriendlyName;

	Device(String location, String deviceType, String friendlyName) {
		mLocation = location;
		mDeviceType = deviceType;
		mFriendlyName = friendlyName;
	}

	/** The description URL from the search answer's LOCATION. */
	public String getLocation() {
		return mLocation;
	}

	/** deviceType of the description, "" when absent. */
	public String getDeviceType() {
		return mDeviceType;
	}

	/** friendlyName of the description, "" when absent. */
	public String getFriendlyName() {
		return mFriendlyName;
	}
}
