/* Stand-in for libocrautojspro, the OCR engine behind OCRPredictorNative: each native forwards to the Java stand-in OcrNative. */
#include <jni.h>

#define OCR "org/lormerex/autojspro/ocr/v2/OcrNative"

/* FindClass here resolves through the class loader of the calling class. */
static jmethodID target(JNIEnv *env, jclass *cls, const char *method, const char *sig) {
    *cls = (*env)->FindClass(env, OCR);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, method, sig) : NULL;
}

JNIEXPORT jlong JNICALL Java_org_lormerex_autojspro_ocr_v2_OCRPredictorNative_init(JNIEnv *env, jobject self,
        jstring det, jstring rec, jstring cls_, jint useOpencl, jint threadNum, jstring cpuMode) {
    jclass cls; jmethodID m = target(env, &cls, "init",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IILjava/lang/String;)J");
    return m ? (*env)->CallStaticLongMethod(env, cls, m, det, rec, cls_, useOpencl, threadNum, cpuMode) : 0;
}

JNIEXPORT void JNICALL Java_org_lormerex_autojspro_ocr_v2_OCRPredictorNative_release(JNIEnv *env, jobject self, jlong ctx) {
    jclass cls; jmethodID m = target(env, &cls, "release", "(J)V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, ctx);
}

JNIEXPORT jfloatArray JNICALL Java_org_lormerex_autojspro_ocr_v2_OCRPredictorNative_forwardWithMat(JNIEnv *env, jobject self,
        jlong ctx, jlong addr, jint width, jint height, jint channels, jint flag) {
    jclass cls; jmethodID m = target(env, &cls, "forwardWithMat", "(JJIIII)[F");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, ctx, addr, width, height, channels, flag) : NULL;
}
