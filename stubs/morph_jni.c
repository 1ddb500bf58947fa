/*
 * Stand-in for libmorph_jni, the native tunnel runtime behind com.privelio.v2.MorphFfi.
 * It holds one tunnel's state in memory: dialWg takes the client address and MTU from the config
 * JSON, attachWgTun checks that the TUN descriptor is open, stopWgTunnel forgets the tunnel. It
 * moves no packets.
 */
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "com_privelio_v2_MorphFfi.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char client_ip[64];
static int mtu;
static char last_error[256];

static void set_error(const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    vsnprintf(last_error, sizeof last_error, fmt, args);
    va_end(args);
}

static const char *skip_space(const char *p) {
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    return p;
}

/* The text after `"key":` in json, or NULL when json has no such key. */
static const char *json_value(const char *json, const char *key) {
    size_t n = strlen(key);
    for (const char *p = strstr(json, key); p; p = strstr(p + 1, key)) {
        if (p == json || p[-1] != '"' || p[n] != '"') continue;
        const char *v = skip_space(p + n + 1);
        if (*v == ':') return skip_space(v + 1);
    }
    return NULL;
}

/* One of the strings above as a Java string, or null while it is empty. */
static jstring java_string(JNIEnv *env, const char *s) {
    pthread_mutex_lock(&lock);
    jstring result = s[0] ? (*env)->NewStringUTF(env, s) : NULL;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_privelio_v2_MorphFfi_dialWg(JNIEnv *env, jclass cls, jstring config) {
    int rc = 0;
    pthread_mutex_lock(&lock);
    if (config == NULL) {
        set_error("no config");
        rc = 1;
    } else {
        const char *json = (*env)->GetStringUTFChars(env, config, NULL);
        const char *ip = json_value(json, "client_ip");
        const char *m = json_value(json, "mtu");
        size_t len = ip && *ip == '"' ? strcspn(++ip, "\"") : 0;
        if (len == 0 || len >= sizeof client_ip) {
            set_error("config has no client_ip");
            rc = 2;
        } else {
            memcpy(client_ip, ip, len);
            client_ip[len] = '\0';
            mtu = m ? atoi(m) : 0;
            last_error[0] = '\0';
        }
        (*env)->ReleaseStringUTFChars(env, config, json);
    }
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_privelio_v2_MorphFfi_attachWgTun(JNIEnv *env, jclass cls, jint fd) {
    int rc = 0;
    pthread_mutex_lock(&lock);
    if (client_ip[0] == '\0') {
        set_error("no dialed tunnel to attach fd %d to", fd);
        rc = 3;
    } else if (fcntl(fd, F_GETFD) == -1) {
        set_error("tun fd %d is not open", fd);
        rc = 4;
    }
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT jstring JNICALL Java_com_privelio_v2_MorphFfi_getClientIp(JNIEnv *env, jclass cls) {
    return java_string(env, client_ip);
}

JNIEXPORT jint JNICALL Java_com_privelio_v2_MorphFfi_getMtu(JNIEnv *env, jclass cls) {
    return mtu;
}

JNIEXPORT jstring JNICALL Java_com_privelio_v2_MorphFfi_lastError(JNIEnv *env, jclass cls) {
    return java_string(env, last_error);
}

JNIEXPORT jint JNICALL Java_com_privelio_v2_MorphFfi_stopWgTunnel(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    client_ip[0] = '\0';
    mtu = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}
