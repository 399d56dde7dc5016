// Stands in for the host app that starts this library's screens (README's start command): one run under Robolectric.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldarel.library.DisplayView;
import com.caldarel.library.PlayViewActivity;
import com.caldarel.library.R;
import com.caldarel.library.SiteTrackEntry;
import com.caldarel.library.SiteTrackerDatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HostApp {

	@Test
	public void run() throws Exception {
		StandInDvr dvr = StandInDvr.shared();

		// The host opens the site editor and the user saves a Pravis site for the DVR.
		Intent entry = new Intent(RuntimeEnvironment.getApplication(), SiteTrackEntry.class);
		entry.putExtra("OEM", 1L);
		entry.putExtra("MODELNAMELIST", new ArrayList<>(Arrays.asList("SCorp", "Pravis", "Pravis 960H", "Pravis NVR", "HiKVision")));
		SiteTrackEntry site = Robolectric.buildActivity(SiteTrackEntry.class, entry).setup().get();
		((EditText) site.findViewById(R.id.EditTextSiteName)).setText("Stand-in DVR");
		((EditText) site.findViewById(R.id.EditTextSiteIP)).setText("127.0.0.1");
		((EditText) site.findViewById(R.id.EditTextSitePort)).setText(String.valueOf(StandInDvr.PRAVIS_PORT));
		((EditText) site.findViewById(R.id.EditTextSiteUserID)).setText(dvr.user);
		((EditText) site.findViewById(R.id.EditTextSiteUserPassword)).setText(dvr.password);
		((Spinner) site.findViewById(R.id.SpinnerSiteType)).setSelection(1);
		shadowOf(site).clickMenuItem(Menu.FIRST);

		Cursor c = new SiteTrackerDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.query("table_sites", null, "site_name=?", new String[] { "Stand-in DVR" }, null, null, null);
		c.moveToFirst();
		long id = c.getLong(c.getColumnIndex("_id"));

		// Then it opens the viewer on that row, live, unpaid.
		Intent play = new Intent(RuntimeEnvironment.getApplication(), PlayViewActivity.class);
		play.putExtra("ID", id);
		play.putExtra("OEM", 1L);
		play.putExtra("PAID", false);
		play.putExtra("PLAYMODE", 0L);
		play.putExtra("LOGOBITMAP", FramePainter.jpeg(0, "LOGO"));
		ActivityController<PlayViewActivity> controller = Robolectric.buildActivity(PlayViewActivity.class, play).setup();
		PlayViewActivity view = controller.get();
		DisplayView display = view.findViewById(R.id.displayview);

		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && shown(display) < Math.min(dvr.cameras, display.mScreenMode)) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Site: " + ((TextView) view.findViewById(R.id.tv_name)).getText());
		System.out.println("Screen mode: " + display.mScreenMode + " (first slot " + display.mFirstScreenNo + ")");
		for (int pos = 0; pos < display.mScreenMode; pos++) {
			DisplayView.ScreenView slot = display.mView[(display.mFirstScreenNo + pos) % DisplayView.SLOT_COUNT];
			System.out.println("Slot " + pos + ": channel " + slot.getID() + (slot.mImage == null ? ", no frame"
					: String.format(", frame %02d:%02d:%02d, %dx%d, %s", slot.mTimeVal.mHour, slot.mTimeVal.mMinute,
							slot.mTimeVal.mSec, slot.mImage.getWidth(), slot.mImage.getHeight(), slot.mTitle)));
		}
		controller.pause().stop().destroy();
	}

	private static int shown(DisplayView display) {
		int n = 0;
		for (DisplayView.ScreenView slot : display.mView)
			n += (slot.mImage != null) ? 1 : 0;
		return n;
	}
}
