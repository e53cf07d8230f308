/*
 * Rebuilds the spreadsheet that a list export writes for forecast plan data bills, adding name,
 * history and date columns in a new workbook. beforeItemClick checks that the selected bills share
 * one cycle type, and for cycle type "1" one day of week, and stores both in the page cache.
 * beforeQueryOfExport widens the exported field list, and afterQueryOfExport records the exported
 * primary keys and entity type in thread-locals. afterExportFile reloads those bills, groups their
 * entries by version, material and production org, and collects the non-delivery target dates. It
 * then rewrites the file through appendField2Sheet, appendDateNode2Sheet and writeSheet, which
 * share the header maps held in instance fields.
 */
package kd.mmc.mds.opplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.BillList;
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
import kd.mmc.mds.common.plandata.MDSHistoryDataHelper;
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

/**
 * Runs as a list plugin; the export hooks fire in the order beforeItemClick, beforeQueryOfExport,
 * afterQueryOfExport, afterExportFile, and the later ones read page-cache and thread-local values
 * set by the earlier ones.
 */
public class FCPlanDataColumnentryForecastExportPlugin extends AbstractListPlugin {
	private static final Log log = LogFactory.getLog(FCPlanDataColumnentryForecastExportPlugin.class);
	/**
	 * Pseudo attribute codes for the two columns that appendField2Sheet inserts after each
	 * material.number column; writeSheet recognises these codes to fill the inserted columns.
	 */
	private static final String MATERIAL_NAME_SHOW = "material name";
	private static final String BASEUNIT_NAME_SHOW = "baseunit name";
	/**
	 * Property paths read from each entry to fill the inserted name columns.
	 */
	private static final String MATERIAL_NAME = "material.name";
	private static final String BASEUNIT_NAME = "baseunit.name";
	/**
	 * Header attribute code to display name, rebuilt from the old sheet on each export;
	 * appendField2Sheet adds the hisdate names to it, so initAttrRelName must run first.
	 */
	private Map<String, String> attrRelName = new HashMap<>();
	/**
	 * Header attribute code to column index in the old sheet; writeSheet uses it to find the
	 * version, material and production org cells of each row.
	 */
	private Map<String, Integer> attrRelIndex = new HashMap<>();
	/**
	 * Carries the exported primary keys from afterQueryOfExport to afterExportFile on the same
	 * thread. The list is only appended to, and afterExportFile clears it before it rebuilds the
	 * sheet.
	 */
	private static final ThreadLocal<List<Object>> threadLocalData = new ThreadLocal<>();
	/**
	 * Holds the type of the first exported bill only; afterExportFile reloads every recorded key
	 * with this type.
	 */
	private static final ThreadLocal<DynamicObjectType> threadLocalDataType = new ThreadLocal<>();

