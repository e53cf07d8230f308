package kd.mmc.mds.common.plandata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * History quantities of a version, for the forecast export.
 */
public class MDSHistoryDataHelper {
    public static Object getVersionIdByNumber(String number) {
        throw new UnsupportedOperationException();
    }

    public static String getVersionDayOfWeekByNumber(String number) {
        throw new UnsupportedOperationException();
    }

    public static String getVersionTypeByNumber(String number) {
        throw new UnsupportedOperationException();
    }

    public static List<Date> getHistoryDateByCytype(String cytype, Date today, String dayofweek) {
        throw new UnsupportedOperationException();
    }

    public static Map<String, List<BigDecimal>> getHistoryDataByVersionId(Object versionId, String cytype, String dayofweek) {
        throw new UnsupportedOperationException();
    }

    public static String buildHistoryKey(List<String> keyFields, DynamicObject data) {
        throw new UnsupportedOperationException();
    }
}
