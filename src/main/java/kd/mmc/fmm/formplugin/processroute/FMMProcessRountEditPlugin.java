/*
 * Edit-form plugin for a process route that layers lookup filtering, field syncing, price
 * derivation and row locking on top of MPDMProcessRouteEdilt. Values edited on the display grid
 * processentry1 and its suffixed header fields are copied to the stored entry processentry at a
 * row index read from row1 (a header value) or row3 (one per display row), and -1 in either means
 * no stored row is bound. showDataRulePage fills the config rule tab from one display row and
 * records the stored and display indexes in row10 and row11, which setIsConfRuleValue later reads
 * to place the config rule flag. lockProcessEntryRow runs again after data binding, row add, row
 * delete, entryentity row click and a successful unsubmit or unaudit, disabling every grid field
 * on rows that carry an engineering change number. Hyperlinks on that number open the matching
 * change bill read-only in a new tab.
 */
package kd.mmc.fmm.formplugin.processroute;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.AppParameterPurHelper;
import kd.bd.mpdm.formplugin.routebasedata.MPDMProcessRouteEdilt;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.common.util.EntrustOrgHelper;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * Listens both for lookup (F7) opening and for grid hyperlinks, registering itself in
 * registerListener. Most overridden handlers call super first, so the base route editor's handling
 * runs before the extra syncing and locking done here; beforeClosed and hyperLinkClick do not call
 * super.
 */
public class FMMProcessRountEditPlugin extends MPDMProcessRouteEdilt implements BeforeF7SelectListener, HyperLinkClickListener {
    public static final String PRO_UNIT = "unit";
    public static final String PRO_HEADUNIT = "headunit";
    public static final String PRO_OPERATIONUNIT = "operationunit";
    public static final String PRO_BOMVERSION = "bomversion";
    public static final String PRO_MATERIAL = "material";

    private static final String PRO_RESOURCE = "resource";

    /**
     * Dotted key that filters BOM versions by their material's master id. beforeF7Select compares
     * it with the primary key of the header material, so only BOMs for the material on this route
     * are offered.
     */
    public static final String KEY_BOM_MATERIAL = "material.masterid";
    public static final String PRO_REFERENCE = "reference";
    public static final String PRO_OUTPUT = "output";
    public static final String PRO_INPUT = "input";
    public static final String PRO_PURCHASEGROUP5 = "purchasegroup5";
    /**
     * Must run before any lookup opens, because beforeF7Select only fires for controls registered
     * here with this plugin as listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // bomversion, resource and workstation1 are cast and used without a null check, so the
        // form has to contain all three controls. Every control after them is only hooked when
        // getControl returns it.
        BasedataEdit bom = (BasedataEdit) this.getView().getControl(PRO_BOMVERSION);
        bom.addBeforeF7SelectListener(this);
        BasedataEdit resource = (BasedataEdit) this.getView().getControl(PRO_RESOURCE);
        resource.addBeforeF7SelectListener(this);
        BasedataEdit edit = (BasedataEdit) this.getView().getControl("workstation1");
        edit.addBeforeF7SelectListener(this);
        BasedataEdit supplier5Edit = (BasedataEdit) this.getView().getControl("supplier5");
        if (supplier5Edit != null) {
            supplier5Edit.addBeforeF7SelectListener(this);
        }
        BasedataEdit purchaser5Edit = (BasedataEdit)this.getView().getControl("purchaser5");
        if(purchaser5Edit!=null){
            purchaser5Edit.addBeforeF7SelectListener(this);
        }
        //配置编码/特性属性组
        BasedataEdit configcode = (BasedataEdit) this.getView().getControl("configcode");
        if (configcode != null) {
            configcode.addBeforeF7SelectListener(this);
        }
        //配置规则
        BasedataEdit configruleid = (BasedataEdit) this.getView().getControl("configruleid");
        if (configruleid != null) {
            configruleid.addBeforeF7SelectListener(this);
        }

        // Hyperlink clicks on processentry1 are routed to hyperLinkClick, which acts only on the
        // entryecnno3 column.
        EntryGrid entryGrid = (EntryGrid) getControl("processentry1");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    /**
     * Branches on the key of the lookup control that raised the event. Each branch either appends
     * filters to the list being shown or, for resource and supplier5, replaces the main filter
     * through setFilter, which discards any main filter set before.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
        String key = basedataEdit.getKey();
        // BOM versions are limited to the header material plus status C and enable 1. Without a
        // material the lookup is cancelled with a tip and no list opens.
        if (PRO_BOMVERSION.equals(key)) {
            QFilter sFilter = new QFilter("status", "=", "C");
            QFilter eFilter = new QFilter("enable", "=", "1");
            final DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue(PRO_MATERIAL);
            if (mftmaterial == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料信息。","FMMProcessRountEditPlugin_0","mmc-fmm-formplugin",new Object[0]));
                e.setCancel(true);
                return;
            }

            // The three filters are appended to the list's existing QFilters, so any filter added
            // earlier, for example by the base class, stays in force.
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter(KEY_BOM_MATERIAL, "=", mftmaterial.getPkValue());
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            listShowParameter.getListFilterParameter().getQFilters().add(sFilter);
            listShowParameter.getListFilterParameter().getQFilters().add(eFilter);
        } else if(PRO_RESOURCE.equals(key)){
            // The list passed to getIds is not read; the method builds and returns its own list.
            // The result holds resources already used in schedule sub-entries with sharing type 2.
            List<Object> ids = new ArrayList<>();
            ids = getIds(ids);
            // Resources collected by getIds are hidden from the lookup, so one of those resources
            // cannot be picked again for another schedule line.
            QFilter listFilter = new QFilter("id","not in",ids);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(listFilter);
        }else if ("workstation1".equals(key)) {
            // The workstation lookup is switched to single selection. The propertyChanged case for
            // workstation1 copies exactly one value per changed row into the stored row.
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            formShowParameter.setMultiSelect(false);
        } else if(StringUtils.equals(key, "supplier5")){
            //取供应商业务职能包含1的数据
            QFilter qFilter = QFilter.like("bizfunction", "1");
            // The like filter on bizfunction replaces the main list filter rather than adding to
            // it.
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }else if(StringUtils.equals(key, "purchaser5")){
            //按采购组织和当前用户过滤采购员
            //采购组织
            DynamicObject purchaseorg5 = (DynamicObject)this.getModel().getValue("purchaseorg5");
            // With no purchasing org chosen, 0 is passed as the org id. The current user id always
            // comes from the request context, and every filter the helper returns is appended to
            // the list.
            Long purchaseOrgPK = 0L;
            if(purchaseorg5 != null){
                purchaseOrgPK = Long.parseLong(String.valueOf(purchaseorg5.getPkValue()));
            }
            Long userPK = 0L;
            userPK = RequestContext.get().getCurrUserId();

            // The helper receives the purchasing org and the user id as Long values and decides
            // the purchaser filters. This code only adds whatever list it returns.
            List<QFilter> supplierQFilter = AppParameterPurHelper.getSupplierQFilter(purchaseOrgPK, userPK);
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().addAll(supplierQFilter);
        }else if(StringUtils.equals("configcode", key)){
            //设置特性属性组实体类型特性下拉过滤
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            // The config code list is restricted to the header material. A null filter, returned
            // when no material is set, leaves the list unfiltered.
            QFilter qFilter = beforeF7SelectConfigCode();
            if (qFilter != null) {
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        } else if(StringUtils.equals("configruleid", key)){
            //设置特性属性组实体基础资料类型特性下拉过滤
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            IDataModel model = this.getModel();
            // row is the config rule row being edited. beforeF7SelectFeatureValue excludes it, so
            // the row's own current value stays selectable while values used in other rows are
            // hidden.
            int row = e.getRow();
            QFilter qFilter = beforeF7SelectFeatureValue(model, "confruleentryentity",
                "configruleid", row);
            if (qFilter != null) {
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        } else if ("version".equals(key)) {

            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            int row = e.getRow();
            // A version must be effective today: effectivedate on or before now and expirationdate
            // on or after now. Both dates are built at call time, so each lookup opening is
            // evaluated against the current moment.
            QFilter filter1 = new QFilter("effectivedate", "<=", new Date());
            filter1.and(new QFilter("expirationdate", ">=", new Date()));
            // createorg is read from the same row as the lookup. Only when it holds a
            // DynamicObject is the base-data visibility filter for mpdm_processversion under that
            // org and-ed in; otherwise only the date filter applies.
            Object createOrg = this.getModel().getValue("createorg", row);
            if (createOrg instanceof DynamicObject) {
                Long pkValue = ((DynamicObject) createOrg).getLong("id");
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_processversion", pkValue);
                filter1.and(baseDataFilter);
            }

            showParameter.getListFilterParameter().getQFilters().add(filter1);
        }
    }

    /**
     * 编辑行内配置规则特性值下拉框过滤：同一配置项有且仅选择一次
     * @param model
     * @return
     */
    private QFilter beforeF7SelectFeatureValue(IDataModel model, String entryFlag, String field, int row) {
        // Collects the primary keys of the given field in every row of the given entry except row,
        // and returns an id not-in filter over them, so each rule can be chosen only once. Rows
        // that are null or have no value are skipped. It returns null when the model or entry is
        // missing or no other row has a value, and callers then add no filter. Example: rows hold
        // A, B, empty, and row 1 is edited, giving not in {A}.
        if( model == null){
            return null;
        }
        DynamicObjectCollection configEntityDO = model.getEntryEntity(entryFlag);
        if( configEntityDO == null) {
            return null;
        }
        Set<Object> pkValueSet = new HashSet<>(4);
        for(int i = 0; i < configEntityDO.size(); i++) {
            if( i == row ) {
                continue;
            }
            DynamicObject configDO = configEntityDO.get(i);
            if( configDO == null ) {
                continue;
            }
            DynamicObject featureRuleDO = configDO.getDynamicObject(field);
            if( featureRuleDO == null) {
                continue;
            }
            pkValueSet.add(featureRuleDO.getPkValue());
        }
        if( pkValueSet == null || pkValueSet.isEmpty()) {
            return null;
        }
        return new QFilter("id", "not in", pkValueSet);
    }

