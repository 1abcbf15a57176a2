/*
 * Moves usage quantities and fixed scrap between a list of material group rows (groupentity, each
 * with tier rows in stageentity) and an assignment list (assignentry, each with tier rows in
 * prestageentity) that ties those quantities to one selected process row from entryentity.
 * afterCreateNewData fills the process and group lists from the JSON custom parameter "data", and
 * afterBindData drops assignment rows that hold nothing. Clicks on the tier grids store the
 * selected tier indexes in the page cache, under "checkedData" for the input side and
 * "preCheckedData" for the output side, keyed by the parent row id. tabSelected reads them back to
 * reselect rows, and the "input" and "output" operations check them, move amounts and then clear
 * the key. The "ok" operation turns every assignment row into JSON, returns it to the parent view
 * and closes the form.
 */
package kd.mmc.fmm.formplugin.programe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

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
import kd.bos.orm.ORM;
import kd.mmc.fmm.business.programe.ProgramAssignBusiness;

/**
 * @Description:分配编辑界面插件
 */
public class ProgramAssignEditPlugin extends AbstractFormPlugin implements RowClickEventListener, TabSelectListener {
    /**
     * Binds this plugin as the row-click listener of the four entry grids and the tab-select
     * listener of both tab containers. Without this, entryRowClick would never record tier
     * selections and tabSelected would never restore them.
     */
    @Override
    public void registerListener(EventObject event) {
        //物料信息行单击事件
        EntryGrid groupGrid = getView().getControl("groupentity");
        groupGrid.addRowClickListener(this);
       // 阶梯信息行行单击事件
        EntryGrid stageGrid = getView().getControl("stageentity");
        stageGrid.addRowClickListener(this);
        //物料清单阶梯信息行单击事件
        EntryGrid preStageGrid = getView().getControl("prestageentity");
        preStageGrid.addRowClickListener(this);
        //工序物料清单行单击事件
        EntryGrid assignGrid = getView().getControl("assignentry");
        assignGrid.addRowClickListener(this);
        Tab tabap = getView().getControl("tabap");
        tabap.addTabSelectListener(this);
        Tab tabap1 = getView().getControl("tabap1");
        tabap1.addTabSelectListener(this);
    }

    /**
     * 行单击事件，记录选中的阶梯数据
     */
    @Override
    public void entryRowClick(RowClickEvent e) {
        // Sends each click to a handler chosen by the entry key of the grid that raised it. A
        // click on a group row goes to the business helper, and a click on either tier grid
        // refreshes the cached tier selection for the current parent row. A click on an assignment
        // row changes nothing here.
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        EntryGrid entryGrid = (EntryGrid) e.getSource();
        String entryName = entryGrid.getEntryKey();
        RequestContext rc = RequestContext.get();
        long userId = rc.getCurrUserId();
        // Zero-based index of the clicked row in the grid that raised the event.
        int index = e.getRow();
        //记录点击时的数据
        ProgramAssignBusiness business=new ProgramAssignBusiness();
        if ("groupentity".equals(entryName)){//输入时分录
            DynamicObject rowObj = dm.getEntryRowEntity("groupentity",index);
            //当物料的用量类型为阶梯时，选中对应的阶梯复选框
            business.setChildGroupChecked(entryGrid,userId,index,fv,dm);
        }else if ("stageentity".equals(entryName)){//输入时分录
            // The cached value is keyed by the current group row's "id". inputQtyValdate,
            // isStageEntryEnableInput, inputAssignData and tabSelected all look up the same key
            // later.
            setStageEntryDataToCatch("groupentity","stageentity","checkedData");
        }else if ("assignentry".equals((entryName))){//输出时
        }else if ("prestageentity".equals((entryName))){//输出时阶梯
            // Output-side counterpart: the key is the current assignment row's "id" under
            // "preCheckedData", which is read by outputQtyValdate, isStageEntryEnableOutput,
            // outputAssignData and the "stagetabpage" branch of tabSelected.
            setStageEntryDataToCatch("assignentry","prestageentity","preCheckedData");
        }
    }

    /**
     * 记录阶梯信息的选中数据
     * @param parentEntityNane
     * @param entityName
     */
    private void setStageEntryDataToCatch(String parentEntityNane,String entityName,String keyName) {
        // Stores the tier grid's whole current selection, not only the clicked row, so each click
        // replaces the earlier stored selection for that parent row.
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        ProgramAssignBusiness business=new ProgramAssignBusiness();
        EntryGrid stageEntryGrid = fv.getControl(entityName);
        // Tier rows selected right now in the named tier grid; these are indexes into the tier
        // collection of the parent row that is current.
        int[] indexArray = stageEntryGrid.getSelectRows();
        //获取选中的物料分录
        int groupIndex = dm.getEntryCurrentRowIndex(parentEntityNane);
        DynamicObject groupObj = dm.getEntryRowEntity(parentEntityNane, groupIndex);
        String groupId = groupObj.getString("id");
        // The business helper turns the index array into a string; its stringToArray reads that
        // string back into indexes wherever the cache is consumed.
        String indexArrayStr = business.intArrayToString(indexArray);
        IPageCache pageCatch = fv.getPageCache();
        String checkData = pageCatch.get(keyName);
        JSONObject cheeckObj=null;
        // A missing or empty cache value starts a new JSON map. Otherwise the existing map is
        // parsed and updated, so selections made under other parent rows survive: with {"101":...}
        // stored, a click under row id 202 adds key "202" and keeps "101".
        if (checkData==null || "".equals(checkData)){
            cheeckObj= new JSONObject();
            cheeckObj.put(groupId,indexArrayStr);
        }else{
            cheeckObj = JSONObject.parseObject(checkData);
            cheeckObj.put(groupId,indexArrayStr);
        }
        // Writes the whole map back as a JSON string, because the page cache only holds strings.
        pageCatch.put(keyName,cheeckObj.toJSONString());
    }

    @Override
    public void afterBindData(EventObject e) {
        // After binding, removes assignment rows that have nothing left to hand out and then shows
        // the material tab first.
        super.afterBindData(e);
        IDataModel dm = this.getModel();
        //删除物料清单分配用量为0的分录
        DynamicObjectCollection assignEntryCol = dm.getEntryEntity("assignentry");
        // The indexes are collected first and deleted in one call after the scan, so removing rows
        // cannot shift the indexes that are still being read.
        Set<Integer> deleteSet=new HashSet<>(assignEntryCol.size());
        for (int i=0;i<assignEntryCol.size();i++){
            DynamicObject assignObj = assignEntryCol.get(i);
            //阶梯分录是否有可分配用量
            boolean hasStage = hasStageDataToAssign(assignObj);
            BigDecimal assignQtty = assignObj.getBigDecimal("preassinqtynum");
            if(assignQtty.compareTo(BigDecimal.ZERO)<=0 && !hasStage){
                deleteSet.add(i);
            }
        }
        Integer[] retArray = deleteSet.toArray(new Integer[deleteSet.size()]);
        // deleteEntryRows takes a primitive int array, so the boxed set is unboxed through a
        // stream.
        int[] retIntArray = Arrays.stream(retArray).mapToInt(Integer::valueOf).toArray();
        dm.deleteEntryRows("assignentry",retIntArray);
        //初始化为物料页签
        Tab groupTab = this.getControl("tabap");
        // Opens the material tab whenever data is bound, which matches tabSelected's rule that the
        // tier tab needs a selected group row.
        groupTab.activeTab("grouptabpageap");
    }

    /**
     * 阶梯分录是否有可分配用量
     * @param assignGroupObj
     * @return
     */
    private boolean hasStageDataToAssign(DynamicObject assignGroupObj) {
        // Answers whether any tier row of this assignment row still carries a positive assigned
        // quantity. A null row gives false.
        boolean retFlag=false;
        if (assignGroupObj==null){
            return retFlag;
        }
        DynamicObjectCollection stageCol = assignGroupObj.getDynamicObjectCollection("prestageentity");
        // The loop keeps going after a hit. The result is the same either way, because the flag is
        // never set back to false.
        for (DynamicObject stageObj:stageCol){
            BigDecimal assignQty = stageObj.getBigDecimal("preassignqtynum");
            if (assignQty.compareTo(BigDecimal.ZERO)>0){
                retFlag=true;
            }
        }
        return retFlag;
    }

