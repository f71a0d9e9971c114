/*
 * Stand-in for the native library "audio" that net.calrora.client.ios.AudioDevice loads: the iOS
 * system's audio (session, microphone, receiver and speaker). Over nothing but JNI, libc and
 * pthreads. Every native prints what it was told ("audio <native> ..." on standard output).
 * getSamplingRate answers 48000; the capture and playback levels are kept and returned.
 * startRecorder returns a handle and starts a thread, attached to the JVM, that calls
 * putFrame(byte[], int) every 10 ms with 10 ms of 16-bit mono PCM at the asked rate, read from the
 * WAV file (16-bit PCM, any rate; the first channel) that the system property
 * standin.sound.capture names, from its start at each startRecorder, then silence (silence
 * throughout without the setting). startPlayer returns a handle and starts a thread that calls
 * getFrame(int) every 10 ms and appends the samples to the WAV file (16-bit mono at the player's
 * rate) that standin.sound.playback names: created at the first start in the process, appended to
 * after that, its header kept up to date after every write. stopRecorder and stopPlayer end the
 * threads.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct {
	pthread_t thread;
	volatile int stop;
	jobject device;
	int rate;
	char *file;		/* capture or playback file, NULL without the setting */
	int16_t *pcm;		/* capture: the file's samples at the recorder's rate */
	long samples, pos;
} stream_t;

static JavaVM *vm;
static float capture_level = 1, playback_level = 1;
static char *created;	/* the playback file made in this process */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void say(const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	pthread_mutex_lock(&lock);
	fputs("audio ", stdout);
	vprintf(fmt, ap);
	fputc('\n', stdout);
	fflush(stdout);
	pthread_mutex_unlock(&lock);
	va_end(ap);
}

/* the system property as a malloc'ed string, or NULL */
static char *property(JNIEnv *env, const char *name)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring v = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
	if (!v)
		return NULL;
	const char *u = (*env)->GetStringUTFChars(env, v, NULL);
	char *s = strdup(u);
	(*env)->ReleaseStringUTFChars(env, v, u);
	return s;
}

static unsigned le16(const unsigned char *p)
{
	return p[0] | p[1] << 8;
}

static unsigned long le32(const unsigned char *p)
{
	return p[0] | p[1] << 8 | p[2] << 16 | (unsigned long)p[3] << 24;
}

/* reads a 16-bit PCM WAV file into s->pcm at s->rate (first channel, linear interpolation) */
static int load_wav(stream_t *s)
{
	FILE *f = fopen(s->file, "rb");
	if (!f)
		return -1;
	fseek(f, 0, SEEK_END);
	long size = ftell(f);
	unsigned char *b = malloc(size > 12 ? size : 12);
	rewind(f);
	size = fread(b, 1, size, f);
	fclose(f);
	unsigned channels = 0, rate = 0, bits = 0;
	unsigned char *data = NULL;
	unsigned long len = 0;
	if (size >= 12 && !memcmp(b, "RIFF", 4) && !memcmp(b + 8, "WAVE", 4)) {
		for (long p = 12; p + 8 <= size;) {
			unsigned long n = le32(b + p + 4);
			if (!memcmp(b + p, "fmt ", 4) && n >= 16) {
				channels = le16(b + p + 10);
				rate = le32(b + p + 12);
				bits = le16(b + p + 22);
			} else if (!memcmp(b + p, "data", 4)) {
				data = b + p + 8;
				len = n < (unsigned long)(size - p - 8) ? n : (unsigned long)(size - p - 8);
				break;
			}
			p += 8 + n + (n & 1);
		}
	}
	if (!data || bits != 16 || !channels || !rate) {
		free(b);
		return -1;
	}
	long in = len / (2 * channels);
	s->samples = (long)((double)in * s->rate / rate);
	s->pcm = malloc(sizeof(int16_t) * (s->samples + 1));
	for (long i = 0; i < s->samples; i++) {
		double x = (double)i * rate / s->rate;
		long k = (long)x;
		double a = (int16_t)le16(data + 2 * channels * k);
		double c = k + 1 < in ? (int16_t)le16(data + 2 * channels * (k + 1)) : a;
		s->pcm[i] = (int16_t)(a + (c - a) * (x - k));
	}
	free(b);
	return 0;
}

