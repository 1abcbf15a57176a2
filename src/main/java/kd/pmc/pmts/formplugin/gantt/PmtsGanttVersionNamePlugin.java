/*
 * Backs a dialog that asks for a version name and hands it back to the parent view. Clicking the
 * OK button reads the name, does nothing when it is blank, and checks whether a version record
 * with that name already exists for the project filtered in the parent view. In publish mode a
 * clash asks the user whether to overwrite, and confirmCallBack returns the data only on Yes. In
 * other modes a clash shows an error and leaves the dialog open. With no clash, the name and
 * publish flag go straight back to the parent and the dialog closes.
 */
package kd.pmc.pmts.formplugin.gantt;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 获取版本名称弹框。
 */
public class PmtsGanttVersionNamePlugin extends AbstractFormPlugin {
    private static final String BTNOK = "btnok";
    private static final String MPDM_GANTT_VERSION_TASK = "mpdm_gantt_version_task";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the OK button, so its clicks reach the click handler below.
        addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control con = (Control) evt.getSource();
        // Lower-casing the key lets it match the lower-case constant.
        String srcCtrlKey = con.getKey().toLowerCase();
        if (BTNOK.equals(srcCtrlKey)) {
            String name = (String) getModel().getValue("name");
            if (StringUtils.isBlank(name)) {
                return;
            }
            // 当前是否为发布历史版本
            boolean isPublish = this.getView().getFormShowParameter().getCustomParam("publish") != null;
            boolean isExists = false;
            // 数据库判断是否存在项目和版本名称存在历史版本
            Object projectObject = GanttUtils.getFilterValue("projectnum.id", this.getView().getParentView().getPageId());
            if (projectObject != null) {
                long projectId = Long.parseLong(projectObject.toString());
                QFilter filter = new QFilter("projectnum.id", "=", projectId);
                filter.and("name", "=", name);
                // A match needs both the same project id and the same name.
                isExists = QueryServiceHelper.exists(MPDM_GANTT_VERSION_TASK, filter.toArray());
            }
            // 项目下存在相同版本
            if (isExists && isPublish) {
                // The "cover" callback id is what confirmCallBack tests to handle the user's
                // answer.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("cover",this);
                this.getView().showConfirm(ResManager.loadKDString("当前项目已存在相同的历史发布版本，是否覆盖更新？", "PmtsGanttVersionNamePlugin_0", "mmc-fmm-formplugin"), MessageBoxOptions.YesNo, confirmCallBackListener);
            }
            // 项目下存在相同版本
            else if (isExists && !isPublish) {
                getView().showErrorNotification(ResManager.loadKDString("项目中已存在相同的版本名称。", "PmtsGanttVersionNamePlugin_1", "mmc-fmm-formplugin"));
                // Returning without closing keeps the dialog open so the user can enter another
                // name.
                return;
            }
            // 直接确定保存数据
            else {
                Map<String, Object> returnData = new HashMap<>();
                returnData.put("name", getModel().getValue("name"));
                returnData.put("publish", isPublish);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (StringUtils.equals(event.getCallBackId(), "cover")) {
            MessageBoxResult result = event.getResult();
            // Any answer other than Yes leaves the dialog open and returns nothing.
            if (MessageBoxResult.Yes != result) {
                return;
            }
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("name", getModel().getValue("name"));
            // Here the publish entry holds the custom parameter's own value, not a computed
            // boolean.
            returnData.put("publish", this.getView().getFormShowParameter().getCustomParam("publish"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
