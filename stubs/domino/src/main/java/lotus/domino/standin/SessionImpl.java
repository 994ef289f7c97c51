// Stand-in for the Domino server's Java API (lotus.domino): Session, on this machine's data
// directory and notes.ini (see Store).
package lotus.domino.standin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import lotus.domino.AdministrationProcess;
import lotus.domino.Database;
import lotus.domino.DateRange;
import lotus.domino.DateTime;
import lotus.domino.DbDirectory;
import lotus.domino.Directory;
import lotus.domino.DxlExporter;
import lotus.domino.DxlImporter;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Registration;
import lotus.domino.Session;
import lotus.domino.Stream;

public class SessionImpl extends Obj implements Session {
    /** The file under the data directory where console commands and agent runs are recorded (the host stand-ins' log). */
    static final String CONSOLE_RECORD = "standin-host.log";
    static final String VERSION = "Release 8.5.3|stand-in";

    /** The signed-in user's canonical name; null for the server's own session. */
    final String user;
    private boolean convertMime = true;

    public SessionImpl(String user) {
        this.user = user;
    }

    /** A session for a user whose Person document's HTTPPassword the password verifies. */
    public static Session login(String host, String user, String password) throws NotesException {
        SessionImpl server = new SessionImpl(null);
        DirectoryImpl.Navigator nav = (DirectoryImpl.Navigator) server.getDirectory()
                .lookupNames("($Users)", new Vector(java.util.List.of(user)), new Vector(java.util.List.of("FullName", "HTTPPassword")), false);
        if (!nav.isMatchLocated()) {
            throw Store.error(4000, "Server access denied: unknown user " + user);
        }
        Vector hash = nav.getNthItemValue(2);
        if (hash.isEmpty() || password == null || !server.verifyPassword(password, String.valueOf(hash.get(0)))) {
            throw Store.error(4000, "Password or other security violation for user " + user);
        }
        return new SessionImpl(String.valueOf(nav.getNthItemValue(1).get(0)));
    }

    // ---- server and user

    public String getServerName() {
        String s = Store.iniGet("ServerName");
        return s == null ? "" : new NameImpl(s).getCanonical();
    }

    public String getUserName() {
        return user != null ? user : getServerName();
    }

    boolean isThisServer(String server) {
        String mine = getServerName();
        return NameImpl.abbreviate(server).equalsIgnoreCase(NameImpl.abbreviate(mine))
                || server.equalsIgnoreCase(new NameImpl(mine).getCommon());
    }

    public String getNotesVersion() {
        return VERSION;
    }

    public Name createName(String name) {
        return new NameImpl(name);
    }

    // ---- notes.ini

    public String getEnvironmentString(String name, boolean system) {
        String v = Store.iniGet(system ? name : "$" + name);
        return v == null ? "" : v;
    }

    public void setEnvironmentVar(String name, Object value, boolean system) throws NotesException {
        Store.iniSet(system ? name : "$" + name, value == null ? "" : Dxl.valueText(value instanceof Number ? ((Number) value).doubleValue() : value));
    }

    // ---- databases

    public Database getDatabase(String server, String path) {
        DbImpl db = new DbImpl(this, Store.file(path == null ? "" : path));
        if (path != null && !path.isEmpty()) {
            db.open();
        }
        return db;
    }

    /** The database, opened; when it cannot be opened, a new empty one if asked to create it, else null. */
    public Database getDatabase(String server, String path, boolean createOnFail) throws NotesException {
        Database db = getDatabase(server, path);
        if (db.isOpen()) {
            return db;
        }
        return createOnFail && path != null && !path.isEmpty() ? getDbDirectory(server).createDatabase(path, true) : null;
    }

    public DbDirectory getDbDirectory(String server) {
        return new DbDirImpl(this);
    }

    public Directory getDirectory() {
        return new DirectoryImpl(this);
    }

    // ---- values

    public DateTime createDateTime(Calendar c) {
        return new Dates.DateTimeImpl(new Dates.Value(c.getTimeInMillis(), false, false));
    }

    public DateTime createDateTime(Date d) {
        return new Dates.DateTimeImpl(new Dates.Value(d.getTime(), false, false));
    }

    public DateTime createDateTime(String s) throws NotesException {
        return new Dates.DateTimeImpl(Dates.parseText(s));
    }

    public DateRange createDateRange(DateTime start, DateTime end) {
        return new Dates.DateRangeImpl(start, end);
    }

    public Stream createStream() {
        return new StreamImpl();
    }

    public boolean isConvertMIME() {
        return convertMime;
    }

    public void setConvertMIME(boolean b) {
        convertMime = b;
    }

