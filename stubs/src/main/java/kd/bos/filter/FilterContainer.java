// Stand-in for the host platform's filter panel (not rebuilt): the panel of a list, whose context is that list.
package kd.bos.filter;

import kd.bos.form.control.Control;
import kd.bos.list.BillList;

public class FilterContainer extends Control {
    public BillList getContext() {
        return view.getControl("billlistap");
    }
}
