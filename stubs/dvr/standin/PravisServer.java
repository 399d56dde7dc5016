// Stand-in for a Pravis DVR's side of one connection (protocol as the comment at the top of
// com.caldarel.library.network.pravis.HeaderPacket writes it).
package standin;

import com.caldarel.library.network.TimeVal;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

/**
 * One Pravis connection: answers the requests on the connection's thread, and sends the frames of
 * the open channels (about 3 a second each) and the audio from two threads of its own.
 */
class PravisServer {

	private static final int MEDIA = 0x0010;
	private static final int[] STEPS = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
			50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
			449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499,
			2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635,
			13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
	private static final int[] INDEX = { -1, -1, -1, -1, 2, 4, 6, 8 };
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss"),
			DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static byte[] sTone;

	private final StandInDvr mDvr;
	private final Socket mSock;
	private final OutputStream mOut;

	private boolean mLoggedIn, mHeartbeatSeen, mPaused, mLive = true;
	/** Open channels, and those whose video prop went out. */
	private int mOpen, mPropSent;
	private final int[] mFrameNo = new int[16];
	private final String[] mPtz = new String[16];
	private LocalDateTime mPlayTime;
	private int mDir = 1, mSpeed = 1;
	private long mLastTick, mMic;
	/** -1 none, 0..15 a channel's audio, 0x10 two-way. */
	private int mAudioCh = -1;
	private boolean mAudioPropSent;

	PravisServer(StandInDvr dvr, Socket sock) throws IOException {
		mDvr = dvr;
		mSock = sock;
		mOut = sock.getOutputStream();
	}

	void run() throws IOException {
		StandInDvr.daemon("pravis-video", this::videoLoop);
		StandInDvr.daemon("pravis-audio", this::audioLoop);
		DataInputStream in = new DataInputStream(mSock.getInputStream());
		byte[] head = new byte[40];
		while (true) {
			in.readFully(head);
			ByteBuffer h = ByteBuffer.wrap(head);
			int id = h.getInt(), len = h.getInt();
			if (len < 0 || len > 1 << 20)
				return;
			byte[] body = new byte[len];
			in.readFully(body);
			if (!request(id, ByteBuffer.wrap(body), body))
				return;
		}
	}

