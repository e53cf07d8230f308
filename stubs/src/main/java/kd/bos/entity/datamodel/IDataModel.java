// Stand-in for the host platform's API: a view's model, known here by its entity.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public class IDataModel {
    private final MainEntityType dataEntityType;

    public IDataModel(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }
}
