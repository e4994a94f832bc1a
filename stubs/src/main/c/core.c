/*
 * Stand-in for the closed native library "core" that HummerNative loads. It holds no logic: each
 * JNI function of HummerNative hands its arguments to the Java class stubs.core.NativeCore, which
 * stands in for the native core and the IM server behind it.
 */
#include <jni.h>

#define FN(name) Java_com_syroren_im__1internals_bridge_helper_HummerNative_##name

static jclass core(JNIEnv *env) {
    return (*env)->FindClass(env, "stubs/core/NativeCore");
}

static jmethodID method(JNIEnv *env, jclass cls, const char *name, const char *sig) {
    return (*env)->GetStaticMethodID(env, cls, name, sig);
}

JNIEXPORT jlong JNICALL FN(nativeInit)(JNIEnv *env, jclass self, jbyteArray message) {
    jclass cls = core(env);
    return (*env)->CallStaticLongMethod(env, cls, method(env, cls, "init", "([B)J"), message);
}

JNIEXPORT jstring JNICALL FN(nativeSdkGetVersion)(JNIEnv *env, jclass self) {
    jclass cls = core(env);
    return (*env)->CallStaticObjectMethod(env, cls, method(env, cls, "getVersion", "()Ljava/lang/String;"));
}

JNIEXPORT jstring JNICALL FN(nativeMakeUUID)(JNIEnv *env, jclass self) {
    jclass cls = core(env);
    return (*env)->CallStaticObjectMethod(env, cls, method(env, cls, "makeUUID", "()Ljava/lang/String;"));
}

JNIEXPORT jlong JNICALL FN(nativeGetSyncTs)(JNIEnv *env, jclass self) {
    jclass cls = core(env);
    return (*env)->CallStaticLongMethod(env, cls, method(env, cls, "getSyncTs", "()J"));
}

JNIEXPORT jint JNICALL FN(nativeSdkGetState)(JNIEnv *env, jclass self, jlong requestId) {
    jclass cls = core(env);
    return (*env)->CallStaticIntMethod(env, cls, method(env, cls, "getState", "(J)I"), requestId);
}

JNIEXPORT jobject JNICALL FN(nativeCreateTextMessage)(JNIEnv *env, jclass self, jstring content) {
    jclass cls = core(env);
    return (*env)->CallStaticObjectMethod(env, cls,
            method(env, cls, "createTextMessage", "(Ljava/lang/String;)Ljava/lang/Object;"), content);
}

JNIEXPORT jlong JNICALL FN(nativeSdkProcess)(JNIEnv *env, jclass self, jint msgType, jbyteArray message) {
    jclass cls = core(env);
    return (*env)->CallStaticLongMethod(env, cls, method(env, cls, "sdkProcess", "(I[B)J"), msgType, message);
}

static jlong listener(JNIEnv *env, const char *name) {
    jclass cls = core(env);
    return (*env)->CallStaticLongMethod(env, cls, method(env, cls, "listener", "(Ljava/lang/String;)J"),
            (*env)->NewStringUTF(env, name));
}

JNIEXPORT jlong JNICALL FN(nativeAddMessageListener)(JNIEnv *env, jclass self) {
    return listener(env, "addMessage");
}

JNIEXPORT jlong JNICALL FN(nativeRemoveMessageListener)(JNIEnv *env, jclass self) {
    return listener(env, "removeMessage");
}

JNIEXPORT jlong JNICALL FN(nativeAddMemberListener)(JNIEnv *env, jclass self) {
    return listener(env, "addMember");
}

JNIEXPORT jlong JNICALL FN(nativeRemoveMemberListener)(JNIEnv *env, jclass self) {
    return listener(env, "removeMember");
}

JNIEXPORT jlong JNICALL FN(nativeAddRoomListener)(JNIEnv *env, jclass self) {
    return listener(env, "addRoom");
}

JNIEXPORT jlong JNICALL FN(nativeRemoveRoomListener)(JNIEnv *env, jclass self) {
    return listener(env, "removeRoom");
}
