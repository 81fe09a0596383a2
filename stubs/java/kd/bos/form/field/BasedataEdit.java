// Stand-in for the host's reference field editor: its picker listeners hear the runner's "f7" line.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7Listeners = new ArrayList<>();
    private boolean mustInput;

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        if (!afterF7Listeners.contains(listener)) {
            afterF7Listeners.add(listener);
        }
    }

    /** A row picked in the picker: the field gets it, then the listeners hear it (an exception is shown as an error). */
    public void pickF7(Object pk) {
        view.getModel().setValue(key, pk);
        try {
            for (AfterF7SelectListener l : new ArrayList<>(afterF7Listeners)) {
                l.afterF7Select(new AfterF7SelectEvent(this, pk));
            }
        } catch (RuntimeException e) {
            view.showErrorNotification("afterF7Select: " + e.getMessage());
        }
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Opening the picker: the listeners hear it and may set filters or cancel. */
    public BeforeF7SelectEvent openF7(IDataEntityProperty property) {
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, property);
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