    /**
     * 输入数据处理
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Reads the custom parameter "data". Without it the new form stays empty; with it,
        // "proArray" fills the process list and "groupArray" fills the group list with their
        // tiers.
        super.afterCreateNewData(e);
        JSONObject dataObj= (JSONObject)this.getView().getFormShowParameter().getCustomParam("data");
        //是否有填充值
        if (dataObj==null){
            return;
        }
        JSONArray proArray=dataObj.getJSONArray("proArray");
        JSONArray groupArray=dataObj.getJSONArray("groupArray");
        //填充工序和物料信息
        loadProEntry(proArray);
        loadGroupEntry(groupArray);
        // Refreshes the view once both lists are loaded, so the client shows the appended rows.
        this.getView().updateView();
    }

    /**
     * 填充工序数据到分录中
     */
    private void loadProEntry(JSONArray proArray) {
        // A null or empty array leaves the process list untouched.
        if (proArray==null || proArray.isEmpty()){
            return;
        }
        IDataModel dm = this.getModel();
        int index=0;
        for (int i=0;i<proArray.size();i++){
            index +=i;
            JSONObject data = (JSONObject)proArray.get(i);
            int row[]=dm.appendEntryRow("entryentity",index,1);
            // Every later write uses the row index that appendEntryRow returns, not the loop's
            // position value.
            int currentIndex = row[0];
            DynamicObject entryObj = dm.getEntryRowEntity("entryentity",currentIndex);
            // The source id is set directly on the row entity. inputAssignData copies this process
            // id into preproentryid, and getTheSameAssignObj matches on it.
            entryObj.set("id", data.get("id"));
            dm.setValue("processno",data.get("processno"),currentIndex);
            dm.setValue("prostatge",data.get("prostatge"),currentIndex);
            dm.setValue("prostatgedesc",data.get("prostatgedesc"),currentIndex);
            dm.setValue("isstage",data.get("isstage"),currentIndex);
        }
        // Pushes the direct entity edits into the model cache.
        dm.updateCache();
    }

    /**
     * 填充输入时物料信息到分录中
     */
    private void loadGroupEntry(JSONArray groupArray) {
        // Appends one group row per element of groupArray and copies the source fields onto it.
        // Any nested "stageentity" array is loaded as that row's tier rows.
        if (groupArray==null || groupArray.isEmpty()){
            return;
        }
        IDataModel dm = this.getModel();
        int index=0;
        ORM orm = ORM.create();
        // Generates one id per incoming row before the loop. pks[i] is used only when row i
        // arrives without a "groupid", so every group row ends up with a groupid for
        // getTheSameAssignObj to match.
        long pks[] = orm.genLongIds("fmm_programassign",groupArray.size());
        for (int i=0;i<groupArray.size();i++){
            index +=i;
            JSONObject data = (JSONObject)groupArray.get(i);
            int row[]=dm.appendEntryRow("groupentity",index,1);
            int currentIndex = row[0];
            dm.setValue("groupseq",data.get("seq"),currentIndex);
            dm.setValue("id",data.get("id"),currentIndex);
            dm.setValue("prodtype",data.get("prodtype"),currentIndex);
            dm.setValue("entrymaterial",data.get("entrymaterial"),currentIndex);
            dm.setValue("entrydesc",data.get("entrydesc"),currentIndex);
            dm.setValue("entryunit",data.get("entryunit"),currentIndex);
            dm.setValue("entryversion",data.get("entryversion"),currentIndex);
            dm.setValue("entryauxproperty",data.get("entryauxproperty"),currentIndex);
            dm.setValue("entryqtytype",data.get("entryqtytype"),currentIndex);
            dm.setValue("assignnumerator",data.get("assignnumerator"),currentIndex);
            dm.setValue("assigndenominator",data.get("assigndenominator"),currentIndex);
            // qtynumerator, the quantity to hand out, starts equal to assignnumerator, the
            // quantity still to be assigned. By default a row therefore offers its whole remaining
            // amount; with assignnumerator 8, qtynumerator is also 8.
            dm.setValue("qtynumerator",data.get("assignnumerator"),currentIndex);
            dm.setValue("entryisjumplevel",data.get("entryisjumplevel"),currentIndex);
            dm.setValue("tobeassignrate",data.get("tobeassignrate"),currentIndex);
            // In the same way, the fixed scrap to hand out starts equal to the fixed scrap still
            // to be assigned (tobeassignrate).
            dm.setValue("assignfixscrap",data.get("tobeassignrate"),currentIndex);
            String groupId = data.getString("groupid");
            if (groupId==null || "".equals(groupId)){
                groupId = String.valueOf(pks[i]);
            }
            dm.setValue("groupid",groupId,currentIndex);
            dm.setValue("sourceid",data.get("sourceid"),currentIndex);
            dm.setValue("pgroupid",data.get("pgroupid"),currentIndex);
            dm.setValue("cgroupid",data.get("cgroupid"),currentIndex);
            // Tier data is optional. The cast assumes the value is a JSON array whenever it is
            // present.
            Object stageObj = data.get("stageentity");
            if (stageObj!=null){
                JSONArray stageArray = (JSONArray)data.get("stageentity");
                DynamicObject groupEntryObj = dm.getEntryRowEntity("groupentity",currentIndex);
                //填充阶梯信息到阶梯分录中
                loadStageEntry(groupEntryObj,stageArray);
            }
        }
    }

    /**
     * 填充阶梯信息到阶梯分录中
     * @param groupEntryObj
     * @param stageArray
     */
    private void loadStageEntry(DynamicObject groupEntryObj, JSONArray stageArray) {
        // Adds one tier row to the group row for each element. A null row or a null or empty array
        // changes nothing.
        if (groupEntryObj==null || stageArray==null || stageArray.isEmpty()){
            return;
        }
        DynamicObjectCollection stageEntryCol = groupEntryObj.getDynamicObjectCollection("stageentity");
        for (int i=0;i<stageArray.size();i++){
            JSONObject data = (JSONObject)stageArray.get(i);
            DynamicObject stageEntryObj = stageEntryCol.addNew();
            stageEntryObj.set("batchstartqty",data.get("batchstartqty"));
            stageEntryObj.set("batchendqty",data.get("batchendqty"));
            stageEntryObj.set("isstagefix",data.get("isstagefix"));
            stageEntryObj.set("assignstagenumerator",data.get("assignstagenumerator"));
            stageEntryObj.set("assginstagedenominator",data.get("assginstagedenominator"));
            // The tier quantity to hand out (assignqty) starts equal to the tier's to-be-assigned
            // numerator, the same default as at group level.
            stageEntryObj.set("assignqty",data.get("assignstagenumerator"));
            stageEntryObj.set("assginstagefixscrap",data.get("assginstagefixscrap"));
            // The tier fixed scrap to hand out (assginfixscrap) starts equal to the tier's
            // to-be-assigned fixed scrap.
            stageEntryObj.set("assginfixscrap",data.get("assginstagefixscrap"));
            // The source tier id is kept. getTheSameStageObj relies on it to match tiers when
            // quantities move between the two lists.
            stageEntryObj.set("id",data.get("id"));
        }
        // Runs once for each group row that has tiers, so model cache and view are refreshed after
        // each such row is loaded.
        getModel().updateCache();
        getView().updateView();
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Only reads the operation key. The "ok" and "input" checks in this plugin run in
        // afterDoOperation.
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String opKey = operate.getOperateKey();
        IDataModel dm = this.getView().getModel();
        if ("ok".equals(opKey)){

        }else if ("input".equals(opKey)){

        }
    }

    /*************************************输入时，验证数据*********************************************/
    /**
     * 输入数据验证
     * @return
     */
    private String inputQtyValdate() {
        // Checks every group row that is part of an input, whether it is selected in the grid or
        // has cached tier selections. Returns the first error text, or an empty string when all
        // rows pass.
        String retMsg="";
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        ProgramAssignBusiness business=new ProgramAssignBusiness();
        //获取物料清单
        DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
        //获取物料分录中选中的行大于0，加入到目标清单中；否则，从阶梯信息获取选中的行
        EntryGrid groupGrid = (EntryGrid) fv.getControl("groupentity");
        int[] groupIndexArray = groupGrid.getSelectRows();
        // Grid selections become a set of strings. Each group row is then tested with its seq
        // minus one as text: the row with seq 3 matches when the set holds "2".
        Set<String> checkedRowSet = business.arrayToSet(groupIndexArray);
        //获取缓存中选中的阶梯行信息
        IPageCache pageCatch = fv.getPageCache();
        String checkedData = pageCatch.get("checkedData");
        // A missing "checkedData" entry leaves dataObj null, so every row counts as having no tier
        // selection.
        JSONObject dataObj = checkedData==null?null:JSONObject.parseObject(checkedData);
        //遍历物料分录，获取选中的行
        for (int i=0;i<groupCol.size();i++){
            DynamicObject groupObj = groupCol.get(i);
            int entrySeq = groupObj.getInt("seq");
            String indexStr = String.valueOf(entrySeq-1);
            //物料id
            String entryId = groupObj.getString("id");
            //选中的阶梯行信息
            String selectStageSeq=dataObj==null?null:dataObj.getString(entryId);
            // Rows that are neither selected nor carry cached tier indexes take no part in the
            // input.
            if (!checkedRowSet.contains(indexStr) && (selectStageSeq==null || "".equals(selectStageSeq))){
                continue;
            }
            BigDecimal groupAssignQty = groupObj.getBigDecimal("qtynumerator");
            BigDecimal toBeAssignQty = groupObj.getBigDecimal("assignnumerator");
            BigDecimal tobeassignrate = groupObj.getBigDecimal("tobeassignrate");
            BigDecimal assignfixscrap = groupObj.getBigDecimal("assignfixscrap");
            // A row with nothing to hand out and no tiers chosen is rejected and named by its
            // 1-based position.
            if (groupAssignQty.compareTo(BigDecimal.ZERO)<=0 && (selectStageSeq==null || "".equals(selectStageSeq))){
                retMsg=String.format(ResManager.loadKDString("第\"%1$s\"行没有需要加入物料清单的数据。","ProgramAssignEditPlugin_0","mmc-fmm-formplugin",new Object[0]),i+1);
                return retMsg;
            }else if (groupAssignQty.compareTo(toBeAssignQty)==0 && tobeassignrate.compareTo(assignfixscrap)!=0){
                retMsg=String.format(ResManager.loadKDString("第\"%1$s\"行,“分配数量”=“待分配用量：分子”时要求“分配固定损耗”=“待分配固定损耗”。","ProgramAssignEditPlugin_3","mmc-fmm-formplugin",new Object[0]),i+1);
                return retMsg;
            } else {//当选中的物料阶梯时，对阶梯信息的数量进行验证
                // The remaining rows have their chosen tiers checked. The first non-empty message
                // ends the scan.
                retMsg=inputStageVal(groupObj,selectStageSeq,checkedRowSet,indexStr,i+1);
                if (retMsg!=null && !"".equals(retMsg))
                    return retMsg;
            }
        }
        return retMsg;
    }

