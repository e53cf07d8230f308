package kd.mmc.mds.common.plandata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fields of the plan data forms.
 */
public class PlanDataFieldsSetter {
    /**
     * The export loads these fields in this order, each under entryentity.
     */
    private static final List<String> ENTRY_FIELDS = Arrays.asList("material", "baseunit", "prodorg", "auxproperty",
            "edituser", "editcreatedate", "entrymodifier", "editdate");

    /**
     * The entry fields the export loads for the form: the plan data's entries and their edit
     * stamps, and the link between an entry of mds_plandata (childid) and one of the multi-entry
     * form (parentid).
     */
    public static List<String> getAllFields(String formId) {
        List<String> fields = new ArrayList<>();
        for (String field : ENTRY_FIELDS) {
            fields.add("entryentity." + field);
        }
        // Exactly one link field is added: parentid for the multi-entry form, childid for every
        // other form.
        fields.add("mds_mdsplandatamulti".equals(formId) ? "entryentity.parentid" : "entryentity.childid");
        return fields;
    }

    /**
     * The fields that key an entry's history quantities. Forecast versions (vertype "0") keep
     * history per material and production org; MDS and DPS versions also per auxiliary property,
     * as their entries are unique on it (FCPlanDataHelper.checkUnique).
     */
    public static List<String> getHisDataKey(String vertype) {
        List<String> keys = new ArrayList<>(Arrays.asList("material", "prodorg"));
        // A null or any other vertype also gets auxproperty.
        if (!"0".equals(vertype)) {
            keys.add("auxproperty");
        }
        return keys;
    }
}
