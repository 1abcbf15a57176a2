/*
 * Handles the release and unrelease operations of a gantt list page for a project plan. Release is
 * cancelled before it runs if the project is locked in the project bench; otherwise a modal
 * version-name form opens. Unrelease opens a modal list of version tasks filtered to the current
 * project and plan type. When either modal closes with data, closedCallBack calls
 * ProjectPlanReleaseHelper, updates the project's release flag and then refreshes the list. The
 * project and plan type ids come from the page's gantt filter values, and the ids of the rows to
 * release come from cached gantt row data.
 */
package kd.pmc.pmts.formplugin.gantt;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmpd.common.util.ProjectUtils;
import kd.pmc.pmts.business.helper.ProjectPlanReleaseHelper;
import kd.pmc.pmts.common.util.SingleProjectBenchLockUtils;

public class ProjectPlanReleasePlugin extends AbstractListPlugin {
    /**
     * Both keys are also used as the close-callback action ids, so closedCallBack can tell which
     * modal has closed.
     */
    private final static String RELEASE = "releaseplan";
    private final static String UNRELEASE = "unreleaseplan";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals(RELEASE, operateKey)) {
            // 以防在项目管理工作台里面正在编辑项目计划
            Boolean lock = SingleProjectBenchLockUtils.judgeProjectIsLock(getProjectId());
            if (lock) {
                this.getView().showTipNotification(ResManager.loadKDString("当前项目计划正在【项目工作台】中编制，不可发布，请稍后再试。",
                        "ProjectPlanReleasePlugin_2", "mmc-fmm-formplugin", new Object[0]));
                // Cancelling here stops the release before it runs, so no version-name form is
                // opened for a locked project.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        if (StringUtils.equals(RELEASE, operateKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fmm_gantt_version_name");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The operate key becomes the action id that closedCallBack matches against RELEASE.
            showParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
            showParameter.setCustomParam("publish", Boolean.TRUE);
            getView().showForm(showParameter);
        } else if (StringUtils.equals(UNRELEASE, operateKey)) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("mpdm_gantt_version_task", false);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
            // These three filters limit the version list to the current project, the current plan
            // type, and the version types held as values of the helper's PLANTYPE_VERSIONTYPE map.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("projectnum", "=", getProjectId()));
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("plantype", "=", getPlanTypeId()));
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("versiontype", "in", ProjectPlanReleaseHelper.PLANTYPE_VERSIONTYPE.values()));
            getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();

        // A modal closed without return data ends here, with no helper call and no refresh.
        if (returnData == null) {
            return;
        }
        if (StringUtils.equals(RELEASE, actionId)) {
            try {
                // The version-name form's result is treated as a Map, and the filter string cached
                // for this page is passed along with the selected row ids.
                ProjectPlanReleaseHelper.release((Map) returnData, getProjectId(), getPlanTypeId(), getDataIds(),(String) GanttBigObjectCache.get(getView().getPageId(), "filterStr"));
                // The flag is true here and false in the unrelease branch below.
                ProjectUtils.updateProjectRelease(getProjectId(),getProjectId(),true);
                getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "ProjectPlanReleasePlugin_0", "mmc-fmm-formplugin", new Object[0]));
            } finally {
                // The refresh runs in finally, so the list reloads even when the release throws;
                // the exception still propagates afterwards.
                getView().invokeOperation("refresh");
            }
        } else if (StringUtils.equals(UNRELEASE, actionId)) {
            try {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                // Only the first selected version's primary key is unreleased.
                ProjectPlanReleaseHelper.unRelease(selectedRows.getPrimaryKeyValues()[0]);
                ProjectUtils.updateProjectRelease(getProjectId(),getProjectId(),false);
                getView().showSuccessNotification(ResManager.loadKDString("变更成功。", "ProjectPlanReleasePlugin_1", "mmc-fmm-formplugin", new Object[0]));
            } finally {
                getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Returns 0 when the plantype.id filter is absent or is not a Long.
     */
    private long getPlanTypeId() {
        long planTypeId = 0L;
        String pageId = getView().getPageId();
        Object filterValue = GanttUtils.getFilterValue("plantype.id", pageId);
        if (filterValue instanceof Long) {
            planTypeId = (long) filterValue;
        }
        return planTypeId;
    }

    /**
     * Returns 0 when the projectnum.id filter is absent or is not a Long.
     */
    private long getProjectId() {
        long projectId = 0L;
        String pageId = getView().getPageId();
        Object filterValue = GanttUtils.getFilterValue("projectnum.id", pageId);
        if (filterValue instanceof Long) {
            projectId = (long) filterValue;
        }
        return projectId;
    }

    /**
     * Collects the ids of the rows to release. If no row is selected, or the project row itself is
     * selected, every cached row is a starting point. Otherwise each selected row is walked up to
     * its top-level ancestor, and that ancestor's whole subtree is included. For example, with
     * project 100, task A whose parent is 100, and a selected child B of A, A is found as the top,
     * so the ids of A, B and B's children are returned.
     */
    private Set<Long> getDataIds() {
        Set<Long> dataIds = new HashSet<>();
        List<GanttRowDataModel> allDatas = (List<GanttRowDataModel>) GanttBigObjectCache.get(getView().getPageId(), "dataList");
        Set<GanttRowDataModel> selectDatas = new HashSet<>();
        Map<String, GanttRowDataModel> allDatasMap = new LinkedHashMap<>(16);
        boolean isAllDatas = false;
        for (GanttRowDataModel ganttRowDataModel : allDatas) {
            // Rows are keyed by objId, and a later row with the same objId replaces an earlier
            // one.
            allDatasMap.put(ganttRowDataModel.getObjId(), ganttRowDataModel);
            if (ganttRowDataModel.getIsSelect()) {
                selectDatas.add(ganttRowDataModel);
                // The project row is recognised by its objId matching the project id as a string.
                if (StringUtils.equals(Long.toString(getProjectId()), ganttRowDataModel.getObjId())) {
                    isAllDatas = true;
                }
            }
        }
        if (selectDatas.isEmpty()) {
            isAllDatas = true;
        }
        Set<GanttRowDataModel> topDatas = isAllDatas ? new HashSet<>(allDatas) : new HashSet<>();
        selectDatas.forEach(selectData -> {
            findTopDataId(selectData, allDatasMap, topDatas);
        });
        topDatas.forEach(topData -> {
            findAllChildren(topData, dataIds);
        });
        return dataIds;
    }

    /**
     * Recurses up the parent chain. A row whose parent objId equals the project id counts as top
     * level. The walk stops silently when the parent is not in the map, and that row's branch then
     * adds nothing.
     */
    private void findTopDataId(GanttRowDataModel selectData, Map<String, GanttRowDataModel> allDatas, Set<GanttRowDataModel> topDatas) {
        if (selectData == null) {
            return;
        }
        // Every level scans all rows to find the one matching the objId, so each step up the chain
        // costs a full pass.
        for (GanttRowDataModel ganttRowDataModel : allDatas.values()) {
            String parentObjId = ganttRowDataModel.getParentObjId();
            String objId = ganttRowDataModel.getObjId();
            if (StringUtils.equals(selectData.getObjId(), objId)) {
                if (StringUtils.equals(parentObjId, Long.toString(getProjectId()))) {
                    topDatas.add(ganttRowDataModel);
                } else {
                    findTopDataId(allDatas.get(parentObjId),allDatas,topDatas);
                }
            }
        }
    }

    private void findAllChildren(GanttRowDataModel topData, Set<Long> allDatasId) {
        // Every objId must parse as a long, or Long.parseLong throws NumberFormatException.
        allDatasId.add(Long.parseLong(topData.getObjId()));
        List<GanttRowDataModel> childNodes = topData.getChildNodes();
        if (childNodes.isEmpty()) {
            return;
        }
        for (GanttRowDataModel chidNode : childNodes) {
            // This id is added again by the recursive call, but the set keeps it only once.
            allDatasId.add(Long.parseLong(chidNode.getObjId()));
            findAllChildren(chidNode, allDatasId);
        }
    }

}