    /**
     * 阶梯信息数量验证
     * @param groupObj 物料对象
     * @param selectStageSeq 选中阶梯行
     * @param checkedRowSet 分组中选中行
     * @param groupIndexStr 分组序号
     * @param groupIndex 分组行顺序
     * @return
     */
    private String inputStageVal(DynamicObject groupObj, String selectStageSeq, Set<String> checkedRowSet, String groupIndexStr, int groupIndex) {
        // Checks the cached tier selections of one group row. A null row or an empty selection
        // passes, because the group-level check has already judged those cases.
        String retMsg = "";
        //物料对象或所选阶梯为空，直接返回（分组时已验证）
        if (groupObj == null || selectStageSeq == null || "".equals(selectStageSeq)) {
            return retMsg;
        }
        //获取物料选中的行
        BigDecimal groupAssignQty = groupObj.getBigDecimal("qtynumerator");
        // If the group row is not itself selected, its quantity counts as zero, so each chosen
        // tier must carry a positive quantity of its own.
        if (!checkedRowSet.contains(groupIndexStr)) {
            groupAssignQty = BigDecimal.ZERO;
        }
        ProgramAssignBusiness business = new ProgramAssignBusiness();
        // The cached string is turned back into indexes into this row's stageentity collection.
        int[] stageIndexArray = business.stringToArray(selectStageSeq);
        //遍历阶梯分录
        DynamicObjectCollection stageEntryCol = groupObj.getDynamicObjectCollection("stageentity");
        for (int index : stageIndexArray) {
            DynamicObject stageEntry = stageEntryCol.get(index);
            BigDecimal stageAssignQty = stageEntry.getBigDecimal("assignqty");
            BigDecimal toBeAssignQty = stageEntry.getBigDecimal("assignstagenumerator");
            BigDecimal stageAssignRate = stageEntry.getBigDecimal("assginfixscrap");
            BigDecimal toBeAssignRate = stageEntry.getBigDecimal("assginstagefixscrap");
            //如果阶梯对应的分配数量为0并且物料的分配数量也为0
            if (stageAssignQty.compareTo(BigDecimal.ZERO) <= 0 && groupAssignQty.compareTo(BigDecimal.ZERO) <= 0) {
                retMsg = String.format(ResManager.loadKDString("第\"%1$s\"行物料对应第“%2$s”行阶梯没有需要加入物料清单的数据。", "ProgramAssignEditPlugin_1", "mmc-fmm-formplugin", new Object[0]), groupIndex, index + 1);
                // Stops at the first failing tier, so only one message comes back.
                break;
            }else if (stageAssignQty.compareTo(toBeAssignQty) == 0 && stageAssignRate.compareTo(toBeAssignRate) < 0) {
                retMsg = String.format(ResManager.loadKDString("第“%1$s”行物料对应第“%2$s”阶梯信息，“分配用量”=“待分配用量：分子”时，要求“分配固定损耗”=“待分配固定损耗”。", "ProgramAssignEditPlugin_7", "mmc-fmm-formplugin", new Object[0]), groupIndex, index + 1);
                break;
            }
        }
        return retMsg;
    }

    /**
     * 输出数据验证
     * @return
     */
    private String outputQtyValdate() {
        // Output-side counterpart of inputQtyValdate. It checks assignment rows that are selected
        // in the grid or have tier indexes under "preCheckedData", and compares outputqty and
        // outputfixscrap with the row's assigned preassinqtynum and preassignfixscrap.
        String retMsg="";
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        ProgramAssignBusiness business=new ProgramAssignBusiness();
        //获取物料清单
        DynamicObjectCollection assignCol = dm.getEntryEntity("assignentry");
        EntryGrid assignGrid = (EntryGrid) fv.getControl("assignentry");
        int[] assignIndexArray = assignGrid.getSelectRows();
        Set<String> checkedRowSet = business.arrayToSet(assignIndexArray);
        
        IPageCache pageCatch = fv.getPageCache();
        String checkedData = pageCatch.get("preCheckedData");
        JSONObject dataObj = checkedData==null?null:JSONObject.parseObject(checkedData);
        
        for (int i=0;i<assignCol.size();i++){
            DynamicObject assignObj = assignCol.get(i);
            int entrySeq = assignObj.getInt("seq");
            // seq is 1-based and grid selections are 0-based, so seq minus one as text is what is
            // tested against the selected-row set.
            String indexStr = String.valueOf(entrySeq-1);
            //物料id
            String entryId = assignObj.getString("id");
            //选中的阶梯行信息
            String selectStageSeq=dataObj==null?null:dataObj.getString(entryId);
            if (!checkedRowSet.contains(indexStr) && (selectStageSeq==null || "".equals(selectStageSeq))){
                continue;
            }
            BigDecimal outputQty = assignObj.getBigDecimal("outputqty");
            BigDecimal toBeAssignQty = assignObj.getBigDecimal("preassinqtynum");
            BigDecimal outputRate = assignObj.getBigDecimal("outputfixscrap");
            BigDecimal toBeAssignRate = assignObj.getBigDecimal("preassignfixscrap");
            // A row with no positive removal quantity and no chosen tiers cannot be moved out.
            if (outputQty.compareTo(BigDecimal.ZERO)<=0 && (selectStageSeq==null || "".equals(selectStageSeq))){
                retMsg=String.format(ResManager.loadKDString("第\"%1$s\"行物料清单没有需要移出的数据。","ProgramAssignEditPlugin_20","mmc-fmm-formplugin",new Object[0]),i+1);
                return retMsg;
            }else if (outputQty.compareTo(toBeAssignQty)==0 && outputRate.compareTo(toBeAssignRate)!=0){
                retMsg=String.format(ResManager.loadKDString("第\"%1$s\"行,“移出数量”=“分配用量：分子”时要求“移出分配固定损耗”=“分配固定损耗”。","ProgramAssignEditPlugin_21","mmc-fmm-formplugin",new Object[0]),i+1);
                return retMsg;
            } else {//当选中的物料阶梯时，对阶梯信息的数量进行验证
                retMsg=outputStageVal(assignObj,selectStageSeq,checkedRowSet,indexStr,i+1);
                if (retMsg!=null && !"".equals(retMsg))
                    return retMsg;
            }
        }
        return retMsg;
    }

    /**
     * 阶梯信息数量验证
     * @param assignObj 分配物料对象
     * @param selectStageSeq 选中阶梯行
     * @param checkedRowSet 物料清单选中行
     * @param assignIndexStr 分配物料索引
     * @param assignIndex 分配物料顺序
     * @return
     */
    private String outputStageVal(DynamicObject assignObj, String selectStageSeq, Set<String> checkedRowSet, String assignIndexStr, int assignIndex) {
        // Checks the chosen tiers of one assignment row. unassignstageqty and
        // unassignstagefixscrap are the amounts to remove, and preassignqtynum and
        // preassginstagefixscrap are what the tier currently holds.
        String retMsg="";
        //物料对象或所选阶梯为空，直接返回（分组时已验证）
        if (assignObj==null || selectStageSeq==null || "".equals(selectStageSeq)){
            return retMsg;
        }
        //获取选中的行
        BigDecimal outputQty = assignObj.getBigDecimal("outputqty");
        // An assignment row that is not selected counts as removing nothing itself, so its chosen
        // tiers must carry their own positive removal amounts.
        if (!checkedRowSet.contains(assignIndexStr)){
            outputQty = BigDecimal.ZERO;
        }
        ProgramAssignBusiness business = new ProgramAssignBusiness();
        int[] stageIndexArray = business.stringToArray(selectStageSeq);
        //遍历阶梯分录
        DynamicObjectCollection stageEntryCol = assignObj.getDynamicObjectCollection("prestageentity");
        for (int index:stageIndexArray){
            // Indexes come from the "preCheckedData" cache and refer to this row's prestageentity
            // collection.
            DynamicObject stageEntry = stageEntryCol.get(index);
            BigDecimal stageAssignQty = stageEntry.getBigDecimal("unassignstageqty");
            BigDecimal toBeAssignQty = stageEntry.getBigDecimal("preassignqtynum");
            BigDecimal stageAssignRate = stageEntry.getBigDecimal("unassignstagefixscrap");
            BigDecimal toBeAssignRate = stageEntry.getBigDecimal("preassginstagefixscrap");
            //如果阶梯对应的分配数量为0并且物料的分配数量也为0
            if (stageAssignQty.compareTo(BigDecimal.ZERO)<=0 && outputQty.compareTo(BigDecimal.ZERO)<=0){
                retMsg=String.format(ResManager.loadKDString("第\"%1$s\"行物料对应第“%2$s”行阶梯没有需要移出的数据。","ProgramAssignEditPlugin_22","mmc-fmm-formplugin",new Object[0]),assignIndex,index+1);
                break;
            }else if(stageAssignQty.compareTo(toBeAssignQty)==0 && stageAssignRate.compareTo(toBeAssignRate)<0){
                retMsg=String.format(ResManager.loadKDString("第“%1$s”行物料对应第“%2$s”阶梯信息，“移出用量”=“分配用量：分子”时，要求“移出分配固定损耗”=“分配固定损耗”。","ProgramAssignEditPlugin_23","mmc-fmm-formplugin",new Object[0]),assignIndex,index+1);
                break;
            }
        }
        return retMsg;
    }

