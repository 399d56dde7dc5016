package com.caldarel.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.caldarel.library.network.TimeVal;

import java.util.Locale;

/**
 * The multi-screen video surface. 16 slots each show one channel (slot i starts on channel i); a
 * page shows mScreenMode slots from mFirstScreenNo on, wrapping at 16. Modes 6 and 8 are one large
 * screen (2x2 cells of a 3x3 grid, 3x3 cells of a 4x4 grid) plus small ones on the right column and
 * the bottom row. State changes may come from network threads; view tree changes go through post().
 */
public class DisplayView extends SurfaceView {

	public static final int SLOT_COUNT = 16;
	private static final int[] MODES = { 1, 4, 6, 8, 9, 16 };
	/** PTZ buttons in hitTestPTZButtons order: 0-3 arrows around the centre, 4-9 a column on the right edge. */
	private static final String[] PTZ_LABELS = { "Up", "Down", "Left", "Right", "Far", "Near", "Zoom-", "Zoom+", "N.On", "N.Off" };

	/** One slot's content: the channel shown and that channel's last image, its time and title. */
	public static class ScreenView {
		private final int mID;
		public String mTitle;
		public Bitmap mImage;
		public TimeVal mTimeVal;

		ScreenView(int id) {
			mID = id;
		}

		public int getID() {
			return mID;
		}
	}

	public SurfaceHolder mSurfaceHolder;
	public final ScreenView[] mView = new ScreenView[SLOT_COUNT];
	public int mScreenMode = 4;
	public int mOldScreenMode = 4;
	public int mFirstScreenNo = 0;
	public int mFocusScreenNo = 0;

	private int mScreenLimit = 0;
	private int mMoveFrom = -1;
	private int mMoveTo = -1;
	private boolean mOSD = true;
	private boolean mWide = false;
	private boolean mShowPTZ = false;
	private Bitmap mLogo = null;
	private ChannelView[] mChannelViews = null;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public DisplayView(Context context) {
		super(context);
		init();
	}

