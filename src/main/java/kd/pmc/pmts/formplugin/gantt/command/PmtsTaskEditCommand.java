/*
 * Gantt command "editRow" opens the selected task for editing in a modal dialog. It reads the row
 * from the filter JSON and resolves an organization id. It checks permission on pmts_task for the
 * current user and that organization. It then reads the task's scheduletype to pick a caption and
 * opens fmm_pmts_task_edit in edit status for that task id. The close callback names this class,
 * so closing the dialog runs closedCallBack, which refreshes the gantt list.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.common.util.ShowFormUtils;

import org.apache.commons.lang3.StringUtils;

public class PmtsTaskEditCommand extends AbstractGanttCommand implements ICloseCallBack {

    @Override
    public void execute(GanttCommandContext ctx) {

        GanttRowDataModel rowModel = GanttUtils.getRowDataModel(ctx.getFilterArg().getFilterDataJson());
        String orgId = getOrgId(ctx);
        // The resolved organization id must parse as a long. When permission is refused, execute
        // returns without opening any form.
        if(!ShowFormUtils.isPermission("pmts_task",RequestContext.get().getCurrUserId(),Long.parseLong(orgId),ctx.getPageCache().get("createOrg"),ctx.getView())){
            return;
        }
        // Only scheduletype is queried, and only to choose the dialog caption below.
        DynamicObject dynObj = QueryServiceHelper.queryOne("pmts_task", "scheduletype",
                new QFilter("id", "=", Long.parseLong(rowModel.getObjId())).toArray());
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setPkId(Long.parseLong(rowModel.getObjId()));
        showParameter.setFormId("fmm_pmts_task_edit");
        // Value "3" gets the milestone caption and "1" the project-task caption. Any other value
        // leaves the caption unset, so the form's default title applies.
        if (StringUtils.equals(dynObj.getString("scheduletype"), "3")) {
            showParameter.setCaption(ResManager.loadKDString("里程碑", "PmtsTaskEditCommand_1", "mmc-fmm-formplugin", new Object[0]));
        } else if (StringUtils.equals(dynObj.getString("scheduletype"), "1")) {
            showParameter.setCaption(ResManager.loadKDString("项目任务", "PmtsTaskEditCommand_2", "mmc-fmm-formplugin", new Object[0]));
        }
        // The callback is bound by fully qualified class name with action key "AdvanceChangeTask".
        // closedCallBack does not check the key and refreshes on any close.
        showParameter.setCloseCallBack(new CloseCallBack("kd.pmc.pmts.formplugin.gantt.command.PmtsTaskEditCommand", "AdvanceChangeTask"));
        ctx.getView().showForm(showParameter);

    }
    /**
     * 获取组织id
     */
    private String getOrgId(GanttCommandContext ctx){
        // The cast assumes the command runs from a list view; a view that is not an IListView
        // fails here.
        ControlFilters filters = ((IListView)ctx.getView()).getControlFilters();
        List<Object> createOrg = filters.getFilter("useorg.id");
        String orgId= ctx.getView().getPageCache().get("verifyOrg");
        // A control filter on useorg.id takes precedence over the page cache "verifyOrg" value.
        // For example, filter values ["100", "200"] give "100". An absent or empty filter keeps
        // the cached value.
        if (createOrg!=null&&!createOrg.isEmpty()){
            orgId= (String) createOrg.get(0);
        }
        return orgId;
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("任务区编辑", "PmtsTaskEditCommand_0", "mmc-fmm-formplugin", new Object[0]);
    }

    @Override
    public String getCommondNumber() {
        return "editRow";
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The callback view is cast to ListView, which GanttUtils.ganttRefresh takes to reload the
        // gantt data.
        ListView listview = (ListView) closedCallBackEvent.getView();
        GanttUtils.ganttRefresh(listview);
    }
}
