/*
 * Tests of PlayViewActivity's rules that need no live connection, plus one pathfinder lookup over
 * the network. The activity is only created, so its delayed connect never runs. A RecordingSource
 * placed in mSource logs channel requests as text, and RASourceListener is fed frames by hand to
 * see which reach DisplayView. The pathfinder test talks to the pathfinder port of Host.DVR
 * through a PravisNetworkSource.
 */
package com.caldarel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.caldarel.library.network.PravisNetworkSource;
import com.caldarel.library.network.TimeVal;
import com.caldarel.library.source.OneFrame;
import com.caldarel.library.source.OpenParam;
import com.caldarel.library.source.Source;
import com.caldarel.library.source.SourceListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.FramePainter;
import standin.StandInDvr;

/** The rules the viewer rests on: error texts, channel masks, frame dropping; and the pathfinder. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/** Records the channel requests PlayViewActivity makes. */
	static class RecordingSource extends Source {
		/**
		 * Each request as "open <value>" with " force" when skipFrame is set, or as "close
		 * <value>".
		 */
		final List<String> requests = new ArrayList<>();

		public void RequestChannelOpen(int Ch, boolean skipFrame) { requests.add("open " + Ch + (skipFrame ? " force" : "")); }
		public void RequestChannelClose(int ch) { requests.add("close " + ch); }
		/**
		 * The other calls do nothing and report success, alive and not connecting, so the activity
		 * acts as if connected.
		 */
		public void setListener(SourceListener Listener) {}
		public OpenParam GetOpenParam() { return null; }
		public boolean ConnectPathFinder(OpenParam param) { return false; }
		public boolean open(OpenParam param) { return true; }
		public boolean close() { return true; }
		public boolean cleanConnection() { return true; }
		public boolean startRead() { return true; }
		public boolean IsAlive() { return true; }
		public boolean IsTryConnecting() { return false; }
		public void RequestChannelAudioOpen(int _ch) {}
		public void RequestChannelAudioClose(int _ch) {}
		public void RequestPTZ(int cmd, int ch, int presetNo) {}
		public void RequestRelayInfo() {}
		public void RequestRelay(int ch, int relayNum, boolean relayOn) {}
		public void RequestSearchPlayMode(int _playMode, int _speed, TimeVal _timeVal) {}
		public void requestPauseContinue(boolean _continue) {}
		public void requestTwoway(boolean _start) {}
		public void sendAudio(byte[] _audio) {}
	}

	/** Created only: nothing connects (the connect runs 3 s after resume). */
	private static PlayViewActivity created() {
		// The port and empty password are never used, because only create runs, without resume.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayViewActivity.class);
		intent.putExtra("ID", Host.addSite("Rules", 1, "127.0.0.1", 1, ""));
		intent.putExtra("LOGOBITMAP", FramePainter.jpeg(0, "LOGO"));
		return Robolectric.buildActivity(PlayViewActivity.class, intent).create().get();
	}

	@Test
	public void getMessageTurnsErrorCodesIntoTexts() {
		PlayViewActivity activity = created();
		// Each asserted code maps to its string resource, and a code outside them gives the
		// unknown-error text.
		assertEquals(activity.getString(R.string.ERR_WRONGPASSWORD), activity.GetMessage(0xF0010003L));
		assertEquals(activity.getString(R.string.ERR_CANNOTCONNECTTOHOST), activity.GetMessage(0xF0000002));
		assertEquals(activity.getString(R.string.ERR_NOTAUTHENTICATION), activity.GetMessage(-268304383L));
		assertEquals(activity.getString(R.string.ALERT_DISCONNECTED), activity.GetMessage(0xFF000001L));
		assertEquals(activity.getString(R.string.ERR_UNKNOWNERROR), activity.GetMessage(0xEFFFFFFFL));
	}

	@Test
	public void openChannelRequestsThePageAndClosesWhatLeftIt() {
		PlayViewActivity activity = created();
		RecordingSource source = new RecordingSource();
		activity.mSource = source;
		DisplayView view = activity.findViewById(R.id.displayview);

		// The first page holds screens 0 to 3, so mask 15 (bits 0 to 3) is opened with force,
		// after closing the previous value 0.
		activity.openChannel();
		assertEquals("[close 0, open 15 force]", source.requests.toString());
		source.requests.clear();
		// After this call the page holds screens 4 to 7: mask 16+32+64+128 = 240, and the old 15
		// is closed first.
		view.setScreenMode(4, true, false);
		activity.openChannel();
		assertEquals("[close 15, open 240 force]", source.requests.toString());
		source.requests.clear();
		// A page starting at screen 14 wraps modulo 16 to screens 14, 15, 0 and 1:
		// 0x4000+0x8000+1+2 = 0xC003.
		view.mFirstScreenNo = 14;
		activity.openChannel();
		assertEquals("[close 240, open " + 0xC003 + " force]", source.requests.toString());
		source.requests.clear();
		// In single-screen mode the request is 16 and carries no force flag.
		view.setScreenMode(1, true, true);
		activity.openChannel();
		assertEquals("[close " + 0xC003 + ", open 16]", source.requests.toString());
	}

	/**
	 * A codec 1 frame, which goes the native decoder path, with a 320x240 picture from
	 * FramePainter.rgb565 and a date in mTimeVal.
	 */
	private static OneFrame frame(int ch, int frameType) {
		OneFrame frame = new OneFrame();
		frame.mCh = ch;
		frame.mCodecType = 1;
		frame.mFrameType = frameType;
		frame.mData = FramePainter.rgb565(ch, "TEST");
		frame.mLen = frame.mData.length;
		frame.mWidth = 320;
		frame.mHeight = 240;
		frame.mTimeVal.mYear = 2026;
		frame.mTimeVal.mMonth = 12;
		frame.mTimeVal.mDay = 17;
		return frame;
	}

	@Test
	public void recvFrameDropsFramesUntilTheAnswerAndAnIFrame() {
		PlayViewActivity activity = created();
		activity.mSource = new RecordingSource();
		PlayViewActivity.RASourceListener listener = activity.new RASourceListener();
		DisplayView view = activity.findViewById(R.id.displayview);

		activity.openChannel();
		listener.recvFrame(frame(0, 0));
		assertNull("waiting for the open answer", view.mView[0].mImage);
		listener.recvResponseOpenChannel();
		listener.recvFrame(frame(0, 1));
		assertNull("P frame before the first I frame", view.mView[0].mImage);
		listener.recvFrame(frame(0, 0));
		assertNotNull(view.mView[0].mImage);
		assertEquals(20261217, activity.mLastRecvDate);
		// On a multi-screen page a P frame for channel 1 is dropped.
		listener.recvFrame(frame(1, 1));
		assertNull("multi-screen pages decode I frames only", view.mView[1].mImage);

		// In single-screen mode a frame for another channel is dropped. putImage(0, null) clears
		// screen 0 so that the P frame's own image is what gets checked.
		view.setScreenMode(1, true, true);
		listener.recvFrame(frame(1, 0));
		assertNull("another channel than the single screen's", view.mView[1].mImage);
		view.putImage(0, null);
		listener.recvFrame(frame(0, 1));
		assertNotNull("the single screen's P frames", view.mView[0].mImage);

		// A codec 0 frame is a whole JPEG and is drawn even as a P frame while mWaitResponse is
		// set.
		OneFrame jpeg = frame(2, 1);
		jpeg.mCodecType = 0;
		jpeg.mData = FramePainter.jpeg(2, "TEST");
		jpeg.mLen = jpeg.mData.length;
		activity.mWaitResponse = true;
		listener.recvFrame(jpeg);
		assertNotNull("whole images are never held back", view.mView[2].mImage);
	}

	/** ConnectPathFinder: a registered peer id gives GetOpenParam the DVR's address; an unknown id or no server gives false. */
	@Test
	public void pathfinderGivesTheAddressOfARegisteredPeerOnly() {
		int mark = Host.mark();
		PravisNetworkSource source = new PravisNetworkSource(1L);
		OpenParam param = new OpenParam();
		param._URL = "127.0.0.1";
		param._port = StandInDvr.PATHFINDER_PORT;
		param._user_id = Host.DVR.peerIds.get(0);
		assertTrue(source.ConnectPathFinder(param));
		OpenParam hole = source.GetOpenParam();
		assertEquals("127.0.0.1", hole._URL);
		assertEquals(StandInDvr.PRAVIS_PORT, hole._port);
		Host.waitEvent(mark, "pathfinder peer=" + param._user_id + " match");

		// An id the pathfinder does not know gives false and is logged as unknown.
		param._user_id = "not-registered";
		assertFalse(source.ConnectPathFinder(param));
		Host.waitEvent(mark, "pathfinder peer=not-registered unknown");
		// A port with no listener gives false too.
		param._port = StandInDvr.PATHFINDER_PORT + 90;
		assertFalse("no server there", source.ConnectPathFinder(param));
	}
}
