/*
 * Validates purchase quota allocation bills on the enable, submit and save operations. On enable
 * and submit, each bill's entry quota ratios must add up to exactly 100. A bill still under
 * validation must also not overlap in dates with a stored quota that has the same material and
 * creating organization and is submitted or audited and enabled. Nor may it overlap an earlier
 * bill in the same batch. On submit and save, each bill must have a data entity and a material,
 * and no supply organization may repeat across its entries. Submit runs both passes, so one
 * submitted bill can collect errors from each.
 */
package kd.mmc.mds.opplugin.validator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description：采购配额分配清单校验类
 *
 */
public class PurQuotaAllocateListValidator extends AbstractValidator {

    // 创建组织（实体字段）[组织]
    private static final String CO_CREATEORG = "createorg";
    // 分录-配额设置
    private static final String BILL_ENTRY = "entryentity";
    // 分录字段-配额比例
    private static final String CO_QUOTAMOD = "quotamod";
    // 物料（实体字段） [基础资料]
    private static final String CO_MATERIAL = "material";
    // 单据状态（实体字段）
    private static final String CO_STATUS = "status";
    // 可用状态（实体字段），同时为启用操作标识
    private static final String CO_ENABLE = "enable";
    // 生效日期（实体字段）
    private static final String CO_EFFECTDATE = "effectdate";
    // 失效日期（实体字段）
    private static final String CO_LOSEDATE = "losedate";
    // 供应组织（分录字段） [基础资料]
    private static final String CO_ALLOCATEORG = "allocateorg";
    // 对应实体KEY
    private static final String CO_KEY_QUOTADATA = "mds_quotadata";
    // 保存操作标识
    private static final String CO_SAVE = "save";
    // 提交操作标识
    private static final String CO_SUBMIT = "submit";
    // 日期格式化
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void validate() {
        String operatekey = this.getOperateKey();
        // Both passes are chosen by the operation key: enable runs only this pass, save runs only
        // the second, and submit runs both.
        if(CO_ENABLE.equals(operatekey) || CO_SUBMIT.equals(operatekey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // Collects, in order, the bills of this batch that passed the stored-data check, so
            // that valRepeat compares each later bill against the earlier ones.
            List<DynamicObject> valList = new ArrayList<>(dataEntities.length);
            for(ExtendedDataEntity obj : dataEntities) {
                // 2.配额比例
                if(!allEntriesCorrect(obj)) {
                    // The ratio check runs before the skip below, so a bill that is then skipped
                    // still gets this error.
                    this.addErrorMessage(obj, ResManager.loadKDString("该物料定额的分配比例之和不为100，请检查。", "PurQuotaAllocateListValidator_0",
                            "mmc-mds-opplugin", new Object[0]));
                }
                DynamicObject dobj = obj.getDataEntity();
                // 已可用的数据不再启用校验；如果提交，则单据状态必须是暂存状态
                if((CO_ENABLE.equals(operatekey) && "1".equals(dobj.getString(CO_ENABLE))) ||
                        (CO_SUBMIT.equals(operatekey) && !"A".equals(dobj.getString(CO_STATUS)))) {
                    // Skipped bills are neither checked against stored quotas nor added to the
                    // batch list, so later bills are never compared with them.
                    continue;
                }

                // 3.配额
                DynamicObject useorg = dobj.getDynamicObject(CO_CREATEORG);
                // 登记物料
                DynamicObject material = dobj.getDynamicObject(CO_MATERIAL);
                // 生效日期
                Date effectDate = dobj.getDate(CO_EFFECTDATE);
                // 失效日期
                Date loseDate = dobj.getDate(CO_LOSEDATE);

                // A bill that clashes with stored data is reported here and kept out of the batch
                // list. Only bills that pass are handed to valRepeat.
                if(uniqueOrgMaterial(useorg, material, effectDate, loseDate) == false) {
                    String effectDate2;
                    String loseDate2;
                    // SimpleDateFormat is not thread-safe, so the shared instance is used under
                    // its lock. The dates shown are this bill's own, not those of the stored quota
                    // it overlaps.
                    synchronized (sdf) {
                        // 生效日期
                        effectDate2 = sdf.format(effectDate);
                        // 失效日期
                        loseDate2 = sdf.format(loseDate);
                        // “物料(%1$s)”在生效日期(%2$s)，失效日期(%3$s)之间，已经定义了配额。
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("物料“%1$s”在生效日期%2$s和失效日期%3$s之间，已经定义了配额。",
                                "PurQuotaAllocateListValidator_5", "mmc-mds-opplugin", new Object[0]),
                                material.getString("name"), effectDate2, loseDate2));
                    }
                } else {
                    // valRepeat either reports an overlap with an earlier bill of this batch or,
                    // if there is none, adds this bill to the list.
                    valRepeat(valList, obj);
                }
            }

        }