    /**
     * 设置特性属性组过滤
     * @return
     */
    private QFilter beforeF7SelectConfigCode() {
        // Reads the header material. Only a positive id yields a material filter, so a missing
        // material or a non-DynamicObject value returns null.
        IDataModel model = this.getModel();
        Object materialObj = model.getValue("material");
        long materialPk = 0;
        if( materialObj instanceof DynamicObject) {
            DynamicObject materialDO = (DynamicObject)materialObj;
            materialPk = materialDO.getLong("id");
        }
        if( materialPk > 0 ) {
            return new QFilter("material", "=", materialPk);
        }
        return null;
    }
    /**
     * Walks each processentry row and every subentryentity row beneath it, collecting resource.id
     * for sub-rows whose resource sharing type is the string 2. Rows without a resource or sharing
     * type are skipped, and a resource used in several rows appears once per use.
     */
    private List<Object> getIds(List<Object> ids) {
        int parentrowcount = this.getModel().getEntryRowCount("processentry");
        List<Object> alist = new ArrayList<>(10);
        for (int i = 0; i < parentrowcount; i++) {
            DynamicObject child = this.getModel().getEntryRowEntity("processentry",i);
            DynamicObjectCollection childentry = child.getDynamicObjectCollection("subentryentity");
            Iterator<DynamicObject> it = childentry.iterator();
            while (it.hasNext()){
                DynamicObject sub = it.next();
                if(sub.get("resource.sharingtype")!=null) {
                    if ("2".equals(sub.getString("resource.sharingtype"))) {
                        alist.add(sub.get("resource.id"));
                    }
                }
            }
        }
        return alist;
    }


