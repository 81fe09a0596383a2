// Stand-in for the shared tax library's tax constants (names of the period kinds), written from its callers.
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class TaxConstant {
    public static Map<String, String> getTaxLimitNameMap() {
        Map<String, String> map = new HashMap<>(4);
        map.put("month", ResManager.loadKDString("整月", "TaxConstant_0", "taxc-bdtaxr"));
        map.put("season", ResManager.loadKDString("整季度", "TaxConstant_1", "taxc-bdtaxr"));
        map.put("halfyear", ResManager.loadKDString("整半年度", "TaxConstant_2", "taxc-bdtaxr"));
        map.put("year", ResManager.loadKDString("整年", "TaxConstant_3", "taxc-bdtaxr"));
        return map;
    }
}
