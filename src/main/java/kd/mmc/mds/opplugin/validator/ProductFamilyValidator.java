/*
 * Validates product family records before an operation, one data entity at a time. Each failed
 * rule adds its own error to that row instead of stopping at the first. When a BOM type is set, it
 * checks how the material and the planning BOM material relate for the MBOM and PBOM types. It
 * also checks that both materials are audited and enabled, that the planning BOM name is unique,
 * and that the material has a material plan. When the BOM type is empty, it clears the planning
 * BOM fields on the entity and checks only the material. Three private query helpers look up other
 * mds_productfamily records, and two of them exclude the row's own id so an existing record is not
 * counted against itself.
 */
package kd.mmc.mds.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.productfamily.ProductFamilyCommons;

/**
 * @description：产品族校验类
 */
public class ProductFamilyValidator extends AbstractValidator {

    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        int count = dataEntities.length;

        for(int i = 0; i < count; ++i) {
            ExtendedDataEntity rowDataEntity = dataEntities[i];
            DynamicObject dataObj = rowDataEntity.getDataEntity();
            // Rows without a data entity are skipped without any error.
            if (dataObj != null) {
                DynamicObject materielitem = dataObj.getDynamicObject("materielitem");
                DynamicObject materielpbom = dataObj.getDynamicObject("materielpbom");
                String bomtype = dataObj.getString("bomtype");
                String pbomnameedit = dataObj.getString("pbomnameedit");
                Object dataId = dataObj.getPkValue();
                // The material plan is looked up for every row, and a null material yields null.
                // Only the branch with a BOM type reads the result.
                DynamicObject materialPlan = getMaterialPlan(materielitem);
                if (StringUtils.isNotEmpty(bomtype)) {
                    // For an MBOM row the two materials must differ. Material id 100 with planning
                    // BOM id 100 fails; material 100 with planning BOM 200 passes.
                    if (materielpbom != null && materielitem != null && "MBOM".equals(bomtype)) {
                        Object pbomId = materielpbom.getPkValue();
                        Object materialId = materielitem.getPkValue();
                        if (pbomId != null && pbomId.equals(materialId)) {
                            this.addErrorMessage(rowDataEntity, ResManager.loadKDString("BOM类型为制造BOM时，物料编码与计划BOM物料编码不可相同。", "ProductFamilyValidator_0", "mmc-mds-opplugin", new Object[0]));
                        }
                    }

                    // This check runs for every non-empty BOM type. A missing planning BOM is
                    // still reported even though the MBOM and PBOM checks around it skip when it
                    // is null.
                    if (materielpbom == null) {
                        this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写计划BOM。", "ProductFamilyValidator_1", "mmc-mds-opplugin", new Object[0]));
                    }

                    // For a PBOM row the two materials must be the same. Planning BOM id 100 with
                    // material id 200 fails, while a null planning BOM id is not reported here.
                    if (materielpbom != null && materielitem != null && "PBOM".equals(bomtype)) {
                        Object pbomId = materielpbom.getPkValue();
                        Object materialId = materielitem.getPkValue();
                        if (pbomId != null && !pbomId.equals(materialId)) {
                            this.addErrorMessage(rowDataEntity, ResManager.loadKDString("BOM类型为计划BOM时，物料编码与计划BOM物料编码必须相同。", "ProductFamilyValidator_2", "mmc-mds-opplugin", new Object[0]));
                        }
                    }

                    // The uniqueness rule lives in ProductFamilyCommons.checkPbomnameEditOnly. A
                    // false result is reported as a non-unique name, with the name quoted in the
                    // message.
                    if (!ProductFamilyCommons.checkPbomnameEditOnly(dataObj, pbomnameedit)) {
                        this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("计划BOM名称'%s'不唯一。", "ProductFamilyValidator_3", "mmc-mds-opplugin", new Object[0]), pbomnameedit));
                    }

                    if (materielpbom != null) {
                        Object pbomId = materielpbom.getPkValue();
                        String pbomNumber = materielpbom.getString("number");
                        // Fails when another product family uses this planning BOM material as its
                        // own material with type MBOM, whatever this row's type is.
                        if (!this.checkPbom(pbomId, dataId)) {
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'类型为制造BOM，不能作为计划BOM。", "ProductFamilyValidator_4", "mmc-mds-opplugin", new Object[0]), pbomNumber));
                        }

                        String pbomEnable = materielpbom.getString("enable");
                        String pbomStatus = materielpbom.getString("status");
                        // Both conditions must hold: status "C" and enable "1". If either fails,
                        // the row gets the same message that the material check below uses.
                        if (!"C".equals(pbomStatus) || !"1".equals(pbomEnable)) {
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'非审核且可用。", "ProductFamilyValidator_5", "mmc-mds-opplugin", new Object[0]), pbomNumber));
                        }

                        // An MBOM's planning BOM material must already appear as the material of
                        // some PBOM family. This query does not exclude the current row.
                        if ("MBOM".equals(bomtype) && !this.checkContainsPbom(pbomId)) {
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'未维护计划BOM编码，请先维护。", "ProductFamilyValidator_6", "mmc-mds-opplugin", new Object[0]), pbomNumber));
                        }
                    }

                    if (materielitem != null) {
                        Object materialId = materielitem.getPkValue();
                        String materialNumber = materielitem.getString("number");
                        // The reference query runs for every type, but its result raises an error
                        // only for MBOM. A material that another record points to as its planning
                        // BOM cannot be used as a manufacturing BOM.
                        if (!this.checkMbom(materialId, dataId) && "MBOM".equals(bomtype)) {
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'类型为计划BOM，不能作为制造BOM。", "ProductFamilyValidator_7", "mmc-mds-opplugin", new Object[0]), materialNumber));
                        }

                        String materialEnable = materielitem.getString("enable");
                        String materialStatus = materielitem.getString("status");
                        if (!"C".equals(materialStatus) || !"1".equals(materialEnable)) {
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'非审核且可用。", "ProductFamilyValidator_5", "mmc-mds-opplugin", new Object[0]), materialNumber));
                        }
                    }

                    if (materielitem != null) {
                        String materialNumber = materielitem.getString("number");
                        //校验物料计划
                        if (materialPlan == null) {
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'无物料计划信息，请先维护。", "ProductFamilyValidator_8", "mmc-mds-opplugin", new Object[0]), materialNumber));
                        }
                    }
                } else {
                    // With no BOM type, the row keeps no planning BOM and no name. These set calls
                    // change the entity itself before the operation goes on.
                    dataObj.set("materielpbom", null);
                    dataObj.set("pbomnameedit", null);
                    if (materielitem != null) {
                        String materialNumber = materielitem.getString("number");
                        String materialEnable = materielitem.getString("enable");
                        String materialStatus = materielitem.getString("status");
                        Object materialId = materielitem.getPkValue();
                        if (!"C".equals(materialStatus) || !"1".equals(materialEnable)) {
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'非审核且可用。", "ProductFamilyValidator_5", "mmc-mds-opplugin", new Object[0]), materialNumber));
                        }

                        // In this branch the reference check applies regardless of type. If
                        // another family uses this material as its planning BOM, the row is
                        // rejected as already referenced.
                        if (!this.checkMbom(materialId, dataId)) {
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'该计划BOM已被引用，不能修改。", "ProductFamilyValidator_9", "mmc-mds-opplugin", new Object[0]), materialNumber));
                        }
                    }
                }
            }
        }

    }

    private boolean checkContainsPbom(Object id) {
        // Returns true if at least one product family has this id as its material and type PBOM. A
        // null result counts as none.
        QFilter qFilter = (new QFilter("materielitem", "=", id)).and("bomtype", "=", "PBOM");
        QFilter[] qFilters = new QFilter[]{qFilter};
        DynamicObjectCollection productFamilies = QueryServiceHelper.query("mds_productfamily", "id", qFilters);
        return productFamilies != null && !productFamilies.isEmpty();
    }

    private boolean checkPbom(Object id, Object dataId) {
        // The id != dataId condition leaves out the row under validation, so re-saving an existing
        // MBOM family does not clash with its own record. Returns true when no other MBOM uses
        // this material.
        QFilter qFilter = (new QFilter("materielitem", "=", id)).and("bomtype", "=", "MBOM").and("id", "!=", dataId);
        QFilter[] qFilters = new QFilter[]{qFilter};
        DynamicObjectCollection productFamilies = QueryServiceHelper.query("mds_productfamily", "id", qFilters);
        return productFamilies == null || productFamilies.isEmpty();
    }

    private boolean checkMbom(Object id, Object dataId) {
        // Returns true when no other product family names this id as its planning BOM material.
        // The row's own record is excluded by dataId.
        QFilter qFilter = (new QFilter("materielpbom", "=", id)).and("id", "!=", dataId);
        QFilter[] qFilters = new QFilter[]{qFilter};
        DynamicObjectCollection productFamilies = QueryServiceHelper.query("mds_productfamily", "id", qFilters);
        return productFamilies == null || productFamilies.isEmpty();
    }

    /**
     * 获取物料计划数据
     */
    public static DynamicObject getMaterialPlan(Object materielitem) {
        DynamicObject result = null;
        // Any argument that is not a DynamicObject, including null, returns null without a query.
        if (materielitem instanceof DynamicObject) {
            Object masterId = ((DynamicObject)materielitem).getPkValue();
            if (masterId == null) {
                // Falls back to the "id" property when the primary key value is null.
                masterId = ((DynamicObject) materielitem).getLong("id");
            }
            QFilter qFilter = new QFilter("masterid", "=", masterId);
            // Loads one material plan whose masterid equals the material key, reading only its id
            // field.
            result = BusinessDataServiceHelper.loadSingle("mpdm_materialplan", "id", new QFilter[]{qFilter});
        }

        return result;
    }

}
