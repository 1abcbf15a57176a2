/*
 * Opens a modal "fast define" form that inserts a WBS node, a project task or a milestone relative
 * to the row selected in a Gantt view. execute reads the project, plan type and organization from
 * the Gantt filters and page cache. It then chooses the insert form, parent WBS and ordering data
 * from the command name, checks permission, and shows the form with a close callback.
 * closedCallBack refreshes the view it receives.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.common.util.ShowFormUtils;

public class FastdefinedCommand extends AbstractGanttCommand implements ICloseCallBack {

    /**
     * Form ids for the two insert forms; one of them is put under "formId" in the parameter map
     * passed to the opened form.
     */
    private static String PMTS_WBS_INSERT = "pmts_wbs_insert";
    private static String PMTS_TASK_INSERT = "pmts_task_insert";

    @Override
    public void execute(GanttCommandContext ctx) throws KDBizException {
        // With no project chosen in the Gantt filter, the command returns without opening
        // anything.
        Object project = GanttUtils.getFilterValue("projectnum.id", ctx.getView().getPageId());
        if (project == null) {
            return;
        }
        String projectId = project.toString();
        String orgId = getOrgId(ctx);

        Map<String,Object> para = new HashMap<String,Object>(8);
        // Operation name; it starts as the WBS operation, is overwritten per command, and later
        // also picks the form caption.
        String barFastdefined = "fastdefinedwbs";

        GanttRowDataModel rowModel = GanttUtils.getRowDataModel(ctx.getFilterArg().getFilterDataJson());
        // Business object used in the permission check; task and milestone commands switch it to
        // pmts_task.
        String entity = "pmts_wbs";
        switch (ctx.getCommandName()){
            // Creating a task beside the selected task row makes the row's parent the parent WBS
            // and passes the selected task's orderno and id, so the new task can be ordered
            // relative to it; the row's object id must be a numeric string for Long.parseLong.
            case "fastdefinedcreatetask":
                barFastdefined = "fastdefinedtask";
                para.put("parentWBS", rowModel.getParentObjId());
                para.put("formId", PMTS_TASK_INSERT);
                DynamicObject orderTask = QueryServiceHelper.queryOne("pmts_task", "orderno",
                        new QFilter[] { new QFilter("id", "=", Long.parseLong(rowModel.getObjId())) });
                para.put( "orderno",orderTask.getInt("orderno"));//序号
                para.put( "ordernotaskid", Long.parseLong(rowModel.getObjId()));//序号任务
                entity="pmts_task";
                break;
            case "fastdefinedcreatemilepost":
                barFastdefined = "fastdefinedmilepost";
                para.put("parentWBS", rowModel.getParentObjId());
                para.put("formId", PMTS_TASK_INSERT);
                 orderTask = QueryServiceHelper.queryOne("pmts_task", "orderno",
                        new QFilter[] { new QFilter("id", "=", Long.parseLong(rowModel.getObjId())) });
                para.put( "orderno",orderTask.getInt("orderno"));//序号
                para.put( "ordernotaskid", Long.parseLong(rowModel.getObjId()));//序号任务
                entity="pmts_task";
                break;
            // The "next" commands treat the selected row itself as the parent WBS instead of its
            // parent.
            case "fastdefinednextwbs":
                barFastdefined = "fastdefinedwbs";
                para.put("parentWBS", rowModel.getObjId());
                para.put("formId", PMTS_WBS_INSERT);
                // Reads back the id just stored; when it is non-null, a tree parent entry {key:
                // "parent", value: id} is added for the WBS insert form.
                String parentWbs = (String) para.get("parentWBS");
                if (parentWbs != null) {
                    Map<String, Object> parentInfo = new HashMap<String, Object>(2);
                    parentInfo.put("key", "parent");
                    parentInfo.put("value", parentWbs);
                    para.put("tree_parent_id", parentInfo);

                }
                entity="pmts_wbs";
                break;
            case "fastdefinednexttask":
                barFastdefined = "fastdefinedtask";
                para.put("parentWBS", rowModel.getObjId());
                para.put("formId", PMTS_TASK_INSERT);
                entity="pmts_task";
                break;
            case "fastdefinednextmilepost":
                barFastdefined = "fastdefinedmilepost";
                para.put("parentWBS", rowModel.getObjId());
                para.put("formId", PMTS_TASK_INSERT);
                entity="pmts_task";
                break;
            // An unmatched command name keeps the WBS operation and entity but puts no formId.
            default:
                break;
        }
        // These entries are added for every command, after the command-specific ones.
        para.put( "createorg",orgId);//创建组织
        para.put("useorgId", orgId);// 使用组织ID
        para.put("project", projectId); //项目
        para.put("entity", "fastdefined"); // 快速定义
        para.put("operation", barFastdefined); // 操作项
        ListShowParameter formShowParameter = (ListShowParameter)ctx.getView().getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        Object plantype = GanttUtils.getFilterValue("plantype.id", ctx.getView().getPageId());
        // 计划类型不是空时为计划任务填入计划类型数值
        if(!StringUtils.equals("pmts_task_gantt",billFormId)){
            if(plantype!=null){
                para.put("plantype", plantype.toString());
            }
        }
        // Permission is checked for the chosen entity with the current user, the numeric
        // organization id and the cached createOrg value; when the check fails, no form is shown.
        if(!ShowFormUtils.isPermission(entity,RequestContext.get().getCurrUserId(),Long.parseLong(orgId),ctx.getPageCache().get("createOrg"),ctx.getView())){
            return;
        }
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        switch (barFastdefined){
            case "fastdefinedwbs":
                showParameter.setCaption("WBS");
                break;
            case "fastdefinedtask":
                showParameter.setCaption(ResManager.loadKDString("项目任务","FastdefinedCommand_0", "mmc-fmm-formplugin", new Object[0]));
                break;
            case "fastdefinedmilepost":
                showParameter.setCaption(ResManager.loadKDString("里程碑", "FastdefinedCommand_1", "mmc-fmm-formplugin", new Object[0]));
                break;
            default:
                break;
        }

        // Gives the opened form the Gantt page id so it can refer back to this page.
        showParameter.setCustomParam("ganttPageId", ctx.getView().getPageId());
        // The close event is routed to the named list plugin class under the action id
        // "FastDefinded".
        CloseCallBack callback = new CloseCallBack("kd.pmc.pmts.formplugin.list.WorkTaskList", "FastDefinded");
        showParameter.setCloseCallBack(callback);
        ctx.getView().showForm(showParameter);


    }


    @Override
    public String getCommondNumber() {
        return ResManager.loadKDString("创建WBS", "FastdefinedCommand_2", "mmc-fmm-formplugin", new Object[0]);
    }

    @Override
    public String getCommondName() {
        return "relationOrder";
    }

    /**
     * 获取组织id
     */
    private String getOrgId(GanttCommandContext ctx){
        ControlFilters filters = ((IListView)ctx.getView()).getControlFilters();
        List<Object> createOrg = filters.getFilter("useorg.id");
        // Page cache "verifyOrg" is only the fallback; the first value of the useorg.id control
        // filter wins when present, e.g. a filter of ["100", "200"] yields "100".
        String orgId= ctx.getView().getPageCache().get("verifyOrg");
        if (createOrg!=null&&!createOrg.isEmpty()){
            orgId= (String) createOrg.get(0);
        }
        return orgId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Reloads the list so rows inserted through the modal form appear.
        closedCallBackEvent.getView().invokeOperation("refresh");
    }
}
