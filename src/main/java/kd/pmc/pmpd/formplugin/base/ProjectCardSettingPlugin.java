/*
 * Configures a custom card for a parent view. Clicking the form field opens a form-metadata list
 * narrowed to the numbers from getProjectMonitorCards. The "cardformlist" action id connects that
 * list to closedCallBack, which copies the chosen form's number and name into the model. The OK
 * button then validates the title and form, sends the values to the parent as a map, and closes
 * the view.
 */
package kd.pmc.pmpd.formplugin.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class ProjectCardSettingPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys must be registered here, or click never receives events from the field or the
        // OK button.
        this.addClickListeners(new String[]{"cardformname","btn_ok"});
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if(key.equals("cardformname")){
            showFormList();
        }else if(key.equals("btn_ok")){
            if (validateValue()) {
                // The parent receives four entries, and "cardType" is always fixed to the custom
                // card type.
                HashMap returnMap = new HashMap<>();
                returnMap.put("cardType", "bos_card_custom");
                returnMap.put("cardformname",(String) getModel().getValue("cardformname"));
                returnMap.put("cardformnum",(String) getModel().getValue("cardformnum"));
                // The title goes back as the string form of its locale entry set, not as the
                // OrmLocaleValue itself.
                returnMap.put("cardtitle",((OrmLocaleValue) getModel().getValue("cardtitle")).entrySet().toString());
                getView().returnDataToParent(returnMap);
                getView().close();
            }
        }
    }

    /**
     * Checks the title before the form, so when both are blank only the title error shows; returns
     * true only when both are present.
     */
    private boolean validateValue(){
        OrmLocaleValue cardTitle = (OrmLocaleValue) getModel().getValue("cardtitle");
        String cardFormName = (String) getModel().getValue("cardformname");
        if (cardTitle == null || StringUtils.isEmpty(cardTitle.toString())) {
            getView().showErrorNotification(
                    ResManager.loadKDString("卡片标题不能空。", "ProjectCardSettingPlugin_2",
                            "mmc-fmm-formplugin", new Object[0]));
            return false;
        }
        // The name is what gets checked, and closedCallBack sets it together with the number.
        if (StringUtils.isEmpty(cardFormName)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("卡片表单不能空。", "ProjectCardSettingPlugin_1",
                            "mmc-fmm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private void showFormList() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_formmeta", false);
        // Only form metadata whose number appears in the card list can be picked, so the user
        // cannot choose an arbitrary form.
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "in", getProjectMonitorCards()));
        listShowParameter.setCloseCallBack(new CloseCallBack(this,"cardformlist"));
        listShowParameter.setCaption(ResManager.loadKDString("项目监控卡片", "ProjectCardSettingPlugin_0",
                "mmc-fmm-formplugin", new Object[0]));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "cardformlist"));
        getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Other action ids pass through untouched; only the card list result is handled here.
        if ("cardformlist".equals(actionId)) {
            Object returnData = e.getReturnData();
            // A null result or an empty selection returns early and leaves the current number and
            // name unchanged.
            if (returnData == null) {
                return;
            }

            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
            if (selectedRows.isEmpty()) {
                return;
            }
            // Only the first selected row is used, even if the collection holds more.
            ListSelectedRow selectedRow = selectedRows.get(0);
            this.getModel().setValue("cardformnum",selectedRow.getNumber());
            this.getModel().setValue("cardformname",selectedRow.getName());
        }
    }

    /**
     * Protected, so a subclass can override it to offer a different set of card numbers to the
     * filter in showFormList.
     */
    protected List<String> getProjectMonitorCards() {
        List<String> cardList = new ArrayList<String>(8);
        cardList.add("fmm_dynamicboard_card");
        cardList.add("fmm_projectlist_card");
        cardList.add("fmm_promonit_msgcard");
        cardList.add("fmm_promonit_rptlist");
        cardList.add("fmm_queryarea_card");
        return cardList;
    }
}
