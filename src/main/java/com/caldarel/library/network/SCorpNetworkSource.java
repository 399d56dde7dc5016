/*
 * Network video source that connects to a recorder over TCP and passes what it receives to a
 * SourceListener. open starts a thread running TryConnect, which may first look up the real IP by
 * a DDNS request. TryConnect then connects, sends a login, starts a one-second heartbeat timer and
 * launches the receive thread. The receive thread reads a fixed header and its payload, then
 * dispatches by protocol id. A login answer triggers the hardware info request. close and
 * cleanConnection stop the flags, the timer and the socket, then join both threads. The volatile
 * flags are shared across the caller, open, receive and timer threads.
 */
package com.caldarel.library.network;

import com.caldarel.library.error.scorp.SCorpError;
import com.caldarel.library.network.scorp.AnsHWInfo;
import com.caldarel.library.network.scorp.HeaderPacket;
import com.caldarel.library.network.scorp.HeartbeatPacket;
import com.caldarel.library.network.scorp.ReqCloseChannelPacket;
import com.caldarel.library.network.scorp.ReqHWInfo;
import com.caldarel.library.network.scorp.ReqLoginPacket;
import com.caldarel.library.network.scorp.ReqOpenChannelPacket;
import com.caldarel.library.network.scorp.TransportedVideo;
import com.caldarel.library.source.OneFrame;
import com.caldarel.library.source.OpenParam;
import com.caldarel.library.source.Source;
import com.caldarel.library.source.SourceListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class SCorpNetworkSource extends Source {

	public static int _TICK_LIMIT = 60;

	private Socket _conn = null;

	private InputStream _in = null;
	private OutputStream _out = null;
	private SourceListener _listener = null;

	private Thread _recv_thread = null;

	private Timer _HeartbeatTimer = null;

	private OpenParam _OpenParam = null;
	private Thread _OpenThread = null;

	/**
	 * Set by close so that failures caused by tearing down the connection are not reported to the
	 * listener as errors.
	 */
	private volatile boolean _userDisconnected = false;
	/**
	 * Guards open against starting a second connect thread while one is still running.
	 */
	private volatile boolean _isTryConnecting = false;
	private volatile boolean _isRunningRecvThread = false;
	private volatile boolean _isConnected = false;

	/**
	 * Sent in the login packet. Values 2 and 254 are replaced by fixed codes there.
	 */
	private Long mOEM = 0L;

	public SCorpNetworkSource(Long _oem) {
		mOEM = _oem;
	}

	@Override
	public void setListener(SourceListener Listener) {
		_listener = Listener;
	}

	@Override
	public OpenParam GetOpenParam() {
		OpenParam return_param = new OpenParam();

		return return_param;
	}

	@Override
	public boolean ConnectPathFinder(OpenParam param) {

		return true;
	}

	@Override
	public boolean open(OpenParam param) {
		// A call made while connecting is ignored but still returns true. Success or failure
		// arrives later through connectResult.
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
	 * Only a URL containing the DDNS suffix is resolved, and the part before the suffix is sent as
	 * mac_addr. Otherwise returnIP stays null, so TryConnect uses the URL as given. Null is also
	 * returned on missing markers or an I/O error. The method uses the shared _conn field, and the
	 * finally block closes it.
	 */
	public String RequestNReceiveDDNS(String URL) {
		String returnIP = null;

		try {
			int index = URL.toLowerCase().indexOf(".ddns.example");
			if (index != -1) {
				String realName = URL.substring(0, index);
				String recvString;
				byte[] recvData = new byte[512];
				int sendLength, totalRead;

				String requestDDNS = "GET /req_ip.asp?mac_addr=" + realName
						+ " HTTP/1.0\r\n\r\n";

				byte[] sendMsg = requestDDNS.getBytes();
				sendLength = sendMsg.length;

				String strURL = "ddns.example";
				_conn = new Socket(strURL, 10000);
				System.out.print("Connection Success...\n");

				_in = _conn.getInputStream();
				_out = _conn.getOutputStream();

				_out.write(sendMsg, 0, sendLength);

				totalRead = 0;

				// Reads until 512 bytes arrive or the server closes the stream, so a short reply
				// ends at end of stream.
				do {
					int curRead = _in.read(recvData, totalRead, 512 - totalRead);
					if (curRead == -1)
						break;
					totalRead = totalRead + curRead;
				} while (totalRead < 512);
				// The whole 512-byte buffer is decoded, unused zero bytes included. Only the text
				// between the markers is used.
				recvString = new String(recvData);

				int firstIndex = recvString.indexOf("<!--[[DDNS_REQIP");
				if (firstIndex == -1) {
					return null;
				}
				// The skip of 16 is the length of the opening marker. A reply holding the marker,
				// then abc, then ]]--> yields abc.
				recvString = recvString.substring(firstIndex + 16);
				int lastIndex = recvString.indexOf("]]-->");

				if (lastIndex == -1) {
					return null;
				}
				returnIP = recvString.substring(0, lastIndex);

				_out.close();
				_in.close();
				_conn.close();

			}
		} catch (NullPointerException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (_conn != null)
					_conn.close();
			} catch (IOException e) {
			}
		}

		return returnIP;
	}

	public boolean TryConnect() {
		// Check DDNS
		String realIP = RequestNReceiveDDNS(_OpenParam._URL);

		if (realIP != null) {
			// Overwrites the stored URL, so the connect below uses the resolved address.
			_OpenParam._URL = realIP;
		}

		try {
			InetSocketAddress sockAddr = new InetSocketAddress(_OpenParam._URL,
					_OpenParam._port);

			_conn = new Socket();
			// Waits up to 60 seconds for the connection to open before an IOException is thrown.
			_conn.connect(sockAddr, 60000);

			_in = _conn.getInputStream();
			_out = _conn.getOutputStream();
			// The listener hears of success before the login is sent. _isConnected must be true
			// before RequestLogin, or the login is skipped.
			_listener.connectResult(true);

			_isConnected = true;
			RequestLogin();
			_HeartbeatTimer = new Timer();
			// The first heartbeat goes out at once, then one every 1000 ms on the timer's own
			// thread.
			_HeartbeatTimer.scheduleAtFixedRate(new SendHeartBeat(), 0, 1000);

		} catch (UnknownHostException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();

			// Each failure path reports an error only if the user did not close. It always reports
			// connectResult(false) and clears the trying flag so open can run again.
			if (_userDisconnected == false) {
				SCorpError error = new SCorpError();
				error._errorCh = -1;
				error.SetMessage(0xF0000002); // Connected Failed..
				_listener.recvError(error);
			}

			_listener.connectResult(false);

			_isTryConnecting = false;
			return false;
		} catch (IOException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();

			if (_userDisconnected == false) {
				SCorpError error = new SCorpError();
				error._errorCh = -1;
				error.SetMessage(0xF0000002); // Connected Failed..
				_listener.recvError(error);
			}

			_listener.connectResult(false);

			_isTryConnecting = false;
			return false;
		} catch (SecurityException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();

			if (_userDisconnected == false) {
				SCorpError error = new SCorpError();
				error._errorCh = -1;
				error.SetMessage(0xF0000002); // Connected Failed..
				_listener.recvError(error);
			}

			_listener.connectResult(false);

			_isTryConnecting = false;
			return false;
		}

		// The trying flag is cleared before the receive thread starts, so IsAlive now rests on
		// _isConnected.
		_isTryConnecting = false;
		startRead();

		return true;
	}

	public void RequestLogin() {
		if (_isConnected == true) {
			ReqLoginPacket reqLoginPacket = new ReqLoginPacket();
			reqLoginPacket._UserID = _OpenParam._user_id;
			reqLoginPacket._Password = _OpenParam._password;

			// The default code is the low byte of the OEM value.
			reqLoginPacket._oemInfo = mOEM.byteValue();

			if (mOEM == 2) {
				reqLoginPacket._oemInfo = (byte) 0x15;
			} else if (mOEM == 254) {
				reqLoginPacket._oemInfo = (byte) 0x14;
			}

			int sendSize = reqLoginPacket.GetLength();

			byte[] sendBuffer = new byte[sendSize];

			reqLoginPacket.MakePacketData(sendBuffer, sendSize);

			SendStreamData(sendBuffer, sendSize);
		}
	}

	@Override
	public void RequestChannelOpen(int Ch, boolean skipFrame) {
		if (_isConnected == true) {
			// Ch is a bit mask, and each set bit i opens channel i. Ch = 5 (binary 101) opens
			// channels 0 and 2 and leaves _OpenParam._ch at 2.
			for (int i = 0; i < 32; i++) {
				if (((Ch >> i) & 1) == 1) {
					System.out.print("RequestChannelOpen");
					System.out.println(i);
					ReqOpenChannelPacket reqOpenChannelPacket = new ReqOpenChannelPacket();
					reqOpenChannelPacket._AccessMode = 0;
					reqOpenChannelPacket._ChannelNo = (byte) i;
					reqOpenChannelPacket._VideoType = 0;

					int sendSize = reqOpenChannelPacket.GetLength();

					byte[] sendBuffer = new byte[sendSize];

					reqOpenChannelPacket.MakePacketData(sendBuffer, sendSize);

					SendStreamData(sendBuffer, sendSize);
					_OpenParam._ch = i;
				}
			}
		}
	}

	@Override
	public void RequestChannelClose(int ch) {
		if (_isConnected == true) {
			System.out.print("RequestChannelClose");
			System.out.println(ch);
			ReqCloseChannelPacket reqCloseChannelPacket = new ReqCloseChannelPacket();
			// Here ch is a single channel number, not a mask.
			reqCloseChannelPacket._ChannelNo = (byte) ch;

			int sendSize = reqCloseChannelPacket.GetLength();

			byte[] sendBuffer = new byte[sendSize];

			reqCloseChannelPacket.MakePacketData(sendBuffer, sendSize);

			SendStreamData(sendBuffer, sendSize);
		}
	}

	public void RequestHeartBeat() {
		if (_isConnected == true) {
			HeartbeatPacket heartBeatPacket = new HeartbeatPacket();

			int sendSize = heartBeatPacket.GetLength();

			byte[] sendBuffer = new byte[sendSize];

			heartBeatPacket.MakePacketData(sendBuffer, sendSize);

			SendStreamData(sendBuffer, sendSize);
		}
	}

	public void RequestDVRInfo() {
		if (_isConnected == true) {
			ReqHWInfo hwInfoPacket = new ReqHWInfo();
			int sendSize = hwInfoPacket.GetLength();

			byte[] sendBuffer = new byte[sendSize];

			hwInfoPacket.MakePacketData(sendBuffer, sendSize);

			SendStreamData(sendBuffer, sendSize);
		}
	}

	@Override
	public boolean close() {
		_userDisconnected = true;
		return cleanConnection();
	}

	@Override
	public boolean cleanConnection() {
		// With nothing connected or connecting, this does nothing and returns true.
		if (_isConnected == true || _isTryConnecting == true) {
			_isRunningRecvThread = false;
			_isTryConnecting = false;
			try {
				// The pause gives the receive loop time to see the cleared flag before the socket
				// goes away.
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// The timer is cancelled before the socket closes, so no heartbeat write races the
			// teardown.
			if (_HeartbeatTimer != null) {
				_HeartbeatTimer.cancel();
			}
			_HeartbeatTimer = null;

			// Shutting down and closing the socket unblocks a receive thread stuck in read, so the
			// joins below can finish. Each step ignores its own failure so the next one still
			// runs.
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

			// If this runs on the open thread or the receive thread itself, join waits on its own
			// thread.
			if (_OpenThread != null) {
				try {
					_OpenThread.join();
				} catch (Throwable e) {
				}
				_OpenThread = null;
			}
			if (_recv_thread != null) {
				try {
					_recv_thread.join();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				_recv_thread = null;
			}
			// Fields are cleared only after both threads have ended, so neither thread sees them
			// go null while it runs.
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
		_isRunningRecvThread = true;
		_recv_thread = new Thread(new recv_thread());
		_recv_thread.start();
		return true;
	}

	public class SendHeartBeat extends TimerTask {

		/**
		 * Runs on the Timer thread. Sends nothing once _isConnected is false.
		 */
		public void run() {
			RequestHeartBeat();
		}
	}

	class recv_thread implements Runnable {

		/**
		 * Loops until exactly _len bytes are read. It returns -1 at end of stream or on an
		 * exception. It returns 0 after a full read, and also when the flag is cleared mid-read,
		 * which leaves the buffer partial.
		 */
		protected int recvData(byte _data[], int _len) {
			int read_byte = 0;
			int will_read = _len;
			int cur_read;

			while (_isRunningRecvThread == true) {
				try {
					cur_read = _in.read(_data, read_byte, will_read);
					if (cur_read < 0)
						return -1; // Pipe Failed..
					read_byte = read_byte + cur_read;
					will_read = will_read - cur_read;
				} catch (IOException ex) {
					System.err.println(ex.getMessage());
					ex.printStackTrace();
					return -1; // Pipe Failed..
				} catch (IndexOutOfBoundsException e)
				{
					e.printStackTrace();
					return -1;
				}

				if (read_byte == _len)
					break;
			}

			return 0;
		}

		public void run() {
			byte pHeaderData[] = new byte[HeaderPacket.SIZE];
			HeaderPacket headerData = new HeaderPacket();

			byte pData[] = null;

			while (_isRunningRecvThread == true) {

				if (recvData(pHeaderData, headerData.GetLength()) == -1) {
					break; // Pipe Failed..
				}
				// recvData also returns 0 when stopped mid-read, so the flag is checked again
				// before a partial header is parsed.
				if (_isRunningRecvThread == false)
					break;

				headerData.ParseData(pHeaderData);

				// A negative payload length is treated as a broken stream, ending the loop.
				if (headerData._AppendedDataLen < 0) {
					break; // Pipe Failed..
				}

				if (headerData._AppendedDataLen != 0) {
					try {
						pData = new byte[headerData._AppendedDataLen];
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						break; // Pipe Failed..
					}
					if (recvData(pData, headerData._AppendedDataLen) == -1) {
						break; // Pipe Failed..
					}
				} else
					pData = null;

				// Result 1 means success and is dispatched by protocol id. Any other result is
				// reported as an error.
				if (headerData._Result == 1) {
					switch (headerData._Protocol_ID) {
					// transported video frame
					case 0xAB020001: {
						TransportedVideo transportedVideo = new TransportedVideo();
						transportedVideo.ParseData(pData);

						OneFrame frame = new OneFrame();
						frame.mLen = transportedVideo._VideoDataLen;
						frame.mData = transportedVideo._VideoData;
						frame.mCh = transportedVideo._AccessChanelNo;
						frame.mCodecType = 0;

						_listener.recvFrame(frame);
						frame.mData = null;
						transportedVideo.Clear();
						break;
					}

					// login answer
					case 0xAB010001: {
						// Answering the login with a hardware info request sets the order login,
						// then info, then recvHWInfo with the camera count.
						RequestDVRInfo();

						break;
					}
					// channel closed answer
					case 0xAB010004:
						// The first payload byte is the closed channel's number.
						_listener.closedChannel((char) pData[0]);
						break;

					// hardware info answer
					case 0xAB000001: {
						AnsHWInfo ansHWInfo = new AnsHWInfo();
						ansHWInfo.ParseData(pData);
						_listener.recvHWInfo(ansHWInfo._CameraCount, 0, 0);

						break;
					}
					default:
						break;

					}

				}

				else {
					// The error channel comes from the first payload byte when there is a payload,
					// and is -1 otherwise. Result 0xF0010003 is passed through, and every other
					// failure becomes 0xF0000002.
					if (pData == null) {
						SCorpError error = new SCorpError();

						error._errorCh = -1;

						if (headerData._Result == 0xF0010003) {
							error.SetMessage(0xF0010003);
						} else {
							error.SetMessage(0xF0000002); // Failed..
						}

						_listener.recvError(error);
					} else {
						SCorpError error = new SCorpError();

						error._errorCh = (char) pData[0];
						if (headerData._Result == 0xF0010003) {
							error.SetMessage(0xF0010003);
						} else {
							error.SetMessage(0xF0000002); // Failed..
						}

						_listener.recvError(error);
					}
				}
			}
			// Still running here means the DVR's side failed or closed, not a close().
			if (_isRunningRecvThread == true && _userDisconnected == false) {
				SCorpError error = new SCorpError();
				error._errorCh = -1;
				error.SetMessage(0xF0000002); // Connection lost..
				_listener.recvError(error);
			}
		}
	}

	/**
	 * This source does nothing for PTZ, relay, search, audio, pause and two-way requests.
	 */
	@Override
	public void RequestPTZ(int cmd, int ch, int presetNo) {

	}

	@Override
	public synchronized void RequestRelayInfo() {

	}

	@Override
	public void RequestRelay(int ch, int relayNum, boolean relayOn) {

	}

	/**
	 * Synchronized so that heartbeats from the timer thread and requests from other threads never
	 * interleave the bytes of two packets on the stream. Returns -1 on a write failure and 0
	 * otherwise.
	 */
	public synchronized int SendStreamData(byte[] _data, int _len) {

		int will_send = _len;

		try {
			_out.write(_data, 0, will_send);
		} catch (IOException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();

			return -1; // Pipe Failed..
		}
		catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
			return -1; // Pipe Failed..
		}
		return 0;

	}

	@Override
	public void RequestSearchPlayMode(int rAppMode, int rPlayType,
			TimeVal rPlayBaseTime) {

	}

	@Override
	public void RequestChannelAudioOpen(int _ch) {

	}

	@Override
	public void RequestChannelAudioClose(int _ch) {

	}

	@Override
	public void requestPauseContinue(boolean _continue) {

	}

	@Override
	public boolean IsAlive() {
		// True while connected or still connecting.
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
