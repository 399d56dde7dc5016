/*
 * Robolectric tests that run PlayViewActivity against the DVR held in Host.DVR on the loopback
 * address. They check screen layouts, paging, paid-only buttons, PTZ and preset commands,
 * on-screen text, full screen and logout. Each test starts the activity through start, then acts
 * by clicks, synthetic touch sequences, sensor readings or direct draws, and asserts on
 * DisplayView fields and views. A check on what reached the DVR first takes Host.mark, an index
 * into Host.DVR.events, then waits for a matching entry logged after it, so entries from earlier
 * steps cannot satisfy a later wait.
 */
package com.caldarel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;

import standin.StandInDvr;

/** Screen split and navigation, paid limits, PTZ, OSD and Wide, full screen and leaving. */
@RunWith(RobolectricTestRunner.class)
public class ScreenControlTest {
	/**
	 * Holds the controller of the latest start; a test that starts twice destroys the first
	 * activity itself, because this field then only reaches the second.
	 */
	private ActivityController<PlayViewActivity> mController;

	@After
	public void tearDown() {
		// Null only when the test failed before start could assign a controller.
		if (mController != null)
			mController.pause().stop().destroy();
	}

	private PlayViewActivity start(boolean paid) {
		// paid selects between the reduced and the full button sets that
		// unpaidHidesThePaidButtonsPaidShowsThem checks; the controller is stored before
		// Host.connected waits, so tearDown still finds it if that wait fails.
		mController = Host.play(1, "127.0.0.1", StandInDvr.PRAVIS_PORT, Host.DVR.password, paid, 0);
		return Host.connected(mController);
	}

	private static void click(PlayViewActivity a, int id) {
		a.findViewById(id).performClick();
		Host.idle();
	}

	/** Waits for a DVR event equal to text, logged after mark. */
	private static void waitSent(int mark, String text) {
		// Exact-match search over the entries from mark to the end; the list is read under its own
		// lock because the DVR's connection threads add entries to it while the test runs.
		Host.waitFor("DVR event " + text, () -> {
			synchronized (Host.DVR.events) {
				return Host.DVR.events.subList(mark, Host.DVR.events.size()).contains(text);
			}
		});
	}

