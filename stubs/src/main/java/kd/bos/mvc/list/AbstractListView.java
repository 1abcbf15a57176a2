// Stand-in for the host platform's list page (not rebuilt): the rows of an entity passing the list's filters
// (its plug-ins' and its filter panel's), the rows the user selected, and (for basedata) the org it shows in the
// page cache ("createOrg").
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Operations;
import kd.bos.standin.Rows;
import kd.bos.standin.Store;

public abstract class AbstractListView extends FormView implements IListView {
    protected final List<Object> rows = new ArrayList<>();
    protected final List<QFilter> pluginFilters = new ArrayList<>();
    protected ListSelectedRowCollection selected = new ListSelectedRowCollection();
    protected final ControlFilters controlFilters = new ControlFilters();
    protected ListDataProvider provider = new ListDataProvider();
    protected final ListUserOption listUserOption = new ListUserOption();

    protected AbstractListView(ListShowParameter param, FormView parent) {
        super(param, parent);
        if (meta != null && "basedata".equals(meta.type)) {
            pageCache.put("createOrg", String.valueOf(RequestContext.get().getOrgId()));
        }
    }

    protected ListShowParameter listParam() {
        return (ListShowParameter) param;
    }

    @Override
    protected String metaNumber() {
        return listParam().getBillFormId();
    }

    @Override
    protected List<String> pluginClasses() {
        return meta == null ? List.of() : meta.listPlugins;
    }

    @Override
    public String getBillFormId() {
        return listParam().getBillFormId();
    }

    public String getEntityTypeId() {
        return getBillFormId();
    }

    @Override
    protected void loadData() {
        model.createNewData();
        initFilters();
        setFilters();
    }