static void tick(struct timespec *t)
{
	t->tv_nsec += 10000000L;
	if (t->tv_nsec >= 1000000000L) {
		t->tv_nsec -= 1000000000L;
		t->tv_sec++;
	}
	while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, t, NULL) != 0)
		;
}

static void *recorder(void *arg)
{
	stream_t *s = arg;
	JNIEnv *env;
	if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	jmethodID put = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s->device), "putFrame", "([BI)V");
	int n = s->rate / 100;
	uint8_t *bytes = malloc(2 * n);
	jbyteArray a = (*env)->NewByteArray(env, 2 * n);
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	while (!s->stop) {
		tick(&t);
		for (int i = 0; i < n; i++) {
			int16_t v = s->pos < s->samples ? s->pcm[s->pos++] : 0;
			bytes[2 * i] = v & 0xff;
			bytes[2 * i + 1] = (v >> 8) & 0xff;
		}
		(*env)->SetByteArrayRegion(env, a, 0, 2 * n, (jbyte *)bytes);
		(*env)->CallVoidMethod(env, s->device, put, a, 2 * n);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
	}
	free(bytes);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void put_le32(FILE *f, long at, unsigned long v)
{
	unsigned char b[4] = { v, v >> 8, v >> 16, v >> 24 };
	fseek(f, at, SEEK_SET);
	fwrite(b, 1, 4, f);
}

/* appends PCM bytes to the playback file, creating it at the first write of the process */
static void append(stream_t *s, const jbyte *pcm, int len)
{
	pthread_mutex_lock(&lock);
	FILE *f = NULL;
	if (!created || strcmp(created, s->file)) {
		free(created);
		created = strdup(s->file);
		f = fopen(s->file, "wb+");
		if (f) {
			unsigned char h[44] = { 'R', 'I', 'F', 'F', 36, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ',
				16, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 16, 0, 'd', 'a', 't', 'a' };
			fwrite(h, 1, 44, f);
			put_le32(f, 24, s->rate);
			put_le32(f, 28, 2UL * s->rate);
		}
	} else
		f = fopen(s->file, "rb+");
	if (f) {
		fseek(f, 0, SEEK_END);
		fwrite(pcm, 1, len, f);
		long size = ftell(f) - 44;
		put_le32(f, 4, size + 36);
		put_le32(f, 40, size);
		fclose(f);
	}
	pthread_mutex_unlock(&lock);
}

static void *player(void *arg)
{
	stream_t *s = arg;
	JNIEnv *env;
	if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s->device), "getFrame", "(I)[B");
	int n = 2 * (s->rate / 100);
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	while (!s->stop) {
		tick(&t);
		jbyteArray a = (*env)->CallObjectMethod(env, s->device, get, n);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		if (a && s->file && !s->stop) {
			jsize len = (*env)->GetArrayLength(env, a);
			jbyte *pcm = (*env)->GetByteArrayElements(env, a, NULL);
			append(s, pcm, len - len % 2);
			(*env)->ReleaseByteArrayElements(env, a, pcm, JNI_ABORT);
		}
		if (a)
			(*env)->DeleteLocalRef(env, a);
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static stream_t *start(JNIEnv *env, jobject obj, int rate, const char *setting, void *(*run)(void *))
{
	stream_t *s = calloc(1, sizeof(stream_t));
	(*env)->GetJavaVM(env, &vm);
	s->device = (*env)->NewGlobalRef(env, obj);
	s->rate = rate > 0 ? rate : 48000;
	s->file = property(env, setting);
	if (run == recorder && s->file && load_wav(s) != 0)
		say("%s: no 16-bit PCM WAV file, silence instead", s->file);
	if (pthread_create(&s->thread, NULL, run, s) != 0) {
		(*env)->DeleteGlobalRef(env, s->device);
		free(s->file);
		free(s);
		return NULL;
	}
	return s;
}

static void stop(JNIEnv *env, jlong handle)
{
	stream_t *s = (stream_t *)(intptr_t)handle;
	if (!s)
		return;
	s->stop = 1;
	if (!pthread_equal(s->thread, pthread_self()))
		pthread_join(s->thread, NULL);
	else
		pthread_detach(s->thread);
	(*env)->DeleteGlobalRef(env, s->device);
	free(s->file);
	free(s->pcm);
	free(s);
}

static jobjectArray strings(JNIEnv *env, const char **names, int n)
{
	jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n; i++)
		(*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, names[i]));
	return a;
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_init(JNIEnv *env, jobject obj, jint rate, jint ms)
{
	(*env)->GetJavaVM(env, &vm);
	say("init rate=%d buffer=%dms", rate, ms);
}

