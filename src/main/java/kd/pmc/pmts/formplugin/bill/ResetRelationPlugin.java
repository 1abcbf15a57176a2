/*
 * Edits one task's predecessor and successor entries in a dialog opened from a Gantt list, and can
 * step to the previous or next task of the same project. On creation the task id from the custom
 * parameter is loaded, its project id is put in the page cache, the entries are copied from the
 * stored task, and the task's position in the ordered list of all task ids is worked out. The page
 * cache holds both the project id and the JSON id list, shared by the picker filter, navigation
 * and position logic. The OK button writes the form's rows back onto a fresh copy of the task and
 * saves it.
 */
package kd.pmc.pmts.formplugin.bill;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.pmc.pmts.business.helper.ProjectPlanTypeHelper;

/**
 * 前置任务设置插件
 */
public class ResetRelationPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 确定按钮
     */
    private static final String BTNOK = "btnok";

    /**
     * 取消按钮
     */
    private static final String BTNCANCEL = "btncancel";

    /**
     * 前置任务明细--延迟时间(天)
     */
    private static final String PREDELAYED = "predelayed";

    /**
     * 后置任务明细--延迟时间(天)
     */
    private static final String POSTDELAYED = "postdelayed";

    /**
     * Serves both as the page cache key for the project id and as the property path in the project
     * filters.
     */
    private static final String PROJECTID = "projectnum.id";

    /**
     * Read as a custom parameter it holds one task id; in the page cache the same key holds the
     * JSON list of every task id.
     */
    private static final String TASKIDS = "taskId";
    /**
     * 后置任务明细
     */
    private static final String POSTPOSITIONTASKENTRY = "postpositiontaskentry";
    /**
     * *后置任务*
     */
    private static final String POSTPOSITIONTASK = "postpositiontask";
    /**
     * 前置任务明细
     */
    private static final String PREPOSITIONTASKENTRY = "prepositiontaskentry";
    /**
     * *前置任务*
     */
    private static final String PREPOSITIONTASK = "prepositiontask";

    /*
     * 初始化控件
     * */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("previoustask", "nexttask", BTNOK, BTNCANCEL);

        // Only the predecessor picker gets this listener; the successor picker is limited by the
        // filters set in initData.
        final BasedataEdit preTask = (BasedataEdit) this.getControl("prepositiontask");
        if (preTask != null) {
            preTask.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 增加过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        final List<QFilter> filters = new ArrayList<>();
        // The project id is cached in afterCreateNewData; if the dialog opened without a task id
        // it is absent and parseLong throws.
        final String projectIdStr = this.getPageCache().get(PROJECTID);
        final QFilter filter = new QFilter("projectnum.id", "=", Long.parseLong(projectIdStr));
        filters.add(filter);

        DynamicObject taskDyn = (DynamicObject) this.getModel().getValue("task");
        // Keeps the task being edited out of its own predecessor choices.
        final QFilter otherTaskFilter = new QFilter("id", "!=", taskDyn.getPkValue());
        filters.add(otherTaskFilter);

        // Example: other predecessor rows hold A and B, the focused row holds C, and a successor
        // row holds D; the filter becomes number not in [A, B, D], so C stays selectable in its
        // own row.
        List<String> existNumberList =
                getExistNumberList(PREPOSITIONTASKENTRY, PREPOSITIONTASK, POSTPOSITIONTASKENTRY, POSTPOSITIONTASK);
        if (existNumberList.size() > 0) {
            final QFilter qFilter = new QFilter("number", "not in", existNumberList);
            filters.add(qFilter);
        }
        beforeF7SelectEvent.setCustomQFilters(filters);
    }

    /**
     * 获取自定义列已选择的前后置任务行的number
     *
     * @param entryName      前置任务分录名
     * @param key            前置任务属性名
     * @param otherEntryName 后置任务分录名
     * @param otherKey       后置任务属性名
     */
    private List<String> getExistNumberList(String entryName, String key, String otherEntryName, String otherKey) {
        // The focused predecessor row is skipped so its current value is not filtered out of its
        // own list.
        int row = this.getModel().getEntryCurrentRowIndex(entryName);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(entryName);
        DynamicObjectCollection otherEntrys = this.getModel().getEntryEntity(otherEntryName);
        List<String> existNumberList = new ArrayList<>();
        for (int i = 0; i < entrys.size(); i++) {
            if (i != row) {
                DynamicObject entry = entrys.get(i);
                DynamicObject object = entry.getDynamicObject(key);
                if (Objects.nonNull(object)) {
                    existNumberList.add(object.getString("number"));
                }
            }
        }
        // Every successor row counts, so a task already set as a successor cannot also be picked
        // as a predecessor.
        for (int i = 0; i < otherEntrys.size(); i++) {
            DynamicObject entry = otherEntrys.get(i);
            DynamicObject object = entry.getDynamicObject(otherKey);
            if (Objects.nonNull(object)) {
                existNumberList.add(object.getString("number"));
            }
        }
        return existNumberList;
    }

    /**
     * 窗口初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        Object taskId = this.getView().getFormShowParameter().getCustomParam(TASKIDS);
        // With no task id the form stays empty and no project id is cached.
        if (taskId == null) {
            return;
        }
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingleFromCache(taskId, "pmts_task");
        // Must run before initColIndex, which returns early when no project id is cached.
        getPageCache().put(PROJECTID, taskObj.getString("projectnum.id"));
        this.initData(taskId);
        this.initColIndex(taskId);
    }

    /**
     * 按钮状态处理
     */
    private void initColIndex(Object curtaskid) {

        // Finds where the task sits in the ordered id list, shows or hides the navigation buttons
        // and their bak counterparts, and stores the index in colindex for previousTask and
        // nextTask.
        List<Long> ids = null;
        // 全部任务Id离散数据
        String idJson = getPageCache().get(TASKIDS);
        String projectid = getPageCache().get(PROJECTID);
        if (StringUtils.isEmpty(projectid)) {
            return;
        }
        if (StringUtils.isNotEmpty(idJson)) {
            // Later calls reuse the cached list, so the Gantt data is read only on the first call
            // for this page.
            ids = JSONObject.parseObject(idJson, List.class);
        } else {
            // First call: the id list is built from the parent Gantt view and cached as JSON for
            // the navigation buttons.
            ids = getAllTask();
            if (ids == null || ids.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前项目无任务。",
                        "ResetRelationPlugin_0", "mmc-fmm-formplugin", new Object[0]));
                return;
            }
            idJson = JSONObject.toJSONString(ids);
            getPageCache().put(TASKIDS, idJson);
        }
        // Example: ids [11, 12, 13]; task 11 gives 0 and only next is shown, 13 gives 2 and only
        // previous is shown, 12 gives 1 and both are shown. A one-task list matches the first
        // branch; an id not in the list gives -1 and falls to the last branch.
        int colindex = ids.indexOf(curtaskid);
        if (colindex == 0) {
            this.getView().setVisible(false, "previoustask", "nexttaskbak");
            this.getView().setVisible(true, "nexttask", "previoustaskbak");
        } else if (colindex == ids.size() - 1) {
            this.getView().setVisible(true, "previoustask", "nexttaskbak");
            this.getView().setVisible(false, "nexttask", "previoustaskbak");
        } else {
            this.getView().setVisible(true, "previoustask", "nexttask");
            this.getView().setVisible(false, "nexttaskbak", "previoustaskbak");
        }
        this.getModel().setValue("colindex", colindex);
    }

    /**
     * 获取项目甘特图全部任务数据
     */
    private List<Long> getAllTask() {

        // The parent view is cast to ListView; the Gantt row list is read from the big-object
        // cache under the parent page id.
        ListView listView = (ListView) this.getView().getParentView();

        List<GanttRowDataModel> ganttTaskModels =
                (List<GanttRowDataModel>) GanttBigObjectCache.get(listView.getPageId(), "dataList");
        List<Long> ids = new ArrayList<>(16);
        for (GanttRowDataModel ganttModel : ganttTaskModels) {
            // Keeps only rows whose entity flag contains pmts_task, in Gantt row order, so
            // prev/next follow the chart's ordering.
            if (!ganttModel.getEntityFlag().contains("pmts_task")) {
                continue;
            }
            ids.add(Long.parseLong(ganttModel.getObjId()));
        }
        return ids;
    }

    /**
     * 页面具体初始化
     */
    private void initData(Object taskId) {

        // Clearing both entries first stops rows from the previously shown task piling up when
        // navigating.
        this.getModel().deleteEntryData(PREPOSITIONTASKENTRY);
        this.getModel().deleteEntryData(POSTPOSITIONTASKENTRY);
        // The task field is later read by beforeF7Select and saveRelation to know which task is
        // edited.
        this.getModel().setValue("task", taskId);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "pmts_task");

        DynamicObjectCollection taskPreposition = task.getDynamicObjectCollection(PREPOSITIONTASKENTRY);
        DynamicObjectCollection taskPostposition = task.getDynamicObjectCollection(POSTPOSITIONTASKENTRY);
        if (!taskPreposition.isEmpty()) {
            // One row is created per stored entry; a stored entry with no task leaves its row
            // blank, and saveRelation later drops blank rows.
            this.getModel().batchCreateNewEntryRow(PREPOSITIONTASKENTRY, taskPreposition.size());
            for (int i = 0; i < taskPreposition.size(); i++) {
                DynamicObject taskPrep = taskPreposition.get(i);
                if (taskPrep.getDynamicObject(PREPOSITIONTASK) != null) {
                    this.getModel().setValue(PREPOSITIONTASK, taskPrep.getDynamicObject(PREPOSITIONTASK), i);
                    this.getModel().setValue("taskrelation", taskPrep.getString("taskrelation"), i);
                    this.getModel().setValue(PREDELAYED, taskPrep.getBigDecimal(PREDELAYED), i);
                }
            }
        }

        if (!taskPostposition.isEmpty()) {
            this.getModel().batchCreateNewEntryRow(POSTPOSITIONTASKENTRY, taskPostposition.size());
            for (int j = 0; j < taskPostposition.size(); j++) {
                DynamicObject taskPost = taskPostposition.get(j);
                if (taskPost.getDynamicObject(POSTPOSITIONTASK) != null) {
                    this.getModel().setValue(POSTPOSITIONTASK, taskPost.getDynamicObject(POSTPOSITIONTASK), j);
                    this.getModel().setValue("taskrelationtwo", taskPost.getString("taskrelationtwo"), j);
                    this.getModel().setValue(POSTDELAYED, taskPost.getBigDecimal(POSTDELAYED), j);
                }
            }
        }
        if (this.getView().getParentView() instanceof ListView) {
            ListView listView = (ListView) this.getView().getParentView();
            Object project = GanttUtils.getFilterValue(PROJECTID, listView.getPageId());
            // Project id comes from the parent Gantt page's filter; with no filter value it falls
            // back to 0.
            long projectId = Objects.nonNull(project) ? (long) project : 0;

            BasedataEdit ctlprevtask = (BasedataEdit) this.getControl(PREPOSITIONTASK);
            BasedataEdit ctlposttask = (BasedataEdit) this.getControl(POSTPOSITIONTASK);

            // The same list limits both pickers to the current project and excludes the current
            // task.
            final QFilter proFilter = new QFilter(PROJECTID, "=", projectId);
            final QFilter idFilter = new QFilter("id", "!=", taskId);
            List<QFilter> fs = new ArrayList<>();
            fs.add(proFilter);
            fs.add(idFilter);
            ctlprevtask.setQFilters(fs);
            ctlposttask.setQFilters(fs);
        }
    }

    @Override
    public void click(final EventObject evt) {

        super.click(evt);
        // btncancel is registered but has no case here, so it falls to default.
        if (evt.getSource() instanceof Button) {
            final Button btn = (Button) evt.getSource();
            switch (btn.getKey()) {
                case BTNOK:
                    saveRelation();
                    break;
                case "previoustask":
                    previousTask();
                    break;
                case "nexttask":
                    nextTask();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 向上导航
     */
    private void previousTask() {

        // Moves to the previous task in the cached list; at index 0 nothing happens. Unsaved edits
        // are discarded because initData clears and reloads the entries.
        String idJson = getPageCache().get(TASKIDS);
        List<Long> ids = null;
        if (StringUtils.isNotEmpty(idJson)) {
            ids = JSONObject.parseObject(idJson, List.class);
            int colindex = Integer.parseInt(this.getModel().getValue("colindex").toString());

            if (colindex != 0) {
                // Example: colindex 2 loads ids[1]; initColIndex then stores 1 and updates the
                // buttons before initData reloads the rows.
                colindex = colindex - 1;
                Long taskid = ids.get(colindex);
                this.initColIndex(taskid);
                this.initData(taskid);
            }

        }
    }

    /**
     * 向下导航
     */
    private void nextTask() {

        // Mirror of previousTask; at the last index nothing happens, otherwise it moves to
        // ids[colindex + 1].
        String idJson = getPageCache().get(TASKIDS);
        List<Long> ids = null;
        if (StringUtils.isNotEmpty(idJson)) {
            ids = JSONObject.parseObject(idJson, List.class);
            int colindex = Integer.parseInt(this.getModel().getValue("colindex").toString());

            if (colindex != ids.size() - 1) {
                colindex = colindex + 1;
                Long taskid = ids.get(colindex);
                this.initColIndex(taskid);
                this.initData(taskid);
            }

        }
    }

    /**
     * 保存前后置任务数据
     */
    private void saveRelation() {

        // Loads the task fresh from the database, empties both its entries and refills them from
        // the form rows, so the saved entries match the form exactly.
        final ArrayList<DynamicObject> values = new ArrayList<>();
        DynamicObject pageValue = this.getModel().getDataEntity(true);
        DynamicObject taskObj = (DynamicObject) this.getModel().getValue("task");
        DynamicObjectCollection resPreposition = pageValue.getDynamicObjectCollection(PREPOSITIONTASKENTRY);
        DynamicObjectCollection resPostposition = pageValue.getDynamicObjectCollection(POSTPOSITIONTASKENTRY);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskObj.getPkValue(), "pmts_task");
        DynamicObjectCollection taskPreposition = task.getDynamicObjectCollection(PREPOSITIONTASKENTRY);
        taskPreposition.clear();
        DynamicObjectCollection taskPostposition = task.getDynamicObjectCollection(POSTPOSITIONTASKENTRY);
        taskPostposition.clear();
        for (DynamicObject resPrep : resPreposition) {
            // Rows with no task chosen are dropped instead of saved as empty links.
            if (resPrep.getDynamicObject(PREPOSITIONTASK) == null) {
                continue;
            }
            DynamicObject entry = new DynamicObject(taskPreposition.getDynamicObjectType());
            entry.set(PREPOSITIONTASK, resPrep.getDynamicObject(PREPOSITIONTASK));
            entry.set("taskrelation", resPrep.getString("taskrelation"));
            entry.set("predelayed", resPrep.getBigDecimal("predelayed"));
            taskPreposition.add(entry);

        }
        for (DynamicObject resPost : resPostposition) {
            if (resPost.getDynamicObject(POSTPOSITIONTASK) == null) {
                continue;
            }
            DynamicObject entry = new DynamicObject(taskPostposition.getDynamicObjectType());
            entry.set(POSTPOSITIONTASK, resPost.getDynamicObject(POSTPOSITIONTASK));
            entry.set("taskrelationtwo", resPost.getString("taskrelationtwo"));
            entry.set(POSTDELAYED, resPost.getBigDecimal(POSTDELAYED));
            taskPostposition.add(entry);
        }

        values.add(task);

        OperateOption operateOption = OperateOption.create();
        // The parent page id is passed to the save operation as the pageId variable.
        operateOption.setVariableValue("pageId", this.getView().getParentView().getPageId());
        OperationResult operationResult =
                OperationServiceHelper.executeOperate("save", "pmts_task", values.toArray(new DynamicObject[values.size()]),
                        operateOption);
        // Even with no errors or validation messages, the result message is checked for the
        // circular-reference text; if it is found it is shown as an error and no success handling
        // runs.
        if (operationResult.getAllErrorOrValidateInfo().isEmpty()) {
            String errorMsg = ResManager.loadKDString("存在循环引用，引用路径为",
                    "ResetRelationPlugin_2", "mmc-fmm-formplugin", new Object[0]);
            if (StringUtils.isNotBlank(operationResult.getMessage()) && operationResult.getMessage().contains(errorMsg)) {
                this.getView().showErrorNotification(operationResult.getMessage());
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                        "ResetRelationPlugin_1", "mmc-fmm-formplugin", new Object[0]));
                // Only on success are the saved ids passed to ProjectPlanTypeHelper.
                ProjectPlanTypeHelper.projectPlanTypeTaskEdit(operationResult.getSuccessPkIds());
            }
        } else {
            // Any errors or validation messages are shown through the standard operation result
            // display.
            this.getView().showOperationResult(operationResult);
        }

    }

}
