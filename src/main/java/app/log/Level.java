/*
 * Defines a fixed set of logging severities, each pairing an int rank with a text label, where a
 * higher rank means more severe, from ALL at Integer.MIN_VALUE up to OFF at Integer.MAX_VALUE.
 * fromInt and fromString map outside values back to the shared constants and fall back to a
 * default (DEBUG unless one is given) for anything they don't recognize. readResolve sends
 * deserialization through fromInt, so only the shared instances stay in use.
 */
package app.log;

import java.io.Serializable;

public final class Level implements Serializable {

    /**
     * The boxed *_INT ranks repeat the numbers passed to the Level constants below and in
     * fromInt's case labels, and nothing ties them together, so changing a rank means editing all
     * three places.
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
     * Because the constructor is private, the seven constants are the only instances created in
     * code; deserialized copies are swapped back by readResolve.
     */
    private Level(int intValue, String label) {
        this.intValue = intValue;
        this.label = label;
    }

    public static Level fromInt(int value) {
        return fromInt(value, DEBUG);
    }

    /**
     * The default branch comes first but still runs only when no case matches: fromInt(30000)
     * returns WARN, while fromInt(25000, INFO) returns INFO.
     */
    public static Level fromInt(int value, Level defaultLevel) {
        switch (value) {
            default:
                return defaultLevel;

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

            case Integer.MAX_VALUE:
                return OFF;

            case Integer.MIN_VALUE:
                return ALL;
        }
    }

    public static Level fromString(String name) {
        return fromString(name, DEBUG);
    }

    /**
     * Names are matched case-insensitively, so "warn" gives WARN; null, "" or an unknown name such
     * as "FATAL" gives defaultLevel.
     */
    public static Level fromString(String name, Level defaultLevel) {
        if (name == null) {
            return defaultLevel;
        }
        if (name.equalsIgnoreCase("ALL")) {
            return ALL;
        }
        if (name.equalsIgnoreCase("TRACE")) {
            return TRACE;
        }
        if (name.equalsIgnoreCase("DEBUG")) {
            return DEBUG;
        }
        if (name.equalsIgnoreCase("INFO")) {
            return INFO;
        }
        if (name.equalsIgnoreCase("WARN")) {
            return WARN;
        }
        if (name.equalsIgnoreCase("ERROR")) {
            return ERROR;
        }
        if (name.equalsIgnoreCase("OFF")) {
            return OFF;
        } else {
            return defaultLevel;
        }
    }

    // Keeps the shared level instances after deserialization.
    private Object readResolve() {
        // A deserialized ERROR carries 40000 and resolves to the shared ERROR, so == comparisons
        // keep working; an unknown rank would resolve to DEBUG.
        return fromInt(intValue);
    }

    @Override
    public String toString() {
        return label;
    }
}
