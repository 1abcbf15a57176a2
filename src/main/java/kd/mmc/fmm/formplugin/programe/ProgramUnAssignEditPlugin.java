/*
 * Backs a dialog for cancelling quantities that were assigned to material group rows and their
 * stage rows. On new data it fills the groupentity grid and each row's nested stageentity
 * collection from the "data" JSON custom parameter, preset so that the whole assigned amount is
 * cancelled. Clicks on stage rows store the selected stage indexes in the page cache under the
 * current group row's id. Choosing the stage tab reads that entry back and re-selects the rows. On
 * "ok", beforeDoOperation validates the selected group rows and the cached stage selections;
 * afterDoOperation then calls ProgramAssignBusiness.getSelectEntry and closes the dialog when it
 * returns true.
 */
package kd.mmc.fmm.formplugin.programe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.fmm.business.programe.ProgramAssignBusiness;

/**
 * Acts as its own row-click listener for both entry grids and as tab-select listener for tabap, so
 * one instance handles every interaction on the dialog.
 */
public class ProgramUnAssignEditPlugin extends AbstractFormPlugin implements RowClickEventListener, TabSelectListener {

    /**
     * Without these registrations entryRowClick and tabSelected are never called, so stage
     * selections would not be cached or restored.
     */
    @Override
    public void registerListener(EventObject event) {

        //绑定物料事件
        EntryGrid groupGrid = this.getView().getControl("groupentity");
        groupGrid.addRowClickListener(this);

        EntryGrid stageGrid = this.getView().getControl("stageentity");
        stageGrid.addRowClickListener(this);

        Tab tabap = this.getView().getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * When the dialog is opened without a "data" parameter, the entries stay empty and nothing is
     * loaded.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        JSONObject dataObj = (JSONObject) this.getView().getFormShowParameter().getCustomParam("data");

        if(dataObj == null){
            return;
        }
        JSONArray groupArray = dataObj.getJSONArray("groupArray");
        //反填子项组
        this.loadGroupEntry(groupArray);
        //刷新数据
        this.getView().updateView();
    }

    //反填子项组
    private void loadGroupEntry(JSONArray groupArray) {
        // Each JSON element becomes one groupentity row, with most fields copied under the same
        // key. Two fields differ: cancernum takes qtynumerator and assignfixscrap takes
        // assignrate, so each row opens proposing to cancel everything. For example, an element
        // with qtynumerator 8 and assignrate 0.2 opens with cancernum 8 and assignfixscrap 0.2,
        // which passes qtyValidator's rules.
        IDataModel dm = this.getModel();

        if(groupArray == null || groupArray.isEmpty()){
            return;
        }

        int index = 0;
        for(int i = 0 ; i < groupArray.size(); i++){
            index += i;
            JSONObject data = (JSONObject) groupArray.get(i);

            //添加一行
            int[] row = dm.appendEntryRow("groupentity", index,1);
            // The row index comes from what appendEntryRow returns rather than from the requested
            // position, so the setValue calls below write to the row that was actually created.
            int currentIndex = row[0];

            //赋值序号
            dm.setValue("groupseq", data.get("seq"), currentIndex);
            dm.setValue("groupentity.id", data.get("id"), currentIndex);
            dm.setValue("prodtype", data.get("prodtype"), currentIndex);
            dm.setValue("entrymaterial", data.get("entrymaterial"), currentIndex);
            dm.setValue("entryunit", data.get("entryunit"), currentIndex);
            dm.setValue("entrydesc", data.get("entrydesc"), currentIndex);

            dm.setValue("entryversion", data.get("entryversion"), currentIndex);
            dm.setValue("entryauxproperty" , data.get("entryauxproperty"), currentIndex);
            dm.setValue("entryqtytype", data.get("entryqtytype"), currentIndex);
            // 数量分子
            dm.setValue("qtynumerator", data.get("qtynumerator"), currentIndex);
            dm.setValue("qtydenominator" , data.get("qtydenominator"), currentIndex);
            dm.setValue("entryisjumplevel" , data.get("entryisjumplevel"), currentIndex);
            dm.setValue("groupid" , data.get("groupid"), currentIndex);

            // 分配
            dm.setValue("assignrate", data.get("assignrate"), currentIndex);
            dm.setValue("cancernum", data.get("qtynumerator"), currentIndex);

            // 分配固定损耗率
            dm.setValue("assignfixscrap", data.get("assignrate"), currentIndex);

            dm.setValue("groupstatgedesc", data.get("groupstatgedesc"), currentIndex);
            dm.setValue("pgroupid", data.get("pgroupid"), currentIndex);
            // The row's id is the key that setStageEntryDataToCatch, stageQtyVal and tabSelected
            // use in the page cache, so rows sharing an id would share one stage selection.
            dm.setValue("id", data.get("id"), currentIndex);
            dm.setValue("cgroupid", data.get("cgroupid"), currentIndex);
            dm.setValue("entryprono", data.get("entryprono"), currentIndex);
            dm.setValue("prodstage", data.get("prodstage"), currentIndex);
            dm.setValue("groupstatgedesc", data.get("groupstatgedesc"), currentIndex);
            dm.setValue("stage", data.get("stage"), currentIndex);

            //反填子项子单据体-阶梯用量数据

            Object stageObj = data.get("stageentity");
            // Elements without a "stageentity" array get no stage rows; the stage tab then has
            // nothing for that group to select.
            if(stageObj == null){
                continue;
            }
            JSONArray stageArray = (JSONArray) data.get("stageentity");
            // Stage rows are attached to this group row's own nested collection, so stage indexes
            // used later are positions within that row's collection only.
            DynamicObject groupEntryObj = dm.getEntryRowEntity("groupentity",currentIndex);
            this.loadStageEntry(groupEntryObj, stageArray);
        }
    }

