package com.caldarel.library;

/**
 * Audio decoder and encoder in the native library jni_audio_codec. Codec types are the ordinals
 * of A_CODEC_TYPE; the data is 16-bit PCM on the decoded side.
 */
public class AudioCodec {

	static {
		System.loadLibrary("jni_audio_codec");
	}

	public native long createAudioDecoder(int codec_type);

	public native byte[] decodeAudio(long id, byte[] _data, int _size);

	public native void destroyAudioDecoder(long decoder_id);

	public native long createAudioEncoder(int codec_type);

	public native byte[] encodeAudio(long id, byte[] _data, int _size);

	public native void destroyAudioEncoder(long encoder_id);
}
