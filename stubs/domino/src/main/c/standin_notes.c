/* Stand-in for the Domino host's Notes C library (libnotes): the plain file work behind the
 * JNI natives of com.zentatec.domino.DominoNative (libdomino). Not the real library.
 *
 * Files it keeps in the data directory:
 *   standin-host.log    one line per call: time, what was asked (shared with the stubs/domino/bin programs)
 *   standin-dboptions   "<database>\t<hex options>" lines, the last line of a database wins
 * An ID file is text, one "key=value" line each (Java properties form), as the lotus.domino stand-in
 * writes it: "password=" holds "(S<salt><SHA-256 of salt and password>)" in hex (another value is
 * the password itself); an ID file without it has no password and opens with any password. */
#include "standin_notes.h"

#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>

#define DEFAULT_DATA_DIR "/local/notesdata"
#define LINE_MAX_LEN 4096

static char notes_ini[LINE_MAX_LEN];
static char data_dir[LINE_MAX_LEN];

static void chomp(char *s)
{
    size_t n = strlen(s);
    while (n > 0 && (s[n - 1] == '\n' || s[n - 1] == '\r' || s[n - 1] == ' ' || s[n - 1] == '\t'))
        s[--n] = '\0';
}

void sn_use_notes_ini(const char *path)
{
    snprintf(notes_ini, sizeof notes_ini, "%s", path == NULL ? "" : path);
}

const char *sn_data_dir(void)
{
    char line[LINE_MAX_LEN];
    const char *ini = notes_ini[0] != '\0' ? notes_ini : getenv("DOMINO_NOTESINI");
    FILE *f = fopen(ini != NULL && ini[0] != '\0' ? ini : DEFAULT_DATA_DIR "/notes.ini", "r");

    strcpy(data_dir, DEFAULT_DATA_DIR);
    if (f != NULL) {
        while (fgets(line, sizeof line, f) != NULL) {
            char *p = line;
            chomp(line);
            while (*p == ' ' || *p == '\t')
                p++;
            if (strncasecmp(p, "Directory", 9) != 0)
                continue;
            p += 9;
            while (*p == ' ' || *p == '\t')
                p++;
            if (*p++ != '=')
                continue;
            while (*p == ' ' || *p == '\t')
                p++;
            if (*p != '\0')
                snprintf(data_dir, sizeof data_dir, "%s", p);
            break;
        }
        fclose(f);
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

/* SHA-256 (FIPS 180-4), for the password hashes of ID files. */
static const unsigned int K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(unsigned int h[8], const unsigned char *b)
{
    unsigned int w[64], v[8], i, t1, t2;

    for (i = 0; i < 16; i++)
        w[i] = (unsigned int) b[4 * i] << 24 | (unsigned int) b[4 * i + 1] << 16 | (unsigned int) b[4 * i + 2] << 8 | b[4 * i + 3];
    for (i = 16; i < 64; i++)
        w[i] = w[i - 16] + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3)) + w[i - 7]
               + (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10));
    memcpy(v, h, sizeof v);
    for (i = 0; i < 64; i++) {
        t1 = v[7] + (ROR(v[4], 6) ^ ROR(v[4], 11) ^ ROR(v[4], 25)) + ((v[4] & v[5]) ^ (~v[4] & v[6])) + K[i] + w[i];
        t2 = (ROR(v[0], 2) ^ ROR(v[0], 13) ^ ROR(v[0], 22)) + ((v[0] & v[1]) ^ (v[0] & v[2]) ^ (v[1] & v[2]));
        memmove(v + 1, v, 7 * sizeof v[0]);
        v[4] += t1;
        v[0] = t1 + t2;
    }
    for (i = 0; i < 8; i++)
        h[i] += v[i];
}

static void sha256(const unsigned char *data, size_t len, unsigned char out[32])
{
    unsigned int h[8] = { 0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19 };
    unsigned char last[128];
    size_t i, rest = len % 64, tail = rest < 56 ? 64 : 128;
    unsigned long long bits = (unsigned long long) len * 8;

    for (i = 0; i + 64 <= len; i += 64)
        sha256_block(h, data + i);
    memset(last, 0, sizeof last);
    memcpy(last, data + len - rest, rest);
    last[rest] = 0x80;
    for (i = 0; i < 8; i++)
        last[tail - 1 - i] = (unsigned char) (bits >> (8 * i));
    for (i = 0; i < tail; i += 64)
        sha256_block(h, last + i);
    for (i = 0; i < 32; i++)
        out[i] = (unsigned char) (h[i / 4] >> (24 - 8 * (i % 4)));
}

