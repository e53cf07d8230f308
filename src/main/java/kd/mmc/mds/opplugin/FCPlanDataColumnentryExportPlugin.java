/*
 * Rebuilds the spreadsheet produced by a list export of plan data so that each row gets name,
 * editor and per-date quantity columns. beforeQueryOfExport fixes the fields to query.
 * afterQueryOfExport stores the primary keys and the entity type in thread-local storage.
 * afterExportFile must run later on the same thread: it reads and clears that state, reloads each
 * bill, groups its entry rows by version, material and production organisation, and collects the
 * target dates of its date columns. It then copies the exported file's header rows into a new
 * streaming workbook, adds the extra columns, fills each data row from the matching entry, and
 * writes the result over the exported file.
 */
package kd.mmc.mds.opplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.plandata.PlanDataAuxpropertyHelper;
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;

import org.apache.commons.collections4.MapUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FCPlanDataColumnentryExportPlugin extends AbstractListPlugin {

    /**
     * Receives exceptions raised while filling a single cell in writeSheet, so one bad cell does
     * not stop the export.
     */
    private static final Log log = LogFactory.getLog(FCPlanDataColumnentryExportPlugin.class);
    /**
     * The two "show" names are column codes for the columns inserted after material.number; the
     * dotted names are the entry property paths whose values fill those columns.
     */
    private static final String MATERIAL_NAME_SHOW = "material name", BASEUNIT_NAME_SHOW = "baseunit name", MATERIAL_NAME = "material.name", BASEUNIT_NAME = "baseunit.name";
    /**
     * Maps each column code from header row 2 to its display name from row 3, plus fixed labels
     * for added columns; afterExportFile rebuilds it for every file before the headers are
     * written.
     */
    private Map<String, String> attrRelName = new HashMap<>();
    /**
     * Maps each non-empty column code in the exported sheet to its column index; writeSheet uses
     * it to find the version, material and production organisation cells of each row.
     */
    private Map<String, Integer> attrRelIndex = new HashMap<>();

    /**
     * Carries the exported primary keys from afterQueryOfExport to afterExportFile; keys from
     * several query batches on one thread accumulate in the same list until afterExportFile clears
     * it.
     */
    private static final ThreadLocal<List<Object>> threadLocalData = new ThreadLocal<>();
    /**
     * Holds the entity type of the first exported record, which afterExportFile uses to reload
     * every key.
     */
    private static final ThreadLocal<DynamicObjectType> threadLocalDataType = new ThreadLocal<>();

    /**
     * Sets the fields the export query loads: the form's fields from PlanDataFieldsSetter, then a
     * fixed list of header fields, quantity fields qty1 to qty150, receive1 to receive10 and the
     * entry sequence.
     */
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        StringBuilder sb = new StringBuilder();
        List<String> fixColumns = PlanDataFieldsSetter.getAllFields(((ListView) this.getView()).getBillFormId());
        sb.append(String.join(",", fixColumns));
        sb.append(",auditdate,auditor,baseunit,billno,billstatus,createtime,creator,enablestatus,fcvrnnum,level0,level1,level2,level3,level4,material,org,plangp,prodorg,qty1,qty2,qty3,qty4,qty5,qty6,qty7,qty8,qty9,qty10,qty11,qty12,qty13,qty14,qty15,qty16,qty17,qty18,qty19,qty20,qty21,qty22,qty23,qty24,qty25,qty26,qty27,qty28,qty29,qty30,qty31,qty32,qty33,qty34,qty35,qty36,qty37,qty38,qty39,qty40,qty41,qty42,qty43,qty44,qty45,qty46,qty47,qty48,qty49,qty50,qty51,qty52,qty53,qty54,qty55,qty56,qty57,qty58,qty59,qty60,qty61,qty62,qty63,qty64,qty65,qty66,qty67,qty68,qty69,qty70,qty71,qty72,qty73,qty74,qty75,qty76,qty77,qty78,qty79,qty80,qty81,qty82,qty83,qty84,qty85,qty86,qty87,qty88,qty89,qty90,qty91,qty92,qty93,qty94,qty95,qty96,qty97,qty98,qty99,qty100,qty101,qty102,qty103,qty104,qty105,qty106,qty107,qty108,qty109,qty110,qty111,qty112,qty113,qty114,qty115,qty116,qty117,qty118,qty119,qty120,qty121,qty122,qty123,qty124,qty125,qty126,qty127,qty128,qty129,qty130,qty131,qty132,qty133,qty134,qty135,qty136,qty137,qty138,qty139,qty140,qty141,qty142,qty143,qty144,qty145,qty146,qty147,qty148,qty149,qty150,receive1,receive2,receive3,receive4,receive5,receive6,receive7,receive8,receive9,receive10,entryentity.seq");
        e.setSelectFields(sb.toString());
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] queryValues = e.getQueryValues();
        List<Object> list = threadLocalData.get();
        // Created on the first batch only, so later batches on the same thread append to the same
        // list rather than replacing it.
        if (list == null) {
            list = new LinkedList<>();
            threadLocalData.set(list);
        }
        for (DynamicObject d : queryValues) {
            DynamicObjectCollection entryentity = d.getDynamicObjectCollection("entryentity");
            // Entries are filtered here as well as after the reload in afterExportFile, because
            // the reload returns every entry again.
            removeNotCurUser(entryentity);
            list.add(d.getPkValue());

            DynamicObjectType dynamicObjectType = threadLocalDataType.get();
            // Only the first record's type is kept; the reload in afterExportFile assumes all keys
            // share it.
            if (dynamicObjectType == null) {
                threadLocalDataType.set(d.getDynamicObjectType());
            }
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Returns at once for a null event, an empty item key or a click that is already
        // cancelled.
        if (evt == null) {
            return;
        }
        String itemKey = evt.getItemKey();
        if (StringUtils.isEmpty(itemKey)) {
            return;
        }
        if (evt.isCancel()) {
            return;
        }
        if ("exportdata".equals(itemKey)) {
        }
    }

    @Override
    public void afterExportFile(ExportFileEvent e) {
        // Reads the file the platform has just exported; afterExportFile replaces its contents
        // with the rebuilt workbook.
        File file = e.getFile();
        String formid = ((ListView)getView()).getBillFormId();
        List<Object> pkValues = threadLocalData.get();
        DynamicObjectType dynamicObjectType = threadLocalDataType.get();
        // Clears the per-thread state before anything can fail, so a later export on the same
        // thread starts with no keys or type.
        threadLocalData.remove();
        threadLocalDataType.remove();
        // With no file, the method ends after clearing state. With no stored keys, no
        // afterQueryOfExport ran on this thread, so the exported file is left unchanged.
        if (file != null) {
            if (pkValues == null) {
                return;
            }
            // dataMap queues entry rows by "version#material#prodorg" key. dateRelFieldMap maps
            // each version number to its quantity field keys and their target dates. dateNode
            // holds every distinct date in ascending order, so the date columns come out in time
            // order.
            Map<String, List<DynamicObject>> dataMap = new HashMap<>();
            Map<String, Map<String, Date>> dateRelFieldMap = new HashMap<>(256);
            Set<Date> dateNode = new TreeSet<>();
            for (Object pkValue : pkValues) {
                // Reloads each bill with the stored type, so its entries carry the fields that
                // writeSheet reads, such as baseunit precision and edituser.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue, dynamicObjectType);
                DynamicObject fcvrnnum = obj.getDynamicObject("fcvrnnum");
                String vNumber = fcvrnnum.getString("number");
                obj.getDataEntityType();
                DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
                removeNotCurUser(entryentity);
                for (DynamicObject entry : entryentity) {
                    String materialNumber = entry.getString("material.number");
                    String prodorgNumber = entry.getString("prodorg.number");
                    // A missing production organisation becomes "", which matches the "" that
                    // getCellString returns for an empty cell in the sheet.
                    if (prodorgNumber == null) {
                        prodorgNumber = "";
                    }
                    // Version "V1", material "M001" and no production organisation give
                    // "V1#M001#". Entries with the same key stay in entry order, and writeSheet
                    // takes one per matching sheet row.
                    String key = vNumber + "#" + materialNumber + "#" + prodorgNumber;
                    List<DynamicObject> entryList = dataMap.computeIfAbsent(key, k -> new LinkedList<>());
                    entryList.add(entry);
                }
                // By default only this bill's date columns are read. For the multi form, the
                // filter instead matches every plan data record with the same version.
                QFilter qFilter = new QFilter("id", "=", obj.getPkValue());
                if ("mds_mdsplandatamulti".equals(formid)) {
                    qFilter = new QFilter("fcvrnnum", "=", fcvrnnum.getPkValue());
                }
                // For each date column this fetches the quantity field it uses, its target date
                // and whether it is a delivery column.
                DynamicObjectCollection dateentity = QueryServiceHelper.query("mds_plandata", "dateentity.fieldkey,dateentity.targetdate,dateentity.deliverycolumn", new QFilter[]{qFilter});
                Map<String, Date> dateRelField = new HashMap<>(16);
                // The map is keyed by version number, so when two bills share a version number,
                // the bill loaded last sets the date columns.
                dateRelFieldMap.put(vNumber, dateRelField);
                for (DynamicObject entry : dateentity) {
                    // Delivery columns are skipped, and so are columns without a target date, so
                    // neither gets a date column in the sheet.
                    if(!entry.getBoolean("dateentity.deliverycolumn")){
                        Date date = entry.getDate("dateentity.targetdate");
                        String fieldkey = entry.getString("dateentity.fieldkey");
                        if (date != null) {
                            dateNode.add(date);
                            dateRelField.put(fieldkey, date);
                        }
                    }
                }
            }

            // The whole exported file is read into memory first, because the same path is
            // overwritten afterwards.
            try (
                FileInputStream fis = new FileInputStream(file);
            ) {
                XSSFWorkbook oldWb = new XSSFWorkbook(fis);
                XSSFSheet oldSheet = oldWb.getSheetAt(0);

                //构建新的excel
                SXSSFWorkbook newWb = new SXSSFWorkbook(1000);
                // The streaming workbook keeps only a window of 1000 rows in memory and flushes
                // older rows, so header rows are built and the date columns appended before any
                // data rows are created.
                Sheet newSheet = newWb.createSheet();

                // Both header maps must be built before appendField2Sheet and writeSheet read
                // them.
                this.attrRelName = this.initAttrRelName(oldSheet);
                this.attrRelIndex = this.initAttrRelIndex(oldSheet);
                List<String> attrList = this.loadExcelAttr(oldSheet);
                attrList = this.appendField2Sheet(newSheet, oldSheet, attrList, newWb);
                // Date columns begin just after the last named header column and follow the order
                // of dateNode.
                Map<Date, Integer> dateNodeMap = this.appendDateNode2Sheet(newSheet, dateNode);
                this.writeSheet(oldSheet, newSheet, dataMap, dateRelFieldMap, attrList, dateNodeMap, newWb);
                //写入新的文件内容
                FileOutputStream out = new FileOutputStream(file);
                // Writes the rebuilt workbook over the exported file, so the user downloads the
                // new layout.
                newWb.write(out);
                newWb.close();
                oldWb.close();
                out.close();
            } catch (Exception ex) {
                // Any failure while reading, building or writing is wrapped in a KDException whose
                // error message carries the stack trace text.
                throw new KDException(ex, new ErrorCode("FCPlanDataColumnentryExportPlugin", ExceptionUtils.getExceptionStackTraceMessage(ex)), new Object[0]);
            }
        }
    }

    /**
     * Only when the page cache's exporttype equals the multi form id, this removes every entry
     * whose edituser differs from the current user, in place through the iterator. Other export
     * types, and null or empty collections, are left unchanged.
     */
    private void removeNotCurUser(DynamicObjectCollection entryentity) {
        String exporttype = getPageCache().get("exporttype");
        if ("mds_mdsplandatamulti".equals(exporttype)) {
            long userId = RequestContext.get().getCurrUserId();
            if (entryentity == null || entryentity.isEmpty()) {
                return;
            }
            for (Iterator<DynamicObject> it = entryentity.iterator(); it.hasNext();) {
                DynamicObject entry = it.next();
                long edituserId = entry.getLong("edituser.id");
                if (userId != edituserId) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Copies each data row of the exported sheet into the new sheet at the same row index. The
     * row's version, material and production organisation form a key that takes the next queued
     * entry for that key. A row with no entry, or whose version has no date map, is created empty.
     */
    private void writeSheet(XSSFSheet oldSheet, Sheet newSheet, Map<String, List<DynamicObject>> dataMap, Map<String, Map<String, Date>> dateRelFieldMap, List<String> attrList, Map<Date, Integer> dateNodeMap, Workbook wb) {
        PlanDataAuxpropertyHelper auxpropertyHelper = new PlanDataAuxpropertyHelper("auxproperty", "material", this.getModel().getDataEntityType().getName());

        // Rows 0 to 3 hold the title, hint, column codes and column names, so data starts at row
        // 4.
        int rowIndex = 4;
        // The row count is fixed here, so the loop covers exactly the rows of the exported sheet.
        int rowCount = oldSheet.getPhysicalNumberOfRows();
        String curFcvrnnum = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DataFormat dataFormat = wb.createDataFormat();
        Map<String, CellStyle> dataFormatMap = new HashMap<>(16);
        CellStyle textStyle = wb.createCellStyle();
        textStyle.setDataFormat(dataFormat.getFormat("@"));

        for (int i = rowIndex; i < rowCount; i++) {
            XSSFRow oldRow = oldSheet.getRow(i);
            Row newRow = newSheet.createRow(i);
            // An index of -1 means the column is absent from the exported sheet; that key part
            // then stays "".
            int fcvrnnumIndex = MapUtils.getInteger(this.attrRelIndex, "fcvrnnum.number", -1);
            int materialIndex = MapUtils.getInteger(this.attrRelIndex, "material.number", -1);
            int prodorgIndex = MapUtils.getInteger(this.attrRelIndex, "prodorg.number", -1);
            String fcvrnnum = "";
            if (fcvrnnumIndex >= 0) {
                fcvrnnum = this.getCellString(oldRow.getCell(fcvrnnumIndex));
            }
            String material = "";
            if (materialIndex >= 0) {
                material = this.getCellString(oldRow.getCell(materialIndex));
            }
            String prodorg = "";
            if (prodorgIndex >= 0) {
                prodorg = this.getCellString(oldRow.getCell(prodorgIndex));
            }
            // A blank version cell inherits the previous row's version. Rows reading "V1", "", ""
            // all use V1, for both the key and the date map.
            if (StringUtils.isEmpty(fcvrnnum)) {
                fcvrnnum = curFcvrnnum;
            } else {
                curFcvrnnum = fcvrnnum;
            }
            String key = fcvrnnum + "#" + material + "#" + prodorg;
            DynamicObject data = null;
            List<DynamicObject> dataList = dataMap.get(key);
            // Takes and removes the head of the queue, so two rows with key "V1#M001#" get the
            // first and second matching entries in entry order.
            if (dataList != null && !dataList.isEmpty()) {
                for (Iterator<DynamicObject> it = dataList.iterator(); it.hasNext();) {
                    data = it.next();
                    it.remove();
                    break;
                }
            }
            // The date map found here also decides whether the row is filled, since both an entry
            // and a date map are needed.
            Map<String, Date> dateRelField = dateRelFieldMap.get(fcvrnnum);
            if (data != null && dateRelField != null) {
                // The quantity number format follows the base unit's precision: precision 3 turns
                // ".00" into ".000", giving "#,##0.000", while precision 0 removes it, giving
                // "#,##0". Without a base unit, "#,##0.00" is kept.
                String format = "#,##0.00";
                DynamicObject baseunit = data.getDynamicObject("baseunit");
                if (baseunit != null) {
                    int precision = baseunit.getInt("precision");
                    format = format.replaceAll("\\.00", precision > 0 ? String.format(".%0" + precision + "d", 0) : "");
                }
                // One cell style is cached per format string, so rows with the same precision
                // share a style instead of adding a new style to the workbook each time.
                CellStyle style = dataFormatMap.get(format);
                if (style == null) {
                    style = wb.createCellStyle();
                    style.setDataFormat(dataFormat.getFormat(format));
                    dataFormatMap.put(format, style);
                }
                // The auxiliary property values are loaded at most once per row, on the first
                // auxproperty column.
                List<String[]> auxProp = null;
                // Index j matches positions in the list returned by appendField2Sheet, so each
                // value lands under the header built for that code.
                for (int j = 0; j < attrList.size(); j++) {
                    String attr = attrList.get(j);
                    if ("fcvrnnum.number".equals(attr)) {
                        Cell cell = newRow.createCell(j);
                        cell.setCellStyle(textStyle);
                        cell.setCellValue(fcvrnnum);
                    } else if (MATERIAL_NAME_SHOW.equals(attr)) {
                        Cell cell = newRow.createCell(j);
                        cell.setCellStyle(textStyle);
                        cell.setCellValue(data.getString(MATERIAL_NAME));
                    } else if (BASEUNIT_NAME_SHOW.equals(attr)) {
                        Cell cell = newRow.createCell(j);
                        cell.setCellStyle(textStyle);
                        cell.setCellValue(data.getString(BASEUNIT_NAME));
                    } else if ("edituser show".equals(attr)) {
                        Cell cell = newRow.createCell(j);
                        cell.setCellStyle(textStyle);
                        cell.setCellValue(data.getString("edituser.name"));
                    } else if ("editcreatedate show".equals(attr)) {
                        // Edit dates are written as text in "yyyy-MM-dd HH:mm:ss" form, and as an
                        // empty string when the entry has none.
                        Date editcreatedate = data.getDate("editcreatedate");
                        String editcreatedateStr = "";
                        if (editcreatedate != null) {
                            editcreatedateStr = sdf.format(editcreatedate);
                        }
                        newRow.createCell(j).setCellValue(editcreatedateStr);
                    } else if ("entrymodifier show".equals(attr)) {
                        Cell cell = newRow.createCell(j);
                        cell.setCellStyle(textStyle);
                        cell.setCellValue(data.getString("entrymodifier.name"));
                    } else if ("editdate show".equals(attr)) {
                        Date editdate = data.getDate("editdate");
                        String editdateStr = "";
                        if (editdate != null) {
                            editdateStr = sdf.format(editdate);
                        }
                        newRow.createCell(j).setCellValue(editdateStr);
                    } else if ("material.productline".equals(attr)) {
                        String name = data.getString("material.productline.name");
                        newRow.createCell(j).setCellValue(name);
                    } else if ("material.productfamily".equals(attr)) {
                        String name = data.getString("material.productfamily.name");
                        newRow.createCell(j).setCellValue(name);
                    } else if ("material.productseries".equals(attr)) {
                        String name = data.getString("material.productseries.name");
                        newRow.createCell(j).setCellValue(name);
                    } else if ("material.productmodel".equals(attr)) {
                        String name = data.getString("material.productmodel.name");
                        newRow.createCell(j).setCellValue(name);
                    }  else {
                        Cell cell = newRow.createCell(j);
                        cell.setCellStyle(textStyle);
                        try{
                            // An auxproperty column fills three adjacent cells by moving j forward
                            // twice. The three cells take the next triple from auxProp, and that
                            // triple is removed so the next auxproperty column gets the following
                            // one. When the triples run out, the three cells stay empty.
                            if(attr != null && attr.startsWith("auxproperty")){
                                if (auxProp == null) {
                                    auxProp = auxpropertyHelper.getAuxProp(data);
                                }
                                j++;
                                Cell cell2 = newRow.createCell(j);
                                cell2.setCellStyle(textStyle);
                                j++;
                                Cell cell3 = newRow.createCell(j);
                                cell3.setCellStyle(textStyle);
                                Iterator<String[]> auxPropIterator = auxProp.iterator();
                                if(auxPropIterator.hasNext()){
                                    String[] curAux = auxPropIterator.next();
                                    auxPropIterator.remove();
                                    cell.setCellValue(curAux[0]);
                                    cell2.setCellValue(curAux[1]);
                                    cell3.setCellValue(curAux[2]);
                                }
                            } else {
                                cellSetCellValue(cell, attr, data);
                            }
                        }catch (Exception ex){
                            // The error is logged and the loop goes on, so the failing cell stays
                            // empty and the rest of the row is still written.
                            log.error(ex);
                        }
                    }
                }
                // Each quantity field mapped to a date is read from the entry and written into
                // that date's column, using the precision style chosen above.
                Set<Map.Entry<String, Date>> entrySet = dateRelField.entrySet();
                for (Map.Entry<String, Date> entry : entrySet) {
                    String field = entry.getKey();
                    String value = data.getString(field);
                    Date d = entry.getValue();
                    Integer index = dateNodeMap.get(d);
                    if (index != null) {
                        // "0E-10" is a zero written in exponent form; it and the empty string are
                        // both written as "0".
                        if ("0E-10".equals(value) || "".equals(value)) {
                            value = "0";
                        }
                        Cell cell = newRow.createCell(index);
                        cell.setCellStyle(style);
                        // Values that StringUtils.isNumeric accepts become numeric cells; any
                        // other value is written as text.
                        if(StringUtils.isNumeric(value)){
                            cell.setCellValue(Double.parseDouble(value));
                        } else {
                            cell.setCellValue(value);
                        }
                    }
                }
            }
        }
    }

    /**
     *
     * @param cell will write data
     * @param attr attribute number
     * @param data the object include data value
     */
    protected void cellSetCellValue(Cell cell, String attr, DynamicObject data) {
        // Writes the entry's value at the property path given by the column code, as a string. The
        // method is protected, so a subclass can override it.
        cell.setCellValue(data.getString(attr));
    }

    /**
     * Returns the column codes of the new sheet and writes its four header rows. Given
     * [fcvrnnum.number, material.number, qty1], the codes become [fcvrnnum.number,
     * material.number, material name, baseunit name, qty1, edituser show, editcreatedate show,
     * entrymodifier show, editdate show].
     */
    private List<String> appendField2Sheet(Sheet newSheet, Sheet oldSheet, List<String> attrList, SXSSFWorkbook wb) {
        // Works on a copy, so the list from loadExcelAttr is not changed.
        List<String> newAttrList = new ArrayList<>(attrList);
        for(int i = 0; i < newAttrList.size(); i++){
            String attr = newAttrList.get(i);
            if ("material.number".equals(attr)) {
                // i is moved past each inserted code, so the loop does not test the inserted
                // entries and goes on with the code that followed material.number.
                i++;
                newAttrList.add(i, MATERIAL_NAME_SHOW);
                i++;
                newAttrList.add(i, BASEUNIT_NAME_SHOW);
            }
        }
        // The four editor columns always come last, after every column of the exported sheet.
        newAttrList.add("edituser show");
        newAttrList.add("editcreatedate show");
        newAttrList.add("entrymodifier show");
        newAttrList.add("editdate show");
        // Header names get a grey fill; names beginning with "*" also get a red font.
        CellStyle style = wb.createCellStyle();
        Font font = wb.createFont();
        font.setColor(Font.COLOR_RED);
        CellStyle styleRed = wb.createCellStyle();
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        styleRed.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        styleRed.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        styleRed.setFont(font);

        CellStyle styleFontRed = wb.createCellStyle();
        styleFontRed.setFont(font);

        Row row0 = newSheet.createRow(0);
        Row row1 = newSheet.createRow(1);

        // For a multi export, the title cell holds a fixed localized title; otherwise the exported
        // sheet's title is copied.
        String exporttype = getPageCache().get("exporttype");
        if(exporttype != null && exporttype.startsWith("mds_mdsplandatamulti")){
            row0.createCell(0).setCellValue(ResManager.loadKDString("需求计划处理录入人模板 # mds_mdsplandatamulti", "FCPlanDataColumnentryMDSExportPlugin_21", "mmc-mds-opplugin"));
        } else {
            row0.createCell(0).setCellValue(getCellString(oldSheet.getRow(0).getCell(0)));
        }
        row0.createCell(1).setCellValue(getCellString(oldSheet.getRow(0).getCell(1)));
        // The hint cell's style belongs to the old workbook, so it is cloned into a style of the
        // new workbook before being applied.
        Cell row1Cell = row1.createCell(0);
        row1Cell.setCellValue(getCellString(oldSheet.getRow(1).getCell(0)));
        CellStyle copyStyle = wb.createCellStyle();
        copyStyle.cloneStyleFrom(oldSheet.getRow(1).getCell(0).getCellStyle());
        row1Cell.setCellStyle(copyStyle);
        // Row 2 holds column codes and row 3 holds display names, the layout that initAttrRelName
        // and initAttrRelIndex read.
        Row attrRow = newSheet.createRow(2);
        Row nameRow = newSheet.createRow(3);
        for(int i = 0; i < newAttrList.size(); i++) {
            Cell attrCell = attrRow.createCell(i);
            Cell nameCell = nameRow.createCell(i);
            String attr = newAttrList.get(i);
            String name = this.attrRelName.get(newAttrList.get(i));
            // A code with no name in attrRelName gets empty header cells, but writeSheet still
            // fills its data column.
            if (StringUtils.isNotEmpty(name)) {
                attrCell.setCellValue(attr);
                nameCell.setCellComment(null);
                nameCell.setCellValue(name);
                if (name.startsWith("*")) {
                    nameCell.setCellStyle(styleRed);
                } else {
                    nameCell.setCellStyle(style);
                }
            }
            // Every column is at least 6096 wide; only the first column keeps the exported sheet's
            // width when that is larger.
            int width = Math.max(newSheet.getColumnWidth(i), 6096);
            if(i == 0){
                width = Math.max(oldSheet.getColumnWidth(i), 6096);
            }
            newSheet.setColumnWidth(i, width);
        }
        return newAttrList;
    }

    /**
     * Appends one header cell per date in row 3 and returns each date's column index, which
     * writeSheet uses to place quantities.
     */
    private Map<Date, Integer> appendDateNode2Sheet(Sheet sheet, Set<Date> dateNode) {
        Map<Date, Integer> dateNodeMap = new HashMap<>(256);
        DateFormat sdf = KDDateFormatUtils.getDateFormat();
        Row attrNameRow = sheet.getRow(3);
        // The cell count is the starting point for the backward search below. For a name row
        // filled in columns 0 to 9 it is 10, the search stops at 9, and the dates take columns 10,
        // 11 and so on.
        int cellIndex = attrNameRow.getPhysicalNumberOfCells();
        Cell cell;
        // step back to the last non-empty header cell
        for (boolean flag = true; flag;) {
            cellIndex--;
            cell = attrNameRow.getCell(cellIndex);
            flag = StringUtils.isEmpty(this.getCellString(cell));
        }
        // Date headers reuse the style of the last named header cell, so they share its grey fill.
        CellStyle style = attrNameRow.getCell(cellIndex).getCellStyle();
        attrNameRow.getCell(cellIndex).setCellStyle(style);
        // dateNode is a TreeSet, so the columns run from the earliest date to the latest.
        for(Date date : dateNode) {
            cellIndex++;
            String dateStr = sdf.format(date);
            Cell dateCell = attrNameRow.createCell(cellIndex, CellType.STRING);
            dateCell.setCellValue(dateStr);
            dateCell.setCellStyle(style);
            // A date falling in several versions gets a single column, since each date appears
            // only once in dateNode.
            sheet.setColumnWidth(cellIndex, 4096);
            dateNodeMap.put(date, cellIndex);
        }
        return dateNodeMap;
    }

    /**
     * Reads header row 2 and maps each non-empty code to its column. A code that appears twice
     * keeps its last column.
     */
    private Map<String, Integer> initAttrRelIndex(XSSFSheet sheet){
        Map<String, Integer> attrRelIndex = new HashMap<>();
        XSSFRow attrCodeRow = sheet.getRow(2);
        int attrSize = attrCodeRow.getPhysicalNumberOfCells();
        for(int i = 0; i < attrSize; i++){
            XSSFCell attrCodeCell = attrCodeRow.getCell(i);
            if (attrCodeCell != null) {
                String attrCode = this.getCellString(attrCodeCell);
                if (StringUtils.isNotEmpty(attrCode)) {
                    attrRelIndex.put(attrCode, i);
                }
            }
        }
        return attrRelIndex;
    }

    /**
     * Pairs each non-empty code in row 2 with the text in row 3 of the same column, then adds
     * labels for codes that the exported sheet does not name.
     */
    private Map<String, String> initAttrRelName(XSSFSheet sheet){
        Map<String, String> attrRelName = new HashMap<>(16);
        XSSFRow attrCodeRow = sheet.getRow(2);
        XSSFRow attrNameRow = sheet.getRow(3);
        int attrSize = attrCodeRow.getPhysicalNumberOfCells();
        for(int i = 0; i < attrSize; i++){
            XSSFCell attrCodeCell = attrCodeRow.getCell(i);
            XSSFCell attrNameCell = attrNameRow.getCell(i);
            if (attrCodeCell != null) {
                String attrCode = this.getCellString(attrCodeCell);
                String attrName = this.getCellString(attrNameCell);
                if (StringUtils.isNotEmpty(attrCode)) {
                    attrRelName.put(attrCode, attrName);
                }
            }
        }
        // The fixed labels are added after the sheet's names, so they override any name the sheet
        // gives for the same code.
        attrRelName.put(MATERIAL_NAME_SHOW, ResManager.loadKDString("物料编码.名称", "FCPlanDataColumnentryMDSExportPlugin_2", "mmc-mds-opplugin"));
        attrRelName.put(BASEUNIT_NAME_SHOW, ResManager.loadKDString("计量单位.名称", "FCPlanDataColumnentryMDSExportPlugin_3", "mmc-mds-opplugin"));
        attrRelName.put("offering", ResManager.loadKDString("产品型号", "FCPlanDataColumnentryMDSExportPlugin_4", "mmc-mds-opplugin"));
        attrRelName.put("Consumers BUnit", ResManager.loadKDString("事业群", "FCPlanDataColumnentryMDSExportPlugin_5", "mmc-mds-opplugin"));
        attrRelName.put("Product Line", ResManager.loadKDString("产品线", "FCPlanDataColumnentryMDSExportPlugin_6", "mmc-mds-opplugin"));
        attrRelName.put("Product Area", ResManager.loadKDString("产品域", "FCPlanDataColumnentryMDSExportPlugin_7", "mmc-mds-opplugin"));
        attrRelName.put("Product Family", ResManager.loadKDString("产品族", "FCPlanDataColumnentryMDSExportPlugin_8", "mmc-mds-opplugin"));
        attrRelName.put("Product Series", ResManager.loadKDString("产品系列", "FCPlanDataColumnentryMDSExportPlugin_9", "mmc-mds-opplugin"));
        attrRelName.put("color", ResManager.loadKDString("颜色", "FCPlanDataColumnentryMDSExportPlugin_10", "mmc-mds-opplugin"));
        attrRelName.put("level1edit", ResManager.loadKDString("需求产品线", "FCPlanDataColumnentryMDSExportPlugin_13", "mmc-mds-opplugin"));
        attrRelName.put("offeringedit", ResManager.loadKDString("需求产品型号", "FCPlanDataColumnentryMDSExportPlugin_14", "mmc-mds-opplugin"));
        attrRelName.put("mdsuser.number", ResManager.loadKDString("需求人.工号", "FCPlanDataColumnentryMDSExportPlugin_15", "mmc-mds-opplugin"));
        attrRelName.put("mdsuser.name", ResManager.loadKDString("需求人.姓名", "FCPlanDataColumnentryMDSExportPlugin_16", "mmc-mds-opplugin"));
        attrRelName.put("spdt", "SPDT");
        attrRelName.put("edituser show", ResManager.loadKDString("录入人", "FCPlanDataColumnentryMDSExportPlugin_17", "mmc-mds-opplugin"));
        attrRelName.put("editcreatedate show", ResManager.loadKDString("录入时间", "FCPlanDataColumnentryMDSExportPlugin_18", "mmc-mds-opplugin"));
        attrRelName.put("entrymodifier show", ResManager.loadKDString("修改人", "FCPlanDataColumnentryMDSExportPlugin_19", "mmc-mds-opplugin"));
        attrRelName.put("editdate show", ResManager.loadKDString("修改时间", "FCPlanDataColumnentryMDSExportPlugin_20", "mmc-mds-opplugin"));
        return attrRelName;
    }

    /**
     * Returns the non-empty codes of row 2 in column order. Empty code cells are dropped, so a
     * column's position in this list can be lower than its column index in the exported sheet.
     */
    private List<String> loadExcelAttr(XSSFSheet sheet) {
        List<String> attrList = new ArrayList<>();
        XSSFRow attrCodeRow = sheet.getRow(2);
        int attrSize = attrCodeRow.getPhysicalNumberOfCells();
        for(int i = 0; i < attrSize; i++){
            XSSFCell attrCodeCell = attrCodeRow.getCell(i);
            if (attrCodeCell != null) {
                String attrCode = this.getCellString(attrCodeCell);
                if (StringUtils.isNotEmpty(attrCode)) {
                    attrList.add(attrCode);
                }
            }
        }
        return attrList;
    }

    /**
     * Turns any cell into text so that codes, names and key parts can be compared as strings; a
     * null cell gives "".
     */
    private String getCellString(Cell xssfCell) {
        if (xssfCell == null) {
            return "";
        }
        // A numeric cell is formatted with the default-locale NumberFormat, which rounds to at
        // most three decimals, and the commas are then removed: 1234.5 becomes "1,234.5" and then
        // "1234.5".
        if (xssfCell.getCellType() == CellType.NUMERIC) {
            NumberFormat n = NumberFormat.getInstance();
            double d = xssfCell.getNumericCellValue();
            return n.format(d).replace(",", "");
        } else if (xssfCell.getCellType() == CellType.BOOLEAN) {
            // A boolean cell gives "true" or "false"; any other type is read as a string cell.
            return String.valueOf(xssfCell.getBooleanCellValue());
        } else {
            return xssfCell.getStringCellValue();
        }
    }
}
