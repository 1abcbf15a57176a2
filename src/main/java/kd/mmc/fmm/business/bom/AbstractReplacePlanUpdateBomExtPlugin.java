package kd.mmc.fmm.business.bom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 替代方案更新BOM分录后的扩展插件：由PDM参数“ReplacePlanUpdateBomExtPlugin”指定实现类
 */
public abstract class AbstractReplacePlanUpdateBomExtPlugin {

    /**
     * 替代件分录添加后
     *
     * @param model 页面数据模型
     * @param bomMainEntry 替代主料的BOM分录
     * @param repPlanRow 替代方案的替代物料行
     * @param rowIndex 添加的分录行号
     */
    public abstract void afterUpdateBom(IDataModel model, DynamicObject bomMainEntry, DynamicObject repPlanRow, int rowIndex);
}
