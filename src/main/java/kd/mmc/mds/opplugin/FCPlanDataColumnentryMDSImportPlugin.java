/*
 * Imports column-layout plan-data spreadsheets into the bill form one bill per batch, in two
 * phases linked by a distributed cache keyed by the file URL. In resolveExcel each file is read
 * twice. The first pass collects columns 0 and 1 of rows numbered above 3, runs the overflow and
 * version-continuity checks, and caches any errors for 30 minutes. The second pass converts the
 * sheet through FCPlanDataBatchImportSheetHandler. In save, cached errors make every block fail
 * without saving; otherwise the rows are reshaped with the date mapping cached under the URL plus
 * "_attrRelDate", the plan version is locked, the parent save runs, organization errors are
 * reworded and the lock is released.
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
import kd.bos.form.operate.MutexHelper;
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
import kd.mmc.mds.common.plandata.FCPlanDataHelper;
import kd.mmc.mds.common.plandata.PlanDataImportHelper;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.MDSUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 计划数据（Excel竖排）导入插件（MDS）
 */

public class FCPlanDataColumnentryMDSImportPlugin extends BatchImportPlugin {
    private static Log log = LogFactory.getLog(FCPlanDataColumnentryMDSImportPlugin.class);

    @Override
    protected int getBatchImportSize(){
        // One bill per batch; save takes the version lock and reports lock failures using only the
        // first bill of the batch, which with this size is the whole batch.
        return 1;
    }

    /**
     * 获取默认关键字段, 逗号分割
     */
    @Override
    public String getDefaultKeyFields(){
        // Existing bills are matched for overwrite by the plan version field alone.
        return "fcvrnnum";
    }

    /**
     * 重写获取用于定位数据的关键字段方法，控制覆盖更新的关键字字段
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> list = super.getOverrideFieldsConfig();
        List<ComboItem> newlist = new ArrayList<>();
        // Keeps only the fcvrnnum option from the parent's list, so no other override key can be
        // chosen; if the parent offers no such option the list comes back empty.
        for (ComboItem comboItem : list) {
            if ("fcvrnnum".equals(comboItem.getValue())) {
                newlist.add(comboItem);
            }
        }

        return newlist;
    }

    /**
     * 解析 Excel 获取出源数据
     */
    @Override
    protected void resolveExcel() {

        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader reader = new ExcelReader();

        // Each uploaded file is validated and converted on its own; a failure in one file is
        // caught inside its iteration and the loop goes on with the next URL.
        Iterator<String> iterator = this.ctx.getAllUrls().iterator();

        while(iterator.hasNext()) {
            String url = iterator.next();
            // A fresh error map per file, so errors of one file never reach another file's cache
            // entry.
            Map<String,String> errMap = new HashMap<>(16);
            // 解析异常，跳过数据
            try {
                // The URL is the cache key; save looks the errors up by the logger's source file.
                String errKey = url;

                // This first pass only validates and consumes the stream, so the conversion below
                // opens the file a second time.
                try(InputStream in = service.getInputStream(url)) {
                    List<String> sheet = new LinkedList<>();
                    List<String> materialSheet = new LinkedList<>();
                    new ExcelReader().read(in,new SheetHandler() {
                        @Override
                        public void handleRow(ParsedRow row) {
                            // Only rows numbered above 3 are read. Column 0 is collected for every
                            // such row, empty or not, for the continuity check, while column 1 is
                            // counted only when non-empty, so blank material cells do not count
                            // toward the overflow limit.
                            if(row.getRowNum() > 3){
                                sheet.add(row.getData().get(0));
                                String material = row.getData().get(1);
                                if(StringUtils.isNotEmpty(material)){
                                    materialSheet.add(material);
                                }
                            }
                        }
                    });

                    PlanDataImportHelper.checkImportOverflow(materialSheet.size(),errMap);
                    // The continuity check runs only when the overflow check added no error, so
                    // the cached map holds errors from at most one of the two checks.
                    if(MapUtils.isEmpty(errMap)){
                        PlanDataImportHelper.checkImportVrdsContinuity(sheet,errMap);
                    }

                    // Errors are cached, not raised: the file is still converted below, and save
                    // turns the cached entries into per-row failures.
                    if(MapUtils.isNotEmpty(errMap)){
                        putToCache(errKey,errMap);
                    }
                    
                }


                try (InputStream in = service.getInputStream(url)){
                    // Built with a null argument; a query entity type is unwrapped to its main
                    // entity type before it is handed to the sheet handler.
                    MainEntityType mainEntityType = this.buildMainEntityType((JSONObject)null);
                    if (mainEntityType instanceof QueryEntityType) {
                        mainEntityType = ((QueryEntityType)mainEntityType).getMainEntityType();
                    }

                    reader.read(in, new FCPlanDataBatchImportSheetHandler(this.ctx, mainEntityType, url));
                }

            } catch (Throwable e) {
                log.error(e);
                boolean isShowStackTrace = SystemParamServiceHelper.isShowStackTrace();
                if(isShowStackTrace){
                    this.ctx.getLogger(url).log(0, e);
                }else {
                    // Without stack traces, only a KDBizException wrapped as the cause shows its
                    // own text; any other failure, including a KDBizException thrown directly,
                    // gets the generic parse-error message.
                    Throwable cause = e.getCause();
                    String importErrMsg;
                    if(cause instanceof KDBizException){
                        importErrMsg = cause.getMessage();
                    }else {
                        importErrMsg = ResManager.loadKDString("解析异常，请检查日志分析。", "FCPlanDataColumnentryMDSImportPlugin_0", "mmc-mds-opplugin");
                    }
                    this.ctx.getLogger(url).log(0, importErrMsg);
                }
                // An empty bill with start and end index 0 is registered and the URL marked
                // resolved, so this file still finishes with the logged error.
                this.ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
                this.ctx.setResolveComplete(url);
            }
        }

    }

