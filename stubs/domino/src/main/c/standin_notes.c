/* Stand-in for the Domino host's Notes C library (libnotes): the plain file work behind the
 * JNI natives of com.zentatec.domino.DominoNative (libdomino). Not the real library.
 *
 * Files it keeps in the data directory:
 *   standin-host.log    one line per call: time, what was asked (shared with the stubs/domino/bin programs)
 *   standin-dboptions   "<database>\t<hex options>" lines, the last line of a database wins
 * An ID file is text, one "Name=Value" line each (Java properties form); "Password=" holds its password. */
#include "standin_notes.h"

#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define NOTES_INI "/local/notesdata/notes.ini"
#define LINE_MAX_LEN 4096

static char data_dir[LINE_MAX_LEN];

static void chomp(char *s)
{
    size_t n = strlen(s);
    while (n > 0 && (s[n - 1] == '\n' || s[n - 1] == '\r' || s[n - 1] == ' ' || s[n - 1] == '\t'))
        s[--n] = '\0';
}

const char *sn_data_dir(void)
{
    if (data_dir[0] == '\0') {
        char line[LINE_MAX_LEN];
        FILE *f = fopen(NOTES_INI, "r");
        strcpy(data_dir, "/local/notesdata");
        if (f != NULL) {
            while (fgets(line, sizeof line, f) != NULL) {
                chomp(line);
                if (strncmp(line, "Directory=", 10) == 0 && line[10] != '\0') {
                    snprintf(data_dir, sizeof data_dir, "%s", line + 10);
                    break;
                }
            }
            fclose(f);
        }
    }
    return data_dir;
}

void sn_path(char *out, size_t n, const char *path)
{
    if (path == NULL)
        path = "";
    if (path[0] == '/')
        snprintf(out, n, "%s", path);
    else
        snprintf(out, n, "%s/%s", sn_data_dir(), path);
}

void sn_log(const char *fmt, ...)
{
    char file[LINE_MAX_LEN + 32], stamp[32];
    time_t now = time(NULL);
    va_list ap;
    FILE *f;

    snprintf(file, sizeof file, "%s/standin-host.log", sn_data_dir());
    f = fopen(file, "a");
    if (f == NULL)
        return;
    strftime(stamp, sizeof stamp, "%Y-%m-%dT%H:%M:%S", localtime(&now));
    fprintf(f, "%s libnotes ", stamp);
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

int sn_exists(const char *path)
{
    struct stat st;
    return stat(path, &st) == 0;
}

int sn_copy(const char *src, const char *dst)
{
    char buf[65536];
    size_t n;
    int err = 0;
    FILE *in = fopen(src, "rb"), *out;

    if (in == NULL)
        return errno;
    out = fopen(dst, "wb");
    if (out == NULL) {
        err = errno;
        fclose(in);
        return err;
    }
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) {
            err = errno ? errno : EIO;
            break;
        }
    }
    if (ferror(in) && err == 0)
        err = EIO;
    fclose(in);
    if (fclose(out) != 0 && err == 0)
        err = errno;
    return err;
}

/* The value of the "Password=" line with its properties escapes undone; 0 when there is none,
 * -1 when the file can't be read. */
static int read_password(const char *idfile, char *out, size_t n)
{
    char line[LINE_MAX_LEN];
    int found = 0;
    FILE *f = fopen(idfile, "r");

    if (f == NULL)
        return -1;
    while (!found && fgets(line, sizeof line, f) != NULL) {
        char *p, *o;
        chomp(line);
        if (strncmp(line, "Password", 8) != 0)
            continue;
        p = line + 8;
        while (*p == ' ')
            p++;
        if (*p != '=' && *p != ':')
            continue;
        p++;
        while (*p == ' ')
            p++;
        for (o = out; *p != '\0' && (size_t) (o - out) < n - 1; p++) {
            if (*p == '\\' && p[1] != '\0')
                p++;
            *o++ = *p;
        }
        *o = '\0';
        found = 1;
    }
    fclose(f);
    return found;
}

int sn_id_password_ok(const char *idfile, const char *password)
{
    char stored[LINE_MAX_LEN];
    int r = read_password(idfile, stored, sizeof stored);

    if (r < 0)
        return 0;
    if (r == 0)
        stored[0] = '\0';
    return strcmp(stored, password == NULL ? "" : password) == 0;
}

int sn_id_set_password(const char *idfile, const char *password)
{
    char line[LINE_MAX_LEN], tmp[LINE_MAX_LEN + 32];
    FILE *in = fopen(idfile, "r"), *out;
    int err = 0;

    if (in == NULL)
        return errno;
    snprintf(tmp, sizeof tmp, "%s.standin-tmp", idfile);
    out = fopen(tmp, "w");
    if (out == NULL) {
        err = errno;
        fclose(in);
        return err;
    }
    while (fgets(line, sizeof line, in) != NULL) {
        char *p = line;
        if (strncmp(p, "Password", 8) == 0) {
            p += 8;
            while (*p == ' ')
                p++;
            if (*p == '=' || *p == ':')
                continue;
        }
        fputs(line, out);
    }
    fclose(in);
    if (password != NULL && password[0] != '\0') {
        const char *c;
        fputs("Password=", out);
        for (c = password; *c != '\0'; c++) {
            if (*c == '\\' || *c == '=' || *c == ':' || *c == '#' || *c == '!' || (c == password && *c == ' '))
                fputc('\\', out);
            fputc(*c, out);
        }
        fputc('\n', out);
    }
    if (fclose(out) != 0)
        err = errno;
    if (err == 0 && rename(tmp, idfile) != 0)
        err = errno;
    if (err != 0)
        remove(tmp);
    return err;
}

unsigned long long sn_db_options(const char *db)
{
    char file[LINE_MAX_LEN + 32], line[LINE_MAX_LEN];
    unsigned long long options = 0;
    size_t len = strlen(db);
    FILE *f;

    snprintf(file, sizeof file, "%s/standin-dboptions", sn_data_dir());
    f = fopen(file, "r");
    if (f == NULL)
        return 0;
    while (fgets(line, sizeof line, f) != NULL) {
        if (strncmp(line, db, len) == 0 && line[len] == '\t')
            options = strtoull(line + len + 1, NULL, 16);
    }
    fclose(f);
    return options;
}

int sn_set_db_options(const char *db, unsigned long long options, unsigned long long mask)
{
    char file[LINE_MAX_LEN + 32];
    unsigned long long value = (sn_db_options(db) & ~mask) | (options & mask);
    FILE *f;

    snprintf(file, sizeof file, "%s/standin-dboptions", sn_data_dir());
    f = fopen(file, "a");
    if (f == NULL)
        return errno;
    fprintf(f, "%s\t%llX\n", db, value);
    return fclose(f) == 0 ? 0 : errno;
}
