/*
 * Builds a bar of six layout buttons and reports the chosen layout, as a SCREENMODE code, to
 * mScreenModeListener. createSubView only inflates the layout and finds the buttons. Taps do
 * nothing until setButtonsClickListener has been called, and mScreenModeListener must be set for a
 * tap to reach it. setPaid and setScreenLimit change which buttons show, and setButtonState marks
 * one button pressed and clears the other five.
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

public class PlayViewTopBar extends ScrollToolbar{
	
	/**
	 * Null until createSubView finds them, so every method below needs construction to have
	 * finished.
	 */
	protected ImageButton ch1Button = null;
	protected ImageButton ch4Button = null;
	protected ImageButton ch9Button = null;
	protected ImageButton ch16Button = null;
	protected ImageButton ch6Button = null;
	protected ImageButton ch8Button = null;
	
	public ScreenModeListener mScreenModeListener;
	
	/**
	 * Acts only when _paid is false. 16ch, 6ch and 8ch become GONE, which also frees their space;
	 * 4ch and 9ch are hidden in SEARCHMODE and made visible in any other mode. Example: unpaid in
	 * SEARCHMODE leaves only the 1ch button of the six. With true nothing changes, so buttons
	 * hidden earlier stay GONE. A null _paid throws on unboxing.
	 */
	public void setPaid(Boolean _paid, PLAYMODE _mode) {
		if(_paid == false)	{
			ch16Button.setVisibility(View.GONE);
			ch6Button.setVisibility(View.GONE);
			ch8Button.setVisibility(View.GONE);
			
			if (_mode == PLAYMODE.SEARCHMODE) {
				ch4Button.setVisibility(View.GONE);
				ch9Button.setVisibility(View.GONE);
			}
			else {
				ch4Button.setVisibility(View.VISIBLE);
				ch9Button.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Buttons are hidden with INVISIBLE, so the others keep their places. Nothing is made visible
	 * again, so a later, higher limit does not bring buttons back. For example, nLimit 8 leaves
	 * 1ch and 4ch shown, and nLimit 12 hides only 16ch. A limit of 16 or more hides nothing.
	 */
	public void setScreenLimit(int nLimit){
		if(nLimit < 4) {
			ch4Button.setVisibility(View.INVISIBLE);
			ch6Button.setVisibility(View.INVISIBLE);
			ch8Button.setVisibility(View.INVISIBLE);
			ch9Button.setVisibility(View.INVISIBLE);
			ch16Button.setVisibility(View.INVISIBLE);
		}
		else if(nLimit < 9) {
			ch6Button.setVisibility(View.INVISIBLE);
			ch8Button.setVisibility(View.INVISIBLE);
			ch9Button.setVisibility(View.INVISIBLE);
			ch16Button.setVisibility(View.INVISIBLE);
		}
		else if(nLimit < 16) {
			ch16Button.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Each constructor builds the views through createSubView but attaches no click listeners.
	 */
	public PlayViewTopBar(Context context){
		super(context);
		createSubView();
	}
	
	public PlayViewTopBar(Context context , AttributeSet attrs){
		super(context, attrs);
		createSubView();		
	}
	
	public PlayViewTopBar(Context context , AttributeSet attrs , int defStyle){
		super(context, attrs, defStyle);
		createSubView();		
	}
	
	protected void createSubView(){
		mGesture = new GestureDetector(mContext, this.mGesturesListener);
		setHorizontalScrollBarEnabled(false);
		
		Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mScreenWidth =  display.getWidth();
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.playviewtopbar, null);
		// Fill-parent width, unlike the bottom bar's wrap-content.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(v , params);
		
		ch1Button = (ImageButton)v.findViewById(R.id.mode_1ch);
		ch4Button = (ImageButton)v.findViewById(R.id.mode_4ch);
		ch9Button = (ImageButton)v.findViewById(R.id.mode_9ch);
		ch16Button = (ImageButton)v.findViewById(R.id.mode_16ch);

		ch6Button = (ImageButton)v.findViewById(R.id.mode_6ch);
		ch8Button = (ImageButton)v.findViewById(R.id.mode_8ch);
	}
		
	/**
	 * Must run after construction, because the buttons are found in createSubView; calling it
	 * again replaces each listener. Only 6ch and 8ch mark themselves pressed here. For 1ch, 4ch,
	 * 9ch and 16ch the pressed state changes only if a caller invokes setButtonState.
	 */
	public void setButtonsClickListener(){
		ch1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// A null listener throws, the exception is caught, and the tap is lost.
					mScreenModeListener.setScreenMode(SCREENMODE.SCREENMODE1);
				}catch(NullPointerException e){}
			}
		});
		
		ch4Button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try{
				    mScreenModeListener.setScreenMode(SCREENMODE.SCREENMODE4);
				}catch(NullPointerException e){}
			}
		});
		
		ch9Button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try{
				    mScreenModeListener.setScreenMode(SCREENMODE.SCREENMODE9);
				}catch(NullPointerException e){}
			}
		});
		
		ch16Button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try{
					mScreenModeListener.setScreenMode(SCREENMODE.SCREENMODE16);
				}catch(NullPointerException e){}
			}
		});
		
		ch6Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// The listener is called first, so with a null listener the exception skips
					// setButtonState and the pressed state stays as it was.
					mScreenModeListener.setScreenMode(SCREENMODE.SCREENMODE6);
					setButtonState(SCREENMODE.SCREENMODE6);
				}catch(NullPointerException e){}
			}
		});

		ch8Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					mScreenModeListener.setScreenMode(SCREENMODE.SCREENMODE8);
					setButtonState(SCREENMODE.SCREENMODE8);
				}catch(NullPointerException e){}
			}
		});
	}
	
	/**
	 * For a known code exactly one of the six buttons ends up pressed; any other int, such as 0 or
	 * 2, leaves every button unchanged. The case labels compile because the SCREENMODE fields are
	 * static final int constants.
	 */
	void setButtonState(int _mode){
		switch(_mode){
		case SCREENMODE.SCREENMODE1:
			ch1Button.setPressed(true);
			ch4Button.setPressed(false);
			ch9Button.setPressed(false);
			ch16Button.setPressed(false);
			ch6Button.setPressed(false);
			ch8Button.setPressed(false);
			break;
		case SCREENMODE.SCREENMODE4:
			ch1Button.setPressed(false);
			ch4Button.setPressed(true);
			ch9Button.setPressed(false);
			ch16Button.setPressed(false);
			ch6Button.setPressed(false);
			ch8Button.setPressed(false);
			break;
		case SCREENMODE.SCREENMODE6:
			ch1Button.setPressed(false);
			ch4Button.setPressed(false);
			ch9Button.setPressed(false);
			ch16Button.setPressed(false);
			ch6Button.setPressed(true);
			ch8Button.setPressed(false);
			break;
		case SCREENMODE.SCREENMODE8:
			ch1Button.setPressed(false);
			ch4Button.setPressed(false);
			ch9Button.setPressed(false);
			ch16Button.setPressed(false);
			ch6Button.setPressed(false);
			ch8Button.setPressed(true);
			break;
		case SCREENMODE.SCREENMODE9:
			ch1Button.setPressed(false);
			ch4Button.setPressed(false);
			ch9Button.setPressed(true);
			ch16Button.setPressed(false);
			ch6Button.setPressed(false);
			ch8Button.setPressed(false);
			break;	
		case SCREENMODE.SCREENMODE16:
			ch1Button.setPressed(false);
			ch4Button.setPressed(false);
			ch9Button.setPressed(false);
			ch16Button.setPressed(true);
			ch6Button.setPressed(false);
			ch8Button.setPressed(false);
			break;	

		}
	}
}