    /**
     * Dispatches on the changed field's key. Most cases copy the new display value to the stored
     * processentry field at the row given by row1 or row3, and skip the copy when that index is
     * -1. Cases for the 5, 6 and 7 price fields also derive net prices from tax-inclusive prices.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData[] changeArr = e.getChangeSet();

        // Keys are string constants, so a field not listed here falls to default and gets no extra
        // handling beyond super.propertyChanged.
        switch (propertyName) {
            // row1 is read from the header once per change row, not from the changed row. A -1
            // skips the stored-row update. A null parent on that row returns from the whole
            // handler, so the headunit1 and operationunit1 copies below are also skipped.
            case PRO_UNIT:
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    int row = (Integer) model.getValue("row1");
                    //校验是否添加过
                    if (row != -1) {
                        DynamicObject unitObj = (DynamicObject) changedata.getNewValue();
                        if (model.getValue("parent", row) == null) {
                            return;
                        }

                        // headunit and operationunit on the stored row are overwritten when empty
                        // or not equal to the new unit object. The written value is the unit's
                        // primary key, or null when the unit was cleared.
                        if (model.getValue("headunit", row) == null || (row != -1 && !model.getValue("headunit", row).equals(changedata.getNewValue()))) {
                            model.setValue("headunit", unitObj == null ? null : unitObj.getPkValue(), row);
                        }
                        if (model.getValue("operationunit", row) == null || (row != -1 && !model.getValue("operationunit", row).equals(changedata.getNewValue()))) {
                            model.setValue("operationunit", unitObj == null ? null : unitObj.getPkValue(), row);
                        }
                    }
                }
                //添加到明细中
                model.setValue("headunit1", model.getValue("headunit"));
                // Like headunit1 just above, operationunit1 takes the header headunit value. Both
                // run once after the loop, whatever the number of change rows.
                model.setValue("operationunit1", model.getValue("headunit"));
                break;
            // Copies the chosen operation to the stored row mapped by row3 of the changed display
            // row. When the operation is set, the display row's bottleneck, milestone and
            // collaborative flags are filled from the operation's own fields; those three display
            // fields have their own cases below that copy them to the stored row.
            case "operation3":
                for (int i = 0; i < changeArr.length; i++) {
                    int row = 0;
                    ChangeData changedata = changeArr[i];
                    row = (Integer) model.getValue("row3", changedata.getRowIndex());
                    // break leaves the for loop, not the switch, so change rows after the first
                    // unmapped one are not processed.
                    if (row == -1) {
                        break;
                    }
                    model.setValue("operation", changedata.getNewValue(), row);
                    if (changedata.getNewValue() != null) {
                        DynamicObject obj = (DynamicObject) changedata.getNewValue();
                        String bottleProcedure = obj.getString("bottleprocedure");
                        model.setValue("bottleprocedure1", bottleProcedure, changedata.getRowIndex());
                        String milestoneProcess = obj.getString("ismilestoneprocess");
                        model.setValue("ismilestoneprocess1", milestoneProcess, changedata.getRowIndex());
                        String collaborative = obj.getString("collaborative");
                        model.setValue("collaborative1", collaborative, changedata.getRowIndex());

                    }
                }
                break;
            // Only the first change row is handled. changedata and row are declared here in the
            // switch's shared scope and are reused by later cases such as activity and taxrate5.
            case "operationno3":

                ChangeData changedata = changeArr[0];
                int row = changedata.getRowIndex();
                int row3 = (Integer)model.getValue("row3", row);
                if( changedata.getNewValue() != null ) {
                    String operationno = changedata.getNewValue().toString();
                    // isRepeat compares the number as text with operationno3 of every other
                    // display row. On a clash the display value is cleared with a tip, and the
                    // stored row is never updated.
                    boolean flag = isRepeat(row, operationno);
                    if (flag) {
                        model.setValue("operationno3", null, row);
                        this.getView().showTipNotification(ResManager.loadKDString("当前工序信息：工序分录工序号输入重复，请修改。", "FMMProcessRountEditPlugin_1", "mmc-fmm-formplugin", new Object[0]));
                        return;
                    }
                    EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
                    int[] seqrow = entryGrid.getSelectRows();
                    // Needs at least one selected row in entryentity. Its processseq is compared
                    // as text with parent3 of the changed row, and both values must be non-null
                    // for toString to succeed.
                    String parentno = model.getValue("processseq", seqrow[0]).toString();
                    String parent3 = model.getValue("parent3", row).toString();
                    //判断当前工序是否是根节点
                    if(parentno.equals(parent3)){
                        // Only root operations, whose parent3 equals the selected sequence, push
                        // their number to the stored operationno. Child operations keep the number
                        // only on the display row.
                        model.setValue("operationno", operationno, row3);
                    }
                }
                break;
            // This case and the bottleneck, milestone, storage point and workstation cases that
            // follow each copy one display flag to its stored field on the row3-mapped row. Each
            // stops at the first unmapped row.
            case "collaborative1":
                for (int i = 0; i < changeArr.length; i++) {
                    int row1 = 0;
                    ChangeData changedata1 = changeArr[i];
                    row1 = (Integer)model.getValue("row3", changedata1.getRowIndex());
                    if (row1 == -1) {
                        break;
                    }
                    model.setValue("collaborative", changedata1.getNewValue(), row1);
                }
                break;
            case "bottleprocedure1":
                for (int i = 0; i < changeArr.length; i++) {
                    int row1 = 0;
                    ChangeData changedata1 = changeArr[i];
                    row1 = (Integer)model.getValue("row3", changedata1.getRowIndex());
                    if (row1 == -1) {
                        break;
                    }
                    model.setValue("bottleprocedure", changedata1.getNewValue(), row1);
                }
                break;
            case "ismilestoneprocess1":
                for (int i = 0; i < changeArr.length; i++) {
                    int row1 = 0;
                    ChangeData changedata1 = changeArr[i];
                    row1 = (Integer)model.getValue("row3", changedata1.getRowIndex());
                    if (row1 == -1) {
                        break;
                    }
                    model.setValue("ismilestoneprocess", changedata1.getNewValue(), row1);
                }
                break;
            case "storagepoint1":
                for (int i = 0; i < changeArr.length; i++) {
                    int row1 = 0;
                    ChangeData changedata1 = changeArr[i];
                    row1 = (Integer)model.getValue("row3", changedata1.getRowIndex());
                    if (row1 == -1) {
                        break;
                    }
                    model.setValue("storagepoint", changedata1.getNewValue(), row1);
                }
                break;
            case "workstation1":
                for (int i = 0; i < changeArr.length; i++) {
                    int row1 = 0;
                    ChangeData changedata1 = changeArr[i];
                    row1 = (Integer)model.getValue("row3", changedata1.getRowIndex());
                    if (row1 == -1) {
                        break;
                    }
                    model.setValue("workstation", changedata1.getNewValue(), row1);
                }
                break;
            case "activity":
                changedata = changeArr[0];
                row = changedata.getRowIndex();
                //作业活动分录中变更了，则标准公式需要清空，并给查看页面也清空
                model.setValue("standardformula", null, row);
                // Clears the formula on the changed activity row and its display copy
                // standardformula1 at the same index. Only the first change row is handled.
                model.setValue("standardformula1", null, row);
                break;
            // Copies the currency to the stored row mapped by row3 of the first selected
            // processentry1 row. With no selection, or a mapping that is not an Integer, nothing
            // is copied. When both the currency and taxrate5 are set, price6 and price7 are
            // recomputed.
            case "currencyfield5":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata2 = changeArr[i];
                    EntryGrid entryGrid = (EntryGrid) this.getView().getControl("processentry1");
                    int[] selectRows = entryGrid.getSelectRows();
                    //1. 根节点录入货币，则根节点分录“工序分录_顺序号”赋值
                    //2. 中间节点录入货币，掉入货币赋值事件，但是不存在根节点，则“工序分录_顺序号”不赋值
                    int selectRow = -1;
                    if (selectRows != null && selectRows.length > 0) {
                        Object selectRow3 = model.getValue("row3", selectRows[0]);
                        if( selectRow3 instanceof Integer) {
                            selectRow = (Integer) selectRow3;
                        }
                    }
                    if( selectRow != -1 ) {
                        model.setValue("currencyfield", changedata2.getNewValue(), selectRow);
                    }
                    //工序分录金额字段赋值
                    if (changedata2.getNewValue() != null && model.getValue("taxrate5") != null) {
                        // taxrate5 holds a tax-rate record, and its taxrate field is a percentage,
                        // divided by 100 below.
                        BigDecimal taxRate = ((DynamicObject) model.getValue("taxrate5")).getBigDecimal("taxrate");
                        BigDecimal taxPrice = (BigDecimal) model.getValue("taxprice5");
                        //判断是否存在存放点行
                        DynamicObjectCollection pro = model.getEntryEntity("processentry1");
                        // Checks whether processentry1 has a storagepoint1 property by searching
                        // the text of its property list. Only then are the storage point prices
                        // recomputed.
                        String processEntry = pro.getDynamicObjectType().getProperties().toString();
                        if (processEntry.contains("storagepoint1")) {
                            //取存储点的含税单价
                            BigDecimal taxPrice1 = (BigDecimal) model.getValue("taxprice6");
                            BigDecimal taxPrice2 = (BigDecimal) model.getValue("taxprice7");
                            // The guard tests the rate and taxprice5, while the division uses
                            // taxprice6 and taxprice7. Net price = tax-inclusive price / (1 +
                            // rate/100), where rate/100 keeps 12 significant digits.
                            if (BigDecimal.ZERO.compareTo(taxRate) < 0 && BigDecimal.ZERO.compareTo(taxPrice) < 0) {
                                if (this.getModel().getValue("currencyfield5") == null) {
                                    // Without a currency the result has 2 decimals, rounded half
                                    // down. Example: taxprice6 113 and rate 13 give 113 / 1.13 =
                                    // 100.00.
                                    model.setValue("price6",
                                        taxPrice1.divide(BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100), new MathContext(12))), 2, BigDecimal.ROUND_HALF_DOWN));
                                    model.setValue("price7", taxPrice2.divide(
                                        BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100), new MathContext(12))), 2, BigDecimal.ROUND_HALF_DOWN));
                                } else {
                                    // With a currency, its priceprecision gives the number of
                                    // decimals. Example: precision 4, taxprice7 50 and rate 6 give
                                    // 50 / 1.06 = 47.1698.
                                    DynamicObject obj = (DynamicObject) this.getModel().getValue("currencyfield5");
                                    model.setValue("price6", taxPrice1.divide(
                                        BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100), new MathContext(12))), obj.getInt("priceprecision"), BigDecimal.ROUND_HALF_DOWN));
                                    model.setValue("price7", taxPrice2.divide(
                                        BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100), new MathContext(12))), obj.getInt("priceprecision"), BigDecimal.ROUND_HALF_DOWN));
                                }
                            }
                        }
                    }
                }
                break;
            // Copies the new rate to taxrate on the stored row1 row. When the rate is set and both
            // it and taxprice5 are positive, price6 and price7 are recomputed from taxprice6 and
            // taxprice7 using the same formula and precision rules as the currency case.
            case "taxrate5":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata2 = changeArr[i];
                    // row is the variable declared in the operationno3 case and is overwritten
                    // here with the header row1 value.
                    row = (Integer) model.getValue("row1");
                    if (row != -1) {
                        model.setValue("taxrate", changedata2.getNewValue(), row);
                    }

                    if (changedata2.getNewValue() != null) {
                        BigDecimal taxRate = BigDecimal.ZERO;
                        BigDecimal taxPrice = BigDecimal.ZERO;
                        BigDecimal taxPrice1 = BigDecimal.ZERO;
                        BigDecimal taxPrice2 = BigDecimal.ZERO;
                        taxRate = ((DynamicObject) changedata2.getNewValue()).getBigDecimal("taxrate");
                        taxPrice = (BigDecimal) model.getValue("taxprice5");
                        if (BigDecimal.ZERO.compareTo(taxRate) < 0 && BigDecimal.ZERO.compareTo(taxPrice) < 0) {
                            taxPrice1 = (BigDecimal) model.getValue("taxprice6");
                            taxPrice2 = (BigDecimal) model.getValue("taxprice7");
                            if (this.getModel().getValue("currencyfield5") == null) {
                                model.setValue("price6", taxPrice1.divide(
                                    BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100), new MathContext(12))), 2, BigDecimal.ROUND_HALF_DOWN));
                                model.setValue("price7", taxPrice2.divide(
                                    BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100), new MathContext(12))), 2, BigDecimal.ROUND_HALF_DOWN));
                            } else {
                                DynamicObject obj = (DynamicObject) this.getModel().getValue("currencyfield5");
                                model.setValue("price6", taxPrice1.divide(
                                    BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100), new MathContext(12))), obj.getInt("priceprecision"), BigDecimal.ROUND_HALF_DOWN));
                                model.setValue("price7", taxPrice2.divide(
                                    BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100), new MathContext(12))), obj.getInt("priceprecision"), BigDecimal.ROUND_HALF_DOWN));
                            }
                        }
                    }
                }
                break;
            // Copies the new tax-inclusive price to taxpricea on the stored row1 row. A positive
            // price with a set, positive header rate recomputes price6 alone; price7 is left as it
            // is.
            case "taxprice6":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata2 = changeArr[i];
                    row = (Integer) model.getValue("row1");
                    if (row != -1) {
                        model.setValue("taxpricea", changedata2.getNewValue(), row);
                    }

                    // The value is cast to BigDecimal and compared with zero before anything else,
                    // so zero or negative prices leave price6 unchanged.
                    if (BigDecimal.ZERO.compareTo((BigDecimal) changedata2.getNewValue()) < 0
                        && model.getValue("taxrate5") != null) {
                        //取工序分录的税率
                        BigDecimal taxRate = ((DynamicObject) model.getValue("taxrate5")).getBigDecimal("taxrate");
                        BigDecimal taxPrice = (BigDecimal) changedata2.getNewValue();
                        //重新赋值价格
                        if (BigDecimal.ZERO.compareTo(taxRate) < 0 && BigDecimal.ZERO.compareTo(taxPrice) < 0) {
                            if (this.getModel().getValue("currencyfield5") == null) {
                                model.setValue("price6",
                                    taxPrice.divide(BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100), new MathContext(12))), 2, BigDecimal.ROUND_HALF_DOWN));
                            } else {
                                DynamicObject obj = (DynamicObject) this.getModel().getValue("currencyfield5");
                                model.setValue("price6", taxPrice.divide(
                                    BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100), new MathContext(12))), obj.getInt("priceprecision"), BigDecimal.ROUND_HALF_DOWN));
                            }
                        }
                    }
                }
                break;
            // Every change to price6, whether typed or computed above, is copied to pricea on the
            // stored row1 row.
            case "price6":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata2 = changeArr[i];
                    row = (Integer) model.getValue("row1");
                    if (row != -1) {
                        model.setValue("pricea", changedata2.getNewValue(), row);
                    }
                }
                break;
            // Mirrors the taxprice6 case for the second price pair: taxprice7 goes to taxpriceb
            // and drives price7, which the next case copies to priceb.
            case "taxprice7":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata2 = changeArr[i];
                    row = (Integer) model.getValue("row1");
                    if (row != -1) {
                        model.setValue("taxpriceb", changedata2.getNewValue(), row);
                    }

                    if (BigDecimal.ZERO.compareTo((BigDecimal) changedata2.getNewValue()) < 0
                        && model.getValue("taxrate5") != null) {
                        //取工序分录的税率
                        BigDecimal taxRate = ((DynamicObject) model.getValue("taxrate5")).getBigDecimal("taxrate");
                        BigDecimal taxPrice = (BigDecimal) changedata2.getNewValue();
                        //重新赋值价格
                        if (BigDecimal.ZERO.compareTo(taxRate) < 0 && BigDecimal.ZERO.compareTo(taxPrice) < 0) {
                            if (this.getModel().getValue("currencyfield5") == null) {
                                model.setValue("price7",
                                    taxPrice.divide(BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100), new MathContext(12))), 2, BigDecimal.ROUND_HALF_DOWN));
                            } else {
                                DynamicObject obj = (DynamicObject) this.getModel().getValue("currencyfield5");
                                model.setValue("price7", taxPrice.divide(
                                    BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100), new MathContext(12))), obj.getInt("priceprecision"), BigDecimal.ROUND_HALF_DOWN));
                            }
                        }
                    }
                }
                break;
            case "price7":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata2 = changeArr[i];
                    row = (Integer) model.getValue("row1");
                    if (row != -1) {
                        model.setValue("priceb", changedata2.getNewValue(), row);
                    }
                }
                break;
            // Changing reference clears output and input on every changed row; clearOutInProce
            // ignores negative row indexes.
            case PRO_REFERENCE:
                for (int i = 0; i < changeArr.length; i++) {
                    int rows = changeArr[i].getRowIndex();
                    clearOutInProce(model, rows);
                }
                break;
            case "processseqtype":
                for (int i = 0; i < changeArr.length; i++) {
                    int rows = changeArr[i].getRowIndex();
                    Object newValue = changeArr[i].getNewValue();
                    if (newValue instanceof String && StringUtils.equals("B",
                        String.valueOf(newValue))) {
                        // A sequence type of exactly the string B sets reference to 1 on the same
                        // row. Reference changes are handled by the case above, which clears
                        // output and input.
                        model.setValue("reference", "1", rows);
                    }
                }
                break;
            // The purchaser fills or clears the header-level purchase group through
            // handlePurchaser.
            case "purchaser5":
                handlePurchaser(changeArr);
                break;
            // Any purchasing org change, including clearing it, empties supplier5.
            case "purchaseorg5":
                //采购组织改变供应商清空
                clearSupplier(changeArr);
                break;
            case "machiningtype3":
                //制造类型不为委外时清空采购相关字段
                handlePurOrderInfo(changeArr);
                break;
            // The chosen control strategy decides the check type and whether the milestone and
            // first-check flags stay editable on that row.
            case "oprctrlstrategy3":
                //根据工序控制策略的报工方式和检验方式控制工序是否里程碑和首工序复检
                handleOprctrlStrategy(changeArr);
                break;
            case "configruleid":
                //配置规则发生变化
                handleOpConfigRule();
                break;
            // The strategy and workstation are cleared on each changed display row that has a
            // stored mapping.
            case "productionorg3":
                //选择生产组织
                //清空工序控制策略和工位
                changeProductOrgClearData(changeArr);
                break;
            case "machiningtype":
                //根据制造类型设置采购组织
                propertyChangPurOrg(changeArr);
                break;
            default:
                break;

        }
    }
    /**
     * For each changed row, a blank value is ignored. Any value other than 1002 resets purchaseorg
     * to 0 on that row. For 1002 the org is derived from the row's production org.
     */
    private void propertyChangPurOrg(ChangeData[] changeArr){
        for(int i=0;i<changeArr.length;i++){
            ChangeData changeData = changeArr[i];
            Object newValue = changeData.getNewValue();
            if(StringUtils.isBlank(newValue)){
                continue;
            }
            IDataModel model = getModel();
            int rowIndex = changeData.getRowIndex();
            String promode = newValue.toString();
            if(!"1002".equals(promode)){
                model.setValue("purchaseorg",0L,rowIndex);
            }else {
                //委外
                Object productionOrg = null;
                // getValue is called without a row index. Only when it returns null is
                // productionorg read from the changed row; otherwise productionOrg stays null and
                // purchaseorg is left as it is.
                Object purchaseorg = model.getValue("purchaseorg");
                if(purchaseorg == null){
                    productionOrg = model.getValue("productionorg",rowIndex);
                }
                if(productionOrg instanceof  DynamicObject){
                    long productOrg = ((DynamicObject) productionOrg).getLong("id");
                    // The helper receives an empty string, 02, the production org id and true. Its
                    // returned id is written to purchaseorg on the changed row.
                    Long purchaseOrgId = EntrustOrgHelper.demandEntrustPurchase("", "02",
                            productOrg, true);
                    model.setValue("purchaseorg",purchaseOrgId,rowIndex);
                }

            }
        }
    }
    /**
     * Changing the production org clears oprctrlstrategy3 and workstation1 on the changed display
     * row. The loop stops at the first row whose row3 is -1.
     */
    private void changeProductOrgClearData(ChangeData[] changeArr) {
        IDataModel model = getModel();
        for (int i = 0; i < changeArr.length; i++) {
            ChangeData changedata = changeArr[i];
            int row = (Integer)model.getValue("row3", changedata.getRowIndex());
            if (row == -1) {
                break;
            }
            model.setValue("oprctrlstrategy3", null, changedata.getRowIndex());
            model.setValue("workstation1",null,changedata.getRowIndex());
        }
    }

