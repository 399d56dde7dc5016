// Stand-in for the UPnP library's ControlPoint (the library is not served by any registry).
package org.cybergarage.upnp;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * SSDP search over UDP. start() opens the socket and a daemon thread that reads the answers; each
 * answer's description is fetched, and a device with a new location is listed and passed to the
 * listeners on that thread. stop() may be called from any thread.
 */
public class ControlPoint {

	private static final int HTTP_TIMEOUT_MS = 3000;

	private final CopyOnWriteArrayList<DeviceChangeListener> mListeners = new CopyOnWriteArrayList<DeviceChangeListener>();
	private final DeviceList mDevices = new DeviceList();
	private volatile DatagramSocket mSocket = null;
	private boolean mStopped = false;

	public void addDeviceChangeListener(DeviceChangeListener listener) {
		mListeners.add(listener);
	}

	public DeviceList getDeviceList() {
		return mDevices;
	}

	/** Opens the UDP socket and starts the thread that reads the answers to search(). */
	public synchronized void start() {
		if (mSocket != null)
			return;
		try {
			mSocket = new DatagramSocket();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		mStopped = false;
		final DatagramSocket socket = mSocket;
		Thread t = new Thread(new Runnable() {
			public void run() {
				receive(socket);
			}
		}, "ControlPoint");
		t.setDaemon(true);
		t.start();
	}

	/** Closes the socket, which ends the reading thread; no listener is called after this returns. */
	public void stop() {
		DatagramSocket socket;
		synchronized (this) {
			mStopped = true;
			socket = mSocket;
			mSocket = null;
		}
		if (socket != null)
			socket.close();
	}

	/** Sends one M-SEARCH for st to upnp.search.address:upnp.search.port (SSDP group by default). */
	public void search(String st) {
		DatagramSocket socket = mSocket;
		if (socket == null)
			return;
		String msg = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
				+ st + "\r\n\r\n";
		byte[] data = msg.getBytes(StandardCharsets.US_ASCII);
		try {
			InetAddress addr = InetAddress.getByName(System.getProperty("upnp.search.address", "239.255.255.250"));
			int port = Integer.parseInt(System.getProperty("upnp.search.port", "1900"));
			socket.send(new DatagramPacket(data, data.length, addr, port));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Called for each search answer before its device is looked up. */
	public void deviceSearchResponseReceived(SSDPPacket packet) {
	}

	private void receive(DatagramSocket socket) {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (IOException e) {
				break;
			}
			SSDPPacket packet = new SSDPPacket(new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII));
			deviceSearchResponseReceived(packet);
			String location = packet.getLocation();
			if (location.length() == 0 || mDevices.contains(location))
				continue;
			Device dev = fetchDevice(location);
			if (dev != null)
				addDevice(dev);
		}
	}

	/** Reads the description at location into a Device, or null when it cannot be read. */
	private Device fetchDevice(String location) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(location).openConnection();
			conn.setConnectTimeout(HTTP_TIMEOUT_MS);
			conn.setReadTimeout(HTTP_TIMEOUT_MS);
			InputStream in = conn.getInputStream();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			in.close();
			return new Device(location, text(doc, "deviceType"), text(doc, "friendlyName"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String text(Document doc, String tag) {
		NodeList nodes = doc.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	/** Lists dev and tells the listeners, unless stop() came first or its location is known. */
	private synchronized void addDevice(Device dev) {
		if (mStopped || !mDevices.add(dev))
			return;
		for (DeviceChangeListener l : mListeners)
			l.deviceAdded(dev);
	}
}
