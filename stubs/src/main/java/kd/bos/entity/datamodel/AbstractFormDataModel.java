// Stand-in for the host platform's page data model (not rebuilt): the page's data entity, the focused entry
// rows, and the field and row events sent to the page's plug-ins.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Rows;
import kd.bos.standin.Store;

public abstract class AbstractFormDataModel implements IBillModel, IBaseModel {
    protected final MainEntityType type;
    protected final Supplier<List<?>> listeners;
    protected DynamicObject dataEntity;
    protected final Map<String, Integer> currentRows = new HashMap<>();
    protected int initLevel;
    protected boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type, Supplier<List<?>> listeners) {
        this.type = type;
        this.listeners = listeners;
        this.dataEntity = new DynamicObject(type);
    }

    protected void fire(Consumer<IDataModelListener> event) {
        if (initLevel > 0) {
            return;
        }
        for (Object l : new ArrayList<>(listeners.get())) {
            if (l instanceof IDataModelListener) {
                event.accept((IDataModelListener) l);
            }
        }
    }

    /** The entry that holds the field, or null for a header field. */
    protected String entryOf(String key) {
        return entryOf(type, key, null);
    }

    private static String entryOf(DynamicObjectType t, String key, String entry) {
        if (t.hasProperty(key)) {
            return entry;
        }
        for (DynamicProperty p : t.propertyList()) {
            if (p instanceof EntryProp) {
                String found = entryOf(((EntryProp) p).getItemType(), key, p.getName());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The entry that holds the entry, or null when it is on the header. */
    protected String parentEntry(String entryKey) {
        return entryOf(entryKey);
    }

    protected EntryProp entryProp(String entryKey) {
        return (EntryProp) getProperty(entryKey);
    }

    @Override
    public void createNewData() {
        BizDataEventArgs e = new BizDataEventArgs();
        fire(l -> l.createNewData(e));
        dataEntity = e.getDataEntity() instanceof DynamicObject ? (DynamicObject) e.getDataEntity() : newEntity();
        currentRows.clear();
        fire(l -> l.afterCreateNewData(new EventObject(this)));
        setDataChanged(false);
    }

    protected DynamicObject newEntity() {
        DynamicObject obj = new DynamicObject(type);
        for (DynamicProperty p : type.propertyList()) {
            obj.get(p.getName());
        }
        return obj;
    }

    /** Makes the data a copy of itself without primary keys (a new row to save) and tells the listeners. */
    public void copyData() {
        dataEntity = (DynamicObject) new CloneUtils(true, true).clone(dataEntity);
        currentRows.clear();
        fire(l -> l.afterCopyData(new EventObject(this)));
        setDataChanged(false);
    }

    /** Shows only the entry rows that pass every filter item; the host prints the row indexes shown. */
    @Override
    public void filterEntry(String entryKey, EntryQueryParam param) {
        List<Integer> shown = new ArrayList<>();
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        QFilter[] filters = param.getFilterItems().stream()
                .map(item -> new QFilter(item.getFieldName(), item.getCompareType(), item.getValue())).toArray(QFilter[]::new);
        for (int i = 0; i < rows.size(); i++) {
            if (Rows.test(new Rows.Ctx(rows.get(i)), filters)) {
                shown.add(i);
            }
        }
        // No row is hidden here: the entry keeps all its rows and only the passing indexes are
        // printed, while the platform's model shows only those rows in the page's entry grid.
        Host.log("filter " + entryKey + " rows " + shown);
    }

    /** Shows a stored row: a copy from the store. */
    public boolean load(Object pk) {
        DynamicObject obj = Store.get().load(type.getName(), pk);
        if (obj == null) {
            return false;
        }
        dataEntity = obj;
        currentRows.clear();
        fire(l -> l.afterLoadData(new EventObject(this)));
        setDataChanged(false);
        return true;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored because entry rows are always in memory here; the platform loads
     * entry data on request when it is asked for with true.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    /** The object that holds the field at the row: the header or an entry row. */
    protected DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject h = holder(key, row);
        return h == null ? null : h.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        int dot = key.indexOf('.');
        if (dot > 0 && getProperty(key.substring(0, dot)) instanceof EntryProp) {
            DynamicObject entryRow = getEntryRowEntity(key.substring(0, dot), row);
            if (entryRow != null) {
                entryRow.set(key.substring(dot + 1), value);
            }
            return;
        }
        DynamicObject h = holder(key, row);
        if (h == null) {
            return;
        }
        DynamicProperty p = h.getDynamicObjectType().getProperty(key);
        if (p == null) {
            h.set(key, value);
            return;
        }
        Object old = h.get(key);
        Object now = p.normalize(value);
        if (old == now || (old != null && now != null && !(old instanceof DynamicObjectCollection)
                && QFilter.same(old, now) && old.getClass() == now.getClass())) {
            return;
        }
        String entry = entryOf(key);
        String parent = entry == null ? null : parentEntry(entry);
        int parentRow = parent == null ? -1 : getEntryCurrentRowIndex(parent);
        Object given = p instanceof BasedataProp && !(value instanceof DynamicObject) && value != null ? Store.key(value) : now;
        PropertyChangedArgs before = new PropertyChangedArgs(p, new ChangeData[] {
            new ChangeData(entry == null ? 0 : row, parentRow, h, old, given)});
        fire(l -> l.beforePropertyChanged(before));
        PropertyChangedArgs e = new PropertyChangedArgs(p, new ChangeData[] {
            new ChangeData(entry == null ? 0 : row, parentRow, h, old, now)});
        h.set(key, now);
        h.getDataEntityState().setBizChanged(p.getOrdinal(), true);
        fire(l -> l.propertyChanged(e));
    }

    @Override
    public void setItemValueByID(String key, Object pk) {
        setValue(key, pk);
    }

    @Override
    public void setItemValueByID(String key, Object pk, int row) {
        setValue(key, pk, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentEntry(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject owner = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return owner == null ? new DynamicObjectCollection(entryProp(entryKey).getItemType(), null)
                : owner.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        int size = getEntryRowCount(entryKey);
        if (row == null || row >= size) {
            return size > 0 ? 0 : -1;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    /** Rows appended by code at the end of the entry (of the focused parent row for a sub-entry). */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return addRows(entryKey, getEntryRowCount(entryKey), count, -1);
    }

    /** New rows at the index; the event tells the insert row, or -1 when the rows were appended by code. */
    private int[] addRows(String entryKey, int at, int count, int insertRow) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] idx = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            idx[i] = at + i;
            added[i] = new RowDataEntity(idx[i], newRow(rows));
            rows.add(idx[i], added[i].getDataEntity());
        }
        renumber(rows);
        if (count > 0) {
            currentRows.put(entryKey, idx[count - 1]);
        }
        fire(l -> l.afterAddRow(new AfterAddRowEventArgs(entryProp(entryKey), added, insertRow)));
        return idx;
    }

    /** New rows with the values of the setter, set without field events. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        beginInit();
        int[] idx;
        try {
            idx = batchCreateNewEntryRow(entryKey, values.getCount());
            for (int i = 0; i < idx.length; i++) {
                DynamicObject row = getEntryRowEntity(entryKey, idx[i]);
                values.getRow(i).forEach(row::set);
            }
        } finally {
            endInit();
        }
        return idx;
    }

    /** A new row with its defaults and, as on the platform, its id. */
    private DynamicObject newRow(DynamicObjectCollection rows) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.setParent(rows.getParent());
        for (DynamicProperty p : rows.getDynamicObjectType().propertyList()) {
            row.get(p.getName());
        }
        if (row.getDynamicObjectType().hasProperty("id")) {
            row.set("id", Store.get().genLongId());
        }
        return row;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        int at = Math.max(0, Math.min(row, getEntryRowCount(entryKey)));
        return addRows(entryKey, at, 1, at)[0];
    }

    /** New rows after the row (at the end when there is none); their indexes. */
    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        return addRows(entryKey, Math.max(0, Math.min(row + 1, getEntryRowCount(entryKey))), count, -1);
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().hasProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        currentRows.remove(entryKey);
        dataChanged = true;
        fire(l -> l.afterDeleteRow(new AfterDeleteRowEventArgs(entryProp(entryKey), sorted)));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    /** Whether rows were deleted; when not, whether a value still counts as changed (setBizChanged); a page
     * saved or shown anew has none. */
    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed) {
            bizChanged(dataEntity, true);
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged || bizChanged(dataEntity, false);
    }

    /** Whether a value of the row or of its entry rows counts as changed; clears the marks when asked. */
    private static boolean bizChanged(DynamicObject row, boolean clear) {
        boolean changed = false;
        for (DynamicProperty p : row.getDynamicObjectType().propertyList()) {
            if (p instanceof EntryProp) {
                for (DynamicObject r : row.getDynamicObjectCollection(p.getName())) {
                    changed |= bizChanged(r, clear);
                }
            } else {
                changed |= row.getDataEntityState().isBizChanged(p.getOrdinal());
                if (clear) {
                    row.getDataEntityState().setBizChanged(p.getOrdinal(), false);
                }
            }
        }
        return changed;
    }

    /**
     * The body is empty in this stub, while the platform's model writes its current data to the
     * page cache here.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }
}
