/*
 * Stand-in for libpeppy_whisper.so, the app's JNI wrapper of whisper.cpp (not to be had here: speech
 * recognition is an ML engine that no served package runs). It keeps the JNI surface of
 * renvevex.com.android.audioturn.WhisperNative: a context loads only when the model file exists,
 * and every transcript is empty, so that the app's IPC, model handling and reply parsing run.
 * The build compiles it with gcc against the JDK's jni.h into target/native/.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>

typedef struct {
    char *model_path;
} context;

JNIEXPORT jlong JNICALL Java_renvevex_com_android_audioturn_WhisperNative_initContext(JNIEnv *env, jclass cls, jstring path) {
    const char *model = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(model, "rb");
    context *ctx = NULL;
    if (file != NULL) {
        fclose(file);
        ctx = malloc(sizeof(context));
        ctx->model_path = strdup(model);
    }
    (*env)->ReleaseStringUTFChars(env, path, model);
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT void JNICALL Java_renvevex_com_android_audioturn_WhisperNative_freeContext(JNIEnv *env, jclass cls, jlong ptr) {
    context *ctx = (context *) (intptr_t) ptr;
    if (ctx == NULL) return;
    free(ctx->model_path);
    free(ctx);
}

JNIEXPORT jstring JNICALL Java_renvevex_com_android_audioturn_WhisperNative_systemInfo(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "peppy_whisper stand-in (no recognition) ");
}

JNIEXPORT jbyteArray JNICALL Java_renvevex_com_android_audioturn_WhisperNative_transcribeBytes(JNIEnv *env, jclass cls,
        jlong ptr, jfloatArray pcm, jstring languages, jint threads, jint audio_ctx, jint max_tokens, jstring prompt) {
    return (*env)->NewByteArray(env, 0);
}
