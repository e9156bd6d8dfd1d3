/*
 * Stand-in for the launcher's native bridge library, which belongs to the host app and is not
 * here. It is a console dialog: each request is printed as one line on standard error, or into
 * the file named by DIALOG_REQUEST_FILE when that is set, and the answer is one line read from
 * the file named by DIALOG_ANSWER_FILE when that is set, else from standard input. An empty line
 * cancels; no line at all fails. Several paths in one answer are separated by '|'. Holds exactly
 * the native methods that the Java classes call; NativeFileDialog's are registered by
 * JNI_OnLoad, since LWJGL's own NFD library exports some of the same names.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TINYFD(name) JNICALL Java_org_lwjgl_util_tinyfd_TinyFileDialogs_##name
#define NFD_ERROR 0
#define NFD_OKAY 1
#define NFD_CANCEL 2

/* NFDPathSet's layout, also behind a path-set handle. A handle is one block of the bridge's own:
   its paths array follows the struct. */
typedef struct { char **paths; size_t count; } PathSet;
/* Held behind the first pointer of an NFDPathSetEnum. */
typedef struct { PathSet *set; size_t next; } PathSetWalk;

static char line[8192];

static char *readAnswer(void) {
    const char *name = getenv("DIALOG_ANSWER_FILE");
    FILE *in = name ? fopen(name, "r") : stdin;
    char *got = in ? fgets(line, sizeof line, in) : NULL;
    if (in && in != stdin) fclose(in);
    if (got) line[strcspn(line, "\r\n")] = 0;
    return got;
}

/* Where the current request line goes: the file named by DIALOG_REQUEST_FILE when that is set,
   which then holds only the last request, else standard error. */
static FILE *requests;

static void begin(const char *what) {
    const char *name = getenv("DIALOG_REQUEST_FILE");
    FILE *file = name ? fopen(name, "w") : NULL;
    requests = file ? file : stderr;
    fprintf(requests, "[dialog] %s", what);
}

static void end(void) { fputs("\n", requests); if (requests == stderr) fflush(stderr); else fclose(requests); }

static void field(JNIEnv *env, const char *key, jstring value) {
    const char *text = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    fprintf(requests, text ? " %s=\"%s\"" : " %s=null", key, text);
    if (text) (*env)->ReleaseStringUTFChars(env, value, text);
}

static void specs(JNIEnv *env, jobjectArray specs) {
    jsize n = specs ? (*env)->GetArrayLength(env, specs) : 0;
    fputs(" filters=[", requests);
    for (jsize i = 0; i < n; i++) {
        jstring spec = (*env)->GetObjectArrayElement(env, specs, i);
        const char *text = (*env)->GetStringUTFChars(env, spec, NULL);
        fprintf(requests, i ? ";%s" : "%s", text);
        (*env)->ReleaseStringUTFChars(env, spec, text);
        (*env)->DeleteLocalRef(env, spec);
    }
    fputs("]", requests);
}

/* Prints the C strings of a PointerBuffer, from its position to its limit. */
static void patterns(JNIEnv *env, jobject buffer) {
    fputs(" filters=[", requests);
    if (buffer) {
        jclass type = (*env)->GetObjectClass(env, buffer);
        char **items = (char **)(intptr_t)(*env)->CallLongMethod(env, buffer, (*env)->GetMethodID(env, type, "address", "()J"));
        jint n = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, type, "remaining", "()I"));
        for (jint i = 0; i < n; i++) fprintf(requests, i ? ";%s" : "%s", items[i] ? items[i] : "");
    }
    fputs("]", requests);
}

static jstring answerString(JNIEnv *env) {
    char *answer = readAnswer();
    return answer && *answer ? (*env)->NewStringUTF(env, answer) : NULL;
}

/* Hands the answer back as a fresh UTF-8 copy in out[0], which bridgeNFDFree releases. */
static jint answerPath(JNIEnv *env, jlongArray out) {
    char *answer = readAnswer();
    if (!answer) return NFD_ERROR;
    if (!*answer) return NFD_CANCEL;
    jlong address = (jlong)(intptr_t)strdup(answer);
    (*env)->SetLongArrayRegion(env, out, 0, 1, &address);
    return NFD_OKAY;
}

static size_t countPaths(const char *answer) {
    size_t n = 1;
    for (; *answer; answer++) n += *answer == '|';
    return n;
}

/* Copies each '|'-separated path of the answer into set->paths, which has room for them. */
static void fillSet(PathSet *set, char *answer) {
    set->count = 0;
    for (char *piece = answer, *bar;; piece = bar + 1) {
        bar = strchr(piece, '|');
        if (bar) *bar = 0;
        set->paths[set->count++] = strdup(piece);
        if (!bar) return;
    }
}

