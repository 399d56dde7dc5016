/*
 * Runs the live and playback screen for one saved recorder site, from connecting to drawing video
 * and playing audio. The site row is read from the SQLite table_sites by the ID in the launching
 * intent, and connect picks a Source subclass from its site_type. RASourceListener receives
 * frames, audio, hardware info and errors on the source's threads, decodes video into DisplayView
 * and queues errors for the CheckError timer. onResume waits three seconds before doResume starts
 * the draw and one-second timers and connects; onPause and onStop tear down audio, timers,
 * connection and decoders in that order. Speaker and two-way audio only start when the source
 * answers the open request, through AsyncTask workers fed from the listener.
 */
package com.caldarel.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.caldarel.library.codec.videocodec.VideoCodec;
import com.caldarel.library.codec.videocodec.VideoCodecItem;
import com.caldarel.library.error.PVError;
import com.caldarel.library.network.HiKVisionNetworkSource;
import com.caldarel.library.network.PravisNetworkSource;
import com.caldarel.library.network.SCorpNetworkSource;
import com.caldarel.library.network.TimeVal;
import com.caldarel.library.network.Win4NetNetworkSource;
import com.caldarel.library.source.OneAudioFrame;
import com.caldarel.library.source.OneFrame;
import com.caldarel.library.source.OpenParam;
import com.caldarel.library.source.Source;
import com.caldarel.library.source.SourceListener;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Receives screen-mode changes from the top bar, touches on the display, toolbar commands from the
 * bottom bar and playback buttons from PlayControl. Each of these calls into the same mSource and
 * mirrors its state in the fields below.
 */
public class PlayViewActivity extends Activity implements ScreenModeListener, View.OnTouchListener, ToolbarListener, PlayControlListener
{
		/**
		 * Sizes mVideoMask and mMultipleDisplay and bounds every channel loop; channels are also
		 * packed as 1 << id into int masks, so 16 ids fit easily.
		 */
		protected final int				mCamCount	 = 16;
	
	/**
	 * Row _id of the site in table_sites; getConnInfo and connect both query by it.
	 */
	protected Long mID;
	/**
	 * Passed to each Source constructor; in connect a value of 26 replaces the stored site type
	 * with 3.
	 */
	protected Long mOEM;
	private Boolean mIsPaid;
	/**
	 * The open connection, or null after disconnect or a failed open; connect closes any previous
	 * one before replacing it.
	 */
	protected Source			mSource	   = null;
										
	protected RASourceListener	mListener;
	private Timer				mDrawTimer;
	private Timer				mOneSecTimer;
	protected Timer				mErrorCheckTimer  = null;
	/**
	 * Filled by listener callbacks on network threads and drained every 500 ms by CheckError; both
	 * sides lock the vector itself while adding or removing.
	 */
	protected Vector<PVError>	mErrorList		  = new Vector<PVError>();
	/**
	 * Non-null while a reminder dialog is on screen; the dialog's OK button sets it back to null.
	 */
	protected AlertDialog		alertDialog		  = null;
	protected AlertDialog.Builder alertDialogBuilder = null;
	/**
	 * Indexed by channel id in openChannel; 1 marks a channel that was asked to open, so the next
	 * page change can close only what is no longer shown.
	 */
	protected int[]				mVideoMask		  = new int[mCamCount];
	protected VideoCodec		mVideoCodec		  = null;
	/**
	 * One decoder per frame resolution seen; findCodecId searches it by width and height, and
	 * closeCodec destroys every entry.
	 */
	protected Vector<VideoCodecItem>
								mVideoCodecItems  = new Vector<VideoCodecItem>();

	/**
	 * Minimum horizontal travel in pixels for onFling to count as a page swipe.
	 */
	private final static int SWIPE_MIN_DISTANCE = 120;
	

	/**
	 * A fling that drifts vertically by more than this many pixels is not a swipe.
	 */
	private final static int SWIPE_MAX_OFF_PATH = 250;
	

	/**
	 * Minimum horizontal fling speed in pixels per second for a swipe.
	 */
	private final static int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * mPrevCh is the channel of the last video frame decoded; in single-screen mode a change of
	 * channel makes recvFrame wait for a frame of type 0 before decoding.
	 */
	protected int				mPrevWidth		  = 0, mPrevHeight = 0, mPrevCh = 0;
	protected PLAYMODE				mCurrentPlayMode  = PLAYMODE.LIVEMODE;
	/**
	 * One bit per channel id whose camera has PTZ, taken from recvHWInfo; checkPTZAvailability
	 * tests the bit of the first-screen channel.
	 */
	protected int				mPTZBitmask		  = 0;
	protected Boolean			mSupprotedPTZ	  = false;
	protected Boolean			mSupprotedAudio	  = false;
	/**
	 * Set when a PTZ button is pressed; the next finger-up sends command 0 and clears it, and
	 * double taps are ignored while it is set.
	 */
	protected Boolean			mRequestPTZStart  = false;
	protected Boolean			mDragStartedSeekBar = false;
	/**
	 * Date packed as year*10000 + month*100 + day, updated by recvDateTime and recvFrame; 0 means
	 * nothing received yet.
	 */
	protected int				mLastRecvDate	  = 0;
	/**
	 * Time packed as hour*10000 + minute*100 + second; for example 143005 is 14:30:05, and the
	 * playback handlers split it back into fields.
	 */
	protected int				mLastRecvTime	  = 0;
	protected PlayControl		mPlayControl;
	/**
	 * Seconds left before OneSecTimer hides the play control in search mode; -1 stops the
	 * countdown, which is how live mode keeps it hidden.
	 */
	protected int				mShowPlayControlCnt = 3;
	/**
	 * Direction and speed sent with every RequestSearchPlayMode: normal play uses 1 and 1, fast
	 * forward 1 and 2, fast backward 2 and 2.
	 */
	protected int				mPlayDirection	  = 1;
	protected int				mPlaySpeed		  = 1;
	/**
	 * While true, recvFrame drops decoded-codec frames until one with frame type 0 arrives; each
	 * connect and each source response sets it again.
	 */
	protected Boolean			mNeedIFrame		  = false;
	/**
	 * Set when a channel or playback request goes out; recvFrame drops every decoded-codec frame
	 * until recvResponsePlayMode or recvResponseOpenChannel clears it.
	 */
	protected Boolean			mWaitResponse	  = false;
	/**
	 * Milliseconds recvFrame sleeps on the listener thread after each decoded frame.
	 */
	protected int				mSleepTime		  = 10;
	/**
	 * Armed only by a touch-down inside a left or right swipe zone; onFling consumes it.
	 */
	private Boolean				mSwipe			  = false;
	/**
	 * View index under the finger at touch-down and at touch-up; equal values make the release a
	 * tap that moves focus.
	 */
	private int					mDownScreenId	  = -1; 
	private int					mUpScreenId		  = -1;
	/**
	 * Alias of the activity, used by inner classes to reach getString.
	 */
	private Activity			SUPER=this;
	private ProgressDialog		mProgressDialog;
	private GestureDetector		gestureDetector;
	/**
	 * Camera count from recvHWInfo; at 1 the screen is locked to one view and setScreenMode
	 * returns early.
	 */
	public int					mMaxCamCount	  = 0;
	private SensorManager		mSensorManager;
	private ShakeEventListener	mSensorListener;
	/**
	 * Channel whose audio was last requested, or -1 when none; openAudioChannel only sends a
	 * request when the focus channel differs from it.
	 */
	private int					mAudioChannel	  = -1;
	/**
	 * True while the speaker button is on; recvAnsOpenAudio and recvAudioFrame only act when it is
	 * set.
	 */
	private boolean				mAudioPlay		  = false;
	/**
	 * True while two-way audio is on; it takes priority over the speaker in recvAudioFrame.
	 */
	private boolean 			mTwoWayAudio	  = false;
	/**
	 * On/off state for relays 1 to 4, kept here and flipped each time a relay request is sent, not
	 * read back from the device.
	 */
	private boolean				mRelayChannel_1	  = false;
	private boolean				mRelayChannel_2	  = false;
	private boolean				mRelayChannel_3	  = false;
	private boolean				mRelayChannel_4	  = false;
	/**
	 * Number of relays reported by recvHWInfo; 1 makes the relay button toggle directly instead of
	 * showing a picker.
	 */
	private int					mRelayCount		  = 0;
    /**
     * Speaker playback worker; replaced on each start and set to null by stopAudioPlay.
     */
    private AudioPlayTask       mAudioPlayTask;
    /**
     * Microphone worker for two-way audio, started and stopped together with mTwowayAudioPlayTask.
     */
    private AudioCaptureTask    mAudioCaptureTask;
    private AudioPlayTask       mTwowayAudioPlayTask;
    /**
     * Clock of the stream: set to the device time in onCreate, then overwritten by times received
     * from the source.
     */
    TimeVal						mCurrentTimeVal	  = new TimeVal();
    private String				strRelay_onOff;
    /**
     * Constant exposed through getpathis.
     */
    final private static boolean PATH = false;

    /**
     * Chooses the draw timer schedule in doResume: fixed delay of 300 ms when true, fixed rate of
     * 1000 ms when false.
     */
    public static boolean		bTestRate = true;
	public static boolean getpathis()
	{
		return PATH;
	}
	/**
	 * Set when a type 8 source is connected; DrawTimer then stops drawing, since that source is
	 * given the channel views, and setScreenMode pauses the stream around a layout change.
	 */
	boolean		mHiKVisionDisplay=false;
	
	/**
	 * The sixteen channel views handed to DisplayView and the type 8 source; filled only in
	 * connect for that type.
	 */
	ChannelView[]	mMultipleDisplay=null;
	
	private String				newValue;
	
	/**
	 * The only message sent to mHandler; any message it receives hides the progress dialog.
	 */
	private static final int MSG_RECEIVED_CONNECT_RESULT = 0;
	/**
	 * Ignores any new intent, so the screen keeps the site it was started for.
	 */
	@Override
	protected void onNewIntent( Intent intent )
	{
	  
	}

