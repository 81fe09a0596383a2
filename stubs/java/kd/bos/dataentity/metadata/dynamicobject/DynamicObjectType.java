// Stand-in for the host's dynamic object type (in-memory): an entity or entry with its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> props = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty p) {
        props.put(p.getName(), p);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection c = new DataEntityPropertyCollection();
        c.addAll(props.values());
        return c;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : props.get(name);
    }

    /** The entry property that declares the field (a sub-entry's for its fields), or null for a header field. */
    public DynamicProperty findEntryOf(String field) {
        for (DynamicProperty p : props.values()) {
            if (p.isEntry() && (p.getName().equals(field) || p.getEntryType().getProperty(field) != null)) {
                return p;
            }
            DynamicProperty sub = p.isEntry() ? p.getEntryType().findEntryOf(field) : null;
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }
}
