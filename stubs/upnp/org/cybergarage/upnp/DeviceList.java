// Stand-in for the UPnP library's DeviceList (the library is not served by any registry).
package org.cybergarage.upnp;

import java.util.ArrayList;

/**
 * The devices a ControlPoint has found, in the order found. Safe to read from any thread.
 */
public class DeviceList {

	private final ArrayList<Device> mDevices = new ArrayList<Device>();

	public synchronized int size() {
		return mDevices.size();
	}

	public synchronized Device getDevice(int n) {
		return mDevices.get(n);
	}

	/** Adds dev unless a device with its location is listed; returns whether it was added. */
	synchronized boolean add(Device dev) {
		if (contains(dev.getLocation()))
			return false;
		mDevices.add(dev);
		return true;
	}

	synchronized boolean contains(String location) {
		for (Device d : mDevices) {
			if (d.getLocation().equals(location))
				return true;
		}
		return false;
	}
}
