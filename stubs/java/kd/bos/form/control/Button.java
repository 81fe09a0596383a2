// Stand-in for the host's button: a click is heard by the click listeners, then runs the operation
// the form definition binds to the button ("items": {"button": "opkey"}), as the host does.
package kd.bos.form.control;

import kd.bos.stub.FormView;

public class Button extends Control {
    @Override
    public void click() {
        super.click();
        com.alibaba.fastjson.JSONObject items = view instanceof FormView ? ((FormView) view).getDefinition().getJSONObject("items") : null;
        if (items != null && items.containsKey(key)) {
            view.invokeOperation(items.getString(key));
        }
    }
}
