/*
 * Stand-in for the product's native media library "mediaenchx64", which cannot be had.
 * It implements the natives declared in quarivia/Mediaench.java on Debian's libraries:
 * speexdsp (echo canceller and preprocessor) and ALSA (capture and playback).
 * The project's Maven build compiles it as libmediaenchx64.so.
 *
 * Every function takes an int handle that picks an entry of a small static table.
 * The Java side makes all calls under one lock, so this file does no locking of its own.
 * Audio in the byte arrays is 16-bit signed little-endian PCM, interleaved when there are
 * several channels.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <alsa/asoundlib.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>

#define MAXH 16
#define VERSION 4 /* Mediaench.loadLibrary marks the library functional when this is >= 2 */

typedef struct {
	char name[128];
	int rate, channels;
	snd_pcm_t *pcm;
	int lastFrames; /* frames in the last written packet (playback) */
} Dev;

typedef struct {
	int used, loglevel;
	SpeexEchoState *echo;
	SpeexPreprocessState *pre;
	int frame, mics, speakers;
	spx_int16_t *rec, *play, *out;
	Dev cap, pb;
} State;

static State st[MAXH];

static State *get(int h)
{
	if (h < 0 || h >= MAXH) return NULL;
	st[h].used = 1;
	return &st[h];
}

static void logerr(State *s, const char *what, int err)
{
	if (s->loglevel >= 4) fprintf(stderr, "mediaenchx64: %s: %s\n", what, snd_strerror(err));
}

static void devClose(Dev *d)
{
	if (d->pcm) { snd_pcm_close(d->pcm); d->pcm = NULL; }
}

static void speexFree(State *s)
{
	if (s->pre) speex_preprocess_state_destroy(s->pre);
	if (s->echo) speex_echo_state_destroy(s->echo);
	free(s->rec); free(s->play); free(s->out);
	s->pre = NULL; s->echo = NULL; s->rec = s->play = s->out = NULL;
	s->frame = 0;
}

