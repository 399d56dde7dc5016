/*
 * Describes one discovered network video unit: its name, IP address, device type code and channel
 * range. A unit is built either from a UPnP Device, taking the device's name and the host of its
 * location URL, or from a bare name and IP. Both constructors then call setParseChannelList, which
 * derives the type code and channel list from the name and an OEM number. compare matches a unit
 * to a device by location string.
 */
package com.caldarel.library;

import android.net.Uri;
import android.util.Log;

import org.cybergarage.upnp.Device;

public class UpnpUnit {

	private String mFriendlyName;
	private String mIpAddress;
	private int mDeviceType;
	private String mChannelList;
	private Device mDevice;

	/**
	 * Equal location strings count as the same device. Needs mDevice to be set, and the
	 * name-and-IP constructor leaves it null until setDevice is called.
	 */
	public boolean compare(Device _dev) {

		String tempID = mDevice.getLocation();
		String targetID = _dev.getLocation();

		return tempID.compareTo(targetID) == 0;
	}

	public Device getDevice() {
		return mDevice;
	}

	public void setDevice(Device mDevice) {
		this.mDevice = mDevice;
	}

	UpnpUnit(long oem, Device dev) {
		mDevice = dev;

		mFriendlyName = dev.getFriendlyName();
		// Only the host part of the location URL is kept, so the port and path are dropped.
		mIpAddress = Uri.parse(dev.getLocation()).getHost();

		setParseChannelList(oem, mFriendlyName);
	}

	UpnpUnit(long oem, String fn, String ip) {

		mFriendlyName = fn;
		mIpAddress = ip;

		setParseChannelList(oem, mFriendlyName);
	}

	public String getChannelList() {
		return mChannelList;
	}

	public int getDeviceType() {
		Log.i("UPNP", "Dev Type in getDeviceType : " + mDeviceType);
		return mDeviceType;
	}

	public void setDeviceType(int mDeviceType) {
		this.mDeviceType = mDeviceType;
	}

	public void setParseChannelList(long oem, String fName) {

		// A name without the two-digit channel count at its place leaves the channel list unset.
		try {
		// Checks run from most to least specific, because a name holding VMAX960HFLEX also holds
		// VMAX960H and VMAX. Reordering them would take the shorter match and read the count at
		// the wrong offset.
		if (oem == 2L || oem == 15L) {
			if (fName.contains("VMAX960HFLEX")) {
				mDeviceType = 7;
				// The offsets assume the name starts with the model. For VMAX960HFLEX-16,
				// characters 13 and 14 give 16, so the list becomes 1-16.
				int channelCount = Integer.parseInt(fName.substring(13, 15));
				mChannelList = String.format("1-%d", channelCount);
			} else if (fName.contains("VMAX960H")) {
				mDeviceType = 6;
				// For VMAX960H-08, characters 9 and 10 give 08, which parses as 8, so the list is
				// 1-8.
				int channelCount = Integer.parseInt(fName.substring(9, 11));
				mChannelList = String.format("1-%d", channelCount);
			} else if (fName.contains("DW-VF16")) {
				mChannelList = "1-16";
				mDeviceType = 2;
			} else if (fName.contains("DW-VF8")) {
				mChannelList = "1-8";
				mDeviceType = 2;
			} else if (fName.contains("DW-VF4")) {
				mChannelList = "1-4";
				mDeviceType = 2;
			} else if (fName.contains("VMAX480-16")) {
				mChannelList = "1-16";
				mDeviceType = 1;
			} else if (fName.contains("VMAX480-8")) {
				mChannelList = "1-8";
				mDeviceType = 1;
			} else if (fName.contains("VMAX480-4")) {
				mChannelList = "1-4";
				mDeviceType = 1;
			} else if (fName.contains("VMAX")) {
				mDeviceType = 0;
				// For VMAX16, characters 4 and 5 give 16.
				int channelCount = Integer.parseInt(fName.substring(4, 6));
				mChannelList = String.format("1-%d", channelCount);
			} else if (fName.contains("REDWIRE")) {

			} else if (fName.contains("MARLARM")) {

			} else if (fName.contains("DWC")) {

			}
		} else {
			// Other OEMs only get a type code, and the channel list stays null. An unmatched name
			// keeps the type it already had, which is 0 for a new unit.
			if (fName.contains("960H")) {
				mDeviceType = 6;
			} else if (fName.contains("NVR2")) {
				mDeviceType = 3;
			} else if (fName.contains("AVS")) {
				mDeviceType = 1;
			}
		}
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
		}
	}

	public String getFriendlyName() {
		return mFriendlyName;
	}

	public void setFriendlyName(String mFriendlyName) {
		this.mFriendlyName = mFriendlyName;
	}

	public String getIpAddress() {
		return mIpAddress;
	}

	public void setIpAddress(String mIpAddress) {
		this.mIpAddress = mIpAddress;
	}
}
