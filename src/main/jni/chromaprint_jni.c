/* JNI glue of com.fenbemex.libs.metadata.Chromaprint over libchromaprint. */
#include <jni.h>
#include <stdint.h>
#include <chromaprint.h>

#define CTX(c) ((ChromaprintContext *) (intptr_t) (c))

JNIEXPORT jlong JNICALL
Java_com_fenbemex_libs_metadata_Chromaprint_nativeNew(JNIEnv *env, jobject self, jint algorithm)
{
    return (jlong) (intptr_t) chromaprint_new(algorithm);
}

JNIEXPORT void JNICALL
Java_com_fenbemex_libs_metadata_Chromaprint_nativeFree(JNIEnv *env, jobject self, jlong context)
{
    chromaprint_free(CTX(context));
}

JNIEXPORT jboolean JNICALL
Java_com_fenbemex_libs_metadata_Chromaprint_nativeStart(JNIEnv *env, jobject self, jlong context,
                                                        jint sampleRate, jint channels)
{
    return chromaprint_start(CTX(context), sampleRate, channels) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_fenbemex_libs_metadata_Chromaprint_nativeFeed(JNIEnv *env, jobject self, jlong context,
                                                       jshortArray samples, jint length)
{
    jshort *data = (*env)->GetShortArrayElements(env, samples, NULL);
    int ok = chromaprint_feed(CTX(context), data, length);
    /* JNI_ABORT: the samples were only read, nothing is copied back. */
    (*env)->ReleaseShortArrayElements(env, samples, data, JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_fenbemex_libs_metadata_Chromaprint_nativeFinish(JNIEnv *env, jobject self, jlong context)
{
    char *fp = NULL;
    jstring text;
    if (!chromaprint_finish(CTX(context)) || !chromaprint_get_fingerprint(CTX(context), &fp)) {
        return NULL;
    }
    text = (*env)->NewStringUTF(env, fp);
    chromaprint_dealloc(fp);
    return text;
}