        if(CO_SUBMIT.equals(operatekey) || CO_SAVE.equals(operatekey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for(ExtendedDataEntity obj: dataEntities) {
                DynamicObject dynamicObject = obj.getDataEntity();
                // A bill with no data entity is reported as deleted and gets no further checks in
                // this pass.
                if(dynamicObject == null) {
                    // 该配额数据已删除。
                    this.addErrorMessage(obj, ResManager.loadKDString("该配额数据已删除。", "PurQuotaAllocateListValidator_2",
                            "mmc-mds-opplugin", new Object[0]));
                    continue;
                }
                DynamicObject material = dynamicObject.getDynamicObject(CO_MATERIAL);
                // Without a material, the entry check is skipped for this bill.
                if(material == null) {
                    // 该配额数据物料未找到。
                    this.addErrorMessage(obj, ResManager.loadKDString("该配额数据物料未找到。", "PurQuotaAllocateListValidator_3",
                            "mmc-mds-opplugin", new Object[0]));
                    continue;
                }
                //获取分录
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(BILL_ENTRY);
                // Keyed by supply org pk; a second entry with the same org is reported once for
                // this bill.
                Map<Object, Object> orgMap = new HashMap<>();
                for (DynamicObject o : entryEntity)
                {
                    // Entries with no supply organization are ignored, so two blank entries never
                    // count as a repeat.
                    DynamicObject org = o.getDynamicObject(CO_ALLOCATEORG);
                    if (org != null) {
                        if (orgMap.containsKey(org.getPkValue()))
                        {
                            // 物料（%1$s）在分录中供应组织（%2$s）设置重复。
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("物料“%1$s”在分录中供应组织“%2$s”设置重复。", "PurQuotaAllocateListValidator_6",
                                    "mmc-mds-opplugin", new Object[0]), material.getString("name"), org.getString("name")));
                            break;
                        }
                        else
                        {
                            // Only the key is ever looked up; the stored value is not read.
                            orgMap.put(org.getPkValue(), org.getPkValue());
                        }
                    }
                }

            }
        }
    }

    /**
     * 方法描述：判断配额在对应区间是否唯一
     */
    private boolean uniqueOrgMaterial(DynamicObject useorg, DynamicObject material,
            Date effectDate, Date loseDate) {
        QFilter[] qFilters = null;
        // 条件集合
        List<QFilter> filters = new ArrayList<>();
        // 过滤条件-物料
        QFilter filter = new QFilter(CO_MATERIAL, "=", material == null ? 0 : material.getPkValue());
        filters.add(filter);
        // 过滤条件-组织
        filters.add(new QFilter(CO_CREATEORG, "=", useorg == null ? 0 : useorg.getPkValue()));
        // 过滤应用条件-已提交 | 已审核
        filter = new QFilter(CO_STATUS, "=", "C").or(new QFilter(CO_STATUS, "=", "B"));
        filters.add(filter);
        // 过滤应用状态-可用
        filter = new QFilter(CO_ENABLE, "=", "1");
        filters.add(filter);

        qFilters = filters.toArray(new QFilter[0]);
        // Only the two date fields are fetched for the overlap test below.
        DynamicObjectCollection query = QueryServiceHelper.query(CO_KEY_QUOTADATA, "effectDate,loseDate", qFilters);
        // No matching stored quota means the range is unique.
        if(query == null || query.isEmpty()) {
            return true;
        }

        for(DynamicObject obj: query) {
            Date effectDate2 = obj.getDate(CO_EFFECTDATE);
            Date loseDate2 = obj.getDate(CO_LOSEDATE);

            // Two closed ranges overlap when each starts no later than the other ends. A bill
            // running from day 10 to 20 clashes with a stored one from day 20 to 30, since 10 <=
            // 30 and 20 >= 20. It does not clash with one from day 21 to 30.
            if(effectDate.compareTo(loseDate2) <= 0 && loseDate.compareTo(effectDate2) >= 0) {
                return false;
            }
        }

        // Reached only when no stored range overlaps this bill's range.
        return true;
    }

    /**
     * 函数描述：批量验证物料是否重复
     */
    private void valRepeat(List<DynamicObject> valList, ExtendedDataEntity edata) {
        DynamicObject dobj = edata.getDataEntity();
        // 登记物料
        DynamicObject material = dobj.getDynamicObject(CO_MATERIAL);
        // A bill without material has nothing to compare; on submit, the save/submit check in
        // validate reports it.
        if(material == null) {
            return;
        }
        DynamicObject useorg = dobj.getDynamicObject(CO_CREATEORG);
        // As in uniqueOrgMaterial, a missing organization compares as 0. Two bills without an
        // organization for the same material therefore count as the same organization.
        Object orgId = useorg == null ? 0 : useorg.getPkValue();
        // 生效日期
        Date effectDate = dobj.getDate(CO_EFFECTDATE);
        // 失效日期
        Date loseDate = dobj.getDate(CO_LOSEDATE);

        for(DynamicObject obj: valList) {
            DynamicObject valMaterial = obj.getDynamicObject(CO_MATERIAL);
            DynamicObject valOrg = obj.getDynamicObject(CO_CREATEORG);
            // 物料与组织是否都是同一个
            if(valMaterial.getPkValue().equals(material.getPkValue())
                    && Objects.equals(valOrg == null ? 0 : valOrg.getPkValue(), orgId)){
                // 判断交集
                Date valEffectDate = obj.getDate("effectDate");
                Date valLoseDate = obj.getDate("loseDate");
                // Uses the same inclusive overlap rule as uniqueOrgMaterial, applied to the
                // earlier bill's dates.
                if(effectDate.compareTo(valLoseDate) <= 0 && loseDate.compareTo(valEffectDate) >= 0) {
                    String edate;
                    String ldate;
                    // The message shows the earlier bill's dates, which are the ones this bill
                    // runs into.
                    synchronized (sdf) {
                        // 生效日期
                        edate = sdf.format(valEffectDate);
                        // 失效日期
                        ldate = sdf.format(valLoseDate);
                        // “物料(%1$s)”在生效日期(%2$s)，失效日期(%3$s)之间，已经定义了配额。
                        this.addErrorMessage(edata, String.format(ResManager.loadKDString("物料“%1$s”在生效日期%2$s和失效日期%3$s之间，已经定义了配额。",
                                "PurQuotaAllocateListValidator_5", "mmc-mds-opplugin", new Object[0]),
                                material.getString("name"), edate, ldate));
                    }
                    // Returns without adding this bill, so a conflicting bill is never used to
                    // judge the bills after it.
                    return;
                }
            }
        }
        // Adding bills only here keeps the list free of overlapping ranges for each material and
        // organization pair.
        valList.add(dobj);
    }

    /**
     * 方法描述：验证分录配额比例之和是否为100
     */
    private boolean allEntriesCorrect(ExtendedDataEntity entity) {
        DynamicObject dynamicObject = entity.getDataEntity();
        if(dynamicObject == null) {
            // A null entity passes this check.
            return true;
        }
        DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection(BILL_ENTRY);
        BigDecimal sum = new BigDecimal("0.00");
        BigDecimal zero = new BigDecimal("0.00");
        for(DynamicObject child: dynamicObjects) {
            // A missing ratio counts as zero.
            BigDecimal d = child.getBigDecimal(CO_QUOTAMOD) == null ? zero : child.getBigDecimal(CO_QUOTAMOD);
            sum = sum.add(d);
        }
        // 判断是否大于100
        if(sum.subtract(new BigDecimal("100.00")).compareTo(zero) > 0) {
            return false;
        }

        // For a sum of at most 100, the integer part is 100 only when the sum is exactly 100.00.
        // So 99.5 (integer part 99) fails, and so does an empty entry list with a sum of 0.
        return sum.toBigInteger().intValue() == 100;
    }

}
