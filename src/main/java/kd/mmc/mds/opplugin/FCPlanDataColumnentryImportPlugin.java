/*
 * Imports column-layout plan data from Excel files in two passes per file and then reshapes each
 * bill's quantity columns before saving. resolveExcel first scans the sheet's data rows and runs
 * the overflow and version-continuity checks. Any errors go into the "customRegion" distributed
 * cache, keyed by file URL, for 30 minutes. It then re-reads the file with
 * FCPlanDataBatchImportSheetHandler to build bill data. save reads that cache entry back: if
 * errors exist, it returns a failed result per bill without saving; otherwise it uses the date map
 * cached under url + "_attrRelDate" to regroup quantities, calls the base save and rewrites
 * planning-organization errors.
 */
package kd.mmc.mds.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.olap.util.ByteArrayInputStream;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.io.ByteArrayOutputStream;
import kd.mmc.mds.common.plandata.PlanDataImportHelper;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.MDSUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * Overrides the BatchImportPlugin steps for key field, override fields, Excel resolution and
 * saving; save depends on cache entries keyed by the same URL that resolveExcel processed.
 */
public class FCPlanDataColumnentryImportPlugin extends BatchImportPlugin {
    private static Log log = LogFactory.getLog(FCPlanDataColumnentryImportPlugin.class);

    /**
     * Returns fcvrnnum as the default key field for the base import.
     */
    public String getDefaultKeyFields() {
        return "fcvrnnum";
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Filters the base options down to the fcvrnnum item, so no other field can be chosen for
        // override; if the base list has no such item, the result is empty.
        List<ComboItem> list = super.getOverrideFieldsConfig();
        List<ComboItem> newlist = new ArrayList<>();
        for(ComboItem comboItem : list){
            if("fcvrnnum".equals(comboItem.getValue())){
                newlist.add(comboItem);
            }
        }
        return newlist;
    }