    /**
     * @description 加载阶梯用量信息
     */
    private void loadStageEntry(DynamicObject groupEntryObj, JSONArray stageArray) {
        // Returns quietly for a missing row entity or an absent or empty stage array, leaving the
        // nested collection unchanged.
        if(groupEntryObj == null || stageArray == null || stageArray.isEmpty()){
            return;
        }
        DynamicObjectCollection stageEntryCol = groupEntryObj.getDynamicObjectCollection("stageentity");
        //加载阶梯用量数据
        for(int i = 0; i < stageArray.size(); ++i){
            JSONObject data = (JSONObject) stageArray.get(i);
            // Rows are added to the data object directly rather than through the model's setValue,
            // which is why the cache refresh and view update follow the loop.
            DynamicObject stageEntryObj = stageEntryCol.addNew();
            // unassignqty and unassginfixscrap below start equal to the assigned numerator and
            // assigned fixed scrap. Each stage therefore opens proposing a full cancellation, and
            // stageQtyVal later compares these pairs of fields.
            stageEntryObj.set("batchstartqty", data.get("batchstartqty"));
            stageEntryObj.set("batchendqty", data.get("batchendqty"));
            stageEntryObj.set("isstagefix", data.get("isstagefix"));
            //阶梯分配用量分子
            stageEntryObj.set("assignedstagenumerator", data.get("assignedstagenumerator"));
            stageEntryObj.set("assginedstagedenominator", data.get("assginedstagedenominator"));
            //阶梯取消数量
            stageEntryObj.set("unassignqty", data.get("assignedstagenumerator"));
            //阶梯固定损耗
            stageEntryObj.set("assginedstagefixscrap", data.get("assginedstagefixscrap"));
            //阶梯取消固定损耗
            stageEntryObj.set("unassginfixscrap", data.get("assginedstagefixscrap"));
            stageEntryObj.set("id", data.get("id"));
            //阶梯来源ID
            stageEntryObj.set("stagesourceid", data.get("stagesourceid"));
        }
        // Refreshing the model cache and then the view makes the grid show the nested rows just
        // added.
        this.getModel().updateCache();
        this.getView().updateView();
    }

    @Override
    public void entryRowClick(RowClickEvent e) {

        // Group-grid clicks are delegated to ProgramAssignBusiness.setChildGroupChecked with the
        // clicked row and the current user id. Stage-grid clicks only record the current stage
        // selection.
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        EntryGrid entryGrid = (EntryGrid) e.getSource();
        String entryName = entryGrid.getEntryKey();
        RequestContext rc = RequestContext.get();
        long userId = rc.getCurrUserId();
        int index = e.getRow();
        ProgramAssignBusiness business = new ProgramAssignBusiness();

        if("groupentity".equals(entryName)){
            //获取选中行

            int[] indexArray = entryGrid.getSelectRows();
            // Stops when the clicked row is 0 and the group grid reports no selected rows, so
            // setChildGroupChecked is not called for that case.
            if(index == 0 && indexArray.length == 0){
                return;
            }
            business.setChildGroupChecked(entryGrid, userId, index, fv, dm);
        }else if("stageentity".equals(entryName)){
            this.setStageEntryDataToCatch();
        }
    }

