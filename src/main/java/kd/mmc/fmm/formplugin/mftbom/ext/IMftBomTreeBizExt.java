package kd.mmc.fmm.formplugin.mftbom.ext;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

/**
 * @Description: 允许开发人员自行添加业务处理
 */
public interface IMftBomTreeBizExt {

    /**
     * 利用插件 添加物料清单子节点对应的参数
     *
     * @param childNode 添加的子节点数据
     * @param bom       物料清单
     * @param bomEntry  物料清单分录
     */
    boolean addBomEntryNodeExt(TreeNode childNode, DynamicObject bom, DynamicObject bomEntry);

    String getBomSelectPropertiesExt();

    boolean setNodeColorByBomExt(TreeNode childNode, Row row, String hasChildCacheStr);
}
