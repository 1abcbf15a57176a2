/*
 * Provides manufacturing helpers: a comma-separated field list built from entity metadata,
 * null-tolerant checks and getters, and BigDecimal arithmetic that treats a null operand as zero.
 */
package kd.mmc.fmm.common.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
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
		// Header fields appear by bare name and fields of the chosen entry as "entryKey.field", in
		// metadata order. Other entries are left out; with entryKey null no entry field is
		// included.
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
		// A string of only spaces counts as empty here, unlike a plain isEmpty check.
		return str == null || str.trim().isEmpty();
	}

	public static boolean isEmptyList(List<?> list) {
		return list == null || list.isEmpty();
	}

	public static boolean isEmptySet(Set<?> set) {
		return set == null || set.isEmpty();
	}

	public static String getDynamicObjectStringData(DynamicObject obj, String key) {
		return obj == null ? null : obj.getString(key);
	}

	/** 取模型中基础资料字段的值 */
	public static DynamicObject getDataModelDynamicObjectData(IDataModel dm, String key, int row) {
		// The cast throws ClassCastException if the field holds something other than a
		// DynamicObject; a null value passes through as null.
		return (DynamicObject) dm.getValue(key, row);
	}

	public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
		return obj == null ? null : obj.getDynamicObject(key);
	}

	/** 表头字段的文本值，未录入时为空 */
	public static String getDataModelStringData(IDataModel model, String key) {
		Object value = model == null ? null : model.getValue(key);
		return value == null ? null : value.toString();
	}

	public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
		// Null operands become zero, so multiply(null, 5) gives 0 rather than failing.
		return nvl(a).multiply(nvl(b));
	}

	/** a/b，除不尽时保留34位有效数字 */
	public static BigDecimal divide(BigDecimal a, BigDecimal b) {
		// Because null becomes zero, a null or zero divisor still throws ArithmeticException; 1/3
		// gives 0.333… with 34 significant digits under DECIMAL128.
		return nvl(a).divide(nvl(b), MathContext.DECIMAL128);
	}

	/** a*b/c */
	public static BigDecimal multiplyAndDivide(BigDecimal a, BigDecimal b, BigDecimal c) {
		return divide(multiply(a, b), c);
	}

	public static int[] SetToInt(Set<Integer> set) {
		// The result is sorted ascending, e.g. {3, 1, 2} gives [1, 2, 3].
		return set.stream().mapToInt(Integer::intValue).sorted().toArray();
	}

	private static BigDecimal nvl(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
