/*
 * Forwards a declare request from its own show parameters to the shared declare form, which it
 * opens embedded in the flexpanelap container. The request JSON is parsed into DeclareRequestModel
 * and serialized again under declareRequest, while optional declareData is passed unchanged. The
 * nested map travels as the single declarePageCache parameter.
 */
package kd.taxc.tcvvt.formplugin.declare;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.tcvvt.common.constant.DeclareConstant;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 打开申报界面
 *
 */
public class DeclareShowPlugin extends AbstractFormPlugin {

    /**
     * 在创建新的数据之后发生。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> customs = new HashMap<>();
        FormShowParameter param = new FormShowParameter();
        DeclareRequestModel requestModel = SerializationUtils.fromJsonString((String) customParams.get(DeclareConstant.DECLARE_REQUEST_DATA), DeclareRequestModel.class);

        // 传输申报请求模型
        customs.put("declareRequest", SerializationUtils.toJsonString(requestModel));

        if (!ObjectUtils.isEmpty(customParams.get("declareData"))) {
            // 传输申报请求参数
            customs.put("declareData", customParams.get("declareData"));
        }

        param.setCustomParam("declarePageCache", customs);
        param.setFormId(DeclareConstant.BDTAXR_DECLARE);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("flexpanelap");
        // The child page id is stored in the parent view's page cache under declarepageid before
        // the form is shown, so the parent can later find the embedded declare page.
        String pageid = param.getPageId();
        IPageCache parentCache = this.getView().getParentView().getService(IPageCache.class);
        parentCache.put("declarepageid", pageid);
        this.getView().showForm(param);

        // 刷新界面
        this.getView().updateView();
    }
}
