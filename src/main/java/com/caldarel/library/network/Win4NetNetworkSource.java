/*
 * Keeps one TCP connection to a Win4Net-framed DVR and turns its packets into listener calls.
 * open() starts a thread that runs TryConnect. TryConnect connects, sends the login, starts a
 * one-second heartbeat timer and then starts the receive thread. The receive thread reads a header
 * and then its body, and dispatches by command: a login answer asks for the hardware info, and
 * frames are passed on through deliverFrame. close() sends a logout and then cleanConnection,
 * which stops the timer, closes the socket and joins both threads. The caller, the open thread,
 * the timer thread and the receive thread share the volatile flags.
 */
package com.caldarel.library.network;

import com.caldarel.library.error.PVError;
import com.caldarel.library.network.win4net.FramePacket;
import com.caldarel.library.network.win4net.HeaderPacket;
import com.caldarel.library.network.win4net.ReqIntsPacket;
import com.caldarel.library.network.win4net.ReqLoginPacket;
import com.caldarel.library.network.win4net.ReqPlayPacket;
import com.caldarel.library.source.OneFrame;
import com.caldarel.library.source.OpenParam;
import com.caldarel.library.source.Source;
import com.caldarel.library.source.SourceListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Source of a Win4Net DVR (site type 5); wire layout in win4net.HeaderPacket. HiKVisionNetworkSource
 * speaks the same framing with its own magic.
 */
public class Win4NetNetworkSource extends Source {

	/**
	 * Magic used by the public constructor; requests carry it and received headers must match it.
	 */
	public static final int MAGIC = 0x57344E54; // "W4NT"

	/**
	 * Written into every request and compared with every received header; subclasses set their own
	 * through the protected constructor.
	 */
	private final int mMagic;

	private Socket _conn = null;

	private InputStream _in = null;
	private OutputStream _out = null;
	protected SourceListener _listener = null;

	private Thread _recv_thread = null;

	private Timer _HeartbeatTimer = null;

	private OpenParam _OpenParam = null;
	private Thread _OpenThread = null;

	/**
	 * Set by close() so that a failed connect or the end of the receive loop does not report an
	 * error.
	 */
	private volatile boolean _userDisconnected = false;
	/**
	 * True from open() until TryConnect returns; while it is true, further open() calls start no
	 * second thread.
	 */
	private volatile boolean _isTryConnecting = false;
	private volatile boolean _isRunningRecvThread = false;
	private volatile boolean _isConnected = false;

	/**
	 * The _oem argument is not used; every instance built this way uses MAGIC.
	 */
	public Win4NetNetworkSource(Long _oem) {
		this(MAGIC);
	}

	protected Win4NetNetworkSource(int _magic) {
		mMagic = _magic;
	}

	@Override
	public void setListener(SourceListener Listener) {
		_listener = Listener;
	}

	@Override
	public OpenParam GetOpenParam() {
		// Returns a new empty OpenParam, not the one given to open().
		return new OpenParam();
	}

	@Override
	public boolean ConnectPathFinder(OpenParam param) {
		return true;
	}

	@Override
	public boolean open(OpenParam param) {
		// A repeated open() while an attempt runs is ignored but still returns true; the real
		// result arrives later through connectResult.
		if (_isTryConnecting == false) {
			_userDisconnected = false;
			_isTryConnecting = true;
			_isConnected = false;
			_OpenParam = param;
			_OpenThread = new Thread(new OpenThread());
			_OpenThread.start();
		}
		return true;
	}

	class OpenThread implements Runnable {
		public void run() {
			TryConnect();
		}
	}

	/**
	 * _isConnected is set before RequestLogin because send() drops packets until it is true. The
	 * heartbeat runs first with no delay and then every 1000 ms. The receive thread starts only
	 * after _isTryConnecting is cleared.
	 */
	public boolean TryConnect() {
		try {
			InetSocketAddress sockAddr = new InetSocketAddress(_OpenParam._URL, _OpenParam._port);

			_conn = new Socket();
			// Waits at most 60000 ms for the connection.
			_conn.connect(sockAddr, 60000);

			_in = _conn.getInputStream();
			_out = _conn.getOutputStream();
			_listener.connectResult(true);

			_isConnected = true;
			RequestLogin();
			_HeartbeatTimer = new Timer();
			_HeartbeatTimer.scheduleAtFixedRate(new SendHeartBeat(), 0, 1000);
		} catch (IOException | SecurityException | IllegalArgumentException ex) {
			ex.printStackTrace();

			// The error goes to the listener only when the user did not close;
			// connectResult(false) is reported either way.
			if (_userDisconnected == false) {
				PVError error = new PVError();
				error._errorCh = -1;
				error.SetMessage(0xF0000002); // Connected Failed..
				_listener.recvError(error);
			}

			_listener.connectResult(false);

			_isTryConnecting = false;
			return false;
		}

		_isTryConnecting = false;
		startRead();

		return true;
	}

