package kd.mmc.mds.common.plandata;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

/**
 * Pre-checks of a plan data sheet before its bills are imported.
 */
public class PlanDataImportHelper {
    /**
     * The most material rows one sheet may carry.
     */
    public static final int MAX_MATERIAL_ROWS = 10000;

    /**
     * The first data row of the sheet: rows 0-1 title, row 2 codes, row 3 names.
     */
    private static final int FIRST_DATA_ROW = 4;

    /**
     * Too many material rows: a sheet-level message under "temp2_att_err".
     */
    public static void checkImportOverflow(int materialCount, Map<String, String> errMap) {
        // Exactly MAX_MATERIAL_ROWS rows still passes.
        if (materialCount > MAX_MATERIAL_ROWS) {
            errMap.put("temp2_att_err", String.format(ResManager.loadKDString("导入物料行数为%1$s，超过%2$s行，请分批导入。", "PlanDataImportHelper_0", "mmc-mds-common", new Object[0]), materialCount, MAX_MATERIAL_ROWS));
        }
    }

    /**
     * The rows of one version must stand together: a version number seen again after another
     * version's rows is reported on that row, keyed by its sheet row index, ending with "，".
     */
    public static void checkImportVrdsContinuity(List<String> versionColumn, Map<String, String> errMap) {
        Set<String> closed = new HashSet<>();
        String current = null;
        for (int i = 0; i < versionColumn.size(); i++) {
            String number = versionColumn.get(i);
            // Blank cells and repeats continue the current run. For example, V1, V1, "", V1 is one
            // run.
            if (StringUtils.isEmpty(number) || number.equals(current)) {
                continue;
            }
            // Example: V1, V2, V1 reports the third cell at sheet row 2 + 4 = 6.
            if (closed.contains(number)) {
                int rowIndex = i + FIRST_DATA_ROW;
                // Appends to any message already on that row rather than replacing it.
                String msg = errMap.getOrDefault(String.valueOf(rowIndex), "");
                errMap.put(String.valueOf(rowIndex), msg + String.format(ResManager.loadKDString("需求版本'%s'的数据行不连续，请放在一起导入", "PlanDataImportHelper_1", "mmc-mds-common", new Object[0]), number) + "，");
            }
            // A run is closed only when a different number starts.
            if (current != null) {
                closed.add(current);
            }
            current = number;
        }
    }
}
