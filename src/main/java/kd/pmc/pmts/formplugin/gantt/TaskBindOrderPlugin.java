/*
 * List plugin that lets a user bind project tasks shown in a Gantt chart to work order entries,
 * through one shared modal binding form opened in different modes. A button click collects the
 * selected Gantt tasks, which must be pmts_task rows with schedule type "1", and where needed the
 * selected or unbound order entries, checks how many were chosen, then opens the form with a
 * "type" parameter and a close callback keyed by the button. When the form closes with data,
 * closedCallBack shows a success message, reselects the cached tasks in the Gantt control and asks
 * a remote service for actions that refresh the order page. Collect binding takes two steps: a
 * type-selection form first, whose result is stored under "collecttype" in the page cache, then
 * the binding form. State is shared only through page cache keys such as selectTask, collecttype,
 * orderPageId, createOrg and entryTag, which other code must fill before these handlers run.
 */
package kd.pmc.pmts.formplugin.gantt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.impl.GanttModelTaskViewDataBuild;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.pmc.pmts.common.util.BindOrderUtils;
import kd.pmc.pmts.common.util.SaveStandardTaskUtils;

/**
 * 任务绑卡表单插件类
 *
 */
public class TaskBindOrderPlugin extends AbstractListPlugin {

    /**
     * Each button key is also the close-callback action id, but the show methods pass literal
     * strings equal to these constants, so a renamed constant must be matched there or
     * closedCallBack will stop recognising the action.
     */
    private static final String BTN_ADD = "btnaddbind";
    private static final String BTN_REPLACE = "btnreplacebind";
    private static final String BTN_DELETE = "btndeletebind";
    private static final String BTN_AUTO = "btnautobind";
    private static final String BTN_COLLECT = "btncollect";
    private static final String BTN_SPLIT = "btnsplit";
    private static final String BTN_GROUP = "btngroup";

