// Stand-in for an SCorp DVR's side of one connection (protocol as the comment at the top of
// com.caldarel.library.network.scorp.HeaderPacket writes it).
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;

/**
 * One SCorp connection: answers the requests on the connection's thread and sends JPEG frames of
 * the open channels (about 3 a second each) from a thread of its own.
 */
class SCorpServer {

	private final StandInDvr mDvr;
	private final Socket mSock;
	private final OutputStream mOut;
	private boolean mLoggedIn, mHeartbeatSeen;
	/** Open channels. */
	private int mOpen;

	SCorpServer(StandInDvr dvr, Socket sock) throws IOException {
		mDvr = dvr;
		mSock = sock;
		mOut = sock.getOutputStream();
		dvr.connections.add(sock);
	}

	void run() throws IOException {
		StandInDvr.daemon("scorp-video", this::videoLoop);
		DataInputStream in = new DataInputStream(mSock.getInputStream());
		byte[] head = new byte[12];
		while (true) {
			in.readFully(head);
			ByteBuffer h = ByteBuffer.wrap(head);
			int id = h.getInt(0), len = h.getInt(8);
			if (len < 0 || len > 1 << 20)
				return;
			byte[] body = new byte[len];
			in.readFully(body);
			request(id, body);
		}
	}

	private synchronized void request(int id, byte[] body) throws IOException {
		if (id == 0xAB010001) {
			String u = StandInDvr.str(body, 0, 32), p = StandInDvr.str(body, 32, 32);
			mLoggedIn = u.equals(mDvr.user) && p.equals(mDvr.password);
			mDvr.event("scorp login " + (mLoggedIn ? "ok" : "failed") + " user=" + u);
			send(id, mLoggedIn ? 1 : 0xF0010003, null);
			return;
		}
		if (id == 0xAB0000FF) {
			if (!mHeartbeatSeen)
				mDvr.event("scorp heartbeat");
			mHeartbeatSeen = true;
			return;
		}
		if (!mLoggedIn) {
			mDvr.event("scorp ignored id=0x" + Integer.toHexString(id) + " (not logged in)");
			return;
		}
		switch (id) {
		case 0xAB000001:
			mDvr.event("scorp info");
			send(id, 1, ByteBuffer.allocate(4).putInt(mDvr.cameras).array());
			break;
		case 0xAB010003: {
			int ch = body[1] & 0xFF;
			mDvr.event("scorp open ch=" + ch);
			if (ch < 16)
				mOpen |= (1 << ch) & mDvr.channelMask();
			break;
		}
		case 0xAB010004: {
			// Only a channel this DVR has is answered: the client indexes its screens by the number.
			int ch = body[0] & 0xFF;
			mDvr.event("scorp close ch=" + ch);
			if (ch < 16 && ((1 << ch) & mDvr.channelMask()) != 0) {
				mOpen &= ~(1 << ch);
				send(id, 1, new byte[] { (byte) ch, 0, 0, 0 });
			}
			break;
		}
		default:
			mDvr.event("scorp unknown id=0x" + Integer.toHexString(id));
		}
	}

	private synchronized void send(int id, int result, byte[] body) throws IOException {
		int len = body == null ? 0 : body.length;
		byte[] msg = new byte[12 + len];
		ByteBuffer.wrap(msg).putInt(id).putInt(result).putInt(len);
		if (len > 0)
			System.arraycopy(body, 0, msg, 12, len);
		mOut.write(msg);
	}

	private void videoLoop() {
		try {
			while (!mSock.isClosed()) {
				Thread.sleep(333);
				int mask;
				synchronized (this) {
					mask = mOpen;
				}
				LocalDateTime t = LocalDateTime.now();
				for (int ch = 0; ch < 16; ch++) {
					if ((mask >> ch & 1) == 0)
						continue;
					byte[] jpeg = FramePainter.jpeg(ch, t.format(PravisServer.TIME) + "\n" + t.format(PravisServer.DATE));
					synchronized (this) {
						if ((mOpen >> ch & 1) != 0)
							send(0xAB020001, 1, ByteBuffer.allocate(8 + jpeg.length).putInt(ch).putInt(jpeg.length).put(jpeg).array());
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			try {
				mSock.close();
			} catch (IOException x) {
				// already closed
			}
		}
	}
}
