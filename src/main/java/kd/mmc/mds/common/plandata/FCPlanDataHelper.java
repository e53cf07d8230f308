package kd.mmc.mds.common.plandata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Plan data (mds_plandata) rules shared by the plan data validators and imports.
 */
public class FCPlanDataHelper {

    /**
     * Entries of one version must differ in material, production org and auxiliary property; with
     * isMds the edit user is part of the key too, since each user keeps entries of their own.
     * Gives the message naming the repeated rows (by seq), or "" when all are unique.
     */
    public static String checkUnique(Object versionId, DynamicObjectCollection entries, boolean isMds) {
        Map<String, List<Integer>> rowsByKey = new LinkedHashMap<>();
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            String key = entry.getLong("material.id") + "#" + entry.getLong("prodorg.id") + "#" + entry.getString("auxproperty")
                    + (isMds ? "#" + entry.getLong("edituser.id") : "");
            rowsByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(i + 1);
        }
        StringBuilder msg = new StringBuilder();
        for (List<Integer> rows : rowsByKey.values()) {
            if (rows.size() > 1) {
                DynamicObject version = BusinessDataServiceHelper.loadSingleFromCache(versionId, "mds_vrds");
                String number = version == null ? String.valueOf(versionId) : version.getString("number");
                msg.append(String.format(ResManager.loadKDString("需求版本'%1$s'第%2$s行数据重复。", "FCPlanDataHelper_1", "mmc-mds-common", new Object[0]), number, rows));
            }
        }
        return msg.toString();
    }

    public static Object createChildPlanData(Object versionId, long userId, DynamicObject bill) {
        throw new UnsupportedOperationException("createChildPlanData");
    }

    public static Object createPlanData(DynamicObject bill, StringBuilder msg) {
        throw new UnsupportedOperationException("createPlanData");
    }

    /**
     * The data mutexes held on the record for the operation.
     */
    public static DynamicObject[] getDataLocks(Object pk, String entityKey, String operationKey) {
        QFilter[] filters = {new QFilter("entitykey", "=", entityKey), new QFilter("operationkey", "=", operationKey),
                new QFilter("objectid", "=", String.valueOf(pk))};
        return BusinessDataServiceHelper.load(MutexHelper.LOCK_ENTITY, "id,userid", filters);
    }

    /**
     * Names the user who holds the version's import lock; empty when none does.
     */
    public static StringBuilder getCreateErrMsg(DynamicObject vrds) {
        StringBuilder sb = new StringBuilder();
        DynamicObject[] locks = getDataLocks(vrds.get("id"), "mds_vrds", "importdata");
        if (locks.length > 0) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(locks[0].get("userid"), "bos_user");
            String userName = user == null ? String.valueOf(locks[0].get("userid")) : user.getString("name");
            sb.append(String.format(ResManager.loadKDString("需求版本'%1$s'正在被用户'%2$s'导入数据，请稍后再试。", "FCPlanDataHelper_0", "mmc-mds-common", new Object[0]), vrds.getString("number"), userName));
        }
        return sb;
    }
}
