/*
 * Imports multi-version planned data sheets in two passes per uploaded file, then reshapes each
 * bill before it is saved. resolveExcel first scans the rows below the header to check the row
 * count and that the leading sequence column is continuous, and parks any errors in a distributed
 * cache under the file URL. It then parses the file again with FCPlanDataBatchImportSheetHandler.
 * save reads that cache back. If errors are cached, every bill fails with row messages. Otherwise
 * day columns are regrouped by the version's cycle type, the creator becomes the current user, and
 * saving goes ahead only when the version holds no import lock.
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
import kd.bos.context.RequestContext;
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

public class FCPlanDataColumnentryMDSMultiImportPlugin extends BatchImportPlugin {
	private static Log log = LogFactory.getLog(FCPlanDataColumnentryMDSMultiImportPlugin.class);

	@Override
	public String getBillFormId() {
		return "mds_mdsplandatamulti";
	}

	@Override
	protected int getBatchImportSize() {
		// Each save batch holds a single bill, which is why save, checkParentImportMutex and
		// addCreatorImport read only rowdatas.get(0).
		return 1;
	}

	@Override
	public String getDefaultKeyFields() {
		// Bills are matched on version number and creator, and getOverrideFieldsConfig narrows the
		// offered choices to these same two fields.
		return "fcvrnnum,creator";
	}

	@Override
	public List<ComboItem> getOverrideFieldsConfig() {
		List<ComboItem> list =  super.getOverrideFieldsConfig();
		List<ComboItem> newlist =  new ArrayList<ComboItem>();
		// Keeps only the version-number and creator items of the base list, in their original
		// order; if neither is present the result is empty.
		for(ComboItem comboItem :list) {
			if("fcvrnnum".equals(comboItem.getValue())) {
				newlist.add(comboItem);
			}else if("creator".equals(comboItem.getValue())) {
				newlist.add(comboItem);
			}
		}
		return newlist;
	}

	@Override
	protected void resolveExcel() {
		FileService service = FileServiceFactory.getAttachmentFileService();
		ExcelReader reader = new ExcelReader();
		// Each uploaded file is handled on its own; a failure is caught at the bottom of the loop
		// body, so the remaining files are still read.
		Iterator<String> urlIterator = ctx.getAllUrls().iterator();
		while(urlIterator.hasNext()) {
			String url = urlIterator.next();
			// errMap is filled only by the two PlanDataImportHelper checks; save later reads the
			// cached map by row-number strings plus the temp2_att_err and timeParseErr keys.
			Map<String,String> errMap = new HashMap<>(16);
			
			try {
				InputStream in = service.getInputStream(url);
				Throwable primaryExc = null;

				try {
					final List<String> sheet = new LinkedList<String>();//获取第一列行号
					final List<String> materialSheet = new LinkedList<String>();//获取第二列物料
					ExcelReader reader1 = new ExcelReader();
					reader1.read(in, new SheetHandler(){
						public void handleRow(ParsedRow row) {
							// Rows numbered 3 or below are skipped as header rows; every later row
							// adds its first cell, and its second cell only when not empty.
							if (row.getRowNum() > 3) {
								sheet.add(row.getData().get(0));
								String material = row.getData().get(1);
								if(StringUtils.isNotEmpty(material)) {
									materialSheet.add(material);
								}
							}
						}
					});
					// 校验导入的数据条数是否超限
					PlanDataImportHelper.checkImportOverflow(materialSheet.size(),errMap);
					// 经过校验，列表上左侧的顺序是连续的正数
					if(MapUtils.isEmpty(errMap)) {
						// The continuity check runs only when the count check added nothing, so an
						// overflow hides any continuity errors.
						PlanDataImportHelper.checkImportVrdsContinuity(sheet,errMap);
					}
					if(MapUtils.isNotEmpty(errMap)) {
						// Errors go to the cache instead of stopping here, so the second pass
						// still builds bill data and save turns the cached entries into row
						// errors.
						putToCache(url,errMap);
					}
				}catch (Throwable ex) {
					primaryExc = ex;
					// Rethrows after recording the error so the finally block can attach a close
					// failure to it as suppressed; with no error a close failure is thrown itself.
					throw ex;
				} finally {
					if (in != null) {
						if (primaryExc != null) {
							try {
								in.close();
							} catch (Throwable closeEx) {
								primaryExc.addSuppressed(closeEx);
							}
						} else {
							in.close();
						}
					}
				}
				
				in = service.getInputStream(url);
				primaryExc = null;
				try {
					// A query entity type is unwrapped to its main entity type before it is handed
					// to the sheet handler.
					MainEntityType mainEntityType = this.buildMainEntityType((JSONObject)null);
					if (mainEntityType instanceof QueryEntityType) {
						mainEntityType = ((QueryEntityType)mainEntityType).getMainEntityType();
					}
					reader.read(in, new FCPlanDataBatchImportSheetHandler(this.ctx, mainEntityType, url));
				} catch (Throwable ex) {
					primaryExc = ex;
					throw ex;
				} finally {
					if (in != null) {
						if (primaryExc != null) {
							try {
								in.close();
							} catch (Throwable closeEx) {
								primaryExc.addSuppressed(closeEx);
							}
						} else {
							in.close();
						}
					}
				}
			} catch (Throwable e) {
				// A failed file still gets an empty bill (0, 0) and is marked resolved, so the
				// import does not wait on it. A KDBizException cause shows its own message;
				// anything else shows a generic text.
				log.error(e);
				// The system parameter decides whether the file's import log gets the whole
				// exception or only a message.
				if (SystemParamServiceHelper.isShowStackTrace()) {
					this.ctx.getLogger(url).log(0, e);
				} else {
					Throwable cause = e.getCause();
					String importErrMsg = cause instanceof KDBizException ? cause.getMessage() : ResManager.loadKDString("解析异常，请检查日志分析。","FCPlanDataColumnentryMDSMultiImportPlugin_0", "mmc-mds-opplugin",new Object[0]);
					this.ctx.getLogger(url).log(0, importErrMsg);
				}
				ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
				this.ctx.setResolveComplete(url);
			}
		}
	}
	
	
	/**
	 * Stores the errors as one JSON object string under the file URL in the shared "customRegion"
	 * cache; entries expire after 30 minutes.
	 */
	private void putToCache(String url, Map<String, String> errMap) {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
		cache.put(url,  JSON.toJSONString(errMap), 30, TimeUnit.MINUTES);
	}
	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas,logger);
	}
	
	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		// The logger's source file is the same URL that resolveExcel used as the cache key.
		String url = logger.getSrcFile();
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
		String jsonStr = cache.get(url);
		// 从缓存中取出所有的错误
		if(StringUtils.isNotEmpty(jsonStr)) {
			JSONObject errJson = JSON.parseObject(jsonStr);
			String temp2_att_err = errJson.getString("temp2_att_err");
			String timeParseErr = errJson.getString("timeParseErr");
			List<Map<String, Object>> apiList = new ArrayList<Map<String, Object>>(16);
			// Example: a bill spanning rows 5 to 7 with cached key "6" holding "Bad qty，" yields
			// convertResult {6: ["Bad qty"]}, with rows 5 and 7 left out.
			for(int i =0 ;i < rowdatas.size();i ++) {
				ImportBillData importBillData = rowdatas.get(i);
				int startIndex = importBillData.getStartIndex();
				int endIndex = importBillData.getEndIndex();
				//错误行号信息
				Map<Integer, JSONArray> convertResult = new HashMap<>();
				for(int curIndex = startIndex;curIndex <= endIndex ;curIndex ++) {
					JSONArray jsonArray = new JSONArray();
					String errMsg = errJson.getString(curIndex+"");
					// Row 4, when it has no message of its own, carries the file-level date
					// errors: temp2_att_err "1" becomes the localized time-parameter text, any
					// other non-empty value is shown as is, and a non-empty timeParseErr replaces
					// both.
					if(curIndex == 4 && StringUtils.isEmpty(errMsg)) {
						errMsg = "";
						if("1".equals(temp2_att_err)) {
							errMsg = ResManager.loadKDString("时间参数有误","FCPlanDataColumnentryMDSMultiImportPlugin_1", "mmc-mds-opplugin",new Object[0]);
						} else if (StringUtils.isNotEmpty(temp2_att_err)) {
							errMsg = temp2_att_err;
						}
						if(StringUtils.isNotEmpty(timeParseErr)) {
							errMsg = timeParseErr;
						}
					}else {
						// Drops a single trailing full-width comma from the row message.
						if(StringUtils.isNotEmpty(errMsg) && errMsg.endsWith("，")) {
							errMsg = errMsg.substring(0, errMsg.length() -1);
						}
					}
					// Rows without a message are left out of convertResult, so a bill can fail
					// with an empty map.
					if(StringUtils.isNotEmpty(errMsg)) {
						jsonArray.add(errMsg);
						convertResult.put(curIndex, jsonArray);
					}
				}
				Map<String, Object> apiData = new HashMap<String, Object>(16);
				// dindex is the bill's position within this batch.
				apiData.put("dindex", i);
				apiData.put("success", false);
				apiData.put("convertResult", convertResult);
				apiList.add(apiData);
			}
			ApiResult apiResult = new ApiResult();
			apiResult.setSuccess(false);
			apiResult.setData(apiList);
			return apiResult;
		}else {
			// With no cached errors, the map from qty field key to date, cached under the URL plus
			// "_attrRelDate", drives formatBillData.
			String attrRelDateStr = cache.get(url+"_attrRelDate");
			JSONObject attrRelDate = JSON.parseObject(attrRelDateStr);
			// formatBillData runs first, and its updateStatus call already saves the version's
			// existing bills before the lock check below.
			formatBillData(rowdatas,attrRelDate);
			StringBuilder sb = new StringBuilder();
			// A false result means the version has an import lock, and sb then holds the lock
			// message.
			boolean isAddMutex = checkParentImportMutex(rowdatas,sb);
			// Because creator is one of the default key fields, stamping the current user here
			// decides which existing bill the import is matched against.
			addCreatorImport(rowdatas);
			ApiResult apiResult;
			if(isAddMutex) {
				apiResult =  super.save(rowdatas,logger);
			}else {
				List<Map<String, Object>> apiList = new ArrayList<Map<String, Object>>(16);
				Map<String, Object> apiData = new HashMap<String, Object>(16);
				Map<Integer, JSONArray> convertResult = new HashMap<>(16);
				// The lock message is attached to the first row of the single bill.
				int curIndex = rowdatas.get(0).getStartIndex();
				JSONArray jsonArray = new JSONArray();
				jsonArray.add(sb.toString());
				convertResult.put(curIndex, jsonArray);
				apiData.put("dindex", 0);
				apiData.put("success", false);
				apiData.put("convertResult", convertResult);
				apiList.add(apiData);
				apiResult = new ApiResult();
				apiResult.setSuccess(false);
				apiResult.setData(apiList);
			}
			// Both branches pass through formatApiResult; the locked-branch entry has no "data"
			// list, so it is left as built.
			formatApiResult(apiResult);
			return apiResult;
		}
	}
	/**
	 * Looks up the version by number; if no version is found, or it has no "importdata" lock on
	 * mds_vrds, saving is allowed.
	 */
	private boolean checkParentImportMutex(List<ImportBillData> rowdatas, StringBuilder sb) {
		ImportBillData importBillData = rowdatas.get(0);
		JSONObject obj = importBillData.getData();
		String fcvrnnum = obj.getJSONObject("fcvrnnum").getString("number");
		DynamicObject vrds = getMdsVrds(fcvrnnum);
		if(vrds == null) {
			return true;
		}
		DynamicObject[] locks = FCPlanDataHelper.getDataLocks(vrds.get("id"), "mds_vrds", "importdata");
		if(locks != null && locks.length >0) {
			sb.append(FCPlanDataHelper.getCreateErrMsg(vrds));
			return false;
		}else {
			return true;
		}
		
	}
	/**
	 * Loads the current request user from bos_user and sets creator as a reference by number,
	 * replacing any creator in the sheet.
	 */
	private void addCreatorImport(List<ImportBillData> rowdatas) {
		Object userId = RequestContext.get().getCurrUserId();
		DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		ImportBillData importBillData = rowdatas.get(0);
		JSONObject obj = importBillData.getData();
		String usernumber = user.getString("number");
		JSONObject creator = new JSONObject();
		creator.put("importprop", "number");
		creator.put("number", usernumber);
		obj.put("creator", creator);
	}
	
	/**
	 * Walks the per-bill entries of a save result; in failed ones, OperateErrorInfo messages that
	 * mention the planning-organization text are replaced with a no-add-permission text when
	 * checkRight fails.
	 */
	private void formatApiResult(ApiResult apiResult) {
		if(apiResult != null) {
			Object getDataObj = apiResult.getData();
			if(getDataObj instanceof List) {
				//apiDataList 为 List<Map<String, Object>>
				List apiDataList = (List)getDataObj;
				for(int i =0 ;i < apiDataList.size();i ++) {
					Object apiDataObj = apiDataList.get(i);
					if(apiDataObj instanceof Map) {
						Map apiData = (Map)apiDataObj;
						Object convertResult = apiData.get("convertResult");
						// A missing success flag counts as true, so such entries are left alone.
						boolean success = MapUtils.getBoolean(apiData, "success",true);
						Object data = apiData.get("data");
						if(!success && data instanceof List) {
							List dataList = (List)data;
							for(int j = 0; j < dataList.size();j++) {
								Object obj = dataList.get(j);
								if(obj instanceof OperateErrorInfo) {
									OperateErrorInfo info = (OperateErrorInfo)obj;
									String msg = info.getMessage();
									// checkRight is evaluated only after the message text matches,
									// so the permission lookup runs once per matching message.
									if(msg != null && msg.contains(ResManager.loadKDString("计划组织","FCPlanDataColumnentryMDSMultiImportPlugin_2", "mmc-mds-opplugin",new Object[0])) && !checkRight()) {
										info.setMessage(ResManager.loadKDString("该用户在当前组织下无新增权限。","FCPlanDataColumnentryMDSMultiImportPlugin_3", "mmc-mds-opplugin",new Object[0]));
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
	 * 将实际的单据格式化为目标单据格式
	 * @param rowdatas 实际单据
	 * @param attrRelDate 时间到Date映射关系
	 */
	private void formatBillData(List<ImportBillData> rowdatas, JSONObject attrRelDate) {
		// Reused for one version number at a time; it is cleared right after updateStatus.
		Set<String> verNumSet = new HashSet<String>(128);
		for(int i =0 ;i < rowdatas.size();i ++) {
			ImportBillData importBillData = rowdatas.get(i);
			JSONObject obj = importBillData.getData();
			String fcvrnnum = obj.getJSONObject("fcvrnnum").getString("number");
			DynamicObject vrds = getMdsVrds(fcvrnnum);
			// The keys of attrRelDate are the qty field keys of the day columns, each mapped to
			// its date.
			Set<String> dayKeySet = attrRelDate.keySet();
			verNumSet.add(fcvrnnum);
			// Before a bill is reshaped, the existing bills of its version with status C are reset
			// to A and saved.
			updateStatus(verNumSet);
			verNumSet.clear();
			if (vrds != null) {
				String cytypeStr = vrds.getString("cytype");
				String dayofweek = vrds.getString("dayofweek");
				// cytype "1" merges day columns into weeks: the week's Monday, then shifted by
				// dayofweek. cytype "3" merges them into months: first day of the month,
				// shifted. Other values keep the day columns.
				if("1".equals(cytypeStr) || "3".equals(cytypeStr)) {
					//将日期合并为周或月
					Set<Date> weekDateSet = new HashSet<Date>(128);
					// Maps each day to its week or month bucket date; weekDateSet holds the
					// distinct buckets.
					Map<Date,Date> dateRelMonday = new HashMap<Date,Date>(128);
					JSONObject weekAttrRelDate = new JSONObject();
					for(String key : dayKeySet) {
						Date date = attrRelDate.getDate(key);
						if("1".equals(cytypeStr)) {
							Date monday = DateUtil.getTheWeekStart(date, Calendar.MONDAY);
							// 按周一偏移
							monday = DateUtil.getMondayOffset(monday, dayofweek);
							dateRelMonday.put(date, monday);
							weekDateSet.add(monday);
						}else {
							Date monthFirstday = DateUtil.findFirstCurrentMonth(date);
							monthFirstday = DateUtil.getMonthOffset(monthFirstday, dayofweek);
							dateRelMonday.put(date, monthFirstday);
							weekDateSet.add(monthFirstday);
						}
					}
					// Buckets are numbered qty1, qty2 and so on in HashSet iteration order, which
					// is not ordered by date; ten day columns covering two weeks collapse to qty1
					// and qty2.
					int z = 1;
					for(Date monday : weekDateSet) {
						weekAttrRelDate.put("qty"+z, monday);
						z++;
					}
					// hasErr is set once and never reset, so after the first non-numeric cell
					// every later entry row is skipped as well.
					boolean hasErr = false;//判断entryentity数据是否仅包含字符串数字
					// 清除周的重复时间
					JSONArray entryentity =  obj.getJSONArray("entryentity");
					//深拷贝
					JSONArray oldEntryentity = deepClone(entryentity);
					for(int j =0; j < entryentity.size();j++) {
						JSONObject data = entryentity.getJSONObject(j);
						Map<Date, BigDecimal> newValue =  new HashMap<>();
						for(String field : dayKeySet) {
							String testV = data.getString(field);
							// A missing cell counts as zero; any other text that is not numeric
							// marks the bill as invalid.
							if(testV == null || StringUtils.isNumeric(testV)) {
								BigDecimal value = data.getBigDecimal(field);
								Date oldDate = attrRelDate.getDate(field);
								Date newDate = dateRelMonday.get(oldDate);
								// Values on days of the same bucket are summed: 3 and 5 on two
								// days of one week give 8 under that week's date.
								BigDecimal oldV = newValue.get(newDate);
								if(value == null) {
									value = BigDecimal.valueOf(0L);
								}
								if(oldV == null) {
									
									newValue.put(newDate, value);
								}else {
									newValue.put(newDate, oldV.add(value));
								}
							}else {
								hasErr = true;
							}
						}
						if(hasErr) {
							continue;
						}
						// All 150 qty fields are rewritten: bucket columns get their sum as a
						// string and the rest get 0, so no day value is left in a column past the
						// buckets.
						for(int k= 1; k<= 150; k++) {
							String key = "qty"+k;
							if(!weekAttrRelDate.containsKey(key)) {
								data.put(key, 0);
							}else {
								Date d = weekAttrRelDate.getDate(key);
								BigDecimal v = newValue.get(d);
								if(v != null) {
									data.put(key,v.toString());
								}else {
									data.put(key,0);
								}
							}
						}
						// Sets the row's base unit from its material.
						addUnit(data);
					}
					if(hasErr) {
						//有不合法的数字，将原有的dateentity，entryentity返回
						weekAttrRelDate = attrRelDate;
						obj.put("entryentity", oldEntryentity);
					}
					// Each dateentity row pairs a qty field key with its target date and has
					// deliverycolumn 0.
					JSONArray dateentity = new JSONArray();
					Set<String> weekKeySet = weekAttrRelDate.keySet();
					for(String key : weekKeySet) {
						JSONObject dateObj = new JSONObject();
						dateObj.put("fieldkey", key);
						dateObj.put("targetdate", weekAttrRelDate.getDate(key));
						dateObj.put("deliverycolumn", 0);
						dateentity.add(dateObj);
					}
					obj.put("dateentity", dateentity);
				}else {
					// Cycle types other than 1 and 3 keep the day map as is: mapped qty fields
					// keep their imported values and all others up to qty150 are set to 0.
					JSONArray dateentity = new JSONArray();
					for(String key : dayKeySet) {
						JSONObject dateObj = new JSONObject();
						dateObj.put("fieldkey", key);
						dateObj.put("targetdate", attrRelDate.getDate(key));
						dateObj.put("deliverycolumn", 0);
						dateentity.add(dateObj);
					}
					obj.put("dateentity", dateentity);
					JSONArray entryentity =  obj.getJSONArray("entryentity");
					for(int j =0; j < entryentity.size();j++) {
						JSONObject data = entryentity.getJSONObject(j);
						for(int k= 1; k<= 150; k++) {
							String key = "qty"+k;
							if(!dayKeySet.contains(key)) {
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
	 * Looks the material up by number and sets baseunit as a reference by id; rows with no
	 * material, or with a number that is not found, are left unchanged.
	 */
	private void addUnit(JSONObject data) {
		JSONObject materialObj = data.getJSONObject("material");
        if(materialObj != null) {
        	String number = materialObj.getString("number");
        	DynamicObject material = getMaterial(number);
        	if(material != null) {
        		Long baseunit = material.getLong("baseunit.id");
        		JSONObject baseunitObj = new JSONObject();
        		baseunitObj.put("importprop", "id");
        		baseunitObj.put("id", baseunit);
        		data.put("baseunit", baseunitObj);
        	}
        }
	}
	
	private DynamicObject getMdsVrds(String fcvrnnumNumber) {
		QFilter verNumFilter = new QFilter("number", "=", fcvrnnumNumber);
		return BusinessDataServiceHelper.loadSingleFromCache("mds_vrds",new QFilter[] {verNumFilter});
	}
	private DynamicObject getMaterial(String number) {
		QFilter filter = new QFilter("number", "=", number);
    	return BusinessDataServiceHelper.loadSingleFromCache("bd_material","baseunit",new QFilter[] {filter});
	}
	/**
	 * 将版本下状态为 C 的数据状态重置为 A.
	 * 
	 * @param verNumSet 版本编码集合
	 */
	public void updateStatus(Set<String> verNumSet) {
		// Loads every bill of this form whose version number is in the set; all of them are saved,
		// including those whose status did not change.
		QFilter filter = new QFilter("fcvrnnum.number", "in", verNumSet);
		String formid = ctx.getBillFormId();
		DynamicObject[] planObj = BusinessDataServiceHelper.load(formid, "id,billstatus", new QFilter[] { filter });
		for (DynamicObject obj : planObj) {
			String status = obj.getString("billstatus");
			if ("C".equals(status)) {
				obj.set("billstatus", "A");
			}
		}
		SaveServiceHelper.save(planObj);
	}
	/**
	 * Checks a fixed permission item of the mds app on the current form for the current user.
	 */
	private boolean checkRight() {
		String formId = this.ctx.getBillFormId();
		String appid = "mds";
		String permissionItemId = "47156aff000000ac";
		return MDSUtils.checkPermission(appid,formId,permissionItemId);
	}
	
	@SuppressWarnings("unchecked")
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

        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("FCPlanDataColumnentryMDSMultiImportPlugin", ExceptionUtils.getExceptionStackTraceMessage(e)));
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException e) {
                log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            try {
                if (bais != null) {
                    bais.close();
                }
            } catch (IOException e) {
                log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        if (clonedObj != null) return (JSONArray) clonedObj;
        return null;
    }

	@Override
	public List<String> getDefaultLockUIs() {
		List<String> lockList = new ArrayList<>();
		//覆盖方式 新增方式
		lockList.add("radiofield");
		lockList.add("radiofield1");
		lockList.add("keyfields");
		return lockList;
	}

	@Override
	public String getDefaultImportType() {
		// Default import type, shown with the controls locked by getDefaultLockUIs.
		return "overridenew";
	}
}
