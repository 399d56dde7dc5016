package com.caldarel.library.network;

import java.nio.ByteBuffer;

/**
 * A date and time as the DVR packets carry it. Wire form, SIZE bytes, big-endian: year, month
 * (1-12), day, hour, minute, second, millisecond (shorts), isDst, isLocal (bytes), timeBias
 * (short, minutes).
 */
public class TimeVal {
	public static final int SIZE = 18;

	public short mYear;
	public short mMonth;
	public short mDay;
	public short mHour;
	public short mMinute;
	public short mSec;
	public short mMiliSec;
	public byte mIsDst;
	public byte mIsLocal;
	public short mTimeBias;

	public byte[] getByteArray() {
		return ByteBuffer.allocate(SIZE).putShort(mYear).putShort(mMonth).putShort(mDay)
				.putShort(mHour).putShort(mMinute).putShort(mSec).putShort(mMiliSec)
				.put(mIsDst).put(mIsLocal).putShort(mTimeBias).array();
	}

	public void ParseData(byte[] _data, int _offset) {
		ByteBuffer b = ByteBuffer.wrap(_data, _offset, SIZE);
		mYear = b.getShort();
		mMonth = b.getShort();
		mDay = b.getShort();
		mHour = b.getShort();
		mMinute = b.getShort();
		mSec = b.getShort();
		mMiliSec = b.getShort();
		mIsDst = b.get();
		mIsLocal = b.get();
		mTimeBias = b.getShort();
	}
}
