/*
 * Parses a JSON string into an instance of the given class through fastjson's JSON.parseObject.
 */
package kd.taxc.tcvvt.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON 工具
 */
public class JsonUtil {

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
