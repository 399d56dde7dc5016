/*
 * Robolectric tests of PlayViewActivity's media tools on a type 1 site at PRAVIS_PORT: search
 * playback from PlayControl, image capture into MediaStore, speaker and two-way audio, relays and
 * the help screen. Each action is checked at the DVR through press, which clicks and then waits
 * for the event the click should log. On the device side the checks use the shadows of AudioTrack,
 * AudioRecord, alerts and toasts. mPlayed counts bytes written to any AudioTrack while
 * mAudioListener is registered, and tearDown unregisters it and destroys the activity.
 */
package com.caldarel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import standin.StandInDvr;

/** Search and playback, capture, speaker, two-way audio, relays and help. */
@RunWith(RobolectricTestRunner.class)
public class MediaToolsTest {
	/**
	 * Started by start and destroyed in tearDown.
	 */
	private ActivityController<PlayViewActivity> mController;
	/** Bytes written to any AudioTrack. */
	private final AtomicLong mPlayed = new AtomicLong();
	/**
	 * Registered only by the audio tests; each write adds its length, so a rise shows that audio
	 * reached a track.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener mAudioListener = (track, data, format) -> mPlayed.addAndGet(data.length);

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(mAudioListener);
		if (mController != null)
			mController.pause().stop().destroy();
	}

	/**
	 * paid and playMode go to Host.play as extras (play mode 1 opens in search, 0 in live);
	 * returns once the first screens show frames.
	 */
	private PlayViewActivity start(boolean paid, long playMode) {
		mController = Host.play(1, "127.0.0.1", StandInDvr.PRAVIS_PORT, Host.DVR.password, paid, playMode);
		return Host.connected(mController);
	}

	/** Clicks v and waits for the DVR to log an event containing text. */
	private static void press(View v, String text) {
		// Mark taken before the click, so only events after it can match.
		int mark = Host.mark();
		assertTrue(v.performClick());
		Host.waitEvent(mark, text);
	}

	/**
	 * Down and up 50 ms apart at one point, then the looper runs the resulting click handling.
	 */
	private static void tap(View v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		Host.touch(v, MotionEvent.ACTION_DOWN, x, y, t, t);
		Host.touch(v, MotionEvent.ACTION_UP, x, y, t, t + 50);
		Host.idle();
	}

	@Test
	public void searchPlaysFromMidnightAndPlayControlDrivesPlayback() {
		int mark = Host.mark();
		// Play mode 1 starts in search: the DVR is asked to play forward at speed 1 from today's
		// midnight.
		PlayViewActivity a = start(false, 1);
		String today = LocalDate.now().toString();
		Host.waitEvent(mark, "pravis play dir=1 speed=1 time=" + today + "T00:00");
		PlayControl pc = a.findViewById(R.id.playcontrol);
		// PlayControl shows at once, then hides itself after a while without input.
		assertEquals(View.VISIBLE, pc.getVisibility());
		Host.waitFor("play control hiding itself", () -> pc.getVisibility() == View.GONE);
		Host.waitFor("a decoded frame's time", () -> a.mLastRecvDate != 0);

		DisplayView view = a.findViewById(R.id.displayview);
		// A tap 5 px above the bottom edge must bring the control back.
		tap(view, view.getWidth() / 2, view.getHeight() - 5);
		assertEquals(View.VISIBLE, pc.getVisibility());

		// Pause, then continue, which re-sends play from today at speed 1, then fast forward,
		// which asks for speed 2.
		press(pc.mPause, "pravis pause");
		mark = Host.mark();
		press(pc.mPlay, "pravis continue");
		Host.waitEvent(mark, "pravis play dir=1 speed=1 time=" + today);
		press(pc.mFastForward, "pravis play dir=1 speed=2 time=" + today);

		SeekBar bar = pc.mSeekBar;
		// The tracking callbacks are invoked by hand around setProgress to act like a user drag.
		SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
		seek.onStartTrackingTouch(bar);
		bar.setProgress(25);
		// Hour of the last received frame, read before the release; a frame at 134500 gives 134500
		// / 10000 = 13, so progress 25 is expected as time=<today>T13:25.
		int hour = a.mLastRecvTime / 10000;
		mark = Host.mark();
		seek.onStopTrackingTouch(bar);
		Host.waitEvent(mark, String.format("time=%sT%02d:25", today, hour));

		// Fast back asks for direction 2 at speed 2.
		press(pc.mFastBack, "pravis play dir=2 speed=2");

		pc.mTimeGoto.performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dlg.findViewById(R.id.datePicker)).updateDate(2024, 0, 15);
		// The picked day at 13:45 must arrive as the request time.
		TimePicker time = dlg.findViewById(R.id.timePicker);
		time.setHour(13);
		time.setMinute(45);
		press(dlg.getButton(AlertDialog.BUTTON_POSITIVE), "time=2024-01-15T13:45");

