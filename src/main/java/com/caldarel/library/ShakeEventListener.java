package com.caldarel.library;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Tells of a shake seen in accelerometer readings: MIN_MOVES strong moves in turn opposite ways
 * (a change of over MIN_FORCE m/s2 between two readings, on the axis that changed most), each
 * within MAX_PAUSE ms of the one before and all within MAX_DURATION ms. Times come from the
 * events' timestamps.
 */
public class ShakeEventListener implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	private static final float MIN_FORCE = 8f;
	private static final int MIN_MOVES = 4;
	private static final long MAX_PAUSE = 300;
	private static final long MAX_DURATION = 1000;

	private OnShakeListener mShakeListener;
	private boolean mHasLast = false;
	private float mLastX, mLastY, mLastZ;
	private int mMoves = 0;
	private int mLastDirection;
	private long mFirstMoveTime, mLastMoveTime;

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		long now = event.timestamp / 1000000L;

		if (mHasLast) {
			float d = x - mLastX;
			if (Math.abs(y - mLastY) > Math.abs(d))
				d = y - mLastY;
			if (Math.abs(z - mLastZ) > Math.abs(d))
				d = z - mLastZ;

			if (Math.abs(d) > MIN_FORCE) {
				int direction = d > 0 ? 1 : -1;
				if (mMoves == 0 || now - mLastMoveTime > MAX_PAUSE || now - mFirstMoveTime > MAX_DURATION) {
					mMoves = 1;
					mFirstMoveTime = now;
				}
				else if (direction != mLastDirection) {
					mMoves++;
				}
				mLastDirection = direction;
				mLastMoveTime = now;

				if (mMoves >= MIN_MOVES) {
					mMoves = 0;
					if (mShakeListener != null)
						mShakeListener.onShake();
				}
			}
		}
		mLastX = x;
		mLastY = y;
		mLastZ = z;
		mHasLast = true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
