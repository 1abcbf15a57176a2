/*
 * Backs a project-task Gantt list page. When the page's data is created, it caches default display
 * settings and registers right-click menu items, event commands, decorators and drag/adjust
 * commands for the current bill form. These registrations are keyed by "pmts_task", "pmts_wbs" and
 * the bill form id. Toolbar clicks go through itemClick to handlers that read the page's cached
 * row list under "dataList" (rows flagged pmts_task or pmts_wbs, each with a selection flag and
 * object id) and check the selection. Depending on the button, a handler then changes selection,
 * toggles task bar visibility, imports milestones, opens task creation, or builds a push parameter
 * and opens the push dialog. Dialog results come back through closedCallBack by action id, and
 * selection changes are written back to the cache and sent to the "ganttctl" control.
 */
package kd.pmc.pmts.formplugin.gantt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttAfterBuildDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttAfterBuildSchemeDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttEventSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttGroupDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLinkTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttResourceDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttResourceEditSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskMoveSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttToDoTaskViewSingleton;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttMenusUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.botp.runtime.ConvertOpRule;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmc.pmts.business.helper.MileStoneTplHelper;
import kd.pmc.pmts.business.task.TaskSubBuildDecoratorSingleton;
import kd.pmc.pmts.common.enums.ProjectListeEnum;
import kd.pmc.pmts.common.helper.PmtsShowFormHelper;
import kd.pmc.pmts.common.helper.TaskScheduleHelper;
import kd.pmc.pmts.common.util.ShowFormUtils;
import kd.pmc.pmts.formplugin.gantt.command.CrosslineCommand;
import kd.pmc.pmts.formplugin.gantt.command.TaskSplitViewCommand;

import org.apache.log4j.Logger;

/**
 * List plugin for the Gantt task lists; all per-page state lives in the page cache or the
 * big-object cache keyed by page id, so the plugin keeps no instance fields.
 */
public class GanttListPlugin extends AbstractListPlugin {
    /**
     * Serves both as a toolbar item key and as the push type passed to toPushList, which maps it
     * to the target entity pmts_projectoutsour.
     */
    public static final String TO_PRO_OUTSOUR = "toprooutsour";
    /**
     * Toolbar item key routed to readMilepost; afterCreateNewData hides a control with the same
     * key on every bill form except pmts_task_masterplan.
     */
    private static final String BAR_READMILEPOST = "readmilepost";
    private static final String SHOWHIDECROSS = "showhidecross";
    /**
     * Boolean field on the WBS that must be true before the outsourcing list can be pushed.
     */
    public static final String HEADER_CHECKOUTSOUR = "checkoutsour";
    /**
     * Used both as the key for reading the chosen project from the Gantt filter and as the field
     * in the QFilter on pmts_wbs.
     */
    private static final String PROJECTID = "projectnum.id";