    /**
     * @decription 将阶梯用量页签选中记录缓存
     */
    private void setStageEntryDataToCatch() {
        // The stage grid shows the nested rows of the current group row, so the selected indexes
        // are stored under that group row's id. A later click on the same group overwrites its
        // entry, while entries for other groups remain.
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        ProgramAssignBusiness business = new ProgramAssignBusiness();
        EntryGrid stageEntryGrid = fv.getControl("stageentity");
        int[] indexArray = stageEntryGrid.getSelectRows();
        //获取组信息
        int groupIndex = dm.getEntryCurrentRowIndex("groupentity");
        DynamicObject groupObj = dm.getEntryRowEntity("groupentity",groupIndex);
        String groupId = groupObj.getString("id");

        IPageCache pageCatch = fv.getPageCache();
        // getAll returns the whole page cache, so stage selections sit beside any other cached
        // keys. The full map is written back after one key is replaced. When the cache returns
        // null, a new map is started.
        Map<String, String> stageSelectedData = pageCatch.getAll();
        if(stageSelectedData == null){
            stageSelectedData = new HashMap<>(64);
        }
        String indexArrayStr = business.intArrayToString(indexArray);
        stageSelectedData.put(groupId, indexArrayStr);
        pageCatch.put(stageSelectedData);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();

        // Only the "ok" operation is handled here. getSelectEntry decides, through its boolean
        // result, whether the dialog closes.
        FormOperate operate = (FormOperate)e.getSource();
        // 操作编码
        String opKey = operate.getOperateKey();

        if("ok".equals(opKey)){
            ProgramAssignBusiness business = new ProgramAssignBusiness();
            boolean isSelectedRow = business.getSelectEntry(fv, dm, "pro_unassign");
            if(isSelectedRow){
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate)e.getSource();
        // 操作编码
        String opKey = operate.getOperateKey();
        this.getView().getModel();
        // Both validators always run, so group-level and stage-level messages can be shown
        // together. A non-empty result from either one cancels the operation.
        if("ok".equals(opKey)){
            //判断数量大小
            String errorMsg = this.qtyValidator();
            if(errorMsg != null && !"".equals(errorMsg)){
                e.setCancel(true);
                this.getView().showTipNotification(errorMsg);
            }
            String stageErrorMsg = this.stageQtyVal();
            if(stageErrorMsg != null && !"".equals(stageErrorMsg)){
                e.setCancel(true);
                this.getView().showTipNotification(stageErrorMsg);
            }
        }
    }

    /**
     * Checks only the rows selected in the group grid. Each row must satisfy cancernum ≤
     * qtynumerator and assignfixscrap ≤ assignrate, and a fully cancelled quantity needs a fully
     * cancelled fixed scrap rate. Example: qtynumerator 10, cancernum 10, assignrate 0.5,
     * assignfixscrap 0.3 fails only the third rule, with message row number index+1.
     */
    private String qtyValidator(){
        this.getView();
        IDataModel dm = this.getModel();
        EntryGrid groupGrid = this.getView().getControl("groupentity");
        int[] groupRows = groupGrid.getSelectRows();
        StringBuilder errorMsg = new StringBuilder();
        DynamicObjectCollection entryCol = dm.getEntryEntity("groupentity");
        for(int index : groupRows){
            // Selection indexes from the grid are used directly as positions in the model's entry
            // collection, which assumes both share the same row order.
            DynamicObject entryObj = entryCol.get(index);
            BigDecimal qtynumerator = entryObj.getBigDecimal("qtynumerator");
            BigDecimal cancernum = entryObj.getBigDecimal("cancernum");
            BigDecimal assignrate = entryObj.getBigDecimal("assignrate");
            BigDecimal assignfixscrap = entryObj.getBigDecimal("assignfixscrap");
            //取消数量不能大于分配数量
            if(qtynumerator.compareTo(cancernum) < 0){
                if(errorMsg.length() > 0){
                    errorMsg.append("\n");
                }
                //第\"%1$s\"行取消数量不能大于分配数量。
                String msg = String.format(ResManager.loadKDString("第\"%1$s\"行取消数量不能大于分配数量。",
                        "ProgramUnAssignEditPlugin_1","mmc-fmm-formplugin",new Object[0]),index + 1);
                errorMsg.append(msg);
            }
            //取消固定损耗率不能大于分配固定损耗率
            if(assignrate.compareTo(assignfixscrap) < 0){
                if(errorMsg.length() > 0){
                    errorMsg.append("\n");
                }
//                第\"%1$s\"行取消分配固定损耗率不能大于分配固定损耗率。
                String msg = String.format(ResManager.loadKDString("第\"%1$s\"行取消分配固定损耗率不能大于分配固定损耗率。",
                        "ProgramUnAssignEditPlugin_2",
                        "mmc-fmm-formplugin", new Object[0]), index + 1);
                errorMsg.append(msg);
            }

            //如果用量已全部取消，则需保证已分配固定损耗率也全部取消
            if(qtynumerator.compareTo(cancernum) == 0 && assignfixscrap.compareTo(assignrate) < 0){
                if(errorMsg.length() > 0){
                    errorMsg.append("\n");
                }
                //第\"%1$s\"行用量已全部取消， 已分配固定损耗率也需全部取消。
                String msg = String.format(ResManager.loadKDString("第\"%1$s\"行用量已全部取消，" +
                                " 已分配固定损耗率也需全部取消。",
                        "ProgramUnAssignEditPlugin_3",
                        "mmc-fmm-formplugin", new Object[0]), index + 1);
                errorMsg.append(msg);
            }
        }
        // An empty string means every selected row passed; messages are otherwise separated by
        // newlines.
        return errorMsg.toString();
    }

    /**
     * For each selected group row, reads the stage indexes cached under that row's id and checks
     * each cached stage. unassignqty must be above 0 and at most assignedstagenumerator.
     * unassginfixscrap must be between 0 and assginedstagefixscrap. A full quantity cancellation
     * also requires a full scrap cancellation. Example: numerator 5, unassignqty 5, fixed scrap
     * 0.1, cancel scrap 0 fails the last rule; unassignqty 0 or 6 fails the first.
     */
    public String stageQtyVal(){
        StringBuilder errorMsg = new StringBuilder();
        ProgramAssignBusiness business = new ProgramAssignBusiness();
        Map<String, String> catchMap = this.getView().getPageCache().getAll();
        DynamicObjectCollection groupCol = this.getModel().getEntryEntity("groupentity");
        EntryGrid grid = this.getView().getControl("groupentity");
        //选择行
        int[] selectIndex = grid.getSelectRows();
        for(int i : selectIndex){
            DynamicObject groupObj = groupCol.get(i);
            BigDecimal cancernum = groupObj.getBigDecimal("cancernum");
            String stageEntryId = groupObj.getString("id");
            String seqStr = (String) catchMap.get(stageEntryId);
            //如果取消数量小于等于0，并且阶梯字段没有选中值
            if(cancernum.compareTo(BigDecimal.ZERO) <= 0 && (seqStr == null || "".equals(seqStr))){
                //第“%1$s”行不存在需要取消分配的物料数据或阶梯数据，请修改。
                String msg = String.format(ResManager.loadKDString("第“%1$s”行不存在需要取消分配的物料数据或阶梯数据，请修改。",
                        "ProgramUnAssignEditPlugin_6",
                        "mmc-fmm-formplugin", new Object[0]), i + 1);
                errorMsg.append(msg);
            }
            if(seqStr == null || "".equals(seqStr)) continue;

            DynamicObjectCollection stageEntryCol = groupObj.getDynamicObjectCollection("stageentity");
            // Converts the cached string back into indexes that refer to this group row's own
            // stageentity collection.
            int[] stageIndexArray = business.stringToArray(seqStr);
            for(int index : stageIndexArray){

                DynamicObject stageEntry = stageEntryCol.get(index);
                BigDecimal assignQty = stageEntry.getBigDecimal("unassignqty");
                BigDecimal assignFixRate = stageEntry.getBigDecimal("unassginfixscrap");
                BigDecimal toBeAssignQty = stageEntry.getBigDecimal("assignedstagenumerator");
                BigDecimal ToBeAssignFixRate = stageEntry.getBigDecimal("assginedstagefixscrap");
                //取消分配数量校验
                if(assignQty.compareTo(BigDecimal.ZERO) <= 0
                        || assignQty.compareTo(toBeAssignQty) > 0){
                    if(errorMsg.length() > 0){
                        errorMsg.append("\n");
                    }
//                第“%1$s”行物料对应第“%2$s”阶梯信息，取消分配数量必须大于0且少于分配数量。
                    String msg = String.format(ResManager.loadKDString("第“%1$s”行物料对应第“%2$s”阶梯" +
                                    "信息，取消分配数量必须大于0且少于分配数量。",
                            "ProgramUnAssignEditPlugin_4",
                            "mmc-fmm-formplugin", new Object[0]), i + 1, index + 1);
                    errorMsg.append(msg);
                }
                //取消分配固定损耗率校验
                if(assignFixRate.compareTo(BigDecimal.ZERO) < 0
                        || assignFixRate.compareTo(ToBeAssignFixRate) > 0){

                    if(errorMsg.length() > 0){
                        errorMsg.append("\n");
                    }
                    //第“%1$s”行物料对应第“%2$s”阶梯信息，取消分配固定损耗率必须少于分配固定损耗率。
                    String msg = String.format(ResManager.loadKDString("第“%1$s”行物料对应第“%2$s”阶梯" +
                                            "信息，取消分配固定损耗率必须少于分配固定损耗率。",
                                    "ProgramUnAssignEditPlugin_5",
                                    "mmc-fmm-formplugin", new Object[0]), i + 1, index + 1);
                    errorMsg.append(msg);
                }
                //如果用量已全部取消，则需保证已分配固定损耗率也全部取消
                if(assignQty.compareTo(toBeAssignQty) == 0
                        && assignFixRate.compareTo(ToBeAssignFixRate) < 0){
                    //第“%1$s”行物料对应第“%2$s”阶梯信息，分配用量已经全部取消，分配固定损耗率也需全部取消。
                    String msg = String.format(ResManager.loadKDString("第“%1$s”行物料对应第“%2$s”阶梯" +
                                            "信息，分配用量已经全部取消，分配固定损耗率也需全部取消。",
                                    "ProgramUnAssignEditPlugin_7",
                                    "mmc-fmm-formplugin", new Object[0]), i + 1, index + 1);
                    errorMsg.append(msg);

                }
            }
        }
        return errorMsg.toString();
    }


    @Override
    public void tabSelected(TabSelectEvent e) {
        // Only the stage tab needs work; switching to the group tab returns at once.
        String tabPageKey = e.getTabKey();
        ProgramAssignBusiness business = new ProgramAssignBusiness();
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        EntryGrid stageEntryGrid = fv.getControl("stageentity");
        if("grouptabpageap".equals(tabPageKey)){
            return;
        }else if("stagetabpageap".equals(tabPageKey)) {
            IPageCache pageCatch = fv.getPageCache();
            Map<String, String> stageSelectedData = pageCatch.getAll();
            int groupIndex = dm.getEntryCurrentRowIndex("groupentity");
            // A current row index of -1 means no group row is focused, so there are no stage rows
            // to show or restore.
            if(groupIndex == -1){
                fv.showTipNotification(ResManager.loadKDString("请选择一行物料数据。","ProgramUnAssignEditPlugin_8",
                        "mmc-fmm-formplugin", new Object[0]));
                return;
            }
            DynamicObject groupObj = dm.getEntryRowEntity("groupentity", groupIndex);
            if(groupObj == null){
                return;
            }
            String qtyType = groupObj == null ? "" : groupObj.getString("entryqtytype");
            // The tip message treats "C" as the stage usage type. Any other type sends the user
            // back to the group tab, because such rows carry no stage data to edit.
            if(!"C".equals(qtyType)){
                Tab matTab = fv.getControl("tabap");
                matTab.activeTab("grouptabpageap");
                //第“%s”行物料，用量类型不为“阶梯”，不能设置阶梯用量
                fv.showTipNotification(String.format(ResManager.loadKDString("第“%s”行物料，用量类型" +
                                "不为“阶梯”，不能设置阶梯用量。","ProgramUnAssignEditPlugin_9","mmc-fmm-formplugin",
                        new Object[0]), groupIndex + 1));
                return;
            }
            if(stageSelectedData == null || groupIndex == -1){
                return;
            }
            String groupId = groupObj.getString("id");
            String indexArrayStr = stageSelectedData.get(groupId);
            int[] stageIndexArray =  business.stringToArray(indexArrayStr);
            if(stageIndexArray == null || stageIndexArray.length <= 0){
                return;
            }
            // Re-applies the selection cached for this group and focuses the first cached index,
            // so returning to the tab shows the earlier choice.
            stageEntryGrid.selectRows(stageIndexArray, stageIndexArray[0]);
        }
    }
}
