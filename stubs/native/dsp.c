/*
 * Stand-in for the native library "dsp" that com.smile.telephony.audio.SignalProcessor loads:
 * resampling, echo cancellation, noise suppression, AGC, VAD and the suggested capture level,
 * handed to libspeexdsp (resampler, echo canceller, preprocessor). Samples are 16-bit signed
 * little-endian mono in byte arrays; process, render and the preprocessor work on frames of
 * frameSize samples at samplingRate.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <speex/speex_preprocess.h>
#include <speex/speex_echo.h>
#include <speex/speex_resampler.h>

typedef struct {
	int frame, rate;
	SpeexPreprocessState *pp;
	SpeexEchoState *echo;
	SpeexResamplerState *rs;
	spx_int16_t *far;	/* far-end samples from render, oldest first */
	int farlen, farcap;
	int vad, vadSet, agc, denoise, filter, delay;
	int agcLevel, agcGain;	/* target below full scale in dB, maximum gain in dB */
	int level;		/* capture level 0..255 suggested in analog AGC mode */
	float hpx, hpy;		/* high-pass filter state */
} dsp_t;

#define H(h) ((dsp_t *)(intptr_t)(h))
#define BAD(h) ((h) == 0 || (h) == -1)

static void configure(dsp_t *d)
{
	int on = d->denoise > 0, off = 0, agc = d->agc > 0, vad = d->vad > 0;
	int ns = -5 - 5 * d->denoise;	/* mode 1..3 -> -10..-20 dB */
	float target = 32767.0f * powf(10.0f, -d->agcLevel / 20.0f);
	speex_preprocess_ctl(d->pp, SPEEX_PREPROCESS_SET_DENOISE, on ? &on : &off);
	if (on)
		speex_preprocess_ctl(d->pp, SPEEX_PREPROCESS_SET_NOISE_SUPPRESS, &ns);
	speex_preprocess_ctl(d->pp, SPEEX_PREPROCESS_SET_AGC, &agc);
	speex_preprocess_ctl(d->pp, SPEEX_PREPROCESS_SET_AGC_LEVEL, &target);
	speex_preprocess_ctl(d->pp, SPEEX_PREPROCESS_SET_AGC_MAX_GAIN, &d->agcGain);
	if (vad != d->vadSet)	/* speexdsp warns on every call that turns it on */
		speex_preprocess_ctl(d->pp, SPEEX_PREPROCESS_SET_VAD, &vad);
	d->vadSet = vad;
	speex_preprocess_ctl(d->pp, SPEEX_PREPROCESS_SET_ECHO_STATE, d->echo);
}

static void openEcho(dsp_t *d)
{
	if (d->echo)
		speex_echo_state_destroy(d->echo);
	d->echo = NULL;
	d->farlen = 0;
	if (d->delay > 0) {
		/* the filter spans the stream delay plus 100 ms of echo tail */
		int taps = (d->delay + 100) * d->rate / 1000;
		d->echo = speex_echo_state_init(d->frame, (taps + d->frame - 1) / d->frame * d->frame);
		speex_echo_ctl(d->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &d->rate);
	}
}

JNIEXPORT jlong JNICALL Java_com_smile_telephony_audio_SignalProcessor_init(JNIEnv *env, jobject o,
		jint frameSize, jint samplingRate, jint scSamplingRate)
{
	dsp_t *d = calloc(1, sizeof(dsp_t));
	d->frame = frameSize;
	d->rate = samplingRate;
	d->farcap = samplingRate;	/* one second of far end */
	d->far = calloc(d->farcap, sizeof(spx_int16_t));
	d->agcLevel = 3;
	d->agcGain = 9;
	d->level = 128;
	d->pp = speex_preprocess_state_init(frameSize, samplingRate);
	configure(d);
	return (jlong)(intptr_t)d;
}

JNIEXPORT void JNICALL Java_com_smile_telephony_audio_SignalProcessor_destroy(JNIEnv *env, jobject o, jlong h)
{
	if (BAD(h))
		return;
	dsp_t *d = H(h);
	speex_preprocess_state_destroy(d->pp);
	if (d->echo)
		speex_echo_state_destroy(d->echo);
	if (d->rs)
		speex_resampler_destroy(d->rs);
	free(d->far);
	free(d);
}

JNIEXPORT void JNICALL Java_com_smile_telephony_audio_SignalProcessor_reset(JNIEnv *env, jobject o, jlong h)
{
	if (BAD(h))
		return;
	dsp_t *d = H(h);
	speex_preprocess_state_destroy(d->pp);
	d->pp = speex_preprocess_state_init(d->frame, d->rate);
	if (d->echo)
		speex_echo_state_reset(d->echo);
	d->farlen = 0;
	if (d->rs)
		speex_resampler_reset_mem(d->rs);
	d->hpx = d->hpy = 0;
	d->vadSet = 0;
	configure(d);
}

