/*
 * Rejects each DPS calculation-table setting whose delivery option is anything other than "1" but
 * whose delivery entry has no rows, adding the source-bill-type prompt as that row's error.
 */
package kd.mmc.mds.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description: DPS计算表——发货设置校验器
 */
public class DpsArrangeDeliveryValidator extends AbstractValidator {
    @Override
    public void validate() {

        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            final DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            // 发货设置 校验
            if(dynamicObject != null){

                DynamicObjectCollection deliveryentity= dynamicObject.getDynamicObjectCollection("deliveryentity"); // 发货设置分录
                String deliveryradiogroup = dynamicObject.getString("deliveryradiogroup"); // 发货设置选项
                // Only option "1" needs no delivery rows; a null option fails equals on the
                // literal and is checked too.
                if(!"1".equals(deliveryradiogroup)){
                    if(deliveryentity == null || deliveryentity.isEmpty()){
                        this.addErrorMessage(rowDataEntity,
                                ResManager.loadKDString("请在“发货设置”中选择“源单据类型”。",
                                        "DpsArrangeDeliveryValidator_0", "mmc-mds-opplugin", new Object[0]));

                    }
                }
            }





        }

    }
}
