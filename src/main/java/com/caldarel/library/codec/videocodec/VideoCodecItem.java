/*
 * Plain holder of an id with a width and height, and no behaviour.
 */
package com.caldarel.library.codec.videocodec;

public class VideoCodecItem {

	public long mID;
	public long mWidth;
	public long mHeight;
}
