/*
 * Stand-in for the native FAAC library that Faac.java loads as "faac": the real library can't be
 * had here, so encode() hands on to libavcodec's AAC encoder. It takes 16-bit PCM (channels
 * interleaved) and returns the whole block as AAC-LC frames, each behind its ADTS header.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>
#include <libavutil/log.h>

static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

typedef struct { unsigned char *data; size_t size, cap; } out_t;

static int append_packets(AVCodecContext *ctx, AVPacket *pkt, out_t *out, int rate_index) {
    int ret;
    while ((ret = avcodec_receive_packet(ctx, pkt)) == 0) {
        size_t len = pkt->size + 7;
        if (out->size + len > out->cap) {
            out->cap = (out->size + len) * 2;
            out->data = realloc(out->data, out->cap);
        }
        unsigned char *h = out->data + out->size;
        int ch = ctx->ch_layout.nb_channels;
        h[0] = 0xFF;
        h[1] = 0xF1;
        h[2] = (1 << 6) | (rate_index << 2) | (ch >> 2);
        h[3] = ((ch & 3) << 6) | (len >> 11);
        h[4] = (len >> 3) & 0xFF;
        h[5] = ((len & 7) << 5) | 0x1F;
        h[6] = 0xFC;
        memcpy(h + 7, pkt->data, pkt->size);
        out->size += len;
        av_packet_unref(pkt);
    }
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

JNIEXPORT jbyteArray JNICALL
Java_com_seltetec_tvsyncapi_utilities_avprocessor_Faac_encode(JNIEnv *env, jclass cls, jshortArray pcm, jint samplerate, jint channels) {
    int rate_index = -1;
    for (int i = 0; i < 13; i++) if (rates[i] == samplerate) rate_index = i;
    av_log_set_level(AV_LOG_ERROR);
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    if (rate_index < 0 || channels < 1 || channels > 7 || codec == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "unsupported AAC settings");
        return NULL;
    }
    AVCodecContext *ctx = avcodec_alloc_context3(codec);
    ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
    ctx->sample_rate = samplerate;
    ctx->bit_rate = 64000 * channels;
    ctx->profile = FF_PROFILE_AAC_LOW;
    av_channel_layout_default(&ctx->ch_layout, channels);
    AVFrame *frame = av_frame_alloc();
    AVPacket *pkt = av_packet_alloc();
    out_t out = {NULL, 0, 0};
    int ret = avcodec_open2(ctx, codec, NULL);
    if (ret >= 0) {
        frame->nb_samples = ctx->frame_size;
        frame->format = ctx->sample_fmt;
        av_channel_layout_copy(&frame->ch_layout, &ctx->ch_layout);
        ret = av_frame_get_buffer(frame, 0);
    }
    jsize count = (*env)->GetArrayLength(env, pcm);
    jshort *samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    int total = count / channels;
    for (int pos = 0; ret >= 0 && pos < total; pos += ctx->frame_size) {
        ret = av_frame_make_writable(frame);
        for (int c = 0; ret >= 0 && c < channels; c++) {
            float *plane = (float *) frame->data[c];
            for (int i = 0; i < ctx->frame_size; i++)
                plane[i] = pos + i < total ? samples[(pos + i) * channels + c] / 32768.0f : 0.0f;
        }
        frame->pts = pos;
        if (ret >= 0) ret = avcodec_send_frame(ctx, frame);
        if (ret >= 0) ret = append_packets(ctx, pkt, &out, rate_index);
    }
    (*env)->ReleaseShortArrayElements(env, pcm, samples, JNI_ABORT);
    if (ret >= 0) ret = avcodec_send_frame(ctx, NULL);
    if (ret >= 0) ret = append_packets(ctx, pkt, &out, rate_index);
    av_packet_free(&pkt);
    av_frame_free(&frame);
    avcodec_free_context(&ctx);
    jbyteArray result = NULL;
    if (ret < 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "AAC encoding failed");
    } else {
        result = (*env)->NewByteArray(env, out.size);
        (*env)->SetByteArrayRegion(env, result, 0, out.size, (jbyte *) out.data);
    }
    free(out.data);
    return result;
}
