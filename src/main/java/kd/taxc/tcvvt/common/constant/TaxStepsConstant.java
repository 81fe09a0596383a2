/*
 * Lists the pages of the report preparation wizard, in order, with how each page is opened.
 */
package kd.taxc.tcvvt.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.taxc.tcvvt.common.enums.DeclarePageType;

/**
 * 财务报表编制的步骤页面
 */
public class TaxStepsConstant {

    /**
     * 第一步：选择报送表单（tcvvt_message）
     */
    public static final String STEP_MESSAGE = "tcvvt_message";

    /**
     * 第二步：申报表展示
     */
    public static final String STEP_DECLARE_SHOW = "tcvvt_declare_show";

    public static Map<String, DeclarePageType> getTcvvtReport() {
        // A LinkedHashMap keeps step "1" before step "2" when callers iterate over the steps. A
        // new map is built on every call.
        Map<String, DeclarePageType> map = new LinkedHashMap<>(4);
        map.put("1", new DeclarePageType(STEP_MESSAGE, "Bill"));
        map.put("2", new DeclarePageType(STEP_DECLARE_SHOW, "Form"));
        return map;
    }
}
