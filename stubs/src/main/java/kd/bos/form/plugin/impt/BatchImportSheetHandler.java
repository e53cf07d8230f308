// Stand-in for the host platform's API: turns sheet rows into bills. Row 2 holds field codes,
// row 3 names, data from row 4; a row with a value in a key field starts a bill.
package kd.bos.form.plugin.impt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.impt.SheetHandler;

public class BatchImportSheetHandler extends SheetHandler {
    private final ImportContext ctx;
    private final String url;
    private final List<String> keyFields;
    private Map<Integer, String> codes = new LinkedHashMap<>();
    private JSONObject bill;
    private int firstRow;
    private int lastRow;

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url) {
        this.ctx = ctx;
        this.url = url;
        this.keyFields = Arrays.asList(ctx.getKeyFields().split(","));
    }

    @Override
    public void handleRow(ParsedRow row) {
        if (row.getRowNum() == 2) {
            codes = row.getData();
        }
        if (row.getRowNum() < 4 || row.getData().values().stream().allMatch(v -> v == null || v.isEmpty())) {
            return;
        }
        JSONObject header = new JSONObject(true);
        JSONObject entry = new JSONObject(true);
        codes.forEach((index, code) -> {
            String value = row.getData().get(index);
            if (code != null && !code.isEmpty() && value != null && !value.isEmpty()) {
                put(keyFields.contains(code.split("\\.")[0]) ? header : entry, code, value);
            }
        });
        if (!header.isEmpty() || bill == null) {
            flush();
            bill = header;
            bill.put("entryentity", new JSONArray());
            firstRow = row.getRowNum();
        }
        bill.getJSONArray("entryentity").add(entry);
        lastRow = row.getRowNum();
    }

    @Override
    public void endSheet() {
        flush();
        ctx.setResolveComplete(url);
    }

    private void flush() {
        if (bill != null) {
            ctx.addBillData(url, new ImportBillData(bill, firstRow, lastRow));
            bill = null;
        }
    }

    /** A code "a.b" becomes {"a": {"b": value}}. */
    private static void put(JSONObject target, String code, String value) {
        int dot = code.indexOf('.');
        if (dot < 0) {
            target.put(code, value);
        } else {
            JSONObject inner = target.getJSONObject(code.substring(0, dot));
            if (inner == null) {
                inner = new JSONObject(true);
                target.put(code.substring(0, dot), inner);
            }
            put(inner, code.substring(dot + 1), value);
        }
    }
}
