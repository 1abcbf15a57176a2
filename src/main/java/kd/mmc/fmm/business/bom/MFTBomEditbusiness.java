/*
 * Switches which of the material field or the feature field a BOM entry row accepts, based on the
 * row's component type. It works through the view and model of the caller's form.
 */
package kd.mmc.fmm.business.bom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * BOM维护的分录字段控制
 */
public class MFTBomEditbusiness {
    private MFTBomEditbusiness() {
    }

    /**
     * 按组件类型设置分录的录入字段：库存类(A)录入组件（配置BOM录入物料，其余录入物料生产信息），选项类(B)录入特征类
     *
     * @param entryRow 分录行
     * @param bomTypePurpose BOM类型的用途：A生产BOM、B配置BOM、C订单BOM
     * @param isChange 组件类型变更时为true，清空不再适用的字段
     * @param rowIndex 分录行号
     */
    public static void setEntryFieldInput(DynamicObject entryRow, String bomTypePurpose, IFormView view, IDataModel model,
            boolean isChange, int rowIndex) {
        if (entryRow == null) {
            return;
        }
        // Exactly one of the two fields is enabled per row. Option rows (entrytype B) get
        // featuretype, and all other rows get the material field, whose key depends on whether the
        // BOM purpose is B.
        boolean isOption = "B".equals(entryRow.getString("entrytype"));
        String materialField = "B".equals(bomTypePurpose) ? "entrymaterialid" : "entrymaterial";
        view.setEnable(!isOption, rowIndex, materialField);
        view.setEnable(isOption, rowIndex, "featuretype");
        if (isChange) {
            // Clears only the field that was just disabled, so a type change does not leave a
            // stale material or feature value behind.
            model.setValue(isOption ? materialField : "featuretype", null, rowIndex);
        }
    }
}
