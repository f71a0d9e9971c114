/*
 * Stand-in for the native library "qtc" that com.lti.civil.impl.mac (AVCaptureSystem,
 * AVCaptureStream) loads: the macOS system's video capture. Over nothing but JNI, libc and
 * pthreads. Every native prints what it was told ("qtc <native> ..." on standard output). One
 * device, "standin-mac-0:Stand-in Mac Camera", with the formats "1280x720 30", "640x480 30",
 * "352x288 15", "320x240 30" and "160x120 30". open returns a session handle (0 for an unknown
 * device); start(handle, width, height) starts a thread, attached to the JVM, that calls the
 * stream's onNewImage(byte[]) with moving test frames of that size (colour bars sliding sideways,
 * a white square bouncing) at the rate of the matching format (30 for a size not listed), as
 * width x height pixels of three bytes in blue, green, red order, which AVCaptureStream turns into
 * RGB24 on a little-endian machine; stop and close end the thread.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define DEVICE "standin-mac-0"

typedef struct {
	pthread_t thread;
	int running;
	volatile int stop;
	jobject stream;
	int width, height, fps;
} session_t;

static const char *formats[] = { "1280x720 30", "640x480 30", "352x288 15", "320x240 30", "160x120 30" };
#define NFORMATS (int)(sizeof(formats) / sizeof(*formats))
static const uint32_t bars[] = { 0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x000000 };
static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void say(const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	pthread_mutex_lock(&lock);
	fputs("qtc ", stdout);
	vprintf(fmt, ap);
	fputc('\n', stdout);
	fflush(stdout);
	pthread_mutex_unlock(&lock);
	va_end(ap);
}

static jobjectArray strings(JNIEnv *env, const char **names, int n)
{
	jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n; i++)
		(*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, names[i]));
	return a;
}

/* frame n: bars moving 4 pixels a frame, a white square of a sixth of the height bouncing */
static void frame(uint8_t *p, int w, int h, int n)
{
	for (int x = 0; x < w; x++) {
		uint32_t c = bars[(long)((x + 4L * n) % w) * 8 / w];
		p[3 * x] = c, p[3 * x + 1] = c >> 8, p[3 * x + 2] = c >> 16;
	}
	for (int y = 1; y < h; y++)
		memcpy(p + 3L * y * w, p, 3L * w);
	int side = h / 6, range = h - side;
	int top = range > 0 ? (n % (2 * range) < range ? n % range : range - n % range) : 0;
	for (int y = top; y < top + side && y < h; y++)
		for (int x = top; x < top + side && x < w; x++)
			memset(p + 3L * (y * w + x), 0xff, 3);
}

static void *capture(void *arg)
{
	session_t *s = arg;
	JNIEnv *env;
	if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	jmethodID on = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s->stream), "onNewImage", "([B)V");
	long size = 3L * s->width * s->height, period = 1000000000L / s->fps;
	uint8_t *image = malloc(size);
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	for (int n = 0; !s->stop; n++) {
		frame(image, s->width, s->height, n);
		jbyteArray a = (*env)->NewByteArray(env, size);
		(*env)->SetByteArrayRegion(env, a, 0, size, (jbyte *)image);
		(*env)->CallVoidMethod(env, s->stream, on, a);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		(*env)->DeleteLocalRef(env, a);
		t.tv_nsec += period;
		while (t.tv_nsec >= 1000000000L)
			t.tv_nsec -= 1000000000L, t.tv_sec++;
		while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &t, NULL) != 0)
			;
	}
	free(image);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void stop_session(JNIEnv *env, session_t *s)
{
	if (!s->running)
		return;
	s->stop = 1;
	if (!pthread_equal(s->thread, pthread_self()))
		pthread_join(s->thread, NULL);
	else
		pthread_detach(s->thread);
	s->running = 0;
	(*env)->DeleteGlobalRef(env, s->stream);
}

JNIEXPORT void JNICALL Java_com_lti_civil_impl_mac_AVCaptureSystem_init(JNIEnv *env, jobject obj)
{
	(*env)->GetJavaVM(env, &vm);
	say("init");
}

JNIEXPORT void JNICALL Java_com_lti_civil_impl_mac_AVCaptureSystem_dispose(JNIEnv *env, jobject obj)
{
	say("dispose");
}

JNIEXPORT jobjectArray JNICALL Java_com_lti_civil_impl_mac_AVCaptureSystem_getVideoCaptureDevices(JNIEnv *env,
		jobject obj)
{
	static const char *devices[] = { DEVICE ":Stand-in Mac Camera" };
	return strings(env, devices, 1);
}

JNIEXPORT jlong JNICALL Java_com_lti_civil_impl_mac_AVCaptureStream_open(JNIEnv *env, jobject obj, jstring id)
{
	const char *d = (*env)->GetStringUTFChars(env, id, NULL);
	session_t *s = strcmp(d, DEVICE) ? NULL : calloc(1, sizeof(session_t));
	say("open %s handle=%lld", d, (long long)(intptr_t)s);
	(*env)->ReleaseStringUTFChars(env, id, d);
	(*env)->GetJavaVM(env, &vm);
	return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL Java_com_lti_civil_impl_mac_AVCaptureStream_close(JNIEnv *env, jobject obj, jlong handle)
{
	session_t *s = (session_t *)(intptr_t)handle;
	say("close handle=%lld", (long long)handle);
	if (s) {
		stop_session(env, s);
		free(s);
	}
}

JNIEXPORT void JNICALL Java_com_lti_civil_impl_mac_AVCaptureStream_start(JNIEnv *env, jobject obj, jlong handle,
		jint width, jint height)
{
	session_t *s = (session_t *)(intptr_t)handle;
	if (!s || width <= 0 || height <= 0)
		return;
	stop_session(env, s);
	s->width = width, s->height = height, s->fps = 30, s->stop = 0;
	for (int i = 0; i < NFORMATS; i++) {
		int w, h, fps;
		if (sscanf(formats[i], "%dx%d %d", &w, &h, &fps) == 3 && w == width && h == height)
			s->fps = fps;
	}
	s->stream = (*env)->NewGlobalRef(env, obj);
	s->running = pthread_create(&s->thread, NULL, capture, s) == 0;
	if (!s->running)
		(*env)->DeleteGlobalRef(env, s->stream);
	say("start handle=%lld %dx%d %d fps", (long long)handle, width, height, s->fps);
}

JNIEXPORT void JNICALL Java_com_lti_civil_impl_mac_AVCaptureStream_stop(JNIEnv *env, jobject obj, jlong handle)
{
	session_t *s = (session_t *)(intptr_t)handle;
	say("stop handle=%lld", (long long)handle);
	if (s)
		stop_session(env, s);
}

JNIEXPORT jobjectArray JNICALL Java_com_lti_civil_impl_mac_AVCaptureStream_getVideoFormats(JNIEnv *env, jobject obj,
		jstring id)
{
	return strings(env, formats, NFORMATS);
}

JNIEXPORT void JNICALL Java_com_lti_civil_impl_mac_AVCaptureStream_setVideoFormat(JNIEnv *env, jobject obj,
		jstring id, jint width, jint height)
{
	say("setVideoFormat %dx%d", width, height);
}
