// Stand-in for the host platform's API: text tests, isNumeric taking a signed decimal number.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNumeric(String s) {
        return s != null && s.trim().matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }
}
