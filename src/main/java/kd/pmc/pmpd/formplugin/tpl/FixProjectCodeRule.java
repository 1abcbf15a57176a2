/*
 * Bill plug-in that overrides the bind-data, property-change and toolbar item-click events with
 * empty bodies, so none of them adds any behaviour to the form.
 */
package kd.pmc.pmpd.formplugin.tpl;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;

public class FixProjectCodeRule extends AbstractBillPlugIn {
    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    private void updateNumber(){

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }
}
