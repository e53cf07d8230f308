// Stand-in for the host platform's API: a running number per entity.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> NEXT = new HashMap<>();

    /**
     * data and orgId are ignored, so no configured code rule applies.
     */
    public static synchronized String getNumber(String entity, DynamicObject data, String orgId) {
        int n = NEXT.merge(entity, 1, Integer::sum);
        return String.format("%s-%05d", entity.toUpperCase(Locale.ROOT), n);
    }

    public static synchronized void reset() {
        NEXT.clear();
    }
}
