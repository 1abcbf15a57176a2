/*
 * Looks for another pdm_mftbom record in the same creating organization with the same type,
 * material master, version, auxiliary property, configured code and replacement number. It returns
 * a message naming one such BOM, or an empty string.
 */
package kd.mmc.fmm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM唯一性校验：同一创建组织下，BOM类型、物料、版本、辅助属性、配置号、替代号都相同的BOM只能有一张
 */
public final class BOMUniqueUtil {

	private BOMUniqueUtil() {
	}

	/**
	 * @param bom    要校验的BOM（创建组织为其将属于的组织）
	 * @param opType 操作类型（如 assign）
	 * @return 已存在相同BOM时的错误提示，否则为空串
	 */
	public static String bomUniqueCheck(DynamicObject bom, String opType) {
		DynamicObject material = bom.getDynamicObject("material");
		// A masterid of 0 falls back to the BOM's own key, so the query excludes the BOM itself
		// and every record sharing its master.
		Object masterId = bom.getLong("masterid") == 0L ? bom.getPkValue() : bom.get("masterid");
		// A missing reference, including a missing material, compares as 0, so two BOMs both
		// lacking an auxiliary property count as equal on it.
		QFilter filter = new QFilter("createorg", "=", idOf(bom, "createorg"))
				.and("type", "=", idOf(bom, "type"))
				.and("material.masterid", "=", material == null ? 0L : idOf(material, "masterid"))
				.and("version", "=", idOf(bom, "version"))
				.and("auxproperty", "=", idOf(bom, "auxproperty"))
				.and("configuredcode", "=", idOf(bom, "configuredcode"))
				.and("replaceno", "=", idOf(bom, "replaceno"))
				.and("id", "!=", bom.getPkValue())
				.and("masterid", "!=", masterId);
		DynamicObject same = QueryServiceHelper.queryOne("pdm_mftbom", "number", filter.toArray());
		if (same == null) {
			return "";
		}
		return String.format(ResManager.loadKDString("已存在相同的BOM：%s。", "BOMUniqueUtil_0", "mmc-fmm-common", new Object[0]),
				same.getString("number"));
	}

	private static Object idOf(DynamicObject obj, String key) {
		DynamicObject ref = obj.getDynamicObject(key);
		return ref == null ? 0L : ref.getPkValue();
	}
}