    private void handleOpConfigRule() {
        //配置规则发生变化，为单据级字段配置规则赋值标识
        IDataModel model = this.getModel();
        //获取配置规则分录信息
        DynamicObjectCollection confRuleEntryEntity =
            model.getEntryEntity("confruleentryentity");
        // The flag becomes true at the first config rule row with a configruleid and stays false
        // for an empty or missing entry. setIsConfRuleValue writes it to the rows recorded in
        // row10 and row11.
        boolean configRule = false;
        if (confRuleEntryEntity != null) {
            for (int i = 0; i < confRuleEntryEntity.size(); i++) {
                DynamicObject ruleEntryDo = confRuleEntryEntity.get(i);
                if (ruleEntryDo != null && ruleEntryDo.getDynamicObject("configruleid") != null) {
                    configRule = true;
                    break;
                }
            }
        }
        this.setIsConfRuleValue(configRule);
    }

    /**
     * 根据工序控制策略的报工方式和检验方式控制工序是否里程碑和首工序复检的可编辑性
     *
     * @param changeArr
     */
    private void handleOprctrlStrategy(ChangeData[] changeArr) {
        // A null change array does nothing. With a strategy, checktype3 always takes its
        // checkmethod.
        if(changeArr == null){
            return;
        }
        IDataModel model = getModel();
        IFormView view = getView();
        for (int i = 0; i < changeArr.length; i++) {
            ChangeData changeData = changeArr[i];
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            if (newValue instanceof DynamicObject) {
                DynamicObject strategyDO = (DynamicObject) newValue;
                //报工方式
                String reportMethod = strategyDO.getString("reportmethod");
                //检验方式
                String checkMethod = strategyDO.getString("checkmethod");
                model.setValue("checktype3", checkMethod, rowIndex);
                //报工方式为1008时工序是否里程碑可编辑，否则置为否并锁定
                if (StringUtils.equals("1008", reportMethod)) {
                    // Report method 1008 keeps the milestone flag editable. Any other method
                    // forces it false and locks it. Check method 1013 governs firstcheck3 the same
                    // way, and clearing the strategy forces and locks both flags.
                    view.setEnable(Boolean.valueOf(true), rowIndex, new String[] {"ismilestoneprocess1"});
                } else {
                    model.setValue("ismilestoneprocess1", Boolean.valueOf(false), rowIndex);
                    view.setEnable(Boolean.valueOf(false), rowIndex, new String[] {"ismilestoneprocess1"});
                }
                //检验方式为1013时首工序复检可编辑，否则置为否并锁定
                if (StringUtils.equals("1013", checkMethod)) {
                    view.setEnable(Boolean.valueOf(true), rowIndex, new String[] {"firstcheck3"});
                } else {
                    model.setValue("firstcheck3", Boolean.valueOf(false), rowIndex);
                    view.setEnable(Boolean.valueOf(false), rowIndex, new String[] {"firstcheck3"});
                }
            } else {
                //清空工序控制策略，则工序是否里程碑=否，不可编辑
                model.setValue("ismilestoneprocess1", Boolean.valueOf(false), rowIndex);
                view.setEnable(Boolean.valueOf(false), rowIndex, new String[] {"ismilestoneprocess1"});
                //清空工序控制策略，首工序复检=否，不可编辑
                model.setValue("firstcheck3", Boolean.valueOf(false), rowIndex);
                view.setEnable(Boolean.valueOf(false), rowIndex, new String[] {"firstcheck3"});
            }
        }
    }

