/*
 * Supplies pass-through defaults for the BOM tree extension hooks: every entry node is accepted,
 * no extra select properties are added, and the colour hook always returns false.
 */
package kd.mmc.fmm.formplugin.mftbom.ext;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

/**
 * @Description: 物料清单树业务扩展的默认实现
 */
public class MftBomTreeBizExtPlugin implements IMftBomTreeBizExt {

    @Override
    public boolean addBomEntryNodeExt(TreeNode childNode, DynamicObject bom, DynamicObject bomEntry) {
        return true;
    }

    @Override
    public String getBomSelectPropertiesExt() {
        return "";
    }

    @Override
    public boolean setNodeColorByBomExt(TreeNode childNode, Row row, String hasChildCacheStr) {
        return false;
    }
}
