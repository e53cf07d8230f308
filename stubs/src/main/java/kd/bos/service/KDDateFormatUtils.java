// Stand-in for the host platform's API: the user's date format.
package kd.bos.service;

import java.text.SimpleDateFormat;

public class KDDateFormatUtils {
    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