	/** Handles one request; false when the connection is to close. */
	private synchronized boolean request(int id, ByteBuffer b, byte[] body) throws IOException {
		if (id == 0xA0000001) {
			String u = StandInDvr.str(body, 0, 32), p = StandInDvr.str(body, 32, 32);
			mLoggedIn = u.equals(mDvr.user) && p.equals(mDvr.password);
			mDvr.event("pravis login " + (mLoggedIn ? "ok" : "failed") + " user=" + u);
			send(id, ByteBuffer.allocate(4).putInt(mLoggedIn ? 0 : 0xE0000002).array());
			return true;
		}
		if (id == 0xA0000008) {
			mDvr.event("pravis logout");
			return false;
		}
		if (id == 0xA00000FF) {
			if (!mHeartbeatSeen)
				mDvr.event("pravis heartbeat");
			mHeartbeatSeen = true;
			return true;
		}
		if (!mLoggedIn) {
			mDvr.event("pravis ignored id=0x" + Integer.toHexString(id) + " (not logged in)");
			return true;
		}
		switch (id) {
		case 0xA0000041:
			mDvr.event("pravis info");
			send(id, ByteBuffer.allocate(12).putInt(mDvr.cameras).putInt(mDvr.ptzMask).putInt(mDvr.relays).array());
			break;
		case 0xA0000002: {
			int mask = b.getInt() & 0xFFFF & mDvr.channelMask();
			mDvr.event("pravis open mask=" + mask);
			send(id, null);
			mOpen |= mask;
			mPropSent &= ~mask;
			Arrays.fill(mFrameNo, 0);
			break;
		}
		case 0xA0000004: {
			int mask = b.getInt() & 0xFFFF;
			mDvr.event("pravis close mask=" + mask);
			mOpen &= ~mask;
			for (int ch = 0; ch < 16; ch++)
				if ((mask >> ch & 1) != 0)
					send(id, new byte[] { (byte) ch, 0, 0, 0 });
			break;
		}
		case 0xA0000003: {
			int mask = b.getInt() & 0xFFFF;
			mDvr.event("pravis audio open mask=" + mask);
			send(id, null);
			if (mask != 0) {
				mAudioCh = Integer.numberOfTrailingZeros(mask);
				mAudioPropSent = false;
			}
			break;
		}
		case 0xA0000005:
			mDvr.event("pravis audio close mask=" + (b.getInt() & 0xFFFF));
			if (mAudioCh != 0x10)
				mAudioCh = -1;
			break;
		case 0xA0000020: {
			int dir = b.get(), speed = b.get();
			TimeVal t = new TimeVal();
			t.ParseData(body, 8);
			try {
				mPlayTime = LocalDateTime.of(t.mYear, t.mMonth, t.mDay, t.mHour, t.mMinute, t.mSec, t.mMiliSec * 1000000);
			} catch (DateTimeException e) {
				mPlayTime = LocalDate.now().atStartOfDay();
			}
			mDir = dir;
			mSpeed = Math.max(1, speed);
			mLive = false;
			mLastTick = System.currentTimeMillis();
			Arrays.fill(mFrameNo, 0);
			mDvr.event("pravis play dir=" + dir + " speed=" + speed + " time=" + mPlayTime);
			send(id, null);
			break;
		}
		case 0xA0000201:
			mPaused = body[0] == 0;
			mDvr.event(mPaused ? "pravis pause" : "pravis continue");
			send(id, null);
			break;
		case 0xA0000031: {
			int cmd = b.getInt(), ch = b.getInt(), preset = b.getInt();
			mDvr.event("pravis ptz cmd=" + cmd + " ch=" + ch + " preset=" + preset);
			if (ch >= 0 && ch < 16)
				mPtz[ch] = cmd == 15 ? "PRESET " + preset : "PTZ " + cmd;
			send(id, null);
			break;
		}
		case 0xA0000100: {
			int cmd = b.getInt(), n = (cmd - 516) / 2;
			boolean on = (cmd - 516) % 2 == 0;
			mDvr.event("pravis relay " + n + (on ? " on" : " off"));
			if (cmd >= 516 && n < mDvr.relayOn.length)
				mDvr.relayOn[n] = on;
			send(id, null);
			break;
		}
		case 0xA0000510: {
			boolean sensor = new String(body, StandardCharsets.UTF_8).contains("dev_sensor");
			mDvr.event("pravis xml " + (sensor ? "dev_sensor" : "other"));
			if (sensor) {
				StringBuilder x = new StringBuilder("<pravis_device seqid=\"1\"><config command=\"dev_sensor\" type=\"get\">");
				for (int i = 0; i < Math.min(mDvr.relays, mDvr.relayOn.length); i++)
					x.append("<relay no=\"").append(i + 1).append("\" state=\"").append(mDvr.relayOn[i] ? "on" : "off").append("\"/>");
				send(id, x.append("</config></pravis_device>").toString().getBytes(StandardCharsets.UTF_8));
			}
			break;
		}
		case 0xA0000051:
			mDvr.event("pravis twoway " + (body[0] == 1 ? "start" : "stop"));
			if (body[0] == 1) {
				send(id, ByteBuffer.allocate(12).putInt(1).putInt(16).putInt(8000).array());
				mAudioCh = 0x10;
				mAudioPropSent = false;
			} else if (mAudioCh == 0x10) {
				mAudioCh = -1;
			}
			break;
		case MEDIA:
			if (body.length >= 32 && body[0] == 3) {
				long before = mMic;
				mMic += b.getInt(28);
				long total = mDvr.micBytes.addAndGet(mMic - before);
				if (before == 0 || before / 16000 != mMic / 16000)
					mDvr.event("pravis mic bytes=" + total);
			}
			break;
		default:
			mDvr.event("pravis unknown id=0x" + Integer.toHexString(id));
		}
		return true;
	}

	private synchronized void send(int id, byte[] body) throws IOException {
		int len = body == null ? 0 : body.length;
		byte[] msg = new byte[40 + len];
		ByteBuffer.wrap(msg).putInt(id).putInt(len);
		if (len > 0)
			System.arraycopy(body, 0, msg, 40, len);
		mOut.write(msg);
	}

	/** A ChunkDataUnit of dataType with room for payload bytes, positioned after its 8-byte head. */
	private static ByteBuffer chunk(int dataType, int payload) {
		return ByteBuffer.allocate(8 + payload).put((byte) dataType).put(new byte[3]).putInt(0);
	}

	private void videoLoop() {
		try {
			while (!mSock.isClosed()) {
				Thread.sleep(333);
				int mask;
				LocalDateTime t;
				synchronized (this) {
					long now = System.currentTimeMillis();
					if (!mLive && !mPaused)
						mPlayTime = mPlayTime.plus((now - mLastTick) * mSpeed * (mDir == 2 ? -1 : 1), ChronoUnit.MILLIS);
					mLastTick = now;
					mask = mPaused ? 0 : mOpen;
					t = mLive ? LocalDateTime.now() : mPlayTime;
				}
				for (int ch = 0; ch < 16; ch++)
					if ((mask >> ch & 1) != 0)
						frame(ch, t);
			}
		} catch (IOException | InterruptedException e) {
			close();
		}
	}

