// Stand-in for the host platform's JSON serialization (not rebuilt): hands on to fastjson, keeping the order of keys.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String s, Class<T> type) {
        if (type == java.util.Map.class) {
            return type.cast(JSON.parseObject(s, com.alibaba.fastjson.parser.Feature.OrderedField));
        }
        return JSON.parseObject(s, type);
    }

    public static <T> List<T> fromJsonStringToList(String s, Class<T> type) {
        return JSON.parseArray(s, type);
    }
}