    /**
     * Re-applies change-number locking after a row is added to any entry. entryName, index, model
     * and view are read but not used.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        IDataModel model = getModel();
        IFormView view = getView();
        String entryName = e.getEntryProp().getName();
        int index = e.getInsertRow();
        lockProcessEntryRow();
    }

    /**
     * 制造类型变更时候，清空采购组、采购员、供应商
     * @param changeArr
     */
    private void handlePurOrderInfo(ChangeData[] changeArr) {
        // A machining type that is not the string 1002, including null or a non-string value,
        // clears purchase group, purchaser and supplier on the stored row mapped by row3.
        IDataModel model = getModel();
        for (int i = 0; i < changeArr.length; i++) {
            int rows = changeArr[i].getRowIndex();
            Object newValue = changeArr[i].getNewValue();
            String machiningTypeStr = "";
            if (newValue instanceof String) {
                machiningTypeStr = String.valueOf(newValue);
            }
            if(!StringUtils.equals("1002",machiningTypeStr)) {
                Object selectRow3 = model.getValue("row3", rows);
                int selectRow = -1;
                if( selectRow3 instanceof Integer) {
                    selectRow = (Integer) selectRow3;
                }
                clearPurOrderInfo(selectRow);
            }
        }
    }

    /**
     * 清空采购组、采购员、供应商的值
     * @param rows
     */
    private void clearPurOrderInfo(int rows) {
        // Nothing changes for -1, meaning no mapping, or for an index past the end of
        // processentry.
        DynamicObjectCollection processentry = getModel().getEntryEntity("processentry");
        if(processentry!=null && rows > -1 && processentry.size()>rows) {
            //清空采购组
            getModel().setValue("purchasegroup", null, rows);
            //清空采购员
            getModel().setValue("purchaser", null, rows);
            getModel().setValue("supplier", null, rows);
        }
    }

    /**
     * The purchaser's operatorgrpid is written to header-level purchasegroup5. A cleared
     * purchaser, or any value that is not a DynamicObject, clears the group.
     */
    private void handlePurchaser(ChangeData[] changeArr) {
        IDataModel model = this.getModel();
        for(int i = 0; i < changeArr.length; i++) {
            int rows = changeArr[i].getRowIndex();
            Object newValue = changeArr[i].getNewValue();
            if( newValue instanceof DynamicObject) {
                DynamicObject purchaserDO = (DynamicObject) newValue;
                //根据采购员带出采购组
                Long operatorgrpID = purchaserDO.getLong("operatorgrpid");
                if( operatorgrpID != null ) {
                    model.setValue("purchasegroup5", operatorgrpID);
                }
            } else {
                model.setValue("purchasegroup5", null);
            }
        }
    }

