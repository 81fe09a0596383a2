// Stand-in for the host's list set-filter event: the filters the list will query with. The merged
// filters are the same list (the list adds no fixed filters here).
package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
    private final List<QFilter> qFilters;

    public SetFilterEvent(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getMergeQFilters() {
        return qFilters;
    }
}
