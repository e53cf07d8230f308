package kd.mmc.mds.common.orderpool.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.orderpool.entity.OrgMaterialConfiguredcode;

/**
 * The resource (BOM) check of the order pool: a material needs an audited, enabled
 * manufacturing BOM (pdm_mftbom) in its production org.
 */
public class ResourceCheckUtil {
    private static final String SPLIT = "&&";

    /**
     * Checks each "material&&configuredcode&&org" key; a failing key gives its texts under the
     * material id, a passing key gives no entry.
     */
    public static Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> resourceCheck(Set<String> keys) {
        // Sized to the number of keys, since at most one entry is added per key.
        Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> result = new HashMap<>(keys.size());
        for (String key : keys) {
            // A key must carry three numeric parts in the order material, configured code, org.
            // Fewer parts throw ArrayIndexOutOfBoundsException, and non-numeric text throws
            // NumberFormatException.
            String[] parts = key.split(SPLIT);
            Long materialId = Long.valueOf(parts[0]);
            Long configuredcodeId = Long.valueOf(parts[1]);
            Long orgId = Long.valueOf(parts[2]);
            QFilter filter = new QFilter("material", "=", materialId);
            filter.and(new QFilter("createorg", "=", orgId));
            // Only an audited (status C), enabled BOM created in the production org counts. Any
            // single match passes the key.
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("enable", "=", "1"));
            if (QueryServiceHelper.query("pdm_mftbom", "id", new QFilter[]{filter}).isEmpty()) {
                Set<String> errors = new HashSet<>();
                errors.add(ResManager.loadKDString("物料在生产组织下没有已审核且可用的BOM。", "ResourceCheckUtil_0", "mmc-mds-common", new Object[0]));
                Map<Long, Set<String>> materialErrors = new HashMap<>();
                materialErrors.put(materialId, errors);
                // The result key is ordered org, material, configured code, which differs from the
                // order in the input key.
                result.put(new OrgMaterialConfiguredcode(orgId, materialId, configuredcodeId), materialErrors);
            }
        }
        return result;
    }
}
