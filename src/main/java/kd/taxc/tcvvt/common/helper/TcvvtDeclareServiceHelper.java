/*
 * Clears and computes declare form data. resetBySbbId deletes each sheet table's rows for the
 * form. queryData fills every fetch-formula cell from the business map, defaulting to 0.00. When
 * the form is initialized, it overlays the tax bureau's prefill stored by
 * TcvvtInitReportDataBusinessImpl. The response also returns org, period and template type.
 */
package kd.taxc.tcvvt.common.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.tcvvt.common.constant.DeclareConstant;

/**
 * 财务报表申报表数据
 */
public class TcvvtDeclareServiceHelper {

    /**
     * 清除申报表已保存的单元格数据（申报表 sheettables 所列各表中该申报表的行）
     */
    public static void resetBySbbId(DeclareRequestModel model) {
        // The list of sheet tables is read from the form's main record. A missing record or an
        // empty list means nothing is deleted.
        DynamicObject main = QueryServiceHelper.queryOne(DeclareConstant.ENTITY_MAIN, "sheettables", new QFilter[]{new QFilter("id", "=", model.getId())});
        String tables = main == null ? null : main.getString("sheettables");
        // The names are split on commas with no trimming, so "a, b" would produce a table name
        // with a leading space.
        for (String table : tables == null || tables.isEmpty() ? new String[0] : tables.split(",")) {
            DeleteServiceHelper.delete(table, new QFilter[]{new QFilter(DeclareConstant.FIELD_SBBID, "=", model.getId())});
        }
    }

    /**
     * 计算申报表数据：取数公式（{P...}）的单元格取业务参数中的金额，缺省为 0.00；
     * 初始化时以税局预填的中间表数据覆盖
     */
    public static DeclareResponseModel queryData(DeclareRequestModel model) {
        // A null business map is replaced with an empty one, so every cell then gets 0.00.
        Map<String, String> businessMap = model.getBusinessMap() == null ? new HashMap<>() : model.getBusinessMap();
        Map<String, String> data = new LinkedHashMap<>();
        // Results are sorted by formulakey, and the LinkedHashMap keeps cells in that order.
        for (DynamicObject formula : QueryServiceHelper.query("bdtaxr_formula_edit", "formulakey", new QFilter[]{
            new QFilter("taxtype", "=", model.getTemplateType()), new QFilter("formula", "like", "%{P%"),
            new QFilter("formulatype", "=", "1")}, "formulakey")) {
            String key = formula.getString("formulakey");
            // A cell with no business value gets "0.00".
            data.put(key, businessMap.getOrDefault(key, "0.00"));
        }
        // The overlay needs isInit equal to "1" and a middlesbbid; with either missing, computed
        // values stand.
        if ("1".equals(businessMap.get("isInit")) && businessMap.get("middlesbbid") != null) {
            DynamicObject bureau = BusinessDataServiceHelper.loadSingle(businessMap.get("middlesbbid"), "tcvvt_finance_bureau_data");
            if (bureau != null && bureau.getString("declaredata") != null) {
                // Prefill values replace computed ones and can add keys that have no formula. Each
                // value is stored through String.valueOf, so a null value becomes "null".
                Map<String, Object> prefill = SerializationUtils.fromJsonString(bureau.getString("declaredata"), Map.class);
                prefill.forEach((k, v) -> data.put(k, String.valueOf(v)));
            }
        }
        DeclareResponseModel response = new DeclareResponseModel();
        response.setData(data);
        // The same org, period and template type as the request are returned in paramMap.
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put(DeclareConstant.PARAM_ORG, model.getOrgId());
        paramMap.put(DeclareConstant.PARAM_SKSSQQ, model.getSkssqq());
        paramMap.put(DeclareConstant.PARAM_SKSSQZ, model.getSkssqz());
        paramMap.put(DeclareConstant.PARAM_TEMPLATE_TYPE, model.getTemplateType());
        response.setParamMap(paramMap);
        return response;
    }
}
