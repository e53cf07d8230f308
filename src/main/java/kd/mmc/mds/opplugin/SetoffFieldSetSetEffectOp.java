/*
 * Makes the selected field-set records the only effective ones. In the operation transaction,
 * every other mds_setofffieldset record that has effect true is set to false and saved, and then
 * the selected records are set to true and saved. onPreparePropertys adds effect and id, so the
 * data entities carry these fields when the transaction step runs.
 */
package kd.mmc.mds.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description  设置生效，且只有当前勾选的数据生效
 */
public class SetoffFieldSetSetEffectOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("effect");
        fieldKeys.add("id");
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The ids of the selected records form the not-in filter, so the selected records are not
        // switched off first.
        List<Long> idList = Arrays.stream(e.getDataEntities()).map(v -> v.getLong("id")).collect(Collectors.toList());

        // 将其他的生效状态置为否
        QFilter[] effectFilter = {new QFilter("effect", "=", true), new QFilter("id", "not in", idList)};
        DynamicObject[] fieldSetArr = BusinessDataServiceHelper.load("mds_setofffieldset", "effect", effectFilter);
        // The save runs only when some other record is currently effective.
        if (!(fieldSetArr == null || fieldSetArr.length <= 0)) {
            for (DynamicObject fieldSet : fieldSetArr) {
                fieldSet.set("effect", false);
            }
            SaveServiceHelper.save(fieldSetArr);
        }
        // 将勾选的生效状态置为是
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject fieldSet : dataEntities) {
            fieldSet.set("effect", true);
        }
        SaveServiceHelper.save(dataEntities);
    }
}
