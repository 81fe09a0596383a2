// Stand-in for the shared tax library's JSON helper, written from its callers.
package kd.taxc.bdtaxr.common.refactor.formula.utils;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class JsonUtils {
    /** JSON object text to a map of strings; blank text gives an empty map. */
    public static Map<String, String> strToMap(String json) {
        Map<String, String> map = new HashMap<>();
        if (json != null && !json.trim().isEmpty()) {
            JSON.parseObject(json).forEach((k, v) -> map.put(k, v == null ? null : String.valueOf(v)));
        }
        return map;
    }
}
