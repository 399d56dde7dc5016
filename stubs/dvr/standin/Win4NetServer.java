package standin;

// Stand-in for the Win4Net (site type 5) and HiKVision (site type 8) DVRs: one framing, each with
// its own magic (layout in com.caldarel.library.network.win4net.HeaderPacket).

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class Win4NetServer {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final StandInDvr mDvr;
	private final String mName;
	private final int mMagic;

	public Win4NetServer(StandInDvr dvr, String name, int magic) {
		mDvr = dvr;
		mName = name;
		mMagic = magic;
	}

	/** Accepts connections on 127.0.0.1:port, one thread each. */
	public void start(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					daemon(() -> new Session(s).run());
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private class Session {
		private final Socket mSocket;
		private DataOutputStream mOut;
		private volatile boolean mRunning = true;
		private volatile int mOpenMask = 0;
		private volatile boolean mPaused = false;
		private LocalDateTime mPlayTime = null; // null = live
		private int mSpeed = 1, mDirection = 1;
		private final int[][] mPtz = new int[32][]; // per channel: last cmd, preset

		Session(Socket s) {
			mSocket = s;
			mDvr.connections.add(s);
		}

		private void event(String e) {
			mDvr.event(mName + " " + e);
		}

		private synchronized void send(int cmd, int result, byte[] body) throws IOException {
			mOut.writeInt(mMagic);
			mOut.writeInt(cmd);
			mOut.writeInt(result);
			mOut.writeInt(body.length);
			mOut.write(body);
			mOut.flush();
		}

		void run() {
			try {
				DataInputStream in = new DataInputStream(mSocket.getInputStream());
				mOut = new DataOutputStream(mSocket.getOutputStream());
				boolean loggedIn = false;
				while (true) {
					int magic = in.readInt(), cmd = in.readInt();
					in.readInt();
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					ByteBuffer b = ByteBuffer.wrap(body);
					if (magic != mMagic || (!loggedIn && cmd != 1)) {
						event("bad request magic=" + Integer.toHexString(magic) + " cmd=" + cmd);
						return;
					}
					switch (cmd) {
					case 1: {
						String user = field(body, 0), password = field(body, 32);
						loggedIn = user.equals(mDvr.user) && password.equals(mDvr.password);
						event("login user=" + user + (loggedIn ? " ok" : " refused"));
						send(1, loggedIn ? 0 : 0xF0010003, new byte[0]);
						if (!loggedIn)
							return;
						daemon(this::frames);
						break;
					}
					case 2:
						event("hwinfo");
						send(2, 0, ByteBuffer.allocate(8).putInt(mDvr.cameras).putInt(mDvr.ptzMask).array());
						break;
					case 3: {
						int mask = b.getInt() & (int) ((1L << mDvr.cameras) - 1);
						event("open mask=" + mask);
						mOpenMask |= mask;
						send(3, 0, new byte[0]);
						break;
					}
					case 4: {
						int mask = b.getInt() & mOpenMask;
						event("close mask=" + mask);
						mOpenMask &= ~mask;
						for (int ch = 0; ch < 32; ch++)
							if ((mask >> ch & 1) != 0)
								send(4, 0, ByteBuffer.allocate(4).putInt(ch).array());
						break;
					}
					case 5: {
						int ptzCmd = b.getInt(), ch = b.getInt(), preset = b.getInt();
						event("ptz cmd=" + ptzCmd + " ch=" + ch + " preset=" + preset);
						if (ch >= 0 && ch < 32)
							mPtz[ch] = new int[] { ptzCmd, preset };
						break;
					}
					case 6:
						play(b);
						send(6, 0, new byte[0]);
						break;
					case 7:
						mPaused = b.getInt() == 0;
						event(mPaused ? "pause" : "continue");
						break;
					case 9:
						event("heartbeat");
						break;
					case 10:
						event("logout");
						return;
					default:
						event("unknown cmd=" + cmd);
					}
				}
			} catch (IOException | RuntimeException e) {
				// connection closed or a malformed packet: end the session
			} finally {
				mRunning = false;
				try {
					mSocket.close();
				} catch (IOException e) {
				}
			}
		}

		/** Play request: direction, speed, hasTime, TimeVal (shorts Y M D h m s ms, 2 bytes, short). */
		private synchronized void play(ByteBuffer b) {
			mDirection = b.getInt();
			mSpeed = Math.max(1, b.getInt());
			boolean hasTime = b.get() != 0;
			LocalDateTime t = null;
			try {
				if (hasTime)
					t = LocalDateTime.of(b.getShort(), b.getShort(), b.getShort(), b.getShort(), b.getShort(),
							b.getShort());
			} catch (DateTimeException e) {
				// no valid time: live
			}
			mPlayTime = t;
			event("play direction=" + mDirection + " speed=" + mSpeed + " time="
					+ (t == null ? "live" : TIME.format(t)));
		}

		/** The time of the next frames: now when live, else the play time advanced by elapsed x speed. */
		private synchronized LocalDateTime advance(long elapsedMs) {
			if (mPlayTime == null)
				return LocalDateTime.now();
			if (!mPaused)
				mPlayTime = mPlayTime.plus(elapsedMs * mSpeed * (mDirection == 2 ? -1 : 1), ChronoUnit.MILLIS);
			return mPlayTime;
		}

		/** Sends ~3 frames a second for each open channel while not paused. */
		private void frames() {
			long last = System.currentTimeMillis();
			try {
				for (int n = 0; mRunning; n++) {
					Thread.sleep(333);
					long now = System.currentTimeMillis();
					LocalDateTime t = advance(now - last);
					last = now;
					if (mPaused)
						continue;
					int mask = mOpenMask;
					for (int ch = 0; ch < 32 && mRunning; ch++) {
						if ((mask >> ch & 1) == 0)
							continue;
						int[] ptz = mPtz[ch];
						byte[] jpeg = FramePainter.jpeg(ch, TIME.format(t)
								+ (ptz == null ? "" : " PTZ " + ptz[0] + "/" + ptz[1]));
						ByteBuffer f = ByteBuffer.allocate(30 + jpeg.length).putInt(ch).putInt(n % 4 == 0 ? 0 : 1);
						f.putShort((short) t.getYear()).putShort((short) t.getMonthValue())
								.putShort((short) t.getDayOfMonth()).putShort((short) t.getHour())
								.putShort((short) t.getMinute()).putShort((short) t.getSecond())
								.putShort((short) (t.getNano() / 1000000)).put((byte) 0).put((byte) 1).putShort((short) 0);
						f.putInt(jpeg.length).put(jpeg);
						send(8, 0, f.array());
					}
				}
			} catch (IOException | InterruptedException e) {
				mRunning = false;
			}
		}
	}

	/** The text of a zero-padded 32-byte field. */
	private static String field(byte[] body, int offset) {
		int end = offset;
		while (end < offset + 32 && body[end] != 0)
			end++;
		return new String(body, offset, end - offset, StandardCharsets.US_ASCII);
	}
}
