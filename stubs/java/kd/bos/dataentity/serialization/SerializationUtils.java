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

    /** Java serialization as base64 text (page cache, job parameters). */
    public static String serializeToBase64(Object o) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String s) {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(s)))) {
            return (T) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> List<T> fromJsonStringToList(String s, Class<T> cls) {
        return JSON.parseArray(s, cls);
    }
}
