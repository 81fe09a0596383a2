// Stand-in for the host's after-picker event: the rows picked (the runner's "pick" line picks one).
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRowCollection rows = new ListSelectedRowCollection();

    public AfterF7SelectEvent(Object source, Object pk) {
        super(source);
        rows.add(new ListSelectedRow(pk));
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }
}
