package com.caldarel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInDvr;

/** Job 4: live view over each protocol, and the connection's error paths. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	private ActivityController<PlayViewActivity> mController;

	@After
	public void tearDown() {
		if (mController != null)
			mController.pause().stop().destroy();
	}

	@Test
	public void pravisSiteShowsNameAndEachChannelsFrames() {
		mController = Host.play(1, "127.0.0.1", StandInDvr.PRAVIS_PORT, Host.DVR.password, false, 0);
		PlayViewActivity activity = Host.connected(mController);
		DisplayView view = activity.findViewById(R.id.displayview);
		assertEquals("Site 1", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
		Host.waitFor("four channels", () -> view.mView[2].mImage != null && view.mView[3].mImage != null);
		assertEquals("CAM 1", view.mView[0].mTitle);
		assertNotNull(view.mView[0].mTimeVal);
		assertTrue(view.mView[0].mTimeVal.mYear > 2000);
	}

	@Test
	public void scorpSiteByDdnsNameShowsFrames() {
		int mark = Host.mark();
		mController = Host.play(0, "box7.ddns.example", StandInDvr.SCORP_PORT, Host.DVR.password, false, 0);
		Host.connected(mController);
		Host.waitEvent(mark, "ddns name=box7");
		Host.waitEvent(mark, "scorp login ok");
	}

	@Test
	public void win4NetSiteAsksForLiveAndShowsFrames() {
		int mark = Host.mark();
		mController = Host.play(5, "127.0.0.1", StandInDvr.WIN4NET_PORT, Host.DVR.password, false, 0);
		DisplayView view = Host.connected(mController).findViewById(R.id.displayview);
		Host.waitEvent(mark, "win4net play direction=1 speed=1 time=live");
		assertEquals("CAM 1", view.mView[0].mTitle);
	}

	@Test
	public void hikVisionSiteDrawsEachChannelIntoItsOwnView() {
		mController = Host.play(8, "127.0.0.1", StandInDvr.HIKVISION_PORT, Host.DVR.password, false, 0);
		PlayViewActivity activity = Host.connected(mController);
		ChannelView first = activity.findViewById(R.id.DisplayView01);
		ChannelView fifth = activity.findViewById(R.id.DisplayView05);
		Host.waitFor("channel view image", () -> first.getDrawable() != null);
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals(View.GONE, fifth.getVisibility());
	}

	/** A refused login or an unreachable DVR shows its message, and OK closes the screen. */
	private void assertRefused(int type, int port, String password, int message) {
		mController = Host.play(type, "127.0.0.1", port, password, false, 0);
		PlayViewActivity activity = mController.get();
		Host.waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongPasswordIsShownAndClosesTheScreen() {
		assertRefused(1, StandInDvr.PRAVIS_PORT, "wrong", R.string.ERR_WRONGPASSWORD);
	}

	@Test
	public void wrongPasswordOnWin4NetIsShownToo() {
		assertRefused(5, StandInDvr.WIN4NET_PORT, "wrong", R.string.ERR_WRONGPASSWORD);
	}

	@Test
	public void unreachableDvrIsShownAndClosesTheScreen() {
		assertRefused(0, StandInDvr.PATHFINDER_PORT + 90, Host.DVR.password, R.string.ERR_CANNOTCONNECTTOHOST);
	}
}
