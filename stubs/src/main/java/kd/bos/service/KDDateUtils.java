// Stand-in for the host platform's API: parses date text; text that is no date is a KDBizException.
package kd.bos.service;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

public class KDDateUtils {
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"};

    public static Date parseDate(String text) {
        String s = text == null ? "" : text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return d;
            }
        }
        throw new KDBizException("not a date: " + text);
    }
}
