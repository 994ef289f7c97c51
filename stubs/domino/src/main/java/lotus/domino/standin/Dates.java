// Stand-in for the Domino server's Java API (lotus.domino): DateTime and DateRange, and the date
// text forms that items and DXL use.
package lotus.domino.standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lotus.domino.DateRange;
import lotus.domino.DateTime;
import lotus.domino.NotesException;

/**
 * Converts between Value, a stored date/time with anyTime and anyDate flags, and its text forms.
 * parseDxl and Value.toString handle the compact DXL form. parseText tries a fixed list of
 * US-locale patterns for createDateTime(String), and DateTimeImpl wraps a Calendar for the public
 * DateTime calls. Text without an offset is read and written in the JVM's default time zone.
 */
final class Dates {
    private Dates() {
    }

    /** A stored date/time value: a point in time, or a date without time, or a time without date. */
    static final class Value {
        final long millis;
        final boolean anyTime, anyDate;

        Value(long millis, boolean anyTime, boolean anyDate) {
            this.millis = millis;
            this.anyTime = anyTime;
            this.anyDate = anyDate;
        }

        /** The DXL form: yyyyMMddTHHmmss,hh+zzzz, or only its date or time part. */
        public String toString() {
            Date d = new Date(millis);
            // The fraction is in hundredths: 1234 ms past the second gives 234 / 10 = 23, written
            // as ",23".
            String full = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(d) + String.format(",%02d", millis % 1000 / 10)
                    + new SimpleDateFormat("Z").format(d);
            int t = full.indexOf('T');
            return anyTime ? full.substring(0, t) : anyDate ? full.substring(t) : full;
        }
    }

    /** Reads the DXL form written by Value.toString (also the ISO-8601 form that Convert writes). */
    static Value parseDxl(String s) throws NotesException {
        s = s.trim();
        try {
            if (s.startsWith("T")) {
                return new Value(new SimpleDateFormat("'T'HHmmss").parse(s.substring(0, 7)).getTime(), false, true);
            }
            if (s.indexOf('T') < 0) {
                return new Value(new SimpleDateFormat("yyyyMMdd").parse(s.substring(0, 8)).getTime(), true, false);
            }
            String base = s.substring(0, 15);
            String zone = "";
            int z = Math.max(s.indexOf('+', 15), s.indexOf('-', 15));
            if (z > 0) {
                zone = s.substring(z);
                if (zone.length() == 3) {
                    zone += "00";
                }
            }
            long hundredths = 0;
            int comma = s.indexOf(',');
            if (comma == 15) {
                String frac = s.substring(16, z > 0 ? z : s.length()) + "00";
                hundredths = Long.parseLong(frac.substring(0, 2));
            }
            Date d = zone.isEmpty() ? new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse(base)
                    : new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").parse(base + zone.replace(":", ""));
            return new Value(d.getTime() + hundredths * 10, false, false);
        } catch (ParseException | RuntimeException e) {
            throw Store.error(4105, "Invalid date/time: " + s);
        }
    }

    /** createDateTime(String): Today/Yesterday/Tomorrow, a time, a date, a date and time, or Date.toString()'s form. */
    static Value parseText(String s) throws NotesException {
        String t = s.trim();
        Calendar c = Calendar.getInstance();
        String lower = t.toLowerCase(Locale.ROOT);
        int shift = lower.equals("today") ? 0 : lower.equals("yesterday") ? -1 : lower.equals("tomorrow") ? 1 : 2;
        if (shift < 2) {
            c.add(Calendar.DATE, shift);
            return new Value(midnight(c.getTimeInMillis()), true, false);
        }
        String[][] forms = {
                {"EEE MMM dd HH:mm:ss zzz yyyy", ""}, {"MM/dd/yyyy hh:mm:ss a", ""}, {"MM/dd/yyyy HH:mm:ss", ""},
                {"MM/dd/yyyy HH:mm", ""}, {"yyyy-MM-dd HH:mm:ss", ""}, {"MM/dd/yyyy", "d"}, {"yyyy-MM-dd", "d"},
                {"hh:mm:ss a", "t"}, {"HH:mm:ss", "t"}, {"HH:mm", "t"}};
        for (String[] f : forms) {
            SimpleDateFormat fmt = new SimpleDateFormat(f[0], Locale.US);
            fmt.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Date d = fmt.parse(t, pos);
            if (d != null && pos.getIndex() == t.length()) {
                if (f[1].equals("t")) {
                    Calendar tc = Calendar.getInstance();
                    tc.setTime(d);
                    Calendar today = Calendar.getInstance();
                    today.set(Calendar.HOUR_OF_DAY, tc.get(Calendar.HOUR_OF_DAY));
                    today.set(Calendar.MINUTE, tc.get(Calendar.MINUTE));
                    today.set(Calendar.SECOND, tc.get(Calendar.SECOND));
                    today.set(Calendar.MILLISECOND, 0);
                    return new Value(today.getTimeInMillis(), false, true);
                }
                return new Value(d.getTime(), f[1].equals("d"), false);
            }
        }
        if (t.length() >= 8 && Character.isDigit(t.charAt(0))) {
            return parseDxl(t);
        }
        throw Store.error(4105, "Invalid date/time: " + s);
    }

    static long midnight(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static final class DateTimeImpl extends Obj implements DateTime {
        Calendar cal = Calendar.getInstance();
        boolean anyTime, anyDate;

        DateTimeImpl(Value v) {
            cal.setTimeInMillis(v.millis);
            anyTime = v.anyTime;
            anyDate = v.anyDate;
        }

        Value value() {
            return new Value(cal.getTimeInMillis(), anyTime, anyDate);
        }

        public void adjustYear(int n) {
            cal.add(Calendar.YEAR, n);
        }

        public void setAnyDate() {
            anyDate = true;
        }

        public void setAnyTime() {
            anyTime = true;
            cal.setTimeInMillis(midnight(cal.getTimeInMillis()));
        }

        public void setNow() {
            cal = Calendar.getInstance();
            anyTime = false;
            anyDate = false;
        }

        public Date toJavaDate() {
            return cal.getTime();
        }

        public String toString() {
            String f = anyTime ? "MM/dd/yyyy" : anyDate ? "hh:mm:ss a" : "MM/dd/yyyy hh:mm:ss a z";
            return new SimpleDateFormat(f, Locale.US).format(cal.getTime());
        }
    }

    static final class DateRangeImpl extends Obj implements DateRange {
        final DateTime start, end;

        DateRangeImpl(DateTime start, DateTime end) {
            this.start = start;
            this.end = end;
        }

        public String toString() {
            return start + " - " + end;
        }
    }

}
