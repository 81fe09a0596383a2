// Stand-in for the host's list page view: a form view with the control filters of its tree.
package kd.bos.mvc.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.FormView;

public class ListView extends FormView {
    private final ControlFilters controlFilters = new ControlFilters();

    public ListView(FormShowParameter param, FormView parent) {
        super(param, parent);
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }
}
