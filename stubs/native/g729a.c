/*
 * Stand-in for the native library "g729a" that com.smile.telephony.codec.G729A loads: ITU-T
 * G.729 Annex A over libbcg729. Input and output of the PCM side are 16-bit signed little-endian
 * samples at 8 kHz in byte arrays; every 10 ms frame is 80 samples (160 bytes) and 10 code bytes.
 * As many whole frames as both arrays hold from their offsets are converted. Handles are slot
 * numbers that open hands out.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>
#include <pthread.h>
#include <bcg729/encoder.h>
#include <bcg729/decoder.h>

#define SLOTS 1024
#define PCM_BYTES 160
#define CODE_BYTES 10

typedef struct {
	bcg729EncoderChannelContextStruct *enc;
	bcg729DecoderChannelContextStruct *dec;
} g729_t;

static g729_t *slots[SLOTS];
static int used;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static g729_t *slot(jint h)
{
	return h >= 0 && h < used ? slots[h] : NULL;
}

/* returns a new handle, or -1 when all are taken */
JNIEXPORT jint JNICALL Java_com_smile_telephony_codec_G729A_open(JNIEnv *env, jclass c)
{
	int h = -1;
	pthread_mutex_lock(&lock);
	if (used < SLOTS) {
		slots[used] = calloc(1, sizeof(g729_t));
		h = used++;
	}
	pthread_mutex_unlock(&lock);
	return h;
}

JNIEXPORT jboolean JNICALL Java_com_smile_telephony_codec_G729A_initEncoder(JNIEnv *env, jclass c, jint h)
{
	g729_t *s = slot(h);
	if (!s)
		return JNI_FALSE;
	if (s->enc)
		closeBcg729EncoderChannel(s->enc);
	s->enc = initBcg729EncoderChannel(0);
	return s->enc != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_smile_telephony_codec_G729A_initDecoder(JNIEnv *env, jclass c, jint h)
{
	g729_t *s = slot(h);
	if (!s)
		return JNI_FALSE;
	if (s->dec)
		closeBcg729DecoderChannel(s->dec);
	s->dec = initBcg729DecoderChannel();
	return s->dec != NULL;
}

static int frames(JNIEnv *env, jbyteArray in, jint inOff, int inFrame, jbyteArray out, jint outOff, int outFrame)
{
	if (in == NULL || out == NULL || inOff < 0 || outOff < 0)
		return 0;
	int a = ((*env)->GetArrayLength(env, in) - inOff) / inFrame;
	int b = ((*env)->GetArrayLength(env, out) - outOff) / outFrame;
	return a < b ? a : b;
}

JNIEXPORT jboolean JNICALL Java_com_smile_telephony_codec_G729A_encode(JNIEnv *env, jclass c, jint h, jbyteArray input,
		jint inputOffset, jbyteArray output, jint outputOffset)
{
	g729_t *s = slot(h);
	int n = frames(env, input, inputOffset, PCM_BYTES, output, outputOffset, CODE_BYTES);
	if (!s || !s->enc || n <= 0)
		return JNI_FALSE;
	jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
	for (int f = 0; f < n; f++) {
		int16_t pcm[PCM_BYTES / 2];
		const jbyte *p = in + inputOffset + f * PCM_BYTES;
		for (int i = 0; i < PCM_BYTES / 2; i++)
			pcm[i] = (int16_t)((p[2 * i] & 0xff) | (p[2 * i + 1] << 8));
		uint8_t len = 0;
		bcg729Encoder(s->enc, pcm, (uint8_t *)out + outputOffset + f * CODE_BYTES, &len);
	}
	(*env)->ReleaseByteArrayElements(env, output, out, 0);
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_smile_telephony_codec_G729A_decode(JNIEnv *env, jclass c, jint h, jbyteArray input,
		jint inputOffset, jbyteArray output, jint outputOffset)
{
	g729_t *s = slot(h);
	int n = frames(env, input, inputOffset, CODE_BYTES, output, outputOffset, PCM_BYTES);
	if (!s || !s->dec || n <= 0)
		return JNI_FALSE;
	jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
	for (int f = 0; f < n; f++) {
		int16_t pcm[PCM_BYTES / 2];
		bcg729Decoder(s->dec, (const uint8_t *)in + inputOffset + f * CODE_BYTES, CODE_BYTES, 0, 0, 0, pcm);
		jbyte *p = out + outputOffset + f * PCM_BYTES;
		for (int i = 0; i < PCM_BYTES / 2; i++) {
			p[2 * i] = (jbyte)(pcm[i] & 0xff);
			p[2 * i + 1] = (jbyte)((pcm[i] >> 8) & 0xff);
		}
	}
	(*env)->ReleaseByteArrayElements(env, output, out, 0);
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	return JNI_TRUE;
}
