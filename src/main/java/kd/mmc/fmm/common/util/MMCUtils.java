package kd.mmc.fmm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 制造公共工具
 */
public class MMCUtils {

    private MMCUtils() {
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * 取对象中字段的文本值，对象或值为空时返回空
     */
    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        Object value = obj == null ? null : obj.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * 取对象中基础资料字段的值，对象为空时返回空
     */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDynamicObject(key);
    }
}
