/*
 * liblinux: the JNI natives of com.zentatec.utils.LinuxNative and
 * com.zentatec.utils.SimpleUnixDomainSocketInterface (System.loadLibrary("linux")).
 * Each call keeps the errno of its system call for this thread; LinuxNative.errno() reads it.
 * Built by 004_zentatec's pom into target/native/liblinux.so.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <poll.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <sys/un.h>
#include <sys/wait.h>

static __thread int saved_errno;

/* result of a system call: keeps errno when it failed */
static int keep(int result)
{
  saved_errno = (result < 0) ? errno : 0;
  return result;
}

/* logger.warning(message), when a Logger was given */
static void warn(JNIEnv *env, jobject logger, const char *what, const char *arg)
{
  char msg[512];
  jclass cls;
  jmethodID mid;

  if (logger == NULL)
    return;
  snprintf(msg, sizeof msg, "LinuxNative: %s(%s) failed: %s", what, arg ? arg : "", strerror(saved_errno));
  cls = (*env)->GetObjectClass(env, logger);
  mid = (*env)->GetMethodID(env, cls, "warning", "(Ljava/lang/String;)V");
  if (mid != NULL)
    (*env)->CallVoidMethod(env, logger, mid, (*env)->NewStringUTF(env, msg));
}

JNIEXPORT jint JNICALL Java_com_zentatec_utils_LinuxNative_Errno
  (JNIEnv *env, jobject self, jobject logger)
{
  return saved_errno;
}

JNIEXPORT jlong JNICALL Java_com_zentatec_utils_LinuxNative_GetPID
  (JNIEnv *env, jobject self, jobject logger)
{
  return (jlong)getpid();
}

JNIEXPORT jint JNICALL Java_com_zentatec_utils_LinuxNative_GetGID
  (JNIEnv *env, jobject self, jobject logger)
{
  return (jint)getgid();
}

JNIEXPORT void JNICALL Java_com_zentatec_utils_LinuxNative_SetGID
  (JNIEnv *env, jobject self, jint gid, jobject logger)
{
  if (keep(setgid((gid_t)gid)) < 0)
    warn(env, logger, "setgid", NULL);
}

JNIEXPORT jint JNICALL Java_com_zentatec_utils_LinuxNative_Chmod
  (JNIEnv *env, jobject self, jobject logger, jstring path, jint mode)
{
  const char *p;
  int result;

  if (path == NULL)
    return -1;
  p = (*env)->GetStringUTFChars(env, path, NULL);
  result = keep(chmod(p, (mode_t)mode));
  if (result < 0)
    warn(env, logger, "chmod", p);
  (*env)->ReleaseStringUTFChars(env, path, p);
  return result;
}

JNIEXPORT jint JNICALL Java_com_zentatec_utils_LinuxNative_Fork
  (JNIEnv *env, jobject self, jobject logger)
{
  int result = keep(fork());

  if (result < 0)
    warn(env, logger, "fork", NULL);
  return result;
}

JNIEXPORT jint JNICALL Java_com_zentatec_utils_LinuxNative_Waitpid
  (JNIEnv *env, jobject self, jobject logger, jint cpid, jintArray status, jint options)
{
  int st = 0;
  jint value;
  int result = keep(waitpid((pid_t)cpid, &st, options));

  if (result < 0)
    warn(env, logger, "waitpid", NULL);
  else if (status != NULL && (*env)->GetArrayLength(env, status) > 0)
  {
    value = st;
    (*env)->SetIntArrayRegion(env, status, 0, 1, &value);
  }
  return result;
}

/* infop receives, as far as it is long: si_signo, si_code, si_pid, si_uid, si_status */
JNIEXPORT jint JNICALL Java_com_zentatec_utils_LinuxNative_Waitid
  (JNIEnv *env, jobject self, jobject logger, jint idtype, jint id, jintArray infop, jint options)
{
  siginfo_t info;
  jint values[5];
  jsize n;
  int result;

  memset(&info, 0, sizeof info);
  result = keep(waitid((idtype_t)idtype, (id_t)id, &info, options));
  if (result < 0)
  {
    warn(env, logger, "waitid", NULL);
    return result;
  }
  if (infop != NULL)
  {
    values[0] = info.si_signo;
    values[1] = info.si_code;
    values[2] = info.si_pid;
    values[3] = info.si_uid;
    values[4] = info.si_status;
    n = (*env)->GetArrayLength(env, infop);
    (*env)->SetIntArrayRegion(env, infop, 0, n < 5 ? n : 5, values);
  }
  return result;
}