    /** The filter panel: the columns the metadata lists under "filters", and for basedata used by orgs the use
     * org, the current org by default (the org the page creates and assigns data for); defaults become the
     * filter values. */
    private void initFilters() {
        List<String> fields = meta == null || meta.raw.getJSONArray("filters") == null ? List.of()
                : meta.raw.getJSONArray("filters").toJavaList(String.class);
        List<FilterColumn> filterColumns = new ArrayList<>();
        for (String f : fields) {
            filterColumns.add(filterColumn(f));
        }
        long org = RequestContext.get().getOrgId();
        FilterColumn useOrg = null;
        if (model.getDataEntityType().hasProperty("useorg") && !fields.contains("useorg.id")) {
            useOrg = new FilterColumn("useorg.id");
            if (org != 0) {
                useOrg.setDefaultValue(String.valueOf(org));
                pageCache.put("createOrg", String.valueOf(org));
            }
            filterColumns.add(useOrg);
        }
        FilterContainerInitArgs e = new FilterContainerInitArgs(this, filterColumns);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(e);
            }
        });
        for (FilterColumn c : filterColumns) {
            StringBuilder line = new StringBuilder("filter " + c.getFieldName());
            int bare = line.length();
            if (c.getCaption() != null) {
                line.append(" caption ").append(c.getCaption());
            }
            if (!c.getDefaultValues().isEmpty() && c != useOrg) {
                line.append(" default ").append(c.getDefaultValues());
                controlFilters.setFilter(c.getFieldName(), c.getDefaultValues());
            }
            if (c instanceof CommonBaseDataFilterColumn) {
                List<String> items = new ArrayList<>();
                ((CommonBaseDataFilterColumn) c).getComboItems().forEach(i -> items.add(i.getValue() + ":" + i.getCaption()));
                line.append(" items ").append(items);
            }
            if (line.length() > bare) {
                Host.log(line.toString());
            }
        }
    }

    /** A column of the filter panel: a basedata field offers the rows of its entity. */
    private FilterColumn filterColumn(String field) {
        int dot = field.indexOf('.');
        IDataEntityProperty p = dot < 0 ? null : model.getProperty(field.substring(0, dot));
        if (!(p instanceof BasedataProp)) {
            return new FilterColumn(field);
        }
        CommonBaseDataFilterColumn c = new CommonBaseDataFilterColumn(field);
        for (DynamicObject row : Rows.load(((BasedataProp) p).getBaseEntityId(), null)) {
            c.getComboItems().add(new ComboItem(new LocaleString(String.valueOf(new Rows.Ctx(row).value(field.substring(dot + 1)))),
                    String.valueOf(row.getPkValue())));
        }
        return c;
    }

    /** The user sets a filter of the panel and searches: plug-ins see the values and may change them, then the
     * list reads its rows again. */
    public void search(String field, List<Object> values) {
        Map<String, List<Object>> current = filterValue(field, values);
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        controlFilters.getFilters().forEach((f, vs) -> {
            if (!f.equals(field) && !vs.isEmpty()) {
                custom.add(filterValue(f, vs));
            }
        });
        custom.add(current);
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("customfilter", custom);
        FilterContainerSearchClickArgs e = new FilterContainerSearchClickArgs(this, current, all);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerSearchClick(e);
            }
        });
        controlFilters.getFilters().clear();
        for (Map<String, List<Object>> m : custom) {
            List<Object> vs = new ArrayList<>(m.get("Value"));
            vs.removeIf(v -> v == null || "".equals(v));
            if (!vs.isEmpty()) {
                controlFilters.setFilter((String) m.get("FieldName").get(0), vs);
            }
        }
        Host.log("search " + Host.json(controlFilters.getFilters()));
        setFilters();
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerAfterSearchClick(e);
            }
        });
    }

    private static Map<String, List<Object>> filterValue(String field, List<Object> values) {
        Map<String, List<Object>> m = new LinkedHashMap<>();
        m.put("FieldName", new ArrayList<>(List.of(field)));
        m.put("Compare", new ArrayList<>(List.of("=")));
        m.put("Value", new ArrayList<>(values));
        return m;
    }

    /** The filter panel's values reach the plug-ins as the filter event's filters; what they leave filters the rows. */
    private void setFilters() {
        SetFilterEvent e = new SetFilterEvent(this);
        controlFilters.getFilters().forEach((f, vs) -> {
            int dot = f.indexOf('.');
            if (!vs.isEmpty()) {
                // a basedata filter's values are the ids of the rows chosen
                boolean ref = dot > 0 && model.getProperty(f.substring(0, dot)) instanceof BasedataProp;
                e.getQFilters().add(new QFilter(ref ? f.substring(0, dot) + ".id" : f, "in", vs));
            }
        });
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        pluginFilters.clear();
        pluginFilters.addAll(e.getQFilters());
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        });
        if (args.getListDataProvider() != null) {
            provider = args.getListDataProvider();
        }
        provider.setOrderBy(e.getOrderBy());
        refresh();
    }

    /** The rows the list shows, as its data provider gives them. */
    public DynamicObjectCollection getListData() {
        return provider.getData(0, -1);
    }

    /** Reads the rows again and shows them. */
    @Override
    public void refresh() {
        List<QFilter> all = new ArrayList<>(listParam().getListFilterParameter().all());
        all.addAll(pluginFilters);
        rows.clear();
        provider.init(getBillFormId(), all.toArray(new QFilter[0]));
        for (DynamicObject row : provider.getData(0, -1)) {
            rows.add(row.getPkValue());
        }
        Host.log("list " + getBillFormId() + " rows " + rows);
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        if ("toolbarap".equals(key)) {
            return new Toolbar();
        }
        return super.createControl(key);
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public List<Object> getRows() {
        return rows;
    }

    /** The user selects rows by their primary keys, or entry rows by [primary key, entry primary key]. */
    public void select(List<Object> pks) {
        selected = new ListSelectedRowCollection();
        for (Object pk : pks) {
            Object entryPk = pk instanceof List ? ((List<?>) pk).get(1) : null;
            pk = pk instanceof List ? ((List<?>) pk).get(0) : pk;
            ListSelectedRow row = BillList.row(getBillFormId(), pk, rows.indexOf(Store.key(pk)));
            row.setEntryPrimaryKeyValue(entryPk == null ? null : Store.key(entryPk));
            selected.add(row);
        }
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(new ListSelectedRow(rows.get(i), i));
        }
        return all;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selected;
    }

    /** The rows an operation of the list acts on: the selected rows. */
    @Override
    protected DynamicObject[] operationRows() {
        List<DynamicObject> objs = new ArrayList<>();
        for (ListSelectedRow r : selected) {
            objs.add(Store.get().load(getBillFormId(), r.getPrimaryKeyValue()));
        }
        return objs.toArray(new DynamicObject[0]);
    }

    @Override
    protected OperationResult doOperation(String key, String type, String arg, OperateOption option) {
        switch (type) {
            case "delete":
                OperationResult deleted = super.doOperation(key, type, arg, option);
                refresh();
                return deleted;
            case "refresh":
                refresh();
                return new OperationResult();
            case "returndata":
                returnDataToParent(selected);
                close();
                return Operations.ok(selected.getPrimaryKeyValues());
            default:
                return super.doOperation(key, type, arg, option);
        }
    }
}
