// Stand-in for the host platform's API: the base of import plug-ins, with the host's import flow.
package kd.bos.form.plugin.impt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.field.ComboItem;
import kd.bos.impt.ExcelReader;
import kd.bos.orm.MemoryStore;

public abstract class BatchImportPlugin {
    protected ImportContext ctx;

    /** The host's flow: resolveExcel, then save per getBatchImportSize() bills of each file. */
    public List<ApiResult> runImport(ImportContext context) {
        this.ctx = context;
        resolveExcel();
        List<ApiResult> results = new ArrayList<>();
        for (String url : ctx.getAllUrls()) {
            List<ImportBillData> bills = ctx.getBillDatas(url);
            for (int i = 0; i < bills.size(); i += getBatchImportSize()) {
                List<ImportBillData> batch = new ArrayList<>(bills.subList(i, Math.min(bills.size(), i + getBatchImportSize())));
                ImportLogger logger = ctx.getLogger(url);
                beforeSave(batch, logger);
                results.add(save(batch, logger));
            }
        }
        return results;
    }

    public String getBillFormId() {
        return ctx.getBillFormId();
    }

    protected int getBatchImportSize() {
        return 100;
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    public String getDefaultImportType() {
        return "new";
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (String key : getDefaultKeyFields().split(",")) {
            items.add(new ComboItem(key, key));
        }
        return items;
    }

    protected MainEntityType buildMainEntityType(JSONObject config) {
        return new MainEntityType(getBillFormId());
    }

    protected void resolveExcel() {
        for (String url : ctx.getAllUrls()) {
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                new ExcelReader().read(in, new BatchImportSheetHandler(ctx, buildMainEntityType(null), url));
            } catch (java.io.IOException e) {
                ctx.getLogger(url).log(0, e);
            }
        }
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Each bill's JSON becomes a saved record of the form's entity. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (int i = 0; i < rowdatas.size(); i++) {
            Map<String, Object> one = new HashMap<>();
            one.put("dindex", i);
            one.put("success", true);
            one.put("id", MemoryStore.save(MemoryStore.fromJson(getBillFormId(), rowdatas.get(i).getData())));
            data.add(one);
        }
        // Every bill is reported as saved in this stub, and no save operation or its validation
        // runs as it does in the platform's import.
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }
}
