// Stand-in for the shared tax library's declaration operations (submit, unsubmit, audit, unaudit), written from its callers.
package kd.taxc.bdtaxr.common.util;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DeclareUtils {
    /**
     * Runs the operation on the rows (by id) of the entity: submit A to B, unsubmit B to A, audit B to C,
     * unaudit C to A. A row in another status is refused with a message. True when every row moved.
     */
    public static boolean submit(IFormView view, List<Object> pks, String opKey, String entity, boolean async) {
        String from;
        String to;
        String name;
        switch (opKey) {
            case "submit":
                from = "A"; to = "B"; name = ResManager.loadKDString("提交", "DeclareUtils_0", "taxc-bdtaxr");
                break;
            case "unsubmit":
                from = "B"; to = "A"; name = ResManager.loadKDString("撤销提交", "DeclareUtils_1", "taxc-bdtaxr");
                break;
            case "audit":
                from = "B"; to = "C"; name = ResManager.loadKDString("审核", "DeclareUtils_2", "taxc-bdtaxr");
                break;
            case "unaudit":
                from = "C"; to = "A"; name = ResManager.loadKDString("反审核", "DeclareUtils_3", "taxc-bdtaxr");
                break;
            default:
                throw new IllegalArgumentException(opKey);
        }
        for (Object pk : pks) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk.toString()), entity);
            if (row == null || !from.equals(row.getString("billstatus"))) {
                view.showErrorNotification(String.format(ResManager.loadKDString("申报表当前状态不允许%s。", "DeclareUtils_4", "taxc-bdtaxr"), name));
                return false;
            }
            row.set("billstatus", to);
            row.set("modifytime", new Date());
            if ("audit".equals(opKey)) {
                row.set("auditor", RequestContext.get().getCurrUserId());
                row.set("auditdate", new Date());
            }
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
        view.showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "DeclareUtils_5", "taxc-bdtaxr"), name));
        return true;
    }
}
