/*
 * Stand-in for libsleep_local_ai, the llama.cpp-based inference library behind LocalAiBridge.
 * There is no model here: "loading" checks the model file, a reply echoes the prompt word by word
 * (or, under a grammar of resource ids, picks the ids the prompt names), each word goes to
 * onNativeProgress as it is made, nativeCancel stops the loop, and nativeMetrics reports what the
 * last calls measured, in the order LocalAiBridge reads them.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define JNI(name) Java_com_cyritro_sleep_1app_LocalAiBridge_##name

enum { LOAD_MS, PREFILL_MS, DECODE_MS, TOKENS, FIRST_TOKEN_MS, FINISH_REASON, PROMPT_TOKENS,
       REUSED_TOKENS, KV_MODE, BATCH_TOKENS, RESTORED_TOKENS, RESTORE_MS, METRIC_COUNT };
enum { FINISH_EOS, FINISH_LIMIT, FINISH_DEADLINE, FINISH_CANCELLED, FINISH_DECODE_ERROR };

static double metrics[METRIC_COUNT];
static volatile int cancel_requested;
static int loaded, kv_mode = 2, batch_tokens = 64, reuse_prefix = 1, max_tokens = 256;
static long long model_bytes, parked_bytes;
static int context_tokens, parked_tokens;
static char prefix_path[4096];
static char *grammar;

static double now_ms(void) {
    struct timespec time;
    clock_gettime(CLOCK_MONOTONIC, &time);
    return time.tv_sec * 1000.0 + time.tv_nsec / 1e6;
}

static void copy_string(JNIEnv *env, jstring value, char *target, size_t size) {
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    strncpy(target, text, size - 1);
    target[size - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, value, text);
}

static int count_words(const char *text, const char *end) {
    int words = 0, inside = 0;
    for (; text < end && *text; text++) {
        int space = *text == ' ' || *text == '\n' || *text == '\t' || *text == '\r';
        if (!space && !inside) words++;
        inside = !space;
    }
    return words;
}

JNIEXPORT void JNICALL JNI(nativeBackendDirectory)(JNIEnv *env, jobject self, jstring directory, jboolean generic) {}

JNIEXPORT void JNICALL JNI(nativeRuntime)(JNIEnv *env, jobject self, jint kv, jint batch, jboolean reuse) {
    kv_mode = kv;
    batch_tokens = batch;
    reuse_prefix = reuse;
}

JNIEXPORT void JNICALL JNI(nativePrefixFile)(JNIEnv *env, jobject self, jstring path) {
    copy_string(env, path, prefix_path, sizeof prefix_path);
}

JNIEXPORT void JNICALL JNI(nativeLoad)(JNIEnv *env, jobject self, jstring path) {
    char model[4096];
    struct stat info;
    double started = now_ms();
    copy_string(env, path, model, sizeof model);
    if (stat(model, &info) != 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "model file missing");
        return;
    }
    model_bytes = info.st_size;
    loaded = 1;
    metrics[LOAD_MS] = now_ms() - started;
    /* A parked context comes back with the model. */
    if (parked_bytes > 0) {
        metrics[RESTORED_TOKENS] = parked_tokens;
        metrics[RESTORE_MS] = now_ms() - started;
        parked_bytes = 0;
    }
}

JNIEXPORT void JNICALL JNI(nativeSeed)(JNIEnv *env, jobject self, jlong seed) {}

JNIEXPORT void JNICALL JNI(nativeConfigure)(JNIEnv *env, jobject self, jdouble temperature, jdouble top_p, jint top_k,
                                            jdouble repeat_penalty, jdouble presence_penalty, jint tokens, jboolean add_special) {
    max_tokens = tokens;
}

