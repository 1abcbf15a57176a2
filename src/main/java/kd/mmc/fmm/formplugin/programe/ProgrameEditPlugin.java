/*
 * Drives the edit form of a production program whose header holds material, version, creating org,
 * production route (proroute) and BOM expand setting. The form has a process entry
 * ("entryentity"), a component entry ("groupentity") with nested stage-quantity rows
 * ("stageentity"), and an activity entry ("activeentity"). The overridden hooks read and write
 * only the shared data model and view, so every rule lives in which fields get locked, shown,
 * filtered or recomputed when a value changes. Changes that would wipe dependent rows first raise
 * a confirmation whose JSON callback id is handled in confirmCallBack, which either clears rows or
 * restores the old value. BOM loading fills component rows, and the assign and unassign dialogs
 * return JSON that splits component rows into per-process rows or merges them back, moving
 * numerator and fixed-scrap amounts between a row awaiting assignment and its assigned copies.
 */
package kd.mmc.fmm.formplugin.programe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.sbd.business.pdm.service.MFTBomValidateBusiness;
import kd.bd.sbd.utils.pdm.mftbom.ControlUtil;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.programe.ProcessNoBusiness;
import kd.mmc.fmm.business.programe.ProgramAutoAssignUtils;
import kd.mmc.fmm.business.programe.ProgramBusiness;
import kd.mmc.fmm.common.util.MMCUtils;
import kd.mmc.fmm.common.util.ProgrameVersionUtils;

/**
 * Acts as its own F7, hyperlink, data-model, row-click and tab listener, and registerListener
 * attaches this one instance to the controls. Each callback must therefore tell its source apart
 * by property name, entry key or tab key.
 */
public class ProgrameEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener, IDataModelListener, RowClickEventListener, TabSelectListener {

    private final static Log log = LogFactory.getLog(ProgrameEditPlugin.class);

    /**
     * Key of the process-entry toolbar that is visible only while the selected process row is
     * flagged as a stage; afterBindData and setActiveToolBarVisible both drive it through isStage.
     */
    private static final String ENTRY_ACTIVE_TOOLBAR = "advcontoolbarap2";


