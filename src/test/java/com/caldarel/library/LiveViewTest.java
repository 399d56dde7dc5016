package com.caldarel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
}
