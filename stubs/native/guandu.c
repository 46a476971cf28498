/*
 * Stand-in for libguandu, the security vendor's native library (its service cannot be had here).
 * getSecurityServerIPAndPortJNI resolves the host name on this machine (a TCP address for
 * IPPROTO_TCP, UDP for IPPROTO_UDP), sets Guandu.ServerIP to the address and Guandu.ServerPort to
 * the port that the environment setting GUANDU_PORT gives (0 when it is unset).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <netinet/in.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>

#define ERRNO_SUCC 1
#define ERRNO_PARAMETER_ERROR 6
#define ERRNO_SYSTEM_ERROR 7

JNIEXPORT jint JNICALL Java_com_solritix_libguandujni_Guandu_getSecurityServerIPAndPortJNI(JNIEnv *env, jclass cls, jstring hostname, jint ipClass, jint timeout) {
    if (hostname == NULL || (*env)->GetStringUTFLength(env, hostname) == 0) {
        return ERRNO_PARAMETER_ERROR;
    }
    struct addrinfo hints, *found;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = ipClass == IPPROTO_UDP ? SOCK_DGRAM : SOCK_STREAM;
    hints.ai_protocol = ipClass == IPPROTO_UDP ? IPPROTO_UDP : IPPROTO_TCP;
    const char *name = (*env)->GetStringUTFChars(env, hostname, NULL);
    int failed = getaddrinfo(name, NULL, &hints, &found);
    (*env)->ReleaseStringUTFChars(env, hostname, name);
    if (failed) {
        return ERRNO_SYSTEM_ERROR;
    }
    char ip[INET6_ADDRSTRLEN];
    if (found->ai_family == AF_INET6) {
        inet_ntop(AF_INET6, &((struct sockaddr_in6 *) found->ai_addr)->sin6_addr, ip, sizeof ip);
    } else {
        inet_ntop(AF_INET, &((struct sockaddr_in *) found->ai_addr)->sin_addr, ip, sizeof ip);
    }
    freeaddrinfo(found);
    const char *port = getenv("GUANDU_PORT");
    (*env)->SetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, "ServerIP", "Ljava/lang/String;"), (*env)->NewStringUTF(env, ip));
    (*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "ServerPort", "I"), port ? atoi(port) : 0);
    return ERRNO_SUCC;
}

/* No log levels here: 0, nothing logged. */
JNIEXPORT jint JNICALL Java_com_solritix_libguandujni_Guandu_getLogLevel(JNIEnv *env, jclass cls) {
    return 0;
}
