/*
 * Default extension with an empty after-update hook. BOM rows updated from the form are left as
 * they are.
 */
package kd.mmc.fmm.business.bom.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * @Description: 替代方案更新BOM分录业务扩展的默认实现
 */
public class ReplacePlanUpdateBomExtPlugin implements IReplacePlanUpdateBomExt {

    @Override
    public void afterUpdateBomByForm(IDataModel model, DynamicObject bomMainEntry, DynamicObject repPlanRow, int rowIndex) {
    }
}