    private void putToCache(String url,Map<String,String> errMap){
        // Errors are stored as a JSON string in the shared customRegion cache for 30 minutes under
        // the URL; save reads the same region.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        cache.put(url, JSON.toJSONString(errMap),30,TimeUnit.MINUTES);
    }

    /**
     * 自定义的保存方法
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The source file is the URL that resolveExcel used as the cache key.
        String url = logger.getSrcFile();

        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        String jsonStr = cache.get(url);
        // Any cached validation error rejects the whole file: nothing is saved and every block
        // comes back failed, with the messages attached to their row numbers.
        if(StringUtils.isNotEmpty(jsonStr)){
            JSONObject errJson = JSON.parseObject(jsonStr);
            // Besides the row-number keys, two named entries carry time errors, which are shown on
            // row 4.
            String temp2_att_err = errJson.getString("temp2_att_err");
            String timeParseErr = errJson.getString("timeParseErr");

            //按数据块返回导入结果
            List<Map<String, Object>> apiList = new ArrayList<>(16);
            for (int i = 0; i < rowdatas.size(); i++) {
                ImportBillData importBillData = rowdatas.get(i);

                int startIndex = importBillData.getStartIndex();
                int endIndex = importBillData.getEndIndex();

                Map<Integer, JSONArray> convertResult = new HashMap<>();
                for (int curIndex = startIndex; curIndex <= endIndex; curIndex++) {
                    JSONArray jsonArray = new JSONArray();
                    // Row messages are stored under the row number as a string, e.g. key "7" for
                    // row 7.
                    String errMsg = errJson.getString(curIndex+"");

                    // Row 4 without its own message takes the time error: temp2_att_err "1" gives
                    // the fixed time-parameter text, any other non-empty value is shown as is, and
                    // timeParseErr overrides both; with temp2_att_err "1" and timeParseErr "bad
                    // date" the row shows "bad date".
                    if(curIndex == 4 && StringUtils.isEmpty(errMsg)){
                        errMsg = "";
                        if("1".equals(temp2_att_err)){
                            errMsg = ResManager.loadKDString("时间参数有误","FCPlanDataColumnentryMDSImportPlugin_1","mmc-mds-opplugin");
                        }else if(StringUtils.isNotEmpty(temp2_att_err)){
                            errMsg = temp2_att_err;
                        }
                        if(StringUtils.isNotEmpty(timeParseErr)){
                            errMsg = timeParseErr;
                        }
                    }else {
                        // 去除 "，" 结尾
                        if(StringUtils.isNotEmpty(errMsg) && errMsg.endsWith("，")){
                            // E.g. "A，B，" becomes "A，B".
                            errMsg = errMsg.substring(0,errMsg.length() - 1);
                        }
                    }


                    // Rows without a message are left out of convertResult.
                    if(StringUtils.isNotEmpty(errMsg)){
                        jsonArray.add(errMsg);
                        convertResult.put(curIndex,jsonArray);
                    }

                }

                Map<String, Object> apiData = new HashMap<>(16);
                apiData.put("dindex", i);
                // Each block is marked failed, even one whose rows got no message, so the file
                // saves nothing.
                apiData.put("success", false);
                apiData.put("convertResult", convertResult);
                apiList.add(apiData);
            }

            ApiResult apiResult = new ApiResult();
            apiResult.setSuccess(false);
            apiResult.setData(apiList);

            return apiResult;
        }


        // The date mapping is cached under the URL with the "_attrRelDate" suffix; formatBillData
        // reads its keys as qty field names and its values as the dates those fields stand for.
        String attrRelDateStr = cache.get(url+"_attrRelDate");
        JSONObject attrRelDate = JSON.parseObject(attrRelDateStr);

        // Reshapes the rows into the bill layout before the lock and the save.
        formatBillData(rowdatas,attrRelDate);


        ApiResult apiResult;

        StringBuilder sb = new StringBuilder();
        // The plan version is locked around the save so that imports into the same version do not
        // run at once; on refusal sb holds the reason.
        boolean isAddMutex = addParentImportMutex(rowdatas,sb);
        if(isAddMutex){
            try {
                apiResult = super.save(rowdatas, logger);
            } catch (RuntimeException ex) {
                // A failed save must not keep the version locked for later imports.
                releaseParentImportMutex(rowdatas);
                throw ex;
            }
        }else {
            //按数据块返回导入结果
            List<Map<String, Object>> apiList = new ArrayList<>(16);
            Map<String, Object> apiData = new HashMap<>(16);
            Map<Integer, JSONArray> convertResult = new HashMap<>(16);
            // A refused lock is reported as one failed block at the first bill's start row,
            // carrying the text collected in sb.
            int curIndex = rowdatas.get(0).getStartIndex();
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(sb.toString());

            convertResult.put(curIndex,jsonArray);

            apiData.put("dindex", 0);
            apiData.put("success", false);
            apiData.put("convertResult", convertResult);
            apiList.add(apiData);

            apiResult = new ApiResult();
            apiResult.setSuccess(false);
            apiResult.setData(apiList);
        }

        // Rewords organization errors before the result is returned.
        formatApiResult(apiResult);

        // Reached after both successful and failed saves; the catch above covers a save that
        // throws.
        releaseParentImportMutex(rowdatas);

        return apiResult;
    }

    private boolean addParentImportMutex(List<ImportBillData> rowdatas,StringBuilder sb){

        ImportBillData importBillData = rowdatas.get(0);
        JSONObject obj = importBillData.getData();
        // 主表数据
        String fcvrnnum = obj.getJSONObject("fcvrnnum").getString("number");
        // With no matching version record no lock is taken and the method returns true, so the
        // save goes ahead.
        DynamicObject vrds = getMdsVrds(fcvrnnum);
        if(vrds != null){
            Object pk = vrds.get("id");
            // Requires the importdata mutex on the version's id; a refusal leaves its text in sb.
            boolean result = MutexHelper.require("mds_vrds", pk, "importdata", true, sb);
            if(!result){
                // 是否添加失败
                DynamicObject[] locks = FCPlanDataHelper.getDataLocks(pk+"","mds_vrds","importdata");
                if(locks != null && locks.length > 0){
                    // 已经锁，查询锁信息
                    sb.append(FCPlanDataHelper.getCreateErrMsg(vrds));
                    StringBuilder sb2 = FCPlanDataHelper.getCreateErrMsg(vrds);
                    if(sb2.length() != 0){
                        sb.setLength(0);
                        sb.append(sb2);
                    }
                    return false;
                }

            }
            // Here result is either true or a refusal with no lock records, whose message is the
            // one from require.
            return result;
        }

        return true;

    }

    private void releaseParentImportMutex(List<ImportBillData> rowdatas){

        ImportBillData importBillData = rowdatas.get(0);
        JSONObject obj = importBillData.getData();
        // 主表数据
        String fcvrnnum = obj.getJSONObject("fcvrnnum").getString("number");
        // Looks the version up again by number and releases the importdata mutex by its id; with
        // no version there is nothing to release.
        DynamicObject vrds = getMdsVrds(fcvrnnum);
        if(vrds != null){
            MutexHelper.release("mds_vrds", "importdata", vrds.getString("id"));
        }

    }

    private void formatApiResult(ApiResult apiResult){
        if(apiResult != null){
            // Walks every block result; only failed blocks that carry an error list are touched.
            Object getDataObj = apiResult.getData();
            if(getDataObj instanceof List){
                List apiDataList = (List)getDataObj;
                for (int i = 0; i < apiDataList.size(); i++) {
                    Object apiDataObj = apiDataList.get(i);
                    if(apiDataObj instanceof Map){
                        Map apiData = (Map)apiDataObj;
                        apiData.get("convertResult");
                        // A block without a success flag counts as successful.
                        boolean success = MapUtils.getBoolean(apiData,"success", true);
                        Object data = apiData.get("data");
                        if(!success && data instanceof List){
                            List dataList = (List)data;
                            for (int j = 0; j < dataList.size(); j++) {
                                Object obj = dataList.get(j);
                                if(obj instanceof OperateErrorInfo){
                                    OperateErrorInfo info = (OperateErrorInfo) obj;
                                    String msg = info.getMessage();
                                    // Messages containing the planning organization text are
                                    // replaced by a no-add-permission text only when checkRight
                                    // fails; the permission is checked again for each such
                                    // message.
                                    if(msg != null && msg.contains(ResManager.loadKDString("计划组织","FCPlanDataColumnentryMDSImportPlugin_2","mmc-mds-opplugin"))){
                                        if(!checkRight()){
                                            info.setMessage(ResManager.loadKDString("该用户在当前组织下无新增权限。","FCPlanDataColumnentryMDSImportPlugin_3","mmc-mds-opplugin"));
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

    private void formatBillData(List<ImportBillData> rowdatas,JSONObject attrRelDate){

        // Reused as a one-element argument for updateStatus, cleared after each bill.
        Set<String> verNumSet = new HashSet<>(128);
        for (int i = 0; i < rowdatas.size(); i++) {
            ImportBillData importBillData = rowdatas.get(i);
            JSONObject obj = importBillData.getData();
            // 主表数据
            String fcvrnnum = obj.getJSONObject("fcvrnnum").getString("number");
            DynamicObject vrds = getMdsVrds(fcvrnnum);

            // The same mapping applies to every bill in the batch.
            Set<String> dayKeySet = attrRelDate.keySet();

            verNumSet.add(fcvrnnum);
            // Existing bills on this version with status C are set back to A before the import
            // saves, even when the version record is not found.
            updateStatus(verNumSet);
            verNumSet.clear();

            // Without a version record the bill data is left as converted.
            if(vrds != null){
                String cytypeStr = vrds.getString("cytype");
                String dayofweek = vrds.getString("dayofweek");
                // Any cycle type other than "1" (week) or "3" keeps the daily columns; "3" goes
                // through the month branch below.
                if(!"1".equals(cytypeStr) && !"3".equals(cytypeStr)){
                    // 天
                    JSONArray dateentity = new JSONArray();
                    for (String key: dayKeySet) {
                        JSONObject dateObj = new JSONObject();
                        dateObj.put("fieldkey",key);
                        dateObj.put("targetdate",attrRelDate.getDate(key));
                        dateObj.put("deliverycolumn",0);

                        dateentity.add(dateObj);
                    }
                    obj.put("dateentity",dateentity);

                    JSONArray entryentity = obj.getJSONArray("entryentity");
                    for (int j = 0; j < entryentity.size(); j++) {
                        JSONObject data = entryentity.getJSONObject(j);
                        // Fields qty1 to qty150 that the sheet did not map are set to 0; e.g. with
                        // qty1 to qty30 mapped, qty31 to qty150 become 0.
                        for (int k = 1; k <= 150; k++) {
                            String key = "qty"+k;
                            if(!dayKeySet.contains(key)){
                                data.put(key,0);
                            }
                        }
                        addUnit(data);
                    }
                }else {
                    //周、月
                    // 处理 日期映射字段
                    Set<Date> weekDateSet = new HashSet<>(128);
                    // Maps each sheet date to its bucket start: the week start moved by dayofweek
                    // for weeks, otherwise the month's first day moved by dayofweek.
                    Map<Date,Date> dateRelMonday = new HashMap<>(128);
                    JSONObject weekAttrRelDate = new JSONObject();
                    for (String key: dayKeySet) {
                        Date date = attrRelDate.getDate(key);
                        if("1".equals(cytypeStr)){
                            //1 周
                            Date monday = DateUtil.getTheWeekStart(date,Calendar.MONDAY);  // 周一
                            monday = DateUtil.getMondayOffset(monday,dayofweek);
                            dateRelMonday.put(date,monday);
                            weekDateSet.add(monday);
                        }else {
                            Date monthFirstday = DateUtil.findFirstCurrentMonth(date);
                            monthFirstday = DateUtil.getMonthOffset(monthFirstday,dayofweek);
                            dateRelMonday.put(date,monthFirstday);
                            weekDateSet.add(monthFirstday);
                        }

                    }

                    // Each distinct bucket date gets the next qty field name, starting at qty1, in
                    // the set's iteration order.
                    int z = 1;
                    for (Date monday: weekDateSet) {
                        weekAttrRelDate.put("qty"+z,monday);
                        z++;
                    }

                    // 分组求和
                    boolean hasErr = false;
                    JSONArray entryentity = obj.getJSONArray("entryentity");
                    // Copied before summing so the original daily values can be restored if any
                    // cell is not numeric.
                    JSONArray oldEntryentity = deepClone(entryentity);
                    for (int j = 0; j < entryentity.size(); j++) {
                        JSONObject data = entryentity.getJSONObject(j);
                        Map<Date,BigDecimal> newValue = new HashMap<>();
                        for (String field: dayKeySet) {
                            // 校验数字字段
                            String testV = data.getString(field);
                            // A non-null, non-numeric cell marks the bill as bad and is left out
                            // of the sum; the flag stays set for the rest of the bill's rows.
                            if(testV != null && !StringUtils.isNumeric(testV)){
                                hasErr = true;
                                continue;
                            }

                            BigDecimal value = data.getBigDecimal(field);
                            Date oldDate = attrRelDate.getDate(field);
                            Date newDate = dateRelMonday.get(oldDate);
                            BigDecimal oldV = newValue.get(newDate);
                            // Empty cells count as 0 and values in the same bucket add up, e.g. 5,
                            // 3 and an empty cell on three days of one week give 8.
                            if(value == null){
                                value = BigDecimal.valueOf(0);
                            }
                            if(oldV == null){
                                newValue.put(newDate,value);
                            }else{
                                newValue.put(newDate,oldV.add(value));
                            }

                        }
                        // Rows are rewritten only while no bad cell has been seen: bucket sums go
                        // into qty1, qty2 and so on as strings, and the other qty fields up to 150
                        // become 0.
                        if(!hasErr){
                            for (int k = 1; k <= 150; k++) {
                                String key = "qty"+k;
                                if(!weekAttrRelDate.containsKey(key)){
                                    data.put(key,0);
                                }else {
                                    Date d = weekAttrRelDate.getDate(key);
                                    BigDecimal v = newValue.get(d);
                                    if(v != null){
                                        data.put(key,v.toString());
                                    }else {
                                        data.put(key,0);
                                    }
                                }
                            }
                            addUnit(data);
                        }
                    }

                    // On any bad cell the whole bill falls back to the untouched rows and the
                    // daily mapping, so the save sees the sheet values as entered.
                    if(hasErr){
                        weekAttrRelDate = attrRelDate;
                        obj.put("entryentity",oldEntryentity);
                    }

                    // The date rows follow whichever mapping is in effect: buckets normally, the
                    // daily fields after a fallback.
                    JSONArray dateentity = new JSONArray();
                    Set<String> weekKeySet = weekAttrRelDate.keySet();
                    for (String key: weekKeySet) {
                        JSONObject dateObj = new JSONObject();
                        dateObj.put("fieldkey",key);
                        dateObj.put("targetdate",weekAttrRelDate.getDate(key));
                        dateObj.put("deliverycolumn",0);

                        dateentity.add(dateObj);
                    }
                    obj.put("dateentity",dateentity);

                }
            }
        }
    }

    private void addUnit(JSONObject data){
        // Sets the base unit from the material master by id; rows without a material, or with a
        // number that finds none, get no base unit.
        JSONObject materialObj = data.getJSONObject("material");
        if(materialObj != null){
            String number = materialObj.getString("number");
            DynamicObject material = getMaterial(number);
            if(material != null){
                Long baseunit = material.getLong("baseunit.id");
                JSONObject baseunitObj = new JSONObject();
                baseunitObj.put("importprop","id");
                baseunitObj.put("id",baseunit);
                data.put("baseunit",baseunitObj);
            }
        }

    }


    private DynamicObject getMdsVrds(String fcvrnnumNumber){
        QFilter verNumFilter = new QFilter("number", "=", fcvrnnumNumber);
        // One query per call by version number; formatBillData, the lock and the release each run
        // it again, and each caller treats null as no such version.
        return QueryServiceHelper.queryOne("mds_vrds", "id,number,cytype,defaultorg.number,group.number,dayofweek", new QFilter[]{verNumFilter});
    }

    /**
     * 按照物料主数据编码获取物料主数据。
     */
    private DynamicObject getMaterial(String number) {
        QFilter filter = new QFilter("number", "=", number);
        // Loaded through the cache with only the base unit field.
        return BusinessDataServiceHelper.loadSingleFromCache("bd_material", "baseunit", new QFilter[]{filter});
    }


