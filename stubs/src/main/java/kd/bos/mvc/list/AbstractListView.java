// Stand-in for the host platform's list page (not rebuilt): the rows of an entity passing the list's filters,
// the rows the user selected, and (for basedata) the org it shows in the page cache ("createOrg").
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.control.Control;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Operations;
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
        SetFilterEvent e = new SetFilterEvent(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        pluginFilters.clear();
        pluginFilters.addAll(e.getQFilters());
        initFilterContainer();
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        });
        if (args.getListDataProvider() != null) {
            provider = args.getListDataProvider();
        }
        refresh();
    }

    /** The filter panel: a list of basedata used by orgs filters by use org, the current org by default,
     * which the page keeps as the org it creates and assigns data for. */
    protected void initFilterContainer() {
        List<FilterColumn> columns = new ArrayList<>();
        long org = RequestContext.get().getOrgId();
        if (model.getDataEntityType().hasProperty("useorg")) {
            FilterColumn useOrg = new FilterColumn("useorg.id");
            if (org != 0) {
                useOrg.setDefaultValue(String.valueOf(org));
                pageCache.put("createOrg", String.valueOf(org));
            }
            columns.add(useOrg);
        }
        FilterContainerInitArgs e = new FilterContainerInitArgs(this, columns);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(e);
            }
        });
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
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selected;
    }

    @Override
    protected OperationResult doOperation(String key, String type, String arg) {
        switch (type) {
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
            case "enable":
            case "disable":
                List<DynamicObject> objs = new ArrayList<>();
                for (ListSelectedRow r : selected) {
                    DynamicObject o = Store.get().load(getBillFormId(), r.getPrimaryKeyValue());
                    Operations.setState(o, type);
                    objs.add(o);
                }
                Operations.save(objs.toArray(new DynamicObject[0]));
                return Operations.ok(selected.getPrimaryKeyValues());
            case "delete":
                Operations.delete(getBillFormId(), selected.getPrimaryKeyValues());
                refresh();
                return Operations.ok(selected.getPrimaryKeyValues());
            case "refresh":
                refresh();
                return new OperationResult();
            default:
                return super.doOperation(key, type, arg);
        }
    }
}