    /**
     * 添加事件监听
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only keys registered here reach click; each must equal a control key on the form for the
        // branch in click to fire.
        this.addClickListeners(new String[]{BTN_ADD, BTN_REPLACE, BTN_DELETE, BTN_AUTO, BTN_COLLECT,
                BTN_SPLIT, BTN_GROUP});
    }

    /**
     * 监听事件处理方法
     *
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Dispatch is by the key of the clicked control; a key not in the chain is ignored after
        // the base handling.
        String key = ((Control) evt.getSource()).getKey();
        //新增任务绑卡
        if (StringUtils.equals(BTN_ADD, key)) {
            // Unlike most of the other actions, add binding can open with no task selected, so it
            // chooses its mode from the selection.
            this.showAddBindForm();
        } else if (StringUtils.equals(BTN_REPLACE, key)) {
            //替换任务绑卡
            this.showReplaceBindForm();
        } else if (StringUtils.equals(BTN_DELETE, key)) {
            //删除任务绑卡
            this.showDeleteBindForm();
        } else if (StringUtils.equals(BTN_AUTO, key)) {
            //自动绑卡
            this.showAutoBindForm();
        } else if (StringUtils.equals(BTN_COLLECT, key)) {
            //归集绑卡，先选择归集类型
            this.showCollectTypeForm();
        } else if (StringUtils.equals(BTN_SPLIT, key)) {
            //拆分绑卡处理
            this.showSplitForm();
        } else if (StringUtils.equals(BTN_GROUP, key)) {
            //组合绑卡处理
            this.showGroupForm();
        }
    }

    /**
     * 界面关闭之后回调方法
     *
     * @param event 事件对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The base callback runs first so framework handling is kept before this plugin reacts.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // A child form closed without returning data produces no message, no reselection and no
        // order refresh, for every action id.
        if (returnData == null) {
            return;
        }
        if (StringUtils.equals(BTN_ADD, actionId)) {
            //新增任务绑卡
            refreshViewDatas(ResManager.loadKDString("新增绑卡成功。", "TaskBindOrderPlugin_0", "mmc-fmm-formplugin", new Object[0]));
        } else if (StringUtils.equals(BTN_REPLACE, actionId)) {
            //替换任务绑卡
            refreshViewDatas(ResManager.loadKDString("替换绑卡成功。", "TaskBindOrderPlugin_1", "mmc-fmm-formplugin", new Object[0]));
        } else if (StringUtils.equals(BTN_DELETE, actionId)) {
            //删除任务绑卡
            refreshViewDatas(ResManager.loadKDString("删除绑卡成功。", "TaskBindOrderPlugin_2", "mmc-fmm-formplugin", new Object[0]));
        } else if (StringUtils.equals(BTN_AUTO, actionId)) {
            //自动绑卡
            refreshViewDatas(ResManager.loadKDString("自动绑卡成功。", "TaskBindOrderPlugin_3", "mmc-fmm-formplugin", new Object[0]));
        } else if (StringUtils.equals(BTN_COLLECT, actionId)) {
            //归集绑卡
            refreshViewDatas(ResManager.loadKDString("归集绑卡成功。", "TaskBindOrderPlugin_4", "mmc-fmm-formplugin", new Object[0]));
        } else if (StringUtils.equals(BTN_SPLIT, actionId)) {
            //拆分绑卡
            this.getPageCache().put("selectTask", SerializationUtils.toJsonString(new ArrayList<String>()));
            // Split and group reset the cached selection to an empty JSON list, so reSelectDatas
            // refreshes the whole view instead of re-marking the previously selected task rows;
            // the other actions keep the selection written by getSelectTask.
            refreshViewDatas(ResManager.loadKDString("拆分绑卡成功。", "TaskBindOrderPlugin_5", "mmc-fmm-formplugin", new Object[0]));
        } else if (StringUtils.equals(BTN_GROUP, actionId)) {
            //组合绑卡
            this.getPageCache().put("selectTask", SerializationUtils.toJsonString(new ArrayList<String>()));
            refreshViewDatas(ResManager.loadKDString("组合绑卡成功。", "TaskBindOrderPlugin_6", "mmc-fmm-formplugin", new Object[0]));
        } else if (StringUtils.equals("collecttype", actionId)) {
            // 归集类型确认
            this.getPageCache().put("collecttype", (String) returnData);
            this.showCollectForm();
        }
    }

    /**
     * 刷新界面数据
     *
     * @param msg 提示信息
     */
    protected void refreshViewDatas(String msg) {
        // A null or empty message skips the notification but still reselects and refreshes.
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showSuccessNotification(msg);
        }
        // 重新选中甘特图中的任务数据
        this.reSelectDatas();
        // orderPageId identifies the separate work order page; it must already be in the view's
        // page cache or the service receives a null page id.
        String pageid = this.getView().getPageCache().get("orderPageId");
        //调工序计划刷新方法
        Map<Object, Object> bfParam = new HashMap<Object, Object>(16);
        bfParam.put("pageId", pageid);
        if (bfParam.size() > 0) {
            try {
                // The sfc service returns a list of client actions for the order page; they are
                // forwarded unchanged through sendDynamicFormAction addressed to that page id.
                List<Object> result = (List<Object>) DispatchServiceHelper.invokeBizService("mmc", "sfc",
                        "MroManufPmcTechQueryService", "refreshMroManuPMCfTechData", new Object[]{bfParam});
                if (result == null) {
                    // A null result is turned into an exception inside the try so the catch below
                    // reports it with the same wrapped message.
                    throw new KDBizException("return data is null");
                }
                Map<String, Object> arg = new HashMap<>();
                arg.put("pageId", pageid);
                arg.put("actions", result);
                ((ListView) this.getView()).getClientProxy().addAction("sendDynamicFormAction", arg);
            } catch (final Exception ex) {
                // Any failure, including the null-result case, is rethrown as a business exception
                // whose text uses the exception message, or its toString when the message is null.
                throw new KDBizException(new ErrorCode("ProtransferBillUnBackFlushOp",
                        String.format(ResManager.loadKDString("调用工序计划刷新方法接口“MroManufPmcTechQueryService->refreshMroManuPMCfTechData”失败:%1$s。",
                                        "TaskBindOrderPlugin_14", "mmc-fmm-formplugin", new Object[0]),
                                (ex.getMessage() != null) ? ex.getMessage() : ex.toString())),
                        new Object[]{ex});
            }
        }
    }

    /**
     * 显示新增绑卡
     */
    protected void showAddBindForm() {
        // getSelectTask runs before the order check, so the selectTask cache is rewritten even
        // when the form is not shown.
        FormShowParameter formShowParameter = this.createFormShowParameter();
        List<String> selectTask = this.getSelectTask();
        String type = "add_task";
        // With zero qualifying tasks the mode becomes "add_notask"; with one or more it stays
        // "add_task", and all selected task ids are passed either way.
        if (selectTask.isEmpty()) {
            type = "add_notask";
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btnaddbind"));
        formShowParameter.setCustomParam("task", selectTask);
        formShowParameter.setCustomParam("type", type);
        formShowParameter.setCustomParam("project", BindOrderUtils.getProjectId(this.getView()));
        formShowParameter.setCustomParam("createOrg", this.getPageCache().get("createOrg"));
        formShowParameter.setCustomParam("planType", BindOrderUtils.getPlanTypeId(this.getView()));
        Set<Long> selectOrder = this.getSelectOrder();
        // At least one order entry must be selected on the order page; the service call in
        // getSelectOrder happens even when tasks are missing.
        if (selectOrder.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择工单数据。",
                    "TaskBindOrderPlugin_7", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        formShowParameter.setCustomParam("order", selectOrder);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 显示替换绑卡
     */
    protected void showReplaceBindForm() {
        // Replace binding needs at least one selected order and exactly one task; orders are
        // checked first, so with nothing selected the user sees the order message.
        FormShowParameter formShowParameter = this.createFormShowParameter();
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btnreplacebind"));
        formShowParameter.setCustomParam("type", "replace");
        formShowParameter.setCustomParam("project", BindOrderUtils.getProjectId(this.getView()));
        formShowParameter.setCustomParam("createOrg", this.getPageCache().get("createOrg"));
        List<String> selectTask = this.getSelectTask();
        Set<Long> selectOrder = this.getSelectOrder();
        if (selectOrder.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择工单数据。",
                    "TaskBindOrderPlugin_7", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        if (selectTask.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要处理的任务数据。",
                    "TaskBindOrderPlugin_8", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        // For example two selected tasks fail here while one passes; the selected order set may
        // hold any number of entries.
        if (selectTask.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("替换绑卡时，只能选择一行任务数据。",
                    "TaskBindOrderPlugin_9", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        formShowParameter.setCustomParam("task", selectTask);
        formShowParameter.setCustomParam("order", selectOrder);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 显示删除绑卡
     */
    protected void showDeleteBindForm() {
        // Delete binding works from tasks alone: no order or plan type parameter is sent and the
        // order page is not queried.
        FormShowParameter formShowParameter = this.createFormShowParameter();
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btndeletebind"));
        formShowParameter.setCustomParam("type", "delete");
        formShowParameter.setCustomParam("project", BindOrderUtils.getProjectId(this.getView()));
        formShowParameter.setCustomParam("createOrg", this.getPageCache().get("createOrg"));
        List<String> selectTask = this.getSelectTask();
        if (selectTask.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要处理的任务数据。",
                    "TaskBindOrderPlugin_8", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        formShowParameter.setCustomParam("task", selectTask);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 显示自动绑卡
     */
    protected void showAutoBindForm() {
        // Auto binding ignores any selection; it sends every order entry of the project that
        // BindOrderUtils reports as unbound, with no collection type given.
        long projectId = BindOrderUtils.getProjectId(this.getView());
        FormShowParameter formShowParameter = this.createFormShowParameter();
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btnautobind"));
        formShowParameter.setCustomParam("type", "auto");
        formShowParameter.setCustomParam("project", projectId);
        formShowParameter.setCustomParam("createOrg", this.getPageCache().get("createOrg"));
        formShowParameter.setCustomParam("planType", BindOrderUtils.getPlanTypeId(this.getView()));
        // null is passed as the second argument, where showCollectForm passes the chosen
        // collection type.
        Set<Long> unBindOrders = BindOrderUtils.getUnBindEntryIds(projectId, null);
        formShowParameter.setCustomParam("order", unBindOrders);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 显示归集类型选择
     */
    public void showCollectTypeForm() {
        // The type picker uses its own form id rather than createFormShowParameter, and its
        // callback id "collecttype" makes closedCallBack cache the result and open the collect
        // form.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fmm_collection_type");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "collecttype"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 显示归集绑卡
     */
    public void showCollectForm() {
        // Meant to run after the type picker closes: it reads collecttype from the page cache, so
        // a direct call without that entry sends a null type.
        long projectId = BindOrderUtils.getProjectId(this.getView());
        FormShowParameter formShowParameter = this.createFormShowParameter();
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btncollect"));
        formShowParameter.setCustomParam("type", "collect");
        formShowParameter.setCustomParam("project", projectId);
        formShowParameter.setCustomParam("createOrg", this.getPageCache().get("createOrg"));
        formShowParameter.setCustomParam("planType", BindOrderUtils.getPlanTypeId(this.getView()));
        formShowParameter.setCustomParam("collecttype", this.getPageCache().get("collecttype"));
        // The unbound order entries are looked up for the project with the chosen collection type,
        // using the same cached value that is sent to the form.
        Set<Long> unBindOrders = BindOrderUtils.getUnBindEntryIds(projectId, this.getPageCache().get("collecttype"));
        formShowParameter.setCustomParam("order", unBindOrders);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 显示拆分绑卡
     */
    public void showSplitForm() {
        // Split needs exactly one task; its orders come from the task's source bill entries in
        // sfc_mromanuftech, not from the order page selection.
        long projectId = BindOrderUtils.getProjectId(this.getView());
        List<String> selectTask = this.getSelectTask();
        FormShowParameter formShowParameter = this.createFormShowParameter();
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btnsplit"));
        formShowParameter.setCustomParam("type", "split");
        formShowParameter.setCustomParam("project", projectId);
        formShowParameter.setCustomParam("task", selectTask);
        formShowParameter.setCustomParam("createOrg", this.getPageCache().get("createOrg"));
        formShowParameter.setCustomParam("planType", BindOrderUtils.getPlanTypeId(this.getView()));
        if (selectTask.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要处理的任务数据。",
                    "TaskBindOrderPlugin_8", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        if (selectTask.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一行任务进行拆分绑卡。",
                    "TaskBindOrderPlugin_10", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        // Unlike group, an empty entry list is not rejected here, so the form can open with an
        // empty order set.
        List<String> orderEntryIds = BindOrderUtils.getBatchSourceBillEntryIds(selectTask, "sfc_mromanuftech");
        formShowParameter.setCustomParam("order", BindOrderUtils.stringToLong(orderEntryIds));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 显示组合绑卡
     */
    public void showGroupForm() {
        // Group needs two or more tasks: zero triggers the selection message, exactly one the "at
        // least two" message, and any larger count passes.
        long projectId = BindOrderUtils.getProjectId(this.getView());
        List<String> selectTask = this.getSelectTask();
        FormShowParameter formShowParameter = this.createFormShowParameter();
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btngroup"));
        formShowParameter.setCustomParam("type", "group");
        formShowParameter.setCustomParam("project", projectId);
        formShowParameter.setCustomParam("task", selectTask);
        formShowParameter.setCustomParam("createOrg", this.getPageCache().get("createOrg"));
        formShowParameter.setCustomParam("planType", BindOrderUtils.getPlanTypeId(this.getView()));
        if (selectTask.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要处理的任务数据。",
                    "TaskBindOrderPlugin_8", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        if (selectTask.size() == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少两行项目任务进行组合。",
                    "TaskBindOrderPlugin_11", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        // The source entry ids are converted from strings to longs only after the empty check, so
        // at least one linked order is required.
        List<String> orderEntryIds = BindOrderUtils.getBatchSourceBillEntryIds(selectTask, "sfc_mromanuftech");
        if (orderEntryIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的任务未关联工单。",
                    "TaskBindOrderPlugin_12", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        formShowParameter.setCustomParam("order", BindOrderUtils.stringToLong(orderEntryIds));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取列表中选中的工单ID
     *
     * @return 选中的工单Id
     */
    private Set<Long> getSelectOrder() {
        // The initial set is replaced by whatever the service returns; the cast assumes the
        // service returns a Set of Long ids.
        Set<Long> entryIDs = new LinkedHashSet<Long>(8);
        String orderPageId = this.getView().getPageCache().get("orderPageId");
        //调工序计划方法获取选中的工单
        Map<Object, Object> bfParam = new HashMap<Object, Object>(16);
        bfParam.put("pageId", orderPageId);
        if (bfParam.size() > 0) {
            try {
                // The service reports which order rows are selected on the page identified by
                // orderPageId.
                entryIDs = (Set<Long>) DispatchServiceHelper.invokeBizService("mmc", "sfc",
                        "MroManufPmcTechQueryService", "getSelectedMroManuPMCfTechData", new Object[]{bfParam});
                if (entryIDs == null) {
                    throw new KDBizException("return data is null");
                }
            } catch (final Exception ex) {
                // Both a null return and a service error surface as this business exception, so
                // callers never receive null.
                throw new KDBizException(new ErrorCode("MroManufPmcTechQueryService",
                        String.format(ResManager.loadKDString("调用工序计划方法接口“MroManufPmcTechQueryService->getSelectedMroManuPMCfTechData”失败:%1$s。",
                                        "TaskBindOrderPlugin_13", "mmc-fmm-formplugin", new Object[0]),
                                (ex.getMessage() != null) ? ex.getMessage() : ex.toString())),
                        new Object[]{ex});
            }
        }
        return entryIDs;
    }

    /**
     * 获取甘特图中选中的项目任务ID
     *
     * @return 项目任务ID
     */
    private List<String> getSelectTask() {
        List<String> taskIds = new ArrayList<String>(8);
        // The Gantt rows are read from the big-object cache under this page id and "dataList", the
        // list that reSelectDatas rewrites.
        List<GanttRowDataModel> allList = (List<GanttRowDataModel>) GanttBigObjectCache.get(this.getView().getPageId(),
                "dataList");
        for (GanttRowDataModel ganttRowDataModel : allList) {
            // Only selected rows of entity pmts_task are considered; each one triggers a separate
            // single-record load, so cost grows with the selection size.
            if (ganttRowDataModel.getIsSelect()) {
                String objId = ganttRowDataModel.getObjId();
                if (StringUtils.equals(ganttRowDataModel.getEntityFlag(), "pmts_task")) {
                    DynamicObject task = BusinessDataServiceHelper.loadSingle(objId, "pmts_task",
                            SaveStandardTaskUtils.getTaskFields());
                    String scheduletype = task.getString("scheduletype");
                    //只有排程类型为1的任务参与绑卡
                    if (StringUtils.equals("1", scheduletype)) {
                        taskIds.add(objId);
                    }
                }
            }
        }
        // The filtered ids are cached as JSON so reSelectDatas can re-mark the same rows after the
        // binding form closes.
        this.getPageCache().put("selectTask", SerializationUtils.toJsonString(taskIds));
        return taskIds;
    }

    /**
     * 创建参数对象
     *
     * @return 创建参数对象并返回
     */
    private FormShowParameter createFormShowParameter() {
        // Every binding mode shares this modal form; the "type" custom parameter set by each
        // caller selects the mode.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fmm_bindorder_form");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        return formShowParameter;
    }

    /**
     * 工单刷新
     */
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        // Runs after a filter search and repeats the order page refresh of refreshViewDatas
        // without a message or Gantt reselection, with the same failure wrapping.
        String pageid = this.getView().getPageCache().get("orderPageId");
        //调工序计划刷新方法
        Map<Object, Object> bfParam = new HashMap<Object, Object>(16);
        bfParam.put("pageId", pageid);
        if (bfParam.size() > 0) {
            try {
                List<Object> result = (List<Object>) DispatchServiceHelper.invokeBizService("mmc", "sfc",
                        "MroManufPmcTechQueryService", "refreshMroManuPMCfTechData", new Object[]{bfParam});
                if (result == null) {
                    throw new KDBizException("return data is null");
                }
                Map<String, Object> arg = new HashMap<>();
                arg.put("pageId", pageid);
                arg.put("actions", result);
                ((ListView) this.getView()).getClientProxy().addAction("sendDynamicFormAction", arg);
            } catch (final Exception ex) {
                throw new KDBizException(new ErrorCode("ProtransferBillUnBackFlushOp",
                        String.format(ResManager.loadKDString("调用工序计划刷新方法接口“MroManufPmcTechQueryService->refreshMroManuPMCfTechData”失败:%1$s。",
                                        "TaskBindOrderPlugin_14", "mmc-fmm-formplugin", new Object[0]),
                                (ex.getMessage() != null) ? ex.getMessage() : ex.toString())),
                        new Object[]{ex});
            }
        }
    }

    /**
     * Restores the Gantt selection after a binding change by rebuilding the task view and flagging
     * rows whose ids were cached in selectTask.
     */
    private void reSelectDatas() {
        String selectStr = this.getPageCache().get("selectTask");
        // When selectTask is absent or an empty string nothing happens at all; only a cached empty
        // JSON list leads to the full refresh below.
        if (StringUtils.isNotEmpty(selectStr)) {
            List<String> selectTask = (List<String>) SerializationUtils.fromJsonString(selectStr, List.class);
            if (selectTask.isEmpty()) {
                // An empty cached list, as set after split or group, refreshes the whole view
                // instead of rebuilding rows.
                this.getView().invokeOperation("refresh");
                return;
            }
            // The rows are rebuilt from the cached build context and entry tag, so these must be
            // in the caches already.
            GanttModelTaskViewDataBuild taskViewDataBuild = new GanttModelTaskViewDataBuild();
            String entryTag = this.getView().getPageCache().get("entryTag");
            GanttBuildContext context = (GanttBuildContext) GanttBigObjectCache.get(this.getView().getPageId(),
                    "ganttBuildContext");
            Map<String, Object> groupData = taskViewDataBuild.getTaskViewData(context, entryTag);
            List<GanttRowDataModel> allList = (List<GanttRowDataModel>) groupData.get("dataList");
            for (GanttRowDataModel ganttRowDataModel : allList) {
                String objId = ganttRowDataModel.getObjId();
                // For example, with cached ids [A, B], only rows whose object id is A or B get the
                // select flag; other rows keep the flag set by the build.
                if (selectTask.contains(objId)) {
                    ganttRowDataModel.setIsSelect(true);
                }
            }
            // The refresh payload is pushed to the "ganttctl" custom control, with both Gantt type
            // fields set to pageData.
            Map<String, Object> resultMap = GanttUtils.getReResult("gtRefreshGanttData");
            resultMap.put("success", Boolean.TRUE);
            resultMap.put("targetGanttType", "pageData");
            resultMap.put("ganttType", "pageData");
            CustomControl custCtl = (CustomControl) this.getView().getControl("ganttctl");
            custCtl.setData(resultMap);
            // The rebuilt rows, with their selection flags, are cached under "dataList" together
            // with the context's data model type.
            String cacheKey = "dataList";
            GanttCacheUtils.cacheBigObjectWithDataModel(this.getView().getPageCache(), context.getDataModelType(),
                    cacheKey, allList);
        }
    }

}
