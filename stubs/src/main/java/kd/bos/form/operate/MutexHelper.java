// Stand-in for the host platform's API: data mutexes; a held one is also a record in the store
// (entity bos_datamutex: entitykey, objectid, operationkey, userid) so it can be listed.
package kd.bos.form.operate;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class MutexHelper {
    public static final String LOCK_ENTITY = "bos_datamutex";

    /** Takes the mutex, or says in sb who holds it and gives false. */
    public static synchronized boolean require(String entityKey, Object pk, String operationKey, boolean isStrict, StringBuilder sb) {
        List<DynamicObject> held = MemoryStore.find(LOCK_ENTITY, filters(entityKey, operationKey, String.valueOf(pk)));
        if (!held.isEmpty()) {
            sb.append(String.format("%s %s is locked by %s.", entityKey, pk, held.get(0).getString("userid")));
            return false;
        }
        DynamicObject lock = new DynamicObject(new DynamicObjectType(LOCK_ENTITY));
        lock.set("entitykey", entityKey);
        lock.set("objectid", String.valueOf(pk));
        lock.set("operationkey", operationKey);
        lock.set("userid", RequestContext.get().getCurrUserId());
        MemoryStore.save(lock);
        return true;
    }

    /** Frees the mutex if the current user holds it; another user's stays. */
    public static synchronized boolean release(String entityKey, String operationKey, String pk) {
        QFilter mine = new QFilter("userid", "=", RequestContext.get().getCurrUserId());
        QFilter[] held = filters(entityKey, operationKey, pk);
        return MemoryStore.delete(LOCK_ENTITY, held[0], held[1], held[2], mine) > 0;
    }

    private static QFilter[] filters(String entityKey, String operationKey, String pk) {
        return new QFilter[]{new QFilter("entitykey", "=", entityKey), new QFilter("operationkey", "=", operationKey),
                new QFilter("objectid", "=", pk)};
    }
}
