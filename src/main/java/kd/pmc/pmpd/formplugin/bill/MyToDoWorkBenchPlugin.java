/*
 * Drives a to-do workbench: a set of labels for clue, opportunity, WBS and task categories, each
 * showing its record count, and a right-hand panel showing the list for the chosen label. On
 * creation, the categories the user may not view are hidden and the first permitted one is opened;
 * clicks open other lists. The chosen label key lives in the page cache, and setNavigationData
 * reads it on each refresh to recolour the labels, so it must be stored before the refresh. Counts
 * are recomputed after creation, clicks and operations, and whenever triggermodif changes.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmc.pmts.business.workbench.MyToDoBusinessHelper;

public class MyToDoWorkBenchPlugin extends AbstractFormPlugin {
    public static  final String FLEXPANELRIGHT = "flexpanelright";
    public static  final String USERNAME = "username";
    public static  final String TRIGGERMODIF = "triggermodif";
    /**
     * The eight child keys whose record counts are queried one by one; getPageNumber derives the
     * parent totals from them.
     */
    private static final String[] keys = {"clue_pending_allocation" ,  "clue_pending_confirmation" ,  "opportunity_pending_proce" ,  "opportunity_pending_revie" ,  "my_wbs" ,  "task_not_started" ,  "task_in_progress" ,  "task_completed"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same eight keys as in keys; the parent labels my_clue, my_business and my_task are
        // not registered, so only child labels reach click.
        addClickListeners("clue_pending_allocation" , "clue_pending_confirmation" , "opportunity_pending_proce" , "opportunity_pending_revie" ,"task_not_started" , "task_in_progress" , "task_completed" ,"my_wbs");
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // The selection is stored before setNavigationData so that the first permitted label is
        // highlighted; with no permission at all the key is empty and no list opens.
        String firstHasPermPage = this.verifyPerm();
        this.setSelectButton(firstHasPermPage);
        this.setNavigationData();
        if(StringUtils.isNotBlank(firstHasPermPage)){
            openPage(firstHasPermPage);
        }
    }

    /**
     * Checks view permission on four business entities in a fixed order, hides the parent node of
     * each one the user can't view, and returns the child key to open first. For example, no clue
     * permission but opportunity permission hides my_clue and returns opportunity_pending_revie;
     * with no permission at all it returns an empty string.
     */
    private String verifyPerm() {
        //获取当前动态表单属于哪个AppID
        String appId = getAppId();
        Long currUserId = RequestContext.get().getCurrUserId();

        // LinkedHashMap keeps insertion order, and that order decides which permitted category
        // comes first.
        Map<String,Boolean> permissions = new LinkedHashMap<>();
        //线索
        permissions.put("my_clue",PermissionServiceHelper.hasViewPermission(currUserId,appId,"pmps_clueget"));
        //商机
        permissions.put("my_business",PermissionServiceHelper.hasViewPermission(currUserId,appId,"pmps_bismanage"));
        //WBS
        permissions.put("my_wbs",PermissionServiceHelper.hasViewPermission(currUserId,appId,"pmts_wbs"));
        //任务
        permissions.put("my_task",PermissionServiceHelper.hasViewPermission(currUserId,appId,"pmts_mytask"));

        List<String> notDispNodeList = new ArrayList<>();
        String firstDisp = "";
        for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
            if (!entry.getValue()) {
                notDispNodeList.add(entry.getKey());
            }else {
                if(StringUtils.isBlank(firstDisp)){
                    firstDisp = entry.getKey();
                }
            }
        }
        this.getView().setVisible(Boolean.FALSE, notDispNodeList.toArray(new String[0]));

        String toListButton = "";
        switch (firstDisp){
            case "my_clue":toListButton = "clue_pending_allocation";break;
            case "my_business":toListButton = "opportunity_pending_revie";break;
            case "my_wbs":toListButton = "my_wbs";break;
            case "my_task":toListButton = "task_not_started";break;
            default:break;
        }
        return toListButton;
    }

    /**
     * Uses the entity's own app id unless the show parameter names an app. In that case the app
     * number is resolved to an id, and any failure in that lookup falls back to the entity's app
     * id.
     */
    private String getAppId() {
        MainEntityType met = EntityMetadataCache.getDataEntityType(getEntityNumber());
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appid = met.getAppId();
        if( !StringUtils.isBlank(appNumber)) {
            try{
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            }catch (Exception e){
                appid = met.getAppId();
            }
        }
        return appid;
    }

    /**
     * Maps the view's form id to its entity type id through the form configuration.
     */
    private String getEntityNumber() {
        String entity = this.getView().getEntityId();
        entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
        return entity;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        // A child form toggles triggermodif after its operations, so a change to it is the cue to
        // refresh the counts.
        if(TRIGGERMODIF.equals(property.getName())){
            this.setNavigationData();
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        this.setNavigationData();
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        // The source key is one of the registered child labels. The list is opened first, then the
        // key is stored so that the refresh highlights the clicked label.
        String clickButton = ((Control)evt.getSource()).getKey();
        this.openPage(clickButton);
        this.setSelectButton(clickButton);
        this.setNavigationData();
    }

    /**
     * 打开指定的列表界面
     */
    private void openPage(final String itemKey) {
        // Nothing opens when the key has no list form or when the helper returns no filters for
        // it.
        List<QFilter> qFilterList = MyToDoBusinessHelper.getQFilterList(itemKey);
        Tuple<String, String> showNameTuple = this.getListShowParamName(itemKey);
        if(showNameTuple != null){
            //列表表单标识
            String listShowParamName = showNameTuple.item1;
            if(!qFilterList.isEmpty() && listShowParamName != null){
                //打开界面
                ListShowParameter showParameter = this.getListShowParam(listShowParamName , qFilterList);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * The three task keys share one list form and differ only in the filters from
     * MyToDoBusinessHelper; unknown keys return null.
     */
    private Tuple<String,String> getListShowParamName(final String itemKey) {
        switch (itemKey){
            case "clue_pending_allocation":return new Tuple("pmps_clue_tobealloc","pmpd");
            case "clue_pending_confirmation":return new Tuple("pmps_clue_tobeconfirm","pmpd");
            case "opportunity_pending_proce":return new Tuple("pmps_busmanag_maint","pmpd");
            case "opportunity_pending_revie":return new Tuple("pmps_busmanag_needaudit","pmpd");
            case "my_wbs":return new Tuple("pmts_mywbs_workbench","fmm");
            case "task_not_started":
            case "task_in_progress":
            case "task_completed":return new Tuple("pmts_mytask_workbenchpc","pmts");
            default:break;
        }
        return null;
    }

    /**
     * 获取各待办界面线索、商机、WBS、任务的数量
     */
    private Map<String, Integer> getPageNumber(){
        // Runs one id query per child key on the entity the helper names for it and counts the
        // rows, with a null result counted as 0. Parent counts are sums: for example, 3 to
        // allocate and 2 to confirm give my_clue 5, while my_wbs keeps its own query count.
        Map<String, Integer> resultMap = new HashMap<>(16);
        for (String key : keys) {
            List<QFilter> qFilterList = MyToDoBusinessHelper.getQFilterList(key);
            DynamicObjectCollection results = QueryServiceHelper.query(MyToDoBusinessHelper.getQueryName(key), "id", qFilterList.toArray(new QFilter[0]));
            resultMap.put(key,results != null ? results.size() : 0);
        }
        resultMap.put("my_clue",resultMap.getOrDefault("clue_pending_allocation",0) + resultMap.getOrDefault("clue_pending_confirmation",0));
        resultMap.put("my_business",resultMap.getOrDefault("opportunity_pending_proce",0) + resultMap.getOrDefault("opportunity_pending_revie",0));
        resultMap.put("my_task",resultMap.getOrDefault("task_in_progress",0) + resultMap.getOrDefault("task_completed",0) + resultMap.getOrDefault("task_not_started",0));
        return resultMap;
    }

    /**
     * 构建在右侧面板中打开的列表参数
     */
    private ListShowParameter getListShowParam(final String billFormId,final List<QFilter> qFilterList) {
        // The list opens inside this form's flexpanelright container rather than as a separate
        // page, already restricted by the helper's filters.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(billFormId);
        showParameter.getOpenStyle().setTargetKey(FLEXPANELRIGHT);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getListFilterParameter().getQFilters().addAll(qFilterList);
        return showParameter;
    }


    /**
     * Recomputes all counts, then rewrites every child label and then every parent label with its
     * count, highlighting the key stored as selected.
     */
    private void setNavigationData() {
        Map<String, Integer> pageNumberMap = this.getPageNumber();
        String selectButton = this.getSelectButton();
        //子节点
        this.updateControlMetadataForKey("clue_pending_allocation" , ResManager.loadKDString("待分配", "MyToDoWorkBenchPlugin_0", "mmc-pmts-formplugin"), pageNumberMap, false, selectButton);
        this.updateControlMetadataForKey("clue_pending_confirmation" , ResManager.loadKDString("待确认", "MyToDoWorkBenchPlugin_1", "mmc-pmts-formplugin"), pageNumberMap, false, selectButton);
        this.updateControlMetadataForKey("opportunity_pending_proce" , ResManager.loadKDString("待处理", "MyToDoWorkBenchPlugin_2", "mmc-pmts-formplugin"), pageNumberMap, false, selectButton);
        this.updateControlMetadataForKey("opportunity_pending_revie" , ResManager.loadKDString("待审核", "MyToDoWorkBenchPlugin_3", "mmc-pmts-formplugin"), pageNumberMap, false, selectButton);
        this.updateControlMetadataForKey("task_not_started", ResManager.loadKDString("未开始", "MyToDoWorkBenchPlugin_4", "mmc-pmts-formplugin"), pageNumberMap, false, selectButton);
        this.updateControlMetadataForKey("task_in_progress", ResManager.loadKDString("进行中", "MyToDoWorkBenchPlugin_5", "mmc-pmts-formplugin"), pageNumberMap, false, selectButton);
        this.updateControlMetadataForKey("task_completed", ResManager.loadKDString("已完成", "MyToDoWorkBenchPlugin_6", "mmc-pmts-formplugin"), pageNumberMap, false, selectButton);
        //父节点
        this.updateControlMetadataForKey("my_wbs", ResManager.loadKDString("我的WBS", "MyToDoWorkBenchPlugin_7", "mmc-pmts-formplugin"), pageNumberMap,true, selectButton);
        this.updateControlMetadataForKey("my_clue", ResManager.loadKDString("我的线索", "MyToDoWorkBenchPlugin_8", "mmc-pmts-formplugin"), pageNumberMap, true, selectButton);
        this.updateControlMetadataForKey("my_business", ResManager.loadKDString("我的商机", "MyToDoWorkBenchPlugin_9", "mmc-pmts-formplugin"), pageNumberMap, true, selectButton);
        this.updateControlMetadataForKey("my_task", ResManager.loadKDString("我的任务", "MyToDoWorkBenchPlugin_10", "mmc-pmts-formplugin"), pageNumberMap, true, selectButton);
    }


    /**
     * 更新属性
     */
    private void updateControlMetadataForKey(final String key, final String prefix, final Map<String, Integer> pageNumberMap, final Boolean isParent, final String selectButton) {
        // Keys missing from the count map are left unchanged; every key passed by
        // setNavigationData is present in it.
        Integer pageNumber = pageNumberMap.get(key);
        if (pageNumber != null) {
            // The text is the prefix followed by the count in brackets, for example 待分配 (3).
            LocaleString localeString = new LocaleString(prefix + " (" + pageNumber + ")");
            Control control = this.getView().getControl(key);
            Map<String,Object> map = new HashMap<>(2);
            // Only Label controls get colours: the selected key gets the highlight pair and all
            // others the default pair, while other controls receive only the text.
            if(control instanceof Label){
                Label label = ((Label)control);
                label.setText(localeString.toString());
                if(key.equals(selectButton)){
                    map.put("bc","#EAEFFD");
                    map.put("fc","#2A71F5");
                }else {
                    map.put("bc","#ffffff");
                    map.put("fc","#666666");
                }
            }
            map.put("text", localeString);
            // Sends the new text, plus the colours for labels, to the client as control metadata.
            this.getView().updateControlMetadata(key, map);
        }
    }

    public String getSelectButton() {
        // Null until setSelectButton has run; afterCreateNewData stores a value before its first
        // refresh, which may be empty.
        return this.getView().getPageCache().get("select_button");
    }

    /**
     * The page cache keeps the value across requests of this page, so the selection survives from
     * one click event to the next.
     */
    private void setSelectButton(final String selectButton) {
        this.getView().getPageCache().put("select_button" , selectButton);
    }
}
