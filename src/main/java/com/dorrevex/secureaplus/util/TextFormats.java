/*
 * Formats semicolon-separated server text for display.
 */
package com.dorrevex.secureaplus.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TextFormats {

    /**
     * Uses the text after the last ';' and parses it as yyyy-MM-dd HH:mm:ss in the default time
     * zone. If it falls on today's date, it returns a 12-hour time such as 03:05 PM; otherwise it
     * returns a yy/MM/dd date. Unparseable text gives null.
     */
    public static String formatDate(String dateString) {
        if(dateString == null) return null;
        if(dateString.contains(";")) {
            dateString = dateString.substring(dateString.lastIndexOf(";")+1);
        }
        Date date;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            date = sdf.parse(dateString);
        } catch(Exception e) {
            return null;
        }

        //Date formatter to determine if results are from today
        SimpleDateFormat formatterForToday = new SimpleDateFormat("yyyy/MM/dd");
        String dateOnly = formatterForToday.format(date);
        String currentDateOnly = formatterForToday.format(new Date());

        SimpleDateFormat formatter;
        if(dateOnly.equals(currentDateOnly)) {
            formatter = new SimpleDateFormat("hh:mm a");
        } else {
            formatter = new SimpleDateFormat("yy/MM/dd");
        }

        return formatter.format(date);
    }

    /**
     * Trailing semicolons are removed, then each remaining one becomes ", ": "a;b;;" gives "a, b"
     * and "a;;b" gives "a, , b".
     */
    public static String formatSeparators(String text) {
        while(text.endsWith(";")) {
            text = text.replaceAll(";$", "");
        }
        return text.replaceAll(";", ", ");
    }
}
