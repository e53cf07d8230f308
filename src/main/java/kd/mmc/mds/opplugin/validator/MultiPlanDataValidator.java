/*
 * Checks demand plan data bills and, for bills that pass, creates the parent plan data and links
 * the bill to it. Each bill with a version is handled under a distributed lock keyed on that
 * version. Inside the lock it checks the date-column count, version type and status, entry
 * uniqueness, material state and negative quantities. Only a row with no recorded error goes on to
 * FCPlanDataHelper.createPlanData; the bill's date rows are then emptied, org is copied from the
 * loaded mds_plandata, and parentid is written on every entry. The lock is released in finally, so
 * an exception inside still frees it.
 */
package kd.mmc.mds.opplugin.validator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;

/**
 * 需求计划数据保存校验器
 *
 */
public class MultiPlanDataValidator extends AbstractValidator {
    /**
     * Maps the bill form's entity key to the version type code that form requires: forecast "0",
     * MDS "1", DPS "2".
     */
    private static final Map<String, String> vrdsRelPlan;
    /**
     * Display names for version type codes, read only to build the type mismatch message.
     */
    private static final Map<String, String> vertypeMap;

    public MultiPlanDataValidator() {
    }

    @Override
    public void validate() {
        String entityKey = this.entityKey;
        long userId = RequestContext.get().getCurrUserId();
        BusinessDataServiceHelper.loadSingle(userId, "bos_user");

        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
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

                    // The key is built from the version's primary key, so saves on the same
                    // version run the check-then-create sequence one at a time, while different
                    // versions do not block each other.
                    DLock dLock = DLock.create(fcvrnnum.getPkValue() + "_createParentPlanData");
                    dLock.lock();
                    try {

                        //判断日期是否超长
                        checkDateOverflow(rowDataEntity);

                        // A key missing from vrdsRelPlan gives a null planType, which skips the
                        // type check but still runs the status check.
                        if (entityKey != null && StringUtils.isNotEmpty(entityKey)) {
                            planType = vrdsRelPlan.get(entityKey);
                            if (planType != null && !planType.equals(verType)) {
                                String verTypeName = vertypeMap.get(verType);
                                String planTypeName = vertypeMap.get(planType);
                                this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("版本类型为'%1$s'，请使用版本类型为'%2$s'的需求版本定义。", "MultiPlanDataValidator_5", "mmc-mds-opplugin", new Object[0]), verTypeName, planTypeName));
                            }

                            if (!"1".equals(fcvrnnumEnable) || !"C".equals(fcvrnnumStatus)) {
                                this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("版本编码'%s'非审核且可用。", "MultiPlanDataValidator_1", "mmc-mds-opplugin", new Object[0]), fcvrnnumNumber));
                            }
                        }


                        if (entryentity != null) {
                            // false is the uniqueness mode shared with PlanDataValidator; a
                            // non-empty result is reported unchanged.
                            String uniqueMsg = FCPlanDataHelper.checkUnique(fcvrnnum.getPkValue(), entryentity, false);
                            if (StringUtils.isNotEmpty(uniqueMsg)) {
                                this.addErrorMessage(rowDataEntity, uniqueMsg);
                            }

                            Iterator<DynamicObject> entryIterator = entryentity.iterator();

                            while (entryIterator.hasNext()) {
                                DynamicObject entry = entryIterator.next();
                                String materialEnable = entry.getString("material.enable");
                                String materialStatus = entry.getString("material.status");
                                String materialNumber = entry.getString("material.number");
                                if (!"C".equals(materialStatus) || !"1".equals(materialEnable)) {
                                    this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料编码'%s'非审核且可用。", "MultiPlanDataValidator_2", "mmc-mds-opplugin", new Object[0]), materialNumber));
                                }

                                // Scans qty1 to qty150: a negative value adds a message with its
                                // raw string, while zero and null pass.
                                for (int i = 1; i <= 150; ++i) {
                                    BigDecimal bigDecimal = entry.getBigDecimal("qty" + i);
                                    String bigDecimalStr = entry.getString("qty" + i);
                                    if (bigDecimal != null && BigDecimal.ZERO.compareTo(bigDecimal) > 0) {
                                        this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("'%s'格式有误。", "MultiPlanDataValidator_3", "mmc-mds-opplugin", new Object[0]), bigDecimalStr));
                                    }
                                }
                            }
                        }

                        // Any error already recorded against this row, including those added
                        // above, skips plan data creation, so only fully valid bills reach
                        // createPlanData.
                        List<ExtendedDataEntity> falseData = getFalseDataEntities();
                        if (!falseData.contains(rowDataEntity)) {

                            StringBuilder msg = new StringBuilder();

                            //创建主计划数据
                            Object plandataId = FCPlanDataHelper.createPlanData(dynamicObject, msg);
                            // A null id means creation failed; the helper's text in msg becomes
                            // the error message.
                            if (plandataId == null) {
                                this.addErrorMessage(rowDataEntity, msg.toString());
                            } else {
                                DynamicObjectCollection dateentity = dynamicObject.getDynamicObjectCollection("dateentity");
                                // The date rows are emptied and set back on the bill, so the bill
                                // that is saved carries no date rows once the parent plan data
                                // exists.
                                dateentity.clear();
                                dynamicObject.set("dateentity", dateentity);

                                // If the plan data is not found in the cache load, the bill's org
                                // is left as it was.
                                DynamicObject planData = BusinessDataServiceHelper.loadSingleFromCache(plandataId, "mds_plandata");
                                if (planData != null) {
                                    dynamicObject.set("org", planData.get("org"));
                                }
                                // Every entry gets the parent id, whatever its edit user, unlike
                                // the per-user childid stamping in MdsPlanDataValidator.
                                for (DynamicObject entry : entryentity) {
                                    entry.set("parentid", plandataId);
                                }
                            }
                        }
                    } finally {
                        dLock.unlock();
                    }
                }
            }
        }
    }

    /**
     * Adds an error when the distinct target dates of the existing mds_plandata for this version,
     * together with the bill's own date rows, exceed 150. It returns with no check when the bill,
     * its version or the existing plan data is missing, so a version with no plan data yet is
     * never checked here.
     */
    private void checkDateOverflow(ExtendedDataEntity rowDataEntity) {
        DynamicObject dynamicObject = rowDataEntity.getDataEntity();

        Set<String> allDataStr = new HashSet<>(256);

        if (dynamicObject == null) {
            return;
        }
        DynamicObject version = dynamicObject.getDynamicObject("fcvrnnum");
        if (version == null) {
            return;
        }

        QFilter filter = new QFilter("fcvrnnum", "=", version.getPkValue());
        // This query fetches only the id; the full object with its date rows is then loaded by
        // primary key.
        DynamicObject planData = BusinessDataServiceHelper.loadSingle("mds_plandata", "id", new QFilter[]{filter});
        if (planData == null) {
            return;
        }
        DynamicObject planDataObj = BusinessDataServiceHelper.loadSingle(planData.getPkValue(), "mds_plandata");


        //检查时间列新增数量是否超出限制
        DynamicObjectCollection childDateentity = dynamicObject.getDynamicObjectCollection("dateentity");
        DynamicObjectCollection parentDateentity = planDataObj.getDynamicObjectCollection("dateentity");


        // Dates are compared as day strings, so two rows on the same day count once whatever their
        // time of day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        for (DynamicObject entity : parentDateentity) {
            Date date = entity.getDate("targetdate");
            String dateStr = sdf.format(date);
            allDataStr.add(dateStr);
        }

        for (DynamicObject entity : childDateentity) {
            Date date = entity.getDate("targetdate");
            String dateStr = sdf.format(date);
            allDataStr.add(dateStr);
        }

        //取多余的超过150个整数 计算出来提示用户
        if (allDataStr.size() > 150) {
            String verNum = version.getString("number");
            this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("版本编码'%s'时间列超长，请减少%d个周期。", "MultiPlanDataValidator_4", "mmc-mds-opplugin", new Object[0]), verNum,allDataStr.size() - 150));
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
