/* Stand-in for libcvext, the native side of ColorMapping and NativeMediaProjection: each native forwards to the Java stand-in beside its class. */
#include <jni.h>

#define CM "com/pridavo/lormerex/core/image/ColorMappingNative"
#define ID "org/lormerex/autojspro/v8/api/media/ImageDataNative"

/* FindClass here resolves through the class loader of the calling class. */
static jmethodID target(JNIEnv *env, jclass *cls, const char *name, const char *method, const char *sig) {
    *cls = (*env)->FindClass(env, name);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, method, sig) : NULL;
}

JNIEXPORT jlong JNICALL Java_com_pridavo_lormerex_core_image_ColorMapping_nativeBuildColorMapping(
        JNIEnv *env, jclass c, jobject buffer, jint width, jint height, jint rowStride, jint pixelStride) {
    jclass cls; jmethodID m = target(env, &cls, CM, "nativeBuildColorMapping", "(Ljava/nio/ByteBuffer;IIII)J");
    return m ? (*env)->CallStaticLongMethod(env, cls, m, buffer, width, height, rowStride, pixelStride) : 0;
}

JNIEXPORT void JNICALL Java_com_pridavo_lormerex_core_image_ColorMapping_nativeDeleteColorMapping(JNIEnv *env, jclass c, jlong ptr) {
    jclass cls; jmethodID m = target(env, &cls, CM, "nativeDeleteColorMapping", "(J)V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, ptr);
}

JNIEXPORT jobjectArray JNICALL Java_com_pridavo_lormerex_core_image_ColorMapping_nativeFindAllPointsForColor(
        JNIEnv *env, jclass c, jlong ptr, jint color, jbyte threshold, jint left, jint right, jint top, jint bottom) {
    jclass cls; jmethodID m = target(env, &cls, CM, "nativeFindAllPointsForColor", "(JIBIIII)[Lorg/opencv/core/Point;");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, ptr, color, threshold, left, right, top, bottom) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_pridavo_lormerex_core_image_ColorMapping_nativeFindColor(
        JNIEnv *env, jclass c, jlong ptr, jint color, jbyte threshold, jint left, jint right, jint top, jint bottom) {
    jclass cls; jmethodID m = target(env, &cls, CM, "nativeFindColor", "(JIBIIII)Lorg/opencv/core/Point;");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, ptr, color, threshold, left, right, top, bottom) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_pridavo_lormerex_core_image_ColorMapping_nativeFindMultiColors(
        JNIEnv *env, jclass c, jlong ptr, jint color, jbyte threshold, jintArray points, jint left, jint right, jint top, jint bottom) {
    jclass cls; jmethodID m = target(env, &cls, CM, "nativeFindMultiColors", "(JIB[IIIII)Lorg/opencv/core/Point;");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, ptr, color, threshold, points, left, right, top, bottom) : NULL;
}

JNIEXPORT jlong JNICALL Java_org_lormerex_autojspro_v8_api_media_NativeMediaProjection_nativeToImageData(
        JNIEnv *env, jclass c, jint width, jint height, jint pixelStride, jint rowStride, jobject buffer) {
    jclass cls; jmethodID m = target(env, &cls, ID, "nativeToImageData", "(IIIILjava/nio/ByteBuffer;)J");
    return m ? (*env)->CallStaticLongMethod(env, cls, m, width, height, pixelStride, rowStride, buffer) : 0;
}

JNIEXPORT void JNICALL Java_org_lormerex_autojspro_v8_api_media_NativeMediaProjection_nativeReleaseImageData(JNIEnv *env, jclass c, jlong imageId) {
    jclass cls; jmethodID m = target(env, &cls, ID, "nativeReleaseImageData", "(J)V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, imageId);
}
