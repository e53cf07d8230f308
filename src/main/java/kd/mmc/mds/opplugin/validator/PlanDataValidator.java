/*
 * Checks demand plan data bills before save and leaves their data unchanged. For each bill with a
 * version, it compares the version type with the type the entity key requires and requires the
 * version to be enabled and in status "C". It also checks entry uniqueness through
 * FCPlanDataHelper.checkUnique, each material's state, and qty1 to qty150 for negative values.
 * Each failure adds a message to that bill's row and later checks still run, so one bill can
 * collect several messages; bills without a version get no checks.
 */
package kd.mmc.mds.opplugin.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;

/**
 * 需求计划数据保存校验器
 *
 */
public class PlanDataValidator extends AbstractValidator {
    /**
     * Maps the bill form's entity key to the version type code it requires: forecast "0", MDS "1",
     * DPS "2".
     */
    private static final Map<String, String> vrdsRelPlan;
    /**
     * Display names for version type codes, used only in the mismatch message; an unknown code
     * prints as "null".
     */
    private static final Map<String, String> vertypeMap;

    public PlanDataValidator() {
    }

    @Override
    public void validate() {
        String entityKey = this.entityKey;
        Iterator<ExtendedDataEntity> rowIterator = Arrays.asList(this.getDataEntities()).iterator();

        while(rowIterator.hasNext()) {
            ExtendedDataEntity rowDataEntity = rowIterator.next();
            DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            if (dynamicObject != null) {
                DynamicObject fcvrnnum = dynamicObject.getDynamicObject("fcvrnnum");
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                if (fcvrnnum != null) {
                    String verType = fcvrnnum.getString("vertype");
                    String fcvrnnumNumber = fcvrnnum.getString("number");
                    String fcvrnnumEnable = fcvrnnum.getString("enable");
                    String fcvrnnumStatus = fcvrnnum.getString("status");
                    String planType = "0";
                    // A key missing from vrdsRelPlan leaves planType null, which skips the type
                    // check but still runs the status check.
                    if (entityKey != null && StringUtils.isNotEmpty(entityKey)) {
                        planType = vrdsRelPlan.get(entityKey);
                        if (planType != null && !planType.equals(verType)) {
                            String verTypeName = vertypeMap.get(verType);
                            String planTypeName = vertypeMap.get(planType);
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("版本类型为'%1$s'，请使用版本类型为'%2$s'的需求版本定义。", "PlanDataValidator_4", "mmc-mds-opplugin", new Object[0]), verTypeName, planTypeName));
                        }

                        if (!"1".equals(fcvrnnumEnable) || !"C".equals(fcvrnnumStatus)) {
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("版本编码'%s'非审核且可用。", "PlanDataValidator_1", "mmc-mds-opplugin", new Object[0]), fcvrnnumNumber));
                        }
                    }

                    if (entryentity != null) {
                        // Passes false as the uniqueness mode, like MultiPlanDataValidator; a
                        // non-empty result is reported unchanged.
                        String uniqueMsg = FCPlanDataHelper.checkUnique(fcvrnnum.getPkValue(), entryentity,false);
                        if (StringUtils.isNotEmpty(uniqueMsg)) {
                            this.addErrorMessage(rowDataEntity, uniqueMsg);
                        }

                        Iterator<DynamicObject> entryIterator = entryentity.iterator();

                        while(entryIterator.hasNext()) {
                            DynamicObject entry = entryIterator.next();
                            String materialEnable = entry.getString("material.enable");
                            String materialStatus = entry.getString("material.status");
                            String materialNumber = entry.getString("material.number");
                            // Both status "C" and enable "1" are required; failing either gives
                            // one message per material row.
                            if (!"C".equals(materialStatus) || !"1".equals(materialEnable)) {
                                this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'非审核且可用。", "PlanDataValidator_2", "mmc-mds-opplugin", new Object[0]), materialNumber));
                            }

                            // A negative value in any of qty1 to qty150 adds its own message with
                            // the raw string; for example, -5 reports "'-5'", while 0 and null
                            // pass.
                            for(int i = 1; i <= 150; ++i) {
                                BigDecimal bigDecimal = entry.getBigDecimal("qty" + i);
                                String bigDecimalStr = entry.getString("qty" + i);
                                if (bigDecimal != null && BigDecimal.ZERO.compareTo(bigDecimal) > 0) {
                                    this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("'%s'格式有误。", "PlanDataValidator_3", "mmc-mds-opplugin", new Object[0]), bigDecimalStr));
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    static {
        // Filled once at class load and only read afterwards.
        vrdsRelPlan = new HashMap<>(4);
        vertypeMap = new HashMap<>(4);
        vrdsRelPlan.put("mds_forecastplandata", "0");
        vrdsRelPlan.put("mds_mdsplandata", "1");
        vrdsRelPlan.put("mds_dpsplandata", "2");
        vertypeMap.put("0", "Forecast");
        vertypeMap.put("1", "MDS");
        vertypeMap.put("2", "DPS");
    }
}
