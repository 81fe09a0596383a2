// Stand-in for the host's multi-select reference value: one row per referred object, kept under
// "fbasedataid" (the object) and "fbasedataid_id" (its id).
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.Collections;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Store;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    /** Builds the value from ids, objects or rows already in this form. */
    public static MulBasedataDynamicObjectCollection of(String refEntity, Object raw) {
        MulBasedataDynamicObjectCollection c = new MulBasedataDynamicObjectCollection();
        Collection<?> items = raw == null ? Collections.emptyList()
                : raw instanceof Collection ? (Collection<?>) raw
                : raw instanceof Object[] ? java.util.Arrays.asList((Object[]) raw) : Collections.singletonList(raw);
        for (Object item : items) {
            Object id = item;
            if (item instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) item;
                id = d.values().containsKey("fbasedataid_id") ? d.values().get("fbasedataid_id") : d.getPkValue();
            }
            DynamicObject row = new DynamicObject(new MainEntityType(refEntity + "_mul"));
            row.set("fbasedataid_id", Store.toLong(id));
            row.set("fbasedataid", Store.loadObject(refEntity, id));
            c.add(row);
        }
        return c;
    }
}