	public DisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		for (int i = 0; i < SLOT_COUNT; i++)
			mView[i] = new ScreenView(i);
		mSurfaceHolder = getHolder();
	}

	/****************************************************
	 * Page and focus
	 ****************************************************/

	/**
	 * The same mode, not forced, pages forward or back (the focus moves with the page). Otherwise
	 * sets the mode, capped by the screen limit, without paging; mode 1 shows the focused slot.
	 */
	public synchronized void setScreenMode(int mode, boolean forward, boolean force) {
		mode = capMode(mode);
		if (mode == mScreenMode && !force) {
			int step = forward ? mode : SLOT_COUNT - mode;
			mFirstScreenNo = (mFirstScreenNo + step) % SLOT_COUNT;
			mFocusScreenNo = (mFocusScreenNo + step) % SLOT_COUNT;
		}
		else {
			if (mode != mScreenMode)
				mOldScreenMode = mScreenMode;
			mScreenMode = mode;
			if (mode == 1)
				mFirstScreenNo = mFocusScreenNo;
		}
		if (pagePos(mFocusScreenNo) < 0)
			mFocusScreenNo = mFirstScreenNo;
		layoutChannelViews();
	}

	/** Largest screen count allowed, 0 for none; the current mode is capped at once. */
	public synchronized void setScreenLimit(int limit) {
		mScreenLimit = limit;
		if (capMode(mScreenMode) != mScreenMode)
			setScreenMode(capMode(mScreenMode), true, true);
	}

	private int capMode(int mode) {
		if (mScreenLimit <= 0 || mode <= mScreenLimit)
			return mode;
		int capped = 1;
		for (int m : MODES) {
			if (m <= mScreenLimit)
				capped = m;
		}
		return capped;
	}

	/** Position of a slot on the current page (0 = first screen), or -1 when it is not shown. */
	private int pagePos(int slot) {
		int pos = (slot - mFirstScreenNo + SLOT_COUNT) % SLOT_COUNT;
		return (slot >= 0 && pos < mScreenMode) ? pos : -1;
	}

	/** The slot that shows channel ch, or -1. */
	public synchronized int slotOf(int ch) {
		for (int i = 0; i < SLOT_COUNT; i++) {
			if (mView[i].getID() == ch)
				return i;
		}
		return -1;
	}

	/** Rect of page position pos in a w x h view for the given mode. */
	private static Rect screenRect(int mode, int pos, int w, int h) {
		int n = (mode == 1) ? 1 : (mode == 4) ? 2 : (mode == 8 || mode == 16) ? 4 : 3;
		int col = pos % n, row = pos / n, span = 1;
		if (mode == 6 || mode == 8) {
			if (pos == 0) {
				span = n - 1;
			}
			else if (pos < n) {
				col = n - 1;
				row = pos - 1;
			}
			else {
				col = pos - n;
				row = n - 1;
			}
		}
		return new Rect(col * w / n, row * h / n, (col + span) * w / n, (row + span) * h / n);
	}

	/** Slot index under the point, or -1. */
	public synchronized int hitTestView(int x, int y) {
		for (int pos = 0; pos < mScreenMode; pos++) {
			if (screenRect(mScreenMode, pos, getWidth(), getHeight()).contains(x, y))
				return (mFirstScreenNo + pos) % SLOT_COUNT;
		}
		return -1;
	}

	public synchronized void changeFocus(int x, int y) {
		int slot = hitTestView(x, y);
		if (slot >= 0)
			mFocusScreenNo = slot;
	}

	public synchronized int getFocusChannel() {
		return mView[mFocusScreenNo].getID();
	}

	/****************************************************
	 * Drag to swap, restore
	 ****************************************************/

	public synchronized void startMoveMode(float x, float y) {
		mMoveFrom = mMoveTo = hitTestView((int) x, (int) y);
	}

	public synchronized void midMoveMode(float x, float y) {
		if (mMoveFrom >= 0)
			mMoveTo = hitTestView((int) x, (int) y);
	}

	/** Ends a drag; unless sameScreen, the slots under the start and end points swap channels. */
	public synchronized void stopMoveMode(float x, float y, boolean sameScreen) {
		int from = mMoveFrom, to = hitTestView((int) x, (int) y);
		mMoveFrom = mMoveTo = -1;
		if (sameScreen || from < 0 || to < 0 || from == to)
			return;
		ScreenView v = mView[from];
		mView[from] = mView[to];
		mView[to] = v;
		layoutChannelViews();
	}

	/** Puts every slot back on its own channel (slot i shows channel i). */
	public synchronized void restoreView() {
		for (ScreenView v : mView.clone())
			mView[v.getID()] = v;
		layoutChannelViews();
	}

	/****************************************************
	 * Touch strips and PTZ buttons
	 ****************************************************/

	/** Left 10% of the width. */
	public boolean hitLeftSwipTest(int x, int y) {
		return x >= 0 && x < getWidth() / 10;
	}

	/** Right 10% of the width. */
	public boolean hitRightSwipTest(int x, int y) {
		return x >= getWidth() - getWidth() / 10 && x < getWidth();
	}

	/** Lowest 20% of the height. */
	public boolean hitTestPlayControl(int x, int y) {
		return y >= getHeight() - getHeight() / 5 && y < getHeight();
	}

	/** Top 15% of the height. */
	public boolean hitTestFullmodeTopbar(int x, int y) {
		return y >= 0 && y < getHeight() * 15 / 100;
	}

	public void showPTZButton(boolean show) {
		mShowPTZ = show;
	}

	/** PTZ button 0..9 under the point (see PTZ_LABELS), -1 when none or when not shown. */
	public int hitTestPTZButtons(int x, int y) {
		if (!mShowPTZ)
			return -1;
		for (int i = 0; i < PTZ_LABELS.length; i++) {
			if (ptzRect(i, getWidth(), getHeight()).contains(x, y))
				return i;
		}
		return -1;
	}

	/** Arrows: squares of min(w,h)/6 next to the centre. Others: a column of six, w/6 wide, at the right edge. */
	private static Rect ptzRect(int i, int w, int h) {
		int b = Math.min(w, h) / 6, m = Math.min(w, h) / 48, cx = w / 2, cy = h / 2;
		switch (i) {
		case 0:
			return new Rect(cx - b / 2, cy - b * 3 / 2, cx + b / 2, cy - b / 2);
		case 1:
			return new Rect(cx - b / 2, cy + b / 2, cx + b / 2, cy + b * 3 / 2);
		case 2:
			return new Rect(cx - b * 3 / 2, cy - b / 2, cx - b / 2, cy + b / 2);
		case 3:
			return new Rect(cx + b / 2, cy - b / 2, cx + b * 3 / 2, cy + b / 2);
		default:
			return new Rect(w - w / 6 - m, (i - 4) * h / 6 + m, w - m, (i - 3) * h / 6 - m);
		}
	}

	/****************************************************
	 * Images
	 ****************************************************/

	/** Stores the image of channel ch; null clears its image and time. */
	public synchronized void putImage(int ch, Bitmap image) {
		int slot = slotOf(ch);
		if (slot < 0)
			return;
		mView[slot].mImage = image;
		if (image == null)
			mView[slot].mTimeVal = null;
	}

	/** Stores the image of channel ch with a copy of its time. */
	public synchronized void putImageTimestamp(int ch, Bitmap image, TimeVal time) {
		int slot = slotOf(ch);
		if (slot < 0)
			return;
		mView[slot].mImage = image;
		mView[slot].mTimeVal = null;
		if (time != null) {
			mView[slot].mTimeVal = new TimeVal();
			mView[slot].mTimeVal.ParseData(time.getByteArray(), 0);
		}
	}

	public synchronized void clearScreen() {
		for (ScreenView v : mView) {
			v.mImage = null;
			v.mTimeVal = null;
		}
	}

	public synchronized Bitmap getCurrentImage() {
		return mView[mFocusScreenNo].mImage;
	}

	public synchronized String getCurrentTitle() {
		return mView[mFocusScreenNo].mTitle;
	}

	public void setLogoImage(Bitmap logo) {
		mLogo = logo;
	}

	public void setOSDEnable(boolean on) {
		mOSD = on;
	}

	public void setWideEnable(boolean on) {
		mWide = on;
	}

	/****************************************************
	 * Drawing
	 ****************************************************/

	/** Draws the page on the surface; a non-null image is first stored as channel ch's. */
	public void drawCurrentNewImage(Bitmap image, int ch) {
		if (image != null && ch >= 0)
			putImage(ch, image);
		SurfaceHolder holder = mSurfaceHolder;
		Canvas canvas = (holder == null) ? null : holder.lockCanvas();
		if (canvas == null)
			return;
		try {
			synchronized (this) {
				drawPage(canvas, getWidth(), getHeight());
			}
		}
		finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}

	void drawPage(Canvas c, int w, int h) {
		c.drawColor(Color.BLACK);
		for (int pos = 0; pos < mScreenMode; pos++) {
			ScreenView v = mView[(mFirstScreenNo + pos) % SLOT_COUNT];
			Rect r = screenRect(mScreenMode, pos, w, h);
			if (v.mImage != null)
				c.drawBitmap(v.mImage, null, fit(v.mImage, r, mWide), mPaint);
			else if (mLogo != null)
				c.drawBitmap(mLogo, null, fit(mLogo, r, false), mPaint);
			if (mOSD) {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(Color.WHITE);
				mPaint.setTextSize(Math.max(10, r.height() / 12));
				if (v.mTitle != null)
					c.drawText(v.mTitle, r.left + 4, r.top + mPaint.getTextSize() + 2, mPaint);
				if (v.mTimeVal != null)
					c.drawText(timeText(v.mTimeVal), r.left + 4, r.bottom - 6, mPaint);
			}
			outline(c, r, Color.DKGRAY);
		}
		int focusPos = pagePos(mFocusScreenNo);
		if (focusPos >= 0)
			outline(c, screenRect(mScreenMode, focusPos, w, h), Color.YELLOW);
		int dropPos = pagePos(mMoveTo);
		if (mMoveFrom >= 0 && mMoveTo != mMoveFrom && dropPos >= 0)
			outline(c, screenRect(mScreenMode, dropPos, w, h), Color.GREEN);
		if (mShowPTZ) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setTextSize(Math.max(10, Math.min(w, h) / 24));
			mPaint.setTextAlign(Paint.Align.CENTER);
			for (int i = 0; i < PTZ_LABELS.length; i++) {
				Rect r = ptzRect(i, w, h);
				mPaint.setColor(0xA0404040);
				c.drawRect(r, mPaint);
				mPaint.setColor(Color.WHITE);
				c.drawText(PTZ_LABELS[i], r.centerX(), r.centerY() + mPaint.getTextSize() / 3, mPaint);
			}
			mPaint.setTextAlign(Paint.Align.LEFT);
		}
	}

	private void outline(Canvas c, Rect r, int color) {
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);
		mPaint.setColor(color);
		c.drawRect(r.left + 1, r.top + 1, r.right - 1, r.bottom - 1, mPaint);
	}

	/** The image's rect inside r: r itself when stretched, else scaled with its aspect and centred. */
	private static Rect fit(Bitmap b, Rect r, boolean stretch) {
		if (stretch || b.getWidth() <= 0 || b.getHeight() <= 0)
			return r;
		float s = Math.min((float) r.width() / b.getWidth(), (float) r.height() / b.getHeight());
		int w = (int) (b.getWidth() * s), h = (int) (b.getHeight() * s);
		int left = r.centerX() - w / 2, top = r.centerY() - h / 2;
		return new Rect(left, top, left + w, top + h);
	}

	private static String timeText(TimeVal t) {
		return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", t.mYear, t.mMonth, t.mDay, t.mHour, t.mMinute, t.mSec);
	}

	/****************************************************
	 * Channel views (sources that draw each channel into its own view)
	 ****************************************************/

	/** Keeps the views (index = channel) and lays them over the page. */
	public void setMultipleDisplayView(ChannelView[] views) {
		mChannelViews = views;
		layoutChannelViews();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutChannelViews();
	}

	/** On the UI thread: each shown channel's view at its screen rect, the others GONE. */
	private void layoutChannelViews() {
		if (mChannelViews == null)
			return;
		post(new Runnable() {
			public void run() {
				ChannelView[] views = mChannelViews;
				if (views == null)
					return;
				synchronized (DisplayView.this) {
					for (int ch = 0; ch < views.length; ch++) {
						if (views[ch] == null)
							continue;
						int pos = pagePos(slotOf(ch));
						if (pos < 0) {
							views[ch].setVisibility(GONE);
							continue;
						}
						Rect r = screenRect(mScreenMode, pos, getWidth(), getHeight());
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(r.width(), r.height(), Gravity.LEFT | Gravity.TOP);
						lp.leftMargin = getLeft() + r.left;
						lp.topMargin = getTop() + r.top;
						views[ch].setLayoutParams(lp);
						views[ch].setVisibility(VISIBLE);
					}
				}
			}
		});
	}
}