	/**
	 * Replaces the export's selected field list with the form's fields from PlanDataFieldsSetter
	 * plus a fixed list, so the queried objects carry everything afterQueryOfExport and the sheet
	 * need.
	 */
	@Override
	public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
		StringBuilder sb = new StringBuilder();
		List<String> fixColumns = PlanDataFieldsSetter.getAllFields(((ListView) this.getView()).getBillFormId());
		sb.append(String.join(",", fixColumns));
		// Appends the fixed fields after a leading comma, including qty1 to qty150 and receive1 to
		// receive10.
		sb.append(
				",auditdate,auditor,baseunit,billno,billstatus,createtime,creator,enablestatus,fcvrnnum,level0,level1,level2,level3,level4,material,org,plangp,prodorg,qty1,qty2,qty3,qty4,qty5,qty6,qty7,qty8,qty9,qty10,qty11,qty12,qty13,qty14,qty15,qty16,qty17,qty18,qty19,qty20,qty21,qty22,qty23,qty24,qty25,qty26,qty27,qty28,qty29,qty30,qty31,qty32,qty33,qty34,qty35,qty36,qty37,qty38,qty39,qty40,qty41,qty42,qty43,qty44,qty45,qty46,qty47,qty48,qty49,qty50,qty51,qty52,qty53,qty54,qty55,qty56,qty57,qty58,qty59,qty60,qty61,qty62,qty63,qty64,qty65,qty66,qty67,qty68,qty69,qty70,qty71,qty72,qty73,qty74,qty75,qty76,qty77,qty78,qty79,qty80,qty81,qty82,qty83,qty84,qty85,qty86,qty87,qty88,qty89,qty90,qty91,qty92,qty93,qty94,qty95,qty96,qty97,qty98,qty99,qty100,qty101,qty102,qty103,qty104,qty105,qty106,qty107,qty108,qty109,qty110,qty111,qty112,qty113,qty114,qty115,qty116,qty117,qty118,qty119,qty120,qty121,qty122,qty123,qty124,qty125,qty126,qty127,qty128,qty129,qty130,qty131,qty132,qty133,qty134,qty135,qty136,qty137,qty138,qty139,qty140,qty141,qty142,qty143,qty144,qty145,qty146,qty147,qty148,qty149,qty150,receive1,receive2,receive3,receive4,receive5,receive6,receive7,receive8,receive9,receive10");
		e.setSelectFields(sb.toString());
	}

	/**
	 * May run more than once on one thread; keys from each call are appended to the same
	 * thread-local list until afterExportFile removes it.
	 */
	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		DynamicObject[] queryValues = e.getQueryValues();
		List<Object> list = threadLocalData.get();
		if (list == null) {
			list = new LinkedList<>();
			threadLocalData.set(list);
		}
		for (DynamicObject d : queryValues) {
			DynamicObjectCollection entryentity = d.getDynamicObjectCollection("entryentity");
			// Trims the queried bill's entries to the current user's when the page cache selects
			// the multi-user form; the reload in afterExportFile trims again.
			removeNotCurUser(entryentity);
			list.add(d.getPkValue());
			// Only the first bill's type is kept; later bills are assumed to share it.
			DynamicObjectType dynamicObjectType = threadLocalDataType.get();
			if (dynamicObjectType == null) {
				threadLocalDataType.set(d.getDynamicObjectType());
			}
		}
	}

	/**
	 * Guards the export button: it cancels the click when no row is selected, when the selected
	 * bills mix cycle types, or when they share cycle type "1" but differ in day of week.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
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

		if ("export".equals(itemKey)) {
			BillList list = (BillList) this.getView().getControl("billlistap");
			ListSelectedRowCollection srows = list.getSelectedRows();
			if (srows == null || srows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条记录。", "FCPlanDataColumnentryForecastExportPlugin_13", "mmc-mds-opplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}

			// Duplicate keys from the selection collapse here, so each bill is queried once.
			Set<Object> pkSet = new HashSet<>(16);
			for (ListSelectedRow row : srows) {
				pkSet.add(row.getPrimaryKeyValue());
			}
			Set<String> cytypeSet = new HashSet<>(16);
			Set<String> dayOfWeekSet = new HashSet<>(16);
			QFilter filter = new QFilter("id", "in", pkSet);
			// Reads only the version's cycle type and day of week for each selected bill.
			DynamicObjectCollection plans = QueryServiceHelper.query("mds_plandata",
					"id,fcvrnnum.cytype,fcvrnnum.dayofweek", new QFilter[] { filter });
			for (DynamicObject obj : plans) {
				String cytype = obj.getString("fcvrnnum.cytype");
				String dayofweek = obj.getString("fcvrnnum.dayofweek");
				cytypeSet.add(cytype);
				dayOfWeekSet.add(dayofweek);
			}

			// Two or more distinct cycle types cancel the export before any value is cached.
			if (cytypeSet.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择相同周期类型的单据进行导出操作。", "FCPlanDataColumnentryForecastExportPlugin_14", "mmc-mds-opplugin", new Object[0]));
				evt.setCancel(true);
				return;
			} else {
				if (dayOfWeekSet.size() > 1) {
					// cytypeSet holds exactly one value here, so this loop just extracts it; the
					// "0" start value is never used when the set is non-empty.
					String cytype = "0";
					for (String item : cytypeSet) {
						cytype = item;
					}
					if ("1".equalsIgnoreCase(cytype)) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择同一时间点的单据进行导出操作。", "FCPlanDataColumnentryForecastExportPlugin_15", "mmc-mds-opplugin", new Object[0]));
						evt.setCancel(true);
						return;
					}
				}
			}

			// At most one cycle type reaches this point, so the loop stores that single value; an
			// empty result stores nothing.
			for (String cytype : cytypeSet) {
				this.getPageCache().put("exportcytype", cytype);
			}

			// With a cycle type other than "1", several days of week may remain; each is written
			// in turn, so the one the hash set iterates last is kept.
			for (String dayofweek : dayOfWeekSet) {
				this.getPageCache().put("dayofweek", dayofweek);
			}
		}
	}

	/**
	 * Reworks the exported file in place; nothing happens when no file was produced or no keys
	 * were recorded for this thread.
	 */
	@Override
	public void afterExportFile(ExportFileEvent e) {
		File file = e.getFile();
		String formid = ((ListView) this.getView()).getBillFormId();
		List<Object> pkValues = threadLocalData.get();
		DynamicObjectType dynamicObjectType = threadLocalDataType.get();
		// The thread-locals are cleared here, before anything can fail. Server threads are
		// reused, so stale keys must not leak into the next export.
		threadLocalData.remove();
		threadLocalDataType.remove();
		if (file != null) {
			if (pkValues == null) {
				return;
			}
			// Entries grouped by "version#material#prodorg"; writeSheet builds the same key from
			// each sheet row and takes entries from the matching list in order.
			Map<String, List<DynamicObject>> dataMap = new HashMap<>();
			// Version number to a map of date field key to target date, used to place each entry's
			// date values into the date columns.
			Map<String, Map<String, Date>> dateRelFieldMap = new HashMap<>(256);
			// A TreeSet keeps the dates unique and ascending, which becomes the left-to-right
			// order of the appended date columns.
			Set<Date> dateNode = new TreeSet<>();
			for (Object pkValue : pkValues) {
				// Reloads each bill in full so entry properties beyond the export's query are
				// available.
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue, dynamicObjectType);
				DynamicObject fcvrnnum = obj.getDynamicObject("fcvrnnum");
				String vNumber = fcvrnnum.getString("number");
				obj.getDataEntityType();
				DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");

				removeNotCurUser(entryentity);
				for (DynamicObject entry : entryentity) {
					String materialNumber = entry.getString("material.number");
					String prodorgNumber = entry.getString("prodorg.number");
					// A missing production org becomes "" so the key matches a row whose prodorg
					// cell is blank, for example "V01#M1#".
					if (prodorgNumber == null) {
						prodorgNumber = "";
					}
					String key = vNumber + "#" + materialNumber + "#" + prodorgNumber;
					List<DynamicObject> entryList = dataMap.computeIfAbsent(key, k -> new LinkedList<>());
					entryList.add(entry);
				}
				// Date rows are read from the bill itself, or for the multi-user form from every
				// bill of the same version.
				QFilter qFilter = new QFilter("id", "=", obj.getPkValue());
				if ("mds_mdsplandatamulti".equals(formid)) {
					qFilter = new QFilter("fcvrnnum", "=", fcvrnnum.getPkValue());
				}
				DynamicObjectCollection dateentity = QueryServiceHelper.query("mds_plandata",
						"dateentity.fieldkey,dateentity.targetdate,dateentity.deliverycolumn",
						new QFilter[] { qFilter });
				// Keyed by version number, so a later bill of the same version replaces the map
				// stored for an earlier one.
				Map<String, Date> dateRelField = new HashMap<>(16);
				dateRelFieldMap.put(vNumber, dateRelField);
				for (DynamicObject entry : dateentity) {
					// 排除掉交货时间点，获取其他的时间点，作为excel的列
					if (!entry.getBoolean("dateentity.deliverycolumn")) {
						Date date = entry.getDate("dateentity.targetdate");
						String fieldkey = entry.getString("dateentity.fieldkey");
						// Rows without a target date add neither a column nor a field mapping.
						if (date != null) {
							dateNode.add(date);
							dateRelField.put(fieldkey, date);
						}
					}
				}
			}


			
			// The platform's export is read back, and a new streaming workbook keeps up to 1000
			// rows in memory before flushing to temporary storage.
			try (FileInputStream fis = new FileInputStream(file)) {
				XSSFWorkbook oldWb = new XSSFWorkbook(fis);
				XSSFSheet oldSheet = oldWb.getSheetAt(0);
				SXSSFWorkbook newWb = new SXSSFWorkbook(1000);
				// The steps below run in a fixed order: the name and index maps come from the old
				// sheet, appendField2Sheet then adds hisdate names and writes header rows 0 to 3,
				// appendDateNode2Sheet reads row 3 of the new sheet to place the date columns, and
				// writeSheet needs all of these.
				Sheet newSheet = newWb.createSheet();
				// 建立属性与excel的中文的映射关系
				this.attrRelName = initAttrRelName(oldSheet);
				// 建立属性与excel的中文的映射关系（属性、列索引）
				this.attrRelIndex = initAttrRelIndex(oldSheet);
				// 获取当前excel动态列的fieldkey
				List<String> attrList = loadExcelAttr(oldSheet);
				// 添加时间列
				attrList = appendField2Sheet(newSheet, oldSheet, attrList, newWb);
				// 建立时间列属性与索引的映射
				Map<Date, Integer> dateNodeMap = appendDateNode2Sheet(newSheet, dateNode);
				// 写数据
				writeSheet(oldSheet, newSheet, dataMap, dateRelFieldMap, attrList, dateNodeMap, newWb);
				// Overwrites the original export file with the rebuilt workbook.
				FileOutputStream out = new FileOutputStream(file);
				newWb.write(out);
				newWb.close();
				oldWb.close();
				out.close();
			} catch (Exception ex) {
				// Any failure while reading or writing the workbook is rethrown with the stack
				// trace text as the error message.
				throw new KDException(ex,
						new ErrorCode("FCPlanDataColumnentryForecastExportPlugin",
								ExceptionUtils.getExceptionStackTraceMessage(ex)));
			}
		}
	}

	/**
	 * Applies only when the page cache key "exporttype" equals the multi-user form id; entries
	 * whose edit user differs from the current user are removed from the collection in place.
	 */
	private void removeNotCurUser(DynamicObjectCollection entryentity) {
		String exporttype = this.getPageCache().get("exporttype");
		if ("mds_mdsplandatamulti".equals(exporttype)) {
			long userId = RequestContext.get().getCurrUserId();
			if (entryentity != null && !entryentity.isEmpty()) {
				for (Iterator<DynamicObject> it = entryentity.iterator(); it.hasNext();) {
					DynamicObject entry = it.next();
					long edituserId = entry.getLong("edituser.id");
					if (userId != edituserId) {
						it.remove();
					}
				}
			}
		}
	}

	/**
	 * Fills data rows from row 4 onward: each old row is matched to one entry by version, material
	 * and production org, then its cells are written column by column following attrList, with
	 * history columns and date columns after them.
	 */
	private void writeSheet(XSSFSheet oldSheet, Sheet newSheet, Map<String, List<DynamicObject>> dataMap,
			Map<String, Map<String, Date>> dateRelFieldMap, List<String> attrList, Map<Date, Integer> dateNodeMap,
			Workbook wb) {
		PlanDataAuxpropertyHelper auxpropertyHelper  = new PlanDataAuxpropertyHelper("auxproperty", "material",
				this.getModel().getDataEntityType().getName());
		// Rows 0 to 3 hold the title, attribute codes and display names, so data starts at row 4.
		int rowIndex = 4;
		// The loops run from row 4 up to the old sheet's physical row count.
		int rowCount = oldSheet.getPhysicalNumberOfRows();
		String curFcvrnnum = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DataFormat dataFormat = wb.createDataFormat();
		// Styles are cached per number format so each distinct precision creates one plain and one
		// grey style, not a new style per row.
		Map<String, CellStyle> dataFormatMap = new HashMap<>();
		Map<String, CellStyle> hisDataFormatMap = new HashMap<>();
		// With no cycle type in the page cache, "0" is passed to the history lookup.
		String exportcytype = this.getPageCache().get("exportcytype");
		if (StringUtils.isEmpty(exportcytype)) {
			exportcytype = "0";
		}
		CellStyle textStyle = wb.createCellStyle();
		textStyle.setDataFormat(dataFormat.getFormat("@"));
		Map<String, String> vrnNumberRelIdMap = new HashMap<>(16);
		Map<String, Map<String, List<BigDecimal>>> historyDataRelVrnMap = new HashMap<>(16);

		// First pass: loads history data once per distinct version number found in column 0,
		// before any row is written.
		for (int i = rowIndex; i < rowCount; i++) {
			XSSFRow oldRow = oldSheet.getRow(i);
			XSSFCell cell0 = oldRow.getCell(0);
			String fcvrnnum = getCellString(cell0);
			if (StringUtils.isNotEmpty(fcvrnnum) && !vrnNumberRelIdMap.containsKey(fcvrnnum)) {
				Object pk = MDSHistoryDataHelper.getVersionIdByNumber(fcvrnnum);
				String dayOfWeek = MDSHistoryDataHelper.getVersionDayOfWeekByNumber(fcvrnnum);
				// The version is marked as seen with a null id first, so a number with no matching
				// version is not looked up again.
				vrnNumberRelIdMap.put(fcvrnnum, null);
				if (pk != null) {
					vrnNumberRelIdMap.put(fcvrnnum, pk.toString());
					Map<String, List<BigDecimal>> valueMap = MDSHistoryDataHelper.getHistoryDataByVersionId(pk,
							exportcytype, dayOfWeek);
					historyDataRelVrnMap.put(fcvrnnum, valueMap);
				}
			}
		}

		for (int i = rowIndex; i < rowCount; i++) {
			XSSFRow oldRow = oldSheet.getRow(i);
			Row newRow = newSheet.createRow(i);
			// A missing column yields -1, leaving the corresponding value as "".
			int fcvrnnumIndex = MapUtils.getInteger(this.attrRelIndex, "fcvrnnum.number", -1);
			int materialIndex = MapUtils.getInteger(this.attrRelIndex, "material.number", -1);
			int prodorgIndex = MapUtils.getInteger(this.attrRelIndex, "prodorg.number", -1);
			String fcvrnnum = "";
			if (fcvrnnumIndex >= 0) {
				fcvrnnum = getCellString(oldRow.getCell(fcvrnnumIndex));
			}
			String material = "";
			if (materialIndex >= 0) {
				material = getCellString(oldRow.getCell(materialIndex));
			}
			String prodorg = "";
			if (prodorgIndex >= 0) {
				prodorg = getCellString(oldRow.getCell(prodorgIndex));
			}
			// A blank version cell means the row belongs to the version of the nearest row above
			// that had one.
			if (StringUtils.isEmpty(fcvrnnum)) {
				fcvrnnum = curFcvrnnum;
			} else {
				curFcvrnnum = fcvrnnum;
			}
			String key = fcvrnnum + "#" + material + "#" + prodorg;
			DynamicObject data = null;
			List<DynamicObject> dataList = dataMap.get(key);

			// Takes and removes the first remaining entry for the key, so repeated rows with the
			// same key receive successive entries.
			if (dataList != null && !dataList.isEmpty()) {
				for (Iterator<DynamicObject> it = dataList.iterator(); it.hasNext();) {
					data = it.next();
					it.remove();
					break;
				}
			}

			Map<String, Date> dateRelField = dateRelFieldMap.get(fcvrnnum);

			// Rows with no matching entry, or whose version has no date map, stay as empty rows in
			// the new sheet.
			if (data != null && dateRelField != null) {
				// 根据计量单位精度设置数字格式
				String format = "#,##0.00";
				DynamicObject baseunit = data.getDynamicObject("baseunit");
				if (baseunit != null) {
					int precision = baseunit.getInt("precision");
					// The unit's precision sets the decimal places: precision 3 gives ".000" and
					// "#,##0.000", while precision 0 drops the decimals to "#,##0".
					format = format.replaceAll("\\.00",
							precision > 0 ? String.format(".%0" + precision + "d", 0) : "");
				}
				CellStyle style4His = hisDataFormatMap.get(format);
				if (style4His == null) {
					style4His = wb.createCellStyle();
					style4His.setDataFormat(dataFormat.getFormat(format));
					style4His.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
					style4His.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					hisDataFormatMap.put(format, style4His);
				}
				CellStyle style = dataFormatMap.get(format);
				if (style == null) {
					style = wb.createCellStyle();
					style.setDataFormat(dataFormat.getFormat(format));
					dataFormatMap.put(format, style);
				}
				// Loaded lazily once per row; each auxproperty column takes and removes the next
				// triple from this list.
				List<String[]> auxProp = null;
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
					} else if ("hisdate1".equals(attr)) {
						Map<String, List<BigDecimal>> valueMap = historyDataRelVrnMap.get(fcvrnnum);
						String vrnId = vrnNumberRelIdMap.get(fcvrnnum);
						// The history key is built from the key fields that PlanDataFieldsSetter
						// gives for the version's type, so it matches the keys in the preloaded
						// value map.
						String vartype = MDSHistoryDataHelper.getVersionTypeByNumber(fcvrnnum);
						List<String> uniqueKeyList = PlanDataFieldsSetter.getHisDataKey(vartype);
						String materialId = MDSHistoryDataHelper.buildHistoryKey(uniqueKeyList, data);
						// Without history for the version, nine grey zero cells are written.
						if ((valueMap == null) || (vrnId == null)) {
							for (int index = 0; index < 9; index++) {
								// 自定义单元格样式
								double vald = 0;
								Cell cell = newRow.createCell(j);
								cell.setCellStyle(style4His);
								cell.setCellValue(vald);
								j++;
							}
						} else {
							List<BigDecimal> valList = valueMap.get(materialId);
							if (valList == null) {
								for (int index = 0; index < 9; index++) {
									double vald = 0;
									Cell cell = newRow.createCell(j);
									cell.setCellStyle(style4His);
									cell.setCellValue(vald);
									j++;
								}
							} else {
								// Values go in reverse list order: for [a, b, c], c lands in this
								// column, then b, then a.
								for (int index = valList.size() - 1; index >= 0; index--) {
									BigDecimal val = valList.get(index);
									double vald = 0;
									// A null history value is written as zero.
									if (val != null) {
										vald = val.doubleValue();
									}
									Cell cell = newRow.createCell(j);
									cell.setCellStyle(style4His);
									cell.setCellValue(vald);
									j++;
								}
							}
						}
					} else {
						Cell cell = newRow.createCell(j);
						cell.setCellStyle(textStyle);
						try {
							// An auxproperty column fills three cells, this one and the next two,
							// from one triple, and j skips past them.
							if (attr != null && attr.startsWith("auxproperty")) {
								if (auxProp == null) {
									auxProp = auxpropertyHelper.getAuxProp(data);
								}
								j++;
								cell = newRow.createCell(j);
								cell.setCellStyle(textStyle);
								j++;
								cell = newRow.createCell(j);
								cell.setCellStyle(textStyle);
								for (Iterator<String[]> auxPropIterator = auxProp.iterator(); auxPropIterator
										.hasNext();) {
									String[] curAux = auxPropIterator.next();
									auxPropIterator.remove();
									cell.getRow().getCell(j - 2).setCellValue(curAux[0]);
									cell.getRow().getCell(j - 1).setCellValue(curAux[1]);
									cell.getRow().getCell(j).setCellValue(curAux[2]);
									break;
								}
							} else {
								cellSetCellValue(cell,attr,data);
							}
						} catch (Exception ex) {
							log.error(ex);
						}
					}
				}
								
				// Each of the version's date fields is written into the column
				// appendDateNode2Sheet assigned to its target date.
				Set<Map.Entry<String, Date>> entrySet = dateRelField.entrySet();
				// 新增时间点的写数据
				for (Map.Entry<String, Date> entry : entrySet) {
					String field = entry.getKey();
					String value = data.getString(field);
					Date d = entry.getValue();
					Integer index = dateNodeMap.get(d);
					if (index != null) {
						// "0E-10" and empty values are written as 0.
						if ("0E-10".equals(value) || "".equals(value)) {
							value = "0";
						}
						Cell cell = newRow.createCell(index);
						cell.setCellStyle(style);
						// Values that StringUtils.isNumeric accepts become numeric cells with the
						// unit-precision style; anything else is stored as text.
						if (StringUtils.isNumeric(value)) {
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
	 * Default write for ordinary attributes: the string value of the attribute path; subclasses
	 * may override it to change how a column is filled.
	 */
	protected void cellSetCellValue(Cell cell,String attr,DynamicObject data) {
		cell.setCellValue(data.getString(attr));
	}

	/**
	 * 追加字段到sheet中
	 * @param newSheet
	 * @param oldSheet
	 * @param attrList
	 * @param wb
	 * @return
	 */
	private List<String> appendField2Sheet(Sheet newSheet, Sheet oldSheet, List<String> attrList, SXSSFWorkbook wb) {
		// Works on a copy so the caller's list is not changed.
		List<String> newAttrList = new ArrayList<>(attrList);
		for (int i = 0; i < newAttrList.size(); i++) {
			String attr = newAttrList.get(i);
			// The index is advanced past the two inserted codes, so they sit right after
			// material.number and are not scanned again.
			if ("material.number".equals(attr)) {
				newAttrList.add(++i, MATERIAL_NAME_SHOW);
				newAttrList.add(++i, BASEUNIT_NAME_SHOW);
			}
		}

		String exportcytype = this.getPageCache().get("exportcytype");
		String dayofweek = this.getPageCache().get("dayofweek");
		if (StringUtils.isEmpty(exportcytype)) {
			exportcytype = "0";
		}
		// Gets the history dates for the cached cycle type and day of week, relative to the
		// current time.
		List<Date> dateList = MDSHistoryDataHelper.getHistoryDateByCytype(exportcytype, new Date(), dayofweek);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		// Nine history codes are always appended at the end, hisdate1 first, so they become the
		// rightmost fixed columns.
		for (int index = 1; index <= 9; index++) {
			// 字段为hisdate9-hisdate1，9表示最早的前提下
			String field = "hisdate" + index;
			newAttrList.add(field);
		}

		// Dates are labelled from hisdate9 downward: with nine dates, the first gets hisdate9 and
		// the last hisdate1; with only three, hisdate1 to hisdate6 get no name and their header
		// cells stay blank.
		for (int index = 0; index < dateList.size(); index++) {
			Date date = dateList.get(index);
			String field = "hisdate" + (9 - index);
			String dateStr = sdf.format(date);
			this.attrRelName.put(field, dateStr);
		}
		// Header styles: grey fill, and grey fill with red font for names that start with "*".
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
		// Copies the two title cells of row 0 and the first cell of row 1 with its style from the
		// old sheet.
		Row row0 = newSheet.createRow(0);
		Row row1 = newSheet.createRow(1);
		row0.createCell(0).setCellValue(getCellString(oldSheet.getRow(0).getCell(0)));
		row0.createCell(1).setCellValue(getCellString(oldSheet.getRow(0).getCell(1)));
		Cell row1Cell = row1.createCell(0);
		row1Cell.setCellValue(getCellString(oldSheet.getRow(1).getCell(0)));
		CellStyle copyStyle = wb.createCellStyle();
		copyStyle.cloneStyleFrom(oldSheet.getRow(1).getCell(0).getCellStyle());
		row1Cell.setCellStyle(copyStyle);

		// Row 2 repeats the attribute codes and row 3 the display names; a column is labelled only
		// when it has a non-empty name.
		Row attrRow = newSheet.createRow(2);
		Row nameRow = newSheet.createRow(3);
		for (int i = 0; i < newAttrList.size(); i++) {
			Cell attrCell = attrRow.createCell(i);
			Cell nameCell = nameRow.createCell(i);
			String attr = newAttrList.get(i);
			String name = this.attrRelName.get(newAttrList.get(i));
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

			// Each column is at least 6096 units wide, that is 23.8 characters at 256 units per
			// character; column 0 keeps the old sheet's width when that is wider.
			int width = Math.max(newSheet.getColumnWidth(i), 6096);
			if (i == 0) {
				width = Math.max(oldSheet.getColumnWidth(i), 6096);
			}
			newSheet.setColumnWidth(i, width);
		}
		return newAttrList;
	}

	/**
	 * Adds one header cell per target date after the last labelled cell of row 3 and returns the
	 * column index of each date for writeSheet.
	 */
	private Map<Date, Integer> appendDateNode2Sheet(Sheet sheet, Set<Date> dateNode) {
		Map<Date, Integer> dateNodeMap = new HashMap<>(256);
		DateFormat sdf = KDDateFormatUtils.getDateFormat();
		Row attrNameRow = sheet.getRow(3);
		// Walks back from the row's physical cell count to the last non-empty name cell; it relies
		// on row 3 having at least one.
		int cellIndex = attrNameRow.getPhysicalNumberOfCells();
		Cell cell;
		boolean flag = true;
		while (flag) {
			cellIndex--;
			cell = attrNameRow.getCell(cellIndex);
			flag = StringUtils.isEmpty(getCellString(cell));
		}
		// The date headers reuse the style of that last name cell.
		CellStyle style =attrNameRow.getCell(cellIndex).getCellStyle();
		attrNameRow.getCell(cellIndex).setCellStyle(style);

		// Dates come ascending from the TreeSet, so columns run from earliest to latest, each 4096
		// units wide.
		for (Iterator<Date> ite = dateNode.iterator(); ite.hasNext();) {
			Date date = ite.next();
			cellIndex++;
			String dateStr = sdf.format(date);
			Cell dateCell = attrNameRow.createCell(cellIndex, CellType.STRING);
			dateCell.setCellValue(dateStr);
			dateCell.setCellStyle(style);
			sheet.setColumnWidth(cellIndex, 4096);
			dateNodeMap.put(date, cellIndex);
		}
		return dateNodeMap;
	}

	/**
	 * Reads row 2, the attribute code row, mapping each non-empty code to its column; a code that
	 * appears twice keeps its last column.
	 */
	private Map<String, Integer> initAttrRelIndex(XSSFSheet sheet) {
		// 列定位
		Map<String, Integer> attrRelIndex = new HashMap<>();
		XSSFRow attrCodeRow = sheet.getRow(2);
		// Columns 0 to n-1 are read, where n is the row's physical cell count, so with gaps in the
		// row the columns beyond n are not reached.
		int attrSize = attrCodeRow.getPhysicalNumberOfCells();
		for (int i = 0; i < attrSize; i++) {
			XSSFCell attrCodeCell = attrCodeRow.getCell(i);
			if (attrCodeCell != null) {
				String attrCode = getCellString(attrCodeCell);
				if (StringUtils.isNotEmpty(attrCode)) {
					attrRelIndex.put(attrCode, i);
				}
			}
		}
		return attrRelIndex;
	}

	/**
	 * 初始化属性和字段名称的对照关系。
	 * @param sheet
	 * @return
	 */
	private Map<String, String> initAttrRelName(XSSFSheet sheet) {
		Map<String, String> attrRelName = new HashMap<>(16);
		XSSFRow attrCodeRow = sheet.getRow(2);
		XSSFRow attrNameRow = sheet.getRow(3);
		// Pairs the code in row 2 with the name in the same column of row 3; a missing name cell
		// gives "".
		int attrSize = attrCodeRow.getPhysicalNumberOfCells();
		for (int i = 0; i < attrSize; i++) {
			XSSFCell attrCodeCell = attrCodeRow.getCell(i);
			XSSFCell attrNameCell = attrNameRow.getCell(i);
			if (attrCodeCell != null) {
				String attrCode = getCellString(attrCodeCell);
				String attrName = getCellString(attrNameCell);
				if (StringUtils.isNotEmpty(attrCode)) {
					attrRelName.put(attrCode, attrName);
				}
			}
		}
		// Fixed names for derived columns are added after the sheet's names and replace any sheet
		// name under the same code.
		attrRelName.put(MATERIAL_NAME_SHOW, ResManager.loadKDString("物料编码.名称", "FCPlanDataColumnentryMDSExportPlugin_2", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put(BASEUNIT_NAME_SHOW, ResManager.loadKDString("计量单位.名称", "FCPlanDataColumnentryMDSExportPlugin_3", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("offering", ResManager.loadKDString("产品型号", "FCPlanDataColumnentryMDSExportPlugin_4", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("Consumers BUnit", ResManager.loadKDString("事业群", "FCPlanDataColumnentryMDSExportPlugin_5", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("Product Line", ResManager.loadKDString("产品线", "FCPlanDataColumnentryMDSExportPlugin_6", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("Product Area", ResManager.loadKDString("产品域", "FCPlanDataColumnentryMDSExportPlugin_7", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("Product Family", ResManager.loadKDString("产品族", "FCPlanDataColumnentryMDSExportPlugin_8", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("Product Series", ResManager.loadKDString("产品系列", "FCPlanDataColumnentryMDSExportPlugin_9", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("color", ResManager.loadKDString("颜色", "FCPlanDataColumnentryMDSExportPlugin_10", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("level1edit", ResManager.loadKDString("需求产品线", "FCPlanDataColumnentryMDSExportPlugin_13", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("offeringedit", ResManager.loadKDString("需求产品型号", "FCPlanDataColumnentryMDSExportPlugin_14", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("mdsuser.number", ResManager.loadKDString("需求人.工号", "FCPlanDataColumnentryMDSExportPlugin_15", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("mdsuser.name", ResManager.loadKDString("需求人.姓名", "FCPlanDataColumnentryMDSExportPlugin_16", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("spdt", "SPDT");
		attrRelName.put("edituser show", ResManager.loadKDString("录入人", "FCPlanDataColumnentryMDSExportPlugin_17", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("editcreatedate show", ResManager.loadKDString("录入时间", "FCPlanDataColumnentryMDSExportPlugin_18", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("entrymodifier show", ResManager.loadKDString("修改人", "FCPlanDataColumnentryMDSExportPlugin_19", "mmc-mds-opplugin", new Object[0]));
		attrRelName.put("editdate show", ResManager.loadKDString("修改时间", "FCPlanDataColumnentryMDSExportPlugin_20", "mmc-mds-opplugin", new Object[0]));
		return attrRelName;
	}

	/**
	 * 获取excel属性行中的字段标识。
	 * @param sheet
	 * @return
	 */
	private List<String> loadExcelAttr(XSSFSheet sheet) {
		List<String> attrList = new ArrayList<>();
		XSSFRow attrCodeRow = sheet.getRow(2);
		// Codes keep their column order, and blank cells are dropped.
		int attrSize = attrCodeRow.getPhysicalNumberOfCells();
		for (int i = 0; i < attrSize; i++) {
			XSSFCell attrCodeCell = attrCodeRow.getCell(i);
			if (attrCodeCell != null) {
				String attrCode = getCellString(attrCodeCell);
				if (StringUtils.isNotEmpty(attrCode)) {
					attrList.add(attrCode);
				}
			}
		}
		return attrList;
	}

	/**
	 * Turns any cell into text: null gives "", booleans give "true" or "false", and anything other
	 * than a number is read as a string.
	 */
	private String getCellString(Cell xssfCell) {
		if (xssfCell == null) {
			return "";
		}
		if (xssfCell.getCellType() == CellType.NUMERIC) {
			// The default number format keeps at most three decimals and groups thousands; with
			// comma grouping, 1234.5 becomes "1,234.5", then "1234.5" once the commas are removed.
			NumberFormat n = NumberFormat.getInstance();
			double d = xssfCell.getNumericCellValue();
			return n.format(d).replace(",", "");
		}
		if (xssfCell.getCellType() == CellType.BOOLEAN) {
			return String.valueOf(xssfCell.getBooleanCellValue());
		}
		return xssfCell.getStringCellValue();
	}

}