    /**
     * 操作执行后
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Dispatches on the operation key: "ok" returns the assignment list to the parent, and
        // "input" and "output" validate and then move amounts between the two lists.
        super.afterDoOperation(e);
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        FormOperate operate = (FormOperate) e.getSource();
        String opKey = operate.getOperateKey();
        ProgramAssignBusiness business = new ProgramAssignBusiness();
        if ("ok".equals(opKey)){
            DynamicObjectCollection assigenCol = dm.getEntryEntity("assignentry");
            // A null or empty assignment list shows a tip. Nothing is returned to the parent and
            // the form stays open.
            if (assigenCol==null || assigenCol.isEmpty()){
                fv.showTipNotification(ResManager.loadKDString("物料清单为空，没有需要分配的数据。","ProgramAssignEditPlugin_8","mmc-fmm-formplugin",new Object[0]));
                return;
            }
            //保存分配数据,返回到工序界面
            JSONArray dataArray = new JSONArray();
            for (int i=0;i<assigenCol.size();i++){
                JSONObject dataObj = new JSONObject();
                DynamicObject assignObj = assigenCol.get(i);
                DynamicObject prostatge = assignObj.getDynamicObject("preprostatge");
                // A row without a process reference is sent with prostatgeId 0.
                long prostatgeId = prostatge==null?0:prostatge.getLong("id");
                String proNum = assignObj.getString("preprocessno");
                boolean isStage = assignObj.getBoolean("preisstage");
                String proEntryIdStr = assignObj.getString("preproentryid");
                // An empty or missing process entry id becomes 0. Any other text goes through
                // Long.parseLong, which throws NumberFormatException if the text is not numeric.
                long proEntryId = proEntryIdStr==null||"".equals(proEntryIdStr)?0:Long.parseLong(proEntryIdStr);
                String stageDesc = assignObj.getString("preprostatgedesc");
                int groupSeq = assignObj.getInt("pregroupseq");
                BigDecimal assignQty = assignObj.getBigDecimal("preassinqtynum");
                BigDecimal assignRate = assignObj.getBigDecimal("preassignfixscrap");
                boolean isJump = assignObj.getBoolean("preentryisjumplevel");
                String groupId = assignObj.getString("pregroupid");
                DynamicObjectCollection stageEntryCol = assignObj.getDynamicObjectCollection("prestageentity");
                //物料清单分录的阶梯信息
                JSONArray stageArray = business.getAssignStageEntry(stageEntryCol);
                dataObj.put("prostatgeId",prostatgeId);
                dataObj.put("processno",proNum);
                dataObj.put("isstage",isStage);
                // The "id" key carries the linked process entry id, not the assignment row's own
                // id.
                dataObj.put("id",proEntryId);
                dataObj.put("prostatgedesc",stageDesc);
                dataObj.put("groupseq",groupSeq);
                // Under the parent's key names, "qtynumerator" carries the assigned preassinqtynum
                // and "assignfixscrap" carries preassignfixscrap.
                dataObj.put("qtynumerator",assignQty);
                dataObj.put("entryisjumplevel",isJump);
                dataObj.put("assignfixscrap",assignRate);
                dataObj.put("groupId",groupId);
                dataObj.put("stageEntry",stageArray);
                dataArray.add(dataObj);
            }
            // The data goes back to the parent view first, and only then is the form closed.
            fv.returnDataToParent(dataArray);
            getView().close();
        }else if ("input".equals(opKey)){ //输入数据到物料清单
            //判断选择的行数据是否能分配
            //分组列表如果没有选择行，获取阶梯分录的选中行
            EntryGrid groupGrid = (EntryGrid)fv.getControl("groupentity");
            // Only rows selected in the group grid get the ceiling check below. Rows with only
            // cached tier selections are covered by inputQtyValdate.
            int[] groupIndexArray = groupGrid.getSelectRows();
            boolean isEnbaleAssign=true;
            DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
            for (int i=0;i<groupIndexArray.length;i++){
                int groupIndex = groupIndexArray[i];
                DynamicObject groupObj = groupCol.get(groupIndex);
                BigDecimal groupAssignQty = groupObj.getBigDecimal("qtynumerator");
                BigDecimal toBeAssignQty = groupObj.getBigDecimal("assignnumerator");
                BigDecimal groupAssignRate = groupObj.getBigDecimal("assignfixscrap");
                BigDecimal toBeAssignRate = groupObj.getBigDecimal("tobeassignrate");
                // The amount handed out may not exceed what remains in either measure. With
                // assignnumerator 5, a qtynumerator of 6 is rejected; the row is named by index +
                // 1.
                if (groupAssignQty.compareTo(toBeAssignQty)>0 || groupAssignRate.compareTo(toBeAssignRate)>0){
                    fv.showTipNotification(String.format(ResManager.loadKDString("第“%1$s”行物料，分配数量不能大于待分配数量且分配固定损耗不能大于待分配固定损耗。","ProgramAssignEditPlugin_9","mmc-fmm-formplugin",new Object[0]),groupIndex+1));
                    isEnbaleAssign=false;
                    break;
                }
                // Also caps each cached tier of a selected row at that tier's remaining amounts.
                String retMsg = isStageEntryEnableInput(groupObj,groupIndex);
                if (retMsg!=null && !"".equals(retMsg)){
                    fv.showTipNotification(retMsg);
                    isEnbaleAssign=false;
                    break;
                }
            }
            //异常验证
            String errorMsg = inputQtyValdate();
            if (errorMsg!=null && !"".equals(errorMsg)){
                this.getView().showTipNotification(errorMsg);
                isEnbaleAssign=false;
            }
            //数据验证通过，保存分配数据
            if (isEnbaleAssign){
                inputAssignData();
            }
        }else if ("output".equals(opKey)){ //从物料清单移出数据到分组清单
            //判断选择的行数据是否能分配
            //分组列表如果没有选择行，获取阶梯分录的选中行
            EntryGrid assignGrid = (EntryGrid)fv.getControl("assignentry");
            // Output path, mirroring input: each selected assignment row may not remove more
            // quantity or fixed scrap than it holds.
            int[] assignIndexArray = assignGrid.getSelectRows();
            boolean isEnbaleAssign=true;
            DynamicObjectCollection assignCol = dm.getEntryEntity("assignentry");
            for (int i=0;i<assignIndexArray.length;i++){
                int groupIndex = assignIndexArray[i];
                DynamicObject assignObj = assignCol.get(groupIndex);
                BigDecimal outputQty = assignObj.getBigDecimal("outputqty");
                BigDecimal AssignQty = assignObj.getBigDecimal("preassinqtynum");
                BigDecimal outputRate = assignObj.getBigDecimal("outputfixscrap");
                BigDecimal AssignRate = assignObj.getBigDecimal("preassignfixscrap");
                if (outputQty.compareTo(AssignQty)>0 || outputRate.compareTo(AssignRate)>0){
                    fv.showTipNotification(String.format(ResManager.loadKDString("第“%1$s”行物料清单，移出数量不能大于分配数量。","ProgramAssignEditPlugin_10","mmc-fmm-formplugin",new Object[0]),groupIndex+1));
                    isEnbaleAssign=false;
                    break;
                }
                // Caps each cached tier of the selected assignment row at what that tier holds.
                String retMsg = isStageEntryEnableOutput(assignObj,groupIndex);
                if (retMsg!=null && !"".equals(retMsg)){
                    fv.showTipNotification(retMsg);
                    isEnbaleAssign=false;
                    break;
                }
            }
            //异常验证
            String errorMsg = outputQtyValdate();
            if (errorMsg!=null && !"".equals(errorMsg)){
                this.getView().showTipNotification(errorMsg);
                isEnbaleAssign=false;
            }
            if (isEnbaleAssign){
                //保存分配数据
                outputAssignData();
                //刷新界面
                fv.updateView();
            }
        }
    }

    /**
     * 物料分录的阶梯分录阶梯信息分配是否大于待分配数据验证（分配时）
     * @param groupObj 物料对象
     * @param groupIndex
     * @return
     */
    private String isStageEntryEnableInput(DynamicObject groupObj, int groupIndex) {
        // Returns a message for the first cached tier of this group row whose amount handed out
        // exceeds its remaining quantity or remaining fixed scrap, or an empty string. A null row
        // passes.
        ProgramAssignBusiness business = new ProgramAssignBusiness();
        IFormView fv = this.getView();
        String retMsg="";
        if (groupObj==null){
            return retMsg;
        }
        String groupEntryId = groupObj.getString("id");
        DynamicObjectCollection stageCol = groupObj.getDynamicObjectCollection("stageentity");
        IPageCache pageCatch = fv.getPageCache();
        String checkedData = pageCatch.get("checkedData");
        JSONObject dataObj = checkedData==null?null:JSONObject.parseObject(checkedData);
        // When nothing is cached, an empty string is passed to stringToArray in place of a stored
        // selection.
        String selectStageSeq=dataObj==null?"":dataObj.getString(groupEntryId);
        int[] stageIndex = business.stringToArray(selectStageSeq);
        for (int index:stageIndex){
            DynamicObject stageObj = stageCol.get(index);
            BigDecimal stageAssignQty = stageObj.getBigDecimal("assignqty");
            BigDecimal toBeAssignQty = stageObj.getBigDecimal("assignstagenumerator");
            BigDecimal stageAssignRate = stageObj.getBigDecimal("assginfixscrap");
            BigDecimal toBeAssignRate = stageObj.getBigDecimal("assginstagefixscrap");
            // Either measure over its remaining amount is enough to fail. The message numbers the
            // group row and the tier from 1.
            if (stageAssignQty.compareTo(toBeAssignQty)>0 || stageAssignRate.compareTo(toBeAssignRate)>0){
                retMsg = String.format(ResManager.loadKDString("第“%1$s”行物料对应第“%2$s”行阶梯，分配数量不能大于待分配数量且分配固定损耗不能大于待分配固定损耗。","ProgramAssignEditPlugin_11","mmc-fmm-formplugin",new Object[0]),groupIndex+1,index+1);
                break;
            }
        }
        return retMsg;
    }

