package kd.mmc.mds.common.plandata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads an entry's auxiliary properties.
 */
public class PlanDataAuxpropertyHelper {
    private final String auxField;
    private final String materialField;

    /**
     * auxField and materialField name the entry's auxiliary property and material fields of the
     * bills of entityName.
     */
    public PlanDataAuxpropertyHelper(String auxField, String materialField, String entityName) {
        this.auxField = auxField;
        this.materialField = materialField;
    }

    /**
     * One {property name, value number, value name} per auxiliary property of the entry's material
     * (bd_material's auxptyentry rows, in order). The value is read from the entry's auxiliary
     * property record under the property's number; a text value gives its text as both number and
     * name, a missing one "". No material gives an empty list.
     */
    public List<String[]> getAuxProp(DynamicObject data) {
        List<String[]> props = new ArrayList<>();
        // No material gives an empty list without loading anything.
        Object materialId = data.get(materialField + ".id");
        DynamicObject material = materialId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
        if (material == null) {
            return props;
        }
        DynamicObject aux = data.getDynamicObject(auxField);
        for (DynamicObject row : material.getDynamicObjectCollection("auxptyentry")) {
            DynamicObject prop = row.getDynamicObject("auxpty");
            // Rows without a property are skipped, so the list can be shorter than auxptyentry.
            if (prop == null) {
                continue;
            }
            // The property's number names the field of the auxiliary property record that holds
            // its value.
            Object value = aux == null ? null : aux.get(prop.getString("number"));
            String number;
            String name;
            // A reference value gives its own number and name.
            if (value instanceof DynamicObject) {
                number = ((DynamicObject) value).getString("number");
                name = ((DynamicObject) value).getString("name");
            } else {
                number = value == null ? "" : value.toString();
                name = number;
            }
            // One row is added per property, in auxptyentry order.
            props.add(new String[]{prop.getString("name"), number, name});
        }
        return props;
    }
}
