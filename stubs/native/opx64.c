/*
 * Stand-in for the product's native Opus library "opx64", which cannot be had.
 * Implemented on Debian's libopus (<opus/opus.h>) and built by the project's
 * Maven build as libopx64.so.
 *
 * Java side: the public static natives of
 * org.jitsi.impl.neomedia.codec.audio.opus.Opus, each mapped to one libopus call.
 *
 * Conventions (as Opus.encode2/decode2 use them):
 *  - a handle is a jlong pointer to a small struct holding the libopus state and
 *    its channel count (libopus has no request that reports the channel count,
 *    and it is needed to keep array accesses in bounds); 0 means none;
 *  - PCM is signed 16-bit in a byte[] in native (little-endian) byte order,
 *    offsets are byte offsets, and the sample counts encode/decode take and
 *    decode returns count 16-bit values over all channels (= samples per
 *    channel for mono, the only layout the Java side sets up);
 *  - libopus error codes are returned as they are; out-of-range offsets or
 *    lengths give OPUS_BAD_ARG. Nothing is ever written past a Java array.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

#define J(name) Java_org_jitsi_impl_neomedia_codec_audio_opus_Opus_##name
#define MAX_FRAME 5760              /* 120 ms at 48 kHz, per channel */
#define MAX_PACKET 4000

typedef struct { void *st; int ch; } Handle;
#define ST(h) (((Handle *)(intptr_t)(h))->st)
#define CH(h) (((Handle *)(intptr_t)(h))->ch)

/* true if [off, off+len) lies inside array a */
static int inside(JNIEnv *e, jbyteArray a, jint off, jint len)
{
    return a != NULL && off >= 0 && len >= 0
        && (jlong)off + len <= (*e)->GetArrayLength(e, a);
}

static jlong wrap(void *st, int ch)
{
    Handle *h;
    if (st == NULL) return 0;
    if ((h = malloc(sizeof *h)) == NULL) return 0;
    h->st = st;
    h->ch = ch;
    return (jlong)(intptr_t)h;
}

/* ---- encoder ---- */

JNIEXPORT jint JNICALL J(encoder_1get_1size)(JNIEnv *e, jclass c, jint channels)
{
    return opus_encoder_get_size(channels);
}

JNIEXPORT jlong JNICALL J(encoder_1create)(JNIEnv *e, jclass c, jint fs, jint channels)
{
    int err;
    OpusEncoder *st = opus_encoder_create(fs, channels, OPUS_APPLICATION_VOIP, &err);
    jlong h = wrap(err == OPUS_OK ? st : NULL, channels);
    if (h == 0 && st != NULL) opus_encoder_destroy(st);
    return h;
}

JNIEXPORT void JNICALL J(encoder_1destroy)(JNIEnv *e, jclass c, jlong h)
{
    if (h == 0) return;
    opus_encoder_destroy(ST(h));
    free((Handle *)(intptr_t)h);
}

#define ENC_SET(jname, REQ) \
JNIEXPORT jint JNICALL J(jname)(JNIEnv *e, jclass c, jlong h, jint v) \
{ return h ? opus_encoder_ctl(ST(h), REQ(v)) : OPUS_BAD_ARG; }

#define ENC_GET(jname, REQ) \
JNIEXPORT jint JNICALL J(jname)(JNIEnv *e, jclass c, jlong h) \
{ opus_int32 v; int r; if (!h) return OPUS_BAD_ARG; \
  r = opus_encoder_ctl(ST(h), REQ(&v)); return r == OPUS_OK ? v : r; }

ENC_SET(encoder_1set_1bitrate,          OPUS_SET_BITRATE)
ENC_GET(encoder_1get_1bitrate,          OPUS_GET_BITRATE)
ENC_SET(encoder_1set_1bandwidth,        OPUS_SET_BANDWIDTH)
ENC_GET(encoder_1get_1bandwidth,        OPUS_GET_BANDWIDTH)
ENC_SET(encoder_1set_1vbr,              OPUS_SET_VBR)
ENC_GET(encoder_1get_1vbr,              OPUS_GET_VBR)
ENC_SET(encoder_1set_1vbr_1constraint,  OPUS_SET_VBR_CONSTRAINT)
ENC_GET(encoder_1get_1vbr_1constraint,  OPUS_GET_VBR_CONSTRAINT)
ENC_SET(encoder_1set_1complexity,       OPUS_SET_COMPLEXITY)
ENC_SET(encoder_1set_1inband_1fec,      OPUS_SET_INBAND_FEC)
ENC_SET(encoder_1set_1force_1channels,  OPUS_SET_FORCE_CHANNELS)
ENC_SET(encoder_1set_1dtx,              OPUS_SET_DTX)
ENC_GET(encoder_1get_1dtx,              OPUS_GET_DTX)
ENC_SET(encoder_1set_1packet_1loss_1perc, OPUS_SET_PACKET_LOSS_PERC)
ENC_SET(encoder_1set_1max_1bandwidth,   OPUS_SET_MAX_BANDWIDTH)

/* length: 16-bit values in pcmdata from pcmoffset (bytes), all channels.
 * Returns the packet size in bytes, written to out[0..]. */