JNIEXPORT void JNICALL JNI(nativeGrammar)(JNIEnv *env, jobject self, jstring text) {
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    free(grammar);
    grammar = *chars ? strdup(chars) : NULL;
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL JNI(nativeUnload)(JNIEnv *env, jobject self) {
    loaded = 0;
    parked_bytes = 0;
    context_tokens = 0;
}

JNIEXPORT void JNICALL JNI(nativeReset)(JNIEnv *env, jobject self) {
    cancel_requested = 0;
    memset(metrics, 0, sizeof metrics);
}

JNIEXPORT void JNICALL JNI(nativeCancel)(JNIEnv *env, jobject self) {
    cancel_requested = 1;
}

/* Parking keeps the context (2 KiB a token) and frees the model. */
JNIEXPORT jlong JNICALL JNI(nativePark)(JNIEnv *env, jobject self) {
    if (!loaded) return 0;
    loaded = 0;
    parked_tokens = context_tokens;
    parked_bytes = (long long) context_tokens * 2048 + 1;
    return parked_bytes;
}

JNIEXPORT jdoubleArray JNICALL JNI(nativeMetrics)(JNIEnv *env, jobject self) {
    jdoubleArray values = (*env)->NewDoubleArray(env, METRIC_COUNT);
    (*env)->SetDoubleArrayRegion(env, values, 0, METRIC_COUNT, metrics);
    return values;
}

/* The reply for a grammar of resource ids: the ids the prompt names, up to the limit, or the first. */
static void grammar_reply(const char *prompt, char *out) {
    int limit = strstr(grammar, "(ws \",\" ws item)?") ? 2 : 1, chosen = 0;
    const char *items = strstr(grammar, "item ::= "), *first = NULL;
    size_t first_length = 0;
    strcpy(out, "[");
    for (const char *cursor = items ? strchr(items, '"') : NULL; cursor && *cursor != '\n'; ) {
        const char *end = strchr(cursor + 1, '"');
        size_t length = end - cursor - 1;
        char id[80];
        snprintf(id, sizeof id, "%.*s", (int) length, cursor + 1);
        if (!first) first = cursor + 1, first_length = length;
        if (chosen < limit && strstr(prompt, id)) {
            if (chosen++) strcat(out, ",");
            strcat(out, "\""), strcat(out, id), strcat(out, "\"");
        }
        cursor = strpbrk(end + 1, "\"\n");
    }
    if (!chosen && first) strcat(out, "\""), strncat(out, first, first_length), strcat(out, "\"");
    strcat(out, "]");
}

JNIEXPORT jbyteArray JNICALL JNI(nativeGenerate)(JNIEnv *env, jobject self, jbyteArray prompt_bytes) {
    jsize length = (*env)->GetArrayLength(env, prompt_bytes);
    char *prompt = calloc(length + 1, 1);
    char *reply = calloc(length + (grammar ? strlen(grammar) : 0) + 16, 1);
    double started = now_ms(), decode_started;
    jmethodID progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onNativeProgress", "([B)V");
    int tokens = 0, finish = FINISH_EOS;
    (*env)->GetByteArrayRegion(env, prompt_bytes, 0, length, (jbyte *) prompt);

    /* Prefill: the prefix before the first end-of-turn mark is cached in the prefix file. */
    const char *mark = strstr(prompt, "<|im_end|>\n");
    int prompt_tokens = count_words(prompt, prompt + length), prefix_tokens = count_words(prompt, mark ? mark : prompt + length);
    if (reuse_prefix && *prefix_path) {
        FILE *cache = fopen(prefix_path, "r");
        int cached = 0;
        if (cache) {
            if (fscanf(cache, "%d", &cached) == 1) metrics[REUSED_TOKENS] = cached < prefix_tokens ? cached : prefix_tokens;
            fclose(cache);
        } else if ((cache = fopen(prefix_path, "w"))) {
            fprintf(cache, "%d\n", prefix_tokens);
            fclose(cache);
        }
    }
    metrics[PROMPT_TOKENS] = prompt_tokens;
    metrics[PREFILL_MS] = now_ms() - started;
    decode_started = now_ms();

    if (grammar) grammar_reply(prompt, reply);
    else memcpy(reply, prompt, length);

    /* Decode: one word (with the blanks after it) a token. */
    size_t done = 0, total = strlen(reply);
    while (done < total) {
        if (cancel_requested) { finish = FINISH_CANCELLED; break; }
        if (tokens == max_tokens) { finish = FINISH_LIMIT; break; }
        size_t end = done;
        while (end < total && (reply[end] == ' ' || reply[end] == '\n')) end++;
        while (end < total && reply[end] != ' ' && reply[end] != '\n') end++;
        while (end < total && (reply[end] == ' ' || reply[end] == '\n')) end++;
        jbyteArray chunk = (*env)->NewByteArray(env, end - done);
        (*env)->SetByteArrayRegion(env, chunk, 0, end - done, (jbyte *) reply + done);
        (*env)->CallVoidMethod(env, self, progress, chunk);
        (*env)->DeleteLocalRef(env, chunk);
        if ((*env)->ExceptionCheck(env)) { finish = FINISH_DECODE_ERROR; break; }
        if (!tokens) metrics[FIRST_TOKEN_MS] = now_ms() - started;
        tokens++;
        done = end;
        usleep(5000);
    }
    if (!tokens) metrics[FIRST_TOKEN_MS] = -1;
    context_tokens = prompt_tokens + tokens;
    metrics[DECODE_MS] = now_ms() - decode_started;
    metrics[TOKENS] = tokens;
    metrics[FINISH_REASON] = finish;
    metrics[KV_MODE] = kv_mode;
    metrics[BATCH_TOKENS] = batch_tokens;

    jbyteArray result = (*env)->NewByteArray(env, done);
    (*env)->SetByteArrayRegion(env, result, 0, done, (jbyte *) reply);
    free(prompt);
    free(reply);
    return result;
}
