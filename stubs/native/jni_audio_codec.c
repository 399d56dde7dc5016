/* Stand-in for the DVR vendor's audio codec library: IMA ADPCM (codec type 1, 816-byte mono blocks)
 * to and from 16-bit little-endian PCM; any other codec type is carried as PCM unchanged. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define CODEC_IMAADPCM 1
#define BLOCK_BYTES 816
#define BLOCK_SAMPLES 1625
#define BLOCK_PCM_BYTES (BLOCK_SAMPLES * 2)

/* Standard IMA ADPCM tables. */
static const int stepTable[89] = {
	7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
	50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
	337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
	2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
	15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
};
static const int indexTable[16] = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

typedef struct {
	int type;
} AudioDecoder;

typedef struct {
	int type;
	int index;                              /* step index carried from block to block */
} AudioEncoder;

static int clampSample(int v)
{
	return v > 32767 ? 32767 : (v < -32768 ? -32768 : v);
}

static int clampIndex(int i)
{
	return i > 88 ? 88 : (i < 0 ? 0 : i);
}

/* Decodes one nibble, updating *pred and *index. */
static int decodeNibble(int nib, int *pred, int *index)
{
	int step = stepTable[*index];
	int diff = step >> 3;
	if (nib & 4)
		diff += step;
	if (nib & 2)
		diff += step >> 1;
	if (nib & 1)
		diff += step >> 2;
	*pred = clampSample(nib & 8 ? *pred - diff : *pred + diff);
	*index = clampIndex(*index + indexTable[nib]);
	return *pred;
}

/* Encodes one sample to a nibble, updating *pred and *index as the decoder will. */
static int encodeSample(int sample, int *pred, int *index)
{
	int step = stepTable[*index];
	int diff = sample - *pred;
	int nib = 0;
	if (diff < 0) {
		nib = 8;
		diff = -diff;
	}
	if (diff >= step) {
		nib |= 4;
		diff -= step;
	}
	if (diff >= step >> 1) {
		nib |= 2;
		diff -= step >> 1;
	}
	if (diff >= step >> 2)
		nib |= 1;
	decodeNibble(nib, pred, index);
	return nib;
}

/* Gets size bytes of data (clamped to the array), or NULL with *n = 0. Release with JNI_ABORT. */
static jbyte *getBytes(JNIEnv *env, jbyteArray data, jint size, jint *n)
{
	jint len = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
	*n = size < 0 ? 0 : (size > len ? len : size);
	return *n == 0 ? NULL : (*env)->GetByteArrayElements(env, data, NULL);
}

static jbyteArray newBytes(JNIEnv *env, const void *buf, jint n)
{
	jbyteArray arr = (*env)->NewByteArray(env, n);
	if (arr != NULL && n > 0)
		(*env)->SetByteArrayRegion(env, arr, 0, n, buf);
	return arr;
}

JNIEXPORT jlong JNICALL Java_com_caldarel_library_AudioCodec_createAudioDecoder(JNIEnv *env, jobject thiz, jint codec_type)
{
	AudioDecoder *dec = malloc(sizeof(AudioDecoder));
	if (dec == NULL)
		return 0;
	dec->type = codec_type;
	return (jlong)(intptr_t)dec;
}

JNIEXPORT void JNICALL Java_com_caldarel_library_AudioCodec_destroyAudioDecoder(JNIEnv *env, jobject thiz, jlong id)
{
	free((AudioDecoder *)(intptr_t)id);
}

