/*
 * Maps each financial report template code, FR0001 through FR0011, to its localized display name.
 * The names are loaded from the taxc-tcvvt resources.
 */
package kd.taxc.tcvvt.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 财务报表模板类型及名称
 */
public class TemplateTypeConstant {

    public static Map<String, String> getMap() {
        // A new map is built on every call, so names are loaded in the language current at that
        // moment, and callers may change their copy.
        Map<String, String> map = new HashMap<>(16);
        // Resource keys run from TemplateTypeConstant_0 upward, one below the code's number; for
        // example, FR0011 uses TemplateTypeConstant_10.
        map.put("FR0001", ResManager.loadKDString("一般企业财务报表（未执行新准则）", "TemplateTypeConstant_0", "taxc-tcvvt", new Object[0]));
        map.put("FR0002", ResManager.loadKDString("一般企业财务报表（已执行新准则）", "TemplateTypeConstant_1", "taxc-tcvvt", new Object[0]));
        map.put("FR0003", ResManager.loadKDString("小企业会计准则财务报表", "TemplateTypeConstant_2", "taxc-tcvvt", new Object[0]));
        map.put("FR0004", ResManager.loadKDString("企业会计制度财务报表", "TemplateTypeConstant_3", "taxc-tcvvt", new Object[0]));
        map.put("FR0005", ResManager.loadKDString("一般企业财务报表（已执行新准则，特定地区）", "TemplateTypeConstant_4", "taxc-tcvvt", new Object[0]));
        map.put("FR0006", ResManager.loadKDString("一般企业财务报表（未执行新准则，零申报）", "TemplateTypeConstant_5", "taxc-tcvvt", new Object[0]));
        map.put("FR0007", ResManager.loadKDString("一般企业财务报表（已执行新准则，零申报）", "TemplateTypeConstant_6", "taxc-tcvvt", new Object[0]));
        map.put("FR0008", ResManager.loadKDString("小企业会计准则财务报表（零申报）", "TemplateTypeConstant_7", "taxc-tcvvt", new Object[0]));
        map.put("FR0009", ResManager.loadKDString("企业会计制度财务报表（零申报）", "TemplateTypeConstant_8", "taxc-tcvvt", new Object[0]));
        map.put("FR0010", ResManager.loadKDString("一般企业财务报表（已执行新准则，特定地区，零申报）", "TemplateTypeConstant_9", "taxc-tcvvt", new Object[0]));
        map.put("FR0011", ResManager.loadKDString("银行企业财务报表", "TemplateTypeConstant_10", "taxc-tcvvt", new Object[0]));
        return map;
    }
}
