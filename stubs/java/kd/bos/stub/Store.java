// Part of the host stand-in: the in-memory data store. Rows are kept per entity as data objects;
// a reference holds the referred row's id. Loaded from JSON data files
// ({"entity": [ {row}, ... ], ...}), changed by the save and delete helpers.
package kd.bos.stub;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Store {
    /**
     * Every entity's rows are held only in this static in-memory map, unlike a database-backed
     * store: nothing survives the process, and clear() drops every entity at once.
     */
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000L);

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static void loadFile(String path) throws java.io.IOException {
        load(JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
    }

    /** Adds the rows of {"entity": [ {row}, ... ]} to the store. */
    public static synchronized void load(JSONObject data) {
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject o = toObject(Definitions.type(entity), rows.getJSONObject(i));
                table(entity).put(toLong(o.getPkValue()), o);
            }
        }
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static DynamicObject toObject(DynamicObjectType type, JSONObject row) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            DynamicProperty p = type.getProperty(key);
            if (p != null && p.isEntry()) {
                DynamicObjectCollection rows = new DynamicObjectCollection(p.getEntryType());
                JSONArray arr = (JSONArray) v;
                for (int i = 0; arr != null && i < arr.size(); i++) {
                    rows.add(toObject(p.getEntryType(), arr.getJSONObject(i)));
                }
                v = rows;
            } else if (p != null && p.isMulti()) {
                List<Long> ids = new ArrayList<>();
                for (Object id : v instanceof Collection ? (Collection<?>) v : java.util.Collections.singletonList(v)) {
                    ids.add(toLong(id));
                }
                v = ids;
            } else {
                v = convert(p == null ? ("id".equals(key) ? "long" : null) : p.isRef() ? "long" : p.getKind(), v);
            }
            o.set(key, v);
        }
        if (isEmptyId(o.values().get("id"))) {
            o.set("id", newId());
        }
        return o;
    }

    /** Converts a value given as text, number or object to the field kind (null: as it is). */
    public static Object convert(String kind, Object v) {
        if (v == null || kind == null) {
            return v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?") ? toDate((String) v) : v;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        switch (kind) {
            case "long":
                return toLong(v);
            case "int":
                return v.toString().isEmpty() ? 0 : new BigDecimal(v.toString()).intValue();
            case "decimal":
                return v.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString());
            case "boolean":
                return truth(v);
            case "date":
                return v instanceof Date ? v : toDate(v.toString());
            case "text":
                return v instanceof String ? v : v.toString();
            default:
                return v;
        }
    }

    public static boolean isEmptyId(Object v) {
        return v == null || "".equals(v.toString().trim()) || "0".equals(v.toString().trim());
    }

    public static Long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v instanceof Number ? ((Number) v).longValue() : isEmptyId(v) ? 0L : Long.valueOf(v.toString().trim());
    }

    public static Date toDate(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public static long newId() {
        return NEXT_ID.incrementAndGet();
    }

    /** A copy of the stored row, or null. */
    public static synchronized DynamicObject loadObject(String entity, Object id) {
        DynamicObject o = table(entity).get(toLong(id));
        return o == null ? null : copy(o);
    }

    /** The stored rows of an entity (copies). */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            list.add(copy(o));
        }
        return list;
    }

    /** A deep copy in which references are held as ids again. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject o = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof MulBasedataDynamicObjectCollection) {
                List<Long> ids = new ArrayList<>();
                for (DynamicObject r : (MulBasedataDynamicObjectCollection) v) {
                    ids.add(toLong(r.values().get("fbasedataid_id")));
                }
                v = ids;
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection sourceRows = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(sourceRows.getDynamicObjectType());
                for (DynamicObject r : sourceRows) {
                    rows.add(copy(r));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof List) {
                v = new ArrayList<>((List<?>) v);
            }
            o.set(e.getKey(), v);
        }
        return o;
    }

    /** Stores the object (a new id for it and its new entry rows) and returns its id. */
    public static synchronized Object save(DynamicObject o) {
        giveIds(o);
        table(o.getDynamicObjectType().getName()).put(toLong(o.getPkValue()), copy(o));
        return o.getPkValue();
    }

    private static void giveIds(DynamicObject o) {
        if (isEmptyId(o.values().get("id"))) {
            o.set("id", newId());
        }
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                int seq = 1;
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    giveIds(r);
                    if (r.getDynamicObjectType().getProperty("seq") != null || r.values().containsKey("seq")) {
                        r.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(toLong(id)) != null;
    }

    // ----- queries -----

    /** One row of a query: the header object and, for each entry the query touches, one entry row. */
    public static final class Ctx {
        public final DynamicObject head;
        public final Map<String, DynamicObject> rows;

        Ctx(DynamicObject head, Map<String, DynamicObject> rows) {
            this.head = head;
            this.rows = rows;
        }

        public Object value(String path) {
            return Store.value(this, path);
        }
    }

    /** The query rows of an entity that match the filters; the paths name the entries to expand. */
    public static synchronized List<Ctx> select(String entity, QFilter[] filters, Collection<String> paths) {
        DynamicObjectType type = Definitions.type(entity);
        Set<String> entries = new LinkedHashSet<>();
        List<String> all = new ArrayList<>(paths);
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                all.addAll(f.properties());
            }
        }
        for (String p : all) {
            String seg0 = p.split("\\.")[0].trim();
            DynamicProperty prop = type.getProperty(seg0);
            DynamicProperty entry = prop != null && prop.isEntry() ? prop : prop == null ? type.findEntryOf(seg0) : null;
            if (entry != null) {
                entries.add(entry.getName());
            }
        }
        List<Ctx> result = new ArrayList<>();
        for (DynamicObject head : rows(entity)) {
            List<Ctx> ctxs = new ArrayList<>();
            ctxs.add(new Ctx(head, new HashMap<>()));
            for (String e : entries) {
                List<Ctx> next = new ArrayList<>();
                for (Ctx c : ctxs) {
                    DynamicObjectCollection rows = head.getDynamicObjectCollection(e);
                    if (rows.isEmpty()) {
                        next.add(c);
                    }
                    for (DynamicObject r : rows) {
                        Map<String, DynamicObject> m = new HashMap<>(c.rows);
                        m.put(e, r);
                        next.add(new Ctx(head, m));
                    }
                }
                ctxs = next;
            }
            for (Ctx c : ctxs) {
                if (matches(c, filters)) {
                    result.add(c);
                }
            }
        }
        return result;
    }

    public static boolean matches(Ctx c, QFilter[] filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(c::value)) {
                return false;
            }
        }
        return true;
    }

    static Object value(Ctx c, String path) {
        path = path.trim();
        if (path.matches("-?\\d+")) {
            return new BigDecimal(path);
        }
        String[] segs = path.split("\\.");
        DynamicObject current = c.head;
        int i = 0;
        DynamicProperty p = current.getDynamicObjectType().getProperty(segs[0]);
        if (p != null && p.isEntry()) {
            current = c.rows.get(segs[0]);
            i = 1;
            if (segs.length == 1) {
                return null;
            }
        } else if (p == null && current.getDynamicObjectType().findEntryOf(segs[0]) != null) {
            current = c.rows.get(current.getDynamicObjectType().findEntryOf(segs[0]).getName());
        }
        for (; current != null && i < segs.length; i++) {
            Object v = current.get(segs[i]);
            if (v instanceof MulBasedataDynamicObjectCollection) {
                String rest = String.join(".", java.util.Arrays.copyOfRange(segs, i + 1, segs.length)).replaceFirst("^fbasedataid\\.?", "");
                List<Object> list = new ArrayList<>();
                for (DynamicObject r : (MulBasedataDynamicObjectCollection) v) {
                    list.add(rest.isEmpty() ? r.values().get("fbasedataid_id") : flat(r.getDynamicObject("fbasedataid") == null ? null : r.getDynamicObject("fbasedataid").get(rest)));
                }
                return list;
            }
            if (i == segs.length - 1) {
                return flat(v);
            }
            current = v instanceof DynamicObject ? (DynamicObject) v : null;
        }
        return null;
    }

    private static Object flat(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    // ----- comparison, loose as the database is (ids as text or number, booleans as 1/0) -----

    /** Compares two values; null when they cannot be ordered. */
    public static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return compare(flat(a), flat(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = a instanceof Date ? (Date) a : toDate(a.toString());
            Date db = b instanceof Date ? (Date) b : toDate(b.toString());
            return da.compareTo(db);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    /** A boolean value, or true/1 as text. */
    public static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    public static boolean isBlank(Object v) {
        return v == null || "".equals(v.toString().trim()) || v instanceof Collection && ((Collection<?>) v).isEmpty();
    }
}
