// Stand-in for the shared tax library's one-key generation engine: it makes the period's draft (tctb_draft_main),
// written from its callers.
package kd.taxc.bdtaxr.common.onekeygenerate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class EngineHandler {
    private final String templateType;

    public EngineHandler(String templateType) {
        this.templateType = templateType;
    }

    /** The org needs a tax main record and the period must be whole. */
    public void validate(EngineModel model) {
        if (!QueryServiceHelper.exists("tctb_tax_main", new QFilter[] {new QFilter("orgid", "=", Long.valueOf(model.getOrgId()))})) {
            throw new KDBizException(new ErrorCode("onekeygenerate", ResManager.loadKDString("组织没有纳税主体信息，无法生成底稿。", "EngineHandler_0", "taxc-bdtaxr")));
        }
        if (DateUtils.getTaxLimit(DateUtils.stringToDate(model.getSkssqq()), DateUtils.stringToDate(model.getSkssqz())) == null) {
            throw new KDBizException(new ErrorCode("onekeygenerate", ResManager.loadKDString("所属税期不是完整的期间，无法生成底稿。", "EngineHandler_1", "taxc-bdtaxr")));
        }
    }

    /** Replaces the draft of the period and purpose with a new one in status A. */
    public void execute(EngineModel model) {
        String purpose = model.getPageCache() != null && model.getPageCache().get("draftpurpose") != null
            ? model.getPageCache().get("draftpurpose") : "nssb";
        String draftType = TemplateEnum.getEnumByDeclareType(templateType).getDraftType();
        StatusUtils.delete(draftType, model.getOrgId(), model.getSkssqq(), model.getSkssqz(), purpose);
        DynamicObject draft = BusinessDataServiceHelper.newDynamicObject("tctb_draft_main");
        draft.set("org", Long.valueOf(model.getOrgId()));
        draft.set("templatetype", draftType);
        draft.set("type", templateType);
        draft.set("startdate", DateUtils.stringToDate(model.getSkssqq()));
        draft.set("enddate", DateUtils.stringToDate(model.getSkssqz()));
        draft.set("draftpurpose", purpose);
        draft.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {draft});
        draft.set("billno", "DG" + draft.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {draft});
    }

    /** Shows the reason and offers the draft page (callback "handle_onekey_generate_exception"). */
    public void handleException(KDBizException ex, IFormView view, IFormPlugin plugin) {
        view.showConfirm(String.format(ResManager.loadKDString("%s是否前往底稿页面处理？", "EngineHandler_2", "taxc-bdtaxr"), ex.getMessage()),
            MessageBoxOptions.YesNo, new ConfirmCallBackListener("handle_onekey_generate_exception", plugin));
    }
}
