# The shared part of the Domino host program stand-ins in this folder (sourced by each). Gives the
# data directory (notes.ini "Directory=", default /local/notesdata; notes.ini is $DOMINO_NOTESINI
# when set, as for the Java stand-in) and record(), which appends one line (time, program,
# arguments) to standin-host.log there, the log the JNI library stand-in writes too.
DATA_DIR=$(grep -i '^ *directory *=' "${DOMINO_NOTESINI:-/local/notesdata/notes.ini}" 2>/dev/null | head -n 1 | sed 's/^[^=]*= *//' | tr -d '\r')
DATA_DIR=${DATA_DIR:-/local/notesdata}
PROGRAM=$(basename "$0")

record() {
  { printf '%s %s' "$(date +%Y-%m-%dT%H:%M:%S)" "$PROGRAM"
    for a in "$@"; do printf ' %s' "$a"; done
    printf '\n'; } >> "$DATA_DIR/standin-host.log" 2>/dev/null || true
}

# A database path as given when absolute, else under the data directory.
db_path() {
  case "$1" in /*) printf '%s' "$1" ;; *) printf '%s/%s' "$DATA_DIR" "$1" ;; esac
}
