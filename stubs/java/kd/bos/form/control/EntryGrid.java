// Stand-in for the host's entry grid: the selected rows, and the listeners that hear a selection.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows;
        if (rows.length > 0 && view != null) {
            view.getModel().setEntryCurrentRowIndex(key, focusRow);
        }
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        if (!selectRowsListeners.contains(listener)) {
            selectRowsListeners.add(listener);
        }
    }

    /** A user's selection of rows (0-based): the rows become selected and the listeners hear it. */
    @Override
    public void select(List<String> items) {
        List<Integer> rows = new ArrayList<>();
        items.forEach(i -> rows.add(Integer.valueOf(i)));
        List<Integer> old = new ArrayList<>();
        java.util.Arrays.stream(selectRows).forEach(old::add);
        selectRows(rows.stream().mapToInt(Integer::intValue).toArray(), rows.isEmpty() ? -1 : rows.get(0));
        selectRowsChanged(rows, old);
    }

    /** The listeners hear a selection change (new and old rows). */
    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(new SelectRowsEvent(this, newRows, oldRows));
        }
    }

    /** The grid's state: its focus row is the model's current row of the entry. */
    public EntryState getEntryState() {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(key));
    }

    /** The rows the grid shows: the model's rows of the entry. */
    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    public static class EntryState {
        private final int focusRow;

        EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }

    public static class EntryData {
        private final kd.bos.dataentity.entity.DynamicObject[] rows;

        EntryData(kd.bos.dataentity.entity.DynamicObject[] rows) {
            this.rows = rows;
        }

        public kd.bos.dataentity.entity.DynamicObject[] getDataEntitys() {
            return rows;
        }
    }

    @Override
    public String describe() {
        return key + " selected rows " + java.util.Arrays.toString(selectRows);
    }
}