    /**
     * 采购组织变化,供应商清空
     * @param changeArr
     */
    private void clearSupplier(ChangeData[] changeArr){
        // The new value is not consulted, so supplier5 is cleared once per change row whatever the
        // org became.
        IDataModel model = this.getModel();
        for(int i = 0; i < changeArr.length; i++) {
            Object newValue = changeArr[i].getNewValue();
            model.setValue("supplier5", null);
        }
    }

    /**
     * A null model or a negative row leaves output and input untouched.
     */
    private void clearOutInProce(IDataModel model, int rows) {
        if( model == null || rows < 0) {
            return;
        }
        model.setValue(PRO_OUTPUT, null, rows);
        model.setValue(PRO_INPUT, null, rows);
    }


    /**
     * On every tab switch headunit1 is made optional and refreshed. For configrulepage the active
     * tab is cached and the page is filled from the first selected processentry1 row.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        super.tabSelected(tabSelectEvent);
        BasedataEdit basedataEdit =  (BasedataEdit)this.getView().getControl("headunit1");
        basedataEdit.setMustInput(false);
        this.getView().updateView("headunit1");
        String tabKey = tabSelectEvent.getTabKey();
        IFormView view = this.getView();
        EntryGrid entryGrid = (EntryGrid) view.getControl("processentry1");
        int row = this.getModel().getEntryRowCount("processentry1");
        switch (tabKey) {
            case "configrulepage":
                //记录当前页签
                getPageCache().put("activeTab", tabKey);
                // When rows exist but none is selected, row 0 is made current and selected first
                // so the grid matches the page shown. With no rows a tip is shown and the page is
                // cleared by passing -1.
                if (row > 0) {
                    if (entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length > 0) {
                        showDataRulePage(entryGrid.getSelectRows()[0], tabKey);
                    } else {
                        this.getModel().setEntryCurrentRowIndex("processentry1", 0);
                        entryGrid.selectRows(0);
                        showDataRulePage(0, tabKey);
                    }
                } else {
                    view.showTipNotification(ResManager.loadKDString("请录入工序信息。", "FMMProcessRountEditPlugin_6", "mmc-fmm-formplugin", new Object[0]));
                    showDataRulePage(-1, tabKey);
                }
                break;
                default:break;
        }
    }

    /**
     * rowIndex is a processentry1 row, and its row3 value is the stored processentry row. That
     * stored row's number, parent, description, org, work centre, workshop, operation and control
     * strategy are copied into the 6-suffixed header fields. showPageTagDataExt then sets the
     * tab's enablement, and the page is refreshed.
     */
    private void showDataRulePage(int rowIndex, String tabKey) {
        IDataModel model = this.getModel();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("processentry");
        IFormView view = this.getView();
        // flag is 1 in the page cache while the fields are filled and is set back to 0 after the
        // refresh.
        this.getPageCache().put("flag", "1");
        if (rowIndex > -1) {
            // The stored grid's current row and selection follow the display row, so the stored
            // entry stays on the row being shown.
            model.setEntryCurrentRowIndex("processentry", (Integer) model.getValue("row3", rowIndex));
            entryGrid.selectRows((Integer) model.getValue("row3", rowIndex));
            model.setValue("operationno6", model.getValue("operationno", (Integer) model.getValue("row3", rowIndex)));
            model.setValue("parent6", model.getValue("parent", (Integer) model.getValue("row3", rowIndex)));
            model.setValue("operationdesc6",
                model.getValue("operationdesc", (Integer) model.getValue("row3", rowIndex)));
            model.setValue("productionorg6", model.getValue("productionorg", (Integer) model.getValue("row3", rowIndex)));
            model.setValue("workcenter6", model.getValue("workcenter", (Integer) model.getValue("row3", rowIndex)));
            model.setValue("productionworkshop6",
                model.getValue("productionworkshop", (Integer) model.getValue("row3", rowIndex)));
            model.setValue("operation6", model.getValue("operation", (Integer) model.getValue("row3", rowIndex)));
            //工序控制策略同步到特性页
            model.setValue("oprctrlstrategy6",model.getValue("oprctrlstrategy",
                (Integer) model.getValue("row3", rowIndex)));
            // row10 records the stored row and row11 the display row; setIsConfRuleValue relies on
            // both when a rule changes.
            model.setValue("row10", model.getValue("row3", rowIndex));
            model.setValue("row11", rowIndex);
        } else {
            // -1 blanks every copied field and sets row10 and row11 to -1, so setIsConfRuleValue
            // then updates no row.
            model.setValue("operationno6", "");
            model.setValue("parent6", null);
            model.setValue("productionorg6", null);
            model.setValue("workcenter6", null);
            model.setValue("productionworkshop6", null);
            model.setValue("operation6", null);
            model.setValue("operationdesc6", null);
            model.setValue("oprctrlstrategy6",null);
            model.setValue("row10",  -1);
            model.setValue("row11", -1);
        }
        showPageTagDataExt(rowIndex, tabKey, model, view);
        getView().updateView("configrulepage");
        getPageCache().put("flag", "0");
    }


