// Stand-in for the host's serialization helper, on fastjson (a query filter travels as its JSON).
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return o instanceof QFilter ? ((QFilter) o).toSerializedString()
                : JSON.toJSONString(o instanceof DynamicObject ? ((DynamicObject) o).values() : o);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String s, Class<T> cls) {
        if (s == null) {
            return null;
        }
        return cls == QFilter.class ? (T) QFilter.fromJson(JSON.parseObject(s)) : JSON.parseObject(s, cls);
    }

    public static <T> List<T> fromJsonStringToList(String s, Class<T> cls) {
        return JSON.parseArray(s, cls);
    }
}