	/** Sends a request packet; false when not connected. */
	protected boolean send(HeaderPacket packet) {
		if (_isConnected == false)
			return false;
		int sendSize = packet.GetLength();
		byte[] sendBuffer = new byte[sendSize];
		packet.MakePacketData(sendBuffer, sendSize);
		// SendStreamData returns 0 on success and -1 when the write throws.
		return SendStreamData(sendBuffer, sendSize) == 0;
	}

	public void RequestLogin() {
		ReqLoginPacket reqLoginPacket = new ReqLoginPacket(mMagic);
		reqLoginPacket.mUserID = _OpenParam._user_id;
		reqLoginPacket.mPassword = _OpenParam._password;
		send(reqLoginPacket);
	}

	public void RequestDVRInfo() {
		send(new HeaderPacket(mMagic, HeaderPacket.HWINFO));
	}

	public void RequestHeartBeat() {
		send(new HeaderPacket(mMagic, HeaderPacket.HEARTBEAT));
	}

	@Override
	public void RequestChannelOpen(int Ch, boolean skipFrame) {
		send(new ReqIntsPacket(mMagic, HeaderPacket.OPEN, Ch));
	}

	@Override
	public void RequestChannelClose(int ch) {
		// Channel 0 is never sent a close request.
		if (ch != 0)
			send(new ReqIntsPacket(mMagic, HeaderPacket.CLOSE, ch));
	}

	@Override
	public void RequestPTZ(int cmd, int ch, int presetNo) {
		send(new ReqIntsPacket(mMagic, HeaderPacket.PTZ, cmd, ch, presetNo));
	}

	@Override
	public void RequestSearchPlayMode(int _playMode, int _speed, TimeVal _timeVal) {
		ReqPlayPacket reqPlayPacket = new ReqPlayPacket(mMagic);
		reqPlayPacket.mDirection = _playMode;
		reqPlayPacket.mSpeed = _speed;
		reqPlayPacket.mTimeVal = _timeVal;
		send(reqPlayPacket);
	}

	@Override
	public void requestPauseContinue(boolean _continue) {
		send(new ReqIntsPacket(mMagic, HeaderPacket.PAUSE, _continue ? 1 : 0));
	}

	@Override
	public boolean close() {
		// The flag is set before the logout so that the receive loop, once it ends, does not
		// report a lost connection.
		_userDisconnected = true;
		send(new HeaderPacket(mMagic, HeaderPacket.LOGOUT));
		return cleanConnection();
	}

