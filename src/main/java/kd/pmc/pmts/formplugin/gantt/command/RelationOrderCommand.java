/*
 * Gantt command "relationOrder" shows the orders linked to a task and refreshes an operation-plan
 * page afterwards. execute takes the task id from the event args' taskEntryId, falling back to the
 * selected row's objId. It opens fmm_vieworder modally with that id as the taskId custom
 * parameter. On close, closedCallBack reads orderPageId from the page cache and asks the sfc
 * service MroManufPmcTechQueryService to rebuild that page's data. It then forwards the returned
 * actions to the client.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 关联工单
 */
public class RelationOrderCommand extends AbstractGanttCommand implements ICloseCallBack {

    @Override
    public void execute(GanttCommandContext ctx) {

        String args = ctx.geteArgs();
        // The event args must be a JSON object string. taskEntryId, when present, wins over the
        // row selection.
        JSONObject object = JSONObject.parseObject(args);
        String taskId = object.getString("taskEntryId");
        if(StringUtils.isEmpty(taskId)){
            GanttRowDataModel rowModel = GanttUtils.getRowDataModel(ctx.getFilterArg().getFilterDataJson());
            taskId = rowModel.getObjId();
        }
        // When neither source yields an id, no form opens and nothing is reported.
        if(StringUtils.isNotEmpty(taskId)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("fmm_vieworder");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("taskId", taskId);
            // This class handles the close itself. The action key "vieworder" is not inspected in
            // closedCallBack.
            formShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "vieworder"));
            ctx.getView().showForm(formShowParameter);
        }
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("关联工单", "RelationOrderCommand_0", "mmc-fmm-formplugin", new Object[0]);
    }

    @Override
    public String getCommondNumber() {
        return "relationOrder";
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String pageid = event.getView().getPageCache().get("orderPageId");
        Map<Object, Object> bfParam = new HashMap(16);
        bfParam.put("pageId", pageid);
        if (bfParam.size() > 0) {
            try {
                // The call crosses into the mmc/sfc application through the dispatch service and
                // passes one map argument holding pageId. The reply is treated as a list of client
                // actions.
                List<Object> result = (List)DispatchServiceHelper.invokeBizService("mmc", "sfc", "MroManufPmcTechQueryService", "refreshMroManuPMCfTechData", new Object[]{bfParam});
                if (result == null) {
                    // A null reply is turned into an exception so it passes through the same catch
                    // and error wrapping as a failed call.
                    throw new KDBizException("return data is null");
                }

                Map<String, Object> arg = new HashMap();
                arg.put("pageId", pageid);
                // The client receives the page id together with the action list, so the actions
                // apply to that specific page.
                arg.put("actions", result);
                ((ListView)event.getView()).getClientProxy().addAction("sendDynamicFormAction", arg);
            } catch (Exception ex) {
                // Every failure is rethrown as a KDBizException with code
                // ProtransferBillUnBackFlushOp. The message uses the cause's text, or toString()
                // when that is null.
                throw new KDBizException(new ErrorCode("ProtransferBillUnBackFlushOp", String.format(ResManager.loadKDString("工序计划刷新方法接口“MroManufPmcTechQueryService->refreshMroManuPMCfTechData”调用失败，原因：%1$s。", "RelationOrderCommand_1", "mmc-fmm-formplugin", new Object[0]), ex.getMessage() != null ? ex.getMessage() : ex.toString())), new Object[]{ex});
            }
        }

    }

}
