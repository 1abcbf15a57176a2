/*
 * Copies one data object onto another for each destination property that the source type also
 * declares and that is not excluded. It recurses into entries so that the destination rows are
 * rebuilt, one per source row.
 */
package kd.mmc.fmm.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * 工程变更公共处理
 */
public class EcoCommonHelper {
    private EcoCommonHelper() {
    }

    /**
     * 把源数据中与目标同名的属性复制到目标（子分录逐行复制），排除指定的属性
     */
    public static void putAllProperties(DynamicObject src, DynamicObject dest, Set<String> excludedProps) {
        for (IDataEntityProperty prop : dest.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            if (excludedProps.contains(name) || !src.getDynamicObjectType().hasProperty(name)) {
                continue;
            }
            if (prop instanceof EntryProp) {
                DynamicObjectCollection destRows = dest.getDynamicObjectCollection(name);
                // Clearing first makes the destination entry mirror the source: with 3 source rows
                // the result has 3 rows, whatever it held before. The same exclusion set also
                // applies inside each row.
                destRows.clear();
                for (DynamicObject srcRow : src.getDynamicObjectCollection(name)) {
                    putAllProperties(srcRow, destRows.addNew(), excludedProps);
                }
            } else {
                dest.set(name, src.get(name));
            }
        }
    }
}