	/**
	 * Sets up the views and listeners but does not connect; the connection starts later from
	 * onResume through doResume.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		Calendar	right_now = Calendar.getInstance();
		
		mCurrentTimeVal.mYear = (short) right_now.get( Calendar.YEAR );
		// Calendar months start at 0, so 1 is added to store a 1-based month.
		mCurrentTimeVal.mMonth = (short) ( right_now.get( Calendar.MONTH ) + 1 );
		mCurrentTimeVal.mDay = (short) right_now.get( Calendar.DAY_OF_MONTH );
		mCurrentTimeVal.mHour = (short) right_now.getTime().getHours();
		mCurrentTimeVal.mMinute = (short) right_now.getTime().getMinutes();
		mCurrentTimeVal.mSec = (short) right_now.getTime().getSeconds();
		mCurrentTimeVal.mMiliSec = (short) 0;
		super.onCreate( savedInstanceState );

		setContentView( R.layout.playview );

		// The writable database stays open for the life of the activity and is closed in
		// onDestroy; connect queries it on every reconnect.
		mDatabase = new SiteTrackerDatabaseHelper( getApplicationContext() );
		mDB = mDatabase.getWritableDatabase();

		

		Intent intent = getIntent();
		// The logo extra must be present, since its length is read before decoding.
		byte[] byteImage = intent.getByteArrayExtra( "LOGOBITMAP" );
		Bitmap b = BitmapFactory.decodeByteArray( byteImage, 0, byteImage.length );

		// Missing extras fall back to -1 for ID and OEM and to unpaid.
		mID = intent.getLongExtra( "ID", -1 );
		mOEM = intent.getLongExtra( "OEM", -1 );
		mIsPaid = intent.getBooleanExtra( "PAID", false );
		

		DisplayView displayView = (DisplayView) findViewById( R.id.displayview );
		displayView.setLogoImage( b );

		// A PLAYMODE extra of 1 starts in search mode; any other value keeps live mode.
		if( intent.getLongExtra( "PLAYMODE", 0 ) == 1 )
			mCurrentPlayMode = PLAYMODE.SEARCHMODE;

		
		// Shows the site name before any connection is made.
		getConnInfo();

		ImageButton deviceListBtn = (ImageButton) findViewById( R.id.deviceListButton );
		deviceListBtn.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				finish();
			}
		} );

		ImageButton fullScreenBtn = (ImageButton) findViewById( R.id.fullScreenButton );
		fullScreenBtn.setOnClickListener( new View.OnClickListener()
		{
			// Full mode hides both bars; isFullMode reads it back from the bottom bar's
			// visibility, so the toggle needs no field of its own.
			public void onClick( View v )
			{
				ImageButton fullScreenBtn = (ImageButton) findViewById( R.id.fullScreenButton );

				PlayViewTopBar topBar = (PlayViewTopBar) findViewById( R.id.topmbar );
				PlayViewBottomBar bottomBar = (PlayViewBottomBar) findViewById( R.id.bottombar );

				if( isFullMode() == false )
				{
					topBar.setVisibility( View.GONE );
					bottomBar.setVisibility( View.GONE );
					fullScreenBtn.setImageResource( R.drawable.restore );
				}
				else
				{
					topBar.setVisibility( View.VISIBLE );
					bottomBar.setVisibility( View.VISIBLE );

					fullScreenBtn.setImageResource( R.drawable.fullscreen_btn );
				}
			}
		} );

		// Unpaid users cannot enter full mode because the button is hidden.
		if( mIsPaid == false )
		{
			fullScreenBtn.setVisibility( View.GONE );
		}

		mPlayControl = (PlayControl) findViewById( R.id.playcontrol );
		mPlayControl.mListener = this;
		mPlayControl.setButtonState();

		PlayViewTopBar topBar = (PlayViewTopBar) findViewById( R.id.topmbar );
		topBar.mScreenModeListener = this;
		topBar.setButtonsClickListener();
		topBar.setPaid( mIsPaid, mCurrentPlayMode );

		PlayViewBottomBar bottomBar = (PlayViewBottomBar) findViewById( R.id.bottombar );
		bottomBar.mToolbarListener = this;
		
		// In search mode the bottom bar shows search pressed; in live mode the play control starts
		// hidden.
		if( mCurrentPlayMode == PLAYMODE.SEARCHMODE )
		{
			bottomBar.mLiveButtonPressed = false;
			bottomBar.mSearchButtonPressed = true;
		} 
		 else
		mPlayControl.setVisibility( View.GONE );

		bottomBar.setButtonState();
		bottomBar.setPaid( mIsPaid );

		displayView.setOnTouchListener( this );

		mProgressDialog = new ProgressDialog( this );

		// Touches pass through onTouch first, which forwards to this detector only when it has not
		// consumed the event.
		gestureDetector = new GestureDetector( this, new SimpleGestureListener() );
		mSensorListener = new ShakeEventListener();
		
		// get sensorManager and initialize sensor listener
		mSensorManager = (SensorManager) getSystemService( SENSOR_SERVICE );

		// The shake listener is registered here and again in doResume, and removed only in onStop.
		mSensorManager.registerListener( mSensorListener, mSensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ), SensorManager.SENSOR_DELAY_UI );
		
		mSensorListener.setOnShakeListener( new ShakeEventListener.OnShakeListener()
		{
			// A shake resets the display view through restoreView.
			public void onShake()
			{
				DisplayView displayView = (DisplayView) findViewById( R.id.displayview );
				displayView.restoreView();
			}
		} );
	}
	
	/**
	 * Helper and database opened in onCreate; mDB is the handle the queries use.
	 */
	protected SiteTrackerDatabaseHelper	mDatabase = null;
	protected Cursor					mCursor	  = null;
	protected SQLiteDatabase			mDB		  = null;
	

