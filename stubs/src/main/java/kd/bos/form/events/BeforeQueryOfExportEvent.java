// Stand-in for the host platform's API: lets a plug-in choose the export query's fields.
package kd.bos.form.events;

public class BeforeQueryOfExportEvent {
    private String selectFields;

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }
}
