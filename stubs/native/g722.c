/*
 * Stand-in for the native library "g722" that com.smile.telephony.codec.G722 loads: ITU-T G.722
 * at 64 kbit/s over libspandsp. The codec runs in spandsp's 8000 samples/s mode, matching the
 * 8 kHz 16-bit pivot of the project's converters: one code byte per sample, so a 10 ms frame is
 * 80 samples and 80 bytes. Handles are slot numbers that open hands out; initEncoder and
 * initDecoder start the state afresh.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>
#include <pthread.h>
#include <spandsp.h>

#define SLOTS 1024

typedef struct {
	g722_encode_state_t *enc;
	g722_decode_state_t *dec;
} g722_t;

static g722_t *slots[SLOTS];
static int used;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static g722_t *slot(jint h)
{
	return h >= 0 && h < used ? slots[h] : NULL;
}

/* returns a new handle, or -1 when all are taken */
JNIEXPORT jint JNICALL Java_com_smile_telephony_codec_G722_open(JNIEnv *env, jclass c)
{
	int h = -1;
	pthread_mutex_lock(&lock);
	if (used < SLOTS) {
		slots[used] = calloc(1, sizeof(g722_t));
		h = used++;
	}
	pthread_mutex_unlock(&lock);
	return h;
}

JNIEXPORT jboolean JNICALL Java_com_smile_telephony_codec_G722_initEncoder(JNIEnv *env, jclass c, jint h)
{
	g722_t *s = slot(h);
	return s && (s->enc = g722_encode_init(s->enc, 64000, G722_SAMPLE_RATE_8000)) != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_smile_telephony_codec_G722_initDecoder(JNIEnv *env, jclass c, jint h)
{
	g722_t *s = slot(h);
	return s && (s->dec = g722_decode_init(s->dec, 64000, G722_SAMPLE_RATE_8000)) != NULL;
}

/* encodes pcmLength samples into as many bytes, as far as output holds them */
JNIEXPORT jboolean JNICALL Java_com_smile_telephony_codec_G722_encode(JNIEnv *env, jclass c, jint h, jshortArray pcm,
		jint pcmLength, jbyteArray output, jint outputLength)
{
	g722_t *s = slot(h);
	if (!s || !s->enc || pcm == NULL || output == NULL)
		return JNI_FALSE;
	int n = pcmLength;
	if (n > (*env)->GetArrayLength(env, pcm))
		n = (*env)->GetArrayLength(env, pcm);
	if (n > outputLength)
		n = outputLength;
	if (n > (*env)->GetArrayLength(env, output))
		n = (*env)->GetArrayLength(env, output);
	if (n <= 0)
		return JNI_FALSE;
	jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
	int r = g722_encode(s->enc, (uint8_t *)out, in, n);
	(*env)->ReleaseByteArrayElements(env, output, out, 0);
	(*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
	return r == n;
}

/* decodes the bytes of input from inputOffset into pcm; pcmLength 0 means as much as pcm holds */
JNIEXPORT jboolean JNICALL Java_com_smile_telephony_codec_G722_decode(JNIEnv *env, jclass c, jint h, jbyteArray input,
		jint inputOffset, jshortArray pcm, jint pcmLength)
{
	g722_t *s = slot(h);
	if (!s || !s->dec || input == NULL || pcm == NULL || inputOffset < 0)
		return JNI_FALSE;
	int n = (*env)->GetArrayLength(env, input) - inputOffset;
	int room = (*env)->GetArrayLength(env, pcm);
	if (pcmLength > 0 && pcmLength < room)
		room = pcmLength;
	if (n > room)
		n = room;
	if (n <= 0)
		return JNI_FALSE;
	jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
	jshort *out = (*env)->GetShortArrayElements(env, pcm, NULL);
	int r = g722_decode(s->dec, out, (const uint8_t *)in + inputOffset, n);
	(*env)->ReleaseShortArrayElements(env, pcm, out, 0);
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	return r == n;
}
