// Stand-in for the UPnP library's device listener (the library is not served by any registry).
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

/**
 * Told by ControlPoint about each device it finds.
 */
public interface DeviceChangeListener {

	void deviceAdded(Device dev);

	void deviceRemoved(Device dev);
}
