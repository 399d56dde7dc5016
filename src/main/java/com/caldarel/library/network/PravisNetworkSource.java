/*
 * Streams video and audio from a remote recorder over one TCP socket and sends it control
 * requests. open starts a thread that connects, sends a login and starts a once-a-second heartbeat
 * timer, then startRead launches a receive thread that reads a fixed-size header and its body and
 * dispatches on the header id to the SourceListener; a successful login answer in turn sends the
 * DVR info request. Each sender builds a packet object, serializes it into a buffer of the
 * packet's own length and hands it to SendStreamData, which is synchronized, so every packet goes
 * out in one write under the lock. ConnectPathFinder is a separate blocking exchange with a
 * hole-punch server whose parsed address is kept in stuntReturn and read back by GetOpenParam.
 * close sends a logout and tears the threads and socket down through cleanConnection.
 */
package com.caldarel.library.network;

import android.util.Log;

import com.caldarel.library.error.pravis.PravisError;
import com.caldarel.library.network.pravis.AnsDVRInfo;
import com.caldarel.library.network.pravis.AnsLoginPacket;
import com.caldarel.library.network.pravis.AnsTwowayAudio;
import com.caldarel.library.network.pravis.AnsXmlPacket;
import com.caldarel.library.network.pravis.AudioProp;
import com.caldarel.library.network.pravis.ChunkDataUnit;
import com.caldarel.library.network.pravis.HeaderPacket;
import com.caldarel.library.network.pravis.HeartbeatPacket;
import com.caldarel.library.network.pravis.ReqCloseAudioChannelPacket;
import com.caldarel.library.network.pravis.ReqCloseChannelPacket;
import com.caldarel.library.network.pravis.ReqDVRInfo;
import com.caldarel.library.network.pravis.ReqLoginPacket;
import com.caldarel.library.network.pravis.ReqLogoutPacket;
import com.caldarel.library.network.pravis.ReqOpenAudioChannelPacket;
import com.caldarel.library.network.pravis.ReqOpenChannelPacket;
import com.caldarel.library.network.pravis.ReqPTZ;
import com.caldarel.library.network.pravis.ReqPauseContinuePacket;
import com.caldarel.library.network.pravis.ReqRelay;
import com.caldarel.library.network.pravis.ReqSearchPlayMode;
import com.caldarel.library.network.pravis.ReqTwowayAudio;
import com.caldarel.library.network.pravis.ReqXmlPacket;
import com.caldarel.library.network.pravis.VideoProp;
import com.caldarel.library.source.HolepunchMsg;
import com.caldarel.library.source.OneAudioFrame;
import com.caldarel.library.source.OneFrame;
import com.caldarel.library.source.OpenParam;
import com.caldarel.library.source.Source;
import com.caldarel.library.source.SourceListener;
import com.caldarel.library.util.ByteArrayUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PravisNetworkSource extends Source {

	/**
	 * Role, command, result and error codes of the hole-punch message; ConnectPathFinder writes
	 * the PF client role and connect command and checks the reply's result, command and error code
	 * against these.
	 */
	private static final int XSTUNT_SUCCESS = 28673;
	private static final int XSTUNT_FAILURE = 28674;  
	private static final int XSTUNT_DUPLICATE_SERVERID = 28675;
	private static final int XSTUNT_DUPLICATE_CLIENTID = 28676;
	private static final int XSTUNT_NOTFOUND_SERVERID = 28677;
	private static final int XSTUNT_SAMENAT_FAILURE = 28678;
	private static final int XSTUNT_MATCH_FAILURE = 28679;
	private static final int XSTUNT_INVALIDIDINFO_FAILURE = 28680;
	private static final int XSTUNT_SERVER_NOTCONNECTED = 28681;
	private static final int XSTUNT_SERVER_NOTPORTFOWARDING = 28682;
	private static final int XSTUNT_RESULT_OK = 24577;
	private static final int XSTUNT_RESULT_FAILURE = 24578;
	private static final int XSTUNT_CONNECT_CMD = 20481;
	private static final int XSTUNT_DISCONNECT_CMD = 20482;
	private static final int XSTUNT_MATCH_CMD = 20483;
	private static final int XSTUNT_OPENHOLE = 20484;
	private static final int XSTUNT_HOLECONNECT_CMD = 20485;
	private static final int XSTUNT_HOLERETRYCONNET_CMD= 20486;
	private static final int XSTUNT_RECHANGE_CMD =20487;
	private static final int XSTUNT_CHANGESOCKET_CMD= 20488;
	private static final int XSTUNT_KEEPALIVE_CMD = 20489;
	private static final int XSTUNT_PFCONNECT_CMD = 20490;
	private static final int XSTUNT_PFDISCONNECT_CMD = 20491;
	private static final int XSTUNT_PFMATCH_CMD = 20492;
	private static final int XSTUNT_RSERVER_ROLE = 16385;
	private static final int XSTUNT_SERVER_ROLE = 16386;
	private static final int XSTUNT_CLIENT_ROLE = 16387;
	private static final int XSTUNT_RECHANGE_ROLE = 16388;
	private static final int XSTUNT_PFRSERVER_ROLE = 16389;
	private static final int XSTUNT_PFSERVER_ROLE = 16390;
	private static final int XSTUNT_PFCLIENT_ROLE = 16391;
	private static final int XSTUNT_NONE_CMD = 16392;
	
	/****************************************************
	 * Members
	 ****************************************************/
	public static int TICK_LIMIT = 60;
	
	/**
	 * Socket and its streams, set by TryConnect and nulled again by cleanConnection; every sender
	 * writes through mOut.
	 */
	private Socket mConn = null;
	private InputStream mIn = null;	
	private OutputStream mOut = null;	
	
	/**
	 * Only the low 16 bits reach the device, through shortValue in RequestLogin.
	 */
	private Long mOEM;	
	
	private SourceListener mListener = null;
	
	// Recv Stream 
	private Thread mRecvThread = null;
	
	// 1 Sec Timer
	private Timer mHeartbeatTimer = null;
	
	/**
	 * Held by reference from open; TryConnect writes the resolved host back into it and
	 * RequestChannelOpen stores the doubled channel mask in its _ch.
	 */
	private OpenParam mOpenParam = null;	
	private Thread mOpenThread = null;		
	
	/**
	 * Set by close so that a connect failure caused by the user's own close is not reported as an
	 * error.
	 */
	private boolean mUserDisconnected = false;
	/**
	 * Guards open against starting a second connect thread; cleared at the end of TryConnect or by
	 * cleanConnection.
	 */
	private boolean mIsTryConnecting = false;
	/**
	 * Stop signal for the receive loop and for recvData's polling.
	 */
	private boolean mIsRunningRecvThread = false;
	/**
	 * Gates the Request methods, which return without sending while it is false.
	 */
	private boolean mIsConnected = false;
	
	/**
	 * Video properties indexed by channel number, so only channels 0 to 15 are kept; filled from
	 * type-0 media units and read when a type-2 frame for that channel arrives.
	 */
	private VideoProp[] mVideoProp = new VideoProp[16];
	private AudioProp mAudioProp;		
	
	/**
	 * Count of valid bytes at the front of mSendAudioBuffer; sendAudio sends and resets it once it
	 * passes mMaxSendDataSize.
	 */
	private int mFilledSendAudioBuffer = 0;	
	
	private byte mSendAudioBuffer[] = new byte[2048];
	
	private static final int mMaxSendDataSize = 1024;
	
	/**
	 * While true the receive thread drops media units; set by a pause request and cleared when the
	 * pause/continue answer arrives.
	 */
	private Boolean mPausing = false;
	private Boolean mPaused = false;
	
	private HolepunchMsg stuntserverMsg = null;
	
	/**
	 * Hole address parsed from the last accepted hole-punch reply.
	 */
	public OpenParam stuntReturn = new OpenParam();
	
	class OpenThread implements Runnable{
		/**
		 * Runs the connect on its own thread and clears mOpenThread when TryConnect returns,
		 * whether it succeeded or not.
		 */
		public void run(){
			TryConnect();									
			mOpenThread = null;
		}		
	}

	class recv_thread implements Runnable {
		
		/**
		 * Fills exactly _len bytes by polling available and sleeping 10 ms whenever nothing is
		 * buffered, so the thread never blocks inside read and sees the stop flag within about
		 * that long. Returns -1 on end of stream or any exception, and 0 both when the buffer is
		 * full and when the stop flag clears part way, which is why run checks the flag again
		 * after each call.
		 */
		protected int recvData(byte[] _data, int _len) {
			
			int errorResult = -1;								
			int read_byte = 0;	
			int will_read = _len;
		
			while (mIsRunningRecvThread)
			{
				try{					
					
					int cur_read = 0;
					if (mIn.available() > 0)
					{						
						// Reads at offset read_byte for at most will_read bytes, so a short read
						// resumes where it stopped; a 32-byte request read as 20 then 12 ends with
						// read_byte 32 and will_read 0.
						cur_read = mIn.read(_data, read_byte, will_read);
					}
					else 
					{
						Thread.sleep(10, 0);
					}
					
					// read returns -1 only at end of stream, which ends the receive loop.
					if (cur_read < 0 )
						return errorResult;
					
					read_byte += cur_read;
					will_read = will_read - cur_read;
					
					if (read_byte == _len)
						break;
				
				}catch( Throwable e){
					return errorResult;
				}
			}
			
			return 0;
		}
		
		public void run() {

			byte[] header = new byte[HeaderPacket.SIZE];
			byte[] body = null;	

			// One OneFrame is reused for every video frame, so the listener receives the same
			// object each time with its fields overwritten and must copy anything it keeps past
			// the callback.
			OneFrame frame = new OneFrame();
			ChunkDataUnit media = new ChunkDataUnit();			
			HeaderPacket headerData = new HeaderPacket();
			
			while (mIsRunningRecvThread)
			{
				int ret = recvData(header, headerData.GetLength());
				if (ret == -1) {
					break;
				}
				
				if (!mIsRunningRecvThread)
					break;
				
				// ParseData fills id and length, which select the handler and the body size below.
				headerData.ParseData(header);
				
				// The body array only grows: a shorter body reuses the larger array and leaves
				// older bytes past its length, and a zero-length body leaves the array as it was.
				if (headerData.length != 0) {
					try{
						if (body == null) {
							body = new byte[headerData.length];
						}else if (body.length < headerData.length) {
							body = new byte[headerData.length];
						}
						
					}catch (Throwable e){						
						// An allocation failure for the advertised length ends the receive thread.
						return;
					}
					
					ret = recvData(body, headerData.length);
					if (ret == -1) {
						return;
					}	
				}
				
				if (!mIsRunningRecvThread)
					break;
				
				switch (headerData.id)
				{
				case 0x0010:
					// Units are dropped whole while pausing, without parsing, so stored properties
					// are not updated either.
					if(mPausing)
					{
						;// media is dropped while pausing
					}
					else
					{
						media.ParseData(body);
						// Type 0 carries per-channel video properties, 1 audio properties, 2 a
						// video frame and 3 an audio frame.
						if (media.dataType == 0) 
						{
							// Properties for a channel outside 0 to 15 are logged and discarded.
							if (media.videoProp.curVideoCh >= 0 && media.videoProp.curVideoCh < mVideoProp.length)
							{
								mVideoProp[media.videoProp.curVideoCh] = media.videoProp; 
							}
							else
							{
								Log.i("Skip Data", "DkipData");
							}
						}
						else if (media.dataType == 1)
						{
							mAudioProp = media.audioProp;  
						}
						else if (media.dataType == 2 
								&& (media.videoData.curVideoCh < 0 
									|| media.videoData.curVideoCh >= mVideoProp.length 
									|| mVideoProp[media.videoData.curVideoCh] == null))
						{
							Log.i("Skip Data", "DkipData");
						}
						else if (media.dataType == 2)
						{
							// Size, codec and title come from the properties last stored for the
							// frame's channel; the data and timestamp come from the frame itself.
							frame.mLen = media.videoData.streamSize;
							frame.mData = media.videoData.data;
							frame.mCh = media.videoData.curVideoCh;
							
							frame.mCodecType = mVideoProp[media.videoData.curVideoCh].codecType;
							frame.mWidth = mVideoProp[media.videoData.curVideoCh].videoWidth;
							frame.mHeight = mVideoProp[media.videoData.curVideoCh].videoHeight;
							frame.mFrameType = media.videoData.frameType;
							
							frame.mTimeVal = media.videoData.mTimeVal;
							
							try{
								// The whole title array is decoded as ASCII, so any trailing
								// padding bytes become part of the string.
								frame.mVideoTitle = new String(mVideoProp[media.videoData.curVideoCh].title, 0, mVideoProp[media.videoData.curVideoCh].title.length, "ASCII");
							}catch(UnsupportedEncodingException e){
								frame.mVideoTitle = null;
								e.printStackTrace();
							}
							
							mListener.recvFrame(frame);							
						}
						else if(media.dataType == 3)
						{
							OneAudioFrame audioFrame = new OneAudioFrame();
	
							// A channel value of 0x10 is passed through; any other value is
							// replaced by the unit's video mask.
							audioFrame.mAudioChannel = (media.audioData.curAudioCh == 0x10 ? media.audioData.curAudioCh : media.audioData.videoMask);
							// Format fields come from the last type-1 unit received.
							audioFrame.mBitrate = mAudioProp.samplingBits;
							audioFrame.mChannels = mAudioProp.audioChannels;
							audioFrame.mCodecType = mAudioProp.codecType;
							audioFrame.mData = media.audioData.data;
							audioFrame.mLen = media.audioData.streamSize;
							audioFrame.mSamplingrate = mAudioProp.samplingRate;
							
							mListener.recvAudioFrame(audioFrame);
						}
						else 
						{
							Log.i("Skip Data", "DkipData");
						}
					}
					break;
                	
                case 0xA0000001: // login answer
	                	AnsLoginPacket loginPacket = new AnsLoginPacket();
	                    loginPacket.ParseData(body);                                            
	                    
	                    // A zero result means the login was accepted.
	                    if (loginPacket.result != 0) {					
	                    	
	                    	PravisError error = new PravisError();
	                    	error._errorCh = -1;
	                    	
	                    	// Device result codes are mapped to listener error codes; any unlisted
	                    	// code gets the same message as the first case.
	                    	switch (loginPacket.result) {
	                    	case 0xE0000001:	
	                    		error.SetMessage(0xF0000002); 
	                    		break;
	                    	case 0xE0000002:	
	                    		error.SetMessage(0xF0010003); 	                    		                    		
	                    		break;
	                    	case 0xE0000003:	
	                    		error.SetMessage(0xF0020001); 
	                    		break;	                    		
	                    	default:
	                    		error.SetMessage(0xF0000002);
	                    		break;
	                    	}
	                    	
	                    	mListener.recvError(error);	                    		                    	
	                    	
	                    } else {	   	                    
	                    	// Runs on the receive thread and takes the source's lock, so the DVR
	                    	// info request waits if another sender is writing.
	                    	RequestDVRInfo();
	                    }
	                    break;
                case 0xA0000002: // open channel answer
                {
                	System.out.print("recv ans openchannel...\n");
                    mListener.recvResponseOpenChannel();
                }
                	break;
                case 0xA0000004: // close channel answer
                {
                    // The first body byte is passed as the closed channel.
                    mListener.closedChannel((char)body[0]);
                }
                    break;
                case 0xA0000051: // two-way audio answer
                {
                	AnsTwowayAudio ans = new AnsTwowayAudio();
                	ans.ParseData(body);
                	Log.d("[AMCS]", "Receive Twoway Ans.");
                	mListener.recvAnsTwoWayAudio4Pvs(ans.mSendAudioCodec, ans.mSamplingBits, ans.mSamplingRate);
                }
                	break;
                case 0xA0000510: // XML answer
                {
                	// The XML payload is only logged; the listener is then notified through
                	// recvAnsOpenAudio.
                	AnsXmlPacket ansXml= new AnsXmlPacket();
                    ansXml.ParseData(body);              
                     
                    Log.i("XML", "ret : " + ansXml.mXmlData.toString());
                           
                    mListener.recvAnsOpenAudio();
                }
                    break;
                case 0xA0000003: // open audio channel answer
                {
                	Log.d("[AMCS]", "Open Audio Ans.");
                	mListener.recvAnsOpenAudio();
                }
                	break;
                case 0xA0000041: // DVR info answer
                {
                	// Camera count, PTZ connection and relay count from the answer go to the
                	// listener.
                	AnsDVRInfo ansHWInfo = new AnsDVRInfo();
                	ansHWInfo.ParseData(body);                                            
                	
                    mListener.recvHWInfo(ansHWInfo.cameraCount,
                    		ansHWInfo.PTZConnect,
                    		ansHWInfo.relayCount);                    
                }
                
                	break;
                case 0xA0000020: // play mode answer
                    mListener.recvResponsePlayMode();
                    break;                
                case 0xA0000031:
                case 0xA0000100:
                    // ignored silently
                    break;
                case 0xA0000201: // pause/continue answer
                	
	            	Log.i("PAUSE TEST","PPPPPPPPPAAAAAAAAAAAAAAUUUUUUUUUUSSSSSSSSSSSSEEEEEEEEEEEEE!!!!!!!!!!!!!!!!!!!!" + String.valueOf(mPausing));
	            	
	            	// Clearing the flag lets media flow to the listener again after a pause or
	            	// continue request.
	            	mPausing = false;
	            	
	            	// falls through: the id is also logged as skipped
                default:
                	Log.i("Skip ID", "Skip ID : " + headerData.id);
                }
			}
		}
	}

	/**
	 * Runs on the Timer's own thread and goes through the synchronized RequestHeartBeat, which
	 * sends nothing while disconnected.
	 */
	public class SendHeartBeat extends TimerTask
	{
		@Override
		public void run() {			
			 // Send Heartbeat
            RequestHeartBeat();			
		}	
	}
	
	
	/**
	 * The OEM value is kept for the login packet.
	 */
	public PravisNetworkSource(Long _oem) {
		 mOEM  = _oem;	
	}

	@Override
	public void setListener(SourceListener Listener) {
		mListener = Listener;
	}
	
	
	@Override
	public boolean open(OpenParam param) {
		if (mIsTryConnecting == true)
			return  true;
		
		mUserDisconnected = false;
		mIsTryConnecting = true;	
		
		
		mIsConnected = false;
		
		mOpenParam = param;
		
		mOpenThread = new Thread(new OpenThread());
		mOpenThread.start();
		
		
		return true;
	}
	
	@Override
	public boolean ConnectPathFinder(OpenParam param){
		
		Log.i("Info", "Enter ConnectPathFinder Func");
					
		SocketChannel sc = null;
		
		int Leftdata;
		int Wlength;
		int Rlength=0;
		int remainingdata;
		ByteBuffer rbuf;
		int datasize = 0;
		
		try{	
			
			/*******************************************************/
			
			// Packet Set Data Start
			stuntserverMsg = new HolepunchMsg();
			
			stuntserverMsg.msgPrefix = 0xFB20;
			stuntserverMsg.msgPostfix = 0xFD40;		
			
			// Marks this side as the PF client and the message as a PF connect request.
			stuntserverMsg.role = XSTUNT_PFCLIENT_ROLE; // Pathfinder
			stuntserverMsg.cmd = XSTUNT_PFCONNECT_CMD;
			
			String ownID= "sampleid1";
			
			ByteArrayUtil.StringToByte2(stuntserverMsg.ownIDInfo, 0, ownID);		
			Log.i("Info", "stuntserverMsg.ownIDInfo : " + stuntserverMsg.ownIDInfo.toString());		
			
			// The own ID and the peer ID, the latter taken from the open parameter's user id, are
			// written from offset 0 of their message fields.
			ByteArrayUtil.StringToByte2(stuntserverMsg.peerIDInfo, 0, param._user_id);
			Log.i("Info", "stuntserverMsg.peerIDInfo : " + stuntserverMsg.peerIDInfo.toString());
			
			// Packet Set Data End
			
			/*******************************************************/
					
			byte[] sendBuffer = new byte[HolepunchMsg.SIZE];

			sc = SocketChannel.open();
					
			InetAddress serverAddr =null;   
	   	
			serverAddr =  InetAddress.getByName(param._URL);
			
			InetSocketAddress sockAddr =  new InetSocketAddress(serverAddr, param._port);
	   	
			// A new SocketChannel is in blocking mode, so connect returns once connected and
			// finishConnect has nothing left to wait for.
			sc.connect(sockAddr);		
					
			sc.finishConnect();
			
			InputStream in = sc.socket().getInputStream();
			Channels.newChannel(in);
			
			OutputStream out = sc.socket().getOutputStream();
			WritableByteChannel wbc = Channels.newChannel(out);
			
			Log.i("Info", "Data make");
			
			/******* Socket Sent Start ********/
			
			stuntserverMsg.MakePacketData(sendBuffer, HolepunchMsg.SIZE);
			
			ByteBuffer wbuf = ByteBuffer.wrap(sendBuffer);
			
			Leftdata = wbuf.remaining();
			Log.i("Socket write Data", "byteBuffer left data : " + Leftdata);
			
			try {
				if (sc.socket().isConnected()) {
					Log.i("Info", "Connect");
				}
				// Blocking mode is switched on only around the write and switched off again after
				// it.
				sc.configureBlocking(true);
				Wlength = wbc.write(wbuf);
				Log.i("Socket write Data", "write SendBuffer : " + Wlength);
				
				sc.configureBlocking(false);
				
				remainingdata = wbuf.remaining();
				Log.i("Socket write Data", "byteBuffer remainingdata : " + remainingdata);
					
			} catch (Throwable ex) {
				
				Log.i("Error", "Data Send Fail");
				ex.printStackTrace();
				return false;
			}

			/******* Socket Sent End ********/


			/******* Socket Read Start ********/
			
			rbuf = ByteBuffer.allocate(400);
			
			int rbufLimit = rbuf.limit();		
			
			Log.i("Info", "read Buffer Length : " + rbufLimit);
			
			rbuf.clear();
			
		
			if (sc.socket().isConnected()) {
				Log.i("Info", "Connect");			
				
				// Each blocking read appends to rbuf and adds to datasize; the loop returns false
				// at end of stream and breaks once datasize reaches HolepunchMsg.SIZE, so a reply
				// split into two reads is joined before parsing.
				while (Rlength > -1) {
					try {
						Log.i("Info", "sc.isOpen");
						sc.configureBlocking(true);

						Log.i("Info", "sc.read(rbuf)");
						
						Rlength = sc.read(rbuf);
						
						Log.i("Socket read Data", "read SendBuffer : " + Rlength );
						
						sc.configureBlocking(false);
						
							
						datasize += Rlength;
							
						remainingdata = rbuf.remaining();
							
						Log.i("Socket read Data", "byteBuffer remainingdata : " + remainingdata);
								
						if (Rlength == -1) 
						{
							Log.i("Info", "rvalue == -1");
							return false;
						}
						
						// a whole message has arrived
						else if (HolepunchMsg.SIZE <= datasize) {
							Log.i("Info", "rvalue > 0");						
							
							break;
						}

					} catch (Throwable ex) {
						Log.i("Error", "Data Read Fail");
						ex.printStackTrace();
						return false;
					}
				}
			}

			sc.close();
			
			Log.i("Socket read Data", "read SendBuffer : " + rbufLimit );
			
			String readPosition = Integer.toString(rbuf.position());
			
			Log.i("Socket read Data", "ReadBuffer Position : " + readPosition );
		
			// flip sets the limit to the bytes read and the position to zero, so get copies
			// exactly the received bytes.
			byte[] readBuffer = new byte[rbuf.position()];		
					
			rbuf.flip();		
		
			rbuf.get(readBuffer);		
			
			String s = new String(readBuffer);
			
			int pos = 0;
			
			// An absolute getInt reads the first four bytes without moving the position; the value
			// is only logged.
			int msgPrefix = rbuf.getInt(pos);
			
			Log.i("Info", "Data Parse msgPrefix : " + msgPrefix);

			Log.i("Socket read Data", "read SendBuffer : " + s );

			Log.i("Info", "Data Parse");
			
			// ParseData fills the message's result, command and error fields and returns the hole
			// address.
			stuntReturn = stuntserverMsg.ParseData(readBuffer);
			
			// Accepted when the result is OK and the command is PF match, or whenever the error
			// code is the same-NAT failure regardless of the other two.
			if ((stuntserverMsg.result != XSTUNT_RESULT_OK || stuntserverMsg.cmd != XSTUNT_PFMATCH_CMD) 
					&& stuntserverMsg.error_code != XSTUNT_SAMENAT_FAILURE) {		
				return false;
			}

			Log.i("Data", "Hole IP : " + stuntReturn._URL);
			Log.i("Data", "Hole Port : " + Integer.toString(stuntReturn._port));
						
		}catch (IOException e) {
				e.printStackTrace();
				Log.i("Error", "Connect Fail : " + param._URL);
				return false;
		}finally {
			// The channel is closed on every exit path; closing an already closed channel has no
			// further effect.
			try {
				if (sc != null)
					sc.close();
			}catch (IOException e) {
			}
		}
		
		return true;
		
	}
	
	@Override
	public OpenParam GetOpenParam() {
		OpenParam return_param = new OpenParam();	
		
		return_param._URL = stuntReturn._URL;
		Log.i("return Data", "return Hole IP : " + return_param._URL);
		
		return_param._port = stuntReturn._port;
		Log.i("return Data", "return Hole Port : " + return_param._port);

		return return_param;
	}
	
	/**
	 * Returns the address unchanged, so TryConnect keeps the host it was given.
	 */
	public String RequestNReceiveDDNS(String URL){
		
		String returnIP;
		
		returnIP = URL;
		
		return returnIP;
	}
	
	/**
	 * Sends user id, password, mode and OEM code with no encryption and no extension data; the
	 * device's answer is handled by the receive thread.
	 */
	public synchronized void RequestLogin() {
		if (!mIsConnected)
			return;
		
		ReqLoginPacket reqLoginPacket = new ReqLoginPacket();
		
		reqLoginPacket.userID = mOpenParam._user_id;
		reqLoginPacket.userPassword = mOpenParam._password;
		reqLoginPacket.oemCode = mOEM.shortValue();
		reqLoginPacket.encMode = 0;
		reqLoginPacket.mode = (byte)mOpenParam._mode;
		reqLoginPacket.extLen = 0;									
				
        int sendSize = reqLoginPacket.GetLength();
        byte[] sendBuffer = new byte[sendSize];
        
        reqLoginPacket.MakePacketData(sendBuffer, sendSize); 
        
        SendStreamData(sendBuffer, sendSize);                                
	}
	
	@Override
	public synchronized void RequestChannelAudioOpen(int Ch) {
		
		if (!mIsConnected)
			return;
		
		System.out.println(Ch);
		
        ReqOpenAudioChannelPacket reqOpenChannelPacket = new ReqOpenAudioChannelPacket();
        reqOpenChannelPacket.mAudioChannel = Ch;
        
        int sendSize = reqOpenChannelPacket.GetLength();
        byte[] sendBuffer = new byte[sendSize];
        
        reqOpenChannelPacket.MakePacketData(sendBuffer, sendSize);        
        SendStreamData(sendBuffer, sendSize);
	}
	
	
	@Override
	public synchronized void RequestChannelOpen(int Ch, boolean skipFrame) 
	{
		if (!mIsConnected)
			return;
		
		// the channel mask is sent in both the low and the high 16 bits
		int copyChan = Ch;
		// With a mask in the low 16 bits, Ch 0x0003 gives 0x00030003.
		int ch = Ch + (copyChan << 16);
		ReqOpenChannelPacket reqOpenChannelPacket = new ReqOpenChannelPacket();
		reqOpenChannelPacket.videoChannel = ch;
		
		int sendSize = reqOpenChannelPacket.GetLength();
		byte[] sendBuffer = new byte[sendSize];
		
		reqOpenChannelPacket.MakePacketData(sendBuffer, sendSize);
		
		SendStreamData(sendBuffer, sendSize);
		
		// The combined value, not the caller's mask, is what is kept in the open parameter.
		mOpenParam._ch = ch;
	}
		
	@Override
	public synchronized void RequestChannelAudioClose(int ch) {
	
		if (!mIsConnected)
			return;
		
		// A zero mask selects no channel, so nothing is sent.
		if(ch == 0)
		{
			return;
		}
		
		ReqCloseAudioChannelPacket reqCloseChannelPacket = new ReqCloseAudioChannelPacket();
		reqCloseChannelPacket.mAudioChannel = ch;			
		
		int sendSize = reqCloseChannelPacket.GetLength();
		byte[] sendBuffer = new byte[sendSize];
		
		reqCloseChannelPacket.MakePacketData(sendBuffer, sendSize);
		
		SendStreamData(sendBuffer, sendSize);
	}
	
	@Override
	public synchronized void RequestChannelClose(int ch) {		
	
		if (!mIsConnected)
			return;
		
		// As with audio, a zero mask sends no request.
		if(ch == 0)
		{
			return;
		}
		
		ReqCloseChannelPacket reqCloseChannelPacket = new ReqCloseChannelPacket();
		reqCloseChannelPacket.videoChannel = ch;			
		
		int sendSize = reqCloseChannelPacket.GetLength();
		byte[] sendBuffer = new byte[sendSize];
		
		reqCloseChannelPacket.MakePacketData(sendBuffer, sendSize);
		
		SendStreamData(sendBuffer, sendSize);
	}	
	
	public synchronized void RequestHeartBeat() {
		if (!mIsConnected)
			return;
		
		try {
        
	        HeartbeatPacket heartBeatPacket = new HeartbeatPacket();            	
	        
	        int sendSize = heartBeatPacket.GetLength();
	        byte[] sendBuffer = new byte[sendSize];
	        
	        heartBeatPacket.MakePacketData(sendBuffer, sendSize);
	        
	        SendStreamData(sendBuffer, sendSize);
		} catch (Throwable e){
			if (mHeartbeatTimer != null)
				mHeartbeatTimer.cancel();	  
			
			mHeartbeatTimer = null;
		}
	}
	
	public synchronized void RequestDVRInfo() {
		if (!mIsConnected)
			return;
		
		try {
	        ReqDVRInfo hwInfoPacket = new ReqDVRInfo();            	
	        
	        int sendSize = hwInfoPacket.GetLength();
	        byte[] sendBuffer = new byte[sendSize];
	        
	        hwInfoPacket.MakePacketData(sendBuffer, sendSize); 
	        
	        SendStreamData(sendBuffer, sendSize);
		} catch (Throwable e){	
			
		}
	}
	
	@Override
	public synchronized void RequestRelayInfo() {
		
		if (!mIsConnected)
			return;
		
		try {
			// Builds a pravis_device root with seqid 1 holding one config element that asks for
			// dev_sensor with type get, serializes it as UTF-8 and sends the bytes as an XML
			// packet.
			ReqXmlPacket xmlPacket = new ReqXmlPacket();
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("pravis_device");
			doc.appendChild(rootElement);
			
			Attr attr = doc.createAttribute("seqid");
			attr.setValue("1");
			rootElement.setAttributeNode(attr);

			Element element = doc.createElement("config");
			element.setAttribute("command", "dev_sensor");
			element.setAttribute("type", "get");
			element.setAttribute("request", "");
			rootElement.appendChild(element);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			DOMSource dom = new DOMSource(doc);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(byteStream);
			
			transformer.transform(dom, result);
			xmlPacket.mXmlData = byteStream.toByteArray();
			
			int sendSize = xmlPacket.GetLength();
			byte[] sendBuffer = new byte[sendSize];
			xmlPacket.MakePacketData(sendBuffer, sendSize);
			SendStreamData(sendBuffer, sendSize);
		} catch (Throwable e) {

		}
	}
	
	@Override
	public synchronized void RequestRelay(int ch, int relayNum, boolean relayOn) {
		
		if (!mIsConnected)
			return;
		
		try 
		{	        
			ReqRelay relayPacket = new ReqRelay();	
			
	        int sendSize = relayPacket.GetLength();
	        byte[] sendBuffer = new byte[sendSize];
	        
	        // The base command depends on the state and each relay number adds 2; relay 1 gives
	        // 518 to switch on and 519 to switch off.
	        if (relayOn)
	        {
	        	relayPacket.m_relay_cmd = 516; 
	        }
	        else
	        {
	        	relayPacket.m_relay_cmd = 517;
	        }
	        
	        
	        relayPacket.m_relay_cmd = relayPacket.m_relay_cmd + relayNum * 2;
	        
	        relayPacket.MakePacketData(sendBuffer, sendSize); 
	        
	        SendStreamData(sendBuffer, sendSize);
		} catch (Throwable e)
		{	
			
		}
	}
	
	@Override
	public synchronized void RequestPTZ(int cmd, int ch, int presetNo) {
		
		if (!mIsConnected)
			return;
		
		try {
	        ReqPTZ ptzPacket = new ReqPTZ();            	
	        
	        int sendSize = ptzPacket.GetLength();
	        byte[] sendBuffer = new byte[sendSize];
	        
	        ptzPacket.cmd = cmd;
	        ptzPacket.videoChannel = ch;
	        ptzPacket.presetNo = presetNo;
	        
	        ptzPacket.MakePacketData(sendBuffer, sendSize); 
	        
	        SendStreamData(sendBuffer, sendSize);
		} catch (Throwable e){	
			
		}
	}
	
	public synchronized void RequestLogout(){
		if (!mIsConnected)
			return;
		
		try {
	        ReqLogoutPacket logoutPacket = new ReqLogoutPacket();            	
	        
	        int sendSize = logoutPacket.GetLength();
	        byte[] sendBuffer = new byte[sendSize];
	        
	        logoutPacket.MakePacketData(sendBuffer, sendSize); 
	        
	        SendStreamData(sendBuffer, sendSize);
		} catch (Throwable e){	
			
		}
	}
	
	@Override
	public boolean close() {		
		mUserDisconnected = true;
				
		RequestLogout();
		
		return cleanConnection();
	}
	
	@Override
	public boolean cleanConnection() {
		
		// Does nothing unless connected or connecting, and returns true either way.
		if (mIsConnected || mIsTryConnecting)
		{
			// Flags are cleared first so the receive loop and recvData stop at their next check.
			mIsRunningRecvThread = false;
			mIsTryConnecting = false;
			
			mPausing = false;
			mPaused = false;
			
			try {
				notifyAll();
			}catch (Exception e) {
				e.printStackTrace();			
			}	
			try {
				// The pause gives the receive thread, which polls every 10 ms, time to see the
				// cleared flag.
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			// Input and output are shut down and the socket closed in separate steps, each
			// ignoring its own failure so later steps still run.
			try {					
				if (mConn != null)
					mConn.shutdownInput();
			}catch (Throwable e) {			
			}
			
			try {
				if (mConn != null)
					mConn.shutdownOutput();
			}catch (Throwable e) {				
			}
			
			try {
				if (mConn != null)
					mConn.close();
			}catch (Throwable e) {				
			}
			
			// The threads are joined only after the socket is closed, so a thread still using it
			// is not left waiting on a live connection.
			if (mOpenThread != null) {
				try {
					mOpenThread.join();
				}catch (Throwable e) {				
				}
				mOpenThread = null;
			}
			
			if (mRecvThread != null) {
				try {
					mRecvThread.join();
				}catch (Throwable e) {				
					e.printStackTrace();
				}
				mRecvThread = null;
			}
			
			// Cleared after the joins, then the heartbeat timer is stopped and every reference
			// dropped so a later open starts from nothing.
			mIsConnected = false;
			
			if (mHeartbeatTimer!= null)
				mHeartbeatTimer.cancel();	 
			
			mHeartbeatTimer = null;
			
			mIn = null;
			mOut = null;
			mConn = null;
			mRecvThread = null;
			mOpenThread = null;
			
		}
		return true;
	}
		
	@Override
	public boolean startRead() {
		mIsRunningRecvThread = true;
		mRecvThread = new Thread(new recv_thread());
		mRecvThread.start();
		
		return true;
	}
	
	/**
	 * Writes all _len bytes in one call and returns 0, or -1 if the write throws; the error is
	 * swallowed and the caller decides what to do with the status.
	 */
	public synchronized int SendStreamData(byte[] _data, int _len) {
		int status = 0;
		int will_send = 0;		
		
		will_send = _len;

		try {
			mOut.write(_data, 0, will_send);				
					
		} catch (Throwable e) {					
			status = -1;
		}	
		
		return status;
	}
	
	public boolean TryConnect() {		
		
		boolean result;		
		
		String realIP = RequestNReceiveDDNS(mOpenParam._URL);

		if (realIP != null)
			mOpenParam._URL = realIP;
		
		try {
			InetSocketAddress sockAddr =  new InetSocketAddress(mOpenParam._URL, mOpenParam._port);	

			// 20 Sec connect timeout
			mConn = new Socket();
			// Waits at most 20000 ms for the connection.
			mConn.connect(sockAddr, 20000);
			
			mIn = mConn.getInputStream();	
			mOut = mConn.getOutputStream();
			
			mListener.connectResult(true);
			
			// Must be set before RequestLogin, which returns without sending while it is false.
			mIsConnected = true;
			// Send Login Packet
			RequestLogin();
			
			
			// Send Heartbeat Timer Start
			mHeartbeatTimer = new Timer();
			// The first heartbeat goes out immediately, then one every 1000 ms at a fixed rate.
			mHeartbeatTimer.scheduleAtFixedRate(new SendHeartBeat(), 0, 1000L);
			
			result = true;
		}catch(Throwable ex) {
			ex.printStackTrace();				
			
			if (mUserDisconnected == false) {
				PravisError error = new PravisError();
				error._errorCh = -1;
				error.SetMessage(0xF0000002);
				mListener.recvError(error);
			}
				
			mListener.connectResult(false);				
			
			result = false;
		}
		
		// Cleared on both paths before the receive thread starts, so IsAlive then depends on
		// mIsConnected alone.
		mIsTryConnecting = false;
		
		if (result)	
			startRead();
		
		return result;
	}

	@Override
	public boolean IsAlive() {
		// True while connected or still connecting.
		return mIsConnected|mIsTryConnecting;
	}
	
	@Override
	public boolean IsTryConnecting() {
		return mIsTryConnecting;
	}
	
	
	@Override
	public synchronized void RequestSearchPlayMode(int _playMode, int _speed, TimeVal _timeVal) {
		if (!mIsConnected)
			return;
		
		try {
			ReqSearchPlayMode reqSearchPlayMode = new ReqSearchPlayMode();			
			reqSearchPlayMode.mExtLen = 0;
			reqSearchPlayMode.mPlayMode = (byte)_playMode;
			// The search time goes as the TimeVal's byte form, with search mode 0 and no extension
			// data.
			reqSearchPlayMode.mSearcDateTime = _timeVal.getByteArray();
			reqSearchPlayMode.mSearchMode = 0;
			reqSearchPlayMode.mSpeed = (byte)_speed;
			
			int sendSize = reqSearchPlayMode.GetLength();
			byte[] sendBuffer = new byte[sendSize];
			
			reqSearchPlayMode.MakePacketData(sendBuffer, sendSize);				
			
			SendStreamData(sendBuffer, sendSize);
		} catch (Throwable e) {
		   
		}
	}
	
	@Override
	public synchronized void requestPauseContinue(boolean _continue){
		if (!mIsConnected)
			return;
		
		try {
			ReqPauseContinuePacket pauseContinue = new ReqPauseContinuePacket();
            int sendSize = pauseContinue.GetLength();
            byte[] sendBuffer = new byte[sendSize];
            
            pauseContinue.mContinue = _continue;
            
            pauseContinue.MakePacketData(sendBuffer, sendSize);				
            
            SendStreamData(sendBuffer, sendSize);
		
            // Both flags are set only after the request is written, and only if building and
            // sending did not throw; a pause then drops media until the device's pause/continue
            // answer arrives.
            mPausing = !_continue;
            mPaused = !_continue;
           
		} catch (Throwable e) {
		   
		}
	}
	
	@Override
	public void requestTwoway(boolean _start) {
		ReqTwowayAudio twowayPacket = new ReqTwowayAudio();
		
		try {
			// The start flag is sent as one byte, 1 to start and 0 to stop.
			if (_start)
				twowayPacket.mStart = 0x01;
			else
				twowayPacket.mStart = 0x00;
			
			int sendSize = twowayPacket.GetLength();
			byte[] sendBuffer = new byte[sendSize];
			
			twowayPacket.MakePacketData(sendBuffer, sendSize);
			
			SendStreamData(sendBuffer, sendSize);
		} catch (Throwable e) {}
	}
	
	@Override
	public void sendAudio(byte[] _audio) {
		
		// Incoming audio is appended after the bytes already held.
		System.arraycopy(_audio, 0, mSendAudioBuffer, mFilledSendAudioBuffer, _audio.length);
		
		mFilledSendAudioBuffer += _audio.length;
		
		// Audio is sent only once more than 1024 bytes are held; with 320-byte chunks the fourth
		// call brings the count to 1280 and sends all 1280 bytes as one unit.
		if (mFilledSendAudioBuffer > mMaxSendDataSize) {
			try 
			{	        
				ChunkDataUnit dataUnit = new ChunkDataUnit();
                
                dataUnit.audioData.data = new byte[mFilledSendAudioBuffer];
                dataUnit.dataType = 3;                
                
                dataUnit.mNextLength = 0;
                
                // Outgoing audio is marked with video mask 0 and audio channel -1.
                dataUnit.audioData.videoMask = 0;
                dataUnit.audioData.curAudioCh = -1;
                dataUnit.audioData.streamSize = mFilledSendAudioBuffer;
                dataUnit.audioData.totalSize = mFilledSendAudioBuffer;
                dataUnit.audioData.customHdrSize = 0;
                dataUnit.audioData.paddingSize = 0;
               
                // The held bytes are copied out so the shared buffer can be refilled from its
                // start.
                System.arraycopy(mSendAudioBuffer, 0, dataUnit.audioData.data, 0, mFilledSendAudioBuffer);
    			
                int sendSize = dataUnit.GetLength();
                byte[] sendBuffer = new byte[sendSize];
                
                dataUnit.MakePacketData(sendBuffer, sendSize); 
                
				SendStreamData(sendBuffer, sendSize);
				// The count is reset only after the send call returns, so an exception while
				// building the unit keeps the held audio.
				mFilledSendAudioBuffer = 0;
			} catch (Throwable e){	
				
			}
		}
	}
}
