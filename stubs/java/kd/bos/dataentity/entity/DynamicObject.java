// Stand-in for the host's data object (in-memory). Values are kept by field name; a reference
// field may hold the referred row's id and is read as that row (loaded from the store when first
// read); dotted paths read through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.stub.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new MainEntityType("") : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The stored values by field name, as they are held (references may be ids). */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (values.containsKey(name)) {
            Object v = values.get(name);
            if (p != null && p.isRef() && v != null && !(v instanceof DynamicObject)) {
                v = Store.isEmptyId(v) ? null : Store.loadObject(p.getRefEntity(), v);
                values.put(name, v);
            } else if (p != null && p.isMulti() && !(v instanceof MulBasedataDynamicObjectCollection)) {
                v = MulBasedataDynamicObjectCollection.of(p.getRefEntity(), v);
                values.put(name, v);
            }
            return v;
        }
        if (p != null) {
            if (p.isEntry()) {
                DynamicObjectCollection rows = new DynamicObjectCollection(p.getEntryType());
                values.put(name, rows);
                return rows;
            }
            if (p.isMulti()) {
                values.put(name, null);
                return get(name);
            }
            return "boolean".equals(p.getKind()) ? Boolean.FALSE : null;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(rest);
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    /** The value of the property at the ordinal of the type (an entry row: 0 id, 1 seq, ...). */
    public int getInt(int ordinal) {
        return getInt(type.getProperties().get(ordinal).getName());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && Store.truth(v);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v == null || v instanceof Date ? (Date) v : Store.toDate(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            v = new DynamicObjectCollection(null);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
