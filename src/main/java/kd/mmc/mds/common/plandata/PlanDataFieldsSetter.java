package kd.mmc.mds.common.plandata;

import java.util.List;

/**
 * The fields of the plan data forms.
 */
public class PlanDataFieldsSetter {
    public static List<String> getAllFields(String formId) {
        throw new UnsupportedOperationException();
    }

    public static List<String> getHisDataKey(String vertype) {
        throw new UnsupportedOperationException();
    }
}
