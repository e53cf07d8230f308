// Stand-in for the host platform's API: a query's entity, over a main entity.
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    private final MainEntityType mainEntityType;

    public QueryEntityType(MainEntityType mainEntityType) {
        super(mainEntityType.getName());
        this.mainEntityType = mainEntityType;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }
}
