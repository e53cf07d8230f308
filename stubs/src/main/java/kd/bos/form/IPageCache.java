// Stand-in for the host platform's API: a page's text cache.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public Map<String, String> getAll() {
        return values;
    }
}
