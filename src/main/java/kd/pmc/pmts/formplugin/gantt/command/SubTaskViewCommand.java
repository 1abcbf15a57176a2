/*
 * Gantt command "cellClickGtTreeList" opens the clicked record read-only in a new main tab. It
 * takes the task id from the filter JSON and uses the list's entity id as the form to open. It
 * queries the fields GanttCommandUtils chooses for that entity to get the record number. That
 * number goes into the inherited ganttLogModel along with a log name. The record's planned start
 * and end dates are passed as custom parameters, and RemoveModifyPlugin is attached to the opened
 * form.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SubTaskViewCommand extends AbstractGanttCommand {

    @Override
    public void execute(GanttCommandContext ctx) {
        GanttTaskModel taskModel = GanttUtils.getGanttTaskModel(ctx.getFilterArg().getFilterDataJson());
        long objId = Long.parseLong(taskModel.getObjId());
        ListView view = (ListView)ctx.getView();
        // The form id comes from the list model's entity, while the log entry below uses the task
        // model's metaKey.
        String metaKey = view.getListModel().getEntityId();
        String queryField = GanttCommandUtils.getQueryField(metaKey);
        // The chosen query fields must include number, because getString("number") reads it next.
        DynamicObject dynObj = QueryServiceHelper.queryOne(metaKey, queryField, new QFilter("id", "=", objId).toArray());
        ganttLogModel = new GanttLogModel(taskModel.getMetaKey(), dynObj.getString("number"), null, null);
        ganttLogModel.setName(ResManager.loadKDString("详情查看", "SubTaskViewCommand_0", "mmc-fmm-formplugin", new Object[0]));
        FormShowParameter formShowParamter = createFormShowParamter(objId, metaKey);
        formShowParamter.setCustomParam("startdate", taskModel.getStartDate());
        formShowParamter.setCustomParam("enddate", taskModel.getEndDate());
        formShowParamter.addCustPlugin("kd.bd.mpdm.formplugin.gantt.RemoveModifyPlugin");
        // Opening is not wrapped in a callback owned by this class; any close handling is left to
        // GanttListPlugin.
        ctx.getView().showForm(formShowParamter);

    }

    /**
     * This is a public static helper, so other callers can build the same view-status, new-tab
     * bill parameter for any entity and primary key. The close callback targets GanttListPlugin
     * with action key "close", not this class.
     */
    public static FormShowParameter createFormShowParamter(long objId, String metaKey) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPkId(objId);
        showParameter.setCloseCallBack(new CloseCallBack("kd.pmc.pmts.formplugin.gantt.GanttListPlugin", "close"));
        showParameter.setFormId(metaKey);
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }

    public String getCommondName() {
        return ResManager.loadKDString("右键详情", "SubTaskViewCommand_1", "mmc-fmm-formplugin", new Object[0]);
    }

    public String getCommondNumber() {
        return "cellClickGtTreeList";
    }

}