    /**
     * 物料清单的阶梯分录阶梯信息移出分配是否大于待分配数据验证（移出时）
     * @param assignObj 物料对象
     * @param assignIndex
     * @return
     */
    private String isStageEntryEnableOutput(DynamicObject assignObj, int assignIndex) {
        // Output-side counterpart: a cached tier of this assignment row may not remove more
        // quantity or fixed scrap than it holds.
        ProgramAssignBusiness business = new ProgramAssignBusiness();
        IFormView fv = this.getView();
        String retMsg="";
        if (assignObj==null){
            return retMsg;
        }
        String assignEntryId = assignObj.getString("id");
        DynamicObjectCollection stageCol = assignObj.getDynamicObjectCollection("prestageentity");
        IPageCache pageCatch = fv.getPageCache();
        String checkedData = pageCatch.get("preCheckedData");
        JSONObject dataObj = checkedData==null?null:JSONObject.parseObject(checkedData);
        String selectStageSeq=dataObj==null?"":dataObj.getString(assignEntryId);
        int[] stageIndex = business.stringToArray(selectStageSeq);
        for (int index:stageIndex){
            DynamicObject stageObj = stageCol.get(index);
            BigDecimal outputQty = stageObj.getBigDecimal("unassignstageqty");
            BigDecimal assignQty = stageObj.getBigDecimal("preassignqtynum");
            BigDecimal outputRate = stageObj.getBigDecimal("unassignstagefixscrap");
            BigDecimal assignRate = stageObj.getBigDecimal("preassginstagefixscrap");
            // With preassignqtynum 4, an unassignstageqty of 5 is rejected, and so is any removal
            // scrap above preassginstagefixscrap.
            if (outputQty.compareTo(assignQty)>0 || outputRate.compareTo(assignRate)>0){
                retMsg = String.format(ResManager.loadKDString("第“%1$s”行物料对应第“%2$s”行阶梯，移出数量不能大于分配数量且移出分配固定损耗不能大于分配固定损耗。","ProgramAssignEditPlugin_12","mmc-fmm-formplugin",new Object[0]),assignIndex+1,index+1);
                break;
            }
        }
        return retMsg;
    }

    /*************************************输入时，设置输入数据*********************************************/
    /**
     * 输入数据到分配清单中
     */
    private void inputAssignData() {
        // Applies the input. Each group row that is selected or has cached tiers is merged into
        // the assignment list under the chosen process row, and the same amounts are taken off the
        // group row's remainders.
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        EntryGrid proGrid = (EntryGrid) fv.getControl("entryentity");
        EntryGrid groupGrid = (EntryGrid) fv.getControl("groupentity");
        int[] proIndexArray = proGrid.getSelectRows();
        int[] groupIndexArray = groupGrid.getSelectRows();
        //获取选中的工序
        DynamicObject proEntryObj = null;
        // Only the first selected process row is used, even when several are selected.
        if (proIndexArray.length>0){
             proEntryObj = dm.getEntryRowEntity("entryentity",proIndexArray[0]);
        }
        if (proEntryObj==null){
            fv.showTipNotification(ResManager.loadKDString("请选择工序。","ProgramAssignEditPlugin_13","mmc-fmm-formplugin",new Object[0]));
            return;
        }
        DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
        DynamicObjectCollection assignCol = dm.getEntryEntity("assignentry");
        ProgramAssignBusiness business=new ProgramAssignBusiness();
        Set<String> checkedRowSet = business.arrayToSet(groupIndexArray);
        IPageCache pageCatch = fv.getPageCache();
        String checkedData = pageCatch.get("checkedData");
        JSONObject dataObj = checkedData==null?null:JSONObject.parseObject(checkedData);
        // The tip appears only when no group row is selected and no cache entry exists. A cache
        // entry with empty selections still goes on to the loop.
        if (groupIndexArray.length<=0 && dataObj==null){
            fv.showTipNotification(ResManager.loadKDString("未选择物料信息和阶梯信息。","ProgramAssignEditPlugin_15","mmc-fmm-formplugin",new Object[0]));
            return ;
        }else {
            for (int i=0;i<groupCol.size();i++){
                DynamicObject groupObj = groupCol.get(i);
                int entrySeq = groupObj.getInt("seq");
                String indexStr = String.valueOf(entrySeq-1);
                String entryId = groupObj.getString("id");
                String selectStageSeq=dataObj==null?null:dataObj.getString(entryId);
                // Uses the same selected-or-has-tiers filter as inputQtyValdate, so exactly the
                // rows that were validated are changed.
                if (!checkedRowSet.contains(indexStr) && (selectStageSeq==null || "".equals(selectStageSeq))){
                    continue;
                }
                //将物料信息处理成物料清单数据,主要处理用量
                addAssignGroup(assignCol,groupObj,proEntryObj,checkedRowSet,indexStr,selectStageSeq);
            }
        }
        //清空缓存的阶梯数据
        pageCatch.put("checkedData",null);
        fv.updateView();
    }

