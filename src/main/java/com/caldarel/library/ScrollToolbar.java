package com.caldarel.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Base of the scrolling toolbars. A subclass calls super(...), then builds its buttons and sets
 * mGesture from mGesturesListener; every touch reaches mGesture, which drags and flings the bar.
 */
public class ScrollToolbar extends HorizontalScrollView {

	protected Context mContext;
	protected int mScreenWidth;
	protected GestureDetector mGesture;

	/**
	 * Scrolling follows the finger, and a fling keeps the bar moving.
	 */
	protected GestureDetector.SimpleOnGestureListener mGesturesListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			scrollBy((int) distanceX, 0);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			fling((int) -velocityX);
			return true;
		}
	};

	public ScrollToolbar(Context context) {
		super(context);
		mContext = context;
	}

	public ScrollToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public ScrollToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	/**
	 * mGesture sees the whole touch while a button under it gets the clicks. The bar takes the
	 * touch over (as HorizontalScrollView decides) once the finger moves sideways.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mGesture != null)
			mGesture.onTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * The down event has already reached mGesture in onInterceptTouchEvent, which always sees it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mGesture != null && ev.getActionMasked() != MotionEvent.ACTION_DOWN)
			mGesture.onTouchEvent(ev);
		return true;
	}
}
