// Stand-in for the host's bill list control: its filter, the selected rows (primary keys as Long)
// and the custom properties set per row.
package kd.bos.list;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private QFilter filter;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final Map<Integer, Map<String, Object>> rowProperties = new LinkedHashMap<>();

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectedRows = rows;
    }

    public void setCustomProperties(String key, int row, Map<String, Object> props) {
        rowProperties.put(row, props);
    }

    /** A user's ticks: the rows with these primary keys become the selection. */
    @Override
    public void select(List<String> items) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        items.forEach(pk -> rows.add(new ListSelectedRow(Long.valueOf(pk))));
        selectedRows = rows;
    }

    @Override
    public String describe() {
        return key + " filter " + filter + " selected " + java.util.Arrays.toString(selectedRows.getPrimaryKeyValues()) + " row properties " + rowProperties;
    }
}
