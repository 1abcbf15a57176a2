/*
 * Collects a stop reason for tasks and runs the stoptask operation on them. The parent passes an
 * earlier OperationResult as the JSON custom parameter opresult; its successful ids name the tasks
 * to stop. On OK a non-empty reason is required, the tasks are loaded and stopped with the handle
 * time and reason, and the result is rewritten to list only the tasks actually stopped, plus the
 * stop errors, before being returned and the dialog closed. Cancel returns the result with its
 * success ids cleared.
 */
package kd.pmc.pmts.formplugin.bill;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 停工任务
 */
public class StopTaskPlugin extends AbstractFormPlugin {
    /**
     * 确定按钮
     */
    private static final String BTNOK = "btnok";

    /**
     * 取消按钮
     */
    private static final String BTNCANCEL = "btncancel";

    /**
     * 原因
     */
    private static final String OPINION = "opinion";
    private static Log logger = LogFactory.getLog(StopTaskPlugin.class);

    @Override
    public void registerListener(final EventObject e) {

        super.registerListener(e);
        // Both buttons are fetched and used without a null check, so the form must contain them.
        final Button btnOK = this.getControl(BTNOK);
        final Button btnCancel = this.getControl(BTNCANCEL);
        btnOK.addClickListener(this);
        btnCancel.addClickListener(this);
    }

    @Override
    public void click(final EventObject evt) {

        super.click(evt);
        // The result arrives as a fastjson object and is turned back into an OperationResult; if
        // the class lookup fails the error is logged and the empty result made above is kept.
        JSONObject opRsj = (JSONObject) this.getView().getFormShowParameter().getCustomParam("opresult");
        OperationResult opRs = new OperationResult();
        try {
            opRs = (OperationResult) opRsj.toJavaObject(Class.forName("kd.bos.entity.operate.result.OperationResult"));
        } catch (ClassNotFoundException e) {
            logger.error(e.getMessage());
        }
        switch (((Button) evt.getSource()).getKey()) {
            case BTNOK:
                // Null and the empty string are rejected; a reason of only spaces passes.
                if (this.getModel().getValue(OPINION) == null || this.getModel().getValue(OPINION).toString().equals("")) {
                    this.getView().showMessage(
                            ResManager.loadKDString("停工原因不能为空。", "StopTaskPlugin_0", "mmc-fmm-formplugin", new Object[0]));
                    return;
                } else {
                    // With no successful ids nothing runs and the dialog stays open.
                    if (Objects.nonNull(opRs) && !opRs.getSuccessPkIds().isEmpty()) {
                        List pks = opRs.getSuccessPkIds();
                        final MainEntityType type = MetadataServiceHelper.getDataEntityType("pmts_task");
                        final DynamicObject[] tasks = BusinessDataServiceHelper.load(pks.toArray(new Object[pks.size()]),
                                type);
                        OperateOption operateOption = OperateOption.create();
                        // The handle time is serialized to a JSON string before being passed as
                        // the stoptime variable.
                        operateOption.setVariableValue("stoptime", SerializationUtils.toJsonString(
                                this.getModel().getValue("handletime")));
                        operateOption.setVariableValue("stopreason", (String) this.getModel().getValue(OPINION));
                        OperationResult stopRs = OperationServiceHelper.executeOperate("stoptask", "pmts_task", tasks, operateOption);
                        // 返回实际停工的任务及停工失败的原因
                        opRs.getSuccessPkIds().clear();
                        opRs.getSuccessPkIds().addAll(stopRs.getSuccessPkIds());
                        // Stop errors are appended after any errors the original result already
                        // held.
                        opRs.getAllErrorInfo().addAll(stopRs.getAllErrorInfo());
                        this.getView().returnDataToParent(opRs);
                        this.getView().close();
                    }
                }
                break;
            case BTNCANCEL:
                if (Objects.nonNull(opRs)) {
                    // The parent gets the result with no success ids, so it sees no stopped tasks;
                    // the dialog is not closed here.
                    opRs.getSuccessPkIds().clear();
                    this.getView().returnDataToParent(opRs);
                }
                break;
            default:
                break;
        }

    }
}
