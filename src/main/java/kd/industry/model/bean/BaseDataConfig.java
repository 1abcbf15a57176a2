/*
 * Holds one field's configuration as a mutable bean: the field key, whether the field is locked,
 * and whether input is required. The setters store values without any checks.
 */
package kd.industry.model.bean;

/**
 * 一行字段配置：字段标识、是否锁定、是否必录.
 */
public class BaseDataConfig {
	private String fieldtag;
	private boolean islock;
	private boolean mustinputble;

	public String getFieldtag() {
		return fieldtag;
	}

	public void setFieldtag(String fieldtag) {
		this.fieldtag = fieldtag;
	}

	public boolean getIslock() {
		return islock;
	}

	public void setIslock(boolean islock) {
		this.islock = islock;
	}

	public boolean getMustinputble() {
		return mustinputble;
	}

	public void setMustinputble(boolean mustinputble) {
		this.mustinputble = mustinputble;
	}
}
