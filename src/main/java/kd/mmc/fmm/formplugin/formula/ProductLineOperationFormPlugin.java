/*
 * Supports the product-line operation bill, whose entry grid "proseq_entryentity" holds one row
 * per step or stage sequence number. On save or submit, the operation is cancelled if another bill
 * of the same organisation with status B or C has the same number or the same product line.
 * Deleting an entry row is blocked when any row's parent sequence refers to it. Sequence edits are
 * checked for duplicates and reverted when referenced, and the work-procedure field sets the row's
 * milestone flag. New rows get the largest sequence plus 10, and the parent sequence is chosen in
 * a modal form whose result returns through closedCallBack.
 */
package kd.mmc.fmm.formplugin.formula;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Registers itself in registerListener as the F7 listener for the work-procedure and product-line
 * fields, so beforeF7Select below handles both.
 */
public class ProductLineOperationFormPlugin extends AbstractFormPlugin implements IDataModelListener, BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //增加点击事件
        this.addClickListeners("parent_sequence_new");
        this.addItemClickListeners("bar_save");
        //注册F7选择前事件
        BasedataEdit sequence=this.getControl("step_sequence_num");
        // Each control is null-checked, so a layout without one of these fields still loads.
        if (sequence != null) {
            sequence.addBeforeF7SelectListener(this);
        }
        BasedataEdit product=this.getControl("product_line");
        if (product != null) {
            product.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        //按钮动作
        FormOperate operate = (FormOperate) args.getSource();
        final String operateKey = operate.getOperateKey();
        // Both checks always run, and either one can cancel, so the user may see two tips for one
        // save.
        if ("save".equals(operateKey) || "submit".equals(operateKey)){
            //保存校验单据编号是否存在
            this.numOnlyCheck(args);
            //保存前生产线是否已经存在
            this.productLineOnlyCheck(args);
        }else if ("deleteentry".equals(operateKey)){
            //被上一级工序号引用的行不允许删除
            deleteEntryCheck(args);
        }
    }

    /**
     * Collects every row's parent sequence as a string and compares it with each selected row's
     * integer sequence turned into a string. For example, a selected row with sequence 20 is
     * blocked when any row has parent "20". Each blocked row shows its own tip, and one blocked
     * row cancels the whole delete.
     */
    private void deleteEntryCheck(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection proseqEntryentityDyns=this.getModel().getEntryEntity("proseq_entryentity");
        ArrayList<String> parentSequences=new ArrayList<>();
        proseqEntryentityDyns.forEach(entryRow->parentSequences.add(entryRow.getString("parent_sequence_new")));
        EntryGrid proseqEntryentityControl=this.getControl("proseq_entryentity");
        int[] selectRows = proseqEntryentityControl.getSelectRows();
        for (int selectRow : selectRows){
            // Selected grid indexes are used directly as positions in the entry collection.
            DynamicObject selectEntryRow=proseqEntryentityDyns.get(selectRow);
            String stepSequenceSeq = String.valueOf(selectEntryRow.getInt("step_sequence_seq"));
            if (parentSequences.contains(stepSequenceSeq)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("工序/阶段序号“%s”已经被“上一级工序号”引用的工序 /阶段不允许删行。", "ProductLineOperationFormPlugin_03", "mmc-fmm-formplugin",new Object[0]),stepSequenceSeq));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name=e.getProperty().getName();
        ChangeData[] changeSet=e.getChangeSet();
        // The duplicate check runs before the reference check. A warning about a duplicate can
        // therefore appear even when the edit is then reverted.
        if("step_sequence_seq".equals(name)){
            //校验工序/阶段序号是否重复
            this.chenkEntitySeqOnlyOne(e);
            //修改关联就提示
            changeSeqCheck(changeSet);
        }else if ("step_sequence_num".equals(name)){
            this.setMilestoneFromStepNum(changeSet);
        }
    }

    /**
     * Reads only the first ChangeData of the change set. If the old value, as a string, appears as
     * any row's parent sequence, the old value is written back to the same row.
     */
    private void changeSeqCheck(ChangeData[] changeSet) {
        String oldValue=String.valueOf(changeSet[0].getOldValue());
        DynamicObjectCollection proseqEntryentityDyns=this.getModel().getEntryEntity("proseq_entryentity");
        ArrayList<String> parentSequences=new ArrayList<>();
        proseqEntryentityDyns.forEach(entryRow->parentSequences.add(entryRow.getString("parent_sequence_new")));
        int rowIndex=changeSet[0].getRowIndex();
        if (parentSequences.contains(oldValue)){
            // The restore is made between beginInit and endInit rather than as a normal edit, and
            // updateView then refreshes that cell on the grid.
            this.getModel().beginInit();
            this.getModel().setValue("step_sequence_seq",oldValue,rowIndex);
            this.getModel().endInit();
            this.getView().updateView("step_sequence_seq",rowIndex);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("工序/阶段序号“%s”已经被“上一级工序号”引用的工序 /阶段不允许修改。", "ProductLineOperationFormPlugin_04", "mmc-fmm-formplugin",new Object[0]),oldValue));
        }
    }

    /**
     * Organisation, status and product line are combined in one exists query. A bill with no
     * product line skips the check entirely.
     */
    private void productLineOnlyCheck(BeforeDoOperationEventArgs args) {
        //使用组织
        DynamicObject createorg=(DynamicObject)this.getModel().getValue("createorg");
        // Assumes the create organisation is always filled, because getLong is called without a
        // null check.
        long createorgId=createorg.getLong("id");

        //生产线数据
        DynamicObject productLine=(DynamicObject)this.getModel().getValue("product_line");
        if (productLine == null) {
            return;
        }
        Long productLineId=productLine.getLong("id");

        //过滤状态
        ArrayList<String> stutas=new ArrayList<>(2);
        stutas.add("B");
        stutas.add("C");
        // The base-data filter limits the search to bills visible to the create organisation. Only
        // statuses B and C count as existing bills.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("fmm_productline_opera",createorgId);
        QFilter statusFilter =new QFilter("status","in",stutas);
        QFilter productLineIdFilter=new QFilter("product_line","=",productLineId);
        //存在同一个"生产线"
        if(QueryServiceHelper.exists("fmm_productline_opera", new QFilter[] {orgFilter,statusFilter,productLineIdFilter})) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("使用组织下存在相同的“生产线”数据，请检查。", "ProductLineOperationFormPlugin_05", "mmc-fmm-formplugin",new Object[0])));
            args.setCancel(true);
        }
    }

    /**
     * Loads only the number field of every bill that matches organisation and status, then
     * compares the numbers in memory. It stops at the first match, so at most one tip is shown.
     */
    private void numOnlyCheck(BeforeDoOperationEventArgs args) {
        //使用组织
        DynamicObject createorg=(DynamicObject)this.getModel().getValue("createorg");
        long createorgId=createorg.getLong("id");
        //获取当前新的单据编号
        String newNum=(String)this.getModel().getValue("number");
        // 根据组织和状态过滤所有编码
        ArrayList<String> stutas=new ArrayList<>(2);
        stutas.add("B");
        stutas.add("C");
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("fmm_productline_opera",createorgId);
        QFilter statusFilter =new QFilter("status","in",stutas);
        DynamicObject[] existingBills=BusinessDataServiceHelper.load("fmm_productline_opera","number",new QFilter[] {orgFilter.and(statusFilter)});
        for (DynamicObject bill : existingBills) {
            //单据编号
            String number=bill.getString("number");
            // When the current number is empty, equals returns false, so no cancel happens.
            if (number.equals(newNum)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("使用组织下存在编码为%s的数据，请检查。", "ProductLineOperationFormPlugin_01", "mmc-fmm-formplugin",new Object[0]),number));
                args.setCancel(true);
                break;
            }
        }
    }

    /**
     * The row position comes from the changed row's 1-based seq, so seq 3 maps to index 2. The
     * milestone flag copies the selected work procedure's ismilestoneprocess value, or becomes
     * false when the field is cleared.
     */
    private void setMilestoneFromStepNum(ChangeData[] changeSet) {
        int seq=changeSet[0].getDataEntity().getInt("seq")-1;
        DynamicObjectCollection proseqEntryentityDyns=this.getModel().getEntryEntity("proseq_entryentity");
        DynamicObject selectRowDynamic = proseqEntryentityDyns.get(seq);
        DynamicObject stepSequenceNum = selectRowDynamic.getDynamicObject("step_sequence_num");
        if (stepSequenceNum != null){
            Boolean ismilestoneprocess = stepSequenceNum.getBoolean("ismilestoneprocess");
            this.getModel().setValue("milestone",ismilestoneprocess,seq);
        }else {
            this.getModel().setValue("milestone",false,seq);
        }
    }

    /**
     * Only warns about a duplicate. The value is kept and the operation is not cancelled.
     */
    private void chenkEntitySeqOnlyOne(PropertyChangedArgs e) {
        ChangeData[] changeSet=e.getChangeSet();
        DynamicObjectCollection proseqEntryentityDyns=this.getModel().getEntryEntity("proseq_entryentity");
        Integer newValue=(Integer)changeSet[0].getNewValue();
        // Zero is the unset value that newEntryPlusTen replaces, so zero is never reported as a
        // duplicate.
        if (newValue==0){
            return;
        }
        // Converts the 0-based grid index to the 1-based seq so the edited row is left out. For
        // example, with sequences 10, 20 and 30, changing row 3 to 20 leaves [10, 20], which
        // contains 20, so the tip is shown.
        int rowIndex=changeSet[0].getRowIndex()+1;
        //判断新修改的序号是否满足要求，避免重复
        ArrayList<Integer> seqs=new ArrayList<>();
        for (DynamicObject entryRow : proseqEntryentityDyns) {
            int sequenceSeq = entryRow.getInt("step_sequence_seq");
            int seq = entryRow.getInt("seq");
            if (seq !=rowIndex){
                seqs.add(sequenceSeq);
            }
        }
        if(seqs.contains(newValue)){
            this.getView().showTipNotification(ResManager.loadKDString("“工序/阶段序号”存在重复，请检查。", "ProductLineOperationFormPlugin_02", "mmc-fmm-formplugin",new Object[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source=(Control)evt.getSource();
        String key=source.getKey();
        if ("parent_sequence_new".equals(key)){
            openParentOperation();
        }
    }

    /**
     * Handles only the "parentLine" callback that has a result. It writes the returned string into
     * the first selected row, which assumes the selection has not changed since the picker opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("parentLine".equals(actionId) && closedCallBackEvent.getReturnData() != null){
            String returnData = (String)closedCallBackEvent.getReturnData();
            EntryGrid entryentity=this.getControl("proseq_entryentity");
            int[] selectRows=entryentity.getSelectRows();
            this.getModel().setValue("parent_sequence_new",returnData,selectRows[0]);
        }
    }

    /**
     * Recomputes the maximum over all rows for each added row, including rows filled by earlier
     * passes. Adding two rows to [10, 20] gives 30 and then 40.
     */
    private void newEntryPlusTen(RowDataEntity[] rowDataEntities) {
        for (RowDataEntity rowData : rowDataEntities) {
            //获取新增到哪一行
            int rowIndex=rowData.getRowIndex();
            DynamicObjectCollection proseqEntryentityDyns=this.getModel().getEntryEntity("proseq_entryentity");
            ArrayList<Long> seqs=new ArrayList<>();
            proseqEntryentityDyns.forEach(entryRow -> {
                long stepSequenceSeq = entryRow.getLong("step_sequence_seq");
                seqs.add(stepSequenceSeq);
            });
            //序号+10
            Optional<Long> max = seqs.stream().max(Comparator.comparing(Long::longValue));
            // The collection already contains the added row, so the stream is never empty and get
            // always returns a value.
            Long maxValue=max.get();
            Integer stepSequenceSeq=(Integer)this.getModel().getValue("step_sequence_seq",rowIndex);
            // Fills the sequence only while it is still zero, so a value that is already set is
            // kept.
            if(stepSequenceSeq==0){
                this.getModel().setValue("step_sequence_seq",maxValue+10,rowIndex);
            }
        }
    }

    /**
     * Works on the first selected row. Only rows marked as a step open the picker, and the choices
     * offered are the rows whose step flag is false, passed under the custom parameter "entity".
     */
    private void openParentOperation() {
        //获取当前行信息
        EntryGrid proseqEntryentity = this.getControl("proseq_entryentity");
        int[] selectRows=proseqEntryentity.getSelectRows();
        int i=selectRows[0];
        DynamicObjectCollection proseqEntryentityDyns=this.getModel().getEntryEntity("proseq_entryentity");
        DynamicObject selectDynamic=proseqEntryentityDyns.get(i);
        boolean stepBoolean=selectDynamic.getBoolean("step");
        //判断是否是工序信息，若是，则打开列表
        if (stepBoolean){
            DynamicObjectCollection parentCandidates=new DynamicObjectCollection();
            proseqEntryentityDyns.forEach(entryRow -> {
                boolean step=entryRow.getBoolean("step");
                if (!step){
                    parentCandidates.add(entryRow);
                }
            });
            HashMap<String,Object> customParams =new HashMap<>();
            customParams.put("entity",parentCandidates);

            FormShowParameter formShowParameter=new FormShowParameter();
            formShowParameter.setFormId("fmm_parent_productline");
            formShowParameter.setCustomParams(customParams);
            formShowParameter.setCloseCallBack(new CloseCallBack(this,"parentLine"));
            OpenStyle openStyle=new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(openStyle);
            this.getView().showForm(formShowParameter);
        }
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rowDataEntities=e.getRowDataEntities();
        newEntryPlusTen(rowDataEntities);
    }

    /**
     * The work-procedure lookup is restricted to mpdm_workprocedure base data visible to the
     * create organisation. The product-line lookup is handed to setF7Filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if("step_sequence_num".equals(name)) {
            //使用组织
            DynamicObject createorg=(DynamicObject)this.getModel().getValue("createorg");
            long createorgId=createorg.getLong("id");
            final ArrayList<QFilter> qFilters = new ArrayList<QFilter>();
            qFilters.add(BaseDataServiceHelper.getBaseDataFilter("mpdm_workprocedure",createorgId));
            e.setCustomQFilters(qFilters);
        }else if ("product_line".equals(name)){
            this.setF7Filter(e);
        }

    }

    /**
     * Adds no filter. It only sets the caption of the product-line F7 list and puts the parameter
     * back on the event.
     */
    private void setF7Filter(BeforeF7SelectEvent e) {
        ListShowParameter formShowParameter=(ListShowParameter)e.getFormShowParameter();
        String title = ResManager.loadKDString("生产线定义", "ProductLineDefFormPlugin_01", "mmc-fmm-formplugin", new Object[0]);
        //设置F7列表标题
        formShowParameter.setCaption(title);
        e.setFormShowParameter(formShowParameter);
    }
}
