package kd.mmc.mds.common.plandata;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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
        // Keeps keys in first-seen order, so the messages follow the order of the entries.
        Map<String, List<Integer>> rowsByKey = new LinkedHashMap<>();
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            // Rows are numbered from 1 to match seq. With isMds, the same material, org and
            // auxiliary property under two different edit users is not a repeat.
            String key = entryKey(entry) + (isMds ? "#" + entry.getLong("edituser.id") : "");
            rowsByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(i + 1);
        }
        StringBuilder msg = new StringBuilder();
        for (List<Integer> rows : rowsByKey.values()) {
            // Gives one message per repeated key, listing its rows through List.toString. For
            // example, rows 2 and 5 print as "[2, 5]".
            if (rows.size() > 1) {
                DynamicObject version = BusinessDataServiceHelper.loadSingleFromCache(versionId, "mds_vrds");
                // A version that cannot be loaded is named by its raw id instead of its number.
                String number = version == null ? String.valueOf(versionId) : version.getString("number");
                msg.append(String.format(ResManager.loadKDString("需求版本'%1$s'第%2$s行数据重复。", "FCPlanDataHelper_1", "mmc-mds-common", new Object[0]), number, rows));
            }
        }
        // Messages are joined with no separator. The result is "" when every key is unique.
        return msg.toString();
    }

    /**
     * The user's own plan data of the version (mds_mdsplandatamulti, one per version and creator),
     * made when missing. Gives null when the bill has no entry of the user still to link.
     */
    public static Object createChildPlanData(Object versionId, long userId, DynamicObject bill) {
        boolean toLink = false;
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            // Any one entry of this user that is not yet linked (childid 0) is enough. Entries
            // that are linked or belong to other users never trigger a link.
            toLink |= entry.getLong("childid") == 0L && entry.getLong("edituser.id") == userId;
        }
        if (!toLink) {
            return null;
        }
        // At most one child is looked up per version and creator. An existing child is reused and
        // is not saved again.
        QFilter[] filters = {new QFilter("fcvrnnum", "=", versionId), new QFilter("creator", "=", userId)};
        DynamicObject child = BusinessDataServiceHelper.loadSingle("mds_mdsplandatamulti", "id", filters);
        if (child == null) {
            child = BusinessDataServiceHelper.newDynamicObject("mds_mdsplandatamulti");
            child.set("fcvrnnum", bill.get("fcvrnnum"));
            child.set("creator", userId);
            child.set("org", bill.get("org"));
            // Saved right away, so the returned pk names a stored record.
            SaveServiceHelper.save(new DynamicObject[]{child});
        }
        return child.getPkValue();
    }

    /**
     * Makes the version's plan data (mds_plandata) from the bill, or merges the bill into it: each
     * date column of the bill is matched by day or takes the next free qtyN of the plan data, and
     * each entry (same material, production org, auxiliary property and edit user) gets the bill's
     * quantities under the plan data's columns. Gives the plan data's id, or null with the reason
     * in msg when no column is left.
     */
    public static Object createPlanData(DynamicObject bill, StringBuilder msg) {
        DynamicObject version = bill.getDynamicObject("fcvrnnum");
        // This lookup reads only the id. The full plan is reloaded below so its date and entry
        // collections can be read and edited.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("mds_plandata", "id", new QFilter[]{new QFilter("fcvrnnum", "=", version.getPkValue())});
        if (plan == null) {
            plan = BusinessDataServiceHelper.newDynamicObject("mds_plandata");
            plan.set("fcvrnnum", version);
            // A new plan takes the version's default org, falling back to the bill's org.
            plan.set("org", version.get("defaultorg") != null ? version.get("defaultorg") : bill.get("org"));
        } else {
            plan = BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "mds_plandata");
        }
        // Days are compared as yyyy-MM-dd text, so the time of day never splits a column.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObjectCollection planDates = plan.getDynamicObjectCollection("dateentity");
        Map<String, String> keyByDay = new HashMap<>();
        for (DynamicObject date : planDates) {
            keyByDay.put(sdf.format(date.getDate("targetdate")), date.getString("fieldkey"));
        }
        // The bill's qty field -> the plan data's qty field of the same day.
        Map<String, String> planKeys = new LinkedHashMap<>();
        // Takes the lowest free qtyN. For example, if the plan holds qty1 and qty3, the first new
        // day gets qty2 and the next gets qty4.
        int next = 1;
        for (DynamicObject date : bill.getDynamicObjectCollection("dateentity")) {
            String day = sdf.format(date.getDate("targetdate"));
            String key = keyByDay.get(day);
            if (key == null) {
                while (keyByDay.containsValue("qty" + next)) {
                    next++;
                }
                // Only 150 qty columns exist. The 151st new day returns before the save below, so
                // nothing is stored.
                if (next > 150) {
                    msg.append(String.format(ResManager.loadKDString("需求版本'%s'的时间列已满150个，无法新增。", "FCPlanDataHelper_2", "mmc-mds-common", new Object[0]), version.getString("number")));
                    return null;
                }
                key = "qty" + next;
                keyByDay.put(day, key);
                DynamicObject planDate = planDates.addNew();
                planDate.set("fieldkey", key);
                planDate.set("targetdate", date.getDate("targetdate"));
                planDate.set("deliverycolumn", date.getBoolean("deliverycolumn"));
            }
            // Two bill columns on the same day map to one plan column. The one read later
            // overwrites the earlier value.
            planKeys.put(date.getString("fieldkey"), key);
        }
        long userId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection planEntries = plan.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            // An entry of the bill without edit user is the saving user's own.
            long editUserId = entry.get("edituser") != null ? entry.getLong("edituser.id") : userId;
            // Must be built the same way as the checkUnique key with isMds, or saved entries stop
            // matching.
            String entryKey = entryKey(entry) + "#" + editUserId;
            DynamicObject target = null;
            for (DynamicObject planEntry : planEntries) {
                if (entryKey.equals(entryKey(planEntry) + "#" + planEntry.getLong("edituser.id"))) {
                    target = planEntry;
                }
            }
            if (target == null) {
                target = planEntries.addNew();
                for (String field : new String[]{"material", "prodorg", "auxproperty", "baseunit"}) {
                    target.set(field, entry.get(field));
                }
                // Without an edit user on the bill, the saving user's id is stored.
                target.set("edituser", entry.get("edituser") != null ? entry.get("edituser") : editUserId);
            }
            // Only the bill's date columns are written, and a bill cell is copied as is. The
            // entry's other qtyN columns keep their values.
            for (Map.Entry<String, String> key : planKeys.entrySet()) {
                target.set(key.getValue(), entry.get(key.getKey()));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return plan.getPkValue();
    }

    /**
     * What makes an entry unique within a version: material, production org, auxiliary property.
     */
    private static String entryKey(DynamicObject entry) {
        // checkUnique and createPlanData both compare this key, so changing it changes both rules.
        return entry.getLong("material.id") + "#" + entry.getLong("prodorg.id") + "#" + entry.getString("auxproperty");
    }

    /**
     * The data mutexes held on the record for the operation.
     */
    public static DynamicObject[] getDataLocks(Object pk, String entityKey, String operationKey) {
        // objectid is compared as text, so the pk is turned into a String.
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
            // Only the holder of the first lock is named.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(locks[0].get("userid"), "bos_user");
            // Falls back to the raw user id when the user record cannot be loaded.
            String userName = user == null ? String.valueOf(locks[0].get("userid")) : user.getString("name");
            sb.append(String.format(ResManager.loadKDString("需求版本'%1$s'正在被用户'%2$s'导入数据，请稍后再试。", "FCPlanDataHelper_0", "mmc-mds-common", new Object[0]), vrds.getString("number"), userName));
        }
        return sb;
    }
}