	/** Even channels carry codec type 1 (RGB565), odd ones JPEG; a video prop goes first. */
	private void frame(int ch, LocalDateTime t) throws IOException {
		String ptz = mPtz[ch];
		String text = t.format(TIME) + "\n" + t.format(DATE) + (ptz == null ? "" : "\n" + ptz);
		boolean jpeg = ch % 2 == 1;
		byte[] data = jpeg ? FramePainter.jpeg(ch, text) : FramePainter.rgb565(ch, text);
		TimeVal tv = new TimeVal();
		tv.mYear = (short) t.getYear();
		tv.mMonth = (short) t.getMonthValue();
		tv.mDay = (short) t.getDayOfMonth();
		tv.mHour = (short) t.getHour();
		tv.mMinute = (short) t.getMinute();
		tv.mSec = (short) t.getSecond();
		tv.mMiliSec = (short) (t.getNano() / 1000000);
		tv.mIsLocal = 1;
		synchronized (this) {
			if ((mOpen >> ch & 1) == 0 || mPaused)
				return;
			if ((mPropSent >> ch & 1) == 0) {
				send(MEDIA, chunk(0, 48).putInt(ch).putInt(jpeg ? 0 : 1).putInt(FramePainter.WIDTH).putInt(FramePainter.HEIGHT)
						.put(Arrays.copyOf(("CAM " + (ch + 1)).getBytes(StandardCharsets.US_ASCII), 32)).array());
				mPropSent |= 1 << ch;
			}
			send(MEDIA, chunk(2, 30 + data.length).putInt(ch).putInt(mFrameNo[ch]++ % 4 == 0 ? 0 : 1)
					.put(tv.getByteArray()).putInt(data.length).put(data).array());
		}
	}

	/** One tone block (1625 samples at 8000 Hz) every 203 ms to the open audio channel or two-way. */
	private void audioLoop() {
		byte[] block = tone();
		try {
			while (!mSock.isClosed()) {
				Thread.sleep(203);
				synchronized (this) {
					if (mAudioCh < 0)
						continue;
					if (!mAudioPropSent)
						send(MEDIA, chunk(1, 16).putInt(1).putInt(8000).putInt(16).putInt(1).array());
					mAudioPropSent = true;
					send(MEDIA, chunk(3, 24 + block.length).putInt(mAudioCh).putInt(mAudioCh == 0x10 ? 0 : 1 << mAudioCh)
							.putInt(block.length).putInt(0).putInt(0).putInt(block.length).put(block).array());
				}
			}
		} catch (IOException | InterruptedException e) {
			close();
		}
	}

	private void close() {
		try {
			mSock.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** An 816-byte IMA ADPCM block of a 394 Hz tone (80 whole periods, so blocks join smoothly). */
	private static synchronized byte[] tone() {
		if (sTone == null) {
			short[] pcm = new short[1625];
			for (int i = 0; i < pcm.length; i++)
				pcm[i] = (short) (6000 * Math.sin(2 * Math.PI * 80 * i / pcm.length));
			sTone = new byte[816];
			adpcm(pcm, adpcm(pcm, 0, null), sTone);
		}
		return sTone;
	}

	/** Encodes a block starting at step index (into out, if given); returns the last step index. */
	private static int adpcm(short[] pcm, int index, byte[] out) {
		int pred = pcm[0];
		if (out != null) {
			out[0] = (byte) pred;
			out[1] = (byte) (pred >> 8);
			out[2] = (byte) index;
		}
		for (int i = 1; i < pcm.length; i++) {
			int step = STEPS[index], diff = pcm[i] - pred, code = 0, delta = step >> 3;
			if (diff < 0) {
				code = 8;
				diff = -diff;
			}
			if (diff >= step) {
				code |= 4;
				diff -= step;
				delta += step;
			}
			if (diff >= step >> 1) {
				code |= 2;
				diff -= step >> 1;
				delta += step >> 1;
			}
			if (diff >= step >> 2) {
				code |= 1;
				delta += step >> 2;
			}
			pred = Math.max(-32768, Math.min(32767, (code & 8) != 0 ? pred - delta : pred + delta));
			index = Math.max(0, Math.min(88, index + INDEX[code & 7]));
			if (out != null)
				out[4 + (i - 1) / 2] |= (byte) ((i - 1) % 2 == 0 ? code : code << 4);
		}
		return index;
	}
}
