/*
 * Robolectric tests that open PlayViewActivity on each protocol port of Host.DVR and check both
 * what reaches the screen and what the DVR logs. Host inserts the site row, starts the screen with
 * the host's extras and polls the main looper. Checks on the DVR side look for substrings in
 * Host.DVR.events logged after a mark. The error tests wait for the alert that is not a
 * ProgressDialog, compare its message, and check that its positive button finishes the activity.
 */
package com.caldarel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.io.IOException;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInDvr;

/** Live view over each protocol (with PTZ and playback for types 5 and 8), and the connection's error paths. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	/**
	 * Set by each test so tearDown can pause, stop and destroy it; it is null when a test has
	 * already done that itself.
	 */
	private ActivityController<PlayViewActivity> mController;

	@After
	public void tearDown() {
		if (mController != null)
			mController.pause().stop().destroy();
	}

	@Test
	public void pravisSiteShowsNameAndEachChannelsFrames() {
		// Type 1 on PRAVIS_PORT; paid false and play mode 0 open the screen in live view.
		mController = Host.play(1, "127.0.0.1", StandInDvr.PRAVIS_PORT, Host.DVR.password, false, 0);
		PlayViewActivity activity = Host.connected(mController);
		DisplayView view = activity.findViewById(R.id.displayview);
		assertEquals("Site 1", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
		// Host.connected only waits for the first two screens, so the other two screens of the
		// four-screen page are awaited here.
		Host.waitFor("four channels", () -> view.mView[2].mImage != null && view.mView[3].mImage != null);
		assertEquals("CAM 1", view.mView[0].mTitle);
		assertNotNull(view.mView[0].mTimeVal);
		// The frame's time stamp reached the view with a plausible year.
		assertTrue(view.mView[0].mTimeVal.mYear > 2000);
	}

	@Test
	public void scorpSiteByDdnsNameShowsFrames() {
		int mark = Host.mark();
		// The site address is a DDNS name, so the DVR must log the name lookup for box7 as
		// registered before the scorp login.
		mController = Host.play(0, "box7.ddns.example", StandInDvr.SCORP_PORT, Host.DVR.password, false, 0);
		Host.connected(mController);
		Host.waitEvent(mark, "ddns name=box7 registered");
		Host.waitEvent(mark, "scorp login ok");
	}

	/** Live frames, a PTZ press and release on one screen, then search with a jump to a time and pause. */
	private PlayViewActivity liveThenPtzThenPlayback(int type, int port, String name) {
		// Events before this index belong to earlier work and are not searched.
		int mark = Host.mark();
		mController = Host.play(type, "127.0.0.1", port, Host.DVR.password, true, 0);
		PlayViewActivity a = Host.connected(mController);
		DisplayView view = a.findViewById(R.id.displayview);
		assertEquals("CAM 1", view.mView[0].mTitle);
		// One screen only, where the PTZ buttons are laid out and hit-tested.
		a.findViewById(R.id.mode_1ch).performClick();
		// x is the view's centre and y lies a sixth of the shorter side above it; for a 480x320
		// view, x = 240 and y = 160 - 320/6 = 160 - 53 = 107.
		int x = view.getWidth() / 2, y = view.getHeight() / 2 - Math.min(view.getWidth(), view.getHeight()) / 6;
		Host.waitFor("PTZ buttons", () -> view.hitTestPTZButtons(x, y) == 0);
		// Press and release on the same point 200 ms apart: the DVR must see command 1 on press
		// and command 0 on release, for channel 0 and preset 0.
		long t = SystemClock.uptimeMillis();
		Host.touch(view, MotionEvent.ACTION_DOWN, x, y, t, t);
		Host.waitEvent(mark, name + " ptz cmd=1 ch=0 preset=0");
		Host.touch(view, MotionEvent.ACTION_UP, x, y, t, t + 200);
		Host.waitEvent(mark, name + " ptz cmd=0 ch=0 preset=0");

		// Search starts by asking for forward play at speed 1 from today's midnight.
		a.findViewById(R.id.searchButton).performClick();
		Host.waitEvent(mark, name + " play direction=1 speed=1 time=" + LocalDate.now() + " 00:00:00");
		PlayControl pc = a.findViewById(R.id.playcontrol);
		pc.mTimeGoto.performClick();
		// The latest alert is the time-goto picker just opened.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dlg.findViewById(R.id.datePicker)).updateDate(2024, 0, 15);
		// The picked day must reach the DVR, and recorded frames for it must come back into
		// mLastRecvDate.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitEvent(mark, name + " play direction=1 speed=1 time=2024-01-15");
		Host.waitFor("a recorded frame", () -> a.mLastRecvDate == 20240115);
		// A fresh mark, so pause and continue are matched only after the jump.
		mark = Host.mark();
		pc.mPause.performClick();
		Host.waitEvent(mark, name + " pause");
		pc.mPlay.performClick();
		Host.waitEvent(mark, name + " continue");
		return a;
	}

	@Test
	public void win4NetSiteShowsLivePassesPtzAndPlaysBackFromATime() {
		int mark = Host.mark();
		// Besides what the helper checks, a play request with time=live must appear in the log
		// since this mark.
		liveThenPtzThenPlayback(5, StandInDvr.WIN4NET_PORT, "win4net");
		Host.waitEvent(mark, "win4net play direction=1 speed=1 time=live");
	}

	@Test
	public void hikVisionSiteDrawsIntoItsChannelViewsPassesPtzAndPlaysBack() {
		PlayViewActivity a = liveThenPtzThenPlayback(8, StandInDvr.HIKVISION_PORT, "hikvision");
		// Type 8 draws into the ChannelView widgets: the first shows an image and is visible,
		// while the fifth stays gone.
		ChannelView first = a.findViewById(R.id.DisplayView01);
		Host.waitFor("channel view image", () -> first.getDrawable() != null);
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.DisplayView05).getVisibility());
	}

	/** A refused login or an unreachable DVR shows its message, and OK closes the screen. */
	private void assertRefused(int type, String ip, int port, String password, int message) {
		// paid false and play mode 0, as in the live tests; the dialog is expected during
		// connecting.
		mController = Host.play(type, ip, port, password, false, 0);
		assertShownAndCloses(message);
	}

	/**
	 * ProgressDialog extends AlertDialog, so it is excluded to reach the error alert itself.
	 */
	private void assertShownAndCloses(int message) {
		PlayViewActivity activity = mController.get();
		Host.waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
		// OK must finish the activity; idle runs the work the click posted first.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void droppedConnectionIsShownAndClosesTheScreen() throws IOException {
		// One site per protocol: type 0 on SCORP_PORT and type 5 on WIN4NET_PORT.
		for (int[] site : new int[][] { { 0, StandInDvr.SCORP_PORT }, { 5, StandInDvr.WIN4NET_PORT } }) {
			// Cleared so the previous round's alert is not taken for this round's.
			ShadowAlertDialog.reset();
			mController = Host.play(site[0], "127.0.0.1", site[1], Host.DVR.password, false, 0);
			Host.connected(mController);
			// The DVR drops its connections after frames arrived, and the screen must report
			// cannot-connect.
			Host.DVR.dropConnections();
			assertShownAndCloses(R.string.ERR_CANNOTCONNECTTOHOST);
			// Each round tears down its own screen; clearing the field afterwards keeps tearDown
			// from destroying the last one again.
			mController.pause().stop().destroy();
		}
		mController = null;
	}

	@Test
	public void leavingBeforeTheDelayedResumeConnectsNothing() {
		int mark = Host.mark();
		// Destroyed right after setup, before the delayed connect would run.
		Host.play(1, "127.0.0.1", StandInDvr.PRAVIS_PORT, Host.DVR.password, false, 0).pause().stop().destroy();
		// Real time past the connect delay, then a main-looper pass, then one more second for any
		// late login to reach the DVR.
		Host.pause(4000);
		Host.idle();
		Host.pause(1000);
		// Reads the log under its lock, as waitEvent does.
		synchronized (Host.DVR.events) {
			assertFalse(Host.DVR.events.subList(mark, Host.DVR.events.size()).toString().contains("pravis login"));
		}
	}

	@Test
	public void wrongPasswordIsShownAndClosesTheScreen() {
		assertRefused(1, "127.0.0.1", StandInDvr.PRAVIS_PORT, "wrong", R.string.ERR_WRONGPASSWORD);
	}

	@Test
	public void wrongPasswordOnWin4NetIsShownToo() {
		assertRefused(5, "127.0.0.1", StandInDvr.WIN4NET_PORT, "wrong", R.string.ERR_WRONGPASSWORD);
	}

	@Test
	public void unreachableDvrIsShownAndClosesTheScreen() {
		// No server listens on this port, so the connect fails.
		assertRefused(0, "127.0.0.1", StandInDvr.PATHFINDER_PORT + 90, Host.DVR.password, R.string.ERR_CANNOTCONNECTTOHOST);
	}

	@Test
	public void unregisteredDdnsNameIsShownAndClosesTheScreen() {
		int mark = Host.mark();
		// The DVR logs the name as unknown, and the screen shows cannot-connect.
		assertRefused(0, "no-such-box.ddns.example", StandInDvr.SCORP_PORT, Host.DVR.password, R.string.ERR_CANNOTCONNECTTOHOST);
		Host.waitEvent(mark, "ddns name=no-such-box unknown");
	}
}
