/*
 * Rejects the calculating, calculatesetting and suspend operations on calculation scheme bills
 * that have not been saved yet; any other operation key passes with no check.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.Arrays;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 单据执行校验器
 *
 */
public class PlanExecImmedValidator extends AbstractValidator {
    public PlanExecImmedValidator() {
    }

    @Override
    public void validate() {
        String operatekey = this.getOperateKey();
        if (operatekey.equals("calculating") || operatekey.equals("calculatesetting") || operatekey.equals("suspend")) {
            Iterator<ExtendedDataEntity> rowIterator = Arrays.asList(this.getDataEntities()).iterator();

            while(rowIterator.hasNext()) {
                ExtendedDataEntity rowDataEntity = rowIterator.next();
                DynamicObject fcbill = rowDataEntity.getDataEntity();
                // A bill counts as unsaved when it has no primary key value or its id is 0; each
                // such bill gets its own message.
                if (fcbill.getPkValue() == null || fcbill.getLong("id") == 0L) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请先保存运算方案，再进行操作。", "PlanExecImmedValidator_0", "mmc-mds-opplugin", new Object[0]));
                }
            }
        }

    }
}
