/*
 * On save, checks that every comma-separated contract type number in conmtypenumber exists as an
 * enabled conm_type record in status C, but only when conmtypeid is empty. One query loads all
 * listed numbers at once. If none are found, or some are missing, one error naming the missing
 * numbers is added to that record.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 物料备案信息保存校验合同类型字段
 */
public class MaterialBackUpValidator extends AbstractValidator {

    @Override
    public void validate() {

        final String operate = this.getOperateKey();
        // Other operations skip the check entirely.
        if("save".equals(operate)){
            final ExtendedDataEntity[] objs = this.getDataEntities();

            for(final ExtendedDataEntity obj: objs){
                final DynamicObject dynamicObject = obj.getDataEntity();
                final String conmtypeNumber = dynamicObject.getString("conmtypenumber"); // 合同类型编码
                final String conmtypeId = dynamicObject.getString("conmtypeid"); // 合同类型id
                // The lookup runs only when numbers are given and no id is set; a filled id is
                // accepted without checking the numbers.
                if(StringUtils.isNotEmpty(conmtypeNumber) && StringUtils.isEmpty(conmtypeId)){
                    // Split on commas without trimming, so "A, B" looks up " B" with its leading
                    // space.
                    final List<String> numbers = Arrays.asList(conmtypeNumber.split(","));
                    final QFilter filter = new QFilter("number","in", numbers);
                    filter.and(new QFilter("status","=","C"));
                    filter.and(new QFilter("enable","=","1"));
                    final DynamicObjectCollection conmTypes = QueryServiceHelper.query("conm_type","id,number,name",
                            new QFilter[]{filter});
                    if(conmTypes == null || conmTypes.isEmpty()){
                        // 合同类型%s：系统中不存在。
                        this.addErrorMessage(obj,String.format(ResManager.loadKDString("合同类型%s：系统中不存在。", "MaterialBackUpValidator_0", "mmc-mds-opplugin", new Object[0]), numbers));
                        continue;
                    }
                    List<String> conmTypeList = conmTypes.stream().map(m -> m.getString("number")).collect(Collectors.toList());

                    // For "A,B,C" with only A and C found, list is [B] and the message names [B].
                    List<String> list = numbers.stream().filter(f -> !conmTypeList.contains(f)).collect(Collectors.toList());

                    if(!list.isEmpty()){
                        // 合同类型%s：系统中不存在。
                        this.addErrorMessage(obj,String.format(ResManager.loadKDString("合同类型%s：系统中不存在。", "MaterialBackUpValidator_0", "mmc-mds-opplugin", new Object[0]), list));
                        continue;
                    }
                }

            }
        }

    }
}
