package kd.mmc.fmm.business.bom.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * @Description: 替代方案更新BOM分录的业务扩展
 */
public interface IReplacePlanUpdateBomExt {

    /**
     * 页面上添加替代件分录后
     *
     * @param model 页面数据模型
     * @param bomMainEntry 替代主料的BOM分录
     * @param repPlanRow 替代方案的替代物料行
     * @param rowIndex 添加的分录行号
     */
    void afterUpdateBomByForm(IDataModel model, DynamicObject bomMainEntry, DynamicObject repPlanRow, int rowIndex);
}
