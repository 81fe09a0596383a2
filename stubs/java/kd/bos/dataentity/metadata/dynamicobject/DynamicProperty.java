// Stand-in for the host's dynamic property (in-memory): a field, a reference to another entity
// (refEntity), or an entry (entryType).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    /** "text", "date", "decimal", "long", "int", "boolean", "ref", "multi", "entry" */
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType entryType;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType entryType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    public boolean isMulti() {
        return "multi".equals(kind);
    }
}
