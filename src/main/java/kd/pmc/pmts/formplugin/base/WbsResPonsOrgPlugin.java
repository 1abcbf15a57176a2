/*
 * Restricts the responsorg base-data picker to the organizations that
 * OrgHelper.getAllSubordinateOrgs returns for the bill's createorg value. registerListener
 * attaches this plugin to that control, and beforeF7Select adds the filter each time the picker
 * opens.
 */
package kd.pmc.pmts.formplugin.base;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.pmc.fmm.business.helper.OrgHelper;

public class WbsResPonsOrgPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private String RESPONSORG = "responsorg";

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit responsOrgEdit = (BasedataEdit) this.getControl(RESPONSORG);
        responsOrgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(RESPONSORG, name)) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("createorg");
            // createorg is read again on every open, so a change to it applies the next time the
            // picker is opened.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", OrgHelper.getAllSubordinateOrgs(org)));

        }
    }
}
