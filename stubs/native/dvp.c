/*
 * Stand-in for the native library "dvp" that com.smile.telephony.codec.video.Codec loads: H.263,
 * H.263+ and H.264 encoding and decoding, scaling and pixel format conversion, over libavcodec
 * (h263 and h263p encoders, libx264 for H.264) and libswscale.
 *
 * Codec.setParam names: codec (h263, h263p, h264), direction (encode, decode), width, height,
 * pixel_format (YUV420P, YUYV422, NV12, RGB24, RGBA and the PixFmt names), bit_rate, frame_rate,
 * g (key frame interval), resize_method, profile (H264.x264Profile names), flags (+loop_filter,
 * +closed_gop, +/-ac_pred), rtp_payload (largest slice); the rest go to libavcodec as options
 * of the same name; options that the chosen encoder lacks are ignored.
 * Encoder: process takes one width x height picture in pixel_format and returns the coded
 * frame (H.264 as an Annex B byte stream) or null while the encoder holds it back.
 * Decoder: process takes one coded frame and returns the picture in pixel_format, scaled to
 * width x height when they are set, an empty array when no picture is ready, null on error.
 * getParam("width"/"height") of a decoder give the size of the received pictures once one is
 * decoded, out_width/out_height the size of the returned ones.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <libavcodec/avcodec.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include <libswscale/swscale.h>

typedef struct {
	char codec[16], pixfmt[16];
	int encode, width, height, sw, sh, ow, oh, bitrate, fps, gop, sws_flags;
	AVDictionary *opts;
	AVCodecContext *ctx;
	AVFrame *frame;
	AVPacket *pkt;
	struct SwsContext *sws;
	int64_t pts;
	int force_key, key, have_key, lost_frame, error, corrupted, noref;
} dvp_t;

#define H(h) ((dvp_t *)(intptr_t)(h))

static enum AVPixelFormat pixfmt(const char *s)
{
	static const struct { const char *name; enum AVPixelFormat fmt; } map[] = {
		{"YUV420P", AV_PIX_FMT_YUV420P}, {"YUV420", AV_PIX_FMT_YUV420P},
		{"YUYV422", AV_PIX_FMT_YUYV422}, {"YUV422", AV_PIX_FMT_YUYV422},
		{"NV12", AV_PIX_FMT_NV12}, {"RGB24", AV_PIX_FMT_RGB24}, {"BGR24", AV_PIX_FMT_BGR24},
		{"RGBA", AV_PIX_FMT_RGBA}, {"RGB32", AV_PIX_FMT_RGB32}, {"BGR32", AV_PIX_FMT_BGR32},
	};
	for (size_t i = 0; i < sizeof(map) / sizeof(map[0]); i++)
		if (strcmp(s, map[i].name) == 0)
			return map[i].fmt;
	return AV_PIX_FMT_NONE;
}

static int resize(const char *s)
{
	static const struct { const char *name; int flag; } map[] = {
		{"bilinear", SWS_BILINEAR}, {"fast_bilinear", SWS_FAST_BILINEAR}, {"bicubic", SWS_BICUBIC},
		{"X", SWS_X}, {"point", SWS_POINT}, {"area", SWS_AREA}, {"bicublin", SWS_BICUBLIN},
		{"gauss", SWS_GAUSS}, {"sinc", SWS_SINC}, {"lanczos", SWS_LANCZOS}, {"spline", SWS_SPLINE},
	};
	for (size_t i = 0; i < sizeof(map) / sizeof(map[0]); i++)
		if (strcmp(s, map[i].name) == 0)
			return map[i].flag;
	return -1;
}

/* the libx264 profile for an H264.x264Profile name */
static const char *profile(const char *s)
{
	if (strstr(s, "444") || strcmp(s, "h264_cavlc_444") == 0)
		return "high444";
	if (strstr(s, "422"))
		return "high422";
	if (strstr(s, "high_10"))
		return "high10";
	if (strcmp(s, "h264_high") == 0)
		return "high";
	if (strcmp(s, "h264_main") == 0)
		return "main";
	return "baseline";
}