    /** Only @GetCurrentTimeZone: this machine's zone as Z=offset$DO=dst$DL=law$ZN=name. */
    public Vector evaluate(String formula) throws NotesException {
        if (!formula.trim().equalsIgnoreCase("@GetCurrentTimeZone")) {
            throw Store.error(4160, "Formula not supported by the stand-in: " + formula);
        }
        Vector v = new Vector();
        v.add(timeZone(TimeZone.getDefault()));
        return v;
    }

    /**
     * Z is the standard offset west of Greenwich in hours (half hours as minutes*100+hours, negative
     * east); DL is the start and end of daylight saving time as month, week (-1 the last) and weekday
     * (1 Sunday).
     */
    static String timeZone(TimeZone tz) {
        int minutes = -tz.getRawOffset() / 60000;
        int h = Math.abs(minutes) / 60, m = Math.abs(minutes) % 60;
        String z = (minutes < 0 ? "-" : "") + (m == 0 ? "" + h : "" + (m * 100 + h));
        StringBuilder sb = new StringBuilder("Z=" + z + "$DO=" + (tz.observesDaylightTime() ? 1 : 0));
        if (tz.observesDaylightTime()) {
            ZoneRules rules = ZoneId.of(tz.getID()).getRules();
            int year = LocalDateTime.now().getYear();
            Instant t = LocalDateTime.of(year, 1, 1, 0, 0).atZone(ZoneId.of(tz.getID())).toInstant();
            StringBuilder law = new StringBuilder();
            for (int i = 0; i < 2; i++) {
                ZoneOffsetTransition tr = rules.nextTransition(t);
                LocalDateTime d = tr.getDateTimeBefore();
                int week = d.getDayOfMonth() + 7 > d.toLocalDate().lengthOfMonth() ? -1 : (d.getDayOfMonth() - 1) / 7 + 1;
                law.append(law.length() > 0 ? " " : "").append(d.getMonthValue()).append(' ').append(week)
                        .append(' ').append(d.getDayOfWeek().getValue() % 7 + 1);
                t = tr.getInstant();
            }
            if (rules.isDaylightSavings(LocalDateTime.of(year, 1, 1, 0, 0).atZone(ZoneId.of(tz.getID())).toInstant())) {
                String[] p = law.toString().split(" ");
                law = new StringBuilder(p[3] + " " + p[4] + " " + p[5] + " " + p[0] + " " + p[1] + " " + p[2]);
            }
            sb.append("$DL=").append(law);
        }
        return sb.append("$ZN=").append(tz.getDisplayName(false, TimeZone.LONG, Locale.US)).toString();
    }

    // ---- passwords

    /** A salted SHA-256 hash, written "(S" + hex salt + hex hash + ")". */
    public String hashPassword(String password) throws NotesException {
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        return hash(salt, password);
    }

    static String hash(byte[] salt, String password) throws NotesException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            md.update(password.getBytes(StandardCharsets.UTF_8));
            return "(S" + hex(salt) + hex(md.digest()) + ")";
        } catch (NoSuchAlgorithmException e) {
            throw Store.error(4000, e.toString());
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    /** Checks a password against a hash from hashPassword (a value that is no such hash is compared as it is). */
    public boolean verifyPassword(String password, String hashed) throws NotesException {
        if (hashed == null || password == null) {
            return false;
        }
        if (!hashed.matches("\\(S[0-9A-F]{80}\\)")) {
            return hashed.equals(password);
        }
        byte[] salt = new byte[8];
        for (int i = 0; i < 8; i++) {
            salt[i] = (byte) Integer.parseInt(hashed.substring(2 + 2 * i, 4 + 2 * i), 16);
        }
        return hash(salt, password).equals(hashed);
    }

    // ---- server work

    /** Records the command in the console record under the data directory; there is no console output. */
    public String sendConsoleCommand(String server, String command) throws NotesException {
        record("sendConsoleCommand " + (server == null ? "" : server) + ": " + command);
        return "";
    }

    static synchronized void record(String line) throws NotesException {
        File f = new File(Store.dataDir(), CONSOLE_RECORD);
        try (FileWriter w = new FileWriter(f, StandardCharsets.UTF_8, true)) {
            w.write(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + " " + line + "\n");
        } catch (IOException e) {
            throw Store.error(4005, "Unable to write " + f + ": " + e.getMessage());
        }
    }

    public Registration createRegistration() {
        return new RegistrationImpl(this);
    }

    public AdministrationProcess createAdministrationProcess(String server) {
        return new AdminpImpl(this, server);
    }

    public DxlExporter createDxlExporter() {
        return new DxlExporterImpl();
    }

    public DxlImporter createDxlImporter() {
        return new DxlImporterImpl();
    }

    public String toString() {
        return "Session " + getUserName();
    }
}
