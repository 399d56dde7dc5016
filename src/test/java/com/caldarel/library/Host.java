package com.caldarel.library;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.FramePainter;
import standin.StandInDvr;

/** The host app's part in the tests: sites in table_sites, the screens started with its extras, waiting. */
final class Host {
	static final StandInDvr DVR = StandInDvr.shared();

	static long addSite(String name, int type, String ip, int port, String password) {
		ContentValues v = new ContentValues();
		v.put("site_name", name);
		v.put("site_type", type);
		v.put("site_ip", ip);
		v.put("site_port", String.valueOf(port));
		v.put("site_userid", DVR.user);
		v.put("site_userpassword", password);
		try (SiteTrackerDatabaseHelper db = new SiteTrackerDatabaseHelper(RuntimeEnvironment.getApplication())) {
			return db.getWritableDatabase().insert("table_sites", null, v);
		}
	}

	/** PlayViewActivity on a new site, started as a host starts it (OEM 1). */
	static ActivityController<PlayViewActivity> play(int type, String ip, int port, String password, boolean paid, long playMode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayViewActivity.class);
		intent.putExtra("ID", addSite("Site " + type, type, ip, port, password));
		intent.putExtra("OEM", 1L);
		intent.putExtra("PAID", paid);
		intent.putExtra("PLAYMODE", playMode);
		intent.putExtra("LOGOBITMAP", FramePainter.jpeg(0, "LOGO"));
		return Robolectric.buildActivity(PlayViewActivity.class, intent).setup();
	}

	/** Started on the stand-in DVR and showing a frame on each of the first two screens. */
	static PlayViewActivity connected(ActivityController<PlayViewActivity> controller) {
		PlayViewActivity activity = controller.get();
		DisplayView view = activity.findViewById(R.id.displayview);
		waitFor("frames", () -> view.mView[view.mFirstScreenNo].mImage != null
				&& (view.mScreenMode == 1 || view.mView[(view.mFirstScreenNo + 1) % 16].mImage != null));
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds; fails after 20 s. */
	static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (cond.getAsBoolean())
				return;
			pause(50);
		}
		fail("timed out waiting for " + what);
	}

	/** Real time passes (SystemClock.sleep only moves Robolectric's clock). */
	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits for a DVR event containing text, logged after mark (an index of DVR.events). */
	static void waitEvent(int mark, String text) {
		waitFor("DVR event " + text, () -> {
			synchronized (DVR.events) {
				for (int i = mark; i < DVR.events.size(); i++) {
					if (DVR.events.get(i).contains(text))
						return true;
				}
			}
			return false;
		});
	}

	static int mark() {
		return DVR.events.size();
	}

	static void touch(View v, int action, float x, float y, long downTime, long eventTime) {
		MotionEvent e = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