static void freeAll(State *s)
{
	speexFree(s);
	devClose(&s->cap);
	devClose(&s->pb);
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GInit(JNIEnv *env, jclass c, jint handle, jint loglevel)
{
	State *s = get(handle);
	if (!s) return -1;
	freeAll(s);
	memset(s, 0, sizeof(*s));
	s->used = 1;
	s->loglevel = loglevel;
	return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GDestroy(JNIEnv *env, jclass c, jint handle)
{
	if (handle < 0 || handle >= MAXH) return -1;
	freeAll(&st[handle]);
	memset(&st[handle], 0, sizeof(st[handle]));
	return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GetVersion(JNIEnv *env, jclass c, jint handle)
{
	return VERSION;
}

/* Echo canceller for frame_size samples per channel, channelCount microphones and channelCount2
 * speakers, with the noise-suppressing preprocessor on a single microphone. The speex codec
 * arguments (fSpeexCodecBps, complexity, Bitrate) are accepted and not used: the processing
 * call carries PCM only. */
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GMizuSpeexInit(JNIEnv *env, jclass c, jint handle,
	jint frame_size, jint filter_length, jint sampleRate, jint channelCount, jint channelCount2,
	jfloat fSpeexCodecBps, jint complexity, jint Bitrate)
{
	State *s = get(handle);
	if (!s) return -1;
	speexFree(s);
	if (frame_size <= 0 || sampleRate <= 0) return -2;
	if (channelCount < 1) channelCount = 1;
	if (channelCount2 < 1) channelCount2 = 1;
	if (filter_length < frame_size) filter_length = frame_size * 10;
	s->echo = speex_echo_state_init_mc(frame_size, filter_length, channelCount, channelCount2);
	if (!s->echo) return -3;
	speex_echo_ctl(s->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &sampleRate);
	if (channelCount == 1) {
		s->pre = speex_preprocess_state_init(frame_size, sampleRate);
		speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_ECHO_STATE, s->echo);
	}
	s->frame = frame_size; s->mics = channelCount; s->speakers = channelCount2;
	s->rec = malloc(sizeof(spx_int16_t) * frame_size * channelCount);
	s->out = malloc(sizeof(spx_int16_t) * frame_size * channelCount);
	s->play = malloc(sizeof(spx_int16_t) * frame_size * channelCount2);
	if (!s->rec || !s->out || !s->play) { speexFree(s); return -4; }
	return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GMizuSpeexDestroy(JNIEnv *env, jclass c, jint handle)
{
	State *s = get(handle);
	if (!s) return -1;
	speexFree(s);
	return 1;
}

static void toPcm(const jbyte *b, spx_int16_t *p, int n)
{
	for (int i = 0; i < n; i++) p[i] = (spx_int16_t)((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
}

static void fromPcm(const spx_int16_t *p, jbyte *b, int n)
{
	for (int i = 0; i < n; i++) { b[2 * i] = (jbyte)(p[i] & 0xff); b[2 * i + 1] = (jbyte)(p[i] >> 8); }
}

/* mic_buf at recOffset holds one captured microphone frame, out at decOffset the frame of
 * decoded far-end audio sent to the speaker at the same time. The microphone frame is replaced
 * in place by its echo-cancelled (and, for one microphone, denoised) version.
 * Returns the bytes written to mic_buf, <= 0 on error. */
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GMizuSpeexProcess(JNIEnv *env, jclass c, jint handle,
	jbyteArray mic_buf, jint recOffset, jbyteArray out, jint decOffset)
{
	State *s = get(handle);
	if (!s || !s->echo || !mic_buf || !out) return -1;
	int nr = s->frame * s->mics, np = s->frame * s->speakers;
	if (recOffset < 0 || decOffset < 0
		|| (*env)->GetArrayLength(env, mic_buf) - recOffset < 2 * nr
		|| (*env)->GetArrayLength(env, out) - decOffset < 2 * np) return -2;
	jbyte *b = (*env)->GetPrimitiveArrayCritical(env, mic_buf, NULL);
	if (!b) return -3;
	toPcm(b + recOffset, s->rec, nr);
	(*env)->ReleasePrimitiveArrayCritical(env, mic_buf, b, JNI_ABORT);
	b = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
	if (!b) return -3;
	toPcm(b + decOffset, s->play, np);
	(*env)->ReleasePrimitiveArrayCritical(env, out, b, JNI_ABORT);
	speex_echo_cancellation(s->echo, s->rec, s->play, s->out);
	if (s->pre) speex_preprocess_run(s->pre, s->out);
	b = (*env)->GetPrimitiveArrayCritical(env, mic_buf, NULL);
	if (!b) return -3;
	fromPcm(s->out, b + recOffset, nr);
	(*env)->ReleasePrimitiveArrayCritical(env, mic_buf, b, 0);
	return 2 * nr;
}

/* Reads the system playback volume: the percentage of the default mixer's "Master" control
 * (or of its first control with a playback volume), 0 when it is muted, -1 without a mixer. */
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioCheckVolume(JNIEnv *env, jclass c, jint handle)
{
	snd_mixer_t *m;
	snd_mixer_elem_t *e, *pick = NULL;
	long min, max, vol;
	int sw = 1, r = -1;
	if (snd_mixer_open(&m, 0) < 0) return -1;
	if (snd_mixer_attach(m, "default") < 0 || snd_mixer_selem_register(m, NULL, NULL) < 0
		|| snd_mixer_load(m) < 0) { snd_mixer_close(m); return -1; }
	for (e = snd_mixer_first_elem(m); e; e = snd_mixer_elem_next(e)) {
		if (!snd_mixer_selem_has_playback_volume(e)) continue;
		if (!pick || !strcmp(snd_mixer_selem_get_name(e), "Master")) pick = e;
	}
	if (pick) {
		snd_mixer_selem_get_playback_volume_range(pick, &min, &max);
		snd_mixer_selem_get_playback_volume(pick, SND_MIXER_SCHN_FRONT_LEFT, &vol);
		if (snd_mixer_selem_has_playback_switch(pick))
			snd_mixer_selem_get_playback_switch(pick, SND_MIXER_SCHN_FRONT_LEFT, &sw);
		r = !sw ? 0 : max > min ? (int)((vol - min) * 100 / (max - min)) : 100;
	}
	snd_mixer_close(m);
	return r;
}

static jint devInit(JNIEnv *env, Dev *d, jbyteArray devName, jint len, jint rate, jint channels)
{
	int n = devName ? (*env)->GetArrayLength(env, devName) : 0;
	if (len < n) n = len < 0 ? 0 : len;
	if (n > (int)sizeof(d->name) - 1) n = sizeof(d->name) - 1;
	if (n > 0) (*env)->GetByteArrayRegion(env, devName, 0, n, (jbyte *)d->name);
	d->name[n] = 0;
	n = strlen(d->name);
	while (n > 0 && d->name[n - 1] == ' ') d->name[--n] = 0;
	if (!d->name[0]) strcpy(d->name, "default");
	d->rate = rate > 0 ? rate : 8000;
	d->channels = channels > 0 ? channels : 1;
	return 1;
}

static jint devOpen(State *s, Dev *d, snd_pcm_stream_t dir, unsigned latency)
{
	int err;
	devClose(d);
	if (!d->name[0]) return -1;
	if ((err = snd_pcm_open(&d->pcm, d->name, dir, 0)) < 0) { d->pcm = NULL; logerr(s, d->name, err); return err; }
	if ((err = snd_pcm_set_params(d->pcm, SND_PCM_FORMAT_S16_LE, SND_PCM_ACCESS_RW_INTERLEAVED,
		d->channels, d->rate, 1, latency)) < 0) { logerr(s, d->name, err); devClose(d); return err; }
	d->lastFrames = 0;
	return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecInit(JNIEnv *env, jclass c, jint handle,
	jbyteArray devName, jint devNameLen, jint iRate, jint iChannels)
{
	State *s = get(handle);
	return s ? devInit(env, &s->cap, devName, devNameLen, iRate, iChannels) : -1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecOpen(JNIEnv *env, jclass c, jint handle)
{
	State *s = get(handle);
	return s ? devOpen(s, &s->cap, SND_PCM_STREAM_CAPTURE, 100000) : -1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecClose(JNIEnv *env, jclass c, jint handle)
{
	State *s = get(handle);
	if (!s) return -1;
	devClose(&s->cap);
	return 1;
}

/* Reads iLen bytes (whole frames) into buffer at iOffset; returns the bytes read. */
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioRecRead(JNIEnv *env, jclass c, jint handle,
	jbyteArray buffer, jint iOffset, jint iLen)
{
	State *s = get(handle);
	if (!s || !s->cap.pcm || !buffer) return -1;
	int fb = 2 * s->cap.channels;
	if (iOffset < 0 || iLen < fb || (*env)->GetArrayLength(env, buffer) - iOffset < iLen) return -2;
	snd_pcm_uframes_t frames = iLen / fb;
	jbyte *tmp = malloc(frames * fb);
	if (!tmp) return -3;
	snd_pcm_sframes_t r = snd_pcm_readi(s->cap.pcm, tmp, frames);
	if (r < 0 && snd_pcm_recover(s->cap.pcm, (int)r, 1) == 0) r = snd_pcm_readi(s->cap.pcm, tmp, frames);
	if (r > 0) (*env)->SetByteArrayRegion(env, buffer, iOffset, (jsize)(r * fb), tmp);
	else logerr(s, "capture read", (int)r);
	free(tmp);
	return r > 0 ? (jint)(r * fb) : (jint)r;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayInit(JNIEnv *env, jclass c, jint handle,
	jbyteArray devName, jint devNameLen, jint iRate, jint iChannels)
{
	State *s = get(handle);
	return s ? devInit(env, &s->pb, devName, devNameLen, iRate, iChannels) : -1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayOpen(JNIEnv *env, jclass c, jint handle)
{
	State *s = get(handle);
	return s ? devOpen(s, &s->pb, SND_PCM_STREAM_PLAYBACK, 200000) : -1;
}

JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayClose(JNIEnv *env, jclass c, jint handle)
{
	State *s = get(handle);
	if (!s) return -1;
	devClose(&s->pb);
	return 1;
}

/* Writes the first iLen bytes (whole frames) of buffer; returns the bytes written. */
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayWrite(JNIEnv *env, jclass c, jint handle,
	jbyteArray buffer, jint iLen)
{
	State *s = get(handle);
	if (!s || !s->pb.pcm || !buffer) return -1;
	int fb = 2 * s->pb.channels;
	if (iLen < fb || (*env)->GetArrayLength(env, buffer) < iLen) return -2;
	snd_pcm_uframes_t frames = iLen / fb;
	jbyte *tmp = malloc(frames * fb);
	if (!tmp) return -3;
	(*env)->GetByteArrayRegion(env, buffer, 0, (jsize)(frames * fb), tmp);
	snd_pcm_sframes_t r = snd_pcm_writei(s->pb.pcm, tmp, frames);
	if (r < 0 && snd_pcm_recover(s->pb.pcm, (int)r, 1) == 0) r = snd_pcm_writei(s->pb.pcm, tmp, frames);
	free(tmp);
	if (r <= 0) { logerr(s, "playback write", (int)r); return (jint)r; }
	s->pb.lastFrames = (int)frames;
	return (jint)(r * fb);
}

/* Packets still queued for playback: the device's delay counted in packets of the size last
 * written (rounded up); 0 when nothing is queued, -1 when playback is not open. */
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_GAudioPlayGetQueue(JNIEnv *env, jclass c, jint handle)
{
	State *s = get(handle);
	snd_pcm_sframes_t delay = 0;
	if (!s || !s->pb.pcm) return -1;
	if (snd_pcm_delay(s->pb.pcm, &delay) < 0 || delay <= 0 || s->pb.lastFrames <= 0) return 0;
	return (jint)((delay + s->pb.lastFrames - 1) / s->pb.lastFrames);
}
