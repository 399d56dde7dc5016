package com.caldarel.library;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Minus button, number field and plus button. The buttons step through the range and wrap at its
 * ends; a number typed in the range is taken too. The range starts as 1-255, at 1.
 */
public class NumberPicker extends LinearLayout {

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	protected int mStart = 1;
	protected int mEnd = 255;
	protected int mCurrent = 1;
	protected EditText mText;
	protected OnChangedListener mListener;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.numberpicker, this, true);

		mText = (EditText) findViewById(R.id.np_number);
		mText.setText(String.valueOf(mCurrent));
		// Every change of the number, typed or stepped, comes through here.
		mText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int value;
				try {
					value = Integer.parseInt(s.toString());
				} catch (NumberFormatException e) {
					return;
				}
				if (value < mStart || value > mEnd || value == mCurrent)
					return;
				int old = mCurrent;
				mCurrent = value;
				if (mListener != null)
					mListener.onChanged(NumberPicker.this, old, value);
			}
		});

		findViewById(R.id.np_minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mText.setText(String.valueOf(mCurrent > mStart ? mCurrent - 1 : mEnd));
			}
		});
		findViewById(R.id.np_plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mText.setText(String.valueOf(mCurrent < mEnd ? mCurrent + 1 : mStart));
			}
		});
	}

	public int getCurrent() {
		return mCurrent;
	}

	/**
	 * Sets the range and moves the current number into it. An end below start is taken as start.
	 */
	public void setRange(int start, int end) {
		mStart = start;
		mEnd = Math.max(start, end);
		mText.setText(String.valueOf(Math.min(Math.max(mCurrent, mStart), mEnd)));
	}

	public void setOnChangeListener(OnChangedListener listener) {
		mListener = listener;
	}
}