		// Close hides the control at once.
		pc.mClose.performClick();
		assertEquals(View.GONE, pc.getVisibility());
	}

	@Test
	public void searchButtonSwitchesLiveToSearch() {
		// Live mode keeps PlayControl hidden until the search button is pressed. That press
		// requests play from today's midnight, shows the control, and frames must then arrive
		// again.
		PlayViewActivity a = start(false, 0);
		PlayControl pc = a.findViewById(R.id.playcontrol);
		assertEquals(View.GONE, pc.getVisibility());
		press(a.findViewById(R.id.searchButton), "pravis play dir=1 speed=1 time=" + LocalDate.now() + "T00:00");
		assertEquals(View.VISIBLE, pc.getVisibility());
		Host.connected(mController);
	}

	@Test
	public void captureSavesFocusedImageToGallery() throws IOException {
		PlayViewActivity a = start(false, 0);
		// What the focused screen shows now, to compare its size with the saved file.
		Bitmap shown = ((DisplayView) a.findViewById(R.id.displayview)).getCurrentImage();
		a.findViewById(R.id.captureButton).performClick();
		assertEquals(a.getString(R.string.ALERT_CAPTURE_SAVED_SUCCESS), ShadowToast.getTextOfLatestToast());

		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// The gallery entry titled with the channel title CAM 1 whose IS_PENDING is 0, that is,
		// fully written.
		try (Cursor c = a.getContentResolver().query(images, new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.TITLE + "=? AND " + MediaStore.Images.Media.IS_PENDING + "=0", new String[] { "CAM 1" }, null)) {
			assertTrue("no image named CAM 1 in the gallery", c.moveToFirst());
			try (InputStream in = a.getContentResolver().openInputStream(ContentUris.withAppendedId(images, c.getLong(0)))) {
				Bitmap saved = BitmapFactory.decodeStream(in);
				assertEquals(shown.getWidth(), saved.getWidth());
				assertEquals(shown.getHeight(), saved.getHeight());
			}
		}
	}

	@Test
	public void speakerPlaysFocusedChannelAndFollowsFocus() {
		// Registered before start so that the first track's writes are counted.
		ShadowAudioTrack.addAudioDataListener(mAudioListener);
		PlayViewActivity a = start(true, 0);
		// The speaker opens audio for the focused screen, and the DVR sees mask 1.
		press(a.findViewById(R.id.speakerButton), "pravis audio open mask=1");
		Host.waitFor("channel 1's audio played", () -> mPlayed.get() > 0);

		DisplayView view = a.findViewById(R.id.displayview);
		// Four screens in a 2x2 grid: a tap in the upper-right quarter, such as (360, 80) on a
		// 480x320 view, focuses the second screen, and the audio request follows as mask 2.
		assertEquals(4, view.mScreenMode);
		int mark = Host.mark();
		tap(view, view.getWidth() * 3 / 4, view.getHeight() / 4);
		Host.waitEvent(mark, "pravis audio open mask=2");
		// Taken after the switch, so only audio played since then counts.
		long before = mPlayed.get();
		Host.waitFor("channel 2's audio played", () -> mPlayed.get() > before);
	}

	@Test
	public void twoWaySendsMicrophoneAndPlaysDvrAudio() {
		ShadowAudioTrack.addAudioDataListener(mAudioListener);
		PlayViewActivity a = start(true, 0);
		View mic = a.findViewById(R.id.micButton);
		// micBytes is shared with earlier tests, so growth is measured from here.
		long sent = Host.DVR.micBytes.get();
		press(mic, "pravis twoway start");
		Host.waitFor("the DVR's audio played", () -> mPlayed.get() > 0);
		// More than 16000 new bytes must reach the DVR before two-way stops.
		Host.waitFor("16000 bytes of microphone audio at the DVR", () -> Host.DVR.micBytes.get() > sent + 16000);
		press(mic, "pravis twoway stop");
	}

	/** Threads running one of the screen's audio tasks now. */
	private static Set<Thread> audioTaskThreads() {
		// Any thread with a frame from a class whose name starts with PlayViewActivity$Audio is
		// counted.
		Set<Thread> threads = new HashSet<>();
		Thread.getAllStackTraces().forEach((t, stack) -> {
			for (StackTraceElement e : stack)
				if (e.getClassName().startsWith(PlayViewActivity.class.getName() + "$Audio"))
					threads.add(t);
		});
		return threads;
	}

	@Test
	public void backWhileTalkingEndsTheAudioTasks() {
		PlayViewActivity a = start(true, 0);
		press(a.findViewById(R.id.micButton), "pravis twoway start");
		// Two-way runs at least a play task and a capture task, and back must end all of them.
		Host.waitFor("the play and capture tasks", () -> audioTaskThreads().size() >= 2);
		a.onBackPressed();
		Host.waitFor("the audio tasks ending", () -> audioTaskThreads().isEmpty());
	}

	@Test
	public void microphoneFailureReleasesTheRecorder() {
		AtomicReference<AudioRecord> recorder = new AtomicReference<>();
		// Each new AudioRecord is kept and given a source whose every read throws.
		ShadowAudioRecord.setSourceProvider(r -> {
			recorder.set(r);
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
					throw new IllegalStateException("microphone taken");
				}
			};
		});
		try {
			PlayViewActivity a = start(true, 0);
			press(a.findViewById(R.id.micButton), "pravis twoway start");
			// The failure shows the two-way toast and leaves the recorder released, in
			// STATE_UNINITIALIZED.
			Host.waitFor("the two-way failure toast",
					() -> a.getString(R.string.ERR_NOT_SUPPORT_TWOWAY).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.get().getState());
		} finally {
			// Restores the default source for later tests.
			ShadowAudioRecord.clearSource();
		}
	}

	@Test
	public void relayPickerShowsEachStateAndTogglesThePickedRelay() {
		PlayViewActivity a = start(true, 0);
		View relay = a.findViewById(R.id.relayButton);
		// Two rounds: relay 2 starts off and is switched on, then off. The dialog opens on relay 1
		// each time, and plus and minus step the relay shown. OK sends index 1, the second relay,
		// with the opposite of the shown state.
		for (String state : new String[] { "off", "on" }) {
			relay.performClick();
			AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
			TextView text = dlg.findViewById(R.id.textView);
			assertEquals("Relay 1 : off", text.getText().toString());
			dlg.findViewById(R.id.np_plus).performClick();
			assertEquals("Relay 2 : " + state, text.getText().toString());
			dlg.findViewById(R.id.np_minus).performClick();
			assertEquals("Relay 1 : off", text.getText().toString());
			dlg.findViewById(R.id.np_plus).performClick();
			press(dlg.getButton(AlertDialog.BUTTON_POSITIVE), "pravis relay 1 " + (state.equals("off") ? "on" : "off"));
			// relayOn is indexed from 0, so index 1 is relay 2.
			Host.waitFor("relay 2 at the DVR", () -> Host.DVR.relayOn[1] == state.equals("off"));
		}
		// Relay 1 was never switched.
		assertFalse(Host.DVR.relayOn[0]);
	}

	@Test
	public void singleRelayTogglesWithoutDialog() {
		// With one relay the button toggles it directly; the DVR is shared, so finally restores
		// the count of 2.
		Host.DVR.relays = 1;
		try {
			PlayViewActivity a = start(true, 0);
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			View relay = a.findViewById(R.id.relayButton);
			press(relay, "pravis relay 0 on");
			Host.waitFor("relay 1 on at the DVR", () -> Host.DVR.relayOn[0]);
			// No dialog opened: the latest alert is still the one from before.
			assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
			press(relay, "pravis relay 0 off");
			Host.waitFor("relay 1 off at the DVR", () -> !Host.DVR.relayOn[0]);
		} finally {
			Host.DVR.relays = 2;
		}
	}

	@Test
	public void helpCommandOpensHelpForTheOem() {
		PlayViewActivity a = start(false, 0);
		// Called directly; the help intent must carry the OEM 1 extra that Host.play set.
		a.doToolbarCommand(TOOLBARCOMMAND.TOOLBAR_HELP, false);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(HelpViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1L, intent.getLongExtra("OEM", -1));
		ActivityController<HelpViewActivity> help = Robolectric.buildActivity(HelpViewActivity.class, intent).setup();
		try {
			// The first child of the help screen's content root holds HELP_TEXT.
			TextView text = (TextView) ((ViewGroup) help.get().findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(help.get().getString(R.string.HELP_TEXT), text.getText().toString());
		} finally {
			help.pause().stop().destroy();
		}
	}
}