/* libavcodec's name for a flag of Codec.setParam("flags", ...), null for one it lacks */
static const char *flag(const char *s)
{
	if (strcmp(s, "loop_filter") == 0)
		return "loop";
	if (strcmp(s, "closed_gop") == 0)
		return "cgop";
	if (strcmp(s, "ac_pred") == 0)
		return "aic";
	return NULL;
}

JNIEXPORT jlong JNICALL Java_com_smile_telephony_codec_video_Codec_init(JNIEnv *env, jobject o)
{
	dvp_t *d = calloc(1, sizeof(dvp_t));
	av_log_set_level(AV_LOG_ERROR);
	strcpy(d->codec, "h264");
	strcpy(d->pixfmt, "YUV420P");
	d->bitrate = 256000;
	d->fps = 15;
	d->gop = 30;
	d->sws_flags = SWS_BICUBIC;
	return (jlong)(intptr_t)d;
}

static void close_codec(dvp_t *d)
{
	avcodec_free_context(&d->ctx);
	av_frame_free(&d->frame);
	av_packet_free(&d->pkt);
	sws_freeContext(d->sws);
	d->sws = NULL;
}

/* frees the libavcodec state; the small record stays, so a late getParam reads its last values */
JNIEXPORT void JNICALL Java_com_smile_telephony_codec_video_Codec_dispose(JNIEnv *env, jobject o, jlong h)
{
	if (h == 0)
		return;
	close_codec(H(h));
	av_dict_free(&H(h)->opts);
}