    private static final Logger logger = Logger.getLogger(GanttListPlugin.class);
    /**
     * When the common filter being searched is the project field, blanks every custom filter entry
     * for planstartdate before the search runs. The entry's Value becomes a single empty string
     * and its Compare becomes an empty string, so the date condition no longer narrows the result.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        //点击查询前清除FieldName是planstartdate的过滤条件
        Map<String, List<Object>> currentCommonFilter =args.getCurrentCommonFilter();
        if( currentCommonFilter!=null && PROJECTID.equals(args.getCurrentCommonFilter().get("FieldName").get(0))){
            // The custom filter is a list of maps, each holding FieldName, Value and Compare
            // lists; entries are edited in place, so the search uses the changed maps.
            List<Map<String, List<Object>>> customfilter = (List<Map<String, List<Object>>>) args.getFilterValues().get("customfilter");
            for(Map<String, List<Object>> stringListMap :customfilter) {
                // List.contains tests for an element exactly equal to "planstartdate", not for a
                // substring.
                if (stringListMap.get("FieldName").contains("planstartdate")) {
                    ArrayList emptyValue = new ArrayList(2);
                    emptyValue.add("");
                    //重新赋值为空
                    stringListMap.put("Value",emptyValue );
                    stringListMap.put("Compare", Collections.singletonList(""));
                }
            }
        }

    }

    /**
     * Builds the default Gantt display model with all the listed switches turned on and caches it
     * under "defaultPageShowSet" for this page id, so it is available once the page exists.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        GanttPageShowModel pageShowModel= new GanttPageShowModel();
        pageShowModel.setIsTaskBorderShow(Boolean.TRUE);
        pageShowModel.setIsLineShow(Boolean.TRUE);
        pageShowModel.setIsRowCheckBoxShow(Boolean.TRUE);
        pageShowModel.setNormalBarsShow(Boolean.TRUE);
        pageShowModel.setTaskFilter3(Boolean.TRUE);
        pageShowModel.setShowRisk(Boolean.TRUE);
        pageShowModel.setShowPercentValue(Boolean.TRUE);
        pageShowModel.setIsRankMode(Boolean.TRUE);
        pageShowModel.setShowIndex(Boolean.TRUE);
        pageShowModel.setWeekedBgShow(Boolean.TRUE);
        GanttCacheUtils.cacheBigObject(this.getView().getPageId(), "defaultPageShowSet", pageShowModel);

    }

    /**
     * Registers everything the Gantt framework needs for this bill form, then adjusts toolbar
     * visibility by form type. Forms whose id contains "history" become read-only views with task
     * split viewing. Forms whose id contains "release" keep split command registration but lose
     * the editing menus. All other forms get the full set of edit menus.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The cast assumes the page was opened as a list; the bill form id read from it is part of
        // every registration key below.
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        //设置页面右键编辑项目选择框
        GanttEventSingleton.getSingleInstance().registerEventCommand("copyTask",billFormId , "kd.pmc.pmts.formplugin.gantt.command.CopyTaskCommand");
        // Commands are bound to class names as plain strings and are resolved later, so renaming
        // or moving a command class is not caught at compile time.
        GanttEventSingleton.getSingleInstance().registerEventCommand("deleteTask",billFormId , "kd.pmc.pmts.formplugin.gantt.command.DeleteTaskCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("crossline", billFormId , "kd.pmc.pmts.formplugin.gantt.command.CrosslineCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("crosslinedelete", billFormId , "kd.pmc.pmts.formplugin.gantt.command.CrosslinedeleteCommand");
        // upTask and downTask share MoveTaskCommand, so that class must tell the two apart by the
        // event it receives.
        GanttEventSingleton.getSingleInstance().registerEventCommand("upTask", billFormId , "kd.pmc.pmts.formplugin.gantt.command.MoveTaskCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("downTask", billFormId , "kd.pmc.pmts.formplugin.gantt.command.MoveTaskCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("copywbs", billFormId , "kd.pmc.pmts.formplugin.gantt.command.CopyWbsCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("deletewbs", billFormId , "kd.pmc.pmts.formplugin.gantt.command.DeleteWbsCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("relationOrder", billFormId , "kd.pmc.pmts.formplugin.gantt.command.RelationOrderCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("advanceChangeTask", billFormId , "kd.pmc.pmts.formplugin.gantt.command.AdvanceChangeTaskCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("editRow", billFormId , "kd.pmc.pmts.formplugin.gantt.command.PmtsTaskEditCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("viewResourceDetail", billFormId , "kd.pmc.pmts.formplugin.gantt.command.ViewResourceDetailCommand");
        // The five fastdefined* events all map to FastdefinedCommand, which covers inserting
        // tasks, milestones and lower-level WBS.
        GanttEventSingleton.getSingleInstance().registerEventCommand("fastdefinedcreatetask", billFormId , "kd.pmc.pmts.formplugin.gantt.command.FastdefinedCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("fastdefinedcreatemilepost", billFormId , "kd.pmc.pmts.formplugin.gantt.command.FastdefinedCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("fastdefinednextwbs", billFormId , "kd.pmc.pmts.formplugin.gantt.command.FastdefinedCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("fastdefinednexttask", billFormId , "kd.pmc.pmts.formplugin.gantt.command.FastdefinedCommand");
        GanttEventSingleton.getSingleInstance().registerEventCommand("fastdefinednextmilepost", billFormId , "kd.pmc.pmts.formplugin.gantt.command.FastdefinedCommand");
        //用于筛选控制跨项目链接操作
        GanttDecoratorSingleton.getSingleInstance().registerDecoratorClass("pmts_task", "kd.pmc.pmts.formplugin.gantt.decorator.TaskCrossDecorator");
        // Both decorators are registered for the entity "pmts_task" only, with no bill form id,
        // unlike the after-build decorators below.
        GanttDecoratorSingleton.getSingleInstance().registerDecoratorClass("pmts_task", "kd.pmc.pmts.formplugin.gantt.decorator.TaskLinkDecorator");
        //加载任务数据前前将任务portjectid赋值给projectid
        GanttAfterBuildSchemeDecoratorSingleton.getSingleInstance().registerDecoratorClass("pmts_task",billFormId,"kd.pmc.pmts.formplugin.gantt.decorator.TaskAfterBuildSchemeDecorator");
        //构建完成后设置ischeck属性
        GanttAfterBuildDecoratorSingleton.getSingleInstance().registerDecoratorClass("pmts_task",billFormId,"kd.pmc.pmts.formplugin.gantt.decorator.TaskAfterBuildDecorator");
        //级联展开重新设置索引
        GanttAfterBuildDecoratorSingleton.getSingleInstance().registerDecoratorClass("pmts_task",billFormId,"kd.pmc.pmts.formplugin.gantt.decorator.TaskIndexDecorator");

        // Registered for the entity only, like the two decorators registered just above.
        GanttResourceDecoratorSingleton.getSingleInstance().registerDecoratorClass("pmts_task","kd.pmc.pmts.formplugin.gantt.decorator.TaskEntityFlagIndexDecorator");
        GanttEventSingleton.getSingleInstance().registerEventCommand("distributeTask", billFormId , "kd.pmc.pmts.formplugin.gantt.command.DistributeTaskCommand");
        GanttTaskMoveSingleton.getSingleInstance().registerAdjustCommand("pmts_task",billFormId,"kd.pmc.pmts.formplugin.gantt.command.AdjustPmtsTaskCommand");
        GanttTaskMoveSingleton.getSingleInstance().registerDragCommand("pmts_task",billFormId,"kd.pmc.pmts.formplugin.gantt.command.DragPmtsTaskCommand");
        //注册右键菜单项
        GanttMenusUtils.registerMenums(ResManager.getLocaleString("详情","GanttListPlugin_61", "mmc-fmm-formplugin"), "cellClickGtTreeList", 0, "pmts_task" + "_" + billFormId);
        // Task-bar menus use the key "pmts_task_" plus the bill form id, so each bill form keeps
        // its own menu set.
        GanttMenusUtils.registerTaskMenums(ResManager.getLocaleString("查看任务","GanttListPlugin_62", "mmc-fmm-formplugin"), "barClickGtList", 0, "pmts_task" + "_" + billFormId);
        GanttMenusUtils.registerTaskMenums(ResManager.getLocaleString("标签设置","GanttListPlugin_63", "mmc-fmm-formplugin"), "labelContentSet", 4, "pmts_task" + "_" + billFormId);
        // The "labelContentSet" menu item registered above only takes effect because this binds
        // the same event name to a command class.
        GanttEventSingleton.getSingleInstance().registerEventCommand("labelContentSet", billFormId , "kd.pmc.pmts.formplugin.gantt.command.LabelContentSetCommand");
       
        // The same "详情" caption is registered separately for WBS rows under the "pmts_wbs_" key.
        GanttMenusUtils.registerMenums(ResManager.getLocaleString("详情","GanttListPlugin_61", "mmc-fmm-formplugin"), "cellClickGtTreeList", 0, "pmts_wbs" + "_" + billFormId);
        GanttMenusUtils.registerToDoTaskMenums(ResManager.getLocaleString("详情","GanttListPlugin_61", "mmc-fmm-formplugin"), "barClickGtList", 0, "pmts_task" + "_" + billFormId);
        // Marks pmts_task resources as editable for this bill form.
        GanttResourceEditSingleton.getSingleInstance().registerEditAble("pmts_task",billFormId);
        

        // Both sub-build decorators are registered together as one list for pmts_task.
        List<String> classList = Arrays.asList("kd.pmc.pmts.formplugin.gantt.decorator.TaskPlanSubCrossDecorator", "kd.pmc.pmts.formplugin.gantt.decorator.TaskBaseLineSubCrossDecorator");
        TaskSubBuildDecoratorSingleton.getSingleInstance().registerDecoratorClass("pmts_task", classList);
        GanttToDoTaskViewSingleton.getSingleInstance().registerSubTaskViewCommand("pmts_task", billFormId, "kd.pmc.pmts.formplugin.gantt.command.SubTaskViewCommand");

        // Reads the cached "datasource" object for this page, so that object must already be
        // cached when page data is created.
        groupDecoratorRegister();

        // The version-type toolbar item is hidden on every bill form.
        this.getView().setVisible(false,"tblversiontype");
        //读取检修主资源计划引用的计划模板按钮，仅主计划显示
        if(!billFormId.equals("pmts_task_masterplan")){
            // The milestone-reading button stays visible only when the bill form id is exactly
            // pmts_task_masterplan.
            this.getView().setVisible(false,"readmilepost");
        }

        // Checked by substring, so any bill form id containing "history" takes this read-only
        // branch and skips the edit menus.
        if(billFormId.contains("history")){
            // Stores the historyVersion flag in the page cache; release forms set the same flag
            // further down.
            getPageCache().put("historyVersion","historyVersion");
            //禁用一些按钮
            this.getView().setVisible(false,"lineisshow","tbldel","tbllog");
            // 注册历史版本的任务拆分查看右键项
            GanttMenusUtils.registerMenums(TaskSplitViewCommand.getName(), "tasksplitview", 11, "pmts_task" + "_" + billFormId);
            // Task split view is added to both the row menu and the task-bar menu.
            GanttMenusUtils.registerTaskMenums(TaskSplitViewCommand.getName(), "tasksplitview", 4, "pmts_task" + "_" + billFormId);
            GanttEventSingleton.getSingleInstance().registerEventCommand("tasksplitview", billFormId , "kd.pmc.pmts.formplugin.gantt.command.TaskSplitViewCommand");
        }else {
            // The relation-delete menu is left out for the master plan and for any form containing
            // "release"; pmts_task_mplan_release already matches the substring test.
            if(!StringUtils.equals(billFormId,"pmts_task_masterplan") && !StringUtils.equals(billFormId,"pmts_task_mplan_release") && !billFormId.contains("release")) {
                //注册删除连线按钮
                GanttMenusUtils.registerTaskMenums(ResManager.getLocaleString("删除关系", "GanttListPlugin_64", "mmc-fmm-formplugin"), "crosslinedelete", 1, "pmts_task" + "_" + billFormId);

            }
            // Copy/delete WBS, resource distribution, insert and task split menus are added only
            // for forms without "release" in their id.
            if(!billFormId.contains("release")) {
                //注册复制wbs
                GanttMenusUtils.registerMenums(ResManager.getLocaleString("复制", "GanttListPlugin_65", "mmc-fmm-formplugin"), "copywbs", 1, "pmts_wbs" + "_" + billFormId);
                //注册删除wbs
                GanttMenusUtils.registerMenums(ResManager.getLocaleString("删除","GanttListPlugin_66", "mmc-fmm-formplugin"), "deletewbs", 2, "pmts_wbs" + "_" + billFormId);
                //注册分配资源
                GanttMenusUtils.registerMenums(ResManager.getLocaleString("分配","GanttListPlugin_67", "mmc-fmm-formplugin"), "distributeTask", 5, "pmts_task" + "_" + billFormId);
                //插入同级任务
                GanttMenusUtils.registerMenums(ResManager.getLocaleString("插入任务","GanttListPlugin_68", "mmc-fmm-formplugin"), "fastdefinedcreatetask", 7, "pmts_task" + "_" + billFormId);
                //插入同级里程碑
                GanttMenusUtils.registerMenums(ResManager.getLocaleString("插入里程碑","GanttListPlugin_69", "mmc-fmm-formplugin"), "fastdefinedcreatemilepost", 8, "pmts_task" + "_" + billFormId);
                //插入下级wbs
                GanttMenusUtils.registerMenums(ResManager.getLocaleString("插入下级WBS","GanttListPlugin_70", "mmc-fmm-formplugin"), "fastdefinednextwbs", 7, "pmts_wbs" + "_" + billFormId);
                //插入下级任务
                GanttMenusUtils.registerMenums(ResManager.getLocaleString("插入下级任务","GanttListPlugin_71", "mmc-fmm-formplugin"), "fastdefinednexttask", 8, "pmts_wbs" + "_" + billFormId);
                //插入下级里程碑
                GanttMenusUtils.registerMenums(ResManager.getLocaleString("插入下级里程碑","GanttListPlugin_72", "mmc-fmm-formplugin"), "fastdefinednextmilepost", 9, "pmts_wbs" + "_" + billFormId);
                //任务拆分
                GanttMenusUtils.registerMenums(ResManager.getLocaleString("任务拆分","GanttListPlugin_60", "mmc-fmm-formplugin"), "taskSplit", 11, "pmts_task" + "_" + billFormId);
            }
            // 注册拆分任务命令
            GanttEventSingleton.getSingleInstance().registerEventCommand("taskSplit", billFormId , "kd.pmc.pmts.formplugin.gantt.command.TaskSplitCommand");
            // Release forms get the same historyVersion page-cache flag as history forms, although
            // the taskSplit command above is still registered for them.
            if(billFormId.contains("release")) {
                //发布版本不添加编辑功能
                getPageCache().put("historyVersion","historyVersion");
            }
        }

    }

    /**
     * Registers GroupDecorator for the entity used to group rows, found from the relations of the
     * first entity selection in the cached data source. If no entity selections exist, nothing is
     * registered; if the relation collection is null, the method returns early.
     */
    private void groupDecoratorRegister() {
        DynamicObject dataSource = (DynamicObject)GanttCacheUtils.getCacheBigObject(getView().getPageId(), "datasource");
        // 得到实体集
        DynamicObjectCollection entitySelects = dataSource.getDynamicObjectCollection("entityselect");
        if(!CollectionUtils.isEmpty(entitySelects)) {
            // 得到实体关系
            DynamicObject firstEntitySelect = entitySelects.get(0);
            DynamicObjectCollection entityrelation = firstEntitySelect.getDynamicObjectCollection("entityrelation");
            if(entityrelation==null){
                return;
            }
            // 找出分组所用的上级实体，未找到时取第一个关系的上级实体
            String entityName = "";
            // Nested scan: for each relation i, every later relation j whose rentity number
            // contains i's rentityflag sets entityName to j's upper-level entity number. There is
            // no break, so the last match wins. Example: if relation 0 has flag "x" and relation 1
            // has rentity number "x_entry" and upper level "y", then entityName becomes "y".
            int size = entityrelation.size();
            for(int i=0;i<size;i++){
                DynamicObject relation = entityrelation.get(i);
                String rentityflag = relation.getString("rentityflag");
                for(int j=i+1;j<size;j++){
                    DynamicObject jrelation = entityrelation.get(j);
                    String jnumber = jrelation.getDynamicObject("rentity").getString("number");
                    String ruplevelentity = jrelation.getDynamicObject("ruplevelentity").getString("number");
                    // This is a substring test, so a flag that appears anywhere inside a later
                    // relation's entity number also counts as a match.
                    if(jnumber.contains(rentityflag)){
                        entityName = ruplevelentity;
                    }
                }
            }
            // With no match, the first relation's upper-level entity is used. With an empty
            // relation list, size is 0 and the registration below runs with an empty entity name.
            if(size>0 && entityName.equals("")){
                DynamicObject relation = entityrelation.get(0);
                entityName = relation.getDynamicObject("ruplevelentity").getString("number");
            }
            GanttGroupDecoratorSingleton.getSingleInstance().registerDecoratorClass(entityName, "kd.pmc.pmts.formplugin.gantt.decorator.GroupDecorator");
        }
    }



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Routes toolbar clicks to handlers; unknown keys fall through to the default case and do
     * nothing beyond the superclass handling.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()){
            case "selectall":
                setAllTaskSelectStatus(true);
                break;
            case "selectgroup":
                selectOrCancleGroupTask("selectgroup");
                break;
            case "cancelgroup":
                selectOrCancleGroupTask("cancelgroup");
                break;
            case "cancelall":
                setAllTaskSelectStatus(false);
                break;
            // The four push buttons pass type keys that toPushList maps to target entities and to
            // WBS switch checks.
            case "todemandlist":
                toPushList("demandpush");
                break;
            case "toproductlist":
                toPushList("productpush");
                break;
            case "toprojectpurchlist":
                toPushList("purchasepush");
                break;
            case "toregisitdoclist":
                toPushList("taskplandocpush");
                break;
            // Opens task creation for the selected WBS or for the project.
            case "tblnew":
                //返回对应wbs或者项目的任务新增界面
                returnToAddPage();
                break;
            case TO_PRO_OUTSOUR:
                // 下推项目委外清单
                toPushList(TO_PRO_OUTSOUR);
                break;
            case BAR_READMILEPOST:
                readMilepost();
                break;
            // Toggles the hidden flag of the selected tasks' bars.
            case SHOWHIDECROSS:
                setCrossSelectStatus();
                break;
            default: break;
        }
    }

    /**
     * Handles results of form operations. "refresh" returns before the result is read, and only a
     * successful "positionconnect" leads on to opening the relation dialog.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (StringUtils.equals(args.getOperateKey(), "refresh")) {
            return;
        }
        OperationResult operationResult = args.getOperationResult();
        boolean success = operationResult.isSuccess();
        if (success) {
            if (StringUtils.equals(args.getOperateKey(), "positionconnect")) {
                this.taskConnectOpenWindow();
            }
        }
    }

    /**
     * @description 读取里程碑 从检修主资源计划引用里程碑获取
     */
    private void readMilepost() {
        // Imports the milestones of the plan template used by the selected project's approved
        // resource plan. It does nothing when no project is selected in the filter. It imports at
        // most once per template and project, then refreshes the list.
        Object projectObject = GanttUtils.getFilterValue( PROJECTID, this.getView().getPageId());
        // Without a project chosen in the filter, the method returns without any notification.
        if(projectObject!=null) {
            //获取项目
            final long projectId = Long.parseLong(projectObject.toString());
            //过滤条件：1、检修主资源计划中存在该项目，2、计划审核状态为通过，3、计划模板引用的检修主资源全局版本为空
            QFilter projectFilter = new QFilter("entry_project.projcet", "=", projectId);
            // The plan must be published with value "1" and audited with billstatus "C".
            QFilter pulishstatusFilter = new QFilter("pulishstatus", "=", "1");
            QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
            // Only plans whose version is unset match; the or() below attaches to this filter
            // before it is and-ed into the chain, giving project AND published AND audited AND
            // (version null OR version 0).
            QFilter vfilter = new QFilter("version.id", "is null", null);
            //兼容id为0的情况
            vfilter.or("version.id", "=", 0);
            // QFilter.and returns the same filter object, so projectFilter now carries all four
            // conditions.
            projectFilter.and(pulishstatusFilter).and(billstatusFilter).and(vfilter);
            //查询检修主资源计划
            DynamicObject resourcePlan = QueryServiceHelper.queryOne("pmpd_resourceplan", "id,plantpl", projectFilter.toArray());
            // A plantpl of 0 means no template is referenced; that case and the no-plan case both
            // lead to the same tip.
            if(resourcePlan!=null && resourcePlan.getLong("plantpl")!=0) {
                //引用的是计划模板 获取到模板id
                long tplId = resourcePlan.getLong("plantpl");
                //判断是否已经获取过
                boolean existsTask = MileStoneTplHelper.isImport(tplId, projectId);
                // isImport guards against importing the same template's milestones twice for one
                // project.
                if (!existsTask) {
                    //保存里程碑
                    MileStoneTplHelper.importTplDatas(getView(), tplId, projectId);
                    this.getView().showSuccessNotification(ResManager.loadKDString("读取里程碑成功。", "GanttListPlugin_25", "mmc-fmm-formplugin", new Object[0]));
                    // Refresh is invoked so the imported milestones appear; afterDoOperation
                    // returns right away for "refresh".
                    this.getView().invokeOperation("refresh");

                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("已读取检修主资源计划引用的计划模板。", "GanttListPlugin_56", "mmc-fmm-formplugin", new Object[0]));
                }
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("检修主资源计划未引用计划模板，无法读取计划。", "GanttListPlugin_55", "mmc-fmm-formplugin", new Object[0]));

            }
        }
    }

    /**
     * Checks the row selection before opening the relation picker. Rows are checked in cached
     * order, and the first selected non-task row or the first selected task without a bar stops
     * the method with its tip. At least two selected tasks are required. The current style scheme
     * must have linking on. The picker closes with action "btnok", which closedCallBack handles.
     */
    public void taskConnectOpenWindow(){
        List<GanttRowDataModel> ganttRowDataModelList = (List<GanttRowDataModel>) GanttBigObjectCache.get(getView().getPageId(), "dataList");
        int num = 0;
        for (GanttRowDataModel ganttRowDataModel : ganttRowDataModelList) {
            // A selected WBS or project row anywhere in the list rejects the whole operation.
            if (ganttRowDataModel.getIsSelect() && !ganttRowDataModel.getEntityFlag().equals("pmts_task")){
                getView().showTipNotification(ResManager.loadKDString("请选择要连线的任务。", "GanttListPlugin_41", "mmc-fmm-formplugin", new Object[0]));
                return;
            }else if (ganttRowDataModel.getIsSelect() && StringUtils.equals(ganttRowDataModel.getEntityFlag(),"pmts_task")) {
                num++;
//              选中的任务必须有横道，否则弹框提示
                if (!isHaveCross(ganttRowDataModel)) {
                    getView().showTipNotification(ResManager.loadKDString("请重新选择任务，选中的任务中没有横道。", "GanttListPlugin_42", "mmc-fmm-formplugin", new Object[0]));
                    return;
                }
            }
        }
        // Example: selecting one task with a bar passes the loop with num 1 and stops here.
        if (num<2){
            getView().showTipNotification(ResManager.loadKDString("请选择至少两行任务进行连线操作。", "GanttListPlugin_43", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        TaskScheduleHelper taskScheduleHelper = new TaskScheduleHelper();
        // A non-empty return names the style scheme whose bar settings have linking turned off,
        // and that name is inserted into the tip.
        String isNotlineViewName = taskScheduleHelper.isLineByGanttView(this.getView().getPageId());
        if (StringUtils.isNotEmpty(isNotlineViewName)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("请在%s样式方案的横道设置中开启连线功能。", "GanttListPlugin_44", "mmc-fmm-formplugin", new Object[0]), isNotlineViewName));
            return;
        }
        // The relation picker opens in edit status; its returned string is parsed in taskConnect.
        FormShowParameter formShowParameter = PmtsShowFormHelper.createShowForm("pmts_select_relation", OperationStatus.EDIT);
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"btnok"));
        getView().showForm(formShowParameter);
    }
    /**
     * A row has a bar when at least one cached bar model in "taskDataList" has a parent object id
     * equal to the row's object id; all bar models are scanned each time.
     */
    private boolean isHaveCross(GanttRowDataModel ganttRowDataModel) {
        List<GanttTaskModel> ganttTaskModels = (List<GanttTaskModel>) GanttBigObjectCache.get(getView().getPageId(), "taskDataList");
        int count = 0;
        for (GanttTaskModel ganttTaskModel:ganttTaskModels){
            if (ganttTaskModel.getParentObjId().equals(ganttRowDataModel.getObjId())){
                count++;
            }
        }
        if (count == 0) {
            return false;
        } else {
            return true;
        }

    }


    //返回对应wbs或者项目的任务新增界面
    private void returnToAddPage() {
        // Opens a new pmts_task bill in a new main tab when checkIsSelectGroup accepts the
        // selection. The "wbs" parameter is passed only for a WBS row, so a project-level choice
        // opens the bill with no parameters. The "close" callback refreshes the list when data
        // comes back.
        GanttRowDataModel selectData = checkIsSelectGroup();
        if(selectData!=null){
            Map<String,Object> customParams= new HashMap<>();
            if (StringUtils.equals("pmts_wbs", selectData.getEntityFlag())) {
                customParams.put("wbs",selectData.getObjId());
            }
            BillShowParameter showParameter = ShowFormUtils.assembleShowBillParam("pmts_task", null,
                    customParams, new CloseCallBack(this, "close"), ShowType.MainNewTabPage);
            // Permission checking is turned off for this form show.
            showParameter.setHasRight(false);
            showParameter.setStatus(OperationStatus.ADDNEW);
            this.getView().showForm(showParameter);
        }
    }
    /**
     * Works out which group row a new task should go under. It returns the single selected
     * non-task row, or an empty model when nothing is selected, which stands for the project
     * level. It returns null with a tip when a selected task is met or two group rows are
     * selected. With no cached rows it returns null without a tip.
     */
    private GanttRowDataModel checkIsSelectGroup() {
        List<GanttRowDataModel> ganttRowDataModelList = (List<GanttRowDataModel>) GanttBigObjectCache.get(getView().getPageId(), "dataList");
        if(ganttRowDataModelList==null){
            return null;
        }
        int num = 0;
        boolean isTask =false;
        GanttRowDataModel selectData = null;
        // The loop stops at the first selected task or at the second selected group row. Example:
        // [wbsA selected, wbsB selected, task selected] stops at wbsB with num 2, so the tip comes
        // from the count check rather than the task check.
        for (GanttRowDataModel ganttRowDataModel : ganttRowDataModelList) {
            if (ganttRowDataModel.getIsSelect() && ganttRowDataModel.getEntityFlag().equals("pmts_task")) {
                isTask = true;
                break;
            } else if (ganttRowDataModel.getIsSelect() && !(ganttRowDataModel.getEntityFlag().equals("pmts_task"))) {
                num++;
                if (num == 1) {
                    selectData = ganttRowDataModel;
                }
            }
            if (num == 2) {
                break;
            }
        }
        String errorInfo = ResManager.loadKDString("请选择一个项目或WBS创建任务。", "GanttListPlugin_45", "mmc-fmm-formplugin", new Object[0]);
        if (isTask) {
            getView().showTipNotification(errorInfo);
            return null;
        } else {
            if(num>1){
                getView().showTipNotification(errorInfo);
                return null;
            }else {
                // num 0 and no task selected means nothing was picked, and an empty model is
                // returned so the caller treats it as a project-level task.
                if(num==0){
                    //选中项目
                    return  new GanttRowDataModel();
                }else {
                    return selectData;
                }
            }

        }
    }

    //点击下推项目需求清单/产品清单/采购物料清单/任务计划文档/委外清单按钮下推到项目清单
    private void toPushList(String type){
        // Pushes one audited task into one of five project lists. The user needs the push
        // permission on pmts_task. Exactly one task row must be selected. The task's WBS must
        // enable the matching list. Then a push parameter aimed at the matching target entity is
        // built and the push dialog opens. Each failed check shows a tip and returns.
        String appNumber = this.getView().getFormShowParameter().getAppId();
        // A blank app id on the page falls back to "fmm" for the permission check.
        if(StringUtils.isBlank(appNumber)){
            appNumber = "fmm";
        }
        // The last argument is the permission item id checked for the current user on pmts_task.
        boolean hasPermiss = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appNumber, "pmts_task", "4730fc9f000002ae");
        if(!hasPermiss){
            this.getView().showErrorNotification(ResManager.loadKDString("无项目任务清单\"下推\"权限。", "GanttListPlugin_3", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        List<GanttRowDataModel> ganttRowDataModelList = (List<GanttRowDataModel>) GanttBigObjectCache.get(getView().getPageId(), "dataList");
        boolean isGroup = false;
        int num=0;
        GanttRowDataModel selectData = null;
        // Scanning stops at the first selected non-task row or at the second selected task, so
        // rows after that point are not examined.
        for (GanttRowDataModel ganttRowDataModel : ganttRowDataModelList) {
            if (ganttRowDataModel.getIsSelect() && ganttRowDataModel.getEntityFlag().equals("pmts_task")) {
                num++;
                if(num==1){
                    selectData=ganttRowDataModel;
                }
            } else if (ganttRowDataModel.getIsSelect() && !(ganttRowDataModel.getEntityFlag().equals("pmts_task"))) {
                isGroup = true;
                break;
            }
            if (num == 2) {
                break;
            }
        }
        if (isGroup) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行任务进行操作。", "GanttListPlugin_46", "mmc-fmm-formplugin", new Object[0]));
            return;
        }else {
            // Both zero and several selected tasks give the same "select one row" tip.
            if(num>1 || num==0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行任务进行操作。", "GanttListPlugin_46", "mmc-fmm-formplugin", new Object[0]));
                return;
            }else {
                //获取任务id
                Long id = Long.parseLong(selectData.getObjId());
                //加载任务，存在初始任务时使用初始任务id
                DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(id, "pmts_task");
                // A non-zero initid means the task was derived from an initial task; the push then
                // uses the initial task's id, while the WBS and status checks below still use the
                // loaded task.
                long initid = dataEntity.getLong("initid");
                if(initid != 0L) id = initid;
                // 获取到wbs
                DynamicObject wbs = dataEntity.getDynamicObject("wbs");
                if(wbs == null){
                    this.getView().showTipNotification(ResManager.loadKDString("当前任务不支持关联生成，请维护WBS信息。", "GanttListPlugin_23", "mmc-fmm-formplugin", new Object[0]));
                    return;
                }

                // Each push type has its own WBS switch; note that demandpush is gated by the
                // checkoutsource field.
                if(StringUtils.equals("productpush",type)){
                    if(!wbs.getBoolean("checkproduct")){
                        this.getView().showTipNotification(ResManager.loadKDString("WBS未启用生产清单，无法下推项目生产清单。", "GanttListPlugin_47", "mmc-fmm-formplugin", new Object[0]));
                        return;
                    }
                } else if(StringUtils.equals("demandpush",type)){
                    if(!wbs.getBoolean("checkoutsource")){
                        this.getView().showTipNotification(ResManager.loadKDString("WBS未启用项目需求清单，无法下推项目需求清单。", "GanttListPlugin_48", "mmc-fmm-formplugin", new Object[0]));
                        return;
                    }
                } else if(StringUtils.equals("purchasepush",type)){
                    if(!wbs.getBoolean("checkpurchase")){
                        this.getView().showTipNotification(ResManager.loadKDString("WBS未启用采购物料清单，无法下推项目采购清单。", "GanttListPlugin_49", "mmc-fmm-formplugin", new Object[0]));
                        return;
                    }
                } else if(StringUtils.equals("taskplandocpush",type)){
                    if(!wbs.getBoolean("checkregister")){
                        this.getView().showTipNotification(ResManager.loadKDString("当前WBS未启用任务计划文档，无法关联生成任务计划文档。", "GanttListPlugin_15", "mmc-fmm-formplugin", new Object[0]));
                        return;
                    }
                } else if(StringUtils.equals(TO_PRO_OUTSOUR,type)){
                    // 校验委外清单是否勾选
                    if(!wbs.getBoolean(HEADER_CHECKOUTSOUR)){
                        this.getView().showTipNotification(ResManager.loadKDString("当前WBS未启用项目委外清单，无法下推项目委外清单。", "GanttListPlugin_50", "mmc-fmm-formplugin", new Object[0]));
                        return;
                    }
                }
                //判断该任务是否审核，如果是审核状态则下推，否则不下推
                if(!StringUtils.equals(dataEntity.getString("status"),"C")){
                    // The tip names the list type taken from ProjectListeEnum for the given type
                    // key.
                    String messge = String.format(ResManager.loadKDString("任务需审核后方可下推%s。", "GanttListPlugin_51", "mmc-fmm-formplugin", new Object[0]), ProjectListeEnum.fromVal(type).getName());
                    this.getView().showTipNotification(messge);
                    return;
                }

                // Only one selected row, carrying the task id, or the initial-task id when
                // present, is passed to the push.
                ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(id);
                selectedRows.add(row);
                String targetEntity="";
                // Each push type maps to its target list entity; the default branch leaves the
                // target empty but is never reached, since itemClick only calls this method with
                // the five listed types.
                switch (type) {
                    case "demandpush":
                        targetEntity="pmts_demand_list";
                        break;
                    case "productpush":
                        targetEntity="pmts_production_list";
                        break;
                    case "purchasepush":
                        targetEntity="pmts_projectpurchlist";
                        break;
                    case "taskplandocpush":
                        targetEntity="pmts_regisitdoclist";
                        break;
                    case TO_PRO_OUTSOUR:
                        targetEntity= "pmts_projectoutsour";
                        break;
                    default:
                        break;
                }
                ConvertOpParameter parameter = buildParameter("pmts_task",targetEntity);
                parameter.setSelectedRows(selectedRows);
                showPushForm(parameter);
            }
        }
    }

    /**
     * 构建传递到下推窗口的下推参数对象
     */
    protected ConvertOpParameter buildParameter(String sourceEntity,String targetEntity) {
        // Builds a push parameter from sourceEntity to targetEntity. Its bill list holds the
        // target bill with its enabled rules, or is empty when no matching bill has any.
        // Permission checks and forced rule selection are turned off, and the app id is fixed to
        // "pmts".
        ConvertOpParameter opParameter = new ConvertOpParameter();
        opParameter.setOpType(ConvertOpType.Push);
        opParameter.setEntityNumber(sourceEntity);
        ConvertBill targetBill = new ConvertBill();
        opParameter.getBills().addAll(this.loadTargetBills(sourceEntity,targetEntity));
        targetBill.setEntityName(ResManager.loadKDString("任务与进度计划", "GanttListPlugin_52", "mmc-fmm-formplugin", new Object[0]));
        opParameter.setAppId("pmts");
        opParameter.setDefSourceBill(sourceEntity);
        opParameter.setDefTargetBill(targetEntity);
        opParameter.setHasRight(false);
        opParameter.setMustSelectRule(false);
        return opParameter;
    }

    /**
     * 加载可下推的目标列表实体及其下推规则
     */
    private List<ConvertBill> loadTargetBills(String sourceEntity,String targetEntity) {
        // Among the bills that sourceEntity can be pushed to, picks the first whose entity number
        // equals targetEntity and that has at least one enabled rule. It attaches those rules to
        // that bill and returns a list of at most one bill, or an empty list.
        List<ConvertBill> list = new ArrayList(4);
        List<ConvertBill> bills = ConvertMetaServiceHelper.loadConvertBills(sourceEntity, ConvertOpType.Push);
        for (ConvertBill bill : bills) {
            //只添加需要的下推列表
            if(!StringUtils.equals(bill.getEntityNumber(),targetEntity)){
                continue;
            }
            List<ConvertOpRule> opRules = this.filterRules(bill);
            if (!opRules.isEmpty()) {
                // The rules are appended to the rule list of the bill object returned by the
                // metadata service.
                bill.getRules().addAll(opRules);
                list.add(bill);
                break;
            }
        }
        return list;
    }
    /**
     * 获取可用规则
     */
    private List<ConvertOpRule> filterRules(ConvertBill bill) {
        // Wraps each enabled pmts_task-to-bill conversion rule as a ConvertOpRule with its id,
        // display name and visibility. The source is fixed to pmts_task, which matches the only
        // caller chain, and the result is empty when no rule applies.
        List<ConvertOpRule> opRules = new ArrayList<>(4);
        //根据源单和目标单加载规则
        List<ConvertRuleElement> rules = this.loadRules("pmts_task", bill.getEntityNumber());
        if (rules.isEmpty()) {
            return opRules;
        }
        for (ConvertRuleElement rule : rules) {
            if (!rule.isEnabled()) {
                continue;
            }
            ConvertOpRule opRule = new ConvertOpRule(rule.getId(), rule.getName().toString());
            opRule.setVisibled(rule.isVisibled());
            opRules.add(opRule);
        }
        return opRules;
    }

    /**
     * 加载可用的单据转换规则
     */
    private List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        // Returns only the enabled rules among the cached conversion rules between the two
        // entities.
        List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(sourceEntityNumber, targetEntityNumber);
        List<ConvertRuleElement> enableRules = new ArrayList<ConvertRuleElement>();
        for (ConvertRuleElement rule : rules) {
            if (rule.isEnabled()) {
                enableRules.add(rule);
            }
        }
        return enableRules;
    }


    /**
     * 显示下推表单
     */
    private void showPushForm(ConvertOpParameter opParameter) {
        // Opens the platform conversion form botp_convertop as a modal dialog, passing the push
        // parameter serialized to JSON under "opparam".
        String opParameterJson = SerializationUtils.toJsonString(opParameter);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_convertop");
        showParameter.getCustomParams().put("opparam", opParameterJson);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("下推", "GanttListPlugin_53", "mmc-fmm-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }


    /**
     * Sets or clears the selection flag on every task row and leaves WBS and project rows as they
     * were. It writes the full list back to the cache and sends only the rows still selected to
     * the control. After cancelall, any selected group rows therefore remain selected and are
     * still sent.
     */
    private void setAllTaskSelectStatus(boolean isSelect) {
        List<GanttRowDataModel> ganttRowDataModelList = (List<GanttRowDataModel>) GanttBigObjectCache.get(getView().getPageId(), "dataList");
        if(ganttRowDataModelList==null){
            return ;
        }
        for(GanttRowDataModel ganttRowDataModel : ganttRowDataModelList){
            if(StringUtils.equals(ganttRowDataModel.getEntityFlag(),"pmts_task")){
                ganttRowDataModel.setIsSelect(isSelect);
            }
        }
        //缓存所有行的选中状态，只返回选中行
        GanttCacheUtils.cacheBigObject(getView().getPageId(),"dataList",ganttRowDataModelList);
        ganttRowDataModelList = ganttRowDataModelList.stream().filter(ganttRowDataModel -> ganttRowDataModel.getIsSelect()).collect(Collectors.toList());
        returnData(ganttRowDataModelList);
    }

    /**
     * Flips the ishide flag of every selected task, saves the tasks, and refreshes the Gantt
     * chart. Example: a task numbered T1 that was shown becomes hidden and logs "T1:hide". With no
     * selected task, only a tip is shown.
     */
    private void setCrossSelectStatus() {
        List<GanttRowDataModel> ganttRowDataModelList = (List<GanttRowDataModel>) GanttBigObjectCache.get(getView().getPageId(), "dataList");
        if(ganttRowDataModelList==null){
            return ;
        }
        // Object ids of selected task rows are parsed as longs, so they must be numeric strings.
        List<Long> idlist = ganttRowDataModelList.stream()
                .filter(ganttRowDataModel -> StringUtils.equals(ganttRowDataModel.getEntityFlag(),"pmts_task") && ganttRowDataModel.getIsSelect())
                .map(x -> Long.parseLong(x.getObjId())).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(idlist)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要显示/隐藏的任务。", "GanttListPlugin_59", "mmc-fmm-formplugin", new Object[0]));
            return ;
        }
        //查询出对应的任务
        QFilter filter = new QFilter("id", "in", idlist);
        // Only id, number and ishide are loaded, which covers what the loop reads and writes
        // before saving.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("pmts_task", "id,number,ishide", filter.toArray());
        for (DynamicObject task:tasks){
            task.set("ishide",!task.getBoolean("ishide"));
            String message = (task.getBoolean("ishide")) ? "hide":"show";
            String info = task.getString("number").concat(":").concat(message);
            logger.info(info);
        }
        //保存
        SaveServiceHelper.save(tasks);
        // The refresh runs after saving so the chart redraws with the new hidden flags.
        GanttUtils.ganttRefresh(this.getView());
        
    }

    /**
     * Opens a modal pmts_wbs list limited to the selected project, whose result closedCallBack
     * applies under the same action id ("selectgroup" or "cancelgroup"). The organisation and
     * project ids are also passed as createorg and projectid.
     */
    private void selectOrCancleGroupTask(String actionId) {
        // The organisation id is parsed from the page cache before the project check, so
        // "verifyOrg" must hold a numeric string even when no project is selected, or parseLong
        // throws.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmts_wbs", true, 0, true);
        // 获取当前选中的组织id
        Long verifyOrg = Long.parseLong(getPageCache().get("verifyOrg"));
        // 获取当前选中的项目id
        Object projectObject = GanttUtils.getFilterValue( PROJECTID, this.getView().getPageId());
        if(projectObject!=null) {
            Long projectNumId = Long.parseLong(projectObject.toString());
            // 构建过滤条件，查询出当前项目下的wbs
            QFilter projectnumFilter = new QFilter(PROJECTID, "=", projectNumId);
            listShowParameter.getListFilterParameter().setFilter(projectnumFilter);
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            listShowParameter.setCloseCallBack(new CloseCallBack(this,actionId));
            Map<String, Object> params = new HashMap<String, Object>(8);
            // 传入当前选中组织
            params.put("createorg", verifyOrg);
            // 传入当前选中项目
            params.put("projectid", projectNumId);
            listShowParameter.setCustomParams(params);
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Sends the rows' ids (getId) to the "ganttctl" control as "selectedArr" in a
     * gtRefreshSelectNodesArea payload. It also caches the object ids (getObjId) of the selected
     * rows under "selectDataListId"; callers already pass only selected rows, so both lists cover
     * the same rows.
     */
    private void returnData(List<GanttRowDataModel> ganttRowDataModelList) {
        List<String> list= new ArrayList<>(ganttRowDataModelList.size());
        for (GanttRowDataModel ganttRowDataModel : ganttRowDataModelList) {
            list.add(ganttRowDataModel.getId());
        }
        Map<String, Object> reResult = GanttUtils.getReResult("gtRefreshSelectNodesArea");
        reResult.put("success", Boolean.TRUE);
        reResult.put("ganttType", "pageData");
        reResult.put("selectedArr",list);
        List<String> selectIds = ganttRowDataModelList.stream().filter(ganttRowDataModel -> ganttRowDataModel.getIsSelect()).map(ganttRowDataModel -> ganttRowDataModel.getObjId()).collect(Collectors.toList());
        GanttCacheUtils.cacheBigObject(getPageCache().getPageId(),"selectDataListId",selectIds);
        // The payload reaches the browser through the control named "ganttctl", so that control
        // must exist on the form.
        CustomControl custCtl = (CustomControl)this.getView().getControl("ganttctl");
        custCtl.setData(reResult);
    }

    /**
     * Applies the same default values and captions to both the quick filter columns and the
     * expanded scheme filter columns.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        ListShowParameter param = (ListShowParameter) getView().getFormShowParameter();
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();// 快速过滤栏
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();// 展开高级过滤栏
        setColumn(commonFilterColumns, param);
        setColumn(schemeFilterColumns, param);
    }

    /**
     * Gives the industry column (trade.name) its localized caption and, when present, the
     * "profession" parameter as its default. When present, the "project" parameter becomes the
     * default of projectnum.name. Both parameters are cast straight to Long, so the opener must
     * pass them as Long values or leave them out.
     */
    private void setColumn(List<FilterColumn> filterColumns, ListShowParameter param) {
        Long profession = (Long)param.getCustomParam("profession");
        Long project = (Long)param.getCustomParam("project");
        for (FilterColumn column : filterColumns) {
            if(column.getFieldName().equals("trade.name")){
                column.setCaption(new LocaleString(ResManager.loadKDString("行业", "GanttListPlugin_22", "mmc-fmm-formplugin", new Object[0])));
                // A null parameter skips the default, while the caption is set regardless.
                if(StringUtils.isNotBlank(profession)){
                    column.setDefaultValue(String.valueOf(profession));
                }
            }
            if(column.getFieldName().equals("projectnum.name")){
                if(StringUtils.isNotBlank(project)){
                    column.setDefaultValue(String.valueOf(project));
                }
            }
        }
    }

    /**
     * Clears the "isfirstGroup" and "firday" page-cache entries each time the list filter is set.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        getPageCache().remove("isfirstGroup");
        getPageCache().remove("firday");
    }

    /**
     * Dispatches dialog results by action id; a dialog closed without return data is ignored
     * before any branch runs.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (evt.getReturnData() == null) {
            return;
        }
        // "selectgroup" and "cancelgroup" both come from the WBS list opened by
        // selectOrCancleGroupTask and differ only in the flag applied to child tasks.
        if (StringUtils.equals(evt.getActionId(), "selectgroup")) {
            getNeedSelectNodesData(true,evt);
        }
        else if(StringUtils.equals(evt.getActionId(), "cancelgroup")){
            getNeedSelectNodesData(false,evt);
        }else if (StringUtils.equals(evt.getActionId(), "close") && null != evt.getReturnData()) {
            this.getView().invokeOperation("refresh");
        }else if(StringUtils.equals(evt.getActionId(), "btnok") && null != evt.getReturnData()){
            String value = (String) evt.getReturnData();
            taskConnect(value,getPageCache().getPageId());
            this.getView().showSuccessNotification(ResManager.loadKDString("横道连接成功","GanttListPlugin_54", "mmc-fmm-formplugin", new Object[0]));
            GanttUtils.ganttRefresh(this.getView());
        }
    }

    /**
     * Applies the picked start and end line positions to every cached link model for the page,
     * then has the shared CrosslineCommand instance draw each link against the cached data source.
     * Every link gets the same pair of positions.
     */
    private void taskConnect(String value,String pageId) {
        List<GanttLinkTaskModel> ganttLinkTaskModels = (List<GanttLinkTaskModel>)GanttBigObjectCache.get(pageId, "ganttLinkTaskModels");
        // The relation string is converted into a map that must contain the keys startLinePosType
        // and endLinePosType; a missing key sets null on the models.
        Map<String, String> relations = GanttUtils.convertRelationsToString(value);
        // TypesContainer returns one shared instance per class name, so this is the same command
        // object registered under "crossline".
        CrosslineCommand crosslineCommand = (CrosslineCommand) TypesContainer.getOrRegisterSingletonInstance("kd.pmc.pmts.formplugin.gantt.command.CrosslineCommand");
        for (GanttLinkTaskModel ganttLinkTaskModel : ganttLinkTaskModels) {
            ganttLinkTaskModel.setStartLinePosType(relations.get("startLinePosType"));
            ganttLinkTaskModel.setEndLinePosType(relations.get(("endLinePosType")));
            crosslineCommand.crossLine(ganttLinkTaskModel, TaskScheduleHelper.getDataSourceIntoCache(), pageId);
        }
    }
    /**
     * 按选中的WBS设置其下级任务的选中状态
     * @param isSelect 是否选中
     * @param evt 关闭的回调事件实例
     */
    private void getNeedSelectNodesData(boolean isSelect, ClosedCallBackEvent evt) {
        // Applies the selection flag to the direct child tasks of each WBS chosen in the dialog.
        // It then writes the full row list and the selected subset back to the cache and sends the
        // selected rows to the control. Each chosen WBS is matched against every WBS row by object
        // id, so the work grows with chosen rows times total rows.
        ListSelectedRowCollection rowCollection = (ListSelectedRowCollection) evt.getReturnData();
        List<GanttRowDataModel> ganttRowDataModelList = (List<GanttRowDataModel>) GanttBigObjectCache.get(getView().getPageId(), "dataList");
        for (ListSelectedRow selectedRow:rowCollection){
            String pkvalue = String.valueOf(selectedRow.getPrimaryKeyValue());
            for (GanttRowDataModel ganttRowDataModel : ganttRowDataModelList) {
                String id = ganttRowDataModel.getObjId();
                // Only WBS rows are compared, so a task or project row with the same object id is
                // not treated as a chosen WBS.
                if (!StringUtils.equals(ganttRowDataModel.getEntityFlag(), "pmts_wbs")) {
                    continue;
                }
                if(StringUtils.equals(pkvalue,id)){
                    setChildTaskSelectStatus(ganttRowDataModel.getChildNodes(), ganttRowDataModelList, isSelect);
                }
            }
        }
        // The full list goes back under "dataList" and the selected subset under "selectDataList",
        // so later reads see the new flags.
        GanttBigObjectCache.put(getView().getPageId(), "dataList",ganttRowDataModelList);
        ganttRowDataModelList = ganttRowDataModelList.stream().filter(ganttRowDataModel -> ganttRowDataModel.getIsSelect()).collect(Collectors.toList());
        GanttBigObjectCache.put(getView().getPageId(), "selectDataList",ganttRowDataModelList);
        returnData(ganttRowDataModelList);
    }
    /**
     * Only direct children flagged pmts_task are changed; tasks under a nested WBS are not
     * reached. For each child task, the flag is set on every flat-list row with the same object id
     * and on the child node itself. This keeps the tree nodes and the flat list in agreement
     * whether or not they are the same objects.
     */
    private void setChildTaskSelectStatus(List<GanttRowDataModel> childNodes, List<GanttRowDataModel> ganttRowDataModelList,boolean isSelect) {
        List<GanttRowDataModel> childTasks = childNodes.stream()
                .filter(ganttRowDataModel -> StringUtils.equals(ganttRowDataModel.getEntityFlag(), "pmts_task")).collect(Collectors.toList());
        for (GanttRowDataModel childNode : childTasks) {
            for(GanttRowDataModel ganttRowDataModel : ganttRowDataModelList){
                if(StringUtils.equals(childNode.getObjId() , ganttRowDataModel.getObjId())){
                    ganttRowDataModel.setIsSelect(isSelect);
                    childNode.setIsSelect(isSelect);
                }
            }
        }
    }
}