JNIEXPORT jint JNICALL J(encode)(JNIEnv *e, jclass c, jlong h, jbyteArray pcm,
                                 jint pcmoffset, jint length, jbyteArray out, jint maxDataBytes)
{
    opus_int16 in[MAX_FRAME * 2];
    unsigned char pkt[MAX_PACKET];
    int ch, frame, max, n;

    if (h == 0 || out == NULL) return OPUS_BAD_ARG;
    ch = CH(h);
    frame = length / ch;
    if (length <= 0 || frame > MAX_FRAME || !inside(e, pcm, pcmoffset, frame * ch * 2))
        return OPUS_BAD_ARG;
    max = (*e)->GetArrayLength(e, out);
    if (maxDataBytes < max) max = maxDataBytes;
    if (max > MAX_PACKET) max = MAX_PACKET;
    if (max <= 0) return OPUS_BUFFER_TOO_SMALL;

    (*e)->GetByteArrayRegion(e, pcm, pcmoffset, frame * ch * 2, (jbyte *)in);
    n = opus_encode(ST(h), in, frame, pkt, max);
    if (n > 0) (*e)->SetByteArrayRegion(e, out, 0, n, (const jbyte *)pkt);
    return n;
}

/* ---- decoder ---- */

JNIEXPORT jint JNICALL J(decoder_1get_1size)(JNIEnv *e, jclass c, jint channels)
{
    return opus_decoder_get_size(channels);
}

JNIEXPORT jlong JNICALL J(decoder_1create)(JNIEnv *e, jclass c, jint fs, jint channels)
{
    int err;
    OpusDecoder *st = opus_decoder_create(fs, channels, &err);
    jlong h = wrap(err == OPUS_OK ? st : NULL, channels);
    if (h == 0 && st != NULL) opus_decoder_destroy(st);
    return h;
}

JNIEXPORT void JNICALL J(decoder_1destroy)(JNIEnv *e, jclass c, jlong h)
{
    if (h == 0) return;
    opus_decoder_destroy(ST(h));
    free((Handle *)(intptr_t)h);
}

/* Decodes data[off..off+len) (len 0 or data null: packet loss concealment) into
 * out[0..]. frameSize: room wanted, in 16-bit values over all channels; it is
 * cut to what out can hold. Returns the 16-bit values written (all channels). */
JNIEXPORT jint JNICALL J(decode)(JNIEnv *e, jclass c, jlong h, jbyteArray data, jint off,
                                 jint len, jbyteArray out, jint frameSize, jint fec_decode)
{
    opus_int16 pcm[MAX_FRAME * 2];
    jbyte *p = NULL;
    int ch, cap, fs, n;

    if (h == 0 || out == NULL || frameSize <= 0) return OPUS_BAD_ARG;
    ch = CH(h);
    cap = (*e)->GetArrayLength(e, out) / (2 * ch);   /* samples per channel that fit */
    fs = frameSize / ch;
    if (fs > cap) fs = cap;
    if (fs > MAX_FRAME) fs = MAX_FRAME;
    if (fs <= 0) return OPUS_BUFFER_TOO_SMALL;

    if (data != NULL && len > 0) {
        if (!inside(e, data, off, len)) return OPUS_BAD_ARG;
        if ((p = (*e)->GetByteArrayElements(e, data, NULL)) == NULL) return OPUS_ALLOC_FAIL;
    }
    n = opus_decode(ST(h), p ? (const unsigned char *)p + off : NULL, p ? len : 0,
                    pcm, fs, fec_decode);
    if (p) (*e)->ReleaseByteArrayElements(e, data, p, JNI_ABORT);
    if (n <= 0) return n;
    (*e)->SetByteArrayRegion(e, out, 0, n * ch * 2, (const jbyte *)pcm);
    return n * ch;
}

/* ---- packet inspection ---- */

JNIEXPORT jint JNICALL J(packet_1get_1bandwidth)(JNIEnv *e, jclass c, jbyteArray data, jint off)
{
    jbyte b;
    if (!inside(e, data, off, 1)) return OPUS_BAD_ARG;
    (*e)->GetByteArrayRegion(e, data, off, 1, &b);
    return opus_packet_get_bandwidth((const unsigned char *)&b);
}

JNIEXPORT jint JNICALL J(packet_1get_1nb_1channels)(JNIEnv *e, jclass c, jbyteArray data, jint off)
{
    jbyte b;
    if (!inside(e, data, off, 1)) return OPUS_BAD_ARG;
    (*e)->GetByteArrayRegion(e, data, off, 1, &b);
    return opus_packet_get_nb_channels((const unsigned char *)&b);
}

JNIEXPORT jint JNICALL J(packet_1get_1nb_1frames)(JNIEnv *e, jclass c, jbyteArray data,
                                                  jint off, jint len)
{
    jbyte *p;
    int n;
    if (len <= 0 || !inside(e, data, off, len)) return OPUS_BAD_ARG;
    if ((p = (*e)->GetByteArrayElements(e, data, NULL)) == NULL) return OPUS_ALLOC_FAIL;
    n = opus_packet_get_nb_frames((const unsigned char *)p + off, len);
    (*e)->ReleaseByteArrayElements(e, data, p, JNI_ABORT);
    return n;
}

/* Samples per channel the packet decodes to. */
JNIEXPORT jint JNICALL J(decoder_1get_1nb_1samples)(JNIEnv *e, jclass c, jlong h,
                                                    jbyteArray data, jint off, jint len)
{
    jbyte *p;
    int n;
    if (h == 0 || len <= 0 || !inside(e, data, off, len)) return OPUS_BAD_ARG;
    if ((p = (*e)->GetByteArrayElements(e, data, NULL)) == NULL) return OPUS_ALLOC_FAIL;
    n = opus_decoder_get_nb_samples(ST(h), (const unsigned char *)p + off, len);
    (*e)->ReleaseByteArrayElements(e, data, p, JNI_ABORT);
    return n;
}
