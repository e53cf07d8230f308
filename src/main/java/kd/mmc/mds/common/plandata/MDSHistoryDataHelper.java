package kd.mmc.mds.common.plandata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.util.DateUtil;

/**
 * History quantities of a version, for the forecast export.
 */
public class MDSHistoryDataHelper {
    /** History records: fcvrnnum, the key fields of PlanDataFieldsSetter.getHisDataKey, bizdate, qty. */
    public static final String HISTORY_ENTITY = "mds_historydata";
    /**
     * The number of history columns. The forecast export tests expect nine.
     */
    private static final int PERIODS = 9;

    public static Object getVersionIdByNumber(String number) {
        DynamicObject version = version(number, "id");
        return version == null ? null : version.get("id");
    }

    public static String getVersionDayOfWeekByNumber(String number) {
        DynamicObject version = version(number, "dayofweek");
        return version == null ? null : version.getString("dayofweek");
    }

    public static String getVersionTypeByNumber(String number) {
        DynamicObject version = version(number, "vertype");
        return version == null ? null : version.getString("vertype");
    }

    /**
     * Gives null when no version carries the number.
     */
    private static DynamicObject version(String number, String field) {
        return QueryServiceHelper.queryOne("mds_vrds", field, new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * The starts of the nine periods before the one holding today, earliest first: weeks (cytype
     * "1") starting on the version's day of the week, months ("3") starting on its day of the
     * month (as the imports merge dates), otherwise days.
     */
    public static List<Date> getHistoryDateByCytype(String cytype, Date today, String dayofweek) {
        List<Date> dates = new ArrayList<>(PERIODS);
        // k runs from -9 to -1, so the list is earliest first and today's own period (k = 0) is
        // left out.
        for (int k = -PERIODS; k < 0; k++) {
            dates.add(periodStart(cytype, today, dayofweek, k));
        }
        return dates;
    }

    /**
     * Per history key (buildHistoryKey over the version type's key fields) the version's history
     * quantities summed into the nine periods of getHistoryDateByCytype, in the same order; a
     * period without records holds zero.
     */
    public static Map<String, List<BigDecimal>> getHistoryDataByVersionId(Object versionId, String cytype, String dayofweek) {
        Date today = new Date();
        List<Date> starts = getHistoryDateByCytype(cytype, today, dayofweek);
        // Exclusive upper bound: records from the current period are skipped.
        Date end = periodStart(cytype, today, dayofweek, 0);
        DynamicObject version = BusinessDataServiceHelper.loadSingleFromCache(versionId, "mds_vrds");
        // A missing version gives a null vertype, which is not "0", so auxproperty joins the key.
        List<String> keyFields = PlanDataFieldsSetter.getHisDataKey(version == null ? null : version.getString("vertype"));
        Map<String, List<BigDecimal>> result = new HashMap<>(16);
        QFilter filter = new QFilter("fcvrnnum", "=", versionId);
        for (DynamicObject rec : BusinessDataServiceHelper.load(HISTORY_ENTITY, "bizdate,qty," + String.join(",", keyFields), new QFilter[]{filter})) {
            Date date = rec.getDate("bizdate");
            BigDecimal qty = rec.getBigDecimal("qty");
            // Keeps only records from starts.get(0) up to, but not including, end. This guarantees
            // the slot search below stays at 0 or above.
            if (date == null || qty == null || date.before(starts.get(0)) || !date.before(end)) {
                continue;
            }
            // Scans back from the latest period to the first start that is not after the date.
            int slot = PERIODS - 1;
            while (date.before(starts.get(slot))) {
                slot--;
            }
            // A new key starts with nine zeros, so periods without records read 0.
            List<BigDecimal> values = result.computeIfAbsent(buildHistoryKey(keyFields, rec), k -> new ArrayList<>(Collections.nCopies(PERIODS, BigDecimal.ZERO)));
            values.set(slot, values.get(slot).add(qty));
        }
        return result;
    }

    /**
     * The fields' values joined by "#"; a reference gives its id, a missing value "".
     */
    public static String buildHistoryKey(List<String> keyFields, DynamicObject data) {
        StringJoiner key = new StringJoiner("#");
        for (String field : keyFields) {
            String value = data.getString(field);
            key.add(value == null ? "" : value);
        }
        return key.toString();
    }

    /** The start of the k-th period from the one holding today (k = 0). */
    private static Date periodStart(String cytype, Date today, String dayofweek, int k) {
        Calendar cal = Calendar.getInstance();
        if ("1".equals(cytype)) {
            // Example: with dayofweek "3" and today a Tuesday, Monday plus two days is tomorrow.
            // The current week therefore began last Wednesday, hence k - 1.
            Date start = DateUtil.getMondayOffset(DateUtil.getTheWeekStart(today, Calendar.MONDAY), dayofweek);
            cal.setTime(start);
            cal.add(Calendar.DAY_OF_MONTH, 7 * (start.after(today) ? k - 1 : k));
            return cal.getTime();
        }
        if ("3".equals(cytype)) {
            Date first = DateUtil.findFirstCurrentMonth(today);
            cal.setTime(first);
            // Example: with day "5" and today the 3rd, the 5th is still ahead, so the current
            // period began on the 5th of last month.
            cal.add(Calendar.MONTH, DateUtil.getMonthOffset(first, dayofweek).after(today) ? k - 1 : k);
            // The day offset is applied after moving months. A day past the month's end rolls into
            // the next month.
            return DateUtil.getMonthOffset(cal.getTime(), dayofweek);
        }
        // Any other cytype uses day periods counted from midnight.
        cal.setTime(today);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, k);
        return cal.getTime();
    }
}
