/*
 * Adjusts a bill form's layout and relays cell selections to its parent form. After data binding
 * it hides three panels and sends metadata updates that remove the borders of "conentpanel" and
 * "flexpanelap" and stop the latter from collapsing. When the client raises a "selectCell" custom
 * event, the event argument is written to the parent view's "selectcellid" field. This relay needs
 * the form to be opened with a parent view.
 */
package kd.industry.model.cust;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;

public class FlowMageCustPlugin extends AbstractBillPlugIn {

    private static String FLEXPANELAP = "flexpanelap";
    public static final String SELECT_CELL = "selectCell";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        this.getView().setVisible(false,
                "titleapanel", "fs_baseinfo", "fieldsetpanelap");
        // The four side widths are nested as {"s": {"b": {r, b, t, l}}} before being sent to
        // conentpanel.
        Map<String, Object> ctrl = new HashMap<>(4);
        // 四边边框设为 0
        ctrl.put("r", "0px solid #ffffff");
        ctrl.put("b", "0px solid #ffffff");
        ctrl.put("t", "0px solid #ffffff");
        ctrl.put("l", "0px solid #ffffff");
        Map<String, Object> data = new HashMap<>(1);
        data.put("b", ctrl);

        Map<String, Object> dataa = new HashMap<>(1);
        dataa.put("s", data);
        this.getView().updateControlMetadata("conentpanel", dataa);


        // Here only one "b" border sits under "m" inside "s", and "collapsible" sits beside "s" at
        // the top level.
        Map<String, Object> ctrl1 = new HashMap<>(4);
        ctrl1.put("b", "0px solid #ffffff");
        Map<String, Object> data1 = new HashMap<>(1);
        data1.put("m", ctrl1);
        Map<String, Object> data2 = new HashMap<>(1);
        data2.put("s", data1);
        data2.put("collapsible", false);
        this.getView().updateControlMetadata(FLEXPANELAP, data2);

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (e == null) {
            return;
        }
        IFormView fv = getView();
        if (fv == null) {
            return;
        }
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        // The name check ignores case, and eventArgs is passed on unchanged, even when null.
        if (StringUtils.equalsIgnoreCase(SELECT_CELL, eventName)) {
            IFormView parentView = getView().getParentView();
            parentView.getModel().setValue("selectcellid", eventArgs);

            parentView.updateView("selectcellid");
            // The parent's actions are sent through this view so the client sees the new
            // selectcellid within the current request.
            getView().sendFormAction(parentView);
        }

    }
}