    /**
     * 将物料信息处理成物料清单数据
     * @param assignCol 物料清单
     * @param groupObj  选中的物料信息
     * @param groupIndexStr // 分组序号
     * @param proEntryObj  选中的工序
     * @param checkedRowSet  选中行信息
     * @param selectStageSeq 选中阶梯信息
     */
    private void addAssignGroup(DynamicObjectCollection assignCol, DynamicObject groupObj, DynamicObject proEntryObj, Set<String> checkedRowSet, String groupIndexStr, String selectStageSeq) {
        // Merges one group row into the assignment list and then takes the moved amounts off the
        // group row. A null list, group row or process row does nothing.
        if (assignCol==null || groupObj==null || proEntryObj==null){
            return;
        }
        BigDecimal groupAssignQty = groupObj.getBigDecimal("qtynumerator");
        BigDecimal toBeAssignQty = groupObj.getBigDecimal("assignnumerator");
        BigDecimal groupAssignRate = groupObj.getBigDecimal("assignfixscrap");
        BigDecimal toBeAssignRate = groupObj.getBigDecimal("tobeassignrate");
        // When the group row is not selected, only its chosen tiers move; the row-level quantity
        // and scrap count as zero.
        if (!checkedRowSet.contains(groupIndexStr)){
            groupAssignQty=BigDecimal.ZERO;
            groupAssignRate=BigDecimal.ZERO;
        }
        String groupId = groupObj.getString("groupid");
        String proEntryId = proEntryObj.getString("id");
        //判断是否有相同的数据（groupid相同且存在于物料清单中）
        DynamicObject assignObj = getTheSameAssignObj(proEntryId,groupId);
        if (assignObj!=null){
            //分配数量：将物料信息的数量累加到物料清单中的同一产品中去
            BigDecimal assinQty = assignObj.getBigDecimal("preassinqtynum");
            // Adds to the existing assignment, for example 4 already assigned plus 3 gives 7.
            // outputqty is set to the same 7, so by default the whole amount would be removed
            // again.
            assinQty = assinQty.add(groupAssignQty);
            assignObj.set("preassinqtynum",assinQty);
            assignObj.set("outputqty",assinQty);
            //分配固定损耗
            BigDecimal assinRate = assignObj.getBigDecimal("preassignfixscrap");
            assinRate = assinRate.add(groupAssignRate);
            assignObj.set("preassignfixscrap",assinRate);
            assignObj.set("outputfixscrap",assinRate);
        }else { //否则，新增一条物料清单数据
            //设置数据到物料清单中
            ORM orm = ORM.create();
            // A new assignment row gets a fresh id from the ORM for the entry's own type.
            long assignEntryId=orm.genLongId(assignCol.getDynamicObjectType());
            assignObj=assignCol.addNew();
            assignObj.set("id",assignEntryId);
            // matentryid keeps the source group row id. addGroup uses it through getGroupObj to
            // find the group row again when amounts are moved back.
            assignObj.set("matentryid",groupObj.get("id"));//物料清单关联的物料id
            assignObj.set("preprodtype",groupObj.get("prodtype"));//领料类别
            assignObj.set("preentrymaterial", groupObj.get("entrymaterial"));//物料
            assignObj.set("preentrydesc",groupObj.get("entrydesc"));//物料描述
            assignObj.set("preentryauxproperty",groupObj.get("entryauxproperty")); //辅助属性
            assignObj.set("preentryqtytype",groupObj.get("entryqtytype"));//用料类型
            assignObj.set("preentryversion",groupObj.get("entryversion"));//版本
            assignObj.set("preprocessno",proEntryObj.get("processno"));//工序号
            assignObj.set("preprostatge",proEntryObj.get("prostatge"));//工序id
            assignObj.set("preprostatgedesc",proEntryObj.get("prostatgedesc"));//工序描述
            assignObj.set("preisstage",proEntryObj.get("isstage"));//是否含阶梯用量
            assignObj.set("preentryunit",groupObj.get("entryunit"));//单位
            assignObj.set("preassinqtynum",groupAssignQty);//分配数量
            assignObj.set("preassignqtydemo",groupObj.get("assigndenominator"));//分配数量：分母
            assignObj.set("preassignfixscrap",groupAssignRate);//分配固定损耗
            assignObj.set("prescraprate",BigDecimal.ZERO);//分配损耗率
            assignObj.set("pregroupid",groupObj.get("groupid"));//分组主键
            assignObj.set("preproentryid",proEntryObj.getString("id"));//关联工序的id
            assignObj.set("pregroupseq",groupObj.getString("groupseq"));//分组序号
            assignObj.set("preentryisjumplevel",groupObj.get("entryisjumplevel"));//是否跨阶用量
            assignObj.set("presourceid",groupObj.get("sourceid"));//物料清单关联的物料清单id
            assignObj.set("prepgroupid",groupObj.get("pgroupid"));//若是跨阶，主物料的分组
            assignObj.set("precgroupid",groupObj.get("cgroupid"));//子物料对应的主物料：分组id
            // 设置移出数量
            assignObj.set("outputqty",groupAssignQty);//移出数量
            assignObj.set("outputfixscrap",groupAssignRate);//移出固定损耗
        }
        //分组中，物料清单对应的用量：待分配用量：分子
        toBeAssignQty=toBeAssignQty.subtract(groupAssignQty);
        groupObj.set("qtynumerator",toBeAssignQty);
        groupObj.set("assignnumerator",toBeAssignQty);
        //分组中，物料清单对应的固定损耗：待分配固定损耗
        toBeAssignRate = toBeAssignRate.subtract(groupAssignRate);
        groupObj.set("assignfixscrap",toBeAssignRate);
        groupObj.set("tobeassignrate",toBeAssignRate);
        // 阶梯分录信息处理
        addAssignStageEntry(assignObj,groupObj,selectStageSeq);
    }

    /**
     * 阶梯分录信息处理（分配单的阶梯分录信息添加，减少物料分组对应阶梯分录的分配数量）
     * @param assignGroupObj 分配物料对象
     * @param groupObj  分组物料对象
     * @param selectStageSeq 选中的阶梯行信息
     */
    private void addAssignStageEntry(DynamicObject assignGroupObj, DynamicObject groupObj, String selectStageSeq) {
        // Moves each cached tier of the group row into the assignment row's tier list and reduces
        // the source tier. An empty selection leaves the tiers untouched.
        if (selectStageSeq==null || "".equals(selectStageSeq)){
            return;
        }
        ProgramAssignBusiness business=new ProgramAssignBusiness();
        // The indexes refer to the group row's stageentity collection.
        int[] stageIndexArray = business.stringToArray(selectStageSeq);
        //获取阶梯分录
        DynamicObjectCollection stageEntryCol = groupObj.getDynamicObjectCollection("stageentity");
        DynamicObjectCollection assignStageEntryCol = assignGroupObj.getDynamicObjectCollection("prestageentity");
        for (int index:stageIndexArray){
            DynamicObject stageEntry = stageEntryCol.get(index);
            long stageEntryId = stageEntry.getLong("id");
            BigDecimal stageAssignQty = stageEntry.getBigDecimal("assignqty");
            BigDecimal toBeAssignQty = stageEntry.getBigDecimal("assignstagenumerator");
            BigDecimal stageAssignRate = stageEntry.getBigDecimal("assginfixscrap");
            BigDecimal toBeAssignRate = stageEntry.getBigDecimal("assginstagefixscrap");
            // Matches on the tier id that was copied when the tier was first moved, so repeated
            // inputs add up on one assignment tier.
            DynamicObject assignStageObj = getTheSameStageObj(assignStageEntryCol,stageEntryId);
            if (assignStageObj!=null){
                BigDecimal assignQty = assignStageObj.getBigDecimal("preassignqtynum");
                // Adds the tier amount, and the removal default unassignstageqty follows it. For
                // example, 2 held plus 3 handed out gives 5 for both.
                assignQty = assignQty.add(stageAssignQty);
                assignStageObj.set("preassignqtynum",assignQty);
                assignStageObj.set("unassignstageqty",assignQty);
                BigDecimal assignRate = assignStageObj.getBigDecimal("preassginstagefixscrap");
                assignRate = assignRate.add(stageAssignRate);
                assignStageObj.set("preassginstagefixscrap",assignRate);
                assignStageObj.set("unassignstagefixscrap",assignRate);
            }else{
                assignStageObj = assignStageEntryCol.addNew();
                // The new assignment tier keeps the source tier id, so later moves in either
                // direction can match it.
                assignStageObj.set("id",stageEntry.get("id"));
                assignStageObj.set("prebatchstartqty",stageEntry.get("batchstartqty"));
                assignStageObj.set("prebatchendqty",stageEntry.get("batchendqty"));
                assignStageObj.set("preisstagefix",stageEntry.get("isstagefix"));
                assignStageObj.set("preassignqtynum",stageAssignQty);
                assignStageObj.set("preassignqtydome",stageEntry.get("assginstagedenominator"));
                assignStageObj.set("preassginstagefixscrap",stageAssignRate);
                assignStageObj.set("prestagescraprate",BigDecimal.ZERO);
                assignStageObj.set("unassignstageqty",stageAssignQty);//待移出用量：分子
                assignStageObj.set("unassignstagefixscrap",stageAssignRate);//待移出固定损耗
            }
            //分组中，物料清单对应的用量：待分配用量：分子
            toBeAssignQty = toBeAssignQty.subtract(stageAssignQty);
            stageEntry.set("assignstagenumerator",toBeAssignQty);
            stageEntry.set("assignqty",toBeAssignQty);
            //分组中，物料清单对应的固定损耗：待分配固定损耗
            toBeAssignRate = toBeAssignRate.subtract(stageAssignRate);
            stageEntry.set("assginstagefixscrap",toBeAssignRate);
            stageEntry.set("assginfixscrap",toBeAssignRate);
        }
    }

    /**
     * 获取相同阶梯id的阶梯对象
     * @param assignStageEntryCol 阶梯分录
     * @param stageEntryId 阶梯entryid
     * @return
     */
    private DynamicObject getTheSameStageObj(DynamicObjectCollection assignStageEntryCol, long stageEntryId) {
        // Returns the first tier in the collection whose id equals the given one, or null for a
        // null or empty collection. Id 0 never matches, so tiers without an id are always added as
        // new rows.
        DynamicObject retObj=null;
        if (assignStageEntryCol==null || assignStageEntryCol.isEmpty()){
            return retObj;
        }
        for (int i=0;i<assignStageEntryCol.size();i++){
            DynamicObject assignStage = assignStageEntryCol.get(i);
            long entryId = assignStage.getLong("id");
            if (entryId!=0 && entryId==stageEntryId){
                retObj=assignStage;
                break;
            }
        }
        return retObj;
    }

