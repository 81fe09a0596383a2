// Stand-in for the shared tax library's step-header helper, written from its callers: it records the style of each step.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class DeclareStepsUtils {

    /** Styles the headers status1..statusN: the current step, the steps reached (up to status) and the rest. */
    public static void resetSteps(int total, String focus, String status, IFormView view) {
        int reached = status == null ? 0 : Integer.parseInt(status);
        for (int step = 1; step <= total; step++) {
            Map<String, Object> props = new HashMap<>(2);
            props.put("step", String.valueOf(step).equals(focus) ? "current" : step <= reached ? "reached" : "todo");
            view.updateControlMetadata("status" + step, props);
        }
    }
}
