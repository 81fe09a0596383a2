// Part of the host stand-in: a form's data model. setValue converts the value to the field's kind
// (an id or an object for a reference), and fires propertyChanged at once when the value changes
// (none between beginInit and endInit, which the host calls around afterCreateNewData).
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class DataModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int init;

    public DataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        currentRows.clear();
    }

    /** Loads the stored object with the id; false when there is none. */
    public boolean load(Object pk) {
        DynamicObject o = Store.loadObject(type.getName(), pk);
        if (o != null) {
            data = o;
            currentRows.clear();
        }
        return o != null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored and the same object is returned, where the host can load the entry
     * rows on request.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    private DynamicProperty entryOf(String key) {
        DynamicProperty p = type.getProperty(key);
        return p == null ? type.findEntryOf(key) : null;
    }

    /** The object that holds the field: the header, or the entry's row (current row when row < 0). */
    private DynamicObject holder(String key, int row) {
        DynamicProperty entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        return getEntryRowEntity(entry.getName(), row < 0 ? getEntryCurrentRowIndex(entry.getName()) : row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject h = holder(key, row);
        return h == null ? null : h.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject h = holder(key, row);
        if (h == null) {
            return;
        }
        DynamicProperty p = h.getDynamicObjectType().getProperty(key);
        Object newValue = convert(p, value);
        Object oldValue = h.get(key);
        if (same(oldValue, newValue)) {
            return;
        }
        h.set(key, newValue);
        if (init == 0 && p != null) {
            view.fire("propertyChanged", pl -> pl.propertyChanged(
                    new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(oldValue, newValue)})));
        }
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    private static Object convert(DynamicProperty p, Object value) {
        if (p == null) {
            return value;
        }
        if (p.isRef()) {
            if (value instanceof DynamicObject && p.getRefEntity().equals(((DynamicObject) value).getDynamicObjectType().getName())) {
                return value;
            }
            return Store.isEmptyId(value) ? null : Store.loadObject(p.getRefEntity(), Store.toLong(value));
        }
        if (p.isMulti()) {
            return MulBasedataDynamicObjectCollection.of(p.getRefEntity(), value);
        }
        return Store.convert(p.getKind(), value instanceof String && ((String) value).isEmpty() && !"text".equals(p.getKind()) ? null : value);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return a != null && b != null && Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof MulBasedataDynamicObjectCollection && b instanceof MulBasedataDynamicObjectCollection) {
            return Store.copy(wrap(a)).values().equals(Store.copy(wrap(b)).values());
        }
        return Objects.equals(a, b);
    }

    private static DynamicObject wrap(Object v) {
        DynamicObject o = new DynamicObject(new MainEntityType(""));
        o.set("v", v);
        return o;
    }

    /** A header entry's rows, or a sub-entry's rows under the current row of its parent entry. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (type.getProperty(entryKey) != null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicProperty parent = type.findEntryOf(entryKey);
        DynamicObject row = parent == null ? null : getEntryRowEntity(parent.getName(), getEntryCurrentRowIndex(parent.getName()));
        return row == null ? new DynamicObjectCollection() : row.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int startRowIndex, int endRowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int from = Math.max(0, Math.min(startRowIndex, rows.size()));
        return rows.subList(from, Math.max(from, Math.min(endRowIndex, rows.size()))).toArray(new DynamicObject[0]);
    }

    /** Host entry rows carry seq 1, 2, ... */
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /**
     * No afterAddRow event reaches the form's plugins here, unlike on the host.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicProperty p = type.getProperty(entryKey);
        DynamicObjectType rowType = p != null && p.isEntry() ? p.getEntryType() : rows.getDynamicObjectType();
        rows.add(new DynamicObject(rowType));
        renumber(rows);
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /**
     * No row-delete event reaches the form's plugins here, unlike on the host.
     */
    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            renumber(rows);
            setEntryCurrentRowIndex(entryKey, Math.min(row, rows.size() - 1));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        return r == null ? (getEntryEntity(entryKey).isEmpty() ? -1 : 0) : r;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /**
     * A no-op here, so nothing tracks unsaved changes; on the host this sets the model's changed
     * flag that the close check reads.
     */
    @Override
    public void setDataChanged(boolean changed) {
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    /**
     * A no-op here; the host writes the model back to its page cache.
     */
    @Override
    public void updateCache() {
    }
}