    /*************************************输出时，设置输出数据*********************************************/
    /**
     * 移出分配数据到物料清单中
     */
    private void outputAssignData() {
        // Applies the output. Each assignment row that is selected or has cached tiers hands its
        // removal amounts back to the matching group row, which is added again if it has gone.
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        //获取物料清单选中行和分配清单信息
        EntryGrid assignGrid = (EntryGrid) fv.getControl("assignentry");
        int[] assignIndexArray = assignGrid.getSelectRows();
        ProgramAssignBusiness business=new ProgramAssignBusiness();
        // Selected assignment rows become strings that are tested with seq minus one, as on the
        // input side.
        Set<String> checkedRowSet = business.arrayToSet(assignIndexArray);
        DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
        DynamicObjectCollection assignCol = dm.getEntryEntity("assignentry");
        //判断阶梯分录是否选中，若未选中，从缓存中获取阶梯分录选中
        IPageCache pageCatch = fv.getPageCache();
        String checkedData = pageCatch.get("preCheckedData");
        JSONObject dataObj = checkedData==null?null:JSONObject.parseObject(checkedData);
        //遍历物料分录，获取选中的物料信息和阶梯信息
        boolean hasDataOutPut=false; //记录是否有数据分配
        // Uses the same filter as outputQtyValdate, so only rows that passed validation change.
        for (int i=0;i<assignCol.size();i++){
            DynamicObject aasignObj = assignCol.get(i);
            int entrySeq = aasignObj.getInt("seq");
            String indexStr = String.valueOf(entrySeq-1);
            String entryId = aasignObj.getString("id");
            String selectStageSeq=dataObj==null?null:dataObj.getString(entryId);
            if (!checkedRowSet.contains(indexStr) && (selectStageSeq==null || "".equals(selectStageSeq))){
                continue;
            }
            hasDataOutPut=true;
            //将物料清单中物料信息处理成物料清单数据,主要处理用量
            addGroup(groupCol,aasignObj,checkedRowSet,indexStr,selectStageSeq);
        }
        //清空缓存的阶梯数据
        pageCatch.put("preCheckedData",null);
        // The tip appears only when nothing was selected and no row qualified, so in that case no
        // amounts have changed.
        if (assignIndexArray.length<=0 && !hasDataOutPut){
            fv.showTipNotification(ResManager.loadKDString("请选择要移出的数据。","ProgramAssignEditPlugin_14","mmc-fmm-formplugin",new Object[0]));
            return ;
        }
    }

    /**
     * 将物料清单中物料信息处理成物料清单数据
     * @param groupCol  物料清单
     * @param assignObj  选中的物料信息
     * @param checkedRowSet  选中的物料行
     * @param groupIndexStr 选中的物料行序号
     * @param selectStageSeq 选中的阶梯列序号
     */
    private void addGroup(DynamicObjectCollection groupCol, DynamicObject assignObj, Set<String> checkedRowSet, String groupIndexStr,String selectStageSeq) {
        // Gives one assignment row's removal amounts back to its group row and takes the same
        // amounts off the assignment row. A null group list or assignment row does nothing.
        if (groupCol==null || assignObj==null){
            return;
        }
        String assignEntryId = assignObj.getString("matentryid");
        BigDecimal assignQty = assignObj.getBigDecimal("preassinqtynum");
        BigDecimal assignRate = assignObj.getBigDecimal("preassignfixscrap");
        BigDecimal outputQty = assignObj.getBigDecimal("outputqty");//移出数量
        BigDecimal outputfixRate = assignObj.getBigDecimal("outputfixscrap");//移出固定损耗
        // When the assignment row is not selected, only its chosen tiers move.
        if (!checkedRowSet.contains(groupIndexStr)){
            outputQty=BigDecimal.ZERO;
            outputfixRate=BigDecimal.ZERO;
        }
        //判断是否有相同的数据（groupid相同且存在于物料清单中）
        DynamicObject groupObj = getGroupObj(assignEntryId);
        if (groupObj!=null){
            //分配数量：将分配清单中物料信息的数量累加到物料清单中的同一产品中去
            BigDecimal toBeAssignQty = groupObj.getBigDecimal("assignnumerator");
            // The group remainder grows by the amount removed: 7 remaining plus 3 removed gives 10
            // in both fields, which become the new default to hand out.
            toBeAssignQty = toBeAssignQty.add(outputQty);
            groupObj.set("assignnumerator",toBeAssignQty);
            groupObj.set("qtynumerator",toBeAssignQty);
            //分配固定损耗
            BigDecimal toBeAssignRate = groupObj.getBigDecimal("tobeassignrate");
            toBeAssignRate = toBeAssignRate.add(outputfixRate);
            groupObj.set("tobeassignrate",toBeAssignRate);
            groupObj.set("assignfixscrap",toBeAssignRate);
        }else { //否则，新增一条物料清单数据
            //设置数据到物料清单中
            groupObj=groupCol.addNew();
            String groupEntryId = assignObj.getString("matentryid");
            // An empty matentryid gives id 0; any other value must parse as a long.
            groupObj.set("id",groupEntryId==null || "".equals(groupEntryId)?0:Long.parseLong(groupEntryId));
            groupObj.set("prodtype",assignObj.get("preprodtype"));
            groupObj.set("groupseq",assignObj.get("pregroupseq"));
            groupObj.set("entrymaterial",assignObj.get("preentrymaterial"));
            groupObj.set("entrydesc",assignObj.get("preentrydesc"));
            groupObj.set("entryauxproperty",assignObj.get("preentryauxproperty"));
            groupObj.set("entryqtytype",assignObj.get("preentryqtytype"));
            groupObj.set("entryversion",assignObj.get("preentryversion"));
            groupObj.set("entryunit",assignObj.get("preentryunit"));
            // 移出数量
            groupObj.set("assignnumerator",outputQty);
            groupObj.set("assigndenominator",assignObj.get("preassignqtydemo"));
            groupObj.set("qtynumerator",outputQty);
            // 移出固定损耗
            groupObj.set("tobeassignrate",outputfixRate);
            groupObj.set("assignfixscrap",outputfixRate);
            groupObj.set("groupid",assignObj.get("pregroupid"));
            groupObj.set("entryisjumplevel",assignObj.get("preentryisjumplevel"));
            groupObj.set("sourceid",assignObj.get("presourceid"));
            groupObj.set("pgroupid",assignObj.get("prepgroupid"));
            groupObj.set("cgroupid",assignObj.get("precgroupid"));
        }
        //分配中，物料清单对应的用量：分配用量：分子
        assignQty =assignQty.subtract(outputQty);
        assignObj.set("preassinqtynum",assignQty);
        //分配中，物料清单对应的固定损耗：分配固定损耗
        assignRate = assignRate.subtract(outputfixRate);
        assignObj.set("preassignfixscrap",assignRate);
        //分配中，物料清单对应的用量：待移出用量：分子
        assignObj.set("outputqty",assignQty);
        //分配中，物料清单对应的固定损耗：待移出固定损耗
        assignObj.set("outputfixscrap",assignRate);
        //阶梯分录
        addStageEntry(groupObj,assignObj,selectStageSeq);
    }

    /**
     * 阶梯分录信息处理（物料清单的阶梯分录信息添加，减少分配单阶梯分录的分配数量）
     * @param groupObj 分组物料对象
     * @param assignObj  分配物料对象
     * @param selectStageSeq 选中的阶梯行信息
     */
    private void addStageEntry(DynamicObject groupObj, DynamicObject assignObj, String selectStageSeq) {
        // Moves each cached tier of the assignment row back into the group row's tier list and
        // reduces the assignment tier. An empty selection does nothing.
        if (selectStageSeq==null || "".equals(selectStageSeq)){
            return;
        }
        ProgramAssignBusiness business=new ProgramAssignBusiness();
        int[] stageIndexArray = business.stringToArray(selectStageSeq);
        //获取阶梯分录
        DynamicObjectCollection stageEntryCol = groupObj.getDynamicObjectCollection("stageentity");
        DynamicObjectCollection assignStageEntryCol = assignObj.getDynamicObjectCollection("prestageentity");
        for (int index:stageIndexArray){
            // Unlike the input side, the indexes refer to the assignment row's prestageentity
            // collection.
            DynamicObject stageEntry = assignStageEntryCol.get(index);
            long stageEntryId = stageEntry.getLong("id");
            BigDecimal outAssignQty = stageEntry.getBigDecimal("unassignstageqty");
            BigDecimal assignQty = stageEntry.getBigDecimal("preassignqtynum");
            BigDecimal outAssignRate = stageEntry.getBigDecimal("unassignstagefixscrap");
            BigDecimal assignRate = stageEntry.getBigDecimal("preassginstagefixscrap");
            // Matches the group tier by the shared tier id.
            DynamicObject groupStageObj = getTheSameStageObj(stageEntryCol,stageEntryId);
            if (groupStageObj!=null){
                //阶梯分录：移出数量：分子
                BigDecimal toBeAssignQty = groupStageObj.getBigDecimal("assignstagenumerator");
                // The tier's remainder grows by the removed amount, written to both to-be and
                // handed-out fields: 3 plus 2 gives 5.
                toBeAssignQty = toBeAssignQty.add(outAssignQty);
                groupStageObj.set("assignstagenumerator",toBeAssignQty);
                groupStageObj.set("assignqty",toBeAssignQty);
                //阶梯分录：移出固定损耗
                BigDecimal toBeAssignRate = groupStageObj.getBigDecimal("assginstagefixscrap");
                toBeAssignRate = toBeAssignRate.add(outAssignRate);
                groupStageObj.set("assginstagefixscrap",toBeAssignRate);
                groupStageObj.set("assginfixscrap",toBeAssignRate);
            }else{
                // When the group row has no tier with that id, a new tier is rebuilt from the pre*
                // copies, holding only the removed amounts.
                groupStageObj = stageEntryCol.addNew();
                groupStageObj.set("id",stageEntry.get("id"));
                groupStageObj.set("batchstartqty",stageEntry.get("prebatchstartqty"));
                groupStageObj.set("batchendqty",stageEntry.get("prebatchendqty"));
                groupStageObj.set("isstagefix",stageEntry.get("preisstagefix"));
                groupStageObj.set("assignstagenumerator",outAssignQty);
                groupStageObj.set("assginstagedenominator",stageEntry.get("preassignqtydome"));
                groupStageObj.set("assignqty",outAssignQty);
                groupStageObj.set("assginstagefixscrap",outAssignRate);
                groupStageObj.set("assginfixscrap",outAssignRate);
            }
            //移出后，分配相关统计改变
            //阶梯分录，分组对应的阶梯：待分配用量：分子
            assignQty = assignQty.subtract(outAssignQty);
            stageEntry.set("preassignqtynum",assignQty);
            stageEntry.set("unassignstageqty",assignQty);
            //.阶梯分录，分组对应的阶梯：待分配固定损耗
            assignRate = assignRate.subtract(outAssignRate);
            stageEntry.set("preassginstagefixscrap",assignRate);
            stageEntry.set("unassignstagefixscrap",assignRate);
        }
    }

