// Stand-in for the host's query helper: flat rows from the in-memory store. A reference gives its
// id; "a.b as c" gives the key c; entry fields give one row per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String[]> cols = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            String[] pa = f.trim().split("(?i)\\s+as\\s+");
            if (!pa[0].isEmpty()) {
                cols.add(new String[] {pa[0].trim(), pa.length > 1 ? pa[1].trim() : pa[0].trim()});
            }
        }
        List<String> paths = new ArrayList<>();
        cols.forEach(c -> paths.add(c[0]));
        List<Store.Ctx> ctxs = Store.select(entityName, filters, paths);
        sort(ctxs, orderBys);
        MainEntityType type = new MainEntityType(entityName);
        for (String[] c : cols) {
            type.addProperty(new DynamicProperty(c[1], "text", null, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        // Only a lone count(...) column is aggregated here; any other aggregate, or a count beside
        // other columns, is read as a plain field path.
        if (cols.size() == 1 && cols.get(0)[0].matches("(?i)count\\(.*\\)")) {
            // an aggregate select ("count(id) as total"): one row with the count
            result.addNew().set(cols.get(0)[1], (long) ctxs.size());
            return result;
        }
        for (Store.Ctx ctx : ctxs) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(type);
            for (String[] c : cols) {
                row.set(c[1], ctx.value(c[0]));
            }
            result.add(row);
        }
        return result;
    }

    /** Orders the rows by "field [asc|desc], ...". */
    public static void sort(List<Store.Ctx> ctxs, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<Store.Ctx> cmp = null;
        for (String o : orderBys.split(",")) {
            String[] pa = o.trim().split("\\s+");
            boolean desc = pa.length > 1 && "desc".equalsIgnoreCase(pa[1]);
            Comparator<Store.Ctx> c = (x, y) -> {
                Object a = x.value(pa[0]);
                Object b = y.value(pa[0]);
                Integer r = a == null ? (b == null ? 0 : -1) : b == null ? 1 : Store.compare(a, b);
                return r == null ? 0 : r;
            };
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        ctxs.sort(cmp);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.select(entityName, filters, new ArrayList<>()).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.loadObject(entityName, pk) != null;
    }
}
