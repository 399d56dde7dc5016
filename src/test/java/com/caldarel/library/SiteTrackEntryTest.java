/*
 * Robolectric tests for the site form SiteTrackEntry. Each test builds the activity from an intent
 * carrying an OEM number, a model list and, when editing, a row id. It then fills the form, saves
 * through the options menu and reads the saved row back from table_sites. The OEM number changes
 * how spinner positions map to stored site types and back, and typeMappingsPerOem pins this down
 * case by case. The UPnP tests press the search button by its label, wait on mListAdapter, and
 * check both the listed devices and what a pick writes into the form.
 */
package com.caldarel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Add and edit a site, find DVRs by UPnP; the type mappings per OEM. */
@RunWith(RobolectricTestRunner.class)
public class SiteTrackEntryTest {

	/**
	 * The controller is not kept, so activities from start are never destroyed by the test.
	 */
	private static SiteTrackEntry start(long oem, long editId) {
		return controller(oem, editId).get();
	}

	/**
	 * Returns the controller so a test can also take the activity through pause, stop and destroy.
	 */
	private static ActivityController<SiteTrackEntry> controller(long oem, long editId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SiteTrackEntry.class);
		intent.putExtra("OEM", oem);
		// Six model names; the OEM 2 table below uses positions 0 to 5.
		intent.putExtra("MODELNAMELIST", new ArrayList<>(Arrays.asList("T0", "T1", "T2", "T3", "T4", "T5")));
		// A negative editId opens the form for adding; otherwise it edits row editId.
		if (editId >= 0) {
			intent.putExtra("EditMode", true);
			intent.putExtra("ID", editId);
		}
		// setup takes the activity through create, start, resume and visible before returning.
		return Robolectric.buildActivity(SiteTrackEntry.class, intent).setup();
	}

	private static String text(SiteTrackEntry entry, int id) {
		return ((EditText) entry.findViewById(id)).getText().toString();
	}

	private static void fill(SiteTrackEntry entry, String name, String ip, int position) {
		((EditText) entry.findViewById(R.id.EditTextSiteName)).setText(name);
		((EditText) entry.findViewById(R.id.EditTextSiteIP)).setText(ip);
		((Spinner) entry.findViewById(R.id.SpinnerSiteType)).setSelection(position);
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Looks the row up by name; a missing row fails with that name in the message.
	 */
	private static Cursor row(String name) {
		Cursor c = new SiteTrackerDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.query("table_sites", null, "site_name=?", new String[] { name }, null, null, null);
		assertTrue("row " + name, c.moveToFirst());
		return c;
	}

	/**
	 * The name, e.g. "P2-3", is unique per case, so repeated saves within one test are not refused
	 * as ERR_ALREADYUSENAME.
	 */
	private static int savedType(long oem, int position) {
		SiteTrackEntry entry = start(oem, -1);
		fill(entry, "P" + oem + "-" + position, "127.0.0.1", position);
		// Menu.FIRST is the save item; Menu.FIRST + 1 leaves without saving.
		shadowOf(entry).clickMenuItem(Menu.FIRST);
		Cursor c = row("P" + oem + "-" + position);
		return c.getInt(c.getColumnIndex("site_type"));
	}

	@Test
	public void saveAddsSiteAndRefusesEmptyFieldsOrUsedName() {
		SiteTrackEntry entry = start(1, -1);
		// Saving an empty form shows ERR_IMPORTANTFIELDEMPTY and keeps the activity open.
		shadowOf(entry).clickMenuItem(Menu.FIRST);
		assertEquals(entry.getString(R.string.ERR_IMPORTANTFIELDEMPTY), latestMessage());
		assertFalse(entry.isFinishing());

		fill(entry, "Office", "127.0.0.1", 1);
		((EditText) entry.findViewById(R.id.EditTextSiteUserID)).setText("admin");
		shadowOf(entry).clickMenuItem(Menu.FIRST);
		assertTrue(entry.isFinishing());
		Cursor c = row("Office");
		assertEquals(1, c.getInt(c.getColumnIndex("site_type")));
		// An empty port field is stored as "0".
		assertEquals("0", c.getString(c.getColumnIndex("site_port")));
		assertEquals("admin", c.getString(c.getColumnIndex("site_userid")));

		SiteTrackEntry again = start(1, -1);
		// The same name with another IP and type is still refused.
		fill(again, "Office", "127.0.0.2", 0);
		shadowOf(again).clickMenuItem(Menu.FIRST);
		assertEquals(again.getString(R.string.ERR_ALREADYUSENAME), latestMessage());
		assertFalse(again.isFinishing());
		shadowOf(again).clickMenuItem(Menu.FIRST + 1);
		assertTrue(again.isFinishing());
	}

	@Test
	public void editLoadsTheRowAndSaveUpdatesIt() {
		// Type 8 with port 9100 loads at position 4, which is where type 8 sits in the table below
		// for OEMs other than 2.
		long id = Host.addSite("Gate", 8, "127.0.0.1", 9100, "pw");
		SiteTrackEntry entry = start(1, id);
		assertEquals("Gate", text(entry, R.id.EditTextSiteName));
		assertEquals("9100", text(entry, R.id.EditTextSitePort));
		assertEquals(4, ((Spinner) entry.findViewById(R.id.SpinnerSiteType)).getSelectedItemPosition());

		((EditText) entry.findViewById(R.id.EditTextSiteIP)).setText("127.0.0.2");
		shadowOf(entry).clickMenuItem(Menu.FIRST);
		Cursor c = row("Gate");
		assertEquals("127.0.0.2", c.getString(c.getColumnIndex("site_ip")));
		// Saving an edit keeps type 8 and updates the row in place, leaving exactly one row named
		// Gate.
		assertEquals(8, c.getInt(c.getColumnIndex("site_type")));
		assertEquals(1, c.getCount());
	}

	@Test
	public void typeMappingsPerOem() {
		// The index is the spinner position and the value is the stored site_type: at position 3,
		// OEM 2 saves 6 and OEM 1 saves 3.
		int[] oem2 = { 0, 1, 2, 6, 7, 5 };
		int[] others = { 0, 1, 6, 3, 8 };
		for (int position = 0; position < oem2.length; position++)
			assertEquals(oem2[position], savedType(2, position));
		for (int position = 0; position < others.length; position++)
			assertEquals(others[position], savedType(1, position));
		// OEM 15 follows the OEM 2 table here, saving 6 at position 3 where OEM 1 saves 3.
		assertEquals(6, savedType(15, 3));

		// Loading shows the position that saves the stored type again (OEM 2), or the type's group.
		int[][] loads = { { 2, 6, 3 }, { 2, 7, 4 }, { 2, 5, 5 }, { 15, 2, 2 }, { 1, 2, 1 }, { 1, 7, 2 }, { 1, 3, 3 } };
		for (int[] load : loads) {
			long id = Host.addSite("L" + load[0] + "-" + load[1], load[1], "127.0.0.1", 1, "");
			Spinner spinner = start(load[0], id).findViewById(R.id.SpinnerSiteType);
			assertEquals("OEM " + load[0] + " type " + load[1], load[2], spinner.getSelectedItemPosition());
		}
	}

	/** Clicks the form's UPnP button and waits until the picker has the expected count. */
	private static SiteTrackEntry upnpSearch(long oem, int expected) {
		return upnpSearch(start(oem, -1), expected);
	}

	private static SiteTrackEntry upnpSearch(SiteTrackEntry entry, int expected) {
		Host.mark(); // starts the stand-in DVR
		ArrayList<View> found = new ArrayList<>();
		// Finds the button by its UPNP_SEARCH label and clicks the first match.
		entry.getWindow().getDecorView().findViewsWithText(found, entry.getString(R.string.UPNP_SEARCH), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		Host.waitFor("UPnP devices", () -> entry.mListAdapter.getCount() >= expected);
		// The extra second after the count is reached lets later replies arrive too, so the
		// callers' exact-count checks would notice a surplus device.
		Host.pause(1000);
		Host.idle();
		return entry;
	}

	@Test
	public void upnpSearchListsTheOemsDvrsAndAPickFillsTheForm() {
		SiteTrackEntry entry = upnpSearch(1, 2);
		assertEquals(2, entry.mListAdapter.getCount());
		ArrayList<String> names = new ArrayList<>();
		for (int i = 0; i < 2; i++)
			names.add(entry.mListAdapter.getItem(i).getFriendlyName());
		assertTrue(names.toString(), names.contains("NVR2 Lobby") && names.contains("AVS Gate"));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Picking copies the device's name and IP into the form, selects position 3 (type 3 for
		// this name, as upnpUnitReadsChannelsAndTypeFromTheName checks) and closes the picker.
		shadowOf(dialog).clickOnItem(names.indexOf("NVR2 Lobby"));
		assertEquals("NVR2 Lobby", text(entry, R.id.EditTextSiteName));
		assertEquals("127.0.0.1", text(entry, R.id.EditTextSiteIP));
		assertEquals(3, ((Spinner) entry.findViewById(R.id.SpinnerSiteType)).getSelectedItemPosition());
		assertFalse(dialog.isShowing());

		SiteTrackEntry oem2 = upnpSearch(2, 2);
		assertEquals(2, oem2.mListAdapter.getCount());
		// The order of the two units is not fixed, so the unit is chosen by its name's prefix.
		UpnpUnit vmax = oem2.mListAdapter.getItem(0).getFriendlyName().startsWith("VMAX") ? oem2.mListAdapter.getItem(0)
				: oem2.mListAdapter.getItem(1);
		assertEquals("1-16", vmax.getChannelList());
		assertEquals(6, vmax.getDeviceType());
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker's title carries the device count, 2.
		assertEquals(String.format(oem2.getString(R.string.UPNP_DEVICE_TITLE_WITH_NUM), 2), shadowOf(picker).getTitle().toString());
		shadowOf(picker).clickOnItem(oem2.mListAdapter.getPosition(vmax));
		assertEquals("the OEM 2 load table's position for type 6", 3,
				((Spinner) oem2.findViewById(R.id.SpinnerSiteType)).getSelectedItemPosition());
	}

	@Test
	public void leavingDuringAUpnpSearchEndsIt() throws InterruptedException {
		ActivityController<SiteTrackEntry> controller = controller(1, -1);
		// The search thread is taken from the activity before it is destroyed; after the destroy
		// it must end within the 5 s join.
		Thread search = upnpSearch(controller.get(), 2).mUpnpThread;
		controller.pause().stop().destroy();
		search.join(5000);
		assertFalse(search.isAlive());
	}

	@Test
	public void upnpUnitReadsChannelsAndTypeFromTheName() {
		// Each row is a name, its expected channel list (null when the name gives no count) and
		// its type under OEM 2; for example, "_08" at the end yields "1-8" and "_16" yields
		// "1-16".
		String[][] oem2 = { { "VMAX960HFLEX_08", "1-8", "7" }, { "VMAX960H_16", "1-16", "6" }, { "DW-VF16 Hall", "1-16", "2" },
				{ "DW-VF4", "1-4", "2" }, { "VMAX480-8", "1-8", "1" }, { "VMAX04 Shop", "1-4", "0" },
				{ "VMAX Lobby", null, "0" }, { "VMAX960H", null, "6" } };
		for (String[] unit : oem2) {
			UpnpUnit u = new UpnpUnit(2, unit[0], "127.0.0.1");
			assertEquals(unit[0], unit[1], u.getChannelList());
			assertEquals(unit[0], Integer.parseInt(unit[2]), u.getDeviceType());
		}
		// Under OEM 1 the same constructor reads other names, giving types 6, 3 and 1 here.
		assertEquals(6, new UpnpUnit(1, "AVS 960H", "127.0.0.1").getDeviceType());
		assertEquals(3, new UpnpUnit(1, "NVR2 Lobby", "127.0.0.1").getDeviceType());
		assertEquals(1, new UpnpUnit(1, "AVS Gate", "127.0.0.1").getDeviceType());
	}
}
