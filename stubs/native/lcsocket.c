/*
 * Stand-in for the camera maker's missing native library libh264codec.so, written for
 * running the app off-device (JVM + Robolectric). Not the original code.
 *
 * aip.camera.codec.lcSocketJni: plain IPv4 TCP sockets for the talk channel (AipcSendAudio).
 * Sends never raise SIGPIPE; recvData does not wait, so the caller's polling loop can stop.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>

#define CONNECT_TIMEOUT_MS 5000

JNIEXPORT jint JNICALL
Java_aip_camera_codec_lcSocketJni_createSocket(JNIEnv *env, jobject obj)
{
    return socket(AF_INET, SOCK_STREAM, 0);
}

/* Connects to host:port, waiting at most CONNECT_TIMEOUT_MS; 0 on success, -1 on failure. */
JNIEXPORT jint JNICALL
Java_aip_camera_codec_lcSocketJni_connectSrv(JNIEnv *env, jobject obj, jint fd, jstring host,
                                             jint port)
{
    struct addrinfo hints = { .ai_family = AF_INET, .ai_socktype = SOCK_STREAM }, *ai;
    char service[16];
    int ret = -1, err = 0, flags;
    socklen_t len = sizeof err;
    if (!host)
        return -1;
    const char *name = (*env)->GetStringUTFChars(env, host, NULL);
    snprintf(service, sizeof service, "%d", (int)port);
    if (getaddrinfo(name, service, &hints, &ai) == 0) {
        flags = fcntl(fd, F_GETFL);
        fcntl(fd, F_SETFL, flags | O_NONBLOCK);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
            ret = 0;
        } else if (errno == EINPROGRESS) {
            struct pollfd p = { .fd = fd, .events = POLLOUT };
            if (poll(&p, 1, CONNECT_TIMEOUT_MS) == 1
                && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0)
                ret = 0;
        }
        fcntl(fd, F_SETFL, flags);
        freeaddrinfo(ai);
    }
    (*env)->ReleaseStringUTFChars(env, host, name);
    return ret;
}

/* Sends up to len bytes of the string without waiting; returns the bytes sent or -1. */
JNIEXPORT jint JNICALL
Java_aip_camera_codec_lcSocketJni_sndStringNoBlock(JNIEnv *env, jobject obj, jint fd, jstring s,
                                                   jint len)
{
    if (!s)
        return -1;
    const char *str = (*env)->GetStringUTFChars(env, s, NULL);
    size_t n = strlen(str);
    if (len >= 0 && (size_t)len < n)
        n = len;
    ssize_t ret = send(fd, str, n, MSG_DONTWAIT | MSG_NOSIGNAL);
    (*env)->ReleaseStringUTFChars(env, s, str);
    return ret;
}

/* Sends len bytes of data as ordinary stream data, waiting until all went; bytes sent or -1. */
JNIEXPORT jint JNICALL
Java_aip_camera_codec_lcSocketJni_sndOOB(JNIEnv *env, jobject obj, jint fd, jbyteArray data,
                                         jint len)
{
    if (!data || len < 0 || len > (*env)->GetArrayLength(env, data))
        return -1;
    jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
    int sent = 0;
    while (sent < len) {
        ssize_t r = send(fd, buf + sent, len - sent, MSG_NOSIGNAL);
        if (r < 0 && errno == EINTR)
            continue;
        if (r <= 0)
            break;
        sent += r;
    }
    (*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
    return sent == len ? sent : -1;
}

/* Reads what has arrived, up to len bytes; 0 when nothing yet, -1 when closed or on error. */
JNIEXPORT jint JNICALL
Java_aip_camera_codec_lcSocketJni_recvData(JNIEnv *env, jobject obj, jint fd, jbyteArray buf,
                                           jint len)
{
    char tmp[8192];
    if (!buf || len <= 0)
        return -1;
    if (len > (*env)->GetArrayLength(env, buf))
        len = (*env)->GetArrayLength(env, buf);
    if (len > (jint)sizeof tmp)
        len = sizeof tmp;
    ssize_t r = recv(fd, tmp, len, MSG_DONTWAIT);
    if (r > 0)
        (*env)->SetByteArrayRegion(env, buf, 0, r, (jbyte *)tmp);
    else if (r < 0 && (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR))
        return 0;
    else
        return -1;
    return r;
}

JNIEXPORT jint JNICALL
Java_aip_camera_codec_lcSocketJni_closeSocket(JNIEnv *env, jobject obj, jint fd)
{
    return fd < 0 ? -1 : close(fd);
}
