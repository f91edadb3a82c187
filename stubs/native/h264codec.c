/*
 * Stand-in for the camera maker's missing native library libh264codec.so, written for
 * running the app off-device (JVM + Robolectric). Not the original code.
 *
 * aip.camera.codec.H264CodecJni: one libavcodec H.264 decoder per id. DecoderNal decodes one
 * Annex-B access unit and scales the picture with libswscale into the caller's width x height
 * RGB565 buffer (little-endian 16-bit pixels, stride width*2, as Bitmap.copyPixelsFromBuffer
 * expects). It returns the bytes written (> 0) when a picture came out, 0 when none, < 0 on error.
 */
#include <jni.h>
#include <pthread.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define MAX_DECODERS 8

static struct decoder {
    pthread_mutex_t lock;
    AVCodecContext *ctx;
    AVPacket *pkt;
    AVFrame *frame;
    struct SwsContext *sws;
} decoders[MAX_DECODERS] = {
    [0 ... MAX_DECODERS - 1] = { .lock = PTHREAD_MUTEX_INITIALIZER }
};

static struct decoder *get(jint id)
{
    return id >= 0 && id < MAX_DECODERS ? &decoders[id] : NULL;
}

static void release(struct decoder *d)
{
    avcodec_free_context(&d->ctx);
    av_packet_free(&d->pkt);
    av_frame_free(&d->frame);
    sws_freeContext(d->sws);
    d->sws = NULL;
}

JNIEXPORT jint JNICALL
Java_aip_camera_codec_H264CodecJni_InitDecoder(JNIEnv *env, jobject obj, jint id)
{
    struct decoder *d = get(id);
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
    int ret = -1;
    if (!d || !codec)
        return -1;
    pthread_mutex_lock(&d->lock);
    release(d); /* an id initialised again starts over */
    d->ctx = avcodec_alloc_context3(codec);
    d->pkt = av_packet_alloc();
    d->frame = av_frame_alloc();
    if (d->ctx && d->pkt && d->frame) {
        d->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY; /* a picture out for every access unit in */
        ret = avcodec_open2(d->ctx, codec, NULL) < 0 ? -1 : 0;
    }
    if (ret < 0)
        release(d);
    pthread_mutex_unlock(&d->lock);
    return ret;
}

JNIEXPORT jint JNICALL
Java_aip_camera_codec_H264CodecJni_UninitDecoder(JNIEnv *env, jobject obj, jint id)
{
    struct decoder *d = get(id);
    if (!d)
        return -1;
    pthread_mutex_lock(&d->lock);
    release(d);
    pthread_mutex_unlock(&d->lock);
    return 0;
}

/* Scales the frame in d->frame into out; returns the bytes written or -1. */
static int to_rgb565(JNIEnv *env, struct decoder *d, jbyteArray out, int w, int h)
{
    AVFrame *f = d->frame;
    uint8_t *dst[4] = { NULL };
    int dst_stride[4] = { w * 2 };
    d->sws = sws_getCachedContext(d->sws, f->width, f->height, f->format,
                                  w, h, AV_PIX_FMT_RGB565LE, SWS_BILINEAR, NULL, NULL, NULL);
    if (!d->sws)
        return -1;
    dst[0] = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    if (!dst[0])
        return -1;
    sws_scale(d->sws, (const uint8_t *const *)f->data, f->linesize, 0, f->height, dst, dst_stride);
    (*env)->ReleasePrimitiveArrayCritical(env, out, dst[0], 0);
    return w * h * 2;
}

JNIEXPORT jint JNICALL
Java_aip_camera_codec_H264CodecJni_DecoderNal(JNIEnv *env, jobject obj, jint id, jbyteArray in,
                                              jint insize, jbyteArray out, jint w, jint h)
{
    struct decoder *d = get(id);
    int ret = 0;
    if (!d || !in || !out || insize <= 0 || insize > (*env)->GetArrayLength(env, in)
        || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, out) < (jlong)w * h * 2)
        return -1;
    pthread_mutex_lock(&d->lock);
    if (!d->ctx || av_new_packet(d->pkt, insize) < 0) {
        pthread_mutex_unlock(&d->lock);
        return -1;
    }
    (*env)->GetByteArrayRegion(env, in, 0, insize, (jbyte *)d->pkt->data);
    if (avcodec_send_packet(d->ctx, d->pkt) >= 0) {
        while (ret >= 0 && avcodec_receive_frame(d->ctx, d->frame) == 0) {
            ret = to_rgb565(env, d, out, w, h);
            av_frame_unref(d->frame);
        }
    }
    av_packet_unref(d->pkt);
    pthread_mutex_unlock(&d->lock);
    return ret;
}
