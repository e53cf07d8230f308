package kd.mmc.mds.common.plandata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads an entry's auxiliary properties.
 */
public class PlanDataAuxpropertyHelper {
    public PlanDataAuxpropertyHelper(String auxField, String materialField, String entityName) {
    }

    public List<String[]> getAuxProp(DynamicObject data) {
        throw new UnsupportedOperationException();
    }
}