JNIEXPORT jobjectArray JNICALL Java_net_calrora_client_ios_AudioDevice_getCaptureDevices(JNIEnv *env, jobject obj)
{
	static const char *names[] = { "Microphone" };
	return strings(env, names, 1);
}

JNIEXPORT jobjectArray JNICALL Java_net_calrora_client_ios_AudioDevice_getPlaybackDevices(JNIEnv *env, jobject obj)
{
	static const char *names[] = { "Receiver", "Speaker" };
	return strings(env, names, 2);
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_routeOutputToSpeaker(JNIEnv *env, jobject obj,
		jboolean speaker)
{
	say("routeOutputToSpeaker %d", speaker);
}

JNIEXPORT jint JNICALL Java_net_calrora_client_ios_AudioDevice_getSamplingRate(JNIEnv *env, jobject obj)
{
	return 48000;
}

JNIEXPORT jboolean JNICALL Java_net_calrora_client_ios_AudioDevice_setAudioSessionActive(JNIEnv *env, jobject obj,
		jboolean active)
{
	say("setAudioSessionActive %d", active);
	return JNI_TRUE;
}

JNIEXPORT jfloat JNICALL Java_net_calrora_client_ios_AudioDevice_getCaptureLevel(JNIEnv *env, jobject obj)
{
	return capture_level;
}

JNIEXPORT jfloat JNICALL Java_net_calrora_client_ios_AudioDevice_getPlaybackLevel(JNIEnv *env, jobject obj)
{
	return playback_level;
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_setCaptureLevel(JNIEnv *env, jobject obj, jfloat l)
{
	capture_level = l;
	say("setCaptureLevel %.2f", l);
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_setPlaybackLevel(JNIEnv *env, jobject obj, jfloat l)
{
	playback_level = l;
	say("setPlaybackLevel %.2f", l);
}

JNIEXPORT jlong JNICALL Java_net_calrora_client_ios_AudioDevice_startRecorder(JNIEnv *env, jobject obj, jint rate)
{
	stream_t *s = start(env, obj, rate, "standin.sound.capture", recorder);
	say("startRecorder rate=%d handle=%lld", rate, (long long)(intptr_t)s);
	return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_stopRecorder(JNIEnv *env, jobject obj, jlong handle,
		jboolean release)
{
	say("stopRecorder handle=%lld release=%d", (long long)handle, release);
	stop(env, handle);
}

JNIEXPORT jlong JNICALL Java_net_calrora_client_ios_AudioDevice_startPlayer(JNIEnv *env, jobject obj, jint rate,
		jdouble gain)
{
	stream_t *s = start(env, obj, rate, "standin.sound.playback", player);
	say("startPlayer rate=%d gain=%.1f handle=%lld", rate, gain, (long long)(intptr_t)s);
	return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_stopPlayer(JNIEnv *env, jobject obj, jlong handle,
		jboolean release)
{
	say("stopPlayer handle=%lld release=%d", (long long)handle, release);
	stop(env, handle);
}
