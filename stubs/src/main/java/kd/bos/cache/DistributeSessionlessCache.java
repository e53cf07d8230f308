// Stand-in for the host platform's API: the distributed cache, a map whose entries expire.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    /**
     * Entries live in this process only, unlike the platform's cache, which servers share.
     */
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeout, TimeUnit unit) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    public void put(String key, String value) {
        entries.put(key, new Object[]{value, Long.MAX_VALUE});
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Object[] e = entries.get(key);
        if (e == null || (Long) e[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return (T) e[0];
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public void clear() {
        entries.clear();
    }
}
