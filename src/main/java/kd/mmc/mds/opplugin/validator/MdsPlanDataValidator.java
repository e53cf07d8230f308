/*
 * Checks demand plan data bills before save, and first links new entry rows to child plan data for
 * the current user. For each bill with a version, it calls FCPlanDataHelper.createChildPlanData.
 * It writes the returned id into the current user's entry rows that have no childid yet. It then
 * checks the version type against the entity key, the version's enable and status flags, entry
 * uniqueness, each material's state and the 150 quantity columns. Every failure adds a message to
 * the bill's row without stopping later checks, so one bill can collect several messages.
 */
package kd.mmc.mds.opplugin.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.context.RequestContext;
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
public class MdsPlanDataValidator extends AbstractValidator {
    /**
     * Maps the bill form's entity key to the version type code that form requires: forecast "0",
     * MDS "1", DPS "2".
     */
    private static final Map<String, String> vrdsRelPlan;
    /**
     * Turns a version type code into the display name used in the mismatch message; a code not in
     * the map gives null, which String.format prints as "null".
     */
    private static final Map<String, String> vertypeMap;


    public MdsPlanDataValidator() {
    }

    @Override
    public void validate() {
        // Used twice: to create the child plan data, and to pick which entry rows receive its id.
        long userId = RequestContext.get().getCurrUserId();


        String entityKey = this.entityKey;
        Iterator<ExtendedDataEntity> rowIterator = Arrays.asList(this.getDataEntities()).iterator();

        while (rowIterator.hasNext()) {
            ExtendedDataEntity rowDataEntity = rowIterator.next();
            DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            if (dynamicObject != null) {
                DynamicObject version = dynamicObject.getDynamicObject("fcvrnnum");
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");

                // A bill with no version gets no child plan data and is skipped by the null check
                // on fcvrnnum further down.
                Object childPlandataId = version == null ? null : FCPlanDataHelper.createChildPlanData(version.getPkValue(), userId,dynamicObject);
                // Only rows not yet linked (childid 0) and last edited by the current user get the
                // new id. For example, with user 7, a row (childid 0, edituser 7) gets the id, a
                // row (0, 8) stays 0, and a row (5, 7) keeps 5.
                for (DynamicObject entry : entryentity) {
                    long childid = entry.getLong("childid");
                    if(childid == 0 && childPlandataId!= null){
                        long edituserId = entry.getLong("edituser.id");
                        if(edituserId == userId){
                            entry.set("childid", childPlandataId);
                        }
                    }
                }


                // Same field as version above; from here on, a bill without a version gets no
                // checks at all.
                DynamicObject fcvrnnum = dynamicObject.getDynamicObject("fcvrnnum");
                if (fcvrnnum != null) {
                    String verType = fcvrnnum.getString("vertype");
                    String fcvrnnumNumber = fcvrnnum.getString("number");
                    String fcvrnnumEnable = fcvrnnum.getString("enable");
                    String fcvrnnumStatus = fcvrnnum.getString("status");
                    String planType = "0";
                    // The type and status checks run only when the entity key is set; a key
                    // missing from vrdsRelPlan gives a null planType, which skips the type check
                    // but still runs the status check.
                    if (entityKey != null && StringUtils.isNotEmpty(entityKey)) {
                        planType = vrdsRelPlan.get(entityKey);
                        if (planType != null && !planType.equals(verType)) {
                            String verTypeName = vertypeMap.get(verType);
                            String planTypeName = vertypeMap.get(planType);
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("版本类型为'%1$s'，请使用版本类型为'%2$s'的需求版本定义。", "MdsPlanDataValidator_4", "mmc-mds-opplugin", new Object[0]), verTypeName, planTypeName));
                        }

                        // The version must be both enabled ("1") and in status "C"; failing either
                        // gives the same single message.
                        if (!"1".equals(fcvrnnumEnable) || !"C".equals(fcvrnnumStatus)) {
                            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("版本编码'%s'非审核且可用。", "MdsPlanDataValidator_1", "mmc-mds-opplugin", new Object[0]), fcvrnnumNumber));
                        }
                    }

                    if (entryentity != null) {
                        // Passes true as the third argument, where PlanDataValidator and
                        // MultiPlanDataValidator pass false; any non-empty result is reported as
                        // the error text unchanged.
                        String uniqueMsg = FCPlanDataHelper.checkUnique(fcvrnnum.getPkValue(), entryentity, true);
                        if (StringUtils.isNotEmpty(uniqueMsg)) {
                            this.addErrorMessage(rowDataEntity, uniqueMsg);
                        }

                        Iterator<DynamicObject> entryIterator = entryentity.iterator();

                        while (entryIterator.hasNext()) {
                            DynamicObject entry = entryIterator.next();
                            String materialEnable = entry.getString("material.enable");
                            String materialStatus = entry.getString("material.status");
                            String materialNumber = entry.getString("material.number");
                            // The material test mirrors the version test: status "C" and enable
                            // "1" are both required.
                            if (!"C".equals(materialStatus) || !"1".equals(materialEnable)) {
                                this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'非审核且可用。", "MdsPlanDataValidator_2", "mmc-mds-opplugin", new Object[0]), materialNumber));
                            }

                            // Scans qty1 to qty150. Each negative value adds its own message
                            // showing the raw string, while zero and empty (null) values pass; for
                            // example, qty3 = -2 reports "'-2'" and qty4 = 0 passes.
                            for(int i = 1; i <= 150; ++i) {
                                BigDecimal bigDecimal = entry.getBigDecimal("qty" + i);
                                String bigDecimalStr = entry.getString("qty" + i);
                                if (bigDecimal != null && BigDecimal.ZERO.compareTo(bigDecimal) > 0) {
                                    this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("'%s'格式有误。", "MdsPlanDataValidator_3", "mmc-mds-opplugin", new Object[0]), bigDecimalStr));
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    static {
        // Filled once at class load and only read afterwards, so every instance shares the same
        // maps.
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
