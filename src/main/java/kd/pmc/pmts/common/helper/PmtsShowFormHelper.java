/*
 * Builds a form show parameter for a form id and operation status whose open style is modal; each
 * call returns a new parameter.
 */
package kd.pmc.pmts.common.helper;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 任务管理的弹窗参数。
 */
public final class PmtsShowFormHelper {
    private PmtsShowFormHelper() {
    }

    /** 以模态窗口打开的表单参数。 */
    public static FormShowParameter createShowForm(String formId, OperationStatus status) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