	@Override
	public void onBackPressed()
	{
		// Closes the connection before the activity finishes so the source stops sending.
		disconnect();
		super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
        // doResume runs 3 seconds after resume, on the UI thread, unless the screen was left by then.
        new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						
						public void run() {
							if( !isFinishing() )
								doResume();
						}
					});
				}
			}, 3000);
	}
	
	/**
	 * Timers are created only when null, so a second resume does not add a second set; doPause
	 * cancels and nulls them.
	 */
	protected void doResume()
	{
		if( mDrawTimer == null )
		{
			mDrawTimer = new Timer();
			if(bTestRate){
				mDrawTimer.schedule( new DrawTimer(), 0, 300 );
			}
			else{
				mDrawTimer.scheduleAtFixedRate( new DrawTimer(), 0, 1000 );
			}
					}
		if(mOneSecTimer==null)
		{
			mOneSecTimer = new Timer();		
			mOneSecTimer.scheduleAtFixedRate( new OneSecTimer(), 0, 1000 );
		}
				
		mSensorManager.registerListener( mSensorListener, mSensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ), SensorManager.SENSOR_DELAY_UI );

		// Reconnects in whatever mode was active, so returning to the screen resumes live or
		// search.
		connect( mCurrentPlayMode );
	}

	@Override
	protected void onStop()
	{
		// The activity finishes whenever it stops, so leaving the screen ends it rather than
		// keeping a paused connection.
		doPause();
		finish();
		mSensorManager.unregisterListener( mSensorListener );
		super.onStop();
	}

	/**
	 * disconnect is safe to repeat here because each step checks or catches; the database is
	 * closed last, after nothing else queries it.
	 */
	@Override
	protected void onDestroy()
	{
		disconnect();
		if( mDB != null )
			mDB.close();
		if( mDatabase != null )
			mDatabase.close();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		doPause();
		super.onPause();
	}
	

	/**
	 * Destroys decoders with a non-zero id, since 0 is the not-found value of findCodecId, and
	 * drops the codec so recvFrame builds a new one on the next frame.
	 */
	protected void closeCodec()
	{
		while( mVideoCodecItems.isEmpty() == false )
		{
			if( mVideoCodecItems.elementAt( 0 ).mID != 0 )
				mVideoCodec.destroyVideoDecoder( mVideoCodecItems.elementAt( 0 ).mID );
			mVideoCodecItems.remove( 0 );
		}
		mVideoCodec = null;
	}
	/**
	 * Audio is shut first while mSource still exists, then the timers, then the connection and
	 * decoders; the catch-all means a throw at any step leaves the later steps undone.
	 */
	protected void doPause()
	{
		try
		{
			closeAudioChannel();
			stopAudioPlay();
			closeTwowayAudioChannel();
			stopTwowayAudio();

			mDrawTimer.cancel();
			mDrawTimer = null;
			mOneSecTimer.cancel();
			mOneSecTimer = null;

			disconnect();
			closeCodec();
		}
		catch( Throwable e )
		{
		}
	}
	
	/**
	 * Copies site_name of the first matching row into the title; with no row the title is left as
	 * is, and any failure is ignored.
	 */
	protected void getConnInfo()
	{
		try
		{
			Cursor c = mDB.query( "table_sites", null, "_id=?", new String[] { mID.toString() }, null, null, null );
			startManagingCursor( c );

			c.moveToFirst();
			if( c.isAfterLast() == false )
			{
				String value = c.getString( c.getColumnIndex( "site_name" ) );
                TextView tv = (TextView)findViewById(R.id.tv_name);
                tv.setText(value);
			}
		}
		catch( Throwable e )
		{
		}
	}

	/**
	 * Changes the layout and then requests the channels and audio for the new page; with a single
	 * camera the layout is fixed.
	 */
	@Override
	public void setScreenMode( int _screenMode )
	{
		if( mMaxCamCount == 1 )
			return;
		
		try
		{
			
			DisplayView displayView = (DisplayView) findViewById( R.id.displayview );
			// For a type 8 source the stream is paused with false, as onClickPause does, while the
			// layout and channels change, and resumed with true afterwards.
			if(mHiKVisionDisplay) {
				mSource.requestPauseContinue(false);

				displayView.setScreenMode(_screenMode, true, false);
				openChannel();
				openAudioChannel();

				mSource.requestPauseContinue(true);
			}
			else {
				displayView.setScreenMode(_screenMode, true, false);
				openChannel();
				openAudioChannel();
			}
		}
		catch( Throwable e )
		{
		}
	}

	/**
	 * On touch-down the checks run in priority order: PTZ buttons, revealing the play control, the
	 * full-mode top bar, the swipe zones, and finally starting a drag. Returning early or setting
	 * ret to false keeps the event away from the gesture detector.
	 */
	@Override
	public boolean onTouch( View v, MotionEvent event )
	{
		boolean ret = true;
		DisplayView displayView = (DisplayView) findViewById( R.id.displayview );
		switch( event.getAction() & MotionEvent.ACTION_MASK )
		{
		case MotionEvent.ACTION_DOWN:
		{
			{
				Log.i("AMCS", "ACTION_DOWN : " + event.getPointerCount());
				int x = (int) event.getX();
				int y = (int) event.getY();
				try
				{
					
					// Maps the pressed PTZ button index to the command code sent to the source; an
					// index with no case leaves cmd at 0.
					int cmd = 0;
					// Only a touch that starts in a swipe zone (below) arms onFling.
					mSwipe = false;
					if( checkPTZAvailability() )
					{
						int pressedButtonNo = displayView.hitTestPTZButtons( x, y );
						switch( pressedButtonNo )
						{
						case 0:
							// TOUP
							cmd = 1;
							break;
						case 1:
							// TODOWN
							cmd = 6;
							break;
						case 2:
							// TOLEFT
							cmd = 4;
							break;
						case 3:
							// TORIGHT
							cmd = 8;
							break;
						case 4:
							// TOFARPOS;
							cmd = 2;
							break;
						case 5:
							// TONEARPOS;
							cmd = 7;
							break;
						case 6:
							// TOSMALL;
							cmd = 3;
							break;
						case 7:
							// TOBIG;
							cmd = 5;
							break;
						case 8:
							// TONIGHTMODE_ON;
							cmd = 13;
							break;
						case 9:
							// TONIGHTMODE_OFF;
							cmd = 14;
							break;
						}
						// With no source or no button hit, this break leaves the outer switch and
						// the event goes on to the gesture detector.
						if( mSource == null || pressedButtonNo == -1 )
							break;
						try
						{
							mRequestPTZStart = true;
							// The command targets the channel in the first screen slot, which is
							// the only one shown, because PTZ is available only in single-screen
							// mode.
							mSource.RequestPTZ( cmd, displayView.mView[ displayView.mFirstScreenNo ].getID(), 0 );
						}
						catch( Throwable e )
						{
						}
						return true;
					}
					
					// In search mode a touch on the play-control area brings back a hidden
					// control; ret is false so the detector does not also see the touch.
					if( mCurrentPlayMode == PLAYMODE.SEARCHMODE && mPlayControl.getVisibility() != View.VISIBLE && displayView.hitTestPlayControl(x, y) == true)
					{
						mPlayControl.setVisibility( View.VISIBLE );
						ret = false;
						break;
					}
					
					// In full mode a touch in the top area slides the top bar in, and a touch
					// elsewhere while it is shown slides it out.
					if( isFullMode() == true )
					{
						if( displayView.hitTestFullmodeTopbar( x, y ) == true )
						{
							if( isShowFullModeTopbar() == false )
							{
								showFullModeTopbar( true );
								return true;
							}
						}
						else
						{
							if( isShowFullModeTopbar() == true )
							{
								showFullModeTopbar( false );
								ret = false;
								break;
							}
						}
					}
					// A touch starting in either swipe zone arms onFling and skips drag mode.
					if( displayView.hitLeftSwipTest( x, y ) == true )
					{
						mSwipe = true;
						break;
					}
					if( displayView.hitRightSwipTest( x, y ) == true )
					{
						mSwipe = true;
						break;
					}
					// Records the view under the finger so touch-up can tell a tap from a drag.
					mDownScreenId = displayView.hitTestView( x, y );
					displayView.startMoveMode( event.getX(), event.getY() );
				}
				catch( Throwable e )
				{
				}
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:
			Log.i("AMCS", "ACTION_MOVE : " + event.getPointerCount());
				displayView.midMoveMode( event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP: 
		case MotionEvent.ACTION_POINTER_UP:
			Log.i("AMCS", "ACTION_UP : " + event.getPointerCount());
			// Only the last finger leaving ends the gesture; earlier pointer-ups are ignored here.
			if(event.getPointerCount()<=1){
				// A held PTZ button is released with command 0 on the focus channel, and the tap
				// handling below is skipped.
				if( mRequestPTZStart )
				{
					mSource.RequestPTZ( 0, displayView.getFocusChannel(), 0 );
					mRequestPTZStart = false;
					return true;
				}
				int x = (int) event.getX();
				int y = (int) event.getY();
				try
				{
					mUpScreenId = displayView.hitTestView( x, y );
	
					// Same view at down and up counts as a tap: focus moves there and audio
					// follows the new focus channel.
					if( mDownScreenId == mUpScreenId )
					{
						displayView.changeFocus( x, y );
						openAudioChannel();
					}
					// stopMoveMode is told whether the gesture was a tap so it can end the drag
					// accordingly.
					displayView.stopMoveMode( event.getX(), event.getY(), mDownScreenId == mUpScreenId );
				}
				catch( Throwable e )
				{
				}
			}
			break;
		default:
			break;
		}
		// The detector only sees events this method did not claim; a claimed event returns false.
		return ret ? gestureDetector.onTouchEvent( event ) : ret;
	}

	

	/**
	 * Starts the error timer, reads the site row, creates the source for its type, sets which
	 * toolbar buttons work, and opens the connection. With no matching row only the error timer
	 * starts.
	 */
	protected void connect( PLAYMODE _mode )
	{
		mCurrentPlayMode = _mode;
		mErrorCheckTimer = new Timer();
		mErrorCheckTimer.scheduleAtFixedRate( new CheckError(), 0, 500 );


		OpenParam param = new OpenParam();

		Cursor c = mDB.query( "table_sites", null, "_id=?", new String[] { mID.toString() }, null, null, null );
		startManagingCursor( c );

		c.moveToFirst();
		if( c.isAfterLast() == false )
		{
			// An OEM value of 26 overrides the stored site_type with type 3.
			if( mOEM == 26 )
				param._dvr_type = 3;
			else
				param._dvr_type = c.getInt( c.getColumnIndex( "site_type" ) );

			param._URL = c.getString( c.getColumnIndex( "site_ip" ) );
			param._user_id = c.getString( c.getColumnIndex( "site_userid" ) );
			param._password = c.getString( c.getColumnIndex( "site_userpassword" ) );
			
			String port = c.getString( c.getColumnIndex( "site_port" ) );
	
			// site_port is stored as text and must parse as an integer, or parseInt throws here.
			param._port = Integer.parseInt( port );
	
			// Live mode sends mode 0 and sets the countdown to -1 so the play control stays
			// hidden; search sends mode 1 and shows the control for three ticks of OneSecTimer.
			if( _mode == PLAYMODE.LIVEMODE )
			{
				param._mode = 0;
				mShowPlayControlCnt = -1;

				mPlayControl.setVisibility( View.GONE );
			}
			else
			{
				mShowPlayControlCnt = 3;
				param._mode = 1;
				mPlayControl.setVisibility( View.VISIBLE );
			}
	
			if( mSource != null )
			{
				mSource.close();
				mSource = null;
			}
			
			
		
			((DisplayView)findViewById(R.id.displayview)).setScreenLimit(0);
						
			// Types 5, 0, 1 to 3, 6 to 8 each get their own Source class and toolbar setup; any
			// other type leaves mSource null and nothing is opened.
			switch( param._dvr_type )
			{
			case 5:
				mSupprotedPTZ = true;
				mSource = new Win4NetNetworkSource( mOEM );
				
				PlayViewBottomBar bottomBar = (PlayViewBottomBar) findViewById( R.id.bottombar );
				bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_SEARCH, true );
				bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_SPEAKER, false );
				bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_TWOWAY, false );
				bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_RELAY, false );
				break;
			case 0:
				mSupprotedPTZ = false;
				mSource = new SCorpNetworkSource( mOEM );
				
				bottomBar = (PlayViewBottomBar) findViewById( R.id.bottombar );
				bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_SEARCH, false );
				bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_SPEAKER, false );
				bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_TWOWAY, false );
				bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_RELAY, false );
				break;
			case 1:
			case 2:
			case 3:
			case 6:
			case 7:
				// Pravis sources allow PTZ only for paid users in live mode; in search mode it is
				// turned off.
				if( param._mode == 0 ) // Live mode 일경우만 지원됨
				{
					if( mIsPaid )
						mSupprotedPTZ = true;
				}
				else
				{
					mSupprotedPTZ = false;
				}
				// Every Pravis type except 3 supports speaker audio; type 3 gets the relay button
				// but neither audio button.
				if(3 != param._dvr_type)
					mSupprotedAudio = true;
				
				bottomBar = (PlayViewBottomBar) findViewById( R.id.bottombar );
				bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_SPEAKER, mSupprotedAudio );
				if(param._dvr_type ==3){
					bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_SPEAKER, false );
					bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_TWOWAY, false );
					bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_RELAY, true );
				}
				else {
					// In search mode two-way is disabled and relay enabled; in live mode both are
					// enabled.
					if( mCurrentPlayMode == PLAYMODE.SEARCHMODE )
					{
						if(param._dvr_type ==3){
							bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_SPEAKER, false );
						}
						bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_TWOWAY, false );
						bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_RELAY, true );
				
					}
					

					else {
					bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_TWOWAY, true );
					bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_RELAY, true );
					
				
				}	
					
				
				}
				// Relay info is asked for, then every relay is sent an off request. mRelayCount
				// still holds the count from an earlier recvHWInfo, 0 on a first connect, so the
				// four-relay branch runs in that case.
				mSource = new PravisNetworkSource( mOEM );
				mSource.RequestRelayInfo();
				if(mRelayCount 			==1	){ 
					

					
							mSource.RequestRelay( -1,0, false );
							
				}
				else{
				
					for(int i=0;i<4;i++)
					{
						mSource.RequestRelay( -1,i, false );
					}
				}
				
				
				
				
				break;
				
			// Type 8 collects the sixteen channel views from the layout, gives them the play mode
			// and hands them to DisplayView and the source. The screen limit is 1 when the last
			// known camera count is 1, otherwise 4, and the top bar gets the same limit.
			case 8:
					mSupprotedPTZ = true;
					mHiKVisionDisplay=true;
					
					mMultipleDisplay=new ChannelView[mCamCount];
					mMultipleDisplay[0] = (ChannelView) findViewById(R.id.DisplayView01);
					mMultipleDisplay[1] = (ChannelView) findViewById(R.id.DisplayView02);
					mMultipleDisplay[2] = (ChannelView) findViewById(R.id.DisplayView03);
					mMultipleDisplay[3] = (ChannelView) findViewById(R.id.DisplayView04);
					mMultipleDisplay[4] = (ChannelView) findViewById(R.id.DisplayView05);
					mMultipleDisplay[5] = (ChannelView) findViewById(R.id.DisplayView06);
					mMultipleDisplay[6] = (ChannelView) findViewById(R.id.DisplayView07);
					mMultipleDisplay[7] = (ChannelView) findViewById(R.id.DisplayView08);
					mMultipleDisplay[8] = (ChannelView) findViewById(R.id.DisplayView09);
					mMultipleDisplay[9] = (ChannelView) findViewById(R.id.DisplayView10);
					mMultipleDisplay[10] = (ChannelView) findViewById(R.id.DisplayView11);
					mMultipleDisplay[11] = (ChannelView) findViewById(R.id.DisplayView12);
					mMultipleDisplay[12] = (ChannelView) findViewById(R.id.DisplayView13);
					mMultipleDisplay[13] = (ChannelView) findViewById(R.id.DisplayView14);
					mMultipleDisplay[14] = (ChannelView) findViewById(R.id.DisplayView15);
					mMultipleDisplay[15] = (ChannelView) findViewById(R.id.DisplayView16);
					
					for( int i=0; i<mCamCount; i++ ) {
						mMultipleDisplay[i].setPlayMode( _mode );
					}
					
					((DisplayView) findViewById(R.id.displayview)).setMultipleDisplayView( mMultipleDisplay);
					
					if( mMaxCamCount == 1 )
					{
						((DisplayView)findViewById(R.id.displayview)).setScreenLimit(1);
						runOnUiThread(new Runnable() {
							
							public void run() {
								((PlayViewTopBar) findViewById( R.id.topmbar )).setScreenLimit( 1 );
							}
						});
										}
				else
				{
						((DisplayView)findViewById(R.id.displayview)).setScreenLimit(4);
						runOnUiThread(new Runnable() {
							
							public void run() {
								((PlayViewTopBar) findViewById( R.id.topmbar )).setScreenLimit( 4 );
							}
						});
					
					}
				
				
				
				
				HiKVisionNetworkSource source=new HiKVisionNetworkSource(mOEM);
				source.setDisplayView((DisplayView)findViewById(R.id.displayview));
				source.setMultipleDisplayView(mMultipleDisplay);
				mSource=source;
				
				bottomBar = (PlayViewBottomBar) findViewById( R.id.bottombar );
				bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_SEARCH, true );
				bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_SPEAKER, false );
				bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_TWOWAY, false );
				bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_RELAY, false );
		
				
				break;
			}
			
			// The listener is attached before open so callbacks during opening are caught; the
			// progress dialog stays up until connectResult reaches mHandler. A failed open closes
			// and drops the source.
			if( mSource != null )
			{	
				Log.i("Info","???");
				mListener = new RASourceListener();
				mSource.setListener( mListener );
			
				showProgressiveMsg( "Connecting", true );
				// The first frames after connecting are skipped until one of type 0 arrives.
				mNeedIFrame = true;
				if( mSource.open( param ) == false )
				{
					mSource.close();
					mSource = null;
				}
			}
		}
	}

	/**
	 * Audio channels are closed and the audio tasks stopped while mSource still exists, because
	 * the requests go through it and the stop methods act only with a source. A throw at any step
	 * skips the rest.
	 */
	protected void disconnect()
	{
		try
		{
			closeAudioChannel();
			closeTwowayAudioChannel();
			stopAudioPlay();
			stopTwowayAudio();
			if( mSource != null )
			{
				mSource.close();
				mSource = null;
			}
			if( mErrorCheckTimer != null )
			{
				mErrorCheckTimer.cancel();
				mErrorCheckTimer = null;
			}

			// Audio buttons are released and disabled and relay disabled; connect enables them
			// again for the next source's type.
			PlayViewBottomBar bottomBar = (PlayViewBottomBar) findViewById( R.id.bottombar );
			bottomBar.setPushed( TOOLBARCOMMAND.TOOLBAR_SPEAKER, false );
			bottomBar.setPushed( TOOLBARCOMMAND.TOOLBAR_TWOWAY, false );
			bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_SPEAKER, false );
			bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_TWOWAY, false );
			bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_RELAY, false );
			
			// Clears the screen and frees decoders so the next connection starts with none of this
			// one's images or decoder state.
			DisplayView view = (DisplayView) findViewById( R.id.displayview );
			view.clearScreen();
			closeCodec();
		}
		catch( Throwable e )
		{
		}
	}

	/**
	 * Shows a non-cancelable message; when _needFinish is true, pressing OK also finishes the
	 * activity, which CheckError uses for every error it shows.
	 */
	public void ExecuteReminder( String msg, Boolean _needFinish )
	{
		try
		{
			// One reminder at a time: later calls do nothing until OK dismisses the one shown.
			if( alertDialog == null )
			{
				alertDialogBuilder = new AlertDialog.Builder( this );
				alertDialogBuilder.setCancelable( false );
				alertDialog = alertDialogBuilder.setMessage( msg ).setPositiveButton( "OK", new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						alertDialog = null;
						if( _needFinish )
						{
							finish();
						}
					}
				} ).show();
			}
		}
		catch( Throwable e )
		{
		}
	}

	/**
	 * Clears every set mask entry and closes those channels in one request; for example, slots
	 * whose views have ids 0 and 2 give reqCh 0b101, which is 5.
	 */
	protected void closeChannel()
	{
		DisplayView view = (DisplayView) findViewById( R.id.displayview );
		switch( view.mScreenMode )
		{
		

		default:
			int reqCh = 0;
			for( int i = 0; i < mCamCount; i++ )
			{
				if( mVideoMask[ i ] == 1 )
				{
					mVideoMask[ i ] = 0;
					reqCh |= ( 1 << view.mView[ i ].getID() );
				}
			}
			mSource.RequestChannelClose( reqCh );
			break;
		}

	}

	/**
	 * Works only with the speaker on. Requests audio for the focus channel as a one-bit mask, so
	 * channel 3 sends 8, and only when the focus differs from mAudioChannel; playback itself
	 * starts when the source answers in recvAnsOpenAudio.
	 */
	protected void openAudioChannel()
	{
		if( mAudioPlay == false )
			return;
		try
		{
			DisplayView displayView = (DisplayView) findViewById( R.id.displayview );

			if(mAudioChannel != displayView.getFocusChannel())
			{
				mAudioChannel = displayView.getFocusChannel();
				mSource.RequestChannelAudioOpen( (1 << displayView.getFocusChannel()));
			}
		}
		catch( Throwable e )
		{
		}
	}

	/**
	 * Closes the current audio channel and marks none as open so the next openAudioChannel sends a
	 * fresh request.
	 */
	protected void closeAudioChannel()
	{
		try
		{
			if( mAudioChannel != -1 )
			{
				mSource.RequestChannelAudioClose( (1 << mAudioChannel) );
			}
			mAudioChannel = -1;
		}
		catch( Throwable e )
		{
		}
	}

	/**
	 * Asks the source for two-way audio only while the flag is on; the workers start when the
	 * source answers in recvAnsTwoWayAudio or recvAnsTwoWayAudio4Pvs.
	 */
	protected void openTwowayAudioChannel()
	{
		try
		{
			if( mTwoWayAudio )
			{
			mSource.requestTwoway( true );
			}
		}
		catch( Throwable e )
		{
		}
	}

	/**
	 * Sends the two-way close request whether or not two-way was on; a missing source is absorbed
	 * by the catch.
	 */
	protected void closeTwowayAudioChannel()
	{
		try
		{
			mSource.requestTwoway( false );
		}
		catch( Throwable e )
		{
		}
	}

	/**
	 * Works out the channels of the current page from the layout's slot count, starting at
	 * mFirstScreenNo and wrapping past slot 15. It closes channels that were open before and are
	 * not on the new page, then opens the new ones, and sets mWaitResponse so frames are dropped
	 * until the source answers.
	 */
	protected void openChannel()
	{
		DisplayView view = (DisplayView) findViewById( R.id.displayview );

		int i, j, screenNum = 16, reqCh = 0;
		Boolean		forceOpen = false;

		switch( view.mScreenMode )
		{
		
		case SCREENMODE.SCREENMODE1:
			screenNum = 1;
			break;
		case SCREENMODE.SCREENMODE4:
			screenNum = 4;
			break;
		case SCREENMODE.SCREENMODE6:
			screenNum = 6;
			break;
		case SCREENMODE.SCREENMODE8:
			screenNum = 8;
			break;
		case SCREENMODE.SCREENMODE9:
			screenNum = 9;
			break;
		case SCREENMODE.SCREENMODE16:
			screenNum = 16;
			break;
		}

		int reqCh2=0;
		// Clears every mark and gathers the previously open channels into reqCh2, so after this
		// loop the mask only holds marks for the page being built.
		for( i = 0; i < mCamCount; i++ )
		{
			if( mVideoMask[ view.mView[ i ].getID() ] == 1 )
			{
				mVideoMask[ view.mView[ i ].getID() ] = 0;
				reqCh2 |= ( 1 << view.mView[ i ].getID() );
			}
		}

		j = view.mFirstScreenNo;

		// Walks screenNum slots from the first shown one; the branch that finds a mark set only
		// skips an id already added earlier in this same page.
		for( i = 0; i < screenNum; i++ )
		{
		
			if(mVideoMask[ view.mView[ j ].getID() ] == 1)
			{
				j++;
				if(j>=mCamCount)
					j=0;
			}
			else{
				mVideoMask[ view.mView[ j ].getID() ] = 1;
				reqCh |= ( 1 << view.mView[ j ].getID() );
				j++;
				if(j>=mCamCount)
					j=0;
				
			}
		}
		mWaitResponse = true; // 이전 페이지를 받을 때까지 기다린다.
		// close only the previously open channels that are not reopened
		mSource.RequestChannelClose( (~reqCh & reqCh2) );

		if( reqCh != 0 )
		{
			// Multi-screen pages open with forceOpen set; a single view opens without it.
			if( screenNum != 1 )
				forceOpen = true;
			mSource.RequestChannelOpen( reqCh, forceOpen );
		}	

	}

	
	/**
	 * Converts a layout constant into a slot count; recvFrame only tests whether the result is 1,
	 * and unmatched constants give 1.
	 */
	protected int getScreenModeNum( int _screenMode )
	{
		int screenMode = 1;

		

		switch( _screenMode )
		{
		
		case SCREENMODE.SCREENMODE1:
			screenMode = 1;
			break;
		case SCREENMODE.SCREENMODE4:
			screenMode = 4;
			break;
		case SCREENMODE.SCREENMODE6:
			screenMode = 6;
			break;
		case SCREENMODE.SCREENMODE8:
			screenMode = 8;
			break;
		case SCREENMODE.SCREENMODE9:
			screenMode = 16;
			break;
		case SCREENMODE.SCREENMODE16:
			screenMode = 16;
			break;
		}

		return screenMode;
	}

	
	/**
	 * Turns a source error code into a localized message. The long is cast to int so its low 32
	 * bits match the int case labels whichever sign the caller used; for example 0xf0010003 gives
	 * ERR_WRONGPASSWORD, and codes with no case give ERR_UNKNOWNERROR.
	 */
	public String GetMessage( long errorCode )
	{
		
		String szMsg;
		// Host errors.
		switch( (int)errorCode )
		{
		case 0xf0000001:
			szMsg = SUPER.getString( R.string.ERR_NOTENOUGHMEMORY );
			break;
		case 0xf0000002:
			szMsg = SUPER.getString( R.string.ERR_CANNOTCONNECTTOHOST );
			break;
		case 0xf0010001:
			szMsg = SUPER.getString( R.string.ERR_NOTREGISTEREDUSER);
			break;
		case 0xf0010002:
			szMsg = SUPER.getString( R.string.ERR_ALREADYREGISTEREDUSER );
			break;
		case 0xf0010003:
			szMsg = SUPER.getString( R.string.ERR_WRONGPASSWORD );
			break;
		case 0xf0010004:
			szMsg = SUPER.getString( R.string.ERR_CANNOTUSE );
			break;
		case 0xf0020001:
			szMsg = SUPER.getString( R.string.ERR_NOTAUTHENTICATION );
			break;
		case 0xf0020002:
			szMsg = SUPER.getString( R.string.ERR_NOPERMISSIONFUNCTION );
			break;
		case 0xf0020003:
			szMsg = SUPER.getString( R.string.ERR_NOPERMISSIONCAHNNEL );
			break;
		case 0xf0020004:
			szMsg = SUPER.getString( R.string.ERR_UNKNOWNERROR );
			break;
		case 0xf0030001:
			szMsg = SUPER.getString( R.string.ERR_INVALIDCAHNNEL );
			break;
		case 0xf0030002:
			szMsg = SUPER.getString( R.string.ERR_NOTRECORDEDCHANNEL );
			break;
		case 0xf0030003:
			szMsg = SUPER.getString( R.string.ERR_SKIPFRAME );
			break;
		case 0xf0030004:
			szMsg = SUPER.getString( R.string.ERR_NOTRECORDINGCHANNEL );
			break;
		case 0xf00a0001:
			szMsg = SUPER.getString( R.string.ERR_CANNOTFINDFILE );
			break;
		case 0xf00a0002:
			szMsg = SUPER.getString( R.string.ERR_FILEERROR );
			break;
		case 0xf00a0003:
			szMsg = SUPER.getString( R.string.ERR_FILEFORMATERROR );
			break;
		case 0xf00a0004:
			szMsg = SUPER.getString( R.string.ERR_RECORDINGFILE );
			break;
		case 0xf00a0005:
			szMsg = SUPER.getString( R.string.ERR_NOTRECORDINGCHANNEL );
			break;
		case 0xf00a0006:
			szMsg = SUPER.getString( R.string.ERR_STARTORENDFILE );
			break;
		case 0xf00b0001:
			szMsg = SUPER.getString( R.string.ERR_LOWVERSION );
			break;
		case 0xf00b0002:
			szMsg = SUPER.getString( R.string.ERR_ALREADYUSEDFUNCTION );
			break;
		case 0xf00b0003:
			szMsg = SUPER.getString( R.string.ERR_EXCEEDMAXCHANNEL );
			break;
		case 0xf00b0004:
			szMsg = SUPER.getString( R.string.ERR_EXCEEDLOCKTIME );
			break;
		case 0xf00f0001:
			szMsg = SUPER.getString( R.string.ERR_UNKNOWNPROTOCOLID );
			break;
		case 0xf00f0002:
			szMsg = SUPER.getString( R.string.ERR_NOTCONNECTEDDATALINE );
			break;
		case 0xf00f0003:
			szMsg = SUPER.getString( R.string.ERR_WRONGPRAMETER );
			break;
		case 0xf00f00ff:
			szMsg = SUPER.getString( R.string.ERR_INTERNALERROR );
			break;
		case 0xf00f01ff:
			szMsg = SUPER.getString( R.string.ERR_NOTIMPLEMENTEDPROTOCOL );
			break;
		case 0xff000001:
			szMsg = SUPER.getString( R.string.ALERT_DISCONNECTED );
			break;
		case 0xefffffff:
		case 0xf00fffff:
		default:
			szMsg = SUPER.getString( R.string.ERR_UNKNOWNERROR );
			break;
		}

		return szMsg;
	}

	/**
	 * Shows the dialog with the message, or hides and dismisses it; connect shows it and mHandler
	 * hides it.
	 */
	public void showProgressiveMsg( String msg, boolean show )
	{
		if( show )
		{
			mProgressDialog.setMessage( msg );
			mProgressDialog.show();
		}
		else
		{
			mProgressDialog.hide();
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Linear search by exact width and height; returns 0 when no decoder matches, which makes
	 * recvFrame create one.
	 */
	protected long findCodecId( int _width, int _height )
	{
		long id = 0;

		for( int i = 0; i < mVideoCodecItems.size(); i++ )
		{
			if( mVideoCodecItems.elementAt( i ).mWidth == _width && mVideoCodecItems.elementAt( i ).mHeight == _height )
			{
				id = mVideoCodecItems.elementAt( i ).mID;
				break;
			}
		}
		return id;
	}
	
	
	

	/**
	 * Dispatches a bottom-bar button; _onOff is the button's new pressed state for buttons that
	 * toggle.
	 */
	public void doToolbarCommand( TOOLBARCOMMAND _command, boolean _onOff )
	{
		

		switch( _command )
		{
		// Switching mode drops the current connection first; a reconnect happens only when the
		// button was pressed on.
		case TOOLBAR_LIVE:
			disconnect();
			if( _onOff )
			{
				PlayViewTopBar topBar = (PlayViewTopBar) findViewById( R.id.topmbar );
				mCurrentPlayMode = PLAYMODE.LIVEMODE;
				topBar.setPaid( mIsPaid, mCurrentPlayMode );
				connect( PLAYMODE.LIVEMODE );
			}
			break;
		case TOOLBAR_SEARCH:
			disconnect();
			if( _onOff )
			{
				PlayViewTopBar topBar = (PlayViewTopBar) findViewById( R.id.topmbar );
				mCurrentPlayMode = PLAYMODE.SEARCHMODE;
				topBar.setPaid( mIsPaid, mCurrentPlayMode );
			// Unpaid users are put in single-screen layout before searching.
			if(mIsPaid==false){
				
				setScreenMode( SCREENMODE.SCREENMODE1 );
				
			}
				connect( PLAYMODE.SEARCHMODE );
			}
			
			
			break;
		// Asks for a preset number and sends a go-to-preset PTZ command for the first-screen
		// channel; the value 95 shows a not-supported reminder instead of sending.
		case TOOLBAR_PRESET:
			final LinearLayout linear = (LinearLayout) View.inflate( this, R.layout.numberpickerdlg, null );
			try
			{
				AlertDialog.Builder AlertDlg = new AlertDialog.Builder( this );
				AlertDlg.setView( linear ).setPositiveButton( getString( R.string.GOTO ), new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						NumberPicker presetGoto = (NumberPicker) linear.findViewById( R.id.preset_number );
						try
						{
							if( presetGoto.getCurrent() == 95 )
							{
								ExecuteReminder( getString( R.string.ERR_OSD_CONTROL_NOT_SUPPORTED ), false );
							}
							else
							{
								DisplayView displayView = (DisplayView) findViewById( R.id.displayview );
								int ch = displayView.mView[ displayView.mFirstScreenNo ].getID();
								mSource.RequestPTZ( 15, ch, presetGoto.getCurrent() );
							}
						}
						catch( Throwable e )
						{
						}
					}
				} ).setNegativeButton( getString( R.string.DONE ), new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
					}
				} ).show();
			}
			catch( Throwable e )
			{
			}
			break;
		case TOOLBAR_OSD:
		{
			DisplayView displayView = (DisplayView) findViewById( R.id.displayview );
			displayView.setOSDEnable( _onOff );
		}
			break;
		// Saves the current frame to the media store with the view's title; insertImage returns
		// null on failure, which selects the failure toast.
		case TOOLBAR_CAPTURE:
		{
			DisplayView displayView = (DisplayView) findViewById( R.id.displayview );
			Bitmap curBitmap = displayView.getCurrentImage();
			String title = displayView.getCurrentTitle();
			if( MediaStore.Images.Media.insertImage( getContentResolver(), curBitmap, title, "" ) != null )
			{
				Toast.makeText( getApplicationContext(), getString( R.string.ALERT_CAPTURE_SAVED_SUCCESS ), Toast.LENGTH_SHORT ).show();
			}
			else
			{
				Toast.makeText( getApplicationContext(), getString( R.string.ALERT_CAPTURE_SAVED_FAILED ), Toast.LENGTH_SHORT ).show();
			}
		}
			break;
			  // Speaker and two-way exclude each other. Turning the speaker on disables two-way,
			  // closes it, and resets mAudioChannel so openAudioChannel sends a request even if
			  // focus has not moved; turning it off re-enables two-way when audio is supported.
			  case TOOLBAR_SPEAKER:		   
				  PlayViewBottomBar bar = (PlayViewBottomBar) findViewById( R.id.bottombar ); 
				  if (_onOff)  {
					bar.setPushed( TOOLBARCOMMAND.TOOLBAR_TWOWAY, false );
					bar.setEnable( TOOLBARCOMMAND.TOOLBAR_TWOWAY, false );
					mAudioChannel = -1;
					mAudioPlay		  = true;
					closeTwowayAudioChannel();
					
					openAudioChannel();
				  }
				  else {
						bar.setEnable( TOOLBARCOMMAND.TOOLBAR_TWOWAY, mSupprotedAudio );
					mAudioPlay		  = false;
					closeAudioChannel();
					stopAudioPlay();
				  }
			break;
	   // Turning two-way on disables the speaker and stops its playback before asking the source;
	   // turning it off re-enables the speaker and stops both two-way workers.
	   case TOOLBAR_TWOWAY:		   
				  PlayViewBottomBar bar1 = (PlayViewBottomBar) findViewById( R.id.bottombar ); 
				  if (_onOff)  {
					bar1.setPushed( TOOLBARCOMMAND.TOOLBAR_SPEAKER, false );
					bar1.setEnable( TOOLBARCOMMAND.TOOLBAR_SPEAKER, false );
					stopAudioPlay();
					mTwoWayAudio		  = true ;
					openTwowayAudioChannel( );
				  }
				  else {
						bar1.setEnable( TOOLBARCOMMAND.TOOLBAR_SPEAKER, mSupprotedAudio );
						mTwoWayAudio		  = false;
						closeTwowayAudioChannel();
					stopTwowayAudio();
				  }
				  
			break;
			
		case TOOLBAR_HELP:
		{
			Intent intent = new Intent( this, HelpViewActivity.class );
			intent.putExtra( "OEM", mOEM.longValue() );
			startActivity( intent );
		}
			break;
			case TOOLBAR_WIDE:
			{
				DisplayView displayView = (DisplayView) findViewById( R.id.displayview );
				displayView.setWideEnable( _onOff );
			}
			break;
			// With one relay the button toggles it directly; with more it shows a picker from 1 to
			// mRelayCount whose OK toggles the chosen relay at index value minus 1. Relay info is
			// requested again each time the button is used.
			case TOOLBAR_RELAY:
				final PlayViewBottomBar bar3 = (PlayViewBottomBar) findViewById( R.id.bottombar );
				final LinearLayout linear2 = (LinearLayout) View.inflate( this, R.layout.numberpickerdlg, null );
				
				mSource.RequestRelayInfo();
				
				if(mRelayCount ==1	){ 
					if(mRelayChannel_1 == true ) {
							mSource.RequestRelay( -1,0, false );
							mRelayChannel_1 = false;
					}
					else{
							mSource.RequestRelay( -1,0, true );
							mRelayChannel_1 = true;
								
					}
				}
				else{
				
				
				try
				{
					 
					
					NumberPicker relayPicker = (NumberPicker) linear2.findViewById( R.id.preset_number );
					relayPicker.setRange(1, mRelayCount);
					
					AlertDialog.Builder AlertDlg = new AlertDialog.Builder( this );
					
					
					 final TextView textview = (TextView) linear2.findViewById( R.id.textView );
					 if (mRelayChannel_1 == false ) { strRelay_onOff = "off";} else {strRelay_onOff = "on";}
					 textview.setText("Relay 1 : "+strRelay_onOff);
					
					 // Keeps the dialog label in step with the picked relay's stored on/off state.
					 relayPicker.setOnChangeListener(new NumberPicker.OnChangedListener() {
						    public void onChanged(NumberPicker picker, int oldVal, int newVal) {
						    	
						    	switch (newVal) {
						        case 1: 
						        		if (mRelayChannel_1 == false ) { strRelay_onOff = "off";} else {strRelay_onOff = "on";}
							        	
									break;
						        case 2: 
						        		if (mRelayChannel_2 == false ) { strRelay_onOff = "off";} else {strRelay_onOff = "on";}
							        	
									break;
								case 3: 	if (mRelayChannel_3 == false ) { strRelay_onOff = "off";} else {strRelay_onOff = "on";}
							     
							     		break;
							    case 4: 	if (mRelayChannel_4 == false ) { strRelay_onOff = "off";} else {strRelay_onOff = "on";}
								     
						     				break;
							    default: 
							    			break;
						    	}
						    	newValue = String.valueOf(newVal);
						    	textview.setText("Relay "+newValue+" : "+strRelay_onOff);
						    }
						});
	
					AlertDlg.setView( linear2 ).setPositiveButton( getString( R.string.SEND_RELAY ), new DialogInterface.OnClickListener()
					{

						
						

						@Override
						public void onClick( DialogInterface dialog, int which ) {
							
							NumberPicker presetGoto = (NumberPicker) linear2.findViewById( R.id.preset_number );
							try
							{
								   
								  
								 
								int nRelayChannel =0;
								
								nRelayChannel		= presetGoto.getCurrent(); 
								
								// Only relays 1 to 4 have stored state; a higher picked number
								// sends nothing.
								switch(nRelayChannel){
								case 1: if(mRelayChannel_1  == true ) {
									mSource.RequestRelay( -1,presetGoto.getCurrent() -1, false );
									mRelayChannel_1 = false;
							}
							else{
									mSource.RequestRelay( -1,presetGoto.getCurrent() -1, true );
									mRelayChannel_1 = true;
										
							}
							     		break;
							    case 2:  if(mRelayChannel_2  == true ) {
									mSource.RequestRelay( -1,presetGoto.getCurrent() -1, false );
									mRelayChannel_2 = false;
							}
							else{
									mSource.RequestRelay( -1,presetGoto.getCurrent() -1, true );
									mRelayChannel_2 = true;
										
							}
	
						     		break;
							    case 3:  if(mRelayChannel_3  == true ) {
									mSource.RequestRelay( -1,presetGoto.getCurrent() -1, false );
									mRelayChannel_3 = false;
							}
							else{
									mSource.RequestRelay( -1,presetGoto.getCurrent() -1, true );
									mRelayChannel_3 = true;
										
							}
						     		break;
							    case 4:  if(mRelayChannel_4  == true ) {
									mSource.RequestRelay( -1,presetGoto.getCurrent() -1, false );
									mRelayChannel_4 = false;
							}
							else{
									mSource.RequestRelay( -1,presetGoto.getCurrent() -1, true );
									mRelayChannel_4 = true;
										
							}
		
						     		break;
							    	
								}
							   
							  
								
							 
							}
							catch( Throwable e )
							{
							}
							
						}
						
					} ).setNegativeButton( getString( R.string.CANCEL ), new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int which )
						{
						}
					} ).show();
				}
				catch( Throwable e )
				{
					
				}
				}
				break;
		}
	}

	/**
	 * PTZ is usable only with a source that supports it, in single-screen layout, when the shown
	 * channel's bit is set in mPTZBitmask; for example a channel id 2 with a mask of 0b0100 is
	 * usable.
	 */
	protected Boolean checkPTZAvailability()
	{
		DisplayView displayView = (DisplayView) findViewById( R.id.displayview );

		if( mSource == null )
			return false;
		try
		{
			if( mSupprotedPTZ == false )
				return false;
			if( displayView.mScreenMode != SCREENMODE.SCREENMODE1 )
				return false;
			if( ( ( 1 << displayView.mView[ displayView.mFirstScreenNo ].getID() ) & mPTZBitmask ) != 0 )
				return true;
		}
		catch( Throwable e )
		{
		}
		return false;
	}

	/**
	 * Disables the time-goto button while the picker is open and enables it again on either
	 * button. Search resumes the stream and asks for playback from the chosen date, hour and
	 * minute, with seconds zero, using the current direction and speed.
	 */
	protected void showDateTimePicker()
	{
		
		try
		{
			mPlayControl.enableTimeGotoBtn( false );
			LinearLayout linear = (LinearLayout) View.inflate( this, R.layout.datetimepicker, null );
			AlertDialog.Builder AlertDlg = new AlertDialog.Builder( this );
			AlertDlg.setView( linear )
					.setCancelable( false )
					.setPositiveButton( getString( R.string.SEARCH ), new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int which )
						{
							DatePicker datePicker = (DatePicker) linear.findViewById( R.id.datePicker );
							TimePicker timePicker = (TimePicker) linear.findViewById( R.id.timePicker );
							mSource.requestPauseContinue( true );
							TimeVal timeVal = new TimeVal();
							timeVal.mDay = (short) datePicker.getDayOfMonth();
							timeVal.mHour = timePicker.getCurrentHour().shortValue();
							timeVal.mIsDst = 0;
							timeVal.mIsLocal = 1;
							timeVal.mMiliSec = 0;
							timeVal.mMinute = timePicker.getCurrentMinute().shortValue();
							timeVal.mMonth = (short) (datePicker.getMonth() + 1);
							timeVal.mSec = 0;
							timeVal.mTimeBias = 0;
							timeVal.mYear = (short) datePicker.getYear();
							mWaitResponse = true;

							mSource.RequestSearchPlayMode( mPlayDirection, mPlaySpeed, timeVal );
							mPlayControl.enableTimeGotoBtn( true );
						}
					} ).setNegativeButton( getString( R.string.DONE ), new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int which )
						{
							mPlayControl.enableTimeGotoBtn( true );
						}
					} ).show();
		}
		catch( Throwable e )
		{
		}
	}

	/**
	 * Resumes the stream; for sources other than type 8 it also restarts playback at normal speed
	 * from the last received time, so 143005 becomes 14:30:05 on the last received date.
	 */
	@Override
	public void onClickNormalPlay()
	{
		mSource.requestPauseContinue( true );

		if(!mHiKVisionDisplay) {
			TimeVal timeVal = new TimeVal();
			timeVal.mDay = (short) ((mLastRecvDate % 10000) % 100);
			timeVal.mHour = (short) (mLastRecvTime / 10000);
			timeVal.mIsDst = 0;
			timeVal.mIsLocal = 1;
			timeVal.mMiliSec = 0;
			timeVal.mMinute = (short) ((mLastRecvTime % 10000) / 100);
			timeVal.mMonth = (short) ((mLastRecvDate % 10000) / 100);
			timeVal.mSec = (short) ((mLastRecvTime % 10000) % 100);
			timeVal.mTimeBias = 0;
			timeVal.mYear = (short) (mLastRecvDate / 10000);

			mPlaySpeed = 1;
			mPlayDirection = 1;
			mWaitResponse = true;
			mSource.RequestSearchPlayMode( mPlayDirection, mPlaySpeed, timeVal );
		}
	}

	@Override
	public void onClickPause()
	{
		mSource.requestPauseContinue( false );
	}

	/**
	 * Fast playback turns the speaker off first; then playback restarts backward at speed 2 from
	 * the last received time.
	 */
	@Override
	public void onClickFastBackeard()
	{
		closeAudioChannel();
		stopAudioPlay();
		PlayViewBottomBar bottomBar = (PlayViewBottomBar) findViewById( R.id.bottombar );
		bottomBar.setPushed( TOOLBARCOMMAND.TOOLBAR_SPEAKER, false );
		mSource.requestPauseContinue( true );

		TimeVal timeVal = new TimeVal();
		timeVal.mDay = (short) ((mLastRecvDate % 10000) % 100);
		timeVal.mHour = (short) (mLastRecvTime / 10000);
		timeVal.mIsDst = 0;
		timeVal.mIsLocal = 1;
		timeVal.mMiliSec = 0;
		timeVal.mMinute = (short) ((mLastRecvTime % 10000) / 100);
		timeVal.mMonth = (short) ((mLastRecvDate % 10000) / 100);
		timeVal.mSec = (short) ((mLastRecvTime % 10000) % 100);
		timeVal.mTimeBias = 0;
		timeVal.mYear = (short) (mLastRecvDate / 10000);

		mPlaySpeed = 2;
		mPlayDirection = 2;
		mWaitResponse = true;
		mSource.RequestSearchPlayMode( mPlayDirection, mPlaySpeed, timeVal );
	}

	/**
	 * Holds the source's lock while stopping audio and sending the request, so another caller
	 * locking mSource cannot interleave; playback restarts forward at speed 2.
	 */
	@Override
	public void onClickFastForward()
	{
		synchronized( mSource )
		{	
		closeAudioChannel();
		stopAudioPlay();
		PlayViewBottomBar bottomBar = (PlayViewBottomBar) findViewById( R.id.bottombar );
		bottomBar.setPushed( TOOLBARCOMMAND.TOOLBAR_SPEAKER, false );
		mSource.requestPauseContinue( true );

		TimeVal timeVal = new TimeVal();
		timeVal.mDay = (short) ((mLastRecvDate % 10000) % 100);
		timeVal.mHour = (short) (mLastRecvTime / 10000);
		timeVal.mIsDst = 0;
		timeVal.mIsLocal = 1;
		timeVal.mMiliSec = 0;
		timeVal.mMinute = (short) ((mLastRecvTime % 10000) / 100);
		timeVal.mMonth = (short) ((mLastRecvDate % 10000) / 100);
		timeVal.mSec = (short) ((mLastRecvTime % 10000) % 100);
		timeVal.mTimeBias = 0;
		timeVal.mYear = (short) (mLastRecvDate / 10000);

		mPlaySpeed = 2;
		mPlayDirection = 1;
		mWaitResponse = true;
		mSource.RequestSearchPlayMode( mPlayDirection, mPlaySpeed, timeVal );
		}
	}

	/**
	 * Stops OneSecTimer from moving the seek bar while the user drags it; recvResponsePlayMode
	 * releases it.
	 */
	@Override
	public void onClickStartRandomSeek()
	{
		mDragStartedSeekBar = true;
	}

	/**
	 * Seeks within the last received hour: the bar position becomes the minute and seconds are
	 * zero, so position 45 with time 143005 requests 14:45:00.
	 */
	@Override
	public void onClickEndRandomSeek()
	{
		mSource.requestPauseContinue( true );

		TimeVal timeVal = new TimeVal();
		timeVal.mDay = (short) ((mLastRecvDate % 10000) % 100);
		timeVal.mHour = (short) (mLastRecvTime / 10000);
		timeVal.mIsDst = 0;
		timeVal.mIsLocal = 1;
		timeVal.mMiliSec = 0;
		timeVal.mMinute = (short) mPlayControl.getPos();
		timeVal.mMonth = (short) ((mLastRecvDate % 10000) / 100);
		timeVal.mSec = 0;
		timeVal.mTimeBias = 0;
		timeVal.mYear = (short) (mLastRecvDate / 10000);

		mWaitResponse = true;

		mSource.RequestSearchPlayMode( mPlayDirection, mPlaySpeed, timeVal );
	}

	@Override
	public void onClickChangedRandomSeek( int _pos )
	{
	}

	@Override
	public void onClickTimeGoto()
	{
		showDateTimePicker();
	}

	@Override
	public void onClickPbClose()
	{
		mPlayControl.setVisibility( View.GONE );
	}

	/**
	 * Slides the top bar in from or out to the left over one second; outside full mode it does
	 * nothing.
	 */
	protected void showFullModeTopbar( Boolean _show )
	{
		PlayViewTopBar topBar = (PlayViewTopBar) findViewById( R.id.topmbar );

		if( isFullMode() )
		{
			if( _show == true )
			{
				topBar.setVisibility( View.VISIBLE );
				Animation anim = new TranslateAnimation( Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f );
				anim.setDuration( 1000 );

				topBar.startAnimation( anim );
			}
			else
			{
				Animation anim = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f );
				anim.setDuration( 1000 );

				topBar.startAnimation( anim );
				topBar.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Full mode is read from the bottom bar: hidden means full mode.
	 */
	protected Boolean isFullMode()
	{
		PlayViewBottomBar bottomBar = (PlayViewBottomBar) findViewById( R.id.bottombar );

		if( bottomBar.getVisibility() == View.VISIBLE )
			return false;
		return true;
	}

	protected Boolean isShowFullModeTopbar()
	{
		PlayViewTopBar topBar = (PlayViewTopBar) findViewById( R.id.topmbar );

		if( topBar.getVisibility() == View.GONE )
			return false;

		return true;
	}

	/**
	 * Runs on the timer thread every 500 ms and moves each queued error to the UI thread. A
	 * non-empty message is shown as is; otherwise only errors with channel -1 are shown through
	 * GetMessage, and other channel errors are dropped. Both kinds finish the activity on OK, and
	 * errors arriving while a reminder is open are dropped by ExecuteReminder.
	 */
	public class CheckError extends TimerTask
	{
		public void run()
		{
			try
			{
				while( mErrorList.isEmpty() == false )
				{
					synchronized( mErrorList )
					{
						final PVError error = mErrorList.elementAt( 0 );
						mErrorList.removeElementAt( 0 );
						runOnUiThread( new Runnable()
						{
							public void run()
							{
								if( error._errorMsg != null && error._errorMsg.length() != 0 )
								{
									ExecuteReminder( error._errorMsg, true );
								}
								else if( error._errorCh == -1 )
								{
									// 에러 처리
									ExecuteReminder( GetMessage( error._errorCode ), true );
								}
							}
						} );
					}
				}
			}
			catch( Throwable e )
			{
			}
		}
	}

	/**
	 * Asks the display to draw its latest image on the UI thread at each tick; skipped for type 8
	 * sources.
	 */
	public class DrawTimer extends TimerTask
	{
		public void run()
		{
			runOnUiThread( new Runnable()
			{
				public void run()
				{
					if(!mHiKVisionDisplay)
					((DisplayView) findViewById( R.id.displayview )).drawCurrentNewImage(null,-1);
				}
			} );
		}
	}

	/**
	 * Each tick runs on the UI thread. In search mode a count of 3 goes 3, 2, 1, 0 and the fourth
	 * tick hides the play control and sets -1 to stop. It also refreshes PTZ availability, the
	 * bottom bar and the seek bar.
	 */
	public class OneSecTimer extends TimerTask
	{
		public void run()
		{
			runOnUiThread( new Runnable()
			{
				public void run()
				{
					if( mCurrentPlayMode == PLAYMODE.SEARCHMODE )
					{
						if( mShowPlayControlCnt > 0 )
							mShowPlayControlCnt--;
						else if( mShowPlayControlCnt == 0 )
						{
							mShowPlayControlCnt--;
							mPlayControl.setVisibility( View.GONE );
						}
					}
					PlayViewBottomBar bottomBar = (PlayViewBottomBar) findViewById( R.id.bottombar );
					DisplayView displayView = (DisplayView) findViewById( R.id.displayview );

					if( checkPTZAvailability() )
					{
						bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_PRESET, true );
						displayView.showPTZButton( true );
					}
					else
					{
						bottomBar.setEnable( TOOLBARCOMMAND.TOOLBAR_PRESET, false );
						displayView.showPTZButton( false );
					}

					bottomBar.setButtonState();

					// move the seek bar to the minute of the last received time
					if( mCurrentPlayMode == PLAYMODE.SEARCHMODE && mDragStartedSeekBar == false )
						mPlayControl.setPos( ( mLastRecvTime % 10000) / 100 );					
				}
			} );
		}
	}

	/**
	 * Starts a new playback worker only when none is running; the 100 ms sleep blocks the calling
	 * thread, which is the main thread when reached through recvAnsOpenAudio.
	 */
	protected void startAudioPlay()
	{
		if( mAudioPlayTask == null || mAudioPlayTask.isRunning() == false )
		{
			try
			{
				try
				{
					mAudioPlayTask = new AudioPlayTask();
					Log.i( "startAudioPlay", "new AudioPlayTask" );
					mAudioPlayTask.execute();

					Log.i( "startAudioPlay", "execute" );
					Thread.sleep( 100, 0 );
				}
				catch( Exception e )
				{
					Log.i( "startAudioPlay", e.getMessage() );
				}
			}
			catch( Throwable e )
			{
				Log.i( "startAudioPlay", e.getMessage() );
			}
		}
	}

	/**
	 * The worker is stopped only while a source exists; the reference is cleared in either case so
	 * the next start creates a new worker.
	 */
	private void stopAudioPlay()
	{
		if( mAudioPlayTask == null || mAudioPlayTask.isRunning() == true )
		{
			if( mSource != null )
			{
				try
				{
					mAudioPlayTask.stop();
				}
				catch( Throwable e )
				{
				}
			}
			mAudioPlayTask = null;
		}
	}

	/**
	 * Playback and capture run on the thread pool because both loop until stopped, and the default
	 * serial executor would hold the second behind the first. Capture uses its default codec, rate
	 * and sample size.
	 */
	protected void startTwowayAudio()
	{   
		
		if( mTwowayAudioPlayTask == null || mTwowayAudioPlayTask.isRunning() == false )
		{   
			try
			{
				
				mTwowayAudioPlayTask = new AudioPlayTask();
				mTwowayAudioPlayTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
				mAudioCaptureTask = new AudioCaptureTask();
				mAudioCaptureTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );	
			}
			catch( Throwable e )
			{
			}
		}
	}
	/**
	 * Same as the other start, but capture uses the codec, sample size and rate the source asked
	 * for; this one is called directly on the listener's thread.
	 */
	protected void startTwowayAudio( int _sendAudioCodec, int _samplingBits, int _samplingRate )
	{
		
		if( mTwowayAudioPlayTask == null || mTwowayAudioPlayTask.isRunning() == false )
		{
			try
			{
				mTwowayAudioPlayTask = new AudioPlayTask();
				mTwowayAudioPlayTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
				mAudioCaptureTask = new AudioCaptureTask(_sendAudioCodec, _samplingBits, _samplingRate);
				mAudioCaptureTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );	
			}
			catch( Throwable e )
			{
			}
		}
	}

	

	/**
	 * Stops both two-way workers while a source exists and drops both references.
	 */
	private void stopTwowayAudio()
	{
		if( mTwowayAudioPlayTask == null || mTwowayAudioPlayTask.isRunning() == true )
		{
			if( mSource != null )
			{
				try
				{
					mTwowayAudioPlayTask.stop();
					mAudioCaptureTask.stop();
				}
				catch( Throwable e )
				{
				}
			}
			mTwowayAudioPlayTask = null;
			mAudioCaptureTask = null;
		}
	}

	/**
	 * Producer and consumer around a queue of five decoded frames: putData is called from the
	 * listener thread, and doInBackground copies frames into an AudioTrack. The track is built
	 * only after setAudioProperty delivers the stream format.
	 */
	private class AudioPlayTask extends AsyncTask<Void, Integer, Void>
	{
		private Boolean				mIsRunning		 = false;
		private int		mFrequency		   = 8000;
		private int		mChannelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		private int		mAudioEncoding	 = AudioFormat.ENCODING_PCM_16BIT;
		private AudioCodec	mAudioCodec;
		private long		mAudioDecoderId;
		private ArrayBlockingQueue<byte[]> mAudioDataBuffer = new ArrayBlockingQueue<byte[]>( 5 );
		private Boolean		mRecvProperty = false;
		private Boolean		mInitProperty = false;
		public AudioProperty	mAudioProperty	   = new AudioProperty();

		public AudioPlayTask()
		{

		}

		/**
		 * Drops the frame when the queue is full rather than blocking the listener. The decoder is
		 * created on first use for the current codec type; codec type 4 is copied as is and every
		 * other type is decoded.
		 */
		public void putData( byte[] _data, int _length )
		{
			try
			{
				if( mAudioDataBuffer.remainingCapacity() != 0 )
				{
					if( mAudioCodec == null )
					{
						mAudioCodec = new AudioCodec();
						mAudioDecoderId = mAudioCodec.createAudioDecoder( mAudioProperty.mCodecType );
						Log.i( "Decoder", "Create Decoder" );
					}
					byte[] decodedAudioFrame = new byte[ _length ];
					if( mAudioProperty.mCodecType == 4 )
						System.arraycopy( _data, 0, decodedAudioFrame, 0, _length );
					else
						decodedAudioFrame = mAudioCodec.decodeAudio( mAudioDecoderId, _data, _length );
					mAudioDataBuffer.put( decodedAudioFrame );
				}
			}
			catch( Throwable e )
			{
				e.printStackTrace();
			}
		}

		public Boolean isRunning()
		{
			return mIsRunning;
		}

		public Boolean isRecvedProperty()
		{
			return mRecvProperty;
		}

		/**
		 * May be called for every frame in two-way mode, but doInBackground reads the format only
		 * once, at its first use.
		 */
		public void setAudioProperty( AudioProperty _audioProperty )
		{
			mAudioProperty = _audioProperty;
			mRecvProperty = true;
		}

		/**
		 * Polls every 300 ms until a format arrives, builds the track once, then repeatedly fills
		 * a buffer of the track's minimum size from queued frames and writes it. If bufferSize
		 * were 640 and each decoded frame 320 bytes, each write would take two frames.
		 */
		@Override
		protected Void doInBackground( Void... params )
		{
			mIsRunning = true;
			int bufferSize = 0;
			byte[] audioBuffer = null;
			int audioBufferIndex = 0;
			AudioTrack audioTrack = null;
			byte[] audioData = null;
			int audioDataIndex = 0;
			while( mIsRunning )
			{
				try
				{
					if( mRecvProperty == false )
					{
						Thread.sleep( 300, 0 );
						continue;
					}

					{
						if( mInitProperty == false )
						{
							mInitProperty = true;

							mFrequency = mAudioProperty.mSamplingRate;
                            mChannelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
							// A bit rate of 16 selects 16-bit PCM; any other value selects 8-bit.
							mAudioEncoding = ( mAudioProperty.mBitRate == 16 ) ? AudioFormat.ENCODING_PCM_16BIT
									: AudioFormat.ENCODING_PCM_8BIT;

							bufferSize = AudioTrack.getMinBufferSize( mFrequency, mChannelConfiguration, mAudioEncoding );

							audioBuffer = new byte[ bufferSize ];
							audioBufferIndex = 0;

							audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, mFrequency, mChannelConfiguration, mAudioEncoding, bufferSize, AudioTrack.MODE_STREAM );
							audioTrack.play();
						}

						while( audioBufferIndex < bufferSize && mIsRunning )
						{
							if( audioData == null || audioDataIndex >= audioData.length )
							{
								audioDataIndex = 0;
								// take blocks while the queue is empty; stop interrupts it through
								// cancel, the catch below ends the loop, and cleanup runs.
								audioData = mAudioDataBuffer.take();
							}
							int plusSize = 0;
							// Copies the smaller of the space left in the buffer and the bytes
							// left in the current frame, so a frame can be split across two
							// writes.
							if( bufferSize - audioBufferIndex < audioData.length - audioDataIndex )
								plusSize = bufferSize - audioBufferIndex;
							else
								plusSize = audioData.length - audioDataIndex;
							System.arraycopy( audioData, audioDataIndex, audioBuffer, audioBufferIndex, plusSize );
							audioBufferIndex += plusSize;
							audioDataIndex += plusSize;
						}
						if( mIsRunning == false )
							break;
						int wroteSize = audioTrack.write( audioBuffer, 0, audioBufferIndex );

						// Whatever the track did not accept is moved to the start of the buffer
						// and sent with the next write.
						audioBufferIndex -= wroteSize;
						if( audioBufferIndex > 0 )
						{
							// keep the unwritten rest at the start of the buffer
							System.arraycopy( audioBuffer, wroteSize, audioBuffer, 0, audioBufferIndex );
						}
					}
				}
				catch( Throwable e )
				{
					break;
				}
			}
			// Decoder and track are released on this worker thread after the loop ends, whether by
			// stop or by an error.
			if( mAudioCodec != null )
				mAudioCodec.destroyAudioDecoder( mAudioDecoderId );
			mAudioCodec = null;
			Log.i( "Decoder", "Destroy Decoder" );
			if( audioTrack != null )
			{
				audioTrack.stop();
				audioTrack.release();
			}
			return null;
		}

		/**
		 * The flag ends the loop, cancel(true) interrupts a blocked take, and clearing the queue
		 * frees space for putData.
		 */
		public void stop()
		{

			mIsRunning = false;
			cancel( true );
			mAudioDataBuffer.clear();
		}

		@Override
		protected void onPostExecute( Void _result )
		{
		}
	}

	/**
	 * Records from the microphone, encodes each read and sends it through mSource until stopped.
	 * Defaults are G723 at 8000 Hz with 16-bit samples; the parameterized constructor takes the
	 * source's values, with any sample size other than 16 treated as 8-bit.
	 */
	private class AudioCaptureTask extends AsyncTask<Void, Integer, Integer>
	{
		private Boolean	mIsRunning				 = false;
		private int		mFrequency			   = 8000;
		private int		mChannelConfiguration	= AudioFormat.CHANNEL_CONFIGURATION_MONO;
		private int		mAudioEncoding			= AudioFormat.ENCODING_PCM_16BIT;
		private int		mAudioCodecType			= A_CODEC_TYPE.CODEC_ASTREAM_G723.ordinal();
		private AudioCodec	mAudioCodec;
		private long		mAudioEncoderId;
		private String		errMsg;

		public AudioCaptureTask()
		{
		}
		public AudioCaptureTask( int _sendAudioCodec, int _samplingBits, int _samplingRate )
		{
			mAudioCodecType = _sendAudioCodec;
			mFrequency = _samplingRate;

			
			
			switch(_samplingBits)
			{
				case 8:
					mAudioEncoding = AudioFormat.ENCODING_PCM_8BIT;
					break;
				case 16:
					mAudioEncoding = AudioFormat.ENCODING_PCM_16BIT;
					break;
				default:
					mAudioEncoding = AudioFormat.ENCODING_PCM_8BIT;
					break;
			}
			
		}

		public Boolean isRunning()
		{
			return mIsRunning;
		}

		@Override
		protected Integer doInBackground( Void... params )
		{
			mIsRunning = true;

			int bufferSize;
			byte[] audioData;
			int len;
			AudioRecord recordInstance = null;
			int err = 0;
			try
			{
				// 음성을 입력하기 위한 설정 정보이다.
				int minbufferSize = AudioRecord.getMinBufferSize( mFrequency, mChannelConfiguration, mAudioEncoding );
				// The record buffer is at least 8192 bytes, or the platform minimum when that is
				// larger.
				int maxBufferSize = 8192;
				bufferSize = Math.max( minbufferSize, maxBufferSize );
				audioData = new byte[ bufferSize ];
				recordInstance = new AudioRecord( MediaRecorder.AudioSource.MIC, mFrequency, mChannelConfiguration, mAudioEncoding, bufferSize );

				recordInstance.startRecording(); // 녹음 시작한다.

				while( mIsRunning )
				{
					// read blocks until data is ready, so each loop sends one buffer's worth of
					// encoded audio.
					len = recordInstance.read( audioData, 0, bufferSize );
					if( mAudioCodec == null )
					{
						mAudioCodec = new AudioCodec();
						mAudioEncoderId = mAudioCodec.createAudioEncoder( mAudioCodecType );
					}
					byte[] encodedAudioFrame = mAudioCodec.encodeAudio( mAudioEncoderId, audioData, len );
					// IMA ADPCM is sent in whole 816-byte blocks only
					if (mAudioCodecType == A_CODEC_TYPE.CODEC_ASTREAM_IMAADPCM.ordinal() && encodedAudioFrame.length % 816 > 0 )
					{
						// Example: 2000 encoded bytes keep 2 * 816 = 1632 and drop the last 368.
						byte[] encoded816AudioFrame = new byte[encodedAudioFrame.length /816 * 816];
						System.arraycopy(encodedAudioFrame, 0, encoded816AudioFrame, 0, encodedAudioFrame.length/816*816);
						mSource.sendAudio(encoded816AudioFrame);
					} else
					mSource.sendAudio( encodedAudioFrame );
				}

			}
			catch( Throwable e )
			{
				// Any failure, including a microphone that cannot open, reports two-way as
				// unsupported.
				errMsg = SUPER.getString( R.string.ERR_NOT_SUPPORT_TWOWAY );
				err = 1;
			}

			mIsRunning = false;
			if( mAudioCodec != null )
			{
				mAudioCodec.destroyAudioEncoder( mAudioEncoderId );
			}
			mAudioCodec = null;
			// The recorder is released after a failure too (release stops it first). After a
			// failure err is set, and onPostExecute then shows the toast.
			if( recordInstance != null )
				recordInstance.release();

			return err;
		}

		/**
		 * Only clears the flag; the loop ends after the current read returns.
		 */
		public void stop()
		{
			mIsRunning = false;
		}

		@Override
		protected void onPostExecute( Integer _result )
		{
			// Runs on the main thread, so the toast can be shown here.
			if( _result == 1 )
				Toast.makeText( getApplicationContext(), errMsg, Toast.LENGTH_SHORT ).show();
		}
	}

	final class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Toggles between a single view and the previous layout; ignored while a PTZ button is
		 * held, and the pending drag is ended first.
		 */
		@Override
		public boolean onDoubleTap( MotionEvent e )
		{
			if( mRequestPTZStart == false )
			{
				DisplayView displayView = (DisplayView) findViewById( R.id.displayview );
				displayView.stopMoveMode( e.getX(), e.getY(), mDownScreenId == mUpScreenId );
				if( displayView.mScreenMode != SCREENMODE.SCREENMODE1 )
					setScreenMode( SCREENMODE.SCREENMODE1 );
				else
					setScreenMode( displayView.mOldScreenMode );
			}
			return true;
		}

		@Override
		public boolean onDown( MotionEvent e )
		{
			return true;
		}

		@Override
		public void onLongPress( MotionEvent e )
		{

		}

		@Override
		public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
		{

			return true;
		}

		@Override
		public void onShowPress( MotionEvent e )
		{

		}

		@Override
		public boolean onSingleTapUp( MotionEvent e )
		{
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed( MotionEvent e )
		{

			return true;
		}

		/**
		 * Flings count only when the touch began in a swipe zone. The flag is cleared here, so a
		 * later fling that starts elsewhere does not page.
		 */
		@Override
		public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
		{
			try
			{
				// Flings that did not start in a swipe zone are ignored; the flag is consumed so
				// it counts once.
				if( mSwipe == false )
					return true;
				else
					mSwipe = false;
				if( Math.abs( e1.getY() - e2.getY() ) > SWIPE_MAX_OFF_PATH )
					return false;
				// right to left swipe
				DisplayView displayView = (DisplayView) findViewById( R.id.displayview );
				// A right-to-left fling passes true to setScreenMode and a left-to-right one
				// passes false, with the same layout; each then reopens channels and audio for the
				// new page.
				if( e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs( velocityX ) > SWIPE_THRESHOLD_VELOCITY )
				{
					displayView.setScreenMode( displayView.mScreenMode, true, false );
					openChannel();
					openAudioChannel();
	
				}
				else if( e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs( velocityX ) > SWIPE_THRESHOLD_VELOCITY )
				{
					displayView.setScreenMode( displayView.mScreenMode, false, false );
					openChannel();
					openAudioChannel();
				}
			}
			catch( Exception e )
			{
			}
			return false;
		}
	}

	/**
	 * Callbacks come from the source's threads and write straight into activity fields; view
	 * changes are sent to the main thread through runOnUiThread or mMainHandler.
	 */
	public class RASourceListener implements SourceListener
	{

		/**
		 * Time and milliseconds of the last paced frame; recvFrame sleeps by the gap between
		 * frames, and both responses reset them.
		 */
		Date prevTm = null ;
		int prevMilliSec = 0;
		/**
		 * Created when connect builds the listener on the main thread, so posts through it run on
		 * the main thread.
		 */
		Handler mMainHandler = new Handler();

		/**
		 * Splits packed values into the clock only when they change; for example nTime 143005
		 * gives hour 14, minute 30 and second 5.
		 */
		@Override
		public void recvDateTime( int nDate, int nTime )
		{
			if( mLastRecvDate == 0 || ( mLastRecvDate != nDate ) )
			{
				mLastRecvDate = nDate;
				mCurrentTimeVal.mYear = (short) ( nDate / 10000 );
				mCurrentTimeVal.mMonth = (short) ( ( nDate % 10000 ) / 100 );
				mCurrentTimeVal.mDay = (short) ( ( nDate % 100 ) );
			}
			if( mLastRecvTime == 0 || ( mLastRecvTime != nTime ) )
			{
				mLastRecvTime = nTime;
				mCurrentTimeVal.mHour = (short) ( nTime / 10000 );
				mCurrentTimeVal.mMinute = (short) ( ( nTime % 10000 ) / 100 );
				mCurrentTimeVal.mSec = (short) ( ( nTime % 100 ) );
				mCurrentTimeVal.mMiliSec = (short) ( 0 );
			}
		}

		/**
		 * Frames of codec type other than 1 are decoded as still images and passed straight to the
		 * view, skipping all gating. Type 1 frames go through the wait and key-frame checks, are
		 * decoded by the decoder for their resolution, paced by their timestamps and then handed
		 * to the view.
		 */
		@Override
		public void recvFrame( OneFrame frame )
		{
			final DisplayView view = (DisplayView) findViewById( R.id.displayview );
			if( view == null || view.mSurfaceHolder == null )
				return;

			Boolean option	 = false;
			try
			{
				if( frame.mCodecType != 1 )
				{
					{
					
						view.mView[view.slotOf(frame.mCh)].mTitle = frame.mVideoTitle;

						final Bitmap bitmapOrg = BitmapFactory.decodeByteArray(frame.mData, 0, frame.mLen);

						Log.i("Time", "Time : " + frame.mTimeVal.mHour + " : " + frame.mTimeVal.mMinute + " : " + frame.mTimeVal.mSec);
						view.putImageTimestamp(frame.mCh, bitmapOrg, frame.mTimeVal);
						view.putImage(frame.mCh, bitmapOrg);
					}
					return;
				}


				// Frames with no size cannot pick a decoder and are dropped.
				if(( frame.mWidth * frame.mHeight ) == 0 )
					return;
			}
			catch( Throwable e )
			{
				return;
			}

			try
			{
				if( mWaitResponse )
				{
					return;
				}

				if( mNeedIFrame == true )
				{
					if( frame.mFrameType != 0 )
						return;
					mNeedIFrame = false;
				}

				// With one view only the first-screen channel is decoded, and after a channel
				// change only from a frame of type 0; in multi-screen layouts only frames of type
				// 0 are decoded.
				if( getScreenModeNum( view.mScreenMode ) == 1 )
				{
					if( frame.mCh != view.mView[ view.mFirstScreenNo ].getID() )
						return;
					if( mPrevCh != view.mView[ view.mFirstScreenNo ].getID() )
					{
						if( frame.mFrameType != 0 )
							return;
						option = true;
					}
				}
				else
				{
					if( frame.mFrameType != 0 )
						return;
				}

				mPrevCh = frame.mCh;

				if( mVideoCodec == null )
					mVideoCodec = new VideoCodec();
				long codecId = findCodecId( frame.mWidth, frame.mHeight );
				// Creates and remembers a decoder for a resolution not seen before, so later
				// frames of that size reuse it.
				if( codecId == 0 )
				{
					VideoCodecItem item = new VideoCodecItem();
					item.mID = mVideoCodec.createVideoDecoder( 0 );
					item.mWidth = frame.mWidth;
					item.mHeight = frame.mHeight;
					mVideoCodecItems.add( item );
					codecId = item.mID;
				}

				if (prevTm == null)
				{
					// Built from the frame's fields with the old Date constructor; only
					// differences between two such values are used, so its year and month offsets
					// cancel out.
					prevTm = new Date(frame.mTimeVal.mYear, frame.mTimeVal.mMonth, frame.mTimeVal.mDay, frame.mTimeVal.mHour, frame.mTimeVal.mMinute, frame.mTimeVal.mSec);
					prevMilliSec = frame.mTimeVal.mMiliSec;
				}
				else
				{
					Date nextDate = new Date(frame.mTimeVal.mYear, frame.mTimeVal.mMonth, frame.mTimeVal.mDay, frame.mTimeVal.mHour, frame.mTimeVal.mMinute, frame.mTimeVal.mSec);
					// Sleeps by the gap to the previous frame, capped at 500 ms; from 10:00:00.200
					// to 10:00:01.100 the gap is 900 ms, so it sleeps 500. Frames at or before the
					// previous time are not delayed.
					if(nextDate.getTime() > prevTm.getTime())
					{
						long nMilliSec = (nextDate.getTime() + frame.mTimeVal.mMiliSec) - (prevTm.getTime() + prevMilliSec);
						if(nMilliSec > 500)
							nMilliSec = 500;

						Thread.sleep(nMilliSec);
						prevTm = nextDate;
					}
				}

				Log.i( "[AMCS]", frame.mCh + "Frame Width " + frame.mWidth + " Frame Height " + frame.mHeight + " " + frame.mLen );
				// Every frame is decoded into a 320 by 240 bitmap; the decoder then reports the
				// source size, which is written back into the frame.
				Bitmap bitmap = Bitmap.createBitmap( 320, 240, Bitmap.Config.RGB_565 );
				
				mVideoCodec.decodeVideo( codecId, frame.mData, frame.mLen, frame.mWidth, frame.mHeight, bitmap );
				Log.i( "[AMCS]", frame.mCh + "Decoded Frame Width " + mVideoCodec.mWidth + " Frame Height " + mVideoCodec.mHeight );
				frame.mWidth = mVideoCodec.mWidth;
				frame.mHeight = mVideoCodec.mHeight;
				view.putImageTimestamp( frame.mCh, bitmap, frame.mTimeVal);
				view.mView[view.slotOf(frame.mCh)].mTitle = frame.mVideoTitle;

				
				// Packs the frame date the same way as recvDateTime so the playback handlers can
				// restart from it.
				if( mLastRecvDate == 0 || mLastRecvDate != (frame.mTimeVal.mYear * 10000 + frame.mTimeVal.mMonth * 100 + frame.mTimeVal.mDay))
				{
					mLastRecvDate = frame.mTimeVal.mYear * 10000 + frame.mTimeVal.mMonth * 100 + frame.mTimeVal.mDay;
					mCurrentTimeVal.mYear = frame.mTimeVal.mYear;
					mCurrentTimeVal.mMonth = frame.mTimeVal.mMonth;
					mCurrentTimeVal.mDay = frame.mTimeVal.mDay;
				}
				if( mLastRecvTime == 0 || mLastRecvTime != (frame.mTimeVal.mHour * 10000 + frame.mTimeVal.mMinute * 100 + frame.mTimeVal.mSec))
				{
					mLastRecvTime = frame.mTimeVal.mHour * 10000 + frame.mTimeVal.mMinute * 100 + frame.mTimeVal.mSec;
					mCurrentTimeVal.mHour = frame.mTimeVal.mHour;
					mCurrentTimeVal.mMinute = frame.mTimeVal.mMinute;
					mCurrentTimeVal.mSec = frame.mTimeVal.mSec;
					mCurrentTimeVal.mMiliSec = 0;
				}
			}
			catch( Throwable e )
			{
				Log.e( "Decoder", "recvFrame Exception = " + e.getMessage() );
				return;
			}

			try
			{	
				// Each decoded frame holds the listener thread for mSleepTime more milliseconds.
				Thread.sleep( mSleepTime, 0 );
			}
			catch( Throwable e )
			{
			}
		}

		@Override
		public void connectResult( boolean result )
		{
			// The progress dialog is closed whatever the result; a failure also queues an error
			// that CheckError shows before the activity finishes.
			mHandler.sendMessage(Message.obtain(mHandler, MSG_RECEIVED_CONNECT_RESULT, result));
		
			if( result == false )
			{
				PVError error = new PVError();
				error._errorMsg = getString( R.string.ERR_CANNOTCONNECTTOHOST );
				synchronized( mErrorList )
				{
					mErrorList.addElement( error );
				}
			}
			
		}
 
		@Override
		public void recvError( PVError error )
		{
			
			// Only queues the error; CheckError decides whether it is shown.
			synchronized( mErrorList )
			{
				mErrorList.addElement( error );
			}
		}

		/**
		 * Stores the camera count and, with one camera, forces the single-view layout. While the
		 * source is alive it opens the page's channels, resets audio, stores the relay count and,
		 * in search mode, starts forward playback at normal speed from midnight of the current
		 * device date.
		 */
		@Override
		public void recvHWInfo( int maxCamCount, int PTZConnect, int RelayCount )
		{
		
			PlayViewActivity.this.mMaxCamCount = maxCamCount;
			
			if( PlayViewActivity.this.mMaxCamCount == 1	)
			{
				((DisplayView) findViewById( R.id.displayview )).setScreenLimit(1);
				((DisplayView) findViewById( R.id.displayview )).setScreenMode(SCREENMODE.SCREENMODE1, true, true);
			}
			if( mSource.IsAlive() )
				{
					openChannel();
					mAudioChannel = -1;
					mRelayCount = RelayCount;
				
					if( mCurrentPlayMode == PLAYMODE.SEARCHMODE )
					{
						TimeVal timeVal = new TimeVal();
						Calendar right_now = Calendar.getInstance();
	
						timeVal.mDay = (short)right_now.get(Calendar.DAY_OF_MONTH);
						timeVal.mHour = 0;
						timeVal.mIsDst = 0;
						timeVal.mIsLocal = 1;
						timeVal.mMiliSec = 0;
						timeVal.mMinute = 0;
						timeVal.mMonth = (short)(right_now.get(Calendar.MONTH) + 1);
						timeVal.mSec = 0;
						timeVal.mTimeBias = 0;
						timeVal.mYear = (short)right_now.get(Calendar.YEAR);
	
						mSource.RequestSearchPlayMode( 1, 1, timeVal );
					}
					else
					{
						Log.i("Win4Net",mSource.getClass().getName());
						// In live mode a Win4Net source, recognized by class name, is also sent a
						// play-mode request with no time.
						if(mSource.getClass().getName().contains("Win4NetNetworkSource"))
							mSource.RequestSearchPlayMode( 1, 1, null );
						
						if( mSupprotedPTZ )
						{
							// The PTZ mask is taken only when this source type supports PTZ;
							// otherwise the previous mask is kept.
							mPTZBitmask = PTZConnect;
						}
					}
				}
			
		}

		@Override
		public void closedChannel( final int ch )
		{
			// A closed channel's image is removed on the main thread.
			runOnUiThread( new Runnable()
			{
				public void run()
				{
					
					DisplayView view = (DisplayView) findViewById( R.id.displayview );
					view.putImage( ch, null );
				}
			} );
		}

		/**
		 * The source has switched playback, so new frames are accepted from the next one of type
		 * 0, pacing starts over, and the seek bar can follow playback again.
		 */
		@Override
		public void recvResponsePlayMode()
		{
			mNeedIFrame = true;
			mWaitResponse = false;
			mDragStartedSeekBar = false;
			
			prevTm = null ;
			prevMilliSec = 0;
		}

		/**
		 * Same reset as a play-mode response, without releasing the seek bar.
		 */
		@Override
		public void recvResponseOpenChannel()
		{
			mNeedIFrame = true;
			mWaitResponse = false;

			prevTm = null ;
			prevMilliSec = 0;
		}

		/**
		 * In two-way mode every frame updates the format and goes to the two-way player.
		 * Otherwise, with the speaker on, only frames whose channel mask contains the bit of
		 * mAudioChannel are played, so channel 2 needs bit value 4; the format is taken from the
		 * first such frame.
		 */
		@Override
		public void recvAudioFrame( OneAudioFrame frame )
		{
			try
			{
				if (mTwoWayAudio && mTwowayAudioPlayTask != null && mAudioCaptureTask != null)
				{
					final AudioProperty audioProperty = new AudioProperty();
					audioProperty.mBitRate = frame.mBitrate;
					audioProperty.mChannel = frame.mChannels;
					audioProperty.mSamplingRate = frame.mSamplingrate;
					audioProperty.mCodecType = frame.mCodecType;
		
					mTwowayAudioPlayTask.setAudioProperty( audioProperty );
					mTwowayAudioPlayTask.putData( frame.mData, frame.mLen );
				}

				else if( mAudioPlay == true && mAudioPlayTask != null )
				{
					if( ( ( 1 << mAudioChannel ) & frame.mAudioChannel ) != 0 )
					{
						if( mAudioPlayTask.isRecvedProperty() == false )
						{
							final AudioProperty audioProperty = new AudioProperty();
							audioProperty.mBitRate = frame.mBitrate;
							audioProperty.mChannel = frame.mChannels;
							audioProperty.mSamplingRate = frame.mSamplingrate;
							audioProperty.mCodecType = frame.mCodecType;

							mAudioPlayTask.setAudioProperty( audioProperty );
						}
						mAudioPlayTask.putData( frame.mData, frame.mLen );
					}
					// Each frame handled for the speaker holds the listener thread for 10 ms.
					Thread.sleep( 10, 0 );
				}
			}
			catch( Throwable e )
			{
			}
		}

		/**
		 * Playback is started through the main-thread handler because AsyncTask must be executed
		 * from the main thread.
		 */
		@Override
		public void recvAnsOpenAudio( )
		{
			if( mAudioPlay )
				mMainHandler.post( new Runnable()
				{
					public void run()
					{
						startAudioPlay();
					}
				} );
		}

		@Override
		public void recvAnsTwoWayAudio( )
		{
			if( mTwoWayAudio )
			{
				mMainHandler.post( new Runnable()
				{
					public void run()
					{
						startTwowayAudio(); 
					}
				} );
			}
		}
		/**
		 * Unlike recvAnsTwoWayAudio this starts the workers directly on the calling thread, using
		 * the codec, sample size and rate the source sends.
		 */
		@Override
		public void recvAnsTwoWayAudio4Pvs( final int _sendAudioCodec, final int _samplingBits, final int _samplingRate )
		{
			if( mTwoWayAudio )
			{
				startTwowayAudio( _sendAudioCodec, _samplingBits, _samplingRate ); 
			}
		}
	}

	/**
	 * Created on the main thread as a field, so handleMessage runs there; every message, whatever
	 * its result, only hides the progress dialog.
	 */
	Handler mHandler = new Handler()
	{
		
		@Override
		public void handleMessage( final Message msg )
		{
			
			showProgressiveMsg( "Connecting", false );
		}
	};


}
