// Stand-in for the host's query filter, evaluated in memory. and/or change the receiver and
// return it; the nested conditions are applied left to right.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private String cp;
    private Object value;
    /** Each nest: "and" or "or", and the filter. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    /** Full-text match of any value in any field: the ftlike filters joined by or. */
    public static QFilter ftlikeMultiValue(String[] values, String[] fields) {
        QFilter f = null;
        for (String field : fields) {
            for (String v : values) {
                f = f == null ? new QFilter(field, "ftlike", v) : f.or(field, "ftlike", v);
            }
        }
        return f;
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new Object[] {"and", f});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new Object[] {"or", f});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean all) {
        List<QFilterNest> list = new ArrayList<>();
        for (Object[] n : nests) {
            list.add(new QFilterNest((QFilter) n[1]));
        }
        return list;
    }

    /** A nested condition: its filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final QFilter filter;

        public QFilterNest(QFilter filter) {
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** Every property this filter and its nests read. */
    public List<String> properties() {
        List<String> list = new ArrayList<>();
        list.add(property);
        for (Object[] n : nests) {
            list.addAll(((QFilter) n[1]).properties());
        }
        return list;
    }

    /** Evaluates the filter on a row whose values the function gives by path. */
    public boolean test(Function<String, Object> row) {
        boolean r = compare(row.apply(property));
        for (Object[] n : nests) {
            boolean b = ((QFilter) n[1]).test(row);
            r = "and".equals(n[0]) ? r && b : r || b;
        }
        return r;
    }

    private boolean compare(Object left) {
        if (left instanceof Collection && !QCP.is_null.equals(cp) && !QCP.is_notnull.equals(cp)) {
            boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp);
            for (Object item : (Collection<?>) left) {
                if (compare(item) != negative) {
                    return !negative;
                }
            }
            return negative;
        }
        switch (cp) {
            case "=":
                return eq(left, value);
            case "!=":
            case "<>":
                return !eq(left, value);
            case ">":
                return order(left) > 0;
            case ">=":
                return order(left) >= 0 && order(left) != Integer.MIN_VALUE;
            case "<":
                return order(left) < 0 && order(left) != Integer.MIN_VALUE;
            case "<=":
                return order(left) <= 0 && order(left) != Integer.MIN_VALUE;
            case "in":
                return in(left);
            case "not in":
                return !in(left);
            case "like":
                return left != null && left.toString().matches(pattern(String.valueOf(value)));
            case "ftlike":
                return left != null && left.toString().contains(String.valueOf(value).replace("%", ""));
            case "is null":
                return Store.isBlank(left);
            case "is not null":
                return !Store.isBlank(left);
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private int order(Object left) {
        Integer c = Store.compare(left, value);
        return c == null ? Integer.MIN_VALUE : c;
    }

    private static boolean eq(Object a, Object b) {
        if (Store.isBlank(a) || Store.isBlank(b)) {
            return Store.isEmptyId(a) && Store.isEmptyId(b);
        }
        Integer c = Store.compare(a, b);
        return c != null && c == 0;
    }

    private boolean in(Object left) {
        for (Object v : values(value)) {
            if (eq(left, v)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> values(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            List<Long> list = new ArrayList<>();
            for (long l : (long[]) v) {
                list.add(l);
            }
            return list;
        }
        return v == null ? Collections.emptyList() : Collections.singletonList(v);
    }

    private static String pattern(String like) {
        StringBuilder sb = new StringBuilder("(?s)");
        for (char ch : like.toCharArray()) {
            sb.append(ch == '%' ? ".*" : ch == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return sb.toString();
    }

    /** The filter as JSON, as it travels to a service. */
    public JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("property", property);
        o.put("cp", cp);
        o.put("value", value instanceof Object[] ? Arrays.asList((Object[]) value) : value);
        JSONArray arr = new JSONArray();
        for (Object[] n : nests) {
            JSONObject j = new JSONObject(true);
            j.put("op", n[0]);
            j.put("filter", ((QFilter) n[1]).toJson());
            arr.add(j);
        }
        o.put("nests", arr);
        return o;
    }

    public static QFilter fromJson(JSONObject o) {
        QFilter f = new QFilter(o.getString("property"), o.getString("cp"), o.get("value"));
        JSONArray arr = o.getJSONArray("nests");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            JSONObject n = arr.getJSONObject(i);
            f.nests.add(new Object[] {n.getString("op"), fromJson(n.getJSONObject("filter"))});
        }
        return f;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (value != null) {
            sb.append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value)
                    : value instanceof java.util.Date ? new java.text.SimpleDateFormat("yyyy-MM-dd").format(value) : value);
        }
        for (Object[] n : nests) {
            sb.append(' ').append(((String) n[0]).toUpperCase()).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
