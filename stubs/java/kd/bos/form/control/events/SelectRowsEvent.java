// Stand-in for the host's selected-rows event.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class SelectRowsEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Integer> newRows;
    private List<Integer> oldRows = java.util.Collections.emptyList();

    public SelectRowsEvent(Object source, List<Integer> newRows) {
        super(source);
        this.newRows = newRows;
    }

    public SelectRowsEvent(Object source, List<Integer> newRows, List<Integer> oldRows) {
        this(source, newRows);
        this.oldRows = oldRows;
    }

    public List<Integer> getOldRows() {
        return oldRows;
    }

    public List<Integer> getNewRows() {
        return newRows;
    }
}
