// Stand-in for the host's entity type (in-memory), built from the definitions files.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** A header field, an entry, or a field of an entry; null when absent. */
    public IDataEntityProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        if (p == null) {
            DynamicProperty entry = findEntryOf(name);
            p = entry == null ? null : entry.getEntryType().getProperty(name);
        }
        return p;
    }
}
