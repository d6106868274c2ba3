/*
 * In this stub fastjson writes a data object as its values, referenced objects as their pks.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in of the Cosmic platform: JSON with fastjson; a data object is written as its values. */
public class SerializationUtils {
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class, (serializer, object, fieldName, fieldType, features) -> {
            java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
            for (java.util.Map.Entry<String, Object> value : ((DynamicObject) object).getValues().entrySet()) {
                values.put(value.getKey(), DynamicObject.pkOf(value.getValue()));
            }
            serializer.write(values);
        });
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object, CONFIG);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }
}
