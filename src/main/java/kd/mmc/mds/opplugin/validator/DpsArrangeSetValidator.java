/*
 * During submit, audit and enable, stops a record that is marked default when another enabled,
 * default setting in status C already exists. It loads the matching settings once and compares
 * each record in the operation against the first of them. All other operation keys pass without
 * any check.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: DPS计算表设置默认项校验
 */
public class DpsArrangeSetValidator extends AbstractValidator {

    // 审核
    private static final String CO_AUDIT = "audit";
    // 提交
    private static final String CO_SUBMIT = "submit";
    // 启用
    private static final String CO_ENABLE = "enable";
    //DPS计算表
    public static final String MDS_DPSARRANGESET = "mds_dpsarrangeset";
    public static final String KEY_BILLLISTAP = "billlistap";
    /**
     * Default-setting flag; the query matches it and enable with value 1.
     */
    public static final String KEY_ISFAULT = "isfault";
    public static final String KEY_ENABLE = "enable";
    @Override
    public void validate() {

        final String operatekey = this.getOperateKey();
        // 提交、审核、启用时校验已启用的默认设置是否已存在
        if(CO_SUBMIT.equals(operatekey) || CO_AUDIT.equals(operatekey) || CO_ENABLE.equals(operatekey)) {

            final ExtendedDataEntity[] dataEntities = this.getDataEntities();
            final List<QFilter> qFilters = new ArrayList<>(10);
            qFilters.add(new QFilter(KEY_ISFAULT, "=", "1"));
            qFilters.add(new QFilter(KEY_ENABLE, "=", "1"));
            qFilters.add(new QFilter("status", "=", "C"));

            String isFaultId = null;
            String  number = null;
            // Only the first loaded record is used as the existing default; any further matches
            // are not compared.
            final DynamicObject[] cols = BusinessDataServiceHelper.load(MDS_DPSARRANGESET,"id,number,isfault",qFilters.toArray(new QFilter[0]));
            if(cols.length > 0){
                isFaultId = cols[0].getPkValue().toString();
                number = cols[0].getString("number");
            }

            for(final ExtendedDataEntity obj : dataEntities){
                final DynamicObject dataEntity = obj.getDataEntity();
                // The primary key is compared as a string with the loaded id, so a record that is
                // itself the current default does not clash with itself.
                final Object primaryKeyValue = dataEntity.getPkValue();
                // Fails when the current record is marked default while another record is already
                // the default.
                if(dataEntity.getBoolean(KEY_ISFAULT) && isFaultId != null && !StringUtils.isEmpty(isFaultId) && !isFaultId.equals(String.valueOf(primaryKeyValue))){
                    // The message names the existing default by its number.
                    this.addErrorMessage(obj,String.format(ResManager.loadKDString("DPS计算表设置“%s”已设置为默认，操作失败。", "DpsArrangeSetValidator_2", "mmc-mds-opplugin", new Object[0]), number));
                }
            }
        }
    }
}
