#!/bin/sh
# Lays out the stand-in for the Domino appliance host on this machine (run as root, before any
# Maven build; safe to run again: notes.ini values, ID files and accounts already there are kept,
# the programs, libraries and shipped data files are put in place anew):
#   /local/notesdata           data directory with notes.ini (keys the code reads), server.id and
#                              cert.id (stand-in ID files, no password), mail/; names.nsf, admin4.nsf,
#                              log.nsf, busytime.nsf, ZentatecBlueSetup.nsf when missing; the templates
#                              mail85.ntf, resrc8.ntf, dircat5.ntf, toolbox.ntf, teamrm7.ntf, and
#                              domcfg5.ntf, iwaredir.ntf when missing
#   /TWISTER                   notesdata -> /local/notesdata, name (the add-on's name), home/maillog/Files
#   /opt/ibm/lotus/bin         the Domino programs' stand-ins from stubs/domino/bin; `server` also on PATH
#   /opt/ibm/lotus/notes/latest/linux   libnotes.so and libdomino.so (JNI stand-ins, built with gcc)
#   /usr/local/bin             domino-backup and domino-sendmail (start the project's DominoBackup and
#                              DominoSendmail), domino-compact, domino-mail-retriever and
#                              domino-set-daos-state-runner stand-ins
#   /home/notes, /home/notesbackup (emails, notesid, notesdata, .lic), /sandbox-tools (fshadow.sh,
#   VERSION, ndc-plugins); the accounts notes, notesbackup and domino
# Data files the programs read at these paths ship in 003_zentatec/src/main/resources/appliance/,
# laid out as on the host; they are copied into place.
set -e
here=$(cd "$(dirname "$0")" && pwd)
repo=$(cd "$here/../.." && pwd)
data=/local/notesdata
bin=/opt/ibm/lotus/bin
lib=/opt/ibm/lotus/notes/latest/linux

mkdir -p "$data/mail" "$bin" "$lib" /home/notes /home/domino /home/notesbackup/emails /home/notesbackup/notesid/server \
         /home/notesbackup/notesdata /home/notesbackup/.lic /sandbox-tools/ndc-plugins /TWISTER/home/maillog/Files

# The appliance's accounts the code names (DominoTeamNames: data, backup and code teams).
for u in notes notesbackup domino; do
  id -u "$u" >/dev/null 2>&1 || useradd -r -U -M -d "/home/$u" -s /usr/sbin/nologin "$u"
done

# notes.ini: each key the code reads is added when missing; values already there stay.
ini=$data/notes.ini
[ -s "$ini" ] || echo "[Notes]" > "$ini"
while IFS='=' read -r key value; do
  grep -q "^$key=" "$ini" || printf '%s=%s\n' "$key" "$value" >> "$ini"
done <<EOF
Directory=$data
ServerName=CN=domino/O=zentatec
Domain=zentatec
Admin=CN=admin/O=zentatec
ServerSetup=1
KeyFileName=server.id
ServerKeyFileName=server.id
EOF

# Stand-in ID files in the lotus.domino stand-in's form ("key=value" lines); no "password=" line:
# no password yet (DominoCLI "passwd <idfile> <old> <new>" sets one).
[ -f "$data/server.id" ] || printf 'type=server\nname=CN=domino/O=zentatec\n' > "$data/server.id"
[ -f "$data/cert.id" ] || printf 'type=certifier\nname=O=zentatec\n' > "$data/cert.id"

