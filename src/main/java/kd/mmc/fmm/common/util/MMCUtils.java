package kd.mmc.fmm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 制造公共工具
 */
public final class MMCUtils {

	private MMCUtils() {
	}

	/**
	 * 实体的全部表头字段，加上一个单据体的全部字段，逗号分隔
	 */
	public static String getAllFields(String entityNumber, String entryKey) {
		List<String> fields = new ArrayList<>();
		for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
			if (!(property instanceof EntryProp)) {
				fields.add(property.getName());
			} else if (property.getName().equals(entryKey)) {
				for (IDataEntityProperty entryProperty : ((EntryProp) property).getItemType().getProperties()) {
					fields.add(entryKey + "." + entryProperty.getName());
				}
			}
		}
		return String.join(",", fields);
	}

	public static boolean isEmptyString(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static String getDynamicObjectStringData(DynamicObject obj, String key) {
		return obj == null ? null : obj.getString(key);
	}
}
