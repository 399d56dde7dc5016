/*
 * Creates or edits one row of table_sites, holding a name, an address, a port, a user id, a
 * password and a site type picked in a spinner. onCreate chooses a layout, reads its inputs from
 * the intent and opens a writable database. In edit mode it loads the row and turns the stored
 * site_type into a spinner position. Save checks the fields and that the name is unique, then
 * inserts or updates inside a transaction and finishes. OnUpnpSearch shows a device list and
 * starts a background search whose results are posted to the UI thread and added to that list;
 * picking a device fills in the name, address and type. mOEM chooses which of two tables maps
 * stored type to spinner position, here and when saving.
 */
package com.caldarel.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public class SiteTrackEntry extends Activity 
{ 	
	/**
	 * Set from the intent's EditMode extra. It decides between update and insert on save, whether
	 * the row is loaded, and whether CheckName leaves out the row's own _id.
	 */
	protected boolean mEditMode = false;
	/**
	 * Row _id from the intent, or -1 when the extra is absent. It is used only by the edit-mode
	 * query, update and name check.
	 */
	protected Long mID = 0L;	
	/**
	 * Read from the intent with -1 as the default. The values 2 and 15 select one type mapping and
	 * one device-name filter, and every other value selects the other.
	 */
	protected long mOEM;
	protected ArrayList<String> mModelNameList;
	/**
	 * Chooses which layout onCreate loads. The rest of the class looks up the same view IDs
	 * whichever layout is set.
	 */
	private boolean pathfinder;
	final int IDM_SAVE = Menu.FIRST;
	final int IDM_CLOSE = Menu.FIRST + 1;
	/**
	 * The helper and its writable handle are opened in onCreate and closed in onDestroy. Every
	 * query and write in the activity goes through mDB.
	 */
	protected SiteTrackerDatabaseHelper  mDatabase = null;
	protected Cursor mCursor = null;
	protected SQLiteDatabase mDB = null ;

	/**
	 * Stops a UPnP search still running, then closes the database opened in onCreate, handle
	 * first, then helper.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mUpnpThread!=null) mUpnpSearchRunnable.stop();
		if(mDB!=null) mDB.close();
		if(mDatabase!=null) mDatabase.close();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Reads a static flag from PlayViewActivity. It is true for the URL layout and false for
		// the IP layout.
		pathfinder = PlayViewActivity.getpathis();
		if (pathfinder){
		setContentView(R.layout.siteentry_url);
		//use url layout
		}else {
		
		//whithout pathfinder option use ip layout
		setContentView(R.layout.siteentry);
		}
		
		// Get parameter from Intent
		Intent intent = getIntent();
		mID = intent.getLongExtra("ID",-1);
		mOEM = intent.getLongExtra("OEM",-1);
		mModelNameList = (ArrayList<String>)intent.getSerializableExtra("MODELNAMELIST");

		mEditMode = getIntent().getBooleanExtra("EditMode", false);       

		//Open Database
		mDatabase = new SiteTrackerDatabaseHelper(
				getApplicationContext());
		// The handle is writable because the save path writes through it, inside a transaction.
		mDB = mDatabase.getWritableDatabase(); 

		Spinner siteType = (Spinner) findViewById(R.id.SpinnerSiteType);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,mModelNameList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		siteType.setAdapter(adapter);
		siteType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				Spinner siteType = (Spinner) findViewById(R.id.SpinnerSiteType);
				siteType.getSelectedItemPosition();

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});



		if(mEditMode)
		{
			// Set Edit mode

			// Create controls
			EditText siteName = (EditText) findViewById(R.id.EditTextSiteName);
			EditText siteIP = (EditText) findViewById(R.id.EditTextSiteIP);
			EditText sitePort = (EditText) findViewById( R.id.EditTextSitePort);
			EditText siteUserID = (EditText) findViewById( R.id.EditTextSiteUserID);
			EditText siteUserPassword = (EditText) findViewById( R.id.EditTextSiteUserPassword);

			// The example hint is set only when editing, and only when mOEM is not 2.
			if (mOEM != 2)
				siteIP.setHint("IP Address(Ex:192.168.0.xxx)");
			
			// Set max length for each EditText control
			siteName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
			siteIP.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
			siteUserID.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
			siteUserPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
			sitePort.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});


			// Get data from database and set value on view
			Cursor c = mDB.query( "table_sites", null, "_id=?", new String[] { mID.toString() }, null, null, null);
			// The managed cursor follows the activity's lifecycle, so it is not closed by hand
			// here.
			startManagingCursor(c);

			c.moveToFirst();
			// When no row matches mID, every field stays empty and the spinner keeps its default
			// position.
			if (!c.isAfterLast())
			{
				// Stored types 0, 1, 2, 6 and 7 go to positions 0 to 4, and both 3 and 5 go to
				// position 5. Save maps position 5 back to 5, so a stored 3 that is loaded and
				// saved becomes 5. Any other stored type leaves the spinner unchanged.
				if (mOEM == 2 || mOEM == 15){
					switch(c.getInt(c.getColumnIndex("site_type"))) {
					case 0: siteType.setSelection(0); break;
					case 1: siteType.setSelection(1); break;
					case 2: siteType.setSelection(2); break;
					case 3:	siteType.setSelection(5); break;
					case 5:	siteType.setSelection(5); break;
					case 6: siteType.setSelection(3); break;		    			
					case 7:	siteType.setSelection(4); break;
					
					}
				}else{

					// Stored type 0 goes to position 0; 1, 2 and 5 go to 1; 6 and 7 go to 2; 3
					// goes to 3; and 8 goes to 4. Save maps positions 0 to 4 back to 0, 1, 6, 3
					// and 8, so a stored 7 is shown at position 2 and saved as 6.
					switch(c.getInt(c.getColumnIndex("site_type"))) {
					case 0: siteType.setSelection(0); break;
					case 1: siteType.setSelection(1); break;
					case 2:	siteType.setSelection(1); break;
					case 3: siteType.setSelection(3); break;
					case 5:	siteType.setSelection(1); break;
					case 6:	siteType.setSelection(2); break;
					case 7:	siteType.setSelection(2); break;
					case 8:	siteType.setSelection(4); break;
					}
				}
				
				int nCol = c.getColumnIndex("site_name");
				String strSiteName = c.getString(nCol);

				siteName.setText(strSiteName);
				siteIP.setText(c.getString(c.getColumnIndex("site_ip")));
				sitePort.setText(c.getString(c.getColumnIndex("site_port")));
				siteUserID.setText(c.getString(c.getColumnIndex("site_userid")));
				siteUserPassword.setText(c.getString(c.getColumnIndex("site_userpassword")));
			}
		}else{
			if (mOEM != 2) {
			}
			// A new entry starts at the first spinner entry, which save stores as type 0 in both
			// mappings.
			siteType.setSelection(0);
		}		
	}
	

	// How to create menu
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Order values 1 and 2 put Save ahead of Close in the menu.
		menu.add(0, IDM_SAVE, 1, getString(R.string.MENUITEM_SAVE)).setIcon(R.drawable.icon_save_nor);
		menu.add(0, IDM_CLOSE, 2, getString(R.string.MENUITEM_CLOSE)).setIcon(R.drawable.icon_cancel_nor);

		return true;
	}

	// How to process event of item selecttion
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean ret = false;
		switch (item.getItemId()) 
		{
		case IDM_SAVE:
			// Create controls
			Spinner siteType = (Spinner) findViewById(R.id.SpinnerSiteType);
			EditText siteName = (EditText) findViewById(R.id.EditTextSiteName);
			EditText siteIP = (EditText) findViewById(R.id.EditTextSiteIP);
			EditText sitePort = (EditText) findViewById(R.id.EditTextSitePort);
			EditText siteUserID = (EditText) findViewById( R.id.EditTextSiteUserID);
			EditText siteUserPassword = (EditText) findViewById( R.id.EditTextSiteUserPassword);

			// Confirm location field
			if(CheckField()==false)
			{
				new AlertDialog.Builder(this)
				.setMessage(getString(R.string.ERR_IMPORTANTFIELDEMPTY))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
				return ret;
			}

			// Confirm site name
			if(CheckName()==false)
			{
				new AlertDialog.Builder(this)
				.setMessage(getString(R.string.ERR_ALREADYUSENAME))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
				return ret;
			}


			// Start transaction
			mDB.beginTransaction();
			try
			{
				// Check null string
				if(sitePort.getText().toString().length()==0) sitePort.setText("0");

				// Save data to database
				ContentValues siteRecordToAdd = new ContentValues();

				// For OEM 2 and 15, positions 0 to 5 store types 0, 1, 2, 6, 7, 5. A position with
				// no case leaves site_type out, so an update keeps the old type and an insert gets
				// the column default.
				if (mOEM == 2 || mOEM == 15){
					switch(siteType.getSelectedItemPosition()) 
					{
					case 0:
						siteRecordToAdd.put("site_type", 0);
						break;
					case 1:
						siteRecordToAdd.put("site_type", 1); 
						break;
					case 2:
						siteRecordToAdd.put("site_type", 2); 
						break;
					case 3:
						siteRecordToAdd.put("site_type", 6); 
						break;
					case 4:
						siteRecordToAdd.put("site_type", 7); 
						break;
					case 5:
						siteRecordToAdd.put("site_type", 5); 
						break;
					}
				}else{

					switch(siteType.getSelectedItemPosition()) 
					{
					case 0:
						siteRecordToAdd.put("site_type", 0);
						break;
					case 1:
						siteRecordToAdd.put("site_type", 1); 
						break;
				
					case 2:
						siteRecordToAdd.put("site_type", 6); 
						break;
					case 3:
						siteRecordToAdd.put("site_type", 3); 
						break;
					case 4:
						siteRecordToAdd.put("site_type", 8); 
						break;

					}
				}
				// Text is stored as typed, without trimming. CheckName also compares the untrimmed
				// text, so "A " and "A" count as different names.
				siteRecordToAdd.put("site_name", siteName.getText().toString());
				siteRecordToAdd.put("site_ip", siteIP.getText().toString());
				siteRecordToAdd.put("site_port", sitePort.getText().toString());
				siteRecordToAdd.put("site_userid", siteUserID.getText().toString());
				siteRecordToAdd.put("site_userpassword", siteUserPassword.getText().toString());

				if (mEditMode)
				{
					mDB.update( "table_sites", siteRecordToAdd, "_id=?", new String[] { mID.toString() });
				}
				else
				{
					mDB.insert( "table_sites", null, siteRecordToAdd); 	
				}
				mDB.setTransactionSuccessful(); 
			}
			finally
			{
				mDB.endTransaction();
			}
			// Initialize controls
			siteName.setText(null);	
			siteIP.setText(null);
			sitePort.setText(null);	           		
			siteUserID.setText(null);
			siteUserPassword.setText(null);	           



			finish();
			break;

		case IDM_CLOSE: // Cancel
			finish();
			break;
		default :
			break;


		}
		// Reached after a save or a close. The return value comes from the superclass, while the
		// two failed checks above return false early.
		ret = super.onOptionsItemSelected(item);

		return ret;
	}

	/**
	 * Returns true only when both the name and the address contain text that is not whitespace. A
	 * NullPointerException, for example from a view missing in the layout, leaves the result
	 * false, which blocks the save.
	 */
	protected boolean CheckField()
	{
		boolean ret = false;

		try {
			// Create controls
			EditText siteName = (EditText) findViewById(R.id.EditTextSiteName);
			EditText siteIP = (EditText) findViewById(R.id.EditTextSiteIP);

			// Confirm value in site name and address
			if(siteName.getText().toString().trim().length()!=0 && siteIP.getText().toString().trim().length()!=0 )
			{
				ret = true;
			}

		} catch (NullPointerException e) {

		}
		return ret;
	}

	/**
	 * Returns true when no other row has exactly this name; in edit mode the row itself is
	 * excluded by _id!=mID. A NullPointerException leaves the result false, which also blocks the
	 * save.
	 */
	protected boolean CheckName()
	{
		boolean ret = false;
		try {
			// Get site name from edit
			EditText siteName = (EditText) findViewById(R.id.EditTextSiteName);
			String compareName = siteName.getText().toString();


			// Query for other records with the same name
			Cursor c;
			if(mEditMode)
				c = mDB.query("table_sites", null, "site_name=? and _id!=?", new String[] { compareName, mID.toString() }, null, null, null, null);		
			else
				c = mDB.query("table_sites", null, "site_name=?", new String[] { compareName }, null, null, null, null);

			startManagingCursor(c);

			// If there are no same name in database.
			c.moveToFirst();
			// A cursor that is already after the last row once moved to the first has no rows, so
			// the name is free.
			if (c.isAfterLast())  
			{
				ret = true;
			}
			else
			{
				ret = false;
			}

		} catch (NullPointerException e) {

		}
		return ret;
	}

	/**
	 * These fields are rebuilt on each call to OnUpnpSearch. The Handler is created there on the
	 * UI thread, so runnables posted from the search thread run on the UI thread and change the
	 * adapter there.
	 */
	Handler mHandler;
	AlertDialog.Builder mUpnpAlert ;
	AlertDialog mUpnpDialog ;
	ArrayAdapter<UpnpUnit> mListAdapter;
	Thread mUpnpThread;
	
	/**
	 * mRunnable is one shared instance that receives whole device lists from searchUpnp. Single
	 * devices are wrapped in new instances in deviceAdded instead.
	 */
	UpnpAddRunnable mRunnable = new UpnpAddRunnable(); 
	UpnpSearchRunnable mUpnpSearchRunnable = new UpnpSearchRunnable();
	
	/**
	 * The order matters: the handler, adapter and dialog must exist before the thread starts,
	 * because the search posts results into mHandler and mListAdapter.
	 */
	public void OnUpnpSearch(View v)
	{
		mHandler = new Handler();
		mUpnpAlert = new AlertDialog.Builder(this);
	    mListAdapter = new ArrayAdapter<UpnpUnit>(this, R.layout.upnp_unit_cell)
	    {
	    	@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row view when one is given, and inflates a new one
				// otherwise.
				if (convertView == null) {
					LayoutInflater vi;
		            vi = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            convertView = vi.inflate(R.layout.upnp_unit_cell, null);
		        }

		        UpnpUnit o = getItem(position);

		        TextView tt = (TextView) convertView.findViewById(R.id.friendlyName);
		        tt.setText(o.getFriendlyName());
		        
		        tt = (TextView) convertView.findViewById(R.id.ipAddress);
		        tt.setText(o.getIpAddress());
		        
		        // Each row drawn also retitles the dialog with the current count, so three devices
		        // give the title formatted with 3.
		        mUpnpDialog.setTitle(String.format((getResources().getString(R.string.UPNP_DEVICE_TITLE_WITH_NUM)), getCount()));

		        return convertView;
	    	}
	    };
	    
	    
	    
		// Copies the device's name and address into the form and maps its type with the same
		// tables onCreate uses. In the table for other OEM values, types 5 and 8 have no case
		// here, so they leave the spinner unchanged.
		mUpnpAlert.setAdapter(mListAdapter, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int item) 
		    {
				// Create controls
				EditText siteName = (EditText) findViewById(R.id.EditTextSiteName);
				EditText siteIP = (EditText) findViewById(R.id.EditTextSiteIP);
				Spinner siteType = (Spinner) findViewById(R.id.SpinnerSiteType);
				
				UpnpUnit unit = mListAdapter.getItem(item);
				siteName.setText(unit.getFriendlyName());
				siteIP.setText(unit.getIpAddress());   
				if (mOEM == 2 || mOEM == 15){
					switch(unit.getDeviceType()) 
	    			 	{
	    			 		case 0: siteType.setSelection(0); break;
	    			 		case 1: siteType.setSelection(1); break;
	    			 		case 2: siteType.setSelection(2); break;
	    			 		case 3: siteType.setSelection(5); break;
	    			 		case 5: siteType.setSelection(5); break;
	    			 		case 6: siteType.setSelection(3); break;
	    			 		case 7: siteType.setSelection(4); break;
	    			 		
	    			 	}					
				}else{

	    			
					switch(unit.getDeviceType()) 
	    			 	{
	    			 		case 0: siteType.setSelection(0); break;
	    			 		case 1: siteType.setSelection(1); break;
	    			 		case 2: siteType.setSelection(1); break;
	    			 		case 3: siteType.setSelection(3); break;
	    			 		case 6: siteType.setSelection(2); break;
	    			 		case 7: siteType.setSelection(2); break;
	    			 		
	    			 	}
				}
				
				
				// Stops the search and clears mUpnpThread before the dialog closes; any exception
				// is printed and does not stop the dismiss.
				try
				{
					if(mUpnpThread != null)
					{
						mUpnpSearchRunnable.stop();
						mUpnpThread = null;	
					}
				}catch (Exception e)
				{
					e.printStackTrace();
				}
							
		        dialog.dismiss();
		    }		    
		});
		
		
		mUpnpAlert.setTitle(getResources().getString(R.string.UPNP_DEVICE_TITLE));
		
		// Because the dialog cannot be cancelled, it closes only by picking a device or pressing
		// Cancel, and both stop the search.
		mUpnpAlert.setCancelable(false);
		

		mUpnpAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try
				{
					if(mUpnpThread != null)
					{
						mUpnpSearchRunnable.stop();
						mUpnpThread = null;
						
					}	
				}catch(Exception e)
				{
					
				}
				
			}
		});
		
		
		
		mUpnpDialog = mUpnpAlert.show();
		
		
		// The flag is reset because mUpnpSearchRunnable is one instance reused by every search.
		// Without the reset, an earlier stop() would end the new loop at once.
		mUpnpSearchRunnable.stopThread = false;
		mUpnpThread = new Thread(mUpnpSearchRunnable);
		mUpnpThread.start();
	}
	
	
	
	public class UpnpSearchRunnable implements Runnable
	{
		boolean stopThread = false;
		
		/**
		 * Created inside run on the search thread, so stop() finds null when it is called before
		 * run has reached that point.
		 */
		MyCtrlPoint ctrlPoint;
		/**
		 * Hands the control point's whole current device list to the shared mRunnable and posts it
		 * to the UI thread, where run adds the devices not already listed.
		 */
		public void searchUpnp()
		{
			DeviceList devList = ctrlPoint.getDeviceList();
			mRunnable.setHandlerDeviceList(devList);
			mHandler.post(mRunnable);
		}
		
		/**
		 * Sets the loop flag, and stops the control point if it has been created.
		 */
		public void stop()
		{
			stopThread = true;
			if(ctrlPoint != null) ctrlPoint.stop();
		}
		
		/** A stop() that came before the control point existed stops it as the loop ends. */
		public void run()
		{
			ctrlPoint = new MyCtrlPoint("urn:schemas-upnp-org:device:dvrdevice:1");
			try
			{
				// Polls every 100 ms until stop() sets the flag. An interrupt during the sleep
				// also ends the loop.
				while(Thread.currentThread().getState() == Thread.State.RUNNABLE && stopThread==false)
				{
				
					try
					{
						Thread.sleep(100);
					}catch(InterruptedException e)
					{
						e.printStackTrace();
						break;
					}
					
				}		
			}catch(Exception e)
			{
				
				e.printStackTrace();
			}
			ctrlPoint.stop();
		}
		
	
		
		/**
		 * The listener is registered before start and search, so devices found by the first search
		 * are reported to deviceAdded.
		 */
		final class MyCtrlPoint extends ControlPoint implements DeviceChangeListener
		{
		    public MyCtrlPoint(String st)
		    {
		    	
		        addDeviceChangeListener(this);
		        start();
		        search(st);
		    
		    }

		    ////////////////////////////////////////////////
		    //	DeviceChangeListener
		    ////////////////////////////////////////////////

		    public void deviceAdded(Device dev)
		    {
		    	// Each device gets its own runnable, so devices arriving before the posted run()
		    	// executes are all added.
		    	UpnpAddRunnable runnable = new UpnpAddRunnable();
		    	runnable.setHandlerDevice(dev);
				mHandler.post(runnable);

		    }

		    /**
		     * Nothing is done here, so a device stays in the list after it leaves the network.
		     */
		    public void deviceRemoved(Device dev)
		    {
		    	
		    }
		    
		    public void deviceSearchResponseReceived(SSDPPacket ssdpPacket) 
		    {
		        ssdpPacket.getUSN();
		        ssdpPacket.getST();
		   }
		};
		
	}
	
	/**
	 * Runs on the UI thread. It handles either one device, from deviceAdded, or a whole list, from
	 * searchUpnp. When mHandlerDevice is set, the list is ignored.
	 */
	public class UpnpAddRunnable implements Runnable
	{
		public Device mHandlerDevice = null;
		public DeviceList mHandlerDeviceList = null;
		
		public Device getHandlerDevice() {
	 		return mHandlerDevice;
		}

		public void setHandlerDevice(Device mHandlerDevice) {
			this.mHandlerDevice = mHandlerDevice;
		}
		
		public void setHandlerDeviceList(DeviceList list)
		{
			this.mHandlerDeviceList= list;
		}

		public void run()
		{
			// A device is kept only if its type is the dvrdevice:1 or tvdevice:1 URN. Its friendly
			// name is upper-cased, so the marker check ignores case. For mOEM 2 or 15, only names
			// containing one of the three markers are kept; for any other mOEM, those names are
			// dropped. For example, "vmax-01" is kept for OEM 2 and dropped for OEM 7.
			if (mHandlerDevice != null)
			{
				Device dev = mHandlerDevice;
				
        		String friendlyName = dev.getFriendlyName().toUpperCase();
        		String devType = dev.getDeviceType();
        		
        		if(dev!=null && (devType.compareTo("urn:schemas-upnp-org:device:dvrdevice:1") == 0 || devType.compareTo("urn:schemas-upnp-org:device:tvdevice:1") == 0))
        		{
        			if (mOEM == 2 || mOEM == 15)
        			{
        				if(friendlyName.contains("DW") || friendlyName.contains("VMAX") || friendlyName.contains("MARLARM"))
        				{
        					;
        				}
        				else if (friendlyName.contains("REDWIRE"))
        				{
        					
        					return;
        				}  
        				else
        				{
        					return;
        				}
        			}
        			else
        			{   
        				if(friendlyName.contains("DW") || friendlyName.contains("VMAX") || friendlyName.contains("MARLARM"))
        					return;
        				
        			}
        			
        			// This single-device path adds the unit without the duplicate check that the
        			// list path below performs.
        			UpnpUnit unit = new UpnpUnit(mOEM, mHandlerDevice);

             		mListAdapter.add(unit);
        		}
			}
			else
			{
				// The adapter size is read before the loop, so each device is checked only against
				// entries that were present before this run, not against entries added earlier in
				// the same loop.
				int nAdapterSize = mListAdapter.getCount();
				int nDeviceSize = mHandlerDeviceList.size();
				for (int j = 0; j < nDeviceSize;j++)
				{
					Device dev = mHandlerDeviceList.getDevice(j);
					
					 String friendlyName = dev.getFriendlyName().toUpperCase();
	            	 String devType = dev.getDeviceType();
	            	 
	            	 if(dev!=null && (devType.compareTo("urn:schemas-upnp-org:device:dvrdevice:1") == 0 || devType.compareTo("urn:schemas-upnp-org:device:tvdevice:1") == 0))
	        		{
	            		 if(mOEM == 2 || mOEM == 15)
	            		 {
	            			 if(!(friendlyName.contains("DW") || friendlyName.contains("VMAX") || friendlyName.contains("MARLARM")))
	            					continue;	 
	            		 } 
	            		 else
	            		 {
	            			 if(friendlyName.contains("DW") || friendlyName.contains("VMAX") || friendlyName.contains("MARLARM"))
	       					continue;

	            		 }
	            		
	            		 boolean bAdd = true;
	            		 
	            		 for(int i = 0; i < nAdapterSize; i++)
	            		 {
	            			 // A true result from compare against any existing entry means the
	            			 // device is not added.
	            			 if(mListAdapter.getItem(i).compare(dev))
	            			 {
	            				 bAdd = false;
	            				 break;
	            			 }
	            		 }
	            		 
	            		 if(bAdd)
	            		 {
	            			 mListAdapter.add(new UpnpUnit(mOEM, dev));	 
	            		 }
	        		}	
				}
			}
		}
	}
}
