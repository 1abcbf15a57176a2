// Stand-in for the host platform's list page (not rebuilt).
package kd.bos.mvc.list;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends AbstractListView {
    public ListView(ListShowParameter param, FormView parent) {
        super(param, parent);
    }
}
