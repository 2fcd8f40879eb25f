/* Stand-in for the engine's native library: each PlutoJS external forwards to a static method of NodeNatives. */
#include <jni.h>

#define NATIVES "org/lormerex/autojspro/v8/j2v8/NodeNatives"

static jmethodID target(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, NATIVES);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#define OBJ_FN(name, sig, params, ...) \
    JNIEXPORT jobject JNICALL Java_org_lormerex_autojspro_v8_PlutoJS__1##name params { \
        jclass c; jmethodID m = target(env, &c, "_" #name, sig); \
        return m ? (*env)->CallStaticObjectMethod(env, c, m, __VA_ARGS__) : NULL; }
#define BOOL_FN(name, sig, params, ...) \
    JNIEXPORT jboolean JNICALL Java_org_lormerex_autojspro_v8_PlutoJS__1##name params { \
        jclass c; jmethodID m = target(env, &c, "_" #name, sig); \
        return m ? (*env)->CallStaticBooleanMethod(env, c, m, __VA_ARGS__) : JNI_FALSE; }
#define VOID_FN(name, sig, params, ...) \
    JNIEXPORT void JNICALL Java_org_lormerex_autojspro_v8_PlutoJS__1##name params { \
        jclass c; jmethodID m = target(env, &c, "_" #name, sig); \
        if (m) (*env)->CallStaticVoidMethod(env, c, m, __VA_ARGS__); }

OBJ_FN(init, "(JLjava/lang/String;)Lorg/lormerex/autojspro/v8/j2v8/V8Function;",
       (JNIEnv *env, jclass k, jlong ptr, jstring src), ptr, src)
OBJ_FN(initRuntime, "(JLjava/lang/String;)Lorg/lormerex/autojspro/v8/j2v8/V8Object;",
       (JNIEnv *env, jclass k, jlong ptr, jstring src), ptr, src)
VOID_FN(initNode, "(Ljava/lang/Object;Ljava/lang/Object;[Ljava/lang/String;)V",
        (JNIEnv *env, jclass k, jobject connectivity, jobject assets, jobjectArray modules), connectivity, assets, modules)
BOOL_FN(spinEventLoop, "(J)Z", (JNIEnv *env, jclass k, jlong ptr), ptr)
BOOL_FN(runEventLoopNoWait, "(J)Z", (JNIEnv *env, jclass k, jlong ptr), ptr)
BOOL_FN(drainTasks, "(J)Z", (JNIEnv *env, jclass k, jlong ptr), ptr)
BOOL_FN(emitProcessBeforeExit, "(J)Z", (JNIEnv *env, jclass k, jlong ptr), ptr)
VOID_FN(emitProcessExit, "(J)V", (JNIEnv *env, jclass k, jlong ptr), ptr)
OBJ_FN(addALooperFd, "(JILjava/lang/Runnable;)[I",
       (JNIEnv *env, jclass k, jlong ptr, jint fd, jobject call), ptr, fd, call)
VOID_FN(removeALooperFd, "(JI)V", (JNIEnv *env, jclass k, jlong ptr, jint fd), ptr, fd)
