/* Stand-in for the Domino host's Notes C library (libnotes): the plain file work behind the
 * JNI natives of com.zentatec.domino.DominoNative (libdomino). Not the real library. */
#ifndef STANDIN_NOTES_H
#define STANDIN_NOTES_H

#include <stddef.h>

/* notes.ini to read: the path given here (the JVM's domino.notesini property), else the environment's
 * DOMINO_NOTESINI, else /local/notesdata/notes.ini. */
void sn_use_notes_ini(const char *path);
/* The data directory: notes.ini "Directory=", else /local/notesdata. */
const char *sn_data_dir(void);
/* A path as given when absolute, else under the data directory. */
void sn_path(char *out, size_t n, const char *path);
/* Appends one line (time, then the text) to standin-host.log in the data directory. */
void sn_log(const char *fmt, ...);
/* Copies a file; 0 on success, else an errno value. */
int sn_copy(const char *src, const char *dst);
/* 1 when the file exists. */
int sn_exists(const char *path);
/* 1 when the password opens the ID file ("password=" line; without one any password opens it). */
int sn_id_password_ok(const char *idfile, const char *password);
/* Sets the ID file's password (NULL or "" removes it); 0 on success, else an errno value. */
int sn_id_set_password(const char *idfile, const char *password);
/* Database option flags kept in standin-dboptions in the data directory. */
unsigned long long sn_db_options(const char *db);
int sn_set_db_options(const char *db, unsigned long long options, unsigned long long mask);

#endif
