/*
 * Value key for one production org, material and configured code. Equality and hashCode both use
 * all three ids, so two instances built from the same ids find the same entry in a hash map, which
 * is how the resource check's result map is keyed.
 */
package kd.mmc.mds.common.orderpool.entity;

import java.util.Objects;

/**
 * The production org, material and configured code that one resource check covers.
 */
public class OrgMaterialConfiguredcode {
    private final Long orgId;
    private final Long materialId;
    private final Long configuredcodeId;

    public OrgMaterialConfiguredcode(Long orgId, Long materialId, Long configuredcodeId) {
        this.orgId = orgId;
        this.materialId = materialId;
        this.configuredcodeId = configuredcodeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrgMaterialConfiguredcode)) {
            return false;
        }
        OrgMaterialConfiguredcode other = (OrgMaterialConfiguredcode) o;
        // Objects.equals treats two null ids as equal, so keys that both lack a configured code
        // still match.
        return Objects.equals(orgId, other.orgId) && Objects.equals(materialId, other.materialId)
                && Objects.equals(configuredcodeId, other.configuredcodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, materialId, configuredcodeId);
    }
}