    /**
     * 根据分组id获取在物料清单中是否有相同数据
     * @param groupEntryId 分组id
     * @return
     */
    private DynamicObject getGroupObj(String groupEntryId) {
        // Returns the first group row whose "id" text equals the given id, or null when the id is
        // empty or no row matches.
        DynamicObject retObj=null;
        if (groupEntryId==null || "".equals(groupEntryId)){
            return retObj;
        }
        IDataModel dm = this.getModel();
        DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
        for (int i=0;i<groupCol.size();i++){
            DynamicObject groupObj = groupCol.get(i);
            String enrtyId = groupObj.getString("id");
            if (enrtyId!=null && enrtyId.equals(groupEntryId)){
                retObj=groupObj;
                break;
            }
        }
        return retObj;
    }

    /**
     * 根据工序+分组id获取本次被分配的工序+分组是否在物料清单中有相同数据
     * @param proEntryId 工序id
     * @param groupId 分组id
     * @return
     */
    private DynamicObject getTheSameAssignObj(String proEntryId, String groupId) {
        // Returns the first assignment row linked to both the given process entry id and groupid.
        // If either key is empty it returns null, so a new assignment row is added.
        DynamicObject retObj=null;
        if (proEntryId==null || "".equals(proEntryId) ||
                groupId==null || "".equals(groupId)){
            return retObj;
        }
        IDataModel dm = this.getModel();
        DynamicObjectCollection assignCol = dm.getEntryEntity("assignentry");
        for (DynamicObject assignObj:assignCol) {
            String assignProEntryId = assignObj.getString("preproentryid");
            String assignGroupId = assignObj.getString("pregroupid");
            if (proEntryId.equals(assignProEntryId) && groupId.equals(assignGroupId)){
                retObj=assignObj;
                break;
            }
        }
        return retObj;
    }

    /**
     * Tab页签切换事件，切换到阶梯页签时，获取阶梯对应的缓存数据，选中阶梯行
     * @param e
     */
    @Override
    public void tabSelected(TabSelectEvent e) {
        // When a tier tab is opened, this checks that a suitable parent row is focused and
        // reselects the tier rows cached for that row.
        String tabPageKey = e.getTabKey();
        ProgramAssignBusiness business=new ProgramAssignBusiness();
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        EntryGrid stageEntryGrid = (EntryGrid) fv.getControl("stageentity");
        EntryGrid groupEntryGrid = (EntryGrid) fv.getControl("groupentity");
        // Opening the material tab needs no set-up.
        if ("grouptabpageap".equals(tabPageKey)){
           // 选中物料分录的页签，不处理

        }else if ("stagetabpageap".equals(tabPageKey)){ // 选中阶梯分录
            //校验是否选中一行物料
            Tab matTab = (Tab) fv.getControl("tabap");
            // Opening the input tier tab needs at least one selected group row; otherwise the
            // material tab is switched back on.
            int[] groupIndexArray = groupEntryGrid.getSelectRows();
            if (groupIndexArray.length<=0){
                matTab.activeTab("grouptabpageap");
                fv.showTipNotification(ResManager.loadKDString("请选择一行物料数据。","ProgramAssignEditPlugin_18","mmc-fmm-formplugin",new Object[0]));
                return;
            }
            // The row whose tiers are shown is the model's current group row, not necessarily the
            // first selected one.
            int groupIndex=dm.getEntryCurrentRowIndex("groupentity");
            if (groupIndex==-1){
                fv.showTipNotification(ResManager.loadKDString("请选择一行物料数据。","ProgramAssignEditPlugin_18","mmc-fmm-formplugin",new Object[0]));
                return;
            }
            DynamicObject groupObj = dm.getEntryRowEntity("groupentity",groupIndex);
            if (groupObj==null){
                return;
            }
            String qtyType = groupObj==null?"":groupObj.getString("entryqtytype");
            // Only rows whose entryqtytype is "C", the type the message calls tiered usage, may
            // open the tier tab; other rows send the user back to the material tab.
            if (!"C".equals(qtyType)){
                matTab.activeTab("grouptabpageap");
                fv.showTipNotification(String.format(ResManager.loadKDString("第“%s”行物料，用量类型不为“阶梯”，不能设置阶梯用量。","ProgramAssignEditPlugin_19","mmc-fmm-formplugin",new Object[0]),groupIndex+1));
                return;
            }
            //获取对应物料选择的阶梯信息，设置选择选中
            IPageCache pageCatch = fv.getPageCache();
            String checkedData = pageCatch.get("checkedData");
            // Without a cached input selection, the tier grid keeps its default state.
            if (checkedData==null || "".equals(checkedData) || groupIndex==-1){
                return;
            }
            JSONObject dataObj = JSONObject.parseObject(checkedData);
            //现验证是否存在选中的entryId阶梯信息
            String groupId = groupObj.getString("id");
            // Looks up the selection under the group row id used by setStageEntryDataToCatch.
            String indexArrayStr = dataObj.getString(groupId);
            int[] stageIndexArray = business.stringToArray(indexArrayStr);
            if (stageIndexArray==null || stageIndexArray.length<=0){
                return;
            }
            //设置阶梯分录选中
            stageEntryGrid.selectRows(stageIndexArray,stageIndexArray[0]);
        }else if ("stagetabpage".equals(tabPageKey)){ //选中输出数据的阶梯信息
            //获取移出数量分录
            EntryGrid assignEntryGrid = (EntryGrid) fv.getControl("prestageentity");
            int assignIndex = dm.getEntryCurrentRowIndex("assignentry");
            if (assignIndex==-1){
                fv.showTipNotification(ResManager.loadKDString("请选择一行物料清单数据。","ProgramAssignEditPlugin_16","mmc-fmm-formplugin",new Object[0]));
                return;
            }
            DynamicObject assignObj = dm.getEntryRowEntity("assignentry",assignIndex);
            if (assignObj==null){
                fv.showTipNotification(ResManager.loadKDString("请选择一行物料清单数据。","ProgramAssignEditPlugin_16","mmc-fmm-formplugin",new Object[0]));
                return;
            }
            String qtyType = assignObj==null?"":assignObj.getString("preentryqtytype");
            // A non-tiered assignment row sends the user back to the material page of the second
            // tab container.
            if (!"C".equals(qtyType)){
                Tab assignTab = (Tab) fv.getControl("tabap1");
                assignTab.activeTab("mattabpage");
                fv.showTipNotification(String.format(ResManager.loadKDString("第“%s”行物料清单，用量类型不为“阶梯”，不能设置阶梯用量。","ProgramAssignEditPlugin_17","mmc-fmm-formplugin",new Object[0]),assignIndex+1));
                return;
            }
            //获取缓存中的阶梯信息
            IPageCache pageCatch = fv.getPageCache();
            String checkedData = pageCatch.get("preCheckedData");
            //选中数据为空
            if (checkedData==null || "".equals(checkedData)){
                return;
            }
            JSONObject dataObj = JSONObject.parseObject(checkedData);
            //现验证是否存在选中的entryId阶梯信息
            String assignId = assignObj.getString("id");
            // Looks up the selection under the assignment row id under which "preCheckedData"
            // entries are filed.
            String indexArrayStr = dataObj.getString(assignId);
            //选中阶梯信息为空
            int[] assignIndexArray = business.stringToArray(indexArrayStr);
            if (assignIndexArray==null || assignIndexArray.length<=0){
                return;
            }
            //设置阶梯分录选中
            assignEntryGrid.selectRows(assignIndexArray,assignIndexArray[0]);
        }
    }
}
