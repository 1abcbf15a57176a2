/*
 * Pairs each material attribute code with a default display name and a resource key, which getName
 * uses to return the localized name.
 */
package kd.mmc.fmm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 物料属性
 */
public enum MaterialAttrEnum {
	VIRTUAL("10020", "虚拟", "MaterialAttrEnum_0"),
	SELFMADE("10030", "自制", "MaterialAttrEnum_1"),
	PURCHASE("10040", "外购", "MaterialAttrEnum_2"),
	OUTSOURCE("10050", "委外", "MaterialAttrEnum_3");

	private final String value;
	private final String name;
	private final String resId;

	MaterialAttrEnum(String value, String name, String resId) {
		this.value = value;
		this.name = name;
		this.resId = resId;
	}

	/**
	 * 物料属性编码对应的名称
	 */
	public static String getName(String value) {
		// Linear scan over the four constants; an unknown or null code gives an empty string,
		// since equals(null) is false.
		for (MaterialAttrEnum attr : values()) {
			if (attr.value.equals(value)) {
				return ResManager.loadKDString(attr.name, attr.resId, "mmc-fmm-common", new Object[0]);
			}
		}
		return "";
	}
}
