/*
 * Validates the work-order settings of DPS calculation-table records: unless the work-order option
 * is "7", the work-order entry must have rows, and each row needs both a using organization and a
 * production transaction type. Errors are added per record, so one record can collect one message
 * for each missing field in each row.
 */
package kd.mmc.mds.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description: DPS计算表——工单设置校验器
 */
public class DpsArrangeWorkOrderValidator extends AbstractValidator {
    @Override
    public void validate() {

        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            final DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            // 工单设置校验
            if(dynamicObject != null){
                DynamicObjectCollection workorderentity = dynamicObject.getDynamicObjectCollection("workorderentity"); // 工单设置分录
                String workorderradiogroup = dynamicObject.getString("workorderradiogroup"); // 工单设置选项
                // Any value other than "7", null included, requires the entry rows and their
                // fields.
                if(!"7".equals(workorderradiogroup)){
                    if(workorderentity == null || workorderentity.isEmpty()){
                        this.addErrorMessage(rowDataEntity,
                                ResManager.loadKDString("请填写“工单设置”中的生产事务相关信息。",
                                        "DpsArrangeWorkOrderValidator_0", "mmc-mds-opplugin", new Object[0]));
                    } else {
                        // Rows are checked independently and addErrorMessage is called once per
                        // failing field per row, so three rows lacking orderuseorg give three
                        // calls with the same message.
                        int size = workorderentity.size();
                        for (int i = 0; i < size; i++) {
                            DynamicObject entity = workorderentity.get(i);
                            DynamicObject orderuseorg = entity.getDynamicObject("orderuseorg"); // 使用组织
                            if(orderuseorg == null){
                                this.addErrorMessage(rowDataEntity,
                                        ResManager.loadKDString("请在“工单设置”中填写“使用组织”。",
                                                "DpsArrangeWorkOrderValidator_1", "mmc-mds-opplugin", new Object[0]));
                            }

                            DynamicObject transactproduct = entity.getDynamicObject("transactproduct"); // 生产事务类型
                            if(transactproduct == null){
                                this.addErrorMessage(rowDataEntity,
                                        ResManager.loadKDString("请填写“工单设置”中的“生产事务类型”。",
                                                "DpsArrangeWorkOrderValidator_2", "mmc-mds-opplugin", new Object[0]));
                            }
                        }

                    }
                }
            }





        }

    }
}
