// The runner: does the host's part. It loads one run's JSON input into the stand-in, drives the
// named plug-ins in the host's order, and prints what came of it.
package runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Unlike the host, plug-ins, validators among them, are built by class name and called directly
 * against the in-memory store, with no form or operation service around them.
 */
public class HostRunner {
    public static void main(String[] args) throws Exception {
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        System.out.println(JSON.toJSONString(run(input), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    /** Runs one input; the result holds what is printed. */
    public static JSONObject run(JSONObject input) throws Exception {
        MemoryStore.reset(input.getJSONObject("store"));
        CacheFactory.getCommonCacheFactory().clear();
        CodeRuleServiceHelper.reset();
        JobClient.getDispatched().clear();
        JSONArray granted = input.getJSONArray("permissions");
        RequestContext.set(input.getLongValue("user"), input.getLongValue("org"),
                new HashSet<>(granted == null ? new ArrayList<>() : granted.toJavaList(String.class)));
        JSONObject run = input.getJSONObject("run");
        JSONObject result = new JSONObject(true);
        switch (run.getString("kind")) {
            case "operation":
                operate(run, result);
                break;
            case "export":
                export(run, result);
                break;
            default:
                List<String> files = run.getJSONArray("files").toJavaList(String.class);
                BatchImportPlugin plugin = (BatchImportPlugin) create(run.getJSONArray("plugins").getString(0));
                ImportContext ctx = new ImportContext(run.getString("entity"), files, plugin.getDefaultKeyFields());
                result.put("results", JSON.toJSON(plugin.runImport(ctx)));
        }
        result.put("store", MemoryStore.toJson());
        return result;
    }

    private static void operate(JSONObject run, JSONObject result) throws Exception {
        String entity = run.getString("entity");
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : run.getJSONArray("ids") == null ? new JSONArray() : run.getJSONArray("ids")) {
            bills.add(MemoryStore.get(entity, id));
        }
        for (Object bill : run.getJSONArray("bills") == null ? new JSONArray() : run.getJSONArray("bills")) {
            bills.add(MemoryStore.fromJson(entity, (JSONObject) bill));
        }
        List<Object> plugins = new ArrayList<>();
        for (Object name : run.getJSONArray("plugins")) {
            plugins.add(create(name.toString()));
        }
        // The fields that plug-ins add here are never read afterwards, so bills are loaded whole
        // whatever they ask for.
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        JSONObject errors = new JSONObject(true);
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractOperationServicePlugIn) {
                ((AbstractOperationServicePlugIn) plugin).onPreparePropertys(prepare);
            }
        }
        // Validators come straight from the plug-in list and run in its order, not added through
        // onAddValidators as in the host.
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractValidator) {
                AbstractValidator validator = (AbstractValidator) plugin;
                List<ExtendedDataEntity> rows = new ArrayList<>();
                for (int i = 0; i < bills.size(); i++) {
                    rows.add(new ExtendedDataEntity(bills.get(i), i));
                }
                validator.setContext(entity, run.getString("operation"), rows.toArray(new ExtendedDataEntity[0]));
                validator.validate();
                for (Map.Entry<ExtendedDataEntity, List<String>> e : validator.getErrors().entrySet()) {
                    DynamicObject bill = e.getKey().getDataEntity();
                    String key = bill == null || bill.getPkValue() == null ? "#" + e.getKey().getDataEntityIndex() : bill.getPkValue().toString();
                    errors.computeIfAbsent(key, k -> new JSONArray());
                    errors.getJSONArray(key).addAll(e.getValue());
                    bills.set(e.getKey().getDataEntityIndex(), null);
                }
                bills.removeIf(b -> b == null);
            }
        }
        DynamicObject[] passed = bills.toArray(new DynamicObject[0]);
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractOperationServicePlugIn) {
                ((AbstractOperationServicePlugIn) plugin).beginOperationTransaction(new BeginOperationTransactionArgs(run.getString("operation"), passed));
            }
        }
        // Saving is a plain store write, with no transaction to roll back if a later plug-in
        // throws.
        for (DynamicObject bill : passed) {
            MemoryStore.save(bill);
        }
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractOperationServicePlugIn) {
                ((AbstractOperationServicePlugIn) plugin).afterExecuteOperationTransaction(new AfterOperationArgs(run.getString("operation"), passed));
            }
        }
        result.put("errors", errors);
        result.put("jobs", JSON.toJSON(JobClient.getDispatched()));
    }

    private static void export(JSONObject run, JSONObject result) throws Exception {
        String entity = run.getString("entity");
        AbstractListPlugin plugin = (AbstractListPlugin) create(run.getJSONArray("plugins").getString(0));
        ListView view = new ListView(entity);
        IPageCache pageCache = new IPageCache();
        JSONObject cacheInput = run.getJSONObject("pageCache");
        if (cacheInput != null) {
            cacheInput.forEach((k, v) -> pageCache.put(k, String.valueOf(v)));
        }
        plugin.initialize(view, new IDataModel(new MainEntityType(entity)), pageCache);
        List<DynamicObject> bills = new ArrayList<>();
        JSONArray selected = run.getJSONArray("selected");
        for (Object id : selected == null ? new JSONArray() : selected) {
            ((BillList) view.getControl("billlistap")).getSelectedRows().add(new ListSelectedRow(id));
            bills.add(MemoryStore.get(entity, id));
        }
        result.put("tips", view.getTips());
        if (run.getString("item") != null) {
            BeforeItemClickEvent click = new BeforeItemClickEvent(run.getString("item"));
            plugin.beforeItemClick(click);
            result.put("cancelled", click.isCancel());
            if (click.isCancel()) {
                return;
            }
        }
        // The query hooks get no real query: the rows passed on are just the selected bills,
        // whatever beforeQueryOfExport set.
        plugin.beforeQueryOfExport(new BeforeQueryOfExportEvent());
        plugin.afterQueryOfExport(new AfterQueryOfExportEvent(bills.toArray(new DynamicObject[0])));
        File file = new File(run.getString("out"));
        // The file has a fixed plain layout rather than the host's export template, and it is
        // written before afterExportFile sees it.
        writePlainExport(file, entity, run.getJSONArray("columns"), bills);
        plugin.afterExportFile(new ExportFileEvent(file));
        result.put("pageCache", pageCache.getAll());
        result.put("file", file.getAbsolutePath());
    }

    /** The host's plain export: title, note, codes, names, then a row per entry. */
    private static void writePlainExport(File file, String entity, JSONArray columns, List<DynamicObject> bills) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            sheet.createRow(0).createCell(0).setCellValue(entity);
            sheet.createRow(1).createCell(0).setCellValue("exported data");
            Row codes = sheet.createRow(2);
            Row names = sheet.createRow(3);
            for (int c = 0; c < columns.size(); c++) {
                codes.createCell(c).setCellValue(columns.getJSONArray(c).getString(0));
                names.createCell(c).setCellValue(columns.getJSONArray(c).getString(1));
            }
            int r = 4;
            for (DynamicObject bill : bills) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                    Row row = sheet.createRow(r++);
                    for (int c = 0; c < columns.size(); c++) {
                        String code = columns.getJSONArray(c).getString(0);
                        String value = entry.getString(code) != null ? entry.getString(code) : bill.getString(code);
                        row.createCell(c).setCellValue(value == null ? "" : value);
                    }
                }
            }
            wb.write(out);
        }
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
