/* Stand-in for the DVR vendor's video codec library: decodes the project's codec-type-1 frames
 * (u16 width, u16 height big-endian, then RGB565 big-endian pixels) into an android.graphics.Bitmap. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
	int type;
} VideoDecoder;

JNIEXPORT jlong JNICALL Java_com_caldarel_library_codec_videocodec_VideoCodec_createVideoDecoder(
		JNIEnv *env, jobject thiz, jint decoder_type)
{
	VideoDecoder *dec = malloc(sizeof(VideoDecoder));
	if (dec == NULL)
		return 0;
	dec->type = decoder_type;
	return (jlong)(intptr_t)dec;
}

JNIEXPORT void JNICALL Java_com_caldarel_library_codec_videocodec_VideoCodec_destroyVideoDecoder(
		JNIEnv *env, jobject thiz, jlong decoder_id)
{
	free((VideoDecoder *)(intptr_t)decoder_id);
}

/* Writes the frame into out (cropped to out's size) and sets mWidth/mHeight to the frame's size.
 * Returns 0, or -1 on a zero handle, a missing bitmap or data too short for its header's size. */
JNIEXPORT jint JNICALL Java_com_caldarel_library_codec_videocodec_VideoCodec_decodeVideo(
		JNIEnv *env, jobject thiz, jlong id, jbyteArray data, jlong size, jint width, jint height, jobject out)
{
	jlong len;
	jbyte *src;
	const unsigned char *p;
	int w, h, bw, bh, cw, ch, x, y;
	jint *argb;
	jintArray pixels;
	jclass bitmapClass, codecClass;

	if (id == 0 || data == NULL || out == NULL)
		return -1;
	len = (*env)->GetArrayLength(env, data);
	if (size < len)
		len = size;
	if (len < 4)
		return -1;
	src = (*env)->GetByteArrayElements(env, data, NULL);
	if (src == NULL)
		return -1;
	p = (const unsigned char *)src;
	w = (p[0] << 8) | p[1];
	h = (p[2] << 8) | p[3];
	if (w == 0 || h == 0 || len < 4 + (jlong)w * h * 2) {
		(*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
		return -1;
	}

	bitmapClass = (*env)->GetObjectClass(env, out);
	bw = (*env)->CallIntMethod(env, out, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
	bh = (*env)->CallIntMethod(env, out, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
	cw = w < bw ? w : bw;
	ch = h < bh ? h : bh;
	if (cw > 0 && ch > 0) {
		argb = malloc(sizeof(jint) * cw * ch);
		if (argb == NULL) {
			(*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
			return -1;
		}
		for (y = 0; y < ch; y++) {
			for (x = 0; x < cw; x++) {
				const unsigned char *px = p + 4 + ((size_t)y * w + x) * 2;
				unsigned v = (px[0] << 8) | px[1];
				unsigned r = (v >> 11) & 0x1f, g = (v >> 5) & 0x3f, b = v & 0x1f;
				argb[y * cw + x] = (jint)(0xff000000u | ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8)
						| (b << 3 | b >> 2));
			}
		}
		pixels = (*env)->NewIntArray(env, cw * ch);
		if (pixels != NULL) {
			(*env)->SetIntArrayRegion(env, pixels, 0, cw * ch, argb);
			(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V"),
					pixels, 0, cw, 0, 0, cw, ch);
			(*env)->DeleteLocalRef(env, pixels);
		}
		free(argb);
	}
	(*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
	if ((*env)->ExceptionCheck(env))
		return -1;

	codecClass = (*env)->GetObjectClass(env, thiz);
	(*env)->SetIntField(env, thiz, (*env)->GetFieldID(env, codecClass, "mWidth", "I"), w);
	(*env)->SetIntField(env, thiz, (*env)->GetFieldID(env, codecClass, "mHeight", "I"), h);
	return 0;
}
