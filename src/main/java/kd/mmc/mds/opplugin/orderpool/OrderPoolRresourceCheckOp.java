/*
 * Runs a resource check on order-pool records after the operation transaction, then rewrites their
 * check status, resource status and exception text and replaces their result records.
 * onPreparePropertys requests the fields that afterExecuteOperationTransaction and checkData read.
 * checkData groups records by production org, material and configured code, sends the distinct
 * keys to ResourceCheckUtil.resourceCheck, and copies each key's errors to every record sharing
 * that key. afterExecuteOperationTransaction then builds one mds_orderpoolres record, with one
 * entry per error message, for each record that has errors. It then deletes the earlier
 * mds_orderpoolres rows for all processed ids, saves the new rows and finally saves the order-pool
 * records themselves.
 */
package kd.mmc.mds.opplugin.orderpool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mds.common.orderpool.entity.OrgMaterialConfiguredcode;
import kd.mmc.mds.common.orderpool.util.ResourceCheckUtil;

/**
 * @Description: 需求池资源检查
 */
public class OrderPoolRresourceCheckOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(OrderPoolRresourceCheckOp.class);

    /**
     * Separator between the material, configured code and org ids in the string keys that
     * checkData passes to ResourceCheckUtil.resourceCheck.
     */
    private static final String _SPLIT_ = "&&";

    private static final String PROP_ID = "id";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Every field read later from a data entity, whether in checkData, when building the
        // result record or in updateResourcesInfo, is requested here so the operation loads it.
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("salbillno");
        e.getFieldKeys().add("salbillseq");
        e.getFieldKeys().add("invalidstatus");
        e.getFieldKeys().add("salbillno");
        e.getFieldKeys().add("configuredcode");
        e.getFieldKeys().add("auxpty");
        e.getFieldKeys().add("proorg");
        e.getFieldKeys().add("checkstatus");
        e.getFieldKeys().add("billtype");
        e.getFieldKeys().add("resourcesstatus");
        e.getFieldKeys().add("resourcesexception");
        e.getFieldKeys().add("reqqty");
        e.getFieldKeys().add("deliverydate");
        e.getFieldKeys().add("baseunit");

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        final DynamicObject[] datas = e.getDataEntities();

        // Order-pool id, then material id, then the set of error messages; checkData gives every
        // record an entry, and records without errors keep an empty inner map.
        Map<Long, Map<Long, Set<String>>> orderpoolIdError = new HashMap<>(datas.length);

        // The span wraps only the check so its time is traced on its own; try-with-resources
        // closes the span even if checkData throws.
        try ( TraceSpan ts = Tracer.create("kd.mmc.mds.opplugin.orderpool.OrderPoolRresourceCheckOp.checkDataBom","checkDataBom")){
            checkData(datas,orderpoolIdError);
        }

        List<DynamicObject> orderpoolreses = new ArrayList<>(datas.length);
        List<Long> orderpoolIds = new ArrayList<>(datas.length);

        for (DynamicObject data : datas) {

            // Every processed id is collected so that its older result records are deleted below,
            // whether or not the record has new errors.
            Long id = data.getLong(PROP_ID);
            orderpoolIds.add(id);
            boolean isComplete = true;

            Map<Long, Set<String>> map = orderpoolIdError.get(id);

            if (map != null && !map.isEmpty()) {

                // A result record is built only when the record has at least one error set; it
                // copies the record's bill, material, quantity, unit, type and date fields.
                DynamicObject orderpoolres = BusinessDataServiceHelper.newDynamicObject("mds_orderpoolres");
                orderpoolres.set("salbillno", data.getString("salbillno"));
                orderpoolres.set("orderpoolid", id);
                orderpoolres.set("salbillseq", data.get("salbillseq"));
                orderpoolres.set("material", data.getLong("material.id"));
                orderpoolres.set("configuredcode", data.getLong("configuredcode.id"));
                orderpoolres.set("reqqty", data.getBigDecimal("reqqty"));
                orderpoolres.set("baseunit", data.getLong("baseunit.id"));
                orderpoolres.set("billtype", data.getLong("billtype.id"));
                orderpoolres.set("deliverydate", data.getDate("deliverydate"));

                DynamicObjectCollection orderpoolresentrys = orderpoolres.getDynamicObjectCollection("entryentity");

                List<String> errors = new ArrayList<>();

                for (Map.Entry<Long, Set<String>> entry : map.entrySet()) {
                    Set<String> errorvalues = entry.getValue();
                    for (String error : errorvalues) {
                        DynamicObject orderpoolresentry = new DynamicObject(orderpoolresentrys.getDynamicObjectType());
                        // A blank message still becomes an entry and is added to the exception
                        // text, but it does not mark the record incomplete.
                        if (StringUtils.isNotBlank(error)) {
                            isComplete = false;
                        }
                        errors.add(error);
                        orderpoolresentry.set("errorinfo", error);

                        orderpoolresentrys.add(orderpoolresentry);
                    }
                }

                // Status B with the joined error text; the block below overwrites this with status
                // A if every message was blank.
                updateResourcesInfo(data, "B", "B", errors);

                orderpoolreses.add(orderpoolres);

            } else {

                updateResourcesInfo(data, "B", "A", null);
            }
            // 没有非空异常信息时按无异常更新
            if(isComplete){
                // Reached both when no errors were found and when every message was blank, for
                // example a single empty string; either way the record ends with resource status A
                // and a one-space exception.
                updateResourcesInfo(data, "B", "A", null);
            }
        }


        if(orderpoolIds.size() >0 ){
            // Old result rows for all processed ids are removed before the new ones are saved, so
            // a record whose errors are gone keeps no old result.
            DeleteServiceHelper.delete("mds_orderpoolres",new QFilter[]{new QFilter("orderpoolid","in",orderpoolIds)});
        }

        if(orderpoolreses.size() > 0){
            SaveServiceHelper.save(orderpoolreses.toArray(new DynamicObject[0]));
        }

        // The order-pool records are saved last so that the status and exception fields set by
        // updateResourcesInfo are stored.
        SaveServiceHelper.save(datas);
    }

    /**
     * 检查数据
     * @param datas
     * @param orderpoolIdError
     */
    private void checkData(final DynamicObject[] datas, final Map<Long, Map<Long, Set<String>>> orderpoolIdError) {


        // Links each org, material and configured code combination to the order-pool ids that
        // share it, so one check result can be handed to several records.
        Map<OrgMaterialConfiguredcode, Set<Long>> materialConfiguredcodeOrderpoolId = new HashMap<>(datas.length);

        // Distinct key strings such as 12&&0&&5 for material 12, no configured code and org 5;
        // duplicates collapse, so each combination is sent once.
        Set<String> materialConfiguredcodeorgSet = new HashSet<>(datas.length);
        for (DynamicObject data : datas) {

            Long orderPoolId = data.getLong("id");

            Long materialId = 0L;

            // Registers an error map for every id up front; the getOrDefault call further down
            // finds this same map.
            Map<Long, Set<String>> materialErrors = orderpoolIdError.computeIfAbsent(orderPoolId,k -> new HashMap<>());

            DynamicObject material = data.getDynamicObject("material");
            DynamicObject proorg = data.getDynamicObject("proorg");

            // A missing org is tested before a missing material, so a record lacking both gets
            // only the org message; both messages are filed under material id 0.
            if(proorg == null){
                // 数据生产组织不存在
                String errorInfo = ResManager.loadKDString("数据生产组织不存在。", "OrderPoolRresourceCheckOp_0", "mmc-mds-opplugin", new Object[0]);

                Set<String> errors = materialErrors.computeIfAbsent(materialId, k -> new HashSet<>());

                errors.add(errorInfo);

            } else if(material == null){
                // 数据整机标识不存在
                String errorInfo = ResManager.loadKDString("数据整机标识不存在。", "OrderPoolRresourceCheckOp_1", "mmc-mds-opplugin", new Object[0]);

                Set<String> errors = materialErrors.computeIfAbsent(materialId, k -> new HashSet<>());

                errors.add(errorInfo);
            }else {
                materialId = material.getLong("id");
                Long proorgId = proorg.getLong("id");

                // 0 is used when the record has no configured code, in both the composite key and
                // the string key.
                Long configuredcodeId = 0L;

                DynamicObject configuredcode = data.getDynamicObject("configuredcode");
                if(configuredcode != null){
                    configuredcodeId = configuredcode.getLong("id");
                }

                OrgMaterialConfiguredcode omc = new OrgMaterialConfiguredcode(proorgId, materialId, configuredcodeId);

                Set<Long> orderPoolIds = materialConfiguredcodeOrderpoolId.computeIfAbsent(omc, k -> new HashSet<>());

                orderPoolIds.add(orderPoolId);

                StringBuilder keyBuilder = new StringBuilder();
                keyBuilder.append(materialId).append(_SPLIT_).append(configuredcodeId).append(_SPLIT_).append(proorgId);

                materialConfiguredcodeorgSet.add(keyBuilder.toString());

            }
        }

        Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> resourceChecks = ResourceCheckUtil.resourceCheck(materialConfiguredcodeorgSet);
        // 把不同存在的物料、生产组织返回的数据 正确的赋给它
        for (Map.Entry<OrgMaterialConfiguredcode,Map<Long, Set<String>>> resourceCheck: resourceChecks.entrySet()){

            OrgMaterialConfiguredcode omc = resourceCheck.getKey();

            Map<Long, Set<String>> value = resourceCheck.getValue();

            // Results for combinations that no record produced, and empty or null results, are
            // skipped.
            Set<Long> orderpoolIds = materialConfiguredcodeOrderpoolId.getOrDefault(omc,new HashSet<>());
            if(orderpoolIds.isEmpty() || value == null || value.isEmpty()){
                continue;
            }
            for (Long orderpoolId : orderpoolIds) {
                // Each id was registered by computeIfAbsent above, so this returns the map held in
                // orderpoolIdError and the putAll below changes it.
                Map<Long, Set<String>> materialErrors = orderpoolIdError.getOrDefault(orderpoolId,new HashMap<>(16));

                // putAll replaces, rather than merges, any error set already stored under the same
                // material id for that record.
                materialErrors.putAll(value);
            }
        }
    }


    /**
     * 更新数据的校验状态位和异常信息
     * @param data
     * @param checkstatus
     * @param resourcesStatus
     * @param errors
     */
    private void updateResourcesInfo(final DynamicObject data,final String checkstatus, final String resourcesStatus, final List<String> errors){
        data.set("checkstatus",checkstatus);
        data.set("resourcesstatus",resourcesStatus);
        // Each message is followed by CRLF; two 200-character messages give 404 characters, which
        // are cut to the first 254.
        final StringBuilder errorStr = new StringBuilder();
        if(errors != null) {
            for(String error :errors){
                errorStr.append(error).append("\r\n");
            }
            String error = errorStr.toString();
            if(error.length() > 254){
                error = error.substring(0,254);
            }
            data.set("resourcesexception",error);
        } else {
            // A single space, not an empty string, is written when no error list is passed.
            data.set("resourcesexception"," ");
        }
    }

}
