// Stand-in for the host platform's show-form helper (not rebuilt): list page parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.setMultiSelect(isMultiSelect);
        return p;
    }

    /**
     * f7Style and showApproved are ignored here, unlike the platform.
     */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style, boolean showApproved) {
        return createShowListForm(billFormId, isMultiSelect);
    }
}
