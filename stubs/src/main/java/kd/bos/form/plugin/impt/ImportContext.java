// Stand-in for the host platform's API: the files of one import and the bills read from them.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.plugin.ImportLogger;

public class ImportContext {
    private final String billFormId;
    private final List<String> urls;
    private final String keyFields;
    private final Map<String, List<ImportBillData>> billDatas = new LinkedHashMap<>();
    private final Map<String, ImportLogger> loggers = new LinkedHashMap<>();
    private final Set<String> resolved = new LinkedHashSet<>();

    public ImportContext(String billFormId, List<String> urls, String keyFields) {
        this.billFormId = billFormId;
        this.urls = urls;
        this.keyFields = keyFields;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public List<String> getAllUrls() {
        return urls;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, ImportLogger::new);
    }

    public void addBillData(String url, ImportBillData data) {
        billDatas.computeIfAbsent(url, k -> new ArrayList<>()).add(data);
    }

    public List<ImportBillData> getBillDatas(String url) {
        return billDatas.getOrDefault(url, new ArrayList<>());
    }

    public void setResolveComplete(String url) {
        resolved.add(url);
    }

    public boolean isResolveComplete(String url) {
        return resolved.contains(url);
    }
}
