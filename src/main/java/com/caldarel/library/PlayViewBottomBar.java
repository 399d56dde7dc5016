/*
 * Builds a toolbar of image buttons from an inflated layout and turns taps into commands for
 * mToolbarListener. Live, search, OSD, speaker, two-way and wide taps flip a boolean field, redraw
 * the toggles through setButtonState, then pass the command with the new value. Preset, capture
 * and relay taps pass their command with false and keep no state. setPushed and setEnable let
 * outside code change the speaker and two-way flags, or whether a button is enabled, without
 * sending any command. mToolbarListener is a public field and must be set before taps reach
 * anything beyond the display.
 */
package com.caldarel.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

public class PlayViewBottomBar extends ScrollToolbar{
	
	protected ImageButton mLiveButton;
	protected ImageButton mSearchButton;
	protected ImageButton mOSDButton;
	protected ImageButton mPresetButton;
	protected ImageButton mCaptureButton;
	protected ImageButton mSpeakerButton;
	protected ImageButton mTwowayButton;
	protected ImageButton mRelayButton;
	protected ImageButton mHelpButton;
	protected ImageButton mWideButton;
	
	protected Long mOEM = 0L;
	
	/**
	 * Each constructor lets the ScrollToolbar superclass set up first, then builds the buttons and
	 * their click listeners in createSubView.
	 */
	public PlayViewBottomBar(Context context){
		super(context);
		createSubView();
	}
	
	public PlayViewBottomBar(Context context , AttributeSet attrs){
		super(context, attrs);
		createSubView();		
	}
	
	public PlayViewBottomBar(Context context , AttributeSet attrs , int defStyle){
		super(context, attrs, defStyle);
		createSubView();		
	}
	
	/**
	 * Receives every command. While it is null, taps on live, search, OSD and wide still flip and
	 * redraw, because the NullPointerException is caught after setButtonState has already run.
	 */
	public ToolbarListener mToolbarListener;
	
	/**
	 * Starting toggle values: live and OSD start on, the rest off. createSubView never calls
	 * setButtonState, so the buttons show these values only after the first tap or an outside call
	 * to setButtonState.
	 */
	protected boolean mLiveButtonPressed = true;
	protected boolean mSearchButtonPressed = false;
	protected boolean mOSDButtonPressed = true;
	protected boolean mSpeakerButtonPressed= false;
	protected boolean mTwowayButtonPressed= false;
	protected boolean mWideButtonPressed= false;
	

	/**
	 * Constant false; getishelp does nothing but return it.
	 */
	private final static boolean isHelp = false;
	public static boolean getishelp()
	{
		return isHelp;
	}
	
	/**
	 * Only hides: false sets preset, speaker, two-way and relay to GONE, and true leaves
	 * visibility as it is, so buttons hidden once stay hidden. A null argument throws
	 * NullPointerException when it is unboxed.
	 */
	public void setPaid(Boolean _paid)
	{
		if(_paid==false)
		{
			mPresetButton.setVisibility(View.GONE);
			mSpeakerButton.setVisibility(View.GONE);
			mTwowayButton.setVisibility(View.GONE);
			mRelayButton.setVisibility(View.GONE);
		}

	}

