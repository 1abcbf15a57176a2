/*
 * Maps framework field property classes to display type names. It resolves a name for any property
 * class by walking up its superclass chain until it reaches a listed class.
 */
package kd.industry.model.enums;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

/**
 * 元数据字段属性类型：字段属性类对应的字段类型名称.
 */
public enum MetaDataFieldPropEnum {
	TEXT(TextProp.class, "文本"),
	MULILANGTEXT(MuliLangTextProp.class, "多语言文本"),
	DECIMAL(DecimalProp.class, "小数"),
	INTEGER(IntegerProp.class, "整数"),
	LONG(LongProp.class, "长整数"),
	DATETIME(DateTimeProp.class, "日期"),
	BOOLEAN(BooleanProp.class, "复选框"),
	COMBO(ComboProp.class, "下拉列表"),
	BASEDATA(BasedataProp.class, "基础资料"),
	BILLTYPE(BillTypeProp.class, "单据类型"),
	MULBASEDATA(MulBasedataProp.class, "多选基础资料");

	private final Class<?> propClass;
	private final String name;

	MetaDataFieldPropEnum(Class<?> propClass, String name) {
		this.propClass = propClass;
		this.name = name;
	}

	/**
	 * 字段属性类的类型名称：取本类或最近父类的名称，都没有时取类名.
	 */
	public static String getName(Class<?> propClass) {
		// Walks from the class itself toward Object, so an unlisted subclass gets the name of its
		// nearest listed ancestor. At each level the match is by class identity, tried against
		// every constant.
		for (Class<?> c = propClass; c != null; c = c.getSuperclass()) {
			for (MetaDataFieldPropEnum e : values()) {
				if (e.propClass == c) {
					return e.name;
				}
			}
		}
		// Reached only when no class in the chain is listed. A null argument skips the loop and
		// returns null.
		return propClass == null ? null : propClass.getSimpleName();
	}
}
