/*
 * Stand-in for the native library "callkit" that net.calrora.client.ios.CallKitAdapter loads: the
 * iOS system's call screen. Over nothing but JNI, libc and pthreads. Every native prints what it
 * was told ("callkit <native> ..." on standard output). incomingCall and outgoingCall hand out a
 * fresh uuid; the other natives answer with the uuid they were given. It plays the user's part
 * on the call screen as the system reports it to the app: with the system property
 * standin.callkit=ANSWER_MS[,END_MS] read at init, an incoming call is answered ANSWER_MS after
 * it was reported (up-calls answerCall(uuid), then setAudioState(true) as the audio session
 * starts) and ended END_MS after the answer (up-call dropCall(uuid)); a call the app reports
 * ended first is left alone. Without the setting it only records.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define CALLS 64

typedef struct {
	char uuid[37];
	int ended;
} call_t;

static JavaVM *vm;
static jobject adapter;
static jmethodID answer_id, drop_id, audio_id;
static long answer_ms = -1, end_ms = -1;
static call_t calls[CALLS];
static int ncalls;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void say(const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	pthread_mutex_lock(&lock);
	fputs("callkit ", stdout);
	vprintf(fmt, ap);
	fputc('\n', stdout);
	fflush(stdout);
	pthread_mutex_unlock(&lock);
	va_end(ap);
}

/* a Java string as a malloc'ed C string ("" for null) */
static char *cstr(JNIEnv *env, jstring s)
{
	const char *u = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	char *c = strdup(u ? u : "");
	if (u)
		(*env)->ReleaseStringUTFChars(env, s, u);
	return c;
}

static void sleep_ms(long ms)
{
	struct timespec t = { ms / 1000, (ms % 1000) * 1000000L };
	while (nanosleep(&t, &t) != 0)
		;
}

/* a new call with a fresh random uuid, its slot (reused round) */
static call_t *new_call(void)
{
	static const char *hex = "0123456789ABCDEF";
	unsigned char b[16];
	FILE *f = fopen("/dev/urandom", "rb");
	if (!f || fread(b, 1, 16, f) != 16)
		for (int i = 0; i < 16; i++)
			b[i] = rand();
	if (f)
		fclose(f);
	b[6] = (b[6] & 0x0f) | 0x40;
	b[8] = (b[8] & 0x3f) | 0x80;
	pthread_mutex_lock(&lock);
	call_t *c = &calls[ncalls++ % CALLS];
	char *p = c->uuid;
	for (int i = 0; i < 16; i++) {
		if (i == 4 || i == 6 || i == 8 || i == 10)
			*p++ = '-';
		*p++ = hex[b[i] >> 4];
		*p++ = hex[b[i] & 15];
	}
	*p = 0;
	c->ended = 0;
	pthread_mutex_unlock(&lock);
	return c;
}

static int ended(call_t *c)
{
	pthread_mutex_lock(&lock);
	int e = c->ended;
	pthread_mutex_unlock(&lock);
	return e;
}

static void upcall(JNIEnv *env, jmethodID m, const char *uuid)
{
	jstring s = (*env)->NewStringUTF(env, uuid);
	(*env)->CallVoidMethod(env, adapter, m, s);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, s);
}

