// Stand-in for the host's list plug-in base: the filter-panel search and set-filter events.
package kd.bos.list.plugin;

import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.filter.ControlFilters;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    private ControlFilters controlFilters = new ControlFilters();

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public void setControlFilters(ControlFilters controlFilters) {
        this.controlFilters = controlFilters;
    }
}