	@Override
	public boolean cleanConnection() {
		// Does nothing when neither connected nor connecting, and returns true in every case.
		if (_isConnected == true || _isTryConnecting == true) {
			_isRunningRecvThread = false;
			_isTryConnecting = false;
			// The flags are cleared first, so recvData and the read loop stop at their next check;
			// the 500 ms wait comes before the timer and socket are torn down.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			if (_HeartbeatTimer != null) {
				_HeartbeatTimer.cancel();
			}
			_HeartbeatTimer = null;

			// Each shutdown and close is in its own try, so a failing step does not skip the ones
			// after it. shutdownInput makes a blocked read return end of stream, which lets the
			// receive thread end before it is joined.
			try {
				if (_conn != null) {
					_conn.shutdownInput();
				}
			} catch (Throwable e) {
			}

			try {
				if (_conn != null) {
					_conn.shutdownOutput();
				}
			} catch (Throwable e) {
			}

			try {
				if (_conn != null) {
					_conn.close();
				}
			} catch (Throwable e) {
			}

			if (_OpenThread != null) {
				try {
					_OpenThread.join();
				} catch (Throwable e) {
				}
			}
			if (_recv_thread != null) {
				try {
					_recv_thread.join();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			// The fields are reset so that a later open() starts from null streams and threads.
			_isConnected = false;

			_in = null;
			_out = null;
			_conn = null;
			_recv_thread = null;
			_OpenThread = null;
		}
		return true;
	}

	@Override
	public boolean startRead() {
		// The flag is set before the thread starts, so the loop's first check passes.
		_isRunningRecvThread = true;
		_recv_thread = new Thread(new recv_thread());
		_recv_thread.start();
		return true;
	}

	public class SendHeartBeat extends TimerTask {

		public void run() {
			RequestHeartBeat();
		}
	}

	/** Hands one received frame on: the date and time, then the frame. */
	protected void deliverFrame(OneFrame frame) {
		recvDateTime(frame.mTimeVal);
		_listener.recvFrame(frame);
	}

	protected void recvDateTime(TimeVal t) {
		// Packs digits into ints: the date as year, month, day, and the time as, for example,
		// 12:03:09 → 120309.
		_listener.recvDateTime(t.mYear * 10000 + t.mMonth * 100 + t.mDay,
				t.mHour * 10000 + t.mMinute * 100 + t.mSec);
	}

	class recv_thread implements Runnable {

		/** Reads _len bytes; -1 when the pipe failed. */
		protected int recvData(byte _data[], int _len) {
			// Loops because read may return fewer bytes than asked. It also returns 0 when the
			// stop flag clears partway, leaving the buffer partly filled, so callers check
			// _isRunningRecvThread again after each call.
			int read_byte = 0;

			while (_isRunningRecvThread == true && read_byte < _len) {
				try {
					int cur_read = _in.read(_data, read_byte, _len - read_byte);
					if (cur_read < 0)
						return -1; // Pipe Failed..
					read_byte = read_byte + cur_read;
				} catch (IOException | RuntimeException ex) {
					return -1; // Pipe Failed..
				}
			}
			return 0;
		}

		public void run() {
			// The header buffer and HeaderPacket are reused for every packet; each body gets its
			// own array.
			byte pHeaderData[] = new byte[HeaderPacket.SIZE];
			HeaderPacket headerData = new HeaderPacket();

			while (_isRunningRecvThread == true) {
				if (recvData(pHeaderData, HeaderPacket.SIZE) == -1 || _isRunningRecvThread == false)
					break; // Pipe Failed..

				headerData.ParseData(pHeaderData);
				// A wrong magic or a negative length ends the loop, the same as a broken stream.
				if (headerData.mMagic != mMagic || headerData.mLength < 0)
					break; // Pipe Failed..

				byte pData[];
				try {
					// A huge length from the wire can exhaust memory; that is caught and ends the
					// loop.
					pData = new byte[headerData.mLength];
				} catch (OutOfMemoryError e) {
					break; // Pipe Failed..
				}
				if (recvData(pData, headerData.mLength) == -1 || _isRunningRecvThread == false)
					break; // Pipe Failed..

				// A non-zero result is reported with 0xF0010003 kept as is and any other value
				// sent as 0xF0000002, and the packet is not dispatched. Its body has already been
				// read, so the stream stays aligned for the next header.
				if (headerData.mResult != 0) {
					PVError error = new PVError();
					error._errorCh = -1;
					error.SetMessage(headerData.mResult == 0xF0010003 ? 0xF0010003 : 0xF0000002);
					_listener.recvError(error);
					continue;
				}

				switch (headerData.mCmd) {
				case HeaderPacket.LOGIN:
					// A successful login answer is the only place the hardware info request is
					// sent.
					RequestDVRInfo();
					break;
				case HeaderPacket.HWINFO: {
					ByteBuffer b = ByteBuffer.wrap(pData);
					int cameras = b.getInt();
					// The body holds the camera count and then the PTZ mask; the third argument is
					// always 0.
					_listener.recvHWInfo(cameras, b.getInt(), 0);
					break;
				}
				case HeaderPacket.OPEN:
					_listener.recvResponseOpenChannel();
					break;
				case HeaderPacket.CLOSE:
					_listener.closedChannel(ByteBuffer.wrap(pData).getInt());
					break;
				case HeaderPacket.PLAY:
					_listener.recvResponsePlayMode();
					break;
				case HeaderPacket.FRAME: {
					FramePacket framePacket = new FramePacket();
					framePacket.ParseData(pData);

					OneFrame frame = new OneFrame();
					frame.mCh = framePacket.mChannel;
					// Codec type 0 is set for every frame.
					frame.mCodecType = 0;
					frame.mFrameType = framePacket.mFrameType;
					frame.mTimeVal = framePacket.mTimeVal;
					frame.mData = framePacket.mData;
					frame.mLen = framePacket.mLength;
					// Channels are zero-based on the wire, so channel 0 gets the title "CAM 1".
					frame.mVideoTitle = "CAM " + (framePacket.mChannel + 1);
					deliverFrame(frame);
					break;
				}
				default:
					break;
				}
			}
			// Still running here means the DVR's side failed or closed, not a close().
			if (_isRunningRecvThread == true && _userDisconnected == false) {
				PVError error = new PVError();
				error._errorCh = -1;
				error.SetMessage(0xF0000002); // Connection lost..
				_listener.recvError(error);
			}
		}
	}

	@Override
	public synchronized void RequestRelayInfo() {

	}

	@Override
	public void RequestRelay(int ch, int relayNum, boolean relayOn) {

	}

	/**
	 * synchronized, so packets from the heartbeat timer and from callers are written whole, one
	 * after another.
	 */
	public synchronized int SendStreamData(byte[] _data, int _len) {
		try {
			_out.write(_data, 0, _len);
		} catch (IOException | RuntimeException ex) {
			return -1; // Pipe Failed..
		}
		return 0;
	}

	@Override
	public void RequestChannelAudioOpen(int _ch) {

	}

	@Override
	public void RequestChannelAudioClose(int _ch) {

	}

	@Override
	public boolean IsAlive() {
		// Counts as alive while connected or while an attempt is still running.
		return _isConnected | _isTryConnecting;
	}

	@Override
	public boolean IsTryConnecting() {
		return _isTryConnecting;
	}

	@Override
	public void requestTwoway(boolean _start) {
	}

	@Override
	public void sendAudio(byte[] _audio) {

	}

}
