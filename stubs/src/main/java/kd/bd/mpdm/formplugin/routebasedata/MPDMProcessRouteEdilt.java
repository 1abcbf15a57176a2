// Small working replacement of the maker's process-route bill plug-in: the display grid processentry1 shows the
// stored operations (processentry) of the focused sequence (entryentity) row, its edits go back to the stored
// rows, the detail tabs mirror the focused operation (row1), and the operation keys add, delete and step
// through operations (row4), calling the hooks its subclasses override.
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class MPDMProcessRouteEdilt extends AbstractBillPlugIn implements BeforeF7SelectListener, TabSelectListener {
    protected static final String SEQ_ENTRY = "entryentity";
    protected static final String PROCESS_ENTRY = "processentry";
    protected static final String SHOW_ENTRY = "processentry1";
    private static final String TAB = "tabap";
    /** Mirror field of the detail tabs -> field of the stored operation row1. */
    private static final Map<String, String> DETAIL_FIELDS = new LinkedHashMap<>();

    static {
        String[][] pairs = {{"headunit1", "headunit"}, {"operationunit1", "operationunit"}, {"taxrate5", "taxrate"},
            {"currencyfield5", "currencyfield"}, {"purchaseorg5", "purchaseorg"}, {"purchaser5", "purchaser"},
            {"supplier5", "supplier"}, {"purchasegroup5", "purchasegroup"}};
        for (String[] p : pairs) {
            DETAIL_FIELDS.put(p[0], p[1]);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = getControl(TAB);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        for (String key : new String[] {SEQ_ENTRY, SHOW_ENTRY}) {
            EntryGrid grid = getControl(key);
            grid.addRowClickListener(this);
        }
        BasedataEdit version = getControl("version");
        if (version != null) {
            version.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    /** True when the route is edited inside an engineering change. */
    public boolean isEcoRoute() {
        return Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("isecoroute"));
    }

    /** Field of the display grid -> field of the stored operation. */
    public Map<String, String> genShowFieldMap() {
        Map<String, String> map = new LinkedHashMap<>();
        String[][] pairs = {{"parent3", "parent"}, {"operationno3", "operationno"}, {"operation3", "operation"},
            {"machiningtype3", "machiningtype"}, {"oprctrlstrategy3", "oprctrlstrategy"}, {"productionorg3", "productionorg"},
            {"checktype3", "checktype"}, {"firstcheck3", "firstcheck"}};
        for (String[] p : pairs) {
            map.put(p[0], p[1]);
        }
        return map;
    }

    /** Extension hook: the tab page shows the display row. */
    public void showPageTagDataExt(int rowIndex, String tabKey, IDataModel model, IFormView view) {
    }

    /** Price fields of the detail tab from the operation of the display row. */
    public void setFMMProcessValue1(int rowIndex) {
    }

    /** Price fields of the detail tab when no operation is shown. */
    protected void setFMMProcessValue2() {
    }

    /** Further fields of display row `row` from the stored operation `i`. */
    protected void setFMMProcessValue3(TableValueSetter vs, int row, int i) {
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showOperations();
    }

    /** Fills the display grid with the operations of the focused sequence row and focuses its first row. */
    protected void showOperations() {
        IDataModel model = getModel();
        int seqRow = model.getEntryCurrentRowIndex(SEQ_ENTRY);
        if (seqRow >= 0) {
            ((EntryGrid) getControl(SEQ_ENTRY)).selectRows(seqRow);
        }
        String seq = seqRow < 0 ? null : String.valueOf(model.getValue("processseq", seqRow));
        Map<String, String> fields = genShowFieldMap();
        DynamicObjectCollection operations = model.getEntryEntity(PROCESS_ENTRY);
        TableValueSetter vs = new TableValueSetter();
        int row = 0;
        for (int i = 0; i < operations.size(); i++) {
            if (seq == null || !seq.equals(operations.get(i).getString("parent"))) {
                continue;
            }
            vs.set("row3", i, row);
            for (Map.Entry<String, String> f : fields.entrySet()) {
                vs.set(f.getKey(), operations.get(i).get(f.getValue()), row);
            }
            setFMMProcessValue3(vs, row, i);
            row++;
        }
        model.beginInit();
        model.deleteEntryData(SHOW_ENTRY);
        if (row > 0) {
            model.batchCreateNewEntryRow(SHOW_ENTRY, vs);
        }
        model.endInit();
        getView().updateView(SHOW_ENTRY);
        showOperation(row > 0 ? 0 : -1);
    }

    /** Focuses the display row and mirrors its operation on the detail tabs. */
    protected void showOperation(int row) {
        IDataModel model = getModel();
        int opRow = row < 0 ? -1 : (Integer) model.getValue("row3", row);
        if (row >= 0) {
            ((EntryGrid) getControl(SHOW_ENTRY)).selectRows(row);
            model.setEntryCurrentRowIndex(PROCESS_ENTRY, opRow);
        }
        model.beginInit();
        model.setValue("row1", opRow);
        model.setValue("row4", row);
        for (Map.Entry<String, String> f : DETAIL_FIELDS.entrySet()) {
            model.setValue(f.getKey(), opRow < 0 ? null : model.getValue(f.getValue(), opRow));
        }
        if (opRow < 0) {
            setFMMProcessValue2();
        } else {
            setFMMProcessValue1(row);
        }
        model.endInit();
        Tab tab = getControl(TAB);
        if (row >= 0 && tab != null && tab.getCurrentTab() != null) {
            showPageTagDataExt(row, tab.getCurrentTab(), model, getView());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = getModel();
        String key = e.getProperty().getName();
        String stored = genShowFieldMap().get(key);
        for (ChangeData change : e.getChangeSet()) {
            if (stored != null) {
                Object opRow = model.getValue("row3", change.getRowIndex());
                if (opRow instanceof Integer && (Integer) opRow >= 0) {
                    model.setValue(stored, change.getNewValue(), (Integer) opRow);
                }
            } else if (DETAIL_FIELDS.containsKey(key) && (Integer) model.getValue("row1") >= 0) {
                model.setValue(DETAIL_FIELDS.get(key), change.getNewValue(), (Integer) model.getValue("row1"));
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        String key = ((Control) e.getSource()).getKey();
        if (SEQ_ENTRY.equals(key)) {
            showOperations();
        } else if (SHOW_ENTRY.equals(key)) {
            showOperation(e.getRow());
        }
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        int row = getModel().getEntryCurrentRowIndex(SHOW_ENTRY);
        if (row >= 0) {
            showPageTagDataExt(row, e.getTabKey(), getModel(), getView());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "donothing_addnew":
                addOperation();
                break;
            case "donothing_delete":
                deleteOperations();
                break;
            case "previousentry":
                stepOperation(-1);
                break;
            case "nextentry":
                stepOperation(1);
                break;
            default:
                break;
        }
    }

    /** A new operation of the focused sequence, stored and shown. */
    private void addOperation() {
        IDataModel model = getModel();
        int seqRow = model.getEntryCurrentRowIndex(SEQ_ENTRY);
        if (seqRow < 0) {
            return;
        }
        Object seq = model.getValue("processseq", seqRow);
        int opRow = model.createNewEntryRow(PROCESS_ENTRY);
        model.setValue("parent", seq, opRow);
        int row = model.createNewEntryRow(SHOW_ENTRY);
        model.beginInit();
        model.setValue("row3", opRow, row);
        model.setValue("parent3", seq, row);
        model.endInit();
        showOperation(row);
    }

    /** Deletes the selected display rows (their delete event sees the grid as it stays), then their stored operations. */
    private void deleteOperations() {
        IDataModel model = getModel();
        int[] rows = ((EntryGrid) getControl(SHOW_ENTRY)).getSelectRows();
        if (rows.length == 0) {
            return;
        }
        int[] opRows = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            opRows[i] = (Integer) model.getValue("row3", rows[i]);
        }
        model.deleteEntryRows(SHOW_ENTRY, rows);
        model.beginInit();
        model.deleteEntryRows(PROCESS_ENTRY, opRows);
        model.endInit();
        showOperations();
    }

    /** Focuses the previous or next display row. */
    private void stepOperation(int step) {
        IDataModel model = getModel();
        int count = model.getEntryRowCount(SHOW_ENTRY);
        showOperation(count == 0 ? -1 : Math.max(0, Math.min(count - 1, model.getEntryCurrentRowIndex(SHOW_ENTRY) + step)));
    }
}
