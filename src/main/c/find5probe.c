/*
 * The app's native library find5probe: Probe's three JNI queries. nativeBits is the pointer width
 * of the running native code; nativeArchCode2 and nativeArchCode give the code that
 * MainActivity.abiName reads for the ABI this library was compiled for.
 */
#include <jni.h>

static jint archCode(void) {
#if defined(__aarch64__)
    return 8;
#elif defined(__arm__)
    return 7;
#elif defined(__x86_64__)
    return 64;
#elif defined(__i386__)
    return 1;
#else
    return 0;
#endif
}

JNIEXPORT jint JNICALL Java_com_belrivan_find5probe_Probe_nativeBits(JNIEnv *env, jclass cls) {
    return (jint) (sizeof(void *) * 8);
}

JNIEXPORT jint JNICALL Java_com_belrivan_find5probe_Probe_nativeArchCode(JNIEnv *env, jclass cls) {
    return archCode();
}

JNIEXPORT jint JNICALL Java_com_belrivan_find5probe_Probe_nativeArchCode2(JNIEnv *env, jclass cls) {
    return archCode();
}
