/*
 * Wraps one entity's per-field configurations. The list starts empty rather than null, and the
 * setter replaces the reference with whatever list it is given.
 */
package kd.industry.model.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 实体配置参数：实体各字段的配置.
 */
public class EntitySetingParam {
	private List<BaseDataConfig> baseDataConfigs = new ArrayList<>();

	public List<BaseDataConfig> getBaseDataConfigs() {
		return baseDataConfigs;
	}

	public void setBaseDataConfigs(List<BaseDataConfig> baseDataConfigs) {
		this.baseDataConfigs = baseDataConfigs;
	}
}
