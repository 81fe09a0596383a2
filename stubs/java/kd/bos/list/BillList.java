// Stand-in for the host's bill list control. The runner's "filter" line plays a filter-panel search
// (filterContainerSearchClick, then setFilter) and loads the rows of the form's entity that match
// the filters set; "select" selects rows by primary key. A plug-in may also set the list's filter,
// its selected rows and custom properties per row.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

public class BillList extends Control {
    private static final Pattern COND = Pattern.compile("([\\w.]+)(>=|<=|!=|>|<|=)(.*)");
    private final QueryBuilder queryBuilder = new QueryBuilder();
    private final ListSelectedRowCollection allRows = new ListSelectedRowCollection();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private QFilter filter;
    private final Map<Integer, Map<String, Object>> rowProperties = new LinkedHashMap<>();

    public BillList() {
        queryBuilder.setOrderBys("id");
    }

    /** A filter-panel search with conditions "field op value" (op: = != > >= < <=; a, b, c: in). */
    public void filterSearch(List<String> conditions) {
        FormView v = (FormView) view;
        Map<String, QFilter> filters = new LinkedHashMap<>();
        ControlFilters controlFilters = new ControlFilters();
        for (String c : conditions) {
            Matcher m = COND.matcher(c);
            if (!m.matches()) {
                throw new IllegalArgumentException("not a condition: " + c);
            }
            List<Object> values = new ArrayList<>();
            for (String s : m.group(3).split(",")) {
                values.add(s.matches("\\d{4}-\\d{2}-\\d{2}") ? Store.toDate(s) : s.matches("\\d+") ? (Object) Long.valueOf(s) : s);
            }
            QFilter f = values.size() > 1 ? new QFilter(m.group(1), "=".equals(m.group(2)) ? "in" : "not in", values)
                    : new QFilter(m.group(1), m.group(2), values.get(0));
            if (filters.containsKey(m.group(1))) {
                filters.get(m.group(1)).and(f);
            } else {
                filters.put(m.group(1), f);
            }
            values.forEach(x -> controlFilters.setFilter(m.group(1), x));
        }
        int shown = v.messages.size();
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(filters));
        v.fire("filterContainerSearchClick", p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setControlFilters(controlFilters);
                ((AbstractListPlugin) p).filterContainerSearchClick(args);
            }
        });
        if (v.messages.size() > shown && v.messages.get(shown).startsWith("error: filterContainerSearchClick")) {
            return;
        }
        SetFilterEvent e = new SetFilterEvent(new ArrayList<>(filters.values()));
        v.fire("setFilter", p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        queryBuilder.setFilters(e.getQFilters().toArray(new QFilter[0]));
        allRows.clear();
        selectedRows = new ListSelectedRowCollection();
        for (DynamicObject row : QueryServiceHelper.query(v.getEntityId(), "id", queryBuilder.getFilters(), queryBuilder.getOrderBys())) {
            allRows.add(new ListSelectedRow(row.getLong("id")));
        }
        Host.print("[" + v.getFormId() + "] " + describe());
    }

    @Override
    public void select(List<String> items) {
        selectedRows = new ListSelectedRowCollection();
        items.forEach(id -> selectedRows.add(new ListSelectedRow(Long.valueOf(id))));
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectedRows = rows;
    }

    public void setCustomProperties(String key, int row, Map<String, Object> props) {
        rowProperties.put(row, props);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return allRows;
    }

    /** The list's current query (filters after setFilter, order). */
    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    @Override
    public String describe() {
        return key + ": filters " + java.util.Arrays.toString(queryBuilder.getFilters()) + " rows "
                + java.util.Arrays.toString(allRows.getPrimaryKeyValues()) + " selected " + java.util.Arrays.toString(selectedRows.getPrimaryKeyValues())
                + (filter == null ? "" : " filter " + filter) + (rowProperties.isEmpty() ? "" : " row properties " + rowProperties);
    }
}
