/*
 * Narrows the inbound inventory org, inbound warehouse and inbound location pickers on this form
 * and keeps the three fields consistent. registerListener attaches this plugin to all three
 * basedata fields, and beforeF7Select routes each picker by control key to its own handler. Each
 * handler either cancels the picker when the field it depends on is empty or adds an "id in"
 * QFilter to the list show parameter. propertyChanged clears the value one step down the chain
 * when a field changes: a new org clears the warehouse, and a new warehouse clears the location.
 * It also toggles whether the warehouse is required, and afterBindData applies the same required
 * rule once data is bound.
 */
package kd.mmc.fmm.formplugin.factorymodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 调入库存组织、调入仓库、调入货位的选择过滤插件
 */
public class DefaultOrgPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The warehouse is marked required only when an org is present; an empty org leaves the
        // flag as it already is, since only propertyChanged turns it off.
        Object callInOrgValue = this.getModel().getValue("callinorg");
        FieldEdit callinwarehouse = (FieldEdit) this.getView().getControl("callinwarehouse");
        if (callInOrgValue != null) {
            callinwarehouse.setMustInput(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // 切换调入仓库，清空调入货位
        if (StringUtils.equals("callinwarehouse", propertyName)) {
            // Locations are offered from the chosen warehouse's own entry list, so a location kept
            // from the previous warehouse may not belong to the new one.
            this.getModel().setValue("callinlocation", null);
        }
        // 切换调入库存组织，清空调入仓库并设定其是否必填
        if (StringUtils.equals("callinorg", propertyName)) {
            Object callInOrgValue = this.getModel().getValue("callinorg");
            FieldEdit callinwarehouse = (FieldEdit) this.getView().getControl("callinwarehouse");
            // The warehouse picker is filtered by org.id, so a warehouse chosen under the previous
            // org would no longer match.
            this.getModel().setValue("callinwarehouse", null);
            if (callInOrgValue != null) {
                callinwarehouse.setMustInput(true);
            } else {
                callinwarehouse.setMustInput(false);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit callInOrg = (BasedataEdit) this.getView().getControl("callinorg");
        BasedataEdit callInWarehouse = (BasedataEdit) this.getView().getControl("callinwarehouse");
        BasedataEdit callInLocation = (BasedataEdit) this.getView().getControl("callinlocation");
        // One instance serves all three pickers; beforeF7Select tells them apart by the source
        // control's key.
        callInOrg.addBeforeF7SelectListener(this);
        callInWarehouse.addBeforeF7SelectListener(this);
        callInLocation.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        Control source = (Control) e.getSource();
        String key = source.getKey();

        // These keys must match the controls registered in registerListener; any other key falls
        // through without a filter.
        switch (key) {
            case "callinorg":
                beforeCallInOrgF7(e, showParameter);
                break;
            case "callinwarehouse":
                beforeCallInWarehouseF7(e, showParameter);
                break;
            case "callinlocation":
                beforeCallInLocationF7(e);
                break;
            default:
                break;
        }
    }

    /**
     * 调入库存组织列表选择
     */
    private void beforeCallInOrgF7(BeforeF7SelectEvent e, ListShowParameter showParameter) {
        // Candidate orgs are derived from createorg rather than callinorg, so without a create org
        // the picker is cancelled.
        if (this.getModel().getValue("createorg") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入调入库存组织。", "DefaultOrgPlugin_0", "mmc-fmm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        DynamicObject callInOrg = (DynamicObject) this.getModel().getValue("createorg");
        // Gets the org ids linked to the create org for the two given type codes.
        List<Long> idList = OrgUnitServiceHelper.getAllToOrg("04", "05", (Long) callInOrg.getPkValue());
        // No filter is added when there are no linked orgs, or when the only one is the create org
        // itself, so the picker opens unfiltered. For example, a result of [createOrgId] returns
        // here.
        if (idList.isEmpty() || (idList.size() == 1 && idList.contains(callInOrg.getPkValue()))) {
            return;
        }
        // The create org is added to the candidates only when its fisinventory flag is true; a
        // repeated id does no harm to an "in" filter.
        if (callInOrg.getBoolean("fisinventory")) {
            idList.add((Long) callInOrg.getPkValue());
        }
        showParameter = (ListShowParameter) e.getFormShowParameter();
        // Appends to the picker's existing filters, so it only narrows the list further.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
    }

    /**
     * 调入仓库列表选择
     */
    private void beforeCallInWarehouseF7(BeforeF7SelectEvent e, ListShowParameter showParameter) {
        DynamicObject callInOrg = (DynamicObject) this.getModel().getValue("callinorg");
        if (callInOrg == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先录入“调入库存组织”。", "DefaultOrgPlugin_2", "mmc-fmm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // The four filters are combined with AND, so a setup row must match the org and all three
        // status and enable values.
        QFilter orgFilter = new QFilter("org.id", "=", callInOrg.getPkValue());
        QFilter initstatusFilter = new QFilter("initstatus", "=", "B");
        QFilter qfilter = new QFilter("startstatus", "=", "B");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection col = QueryServiceHelper.query("im_warehousesetup", "warehouse.id",
                new QFilter[] { orgFilter, initstatusFilter, qfilter, enableFilter });
        ArrayList<Object> warehouseIds = new ArrayList<>();
        for (int i = 0; i < col.size(); i++) {
            warehouseIds.add(col.get(i).get("warehouse.id"));
        }
        // Unlike setLocationFilter, this filter is added even when no setup rows are found and
        // warehouseIds is empty.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", warehouseIds));
    }

    /**
     * 调入货位列表选择
     */
    private void beforeCallInLocationF7(BeforeF7SelectEvent e) {
        DynamicObject callInWarehouse = (DynamicObject) this.getModel().getValue("callinwarehouse");
        if (callInWarehouse == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入调入仓库，再录入调出仓库。", "DefaultOrgPlugin_1", "mmc-fmm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        this.setLocationFilter(callInWarehouse.getLong("id"), e);
    }

    /**
     * Loads the full warehouse record and collects the primary key of the location on each row of
     * its entryentity, skipping rows whose location is empty.
     */
    private void setLocationFilter(Long warehouseId, BeforeF7SelectEvent e) {
        List<Object> locationList = new ArrayList<>();
        DynamicObject warehouse = BusinessDataServiceHelper.loadSingle(warehouseId, "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        Iterator<DynamicObject> iterator = col.iterator();
        while (iterator.hasNext()) {
            DynamicObject warehouseEntry = iterator.next();
            DynamicObject location = warehouseEntry.getDynamicObject("location");
            if (location == null) {
                continue;
            }
            locationList.add(location.getPkValue());
        }

        // With no locations on the warehouse, no filter is added and the picker shows its default
        // list.
        if (locationList.isEmpty()) {
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in", locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }
}