/* A new path-set handle, or NULL on a cancel or a failure. */
static jlong answerHandle(void) {
    char *answer = readAnswer();
    if (!answer || !*answer) return 0;
    PathSet *set = malloc(sizeof *set + countPaths(answer) * sizeof(char *));
    set->paths = (char **)(set + 1);
    fillSet(set, answer);
    return (jlong)(intptr_t)set;
}

/* --- NativeFileDialog --- */

static jint bridgeNFDOpen(JNIEnv *env, jclass cls, jobjectArray filters, jstring defaultPath, jlongArray outPath) {
    begin("open file"); field(env, "default", defaultPath); specs(env, filters); end();
    return answerPath(env, outPath);
}

static jint bridgeNFDSave(JNIEnv *env, jclass cls, jobjectArray filters, jstring defaultPath, jstring defaultName, jlongArray outPath) {
    begin("save file"); field(env, "default", defaultPath); field(env, "name", defaultName); specs(env, filters); end();
    return answerPath(env, outPath);
}

static jint bridgeNFDPickFolder(JNIEnv *env, jclass cls, jstring defaultPath, jlongArray outPath) {
    begin("pick folder"); field(env, "default", defaultPath); end();
    return answerPath(env, outPath);
}

static jlong bridgeNFDOpenMultiple(JNIEnv *env, jclass cls, jobjectArray filters, jstring defaultPath) {
    begin("open files (separate with |)"); field(env, "default", defaultPath); specs(env, filters); end();
    return answerHandle();
}

static jint bridgeNFDOpenMultipleToSet(JNIEnv *env, jclass cls, jlong pathSet, jobjectArray filters, jstring defaultPath) {
    begin("open files (separate with |)"); field(env, "default", defaultPath); specs(env, filters); end();
    char *answer = readAnswer();
    if (!answer) return NFD_ERROR;
    if (!*answer) return NFD_CANCEL;
    PathSet *set = (PathSet *)(intptr_t)pathSet;
    set->paths = malloc(countPaths(answer) * sizeof(char *));
    fillSet(set, answer);
    return NFD_OKAY;
}

static jlong bridgeNFDPickFolderMultiple(JNIEnv *env, jclass cls, jstring defaultPath) {
    begin("pick folders (separate with |)"); field(env, "default", defaultPath); end();
    return answerHandle();
}

static jint bridgeNFDPathSetGetCount(JNIEnv *env, jclass cls, jlong pathSet) {
    PathSet *set = (PathSet *)(intptr_t)pathSet;
    return set ? (jint)set->count : -1;
}

static jlong bridgeNFDPathSetGetPath(JNIEnv *env, jclass cls, jlong pathSet, jint index) {
    PathSet *set = (PathSet *)(intptr_t)pathSet;
    return set && index >= 0 && (size_t)index < set->count ? (jlong)(intptr_t)strdup(set->paths[index]) : 0;
}

static jint bridgeNFDPathSetGetEnum(JNIEnv *env, jclass cls, jlong pathSet, jlong enumerator) {
    if (!pathSet) return NFD_ERROR;
    PathSetWalk *walk = malloc(sizeof *walk);
    walk->set = (PathSet *)(intptr_t)pathSet;
    walk->next = 0;
    *(PathSetWalk **)(intptr_t)enumerator = walk;
    return NFD_OKAY;
}

static void bridgeNFDPathSetFreeEnum(JNIEnv *env, jclass cls, jlong enumerator) {
    PathSetWalk **walk = (PathSetWalk **)(intptr_t)enumerator;
    free(*walk);
    *walk = NULL;
}

static jlong bridgeNFDPathSetEnumNext(JNIEnv *env, jclass cls, jlong enumerator) {
    PathSetWalk *walk = *(PathSetWalk **)(intptr_t)enumerator;
    if (!walk || walk->next >= walk->set->count) return 0;
    return (jlong)(intptr_t)strdup(walk->set->paths[walk->next++]);
}

static void bridgeNFDFree(JNIEnv *env, jclass cls, jlong filePath) {
    free((void *)(intptr_t)filePath);
}

static void bridgeNFDFreeBuffer(JNIEnv *env, jclass cls, jobject filePath) {
    free((*env)->GetDirectBufferAddress(env, filePath));
}

static void bridgeNFDClearError(JNIEnv *env, jclass cls) {
    /* The stand-in keeps no error state of its own. */
}

static jlong nNFD_PathSet_GetCount(JNIEnv *env, jclass cls, jlong pathSet) {
    return (jlong)((PathSet *)(intptr_t)pathSet)->count;
}

/* Points into the set; nNFD_PathSet_Free releases it. */
static jlong nNFD_PathSet_GetPath(JNIEnv *env, jclass cls, jlong pathSet, jlong index) {
    PathSet *set = (PathSet *)(intptr_t)pathSet;
    return (size_t)index < set->count ? (jlong)(intptr_t)set->paths[index] : 0;
}

