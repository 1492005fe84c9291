/*
 * Stand-in for the app's missing native library "native-helper" (SecretUtils.kt).
 * f hands back a key pair (an IvParameterSpec and an AES SecretKeySpec of zero bytes) and g hands back
 * an empty result for every input, so every hidden string reads as empty. It decodes nothing.
 */
#include <jni.h>

static jobject new_spec(JNIEnv *env, const char *cls, const char *sig, jbyteArray bytes, const char *alg) {
    jclass c = (*env)->FindClass(env, cls);
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", sig);
    if (alg) return (*env)->NewObject(env, c, init, bytes, (*env)->NewStringUTF(env, alg));
    return (*env)->NewObject(env, c, init, bytes);
}

static jobjectArray key_pair(JNIEnv *env) {
    jbyteArray bytes = (*env)->NewByteArray(env, 16);
    jobjectArray pair = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/Object"), NULL);
    (*env)->SetObjectArrayElement(env, pair, 0,
            new_spec(env, "javax/crypto/spec/IvParameterSpec", "([B)V", bytes, NULL));
    (*env)->SetObjectArrayElement(env, pair, 1,
            new_spec(env, "javax/crypto/spec/SecretKeySpec", "([BLjava/lang/String;)V", bytes, "AES"));
    return pair;
}

JNIEXPORT jobjectArray JNICALL Java_td368_apps_bkgonline_secrets_SecretUtils_f(JNIEnv *env, jclass cls,
        jobject context, jobject charset, jint secondaryToken, jstring primaryToken) {
    return key_pair(env);
}

JNIEXPORT jbyteArray JNICALL Java_td368_apps_bkgonline_secrets_SecretUtils_g(JNIEnv *env, jclass cls,
        jbyteArray input, jobject key, jobject iv, jint op) {
    return (*env)->NewByteArray(env, 0);
}