    /**
     * Post-processing per operation key: numbering new process rows, moving the rule page between
     * rows, re-locking after reversal, and clearing the changed flag after save or submit.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        IDataModel model = this.getModel();
        int row = 0;
        int rowCount = 0;
        if ("donothing_addnew".equals(opKey)) {
            if (isEcoRoute()) {
                return;
            }
            // The new row is the last one, at index count-1 with seq equal to count.
            int count = this.getModel().getEntryRowCount("processentry1");
            //新增行的工序号与已有工序号重复时加1
            String prevalue = String.valueOf(count*10);
            // Proposes count*10, or count*10+1 when another row already holds that number as a
            // string. Example: with three rows and another row at 30, the new row gets 31. The +1
            // value is not checked again.
            String index = String.valueOf(count);
            DynamicObjectCollection col = this.getView().getModel().getEntryEntity("processentry1");
            for (DynamicObject obj : col) {
                if(!index.equals(obj.getString("seq")) && prevalue.equals(obj.get("operationno3"))){
                    this.getModel().setValue("operationno3", count*10+1, count-1);
                    return;
                }
            }
            this.getModel().setValue("operationno3", count*10, count-1);
        } else if (StringUtils.equals("previousentry",opKey)) {
            // row4 names the display row to show after the move. -1 with rows present falls back
            // to row 0, and -1 with no rows clears the page. nextentry below handles row4 the same
            // way.
            row = (Integer)model.getValue("row4");
            rowCount = this.getModel().getEntryRowCount("processentry1");
            if (row == -1 && rowCount > 0) {
                showDataRulePage(0, "configrulepage");
            } else {
                showDataRulePage(row, "configrulepage");
            }
        } else if (StringUtils.equals("nextentry",opKey)) {
            row = (Integer)model.getValue("row4");
            rowCount = this.getModel().getEntryRowCount("processentry1");
            if (row == -1 && rowCount > 0) {
                showDataRulePage(0, "configrulepage");
            } else {
                showDataRulePage(row, "configrulepage");
            }
        } else if (StringUtils.equals("unsubmit", opKey) || StringUtils.equals("unaudit", opKey) ) {
            // Re-locking happens only when the operation succeeded, so a failed unsubmit or
            // unaudit leaves enablement unchanged.
            if (e.getOperationResult().isSuccess()){
                lockProcessEntryRow();
            }
        } else if(("save".equals(opKey)) || ("submit".equals(opKey))){
            // After save or submit the model is marked unchanged, so no pending change remains
            // recorded from these operations.
            getModel().setDataChanged(false);
        }
    }

    /**
     * Only clicks in entryentity act: the rule page resets to display row 0, or is cleared when
     * processentry1 is empty, and locks are re-applied.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        IDataModel model = this.getModel();
        if (StringUtils.equals("entryentity",entryGrid.getKey())) {
            int count = model.getEntryRowCount("processentry1");
            if (count > 0) {
                showDataRulePage(0, "configrulepage");
            } else {
                showDataRulePage(-1, "configrulepage");
            }
            lockProcessEntryRow();
        }
    }

    /**
     * super is not called. Setting skip-no-field is the only effect of this handler.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        //设置不用关闭提醒
        e.setSkipNoField(true);
    }

    /**
     * 重复判断
     *
     * @param seqno
     * @return
     */
    private boolean isRepeat(int rowIndex, String seqno) {
        // Returns true when seqno equals operationno3 of any row other than the one whose 1-based
        // seq equals rowIndex+1; rowIndex 0 skips seq 1. An empty entry gives false.
        DynamicObjectCollection col = this.getView().getModel().getEntryEntity("processentry1");
        if (col.isEmpty()) {
            return false;
        }
        for (DynamicObject obj : col) {
            String index = String.valueOf(rowIndex+1);
            // 非本身
            if (!index.equals(obj.getString("seq"))) {
                if (seqno.equals(obj.getString("operationno3"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the four storage point price fields from the stored row mapped by row3 of rowIndex:
     * the tax-inclusive and net prices of both pairs.
     */
    public void setFMMProcessValue1(int rowIndex) {
        IDataModel model = this.getModel();
        model.setValue("taxprice6",
            model.getValue("taxpricea", (Integer) model.getValue("row3", rowIndex)));
        model.setValue("price6",
            model.getValue("pricea", (Integer) model.getValue("row3", rowIndex)));
        model.setValue("taxprice7",
            model.getValue("taxpriceb", (Integer) model.getValue("row3", rowIndex)));
        model.setValue("price7",
            model.getValue("priceb", (Integer) model.getValue("row3", rowIndex)));
    }

    /**
     * Resets the same four display price fields to 0 at header level.
     */
    protected void setFMMProcessValue2() {
        IDataModel model = this.getModel();
        model.setValue("taxprice6", 0);
        model.setValue("price6", 0);
        model.setValue("taxprice7", 0);
        model.setValue("price7", 0);
    }

    /**
     * Writes stored row i into display row row through the batch setter. Each flag is passed as
     * stored, with no conversion.
     */
    protected void setFMMProcessValue3(TableValueSetter vs, int row, int i) {
        IDataModel model = this.getModel();
        //将制造特性字段赋值到工序分录
        vs.set("collaborative1", model.getValue("collaborative", i), row);
        vs.set("storagepoint1", model.getValue("storagepoint", i), row);
        vs.set("bottleprocedure1", model.getValue("bottleprocedure", i), row);
        vs.set("ismilestoneprocess1", model.getValue("ismilestoneprocess", i), row);
        vs.set("isconfigrule1", model.getValue("isconfigrule", i), row);
        //工作站
        if (model.getValue("workstation", i) != null) {
            // The workstation is passed as its primary key, or null when unset, instead of the
            // whole object.
            vs.set("workstation1", ((DynamicObject) model.getValue("workstation", i)).getPkValue(), row);
        } else {
            vs.set("workstation1", null, row);
        }
    }

    /**
     * Keys are display-side fields and values their stored counterparts. The pairs added here
     * extend the base map with the extra flags, workstation, config rule flag and change number.
     */
    @Override
    public Map<String, String> genShowFieldMap() {
        Map<String, String> map = super.genShowFieldMap();
        map.put("collaborative1", "collaborative");
        map.put("storagepoint1", "storagepoint");
        map.put("bottleprocedure1", "bottleprocedure");
        map.put("ismilestoneprocess1", "ismilestoneprocess");
        map.put("workstation1", "workstation");
        //特性规则系统级字段赋值
        map.put("isconfigrule1", "isconfigrule");
        //工程变更单号
        map.put("entryecnno3","entryecnno");
        return map;
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = getModel();
        // 行内特性配置规则改变后，重新触发单据级字段配置规则赋值事件
        if ("confruleentryentity".equals(entryName)) {
            // After rows of the config rule entry are deleted, scans the remaining rows for a
            // configruleid.
            DynamicObjectCollection confRuleEntryDOC =
                model.getEntryEntity("confruleentryentity");
            boolean isConfRule = false;
            if (confRuleEntryDOC != null && !confRuleEntryDOC.isEmpty()) {
                for (int i = 0; i < confRuleEntryDOC.size(); i++) {
                    DynamicObject confRuleDO = confRuleEntryDOC.get(i);
                    if (confRuleDO != null && confRuleDO.get("configruleid") != null) {
                        isConfRule = true;
                    }
                }
            } else {
                isConfRule = false;
            }
            //设置单据级字段配置规则值
            if (!isConfRule) {
                // Only a false result is written. When rules remain, the stored and display flags
                // keep whatever they already hold.
                this.setIsConfRuleValue(isConfRule);
            }
        }
        // Locks are re-applied after a deletion from any entry, not only the config rule entry.
        lockProcessEntryRow();
    }

    /**
     * 单据级字段配置规则赋值
     * @param isConfRule
     */
    private void setIsConfRuleValue(boolean isConfRule) {
        // Reads row10 and row11 as recorded by showDataRulePage. Values that are not Integers
        // count as -1, and each row is updated only when its index lies inside its entry.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection processentry = model.getEntryEntity("processentry");
        DynamicObjectCollection processentry1 = model.getEntryEntity("processentry1");
        EntryGrid proEntryControl = (EntryGrid) this.getView().getControl("processentry1");
        // The selection is read before updateView so it can be restored afterwards; without that
        // the grid selection would not be reapplied.
        int[] selectRows = proEntryControl.getSelectRows();
        Object row10 = model.getValue("row10");
        Object row11 = model.getValue("row11");
        int entryRow = -1;
        int entryShowRow = -1;
        if( row10 instanceof Integer) {
            entryRow = (Integer)row10;
        }
        if( row11 instanceof Integer) {
            entryShowRow = (Integer)row11;
        }


        // The stored row gets isconfigrule set directly on its data object, without going through
        // setValue.
        if (entryRow > -1 && processentry != null && processentry.size() > entryRow) {
            DynamicObject processEntryDO = processentry.get(entryRow);
            processEntryDO.set("isconfigrule", isConfRule);
        }
        if (entryShowRow > -1 && processentry1 != null && processentry1.size() > 0
            && processentry1.size() > entryShowRow) {
            DynamicObject processEntry1DO = processentry1.get(entryShowRow);
            processEntry1DO.set("isconfigrule1", isConfRule);
            //系统级字段赋值
            model.setValue("isconfigrule1", Boolean.valueOf(isConfRule), entryShowRow);
            // The display row was changed on its data object and through setValue. The grid is
            // then redrawn and the earlier selection reapplied with entryShowRow.
            view.updateView("processentry1");
            proEntryControl.selectRows(selectRows, entryShowRow);
        }
    }

    /**
     * Acts only on entryecnno3 cells at a non-negative row with a non-blank number. It opens the
     * matching bill, or shows an error naming the 1-based row and the number.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        String key = event.getFieldName();
        //单击工程变更单号字段跳转到工程变更单页面
        if (StringUtils.equals(key,"entryecnno3") && rowIndex >= 0) {
            DynamicObject entry = this.getModel().getEntryRowEntity("processentry1", rowIndex);
            String ecnNo = MMCUtils.getDynamicObjectStringData(entry,"entryecnno3");
            if (StringUtils.isBlank(ecnNo))
                return;
            //查找工程变更单form
            QFilter qFilterNo = new QFilter("billno", "=", ecnNo);
            DynamicObject ecnBill = null;
            // pdm_eco is searched first by bill number. Only when no such bill exists is
            // pdm_bom_eco searched.
            boolean isexist = QueryServiceHelper.exists("pdm_eco", new QFilter[]{qFilterNo});
            if (isexist) {
                ecnBill = QueryServiceHelper.queryOne("pdm_eco", "id", new QFilter[]{qFilterNo});
                if(ecnBill != null) {
                    showFormView(ecnBill.getString("id"), "pdm_eco",
                        "pdm_eco", new HashMap<>(), this.getView(), this);
                }
            } else {
                //工程变更单不存在时，查询bom变更单，进行匹配
                ecnBill = QueryServiceHelper.queryOne("pdm_bom_eco", "id", new QFilter[]{qFilterNo});
                if(ecnBill != null) {
                    showFormView(ecnBill.getString("id"), "pdm_bom_eco",
                        "pdm_bom_eco", new HashMap<>(), this.getView(), this);
                }
            }
            // ecnBill is null when neither form has the number, or when queryOne returns nothing
            // after exists succeeded.
            if(ecnBill == null) {
                this.getView().showErrorNotification(String.format
                    (ResManager.loadKDString("工序信息分录第“%1$s”行，工程变更单“%2$s”不存在。", "FMMProcessRountEditPlugin_5",
                        "mmc-fmm-formplugin", new Object[0]), rowIndex+1, ecnNo));
            }
        }
    }

    /**
     * A null formId opens nothing. The given values become custom parameters of the opened form.
     */
    private void showFormView(String pkId, String formId, String reload,
                              HashMap<String, Object> values, IFormView view, IFormPlugin plugin) {
        if (formId == null) {
            return;
        }
        Map<String, Object> para = new HashMap<>();
        para.put("formId", formId);
        para.put("pkId", pkId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        // The bill opens in a new main tab in VIEW status, so it is read-only.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParams(values);

        // The close callback targets the given plugin under the reload key; both callers pass the
        // form id as that key.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, reload);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);  // 其他单据详情页
    }

    /**
     * Locks are applied after every data bind, so rows loaded with a change number start disabled.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        lockProcessEntryRow();
    }

    /**
     * 锁定工序分录那些已存在工程变更单号行的成员字段
     */
    public void lockProcessEntryRow() {
        // Does nothing when isEcoRoute() returns true. It only ever disables fields and never
        // re-enables them.
        if (this.isEcoRoute()) {
            return;
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int count = model.getEntryRowCount("processentry1");
        if (count > 0) {
            // Collects the keys of grid field editors that have a bound property; editors without
            // a property are skipped.
            EntryGrid entryGrid = (EntryGrid) view.getControl("processentry1");
            List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
            Set<String> fields = new HashSet<>(64);
            if (fieldEdits != null) {
                for (int i = 0; i < fieldEdits.size(); i++) {
                    FieldEdit fieldEdit = fieldEdits.get(i);
                    String fieldKey = fieldEdit.getFieldKey();
                    IDataEntityProperty property = fieldEdit.getProperty();
                    if (property == null) {
                        continue;
                    }
                    fields.add(fieldKey);
                }
            }
            // Rows with an empty entryecnno3 are left as they are. Each other row has every
            // collected field disabled.
            for (int i = 0; i < count; i++) {
                String ecnNo = (String)model.getValue("entryecnno3", i);
                if( kd.bos.util.StringUtils.isEmpty(ecnNo) ) {// 工序分录工程变更单号为空
                    continue;
                }
                view.setEnable(Boolean.FALSE, i, fields.toArray(new String[0]));
            }
        }
    }

    /**
     * For donothing_delete on a route where isEcoRoute() is false, the operation is cancelled if
     * any selected display row has a change number. A tip naming the operation number is shown for
     * each such row.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        EntryGrid entryGrid = (EntryGrid) view.getControl("processentry1");
        switch (operateKey) {
            case "donothing_delete":
                if (isEcoRoute()) {
                    return;
                }
                if( entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length > 0 ) {
                    for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
                        String ecnNo = (String)model.getValue("entryecnno3", entryGrid.getSelectRows()[i]);
                        if( kd.bos.util.StringUtils.isEmpty(ecnNo) ) {// 工序分录工程变更单号为空
                            continue;
                        }
                        String opno = (String)model.getValue("operationno3", entryGrid.getSelectRows()[i]);
                        view.showTipNotification(String.format
                            (ResManager.loadKDString("您所选择的工序号为“%1$s”的工序分录已经存在工程变更单号，不允许删除。", "FMMProcessRountEditPlugin_2",
                                "mmc-fmm-formplugin", new Object[0]), opno));
                        // The loop goes on after cancelling, so several rows with change numbers
                        // give several tips.
                        args.setCancel(true);
                    }
                }
                break;
                default: break;
        }
    }


    /**
     * After the base handling, enablement is changed only for a route where isEcoRoute() is false,
     * with status A and not opened in VIEW mode. The tab's controls are enabled when entryecnno3
     * on rowIndex is empty and disabled otherwise.
     */
    @Override
    public void showPageTagDataExt(int rowIndex, String tabKey, IDataModel model, IFormView view) {
        super.showPageTagDataExt(rowIndex, tabKey, model, view);
        if (this.isEcoRoute()) {
            return;
        }
        Object bilstatus = model.getValue("status");
        if (!"A".equals(bilstatus))
            return;
        // In VIEW status the controls are left as the base class set them.
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        if( OperationStatus.VIEW.equals(opStatus) ) {
            return;
        }
        //工程变更单号
        String ecnNo = (String)model.getValue("entryecnno3", rowIndex);
        Boolean isEnable = true;
        if( !kd.bos.util.StringUtils.isEmpty(ecnNo)) {
            isEnable = false;
        }
        this.setEnableChildTag(isEnable, tabKey, model, view);
    }


    /**
     * detailpage toggles its ratio, quantity and unit fields and stops. schepage, activitypage and
     * outsourcingpage have no break, so each also toggles every later group: schepage toggles
     * schedule, activity, outsourcing and config rule controls. configrulepage toggles only its
     * own group, and any other tab key changes nothing.
     */
    public void setEnableChildTag(Boolean isEnable, String tabKey, IDataModel model, IFormView view){
        switch (tabKey) {
            case "detailpage":
                view.setEnable(isEnable, new String[]{"upperratio1"});
                view.setEnable(isEnable, new String[]{"floorratio1"});
                view.setEnable(isEnable, new String[]{"basebatchqty1"});
                view.setEnable(isEnable, new String[]{"headqty1"});
                view.setEnable(isEnable, new String[]{"operationqty1"});
                view.setEnable(isEnable, new String[]{"operationunit1"});
                break;
            case "schepage":
                view.setEnable(isEnable, new String[]{"advconbaritemap"});
                view.setEnable(isEnable, new String[]{"advconbaritemap1"});
                view.setEnable(isEnable, new String[]{"advconbaritemap2"});
                view.setEnable(isEnable, new String[]{"subentryentity"});
            case "activitypage":
                view.setEnable(isEnable, new String[]{"addnew_act"});
                view.setEnable(isEnable, new String[]{"delete_act"});
                view.setEnable(isEnable, new String[]{"moveentryup_act"});
                view.setEnable(isEnable, new String[]{"moveentrydown_act"});
                view.setEnable(isEnable, new String[]{"actentryentity"});
            case "outsourcingpage":
                view.setEnable(isEnable, new String[]{"purchaseorg5"});
                view.setEnable(isEnable, new String[]{"purchaser5"});
                view.setEnable(isEnable, new String[]{"supplier5"});
            case "configrulepage":
                view.setEnable(isEnable, new String[]{"addnew_act1"});
                view.setEnable(isEnable, new String[]{"delete_act1"});
                view.setEnable(isEnable, new String[]{"moveentryup_act1"});
                view.setEnable(isEnable, new String[]{"moveentrydown_act1"});
                view.setEnable(isEnable, new String[]{"confruleentryentity"});
                    break;
                default:
                    break;
            }
    }


}
