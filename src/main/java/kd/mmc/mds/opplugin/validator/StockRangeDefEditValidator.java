/*
 * Checks each document being saved or submitted for repeated or blank rows in its detail entry and
 * adds errors to that document. Each row is turned into a text key built from its use flag and the
 * ids it holds in five base-data fields. Rows that match on all five fields and the use flag are
 * grouped by that key and reported together. Rows with nothing selected in the five fields are
 * collected and reported in one message.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/***
 * @see 保存备货范围设置时校验，不能出现多个明细行，内容都相同的情况
 */
public class StockRangeDefEditValidator extends AbstractValidator {
    private static final String ENTRYENTITY = "entryentity";
    private static final String ISUSE = "isuse";
    private static final String CUSTOMER = "customer";
    private static final String MRTYPE = "mrtype";
    private static final String CHECKTYPE = "checktype";
    private static final String CABINCONFIG = "cabinconfig";
    private static final String SCHDSTATUS = "schdstatus";

    @Override
    public void validate() {
        // Other operations return here with no checks and no errors.
        String operate = this.getOperateKey();
        if (!"save".equals(operate) && !"submit".equals(operate)) {
            return;
        }
        ExtendedDataEntity[] objs = this.getDataEntities();
        for (ExtendedDataEntity obj : objs) {
            // Filled as a side effect inside the map step below, so it is complete only after
            // collect has run.
            List<Long> emptyRowList = new ArrayList<>(16);
            // 校验是否存在重复的备货范围明细
            DynamicObject dynamicObject = obj.getDataEntity();
            String number = dynamicObject.getString("number");
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
            Map<String, List<String[]>> map = entryentity.stream().map(m -> {
                StringBuilder sb = new StringBuilder();
                Long seq = m.getLong("seq");
                boolean isuse = m.getBoolean(ISUSE);
                // The use flag is part of the key, so two rows that differ only in this flag are
                // not reported as duplicates.
                sb.append(isuse);
                String customers = getFieldBaseDataIds(m, CUSTOMER);
                sb.append(customers).append(";");
                DynamicObject mrtype = m.getDynamicObject(MRTYPE);
                if (mrtype != null) {
                    // Each field ends with ";", so ids of one field never run into the next.
                    sb.append(mrtype.getPkValue()).append(";");
                }
                String checktypes = getFieldBaseDataIds(m, CHECKTYPE);
                sb.append(checktypes).append(";");
                String cabinconfigs = getFieldBaseDataIds(m, CABINCONFIG);
                sb.append(cabinconfigs).append(";");
                String schdstatuss = getFieldBaseDataIds(m, SCHDSTATUS);
                sb.append(schdstatuss);
                // The use flag is not tested here, so a row with only the flag set still counts as
                // empty.
                if (StringUtils.isEmpty(customers) && mrtype == null && StringUtils.isEmpty(checktypes) && StringUtils.isEmpty(cabinconfigs) && StringUtils.isEmpty(schdstatuss)) {
                    emptyRowList.add(seq);
                    return null;
                } else {
                    return new String[]{sb.toString(), String.valueOf(seq)};
                }
            }).filter(Objects::nonNull).collect(Collectors.groupingBy((m) -> m[0]));
            for (List<String[]> value : map.values()) {
                // Example: rows with seq 1 and 3, both in use, with customers 5,2 and 2,5 and all
                // else equal, get the same key, and the message lists "[1, 3]".
                if (value.size() > 1) {
                    List<String> list = value.stream().map(m -> m[1]).collect(Collectors.toList());
                    this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("第%s行，备货范围明细重复，请重新维护。", "StockRangeDefEditValidator_0", "mmc-mds-opplugin", new Object[0]), list), number));
                }
            }
            if (!emptyRowList.isEmpty()) {
                this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("第%s行备货范围明细为空，请检查数据。", "StockRangeDefEditValidator_1", "mmc-mds-opplugin", new Object[0]), emptyRowList), number));
            }
        }
    }

    private String getFieldBaseDataIds(DynamicObject dynamicObject, String field) {
        DynamicObjectCollection baseDataRows = dynamicObject.getDynamicObjectCollection(field);
        // Ids are sorted, so the order in which values were picked does not change the key; an
        // empty collection gives "".
        return baseDataRows.stream().map(m -> m.getLong("fbasedataid.id")).sorted().map(String::valueOf).collect(Collectors.joining(","));
    }

}
