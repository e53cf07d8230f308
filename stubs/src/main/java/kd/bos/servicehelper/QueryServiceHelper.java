// Stand-in for the host platform's API: flat query rows keyed by the selected names.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** A selected "entry.field" gives one row per row of that entry, as the host's query does. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        String[] fields = selectFields.split(",");
        for (DynamicObject rec : MemoryStore.find(entity, filters)) {
            String entry = null;
            for (String f : fields) {
                int dot = f.trim().indexOf('.');
                if (dot > 0 && rec.get(f.trim().substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = f.trim().substring(0, dot);
                }
            }
            List<DynamicObject> rows = new ArrayList<>();
            if (entry == null) {
                rows.add(null);
            } else {
                rows.addAll(rec.getDynamicObjectCollection(entry));
            }
            for (DynamicObject entryRow : rows) {
                DynamicObject row = new DynamicObject(rowType);
                for (String f : fields) {
                    String name = f.trim();
                    // A dotted name whose prefix is not an entry collection is read whole from the
                    // record, not followed into referenced data as the host's query does.
                    Object v = entryRow != null && name.startsWith(entry + ".")
                            ? entryRow.get(name.substring(entry.length() + 1)) : rec.get(name);
                    row.set(name, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                result.add(row);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
