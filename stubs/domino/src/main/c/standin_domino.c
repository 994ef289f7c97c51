/* Stand-in for the Domino host's JNI library (libdomino) that com.zentatec.domino.DominoNative
 * loads: its declared natives, doing the plain file work where there is one (libnotes stand-in)
 * and recording every call in standin-host.log in the data directory. Not the real library.
 * Return values follow each Java wrapper: 0 is success, except ADMINReqRecertify and
 * TestIdFilePassword, where non-zero is success. */
#include <jni.h>

#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "standin_notes.h"

#define PATH_LEN 4096

/* A Java string as a C string (NULL for null); free with release(). */
static char *str(JNIEnv *env, jstring s)
{
    const char *c;
    char *copy;

    if (s == NULL)
        return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL)
        return NULL;
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static void release(char *s)
{
    free(s);
}

static const char *shown(const char *s)
{
    return s == NULL ? "(null)" : s;
}

/* notes.ini as the Java stand-in finds it: the domino.notesini system property, when set. */
static void setup(JNIEnv *env)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "domino.notesini"));
    char *path = str(env, value);

    sn_use_notes_ini(path);
    release(path);
}

/* Records the call in standin-host.log and, when one is given, on the Java logger at the level named. */
static void record(JNIEnv *env, jobject logger, const char *level, const char *fmt, ...)
{
    char msg[2 * PATH_LEN];
    va_list ap;

    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    sn_log("%s", msg);
    if (logger != NULL) {
        jclass cls = (*env)->GetObjectClass(env, logger);
        jmethodID m = (*env)->GetMethodID(env, cls, level, "(Ljava/lang/String;)V");
        jstring js = (*env)->NewStringUTF(env, msg);
        if (m != NULL && js != NULL)
            (*env)->CallVoidMethod(env, logger, m, js);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
    }
}

