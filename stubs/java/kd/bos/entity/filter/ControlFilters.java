// Stand-in for the host's list control filters, by field key, in the order they were set.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    /** The values chosen for the field, or null. */
    public List<Object> getFilter(String key) {
        ControlFilter f = filters.get(key);
        return f == null ? null : f.getValue();
    }

    public void setFilter(String key, Object value) {
        filters.computeIfAbsent(key, k -> new ControlFilter()).getValue().add(value);
    }
}
