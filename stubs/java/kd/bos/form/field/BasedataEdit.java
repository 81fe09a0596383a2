// Stand-in for the host's reference field editor: its picker listeners hear the runner's "f7" line.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private boolean mustInput;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** Opening the picker: the listeners hear it and may set filters or cancel. */
    public BeforeF7SelectEvent openF7(IDataEntityProperty property, int row) {
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, property, row);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
        return evt;
    }

    @Override
    public String describe() {
        return key + " = " + kd.bos.stub.Runner.format(view.getModel().getValue(key)) + (mustInput ? " (must input)" : "");
    }
}