	/**
	 * The inflated layout must contain every button id looked up below, because each result is
	 * used at once to attach a listener and a missing one would throw.
	 */
	protected void createSubView(){
		mGesture = new GestureDetector(mContext, this.mGesturesListener);
		setHorizontalScrollBarEnabled(false);
		
		// The default display's width is stored in the inherited mScreenWidth.
		Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mScreenWidth =  display.getWidth();
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, then added to this bar with wrap-content size in both
		// directions.
		View v = inflater.inflate(R.layout.playviewbottombar_notexisthelp, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.addView(v , params);
		
		mLiveButton = (ImageButton)v.findViewById(R.id.liveButton);
		mSearchButton = (ImageButton)v.findViewById(R.id.searchButton);
		mOSDButton = (ImageButton)v.findViewById(R.id.osdButton);
		mPresetButton = (ImageButton)v.findViewById(R.id.presetButton);
		mCaptureButton = (ImageButton)v.findViewById(R.id.captureButton);
		mSpeakerButton = (ImageButton)v.findViewById(R.id.speakerButton);
		// The two-way toggle is bound to the micButton id.
		mTwowayButton = (ImageButton)v.findViewById(R.id.micButton);
		mWideButton = (ImageButton)v.findViewById(R.id.wideButton);
		
		mRelayButton = (ImageButton)v.findViewById(R.id.relayButton);

		mLiveButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try{				
					// Live flips and search is always cleared, so after a tap on either of the two
					// at most one of them is on.
					if(mLiveButtonPressed){
						mLiveButtonPressed = false;
					}
					else{
						mLiveButtonPressed = true;
					}
					mSearchButtonPressed = false;
										
					setButtonState();
					
					// Sent after the redraw, carrying the value the flag has just taken.
					mToolbarListener.doToolbarCommand(TOOLBARCOMMAND.TOOLBAR_LIVE, mLiveButtonPressed);

				}catch(NullPointerException e){}
			}
		});
		
		mSearchButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try{
					// Mirror of the live button: search flips and live is cleared. Example: live
					// on, search off; a search tap leaves search on and live off, and sends
					// TOOLBAR_SEARCH with true.
					if(mSearchButtonPressed){
						mSearchButtonPressed = false;
					}
					else{
						mSearchButtonPressed = true;
					}
					mLiveButtonPressed = false;					
					
					setButtonState();

					mToolbarListener.doToolbarCommand(TOOLBARCOMMAND.TOOLBAR_SEARCH, mSearchButtonPressed);
				}catch(NullPointerException e){}
			}
		});
		
		mOSDButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try{
					// OSD flips on its own and leaves every other flag alone.
					if(mOSDButtonPressed){
						mOSDButtonPressed = false;
					}
					else{
						mOSDButtonPressed = true;
					}

					setButtonState();
					
					mToolbarListener.doToolbarCommand(TOOLBARCOMMAND.TOOLBAR_OSD, mOSDButtonPressed);
				}catch(NullPointerException e){}
			}
		});
		
		// Speaker and two-way catch Throwable, so a failure inside the listener command also
		// turns the button back to the state it had.
		mSpeakerButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try{
					if(mSpeakerButtonPressed){
						mSpeakerButtonPressed = false;
					}
					else{
						mSpeakerButtonPressed = true;
					}
	
					setButtonState();
					
					mToolbarListener.doToolbarCommand(TOOLBARCOMMAND.TOOLBAR_SPEAKER, mSpeakerButtonPressed);
				}catch(Throwable e){
					// A null listener also lands here, so without a listener the speaker flag ends
					// where it started and the tap changes nothing.
					mSpeakerButtonPressed = !mSpeakerButtonPressed;
					setButtonState();
				}
			}
		});
		
		mTwowayButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try{
					if(mTwowayButtonPressed){
						mTwowayButtonPressed = false;
					}
					else{
						mTwowayButtonPressed = true;
					}
	
					setButtonState();
					
					mToolbarListener.doToolbarCommand(TOOLBARCOMMAND.TOOLBAR_TWOWAY, mTwowayButtonPressed);
				}catch(Throwable e){
					mTwowayButtonPressed = !mTwowayButtonPressed;
					setButtonState();
				}
			}
		});
		
		mPresetButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try{
					// The value sent is always false, and no flag or pressed state changes.
					mToolbarListener.doToolbarCommand(TOOLBARCOMMAND.TOOLBAR_PRESET, false);
				}catch(NullPointerException e){}
			}
		});
		
		mCaptureButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try{
					mToolbarListener.doToolbarCommand(TOOLBARCOMMAND.TOOLBAR_CAPTURE, false);
				}catch(NullPointerException e){}
			}
		});
		
		mRelayButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try{
					mToolbarListener.doToolbarCommand(TOOLBARCOMMAND.TOOLBAR_RELAY, false);
				}catch(NullPointerException e){}
			}
		});
		mWideButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try{					
					// Wide flips on its own, like OSD.
					if(mWideButtonPressed){
						mWideButtonPressed = false;
					}
					else{
						mWideButtonPressed = true;
					}
	
					setButtonState();
					
					mToolbarListener.doToolbarCommand(TOOLBARCOMMAND.TOOLBAR_WIDE, mWideButtonPressed);
				}catch(NullPointerException e){}
			}
		});
	}	
	/**
	 * Copies all six toggle flags onto the buttons' pressed state. Preset, capture and relay are
	 * left alone because they have no flag. Called after each flag change so the display follows
	 * the fields.
	 */
	public void setButtonState()
	{
		mLiveButton.setPressed(mLiveButtonPressed);
		mSearchButton.setPressed(mSearchButtonPressed);
		mOSDButton.setPressed(mOSDButtonPressed);
		mSpeakerButton.setPressed(mSpeakerButtonPressed);
		mTwowayButton.setPressed(mTwowayButtonPressed);
		mWideButton.setPressed(mWideButtonPressed);
	}
	
	/**
	 * Sets the speaker or two-way flag and its button from outside, without calling the listener;
	 * every other command is accepted and ignored. A null command throws at the switch, and a null
	 * value throws on unboxing in the two handled cases.
	 */
	public void setPushed(TOOLBARCOMMAND _cmdButton, Boolean _pushed){
		switch(_cmdButton){		
		case TOOLBAR_LIVE:
			break;
		case TOOLBAR_SEARCH:
			break;
		case TOOLBAR_OSD:
			break;
		case TOOLBAR_SPEAKER:
			mSpeakerButtonPressed = _pushed;
			mSpeakerButton.setPressed(mSpeakerButtonPressed);
			break;
		case TOOLBAR_TWOWAY:
			mTwowayButtonPressed = _pushed;
			mTwowayButton.setPressed(mTwowayButtonPressed);
			break;
		case TOOLBAR_PRESET:
			break;
		case TOOLBAR_CAPTURE:
			break;
		case TOOLBAR_HELP:
			break;
		case TOOLBAR_WIDE:
			break;
		case TOOLBAR_RELAY:
			break;
		}
	}
	

	/**
	 * Turns both enabled and clickable on or off for one button. For search, speaker and two-way
	 * it then reapplies the stored flag to the pressed state; preset and relay have no flag to
	 * restore. Live, OSD, capture, help and wide are ignored.
	 */
	public void setEnable(TOOLBARCOMMAND _cmdButton , Boolean _enable){
		switch(_cmdButton){		
		case TOOLBAR_LIVE:
			break;
		case TOOLBAR_SEARCH:
			mSearchButton.setEnabled(_enable);
			mSearchButton.setClickable(_enable);
			mSearchButton.setPressed(mSearchButtonPressed);
			break;
		case TOOLBAR_OSD:
			break;
		case TOOLBAR_SPEAKER:
			mSpeakerButton.setEnabled(_enable);
			mSpeakerButton.setClickable(_enable);
			mSpeakerButton.setPressed(mSpeakerButtonPressed);
			break;
		case TOOLBAR_TWOWAY:
			mTwowayButton.setEnabled(_enable);
			mTwowayButton.setClickable(_enable);
			mTwowayButton.setPressed(mTwowayButtonPressed);
			break;
		case TOOLBAR_PRESET:
			mPresetButton.setEnabled(_enable);
			mPresetButton.setClickable(_enable);
			break;
		case TOOLBAR_CAPTURE:
			break;
		case TOOLBAR_HELP:
			break;
		case TOOLBAR_WIDE:
			break;
		case TOOLBAR_RELAY:
			mRelayButton.setEnabled(_enable);
			mRelayButton.setClickable(_enable);
			break;
		}
	}
}
