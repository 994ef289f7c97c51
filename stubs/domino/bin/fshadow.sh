#!/bin/sh
# Stand-in for the appliance's /sandbox-tools/fshadow.sh, which the installer's ModifyFilesystem
# action runs (as root) to add files to, or remove them from, the shadow filesystem whose files
# overlay the root filesystem:
#   fshadow.sh -c cp -f <src> -d <dst> -o <owner> -p <perms> -r <rootfs> -s <shadowfs>
#   fshadow.sh -c rm -d <dst> -o <owner> -p <perms> -r <rootfs> -s <shadowfs>
# cp puts <src> at <shadowfs>/<dst> and <rootfs>/<dst> with the owner and permissions given; rm
# removes both. Each call is recorded in standin-host.log under the data directory.
. /opt/ibm/lotus/bin/standin-common.sh
record "$@"
cmd= src= dst= owner= perms= rootfs=/ shadowfs=
while [ $# -gt 1 ]; do
  case "$1" in
    -c) cmd=$2 ;; -f) src=$2 ;; -d) dst=$2 ;; -o) owner=$2 ;; -p) perms=$2 ;; -r) rootfs=$2 ;; -s) shadowfs=$2 ;;
    *) echo "fshadow.sh: unknown option $1" >&2; exit 2 ;;
  esac
  shift 2
done
[ -n "$dst" ] && [ -n "$shadowfs" ] || { echo "fshadow.sh: -d and -s are needed" >&2; exit 2; }
case "$cmd" in
  cp)
    [ -f "$src" ] || { echo "fshadow.sh: $src not found" >&2; exit 1; }
    for root in "$shadowfs" "$rootfs"; do
      f="${root%/}/${dst#/}"
      mkdir -p "$(dirname "$f")" && rm -f "$f" && cp "$src" "$f" || exit 1
      [ -z "$owner" ] || chown "$owner" "$f" || exit 1
      [ -z "$perms" ] || chmod "$perms" "$f" || exit 1
    done
    ;;
  rm)
    rm -rf "${shadowfs%/}/${dst#/}" "${rootfs%/}/${dst#/}"
    ;;
  *)
    echo "fshadow.sh: -c cp or -c rm" >&2; exit 2
    ;;
esac
