// Stand-in for the DVR devices (Pravis, SCorp, Win4Net, HiKVision), the pathfinder and DDNS servers
// and the DVRs' UPnP answers; all on 127.0.0.1, protocols as the comments at the top of each
// HeaderPacket (com.caldarel.library.network.*) and of HolepunchMsg write them.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One stand-in DVR with its settings. start() opens every server; what clients ask for is logged
 * in events.
 */
public class StandInDvr {

	public static final int PRAVIS_PORT = 9100, SCORP_PORT = 9101, WIN4NET_PORT = 9102, HIKVISION_PORT = 9103,
			PATHFINDER_PORT = 9104, UPNP_HTTP_PORT = 9105, SSDP_PORT = 1900, DDNS_PORT = 10000;

	static final String DVR_TYPE = "urn:schemas-upnp-org:device:dvrdevice:1";
	/** The UPnP devices answered: friendly name, device type. */
	static final String[][] UPNP_DEVICES = { { "VMAX960H_16", DVR_TYPE }, { "DW-VF8 Office", DVR_TYPE },
			{ "NVR2 Lobby", DVR_TYPE }, { "AVS Gate", DVR_TYPE },
			{ "Media TV", "urn:schemas-upnp-org:device:MediaRenderer:1" } };

	public String user = "admin", password = "1234";
	public int cameras = 4, ptzMask = 0x1, relays = 2;
	/** Names registered with the DDNS server, and peer ids registered with the pathfinder. */
	public List<String> ddnsNames = List.of("box7", "office"), peerIds = List.of("dvr-7");
	public final boolean[] relayOn = new boolean[4];
	public final AtomicLong micBytes = new AtomicLong();
	public final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/** The SCorp, Win4Net and HiKVision connections accepted so far. */
	final Set<Socket> connections = ConcurrentHashMap.newKeySet();

	private static StandInDvr sShared;

	public void event(String e) {
		events.add(e);
		System.out.println("[dvr] " + e);
	}

	/** One DVR with default settings, started on the first call. */
	public static synchronized StandInDvr shared() {
		if (sShared == null) {
			StandInDvr dvr = new StandInDvr();
			try {
				dvr.start();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			sShared = dvr;
		}
		return sShared;
	}

	public void start() throws IOException {
		listen(PRAVIS_PORT, "pravis", s -> new PravisServer(this, s).run());
		listen(SCORP_PORT, "scorp", s -> new SCorpServer(this, s).run());
		new Win4NetServer(this, "win4net", 0x57344E54).start(WIN4NET_PORT);
		new Win4NetServer(this, "hikvision", 0x48494B56).start(HIKVISION_PORT);
		listen(PATHFINDER_PORT, "pathfinder", this::pathfinder);
		listen(DDNS_PORT, "ddns", this::ddns);
		listen(UPNP_HTTP_PORT, "upnp-http", this::upnpHttp);
		DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress(loopback(), SSDP_PORT));
		daemon("ssdp", () -> ssdp(ssdp));
	}

	/** Settings as name=value (user, password, cameras, ptz, relays, ddns, peers); runs until killed. */
	public static void main(String[] args) throws Exception {
		StandInDvr dvr = new StandInDvr();
		for (String a : args) {
			String k = a.substring(0, a.indexOf('=')), v = a.substring(a.indexOf('=') + 1);
			switch (k) {
			case "user": dvr.user = v; break;
			case "password": dvr.password = v; break;
			case "cameras": dvr.cameras = Math.min(16, Integer.decode(v)); break;
			case "ptz": dvr.ptzMask = Integer.decode(v); break;
			case "relays": dvr.relays = Math.min(4, Integer.decode(v)); break;
			case "ddns": dvr.ddnsNames = List.of(v.split(",")); break;
			case "peers": dvr.peerIds = List.of(v.split(",")); break;
			default: throw new IllegalArgumentException("unknown setting " + a);
			}
		}
		dvr.start();
		System.out.println("[dvr] user=" + dvr.user + " password=" + dvr.password + " cameras=" + dvr.cameras
				+ " ptz=0x" + Integer.toHexString(dvr.ptzMask) + " relays=" + dvr.relays + " ddns=" + dvr.ddnsNames
				+ " peers=" + dvr.peerIds);
		System.out.println("[dvr] 127.0.0.1 pravis " + PRAVIS_PORT + ", scorp " + SCORP_PORT + ", win4net " + WIN4NET_PORT
				+ ", hikvision " + HIKVISION_PORT + ", pathfinder " + PATHFINDER_PORT + ", ddns " + DDNS_PORT
				+ ", upnp http " + UPNP_HTTP_PORT + ", ssdp udp " + SSDP_PORT);
		Thread.currentThread().join();
	}

	/** Closes the connections, as a DVR that restarts does. */
	public void dropConnections() throws IOException {
		event("drop connections");
		for (Socket s : connections)
			s.close();
	}

	/** Bits of the channels this DVR has (at most 16). */
	int channelMask() {
		return (1 << Math.max(0, Math.min(16, cameras))) - 1;
	}

	interface Handler {
		void handle(Socket s) throws IOException;
	}

	static InetAddress loopback() throws IOException {
		return InetAddress.getByName("127.0.0.1");
	}

