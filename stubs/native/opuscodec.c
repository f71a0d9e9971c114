/*
 * Stand-in for the native library "opuscodec" that com.smile.telephony.codec.Opus loads: Opus
 * encoder and decoder handles over libopus. pcm holds 16-bit samples (interleaved when there is
 * more than one channel); lengths are counts of shorts or bytes; results are libopus return values.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>
#include <opus/opus.h>

typedef struct {
	OpusEncoder *enc;
	OpusDecoder *dec;
	int channels;
} opus_t;

#define H(h) ((opus_t *)(intptr_t)(h))

JNIEXPORT jlong JNICALL Java_com_smile_telephony_codec_Opus_decoder_1create(JNIEnv *env, jclass c, jint rate, jint channels)
{
	int err;
	OpusDecoder *dec = opus_decoder_create(rate, channels, &err);
	if (err != OPUS_OK)
		return 0;
	opus_t *o = calloc(1, sizeof(opus_t));
	o->dec = dec;
	o->channels = channels;
	return (jlong)(intptr_t)o;
}

JNIEXPORT void JNICALL Java_com_smile_telephony_codec_Opus_decoder_1destroy(JNIEnv *env, jclass c, jlong h)
{
	if (h == 0)
		return;
	opus_decoder_destroy(H(h)->dec);
	free(H(h));
}

/* input null (or inputLength 0) asks for loss concealment of pcmLength shorts; returns shorts written */
JNIEXPORT jint JNICALL Java_com_smile_telephony_codec_Opus_decode(JNIEnv *env, jclass c, jlong h, jbyteArray input,
		jint inputLength, jshortArray pcm, jint pcmLength, jint fec)
{
	if (h == 0 || pcm == NULL)
		return OPUS_BAD_ARG;
	opus_t *o = H(h);
	int plen = (*env)->GetArrayLength(env, pcm);
	if (pcmLength > plen)
		pcmLength = plen;
	jbyte *in = NULL;
	if (input != NULL && inputLength > 0) {
		if (inputLength > (*env)->GetArrayLength(env, input))
			return OPUS_BAD_ARG;
		in = (*env)->GetByteArrayElements(env, input, NULL);
	}
	jshort *out = (*env)->GetShortArrayElements(env, pcm, NULL);
	int n = opus_decode(o->dec, (const unsigned char *)in, in ? inputLength : 0, out, pcmLength / o->channels, fec);
	(*env)->ReleaseShortArrayElements(env, pcm, out, 0);
	if (in)
		(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	return n < 0 ? n : n * o->channels;
}

JNIEXPORT jlong JNICALL Java_com_smile_telephony_codec_Opus_encoder_1create(JNIEnv *env, jclass c, jint rate, jint channels)
{
	int err;
	OpusEncoder *enc = opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, &err);
	if (err != OPUS_OK)
		return 0;
	opus_t *o = calloc(1, sizeof(opus_t));
	o->enc = enc;
	o->channels = channels;
	return (jlong)(intptr_t)o;
}

JNIEXPORT void JNICALL Java_com_smile_telephony_codec_Opus_encoder_1destroy(JNIEnv *env, jclass c, jlong h)
{
	if (h == 0)
		return;
	opus_encoder_destroy(H(h)->enc);
	free(H(h));
}

/* pcmLength shorts must make a valid Opus frame (2.5 to 60 ms); returns the packet length */
JNIEXPORT jint JNICALL Java_com_smile_telephony_codec_Opus_encode(JNIEnv *env, jclass c, jlong h, jshortArray pcm,
		jint pcmLength, jbyteArray output, jint outputLength)
{
	if (h == 0 || pcm == NULL || output == NULL || pcmLength > (*env)->GetArrayLength(env, pcm)
			|| outputLength > (*env)->GetArrayLength(env, output))
		return OPUS_BAD_ARG;
	opus_t *o = H(h);
	jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
	int n = opus_encode(o->enc, in, pcmLength / o->channels, (unsigned char *)out, outputLength);
	(*env)->ReleaseByteArrayElements(env, output, out, 0);
	(*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
	return n;
}

#define CTL(name, request) \
JNIEXPORT jint JNICALL Java_com_smile_telephony_codec_Opus_encoder_1set_1##name(JNIEnv *env, jclass c, jlong h, jint v) \
{ \
	return h == 0 ? OPUS_BAD_ARG : opus_encoder_ctl(H(h)->enc, request(v)); \
}

CTL(bitrate, OPUS_SET_BITRATE)
CTL(complexity, OPUS_SET_COMPLEXITY)
CTL(dtx, OPUS_SET_DTX)
CTL(inband_1fec, OPUS_SET_INBAND_FEC)
CTL(packet_1loss_1perc, OPUS_SET_PACKET_LOSS_PERC)
CTL(vbr, OPUS_SET_VBR)
CTL(vbr_1constraint, OPUS_SET_VBR_CONSTRAINT)