/* statbuf receives, as far as it is long: st_mode, st_uid, st_gid, st_size, st_atime, st_mtime, st_ctime */
JNIEXPORT jint JNICALL Java_com_zentatec_utils_LinuxNative_LStat
  (JNIEnv *env, jobject self, jstring path, jintArray statbuf)
{
  struct stat st;
  const char *p;
  jint values[7];
  jsize n;
  int result;

  if (path == NULL)
    return -1;
  p = (*env)->GetStringUTFChars(env, path, NULL);
  result = keep(lstat(p, &st));
  (*env)->ReleaseStringUTFChars(env, path, p);
  if (result == 0 && statbuf != NULL)
  {
    values[0] = st.st_mode;
    values[1] = st.st_uid;
    values[2] = st.st_gid;
    values[3] = (jint)st.st_size;
    values[4] = (jint)st.st_atime;
    values[5] = (jint)st.st_mtime;
    values[6] = (jint)st.st_ctime;
    n = (*env)->GetArrayLength(env, statbuf);
    (*env)->SetIntArrayRegion(env, statbuf, 0, n < 7 ? n : 7, values);
  }
  return result;
}

/* file2 becomes a symbolic link to file1 */
JNIEXPORT jint JNICALL Java_com_zentatec_utils_LinuxNative_Symlink
  (JNIEnv *env, jobject self, jstring file1, jstring file2)
{
  const char *target, *link;
  int result;

  if (file1 == NULL || file2 == NULL)
    return -1;
  target = (*env)->GetStringUTFChars(env, file1, NULL);
  link = (*env)->GetStringUTFChars(env, file2, NULL);
  result = keep(symlink(target, link));
  (*env)->ReleaseStringUTFChars(env, file1, target);
  (*env)->ReleaseStringUTFChars(env, file2, link);
  return result;
}

/* a connected stream socket to the Unix domain socket at path, or -1 */
JNIEXPORT jint JNICALL Java_com_zentatec_utils_SimpleUnixDomainSocketInterface_Connect
  (JNIEnv *env, jobject self, jstring path)
{
  struct sockaddr_un addr;
  const char *p;
  int s, result;

  if (path == NULL)
    return -1;
  memset(&addr, 0, sizeof addr);
  addr.sun_family = AF_UNIX;
  p = (*env)->GetStringUTFChars(env, path, NULL);
  if (strlen(p) >= sizeof addr.sun_path)
  {
    (*env)->ReleaseStringUTFChars(env, path, p);
    saved_errno = ENAMETOOLONG;
    return -1;
  }
  strcpy(addr.sun_path, p);
  (*env)->ReleaseStringUTFChars(env, path, p);

  s = keep(socket(AF_UNIX, SOCK_STREAM, 0));
  if (s < 0)
    return -1;
  do
    result = keep(connect(s, (struct sockaddr *)&addr, sizeof addr));
  while (result < 0 && saved_errno == EINTR);
  if (result < 0)
  {
    close(s);
    return -1;
  }
  return s;
}

JNIEXPORT void JNICALL Java_com_zentatec_utils_SimpleUnixDomainSocketInterface_Close
  (JNIEnv *env, jobject self, jint s)
{
  if (s >= 0)
    keep(close(s));
}

/* the next byte (0-255), or -1 at end of stream or on error */
JNIEXPORT jint JNICALL Java_com_zentatec_utils_SimpleUnixDomainSocketInterface_Read
  (JNIEnv *env, jobject self, jint s)
{
  unsigned char c;
  ssize_t n;

  if (s < 0)
    return -1;
  do
    n = keep(read(s, &c, 1));
  while (n < 0 && saved_errno == EINTR);
  return (n == 1) ? c : -1;
}

/* 0 when nothing arrived on s within timeout ms, else 1 (data, end of stream or an error for Read) */
JNIEXPORT jint JNICALL Java_com_zentatec_utils_SimpleUnixDomainSocketInterface_Poll
  (JNIEnv *env, jobject self, jint s, jint timeout)
{
  struct pollfd p;
  int n;

  if (s < 0)
    return 1;
  p.fd = s;
  p.events = POLLIN;
  do
    n = keep(poll(&p, 1, timeout));
  while (n < 0 && saved_errno == EINTR);
  return (n == 0) ? 0 : 1;
}

JNIEXPORT void JNICALL Java_com_zentatec_utils_SimpleUnixDomainSocketInterface_Write
  (JNIEnv *env, jobject self, jint b, jint s)
{
  unsigned char c = (unsigned char)b;
  ssize_t n;

  if (s < 0)
    return;
  do
    n = keep(send(s, &c, 1, MSG_NOSIGNAL));
  while (n < 0 && saved_errno == EINTR);
}