/* Decodes the blocks in data (a short last block gives the samples it holds) to PCM; null for a zero handle. */
JNIEXPORT jbyteArray JNICALL Java_com_caldarel_library_AudioCodec_decodeAudio(JNIEnv *env, jobject thiz, jlong id,
		jbyteArray data, jint size)
{
	AudioDecoder *dec = (AudioDecoder *)(intptr_t)id;
	jint n, off, outLen = 0;
	const unsigned char *in;
	unsigned char *out;
	jbyte *src;
	jbyteArray result;

	if (dec == NULL)
		return NULL;
	src = getBytes(env, data, size, &n);
	if (n > 0 && src == NULL)
		return NULL;
	in = (const unsigned char *)src;
	if (dec->type != CODEC_IMAADPCM) {
		result = newBytes(env, in, n);
	} else {
		out = malloc((size_t)(n / BLOCK_BYTES + 1) * BLOCK_PCM_BYTES);
		if (out == NULL) {
			if (src != NULL)
				(*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
			return NULL;
		}
		for (off = 0; n - off >= 4; off += BLOCK_BYTES) {
			const unsigned char *b = in + off;
			jint blen = n - off < BLOCK_BYTES ? n - off : BLOCK_BYTES;
			int pred = (int16_t)(b[0] | (b[1] << 8));
			int index = clampIndex(b[2]);
			int i, s;
			out[outLen++] = pred & 0xff;
			out[outLen++] = (pred >> 8) & 0xff;
			for (i = 4; i < blen; i++) {
				s = decodeNibble(b[i] & 0x0f, &pred, &index);
				out[outLen++] = s & 0xff;
				out[outLen++] = (s >> 8) & 0xff;
				s = decodeNibble(b[i] >> 4, &pred, &index);
				out[outLen++] = s & 0xff;
				out[outLen++] = (s >> 8) & 0xff;
			}
		}
		result = newBytes(env, out, outLen);
		free(out);
	}
	if (src != NULL)
		(*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
	return result;
}

JNIEXPORT jlong JNICALL Java_com_caldarel_library_AudioCodec_createAudioEncoder(JNIEnv *env, jobject thiz, jint codec_type)
{
	AudioEncoder *enc = malloc(sizeof(AudioEncoder));
	if (enc == NULL)
		return 0;
	enc->type = codec_type;
	enc->index = 0;
	return (jlong)(intptr_t)enc;
}

JNIEXPORT void JNICALL Java_com_caldarel_library_AudioCodec_destroyAudioEncoder(JNIEnv *env, jobject thiz, jlong id)
{
	free((AudioEncoder *)(intptr_t)id);
}

/* Encodes data to blocks of BLOCK_SAMPLES samples; the last block holds only the samples left, so it is
 * short unless they fill it. Null for a zero handle. */
JNIEXPORT jbyteArray JNICALL Java_com_caldarel_library_AudioCodec_encodeAudio(JNIEnv *env, jobject thiz, jlong id,
		jbyteArray data, jint size)
{
	AudioEncoder *enc = (AudioEncoder *)(intptr_t)id;
	jint n, samples, blocks, count, k, i, outLen = 0;
	const unsigned char *pcm;
	unsigned char *out;
	jbyte *src;
	jbyteArray result;

	if (enc == NULL)
		return NULL;
	src = getBytes(env, data, size, &n);
	if (n > 0 && src == NULL)
		return NULL;
	if (enc->type != CODEC_IMAADPCM) {
		result = newBytes(env, src, n);
		if (src != NULL)
			(*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
		return result;
	}

	pcm = (const unsigned char *)src;
	samples = n / 2;
	blocks = (samples + BLOCK_SAMPLES - 1) / BLOCK_SAMPLES;
	out = malloc((size_t)blocks * BLOCK_BYTES + 1);
	if (out == NULL) {
		if (src != NULL)
			(*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
		return NULL;
	}
	for (k = 0; k < blocks; k++) {
		const unsigned char *s = pcm + k * BLOCK_PCM_BYTES;
		unsigned char *b = out + outLen;
		int pred = (int16_t)(s[0] | (s[1] << 8));
		count = samples - k * BLOCK_SAMPLES < BLOCK_SAMPLES ? samples - k * BLOCK_SAMPLES : BLOCK_SAMPLES;
		b[0] = s[0];
		b[1] = s[1];
		b[2] = (unsigned char)enc->index;
		b[3] = 0;
		for (i = 1; i < count; i += 2) {
			int lo = encodeSample((int16_t)(s[2 * i] | (s[2 * i + 1] << 8)), &pred, &enc->index);
			int hi = i + 1 < count ? encodeSample((int16_t)(s[2 * i + 2] | (s[2 * i + 3] << 8)), &pred, &enc->index) : 0;
			b[4 + i / 2] = (unsigned char)(lo | (hi << 4));
		}
		outLen += 4 + count / 2;
	}
	result = newBytes(env, out, outLen);
	free(out);
	if (src != NULL)
		(*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
	return result;
}
