/*
 * Backs a modal organization-selection dialog that returns a choice to the form that opened it. On
 * binding, it adds one entry row for the org passed in the "bizorgid" custom parameter. Ticking
 * "allorg" clears every entry row. On OK, the dialog checks that either all orgs are chosen or at
 * least one row has an org. It then returns "isallorg" as "true" or "false" and "selectorgids" as
 * semicolon-terminated primary keys, and closes itself.
 */
package kd.mmc.fmm.formplugin.processroute;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RouteMulOrgSelectFormPlugin extends AbstractFormPlugin {
    private static final String BTNOK = "btnok";
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeDatas = e.getChangeSet();
        IDataEntityProperty dataEntityProperty = e.getProperty();
        String propertyName = dataEntityProperty.getName();
        // Only the first change in the set is read.
        ChangeData changeData = changeDatas[0];
        Object newValue = changeData.getNewValue();
        // The boolean cast only runs for the "allorg" field because of the short-circuit.
        // Unticking the box leaves the rows as they are.
        if (propertyName.equalsIgnoreCase("allorg") && (boolean) newValue) {
            getModel().deleteEntryData(ENTRYENTITY);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> parameterParams = parameter.getCustomParams();
        String bizOrgId = (String) parameterParams.get("bizorgid");
        // Without a bizorgid parameter, the entry starts empty.
        if (StringUtils.isNotEmpty(bizOrgId)) {
            DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRYENTITY);
            DynamicObject entry = coll.addNew();
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(bizOrgId)),
                    "bos_org");
            entry.set("entryorg", org);
            // The new row is added straight to the collection, so the entry cache and view are
            // refreshed to make it show and persist in the model.
            getModel().updateEntryCache(coll);
            getView().updateView(ENTRYENTITY);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTNOK});
    }

    /**
     * Builds "101;102;" for orgs 101 and 102, with a trailing separator. Rows without an org are
     * skipped, so an empty or unfilled entry gives an empty string.
     */
    public String getSelectOrgIds() {
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRYENTITY);

        for (DynamicObject entry : coll) {
            DynamicObject org = entry.getDynamicObject("entryorg");
            if (org == null) {
                continue;
            }
            sb.append(org.getPkValue()).append(";");
        }
        return sb.toString();
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        Map<String, Object> params = new HashMap<>(16);
        String key = btn.getKey();
        if (BTNOK.equals(key)) {
            boolean isAllOrg = (boolean) getModel().getValue("allorg");
            String selectOrgIds = getSelectOrgIds();
            // When "allorg" is ticked, an empty id list is still accepted and returned as an empty
            // string. Otherwise, the dialog stays open with a tip.
            if (!isAllOrg && kd.bos.util.StringUtils.isEmpty(selectOrgIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u672a\u83b7\u53d6\u5230\u7ec4\u7ec7\u6570\u636e\uff0c\u8bf7\u5148\u5f55\u5165\u3002",
                        "RouteMulOrgSelectFormPlugin_01", "mmc-fmm-formplugin"));
                return;
            }

            // The keys and string values match what the opener reads back, which turns them into
            // an org id set.
            params.put("isallorg", isAllOrg ? "true" : "false");
            params.put("selectorgids", selectOrgIds);
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }
}