    public void updateStatus(Set<String> verNumSet){
        // Loads every bill of the current form on the given versions, turns status C into A and
        // saves all loaded bills, changed or not.
        QFilter filter = new QFilter("fcvrnnum.number","in",verNumSet);
        String formid = this.ctx.getBillFormId();
        DynamicObject[] planObj = BusinessDataServiceHelper.load(formid, "id,billstatus", new QFilter[]{filter});
        for (DynamicObject obj: planObj) {
            String status = obj.getString("billstatus");
            if("C".equals(status)){
                obj.set("billstatus","A");
            }
        }
        SaveServiceHelper.save(planObj);
    }

    /**
     * 检测是否有当前组织权限
     */
    private boolean checkRight(){
        String formId = this.ctx.getBillFormId();
        String appid = "mds";
        String permissionItemId = "47156aff000000ac";

        // Checks the fixed permission item of app mds on the current bill form through MDSUtils.
        return MDSUtils.checkPermission(appid,formId,permissionItemId);
    }




    private  <T> JSONArray deepClone(JSONArray obj){
        T clonedObj = null;

        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        ByteArrayInputStream bais = null;
        try {
            // Deep copy by a Java serialization round trip, so the array and every value in it
            // must be serializable; any failure becomes a KDException whose message is the stack
            // trace.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            bais = new ByteArrayInputStream(baos.toByteArray());
            ois = new ObjectInputStream(bais);
            //具体类型由传入类型确定。
            clonedObj = (T)ois.readObject();
            return (JSONArray)clonedObj;
        } catch (Exception e) {
            throw new KDException(e,new ErrorCode("FCPlanDataColumnentryMDSImportPlugin",ExceptionUtils.getExceptionStackTraceMessage(e)));
        }finally{
            // Close failures are only logged, so they never replace the returned copy or the
            // exception thrown above.
            try {
                if(oos!=null){
                    oos.close();
                }
            } catch (IOException e) {
                log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            try {
                if(ois!=null){
                    ois.close();
                }
            } catch (IOException e) {
                log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            try {
                if(bais!=null){
                    bais.close();
                }
            } catch (IOException e) {
                log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }

    }
}
