/*
 * Java front for a native video decoder loaded from jni_video_codec: create a decoder, decode
 * frames into a Bitmap, destroy it.
 */
package com.caldarel.library.codec.videocodec;

import android.graphics.Bitmap;

public class VideoCodec {

	public int mWidth = 320;
	public int mHeight = 240;

	static {
		// The native library loads once, when the class is first used, before any native method
		// can be called.
		System.loadLibrary("jni_video_codec");
	}

	public native int decodeVideo(long id, byte[] _data, long _Size,
			int _width, int _height, Bitmap _out);

	public native long createVideoDecoder(int decoder_type);

	public native void destroyVideoDecoder(long decoder_id);
}
