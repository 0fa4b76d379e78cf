package app.log;

import java.io.Serializable;

/**
 * Severity rises with intValue. OFF is the largest int and ALL is the smallest, so any threshold
 * comparison puts them at the two ends.
 */
public final class Level implements Serializable {

    /**
     * These Integer values repeat the ints used by the Level constants and the fromInt switch. All
     * three must stay in sync.
     */
    public static final Integer OFF_INT = Integer.MAX_VALUE;
    public static final Integer ERROR_INT = Integer.valueOf(40000);
    public static final Integer WARN_INT = Integer.valueOf(30000);
    public static final Integer INFO_INT = Integer.valueOf(20000);
    public static final Integer DEBUG_INT = Integer.valueOf(10000);
    public static final Integer TRACE_INT = Integer.valueOf(5000);
    public static final Integer ALL_INT = Integer.MIN_VALUE;
    public static final Level OFF = new Level(Integer.MAX_VALUE, "OFF");
    public static final Level ERROR = new Level(40000, "ERROR");
    public static final Level WARN = new Level(30000, "WARN");
    public static final Level INFO = new Level(20000, "INFO");
    public static final Level DEBUG = new Level(10000, "DEBUG");
    public static final Level TRACE = new Level(5000, "TRACE");
    public static final Level ALL = new Level(Integer.MIN_VALUE, "ALL");
    public final int intValue;
    public final String label;

    /**
     * The constructor is private, so only the seven constants exist and levels can be compared by
     * identity.
     */
    private Level(int l, String s) {
        intValue = l;
        label = s;
    }

    public static Level fromInt(int i) {
        return fromInt(i, DEBUG);
    }

    /**
     * An int that matches no level returns the given fallback. The one-argument form falls back to
     * DEBUG.
     */
    public static Level fromInt(int i, Level level) {
        switch (i) {
            default:
                return level;

            case 40000:
                return ERROR;

            case 30000:
                return WARN;

            case 20000:
                return INFO;

            case 10000:
                return DEBUG;

            case 5000:
                return TRACE;

            case 2147483647:
                return OFF;

            case -2147483648:
                return ALL;
        }
    }

    public static Level fromString(String s) {
        return fromString(s, DEBUG);
    }

    /**
     * Matching ignores case, so "warn" gives WARN. Null or an unknown name such as "verbose"
     * returns the fallback.
     */
    public static Level fromString(String s, Level level) {
        if (s == null) {
            return level;
        }
        if (s.equalsIgnoreCase("ALL")) {
            return ALL;
        }
        if (s.equalsIgnoreCase("TRACE")) {
            return TRACE;
        }
        if (s.equalsIgnoreCase("DEBUG")) {
            return DEBUG;
        }
        if (s.equalsIgnoreCase("INFO")) {
            return INFO;
        }
        if (s.equalsIgnoreCase("WARN")) {
            return WARN;
        }
        if (s.equalsIgnoreCase("ERROR")) {
            return ERROR;
        }
        if (s.equalsIgnoreCase("OFF")) {
            return OFF;
        } else {
            return level;
        }
    }

    // Keeps the shared level instances after deserialization.
    private Object readResolve() {
        // An intValue that matches no constant resolves to DEBUG.
        return fromInt(intValue);
    }

    @Override
    public String toString() {
        return label;
    }
}
