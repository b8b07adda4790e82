/*
 * Stands in for libCUEEngine, the maker's native ultrasonic codec behind
 * com.selrodor.engine.CUEEngine, which can't be had. It implements every native method that
 * CUEEngine declares, but codes no audio: it is a loopback.
 *
 * - setupJNI accepts any key and returns 0 (SUCCESS); getConfig returns the config given to it.
 * - The queue calls keep what was queued, each as the payload JSON that CUETrigger.parse reads:
 *   {"generation":1,"mode":"<mode>","raw-indices":"<symbol>","latency_ms":0}, the mode after the
 *   call (queueTrigger "trigger", queueMultiTrigger "multi_trigger", queueLive "live", queueLL "ll",
 *   queueData "data", queueMessage "data" with a "message"; the AsNumber calls add
 *   "trigger-as-number").
 * - The next feedJNI call while the engine is listening hands each queued item back, in order,
 *   through CUEEngine.receiverCallbackJNI(String).
 * - getSoundBuf returns n samples of silence; getEngineDeviceId a stable id; getPayloadJNI the
 *   "payload" object of the trigger JSON it is given ("" when there is none).
 * - refresh, refreshPayloads and setDefaultGeneration do nothing.
 *
 * Built by the Maven build (pom.xml, antrun) with gcc into target/native/libCUEEngine.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STUB_DEVICE_ID "cue-engine-stub-device-0001"

struct queued {
    char *json;
    struct queued *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct queued *head = NULL;
static struct queued *tail = NULL;
static char *config = NULL;

/* Appends s to the buffer as the inside of a JSON string. */
static size_t put_escaped(char *out, const char *s) {
    size_t n = 0;
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') {
            if (out) { out[n] = '\\'; out[n + 1] = (char) c; }
            n += 2;
        } else if (c < 0x20) {
            if (out) sprintf(out + n, "\\u%04x", c);
            n += 6;
        } else {
            if (out) out[n] = (char) c;
            n += 1;
        }
    }
    return n;
}

static char *make_json(const char *mode, const char *symbol, const char *message, const long long *number) {
    size_t len = 128 + strlen(mode) + put_escaped(NULL, symbol) + (message ? put_escaped(NULL, message) : 0);
    char *json = malloc(len);
    if (!json) return NULL;
    size_t n = (size_t) sprintf(json, "{\"generation\":1,\"mode\":\"%s\",\"raw-indices\":\"", mode);
    n += put_escaped(json + n, symbol);
    n += (size_t) sprintf(json + n, "\",\"latency_ms\":0");
    if (message) {
        n += (size_t) sprintf(json + n, ",\"message\":\"");
        n += put_escaped(json + n, message);
        n += (size_t) sprintf(json + n, "\"");
    }
    if (number) {
        n += (size_t) sprintf(json + n, ",\"trigger-as-number\":%lld", *number);
    }
    sprintf(json + n, "}");
    return json;
}

static jint enqueue(char *json) {
    if (!json) return -1;
    struct queued *item = malloc(sizeof *item);
    if (!item) { free(json); return -1; }
    item->json = json;
    item->next = NULL;
    pthread_mutex_lock(&lock);
    if (tail) tail->next = item; else head = item;
    tail = item;
    pthread_mutex_unlock(&lock);
    return 0;
}

static jint queue_string(JNIEnv *env, jstring str, const char *mode, int with_message) {
    if (!str) return -1;
    const char *s = (*env)->GetStringUTFChars(env, str, NULL);
    if (!s) return -1;
    char *json = make_json(mode, s, with_message ? s : NULL, NULL);
    (*env)->ReleaseStringUTFChars(env, str, s);
    return enqueue(json);
}

static jint queue_number(jlong num, const char *mode) {
    char symbol[32];
    long long n = (long long) num;
    snprintf(symbol, sizeof symbol, "%lld", n);
    return enqueue(make_json(mode, symbol, NULL, &n));
}

