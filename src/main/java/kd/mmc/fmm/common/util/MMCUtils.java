package kd.mmc.fmm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 制造公共工具
 */
public class MMCUtils {

    private MMCUtils() {
    }

    /**
     * 取模型中基础资料字段的值
     */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel dm, String key, int row) {
        return (DynamicObject) dm.getValue(key, row);
    }

    /**
     * 取对象中基础资料字段的值，对象为空时返回空
     */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDynamicObject(key);
    }

    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }
}