/* Releases the paths of a caller's NFDPathSet and empties it, or the whole of a handle. */
static void nNFD_PathSet_Free(JNIEnv *env, jclass cls, jlong pathSet) {
    PathSet *set = (PathSet *)(intptr_t)pathSet;
    if (!set) return;
    for (size_t i = 0; i < set->count; i++) free(set->paths[i]);
    if (set->paths == (char **)(set + 1)) {
        free(set);
        return;
    }
    free(set->paths);
    set->paths = NULL;
    set->count = 0;
}

#define METHOD(name, signature) { #name, signature, (void *)name }

static const JNINativeMethod nativeFileDialog[] = {
    METHOD(bridgeNFDOpen, "([Ljava/lang/String;Ljava/lang/String;[J)I"),
    METHOD(bridgeNFDSave, "([Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[J)I"),
    METHOD(bridgeNFDPickFolder, "(Ljava/lang/String;[J)I"),
    METHOD(bridgeNFDOpenMultiple, "([Ljava/lang/String;Ljava/lang/String;)J"),
    METHOD(bridgeNFDOpenMultipleToSet, "(J[Ljava/lang/String;Ljava/lang/String;)I"),
    METHOD(bridgeNFDPickFolderMultiple, "(Ljava/lang/String;)J"),
    METHOD(bridgeNFDPathSetGetCount, "(J)I"),
    METHOD(bridgeNFDPathSetGetPath, "(JI)J"),
    METHOD(bridgeNFDPathSetGetEnum, "(JJ)I"),
    METHOD(bridgeNFDPathSetFreeEnum, "(J)V"),
    METHOD(bridgeNFDPathSetEnumNext, "(J)J"),
    METHOD(bridgeNFDFree, "(J)V"),
    METHOD(bridgeNFDFreeBuffer, "(Ljava/nio/ByteBuffer;)V"),
    METHOD(bridgeNFDClearError, "()V"),
    METHOD(nNFD_PathSet_GetCount, "(J)J"),
    METHOD(nNFD_PathSet_GetPath, "(JJ)J"),
    METHOD(nNFD_PathSet_Free, "(J)V"),
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass cls = (*env)->FindClass(env, "org/lwjgl/util/nfd/NativeFileDialog");
    if (!cls || (*env)->RegisterNatives(env, cls, nativeFileDialog, sizeof nativeFileDialog / sizeof *nativeFileDialog) != JNI_OK) return JNI_ERR;
    return JNI_VERSION_1_6;
}

/* --- TinyFileDialogs --- */

JNIEXPORT jstring TINYFD(bridgeOpenFileDialog)(JNIEnv *env, jclass cls, jstring title, jstring defaultPath, jobject filterPatterns, jstring description, jboolean multiple) {
    begin(multiple ? "open files (separate with |)" : "open file");
    field(env, "title", title); field(env, "default", defaultPath); patterns(env, filterPatterns); field(env, "description", description); end();
    return answerString(env);
}

JNIEXPORT jstring TINYFD(bridgeSaveFileDialog)(JNIEnv *env, jclass cls, jstring title, jstring defaultPath, jobject filterPatterns, jstring description) {
    begin("save file");
    field(env, "title", title); field(env, "default", defaultPath); patterns(env, filterPatterns); field(env, "description", description); end();
    return answerString(env);
}

JNIEXPORT jstring TINYFD(bridgeSelectFolderDialog)(JNIEnv *env, jclass cls, jstring title, jstring defaultPath) {
    begin("select folder"); field(env, "title", title); field(env, "default", defaultPath); end();
    return answerString(env);
}

JNIEXPORT jint TINYFD(bridgeMessageBox)(JNIEnv *env, jclass cls, jstring title, jstring message, jstring dialogType, jstring iconType, jint defaultButton) {
    begin("message box (answer the button's number)");
    field(env, "title", title); field(env, "message", message); field(env, "type", dialogType); field(env, "icon", iconType);
    fprintf(requests, " default=%d", (int)defaultButton); end();
    char *answer = readAnswer();
    return answer ? atoi(answer) : 0;
}

JNIEXPORT jstring TINYFD(bridgeInputBox)(JNIEnv *env, jclass cls, jstring title, jstring message, jstring defaultInput, jboolean hide) {
    begin(hide ? "password box" : "input box"); field(env, "title", title); field(env, "message", message); field(env, "default", defaultInput); end();
    return answerString(env);
}

JNIEXPORT void TINYFD(bridgeNotifyPopup)(JNIEnv *env, jclass cls, jstring title, jstring message, jstring iconType) {
    begin("notification"); field(env, "title", title); field(env, "message", message); field(env, "icon", iconType); end();
}

JNIEXPORT void TINYFD(bridgeBeep)(JNIEnv *env, jclass cls) {
    begin("beep\a"); end();
}
