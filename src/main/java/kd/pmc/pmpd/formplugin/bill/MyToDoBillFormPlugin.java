/*
 * After any operation on this form, flips triggermodif on the grandparent view's model and sends
 * that view's form action so the change reaches it.
 */
package kd.pmc.pmpd.formplugin.bill;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MyToDoBillFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //将操作信息向上级传递
        Boolean triggermodif = (Boolean) this.getView().getParentView().getParentView().getModel().getValue("triggermodif");
        // Toggling makes the value change every time, so a propertyChanged listener on
        // triggermodif fires after each operation.
        this.getView().getParentView().getParentView().getModel().setValue("triggermodif",!triggermodif);
        this.getView().sendFormAction(this.getView().getParentView().getParentView());
    }
}