JNIEXPORT void JNICALL Java_com_selrodor_engine_CUEEngine_refresh(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_selrodor_engine_CUEEngine_refreshPayloads(JNIEnv *env, jobject self, jobject cb) {
}

JNIEXPORT void JNICALL Java_com_selrodor_engine_CUEEngine_setDefaultGeneration(JNIEnv *env, jobject self, jint gen) {
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_setupJNI(JNIEnv *env, jobject self, jstring apiKey, jstring cfg) {
    char *copy = NULL;
    if (cfg) {
        const char *s = (*env)->GetStringUTFChars(env, cfg, NULL);
        if (s) {
            copy = strdup(s);
            (*env)->ReleaseStringUTFChars(env, cfg, s);
        }
    }
    pthread_mutex_lock(&lock);
    free(config);
    config = copy;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_selrodor_engine_CUEEngine_getConfig(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jstring result = (*env)->NewStringUTF(env, config ? config : "");
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_feedJNI(JNIEnv *env, jobject self, jfloatArray audioData, jint count, jdouble sampleRate) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID listeningField = (*env)->GetFieldID(env, cls, "isListening", "Z");
    jmethodID callback = (*env)->GetMethodID(env, cls, "receiverCallbackJNI", "(Ljava/lang/String;)V");
    if (!listeningField || !callback) return -1;
    if (!(*env)->GetBooleanField(env, self, listeningField)) return 0;

    pthread_mutex_lock(&lock);
    struct queued *items = head;
    head = tail = NULL;
    pthread_mutex_unlock(&lock);

    while (items) {
        struct queued *next = items->next;
        if (!(*env)->ExceptionCheck(env)) {
            jstring payload = (*env)->NewStringUTF(env, items->json);
            if (payload) {
                (*env)->CallVoidMethod(env, self, callback, payload);
                (*env)->DeleteLocalRef(env, payload);
            }
        }
        free(items->json);
        free(items);
        items = next;
    }
    return 0;
}

/* Returns the text of the object that follows the key "payload", or NULL. */
static char *find_payload(const char *json) {
    const char *p = json;
    while ((p = strstr(p, "\"payload\"")) != NULL) {
        p += 9;
        while (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n') p++;
        if (*p != ':') continue;
        p++;
        while (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n') p++;
        if (*p != '{') return NULL;
        const char *start = p;
        int depth = 0, in_string = 0;
        for (; *p; p++) {
            if (in_string) {
                if (*p == '\\' && p[1]) p++;
                else if (*p == '"') in_string = 0;
            } else if (*p == '"') {
                in_string = 1;
            } else if (*p == '{') {
                depth++;
            } else if (*p == '}' && --depth == 0) {
                size_t n = (size_t) (p - start + 1);
                char *out = malloc(n + 1);
                if (!out) return NULL;
                memcpy(out, start, n);
                out[n] = '\0';
                return out;
            }
        }
        return NULL;
    }
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_selrodor_engine_CUEEngine_getPayloadJNI(JNIEnv *env, jobject self, jstring triggerJSON) {
    if (!triggerJSON) return (*env)->NewStringUTF(env, "");
    const char *s = (*env)->GetStringUTFChars(env, triggerJSON, NULL);
    if (!s) return NULL;
    char *payload = find_payload(s);
    (*env)->ReleaseStringUTFChars(env, triggerJSON, s);
    jstring result = (*env)->NewStringUTF(env, payload ? payload : "");
    free(payload);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_selrodor_engine_CUEEngine_getEngineDeviceId(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, STUB_DEVICE_ID);
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_queueDataJNI(JNIEnv *env, jobject self, jstring str) {
    return queue_string(env, str, "data", 0);
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_queueLLJNI(JNIEnv *env, jobject self, jstring str) {
    return queue_string(env, str, "ll", 0);
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_queueTriggerJNI(JNIEnv *env, jobject self, jstring str) {
    return queue_string(env, str, "trigger", 0);
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_queueLiveJNI(JNIEnv *env, jobject self, jstring str) {
    return queue_string(env, str, "live", 0);
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_queueTriggerAsNumberJNI(JNIEnv *env, jobject self, jlong num) {
    return queue_number(num, "trigger");
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_queueMultiTriggerJNI(JNIEnv *env, jobject self, jstring str) {
    return queue_string(env, str, "multi_trigger", 0);
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_queueMultiTriggerAsNumberJNI(JNIEnv *env, jobject self, jlong num) {
    return queue_number(num, "multi_trigger");
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_queueMessageJNI(JNIEnv *env, jobject self, jstring str) {
    return queue_string(env, str, "data", 1);
}

JNIEXPORT jshortArray JNICALL Java_com_selrodor_engine_CUEEngine_getSoundBuf(JNIEnv *env, jobject self, jint numOfSamples, jint samplingRate) {
    return (*env)->NewShortArray(env, numOfSamples > 0 ? numOfSamples : 0);
}