	/** Down at (x0, y0), a move half way, up at (x1, y1) ms later; then a second of looper time. */
	private static void gesture(View v, float x0, float y0, float x1, float y1, long ms) {
		// All three events share down time t and the move lands at the midpoint after ms / 2, so
		// gesture(v, w / 4, h / 4, w * 3 / 4, h / 4, 300) passes through (w / 2, h / 4) at 150 ms.
		long t = SystemClock.uptimeMillis();
		Host.touch(v, MotionEvent.ACTION_DOWN, x0, y0, t, t);
		Host.touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, t, t + ms / 2);
		Host.touch(v, MotionEvent.ACTION_UP, x1, y1, t, t + ms);
		// One second of main-looper time lets callbacks the view delayed after the touch fire
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void doubleTap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The four events are down, up, down, up with down times t, t, t + 100, t + 100 and event
		// times t, t + 50, t + 100, t + 150: two 50 ms taps 100 ms apart.
		for (int i = 0; i < 4; i++)
			Host.touch(v, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, x, y, t + (i / 2) * 100, t + i * 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void splitButtonsDoubleTapFocusDragAndShake() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added to the shadow sensor manager before start, so it already
		// exists when the activity is created.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		PlayViewActivity a = start(true);
		DisplayView view = a.findViewById(R.id.displayview);
		// Points below are fractions of the view: (w / 4, h / 4) lies in the top-left cell of the
		// 4-way split and (w * 3 / 4, h * 3 / 4) in the bottom-right one.
		int w = view.getWidth(), h = view.getHeight();

		click(a, R.id.mode_16ch);
		assertEquals(16, view.mScreenMode);
		click(a, R.id.mode_6ch);
		assertEquals(6, view.mScreenMode);
		// From here each switch is also checked on the DVR side: mask 1 opens channel 0 alone,
		// mask 15 (bits 0 to 3) opens the four channels of the 4-way page.
		int mark = Host.mark();
		click(a, R.id.mode_1ch);
		assertEquals(1, view.mScreenMode);
		waitSent(mark, "pravis open mask=1");
		mark = Host.mark();
		click(a, R.id.mode_4ch);
		assertEquals(4, view.mScreenMode);
		waitSent(mark, "pravis open mask=15");

		mark = Host.mark();
		// A double tap in the top-left cell gives that channel the full screen, and a second
		// double tap returns to four cells.
		doubleTap(view, w / 4, h / 4);
		assertEquals(1, view.mScreenMode);
		waitSent(mark, "pravis open mask=1");
		mark = Host.mark();
		doubleTap(view, w / 4, h / 4);
		assertEquals(4, view.mScreenMode);
		waitSent(mark, "pravis open mask=15");

		// A 50 ms tap with no movement in the bottom-right cell focuses channel 3.
		gesture(view, w * 3 / 4, h * 3 / 4, w * 3 / 4, h * 3 / 4, 50);
		assertEquals(3, view.getFocusChannel());

		// Dragging from the top-left to the top-right cell swaps the channels shown there, so cell
		// 0 shows channel 1 and cell 1 shows channel 0.
		gesture(view, w / 4, h / 4, w * 3 / 4, h / 4, 300);
		assertEquals(1, view.mView[0].getID());
		assertEquals(0, view.mView[1].getID());
		// Clearing both titles first makes the wait pass only on titles set after the swap; the
		// DVR names each channel "CAM " plus its number plus one, so channel 1 reads "CAM 2".
		view.mView[0].mTitle = view.mView[1].mTitle = null;
		Host.waitFor("new titles", () -> view.mView[0].mTitle != null && view.mView[1].mTitle != null);
		assertEquals("titles follow the swap", "CAM 2", view.mView[0].mTitle);
		assertEquals("CAM 1", view.mView[1].mTitle);

		for (int i = 0; i < 5; i++) {
			// Five readings 50 ms apart (timestamps are in nanoseconds), with x alternating
			// between +15 and -15 and gravity on z; after them the swap must be undone.
			float g = i % 2 == 0 ? 15f : -15f;
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] { g, 0f, 9.8f }).setTimestamp(i * 50_000_000L).build());
		}
		assertEquals(0, view.mView[0].getID());
		assertEquals(1, view.mView[1].getID());
	}

	@Test
	public void swipeFromTheEdgesPagesTheChannels() {
		PlayViewActivity a = start(true);
		DisplayView view = a.findViewById(R.id.displayview);
		int w = view.getWidth(), h = view.getHeight();

		int mark = Host.mark();
		// A swipe that starts a twentieth of the width from the left edge and moves 200 px right
		// in 40 ms pages back; from the first page it wraps to the page whose first screen is 12,
		// and the four channels open before (mask 15) are closed.
		gesture(view, w / 20, h / 2, w / 20 + 200, h / 2, 40);
		assertEquals(12, view.mFirstScreenNo);
		waitSent(mark, "pravis close mask=15");

		mark = Host.mark();
		// The mirror swipe from the right edge returns to the page starting at 0 and opens mask 15
		// again.
		gesture(view, w - w / 20, h / 2, w - w / 20 - 200, h / 2, 40);
		assertEquals(0, view.mFirstScreenNo);
		waitSent(mark, "pravis open mask=15");

		// A motionless tap inside the edge strip, followed by a swipe that starts mid-screen, must
		// leave the page unchanged.
		gesture(view, w / 20, h / 2, w / 20, h / 2, 40);
		gesture(view, w / 2 - 100, h / 2, w / 2 + 100, h / 2, 40);
		assertEquals("a tap in the strip arms no later fling", 0, view.mFirstScreenNo);
	}

	@Test
	public void unpaidHidesThePaidButtonsPaidShowsThem() {
		PlayViewActivity a = start(false);
		// Unpaid, all these buttons are gone, while the 4-way and 9-way buttons stay until the
		// search button is pressed, which hides them as well.
		for (int id : new int[] { R.id.mode_16ch, R.id.mode_6ch, R.id.mode_8ch, R.id.presetButton, R.id.speakerButton,
				R.id.micButton, R.id.relayButton, R.id.fullScreenButton })
			assertEquals(View.GONE, a.findViewById(id).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.mode_4ch).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.mode_9ch).getVisibility());
		click(a, R.id.searchButton);
		assertEquals(View.GONE, a.findViewById(R.id.mode_4ch).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.mode_9ch).getVisibility());
		// Destroyed here because the next start overwrites mController, and tearDown would then
		// only reach the second activity.
		mController.pause().stop().destroy();

		a = start(true);
		for (int id : new int[] { R.id.mode_1ch, R.id.mode_4ch, R.id.mode_6ch, R.id.mode_8ch, R.id.mode_9ch, R.id.mode_16ch,
				R.id.presetButton, R.id.speakerButton, R.id.micButton, R.id.relayButton, R.id.fullScreenButton })
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
	}

	@Test
	public void ptzButtonsMoveAndStopAndPresetGoesOrIsRefused() throws Exception {
		PlayViewActivity a = start(true);
		DisplayView view = a.findViewById(R.id.displayview);
		click(a, R.id.mode_1ch);
		// x is the centre and y lies a sixth of the shorter side above it; the wait runs until
		// hitTestPTZButtons returns 0 there, so the touch below cannot arrive before the button
		// can be hit.
		int x = view.getWidth() / 2, y = view.getHeight() / 2 - Math.min(view.getWidth(), view.getHeight()) / 6;
		Host.waitFor("PTZ buttons", () -> view.hitTestPTZButtons(x, y) == 0);

		int mark = Host.mark();
		long t = SystemClock.uptimeMillis();
		// Touch down sends command 1 for channel 0 and release sends command 0; both waits can
		// share one mark because the two entries differ.
		Host.touch(view, MotionEvent.ACTION_DOWN, x, y, t, t);
		Host.waitEvent(mark, "pravis ptz cmd=1 ch=0");
		Host.touch(view, MotionEvent.ACTION_UP, x, y, t, t + 200);
		Host.waitEvent(mark, "pravis ptz cmd=0 ch=0");

		// Four presses of plus must reach 5, and confirming sends command 15 with preset 5.
		click(a, R.id.presetButton);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker picker = dialog.findViewById(R.id.preset_number);
		for (int i = 0; i < 4; i++)
			picker.findViewById(R.id.np_plus).performClick();
		assertEquals(5, picker.getCurrent());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		Host.waitEvent(mark, "pravis ptz cmd=15 ch=0 preset=5");

		click(a, R.id.presetButton);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.np_number)).setText("95");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message != dialog && message.isShowing());
		assertEquals(a.getString(R.string.ERR_OSD_CONTROL_NOT_SUPPORTED), shadowOf(message).getMessage().toString());
		message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After that message is dismissed, a second try must be refused again with a new dialog.
		click(a, R.id.presetButton);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.np_number)).setText("95");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue("refused again", ShadowAlertDialog.getLatestAlertDialog() != message && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// An absent event can only be checked after a delay, so half a second is given for any
		// preset=95 entry to appear before asserting that none did.
		Thread.sleep(500);
		assertFalse(Host.DVR.events.subList(mark, Host.DVR.events.size()).stream().anyMatch(e -> e.contains("preset=95")));
	}

	/** The page drawn on a 400 x 400 canvas (4 screens of 200 x 200). */
	private static ShadowCanvas draw(DisplayView view) {
		// Four 200 x 200 cells fill the 400 x 400 page, so cell 0 spans (0,0) to (200,200).
		Canvas c = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		// Holding the view's monitor keeps the draw from running alongside any code that
		// synchronizes on the view.
		synchronized (view) {
			view.drawPage(c, 400, 400);
		}
		return shadowOf(c);
	}

	@Test
	public void osdAndWideButtonsChangeTheDrawnPage() {
		PlayViewActivity a = start(false);
		DisplayView view = a.findViewById(R.id.displayview);
		Host.waitFor("title and time", () -> view.mView[0].mTitle != null && view.mView[0].mTimeVal != null);
		// This is the description of a bitmap stretched over the whole first cell; FramePainter
		// frames are 320 x 240, so a picture that keeps its shape would be 200 x 150 and not
		// match.
		String fullCell = " at (0,0) with height=200 and width=200";

		ShadowCanvas page = draw(view);
		boolean title = false;
		for (int i = 0; i < page.getTextHistoryCount(); i++)
			title |= page.getDrawnTextEvent(i).text.equals(view.mView[0].mTitle);
		assertTrue(title);
		assertFalse(page.getDescription().contains(fullCell));

		click(a, R.id.osdButton);
		// With OSD off, no text at all is drawn.
		assertEquals(0, draw(view).getTextHistoryCount());

		click(a, R.id.wideButton);
		// With Wide on, the picture fills the whole cell.
		assertTrue(draw(view).getDescription().contains(fullCell));
	}

	@Test
	public void fullScreenHidesTheBarsAndLeavingLogsOut() {
		PlayViewActivity a = start(true);
		DisplayView view = a.findViewById(R.id.displayview);
		View top = a.findViewById(R.id.topmbar), bottom = a.findViewById(R.id.bottombar);
		ImageButton full = a.findViewById(R.id.fullScreenButton);

		click(a, R.id.fullScreenButton);
		assertEquals(View.GONE, top.getVisibility());
		assertEquals(View.GONE, bottom.getVisibility());
		assertEquals(R.drawable.restore, shadowOf(full.getDrawable()).getCreatedFromResId());
		// A short tap 2 px from the top edge brings the top bar back while the screen is still
		// full.
		gesture(view, view.getWidth() / 2, 2, view.getWidth() / 2, 2, 50);
		assertEquals(View.VISIBLE, top.getVisibility());
		click(a, R.id.fullScreenButton);
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(View.VISIBLE, bottom.getVisibility());
		assertEquals(R.drawable.fullscreen_btn, shadowOf(full.getDrawable()).getCreatedFromResId());

		int mark = Host.mark();
		// Leaving through the device list finishes the activity; the logout entry is awaited after
		// the destroy, so it may come from either the click or the teardown.
		click(a, R.id.deviceListButton);
		assertTrue(a.isFinishing());
		mController.pause().stop().destroy();
		Host.waitEvent(mark, "pravis logout");

		a = start(false);
		mark = Host.mark();
		// Back press must log out and finish the activity as well, here for an unpaid session.
		a.onBackPressed();
		Host.waitEvent(mark, "pravis logout");
		assertTrue(a.isFinishing());
	}
}
