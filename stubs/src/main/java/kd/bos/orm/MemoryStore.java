// Stand-in for the host platform's API: its database, one in-memory map of entity name to records.
package kd.bos.orm;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long nextEntryId = 1_000_000L;

    private MemoryStore() {
    }

    /** Empties the store and fills it from {"entity": [records...]}. */
    public static synchronized void reset(JSONObject data) {
        TABLES.clear();
        nextEntryId = 1_000_000L;
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object rec : data.getJSONArray(entity)) {
                    save(fromJson(entity, (JSONObject) rec));
                }
            }
        }
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject rec : existing(entity).values()) {
            if (QFilter.matchesAll(rec, filters)) {
                found.add(copy(rec));
            }
        }
        return found;
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject rec = pk == null ? null : existing(entity).get(toLong(pk));
        return rec == null ? null : copy(rec);
    }

    /** Saves a copy; a record without id gets the next id of its entity, written back to it. */
    public static synchronized Object save(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        Map<Long, DynamicObject> table = table(entity);
        long id = obj.getLong("id");
        if (id == 0L) {
            // A new id here is one past the entity's highest id, while the platform's save
            // generates its own long ids.
            id = table.keySet().stream().mapToLong(Long::longValue).max().orElse(0L) + 1;
            obj.set("id", id);
        }
        giveEntryIds(obj);
        table.put(id, copy(obj));
        return id;
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        Collection<DynamicObject> recs = table(entity).values();
        int before = recs.size();
        recs.removeIf(rec -> QFilter.matchesAll(rec, filters));
        return before - recs.size();
    }

    public static synchronized JSONObject toJson() {
        JSONObject out = new JSONObject(true);
        TABLES.forEach((entity, recs) -> {
            JSONArray rows = new JSONArray();
            recs.values().forEach(r -> rows.add(toJson(r)));
            out.put(entity, rows);
        });
        return out;
    }

    public static DynamicObject fromJson(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.set(e.getKey(), fromJsonValue(e.getKey(), e.getValue()));
        }
        return obj;
    }

    private static Object fromJsonValue(String name, Object v) {
        if (v instanceof JSONObject) {
            return fromJson(name.toLowerCase(Locale.ROOT), (JSONObject) v);
        }
        if (v instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name.toLowerCase(Locale.ROOT)));
            for (Object row : (JSONArray) v) {
                rows.add(fromJson(name.toLowerCase(Locale.ROOT), (JSONObject) row));
            }
            return rows;
        }
        if (v instanceof Integer || v instanceof Short) {
            return ((Number) v).longValue();
        }
        return v;
    }

    public static Object toJson(Object v) {
        if (v instanceof DynamicObject) {
            JSONObject json = new JSONObject(true);
            ((DynamicObject) v).getValues().forEach((k, x) -> json.put(k, toJson(x)));
            return json;
        }
        if (v instanceof Collection) {
            JSONArray rows = new JSONArray();
            ((Collection<?>) v).forEach(x -> rows.add(toJson(x)));
            return rows;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }

    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject c = new DynamicObject(obj.getDynamicObjectType());
        obj.getValues().forEach((k, v) -> c.set(k, copyValue(v)));
        return c;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType());
            src.forEach(r -> rows.add(copy(r)));
            return rows;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private static void giveEntryIds(DynamicObject obj) {
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", nextEntryId++);
                    }
                }
            }
        }
    }

    /** The entity's records, without adding an empty table for an entity not seen yet. */
    private static Map<Long, DynamicObject> existing(String entity) {
        return TABLES.getOrDefault(entity.toLowerCase(Locale.ROOT), Map.of());
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
    }

    private static long toLong(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        return pk instanceof Number ? ((Number) pk).longValue() : new BigDecimal(pk.toString().trim()).longValue();
    }
}
