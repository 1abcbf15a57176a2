// Stand-in for the host platform's list page show parameter (not rebuilt): the entity listed and its filter.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect;
    private boolean lookUp;
    private final java.util.List<Object> selectedRows = new java.util.ArrayList<>();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The rows shown selected when the list opens. */
    public java.util.List<Object> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] pks) {
        selectedRows.clear();
        selectedRows.addAll(java.util.Arrays.asList(pks));
    }

    public void setSelectedRow(Object pk) {
        setSelectedRows(new Object[] {pk});
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }
}