static int setParam(dvp_t *d, const char *n, const char *v)
{
	if (strcmp(n, "codec") == 0) {
		if (strcmp(v, "h263") && strcmp(v, "h263p") && strcmp(v, "h264"))
			return -1;
		snprintf(d->codec, sizeof(d->codec), "%s", v);
	} else if (strcmp(n, "direction") == 0)
		d->encode = strcmp(v, "encode") == 0;
	else if (strcmp(n, "width") == 0)
		d->width = atoi(v);
	else if (strcmp(n, "height") == 0)
		d->height = atoi(v);
	else if (strcmp(n, "pixel_format") == 0) {
		if (pixfmt(v) == AV_PIX_FMT_NONE)
			return -1;
		snprintf(d->pixfmt, sizeof(d->pixfmt), "%s", v);
	} else if (strcmp(n, "bit_rate") == 0) {
		d->bitrate = atoi(v);
		if (d->ctx && d->encode)	/* libx264 picks up the new rate with the next frame */
			d->ctx->bit_rate = d->bitrate;
	} else if (strcmp(n, "frame_rate") == 0)
		d->fps = atoi(v) > 0 ? atoi(v) : d->fps;
	else if (strcmp(n, "g") == 0)
		d->gop = atoi(v);
	else if (strcmp(n, "resize_method") == 0) {
		if (resize(v) < 0)
			return -1;
		d->sws_flags = resize(v);
	} else if (strcmp(n, "profile") == 0)
		return av_dict_set(&d->opts, "profile", profile(v), 0);
	else if (strcmp(n, "flags") == 0) {
		const char *f = flag(v + (*v == '+' || *v == '-'));
		if (f == NULL)
			return 0;
		char s[32];
		snprintf(s, sizeof(s), "%c%s", *v == '-' ? '-' : '+', f);
		return av_dict_set(&d->opts, "flags", s, AV_DICT_APPEND);
	} else if (strcmp(n, "rtp_payload") == 0)
		return av_dict_set(&d->opts, "ps", v, 0);
	else if (strcmp(n, "sc_thereshold") == 0)
		return av_dict_set(&d->opts, "sc_threshold", v, 0);
	else if (strcmp(n, "max_qdiff") == 0)
		return av_dict_set(&d->opts, "qdiff", v, 0);
	else if (strcmp(n, "mb_decision") == 0)
		return av_dict_set(&d->opts, "mbd", v, 0);
	else if (strcmp(n, "impl") == 0)
		return 0;
	else
		return av_dict_set(&d->opts, n, v, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_smile_telephony_codec_video_Codec_setParam(JNIEnv *env, jobject o, jlong h, jstring name, jstring value)
{
	if (h == 0 || name == NULL || value == NULL)
		return -1;
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	const char *v = (*env)->GetStringUTFChars(env, value, NULL);
	int r = setParam(H(h), n, v);
	(*env)->ReleaseStringUTFChars(env, name, n);
	(*env)->ReleaseStringUTFChars(env, value, v);
	return r < 0 ? r : 0;
}

/* known numbers and names as text, other set options as given, "" for the rest */
JNIEXPORT jstring JNICALL Java_com_smile_telephony_codec_video_Codec_getParam(JNIEnv *env, jobject o, jlong h, jstring name)
{
	char s[64] = "";
	if (h == 0 || name == NULL)
		return (*env)->NewStringUTF(env, s);
	dvp_t *d = H(h);
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	int dec = !d->encode && d->sw > 0;
	if (strcmp(n, "width") == 0)
		snprintf(s, sizeof(s), "%d", dec ? d->sw : d->width);
	else if (strcmp(n, "height") == 0)
		snprintf(s, sizeof(s), "%d", dec ? d->sh : d->height);
	else if (strcmp(n, "out_width") == 0)
		snprintf(s, sizeof(s), "%d", d->encode ? d->width : d->ow);
	else if (strcmp(n, "out_height") == 0)
		snprintf(s, sizeof(s), "%d", d->encode ? d->height : d->oh);
	else if (strcmp(n, "bit_rate") == 0)
		snprintf(s, sizeof(s), "%d", d->bitrate);
	else if (strcmp(n, "frame_rate") == 0)
		snprintf(s, sizeof(s), "%d", d->fps);
	else if (strcmp(n, "g") == 0)
		snprintf(s, sizeof(s), "%d", d->gop);
	else if (strcmp(n, "pixel_format") == 0)
		snprintf(s, sizeof(s), "%s", d->pixfmt);
	else if (strcmp(n, "codec") == 0)
		snprintf(s, sizeof(s), "%s", d->codec);
	else if (strcmp(n, "direction") == 0)
		snprintf(s, sizeof(s), "%s", d->encode ? "encode" : "decode");
	else {
		AVDictionaryEntry *e = av_dict_get(d->opts, n, NULL, 0);
		if (e)
			snprintf(s, sizeof(s), "%s", e->value);
	}
	(*env)->ReleaseStringUTFChars(env, name, n);
	return (*env)->NewStringUTF(env, s);
}

static const AVCodec *find(dvp_t *d)
{
	if (strcmp(d->codec, "h264") == 0) {
		const AVCodec *c = d->encode ? avcodec_find_encoder_by_name("libx264") : NULL;
		return c ? c : d->encode ? avcodec_find_encoder(AV_CODEC_ID_H264) : avcodec_find_decoder(AV_CODEC_ID_H264);
	}
	if (d->encode)
		return avcodec_find_encoder(strcmp(d->codec, "h263p") == 0 ? AV_CODEC_ID_H263P : AV_CODEC_ID_H263);
	return avcodec_find_decoder(AV_CODEC_ID_H263);	/* it reads H.263+ as well */
}

/* returns 0 when the codec is open */
JNIEXPORT jint JNICALL Java_com_smile_telephony_codec_video_Codec_open_1codec(JNIEnv *env, jobject o, jlong h)
{
	if (h == 0)
		return -1;
	dvp_t *d = H(h);
	close_codec(d);
	const AVCodec *codec = find(d);
	if (!codec)
		return -1;
	d->ctx = avcodec_alloc_context3(codec);
	d->frame = av_frame_alloc();
	d->pkt = av_packet_alloc();
	d->pts = 0;
	d->have_key = d->key = d->force_key = 0;
	d->sw = d->sh = d->ow = d->oh = 0;
	AVDictionary *opts = NULL;
	if (d->encode) {
		if (d->width <= 0 || d->height <= 0)
			return -1;
		d->ctx->width = d->width;
		d->ctx->height = d->height;
		d->ctx->pix_fmt = AV_PIX_FMT_YUV420P;
		d->ctx->time_base = (AVRational){1, d->fps};
		d->ctx->framerate = (AVRational){d->fps, 1};
		d->ctx->bit_rate = d->bitrate;
		d->ctx->gop_size = d->gop;
		d->ctx->max_b_frames = 0;
		av_dict_copy(&opts, d->opts, 0);
	} else {
		d->ctx->thread_count = 1;
		d->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY | AV_CODEC_FLAG_OUTPUT_CORRUPT;
	}
	int r = avcodec_open2(d->ctx, codec, &opts);
	av_dict_free(&opts);
	if (r < 0) {
		close_codec(d);
		return r;
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_smile_telephony_codec_video_Codec_close_1codec(JNIEnv *env, jobject o, jlong h)
{
	if (h != 0)
		close_codec(H(h));
}

static jbyteArray encode(JNIEnv *env, dvp_t *d, jbyte *in, int len)
{
	enum AVPixelFormat f = pixfmt(d->pixfmt);
	uint8_t *src[4];
	int stride[4];
	if (len < av_image_get_buffer_size(f, d->width, d->height, 1)
			|| av_image_fill_arrays(src, stride, (const uint8_t *)in, f, d->width, d->height, 1) < 0) {
		d->error = 1;
		return NULL;
	}
	AVFrame *fr = d->frame;
	if (!fr->data[0]) {
		fr->format = AV_PIX_FMT_YUV420P;
		fr->width = d->width;
		fr->height = d->height;
		if (av_frame_get_buffer(fr, 0) < 0)
			return NULL;
	}
	if (av_frame_make_writable(fr) < 0)
		return NULL;
	d->sws = sws_getCachedContext(d->sws, d->width, d->height, f, d->width, d->height, AV_PIX_FMT_YUV420P,
			d->sws_flags, NULL, NULL, NULL);
	sws_scale(d->sws, (const uint8_t *const *)src, stride, 0, d->height, fr->data, fr->linesize);
	fr->pts = d->pts++;
	fr->pict_type = d->force_key ? AV_PICTURE_TYPE_I : AV_PICTURE_TYPE_NONE;
	d->force_key = 0;
	if (avcodec_send_frame(d->ctx, fr) < 0) {
		d->error = 1;
		return NULL;
	}
	uint8_t *buf = NULL;
	int size = 0;
	while (avcodec_receive_packet(d->ctx, d->pkt) == 0) {
		buf = realloc(buf, size + d->pkt->size);
		memcpy(buf + size, d->pkt->data, d->pkt->size);
		size += d->pkt->size;
		d->key = (d->pkt->flags & AV_PKT_FLAG_KEY) != 0;
		av_packet_unref(d->pkt);
	}
	if (size == 0)
		return NULL;
	jbyteArray a = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, a, 0, size, (jbyte *)buf);
	free(buf);
	return a;
}

static jbyteArray decode(JNIEnv *env, dvp_t *d, jbyte *in, int len)
{
	d->pkt->data = av_malloc(len + AV_INPUT_BUFFER_PADDING_SIZE);
	memcpy(d->pkt->data, in, len);
	memset(d->pkt->data + len, 0, AV_INPUT_BUFFER_PADDING_SIZE);
	d->pkt->size = len;
	int r = avcodec_send_packet(d->ctx, d->pkt);
	av_freep(&d->pkt->data);
	d->pkt->size = 0;
	if (r < 0 && r != AVERROR(EAGAIN)) {
		d->error = 1;
		d->lost_frame = 1;
		return NULL;
	}
	if (avcodec_receive_frame(d->ctx, d->frame) < 0) {
		/* nothing to show: before the first key frame there is nothing to refer to */
		d->noref = !d->have_key;
		d->lost_frame = d->have_key;
		return (*env)->NewByteArray(env, 0);
	}
	AVFrame *fr = d->frame;
	d->key = fr->key_frame;
	d->have_key |= fr->key_frame;
	d->corrupted = (fr->flags & AV_FRAME_FLAG_CORRUPT) != 0 || fr->decode_error_flags != 0;
	d->sw = fr->width;
	d->sh = fr->height;
	d->ow = d->width > 0 && d->height > 0 ? d->width : fr->width;
	d->oh = d->width > 0 && d->height > 0 ? d->height : fr->height;
	enum AVPixelFormat f = pixfmt(d->pixfmt);
	int size = av_image_get_buffer_size(f, d->ow, d->oh, 1);
	uint8_t *dst[4];
	int stride[4];
	jbyteArray a = (*env)->NewByteArray(env, size);
	jbyte *out = (*env)->GetByteArrayElements(env, a, NULL);
	av_image_fill_arrays(dst, stride, (uint8_t *)out, f, d->ow, d->oh, 1);
	d->sws = sws_getCachedContext(d->sws, fr->width, fr->height, fr->format, d->ow, d->oh, f,
			d->sws_flags, NULL, NULL, NULL);
	if (d->sws)
		sws_scale(d->sws, (const uint8_t *const *)fr->data, fr->linesize, 0, fr->height, dst, stride);
	else
		d->error = 1;
	(*env)->ReleaseByteArrayElements(env, a, out, 0);
	av_frame_unref(fr);
	return d->error ? NULL : a;
}

JNIEXPORT jbyteArray JNICALL Java_com_smile_telephony_codec_video_Codec_process(JNIEnv *env, jobject o, jlong h,
		jbyteArray indata, jint len)
{
	if (h == 0 || indata == NULL)
		return NULL;
	dvp_t *d = H(h);
	d->error = d->corrupted = d->noref = d->lost_frame = 0;
	if (!d->ctx || len < 0 || len > (*env)->GetArrayLength(env, indata)) {
		d->error = 1;
		return NULL;
	}
	jbyte *in = (*env)->GetByteArrayElements(env, indata, NULL);
	jbyteArray a = d->encode ? encode(env, d, in, len) : decode(env, d, in, len);
	(*env)->ReleaseByteArrayElements(env, indata, in, JNI_ABORT);
	return a;
}

/* the next encoded frame is a key frame */
JNIEXPORT void JNICALL Java_com_smile_telephony_codec_video_Codec_setKey(JNIEnv *env, jobject o, jlong h)
{
	if (h != 0)
		H(h)->force_key = 1;
}

/* whether the last frame encoded or decoded was a key frame */
JNIEXPORT jboolean JNICALL Java_com_smile_telephony_codec_video_Codec_getKey(JNIEnv *env, jobject o, jlong h)
{
	return h != 0 && H(h)->key;
}

/* the last frame gave no picture although a key frame had been decoded */
JNIEXPORT jboolean JNICALL Java_com_smile_telephony_codec_video_Codec_isLostFrame(JNIEnv *env, jobject o, jlong h)
{
	return h != 0 && H(h)->lost_frame;
}

/* no key frame has been decoded yet */
JNIEXPORT jboolean JNICALL Java_com_smile_telephony_codec_video_Codec_isLostKey(JNIEnv *env, jobject o, jlong h)
{
	return h != 0 && !H(h)->encode && !H(h)->have_key;
}

JNIEXPORT jboolean JNICALL Java_com_smile_telephony_codec_video_Codec_isError(JNIEnv *env, jobject o, jlong h)
{
	return h != 0 && H(h)->error;
}

JNIEXPORT jboolean JNICALL Java_com_smile_telephony_codec_video_Codec_isCorruptedFrame(JNIEnv *env, jobject o, jlong h)
{
	return h != 0 && H(h)->corrupted;
}

/* the last frame gave no picture because nothing it refers to has been decoded */
JNIEXPORT jboolean JNICALL Java_com_smile_telephony_codec_video_Codec_isNoReference(JNIEnv *env, jobject o, jlong h)
{
	return h != 0 && H(h)->noref;
}
