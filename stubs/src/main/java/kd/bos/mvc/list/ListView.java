// Stand-in for the host platform's list page (not rebuilt).
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

public class ListView extends AbstractListView {
    public ListView(ListShowParameter param, FormView parent) {
        super(param, parent);
    }

    /** The actions sent to the client are printed. */
    public IClientViewProxy getClientProxy() {
        return (name, param) -> Host.log("action " + name + " " + Host.json(param));
    }

    public IListModel getListModel() {
        return this::getBillFormId;
    }
}