# Databases the programs open, as the lotus.domino stand-in's DXL, each with its own replica id; a
# database already there is kept. names.nsf: this server's Server document (with the host name and
# mail domain of the shipped key files, as the connector sets them) and Server Configuration document,
# the LocalDomainAdmins group and the Person document of the admin (notes.ini Admin), who is the
# appliance's root (short name root; the connector's Domino administrator) and holds the directory's
# roles in its ACL; log.nsf; busytime.nsf (the connector reads its entries); the web login and
# redirector templates of the e-mail setup (the redirector's first document holds its SSLPort).
# Domino's other databases and templates ship as data files in stubs/domino/notesdata (below).
ini_value() { sed -n "s/^$1=//p" "$ini" | head -n 1; }
srv=$(ini_value ServerName)
admin=$(ini_value Admin)
admin_cn=${admin#CN=}
text() { printf "<item name='%s'><text>%s</text></item>" "$1" "$2"; }
doc() { printf "<document form='%s'>%s%s</document>" "$1" "$(text Form "$1")" "$2"; }
db() { [ -e "$data/$1" ] || printf "<database title='%s' replicaid='%s' templatename='%s'>%s</database>\n" \
         "$2" "$(od -An -N8 -tx1 /dev/urandom | tr -d ' \n' | tr a-f A-F)" "$3" "$4" > "$data/$1"; }
server_doc=$(doc Server "$(text ServerName "$srv")$(text Domain "$(ini_value Domain)")$(text SMTPFullHostDomain mail.example.test)")
config_doc=$(doc 'Server Configuration' "$(text ServerName "$srv")")
admins=$(doc Group "$(text ListName LocalDomainAdmins)$(text GroupType 0)$(text Members "$admin")")
admin_doc=$(doc Person "$(text Type Person)$(text FullName "$admin")$(text LastName "${admin_cn%%/*}")$(text ShortName root)")
roles=$(for r in UserCreator UserModifier GroupCreator GroupModifier ServerCreator ServerModifier PolicyCreator PolicyModifier PolicyReader; do
  printf '<role>[%s]</role>' $r; done)
names_acl="<acl>$roles<aclentry name='$admin' level='manager'>$roles</aclentry><aclentry name='$srv' level='manager'/>\
<aclentry name='LocalDomainAdmins' level='manager'/></acl>"
db names.nsf Directory '' "$names_acl$server_doc$config_doc$admins$admin_doc"
db log.nsf Log '' ''
db busytime.nsf 'Busy Time' '' ''
db domcfg5.ntf 'Web Server Configuration' '' ''
db iwaredir.ntf 'Redirector' '' "<document>$(text SSLPort 443)</document>"

# The appliance keeps the data directory under /TWISTER; the add-on's name is "domino".
[ -e /TWISTER/notesdata ] || ln -s "$data" /TWISTER/notesdata
[ -f /TWISTER/name ] || echo domino > /TWISTER/name

# The Domino programs, and `server` on PATH (DominoSession runs it by name).
for f in server updall compact convert design standin-common.sh; do
  install -m 755 "$here/bin/$f" "$bin/$f"
done
ln -sf "$bin/server" /usr/local/bin/server
install -m 755 "$here/bin/fshadow.sh" /sandbox-tools/fshadow.sh
install -m 755 "$here/bin/domino-compact" /usr/local/bin/domino-compact
install -m 755 "$here/bin/domino-mail-retriever" /usr/local/bin/domino-mail-retriever

# The JNI libraries, built with gcc (programs find them with -Djava.library.path=$lib).
sh "$here/src/main/c/build.sh" "$lib"

# The appliance programs whose code the project holds start it from this checkout's build.
cp_="$repo/003_zentatec/target/zentatec-domino-1.0-SNAPSHOT.jar:$repo/003_zentatec/target/lib/*"
libpath="$lib:$repo/004_zentatec/target/native"
for prog in domino-backup:com.zentatec.dbackup.DominoBackup domino-sendmail:com.zentatec.domino.DominoSendmail; do
  cat > "/usr/local/bin/${prog%%:*}" <<EOF
#!/bin/sh
# Stand-in for the appliance's ${prog%%:*}: starts the project's ${prog#*:} (built by mvn package).
# LD_LIBRARY_PATH too: the child JVMs of -useSubProcs get the environment, not -D options.
export LD_LIBRARY_PATH="$libpath\${LD_LIBRARY_PATH:+:\$LD_LIBRARY_PATH}"
exec java -Djava.library.path="$libpath" -cp "$cp_" ${prog#*:} "\$@"
EOF
  chmod 755 "/usr/local/bin/${prog%%:*}"
done
# The DAOS runner stand-in, with this checkout's paths filled in (it starts the project's DominoDAOSManager).
sed -e "s|@CLASSPATH@|$cp_|" -e "s|@LIBPATH@|$libpath|" "$here/bin/domino-set-daos-state-runner" \
    > /usr/local/bin/domino-set-daos-state-runner
chmod 755 /usr/local/bin/domino-set-daos-state-runner

# Data files at fixed appliance paths (e-mail templates, /sandbox-tools/VERSION, the policy database
# ZentatecBlueSetup.nsf), and Domino's own databases and templates in the stand-in's file form
# (stubs/domino/notesdata: admin4.nsf, mail85.ntf, resrc8.ntf, dircat5.ntf, toolbox.ntf, teamrm7.ntf).
lay_out() {
  (cd "$1" && find . -type f) | while read -r f; do
    dst="$2/${f#./}"
    case "$dst" in "$data"/*.nsf) [ -e "$dst" ] && continue;; esac   # a database already there is kept
    mkdir -p "$(dirname "$dst")"
    cp "$1/$f" "$dst"
  done
}
lay_out "$repo/003_zentatec/src/main/resources/appliance" ""
lay_out "$here/notesdata" "$data"

echo "host-setup: stand-in Domino host laid out (data $data, programs $bin, libraries $lib)"
