/*
 * Opens a bill list in the given view with the requested show type. Custom parameters and a close
 * callback are attached only when supplied.
 */
package kd.taxc.tcvvt.common.constant;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 打开页面的公共方法
 */
public class PageShowCommon {

    /**
     * 以列表方式打开单据（如服务流程实例），plugin 不为空时接收关闭回调
     */
    public static void showServiceFlowBillList(ShowType showType, String billFormId, IFormView view, Map<String, Object> customParams, IFormPlugin plugin) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        if (plugin != null) {
            // The callback's action id is the bill form id, so the plugin can tell which list was
            // closed.
            parameter.setCloseCallBack(new CloseCallBack(plugin, billFormId));
        }
        view.showForm(parameter);
    }
}
