/*
 * Blocks deletion of a demand plan calculation scheme while plan execution records still refer to
 * it. On the delete operation it queries mds_planexec for records whose rplancal equals the
 * scheme's key. If any exist, it adds one error that lists all their numbers.
 */
package kd.mmc.mds.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description：需求计划运算方案被计划执行引用时，不可删除
 */
public class RPlanExceDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {

        String operatekey = this.getOperateKey();

        // Any other operation key passes without a check.
        if(operatekey.equals("delete")) { //删除
            for(ExtendedDataEntity rowDataEntity : this.getDataEntities()) {

                DynamicObject rplan = rowDataEntity.getDataEntity();
                Object rplanPk = rplan.getPkValue();
                //查询引用该运算方案的计划执行
                QFilter qfilter = new QFilter("rplancal", "=", rplanPk);
                QFilter[] qfilters = { qfilter };
                DynamicObjectCollection colls = QueryServiceHelper
                        .query("mds_planexec", "number", qfilters);

                // Each found number is wrapped in brackets. After the loop, the localized prefix
                // is inserted at the front and the localized "referenced, cannot delete" text is
                // appended, giving prefix, [P1][P2], then that text.
                if (colls.size() > 0)
                {
                    StringBuilder sbStr = new StringBuilder();
                    for (DynamicObject obj : colls) {
                        sbStr.append("[").append(obj.getString("number")).append("]");
                    }
                    sbStr.insert(0, ResManager.loadKDString("被", "RPlanExceDeleteValidator_0", "mmc-mds-opplugin", new Object[0]));
                    sbStr.append(ResManager.loadKDString("需求计划运算方案已被引用，无法删除。", "RPlanExceDeleteValidator_1", "mmc-mds-opplugin", new Object[0]));
                    //提示
                    this.addErrorMessage(rowDataEntity,sbStr.toString());
                }

            }
        }


    }
}