	static Thread daemon(String name, Runnable r) {
		Thread t = new Thread(r, "dvr-" + name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Accepts on 127.0.0.1:port; each connection is handled on its own daemon thread, then closed. */
	static void listen(int port, String name, Handler h) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(loopback(), port));
		daemon(name, () -> {
			while (true) {
				Socket s;
				try {
					s = ss.accept();
				} catch (IOException e) {
					return;
				}
				daemon(name + "-conn", () -> {
					try (Socket c = s) {
						h.handle(c);
					} catch (IOException e) {
						// connection gone
					} catch (RuntimeException e) {
						System.out.println("[dvr] " + name + " connection dropped: " + e);
					}
				});
			}
		});
	}

	/** ASCII string of a zero-padded field. */
	static String str(byte[] b, int off, int len) {
		int end = off;
		while (end < off + len && b[end] != 0)
			end++;
		return new String(b, off, end - off, StandardCharsets.US_ASCII);
	}

	/** Bytes up to and including the blank line that ends an HTTP head (or to the end of the stream). */
	static String httpHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c, last = 0;
		while (last != 0x0D0A0D0A && head.size() < 8192 && (c = in.read()) >= 0) {
			head.write(c);
			last = (last << 8) | c;
		}
		return head.toString(StandardCharsets.US_ASCII);
	}

	/**
	 * One 368-byte hole-punch request: a registered peer id gets a match (cmd 20492) pointing at the
	 * Pravis server; any other id gets the connect command back with result failure (24578) and
	 * error "server id not found" (28677).
	 */
	private void pathfinder(Socket s) throws IOException {
		byte[] msg = new byte[368];
		DataInputStream in = new DataInputStream(s.getInputStream());
		in.readFully(msg);
		String peer = str(msg, 148, 128);
		boolean known = peerIds.contains(peer);
		event("pathfinder peer=" + peer + (known ? " match" : " unknown"));
		ByteBuffer b = ByteBuffer.wrap(msg);
		b.putInt(0, 0xFB20).putInt(4, 16389).putInt(8, known ? 20492 : 20490).putInt(12, known ? 24577 : 24578)
				.putInt(16, known ? 0 : 28677);
		byte[] ip = new byte[64];
		if (known)
			System.arraycopy("127.0.0.1".getBytes(StandardCharsets.US_ASCII), 0, ip, 0, 9);
		b.position(276);
		b.put(ip).putInt(known ? PRAVIS_PORT : 0).put(new byte[20]).putInt(0xFD40);
		s.getOutputStream().write(msg);
		s.setSoTimeout(5000);
		while (in.read() >= 0) {
			// wait for the client to close first
		}
	}

	/**
	 * "GET /req_ip.asp?mac_addr=NAME HTTP/1.0": a registered name is answered with the DVR's address,
	 * any other with a page that carries no address; then closes.
	 */
	private void ddns(Socket s) throws IOException {
		String head = httpHead(s.getInputStream());
		int i = head.indexOf("mac_addr=");
		String name = i < 0 ? "" : head.substring(i + 9).split("[ &\r\n]", 2)[0];
		boolean known = ddnsNames.contains(name);
		event("ddns name=" + name + (known ? " registered" : " unknown"));
		s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n"
				+ (known ? "<!--[[DDNS_REQIP127.0.0.1]]-->" : "<html>" + name + " is not registered</html>"))
				.getBytes(StandardCharsets.US_ASCII));
	}

	/** GET /dev<i>.xml: the description of UPNP_DEVICES[i]. */
	private void upnpHttp(Socket s) throws IOException {
		String[] req = httpHead(s.getInputStream()).split(" ");
		String answer = "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n";
		for (int i = 0; i < UPNP_DEVICES.length; i++) {
			if (req.length > 1 && req[1].equals("/dev" + i + ".xml")) {
				byte[] xml = ("<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>"
						+ UPNP_DEVICES[i][1] + "</deviceType><friendlyName>" + UPNP_DEVICES[i][0]
						+ "</friendlyName><UDN>uuid:standin-dvr-" + i + "</UDN></device></root>\n")
						.getBytes(StandardCharsets.UTF_8);
				answer = "HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + xml.length + "\r\n\r\n"
						+ new String(xml, StandardCharsets.UTF_8);
			}
		}
		s.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
	}

	/** Answers each M-SEARCH for dvrdevice:1 or ssdp:all with one unicast answer per UPnP device. */
	private void ssdp(DatagramSocket sock) {
		byte[] buf = new byte[2048];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				sock.receive(p);
				String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
				String st = "";
				for (String line : msg.split("\r?\n"))
					if (line.toUpperCase().startsWith("ST:"))
						st = line.substring(3).trim();
				if (!msg.startsWith("M-SEARCH") || !(st.equals(DVR_TYPE) || st.equals("ssdp:all")))
					continue;
				event("upnp search st=" + st);
				for (int i = 0; i < UPNP_DEVICES.length; i++) {
					byte[] ans = ("HTTP/1.1 200 OK\r\nST: " + st + "\r\nUSN: uuid:standin-dvr-" + i + "::" + st
							+ "\r\nLOCATION: http://127.0.0.1:" + UPNP_HTTP_PORT + "/dev" + i + ".xml\r\n\r\n")
							.getBytes(StandardCharsets.US_ASCII);
					sock.send(new DatagramPacket(ans, ans.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				if (sock.isClosed())
					return;
			}
		}
	}
}
