/*
 * Builds one field-tree node for a property, or returns null when the property fails an optional
 * type or class filter.
 */
package kd.mmc.fmm.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.tree.TreeNode;

/**
 * 字段树工具.
 */
public class ResourceFieldHelper {

	/**
	 * 构造字段树节点：节点标识为字段名（单据体字段为"单据体标识.字段名"），文本为字段名称.
	 * 给了匹配字段或匹配类型时，不匹配的字段返回null（不显示）.
	 */
	public static TreeNode BuildFldTreeNode(IDataEntityProperty property, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType, TreeNode parentNode, String entityKey, boolean isDynamicText) {
		if (matchedClassType != null && !matchedClassType.isInstance(property)) {
			return null;
		}
		// Compares exact runtime classes, so a subclass of the matched property's class is
		// rejected here, while the isInstance test above would accept it.
		if (matchedProperty != null && matchedProperty.getClass() != property.getClass()) {
			return null;
		}
		String id = entityKey == null || entityKey.isEmpty() ? property.getName() : entityKey + "." + property.getName();
		String text = property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString();
		return new TreeNode(parentNode.getId(), id, text);
	}
}