/* high-pass filter that takes out DC and rumble below about 100 Hz */
JNIEXPORT void JNICALL Java_com_smile_telephony_audio_SignalProcessor_setFilter(JNIEnv *env, jobject o, jlong h)
{
	if (!BAD(h))
		H(h)->filter = 1;
}

JNIEXPORT void JNICALL Java_com_smile_telephony_audio_SignalProcessor_setVAD(JNIEnv *env, jobject o, jlong h, jint mode)
{
	if (BAD(h))
		return;
	H(h)->vad = mode;
	configure(H(h));
}

/* mode 1 analog (also suggests a capture level), 2 adaptive digital, 3 fixed digital; 0 or less is off */
JNIEXPORT void JNICALL Java_com_smile_telephony_audio_SignalProcessor_setAGC(JNIEnv *env, jobject o, jlong h, jint mode)
{
	if (BAD(h))
		return;
	H(h)->agc = mode;
	configure(H(h));
}

JNIEXPORT void JNICALL Java_com_smile_telephony_audio_SignalProcessor_setAGCLevel(JNIEnv *env, jobject o, jlong h, jint level)
{
	if (BAD(h))
		return;
	H(h)->agcLevel = level;
	configure(H(h));
}

JNIEXPORT void JNICALL Java_com_smile_telephony_audio_SignalProcessor_setAGCCompressionGain(JNIEnv *env, jobject o, jlong h, jint gain)
{
	if (BAD(h))
		return;
	H(h)->agcGain = gain;
	configure(H(h));
}

/* mode 0 off, 1..3 milder to stronger suppression */
JNIEXPORT void JNICALL Java_com_smile_telephony_audio_SignalProcessor_setDenoise(JNIEnv *env, jobject o, jlong h, jint mode)
{
	if (BAD(h))
		return;
	H(h)->denoise = mode > 3 ? 3 : mode;
	configure(H(h));
}

/* delay: milliseconds from render to the echo in the captured signal; 0 or less turns it off */
JNIEXPORT void JNICALL Java_com_smile_telephony_audio_SignalProcessor_setEchoCancellation(JNIEnv *env, jobject o, jlong h, jint delay)
{
	if (BAD(h))
		return;
	dsp_t *d = H(h);
	if (delay == d->delay && (delay <= 0) == (d->echo == NULL))
		return;
	d->delay = delay;
	openEcho(d);
	configure(d);
}

