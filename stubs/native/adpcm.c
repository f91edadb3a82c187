/*
 * Stand-in for the camera maker's missing native library libh264codec.so, written for
 * running the app off-device (JVM + Robolectric). Not the original code.
 *
 * aip.camera.codec.AipcAudioJni: IMA ADPCM, 8 kHz mono 16-bit. A block is 164 bytes for 320
 * samples: a 4-byte header (predictor as 16-bit little-endian, step index, a zero byte) giving
 * the decoder state before the first sample, then 160 bytes of 4-bit codes, low nibble first.
 * A shorter last block of n bytes holds (n - 4) * 2 samples.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define BLOCK_SAMPLES 320
#define BLOCK_BYTES (4 + BLOCK_SAMPLES / 2)

static const int index_table[16] = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
static const int step_table[89] = {
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60,
    66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371,
    408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878,
    2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845,
    8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086,
    29794, 32767
};

/* Applies one 4-bit code to the state (predictor, index); returns the new sample. */
static int step(int code, int *pred, int *index)
{
    int s = step_table[*index];
    int diff = s >> 3;
    if (code & 4) diff += s;
    if (code & 2) diff += s >> 1;
    if (code & 1) diff += s >> 2;
    *pred += code & 8 ? -diff : diff;
    *pred = *pred > 32767 ? 32767 : *pred < -32768 ? -32768 : *pred;
    *index += index_table[code];
    *index = *index < 0 ? 0 : *index > 88 ? 88 : *index;
    return *pred;
}

/* Encodes n samples (n <= 320) into one block; returns its size in bytes. */
static int encode_block(const int16_t *pcm, int n, uint8_t *out)
{
    int pred = pcm[0], index = 0;
    while (n > 1 && index < 88 && step_table[index] < abs(pcm[1] - pcm[0]))
        index++; /* start with a step that fits the first change */
    out[0] = pred & 0xff;
    out[1] = (pred >> 8) & 0xff;
    out[2] = index;
    out[3] = 0;
    for (int i = 0; i < n; i++) {
        int diff = pcm[i] - pred, s = step_table[index], code = 0;
        if (diff < 0) { code = 8; diff = -diff; }
        if (diff >= s) { code |= 4; diff -= s; }
        if (diff >= s >> 1) { code |= 2; diff -= s >> 1; }
        if (diff >= s >> 2) code |= 1;
        step(code, &pred, &index);
        if (i & 1) out[4 + i / 2] |= code << 4;
        else out[4 + i / 2] = code;
    }
    return 4 + (n + 1) / 2;
}

/* Decodes one block of n bytes (4 < n <= 164) into (n - 4) * 2 samples; returns the count. */
static int decode_block(const uint8_t *in, int n, int16_t *pcm)
{
    int pred = (int16_t)(in[0] | in[1] << 8), index = in[2] > 88 ? 88 : in[2];
    int samples = (n - 4) * 2;
    for (int i = 0; i < samples; i++)
        pcm[i] = step(in[4 + i / 2] >> (i & 1 ? 4 : 0) & 15, &pred, &index);
    return samples;
}

/* byte[] of 16-bit little-endian PCM in, ADPCM out; returns the bytes written. */
JNIEXPORT jint JNICALL
Java_aip_camera_codec_AipcAudioJni_pcmToAdpcm22(JNIEnv *env, jobject obj, jbyteArray in,
                                                jbyteArray out, jint inBytes)
{
    int samples = inBytes / 2, outCap, written = 0;
    if (!in || !out || inBytes < 0 || inBytes > (*env)->GetArrayLength(env, in))
        return -1;
    outCap = (*env)->GetArrayLength(env, out);
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    int16_t pcm[BLOCK_SAMPLES];
    for (int i = 0; i < samples; i += BLOCK_SAMPLES) {
        int n = samples - i < BLOCK_SAMPLES ? samples - i : BLOCK_SAMPLES;
        if (written + 4 + (n + 1) / 2 > outCap)
            break;
        for (int k = 0; k < n; k++) {
            const uint8_t *b = (const uint8_t *)src + 2 * (i + k);
            pcm[k] = (int16_t)(b[0] | b[1] << 8);
        }
        written += encode_block(pcm, n, (uint8_t *)dst + written);
    }
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return written;
}

/* ADPCM blocks in, short[] samples out; returns the samples written. */
JNIEXPORT jint JNICALL
Java_aip_camera_codec_AipcAudioJni_AdpcmTopcm2(JNIEnv *env, jobject obj, jbyteArray in,
                                               jshortArray out, jint inLen)
{
    int outCap, written = 0;
    if (!in || !out || inLen < 0 || inLen > (*env)->GetArrayLength(env, in))
        return -1;
    outCap = (*env)->GetArrayLength(env, out);
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jshort *dst = (*env)->GetShortArrayElements(env, out, NULL);
    for (int i = 0; inLen - i > 4; i += BLOCK_BYTES) {
        int n = inLen - i < BLOCK_BYTES ? inLen - i : BLOCK_BYTES;
        if (written + (n - 4) * 2 > outCap)
            break;
        written += decode_block((const uint8_t *)src + i, n, dst + written);
    }
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, out, dst, 0);
    return written;
}