/* "(S" + 8 salt bytes + SHA-256(salt, password) in upper-case hex + ")", the lotus.domino
 * stand-in's Session.hashPassword form. */
static void hash_password(const unsigned char salt[8], const char *password, char out[84])
{
    unsigned char buf[LINE_MAX_LEN + 8], digest[32];
    size_t n = strlen(password), i;

    if (n > LINE_MAX_LEN)
        n = LINE_MAX_LEN;
    memcpy(buf, salt, 8);
    memcpy(buf + 8, password, n);
    sha256(buf, n + 8, digest);
    strcpy(out, "(S");
    for (i = 0; i < 8; i++)
        sprintf(out + 2 + 2 * i, "%02X", salt[i]);
    for (i = 0; i < 32; i++)
        sprintf(out + 18 + 2 * i, "%02X", digest[i]);
    strcpy(out + 82, ")");
}

static int is_hash(const char *v)
{
    size_t i;

    if (strlen(v) != 83 || strncmp(v, "(S", 2) != 0 || v[82] != ')')
        return 0;
    for (i = 2; i < 82; i++)
        if (!((v[i] >= '0' && v[i] <= '9') || (v[i] >= 'A' && v[i] <= 'F')))
            return 0;
    return 1;
}

/* 1 when the line is the ID file's password entry ("password=" or "password:", any case). */
static int is_password_line(const char *line, const char **value)
{
    const char *p = line;

    while (*p == ' ' || *p == '\t')
        p++;
    if (strncasecmp(p, "password", 8) != 0)
        return 0;
    p += 8;
    while (*p == ' ' || *p == '\t')
        p++;
    if (*p != '=' && *p != ':')
        return 0;
    p++;
    while (*p == ' ' || *p == '\t')
        p++;
    if (value != NULL)
        *value = p;
    return 1;
}

/* The password entry with its properties escapes undone; 0 when there is none, -1 when the file
 * can't be read. */
static int read_password(const char *idfile, char *out, size_t n)
{
    char line[LINE_MAX_LEN];
    int found = 0;
    FILE *f = fopen(idfile, "r");

    if (f == NULL)
        return -1;
    while (!found && fgets(line, sizeof line, f) != NULL) {
        const char *p;
        char *o;
        chomp(line);
        if (!is_password_line(line, &p))
            continue;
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
    char stored[LINE_MAX_LEN], again[84];
    unsigned char salt[8];
    int r = read_password(idfile, stored, sizeof stored), i;

    if (r <= 0)
        return r == 0; /* an ID file without a password opens with any password */
    if (password == NULL)
        return 0;
    if (!is_hash(stored))
        return strcmp(stored, password) == 0;
    for (i = 0; i < 8; i++) {
        unsigned int b;
        sscanf(stored + 2 + 2 * i, "%2X", &b);
        salt[i] = (unsigned char) b;
    }
    hash_password(salt, password, again);
    return strcmp(stored, again) == 0;
}

int sn_id_set_password(const char *idfile, const char *password)
{
    char line[LINE_MAX_LEN], tmp[LINE_MAX_LEN + 32], hash[84];
    unsigned char salt[8];
    FILE *in = fopen(idfile, "r"), *out, *rnd;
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
        if (!is_password_line(line, NULL))
            fputs(line, out);
    }
    fclose(in);
    if (password != NULL && password[0] != '\0') {
        rnd = fopen("/dev/urandom", "rb");
        if (rnd == NULL || fread(salt, 1, sizeof salt, rnd) != sizeof salt)
            err = EIO;
        if (rnd != NULL)
            fclose(rnd);
        hash_password(salt, password, hash);
        fprintf(out, "password=%s\n", hash);
    }
    if (fclose(out) != 0 && err == 0)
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
