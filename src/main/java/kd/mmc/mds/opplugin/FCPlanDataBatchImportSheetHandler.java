/*
 * Rewrites the header of an imported sheet before the base batch import handles it. Row 2 holds
 * field codes and row 3 field names, and a column with a name but no code is treated as a date
 * column. handleRow holds row 2 until row 3 arrives. declareNameRow then parses those names into
 * dates, checks them for parse errors, year overflow, gaps and duplicates, and renames the date
 * columns to qty1, qty2 and so on in the code row. It puts the error text and the
 * attribute-to-date map into a distributed cache keyed by url.
 */
package kd.mmc.mds.opplugin;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportSheetHandler;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.bos.service.KDDateUtils;
import kd.mmc.mds.common.util.DateUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * 需求计划预测版本 数据导入后的的处理类
 */
class FCPlanDataBatchImportSheetHandler extends BatchImportSheetHandler {

    /**
     * Cache key for the error text and, with an "_attrRelDate" suffix, for the attribute-to-date
     * map.
     */
    private String url;
    private SheetHandler.ParsedRow row2;// 字段编码行，待名称行读到后一起处理

    public FCPlanDataBatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url) {
        super(ctx, mainEntityType, url);
        this.url = url;
    }

    @Override
    public void handleRow(SheetHandler.ParsedRow row) {
        // Relies on row 2 arriving before row 3, because row2 is read when row 3 is handled; row 2
        // reaches the base handler only together with row 3.
        if (row.getRowNum() == 2){
            this.row2 = row;
        } else if (row.getRowNum() == 3) {
            // The code row is rewritten first, then both rows go to the base handler in sheet
            // order, code row before name row.
            declareNameRow(this.row2.getData(),row.getData());
            super.handleRow(this.row2);
            super.handleRow(row);
        } else {
            super.handleRow(row);
        }
    }

    /**
     * 名称行数据处理，主要是解析时间列，构造分录明细行数据
     *
     * @param codeRow
     * @param nameRow
     */
    private void declareNameRow(Map<Integer, String> codeRow, Map<Integer, String> nameRow) {
        Map<String, String> errMap = new HashMap<>();
        // 1. 获取 字段编码 索引 应该对应的 日期节点
        Map<Integer, Date> dateNodeMap = getDateNodeMap(nameRow, codeRow, errMap);

        // 没有可用的时间列时报错
        if (MapUtils.isEmpty(dateNodeMap)) {
            // Replacing the key here loses nothing: with no date columns, getDateNodeMap has
            // recorded no error.
            errMap.put("timeParseErr", ResManager.loadKDString("时间列为空", "FCPlanDataBatchImportSheetHandler_0", "mmc-mds-opplugin", new Object[0]));
        }
        // 如果日期计划列超过150列，提示
        if (dateNodeMap.size() > 150) {
            // Columns whose name failed to parse still count toward the 150 limit, since their
            // null dates stay in the map.
            String errMsg = MapUtils.getString(errMap, "timeParseErr", "");
            errMap.put("timeParseErr", (StringUtils.isNotEmpty(errMsg) ? errMsg + "，" : "") + ResManager.loadKDString("时间列超长，请控制在150个时间周期内", "FCPlanDataBatchImportSheetHandler_1", "mmc-mds-opplugin", new Object[0]));
        }
        // 2. 将 字段编码对应的 日期节点 写入 字段编码row
        Map<String, Date> attrRelDate = writeAttrToCodeRow(codeRow, dateNodeMap);

        if (MapUtils.isNotEmpty(errMap)) {
            // Errors are stored as JSON for 30 minutes, and only when at least one was found.
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
            cache.put(url, JSON.toJSONString(errMap), 30, TimeUnit.MINUTES);
        }
        if (MapUtils.isNotEmpty(attrRelDate)) {
            // The attribute-to-date map is cached even when errors were recorded.
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
            cache.put(url + "_attrRelDate", JSON.toJSONString(attrRelDate), 30, TimeUnit.MINUTES);
        }
    }

    /**
     * 将 字段编码对应的 日期节点 写入 字段编码row
     *
     * @param codeRow
     * @param dateNodeMap
     * @return
     */
    private Map<String, Date> writeAttrToCodeRow(Map<Integer, String> codeRow, Map<Integer, Date> dateNodeMap) {
        // Example: date columns at indexes 8, 3 and 5 are sorted to 3, 5, 8 and get codes qty1,
        // qty2 and qty3, with attrRelDate mapping each code to its column's date, which may be
        // null after a parse error.
        Map<String, Date> attrRelDate = new HashMap<>();
        Set<Integer> keySet = dateNodeMap.keySet();
        // 要保证插入codeRow的时间节点是按照字段索引从小到大进行存储
        TreeSet<Integer> treeSet = new TreeSet<>();
        treeSet.addAll(keySet);
        int i = 1;
        for (Integer index : treeSet) {
            String attr = "qty" + i;
            // Writes into the code row map itself, replacing the empty code of each date column.
            codeRow.put(index, attr);
            attrRelDate.put(attr, dateNodeMap.get(index));
            i++;
        }

        return attrRelDate;
    }

    /**
     * 根据 date格式解析字段名称行获取时间
     *
     * @param nameRow
     * @param codeRow
     * @param errMap
     * @return
     */
    private Map<Integer, Date> getDateNodeMap(Map<Integer, String> nameRow,
                                              Map<Integer, String> codeRow,
                                              Map<String, String> errMap) {
        Map<Integer, Date> dateNodeMap = new HashMap<>();
        // 取出所有格式符合 日期格式 的数据项
        Set<Map.Entry<Integer, String>> entrySet = nameRow.entrySet();
        TreeSet<Integer> emptyDateCellSet = new TreeSet<>();
        for (Map.Entry<Integer, String> entry : entrySet) {
            // 字段名称（列）的索引
            Integer index = entry.getKey();
            // 字段名称
            String name = entry.getValue();

            // 字段名称格式非空（可错），字段编码格式为空时才是 日期列
            String code = codeRow.get(index);
            // Columns with an empty name are only recorded as gaps, whatever their code; named
            // columns that already have a code are ignored.
            if (StringUtils.isNotEmpty(name) && StringUtils.isEmpty(code)) {

                Date dateNode = null;
                try {
                    // An unparsable name is reported and leaves dateNode null, but the column is
                    // still added to dateNodeMap below.
                    dateNode = KDDateUtils.parseDate(name);
                } catch (KDBizException e) {
                    // Each message is appended to the existing timeParseErr text after a comma, so
                    // all header errors end up in one string.
                    String errMsg = MapUtils.getString(errMap, "timeParseErr", "");
                    if (kd.bos.util.StringUtils.isNotEmpty(errMsg)) {
                        errMsg = errMsg + "，";
                    }
                    errMap.put("timeParseErr", String.format(
                            ResManager.loadKDString("%1$s第%2$s列[%3$s]时间格式有误，请修改。",
                                    "FCPlanDataBatchImportSheetHandler_8", "mmc-mds-opplugin", new Object[0]),
                            errMsg, index + 1, name));
                }
                if (DateUtil.checkDateOverflow(dateNode)) {
                    String errMsg = MapUtils.getString(errMap, "timeParseErr", "");
                    if (kd.bos.util.StringUtils.isNotEmpty(errMsg)) {
                        errMsg = errMsg + "，";
                    }
                    errMap.put("timeParseErr", String.format(
                            ResManager.loadKDString("%1$s第%2$s列年份超出范围，请重新输入。",
                                    "FCPlanDataBatchImportSheetHandler_9", "mmc-mds-opplugin", new Object[0]),
                            errMsg, index + 1));
                }
                dateNodeMap.put(index, dateNode);
            }else if (StringUtils.isEmpty(name)) {
                //先记录时间列为空的列号
                emptyDateCellSet.add(index);
            }
        }
        //1.判断时间列是否连续
        //已经有时间的时间列号
        Set<Integer> set = dateNodeMap.keySet();
        Set<Integer> emptySet = new TreeSet<>();
        TreeSet<Integer> treeSet = new TreeSet<>();
        treeSet.addAll(set);
        int maxIndex = 0;
        // With no date columns, maxIndex stays 0, so no empty column counts as a gap.
        if (!treeSet.isEmpty()) {
            //已经有时间的最大时间列号
            maxIndex = treeSet.last();
        }
        for(Integer index:emptyDateCellSet){
            //时间列为空的时间列号小于当前已存在时间列的最大时间列号，则是不连续。
            if(index<maxIndex){
                // Reported numbers are index + 1. For example, dates at indexes 4, 5 and 7 and an
                // empty name at 6 give maxIndex 7, so column 7 is reported. Any empty-name column
                // left of the last date column counts, including ones before the first date.
                emptySet.add(index+1);
            }
        }
        if(!emptySet.isEmpty()){
            String errMsg = MapUtils.getString(errMap, "timeParseErr", "");
            if (kd.bos.util.StringUtils.isNotEmpty(errMsg)) {
                errMsg = errMsg + "，";
            }
            errMap.put("timeParseErr", String.format(
                    ResManager.loadKDString("%1$s请填写第%2$s列。",
                            "FCPlanDataBatchImportSheetHandler_10", "mmc-mds-opplugin", new Object[0]),
                    errMsg, emptySet.toString()));
        }

        //2.判断日期是否有重复
        Map<String,TreeSet<Integer>> dataRelIndex = new HashMap<>(128);
        // Dates are compared by calendar day, so two names that parse to different times on one
        // day still count as duplicates.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        Set<Map.Entry<Integer, Date>> dateNodeEntry = dateNodeMap.entrySet();
        for(Map.Entry<Integer, Date> entry : dateNodeEntry){
            Integer key = entry.getKey();
            Date v = entry.getValue();
            if(null!= v){
                String dateStr = dateformat.format(v);
                TreeSet<Integer> indexSet = null;
                if(dataRelIndex.containsKey(dateStr)){
                    indexSet = dataRelIndex.get(dateStr);
                    // Stores index + 1, the column number shown to the user; for example, indexes
                    // 3 and 5 on the same day give the set [4, 6].
                    indexSet.add(key + 1);
                }else {
                    indexSet = new TreeSet<>();
                    indexSet.add(key + 1);
                    dataRelIndex.put(dateStr,indexSet);
                }
            }
        }
        //若set>1说明有重复值
        if(!dataRelIndex.isEmpty()){
            //提示错误消息
            StringBuilder sBuilder = new StringBuilder();
            // Starts from any earlier timeParseErr text, so the put below keeps it while adding
            // one message per repeated day.
            sBuilder.append(MapUtils.getString(errMap, "timeParseErr", ""));
            for(Map.Entry<String,TreeSet<Integer>> entry:dataRelIndex.entrySet()){
                String date = entry.getKey();
                TreeSet<Integer> indexSet = entry.getValue();
                if(indexSet!=null && indexSet.size()>1){
                    if(sBuilder.length()>0){
                        sBuilder.append("，");
                    }
                    sBuilder.append(String.format(ResManager.loadKDString("第%1$s列重复日期为'%2$s'", "FCPlanDataBatchImportSheetHandler_11", "mmc-mds-opplugin", new Object[0]),indexSet.toString(),date));
                }
            }
            if(sBuilder.length()>0){
                errMap.put("timeParseErr", sBuilder.toString());
            }
        }
        return dateNodeMap;
    }
}