static void append(JNIEnv *env, jobject buffer, const char *text)
{
    jclass cls;
    jmethodID m;
    jstring js;

    if (buffer == NULL)
        return;
    cls = (*env)->GetObjectClass(env, buffer);
    m = (*env)->GetMethodID(env, cls, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    js = (*env)->NewStringUTF(env, text);
    if (m != NULL && js != NULL)
        (*env)->CallObjectMethod(env, buffer, m, js);
}

/* 0 when the database (or template) exists under the data directory, else ENOENT, recorded. */
static int need_file(JNIEnv *env, jobject logger, const char *call, const char *path, char *full)
{
    sn_path(full, PATH_LEN, path);
    if (sn_exists(full))
        return 0;
    record(env, logger, "warning", "%s: %s does not exist", call, full);
    return ENOENT;
}

JNIEXPORT jint JNICALL Java_com_zentatec_domino_DominoNative_SECKFMChangePassword(JNIEnv *env, jobject self,
        jobject logger, jstring jIdFile, jstring jOld, jstring jNew, jboolean logErrors)
{
    setup(env);
    char *idFile = str(env, jIdFile), *oldPw = str(env, jOld), *newPw = str(env, jNew);
    char full[PATH_LEN];
    int err = need_file(env, logger, "SECKFMChangePassword", idFile, full);

    if (err == 0 && !sn_id_password_ok(full, oldPw))
        err = EACCES;
    if (err == 0)
        err = sn_id_set_password(full, newPw);
    if (err == 0 || logErrors)
        record(env, logger, err == 0 ? "info" : "warning", "SECKFMChangePassword %s -> %d", full, err);
    else
        sn_log("SECKFMChangePassword %s -> %d", full, err);
    release(idFile);
    release(oldPw);
    release(newPw);
    return err;
}

JNIEXPORT jint JNICALL Java_com_zentatec_domino_DominoNative_SECRefreshIdFile(JNIEnv *env, jobject self,
        jobject logger, jstring jIdFile, jstring jPassword, jstring jServer)
{
    setup(env);
    char *idFile = str(env, jIdFile), *pw = str(env, jPassword), *server = str(env, jServer);
    char full[PATH_LEN];
    int err = need_file(env, logger, "SECRefreshIdFile", idFile, full);

    if (err == 0 && !sn_id_password_ok(full, pw))
        err = EACCES;
    record(env, logger, "info", "SECRefreshIdFile %s server=%s -> %d", full, shown(server), err);
    release(idFile);
    release(pw);
    release(server);
    return err;
}

JNIEXPORT jint JNICALL Java_com_zentatec_domino_DominoNative_SECKFMMakeSafeCopy(JNIEnv *env, jobject self,
        jobject logger, jstring jDest, jstring jIdFile, jstring jPassword)
{
    setup(env);
    char *dest = str(env, jDest), *idFile = str(env, jIdFile), *pw = str(env, jPassword);
    char full[PATH_LEN], fullDest[PATH_LEN];
    int err = need_file(env, logger, "SECKFMMakeSafeCopy", idFile, full);

    sn_path(fullDest, sizeof fullDest, dest);
    if (err == 0 && !sn_id_password_ok(full, pw))
        err = EACCES;
    if (err == 0)
        err = sn_copy(full, fullDest);
    record(env, logger, "info", "SECKFMMakeSafeCopy %s to %s -> %d", full, fullDest, err);
    release(dest);
    release(idFile);
    release(pw);
    return err;
}

JNIEXPORT jint JNICALL Java_com_zentatec_domino_DominoNative_REGReCertifyID(JNIEnv *env, jobject self,
        jobject logger, jstring jCertPath, jstring jCertPass, jstring jIdPath, jstring jIdPass, jobject certBuffer)
{
    setup(env);
    char *certPath = str(env, jCertPath), *certPass = str(env, jCertPass);
    char *idPath = str(env, jIdPath), *idPass = str(env, jIdPass);
    char cert[PATH_LEN], id[PATH_LEN];
    int err = need_file(env, logger, "REGReCertifyID", certPath, cert);

    if (err == 0)
        err = need_file(env, logger, "REGReCertifyID", idPath, id);
    if (err == 0 && (!sn_id_password_ok(cert, certPass) || !sn_id_password_ok(id, idPass)))
        err = EACCES;
    record(env, logger, "info", "REGReCertifyID %s with certifier %s -> %d", shown(idPath), shown(certPath), err);
    release(certPath);
    release(certPass);
    release(idPath);
    release(idPass);
    return err;
}

JNIEXPORT jint JNICALL Java_com_zentatec_domino_DominoNative_ADMINReqRecertify(JNIEnv *env, jobject self,
        jobject logger, jstring jCertPath, jstring jCertPass, jint noteId)
{
    setup(env);
    char *certPath = str(env, jCertPath), *certPass = str(env, jCertPass);
    char cert[PATH_LEN];
    int ok = need_file(env, logger, "ADMINReqRecertify", certPath, cert) == 0 && sn_id_password_ok(cert, certPass);

    record(env, logger, "info", "ADMINReqRecertify person note %X with certifier %s -> %s", (unsigned) noteId, cert,
           ok ? "requested" : "refused");
    release(certPath);
    release(certPass);
    return ok ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_zentatec_domino_DominoNative_TestIdFilePassword(JNIEnv *env, jobject self,
        jobject logger, jstring jIdPath, jstring jIdPass)
{
    setup(env);
    char *idPath = str(env, jIdPath), *idPass = str(env, jIdPass);
    char full[PATH_LEN];
    int ok;

    sn_path(full, sizeof full, idPath);
    ok = sn_id_password_ok(full, idPass);
    sn_log("TestIdFilePassword %s -> %s", full, ok ? "opens" : "does not open");
    release(idPath);
    release(idPass);
    return ok ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_zentatec_domino_DominoNative_GetDeletionStubs(JNIEnv *env, jobject self,
        jobject logger, jstring jDb, jstring jSince, jobject unids, jobject nextSince, jboolean logDetails)
{
    setup(env);
    char *db = str(env, jDb), *since = str(env, jSince);
    char full[PATH_LEN], stamp[64];
    time_t now = time(NULL);
    int err = need_file(env, logger, "GetDeletionStubs", db, full);

    /* The stand-in keeps no deletion stubs: none are added, and the next call starts from now. */
    if (err == 0) {
        strftime(stamp, sizeof stamp, "%m/%d/%Y %I:%M:%S %p", localtime(&now));
        append(env, nextSince, stamp);
    }
    record(env, logger, "info", "GetDeletionStubs %s since %s -> %d", full, shown(since), err);
    release(db);
    release(since);
    return err;
}

JNIEXPORT jint JNICALL Java_com_zentatec_domino_DominoNative_CopyNotes(JNIEnv *env, jobject self,
        jobject logger, jstring jSrc, jstring jDst, jint openFlags, jint updateFlags, jintArray noteIds, jboolean logDetails)
{
    setup(env);
    char *src = str(env, jSrc), *dst = str(env, jDst);
    char fullSrc[PATH_LEN], fullDst[PATH_LEN];
    int err = need_file(env, logger, "CopyNotes", src, fullSrc);
    jsize count = noteIds == NULL ? 0 : (*env)->GetArrayLength(env, noteIds);

    if (err == 0)
        err = need_file(env, logger, "CopyNotes", dst, fullDst);
    record(env, logger, "info", "CopyNotes %d notes from %s to %s open=%X update=%X -> %d", (int) count, shown(src),
           shown(dst), (unsigned) openFlags, (unsigned) updateFlags, err);
    release(src);
    release(dst);
    return err;
}

JNIEXPORT jint JNICALL Java_com_zentatec_domino_DominoNative_UpdateIndexes(JNIEnv *env, jobject self,
        jobject logger, jstring jDb, jobjectArray views, jboolean logDetails)
{
    setup(env);
    char *db = str(env, jDb);
    char full[PATH_LEN], names[PATH_LEN] = "";
    int err = need_file(env, logger, "UpdateIndexes", db, full);
    jsize i, count = views == NULL ? 0 : (*env)->GetArrayLength(env, views);

    for (i = 0; i < count; i++) {
        char *v = str(env, (jstring) (*env)->GetObjectArrayElement(env, views, i));
        if (strlen(names) + strlen(shown(v)) + 3 < sizeof names) {
            strcat(names, i == 0 ? "" : ", ");
            strcat(names, shown(v));
        }
        release(v);
    }
    record(env, logger, "info", "UpdateIndexes %s views [%s] -> %d", full, names, err);
    release(db);
    return err;
}

JNIEXPORT jint JNICALL Java_com_zentatec_domino_DominoNative_SignDatabase(JNIEnv *env, jobject self,
        jobject logger, jstring jDb)
{
    setup(env);
    char *db = str(env, jDb);
    char full[PATH_LEN];
    int err = need_file(env, logger, "SignDatabase", db, full);

    record(env, logger, "info", "SignDatabase %s -> %d", full, err);
    release(db);
    return err;
}

JNIEXPORT jint JNICALL Java_com_zentatec_domino_DominoNative_DesignRefresh(JNIEnv *env, jobject self,
        jobject logger, jstring jDb)
{
    setup(env);
    char *db = str(env, jDb);
    char full[PATH_LEN];
    int err = need_file(env, logger, "DesignRefresh", db, full);

    record(env, logger, "info", "DesignRefresh %s -> %d", full, err);
    release(db);
    return err;
}

JNIEXPORT jint JNICALL Java_com_zentatec_domino_DominoNative_DesignReplaceExtended(JNIEnv *env, jobject self,
        jobject logger, jstring jTemplate, jstring jDb, jboolean propagateSrcClass, jboolean force,
        jboolean preserveNewElements, jstring jLanguage, jboolean restoreAgentCode, jboolean hideWhenDone,
        jboolean allowDupes)
{
    setup(env);
    char *tmpl = str(env, jTemplate), *db = str(env, jDb), *lang = str(env, jLanguage);
    char fullTmpl[PATH_LEN], fullDb[PATH_LEN];
    int err = need_file(env, logger, "DesignReplaceExtended", tmpl, fullTmpl);

    if (err == 0)
        err = need_file(env, logger, "DesignReplaceExtended", db, fullDb);
    record(env, logger, "info", "DesignReplaceExtended %s from %s language=%s propagate=%d force=%d preserve=%d "
           "restoreAgents=%d hide=%d dupes=%d -> %d", shown(db), shown(tmpl), shown(lang), propagateSrcClass, force,
           preserveNewElements, restoreAgentCode, hideWhenDone, allowDupes, err);
    release(tmpl);
    release(db);
    release(lang);
    return err;
}

JNIEXPORT jint JNICALL Java_com_zentatec_domino_DominoNative_PerformNSFBackup(JNIEnv *env, jobject self,
        jobject logger, jstring jDb, jstring jCopyTo)
{
    setup(env);
    char *db = str(env, jDb), *copyTo = str(env, jCopyTo);
    char full[PATH_LEN], fullTo[PATH_LEN];
    int err = need_file(env, logger, "PerformNSFBackup", db, full);

    sn_path(fullTo, sizeof fullTo, copyTo);
    if (err == 0)
        err = sn_copy(full, fullTo);
    record(env, logger, err == 0 ? "info" : "warning", "PerformNSFBackup %s to %s -> %d", full, fullTo, err);
    release(db);
    release(copyTo);
    return err;
}

JNIEXPORT jint JNICALL Java_com_zentatec_domino_DominoNative_RunAgent(JNIEnv *env, jobject self,
        jobject logger, jstring jDb, jstring jAgent)
{
    setup(env);
    char *db = str(env, jDb), *agent = str(env, jAgent);
    char full[PATH_LEN];
    int err = need_file(env, logger, "RunAgent", db, full);

    record(env, logger, "info", "RunAgent %s in %s -> %d", shown(agent), full, err);
    release(db);
    release(agent);
    return err;
}

JNIEXPORT jint JNICALL Java_com_zentatec_domino_DominoNative_GetDbOptions(JNIEnv *env, jobject self,
        jobject logger, jstring jDb, jobject result)
{
    setup(env);
    char *db = str(env, jDb);
    char full[PATH_LEN], hex[32];
    int err = need_file(env, logger, "GetDbOptions", db, full);

    if (err == 0) {
        snprintf(hex, sizeof hex, "%llX", sn_db_options(full));
        append(env, result, hex);
    }
    sn_log("GetDbOptions %s -> %d", full, err);
    release(db);
    return err;
}

JNIEXPORT jint JNICALL Java_com_zentatec_domino_DominoNative_SetDbOptions(JNIEnv *env, jobject self,
        jobject logger, jstring jDb, jlong options, jlong mask)
{
    setup(env);
    char *db = str(env, jDb);
    char full[PATH_LEN];
    int err = need_file(env, logger, "SetDbOptions", db, full);

    if (err == 0)
        err = sn_set_db_options(full, (unsigned long long) options, (unsigned long long) mask);
    record(env, logger, "info", "SetDbOptions %s options=%llX mask=%llX -> %d", full, (unsigned long long) options,
           (unsigned long long) mask, err);
    release(db);
    return err;
}