/* the far-end frame that is being played, for the echo canceller */
JNIEXPORT void JNICALL Java_com_smile_telephony_audio_SignalProcessor_render(JNIEnv *env, jobject o, jlong h, jbyteArray frame)
{
	if (BAD(h) || frame == NULL)
		return;
	dsp_t *d = H(h);
	if (!d->echo)
		return;
	int n = (*env)->GetArrayLength(env, frame) / 2;
	jbyte *b = (*env)->GetByteArrayElements(env, frame, NULL);
	if (n > d->farcap)
		n = d->farcap;
	if (d->farlen + n > d->farcap) {	/* drop the oldest */
		int drop = d->farlen + n - d->farcap;
		memmove(d->far, d->far + drop, (d->farlen - drop) * sizeof(spx_int16_t));
		d->farlen -= drop;
	}
	for (int i = 0; i < n; i++)
		d->far[d->farlen + i] = (spx_int16_t)((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
	d->farlen += n;
	(*env)->ReleaseByteArrayElements(env, frame, b, JNI_ABORT);
}

/* processes the frame in place; returns 1 for speech (or when VAD is off), 0 for silence */
JNIEXPORT jint JNICALL Java_com_smile_telephony_audio_SignalProcessor_process(JNIEnv *env, jobject o, jlong h, jbyteArray input)
{
	if (BAD(h) || input == NULL)
		return 1;
	dsp_t *d = H(h);
	int n = (*env)->GetArrayLength(env, input) / 2, speech = 0, chunks = 0;
	jbyte *b = (*env)->GetByteArrayElements(env, input, NULL);
	spx_int16_t *s = malloc(d->frame * sizeof(spx_int16_t)), *e = malloc(d->frame * sizeof(spx_int16_t));
	for (int off = 0; off + d->frame <= n; off += d->frame, chunks++) {
		int peak = 0;
		for (int i = 0; i < d->frame; i++) {
			int j = 2 * (off + i);
			s[i] = (spx_int16_t)((b[j] & 0xff) | (b[j + 1] << 8));
			if (abs(s[i]) > peak)
				peak = abs(s[i]);
		}
		if (d->filter) {
			for (int i = 0; i < d->frame; i++) {
				float y = 0.92f * d->hpy + s[i] - d->hpx;
				d->hpx = s[i];
				d->hpy = y;
				s[i] = (spx_int16_t)(y > 32767 ? 32767 : y < -32768 ? -32768 : y);
			}
		}
		if (d->echo && d->farlen >= d->frame) {
			speex_echo_cancellation(d->echo, s, d->far, e);
			memcpy(s, e, d->frame * sizeof(spx_int16_t));
			d->farlen -= d->frame;
			memmove(d->far, d->far + d->frame, d->farlen * sizeof(spx_int16_t));
		}
		int v = speex_preprocess_run(d->pp, s);
		speech |= v;
		if (d->agc == 1) {	/* steer the microphone towards the AGC target */
			if (peak > 30000 && d->level > 0)
				d->level -= 8;
			else if (v && peak < 32767.0f * powf(10.0f, -d->agcLevel / 20.0f) / 4 && d->level < 255)
				d->level++;
			if (d->level < 0)
				d->level = 0;
		}
		for (int i = 0; i < d->frame; i++) {
			int j = 2 * (off + i);
			b[j] = (jbyte)(s[i] & 0xff);
			b[j + 1] = (jbyte)((s[i] >> 8) & 0xff);
		}
	}
	free(s);
	free(e);
	(*env)->ReleaseByteArrayElements(env, input, b, 0);
	return d->vad > 0 && chunks > 0 ? speech : 1;
}

/* fills output from input at the rates given to setResampler; without one copies what fits */
JNIEXPORT void JNICALL Java_com_smile_telephony_audio_SignalProcessor_resample(JNIEnv *env, jobject o, jlong h,
		jbyteArray input, jbyteArray output)
{
	if (BAD(h) || input == NULL || output == NULL)
		return;
	dsp_t *d = H(h);
	int inlen = (*env)->GetArrayLength(env, input) / 2, outlen = (*env)->GetArrayLength(env, output) / 2;
	jbyte *ib = (*env)->GetByteArrayElements(env, input, NULL);
	jbyte *ob = (*env)->GetByteArrayElements(env, output, NULL);
	spx_int16_t *in = malloc((inlen + 1) * sizeof(spx_int16_t)), *out = calloc(outlen + 1, sizeof(spx_int16_t));
	for (int i = 0; i < inlen; i++)
		in[i] = (spx_int16_t)((ib[2 * i] & 0xff) | (ib[2 * i + 1] << 8));
	spx_uint32_t il = inlen, ol = outlen;
	if (d->rs)
		speex_resampler_process_int(d->rs, 0, in, &il, out, &ol);
	else {
		ol = inlen < outlen ? inlen : outlen;
		memcpy(out, in, ol * sizeof(spx_int16_t));
	}
	for (int i = ol; i < outlen; i++)	/* a short result repeats its last sample */
		out[i] = ol > 0 ? out[ol - 1] : 0;
	for (int i = 0; i < outlen; i++) {
		ob[2 * i] = (jbyte)(out[i] & 0xff);
		ob[2 * i + 1] = (jbyte)((out[i] >> 8) & 0xff);
	}
	free(in);
	free(out);
	(*env)->ReleaseByteArrayElements(env, input, ib, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, output, ob, 0);
}

/* returns 0, or a speex resampler error code */
JNIEXPORT jint JNICALL Java_com_smile_telephony_audio_SignalProcessor_setResampler(JNIEnv *env, jobject o, jlong h,
		jint inrate, jint outrate)
{
	if (BAD(h))
		return RESAMPLER_ERR_INVALID_ARG;
	dsp_t *d = H(h);
	int err = RESAMPLER_ERR_SUCCESS;
	if (d->rs)
		speex_resampler_destroy(d->rs);
	d->rs = speex_resampler_init(1, inrate, outrate, SPEEX_RESAMPLER_QUALITY_VOIP, &err);
	return err;
}

JNIEXPORT void JNICALL Java_com_smile_telephony_audio_SignalProcessor_setSoundCaptureLevel(JNIEnv *env, jobject o, jlong h, jint level)
{
	if (!BAD(h))
		H(h)->level = level < 0 ? 0 : level > 255 ? 255 : level;
}

JNIEXPORT jint JNICALL Java_com_smile_telephony_audio_SignalProcessor_getSoundCaptureLevel(JNIEnv *env, jobject o, jlong h)
{
	return BAD(h) ? 0 : H(h)->level;
}
