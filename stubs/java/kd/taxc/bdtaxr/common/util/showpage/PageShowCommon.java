// Stand-in for the shared tax library's page opener, written from its callers.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

public class PageShowCommon {
    /** Opens the form with the custom params. */
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> params, IFormPlugin plugin) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        show(p, showType, view, params);
    }

    /** Opens the list of the bill form with the custom params. */
    public static void showBillList(ShowType showType, String billFormId, IFormView view, Map<String, Object> params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.setFormId(billFormId);
        show(p, showType, view, params);
    }

    private static void show(FormShowParameter p, ShowType showType, IFormView view, Map<String, Object> params) {
        p.getOpenStyle().setShowType(showType);
        p.setCustomParams(params);
        view.showForm(p);
    }
}