    /**
     * Each lookup field is registered only when its control exists on the form, but the two grids
     * and the tab control are used without a check, so those three must exist. All seven lookups
     * share one handler, beforeF7Select, which branches on the property name.
     */
    @Override
    public void registerListener(EventObject event) {
        //设置过滤
        BasedataEdit verEdit = (BasedataEdit) this.getControl("version");
        if (verEdit != null) {
            verEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit routeEdit = (BasedataEdit) this.getControl("proroute");
        if (routeEdit != null) {
            routeEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit groupMatEdit = (BasedataEdit) this.getControl("entrymaterial");
        if (groupMatEdit != null) {
            groupMatEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit groupVerEdit = (BasedataEdit) this.getControl("entryversion");
        if (groupVerEdit != null) {
            groupVerEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit prostageEdit = (BasedataEdit) this.getControl("prostatge");
        if (prostageEdit != null) {
            prostageEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit locationEdit = (BasedataEdit) this.getControl("entrylocation");
        if (locationEdit != null) {
            locationEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit outLocationEdit = (BasedataEdit) this.getControl("entryoutlocation");
        if (outLocationEdit != null) {
            outLocationEdit.addBeforeF7SelectListener(this);
        }

        // Both clicks arrive in click(): entryqtytype is forwarded to itemClick to refill its
        // combo list, and parentprocessno opens the parent-process picker.
        this.addClickListeners("entryqtytype");
        // Row clicks from both grids go to entryRowClick, which tells them apart by the grid's
        // entry key.
        AbstractGrid proGrid = this.getView().getControl("entryentity");
        proGrid.addRowClickListener(this);
        EntryGrid groupGrid = this.getView().getControl("groupentity");
        groupGrid.addRowClickListener(this);
        Tab GroupTab = this.getView().getControl("tabap");
        GroupTab.addTabSelectListener(this);
        this.addClickListeners("parentprocessno");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getModel();
    }

    /**
     * Runs after values are bound: first the version lock from the current org and material, then
     * the stage toolbar for the selected process row, then the per-row locks of the component
     * entry. Only loadGroupData can write a model value here, by clearing the aux property of rows
     * that have no material.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getModel();

        //设置版本是否必填
        setVersionLock(this.getCreateOrg(), this.getMaterial());

        //隐藏激活序
        int rowIndex = getSelectRowIndex();
        getView().setVisible(isStage(rowIndex), ENTRY_ACTIVE_TOOLBAR);

        this.loadGroupData();

    }

    /**
     * 激活序工具栏是否可见
     */
    public void setActiveToolBarVisible(int rowIndex) {
        // Shares isStage with afterBindData, so a negative index hides the toolbar.
        getView().setVisible(isStage(rowIndex), ENTRY_ACTIVE_TOOLBAR);
    }

    /**
     * A negative index means no row and is answered as not a stage; otherwise the isstage flag of
     * that process row decides.
     */
    public boolean isStage(int rowIndex) {
        if (rowIndex >= 0) {
            DynamicObject proEntryObj = getModel().getEntryRowEntity("entryentity", rowIndex);
            return proEntryObj.getBoolean("isstage");
        }
        return false;
    }

    /**
     * Only the first element of the grid's selection array is used. An empty selection gives -1,
     * which every caller treats as no row.
     */
    public int getSelectRowIndex() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        return selectRows.length > 0 ? selectRows[0] : -1;
    }

    /**
     * Recomputes cell editability for every component row from that row's own data. It is rerun on
     * bind and whenever the component tab is selected, so it has to stay a function of row values
     * alone. Most branches only disable cells; the jump-level checkbox and the quantity-type cell
     * are switched both ways, and the aux-property cell is set through setEntryAuxp.
     */
    public void loadGroupData() {
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
        for (int i = 0; i < groupEntryCol.size(); i++) {
            DynamicObject groupEntryObj = groupEntryCol.get(i);
            String createType = groupEntryObj.getString("createtype");
            String proEntryId = groupEntryObj.getString("proentryid");
            String prodtype = groupEntryObj.getString("prodtype");
            String proentryId = groupEntryObj.getString("proentryid");
            boolean isJumpLevel = groupEntryObj.getBoolean("entryisjumplevel");
            // createtype "B" and "C" are the values insertGroupEntryData writes for rows from a
            // head BOM load and a jump-level load, so the type, material and unit of loaded rows
            // stay fixed.
            if ("B".equals(createType) || "C".equals(createType)) {
                fv.setEnable(false, i, "prodtype");
                fv.setEnable(false, i, "entrymaterial");
                fv.setEnable(false, i, "entryunit");
            }
            //设置货主
            if ("bos_org".equals(groupEntryObj.getString("entryownertype"))) {
                fv.setEnable(false, i, "entryowner");
            }
            //设置用量字段锁定
            if (proEntryId != null && !"".equals(proEntryId)) {
                fv.setEnable(false, i, "entryqtydenominator");
                fv.setEnable(false, i, "entryqtynumerator");
                fv.setEnable(false, i, "fixscrap");
            }
            // The prodtype branch of propertyChanged applies the same prodtype rules live, so a
            // reloaded form shows the same locks as one just edited.
            if ("C".equals(prodtype)) {//虚拟组件
                fv.setEnable(false, i, "entrymaterial");
                fv.setEnable(false, i, "entryversion");
                fv.setEnable(false, i, "entryauxproperty");
            } else if ("A".equals(prodtype)) {// 自制
                fv.setEnable(false, i, "entryunit");
            }
            //工序组件设置为不能编辑
            if (proentryId != null && !"".equals(proentryId)) {
                fv.setEnable(false, i, "entrydesc");
                fv.setEnable(false, i, "entryversion");
                fv.setEnable(false, i, "entryvaliddate");
                fv.setEnable(false, i, "entryinvaliddate");
                fv.setEnable(false, i, "scraprate");
            }
            // Jump-level state is settled before the quantity type because both depend on
            // proentryid, and the quantity type also depends on the jump flag itself.
            setJumpLevelEnable(groupEntryObj, i);
            //设置用量类型是否锁定
            if ((proentryId != null && !"".equals(proentryId)) || isJumpLevel) {
                fv.setEnable(false, i, "entryqtytype");
            } else {
                fv.setEnable(true, i, "entryqtytype");
            }
            //设置组件辅助属性是否锁定，必填
            DynamicObject entryMatObj = groupEntryObj.getDynamicObject("entrymaterial");
            DynamicObject childBom = groupEntryObj.getDynamicObject("childbom");
            DynamicObject createOrgObj = (DynamicObject) this.getModel().getValue("createorg");
            if (childBom != null) {
                createOrgObj = childBom.getDynamicObject("createorg");
            }
            setEntryAuxp(entryMatObj, createOrgObj, false, i);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent e) {
        super.beforeClick(e);
    }

    /**
     * Refills the quantity-type combo from ProgramBusiness.getComboItems according to the
     * jump-level flag of the current component row. click() also calls it with a synthetic event
     * when the quantity-type cell is clicked, so the choices match the row being edited.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ProgramBusiness business = new ProgramBusiness();
        IDataModel dm = this.getModel();
        if ("entryqtytype".equals(itemKey)) {
            int index = dm.getEntryCurrentRowIndex("groupentity");
            DynamicObject entryObj = dm.getEntryRowEntity("groupentity", index);
            boolean isJump = entryObj.getBoolean("entryisjumplevel");
            ComboEdit edit = (ComboEdit) this.getControl("entryqtytype");
            List<ComboItem> list = business.getComboItems(isJump);
            edit.setComboItems(list);
        }
    }

    /**
     * A component-row click updates the stage page and the quantity-type choices for that row. A
     * process-row click only updates the stage toolbar, and because the op type is "entryRowClick"
     * it never raises the clear-activities confirmation.
     */
    @Override
    public void entryRowClick(RowClickEvent e) {
        EntryGrid entryGrid = (EntryGrid) e.getSource();
        String entryName = entryGrid.getEntryKey();
        int index = e.getRow();
        IDataModel dm = this.getModel();
        ProgramBusiness business = new ProgramBusiness();
        if ("groupentity".equals(entryName)) {
            isShowStageEntry(index, "entryRowClick");
            DynamicObject entryObj = dm.getEntryRowEntity("groupentity", index);
            // isShowStageEntry already hides the stage page for a missing row; this guard stops
            // the combo refresh from reading a null row.
            if (entryObj == null) {
                return;
            }
            boolean isJump = entryObj.getBoolean("entryisjumplevel");
            ComboEdit edit = (ComboEdit) this.getControl("entryqtytype");
            List<ComboItem> list = business.getComboItems(isJump);
            edit.setComboItems(list);
        }
        if ("entryentity".equals(entryName)) {
            isActiveAddDataEnable(index, "entryRowClick");
        }

    }

    /**
     * Drops stage rows of a source component row once nothing is left to assign
     * (assignstagenumerator at or below zero) and the row is not itself a copy (stagesourceid
     * empty or "0"). Rows are gathered first and removed afterwards, so the collection is not
     * changed while it is iterated. dealStageRow calls this after moving amounts out: a stage with
     * 5 left that has just given away 5 is removed.
     */
    private void removeAssignedStageEntry(DynamicObject entryObj) {
        if (entryObj == null) {
            return;
        }
        DynamicObjectCollection stageEntryCol = entryObj.getDynamicObjectCollection("stageentity");
        DynamicObjectCollection col = new DynamicObjectCollection();
        for (DynamicObject stageObj : stageEntryCol) {
            BigDecimal assignQty = stageObj.getBigDecimal("assignstagenumerator");
            String sourceId = stageObj.getString("stagesourceid");
            if (assignQty.compareTo(BigDecimal.ZERO) <= 0 && (sourceId == null || "".equals(sourceId) || "0".equals(sourceId))) {
                col.add(stageObj);
            }
        }
        stageEntryCol.removeAll(col);
        // Removing from the collection only changes the entity objects, so the model cache and the
        // stage grid are updated to make the form show and save the removal.
        getModel().updateEntryCache(stageEntryCol);
        getModel().updateCache();
        getView().updateView("stageentity");
    }

    /**
     * A negative index only hides the toolbar. For a real row the toolbar follows the stage flag,
     * and only a property change that turned the stage off asks whether to clear activity rows.
     * confirmCallBack deletes the activity entry on Yes and sets isstage back to true on No.
     */
    private void isActiveAddDataEnable(int index, String opType) {
        if (index >= 0) {
            DynamicObject proEntryObj = getModel().getEntryRowEntity("entryentity", index);
            boolean isStage = proEntryObj.getBoolean("isstage");
            setActiveToolBarVisible(index);
            if (!isStage && "propertyChange".equals(opType)) {
                JSONObject json = new JSONObject();
                json.put("callBackId", "del_active");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(json.toJSONString(), this);
                this.getView().showConfirm(ResManager.loadKDString("关闭阶段将清空对应工序活动明细数据，请确认是否继续。", "ProgrameEditPlugin_8", "mmc-fmm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            }
        } else {
            setActiveToolBarVisible(index);
        }
    }

    /**
     * The stage page shows only for quantity type "C", which the confirmation in the entryqtytype
     * branch treats as the stepped type. On an assigned row (non-empty proentryid) the stage grid
     * is read-only and its toolbar hidden, because stage amounts there are maintained by
     * assignment. The jump-level checkbox is recomputed on every call as well.
     */
    private void isShowStageEntry(int index, String opType) {
        IDataModel dm = this.getModel();
        IFormView fv = this.getView();
        DynamicObject groupObj = dm.getEntryRowEntity("groupentity", index);
        if (groupObj == null) {
            fv.setVisible(false, "groustageppage");
            return;
        }
        setJumpLevelEnable(groupObj, index);
        String entryqtytype = groupObj.getString("entryqtytype");
        String proEntryId = groupObj.getString("proentryid");
        if ("C".equals(entryqtytype)) {
            fv.setVisible(true, "groustageppage");
            if (proEntryId != null && !"".equals(proEntryId)) {
                fv.setEnable(false, "stageentity");
                fv.setVisible(false, "advcontoolbarap11");
            } else {
                fv.setEnable(true, "stageentity");
                fv.setVisible(true, "advcontoolbarap11");
            }
        } else {
            fv.setVisible(false, "groustageppage");
        }
    }

    /**
     * The checkbox is locked when the material attribute is one of the two listed codes, when
     * prodtype is "C", when the quantity type is "C", or when the row is assigned to a process. It
     * is unlocked in every other case, so calling this after any of those fields changes keeps it
     * current.
     */
    private void setJumpLevelEnable(DynamicObject groupEntryObj, int index) {
        IFormView fv = this.getView();
        String prodtype = groupEntryObj.getString("prodtype");
        String entryMatAttr = groupEntryObj.getString("entrymaterialattr");
        String entryQtyType = groupEntryObj.getString("entryqtytype");
        String proentryId = groupEntryObj.getString("proentryid");
        if ("10020".equals(entryMatAttr) || "10040".equals(entryMatAttr) || "C".equals(prodtype) || "C".equals(entryQtyType) || (proentryId != null && !"".equals(proentryId))) {
            fv.setEnable(false, index, "entryisjumplevel");
        } else {
            fv.setEnable(true, index, "entryisjumplevel");
        }
    }

    /**
     * Each branch builds filters for one lookup. They are appended to the list's existing QFilters
     * only when at least one was built, so the proroute branch, which only renames the caption,
     * and the early returns leave the lookup unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataModel dm = this.getModel();
        String proName = e.getProperty().getName();
        ListShowParameter showParams = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter listFilterParams = showParams.getListFilterParameter();
        List<QFilter> qFilterList = new ArrayList<>(16);
        ProgramBusiness business = new ProgramBusiness();
        // Versions are limited to the header material and to type "C", which the inline comment
        // calls the standard version; with no material chosen the lookup opens unfiltered.
        if ("version".equals(proName)) {
            DynamicObject matObj = (DynamicObject) dm.getValue("material");
            if (matObj == null) {
                return;
            }
            long matId = matObj.getLong("id");
            QFilter filter = new QFilter("material", "=", matId);
            filter.and(new QFilter("type", "=", "C"));//类型为标准版
            qFilterList.add(filter);
        } else if ("proroute".equals(proName)) {
            showParams.setCaption(ResManager.loadKDString("生产线定义", "ProgrameEditPlugin_27", "mmc-fmm-formplugin", new Object[0]));
        } else if ("entrymaterial".equals(proName)) {
            int index = dm.getEntryCurrentRowIndex("groupentity");
            DynamicObject groupEntryObj = dm.getEntryRowEntity("groupentity", index);
            DynamicObjectCollection groupEntryCol = this.getModel().getEntryEntity("groupentity");
            DynamicObject matObj = (DynamicObject) dm.getValue("material");
            if (matObj == null) {
                return;
            }
            long matId = matObj.getLong("id");
            Set<Long> matSet = new HashSet<>(64);
            matSet.add(matId);
            String prodType = groupEntryObj.getString("prodtype");
            if ("D".equals(prodType)) {
                Set<Long> unionMatSet = business.getEntryUnionMat(groupEntryCol);
                matSet.addAll(unionMatSet);
            } else if ("A".equals(prodType) || "B".equals(prodType)) {//自制或者购入品
                Set<Long> stuffMatSet = business.getEntryStuffMat(groupEntryCol);
                matSet.addAll(stuffMatSet);
            }
            QFilter filter = new QFilter("id", "not in", matSet);
            qFilterList.add(filter);
        } else if ("entryversion".equals(proName)) {
            int index = dm.getEntryCurrentRowIndex("groupentity");
            DynamicObject groupEntryObj = dm.getEntryRowEntity("groupentity", index);
            DynamicObject entryMat = groupEntryObj.getDynamicObject("entrymaterial");
            if (entryMat == null) {
                return;
            }
            long entryMatId = entryMat.getLong("id");
            QFilter filter = new QFilter("material", "=", entryMatId);
            qFilterList.add(filter);
        } else if ("prostatge".equals(proName)) {
            DynamicObject routeObj = (DynamicObject) dm.getValue("proroute");
            DynamicObject orgObj = (DynamicObject) dm.getValue("createorg");
            long routeId = routeObj == null ? 0 : routeObj.getLong("id");
            DynamicObjectCollection proRouteProcessCol = business.getProRouteProcess(routeId, orgObj);
            Set<Long> proNoIdSet = new HashSet<>(proRouteProcessCol.size());
            for (DynamicObject proRouteProcess : proRouteProcessCol) {
                long proNoId = proRouteProcess.getLong("proNum");
                if (proNoId == 0) {
                    continue;
                }
                proNoIdSet.add(proNoId);
            }
            QFilter filter = new QFilter("id", "in", proNoIdSet);
            qFilterList.add(filter);
        } else if ("entryoutlocation".equals(proName) || "entrylocation".equals(proName)) {
            String wareHouseKey = "entryoutwarehouse";
            if ("entrylocation".equals(proName)) {
                wareHouseKey = "entrywarehouse";
            }
            List<Long> locationPKList = new ArrayList<>(16);

            int rowIndex = dm.getEntryCurrentRowIndex("groupentity");

            DynamicObject entryWarehouseDO = MMCUtils.getDataModelDynamicObjectData(dm, wareHouseKey, rowIndex);
            if (null != entryWarehouseDO) {
                StringBuilder sb = new StringBuilder();
                sb.setLength(0);
                sb.append("masterid");
                sb.append(", number");
                sb.append(", name");
                sb.append(", entryentity");
                sb.append(", entryentity.seq");
                sb.append(", entryentity.location");
                sb.append(", entryentity.location.masterid");
                sb.append(", entryentity.location.number");
                sb.append(", entryentity.location.name");

                // loadSingle receives the field list built above, so only the master id, number,
                // name and location rows of bd_warehouse are read.
                DynamicObject warehouseDO = BusinessDataServiceHelper.loadSingle(entryWarehouseDO.getPkValue(), "bd_warehouse", sb.toString());

                DynamicObjectCollection warehouseEntryDOC = (null == warehouseDO) ? null : warehouseDO.getDynamicObjectCollection("entryentity");
                if (null != warehouseEntryDOC) {
                    int warehouseEntryDOCSize = (null == warehouseEntryDOC) ? 0 : warehouseEntryDOC.size();
                    for (int index = 0; index < warehouseEntryDOCSize; index++) {
                        DynamicObject warehouseEntryDO = warehouseEntryDOC.get(index);
                        if (null != warehouseEntryDO) {
                            DynamicObject locationDO = MMCUtils.getDynamicObjectDynamicObjectData(warehouseEntryDO, "location");
                            if (null != locationDO) {
                                locationPKList.add((Long) (locationDO.getPkValue()));
                            }
                        }
                    }
                }
            }

            // With no warehouse, or a warehouse without location rows, the filter "id is null" is
            // used instead of an empty in-list. No saved location with a primary key satisfies it,
            // so the lookup shows nothing rather than every location.
            if (MMCUtils.isEmptyList(locationPKList)) {
                qFilterList.add(new QFilter("id", "is null", null));
            } else {
                qFilterList.add(new QFilter("id", "in", locationPKList));
            }
        }
        // The filters are added to the QFilter list the show parameter already carries, and the
        // parameter is put back on the event so the list form opens with them.
        if (!MMCUtils.isEmptyList(qFilterList)) {
            listFilterParams.getQFilters().addAll(qFilterList);
            if (listFilterParams != null) {
                showParams.setListFilterParameter(listFilterParams);
            }
            e.setFormShowParameter(showParams);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Copying drops every component row, then gives every copied process row a fresh ORM id,
     * generated in one batch of entryCol.size() ids and assigned by position. Deleting the
     * component rows first also removes assigned rows whose proentryid pointed to the source
     * bill's process ids.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.getModel().deleteEntryData("groupentity");//删除复制的用量信息
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
        ORM orm = ORM.create();
        long[] proEntryIds = orm.genLongIds(entryCol.getDynamicObjectType(), entryCol.size());
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            entryObj.set("id", proEntryIds[i]);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {

    }

    /**
     * A change set can carry several rows, for example from a paste or batch fill; each change is
     * handled separately with its own row index, old value and new value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeDatas = e.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            Object oldVal = changeData.getOldValue();
            Object newVal = changeData.getNewValue();
            int index = changeData.getRowIndex();
            this.propertyChanged(propertyName, oldVal, newVal, index);
        }
    }

    /**
     * Dispatches on the changed property name: header fields ignore the row index, entry fields
     * use it. Several branches write other fields through the model, and those ordinary model
     * writes can reach this dispatcher again. That is why some branches guard on null or compare
     * old and new values before acting.
     */
    private void propertyChanged(String propertyName, Object oldVal, Object newVal, int index) {
        IDataModel dm = this.getView().getModel();
        IFormView fv = this.getView();
        ProgramBusiness business = new ProgramBusiness();
        // When the material or the org requires versions, a version is created or fetched and set;
        // otherwise the version is cleared. Base unit is set before the unit sync below, which
        // reads baseunit. Replacing an existing material asks before clearing component rows and
        // passes the new base unit id for the process rows; the very first material writes the
        // unit to the process rows at once.
        if ("material".equals(propertyName)) {
            DynamicObject matObj = (DynamicObject) newVal;
            DynamicObject oldMatObj = (DynamicObject) oldVal;
            DynamicObject orgObj = (DynamicObject) dm.getValue("createorg");

            if (setHeadVersionEditInput(orgObj, matObj)) {
                autoSetHeadVersionValue();
            } else {
                setHeadVersionValue(null);
            }

            this.setVersionLock(orgObj, matObj);

            this.setBaseUnit(matObj);
            this.setAuxp(matObj, orgObj, true);
            this.setYieldrate(matObj, orgObj);
            if (oldMatObj != null) {
                isDeleteGroupEntry("matChange", "material", oldVal, newVal, ResManager.loadKDString("产品编码", "ProgrameEditPlugin_14", "mmc-fmm-formplugin", new Object[0]));
            }
            if (oldMatObj == null) {//第一次设置产品信息时，需要同步更新基本信息
                Object unitObj = dm.getValue("baseunit");
                syncProEntryUnit(unitObj);
            }
        } else if ("version".equals(propertyName)) {
            // Every version change asks before clearing component rows. A null old version is sent
            // as id 0, which restores the field to empty on No.
            isDeleteGroupEntry("verChange", "version", oldVal, newVal, ResManager.loadKDString("版本", "ProgrameEditPlugin_15", "mmc-fmm-formplugin", new Object[0]));
        } else if ("createorg".equals(propertyName)) {
            DynamicObject orgObj = (DynamicObject) newVal;
            DynamicObject matObj = this.getMaterial();
            setVersionLock(orgObj, matObj);
        } else if ("expandconfig".equals(propertyName)) {
            DynamicObject oldObj = (DynamicObject) oldVal;
            if (oldObj != null) {
                isDeleteGroupEntry("expandChange", "expandconfig", oldVal, newVal, ResManager.loadKDString("BOM展开定义", "ProgrameEditPlugin_16", "mmc-fmm-formplugin", new Object[0]));
            }
        } else if ("proroute".equals(propertyName)) {
            DynamicObject oldObj = (DynamicObject) oldVal;
            DynamicObject newObj = (DynamicObject) newVal;
            if (oldObj != null) {
                isDeleteGroupEntry("proRouteChange", "proroute", oldVal, newObj, ResManager.loadKDString("生产线", "ProgrameEditPlugin_20", "mmc-fmm-formplugin", new Object[0]));
            } else {
                long newId = newObj == null ? 0 : newObj.getLong("id");
                this.addProEntry(newId);
            }

        } else if ("processno".equals(propertyName)) {
            if (newVal == null) {
                return;
            }
            DynamicObject proRouteObj = (DynamicObject) dm.getValue("proroute");
            if (proRouteObj == null) {
                dm.setValue("processno", null, index);
                updateParentProcessNo(oldVal, null);
                this.getView().showTipNotification(ResManager.loadKDString("请填写生产线。", "ProgrameEditPlugin_5", "mmc-fmm-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection entryCol = dm.getEntryEntity("entryentity");
            ProcessNoBusiness proBusines = new ProcessNoBusiness();
            String errorMsg = proBusines.proNoRepeatVal(entryCol);
            if (errorMsg != null && !"".equals(errorMsg)) {
                this.getView().showTipNotification(errorMsg);
                dm.setValue("processno", oldVal, index);
                return;
            }
            //更新上一父工序
            updateParentProcessNo(oldVal, newVal);
            business.syncProStage(fv, dm, "entryprono", newVal, index);
        } else if ("prostatge".equals(propertyName)) {

            DynamicObject proStageObj = (DynamicObject) newVal;
            DynamicObject createOrg = (DynamicObject) dm.getValue("createorg");
            DynamicObject proRoute = (DynamicObject) dm.getValue("proroute");
            if (proStageObj != null) {
                String proName = proStageObj.getString("name");
                dm.setValue("prostatgedesc", proName, index);
            } else {
                dm.setValue("prostatgedesc", null, index);
            }
            DynamicObject proRouteProcess = business.getProRouteProcess(createOrg, proRoute, proStageObj);
            if (proRouteProcess != null) {
                dm.setValue("isstage", proRouteProcess.get("stage"), index);
                dm.setValue("milestone", proRouteProcess.get("milestone"), index);
            } else {
                dm.setValue("isstage", false, index);
                dm.setValue("milestone", false, index);
            }
            business.syncProStage(fv, dm, "prodstage", proStageObj, index);
        } else if ("prostatgedesc".equals(propertyName)) {
            String prodStageDesc = (String) newVal;
            business.syncProStage(fv, dm, "groupstatgedesc", prodStageDesc, index);
        } else if ("workcenter".equals(propertyName)) {
            // 工作中心变更无需处理
        } else if ("validate".equals(propertyName) || "invalidate".equals(propertyName)) {
            Date validate = (Date) dm.getValue("validate");
            Date invalidate = (Date) dm.getValue("invalidate");
            ProgramBusiness proBusiness = new ProgramBusiness();
            boolean flag = proBusiness.validateVal(validate, invalidate);
            if (!flag) {
                this.getView().showTipNotification(ResManager.loadKDString("生效时间必须大于失效时间。", "ProgrameEditPlugin_6", "mmc-fmm-formplugin", new Object[0]));
                dm.setValue(propertyName, oldVal, index);
                return;
            }
            DynamicObjectCollection entryCol = dm.getEntryEntity("entryentity");
            ProcessNoBusiness proBusines = new ProcessNoBusiness();
            String errorMsg = proBusines.proNoRepeatVal(entryCol);
            if (errorMsg != null && !"".equals(errorMsg)) {
                this.getView().showTipNotification(errorMsg);
            }
        } else if ("isstage".equals(propertyName)) {
            isActiveAddDataEnable(index, "propertyChange");
            String parentProcessNo = "";
            if ((boolean) newVal) {
                //查找上一非阶段工序
                parentProcessNo = getParentProcessNo(index);
            }
            dm.setValue("parentprocessno", parentProcessNo, index);
            boolean isStage = (boolean) newVal;
            business.syncProStage(fv, dm, "stage", isStage, index);
        } else if ("activenum".equals(propertyName)) {
            DynamicObject activeObj = (DynamicObject) newVal;
            if (activeObj != null) {
                DynamicObject unitObj = activeObj.getDynamicObject("unit");
                dm.setValue("activeunit", unitObj, index);
            }
        } else if ("entrymaterial".equals(propertyName)) {
            DynamicObject entryMatObj = (DynamicObject) newVal;
            DynamicObject createOrgObj = (DynamicObject) dm.getValue("createorg");
            DynamicObject enrtyUnitObj = entryMatObj == null ? null : entryMatObj.getDynamicObject("baseunit");
            dm.setValue("entryunit", enrtyUnitObj, index);
            String matName = entryMatObj == null ? null : entryMatObj.getString("name");
            dm.setValue("entrydesc", matName, index);
            boolean isVerEnable = this.isVersionEnable(entryMatObj);
            if (isVerEnable) {
                fv.setEnable(true, index, "entryversion");
            } else {
                fv.setEnable(false, index, "entryversion");
            }
            if(newVal != null) {
                BigDecimal wastagerate = setScraprateformMaterialPlan(dm, fv, index);
                dm.setValue("scraprate", wastagerate, index);
            }
            business.setMatInfo(fv, dm, entryMatObj, index);
            this.setEntryAuxp(entryMatObj, createOrgObj, true, index);
            fv.updateView();// 更新启用规则
        } else if ("prodtype".equals(propertyName)) {
            String prodType = (String) newVal;
            if ("C".equals(prodType)) {
                dm.setValue("investproduct", "B", index);
                dm.setValue("entrymaterial", null);
                fv.setEnable(false, index, "entrymaterial");
                fv.setEnable(false, index, "entryauxproperty");
                fv.setEnable(false, index, "entryversion");
                fv.setEnable(true, index, "entryunit");
                fv.setEnable(false, index, "entryisjumplevel");
            } else {
                fv.setEnable(true, index, "entrymaterial");
                fv.setEnable(true, index, "entryauxproperty");
                fv.setEnable(true, index, "entryversion");
                fv.setEnable(false, index, "entryunit");
                fv.setEnable(true, index, "entryisjumplevel");
                dm.setValue("investproduct", "B", index);
                if ("D".equals(prodType)) {
                    dm.setValue("investproduct", "A", index);
                    fv.setEnable(false, index, "entryunit");
                }
            }
        } else if ("entryqtytype".equals(propertyName)) {
            String entryQtyType = (String) newVal;
            String oldQtyType = (String) oldVal;
            if (!"C".equals(entryQtyType) && "C".equals(oldQtyType)) {//阶梯用量切换为非阶梯用量
                JSONObject json = new JSONObject();
                json.put("callBackId", "qtyType");
                json.put("oldVal", oldVal);
                json.put("newVal", newVal);
                json.put("field", "entryqtytype");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(json.toJSONString(), this);
                this.getView().showConfirm(ResManager.loadKDString("修改后的“用量类型”非阶梯用量，将删除阶梯信息，请确认是否修改。", "ProgrameEditPlugin_25", "mmc-fmm-formplugin",
                        new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else {
                isShowStageEntry(index, "propertyChange");
            }
            fv.updateView("stageentity");
        } else if ("entryoutwarehouse".equals(propertyName)) {
            dm.setValue("entryoutlocation", null);
        } else if ("entrywarehouse".equals(propertyName)) {
            dm.setValue("entrylocation", null);
        } else if ("entryisjumplevel".equals(propertyName)) {
            boolean isJump = (boolean) newVal;
            if (!isJump) {
                JSONObject json = new JSONObject();
                json.put("callBackId", "jumpLevelChange");
                json.put("oldVal", oldVal);
                json.put("newVal", newVal);
                json.put("field", "entryisjumplevel");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(json.toJSONString(), this);
                this.getView().showConfirm(ResManager.loadKDString("修改跳层，将清空加载的组件信息, 确认是否切换。", "ProgrameEditPlugin_22", "mmc-fmm-formplugin",
                        new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            }
        } else if ("entryqtynumerator".equals(propertyName)) {
            BigDecimal entryqtynumerator = (BigDecimal) newVal;
            if (business.isQtyEnableChange(fv, dm, index)) {
                business.syncEntryQty(fv, dm, propertyName, entryqtynumerator, index);
            } else {
                dm.setValue(propertyName, oldVal, index);
                fv.showTipNotification(ResManager.loadKDString("“标准用量：分子”/“标准用量：分母”大于该组件所有已分配分录的“分配用量：分子”/“分配用量：分母”的值之和，不允许修改。", "ProgrameEditPlugin_18", "mmc-fmm-formplugin", new Object[0]));
            }
        } else if ("entryqtydenominator".equals(propertyName)) {
            BigDecimal entryqtydenominator = (BigDecimal) newVal;
            if (business.isQtyEnableChange(fv, dm, index)) {
                business.syncEntryQty(fv, dm, propertyName, entryqtydenominator, index);
            } else {
                dm.setValue(propertyName, oldVal, index);
                fv.showTipNotification(ResManager.loadKDString("“标准用量：分子”/“标准用量：分母”大于该组件所有已分配分录的“分配用量：分子”/“分配用量：分母”的值之和，不允许修改。", "ProgrameEditPlugin_18", "mmc-fmm-formplugin", new Object[0]));
            }
            fv.updateView();
        } else if ("scraprate".equals(propertyName)) {//组件损耗率
            BigDecimal scraprate = (BigDecimal) newVal;
            business.syncEntryQty(fv, dm, propertyName, scraprate, index);//同步所有阶段用量
        } else if ("fixscrap".equals(propertyName)) {//组件固定损耗率
            BigDecimal fixscrap = (BigDecimal) newVal;
            business.syncEntryQty(fv, dm, propertyName, fixscrap, index);//同步所有阶段用量
        } else if ("entryownertype".equals(propertyName)) {
            entryOwnerTypeChange(oldVal, newVal, index);
        } else if ("stagenumerator".equals(propertyName)) {
            BigDecimal oldQty = oldVal == null ? BigDecimal.ZERO : (BigDecimal) oldVal;
            business.syncStageEntryQty(fv, dm, index, oldQty);
            business.syncAssinedStageEntryQty(fv, dm, index);
        } else if ("stagedenominator".equals(propertyName)) {
            BigDecimal oldQty = oldVal == null ? BigDecimal.ZERO : (BigDecimal) oldVal;
            business.syncStageEntryQty(fv, dm, index, oldQty);
            business.syncAssinedStageEntryQty(fv, dm, index);
        } else if ("stagefixscrap".equals(propertyName)) {
            BigDecimal oldQty = oldVal == null ? BigDecimal.ZERO : (BigDecimal) oldVal;
            business.syncStageEntryQty(fv, dm, index, oldQty);
            business.syncAssinedStageEntryQty(fv, dm, index);
        } else if ("stagescraprate".equals(propertyName)) {
            business.syncAssinedStageEntryQty(fv, dm, index);
        } else if ("batchstartqty".equals(propertyName)) {
            business.syncAssinedStageEntryQty(fv, dm, index);
        } else if ("batchendqty".equals(propertyName)) {
            business.syncAssinedStageEntryQty(fv, dm, index);
        } else if ("isstagefix".equals(propertyName)) {
            business.syncAssinedStageEntryQty(fv, dm, index);
        }
    }

    /**
     * Checks run before the framework operation, and a cancel stops it. del_stage deletes its rows
     * itself and always cancels the framework step; del_group does the same whenever it has rows
     * to delete.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String opKey = operate.getOperateKey();
        IFormView fv = this.getView();
        IDataModel dm = this.getView().getModel();
        ProgramBusiness business = new ProgramBusiness();
        // A missing material and a repeated process number each cancel adding a process row, each
        // with its own tip.
        if ("add_pro".equals(opKey)) {
            Object matObj = dm.getValue("material");
            if (matObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写产品编码。", "ProgrameEditPlugin_21", "mmc-fmm-formplugin", new Object[0]));
                e.setCancel(true);
            }
            DynamicObjectCollection entryCol = dm.getEntryEntity("entryentity");
            ProcessNoBusiness proBusines = new ProcessNoBusiness();
            String errorMsg = proBusines.proNoRepeatVal(entryCol);
            if (errorMsg != null && !"".equals(errorMsg)) {
                e.setCancel(true);
                this.getView().showTipNotification(errorMsg);
            }
        } else if ("del_pro".equals(opKey)) {
            String errorMsg = isDeleteProEntryEable();
            if (errorMsg != null && !"".equals(errorMsg)) {
                e.setCancel(true);
                this.getView().showTipNotification(errorMsg);
                return;
            }
            EntryGrid proGrid = (EntryGrid) this.getView().getControl("entryentity");
            int[] rowIndex = proGrid.getSelectRows();
            Set<String> delOpSet = new HashSet<>(16);
            DynamicObjectCollection proEntryCol = dm.getEntryEntity("entryentity");
            for (int index : rowIndex) {
                DynamicObject selectedObj = proEntryCol.get(index);
                delOpSet.add(selectedObj.getString("processno"));
            }
            if (!delOpSet.isEmpty()) {
                for (int i = 0; i < proEntryCol.size(); i++) {
                    DynamicObject selectedObj = proEntryCol.get(i);
                    String parentProcessNo = selectedObj.getString("parentprocessno");
                    if (parentProcessNo != null && !"".equals(parentProcessNo)) {
                        if (delOpSet.contains(parentProcessNo)) {
                            dm.setValue("parentprocessno", "", i);
                        }
                    }
                }
            }
        } else if ("loadbom".equals(opKey)) {
            DynamicObject matObj = (DynamicObject) dm.getValue("material");
            DynamicObject expandconfigObj = (DynamicObject) dm.getValue("expandconfig");
            if (matObj == null || expandconfigObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写物料编码和BOM展开设置。", "ProgrameEditPlugin_0", "mmc-fmm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        } else if ("del_group".equals(opKey)) {
            String indexStr = isEnableDelete();
            if (indexStr != null && !"".equals(indexStr)) {
                String msg = String.format(ResManager.loadKDString("第\"%1$s\"行为分配数据，不能删除。", "ProgrameEditPlugin_17", "mmc-fmm-formplugin", new Object[0]), indexStr);
                this.getView().showTipNotification(msg);
                e.setCancel(true);
                return;
            }
            indexStr = getLoadGroup();
            if (indexStr != null && !"".equals(indexStr)) {
                String msg = String.format(ResManager.loadKDString("第\"%1$s\"行为BOM加载数据，不能删除。", "ProgrameEditPlugin_23", "mmc-fmm-formplugin", new Object[0]), indexStr);
                this.getView().showTipNotification(msg);
                e.setCancel(true);
                return;
            }
            DynamicObjectCollection groupEntryCol = this.getModel().getEntryEntity("groupentity");
            Set<Integer> indexSet = new HashSet<>(groupEntryCol.size());
            Set<String> jumpLevelGroupIdSet = this.getJumpLevelGroupIds();
            indexSet = business.getJumpChildGroupindex(groupEntryCol, jumpLevelGroupIdSet, indexSet);

            Set<Integer> assignDataSet = deleteAssignEntryData();
            indexSet.addAll(assignDataSet);
            EntryGrid entryGrid = (EntryGrid) fv.getControl("groupentity");
            int[] selectedRows = entryGrid.getSelectRows();
            for (int selectIndex : selectedRows) {
                indexSet.add(selectIndex);
            }
            Integer[] retArray = indexSet.toArray(new Integer[indexSet.size()]);
            int[] indexArray = Arrays.stream(retArray).mapToInt(Integer::valueOf).toArray();
            if (indexArray.length > 0) {
                e.setCancel(true);
                dm.deleteEntryRows("groupentity", indexArray);
            }
        } else if ("submit".equals(opKey)) {
            // 提交前，校验自动分配设置相关数据。
            IDataModel model = this.getModel();
            String msg = ProgramAutoAssignUtils.checkAutoAssignBySubmit(model.getEntryEntity("groupentity"));
            // 提示确定继续
            if (!StringUtils.isEmpty(msg)) {
                FormOperate source = (FormOperate) e.getSource();
                RefObject<String> afterConfirm = new RefObject<>();
                if (!source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                    ConfirmCallBackListener listener = new ConfirmCallBackListener(opKey + "_checkassigndata",
                            this);
                    getView().showConfirm(msg, MessageBoxOptions.YesNo, listener);
                    e.setCancel(true);
                    return;
                }
            }
        } else if ("save".equals(opKey)) {
            DynamicObject model = this.getModel().getDataEntity();
            DynamicObjectCollection proentitys = model.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection groupentitys = model.getDynamicObjectCollection("groupentity");
            int a = proentitys.size();
            int b = groupentitys.size();
        } else if ("del_stage".equals(opKey)) {//删除阶梯用量
            EntryGrid entryGrid = (EntryGrid) fv.getControl("stageentity");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryCol = dm.getEntryEntity("stageentity");
            for (int i = 0; i < selectRows.length; i++) {
                int index = selectRows[i];
                DynamicObject entryObj = entryCol.get(index);
                business.deleteRelationStage(dm, entryObj);
            }
            e.setCancel(true);
            dm.deleteEntryRows("stageentity", selectRows);
            fv.updateView();
        } else if ("pro_assign".equals(opKey)) {
            DynamicObjectCollection entryCol = this.getModel().getEntryEntity("groupentity");
            for (int i = 0; i < entryCol.size(); i++) {
                DynamicObject groupObj = entryCol.get(i);
                String msg = business.stageEntryVal(groupObj);
                if (msg != null && !"".equals(msg)) {
                    this.getView().showTipNotification(msg);
                    e.setCancel(true);
                    return;
                }
            }

        } else if ("pro_unassign".equals(opKey)) {
            DynamicObjectCollection entryCol = this.getModel().getEntryEntity("groupentity");
            for (int i = 0; i < entryCol.size(); i++) {
                DynamicObject groupObj = entryCol.get(i);
                String msg = business.stageEntryVal(groupObj);
                if (msg != null && !"".equals(msg)) {
                    this.getView().showTipNotification(msg);
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 是否删除工序记录校验
     *
     * @return 不为空字符串 不能删除
     */
    private String isDeleteProEntryEable() {
        // Returns the message for the first selected process row whose id ProgramBusiness reports
        // as assigned, with a 1-based row number. An empty string means all selected rows may be
        // deleted.
        String retMsg = "";
        IDataModel dm = this.getModel();
        ProgramBusiness business = new ProgramBusiness();
        Set<Long> proIdSet = business.getAssignPro(dm);
        EntryGrid proGrid = (EntryGrid) this.getView().getControl("entryentity");
        int[] rowIndex = proGrid.getSelectRows();
        DynamicObjectCollection proEntryCol = dm.getEntryEntity("entryentity");
        for (int index : rowIndex) {
            DynamicObject selectedObj = proEntryCol.get(index);
            long proEntryId = selectedObj.getLong("id");
            if (proIdSet.contains(proEntryId)) {
                retMsg = String.format(ResManager.loadKDString("第\"%1$s\"行工序已经被分配，不能删除。", "ProgrameEditPlugin_9", "mmc-fmm-formplugin", new Object[0]), index + 1);
                break;
            }
        }
        return retMsg;
    }

    /**
     * Builds a comma list of 1-based row numbers for selected assigned rows (non-empty proentryid)
     * whose assignnumerator is zero or less: selected indexes 1 and 4 give "2,5". Returns an empty
     * string when none match. The order follows the selection array.
     */
    private String isEnableDelete() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("groupentity");
        DynamicObjectCollection groupEntryCol = this.getModel().getEntryEntity("groupentity");
        int[] selectRows = entryGrid.getSelectRows();
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < selectRows.length; i++) {
            int index = selectRows[i];
            DynamicObject entryObj = groupEntryCol.get(index);
            BigDecimal assignnumerator = entryObj.getBigDecimal("assignnumerator");
            String proEntryId = entryObj.getString("proentryid");
            if (proEntryId != null && !"".equals(proEntryId)) {
                if (assignnumerator.compareTo(BigDecimal.ZERO) <= 0) {
                    if ("".equals(msg.toString())) {
                        msg.append(index + 1);
                    } else {
                        msg.append(",");
                        msg.append(index + 1);
                    }
                }
            }
        }
        return msg.toString();
    }

    /**
     * Collects the row id, not cgroupid, of each selected row flagged as jump level;
     * getJumpChildGroupindex uses these ids to find the child rows deleted with them.
     */
    private Set<String> getJumpLevelGroupIds() {
        DynamicObjectCollection groupEntryCol = this.getModel().getEntryEntity("groupentity");
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("groupentity");
        int[] selectRows = entryGrid.getSelectRows();
        Set<String> groupEntryIdSet = new HashSet<>(groupEntryCol.size());
        for (int i = 0; i < selectRows.length; i++) {
            int index = selectRows[i];
            DynamicObject entryObj = groupEntryCol.get(index);
            boolean isJump = entryObj.getBoolean("entryisjumplevel");
            String groupEntryId = entryObj.getString("id");

            if (isJump) {
                groupEntryIdSet.add(groupEntryId);
            }
        }
        return groupEntryIdSet;
    }

    /**
     * Lists the 1-based numbers of selected rows whose createtype is anything but "A": rows a BOM
     * load wrote as "B" or "C", and rows with no create type.
     */
    private String getLoadGroup() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("groupentity");
        DynamicObjectCollection groupEntryCol = this.getModel().getEntryEntity("groupentity");
        int[] selectRows = entryGrid.getSelectRows();
        StringBuilder indexStr = new StringBuilder();
        for (int i = 0; i < selectRows.length; i++) {
            int index = selectRows[i];
            DynamicObject entryObj = groupEntryCol.get(index);
            String createType = entryObj.getString("createtype");
            if (!"A".equals(createType)) {
                if ("".equals(indexStr.toString())) {
                    indexStr.append(index + 1);
                } else {
                    indexStr.append(",");
                    indexStr.append(index + 1);
                }
            }
        }
        return indexStr.toString();
    }


    /**
     * loadbom picks its source from the selection: no selected component row loads the header
     * material's BOM, one row loads that row's child BOM, and more than one only shows a tip.
     * pro_assign and pro_unassign pack the current rows into JSON for their dialogs. A successful
     * submit refreshes the bill.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String opKey = operate.getOperateKey();
        this.getView().getModel();
        if ("loadbom".equals(opKey)) {
            IFormView fv = this.getView();
            EntryGrid groupGrid = (EntryGrid) fv.getControl("groupentity");
            int[] selectRow = groupGrid.getSelectRows();
            if (selectRow.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选中一行数据进行加载。", "ProgrameEditPlugin_11", "mmc-fmm-formplugin", new Object[0]));
                return;
            } else if (selectRow.length < 1) {
                this.loadHeadBom();
            } else {
                this.loadChildBom();
            }

        } else if ("pro_assign".equals(opKey)) {
            JSONArray proArray = this.getSelectedProEntry();
            JSONArray groupArray = this.getSelectedGroupEntry();
            JSONObject obj = new JSONObject();
            obj.put("proArray", proArray);
            obj.put("groupArray", groupArray);
            showConfigSetForm(obj, opKey, "fmm_programassign");
        } else if ("pro_unassign".equals(opKey)) {
            JSONArray groupArray = this.getAssignGroupEntry();
            JSONObject obj = new JSONObject();
            obj.put("groupArray", groupArray);
            showConfigSetForm(obj, opKey, "fmm_programunassign");
        } else if ("submit".equals(opKey) && e.getOperationResult().isSuccess()) {
            // 提交成功，重新加载单据
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * The dialog opens modal at 90% of width and height in view status and receives the JSON under
     * the custom parameter "data". It closes back with the op key as action id, which is how
     * closedCallBack routes the result.
     */
    private void showConfigSetForm(JSONObject obj, String opType, String formId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(formId);
        baseShowParameter.setCustomParam("data", obj);
        baseShowParameter.setShowTitle(true);
        if ("pro_unassign".equals(opType)) {
            baseShowParameter.setCaption(ResManager.loadKDString("取消分配", "ProgrameEditPlugin_2", "mmc-pdm-formplugin", new Object[0]));
        } else {
            baseShowParameter.setCaption(ResManager.loadKDString("工序分配", "ProgrameEditPlugin_3", "mmc-pdm-formplugin", new Object[0]));
        }
        OperationStatus operationStatus = OperationStatus.VIEW;
        baseShowParameter.setStatus(operationStatus);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, opType);
        baseShowParameter.setCloseCallBack(closeCallBack);

        StyleCss css = new StyleCss();
        css.setWidth("90%");
        css.setHeight("90%");
        baseShowParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Closing a dialog without return data leaves the form unchanged. The assign dialog returns a
     * JSON array string, and the unassign dialog a JSON object holding "dataArray". The
     * parent-process picker returns a process number, which is written to the first selected
     * process row.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("pro_assign".equals(actionId)) {
            Object obj = evt.getReturnData();
            if (obj == null) {
                return;
            }
            JSONArray dataArray = JSONObject.parseArray(obj.toString());
            this.loadAssignData(dataArray);
        } else if ("pro_unassign".equals(actionId)) {
            Object obj = evt.getReturnData();
            if (obj == null) {
                return;
            }
            JSONObject dataObj = JSONObject.parseObject(obj.toString());
            this.loadUnAssignData(dataObj);
        } else if ("parentProcessno".equals(actionId)) {
            String returnData = (String) evt.getReturnData();
            EntryGrid entryentity = (EntryGrid)getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            getModel().setValue("parentprocessno",returnData,selectRows[0]);
        }
    }

    /**
     * For each returned item, groupseq is the 1-based seq of the source row. The amount goes to an
     * existing assigned row of the same assignment or to a newly appended copy, stage amounts
     * follow, and the source's remaining numerator and fixed scrap shrink. New rows are appended
     * at the end and removals are deferred, so groupseq-1 keeps pointing at the source. Example:
     * 10 remaining with 4 assigned leaves 6; a later 6 empties it, and the row is dropped if its
     * stages are fully assigned too.
     */
    private void loadAssignData(JSONArray dataArray) {
        if (dataArray == null || dataArray.isEmpty()) {
            return;
        }
        ProgramBusiness business = new ProgramBusiness();
        Set<Integer> removeSet = new HashSet<>(64);
        for (int i = 0; i < dataArray.size(); i++) {
            DynamicObjectCollection groupCol = this.getModel().getEntryEntity("groupentity");
            int index = groupCol.size();
            JSONObject dataObj = (JSONObject) dataArray.get(i);
            int groupseq = dataObj.getInteger("groupseq");//源头
            BigDecimal qtynumerator = dataObj.getBigDecimal("qtynumerator");
            BigDecimal assignfixscrap = dataObj.getBigDecimal("assignfixscrap");
            String groupId = dataObj.getString("groupId");
            DynamicObject groupObj = groupCol.get(groupseq - 1);
            // A positive result is treated as a 1-based position, since updateGroupRow reads
            // index-1.
            int sameAssignIndex = business.getSameAssign(dataObj, groupId, groupCol);
            DynamicObject assignGroupObj = null;
            if (sameAssignIndex > 0) {
                assignGroupObj = updateGroupRow(groupCol, sameAssignIndex, qtynumerator, assignfixscrap);
            } else {
                assignGroupObj = addAssignGroupRow(dataObj, groupObj, qtynumerator, assignfixscrap, index, groupId);
                // The collection is fetched again after appending, so the source row is taken from
                // the model's current entry data.
                groupCol = this.getModel().getEntryEntity("groupentity");
                groupObj = groupCol.get(groupseq - 1);
            }
            dealStageRow(dataObj, groupObj, assignGroupObj, business);//阶梯信息处理
            this.getModel().updateEntryCache(groupCol);
            BigDecimal assignnumerator = groupObj.getBigDecimal("assignnumerator");
            assignnumerator = assignnumerator.subtract(qtynumerator);
            boolean isAllStageEntryAssigned = business.isAllStageEntryAssigned(groupObj, "assignstagenumerator");
            // The source row is removed only when its remaining numerator is used up and every
            // stage row reports assigned. Otherwise it keeps the new remainder and records the
            // groupid that links it to its assigned rows.
            if (isAllStageEntryAssigned && assignnumerator.compareTo(BigDecimal.ZERO) <= 0) {
                removeSet.add(groupseq - 1);
            } else {
                this.getModel().setValue("assignnumerator", assignnumerator, groupseq - 1);
                this.getModel().setValue("groupid", groupId, groupseq - 1);
            }
            BigDecimal tobeassignrate = groupObj.getBigDecimal("tobeassignrate");
            // The fixed scrap still to be assigned drops by what went to the process, so 0.5 minus
            // 0.2 leaves 0.3. It is written even when the row is queued for removal.
            tobeassignrate = tobeassignrate.subtract(assignfixscrap);
            this.getModel().setValue("tobeassignrate", tobeassignrate, groupseq - 1);
        }
        int[] deleteArray = new int[removeSet.size()];
        int i = 0;
        for (int remIndex : removeSet) {
            deleteArray[i] = remIndex;
            i++;
        }
        this.getModel().deleteEntryRows("groupentity", deleteArray);//删除分配完成的组件分录
        this.getModel().updateCache();
        getView().updateView();
    }

    /**
     * Appends one row at the given index and copies every property of the source row except seq,
     * id and the stage rows. It then overrides the process-specific fields from the dialog item:
     * stage, description, process entry id, process number, the assigned numerator and fixed
     * scrap, and zero remaining. Writing proentryid is what later marks the row as assigned.
     * Returns null without a source row or item.
     */
    private DynamicObject addAssignGroupRow(JSONObject dataObj, DynamicObject groupObj, BigDecimal qtynumerator, BigDecimal assignfixscrap, int index, String groupId) {
        if (groupObj == null || dataObj == null) {
            return null;
        }
        long prostatgeId = dataObj.getLong("prostatgeId");
        boolean isStage = dataObj.getBoolean("isstage");
        long proEntryId = dataObj.getLong("id");
        String proNo = dataObj.getString("processno");
        IDataModel dm = this.getModel();
        int[] row = dm.appendEntryRow("groupentity", index, 1);
        int currentIndex = row[0];
        DataEntityPropertyCollection groupProperties = groupObj.getDataEntityType().getProperties();
        // Init mode keeps these writes from raising property-change handling, so copying
        // entrymaterial, for instance, does not reset unit, scrap rate or aux property through the
        // entrymaterial branch.
        dm.beginInit();
        for (IDataEntityProperty property : groupProperties) {
            String fieldName = property.getName();
            if ("prodstage".equals(fieldName) || "prodstage_id".equals(fieldName)) {
                dm.setValue(fieldName, prostatgeId, currentIndex);
            } else if ("groupstatgedesc".equals(fieldName)) {
                dm.setValue(fieldName, dataObj.getString("prostatgedesc"), currentIndex);
            } else if ("assignnumerator".equals(fieldName) || "tobeassignrate".equals(fieldName)) {
                dm.setValue(fieldName, BigDecimal.ZERO, currentIndex);
            } else if ("qtynumerator".equals(fieldName)) {
                dm.setValue(fieldName, qtynumerator, currentIndex);
            } else if ("assignrate".equals(fieldName)) {
                dm.setValue(fieldName, assignfixscrap, currentIndex);
            } else if ("groupid".equals(fieldName)) {
                dm.setValue(fieldName, groupId, currentIndex);
            } else if ("stage".equals(fieldName)) {
                dm.setValue(fieldName, isStage, currentIndex);
            } else if ("proentryid".equals(fieldName)) {
                dm.setValue(fieldName, proEntryId, currentIndex);
            } else if ("entryprono".equals(fieldName)) {
                dm.setValue(fieldName, proNo, currentIndex);
            } else if ("seq".equals(fieldName) || "id".equals(fieldName) || "stageentity".equals(fieldName)) {
                // 序号、主键和阶梯分录不复制
            } else {
                dm.setValue(fieldName, groupObj.get(fieldName), currentIndex);
            }
        }
        dm.endInit();
        return dm.getEntryRowEntity("groupentity", currentIndex);
    }

    /**
     * For each stage item, the copy on the assigned row is found by stagesourceid and the original
     * on the source row by id. The original's remaining numerator and fixed scrap are reduced, so
     * 8 remaining minus 3 leaves 5, and the copy gains 3 or is created with 3. Originals left
     * empty are then removed from the source row.
     */
    private void dealStageRow(JSONObject groupData, DynamicObject groupObj, DynamicObject assignGroupObj, ProgramBusiness business) {
        if (groupData == null || groupData.isEmpty() || groupObj == null) {
            return;
        }
        JSONArray stageArray = groupData.getJSONArray("stageEntry");
        if (stageArray == null || stageArray.isEmpty()) {
            return;
        }
        for (int i = 0; i < stageArray.size(); i++) {
            JSONObject dataObj = (JSONObject) stageArray.get(i);
            String stageIdStr = dataObj.getString("stageEntryId");
            BigDecimal assignQty = dataObj.getBigDecimal("assignQty");
            BigDecimal assignFixRate = dataObj.getBigDecimal("assignFixRate");

            DynamicObject stageEntryObj = business.getStageEntryObj(assignGroupObj, stageIdStr, "stagesourceid");
            DynamicObject stageEntry = business.getStageEntryObj(groupObj, stageIdStr, "id");
            BigDecimal stagenumerator = stageEntry.getBigDecimal("assignstagenumerator");
            stagenumerator = stagenumerator.subtract(assignQty);
            stageEntry.set("assignstagenumerator", stagenumerator);

            BigDecimal stagefixscrap = stageEntry.getBigDecimal("assginstagefixscrap");
            stagefixscrap = stagefixscrap.subtract(assignFixRate);
            stageEntry.set("assginstagefixscrap", stagefixscrap);
            DynamicObjectCollection stageEntryCol = assignGroupObj.getDynamicObjectCollection("stageentity");
            if (stageEntryObj != null) {
                updateAssignedStageRow(stageEntryObj, assignQty, assignFixRate);
            } else {
                addAssignedStageRow(stageEntryCol, stageEntry, assignQty, assignFixRate);
            }
        }
        removeAssignedStageEntry(groupObj);
    }

    /**
     * The new copy gets its own ORM id, the assigned amounts, zero remaining, and a stagesourceid
     * pointing at the original, which is how later assignments and unassignments find it. seq is
     * left to the collection, and every other value is copied from the original.
     */
    private void addAssignedStageRow(DynamicObjectCollection stageEntryCol, DynamicObject stageEntry, BigDecimal assignQty, BigDecimal assignFixRate) {
        if (stageEntryCol == null) {
            return;
        }
        DynamicObject stageObj = stageEntryCol.addNew();
        DataEntityPropertyCollection groupProperties = stageEntry.getDataEntityType().getProperties();
        ORM orm = ORM.create();
        long stageEntryId = orm.genLongId(stageEntryCol.getDynamicObjectType());
        for (IDataEntityProperty property : groupProperties) {
            String fieldName = property.getName();
            if ("seq".equals(fieldName)) {
                continue;
            }
            if ("id".equals(fieldName)) {
                stageObj.set(fieldName, stageEntryId);
                continue;
            }
            if ("assignedstagenumerator".equals(fieldName)) {
                stageObj.set(fieldName, assignQty);
                continue;
            }
            if ("assginedstagefixscrap".equals(fieldName)) {
                stageObj.set(fieldName, assignFixRate);
                continue;
            }
            if ("assignstagenumerator".equals(fieldName) || "assginstagefixscrap".equals(fieldName)) {
                stageObj.set(fieldName, BigDecimal.ZERO);
                continue;
            }
            if ("stagesourceid".equals(fieldName)) {
                stageObj.set(fieldName, stageEntry.getString("id"));
                continue;
            }
            stageObj.set(fieldName, stageEntry.get(fieldName));
        }
    }

    /**
     * Adds a further assignment onto an existing stage copy: 3 already assigned plus 2 gives 5.
     */
    private void updateAssignedStageRow(DynamicObject stageEntryObj, BigDecimal assignQty, BigDecimal assignFixRate) {
        BigDecimal assignedstagenumerator = stageEntryObj.getBigDecimal("assignedstagenumerator");
        assignedstagenumerator = assignedstagenumerator.add(assignQty);
        stageEntryObj.set("assignedstagenumerator", assignedstagenumerator);

        BigDecimal assginedstagefixscrap = stageEntryObj.getBigDecimal("assginedstagefixscrap");
        assginedstagefixscrap = assginedstagefixscrap.add(assignFixRate);
        stageEntryObj.set("assginedstagefixscrap", assginedstagefixscrap);
    }

    /**
     * index is 1-based, like getSameAssign's result. The assigned numerator and assigned fixed
     * scrap grow by the new amounts: 4 plus 2 gives 6.
     */
    private DynamicObject updateGroupRow(DynamicObjectCollection groupCol, int index, BigDecimal qtynumerator, BigDecimal assignfixscrap) {
        if (groupCol == null || groupCol.isEmpty()) {
            return null;
        }
        DynamicObject entryObj = groupCol.get(index - 1);
        BigDecimal entryqtynumerator = entryObj.getBigDecimal("qtynumerator");
        entryqtynumerator = entryqtynumerator.add(qtynumerator);
        entryObj.set("qtynumerator", entryqtynumerator);
        BigDecimal assignrate = entryObj.getBigDecimal("assignrate");
        assignrate = assignrate.add(assignfixscrap);
        entryObj.set("assignrate", assignrate);
        return entryObj;
    }

    /**
     * Reverses an assignment. groupseq is the 1-based seq of the assigned row, whose numerator and
     * assigned fixed scrap shrink by the returned amounts. The amount goes back to the row still
     * awaiting assignment for the same groupid, or to a newly appended copy. An assigned row is
     * deleted once its numerator is zero or less and all its stage copies are cleared, as when 4
     * assigned minus 4 returned leaves 0.
     */
    private void loadUnAssignData(JSONObject jsonObj) {
        JSONArray dataArray = jsonObj.getJSONArray("dataArray");
        if (dataArray == null || dataArray.isEmpty()) {
            return;
        }
        ProgramBusiness business = new ProgramBusiness();
        Set<Integer> removeSet = new HashSet<>(128);
        for (int i = 0; i < dataArray.size(); i++) {
            DynamicObjectCollection groupCol = this.getModel().getEntryEntity("groupentity");

            // Rows added in this pass are appended at the current end, so the positions of rows
            // already read stay valid.
            int unAssginIndex = groupCol.size();
            JSONObject dataObj = (JSONObject) dataArray.get(i);
            int groupseq = dataObj.getInteger("groupseq");
            BigDecimal qtynumerator = dataObj.getBigDecimal("qtynumerator");
            BigDecimal assignfixscrap = dataObj.getBigDecimal("assignfixscrap");
            String groupId = dataObj.getString("groupId");
            DynamicObject groupObj = groupCol.get(groupseq - 1);
            BigDecimal entryqtynumerator = groupObj.getBigDecimal("qtynumerator");
            entryqtynumerator = entryqtynumerator.subtract(qtynumerator);
            groupObj.set("qtynumerator", entryqtynumerator);

            BigDecimal assignrate = groupObj.getBigDecimal("assignrate");
            assignrate = assignrate.subtract(assignfixscrap);
            groupObj.set("assignrate", assignrate);

            // A non-negative index is used directly as a 0-based position, unlike the 1-based
            // result of getSameAssign in loadAssignData.
            int index = business.getToBeAssignedGroup(groupCol, groupId);
            DynamicObject toBeAssignGroupObj = null;
            if (index >= 0) {
                toBeAssignGroupObj = groupCol.get(index);
                BigDecimal assignnumerator = toBeAssignGroupObj.getBigDecimal("assignnumerator");
                assignnumerator = assignnumerator.add(qtynumerator);
                toBeAssignGroupObj.set("assignnumerator", assignnumerator);

                BigDecimal tobeassignrate = toBeAssignGroupObj.getBigDecimal("tobeassignrate");
                tobeassignrate = tobeassignrate.add(assignfixscrap);
                toBeAssignGroupObj.set("tobeassignrate", tobeassignrate);
            } else {
                toBeAssignGroupObj = addUnAssignGroupRow(groupObj, unAssginIndex, qtynumerator, assignfixscrap);
                groupCol = this.getModel().getEntryEntity("groupentity");
                groupObj = groupCol.get(groupseq - 1);
            }
            dealUnAssignStageRow(dataObj, groupObj, toBeAssignGroupObj, business);
            boolean isAllStageEntryAssigned = business.isAllStageEntryAssigned(groupObj, "assignedstagenumerator");
            // Uses the numerator computed before any re-fetch, which is the value already written
            // on the assigned row.
            if (isAllStageEntryAssigned && entryqtynumerator.compareTo(BigDecimal.ZERO) <= 0) {
                removeSet.add(groupseq - 1);
            }
        }
        Integer[] retArray = removeSet.toArray(new Integer[removeSet.size()]);
        int[] retIntArray = Arrays.stream(retArray).mapToInt(Integer::valueOf).toArray();
        this.getModel().deleteEntryRows("groupentity",retIntArray);//删除分配完成的组件分录
        this.getModel().updateCache();
        getView().updateView();
    }

    /**
     * Rebuilds a row awaiting assignment from an assigned row. Process stage, process number,
     * description and proentryid are cleared, so loadGroupData and the assignment collectors treat
     * the row as unassigned. The returned numerator becomes its remaining amount, its assigned
     * numerator is zero, and the fixed scrap goes back to tobeassignrate. All other properties
     * except seq, id and stage rows are copied in init mode.
     */
    private DynamicObject addUnAssignGroupRow(DynamicObject unAssignGroupObj, int index, BigDecimal qtynumerator, BigDecimal assignfixscrap) {
        IDataModel dm = this.getModel();
        int[] row = dm.appendEntryRow("groupentity", index, 1);
        int currentIndex = row[0];
        DataEntityPropertyCollection groupProperties = unAssignGroupObj.getDataEntityType().getProperties();
        dm.beginInit();
        for (IDataEntityProperty property : groupProperties) {
            String fieldName = property.getName();
            if ("prodstage".equals(fieldName) || "prodstage_id".equals(fieldName) || "entryprono".equals(fieldName)) {
                dm.setValue(fieldName, null, currentIndex);
            } else if ("groupstatgedesc".equals(fieldName)) {
                dm.setValue(fieldName, null, currentIndex);
            } else if ("proentryid".equals(fieldName)) {
                dm.setValue(fieldName, null, currentIndex);
            } else if ("assignnumerator".equals(fieldName)) {
                dm.setValue(fieldName, qtynumerator, currentIndex);
            } else if ("qtynumerator".equals(fieldName)) {
                dm.setValue(fieldName, BigDecimal.ZERO, currentIndex);
            } else if ("tobeassignrate".equals(fieldName)) {
                dm.setValue(fieldName, assignfixscrap, currentIndex);
            } else if ("stage".equals(fieldName)) {
                dm.setValue(fieldName, false, currentIndex);
            } else if ("seq".equals(fieldName) || "id".equals(fieldName) || "stageentity".equals(fieldName)) {
                // 序号、主键和阶梯分录不复制
            } else {
                dm.setValue(fieldName, unAssignGroupObj.get(fieldName), currentIndex);
            }
        }
        dm.endInit();
        return dm.getEntryRowEntity("groupentity", currentIndex);
    }

    /**
     * assigenGroupObj is the assigned row losing amounts, and sourceGroupObj is the row awaiting
     * assignment that receives them. Each stage copy's assigned numerator and fixed scrap shrink.
     * The original is then found through the copy's stagesourceid, and it either gains the amounts
     * back or is recreated when removeAssignedStageEntry removed it earlier.
     */
    private void dealUnAssignStageRow(JSONObject groupData, DynamicObject assigenGroupObj, DynamicObject sourceGroupObj, ProgramBusiness business) {
        if (groupData == null || groupData.isEmpty() || assigenGroupObj == null) {
            return;
        }
        JSONArray stageArray = groupData.getJSONArray("stageEntry");
        if (stageArray == null || stageArray.isEmpty()) {
            return;
        }
        for (int i = 0; i < stageArray.size(); i++) {
            JSONObject dataObj = (JSONObject) stageArray.get(i);
            String stageIdStr = dataObj.getString("stageEntryId");
            BigDecimal assignQty = dataObj.getBigDecimal("assignQty");
            BigDecimal assignFixRate = dataObj.getBigDecimal("assignFixRate");
            DynamicObject stageEntry = business.getStageEntryObj(assigenGroupObj, stageIdStr, "id");
            BigDecimal stagenumerator = stageEntry.getBigDecimal("assignedstagenumerator");
            stagenumerator = stagenumerator.subtract(assignQty);
            stageEntry.set("assignedstagenumerator", stagenumerator);

            BigDecimal stagefixscrap = stageEntry.getBigDecimal("assginedstagefixscrap");
            stagefixscrap = stagefixscrap.subtract(assignFixRate);
            stageEntry.set("assginedstagefixscrap", stagefixscrap);

            String srouceId = stageEntry.getString("stagesourceid");
            DynamicObject sourceStageEntryObj = business.getStageEntryObj(sourceGroupObj, srouceId, "id");

            if (sourceStageEntryObj != null) {
                updateUnAssignedStageRow(sourceStageEntryObj, assignQty, assignFixRate);
            } else {
                addUnAssignedStageRow(sourceGroupObj, stageEntry, assignQty, assignFixRate);
            }
        }
    }

    /**
     * The first parameter is a component row whose stage collection receives the rebuilt original.
     * The new row takes the original's id back from stagesourceid, so later copies still point at
     * it. It holds the returned amounts as remaining, zero assigned and an empty stagesourceid.
     * With no source id nothing is added.
     */
    private void addUnAssignedStageRow(DynamicObject sourceStageEntryObj, DynamicObject stageEntry, BigDecimal assignQty, BigDecimal assignFixRate) {
        String sourceId = stageEntry.getString("stagesourceid");
        if (sourceId == null || "".equals(sourceId)) {
            return;
        }
        DynamicObjectCollection stageEntryCol = sourceStageEntryObj.getDynamicObjectCollection("stageentity");
        DynamicObject stageObj = stageEntryCol.addNew();
        DataEntityPropertyCollection groupProperties = stageEntry.getDataEntityType().getProperties();
        for (IDataEntityProperty property : groupProperties) {
            String fieldName = property.getName();
            if ("seq".equals(fieldName)) {
                continue;
            }
            if ("id".equals(fieldName)) {
                stageObj.set(fieldName, Long.valueOf(sourceId));
                continue;
            }
            if ("assignstagenumerator".equals(fieldName)) {
                stageObj.set(fieldName, assignQty);
                continue;
            }
            if ("assginstagefixscrap".equals(fieldName)) {
                stageObj.set(fieldName, assignFixRate);
                continue;
            }
            if ("assignedstagenumerator".equals(fieldName) || "assginedstagefixscrap".equals(fieldName)) {
                stageObj.set(fieldName, BigDecimal.ZERO);
                continue;
            }
            if ("stagesourceid".equals(fieldName)) {
                stageObj.set(fieldName, "");
                continue;
            }
            stageObj.set(fieldName, stageEntry.get(fieldName));
        }
    }

    /**
     * Puts the returned amounts back into the original's remaining fields: 5 remaining plus 3
     * returned gives 8.
     */
    private void updateUnAssignedStageRow(DynamicObject sourceStageEntryObj, BigDecimal assignQty, BigDecimal assignFixRate) {
        BigDecimal assignedstagenumerator = sourceStageEntryObj.getBigDecimal("assignstagenumerator");
        assignedstagenumerator = assignedstagenumerator.add(assignQty);
        sourceStageEntryObj.set("assignstagenumerator", assignedstagenumerator);
        BigDecimal assginedstagefixscrap = sourceStageEntryObj.getBigDecimal("assginstagefixscrap");
        assginedstagefixscrap = assginedstagefixscrap.add(assignFixRate);
        sourceStageEntryObj.set("assginstagefixscrap", assginedstagefixscrap);
    }

    /**
     * Collects every process row that has both a stage description and a process number, whatever
     * the grid selection; a row missing either is never offered for assignment.
     */
    private JSONArray getSelectedProEntry() {
        JSONArray retArray = new JSONArray();
        IDataModel dm = this.getModel();
        DynamicObjectCollection entryCol = dm.getEntryEntity("entryentity");
        for (int i = 0; i < entryCol.size(); i++) {
            JSONObject obj = new JSONObject();
            DynamicObject entryObj = entryCol.get(i);
            String prostatgedesc = entryObj.getString("prostatgedesc");
            String processno = entryObj.getString("processno");
            if (prostatgedesc == null || "".equals(prostatgedesc)) {
                continue;
            }
            if (processno == null || "".equals(processno)) {
                continue;
            }
            DynamicObject proStageObj = entryObj.getDynamicObject("prostatge");
            obj.put("id", entryObj.getLong("id"));
            obj.put("processno", entryObj.getInt("processno"));
            obj.put("prostatge", proStageObj == null ? null : proStageObj.getLong("id"));
            obj.put("prostatgedesc", entryObj.getString("prostatgedesc"));
            obj.put("isstage", entryObj.getBoolean("isstage"));
            retArray.add(obj);
        }
        return retArray;
    }

    /**
     * Sends every component row whose remaining numerator is above zero or that has a stage not
     * yet fully assigned. Each item carries ids instead of objects so it survives JSON
     * serialization, plus its stage rows filtered for assignment.
     */
    private JSONArray getSelectedGroupEntry() {
        JSONArray retArray = new JSONArray();
        IDataModel dm = this.getModel();
        ProgramBusiness business = new ProgramBusiness();
        DynamicObjectCollection entryCol = dm.getEntryEntity("groupentity");
        for (int i = 0; i < entryCol.size(); i++) {
            JSONObject obj = new JSONObject();
            DynamicObject entryObj = entryCol.get(i);
            BigDecimal assignnumerator = entryObj.getBigDecimal("assignnumerator");
            boolean isAllStageEntryAssigned = business.isAllStageEntryAssigned(entryObj, "assignstagenumerator");
            if (!isAllStageEntryAssigned || assignnumerator.compareTo(BigDecimal.ZERO) > 0) {
                DynamicObject matObj = entryObj.getDynamicObject("entrymaterial");
                DynamicObject verObj = entryObj.getDynamicObject("entryversion");
                DynamicObject auxpObj = entryObj.getDynamicObject("entryauxproperty");
                DynamicObject unitObj = entryObj.getDynamicObject("entryunit");

                obj.put("id", entryObj.getLong("id"));
                obj.put("seq", entryObj.getInt("seq"));
                obj.put("prodtype", entryObj.getString("prodtype"));
                obj.put("entrymaterial", matObj == null ? null : matObj.getLong("id"));
                obj.put("entrydesc", entryObj.getString("entrydesc"));
                obj.put("entryunit", unitObj == null ? null : unitObj.getLong("id"));
                obj.put("entryversion", verObj == null ? null : verObj.getLong("id"));
                obj.put("entryauxproperty", auxpObj == null ? null : auxpObj.getLong("id"));
                obj.put("entryqtytype", entryObj.getString("entryqtytype"));
                obj.put("assignnumerator", entryObj.getBigDecimal("assignnumerator"));
                obj.put("assigndenominator", entryObj.getBigDecimal("assigndenominator"));
                obj.put("entryisjumplevel", entryObj.getBoolean("entryisjumplevel"));
                obj.put("groupid", entryObj.getString("groupid"));
                obj.put("tobeassignrate", entryObj.getBigDecimal("tobeassignrate"));
                obj.put("sourceid", entryObj.getString("sourceid"));
                obj.put("pgroupid", entryObj.getString("pgroupid"));
                obj.put("cgroupid", entryObj.getString("cgroupid"));
                //设置阶梯用量
                setAssignedStageEntryData(entryObj, obj, "pro_assign");
                retArray.add(obj);
            }
        }
        return retArray;
    }

    /**
     * Stage rows are filtered by op type. pro_assign keeps only rows with something left to assign
     * (assignstagenumerator above zero), pro_unassign keeps only rows with something assigned, and
     * any other op type keeps them all. The array is stored under "stageentity" even when it is
     * empty.
     */
    private void setAssignedStageEntryData(DynamicObject entryObj, JSONObject obj, String opType) {
        if (entryObj == null || obj == null) {
            return;
        }
        JSONArray stageArray = new JSONArray();
        DynamicObjectCollection stageEntryCol = entryObj.getDynamicObjectCollection("stageentity");
        for (int i = 0; i < stageEntryCol.size(); i++) {
            JSONObject stageObj = new JSONObject();
            DynamicObject stageEntryObj = stageEntryCol.get(i);
            BigDecimal assignQty = stageEntryObj.getBigDecimal("assignstagenumerator");//标准用量：分子
            BigDecimal unAssignQty = stageEntryObj.getBigDecimal("assignedstagenumerator");//已分配用量：分子
            if ((assignQty.compareTo(BigDecimal.ZERO) <= 0) && "pro_assign".equals(opType)) {
                continue;
            }
            if (unAssignQty.compareTo(BigDecimal.ZERO) <= 0 && "pro_unassign".equals(opType)) {
                continue;
            }
            stageObj.put("batchstartqty", stageEntryObj.getBigDecimal("batchstartqty"));
            stageObj.put("batchendqty", stageEntryObj.getBigDecimal("batchendqty"));
            stageObj.put("isstagefix", stageEntryObj.getBoolean("isstagefix"));
            stageObj.put("assignstagenumerator", stageEntryObj.getBigDecimal("assignstagenumerator"));
            stageObj.put("assginstagedenominator", stageEntryObj.getBigDecimal("assginstagedenominator"));
            stageObj.put("assginstagefixscrap", stageEntryObj.getBigDecimal("assginstagefixscrap"));
            stageObj.put("id", stageEntryObj.getLong("id"));
            stageObj.put("assignedstagenumerator", stageEntryObj.getBigDecimal("assignedstagenumerator"));
            stageObj.put("assginedstagedenominator", stageEntryObj.getBigDecimal("assginedstagedenominator"));
            stageObj.put("assginedstagefixscrap", stageEntryObj.getBigDecimal("assginedstagefixscrap"));
            stageObj.put("stagesourceid", stageEntryObj.getLong("stagesourceid"));
            stageArray.add(stageObj);
        }
        obj.put("stageentity", stageArray);
    }

    /**
     * Sends only assigned rows, those whose proentryid is set and not "0", together with their
     * stage copies that still hold assigned amounts.
     */
    private JSONArray getAssignGroupEntry() {
        JSONArray retArray = new JSONArray();
        IDataModel dm = this.getModel();
        DynamicObjectCollection entryCol = dm.getEntryEntity("groupentity");
        for (int i = 0; i < entryCol.size(); i++) {
            JSONObject obj = new JSONObject();
            DynamicObject entryObj = entryCol.get(i);
            String proEntryId = entryObj.getString("proentryid");
            if (proEntryId == null || "".equals(proEntryId) || "0".equals(proEntryId)) {
                continue;
            }
            DynamicObject matObj = entryObj.getDynamicObject("entrymaterial");
            DynamicObject verObj = entryObj.getDynamicObject("entryversion");
            DynamicObject auxpObj = entryObj.getDynamicObject("entryauxproperty");
            DynamicObject prodStageObj = entryObj.getDynamicObject("prodstage");
            DynamicObject unitObj = entryObj.getDynamicObject("entryunit");

            obj.put("id", entryObj.getLong("id"));
            obj.put("seq", entryObj.getInt("seq"));
            obj.put("prodtype", entryObj.getString("prodtype"));
            obj.put("entrymaterial", matObj == null ? null : matObj.getLong("id"));
            obj.put("entrydesc", entryObj.getString("entrydesc"));
            obj.put("entryunit", unitObj == null ? null : unitObj.getLong("id"));
            obj.put("entryversion", verObj == null ? null : verObj.getLong("id"));
            obj.put("entryauxproperty", auxpObj == null ? null : auxpObj.getLong("id"));
            obj.put("entryqtytype", entryObj.getString("entryqtytype"));
            obj.put("qtynumerator", entryObj.getBigDecimal("qtynumerator"));
            obj.put("qtydenominator", entryObj.getBigDecimal("qtydenominator"));
            obj.put("entryisjumplevel", entryObj.getBoolean("entryisjumplevel"));
            obj.put("prodstage", prodStageObj == null ? null : prodStageObj.getLong("id"));
            obj.put("groupid", entryObj.getString("groupid"));
            obj.put("assignrate", entryObj.getBigDecimal("assignrate"));
            obj.put("proentryid", entryObj.getString("proentryid"));
            obj.put("groupstatgedesc", entryObj.getString("groupstatgedesc"));
            obj.put("pgroupid", entryObj.getString("pgroupid"));
            obj.put("cgroupid", entryObj.getString("cgroupid"));
            obj.put("entryprono",entryObj.getString("entryprono"));
            obj.put("groupstatgedesc",entryObj.getString("groupstatgedesc"));
            obj.put("stage",entryObj.getBoolean("stage"));
            setAssignedStageEntryData(entryObj, obj, "pro_unassign");
            retArray.add(obj);
        }
        return retArray;
    }

    /**
     * Rows from an earlier head load (createtype "B") are removed first, so a reload does not
     * duplicate them. The BOM is then loaded for the header material with no version, the header
     * aux property, quantity 1 and no parent row id.
     */
    private void loadHeadBom() {
        IDataModel dm = this.getModel();
        DynamicObject matObj = (DynamicObject) dm.getValue("material");
        DynamicObjectCollection groupEntryCol = this.getModel().getEntryEntity("groupentity");
        ProgramBusiness business = new ProgramBusiness();
        int[] indexArray = business.getSeqByCreateType(groupEntryCol, "B");
        if (indexArray.length > 0) {
            dm.deleteEntryRows("groupentity", indexArray);
        }

        DynamicObject auxpObj = (DynamicObject) dm.getValue("auxpro");//主件物料辅助属性
        this.loadBom(matObj, null, auxpObj, null, "proLoad", BigDecimal.ONE, null);
    }

    /**
     * Only a single selected jump-level row with a material can load. Its group id is cgroupid,
     * falling back to the row id when cgroupid is empty or "0", and children loaded under that id
     * before are deleted first. The quantity passed down is numerator divided by denominator to 10
     * places, rounded half up: 2/3 gives 0.6666666667.
     */
    private void loadChildBom() {
        IFormView fv = this.getView();
        EntryGrid groupGrid = (EntryGrid) fv.getControl("groupentity");
        int[] selectRow = groupGrid.getSelectRows();
        if (selectRow.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选中一行数据进行加载。", "ProgrameEditPlugin_11", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection groupEntryCol = this.getModel().getEntryEntity("groupentity");
        int index = selectRow[0];
        DynamicObject groupoObj = groupEntryCol.get(index);
        String groupEntryId = groupoObj.getString("cgroupid");
        if (groupEntryId == null || "".equals(groupEntryId) || "0".equals(groupEntryId)) {
            groupEntryId = groupoObj.getString("id");
        }
        DynamicObject entryMat = groupoObj.getDynamicObject("entrymaterial");
        DynamicObject entryVer = groupoObj.getDynamicObject("entryversion");
        DynamicObject auxpObj = groupoObj.getDynamicObject("entryauxproperty");
        boolean isJumpLevel = groupoObj.getBoolean("entryisjumplevel");
        String createType = groupoObj.getString("createtype");
        if (!isJumpLevel) {
            this.getView().showTipNotification(ResManager.loadKDString("非跳层件不能进行数据加载。", "ProgrameEditPlugin_12", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        if (entryMat == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写组件编码。", "ProgrameEditPlugin_13", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        Set<String> groupEntryIdSet = new HashSet<>(groupEntryCol.size());
        groupEntryIdSet.add(groupEntryId);
        deleteJumpChildGroup(groupEntryCol, groupEntryIdSet);
        BigDecimal entryQty = groupoObj.getBigDecimal("entryqtynumerator").divide(groupoObj.getBigDecimal("entryqtydenominator"), 10, RoundingMode.HALF_UP);//阶段用量
        this.loadBom(entryMat, entryVer, auxpObj, groupEntryId, "entryLoad", entryQty, createType);
    }

    /**
     * A missing org, material, version, aux property or expand setting is passed as id 0, and an
     * empty BOM result shows a tip and leaves the rows untouched. BOM rows are inserted from the
     * index given by business.getMaxIndex with prodtype "D" and investproduct "A". A head load
     * then also inserts the outsourcing carry-out rows, which keep their own prodtype and use
     * investproduct "B". All writes run in init mode, and cache and view are refreshed once.
     */
    private void loadBom(DynamicObject matObj, DynamicObject verObj, DynamicObject auxpObj, String groupEntryId, String loadType, BigDecimal qty, String createType) {
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        DynamicObject orgObj = (DynamicObject) dm.getValue("createorg");
        DynamicObject expandconfigObj = (DynamicObject) dm.getValue("expandconfig");
        long orgId = orgObj == null ? 0 : orgObj.getLong("id");
        long matId = matObj == null ? 0 : matObj.getLong("id");
        long verId = verObj == null ? 0 : verObj.getLong("id");
        long auxpId = auxpObj == null ? 0 : auxpObj.getLong("id");
        long configId = expandconfigObj == null ? 0 : expandconfigObj.getLong("id");
        DynamicObjectCollection entryCol = dm.getEntryEntity("groupentity");
        ProgramBusiness business = new ProgramBusiness();
        int index = business.getMaxIndex(entryCol);
        JSONArray dataArray = business.loadBom(orgId, matId, verId, configId, auxpId, qty);
        if (dataArray == null || dataArray.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在满足条件的BOM。", "ProgrameEditPlugin_10", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        Map<Object, DynamicObject> matMap = business.getMaterial(dataArray);
        dm.beginInit();
        insertGroupEntryData(fv, dm, dataArray, index, matMap, loadType, groupEntryId, "D", "A", createType);
        if ("proLoad".equals(loadType)) {
            //主件加载时再加载委外BOM携出料
            JSONArray copdataArray =  business.loadCopEntry(orgId, matId, verId, configId, auxpId, qty);
            if (copdataArray != null && !copdataArray.isEmpty()) {
                matMap = business.getMaterial(copdataArray);
                // The insert index is recomputed because the first insert has already grown the
                // component entry.
                index = business.getMaxIndex(entryCol);
                insertGroupEntryData(fv, dm, copdataArray, index, matMap, loadType, groupEntryId,"" , "B", createType);
            }
        }
        dm.endInit();
        dm.updateCache();
        fv.updateView();
        fv.showSuccessNotification(ResManager.loadKDString("加载成功。", "ProgrameEditPlugin_1", "mmc-fmm-formplugin", new Object[0]));
    }

    /**
     * Writes one component row per BOM item. The standard numerator is commonused times the
     * denominator, so 0.5 with denominator 4 gives 2, and the same value is the remaining amount
     * to assign. randomId is a hyphen path of ids: for "11-22-33", pgroupid is 22, cgroupid is 33,
     * and sourceid is the first jump-level id on the path. A single id becomes cgroupid, with
     * pgroupid set to the loading row's group id, or 0 for a head load.
     */
    private void insertGroupEntryData(IFormView fv, IDataModel dm, JSONArray dataArray, int index, Map<Object, DynamicObject> matMap, String loadType, String groupEntryId, String prodtype, String investproduct, String createType) {
        Set<String> jumpEntryIdSet = this.getJumpEntry(dataArray);
        ProgramBusiness business = new ProgramBusiness();
        Map<Long, Set<JSONObject>> qytMap = business.getQtyEntry(dataArray);
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject dataObj = (JSONObject) dataArray.get(i);
            index += i;
            int[] row = dm.appendEntryRow("groupentity", index, 1);
            int currentIndex = row[0];
            // The row entity is taken before the field writes so that pgroupid and cgroupid can be
            // set directly on it.
            DynamicObject groupEntryObj = dm.getEntryRowEntity("groupentity", currentIndex);
            dm.setValue("prodtype", StringUtils.isEmpty(prodtype)?dataObj.getString("prodtype"):prodtype, currentIndex);
            dm.setValue("investproduct", investproduct, currentIndex);
            long entryMatId = dataObj.getLong("entrymaterialId");
            dm.setValue("entrymaterial", entryMatId, currentIndex);
            DynamicObject entryMatObj = matMap.get(entryMatId);
            dm.setValue("entrydesc", entryMatObj == null ? "" : entryMatObj.getString("name"), currentIndex);//物料名称
            dm.setValue("entryauxproperty", dataObj.get("entryauxproperty"), currentIndex);
            dm.setValue("entryversion", dataObj.get("entryversion"), currentIndex);
            dm.setValue("entrymaterialattr", dataObj.get("entrymaterialattr"), currentIndex);
            dm.setValue("entryunit", dataObj.get("entryunit"), currentIndex);

            String qtyType = dataObj.getString("entryqtytype");
            dm.setValue("entryqtytype", qtyType, currentIndex);
            dm.setValue("tobeassignrate", dataObj.get("entryfixscrap"), currentIndex);//固定损耗率
            dm.setValue("fixscrap", dataObj.get("entryfixscrap"), currentIndex);//固定损耗率
            dm.setValue("scraprate", dataObj.get("entryscraprate"), currentIndex);//变动损耗率
            BigDecimal fz = dataObj.getBigDecimal("commonused");
            BigDecimal fm = dataObj.getBigDecimal("entryqtydenominator");
            BigDecimal newFz = fz.multiply(fm);
            dm.setValue("entryqtynumerator", newFz, currentIndex);//标准用量：分子
            dm.setValue("entryqtydenominator", dataObj.get("entryqtydenominator"), currentIndex);//标准用量：分母
            //分摊分录用量
            dm.setValue("assignnumerator", newFz, currentIndex);
            dm.setValue("assigndenominator", dataObj.get("entryqtydenominator"), currentIndex);
            dm.setValue("qtydenominator", dataObj.get("entryqtydenominator"), currentIndex);

            dm.setValue("entryvaliddate", dataObj.getDate("entryvaliddate"), currentIndex);
            dm.setValue("entryinvaliddate", dataObj.getDate("entryinvaliddate"), currentIndex);
            dm.setValue("bomentryid", dataObj.get("entry_Id"), currentIndex);
            dm.setValue("parentmat", dataObj.get("materialId"), currentIndex);
            // Needs parentmat, written just above, to find the parent row number.
            dm.setValue("parentmatno", getParentMatno(currentIndex), currentIndex);
            String randomId = dataObj.getString("randomId");
            String[] ids = randomId.split("-");
            String sourceId = null;
            if (ids.length > 1) {
                sourceId = getJumpLeveLSourceId(jumpEntryIdSet, randomId);
                String idStr = ids[ids.length - 1];
                String pidStr = ids[ids.length - 2];

                groupEntryObj.set("pgroupid", Long.parseLong(pidStr));
                groupEntryObj.set("cgroupid", Long.parseLong(idStr));
            } else {
                if (groupEntryId != null) {
                    groupEntryObj.set("pgroupid", groupEntryId);
                } else {
                    groupEntryObj.set("pgroupid", 0L);
                }
                groupEntryObj.set("cgroupid", Long.parseLong(randomId));
            }
            dm.setValue("childbom", dataObj.get("id"), currentIndex);
            dm.setValue("entryisjumplevel", dataObj.get("entryisjumplevel"), currentIndex);
            dm.setValue("entryownertype", dataObj.get("entryownertype"), currentIndex);
            dm.setValue("entryissuemode", dataObj.get("entryissuemode"), currentIndex);
            dm.setValue("entryisbackflush", dataObj.get("entryisbackflush"), currentIndex);
            dm.setValue("entrysupplyorg", dataObj.get("entrysupplyorg"), currentIndex);
            if ("D".equals(prodtype)) {//联副产品把联副产品信息加载进去
                dm.setValue("entryowner", dataObj.get("entryowner"), currentIndex);//货主
                dm.setValue("entryisstockalloc", dataObj.get("entryisstockalloc"), currentIndex);//领料时库存分配
                dm.setValue("entrywarehouse", dataObj.get("entrywarehouse"), currentIndex);//发料仓库
                dm.setValue("entrylocation", dataObj.get("entrylocation"), currentIndex);//发料仓位
                dm.setValue("entryoutorg", dataObj.get("entryoutorg"), currentIndex);//携出组织
                dm.setValue("entryoutwarehouse", dataObj.get("entryoutwarehouse"), currentIndex);//携出仓库
                dm.setValue("entryoutlocation", dataObj.get("entryoutlocation"), currentIndex);//携出仓位
            }

            // Rows from a head load are "B". A child load keeps "B" when the loading row was
            // itself "B", and gets "C" otherwise.
            if ("proLoad".equals(loadType)) {
                dm.setValue("createtype", "B", currentIndex);//主件加载行为B
            } else if ("entryLoad".equals(loadType) && "B".equals(createType)) {
                dm.setValue("createtype", "B", currentIndex);//由主件加载行继续加载的仍为B
            } else if ("entryLoad".equals(loadType)) {
                dm.setValue("createtype", "C", currentIndex);//跳层件加载行为C
            } else {
                dm.setValue("createtype", "A", currentIndex);//空行为A
            }
            // A child load records the loading row's group id as the source. A head load records
            // the jump-level ancestor from the randomId path, which is null or "" when there is
            // none.
            if (groupEntryId != null) {
                dm.setValue("sourceid", groupEntryId, currentIndex);
            } else {
                dm.setValue("sourceid", sourceId, currentIndex);
            }
            fv.setEnable(false, currentIndex, "prodtype");
            fv.setEnable(false, currentIndex, "entrymaterial");
            BigDecimal pCount = dataObj.getBigDecimal("pcommonused");
            //新增阶段用量
            long bomEntryId = dataObj.getLong("entry_Id");
            this.addStageEntry(qytMap, bomEntryId, groupEntryObj, pCount);
        }
    }

    /**
     * 新增阶段用量
     */
    private void addStageEntry(Map<Long, Set<JSONObject>> qytMap, long bomEntryId, DynamicObject entryObj, BigDecimal pUsedCount) {
        // Adds one stage row per quantity step of the BOM entry, with ids generated in one batch.
        // The component-side numerator is the parent count times the step numerator, so 2 times 3
        // gives 6, used both as the remaining amount and as the stage numerator. Nothing is
        // assigned yet, and stagetype is "A".
        if (qytMap == null || qytMap.isEmpty()) {
            return;
        }
        Set<JSONObject> stageEntrySet = qytMap.get(bomEntryId);
        if (stageEntrySet == null || stageEntrySet.isEmpty()) {
            return;
        }
        DynamicObjectCollection stageEntryCol = entryObj.getDynamicObjectCollection("stageentity");
        ORM orm = ORM.create();
        long[] ids = orm.genLongIds(stageEntryCol.getDynamicObjectType(), stageEntrySet.size());
        int index = 0;
        for (JSONObject stageEntryObj : stageEntrySet) {
            DynamicObject newStageEntryObj = stageEntryCol.addNew();
            newStageEntryObj.set("batchstartqty", stageEntryObj.get("qtyentrybatchstartqty"));
            newStageEntryObj.set("batchendqty", stageEntryObj.get("qtyentrybatchendqty"));
            newStageEntryObj.set("isstagefix", stageEntryObj.get("qtyentryisstepfix"));
            BigDecimal entryUnitQty = pUsedCount.multiply(stageEntryObj.getBigDecimal("qtyentryqtynumerator"));//组件标准用量：分子=组件标准用量*子件标准用量：分子
            newStageEntryObj.set("assignstagenumerator", entryUnitQty);
            newStageEntryObj.set("assginstagedenominator", stageEntryObj.get("qtyentryqtydenominator"));
            newStageEntryObj.set("assignedstagenumerator", BigDecimal.ZERO);
            newStageEntryObj.set("assginedstagedenominator", stageEntryObj.get("qtyentryqtydenominator"));

            newStageEntryObj.set("stagenumerator", entryUnitQty);
            newStageEntryObj.set("stagedenominator", stageEntryObj.get("qtyentryqtydenominator"));
            newStageEntryObj.set("assginstagefixscrap", stageEntryObj.get("qtyentryfixscrap"));
            newStageEntryObj.set("stagefixscrap", stageEntryObj.get("qtyentryfixscrap"));
            newStageEntryObj.set("stagescraprate", stageEntryObj.get("qtyentryscraprate"));
            newStageEntryObj.set("id", ids[index]);
            newStageEntryObj.set("stagetype", "A");
            index++;
        }
    }

    /**
     * Walks the path from its last id to its first and keeps overwriting the result, so the match
     * nearest the start wins. For "1-2-3" with jump ids {2,3}, "3" is found first and then
     * replaced by "2". Returns "" when no id matches and null for empty inputs.
     */
    private String getJumpLeveLSourceId(Set<String> jumpEntryIdSet, String randomId) {
        if (jumpEntryIdSet == null || jumpEntryIdSet.isEmpty() || randomId == null || "".equals(randomId)) {
            return null;
        }
        String retStr = "";
        String[] ids = randomId.split("-");
        for (int i = ids.length - 1; i >= 0; i--) {
            String idStr = ids[i];
            if (jumpEntryIdSet.contains(idStr)) {
                retStr = idStr;
            }
        }
        return retStr;
    }

    /**
     * For each jump-level item, collects the last id of its randomId path, or the whole value when
     * it has no hyphen: "5-9" gives "9".
     */
    private Set<String> getJumpEntry(JSONArray dataArray) {
        if (dataArray == null || dataArray.isEmpty()) {
            return new HashSet<>(1);
        }
        Set<String> retSet = new HashSet<>(dataArray.size());
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject dataObj = (JSONObject) dataArray.get(i);
            boolean isJump = dataObj.getBoolean("entryisjumplevel");
            String randomId = dataObj.getString("randomId");
            String[] ids = randomId.split("-");

            if (isJump) {
                if (ids.length > 1) {
                    String idStr = ids[ids.length - 1];
                    retSet.add(idStr);
                } else {
                    retSet.add(randomId);
                }
            }
        }
        return retSet;
    }

    /**
     * Returns the 1-based number of the nearest row at or above currentIndex whose material equals
     * this row's parent material; a match on index 2 gives 3. The first row and a row with no
     * match give 0.
     */
    private int getParentMatno(int currentIndex) {
        IDataModel dm = this.getModel();
        Long parentMaterialId = getLongId(dm.getValue("parentmat", currentIndex));
        if (currentIndex == 0) {
            return 0;
        }
        for (int i = currentIndex; i >= 0; i--) {
            Long materialId = getLongId(dm.getValue("entrymaterial", i));
            if (materialId.equals(parentMaterialId)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Turns a basedata value, a Long, or anything whose text parses as a long into a Long id. null
     * becomes 0, so rows without material compare as 0.
     */
    private Long getLongId(Object obj) {
        if (obj == null) {
            return 0L;
        }
        if (obj instanceof DynamicObject) {
            return (Long) ((DynamicObject) obj).getPkValue();
        }
        if (obj instanceof Long) {
            return (Long) obj;
        }
        return Long.parseLong(obj.toString());
    }

    /**
     * For every selected row, finds all assigned rows (proentryid set) that share its groupid and
     * returns their 0-based positions taken from seq-1. Deleting one part of an assignment
     * therefore deletes all assigned parts of the same group.
     */
    private Set<Integer> deleteAssignEntryData() {
        DynamicObjectCollection groupEntryCol = this.getModel().getEntryEntity("groupentity");
        if (groupEntryCol == null || groupEntryCol.isEmpty()) {
            return new HashSet<>(1);
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("groupentity");
        int[] selectRows = entryGrid.getSelectRows();
        Set<Integer> deleteSet = new HashSet<>(groupEntryCol.size());
        for (int index : selectRows) {
            DynamicObject entryObj = groupEntryCol.get(index);
            String groupId = entryObj.getString("groupid");

            for (int i = 0; i < groupEntryCol.size(); i++) {
                DynamicObject groupObj = groupEntryCol.get(i);
                int seq = groupObj.getInt("seq");
                String entryGroupId = groupObj.getString("groupid");
                String proEntryId = groupObj.getString("proentryid");
                if (proEntryId == null || "".equals(proEntryId)) {
                    continue;
                }
                if (groupId != null && groupId.equals(entryGroupId)) {
                    deleteSet.add(seq - 1);
                }
            }
        }
        return deleteSet;
    }

    /**
     * Runs after the framework appends or inserts a row. The entry is identified by the entity
     * type name of the first added row, and index is that row's position.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        int insertRow = e.getInsertRow();
        String entryName = e.getRowDataEntities()[0].getDataEntity().getDataEntityType().getName();
        ProgramBusiness business = new ProgramBusiness();
        int index = e.getRowDataEntities()[0].getRowIndex();
        if ("entryentity".equals(entryName)) {
            // A process row gets its id at once, before saving, because assignment and the delete
            // checks match process rows by id. It also takes the route's control strategy and the
            // header and material base units.
            DynamicObject entryObj = dm.getEntryRowEntity("entryentity", index);
            ORM orm = ORM.create();
            long entryId = orm.genLongId(entryObj.getDataEntityType());
            entryObj.set("id", entryId);
            DynamicObject proRouteObj = (DynamicObject) dm.getValue("proroute");
            DynamicObject proCtrStrategy = proRouteObj == null ? null : proRouteObj.getDynamicObject("processstrategy");
            dm.setValue("proctrlstrategy", proCtrStrategy, index);
            //添加基本单位和工序单位
            DynamicObject baseUnitObj = (DynamicObject) dm.getValue("baseunit");
            dm.setValue("probaseunit", baseUnitObj, index);
            DynamicObject matObj = (DynamicObject) dm.getValue("material");
            if (matObj != null) {
                DynamicObject matUnitObj = matObj.getDynamicObject("baseunit");
                dm.setValue("prounit", matUnitObj, index);
            }

            // A negative insert row is read as an append, and only then is the next process number
            // from getNextProNo filled in.
            if (insertRow < 0) {
                DynamicObjectCollection entryCol = dm.getEntryEntity("entryentity");
                int nextProNo = business.getNextProNo(entryCol);
                dm.setValue("processno", nextProNo, index);
            }
            this.getModel().updateCache();
            this.getView().updateView("entryentity");
        } else if ("groupentity".equals(entryName)) {
            DynamicObject matObj = (DynamicObject) dm.getValue("material");
            DynamicObject entryObj = dm.getEntryRowEntity("groupentity", index);
            entryObj.set("parentmat", matObj);
            entryObj.set("cgroupid", entryObj.getString("id"));
            //设置阶梯用量页签是否显示
            this.isShowStageEntry(index, "afterAddRow");
            this.getModel().updateCache();
            this.getView().updateView();
        } else if ("stageentity".equals(entryName)) {
            DynamicObject entryObj = dm.getEntryRowEntity("stageentity", index);
            ORM orm = ORM.create();
            long entryId = orm.genLongId(entryObj.getDataEntityType());
            entryObj.set("id", entryId);
            // When the row was inserted rather than appended, the values below are written at
            // insertRow instead.
            if (insertRow >= 0) {
                index = insertRow;
            }
            int groupIndex = dm.getEntryCurrentRowIndex("groupentity");
            BigDecimal wastagerate = setScraprateformMaterialPlan(dm,fv,groupIndex);
            dm.setValue("stagescraprate", wastagerate, index); //阶段损耗率
            DynamicObjectCollection stageEntryCol = dm.getEntryEntity("stageentity");
            BigDecimal maxEndQty = business.getMaxEndQty(stageEntryCol);
            //重新计算分配序列的开头和结束数量
            DynamicObject groupObj = dm.getEntryRowEntity("groupentity", groupIndex);
            String groupId = groupObj.getString("groupid");
            DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
            if (groupId != null && !"".equals(groupId)) {
                BigDecimal assignMaxEndQty = business.getAssignStageMaxEndQty(groupEntryCol, groupId);
                maxEndQty = maxEndQty.compareTo(assignMaxEndQty) >= 0 ? maxEndQty : assignMaxEndQty;
            }
            if (maxEndQty.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal startQty = maxEndQty;
                dm.setValue("batchstartqty", startQty, index);
                BigDecimal endQty = startQty.add(BigDecimal.ONE);
                dm.setValue("batchendqty", endQty, index);
            } else {
                dm.setValue("batchstartqty", BigDecimal.ZERO, index);
                dm.setValue("batchendqty", BigDecimal.ONE, index);
            }
        }
    }


    /**
     * Rebuilds the process entry from the route. Process, component and activity rows are emptied
     * first, then one row per route process is appended with its number, stage, description,
     * parent, stage flags, base unit, and the control strategy of the route loaded from
     * mpdm_workcentre. The stage toolbar is then refreshed for the current selection.
     */
    private void addProEntry(long proRouteId) {
        this.getModel().deleteEntryData("entryentity");
        this.getModel().deleteEntryData("groupentity");
        this.getModel().deleteEntryData("activeentity");
        IDataModel dm = this.getModel();
        DynamicObject orgObj = (DynamicObject) dm.getValue("createorg");
        DynamicObject matObj = (DynamicObject) dm.getValue("material");
        DynamicObject baseUnit = matObj == null ? null : matObj.getDynamicObject("baseunit");
        ProgramBusiness business = new ProgramBusiness();
        DynamicObjectCollection proEntryCol = business.getProRouteProcess(proRouteId, orgObj);
        //从生产线获取工序控制策略
        DynamicObject proRouteObj = BusinessDataServiceHelper.loadSingle("mpdm_workcentre", new QFilter[]{new QFilter("id", "=", proRouteId)});
        DynamicObject stratety = proRouteObj == null ? null : proRouteObj.getDynamicObject("processstrategy");
        int index = -1;
        for (int i = 0; i < proEntryCol.size(); i++) {
            index += i;
            DynamicObject entryObj = proEntryCol.get(i);
            int[] row = dm.appendEntryRow("entryentity", index, 1);
            int currentIndex = row[0];
            dm.setValue("processno", entryObj.get("procNo"), currentIndex);
            dm.setValue("prostatge", entryObj.get("proNum"), currentIndex);
            dm.setValue("prostatgedesc", entryObj.get("proDesc"), currentIndex);
            dm.setValue("parentprocessno", entryObj.get("parentProNo"), currentIndex);
            dm.setValue("isstage", entryObj.get("stage"), currentIndex);
            dm.setValue("milestone", entryObj.get("milestone"), currentIndex);
            dm.setValue("probaseunit", baseUnit, currentIndex);
            dm.setValue("proctrlstrategy", stratety, currentIndex);//工序控制策略
        }
        this.getView().updateView();
        //新增工序后刷新激活序工具栏显示
        setActiveToolBarVisible(getSelectRowIndex());
    }

    /**
     * The confirmation payload holds the callback id, the old value's id (0 when empty) and the
     * field. A material change also carries the new base unit id (0 when none), and a route change
     * carries the new route id. The model already holds the new value while the prompt is open, so
     * isDeleteEntry uses the old id to put it back on No.
     */
    private void isDeleteGroupEntry(String opType, String field, Object oldVal, Object newVal, String fieldNmae) {
        JSONObject json = new JSONObject();
        long oldId = oldVal == null ? 0 : ((DynamicObject) oldVal).getLong("id");
        json.put("callBackId", opType);
        json.put("oldVal", oldId);
        if ("matChange".equals(opType) && newVal != null) {
            DynamicObject newMatObj = (DynamicObject) newVal;
            DynamicObject uintObj = newMatObj.getDynamicObject("baseunit");
            long unitId = uintObj == null ? 0 : uintObj.getLong("id");
            json.put("unitId", unitId);
        } else if ("proRouteChange".equals(opType) && newVal != null) {
            DynamicObject newMatObj = (DynamicObject) newVal;
            long newId = newMatObj == null ? 0 : newMatObj.getLong("id");
            json.put("newVal", newId);
        }
        json.put("field", field);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(json.toJSONString(), this);
        String msg = String.format(ResManager.loadKDString("修改\"%1$s\"，将清空加载的组件信息, 确认是否切换。", "ProgrameEditPlugin_4", "mmc-fmm-formplugin", new Object[0]), fieldNmae);
        if ("proRouteChange".equals(opType)) {
            msg = String.format(ResManager.loadKDString("修改\"%1$s\"，将清空工序以及组件信息，确定是否修改。", "ProgrameEditPlugin_24", "mmc-fmm-formplugin", new Object[0]), fieldNmae);
        }
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
    }

    //从物料计划信息中带出组件损耗率，阶段损耗率也带出来
    private BigDecimal setScraprateformMaterialPlan(IDataModel dm,IFormView fv,int index) {
        // Looks up the material plan for the creating org and the component row's material, with
        // status "C" and enable "1", and returns its wastage rate. Returns zero when no plan
        // matches or the row has no material (id 0).
        DynamicObject createorg = (DynamicObject)dm.getValue("createorg");
        long createorgId = createorg.getLong("id");
        DynamicObjectCollection groupentity = dm.getEntryEntity("groupentity");
        DynamicObject entryMaterial = groupentity.get(index).getDynamicObject("entrymaterial");
        long entryMaterialId = (entryMaterial == null) ? 0L : entryMaterial.getLong("id");
        QFilter qFilter = new QFilter("material.createorg.id","=",createorgId).and("masterid.id","=",entryMaterialId).and("status","=","C").and("enable","=","1");
        DynamicObject materialPlan = BusinessDataServiceHelper.loadSingle("mpdm_materialplan",
                "wastagerate",new QFilter[]{qFilter});
        if(materialPlan==null){
            return BigDecimal.ZERO;
        }
        return materialPlan.getBigDecimal("wastagerate");
    }

    /**
     * Reports whether a header version is required, checking the material's own version flag first
     * and then, if that says no, the org's program-version flag. Must-input is only written, as
     * false, when no material is set. Callers use the result to enable the field and to create or
     * clear the version.
     */
    private boolean setHeadVersionEditInput(DynamicObject createOrgObj, DynamicObject matObj) {

        IFormView view = getView();
        BasedataEdit verEdit = (BasedataEdit) view.getControl("version");
        boolean isInput = false;
        if (matObj == null) {
            verEdit.setMustInput(isInput);
        } else {
            isInput = ProgrameVersionUtils.isMaterialVsersion(matObj);
            if (!isInput && createOrgObj != null) {
                isInput = ProgrameVersionUtils.isProgrameVsersion((Long) (createOrgObj.getPkValue()));
            }
        }
        return isInput;
    }

    private void autoSetHeadVersionValue() {

        // Passes the whole data entity, entry rows included, to the version utility and writes
        // back whatever version it creates or finds.
        DynamicObject version = ProgrameVersionUtils.createAndGetProgrameVersion(this.getModel().getDataEntity(true),
                false, null);
        setHeadVersionValue(version);
    }

    /**
     * Writes in init mode so that setting or clearing the version does not reach the version
     * branch of propertyChanged, which would ask to clear component rows. The control is therefore
     * refreshed by hand.
     */
    private void setHeadVersionValue(DynamicObject version) {

        this.getModel().beginInit();
        this.getModel().setValue("version", version);
        this.getModel().endInit();
        this.getView().updateView("version");
    }

    private DynamicObject getCreateOrg() {
        Object orgObj = this.getModel().getValue("createorg");
        return orgObj == null ? null : (DynamicObject) orgObj;
    }

    private DynamicObject getMaterial() {
        Object materialObj = this.getModel().getValue("material");
        return materialObj == null ? null : (DynamicObject) materialObj;
    }

    /**
     * True only for a material whose isenablematerialversion flag is set; no material gives false.
     */
    private boolean isVersionEnable(DynamicObject matObj) {
        boolean retFlag = false;
        if (matObj == null) {
            return retFlag;
        }
        boolean isOpneVer = matObj.getBoolean("isenablematerialversion");
        if (isOpneVer) {
            retFlag = true;
        }
        return retFlag;
    }

    /**
     * Copies the material's base unit to the header; a cleared material leaves the old unit in
     * place.
     */
    private void setBaseUnit(DynamicObject matObj) {
        if (matObj == null) {
            return;
        }
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject baseUnit = matObj.getDynamicObject("baseunit"); // 基本单位
        model.setValue("baseunit", baseUnit);
        view.updateView("baseunit");
    }

    /**
     * Reads the material's manufacturing info for the creating org (status "C", enabled) from
     * cache, and MFTBomValidateBusiness decides whether the header aux property is enabled and
     * required. Row index -1 tells the helpers to work on the header field. Nothing happens
     * without a material or org.
     */
    private void setAuxp(DynamicObject matObj, DynamicObject createOrgObj, boolean isResetVal) {
        if (matObj == null || createOrgObj == null) {
            return;
        }
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        long matId = matObj.getLong("id");
        long orgId = createOrgObj.getLong("id");
        QFilter filter1 = new QFilter("masterid", "=", matId);
        QFilter filter2 = new QFilter("createorg", "=", orgId);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObject matInfoObj = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", new QFilter[]{filter1, filter2, status, enable});
        boolean isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(matInfoObj, null, createOrgObj);
        setAuxpEnble(fv, dm, isAuxpEnable, -1, "auxpro");
        boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(matInfoObj, null, createOrgObj);
        setAuxpMustInput(fv, dm, isAuxpMustInput, -1, "auxpro", isResetVal);
    }

    /**
     * Applies the same rule as setAuxp to one component row, but a missing material or org clears
     * the row's aux value even when isResetVal is false.
     */
    private void setEntryAuxp(DynamicObject matObj, DynamicObject createOrgObj, boolean isResetVal, int index) {
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        if (matObj == null || createOrgObj == null) {
            dm.setValue("entryauxproperty", null, index);
            return;
        }
        long matId = matObj.getLong("id");
        long orgId = createOrgObj.getLong("id");
        QFilter filter1 = new QFilter("masterid", "=", matId);
        QFilter filter2 = new QFilter("createorg", "=", orgId);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObject matInfoObj = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", new QFilter[]{filter1, filter2, status, enable});
        boolean isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(matInfoObj, null, createOrgObj);
        setAuxpEnble(fv, dm, isAuxpEnable, index, "entryauxproperty");
        boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(matInfoObj, null, createOrgObj);
        setAuxpMustInput(fv, dm, isAuxpMustInput, index, "entryauxproperty", isResetVal);
    }

    /**
     * A non-negative row index toggles one entry cell and refreshes it. Otherwise the header field
     * is both enabled and shown, or both disabled and hidden.
     */
    private void setAuxpEnble(IFormView fv, IDataModel dm, boolean isAuxpEnable, int rowIndex,
                              String fieldName) {
        if (!isAuxpEnable) {
            if (rowIndex >= 0) {
                fv.setEnable(Boolean.FALSE, rowIndex, fieldName);
                fv.updateView(fieldName, rowIndex);
            } else {
                fv.setEnable(Boolean.FALSE, fieldName);
                fv.setVisible(Boolean.FALSE, fieldName);
            }
        } else {
            if (rowIndex >= 0) {
                fv.setEnable(Boolean.TRUE, rowIndex, fieldName);
                fv.updateView(fieldName, rowIndex);
            } else {
                fv.setEnable(Boolean.TRUE, fieldName);
                fv.setVisible(Boolean.TRUE, fieldName);
            }
        }
    }

    /**
     * Sets the required flag, with the localized prompt only when required. isResetVal clears the
     * value in both cases, and only entry cells are refreshed here.
     */
    private void setAuxpMustInput(IFormView fv, IDataModel dm, boolean isAuxpMustInput, int rowIndex, String fieldName,
                                  boolean isResetVal) {
        if (!isAuxpMustInput) {
            if (rowIndex >= 0) {
                ControlUtil.setControlMustInput(fv, fieldName, "", false, rowIndex);
                if (isResetVal) {
                    dm.setValue(fieldName, null, rowIndex);
                }
                fv.updateView(fieldName, rowIndex);
            } else {
                ControlUtil.setControlMustInput(fv, fieldName, "", false);
                if (isResetVal) {
                    dm.setValue(fieldName, null);
                }
            }
        } else {
            if (rowIndex >= 0) {
                ControlUtil.setControlMustInput(fv, fieldName,
                        ResManager.loadKDString("请填写辅助属性。", "ProgrameEditPlugin_7", "bd-mpdm-formplugin", new Object[0]), true,
                        rowIndex);
                if (isResetVal) {
                    dm.setValue(fieldName, null, rowIndex);
                }
                fv.updateView(fieldName, rowIndex);
            } else {
                ControlUtil.setControlMustInput(fv, fieldName,
                        ResManager.loadKDString("请填写辅助属性。", "ProgrameEditPlugin_7", "bd-mpdm-formplugin", new Object[0]), true);
                if (isResetVal) {
                    dm.setValue(fieldName, null);
                }
            }
        }
    }

    /**
     * Takes the product yield from the material plan of the same material and org, with status "C"
     * and enabled, through the cached query helper. Without a plan the yield is 1.
     */
    private void setYieldrate(DynamicObject matObj, DynamicObject createOrgObj) {
        if (null == matObj || null == createOrgObj) {
            return;
        }
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        long matId = matObj.getLong("id");
        long orgId = createOrgObj.getLong("id");
        //物料计划中逻辑一致
        QFilter[] filters = new QFilter[]{new QFilter("material", "=", matId),
                new QFilter("createorg", "=", orgId),
                new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1")};
        DynamicObject materialplanDO = MaterialPlanQueryHelper.getSingleDataCacheByQFilter(filters);
        if (materialplanDO != null) {
            dm.setValue("yieldrate", materialplanDO.getBigDecimal("yield"));
        } else {
            dm.setValue("yieldrate", BigDecimal.ONE);
        }
        fv.updateView("yieldrate");
    }

    /**
     * The submit callback id is a plain string and is checked before parsing; every other callback
     * id is JSON built by this plugin, with "callBackId" naming the case. No on the submit check
     * leaves the submit cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String varStr = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        IDataModel dm = this.getModel();
        if ("submit_checkassigndata".equals(e.getCallBackId())) {
            if (MessageBoxResult.No.equals(e.getResult())) {
                return;
            }
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("afterconfirm", "true");
            getView().invokeOperation("submit", operateOption);
            return;
        }
        JSONObject obj = (JSONObject) JSONObject.parse(varStr);
        String optId = obj.getString("callBackId");
        // Material, version, expand setting and route changes all go through isDeleteEntry with
        // the stored old id.
        if ("expandChange".equals(optId) || "matChange".equals(optId) || "verChange".equals(optId) || "proRouteChange".equals(optId)) {//修改后需要清空组件信息
            isDeleteEntry(obj, result, optId);
        } else if ("del_active".equals(optId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                this.getModel().deleteEntryData("activeentity");
            } else {//确认为否，将阶段重置为true
                int index = getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue("isstage", true, index);
            }
        } else if ("jumpLevelChange".equals(optId)) {//是否跳层修改,修改为否需要删除组件信息
            // Yes with the flag now off deletes the children loaded under this row, keyed by
            // cgroupid or the row id as in loadChildBom. No writes the old value straight into the
            // entity, bypassing the model, and refreshes only that cell.
            Object newObj = obj.get("newVal");
            boolean newVal = newObj == null ? false : (boolean) newObj;
            Object oldObj = obj.get("oldVal");
            boolean oldVal = oldObj == null ? false : (boolean) oldObj;
            String field = obj.getString("field");
            int index = dm.getEntryCurrentRowIndex("groupentity");
            DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
            DynamicObject entryObj = groupEntryCol.get(index);
            if (MessageBoxResult.Yes.equals(result)) {//确认切换
                String groupEntryId = entryObj.getString("cgroupid");
                if (groupEntryId == null || "".equals(groupEntryId) || "0".endsWith(groupEntryId)) {
                    groupEntryId = entryObj.getString("id");
                }
                if (!newVal) {//修改为否，删除分组数据,清空组件
                    Set<String> groupEntryIdSet = new HashSet<>(groupEntryCol.size());
                    groupEntryIdSet.add(groupEntryId);
                    deleteJumpChildGroup(groupEntryCol, groupEntryIdSet);
                }
            } else {//取消切换
                entryObj.set(field, oldVal);
                this.getView().updateView(field, index);
            }
        } else if ("qtyType".equals(optId)) {
            String oldVal = obj.getString("oldVal");
            String field = obj.getString("field");
            int index = dm.getEntryCurrentRowIndex("groupentity");
            DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
            DynamicObject entryObj = groupEntryCol.get(index);
            if (MessageBoxResult.Yes.equals(result)) {//确认切换
                this.getModel().deleteEntryData("stageentity");
                this.isShowStageEntry(index, "propertyChange");
            } else {//取消切换
                entryObj.set(field, oldVal);
                this.getView().updateView(field, index);
            }
        }
    }

    /**
     * 删除跳层的子件数据
     */
    private void deleteJumpChildGroup(DynamicObjectCollection groupEntryCol, Set<String> groupEntryIdSet) {
        // ProgramBusiness.getJumpChildGroupindex resolves the ids to row indexes, and all found
        // rows are deleted in one call; an empty result deletes nothing.
        ProgramBusiness business = new ProgramBusiness();
        Set<Integer> indexSet = new HashSet<>(groupEntryCol.size());
        indexSet = business.getJumpChildGroupindex(groupEntryCol, groupEntryIdSet, indexSet);//跳层的子件
        Integer[] retArray = indexSet.toArray(new Integer[indexSet.size()]);
        int[] indexArray = Arrays.stream(retArray).mapToInt(Integer::valueOf).toArray();
        if (indexArray.length > 0) {
            this.getModel().deleteEntryRows("groupentity", indexArray);
        }
    }

    /**
     * 弹出对话框后是否删除分录信息
     */
    private void isDeleteEntry(JSONObject obj, MessageBoxResult result, String optId) {
        // Yes on a route change is refused when any process row is assigned: the old route is
        // written back in init mode and the reason shown. Otherwise the rows are rebuilt from the
        // new route id. Yes on any other change clears the component rows, and a material change
        // first writes the new base unit id to the process rows. No writes the old id back in init
        // mode, so no new prompt appears, and an id of 0 becomes empty.
        Object oldObj = obj.get("oldVal");
        Long oldVal = oldObj == null ? 0 : Long.parseLong(oldObj.toString());
        String field = obj.getString("field");
        Object newVal = obj.get("newVal");
        if (MessageBoxResult.Yes.equals(result)) {
            if ("proRouteChange".equals(optId)) {
                String errorMsg = isRemoveAllProEntryColEnable();
                if (errorMsg != null && !"".equals(errorMsg)) {
                    this.getModel().beginInit();
                    this.getModel().setValue(field, oldVal == 0 ? null : oldVal);
                    this.getModel().endInit();
                    this.getView().updateView(field);
                    this.getView().showTipNotification(errorMsg);
                } else {
                    this.getModel().deleteEntryData("entryentity");
                    this.getModel().deleteEntryData("groupentity");
                    this.getModel().deleteEntryData("activeentity");
                    long newId = newVal == null ? 0 : (long) newVal;
                    this.addProEntry(newId);
                }
            } else {
                if ("matChange".equals(optId)) {
                    Object unitObj = obj.get("unitId");
                    syncProEntryUnit(unitObj);
                }
                this.getModel().deleteEntryData("groupentity");
            }
        } else {
            this.getModel().beginInit();
            this.getModel().setValue(field, oldVal == 0 ? null : oldVal);
            this.getModel().endInit();
            this.getView().updateView(field);
            // For a material change the old value is written once more outside init mode and the
            // materialname control is refreshed.
            if ("matChange".equals(optId)) {
                this.getModel().setValue(field, oldVal == 0 ? null : oldVal);
                this.getView().updateView("materialname");
            }
        }
    }

    /**
     * Unlike isDeleteProEntryEable, checks every process row rather than only the selection and
     * lists all assigned rows, for example "1,3". An empty string means the route may be replaced.
     */
    private String isRemoveAllProEntryColEnable() {
        String retMsg = "";
        IDataModel dm = this.getModel();
        ProgramBusiness business = new ProgramBusiness();
        Set<Long> proIdSet = business.getAssignPro(dm);
        DynamicObjectCollection proEntryCol = dm.getEntryEntity("entryentity");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < proEntryCol.size(); i++) {
            DynamicObject entryObj = proEntryCol.get(i);
            long proEntryId = entryObj.getLong("id");
            if (proIdSet.contains(proEntryId)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(i + 1);
            }
        }
        if (sb.length() > 0) {
            retMsg = String.format(ResManager.loadKDString("第\"%1$s\"行工序已经被分配，不能删除。", "ProgrameEditPlugin_9", "mmc-fmm-formplugin", new Object[0]), sb.toString());
        }
        return retMsg;
    }

    /**
     * 同步基本单位和工序单位到生产线工序
     */
    private void syncProEntryUnit(Object unitObj) {
        // Writes the same unit to base unit and process unit of every process row, using seq-1 as
        // the row index. The value is a unit object or, from the confirmation payload, a unit id.
        IDataModel dm = this.getModel();
        DynamicObjectCollection proEntryCol = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < proEntryCol.size(); i++) {
            DynamicObject proEntryObj = proEntryCol.get(i);
            int seq = proEntryObj.getInt("seq");
            dm.setValue("probaseunit", unitObj, seq - 1);
            dm.setValue("prounit", unitObj, seq - 1);
        }
    }

    private DynamicObject getOrg() {
        return (DynamicObject) this.getModel().getValue("createorg");
    }


    /**
     * An empty owner type is refused with a row-numbered tip and the old value is written back.
     * For an organization owner, the supply org becomes the creating org only when that org's
     * fisinventory flag is set, otherwise it is cleared, and the owner is locked. For a supplier
     * or customer owner, the issue mode is set to a fixed code per type, and owner and issue mode
     * stay editable.
     */
    private void entryOwnerTypeChange(Object oldObject, Object newObject, int rowIndex) {
        IDataModel dm = getModel();
        IFormView view = getView();
        if (newObject == null) {
            String msg = String.format(ResManager.loadKDString("第%1$s行，供应方式不允许为空。", "ProgrameEditPlugin_19",
                    "mmc-fmm-formplugin", new Object[0]), rowIndex + 1);
            view.showTipNotification(msg);
            dm.setValue("entryownertype", oldObject);

        } else {
            String entryOwnerType = (String) newObject;
            if ("bos_org".equals(entryOwnerType)) {

                DynamicObject createOrg = this.getOrg();
                // The org is reloaded through OrgQueryHelper's cache so its fisinventory flag can
                // be read.
                createOrg = OrgQueryHelper.getDataCacheByID(createOrg.getPkValue());
                if (createOrg.getBoolean("fisinventory")) {
                    dm.setValue("entrysupplyorg", createOrg, rowIndex);
                } else {
                    dm.setValue("entrysupplyorg", null, rowIndex);
                }
                view.setEnable(Boolean.FALSE, rowIndex, "entryowner");
                view.updateView("entrysupplyorg", rowIndex);
            } else if ("bd_supplier".equals(entryOwnerType)) { // 供应商

                dm.setValue("entryissuemode", "11040", rowIndex);
                view.setEnable(Boolean.TRUE, rowIndex, "entryissuemode");
                view.setEnable(Boolean.TRUE, rowIndex, "entryowner");
                view.updateView("entryissuemode", rowIndex);
            } else if ("bd_customer".equals(entryOwnerType)) { // 客户

                dm.setValue("entryissuemode", "11010", rowIndex);
                view.setEnable(Boolean.TRUE, rowIndex, "entryowner");
                view.setEnable(Boolean.TRUE, rowIndex, "entryissuemode");
                view.updateView("entryissuemode", rowIndex);
            }
        }
    }


    /**
     * Each time the component tab is selected, row locks and the stage page are reapplied for the
     * current rows.
     */
    @Override
    public void tabSelected(TabSelectEvent e) {
        String tabPageKey = e.getTabKey();
        if ("grouppanel".equals(tabPageKey)) {
            this.loadGroupData();
            this.initStageEntry();
        }
    }

    /**
     * With no current component row the stage page is hidden; otherwise it follows that row's
     * quantity type.
     */
    public void initStageEntry() {
        int curIndex = this.getModel().getEntryCurrentRowIndex("groupentity");
        if (curIndex < 0) {
            this.getView().setVisible(false, "groustageppage");
            return;
        }
        isShowStageEntry(curIndex, "loadData");
    }

    /**
     * A click on entryqtytype is turned into an item-click event, so the combo refill logic lives
     * in one place.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("parentprocessno".equals(key)) {
            //打开上级工序选择界面
            openParentOperation();
        } else if ("entryqtytype".equals(key)) {
            this.itemClick(new ItemClickEvent(source, key, null));
        }
    }

    /**
     * Only the first selected process row is considered, and only when it is a stage. The picker
     * receives every non-stage process row as a candidate, and its result comes back through
     * closedCallBack under "parentProcessno".
     */
    private void openParentOperation() {
        //判断是否是阶段
        EntryGrid entryEntity = (EntryGrid)getControl("entryentity");
        int[] selectRows = entryEntity.getSelectRows();
        int i = selectRows[0];
        DynamicObjectCollection proseqEntryentity = getModel().getEntryEntity("entryentity");
        DynamicObject selectDynamic = proseqEntryentity.get(i);
        boolean stepBoolean = selectDynamic.getBoolean("isstage");
        if (stepBoolean) {
            DynamicObjectCollection parentCandidates = new DynamicObjectCollection();
            //排除是阶段的数据
            proseqEntryentity.forEach(entryRow -> {
                boolean step = entryRow.getBoolean("isstage");
                if (!step) {
                    parentCandidates.add(entryRow);
                }
            });
            HashMap<String, Object> customParams = new HashMap<>();
            customParams.put("entity",parentCandidates);
            customParams.put("sourceType", "programe");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("fmm_parent_productline");
            formShowParameter.setCustomParams(customParams);
            formShowParameter.setCloseCallBack(new CloseCallBack(this,"parentProcessno"));
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(openStyle);
            getView().showForm(formShowParameter);
        }
    }

    /**
     * 修改工序后需要修改已经引用此工序的上工序
     */
    private void updateParentProcessNo(Object oldValue, Object newValue) {
        // An old value that is empty or "0" has no references to update. A new value that is empty
        // or "0" becomes "", which clears the references. Changing 10 to 15 rewrites parent "10"
        // to "15", while clearing 10 blanks them. Matching ignores case.
        if (oldValue == null || "".equals(oldValue.toString()) || "0".equals(oldValue.toString())) {
            return;
        }
        String oldProcessNo = oldValue.toString();
        String newProcessNo = "";
        if (newValue != null && !"".equals(newValue.toString()) && !"0".equals(newValue.toString())) {
            newProcessNo = newValue.toString();
        }
        DynamicObjectCollection proEntryCol = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < proEntryCol.size(); i++) {
            DynamicObject selectedObj = proEntryCol.get(i);
            String parentProcessNo = selectedObj.getString("parentprocessno");
            if (parentProcessNo == null || "".equals(parentProcessNo)) {
                continue;
            }
            if (oldProcessNo.equalsIgnoreCase(parentProcessNo)) {
                this.getModel().setValue("parentprocessno", newProcessNo, i);
            }
        }
    }

    /**
     * Searches upward from the row above for the nearest row that has a process number and is not
     * a stage. With rows 10 (normal) and 20 (stage) above a new stage row, the result is "10". The
     * first row, a single-row entry and no match all give "".
     */
    private String getParentProcessNo(int rowIndex) {
        DynamicObjectCollection proEntryCol = this.getModel().getEntryEntity("entryentity");
        int size = proEntryCol.size();
        String parentProcessNo = "";
        if (size > 1 && rowIndex > 0) {
            for (int i = rowIndex - 1; i >= 0; i--) {
                DynamicObject selectedObj = proEntryCol.get(i);
                String processno = selectedObj.getString("processno");
                if (processno == null || "".equals(processno)) {
                    continue;
                }
                if (!selectedObj.getBoolean("isstage")) {
                    parentProcessNo = processno;
                    break;
                }
            }
        }
        return parentProcessNo;
    }

    private void setVersionLock(DynamicObject orgObj, DynamicObject materialObj) {
        // The version field is editable exactly when a version is required for the material or
        // org.
        this.getView().setEnable(setHeadVersionEditInput(orgObj, materialObj), "version");
    }
}