    protected void resolveExcel() {
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader reader = new ExcelReader();
        Iterator<String> urlIterator = this.ctx.getAllUrls().iterator();
        while (urlIterator.hasNext()) {
            String url = urlIterator.next();
            // A fresh error map per file; save later reads it back by row index string and by the
            // keys temp2_att_err and timeParseErr.
            Map<String, String> errMap = new HashMap<>(16);

            try {
                InputStream in = service.getInputStream(url);
                Throwable primaryError = null;

                try {

                    List<String> sheet = new LinkedList<>();
                    List<String> materialSheet  = new LinkedList<>();
                    // First pass uses its own reader. Only rows with getRowNum() above 3 are read.
                    // Column 0 is always collected, even when blank, but column 1 only when
                    // non-empty. So for six data rows with one blank material cell, sheet has 6
                    // entries and materialSheet has 5.
                    new ExcelReader().read(in, new SheetHandler() {
                        public void handleRow(SheetHandler.ParsedRow row) {
                            if (row.getRowNum() > 3) {
                                sheet.add(row.getData().get(0));
                                String material = row.getData().get(1);
                                if(StringUtils.isNotEmpty(material)){
                                    materialSheet.add(material);
                                }
                            }

                        }
                    });
                    // The continuity check runs only when the overflow check added nothing, so a
                    // file over the limit is reported with overflow errors alone.
                    PlanDataImportHelper.checkImportOverflow(materialSheet.size(), errMap);
                    if(MapUtils.isEmpty(errMap)){
                        PlanDataImportHelper.checkImportVrdsContinuity(sheet, errMap);
                    }
                    // Written only when errors exist, so a missing cache entry is what lets save
                    // go on to a real save.
                    if(MapUtils.isNotEmpty(errMap)){
                        putToCache(url, errMap);
                    }

                } finally {
                    if (in != null) {
                        if (primaryError != null) {
                            try {
                                in.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            in.close();
                        }
                    }

                }
                in = service.getInputStream(url);
                  try {
                    // A query entity type is unwrapped to its main entity type before it is handed
                    // to the sheet handler that builds the bill rows.
                    MainEntityType mainEntityType = buildMainEntityType((JSONObject) null);
                    if (mainEntityType instanceof QueryEntityType) {
                        mainEntityType = ((QueryEntityType) mainEntityType).getMainEntityType();
                    }
                    reader.read(in, new FCPlanDataBatchImportSheetHandler(this.ctx, mainEntityType, url));
                } catch (Throwable readError) {
                    // Recorded so that a failure while closing the stream is attached as
                    // suppressed instead of hiding the read error; the rethrow reaches the outer
                    // catch.
                    primaryError = readError;
                    throw readError;
                } finally {
                    if (in != null) {
                        if (primaryError != null) {
                            try {
                                in.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            in.close();
                        }
                    }

                }
            } catch (Throwable ex) {
                // Any failure for this file is logged on the server before a message goes to the
                // file's own import log.
                log.error(ex);
                // When the system parameter allows it, the full exception goes to the import log
                // instead of a short message.
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    this.ctx.getLogger(url).log(0, ex);
                } else {
                    Throwable cause = ex.getCause();
                    String importErrMsg;
                    // Only a KDBizException cause exposes its own message; other
                    // failures show a generic parse error so internal details stay in the server
                    // log.
                    if (cause instanceof KDBizException) {
                        importErrMsg = cause.getMessage();
                    } else {
                        importErrMsg = ResManager.loadKDString("解析异常，请检查日志分析。", "FCPlanDataColumnentryImportPlugin_0", "mmc-mds-opplugin", new Object[0]);
                    }

                    this.ctx.getLogger(url).log(0, importErrMsg);
                }

                // An empty bill record is added and the URL is marked resolved, so the import
                // treats this file as done and moves on to the next URL.
                this.ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
                this.ctx.setResolveComplete(url);
            }
        }

    }

    /**
     * Stores the error map as a JSON string that expires after 30 minutes; save must read the same
     * region with the same URL key to find it.
     */
    private void putToCache(String url, Map<String, String> errMap){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        cache.put(url, JSON.toJSONString(errMap), 30, TimeUnit.MINUTES);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The logger's source file is the same URL that resolveExcel used as the cache key.
        String url = logger.getSrcFile();
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        String jsonStr = cache.get(url);
        // A missing or empty entry means the pre-check passed for this file.
        if(StringUtils.isNotEmpty(jsonStr)){
            JSONObject errJson = JSON.parseObject(jsonStr);
            String temp2_att_err = errJson.getString("temp2_att_err");
            String timeParseErr = errJson.getString("timeParseErr");
            List<Map<String, Object>> apiList = new ArrayList<>(16);
            // Builds one failed entry per bill. dindex is the bill's position in rowdatas, and
            // convertResult maps each Excel row index from startIndex to endIndex to a one-element
            // message array.
            for(int i = 0; i < rowdatas.size(); i++){
                ImportBillData importBillData = rowdatas.get(i);
                int startIndex = importBillData.getStartIndex();
                int endIndex = importBillData.getEndIndex();
                Map<Integer, JSONArray> convertResult = new HashMap<>();
                for(int curIndex = startIndex; curIndex <= endIndex; curIndex++){
                    JSONArray jsonArray = new JSONArray();
                    String errMsg = errJson.getString(curIndex + "");
                    // Row 4 gets a fallback when it has no message of its own. A temp2_att_err of
                    // "1" gives the time-parameter message, and any other non-empty value is used
                    // as is. timeParseErr is assigned last, so it wins: temp2_att_err "1" with
                    // timeParseErr "X" yields "X".
                    if (curIndex == 4 && StringUtils.isEmpty(errMsg)){
                        errMsg = "";
                        if("1".equals(temp2_att_err)){
                            errMsg = ResManager.loadKDString("时间参数有误","FCPlanDataColumnentryImportPlugin_1", "mmc-mds-opplugin", new Object[0]);
                        } else if(StringUtils.isNotEmpty(temp2_att_err)){
                            errMsg = temp2_att_err;
                        }
                        if(StringUtils.isNotEmpty(timeParseErr)){
                            errMsg = timeParseErr;
                        }
                    } else if(StringUtils.isNotEmpty(errMsg)){
                        // Drops one trailing full-width comma, so "A，B，" becomes "A，B".
                        if(errMsg.endsWith("，")){
                            errMsg = errMsg.substring(0, errMsg.length() - 1);
                        }
                    }
                    // Rows with no message are left out of convertResult rather than stored with
                    // an empty array.
                    if(StringUtils.isNotEmpty(errMsg)){
                        jsonArray.add(errMsg);
                        convertResult.put(curIndex, jsonArray);
                    }
                }
                Map<String, Object> apiData = new HashMap<>(16);
                apiData.put("dindex", i);
                apiData.put("success", false);
                apiData.put("convertResult", convertResult);
                apiList.add(apiData);
            }
            // Returns before super.save, so no bill in this batch is saved while cached errors
            // exist.
            ApiResult apiResult = new ApiResult();
            apiResult.setSuccess(false);
            apiResult.setData(apiList);
            return apiResult;
        }
        String attrRelDateStr = cache.get(url + "_attrRelDate");
        // The cached object maps quantity field keys such as qty1 to the date of their Excel
        // column.
        JSONObject attrRelDate = JSON.parseObject(attrRelDateStr);
        formatBillData(rowdatas, attrRelDate);
        // The base save runs only after the quantity and date entries are reshaped; its error
        // messages are adjusted afterwards.
        ApiResult apiResult = super.save(rowdatas, logger);
        formatApiResult(apiResult);
        return apiResult;
    }

    @SuppressWarnings("unchecked")
    private void formatApiResult(ApiResult apiResult){
        if(apiResult != null) {
            Object getDataObj = apiResult.getData();
            if (getDataObj instanceof List) {
                List apiDataList = (List) getDataObj;
                for (int i = 0; i < apiDataList.size(); i++) {
                    Object apiDataObj = apiDataList.get(i);
                    if(apiDataObj instanceof Map) {
                        Map apiData = (Map) apiDataObj;
                        Object object = apiData.get("convertResult");
                        // Entries without a success flag count as successful and are skipped.
                        boolean success = MapUtils.getBoolean(apiData, "success", true);
                        Object data = apiData.get("data");
                        if (!success && data instanceof List) {
                            List dataList = (List) data;
                            for (int j = 0; j < dataList.size(); j++) {
                                Object obj = dataList.get(j);
                                if (obj instanceof OperateErrorInfo) {
                                    OperateErrorInfo info = (OperateErrorInfo) obj;
                                    String msg = info.getMessage();
                                    if (msg != null && msg.contains(ResManager.loadKDString("计划组织", "FCPlanDataColumnentryImportPlugin_2", "mmc-mds-opplugin", new Object[0]))) {
                                        if (!checkRight()) {
                                            info.setMessage(ResManager.loadKDString("该用户在当前组织下无新增权限。", "FCPlanDataColumnentryImportPlugin_3", "mmc-mds-opplugin", new Object[0]));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles bills one at a time: looks up the version by fcvrnnum number, resets existing bills
     * of that version, then converts the quantity columns by the version's cytype.
     */
    private void formatBillData(List<ImportBillData> rowdatas, JSONObject attrRelDate){
        Set<String> verNumSet = new HashSet<>(128);
        for(int i = 0; i < rowdatas.size();i++){
            ImportBillData importBillData = rowdatas.get(i);
            JSONObject obj = importBillData.getData();
            // Expects every bill to carry an fcvrnnum object with a number.
            String fcvrnnum = obj.getJSONObject("fcvrnnum").getString("number");
            DynamicObject vrds= getMdsVrds(fcvrnnum);
            Set<String> dayKeySet = attrRelDate.keySet();

            // The set holds one version number at a time, so updateStatus runs once per bill
            // before any of the batch is saved.
            verNumSet.add(fcvrnnum);
            updateStatus(verNumSet);
            verNumSet.clear();
            // When no version matches the number, the bill is passed on unchanged, with no
            // dateentity added.
            if(vrds != null){
                String cytypeStr = vrds.getString("cytype");
                String dayofweek = vrds.getString("dayofweek");
                // cytype 1 groups day columns by week and 3 by month; any other value keeps the
                // daily columns.
                if("1".equals(cytypeStr) || "3".equals(cytypeStr)){
                    // 按周（cytype=1）或按月汇总各日期列的数量
                    Set<Date> weekDateSet = new HashSet<>(128);
                    Map<Date, Date> dateRelMonday = new HashMap<>(128);
                    JSONObject weekAttrRelDate = new JSONObject();
                    for(String key : dayKeySet){
                        Date date = attrRelDate.getDate(key);
                        if("1".equals(cytypeStr)){
                            // Each day maps to its week's Monday shifted by dayofweek. Days
                            // falling in the same week share one key, so two such columns with 5
                            // and 7 sum to 12 in one bucket.
                            Date monday = DateUtil.getTheWeekStart(date, Calendar.MONDAY);
                            monday = DateUtil.getMondayOffset(monday, dayofweek);
                            dateRelMonday.put(date, monday);
                            weekDateSet.add(monday);
                        }else{
                            // For monthly grouping, each day maps to its month's first day shifted
                            // by dayofweek.
                            Date monthFirstday = DateUtil.findFirstCurrentMonth(date);
                            monthFirstday = DateUtil.getMonthOffset(monthFirstday, dayofweek);
                            dateRelMonday.put(date, monthFirstday);
                            weekDateSet.add(monthFirstday);
                        }
                    }
                    // Bucket dates get fields qty1, qty2 and so on in the set's iteration order.
                    int z = 1;
                    for(Date monday : weekDateSet){
                        weekAttrRelDate.put("qty" + z, monday);
                        z++;
                    }
                    boolean hasErr = false;
                    JSONArray entryentity = obj.getJSONArray("entryentity");
                    // A copy of the original entries is taken so they can be put back if any cell
                    // turns out to be non-numeric.
                    JSONArray oldEntryentity = deepClone(entryentity);
                    for(int j = 0; j < entryentity.size(); j++){
                        JSONObject data = entryentity.getJSONObject(j);
                        Map<Date, BigDecimal> newValue = new HashMap<>();
                        for(String field : dayKeySet){
                            String testV = data.getString(field);
                            // A non-null, non-numeric cell sets hasErr and is skipped. The flag is
                            // not reset between rows, so no row after it in this bill is
                            // rewritten.
                            if(testV != null && !StringUtils.isNumeric(testV)){
                                hasErr = true;
                                continue;
                            }
                            BigDecimal value = data.getBigDecimal(field);
                            Date oldDate = attrRelDate.getDate(field);
                            Date newDate = dateRelMonday.get(oldDate);
                            BigDecimal oldV = newValue.get(newDate);
                            // Empty cells count as zero in the sum.
                            if(value == null){
                                value = BigDecimal.valueOf(0);
                            }
                            if(oldV == null){
                                newValue.put(newDate, value);
                            }else{
                                newValue.put(newDate, oldV.add(value));
                            }
                        }
                        if(!hasErr){
                            // Writes qty1 through qty150. Bucket fields get their summed value as
                            // a string and all others get 0; with two weekly buckets, qty1 and
                            // qty2 hold sums and qty3 to qty150 are zero.
                            for(int k = 1; k <= 150; k++){
                                String key = "qty" +  k;
                                if(!weekAttrRelDate.containsKey(key)){
                                    data.put(key, 0);
                                }else{
                                    Date d = weekAttrRelDate.getDate(key);
                                    BigDecimal v = newValue.get(d);
                                    if(v != null){
                                        data.put(key, v.toString());
                                    }else{
                                        data.put(key, 0);
                                    }
                                }
                            }
                            addUnit(data);
                        }
                    }
                    // On a numeric error, the bill falls back to its original entries and to daily
                    // dates, so it is saved in the daily layout.
                    if(hasErr){
                        weekAttrRelDate = attrRelDate;
                        obj.put("entryentity", oldEntryentity);
                    }
                    // Each dateentity row ties a quantity field key to its target date, with
                    // deliverycolumn set to 0.
                    JSONArray dateentity = new JSONArray();
                    Set<String> weekKeySet = weekAttrRelDate.keySet();
                    for(String key : weekKeySet){
                        JSONObject dateObj = new JSONObject();
                        dateObj.put("fieldkey", key);
                        dateObj.put("targetdate", weekAttrRelDate.getDate(key));
                        dateObj.put("deliverycolumn", 0);
                        dateentity.add(dateObj);
                    }
                    obj.put("dateentity", dateentity);
                }else{
                    // For daily versions, the date entries come straight from the cached map.
                    JSONArray dateentity = new JSONArray();
                    for(String key : dayKeySet){
                        JSONObject dateObj = new JSONObject();
                        dateObj.put("fieldkey", key);
                        dateObj.put("targetdate", attrRelDate.getDate(key));
                        dateObj.put("deliverycolumn", 0);
                        dateentity.add(dateObj);
                    }
                    obj.put("dateentity", dateentity);
                    JSONArray entryentity = obj.getJSONArray("entryentity");
                    for(int j = 0; j < entryentity.size(); j++){
                        JSONObject data = entryentity.getJSONObject(j);
                        // Quantity fields with no mapped date are zeroed; mapped columns keep
                        // their imported values.
                        for(int k = 1; k <= 150; k++){
                            String key = "qty" +  k;
                            if(!dayKeySet.contains(key)){
                                data.put(key, 0);
                            }
                        }
                        addUnit(data);
                    }
                }
            }
        }
    }

    /**
     * Sets baseunit from the material master when the entry names a material that can be found;
     * otherwise the entry is left without one.
     */
    private void addUnit(JSONObject data){
        JSONObject materialObj = data.getJSONObject("material");
        if(materialObj != null){
            String number = materialObj.getString("number");
            DynamicObject material = getMaterial(number);
            if(material != null){
                Long baseunit = material.getLong("baseunit.id");
                // The unit reference carries importprop "id" and the material's base unit id.
                JSONObject baseunitObj = new JSONObject();
                baseunitObj.put("importprop", "id");
                baseunitObj.put("id", baseunit);
                data.put("baseunit", baseunitObj);
            }
        }
    }

    private DynamicObject getMdsVrds(String fcvrnnumNumber){
        // Returns null when no version has this number; cytype and dayofweek drive the regrouping
        // in formatBillData.
        QFilter verNumFilter = new QFilter("number", "=", fcvrnnumNumber);
        return QueryServiceHelper.queryOne("mds_vrds", "number,cytype,defaultorg.number,group.number,dayofweek", new QFilter[]{verNumFilter});
    }

    private DynamicObject getMaterial(String number){
        QFilter filter = new QFilter("number", "=", number);
        // Only the baseunit property is loaded, through the platform's cached single-object load.
        return BusinessDataServiceHelper.loadSingleFromCache("bd_material", "baseunit", new QFilter[]{filter});
    }

    /**
     * Loads every bill of the current form whose version number is in the set. It changes status C
     * to A and saves all loaded bills, including those it left unchanged.
     */
    public void updateStatus(Set<String> verNumSet) {
        QFilter filter = new QFilter("fcvrnnum.number", "in", verNumSet);
        String formid = this.ctx.getBillFormId();
        DynamicObject[] planObj = BusinessDataServiceHelper.load(formid, "id,billstatus", new QFilter[]{filter});

        for (DynamicObject obj:planObj){
            String status = obj.getString("billstatus");
            if("C".equals(status)) {
                obj.set("billstatus", "A");
            }
        }
        SaveServiceHelper.save(planObj);
    }

    /**
     * 导入时进行权限控制
     */
    private boolean checkRight() {
        // 获取当前单据类型
        String formId = this.ctx.getBillFormId();

        // 定义一个待校验的权限模块
        String appid = "mds";

        // 定义一个权限项
        String permissionItemId = "47156aff000000ac";

        // 调用校验
        return MDSUtils.checkPermission(appid, formId, permissionItemId);
    }

    /**
     * Copies the array by Java serialization and deserialization, so the array and its contents
     * must be serializable. Any failure is rethrown as a KDException carrying the stack trace
     * text.
     */
    private <T> JSONArray deepClone(JSONArray obj) {
        T clonedObj = null;
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        ByteArrayInputStream bais = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            bais = new ByteArrayInputStream(baos.toByteArray());
            ois = new ObjectInputStream(bais);
            clonedObj = (T) ois.readObject();

        }catch (Exception e){
            throw new KDException(e, new ErrorCode("FCPlanDataColumnentryImportPlugin", ExceptionUtils.getExceptionStackTraceMessage(e)),  new Object[0]);
        }finally{
            // Each stream is closed on its own, and close errors are only logged so they cannot
            // replace the result or the thrown exception.
            try{
                if(oos != null) oos.close();
            }catch (IOException e){
                log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            try{
                if(ois != null) ois.close();
            }catch (IOException e){
                log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            try{
                if(bais != null) bais.close();
            }catch (IOException e){
                log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        // Returns null only when deserialization produced null.
        if(clonedObj != null){
            return (JSONArray) clonedObj;
        }
        return null;
    }

}
