// Stand-in for the host's toolbar: the runner's "item" lines reach the form's plug-ins directly.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    public void addItemClickListener(ItemClickListener listener) {
    }
}
