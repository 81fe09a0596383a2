// Stand-in for the host's filter-panel search: the filter built for each field.
package kd.bos.form.events;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SearchClickEvent {
    private final Map<String, QFilter> filters;

    public SearchClickEvent(Map<String, QFilter> filters) {
        this.filters = filters;
    }

    public QFilter getQFilter(String fieldName) {
        return filters.get(fieldName);
    }
}