/* the user on the call screen: answers, then ends the call */
static void *user(void *arg)
{
	call_t *c = arg;
	char uuid[37];
	JNIEnv *env;
	strcpy(uuid, c->uuid);
	if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	sleep_ms(answer_ms);
	if (!ended(c) && !strcmp(uuid, c->uuid)) {
		say("user answers %s", uuid);
		upcall(env, answer_id, uuid);
		say("audio session active");
		(*env)->CallVoidMethod(env, adapter, audio_id, JNI_TRUE);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
		if (end_ms >= 0) {
			sleep_ms(end_ms);
			if (!ended(c) && !strcmp(uuid, c->uuid)) {
				say("user ends %s", uuid);
				upcall(env, drop_id, uuid);
			}
		}
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_CallKitAdapter_init(JNIEnv *env, jobject obj, jstring name,
		jstring image, jstring sound, jboolean recents)
{
	char *n = cstr(env, name), *i = cstr(env, image), *s = cstr(env, sound);
	(*env)->GetJavaVM(env, &vm);
	if (adapter)
		(*env)->DeleteGlobalRef(env, adapter);
	adapter = (*env)->NewGlobalRef(env, obj);
	jclass cls = (*env)->GetObjectClass(env, obj);
	answer_id = (*env)->GetMethodID(env, cls, "answerCall", "(Ljava/lang/String;)V");
	drop_id = (*env)->GetMethodID(env, cls, "dropCall", "(Ljava/lang/String;)V");
	audio_id = (*env)->GetMethodID(env, cls, "setAudioState", "(Z)V");
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, "standin.callkit");
	jstring v = (*env)->CallStaticObjectMethod(env, sys, get, key);
	char *setting = cstr(env, v);
	answer_ms = end_ms = -1;
	sscanf(setting, "%ld,%ld", &answer_ms, &end_ms);
	say("init name=%s image=%s sound=%s recents=%d answer=%ld end=%ld", n, i, s, recents, answer_ms, end_ms);
	free(n), free(i), free(s), free(setting);
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_incomingCall(JNIEnv *env, jobject obj,
		jstring number, jstring name, jboolean video)
{
	char *nu = cstr(env, number), *na = cstr(env, name);
	call_t *c = new_call();
	say("incomingCall uuid=%s number=%s name=%s video=%d", c->uuid, nu, na, video);
	free(nu), free(na);
	if (answer_ms >= 0) {
		pthread_t t;
		if (pthread_create(&t, NULL, user, c) == 0)
			pthread_detach(t);
	}
	return (*env)->NewStringUTF(env, c->uuid);
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_outgoingCall(JNIEnv *env, jobject obj,
		jstring number, jstring name)
{
	char *nu = cstr(env, number), *na = cstr(env, name);
	call_t *c = new_call();
	say("outgoingCall uuid=%s number=%s name=%s", c->uuid, nu, na);
	free(nu), free(na);
	return (*env)->NewStringUTF(env, c->uuid);
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_callConnected(JNIEnv *env, jobject obj,
		jstring uuid)
{
	char *u = cstr(env, uuid);
	say("callConnected uuid=%s", u);
	free(u);
	return uuid;
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_callUpdated(JNIEnv *env, jobject obj,
		jstring uuid, jstring number, jstring name, jboolean video)
{
	char *u = cstr(env, uuid), *nu = cstr(env, number), *na = cstr(env, name);
	say("callUpdated uuid=%s number=%s name=%s video=%d", u, nu, na, video);
	free(u), free(nu), free(na);
	return uuid;
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_holdAction(JNIEnv *env, jobject obj,
		jstring uuid, jboolean hold)
{
	char *u = cstr(env, uuid);
	say("holdAction uuid=%s hold=%d", u, hold);
	free(u);
	return uuid;
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_muteAction(JNIEnv *env, jobject obj,
		jstring uuid, jboolean mute)
{
	char *u = cstr(env, uuid);
	say("muteAction uuid=%s mute=%d", u, mute);
	free(u);
	return uuid;
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_callEnded(JNIEnv *env, jobject obj,
		jstring uuid, jint cause)
{
	char *u = cstr(env, uuid);
	pthread_mutex_lock(&lock);
	for (int i = 0; i < CALLS; i++)
		if (!strcmp(calls[i].uuid, u))
			calls[i].ended = 1;
	pthread_mutex_unlock(&lock);
	say("callEnded uuid=%s cause=%d", u, cause);
	free(u);
	return uuid;
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_CallKitAdapter_setRingtoneSound(JNIEnv *env, jobject obj,
		jstring sound)
{
	char *s = cstr(env, sound);
	say("setRingtoneSound %s", s);
	free(s);
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_CallKitAdapter_includeCallsInRecents(JNIEnv *env, jobject obj,
		jboolean include)
{
	say("includeCallsInRecents %d", include);
}
